package unnamed;

import com.nokia.mid.sound.Sound;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Canvas that runs the game as a state machine on gameThread. Each frame handles gameState,
 * switches to nextState if one was set, then sleeps so a frame lasts at least 50 ms.
 */
public final class GameCanvas extends Canvas implements Runnable {

	/** Shared empty int array. */
	public static final int[] EMPTY_INTS = new int[0];

	/** Text and menu colours. */
	public static final int[] palette = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};

	/** Current game state. */
	public static volatile int gameState = 14;
	/** State handled in the previous frame, used to detect state changes. */
	public static int lastState = -1;
	/** State to switch to after the current frame, or -1. */
	public static int nextState = -1;
	public static int frameCounter = 0;
	public static int margin = 10;
	/** Set when the whole screen has to be redrawn. */
	public static boolean repaintNeeded;
	public static int score;
	public static int timer;
	/** Result of the save step: 1 continues the game, anything else is the next state. */
	public static byte musicVolume;
	public static boolean active;
	public static int heldKey = 0;
	public static Image[] icons;
	public static Image backgroundImage;
	public static int tabSelected = -1;
	public static int menuIndex = 0;
	public static int animationTick;
	public static int resumeMode = 0;
	public static int lastY;
	public static int bonusCount;
	public static int offsetX;
	public static int offsetY;
	public static int frameWidthMin;
	public static int currentLevel;
	/** Top of the inventory grid in pixels. */
	public static int cellSize = 45;
	/** Number of inventory columns. */
	public static int cellSize2 = 5;
	/** Size of one inventory cell in pixels. */
	public static int cellSize3 = 17;
	/** Selected inventory property index, or -1. */
	public static short selectedCell = -1;
	/** World map scroll position. */
	public static int scrollX = 0;
	public static int scrollY = 0;
	/** World map scroll position before the last move, or -1. */
	public static int prevScrollX = -1;
	public static int prevScrollY = -1;
	/** Border around the world map view in pixels. */
	public static int border = 20;
	public static int circleHeight = 12;
	public static Image expBarImage;
	public static Image healthBarImage;
	public static Image arrowImage;
	public static Image questionImage;
	public static Image bossIconsImage;
	public static Image burnIcon;
	public static Image circleYellowImage;
	public static Image circleGreenImage;
	public static Image circleRedImage;
	public static Image levelUpImage;
	public static Image bodyImage;
	public static int scrollOffset = 0;
	public static int scrollMax = 0;
	/** Selected equipment slot on the equipment screen. */
	public static int slotIndex = 0;
	/** Selected entry on the character screen. */
	public static int subPage = 0;
	/** Open dialog type; 0 when no dialog is shown. */
	public static int dialogChoice = 0;
	/** Id that expires when {@link #focusTimer} runs out, or -1. */
	public static int focusId = -1;
	/**
	 * Milliseconds left before focusId expires; the main loop counts it down by frame time.
	 */
	public static int focusTimer = 0;
	/**
	 * Milliseconds of flash left. The screen is redrawn every frame until it runs out, then it is
	 * fully repainted.
	 */
	public static int flashTimer = 0;
	/**
	 * Counted down in milliseconds like flashTimer, with a full repaint when it reaches zero.
	 */
	public static int markerCount = 0;
	/** Countdown after which the point hint may be shown, or -1. */
	public static int focusIndex = -1;
	/** Time without input on the inventory screens. */
	public static long idleTime = 0L;
	/** Property index of the item the dialog refers to. */
	public static int cursorRow = 0;
	/** Equipment slot positions, packed as x << 16 | y. */
	public static int[] slotPositions;
	/** Main menu layout; [0] is the entry count, [8] the selected entry. */
	public static int[] menuLayout;
	/** Action id of each main menu entry. */
	public static int[] menuActions;
	/** Dialog anchor position. */
	public static int cursorX;
	public static int cursorY;
	/** Set when the current screen has to be redrawn. */
	public static boolean hasItems;
	public static boolean soundRequested;
	/** Main menu page: 0 main entries, 1 options. */
	public static int menuPage;
	public static boolean musicOn;
	public static boolean hintsOn;
	public static boolean vibrationOn;
	public static boolean autoModeOn;
	/** Index into {@link #SPEED_DURATIONS}. */
	public static int speedSetting;
	public static int dimOffset;
	public static int dimLevel;
	public static int minDimLevel;
	/** Fade-in of the current screen: delay before the fade, then remaining steps. */
	public static int fadeDelay = 0;
	public static int fadeSteps = 0;
	/** Fade of the wrapped text: delay before the fade, then remaining steps. */
	public static int textFadeDelay = 0;
	public static int textFadeSteps = 0;
	public static char[] textChars = null;
	/** Layout data of the wrapped text; [6] holds the step count. */
	public static int[] fontWidths = null;
	/** Setting bits; bit 2 is cleared when the phone can not vibrate. */
	public static int settingsFlags = 255;
	public static int fontSize = 0;
	public static int largeFontSize = 8;
	public static String midiMimeType = "audio/midi";
	public static int arrowHeight;
	public static int arrowWidth;
	public static int expBarWidth;
	public static int levelUpWidth;
	/** Unspent points on the character screen. */
	public static int bonusLevel = 0;
	public static int coins;
	public static int baseHeight;
	/** Player level. */
	public static int level = 0;
	public static Font font;
	public static Font smallFont;
	public static String levelLabel;
	/** Durations selectable by the speed option. */
	public static final int[] SPEED_DURATIONS = {750, 500, 250};
	/**
	 * Always three times shortDuration; both are set together when the speed option changes.
	 */
	public static int longDuration = 3 * SPEED_DURATIONS[1];
	public static int shortDuration = SPEED_DURATIONS[1];
	public static char[] menuChars;
	public static Sound clickSound;
	/**
	 * Counted down by frame time in milliseconds, only while above zero.
	 */
	public static int inputLockFrames = -1;
	public static int menuScroll = 0;
	public static String[] labels = new String[0];
	public static volatile Thread gameThread = null;
	/** Start time of the current frame. */
	public static long frameStartTime;
	public static BoidsMIDlet midlet;
	public static Display display;
	public static byte mapId;
	public static int level2 = 0;
	/** Last direction key, or -1. */
	public static volatile int keyAction = -1;
	public static boolean actionPressed;
	public static boolean backpressedRequested;
	public static byte[][] tileData3;
	public static short[] cellIds;
	public static byte[] byteBufferA;
	public static short[][] spriteData = new short[10][];
	public static int[][] intRows = new int[5][];
	public static byte[][] byteRows = new byte[5][];
	public static byte[][][][] tileData2;
	public static byte[][] frameData;
	public static int backgroundX;
	/** Property row of the player. */
	public static int currentSlot;
	public static short mapWidth;
	public static short mapHeight;
	public static short mapWidthCells;
	public static short mapHeightCells;
	public static int screenHeight2;
	public static int screenWidth;
	public static long[] spriteTimes = new long[10];
	public static Image[] tileImages;
	public static Image logoImage;
	public static short[] cellOffsets;
	public static int[][] cellRects;
	public static int progressValue = 0;
	public static int loadPhase = 0;
	public static Image blankImage;
	public static Image buttonImageB;
	public static Graphics frameGraphics;
	public static Graphics backGraphics;
	public static Image[] tileImages2;
	public static byte[][] byteGrid;
	public static int barCount = 0;
	public static byte[][] frameData2;
	public static int effectCount;
	/** Set when the running game has to return to the main menu. */
	public static boolean gameOver;
	/** Ids of the timed cache entries, -1 when free. */
	public static int[] cacheIds = new int[5];
	/**
	 * Milliseconds left for each cache entry; counted down only in the running game state.
	 */
	public static int[] cacheTimers = new int[5];
	public static int activeSlots = 0;
	public static boolean drawing = false;
	public static boolean firstLaunch = true;
	public static int pendingLevel;
	public static int dataOffset = 0;
	/** Play time in seconds. */
	public static int loaderProgress = 0;
	public static boolean confirmOverwrite = true;
	public static boolean fullScreen = true;
	public static boolean freeMemoryOnLevelLoad = false;
	/** Selected main menu entry, or -1. */
	public static int menuCursor = -1;
	/** State started by each main menu entry. */
	public static byte[] menuTargets;
	public static boolean gameStarted = false;
	public static boolean sessionEnded = false;
	public static boolean hasSavedGame = false;
	/** Main menu entry chosen this frame, or -1. */
	public static byte pendingMenuItem;
	public static boolean freeMemoryInventory = false;

	@Override
	public final void run() {
		// Only the thread registered in gameThread may run the loop. Replacing or clearing
		// gameThread ends it at the next check.
		final Thread currentThread = Thread.currentThread();
		if (currentThread != gameThread)
			return;

		// Wait for handset to initialize properly
		try {
			Thread.sleep(100L);
		} catch (Exception e) {
		}

		// Repeats until the canvas is the current displayable, with no pause between attempts.
		while (display.getCurrent() != this) {
			display.setCurrent(this);
		}

		// Milliseconds of play not yet counted as a whole second in loaderProgress.
		int playTimer = 0;
		int frameDelta = 50;
		hasItems = true;
		// With lastState equal to gameState, the entry code of the starting state (the gameState
		// != lastState checks) does not run on the first frame.
		lastState = gameState;

		// Main loop
		while (currentThread == gameThread) {
			// Any exception abandons the rest of the frame, including the state switch and the
			// sleep. The outer loop then starts a new frame at once.
			try {
				while (currentThread == gameThread) {
					frameStartTime = System.currentTimeMillis();

					switch (gameState) {
						// Level load
						case 0:
						case 11:
							buttonImageB = null;
							blankImage = null;

							if (freeMemoryOnLevelLoad) {
								buttonImageB = null;
								blankImage = null;
								backgroundImage = null;
								backGraphics = null;
								frameGraphics = null;
								tileImages2 = null;
								icons = null;
								byteGrid = null;
								clickSound = null;
								tileData2 = null;
								frameData = null;
								backgroundX = 0;
								tileImages = null;
								tileData3 = null;
								cellRects = null;
								logoImage = null;
								cellOffsets = null;
							}

							collectGarbage();

							// On false no state change is made here, so the same load is attempted
							// again next frame.
							if (loadLevel(level2, 0, gameState == 11)) {
								menuIndex = 0;
								enqueueAction(2, 1, 3, 8, 10, -1, -1, 0);
								beginLevel(false);
							}
							break;

						// Running game
						case 1: {
							updateSprites(frameDelta);

							if (barCount > 0)
								updateHealthBars(frameDelta);

							if (effectCount > 0)
								updateEffects();

							scrollViewport(false);

							renderFrame(frameDelta);

							// Expire timed cache entries
							for (short slot = 0; activeSlots > 0 && slot < 5; slot++) {
								if (cacheIds[slot] == -1 || cacheTimers[slot] <= 0)
									continue;
								cacheTimers[slot] -= frameDelta;
								if (cacheTimers[slot] <= 0) {
									evictCacheEntry(slot);
									// Examines the same slot again on the next iteration; as a
									// short, -1 becomes 0 after the increment.
									slot--;
									repaintNeeded = true;
								}
							}

							if (focusIndex >= 0) {
								// Counts down by 20 per frame, not by frame time: a value of 100
								// drops below zero on the fifth frame.
								focusIndex -= 20;
								// The point hint fires once, when the countdown passes below zero,
								// and only at level 1 with unspent points (property 65 holds
								// bonusLevel).
								if (focusIndex < 0
										&& level == 1
										&& getProperty(currentSlot, 65) > 0)
									showMessage(currentSlot, 32, -1, 1);
							}

							// Text fade
							if (textFadeSteps > 0) {
								if (textFadeDelay > 0) {
									textFadeDelay -= frameDelta;
								} else {
									textFadeSteps--;
									hasItems = true;
									// Steps below dimLevel need a full repaint, not just a screen
									// redraw.
									if (textFadeSteps < dimLevel) {
										repaintNeeded = true;

										// Free text buffers once the text is gone
										if (textFadeSteps < 0) {
											fontWidths = null;
											textChars = null;
										}
									}
								}
							}

							if (gameOver) {
								// Free screen buffers
								buttonImageB = null;
								blankImage = null;
								backGraphics = null;
								frameGraphics = null;
								collectGarbage();

								nextState = 21;
								gameStarted = false;
								gameOver = false;
								break;
							}
							repaintNow();
							break;
						}

						// Inventory
						case 2: {
							if (gameState != lastState) {
								if (freeMemoryInventory) {
									backgroundImage = null;
									buttonImageB = null;
									blankImage = null;
									backGraphics = null;
									frameGraphics = null;
									tileImages = null;
									logoImage = null;
									collectGarbage();
								}

								backgroundImage = loadImage(5);

								hasItems = true;
								scrollOffset = 0;
								scrollMax = 0;
								menuLayout = null;
								dialogChoice = 0;
								fadeSteps = 20;
								fadeDelay = 1500;
							}

							if (updateMenuState()) {
								keyAction = -1;
								actionPressed = false;
								if (hasItems) {
									repaintNow();
								}
								break;
							}

							// Count items and select the first one if nothing is selected
							int itemCount = 0;
							// Player property 66 is the inventory size, and properties 67 onward
							// are its cells, with -1 marking an empty cell. selectedCell holds the
							// property index, not the cell number.
							short invSize = getProperty(currentSlot, 66);

							for (short slot = 67; slot < 67 + getProperty(currentSlot, 66); slot++) {
								if (getProperty(currentSlot, slot) != -1) {
									itemCount++;
									if (selectedCell == -1)
										selectedCell = slot;
								}
							}

							if (keyAction != -1) {
								idleTime = 0L;
								hasItems = true;
							}

							if (selectedCell != -1) {
								short slot = (short) (selectedCell - 67);
								int step = 1;

								// Keys 0 to 3 move left, right, up and down. Up and down jump one
								// row of cellSize2 cells, and step is the direction used to skip
								// empty cells.
								switch (keyAction) {
									case 0:
										slot--;
										step = -1;
										break;
									case 1:
										slot++;
										break;
									case 2:
										slot -= cellSize2;
										break;
									case 3:
										slot += cellSize2;
										step = -1;
										break;
									default:
										break;
								}

								keyAction = -1;

								// Wrap around the grid
								if (slot < 0)
									slot += invSize;

								// Each bound adds or removes the size once. Example with 10 cells
								// in 5 columns: cell 7 moved down gives 12, which becomes 2.
								if (slot > invSize - 1)
									slot -= invSize;

								// Skip empty cells
								if (itemCount > 1) {
									// With more than one item the walk always ends on a filled
									// cell. With a single item selectedCell is not changed, so the
									// selection stays on that item.
									while (getProperty(currentSlot, 67 + slot) == -1) {
										if ((slot += step) < 0)
											slot += invSize;

										if (slot > invSize - 1)
											slot -= invSize;
									}
									selectedCell = (short) (67 + slot);
								}

								if (actionPressed) {
									if (selectedCell != -1) {
										// Anchor the item dialog below the selected cell
										cursorX = (screenWidth >> 1)
												- ((invSize < cellSize2 ? (int) invSize : cellSize2) * (cellSize3 + 2) >> 1);
										// The grid is centred, and its width is min(size, columns)
										// cells of cellSize3 + 2 pixels. Example at width 176 with
										// 5 columns of 17 pixels: the grid starts at 88 - 47 = 41,
										// so cell 7 (column 2, row 1) anchors the dialog at x 79
										// and y 45 + 19 + 19 = 83.
										cursorX += slot % cellSize2 * (cellSize3 + 2);
										cursorY = cellSize + slot / cellSize2 * (cellSize3 + 2);
										cursorY += cellSize3 + 2;

										dialogChoice = 3;
										cursorRow = selectedCell;
										hasItems = true;
									}

									actionPressed = false;

									// Action with nothing selected returns to the running game.
									if (selectedCell == -1) {
										nextState = 1;
									}
								} else if (backpressedRequested) {
									backpressedRequested = false;
									hasItems = true;

									if (selectedCell == -1)
										enqueueAction(-1, 1, 0, 3, 1, 0, -1, 0);

									// Swap the selected item with the equipped one
									short item;
									short equipSlot;
									// Property 33 of an item is its equipment slot, and -1 leaves
									// the item in place. Property 24 is its required level.
									// Equipped items sit in player properties 77 onward.
									if ((equipSlot = getProperty(item = getProperty(currentSlot, selectedCell), 33)) != -1) {
										// The break leaves the whole state case, skipping this
										// frame's repaint.
										if (getProperty(item, 24) > level)
											break;
										// The equipped item moves into the selected cell. Its
										// stats are removed and the new item's stats are added.
										final short displaced = getProperty(currentSlot, 77 + equipSlot);
										storeProperty(currentSlot, 77 + equipSlot, item);
										storeProperty(currentSlot, selectedCell, displaced);
										applyStatDelta(item, true);

										// An empty slot leaves the cell empty, so the selection is
										// cleared and the next frame picks the first item again.
										if (displaced == -1)
											selectedCell = -1;
										else
											applyStatDelta(displaced, false);
									}
								}
							}

							if (hasItems) {
								repaintNow();
								// The hint is marked before it is shown, so it appears only while
								// unmarked, on the first drawing of this screen.
								if (!hasSeenHint(2039)) {
									markSeen(2039, true);
									runTextScreen(getString(27),
											screenWidth >> 1, 6, screenWidth - 12,
											-1, 9, 1, false, false, 2);
								}
							}
							break;
						}

						// Equipment
						case 3:
							if (gameState != lastState) {
								slotIndex = 0;
								scrollOffset = 0;
								scrollMax = 0;
								menuLayout = null;
								dialogChoice = 0;
								hasItems = true;
								fadeSteps = 20;
								fadeDelay = 1500;
							}

							if (updateMenuState()) {
								keyAction = -1;
								actionPressed = false;
								if (hasItems) {
									repaintNow();
								}
								break;
							}

							if (keyAction != -1) {
								hasItems = true;
								idleTime = 0L;

								// Left and up select the previous slot, right and down the next.
								switch (keyAction) {
									case 0:
										slotIndex--;
										break;
									case 1:
										slotIndex++;
										break;
									case 2:
										slotIndex--;
										break;
									case 3:
										slotIndex++;
										break;
									default:
										break;
								}

								keyAction = -1;
							}

							// Wrapping adds or removes the slot count once and is skipped while
							// slotPositions is null.
							if (slotPositions != null) {
								if (slotIndex < 0)
									slotIndex += slotPositions.length;
								else if (slotIndex >= slotPositions.length)
									slotIndex -= slotPositions.length;
							}

							if (actionPressed) {
								hasItems = true;
								short item;
								if ((item = getProperty(currentSlot, 77 + slotIndex)) != -1) {
									// Entries of slotPositions are packed x << 16 | y. Example:
									// 0x00280032 gives x 40 and y 50, so the dialog sits at 41, 69
									// with 17-pixel cells.
									cursorX = (slotPositions[slotIndex] >> 16) + 1;
									cursorY = (slotPositions[slotIndex] & 0xffff) + cellSize3 + 2;
									dialogChoice = 3;
									cursorRow = 77 + slotIndex;
								}
								actionPressed = false;
								// Action on an empty slot returns to the running game.
								if (item == -1) {
									nextState = 1;
								}
							}

							if (hasItems) {
								repaintNow();
								if (!hasSeenHint(2037)) {
									markSeen(2037, true);
									runTextScreen(getString(25),
											screenWidth >> 1, 6, screenWidth - 12,
											-1, 9, 1, false, false, 2);
								}
							}
							break;

						// Character stats
						case 4: {
							if (gameState != lastState) {
								subPage = 0;
								scrollOffset = 0;
								scrollMax = 0;
								menuLayout = null;
								dialogChoice = 0;
								hasItems = true;
								fadeSteps = 20;
								fadeDelay = 1500;
								// Coming from the equipment screen keeps the current background
								// image.
								if (lastState != 3) {
									if (freeMemoryInventory) {
										buttonImageB = null;
										blankImage = null;
										backgroundImage = null;
										backGraphics = null;
										frameGraphics = null;
										tileImages = null;
										collectGarbage();
									}

									backgroundImage = loadImage(5);
								}
							}

							if (keyAction != -1) {
								hasItems = true;
							}

							// Entries 0 to 9 form two columns, even on the left and odd on the
							// right. Left and right step by 1, up and down by 2, and left from 9
							// lands on 7.
							switch (keyAction) {
								case 0:
									if (subPage == 9) {
										subPage = 7;
										break;
									}
									subPage--;
									break;
								case 1:
									subPage++;
									break;
								case 2:
									subPage -= 2;
									break;
								case 3:
									subPage += 2;
									break;
								default:
									break;
							}

							keyAction = -1;

							// Wrapping adds or removes 10 once; entry 8 is then skipped by moving
							// to 9.
							if (subPage < 0)
								subPage += 10;
							else if (subPage >= 10)
								subPage -= 10;

							// Entry 8 does not exist
							if (subPage == 8)
								subPage++;

							int statIndex = 0;
							if (actionPressed) {
								hasItems = true;

								// Even entries raise a stat by 2 at a cost of 2 points. With no
								// points left they do nothing.
								if ((subPage & 1) == 0 && bonusLevel > 0) {
									// Spend two points on a stat
									switch (subPage) {
										case 0:
											statIndex = 23;
											break;
										case 2:
											statIndex = 28;
											break;
										case 4:
											statIndex = 27;
											break;
										case 6:
											statIndex = 29;
											break;
										default:
											break;
									}

									short statValue = getProperty(currentSlot, statIndex);

									int[] totalStats;
									snapshotStats(totalStats = new int[4]);

									int playerLevel = level;
									// A stat may only be raised while it stays below the limit for the player's level
									if (subPage == 0) {
										// The limit is the level below level 5, and 2 * level - 4
										// from level 5 on; the shift applies after the
										// subtraction. Example at level 6 the limit is 8: a total
										// of 30 on entry 0 gives (30 - 16) >> 1 = 7, so the stat
										// may still be raised. Other stats use an offset of 4.
										if (totalStats[0] - 16 >> 1 < (playerLevel < 5 ? playerLevel : (playerLevel << 1) - 4)) {
											storeProperty(currentSlot, statIndex, statValue + 2);
											// Entry 0 also adds 2 to baseHeight and coins, and
											// coins is stored in property 26.
											baseHeight += 2;
											coins += 2;
											storeProperty(currentSlot, 26, coins);
										} else
											statValue = 0;
									} else if (totalStats[subPage >> 1] - 4 >> 1 < (playerLevel < 5 ? playerLevel : (playerLevel << 1) - 4)) {
										storeProperty(currentSlot, statIndex, statValue + 2);
									} else
										statValue = 0;

									// A statValue of 0 marks a refused raise: text 28 is shown and
									// no points are spent.
									if (statValue == 0) {
										runTextScreen(getString(28),
												screenWidth >> 1, 5, screenWidth - 10,
												-1, 9, 1, false, false, 2);
									} else {
										bonusLevel -= 2;
										storeProperty(currentSlot, 65, bonusLevel);
									}
								} else if ((subPage & 1) == 1) {
									String text = "";
									switch (subPage) {
										case 1:
											text = getString(84);
											break;
										case 3:
											text = getString(85);
											break;
										case 5:
											text = getString(86);
											break;
										case 7:
											text = getString(83);
											break;
										case 9:
											text = getString(82);
											break;
										default:
											break;
									}
									runTextScreen(text, screenWidth >> 1, 6,
											screenWidth - 12, -1, 9, 1, false,
											false, 2);
								}

								actionPressed = false;
							}

							if (hasItems) {
								repaintNow();
								if (!hasSeenHint(2038)) {
									markSeen(2038, true);
									runTextScreen(getString(57),
											screenWidth >> 1, 6, screenWidth - 12,
											-1, 9, 1, false, false, 2);
								}
							}
							break;
						}

						// World map
						case 5:
							if (gameState != lastState) {
								hasItems = true;
								fadeSteps = 20;
								fadeDelay = 1500;
								textFadeDelay = 1500;
								// The map text and the completion bit both use the map index
								// level2 * 2 + mapId. fontWidths[6] gives the number of fade
								// steps.
								textChars = getString(197 + level2 * 2 + mapId).toCharArray();
								fontWidths = wrapText(textChars, '\0', screenWidth - 10, screenWidth, 0);
								textFadeSteps = fontWidths[6];

								scrollY = 0;
								scrollX = 0;
								prevScrollY = -1;
								prevScrollX = -1;

								// drawing is true only during this repaint.
								drawing = true;
								repaintNow();
								drawing = false;
							}

							if (keyAction != -1) {
								hasItems = true;
								idleTime = 0L;
								// Example with a 176-pixel width and border 20: stepX is 544, so a
								// horizontal move is 272 and a diagonal also moves 136 vertically.
								int stepX = (screenWidth - (border << 1)) * 4;
								int stepY = (screenHeight2 - (border << 1)) * 4;

								// Redraw the whole map if the current map is already completed
								int mapBit = 1 << level2 * 2 + mapId;
								short completed;
								// Property 90 holds one completion bit per map, and -1 counts as
								// none completed.
								if ((completed = getProperty(currentSlot, 90)) == -1)
									completed = 0;
								if ((completed & mapBit) != 0) {
									drawing = true;
									repaintNow();
									drawing = false;
								}

								switch (keyAction) {
									case 0:
										prevScrollX = scrollX;
										scrollX -= stepX >> 1;
										break;
									case 1:
										prevScrollX = scrollX;
										scrollX += stepX >> 1;
										break;
									case 2:
										prevScrollY = scrollY;
										scrollY -= stepY >> 1;
										break;
									case 3:
										prevScrollY = scrollY;
										scrollY += stepY >> 1;
										break;
									case 4:
										prevScrollY = scrollY;
										prevScrollX = scrollX;
										scrollY -= stepX >> 2;
										scrollX -= stepX >> 1;
										break;
									case 5:
										prevScrollY = scrollY;
										prevScrollX = scrollX;
										scrollY -= stepX >> 2;
										scrollX += stepX >> 1;
										break;
									case 6:
										prevScrollY = scrollY;
										prevScrollX = scrollX;
										scrollY += stepX >> 2;
										scrollX -= stepX >> 1;
										break;
									case 7:
										prevScrollY = scrollY;
										prevScrollX = scrollX;
										scrollY += stepY >> 2;
										scrollX += stepX >> 1;
										break;
									// Key 11 returns the map to its origin without recording a
									// previous position.
									case 11:
										scrollY = 0;
										scrollX = 0;
										break;
									default:
										break;
								}

								keyAction = -1;
							}

							// Text 35 is shown again on every frame in which heldKey is 8.
							if (heldKey == 8)
								runTextScreen(getString(35), screenWidth >> 1, 6, screenWidth - 12, -1, 9, 1, true, false, 2);

							if (hasItems) {
								repaintNow();
								if (!hasSeenHint(2036)) {
									markSeen(2036, true);
									runTextScreen(getString(34), screenWidth >> 1, 6, screenWidth - 12, -1, 9, 1, false, false, 2);
									runTextScreen(getString(35), screenWidth >> 1, 6, screenWidth - 12, -1, 9, 1, false, false, 2);
								}
							}
							break;

						case 6:
							runWaitState();
							break;

						// After saving
						case 7:
							if (musicVolume == 1) {
								// With active set, the running game is resumed as it is. Otherwise
								// the level is started through beginLevel(true).
								if (active) {
									nextState = 1;
									break;
								}
								beginLevel(true);
								break;
							}
							nextState = musicVolume;
							break;

						// New game
						case 8:
							progressValue = 0;
							gameStarted = true;
							gameOver = false;
							sessionEnded = false;
							level2 = 0;
							dataOffset = 0;
							mapId = 0;
							pendingLevel = -1;
							cellIds = new short[256];
							byteBufferA = new byte[256];
							spriteData[currentSlot] = null;
							playTimer = 0;
							loaderProgress = 0;
							focusId = -1;

							// Answer 0 to question 90 marks hint 1996 as seen.
							if (0 == showSelectionMenu(getString(90), null, 2, palette[1]))
								markSeen(1996, true);

							byteRows = null;
							loadPhase = 0;
							firstLaunch = true;
							showTitle(0);
							saveGame(3);
							break;

						// Resource loading
						case 9:
							gameOver = false;
							sessionEnded = false;
							gameStarted = false;

							seedRandom(1234457689, (int) System.currentTimeMillis(), 700020007);

							healthBarImage = Image.createImage("/healthbar.png");
							expBarImage = Image.createImage("/expbar.png");
							circleYellowImage = Image.createImage("/circY.png");
							circleGreenImage = Image.createImage("/circG.png");
							circleRedImage = Image.createImage("/circR.png");
							circleHeight = circleYellowImage.getHeight();
							arrowImage = Image.createImage("/arrow.png");
							questionImage = Image.createImage("/question.png");
							levelUpImage = Image.createImage("/levelup.png");
							bossIconsImage = Image.createImage("/bossicons.png");
							bodyImage = Image.createImage("/body.png");
							burnIcon = Image.createImage("/inv_burn.png");

							arrowHeight = arrowImage.getHeight();
							arrowWidth = arrowImage.getWidth();
							levelUpWidth = levelUpImage.getWidth();
							expBarWidth = expBarImage.getWidth();

							font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, largeFontSize);
							smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);

							levelLabel = "10";

							loadPrefs();

							updateViewport();

							activeSlots = 0;
							frameData2 = null;
							for (int i = 0; activeSlots > 0 && i < 5; i++)
								cacheIds[i] = -1;

							// Map size in 16-pixel cells; for example, 240 pixels give 15 cells.
							mapWidthCells = (short) (mapWidth >> 4);
							mapHeightCells = (short) (mapHeight >> 4);

							nextState = 21;
							break;

						case 10:
							updateItemUse(frameDelta);
							break;

						// Exit
						case 12:
							// Clearing gameThread ends both loops after this frame's state switch
							// and sleep.
							gameThread = null;
							midlet.exitGame();
							break;

						// Continue or start a game
						case 13:
							// A started session that has not ended is resumed. Otherwise the
							// session flags are reset for a new one.
							if (gameStarted && !sessionEnded) {
								resumeMode = 1;
								menuIndex = 0;
								restoreState(true);
								beginLevel(true);
								break;
							}
							gameStarted = true;
							sessionEnded = false;
							loadPhase = 0;
							showTitle(11);
							break;

						// Startup
						case 14: {
							pendingLevel = -1;
							releaseResources(4);
							setLevelState(level2, -1, -2);
							settingsFlags &= ~8;
							settingsFlags &= ~4;
							// -5 is ~4, so bit 2 stays cleared when vibrate reports that vibration
							// can not be controlled. A zero duration starts no vibration.
							settingsFlags &= display.vibrate(0) ? 255 : -5;
							dimLevel = 0;
							dimOffset = 0;
							hintsOn = true;
							speedSetting = 1;
							vibrationOn = true;
							autoModeOn = false;
							applySettings();
							setFullScreenMode(fullScreen);
							updateViewport();
							soundRequested = 0 == showSelectionMenu(getString(92), null, 2, palette[1]);
							// Music is switched on only with answer 0 and bit 0 of settingsFlags
							// set.
							musicOn = soundRequested && (settingsFlags & 1) != 0;
							enqueueAction(2, 4000, 1, 6, 9, -1, -1, 0);
							break;
						}

						// Help
						case 15:
							if (gameState != lastState) {
								runTextScreen(getString(19),
										screenWidth >> 1, screenHeight2 >> 1,
										screenWidth - 10, -1, 41, 1, false, false, 2);
							}
							nextState = 21;
							keyAction = -1;
							break;

						// About
						case 17:
							if (gameState != lastState) {
								// Insert the version at the ":v:" marker
								String s = getString(0);
								int i = s.indexOf(":v:");

								// indexOf gives -1 without the marker, leaving the text as it is;
								// 3 is the marker's length. A missing version property is
								// concatenated as "null".
								if (i >= 0)
									s = s.substring(0, i)
											+ midlet.getAppProperty("MIDlet-Version")
											+ s.substring(i + 3, s.length());
								System.gc();

								if (backgroundImage == null)
									backgroundImage = loadImage(2);

								runTextScreen(s, screenWidth >> 1,
										screenHeight2 >> 1, screenWidth - 10,
										-1, 41, 1, true, false, 2);
								nextState = 21;
								keyAction = -1;
							}
							break;

						// Main menu
						case 21: {
							if (lastState != gameState) {
								// Leaving the running game saves it and puts the cursor on the
								// first entry.
								if (lastState == 1) {
									saveGame(0);
									menuCursor = 0;
								}
								if (freeMemoryInventory) {
									backgroundImage = null;
									buttonImageB = null;
									blankImage = null;
									backGraphics = null;
									frameGraphics = null;
									tileImages = null;
									logoImage = null;
									collectGarbage();
								}
								menuPage = 0;
								setMenuMode(1);
								if (menuLayout != null) {
									menuLayout = null;
									menuChars = null;
								}
								if (lastState == 1 || lastState == 9) {
									startMusic();
								}
								buildMenu();
								layoutMenu();
								menuScroll = 0;
								drawing = true;
								repaintNow();
								// The screen buffers are freed once the menu has been drawn.
								buttonImageB = null;
								blankImage = null;
								backGraphics = null;
								frameGraphics = null;
								collectGarbage();
								// -1 means no earlier selection. Otherwise the cursor from the
								// last visit is restored in the layout, after the first drawing.
								if (menuCursor != -1) {
									menuLayout[8] = menuCursor;
								} else {
									menuCursor = 0;
								}
								drawing = false;
								repaint();
								pendingMenuItem = -1;
								break;
							}

							drawing = false;
							// 1 = left, 2 = right
							int direction = -1;
							// Left and right only set direction, which the options page uses. Up
							// and down move the cursor, wrapping over menuLayout[0] entries.
							if (keyAction != -1 || actionPressed) {
								switch (keyAction) {
									case 0:
										direction = 1;
										break;
									case 1:
										direction = 2;
										break;
									case 2:
										menuCursor--;
										break;
									case 3:
										menuCursor++;
										break;
									default:
										break;
								}
								if (menuCursor < 0) {
									menuCursor += menuLayout[0];
								}
								if (menuCursor >= menuLayout[0]) {
									menuCursor = 0;
								}
								menuLayout[8] = menuCursor;
								keyAction = -1;

								// Change an option
								if (menuPage != 0 && (direction != -1 || actionPressed)) {
									// On the options page, action alone counts as right.
									if (direction == -1 && actionPressed) {
										direction = 2;
									}
									switch (menuActions[menuCursor]) {
										case 21:
											musicOn = !musicOn;
											if (musicOn) {
												startMusic();
												break;
											}
											stopMusic();
											break;
										case 22:
											vibrationOn = !vibrationOn;
											break;
										case 23:
											hintsOn = !hintsOn;
											break;
										case 24:
											// Speed cycles through 0, 1 and 2 in both directions.
											// Example: setting 2 gives shortDuration 250 and
											// longDuration 750.
											speedSetting += direction == 1 ? -1 : 1;
											if (speedSetting < 0) {
												speedSetting = 2;
											}
											if (speedSetting > 2) {
												speedSetting = 0;
											}
											longDuration = 3 * SPEED_DURATIONS[speedSetting];
											shortDuration = SPEED_DURATIONS[speedSetting];
											break;
										case 25:
											// Brightness moves in steps of 8 between minDimLevel
											// and 32. Going below 0 wraps to 32, and going above
											// 32 falls to minDimLevel. Example with minDimLevel 8:
											// 32 plus 8 gives 40, which becomes 8.
											dimLevel += direction == 1 ? -8 : 8;
											if (dimLevel >> 3 < 0) {
												dimLevel = 32;
											}
											if (dimLevel >> 3 > 4 || dimLevel < minDimLevel) {
												dimLevel = minDimLevel;
											}
											updateViewport();
											break;
										case 26:
											autoModeOn = !autoModeOn;
											break;
										default:
											break;
									}
									buildMenu();
									menuLayout[8] = menuCursor;
								}
								repaintNow();
							}

							if (actionPressed) {
								actionPressed = false;
								pendingMenuItem = (byte) menuLayout[8];
							}

							if (pendingMenuItem > -1) {
								if (menuPage == 1) {
									// Leave the options page
									if (menuActions[menuCursor] == 29) {
										applyOptions();
										// menuPage is 1 here, so the cursor starts at 2, or at 1
										// when the first entry's action is not 11.
										menuCursor = menuPage == 1 ? 2 : 3;
										menuPage = 0;
										buildMenu();
										if (menuActions[0] != 11) {
											menuCursor--;
										}
										menuLayout[8] = menuCursor;
										pendingMenuItem = -1;
										repaintNow();
									}
								} else {
									closeMenu();
									// The target is set before the checks below, so the options
									// entry (action 13) also sets nextState from menuTargets.
									nextState = menuTargets[pendingMenuItem];
									if (menuActions[menuCursor] == 13) {
										menuPage = 1;
										buildMenu();
										menuLayout[8] = menuCursor = 0;
										repaintNow();
									}
									// A new game over a saved one needs confirmation, and answer 1
									// to question 91 keeps the main menu. The canvas is then made
									// current again if it is not.
									if (nextState == 8) {
										// Ask before a new game replaces the saved one
										if (hasSavedGame && confirmOverwrite
												&& 1 == showSelectionMenu(getString(91), null, 2, palette[1])) {
											nextState = 21;
										}
										if (display.getCurrent() != this) {
											display.setCurrent(this);
										}
									}
								}
								pendingMenuItem = -1;
							}
							break;
						}

						default:
							// An unknown state returns to the state of the previous frame.
							nextState = lastState;
							break;
					}

					// lastState is updated before the switch. On the next frame gameState !=
					// lastState then holds for exactly one frame, which runs the new state's entry
					// code.
					lastState = gameState;
					if (nextState != -1) {
						gameState = nextState;
						nextState = -1;

						setFullScreenMode(fullScreen);

						Displayable current;
						if ((current = display.getCurrent()) == this) {
							current.isShown();
						}

						// Entering the game stops the music and frees the background; the screen
						// fade runs only while firstLaunch is set.
						if (gameState == 1) {
							stopMusic();

							if (firstLaunch) {
								fadeSteps = 20;
								fadeDelay = 1500;
							}
							backgroundImage = null;

							collectGarbage();

							repaintNeeded = true;
							drawing = false;
						}
					}

					// Below 5000 free bytes a collection is forced every frame.
					if (Runtime.getRuntime().freeMemory() < 5000L) {
						collectGarbage();
					}

					// Keep at least 50 ms per frame
					int elapsed = (int) (System.currentTimeMillis() - frameStartTime);
					try {
						// Work under 50 ms is padded to 50 ms, and longer work still sleeps 10 ms.
						// frameDelta excludes the sleep: 30 ms of work gives 50, and 80 ms gives
						// 80.
						Thread.sleep(elapsed < 50 ? 50 - elapsed : 10L);
					} catch (Exception e) {
					}

					frameDelta = Math.max(50, elapsed);

					if (inputLockFrames > 0)
						inputLockFrames -= frameDelta;

					// Idle time on the inventory screens while no dialog is open
					if ((gameState == 2 || gameState == 3) && dialogChoice == 0) {
						// hasItems is set once, on the frame where idle time passes 1000 ms, so
						// the screen redraws then. Example: 980 plus 50 crosses the limit.
						if (idleTime <= 1000L && idleTime + frameDelta > 1000L) {
							hasItems = true;
						}
						idleTime += (long) frameDelta;
					}

					if (focusId != -1) {
						if (focusTimer > 0)
							focusTimer -= frameDelta;

						// Once the timer is spent, markGroupTree runs on every frame until focusId
						// is -1.
						if (focusTimer <= 0)
							markGroupTree(focusId);

						hasItems = true;
					}

					if (flashTimer > 0) {
						flashTimer -= frameDelta;
						hasItems = true;
						if (flashTimer <= 0) {
							repaintNeeded = true;
						}
					}

					if (markerCount > 0) {
						markerCount -= frameDelta;
						hasItems = true;
						if (markerCount <= 0) {
							repaintNeeded = true;
						}
					}

					// Screen fade
					if (fadeSteps > 0) {
						if (fadeDelay > 0) {
							fadeDelay -= frameDelta;
						} else {
							fadeSteps--;
							hasItems = true;
							// As with the text fade, steps below dimLevel force a full repaint.
							if (fadeSteps < dimLevel) {
								repaintNeeded = true;
							}
						}
					}

					// Count play time in seconds
					if (gameState == 1 && (playTimer += frameDelta) >= 1000) {
						Displayable current;
						if ((current = display.getCurrent()) == this) {
							current.isShown();
						}
						// The remainder carries over: 1050 ms counts one second and keeps 50.
						playTimer -= 1000;
						loaderProgress++;
					}
				}
			} catch (Exception e) {
			}
		}

		gameThread = null;
		// If the loop ended during play, the main menu is set as the next state.
		if (gameState == 1)
			nextState = 21;
	}
}
