/*
 * Holds game-wide settings as static fields that start at built-in defaults. loadConfig overwrites
 * them from config.ini and reads the language list from localized.ini. Each file is read through a
 * temporary IniFile held in configReader, and the reader is dropped once that file is done.
 * loadConfig also writes two values into GameSession. The screen-size defaults are whatever
 * screenWidth and screenHeight hold when loadConfig runs, so a GameCanvas built earlier supplies
 * the device size.
 */
package unnamed;

public final class GameConfig
{
    public static boolean useDebugLog;
    public static boolean useSoundEffects;
    public static boolean autoRepaint;
    public static boolean useVibration;
    public static byte languageIndex;
    public static String[] languages;
    public static short screenWidth;
    public static short screenHeight;
    /**
     * These key codes are compared in KeyState.setKeyState, and a code left at 0 matches only key
     * code 0.
     */
    public static int softkey1Code;
    public static int softkey11Code;
    public static int softkey2Code;
    public static int softkey22Code;
    public static int softkey3Code;
    public static int deleteKeyCode;
    public static boolean testJvmFreeze;
    public static boolean useManualRepaintWait;
    public static boolean fatalErrOnJpgLoad;
    public static boolean redrawSplash;
    public static boolean noSoftkeys;
    public static boolean drawLiveBack;
    public static boolean startInMenu;
    public static boolean tank1FullMap;
    public static boolean tank2FullMap;
    public static int kindCount;
    public static int     invCount;
    public static int     lifeCount;
    public static int tankCount;
    private static IniFile configReader;
    
    static {
        GameConfig.useDebugLog = false;
        GameConfig.useSoundEffects = false;
        GameConfig.autoRepaint = true;
        GameConfig.useVibration = false;
        // Starts at -1, so getLanguage throws ArrayIndexOutOfBoundsException until a valid index
        // is assigned.
        GameConfig.languageIndex = -1;
        // This list stays in use when localized.ini has no localized entry.
        GameConfig.languages = new String[] { "en" };
        GameConfig.screenWidth = 176;
        GameConfig.screenHeight = 208;
        GameConfig.softkey1Code = -6;
        GameConfig.softkey11Code = 0;
        GameConfig.softkey2Code = -7;
        GameConfig.softkey22Code = 0;
        GameConfig.softkey3Code = 0;
        GameConfig.deleteKeyCode = -8;
        GameConfig.testJvmFreeze = false;
        GameConfig.useManualRepaintWait = false;
        GameConfig.fatalErrOnJpgLoad = false;
        GameConfig.redrawSplash = false;
        GameConfig.noSoftkeys = false;
        GameConfig.drawLiveBack = false;
        GameConfig.startInMenu = true;
        GameConfig.tank1FullMap = true;
        GameConfig.tank2FullMap = false;
        GameConfig.kindCount = 20;
        GameConfig.invCount = 6;
        GameConfig.lifeCount = 5;
        GameConfig.tankCount = 2;
        GameConfig.configReader = null;
    }
    
