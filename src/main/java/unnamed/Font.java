package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * A text drawn with the bitmap fonts of /res/*.fnt. Font slot 0 is en.fnt, slot 1 the numbers font
 * and slot 2 the chosen language's font; texts use the language font and fall back to en for a
 * character it lacks. A '^' in a text breaks the line, and '#' with a digit draws that frame of
 * the inline icon sprite.
 */
public final class Font {
    /** height of one line of text */
    public static short lineHeight = 0;
    /** small horizontal gap, about a space's width */
    public static short spacing = 0;
    /** icon sprite that '#' and a digit draw inside a text */
    public static Sprite activeSprite = null;

    // per font slot: the glyph strip, and per glyph its char code, x in the strip and width
    private static Image[] strips = new Image[0];
    private static char[][] codes = null;
    private static short[][] glyphX = null;
    private static short[][] glyphWidth = null;
    private static int loadedFonts = 0;
    // slot and glyph index found by the last findGlyph
    private static int foundSlot;
    private static int foundIndex;

    /** the text's characters */
    public short[] glyphs = null;
    /** width when drawn on one line */
    public short width = 0;
    /** widest line after layout */
    public int textWidth = 0;
    /**
     * Lines found by the last layout. It stays 0 until layout runs, so the block and scrolling
     * draws show nothing before then.
     */
    public int lineCount = 0;
    /** height drawn by the scrolling view */
    public int textHeight = 0;
    /** first line the scrolling view shows, counted from 1 */
    public int state = 1;
    /**
     * Each line is a half-open glyph range, start included and end excluded, so a '^' or breaking
     * space at the end index is never drawn.
     */
    private int[] lineStart = null;
    private int[] lineEnd = null;
    private int[] lineWidth = null;
    private int viewLines = 0;

    public Font(String text) {
        glyphs = new short[text.length()];
        for (int i = glyphs.length; --i >= 0;) {
            glyphs[i] = (short) text.charAt(i);
        }
        // Measured in slot 2, falling back to slot 0 per character. The short cast wraps a width
        // above 32767.
        width = (short) measure(glyphs, 0, glyphs.length, 2);
    }

    /** A row of the text table: one UTF-16 character a short. */
    public Font(short[] row) {
        glyphs = row;
        width = (short) measure(glyphs, 0, glyphs.length, 2);
    }

    /**
     * Names fill slots in order, but a name that fails takes no slot and the next one moves into
     * it. With en.fnt missing, the numbers font becomes slot 0.
     */
    public static void loadFonts(String[] names, int slots) {
        strips = new Image[slots];
        codes = new char[slots][];
        glyphX = new short[slots][];
        glyphWidth = new short[slots][];
        // lineHeight and spacing restart at 0 and end as the largest values among the loaded
        // fonts.
        loadedFonts = 0;
        lineHeight = 0;
        spacing = 0;
        for (int i = 0; i < names.length; i++) {
            if (!loadFont(names[i])) {
                ImageCache.log("Font " + names[i] + " not loaded");
            }
        }
    }

