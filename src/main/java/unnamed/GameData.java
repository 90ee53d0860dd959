/*
 * Holds the game's fixed tables as static arrays: resource and species names, per-species flag and
 * price rows, and price lists for food, equipment, ponds, upgrades and decorations.
 * activeResources stays null until ImageCache.buildResourceList fills it, and ImageCache reads it
 * when caching images.
 */
package unnamed;

public final class GameData {
    public static String[] activeResources = null;
    public static final String[] resourceNames = new String[]{"actions", "gui", "events", "box", "kid", "medals", "net", "dirt_small", "dirt_medium", "dirt_big", "food1", "food2", "bubble_small", "bubble_middle", "bubble_big"};
    public static final String[] speciesNames = new String[]{"tigrinus", "vampyrus", "neonii", "rubidus", "nocturnus", "colorius", "imperialis", "imus", "fuscus", "mirabilis", "rubeus", "territus", "strenuus", "obscurus", "rapax", "bellus", "latro", "viridis", "apiatus", "ardor"};
    public static final byte[] thresholds = new byte[]{3, 9, 18};
    /**
     * Each of the three flag rows has twenty entries, as fishPrices does, which is the same count
     * as speciesNames.
     */
    public static final byte[] rewardFlags = new byte[]{1, 0, 1, 0, 1, 1, 0, 1, 1, 0, 1, 1, 1, 1, 0, 1, 0, 1, 0, 0};
    public static final byte[] unlockFlags = new byte[]{0, 0, 0, 1, 0, 0, 1, 0, 0, 1, 0, 0, 0, 0, 1, 0, 1, 0, 0, 0};
    public static final byte[] rareFlags = new byte[]{0, 0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 1, 0, 0, 1};
    /**
     * Unlike the other tables this one is not final, so the array itself can be replaced at run
     * time.
     */
    public static short[] timeLimits = new short[]{300, 200, 100};
    public static final short[] foodPrices = new short[]{7, 14};
    public static final short[] equipmentPrices = new short[]{49, 75};
    public static final short[] fishPrices = new short[]{39, 89, 44, 79, 15, 99, 129, 19, 79, 69, 29, 45, 59, 14, 85, 17, 109, 25, 29, 59};
    public static final short[] pondPrices = new short[]{19, 25, 39, 59, 99, 149};
    public static final short[] upgradePrices = new short[]{29, 49, 35, 115, 120};
    public static final short[] decorationPrices = new short[]{25, 29, 25, 29, 25};
}
