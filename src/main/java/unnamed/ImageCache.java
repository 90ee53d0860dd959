/*
 * Loads images from the /res/ folder of the application jar, keeps a running estimate of the
 * memory they take, and reports failures through a shared error screen. Level loading goes in two
 * steps: buildResourceList writes the ordered name list into GameData.activeResources, then
 * cacheNextImage is called repeatedly, one image per call, to fill a name-keyed table that
 * getCachedImage reads. The two readers decode length-prefixed short arrays from a data stream.
 */
package unnamed;

import java.io.DataInputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Image;

import phone.Midlet;

public final class ImageCache {
    // estimated image memory, counted as two bytes per pixel
    private static long allocatedBytes = 0;
    /**
     * Highest value allocatedBytes has reached; every add path updates it, and releaseImage never
     * lowers it.
     */
    private static long peakBytes = 0;
    public static String lastMessage = null;
    private static Hashtable imageCache = null;
    public static short cacheIndex = 0;

    public static void showError(String msg) {
        System.out.println(msg);
        lastMessage = msg;
        // Switches to the error screen and draws a frame right away rather than waiting for the
        // next loop.
        AppMain.setScreen(AppMain.STATE_ERROR, null);
        Midlet.renderFrame();
    }

    public static void log(String msg) {
        System.out.println(msg);
    }

    public static String memoryStats() {
        // Collects garbage first, then truncates to whole kilobytes, e.g. total 2048 KB with 512
        // KB free gives u:1536/f:512/t:2048 kb.
        System.gc();
        Runtime rt = Runtime.getRuntime();
        long free = rt.freeMemory();
        long total = rt.totalMemory();
        return new StringBuffer().append("u:").append((total - free) / 1024L).append("/f:").append(free / 1024L).append("/t:").append(total / 1024L).append(" kb").toString();
    }

    public static Image loadImage(String path, boolean allowJpg) {
        Image result = null;
        try {
            System.gc();
            // The PNG is tried first; on failure a JPG of the same name is tried unless
            // GameConfig.fatalErrOnJpgLoad is set, and null comes back, with no error screen, if
            // neither loads.
            result = Image.createImage(new StringBuffer().append("/res/").append(path).append(".png").toString());
            // Shift binds looser than multiply, so this adds width times height times two, e.g. a
            // 100 by 50 image adds 10000.
            allocatedBytes += result.getWidth() * result.getHeight() << 1;
            if (peakBytes < allocatedBytes) {
                peakBytes = allocatedBytes;
            }
        } catch (Exception png) {
            try {
                if (!GameConfig.fatalErrOnJpgLoad) {
                    result = Image.createImage(new StringBuffer().append("/res/").append(path).append(".jpg").toString());
                    allocatedBytes += result.getWidth() * result.getHeight() << 1;
                    if (peakBytes < allocatedBytes) {
                        peakBytes = allocatedBytes;
                    }
                }
            } catch (Exception ignored) {
            }
        }
        return result;
    }

    public static Image loadImageData(byte[] data) {
        try {
            System.gc();
            Image result = Image.createImage(data, 0, data.length);
            allocatedBytes += result.getWidth() * result.getHeight() << 1;
            if (peakBytes < allocatedBytes) {
                peakBytes = allocatedBytes;
            }
            return result;
        } catch (Exception e) {
            showError(new StringBuffer().append("Not created: ").append(data.length).append(" bytes").toString());
            return null;
        }
    }

    public static void releaseImage(Image img) {
        try {
            // Only lowers the estimate; the image itself is not touched, and a null image ends in
            // the catch and the error screen.
            allocatedBytes -= img.getWidth() * img.getHeight() << 1;
        } catch (Exception e) {
            showError(new StringBuffer().append("Can't free image: ").append(e).toString());
        }
    }

    public static void trackImage(Image img) {
        try {
            allocatedBytes += img.getWidth() * img.getHeight() << 1;
            if (peakBytes < allocatedBytes) {
                peakBytes = allocatedBytes;
            }
        } catch (Exception e) {
            showError(new StringBuffer().append("Can't calc image: ").append(e).toString());
        }
    }

