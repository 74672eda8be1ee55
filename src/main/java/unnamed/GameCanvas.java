package unnamed;

import com.nokia.mid.sound.Sound;

import emulator.BoidsMIDlet;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared empty array used by several fields as a start value; being of length 0 it holds
     * nothing to overwrite.
     */
    public static final int[] EMPTY_INTS = new int[0];

    public static final int[] palette = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};

    public static volatile int gameState = 14;
    public static int lastState = -1;
    public static int nextState = -1;
    public static int frameCounter = 0;
    public static int margin = 10;
    public static boolean needsRedraw, repaintNeeded;
    public static boolean paused = false;

    public static int levelIndex;

    public static boolean paused2;

    public static int score;

    public static int clipY2, timer;

    public static byte musicVolume;

    public static int cameraX2;

    public static boolean active;

    public static int animationTick = 0;

    public static int[] blockOffsetsX, blockOffsetsY;

    public static int[] activeTable = EMPTY_INTS;

    public static int[] defaultTable = EMPTY_INTS;

    public static Image[] icons;

    public static Image backgroundImage;

    public static int selected = -1;

    public static int speed = 5;

    public static int menuIndex = 0;

    /**
     * These arrays are sized from speed when the class loads; later changes to speed do not resize
     * them.
     */
    public static int[] hpArray = new int[speed];
    public static int[] mpArray = new int[speed];
    public static int[] queueKinds = new int[speed];
    public static int[] queueAux = new int[speed];
    public static int[] damageArray = new int[speed];
    public static int[] costArray = new int[speed];
    public static int[] cooldownArray = new int[speed];

    public static int animFrame2;
    public static int buildCount = 0;

    public static int cameraX3;
    public static int effectY;

    public static int ammo;
    public static int cameraY2;

    public static int cooldown;
    public static int messageTimer2;
    public static int cameraY3;
    public static int cursorX3;
    public static int cursorY3;
    public static int lastY;
    public static int bonusCount;
    public static int cellSize = 45;
    public static int cellSize2 = 5;
    public static int cellSize3 = 17;

    public static short selectedCell = -1;

    public static int scrollX = 0;

    public static int scrollY = 0;
    public static int focusedSlot = -1;
    public static int hoverIndex = -1;
    public static int border = 20;
    public static int cellSize4 = 12;
    public static int hudColor = -1610612736;

    public static int[] soundDurations = {500, 500, 500, 800, 500, 1000, 1200, 500, 4500};

    public static Image titleImage, barIcon, arrowImage, bulletImage, bossIconsImage, burnIconImage, fullIcon, gearImage, negativeEdgeIcon, flagImage, bodyImage;
    public static int scrollOffset = 0;

    public static int scrollMax = 0;

    public static int listIndex = 0;
    public static int dialogChoice = 0;
    public static int dragMode = 0;
    public static int focusId = -1;
    public static int hintIndex = 0;
    public static int hintStep = 0;
    public static int hintTarget = 0;
    public static int coinCount = 0;
    public static int flashTimer = 0;
    public static int hitCount = 0;
    public static int markerCount = 0;
    public static int resourceCount = 0;

    public static long lastFrameTime = 0;
    public static int animFrame = 0;
    public static int focusIndex = -1;
    public static long idleTime = 0L;
    public static int cursorRow = 0;
    public static int[] buttonPositions;
    public static int[] menuLayout;

    public static int[] menuActions;

    public static int panelX;
    public static int panelY;
    public static boolean hudDirty;
    public static boolean isSoundOn;
    public static boolean hasSavedGame;
    public static int menuMode;
    public static boolean isFullscreen;
    public static boolean isRepainting;
    public static boolean hintsEnabled;
    public static boolean cheatEnabled;
    public static int cursorFrame = 0;
    public static int difficulty2;
    public static int offsetX;
    public static int offsetY;

    public static int frameWidthMin;
    public static int energy = 0;
    public static int energyMax = 0;
    public static int messageTimer = 0;
    public static int delayA = 0;
    public static int delayB = 0;

    public static char[] textChars = null;

    public static int[] fontWidths = null;

    public static int alphaMax = 255;
    public static int fontSize = 0;
    public static int largeFontSize = 8;
    public static int effectVolume = 100;
    public static String midiMimeType = "audio/midi";

    public static int expOffset = 0;
    public static int screenHeight = 540;
    public static int arrowHeight, arrowWidth, expBarWidth, hitY;
    public static int bonusLevel = 0;
    public static int coins, baseHeight, points = 0, level = 0;

    public static Font font, smallFont;

    public static String levelLabel;

    public static int gameSpeed, difficulty;
    public static String creditsText;

    public static int[] xpThresholds = {0, 120, 438, 1032, 1980, 3360, 5250, 7728, 10872, 14760, 19470, 25080, 31668, 39312, 48090, 58080};

    /* Points needed for each tower level. */
    public static int[] levelTimes = {0, 50, 100, 150, 225, 325, 450, 600};

    public static final int[] difficultyDelays = {750, 500, 250};

    /**
     * Static fields initialise in text order, so difficultyDelays must stay above these two lines;
     * baseWidth starts at 1500 and the delay at the middle entry.
     */
    public static int baseWidth = 3 * difficultyDelays[1];
    public static int currentDelay = difficultyDelays[1];

    public static final char[] hyphen = "-".toCharArray();

    public static int[] currentLayout;
    public static int[] creditsLayout;

    public static char[] currentText;
    public static char[] creditsChars;

    public static int lineHeight;

    public static Font[] fonts;
    public static int[] fontColors;
    public static long frozenUntil = 0;
    public static int currentSound = -1;

    public static Sound sound;
    public static Player musicPlayer;
    public static Sound clickSound;
    public static Sound activeSound;

    public static final int[] teamColors = {-16760832, -11634148, -14591723, -6513508, -11233592, -6786506, -14663648};

    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int inputLockFrames = -1;
    public static int loadProgress = 0;
    public static final String[] imagePaths = {"/txt.jpg", "/nos.png", "/vel.jpg", "/txt.jpg", "/txt.jpg", "/backgr.jpg", "/frame.jpg", "/ara1.jpg", "/ara2.jpg", "/elr1.jpg", "/elr2.jpg", "/and.jpg", "/out.jpg"};

    public static String[] labels = new String[0];
    public static volatile Thread gameThread = null;
    public static long flags2;
    public static BoidsMIDlet midlet;
    public static Display display;
    public static GameCanvas instance;
    public static byte mapId;
    public static byte[] bufferBytes;
    public static byte[][] tileData;
    public static int levelDataLength;
    public static int chunkOffset;
    public static int chunkCount;

    public static int level2 = 0;
    public static int currentLevel = -1;
    public static volatile int keyAction = -1;
    public static boolean actionPressed, backPressed;
    public static int[] tempCounters = {0, 0};
    public static boolean[] flags = {false, false};
    public static int readPos;
    public static byte[][] tileData3;
    public static byte streamIndex;
    public static int layerIndex;
    public static boolean isDebug;
    public static short[] shortBufferA;
    public static int moveSpeed;
    public static int frameBase;
    public static short[] cellIds;
    public static byte[] byteBufferA;
    public static byte[] byteBufferB;
    public static int spawnX;
    public static int spawnY;

    public static short[] shortBufferC;

    public static int lastHitSlot = -1;
    public static int capacity = 0;
    public static short[][] spriteData = new short[10][];
    public static int spriteCapacity = 10;
    public static int objectCount = 0;
    public static int[] activeObjects = EMPTY_INTS;
    public static byte[] flags3 = new byte[10];
    public static short[] layerFlags = new short[5];
    public static int[][] intRows = new int[5][];
    public static byte[][] byteRows = new byte[5][];
    public static byte[][][][] tileData2;
    public static byte[][] frameData;
    public static int backgroundX;
    public static int currentSprite;
    public static int currentSlot;
    public static int centerX;
    public static int centerY;
    public static int[] angleTable;
    public static short[] cellCoords = {0, 0, 0};
    public static int[] cursorPos = {0, 0};

    public static short mapWidth, mapHeight, boxWidth, boxHeight, halfClipWidth,

    halfClipHeight, mapWidthCells, mapHeightCells;
    public static int screenHeight2;

    public static int forcedHeight;
    public static int screenWidth;

    public static int forcedWidth;

    public static long[] spriteTimes = new long[10];
    public static int pendingSlot = 0;

    public static int[] colorTable = EMPTY_INTS;
    public static Image[] tileImages;

    public static int frameIndex;
    public static byte[] compressedA, compressedB;
    public static int lastSound = -1;
    public static int lastViewY = -1;
    public static int scrollSpeed = 10;
    public static byte[] soundData;
    public static int borderPad;
    public static Image logoImage;
    public static short[] cellOffsets;
    public static int[][] cellRects;
    public static int levelStartCount = 0;

    public static int[] enemyTypes = {287, 289, 274, 284, 281, 282};
    public static int[] enemyThresholds = {40, 60, 64, 74, 80, 86};
    public static int[] itemRefs = {278, 279, 277, 276, 275};

    public static int[][][] spawnTables = {
      {
        {2, 1},
        {5, 3},
        {8, 5},
        {3, 6},
        {6, 12},
        {9, 18},
        {3, 3},
        {6, 7},
        {9, 11},
        {3, 4},
        {6, 8},
        {9, 12},
        {2, 2},
        {5, 4},
        {8, 6}
      },
      {
        {5, 0, 2, 0, 8},
        {6, 0, 0, 8, 0, 6},
        {7, 0, 0, 0, 0, 8},
        {8, 0, 8, 0, 0, 4},
        {10, 0, 6, 0, 8}
      },
      {
        {3, 0, 0, 0, 0, 2},
        {5, 0, 0, 0, 2},
        {6, 0, 4},
        {7, 0, 0, 2, 0, 4},
        {7, 0, 0, 0, 0, 6},
        {8, 0, 0, 0, 8},
        {8, 0, 6, 2, 1},
        {9, 0, 0, 4, 4},
        {9, 0, 0, 0, 10, 4},
        {10, 0, 10, 0, 10}
      }
    };
    /* x and y steps for the eight directions. */
    public static short[] directionDeltas = {0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1};
    public static int lastDirection = -1;
    public static short[] cachedObject;
    public static int cameraX;
    public static int cameraY;

    public static int targetX;
    public static int targetY;

    public static int mapScale = 1;
    public static int mapFlags = 0;
    public static int mapCount = 0;
    public static int drawX;
    public static int drawY;
    public static int cursorX2;
    public static int cursorY2;

    public static int screenMode = 0;
    public static int dragCount = 0;
    public static Image blankImage, buttonImageB;
    public static Graphics graphics, frameGraphics;
    public static Graphics backGraphics;
    public static int frameWidth;
    public static int frameHeight;
    public static int anchorFlags = 20;
    public static int anchorLeft = 20;
    public static Image[] tileImages2;
    public static long[] imageTimes;
    public static int imageCount;
    public static int maxRecords = 20;
    public static byte[][] byteGrid;
    public static long[] recordTimes;
    public static int gridIndex;
    public static int[] healthBars = new int[20];

    public static int barCount = 0;

    public static short columns, mapHeight2, maxWidth, maxHeight;
    public static final byte[] directionOffsets = {-7, 0, 1, 6, 0, 2, 5, 4, -3};
    public static byte[][] animFrames;
    public static int effectCount;
    public static short[] effects = new short[240];
    public static boolean gameOver2;
    public static int[] cacheIds = new int[5];
    public static int[] cacheTimers = new int[5];
    public static int activeSlots = 0;

    public static boolean drawing = false;
    public static boolean firstLaunch = true;
    public static boolean busy = false;
    public static int[] keyMap;
    public static InputStream resourceStream;
    public static int lastResourceIndex = -1;
    public static int pendingLevel;

    public static final String[] resourceTypes = {
      "ANIMATIONS",
      "ICON",
      "LEVEL",
      "PERSOBJS",
      "PREFABS",
      "OBJECT",
      "SPRITE",
      "TILES",
      "PAL",
      "TRIGGERS",
      "SFX",
      "TEXT",
    };

    public static int dataOffset = 0;
    public static int lastSpriteIndex = -1;
    public static int[] sectionTypesA = {0, -1, -1, 2, 2, 2, -1, -1, -1, 3, 1, 1, 1};
    public static int lastTileIndex = -1;
    public static int[] sectionTypesB = {0, -1, -1, 2, 2, 2, -1, -1, -1, 3, 1, 1, 1};

    public static volatile boolean isLoaderRunning = false;
    public static boolean isLoaderDone = false;
    public static int loaderProgress = 0;
    public static boolean isSoundEnabled = true;
    public static boolean isMusicEnabled = true;
    public static boolean fullScreen = true;
    public static boolean freeMemoryOnLevelLoad = false;
    public static boolean compactMode = false;
    public static short[] cursorState = {-1, -1, 0};
    public static int levelCount;
    public static int[] imageOffsetX;
    public static int[] imageOffsetY;
    public static int lastRankIndex = -1;
    public static int lastScoreIndex = -1;
    public static int[] resultSlot = {0};
    public static int levelTimer;
    public static int lastTableIndex = -1;
    public static byte[] byteSentinels;
    public static boolean forceMenu = false;
    public static boolean gameOver = false;
    public static boolean hasSave = false;
    public static byte pendingMenuItem;

    public static int[] quadTable = new int[]{0, 0, 0, 0};

    public static boolean freeMemoryInventory = false;

    /** Sets the seeds of the random generator and resets its state to them. */
    private static void setSeeds(int messageTimer2, int messageTimer3, int r3) {
        GameCanvas.messageTimer2 = messageTimer2;
        cameraY3 = messageTimer3;
        cursorX3 = r3;

        // The seeds are kept apart from the working registers, so calling copySeedsToState alone
        // replays the same sequence from the start.
        copySeedsToState();
    }

    /** Copies the seeds into the generator's shift registers. */
    private static void copySeedsToState() {
        cursorY3 = messageTimer2;
        lastY = cameraY3;
        bonusCount = cursorX3;
    }

    /** Steps the three shift registers (times + 1 steps) and returns their XOR. */
    private static int nextRandom(int times) {
        do {
            // Each register keeps its own masks and shift amounts; mixing them between lines
            // changes every number drawn.
            cursorY3 = (cursorY3 & ~0x01) << 12 ^ ( cursorY3 << 13 ^ cursorY3 ) >> 19;

            lastY = (lastY & ~0x07) << 4 ^ ( lastY << 2 ^ lastY ) >> 25;

            bonusCount = (bonusCount & ~0x0F) << 17 ^ ( bonusCount << 3 ^ bonusCount ) >> 11;
        } while( --times >= 0 );

        return cursorY3 ^ lastY ^ bonusCount;
    }

    /** Puts an item into the first free backpack slot of the current object.
     *
     * @param background the item to add
     * @return true if the item is held now
     */
    private static boolean tryPlaceItem(int background) {
        /* Already held: nothing to do. */
        if(background < 256 && findItemIndex(background) >= 0) {
            return true;
        }

        boolean picked = false;

        // Backpack slots start at property 67, and property 66 holds how many there are; -1 marks
        // a free slot.
        for(short slot = 67; slot < 67 + getProperty(currentSlot, 66); slot++) {
            if(getProperty(currentSlot, slot) == -1) {
                setProperty(currentSlot, slot, background);
                picked = true;
                break;
            }
        }

        if(!picked) { /* No free space for a new item. */
            // A full backpack leaves the item untouched and only caches -3.
            cacheSprite(-3);
        } else {
            setProperty(background, 3, -1);

            if(getProperty(background, 54) == 14) {
                setProperty(background, 54, -1);
            }

            // The same property 9 is passed as both width and height of the region.
            updateMapRegion(background, getProperty(background, 4), getProperty(background, 5),
                getProperty(background, 9), getProperty(background, 9));

            cacheSprite(background);
        }

        return picked;
    }

    /** Takes an item out of the current object's slots. An equipped item
     * loses its stat effects first.
     *
     * @param back the item to take out
     * @param isContainer true to let the item die, false to put it back
     */
    private static void activateItem(int back, boolean isContainer) {
        // Stays -1 when the item is in none of the slots 67 to 82, and then nothing changes.
        short b = -1;

        for(short i = 67; i <= 82; i++) {
            if(getProperty(currentSlot, i) == back) {
                b = i;
                break;
            }
        }

        if(b != -1) {
            /* Equipped slots: remove stat effects. */
            if(b >= 77) {
                applyStatDelta(back, false);
            }

            setProperty(currentSlot, b, -1);

            if(!isContainer) {
                // moveObject works on currentSprite, so it is pointed at the owner for the call
                // and restored afterwards.
                int addTo = currentSprite;

                currentSprite = currentSlot;
                moveObject(back, false, true);
                currentSprite = addTo;
                return;
            }

            // Reached only when isContainer is true; the item is not put back on the map.
            setProperty(back, 60, 1000);

            cacheSprite(back);
        }
    }

    /** Searches the backpack of the current object for an item, directly or
     * by the type held in the item's property 0.
     *
     * @param back the item or type looked for
     * @return the item found, or -1
     */
    private static short findItemIndex(int back) {
        for(int i = 67; i < 67 + getProperty(currentSlot, 66); i++) {
            short stored;
            // The -1 test keeps getProperty from being called on an empty slot.
            if((stored = getProperty(currentSlot, i)) == back
                    || stored != -1 && getProperty(stored, 0) == back) {
                // Returns the item stored in the slot, not the slot number.
                return getProperty(currentSlot, i);
            }
        }

        return -1;
    }

    /** Uses one charge of item 290 to clear flag 0x10 of an item. */
    private static void consumeCharge(int back) {
        short back2;

        if((back2 = findItemIndex(290)) == -1) {
            return; /* Item not found */
        }

        /* No charge left. */
        if(getProperty(back2, 15) < 1) {
            return;
        }

        short dir;

        if(((dir = getProperty(back, 34)) & 0x10) == 0) {
            return;
        }

        // The cleared value is computed before the charge item may be removed, so the last charge
        // still clears the flag.
        int tempDir = dir ^ 0x10;

        /* Last charge: the item goes. */
        if(getProperty(back2, 15) == 1) {
            activateItem(back2, true);
        } else {
            setProperty(back2, 15, getProperty(back2, 15) - 1);
        }

        setProperty(back, 34, tempDir);
    }

    /** Raises the level of the tower held in slot 79, once item 289 has
     * gathered enough points. */
    private static void levelUpTower() {
        short currentTower;
        short towerLevel =
                getProperty(currentTower = getProperty(currentSlot, 79), 24);

        short bud = findItemIndex(289);

        /* Not enough points yet. */
        if(levelTimes[towerLevel + 1] > getProperty(bud, 15)) {
            return;
        }

        playSound(6);

        /* Highest level reached. */
        if(towerLevel + 1 == 7) {
            activateItem(bud, true);
        } else {
            // The counter restarts at 0 and the next target goes into property 16; from level 2,
            // property 16 becomes levelTimes[4] = 225.
            setProperty(bud, 15, 0);
            setProperty(bud, 16, levelTimes[towerLevel + 2]);
        }

        setProperty(currentTower, 24, towerLevel + 1);

        setProperty(currentTower, 36, getProperty(currentTower, 36) + 1);

        // Property 28 grows by 3 on both the tower and its owner.
        setProperty(currentTower, 28, getProperty(currentTower, 28) + 3);

        setProperty(currentSlot, 28, getProperty(currentSlot, 28) + 3);

        cacheSprite(currentTower);
        cacheSprite(bud);
    }

    /** Adds (or removes) the stat effects of an item to the current object. */
    private static void applyStatDelta(int back, boolean isContainer) {
        short weight = getProperty(back, 26);
        baseHeight += isContainer ? (int) weight : -weight;
        setProperty(currentSlot, 23, baseHeight);

        // Property 26 of the owner cannot exceed the new cap: with baseHeight 50, removing weight
        // 10 gives 40, and a value of 45 drops to 40.
        if(coins > baseHeight) {
            coins = baseHeight;
            setProperty(currentSlot, 26, baseHeight);
        }

        setProperty(currentSlot, 28,
            getProperty(currentSlot, 28) + (isContainer ? getProperty(back, 28) : -getProperty(back, 28)));

        setProperty(currentSlot, 27,
            getProperty(currentSlot, 27) + (isContainer ? getProperty(back, 27) : -getProperty(back, 27)));

        setProperty(currentSlot, 29,
            getProperty(currentSlot, 29) + (isContainer ? getProperty(back, 29) : -getProperty(back, 29)));

        setProperty(currentSlot, 25,
            getProperty(currentSlot, 25) + (isContainer ? getProperty(back, 25) : -getProperty(back, 25)));
    }

    /** Stores the current object's stats without the effects of its
     * equipped items.
     *
     * @param back receives four stats
     */
    private static void snapshotStats(int[] back) {
        back[0] = baseHeight;
        back[1] = getProperty(currentSlot, 28);
        back[2] = getProperty(currentSlot, 27);
        back[3] = getProperty(currentSlot, 29);

        for(int i = 77; i <= 82; i++) {
            short back2;
            // Negative values mark empty equipped slots and are skipped.
            if((back2 = getProperty(currentSlot, i)) >= 0) {
                back[0] -= getProperty(back2, 26);

                back[1] -= getProperty(back2, 28);

                back[2] -= getProperty(back2, 27);

                back[3] -= getProperty(back2, 29);
            }
        }
    }

    /** Draws shrinking rings of arcs around the centre point. */
    private static void drawRings() {
        Graphics g = GameCanvas.graphics;

        // The innermost radius grows with focusIndex, so fewer rings are drawn over time:
        // focusIndex 320 gives 55, drawing radii 68 down to 55.
        int ring = (focusIndex >> 4) + 35;
        int cx = centerX - cameraX;
        int cy = centerY - cameraY;
        int color = -8421632;

        // Offsets that centre the map view on the screen.
        int sw = screenWidth - mapWidth >> 1;
        int sh = screenHeight2 - mapHeight >> 1;

        for(int r = 68; r >= ring; r--) {
            // Each ring starts at an angle shifted by twice its radius, so neighbouring rings are
            // staggered.
            int angle = focusIndex + (r << 1);

            color += 197376;
            g.setColor(color);

            // Twelve 15 degree arcs spaced 30 degrees apart dash half of each circle.
            for(int segment = 0; segment < 12; segment++) {
                g.drawArc(cx - (r >> 1) + sw, cy - (r >> 1) + sh, r, r, angle, 15);
                angle += 30;
            }
        }

        g.setColor(-1);

        // Below 20 the whole screen is covered after the rings are drawn.
        if(focusIndex < 20) {
            g.fillRect(0, 0, screenWidth, screenHeight2);
        }
    }

    /** Draws the current frame of an object at the given position. */
    private static void drawSprite(int drawgol, int i, int pivoteren) {
        Graphics g = GameCanvas.graphics;

        short frameSet = getProperty(drawgol, 8);
        // Frame sets with an index of backgroundX or above are not drawn.
        if(backgroundX <= frameSet) {
            return;
        }

        short frame = getProperty(drawgol, 21);
        byte[] frames = frameData[frameSet];
        // Each frame takes eight bytes: source x, source y, width, height, then two signed draw
        // offsets.
        int base = frame << 3;

        /* Bit 7 of the size bytes is bit 8 of the source position. */
        int mX = (frames[base] & 0xff) + ((frames[base + 2] & 0x80) << 1);
        int mY = (frames[base + 1] & 0xff) + ((frames[base + 3] & 0x80) << 1);
        int mW = frames[base + 2] & 0x7f;
        int mH = frames[base + 3] & 0x7f;

        // The offsets are signed bytes, so a frame can be drawn left of or above the given point.
        int x = i + frames[base + 4];
        int y = pivoteren + frames[base + 5];

        g.drawRegion(tileImages2[frameSet], mX, mY, mW, mH, 0, x, y, anchorFlags);
    }

    private static void drawScrollBar(int linesCount, int linePos) {
        Graphics g = GameCanvas.graphics;
        // draw scroll bar, if needed
        if(linesCount > screenHeight2 || scrollOffset > 0) {
            int heightC = screenHeight2 - 6 - linePos;

            // scrollMax is computed once and cached; it has to be set back to 0 before a list of
            // another length is shown.
            if(scrollMax == 0) {
                scrollMax = (short) (linesCount + scrollOffset - linePos - heightC);
            }
            if(scrollOffset > scrollMax) {
                scrollOffset = scrollMax;
            }

            // draw scroll bar outline
            g.drawRect(screenWidth - 6 - 4, linePos, 4, heightC);

            // Thumb size and position are proportional to the view: with a height of 100,
            // scrollMax 300 and offset 150 the thumb covers 37 to 62.
            int thumbStart = scrollOffset * heightC / (scrollMax + heightC);
            int thumbEnd = (scrollOffset + heightC) * heightC / (scrollMax + heightC);

            // fill the thumb
            g.fillRect(screenWidth - 6 - 4, linePos + thumbStart, 4, thumbEnd - thumbStart);
        }
    }

    /** Draws a framed panel with a text line, a value and two icons, and
     * marks the selected icon.
     *
     * @return the height of the panel
     */
    private static int drawInfoPanel(int fishing, int ItemID,

      int statusEffects, int dir) {
        Graphics g = GameCanvas.graphics;

        String textofferte = getString(ItemID);

        int F = g.getFont().getHeight();

        g.setColor(16760832);
        // The panel is as tall as two text lines with padding or an icon row, whichever is larger,
        // plus 2.
        int panelHeight = Math.max(F + 4 << 1, cellSize4 + bulletImage.getHeight()) + 2;

        g.drawRect(4, fishing - 2, screenWidth - 12 - 4, panelHeight);

        g.setColor(6307872);

        g.drawRect(5, fishing - 1, screenWidth - 12 - 4 - 2, panelHeight - 2);

        g.setColor(0);

        // Centres the icon row on the first text line; never negative.
        int tOFF = Math.max(F - cellSize4 >> 1, 0);

        g.drawString(textofferte, 8, fishing + 2, anchorFlags);

        drawIconRow(38, fishing + tOFF + 1, 0, statusEffects, 8);

        int by = fishing + Math.max(F + 4, bulletImage.getHeight());

        if(dir != 4) {
            g.drawImage(arrowImage, 8, by, anchorFlags);
        }

        g.drawImage(bulletImage, 6 + arrowWidth + 2 + 4, by, anchorFlags);

        // selection frame
        g.setColor(16760832);

        // dialogChoice encodes the panel in its upper bits and which of the two icons is selected
        // in bit 0.
        if(dialogChoice >> 1 == dir) {
            if((dialogChoice & 1) == 0) {
                g.drawRect(7, by - 1, arrowWidth + 1, arrowHeight + 1);

                g.drawRect(6, by - 2, arrowWidth + 3, arrowHeight + 3);
            } else {
                g.drawRect(6 + arrowWidth + 2 + 3, by - 1, arrowWidth + 1, arrowHeight + 1);

                g.drawRect(6 + arrowWidth + 2 + 2, by - 2, arrowWidth + 3, arrowHeight + 3);
            }
        }

        // Callers can stack panels by adding the returned height to the next top y.
        return panelHeight;
    }
}
