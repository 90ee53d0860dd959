/*
 * Calls game classes directly while the game is paused. It covers IniFile parsing, Font wrapping
 * and scrolling, MenuList cursor skipping, TileMapView edge clamping, TextInput limits, the hourly
 * tank rules, and saving and reading the world. emptyTank runs before each test and removes every
 * fish, empties the action queue and clears the event flag, so the hour-based tests start from an
 * empty tank. hour() sets hourStart a minute behind frameTime and refreshes, and the tests treat
 * that as one tank hour. queued() then tells which texts those hours put in the queue.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** The rules under the jobs, called directly while the started game is paused (its loop idle). */
public class RulesTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("memory", 0);
        // With the loop paused, the rules below run only when the tests call them; the sleep gives
        // a frame already in progress time to finish.
        Midlet.pauseGame();
        sleep(300);
    }

    @Before
    public void emptyTank() {
        for (int i = 0; i < Assets.fishList.length; i++) {
            Assets.removeFish(i);
        }
        // An index of -1 marks a queue slot as empty, which is also how queued() reads it.
        for (Slot s : (Slot[]) get(GameScreen.class, "actionQueue")) {
            s.index = -1;
        }
        Assets.eventOpen = false;
        Assets.refresh();
    }

    /** One tank hour passes. */
    static void hour() {
        Assets.hourStart = Midlet.frameTime - 60000;
        Assets.refresh();
    }

    static Assets.Fish add(int kind, String name) {
        Assets.addFish((byte) kind, name);
        return Assets.fishList[Assets.lastVisibleIndex];
    }

    /**
     * True when a slot in use (index not -1) holds fonts[text] as its item; the match is by object
     * identity, not by text.
     */
    static boolean queued(int text) {
        for (Slot s : (Slot[]) get(GameScreen.class, "actionQueue")) {
            if (s.index != -1 && s.item == AppMain.fonts[text]) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void iniFileDefaultsAndBadNumbers() {
        IniFile ini = new IniFile("test.ini");
        // The asserts expect test.ini to give a=5 and d=7, three values in all, and a value under
        // bad that getInt falls back from. A key that is not there and a file that is not there
        // both give defaults, not errors.
        assertEquals(5, ini.getInt("a", 0));
        assertEquals(7, ini.getInt("d", 0));
        assertEquals("bad number", 9, ini.getInt("bad", 9));
        assertEquals("missing key", 4, ini.getInt("missing", 4));
        assertEquals(3, ini.getValues().size());
        assertTrue(new IniFile("missing.ini").getValues().isEmpty());
    }

    @Test
    public void fontWrapsAtSpacesBreaksAtCaretsAndScrolls() {
        // At the width of "aa bb" the text lays out in two lines, because the caret forces a
        // break. One pixel less wraps at the space into three lines, and textWidth becomes the
        // widest single word.
        Font f = new Font("aa bb^cc");
        int w = new Font("aa bb").width;
        assertEquals(2, f.layout(w, 0));
        assertEquals(w, f.textWidth);
        assertEquals(3, f.layout(w - 1, 0));
        int widest = Math.max(new Font("aa").width, Math.max(new Font("bb").width, new Font("cc").width));
        assertEquals(widest, f.textWidth);
        // A word with no space is still split when it is wider than the width, here into two lines
        // at the width of abcde.
        Font word = new Font("abcdefgh");
        assertEquals(2, word.layout(new Font("abcde").width, 0));

        Font page = new Font("a^b^c^d^e");
        // The height is two lines plus 3 pixels. All five lines are counted, but textHeight holds
        // only the two whole lines that fit.
        assertEquals(5, page.layout(100, 2 * Font.lineHeight + 3));
        assertEquals(2 * Font.lineHeight, page.textHeight);
        for (int i = 0; i < 5; i++) {
            page.setSelected(true);
        }
        assertEquals(4, page.state);
        page.setSelected(false);
        assertEquals(3, page.state);
        for (int i = 0; i < 5; i++) {
            page.setSelected(false);
        }
        assertEquals(1, page.state);
    }

    @Test
    public void menuListSkipsDisabledItems() {
        MenuList m = new MenuList(new Font[]{new Font("a"), new Font("b"), new Font("c"), new Font("d")});
        // With items 1 and 3 disabled, moving down from 0 goes to 2 and then wraps past 3 to 0,
        // and moving up from 0 wraps past 3 to 2. findEnabled(3) starts on the disabled 3 and
        // wraps on to 0.
        m.disableItem(1);
        m.disableItem(3);
        m.moveDown();
        assertEquals(2, m.cursor);
        m.moveDown();
        assertEquals(0, m.cursor);
        m.moveUp();
        assertEquals(2, m.cursor);
        m.findEnabled(3);
        assertEquals(0, m.cursor);
    }

    @Test
    public void tankViewStopsAtTheEdgesFixedAndTiled() throws IOException {
        int sw = GameConfig.screenWidth;
        int sh = GameConfig.screenHeight;
        Image tank1 = ImageCache.getCachedImage("tank1");
        TileMapView fixed = Assets.worldMap;
        // The fixed view clamps to 0 at one end and to image size minus screen size at the other.
        // scroll(50, 50) from the origin ends at maxScrollStep.
        assertTrue(TileMapView.fixedMode);
        fixed.scrollBy(-9999, -9999);
        assertEquals(0, fixed.getViewX());
        assertEquals(0, fixed.getViewY());
        fixed.scroll(50, 50);
        assertEquals(Assets.maxScrollStep, fixed.getViewX());
        fixed.scrollBy(9999, 9999);
        assertEquals(tank1.getWidth() - sw, fixed.getViewX());
        assertEquals(tank1.getHeight() - sh, fixed.getViewY());

        // fixedMode is static, so the finally block puts it back for the other tests in this run.
        TileMapView.fixedMode = false;
        try {
            // 4 pixels short of whole tiles across, as the view is down
            int w = sw - 4;
            TileMapView tiled = new TileMapView(16, w, sh);
            tiled.loadMap("/res/tank2.map", Image.createImage("/res/tank2.png"), 24, 30);
            for (int i = 0; i < 100; i++) {
                tiled.scrollBy(-7, -7);
            }
            assertEquals(0, tiled.getViewX());
            assertEquals(0, tiled.getViewY());
            for (int i = 0; i < 100; i++) {
                tiled.scrollBy(7, 7);
            }
            assertEquals(24 * 16 - w, tiled.getViewX());
            assertEquals(30 * 16 - sh, tiled.getViewY());
            // in the padded strips a short step back moves the view by that step alone
            tiled.scrollBy(-2, -2);
            assertEquals(24 * 16 - w - 2, tiled.getViewX());
            assertEquals(30 * 16 - sh - 2, tiled.getViewY());
        } finally {
            TileMapView.fixedMode = true;
        }
    }

    @Test
    public void fullTextFieldRefusesANewLetterAndKeepsItsLast() {
        // A box of capacity 3. Keys 2, 3 and 4 fill it with adg, and the asserted text shows that
        // neither the next key nor its repeat replaces the last letter.
        TextInput box = new TextInput("", 100, 3, false);
        // "234" fills it; the next key, pressed twice in time, changes nothing
        for (char key : "23455".toCharArray()) {
            KeyState.setKeyState(key, true);
            box.handleKeys();
        }
        assertEquals("adg", box.text);
    }

    @Test
    public void growthHungerDirtyWaterAndDeath() {
        // Worked numbers from the asserts: one fed hour in clean water adds 24000 weight and 3600
        // age and lowers water by 3500. With the net, the next hour adds 27600, which is 24000
        // plus 15 %.
        Assets.Fish f = add(0, "g");
        Assets.waterQuality = FULL;
        Assets.foodLevel = FULL;
        int weight = f.weight;
        hour();
        assertEquals("fed in clean water it grows", weight + 24000, f.weight);
        assertEquals(3600, f.age);
        assertTrue("it ate", Assets.foodLevel < FULL);
        assertEquals("it soiled the water", FULL - 3500, Assets.waterQuality);
        Assets.hasNet = true;
        hour();
        Assets.hasNet = false;
        assertEquals("the net adds 15 %", weight + 24000 + 27600, f.weight);

        weight = f.weight;
        // Without food, health drops by 52429 while weight stays, and text 215 is queued. Water at
        // a quarter of FULL then costs 39322 more and queues text 214.
        Assets.foodLevel = 0;
        hour();
        assertEquals("hungry", FULL - 52429, f.health);
        assertEquals(weight, f.weight);
        assertTrue(queued(215));

        Assets.foodLevel = FULL;
        Assets.waterQuality = FULL / 4;
        hour();
        assertEquals("dirty water", FULL - 52429 - 39322, f.health);
        assertEquals(weight, f.weight);
        assertTrue(queued(214));

        // At health 1000 a hungry hour kills the fish: its weight becomes 0, purchases falls to 0
        // and text 212 is queued.
        f.health = 1000;
        Assets.foodLevel = 0;
        hour();
        assertEquals("died", 0, f.weight);
        assertEquals(0, Assets.purchases);
        assertTrue(queued(212));
    }

    @Test
    public void youngFishOnlyWhenThereIsRoom() {
        // Two heavy parents of kind 3 plus eight other fish make ten. After 12 fed hours the
        // asserts expect no young, no open event and text 219 in the queue.
        for (int i = 0; i < 2; i++) {
            Assets.Fish parent = add(3, "");
            parent.weight = FULL;
        }
        for (int i = 0; i < 8; i++) {
            add(i + 4, "");
        }
        for (int h = 0; h < 12; h++) {
            Assets.waterQuality = FULL;
            Assets.foodLevel = FULL;
            hour();
        }
        assertEquals("a full tank has no young", 10, Assets.purchases);
        assertFalse(Assets.eventOpen);
        assertTrue(queued(219));
    }

    @Test
    public void savedWorldReadsBackTheSame() throws IOException {
        // Every saved field is set to a value other than its reset one, written, reset, read back
        // and compared, so each field's round trip is checked.
        Assets.Fish f = add(4, "abc");
        f.weight = 300000;
        f.health = 200000;
        f.age = 7200;
        add(6, "").caught = true;
        Assets.waterQuality = 123456;
        Assets.foodLevel = 6543;
        Assets.days = 5;
        Assets.score = 42;
        Assets.rodTimer = 17;
        Assets.hasBoat = true;
        Assets.hasTrap = true;
        Assets.slotSprites[0] = new WaveImage(Assets.typeImages[1], (byte) 1, 2, Assets.waveRepeat, 30,
                Assets.floorBottom);
        Assets.slotOwners[1] = 50;
        Assets.upgradeOwned[2] = true;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        Assets.writeState(new DataOutputStream(bytes));

        // emptyTank is called directly here, because @Before ran only before the test started.
        emptyTank();
        Assets.waterQuality = Assets.foodLevel = Assets.days = Assets.score = Assets.rodTimer = 0;
        Assets.hasBoat = Assets.hasTrap = Assets.upgradeOwned[2] = false;
        Assets.slotSprites[0] = null;
        Assets.slotOwners[1] = -1;
        // After reading, the asserts also expect the big tank, coinBonus 10, maxPurchases 15 and a
        // comfort sum of 112, none of which this test set directly.
        Assets.readFullState(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        try {
            assertTrue("the big tank is picked at start", Assets.useTank2);
            assertEquals(2, Assets.purchases);
            f = Assets.fishList[0];
            assertEquals("abc", f.name);
            assertEquals("abc", text(f.label));
            assertEquals(4, f.typeIndex);
            assertEquals(300000, f.weight);
            assertEquals(200000, f.health);
            assertEquals(7200, f.age);
            assertTrue(Assets.fishList[1].caught);
            assertEquals(123456, Assets.waterQuality);
            assertEquals(6543, Assets.foodLevel);
            assertEquals(5, Assets.days);
            assertEquals(42, Assets.score);
            assertEquals(17, Assets.rodTimer);
            assertTrue(Assets.hasBoat && Assets.hasTrap && !Assets.hasNet);
            assertEquals(1, Assets.slotSprites[0].layer);
            assertEquals(30, Assets.slotSprites[0].originX);
            assertEquals(50, Assets.slotOwners[1]);
            assertTrue(Assets.upgradeOwned[2]);
            assertEquals(10, Assets.coinBonus);
            assertEquals(15, Assets.maxPurchases);
            assertEquals(42 + 70, Assets.decorationComfort + Assets.pondComfort);
        } finally {
            // These static flags are cleared so that later tests start from the small tank without
            // the boat, the trap or upgrade 2.
            Assets.hasTrap = Assets.useTank2 = Assets.hasBoat = Assets.upgradeOwned[2] = false;
            Assets.slotSprites[0] = null;
            Assets.slotOwners[1] = -1;
        }
    }
}
