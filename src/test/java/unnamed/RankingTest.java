/*
 * Registers a profile on the server started in startGame, then in one sequence changes the avatar,
 * saves score and money, loads money back and reads the ranking list. After each step it checks
 * GameSession's fields and the alert shown. The steps depend on their order, since each one uses
 * the profile registered first and the server state left by the steps before it.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The online screens (GameSession) against the ranking stand-in. */
public class RankingTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("memory", 0, startServer());
    }

    @AfterClass
    public static void stop() throws Exception {
        serverDown();
    }

    @Test
    public void profileAvatarProgressSaveLoadAndRanking() {
        menu(2);
        waitApp(AppMain.STATE_RANKING);
        item(0);
        // Keys 234 typed into each of the first two fields are expected to read as adg, and the
        // third field keeps 7.
        register("234", "234", "7");
        TextInput[] fields = get(GameSession.class, "inputFields");
        assertEquals("the fields hold what was typed", "adg adg 7",
                fields[0].text + " " + fields[1].text + " " + fields[2].text);
        alert(60);
        int[] ids = get(GameSession.class, "entryIds");
        assertEquals(1, ids[0]);

        waitSession(102);
        press(RIGHT);
        press(FIRE);
        int[] avatars = get(GameSession.class, "entryScores");
        waitSession(100);
        assertEquals(2, avatars[0]);

        Assets.score = 12;
        item(2);
        alert(61);

        // Money is saved at 345 and then set to 1 before the load, so seeing 345 again proves the
        // load replaced it.
        GameScreen.money = 345;
        item(3);
        waitSession(107);
        press(FIRE);
        alert(69);

        GameScreen.money = 1;
        item(4);
        waitSession(106);
        press(FIRE);
        alert(59);
        waitSession(100);
        assertEquals(345, GameScreen.money);

        // The ranking then holds one entry, stored at index 1, with the saved name, avatar 2 and
        // score 12.
        item(5);
        waitSession(110);
        press(FIRE);
        waitSession(103);
        String[] names = get(GameSession.class, "entryNames");
        int[] levels = get(GameSession.class, "entryLevels");
        assertEquals(1, num(GameSession.class, "entryCount"));
        assertEquals("adg", names[1]);
        assertEquals(2, avatars[1]);
        assertEquals(12, levels[1]);
        press(BACK);
        waitSession(110);
        press(BACK);
        waitSession(100);
        press(BACK);
        waitApp(AppMain.STATE_MENU);
    }
}
