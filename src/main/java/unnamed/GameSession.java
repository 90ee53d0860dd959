/*
 * Runs the online ranking and profile screens. Each frame, updateScreen handles input and paint
 * draws according to a numeric screen state, while network actions are posted by a background
 * thread. startRequest serialises the action into requestBody, sets pendingAction and busy, and
 * starts a fresh worker. run posts the body, and parseResponse fills the shared entry arrays,
 * avatar sheet and notice fields. Once busy clears, updateScreen turns status and replyCode into
 * the next screen or alert. Every field is static and shared between the UI thread and the worker,
 * and the player profile and avatar sheet persist in two record stores through loadRecords and
 * saveRecords.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import phone.Midlet;

public final class GameSession implements Runnable {

	private static String serverUrl = AppMain.ratingsUrl;
	/**
	 * Written as the first int of every request body, ahead of the action code.
	 */
	private static int protocolVersion = 14;
	/**
	 * Sent in the trailer of every request, together with scoreBase, providerCode, version,
	 * regionId and turnCount.
	 */
	public static int clientLevel = 0;
	public static int scoreBase = 100;
	/**
	 * Defaults to 1 and is replaced in initMenus only when the Provider-Code property parses as an
	 * int.
	 */
	private static int providerCode = 1;
	/**
	 * Rank number of the first received row. parseResponse stores the server value plus one, so
	 * buildRows labels the rows rankOffset, rankOffset + 1, and so on.
	 */
	private static int rankOffset;
	/**
	 * Number of ranking rows received, capped at 10. The rows sit in indices 1..entryCount of the
	 * entry arrays.
	 */
	private static int entryCount;
	/**
	 * The open connection of the request in flight, published by run so that closeConnection can
	 * close it from the UI thread.
	 */
	private static HttpConnection connection;
	/**
	 * Action code of the request in flight or waiting to be handled. Zero means none, and
	 * updateScreen clears it after showing the result.
	 */
	private static int pendingAction;
	/**
	 * Request outcome: 0 success, 110 connection error, 120 cancelled, 130 timed out, 140
	 * unreadable response, 150 saved game failed to load. A nonzero server result read in run is
	 * stored here as well.
	 */
	private static int status;
	/**
	 * First int of the response body, read by parseResponse. It picks the follow-up screen when
	 * status is 0.
	 */
	private static int replyCode;
	private static byte[] requestBody;
	private static byte[] responseBody;
	/**
	 * True from startRequest until the current worker finishes or closeConnection runs. While it
	 * is set, updateScreen shows the waiting screen.
	 */
	public static boolean busy;
	/**
	 * Start time of the request in flight. Zero disables the timeout check, which fires after
	 * REQUEST_TIMEOUT_MS (120 seconds).
	 */
	private static long requestStartTime;
	private static final long REQUEST_TIMEOUT_MS = 120000L;
	/**
	 * Screen to return to when an alert or the notice dialog is dismissed, paired with currentMenu
	 * and the cursor in menuSelection.
	 */
	private static byte pendingScreen = 100;
	private static MenuList currentMenu;
	private static byte menuSelection;
	/**
	 * Screen the ranking list returns to on the hash key, set together with currentMenu and
	 * menuSelection before the request starts.
	 */
	private static byte savedState;
	/**
	 * Label with the player's name. paint rebuilds it from entryNames[0] whenever it is null.
	 */
	private static Font headerText;
	private static Font titleSprite;
	private static Font logoSprite;
	/**
	 * Name, password and number fields. focusIndex runs from 0 to inputFields.length, and the
	 * extra value focuses the music option row below the fields.
	 */
	private static TextInput[] inputFields;
	private static int focusIndex;
	/**
	 * Defaults for the login form, copied from the stored profile by loadRecords when it holds an
	 * id. A savedNumber of -1 means no number.
	 */
	private static String savedName = "";
	private static short savedNumber = -1;
	private static boolean musicOn = true;
	private static MenuList optionMenu;
	/**
	 * Current screen code from 100 to 110; the case labels in updateScreen and paint give their
	 * roles.
	 */
	private static byte screenState = 100;
	private static MenuList activeMenu;
	private static MenuList mainMenu;
	private static MenuList messageMenu;
	private static MenuList alertMenu;
	private static MenuList choiceMenu;
	private static MenuList rankMenu;
	private static Font[] sprites;
	/**
	 * The most recently started worker. run writes its results to shared state only while it is
	 * still this instance.
	 */
	private static GameSession worker;
	/**
	 * Set by generic network failures. It lets the hash key on the alert screen ask the platform
	 * to open a fixed address.
	 */
	private static boolean retryPending;
	/**
	 * Frame time of the last cursor move. Held up or down keys repeat at most every 300 ms.
	 */
	private static long lastTapTime;
	/**
	 * The entry arrays share an index: 0 is the local player and 1..10 hold received ranking rows.
	 * The arrays of length 1 only hold the local player. entryScores stores an avatar frame index
	 * for each entry.
	 */
	private static String[] entryNames = new String[11];
	private static String[] entryPasswords = new String[1];
	private static short[] entryNumbers = new short[11];
	private static boolean[] entrySoundOn = new boolean[1];
	private static int[] entryIds = new int[11];
	private static int[] entryScores = new int[11];
	private static int[] entryLevels = new int[11];
	private static int[] entryCoins = new int[11];
	private static int[] entryFlagBits = new int[11];
	private static boolean[] entryUnlocked = new boolean[1];
	private static boolean[] entryLoaded = new boolean[1];
	/**
	 * Index of the local entry. resetState sets it to 0 and loadRecords reads it from the profile
	 * record. Request building and parsing index through it, while saveRecords and updateScreen
	 * use index 0 directly.
	 */
	private static int selectedEntry;
	/**
	 * Sent with every request and replaced when the server sends a new avatar sheet. It is
	 * persisted in the profile record.
	 */
	private static int regionId;
	/**
	 * Raw sheet bytes, kept only until they are decoded or stored.
	 */
	private static byte[] avatarBytes;
	/**
	 * Sheet of avatarCount frames, each avatarWidth by avatarHeight, laid out left to right and
	 * then row by row. The grid offers frames 1 to avatarCount - 1.
	 */
	private static Image avatarImage;
	private static int avatarWidth;
	private static int avatarHeight;
	private static int avatarCount;
	/**
	 * Sent with every request. parseResponse resets it to 0 after any successful reply other than
	 * the best-players actions.
	 */
	public static int turnCount = 0;
	/**
	 * Four ints persisted with the profile. resetState sets them to 0, 1, 2, 3.
	 */
	private static int[] slotOrder = new int[4];
	private static String noticeLink = "";
	private static String noticeText = "";
	private static Font messageText;
	/**
	 * noticePending allows the notice dialog once per run. noticeFollowed is persisted, so a link
	 * already opened stays hidden until the server sends a different pair.
	 */
	private static boolean noticePending = true;
	/**
	 * True while the notice dialog or its alert is up. It suspends the network polling at the top
	 * of updateScreen.
	 */
	private static boolean dialogOpen;
	private static boolean noticeFollowed;
	/**
	 * First ranking row shown. updateScreen moves it freely and paint clamps it into range.
	 */
	private static int scrollOffset;
	/**
	 * Per row, the rank, name and level labels, with the row's medal bits in rowFlags. buildRows
	 * builds them.
	 */
	private static Font[][] scoreRows;
	private static int[] rowFlags;
	/**
	 * 1-based frame index under the grid cursor. paint recomputes it from pageRow and pageColumn
	 * on every frame.
	 */
	private static int selectedAvatar = 1;
	private static int pageRow;
	private static int pageColumn;
	private static int firstVisibleRow;
	/**
	 * Grid dimensions produced by computeLayout. They start at 1 so the division by pageColumns in
	 * updateScreen works before the first layout.
	 */
	private static int pageRows = 1;
	private static int pageColumns = 1;
	private static int visibleRows = 1;
	private static int gridLeft;
	private static int gridTop;
	private static int scrollBarX;

	private GameSession() {}

	/**
	 * Must run before updateScreen or paint, since both dereference the menus and fields built
	 * here. It also takes the shared font table from AppMain.
	 */
	public static void initMenus() {
		sprites = AppMain.fonts;

		String providerStr = Midlet.instance.getAppProperty("Provider-Code");
		// A missing or non-numeric Provider-Code property leaves providerCode at 1. Any parse
		// exception is ignored.
		if (providerStr != null && providerStr != "") {
			try {
				providerCode = Integer.parseInt(providerStr);
			} catch (Exception e) {}
		}

		// A worker instance exists before any request. startRequest replaces it with a new one for
		// each request.
		worker = new GameSession();

		// Main menu
		activeMenu = mainMenu = new MenuList(new Font[] {
			sprites[45], sprites[46], sprites[47], sprites[48], sprites[49], sprites[50], sprites[51]
		});

		// Ranking menu
		rankMenu = new MenuList(new Font[] {
			sprites[75], sprites[76], sprites[77]
		});
		rankMenu.select(sprites[50]);
		rankMenu.setScroll(-2);

		// With the trial expired, items 0, 1, 2 and 4 are disabled and the cursor goes to the
		// first enabled item from 3. fonts[70] is laid out first to the screen width less both
		// margins, then to its own measured width.
		if (AppMain.trialExpired) {
			mainMenu.disableItem(0);
			mainMenu.disableItem(1);
			mainMenu.disableItem(2);
			mainMenu.disableItem(4);
			mainMenu.findEnabled(3);
			AppMain.fonts[70].layout(GameConfig.screenWidth - (Font.spacing<<1), 0);
			AppMain.fonts[70].layout(AppMain.fonts[70].textWidth, 0);
		} else if (entryIds[0] != 0) {
			mainMenu.disableItem(0);
			mainMenu.findEnabled(1);
		}
		mainMenu.setScroll(-2);

		// Message menu
		messageMenu = new MenuList(new Font[] { sprites[12] });
		messageMenu.select(sprites[52]);
		messageMenu.setScroll(-2);

		// Alert menu
		alertMenu = new MenuList(new Font[] { sprites[13] });
		alertMenu.setScroll(-2);

		// Choice menu
		choiceMenu = new MenuList(new Font[] { sprites[9], sprites[10] });
		choiceMenu.setScroll(-2);

		logoSprite = sprites[54];

		// Login text inputs
		inputFields = new TextInput[3];
		inputFields[0] = new TextInput(savedName, GameConfig.screenWidth >> 1, 8, false);
		inputFields[1] = new TextInput("", GameConfig.screenWidth >> 1, 8, false);
		// The number field is prefilled only for a positive savedNumber. The -1 default leaves it
		// empty.
		String numStr = savedNumber > 0 ? new StringBuffer().append("").append(savedNumber).toString() : "";
		inputFields[2] = new TextInput(numStr, Font.lineHeight * 3, 2, true);

		// Options menu
		optionMenu = new MenuList(new Font[] { sprites[74] });
		// The option row has two frames, and frame 1 shows music off. Toggling in the login form
		// sets musicOn to whether the new frame is 0.
		optionMenu.setFrames(0, new Font[] { sprites[71], sprites[72] });
		if (!musicOn) {
			optionMenu.setFrame(0, 1);
		}

		System.gc();
	}

	/**
	 * Changes the active screen and its menu.
	 */
	private static void setScreen(byte screen, MenuList menu) {
		screenState = screen;
		activeMenu = menu;
	}

	/**
	 * Main update loop for the ranking/profiles screen.
	 * Dispatches based on current screen state (login, ranking list, avatar view, input).
	 */
	public static void updateScreen() {
		boolean hashPressed;
		// The hash key is consumed once per frame, and its state is kept in hashPressed for the
		// rest of this call.
		if ((hashPressed = KeyState.hashKeyHeld)) {
			KeyState.hashKeyHeld = false;
		}

		// Show the link dialog sent by the server once
		if (!dialogOpen) {
			// The notice dialog appears only when no request is running or unhandled and both link
			// and text are non-empty. It saves the current screen so dismissing it returns there.
			if (noticePending && !noticeFollowed && !busy && status == 0
				&& !noticeLink.equals("")
				&& !noticeText.equals("")) {
				KeyState.releaseLastKey();
				currentMenu = activeMenu;
				pendingScreen = screenState;
				messageText = new Font(new StringBuffer()
					.append(noticeText).append(" ").append(noticeLink).toString());
				messageText.layout(GameConfig.screenWidth - (Font.spacing << 1), 0);
				messageText.layout(messageText.textWidth, 0);
				setScreen((byte) 109, null);
				dialogOpen = true;
				noticePending = false;
				return;
			} else if (busy) {
				setScreen((byte) 104, messageMenu);
				messageMenu.findEnabled(0);
				if (requestStartTime != 0L
					&& System.currentTimeMillis() - requestStartTime > REQUEST_TIMEOUT_MS) {
					requestStartTime = 0L;
					status = 130;
					closeConnection();
				}
			} else if (pendingAction != 0) {
				boolean switchToAlert = true;
				if (status != 0) {
					if (status == 120) {
						alertMenu.select(sprites[58]);
					} else if (status == 150) {
						alertMenu.select(sprites[68]);
					} else {
						alertMenu.select(sprites[53]);
						retryPending = true;
					}
					alertMenu.setScroll(-2);
					// A failed registration or login (actions 10 and 11) forgets the player id and
					// its name label.
					if (pendingAction == 10 || pendingAction == 11) {
						entryIds[0] = 0;
						headerText = null;
					}
					pendingScreen = 100;
					currentMenu = mainMenu;
					menuSelection = (byte) 0;
				} else {
					// replyCode holds the first int of the response body and selects which
					// follow-up screen to show.
					switch (replyCode) {
						// Success: actions 60 and 70 show a confirmation alert, and ranking
						// actions open the list directly without an alert. Any other action
						// returns to the main menu silently.
						case 0:
							if (pendingAction == 60) {
								alertMenu.select(sprites[69]);
								alertMenu.setScroll(-2);
								pendingScreen = 100;
								currentMenu = mainMenu;
							} else if (pendingAction == 70) {
								alertMenu.select(sprites[59]);
								alertMenu.setScroll(-2);
								pendingScreen = 100;
								currentMenu = mainMenu;
							} else if (pendingAction != 80 && pendingAction != 82
								&& pendingAction != 83 && pendingAction != 81
								&& pendingAction != 84 && pendingAction != 85) {
								if (pendingAction == 90 || pendingAction == 91) {
									setScreen((byte) 103, null);
									switchToAlert = false;
									if (avatarImage == null) {
										loadRecords(true);
									}
									buildRows();
								} else {
									setScreen((byte) 100, mainMenu);
									switchToAlert = false;
								}
							} else {
								setScreen((byte) 103, null);
								switchToAlert = false;
								if (avatarImage == null) {
									loadRecords(true);
								}
								buildRows();
							}
							break;
						// Reply 10 shows its alert and, when an id is held, disables registration.
						// After the alert it opens the avatar grid at frame 1, or returns to the
						// main menu if no sheet could be loaded.
						case 10:
							alertMenu.select(sprites[60]);
							alertMenu.setScroll(-2);
							if (avatarImage == null) {
								loadRecords(true);
							}
							if (entryIds[0] != 0) {
								mainMenu.disableItem(0);
								mainMenu.findEnabled(1);
								if (avatarImage != null) {
									computeLayout();
									pendingScreen = 102;
									currentMenu = null;
									selectedAvatar = 1;
								} else {
									pendingScreen = 100;
									currentMenu = mainMenu;
								}
								headerText = new Font(entryNames[0]);
							}
							break;
						case 20:
							mainMenu.disableItem(0);
							mainMenu.findEnabled(1);
							alertMenu.select(sprites[61]);
							alertMenu.setScroll(-2);
							pendingScreen = 100;
							currentMenu = mainMenu;
							if (entryIds[0] != 0) {
								headerText = new Font(entryNames[0]);
							}
							break;
						// Reply 40 drops the player id, and the alert then leads back to the login
						// form.
						case 40:
							alertMenu.select(sprites[62]);
							alertMenu.setScroll(-2);
							pendingScreen = 101;
							currentMenu = null;
							entryIds[0] = 0;
							headerText = null;
							break;
						case 110:
						case 120:
							KeyState.releaseLastKey();
							// Reply codes 110 and 120 start a ranking request (action 90) at once,
							// without showing an alert.
							startRequest(90);
							return;
						case 210:
							alertMenu.select(sprites[63]);
							alertMenu.setScroll(-2);
							pendingScreen = 100;
							currentMenu = mainMenu;
							break;
					}
				}
				// Clearing pendingAction here stops the same result from being handled again on
				// the next frame.
				if (switchToAlert) {
					setScreen((byte) 105, alertMenu);
				}
				pendingAction = 0;
				replyCode = 0;
				status = 0;
			}
		}

		// Handle menu key input
		boolean fireHit = false;
		if (activeMenu != null) {
			// The fire key is consumed here and remembered as fireHit for the screen handlers
			// below.
			if ((fireHit = KeyState.fireKey)) {
				KeyState.fireAction = false;
				KeyState.fireKey = false;
				// released, so a '5' that picked a menu item is not typed into the next screen
				KeyState.releaseLastKey();
				AppMain.repaintNeeded = true;
			} else if (KeyState.downPressed) {
				// Holding a direction key repeats at most every 300 ms. With frames at 0, 100 and
				// 350 ms after a move, only the 350 ms frame moves again. A directional key ends
				// the frame.
				if (Midlet.frameTime - lastTapTime > 300L) {
					lastTapTime = Midlet.frameTime;
					activeMenu.moveDown();
					AppMain.repaintNeeded = true;
				}
				return;
			} else if (KeyState.upPressed) {
				if (Midlet.frameTime - lastTapTime > 300L) {
					lastTapTime = Midlet.frameTime;
					activeMenu.moveUp();
					AppMain.repaintNeeded = true;
				}
				return;
			}
			// With no direction key this frame, the throttle resets so the next press moves
			// immediately.
			lastTapTime = 0L;
		}

		switch (screenState) {
			case 100: // Main ranking screen
				if (fireHit) {
					// Items that need a registered player fall back to the login form when
					// entryIds[0] is 0.
					switch (mainMenu.cursor) {
						case 0:
							setScreen((byte) 101, null);
							return;
						case 1:
							KeyState.releaseLastKey();
							if (avatarImage == null) loadRecords(true);
							if (entryIds[0] != 0) {
								if (avatarImage != null) {
									computeLayout();
									// Puts the grid cursor on the stored avatar. For
									// entryScores[0] = 7 and pageColumns = 3, pageRow = 6 / 3 = 2
									// and pageColumn = 6 % 3 = 0. Without a decodable sheet, the
									// main menu stays.
									pageRow = ((selectedAvatar = entryScores[0]) - 1) / pageColumns;
									pageColumn = (selectedAvatar - 1) % pageColumns;
									setScreen((byte) 102, null);
									return;
								}
							} else {
								setScreen((byte) 101, null);
								return;
							}
							break;
						case 2:
							if (entryIds[0] != 0) {
								// The profile is stored before its progress is sent as action 20.
								// The list title and the return point to this menu item are set
								// for after the reply.
								saveRecords(false);
								titleSprite = sprites[51];
								startRequest(20);
								savedState = (byte) 100;
								currentMenu = mainMenu;
								menuSelection = (byte) mainMenu.cursor;
								return;
							}
							setScreen((byte) 101, null);
							return;
						case 3:
							if (entryIds[0] != 0) {
								setScreen((byte) 107, choiceMenu);
								choiceMenu.select(sprites[64]);
								choiceMenu.setScroll(-2);
								choiceMenu.findEnabled(0);
								return;
							}
							setScreen((byte) 101, null);
							return;
						case 4:
							if (entryIds[0] != 0) {
								setScreen((byte) 106, choiceMenu);
								choiceMenu.select(sprites[65]);
								choiceMenu.setScroll(-2);
								choiceMenu.findEnabled(0);
								return;
							}
							setScreen((byte) 101, null);
							return;
						case 5:
							// Opens the best-players menu. Its three items start actions 82, 83
							// and 80.
							setScreen((byte) 110, rankMenu);
							return;
						case 6:
							if (entryIds[0] != 0) {
								startRequest(90);
								savedState = (byte) 100;
								currentMenu = mainMenu;
								menuSelection = (byte) mainMenu.cursor;
								titleSprite = sprites[51];
								return;
							}
							setScreen((byte) 101, null);
							return;
						case 7:
							if (entryIds[0] != 0) {
								setScreen((byte) 106, choiceMenu);
								choiceMenu.select(sprites[65]);
								choiceMenu.setScroll(-2);
								choiceMenu.findEnabled(0);
								return;
							}
							setScreen((byte) 101, null);
							break;
					}
					return;
				} else if (hashPressed) {
					AppMain.setScreen(AppMain.STATE_MENU, AppMain.mainMenu);
					mainMenu.findEnabled(0);
					return;
				}
				break;

			case 101: // Login/profile creation screen
				int i = inputFields.length;
				// Every field is visited, but only the focused one receives keys.
				while (--i >= 0) {
					if (focusIndex == i) {
						inputFields[i].handleKeys();
					}
				}
				if (KeyState.upPressed) {
					KeyState.upPressed = false;
					// Focus wraps over inputFields.length + 1 positions. With three fields, up
					// from 0 goes to 3 (the option row), and down from 3 goes to 0.
					if (--focusIndex < 0) {
						focusIndex = inputFields.length;
						return;
					}
				} else if (KeyState.downPressed) {
					KeyState.downPressed = false;
					if (++focusIndex > inputFields.length) {
						focusIndex = 0;
						return;
					}
				} else if (KeyState.fireAction || KeyState.leftPressed || KeyState.rightPressed) {
					KeyState.fireAction = false;
					KeyState.leftPressed = false;
					KeyState.rightPressed = false;
					KeyState.fireKey = false;
					KeyState.releaseLastKey();
					// Fire, left or right on the option row toggles music. On a text field these
					// keys are just consumed.
					if (focusIndex == inputFields.length) {
						musicOn = optionMenu.nextFrame(0) == 0;
						return;
					}
				} else if (KeyState.fireKey) {
					KeyState.fireKey = false;
					KeyState.releaseLastKey();
					// Name and password must be 3 to 8 characters and the number 1 or 2
					// characters. For example, a two-letter name fails and shows the alert that
					// leads back here.
					if (inputFields[0].text.length() >= 3 && inputFields[0].text.length() <= 8
						&& inputFields[1].text.length() >= 3 && inputFields[1].text.length() <= 8
						&& inputFields[2].text.length() >= 1 && inputFields[2].text.length() <= 2) {
						try {
							// A number that does not parse is stored as -1 rather than rejecting
							// the form.
							savedNumber = Short.parseShort(inputFields[2].text);
						} catch (Exception e) {
							savedNumber = -1;
						}
						// When a profile is already registered, its entry is reset before the new
						// credentials replace it.
						if (entryIds[0] != 0) {
							GameScreen.resetPointer();
							resetEntry();
						}
						entryNames[0] = inputFields[0].text;
						entryPasswords[0] = inputFields[1].text;
						entryNumbers[0] = savedNumber;
						entrySoundOn[0] = musicOn;
						entryIds[0] = 0;
						startRequest(11);
						return;
					}
					KeyState.releaseLastKey();
					alertMenu.select(sprites[66]);
					alertMenu.setScroll(-2);
					pendingScreen = 101;
					currentMenu = null;
					setScreen((byte) 105, alertMenu);
					return;
				} else if ((hashPressed) && KeyState.lastKeyCode != GameConfig.deleteKeyCode) {
					setScreen((byte) 100, mainMenu);
					return;
				}
				break;

			case 102: // Avatar grid view
				if (KeyState.upPressed) {
					KeyState.upPressed = false;
					if (pageRow > 0) {
						pageRow--;
					}
				} else if (KeyState.downPressed) {
					KeyState.downPressed = false;
					// The cursor is bounded by the grid size. selectedAvatar follows from it in
					// paint, which also clamps the final partial row.
					if (pageRow + 1 < pageRows) {
						pageRow++;
					}
				} else if (KeyState.leftPressed) {
					KeyState.leftPressed = false;
					if (pageColumn > 0) {
						pageColumn--;
					}
				} else if (KeyState.rightPressed) {
					KeyState.rightPressed = false;
					if (pageColumn + 1 < pageColumns) {
						pageColumn++;
					}
				}
				if (KeyState.fireKey || KeyState.fireAction || KeyState.starPressed) {
					KeyState.starPressed = false;
					KeyState.fireAction = false;
					KeyState.fireKey = false;
					KeyState.releaseLastKey();
					// The choice is the frame computed by the last paint. It is stored locally and
					// then sent as action 40.
					entryScores[0] = selectedAvatar;
					startRequest(40);
					return;
				} else if (hashPressed) {
					setScreen((byte) 100, mainMenu);
					mainMenu.findEnabled(1);
					return;
				}
				break;

			case 103: // Ranking list screen
				if (KeyState.upPressed) {
					KeyState.upPressed = false;
					// Scrolling is unbounded here; paint clamps scrollOffset against the received
					// row count.
					scrollOffset--;
				} else if (KeyState.downPressed) {
					KeyState.downPressed = false;
					scrollOffset++;
				}
				if (hashPressed) {
					setScreen(savedState, currentMenu);
					if (currentMenu != null) {
						currentMenu.findEnabled(menuSelection);
						return;
					}
				}
				break;

			case 104: // Network request screen
				if (fireHit) {
					closeConnection();
					return;
				}
				break;

			case 105: // Error alert screen
				// With retryPending, the hash key asks the platform to open a fixed address, and a
				// true result stops the main loop. Fire returns to the screen saved before the
				// alert.
				if (hashPressed && retryPending) {
					KeyState.hashKeyHeld = false;
					KeyState.releaseLastKey();
					retryPending = false;
					if (Midlet.requestPlatform("http://wap.gameportal.example/gprsjava/")) {
						Midlet.stopLoop();
						return;
					}
					break;
				} else if (fireHit) {
					setScreen(pendingScreen, currentMenu);
					if (currentMenu != null) {
						currentMenu.findEnabled(menuSelection);
					}
					dialogOpen = false;
					retryPending = false;
					break;
				}
				break;

			case 106: // Load confirmation screen
				if (fireHit) {
					// Cursor 0 confirms the load (action 70). The star key confirms without
					// reading the cursor. menuSelection 4 brings the main menu back to this item
					// afterwards.
					if (choiceMenu.cursor == 0) {
						startRequest(70);
						menuSelection = (byte) 4;
						return;
					}
					setScreen((byte) 100, mainMenu);
					return;
				} else if (KeyState.fireKey || KeyState.starPressed) {
					KeyState.starPressed = false;
					KeyState.fireKey = false;
					startRequest(70);
					menuSelection = (byte) 4;
					return;
				} else if (hashPressed) {
					setScreen((byte) 100, mainMenu);
					return;
				}
				break;

			case 107: // Save confirmation screen
				if (fireHit) {
					// Same flow as the load confirmation, sending action 60 and returning to item
					// 3.
					if (choiceMenu.cursor == 0) {
						startRequest(60);
						menuSelection = (byte) 3;
						return;
					}
					setScreen((byte) 100, mainMenu);
					return;
				} else if (KeyState.fireKey || KeyState.starPressed) {
					KeyState.starPressed = false;
					KeyState.fireKey = false;
					startRequest(60);
					menuSelection = (byte) 3;
					return;
				} else if (hashPressed) {
					setScreen((byte) 100, mainMenu);
					return;
				}
				break;

			case 109: // Confirmation dialog screen
				// Hash dismisses the notice. Fire marks it followed and hands the link to the
				// platform.
				if (hashPressed) {
					dialogOpen = false;
					setScreen(pendingScreen, currentMenu);
					return;
				} else if (KeyState.fireKey) {
					KeyState.fireKey = false;
					dialogOpen = false;
					noticeFollowed = true;
					saveRecords(false);
					// noticeFollowed is set and saved before leaving, so this link dialog is not
					// shown again for the same link.
					if (Midlet.requestPlatform(noticeLink)) {
						Midlet.stopLoop();
						return;
					}
					setScreen(pendingScreen, currentMenu);
					return;
				} else break;

			case 110: // Ranking menu (best players list)
				if (fireHit) {
					switch (rankMenu.cursor) {
						case 0:
							startRequest(82);
							break;
						case 1:
							startRequest(83);
							break;
						case 2:
							startRequest(80);
							break;
						default:
							ImageCache.log("Best players: unknown action");
							break;
					}
					// After the reply, the list returns to this menu with the same item selected
					// and uses the best-players title.
					savedState = (byte) 110;
					currentMenu = rankMenu;
					menuSelection = (byte) rankMenu.cursor;
					titleSprite = sprites[50];
					return;
				} else if (hashPressed) {
					setScreen((byte) 100, mainMenu);
					return;
				}
				break;
		}
	}

	/**
	 * Paints the current ranking/profiles screen.
	 * Layout varies by screenState (login, ranking list, avatar view).
	 */
	public static void paint(Graphics graphics) {
		switch (screenState) {
			case 100: // Main ranking screen with player info
				// The shift in the centering formulas below binds looser than the subtraction, so
				// screenWidth - w >> 1 means (screenWidth - w) / 2.
				mainMenu.setScroll(-2);
				if (entryIds[0] != 0) {
					if (headerText == null) {
						headerText = new Font(entryNames[0]);
					}
					if (!AppMain.trialExpired) {
						headerText.draw(graphics,
							GameConfig.screenWidth - headerText.width >> 1,
							Font.lineHeight >> 1);
					}
					if (avatarImage == null) {
						loadRecords(true);
					}
					if (avatarImage != null && !AppMain.trialExpired) {
						// Frame lookup in the sheet: with avatarWidth 24, a sheet 96 wide and
						// index 5, x = 120 % 96 = 24 and y = (120 / 96) * avatarHeight =
						// avatarHeight.
						int avatarX = GameConfig.screenWidth - avatarWidth >> 1;
						int avatarY = Font.lineHeight << 1;
						GameCanvas.drawRegion(graphics, avatarImage,
							avatarWidth * entryScores[0] % avatarImage.getWidth(),
							avatarWidth * entryScores[0] / avatarImage.getWidth() * avatarHeight,
							avatarWidth, avatarHeight, 0, avatarX, avatarY);
						graphics.setColor(11197951);
						graphics.drawRect(avatarX - 2, avatarY - 2, avatarWidth + 4, avatarHeight + 4);
						graphics.setColor(52428);
						graphics.drawRect(avatarX - 1, avatarY - 1, avatarWidth + 2, avatarHeight + 2);
						// Counts the set bits among 0..4 so the medal row can be centred. Flags
						// 0b10110 give three medals, starting at (screenWidth - 3 * (frameWidth +
						// 1)) / 2.
						int medalCount = 0;
						int m;
						for (m = 5; --m >= 0;) {
							if ((1 & entryFlagBits[selectedEntry] >> m) == 1) {
								medalCount++;
							}
						}
						int medalStartX = GameConfig.screenWidth - medalCount * (GameScreen.medalIcon.frameWidth + 1) >> 1;
						int iconOffset = 0;
						for (m = 0; m < 5; m++) {
							if ((1 & entryFlagBits[selectedEntry] >> m) == 1) {
								GameScreen.medalIcon.setFrameIndex((byte) m);
								GameScreen.medalIcon.setPosition(
									(short) (medalStartX + iconOffset * (GameScreen.medalIcon.frameWidth + 1)),
									(short) (avatarY + avatarHeight));
								GameScreen.medalIcon.paint(graphics);
								iconOffset++;
							}
						}
					}
					int infoHeight = (Font.lineHeight << 1) + avatarHeight;
					// Centres the menu in the space left below the name line and avatar, then
					// offsets it by that header height.
					mainMenu.baseY = (short) ((GameConfig.screenHeight - infoHeight - mainMenu.getContentHeight() - Font.lineHeight - 1 >> 1) + infoHeight);
				}
				if (AppMain.trialExpired) {
					AppMain.fonts[70].draw(graphics,
						GameConfig.screenWidth - AppMain.fonts[70].textWidth >> 1,
						Font.spacing, GameConfig.screenWidth - (Font.spacing << 1));
				}
				mainMenu.paint(graphics);
				AppMain.drawSoftkeys(graphics, 7, 8);
				return;

			case 101: // Login/profile creation screen
				sprites[45].draw(graphics,
					GameConfig.screenWidth - sprites[45].width >> 1,
					Font.lineHeight >> 1);
				// Each field takes three line heights. Its label sits at startY + k * lineHeight
				// and the field itself contentHeight below. The music option row follows the third
				// field.
				int lineHeight = Font.lineHeight * 3;
				int contentHeight = Font.lineHeight + (Font.lineHeight >> 2);
				int startY = GameConfig.screenHeight - (inputFields.length * lineHeight + contentHeight) >> 1;
				sprites[56].draw(graphics,
					GameConfig.screenWidth - sprites[56].width >> 1, startY);
				sprites[57].draw(graphics,
					GameConfig.screenWidth - sprites[57].width >> 1, startY + lineHeight);
				sprites[73].draw(graphics,
					GameConfig.screenWidth - sprites[73].width >> 1, startY + (lineHeight << 1));
				int optY = startY + lineHeight * 3;
				optionMenu.setScroll(optY);
				optionMenu.paint(graphics);
				// An outline marks the option row when focus is on the position after the last
				// field.
				if (focusIndex == inputFields.length) {
					graphics.setColor(16711680);
					graphics.drawRect(0, optY, GameConfig.screenWidth - 1, Font.lineHeight);
				}
				int fieldStartY = startY + contentHeight;
				int fi = inputFields.length;
				while (--fi >= 0) {
					inputFields[fi].paint(graphics,
						GameConfig.screenWidth - inputFields[fi].width >> 1,
						fieldStartY + lineHeight * fi, focusIndex == fi);
				}
				AppMain.drawSoftkeys(graphics, 13, 12);
				return;

			case 102: // Avatar grid
				logoSprite.draw(graphics, GameConfig.screenWidth - logoSprite.width >> 1, Font.lineHeight >> 1);
				Graphics g = graphics;
				// Example: with pageColumns 4, pageRow 2 and pageColumn 1, selectedAvatar is 4 * 2
				// + 1 + 1 = 10. Frame 0 is never offered, so the value is clamped to
				// 1..avatarCount - 1.
				selectedAvatar = pageColumns * pageRow + pageColumn + 1;
				if (selectedAvatar < 1) {
					selectedAvatar = 1;
					pageColumn = 0;
				}
				if (selectedAvatar >= avatarCount) {
					selectedAvatar = avatarCount - 1;
					pageColumn = (avatarCount - 1) % pageColumns - 1;
				}
				// Slides the visible window so the cursor row stays in view. With visibleRows 3
				// and firstVisibleRow 0, moving to pageRow 3 makes firstVisibleRow 1.
				if (pageRow < firstVisibleRow) {
					firstVisibleRow = pageRow;
				}
				if (pageRow > firstVisibleRow + visibleRows - 1) {
					firstVisibleRow = pageRow - visibleRows + 1;
				}
				for (int si = 0; si < visibleRows; si++) {
					int row = firstVisibleRow + si;
					int avatarIndex;
					// The inner loop stops at avatarCount, so the last row may be partial. Cells
					// are spaced by a quarter of the frame size.
					for (int col = 0; col < pageColumns && (avatarIndex = col + row * pageColumns + 1) < avatarCount; col++) {
						short x = (short) (gridLeft + col * (avatarWidth + (avatarWidth >> 2)));
						short y = (short) (gridTop + si * (avatarHeight + (avatarHeight >> 2)));
						GameCanvas.drawRegion(g, avatarImage,
							avatarWidth * avatarIndex % avatarImage.getWidth(),
							avatarWidth * avatarIndex / avatarImage.getWidth() * avatarHeight,
							avatarWidth, avatarHeight, 0, x, y);
						if (row == pageRow && col == pageColumn) {
							g.setColor(11197951);
							g.drawRect(x - 2, y - 2, avatarWidth + 4, avatarHeight + 4);
							g.setColor(52428);
							g.drawRect(x - 1, y - 1, avatarWidth + 2, avatarHeight + 2);
						}
					}
				}
				// The thumb's top and length are proportional to the rows. With trackHeight 120,
				// pageRows 6, visibleRows 3 and firstVisibleRow 2, it starts 40 down and is 60
				// long.
				if (visibleRows < pageRows) {
					int trackHeight = avatarHeight * visibleRows + (avatarHeight >> 2) * (visibleRows - 1);
					g.setColor(13421580);
					g.drawLine(scrollBarX - 3, gridTop, scrollBarX - 3, gridTop + trackHeight);
					g.setColor(16776975);
					g.drawLine(scrollBarX - 3 + 1, gridTop, scrollBarX - 3 + 1, gridTop + trackHeight);
					g.fillRect(scrollBarX - 4,
						gridTop + 1 + trackHeight * firstVisibleRow / pageRows,
						2, trackHeight * visibleRows / pageRows);
					g.setColor(13421580);
					g.fillRect(scrollBarX - 4 + 2,
						gridTop + 1 + trackHeight * firstVisibleRow / pageRows,
						2, trackHeight * visibleRows / pageRows);
				}
				AppMain.drawSoftkeys(graphics, 7, 8);
				return;

			case 103: // Ranking list (players table)
				titleSprite.draw(graphics,
					GameConfig.screenWidth - titleSprite.width >> 1,
					Font.lineHeight >> 1);
				int tableTop = Font.lineHeight << 1;
				int tableHeight = GameConfig.screenHeight - Font.lineHeight * 3;
				int rankX = GameConfig.screenWidth - 16;
				int rowTop = tableTop;
				g = graphics;
				int rowHeight = avatarHeight + 5;
				// Rows that fit, capped at the received count. The offset is then clamped so the
				// window stays in range: with 5 visible rows and 10 entries, scrollOffset is at
				// most 5.
				int numRows = tableHeight / rowHeight;
				if (numRows > entryCount) numRows = entryCount;
				if (scrollOffset + numRows > entryCount) scrollOffset = entryCount - numRows;
				if (scrollOffset < 0) scrollOffset = 0;
				int drawY = rowTop;
				int avatarOffsetY = avatarHeight - Font.lineHeight >> 1;
				// The last rank label carries the largest, widest number. Its width right-aligns
				// every rank so the avatar column lines up.
				int maxRankWidth = entryCount > 0 ? scoreRows[entryCount - 1][0].width : (short) 0;
				int rr = 0;
				while (rr < numRows) {
					int idx = rr + scrollOffset;
					int nmRankW = maxRankWidth + 7 - scoreRows[idx][0].width;       // rank number X
					int nmLevelW = maxRankWidth + 7 + 2;                              // avatar X
					int nameW = nmLevelW + avatarWidth + 2;                           // name and medals X
					int w2 = rankX + 6 - scoreRows[idx][2].width - 1;                 // level right X
					scoreRows[idx][0].draw(g, nmRankW, drawY + avatarOffsetY);
					scoreRows[idx][1].draw(g, nameW, drawY + avatarOffsetY);
					scoreRows[idx][2].draw(g, w2, drawY + avatarOffsetY);
					// An avatar index outside the sheet is replaced with 0 in the entry array
					// before drawing.
					if (entryScores[idx + 1] >= avatarCount) {
						entryScores[idx + 1] = 0;
					}
					GameCanvas.drawRegion(g, avatarImage,
						avatarWidth * entryScores[idx + 1] % avatarImage.getWidth(),
						avatarWidth * entryScores[idx + 1] / avatarImage.getWidth() * avatarHeight,
						avatarWidth, avatarHeight, 0, nmLevelW, drawY);
					int medalCount2 = 0;
					int flagBit = 0;
					while (flagBit < 5) {
						if ((1 & rowFlags[idx] >> flagBit) == 1) {
							GameScreen.medalIcon.setFrameIndex((byte) flagBit);
							GameScreen.medalIcon.setPosition(
								(short) (nameW + medalCount2 * (GameScreen.medalIcon.frameWidth + 1)),
								(short) (drawY + avatarOffsetY + Font.lineHeight));
							GameScreen.medalIcon.paint(g);
							medalCount2++;
						}
						flagBit++;
					}
					drawY += rowHeight;
					rr++;
				}
				// The scrollbar sits right of the level column and appears only when some rows are
				// hidden. It uses the same proportional thumb as the grid.
				if (numRows < entryCount) {
					int trackH = numRows * rowHeight;
					g.setColor(13421580);
					g.drawLine(rankX + 6 + 4, rowTop, rankX + 6 + 4, rowTop + trackH);
					g.setColor(16776975);
					g.drawLine(rankX + 6 + 5, rowTop, rankX + 6 + 5, rowTop + trackH);
					g.fillRect(rankX + 6 + 3, rowTop + 1 + trackH * scrollOffset / entryCount,
						2, trackH * numRows / entryCount);
					g.setColor(13421580);
					g.fillRect(rankX + 6 + 3 + 2, rowTop + 1 + trackH * scrollOffset / entryCount,
						2, trackH * numRows / entryCount);
				}
				AppMain.drawSoftkeys(graphics, -1, 8);
				return;

			case 104: // Loading screen
				messageMenu.paint(graphics);
				return;

			case 105: { // Error alert (with optional retry)
				alertMenu.paint(graphics);
				if (retryPending) {
					AppMain.drawSoftkeys(graphics, -1, 4);
				}
				return;
			}

			case 106: // Load confirmation
				choiceMenu.paint(graphics);
				return;

			case 107: // Save confirmation
				choiceMenu.paint(graphics);
				return;

			case 109: // Message popup
				messageText.draw(graphics,
					GameConfig.screenWidth - messageText.textWidth >> 1,
					GameConfig.screenHeight / 3,
					GameConfig.screenWidth - (Font.spacing << 1));
				AppMain.drawSoftkeys(graphics, 33, 13);
				return;

			case 110: // Ranking menu
				rankMenu.paint(graphics);
				AppMain.drawSoftkeys(graphics, 7, 8);
				return;
		}
		return;
	}

	/**
	 * Worker thread that performs the HTTP request to the ranking server.
	 */
	public final void run() {
		// Runs on its own thread. The request wire format is the body length, the body, then a
		// zero byte.
		status = 0;
		replyCode = 0;
		// This request's own connection and result; they reach the shared state only while this
		// worker is still the current one, so a cancelled request that ends late leaves the next
		// one alone.
		HttpConnection request = null;
		int result = 0;
		DataInputStream responseInput = null;
		DataOutputStream requestOutput = null;
		status = 0;
		try {
			connection = request = (HttpConnection) Connector.open(AppMain.ratingsUrl);
			request.setRequestMethod("POST");
			requestOutput = new DataOutputStream(request.openOutputStream());
			requestOutput.writeInt(requestBody.length);
			requestOutput.write(requestBody);
			requestOutput.write("\0".getBytes());
			requestOutput.flush();
			// A non-200 HTTP code becomes 110. Otherwise the first response int is a server
			// result, and any nonzero result is reported as status without reading a body.
			if (request.getResponseCode() != 200) {
				result = 110;  // STATUS_CONNECTION_ERROR
			} else {
				result = (responseInput = request.openDataInputStream())
					.readInt();
			}
			// Only the current worker reads and parses the body, which follows as a
			// length-prefixed block.
			if (result == 0 && worker == this) {
				int responseLength = responseInput.readInt();
				// A negative length is turned into an exception so it ends as the generic
				// connection error.
				if (responseLength < 0) {
					throw new IOException();
				}
				// The old body is dropped and collected before the new one is allocated.
				responseBody = null;
				System.gc();
				responseBody = readBytes(responseInput, responseLength);
				parseResponse();
			}
		} catch (Exception e) {
			// The result is only overwritten when still 0, so a server status read earlier wins
			// over the generic connection error.
			if (result == 0) {
				result = 110;  // STATUS_CONNECTION_ERROR
			}
		} finally {
			try {
				if (responseInput != null) responseInput.close();
				if (requestOutput != null) requestOutput.close();
			} catch (Exception e2) {}
			try {
				if (request != null) {
					request.close();
				}
			} catch (Exception e3) {
				if (result == 0) result = 110;
			}
		}
		if (worker == this) {
			// A parse status set earlier wins over the result.
			if (status == 0) status = result;
			busy = false;
		}
	}

	/**
	 * Reads the given number of bytes, growing the buffer only as data arrives.
	 */
	private static byte[] readBytes(DataInputStream in, int length) throws IOException {
		// The buffer is 1 to 4096 bytes. A 10000-byte body is read in passes of up to 4096 until
		// nothing remains, and short reads simply loop. A length of 0 returns an empty array
		// without reading, and end of stream before the count raises EOFException.
		int chunk = Math.max(1, Math.min(length, 4096));
		ByteArrayOutputStream out = new ByteArrayOutputStream(chunk);
		byte[] buffer = new byte[chunk];
		int remaining = length;
		while (remaining > 0) {
			int n = in.read(buffer, 0, Math.min(remaining, buffer.length));
			if (n < 0) {
				throw new EOFException();
			}
			out.write(buffer, 0, n);
			remaining -= n;
		}
		return out.toByteArray();
	}

	/**
	 * Sets up and sends the request to the ranking server.
	 * Builds the request body with player data based on action type.
	 */
	private static void startRequest(int action) {
		// Body layout: protocol version, action, the action's own fields, then the common trailer.
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOut = new DataOutputStream(byteOut);
		try {
			dataOut.writeInt(protocolVersion);
			dataOut.writeInt(action);
			switch (action) {
				// Registration sends the credentials, number and sound flag, and clears the local
				// id until the reply supplies one.
				case 11: // Create player profile
					dataOut.writeUTF(entryNames[selectedEntry]);
					dataOut.writeUTF(entryPasswords[selectedEntry]);
					dataOut.writeShort(entryNumbers[selectedEntry]);
					dataOut.writeBoolean(entrySoundOn[selectedEntry]);
					entryIds[selectedEntry] = 0;
					break;
				case 20: // Send player progress
					dataOut.writeInt(entryIds[selectedEntry]);
					dataOut.writeInt(entryLevels[selectedEntry]);
					dataOut.writeInt(entryCoins[selectedEntry]);
					dataOut.writeInt(entryFlagBits[selectedEntry]);
					break;
				// Sends the avatar frame chosen in the grid.
				case 40:
					dataOut.writeInt(entryIds[selectedEntry]);
					dataOut.writeInt(entryScores[selectedEntry]);
					break;
				// The saved game is written to a separate buffer first so its length can precede
				// it.
				case 60: // Save game data to server
					dataOut.writeInt(entryIds[selectedEntry]);
					ByteArrayOutputStream saveData = new ByteArrayOutputStream();
					DataOutputStream saveOut = new DataOutputStream(saveData);
					AppMain.saveGame(saveOut);
					byte[] saveBytes = saveData.toByteArray();
					dataOut.writeInt(saveBytes.length);
					dataOut.write(saveBytes);
					try {
						saveOut.close();
					} catch (Exception e) {
					}
					try {
						saveData.close();
					} catch (Exception e) {
					}
					break;
				case 90: // Ranking requests
				case 91:
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
					dataOut.writeInt(entryIds[selectedEntry]);
					// Ten requested rows match the eleven-slot entry arrays: the local player plus
					// ten rows.
					dataOut.writeInt(10); // max entries
					break;
				case 70:
					dataOut.writeInt(entryIds[selectedEntry]);
					break;
			}
			dataOut.writeInt(clientLevel);
			dataOut.writeInt(scoreBase);
			dataOut.writeInt(providerCode);
			dataOut.writeUTF(AppMain.version);
			dataOut.writeInt(regionId);
			dataOut.writeInt(turnCount);
			dataOut.write("\0".getBytes());
			// The previous body is released and collected before the copy is made.
			requestBody = null;
			System.gc();
			requestBody = byteOut.toByteArray();
			try {
				dataOut.close();
			} catch (Exception e) {
			}
			try {
				byteOut.close();
			} catch (Exception e) {
			}
		} catch (Exception e) {
		}
		// pendingAction is set before the thread starts; parseResponse dispatches on it and
		// updateScreen acts on it once busy clears. busy and the timestamp are set here too, so
		// that updateScreen shows the waiting screen from the next frame and can start timing
		// the 120-second timeout.
		pendingAction = action;
		busy = true;
		requestStartTime = System.currentTimeMillis();
		// A new worker per request makes any older worker still running fail its worker == this
		// checks.
		new Thread(worker = new GameSession()).start();
	}

	/**
	 * Parses the server's response body and dispatches per action type.
	 */
	private static void parseResponse() {
		// Runs on the worker thread. Every field it writes is read by the UI thread once busy
		// clears.
		if (responseBody == null) {
			return;
		}
		// Position of the local player in the received list. For actions 90 and 91 the list opens
		// scrolled to it.
		int ownRow = 0;
		try {
			ByteArrayInputStream byteIn = new ByteArrayInputStream(responseBody);
			DataInputStream dataInput = new DataInputStream(byteIn);
			replyCode = dataInput.readInt();
			switch (pendingAction) {
				case 70:
					// The current profile is stored before the server values replace level, coins
					// and flags, so a failed game load below can restore it.
					saveRecords(false);
					entryLevels[selectedEntry] = dataInput.readInt();
					entryCoins[selectedEntry] = dataInput.readInt();
					entryFlagBits[selectedEntry] = dataInput.readInt();
					entryLoaded[selectedEntry] = true;
					if (replyCode == 0) {
						int gameDataLen = dataInput.readInt();
						if (gameDataLen < 0 || gameDataLen > dataInput.available()) {
							throw new IOException();
						}
						byte[] gameData = new byte[gameDataLen];
						// The saved game blob starts 20 bytes into the body: reply code, level,
						// coins, flag bits and the length field, four ints each plus the length int.
						// Any change to the fields read above must move this offset too.
						System.arraycopy(responseBody, 20, gameData, 0, gameDataLen);
						ByteArrayInputStream gameIn = new ByteArrayInputStream(gameData);
						DataInputStream dataIn = new DataInputStream(gameIn);
						try {
							AppMain.loadGame(dataIn, false);
						} catch (Exception e) {
							status = 150;
							loadRecords(false);
						}
						try {
							dataIn.close();
						} catch (Exception e) {
						}
						try {
							gameIn.close();
						} catch (Exception e) {
						}
						try {
							// Advances past the blob so the optional blocks that follow are read
							// at the right place.
							dataInput.skip(gameDataLen);
						} catch (Exception e) {
						}
					}
					break;
				case 11:
				case 10:
					// Registration and login return the new player id.
					entryIds[selectedEntry] = dataInput.readInt();
					break;
				case 20:
					entryLoaded[selectedEntry] = true;
					break;
				case 80:
				case 81:
				case 82:
				case 83:
				case 84:
				case 85:
				case 90:
				case 91:
					rankOffset = dataInput.readInt();
					rankOffset++;
					entryCount = dataInput.readInt();
					// The cap keeps row writes within the eleven-slot arrays, in indices
					// 1..entryCount.
					if (entryCount > 10) {
						entryCount = 10;
					}
					int z = 1;
					int n = entryCount + 1;
					while (z < n) {
						entryIds[z] = dataInput.readInt();
						entryScores[z] = dataInput.readInt();
						entryNames[z] = dataInput.readUTF();
						entryLevels[z] = dataInput.readInt();
						entryCoins[z] = dataInput.readInt();
						entryFlagBits[z] = dataInput.readInt();
						// Example: the local id found at z = 4 gives ownRow 3, the fourth row,
						// which paint later clamps into range.
						if (entryIds[z] == entryIds[0]) {
							ownRow = z - 1;
						}
						z++;
					}
					scrollOffset = 0;
					break;
			}
			if (pendingAction == 90 || pendingAction == 91) {
				scrollOffset = ownRow;
			}
			// Three optional blocks always follow the action data, in this order: a new avatar
			// choice, a new avatar sheet, and a notice link and text. Each block begins with a
			// boolean.
			if (dataInput.readBoolean()) {
				entryScores[selectedEntry] = dataInput.readInt();
			}
			// A new sheet also brings a new regionId. saveRecords(true) stores the bytes and then
			// frees them, and since avatarImage is cleared here, the next use decodes the sheet
			// from the record via loadRecords(true).
			if (dataInput.readBoolean()) {
				regionId = dataInput.readInt();
				avatarWidth = dataInput.readInt();
				avatarHeight = dataInput.readInt();
				avatarCount = dataInput.readInt();
				int avatarDataLen = dataInput.readInt();
				if (avatarDataLen < 0 || avatarDataLen > dataInput.available()) {
					throw new IOException();
				}
				avatarImage = null;
				avatarBytes = null;
				System.gc();
				avatarBytes = new byte[avatarDataLen];
				for (int avatarByte = 0; avatarByte < avatarDataLen; avatarByte++) {
					avatarBytes[avatarByte] = (byte) dataInput.read();
				}
				saveRecords(true);
			}
			if (dataInput.readBoolean()) {
				String newLink = dataInput.readUTF();
				String newText = dataInput.readUTF();
				// noticeFollowed is cleared only when the pair changes, so a link the user already
				// opened is not offered again.
				if (!newLink.equals(noticeLink) || !newText.equals(noticeText)) {
					noticeLink = newLink;
					noticeText = newText;
					noticeFollowed = false;
				}
			}
			// Best-players actions (80 to 85) keep turnCount. Every other successful reply resets
			// it before the profile is saved.
			if (pendingAction != 80 && pendingAction != 82 && pendingAction != 83 && pendingAction != 81 && pendingAction != 84 && pendingAction != 85) {
				turnCount = 0;
			}
			saveRecords(false);
		} catch (Exception e) {
			// A read failure becomes 140 unless a game load failure already set 150.
			if (status != 150) {
				status = 140;
			}
		}
	}

	/**
	 * Closes the HTTP connection.
	 */
	private static void closeConnection() {
		try {
			// If close throws, connection keeps its value. Either way status ends at 120 and busy
			// at false, which the next frame handles as a cancelled request.
			if (connection != null) {
				connection.close();
			}
			connection = null;
		} catch (Exception e) {
			status = 110;
		}
		status = 120;
		busy = false;
	}

	/**
	 * Resets all ranking state variables and reloads records.
	 */
	public static void resetState() {
		regionId = 0;
		avatarBytes = null;
		avatarImage = null;
		turnCount = 0;
		// slotOrder returns to the identity order 0, 1, 2, 3.
		int ri = 0;
		while (ri < 4) {
			slotOrder[ri] = ri;
			ri = ri + 1;
		}
		noticeLink = "";
		noticeText = "";
		ri = 0;
		while (ri < 1) {
			selectedEntry = 0;
			// Resets entry 0 to defaults. loadRecords then replaces them from the stored profile
			// if one exists; if the store is missing, the defaults remain.
			resetEntry();
			ri = ri + 1;
		}
		entryUnlocked[0] = false;
		selectedEntry = 0;
		loadRecords(false);
	}

	/**
	 * Resets a single player entry to default values.
	 */
	private static void resetEntry() {
		entryNames[selectedEntry] = "";
		entryPasswords[selectedEntry] = "";
		entryNumbers[selectedEntry] = -1;
		entrySoundOn[selectedEntry] = true;
		entryIds[selectedEntry] = 0;
		entryScores[selectedEntry] = 0;
		entryLevels[selectedEntry] = GameScreen.defaultLevel;
		entryCoins[selectedEntry] = 0;
		entryFlagBits[selectedEntry] = 0;
		// Entry 0 starts locked, and any other index starts unlocked.
		entryUnlocked[selectedEntry] = selectedEntry != 0;
		entryLoaded[selectedEntry] = false;
	}

	/**
	 * Loads game records from RMS.
	 * If avatarFlag is true, loads avatar record. Otherwise loads player data.
	 */
	private static void loadRecords(boolean avatarFlag) {
		RecordStore recordStore = null;
		ByteArrayInputStream byteIn = null;
		DataInputStream dataInput = null;
		try {
			// The store is opened without creating it, so a missing store or record throws, which
			// is swallowed and leaves the fields unchanged. Only record 1 is used.
			byte[] recordData = (recordStore = RecordStore.openRecordStore(avatarFlag ? "avatars"
				: "profiles", false)).getRecord(1);
			dataInput = new DataInputStream(byteIn = new ByteArrayInputStream(recordData));
			if (avatarFlag) {
				// Avatar record layout: width, height, frame count, then length-prefixed image
				// bytes. The bytes are decoded into avatarImage and then released.
				avatarWidth = dataInput.readInt();
				avatarHeight = dataInput.readInt();
				avatarCount = dataInput.readInt();
				int avatarLen = dataInput.readInt();
				if (avatarLen < 0 || avatarLen > dataInput.available()) {
					throw new IOException();
				}
				avatarBytes = null;
				avatarImage = null;
				System.gc();
				avatarBytes = new byte[avatarLen];
				for (int avatarByte = 0; avatarByte < avatarLen; avatarByte++) {
					avatarBytes[avatarByte] = (byte) dataInput.read();
				}
				avatarImage = Image.createImage(avatarBytes, 0, avatarLen);
				avatarBytes = null;
				System.gc();
			} else {
				int magic;
				// The newer format begins with this marker and a version byte that is read but not
				// checked. In the older format, the first int is already the selected entry, and
				// the number, sound flag and noticeFollowed fields are absent.
				boolean oldFormat = (magic = dataInput.readInt()) != 16721;
				if (!oldFormat) {
					dataInput.readByte();
				}
				if (oldFormat) {
					selectedEntry = magic;
				} else {
					selectedEntry = dataInput.readInt();
				}
				regionId = dataInput.readInt();
				turnCount = dataInput.readInt();
				noticeLink = dataInput.readUTF();
				noticeText = dataInput.readUTF();
				if (!oldFormat) {
					noticeFollowed = dataInput.readBoolean();
				}
				int b = 0;
				while (b < 4) {
					slotOrder[b] = dataInput.readInt();
					b++;
				}
				b = 0;
				while (b < 1) {
					entryNames[b] = dataInput.readUTF();
					entryPasswords[b] = dataInput.readUTF();
					if (!oldFormat) {
						entryNumbers[b] = dataInput.readShort();
					}
					if (!oldFormat) {
						entrySoundOn[b] = dataInput.readBoolean();
					}
					entryIds[b] = dataInput.readInt();
					entryScores[b] = dataInput.readInt();
					entryLevels[b] = dataInput.readInt();
					entryCoins[b] = dataInput.readInt();
					entryFlagBits[b] = dataInput.readInt();
					entryUnlocked[b] = dataInput.readBoolean();
					entryLoaded[b] = dataInput.readBoolean();
					// Older records carry game state in the format read by loadGame. Newer ones
					// use loadAll, matching saveAll in saveRecords.
					if (oldFormat) {
						AppMain.loadGame(dataInput, true);
					} else {
						AppMain.loadAll(dataInput);
					}
					b++;
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
			try {
				if (dataInput != null) {
					dataInput.close();
				}
			} catch (Exception e) {
			}
			try {
				if (byteIn != null) {
					byteIn.close();
				}
			} catch (Exception e) {
			}
			System.gc();
		}
		if (avatarFlag) {
			return;
		}
		// Runs even when reading failed. The login form takes its defaults from the profile only
		// when an id is held.
		if (entryIds[0] != 0) {
			savedName = entryNames[0];
			savedNumber = entryNumbers[0];
			musicOn = entrySoundOn[0];
		}
	}

	/**
	 * Saves game records to RMS.
	 * If avatarFlag is true, saves avatar data. Otherwise saves player data.
	 */
	public static void saveRecords(boolean avatarFlag) {
		ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
		DataOutputStream dataOutput = new DataOutputStream(byteOut);
		RecordStore recordStore = null;
		try {
			if (avatarFlag) {
				dataOutput.writeInt(avatarWidth);
				dataOutput.writeInt(avatarHeight);
				dataOutput.writeInt(avatarCount);
				// Requires avatarBytes to be set. Callers invoke this right after a sheet arrives.
				dataOutput.writeInt(avatarBytes.length);
				dataOutput.write(avatarBytes);
			} else {
				int ri;
				// Marker of the newer record format
				dataOutput.writeInt(16721);
				// Format version
				dataOutput.writeByte(20);
				dataOutput.writeInt(selectedEntry);
				dataOutput.writeInt(regionId);
				dataOutput.writeInt(turnCount);
				dataOutput.writeUTF(noticeLink);
				dataOutput.writeUTF(noticeText);
				dataOutput.writeBoolean(noticeFollowed);
				ri = 0;
				for (; ri < 4; ri++) {
					dataOutput.writeInt(slotOrder[ri]);
				}
				ri = 0;
				for (; ri < 1; ri++) {
					// The stored level is refreshed from AppMain.getBackgroundValue just before it
					// is written.
					entryLevels[0] = AppMain.getBackgroundValue();
					dataOutput.writeUTF(entryNames[0]);
					dataOutput.writeUTF(entryPasswords[0]);
					dataOutput.writeShort(entryNumbers[0]);
					dataOutput.writeBoolean(entrySoundOn[0]);
					dataOutput.writeInt(entryIds[0]);
					dataOutput.writeInt(entryScores[0]);
					dataOutput.writeInt(entryLevels[0]);
					dataOutput.writeInt(entryCoins[0]);
					dataOutput.writeInt(entryFlagBits[0]);
					dataOutput.writeBoolean(entryUnlocked[0]);
					dataOutput.writeBoolean(entryLoaded[0]);
					AppMain.saveAll(dataOutput);
				}
			}
			byte[] recordData = byteOut.toByteArray();
			recordStore = RecordStore.openRecordStore(avatarFlag ? "avatars" : "profiles",
				true);
			try {
				// Overwrites record 1. If that fails, as when the store was just created, the
				// record is added instead, and the first record added to an empty store gets id 1.
				recordStore.setRecord(1, recordData, 0, recordData.length);
			} catch (Exception e) {
				try {
					recordStore.addRecord(recordData, 0, recordData.length);
				} catch (Exception e2) {
				}
			}
		} catch (Exception e) {
		} finally {
			try {
				if (recordStore != null) {
					recordStore.closeRecordStore();
				}
			} catch (Exception e) {
			}
			try {
				dataOutput.close();
			} catch (Exception e) {
			}
			try {
				byteOut.close();
			} catch (Exception e) {
			}
			System.gc();
		}
		// After the sheet is stored, the profile is saved too, which persists the regionId that
		// arrived with it. The raw bytes are then freed.
		if (avatarFlag) {
			saveRecords(false);
			avatarBytes = null;
			System.gc();
		}
	}

	/**
	 * Checks if a specific bit is set in the current entry's flag set.
	 */
	public static boolean isBitSet(int bitIndex) {
		// Only bits 0 to 31 of the local entry's flags are valid, and any other index reads as
		// false. With flags 0b1000, bit 3 is set.
		if (bitIndex < 0 || bitIndex > 31) {
			return false;
		}
		if ((1 & entryFlagBits[selectedEntry] >> bitIndex) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * Sets or clears a specific bit in the current entry's flag set.
	 */
	public static void setBit(int bitIndex, boolean value) {
		// Out-of-range indices are ignored. Setting bit 2 on flags 0b0001 gives 0b0101, and
		// clearing it again gives 0b0001.
		if (bitIndex < 0 || bitIndex > 31) {
			return;
		}
		if (value) {
			entryFlagBits[selectedEntry] |= 1 << bitIndex;
		} else {
			entryFlagBits[selectedEntry] &= ~(1 << bitIndex);
		}
	}

	/**
	 * Builds rank table rows from the current ranking data for rendering.
	 */
	private static void buildRows() {
		// Ten fresh rows are built each time. Row k reads entry k + 1, since entry 0 is the local
		// player. With rankOffset 5, the labels read "5.", "6.", and so on.
		scoreRows = new Font[10][3];
		rowFlags = new int[10];
		int entryIndex = 0;
		while (entryIndex < entryCount) {
			scoreRows[entryIndex][0] = new Font(new StringBuffer()
				.append(rankOffset + entryIndex).append(".").toString());
			scoreRows[entryIndex][1] = new Font(entryNames[entryIndex + 1]);
			scoreRows[entryIndex][2] = new Font(new StringBuffer()
				.append(entryLevels[entryIndex + 1]).append("").toString());
			rowFlags[entryIndex] = entryFlagBits[entryIndex + 1];
			entryIndex++;
		}
	}

	/**
	 * Computes grid layout variables for the avatar grid paint.
	 */
	private static void computeLayout() {
		// Left margin of the grid area
		int gap = avatarWidth >> 2;
		// Reserves half a frame width plus 6 pixels on the right for the scrollbar, and four line
		// heights vertically for the title and softkeys.
		int gridAreaWidth = GameConfig.screenWidth - (avatarWidth >> 1) - 6;
		int gridAreaHeight = GameConfig.screenHeight - (Font.lineHeight << 2);
		pageColumns = gridAreaWidth / (avatarWidth + (avatarWidth >> 2));
		visibleRows = gridAreaHeight / (avatarHeight + (avatarHeight >> 2));
		// Frame 0 is excluded, so avatarCount - 1 frames are divided into rows, rounding up. With
		// 21 frames and 5 columns that gives 20 / 5 = 4 rows.
		pageRows = (avatarCount - 1) / pageColumns + ((avatarCount - 1) % pageColumns > 0 ? 1 : 0);
		// Centres the grid in its area. For a 176-pixel screen and 24-pixel frames, the area is
		// 158, the columns 5, the grid 24 * 5 + 6 * 4 = 144 wide, and gridLeft = 6 + (158 - 144) /
		// 2 = 13.
		gridLeft = gap + (gridAreaWidth - (avatarWidth * pageColumns + (avatarWidth >> 2) * (pageColumns - 1)) >> 1);
		gridTop = Font.lineHeight << 1;
		scrollBarX = gap + gridAreaWidth;
	}
}
