package unnamed;

import org.junit.BeforeClass;
import org.junit.Test;

import phone.Midlet;

/** The phone ends the MIDlet during play (destroyApp): the loop stops. */
public class DestroyTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("memory", 0);
    }

    @Test
    public void destroyedByThePhoneTheLoopStops() {
        menu(0);
        waitGame(1);
        // Called on the test thread as the phone would call it; the loop must notice and stop by
        // itself.
        Midlet.instance.destroyApp(true);
        waitLoopEnd();
    }
}
