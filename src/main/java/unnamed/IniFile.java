package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import phone.Midlet;

/**
 * Settings file /res/<name>: one key=value a line, lines starting with '#' are comments. A missing
 * file gives no keys, so every lookup falls back to its default.
 */
public final class IniFile {
    private Hashtable values = new Hashtable();

    public IniFile(String name) {
        InputStream in = null;
        try {
            in = Midlet.openResource("/res/" + name);
            // A missing resource returns here with no keys, so every getInt gives its default.
            if (in == null) {
                return;
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            int b;
            while ((b = in.read()) != -1) {
                out.write(b);
            }
            // The whole file is read before parsing and decoded as UTF-8.
            String text = new String(out.toByteArray(), "UTF-8");
            int start = 0;
            while (start < text.length()) {
                int end = text.indexOf('\n', start);
                if (end < 0) {
                    end = text.length();
                }
                // trim also drops the '\r' of CRLF line ends.
                String line = text.substring(start, end).trim();
                int eq = line.indexOf('=');
                // Skips lines without '=' and those with an empty key. The value keeps any later
                // '=', and a repeated key keeps its last value.
                if (eq > 0 && line.charAt(0) != '#') {
                    values.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                }
                start = end + 1;
            }
        } catch (Exception e) {
            // The failure is logged, and the game goes on with whatever keys were stored.
            ImageCache.log("IniFile " + name + ": " + e);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
            }
        }
    }

    /** The number under key, or def when the key is missing or not a number. */
    public int getInt(String key, int def) {
        String value = (String) values.get(key);
        if (value == null) {
            return def;
        }
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return def;
        }
    }

    /**
     * This is the live table, not a copy.
     */
    public Hashtable getValues() {
        return values;
    }
}
