/*
 * Keeps the current input as static boolean flags that game code can poll. GameCanvas passes each
 * press and release to setKeyState. setKeyState maps digit keys and the configured soft and delete
 * keys onto the flags, and for any other code it uses the canvas's game action. Several keys can
 * share one flag. setCanvas must run before any key reaches the game-action lookup, because the
 * canvas field starts null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;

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
        final short[][] array = { { 57, 49, 49 }, { 49, 57, 57 }, { 48, 48, 49 } };
    }

    // Maps a key code (digit keys, soft keys, then game actions) to the matching state flags.
    public static void setKeyState(final int keyCode, final boolean pressed) {
        // Only presses update lastKeyCode and raise inputChanged, while releases leave both as
        // they are.
        if (pressed) {
            KeyState.lastKeyCode = keyCode;
            KeyState.inputChanged = true;
        }
        // Branch order settles overlaps. Key 5 is tested first, then the configured soft and
        // delete codes, then the other digits. A soft key configured to a digit's code therefore
        // takes that digit's place, and game actions are consulted only for codes no branch
        // matched.
        if (keyCode == Canvas.KEY_NUM5) {
            KeyState.fireKey = pressed;
            KeyState.fireAction = pressed;
        }
        else if (keyCode == GameConfig.softkey1Code || keyCode == GameConfig.softkey11Code || keyCode == GameConfig.softkey3Code) {
            KeyState.fireKey = pressed;
        }
        else if (keyCode == GameConfig.softkey2Code || keyCode == GameConfig.softkey22Code) {
            KeyState.hashKeyHeld = pressed;
        }
        else if (keyCode == GameConfig.deleteKeyCode) {
            // The delete key sets both hashKeyHeld and deleteKeyHeld, so code that reads
            // hashKeyHeld also sees it.
            KeyState.hashKeyHeld = pressed;
            KeyState.deleteKeyHeld = pressed;
        }
        else if (keyCode == Canvas.KEY_NUM2) {
            KeyState.upPressed = pressed;
        }
        else if (keyCode == Canvas.KEY_NUM4) {
            KeyState.leftPressed = pressed;
        }
        else if (keyCode == Canvas.KEY_NUM6) {
            KeyState.rightPressed = pressed;
        }
        else if (keyCode == Canvas.KEY_NUM8) {
            KeyState.downPressed = pressed;
        }
        else if (keyCode == Canvas.KEY_NUM1) {
            KeyState.key1Pressed = pressed;
        }
        else if (keyCode == Canvas.KEY_NUM3) {
            KeyState.key3Pressed = pressed;
        }
        else if (keyCode == Canvas.KEY_NUM7) {
            KeyState.key7Pressed = pressed;
        }
        else if (keyCode == Canvas.KEY_NUM9) {
            KeyState.key9Pressed = pressed;
        }
        else if (keyCode == Canvas.KEY_STAR) {
            // Star counts as fire as well, so releasing it also clears fireKey even while another
            // fire key is held.
            KeyState.starPressed = pressed;
            KeyState.fireKey = pressed;
        }
        else if (keyCode == Canvas.KEY_POUND) {
            KeyState.hashKeyHeld = pressed;
        }
        else {
            // A game action other than the five listed leaves every flag unchanged.
            switch (KeyState.canvas.getGameAction(keyCode)) {
                case Canvas.UP: {
                    KeyState.upPressed = pressed;
                    break;
                }
                case Canvas.DOWN: {
                    KeyState.downPressed = pressed;
                    break;
                }
                case Canvas.LEFT: {
                    KeyState.leftPressed = pressed;
                    break;
                }
                case Canvas.RIGHT: {
                    KeyState.rightPressed = pressed;
                    break;
                }
                case Canvas.FIRE: {
                    KeyState.fireKey = pressed;
                    KeyState.fireAction = pressed;
                    break;
                }
            }
        }
    }
    
    public static void setCanvas(final GameCanvas canvas) {
        KeyState.canvas = canvas;
    }
    
    public static void releaseLastKey() {
        // inputChanged is cleared first. The release call does not raise it again, and lastKeyCode
        // keeps its value.
        KeyState.inputChanged = false;
        setKeyState(KeyState.lastKeyCode, false);
    }
}
