package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameSession's answers when the server knows the name but not the id, or is gone. */
public class RankingErrorsTest extends GameTest {
    @BeforeClass
    public static void startGame() throws Exception {
        startToMenu("memory", 0, startServer());
    }

    @AfterClass
    public static void stop() throws Exception {
        serverDown();
    }

    /** Another player registers name (action 11) on the stand-in. */
    static void registerElsewhere(String name) throws Exception {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(body);
        d.writeInt(14);
        d.writeInt(11);
        d.writeUTF(name);
        d.writeUTF("pass");
        d.writeShort(1);
        d.writeBoolean(true);
        d.writeInt(0);
        d.writeInt(100);
        d.writeInt(1);
        d.writeUTF("1.0");
        d.writeInt(0);
        d.writeInt(0);
        d.write(0);
        URL url = new URL("http://localhost:" + port + "/ratings");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        try (DataOutputStream out = new DataOutputStream(c.getOutputStream())) {
            out.writeInt(body.size());
            out.write(body.toByteArray());
            out.write(0);
        }
        assertEquals(200, c.getResponseCode());
        try (java.io.InputStream in = c.getInputStream()) {
            while (in.read() != -1) {
            }
        }
    }

    @Test
    public void unknownIdTakenNameAndDroppedConnection() throws Exception {
        menu(2);
        waitApp(AppMain.STATE_SIMULATING);
        item(0);
        register("234", "234", "7");
        alert(60);
        waitSession(102);
        press(BACK);
        int[] ids = get(GameSession.class, "entryIds");
        assertEquals(1, ids[0]);

        // the server forgot every profile: step 40, back to the profile screen
        serverDown();
        serverUp();
        item(2);
        alert(62);
        waitSession(101);
        assertEquals(0, ids[0]);

        // meanwhile another player took the name: step 210, back to the menu
        registerElsewhere(((TextInput[]) get(GameSession.class, "inputFields"))[0].text);
        press(SOFT);
        alert(63);
        waitSession(100);

        // the server is gone: the connection error alert, which offers a retry
        serverDown();
        item(2);
        waitSession(101);
        press(SOFT);
        waitSession(105);
        assertTrue((Boolean) get(GameSession.class, "retryPending"));
        alert(53);
        waitSession(100);
    }
}
