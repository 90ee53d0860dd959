/*
 * Runs the game's screen flow as a state machine over static fields. update() reads the KeyState
 * flags each frame and changes screenState through setScreen, while paint(g) draws whatever
 * screenState names; the logo, intro, loading and progress states advance from paint rather than
 * from update(). Startup goes from initVersion to STATE_LOGO, then STATE_INTRO (logo images), then
 * STATE_GAME (fonts and language choice), then STATE_LANGUAGE if needed, then STATE_LOADING, then
 * STATE_PROGRESS, which steps updateLoading until it reports 100 and then opens the main menu or
 * play. All texts and menu labels come from the fonts array that loadTexts builds, so the menus
 * can only be built after that step. The settings and trial fields are persisted by saveAll and
 * loadAll, which must read and write the same fields in the same order.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.Midlet;

/**
 * All members are static, so every menu, flag and text exists once and is shared by update(),
 * paint(g) and the save and load methods.
 */
public final class AppMain {
    public static String wapSiteUrl = "http://wap.publisher.example";
    public static String ratingsUrl = "http://ratings.developer.example:8080/ratings";
    /**
     * Becomes true only at the end of initVersion, after the first screen state has been set.
     */
    public static boolean initialized = false;
    /**
     * Set when the first choice of the confirm list is taken in STATE_BUY, and kept across runs by
     * saveAll and loadAll.
     */
    private static boolean trialOver = false;

    /**
     * Set in STATE_GAME when the deadline has passed or the clock reads earlier than
     * lastCheckTime; in STATE_BUY it sends the second choice to the rating list instead of the
     * main menu.
     */
    public static boolean trialExpired = false;

    /**
     * A value of -1 means there is no deadline, and the trial check in STATE_GAME is skipped. The
     * check sets it to 0 once it expires, and from then on trialExpired keeps the check from
     * running again.
     */
    private static long trialEndTime = -1;
    /**
     * Time of the last trial check in milliseconds. A stored 0 is replaced by the current time
     * both when saving and when loading.
     */
    private static long lastCheckTime = 0;
    private static Image logoImage = null;
    /**
     * Number of the next "logo" + n image to try; the intro shows logo0, logo1 and so on until a
     * load returns null.
     */
    private static int logoIndex = 0;
    /**
     * Frame time at which the current logo was loaded; each logo stays on screen for 2500 ms from
     * this point.
     */
    private static long logoShownTime = 0;

    private static GameScreen gameView = null;
    /**
     * Most paint branches draw only while this is true and clear it afterwards, so any change that
     * has to show on screen must set it.
     */
    public static boolean repaintNeeded = true;
    public static String version = "?.?.?";

    // menu state
    private static MenuList currentMenu = null;
    /**
     * previousScreen and previousMenu are filled in by setScreen, which lets STATE_DESCRIPTION and
     * STATE_PROMO_INPUT go back exactly one step.
     */
    private static MenuList previousMenu = null;
    public static byte screenState = 0;
    private static byte previousScreen;
    /**
     * Set when the second store entry's description is open; it makes fire leave through the
     * bonus-portal request and adds the left softkey label 26.
     */
    private static boolean returnPending;

    // screen states
    public static final byte STATE_LOGO = 1;
    /**
     * screenState holds one of these values, and both update() and paint(g) switch on it; a value
     * with no case in paint draws nothing.
     */
    public static final byte STATE_INTRO = 2;
    public static final byte STATE_GAME = 3;
    public static final byte STATE_LANGUAGE = 4;
    public static final byte STATE_LOADING = 6;
    public static final byte STATE_PROGRESS = 7;
    public static final byte STATE_MENU = 8;
    public static final byte STATE_EXIT_CONFIRM = 9;
    public static final byte STATE_HELP = 10;
    public static final byte STATE_PLAYING = 12;
    public static final byte STATE_ERROR = 13;
    public static final byte STATE_MESSAGE = 14;
    public static final byte STATE_DESCRIPTION = 15;
    public static final byte STATE_WEB_BUY = 16;
    public static final byte STATE_RANKING = 17;
    public static final byte STATE_SETTINGS = 18;
    public static final byte STATE_BUY = 19;
    public static final byte STATE_WEB_TEXT = 108;
    public static final byte STATE_BUY_LINK = 109;
    public static final byte STATE_PROMO_INPUT = 110;
    public static final byte STATE_RATING = 111;

    /**
     * Text drawn by STATE_MESSAGE and STATE_WEB_BUY; it is laid out on its first paint, when its
     * textWidth is still 0.
     */
    public static Font activeText = null;
    /**
     * Starts as "+" when the promo input field is created at load step 95.
     */
    private static String inputText = "";
    private static TextInput inputField = null;
    /**
     * textY and inputBaseY are computed when the promo screen is opened from the store list, and
     * inputX centres the field across the screen.
     */
    private static int textY = 0;
    private static int inputBaseY = 0;
    private static int inputX = 0;

    /**
     * Progress-bar metrics chosen by screen width in STATE_PROGRESS. Widths that match none of the
     * branches (133 to 175, 177 to 207, 209 to 239) keep the previous values, which start at zero.
     */
    private static short barMargin;
    private static short barOffset;
    private static short barHeight;

    private static Font detailText = null;
    /**
     * Half the screen height, set at load step 95; it is used to centre activeText vertically.
     */
    private static int centerY;
    /**
     * Frame time of the last repeated up or down move in a menu; moves are throttled to one every
     * 300 ms.
     */
    private static long lastRepeatTime;

    private static MenuList languageMenu = null;
    public static MenuList mainMenu = null;
    private static MenuList confirmMenu = null;
    private static MenuList settingsMenu = null;
    private static MenuList helpMenu = null;
    private static MenuList storeMenu = null;
    private static MenuList ratingMenu = null;

