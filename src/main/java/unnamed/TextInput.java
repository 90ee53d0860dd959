/*
 * Implements a one-line multi-tap text box for the phone keypad: handleKeys, run once per frame,
 * turns digit presses into characters and a delete or left press into a backspace, and paint draws
 * the box with a highlight over the character still being cycled or a blinking caret. Each change
 * to text rebuilds the layout, which keeps cursorX at the end of the text and gives the width used
 * by the fullness test.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import phone.Midlet;

public final class TextInput {
    public String text = null;
    // multi-tap layout of the phone keypad, indexed by digit
    private char[][] keyMap = new char[][]{{' ', '0'}, {'.', ',', '-', '?', '@', '1'}, {'a', 'b', 'c', '2'}, {'d', 'e', 'f', '3'}, {'g', 'h', 'i', '4'}, {'j', 'k', 'l', '5'}, {'m', 'n', 'o', '6'}, {'p', 'q', 'r', 's', '7'}, {'t', 'u', 'v', '8'}, {'w', 'x', 'y', 'z', '9'}};
    private boolean digitsOnly = false;
    public int width = 64;
    private int maxChars = 10;
    private long lastKeyTime;
    private long lastToggleTime;
    private int lastKey;
    private int keyIndex;
    private boolean charPending;
    /**
     * False while the last character can still be cycled; handleKeys sets it true again once 1.5
     * seconds pass without a digit, which also switches paint from the highlight to the caret.
     */
    private boolean newChar;
    private int lastGlyphWidth = 0;
    private Font layout = null;
    private int cursorX = 0;
    /**
     * One-glyph buffer for measuring the last glyph, whose width sizes the highlight.
     */
    private short[] lastGlyph = new short[1];
    private boolean cursorVisible = true;

    /**
     * With digitsOnly set, each key gives only the last entry of its list, which is the digit
     * itself, and every press appends.
     */
    public TextInput(String initial, int width, int maxChars, boolean digitsOnly) {
        this.text = initial;
        this.width = width;
        this.maxChars = maxChars;
        this.digitsOnly = digitsOnly;
        this.lastKey = -1;
        this.resetKey();
        this.charPending = false;
        this.lastKeyTime = 0L;
        this.lastToggleTime = 0L;
        this.newChar = true;
        this.rebuildLayout();
    }

    public final void setText(String content) {
        this.text = content;
        this.rebuildLayout();
    }

    public final void handleKeys() {
        boolean newChar = Midlet.frameTime - this.lastKeyTime > 1500L;
        this.newChar = newChar;
        // The caret flips at most once every 500 ms of frame time.
        if (Midlet.frameTime - this.lastToggleTime > 500L) {
            this.cursorVisible = !this.cursorVisible;
            this.lastToggleTime = Midlet.frameTime;
        }
        if (KeyState.inputChanged) {
            int digit;
            // Key codes 48 to 57 are the characters '0' to '9', so subtracting 48 gives the keyMap
            // row.
            if (KeyState.lastKeyCode >= 48 && KeyState.lastKeyCode <= 57) {
                KeyState.releaseLastKey();
                // When the box is full (by the same test as the append below), a new character,
                // after a pause or from another key, is refused, but cycling the last one is still
                // allowed.
                if ((newChar || this.lastKey != KeyState.lastKeyCode - 48) && (this.layout.width + Font.spacing >= this.width || this.maxChars != -1 && this.text.length() >= this.maxChars)) {
                    return;
                }
                digit = KeyState.lastKeyCode - 48;
                // A different key, or the same key after the pause, starts a new character; the
                // same key within 1.5 s moves to the next entry and wraps, e.g. key 2 pressed five
                // times quickly gives a, b, c, 2, then a again.
                if (this.lastKey != digit) {
                    this.resetKey();
                    this.lastKey = digit;
                    this.charPending = true;
                } else if (this.newChar) {
                    this.resetKey();
                    this.lastKey = digit;
                    this.charPending = true;
                } else {
                    ++this.keyIndex;
                    if (this.keyIndex >= this.keyMap[digit].length) {
                        this.keyIndex = 0;
                    }
                }

                this.lastKeyTime = Midlet.frameTime;
                char ch = this.digitsOnly ? this.keyMap[digit][this.keyMap[digit].length - 1] : this.keyMap[digit][this.keyIndex];
                // lastKey is a digit by now, so this takes charPending: true only on the first
                // press of a run, which appends, while later presses replace the last character.
                if (this.lastKey >= 0) {
                    newChar = this.charPending;
                    this.charPending = false;
                } else {
                    newChar = false;
                }

                if (!newChar && !this.digitsOnly) {
                    int lastIdx = this.text.length() - 1;
                    if (lastIdx < 0) {
                        this.text = String.valueOf(ch);
                    } else {
                        this.text = this.text.substring(0, lastIdx) + ch;
                    }
                } else if (this.width != -1 && this.layout.width + Font.spacing < this.width && (this.maxChars != -1 && this.text.length() < this.maxChars || this.maxChars == -1)) {
                    this.text = this.text + ch;
                }

                this.newChar = false;
                this.rebuildLayout();
                if (!this.digitsOnly) {
                    this.lastGlyph[0] = this.layout.glyphs[this.layout.glyphs.length - 1];
                    this.lastGlyphWidth = Font.measureGlyphs(this.lastGlyph);
                } else {
                    // Clearing the time makes the next press count as after the pause, so digits
                    // never cycle.
                    this.lastKeyTime = 0L;
                }

            } else if ((KeyState.deleteKeyHeld || KeyState.leftPressed) && this.text.length() > 0) {
                KeyState.deleteKeyHeld = false;
                KeyState.releaseLastKey();
                this.text = this.text.substring(0, this.text.length() - 1);
                this.resetKey();
                this.newChar = true;
                this.rebuildLayout();
            }
        }
    }

    public final void paint(Graphics g, int x, int y, boolean needsCaret) {
        // White frame; when focused, a red outer frame and a light grey highlight or caret are
        // added.
        g.setColor(16777215);
        g.drawRect(x - 2, y - 2, this.width + 3, Font.lineHeight + 3);
        if (needsCaret) {
            g.setColor(16711680);
            g.drawRect(x - 3, y - 3, this.width + 5, Font.lineHeight + 5);
            g.setColor(13158600);
            if (!this.newChar) {
                // The highlight covers the last glyph, ending at cursorX.
                g.fillRect(x + this.cursorX - this.lastGlyphWidth, y, this.lastGlyphWidth, Font.lineHeight);
            } else if (this.cursorVisible) {
                g.drawLine(x + this.cursorX, y, x + this.cursorX, y + Font.lineHeight - 1);
            }
        }

        this.layout.draw(g, x, y);
    }

    private void resetKey() {
        this.keyIndex = 0;
        this.lastKeyTime = 0L;
    }

    private void rebuildLayout() {
        this.layout = new Font(this.text);
        this.cursorX = this.layout.width;
    }
}