    /**
     * Loads the next slot. Format: short line height, short spacing, short glyph count, per glyph
     * its char, x and width, then an int length and the PNG strip.
     */
    public static boolean loadFont(String name) {
        // Names beyond the slot count are refused, and loadFonts logs them.
        if (loadedFonts >= strips.length) {
            return false;
        }
        DataInputStream in = null;
        try {
            in = new DataInputStream(Midlet.openResource("/res/" + name));
            short height = in.readShort();
            short gap = in.readShort();
            // The count is a signed short. A negative one makes the array allocation throw, which
            // returns false.
            int count = in.readShort();
            char[] c = new char[count];
            short[] x = new short[count];
            short[] w = new short[count];
            for (int i = 0; i < count; i++) {
                c[i] = in.readChar();
                x[i] = in.readShort();
                w[i] = in.readShort();
            }
            // A stream shorter than the stated length throws EOFException, so a truncated strip
            // loads nothing.
            byte[] png = new byte[in.readInt()];
            in.readFully(png);
            Image strip = Image.createImage(png, 0, png.length);
            ImageCache.trackImage(strip);
            // The slot is filled only after every read has succeeded, so a failed load leaves
            // loadedFonts and all tables as they were.
            strips[loadedFonts] = strip;
            codes[loadedFonts] = c;
            glyphX[loadedFonts] = x;
            glyphWidth[loadedFonts] = w;
            loadedFonts++;
            if (lineHeight < height) {
                lineHeight = height;
            }
            if (spacing < gap) {
                spacing = gap;
            }
            return true;
        } catch (Exception e) {
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    // Looks c up in slot first, then in slot 0; false when neither has it.
    private static boolean findGlyph(char c, int first) {
        // Visits first, then 0, then stops. With first 0, slot 0 is searched only once.
        for (int slot = first; slot >= 0; slot = slot == 0 ? -1 : 0) {
            // Unloaded slots are skipped, so with no fonts every lookup fails and each character
            // takes the spacing width.
            if (slot < loadedFonts) {
                char[] c2 = codes[slot];
                // Searching from the end means a char code listed twice resolves to its last
                // entry.
                for (int i = c2.length; --i >= 0;) {
                    if (c2[i] == c) {
                        // Results go to static fields, so callers must read them right after the
                        // call, before any other lookup.
                        foundSlot = slot;
                        foundIndex = i;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    private static boolean isIcon(short[] g, int i, int end) {
        // Only a '#' followed by a digit before end counts as an icon. A trailing '#', or one
        // whose digit lies past end, is an ordinary glyph.
        return g[i] == '#' && i + 1 < end && g[i + 1] >= '0' && g[i + 1] <= '9';
    }

    private static int iconWidth() {
        // Without a sprite an icon still reserves lineHeight of width, so measured layouts do not
        // change.
        return activeSprite != null ? activeSprite.frameWidth : lineHeight;
    }

    // Width of glyphs from..end-1 in the given font slot; '^' takes no room.
    private static int measure(short[] g, int from, int end, int slot) {
        int w = 0;
        for (int i = from; i < end; i++) {
            if (isIcon(g, i, end)) {
                w += iconWidth();
                i++;
            } else if (g[i] != '^') {
                // This must match drawGlyphs, where a missing character also advances by spacing,
                // so measured and drawn widths agree.
                w += findGlyph((char) g[i], slot) ? glyphWidth[foundSlot][foundIndex] : spacing;
            }
        }
        return w;
    }

    // Draws glyphs from..end-1 on one line and returns the x after them.
    private static int drawGlyphs(Graphics g, short[] text, int from, int end, int slot, int x, int y) {
        for (int i = from; i < end; i++) {
            if (isIcon(text, i, end)) {
                if (activeSprite != null) {
                    activeSprite.setFrameIndex(text[i + 1] - '0');
                    // Centres the icon in the line: lineHeight 12 and frameHeight 8 give y + 2.
                    activeSprite.setPosition((short) x, (short) (y + (lineHeight - activeSprite.frameHeight >> 1)));
                    activeSprite.paint(g);
                }
                x += iconWidth();
                i++;
            } else if (text[i] != '^') {
                if (findGlyph((char) text[i], slot)) {
                    int w = glyphWidth[foundSlot][foundIndex];
                    GameCanvas.drawRegion(g, strips[foundSlot], glyphX[foundSlot][foundIndex], 0, w,
                            strips[foundSlot].getHeight(), 0, x, y);
                    x += w;
                } else {
                    x += spacing;
                }
            }
        }
        return x;
    }

    /** Draws a plain string such as a price or a count with the numbers font. */
    public static int drawText(Graphics g, String s, int x, int y) {
        Font text = new Font(s);
        return drawGlyphs(g, text.glyphs, 0, text.glyphs.length, 1, x, y);
    }

    public static int measureGlyphs(short[] g) {
        return measure(g, 0, g.length, 2);
    }

    /** Adds another text after this one. */
    public void append(Font other) {
        short[] joined = new short[glyphs.length + other.glyphs.length];
        System.arraycopy(glyphs, 0, joined, 0, glyphs.length);
        System.arraycopy(other.glyphs, 0, joined, glyphs.length, other.glyphs.length);
        glyphs = joined;
        width = (short) measure(glyphs, 0, glyphs.length, 2);
    }

    /**
     * Breaks the text into lines no wider than maxWidth, at spaces where it can; a height above 0
     * makes it a scrolling view of the lines that fit. Returns the line count.
     */
    public int layout(int maxWidth, int height) {
        // There is at most one line per glyph plus one: n '^' characters give n + 1 empty lines,
        // and an empty text gives one empty line.
        int[] starts = new int[glyphs.length + 1];
        int[] ends = new int[glyphs.length + 1];
        int count = 0;
        int start = 0;
        while (start <= glyphs.length) {
            int end = start;
            int cut = -1;
            // grow the line a glyph at a time until it is too wide or a '^' ends it
            while (end < glyphs.length && glyphs[end] != '^') {
                int next = end + (isIcon(glyphs, end, glyphs.length) ? 2 : 1);
                // The end > start test lets a glyph or icon wider than maxWidth still form a line
                // alone, so every pass advances. For example, with 6-pixel glyphs and maxWidth 20,
                // "ab cd" overflows at 'c' (24) and breaks at the space into "ab" and "cd".
                if (measure(glyphs, start, next, 2) > maxWidth && end > start) {
                    break;
                }
                // Remembers the last space that still fit, which is the preferred break.
                if (glyphs[end] == ' ') {
                    cut = end;
                }
                end = next;
            }
            // Skips the '^' that ended the line.
            int resume = end + 1;
            if (end < glyphs.length && glyphs[end] != '^') {
                // too wide: break at this or the last space, or inside a word longer than the line
                if (glyphs[end] == ' ') {
                    // The space that overflowed is dropped rather than starting the next line.
                    resume = end + 1;
                } else if (cut > start) {
                    end = cut;
                    resume = cut + 1;
                } else {
                    // A word longer than the line is split, and the glyph that did not fit starts
                    // the next line.
                    resume = end;
                }
            }
            starts[count] = start;
            ends[count] = end;
            count++;
            if (end >= glyphs.length) {
                break;
            }
            start = resume;
        }
        lineStart = starts;
        lineEnd = ends;
        lineWidth = new int[count];
        lineCount = count;
        textWidth = 0;
        for (int i = 0; i < count; i++) {
            lineWidth[i] = measure(glyphs, starts[i], ends[i], 2);
            if (textWidth < lineWidth[i]) {
                textWidth = lineWidth[i];
            }
        }
        viewLines = count;
        // A positive height needs lineHeight above 0, that is, at least one font loaded.
        if (height > 0 && height / lineHeight < count) {
            // The view shows at least one line even when height is below one line.
            viewLines = height / lineHeight > 0 ? height / lineHeight : 1;
        }
        textHeight = viewLines * lineHeight;
        state = 1;
        return count;
    }

    /** Draws the text on one line with its top left at (x, y); x == -199 centres it. */
    public int draw(Graphics g, int x, int y) {
        if (x == -199) {
            // Computes (screenWidth - width) / 2: 176 and 100 give 38.
            x = GameConfig.screenWidth - width >> 1;
        }
        return drawGlyphs(g, glyphs, 0, glyphs.length, 2, x, y);
    }

    /** Draws all laid-out lines, each centred in the given width. */
    public void draw(Graphics g, int x, int y, int blockWidth) {
        for (int i = 0; i < lineCount; i++) {
            // A line wider than blockWidth starts left of x.
            drawGlyphs(g, glyphs, lineStart[i], lineEnd[i], 2, x + (blockWidth - lineWidth[i] >> 1), y);
            y += lineHeight;
        }
    }

    /** Draws the lines that fit the height given to layout, from line state. */
    public void drawHighlighted(Graphics g, int x, int y) {
        // Shows lines state-1 through state-2+viewLines, fewer at the end of the text.
        for (int i = state - 1; i < lineCount && i < state - 1 + viewLines; i++) {
            drawGlyphs(g, glyphs, lineStart[i], lineEnd[i], 2, x, y);
            y += lineHeight;
        }
    }

    /** Moves the scrolling view a line down (true) or up (false). */
    public void setSelected(boolean down) {
        if (down) {
            // Stops once the last line is in view.
            if (state - 1 + viewLines < lineCount) {
                state++;
            }
        } else if (state > 1) {
            state--;
        }
    }
}