    /**
     * First value of loadStep. The later steps 70, 90, 95 and 100 double as the progress
     * percentage that updateLoading returns.
     */
    private static final short LOAD_IMAGES = 0;

    /**
     * Text entries indexed by the row number in the texts file; menus, softkeys and help pages all
     * refer to them by fixed index.
     */
    public static Font[] fonts = null;
    /**
     * leftLabel and rightLabel are created only when GameConfig.noSoftkeys is set, and
     * drawSoftkeys draws them only in that case.
     */
    private static Font leftLabel = null;
    private static Font rightLabel = null;
    private static Image splashImage = null;
    /**
     * frameDrawn is set once STATE_WEB_BUY has drawn its text, and netRequestPending by
     * STATE_WEB_TEXT. update() starts the GameTick thread only when both hold, and clears the
     * pending flag so the thread starts once.
     */
    private static boolean frameDrawn = false;
    private static boolean netRequestPending = false;
    /**
     * Current step of updateLoading; it only ever moves forward, from 0 through 70, 90 and 95 to
     * 100.
     */
    private static int loadStep = 0;

    /**
     * Reads the MIDlet-Version attribute into version and falls back to "?.?.?" when it is absent.
     */
    public static void initVersion() {
        String ver = Midlet.instance.getAppProperty("MIDlet-Version");
        if (ver != null && ver != "")
            version = ver;
        else
            version = "?.?.?";
        // The Ratings-URL attribute, when set, points the ranking client at another server.
        String url = Midlet.instance.getAppProperty("Ratings-URL");
        if (url != null && url.length() > 0)
            ratingsUrl = url;
        // Starts the state machine. screenState is still 0 here, so previousScreen becomes 0.
        setScreen(STATE_LOGO, null);
        initialized = true;
    }

    /**
     * Loading runs in steps, one per paint of STATE_PROGRESS, and returns progress 0..100; 100
     * means everything is built and paint() leaves the loading screen.
     */
    private static int updateLoading() {
        // Each call does one step and returns, so the progress bar can be redrawn between steps.
        switch (loadStep) {
            case LOAD_IMAGES:
                // cacheNextImage caches one more image per call and returns 100 once all are done.
                // Until then, progress is scaled into 0..70; for example, with 10 resources and
                // cacheIndex 5 it is 5 * 70 / 10 = 35.
                if (ImageCache.cacheNextImage() == 100)
                    loadStep = 70;
                else
                    return ImageCache.cacheIndex * 70 / GameData.activeResources.length;
                break;
            case 70:
                // Step 70 loads the texts for the chosen language. On failure it shows an error
                // and resets languageIndex to -1; on success it appends the version and entry 38
                // to entry 37, which the store list shows as its fourth page.
                if (!loadTexts("texts_" + GameConfig.getLanguage() + ".bin")) {
                    ImageCache.showError("No lang: " + GameConfig.getLanguage());
                    GameConfig.languageIndex = -1;
                } else {
                    fonts[37].append(new Font(version + " ^"));
                    fonts[37].append(fonts[38]);
                }

                // Without softkeys, the labels "*:" and "#:" are prefixed to the left and right
                // softkey texts.
                if (GameConfig.noSoftkeys) {
                    leftLabel = new Font("*:");
                    rightLabel = new Font("#:");
                }

                loadStep = 90;
                break;
            case 90:
                // Step 90 sets up the session menus and SMS configuration; the rating list built
                // at step 95 reads SmsConfig.smsPrices from here.
                GameSession.initMenus();
                SmsConfig.loadAppProperties();
                new SmsConfig();
                loadStep = 95;
                break;
            case 95:
                // Step 95 builds every menu from the fonts entries, so it depends on step 70
                // having loaded them.
                centerY = GameConfig.screenHeight >> 1;

                // The order of these seven entries is fixed: update's STATE_MENU switch maps
                // cursor 0 to 5 to actions and any other cursor to the exit confirmation.
                mainMenu = new MenuList(new Font[]{
                        fonts[78],
                        fonts[79],
                        fonts[2],
                        fonts[3],
                        fonts[4],
                        fonts[5],
                        fonts[6]
                });
                mainMenu.setScroll(-2);
                confirmMenu = new MenuList(new Font[]{fonts[9], fonts[10]});
                confirmMenu.setScroll(-2);

                // Three settings rows, each with a set of frames that fire cycles through. For the
                // first two rows, frame 0 means the option is on; for the third, the frame index
                // is the language index.
                settingsMenu = new MenuList(new Font[]{fonts[164], fonts[240], fonts[25]});
                settingsMenu.setScroll(-2);
                settingsMenu.setFrames(0, new Font[]{fonts[165], fonts[166]});
                // Frame 0 when the live background is on and 1 when it is off; update() turns the
                // cycled frame back into the flag with the same rule.
                settingsMenu.setFrame(0, GameConfig.drawLiveBack ? 0 : 1);

                settingsMenu.setFrames(1, new Font[]{fonts[241], fonts[242]});
                settingsMenu.setFrame(1, GameConfig.startInMenu ? 0 : 1);
                Font[] langFrames = new Font[GameConfig.languages.length];
                for (int i = 0; i < GameConfig.languages.length; i++) {
                    langFrames[i] = new Font(GameConfig.languages[i]);
                }

                settingsMenu.setFrames(2, langFrames);
                settingsMenu.setFrame(2, GameConfig.languageIndex);

                helpMenu = new MenuList(new Font[]{
                        fonts[151],
                        fonts[153],
                        fonts[155],
                        fonts[157],
                        fonts[159],
                        fonts[161],
                        fonts[2]
                });
                helpMenu.setScroll(-2);

                storeMenu = new MenuList(new Font[]{fonts[14], fonts[15], fonts[16], fonts[17]});
                storeMenu.setScroll(-2);

                // The rows of the rating list match SmsConfig.smsPrices and SmsConfig.smsNumbers
                // by index, and fonts[40] is its title.
                ratingMenu = new MenuList(new Font[]{fonts[41], fonts[42], fonts[43]});
                ratingMenu.select(fonts[40]);
                ratingMenu.setScroll(-2);
                
                // Any entry whose price string is exactly "0" is disabled; for example, prices
                // {"1", "0", "2"} disable item 1.
                for(int i=0; i< SmsConfig.smsPrices.length; i++) {
                    if(SmsConfig.smsPrices[i].length() == 1 && SmsConfig.smsPrices[i].charAt(0) == '0')
                        ratingMenu.disableItem(i);
                }

                // The input field is 11 line heights wide, shrunk to the screen width minus two
                // line heights when that does not fit. For example, with lineHeight 12 on a
                // 128-pixel screen, 132 is too wide, so the width becomes 104 and inputX becomes
                // 12.
                int inputWidth = Font.lineHeight * 11;

                if (inputWidth >= GameConfig.screenWidth)
                    inputWidth = GameConfig.screenWidth - (Font.lineHeight << 1);

                inputText = "+";
                inputField = new TextInput(inputText, inputWidth, -1, true);
                inputX = (GameConfig.screenWidth - inputWidth) >> 1;

                // Game setup is the last piece of work; setting loadStep to 100 makes paint()
                // leave the loading screen.
                GameScreen.initGame();
                loadStep = 100;
        }

        // Returns the step just reached (70, 90, 95 or 100), which serves as the progress value.
        return loadStep;
    }

