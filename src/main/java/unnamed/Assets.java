/*
 * Simulates and draws an aquarium whose whole state lives in static fields: fish entries, food,
 * water quality, decorations, ponds, upgrades and a clock that turns frame time into tank hours.
 * load() runs once the image cache is filled: it builds the view and pictures, then sets ready.
 * After that, refresh() runs each frame to pass whole hours through passHour() (eating, growth,
 * illness, dirt, warnings, breeding), move fish, bubbles and food, and scroll toward a highlighted
 * fish. tick() turns play input into the action of whichever overlay flag is set, and paint()
 * draws the tank, its contents and that overlay. writeState() and the read methods move the same
 * fields to and from a stream as plain data, and rebuild() attaches sprites, labels and images to
 * that data once ready is true.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * The aquarium world the player keeps: the tank view, the fish, food, water, decorations, ponds
 * and upgrades, the tank clock and the overlays of play. Units: 524288 is 100 % (weight, health,
 * waterQuality, foodLevel). One minute of play is one hour in the tank.
 */
public final class Assets {

    /** One entry of fishList; an entry with weight <= 0 is empty. */
    public static final class Fish {
        /**
         * Indexes fishNames, the per-species Tables arrays and the species label font 103 +
         * typeIndex; breeding pairs must share it.
         */
        public byte typeIndex;
        /**
         * 0 to FULL; addFish starts a fish at FULL / 10 and breed at FULL / 20, and only FULL
         * counts as full-grown in adult().
         */
        public int weight;
        /**
         * Falls by hunger and dirt each hour; at 0 or below passHour clears the entry, and below
         * HALF the fish counts as weak.
         */
        public int health;
        /** seconds */
        public int age;
        /** bred in the tank: kept, never sold, drawn with the young-fish sprite */
        public boolean caught;
        /**
         * Made by label() once ready; null for fish read from a stream until rebuild() runs.
         */
        public Font label;
        String name = "";
        /** position (centre) and speed in 1/16 px, tank coordinates */
        int x;
        int y;
        /**
         * Added to x or y once per frame, so a vx of 8 to 24 moves 0.5 to 1.5 px per frame.
         */
        int vx;
        int vy;
        /**
         * Null until makeSprite(); swim() and paint() skip fish without one.
         */
        Sprite sprite;
    }

    // ---- units and rates ----
    private static final int FULL = 524288;
    private static final int HALF = FULL >> 1;
    /**
     * Sixty thousand ms of frame time, one minute, make one tank hour.
     */
    private static final long HOUR_MS = 60000L;
    /** a frame gap longer than this is a pause, not play */
    private static final long PAUSE_GAP = 2000L;
    /** weight per fed hour before bonuses: 10 % to full in about 20 hours */
    private static final int GROWTH = 24000;
    /** health lost per hour without food: about 10 hours from full */
    private static final int HUNGER_LOSS = 52429;
    /** health lost per hour in water under half */
    private static final int DIRT_LOSS = 39322;
    /** health regained per good hour, up to twice that with full comfort */
    private static final int HEAL = 26214;
    /**
     * Caps decorationComfort + pondComfort; at the cap the hourly heal doubles. For example, 10
     * decorations (420) plus 6 ponds (420) reach exactly 840.
     */
    private static final int MAX_COMFORT = 840;
    /** cleanliness lost per live fish and hour: 5 fish take it under half in about 15 hours */
    private static final int SOIL = 3500;
    /** food a fish eats per hour: this plus weight / 128 */
    private static final int EAT_BASE = 2048;
    /** foodLevel per portion of box 0 and box 1 */
    private static final int[] PORTION = {FULL / 32, FULL / 16};
    /**
     * passHour() warns once bonusHours, the whole hours of food left for the current fish, falls
     * under 3.
     */
    private static final int FOOD_LOW_HOURS = 3;
    /** a healthy pair breeds in one hour out of this many */
    private static final int BREED_CHANCE = 6;
    /** growth % of each upgrade */
    private static final int[] UPGRADE_BONUS = {5, 5, 10, 10, 15};

    // ---- tanks ----
    private static final int TILE_SIZE = 16;
    /**
     * A tiled tank is 24 by 30 tiles, 384 by 480 px.
     */
    private static final int MAP_COLS = 24;
    private static final int MAP_ROWS = 30;
    /**
     * Tank 2's floor band is 4 tiles, 64 px, tall; tank 1's band is TANK1_FLOOR, 60 px.
     */
    private static final int SAND_ROWS = 4;
    private static final int TANK1_FLOOR = 60;

    // ---- view and motion ----
    private static final int FISH_SLOTS = 40;
    private static final int SCROLL_STEP = 4;
    private static final int CURSOR_STEP = 3;
    /**
     * The placement cursor stays this many px from each screen side; pushing past it scrolls the
     * view instead.
     */
    private static final int CURSOR_EDGE = 12;
    /**
     * follow() moves the view at most 6 px per axis per frame.
     */
    private static final int FOLLOW_STEP = 6;
    /**
     * A fish's top edge stays at least this many px below the tank top.
     */
    private static final int SWIM_TOP = 6;
    /**
     * Sprite frames advance at most once per 150 ms, whatever the frame rate.
     */
    private static final int ANIM_MS = 150;
    private static final int BUBBLES = 10;
    private static final int FOOD_BITS = 12;
    private static final int DIRT_SPOTS = 9;

    // ---- event icons (frames of the events sheet) ----
    private static final byte ICON_BIRTH = 0;
    private static final byte ICON_HUNGER = 3;
    private static final byte ICON_DIRT_DEATH = 4;
    private static final byte ICON_WATER = 5;
    private static final byte ICON_FULL = 6;
    private static final byte ICON_FOOD = 8;
    private static final byte ICON_WEAK = 9;

    /**
     * Set at the end of load(); while false, addFish, renameFish and the read methods store plain
     * data only.
     */
    public static boolean ready = false;
    /**
     * tick() tests the flags in the order shopOpen, eventOpen, alertOpen, upgradeOpen, so the
     * first set one takes the input; confirmOpen is only read by follow() and paint().
     */
    public static boolean shopOpen = false;
    public static boolean eventOpen = false;
    public static boolean confirmOpen = false;
    public static boolean upgradeOpen = false;
    public static boolean alertOpen = false;