    public static short cacheNextImage() {
        // Returns 100 once every name is done; GameData.activeResources must already be built,
        // since this test runs outside the try.
        if (cacheIndex >= GameData.activeResources.length) {
            return 100;
        }
        // The table is created on the first call, which also resets cacheIndex to 0.
        if (imageCache == null) {
            imageCache = new Hashtable();
            cacheIndex = 0;
        }
        try {
            // The fish10 and fish09 names are skipped without loading when the kind count is low
            // enough, but still count as progress.
            if (GameConfig.kindCount <= 9 && GameData.activeResources[cacheIndex].equals("fish10")) {
                ++cacheIndex;
                return (short) (cacheIndex * 100 / GameData.activeResources.length);
            }
            if (GameConfig.kindCount <= 8 && GameData.activeResources[cacheIndex].equals("fish09")) {
                ++cacheIndex;
                return (short) (cacheIndex * 100 / GameData.activeResources.length);
            }
            System.gc();
            Image img = Image.createImage(new StringBuffer().append("/res/").append(GameData.activeResources[cacheIndex]).append(".png").toString());
            allocatedBytes += img.getWidth() * img.getHeight() << 1;
            if (peakBytes < allocatedBytes) {
                peakBytes = allocatedBytes;
            }
            imageCache.put(GameData.activeResources[cacheIndex], img);
            ++cacheIndex;
        } catch (Exception e) {
            showError(new StringBuffer().append("Not cached: ").append(GameData.activeResources[cacheIndex]).toString());
            // A failed load also returns 100, so a caller that stops at 100 ends loading with the
            // error screen up and cacheIndex left on the failing name.
            return 100;
        }
        // Progress as a whole percentage of names handled, e.g. after the 10th of 40 names it
        // returns 10 * 100 / 40 = 25.
        return (short) (cacheIndex * 100 / GameData.activeResources.length);
    }

    public static Image getCachedImage(String path) {
        if (imageCache == null) {
            showError(new StringBuffer().append("Img.cache.na: ").append(path).toString());
        }
        // Keys are the resource names exactly as listed in GameData.activeResources; a missing
        // name shows the error screen and returns null.
        Image result = (Image) imageCache.get(path);
        if (result == null) {
            showError(new StringBuffer().append("Img: ").append(path).append(" not cached!").toString());
        }
        return result;
    }

    public static short[][] readShortMatrix(DataInputStream in) {
        short[][] result = null;
        try {
            // Format: a short row count, then per row a short length and that many shorts,
            // big-endian as DataInputStream reads them; any read error, including a negative
            // length, discards what was read and returns null.
            result = new short[in.readShort()][];
            for (int i = 0; i < result.length; ++i) {
                result[i] = new short[in.readShort()];
                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = in.readShort();
                }
            }
            return result;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("error: ").append(e).toString());
            return null;
        }
    }

    public static short[][][] readShortCube(DataInputStream in) {
        short[][][] result = null;
        try {
            // Same scheme one level deeper: a plane count, then per plane a row count, then per
            // row a length and its values.
            result = new short[in.readShort()][][];
            for (int i = 0; i < result.length; ++i) {
                result[i] = new short[in.readShort()][];
                for (int j = 0; j < result[i].length; ++j) {
                    result[i][j] = new short[in.readShort()];
                    for (int k = 0; k < result[i][j].length; ++k) {
                        result[i][j][k] = in.readShort();
                    }
                }
            }
            return result;
        } catch (Exception e) {
            System.out.println(new StringBuffer().append("error: ").append(e).toString());
            return null;
        }
    }

    public static void buildResourceList() {
        // Sized for the tank image, the fixed resource names, the configured counts of fish,
        // inventory and life names, and every extra name, in that order.
        GameData.activeResources = new String[1 + GameData.resourceNames.length + GameConfig.kindCount + GameConfig.invCount + GameConfig.lifeCount + Assets.extraNames.length];
        GameData.activeResources[0] = Assets.useTank2 ? "tank2" : "tank1";
        int i;
        for (i = 0; i < GameData.resourceNames.length; ++i) {
            GameData.activeResources[i + 1] = GameData.resourceNames[i];
        }
        // With the 15 fixed names, fish names start at index 16; each later group starts where the
        // loop before it stopped.
        int offset = i + 1;
        for (i = 0; i < GameConfig.kindCount; ++i) {
            GameData.activeResources[i + offset] = Assets.fishNames[i];
        }
        offset += i;
        for (i = 0; i < GameConfig.invCount; ++i) {
            GameData.activeResources[i + offset] = Assets.invNames[i];
        }
        offset += i;
        for (i = 0; i < GameConfig.lifeCount; ++i) {
            GameData.activeResources[i + offset] = Assets.lifeNames[i];
        }
        offset += i;
        for (i = 0; i < Assets.extraNames.length; ++i) {
            GameData.activeResources[i + offset] = Assets.extraNames[i];
        }
    }
}
