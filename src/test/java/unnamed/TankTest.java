/*
 * Starts one game into play on the default screen and drives the tank menu jobs by key presses:
 * feeding, water change, selling, buying and naming, decorations, ponds and upgrades, the SMS
 * top-up and the birth of a young fish. Before each test, inPlay waits for play and sets money to
 * 1000, so prices can be checked from a known start. All tests share one running game and tank, so
 * the young-fish test removes the fish it added.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** The play screens over the running tank, on the default 176x220 screen. */
public class TankTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("memory", 0);
        menu(0);
    }

    @Before
    public void inPlay() {
        waitApp(AppMain.STATE_PLAYING);
        toPlay();
        GameScreen.money = 1000;
    }

    /**
     * Index of the first live fish (weight above 0) with that name, or -1. A sold fish, whose
     * weight the sale test sees drop to 0, no longer matches.
     */
    static int fish(String name) {
        for (int i = 0; i < Assets.fishList.length; i++) {
            if (Assets.fishList[i].weight > 0 && Assets.fishList[i].name.equals(name)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Counts the non-null entries, used here for the filled decoration slots.
     */
    static int count(Object[] a) {
        int n = 0;
        for (Object o : a) {
            n += o != null ? 1 : 0;
        }
        return n;
    }

    @Test
    public void feedingDropsAPortion() {
        tankMenu();
        pick(0);
        waitGame(15);
        pick(0);
        waitUntil("feeding", () -> Assets.shopOpen);
        // rodTimer counts the portions left here: one FIRE must lower it by exactly one and raise
        // foodLevel.
        int portions = Assets.rodTimer;
        int food = Assets.foodLevel;
        press(FIRE);
        waitUntil("a portion dropped", () -> Assets.rodTimer == portions - 1);
        assertTrue(Assets.foodLevel > food);
        press(BACK);
        assertFalse(Assets.shopOpen);
    }

    @Test
    public void waterChangeOnTheStatusScreen() {
        // Water at half of FULL and 7 days; FIRE on game state 20 must reset them to FULL and 0.
        Assets.waterQuality = FULL / 2;
        Assets.days = 7;
        tankMenu();
        pick(1);
        waitGame(20);
        press(FIRE);
        waitGame(1);
        assertEquals(FULL, Assets.waterQuality);
        assertEquals(0, Assets.days);
    }

    @Test
    public void browseDetailsAndSell() {
        Assets.addFish((byte) 2, "sel");
        int i = fish("sel");
        // The new fish gets full weight, and RIGHT is pressed up to 40 times until ownedFish
        // reaches it. A sale pays half of fishPrices[2], so a price of 100 would give 50.
        Assets.fishList[i].weight = FULL;
        int money = GameScreen.money;
        tankMenu();
        pick(2);
        waitGame(25);
        assertTrue(Assets.confirmOpen);
        for (int n = 0; n < 40 && GameScreen.ownedFish != i; n++) {
            press(RIGHT);
        }
        press(FIRE);
        waitGame(19);
        assertEquals(i, GameScreen.ownedFish);
        press(SOFT);
        waitGame(41);
        press(FIRE);
        waitGame(17);
        assertEquals(0, Assets.fishList[i].weight);
        assertEquals(money + GameData.fishPrices[2] / 2, GameScreen.money);
    }

    @Test
    public void buyAndNameAFish() {
        int money = GameScreen.money;
        int live = Assets.purchases;
        int spent = GameScreen.spentOnFish;
        tankMenu();
        pick(4);
        waitGame(14);
        pick(0);
        waitGame(26);
        // fishSelected is read before FIRE because it is the kind being bought. The name box
        // starts as that species name, and DEL clears it before typing.
        int kind = num(GameScreen.class, "fishSelected");
        press(FIRE);
        waitGame(40);
        assertEquals(GameData.speciesNames[kind], GameScreen.nameBox.text);
        press(DEL, GameScreen.nameBox.text.length());
        type("234");
        press(SOFT);
        waitGame(17);
        int i = fish("adg");
        assertTrue(i >= 0);
        assertEquals("adg", text(Assets.fishList[i].label));
        assertEquals(kind, Assets.fishList[i].typeIndex);
        assertEquals(live + 1, Assets.purchases);
        assertEquals(money - GameData.fishPrices[kind], GameScreen.money);
        assertEquals(spent + GameData.fishPrices[kind], GameScreen.spentOnFish);
    }

    @Test
    public void decorationPondAndUpgrade() {
        int decorations = count(Assets.slotSprites);
        int money = GameScreen.money;
        tankMenu();
        pick(4);
        waitGame(14);
        pick(3);
        waitGame(27);
        sleep(100);
        // levelIndex is read before FIRE to know which decoration price to expect.
        int type = GameScreen.levelIndex;
        press(FIRE);
        waitUntil("placing", () -> Assets.alertOpen && GameScreen.screenState == 1);
        press(FIRE);
        waitUntil("placed", () -> !Assets.alertOpen);
        assertEquals(decorations + 1, count(Assets.slotSprites));
        // Comfort is expected to grow by 42 for each decoration. The pond must then raise
        // maxPurchases to 15 and the upgrade set coinBonus to 5.
        assertEquals(42 * (decorations + 1), Assets.decorationComfort);
        // money -= keeps a running total, so each later purchase is checked against what is left.
        assertEquals(money -= GameData.decorationPrices[type], GameScreen.money);

        tankMenu();
        pick(4);
        waitGame(14);
        pick(2);
        waitGame(28);
        int pond = GameScreen.pondIndex;
        assertEquals(-1, Assets.slotOwners[pond]);
        press(FIRE);
        waitUntil("placing", () -> Assets.upgradeOpen && GameScreen.screenState == 1);
        press(FIRE);
        waitUntil("placed", () -> !Assets.upgradeOpen);
        assertTrue(Assets.slotOwners[pond] >= 0);
        assertEquals(15, Assets.maxPurchases);
        assertEquals(money -= GameData.pondPrices[pond], GameScreen.money);

        tankMenu();
        pick(4);
        waitGame(14);
        pick(1);
        waitGame(29);
        int upgrade = num(GameScreen.class, "upgradeIndex");
        press(FIRE);
        waitGame(1);
        assertTrue(Assets.upgradeOwned[upgrade]);
        assertEquals(5, Assets.coinBonus);
        assertEquals(money - GameData.upgradePrices[upgrade], GameScreen.money);
    }

    @Test
    public void smsTopUpFromTheTankMenu() {
        int money = GameScreen.money;
        tankMenu();
        pick(3);
        waitGame(13);
        press(FIRE);
        waitApp(AppMain.STATE_MESSAGE);
        // The tank-menu SMS top-up adds the same timeLimits amount as the promo path in MenuTest.
        assertEquals(money + GameData.timeLimits[GameScreen.fishType], GameScreen.money);
        press(FIRE);
        waitGame(22);
    }

    @Test
    public void youngFishIsBornAndNamed() {
        Assets.addFish((byte) 5, "ma");
        Assets.addFish((byte) 5, "pa");
        int[] parents = {fish("ma"), fish("pa")};
        for (int p : parents) {
            Assets.fishList[p].weight = FULL;
        }
        // Each round moves hourStart back a minute so the running game counts an hour, and refills
        // water and food so the parents stay fed. Up to 300 rounds, 40 ms apart, until eventOpen
        // is set.
        for (int h = 0; h < 300 && !Assets.eventOpen; h++) {
            Assets.waterQuality = FULL;
            Assets.foodLevel = FULL;
            Assets.hourStart -= 60000;
            sleep(40);
        }
        assertTrue("a young fish", Assets.eventOpen);
        press(FIRE);
        waitGame(42);
        // Keys 678 are expected to name the young fish mpt. BACK ends the naming, and the young
        // fish is marked caught and has the parents' kind 5.
        type("678");
        press(BACK);
        waitGame(17);
        int young = fish("mpt");
        assertTrue(young >= 0);
        assertTrue(Assets.fishList[young].caught);
        assertEquals(5, Assets.fishList[young].typeIndex);
        assertEquals("mpt", text(Assets.fishList[young].label));
        // The parents and the young fish are removed so that later tests see the tank without
        // them.
        for (int i : new int[]{parents[0], parents[1], young}) {
            Assets.removeFish(i);
        }
    }
}
