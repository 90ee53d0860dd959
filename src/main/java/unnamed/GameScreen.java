/*
 * Runs the in-game screens as one static state machine: screenState picks the branch of update()
 * that reads the KeyState flags and the branch of paint() that draws. Screens change only through
 * setState, setStateWithMenu and the direct assignments in showNotEnough and screen 18. The
 * constructor must run before anything that touches the event queue, and initGame must run before
 * setState or paint, because they build the queue slots, sprites and wrapped texts those methods
 * use. Shop screens check money against GameData prices, change money and ownership flags in
 * Assets, persist through GameSession.saveRecords and report on message screen 17, whose dismissal
 * picks the next screen from previousState. Grid menus share one cursor and one geometry:
 * setupGrid builds it, moveCursor moves it and paintGrid draws it. A ten-slot event queue fed by
 * enqueueAction is drained one entry per fire press on screen 1 into screen 24.
 */
package unnamed;

import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import phone.Midlet;

public final class GameScreen {
    /**
     * Cleared by resetPointer and otherwise untouched in this class.
     */
    public static int pointerX = 0;
    public static int pointerY = 0;
    // level of a fresh profile entry: the world's score of a new game
    public static final int defaultLevel = 0;
    /**
     * One-shot flag. Entering screen 1 with no purchases queues the no-fish hint once and sets
     * this flag. Nothing in this class clears it, so that hint is queued at most once per run.
     */
    private static boolean noFishHintShown = false;
    public static boolean backPressed = false;
    /**
     * The same one-shot rule, for the hint queued on entering screen 1 once Assets.score reaches
     * 50.
     */
    private static boolean scoreHintShown = false;
    /**
     * Entering screen 1 while this is false sets it and queues a start event. Since it starts as
     * true, that path runs only after other code has cleared it.
     */
    public static boolean gameStarted = true;
    public static Assets worldView = null;
    /**
     * Current screen number; update and paint both switch on it. It starts at 1, the world view.
     */
    public static byte screenState = 1;
    /**
     * The screen left by the last setState. Screens 13, 17, 24 and 31 to 34 return to it, and the
     * no-fish guards on 19 and 25 test it. Screens 40 and 42 overwrite it with 1 after switching,
     * so their message returns to the world.
     */
    private static byte previousState;
    /**
     * The menu that was active when the last setState ran; screen 24 hands it back to
     * setStateWithMenu when it closes.
     */
    private static MenuList previousMenu = null;
    /**
     * Text shown on message screen 17. Each screen sets it before switching to 17, and paint wraps
     * it on first display.
     */
    public static Font descriptionText = null;
    public static Sprite medalIcon = null;
    private static Sprite eventIcon = null;
    /**
     * initGame replaces these start values with the largest species frame width and height plus
     * Font.spacing. The fish screens size their box and rows from them, so every species fits the
     * same space.
     */
    private static short maxFishWidth = 75;
    private static short maxFishHeight = 50;
    private static Sprite currentFishSprite = null;
    /**
     * Index into Assets.fishList for screens 19, 25 and 41, or -1 when no fish is chosen. Screens
     * 19 and 25 step right from -1, which picks the first fish with positive weight.
     */
    public static int ownedFish = -1;
    private static int halfWidth;
    private static int halfHeight;
    private static Font fishDescription = null;
    /**
     * Shortfall text built by showNotEnough and drawn on screen 18.
     */
    private static Font messageText = null;
    /**
     * Sprite with 40 by 34 frames, used as the rent grid's cells and as the item image on screens
     * 31 and 32.
     */
    public static Sprite boxSprite = null;
    private static MenuList activeMenu = null;
    public static Image netImage = null;
    public static byte netWidth;
    private static Sprite actionIcon = null;
    public static Sprite guiIcons = null;
    /**
     * Frame sequences handed to actionIcon for the grid screens. setupGrid takes the cell count
     * from the sequence length, and a cell's position in the array is the menuIndex that update
     * switches on.
     */
    private static byte[] mainMenuFrames = {0, 1, 2, 3, 4, 5};
    private static byte[] storeFrames = {6, 7, 8, 9};
    private static byte[] toolFrames = {10, 11, 12};
    /**
     * Only its length is read, to size ownedMarks for the rent grid; that grid draws boxSprite's
     * own sequence.
     */
    private static byte[] rentFrames = {0, 1};
    /**
     * One flag per grid cell; paintGrid draws GUI frame 8 over each marked cell. setupGrid resets
     * it to null, so screens that mark cells fill it after calling setupGrid.
     */
    private static boolean[] ownedMarks = null;
    /**
     * The menu for screen 13, built from SmsConfig.smsPrices. It is reused whenever screen 13
     * opens, and screen 18 reattaches it directly.
     */
    private static MenuList fishMenu = null;
    /**
     * Balance in cents, as formatMoney prints it. As a short it holds at most 32767, shown as
     * $327.67.
     */
    public static short money = 100;
    /**
     * Refund figure worked out when cell 2 of the tool grid is chosen. Screen 36 shows it and
     * screen 35 adds it to money.
     */
    private static short refundTotal = 0;
    public static byte fishType = 0;
    /**
     * Running total of fish prices paid on screen 40.
     */
    public static short spentOnFish = 0;
    /**
     * Set to true by screen 13 before it hands control to AppMain screen 108; this class never
     * reads it.
     */
    public static boolean pendingReload = true;
    /**
     * Top y of the shortfall text, chosen so the wrapped text is centred vertically.
     */
    private static int messageY = 0;
    /**
     * Height kept free above fishMenu for the price icon row; it equals actionIcon's 39-pixel
     * frame.
     */
    private static byte menuIconSize = 39;
    /**
     * Price rows draw actionIcon at iconX - 19 and their amount at halfWidth + 3, so the icon and
     * the text sit on either side of the centre line.
     */
    private static short iconX;
    /**
     * Screen to return to after a shortfall message, or -1 when there is none. showNotEnough sets
     * it, and the back key on screen 18 and resumeState consume it.
     */
    private static byte savedState = -1;
    /**
     * Browsing positions: pondIndex is bounded by GameConfig.invCount, upgradeIndex by
     * GameConfig.lifeCount and levelIndex by Assets.typeImages.length.
     */
    public static int pondIndex = 0;
    private static int upgradeIndex = 0;
    public static int levelIndex = 0;
    /**
     * Built lazily by paint on screen 27; update sets it to null whenever levelIndex changes, so
     * the next paint rebuilds it.
     */
    public static WaveImage popup = null;
    /**
     * fishSelected is the species on screen 26 and previousFish the one it replaced, for the
     * slide. fishLocked is recomputed on every switch and blocks the purchase.
     */
    private static int fishSelected = 0;
    private static boolean fishLocked = false;
    private static int previousFish = 0;
    private static Sprite[] fishSprites = null;
    /**
     * Sprite of kind -1, shown for caught fish on screen 19 and for the fish on screen 42.
     */
    private static Sprite youngFishSprite = null;
    /**
     * Time of the last species switch, or -1 before the first. It drives both the 250 ms slide and
     * the 250 ms limit on switches.
     */
    private static long lastSwitchTime = -1L;
    /**
     * Time of the last sprite animation step; paint advances a sprite only once more than 70 ms
     * have passed.
     */
    private static long lastAnimTime = -1L;
    private static Font eventText = null;
    /**
     * Icon frame of the event open on screen 24, taken from the queue slot.
     */
    private static byte eventIconFrame = 0;
    /**
     * Ten-slot FIFO of pending events. A slot with index -1 is empty, and filled slots always run
     * contiguously from slot 0.
     */
    private static Slot[] actionQueue = null;
    /**
     * Start time of the slide for the newest queued icon, or -1 when no slide is running.
     */
    private static long queueTime = -1L;
    public static TextInput nameBox = null;
    /**
     * Vertical step between the bar rows on screens 19 and 20; initGame adjusts it to the screen
     * height.
     */
    private static int lineHeight = 39;
    /**
     * Set only for a 116-pixel screen, where screen 20 uses a one-line gap under its title.
     */
    private static boolean compactLayout = false;
    /**
     * After each move menuIndex = cursorRow * colCount + cursorCol. The saved* copies belong to
     * screen 22 and the backup* copies to screen 14, so each of those grids reopens on the cell it
     * was left on.
     */
    private static int menuIndex = 0;
    private static int savedMenuIndex = 0;
    private static int menuIndexBackup = 0;
    private static int cursorRow = 0;
    private static int savedRow = 0;
    private static int backupRow = 0;
    private static int cursorCol = 0;
    private static int savedCol = 0;
    private static int backupCol = 0;
    /**
     * scrollRow is the first visible row; paintGrid adjusts it so cursorRow stays in view.
     */
    private static int scrollRow = 0;
    /**
     * Geometry filled by setupGrid for the current grid sprite and read by paintGrid and
     * moveCursor. lastRowItems is itemCount % colCount, with 0 meaning the last row is full.
     */
    private static int rowCount = 1;
    private static int colCount = 1;
    private static int visibleRows = 1;
    private static int gridLeft = 0;
    private static int gridTop = 0;
    private static int gridRight = 0;
    private static int cellWidth = 0;
    private static int cellHeight = 0;
    private static int itemCount = 0;
    private static int lastRowItems = 0;
    private static int gridHeight = 0;
    private static int gridWidth = 0;
    /**
     * Width reserved right of the cells for the scroll bar; it is dropped again when every row
     * fits.
     */
    private static byte scrollBarSpace = 0;
    private static Sprite gridSprite = null;

    /**
     * Creates the world view and ten empty queue slots with index -1. enqueueAction and the queue
     * code in update and paint index these slots, so an instance must exist before any of them
     * runs.
     */
    public GameScreen() {
        worldView = new Assets();
        actionQueue = new Slot[10];
        for (int i = 0; i < 10; i++) {
            actionQueue[i] = new Slot((byte) -1, null);
        }
    }