    /**
     * Image keys by typeIndex, used by createFishSprite together with Tables.spriteFrames and
     * Tables.sequences.
     */
    public static String[] fishNames = {"fish01", "fish02", "fish03", "fish04", "fish05",
        "fish06", "fish07", "fish08", "fish09", "fish10", "fish11", "fish12", "fish13", "fish14",
        "fish15", "fish16", "fish17", "fish18", "fish19", "fish20"};
    /**
     * Pond image keys; the same index is used in slotOwners and pondImages.
     */
    public static String[] invNames = {"pond1", "pond2", "pond3", "pond4", "pond5", "pond6"};
    public static String[] lifeNames = {"upgrade1", "upgrade2", "upgrade3", "upgrade4", "upgrade5"};
    /**
     * Decoration image keys, indexed by a WaveImage's layer.
     */
    public static String[] extraNames = {"plant1", "plant2", "plant3", "plant4", "plant5"};
    /**
     * Picks the tank image, map and floor height in load(); readFullState sets it from hasTrap.
     */
    public static boolean useTank2 = false;

    public static TileMapView worldMap = null;
    public static Random random = new Random();
    public static int maxScrollStep = SCROLL_STEP;
    /**
     * The sequence makeSprite gives every fish sprite.
     */
    public static byte[] defaultSeq = {0, 1};

    /** top and bottom y of the floor band, tank coordinates */
    public static int floorTop;
    public static int floorBottom;
    /**
     * Set by load(); see the comment there.
     */
    public static int scrollToTop;
    public static int scrollToFloor;
    /**
     * Screen x of the placement cursor, kept within CURSOR_EDGE of both screen sides by
     * moveCursor().
     */
    public static int cursorX;

    /**
     * All 40 entries are created in the static block and never replaced, so none is null; an
     * entry's emptiness is shown by its weight.
     */
    public static Fish[] fishList = new Fish[FISH_SLOTS];
    /**
     * Recomputed by recount() as the number of live entries.
     */
    public static int purchases = 0;
    /**
     * Ten plus 5 per owned pond, capped at 40: 2 ponds give 20, and 6 ponds give 40.
     */
    public static int maxPurchases = 10;
    /**
     * recount() sets both to the first and last live entry, or to 0 when there is none.
     */
    public static int firstVisibleIndex = 0;
    public static int lastVisibleIndex = 0;
    /**
     * Species of the most recently bred fish.
     */
    public static int lastFish = 0;

    /**
     * Full is clean; each tank hour removes SOIL for every fish alive at the hour's start, and
     * restock() refills it.
     */
    public static int waterQuality = FULL;
    /**
     * Raised by dropFood(), eaten by each fish in passHour().
     */
    public static int foodLevel = 0;
    /**
     * foodLevel divided by the hourly appetite of all live fish, set by recount().
     */
    public static int bonusHours = 0;
    /**
     * Incremented once per tank hour in passHour() and reset by restock().
     */
    public static int days = 0;
    /**
     * One point per tank hour that ends with fish and water above half.
     */
    public static int score = 0;
    /**
     * Portions left in food box 0 (rodTimer) and box 1 (netTimer); dropFood() spends one per fire
     * press.
     */
    public static int rodTimer = 50;
    public static int netTimer = 0;
    /**
     * hasBoat adds 10 and hasNet 15 to the growth percentage; hasTrap picks tank 2 on a full read.
     */
    public static boolean hasBoat = false;
    public static boolean hasNet = false;
    public static boolean hasTrap = false;

    /**
     * Ten decoration slots, with null meaning empty; each placed one adds 42 comfort.
     */
    public static WaveImage[] slotSprites = new WaveImage[10];
    public static Image[] typeImages = null;
    /**
     * At least 1; the largest of half the screen height divided by each decoration image's height
     * and of the placed decorations' repeat counts. For example, a 320 px screen and a 40 px image
     * give 160 / 40 = 4.
     */
    public static int waveRepeat = 0;
    /**
     * Per pond, the tank x of its left edge, or -1 when not owned.
     */
    public static int[] slotOwners = {-1, -1, -1, -1, -1, -1};
    public static Image[] pondImages = null;
    public static int pondHeight = 0;
    public static boolean[] upgradeOwned = new boolean[5];
    public static Sprite[] upgradeSprites = null;
    /**
     * Sum of UPGRADE_BONUS over owned upgrades, added as a percentage to growth.
     */
    public static int coinBonus = 0;
    public static int decorationComfort = 0;
    public static int pondComfort = 0;

    /** start of the current tank hour (Midlet.frameTime clock) */
    static long hourStart = 0L;
    /**
     * 0 means no frame has been seen since load(), so the first refresh() adds no pause.
     */
    private static long lastRefresh = 0L;
    private static long lastAnim = 0L;
    private static int tankWidth = 0;
    private static int tankHeight = 0;
    /**
     * Bottom line of drawn ponds, three quarters of the way down the floor band.
     */
    private static int pondBottom = 0;
    /**
     * 0 or 1: which portion size, food image and counter dropFood() uses.
     */
    private static int foodBox = 0;
    /**
     * Entry of a bred fish still waiting for its name, or -1.
     */
    private static int youngIndex = -1;
    /**
     * Each flag holds whether its condition held last hour, so its warning fires only when the
     * condition starts again.
     */
    private static boolean dirtyWarned = false;
    private static boolean foodWarned = false;
    private static boolean weakWarned = false;
    private static boolean fullWarned = false;

    private static Image[] dirtImages = null;
    private static Image[] bubbleImages = null;
    private static Image[] foodImages = null;
    /**
     * Fixed floor spots set in load(); paint() shows more of them as the water worsens.
     */
    private static int[] dirtX = new int[DIRT_SPOTS];
    private static int[] dirtY = new int[DIRT_SPOTS];
    private static int[] bubbleX = new int[BUBBLES];
    private static int[] bubbleY = new int[BUBBLES];
    private static int[] bubbleSize = new int[BUBBLES];
    /**
     * foodKind -1 marks an unused bit; nextFood cycles through the 12 bits, so a thirteenth drop
     * overwrites the oldest.
     */
    private static int[] foodX = new int[FOOD_BITS];
    private static int[] foodY = new int[FOOD_BITS];
    private static int[] foodKind = new int[FOOD_BITS];
    private static int nextFood = 0;

    static {
        // Entries must exist before any stream is read, which can happen before load().
        for (int i = 0; i < FISH_SLOTS; i++) {
            fishList[i] = new Fish();
        }
        for (int i = 0; i < FOOD_BITS; i++) {
            foodKind[i] = -1;
        }
    }

    /** Made by GameScreen before images and fonts exist: a new screen starts with no overlay. */
    public Assets() {
        // The flags are static, so a fresh screen must clear any overlay left open before.
        shopOpen = false;
        eventOpen = false;
        confirmOpen = false;
        upgradeOpen = false;
        alertOpen = false;
    }

