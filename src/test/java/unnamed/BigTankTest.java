package unnamed;

import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Equipment: boat, net and the big-tank deal, which ends the game (so it has its own JVM). */
public class BigTankTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("memory", 0);
        menu(0);
    }

    @Test
    public void boatNetThenTheBigTankDealStopsTheGame() throws Exception {
        // Enough money for the boat, the net and the deal, each checked by the money left
        // afterwards.
        GameScreen.money = 1000;
        // a decoration of type 2 and pond 1 in the tank: the deal credits and removes them
        Assets.slotSprites[0] = new WaveImage(Assets.typeImages[2], (byte) 2, 1, Assets.waveRepeat, 10,
                Assets.floorBottom);
        Assets.slotOwners[1] = 40;
        tankMenu();
        pick(5);
        waitGame(30);
        pick(0);
        waitGame(33);
        press(FIRE);
        waitGame(17);
        assertTrue(Assets.hasBoat);
        assertEquals(1000 - 49, GameScreen.money);
        press(FIRE);
        waitGame(30);
        pick(1);
        waitGame(34);
        press(FIRE);
        waitGame(17);
        assertTrue(Assets.hasNet);
        assertEquals(1000 - 49 - 75, GameScreen.money);
        press(FIRE);
        waitGame(30);

        pick(2);
        waitGame(36);
        press(FIRE);
        waitGame(35);
        press(FIRE);
        waitGame(17);
        assertNull(Assets.slotSprites[0]);
        assertEquals(-1, Assets.slotOwners[1]);
        assertEquals(10, Assets.maxPurchases);
        // The deal credits 25 for each of the two removed items and costs 199.
        assertEquals(1000 - 49 - 75 + 25 + 25 - 199, GameScreen.money);
        press(FIRE);
        // The deal stops the loop, so the game cannot go on afterwards in this JVM.
        waitLoopEnd();
        assertTrue(Assets.hasTrap);
        // what the exit saved starts the next game in the big tank
        loadSaved();
        assertTrue(Assets.useTank2);
    }
}
