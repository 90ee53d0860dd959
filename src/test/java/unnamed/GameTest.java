package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.Rule;
import org.junit.rules.Timeout;

import phone.Midlet;

/**
 * Starts the real MIDlet in MicroEmulator's headless mode (one game per JVM, so per test class),
 * presses keys as the canvas does and waits for the game's states.
 */
public abstract class GameTest {
    /**
     * Digit keys are their character codes (FIRE is '5', UP is '2'), so type can press a digit
     * character as it is.
     */
    static final int FIRE = 53, SOFT = -6, BACK = -7, DEL = -8, UP = 50, DOWN = 56, LEFT = 52,
            RIGHT = 54, ARROW_DOWN = -2;
    static final int FULL = 524288;

    /**
     * Applies per test method and must exceed restartAfter's 100-second wait for the first half.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(150);

    /** Extra emulator arguments, e.g. a screen size: "--resizableDevice", "176", "160". */
    static String[] device = {};

    /** Starts the MIDlet; rms is "memory" or "file" (kept under user.home). */
    static void start(String rms, String... jadLines) throws Exception {
        // The path is relative to the working directory, and target must exist or createTempFile
        // throws.
        File jad = File.createTempFile("aquarium", ".jad", new File("target"));
        try (PrintWriter w = new PrintWriter(jad, "UTF-8")) {
            w.println("MIDlet-Name: Aquarium");
            w.println("MIDlet-Vendor: Test");
            w.println("MIDlet-Version: 1.2.3");
            w.println("MIDlet-1: Aquarium, , phone.Midlet");
            w.println("MicroEdition-Profile: MIDP-2.0");
            w.println("MicroEdition-Configuration: CLDC-1.1");
            for (String line : jadLines) {
                w.println(line);
            }
        }
        org.microemu.log.Logger.setLocationEnabled(false);
        List<String> args = new ArrayList<>(Arrays.asList(device));
        // With the system class loader, the game's classes and their statics are the same ones the
        // tests read.
        args.addAll(Arrays.asList("--appclassloader", "system", "--rms", rms, "--propertiesjad",
                jad.getPath(), "phone.Midlet"));
        org.microemu.app.Headless.main(args.toArray(new String[0]));
    }

    /** First start: picks language number lang in the picker and waits for the main menu. */
    static void startToMenu(String rms, int lang, String... jadLines) throws Exception {
        start(rms, jadLines);
        waitApp(AppMain.STATE_LANGUAGE);
        // Entries count from the first one, reached by pressing DOWN lang times.
        press(DOWN, lang);
        press(FIRE);
        waitApp(AppMain.STATE_MENU);
    }

    /**
     * Plays FirstHalf(mode) in another JVM on a file record store in a new user.home, then starts
     * the game here on that store (no language picker: the choice was saved).
     */
    static void restartAfter(String mode) throws Exception {
        File home = Files.createTempDirectory(new File("target").toPath(), "home").toFile();
        File log = new File(home, "first-half.log");
        // Under surefire the test class path is in its own property, and the child needs it to
        // find FirstHalf.
        String cp = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Duser.home=" + home, "-cp", cp, FirstHalf.class.getName(), mode)
                .redirectErrorStream(true).redirectOutput(log).start();
        // A child still running after 100 seconds is killed and reported with its log.
        if (!p.waitFor(100, TimeUnit.SECONDS)) {
            p.destroyForcibly();
        }
        if (p.isAlive() || p.exitValue() != 0) {
            fail("the first half failed:\n" + new String(Files.readAllBytes(log.toPath()), "UTF-8"));
        }
        // Set before start, so the file record store reads what the first half saved.
        System.setProperty("user.home", home.getPath());
        start("file");
    }

    /** Waits for n game frames (at most a second each: the loop may have stopped). */
    static void frames(int n) {
        for (int i = 0; i < n; i++) {
            long t = Midlet.frameTime;
            // At most 100 sleeps of 10 ms, one second per frame, so frames still returns after the
            // loop has stopped.
            for (int w = 0; w < 100 && t == Midlet.frameTime; w++) {
                sleep(10);
            }
        }
    }

    /** Holds the key for two frames, so the loop sees it however slow it runs. */
    static void press(int code) {
        KeyState.setKeyState(code, true);
        frames(2);
        // Released with a frame to spare, so pressing the same key again is seen as a new press.
        KeyState.setKeyState(code, false);
        frames(1);
    }

    static void press(int code, int times) {
        for (int i = 0; i < times; i++) {
            press(code);
        }
    }