    /**
     * Once STATE_ERROR is entered, every later call is ignored, so the error screen stays until
     * '0' exits. A null menu argument turns off up, down and fire handling in update() for that
     * state.
     */
    public static void setScreen(byte screenState, MenuList state) {
        if (AppMain.screenState == STATE_ERROR)
            return;

        previousScreen = AppMain.screenState;
        AppMain.screenState = screenState;
        previousMenu = currentMenu;
        currentMenu = state;
        repaintNeeded = true;
    }

    public static void update() {
        // World assets are refreshed only while the game view exists, the session is not busy and
        // the assets are ready.
        if (GameScreen.worldView != null)
            if (!GameSession.busy && Assets.ready)
                Assets.refresh();

        // The live background moves on every frame, so every frame is repainted.
        if (GameConfig.drawLiveBack)
            repaintNeeded = true;

        // The ranking screen handles its own input and skips the menu and state handling below.
        if (screenState == STATE_RANKING) {
            GameSession.updateScreen();
            return;
        }

        // With a menu on screen, a fire press is copied into fire and cleared from KeyState, so
        // the state handlers see it only once.
        boolean fire = false;
        if (currentMenu != null) {
            if (currentMenu.isRecentlyMoved())
                repaintNeeded = true;
            if (!(fire = KeyState.fireKey)) {
                if (KeyState.downPressed) {
                    // Holding up or down repeats the move every 300 ms. The early return keeps the
                    // state switch from running while a direction is held.
                    if (Midlet.frameTime - lastRepeatTime > 300L) {
                        lastRepeatTime = Midlet.frameTime;
                        currentMenu.moveDown();
                        repaintNeeded = true;
                    }
                    return;
                }

                if (KeyState.upPressed) {
                    if (Midlet.frameTime - lastRepeatTime > 300L) {
                        lastRepeatTime = Midlet.frameTime;
                        currentMenu.moveUp();
                        repaintNeeded = true;
                    }

                    return;
                }
            }
            else
            {
                repaintNeeded = true;
                KeyState.fireKey = false;
            }

            // Without a direction held, the repeat timer is reset to 0 so the next press moves at
            // once.
            lastRepeatTime = 0;
        }

        switch (screenState) {
            case STATE_INTRO:
                // Holding the hash key during the intro stops the application.
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    Midlet.stopLoop();
                    return;
                }

                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    setScreen(STATE_GAME, null);
                    return;
                }
                break;
            // Runs on a single update: it creates the game view, resets the session, checks the
            // trial, saves, loads fonts and moves on to the language or loading screen.
            case STATE_GAME:
                gameView = new GameScreen();
                GameSession.resetState();

                // Example: with lastCheckTime 1000 and a clock reading 900, the clock has gone
                // back and the trial expires; it also expires once trialEndTime is earlier than
                // now.
                if (!trialExpired && trialEndTime != -1) {
                    long time = System.currentTimeMillis();
                    if (lastCheckTime > time) {
                        trialExpired = true;
                    }
                    if (trialEndTime < time) {
                        trialExpired = true;
                        trialEndTime =0;
                    }
                    lastCheckTime = System.currentTimeMillis();
                }
   
                GameSession.saveRecords(false);
                // The language list is shown only when no language is chosen yet and there is more
                // than one. Only the English and numeric fonts are loaded, since the language font
                // is not known yet.
                if (GameConfig.languageIndex == -1 && GameConfig.languages.length > 1) {
                    String[] names = {"en.fnt", "num.fnt"};
                    Font.loadFonts(names, 3);
                    Font[] langFrames = new Font[GameConfig.languages.length];
                    for (int i = 0; i < langFrames.length; i++) {
                        langFrames[i] = new Font(GameConfig.languages[i]);
                    }
                    languageMenu = new MenuList(langFrames);
                    languageMenu.setScroll(-2);
                    setScreen(STATE_LANGUAGE, languageMenu);
                } else {
                    // With a single language, it is chosen automatically before its font is
                    // loaded.
                    if (GameConfig.languages.length == 1)
                        GameConfig.languageIndex = 0;
                    String[] names = {"en.fnt", "num.fnt", GameConfig.getLanguage() + ".fnt"};
                    Font.loadFonts(names, 3);
                    setScreen(STATE_LOADING, null);
                }

