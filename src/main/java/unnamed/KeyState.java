package unnamed;

/**
 * Static holder for key flags shared by the canvas and the game loop; setCanvas must run before a
 * key that is not a digit, '*', '#' or configured soft key arrives.
 */
public final class KeyState {
    public static boolean fireAction;
    public static boolean upPressed;
    public static boolean downPressed;
    public static boolean leftPressed;
    public static boolean rightPressed;
    public static boolean key1Pressed;
    public static boolean key3Pressed;
    public static boolean key7Pressed;
    public static boolean key9Pressed;
    public static boolean starPressed;
    public static boolean fireKey;
    public static boolean hashKeyHeld;
    public static boolean deleteKeyHeld;
    public static boolean inputChanged;
    public static int lastKeyCode;
    private static GameCanvas canvas;

    static {
        KeyState.canvas = null;
        KeyState.fireAction = false;
        KeyState.upPressed = false;
        KeyState.downPressed = false;
        KeyState.leftPressed = false;
        KeyState.rightPressed = false;
        KeyState.key1Pressed = false;
        KeyState.key3Pressed = false;
        KeyState.key7Pressed = false;
        KeyState.key9Pressed = false;
        KeyState.starPressed = false;
        KeyState.fireKey = false;
        KeyState.hashKeyHeld = false;
        KeyState.deleteKeyHeld = false;
        KeyState.inputChanged = false;
        KeyState.lastKeyCode = 0;
        // This local array is built and then dropped; nothing reads it.
        final short[][] array = { { 57, 49, 49 }, { 49, 57, 57 }, { 48, 48, 49 } };
    }

    // Maps a key code (digit keys, soft keys, then game actions) to the matching state flags.
    public static void setKeyState(final int lastKeyCode, final boolean b) {
        // Only a press records the key and raises inputChanged, so a release never overwrites
        // lastKeyCode.
        if (b) {
            KeyState.lastKeyCode = lastKeyCode;
            KeyState.inputChanged = true;
        }
        // Key '5' sets both fireKey and fireAction, while the soft keys below set only fireKey.
        if (lastKeyCode == 53) {
            KeyState.fireKey = b;
            KeyState.fireAction = b;
        }
        else if (lastKeyCode == GameConfig.softkey1Code || lastKeyCode == GameConfig.softkey11Code || lastKeyCode == GameConfig.softkey3Code) {
            KeyState.fireKey = b;
        }
        else if (lastKeyCode == GameConfig.softkey2Code || lastKeyCode == GameConfig.softkey22Code) {
            KeyState.hashKeyHeld = b;
        }
        else if (lastKeyCode == GameConfig.deleteKeyCode) {
            KeyState.hashKeyHeld = b;
            KeyState.deleteKeyHeld = b;
        }
        else if (lastKeyCode == 50) {
            KeyState.upPressed = b;
        }
        else if (lastKeyCode == 52) {
            KeyState.leftPressed = b;
        }
        else if (lastKeyCode == 54) {
            KeyState.rightPressed = b;
        }
        else if (lastKeyCode == 56) {
            KeyState.downPressed = b;
        }
        else if (lastKeyCode == 49) {
            KeyState.key1Pressed = b;
        }
        else if (lastKeyCode == 51) {
            KeyState.key3Pressed = b;
        }
        else if (lastKeyCode == 55) {
            KeyState.key7Pressed = b;
        }
        else if (lastKeyCode == 57) {
            KeyState.key9Pressed = b;
        }
        else if (lastKeyCode == 42) {
            final boolean fireKey = b;
            KeyState.starPressed = fireKey;
            KeyState.fireKey = fireKey;
        }
        else if (lastKeyCode == 35) {
            KeyState.hashKeyHeld = b;
        }
        else {
            // Codes not matched above fall back to the canvas game action; a null canvas throws
            // NullPointerException here. Unlisted actions are ignored.
            switch (KeyState.canvas.getGameAction(lastKeyCode)) {
                case 1: {
                    KeyState.upPressed = b;
                    break;
                }
                case 6: {
                    KeyState.downPressed = b;
                    break;
                }
                case 2: {
                    KeyState.leftPressed = b;
                    break;
                }
                case 5: {
                    KeyState.rightPressed = b;
                    break;
                }
                case 8: {
                    KeyState.fireKey = b;
                    KeyState.fireAction = b;
                    break;
                }
            }
        }
    }
    
    public static void setCanvas(final GameCanvas canvas) {
        KeyState.canvas = canvas;
    }
    
    /**
     * Clears inputChanged and releases the last pressed key, so flags it set drop to false even if
     * no release event arrives.
     */
    public static void releaseLastKey() {
        KeyState.inputChanged = false;
        setKeyState(KeyState.lastKeyCode, false);
    }
}