    /** Multi-tap: consecutive different digits give one letter each ("234" is "adg"). */
    static void type(String digits) {
        // Each char widens to its code, '2' being 50, the key of that digit.
        for (char c : digits.toCharArray()) {
            press(c);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }

    static void waitUntil(String what, BooleanSupplier condition) {
        // 20 seconds per wait, well inside the test timeout.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (app " + AppMain.screenState + ", game "
                        + GameScreen.screenState + ")");
            }
            sleep(10);
        }
    }

    static void waitApp(int state) {
        waitUntil("app state " + state, () -> AppMain.screenState == state);
    }

    static void waitGame(int state) {
        waitUntil("game state " + state, () -> AppMain.screenState == AppMain.STATE_PLAYING
                && GameScreen.screenState == state);
    }

    /** Main menu item (0 Play, 1 Tank menu, 2 Ranking, 3 Settings, 4 Help, 5 Extras, 6 Exit). */
    static void menu(int item) {
        waitApp(AppMain.STATE_MENU);
        // Steps one item per press toward item until the cursor is on it.
        while (AppMain.mainMenu.cursor != item) {
            press(AppMain.mainMenu.cursor < item ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Moves a grid screen's cursor to item k (left and right step one item) and selects it. */
    static void pick(int k) {
        while (num(GameScreen.class, "menuIndex") != k) {
            press(num(GameScreen.class, "menuIndex") < k ? RIGHT : LEFT);
        }
        press(FIRE);
    }

    /** From play: shows and closes the queued events, then opens the tank menu (22). */
    static void tankMenu() {
        // At most 20 rounds. State 24 is a shown event, closed with BACK; from play, FIRE opens
        // either the next event or the tank menu.
        for (int i = 0; i < 20 && GameScreen.screenState != 22; i++) {
            if (GameScreen.screenState == 24) {
                press(BACK);
                waitGame(1);
            } else {
                waitGame(1);
                press(FIRE);
                waitUntil("event or tank menu",
                        () -> GameScreen.screenState == 24 || GameScreen.screenState == 22);
            }
        }
        waitGame(22);
    }

    /** Back until play mode without overlays. */
    static void toPlay() {
        for (int i = 0; i < 8 && (GameScreen.screenState != 1 || Assets.shopOpen); i++) {
            press(BACK);
        }
        waitGame(1);
    }

    static void waitLoopEnd() {
        // Also checks that no frame ran in the 300 ms after, so the loop has really stopped.
        waitUntil("the game loop to end", () -> !(Boolean) get(Midlet.class, "loop"));
        long t = Midlet.frameTime;
        sleep(300);
        if (t != Midlet.frameTime) {
            fail("frames still run after the loop ended");
        }
    }

    static void waitSession(int screen) {
        waitUntil("ranking screen " + screen, () -> num(GameSession.class, "screenState") == screen);
    }

    /** The alert that a finished request shows: checks its text and confirms it. */
    static void alert(int text) {
        waitSession(105);
        // Checks identity: the alert must hold that very Font from AppMain.fonts.
        assertSame(AppMain.fonts[text], field(get(GameSession.class, "alertMenu"), "selected"));
        press(FIRE);
    }

    /** Selects an item of the ranking menu (0 Register .. 6 My ranking). */
    static void item(int i) {
        waitSession(100);
        MenuList m = get(GameSession.class, "mainMenu");
        while (m.cursor != i) {
            press(m.cursor < i ? DOWN : UP);
        }
        press(FIRE);
    }

    /** Fills the profile screen (name, password, number) and sends it. */
    static void register(String name, String password, String number) {
        waitSession(101);
        type(name);
        press(ARROW_DOWN);
        type(password);
        press(ARROW_DOWN);
        type(number);
        press(SOFT);
    }

    static Process server;
    static int port;

    /** The ranking stand-in on a free port; returns the jad line that points the game at it. */
    static String startServer() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            if (server != null) {
                server.destroy();
            }
        }));
        serverUp();
        return "Ratings-URL: http://localhost:" + port + "/ratings";
    }

    static void serverUp() throws Exception {
        // Run from its source file by the java launcher. Output is appended, so restarts keep
        // earlier logs.
        server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/RatingServer.java",
                "" + port).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(new File("target/rating-server.log")))
                .start();
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            try (Socket s = new Socket("localhost", port)) {
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end || !server.isAlive()) {
                    fail("the ranking stand-in did not start");
                }
                sleep(100);
            }
        }
    }

    static void serverDown() throws Exception {
        if (server != null) {
            server.destroy();
            // Waits for the exit so the port is free before a later serverUp.
            server.waitFor();
            server = null;
        }
    }

    /** Reads the profile record back with the game's own loader. */
    static void loadSaved() throws Exception {
        // Calls the game's own loader by reflection.
        Method load = GameSession.class.getDeclaredMethod("loadRecords", boolean.class);
        load.setAccessible(true);
        load.invoke(null, false);
    }

    static String text(Font f) {
        StringBuilder b = new StringBuilder();
        for (short g : f.glyphs) {
            b.append((char) g);
        }
        return b.toString();
    }

    @SuppressWarnings("unchecked")
    static <T> T get(Class<?> c, String name) {
        try {
            Field f = c.getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(null);
        } catch (ReflectiveOperationException e) {
            // A missing field fails the test as an assertion.
            throw new AssertionError(e);
        }
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object o, String name) {
        try {
            Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(o);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static int num(Class<?> c, String name) {
        return ((Number) get(c, name)).intValue();
    }
}