    // ------------------------------------------------------------------ loading

    /** Builds the view and every picture of the world; runs after the images are cached. */
    public static void load() {
        // Needs the images cached and GameConfig's screen size set; ends by setting ready.
        int sw = GameConfig.screenWidth;
        int sh = GameConfig.screenHeight;
        Image tank = ImageCache.getCachedImage(useTank2 ? "tank2" : "tank1");
        // In full-map mode the tank is one picture whose size gives the tank size, and the view
        // starts centred.
        if (useTank2 ? GameConfig.tank2FullMap : GameConfig.tank1FullMap) {
            tankWidth = tank.getWidth();
            tankHeight = tank.getHeight();
            worldMap = new TileMapView(tank, tankWidth, tankHeight, sw, sh);
            // Shift binds looser than minus, so this is (tankWidth - sw) / 2. A 480 px tank on a
            // 240 px screen scrolls 120 px.
            worldMap.scrollBy(tankWidth - sw >> 1, tankHeight - sh >> 1);
        } else {
            // fixedMode is static: a tiled view must not inherit it
            TileMapView.fixedMode = false;
            // Here the size comes from the tile grid, 384 by 480 px.
            tankWidth = MAP_COLS * TILE_SIZE;
            tankHeight = MAP_ROWS * TILE_SIZE;
            worldMap = new TileMapView(TILE_SIZE, sw, sh);
            worldMap.loadMap(useTank2 ? "/res/tank2.map" : "/res/tank1.map", tank, MAP_COLS, MAP_ROWS);
        }
        floorBottom = tankHeight;
        // For a 480 px tank 2, floorTop is 480 - 64 = 416.
        floorTop = tankHeight - (useTank2 ? SAND_ROWS * TILE_SIZE : TANK1_FLOOR);
        // With a 64 px band: 416 + 48 = 464.
        pondBottom = floorTop + ((floorBottom - floorTop) * 3 >> 2);
        // first to the top, then down until the bottom of the floor meets the screen's bottom
        scrollToTop = -tankHeight;
        // floorBottom 480 on a 320 px screen gives 160.
        scrollToFloor = floorBottom - sh;

        typeImages = new Image[extraNames.length];
        waveRepeat = 1;
        for (int i = 0; i < typeImages.length; i++) {
            typeImages[i] = ImageCache.getCachedImage(extraNames[i]);
            // Keeps waveRepeat high enough that a decoration column reaches half the screen
            // height.
            waveRepeat = Math.max(waveRepeat, (sh >> 1) / typeImages[i].getHeight());
        }
        // Decorations read earlier may already ask for more copies.
        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] != null) {
                waveRepeat = Math.max(waveRepeat, slotSprites[i].repeatCount);
            }
        }
        // Only as many ponds as GameConfig.invCount allows, at most 6; paint() loops over this
        // length.
        pondImages = new Image[Math.min(GameConfig.invCount, invNames.length)];
        pondHeight = 0;
        for (int i = 0; i < pondImages.length; i++) {
            pondImages[i] = ImageCache.getCachedImage(invNames[i]);
            pondHeight = Math.max(pondHeight, pondImages[i].getHeight());
        }
        // Centre-anchored upgrade sprites, limited by GameConfig.lifeCount, at most 5.
        upgradeSprites = new Sprite[Math.min(GameConfig.lifeCount, lifeNames.length)];
        for (int i = 0; i < upgradeSprites.length; i++) {
            Image img = ImageCache.getCachedImage(lifeNames[i]);
            Sprite s = new Sprite(img, (short) img.getWidth(), (short) img.getHeight());
            s.anchorX = (short) (img.getWidth() >> 1);
            s.anchorY = (short) (img.getHeight() >> 1);
            upgradeSprites[i] = s;
        }
        dirtImages = new Image[]{ImageCache.getCachedImage("dirt_small"),
            ImageCache.getCachedImage("dirt_medium"), ImageCache.getCachedImage("dirt_big")};
        bubbleImages = new Image[]{ImageCache.getCachedImage("bubble_small"),
            ImageCache.getCachedImage("bubble_middle"), ImageCache.getCachedImage("bubble_big")};
        foodImages = new Image[]{ImageCache.getCachedImage("food1"), ImageCache.getCachedImage("food2")};

        // dirt lies on the same spots every time: a fixed seed
        Random spots = new Random(tankWidth * 31 + tankHeight);
        int band = floorBottom - floorTop;
        for (int i = 0; i < DIRT_SPOTS; i++) {
            // The Math.max keeps nextInt's bound above zero, since nextInt(0) throws; x stays
            // under tankWidth - 24.
            dirtX[i] = spots.nextInt(Math.max(1, tankWidth - 24));
            // Lower three quarters of the band: with floorTop 416 and band 64, y runs from 432 to
            // 479.
            dirtY[i] = floorTop + (band >> 2) + spots.nextInt(Math.max(1, band * 3 >> 2));
        }
        for (int i = 0; i < BUBBLES; i++) {
            // spawnBubble puts a bubble at the floor; the new y spreads the first bubbles over the
            // water instead.
            spawnBubble(i);
            bubbleY[i] = random.nextInt(Math.max(1, floorTop));
        }
        // Food bits from an earlier tank are dropped.
        for (int i = 0; i < FOOD_BITS; i++) {
            foodKind[i] = -1;
        }

        // Fish and decorations read before load() now get their pictures.
        rebuild();
        // Time before load() is not tank time.
        hourStart = Midlet.frameTime;
        lastRefresh = 0L;
        GameScreen.gameStarted = false;
        ready = true;
    }

    /** kind -1 is the young-fish sprite */
    public static Sprite createFishSprite(int kind) {
        // Bred fish use the "kid" image with the first region and animation tables.
        if (kind < 0) {
            return new Sprite(ImageCache.getCachedImage("kid"), Tables.regions[0], Tables.animations[0]);
        }
        return new Sprite(ImageCache.getCachedImage(fishNames[kind]), Tables.spriteFrames[kind], Tables.sequences[kind]);
    }

    /** Gives plain data (read before the pictures existed) its sprites, labels and images. */
    private static void rebuild() {
        // Only live entries; the others keep stale fields that nothing reads.
        for (int i = 0; i < FISH_SLOTS; i++) {
            Fish f = fishList[i];
            if (f.weight > 0) {
                makeSprite(f);
                f.label = label(f);
                // the other tank may be smaller
                place(f, f.x >> 4, f.y >> 4);
                // Read fish have vx 0; without a fresh speed they would stay still until a wall or
                // random turn.
                if (f.vx == 0) {
                    f.vx = swimSpeed();
                }
            }
        }
        // Decorations read before load() have no image; they are remade with the same layer,
        // repeat and x, and originY + imageHeight gives back the bottom.
        for (int i = 0; i < slotSprites.length; i++) {
            WaveImage w = slotSprites[i];
            if (w != null && w.image == null) {
                slotSprites[i] = decoration(w.layer, w.repeatCount, w.originX, w.originY + w.imageHeight);
            }
        }
        recount();
        refreshPond();
    }

    private static void makeSprite(Fish f) {
        // A bred fish (caught) is drawn with the young-fish sprite whatever its species.
        f.sprite = createFishSprite(f.caught ? -1 : f.typeIndex);
        f.sprite.setSequence(defaultSeq);
    }

    /** the name, or the species text while a young fish has none */
    private static Font label(Fish f) {
        // A name gets a new Font; the empty name falls back to the species text AppMain.fonts[103
        // + typeIndex].
        if (f.name.length() > 0) {
            return new Font(f.name);
        }
        return AppMain.fonts[103 + f.typeIndex];
    }

    /** x is the left edge, bottom the bottom of the lowest copy */
    private static WaveImage decoration(int type, int repeat, int x, int bottom) {
        // Before load() the image is null, and rebuild() later replaces such decorations.
        Image img = typeImages != null ? typeImages[type] : null;
        return new WaveImage(img, (byte) type, repeat, Math.max(waveRepeat, repeat), x, bottom);
    }

    // ------------------------------------------------------------------ clock and rules

    /** Once a frame: the tank clock, swimming, bubbles and food. */
    public static void refresh() {
        // Midlet.frameTime is taken once, so every step of this frame uses the same time.
        long now = Midlet.frameTime;
        // time away from play (a pause, a long wait) is no tank time
        if (lastRefresh != 0L && now - lastRefresh > PAUSE_GAP) {
            // The whole gap is dropped: frames at 10000 and 15000 ms add 5000 to hourStart, so
            // that time does not count toward the hour.
            hourStart += now - lastRefresh;
        }
        lastRefresh = now;
        // A loop, not an if, so several due hours are each passed in order within one frame.
        while (now - hourStart >= HOUR_MS) {
            hourStart += HOUR_MS;
            passHour();
        }
        // GameScreen sells ponds and upgrades without telling us
        refreshPond();
        // Moves fish, bubbles and food before follow() reads the new fish position.
        swim(now);
        follow();
    }

    private static void passHour() {
        int live = 0;
        boolean weak = false;
        // Growth percentage. Upgrades 1 and 3 (5 + 10) plus the boat give 125, so a fed fish grows
        // 24000 * 125 / 100 = 30000 per hour.
        int bonus = 100 + coinBonus + (hasBoat ? 10 : 0) + (hasNet ? 15 : 0);
        // Comfort 420 gives a heal of 26214 + 26214 * 420 / 840 = 39321.
        int comfort = Math.min(MAX_COMFORT, decorationComfort + pondComfort);
        for (int i = 0; i < FISH_SLOTS; i++) {
            Fish f = fishList[i];
            if (f.weight <= 0) {
                continue;
            }
            live++;
            // One tank hour is counted as 3600 seconds of age.
            f.age += 3600;
            // Fish eat in entry order, so when the food runs short a later fish sees 0 and goes
            // hungry for this hour.
            boolean fed = foodLevel > 0;
            if (fed) {
                // Takes at most what is left, so foodLevel never goes below 0.
                foodLevel -= Math.min(appetite(f), foodLevel);
            }
            // Growth and healing need both food and water at least half; otherwise each failing
            // condition costs health separately.
            if (fed && waterQuality >= HALF) {
                f.weight = Math.min(FULL, f.weight + GROWTH * bonus / 100);
                f.health = Math.min(FULL, f.health + HEAL + HEAL * comfort / MAX_COMFORT);
            } else {
                if (!fed) {
                    // Hungry and in dirty water together costs 52429 + 39322 = 91751 in one hour.
                    f.health -= HUNGER_LOSS;
                }
                if (waterQuality < HALF) {
                    f.health -= DIRT_LOSS;
                }
            }
            // A dead fish empties its entry; it was fed this hour only if the dirty water killed
            // it, so that picks the text.
            if (f.health <= 0) {
                f.weight = 0;
                f.health = 0;
                f.caught = false;
                if (fed) {
                    event(ICON_DIRT_DEATH, 213);
                } else {
                    event(ICON_HUNGER, 212);
                }
            } else if (f.health < HALF) {
                // Counts only fish that survive the hour.
                weak = true;
            }
        }
        // live was counted before deaths, so a fish dying this hour still soils. Five fish take
        // 17500 per hour.
        waterQuality = Math.max(0, waterQuality - SOIL * live);
        days++;
        if (live > 0 && waterQuality > HALF) {
            score++;
        }
        // Deaths change purchases, the visible range and bonusHours.
        recount();
        // The birth overlay closes when its young fish has died.
        if (eventOpen && (youngIndex < 0 || fishList[youngIndex].weight <= 0)) {
            eventOpen = false;
        }

        // each warning once, when its condition starts
        boolean dirty = waterQuality < HALF;
        if (dirty && !dirtyWarned) {
            event(ICON_WATER, 214);
        }
        dirtyWarned = dirty;
        // The food warning only applies while there are fish to feed.
        boolean low = purchases > 0 && bonusHours < FOOD_LOW_HOURS;
        if (low && !foodWarned) {
            event(ICON_FOOD, 215);
        }
        foodWarned = low;
        if (weak && !weakWarned) {
            event(ICON_WEAK, 216);
        }
        weakWarned = weak;

        // Runs after deaths and recount(), so a tank that just lost fish may have room again.
        breed();
    }

    /** Two full-grown healthy fish of one species (not bred ones) now and then have a young one. */
    private static void breed() {
        // 42 is the state tick() switches to after the birth overlay's fire.
        if (eventOpen || GameScreen.screenState == 42) {
            // one young fish at a time waits for its name
            return;
        }
        // Takes the lowest entry that has a later adult of its species; the young one appears at
        // that parent.
        int parent = -1;
        for (int i = 0; i < FISH_SLOTS && parent < 0; i++) {
            if (adult(fishList[i])) {
                for (int j = i + 1; j < FISH_SLOTS; j++) {
                    if (adult(fishList[j]) && fishList[j].typeIndex == fishList[i].typeIndex) {
                        parent = i;
                        break;
                    }
                }
            }
        }
        // Without a pair there is nothing to report, so the full warning may fire again later.
        if (parent < 0) {
            fullWarned = false;
            return;
        }
        // Warns once per run of full hours; the flag clears when there is room or no pair.
        if (purchases >= maxPurchases) {
            if (!fullWarned) {
                event(ICON_FULL, 219);
                fullWarned = true;
            }
            return;
        }
        fullWarned = false;
        int i = freeEntry();
        // Even with room and a pair, a birth happens only one hour in 6 on average.
        if (i < 0 || random.nextInt(BREED_CHANCE) != 0) {
            return;
        }
        Fish p = fishList[parent];
        Fish f = fishList[i];
        f.typeIndex = p.typeIndex;
        f.name = "";
        // Starts at 26214 and marked caught, so adult() never lets it breed and the sprite is the
        // young one.
        f.weight = FULL / 20;
        f.health = FULL;
        f.age = 0;
        f.caught = true;
        f.vx = swimSpeed();
        f.vy = 0;
        makeSprite(f);
        f.label = label(f);
        place(f, p.x >> 4, p.y >> 4);
        lastFish = f.typeIndex;
        // These make follow() and paint() show the young fish, and tick()'s next fire opens
        // naming.
        youngIndex = i;
        eventOpen = true;
        recount();
        event(ICON_BIRTH, 218);
    }

    private static boolean adult(Fish f) {
        // Full weight, health at least 393216, and not bred in the tank.
        return f.weight >= FULL && f.health >= (FULL >> 2) * 3 && !f.caught;
    }

    private static int appetite(Fish f) {
        // A full-grown fish eats 2048 + 4096 = 6144 per hour.
        return EAT_BASE + (f.weight >> 7);
    }

    private static void event(byte icon, int text) {
        // The text is looked up in AppMain.fonts by index.
        GameScreen.enqueueAction(icon, AppMain.fonts[text]);
    }

    /** purchases, the visible range and bonusHours from the fish list */
    private static void recount() {
        // firstVisibleIndex starts at -1 to mark that no live entry has been found yet.
        purchases = 0;
        firstVisibleIndex = -1;
        lastVisibleIndex = 0;
        int need = 0;
        for (int i = 0; i < FISH_SLOTS; i++) {
            if (fishList[i].weight > 0) {
                purchases++;
                if (firstVisibleIndex < 0) {
                    firstVisibleIndex = i;
                }
                lastVisibleIndex = i;
                need += appetite(fishList[i]);
            }
        }
        if (firstVisibleIndex < 0) {
            firstVisibleIndex = 0;
        }
        // Whole hours, rounded down. For example, foodLevel 32768 with 4 new fish (each 2048 +
        // 52428 / 128 = 2457, need 9828) gives 3; with no fish it gives 0.
        bonusHours = need > 0 ? foodLevel / need : 0;
    }

    private static int freeEntry() {
        // Lowest empty entry, or -1 when all 40 are live.
        for (int i = 0; i < FISH_SLOTS; i++) {
            if (fishList[i].weight <= 0) {
                return i;
            }
        }
        return -1;
    }

    /** Recomputes what the owned things give. */
    public static void refreshPond() {
        // Counts ponds from slotOwners and decorations from slotSprites, then derives the limit,
        // bonus and comfort from those counts alone, so calling it again is harmless.
        int ponds = 0;
        for (int i = 0; i < slotOwners.length; i++) {
            if (slotOwners[i] != -1) {
                ponds++;
            }
        }
        int decorations = 0;
        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] != null) {
                decorations++;
            }
        }
        maxPurchases = Math.min(FISH_SLOTS, 10 + 5 * ponds);
        coinBonus = 0;
        for (int i = 0; i < upgradeOwned.length; i++) {
            if (upgradeOwned[i]) {
                coinBonus += UPGRADE_BONUS[i];
            }
        }
        decorationComfort = 42 * decorations;
        pondComfort = 70 * ponds;
    }

    /** The big-tank deal: GameScreen has credited every decoration and pond; they go. */
    public static void applyBonus() {
        // Empties every decoration slot and pond, so their comfort and extra room go too.
        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i] = null;
        }
        for (int i = 0; i < slotOwners.length; i++) {
            slotOwners[i] = -1;
        }
        refreshPond();
    }

    /** Fresh water: full again, the dirt is gone. */
    public static void restock() {
        // Only the dirt warning is rearmed; the food and weak warnings keep their state.
        waterQuality = FULL;
        days = 0;
        dirtyWarned = false;
    }

    public static int getBackgroundValue() {
        return score;
    }

    // ------------------------------------------------------------------ fish

    /** A new small fish, full health, at a random spot. */
    public static void addFish(byte kind, String name) {
        // Needs a free entry: freeEntry() gives -1 when all 40 are live, and index -1 throws.
        Fish f = fishList[freeEntry()];
        f.typeIndex = kind;
        f.name = name;
        f.weight = FULL / 10;
        f.health = FULL;
        f.age = 0;
        f.caught = false;
        f.vx = swimSpeed();
        f.vy = 0;
        // Before load() the fish is plain data; rebuild() gives it a sprite and clamps its
        // position later.
        if (ready) {
            makeSprite(f);
            f.label = label(f);
            // place() clamps the random spot into the swimming area.
            place(f, random.nextInt(Math.max(1, tankWidth)), random.nextInt(Math.max(1, floorTop)));
        }
        recount();
    }

    /** Sold. */
    public static void removeFish(int index) {
        fishList[index].weight = 0;
        fishList[index].caught = false;
        // Selling the young fish ends its wait for a name.
        if (index == youngIndex) {
            youngIndex = -1;
        }
        recount();
    }

    /** Names the newest fish of that species. */
    public static void renameFish(int kind, String name, boolean caught) {
        // Prefers the young fish awaiting a name when it is of that species; otherwise takes the
        // live fish of that species with the lowest age, the first one on ties.
        int best = -1;
        if (youngIndex >= 0 && fishList[youngIndex].weight > 0 && fishList[youngIndex].typeIndex == kind) {
            best = youngIndex;
        } else {
            for (int i = 0; i < FISH_SLOTS; i++) {
                Fish f = fishList[i];
                if (f.weight > 0 && f.typeIndex == kind && (best < 0 || f.age < fishList[best].age)) {
                    best = i;
                }
            }
        }
        // No live fish of that species: nothing changes and youngIndex is kept.
        if (best < 0) {
            return;
        }
        Fish f = fishList[best];
        f.name = name;
        // caught decides the sprite, so it is rebuilt along with the label.
        f.caught = caught;
        if (ready) {
            makeSprite(f);
            f.label = label(f);
        }
        youngIndex = -1;
    }

    private static int fishWidth(Fish f) {
        // Bred fish use the width and height (indices 2 and 3) of the young-fish region.
        return f.caught ? Tables.regions[0][0][2] : Tables.fishWidths[f.typeIndex];
    }

    private static int fishHeight(Fish f) {
        return f.caught ? Tables.regions[0][0][3] : Tables.fishHeights[f.typeIndex];
    }

    /** Puts the fish's centre at (x, y) px, kept inside the water. */
    private static void place(Fish f, int x, int y) {
        // Clamps in whole px. A 32 px wide fish in a 384 px tank keeps x between 16 and 368; y
        // stays between SWIM_TOP + h and floorTop + 8 - h.
        int w = fishWidth(f) >> 1;
        int h = fishHeight(f) >> 1;
        f.x = limit(x, w, tankWidth - w) << 4;
        f.y = limit(y, SWIM_TOP + h, floorTop + 8 - h) << 4;
    }

    private static int swimSpeed() {
        // From 8 to 24 sixteenths, in a random direction.
        int v = 8 + random.nextInt(17);
        return random.nextInt(2) == 0 ? v : -v;
    }

    private static int limit(int v, int lo, int hi) {
        // hi is checked first, so when lo > hi the result is lo.
        if (v > hi) {
            v = hi;
        }
        return v < lo ? lo : v;
    }

    /** Fish swim and turn at the walls; bubbles rise; food sinks. */
    private static void swim(long now) {
        int right = tankWidth << 4;
        boolean animate = now - lastAnim >= ANIM_MS;
        if (animate) {
            lastAnim = now;
        }
        for (int i = 0; i < FISH_SLOTS; i++) {
            Fish f = fishList[i];
            if (f.weight <= 0 || f.sprite == null) {
                continue;
            }
            // Half the size in 1/16 px: width / 2 * 16 = width << 3.
            int w = fishWidth(f) << 3;
            int h = fishHeight(f) << 3;
            f.x += f.vx;
            // At a wall the fish is put back inside and turned away; in open water it turns by
            // chance, 1 frame in 400.
            if (f.x < w) {
                f.x = w;
                f.vx = Math.abs(f.vx);
            } else if (f.x > right - w) {
                f.x = right - w;
                f.vx = -Math.abs(f.vx);
            } else if (random.nextInt(400) == 0) {
                f.vx = -f.vx;
            }
            int top = (SWIM_TOP << 4) + h;
            // Same limits as place(), in 1/16 px.
            int bottom = ((floorTop + 8) << 4) - h;
            f.y += f.vy;
            if (f.y < top) {
                f.y = top;
                f.vy = Math.abs(f.vy);
            } else if (f.y > bottom) {
                f.y = bottom;
                f.vy = -Math.abs(f.vy);
            }
            // About once in 60 frames the vertical drift is re-drawn from -4 to 4 sixteenths.
            if (random.nextInt(60) == 0) {
                f.vy = random.nextInt(9) - 4;
            }
            if (animate) {
                f.sprite.advance();
            }
        }
        for (int i = 0; i < BUBBLES; i++) {
            // Sizes 0, 1 and 2 rise 1, 1 and 2 px per frame.
            bubbleY[i] -= 1 + (bubbleSize[i] >> 1);
            if (random.nextInt(4) == 0) {
                bubbleX[i] += random.nextInt(3) - 1;
            }
            // Once 16 px above the tank top, a bubble starts again at the floor.
            if (bubbleY[i] < -16) {
                spawnBubble(i);
            }
        }
        for (int i = 0; i < FOOD_BITS; i++) {
            if (foodKind[i] >= 0) {
                // Food sinks 2 px per frame and disappears at the floor's top; its food value was
                // already added when it was dropped.
                foodY[i] += 2;
                if (foodY[i] >= floorTop) {
                    foodKind[i] = -1;
                }
            }
        }
    }

    private static void spawnBubble(int i) {
        // New bubbles start in the upper half of the floor band.
        bubbleX[i] = random.nextInt(Math.max(1, tankWidth - 8));
        bubbleY[i] = floorTop + random.nextInt(Math.max(1, floorBottom - floorTop >> 1));
        bubbleSize[i] = random.nextInt(3);
    }

    /** Keeps the fish that an overlay shows in view. */
    private static void follow() {
        // The confirm overlay's fish (GameScreen.ownedFish) wins over the young fish.
        int i = confirmOpen ? GameScreen.ownedFish : (eventOpen ? youngIndex : -1);
        if (i < 0 || fishList[i].weight <= 0) {
            return;
        }
        Fish f = fishList[i];
        // Distance from the fish to the screen centre, clamped to ±6 px, so the view glides
        // instead of jumping.
        int dx = limit((f.x >> 4) - worldMap.getViewX() - (GameConfig.screenWidth >> 1), -FOLLOW_STEP, FOLLOW_STEP);
        int dy = limit((f.y >> 4) - worldMap.getViewY() - (GameConfig.screenHeight >> 1), -FOLLOW_STEP, FOLLOW_STEP);
        if (dx != 0 || dy != 0) {
            worldMap.scrollBy(dx, dy);
        }
    }

    // ------------------------------------------------------------------ input

    /** Picks food box n (0: rodTimer, food1; 1: netTimer, food2) and opens feeding. */
    public static void setSlot(byte n) {
        foodBox = n;
        // Feeding starts with the cursor at the screen centre.
        cursorX = GameConfig.screenWidth >> 1;
        shopOpen = true;
    }

    /** Play-mode input that GameScreen did not use itself. */
    public final void tick() {
        if (shopOpen) {
            moveCursor();
            if (takeFire()) {
                dropFood();
            }
        } else if (eventOpen) {
            // Fire on the birth overlay clears the name box and moves to state 42 for naming.
            if (takeFire()) {
                GameScreen.nameBox.setText("");
                eventOpen = false;
                GameScreen.setState((byte) 42);
            }
        } else if (alertOpen) {
            moveCursor();
            if (takeFire()) {
                placeDecoration();
            }
        } else if (upgradeOpen) {
            moveCursor();
            if (takeFire()) {
                placePond();
            }
        } else {
            // Without an overlay the keys scroll the view SCROLL_STEP px per frame.
            int dx = (KeyState.rightPressed ? SCROLL_STEP : 0) - (KeyState.leftPressed ? SCROLL_STEP : 0);
            int dy = (KeyState.downPressed ? SCROLL_STEP : 0) - (KeyState.upPressed ? SCROLL_STEP : 0);
            if (dx != 0 || dy != 0) {
                worldMap.scroll(dx, dy);
            }
        }
    }

    private static boolean takeFire() {
        // Clears the key state so one press acts only once.
        if (!KeyState.fireKey) {
            return false;
        }
        KeyState.fireKey = false;
        KeyState.fireAction = false;
        KeyState.releaseLastKey();
        return true;
    }

    /** Left/right move the cursor; at the screen's edge it pushes the view. */
    private static void moveCursor() {
        // On a 240 px screen hi is 228: the cursor at 231 scrolls the view 3 px and stays at 228.
        cursorX += (KeyState.rightPressed ? CURSOR_STEP : 0) - (KeyState.leftPressed ? CURSOR_STEP : 0);
        int hi = GameConfig.screenWidth - CURSOR_EDGE;
        if (cursorX < CURSOR_EDGE) {
            worldMap.scroll(cursorX - CURSOR_EDGE, 0);
            cursorX = CURSOR_EDGE;
        } else if (cursorX > hi) {
            worldMap.scroll(cursorX - hi, 0);
            cursorX = hi;
        }
    }

    /** tank x of the left edge of a thing of width w centred on the cursor */
    private static int placeX(int w) {
        // Clamped so the whole thing stays within the tank's width.
        return limit(worldMap.getViewX() + cursorX - (w >> 1), 0, tankWidth - w);
    }

    private static void dropFood() {
        // Each press spends one portion from the chosen box; with none left only the overlay
        // closes.
        int left = foodBox == 0 ? rodTimer : netTimer;
        if (left > 0) {
            left--;
            if (foodBox == 0) {
                rodTimer = left;
            } else {
                netTimer = left;
            }
            // Box 0 adds 16384 and box 1 adds 32768, capped at FULL.
            foodLevel = Math.min(FULL, foodLevel + PORTION[foodBox]);
            foodKind[nextFood] = foodBox;
            // The visible bit starts at the top of the view under the cursor.
            foodX[nextFood] = worldMap.getViewX() + cursorX;
            foodY[nextFood] = worldMap.getViewY();
            nextFood = (nextFood + 1) % FOOD_BITS;
            // More food changes bonusHours.
            recount();
        }
        if (left <= 0) {
            shopOpen = false;
        }
    }

    private static void placeDecoration() {
        // Takes the first empty slot; needs one, since slot 10 would be past the array.
        WaveImage p = GameScreen.popup;
        int slot = 0;
        while (slot < slotSprites.length && slotSprites[slot] != null) {
            slot++;
        }
        // The placed decoration keeps the x the cursor gives at this press.
        p.originX = (short) placeX(p.image.getWidth());
        slotSprites[slot] = p;
        GameScreen.money -= GameData.decorationPrices[p.layer];
        GameScreen.popup = null;
        alertOpen = false;
        // Comfort changes at once, then the records are saved.
        refreshPond();
        GameSession.saveRecords(false);
    }

    private static void placePond() {
        int k = GameScreen.pondIndex;
        // Stores the pond's left edge, which also marks it as owned.
        slotOwners[k] = placeX(pondImages[k].getWidth());
        GameScreen.money -= GameData.pondPrices[k];
        upgradeOpen = false;
        refreshPond();
        GameSession.saveRecords(false);
    }

    // ------------------------------------------------------------------ paint

    /** The tank, its things and fish, and the open overlay. */
    public final void paint(Graphics g) {
        // Later draws cover earlier ones: map, decorations, ponds, dirt, bubbles, food, fish, then
        // overlays.
        worldMap.paint(g);
        int vx = worldMap.getViewX();
        int vy = worldMap.getViewY();
        int sw = GameConfig.screenWidth;
        int sh = GameConfig.screenHeight;

        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] != null) {
                slotSprites[i].draw(g, vx, vy);
            }
        }
        for (int i = 0; i < pondImages.length; i++) {
            if (slotOwners[i] != -1) {
                Image img = pondImages[i];
                // Ponds stand with their bottom on pondBottom.
                g.drawImage(img, slotOwners[i] - vx, pondBottom - img.getHeight() - vy, 0);
            }
        }
        // dirt shows as the water falls under 3/4, 1/2 and 1/4
        int dirt = waterQuality < FULL >> 2 ? 3 : waterQuality < HALF ? 2 : waterQuality < (FULL >> 2) * 3 ? 1 : 0;
        // 3, 6 or 9 spots; i * 3 / 9 gives spots 0 to 2 the small image, 3 to 5 the medium and 6
        // to 8 the big one.
        for (int i = dirt * DIRT_SPOTS / 3; --i >= 0;) {
            Image img = dirtImages[i * 3 / DIRT_SPOTS];
            g.drawImage(img, dirtX[i] - vx, dirtY[i] - img.getHeight() - vy, 0);
        }
        for (int i = 0; i < BUBBLES; i++) {
            g.drawImage(bubbleImages[bubbleSize[i]], bubbleX[i] - vx, bubbleY[i] - vy, 0);
        }
        for (int i = 0; i < FOOD_BITS; i++) {
            if (foodKind[i] >= 0) {
                Image img = foodImages[foodKind[i]];
                g.drawImage(img, foodX[i] - (img.getWidth() >> 1) - vx, foodY[i] - vy, 0);
            }
        }
        for (int i = 0; i < FISH_SLOTS; i++) {
            Fish f = fishList[i];
            if (f.weight <= 0 || f.sprite == null) {
                continue;
            }
            int x = (f.x >> 4) - vx;
            int y = (f.y >> 4) - vy;
            int w = fishWidth(f);
            int h = fishHeight(f);
            // Fish more than their own width or height off screen are skipped.
            if (x + w < 0 || x - w > sw || y + h < 0 || y - h > sh) {
                continue;
            }
            // the pictures face right
            f.sprite.transform = (byte) (f.vx < 0 ? 2 : 0);
            f.sprite.setPosition((short) x, (short) y);
            f.sprite.paint(g);
        }

        // The feeding overlay shows the food image at the cursor and the portions left.
        if (shopOpen) {
            Image img = foodImages[foodBox];
            g.drawImage(img, cursorX - (img.getWidth() >> 1), 2, 0);
            Font.drawText(g, "" + (foodBox == 0 ? rodTimer : netTimer), cursorX + (img.getWidth() >> 1) + 2, 2);
        }
        if (alertOpen && GameScreen.popup != null) {
            WaveImage p = GameScreen.popup;
            // The decoration preview follows the cursor, with the same x placeDecoration() would
            // use.
            p.originX = (short) placeX(p.image.getWidth());
            p.draw(g, vx, vy);
        }
        if (upgradeOpen) {
            Image img = pondImages[GameScreen.pondIndex];
            // The pond preview stands where placePond() would put it.
            g.drawImage(img, placeX(img.getWidth()) - vx, pondBottom - img.getHeight() - vy, 0);
        }
        if (confirmOpen) {
            highlight(g, GameScreen.ownedFish, vx, vy);
        }
        if (eventOpen) {
            highlight(g, youngIndex, vx, vy);
        }
    }

    /** A frame around the fish and its name above it. */
    private static void highlight(Graphics g, int i, int vx, int vy) {
        // Nothing is drawn for -1 or an empty entry.
        if (i < 0 || fishList[i].weight <= 0) {
            return;
        }
        Fish f = fishList[i];
        int w = fishWidth(f) + 4;
        int h = fishHeight(f) + 4;
        int x = (f.x >> 4) - vx - (w >> 1);
        int y = (f.y >> 4) - vy - (h >> 1);
        g.setColor(0xFFFF40);
        g.drawRect(x, y, w, h);
        if (f.label != null) {
            // The label goes above the frame, or below it when above would leave the screen.
            int ly = y - Font.lineHeight - 1;
            if (ly < 0) {
                ly = y + h + 2;
            }
            // Centred on the frame but kept inside the screen's width.
            f.label.draw(g, limit(x + (w - f.label.width >> 1), 0, GameConfig.screenWidth - f.label.width), ly);
        }
    }

    // ------------------------------------------------------------------ saving

    /**
     * Format: ints waterQuality, foodLevel, days, score, rodTimer, netTimer; booleans
     * hasBoat, hasNet, hasTrap; byte fish count, per fish byte kind, UTF name, ints weight,
     * health, age, boolean caught, shorts x, y; byte decoration count, per decoration byte type,
     * shorts x, bottom y, byte repeat count; 6 shorts pond x (-1 not owned); 5 booleans upgrades.
     */
    public static void writeState(DataOutputStream out) throws IOException {
        out.writeInt(waterQuality);
        out.writeInt(foodLevel);
        out.writeInt(days);
        out.writeInt(score);
        out.writeInt(rodTimer);
        out.writeInt(netTimer);
        out.writeBoolean(hasBoat);
        out.writeBoolean(hasNet);
        out.writeBoolean(hasTrap);
        // The count comes first so the reader knows how many records follow.
        int n = 0;
        for (int i = 0; i < FISH_SLOTS; i++) {
            if (fishList[i].weight > 0) {
                n++;
            }
        }
        // At most 40 fish, so one byte holds the count.
        out.writeByte(n);
        for (int i = 0; i < FISH_SLOTS; i++) {
            Fish f = fishList[i];
            if (f.weight > 0) {
                out.writeByte(f.typeIndex);
                out.writeUTF(f.name);
                out.writeInt(f.weight);
                out.writeInt(f.health);
                out.writeInt(f.age);
                out.writeBoolean(f.caught);
                // Positions are saved in whole px; the 1/16 part is lost.
                out.writeShort(f.x >> 4);
                out.writeShort(f.y >> 4);
            }
        }
        n = 0;
        for (int i = 0; i < slotSprites.length; i++) {
            if (slotSprites[i] != null) {
                n++;
            }
        }
        out.writeByte(n);
        for (int i = 0; i < slotSprites.length; i++) {
            WaveImage w = slotSprites[i];
            if (w != null) {
                out.writeByte(w.layer);
                out.writeShort(w.originX);
                // Bottom, not top, matching what decoration() takes back.
                out.writeShort(w.originY + w.imageHeight);
                out.writeByte(w.repeatCount);
            }
        }
        for (int i = 0; i < slotOwners.length; i++) {
            // -1 is written as a short and reads back as -1 through readShort().
            out.writeShort(slotOwners[i]);
        }
        for (int i = 0; i < upgradeOwned.length; i++) {
            out.writeBoolean(upgradeOwned[i]);
        }
    }

    /** At start, before fonts and images: plain data only; picks the tank. */
    public static void readFullState(DataInputStream in) throws IOException {
        readWorld(in);
        // Only a full read picks the tank, and it does so from hasTrap.
        useTank2 = hasTrap;
        if (ready) {
            rebuild();
        }
    }

    /** A game from the server while the world runs. */
    public static void readState(DataInputStream in) throws IOException {
        // Keeps the current tank; only the data is replaced.
        readWorld(in);
        if (ready) {
            rebuild();
        }
    }

    private static void readWorld(DataInputStream in) throws IOException {
        waterQuality = in.readInt();
        foodLevel = in.readInt();
        days = in.readInt();
        score = in.readInt();
        rodTimer = in.readInt();
        netTimer = in.readInt();
        hasBoat = in.readBoolean();
        hasNet = in.readBoolean();
        hasTrap = in.readBoolean();
        // Every entry is emptied first, so saved fish fill entries 0 to n - 1 in order.
        for (int i = 0; i < FISH_SLOTS; i++) {
            fishList[i].weight = 0;
            fishList[i].caught = false;
        }
        youngIndex = -1;
        // Read unsigned, matching the writer's byte count.
        int n = in.readUnsignedByte();
        for (int k = 0; k < n; k++) {
            byte kind = in.readByte();
            String name = in.readUTF();
            int weight = in.readInt();
            int health = in.readInt();
            int age = in.readInt();
            boolean caught = in.readBoolean();
            int x = in.readShort();
            int y = in.readShort();
            Fish f = fishList[k];
            f.typeIndex = kind;
            f.name = name;
            f.weight = weight;
            f.health = health;
            f.age = age;
            f.caught = caught;
            f.x = x << 4;
            f.y = y << 4;
            // vx 0 and no sprite: rebuild() gives both later, and until then swim() and paint()
            // skip the fish.
            f.vx = 0;
            f.vy = 0;
            f.sprite = null;
        }
        // Decorations also fill the first slots in order.
        for (int i = 0; i < slotSprites.length; i++) {
            slotSprites[i] = null;
        }
        n = in.readUnsignedByte();
        for (int k = 0; k < n; k++) {
            int type = in.readByte();
            int x = in.readShort();
            int bottom = in.readShort();
            int repeat = in.readUnsignedByte();
            // Before load() typeImages is null, so these have no image until rebuild().
            slotSprites[k] = decoration(type, repeat, x, bottom);
        }
        for (int i = 0; i < slotOwners.length; i++) {
            slotOwners[i] = in.readShort();
        }
        for (int i = 0; i < upgradeOwned.length; i++) {
            upgradeOwned[i] = in.readBoolean();
        }
        // Derived counts and bonuses follow the new data.
        recount();
        refreshPond();
    }
}
