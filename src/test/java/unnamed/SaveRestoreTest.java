/*
 * After restartAfter("fish") the game starts again, and the test checks that exactly one fish came
 * back, of kind 0 and named adg, with money at 61 (100 minus the 39 spent on it).
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** A fish bought before Exit, and the money, are back on the next start. */
public class SaveRestoreTest extends GameTest {
    @BeforeClass
    public static void firstHalf() throws Exception {
        restartAfter("fish");
    }

    @Test
    public void boughtFishAndMoneyAreBackAfterExitAndStart() {
        waitApp(AppMain.STATE_MENU);
        assertEquals(1, Assets.purchases);
        Assets.Fish f = Assets.fishList[Assets.firstVisibleIndex];
        assertEquals(0, f.typeIndex);
        assertEquals("adg", f.name);
        assertEquals("adg", text(f.label));
        assertEquals(100 - 39, GameScreen.money);
        assertEquals(39, GameScreen.spentOnFish);
    }
}
