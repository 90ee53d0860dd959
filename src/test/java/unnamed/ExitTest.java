package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Exit from the main menu: the loop stops and destroyApp saves. */
public class ExitTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("memory", 0);
    }

    @Test
    public void exitConfirmedStopsTheLoopAndSaves() throws Exception {
        GameScreen.money = 777;
        menu(6);
        waitApp(AppMain.STATE_EXIT_CONFIRM);
        press(FIRE);
        waitLoopEnd();
        // destroyApp saved: the record store gives the money back
        GameScreen.money = 0;
        loadSaved();
        assertEquals(777, GameScreen.money);
    }
}
