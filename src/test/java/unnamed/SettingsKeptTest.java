package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A setting changed and left with back is read on the next start. */
public class SettingsKeptTest extends GameTest {
    @BeforeClass
    public static void firstHalf() throws Exception {
        restartAfter("settings");
    }

    @Test
    public void settingLeftWithBackIsReadOnTheNextStart() {
        waitApp(AppMain.STATE_MENU);
        // drawLiveBack is the setting changed in the first half. The language stays the first one.
        assertTrue(GameConfig.drawLiveBack);
        assertEquals(0, GameConfig.languageIndex);
    }
}
