// ResGen: writes every game resource under src/main/resources/res/ (except config.ini and
// localized.ini): the bitmap fonts, the text tables built from tools/texts_*.txt, fishes.bin,
// tank2.map and all PNG images. The images are plain placeholders: one plain colour per picture
// (or per frame of a sheet). Sizes that the code fixes are
// read from src/main/java/unnamed/Tables.java.
// Run from the repository root: java tools/ResGen.java

import java.awt.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeSet;
import java.util.regex.Pattern;
import javax.imageio.ImageIO;

public class ResGen {
    static final String OUT = "src/main/resources/res/";
    static final String TABLES = "src/main/java/unnamed/Tables.java";
    static final int FONT_SIZE = 10;

    public static void main(String[] args) throws IOException {
        new File(OUT).mkdirs();
        String tables = new String(Files.readAllBytes(Paths.get(TABLES)), StandardCharsets.UTF_8);
        int[] fa = numbers(block(tables, "fishWidths"));
        int[] fb = numbers(block(tables, "fishHeights"));
        int[] rects = numbers(block(tables, "rects[][]"));

        List<String> en = readTexts("tools/texts_en.txt");
        List<String> de = readTexts("tools/texts_de.txt");
        // Both tables must line up entry by entry; this is checked before any file is written.
        if (en.size() != de.size() || en.size() < 243) {
            throw new IllegalStateException("texts: en " + en.size() + ", de " + de.size() + " entries");
        }
        String ascii = range(32, 126);
        // The German font holds ASCII, the umlauts and ß, then every other char the German texts
        // use, in code order.
        String deChars = ascii + "ÄÖÜäöüß" + extraChars(de, ascii + "ÄÖÜäöüß");
        writeFont("en.fnt", ascii, 0xFFFFFF);
        writeFont("de.fnt", deChars, 0xFFFFFF);
        writeFont("num.fnt", "0123456789$.,+-:()/% ", 0xFFD000);
        // The fonts are already written when these checks run; a failure leaves them in place but
        // writes no text tables.
        checkCovered("texts_en.txt", en, ascii);
        checkCovered("texts_de.txt", de, deChars);
        writeTexts("texts_en.bin", en);
        writeTexts("texts_de.bin", de);

        writeImages(fa, fb, rects);
        writeFishes(fa, fb);
        writeTankMap();
        // This counts every file in OUT, including ones this tool did not write.
        System.out.println("ResGen: done, " + new File(OUT).list().length + " files in " + OUT);
    }

    // ---- reading Tables.java ----

    // The text from "name" up to the closing "};" of its initializer, comments removed.
    static String block(String src, String name) {
        int start = src.indexOf(name + " =");
        // When name is missing, start is -1 and this search runs from 0, so both are checked
        // before use.
        int end = src.indexOf("};", start);
        if (start < 0 || end < 0) {
            throw new IllegalStateException("not found in Tables.java: " + name);
        }
        // The body starts at the first brace after the name; inner braces of nested rows stay, and
        // numbers flattens them row by row.
        String body = src.substring(src.indexOf('{', start), end);
        // Block comments go first, so a // inside one is removed with it; line comments go after,
        // so numbers in comments never count.
        return body.replaceAll("(?s)/\\*.*?\\*/", "").replaceAll("//[^\\n]*", "");
    }

    static int[] numbers(String s) {
        // Every run of digits counts, with an optional minus sign, so a digit inside an identifier
        // in the initializer would add a number too.
        return Pattern.compile("-?\\d+").matcher(s).results().mapToInt(m -> Integer.parseInt(m.group())).toArray();
    }

    // ---- texts ----

    static List<String> readTexts(String path) throws IOException {
        List<String> lines = Files.readAllLines(Paths.get(path), StandardCharsets.UTF_8);
        // Only trailing empty lines are dropped, so a final newline adds no entry; empty lines in
        // between stay as empty entries and keep the indices.
        while (!lines.isEmpty() && lines.get(lines.size() - 1).isEmpty()) {
            lines.remove(lines.size() - 1);
        }
        return lines;
    }

