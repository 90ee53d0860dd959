/*
 * Drives one game, started on a 176x160 screen, through the main menu jobs by key presses and
 * checks the resulting states. startGame records each distinct screenState into the shared seen
 * list while the game starts, and the first test checks their order. Each later test walks back to
 * STATE_MENU itself. backToMenu then presses BACK after every test, so a test that stopped
 * elsewhere still leaves the menu for the next one.
 */
package unnamed;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** The main menu's jobs: start, help, promo top-up, play, pause and resume (on a 176x160 screen). */
public class MenuTest extends GameTest {
    /**
     * Distinct screenState values in the order they were seen; filled only in startGame and read
     * by the first test.
     */
    static final List<Integer> seen = new ArrayList<>();
    /**
     * The currentMenu object as reached after startup, compared by identity with mainMenu.
     */
    static Object menuAtStart;

    @BeforeClass
    public static void startGame() throws Exception {
        // a screen shorter than the longest help page
        device = new String[]{"--resizableDevice", "176", "160"};
        start("memory");
        record(AppMain.STATE_LANGUAGE);
        press(FIRE);
        record(AppMain.STATE_MENU);
        menuAtStart = get(AppMain.class, "currentMenu");
    }

    @After
    public void backToMenu() {
        // At most ten BACK presses, stopping as soon as the menu shows, so a test left on an
        // unexpected screen cannot loop forever.
        for (int i = 0; i < 10 && AppMain.screenState != AppMain.STATE_MENU; i++) {
            press(BACK);
        }
    }

    /**
     * Polls every 2 ms for at most 20 seconds and appends screenState only when it differs from
     * the last entry, so a state held over many polls is stored once. The final add runs even on
     * timeout, so the last entry is the state reached, or the one current when time ran out.
     */
    static void record(int until) {
        long end = System.currentTimeMillis() + 20000;
        while (AppMain.screenState != until && System.currentTimeMillis() < end) {
            if (seen.isEmpty() || seen.get(seen.size() - 1) != AppMain.screenState) {
                seen.add((int) AppMain.screenState);
            }
            sleep(2);
        }
        seen.add((int) AppMain.screenState);
    }

    @Test
    public void startShowsLogoThenLanguagePickerThenLoadsToMainMenu() {
        List<Integer> order = new ArrayList<>(seen);
        // retainAll keeps only states 2, 4, 7 and 8, so any states between them don't matter; each
        // of the four must still appear once and in this order, and a second non-adjacent 4 would
        // fail.
        order.retainAll(Arrays.asList(2, 4, 7, 8));
        assertEquals(Arrays.asList(2, 4, 7, 8), order);
        assertEquals(0, GameConfig.languageIndex);
        assertEquals("Play", text(AppMain.fonts[78]));
        assertTrue(Assets.ready);
        assertSame(AppMain.mainMenu, menuAtStart);
    }

    @Test
    public void helpPageScrollsDownAndUp() {
        menu(4);
        waitApp(AppMain.STATE_HELP);
        press(FIRE);
        waitApp(AppMain.STATE_DESCRIPTION);
        Font page = get(AppMain.class, "detailText");
        assertSame(AppMain.fonts[152], page);
        // The help page opens at scroll state 1. DOWN must raise it and UP must lower it again.
        assertEquals(1, page.state);
        press(DOWN);
        int down = page.state;
        assertTrue("down scrolls", down > 1);
        press(UP);
        assertTrue("up scrolls back", page.state < down);
        press(BACK);
        waitApp(AppMain.STATE_HELP);
        press(BACK);
        waitApp(AppMain.STATE_MENU);
    }

    @Test
    public void promoNumberSentTopsUpMoney() {
        int money = GameScreen.money;
        menu(5);
        waitApp(AppMain.STATE_BUY_LINK);
        // Two DOWNs and then FIRE pick the third entry of the buy-link screen, which leads to the
        // promo input.
        press(DOWN, 2);
        press(FIRE);
        waitApp(AppMain.STATE_PROMO_INPUT);
        type("0123");
        // The field is expected to hold the typed digits behind a leading plus sign.
        assertEquals("+0123", ((TextInput) get(AppMain.class, "inputField")).text);
        press(SOFT);
        waitApp(AppMain.STATE_MESSAGE);
        // The top-up adds timeLimits at the current fishType to money, and message text 146 is
        // shown.
        assertEquals(money + GameData.timeLimits[GameScreen.fishType], GameScreen.money);
        assertSame(AppMain.fonts[146], AppMain.activeText);
        press(FIRE);
        waitApp(AppMain.STATE_PLAYING);
        // FIRE on the message leads into play, not back to the menu, so play is entered before
        // BACK returns to the menu.
        toPlay();
        press(BACK);
        waitApp(AppMain.STATE_MENU);
    }

    @Test
    public void playSwimsScrollsAndShowsTheQueuedEventBeforeTheTankMenu() {
        menu(0);
        waitGame(1);
        // Adds a fish so that one is sure to sit at lastVisibleIndex; two frames must then change
        // its x.
        Assets.addFish((byte) 0, "m");
        Assets.Fish fish = Assets.fishList[Assets.lastVisibleIndex];
        int x = fish.x;
        frames(2);
        assertNotEquals("a fish swims", x, fish.x);
        int view = Assets.worldMap.getViewX();
        press(RIGHT);
        assertTrue("an arrow key moves the view", Assets.worldMap.getViewX() > view);
        press(FIRE);
        // FIRE in play must first reach game state 24, and only then is the tank menu opened.
        waitGame(24);
        tankMenu();
        press(BACK);
        waitGame(1);
        press(BACK);
        waitApp(AppMain.STATE_MENU);
    }

    @Test
    public void pauseAndResumeLeavePlayForTheMenu() {
        menu(0);
        waitGame(1);
        // Both flags are set so the test can check that the resume clears them.
        Assets.shopOpen = true;
        Assets.alertOpen = true;
        Midlet.instance.pauseApp();
        assertTrue(Midlet.paused);
        // frameTime must stay unchanged for 300 ms, which shows that no frame ran while paused.
        long frame = Midlet.frameTime;
        sleep(300);
        assertEquals("no frames while paused", frame, Midlet.frameTime);
        // on the display's event thread, as the emulator resumes a MIDlet
        Display.getDisplay(Midlet.instance).callSerially(Midlet.instance::startApp);
        waitApp(AppMain.STATE_MENU);
        assertFalse(Assets.shopOpen || Assets.alertOpen);
        menu(0);
        waitGame(1);

        // paused by the phone while a frame waits over three seconds for its paint
        GameConfig.testJvmFreeze = true;
        Display.getDisplay(Midlet.instance).callSerially(() -> sleep(4000));
        sleep(500);
        Midlet.instance.pauseApp();
        sleep(4500);
        GameConfig.testJvmFreeze = false;
        assertTrue("still paused after the long frame", Midlet.paused);
        Display.getDisplay(Midlet.instance).callSerially(Midlet.instance::startApp);
        waitApp(AppMain.STATE_MENU);
    }
}
