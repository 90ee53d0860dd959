package unnamed;

/** The first half of a restart, run in its own JVM with the file record store under user.home. */
public class FirstHalf extends GameTest {
    public static void main(String[] args) {
        int code = 1;
        try {
            startToMenu("file", 0);
            // The mode comes from restartAfter as the only argument.
            if (args[0].equals("settings")) {
                // Live tank on, then leave with back: the only save after the change
                menu(3);
                waitApp(AppMain.STATE_SETTINGS);
                press(FIRE);
                waitUntil("live tank on", () -> GameConfig.drawLiveBack);
                press(BACK);
                waitApp(AppMain.STATE_MENU);
            } else {
                // buy a tigrinus named "adg", then Exit
                menu(0);
                tankMenu();
                pick(4);
                waitGame(14);
                pick(0);
                waitGame(26);
                press(FIRE);
                waitGame(40);
                // Eight deletes clear the suggested name before typing.
                press(DEL, 8);
                type("234");
                press(SOFT);
                waitGame(17);
                toPlay();
                press(BACK);
                menu(6);
                waitApp(AppMain.STATE_EXIT_CONFIRM);
                press(FIRE);
                waitLoopEnd();
            }
            code = 0;
        } catch (Throwable t) {
            t.printStackTrace();
        }
        // no destroyApp, no further save
        Runtime.getRuntime().halt(code);
    }
}