    public static void loadConfig() {
        GameConfig.configReader = new IniFile("config.ini");
        GameConfig.softkey1Code = GameConfig.configReader.getInt("softkey1", -6);
        GameConfig.softkey11Code = GameConfig.configReader.getInt("softkey11", 0);
        GameConfig.softkey2Code = GameConfig.configReader.getInt("softkey2", -7);
        GameConfig.softkey22Code = GameConfig.configReader.getInt("softkey22", 0);
        GameConfig.softkey3Code = GameConfig.configReader.getInt("softkey3", 0);
        GameConfig.deleteKeyCode = GameConfig.configReader.getInt("deletekey", -8);
        GameSession.clientLevel = GameConfig.configReader.getInt("series_id", 0);
        GameSession.scoreBase = GameConfig.configReader.getInt("avatars_id", 100);
        // The current size serves as the default, and the result is cast to short, so a value
        // above 32767 wraps.
        GameConfig.screenWidth = (short)GameConfig.configReader.getInt("scr_width", GameConfig.screenWidth);
        GameConfig.screenHeight = (short)GameConfig.configReader.getInt("scr_height", GameConfig.screenHeight);
        // Only the value 1 turns a flag on, and 0, 2 or any other value reads as false. The same
        // rule holds for every flag below.
        GameConfig.testJvmFreeze = (GameConfig.configReader.getInt("test_jvm_freeze", 0) == 1);
        GameConfig.useManualRepaintWait = (GameConfig.configReader.getInt("use_manual_repaint_wait", 0) == 1);
        GameConfig.fatalErrOnJpgLoad = (GameConfig.configReader.getInt("fatal_err_on_jpg_load", 0) == 1);
        GameConfig.redrawSplash = (GameConfig.configReader.getInt("redraw_splash", 0) == 1);
        GameConfig.noSoftkeys = (GameConfig.configReader.getInt("no_softkeys", 0) == 1);
        // These settings are read but their values are not used.
        GameConfig.configReader.getInt("force_alpha", 0);
        GameConfig.configReader.getInt("use_many_players", 0);
        GameConfig.configReader.getInt("use_reset_pos", 1);
        GameConfig.configReader.getInt("enable_stop", 0);
        GameConfig.configReader.getInt("use_thread", -1);
        GameConfig.configReader.getInt("stop_wait", 1000);
        GameConfig.drawLiveBack = (GameConfig.configReader.getInt("draw_live_back", 0) == 1);
        // tank1_full_map defaults to 1, so this flag stays on unless the file sets some other
        // value.
        GameConfig.tank1FullMap = (GameConfig.configReader.getInt("tank1_full_map", 1) == 1);
        GameConfig.tank2FullMap = (GameConfig.configReader.getInt("tank2_full_map", 0) == 1);
        GameConfig.kindCount = GameConfig.configReader.getInt("kind_count", 20);
        GameConfig.invCount = GameConfig.configReader.getInt("inv_count", 6);
        GameConfig.lifeCount = GameConfig.configReader.getInt("life_count", 5);
        GameConfig.tankCount = GameConfig.configReader.getInt("tank_count", 2);
        // Dropping the reader and collecting garbage frees the first file's data before the second
        // file is loaded.
        GameConfig.configReader = null;
        System.gc();
        GameConfig.configReader = new IniFile("localized.ini");
        // If the key is missing, languages keeps its current list and only a log message is
        // written.
        final String localized = (String)GameConfig.configReader.getValues().get("localized");
        if (localized != null) {
            final String[] languages = fromString(localized);
            GameConfig.languages = languages;
            // An empty value makes fromString return null, and that null has already replaced the
            // list when this message is logged.
            if (languages == null) {
                ImageCache.log("No localizations!");
            }
        }
        else {
            ImageCache.log("No loc. param!");
        }
        GameConfig.configReader = null;
        System.gc();
    }
    
    public static String getLanguage() {
        // Needs languageIndex to be a valid index into languages, which loadConfig may have
        // replaced.
        return GameConfig.languages[GameConfig.languageIndex];
    }
    
    // Splits a ';'-separated list; an empty string gives null.
    private static String[] fromString(final String s) {
        final int length = s.length();
        int n = 1;
        if (length == 0) {
            return null;
        }
        for (int i = 0; i < length; ++i) {
            if (s.charAt(i) == ';') {
                ++n;
            }
        }
        // For "en;de;fr" the count gives n=3. The loop puts "fr" at index 2 and "de" at index 1,
        // cutting the tail after each step, and "en" is left for index 0. A trailing ';' gives an
        // empty last entry.
        String[] array = new String[n];
        --n;
        String substring = s;
        while (n > 0) {
            array[n] = substring.substring(substring.lastIndexOf(';') + 1);
            substring = substring.substring(0, substring.lastIndexOf(';'));
            --n;
        }
        array[0] = substring;
        return array;
    }
}
