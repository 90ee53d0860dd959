/*
 * Starts the game to the menu with the second language picked, then checks that index 1 and "de"
 * are set, that text 78 reads Spielen, that three fonts are loaded, and that glyph table 2 holds
 * ü.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The first-start language picker, choosing the second language. */
public class LanguageTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("memory", 1);
    }

    @Test
    public void secondLanguageLoadsGermanTextsAndFont() {
        assertEquals(1, GameConfig.languageIndex);
        assertEquals("de", GameConfig.getLanguage());
        assertEquals("Spielen", text(AppMain.fonts[78]));
        assertEquals(3, num(Font.class, "loadedFonts"));
        char[][] codes = get(Font.class, "codes");
        assertTrue(new String(codes[2]).contains("ü"));
    }
}