    // Format read by AppMain.readTable: short rowCount, then per row short length and the chars.
    static void writeTexts(String name, List<String> rows) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name))) {
            // The count and the lengths are 16 bits, so more than 65535 rows or chars would wrap.
            out.writeShort(rows.size());
            for (String row : rows) {
                out.writeShort(row.length());
                for (int i = 0; i < row.length(); i++) {
                    // These are UTF-16 code units, two bytes each; a char outside the BMP is two
                    // units and counts twice in the length.
                    out.writeChar(row.charAt(i));
                }
            }
        }
    }

    static String range(int from, int to) {
        StringBuilder sb = new StringBuilder();
        for (int c = from; c <= to; c++) {
            sb.append((char) c);
        }
        return sb.toString();
    }

    // Characters used in the texts that are not in base yet, in code order.
    static String extraChars(List<String> rows, String base) {
        TreeSet<Character> set = new TreeSet<>();
        for (String row : rows) {
            for (char c : row.toCharArray()) {
                if (base.indexOf(c) < 0) {
                    set.add(c);
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (char c : set) {
            sb.append(c);
        }
        return sb.toString();
    }

    static void checkCovered(String file, List<String> rows, String chars) {
        for (int i = 0; i < rows.size(); i++) {
            for (char c : rows.get(i).toCharArray()) {
                if (chars.indexOf(c) < 0) {
                    throw new IllegalStateException(file + " entry " + i + ": no glyph for '" + c + "'");
                }
            }
        }
    }

    // ---- fonts ----

    // Format read by Font: short lineHeight, short spacing, short count, per glyph char code,
    // short x and short width in the strip, then int pngLength and the PNG strip itself.
    static void writeFont(String name, String chars, int rgb) throws IOException {
        // SANS_SERIF is a logical font, so glyph widths and lineHeight depend on the fonts of the
        // machine that runs this.
        Font font = new Font(Font.SANS_SERIF, Font.BOLD, FONT_SIZE);
        Graphics2D probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
        probe.setFont(font);
        FontMetrics fm = probe.getFontMetrics();
        probe.dispose();
        // Line height is ascent plus descent (13 for the usual 10pt sans).
        int lineHeight = fm.getAscent() + fm.getDescent();
        int baseline = fm.getAscent();
        int n = chars.length();
        int[] x = new int[n];
        int[] w = new int[n];
        int total = 0;
        for (int i = 0; i < n; i++) {
            x[i] = total;
            // One extra pixel per glyph keeps neighbours apart: widths 5 and 6 give x 0 and 6 and
            // a strip 13 wide.
            w[i] = fm.charWidth(chars.charAt(i)) + 1;
            total += w[i];
        }
        // An empty chars string would give width 0, which BufferedImage rejects.
        BufferedImage strip = new BufferedImage(total, lineHeight, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = strip.createGraphics();
        // With antialiasing off, each strip pixel is either the font colour or transparent.
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(font);
        g.setColor(new Color(rgb));
        for (int i = 0; i < n; i++) {
            // Glyphs are drawn at the ascent so descenders fit inside lineHeight.
            g.drawString(String.valueOf(chars.charAt(i)), x[i], baseline);
        }
        g.dispose();
        byte[] png = pngBytes(strip);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + name))) {
            out.writeShort(lineHeight);
            // The spacing is the bare space width, without the extra pixel of the glyph cells.
            out.writeShort(fm.charWidth(' '));
            out.writeShort(n);
            for (int i = 0; i < n; i++) {
                out.writeChar(chars.charAt(i));
                out.writeShort(x[i]);
                out.writeShort(w[i]);
            }
            out.writeInt(png.length);
            out.write(png);
        }
    }

    // ---- images ----

    static BufferedImage image(int w, int h) {
        return new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
    }

    // A colour for frame i of n: hues spread around the wheel.
    static int hue(int i, int n, float sat, float bri) {
        // The mask drops the alpha byte of HSBtoRGB; box draws the colour opaque anyway. i/n
        // spreads n colours, so n 20 gives hues 18 degrees apart.
        return Color.HSBtoRGB((float) i / n, sat, bri) & 0xFFFFFF;
    }

    // Fills a rectangle with one colour.
    static void box(BufferedImage im, int x, int y, int w, int h, int rgb) {
        Graphics2D g = im.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    // A row of frames of one size, each its own colour.
    static BufferedImage sheet(int frames, int w, int h, float sat, float bri) {
        BufferedImage im = image(frames * w, h);
        for (int i = 0; i < frames; i++) {
            box(im, i * w, 0, w, h, hue(i, frames, sat, bri));
        }
        return im;
    }

    static BufferedImage plain(int w, int h, int rgb) {
        BufferedImage im = image(w, h);
        box(im, 0, 0, w, h, rgb);
        return im;
    }

    static void writeImages(int[] fa, int[] fb, int[] r) throws IOException {
        save("logo0", plain(120, 60, 0x2060C0));
        save("splash", plain(160, 100, 0x1890B0));

        // The fixed tank: water with a sand floor band at y 380..440.
        BufferedImage tank1 = new BufferedImage(352, 440, BufferedImage.TYPE_INT_RGB);
        box(tank1, 0, 0, 352, 380, 0x2870B8);
        box(tank1, 0, 380, 352, 60, 0xC8B070);
        save("tank1", tank1);

        // The tiled tank: 0 water, 1 sand.
        BufferedImage tank2 = new BufferedImage(32, 16, BufferedImage.TYPE_INT_RGB);
        box(tank2, 0, 0, 16, 16, 0x2870B8);
        box(tank2, 16, 0, 16, 16, 0xC8B070);
        save("tank2", tank2);

        save("actions", sheet(13, 39, 39, 0.6f, 0.85f));
        save("events", sheet(10, 20, 20, 0.7f, 0.9f));
        save("box", sheet(2, 40, 34, 0.5f, 0.8f));
        save("medals", sheet(5, 12, 12, 0.8f, 1.0f));
        writeGui(r);

        // The net is tiled over menu backgrounds: two faint dots.
        BufferedImage net = image(8, 8);
        // Alpha 0x60 (96 of 255) makes the white dots faint.
        net.setRGB(0, 0, 0x60FFFFFF);
        net.setRGB(4, 4, 0x60FFFFFF);
        save("net", net);

        // Young fish: two 32x30 frames (Tables.regions[0]).
        BufferedImage kid = image(64, 30);
        box(kid, 0, 0, 32, 30, 0xF0A0C0);
        box(kid, 32, 0, 32, 30, 0xE090B0);
        save("kid", kid);

        save("dirt_small", plain(6, 4, 0x6B4A2A));
        save("dirt_medium", plain(10, 6, 0x5E4025));
        save("dirt_big", plain(14, 8, 0x503620));
        save("food1", plain(4, 4, 0xD8A040));
        save("food2", plain(5, 5, 0xC06030));
        save("bubble_small", plain(3, 3, 0xE0F4FF));
        save("bubble_middle", plain(5, 5, 0xD0ECFF));
        save("bubble_big", plain(7, 7, 0xC0E4FF));

        // Fish: two frames of A x B per kind, the second a slightly different shade.
        for (int i = 0; i < 20; i++) {
            BufferedImage im = image(2 * fa[i], fb[i]);
            box(im, 0, 0, fa[i], fb[i], hue(i, 20, 0.7f, 0.95f));
            box(im, fa[i], 0, fa[i], fb[i], hue(i, 20, 0.7f, 0.8f));
            // This gives the names fish01 to fish20.
            save(String.format("fish%02d", i + 1), im);
        }

        int[] pondW = {30, 36, 42, 48, 54, 60};
        int[] pondH = {18, 20, 24, 26, 30, 34};
        for (int i = 0; i < 6; i++) {
            save("pond" + (i + 1), plain(pondW[i], pondH[i], hue(i, 12, 0.35f, 0.6f)));
        }
        for (int i = 0; i < 5; i++) {
            save("upgrade" + (i + 1), plain(30, 30, hue(i + 10, 20, 0.5f, 0.75f)));
        }
        int[][] plants = {{10, 8, 0x30A040}, {12, 8, 0x208830}, {12, 10, 0x808030}, {14, 10, 0x909890}, {10, 12, 0x707870}};
        for (int i = 0; i < 5; i++) {
            save("plant" + (i + 1), plain(plants[i][0], plants[i][1], plants[i][2]));
        }
    }

    // The gui sheet covers every rectangle of Tables.rects, each in its own colour.
    static void writeGui(int[] r) throws IOException {
        // Each rectangle is four ints: x, y, width, height; leftover ints are ignored. The sheet
        // spans from 0,0 to the farthest right and bottom edge.
        int count = r.length / 4;
        int w = 0;
        int h = 0;
        for (int i = 0; i < count; i++) {
            w = Math.max(w, r[i * 4] + r[i * 4 + 2]);
            h = Math.max(h, r[i * 4 + 1] + r[i * 4 + 3]);
        }
        int[] colours = new int[count];
        for (int i = 0; i < count; i++) {
            colours[i] = hue(i, count, 0.6f, 0.85f);
        }
        // These fixed indices need at least 13 rectangles in Tables.rects, or an
        // ArrayIndexOutOfBoundsException stops the run.
        colours[0] = colours[1] = colours[2] = 0x203048; // soft-key label background
        colours[3] = colours[4] = 0xFFD000;              // arrows
        colours[5] = colours[6] = 0x808080;              // greyed-out arrows
        colours[9] = colours[10] = colours[11] = 0x404040; // bar caps and empty cell
        colours[12] = 0x30C040;                          // filled bar cell
        BufferedImage im = image(w, h);
        for (int i = 0; i < count; i++) {
            int x = r[i * 4];
            int y = r[i * 4 + 1];
            if (i == 8) {
                // The "owned" mark: only an outline and a tick, the item under it stays visible.
                Graphics2D g = im.createGraphics();
                g.setColor(new Color(0x30E040));
                // drawRect covers width+1 by height+1 pixels, hence the -1 to stay inside the
                // rectangle. The tick reaches x+25, y+23, so this rectangle must be at least 26 by
                // 24 to hold it.
                g.drawRect(x, y, r[i * 4 + 2] - 1, r[i * 4 + 3] - 1);
                g.drawLine(x + 8, y + 17, x + 14, y + 23);
                g.drawLine(x + 14, y + 23, x + 25, y + 9);
                g.dispose();
            } else {
                // Where rectangles overlap, later ones paint over earlier ones.
                box(im, x, y, r[i * 4 + 2], r[i * 4 + 3], colours[i]);
            }
        }
        save("gui", im);
    }

    static byte[] pngBytes(BufferedImage im) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(im, "png", bytes);
        return bytes.toByteArray();
    }

    static void save(String name, BufferedImage im) throws IOException {
        Files.write(Paths.get(OUT + name + ".png"), pngBytes(im));
    }

    // ---- binary data ----

    // Per kind: ImageCache.readShortMatrix (the two frame rectangles in fishNN.png), then
    // ImageCache.readShortCube (two frames, each one part {rect, dx, dy} and the anchor pair).
    static void writeFishes(int[] fa, int[] fb) throws IOException {
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(OUT + "fishes.bin"))) {
            for (int i = 0; i < 20; i++) {
                int a = fa[i];
                int b = fb[i];
                // The matrix has two rows, each a shorts list of x, y, w, h; frame 1 starts a
                // pixels right of frame 0.
                out.writeShort(2);
                shorts(out, 0, 0, a, b);
                shorts(out, a, 0, a, b);
                out.writeShort(2);
                for (int f = 0; f < 2; f++) {
                    out.writeShort(2);
                    // Frame f has one part: rectangle index f with dx and dy 0.
                    shorts(out, f, 0, 0);
                    // The anchor is the frame centre by integer division: a 30x17 fish gives 15,
                    // 8.
                    shorts(out, a / 2, b / 2);
                }
            }
        }
    }

    /**
     * Every list carries its own short length first, so shorts(out, 0, 0, a, b) writes five
     * shorts.
     */
    static void shorts(DataOutputStream out, int... values) throws IOException {
        out.writeShort(values.length);
        for (int v : values) {
            out.writeShort(v);
        }
    }

    // tank2.map: one byte per cell, row-major, 24 columns x 30 rows. Water, the bottom 4 rows sand.
    static void writeTankMap() throws IOException {
        int cols = 24;
        int rows = 30;
        byte[] map = new byte[cols * rows];
        for (int y = 0; y < rows; y++) {
            for (int x = 0; x < cols; x++) {
                // With 30 rows, rows 26 to 29 are sand; the map is 720 bytes.
                map[y * cols + x] = (byte) (y >= rows - 4 ? 1 : 0);
            }
        }
        Files.write(Paths.get(OUT + "tank2.map"), map);
    }
}