    /**
     * One-time setup after the constructor. It reads optional amounts from the application
     * properties, picks layout steps by screen height, builds the sprites and fish tables, and
     * wraps the description texts to the screen.
     */
    public static void initGame() {
        // amounts from the application properties are stored XOR-masked
        String s = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class");
        // XOR with the fixed mask restores the amount. A property that is not a decimal short
        // makes Short.parseShort throw NumberFormatException, and nothing in initGame catches it.
        if (s != null) {
            short n = (short) (Short.parseShort(s) ^ 23199);
            // Any unmasked result below 1000, negative ones included, replaces that
            // GameData.timeLimits entry; larger results keep the existing value. The second and
            // third properties follow the same pattern.
            if (n < 1000) {
                GameData.timeLimits[0] = n;
            }
        }
        s = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class2");
        if (s != null) {
            short n = (short) (Short.parseShort(s) ^ 23199);
            if (n < 1000) {
                GameData.timeLimits[1] = n;
            }
        }
        s = ((MIDlet) Midlet.instance).getAppProperty("Provider-Class3");
        if (s != null) {
            short n = (short) (Short.parseShort(s) ^ 23199);
            if (n < 1000) {
                GameData.timeLimits[2] = n;
            }
        }
        // lineHeight starts at 39 and shrinks on the listed screen heights by a share of
        // Font.lineHeight. If Font.lineHeight were 12, a 208-pixel screen would get 33, a
        // 297-pixel one 36, a 149-pixel one 27 and a 240-pixel one 37.
        if ((GameConfig.screenHeight == 208)
                || (GameConfig.screenHeight == 204)
                || (GameConfig.screenHeight == 205)
                || (GameConfig.screenHeight == 160)) {
            lineHeight = 39 - (Font.lineHeight >> 1);
        } else if ((GameConfig.screenHeight == 297) || (GameConfig.screenHeight == 299)) {
            lineHeight = 39 - (Font.lineHeight >> 2);
        } else if (GameConfig.screenHeight == 149) {
            lineHeight = 39 - Font.lineHeight;
        } else if (GameConfig.screenHeight == 240) {
            lineHeight = 39 - (Font.lineHeight / 5);
        } else if (GameConfig.screenHeight == 142) {
            lineHeight = 20;
        } else if (GameConfig.screenHeight < 142) {
            if (GameConfig.screenHeight == 116) {
                lineHeight = 14;
                compactLayout = true;
            }
            if ((GameConfig.screenHeight == 128) || (GameConfig.screenHeight == 130)) {
                lineHeight = 16;
            }
        }
        // With a single tank the tool grid keeps only its first two frames, so setupGrid builds
        // two cells for screen 30.
        if (GameConfig.tankCount == 1) {
            toolFrames = new byte[]{toolFrames[0], toolFrames[1]};
        }
        // Scans every species' frame size for the largest width and height, then adds Font.spacing
        // as a margin. For example, widths 40, 62 and 55 with spacing 4 give maxFishWidth 66.
        maxFishWidth = 0;
        maxFishHeight = 0;
        for (int i = 0; i < GameConfig.kindCount; i++) {
            if (maxFishWidth < Tables.fishWidths[i]) {
                maxFishWidth = Tables.fishWidths[i];
            }
        }
        for (int i = 0; i < GameConfig.kindCount; i++) {
            if (maxFishHeight < Tables.fishHeights[i]) {
                maxFishHeight = Tables.fishHeights[i];
            }
        }
        maxFishWidth += Font.spacing;
        maxFishHeight += Font.spacing;
        // This is the SMS price menu, one entry per SmsConfig.smsPrices element. A price written as the
        // single character "0" greys its entry out, so findEnabled later skips it.
        fishMenu = new MenuList(new Font[]{
            new Font(SmsConfig.smsPrices[0]),
            new Font(SmsConfig.smsPrices[1]),
            new Font(SmsConfig.smsPrices[2])});
        fishMenu.select(AppMain.fonts[145]);
        fishMenu.setScroll(-2);
        // Only the single character '0' disables an entry; "00" or "0.0" stay enabled because the
        // length must be exactly 1.
        for (int i = 0; i < SmsConfig.smsPrices.length; i++) {
            if ((SmsConfig.smsPrices[i].length() == 1)
                    && (SmsConfig.smsPrices[i].charAt(0) == '0')) {
                fishMenu.disableItem(i);
            }
        }
        new MenuList(new Font[]{
            AppMain.fonts[9],
            AppMain.fonts[10]}).setScroll(-2);
        // Most centring below uses these half-screen values.
        halfWidth = GameConfig.screenWidth >> 1;
        halfHeight = GameConfig.screenHeight >> 1;
        iconX = (short) (halfWidth - 19);
        Image image = ImageCache.getCachedImage("medals");
        // Medal frames are square, each as wide and as high as the medals image.
        medalIcon = new Sprite(image, (short) image.getHeight(), (short) image.getHeight());
        actionIcon = new Sprite(ImageCache.getCachedImage("actions"), (short) 39, (short) 39);
        guiIcons = new Sprite(ImageCache.getCachedImage("gui"), Tables.rects, Tables.frameTable);
        eventIcon = new Sprite(ImageCache.getCachedImage("events"), (short) 20, (short) 20);
        boxSprite = new Sprite(ImageCache.getCachedImage("box"), (short) 40, (short) 34);
        netImage = ImageCache.getCachedImage("net");
        netWidth = (byte) netImage.getWidth();
        // fishes.bin holds one record per species, in species order: a short matrix of sprite
        // frames, then a short cube of sequences.
        try {
            Tables.spriteFrames = new short[GameConfig.kindCount][][];
            Tables.sequences = new short[GameConfig.kindCount][][][];
            DataInputStream dis = new DataInputStream(Midlet.openResource("/res/fishes.bin"));
            for (int i = 0; i < GameConfig.kindCount; i++) {
                Tables.spriteFrames[i] = ImageCache.readShortMatrix(dis);
                Tables.sequences[i] = ImageCache.readShortCube(dis);
            }
            dis.close();
        } catch (Exception e) {
            ImageCache.showError("In load: fishes.bin");
        }
        // Assets.load runs after the fish tables are filled; the sprites below then take
        // Assets.defaultSeq and Assets.createFishSprite.
        Assets.load();
        currentFishSprite = new Sprite(ImageCache.getCachedImage("fish01"), Tables.fishWidths[0], Tables.fishHeights[0]);
        currentFishSprite.setSequence(Assets.defaultSeq);
        int fishPalY;

        // fishPalY is the height of everything on screen 26 except the species description. With
        // Font.lineHeight 12 and maxFishHeight 50, tall screens reserve 24+50+12+12+6+12+24 = 140
        // pixels and screens of 142 or less reserve 24+50+12+12+24 = 122. Each description is
        // wrapped into the rest.
        if (GameConfig.screenHeight > 142) {
            fishPalY = (Font.lineHeight << 1) + maxFishHeight + Font.lineHeight + Font.lineHeight
                    + (Font.lineHeight >> 1)
                    + Font.lineHeight
                    + (Font.lineHeight << 1);
        } else {
            fishPalY = (Font.lineHeight << 1) + maxFishHeight + Font.lineHeight
                    + Font.lineHeight + (Font.lineHeight << 1);
        }
        fishSprites = new Sprite[GameConfig.kindCount];
        for (int i = 0; i < GameConfig.kindCount; i++) {
            fishSprites[i] = Assets.createFishSprite(i);
            fishSprites[i].setSequence(Assets.defaultSeq);
            // Description fonts sit at AppMain.fonts 123 onward, one per species, wrapped to the
            // screen width less three spacings.
            AppMain.fonts[i + 123].layout(
                    GameConfig.screenWidth - (Font.spacing * 3),
                    GameConfig.screenHeight - fishPalY);
        }
        // Kind -1 gives the sprite used for caught fish on screen 19 and for the fish on screen
        // 42.
        youngFishSprite = Assets.createFishSprite(-1);
        youngFishSprite.setSequence(Assets.defaultSeq);
        fishDescription = AppMain.fonts[123];
        int shopBtnsY;
        // shopBtnsY is the height taken by everything except the description on the boat, net and
        // trap screens. With Font.lineHeight 12, screens of 142 or less reserve 117 pixels and
        // taller ones 156; the extra 39 is the price icon row that taller screens draw.
        if (GameConfig.screenHeight <= 142) {
            shopBtnsY = (Font.lineHeight >> 1) + Font.lineHeight + Font.lineHeight
                    + 39 + Font.lineHeight + Font.lineHeight
                    + (Font.lineHeight << 1);
        } else {
            shopBtnsY = (Font.lineHeight >> 1) + Font.lineHeight + Font.lineHeight
                    + 39 + Font.lineHeight + 39
                    + Font.lineHeight + (Font.lineHeight << 1);
        }
        AppMain.fonts[197].layout(
                GameConfig.screenWidth - (Font.spacing * 3),
                GameConfig.screenHeight - shopBtnsY);
        AppMain.fonts[198].layout(
                GameConfig.screenWidth - (Font.spacing * 3),
                GameConfig.screenHeight - shopBtnsY);
        AppMain.fonts[232].layout(
                GameConfig.screenWidth - (Font.spacing * 3),
                GameConfig.screenHeight - shopBtnsY);
        // Screen 36 has a title, an icon row and softkeys around its text; with Font.lineHeight 12
        // they take 6+24+39+12+24 = 105 pixels.
        int shopImgY = (Font.lineHeight >> 1) + (Font.lineHeight << 1) + 39 + Font.lineHeight + (Font.lineHeight << 1);
        AppMain.fonts[234].layout(
                GameConfig.screenWidth - (Font.spacing * 3),
                GameConfig.screenHeight - shopImgY);
        // Shared by the buy screen 40, which screen 26 fills with the species name, and by the
        // rename screen 42; both read its text when confirmed.
        nameBox = new TextInput("", GameConfig.screenWidth >> 1, -1, false);
    }

    public static void resetPointer() {
        pointerX = 0;
        pointerY = 0;
    }

    public static void requestRepaint() {
        AppMain.repaintNeeded = true;
    }

    /**
     * Leaving screen 22 or 14 stores the grid cursor, so entering the same screen later can
     * restore it after setupGrid has reset it. Entering a screen may also queue events, swap
     * actionIcon's frames or rebuild the grid.
     */
    public static void setState(byte state) {
        if (screenState == 22) {
            savedMenuIndex = menuIndex;
            savedRow = cursorRow;
            savedCol = cursorCol;
        } else if (screenState == 14) {
            menuIndexBackup = menuIndex;
            backupRow = cursorRow;
            backupCol = cursorCol;
        }
        switch (state) {
            case 1: {
                // Both hints go through the event queue, so they appear as icons on screen 1 and
                // open only on a later fire press.
                if (!noFishHintShown && Assets.purchases == 0) {
                    enqueueAction((byte) 6, AppMain.fonts[211]);
                    noFishHintShown = true;
                }
                if (!scoreHintShown && Assets.score >= 50) {
                    enqueueAction((byte) 1, AppMain.fonts[236]);
                    scoreHintShown = true;
                }
                // GameSession bit 0 records that the first-run event was shown. On the first run
                // the save and the break skip the ordinary event; later runs queue event 2
                // instead.
                if (!gameStarted) {
                    gameStarted = true;
                    if (!GameSession.isBitSet(0)) {
                        GameSession.setBit(0, true);
                        enqueueAction((byte) 7, AppMain.fonts[217]);
                        GameSession.saveRecords(false);
                        break;
                    }
                    enqueueAction((byte) 2, AppMain.fonts[239]);
                }
                break;
            }
            case 13:
            case 27:
            case 28:
            case 29:
            case 36:
            case 40:
            case 41: {
                // Price screens show actionIcon frame 3 with no sequence; paint for 13 sets that
                // frame again before drawing.
                actionIcon.setSequence((byte[]) null);
                actionIcon.setFrameIndex(3);
                break;
            }
            // setupGrid zeroes the cursor, so restoring the backup must come after it; in the
            // reverse order the store grid would always reopen on its first cell.
            case 14: {
                actionIcon.setSequence(storeFrames);
                setupGrid(actionIcon);
                menuIndex = menuIndexBackup;
                cursorRow = backupRow;
                cursorCol = backupCol;
                break;
            }
            case 15: {
                // ownedMarks is built after setupGrid because setupGrid sets it to null. A cell is
                // marked when its timer is 0, which is also when choosing it leads to the buy
                // screen 31 or 32 rather than straight back to the world.
                setupGrid(boxSprite);
                ownedMarks = new boolean[rentFrames.length];
                for (int i = 0; i < ownedMarks.length; i++) {
                    ownedMarks[i] = false;
                }
                if (Assets.rodTimer == 0) {
                    ownedMarks[0] = true;
                }
                if (Assets.netTimer == 0) {
                    ownedMarks[1] = true;
                }
                break;
            }
            case 22: {
                // Same order as the store grid: build the main grid, then restore the cursor saved
                // when 22 was last left.
                actionIcon.setSequence(mainMenuFrames);
                setupGrid(actionIcon);
                menuIndex = savedMenuIndex;
                cursorRow = savedRow;
                cursorCol = savedCol;
                break;
            }
            // Marks show the owned boat, net and trap, in cell order.
            case 30: {
                actionIcon.setSequence(toolFrames);
                setupGrid(actionIcon);
                ownedMarks = new boolean[toolFrames.length];
                for (int i = 0; i < ownedMarks.length; i++) {
                    ownedMarks[i] = false;
                }
                if (Assets.hasBoat) {
                    ownedMarks[0] = true;
                }
                if (Assets.hasNet) {
                    ownedMarks[1] = true;
                }
                if (Assets.hasTrap) {
                    ownedMarks[2] = true;
                }
                break;
            }
            case 33: {
                // Screens 33 to 35 each pair frame 3 with their own item frame; paint then selects
                // frames 1 and 0 by index.
                actionIcon.setSequence(new byte[]{3, 10});
                break;
            }
            case 34: {
                actionIcon.setSequence(new byte[]{3, 11});
                break;
            }
            case 35: {
                actionIcon.setSequence(new byte[]{3, 12});
                break;
            }
            default:
                break;
        }
        // previousState records the screen just left, and several screens use it to go back. The
        // pending menu moves to previousMenu, and activeMenu starts out empty. Callers that want a
        // menu must set it after this, as setStateWithMenu does.
        previousState = screenState;
        screenState = state;
        previousMenu = activeMenu;
        activeMenu = null;
        AppMain.repaintNeeded = true;
    }

    /**
     * The order matters here. setState clears activeMenu, so the menu is attached only afterwards.
     */
    public static void setStateWithMenu(byte state, MenuList menu) {
        setState(state);
        activeMenu = menu;
    }