                // Clears the fire press that ended the intro so it does not act on the next
                // screen.
                KeyState.fireKey = false;
                return;

            case STATE_LANGUAGE:
                if (fire) {
                    // The cursor of the language list becomes languageIndex and is saved before
                    // its font is loaded; if the font fails, an error is shown and the index goes
                    // back to -1.
                    GameConfig.languageIndex = (byte) languageMenu.cursor;
                    GameSession.saveRecords(false);
                    if (!Font.loadFont(GameConfig.getLanguage() + ".fnt")) {
                        ImageCache.showError("Font " + GameConfig.getLanguage() + ".fnt not inited!");
                        GameConfig.languageIndex = -1;
                    }

                    setScreen(STATE_LOADING, null);
                    return;
                }
                break;
            case STATE_LOADING:
            case STATE_PROGRESS:
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    Midlet.stopLoop();
                    return;
                }
                break;
            case STATE_MENU:
                if (fire) {
                    KeyState.releaseLastKey();
                    // Cursor 0 starts play with game state 1, cursor 1 with game state 22; 2 to 5
                    // open ranking, settings, help and the store; any other cursor opens the exit
                    // confirmation.
                    switch (mainMenu.cursor) {
                        case 0:
                            GameScreen.setState((byte) 1);
                            setScreen(STATE_PLAYING, null);
                            break;
                         case 1:
                            GameScreen.setState((byte) 22);
                            setScreen(STATE_PLAYING, null);
                            break;
                        case 2:
                            setScreen(STATE_RANKING, null);
                            break;
                        case 3:
                            setScreen(STATE_SETTINGS, settingsMenu);
                            break;

                        case 4:
                            setScreen(STATE_HELP, helpMenu);
                            break;

                        case 5:
                            setScreen(STATE_BUY_LINK, storeMenu);
                            break;

                        default:
                            setScreen(STATE_EXIT_CONFIRM, confirmMenu);
                            // The same confirmMenu serves STATE_EXIT_CONFIRM and STATE_BUY, so its
                            // title is set each time it is opened.
                            confirmMenu.select(fonts[11]);
                            confirmMenu.setScroll(-2);
                            break;
                    }
                } else if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    // Holding hash on the main menu goes straight into play with game state 1.
                    GameScreen.setState((byte) 1);
                    setScreen(STATE_PLAYING, null);
                }
                break;

            case STATE_EXIT_CONFIRM:
                if (fire) {
                    // Entry 0 of the confirm list confirms the exit; the other entry goes back to
                    // the main menu.
                    if (confirmMenu.cursor == 0)
                        Midlet.stopLoop();
                    else
                        setScreen(STATE_MENU, mainMenu);
                } else if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setScreen(STATE_MENU, mainMenu);
                }
                break;
            case STATE_HELP:
                if (fire) {
                    KeyState.releaseLastKey();

                    // For cursors 0 to 5 the page is fonts[152 + 2 * cursor] (cursor 2 gives 156),
                    // the entry after each title. Cursor 6 uses 163 and also sets the medal icon
                    // as the text sprite.
                    switch (helpMenu.cursor) {
                        case 0:
                            detailText = fonts[152];
                            break;

                        case 1:
                            detailText = fonts[154];
                            break;

                        case 2:
                            detailText = fonts[156];
                            break;

                        case 3:
                            detailText = fonts[158];
                            break;

                        case 4:
                            detailText = fonts[160];
                            break;

                        case 5:
                            detailText = fonts[162];
                            break;

                        case 6:
                            Font.activeSprite = GameScreen.medalIcon;
                            detailText = fonts[163];
                            break;

                        default:
                            ImageCache.showError("Unknown subhelp");
                            break;
                    }

                    // The page is laid out 20 pixels narrower and shorter than the screen,
                    // matching the 10, 5 offset at which STATE_DESCRIPTION draws it.
                    detailText.layout(GameConfig.screenWidth - 20, GameConfig.screenHeight - 20);
                    setScreen(STATE_DESCRIPTION, null);
                    repaintNeeded = true;
                    return;
                }

                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setScreen(STATE_MENU, mainMenu);
                    helpMenu.findEnabled(0);
                    return;
                }
                break;
            case STATE_PLAYING:
                // During play, the game view handles all input.
                gameView.update();
                return;
            case STATE_ERROR:
                // The error screen reacts only to the '0' key, which stops the application.
                if (KeyState.lastKeyCode == '0')
                    Midlet.stopLoop();

                break;

            case STATE_MESSAGE:
                // Waits for a hash hold or a fire action. If the game asked for a reload it
                // returns to play and resumes, otherwise it returns to the main menu.
                if (!KeyState.hashKeyHeld && !KeyState.fireAction)
                    break;

                KeyState.fireAction = false;
                KeyState.hashKeyHeld = false;
                KeyState.releaseLastKey();

                if (GameScreen.pendingReload) {
                    GameScreen.pendingReload = false;
                    setScreen(STATE_PLAYING, null);
                    gameView.resumeState();
                } else {
                    setScreen(STATE_MENU, mainMenu);
                }
                break;

            case STATE_DESCRIPTION:
                // Up calls setSelected(false) and down calls setSelected(true) on the shown text,
                // and each forces a repaint.
                if (KeyState.upPressed) {
                    repaintNeeded = true;
                    detailText.setSelected(false);
                    return;
                }

                if (KeyState.downPressed) {
                    repaintNeeded = true;
                    detailText.setSelected(true);
                    return;
                }

                if (KeyState.hashKeyHeld) {
                    returnPending = false;
                    KeyState.hashKeyHeld = false;
                    // Hash returns to the screen and menu that setScreen recorded before the
                    // description opened.
                    setScreen(previousScreen, previousMenu);
                    return;
                }

                if (returnPending && (KeyState.fireKey || KeyState.fireAction)) {
                    returnPending = false;
                    KeyState.fireAction = false;
                    KeyState.fireKey = false;
                    setScreen(previousScreen, previousMenu);
                    // Only a page opened with returnPending reaches this point. If the platform
                    // request returns true, the loop is stopped; otherwise the screen is
                    // repainted.
                    boolean standby = Midlet.requestPlatform("http://wap.bonus-portal.example/bonuses/");
                    if (standby)
                        Midlet.stopLoop();
                    else
                        repaintNeeded = true;
                    return;
                }
                break;

            case STATE_WEB_BUY:
                // The thread is started only after paint has drawn the waiting text at least once.
                if (netRequestPending && frameDrawn) {
                    netRequestPending = false;
                    new Thread(new GameTick()).start();
                }
                break;

            case STATE_SETTINGS:
                if (fire) {
                    switch (settingsMenu.cursor) {
                        case 0:
                            // Each fire on rows 0 to 2 cycles that row's frame and applies it at
                            // once; frame 0 turns the first two options on. Any other row returns
                            // to the main menu.
                            GameConfig.drawLiveBack = settingsMenu.nextFrame(0) == 0;
                            break;
                        case 1:
                            GameConfig.startInMenu = settingsMenu.nextFrame(1) == 0;
                            break;
                        case 2:
                            GameConfig.languageIndex = settingsMenu.nextFrame(2);
                            break;
                        default:
                            setScreen(STATE_MENU, mainMenu);
                            break;
                    }

                } else if (KeyState.hashKeyHeld) {
                    // Leaving settings with hash also saves the records.
                    KeyState.hashKeyHeld = false;
                    setScreen(STATE_MENU, mainMenu);
                    settingsMenu.findEnabled(0);
                    GameSession.saveRecords(false);
                    return;
                }

                break;
            case STATE_BUY:
                if (fire) {
                    // The confirm list is shared with the exit screen. In STATE_BUY, entry 0 sets
                    // trialOver and returns to play.
                    if (confirmMenu.cursor == 0) {
                        trialOver = true;
                        GameScreen.requestRepaint();
                        setScreen(STATE_PLAYING, null);                        
                    } else {
                        if (trialExpired) {
                            ratingMenu.findEnabled(0);
                            ratingMenu.setScroll(-2);
                            // The rating list is raised by one line height, and paint draws the
                            // price line under the list.
                            ratingMenu.baseY -= Font.lineHeight;

                            setScreen(STATE_RATING, ratingMenu);
                        } else
                            setScreen(STATE_MENU, mainMenu);
                    }
                } else if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setScreen(STATE_MENU, mainMenu);
                }
                break;
            case STATE_WEB_TEXT:
                // A passing state: it marks the network request as pending, picks fonts[27] as the
                // waiting text and switches to STATE_WEB_BUY on the same update.
                netRequestPending = true;
                activeText = fonts[27];
                setScreen(STATE_WEB_BUY, null);
                return;
             case STATE_BUY_LINK:
                if(fire) {
                    KeyState.releaseLastKey();
                    switch(storeMenu.cursor) {
                         case 2:
                            // The second layout, at the width the first one produced, returns the
                            // line count, which is turned into a pixel height.
                            fonts[30].layout(GameConfig.screenWidth - (Font.spacing << 1), 0);
                            int height = fonts[30].layout(fonts[30].textWidth, 0) * Font.lineHeight;
                            // The field goes at the screen centre with the prompt above it when
                            // the prompt fits. For example, with height 160, lineHeight 12 and a
                            // 3-line prompt, inputBaseY is 74 and textY is 74 - 36 = 38; otherwise
                            // the prompt starts at y = 2.
                            if (((GameConfig.screenHeight >> 1) - (Font.lineHeight >> 1)) >= height) {
                                inputBaseY = (GameConfig.screenHeight >> 1) - (Font.lineHeight >> 1);
                                textY = inputBaseY - height;
                            } else {
                                textY = 2;
                                inputBaseY = textY + height;
                            }
                            setScreen(STATE_PROMO_INPUT, null);
                        break;

                        case 0:
                            setScreen(STATE_DESCRIPTION, null);
                            repaintNeeded = true;
                            detailText = fonts[35];
                            detailText.layout(GameConfig.screenWidth - 20, GameConfig.screenHeight - 20);
                        break;

                        case 1:
                            setScreen(STATE_DESCRIPTION, null);
                            repaintNeeded = true;
                            detailText = fonts[36];
                            detailText.layout(GameConfig.screenWidth - 20, GameConfig.screenHeight - 20);
                            // Only this page leaves through the bonus-portal request when fire is
                            // pressed.
                            returnPending = true;
                            break;
                        case 3:
                            setScreen(STATE_DESCRIPTION, null);
                            repaintNeeded = true;
                            detailText = fonts[37];
                            detailText.layout(GameConfig.screenWidth - 20, GameConfig.screenHeight - 20);
                            break;
                        default:
                            setScreen(STATE_MENU, mainMenu);
                            break;
                    }
                } else if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setScreen(STATE_MENU, mainMenu);
                    storeMenu.findEnabled(0);
                    return;
                }
                break;

            case STATE_PROMO_INPUT:
                // A fire press that came from the '5' key is not taken as submit and goes to the
                // text field; likewise, a hash hold from the delete key does not leave the screen.
                if (KeyState.fireKey && KeyState.lastKeyCode != '5') {
                    KeyState.fireKey = false;
                        // The entered text is passed to buildSmsUrls, and the flow continues
                        // through STATE_WEB_TEXT.
                        SmsConfig.buildSmsUrls(inputField.text);
                        setScreen(STATE_WEB_TEXT, null);
                        return;
                } else {
                    if (KeyState.hashKeyHeld && KeyState.lastKeyCode != GameConfig.deleteKeyCode) {
                        KeyState.hashKeyHeld = false;                        
                        setScreen(previousScreen, previousMenu);
                        return;
                    }
                }

                // Every other key goes to the input field, which is repainted on every frame.
                inputField.handleKeys();
                return;
            case STATE_RATING: 
                if (fire) {
                    // The cursor picks the SMS number that has the same index as the price shown
                    // under the list.
                    SmsConfig.buildSmsUrls(SmsConfig.smsNumbers[ratingMenu.cursor]);
                    setScreen(STATE_WEB_TEXT, null);                        
                } else if (KeyState.hashKeyHeld) {
                   KeyState.hashKeyHeld = false;
                   setScreen(STATE_MENU, mainMenu);
                }
                
                break;
        }
    }

    /**
     * Draws one of three backgrounds. With the live background it shows the world view, or the map
     * while the session is busy, tiled over with the net image. In fixed mode it shows the map
     * with the net image. Otherwise the map is filled with the net image and painted.
     */
    public static void paintBackground(Graphics g) {
        if (GameConfig.drawLiveBack) {
            if (Assets.worldMap.dirty)
                Assets.worldMap.rebuild();

            if (!GameSession.busy)
                GameScreen.worldView.paint(g);
            else
                Assets.worldMap.paint(g);

            // The net image is tiled in netWidth steps from the top-left corner; for example, a
            // 240-pixel width with netWidth 16 needs 15 columns.
            for (int y = 0; y < GameConfig.screenHeight; y += GameScreen.netWidth) {
                for (int x = 0; x < GameConfig.screenWidth; x += GameScreen.netWidth) {
                    g.drawImage(GameScreen.netImage, x, y, 0);
                }
            }
        } else if (TileMapView.fixedMode) {
            Assets.worldMap.paint(g);
            for (int y = 0; y < GameConfig.screenHeight; y += GameScreen.netWidth) {
                for (int x = 0; x < GameConfig.screenWidth; x += GameScreen.netWidth) {
                    g.drawImage(GameScreen.netImage, x, y, 0);
                }
            }
        } else {
            // The map is filled with the net image only when it is not marked dirty.
            if (!Assets.worldMap.dirty)
                Assets.worldMap.fillBackground(GameScreen.netImage);
            Assets.worldMap.paint(g);
        }
    }

    
    /**
     * Some states also change state while painting: LOGO, INTRO, LOADING and PROGRESS advance the
     * screen from here, not from update().
     */
    public static void paint(Graphics g) {
        switch (screenState) {
            // A single black frame, then the intro.
            case STATE_LOGO:
                g.setColor(0);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                setScreen(STATE_INTRO, null);
                 break;
            case STATE_INTRO:
                if(logoImage != null) {
                    // Each logo stays on screen for 2500 ms on white and is then released. The
                    // next paint loads logo n + 1, and when no further logo image exists the state
                    // moves to STATE_GAME.
                    if (Midlet.frameTime - logoShownTime > 2500L) {
                        ImageCache.releaseImage(logoImage);
                        logoImage = null;
                        System.gc();
                    } else {
                        g.setColor(0xFFFFFF);
                        g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                        g.drawImage(logoImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1,
                                Graphics.VCENTER | Graphics.HCENTER);
                    }
                }

                if (logoImage == null) {
                    System.gc();
                    logoImage = ImageCache.loadImage("logo" + logoIndex, false);

                    if (logoImage != null) {
                        logoShownTime = Midlet.frameTime;
                        logoIndex++;
                    } else {
                        setScreen(STATE_GAME, null);
                    }

                    // Returns after a load, so a new logo is first drawn on the next paint.
                    return;
                }

                break;

            case STATE_LANGUAGE:
                if (repaintNeeded) {
                    g.setColor(0x320000);
                    g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.setColor(0x640000);
                    // Dark red screen with a lighter panel inset by one line height plus
                    // margin_rect on every side.
                    int margin = Font.lineHeight + margin_rect;
                    g.fillRect(margin, margin,
                            GameConfig.screenWidth - (margin << 1),
                            GameConfig.screenHeight - (margin << 1));

                    languageMenu.paint(g);
                    repaintNeeded = false;
                }
                break;

            case STATE_LOADING:
                System.gc();
                splashImage = ImageCache.loadImage("splash", false);

                if (splashImage != null) {
                    g.setColor(0xFFFFFF);
                    g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                    g.drawImage(splashImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1,
                            Graphics.VCENTER | Graphics.HCENTER);
                    // The splash is kept for the progress screen only when redrawSplash is set;
                    // otherwise it is released after this one drawing.
                    if (!GameConfig.redrawSplash) {
                        ImageCache.releaseImage(splashImage);
                        splashImage = null;
                        System.gc();
                    }
                }

                // The resource list must exist before updateLoading starts caching images in
                // STATE_PROGRESS.
                ImageCache.buildResourceList();
                setScreen(STATE_PROGRESS, null);
                break;

            case STATE_PROGRESS:
                int progress = updateLoading();

                if (splashImage != null)
                    g.drawImage(splashImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1,
                            Graphics.VCENTER | Graphics.HCENTER);

                if (GameConfig.screenWidth <= 132) {
                    barMargin = 6;
                    barOffset = 4;
                    barHeight = 2;
                } else if (GameConfig.screenWidth == 176 || GameConfig.screenWidth == 208) {
                    barMargin = 6;
                    barOffset = 4;
                    barHeight = 2;
                } else if (GameConfig.screenWidth >= 240) {
                    barMargin = 5;
                    barOffset = 8;
                    barHeight = 6;
                }

                // Segments have a 17-pixel pitch. For example, a 240-pixel screen with margin 5 at
                // progress 50 gives (240 - 10) * 50 / 100 / 17 = 6 segments.
                int segments = (GameConfig.screenWidth - (barMargin << 1)) * progress / 100 / 17;

                for (int n = 0; n < segments; n++) {
                    g.setColor(0xFF9000);
                    // Each segment is two 15-pixel strips of half the bar height in two shades;
                    // the upper strip starts one pixel further left.
                    g.fillRect((barMargin + 17 * n) - 1, GameConfig.screenHeight - barOffset, 15, barHeight >> 1);
                    g.setColor(0xFF5000);
                    g.fillRect(barMargin + 17 * n, (GameConfig.screenHeight - barOffset) + (barHeight >> 1), 15, barHeight >> 1);
                }

                if (progress == 100) {
                    // The splash is drawn one last time and then released before leaving the
                    // loading screens.
                    if (splashImage != null) {
                        g.drawImage(splashImage, GameConfig.screenWidth >> 1, GameConfig.screenHeight >> 1,
                                Graphics.VCENTER | Graphics.HCENTER);
                        ImageCache.releaseImage(splashImage);
                        splashImage = null;
                        System.gc();
                    }
                    // startInMenu decides whether loading ends at the main menu or goes straight
                    // to play.
                    if (GameConfig.startInMenu) {
                        setScreen(STATE_MENU, mainMenu);
                    }  else {
                        GameScreen.setState((byte) 1);
                        setScreen(STATE_PLAYING, null);
                    }
                }

                break;

            case STATE_MENU:
                if (repaintNeeded) {
                    paintBackground(g);
                    mainMenu.paint(g);
                    // Softkey arguments are fonts indices; -1 leaves that side blank.
                    drawSoftkeys(g, 7, 78);
                    repaintNeeded = false;
                }
                break;
            case STATE_BUY:
            case STATE_EXIT_CONFIRM:
                if (repaintNeeded) {
                    paintBackground(g);
                    confirmMenu.paint(g);
                    drawSoftkeys(g, 7, 12);
                    repaintNeeded = false;
                }
                break;
            case STATE_BUY_LINK:
                if (repaintNeeded) {
                    paintBackground(g);
                    storeMenu.paint(g);
                    drawSoftkeys(g, 7, 8);
                    repaintNeeded = false;
                }
                break;
            case STATE_HELP:
                if (repaintNeeded) {
                    paintBackground(g);
                    helpMenu.paint(g);
                    drawSoftkeys(g, 7, 8);
                    repaintNeeded = false;
                }
                break;

            case STATE_PLAYING:
                GameScreen.paint(g);
                return;

            case STATE_ERROR:
                g.setColor(0x0000FF);
                g.setClip(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.fillRect(0, 0, GameConfig.screenWidth, GameConfig.screenHeight);
                g.setColor(0xFFFFFF);
                g.drawString(ImageCache.lastMessage, 1, 1, 0);
                g.drawString(ImageCache.memoryStats(), 1, 40, 0);
                g.drawString("[0] - exit",
                        5,
                        GameConfig.screenHeight - 20,
                        0);
                break;
            case STATE_MESSAGE:
            case STATE_WEB_BUY:
                paintBackground(g);
                // The text is laid out only when its width is still 0, to the screen width minus
                // four spacing units, then centred on centerY.
                if (activeText.textWidth == 0)
                    activeText.layout(GameConfig.screenWidth - (Font.spacing << 2), 0);
                activeText.draw(g, (GameConfig.screenWidth - activeText.textWidth) >> 1, 
                                       centerY - ((activeText.lineCount * Font.lineHeight) >> 1),  activeText.textWidth);
                if(screenState != STATE_WEB_BUY) {
                    drawSoftkeys(g, -1, 13);
                } else {
                    // Marks that the waiting text is on screen, so update() may start the network
                    // thread.
                    frameDrawn = true;
                }
                break;
            case STATE_DESCRIPTION:
                if (repaintNeeded) {
                    paintBackground(g);
                    detailText.drawHighlighted(g, 10, 5);
                    // The left softkey appears only for the page that leaves through the bonus
                    // portal.
                    drawSoftkeys(g, returnPending ? 26 : -1, 8);
                    repaintNeeded = false;
                }
                break;
            case STATE_RANKING:
                // Ranking and promo input are redrawn on every frame, not only when repaintNeeded
                // is set.
                paintBackground(g);
                GameSession.paint(g);
                return;

            case STATE_SETTINGS:
                if (repaintNeeded) {
                    paintBackground(g);
                    settingsMenu.paint(g);
                    drawSoftkeys(g, 7, 8);
                    repaintNeeded = false;
                }
                break;

            case STATE_PROMO_INPUT:
                paintBackground(g);
                fonts[30].draw(g,(GameConfig.screenWidth - fonts[30].textWidth) >> 1 , textY, fonts[30].textWidth);
                // The field is drawn one line below inputBaseY, just under the prompt.
                inputField.paint(g, inputX, inputBaseY + Font.lineHeight, true);
                drawSoftkeys(g, 13, 12);
                return;
                
            case STATE_RATING:
                if (repaintNeeded) {
                    paintBackground(g);
                    ratingMenu.paint(g);
                    // The price line sits one line below the list. Label 44 is drawn first; its
                    // returned end x plus spacing is where the price string starts.
                    int y = ratingMenu.baseY + ratingMenu.getContentHeight() + Font.lineHeight;
                    int startx = fonts[44].draw(g, Font.spacing, y) + Font.spacing;
                    Font.drawText(g, "" + SmsConfig.smsPrices[ratingMenu.cursor], startx , y);
                    drawSoftkeys(g, 7, 8);
                    repaintNeeded = false;
                }
                break;

            default:
                return;
        }
    }

    /**
     * leftText and rightText are fonts indices, and a negative value skips that side. Both labels
     * sit one line height plus margin_rect above the bottom.
     */
    public static void drawSoftkeys(Graphics g, int leftText, int rightText) {
        int margin_y = GameConfig.screenHeight - Font.lineHeight - margin_rect;
        if (leftText >= 0) {
            int margin_left = margin_rect;

            if (GameConfig.noSoftkeys)
                margin_left = leftLabel.draw(g, margin_left, margin_y);

            GameScreen.drawLabel(g, fonts[leftText], margin_left, margin_y);
        }

        if (rightText >= 0) {
            // The right label is right-aligned by its full width, including the "#:" prefix; for
            // example, on a 176-pixel screen a 30-pixel label with no prefix starts at 176 - 30 -
            // 1 = 145.
            int w = fonts[rightText].width + (GameConfig.noSoftkeys ? rightLabel.width : 0);
            int margin_right = GameConfig.screenWidth - w - margin_rect;

            if (GameConfig.noSoftkeys)
                margin_right = rightLabel.draw(g, margin_right, margin_y);

            GameScreen.drawLabel(g, fonts[rightText], margin_right, margin_y);
        }
    }

    public static int getBackgroundValue() {
        return Assets.getBackgroundValue();
    }

    private static byte margin_rect = 1;

    /**
     * Reads /res/<name> as a table of short rows and makes one Font from each row. Any exception,
     * including the one that follows from readTable returning null, gives false and leaves fonts
     * as it was.
     */
    private static boolean loadTexts(String name) {
        try {
            DataInputStream is = new DataInputStream(Midlet.openResource("/res/" + name));
            short[][] rows = readTable(is);
            is.close();
            fonts = new Font[rows.length];
            for (int n = rows.length; --n >= 0; ) {
                fonts[n] = new Font(rows[n]);
            }

            System.gc();
        } catch (Exception e) {
            System.out.println("error: " + e);
            return false;
        }

        return true;
    }

    /**
     * The format is a short row count, then for each row a short length followed by that many
     * shorts, all read big-endian by DataInputStream. For example, counts 2, 1, v, 0 give one row
     * {v} and one empty row. Any read error gives null.
     */
    private static short[][] readTable(DataInputStream in) {
        try {
            int size = in.readShort();
            short[][] tbl = new short[size][];
            int i = 0;
            for (; i < tbl.length; i++) {
                int len = in.readShort();
                tbl[i] = new short[len];
                for (int j = 0; j < len; j++) {
                    tbl[i][j] = in.readShort();
                }
            }

            return tbl;
        } catch (Exception e) {
            System.out.println("error: " + e);
            return null;
        }
    }

    /**
     * Writes money and spentOnFish as shorts, then the asset state; loadGame reads them back in
     * the same order.
     */
    public static void saveGame(DataOutputStream os) throws IOException {
        os.writeShort(GameScreen.money);
        os.writeShort(GameScreen.spentOnFish);
        Assets.writeState(os);
    }

    /**
     * The order is fixed and mirrored by loadAll: a language byte, eight booleans, two longs, two
     * ints, then the game data.
     */
    public static void saveAll(DataOutputStream os) throws IOException {
        os.writeByte(GameConfig.languageIndex);
        os.writeBoolean(trialOver);
        os.writeBoolean(GameConfig.useDebugLog);
        os.writeBoolean(GameConfig.useSoundEffects);
        os.writeBoolean(GameConfig.autoRepaint);
        os.writeBoolean(GameConfig.useVibration);
        os.writeBoolean(GameConfig.drawLiveBack);
        os.writeBoolean(GameConfig.startInMenu);
        os.writeBoolean(trialExpired);
        if(lastCheckTime == 0)
            lastCheckTime = System.currentTimeMillis();
        os.writeLong(lastCheckTime);
        os.writeLong(trialEndTime); 
        os.writeInt(GameScreen.pointerX);
        os.writeInt(GameScreen.pointerY);
        saveGame(os);
    }

    public static void loadGame(DataInputStream is, boolean noRef) throws IOException {
        GameScreen.money = is.readShort();
        GameScreen.spentOnFish = is.readShort();
        // noRef picks the full asset reader; loadAll always passes true.
        if (noRef)
            Assets.readFullState(is);
        else
            Assets.readState(is);
    }

    public static void loadAll(DataInputStream is) throws IOException {
        GameConfig.languageIndex = is.readByte();
        trialOver = is.readBoolean();
        GameConfig.useDebugLog = is.readBoolean();
        GameConfig.useSoundEffects = is.readBoolean();
        GameConfig.autoRepaint = is.readBoolean();
        GameConfig.useVibration = is.readBoolean();
        GameConfig.drawLiveBack = is.readBoolean();
        GameConfig.startInMenu = is.readBoolean();
        trialExpired = is.readBoolean();
        lastCheckTime = is.readLong();  
        if(lastCheckTime == 0)
            lastCheckTime = System.currentTimeMillis();     
        trialEndTime = is.readLong();
        GameScreen.pointerX = is.readInt();
        GameScreen.pointerY = is.readInt();
        loadGame(is, true);
    }

    /**
     * Only acts during play: it closes the shop, event, confirm, upgrade and alert overlays and
     * shows the main menu with its cursor on the first enabled entry.
     */
    public static void resetToMenu() {
        repaintNeeded = true;

        if (screenState == STATE_PLAYING) {
            Assets.shopOpen = false;
            Assets.eventOpen = false;
            Assets.confirmOpen = false;
            Assets.upgradeOpen = false;
            Assets.alertOpen = false;
            mainMenu.findEnabled(0);
            setScreen(STATE_MENU, mainMenu);
        }
    }

    public static void saveProgress() {
        GameSession.saveRecords(false);
    }
}
