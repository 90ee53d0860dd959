package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.Arrays;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** GameSession's answers when the server knows the name but not the id, is gone or is cancelled. */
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
            // The request is the body length, then the body, then one trailing zero byte.
            out.writeInt(body.size());
            out.write(body.toByteArray());
            out.write(0);
        }
        assertEquals(200, c.getResponseCode());
        // Reads the answer to its end so the registration has finished before the test goes on.
        try (java.io.InputStream in = c.getInputStream()) {
            while (in.read() != -1) {
            }
        }
    }

    @Test
    public void unknownIdTakenNameAndDroppedConnection() throws Exception {
        menu(2);
        waitApp(AppMain.STATE_RANKING);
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
        // The forgotten profile's id was reset to 0.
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

        // a request cancelled while it still connects (to a server whose queue is full) ends
        // later, while the next request waits for its answer
        ServerSocket full = new ServerSocket(0, 1);
        try {
            while (true) {
                new Socket().connect(new InetSocketAddress("localhost", full.getLocalPort()), 300);
            }
        } catch (IOException e) {
        }
        AppMain.ratingsUrl = "http://localhost:" + full.getLocalPort() + "/ratings";
        item(5);
        // FIRE twice cancels the hanging request and shows alert 58.
        waitSession(110);
        press(FIRE);
        waitSession(104);
        press(FIRE);
        alert(58);
        // Accepts connections but never answers, so this request waits for its answer.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppMain.ratingsUrl = "http://localhost:" + silent.getLocalPort() + "/ratings";
            item(5);
            waitSession(110);
            press(FIRE);
            waitSession(104);
            // Closing the full socket ends the cancelled connect with an error.
            full.close();
            // Done once fewer than two threads run GameSession.run, that is, once the cancelled
            // request has ended.
            waitUntil("the cancelled request to end", () -> Thread.getAllStackTraces().values().stream()
                    .filter(s -> Arrays.toString(s).contains("GameSession.run")).count() < 2);
            frames(3);
            // The cancelled request ending must not move the screen of the request still waiting.
            assertEquals("the next request still waits", 104, num(GameSession.class, "screenState"));
            press(FIRE);
            alert(58);
        }
        waitSession(100);
    }
}