    /**
     * Handles one frame of input for the current screen. Each branch consumes the KeyState flags
     * it acts on and returns right after acting, so one call handles one key action.
     */
    public final void update() {
        boolean selected = false;
        // With a menu attached, the fire and action flags are cleared here and become selected,
        // which only screen 13 reads. Up and down move the menu and end the call.
        if (activeMenu != null) {
            selected = KeyState.fireAction || KeyState.fireKey;
            if (!selected) {
                if (KeyState.downPressed) {
                    activeMenu.moveDown();
                    KeyState.downPressed = false;
                    return;
                }
                if (KeyState.upPressed) {
                    activeMenu.moveUp();
                    KeyState.upPressed = false;
                    return;
                }
            } else {
                KeyState.fireKey = false;
                KeyState.fireAction = false;
            }
        }
        switch (screenState) {
            // Fire opens the oldest queued event, or the main grid when the queue is empty, but
            // only while no world overlay is open.
            case 1: {
                if (KeyState.fireKey && !Assets.shopOpen && !Assets.eventOpen && !Assets.confirmOpen
                        && !Assets.upgradeOpen && !Assets.alertOpen) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    // The head is copied before the shift because the shift reuses the Slot
                    // objects in place. For a queue holding a and b, event becomes a, slot 0 takes
                    // b and slot 1 is marked empty.
                    Slot event = new Slot(actionQueue[0].index, actionQueue[0].item);
                    if (event.index != -1) {
                        int i = 1;
                        while ((i < 10) && (actionQueue[i].index != -1)) {
                            Slot slot = actionQueue[i - 1];
                            Slot next = actionQueue[i];
                            slot.index = next.index;
                            slot.item = next.item;
                            i++;
                        }
                        actionQueue[i - 1].index = -1;
                    }
                    if (event.index != -1) {
                        beginAction(event, screenState);
                        return;
                    }
                    setState((byte) 22);
                    return;
                }
                // The hash key closes one overlay per press, in the order shop, event, upgrade,
                // alert. With none open it leaves for AppMain screen 8; confirmOpen is not part of
                // this list.
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    if (Assets.shopOpen) {
                        Assets.shopOpen = false;
                        return;
                    }
                    if (Assets.eventOpen) {
                        Assets.eventOpen = false;
                        return;
                    }
                    if (Assets.upgradeOpen) {
                        Assets.upgradeOpen = false;
                        return;
                    }
                    if (Assets.alertOpen) {
                        Assets.alertOpen = false;
                        return;
                    }
                    AppMain.setScreen((byte) 8, AppMain.mainMenu);
                    return;
                }
                // If no handled key was pressed, the world advances one tick.
                worldView.tick();
                return;
            }
            // paint writes fishType from the menu cursor, so a selection uses the entry that was
            // last drawn as current.
            case 13: {
                if (selected) {
                    pendingReload = true;
                    SmsConfig.buildSmsUrls(SmsConfig.smsNumbers[fishType]);
                    AppMain.setScreen((byte) 108, null);
                    setState((byte) 22);
                    return;
                }
                // Backing out clears savedState, so a later resumeState does not replay a purchase
                // from before the shortfall message.
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    savedState = -1;
                    setState(previousState);
                    return;
                }
                break;
            }
            // moveCursor runs before the fire check, so a move and a fire in the same frame act on
            // the new cell. Cells 0 to 3 open screens 26, 29, 28 and 27.
            case 14: {
                moveCursor();
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    switch (menuIndex) {
                        case 0: {
                            setState((byte) 26);
                            return;
                        }
                        case 1: {
                            setState((byte) 29);
                            return;
                        }
                        case 2: {
                            setState((byte) 28);
                            return;
                        }
                        case 3: {
                            // Clearing popup makes paint build a fresh WaveImage for the current
                            // levelIndex.
                            popup = null;
                            setState((byte) 27);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 22);
                    return;
                }
                break;
            }
            // A cell whose timer is 0 leads to its buy screen; otherwise the world opens with that
            // slot chosen through Assets.setSlot.
            case 15: {
                moveCursor();
                if (KeyState.fireKey) {
                    KeyState.releaseLastKey();
                    KeyState.fireKey = false;
                    switch (menuIndex) {
                        case 0: {
                            if (Assets.rodTimer == 0) {
                                setState((byte) 31);
                                return;
                            }
                            setState((byte) 1);
                            Assets.setSlot((byte) 0);
                            return;
                        }
                        case 1: {
                            if (Assets.netTimer == 0) {
                                setState((byte) 32);
                                return;
                            }
                            setState((byte) 1);
                            Assets.setSlot((byte) 1);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 22);
                    return;
                }
                break;
            }
            // The message screen closes on the action flag or the hash key, and previousState
            // decides what comes next. Buy and sell results return to their lists, and the trap
            // screens end by saving GameSession bit 3 and calling Midlet.stopLoop.
            case 17: {
                if (!KeyState.hashKeyHeld && !KeyState.fireAction) {
                    break;
                }
                KeyState.fireAction = false;
                KeyState.hashKeyHeld = false;
                KeyState.releaseLastKey();
                if (previousState == 40) {
                    setStateWithMenu((byte) 26, null);
                    return;
                }
                if (previousState == 41) {
                    setStateWithMenu((byte) 19, null);
                    return;
                }
                if ((previousState == 33) || (previousState == 34)) {
                    setStateWithMenu((byte) 30, null);
                    return;
                }
                // hasTrap flips only here, when the message after screen 35 is dismissed; screen
                // 35 has already applied the bonus and changed money.
                if (previousState == 35) {
                    Assets.hasTrap = !Assets.hasTrap;
                    GameSession.setBit(3, Assets.hasTrap);
                    Midlet.stopLoop();
                    return;
                }
                if (previousState == 37) {
                    GameSession.setBit(3, Assets.hasTrap);
                    Midlet.stopLoop();
                    return;
                }
                // Any other source reopens the screen it came from, with no menu.
                setStateWithMenu(previousState, null);
                return;
            }
            // Fire reopens the SMS menu on screen 13 by assigning screenState directly.
            // previousState therefore still names the screen before the shop, and savedState still
            // holds the shop screen, which the hash key returns to.
            case 18: {
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    fishMenu.select(AppMain.fonts[145]);
                    fishMenu.findEnabled(0);
                    // The shift applies after the sum, so baseY = (screenHeight - contentHeight +
                    // 39) / 2. For a 208-pixel screen and a 60-pixel menu that is 93, and paint
                    // draws the icon row 39 pixels above it.
                    fishMenu.baseY = (short) (GameConfig.screenHeight - fishMenu.getContentHeight() + menuIconSize >> 1);
                    actionIcon.setSequence((byte[]) null);
                    actionIcon.setFrameIndex(3);
                    screenState = 13;
                    activeMenu = fishMenu;
                    return;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    screenState = savedState;
                    savedState = -1;
                    return;
                }
                break;
            }
            // Shows one owned fish at a time. Left and right skip fish whose weight is 0 or less,
            // and fire on a fish that is not caught opens the sell screen 41.
            case 19: {
                // With no fish at all, the screen bounces once. Arriving from anywhere but 17
                // shows message 97 on screen 17. Dismissing that message lands here with
                // previousState 17, which sends the player to menu 22 instead of repeating the
                // message.
                if (Assets.purchases == 0) {
                    if (previousState == 17) {
                        setState((byte) 22);
                    } else {
                        KeyState.inputChanged = false;
                        descriptionText = AppMain.fonts[97];
                        setState((byte) 17);
                    }
                    ownedFish = -1;
                    return;
                }
                if (KeyState.leftPressed && ownedFish > Assets.firstVisibleIndex) {
                    KeyState.leftPressed = false;
                    // The pre-decrement moves at least one step and keeps going over empty
                    // entries, but stops at firstVisibleIndex whatever its weight. Weights 7, 0,
                    // 0, 5 with ownedFish 3 and firstVisibleIndex 0 end on index 0.
                    while (--ownedFish > Assets.firstVisibleIndex && Assets.fishList[ownedFish].weight <= 0) {
                    }
                    currentFishSprite = Assets.createFishSprite((int) Assets.fishList[ownedFish].typeIndex);
                    currentFishSprite.setSequence(Assets.defaultSeq);
                    return;
                }
                // A negative ownedFish takes this branch whatever the key, so the first call picks
                // the first fish with positive weight, or stops at lastVisibleIndex.
                if ((KeyState.rightPressed && ownedFish < Assets.lastVisibleIndex) || ownedFish < 0) {
                    KeyState.rightPressed = false;
                    while (++ownedFish < Assets.lastVisibleIndex && Assets.fishList[ownedFish].weight <= 0) {
                    }
                    currentFishSprite = Assets.createFishSprite((int) Assets.fishList[ownedFish].typeIndex);
                    currentFishSprite.setSequence(Assets.defaultSeq);
                    return;
                }
                if (KeyState.fireKey && !KeyState.fireAction && !Assets.fishList[ownedFish].caught) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    setState((byte) 41);
                    return;
                }
                // Back goes to the world view with confirmOpen set, which is screen 25.
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    Assets.confirmOpen = true;
                    setState((byte) 25);
                    return;
                }
                break;
            }
            // A restock happens only with enough room, and then returns to the world; otherwise
            // the press is consumed and nothing changes.
            case 20: {
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    // A restock is allowed only when waterQuality is more than 4096 below its full
                    // scale of 524288, which is about 0.8 %.
                    if (524288 - Assets.waterQuality > 4096) {
                        Assets.restock();
                        setState((byte) 1);
                        return;
                    }
                    break;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 22);
                    return;
                }
                break;
            }
            // Cells map to: 0 the rent grid 15, 1 the status screen 20, 2 the fish picker 25, 3
            // the SMS menu 13, 4 the store grid 14, and 5 the tool grid 30.
            case 22: {
                if (KeyState.fireKey) {
                    KeyState.releaseLastKey();
                    KeyState.fireKey = false;
                    switch (menuIndex) {
                        case 0: {
                            setState((byte) 15);
                            return;
                        }
                        case 1: {
                            setState((byte) 20);
                            return;
                        }
                        case 2: {
                            Assets.confirmOpen = true;
                            setState((byte) 25);
                            return;
                        }
                        // The menu is attached through setStateWithMenu, then moved to its first
                        // enabled entry and centred with the same formula as on screen 18.
                        case 3: {
                            setStateWithMenu((byte) 13, fishMenu);
                            fishMenu.findEnabled(0);
                            fishMenu.baseY = (short) (GameConfig.screenHeight - fishMenu.getContentHeight() + menuIconSize >> 1);
                            return;
                        }
                        case 4: {
                            setState((byte) 14);
                            return;
                        }
                        case 5: {
                            setState((byte) 30);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 1);
                    return;
                }
                // Here the cursor moves only when no fire or hash press was handled, unlike the
                // store and tool grids, which move first.
                moveCursor();
                return;
            }
            // Up and down switch the highlighting of eventText. Closing the screen reattaches
            // whatever previousMenu held when the event opened.
            case 24: {
                if (KeyState.upPressed) {
                    AppMain.repaintNeeded = true;
                    eventText.setSelected(false);
                    return;
                }
                if (KeyState.downPressed) {
                    AppMain.repaintNeeded = true;
                    eventText.setSelected(true);
                    return;
                }
                if (!KeyState.hashKeyHeld && !KeyState.fireAction) {
                    break;
                }
                KeyState.fireAction = false;
                KeyState.hashKeyHeld = false;
                KeyState.releaseLastKey();
                setStateWithMenu(previousState, previousMenu);
                return;
            }
            // Picks a fish in the world view: fire opens screen 19 for ownedFish with a fresh
            // sprite, back returns to menu 22, and both clear confirmOpen.
            case 25: {
                if (Assets.purchases == 0) {
                    Assets.confirmOpen = false;
                    if (previousState == 17) {
                        setState((byte) 22);
                    } else {
                        KeyState.inputChanged = false;
                        descriptionText = AppMain.fonts[97];
                        setState((byte) 17);
                    }
                    ownedFish = -1;
                    return;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    Assets.confirmOpen = false;
                    setState((byte) 22);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    Assets.confirmOpen = false;
                    currentFishSprite = Assets.createFishSprite((int) Assets.fishList[ownedFish].typeIndex);
                    currentFishSprite.setSequence(Assets.defaultSeq);
                    setState((byte) 19);
                    return;
                }
                // The left branch runs only when right is not pressed and a fish is chosen.
                // Otherwise the code steps right, which also picks the first fish when ownedFish
                // is -1.
                if (!KeyState.rightPressed && ownedFish >= 0) {
                    if (KeyState.leftPressed) {
                        KeyState.leftPressed = false;
                        if (ownedFish > Assets.firstVisibleIndex) {
                            while (--ownedFish > Assets.firstVisibleIndex && Assets.fishList[ownedFish].weight <= 0) {
                            }
                        }
                    }
                    break;
                }
                KeyState.rightPressed = false;
                // At or past lastVisibleIndex with a fish chosen, a right press is consumed
                // without moving.
                if (ownedFish >= Assets.lastVisibleIndex && ownedFish >= 0) {
                    break;
                }
                while (++ownedFish < Assets.lastVisibleIndex && Assets.fishList[ownedFish].weight <= 0) {
                }
                break;
            }
            // Left and right switch species at most once per 250 ms, the same time the slide in
            // paint takes, so a switch never starts in the middle of a slide.
            case 26: {
                if (KeyState.rightPressed && (Midlet.frameTime - lastSwitchTime) > 250L) {
                    KeyState.rightPressed = false;
                    if (fishSelected + 1 < GameConfig.kindCount) {
                        previousFish = fishSelected;
                        fishSelected++;
                        // A species is locked only with two tanks, no trap and a positive unlock
                        // flag, so owning the trap unlocks every species.
                        fishLocked = !Assets.hasTrap && (GameData.unlockFlags[fishSelected] > 0)
                                && (GameConfig.tankCount == 2);
                        fishDescription = AppMain.fonts[123 + fishSelected];
                        fishDescription.state = 1;
                        lastSwitchTime = Midlet.frameTime;
                        return;
                    }
                    break;
                }
                if (KeyState.leftPressed && (Midlet.frameTime - lastSwitchTime) > 250L) {
                    KeyState.leftPressed = false;
                    if (fishSelected - 1 >= 0) {
                        previousFish = fishSelected;
                        fishSelected--;
                        fishLocked = !Assets.hasTrap && (GameData.unlockFlags[fishSelected] > 0)
                                && (GameConfig.tankCount == 2);
                        fishDescription = AppMain.fonts[123 + fishSelected];
                        fishDescription.state = 1;
                        lastSwitchTime = Midlet.frameTime;
                        return;
                    }
                    break;
                }
                if (KeyState.upPressed) {
                    AppMain.repaintNeeded = true;
                    fishDescription.setSelected(false);
                    return;
                }
                if (KeyState.downPressed) {
                    AppMain.repaintNeeded = true;
                    fishDescription.setSelected(true);
                    return;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 14);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    // A locked species opens its event text directly on screen 24, which returns
                    // to 26, instead of going to the name screen.
                    if (fishLocked) {
                        beginAction(new Slot((byte) 6, AppMain.fonts[235]), (byte) 26);
                        return;
                    }
                    // The name box starts with the species name; screen 40 later passes its text
                    // to Assets.addFish.
                    nameBox.setText(GameData.speciesNames[fishSelected]);
                    setState((byte) 40);
                    return;
                }
                break;
            }
            // Browses decorations by levelIndex. Fire looks for the first of the 10 placement
            // slots that is free; with all 10 used, it shows message 208 and charges nothing.
            case 27: {
                if (KeyState.rightPressed) {
                    KeyState.rightPressed = false;
                    if (levelIndex + 1 < Assets.typeImages.length) {
                        levelIndex++;
                        popup = null;
                        return;
                    }
                    break;
                }
                if (KeyState.leftPressed) {
                    KeyState.leftPressed = false;
                    if (levelIndex - 1 >= 0) {
                        levelIndex--;
                        popup = null;
                        return;
                    }
                    break;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 14);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    int i;
                    for (i = 0; (i < 10) && (Assets.slotSprites[i] != null); i++) {
                    }
                    if (i != 10) {
                        // This screen only checks the price. It leaves money unchanged and hands
                        // the placement to the world view through alertOpen, with the cursor at
                        // mid-screen.
                        if (money - GameData.decorationPrices[levelIndex] < 0) {
                            showNotEnough(GameData.decorationPrices[levelIndex]);
                            return;
                        }
                        Assets.worldMap.scrollBy(0, Assets.scrollToTop);
                        Assets.worldMap.scrollBy(0, Assets.scrollToFloor);
                        Assets.alertOpen = true;
                        Assets.cursorX = GameConfig.screenWidth >> 1;
                        // Puts the popup's bottom edge at the middle of the floor band; floorTop
                        // 100, floorBottom 140 and imageHeight 30 give originY 90.
                        popup.originY = (short) (Assets.floorTop + (Assets.floorBottom - Assets.floorTop >> 1) - popup.imageHeight);
                        setState((byte) 1);
                        return;
                    }
                    KeyState.inputChanged = false;
                    descriptionText = AppMain.fonts[208];
                    setState((byte) 17);
                    return;
                }
                break;
            }
            // An owned pond sells back for half its price. An unowned one only passes the price
            // check here, then the world view opens with upgradeOpen set, and this screen leaves
            // money unchanged.
            case 28: {
                if (KeyState.rightPressed) {
                    KeyState.rightPressed = false;
                    if (pondIndex + 1 < GameConfig.invCount) {
                        pondIndex++;
                        return;
                    }
                    break;
                }
                if (KeyState.leftPressed) {
                    KeyState.leftPressed = false;
                    if (pondIndex - 1 >= 0) {
                        pondIndex--;
                        return;
                    }
                    break;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 14);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    if (Assets.slotOwners[pondIndex] != -1) {
                        Assets.slotOwners[pondIndex] = -1;
                        // Integer division rounds the half down, so a 175-cent pond returns 87.
                        money += GameData.pondPrices[pondIndex] / 2;
                        GameSession.saveRecords(false);
                        descriptionText = AppMain.fonts[206];
                        setStateWithMenu((byte) 17, null);
                        return;
                    }
                    if (money - GameData.pondPrices[pondIndex] < 0) {
                        showNotEnough(GameData.pondPrices[pondIndex]);
                        return;
                    }
                    Assets.worldMap.scrollBy(0, Assets.scrollToTop);
                    Assets.worldMap.scrollBy(0, Assets.scrollToFloor);
                    Assets.upgradeOpen = true;
                    Assets.cursorX = GameConfig.screenWidth >> 1;
                    setState((byte) 1);
                    return;
                }
                break;
            }
            // Unlike ponds, buying an upgrade here takes the money, sets the flag, saves and
            // refreshes the pond before returning to the world. Selling returns half the price.
            case 29: {
                if (KeyState.rightPressed) {
                    KeyState.rightPressed = false;
                    if (upgradeIndex + 1 < GameConfig.lifeCount) {
                        upgradeIndex++;
                        return;
                    }
                    break;
                }
                if (KeyState.leftPressed) {
                    KeyState.leftPressed = false;
                    if (upgradeIndex - 1 >= 0) {
                        upgradeIndex--;
                        return;
                    }
                    break;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 14);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    if (Assets.upgradeOwned[upgradeIndex]) {
                        Assets.upgradeOwned[upgradeIndex] = false;
                        money += GameData.upgradePrices[upgradeIndex] / 2;
                        GameSession.saveRecords(false);
                        descriptionText = AppMain.fonts[206];
                        setStateWithMenu((byte) 17, null);
                        return;
                    }
                    if (money - GameData.upgradePrices[upgradeIndex] < 0) {
                        showNotEnough(GameData.upgradePrices[upgradeIndex]);
                        return;
                    }
                    Assets.upgradeOwned[upgradeIndex] = true;
                    money -= GameData.upgradePrices[upgradeIndex];
                    GameSession.saveRecords(false);
                    Assets.refreshPond();
                    setState((byte) 1);
                    return;
                }
                break;
            }
            // Cells open the boat screen 33 and the net screen 34. Cell 2 first totals the refund,
            // then opens the preview screen 36.
            case 30: {
                moveCursor();
                if (KeyState.fireKey) {
                    KeyState.releaseLastKey();
                    KeyState.fireKey = false;
                    switch (menuIndex) {
                        case 0: {
                            setState((byte) 33);
                            return;
                        }
                        case 1: {
                            setState((byte) 34);
                            return;
                        }
                        case 2: {
                            // refundTotal sums the decoration price of each placed sprite, looked
                            // up by its layer, plus the full price of every owned pond. Two
                            // decorations of 50 and 80 and one pond of 200 give 330. Both sums are
                            // shorts, so totals past 32767 wrap.
                            short decorationTotal = 0;
                            for (int i = 10;
                                    --i >= 0;) {
                                if (Assets.slotSprites[i] != null) {
                                    decorationTotal += GameData.decorationPrices[Assets.slotSprites[i].layer];
                                }
                            }
                            short pondTotal = 0;
                            for (int i = GameConfig.invCount;
                                    --i >= 0;) {
                                if (Assets.slotOwners[i] != -1) {
                                    pondTotal += GameData.pondPrices[i];
                                }
                            }
                            refundTotal = (short) (decorationTotal + pondTotal);
                            setState((byte) 36);
                            break;
                        }
                        default:
                            break;
                    }
                    return;
                }
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 22);
                    return;
                }
                break;
            }
            // Buys a 350 timer for the rod (screen 31) or the net (screen 32) at
            // GameData.foodPrices, then returns to the rent grid. The rebuilt marks there no
            // longer mark the bought item.
            case 31:
            case 32: {
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState(previousState);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    int tool = 0;
                    switch (screenState) {
                        case 31: {
                            tool = 0;
                            break;
                        }
                        case 32: {
                            tool = 1;
                            break;
                        }
                        default:
                            break;
                    }
                    // The price check runs before any change, so a shortfall leaves both the timer
                    // and money as they were.
                    if (money - GameData.foodPrices[tool] < 0) {
                        showNotEnough(GameData.foodPrices[tool]);
                        return;
                    }
                    switch (screenState) {
                        case 31: {
                            // From the rent grid only a timer of 0 leads here, so each purchase
                            // starts a fresh 350.
                            Assets.rodTimer = 350;
                            break;
                        }
                        case 32: {
                            Assets.netTimer = 350;
                            break;
                        }
                        default:
                            break;
                    }
                    money -= GameData.foodPrices[tool];
                    GameSession.saveRecords(false);
                    setState((byte) 15);
                    return;
                }
                break;
            }
            // Fire buys the boat at the full equipment price or, if it is owned, sells it for
            // half. Both paths save and show a result message whose dismissal returns to the tool
            // grid.
            case 33: {
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState(previousState);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    if (!Assets.hasBoat) {
                        if (money - GameData.equipmentPrices[0] < 0) {
                            showNotEnough(GameData.equipmentPrices[0]);
                            return;
                        }
                        money -= GameData.equipmentPrices[0];
                        Assets.hasBoat = true;
                        descriptionText = AppMain.fonts[89];
                        GameSession.saveRecords(false);
                        setStateWithMenu((byte) 17, null);
                        return;
                    }
                    // A 301-cent boat sells for 150 because of integer division.
                    money += GameData.equipmentPrices[0] / 2;
                    Assets.hasBoat = false;
                    descriptionText = AppMain.fonts[199];
                    GameSession.saveRecords(false);
                    setStateWithMenu((byte) 17, null);
                    return;
                }
                // Up and down switch the highlighting of the boat description drawn by paint.
                if (KeyState.upPressed) {
                    AppMain.repaintNeeded = true;
                    AppMain.fonts[197].setSelected(false);
                    return;
                }
                if (KeyState.downPressed) {
                    AppMain.repaintNeeded = true;
                    AppMain.fonts[197].setSelected(true);
                    return;
                }
                break;
            }
            case 34: {
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState(previousState);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    if (!Assets.hasNet) {
                        if (money - GameData.equipmentPrices[1] < 0) {
                            showNotEnough(GameData.equipmentPrices[1]);
                            return;
                        }
                        money -= GameData.equipmentPrices[1];
                        Assets.hasNet = true;
                        descriptionText = AppMain.fonts[89];
                        GameSession.saveRecords(false);
                        setStateWithMenu((byte) 17, null);
                        return;
                    }
                    money += GameData.equipmentPrices[1] / 2;
                    Assets.hasNet = false;
                    descriptionText = AppMain.fonts[199];
                    GameSession.saveRecords(false);
                    setStateWithMenu((byte) 17, null);
                    return;
                }
                if (KeyState.upPressed) {
                    AppMain.repaintNeeded = true;
                    AppMain.fonts[198].setSelected(false);
                    return;
                }
                if (KeyState.downPressed) {
                    AppMain.repaintNeeded = true;
                    AppMain.fonts[198].setSelected(true);
                    return;
                }
                break;
            }
            case 35: {
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 30);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    if (!Assets.hasTrap) {
                        // If the trap is not owned, the refund counts toward the 199-cent price:
                        // money 50 with refundTotal 330 leaves a balance of 181. The amount passed
                        // to showNotEnough is 199 - refundTotal, so money 50 with refundTotal 100
                        // reports a shortfall of $0.49.
                        if (money + refundTotal - 199 < 0) {
                            showNotEnough((short) (199 - refundTotal));
                            return;
                        }
                        Assets.applyBonus();
                        money += refundTotal;
                        money -= 199;
                        descriptionText = AppMain.fonts[230];
                        setStateWithMenu((byte) 17, null);
                        return;
                    }
                    // If the trap is owned, the bonus is applied as well and the refund plus 99
                    // cents is added, matching the + 99 that paint shows.
                    Assets.applyBonus();
                    money += refundTotal;
                    money += 99;
                    descriptionText = AppMain.fonts[231];
                    setStateWithMenu((byte) 17, null);
                    return;
                }
                if (KeyState.upPressed) {
                    AppMain.repaintNeeded = true;
                    AppMain.fonts[232].setSelected(false);
                    return;
                }
                if (KeyState.downPressed) {
                    AppMain.repaintNeeded = true;
                    AppMain.fonts[232].setSelected(true);
                    return;
                }
                break;
            }
            // Preview of refundTotal; fire moves on to the trap screen 35, and back returns to the
            // tool grid.
            case 36: {
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 30);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    setState((byte) 35);
                    return;
                }
                if (KeyState.upPressed) {
                    AppMain.repaintNeeded = true;
                    AppMain.fonts[234].setSelected(false);
                    return;
                }
                if (KeyState.downPressed) {
                    AppMain.repaintNeeded = true;
                    AppMain.fonts[234].setSelected(true);
                    return;
                }
                break;
            }
            // The hash key leaves only when the last key code differs from
            // GameConfig.deleteKeyCode, so that key falls through to nameBox.handleKeys.
            case 40: {
                if (KeyState.hashKeyHeld && (KeyState.lastKeyCode != GameConfig.deleteKeyCode)) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 26);
                    return;
                }
                // Fire is ignored when the last key code is 53, and that key goes to the name box
                // instead.
                if (KeyState.fireKey && (KeyState.lastKeyCode != 53)) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    if (money - GameData.fishPrices[fishSelected] < 0) {
                        showNotEnough(GameData.fishPrices[fishSelected]);
                        return;
                    }
                    // Once Assets.purchases has reached maxPurchases the fish is not bought.
                    // Message 208 shows, previousState is forced to 1 after setState so that
                    // dismissal returns to the world, and event 6 with text 210 waits in the
                    // queue.
                    if (Assets.purchases < Assets.maxPurchases) {
                        money -= GameData.fishPrices[fishSelected];
                        spentOnFish += GameData.fishPrices[fishSelected];
                        Assets.addFish((byte) fishSelected, nameBox.text);
                        GameSession.saveRecords(false);
                        descriptionText = AppMain.fonts[89];
                        setStateWithMenu((byte) 17, null);
                        return;
                    }
                    KeyState.inputChanged = false;
                    descriptionText = AppMain.fonts[208];
                    setState((byte) 17);
                    previousState = 1;
                    enqueueAction((byte) 6, AppMain.fonts[210]);
                    return;
                }
                // Every other key edits the name.
                nameBox.handleKeys();
                return;
            }
            // Sells the chosen fish; the hash key returns to viewer 19.
            case 41: {
                if (KeyState.hashKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    setState((byte) 19);
                    return;
                }
                if (KeyState.fireKey) {
                    KeyState.fireKey = false;
                    KeyState.releaseLastKey();
                    // The credit is half the species price, scaled by weight over 524288. A
                    // 400-cent species at weight 262144 pays 200 * 262144 / 524288 = 100 cents.
                    int credit = GameData.fishPrices[Assets.fishList[ownedFish].typeIndex] / 2
                            * Assets.fishList[ownedFish].weight / 524288;
                    money += credit;
                    Assets.removeFish(ownedFish);
                    // ownedFish returns to -1, so the viewer reopened by the message picks a fish
                    // afresh.
                    ownedFish = -1;
                    GameSession.saveRecords(false);
                    descriptionText = AppMain.fonts[99];
                    setStateWithMenu((byte) 17, null);
                }
                break;
            }
            // Renaming is confirmed with the hash key, unless the last key code is 53 or
            // deleteKeyHeld is set; other keys edit nameBox.
            case 42: {
                if (KeyState.hashKeyHeld && (KeyState.lastKeyCode != 53) && !KeyState.deleteKeyHeld) {
                    KeyState.hashKeyHeld = false;
                    KeyState.releaseLastKey();
                    Assets.renameFish(Assets.lastFish, nameBox.text, true);
                    GameSession.saveRecords(false);
                    descriptionText = AppMain.fonts[237];
                    setStateWithMenu((byte) 17, null);
                    // previousState is set after setStateWithMenu, so the result message returns
                    // to the world rather than to this screen.
                    previousState = 1;
                    return;
                }
                nameBox.handleKeys();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws the current screen. Screens 1 and 25 draw the world; all others draw over
     * AppMain.paintBackground. Some branches also advance sprite animations or build state that
     * update later reads, such as fishType and popup.
     */
    public static void paint(Graphics g) {
        if ((screenState != 1) && (screenState != 25)) {
            AppMain.paintBackground(g);
        }
        switch (screenState) {
            case 1: {
                if (Assets.worldMap.dirty) {
                    Assets.worldMap.rebuild();
                }
                // While GameSession.busy is set, only the world map is drawn instead of the full
                // world view.
                if (!GameSession.busy) {
                    worldView.paint(g);
                } else {
                    Assets.worldMap.paint(g);
                }
                boolean queueShown = false;
                if (!Assets.eventOpen && !Assets.shopOpen && !Assets.confirmOpen
                        && !Assets.upgradeOpen && !Assets.alertOpen) {
                    // Queue icons stack upward from the bottom-left, 20 pixels apart. While a
                    // slide runs, the loop stops before the newest entry: with three entries it
                    // draws slots 0 and 1 and leaves slot 2 to the slide below.
                    int slot;
                    for (slot = 0; (slot < 10) && (actionQueue[slot].index != -1)
                            && ((queueTime == -1L) || (((slot + 1) < 10) && (actionQueue[slot + 1].index != -1))); slot++) {
                        eventIcon.setFrameIndex(actionQueue[slot].index);
                        eventIcon.setPosition((short) 2, (short) (GameConfig.screenHeight - 2 - (20 * (slot + 1))));
                        eventIcon.paint(g);
                    }
                    // queueShown counts only icons drawn by the loop, not the sliding one.
                    if (slot != 0) {
                        queueShown = true;
                    }
                    // the newest event slides down into its place
                    if (queueTime != -1L) {
                        // The slide lasts 100 ms for each empty slot below 10. For example, with 7
                        // shown, duration = 300 ms, and at elapsed = 150 the icon sits halfway from
                        // the top to its row.
                        long elapsed = Midlet.frameTime - queueTime;
                        long duration = 100L * (10 - slot);
                        if (elapsed > duration) {
                            queueTime = -1L;
                            elapsed = duration;
                        }
                        eventIcon.setFrameIndex(actionQueue[slot].index);
                        eventIcon.setPosition((short) 2, (short) ((GameConfig.screenHeight - 2 - (20 * (slot + 1))) * elapsed / duration));
                        eventIcon.paint(g);
                    }
                }
                // Bottom corners hold GUI frames. With no overlay open, frame 19 goes on the left
                // only when no queue icon took that corner, and frame 7 goes on the right. With an
                // overlay, frame 18 goes on the right, plus frame 20 on the left for the upgrade
                // and alert overlays.
                if (!Assets.shopOpen && !Assets.eventOpen && !Assets.upgradeOpen && !Assets.alertOpen) {
                    if (!queueShown) {
                        guiIcons.setFrameIndex(19);
                        guiIcons.setPosition((short) 0, GameConfig.screenHeight);
                        guiIcons.paint(g);
                    }
                    guiIcons.setFrameIndex(7);
                    guiIcons.setPosition(GameConfig.screenWidth, GameConfig.screenHeight);
                    guiIcons.paint(g);
                } else {
                    guiIcons.setFrameIndex(18);
                    guiIcons.setPosition(GameConfig.screenWidth, GameConfig.screenHeight);
                    guiIcons.paint(g);
                    if (Assets.upgradeOpen || Assets.alertOpen) {
                        guiIcons.setFrameIndex(20);
                        guiIcons.setPosition((short) 0, GameConfig.screenHeight);
                        guiIcons.paint(g);
                        return;
                    }
                }
                return;
            }
            // The price icon row sits one icon height above the menu's baseY.
            case 13: {
                int y = fishMenu.baseY - menuIconSize;
                actionIcon.setFrameIndex(3);
                actionIcon.setPosition((short) (iconX - 19), (short) y);
                actionIcon.paint(g);
                // This is the only assignment of fishType in this class; update reads it when an
                // entry is chosen.
                fishType = (byte) fishMenu.cursor;
                // (39 - Font.lineHeight) >> 1 centres a text line on the 39-pixel icon row; with
                // Font.lineHeight 12 the text starts 13 pixels below the row top. Every price row
                // below uses the same offset.
                Font.drawText(g, "+ " + formatMoney((int) GameData.timeLimits[fishType]), halfWidth + 3, y + (39 - Font.lineHeight >> 1));
                fishMenu.paint(g);
                AppMain.drawSoftkeys(g, 7, 12);
                return;
            }
            // Grid screens draw their title 1.5 lines above gridTop, and a caption picked by a
            // base font index plus menuIndex.
            case 14: {
                AppMain.fonts[86].draw(g, -199, gridTop - Font.lineHeight - (Font.lineHeight >> 1));
                paintGrid(g, AppMain.fonts[168 + menuIndex]);
                AppMain.drawSoftkeys(g, 7, 8);
                return;
            }
            case 15: {
                AppMain.fonts[82].draw(g, -199, gridTop - Font.lineHeight - (Font.lineHeight >> 1));
                paintGrid(g, AppMain.fonts[180 + menuIndex]);
                AppMain.drawSoftkeys(g, 7, 8);
                return;
            }
            case 17: {
                // A textWidth of 0 means the message is not wrapped yet, so it is laid out once,
                // on first paint, to the screen width less four spacings.
                if (descriptionText.textWidth == 0) {
                    descriptionText.layout(GameConfig.screenWidth - (Font.spacing << 2), 0);
                }
                // Centred both ways: x is (screenWidth - textWidth) / 2, and the block starts half
                // its height above mid-screen. Three lines of 12 pixels with halfHeight 104 start
                // at y 86.
                descriptionText.draw(g, GameConfig.screenWidth - descriptionText.textWidth >> 1,
                        halfHeight - (descriptionText.lineCount * Font.lineHeight >> 1), descriptionText.textWidth);
                AppMain.drawSoftkeys(g, -1, 13);
                return;
            }
            // The shortfall text is drawn at the y computed by showNotEnough.
            case 18: {
                messageText.draw(g, GameConfig.screenWidth - messageText.textWidth >> 1, messageY, messageText.textWidth);
                AppMain.drawSoftkeys(g, 9, 10);
                return;
            }
            case 19: {
                // Only indices 0 to 39 are drawn; any other value, -1 included, leaves just the
                // background.
                if (ownedFish >= 0 && ownedFish < 40) {
                    int y = Font.lineHeight >> 1;
                    AppMain.fonts[191].draw(g, -199, y);
                    y += Font.lineHeight;
                    Assets.fishList[ownedFish].label.draw(g, -199, y);
                    // A caught fish uses the kind -1 sprite; any other fish uses the sprite of its
                    // species.
                    currentFishSprite = Assets.fishList[ownedFish].caught
                            ? youngFishSprite : fishSprites[Assets.fishList[ownedFish].typeIndex];
                    y += (maxFishHeight >> 1) + Font.lineHeight;
                    currentFishSprite.setPosition((short) (GameConfig.screenWidth >> 1), (short) y);
                    currentFishSprite.paint(g);
                    // The sprite advances one frame only when more than 70 ms have passed since
                    // the last step, so animation speed does not follow the paint rate.
                    if ((Midlet.frameTime - lastAnimTime) > 70L) {
                        currentFishSprite.advance();
                        lastAnimTime = Midlet.frameTime;
                    }
                    // Arrows use frames 3 and 4 when a move in that direction is possible, and
                    // frames 5 and 6 at the ends.
                    guiIcons.setFrameIndex(ownedFish > Assets.firstVisibleIndex ? 3 : 5);
                    guiIcons.setPosition((short) 0, (short) ((Font.lineHeight << 1) + (maxFishHeight >> 1) + (Font.lineHeight >> 1)));
                    guiIcons.paint(g);
                    guiIcons.setFrameIndex(ownedFish < Assets.lastVisibleIndex ? 4 : 6);
                    guiIcons.setPosition(GameConfig.screenWidth, (short) ((Font.lineHeight << 1) + (maxFishHeight >> 1) + (Font.lineHeight >> 1)));
                    guiIcons.paint(g);
                    if (GameConfig.screenHeight == 116) {
                        y += Font.lineHeight;
                    } else {
                        y += Font.lineHeight << 1;
                    }
                    guiIcons.setFrameIndex(21);
                    guiIcons.setPosition(Font.spacing, (short) y);
                    guiIcons.paint(g);
                    y += 12;
                    int x = (Font.spacing << 1) + 39;
                    // Weight and health are fixed-point with 524288 as full, so 262144 draws a 50
                    // % bar.
                    drawProgressBar(g, x, y, GameConfig.screenWidth - x - Font.spacing, Assets.fishList[ownedFish].weight * 100 / 524288);
                    AppMain.fonts[192].draw(g, x, y - Font.lineHeight);
                    if (GameConfig.screenHeight <= 130) {
                        y += lineHeight >> 1;
                    } else {
                        y += lineHeight;
                    }
                    guiIcons.setFrameIndex(15);
                    guiIcons.setPosition(Font.spacing, (short) y);
                    guiIcons.paint(g);
                    y += 12;
                    x = (Font.spacing << 1) + 39;
                    drawProgressBar(g, x, y, GameConfig.screenWidth - x - Font.spacing, Assets.fishList[ownedFish].health * 100 / 524288);
                    AppMain.fonts[193].draw(g, x, y - Font.lineHeight);
                    // Heights 142 and 149 always take the half step; other heights take it only at
                    // 130 or less.
                    if (GameConfig.screenHeight != 142 && GameConfig.screenHeight != 149) {
                        if (GameConfig.screenHeight <= 130) {
                            y += lineHeight >> 1;
                        } else {
                            y += lineHeight;
                        }
                    } else {
                        y += lineHeight >> 1;
                    }
                    int textX = AppMain.fonts[101].draw(g, Font.spacing, y);
                    // The age figure is the fish's age divided by 86400 in whole units, followed
                    // by font 143.
                    textX = Font.drawText(g, ": " + (Assets.fishList[ownedFish].age / 86400), textX, y) + Font.spacing;
                    AppMain.fonts[143].draw(g, textX, y);
                    AppMain.drawSoftkeys(g, Assets.fishList[ownedFish].caught ? -1 : 102, 8);
                    return;
                }
                break;
            }
            // Status screen: bars for water quality and food over 524288 and for comfort over 840,
            // then the purchase count.
            case 20: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[91].draw(g, -199, y);
                if (compactLayout) {
                    y += Font.lineHeight;
                } else {
                    y += Font.lineHeight << 1;
                }
                guiIcons.setFrameIndex(13);
                guiIcons.setPosition(Font.spacing, (short) y);
                guiIcons.paint(g);
                y += 12;
                int x = (Font.spacing << 1) + 39;
                drawProgressBar(g, x, y, GameConfig.screenWidth - x - Font.spacing, (Assets.waterQuality * 100) / 524288);
                AppMain.fonts[185].draw(g, x, y - Font.lineHeight);
                if (Assets.days > 0) {
                    int textX = AppMain.fonts[209].draw(g, x, y + 15) + Font.spacing;
                    // Below 24, days prints as it is with font 147; from 24 on it prints days / 24
                    // with font 143, so 50 shows as 2.
                    if (Assets.days < 24) {
                        int end = Font.drawText(g, "" + Assets.days, textX, y + 15);
                        AppMain.fonts[147].draw(g, end + Font.spacing, y + 15);
                    } else {
                        int end = Font.drawText(g, "" + (Assets.days / 24), textX, y + 15);
                        AppMain.fonts[143].draw(g, end + Font.spacing, y + 15);
                    }
                }
                y += lineHeight;
                guiIcons.setFrameIndex(14);
                guiIcons.setPosition(Font.spacing, (short) y);
                guiIcons.paint(g);
                y += 12;
                x = (Font.spacing << 1) + 39;
                drawProgressBar(g, x, y, GameConfig.screenWidth - x - Font.spacing, (Assets.foodLevel * 100) / 524288);
                int textX = AppMain.fonts[186].draw(g, x, y - Font.lineHeight);
                if (Assets.bonusHours > 0) {
                    int end = Font.drawText(g, "(" + Assets.bonusHours, textX + Font.spacing, y - Font.lineHeight);
                    Font.drawText(g, ")", AppMain.fonts[147].draw(g, end + Font.spacing, y - Font.lineHeight), y - Font.lineHeight);
                }
                x = (Font.spacing << 1) + 39;
                textX = AppMain.fonts[190].draw(g, x, y + 15) + Font.spacing;
                // The boat and net add the literal text "+10" and "+15" after coinBonus; with
                // coinBonus 5 and both items, the line reads 5+10+15.
                String bonusText = "" + Assets.coinBonus;
                if (Assets.hasBoat) {
                    bonusText += "+10";
                }
                if (Assets.hasNet) {
                    bonusText += "+15";
                }
                textX = Font.drawText(g, bonusText, textX, y + 15) + Font.spacing;
                AppMain.fonts[189].draw(g, textX, y + 15);
                y += lineHeight;
                guiIcons.setFrameIndex(15);
                guiIcons.setPosition(Font.spacing, (short) y);
                guiIcons.paint(g);
                y += 12;
                x = (Font.spacing << 1) + 39;
                // Comfort is decorationComfort plus pondComfort over 840, so a sum of 420 fills
                // half the bar.
                drawProgressBar(g, x, y, GameConfig.screenWidth - x - Font.spacing, ((Assets.decorationComfort + Assets.pondComfort) * 100) / 840);
                AppMain.fonts[187].draw(g, x, y - Font.lineHeight);
                y += lineHeight;
                textX = AppMain.fonts[188].draw(g, Font.spacing, y);
                textX = Font.drawText(g, ": " + Assets.purchases + "/" + Assets.maxPurchases, textX, y) + Font.spacing;
                AppMain.fonts[189].draw(g, textX, y);
                // The left softkey label appears only while Assets.score is positive.
                if (Assets.score > 0) {
                    AppMain.drawSoftkeys(g, 96, 8);
                    return;
                }
                AppMain.drawSoftkeys(g, -1, 8);
                return;
            }
            case 22: {
                AppMain.fonts[80].draw(g, -199, gridTop - Font.lineHeight - (Font.lineHeight >> 1));
                paintGrid(g, AppMain.fonts[82 + menuIndex]);
                AppMain.drawSoftkeys(g, 7, 78);
                return;
            }
            // Event box over the middle half of the screen, with its 20-pixel icon centred just
            // above the frame's top edge.
            case 24: {
                drawFrame(g, Font.spacing, (GameConfig.screenHeight >> 2) - (Font.spacing << 1),
                        GameConfig.screenWidth - (Font.spacing << 1),
                        GameConfig.screenHeight >> 1);
                eventIcon.setFrameIndex(eventIconFrame);
                eventIcon.setPosition((short) (GameConfig.screenWidth - 20 >> 1),
                        (short) ((GameConfig.screenHeight >> 2) - (Font.spacing << 1) - 20));
                eventIcon.paint(g);
                // drawHighlighted uses the highlight state that update switches with up and down.
                eventText.drawHighlighted(g, Font.spacing << 1, GameConfig.screenHeight >> 2);
                AppMain.drawSoftkeys(g, -1, 13);
                return;
            }
            // The fish picker keeps the world on screen and only adds softkeys.
            case 25: {
                if (Assets.worldMap.dirty) {
                    Assets.worldMap.rebuild();
                }
                worldView.paint(g);
                AppMain.drawSoftkeys(g, 7, 12);
                return;
            }
            // Species browser: title, framed fish box, arrows, name and description.
            case 26: {
                AppMain.fonts[168].draw(g, -199, Font.lineHeight >> 1);
                // fishY is the centre of the fish box under the title; with Font.lineHeight 12 and
                // maxFishHeight 50 it is 24 + 25 + 6 = 55.
                short fishY = (short) ((Font.lineHeight << 1) + (maxFishHeight >> 1) + (Font.lineHeight >> 1));
                drawFrame(g, Font.spacing << 2, fishY - (maxFishHeight >> 1), GameConfig.screenWidth - (Font.spacing << 3), maxFishHeight);
                currentFishSprite = fishSprites[fishSelected];
                long elapsed = Midlet.frameTime - lastSwitchTime;
                // slide between the previous and the newly selected fish
                if (elapsed < 250L) {
                    // On a 240-pixel screen at 125 ms, moving right puts the old fish at 60 and
                    // the new one at 180; moving left mirrors this to 180 and 60. When the
                    // previous and selected species are the same, nothing is repositioned.
                    if (previousFish < fishSelected) {
                        // Over 250 ms the old fish slides out and the new one slides in from the
                        // side matching the direction. The x positions scale linearly with
                        // elapsed/250.
                        fishSprites[previousFish].setPosition((short) ((GameConfig.screenWidth >> 1) - (GameConfig.screenWidth >> 1) * elapsed / 250L), fishY);
                        fishSprites[previousFish].paint(g);
                        currentFishSprite.setPosition((short) (GameConfig.screenWidth - (GameConfig.screenWidth >> 1) * elapsed / 250L), fishY);
                    } else if (previousFish > fishSelected) {
                        fishSprites[previousFish].setPosition((short) ((GameConfig.screenWidth >> 1) + (GameConfig.screenWidth >> 1) * elapsed / 250L), fishY);
                        fishSprites[previousFish].paint(g);
                        currentFishSprite.setPosition((short) ((GameConfig.screenWidth >> 1) * elapsed / 250L), fishY);
                    }
                } else {
                    currentFishSprite.setPosition((short) (GameConfig.screenWidth >> 1), fishY);
                }
                currentFishSprite.paint(g);
                // The lock mark waits until the slide is over, so it never sits on a moving fish.
                if (fishLocked && (elapsed > 250L)) {
                    guiIcons.setFrameIndex(8);
                    guiIcons.setPosition((short) (GameConfig.screenWidth >> 1), fishY);
                    guiIcons.paint(g);
                }
                if ((Midlet.frameTime - lastAnimTime) > 70L) {
                    currentFishSprite.advance();
                    lastAnimTime = Midlet.frameTime;
                }
                guiIcons.setFrameIndex(fishSelected > 0 ? 3 : 5);
                guiIcons.setPosition((short) 0, (short) ((Font.lineHeight << 1) + (maxFishHeight >> 1) + (Font.lineHeight >> 1)));
                guiIcons.paint(g);
                guiIcons.setFrameIndex(fishSelected + 1 < GameConfig.kindCount ? 4 : 6);
                guiIcons.setPosition(GameConfig.screenWidth, (short) ((Font.lineHeight << 1) + (maxFishHeight >> 1) + (Font.lineHeight >> 1)));
                guiIcons.paint(g);
                int y = (Font.lineHeight << 1) + maxFishHeight + Font.lineHeight;
                AppMain.fonts[103 + fishSelected].draw(g, -199, y);
                if (GameConfig.screenHeight > 142) {
                    y += Font.lineHeight + (Font.lineHeight >> 1);
                    AppMain.fonts[148].draw(g, Font.spacing, y);
                }
                y += Font.lineHeight;
                fishDescription.drawHighlighted(g, Font.spacing, y);
                AppMain.drawSoftkeys(g, fishLocked ? 4 : 7, 8);
                return;
            }
            // Decorations: title, name, wave image, arrows and the price row.
            case 27: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[171].draw(g, -199, y);
                y += Font.lineHeight;
                AppMain.fonts[225 + levelIndex].draw(g, -199, y);
                // Built on the first paint after update clears it. It is scaled by half the screen
                // height over the image height in whole steps and centred horizontally above the
                // price row.
                if (popup == null) {
                    popup = new WaveImage(Assets.typeImages[levelIndex], (byte) levelIndex,
                            (GameConfig.screenHeight >> 1) / Assets.typeImages[levelIndex].getHeight(),
                            Assets.waveRepeat, GameConfig.screenWidth - Assets.typeImages[levelIndex].getWidth() >> 1,
                            GameConfig.screenHeight - (Font.lineHeight << 1) - 39);
                }
                popup.draw(g, 0, 0);
                guiIcons.setFrameIndex(levelIndex > 0 ? 3 : 5);
                guiIcons.setPosition((short) 0, (short) (GameConfig.screenHeight >> 1));
                guiIcons.paint(g);
                guiIcons.setFrameIndex(levelIndex + 1 < Assets.typeImages.length ? 4 : 6);
                guiIcons.setPosition(GameConfig.screenWidth, (short) (GameConfig.screenHeight >> 1));
                guiIcons.paint(g);
                short cost = GameData.decorationPrices[levelIndex];
                // Below 142 pixels only the price text is drawn, near the bottom. A screen of
                // exactly 142 gets the icon row here and on screens 29 and 40, but the text-only
                // form on screens 28 and 33 to 35, whose test is <= 142.
                if (GameConfig.screenHeight < 142) {
                    Font.drawText(g, "- " + formatMoney((int) cost), halfWidth - (Font.spacing << 2), GameConfig.screenHeight - (Font.lineHeight << 1));
                } else {
                    int iconY = y + ((GameConfig.screenHeight >> 1) + (Font.lineHeight << 1));
                    actionIcon.setPosition((short) (iconX - 19), (short) iconY);
                    actionIcon.paint(g);
                    Font.drawText(g, "- " + formatMoney((int) cost), halfWidth + 3, iconY + (39 - Font.lineHeight >> 1));
                }
                AppMain.drawSoftkeys(g, 31, 12);
                return;
            }
            // Pond browser; the image is centred in a band of Assets.pondHeight under the name.
            case 28: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[170].draw(g, -199, y);
                y += Font.lineHeight;
                AppMain.fonts[200 + pondIndex].draw(g, -199, y);
                Image pondImage = Assets.pondImages[pondIndex];
                g.drawImage(pondImage, GameConfig.screenWidth - pondImage.getWidth() >> 1,
                        y + Font.lineHeight + (Assets.pondHeight - pondImage.getHeight() >> 1), 0);
                // An owned pond gets the mark and a + half-price amount, matching what fire pays
                // back in update.
                boolean owned = Assets.slotOwners[pondIndex] != -1;
                if (owned) {
                    guiIcons.setFrameIndex(8);
                    guiIcons.setPosition((short) (GameConfig.screenWidth >> 1), (short) (y + Font.lineHeight + (Assets.pondHeight >> 1)));
                    guiIcons.paint(g);
                }
                guiIcons.setFrameIndex(pondIndex > 0 ? 3 : 5);
                guiIcons.setPosition((short) 0, (short) (y + (Assets.pondHeight >> 1)));
                guiIcons.paint(g);
                guiIcons.setFrameIndex(pondIndex + 1 < GameConfig.invCount ? 4 : 6);
                guiIcons.setPosition(GameConfig.screenWidth, (short) (y + (Assets.pondHeight >> 1)));
                guiIcons.paint(g);
                short buyPrice = GameData.pondPrices[pondIndex];
                if (GameConfig.screenHeight <= 142) {
                    Font.drawText(g, (owned ? "+" : "-") + formatMoney(owned ? buyPrice / 2 : (int) buyPrice),
                            halfWidth - (Font.spacing << 1), GameConfig.screenHeight - (Font.lineHeight << 1));
                } else {
                    int iconY = y + (Assets.pondHeight + Font.lineHeight);
                    actionIcon.setPosition((short) (iconX - 19), (short) iconY);
                    actionIcon.paint(g);
                    Font.drawText(g, (owned ? "+ " : "- ") + formatMoney(owned ? buyPrice / 2 : (int) buyPrice),
                            halfWidth + 3, iconY + (39 - Font.lineHeight >> 1));
                }
                AppMain.drawSoftkeys(g, owned ? 102 : 31, 12);
                return;
            }
            // Upgrade browser; the sprite, the owned mark and both arrows share one y.
            case 29: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[169].draw(g, -199, y);
                y += Font.lineHeight;
                AppMain.fonts[220 + upgradeIndex].draw(g, -199, y);
                y += 40 + Font.lineHeight;
                Assets.upgradeSprites[upgradeIndex].setPosition((short) (GameConfig.screenWidth >> 1), (short) y);
                Assets.upgradeSprites[upgradeIndex].paint(g);
                boolean owned = Assets.upgradeOwned[upgradeIndex];
                if (owned) {
                    guiIcons.setFrameIndex(8);
                    guiIcons.setPosition((short) (GameConfig.screenWidth >> 1), (short) y);
                    guiIcons.paint(g);
                }
                guiIcons.setFrameIndex(upgradeIndex > 0 ? 3 : 5);
                guiIcons.setPosition((short) 0, (short) y);
                guiIcons.paint(g);
                guiIcons.setFrameIndex(upgradeIndex + 1 < GameConfig.lifeCount ? 4 : 6);
                guiIcons.setPosition(GameConfig.screenWidth, (short) y);
                guiIcons.paint(g);
                short upgradeBuyPrice = GameData.upgradePrices[upgradeIndex];
                if (GameConfig.screenHeight < 142) {
                    Font.drawText(g, (owned ? "+ " : "- ") + formatMoney(owned ? upgradeBuyPrice / 2 : (int) upgradeBuyPrice),
                            halfWidth - (Font.spacing << 2), GameConfig.screenHeight - (Font.lineHeight << 1));
                } else {
                    int iconY = y + (20 + Font.lineHeight);
                    actionIcon.setPosition((short) (iconX - 19), (short) iconY);
                    actionIcon.paint(g);
                    Font.drawText(g, (owned ? "+ " : "- ") + formatMoney(owned ? upgradeBuyPrice / 2 : (int) upgradeBuyPrice),
                            halfWidth + 3, iconY + (39 - Font.lineHeight >> 1));
                }
                AppMain.drawSoftkeys(g, owned ? 102 : 31, 12);
                return;
            }
            case 30: {
                AppMain.fonts[87].draw(g, -199, gridTop - Font.lineHeight - (Font.lineHeight >> 1));
                paintGrid(g, AppMain.fonts[174 + menuIndex]);
                AppMain.drawSoftkeys(g, 7, 8);
                return;
            }
            // Rent purchase: boxSprite frame 0 or 1, the fixed + 350 that update sets as the
            // timer, then the price.
            case 31:
            case 32: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[207].draw(g, -199, y);
                y += Font.lineHeight << 1;
                int tool = 0;
                if (screenState == 31) {
                    tool = 0;
                } else if (screenState == 32) {
                    tool = 1;
                }
                boxSprite.setFrameIndex(tool);
                boxSprite.setPosition((short) (iconX - (boxSprite.frameWidth >> 1)), (short) y);
                boxSprite.paint(g);
                Font.drawText(g, "+ 350", halfWidth + 3, y + (boxSprite.frameHeight - Font.lineHeight >> 1));
                y += Font.lineHeight + boxSprite.frameHeight;
                actionIcon.setFrameIndex(3);
                actionIcon.setPosition((short) (iconX - 19), (short) y);
                actionIcon.paint(g);
                Font.drawText(g, "- " + formatMoney(GameData.foodPrices[tool]), halfWidth + 3, y + (39 - Font.lineHeight >> 1));
                AppMain.drawSoftkeys(g, 31, 12);
                return;
            }
            // Boat screen: title font 196 or 195 by ownership, the item image, the owned mark, the
            // description wrapped in initGame, and the price row.
            case 33: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[Assets.hasBoat ? 196 : 195].draw(g, -199, y);
                y += Font.lineHeight;
                AppMain.fonts[174].draw(g, -199, y);
                y += Font.lineHeight;
                actionIcon.setFrameIndex(1);
                actionIcon.setPosition((short) (GameConfig.screenWidth - 39 >> 1), (short) y);
                actionIcon.paint(g);
                if (Assets.hasBoat) {
                    guiIcons.setFrameIndex(8);
                    guiIcons.setPosition((short) (GameConfig.screenWidth >> 1), (short) (y + 19));
                    guiIcons.paint(g);
                }
                y += 39 + Font.lineHeight;
                AppMain.fonts[148].draw(g, Font.spacing, y);
                y += Font.lineHeight;
                AppMain.fonts[197].drawHighlighted(g, Font.spacing, y);
                if (GameConfig.screenHeight <= 142) {
                    Font.drawText(g, (Assets.hasBoat ? "+ " : "- ")
                            + formatMoney(Assets.hasBoat ? GameData.equipmentPrices[0] / 2 : GameData.equipmentPrices[0]),
                            halfWidth - (Font.spacing << 2), GameConfig.screenHeight - (Font.lineHeight << 1));
                } else {
                    // On taller screens the price row follows the wrapped description, placed by
                    // its textHeight.
                    y += AppMain.fonts[197].textHeight;
                    actionIcon.setFrameIndex(0);
                    actionIcon.setPosition((short) (iconX - 19), (short) y);
                    actionIcon.paint(g);
                    Font.drawText(g, (Assets.hasBoat ? "+ " : "- ")
                            + formatMoney(Assets.hasBoat ? GameData.equipmentPrices[0] / 2 : GameData.equipmentPrices[0]),
                            halfWidth + 3, y + (39 - Font.lineHeight >> 1));
                }
                AppMain.drawSoftkeys(g, Assets.hasBoat ? 102 : 31, 12);
                return;
            }
            case 34: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[Assets.hasNet ? 196 : 195].draw(g, -199, y);
                y += Font.lineHeight;
                AppMain.fonts[175].draw(g, -199, y);
                y += Font.lineHeight;
                actionIcon.setFrameIndex(1);
                actionIcon.setPosition((short) (GameConfig.screenWidth - 39 >> 1), (short) y);
                actionIcon.paint(g);
                if (Assets.hasNet) {
                    guiIcons.setFrameIndex(8);
                    guiIcons.setPosition((short) (GameConfig.screenWidth >> 1), (short) (y + 19));
                    guiIcons.paint(g);
                }
                y += 39 + Font.lineHeight;
                AppMain.fonts[148].draw(g, Font.spacing, y);
                y += Font.lineHeight;
                AppMain.fonts[198].drawHighlighted(g, Font.spacing, y);
                if (GameConfig.screenHeight <= 142) {
                    Font.drawText(g, (Assets.hasNet ? "+ " : "- ")
                            + formatMoney(Assets.hasNet ? GameData.equipmentPrices[1] / 2 : GameData.equipmentPrices[1]),
                            halfWidth - (Font.spacing << 2), GameConfig.screenHeight - (Font.lineHeight << 1));
                } else {
                    y += AppMain.fonts[198].textHeight;
                    actionIcon.setFrameIndex(0);
                    actionIcon.setPosition((short) (iconX - 19), (short) y);
                    actionIcon.paint(g);
                    Font.drawText(g, (Assets.hasNet ? "+ " : "- ")
                            + formatMoney(Assets.hasNet ? GameData.equipmentPrices[1] / 2 : GameData.equipmentPrices[1]),
                            halfWidth + 3, y + (39 - Font.lineHeight >> 1));
                }
                AppMain.drawSoftkeys(g, Assets.hasNet ? 102 : 31, 12);
                return;
            }
            // The trap screen uses the fixed 199 and 99 amounts that screen 35 charges and pays in
            // update.
            case 35: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[Assets.hasTrap ? 196 : 195].draw(g, -199, y);
                y += Font.lineHeight;
                AppMain.fonts[176].draw(g, -199, y);
                y += Font.lineHeight;
                actionIcon.setFrameIndex(1);
                actionIcon.setPosition((short) (GameConfig.screenWidth - 39 >> 1), (short) y);
                actionIcon.paint(g);
                if (Assets.hasTrap) {
                    guiIcons.setFrameIndex(8);
                    guiIcons.setPosition((short) (GameConfig.screenWidth >> 1), (short) (y + 19));
                    guiIcons.paint(g);
                }
                y += 39 + Font.lineHeight;
                AppMain.fonts[148].draw(g, Font.spacing, y);
                y += Font.lineHeight;
                AppMain.fonts[232].drawHighlighted(g, Font.spacing, y);
                if (GameConfig.screenHeight <= 142) {
                    Font.drawText(g, (Assets.hasTrap ? "+ " : "- ") + formatMoney(Assets.hasTrap ? 99 : 199),
                            halfWidth - (Font.spacing << 2), GameConfig.screenHeight - (Font.lineHeight << 1));
                } else {
                    y += AppMain.fonts[232].textHeight;
                    actionIcon.setFrameIndex(0);
                    actionIcon.setPosition((short) (iconX - 19), (short) y);
                    actionIcon.paint(g);
                    Font.drawText(g, (Assets.hasTrap ? "+ " : "- ") + formatMoney(Assets.hasTrap ? 99 : 199),
                            halfWidth + 3, y + (39 - Font.lineHeight >> 1));
                }
                AppMain.drawSoftkeys(g, Assets.hasTrap ? 102 : 31, 12);
                return;
            }
            // Preview of refundTotal as worked out when cell 2 of the tool grid was chosen.
            case 36: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[233].draw(g, -199, y);
                y += Font.lineHeight << 1;
                AppMain.fonts[234].drawHighlighted(g, Font.spacing, y);
                y += AppMain.fonts[234].textHeight;
                actionIcon.setPosition((short) (iconX - 19), (short) y);
                actionIcon.paint(g);
                Font.drawText(g, "+ " + formatMoney((int) refundTotal), halfWidth + 3, y + (39 - Font.lineHeight >> 1));
                AppMain.drawSoftkeys(g, 0, 12);
                return;
            }
            // Buy screen: species name, animated sprite, name box and price.
            case 40: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[183].draw(g, -199, y);
                y += Font.lineHeight;
                AppMain.fonts[103 + fishSelected].draw(g, -199, y);
                currentFishSprite = fishSprites[fishSelected];
                y += (maxFishHeight >> 1) + Font.lineHeight;
                currentFishSprite.setPosition((short) (GameConfig.screenWidth >> 1), (short) y);
                currentFishSprite.paint(g);
                if ((Midlet.frameTime - lastAnimTime) > 70L) {
                    currentFishSprite.advance();
                    lastAnimTime = Midlet.frameTime;
                }
                y += (maxFishHeight >> 1) + (Font.lineHeight >> 1);
                AppMain.fonts[184].draw(g, -199, y);
                y += Font.lineHeight * 3 / 2;
                nameBox.paint(g, GameConfig.screenWidth >> 2, y, true);
                short buyPrice = GameData.fishPrices[fishSelected];
                if (GameConfig.screenHeight < 142) {
                    Font.drawText(g, "- " + formatMoney((int) buyPrice), halfWidth - (Font.spacing << 2), GameConfig.screenHeight - (Font.lineHeight << 1));
                } else {
                    int iconY = y + (Font.lineHeight << 1);
                    actionIcon.setPosition((short) (iconX - 19), (short) iconY);
                    actionIcon.paint(g);
                    Font.drawText(g, "- " + formatMoney((int) buyPrice), halfWidth + 3, iconY + (39 - Font.lineHeight >> 1));
                }
                AppMain.drawSoftkeys(g, 31, 12);
                return;
            }
            // Sell preview. The credit uses the same formula as update, so the amount shown is
            // what fire pays.
            case 41: {
                int y = Font.lineHeight >> 1;
                AppMain.fonts[194].draw(g, -199, y);
                y += Font.lineHeight;
                Assets.fishList[ownedFish].label.draw(g, -199, y);
                currentFishSprite = fishSprites[Assets.fishList[ownedFish].typeIndex];
                y += (maxFishHeight >> 1) + Font.lineHeight;
                currentFishSprite.setPosition((short) (GameConfig.screenWidth >> 1), (short) y);
                currentFishSprite.paint(g);
                if ((Midlet.frameTime - lastAnimTime) > 70L) {
                    currentFishSprite.advance();
                    lastAnimTime = Midlet.frameTime;
                }
                y += Font.lineHeight << 1;
                int credit = GameData.fishPrices[Assets.fishList[ownedFish].typeIndex] / 2
                        * Assets.fishList[ownedFish].weight / 524288;
                actionIcon.setPosition((short) (iconX - 19), (short) y);
                actionIcon.paint(g);
                Font.drawText(g, "+ " + formatMoney(credit), halfWidth + 3, y + (39 - Font.lineHeight >> 1));
                AppMain.drawSoftkeys(g, 102, 12);
                break;
            }
            // Screen 42 shows the young fish sprite with the species text of Assets.lastFish.
            case 42: {
                // The young sprite is small, so the rows around it step only 4 pixels beyond a
                // line; the name box sits 1.5 lines under the prompt.
                int y = Font.lineHeight >> 1;
                AppMain.fonts[238].draw(g, -199, y);
                y += Font.lineHeight;
                AppMain.fonts[103 + Assets.lastFish].draw(g, -199, y);
                currentFishSprite = youngFishSprite;
                y += 4 + Font.lineHeight;
                currentFishSprite.setPosition((short) (GameConfig.screenWidth >> 1), (short) y);
                currentFishSprite.paint(g);
                if ((Midlet.frameTime - lastAnimTime) > 70L) {
                    currentFishSprite.advance();
                    lastAnimTime = Midlet.frameTime;
                }
                y += 4 + (Font.lineHeight >> 1);
                AppMain.fonts[184].draw(g, -199, y);
                y += Font.lineHeight * 3 / 2;
                nameBox.paint(g, GameConfig.screenWidth >> 2, y, true);
                AppMain.drawSoftkeys(g, -1, 13);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Draws a two-ring border around the box, grown by 2 pixels on each side: an inner ring in the
     * first colour and an outer ring one pixel further out in the second. Each ring's edges stop
     * short of its corners, and single points fill in the corner one pixel inward, which bevels
     * them.
     */
    private static void drawFrame(Graphics g, int x, int y, int width, int height) {
        x -= 2;
        y -= 2;
        width += 4;
        height += 4;
        g.setColor(3421236);
        g.drawLine(x, y - 1, x + width - 1, y - 1);
        g.drawLine(x, y + height, x + width - 1, y + height);
        g.drawLine(x - 1, y, x - 1, y + height - 1);
        g.drawLine(x + width, y, x + width, y + height - 1);
        g.drawLine(x, y, x, y);
        g.drawLine(x, y + height - 1, x, y + height - 1);
        g.drawLine(x + width - 1, y, x + width - 1, y);
        g.drawLine(x + width - 1, y + height - 1, x + width - 1, y + height - 1);
        g.setColor(16776975);
        g.drawLine(x - 1, y - 2, x + width, y - 2);
        g.drawLine(x - 1, y + height + 1, x + width, y + height + 1);
        g.drawLine(x - 2, y - 1, x - 2, y + height);
        g.drawLine(x + width + 1, y - 1, x + width + 1, y + height);
        g.drawLine(x - 1, y - 1, x - 1, y - 1);
        g.drawLine(x - 1, y + height, x - 1, y + height);
        g.drawLine(x + width, y - 1, x + width, y - 1);
        g.drawLine(x + width, y + height, x + width, y + height);
    }

    /**
     * Opens an event on screen 24, with its text wrapped to the event box, and stops any queue
     * slide. Both callers pass the screen they are on, which is also what setState records as
     * previousState when moving to 24, so closing the event returns there.
     */
    private static void beginAction(Slot action, byte returnState) {
        queueTime = -1L;
        previousState = returnState;
        previousMenu = null;
        eventText = action.item;
        eventIconFrame = action.index;
        eventText.layout(GameConfig.screenWidth - (Font.spacing << 2) - Font.spacing,
                (GameConfig.screenHeight >> 1) - (Font.spacing << 2));
        // Font.activeSprite is pointed at the medal sprite before the event text is drawn.
        Font.activeSprite = medalIcon;
        setStateWithMenu((byte) 24, null);
        AppMain.repaintNeeded = true;
    }

    /**
     * Appends to the first empty slot and restarts the slide timer. Entries stay contiguous from
     * slot 0 because removal in update shifts the rest forward. With all 10 slots full, the new
     * event is dropped and the timer is left alone.
     */
    public static void enqueueAction(byte index, Font item) {
        int i = 0;
        while ((i < 10) && (actionQueue[i].index != -1)) {
            i++;
        }
        if (i < 10) {
            queueTime = Midlet.frameTime;
            actionQueue[i].index = index;
            actionQueue[i].item = item;
        }
    }

    /**
     * Lays out a grid for the sprite's sequence. It first tries a layout with room for a scroll
     * bar; if all rows fit, it repeats the layout without that room. It then centres the grid and
     * resets the cursor and scroll to the first cell.
     */
    private static void setupGrid(Sprite sprite) {
        gridSprite = sprite;
        itemCount = sprite.sequence.length;
        cellWidth = gridSprite.frameWidth;
        cellHeight = gridSprite.frameHeight;
        scrollRow = 0;
        cursorCol = 0;
        cursorRow = 0;
        menuIndex = 0;
        // The scroll bar gets a quarter of a cell width, but never less than 6 pixels.
        if ((scrollBarSpace = (byte) (cellWidth >> 2)) < 6) {
            scrollBarSpace = 6;
        }
        int availableWidth = GameConfig.screenWidth - (cellWidth >> 1) - scrollBarSpace;
        int availableHeight = GameConfig.screenHeight - (Font.lineHeight << 1)
                - (Font.lineHeight << 1) - (Font.lineHeight << 1);
        // Columns and rows use a pitch of one cell plus a quarter-cell gap, and the height
        // calculation leaves six text lines free.
        colCount = availableWidth / (cellWidth + (cellWidth >> 2));
        visibleRows = availableHeight / (cellHeight + (cellHeight >> 2));
        // rowCount rounds up: 6 items in 4 columns give 2 rows, the second holding lastRowItems =
        // 2.
        rowCount = itemCount / colCount + ((itemCount % colCount) > 0 ? 1 : 0);
        if (visibleRows > rowCount) {
            visibleRows = rowCount;
        }
        // A single row with spare columns narrows to the item count, so the grid centres on its
        // cells.
        if ((rowCount == 1) && (colCount > itemCount)) {
            colCount = itemCount;
        }
        // The width drops the trailing gap and adds the bar space.
        gridWidth = colCount * (cellWidth + (cellWidth >> 2)) - (cellWidth >> 2) + scrollBarSpace;
        gridHeight = visibleRows * (cellHeight + (cellHeight >> 2)) - (cellHeight >> 2);
        // everything fits: lay the grid out again without room for a scroll bar
        if (visibleRows >= rowCount) {
            availableWidth = GameConfig.screenWidth - (cellWidth >> 1);
            availableHeight = GameConfig.screenHeight - (Font.lineHeight << 1)
                    - (Font.lineHeight << 1) - (Font.lineHeight << 1);
            colCount = availableWidth / (cellWidth + (cellWidth >> 2));
            visibleRows = availableHeight / (cellHeight + (cellHeight >> 2));
            rowCount = itemCount / colCount + ((itemCount % colCount) > 0 ? 1 : 0);
            if (visibleRows > rowCount) {
                visibleRows = rowCount;
            }
            if ((rowCount == 1) && (colCount > itemCount)) {
                colCount = itemCount;
            }
            gridWidth = colCount * (cellWidth + (cellWidth >> 2)) - (cellWidth >> 2);
            gridHeight = visibleRows * (cellHeight + (cellHeight >> 2)) - (cellHeight >> 2);
        }
        lastRowItems = itemCount % colCount;
        // Worked through for a 240 by 320 screen, 39-pixel cells, Font.lineHeight 12 and 6 items:
        // pitch 48, 4 columns and 2 rows that fit. The second pass gives gridWidth 183, gridHeight
        // 87, gridLeft 28 and gridTop (320 - 12 - 87) / 2 = 110.
        gridLeft = GameConfig.screenWidth - gridWidth >> 1;
        gridTop = GameConfig.screenHeight - Font.lineHeight - gridHeight >> 1;
        gridRight = gridLeft + gridWidth - 4;
        // Marks from the previous grid are dropped; callers that mark cells do so after this call.
        ownedMarks = null;
    }

    /**
     * Draws the visible rows with marks and the cursor box, adds a scroll bar when rows exceed the
     * visible count, and draws the caption between two rules under the grid.
     */
    private static void paintGrid(Graphics g, Font item) {
        // scrollRow follows the cursor only as far as needed to keep its row visible, so the view
        // scrolls only when the cursor leaves it.
        if (cursorRow < scrollRow) {
            scrollRow = cursorRow;
        }
        if (cursorRow > (scrollRow + visibleRows - 1)) {
            scrollRow = cursorRow - visibleRows + 1;
        }
        for (int row = 0; row < visibleRows; row++) {
            int index = scrollRow + row;
            for (int col = 0; col < colCount; col++) {
                // Cells are numbered row by row, so a partial last row stops at itemCount.
                int i = index * colCount + col;
                if (i >= itemCount) {
                    break;
                }
                short x = (short) (gridLeft + col * (cellWidth + (cellWidth >> 2)));
                short y = (short) (gridTop + row * (cellHeight + (cellHeight >> 2)));
                gridSprite.setFrameIndex(i);
                gridSprite.setPosition(x, y);
                gridSprite.paint(g);
                // The mark sits at the cell position plus 19, the middle of a 39-pixel cell.
                if (ownedMarks != null && ownedMarks[i]) {
                    guiIcons.setFrameIndex(8);
                    guiIcons.setPosition((short) (x + 19), (short) (y + 19));
                    guiIcons.paint(g);
                }
                // The cursor is two nested rectangles, 2 and 1 pixels outside the cell, in two
                // colours.
                if ((index == cursorRow) && (col == cursorCol)) {
                    g.setColor(11197951);
                    g.drawRect(x - 2, y - 2, cellWidth + 4, cellHeight + 4);
                    g.setColor(52428);
                    g.drawRect(x - 1, y - 1, cellWidth + 2, cellHeight + 2);
                }
            }
        }
        // Thumb offset and length are proportional to scrollRow and visibleRows over rowCount.
        // With 39-pixel cells and 2 of 4 rows visible the bar is 87 pixels long, and scrollRow 1
        // places a 43-pixel thumb 22 pixels down.
        if (visibleRows < rowCount) {
            int barHeight = cellHeight * visibleRows + (cellHeight >> 2) * (visibleRows - 1);
            g.setColor(13421580);
            g.drawLine(gridRight + 1, gridTop, gridRight + 1, gridTop + barHeight);
            g.setColor(16776975);
            g.drawLine(gridRight + 2, gridTop, gridRight + 2, gridTop + barHeight);
            g.fillRect(gridRight, gridTop + 1 + barHeight * scrollRow / rowCount, 2, barHeight * visibleRows / rowCount);
            g.setColor(13421580);
            g.fillRect(gridRight + 2, gridTop + 1 + barHeight * scrollRow / rowCount, 2, barHeight * visibleRows / rowCount);
        }
        g.setColor(11197951);
        g.drawLine(gridLeft, gridTop + gridHeight + (Font.lineHeight >> 1),
                gridLeft + gridWidth, gridTop + gridHeight + (Font.lineHeight >> 1));
        g.drawLine(gridLeft, gridTop + gridHeight + Font.lineHeight + (Font.lineHeight >> 1),
                gridLeft + gridWidth, gridTop + gridHeight + Font.lineHeight + (Font.lineHeight >> 1));
        int y = gridTop + gridHeight + (Font.lineHeight >> 1);
        // On the main grid's cell 3 the caption shifts left by eight spacings to leave room for
        // the balance printed after it.
        int offset = screenState == 22 && menuIndex == 3 ? Font.spacing << 3 : 0;
        int x = item.draw(g, GameConfig.screenWidth - item.width - offset >> 1, y);
        if (screenState == 22 && menuIndex == 3) {
            Font.drawText(g, ": " + formatMoney((int) money), x, y);
        }
    }

    /**
     * Applies at most one direction per call, checked in the order up, down, left, right, then
     * recomputes menuIndex from row and column. Left from column 0 wraps to the end of the
     * previous row, and right past the last column wraps to the start of the next. On a partial
     * last row, right stops at its last item.
     */
    private static void moveCursor() {
        boolean changed = false;
        if (KeyState.upPressed) {
            KeyState.upPressed = false;
            if (cursorRow > 0) {
                cursorRow--;
                changed = true;
            }
        } else if (KeyState.downPressed) {
            KeyState.downPressed = false;
            if (cursorRow + 1 < rowCount) {
                cursorRow++;
                changed = true;
            }
            // Moving down into a shorter last row pulls the column back onto its last item. With 6
            // items in 4 columns, down from row 0, column 3 ends at column 1, menuIndex 5.
            if ((cursorRow == (rowCount - 1)) && (lastRowItems > 0) && (cursorCol >= lastRowItems)) {
                cursorCol = lastRowItems - 1;
                changed = true;
            }
        } else if (KeyState.leftPressed) {
            KeyState.leftPressed = false;
            if (cursorCol > 0) {
                cursorCol--;
                changed = true;
            } else if (cursorRow - 1 >= 0) {
                cursorRow--;
                cursorCol = colCount - 1;
                changed = true;
            }
        } else if (KeyState.rightPressed) {
            KeyState.rightPressed = false;
            if ((cursorRow == (rowCount - 1)) && (lastRowItems > 0)) {
                if ((cursorCol + 1) < lastRowItems) {
                    cursorCol++;
                    changed = true;
                }
            } else if (cursorCol + 1 < colCount) {
                cursorCol++;
                changed = true;
            } else if (cursorRow + 1 < rowCount) {
                cursorRow++;
                cursorCol = 0;
                changed = true;
            }
        }
        if (changed) {
            menuIndex = cursorRow * colCount + cursorCol;
            if (menuIndex < 0) {
                menuIndex = 0;
                cursorCol = 0;
            }
            if (menuIndex >= itemCount) {
                menuIndex = itemCount;
                cursorCol = itemCount % colCount - 1;
            }
        }
    }

    // value is in cents
    private static String formatMoney(int value) {
        // Splits cents into whole units and a two-digit remainder, so 1234 gives $12.34 and 5
        // gives $0.05.
        return "$" + (value / 100) + "." + (value % 100 < 10 ? "0" : "") + (value % 100) + "";
    }

    /**
     * Draws a bar of 8-pixel tiles: a left cap, width / 8 - 2 body tiles and a right cap. Body
     * tile i gets the fill frame when (i + 1) * 100 / count <= percent, so width 100 gives count
     * 10 and 50 % fills tiles 0 to 4. Widths under 24 give no body tiles, and the division is
     * never reached.
     */
    private static void drawProgressBar(Graphics g, int x, int y, int width, int percent) {
        int count = (width / 8) - 2;
        x += 8;
        guiIcons.setFrameIndex(9);
        guiIcons.setPosition((short) x, (short) y);
        guiIcons.paint(g);
        guiIcons.setFrameIndex(10);
        for (int i = 0; i < count; i++) {
            guiIcons.setPosition((short) x, (short) y);
            guiIcons.paint(g);
            if (((i + 1) * 100) / count <= percent) {
                guiIcons.setFrameIndex(12);
                guiIcons.paint(g);
                guiIcons.setFrameIndex(10);
            }
            x += 8;
        }
        guiIcons.setFrameIndex(11);
        guiIcons.setPosition((short) x, (short) y);
        guiIcons.paint(g);
    }

    /**
     * Draws a 15-pixel background strip behind a label: a left cap, width / 7 + 1 tiles of 7
     * pixels and a right cap, then the label at the given point.
     */
    public static void drawLabel(Graphics g, Font label, int x, int y) {
        int barX = x;
        // barY centres the strip on the text line; with Font.lineHeight 12 it starts one pixel
        // above y.
        int barY = y - (15 - Font.lineHeight >> 1);
        guiIcons.setFrameIndex(0);
        guiIcons.setPosition((short) barX, (short) barY);
        guiIcons.paint(g);
        guiIcons.setFrameIndex(1);
        int count = (label.width / 7) + 1;
        for (int j = 0; j < count; j++) {
            guiIcons.setPosition((short) barX, (short) barY);
            guiIcons.paint(g);
            barX += 7;
        }
        guiIcons.setFrameIndex(2);
        guiIcons.setPosition((short) barX, (short) barY);
        guiIcons.paint(g);
        label.draw(g, x, y);
    }

    /**
     * Takes the item's price, not the shortfall, and the message shows price - money, so a
     * 250-cent item with money 100 reads $1.50. screenState is set directly, leaving
     * previousState, activeMenu and the grid cursor untouched, while savedState keeps the screen
     * to return to.
     */
    private static void showNotEnough(short deficit) {
        savedState = screenState;
        messageText = new Font("");
        messageText.append(AppMain.fonts[90]);
        messageText.append(new Font(" " + formatMoney(deficit - money)));
        // The message is centred vertically from its wrapped line count times Font.lineHeight.
        messageY = messageText.layout(GameConfig.screenWidth - (Font.spacing << 2), 0) * Font.lineHeight;
        messageY = GameConfig.screenHeight - messageY >> 1;
        screenState = 18;
    }

    /**
     * Returns to the screen saved by showNotEnough and replays its fire press at once through
     * update, so the purchase that failed is tried again. With no saved screen it does nothing.
     */
    public final void resumeState() {
        if (savedState != -1) {
            KeyState.fireKey = true;
            setState(savedState);
            savedState = -1;
            update();
        }
    }
}
