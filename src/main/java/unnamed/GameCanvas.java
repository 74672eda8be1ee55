package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import emulator.BoidsMIDlet;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared empty array used by several fields as a start value; being of length 0 it holds
     * nothing to overwrite.
     */
    public static final int[] EMPTY_INTS = new int[0];

    /** Text and menu colours. */
    public static final int[] palette = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};

    /**
     * volatile, so a write on one thread is seen by others reading the state.
     */
    public static volatile int gameState = 14;
    /** State handled in the previous frame, used to detect state changes. */
    public static int lastState = -1;
    /** State to switch to after the current frame, or -1. */
    public static int nextState = -1;
    public static int swapBlockShift = 0;
    public static int cameraStepTimer = 10;
    public static boolean mapBufferDirty, repaintNeeded;
    public static boolean useSwapBuffer = false;

    public static int pageTimeLeft;

    public static boolean repaintPending;

    public static int textBoxX;

    public static int textBoxY, textBoxAlign;

    /** Result of the save step: 1 continues the game, anything else is the next state. */
    public static byte stateAfterSave;

    public static int stateUnderText;

    public static boolean inPlay;

    public static int waitKey = 0;

    public static int[] blockOffsetsX, blockOffsetsY;

    public static int[] softKeys = EMPTY_INTS;

    public static int[] configSoftKeys = EMPTY_INTS;

    public static Image[] icons;

    public static Image backgroundImage;

    public static int backgroundImageId = -1;

    // Capacity of the message queue
    public static int queueCapacity = 5;

    public static int queueLength = 0;

    /**
     * These arrays are sized from queueCapacity when the class loads; later changes to it do not
     * resize them.
     */
    public static int[] queueImageIds = new int[queueCapacity];
    public static int[] queueDurations = new int[queueCapacity];
    public static int[] queueKinds = new int[queueCapacity];
    public static int[] queueAux = new int[queueCapacity];
    public static int[] queueArg7 = new int[queueCapacity];
    public static int[] queueArg8 = new int[queueCapacity];
    public static int[] queueMessageTypes = new int[queueCapacity];

    // State restored once the message queue runs empty
    public static int queueReturnState;
    public static int messageAwaitingDraw = 0;

    public static int imageX;
    public static int imageY;

    public static int imageWidth;
    public static int imageHeight;

    public static int messageType;
    public static int randomSeed1;
    public static int randomSeed2;
    public static int randomSeed3;
    public static int randomState1;
    public static int randomState2;
    public static int randomState3;
    /** Top of the inventory grid in pixels. */
    public static int inventoryTop = 45;
    /** Number of inventory columns. */
    public static int inventoryColumns = 5;
    /** Size of one inventory cell in pixels. */
    public static int inventoryCellSize = 17;

    /** Selected inventory property index, or -1. */
    public static short selectedCell = -1;

    /** World map scroll position. */
    public static int scrollX = 0;

    public static int scrollY = 0;
    /** World map scroll position before the last move, or -1. */
    public static int previousScrollX = -1;
    public static int previousScrollY = -1;
    /** Border around the world map view in pixels. */
    public static int border = 20;
    public static int iconSize = 12;
    /** ARGB colour of the menu panel background. */
    public static int menuBackColor = -1610612736;

    public static int[] soundDurations = {500, 500, 500, 800, 500, 1000, 1200, 500, 4500};

    public static Image xpBarImage, healthBarImage, arrowImage, questionImage, bossIconsImage, burnIconImage, fullIcon, positiveIcon, negativeIcon, levelUpImage, bodyImage;
    public static int scrollOffset = 0;

    public static int scrollMax = 0;

    /** Selected equipment slot on the equipment screen. */
    public static int selectedEquipSlot = 0;
    /** Selected entry on the character screen. */
    public static int statsChoice = 0;
    /** Open dialog type; 0 when no dialog is shown. */
    public static int dialogMode = 0;
    /**
     * Sprite shown in the focus panel, or -1; activateGroup runs on it once {@link #pulseTimer}
     * runs out.
     */
    public static int focusId = -1;
    /**
     * Milliseconds left of the focus panel's pulse; the main loop counts it down by frame time.
     */
    public static int pulseTimer = 0;
    public static int pulseStep = 0;
    public static int pulseMark = 0;
    public static int healthBeforeHit = 0;
    /**
     * Milliseconds of flash left. The screen is redrawn every frame until it runs out, then it is
     * fully repainted.
     */
    public static int flashTimer = 0;
    public static int pointsBeforeGain = 0;
    /**
     * Counted down in milliseconds like flashTimer, with a full repaint when it reaches zero.
     */
    public static int pointsFlashTimer = 0;
    public static int hintTimeLeft = 0;

    public static long lastFrameTime = 0;
    public static int animFrame = 0;
    /** Countdown of the level-up rings, or -1; the point hint may be shown when it runs out. */
    public static int levelUpEffectTimer = -1;
    /** Time without input on the inventory screens. */
    public static long idleTime = 0L;
    /** Property index of the item the dialog refers to. */
    public static int dialogItemProperty = 0;
    /** Equipment slot positions, packed as x << 16 | y. */
    public static int[] equipSlotPositions;
    /** Main menu layout; [0] is the entry count, [8] the selected entry. */
    public static int[] menuLayout;

    /** Action id of each main menu entry. */
    public static int[] menuActions;

    /** Dialog anchor position. */
    public static int panelX;
    public static int panelY;
    /** Set when the current screen has to be redrawn. */
    public static boolean hudDirty;
    public static boolean hintTextPending;
    public static boolean hasSavedGame;
    /** Main menu page: 0 main entries, 1 options. */
    public static int menuMode;
    public static boolean audioEnabled;
    public static boolean backlightEnabled;
    public static boolean vibrationEnabled;
    public static boolean cheatEnabled;
    public static int burnFrames = 0;
    /** Index into {@link #textSpeedDelays}. */
    public static int textSpeed;
    public static int frameInsetX;
    public static int frameInsetY;

    public static int frameWidthMin;
    /** Width of the widest settings menu label; measured once when still 0. */
    public static int optionLabelWidth = 0;
    /** Milliseconds before the soft-key footer slides away; footerHeight then shrinks. */
    public static int footerHideDelay = 0;
    public static int footerHeight = 0;
    /** Milliseconds before the room title slides away; titleY then shrinks. */
    public static int titleHideDelay = 0;
    /** Vertical position of the text drawn by renderGame() while positive. */
    public static int titleY = 0;

    public static char[] titleText = null;

    /** Layout data of the wrapped text; [6] holds the step count. */
    public static int[] titleLayout = null;

    /** Setting bits; bit 2 is cleared when the phone can not vibrate. */
    public static int capabilityFlags = 255;
    public static int fontSize = Font.SIZE_MEDIUM;
    public static int smallFontSize = Font.SIZE_SMALL;
    public static int effectVolume = 100;
    public static String midiMimeType = "audio/midi";

    public static int expOffset = 0;
    public static int levelUpEffectStart = 540;
    public static int arrowHeight, arrowWidth, expBarWidth, levelUpIconWidth;
    /** Unspent points on the character screen. */
    public static int statPoints = 0;
    public static int playerHp, playerMaxHp, playerXp = 0, level = 0;

    public static Font font, smallFont;

    public static String levelLabel;

    public static int focusMaxHp, focusLevel;
    public static String focusName;

    /**
     * Cumulative points needed to reach each level, indexed by level. When level+1 runs past the
     * end, the bars are drawn full and grey.
     */
    public static int[] xpThresholds = {0, 120, 438, 1032, 1980, 3360, 5250, 7728, 10872, 14760, 19470, 25080, 31668, 39312, 48090, 58080};

    /** Points item 289 must gather for each level of the item worn in slot 79. */
    public static int[] upgradePoints = {0, 50, 100, 150, 225, 325, 450, 600};

    /** Durations selectable by the speed option. */
    public static final int[] textSpeedDelays = {750, 500, 250};

    /**
     * Static fields initialise in text order, so textSpeedDelays must stay above these two lines;
     * pageBaseDelay starts at 1500 and the delay at the middle entry.
     */
    public static int pageBaseDelay = 3 * textSpeedDelays[1];
    public static int wordDelay = textSpeedDelays[1];

    public static final char[] hyphen = "-".toCharArray();

    public static int[] currentLayout;
    public static int[] bodyLayout;

    public static char[] currentText;
    public static char[] bodyText;

    public static int textBoxColor;

    public static Font[] fonts;
    public static int[] fontColors;
    public static long soundStartTime = 0;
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
    /**
     * Counted down by frame time in milliseconds, only while above zero.
     */
    public static int inputLockTime = -1;
    /** Progress shown on the loading screen, in percent. */
    public static int loadProgress = 0;
    /** Image resource paths, indexed by the id passed to loadImage(). */
    public static final String[] imagePaths = {"/txt.jpg", "/nos.png", "/vel.jpg", "/txt.jpg", "/txt.jpg", "/backgr.jpg", "/frame.jpg", "/ara1.jpg", "/ara2.jpg", "/elr1.jpg", "/elr2.jpg", "/and.jpg", "/out.jpg"};

    public static String[] gameTexts = new String[0];
    public static volatile Thread gameThread = null;
    // stamp stored with cached entries
    public static long frameStartTime;
    public static BoidsMIDlet midlet;
    public static Display display;
    public static GameCanvas instance;
    public static byte roomId;
    public static byte[] roomData;
    public static byte[][] tileData;
    public static int roomDataLength;
    public static int chunkOffset;
    public static int chunkCount;

    public static int activeLevel = 0;
    public static int currentLevel = -1;
    /**
     * -1 means no key. updateUnit reads 0 to 7 as directions and 11 as item use. The field is
     * volatile so that writes from another thread are seen.
     */
    public static volatile int keyAction = -1;
    public static boolean actionPressed, backPressed;
    public static int[] scriptBases = {0, 0};
    public static boolean[] flags = {false, false};
    public static int readPos;
    public static byte[][] scriptStreams;
    public static byte streamIndex;
    public static int layerIndex;
    public static boolean scriptsDisabled;
    public static short[] scriptStack;
    public static int stackTop;
    public static int frameBase;
    public static short[] globalVars;
    public static byte[] flagBits;
    public static byte[] callerStream;
    public static int callerLayerIndex;
    public static int callerReadPos;

    public static short[] callerStack;

    public static int callerStackTop = -1;
    public static int spriteCount = 0;
    /**
     * spriteStatusFlags has the same 10 slots and is indexed by the same sprite id.
     */
    public static short[][] spriteData = new short[10][];
    /**
     * Kept equal to the lengths of spriteData, spriteDirtyRects and spriteStatusFlags.
     */
    public static int spriteCapacity = 10;
    public static int objectCount = 0;
    public static int[] activeObjects = EMPTY_INTS;
    public static byte[] spriteStatusFlags = new byte[10];
    public static short[] groupIds = new short[5];
    public static int[][] groupMembers = new int[5][];
    public static byte[][] propertySlotMaps = new byte[5][];
    public static byte[][][][] frameSets;
    public static byte[][] frameData;
    public static int frameDataCount;
    public static int currentSprite;
    /** Sprite id of the player. */
    public static int playerSprite;
    public static int centerX;
    public static int centerY;
    public static int[] foundSprites;
    public static short[] checkpointPos = {0, 0, 0};
    public static int[] lastValidPos = {0, 0};

    public static short mapWidth, mapHeight, boxWidth, boxHeight, halfClipWidth,

    halfClipHeight, mapWidthCells, mapHeightCells;
    public static int screenHeight;

    public static int forcedHeight;
    public static int screenWidth;

    public static int forcedWidth;

    public static long[] spriteDirtyRects = new long[10];
    public static int dirtySpriteCount = 0;

    public static int[] dirtySprites = EMPTY_INTS;
    public static Image[] tileImages;

    public static int tilesPerRow;
    public static byte[] tileRowIndex, tileShapes;
    public static int cachedCellKey = -1;
    public static int cachedCellTile = -1;
    public static int blockTableOffset = 10;
    public static byte[] blockTiles;
    public static int tileSize;
    public static Image prefabSheet;
    public static short[] cellOffsets;
    public static int[][] prefabLayouts;
    public static int backgroundColor = 0;

    public static int[] lootTypes = {287, 289, 274, 284, 281, 282};
    public static int[] lootThresholds = {40, 60, 64, 74, 80, 86};
    public static int[] lootItemTypes = {278, 279, 277, 276, 275};

    public static int[][][] lootStatTables = {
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
    public static int cachedObjectId = -1;
    public static short[] cachedObject;
    public static int cameraX;
    public static int cameraY;

    public static int targetX;
    public static int targetY;

    public static int scrollSetting = 1;
    public static int mapOffsetX = 0;
    public static int mapOffsetY = 0;
    public static int alignedCameraX;
    // matching pan position used by the blit
    public static int alignedCameraY;
    public static int bufferOriginX;
    public static int bufferOriginY;

    public static int screenMode = 0;
    public static int backgroundOffsetY = 0;
    public static Image frameImage, swapImage;
    public static Graphics graphics, frameGraphics;
    public static Graphics swapGraphics;
    public static int frameWidth;
    public static int frameHeight;
    /**
     * Graphics.TOP | Graphics.LEFT.
     */
    public static int anchorFlags = Graphics.TOP | Graphics.LEFT;
    public static int spriteCacheSize = 20;
    public static Image[] spriteImages;
    public static long[] imageTimes;
    public static int loadedSpriteCount;
    public static int sfxCacheSize = 20;
    public static byte[][] sfxData;
    public static long[] sfxUseTimes;
    public static int loadedSfxCount;
    public static int[] healthBars = new int[20];

    public static int barCount = 0;

    public static short mapColumns, mapRows, mapPixelWidth, mapPixelHeight;
    // Maps a 3x3 neighbourhood index to a facing; odd (diagonal) entries may be snapped to an axis
    public static final byte[] neighbourFacings = {-7, 0, 1, 6, 0, 2, 5, 4, -3};
    public static byte[][] objectTemplates;
    public static int effectCount;
    /** Effect slots, four shorts per slot. */
    public static short[] effects = new short[240];
    /** Set when the running game has to return to the main menu. */
    public static boolean playerRemoved;
    // Active sprite slot management
    public static int[] cacheIds = new int[5];
    /**
     * Milliseconds left for each cache entry; counted down only in the running game state.
     */
    public static int[] cacheTimers = new int[5];
    public static int cacheEntryCount = 0;

    public static boolean drawing = false;
    public static boolean firstLaunch = true;
    public static boolean busy = false;
    // entry offsets of the open resource
    public static int[] resourceOffsets;
    public static InputStream resourceStream;
    public static int resourcePosition = -1;
    public static int openResourceType;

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

    public static int currentDataSet = 0;
    public static int lastSpritePalette = -1;
    public static int[] spritePaletteByRoom = {0, -1, -1, 2, 2, 2, -1, -1, -1, 3, 1, 1, 1};
    public static int lastTilePalette = -1;
    public static int[] tilePaletteByRoom = {0, -1, -1, 2, 2, 2, -1, -1, -1, 3, 1, 1, 1};

    public static volatile boolean isLoaderRunning = false;
    public static boolean repairSave = false;
    /** Play time in seconds. */
    public static int playTimeSeconds = 0;
    public static boolean isSoundEnabled = true;
    public static boolean isMusicEnabled = true;
    public static boolean fullScreen = true;
    public static boolean freeMemoryOnLevelLoad = false;
    public static boolean compactMode = false;
    public static short[] savedStartPosition = {-1, -1, 0};
    public static int levelCount;
    public static int[] iconWidths;
    public static int[] iconHeights;
    public static int savedOffsetX = -1;
    public static int savedOffsetY = -1;
    public static int[] askedQuestionMask = {0};
    public static int messageTimeLeft;
    /** Selected main menu entry, or -1. */
    public static int menuSelection = -1;
    /** State started by each main menu entry. */
    public static byte[] menuTargetStates;
    public static boolean gameInProgress = false;
    public static boolean gameOver = false;
    public static boolean hasSave = false;
    /** Main menu entry chosen this frame, or -1. */
    public static byte pendingMenuItem;

    public static int[] saveHeader = new int[]{0, 0, 0, 0};

    public static boolean freeMemoryInventory = false;
    private static final int SPRITE_HEADER_SIZE = 12;
    private static final int CONTROLLER_DYING = 1001;
    private static final int HANDLER_ARG_VAR = 236;
    private static final int HEALTH_BAR_SLOTS = 10;
    private static final int HEALTH_BAR_FOREGROUND_WIDTH = 24;
    private static final int HEALTH_BAR_DRAW_HEIGHT = 5;
    private static final int HEALTH_BAR_FOREGROUND_HEIGHT = 4;
    private static final int HEALTH_BAR_X_OFFSET = 12;
    private static final int OBJECT_ID_MASK = 65535;
    private static final int MAX_EFFECTS = 15;

    private static final int INITIAL_SPRITE_CAPACITY = 10;
    private static final int INITIAL_GROUP_CAPACITY = 5;
    private static final int CACHE_SIZE = 5;
	public static boolean softDeletable = false;
	public static boolean soundRequested;


    /** Sets the seeds of the random generator and resets its state to them. */
    private static void setSeeds(int seed1, int seed2, int seed3) {
        randomSeed1 = seed1;
        randomSeed2 = seed2;
        randomSeed3 = seed3;

        // The seeds are kept apart from the working registers, so calling copySeedsToState alone
        // replays the same sequence from the start.
        copySeedsToState();
    }

    /** Copies the seeds into the generator's shift registers. */
    private static void copySeedsToState() {
        randomState1 = randomSeed1;
        randomState2 = randomSeed2;
        randomState3 = randomSeed3;
    }

    /** Steps the three shift registers (times + 1 steps) and returns their XOR. */
    private static int nextRandom(int times) {
        do {
            // Each register keeps its own masks and shift amounts; mixing them between lines
            // changes every number drawn.
            randomState1 = (randomState1 & ~0x01) << 12 ^ ( randomState1 << 13 ^ randomState1 ) >> 19;

            randomState2 = (randomState2 & ~0x07) << 4 ^ ( randomState2 << 2 ^ randomState2 ) >> 25;

            randomState3 = (randomState3 & ~0x0F) << 17 ^ ( randomState3 << 3 ^ randomState3 ) >> 11;
        } while( --times >= 0 );

        return randomState1 ^ randomState2 ^ randomState3;
    }

    /** Puts an item into the first free backpack slot of the current object.
     *
     * @param item the item to add
     * @return true if the item is held now
     */
    private static boolean addToBackpack(int item) {
        /* Already held: nothing to do. */
        if(item < 256 && findHeldItem(item) >= 0) {
            return true;
        }

        boolean picked = false;

        // Backpack slots start at property 67, and property 66 holds how many there are; -1 marks
        // a free slot.
        for(short slot = 67; slot < 67 + getProperty(playerSprite, 66); slot++) {
            if(getProperty(playerSprite, slot) == -1) {
                setProperty(playerSprite, slot, item);
                picked = true;
                break;
            }
        }

        if(!picked) { /* No free space for a new item. */
            // A full backpack leaves the item untouched and only caches -3.
            cacheSprite(-3);
        } else {
            setProperty(item, 3, -1);

            if(getProperty(item, 54) == 14) {
                setProperty(item, 54, -1);
            }

            // The same property 9 is passed as both width and height of the region.
            markDirtyRect(item, getProperty(item, 4), getProperty(item, 5),
                getProperty(item, 9), getProperty(item, 9));

            cacheSprite(item);
        }

        return picked;
    }

    /** Takes an item out of the current object's slots. An equipped item
     * loses its stat effects first.
     *
     * @param item the item to take out
     * @param destroy true to let the item die, false to put it item
     */
    private static void removeHeldItem(int item, boolean destroy) {
        // Stays -1 when the item is in none of the slots 67 to 82, and then nothing changes.
        short heldSlot = -1;

        for(short i = 67; i <= 82; i++) {
            if(getProperty(playerSprite, i) == item) {
                heldSlot = i;
                break;
            }
        }

        if(heldSlot != -1) {
            /* Equipped slots: remove stat effects. */
            if(heldSlot >= 77) {
                applyStatDelta(item, false);
            }

            setProperty(playerSprite, heldSlot, -1);

            if(!destroy) {
                // moveObject works on currentSprite, so it is pointed at the owner for the call
                // and restored afterwards.
                int savedSprite = currentSprite;

                currentSprite = playerSprite;
                moveObject(item, false, true);
                currentSprite = savedSprite;
                return;
            }

            // Reached only when destroy is true; the item is not put item on the map.
            setProperty(item, 60, 1000);

            cacheSprite(item);
        }
    }

    /** Searches the backpack of the current object for an item, directly or
     * by the type held in the item's property 0.
     *
     * @param itemOrType the item or type looked for
     * @return the item found, or -1
     */
    private static short findHeldItem(int itemOrType) {
        for(int i = 67; i < 67 + getProperty(playerSprite, 66); i++) {
            short stored;
            // The -1 test keeps getProperty from being called on an empty slot.
            if((stored = getProperty(playerSprite, i)) == itemOrType
                    || stored != -1 && getProperty(stored, 0) == itemOrType) {
                // Returns the item stored in the slot, not the slot number.
                return getProperty(playerSprite, i);
            }
        }

        return -1;
    }

    /** Uses one charge of item 290 to clear flag 0x10 of an item. */
    private static void cleanseItem(int item) {
        short chargeItem;

        if((chargeItem = findHeldItem(290)) == -1) {
            return; /* Item not found */
        }

        /* No charge left. */
        if(getProperty(chargeItem, 15) < 1) {
            return;
        }

        short itemFlags;

        if(((itemFlags = getProperty(item, 34)) & 0x10) == 0) {
            return;
        }

        // The cleared value is computed before the charge item may be removed, so the last charge
        // still clears the flag.
        int clearedFlags = itemFlags ^ 0x10;

        /* Last charge: the item goes. */
        if(getProperty(chargeItem, 15) == 1) {
            removeHeldItem(chargeItem, true);
        } else {
            setProperty(chargeItem, 15, getProperty(chargeItem, 15) - 1);
        }

        setProperty(item, 34, clearedFlags);
    }

    /** Raises the level of the item worn in slot 79, once item 289 has
     * gathered enough points. */
    private static void upgradeEquippedItem() {
        short item;
        short itemLevel =
                getProperty(item = getProperty(playerSprite, 79), 24);

        short soulJar = findHeldItem(289);

        /* Not enough points yet. */
        if(upgradePoints[itemLevel + 1] > getProperty(soulJar, 15)) {
            return;
        }

        playSound(6);

        /* Highest level reached. */
        if(itemLevel + 1 == 7) {
            removeHeldItem(soulJar, true);
        } else {
            // The counter restarts at 0 and the next target goes into property 16; from level 2,
            // property 16 becomes upgradePoints[4] = 225.
            setProperty(soulJar, 15, 0);
            setProperty(soulJar, 16, upgradePoints[itemLevel + 2]);
        }

        setProperty(item, 24, itemLevel + 1);

        setProperty(item, 36, getProperty(item, 36) + 1);

        // Property 28 grows by 3 on both the item and its owner.
        setProperty(item, 28, getProperty(item, 28) + 3);

        setProperty(playerSprite, 28, getProperty(playerSprite, 28) + 3);

        cacheSprite(item);
        cacheSprite(soulJar);
    }

    /** Adds (or removes) the stat effects of an item to the current object. */
    private static void applyStatDelta(int item, boolean equipping) {
        short hpBonus = getProperty(item, 26);
        playerMaxHp += equipping ? hpBonus : -hpBonus;
        setProperty(playerSprite, 23, playerMaxHp);

        // Property 26 of the owner cannot exceed the new cap: with playerMaxHp 50, removing an hpBonus
        // of 10 gives 40, and a value of 45 drops to 40.
        if(playerHp > playerMaxHp) {
            playerHp = playerMaxHp;
            setProperty(playerSprite, 26, playerMaxHp);
        }

        setProperty(playerSprite, 28,
            getProperty(playerSprite, 28) + (equipping ? getProperty(item, 28) : -getProperty(item, 28)));

        setProperty(playerSprite, 27,
            getProperty(playerSprite, 27) + (equipping ? getProperty(item, 27) : -getProperty(item, 27)));

        setProperty(playerSprite, 29,
            getProperty(playerSprite, 29) + (equipping ? getProperty(item, 29) : -getProperty(item, 29)));

        setProperty(playerSprite, 25,
            getProperty(playerSprite, 25) + (equipping ? getProperty(item, 25) : -getProperty(item, 25)));
    }

    /** Stores the current object's stats without the effects of its
     * equipped items.
     *
     * @param stats receives four stats
     */
    private static void snapshotStats(int[] stats) {
        stats[0] = playerMaxHp;
        stats[1] = getProperty(playerSprite, 28);
        stats[2] = getProperty(playerSprite, 27);
        stats[3] = getProperty(playerSprite, 29);

        for(int i = 77; i <= 82; i++) {
            short equippedItem;
            // Negative values mark empty equipped slots and are skipped.
            if((equippedItem = getProperty(playerSprite, i)) >= 0) {
                stats[0] -= getProperty(equippedItem, 26);

                stats[1] -= getProperty(equippedItem, 28);

                stats[2] -= getProperty(equippedItem, 27);

                stats[3] -= getProperty(equippedItem, 29);
            }
        }
    }

    /** Draws shrinking rings of arcs around the centre point. */
    private static void drawRings() {
        Graphics g = GameCanvas.graphics;

        // The innermost radius grows with levelUpEffectTimer, so fewer rings are drawn over time:
        // levelUpEffectTimer 320 gives 55, drawing radii 68 down to 55.
        int innerRadius = (levelUpEffectTimer >> 4) + 35;
        int cx = centerX - cameraX;
        int cy = centerY - cameraY;
        int color = -8421632;

        // Offsets that centre the map view on the screen.
        int viewOffsetX = screenWidth - mapWidth >> 1;
        int viewOffsetY = screenHeight - mapHeight >> 1;

        for(int r = 68; r >= innerRadius; r--) {
            // Each ring starts at an angle shifted by twice its radius, so neighbouring rings are
            // staggered.
            int angle = levelUpEffectTimer + (r << 1);

            color += 197376;
            g.setColor(color);

            // Twelve 15 degree arcs spaced 30 degrees apart dash half of each circle.
            for(int segment = 0; segment < 12; segment++) {
                g.drawArc(cx - (r >> 1) + viewOffsetX, cy - (r >> 1) + viewOffsetY, r, r, angle, 15);
                angle += 30;
            }
        }

        g.setColor(-1);

        // Below 20 the whole screen is covered after the rings are drawn.
        if(levelUpEffectTimer < 20) {
            g.fillRect(0, 0, screenWidth, screenHeight);
        }
    }

    /** Draws the current frame of an object at the given position. */
    private static void drawSprite(int sprite, int left, int top) {
        Graphics g = GameCanvas.graphics;

        short frameSet = getProperty(sprite, 8);
        // Frame sets with an index of frameDataCount or above are not drawn.
        if(frameDataCount <= frameSet) {
            return;
        }

        short frame = getProperty(sprite, 21);
        byte[] frames = frameData[frameSet];
        // Each frame takes eight bytes: source x, source y, width, height, then two signed draw
        // offsets.
        int base = frame << 3;

        /* Bit 7 of the size bytes is bit 8 of the source position. */
        int srcX = (frames[base] & 0xff) + ((frames[base + 2] & 0x80) << 1);
        int srcY = (frames[base + 1] & 0xff) + ((frames[base + 3] & 0x80) << 1);
        int srcW = frames[base + 2] & 0x7f;
        int srcH = frames[base + 3] & 0x7f;

        // The offsets are signed bytes, so a frame can be drawn left of or above the given point.
        int x = left + frames[base + 4];
        int y = top + frames[base + 5];

        g.drawRegion(spriteImages[frameSet], srcX, srcY, srcW, srcH, Sprite.TRANS_NONE, x, y, anchorFlags);
    }

    private static void drawScrollBar(int contentBottom, int contentTop) {
        Graphics g = GameCanvas.graphics;
        // draw scroll bar, if needed
        if(contentBottom > screenHeight || scrollOffset > 0) {
            int trackHeight = screenHeight - 6 - contentTop;

            // scrollMax is computed once and cached; it has to be set back to 0 before a list of
            // another length is shown.
            if(scrollMax == 0) {
                scrollMax = (short) (contentBottom + scrollOffset - contentTop - trackHeight);
            }
            if(scrollOffset > scrollMax) {
                scrollOffset = scrollMax;
            }

            // draw scroll bar outline
            g.drawRect(screenWidth - 6 - 4, contentTop, 4, trackHeight);

            // Thumb size and position are proportional to the view: with a height of 100,
            // scrollMax 300 and offset 150 the thumb covers 37 to 62.
            int thumbStart = scrollOffset * trackHeight / (scrollMax + trackHeight);
            int thumbEnd = (scrollOffset + trackHeight) * trackHeight / (scrollMax + trackHeight);

            // fill the thumb
            g.fillRect(screenWidth - 6 - 4, contentTop + thumbStart, 4, thumbEnd - thumbStart);
        }
    }

    /** Draws a framed panel with a text line, a value and two icons, and
     * marks the selected icon.
     *
     * @return the height of the panel
     */
    private static int drawInfoPanel(int top, int textId,

      int value, int statRow) {
        Graphics g = GameCanvas.graphics;

        String label = getText(textId);

        int fontHeight = g.getFont().getHeight();

        g.setColor(16760832);
        // The panel is as tall as two text lines with padding or an icon row, whichever is larger,
        // plus 2.
        int panelHeight = Math.max(fontHeight + 4 << 1, iconSize + questionImage.getHeight()) + 2;

        g.drawRect(4, top - 2, screenWidth - 12 - 4, panelHeight);

        g.setColor(6307872);

        g.drawRect(5, top - 1, screenWidth - 12 - 4 - 2, panelHeight - 2);

        g.setColor(0);

        // Centres the icon row on the first text line; never negative.
        int iconOffsetY = Math.max(fontHeight - iconSize >> 1, 0);

        g.drawString(label, 8, top + 2, anchorFlags);

        drawIconRow(38, top + iconOffsetY + 1, 0, value, 8);

        int buttonsY = top + Math.max(fontHeight + 4, questionImage.getHeight());

        if(statRow != 4) {
            g.drawImage(arrowImage, 8, buttonsY, anchorFlags);
        }

        g.drawImage(questionImage, 6 + arrowWidth + 2 + 4, buttonsY, anchorFlags);

        // selection frame
        g.setColor(16760832);

        // statsChoice encodes the panel in its upper bits and which of the two icons is selected
        // in bit 0.
        if(statsChoice >> 1 == statRow) {
            if((statsChoice & 1) == 0) {
                g.drawRect(7, buttonsY - 1, arrowWidth + 1, arrowHeight + 1);

                g.drawRect(6, buttonsY - 2, arrowWidth + 3, arrowHeight + 3);
            } else {
                g.drawRect(6 + arrowWidth + 2 + 3, buttonsY - 1, arrowWidth + 1, arrowHeight + 1);

                g.drawRect(6 + arrowWidth + 2 + 2, buttonsY - 2, arrowWidth + 3, arrowHeight + 3);
            }
        }

        // Callers can stack panels by adding the returned height to the next top y.
        return panelHeight;
    }

    private static String buildItemLabel(int item) {
        String str = "UNKNOWN";
        short flags;
        // A missing flags property (-1) counts as no flags, while a missing base yields "UNKNOWN".
        if ((flags = getProperty(item, 34)) == -1) {
            flags = 0;
        }
        short base;
        if ((base = getProperty(item, 35)) == -1) {
            return str;
        }
        // Bits 7-8 of the flags pick one of four consecutive name strings after base; e.g. flags
        // 0x100 gives base + 2.
        String name = getText(base + ((flags & 0x180) >> 7));
        // Bit 4 returns the name with a suffix and skips the modifier templates.
        if ((flags & 16) != 0) {
            String suffix = getText(74);
            return new StringBuffer().append(name).append(" (").append(suffix).append(")").toString();
        }
        if ((flags & 3584) == 0 && (flags & 61440) == 0) {
            return name;
        }
        String template;
        if ((flags & 3584) != 0) {
            if ((flags & 61440) != 0) {
                template = getText(80);
            } else {
                template = getText(79);
            }
        } else {
            template = getText(81);
        }
        // The template holds the placeholders $1 (name), $2 and $3 (modifiers)
        StringBuffer stringBuffer = new StringBuffer(template);
        int namePos = template.indexOf("$1");
        stringBuffer.delete(namePos, namePos + 2);
        stringBuffer.insert(namePos, name);
        String label = stringBuffer.toString();
        if ((flags & 3584) != 0) {
            // Bits 9-11 hold a 1-based index, so a nonzero value n picks string 154 + n.
            String part = getText(155 + ((flags & 3584) >> 9) - 1);
            // The label is re-read from the buffer after each replacement, so indexOf matches the
            // buffer's current offsets.
            int markerPos = label.indexOf("$2");
            stringBuffer.delete(markerPos, markerPos + 2);
            stringBuffer.insert(markerPos, part);
            label = stringBuffer.toString();
        }
        if ((flags & 61440) != 0) {
            // Bits 12-15 likewise pick string 159 + n.
            String part = getText(160 + ((flags & 61440) >> 12) - 1);
            int markerPos = label.indexOf("$3");
            stringBuffer.delete(markerPos, markerPos + 2);
            stringBuffer.insert(markerPos, part);
            label = stringBuffer.toString();
        }
        return label;
    }

    private static void drawTooltip(int x, int y, int item) {
        if (item < 0) {
            return;
        }
        Graphics graphics = GameCanvas.graphics;
        String label = buildItemLabel(item);
        if (getProperty(item, 34) != -1 && (getProperty(item, 34) & 1) > 0) {
            label = new StringBuffer().append(label).append(" (").append(getProperty(item, 15)).append(")").toString();
        } else if (getProperty(item, 15) > 0 && getProperty(item, 15) == getProperty(item, 16)) {
            label = new StringBuffer().append(label).append(" ").append(getText(78)).toString();
        }
        int anchorX = x;
        int belowAnchor = 1;
        setFontColor(0, 0);
        int[] layout = wrapText(label.toCharArray(), '\0', screenWidth - 12 - 6, 100, 0);
        // Shifts the box left so it ends 6 pixels inside the right edge; e.g. with width 240 and
        // no translation, x 200 with box width 60 becomes 174.
        if (x + layout[5] > screenWidth - 6 - graphics.getTranslateX()) {
            x -= x + layout[5] - screenWidth + 6 + graphics.getTranslateX();
        }
        // Not enough room below: place the box above the anchor
        if (y + layout[6] > screenHeight) {
            // A box flipped above is clamped to y 6 and gets no connector line.
            if ((y -= layout[6] + inventoryCellSize + 7) <= 0) {
                y = 6;
            }
            belowAnchor = 0;
        }
        drawTextBox(x, y, 16760832, 0, label.toCharArray(), layout, true, true, true);
        if (belowAnchor != 0) {
            graphics.setColor(16760832);
            graphics.drawLine(anchorX, y - 1, anchorX + inventoryCellSize, y - 1);
        }
    }

   /**
    * Returns true when dialogMode 1 or 3 handled the input, otherwise false. Mode 1 pages by half
    * the screen height within [0, scrollMax], and the action key leaves it.
    */
   private static boolean updateMenuState() {
      if (dialogMode == 1) {
         if (keyAction != -1) {
            hudDirty = true;
         }

         switch (keyAction) {
            case 2:
               scrollOffset -= screenHeight >> 1;
               if (scrollOffset < 0) {
                  scrollOffset = 0;
               }
               break;
            case 3:
               scrollOffset += screenHeight >> 1;
               if (scrollOffset > scrollMax) {
                  scrollOffset = scrollMax;
               }
         }

         if (actionPressed) {
            dialogMode = 0;
            scrollOffset = 0;
            hudDirty = true;
         }

         return true;
      } else if (dialogMode == 3) {
         if (keyAction != -1) {
            hudDirty = true;
         }

         switch (keyAction) {
            case 0:
               if (dialogItemProperty <= 82 && dialogItemProperty >= 77) {
                  do {
                     dialogItemProperty = dialogItemProperty == 77 ? 82 : dialogItemProperty - 1;
                  } while(getProperty(playerSprite, dialogItemProperty) == -1);

                  selectedEquipSlot = (short)(dialogItemProperty - 77);
                  // equipSlotPositions packs x into the high 16 bits and y into the low 16 bits.
                  panelX = (equipSlotPositions[selectedEquipSlot] >> 16) + 1;
                  panelY = (equipSlotPositions[selectedEquipSlot] & 0xffff) + inventoryCellSize + 2;
               } else {
                  short cellCount = getProperty(playerSprite, 66);

                  do {
                     dialogItemProperty = dialogItemProperty == 67 ? 67 + cellCount - 1 : dialogItemProperty - 1;
                  } while(getProperty(playerSprite, dialogItemProperty) == -1);

                  selectedCell = (short)dialogItemProperty;
                  // Centres a grid at most inventoryColumns columns wide on a pitch of inventoryCellSize+2. With
                  // 3 cells, w=176 and pitch 19: 88 - (57>>1) = 60. Row 68 then adds 19 to give x
                  // 79, and y = 45 + 0 + 19 = 64, just below the cell.
                  panelX = (screenWidth >> 1) - ((cellCount < inventoryColumns ? cellCount : inventoryColumns) * (inventoryCellSize + 2) >> 1);
                  panelX += (dialogItemProperty - 67) % inventoryColumns * (inventoryCellSize + 2);
                  panelY = inventoryTop + (dialogItemProperty - 67) / inventoryColumns * (inventoryCellSize + 2);
                  panelY += inventoryCellSize + 2;
               }

               // Clearing menuLayout makes showActionMenu rebuild its options for the newly
               // selected item.
               menuLayout = null;
               break;
            case 1:
               if (dialogItemProperty <= 82 && dialogItemProperty >= 77) {
                  do {
                     dialogItemProperty = dialogItemProperty == 82 ? 77 : dialogItemProperty + 1;
                  } while(getProperty(playerSprite, dialogItemProperty) == -1);

                  selectedEquipSlot = (short)(dialogItemProperty - 77);
                  panelX = (equipSlotPositions[selectedEquipSlot] >> 16) + 1;
                  panelY = (equipSlotPositions[selectedEquipSlot] & 0xffff) + inventoryCellSize + 2;
               } else {
                  short cellCount = getProperty(playerSprite, 66);

                  do {
                     // Both loops skip entries equal to -1 and have no other exit, so the range
                     // being stepped through must hold at least one non-empty entry. Rows 77..82
                     // wrap around as equipment slots, rows 67..67+cellCount-1 wrap around as grid
                     // cells.
                     dialogItemProperty = dialogItemProperty == 67 + getProperty(playerSprite, 66) - 1 ? 67 : dialogItemProperty + 1;
                  } while(getProperty(playerSprite, dialogItemProperty) == -1);

                  selectedCell = (short)dialogItemProperty;
                  panelX = (screenWidth >> 1) - ((cellCount < inventoryColumns ? cellCount : inventoryColumns) * (inventoryCellSize + 2) >> 1);
                  panelX += (dialogItemProperty - 67) % inventoryColumns * (inventoryCellSize + 2);
                  panelY = inventoryTop + (dialogItemProperty - 67) / inventoryColumns * (inventoryCellSize + 2);
                  panelY += inventoryCellSize + 2;
               }

               menuLayout = null;
               break;
            case 2:
               moveSelectionUp(menuLayout);
               break;
            case 3:
               moveSelectionDown(menuLayout);
         }

         if (actionPressed) {
            hudDirty = true;
            dialogMode = 0;
            // The selected menu line maps to an action code
            switch (menuActions[menuLayout[8]]) {
               case 1:
                  dialogMode = 1;
                  scrollOffset = 0;
                  break;
               case 3:
                  cleanseItem(getProperty(playerSprite, dialogItemProperty));
                  break;
               case 4: {
                  short item;
                  short equipSlot;
                  // Property 33 is the equip slot, and -1 means the item cannot be equipped. An
                  // item whose property 24 exceeds level is refused with a message.
                  if ((equipSlot = getProperty(item = getProperty(playerSprite, dialogItemProperty), 33)) != -1) {
                     if (getProperty(item, 24) > level) {
                        runTextScreen(getText(65), screenWidth >> 1, 5, screenWidth - 10, -1, 8, 1, true, false, 2);
                        break;
                     }

                     // Swaps the item with whatever the slot held, which goes back into the grid
                     // cell. The new item's stats are added before the old item's are removed. An
                     // empty slot leaves the cell as -1.
                     final short replacedItem = getProperty(playerSprite, 77 + equipSlot);
                     storeProperty(playerSprite, 77 + equipSlot, item);
                     storeProperty(playerSprite, selectedCell, replacedItem);
                     applyStatDelta(item, true);
                     if (replacedItem == -1) {
                        selectedCell = -1;
                        break;
                     }

                     applyStatDelta(replacedItem, false);
                  }
                  break;
               }
               case 5: {
                  short item;
                  short equipSlot = getProperty(item = getProperty(playerSprite, dialogItemProperty), 33);
                  short cellCount = getProperty(playerSprite, 66);

                  // Moves the item to the first free grid cell. When no cell is free, nothing
                  // changes.
                  for(int cell = 67; cell < 67 + cellCount; ++cell) {
                     if (getProperty(playerSprite, cell) == -1) {
                        storeProperty(playerSprite, 77 + equipSlot, -1);
                        storeProperty(playerSprite, cell, item);
                        applyStatDelta(item, false);
                        break;
                     }
                  }
                  break;
               }
               case 6:
                  if (getProperty(playerSprite, dialogItemProperty) != -1) {
                     boolean activated = tryActivate(getProperty(playerSprite, dialogItemProperty), false, playerSprite);
                     // The cell is emptied only when activation succeeded and property 60 is not
                     // -1. nextState is set either way.
                     if (activated && getProperty(getProperty(playerSprite, dialogItemProperty), 60) != -1) {
                        storeProperty(playerSprite, dialogItemProperty, -1);
                     }
                  }

                  nextState = 1;
                  break;
               case 7: {
                  short item;
                  removeHeldItem(item = getProperty(playerSprite, dialogItemProperty), false);
                  selectedCell = -1;
                  storeProperty(item, 54, 14);
                  storeProperty(item, 55, 3000);
                  break;
               }
               case 8: {
                  // Three repaints 150 ms apart count burnFrames down from 3 to 0, blocking this
                  // thread for about 450 ms. Failures are ignored so the conversion still goes
                  // ahead.
                  try {
                     playSound(4);
                     burnFrames = 3;
                     hudDirty = true;
                     repaintNow();
                     Thread.sleep(150L);
                     --burnFrames;
                     hudDirty = true;
                     repaintNow();
                     Thread.sleep(150L);
                     --burnFrames;
                     hudDirty = true;
                     repaintNow();
                     Thread.sleep(150L);
                     --burnFrames;
                     hudDirty = true;
                  } catch (Exception ignored) {
                  }

                  short chargeItem = findHeldItem(289);
                  short item = getProperty(playerSprite, dialogItemProperty);
                  // The sum of properties 25..29 is halved for items flagged 0x10, kept at least
                  // 1, then capped so charge (15) never passes its maximum (16). For example, 7
                  // halves to 3, and with charge 18 of 20 it becomes 2.
                  int amount = getProperty(item, 26) + getProperty(item, 27) + getProperty(item, 29) + getProperty(item, 28) + getProperty(item, 25);
                  if ((getProperty(item, 34) & 0x10) > 0) {
                     amount >>= 1;
                  }

                  if (amount <= 0) {
                     amount = 1;
                  }

                  if (getProperty(chargeItem, 15) + amount > getProperty(chargeItem, 16)) {
                     amount = getProperty(chargeItem, 16) - getProperty(chargeItem, 15);
                  }

                  storeProperty(chargeItem, 15, getProperty(chargeItem, 15) + amount);
                  removeHeldItem(item, true);
                  selectedCell = -1;
                  if (getProperty(chargeItem, 15) == getProperty(chargeItem, 16)) {
                     runTextScreen(getText(37), screenWidth >> 1, 5, screenWidth - 10, -1, 8, 1, true, false, 2);
                  }
                  break;
               }
               case 9:
                  upgradeEquippedItem();
                  break;
            }

            menuLayout = null;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void drawFooter(final String leftText, final String rightText) {
      Graphics g;
      // The clip is saved and restored so callers keep their own clipping.
      int[] clip = saveClipState(g = graphics);
      setClipRect(g, 0, 0, screenWidth, screenHeight);
      g.setFont(smallFont);
      // The footer height is the smaller of the font height and footerHeight. Boxes are 8 pixels
      // wider than the text, which is inset by 4.
      int top = screenHeight - Math.min(smallFont.getHeight(), footerHeight) - 4;
      g.setColor(6307872);
      if (leftText != null) {
         g.fillRect(0, top, smallFont.stringWidth(leftText) + 8, smallFont.getHeight() + 4);
      }

      if (rightText != null) {
         g.fillRect(screenWidth - smallFont.stringWidth(rightText) - 8, top, smallFont.stringWidth(rightText) + 8, smallFont.getHeight() + 4);
      }

      g.setColor(16760832);
      if (leftText != null) {
         g.drawString(leftText, 4, top + 4, anchorFlags);
      }

      if (rightText != null) {
         g.drawString(rightText, screenWidth - smallFont.stringWidth(rightText) - 4, top + 4, anchorFlags);
      }

      restoreClipState(g, clip);
   }

   private static void showActionMenu(final int x, final int y, final boolean forSlot) {
      Graphics g = graphics;
      // The layout is cached and rebuilt only after something sets menuLayout to null.
      if (menuLayout == null) {
         int count = 0;
         String s = "";
         short itemId;
         short itemFlags = getProperty(itemId = getProperty(playerSprite, dialogItemProperty), 34);
         // Holds the action code of each menu line in order. Options 3/4 are exclusive and 5/8 are
         // exclusive, so at most 7 of the 8 entries are used.
         if (menuActions == null) {
            menuActions = new int[8];
         }

         String menuText = s + getText(73);
         // The first line is always action 1 and the last always action 10. Labels are joined with
         // '|', which wrapText splits on.
         menuActions[count++] = 1;
         String label;
         if ((itemFlags & 0x10) > 0) {
            if (findHeldItem(290) != -1) {
               label = getText(66);
               menuText = menuText + "|" + label;
               menuActions[count++] = 3;
            }
         } else if (!forSlot && getProperty(itemId, 33) >= 0) {
            label = getText(76);
            menuText = menuText + "|" + label;
            menuActions[count++] = 4;
         }

         if (forSlot && (itemFlags & 0x40) == 0) {
            label = getText(97);
            menuText = menuText + "|" + label;
            menuActions[count++] = 5;
         }

         if ((itemFlags & 2) > 0) {
            label = getText(98);
            menuText = menuText + "|" + label;
            menuActions[count++] = 6;
         }

         if ((itemFlags & 8) > 0 && (itemFlags & 0x40) == 0) {
            label = getText(75);
            menuText = menuText + "|" + label;
            menuActions[count++] = 7;
         }

         if (!forSlot && (itemFlags & 0x20) > 0) {
            short room = getProperty(playerSprite, 3);
            int width = getProperty(playerSprite, 6) << 1;
            int height = getProperty(playerSprite, 7) << 1;
            // Searches a box twice the size given by properties 6 and 7, centred on the position
            // in properties 4 and 5.
            int searchLeft = getProperty(playerSprite, 4) - (width >> 1);
            int searchTop = getProperty(playerSprite, 5) - (height >> 1);
            foundSprites = findSpritesInRect(room, searchLeft, searchTop, searchLeft + width, searchTop + height, 16, false, 0, 288, true);
            short chargeItem = findHeldItem(289);
            if (foundSprites.length > 0 && chargeItem >= 0 && getProperty(chargeItem, 16) > getProperty(chargeItem, 15)) {
               label = getText(63);
               menuText = menuText + "|" + label;
               menuActions[count++] = 8;
            }
         }

         short soulJar;
         if ((itemFlags & 0x40) > 0 && getProperty(getProperty(playerSprite, 79), 24) < 7 && (soulJar = findHeldItem(289)) != -1 && getProperty(soulJar, 15) == getProperty(soulJar, 16)) {
            label = getText(94);
            menuText = menuText + "|" + label;
            menuActions[count++] = 9;
         }

         label = getText(64);
         menuText = menuText + "|" + label;
         menuActions[count++] = 10;
         currentText = menuText.toCharArray();
         menuLayout = wrapText(currentText, '|', screenWidth - 8, Math.min(1 + count * fontLineHeight(0), screenHeight - 8), 0);
         // Index 2 holds the visible line count, limited so the menu fits within h - 8.
         menuLayout[2] = Math.min(count * fontLineHeight(0), screenHeight - 8) / fontLineHeight(0);
      }

      int actionX = x;
      int actionY = y;
      // Shifts the menu left or up so it stays on screen. Index 5 is the width and index 7 the
      // height.
      if (x + menuLayout[5] > screenWidth - 4) {
         actionX -= x + menuLayout[5] - screenWidth + 8;
      }

      if (y + menuLayout[7] > screenHeight - 4) {
         actionY -= y + menuLayout[7] - screenHeight + 8;
      }

      setFontColor(0, 0);
      drawScrollableList(actionX, actionY, 0, currentText, menuLayout, false, true, false);
      // The underline is drawn only when the menu was not moved up.
      if (actionY == y) {
         g.setColor(16760832);
         g.drawLine(x, y - 1, x + inventoryCellSize, y - 1);
      }

   }

   private static void drawXpBar(int x, int y) {
      Graphics g = graphics;
      boolean hasNext = level + 1 < xpThresholds.length;
      int toNext = hasNext ? xpThresholds[level + 1] - xpThresholds[level] : 100;
      int currentXP = hasNext ? playerXp - xpThresholds[level] : 100;
      g.setFont(font);
      final int pointsNow = playerXp;
      final int color = g.getColor();
      y += 6;
      int barWidth;
      // The bar is 2 + 52 * progress / toNext pixels, capped at 54. With level 2 and 700 points,
      // toNext is 1032-438 = 594 and progress is 262, giving 24.
      if ((barWidth = (hasNext ? 52 * currentXP / toNext : 52) + 2) > 54) {
         barWidth = 54;
      }

      g.setColor(hasNext ? 8388863 : 8421504);
      g.fillRect(x, y, barWidth, 4);
      y += 5;
      int step;
      if ((step = toNext >> 3) > 2) {
         // Reduce the progress to what is left inside the current sub-step
         for (int shift = 2; shift >= 0; --shift) {
            if (currentXP > step << shift) {
               currentXP -= step << shift;
            }
         }

         int subWidth;
         if ((subWidth = (hasNext ? 52 * currentXP / step : 52) + 2) > 54) {
            subWidth = 54;
         }

         g.setColor(hasNext ? 12632319 : 8421504);
         g.fillRect(x, y, subWidth, 4);
         if (hasNext && pointsFlashTimer > 0) {
            if ((frameStartTime & 256L) > 0L) {
               g.setColor(-12566273);
            } else {
               g.setColor(-1);
            }

            // Points gained since pointsBeforeGain are clipped to the sub-bar's content and drawn flush
            // against its right end.
            int gained = pointsNow - pointsBeforeGain;
            if (pointsNow - pointsBeforeGain > currentXP) {
               gained = currentXP;
            }

            final int gainedWidth = 52 * gained / step;
            g.fillRect(x + subWidth - gainedWidth, y, gainedWidth, 4);
            hudDirty = true;
         }
      }

      // Undoes the +6 and +5 so the title image sits at the caller's y.
      y -= 11;
      g.drawImage(xpBarImage, x, y, anchorFlags);
      int textY = y + (5 + expOffset);
      x += 32 + 24;
      if (level < 9) {
         x += font.charWidth('1') >> 1;
      }

      g.setColor(4210688);
      g.drawString(levelLabel, x, textY - 1, anchorFlags);
      g.drawString(levelLabel, x + 2, textY - 1, anchorFlags);
      g.drawString(levelLabel, x, textY + 1, anchorFlags);
      g.drawString(levelLabel, x + 2, textY + 1, anchorFlags);
      g.setColor(-2039680);
      g.drawString(levelLabel, x + 1, textY, anchorFlags);
      g.setColor(color);
   }

   private static void setFocus(final int id, final boolean selected) {
      // Only entities with bit 0 of spriteStatusFlags set can take focus. Deselecting clears the focus only
      // when it belongs to this id.
      if (selected && (spriteStatusFlags[id] & 1) != 0) {
         focusId = (short)id;
         // Pulsing starts at 5000 only when property 31 is 0.
         if (getProperty(id, 31) == 0) {
            pulseTimer = 5000;
         } else {
            pulseTimer = 0;
         }

         pulseMark = pulseTimer;
         pulseStep = 640;
         focusLevel = getProperty(focusId, 24);
         focusMaxHp = getProperty(focusId, 23);
         focusName = "";
         if (getProperty(focusId, 35) >= 0) {
            focusName = getText(getProperty(focusId, 35));
         }

         // Flag 2034 makes this message show only once.
         if (!testBit(2034)) {
            setBit(2034, true);
            showMessage(playerSprite, 55, -1, 1);
         }
      } else if (focusId == id) {
         focusId = -1;
         pulseTimer = 0;
      }

   }

   private static void applyDamage(final int target, int delta) {
      if (target == playerSprite) {
         // healthBeforeHit keeps the value from before the first hit of a burst, while flashTimer is
         // still running.
         if (flashTimer <= 0) {
            healthBeforeHit = playerHp;
         }

         flashTimer = 1500;
         // Only gains larger than 4 play the sound.
         if (delta > 4) {
            playSound(5);
         }

         hudDirty = true;
         repaintNeeded = true;
      }

      short maxHp = getProperty(target, 23);
      short oldHp = getProperty(target, 26);
      // Only the upper bound is enforced. When clamped, delta becomes the actual change so that
      // playerHp and the trigger see the real amount.
      if (adjustProperty(target, 26, delta) > maxHp) {
         storeProperty(target, 26, maxHp);
         delta = maxHp - oldHp;
      }

      if (target == playerSprite) {
         playerHp = oldHp + delta;
      }

      // Only entities with bit 0 of spriteStatusFlags set get a trigger, and zero changes are ignored. The
      // last argument is true for losses.
      if ((spriteStatusFlags[target] & 1) != 0 && delta != 0) {
         addEffect(target, getProperty(target, 5) - getProperty(target, 10), delta, delta <= 0);
      }

   }

   private static int drawUnitPanel() {
      if (focusId == -1) {
         return 0;
      } else {
         Graphics g;
         int prevColor = (g = graphics).getColor();
         g.setFont(font);
         int panelSize = font.getHeight() + 2;
         final int targetLevel = focusLevel;
         final int ownLevel = level;
         g.setColor(8421504);
         g.fillArc(6, screenHeight - 6 - panelSize, panelSize, panelSize, 0, 360);
         g.fillRect(6 + (panelSize >> 1), screenHeight - 6 - panelSize, screenWidth - 12 - (panelSize >> 1), panelSize);
         int iconOffset;
         int barColor;
         if (ownLevel - 1 > targetLevel) {
            iconOffset = 0;
            barColor = -16728064;
         } else if (ownLevel + 1 < targetLevel) {
            iconOffset = 32;
            barColor = -4194304;
         } else if ((iconOffset = targetLevel + 2 - ownLevel << 3) >> 3 == 1) {
            barColor = -16727872;
         } else if (iconOffset >> 3 == 2) {
            barColor = -4144960;
         } else {
            barColor = -4145152;
         }

         // The 8x8 clip shows one icon out of the strip.
         g.setClip(10, screenHeight - 6 - panelSize + 4, 8, 8);
         g.drawImage(bossIconsImage, 10 - iconOffset, screenHeight - 6 - panelSize + 3, anchorFlags);
         g.setClip(0, 0, screenWidth, screenHeight);
         short hp = getProperty(focusId, 26);
         int maxHp = focusMaxHp;
         // focusMaxHp holds property 23 and is used as the divisor, so it must not be zero.
         int hpBarWidth = hp * (screenWidth - 12 - panelSize) / maxHp;
         if (pulseTimer > 0) {
            if (getProperty(focusId, 31) == 1) {
               pulseTimer = 0;
               g.setColor(barColor);
            } else {
               // Each time pulseTimer drops a further pulseStep below pulseMark, the step moves
               // by 64. That flips bit 64, for example from 640 to 576, which toggles the blink
               // below.
               if (pulseTimer < pulseMark - pulseStep) {
                  pulseMark -= pulseStep;
                  if (pulseStep > 128) {
                     pulseStep -= 64;
                  } else {
                     pulseStep += 64;
                  }
               }

               // Blink between the full colour and a darkened one
               if ((pulseStep & 64) == 0) {
                  // Masking with ~0x7f7f7f keeps only the top bit of each channel.
                  g.setColor(barColor & ~0x7f7f7f);
               } else {
                  g.setColor(barColor);
               }

               hudDirty = true;
            }
         } else {
            g.setColor(barColor);
         }

         g.fillRect(6 + panelSize, screenHeight - 6 - panelSize + 1, hpBarWidth - 1, panelSize - 2);
         g.setColor(0);
         g.drawString(focusName, 6 + panelSize + 10, screenHeight - 6 - panelSize + 2, anchorFlags);
         g.setColor(prevColor);
         // Returns the height the panel takes from the bottom edge, or 0 when nothing is focused.
         return 6 + panelSize;
      }
   }

   private static void drawProgressBar(final int content, final int maxContent, final int x, int y, final int width) {
      Graphics g;
      int c = (g = graphics).getColor();
      y += 6;
      g.setColor(6307872);
      g.fillRect(x - 1, y - 1, width + 2, 10);
      g.setColor(16760832);
      // maxContent must be non-zero. A 1-pixel frame surrounds the 8-pixel fill.
      g.fillRect(x, y, width * content / maxContent, 8);
      g.setColor(c);
   }

    /**
     * Draws a 52-px bar scaled by playerHp over playerMaxHp. playerMaxHp is floored at 8 so the divisor
     * is never zero. Example: playerHp 30 of 60 gives 26 px.
     */
    private static void drawHpBar(int x, int y) {
        int maxHp = playerMaxHp < 8 ? 8 : playerMaxHp;
        int cur = playerHp;
        x += 20;
        y += 6;
        int saved = graphics.getColor();

        int barW = 52 * cur / maxHp;
        if (cur < 4 && (frameStartTime & 256) > 0) {
            graphics.setColor(0xFF0000);
        } else {
            graphics.setColor(0x40FF40);
        }
        graphics.fillRect(x, y, barW, 4);

        // While flashTimer runs, the change since healthBeforeHit is overlaid. When frameStartTime bit 256 is
        // set, green means a gain and red a loss; otherwise it is white.
        if (flashTimer > 0 && cur != 0) {
            if ((frameStartTime & 256) > 0) {
                if (cur > healthBeforeHit) {
                    graphics.setColor(0x00F000);
                } else {
                    graphics.setColor(0xFF0000);
                }
            } else {
                graphics.setColor(0xFFFFFF);
            }
            int delta = 52 * (cur - healthBeforeHit) / maxHp;
            if (delta > 0) {
                graphics.fillRect(x + barW - delta, y, delta, 4);
            } else {
                graphics.fillRect(x + barW, y, -delta, 4);
            }
            hudDirty = true;
            // A large loss also draws a double red frame around the map area.
            if (flashTimer > 1400 && cur < healthBeforeHit) {
                graphics.setColor(0xFF0000);
                graphics.drawRect(frameInsetX, frameInsetY, screenWidth - 1, mapHeight - 1);
                graphics.drawRect(frameInsetX + 1, frameInsetY + 1, screenWidth - 3, mapHeight - 3);
            }
        }

        y += 5;
        // The second bar shows progress within the current quarter of maxHp. Example: maxHp 60
        // gives quarter 15. playerHp 40 minus 30 leaves 10, which draws 34 px.
        int quarter = maxHp >> 2;
        if (quarter > 1) {
            int orig = cur;
            for (int i = 1; i >= 0; i--) {
                if (cur > (quarter << i)) {
                    cur -= (quarter << i);
                }
            }
            int subW = 52 * cur / quarter;
            if (subW > 52) subW = 52;

            if (orig < 4 && (frameStartTime & 256) > 0) {
                graphics.setColor(0xFF0000);
            } else {
                graphics.setColor(0xC0C0FF);
            }
            graphics.fillRect(x, y, subW, 4);
        }

        // Restores the original origin for the icon.
        x -= 20;
        y -= 11;
        graphics.drawImage(healthBarImage, x, y, anchorFlags);
        graphics.setColor(saved);
    }

    /**
     * Amounts are in eighths of an icon. fraction draws positiveIcon when positive and
     * negativeIcon when negative. Partial icons use clipping in quarters: 2-3 draws the
     * top-left quarter, 4-5 the left half, and 6-7 the left half plus the bottom-right quarter.
     * Returns the height used, (iconSize+1) per row.
     */
    private static int drawIconRow(int dstX, int dstY, int full, int fraction, int threshold) {
        int savedColor = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int x = dstX;
        int y = dstY;
        int col = 0;

        saveAndSetClip(graphics, clipX, clipY, clipW, clipH);

        boolean positive = fraction > 0;
        int origFull = full;
        int iconHalf = iconSize >> 1;

        // A negative fraction is taken out of full and drawn as negative icons. Odd values are
        // evened first. Example: full 20, fraction -5 becomes 21 and -6, then 15 full units and 6
        // negative units.
        if (fraction < 0) {
            if ((fraction & 1) == 1) {
                if (full > 0) full++;
                fraction--;
            }
            if (full + fraction < 0) {
                fraction += full;
                full = 0;
            } else {
                full += fraction;
            }
            fraction = -fraction;
        } else {
            if ((fraction & 1) == 1) {
                if (full > 0) full--;
                fraction++;
            }
        }

        if (full > 0) {
            // Once the number of whole icons reaches threshold, one icon and an "xN" count replace
            // the row.
            if ((full >> 3) >= threshold) {
                graphics.drawImage(fullIcon, dstX, y, anchorFlags);
                int textX = dstX + (iconSize + 1);
                String count = "x" + (full >> 3);
                if (gameState == 1) {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.drawString(count, textX, y, anchorFlags);
                x = textX + (graphics.getFont().stringWidth(count) + 4);
                full &= 7;
            } else {
                while (full >= 8) {
                    graphics.drawImage(fullIcon, x, y, anchorFlags);
                    full -= 8;
                    x += (iconSize + 1);
                    col++;
                    // Rows wrap after five icons.
                    if (col > 4) {
                        x = dstX;
                        col = 0;
                        y += (iconSize + 1);
                    }
                }
            }
            if (fraction > 0) {
                // Leftover full units share the current cell with the fraction. The fraction icon
                // is drawn first and the partial full icon over it.
                fraction += full;
                if (fraction >= 8) {
                    graphics.drawImage(positive ? positiveIcon : negativeIcon, x, y, anchorFlags);
                    fraction -= 8;
                } else {
                    intersectClip(graphics, x, y, iconHalf, fraction >= 4 ? iconSize : iconHalf);
                    graphics.drawImage(positive ? positiveIcon : negativeIcon, x, y, anchorFlags);
                    if (fraction >= 6) {
                        intersectClip(graphics, x + iconHalf, y + iconHalf, iconHalf, iconHalf);
                        graphics.drawImage(positive ? positiveIcon : negativeIcon, x, y, anchorFlags);
                    }
                    fraction = 0;
                }
            }
            if (full > 0) {
                intersectClip(graphics, x, y, iconHalf, full >= 4 ? iconSize : iconHalf);
                graphics.drawImage(fullIcon, x, y, anchorFlags);
                if (full >= 6) {
                    intersectClip(graphics, x + iconHalf, y + iconHalf, iconHalf, iconHalf);
                    graphics.drawImage(fullIcon, x, y, anchorFlags);
                }
            }
        }
        if (fraction > 0) {
            // When full icons were drawn, the fraction starts in the next cell.
            if (origFull > 0) {
                col++;
                x += (iconSize + 1);
                if (col > 4) {
                    x = dstX;
                    col = 0;
                    y += (iconSize + 1);
                }
            }
            if ((fraction >> 3) >= threshold) {
                // Wraps early so the icon and its count fit on one row.
                if (col > 3) {
                    x = dstX;
                    y += (iconSize + 1);
                }
                graphics.drawImage(positive ? positiveIcon : negativeIcon, x, y, anchorFlags);
                int textX = x + (iconSize + 1);
                String count = "x" + (fraction >> 3);
                if (gameState == 1) {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.drawString(count, textX, y, anchorFlags);
                x = textX + (graphics.getFont().stringWidth(count) + 4);
                fraction &= 7;
            } else {
                while (fraction >= 8) {
                    intersectClip(graphics, x, y, iconSize, iconSize);
                    graphics.drawImage(positive ? positiveIcon : negativeIcon, x, y, anchorFlags);
                    fraction -= 8;
                    x += (iconSize + 1);
                    col++;
                    if (col > 4) {
                        x = dstX;
                        col = 0;
                        y += (iconSize + 1);
                    }
                }
            }
            if (fraction >= 2) {
                intersectClip(graphics, x, y, iconHalf, fraction >= 4 ? iconSize : iconHalf);
                graphics.drawImage(positive ? positiveIcon : negativeIcon, x, y, anchorFlags);
            }
            if (fraction >= 6) {
                intersectClip(graphics, x + iconHalf, y + iconHalf, iconHalf, iconHalf);
                graphics.drawImage(positive ? positiveIcon : negativeIcon, x, y, anchorFlags);
            }
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(savedColor);
        return y - dstY + iconSize + 1;
    }

    /**
     * Fonts 0 and 1 use fontSize and fonts 2 and 3 use smallFontSize. count must cover every font
     * index later passed to drawText.
     */
    private static void initFonts(int count) {
        fontColors = new int[count];
        fonts = new Font[]{
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, smallFontSize),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, smallFontSize)
        };
    }

    private static int measureText(int fontIndex, char[] text, int offset, int length) {
        return fonts[fontIndex].charsWidth(text, offset, length) + 2;
    }

    private static int glyphWidth(int fontIndex, char ch) {
        return fonts[fontIndex].charWidth(ch);
    }

    private static int fontLineHeight(int fontIndex) {
        return fonts[fontIndex].getHeight() + 2;
    }

    /**
     * Unless noShadow is set, the outline is drawn at four one-pixel offsets around the text,
     * which itself is drawn at (x+1, y+1). measureText and fontLineHeight add 2 to allow for this.
     * States 6 and 22 use a black outline.
     */
    private static void drawText(int fontIndex, char[] text, int offset, int length, int x, int y, boolean noShadow) {
        Graphics g = graphics;
        g.setFont(fonts[fontIndex]);
        if (!noShadow) {
            if (gameState != 6 && gameState != 22) {
                // The outline colour is the font colour XOR 0xFFC0C0C0. setColor ignores the top
                // byte, so only the RGB bits change.
                g.setColor(fontColors[fontIndex] ^ 0xFFC0C0C0);
            } else {
                g.setColor(0);
            }
            g.drawChars(text, offset, length, x, y + 1, 0);
            g.drawChars(text, offset, length, x + 2, y + 1, 0);
            g.drawChars(text, offset, length, x + 1, y, 0);
            g.drawChars(text, offset, length, x + 1, y + 2, 0);
        }
        g.setColor(fontColors[fontIndex]);
        g.drawChars(text, offset, length, x + 1, y + 1, 0);
    }

    private static void setFontColor(int fontIndex, int color) {
        fontColors[fontIndex] = color;
    }

    // Returns a 14-int header followed by one entry per line: (start << 16) + length, bit 15 set when hyphenated.
    private static int[] wrapText(char[] text, char separator, int wrapWidth, int height, int fontIndex) {
        int lineLen = text.length;
        int lineCount = 0;
        int maxLineW = 0;
        int[] packed = new int[50];

        boolean noSeparator = separator == 0;
        // Assumes every glyph is at least as wide as 'i', so this is an upper bound on characters
        // per line. It is widened fourfold when a separator is given, and never below 1. Example:
        // wrapWidth 120 with 'i' 3 px wide gives 40 characters, or 160 with a separator.
        int charsPerLine = Math.max(wrapWidth / glyphWidth(fontIndex, 'i') * (noSeparator ? 1 : 4), 1);
        int pos = 0;
        int textLen = text.length;

        while (lineLen >= 0 && lineCount < 50) {
            int lineW = 0;
            lineLen = Math.min(charsPerLine, textLen - pos);
            int overflow = -1;
            int trimMark = -1;
            int pageBreakMark = -1;
            int escapeMark = -1;
            int spaceMark = -1;
            boolean isHyphenated = false;

            if (lineLen <= 0) break;

            for (int i = 0; i < lineLen && trimMark == -1 && escapeMark == -1; i++) {
                if (lineW <= wrapWidth) {
                    overflow = i + 1;
                } else if (noSeparator && spaceMark >= 0) {
                    break;
                }

                char ch = text[pos + i];
                if (ch == ' ') {
                    spaceMark = i;
                } else if (escapeMark == -1 && ch == '\\') {
                    escapeMark = i;
                } else if (pageBreakMark == -1 && ch == '~') {
                    pageBreakMark = i;
                } else if (pageBreakMark == -1 && ch == '_') {
                    pageBreakMark = i;
                } else if (!noSeparator && trimMark == -1 && ch == separator) {
                    trimMark = i;
                } else if (trimMark == -1 && i == lineLen - 1 && pos + lineLen == text.length) {
                    trimMark = i + 1;
                } else if (ch == '|') {
                    ch = ' ';
                    text[pos + i] = ch;
                }

                lineW += glyphWidth(fontIndex, ch);
            }

            // The order matters because later assignments win. A '~' or '_' mark beats the
            // separator, which beats '\', which beats the last space.
            if (spaceMark > -1) lineLen = spaceMark;
            if (escapeMark > -1) lineLen = escapeMark;
            if (trimMark > -1) lineLen = trimMark;
            if (pageBreakMark > -1) lineLen = pageBreakMark;

            int adv = 1;
            // This applies only without a separator. When the width ran out before the chosen
            // break, the line is cut 3 characters before the overflow point to make room for the
            // hyphen. For example, overflow 20 keeps 17 characters. adv 0 keeps the next line from
            // skipping a character.
            if (noSeparator && overflow < lineLen) {
                lineLen = overflow - 3;
                isHyphenated = true;
                adv = 0;
            }

            int w = measureText(fontIndex, text, pos, lineLen);
            if (w > maxLineW) maxLineW = w;

            // Start goes in the upper 16 bits and length in the low 15, with bit 15 as the hyphen
            // flag. So a length must stay below 32768.
            packed[lineCount] = (pos << 16) + lineLen + (isHyphenated ? 32768 : 0);
            // adv 1 steps over the break character (space, separator or marker) so it begins no
            // line.
            pos += lineLen + adv;
            lineCount++;
        }

        int[] result = new int[lineCount + 14];
        int lineH = fontLineHeight(fontIndex);
        int visibleCount = height / lineH;

        result[0] = lineCount;
        result[1] = visibleCount;
        result[3] = -1;
        result[4] = 0;
        result[5] = maxLineW;
        result[6] = lineCount * lineH;
        result[10] = visibleCount * lineH / Math.max(lineCount, 1);
        result[11] = visibleCount * lineH % Math.max(lineCount, 1);
        result[9] = -1;
        result[8] = 0;
        result[12] = fontIndex;

        System.arraycopy(packed, 0, result, 14, lineCount);
        layoutLines(text, result);
        return result;
    }

    /**
     * Lays out one page starting at line layout[4]. It sets [3] to the first line, [2] to the line
     * count and [7] to the page height. The page stops after a line followed by '~' or '_'. [13]
     * becomes pageBaseDelay plus wordDelay for each word of more than 3 characters.
     */
    private static void layoutLines(char[] text, int[] layout) {
        if (layout[4] < layout[0]) {
            int pos = (layout[3] = layout[4]);
            int count = layout[1];
            if (count > layout[0] - pos) {
                count = layout[0] - pos;
            }
            int i = 0;
            int longWords = 0;
            int maxW = 0;
            layout[13] = pageBaseDelay;

            while (i < count) {
                int entry = layout[14 + pos + i];
                int start = entry >>> 16;
                int length = entry & 0x7FFF;
                int lineW = measureText(layout[12], text, start, length);
                if (lineW > maxW) maxW = lineW;

                int wordStart = start;
                for (int j = start; j < start + length; j++) {
                    if (text[j] == ' ') {
                        if (j - wordStart > 3) longWords++;
                        wordStart = j + 1;
                    }
                }
                if (start + length - wordStart > 3) longWords++;

                i++;
                if (text.length > start + length) {
                    // A line ending before '_' zeroes the word count, so only pageBaseDelay is left in
                    // layout[13].
                    if ((text[start + length] == '_') && longWords != 0) {
                        longWords = 0;
                    }
                    if (text[start + length] == '~' || text[start + length] == '_') {
                        break;
                    }
                }
            }

            layout[2] = i;
            layout[13] += longWords * wordDelay;
            layout[7] = i * fontLineHeight(layout[12]);
            layout[5] = maxW;
            layout[9]++;
        }
    }

    /**
     * True once every line has been drawn.
     */
    private static boolean isComplete(int[] layout) {
        return layout[4] == layout[0];
    }

    /**
     * Align bits 2-3 set horizontal anchoring: 4 right, 8 centre. Bits 4-5 set vertical: 16
     * bottom, 32 centre. Bit 6 keeps the box on screen. Bits 0-1 align each line: 1 centre, 2
     * right. Drawing starts at layout[3].
     */
    private static void drawTextBox(int x, int y, int bgColor, int align, char[] text, int[] layout,
                                    boolean noShadow, boolean bordered, boolean shadow) {
        Graphics g = graphics;
        int lineH = fontLineHeight(layout[12]);
        int idx = 14 + layout[3];
        int w = layout[5];

        switch (align & 12) {
            case 4: x -= layout[5]; break;
            case 8: x -= layout[5] >> 1; break;
        }
        switch (align & 48) {
            case 16: y -= layout[7]; break;
            case 32: y -= layout[7] >> 1; break;
        }
        if ((align & 64) != 0) {
            boolean inPlayView = inPlay && screenMode == 0;
            int lo = inPlayView ? frameInsetX : 0;
            int hi = screenWidth - lo;
            if (x < lo) x = lo;
            else if (x + layout[5] > hi) x = hi - layout[5];
            if (y < 25) y = 25;
        }

        int bottom = layout[7] + y;
        if (bgColor != -1) {
            if (bordered) {
                if (shadow) {
                    int shadowColor = 0x604020;
                    g.setColor(shadowColor);
                    g.fillRect(x + 2, y + 2, w + 4, bottom - y + 4);
                }
                // setARGBColor honours the alpha byte, so a plain RGB value with zero alpha is
                // made opaque rather than drawn invisible.
                if ((bgColor & 0xFF000000) == 0) {
                    bgColor |= 0xFF000000;
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.setARGBColor(bgColor);
                g.fillRect(x, y, w + 2, bottom - y + 2);
            } else {
                if ((bgColor & 0xFF000000) == 0) {
                    bgColor |= 0xFF000000;
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.setARGBColor(bgColor);
                g.fillRect(x, y, w, bottom - y);
            }
            if (bordered) {
                g.setColor(0);
                g.drawRect(x - 1, y - 1, w + 3, bottom - y + 3);
                // With a border, the text origin and bottom move one pixel in so lines clear the
                // frame.
                x++;
                y++;
                bottom++;
            }
        }

        while (idx < layout.length && y + lineH <= bottom) {
            int offset = 0;
            int start = layout[idx] >>> 16;
            int length = layout[idx] & 0xFFFF;
            boolean isHyphenated = false;
            // The length was masked with 0xFFFF, so bit 15 still holds the hyphen flag and is
            // stripped here.
            if ((length >>> 15) == 1) {
                length &= 0x7FFF;
                isHyphenated = true;
            }
            int lineW = measureText(layout[12], text, start, length);
            switch (align & 3) {
                case 1: offset = (w - lineW) >> 1; break;
                case 2: offset = w - lineW; break;
            }
            // A line wider than the box is drawn from the left edge rather than pushed off to the
            // left.
            if (offset < 0) offset = 0;
            drawText(layout[12], text, start, length, x + offset, y, noShadow);
            if (isHyphenated) {
                drawText(layout[12], hyphen, 0, 1, x + offset + lineW, y, noShadow);
            }
            y += lineH;
            idx++;
            // Records how many lines have been drawn; isComplete compares this against the total.
            layout[4] = idx - 14;
            if (text.length > start + length) {
                if (text[start + length] == '~') break;
                if (text[start + length] == '_') return;
            }
        }
    }

    /**
     * Rows start at the scroll top layout[9], and the row at layout[8] is highlighted. With
     * withArrows, red arrows are drawn either side of it. In menuMode 1 the bar is optionLabelWidth pixels
     * wide.
     */
    private static void drawScrollableList(int x, int y, int align, char[] text, int[] layout,
                                           boolean withScrollBar, boolean bordered, boolean withArrows) {
        Graphics g = graphics;
        int startY = y;
        int lineH = fontLineHeight(layout[12]);
        int idx = 14 + layout[9];
        int w = layout[5] + 4;
        int bottom = layout[7] + y + 4;

        while (idx < layout.length && y + lineH <= bottom) {
            int offset = 0;
            int start = layout[idx] >>> 16;
            int length = layout[idx] & 0xFFFF;
            boolean isHyphenated = false;
            if ((length >>> 15) == 1) {
                length &= 0x7FFF;
                isHyphenated = true;
            }
            int lineW = measureText(layout[12], text, start, length);
            switch (align) {
                case 1: offset = (w - lineW) >> 1; break;
                case 2: offset = w - lineW; break;
            }
            if (layout[8] == idx - 14) {
                if (!withArrows) {
                    g.setColor(0xBF8000);
                    g.fillRect(x, y, w + (withScrollBar ? 0 : 4), lineH + 2);
                } else {
                    g.setColor(0x406020);
                    int rectW = menuMode == 1 ? optionLabelWidth : w;
                    g.fillRect(x, y, rectW, lineH + 2);
                    g.setColor(0xC00000);
                    int arrowH = lineH > 15 ? 15 : lineH;
                    for (int i = 0; i < 6; i++) {
                        g.drawLine(x - 9 + i, y + 2 + i + ((lineH - arrowH) >> 1), x - 9 + i, y + arrowH - i - 2);
                        g.drawLine(x + rectW + 8 - i, y + 2 + i + ((lineH - arrowH) >> 1), x + rectW + 8 - i, y + arrowH - i - 2);
                    }
                }
            } else if (!withArrows) {
                g.setColor(0xFFC000);
                g.fillRect(x, y, w + 4, lineH + 2);
            }
            drawText(layout[12], text, start, length, x + offset + 2, y + 2, true);
            if (isHyphenated) {
                drawText(layout[12], hyphen, 0, 1, x + offset + lineW + 2, y + 2, true);
            }
            y += lineH;
            idx++;
            layout[4] = idx - 14;
        }

        if (withScrollBar) {
            g.setColor(0x604020);
            g.fillRect(x + w + 1, startY + 2, 4, layout[2] * lineH);
            if (layout[0] > layout[2]) {
                g.setColor(0xFFC000);
                // The thumb offset is the scroll top times step layout[10]; its height is visible
                // lines times step plus remainder. Example: 10 lines, 4 visible of 15 px gives
                // step 6, so the thumb is 24 px.
                g.fillRect(x + w + 2, startY + 2 + layout[9] * layout[10], 2,
                        layout[2] * layout[10] + layout[11]);
            }
        }
        if (bordered) {
            g.setColor(0);
            if (withScrollBar) {
                g.drawRect(x - 1, startY - 1, w + 8, layout[2] * lineH + 3);
            } else {
                g.drawRect(x - 1, startY - 1, w + 4, layout[2] * lineH + 3);
            }
            g.setColor(0x604020);
            g.fillRect(x + 2, startY + layout[2] * lineH + 3, w + (withScrollBar ? 9 : 5), 3);
            g.fillRect(x + w + (withScrollBar ? 8 : 4), startY + 2, 3, layout[2] * lineH + 4);
        }
    }

    /**
     * Moves the selection up one row, scrolling if it leaves the view. From row 0 it wraps to the
     * last row, moving the scroll top toward the end but never below 0.
     */
    private static void moveSelectionUp(int[] layout) {
        if (layout[8] > 0) {
            layout[8]--;
            if (layout[8] < layout[9]) {
                layout[9]--;
            }
        } else {
            layout[8] = layout[0] - 1;
            if (layout[8] >= layout[9] + layout[2]) {
                layout[9] = layout[0] - layout[2];
            }
            if (layout[9] < 0) {
                layout[9] = 0;
            }
        }
    }

    private static void moveSelectionDown(int[] layout) {
        if (layout[8] < layout[0] - 1) {
            layout[8]++;
            if (layout[8] >= layout[9] + layout[2]) {
                layout[9]++;
            }
        } else {
            layout[8] = 0;
            layout[9] = 0;
        }
    }

    private static String decodeUtf8(byte[] bytes, int offset, int length) {
        StringBuffer buffer = new StringBuffer(length);
        int pos = offset;
        while (pos < offset + length) {
            int c = bytes[pos] & 0xff;
            switch (c >> 4) {
                case 0:
                case 1:
                case 2:
                case 3:
                case 4:
                case 5:
                case 6:
                case 7: // 0xxx xxxx
                    pos++;
                    buffer.append((char) c);
                    break;
                case 12:
                case 13: // 110x xxxx   10xx xxxx
                    pos += 2;
                    buffer.append((char) (((c & 0x1f) << 6) | (bytes[pos - 1] & 0x3f)));
                    break;
                case 14: // 1110 xxxx 10xx xxxx 10xx xxxx
                    pos += 3;
                    byte u2 = bytes[pos - 2];
                    byte u3 = bytes[pos - 1];
                    if (pos == 3
                            // skip a UTF-8 byte order mark (U+FEFF) at the very start
                            && c == 0xEF
                            && u2 == -69
                            && u3 == -65) {
                        break;
                    }
                    buffer.append((char) (((c & 0xf) << 12) | (((u2 & 0x3f) << 6)) | (((u3 & 0x3f) << 0))));
                    break;
                default:
                    pos++;
                    break;
            }
        }

        return buffer.toString();
    }

    private static void setClipRect(Graphics g, int x, int y, int w, int h) {
        if (x < 0) {
            w += x;
            x = 0;
        }
        if (y < 0) {
            h += y;
            y = 0;
        }
        if (w < 0) {
            w = 0;
        }
        if (h < 0) {
            h = 0;
        }
        g.setClip(x, y, w, h);
    }

    private static void saveAndSetClip(Graphics g, int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
        setClipRect(g, x, y, w, h);
    }

    private static void intersectClip(Graphics g, int x, int y, int w, int h) {
        int x2 = clipX + clipWidth;
        int y2 = clipY + clipHeight;
        int newX = Math.max(clipX, x);
        int newY = Math.max(clipY, y);
        int newW = Math.min(x2, x + w) - newX;
        int newH = Math.min(y2, y + h) - newY;
        setClipRect(g, newX, newY, newW, newH);
    }

    private static int getScreenHeight(Graphics graphics) {
        int height = graphics.getClipHeight();
        if (height == 144) {
            return 208;
        }
        return height;
    }

    private static int[] saveClipState(Graphics g) {
        int[] clip = new int[8];
        // Canvas
        clip[0] = g.getClipX();
        clip[1] = g.getClipY();
        clip[2] = g.getClipWidth();
        clip[3] = getScreenHeight(g);
        // Internal
        clip[4] = clipX;
        clip[5] = clipY;
        clip[6] = clipWidth;
        clip[7] = clipHeight;
        return clip;
    }

    private static void restoreClipState(Graphics g, int[] clip) {
        saveAndSetClip(g, clip[4], clip[5], clip[6], clip[7]);
        setClipRect(g, clip[0], clip[1], clip[2], clip[3]);
    }

    private static byte[] readResource(String resourceName) throws java.io.UnsupportedEncodingException {
        String data = null;
        try {
            InputStream stream = midlet.getClass().getResourceAsStream(resourceName);
            StringBuffer sb = new StringBuffer();
            int ch;
            while ((ch = stream.read()) != -1) {
                sb.append((char) ch);
            }
            data = sb.toString();
            stream.close();
        } catch (Exception e) {
        }
        // One char per byte read, so ISO-8859-1 gives the same bytes back on any host.
        return data.getBytes("ISO-8859-1");
    }

    private static int randomBelow(int range) {
        int value = nextRandom(0);
        long unsigned = value & 0x00000000ffffffffL;
        return (int) ((unsigned * range) >> 32);
    }

    private static Object resizeArray(Object array, int size) {
        Object result = null;
        String className = array.getClass().getName();
        int depth = 1;
        while (className.charAt(depth) == '[') {
            depth++;
        }
        int count = 0;
        switch (className.charAt(depth)) {
            case 'B':
                if (depth == 1) {
                    result = new byte[size];
                    count = ((byte[]) array).length;
                } else {
                    result = new byte[size][];
                    count = ((byte[][]) array).length;
                }
                break;
            case 'S':
                if (depth == 1) {
                    result = new short[size];
                    count = ((short[]) array).length;
                } else {
                    result = new short[size][];
                    count = ((short[][]) array).length;
                }
                break;
            case 'I':
                if (depth == 1) {
                    result = new int[size];
                    count = ((int[]) array).length;
                } else {
                    result = new int[size][];
                    count = ((int[][]) array).length;
                }
                break;
            case 'J':
                if (depth == 1) {
                    result = new long[size];
                    count = ((long[]) array).length;
                } else {
                    result = new long[size][];
                    count = ((long[][]) array).length;
                }
                break;
            case 'L':
                if (depth == 1) {
                    result = new String[size];
                    count = ((String[]) array).length;
                } else {
                    result = new String[size][];
                    count = ((String[][]) array).length;
                }
                break;
        }
        System.arraycopy(array, 0, result, 0, Math.min(count, size));
        return result;
    }

    private static void playSound(int soundIndex) {

        if (!audioEnabled) {
            return;
        }
        try {
            if (currentSound >= 0 && System.currentTimeMillis() - soundStartTime < soundDurations[currentSound] && soundIndex <= currentSound) {
                return;
            }
            if (activeSound != null) {
                activeSound.stop();
            }
            if (soundIndex == 1) {
                if (clickSound == null) {
                    if (sfxData == null || sfxData.length <= 1 || sfxData[1] == null) {
                        ensureSound(1);
                    } else {
                        sfxUseTimes[1] = frameStartTime;
                    }
                    clickSound = new com.nokia.mid.sound.Sound(sfxData[1], Sound.FORMAT_WAV);
                }
                activeSound = clickSound;
                clickSound.play(1);
                currentSound = soundIndex;
                soundStartTime = System.currentTimeMillis();
                return;
            }
            if (sfxData[soundIndex] == null) {
                ensureSound(soundIndex);
            } else {
                sfxUseTimes[soundIndex] = frameStartTime;
            }
            if (sound == null) {
                sound = new com.nokia.mid.sound.Sound(sfxData[soundIndex], Sound.FORMAT_WAV);
            } else {
                sound.init(sfxData[soundIndex], Sound.FORMAT_WAV);
            }
            sound.play(1);
            currentSound = soundIndex;
            soundStartTime = System.currentTimeMillis();
            activeSound = sound;
        } catch (Exception e) {
            clickSound = null;
            sound = null;
            return;
        }
    }

    private static void fillPolygonArgb(Graphics graphics, int[] xPoints, int[] yPoints, int color) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, xPoints.length, color);
    }

    private static void showMessage(int sourceSprite, int titleTextId, int optionalTextId, int style) {

        drawing = true;
        repaintNow();
        drawing = false;

        String title = null;
        if (titleTextId >= 0) {
            title = getText(titleTextId);
            if (optionalTextId >= 0) {
                String suffix = getText(optionalTextId);
                StringBuffer sb = new StringBuffer(title);
                sb.append(suffix);
                title = sb.toString();
            }
        }
        if (title == null) {
            return;
        }

        inputLockTime = 200;

        updateVisibleSprites(true);

        queueLength = 0;

        boolean isGame = (gameState == 1 && screenMode == 0);
        int offset = isGame ? frameInsetX : 0;

        int viewW = isGame ? mapWidth : screenWidth;
        int centerX = (viewW >> 1) + offset;
        int topY = 5 + offset;
        int textHeight = fontLineHeight(2) * 3;
        int alignment = 16;

        if (screenMode == 4) {
            textHeight = screenHeight - 20;
            alignment = 32;
            inPlay = false;
            int imgH = backgroundImage != null && backgroundImage.getHeight() < screenHeight ? backgroundImage.getHeight() : screenHeight;
            switch (backgroundImageId) {
                case 7:
                case 8:
                    viewW = (viewW * 2) / 3;
                    centerX = 0;
                    switch (style) {
                        case 1:
                            topY = (imgH * 2) / 3;
                            break;
                        case 3:
                            topY = imgH / 3;
                            break;
                        default:
                            topY = imgH >> 1;
                            break;
                    }
                    break;
                case 9:
                case 10:
                    viewW = (viewW * 2) / 3;
                    centerX = screenWidth;
                    switch (style) {
                        case 1:
                            topY = imgH / 3;
                            break;
                        case 3:
                            topY = (imgH * 2) / 3;
                            break;
                        default:
                            topY = imgH >> 1;
                            break;
                    }
                    break;
                case 11:
                    viewW = (viewW * 2) / 3;
                    topY = imgH / 3;
                    switch (style) {
                        case 1:
                            centerX = screenWidth;
                            break;
                        case 3:
                            centerX = 0;
                            break;
                        default:
                            topY = imgH >> 1;
                            break;
                    }
                    break;
            }
        } else if (sourceSprite >= 0 && gameState == 1) {
            centerX = getProperty(sourceSprite, 4) - cameraX + offset;
            topY = getProperty(sourceSprite, 5) - (getProperty(sourceSprite, 10) >> 1) - cameraY + offset;
        }
        // Show the text
        runTextScreen(title, centerX, topY, (viewW >> 2) * 3, textHeight, 9 | alignment | 0x40, style, true, true, 2);
        repaintNeeded = true;

        repaintNow();
    }

    private static void runTextScreen(String text, int posX, int posY, int wrapWidth, int wrapHeight, int align, int colorIndex, boolean autoAdvance, boolean animateWorld, int fontIndex) {
        int savedFooterHeight, savedTitleY, originalSprite;
        repaintNeeded = true;
        updateScroll(-1);
        savedFooterHeight = footerHeight;
        savedTitleY = titleY;
        titleY = 0;
        short originalSpriteState = -1;
        if (firstLaunch) {
            footerHeight = 0;
        }
        if (globalVars != null) {
            originalSpriteState = globalVars[235];
        }
        originalSprite = currentSprite;

        int savedState = gameState;
        stateUnderText = savedState;
        int returnState = savedState;
        if (savedState == 10) {
            returnState = 1;
        }
        Image originalBg = backgroundImage;

        try {
            repaintPending = true;

            // Prepare text
            waitKey = 0;
            inPlay = returnState == 1;
            if (wrapHeight == -1) {
                wrapHeight = mapHeight / 3 * 2;
            }
            currentText = text.toCharArray();

            // Swap characters for the variant set chosen by the current slot
            if ((colorIndex & 0x80) != 0) {
                colorIndex &= ~0x80;
                int variant = getProperty(playerSprite, 89) + 1;
                if (variant < 4) {
                    String replacementChars = getText(188 + variant);
                    String sourceChars = getText(192);
                    for (int i = 0; i < currentText.length; i++) {
                        int charIndex = sourceChars.indexOf(currentText[i]);
                        if (charIndex >= 0) {
                            currentText[i] = replacementChars.charAt(charIndex);
                        }
                    }
                }
            }
            setFontColor(fontIndex, palette[colorIndex]);
            // Create the wrap formatted version of the current text
            currentLayout = wrapText(currentText, '\u0000', wrapWidth, wrapHeight, fontIndex);
            textBoxX = posX;
            textBoxY = posY;
            textBoxAlign = align;
            pageTimeLeft = currentLayout[13];
            textBoxColor = inPlay ? -1 : menuBackColor;
            nextState = 6;
            gameState = 6;
            if (backgroundImage != frameImage && screenMode != 4 && returnState != 15 && returnState != 21
                    && returnState != 17 && returnState != 2 && returnState != 3 && returnState != 4
                    && returnState != 5) {
                backgroundImage = null;
            }
            if (animateWorld) {
                for (int i = 0; i < objectCount; i++) {
                    int objectID = activeObjects[i];
                    short flags = getProperty(objectID, 2);
                    if ((flags & 0xd) != 0) {
                        if (getProperty(objectID, 37) == 1) {
                            setAnimProperty(objectID, 37, 0);
                        }
                    }
                }
            }
            softKeys = EMPTY_INTS;
            // Display text until done
            while (gameState == 6
                    || gameState == 7
                    || gameState == 10
                    || gameState == 21) {
                frameStartTime = System.currentTimeMillis();
                switch (gameState) {
                    case 1:
                    case 6:
                    case 10:
                    case 21:
                        if (animateWorld) {
                            if (levelUpEffectTimer >= 0) {
                                levelUpEffectTimer -= 20;
                            }
                            if (firstLaunch && titleY > 0) {
                                if (titleHideDelay > 0) {
                                    titleHideDelay -= 50;
                                } else {
                                    titleY--;
                                    hudDirty = true;
                                    if (titleY < frameInsetY) {
                                        repaintNeeded = true;
                                        if (titleY < 0) {
                                            titleLayout = null;
                                            titleText = null;
                                        }
                                    }
                                }
                            }
                            if (footerHeight > 0) {
                                if (footerHideDelay > 0) {
                                    footerHideDelay -= 50;
                                } else {
                                    footerHeight--;
                                    hudDirty = true;
                                    if (footerHeight < frameInsetY) {
                                        repaintNeeded = true;
                                    }
                                }
                            }

                            repaintPending = true;
                            // Test for scrollable menus
                            if (screenMode == 4 && backgroundImage != null
                                    && (backgroundImage.getHeight() > screenHeight
                                    || backgroundImage.getHeight() + backgroundOffsetY > screenHeight)) {
                                if (backgroundImage.getHeight() + backgroundOffsetY > screenHeight) {
                                    // Scroll up (if appropriate)
                                    backgroundOffsetY--;
                                    if (screenHeight > 300) {
                                        backgroundOffsetY--;
                                    }
                                }
                                mapBufferDirty = true;
                            }
                            updateHealthBars(50);
                            updateEffects();
                            updateScroll(-1);
                            updateSprites(-50);
                        }
                        // Display graphics
                        if (repaintPending) {
                            flushRepaint();
                        }
                        if (!isLoaderRunning) {
                            instance.serviceRepaints();
                        }
                        // Timer
                        if (autoAdvance && pageTimeLeft >= 0) {
                            pageTimeLeft -= 50;
                            if (pageTimeLeft <= 0) {
                                nextState = 7;
                            }
                        }
                        break;
                    case 7:
                        keyAction = -1;
                        hudDirty = true;
                        previousScrollX = -1;
                        previousScrollY = -1;
                        if (isComplete(currentLayout)) {
                            nextState = returnState;
                            gameState = returnState;
                            currentText = null;
                            currentLayout = null;
                            break;
                        }
                        layoutLines(currentText, currentLayout);
                        repaintPending = true;
                        pageTimeLeft = currentLayout[13];
                        if (pageTimeLeft > pageBaseDelay && returnState == 1) {
                            gameState = 1;
                            setFontColor(2, palette[colorIndex]);
                            updateHealthBars(50);
                            repaintNow();
                            if (animateWorld) {
                                if (levelUpEffectTimer >= 20) {
                                    levelUpEffectTimer -= 20;
                                }
                                long waitStart = System.currentTimeMillis();
                                do {
                                    if (screenMode == 4 && backgroundImage != null
                                            && (backgroundImage.getHeight() > screenHeight
                                            || backgroundImage.getHeight() + backgroundOffsetY > screenHeight)) {
                                        if (backgroundImage.getHeight() + backgroundOffsetY > screenHeight) {
                                            // Scroll up (if appropriate)
                                            backgroundOffsetY--;
                                            if (screenHeight > 300) {
                                                backgroundOffsetY--;
                                            }
                                        }
                                        mapBufferDirty = true;
                                    }
                                    updateHealthBars(50);
                                    updateEffects();
                                    updateScroll(-1);
                                    updateSprites(-50);
                                    hudDirty = true;
                                    setFontColor(2, palette[colorIndex]);
                                    repaintNow();
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                    }
                                    Thread.yield();
                                } while ((System.currentTimeMillis() - waitStart) < (wordDelay >> 1));
                            } else {
                                try {
                                    Thread.sleep(wordDelay >> 1);
                                } catch (Exception e) {
                                }
                            }
                            repaintNeeded = true;
                        }
                        nextState = 6;
                        gameState = 6;
                        break;
                    default:
                        nextState = lastState;
                        break;
                }
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                if (inputLockTime > 0) {
                    inputLockTime -= System.currentTimeMillis() - frameStartTime;
                }
                lastState = gameState;
                if (nextState != -1) {
                    gameState = nextState;
                    nextState = -1;
                }
                if (messageAwaitingDraw == 1) {
                    messageAwaitingDraw = 0;
                }
            }
        } catch (Exception e) {
        }
        softKeys = configSoftKeys;

        backgroundImage = originalBg;
        if (firstLaunch) {
            footerHeight = savedFooterHeight;
        }
        titleY = savedTitleY;

        // Reset the keyAction
        keyAction = -1;

        if (globalVars != null) {
            globalVars[235] = originalSpriteState;
        }
        currentSprite = originalSprite;
        frameStartTime = System.currentTimeMillis();
    }

    private static int showSelectionMenu(String title, char[] options, int mode, int color) {
        int choice = 0;

        int returnState;

        try {

            returnState = gameState;
            if (nextState != -1) {
                returnState = nextState;
            }

            inPlay = returnState == 1;

            // Prepare text
            currentText = title.toCharArray();
            currentLayout = wrapText(currentText, '\u0000', screenWidth - 10, screenHeight - 10, 2);
            if (mode > 2) {
                bodyText = options;
                bodyLayout = wrapText(bodyText, '|', screenWidth - 10, screenHeight, 2);
            } else {
                footerHeight = 0;
            }
            textBoxX = 5;
            textBoxY = 5;
            textBoxAlign = 1;
            pageTimeLeft = currentLayout[13];
            textBoxColor = inPlay ? -1 : menuBackColor;
            // Font size and color
            setFontColor(2, color);
            nextState = 22;
            gameState = 22;
            if (backgroundImage != frameImage && screenMode != 4 && returnState != 15 && returnState != 17) {
                backgroundImage = null;
            }
            animFrame = mode;
            repaintNow();
            // Display text until done
            waitKey = -1;
            while (gameState == 22) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                if (waitKey != -1) {
                    if (mode <= 2) {
                        if (waitKey >= 100 || waitKey == 0) {
                            choice = (waitKey != 0) ? waitKey - 100 : 0;
                            nextState = returnState;
                            gameState = returnState;
                        }
                    } else {
                        // Handle up and down
                        if (waitKey == 0) {
                            choice = bodyLayout[8];
                            nextState = returnState;
                            gameState = returnState;
                        } else {
                            if (waitKey == 1) {
                                bodyLayout[8]--;
                            } else {
                                bodyLayout[8]++;
                            }
                            if (bodyLayout[8] < 0) {
                                bodyLayout[8] = bodyLayout[0] - 1;
                            }
                            if (bodyLayout[8] >= bodyLayout[0]) {
                                bodyLayout[8] = 0;
                            }
                        }
                    }
                    waitKey = -1;
                }
                repaintNow();
            }

            if (inPlay) {
                gameState = 1;
                lastState = 1;
                nextState = -1;
            }

        } catch (Exception e) {
        }
        frameStartTime = System.currentTimeMillis();
        return choice;
    }

    /** Asks one of twelve questions not asked yet, with its three answers in a random order. */
    private static boolean askRandomQuestion(int[] askedMask) {
        // The mask keeps one bit per question; once all twelve bits (0xfff) are set, it is cleared
        // so every question can be asked again.
        if ((askedMask[0] & 0xfff) == 4095) {
            askedMask[0] = 0;
        }
        int question = randomBelow(12);
        int bit;
        // Draws again until it finds a question whose bit is still clear, so no question repeats
        // before all twelve have been asked.
        for (bit = 1 << question; (askedMask[0] & bit) != 0; bit = 1 << question) {
            question = randomBelow(12);
        }
        askedMask[0] |= bit;
        int rotation = randomBelow(3);
        StringBuffer buffer = new StringBuffer("");
        for (int i = 1; i <= 3; i++) {
            // Question q uses text ids 264 + 4q (the title) and +1 to +3 (its answers). Each
            // answer id wraps within 1..3, so rotation 1 gives the order +2, +3, +1.
            buffer.append(getText(264 + (rotation + i >= 4 ? rotation + i - 3 : rotation + i) + (question << 2)));
            buffer.append("|");
        }
        // The answer at +1 is the right one, and this is its zero-based position in the list:
        // rotation 0 gives 0, 1 gives 2, and 2 gives 1.
        int correct = (3 - rotation) % 3;
        int textId;
        String title = getText(textId = 264 + (question << 2));
        showMessage(currentSprite, textId, -1, 6);
        if (correct == showSelectionMenu(title, buffer.toString().toCharArray(), 3, 0)) {
            return true;
        }
        return false;
    }

    /** Rebuilds the map buffer when needed and scrolls the camera towards its target. */
    private static void updateScroll(int elapsed) {
        // When the overlay is not the back buffer itself and transition mode 1 is running (outside
        // draw mode 4), the overlay is dropped.
        if (backgroundImage != frameImage && screenMode != 4 && nextState == 1) {
            backgroundImage = null;
        }
        Graphics back = frameGraphics;
        Graphics swap = swapGraphics;
        if (frameImage == null || mapBufferDirty || tileImages == null) {
            if (tileImages == null) {
                loadTiles(activeLevel, roomId, currentDataSet);
            }
            repaintNeeded = true;
            if (frameImage == null || frameWidth != frameImage.getWidth() || frameHeight != frameImage.getHeight()) {
                // The buffer is the view plus a border on every side, so tiles just outside the
                // view are already drawn when scrolling starts.
                frameImage = Image.createImage(mapWidth + (tileSize << 1), mapHeight + (tileSize << 1));
                back = frameGraphics = frameImage.getGraphics();
                frameWidth = frameImage.getWidth();
                frameHeight = frameImage.getHeight();
                if (useSwapBuffer) {
                    swapImage = Image.createImage(frameWidth >> swapBlockShift, frameHeight >> swapBlockShift);
                    swap = swapGraphics = swapImage.getGraphics();
                    // With swapBlockShift s there are 4^s blocks. For example, s = 1 gives (W / (W/2))
                    // * H / (H/2) = 4 blocks.
                    blockOffsetsX = new int[frameImage.getWidth() / swapImage.getWidth() * frameImage.getHeight() / swapImage.getHeight()];
                    blockOffsetsY = new int[blockOffsetsX.length];
                }
            }
            back.setColor(0);
            back.fillRect(0, 0, frameWidth, frameHeight);
            mapBufferDirty = false;
            // Snaps to 16-pixel tiles: a camera x of 37 gives 32.
            alignedCameraX = cameraX & ~0xf;
            alignedCameraY = cameraY & ~0xf;
            // The shift applies to the difference, so a map narrower than the buffer is centred.
            // The border is then taken off, because the buffer already includes it.
            mapOffsetX = Math.max(0, frameWidth - mapPixelWidth >> 1);
            mapOffsetY = Math.max(0, frameHeight - mapPixelHeight >> 1);
            if (mapOffsetX > tileSize) {
                mapOffsetX -= tileSize;
            } else {
                mapOffsetX = 0;
            }
            if (mapOffsetY > tileSize) {
                mapOffsetY -= tileSize;
            } else {
                mapOffsetY = 0;
            }
            // When the whole map is smaller than the buffer minus both borders, the offset is
            // negative. For example, width 208, map 160 and border 16 give -(16) >> 1 = -8.
            if (mapOffsetX == 0 && frameWidth - screenWidth > tileSize << 1) {
                mapOffsetX = -(frameWidth - screenWidth - (tileSize << 1)) >> 1;
            }
            if (mapOffsetY == 0 && frameHeight - screenHeight > tileSize << 1) {
                mapOffsetY = -(frameHeight - screenHeight - (tileSize << 1)) >> 1;
            }
            bufferOriginX = alignedCameraX - tileSize;
            bufferOriginY = alignedCameraY - tileSize;
            updateVisibleSprites(false);
            if (screenMode == 0) {
                // In draw mode 0 on a map wider than the view, drawing starts one tile left of the
                // camera's tile. The two extra columns and rows fill the border.
                drawMap(mapColumns > mapWidthCells ? (cameraX >> 4) - 1 : -1, mapRows > mapHeightCells ? (cameraY >> 4) - 1 : -1, mapWidthCells + 2, mapHeightCells + 2, 0, 0);
            } else {
                drawMap(0, 0, mapWidthCells + 2, mapHeightCells + 2, 0, 0);
            }
            if (useSwapBuffer) {
                swap.drawImage(frameImage, 0, 0, anchorFlags);
            }
        }
        bufferOriginX = alignedCameraX - tileSize;
        bufferOriginY = alignedCameraY - tileSize;
        // An elapsed value of -1 draws without moving the camera.
        if (elapsed != -1) {
            cameraStepTimer -= elapsed;
            // A normal call takes at most 4 steps of up to 2 pixels on each axis. cameraStepTimer loses
            // 10 per step, and any debt left over carries into the next call.
            byte steps = 4;
            int distX;
            if ((distX = targetX - cameraX) < 0) {
                distX = -distX;
            }
            int distY;
            if ((distY = targetY - cameraY) < 0) {
                distY = -distY;
            }
            // A target farther away than the map's size gets 24 steps in one call (cameraStepTimer set
            // to -240), so the camera catches up quickly.
            if (distX > screenWidth || distY > screenHeight) {
                steps = 24;
                cameraStepTimer = -240;
            }
            while (cameraStepTimer < 0) {
                byte remaining = steps;
                steps = (byte) (remaining - 1);
                if (remaining <= 0) {
                    break;
                }
                cameraStepTimer += 10;
                if (cameraX == targetX && cameraY == targetY) {
                    break;
                }
                if (cameraX < targetX) {
                    cameraX += 2;
                    // Each of these loops takes back any overshoot, so the camera lands exactly on
                    // the target and never oscillates around it.
                    while (cameraX > targetX) {
                        cameraX--;
                    }
                } else if (cameraX > targetX) {
                    cameraX -= 2;
                    while (cameraX < targetX) {
                        cameraX++;
                    }
                }
                if (cameraY < targetY) {
                    cameraY += 2;
                    while (cameraY > targetY) {
                        cameraY--;
                    }
                    continue;
                }
                if (cameraY > targetY) {
                    cameraY -= 2;
                    while (cameraY < targetY) {
                        cameraY++;
                    }
                }
            }
            // The difference between the old and new tile-aligned positions is always a multiple
            // of 16. It is positive when the camera moved left or up, so the picture moves right
            // or down.
            int shiftX = alignedCameraX - (cameraX & ~0xf);
            int shiftY = alignedCameraY - (cameraY & ~0xf);
            if (shiftX != 0 || shiftY != 0) {
                if (useSwapBuffer) {
                    if (swapBlockShift == 0) {
                        // Swap the two full-size buffers and draw the old one shifted.
                        Image previous = frameImage;
                        Graphics previousGraphics = frameGraphics;
                        frameImage = swapImage;
                        Graphics newGraphics = frameGraphics = swapGraphics;
                        swapImage = previous;
                        swapGraphics = previousGraphics;
                        setClipRect(newGraphics, 0, 0, frameWidth, frameHeight);
                        // The new back buffer takes on the old buffer's translation, so later
                        // drawing lines up with it.
                        newGraphics.translate(previousGraphics.getTranslateX() - newGraphics.getTranslateX(),
                                previousGraphics.getTranslateY() - newGraphics.getTranslateY());
                        newGraphics.drawImage(swapImage, shiftX - newGraphics.getTranslateX(), shiftY - newGraphics.getTranslateY(), anchorFlags);
                    } else {
                        // Shift the buffer block by block through the smaller swap image.
                        fillBlockOffsets(shiftX >= 0 ? 1 : -1);
                        fillBlockOffsets(shiftY >= 0 ? 2 : -2);
                        int length = blockOffsetsX.length;
                        int[] offsetsX = blockOffsetsX;
                        int[] offsetsY = blockOffsetsY;
                        for (int i = 0; i < length; i++) {
                            swap.drawImage(frameImage, -offsetsX[i], -offsetsY[i], anchorFlags);
                            back.drawImage(swapImage, offsetsX[i] + shiftX - back.getTranslateX(),
                                    offsetsY[i] + shiftY - back.getTranslateY(), anchorFlags);
                        }
                    }
                } else {
                    frameGraphics.copyArea(0, 0, frameWidth, frameHeight, shiftX - frameGraphics.getTranslateX(), shiftY - frameGraphics.getTranslateY(), anchorFlags);
                }
                // Only the strips uncovered by the shift are drawn again; the rest was moved by
                // the copy above.
                int firstCol = (cameraX >> 4) - 1;
                int firstRow = 0;
                int fracX = cameraX - (cameraX & ~0xf);
                int fracY = cameraY - (cameraY & ~0xf);
                int cols = mapWidthCells + 2;
                if (fracX > 0) {
                    cols++;
                }
                int rows = mapHeightCells + 2;
                if (fracY > 0) {
                    rows++;
                }
                int firstColumn = 0;
                int destY = 0;
                alignedCameraX = cameraX & ~0xf;
                alignedCameraY = cameraY & ~0xf;
                bufferOriginX = alignedCameraX - tileSize;
                bufferOriginY = alignedCameraY - tileSize;
                if (shiftY != 0) {
                    int amount = shiftY;
                    if (shiftY < 0) {
                        amount = -amount;
                    }
                    // Rows to redraw are rounded the same way. For example, a shift of 16 with a
                    // border of 16 gives 31 >> 4 = 1 row.
                    int rowCount = amount + tileSize - 1 >> 4;
                    int startRow;
                    if (shiftY < 0) {
                        // A negative shift means the camera moved down, so the new rows go at the
                        // bottom of the buffer.
                        startRow = alignedCameraY + boxHeight + shiftY + tileSize >> 4;
                        destY = frameHeight + shiftY;
                    } else {
                        startRow = cameraY - tileSize >> 4;
                    }
                    drawMap(firstCol, startRow, cols, rowCount, 0, destY);
                }
                if (shiftX != 0) {
                    int amount = shiftX;
                    if (shiftX < 0) {
                        amount = -amount;
                    }
                    int colCount = amount + tileSize - 1 >> 4;
                    int startRow = (cameraY >> 4) - 1;
                    int destX;
                    int startCol;
                    if (shiftX < 0) {
                        destX = frameWidth + shiftX;
                        startCol = alignedCameraX + boxWidth + shiftX + tileSize >> 4;
                    } else {
                        destX = 0;
                        startCol = cameraX - tileSize >> 4;
                    }
                    drawMap(startCol, startRow, colCount, rows, destX, 0);
                }
            }
        }
        int[] dirty = dirtySprites;
        int[] objects = activeObjects;
        int count = objectCount;
        long[] records = spriteDirtyRects;
        for (int i = 0; i < dirtySpriteCount; i++) {
            int id;
            if ((id = dirty[i]) >= 0) {
                long record;
                // A record packs four 16-bit values: column, row and two more.
                short col = (short) (((record = records[id]) & ~0xffffffffffffL) >> 48);
                short row = (short) ((record & 0xffff00000000L) >> 32);
                drawMap(col, row, (short) ((record & ~0xffffL) >> 16), (short) (record & 0xffffL), (col << 4) - bufferOriginX,
                        (row << 4) - bufferOriginY);
                // The entry is marked -1 so it is not drawn twice; the count is cleared after the
                // loop.
                dirty[i] = -1;
            }
        }
        dirtySpriteCount = 0;
        if (screenMode != 2 && screenMode != 3 && screenMode != 4) {
            for (int i = 0; i < count; i++) {
                int id = objects[i];
                if (records[id] >= -1L || (spriteStatusFlags[id] & 2) != 0) {
                    drawSpriteFrame(id);
                }
            }
        }
    }

    /** Fills the block offsets used to copy the buffer through the swap image; 1/-1 for x, 2/-2 for y. */
    private static void fillBlockOffsets(int direction) {
        // Blocks are numbered blockX * blocksY + blockY. The x and y arrays are filled in separate
        // calls, so both must run before a copy. For example, swapBlockShift 1 with width 208 and
        // direction 1 gives x offsets 104, 104, 0, 0.
        int blocksX = 1 << swapBlockShift;
        int blocksY = 1 << swapBlockShift;
        if (direction == 1 || direction == -1) {
            for (int blockX = 0; blockX < blocksX; blockX++) {
                for (int blockY = 0; blockY < blocksY; blockY++) {
                    if (direction < 0) {
                        blockOffsetsX[blockX * blocksY + blockY] = blockX * (frameWidth >> swapBlockShift);
                    } else {
                        blockOffsetsX[blockX * blocksY + blockY] = frameWidth - (blockX + 1) * (frameWidth >> swapBlockShift);
                    }
                }
            }
        }
        if (direction == 2 || direction == -2) {
            for (int blockX = 0; blockX < blocksX; blockX++) {
                for (int blockY = 0; blockY < blocksY; blockY++) {
                    if (direction < 0) {
                        blockOffsetsY[blockX * blocksY + blockY] = blockY * (frameHeight >> swapBlockShift);
                    } else {
                        blockOffsetsY[blockX * blocksY + blockY] = frameHeight - (blockY + 1) * (frameHeight >> swapBlockShift);
                    }
                }
            }
        }
    }

    private static int getResourceCount(int index) {
        int reloaded = 0;
        // The resource is opened only if it is not loaded already, and in that case it is closed
        // again, so the loaded resource is left as it was.
        if (resourceStream == null || resourcePosition == -1 || index != openResourceType) {
            closeResource();
            loadResource(index);
            reloaded = 1;
        }
        // The table's last entry is not counted.
        int count = resourceOffsets.length - 1;
        if (reloaded != 0) {
            closeResource();
        }
        return count;
    }

    private static String getText(int index) {
        // An empty array counts as not loaded, so a failed load is tried again on the next call.
        if (gameTexts == null || gameTexts.length == 0) {
            gameTexts = loadTexts(currentDataSet, null);
        }
        return gameTexts[index];
    }

    /** Loads CR-separated texts from a resource (bank -1) or from a data record. */
    private static String[] loadTexts(int bank, String path) {
        Object data = null;
        byte[] bytes;
        if (bank == -1) {
            if (path == null) {
                path = "/SystemText.bin";
            }
            StringBuffer buffer = new StringBuffer();
            try {
                InputStream in = midlet.getClass().getResourceAsStream(path);
                int read;
                // Each byte is kept as one char (0-255) and then turned back into the same byte.
                // If the resource cannot be read, the result is no bytes and no lines.
                while ((read = in.read()) != -1) {
                    buffer.append((char) read);
                }
            } catch (Exception ignored) {}
            bytes = new byte[buffer.length()];
            for (int i = buffer.length() - 1; i >= 0; i--) {
                bytes[i] = (byte) buffer.charAt(i);
            }
        } else {
            bytes = readResourceEntry(11, 0, bank);
        }
        int lineCount = 0;
        for (int i = 0; i < bytes.length; i++) {
            // Each CR ends a line, and the last byte ends the final one.
            if (bytes[i] == 13 || i == bytes.length - 1) {
                lineCount++;
            }
        }
        String[] lines = new String[lineCount];
        int start = 0;
        int line = 0;
        for (int i = 0; i < bytes.length; i++) {
            if (bytes[i] == 13 || i == bytes.length - 1) {
                try {
                    // The index is raised before decoding, so a line that fails leaves a null and
                    // later lines keep their ids.
                    lines[line++] = decodeUtf8(bytes, start, i - start);
                } catch (Exception ignored) {}
                // Skip the line feed after the carriage return.
                i++;
                start = i + 1;
            }
        }
        return lines;
    }

    public GameCanvas(BoidsMIDlet midlet, Display display) {
        GameCanvas.midlet = midlet;
        GameCanvas.display = display;
        // These fields are static, so each new canvas resets them instead of keeping values from
        // an earlier run.
        instance = BoidsMIDlet.canvas;
        lastState = -1;
        nextState = -1;
        gameState = 14;
        repairSave = false;
        spriteData = new short[INITIAL_SPRITE_CAPACITY][];
        spriteCapacity = INITIAL_SPRITE_CAPACITY;
        spriteCount = 0;
    }

    private static short pop() throws Exception {
        if (stackTop < -1) {
            throw new Exception("Stack underflow");
        }
        return scriptStack[stackTop--];
    }

    private static void push(int value) throws Exception {
        // The limit of 511 matches the 512 entries created in initScript.
        if (stackTop >= 511) {
            throw new Exception("Stack overflow");
        }
        scriptStack[++stackTop] = (short) value;
    }

    private static boolean popBoolean() throws Exception {
        if (stackTop < 0) {
            throw new Exception("Stack underflow");
        }
        // Any nonzero value counts as true; pushBoolean stores true as 65535 (all bits set).
        if ((scriptStack[stackTop--] & 0xffff) != 0) {
            return true;
        }
        return false;
    }

    private static void pushBoolean(boolean value) throws Exception {
        push(value ? 65535 : 0);
    }

    /** Pushes the return address and the old frame pointer, then starts a new frame. */
    private static void pushFrame() throws Exception {
        // The absolute return address is split into two 16-bit halves, high half first. The new
        // frame starts at the first free slot.
        push(scriptBases[streamIndex] + readPos >> 16);
        push(scriptBases[streamIndex] + readPos & 0xffff);
        push(frameBase);
        frameBase = stackTop + 1;
    }

    /** Starts a new frame without a return address. */
    private static void pushEmptyFrame() throws Exception {
        // A 65535 pair takes the place of a return address.
        push(65535);
        push(65535);
        push(frameBase);
        frameBase = stackTop + 1;
    }

    private static byte readByte() {
        return scriptStreams[streamIndex][readPos++];
    }

    /** Reads a little-endian 16-bit value from the script. */
    private static short readShort() {
        // Java evaluates left to right, so the first byte is the low one: bytes 0x34, 0x12 give
        // 0x1234.
        return (short) ((readByte() & 0xff) + ((readByte() & 0xff) << 8));
    }

    /** Reads a little-endian 32-bit value from the script. */
    private static int readInt() {
        return (readByte() & 0xff) + ((readByte() & 0xff) << 8) + ((readByte() & 0xff) << 16) + ((readByte() & 0xff) << 24);
    }

    private static void setScriptPos(int position) {
        readPos = position;
    }

    private static void initScript(boolean mode, boolean resetVariables) {
        // Both script slots start empty, and the position is -1 until a script is set.
        scriptStreams = new byte[2][0];
        layerIndex = Integer.MAX_VALUE;
        readPos = -1;
        scriptStack = new short[512];
        stackTop = -1;
        // Variables survive a restart unless a reset is asked for or they were never created.
        if (resetVariables || globalVars == null || flagBits == null) {
            globalVars = new short[256];
            flagBits = new byte[256];
        }
        scriptsDisabled = mode;
        scriptBases[1] = 0;
        scriptBases[0] = 0;
        flags[1] = false;
        flags[0] = false;
    }

    // Interprets the current script stream from startPos until the read position leaves it
    private static void runScript(int startPos, boolean resume) throws Exception {
        setBit(1995, false);
        int savedReadPos = readPos;
        if (resume) {
            // Resuming pushes a default frame before the start position is applied.
            pushEmptyFrame();
        }
        setScriptPos(startPos);
        while (readPos < scriptStreams[streamIndex].length && readPos >= 0) {
            int opcode;
            switch (opcode = readByte() & 0xFF) {
                case 0: {
                    // Binary opcodes pop the right operand, then change the new top of stack in
                    // place. scriptStack is the stack, and stackTop indexes its top.
                    short operand = pop();
                    scriptStack[stackTop] += operand;
                    break;
                }
                case 1: {
                    short operand = pop();
                    scriptStack[stackTop] -= operand;
                    break;
                }
                case 2: {
                    short operand = pop();
                    scriptStack[stackTop] &= operand;
                    break;
                }
                case 3: {
                    short operand = pop();
                    scriptStack[stackTop] |= operand;
                    break;
                }
                case 4: {
                    short operand = pop();
                    scriptStack[stackTop] ^= operand;
                    break;
                }
                case 5: {
                    scriptStack[stackTop] = (short)(~scriptStack[stackTop]);
                    break;
                }
                case 6: {
                    short operand = pop();
                    // Comparisons leave -1 (all bits set, since 0xFFFF is cast to short) for true
                    // and 0 for false. This lets the bitwise opcodes 2-5 combine them.
                    scriptStack[stackTop] = (short)(scriptStack[stackTop] == operand ? 0xFFFF : 0);
                    break;
                }
                case 7: {
                    short operand = pop();
                    scriptStack[stackTop] = (short)(scriptStack[stackTop] >= operand ? 0xFFFF : 0);
                    break;
                }
                case 8: {
                    short operand = pop();
                    scriptStack[stackTop] = (short)(scriptStack[stackTop] > operand ? 0xFFFF : 0);
                    break;
                }
                case 9: {
                    short operand = pop();
                    scriptStack[stackTop] = (short)(scriptStack[stackTop] <= operand ? 0xFFFF : 0);
                    break;
                }
                case 10: {
                    short operand = pop();
                    scriptStack[stackTop] = (short)(scriptStack[stackTop] < operand ? 0xFFFF : 0);
                    break;
                }
                case 11: {
                    // Jump targets are relative to readPos after the operand has been read, plus
                    // the stream's base in scriptBases. A target outside the stream ends the
                    // loop.
                    setScriptPos(readByte() + scriptBases[streamIndex] + readPos);
                    break;
                }
                case 12: {
                    setScriptPos(readInt() + scriptBases[streamIndex] + readPos);
                    break;
                }
                case 13:
                case 14: {
                    int target = opcode == 13 ? readByte() : readInt();
                    // The frame advances before the jump, so a backward jump can wait across
                    // frames.
                    pauseAndYield();
                    setScriptPos(target + scriptBases[streamIndex] + readPos);
                    break;
                }
                case 15:
                case 39: {
                    // A return keeps the top value only when the stack holds entries above the
                    // frame base. It then pops the caller's frame base and a 32-bit return
                    // position, low half first. Opcode 39 also drops delta further slots.
                    boolean hasReturnValue = frameBase - 1 < stackTop;
                    short returnValue = 0;
                    if (hasReturnValue) {
                        returnValue = pop();
                    }
                    byte delta = 0;
                    if (opcode == 39) {
                        delta = readByte();
                    }
                    frameBase = pop();
                    setScriptPos((pop() & 0xFFFF) + ((pop() & 0xFFFF) << 16));
                    stackTop -= delta;
                    if (hasReturnValue) {
                        push(returnValue);
                    }
                    break;
                }
                case 16: {
                    byte offset = readByte();
                    if (pop() != 0) {
                        setScriptPos(scriptBases[streamIndex] + readPos + offset);
                    }
                    break;
                }
                case 17: {
                    byte offset = readByte();
                    if (pop() == 0) {
                        setScriptPos(scriptBases[streamIndex] + readPos + offset);
                    }
                    break;
                }
                case 19: {
                    push(readShort());
                    break;
                }
                case 20: {
                    pushBoolean(testBit(readShort()));
                    break;
                }
                case 21: {
                    push(readScriptVar(readByte() & 0xFF));
                    break;
                }
                case 22: {
                    setBit(readShort(), popBoolean());
                    break;
                }
                case 23: {
                    writeScriptVar(readByte() & 0xFF, pop());
                    break;
                }
                case 24: {
                    executeOpcode(readByte());
                    break;
                }
                case 26: {
                    // no operation
                    break;
                }
                case 27: {
                    boolean left = popBoolean();
                    // The second pop sits on the left of && so it always runs. Swapping the
                    // operands would let short-circuiting skip a pop and unbalance the stack.
                    pushBoolean(popBoolean() && left);
                    break;
                }
                case 28: {
                    boolean left = popBoolean();
                    pushBoolean(popBoolean() || left);
                    break;
                }
                case 29: {
                    boolean left = popBoolean();
                    boolean right;
                    // This is exclusive-or of the two popped values.
                    pushBoolean(((right = popBoolean()) && !left) || (!right && left));
                    break;
                }
                case 30: {
                    pushBoolean(!popBoolean());
                    break;
                }
                case 31: {
                    int offset = readInt();
                    if (pop() != 0) {
                        setScriptPos(scriptBases[streamIndex] + readPos + offset);
                    }
                    break;
                }
                case 32: {
                    int offset = readInt();
                    if (pop() == 0) {
                        setScriptPos(scriptBases[streamIndex] + readPos + offset);
                    }
                    break;
                }
                case 33: {
                    short operand = pop();
                    scriptStack[stackTop] *= operand;
                    break;
                }
                case 34: {
                    short operand = pop();
                    // A zero divisor throws ArithmeticException out of runScript. runWithState
                    // catches it.
                    scriptStack[stackTop] /= operand;
                    break;
                }
                case 35: {
                    push(readByte());
                    break;
                }
                case 36: {
                    push(scriptStack[frameBase + readByte()]);
                    break;
                }
                case 37: {
                    scriptStack[frameBase + readByte()] = pop();
                    break;
                }
                case 38: {
                    stackTop += readByte();
                    break;
                }
                default: {
                    // Opcodes 100 and up call executeOpcode with the opcode minus 100. Other
                    // unlisted opcodes read no operands and do nothing.
                    if (opcode >= 100) {
                        executeOpcode(opcode - 100);
                    }
                    break;
                }
            }
        }
        // The caller's read position is restored so that nested runs return to where they left
        // off.
        readPos = savedReadPos;
    }

    /**
     * Runs data as a nested script in the caller's saved context. Nothing runs while scriptsDisabled is
     * set, and any exception is dropped after the caller's context is restored.
     */
    private static void runWithState(byte[] data, int startPos) {
        try {
            if (scriptsDisabled) {
                return;
            }
            enterScript(data);
            try {
                runScript(startPos, true);
            } finally {
                leaveScript();
            }
        } catch (Exception ignored) {}
    }

    private static boolean testBit(int index) {
        if (flagBits == null) {
            return false;
        }
        try {
            // Bits are stored eight per byte, low bit first. For example, index 13 tests byte 1
            // with mask 0x20. Indices out of range read as false.
            int byteIndex = index >> 3;
            int mask = 1 << (index & 7);
            return (flagBits[byteIndex] & mask) == mask;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Writes outside the buffer, or made before it exists, are ignored.
     */
    private static void setBit(int index, boolean value) {
        if (flagBits == null) {
            return;
        }
        try {
            int byteIndex = index >> 3;
            int mask = 1 << (index & 7);
            if (value) {
                flagBits[byteIndex] |= mask;
            } else {
                flagBits[byteIndex] &= ~mask;
            }
        } catch(Exception ex) {}
    }

    /**
     * Indices out of range read as 0.
     */
    private static short readScriptVar(int index) {
        try {
            return globalVars[index];
        } catch(Exception ex) {
            return 0;
        }
    }

    private static void writeScriptVar(int index, int value) {
        try {
            // Values are truncated to 16 bits.
            globalVars[index] = (short)value;
        } catch(Exception ex) {}
    }

    private static void loadScript(byte[] data, boolean resetVariables) {
        initScript(false, resetVariables);
        scriptStreams[streamIndex] = data;
    }

    /**
     * Saves the stream, layer, read position, stack and stack top so that leaveScript can put them
     * back.
     */
    private static void enterScript(byte[] data) {
        callerStream = scriptStreams[streamIndex];
        callerLayerIndex = layerIndex;
        callerReadPos = readPos;
        callerStack = scriptStack;
        callerStackTop = stackTop;
        loadScript(data, false);
    }

    private static void leaveScript() {
        // The reset happens first, so the restored fields below are not overwritten by it.
        loadScript(callerStream, false);
        scriptStreams[streamIndex] = callerStream;
        layerIndex = callerLayerIndex;
        readPos = callerReadPos;
        scriptStack = callerStack;
        stackTop = callerStackTop;
    }

    /**
     * Returns the tile at map cell (x, y) through 8x8 blocks. roomData, offset by blockTableOffset,
     * holds one block id per block, and blockTiles holds 64 tiles per block id. The result is
     * cached against key alone, so a repeated key returns the earlier value without reading x or
     * y.
     */
    private static int lookupCell(int key, int x, int y) {
        if (key == cachedCellKey) {
            return cachedCellTile;
        }
        if (key >= 0 && key < (roomDataLength << 6)) {
            cachedCellKey = key;

            // Example with mapColumns 32: x=19 and y=10 give block (2,1) and sub-cell (3,2). That is
            // blockIndex 1*4+2=6 and blockTiles index block*64+19.
            int blockX = x >> 3;
            int blockY = y >> 3;

            int subX = x & 7;
            int subY = y & 7;

            int blockIndex = (blockY * (mapColumns >> 3)) + blockX;
            int dataIndex = blockIndex + blockTableOffset;

            cachedCellTile = blockTiles[((roomData[dataIndex] & 0xFF) << 6) + (subY << 3) + subX];
            return cachedCellTile;
        }
        return -1;
    }

    /**
     * Draws one sprite, either built from cells or from a single image frame. Any exception during
     * drawing is dropped.
     */
    private static void drawSpriteFrame(int spriteIndex) {
        Graphics g = frameGraphics;
        short[] parts;
        if ((parts = spriteData[spriteIndex]) == null || parts.length == 0 || getProperty(spriteIndex, 60) != -1) {
            return;
        }
        int imageIndex = 0;
        if ((imageIndex = getProperty(spriteIndex, 8)) >= 0) {
            try {
                // Check if the sprite belongs to the current map
                if (getProperty(spriteIndex, 3) != roomId) {
                    return;
                }
                // Draw a sprite built from cells
                if (getProperty(spriteIndex, 2) == 1024) {
                    if (prefabLayouts == null || prefabSheet == null) {
                        loadPrefabs(activeLevel, roomId, currentDataSet);
                    }
                    short spriteW = getProperty(spriteIndex, 9);
                    short spriteH = getProperty(spriteIndex, 10);
                    int x0 = getProperty(spriteIndex, 4) - bufferOriginX - (spriteW >> 1);
                    int y0 = getProperty(spriteIndex, 5) - bufferOriginY - (spriteH >> 1);
                    int index;
                    if ((index = imageIndex - frameDataCount) >= prefabLayouts.length) {
                        return;
                    }
                    int[] cells;
                    int len = (cells = prefabLayouts[index]).length;
                    int[] clip = saveClipState(g);
                    // Set the clip to the canvas bounds
                    saveAndSetClip(g, 0, 0, frameWidth, frameHeight);
                    // Get the modified bounds from the previous frames
                    long bounds;
                    int tileX;
                    int tileY;
                    int tileW;
                    int tileH;
                    // Stored bounds are in 16-pixel tiles. Without them, the clip is the sprite's
                    // own box rounded out by one tile.
                    if ((bounds = spriteDirtyRects[spriteIndex]) >= 0) {
                        tileX = (short)((bounds & ~0xffffffffffffL) >> 48);
                        tileY = (short)((bounds & 0xffff00000000L) >> 32);
                        tileW = (short)((bounds & ~0xffffL) >> 16);
                        tileH = (short)((bounds & 0xffffL));
                    } else { // Set the bounds to the sprite bounds
                        tileX = x0 >> 4;
                        tileY = y0 >> 4;
                        tileW = (spriteW >> 4) + 1;
                        tileH = (spriteH >> 4) + 1;
                    }
                    // Clip to the bounds
                    intersectClip(g, (tileX << 4) - bufferOriginX, (tileY << 4) - bufferOriginY, tileW << 4, tileH << 4);
                    // Read back the resulting clip
                    int[] drawClip = saveClipState(g);
                    short[] cellOffsetTable = cellOffsets;
                    for(int k = 0; k < len; ++k) {
                        int packedCell = cells[k];
                        // The unsigned shift keeps the top byte as an index 0..255 into
                        // cellOffsets.
                        int cellIndex = packedCell >>> 24;

                        int transform = 0;
                        switch ((packedCell >>> 22) & 3) {
                            case 0: {
                                transform = Sprite.TRANS_NONE;
                                break;
                            }
                            case 1: {
                                transform = Sprite.TRANS_MIRROR;
                                break;
                            }
                            case 2: {
                                transform = Sprite.TRANS_MIRROR_ROT180;
                                break;
                            }
                            case 3: {
                                transform = Sprite.TRANS_ROT180;
                                break;
                            }
                        }

                        int dx;
                        // dx sits in bits 11-21 and dy in bits 0-10 as 11-bit values, where
                        // anything above 1024 wraps negative. For example, 2040 becomes -8, while
                        // 1024 itself stays +1024.
                        if((dx = (packedCell >>> 11) & 0x7FF) > 1024) {
                            dx -= 2048;
                        }
                        int dy;
                        if((dy = packedCell & 0x7FF) > 1024) {
                            dy -= 2048;
                        }

                        int px = x0 + dx;
                        int py = y0 + dy;
                        // A cell is skipped when its tileSize square lies wholly outside the clip
                        // read back in drawClip.
                        if (drawClip[0] + drawClip[2] - 1 < px || drawClip[0] > px + tileSize - 1 || drawClip[1] + drawClip[3] - 1 < py || drawClip[1] > py + tileSize - 1) {
                            continue;
                        }
                        
                        // Draw the sprite cell
                        int sx, sy;
                        // Each cellOffsets entry gives the source tile column in its high byte and
                        // the row in its low byte, both scaled by 16. For example, 0x0203 reads
                        // pixels from (32, 48).
                        sx = (cellOffsetTable[cellIndex] >> 8) << 4;
                        sy = (cellOffsetTable[cellIndex] & 255) << 4;
                        g.drawRegion(prefabSheet, sx, sy, tileSize, tileSize, transform, px, py, anchorFlags);
                    }
                    // Update the sprite bounds
                    spriteDirtyRects[spriteIndex] = -2L;
                    spriteStatusFlags[spriteIndex] &= -3;
                    // Restore the previous clip
                    restoreClipState(g, clip);
                    return;
                }
                short state;
                // For these state values, the image index is taken from playerSprite instead of
                // this sprite.
                if ((state = getProperty(spriteIndex, 37)) >= 4) {
                    imageIndex = getProperty(playerSprite, 8);
                }
                int frame = getProperty(spriteIndex, 21);
                if (imageIndex >= spriteImages.length) {
                    return;
                }
                boolean mirrored;
                // A negative frame selects the mirrored form of frame -frame-1, so -1 draws frame
                // 0 mirrored and -3 draws frame 2 mirrored.
                if (mirrored = frame < 0) {
                    frame = -frame - 1;
                }
                if (frame < 0) {
                    frame = 0;
                }
                Image img;
                if ((img = spriteImages[imageIndex]) == null) {
                    ensureImage(imageIndex);
                    if ((img = spriteImages[imageIndex]) == null) {
                        return;
                    }
                }
                byte[] frameBytes;
                int offset = (frame << 3);
                int srcX, srcY, srcW, srcH, dstX, dstY;
                // Frames take 8 bytes each. Bit 7 of bytes 2 and 3 supplies bit 8 of srcX and
                // srcY, and their low 7 bits are the width and height. For example, bytes 10, 5,
                // 0x83, 0x04 give srcX 266, srcY 5, srcW 3, srcH 4.
                srcX = (frameBytes = frameData[imageIndex])[offset] & 255;
                srcX += (frameBytes[offset + 2] & 0x80) << 1;
                srcY = frameBytes[offset + 1] & 255;
                srcY += (frameBytes[offset + 3] & 0x80) << 1;
                srcW = frameBytes[offset + 2] & 0x7F;
                srcH = frameBytes[offset + 3] & 0x7F;
                int x = getProperty(spriteIndex, 4) - bufferOriginX - (srcW >> 1);
                int y = getProperty(spriteIndex, 5) - bufferOriginY - (srcH >> 1);
                // Bytes 4 and 5 are signed draw offsets from the centred position.
                dstX = x + frameBytes[offset + 4];
                dstY = y + frameBytes[offset + 5];
                // The drawn height is cut by the difference of properties 10 and 14, and nothing
                // is drawn once that leaves no rows.
                if (getProperty(spriteIndex, 38) == CONTROLLER_DYING
                        && (state == 0 || state == 1 || state == 2 || state == 8 || state == 12)
                        && (srcH -= getProperty(spriteIndex, 10) - getProperty(spriteIndex, 14)) <= 0) {
                    return;
                }
                g.drawRegion(img, srcX, srcY, srcW, srcH, mirrored ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dstX, dstY, anchorFlags);
                // Update the sprite's bounds
                spriteDirtyRects[spriteIndex] = g.getClipWidth() >= srcW && g.getClipHeight() >= srcH ? -2L : -3L;
                spriteStatusFlags[spriteIndex] &= -3;
            } catch(Exception ex) {}
        } else {
            // No image assigned: nothing to draw
            spriteDirtyRects[spriteIndex] = -2L;
        }
    }

    private static void markDirtyRect(int spriteIndex, int centerX, int centerY, int w, int h) {
        long[] dirtyRects;
        // Grows the sprite's bounds (in 16-pixel tiles, packed into spriteDirtyRects) to cover
        // the given centered rectangle clipped to the view, and queues the sprite for redraw
        
        // Retrieve previous bounds
        long oldBounds = (dirtyRects = spriteDirtyRects)[spriteIndex];
        int pad = tileSize - 1;
        // Get new sprite bounds
        int left = centerX - (w >> 1);
        int top = centerY - (h >> 1);
        // Calculate the new sprite rectangle that lies within the bounds
        // of the canvas
        int clipR = frameWidth + bufferOriginX;
        int clipB = frameHeight + bufferOriginY; 
        int right = (left + w) <= clipR ? (left + w) : clipR;
        int bottom = (top + h) <= clipB ? (top + h) : clipB;
        int cl = left >= bufferOriginX ? left : bufferOriginX;
        int ct = top >= bufferOriginY ? top : bufferOriginY;
        int cw = right - cl;
        int ch = bottom - ct;

        // Align to pad the dimensions of the rectangle
        // to the map tile scale of 16 pixels
        int aw = (cw + pad) & ~15;
        int ah = (ch + pad) & ~15;

        // Align the top-left corner
        // of the rectangle to the grid
        int alignL = cl & ~15;
        int alignT = ct & ~15;
        
        // If the top-left corner is shifting off
        // the grid and the rectangle is not
        // fully contained in the aligned box
        if (cl > alignL && (cl + cw) > (alignL + aw)) {
            aw += tileSize;
        }
        if (ct > alignT && (ct + ch) > (alignT + ah)) {
            ah += tileSize;
        }
        
        // Shift to the grid packed coordinates
        int tx = alignL >> 4;
        int ty = alignT >> 4;
        int tw = aw >> 4;
        int th = ah >> 4;

        // Merge with the old bounds of the sprite
        // (they exist if they are non-negative)
        if (oldBounds >= 0) {
            int ox = (short)((oldBounds & ~0xffffffffffffL) >> 48);
            int oy = (short)((oldBounds & 0xffff00000000L) >> 32);
            int ow = (short)((oldBounds & ~0xffffL) >> 16);
            int oh = (short)((oldBounds & 0xffffL));

            int endX = ((tx + tw) >= (ox + ow)) ? (tx + tw) : (ox + ow);
            int endY = ((ty + th) >= (oy + oh)) ? (ty + th) : (oy + oh);
            tx = tx <= ox ? tx : ox;
            ty = ty <= oy ? ty : oy;
            tw = endX - tx;
            th = endY - ty;
        }

        // Pack and update sprite's bounds
        dirtyRects[spriteIndex] = ((tx & 0xFFFFL) << 48) + ((ty & 0xFFFFL) << 32) + ((tw & 0xFFFFL) << 16) + (th & 0xFFFFL);

        // If the sprite is not marked
        // we mark it by setting bit 1
        // and storing it to the draw list
        if ((spriteStatusFlags[spriteIndex] & 2) == 0) {
            spriteStatusFlags[spriteIndex] |= 2;
            
            if (dirtySprites.length <= dirtySpriteCount) {
                dirtySprites = (int[])resizeArray(dirtySprites, dirtySpriteCount + 10);
            }
            dirtySprites[dirtySpriteCount++] = spriteIndex;
        }
    }

    private static void drawMap(int firstCol, int firstRow, int colCount, int rowCount, int drawX, int drawY) {
        Graphics g = frameGraphics;
        byte[] rowOfTile = tileRowIndex;
        switch (screenMode) {
            case 0: {
                int pw, ph;
                // Clear the map tiles' area with the current color
                g.fillRect(drawX, drawY, pw = colCount << 4, ph = rowCount << 4);
                // Verify if the map tiles area (that contains all tiles)
                // exceeds the canvas's visibility area
                if (drawX + pw > frameWidth) {
                    // The count is cut to the visible columns, rounding a partial tile up. For
                    // example, frameWidth 176 and alignedCameraX 168 with tileSize 16 leave 1 column.
                    colCount = ((frameWidth - drawX + tileSize - 1) >> 4);
                }
                if (drawY + ph > frameHeight) {
                    rowCount = ((frameHeight - drawY + tileSize - 1) >> 4);
                }
                // Traverse the rows
                for(int row = firstRow; row < firstRow + rowCount; ++row) {
                    // Set the new row offset on the map
                    int idx = mapColumns * row + firstCol;
                    int dy = drawY + ((row - firstRow) << 4);
                    int dx = drawX;
                    // Draw each tile in the row
                    for(int col = firstCol; col < (firstCol + colCount); ++col) {
                        // Cells off the map are skipped, but dx and idx still advance so later
                        // columns stay aligned.
                        if (col >= 0 && col < mapColumns && row >= 0 && row < mapRows) {
                            int tile = lookupCell(idx, col, row);
                            if (tile >= 0) {
                                byte tileRow = rowOfTile[tile];
                                // Calculate the tile's region offset in the image
                                int srcOff = ((tile - tileRow * tilesPerRow) << 4);
                                g.drawRegion(tileImages[tileRow], srcOff, 0, tileSize, tileSize, Sprite.TRANS_NONE, dx, dy, anchorFlags);
                            }
                        }
                        dx += tileSize;
                        ++idx;
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 3: {
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 1000, 1000);
                break;
            }
            case 4: {
                int[] savedClip;
                // Save the previous clip state
                savedClip = saveClipState(g);
                // Set the clip to the max boundaries for visibility
                g.setClip(0, 0, 1000, 1000);
                g.setColor(backgroundColor);
                g.fillRect(0, 0, 1000, 1000);
                if (backgroundImage != null) {
                    // The background is centred horizontally on screenWidth and scrolls with the
                    // camera.
                    g.drawImage(backgroundImage, cameraX - bufferOriginX + ((screenWidth - backgroundImage.getWidth()) >> 1), cameraY - bufferOriginY + backgroundOffsetY, anchorFlags);
                }
                // Restore the clip
                restoreClipState(g, savedClip);
                break;
            }
        }
        int[] objs = activeObjects;
        int viewX = bufferOriginX + drawX;
        int viewY = bufferOriginY + drawY;
        int viewW = colCount << 4;
        int viewH = rowCount << 4;
        int n = objectCount;
        for(int k = 0; k < n; ++k) {
            int objectId = objs[k];
            short[] parts;
            if ((parts = spriteData[objectId]) == null || parts.length == 0) {
                continue;
            }
            int x = getProperty(objectId, 4);
            int y = getProperty(objectId, 5);
            int pw = getProperty(objectId, 9);
            int ph = getProperty(objectId, 10);
            int x0 = x - (pw >> 1);
            int y0 = y - (ph >> 1);
            // Every live object overlapping the drawn area has its bounds grown and is queued for
            // redraw.
            if (getProperty(objectId, 8) != -1 && (viewX + viewW - 1) >= x0 && viewX <= (x0 + pw - 1) && (viewY + viewH - 1) >= y0 && viewY <= (y0 + ph - 1)) {
                if (getProperty(objectId, 2) == 1024) {
                    // Clip sprites built from cells to the view
                    int right = (x0 + pw) <= (viewX + viewW) ? (x0 + pw) : (viewX + viewW);
                    int bottom = (y0 + ph) <= (viewY + viewH) ? (y0 + ph) : (viewY + viewH);
                    int left = x0 >= viewX ? x0 : viewX;
                    int top = y0 >= viewY ? y0 : viewY;
                    pw = right - left;
                    ph = bottom - top;
                    x = left + (pw >> 1);
                    y = top + (ph >> 1);
                }
                markDirtyRect(objectId, x, y, pw, ph);
            }
        }
    }

	private static void updateSprites(final int step) {
		final byte[] statusFlags = spriteStatusFlags;
		final long[] dirtyRects = spriteDirtyRects;
		// a negative step skips releasing, triggers and movement
		final boolean negativeStep = step < 0;
		final int startLevel = activeLevel;
		final int absStep = negativeStep ? -step : step;
		final int capacity = spriteCapacity;
		currentSprite = 0;
		while (currentSprite < capacity) {
			final int spriteId = currentSprite;
			if (isSpriteIdle(spriteId, true)) {
				statusFlags[spriteId] &= ~1;
				dirtyRects[spriteId] = -1L;
			} else {
				globalVars[235] = (short) spriteId;
				if (negativeStep || !releaseSprite(spriteId)) {
					// An action or release may have changed activeLevel, so stop at once and leave the
					// remaining slots and the sort for the next tick.
					if (activeLevel != startLevel) {
						return;
					}
					cacheProperties(spriteId);
					final int posX = getProperty(spriteId, 4);
					final int halfWidth = getProperty(spriteId, 9) >> 1;
					final int posY = getProperty(spriteId, 5);
					final int halfHeight = getProperty(spriteId, 10) >> 1;
					// The on-screen test uses half of slots 9 and 10. At x 100 with width 20 the
					// sprite covers 90..110 and is visible when 110 > bufferOriginX and 90 < bufferOriginX +
					// frameWidth.
					final boolean visible = getProperty(spriteId, 3) == roomId && posX + halfWidth > bufferOriginX && posX - halfWidth < bufferOriginX + frameWidth && posY + halfHeight > bufferOriginY && posY - halfHeight < bufferOriginY + frameHeight;
					final boolean wasListed = (statusFlags[spriteId] & 0x1) != 0x0;
					final boolean isLeader = getProperty(spriteId, 32) > 0;
					if (visible) {
						if (!wasListed) {
							int[] objects = activeObjects;
							// Grows with five spare entries when full. Bit 0 of spriteStatusFlags keeps a
							// slot from being appended twice.
							if (objectCount >= objects.length) {
								objects = activeObjects = (int[]) resizeArray(objects, objectCount + 5);
							}
							objects[objectCount++] = spriteId;
							statusFlags[spriteId] |= 0x1;
						}
					}
					else {
						statusFlags[spriteId] &= ~1;
						if (wasListed && isLeader) {
							setFocus(spriteId, false);
						}
					}
					if (isLeader) {
						if (visible) {
							// A focusable sprite takes focus only when nothing holds it and the
							// current sprite is itself visible.
							if (focusId == -1 && (statusFlags[playerSprite] & 0x1) != 0x0) {
								setFocus(spriteId, true);
							}
						}
						else if (focusId == spriteId) {
							setFocus(spriteId, false);
						}
					}
					// state before this tick, to detect when a redraw is needed
					final short oldRoom = getProperty(spriteId, 3);
					final short oldX = getProperty(spriteId, 4);
					final short oldY = getProperty(spriteId, 5);
					final short oldWidth = getProperty(spriteId, 9);
					final short oldHeight = getProperty(spriteId, 10);
					final short oldFrame = getProperty(spriteId, 21);
					final short oldImage = (getProperty(spriteId, 37) < 4) ? getProperty(spriteId, 8) : getProperty(playerSprite, 8);
					if (!negativeStep) {
						if (getProperty(spriteId, 38) != CONTROLLER_DYING) {
							// Slot 55 counts down at a tenth of the step, and action 54 fires once
							// it goes below zero.
							if (getProperty(spriteId, 54) != -1 && adjustProperty(spriteId, 55, -absStep / 10) < 0) {
								tryAction(spriteId, 54, true, -1);
							}
							if (getProperty(spriteId, 45) != -1 || (getProperty(spriteId, 51) == 1 && getProperty(spriteId, 63) != -1)) {
								final short room = getProperty(spriteId, 3);
								final int searchWidth = getProperty(spriteId, 6) + 2;
								final int searchHeight = getProperty(spriteId, 7) + 2;
								// The search box is the sprite size plus 2, centred on its
								// position. At x 50 with width 10 it spans 44..56.
								final int searchLeft = getProperty(spriteId, 4) - (searchWidth >> 1);
								final int searchTop = getProperty(spriteId, 5) - (searchHeight >> 1);
								foundSprites = findSpritesInRect(room, searchLeft, searchTop, searchLeft + searchWidth, searchTop + searchHeight, getProperty(spriteId, 46), false, -1, -1, true);
								if (foundSprites.length > 0) {
									final int touchingSprite = foundSprites[0];
									if (getProperty(spriteId, 63) != -1) {
										tryAttackPlayer(spriteId);
									}
									adjustProperty(spriteId, 48, -absStep);
									if (getProperty(spriteId, 48) < 0) {
										tryAction(spriteId, 45, false, touchingSprite);
										adjustProperty(spriteId, 48, getProperty(spriteId, 47));
									}
								}
								else {
									// Resetting to 0 makes the next contact fire on the very next
									// tick with a positive step.
									storeProperty(spriteId, 48, 0);
								}
							}
							if ((getProperty(spriteId, 49) != -1 || (getProperty(spriteId, 51) != 1 && getProperty(spriteId, 63) != -1))
									&& ((spriteStatusFlags[spriteId] & 0x1) != 0x0 || !isLeader)) {
								int rangeX = getProperty(spriteId, 4) - (getProperty(spriteId, 6) >> 1);
								int rangeY = getProperty(spriteId, 5) - (getProperty(spriteId, 7) >> 1);
								final short sizeW = getProperty(spriteId, 6);
								final short sizeH = getProperty(spriteId, 7);
								final short l1;
								int j1;
								// A negative slot 51 gives a centred square whose side is -51 * 16
								// plus the larger size. A value of -2 with an 8x8 sprite gives
								// side 40, starting 20 left of and above the centre.
								if ((l1 = getProperty(spriteId, 51)) < 0) {
									j1 = (-l1 << 4) + Math.max(sizeW, sizeH);
									final int halfSide = j1 >> 1;
									rangeX -= halfSide - (sizeW >> 1);
									rangeY -= halfSide - (sizeH >> 1);
								}
								else {
									// Otherwise the square is shifted by slot 17, either by inset
									// or by the full side less tileSize. Value 3 and unlisted
									// values leave it at the sprite's corner.
									final int inset = (l1 >> 1 << 4) + (Math.max(sizeW, sizeH) >> 1);
									j1 = (l1 << 4) + Math.max(sizeW, sizeH) + 2;
									final int fullShift = j1 - tileSize;
									switch (getProperty(spriteId, 17)) {
										case 0: {
											rangeX -= inset;
											rangeY -= fullShift;
											break;
										}
										case 1: {
											rangeY -= fullShift;
											break;
										}
										case 2: {
											rangeY -= inset;
											break;
										}
										case 4: {
											rangeX -= inset;
											break;
										}
										case 5: {
											rangeX -= fullShift;
											break;
										}
										case 6: {
											rangeX -= fullShift;
											rangeY -= inset;
											break;
										}
										case 7: {
											rangeX -= fullShift;
											rangeY -= fullShift;
											break;
										}
										default:
											break;
									}
								}
								final short reach = getProperty(spriteId, 50);
								foundSprites = findSpritesInRect(getProperty(spriteId, 3), rangeX - 1, rangeY - 1, rangeX + j1, rangeY + j1, reach, false, -1, -1, true);
								if (foundSprites.length > 0) {
									final int nearbySprite = foundSprites[0];
									if (getProperty(spriteId, 63) != -1) {
										tryAttackPlayer(spriteId);
									}
									adjustProperty(spriteId, 53, -absStep);
									if (getProperty(spriteId, 53) < 0) {
										tryAction(spriteId, 49, false, nearbySprite);
										adjustProperty(spriteId, 53, getProperty(spriteId, 52));
									}
								}
								else {
									storeProperty(spriteId, 53, 0);
								}
							}
						}
						final short l1 = getProperty(spriteId, 38);
						if (getProperty(spriteId, 42) != -1 || l1 != -1) {
							if (l1 != CONTROLLER_DYING && getProperty(spriteId, 22) >= 0) {
								adjustProperty(spriteId, 22, -absStep);
							}
							final short j1 = getProperty(spriteId, 12);
							final short targetY = getProperty(spriteId, 13);
							// Negative targets are snapped: position and target both take the
							// negated values, so (-30, -40) places the sprite at (30, 40) without
							// stepping. Zero targets also end up here and stay 0.
							if (j1 > 0 || targetY > 0 || (j1 == -1 && targetY == -1)) {
								// off-screen sprites update at a quarter of the rate
								int moveStep = visible ? absStep : (absStep >> 2);
								if (getProperty(spriteId, 44) >= 0) {
									adjustProperty(spriteId, 44, -moveStep);
								}
								// At most three catch-up runs per tick, each reloading slot 44
								// from slot 43, so a large step cannot loop without bound.
								for (int runsLeft = 3; getProperty(spriteId, 44) < 0; --runsLeft) {
									if (runsLeft <= 0) {
										break;
									}
									if (getProperty(spriteId, 42) != -1) {
										tryAction(spriteId, 42, false, -1);
									}
									if (l1 != -1) {
										updateUnit(spriteId, absStep);
										if (getProperty(spriteId, 56) != -1 && getProperty(spriteId, 4) == getProperty(spriteId, 12) && getProperty(spriteId, 5) == getProperty(spriteId, 13)) {
											tryAction(spriteId, 56, false, -1);
										}
										// The current sprite changed map, so return before any
										// other slot updates against the old one.
										if (spriteId == playerSprite && getProperty(spriteId, 3) != oldRoom) {
											return;
										}
									}
									adjustProperty(spriteId, 44, getProperty(spriteId, 43));
								}
							}
							else {
								storeProperty(spriteId, 4, -j1);
								storeProperty(spriteId, 5, -targetY);
								storeProperty(spriteId, 12, -j1);
								storeProperty(spriteId, 13, -targetY);
							}
						}
					}
					if (getProperty(spriteId, 8) != -1) {
						boolean countDown = true;
						// A frame timer of 10000 or more holds the frame for one tick. For
						// example, 10050 becomes 50 and is not counted down this tick.
						if (getProperty(spriteId, 20) >= 10000) {
							adjustProperty(spriteId, 20, -10000);
							countDown = false;
						}
						if (countDown) {
							adjustProperty(spriteId, 20, -absStep);
							if (getProperty(spriteId, 20) < 0) {
								try {
									short frame = getProperty(spriteId, 18);
									if (frame < 0) {
										frame = 0;
									}
									final short anim = getProperty(spriteId, 37);
									final short imageIndex = (anim < 4) ? getProperty(spriteId, 8) : getProperty(playerSprite, 8);
									if (imageIndex < frameDataCount) {
										if (spriteImages[imageIndex] == null) {
											ensureImage(imageIndex);
										}
										else {
											// Images used this tick are stamped with frameStartTime, but
											// the current sprite's image gets the wall clock
											// instead.
											imageTimes[imageIndex] = frameStartTime;
											if (spriteId == playerSprite) {
												imageTimes[imageIndex] = System.currentTimeMillis();
											}
										}
										final byte[][][] animations = frameSets[imageIndex];
										byte[] frameSteps;
										int frameCount;
										// Frames are byte pairs indexed by slot 19 times 2. The
										// second byte times 8 is the frame's duration, so 25 gives
										// 200.
										if (animations.length > anim && animations[anim].length > frame
												&& (frameCount = (frameSteps = animations[anim][frame]).length) > 0) {
											boolean keepAdvancing = true;
											while (keepAdvancing) {
												// Past the last frame a normal step wraps to 0 and
												// runs the end actions. A negative step holds the
												// last frame, except for animation 1, which wraps.
												if (adjustProperty(spriteId, 19, 1) << 1 >= frameCount) {
													if (!negativeStep) {
														storeProperty(spriteId, 19, 0);
														if (getProperty(spriteId, 57) != -1 && !negativeStep) {
															tryAction(spriteId, 57, false, -1);
														}
														if (getProperty(spriteId, 38) == CONTROLLER_DYING) {
															if ((getProperty(spriteId, 2) & 0xC) != 0x0) {
																if (getProperty(spriteId, 38) == 1003 || getProperty(spriteId, 34) == 1000 || getProperty(spriteId, 17) < 4 || !testBit(2000)) {
																	int target = getProperty(spriteId, 12);
																	// A slot 12 of 1001 is stored as 1000 in slot 60.
																	// Any value other than -1 there releases the sprite
																	// on the next tick.
																	final boolean toPlayer = target == 1001;
																	if (toPlayer) {
																		target--;
																		if (getProperty(spriteId, 32) > 0) {
																			playSound(7);
																			setAnimProperty(playerSprite, 37, 7);
																			storeProperty(playerSprite, 62, 0);
																		}
																	}
																	storeProperty(spriteId, 60, target);
																	if ((toPlayer || target == playerSprite) && !testBit(2035) && playerHp < playerMaxHp && findHeldItem(284) >= 0) {
																		setBit(2035, true);
																		showMessage(playerSprite, 54, -1, 1);
																	}
																}
																else {
																	setAnimProperty(spriteId, 37, 8);
																	setProperty(spriteId, 62, 8);
																	setProperty(spriteId, 2, 2);
																	storeProperty(spriteId, 38, -1);
																	storeProperty(spriteId, 63, -1);
																	storeProperty(spriteId, 31, 0);
																	storeProperty(spriteId, 41, 1);
																	storeProperty(spriteId, 54, 14);
																	storeProperty(spriteId, 55, 3000);
																	final short spawned = allocateSprite(261, roomId, bufferOriginX + randomBelow(2) * frameWidth, bufferOriginY + randomBelow(2) * frameHeight);
																	if (spawned >= 0) {
																		storeProperty(spawned, 54, 14);
																		storeProperty(spawned, 55, 3000);
																	}
																}
															}
															else {
																storeProperty(spriteId, 60, 1000);
															}
														}
													}
													else if (getProperty(spriteId, 37) != 1) {
														adjustProperty(spriteId, 19, -1);
													}
													else {
														storeProperty(spriteId, 19, 0);
													}
													// A queued slot 62 is applied here. Values of 1000
													// and up go to slot 38, lower values become the
													// animation, and the queue is then cleared.
													if (getProperty(spriteId, 62) != -1) {
														if (getProperty(spriteId, 62) >= 1000) {
															storeProperty(spriteId, 38, getProperty(spriteId, 62));
														}
														else {
															setAnimProperty(spriteId, 37, getProperty(spriteId, 62));
														}
														storeProperty(spriteId, 62, -1);
													}
												}
												final int stepOffset = getProperty(spriteId, 19) << 1;
												keepAdvancing = !applyAnimFrame(spriteId);
												if (!keepAdvancing && stepOffset >= 0) {
													storeProperty(spriteId, 20, (frameSteps[stepOffset + 1] & 0xFF) << 3);
												}
											}
										}
									}
								}
								catch (Exception exception) {
								}
							}
						}
					}
					// Redraw when the sprite is visible and a tracked value changed or it has just
					// become visible. markDirtyRect gets the bounds from before this tick.
					if (visible && (oldRoom != getProperty(spriteId, 3) || oldX != getProperty(spriteId, 4) || oldY != getProperty(spriteId, 5) || oldWidth != getProperty(spriteId, 9) || oldHeight != getProperty(spriteId, 10) || oldFrame != getProperty(spriteId, 21) || oldImage != ((getProperty(spriteId, 37) < 4) ? getProperty(spriteId, 8) : getProperty(playerSprite, 8)) || !wasListed) && oldImage != -1) {
						markDirtyRect(spriteId, oldX, oldY, oldWidth, oldHeight);
					}
				}
			}
			currentSprite++;
		}
		// The early returns above skip this sort.
		sortVisibleSprites(false);
	}

	/**
	 * Returns true only when the slot was freed. A slot 60 other than -1 marks the sprite for
	 * release.
	 */
	private static boolean releaseSprite(final int id) {
		if (id < 0) {
			return false;
		}
		if (spriteData[id] == null || spriteData[id].length == 0) {
			return false;
		}
		final short releaseTarget = getProperty(id, 60);
		if (releaseTarget != -1) {
			removeHeldItem(id, true);
			if (id == focusId) {
				setFocus(id, false);
			}
			final short releaseAction;
			if ((releaseAction = getProperty(id, 59)) != -1) {
				tryAction(id, 59, true, -1);
				// Slot 59 is written back so it keeps its value after its action runs.
				storeProperty(id, 59, releaseAction);
			}
			if (getProperty(id, 2) == 16 && releaseTarget == playerSprite) {
				cacheSprite(id);
			}
			// The actions above may clear slot 60, which cancels the release.
			if (getProperty(id, 60) == -1) {
				return false;
			}
			// Only sprites released with the current sprite in slot 60 award a kill, and the
			// current sprite itself never does.
			if (id != playerSprite && releaseTarget == playerSprite) {
				awardKill(id);
			}
			markDirtyRect(id, getProperty(id, 4), getProperty(id, 5), getProperty(id, 9), getProperty(id, 10));
			spriteStatusFlags[id] &= 0xFFFFFFFE;
			freeSprite(id);
			return true;
		}
		return false;
	}

	private static void awardKill(final int killed) {
		addScore(getProperty(killed, 23));
		adjustProperty(playerSprite, 64, 1);
		cacheSprite(-2);
		final boolean isLeader = getProperty(killed, 32) > 0;
		final boolean bit1999Clear = !testBit(1999);
		final int playerLevel = level;
		final short storedObject;
		// A sprite carrying a stored object in slot 61 only moves that object and no new roll
		// happens. Items with a prefix or suffix are wrapped this way below.
		if ((storedObject = getProperty(killed, 61)) >= 0) {
			moveObject(storedObject, true, true);
			return;
		}
		// roll against the threshold table for a loot drop
		int i = lootThresholds.length - 1;
		final int roll;
		// The roll spans twice the last threshold, so only rolls below 86, about half, spawn
		// anything.
		if ((roll = randomBelow(lootThresholds[i] << 1)) < lootThresholds[i]) {
			// Picks the first threshold above the roll, so the table must stay ascending. A roll
			// of 62 stops at 60 and selects index 2, type 274, and any roll under 40 selects index
			// 0.
			while (i >= 0 && roll < lootThresholds[i]) {
				--i;
			}
			++i;
			int lootType;
			switch (lootType = lootTypes[i]) {
				case 274: {
					if (getProperty(playerSprite, 66) == 10) {
						lootType = 287;
					}
					break;
				}
				case 281: {
					if (!bit1999Clear && playerLevel >= 7 && getProperty(playerSprite, 84) <= 0 && findHeldItem(lootType) < 0
							&& findSpritesInRect(roomId, bufferOriginX, bufferOriginY, bufferOriginX + frameWidth, bufferOriginY + frameHeight, 16, false, 0, lootType, true).length <= 0) {
						break;
					}
					lootType = 287;
					break;
				}
				case 282: {
					if (!bit1999Clear && playerLevel >= 4 && getProperty(playerSprite, 83) <= 0 && findHeldItem(lootType) < 0
							&& findSpritesInRect(roomId, bufferOriginX, bufferOriginY, bufferOriginX + frameWidth, bufferOriginY + frameHeight, 16, false, 0, lootType, true).length <= 0) {
						break;
					}
					lootType = 287;
					break;
				}
				case 289: {
					if (bit1999Clear) {
						lootType = 287;
						break;
					}
					final short equippedItem = getProperty(playerSprite, 79);
					final short itemLevel = getProperty(equippedItem, 24);
					if (itemLevel < 7 && findHeldItem(lootType) < 0) {
						break;
					}
					lootType = 287;
					break;
				}
				default:
					break;
			}
			// When flag 1999 is set, half of the 287 results become 290.
			if (lootType == 287 && !bit1999Clear && randomBelow(2) == 0) {
				lootType = 290;
			}
			final short lootObject = moveObject(lootType, true, true);
			if (lootType == 274) {
				final int level4 = level;
				int charges;
				// Slot 15 gets level + 2 plus a roll below max(((level + 10) >> 1) - level, 1),
				// clamped to 3..10. Level 4 gives 6..8, and level 0 gives 2..6, clamped to 3..6.
				if ((charges = randomBelow(Math.max((level4 + 10 >> 1) - level4, 1)) + 2 + level4) < 3) {
					charges = 3;
				}
				if (charges > 10) {
					charges = 10;
				}
				storeProperty(lootObject, 15, charges);
			}
			if (lootType != 285 && lootType != 291) {
				storeProperty(lootObject, 54, 14);
				storeProperty(lootObject, 55, 3000);
			}
		}
		if (bit1999Clear) {
			return;
		}
		// build a dropped item from the base, prefix and suffix tables
		boolean hasAffix = false;
		// levelShift is 0 or -1. With -1 the tables are filtered against a level one higher, and the level
		// requirement written into the item is lowered by the same one.
		final int levelShift = -randomBelow(2);
		final int lootLevel = playerLevel - levelShift;
		int itemFlags = 16;
		int baseRow = 0;
		// One roll in five yields an item. When the source has slot 32 above zero the roll is
		// halved, which doubles the odds to 10 in 25.
		int typeRoll = randomBelow(lootItemTypes.length * 5);
		if (isLeader) {
			typeRoll >>= 1;
		}
		if (typeRoll < lootItemTypes.length) {
			final int itemType = lootItemTypes[typeRoll];
			// Each lootItemTypes entry owns three consecutive base rows. Rows whose first value minus 2
			// exceeds lootLevel are skipped, walking down from a random start.
			final int firstRow = typeRoll * 3;
			final int[] stats = { 0, 0, 0, 0, 0, 0 };
			int row = firstRow + randomBelow(3);
			while (row >= firstRow) {
				if (lootStatTables[0][row][0] - 2 > lootLevel) {
					row--;
					continue;
				}
				final int pickedRow = firstRow + randomBelow(row - firstRow + 1);
				for (int k = 0; k < lootStatTables[0][pickedRow].length; k++) {
					stats[k] = lootStatTables[0][pickedRow][k];
				}
				baseRow = pickedRow - firstRow;
				break;
			}
			if (stats[0] > 0) {
				int prefixRoll = randomBelow(167);
				if (isLeader) {
					prefixRoll >>= 1;
				}
				if (prefixRoll < lootStatTables[1].length) {
					for (int k = prefixRoll; k >= 0; k--) {
						if (lootStatTables[1][k][0] - 2 <= lootLevel) {
							final int prefixRow = randomBelow(k + 1);
							stats[0] = Math.max(stats[0], lootStatTables[1][prefixRow][0]);
							for (int m = 1; m < lootStatTables[1][prefixRow].length; m++) {
								stats[m] += lootStatTables[1][prefixRow][m];
							}
							// Item flag layout: bit 4 always set, prefix row plus one from bit 9,
							// suffix row plus one from bit 12. Prefix row 2 with suffix row 0
							// gives 0x1610.
							itemFlags = 0x10 | (prefixRow + 1) << 9;
							hasAffix = true;
							break;
						}
					}
				}
				// With a prefix applied, the suffix roll always lands inside the table. Without
				// one, it lands only when below the table length out of 100.
				int suffixRoll = randomBelow(hasAffix ? lootStatTables[2].length : 100);
				if (isLeader) {
					suffixRoll >>= 1;
				}
				if (suffixRoll < lootStatTables[2].length) {
					for (int k = suffixRoll; k >= 0; k--) {
						if (lootStatTables[2][k][0] - 2 <= lootLevel) {
							final int suffixRow = randomBelow(k + 1);
							stats[0] = Math.max(stats[0], lootStatTables[2][suffixRow][0]);
							for (int m = 1; m < lootStatTables[2][suffixRow].length; m++) {
								stats[m] += lootStatTables[2][suffixRow][m];
							}
							itemFlags |= (suffixRow + 1) << 12;
							hasAffix = true;
							break;
						}
					}
				}
				stats[0] += levelShift;
				final short item = allocateSprite(itemType, -2, 0, 0);
				adjustProperty(item, 35, baseRow);
				storeProperty(item, 34, itemFlags | getProperty(item, 34));
				for (int l = 0; l < stats.length; ++l) {
					storeProperty(item, 24 + l, stats[l]);
				}
				// An item with a prefix or suffix is held inside a 293 object through slot 61 and
				// only comes out when that object is released.
				if (hasAffix) {
					final short container;
					storeProperty(container = moveObject(293, true, true), 54, 14);
					storeProperty(container, 55, 3000);
					storeProperty(container, 61, item);
					return;
				}
				final short droppedItem;
				storeProperty(droppedItem = moveObject(item, true, true), 54, 14);
				storeProperty(droppedItem, 55, 3000);
			}
		}
	}

    private static boolean applyAnimFrame(int sprite) {
        if (getProperty(sprite, 8) == -1) {
            return false;
        }
        short frame = getProperty(sprite, 18);
        short group = getProperty(sprite, 37);
        short tileSet;
        // Group 4 and above take their tile set from playerSprite, not from the sprite itself.
        if (getProperty(sprite, 37) >= 4) {
            tileSet = getProperty(playerSprite, 8);
        } else {
            tileSet = getProperty(sprite, 8);
        }
        if (tileSet != -1 && frameSets[tileSet].length > group) {
            byte[][] rows = frameSets[tileSet][group];
            if (frame >= rows.length) {
                return false;
            }
            byte[] record = rows[frame];
            int index = getProperty(sprite, 19) <= 0 ? 0 : getProperty(sprite, 19) << 1;
            // A negative record byte b selects entry -b - 1, so -3 selects entry 2. Entries are 8
            // bytes wide, and bytes 6 and 7 are read unsigned as the new keys 9 and 10.
            int offset = (record[index] < 0 ? -record[index] - 1 : record[index]) << 3;
            storeProperty(sprite, 21, record[index]);
            // Tile sets from frameDataCount upward count as loaded without touching the size keys.
            if (tileSet >= frameDataCount) {
                return true;
            }
            short oldW = getProperty(sprite, 9);
            short oldH = getProperty(sprite, 10);
            byte[] frames = frameData[tileSet];
            storeProperty(sprite, 9, frames[offset + 6] & 0xff);
            storeProperty(sprite, 10, frames[offset + 7] & 0xff);
            if (oldW != getProperty(sprite, 9) || oldH != getProperty(sprite, 10)) {
                updateDepth(playerSprite);
            }
            // Returns true only when an image exists for the tile set.
            if (spriteImages != null && spriteImages[tileSet] != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void setAnimProperty(int sprite, int key, int value) {
        if (getProperty(sprite, key) != value) {
            // Any change restarts key 19 at 0, and a frame of -1 is replaced by 0.
            storeProperty(sprite, 19, 0);
            storeProperty(sprite, key, value);
            if (getProperty(sprite, 18) == -1) {
                storeProperty(sprite, 18, 0);
            }
            if (getProperty(sprite, 8) != -1) {
                // After a tile set change, key 17 is cleared to -1 and its old value is passed to
                // setFacing again.
                if (key == 8 && getProperty(sprite, 18) != getProperty(sprite, 17)) {
                    short old = getProperty(sprite, 17);
                    storeProperty(sprite, 17, -1);
                    setFacing(sprite, old);
                }
                try {
                    short frame = getProperty(sprite, 18);
                    byte[][] rows = frameSets[getProperty(sprite, 8)][getProperty(sprite, 37)];
                    if (frame < 0 || frame > rows.length) {
                        frame = 0;
                    }
                    byte[] record = rows[frame];
                    if (applyAnimFrame(sprite)) {
                        // Key 20 becomes 10000 plus the unsigned record[1] times 8. For example,
                        // record[1] = 5 gives 10040. It is 0 when the frame is not loaded or any
                        // lookup throws.
                        storeProperty(sprite, 20, ((record[1] & 0xff) << 3) + 10000);
                    } else {
                        storeProperty(sprite, 20, 0);
                    }
                    return;
                } catch (Exception ex) {
                    storeProperty(sprite, 20, 0);
                    return;
                }
            }
        }
    }

    private static int checkCollision(int x, int y, int origin) {
        int hit;
        if (((hit = checkMove(x, y)) & 0x80) != 0) {
            return hit;
        }
        int current;
        int w = getProperty(current = currentSprite, 9) + 2;
        int h = getProperty(current, 10) + 2;
        int left = x - (w >> 1);
        int top = y - (h >> 1);
        // The trial box, 2 pixels larger than the sprite, must lie fully inside the camera box, or
        // the result is 130.
        if (left - cameraX >= 0 && left + w - cameraX <= boxWidth && top - cameraY >= 0 && top + h - cameraY <= boxHeight) {
            int originBottom = getProperty(origin, 5) + (getProperty(origin, 10) >> 1);
            short savedX = getProperty(current, 4);
            short savedY = getProperty(current, 5);
            // The sprite is moved to the trial point only to compute its depth there, and is put
            // back before any return.
            storeProperty(current, 4, x);
            storeProperty(current, 5, y);
            updateDepth(current);
            int verticalGap = Math.abs(originBottom - (getProperty(current, 5) + (getProperty(current, 10) >> 1)));
            short originDepth = getProperty(origin, 11);
            short spriteDepth = getProperty(current, 11);
            int depthGap = Math.abs(originDepth - spriteDepth) >> 1;
            storeProperty(current, 4, savedX);
            storeProperty(current, 5, savedY);
            updateDepth(current);
            // Returns 134 when the depth gap exceeds the vertical gap and the two depth values
            // differ in their lowest bit.
            if (depthGap > verticalGap && (originDepth & 1) != (spriteDepth & 1)) {
                return 134;
            }
            int[] list;
            int count = (list = activeObjects).length;
            for (int n = 0; n < count; n++) {
                int other = list[n];
                short[] data = spriteData[other];
                // Other objects block only when key 41 is 0 or both objects are type 16. The
                // result is then 133, and 0 means the spot is free.
                if (other != currentSprite && data != null && (getProperty(other, 41) == 0 || getProperty(other, 2) == 16 && getProperty(current, 2) == 16)
                        && left + w - 1 >= getProperty(other, 4) - (getProperty(other, 6) >> 1)
                        && left <= getProperty(other, 4) - (getProperty(other, 6) >> 1) + getProperty(other, 6) - 1
                        && top + h - 1 >= getProperty(other, 5) - (getProperty(other, 7) >> 1)
                        && top <= getProperty(other, 5) - (getProperty(other, 7) >> 1) + getProperty(other, 7) - 1) {
                    return 133;
                }
            }
            return 0;
        } else {
            return 130;
        }
    }

    private static short moveObject(int sprite, boolean force, boolean check) {
        int current = currentSprite;
        int slot = playerSprite;
        if (sprite == playerSprite) {
            // Without the check flag, the slot simply snaps to the cursor.
            if (!check) {
                storeProperty(playerSprite, 4, lastValidPos[0]);
                storeProperty(playerSprite, 5, lastValidPos[1]);
                updateDepth(playerSprite);
                return (short) playerSprite;
            }
            if (getProperty(current, 2) == 64) {
                storeProperty(slot, 4, getProperty(current, 4));
                storeProperty(slot, 5, getProperty(current, 5));
                setFacing(playerSprite, getProperty(current, 17));
                // Facing 0, 2, 4 and 6 push the slot one body length up, right, down or left.
                switch (getProperty(current, 17)) {
                    case 0:
                        adjustProperty(slot, 5, -getProperty(slot, 7));
                        break;
                    case 2:
                        adjustProperty(slot, 4, getProperty(slot, 6));
                        break;
                    case 4:
                        adjustProperty(slot, 5, getProperty(slot, 7));
                        break;
                    case 6:
                        adjustProperty(slot, 4, -getProperty(slot, 6));
                        break;
                }
                checkpointPos[0] = getProperty(slot, 4);
                checkpointPos[1] = getProperty(slot, 5);
                checkpointPos[2] = getProperty(slot, 17);
                updateDepth(playerSprite);
                return (short) playerSprite;
            }
        }
        short placed;
        if ((placed = allocateSprite(sprite, getProperty(current, 3), getProperty(current, 4), getProperty(current, 5))) < 0) {
            return placed;
        }
        if (sprite >= 256) {
            storeProperty(placed, 39, currentSprite);
        }
        // Type bits 1, 4 or 8 make the new object copy the spawner's frame.
        int movable = (getProperty(placed, 2) & 0xd) != 0 ? 1 : 0;
        try {
            short tileSet = getProperty(placed, 8);
            short group = getProperty(placed, 37);
            if (movable != 0 && tileSet >= 0 && group >= 0 && frameSets[tileSet][group].length > getProperty(current, 18)) {
                storeProperty(placed, 17, -1);
                setFacing(placed, getProperty(current, 18));
            }
        } catch (Exception ex) {}
        applyAnimFrame(placed);
        short curX = getProperty(current, 4);
        short curY = getProperty(current, 5);
        int startX = curX;
        int startY = curY;
        short facing = getProperty(current, 18);
        // The sum of the two widths is halved before use, so widths 16 and 8 give 12.
        int halfW = getProperty(current, 6) + spriteData[placed][6] >> 1;
        int halfH = getProperty(current, 7) + spriteData[placed][7] >> 1;
        if (getProperty(current, 2) == 512) {
            halfW = halfH = tileSize - 2;
            // Type 512 snaps to a 16-pixel grid, so 37 becomes 32.
            startX = curX &= ~0xf;
            startY = curY &= ~0xf;
        }
        if (getProperty(current, 41) == 0) {
            switch (facing) {
                case 0:
                    startY -= halfH + 3;
                    break;
                case 2:
                    startX += halfW + 3;
                    break;
                case 4:
                    startY += halfH + 2;
                    break;
                case 6:
                    startX -= halfW + 3;
                    break;
            }
        }
        int baseX = startX;
        int baseY = startY;
        int previous = currentSprite;
        int found = 0;
        // checkCollision tests currentSprite, so the new object stands in for it during the
        // search. It is restored afterwards.
        currentSprite = placed;
        int[] offsets = new int[] {
            2, 1, 3, 0, 4
        };
        // Search rings of growing size around the spawner for a free spot
        if (checkCollision(startX, startY, previous) != 0) {
            search: for (int step = 1; step <= 3; step++) {
                for (int dir = 0; dir < 8; dir++) {
                    // directionDeltas holds (dx, dy) pairs for 8 directions, starting with up and
                    // going clockwise. The search tries the points between the two directions
                    // beside the facing.
                    int dirA = (facing + dir + 7) % 8;
                    int dirB = (facing + dir + 1) % 8;
                    int spanX = ((halfW >> 1) + 3) * step;
                    int spanY = ((halfH >> 1) + 3) * step;
                    int ax = curX + directionDeltas[dirA << 1] * spanX;
                    int bx = curX + directionDeltas[dirB << 1] * spanX;
                    int ay = curY + directionDeltas[(dirA << 1) + 1] * spanY;
                    int by = curY + directionDeltas[(dirB << 1) + 1] * spanY;
                    for (int k = 0; k < offsets.length; k++) {
                        // offsets tries the midpoint between the two directions first, then the
                        // quarter points, then both ends.
                        startX = ax + offsets[k] * (bx - ax >> 2);
                        startY = ay + offsets[k] * (by - ay >> 2);
                        if (checkCollision(startX, startY, previous) == 0) {
                            found = 1;
                            break search;
                        }
                    }
                }
            }
        } else {
            found = 1;
        }
        currentSprite = previous;
        // If no free spot is found, objects from 256 upward are freed unless forced. Others are
        // placed at the unsearched start point.
        if (found == 0 && sprite >= 256 && !force) {
            freeSprite(placed);
            return -1;
        }
        if (found == 0) {
            startX = baseX;
            startY = baseY;
        }
        spriteData[placed][4] = (short) startX;
        spriteData[placed][5] = (short) startY;
        // Bit 1 of spriteStatusFlags marks membership in activeObjects, so an object is listed only once. The
        // list grows 5 entries at a time.
        if ((spriteStatusFlags[placed] & 1) == 0) {
            int length;
            if ((length = activeObjects.length) <= objectCount) {
                activeObjects = (int[]) resizeArray(activeObjects, length + 5);
            }
            activeObjects[objectCount++] = placed;
            spriteStatusFlags[placed] |= 1;
        }
        if (getProperty(placed, 2) == 16) {
            storeProperty(placed, 14, 8);
            storeProperty(placed, 43, 40);
            storeProperty(placed, 38, 1002);
        }
        updateDepth(placed);
        return placed;
    }

    private static void updateDepth(int sprite) {
        // Key 11 is the bottom edge doubled: (y + h/2) * 2. For y = 40 and h = 20 it is 100. It
        // serves as the depth value.
        storeProperty(sprite, 11, getProperty(sprite, 5) + (getProperty(sprite, 10) >> 1) << 1);
        if (getProperty(sprite, 2) != 1024) {
            short w = getProperty(sprite, 9);
            short h = getProperty(sprite, 10);
            int x1 = getProperty(sprite, 4) - (w >> 1);
            int y1 = getProperty(sprite, 5) - (h >> 1);
            // Only type-1024 objects under the sprite's box can raise its depth. Type-1024 objects
            // keep the plain bottom-edge value.
            foundSprites = findSpritesInRect(getProperty(sprite, 3), x1, y1, x1 + w, y1 + h, 1024, true, -1, -1, true);
            int count = foundSprites.length;
            for (int n = 0; n < count; n++) {
                storeProperty(sprite, 11, depthOnSurface(sprite, foundSprites[n]));
            }
        }
    }

    private static short depthOnSurface(int sprite, int other) {
        // The feet are sampled at x plus or minus a quarter of the width.
        int halfW = getProperty(sprite, 9) >> 1;
        int halfH = getProperty(sprite, 10) >> 1;
        int[] sampleX = new int[] {
            getProperty(sprite, 4) - (halfW >> 1), getProperty(sprite, 4) + (halfW >> 1)
        };
        int[] spanY = new int[] {
            getProperty(sprite, 5) - halfH, getProperty(sprite, 5) + halfH
        };
        int[] cornersX = new int[4];
        int[] cornersY = new int[4];
        for (int c = 0; c < 4; c++) {
            short packed = getProperty(other, 12 + c);
            // Keys 12 to 15 pack one corner each: the high byte is x and the low byte is y. Both
            // are offsets from the other object's top-left corner.
            cornersX[c] = (packed >> 8 & 0xff) + getProperty(other, 4) - (getProperty(other, 9) >> 1);
            cornersY[c] = (packed & 0xff) + getProperty(other, 5) - (getProperty(other, 10) >> 1);
        }
        int[] surface = new int[2];
        for (int c = 0; c < 2; c++) {
            surface[c] = -1000;
            for (int edge = 0; edge < 4; edge++) {
                int nextEdge = edge + 1 & 3;
                int x0 = cornersX[edge];
                int x1 = cornersX[nextEdge];
                int target = sampleX[c];
                if (x0 <= target && x1 >= target || x0 >= target && x1 <= target) {
                    int dx = x1 - x0;
                    int offX = target - x0;
                    int y0 = cornersY[edge];
                    int y1 = cornersY[nextEdge];
                    int result;
                    if (dx != 0) {
                        // Interpolation along the edge uses 8 fractional bits, so shallow slopes
                        // are not lost to integer division.
                        result = y0 + ((y1 - y0 << 8) * offX / dx >> 8);
                    } else {
                        result = Math.max(y0, y1);
                    }
                    if (result > surface[c]) {
                        surface[c] = result;
                    }
                }
            }
            // When no edge spans the sample x, the other object's bottom edge is used instead.
            if (surface[c] == -1000) {
                surface[c] = getProperty(other, 5) + (getProperty(other, 10) >> 1);
            }
        }
        int min = Math.min(surface[0], surface[1]);
        // A sprite whose bottom is above both surface points keeps its depth. Otherwise its depth
        // becomes at least one more than the other object's.
        if (spanY[1] < min) {
            return getProperty(sprite, 11);
        } else {
            return (short) Math.max(getProperty(sprite, 11), getProperty(other, 11) + 1);
        }
    }

    private static void setProperty(int sprite, int key, int value) {
        // Calls for -1, an out-of-range index or an empty slot are ignored.
        if (sprite != -1 && sprite < spriteCapacity && spriteData[sprite] != null) {
            short oldRoom = getProperty(sprite, 3);
            short oldX = getProperty(sprite, 4);
            short oldY = getProperty(sprite, 5);
            short oldW = getProperty(sprite, 9);
            short oldH = getProperty(sprite, 10);
            short oldFrame = getProperty(sprite, 21);
            short oldTileSet = getProperty(sprite, 37) < 4 ? getProperty(sprite, 8) : getProperty(playerSprite, 8);
            switch (key) {
                case 2:
                    if (value != getProperty(sprite, key)) {
                        removeFromGroup(sprite);
                        storeProperty(sprite, key, value);
                        addToGroup(sprite, value);
                    }
                    break;
                case 3: {
                    short room;
                    // -1 means the object is carried and has no room. Moving from -1 takes it out
                    // of the backpack, and moving to -1 puts it in.
                    if ((room = getProperty(sprite, key)) == -1 && value != -1) {
                        removeHeldItem(sprite, false);
                    } else if (room != -1 && value == -1) {
                        addToBackpack(sprite);
                    }
                    storeProperty(sprite, key, value);
                    break;
                }
                case 4:
                case 5:
                    storeProperty(sprite, key, value);
                    updateDepth(sprite);
                    break;
                case 6:
                    storeProperty(sprite, key, value);
                    storeProperty(sprite, 9, value);
                    updateDepth(sprite);
                    break;
                case 7:
                    storeProperty(sprite, key, value);
                    storeProperty(sprite, 10, value);
                    updateDepth(sprite);
                    break;
                case 8:
                case 18:
                case 37:
                    setAnimProperty(sprite, key, value);
                    break;
                case 9:
                case 10:
                    // With a tile set, the size comes from frame data, so direct writes are
                    // ignored. The bounds are still refreshed.
                    if (getProperty(sprite, 8) == -1) {
                        storeProperty(sprite, key, value);
                    }
                    updateDepth(sprite);
                    break;
                case 17:
                    setFacing(sprite, value);
                    break;
                case 26: {
                    // Capped by property 23 when that one is set
                    short limit;
                    if ((limit = getProperty(sprite, 23)) >= 0) {
                        value = Math.min(value, limit);
                    }
                    storeProperty(sprite, key, value);
                    break;
                }
                case 30:
                    // For playerSprite, the previous points are kept in pointsBeforeGain and pointsFlashTimer
                    // restarts at 1500.
                    if (sprite == playerSprite) {
                        pointsBeforeGain = playerXp;
                        pointsFlashTimer = 1500;
                        playerXp = value;
                    }
                    storeProperty(sprite, key, value);
                    break;
                case 38:
                    if (value == CONTROLLER_DYING) {
                        storeProperty(sprite, 20, 0);
                        storeProperty(sprite, 21, 0);
                        storeProperty(sprite, 19, -1);
                        storeProperty(sprite, 43, getProperty(playerSprite, 43));
                        storeProperty(sprite, 13, getProperty(sprite, 5) + getProperty(sprite, 10));
                        storeProperty(sprite, 14, getProperty(sprite, 10));
                        storeProperty(sprite, 12, 1000);
                    }
                    storeProperty(sprite, key, value);
                    break;
                case 67:
                case 68:
                case 69:
                case 70:
                case 71:
                case 72:
                case 73:
                case 74:
                case 75:
                case 76:
                case 77:
                case 78:
                case 79:
                case 80:
                case 81:
                case 82:
                    // Values outside 0..255 are stored as -1
                    if (value >= 0 && value < 256) {
                        storeProperty(sprite, key, value);
                        break;
                    }
                    value = -1;
                    storeProperty(sprite, key, value);
                    break;
                default:
                    storeProperty(sprite, key, value);
                    break;
            }
            // Placement is redone only if room, position, size, frame or effective tile set
            // actually changed.
            if (oldRoom != getProperty(sprite, 3) || oldX != getProperty(sprite, 4) || oldY != getProperty(sprite, 5) || oldW != getProperty(sprite, 9)
                    || oldH != getProperty(sprite, 10) || oldFrame != getProperty(sprite, 21)
                    || oldTileSet != (getProperty(sprite, 37) < 4 ? getProperty(sprite, 8) : getProperty(playerSprite, 8))) {
                markDirtyRect(sprite, oldX, oldY, oldW, oldH);
            }
        }
    }

    private static int getPropertyKeyLimit(int sprite) {
        short tableIndex = spriteData[sprite][1];
        // One more than the highest key the object's table can map.
        return propertySlotMaps[tableIndex].length + SPRITE_HEADER_SIZE - 1;
    }

    private static void cacheProperties(int spriteId) {
        short[] data;
        if ((data = spriteData[spriteId]) != null && data.length != 0) {
            cachedObjectId = spriteId;
            short tableIndex = data[1];
            byte[] table;
            int tableLength = (table = propertySlotMaps[tableIndex]).length - 1;
            cachedObject = new short[SPRITE_HEADER_SIZE + tableLength];
            System.arraycopy(data, 0, cachedObject, 0, SPRITE_HEADER_SIZE);
            int outIndex = SPRITE_HEADER_SIZE;
            for (int n = 1; n < tableLength + 1; n++) {
                // A zero table entry means the key was never assigned, so its cache entry is -1.
                int source = table[n] + SPRITE_HEADER_SIZE - 1;
                if (table[n] != 0 && data.length > source) {
                    cachedObject[outIndex++] = data[source];
                } else {
                    cachedObject[outIndex++] = -1;
                }
            }
        }
    }

    // Keys below 12 are stored directly; higher keys are mapped to a slot through the object's table in propertySlotMaps
    private static short getProperty(int sprite, int key) {
        // The cached copy is laid out so that cachedObject[key] is the value for key, for both
        // direct and mapped keys.
        if (cachedObjectId == sprite && cachedObject.length > key) {
            if (cachedObject.length > key) {
                return cachedObject[key];
            } else {
                return -1;
            }
        }
        short[] data;
        if ((data = spriteData[sprite]) != null && data.length != 0) {
            if (key < SPRITE_HEADER_SIZE) {
                return data[key];
            } else {
                int n = key - SPRITE_HEADER_SIZE + 1;
                short tableIndex = data[1];
                if (propertySlotMaps[tableIndex].length <= n) {
                    return -1;
                } else {
                    int slot = (propertySlotMaps[tableIndex][n] & 0xff) + SPRITE_HEADER_SIZE - 1;
                    if (data.length > slot && slot >= SPRITE_HEADER_SIZE) {
                        return data[slot];
                    } else {
                        return -1;
                    }
                }
            }
        } else {
            return -1;
        }
    }

    // Allocates a slot for the key on first write and grows the object's array as needed
    private static void storeProperty(int sprite, int key, int value) {
        short[] data;
        if ((data = spriteData[sprite]) != null && data.length != 0) {
            // A cache too short for this key is dropped rather than extended. The next read then
            // goes to spriteData.
            if (cachedObjectId == sprite) {
                if (cachedObject.length > key) {
                    cachedObject[key] = (short) value;
                } else {
                    cachedObject = null;
                    cachedObjectId = -1;
                }
            }
            if (key < SPRITE_HEADER_SIZE) {
                // Values are cast to short, so anything outside the short range wraps.
                data[key] = (short) value;
            } else {
                int n = key - SPRITE_HEADER_SIZE + 1;
                short tableIndex = data[1];
                byte[] table;
                if ((table = propertySlotMaps[tableIndex]).length <= n) {
                    propertySlotMaps[tableIndex] = table = (byte[]) resizeArray(propertySlotMaps[tableIndex], n + 1);
                }
                // table[0] counts the slots handed out for this table. A key seen for the first
                // time takes the next number. Because the table is shared by every object with the
                // same data[1], all of them use the same slot for the key.
                if (table[n] == 0) {
                    table[n] = ++table[0];
                }
                int slot = (table[n] & 0xff) + SPRITE_HEADER_SIZE - 1;
                // Slots added by the growth start at -1, so they read the same as unset keys.
                if (data.length <= slot) {
                    int length = data.length;
                    spriteData[sprite] = data = (short[]) resizeArray(data, slot + 1);
                    for (int m = length; m <= slot; m++) {
                        data[m] = -1;
                    }
                }
                data[slot] = (short) value;
            }
        }
    }

    private static int adjustProperty(int spriteId, int key, int delta) {
        short[] row = spriteData[spriteId];
        // A sprite without a row returns -1 and nothing changes.
        if (row == null || row.length == 0) {
            return -1;
        }
        // When this sprite is the cached one, the cached copy gets the same clamped change. A key
        // beyond the cached copy drops the cache instead.
        if (cachedObjectId == spriteId) {
            if (cachedObject.length > key) {
                int cachedValue = delta + cachedObject[key];

                if (cachedValue > Short.MAX_VALUE) {
                    cachedValue = Short.MAX_VALUE;
                } else if (cachedValue < Short.MIN_VALUE) {
                    cachedValue = Short.MIN_VALUE;
                }

                cachedObject[key] = (short) cachedValue;
            } else {
                cachedObject = null;
                cachedObjectId = -1;
            }
        }

        if (key < SPRITE_HEADER_SIZE) {
            row[key] += (short) delta;
            return row[key];
        }

        // Slot 12 maps to index 1 of the row type's key map, because index 0 holds the count of
        // places handed out.
        int extraIndex = key - SPRITE_HEADER_SIZE + 1;
        short rowType = row[1];
        byte[] slotMap;
        if ((slotMap = propertySlotMaps[rowType]).length <= extraIndex) {
            propertySlotMaps[rowType] = slotMap = (byte[]) resizeArray(propertySlotMaps[rowType], extraIndex + 1);
        }

        // extra slots get a place on first use; slotMap[0] counts the places handed out
        if (slotMap[extraIndex] == 0) {
            ++slotMap[0];
            slotMap[extraIndex] = slotMap[0];
        }

        // Places are read unsigned, so a row type can hand out up to 255 extra places. The first
        // place lands at index 12, right after the header.
        int rowSlot = SPRITE_HEADER_SIZE + (slotMap[extraIndex] & 0xFF) - 1;
        if (row.length <= rowSlot) {
            int oldLength = row.length;
            spriteData[spriteId] = row = (short[]) resizeArray(row, rowSlot + 1);

            // New cells start at -1, so the first adjustment of a fresh extra key by 5 yields 4.
            for (int fill = oldLength; fill <= rowSlot; ++fill) {
                row[fill] = -1;
            }
        }

        // Extra slots saturate at the short range, while header slots above use plain short
        // addition.
        int value = delta + row[rowSlot];

        if (value > Short.MAX_VALUE) {
            value = Short.MAX_VALUE;
        } else if (value < Short.MIN_VALUE) {
            value = Short.MIN_VALUE;
        }

        row[rowSlot] = (short) value;
        return row[rowSlot];
    }

    private static void setFacing(int spriteId, int value) {
        // Nothing happens unless property 17 actually changes.
        if (getProperty(spriteId, 17) != value) {
            storeProperty(spriteId, 17, value);
            short tileSet = getProperty(spriteId, 8);
            short grp = getProperty(spriteId, 37);
            byte[][] frames;
            // An unknown tile set (-1) or an out-of-range group leaves no frame data, so every odd
            // frame falls back.
            if (tileSet != -1 && frameSets.length > tileSet && frameSets[tileSet].length > grp && grp >= 0) {
                frames = frameSets[tileSet][grp];
            } else {
                frames = null;
            }
            // an odd frame without data falls back to 6 (for 5 and 7) or 2
            if ((value & 1) == 1 && (frames == null || frames.length <= value || frames[value] == null || frames[value].length == 0)) {
                setAnimProperty(spriteId, 18, value != 7 && value != 5 ? 2 : 6);
            } else {
                // Even frames, and odd frames with data, are stored as given.
                setAnimProperty(spriteId, 18, value);
            }
        }
    }

    /**
     * Returns the ids of sprites whose property 3 equals roomId and whose box touches the
     * inclusive rect, trimmed to the match count. With findAll false it stops at the first match.
     * propIndex -1 skips the property test; otherwise equalQ picks equal or unequal to propVal.
     */
    private static int[] findSpritesInRect(int roomId, int x1, int y1, int x2, int y2, int flags, boolean findAll, int propIndex, int propVal, boolean equalQ) {
        int bufSize = 20;
        int[] idBuf = new int[bufSize];
        int idCount = 0;
        int bucketCount = groupIds.length;
        // a rect that fits inside the view only needs the visible objects
        boolean narrowRect = flags != 1
                && x1 >= bufferOriginX && y1 >= bufferOriginY
                && x2 < bufferOriginX + frameWidth && y2 < bufferOriginY + frameHeight;

        // walk the object layers
        for (int bucketIdx = 0; bucketIdx < bucketCount; ++bucketIdx) {
            if (narrowRect || (groupIds[bucketIdx] & flags) != 0 && groupMembers[bucketIdx] != null) {
                int[] ids = narrowRect ? activeObjects : groupMembers[bucketIdx];
                int walkCount = ids.length;
                for (int walkIdx = 0; walkIdx < walkCount; ++walkIdx) {
                    // Only the low 16 bits of a list entry are the sprite id.
                    int spriteId = ids[walkIdx] & OBJECT_ID_MASK;
                    short spriteFlags = getProperty(spriteId, 2);
                    // In the visible list, flags filters each sprite, and -1 takes all. In the
                    // layer walk, the layer mask has already filtered. flags -1 also leaves out
                    // currentSprite.
                    if ((!narrowRect || flags == -1 || (flags & spriteFlags) != 0)
                            && !isSpriteIdle(spriteId, false)
                            && getProperty(spriteId, 38) != CONTROLLER_DYING
                            && getProperty(spriteId, 60) == -1
                            && ((spriteFlags & 0xc) == 0 || getProperty(spriteId, 26) >= 0)
                            && getProperty(spriteId, 29) < 100
                            && (flags != -1 || spriteId != currentSprite)) {
                        // get other sprite params
                        short spriteRoom = getProperty(spriteId, 3);
                        short spriteWidth = getProperty(spriteId, 6);
                        short spriteHeight = getProperty(spriteId, 7);
                        int spriteLeft = getProperty(spriteId, 4) - (spriteWidth >> 1);
                        int spriteTop = getProperty(spriteId, 5) - (spriteHeight >> 1);
                        if (roomId == spriteRoom && x1 <= spriteLeft + spriteWidth && x2 >= spriteLeft
                                && y1 <= spriteTop + spriteHeight && y2 >= spriteTop
                                && (propIndex == -1
                                        || (equalQ || getProperty(spriteId, propIndex) != propVal)
                                        && (!equalQ || getProperty(spriteId, propIndex) == propVal))) {
                            // match. add it
                            if (idCount >= idBuf.length) {
                                // The buffer grows by 20 entries each time it fills.
                                idBuf = (int[]) resizeArray(idBuf, idCount + bufSize);
                            }
                            idBuf[idCount++] = spriteId;
                            // if we only need 1, quit
                            if (!findAll) {
                                return (int[]) resizeArray(idBuf, idCount);
                            }
                        }
                    }
                }
                // the visible objects were searched once, done
                if (narrowRect) {
                    break;
                }
            }
        }

        return (int[]) resizeArray(idBuf, idCount);
    }

    private static void updateVisibleSprites(boolean loadImages) {
        byte activeCount = 0;
        int[] activeList = new int[spriteCount];
        int maxId = spriteCapacity;

        for (int id = 0; id < maxId; ++id) {
            short centerX = getProperty(id, 4);
            int halfWidth = getProperty(id, 9) >> 1;
            short centerY = getProperty(id, 5);
            int halfHeight = getProperty(id, 10) >> 1;
            // Properties 9 and 10 give the box. If either half is not positive, properties 6 and 7
            // are used instead.
            if (halfWidth <= 0 || halfHeight <= 0) {
                halfWidth = getProperty(id, 6) >> 1;
                halfHeight = getProperty(id, 7) >> 1;
            }

            // Visible means on the current map and overlapping the view by a strict test, so
            // merely touching an edge is not enough.
            boolean isActive = getProperty(id, 3) == roomId
                    && centerX + halfWidth > bufferOriginX && centerX - halfWidth < bufferOriginX + frameWidth
                    && centerY + halfHeight > bufferOriginY && centerY - halfHeight < bufferOriginY + frameHeight;
            // Bit 0 of spriteStatusFlags marks a sprite visible; the other bits are kept.
            spriteStatusFlags[id] = (byte) ((spriteStatusFlags[id] & ~0x1) | (isActive ? 1 : 0));
            if (isActive) {
                activeList[activeCount++] = (short) id;
            }
        }

        objectCount = activeCount;
        activeObjects = new int[activeCount];
        System.arraycopy(activeList, 0, activeObjects, 0, activeCount);
        sortVisibleSprites(true);

        if (loadImages) {
            int activeSize = objectCount;

            for (int id = 0; id < activeSize; ++id) {
                short imageIndex = spriteData[activeList[id] & 0xFF][8];
                if (imageIndex < 0 || imageIndex >= loadedSpriteCount) {
                    continue;
                }

                if (spriteImages[imageIndex] == null) {
                    ensureImage(imageIndex);
                } else {
                    // An image that is already loaded has its last-use time set to frameStartTime;
                    // a missing one is loaded.
                    imageTimes[imageIndex] = frameStartTime;
                }
            }
        }
    }

    private static void sortVisibleSprites(boolean forceAll) {
        int[] activeObjects = GameCanvas.activeObjects;
        byte[] statusFlags = GameCanvas.spriteStatusFlags;
        short[][] rows = spriteData;
        int initialObjectCount = objectCount;
        boolean needsRefresh = false;

        boolean repeat;
        do {
            repeat = false;

            for (int pos = 1; pos < initialObjectCount; ++pos) {
                int aIndex = activeObjects[pos - 1];
                int bIndex = activeObjects[pos];
                // Sprites with no row, or not marked visible in bit 0 of spriteStatusFlags, take key 10000 so
                // they sink to the end. Finding a hidden one forces repeated passes and a recount
                // afterwards.
                short aDepth = 10000;
                if (rows[aIndex] != null) {
                    if ((statusFlags[aIndex] & 1) == 0) {
                        forceAll = true;
                        needsRefresh = true;
                        aDepth = 10000;
                    } else {
                        aDepth = getProperty(aIndex, 11);
                        // The -100 key applies only when property 41 is positive and the depth key
                        // equals twice the bottom edge. Shift binds looser than plus, so with y 50
                        // and height 20 the key is compared against (50 + 10) << 1 = 120. Such
                        // sprites sort ahead of all others.
                        if (getProperty(aIndex, 41) > 0 && aDepth == getProperty(aIndex, 5) + (getProperty(aIndex, 10) >> 1) << 1) {
                            aDepth = -100;
                        }
                    }
                }

                short bDepth = 10000;
                if (rows[bIndex] != null && rows[bIndex].length > 0) {
                    if ((statusFlags[bIndex] & 1) == 0) {
                        forceAll = true;
                        needsRefresh = true;
                        bDepth = 10000;
                    } else {
                        bDepth = getProperty(bIndex, 11);
                        if (getProperty(bIndex, 41) > 0 && bDepth == getProperty(bIndex, 5) + (getProperty(bIndex, 10) >> 1) << 1) {
                            bDepth = -100;
                        }
                    }
                }

                if (aDepth > bDepth) {
                    // Two sprites are pushed apart only when both are visible, are about to swap
                    // and have overlapping boxes. Both are pushed from the centre of the overlap
                    // rectangle.
                    if (aDepth != 10000 && bDepth != 10000) {
                        short aWidth = getProperty(aIndex, 9);
                        int aLeft = getProperty(aIndex, 4) - (aWidth >> 1);
                        short aHeight = getProperty(aIndex, 10);
                        int aTop = getProperty(aIndex, 5) - (aHeight >> 1);
                        short bWidth = getProperty(bIndex, 9);
                        int bLeft = getProperty(bIndex, 4) - (bWidth >> 1);
                        short bHeight = getProperty(bIndex, 10);
                        int bTop = getProperty(bIndex, 5) - (bHeight >> 1);
                        if (aLeft + aWidth - 1 >= bLeft && aLeft <= bLeft + bWidth - 1 && aTop + aHeight - 1 >= bTop && aTop <= bTop + bHeight - 1) {
                            int aRight = aLeft + aWidth;
                            int aBottom = aTop + aHeight;
                            int bRight = bLeft + bWidth;
                            int bBottom = bTop + bHeight;
                            int right = aRight < bRight ? aRight : bRight;
                            int bottom = aBottom < bBottom ? aBottom : bBottom;
                            int left = aLeft > bLeft ? aLeft : bLeft;
                            int top = aTop > bTop ? aTop : bTop;
                            // For a at 0..9 and b at 5..14 on one axis, the overlap runs from 5 to
                            // 10, so its width is 5 and its centre is 7.
                            int overlapWidth = right - left;
                            int overlapHeight = bottom - top;
                            int centerX = left + (overlapWidth >> 1);
                            int centerY = top + (overlapHeight >> 1);
                            markDirtyRect(aIndex, centerX, centerY, overlapWidth, overlapHeight);
                            markDirtyRect(bIndex, centerX, centerY, overlapWidth, overlapHeight);
                        }
                    }

                    int temp = activeObjects[pos - 1];
                    activeObjects[pos - 1] = activeObjects[pos];
                    activeObjects[pos] = temp;
                    if (pos > 2) {
                        // Stepping pos back makes the next iteration recheck the pair just before
                        // the swap, so a sprite keeps moving forward as far as it belongs. At pos
                        // 2 or less the walk just continues.
                        pos -= 2;
                    }

                    // Another full pass runs only when the caller forced it or a hidden sprite
                    // turned up.
                    repeat = forceAll;
                }
            }
        } while (repeat);

        if (needsRefresh) {
            // hidden objects end up last; leave them out of the count
            int visibleCount;
            for (visibleCount = initialObjectCount - 1; visibleCount >= 0 && (statusFlags[activeObjects[visibleCount] & 255] & 1) == 0; --visibleCount) { }

            objectCount = visibleCount + 1;
        }
    }

    private static void showHealthBar(int id) {
        // The player and the current target never get a floating bar.
        if (id == playerSprite || id == focusId) {
            return;
        }

        int spot = -1;
        int smallest = 1000;
        int desiredIndex = -1;
        int smallestAt = -1;

        // pairs of (sprite id, remaining time)
        for (int scan = 0; scan < HEALTH_BAR_SLOTS * 2; scan += 2) {
            int existingId = healthBars[scan];
            // spot ends at the last free pair scanned before a match. Ids of 0 or below count as
            // free.
            if (existingId <= 0) {
                spot = scan;
            } else if (existingId == id) {
                desiredIndex = scan;
                break;
            }

            int timeLeft = healthBars[scan + 1];
            if (timeLeft < smallest) {
                smallestAt = scan;
                smallest = timeLeft;
            }
        }

        if (desiredIndex >= 0) {
            healthBars[desiredIndex + 1] = 1000;
            return;
        } else if (spot >= 0 || smallestAt >= 0) {
            if (spot >= 0) {
                ++barCount;
            } else {
                spot = smallestAt;
            }

            healthBars[spot] = id;
            healthBars[spot + 1] = 1000;
        }
    }

    private static void updateHealthBars(int dt) {
        for (int index = (HEALTH_BAR_SLOTS * 2) - 2; index >= 0; index -= 2) {
            if (healthBars[index + 1] > 0) {
                healthBars[index + 1] = healthBars[index + 1] - dt;
                // An expired bar frees its pair and lowers barCount.
                if (healthBars[index + 1] <= 0) {
                    healthBars[index] = -1;
                    --barCount;
                }
            }
        }
    }

    private static void drawHealthBars() {
        Graphics gfx = graphics;

        for (int index = (HEALTH_BAR_SLOTS * 2) - 2; index >= 0; index -= 2) {
            if (healthBars[index] <= 0 || isSpriteIdle(healthBars[index], true)) {
                continue;
            }

            int screenX = getProperty(healthBars[index], 4) - cameraX;
            // The bar sits at the sprite's top edge.
            int screenY = getProperty(healthBars[index], 5) - (spriteData[healthBars[index]][10] >> 1) - cameraY + frameInsetX;
            short life = getProperty(healthBars[index], 26);
            short maxLife = getProperty(healthBars[index], 23);
            // A sprite at zero life loses its bar slot at draw time.
            if (life == 0) {
                healthBars[index] = -1;
                continue;
            }

            int x = screenX - HEALTH_BAR_X_OFFSET;
            gfx.setColor(0);
            // The backing is one pixel wider on each side and one taller than the fill.
            gfx.fillRect(x - 1, screenY, 26, HEALTH_BAR_DRAW_HEIGHT + 1);
            // Colours step at three quarters and one quarter of maxLife. With 100, above 75 takes
            // the first, 26 to 75 the second, and 25 or less the third.
            if (life > maxLife - (maxLife >> 2)) {
                gfx.setColor(-16715776);
            } else if (life > maxLife >> 2) {
                gfx.setColor(-256);
            } else {
                gfx.setColor(-65536);
            }

            // The fill scales to 24 px, so a life of 50 out of 100 gives 12.
            gfx.fillRect(x, screenY + 1, (HEALTH_BAR_FOREGROUND_WIDTH * life) / maxLife, HEALTH_BAR_FOREGROUND_HEIGHT);
        }
    }

    private static void updateEffects() {
        for (int index = 0; index < MAX_EFFECTS; ++index) {
            // Each effect takes four shorts, and a positive first value marks it live.
            if (effects[index << 2] <= 0) {
                continue;
            }

            effects[(index << 2) + 3] -= 3;
            // An effect rises 3 units per call. It ends once it reaches the top of the view or its
            // counter in the second short runs out; the counter only counts down while the effect
            // is still on screen.
            if (effects[(index << 2) + 3] - cameraY > 0 && --effects[(index << 2) + 1] >= 0) {
                continue;
            }

            effects[index << 2] = -1;
            --effectCount;
        }
    }

    private static boolean tryAction(int spriteId, int propertyIndex, boolean clearProperty, int slotValue) {
        int currentSpriteBackup = currentSprite;
        // Both currentSprite and cell 235 point at the acting sprite during the command and are
        // restored afterwards.
        short savedSlot = globalVars[235];
        // An empty property returns false before any state changes.
        if (getProperty(spriteId, propertyIndex) == -1) {
            return false;
        }

        currentSprite = globalVars[235] = (short) spriteId;
        // Command entries are 5 apart.
        int command = getProperty(spriteId, propertyIndex) * 5;
        // Clearing first means the property already reads -1 while the command runs.
        if (clearProperty) {
            storeProperty(spriteId, propertyIndex, -1);
        }

        // Slot 236 holds slotValue only for the length of the command.
        writeScriptVar(HANDLER_ARG_VAR, slotValue);

        boolean success;
        // Any Exception from the command ends it and reports false, and the state below is still
        // restored.
        try {
            runScript(command, true);
            success = true;
        } catch (Exception e) {
            success = false;
        }

        writeScriptVar(HANDLER_ARG_VAR, -1);
        currentSprite = currentSpriteBackup;
        globalVars[235] = savedSlot;
        return success;
    }

    private static void updateUnit(int unit, int extra) {
        switch (getProperty(unit, 38)) {
            case 0:
            case 1:
                {
                    // Property 31 is set by activateGroup; until then the unit stays where it is.
                    if (getProperty(unit, 31) == 0) {
                        return;
                    }
                    // The target puts the unit's middle level with the player's. A player height
                    // of 32 and a unit height of 20 give centerY + 16 - 10 = centerY + 6.
                    int playerHalfHeight = getProperty(playerSprite, 10) >> 1;
                    int unitHalfHeight = getProperty(unit, 10) >> 1;
                    storeProperty(unit, 12, centerX);
                    storeProperty(unit, 13, centerY + playerHalfHeight - unitHalfHeight);
                    break;
                }
            case 4:
            case 5:
                break;
            case 1000:
                {
                    boolean wasPressed = actionPressed;
                    switch (getProperty(unit, 37)) {
                        case 3:
                            break;
                        default:
                            {
                                // Key 11 uses item 284 if one is found and consumes the key. No
                                // movement or attack happens this tick.
                                if (keyAction == 11) {
                                    short itemIndex;
                                    if ((itemIndex = findHeldItem(284)) >= 0) {
                                        tryActivate(itemIndex, true, playerSprite);
                                    } else {
                                        cacheSprite(1);
                                    }
                                    keyAction = -1;
                                    return;
                                }
                                short newX;
                                short oldX = newX = getProperty(unit, 4);
                                short newY;
                                short oldY = newY = getProperty(unit, 5);
                                // Straight keys move 2 pixels. Diagonals move 2 across but only 1
                                // up or down.
                                switch (keyAction) {
                                    case 0:
                                        newX -= 2;
                                        break;
                                    case 1:
                                        newX += 2;
                                        break;
                                    case 2:
                                        newY -= 2;
                                        break;
                                    case 3:
                                        newY += 2;
                                        break;
                                    case 4:
                                        newX -= 2;
                                        newY--;
                                        break;
                                    case 5:
                                        newX += 2;
                                        newY--;
                                        break;
                                    case 6:
                                        newX -= 2;
                                        newY++;
                                        break;
                                    case 7:
                                        newX += 2;
                                        newY++;
                                        break;
                                    default:
                                        break;
                                }
                                int player = playerSprite;
                                checkpointPos[0] = getProperty(player, 4);
                                checkpointPos[1] = getProperty(player, 5);
                                checkpointPos[2] = getProperty(player, 17);
                                // With no direction key, walking state 1 drops to idle 0. Other
                                // states, such as 3, are left as they are.
                                if (newX == oldX && newY == oldY) {
                                    if (getProperty(unit, 37) == 1) {
                                        setAnimProperty(unit, 37, 0);
                                    }
                                    break;
                                }
                                tryMoveSprite(newX, newY);
                                setAnimProperty(unit, 37, 1);
                                break;
                            }
                    }
                    // busy blocks new swings while the attack state is active or cooldown property
                    // 22 is still positive.
                    boolean busy = getProperty(unit, 37) == 3 || getProperty(unit, 22) > 0;
                    // 0: single hit, 1: double hit, 2: hit everything in reach
                    int attackMode = 0;
                    int roll;
                    // Property 83 unlocks the double hit and property 84 the sweep. Each is tried
                    // on a different roll value, so at most one applies.
                    if ((roll = randomBelow(10)) == 0 && getProperty(playerSprite, 83) > 0) {
                        attackMode = 1;
                    } else if (roll == 1 && getProperty(playerSprite, 84) > 0) {
                        attackMode = 2;
                    }
                    int attackState = 3;
                    int attacker;
                    int left = getProperty(attacker = playerSprite, 4);
                    int top = getProperty(attacker, 5);
                    short room = getProperty(attacker, 3);
                    int width = 24;
                    int height = 24;
                    int[] targets;
                    // A sweep starts with no candidates. It finds targets only through the
                    // fallback searches below, which run when the action key is pressed.
                    if (attackMode != 2) {
                        switch (getProperty(unit, 18)) {
                            // Hit boxes lie in front of the player for facings 0, 2, 4 and 6.
                            // Facing 0 spans x - 12 to x + 12 and y - 10 to y + 2. Facing 4 is 3
                            // pixels taller. Odd facings keep the 24 by 24 box at x, y.
                            case 0:
                                left -= 12;
                                top -= 10;
                                width = 24;
                                height = 12;
                                break;
                            case 2:
                                left += 2;
                                top -= 12;
                                height = 24;
                                width = 12;
                                break;
                            case 4:
                                left -= 12;
                                top += 2;
                                width = 24;
                                height = 12;
                                height += 3;
                                break;
                            case 6:
                                left -= 14;
                                top -= 12;
                                height = 24;
                                width = 12;
                                break;
                            default:
                                break;
                        }
                        // Only while a direction key is held and the player is not busy does
                        // walking into an alerted unit (property 31 == 1) find a target.
                        if (keyAction >= 0 && keyAction <= 7) {
                            targets = busy ? EMPTY_INTS : findSpritesInRect(room, left, top, left + width, top + height, 12, true, 31, 1, true);
                        } else {
                            targets = EMPTY_INTS;
                        }
                    } else {
                        targets = EMPTY_INTS;
                    }
                    boolean attack = false;
                    int count = targets.length;
                    if (actionPressed || count > 0) {
                        if (actionPressed && !busy) {
                            attack = true;
                        }
                        // The fallbacks widen the search: first the same box without the alert
                        // filter, then a 36 by 36 square centred on the player.
                        if (!busy) {
                            if (count == 0) {
                                count = (targets = findSpritesInRect(room, left, top, left + width, top + height, 12, true, -1, -1, true)).length;
                            }
                            if (count == 0) {
                                int areaLeft = getProperty(playerSprite, 4) - 18;
                                int areaTop = getProperty(playerSprite, 5) - 18;
                                count = (targets = findSpritesInRect(room, areaLeft, areaTop, areaLeft + 36, areaTop + 36, 12, true, -1, -1, true)).length;
                            }
                        }
                        int target = -1;
                        if (count > 0) {
                            // Property 85 lets the player hit type 1003 units; without it they are
                            // dropped.
                            boolean excludeWanderers = getProperty(playerSprite, 85) <= 0;
                            int bestDistance = 10000;
                            short playerX = getProperty(playerSprite, 4);
                            int playerY = getProperty(playerSprite, 5) + (getProperty(playerSprite, 10) >> 1);
                            for (int i = count - 1; i >= 0; i--) {
                                int candidate;
                                short candidateX = getProperty(candidate = targets[i] & 0xff, 4);
                                int candidateY = getProperty(candidate, 5) + (getProperty(candidate, 10) >> 1);
                                // Closeness is the smaller of the two axis gaps, measured from
                                // mid-height, so gaps of 20 and 3 score 3. With the strict
                                // comparison, ties keep the candidate met first, which is the
                                // highest index.
                                int distance = Math.min(Math.abs(playerX - candidateX), Math.abs(playerY - candidateY));
                                int verticalGap = Math.abs(playerY - candidateY);
                                short playerDepth = getProperty(playerSprite, 11);
                                short candidateDepth = getProperty(candidate, 11);
                                // Candidates on another level than the player cannot be hit
                                if ((Math.abs(playerDepth - candidateDepth) >> 1) > verticalGap && (playerDepth & 1) != (candidateDepth & 1)) {
                                    distance = 10000;
                                    // Rejected entries become -1 so the sweep loop below skips
                                    // them.
                                    targets[i] = -1;
                                    candidate = -1;
                                }
                                if (candidate >= 0 && excludeWanderers && getProperty(candidate, 38) == 1003) {
                                    distance = 10000;
                                    targets[i] = -1;
                                    candidate = -1;
                                }
                                if (distance < bestDistance) {
                                    target = candidate;
                                    bestDistance = distance;
                                }
                            }
                            // A sweep needs at least two entries, and count still includes
                            // rejected ones.
                            if (attackMode == 2 && count <= 1) {
                                attackMode = 0;
                            }
                            if (!busy) {
                                switch (attackMode) {
                                    case 0:
                                        attackState = 3;
                                        break;
                                    case 1:
                                        attackState = 5;
                                        break;
                                    case 2:
                                        attackState = 6;
                                        break;
                                    default:
                                        break;
                                }
                                if (target >= 0) {
                                    attack = true;
                                    setFacing(currentSprite, computeFacing(currentSprite, getProperty(target, 4), getProperty(target, 5), true));
                                    actionPressed = false;
                                    switch (attackMode) {
                                        case 0:
                                            applyHit(target, getProperty(playerSprite, 28), true);
                                            break;
                                        case 1:
                                            // The double hit applies damage twice, passing true
                                            // only on the second call.
                                            applyHit(target, getProperty(playerSprite, 28), false);
                                            applyHit(target, getProperty(playerSprite, 28), true);
                                            break;
                                        case 2:
                                            for (int i = count - 1; i >= 0; i--) {
                                                if ((target = targets[i]) >= 0) {
                                                    // Each sweep hit deals twice property 28.
                                                    applyHit(target, getProperty(playerSprite, 28) << 1, true);
                                                }
                                            }
                                            break;
                                        default:
                                            break;
                                    }
                                }
                            }
                            if (!busy) {
                                actionPressed = false;
                            }
                        }
                        // wasPressed holds the press as it stood on entry, since actionPressed may
                        // have been cleared above.
                        if (wasPressed && target < 0) {
                            int searchLeft = getProperty(attacker, 4);
                            int searchTop = getProperty(attacker, 5);
                            int searchHeight = 24;
                            switch (getProperty(unit, 18)) {
                                case 0:
                                    searchLeft -= 12;
                                    searchTop -= 24;
                                    break;
                                case 2:
                                    searchTop -= 12;
                                    break;
                                case 4:
                                    searchLeft -= 12;
                                    searchTop += 6;
                                    searchHeight = 12;
                                    break;
                                case 6:
                                    searchLeft -= 18;
                                    searchTop -= 12;
                                    break;
                                default:
                                    break;
                            }
                            int[] objects;
                            int frontCount = (objects = findSpritesInRect(getProperty(attacker, 3), searchLeft, searchTop, searchLeft + 18, searchTop + searchHeight, -1,
                                    true, 58, -1, false)).length;
                            // An object in front (filter 58) takes precedence over swinging: the
                            // attack is cancelled and the state is reset to 0.
                            if (objects.length > 0) {
                                attack = false;
                                setAnimProperty(unit, 37, 0);
                                int chosen = objects[0];
                                int bestObjectDistance = 10000;
                                short originX = getProperty(playerSprite, 4);
                                short originY = getProperty(playerSprite, 5);
                                for (int i = frontCount - 1; i >= 0; i--) {
                                    int candidate;
                                    short candidateX = getProperty(candidate = objects[i] & 0xff, 4);
                                    short candidateY = getProperty(candidate, 5);
                                    int distance = Math.min(Math.abs(originX - candidateX), Math.abs(originY - candidateY));
                                    if (candidate >= 0 && (getProperty(candidate, 2) & (4 | 8)) != 0) {
                                        distance = 10000;
                                        objects[i] = -1;
                                        candidate = -1;
                                    }
                                    if (distance < bestObjectDistance) {
                                        chosen = candidate;
                                        bestObjectDistance = distance;
                                    }
                                }
                                if (chosen >= 0) {
                                    tryActivate(chosen, true, playerSprite);
                                }
                                actionPressed = false;
                            } else {
                                // With nothing to use in front, the press becomes a swing unless
                                // the player is busy.
                                attack = !busy;
                            }
                        }
                    }
                    // A committed swing starts the cooldown, enters attackState and clears the
                    // pending press.
                    if (attack) {
                        setCooldown(unit);
                        setAnimProperty(unit, 37, attackState);
                        playSound(1);
                        storeProperty(unit, 62, 0);
                        actionPressed = false;
                    }
                }
            // Case 1000 has no break, so the player's branch falls into this return and never
            // reaches the steering code after the switch.
            default:
                return;
            case CONTROLLER_DYING:
                switch (getProperty(unit, 37)) {
                    case 2:
                        // State 2 freezes the player only; other units in state 2 carry on as
                        // below.
                        if (unit == playerSprite) {
                            break;
                        }
                        // falls through
                    case 0:
                    case 1:
                    case 8:
                    case 12:
                        // Moves the unit down one pixel per tick, counting property 14 down, until
                        // y reaches property 13. Then 12 is copied to 60 and y is set to minus the
                        // unit's height.
                        if (adjustProperty(unit, 5, 1) < getProperty(unit, 13)) {
                            adjustProperty(unit, 14, -1);
                        } else {
                            storeProperty(unit, 60, getProperty(unit, 12));
                            storeProperty(unit, 5, -getProperty(unit, 10));
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 1002:
                {
                    int remaining;
                    // Property 14 is a countdown. At 7 the unit jumps up 32, and on every tick
                    // while the count stays positive it drops 4, so the tick at 7 nets -28. At
                    // zero the type becomes -1 and property 43 is set to 100.
                    if ((remaining = adjustProperty(unit, 14, -1)) > 0) {
                        if (remaining == 7) {
                            adjustProperty(unit, 5, -32);
                        }
                        adjustProperty(unit, 5, 4);
                        return;
                    }
                    storeProperty(unit, 38, -1);
                    storeProperty(unit, 43, 100);
                    return;
                }
            case 1003:
                {
                    // A -1 in both 12 and 13 marks a unit not yet seen here. Its trail is seeded
                    // 16 and 27 pixels to its left.
                    if (getProperty(unit, 12) == -1 && getProperty(unit, 13) == -1) {
                        storeProperty(unit, 12, getProperty(unit, 4) - 16);
                        storeProperty(unit, 13, getProperty(unit, 5));
                        storeProperty(unit, 14, getProperty(unit, 4) - 27);
                        storeProperty(unit, 34, getProperty(unit, 5));
                    }
                    if (testBit(2026)) {
                        storeProperty(unit, 63, 1);
                    }
                    int prey = getProperty(unit, 40);
                    if (prey >= 0 && isSpriteIdle(prey, true)) {
                        prey = -1;
                    }
                    int preyX;
                    int preyY;
                    // With no prey the unit heads for centerX/centerY, but prey stays -1, so
                    // nothing can be caught this tick.
                    if (prey < 0) {
                        int[] found;
                        // Searches the view plus margins for type 2 sprites whose property 37 is
                        // 8. The first hit becomes the prey.
                        if ((found = findSpritesInRect(roomId, bufferOriginX - halfClipWidth, bufferOriginY - halfClipHeight, bufferOriginX + frameWidth + (halfClipWidth << 1), bufferOriginY + frameHeight + (halfClipHeight << 1), 2, false,
                                37, 8, true)).length > 0) {
                            preyX = getProperty(prey = found[0], 4);
                            preyY = getProperty(prey, 5);
                        } else {
                            preyX = centerX;
                            preyY = centerY;
                        }
                    } else {
                        preyX = getProperty(prey, 4);
                        preyY = getProperty(prey, 5);
                    }
                    short[] position = { getProperty(unit, 4), getProperty(unit, 5) };
                    short[] start = { position[0], position[1] };
                    int dx = getProperty(unit, 4) - preyX;
                    int dy = getProperty(unit, 5) - preyY;
                    int stepX = dx > 0 ? -1 : dx < 0 ? 1 : 0;
                    int stepY = dy > 0 ? -1 : dy < 0 ? 1 : 0;
                    short heading = getProperty(unit, 17);
                    // Headings are 0 to 7 as in computeFacing. turn is the clockwise distance from
                    // the current heading to the wanted one, kept in range by adding 8 before
                    // masking. A turn of 4 means straight behind.
                    int turn;
                    int turnDirection;
                    // Turn towards the prey, randomly when it is straight behind
                    if ((turn = computeFacing(currentSprite, position[0] + stepX, position[1] + stepY, true) - heading + 8 & 7) == 4) {
                        turnDirection = randomBelow(2) == 0 ? 1 : -1;
                    } else if (turn > 0 && turn < 4) {
                        turnDirection = 1;
                    } else {
                        turnDirection = -1;
                    }
                    // randomBelow(3) - 1 jitters the one-step turn, so a tick may hold the heading
                    // or turn further. For example, heading 7 with turn +1 and jitter +1 gives 9 &
                    // 7 = 1.
                    int newHeading = heading + (turnDirection + (randomBelow(3) - 1)) + 8 & 7;
                    // The unit moves 4 pixels per axis along the new heading (unit step shifted
                    // left by 2), plus a small random wobble. Unlike the chase code below, no
                    // tryMoveSprite call is made here.
                    int moveX = directionDeltas[newHeading << 1] << 2;
                    int moveY = directionDeltas[(newHeading << 1) + 1] << 2;
                    position[0] += moveX;
                    position[1] += moveY;
                    position[0] += randomBelow(5) - 2;
                    position[1] += randomBelow(5) - 2;
                    setProperty(unit, 4, position[0]);
                    setProperty(unit, 5, position[1]);
                    // Keeps a two-point trail: 14/34 receive the previous 12/13, and 12/13 get the
                    // position from before this step.
                    storeProperty(unit, 14, getProperty(unit, 12));
                    storeProperty(unit, 34, getProperty(unit, 13));
                    storeProperty(unit, 12, start[0]);
                    storeProperty(unit, 13, start[1]);
                    setAnimProperty(unit, 37, 1);
                    setFacing(currentSprite, computeFacing(currentSprite, start[0], start[1], true) + 4 & 7);
                    // dx and dy were taken before this tick's step, so the catch test uses the old
                    // gap; both must be under 10 in size. The prey becomes type 1001 even when
                    // allocateSprite fails.
                    if (prey >= 0 && dx > -10 && dx < 10 && dy > -10 && dy < 10) {
                        boolean tamed;
                        // Rolls below 3 give the 259 form with stats taken from the player; other
                        // rolls give 263.
                        int spawnType = (tamed = randomBelow(10) < 3) ? 259 : 263;
                        freeSprite(unit);
                        short spawned;
                        if ((spawned = allocateSprite(spawnType, roomId, getProperty(prey, 4), getProperty(prey, 5))) >= 0) {
                            setAnimProperty(spawned, 37, 10);
                            storeProperty(spawned, 62, 0);
                            storeProperty(spawned, 34, 1000);
                            if (tamed) {
                                // The tamed spawn copies the player's 24 but crosses 25 and 28.
                                // Its 25 comes from the player's 28 less 6 and a random amount,
                                // never below 0. Its 28 comes from the player's 25 plus a random
                                // amount.
                                storeProperty(spawned, 24, getProperty(playerSprite, 24));
                                storeProperty(spawned, 25, Math.max(0, getProperty(playerSprite, 28) - randomBelow(4) - 6));
                                storeProperty(spawned, 28, getProperty(playerSprite, 25) + randomBelow(4));
                                activateGroup(spawned);
                                setFocus(spawned, true);
                            }
                            setAnimProperty(prey, 37, 9);
                        }
                        storeProperty(prey, 38, CONTROLLER_DYING);
                    }
                    return;
                }
        }
        // State 3 is the attack state set for the player and for hostile units; nothing moves
        // while in it.
        if (getProperty(unit, 37) == 3) {
            return;
        }
        short[] position = { getProperty(unit, 4), getProperty(unit, 5) };
        short[] start = { position[0], position[1] };
        int dx = getProperty(unit, 4) - getProperty(unit, 12);
        int dy = getProperty(unit, 5) - getProperty(unit, 13);
        int distX = dx >= 0 ? dx : -dx;
        int distY = dy >= 0 ? dy : -dy;
        boolean diagonal = false;
        int majorDelta;
        int majorAxis;
        int minorDelta;
        int minorAxis;
        // The unit steps along the larger gap, and also along the smaller one when the two are
        // within 2. Gaps 10 and 9 go diagonally; gaps 10 and 8 go straight.
        if (distX >= distY) {
            majorDelta = dx;
            majorAxis = 0;
            minorDelta = dy;
            minorAxis = 1;
            if (distX - 2 < distY) {
                diagonal = true;
            }
        } else {
            majorDelta = dy;
            majorAxis = 1;
            minorDelta = dx;
            minorAxis = 0;
            if (distY - 2 < distX) {
                diagonal = true;
            }
        }
        short speed = getProperty(unit, 15);
        if (majorDelta > 0) {
            position[majorAxis] -= speed;
        } else if (majorDelta < 0) {
            position[majorAxis] += speed;
        }
        if (diagonal) {
            if (minorDelta > 0) {
                position[minorAxis] -= speed;
            } else if (minorDelta < 0) {
                position[minorAxis] += speed;
            }
        }
        boolean blocked = false;
        setFacing(currentSprite, computeFacing(currentSprite, position[0], position[1], true));
        // If the minor-axis retry also fails, blocked stays true and the unit drops to idle state
        // 0.
        if (!tryMoveSprite(position[0], position[1])) {
            // Retry along the minor axis only
            position[0] = start[0];
            position[1] = start[1];
            if (minorDelta > 0) {
                position[minorAxis] -= speed;
            } else if (minorDelta < 0) {
                position[minorAxis] += speed;
            }
            blocked = !tryMoveSprite(position[0], position[1]);
        }
        // Only a real change of position counts as walking. The frame is then computed from the
        // new position back toward the start and turned by 4, so it faces the way the unit moved.
        if (!blocked && (getProperty(unit, 4) != start[0] || getProperty(unit, 5) != start[1])) {
            setAnimProperty(unit, 37, 1);
            setFacing(currentSprite, computeFacing(currentSprite, start[0], start[1], true) + 4 & 7);
            return;
        }
        setAnimProperty(unit, 37, 0);
    }

    // Marks the unit as alerted and spreads the alert to its group members or its leader
    private static void activateGroup(int unit) {
        // Property 31 is set before recursing, so leader and member calls stop on a second visit
        // instead of looping.
        if (getProperty(unit, 31) <= 0) {
            storeProperty(unit, 31, 1);
            if (getProperty(unit, 32) > 0) {
                // A leader (property 32 > 0) alerts every unit on the map whose property 40 names
                // it. Other units pass the alert to their leader.
                int[] members = findSpritesInRect(roomId, 0, 0, mapPixelWidth, mapPixelWidth, 12, true, 40, unit, true);
                for (int i = 0; i < members.length; i++) {
                    activateGroup(members[i]);
                }
                return;
            }
            short leader;
            if ((leader = getProperty(unit, 40)) >= 0) {
                activateGroup(leader);
            }
        }
    }

    private static void tryAttackPlayer(int unit) {
        // Only non-1001 units whose cooldown has run out and whose property 60 is -1 act.
        if (getProperty(unit, 38) != CONTROLLER_DYING && getProperty(unit, 22) <= 0 && getProperty(unit, 60) == -1) {
            switch (getProperty(unit, 63)) {
                case 1:
                    {
                        int player = playerSprite;
                        activateGroup(unit);
                        setFacing(currentSprite, computeFacing(currentSprite, getProperty(player, 4), getProperty(player, 5), true));
                        // A zero from randomBelow(2) starts an attack. The cooldown is set before
                        // the hit test, so a miss still waits it out.
                        if (randomBelow(2) == 0) {
                            setCooldown(unit);
                            // The attack box is at least 24 square and grows to half the sprite
                            // size. A 64 by 40 sprite gives 32 by 24, placed in front for facings
                            // 0, 2, 4 and 6.
                            int width = Math.max(24, getProperty(unit, 6) >> 1);
                            int height = Math.max(24, getProperty(unit, 7) >> 1);
                            int halfWidth = width >> 1;
                            int halfHeight = height >> 1;
                            int left = getProperty(unit, 4) - halfWidth;
                            int top = getProperty(unit, 5) - halfHeight;
                            switch (getProperty(unit, 18)) {
                                case 0:
                                    top -= halfHeight + 2;
                                    height -= 2;
                                    break;
                                case 2:
                                    left += halfWidth + 4;
                                    width -= 2;
                                    break;
                                case 4:
                                    top += halfHeight;
                                    height -= 2;
                                    break;
                                case 6:
                                    left -= halfWidth + 4;
                                    width -= 2;
                                    break;
                                default:
                                    break;
                            }
                            int[] hits;
                            if ((hits = findSpritesInRect(getProperty(unit, 3), left, top, left + width, top + height, 1, false, -1, -1, true)).length > 0) {
                                int verticalGap = Math.abs(getProperty(player, 5) + (getProperty(player, 10) >> 1) - (getProperty(unit, 5)
                                        + (getProperty(unit, 10) >> 1)));
                                short playerDepth = getProperty(player, 11);
                                short unitDepth = getProperty(unit, 11);
                                // A depth mismatch, tested as in the player's attack, cancels the
                                // hit after the cooldown has already been spent.
                                if ((Math.abs(playerDepth - unitDepth) >> 1) > verticalGap && (playerDepth & 1) != (unitDepth & 1)) {
                                    return;
                                }
                                setAnimProperty(currentSprite, 37, 3);
                                storeProperty(unit, 62, 0);
                                applyHit(playerSprite, getProperty(unit, 28), true);
                            }
                        }
                        break;
                    }
                default:
                    break;
            }
            return;
        }
    }

    private static void setCooldown(int spriteHandle) {
        // The player's cooldown is always 200. Others get 50 * max(5, 30 - property 27): property
        // 27 of 10 gives 1000, and 25 or more reaches the floor of 250.
        storeProperty(spriteHandle, 22, spriteHandle == playerSprite ? 200 : 50 * Math.max(5, 30 - getProperty(spriteHandle, 27)));
    }

    /**
     * Picks one of eight facings for looking from the sprite's stored x and y (sprite[4],
     * sprite[5]) at the target. Facing 0 is up and the values step clockwise, matching
     * directionDeltas. The 3x3 index starts at 4, the centre, which yields 0. It moves one column
     * for the sign of the x gap and one row (3) for the sign of the y gap.
     */
    private static short computeFacing(int spriteIdx, int targetX, int targetY, boolean isMoving) {
        short[] sprite = spriteData[spriteIdx];
        int index = 4;
        if (targetX < sprite[4]) {
            index--;
        } else if (targetX > sprite[4]) {
            index++;
        }
        if (targetY < sprite[5]) {
            index -= 3;
        } else if (targetY > sprite[5]) {
            index += 3;
        }
        // Diagonals are stored so that facing++ leans toward the horizontal axis and facing--
        // toward the vertical one, before the sign is dropped. Up-left is -7: ++ gives -6 and then
        // 6 (left), while -- gives -8 and then 0 (up). The positive diagonals 1 and 5 lean the
        // same way.
        int facing = neighbourFacings[index];
        if (isMoving && (facing & 1) == 1) {
            int distX;
            if ((distX = targetX - sprite[4]) < 0) {
                distX = -distX;
            }
            int distY;
            if ((distY = targetY - sprite[5]) < 0) {
                distY = -distY;
            }
            // A diagonal is kept only while neither gap is more than twice the other. dx 10 with
            // dy 4 snaps to horizontal; dx 10 with dy 6 stays diagonal.
            if (distX > distY << 1) {
                facing++;
            } else if (distY > distX << 1) {
                facing--;
            }
        }
        if (facing < 0) {
            facing = -facing;
        }
        // The sign is dropped first, so -8 becomes 8 and the mask turns it into 0 (up).
        return (short) (facing & 7);
    }

    /**
     * Maps a direction 0..7 to a step of -1, 0 or +1 on one axis. Horizontally, 1–3 give +1, 5–7
     * give -1, and 0 and 4 give 0. Vertically the direction is first turned by two, so 0, 1 and 7
     * give +1, 2 and 6 give 0, and the rest give -1. Horizontal input is not masked and must
     * already lie in 0..7.
     */
    private static int stepForDirection(int direction, boolean horizontal) {
        if (!horizontal) {
            direction = (direction + 2) & 0x07;
        }
        int sign = direction < 4 ? 1 : -1;
        return (direction & 0x03) == 0 ? 0 : sign;
    }

    /**
     * Moves currentSprite to (newX, newY) and returns whether it moved. A request for no movement
     * counts as success. A checkCollision result with bit 0x80 set means blocked, and its low
     * seven bits give the tile type that the fallbacks below branch on.
     */
    private static boolean tryMoveSprite(int newX, int newY) {
        int spr = currentSprite;
        boolean isPlayer = spr == playerSprite;
        int dx = newX - getProperty(spr, 0x04);
        int dy = newY - getProperty(spr, 0x05);
        if (dx == 0 && dy == 0) {
            return true;
        }
        short dir = computeFacing(spr, newX, newY, false);
        boolean trySingleAxis = (dir & 0x01) == 0x01;
        int raw = checkMove(newX, newY);
        int tile = raw & ~0x80;
        if ((raw & 0x80) == 0) {
            if (isPlayer) {
                setFacing(spr, dir);
            }
            storeProperty(spr, 0x04, newX);
            storeProperty(spr, 0x05, newY);
            updateDepth(spr);
            return true;
        }
        if (isPlayer && tile == 7) {
            return false;
        }
        // For a straight move blocked by tile 3 or 6, the two neighbouring diagonals (dir - 1,
        // then dir + 1) are tried from the current position, each a step of 2 in X and 1 in Y. For
        // dir 2 that is (x + 2, y - 1), then (x + 2, y + 1).
        short usedDir;
        short offRel;
        // --- diagonal corner fallback ---
        if (!trySingleAxis && (tile == 3 || tile == 6)) {
            int nx;
            int ny;
            usedDir = (short) ((dir + 7) & 0x07);
            offRel = 0;
            while (offRel < 2) {
                nx = getProperty(spr, 0x04);
                ny = getProperty(spr, 0x05);
                nx += (usedDir == 0x01 || usedDir == 0x03) ? 2 : -2;
                ny += (usedDir == 0x07 || usedDir == 0x01) ? -1 : 1;
                if ((checkMove(nx, ny) & 0x80) == 0) {
                    if (isPlayer) {
                        setFacing(spr, computeFacing(spr, nx, ny, false));
                    }
                    storeProperty(spr, 0x04, nx);
                    storeProperty(spr, 0x05, ny);
                    updateDepth(spr);
                    return true;
                }
                usedDir = (short) ((usedDir + 2) & 0x07);
                offRel = (short) (offRel + 1);
            }
        }
        // --- border slide ---
        int cx;
        int cy;
        // This is for the player and straight moves only. Offsets from -tileSize to +tileSize in
        // steps of 2 are scanned, and at the first free one the target is nudged toward it: by 2
        // in X for directions 0 and 4, or by 1 in Y for 2 and 6. trySingleAxis is then set so the
        // single-axis attempts below use the nudged target.
        if (!trySingleAxis && isPlayer) {
            if (tile == 4) {
                return false;
            }
            switch (dir) {
                case 0:
                case 4:
                    offRel = (short) (-tileSize);
                    while (true) {
                        if (offRel > tileSize) {
                            break;
                        }
                        cx = newX + offRel;
                        if ((checkMove(cx, newY) & 0x80) == 0) {
                            if (cx < newX) {
                                newX -= 2;
                            } else {
                                newX += 2;
                            }
                            trySingleAxis = true;
                            break;
                        }
                        offRel = (short) (offRel + 2);
                    }
                    break;
                case 2:
                case 6:
                    offRel = (short) (-tileSize);
                    while (true) {
                        if (offRel > tileSize) {
                            break;
                        }
                        cy = newY + offRel;
                        if ((checkMove(newX, cy) & 0x80) == 0) {
                            if (cy < newY) {
                                newY--;
                            } else {
                                newY++;
                            }
                            trySingleAxis = true;
                            break;
                        }
                        offRel = (short) (offRel + 2);
                    }
                    break;
            }
        }
        // --- axis-only movement ---
        if (trySingleAxis && (checkMove(newX, getProperty(spr, 0x05)) & 0x80) == 0) {
            if (isPlayer) {
                setFacing(spr, computeFacing(spr, newX, getProperty(spr, 0x05), false));
            }
            storeProperty(spr, 0x04, newX);
            updateDepth(spr);
            return true;
        }
        // This is the last fallback: Y alone, with X kept. Diagonal moves reach the single-axis
        // attempts directly, because trySingleAxis starts out true for odd directions.
        if (trySingleAxis && (checkMove(getProperty(spr, 0x04), newY) & 0x80) == 0) {
            if (isPlayer) {
                setFacing(spr, computeFacing(spr, getProperty(spr, 0x04), newY, false));
            }
            storeProperty(spr, 0x05, newY);
            updateDepth(spr);
            return true;
        }
        if (getProperty(spr, 0x38) != -1) {
            tryAction(spr, 0x38, false, -1);
        }
        return false;
    }

    private static short allocateSprite(int typeIndex, int startRoom, int startX, int startY) {
        if (typeIndex < 0) {
            return -1;
        }
        short[] sprite;
        // Indices below 256 naming an existing sprite are only re-placed. An emptied slot (the
        // zero-length array left by freeSprite) returns -1. Any other index is a type, looked up
        // in objectTemplates at typeIndex - 256.
        if (typeIndex < 256 && typeIndex < spriteCapacity && spriteData[typeIndex] != null) {
            sprite = spriteData[typeIndex];
            if (sprite == null || sprite.length == 0) {
                return -1;
            }
            storeProperty(typeIndex, 0x03, startRoom);
            storeProperty(typeIndex, 0x04, startX);
            storeProperty(typeIndex, 0x05, startY);
            updateDepth(typeIndex);
            return(short)(typeIndex);
        }
        if (Runtime.getRuntime().freeMemory() < 1000) {
            collectGarbage();
        }
        int i;
        // spriteData, spriteDirtyRects and spriteStatusFlags grow together in steps of 10, never past 256, so
        // their lengths stay equal to spriteCapacity. For example, 10 sprites in 10 slots grow the
        // arrays to 20.
        if (spriteCount + 1 > spriteCapacity && spriteCount + 1 < 256) {
            spriteCapacity = Math.min(spriteCount + 10, 256);
            if (spriteCapacity <= spriteCount + 1) {
                return -1;
            }
            spriteData = (short[][]) resizeArray(spriteData, spriteCapacity);
            spriteDirtyRects = (long[]) resizeArray(spriteDirtyRects, spriteCapacity);
            spriteStatusFlags = (byte[]) resizeArray(spriteStatusFlags, spriteCapacity);
        }
        for (i = 0; i < spriteCapacity; i++) {
            if (spriteData[i] == null) {
                break;
            }
        }
        if (spriteData[i] == null) {
            int templateIndex = typeIndex - 256;
            byte[] template = objectTemplates[templateIndex];
            // The 12 fixed properties start at -1, with the type in entry 0.
            sprite = new short[SPRITE_HEADER_SIZE];
            for (int j = 0; j < sprite.length; j++)
                sprite[j] = -1;
            spriteData[i] = sprite;
            sprite[0] = (short) (templateIndex + 256);
            int p = 1;
            // After its first byte, the frame data is a list of three-byte records: a key byte and
            // a little-endian 16-bit value. For example, 0x11, 0x34, 0x12 is key 0x11 with value
            // 0x1234. The length minus one must be a multiple of three. This pass acts on keys 1
            // and 2 only.
            while (p < template.length) {
                int op = template[p++] & 0xFF;
                int value = (template[p++] & 0xFF) + ((template[p++] & 0xFF) << 8);
                switch (op) {
                case 1:
                    int idx = value;
                    if (propertySlotMaps == null) {
                        propertySlotMaps = new byte[idx + 1][];
                    }
                    if (propertySlotMaps.length <= idx) {
                        propertySlotMaps = (byte[][]) resizeArray(propertySlotMaps, idx + 1);
                    }
                    if (propertySlotMaps[idx] == null) {
                        propertySlotMaps[idx] = new byte[] { 0 }; // placeholder
                    }
                    break;
                case 2:
                    sprite[op] = (short) value;
                    addToGroup(i, value);
                    break;
                default:
                    break;
                }
            }
            // Then every key of the template is stored as a property default.
            p = 1;
            while (p < template.length) {
                int prop = template[p++] & 0xFF;
                int val = (template[p++] & 0xFF) + ((template[p++] & 0xFF) << 8);
                storeProperty(i, prop, val);
            }
            // Override runtime position data
            spriteDirtyRects[i] = -1;
            storeProperty(i, 0x03, startRoom);
            storeProperty(i, 0x04, startX);
            storeProperty(i, 0x05, startY);
            storeProperty(i, 0x09, getProperty(i, 0x06));
            storeProperty(i, 0x0A, getProperty(i, 0x07));
            if (getProperty(i, 0x02) != 1024) {
                int facing = getProperty(i, 0x11);
                storeProperty(i, 0x11, -1);
                setFacing(i, facing);
                applyAnimFrame(i);
            }
            updateDepth(i);
            // spriteCount counts allocated sprites. freeSprite lowers it again unless the slot stays
            // reserved.
            spriteCount++;
            return (short) i;
        }
        return -1;
    }

    /**
     * Adds slot to the member list of group id, creating the group in the first free entry.
     * groupIds holds ids with 0 meaning free, and groupMembers[i] lists the slots of groupIds[i].
     * Registering the same slot twice stores it twice.
     */
    private static void addToGroup(int slot, int id) {
        int unusedIndex = -1;
        boolean groupFound = false;
        int i;
        for (i = 0; i < groupIds.length; i++) {
            if (groupIds[i] == 0 && unusedIndex == -1) {
                unusedIndex = i;
            } else if (groupIds[i] == id) {
                groupFound = true;
                break;
            }
        }
        if (!groupFound) {
            if (unusedIndex == -1) {
                // With no free entry, both parallel arrays grow by five and the id takes the first
                // new entry.
                unusedIndex = i;
                groupIds = (short[]) resizeArray(groupIds, groupIds.length + 5);
                groupMembers = (int[][]) resizeArray(groupMembers, groupIds.length);
            }
            groupIds[unusedIndex] = (short) id;
            i = unusedIndex;
        }
        int[] members = groupMembers[i];
        if (members == null) {
            members = groupMembers[i] = new int[1];
        } else {
            members = groupMembers[i] = (int[]) resizeArray(members, members.length + 1);
        }
        members[members.length - 1] = slot;
    }

    /**
     * Removes slot from the group named by its property 0x02. The last member is swapped into the
     * gap, so member order is not kept.
     */
    private static void removeFromGroup(int slot) {
        int id = getProperty(slot, 0x02);
        int i;
        for (i = 0; i < groupIds.length; i++) {
            if (groupIds[i] == id) {
                int[] members = groupMembers[i];
                if (members.length == 1) {
                    groupMembers[i] = null;
                    groupIds[i] = 0;
                    return;
                }
                for (int j = 0; j < members.length; j++) {
                    if ((members[j] & 0xFF) == slot) {
                        members[j] = members[members.length - 1];
                        groupMembers[i] = (int[]) resizeArray(groupMembers[i], members.length - 1);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies a hit from currentSprite to entity, with damage derived from attackPower. Sprites
     * already in state 1001 are left untouched.
     */
    private static void applyHit(int entity, int attackPower, boolean knockBack) {
        if (getProperty(entity, 0x26) == CONTROLLER_DYING)
            return;
        short startX = getProperty(entity, 0x04);
        short startY = getProperty(entity, 0x05);
        if (entity != playerSprite) {
            activateGroup(entity);
            if (entity != focusId && getProperty(entity, 0x20) > 0) {
                setFocus(entity, true);
            }
        }
        // The hit is skipped when the roll falls under this chance. Values above 20 count only
        // half beyond 20, and the player's chance is doubled, so 40 becomes 30, or 60 for the
        // player.
        int chance = getProperty(entity, 0x1D);
        if (chance > 20) {
            chance = 20 + ((chance - 20) >> 1);
        }
        if (entity == playerSprite) {
            chance <<= 1;
        }
        if (GameCanvas.randomBelow(100) < chance) {
            storeProperty(entity, 0x16, -1);
            return;
        }
        short health = getProperty(entity, 0x1A);
        if (health > 0) {
            // Base damage is attackPower minus property 0x19, at least 1. From 2 up it becomes half
            // plus randomBelow of half, so 30 - 10 = 20 gives 10 + randomBelow(10).
            int damage = attackPower - getProperty(entity, 0x19);
            if (damage <= 0)
                damage = 1;
            else if ((damage >> 1) >= 1)
                damage = (damage >> 1) + GameCanvas.randomBelow(damage >> 1);
            // When 0x1A equals 0x17, the hit is capped at 0x1A - 1, so one hit at that value never
            // reaches zero.
            if (health == getProperty(entity, 0x17)) {
                if (damage >= health) {
                    damage = health - 1;
                }
            }
            if (GameCanvas.cheatEnabled) {
                if (entity == playerSprite)
                    damage *= 0;
                else if (GameCanvas.currentSprite == playerSprite)
                    damage = 1000;
            }
            if (knockBack && getProperty(entity, 0x2B) > 0) {
                short dirIndex = computeFacing(entity, getProperty(GameCanvas.currentSprite, 0x04), getProperty(GameCanvas.currentSprite, 0x05), true);
                setFacing(entity, dirIndex);
                int kx = startX - tileSize * stepForDirection(dirIndex, true);
                int ky = startY + tileSize * stepForDirection(dirIndex, false);
                // checkCollision runs with entity as currentSprite, and the caller's value is
                // restored afterwards.
                int savedSprite = GameCanvas.currentSprite;
                GameCanvas.currentSprite = entity;
                int typ = checkMove(kx, ky) & ~0x80;
                if (typ == 0 || typ == 1) {
                    storeProperty(entity, 0x0C, -kx);
                    storeProperty(entity, 0x0D, -ky);
                }
                GameCanvas.currentSprite = savedSprite;
            }
            damage = Math.min(damage, getProperty(entity, 0x1A));
            if (damage > 0) {
                int dy = getProperty(entity, 0x05) - getProperty(entity, 0x0A);
                addEffect(entity, dy, damage, damage >= 0);
                if (entity == playerSprite) {
                    vibrate(250);
                    playSound(3);
                    if (flashTimer <= 0) {
                        healthBeforeHit = getProperty(entity, 0x1A);
                    }
                    flashTimer = 1500;
                    playerHp -= damage;
                    hudDirty = true;
                    repaintNeeded = true;
                }
                adjustProperty(entity, 0x1A, -damage);
            }
        }
        if (!tryAction(entity, 0x3A, false, GameCanvas.currentSprite)) {
            if (getProperty(entity, 0x32) == 1) {
                tryAction(entity, 0x31, false, GameCanvas.currentSprite);
            }
        }
        int hp = getProperty(entity, 0x1A);
        if (hp <= 0 && getProperty(entity, 0x26) != CONTROLLER_DYING && getProperty(entity, 0x3C) == -1) {
            short modifier = getProperty(entity, 0x02);
            // Without bit 0x1, 0x4 or 0x8 in 0x02, the sprite stays alive at zero and 0x3C records
            // who brought it there. That value also keeps this branch from running on later calls.
            boolean canDie = (modifier & 0xD) != 0;
            if (!canDie) {
                storeProperty(entity, 0x3C, GameCanvas.currentSprite);
                return;
            }
            int killer = GameCanvas.currentSprite;
            if (killer == playerSprite) {
                awardKill(entity);
                killer = 1001;
            }
            int dir = 4;
            if (entity == playerSprite) {
                dir = 2;
            } else {
                if (getProperty(entity, 0x26) == 1003 || entity == focusId) {
                    setFacing(entity, 0);
                } else {
                    setFacing(entity, GameCanvas.randomBelow(8));
                }
            }
            storeProperty(entity, 0x26, CONTROLLER_DYING);
            storeProperty(entity, 0x25, dir);
            storeProperty(entity, 0x14, 0);
            storeProperty(entity, 0x13, -1);
            storeProperty(entity, 0x15, 0);
            storeProperty(entity, 0x2B, getProperty(GameCanvas.playerSprite, 0x2B));
            int landingY = getProperty(entity, 0x05) + getProperty(entity, 0x0A);
            storeProperty(entity, 0x0D, landingY);
            storeProperty(entity, 0x0E, getProperty(entity, 0x0A));
            storeProperty(entity, 0x0C, killer);
            return;
        }
        showHealthBar(entity);
    }

    /**
     * effects holds records of four shorts, and a first field above zero marks a record in use.
     * With all 15 records busy, the last one is overwritten and effectCount is not raised.
     */
    private static void addEffect(int spriteId, int y, int amount, boolean isLoss) {
        int lossFlag = isLoss ? 1024 : 0;
        int slot = MAX_EFFECTS;
        for (int i = 0; i < MAX_EFFECTS; i++) {
            if (GameCanvas.effects[i * 4] <= 0) {
                slot = i;
                break;
            }
        }
        if (slot >= MAX_EFFECTS) {
            slot = MAX_EFFECTS - 1;
        } else {
            GameCanvas.effectCount++;
        }
        // The first field is amount + 1, plus 1024 for isLoss; amount 5 from the player stores 1030.
        GameCanvas.effects[slot * 4] = (short) (amount + 1 + lossFlag);
        GameCanvas.effects[slot * 4 + 1] = 0x0F;
        GameCanvas.effects[slot * 4 + 2] = (short) spriteId;
        GameCanvas.effects[slot * 4 + 3] = (short) y;
    }

    /**
     * Score needed to leave lvl. Level 0 needs more than 120, and beyond the table the threshold
     * is 65535.
     */
    private static int scoreThreshold(int lvl) {
        return lvl + 1 < xpThresholds.length ? xpThresholds[lvl + 1] : 65535;
    }

    private static void advanceLevel(boolean silent) {
        int player = playerSprite;
        int newLevel;
        if ((newLevel = adjustProperty(player, 0x18, 1)) > 0) {
            statPoints = adjustProperty(player, 0x41, 6);
            levelLabel = String.valueOf(newLevel + 1);
            GameCanvas.level++;
        }
        // Every call refills playerHp from playerMaxHp into 0x1A, even when 0x18 did not rise.
        GameCanvas.playerHp = GameCanvas.playerMaxHp;
        storeProperty(player, 0x1A, GameCanvas.playerHp);
        if (!silent) {
            GameCanvas.levelUpEffectTimer = GameCanvas.levelUpEffectStart;
            playSound(8);
        }
    }

    private static void addScore(int gain) {
        if (gain <= 0) {
            return;
        }
        int player = playerSprite;
        // A gain that would pass 65535 pins playerXp at 65535, sets 0x1E to -1, and is not added.
        if ((GameCanvas.playerXp + gain) > 65535) {
            storeProperty(player, 0x1E, -1);
            GameCanvas.playerXp = 65535;
            return;
        }
        GameCanvas.repaintNeeded = true;
        hudDirty = true;
        adjustProperty(player, 0x1E, gain);
        GameCanvas.playerXp += gain;
        // The score must exceed the threshold, and one call advances at most one level.
        if (GameCanvas.playerXp > scoreThreshold(GameCanvas.level)) {
            advanceLevel(false);
            return;
        }
        playSound(2);
        // pointsBeforeGain keeps the score from before the first gain of a 1500 marker window; later gains
        // within the window leave it alone.
        if (GameCanvas.pointsFlashTimer <= 0) {
            GameCanvas.pointsBeforeGain = GameCanvas.playerXp - gain;
        }
        GameCanvas.pointsFlashTimer = 1500;
    }

    private static boolean tryActivate(int entity, boolean cacheFirst, int targetEntity) {
        if (cacheFirst) {
            cacheSprite(entity);
        }

        if (tryAction(entity, 0x3A, false, targetEntity)) {
            return true;
        }
        return false;
    }

    private static void freeSprite(int slot) {
        // Slot 0 is never freed; freeing it only raises playerRemoved.
        if (slot == 0) {
            GameCanvas.playerRemoved = true;
            return;
        }
        // removeFromGroup reads property 0x02 of the slot, so it has to run before the array is
        // replaced.
        removeFromGroup(slot);
        // With flag bit 4 the slot stays reserved: it gets an empty array, bit 8 is set, bit 1 is
        // cleared, and spriteCount is not lowered.
        if ((spriteStatusFlags[slot] & 4) == 0) {
            spriteData[slot] = null;
            spriteCount--;
        } else {
            spriteStatusFlags[slot] |= 8;
            spriteStatusFlags[slot] &= -2;
            spriteData[slot] = new short[0];
        }
    }

    /**
     * Records a frame id in a five-entry cache kept packed from index 0, oldest first. Negative
     * entity values are used as the id directly.
     */
    private static void cacheSprite(int entity) {
        int id;
        if (entity < 0) {
            id = entity;
        } else {
            if (getProperty(entity, 0x08) == -1)
                return;
            int frameIndex = getProperty(entity, 0x12);
            // A direction past the end of the sprite's frame table is skipped.
            if (getProperty(entity, 0x08) == -1 || frameSets[getProperty(entity, 0x08)].length <= getProperty(entity, 0x25))
                return;

            byte[][] frames = frameSets[getProperty(entity, 0x08)][getProperty(entity, 0x25)];
            if (frameIndex >= frames.length)
                return;
            byte[] frame = frames[frameIndex];
            int textureId = frame[0] & 0xFF;
            // The id is the 0x08 value times 256 plus the frame's first byte, so 3 and 0x41 give
            // 833.
            id = (getProperty(entity, 0x08) << 8) + textureId;
        }

        // A full cache drops its oldest entry first.
        if (cacheEntryCount == CACHE_SIZE) {
            evictCacheEntry(0);
        }

        int i;
        for (i = 0; i < CACHE_SIZE; i++) {
            // A repeated id is removed and the call restarted, which moves it to the newest
            // position.
            if (cacheIds[i] == id) {
                evictCacheEntry(i);
                cacheSprite(entity);
                return;
            }
            // An entry is reusable when its id is -1 or its timer has run out. New entries start
            // at 2048.
            if ((cacheIds[i] == -1 || cacheTimers[i] <= 0) && (entity < 0 || spriteData[entity] != null)) {
                cacheIds[i] = id;
                cacheTimers[i] = 2048;
                cacheEntryCount++;
                return;
            }
        }
    }

    /**
     * Shifts the entries after slot one place toward the front, stopping at the first -1, then
     * clears the last shifted position. Ids a, b, c, -1, -1 with slot 0 become b, c, -1, -1, -1.
     */
    private static void evictCacheEntry(int slot) {
        int i;
        for (i = slot + 1; i < CACHE_SIZE && cacheIds[i] != -1; i++) {
            cacheIds[i - 1] = cacheIds[i];
            cacheTimers[i - 1] = cacheTimers[i];
        }
        cacheEntryCount--;
        cacheIds[i - 1] = -1;
    }

    /**
     * A sprite with no data is idle, and one with 0x3C set is not. With worldOnly, a sprite bound
     * to a map (0x03 not -1) is idle on another map, or farther than 250 from centerX/centerY on
     * either axis, unless 0x36 is set.
     */
    private static boolean isSpriteIdle(int entity, boolean worldOnly) {
        if (spriteData[entity] == null || spriteData[entity].length == 0)
            return true;
        if (getProperty(entity, 0x3C) >= 0)
            return false;
        if (worldOnly && getProperty(entity, 0x03) != -1) {
            if (getProperty(entity, 0x03) != GameCanvas.roomId)
                return true;
            if (getProperty(entity, 0x36) != -1)
                return false;
            short x = getProperty(entity, 0x04);
            short y = getProperty(entity, 0x05);
            int distX = x - GameCanvas.centerX;
            if (distX < 0) {
                distX = -distX;
            }
            int distY = y - GameCanvas.centerY;
            if (distY < 0) {
                distY = -distY;
            }
            // This is a square box, not a distance: dx 300 with dy 0 is idle, but dx 200 with dy
            // 200 is not.
            if (distX > 250 || distY > 250)
                return true;
        }
        return false;
    }

    private static void collectGarbage() {
        System.gc();
        System.gc();
    }

    private static void loadResource(int resType) {
        try {
            if (resourceStream != null)
                resourceStream.close();
            openResourceType = resType;
            resourceStream = midlet.getClass().getResourceAsStream("/" + resourceTypes[resType] + ".bin");
            byte[] buf = new byte[4];
            resourceStream.read(buf);
            resourcePosition = readIntLe(buf, 0);
            // The first little-endian int is the byte size of the index table, itself included, so
            // 48 gives 12 entries, 11 of them read next.
            resourceOffsets = new int[resourcePosition >> 2];
            resourceOffsets[0] = resourcePosition;
            for (int i = 1; i < resourceOffsets.length; i++) {
                resourceStream.read(buf);
                resourceOffsets[i] = readIntLe(buf, 0);
            }
        } catch (Exception ex) {
        }
    }

    private static void closeResource() {
        try {
            if (resourceStream != null)
                resourceStream.close();
            resourceStream = null;
            resourceOffsets = null;
            resourcePosition = -1;
            openResourceType = -1;
        } catch (Exception ex) {
        }
    }

	/**
	 * Reads entry entryIndex of resource resourceType, or returns null when dataSet is not 0 or any
	 * read fails. A different open resource is reopened afterwards.
	 */
	private static byte[] readResourceEntry(int resourceType, int entryIndex, int dataSet) {
		byte[] result = null;
		System.gc();

		if (dataSet == 0) {
			try {
				boolean restorePrevious = false;
				// Captured before the reload so the previously open resource can be reopened when
				// this read is done.
				int prevResource = openResourceType;

				if (resourceStream == null || resourcePosition == -1 || resourceType != openResourceType) {
					closeResource();
					loadResource(resourceType);
					restorePrevious = true;
				}

				int start = resourceOffsets[entryIndex];
				int end = resourceOffsets[entryIndex + 1];

				// The stream only moves forward, so an entry lying before the current position
				// needs the resource reopened from the start.
				if (start < resourcePosition) {
					closeResource();
					loadResource(resourceType);
				}

				resourceStream.skip(start - resourcePosition);
				result = new byte[end - start];
				int read = 0;
				while (read < result.length) {
					read += resourceStream.read(result, read, result.length - read);
				}

				// From here on resourcePosition is the stream position in bytes, which the next
				// skip is measured from.
				resourcePosition = end;

				if (restorePrevious) {
					closeResource();
					if (prevResource >= 0) {
						loadResource(prevResource);
					}
				}
			} catch (Exception ex) {
			}
		}

		System.gc();
		return result;
	}

	private static int readIntLe(byte[] buf, int offset) {
		return (buf[offset] & 0xff)
				+ ((buf[offset + 1] & 0xff) << 8)
				+ ((buf[offset + 2] & 0xff) << 16)
				+ ((buf[offset + 3] & 0xff) << 24);
	}

	private static int readIntBe(byte[] buf, int offset) {
		return (buf[offset + 3] & 0xff)
				+ ((buf[offset + 2] & 0xff) << 8)
				+ ((buf[offset + 1] & 0xff) << 16)
				+ ((buf[offset] & 0xff) << 24);
	}

	private static Image decodeImage(byte[] data) {
		try {
			return Image.createImage(data, 0, data.length);
		}
		catch (Exception e) {
			return null;
		}
	}

	private static void closeStore(RecordStore store) {
		if (store == null) {
			return;
		}

		// Each open of a record store must be matched by a close, so it keeps closing until the
		// store reports it is no longer open.
		boolean done = false;
		while (!done) {
			try {
				store.closeRecordStore();
			}
			catch (RecordStoreNotOpenException n) {
				done = true;
			}
			catch (Exception x) {
			}
		}
	}

	private static void loadSpriteImages(int start, int end) {
		loadResource(6);
		int cnt = getResourceCount(6);

		spriteImages = new Image[cnt];
		imageTimes = new long[cnt];
		loadedSpriteCount = 0;

		repaintNow();

		// Everything is preloaded only when it fits the cache; otherwise entries load on demand
		// through ensureImage.
		if (cnt <= spriteCacheSize) {
			for (int k = 0; k < cnt; k++) {
				loadSpriteImage(k);
				if (k % 3 == 0) {
					// The byte cast means start..end must stay within 0..127. For start 10, end
					// 50, cnt 6, k 0 this gives 10 + 40 * 1 / 6 = 16.
					loadProgress = (byte) (start + ((end - start) * (k + 1)) / cnt);
					repaintNow();
				}
			}
		}

		repaintNow();
		closeResource();
	}

	private static synchronized void ensureImage(int index) {
		// Evicts the loaded entry with the smallest stamp until there is room, so a larger frameStartTime
		// means more recently loaded.
		while (loadedSpriteCount >= spriteCacheSize) {
			long oldest = Long.MAX_VALUE;
			int evict = -1;

			for (int k = imageTimes.length - 1; k >= 0; --k) {
				if (spriteImages[k] != null) {
					if (oldest > imageTimes[k]) {
						oldest = imageTimes[k];
						evict = k;
					}
				}
			}

			--loadedSpriteCount;
			spriteImages[evict] = null;
		}

		loadSpriteImage(index);
	}

	private static void loadSpriteImage(int id) {
		byte[] data = readResourceEntry(6, id, currentDataSet);

		if (data.length > 0) {
			++loadedSpriteCount;
			spriteImages[id] = decodeImage(data);
			imageTimes[id] = frameStartTime;
		}
	}

	private static void loadSounds(int start, int end) {
		loadResource(10);
		int cnt = getResourceCount(10);

		int arraySize = cnt;
		sfxData = new byte[arraySize][];
		sfxUseTimes = new long[arraySize];
		loadedSfxCount = 0;

		if (arraySize <= sfxCacheSize) {
			for (int k = 0; k < arraySize; k++) {
				loadSound(k);
				loadProgress = (byte) (start + ((end - start) * k) / arraySize);
				repaintNow();
			}
		}

		closeResource();
	}

	private static synchronized void ensureSound(int index) {
		while (loadedSfxCount >= sfxCacheSize) {
			long oldest = Long.MAX_VALUE;
			int evict = -1;

			for (int k = sfxUseTimes.length - 1; k >= 0; --k) {
				if (sfxData[k] != null) {
					if (oldest > sfxUseTimes[k]) {
						oldest = sfxUseTimes[k];
						evict = k;
					}
				}
			}

			--loadedSfxCount;
			sfxData[evict] = null;

			// Sound 1 backs clickSound, so evicting it drops the sound too.
			if (evict == 1) {
				clickSound = null;
			}
		}

		loadSound(index);
	}

	private static void loadSound(int index) {
		if (sfxData == null) {
			sfxData = new byte[index + 1][];
			sfxUseTimes = new long[index + 1];
		}

		if (sfxData.length < index + 1) {
			sfxData = (byte[][]) resizeArray(sfxData, index + 1);
			sfxUseTimes = (long[]) resizeArray(sfxUseTimes, index + 1);
		}

		++loadedSfxCount;
		sfxData[index] = readResourceEntry(10, index, currentDataSet);
		sfxUseTimes[index] = frameStartTime;
	}

	private static boolean loadPrefabs(int levelIndex, int room, int dataSet) {
		// A negative room counts as 0. Level 1, room 1 gives index 3, which is 2; -1 means no
		// patch.
		int spriteIdx = spritePaletteByRoom[levelIndex * 2 + Math.max(room, 0)];
		boolean update = prefabSheet == null || spriteIdx != lastSpritePalette;

		if (update) {
			byte[] patch = null;

			if (spriteIdx != -1) {
				lastSpritePalette = spriteIdx;
				patch = readResourceEntry(8, spriteIdx + 5, dataSet);
			}

			loadResource(4);

			try {
				byte[] sheetData = readResourceEntry(4, 0, dataSet);

				if (patch != null) {
					// The first two bytes of the patch give the target offset. The bytes from
					// index 4 on overwrite the image data before it is decoded.
					int off = ((patch[1] & 0xFF) << 8) + (patch[0] & 0xFF);
					System.arraycopy(patch, 4, sheetData,
							off,
							patch.length - 4);
				}

				prefabSheet = decodeImage(sheetData);
				collectGarbage();
			}
			catch (Exception e) {
				return false;
			}

			int w = prefabSheet.getWidth();
			int h = prefabSheet.getHeight();

			// The image is cut into 16-pixel cells: 128 by 64 gives 8 by 4 = 32 cells.
			int cellW = w >> 4;
			int cellH = h >> 4;

			cellOffsets = new short[cellW * cellH];

			for (int i = 0; i < cellOffsets.length; ++i) {
				// Column goes in the high byte and row in the low byte: i = 10 with cellW 8 gives
				// 0x0201.
				cellOffsets[i] = (short) (((byte) (i % cellW) << 8) + (byte) (i / cellW));
			}

			int cnt = getResourceCount(4);

			// Entry 0 is the image, so only entries 1 to cnt - 1 are rectangle tables.
			prefabLayouts = new int[--cnt][];

			for (int k = 1; k < cnt + 1; ++k) {
				byte[] data = readResourceEntry(4, k, dataSet);

				int[] rects = new int[data.length >> 2];
				prefabLayouts[k - 1] = rects;

				for (int i = 1; i < data.length; i += 4) {
					rects[i - 1 >> 2] = readIntBe(data, i);
				}
			}

			closeResource();
		}

		return true;
	}

	// each level uses three entries of resource 7: the tile sheet, the row height followed by
	// the tile table, and one more data block
	private static boolean loadTiles(int levelIndex, int room, int dataSet) {
		int tileIdx = tilePaletteByRoom[levelIndex * 2 + Math.max(room, 0)];
		// Mode -2 always reloads but keeps the current tile sheet.
		boolean update = tileImages == null || tileIdx != lastTilePalette || dataSet == -2;

		if (update) {
			byte[] patch = null;

			if (tileIdx != -1) {
				lastTilePalette = tileIdx;
				patch = readResourceEntry(8, tileIdx, dataSet);
			}

			loadResource(7);

			// [levelIndex * 3 + 1] = row height, then the tile table
			byte[] shapeData = readResourceEntry(7, levelIndex * 3 + 1, Math.max(dataSet, 0));
			tileSize = shapeData[0];

			// -2 skips the tile sheet and only reloads the row height
			if (dataSet != -2) {
				Image source;
				try {

					// [levelIndex * 3 + 0] = tile sheet
					byte[] sheetData = readResourceEntry(7, levelIndex * 3, dataSet);
					if (patch != null) {
						int off = ((patch[1] & 0xFF) << 8) + (patch[0] & 0xFF);
						System.arraycopy(patch, 4, sheetData,
								off,
								patch.length - 4);
					}

					source = decodeImage(sheetData);
				}
				catch (Exception e) {
					return false;
				}

				int w = source.getWidth();
				int h = source.getHeight();
				tilesPerRow = w >> 4;
				tileImages = new Image[h >> 4];

				int y = 0;
				for (int k = 0; k < tileImages.length; ++k) {
					Image img = Image.createImage(w, tileSize);
					img.getGraphics().drawImage(source, 0, -y, anchorFlags);
					tileImages[k] = img;

					y += tileSize;
				}
			}

			if (dataSet != -2) {
				tileShapes = new byte[shapeData.length - 1];
				System.arraycopy(shapeData, 1, tileShapes, 0, tileShapes.length);

				tileRowIndex = new byte[tileShapes.length >> 1];
				for (int i = 0; i < tileRowIndex.length; ++i) {
					// Row of each tile: with 8 tiles per row, i = 17 gives row 2.
					tileRowIndex[i] = (byte) (i / tilesPerRow);
				}

				// [levelIndex * 3 + 2] = further data block
				blockTiles = readResourceEntry(7, levelIndex * 3 + 2, Math.max(dataSet, 0));
			}
			closeResource();
		}
		return true;
	}

	private static void flushRepaint() {
		// repaintPending stays set until a repaint actually goes through.
		if (repaintPending && repaintNow()) {
			repaintPending = false;
		}
	}

	private static void vibrate(int ms) {
		if (!vibrationEnabled) {
			return;
		}

		try {
			// vibrate returns false on devices that cannot vibrate, which turns further hints off.
			vibrationEnabled = display.vibrate(ms);
		}
		catch (Exception x) {
		}
	}

	private static void stopVibrate() {
		if (!vibrationEnabled) {
			return;
		}

		try {
			vibrationEnabled = display.vibrate(0);
		}
		catch (Exception x) {
		}
	}


	private static boolean repaintNow() {
		// No repaint happens while loading; the caller gets false.
		if (!isLoaderRunning) {
			instance.repaint();
			instance.serviceRepaints();
			return true;
		}
		return false;
	}

	public final synchronized void startGame() {
		instance = BoidsMIDlet.canvas;

		if (gameThread == null) {
			// Retries until this canvas is shown, so the thread only starts once it is visible.
			while (display.getCurrent() != this) {
				display.setCurrent(this);
			}

			gameThread = new Thread(this);
			gameThread.start();
		}
	}

	public static synchronized void releaseResources() {
		stopVibrate();

		gameThread = null;
		swapImage = null;
		frameImage = null;
		backgroundImage = null;
		swapGraphics = null;
		frameGraphics = null;
		gameTexts = null;
		tileImages = null;
		prefabSheet = null;
		prefabLayouts = null;
		cellOffsets = null;

		if (spriteImages != null) {
			for (int k = spriteImages.length - 1; k >= 0; --k) {
				spriteImages[k] = null;
			}

			loadedSpriteCount = 0;
		}

		if (sfxData != null) {
			for (int k = sfxData.length - 1; k >= 0; --k) {
				sfxData[k] = null;
			}

			loadedSfxCount = 0;
		}

		softDeletable = false;
		frameSets = null;
		frameData = null;
		frameDataCount = 0;
		spriteData = null;
		objectTemplates = null;

		collectGarbage();
		collectGarbage();
		collectGarbage();
		collectGarbage();

		// Keeps only record 1: the store is deleted and recreated, so the kept data becomes record
		// 1 of a fresh store.
		if (repairSave) {
			try {
				RecordStore store = RecordStore.openRecordStore("game", false);
				byte[] data = store.getRecord(1);
				closeStore(store);

				RecordStore.deleteRecordStore("game");

				store = RecordStore.openRecordStore("game", true);
				store.addRecord(data, 0, data.length);
				closeStore(store);
			}
			catch (Exception x) {
			}
		}
	}

	public static synchronized void requestExit() {
		nextState = 21;
		gameThread = null;
	}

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

		// Milliseconds of play not yet counted as a whole second in playTimeSeconds.
		int playTimer = 0;
		int frameDelta = 50;
		hudDirty = true;
		// lastState is kept from the ended thread, so a state switched to in its last frame (21 from
		// requestExit) still runs its entry code on the first frame.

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
							swapImage = null;
							frameImage = null;

							if (freeMemoryOnLevelLoad) {
								swapImage = null;
								frameImage = null;
								backgroundImage = null;
								swapGraphics = null;
								frameGraphics = null;
								spriteImages = null;
								icons = null;
								sfxData = null;
								clickSound = null;
								frameSets = null;
								frameData = null;
								frameDataCount = 0;
								tileImages = null;
								scriptStreams = null;
								prefabLayouts = null;
								prefabSheet = null;
								cellOffsets = null;
							}

							collectGarbage();

							// On false no state change is made here, so the same load is attempted
							// again next frame.
							if (loadLevel(activeLevel, 0, gameState == 11)) {
								queueLength = 0;
								queueMessage(2, 1, 3, 8, 10, -1, -1, 0);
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

							updateScroll(frameDelta);

							// Expire timed cache entries
							for (short slot = 0; cacheEntryCount > 0 && slot < CACHE_SIZE; slot++) {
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

							if (levelUpEffectTimer >= 0) {
								// Counts down by 20 per frame, not by frame time: a value of 100
								// drops below zero on the fifth frame.
								levelUpEffectTimer -= 20;
								// The point hint fires once, when the countdown passes below zero,
								// and only at level 1 with unspent points (property 65 holds
								// statPoints).
								if (levelUpEffectTimer < 0
										&& level == 1
										&& getProperty(playerSprite, 65) > 0)
									showMessage(playerSprite, 32, -1, 1);
							}

							// Text fade
							if (titleY > 0) {
								if (titleHideDelay > 0) {
									titleHideDelay -= frameDelta;
								} else {
									titleY--;
									hudDirty = true;
									// Steps below frameInsetY need a full repaint, not just a screen
									// redraw.
									if (titleY < frameInsetY) {
										repaintNeeded = true;

										// Free text buffers once the text is gone
										if (titleY < 0) {
											titleLayout = null;
											titleText = null;
										}
									}
								}
							}

							if (playerRemoved) {
								// Free screen buffers
								swapImage = null;
								frameImage = null;
								swapGraphics = null;
								frameGraphics = null;
								collectGarbage();

								nextState = 21;
								gameInProgress = false;
								playerRemoved = false;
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
									swapImage = null;
									frameImage = null;
									swapGraphics = null;
									frameGraphics = null;
									tileImages = null;
									prefabSheet = null;
									collectGarbage();
								}

								backgroundImage = loadImage(5);

								hudDirty = true;
								scrollOffset = 0;
								scrollMax = 0;
								menuLayout = null;
								dialogMode = 0;
								footerHeight = 20;
								footerHideDelay = 1500;
							}

							if (updateMenuState()) {
								keyAction = -1;
								actionPressed = false;
								if (hudDirty) {
									repaintNow();
								}
								break;
							}

							// Count items and select the first one if nothing is selected
							int itemCount = 0;
							// Player property 66 is the inventory size, and properties 67 onward
							// are its cells, with -1 marking an empty cell. selectedCell holds the
							// property index, not the cell number.
							short invSize = getProperty(playerSprite, 66);

							for (short slot = 67; slot < 67 + getProperty(playerSprite, 66); slot++) {
								if (getProperty(playerSprite, slot) != -1) {
									itemCount++;
									if (selectedCell == -1)
										selectedCell = slot;
								}
							}

							if (keyAction != -1) {
								idleTime = 0L;
								hudDirty = true;
							}

							if (selectedCell != -1) {
								short slot = (short) (selectedCell - 67);
								int step = 1;

								// Keys 0 to 3 move left, right, up and down. Up and down jump one
								// row of inventoryColumns cells, and step is the direction used to skip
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
										slot -= inventoryColumns;
										break;
									case 3:
										slot += inventoryColumns;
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
									while (getProperty(playerSprite, 67 + slot) == -1) {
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
										panelX = (screenWidth >> 1)
												- ((invSize < inventoryColumns ? invSize : inventoryColumns) * (inventoryCellSize + 2) >> 1);
										// The grid is centred, and its width is min(size, columns)
										// cells of inventoryCellSize + 2 pixels. Example at width 176 with
										// 5 columns of 17 pixels: the grid starts at 88 - 47 = 41,
										// so cell 7 (column 2, row 1) anchors the dialog at x 79
										// and y 45 + 19 + 19 = 83.
										panelX += slot % inventoryColumns * (inventoryCellSize + 2);
										panelY = inventoryTop + slot / inventoryColumns * (inventoryCellSize + 2);
										panelY += inventoryCellSize + 2;

										dialogMode = 3;
										dialogItemProperty = selectedCell;
										hudDirty = true;
									}

									actionPressed = false;

									// Action with nothing selected returns to the running game.
									if (selectedCell == -1) {
										nextState = 1;
									}
								} else if (backPressed) {
									backPressed = false;
									hudDirty = true;

									if (selectedCell == -1)
										queueMessage(-1, 1, 0, 3, 1, 0, -1, 0);

									// Swap the selected item with the equipped one
									short item;
									short equipSlot;
									// Property 33 of an item is its equipment slot, and -1 leaves
									// the item in place. Property 24 is its required level.
									// Equipped items sit in player properties 77 onward.
									if ((equipSlot = getProperty(item = getProperty(playerSprite, selectedCell), 33)) != -1) {
										// The break leaves the whole state case, skipping this
										// frame's repaint.
										if (getProperty(item, 24) > level)
											break;
										// The equipped item moves into the selected cell. Its
										// stats are removed and the new item's stats are added.
										final short displaced = getProperty(playerSprite, 77 + equipSlot);
										storeProperty(playerSprite, 77 + equipSlot, item);
										storeProperty(playerSprite, selectedCell, displaced);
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

							if (hudDirty) {
								repaintNow();
								// The hint is marked before it is shown, so it appears only while
								// unmarked, on the first drawing of this screen.
								if (!testBit(2039)) {
									setBit(2039, true);
									runTextScreen(getText(27),
											screenWidth >> 1, 6, screenWidth - 12,
											-1, 9, 1, false, false, 2);
								}
							}
							break;
						}

						// Equipment
						case 3:
							if (gameState != lastState) {
								selectedEquipSlot = 0;
								scrollOffset = 0;
								scrollMax = 0;
								menuLayout = null;
								dialogMode = 0;
								hudDirty = true;
								footerHeight = 20;
								footerHideDelay = 1500;
							}

							if (updateMenuState()) {
								keyAction = -1;
								actionPressed = false;
								if (hudDirty) {
									repaintNow();
								}
								break;
							}

							if (keyAction != -1) {
								hudDirty = true;
								idleTime = 0L;

								// Left and up select the previous slot, right and down the next.
								switch (keyAction) {
									case 0:
										selectedEquipSlot--;
										break;
									case 1:
										selectedEquipSlot++;
										break;
									case 2:
										selectedEquipSlot--;
										break;
									case 3:
										selectedEquipSlot++;
										break;
									default:
										break;
								}

								keyAction = -1;
							}

							// Wrapping adds or removes the slot count once and is skipped while
							// equipSlotPositions is null.
							if (equipSlotPositions != null) {
								if (selectedEquipSlot < 0)
									selectedEquipSlot += equipSlotPositions.length;
								else if (selectedEquipSlot >= equipSlotPositions.length)
									selectedEquipSlot -= equipSlotPositions.length;
							}

							if (actionPressed) {
								hudDirty = true;
								short item;
								if ((item = getProperty(playerSprite, 77 + selectedEquipSlot)) != -1) {
									// Entries of equipSlotPositions are packed x << 16 | y. Example:
									// 0x00280032 gives x 40 and y 50, so the dialog sits at 41, 69
									// with 17-pixel cells.
									panelX = (equipSlotPositions[selectedEquipSlot] >> 16) + 1;
									panelY = (equipSlotPositions[selectedEquipSlot] & 0xffff) + inventoryCellSize + 2;
									dialogMode = 3;
									dialogItemProperty = 77 + selectedEquipSlot;
								}
								actionPressed = false;
								// Action on an empty slot returns to the running game.
								if (item == -1) {
									nextState = 1;
								}
							}

							if (hudDirty) {
								repaintNow();
								if (!testBit(2037)) {
									setBit(2037, true);
									runTextScreen(getText(25),
											screenWidth >> 1, 6, screenWidth - 12,
											-1, 9, 1, false, false, 2);
								}
							}
							break;

						// Character stats
						case 4: {
							if (gameState != lastState) {
								statsChoice = 0;
								scrollOffset = 0;
								scrollMax = 0;
								menuLayout = null;
								dialogMode = 0;
								hudDirty = true;
								footerHeight = 20;
								footerHideDelay = 1500;
								// Coming from the equipment screen keeps the current background
								// image.
								if (lastState != 3) {
									if (freeMemoryInventory) {
										swapImage = null;
										frameImage = null;
										backgroundImage = null;
										swapGraphics = null;
										frameGraphics = null;
										tileImages = null;
										collectGarbage();
									}

									backgroundImage = loadImage(5);
								}
							}

							if (keyAction != -1) {
								hudDirty = true;
							}

							// Entries 0 to 9 form two columns, even on the left and odd on the
							// right. Left and right step by 1, up and down by 2, and left from 9
							// lands on 7.
							switch (keyAction) {
								case 0:
									if (statsChoice == 9) {
										statsChoice = 7;
										break;
									}
									statsChoice--;
									break;
								case 1:
									statsChoice++;
									break;
								case 2:
									statsChoice -= 2;
									break;
								case 3:
									statsChoice += 2;
									break;
								default:
									break;
							}

							keyAction = -1;

							// Wrapping adds or removes 10 once; entry 8 is then skipped by moving
							// to 9.
							if (statsChoice < 0)
								statsChoice += 10;
							else if (statsChoice >= 10)
								statsChoice -= 10;

							// Entry 8 does not exist
							if (statsChoice == 8)
								statsChoice++;

							int statIndex = 0;
							if (actionPressed) {
								hudDirty = true;

								// Even entries raise a stat by 2 at a cost of 2 points. With no
								// points left they do nothing.
								if ((statsChoice & 1) == 0 && statPoints > 0) {
									// Spend two points on a stat
									switch (statsChoice) {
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

									short statValue = getProperty(playerSprite, statIndex);

									int[] totalStats;
									snapshotStats(totalStats = new int[4]);

									int playerLevel = level;
									// A stat may only be raised while it stays below the limit for the player's level
									if (statsChoice == 0) {
										// The limit is the level below level 5, and 2 * level - 4
										// from level 5 on; the shift applies after the
										// subtraction. Example at level 6 the limit is 8: a total
										// of 30 on entry 0 gives (30 - 16) >> 1 = 7, so the stat
										// may still be raised. Other stats use an offset of 4.
										if (totalStats[0] - 16 >> 1 < (playerLevel < 5 ? playerLevel : (playerLevel << 1) - 4)) {
											storeProperty(playerSprite, statIndex, statValue + 2);
											// Entry 0 also adds 2 to playerMaxHp and playerHp, and
											// playerHp is stored in property 26.
											playerMaxHp += 2;
											playerHp += 2;
											storeProperty(playerSprite, 26, playerHp);
										} else
											statValue = 0;
									} else if (totalStats[statsChoice >> 1] - 4 >> 1 < (playerLevel < 5 ? playerLevel : (playerLevel << 1) - 4)) {
										storeProperty(playerSprite, statIndex, statValue + 2);
									} else
										statValue = 0;

									// A statValue of 0 marks a refused raise: text 28 is shown and
									// no points are spent.
									if (statValue == 0) {
										runTextScreen(getText(28),
												screenWidth >> 1, 5, screenWidth - 10,
												-1, 9, 1, false, false, 2);
									} else {
										statPoints -= 2;
										storeProperty(playerSprite, 65, statPoints);
									}
								} else if ((statsChoice & 1) == 1) {
									String text = "";
									switch (statsChoice) {
										case 1:
											text = getText(84);
											break;
										case 3:
											text = getText(85);
											break;
										case 5:
											text = getText(86);
											break;
										case 7:
											text = getText(83);
											break;
										case 9:
											text = getText(82);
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

							if (hudDirty) {
								repaintNow();
								if (!testBit(2038)) {
									setBit(2038, true);
									runTextScreen(getText(57),
											screenWidth >> 1, 6, screenWidth - 12,
											-1, 9, 1, false, false, 2);
								}
							}
							break;
						}

						// World map
						case 5:
							if (gameState != lastState) {
								hudDirty = true;
								footerHeight = 20;
								footerHideDelay = 1500;
								titleHideDelay = 1500;
								// The map text and the completion bit both use the map index
								// activeLevel * 2 + roomId. titleLayout[6] gives the number of fade
								// steps.
								titleText = getText(197 + activeLevel * 2 + roomId).toCharArray();
								titleLayout = wrapText(titleText, '\0', screenWidth - 10, screenWidth, 0);
								titleY = titleLayout[6];

								scrollY = 0;
								scrollX = 0;
								previousScrollY = -1;
								previousScrollX = -1;

								// drawing is true only during this repaint.
								drawing = true;
								repaintNow();
								drawing = false;
							}

							if (keyAction != -1) {
								hudDirty = true;
								idleTime = 0L;
								// Example with a 176-pixel width and border 20: stepX is 544, so a
								// horizontal move is 272 and a diagonal also moves 136 vertically.
								int stepX = (screenWidth - (border << 1)) * 4;
								int stepY = (screenHeight - (border << 1)) * 4;

								// Redraw the whole map if the current map is already completed
								int mapBit = 1 << activeLevel * 2 + roomId;
								short completed;
								// Property 90 holds one completion bit per map, and -1 counts as
								// none completed.
								if ((completed = getProperty(playerSprite, 90)) == -1)
									completed = 0;
								if ((completed & mapBit) != 0) {
									drawing = true;
									repaintNow();
									drawing = false;
								}

								switch (keyAction) {
									case 0:
										previousScrollX = scrollX;
										scrollX -= stepX >> 1;
										break;
									case 1:
										previousScrollX = scrollX;
										scrollX += stepX >> 1;
										break;
									case 2:
										previousScrollY = scrollY;
										scrollY -= stepY >> 1;
										break;
									case 3:
										previousScrollY = scrollY;
										scrollY += stepY >> 1;
										break;
									case 4:
										previousScrollY = scrollY;
										previousScrollX = scrollX;
										scrollY -= stepX >> 2;
										scrollX -= stepX >> 1;
										break;
									case 5:
										previousScrollY = scrollY;
										previousScrollX = scrollX;
										scrollY -= stepX >> 2;
										scrollX += stepX >> 1;
										break;
									case 6:
										previousScrollY = scrollY;
										previousScrollX = scrollX;
										scrollY += stepX >> 2;
										scrollX -= stepX >> 1;
										break;
									case 7:
										previousScrollY = scrollY;
										previousScrollX = scrollX;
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

							// Text 35 is shown again on every frame in which waitKey is 8.
							if (waitKey == Canvas.FIRE)
								runTextScreen(getText(35), screenWidth >> 1, 6, screenWidth - 12, -1, 9, 1, true, false, 2);

							if (hudDirty) {
								repaintNow();
								if (!testBit(2036)) {
									setBit(2036, true);
									runTextScreen(getText(34), screenWidth >> 1, 6, screenWidth - 12, -1, 9, 1, false, false, 2);
									runTextScreen(getText(35), screenWidth >> 1, 6, screenWidth - 12, -1, 9, 1, false, false, 2);
								}
							}
							break;

						case 6:
							pauseAndYield();
							break;

						// After saving
						case 7:
							if (stateAfterSave == 1) {
								// With inPlay set, the running game is resumed as it is. Otherwise
								// the level is started through beginLevel(true).
								if (inPlay) {
									nextState = 1;
									break;
								}
								beginLevel(true);
								break;
							}
							nextState = stateAfterSave;
							break;

						// New game
						case 8:
							backgroundColor = 0;
							gameInProgress = true;
							playerRemoved = false;
							gameOver = false;
							activeLevel = 0;
							currentDataSet = 0;
							roomId = 0;
							openResourceType = -1;
							globalVars = new short[256];
							flagBits = new byte[256];
							spriteData[playerSprite] = null;
							playTimer = 0;
							playTimeSeconds = 0;
							focusId = -1;

							// Answer 0 to question 90 marks hint 1996 as seen.
							if (0 == showSelectionMenu(getText(90), null, 2, palette[1]))
								setBit(1996, true);

							propertySlotMaps = null;
							screenMode = 0;
							firstLaunch = true;
							showHint(0);
							saveGame(3);
							break;

						// Resource loading
						case 9:
							playerRemoved = false;
							gameOver = false;
							gameInProgress = false;

							setSeeds(1234457689, (int) System.currentTimeMillis(), 700020007);

							healthBarImage = Image.createImage("/healthbar.png");
							xpBarImage = Image.createImage("/expbar.png");
							fullIcon = Image.createImage("/circY.png");
							positiveIcon = Image.createImage("/circG.png");
							negativeIcon = Image.createImage("/circR.png");
							iconSize = fullIcon.getHeight();
							arrowImage = Image.createImage("/arrow.png");
							questionImage = Image.createImage("/question.png");
							levelUpImage = Image.createImage("/levelup.png");
							bossIconsImage = Image.createImage("/bossicons.png");
							bodyImage = Image.createImage("/body.png");
							burnIconImage = Image.createImage("/inv_burn.png");

							arrowHeight = arrowImage.getHeight();
							arrowWidth = arrowImage.getWidth();
							levelUpIconWidth = levelUpImage.getWidth();
							expBarWidth = xpBarImage.getWidth();

							font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, smallFontSize);
							smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, fontSize);

							levelLabel = "10";

							loadPrefs();

							updateViewSize();

							cacheEntryCount = 0;
							objectTemplates = null;
							for (int i = 0; cacheEntryCount > 0 && i < CACHE_SIZE; i++)
								cacheIds[i] = -1;

							// Map size in 16-pixel cells; for example, 240 pixels give 15 cells.
							mapWidthCells = (short) (mapWidth >> 4);
							mapHeightCells = (short) (mapHeight >> 4);

							nextState = 21;
							break;

						case 10:
							updateMessages(frameDelta);
							break;

						// Exit
						case 12:
							// Clearing gameThread ends both loops after this frame's state switch
							// and sleep.
							gameThread = null;
							midlet.exit();
							break;

						// Continue or start a game
						case 13:
							// A started session that has not ended is resumed. Otherwise the
							// session flags are reset for a new one.
							if (gameInProgress && !gameOver) {
								messageAwaitingDraw = 1;
								queueLength = 0;
								restoreState(true);
								beginLevel(true);
								break;
							}
							gameInProgress = true;
							gameOver = false;
							screenMode = 0;
							showHint(11);
							break;

						// Startup
						case 14: {
							openResourceType = -1;
							initFonts(4);
							loadTiles(activeLevel, -1, -2);
							capabilityFlags &= ~8;
							capabilityFlags &= ~4;
							// -3 is ~2: the vibration entry (bit value 2) is hidden when vibrate
							// reports that vibration can not be controlled, as CAPABILITYVIBRA does.
							// A zero duration starts no vibration.
							capabilityFlags &= display.vibrate(0) ? 255 : -3;
							frameInsetY = 0;
							frameInsetX = 0;
							backlightEnabled = true;
							textSpeed = 1;
							vibrationEnabled = true;
							cheatEnabled = false;
							loadConfig();
							setFullScreenMode(fullScreen);
							updateViewSize();
							soundRequested = 0 == showSelectionMenu(getText(92), null, 2, palette[1]);
							// Music is switched on only with answer 0 and bit 0 of capabilityFlags
							// set.
							audioEnabled = soundRequested && (capabilityFlags & 1) != 0;
							queueMessage(2, 4000, 1, 6, 9, -1, -1, 0);
							break;
						}

						// Help
						case 15:
							if (gameState != lastState) {
								runTextScreen(getText(19),
										screenWidth >> 1, screenHeight >> 1,
										screenWidth - 10, -1, 41, 1, false, false, 2);
							}
							nextState = 21;
							keyAction = -1;
							break;

						// About
						case 17:
							if (gameState != lastState) {
								// Insert the version at the ":v:" marker
								String s = getText(0);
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
										screenHeight >> 1, screenWidth - 10,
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
									menuSelection = 0;
								}
								if (freeMemoryInventory) {
									backgroundImage = null;
									swapImage = null;
									frameImage = null;
									swapGraphics = null;
									frameGraphics = null;
									tileImages = null;
									prefabSheet = null;
									collectGarbage();
								}
								menuMode = 0;
								forceScreenMode(1);
								if (menuLayout != null) {
									menuLayout = null;
									currentText = null;
								}
								if (lastState == 1 || lastState == 9) {
									playMenuMusic();
								}
								buildMenu();
								scrollMenuToSelection();
								loadProgress = 0;
								drawing = true;
								repaintNow();
								// The screen buffers are freed once the menu has been drawn.
								swapImage = null;
								frameImage = null;
								swapGraphics = null;
								frameGraphics = null;
								collectGarbage();
								// -1 means no earlier selection. Otherwise the cursor from the
								// last visit is restored in the layout, after the first drawing.
								if (menuSelection != -1) {
									menuLayout[8] = menuSelection;
								} else {
									menuSelection = 0;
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
										menuSelection--;
										break;
									case 3:
										menuSelection++;
										break;
									default:
										break;
								}
								if (menuSelection < 0) {
									menuSelection += menuLayout[0];
								}
								if (menuSelection >= menuLayout[0]) {
									menuSelection = 0;
								}
								menuLayout[8] = menuSelection;
								keyAction = -1;

								// Change an option
								if (menuMode != 0 && (direction != -1 || actionPressed)) {
									// On the options page, action alone counts as right.
									if (direction == -1 && actionPressed) {
										direction = 2;
									}
									switch (menuActions[menuSelection]) {
										case 21:
											audioEnabled = !audioEnabled;
											if (audioEnabled) {
												playMenuMusic();
												break;
											}
											stopMusic();
											break;
										case 22:
											vibrationEnabled = !vibrationEnabled;
											break;
										case 23:
											backlightEnabled = !backlightEnabled;
											break;
										case 24:
											// Speed cycles through 0, 1 and 2 in both directions.
											// Example: setting 2 gives wordDelay 250 and
											// pageBaseDelay 750.
											textSpeed += direction == 1 ? -1 : 1;
											if (textSpeed < 0) {
												textSpeed = 2;
											}
											if (textSpeed > 2) {
												textSpeed = 0;
											}
											pageBaseDelay = 3 * textSpeedDelays[textSpeed];
											wordDelay = textSpeedDelays[textSpeed];
											break;
										case 25:
											// Brightness moves in steps of 8 between frameWidthMin
											// and 32. Going below 0 wraps to 32, and going above
											// 32 falls to frameWidthMin. Example with frameWidthMin 8:
											// 32 plus 8 gives 40, which becomes 8.
											frameInsetY += direction == 1 ? -8 : 8;
											if (frameInsetY >> 3 < 0) {
												frameInsetY = 32;
											}
											if (frameInsetY >> 3 > 4 || frameInsetY < frameWidthMin) {
												frameInsetY = frameWidthMin;
											}
											updateViewSize();
											break;
										case 26:
											cheatEnabled = !cheatEnabled;
											break;
										default:
											break;
									}
									buildMenu();
									menuLayout[8] = menuSelection;
								}
								repaintNow();
							}

							if (actionPressed) {
								actionPressed = false;
								pendingMenuItem = (byte) menuLayout[8];
							}

							if (pendingMenuItem > -1) {
								if (menuMode == 1) {
									// Leave the options page
									if (menuActions[menuSelection] == 29) {
										savePrefs();
										// menuMode is 1 here, so the cursor starts at 2, or at 1
										// when the first entry's action is not 11.
										menuSelection = menuMode == 1 ? 2 : 3;
										menuMode = 0;
										buildMenu();
										if (menuActions[0] != 11) {
											menuSelection--;
										}
										menuLayout[8] = menuSelection;
										pendingMenuItem = -1;
										repaintNow();
									}
								} else {
									closeMenu();
									// The target is set before the checks below, so the options
									// entry (action 13) also sets nextState from menuTargetStates.
									nextState = menuTargetStates[pendingMenuItem];
									if (menuActions[menuSelection] == 13) {
										menuMode = 1;
										buildMenu();
										menuLayout[8] = menuSelection = 0;
										repaintNow();
									}
									// A new game over a saved one needs confirmation, and answer 1
									// to question 91 keeps the main menu. The canvas is then made
									// current again if it is not.
									if (nextState == 8) {
										// Ask before a new game replaces the saved one
										if (hasSave && isSoundEnabled
												&& 1 == showSelectionMenu(getText(91), null, 2, palette[1])) {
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

						// Entering the game stops the music and frees the background and the loading
						// screen's text and layout, whose box would stay over the HUD; the screen fade
						// runs only while firstLaunch is set.
						if (gameState == 1) {
							stopMusic();

							if (firstLaunch) {
								footerHeight = 20;
								footerHideDelay = 1500;
							}
							backgroundImage = null;
							currentText = null;
							currentLayout = null;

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

					if (inputLockTime > 0)
						inputLockTime -= frameDelta;

					// Idle time on the inventory screens while no dialog is open
					if ((gameState == 2 || gameState == 3) && dialogMode == 0) {
						// hudDirty is set once, on the frame where idle time passes 1000 ms, so
						// the screen redraws then. Example: 980 plus 50 crosses the limit.
						if (idleTime <= 1000L && idleTime + frameDelta > 1000L) {
							hudDirty = true;
						}
						idleTime += frameDelta;
					}

					if (focusId != -1) {
						if (pulseTimer > 0)
							pulseTimer -= frameDelta;

						// Once the timer is spent, activateGroup runs on every frame until focusId
						// is -1.
						if (pulseTimer <= 0)
							activateGroup(focusId);

						hudDirty = true;
					}

					if (flashTimer > 0) {
						flashTimer -= frameDelta;
						hudDirty = true;
						if (flashTimer <= 0) {
							repaintNeeded = true;
						}
					}

					if (pointsFlashTimer > 0) {
						pointsFlashTimer -= frameDelta;
						hudDirty = true;
						if (pointsFlashTimer <= 0) {
							repaintNeeded = true;
						}
					}

					// Screen fade
					if (footerHeight > 0) {
						if (footerHideDelay > 0) {
							footerHideDelay -= frameDelta;
						} else {
							footerHeight--;
							hudDirty = true;
							// As with the text fade, steps below frameInsetY force a full repaint.
							if (footerHeight < frameInsetY) {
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
						playTimeSeconds++;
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

	// Recomputes the view and buffer sizes from the screen size
	private static void updateViewSize() {
		screenWidth = (short) (forcedWidth > 0 ? forcedWidth : instance.getWidth());
		// Rounds the width down to a multiple of 16 before taking off both margins. For example,
		// width 180 with frameInsetX 0 gives 176, and the 4 pixels left over add tileSize.
		mapWidth = (short) ((screenWidth & ~0xf) - (frameInsetX << 1));
		if (screenWidth - (frameInsetX << 1) - mapWidth > 0) {
			mapWidth += tileSize;
		}
		screenHeight = (short) (forcedHeight > 0 ? forcedHeight : instance.getHeight());
		mapHeight = (short) ((screenHeight & ~0xf) - (frameInsetY << 1));
		if (screenHeight - (frameInsetY << 1) - mapHeight > 0) {
			mapHeight += tileSize;
		}
		mapWidthCells = (short) (mapWidth >> 4);
		mapHeightCells = (short) (mapHeight >> 4);
		frameWidth = mapWidth + (tileSize << 1);
		frameHeight = mapHeight + (tileSize << 1);
		boxWidth = mapWidth;
		boxHeight = mapHeight;
		if (boxWidth > mapPixelWidth) {
			boxWidth = mapPixelWidth;
		}
		if (boxHeight > mapPixelHeight) {
			boxHeight = mapPixelHeight;
		}
		halfClipWidth = (short) (boxWidth >> 1);
		halfClipHeight = (short) (boxHeight >> 1);
		if (globalVars != null) {
			globalVars[230] = mapWidth;
			globalVars[231] = mapHeight;
		}
		mapBufferDirty = true;
	}

	// Advances the message queue by the elapsed time
	private static void updateMessages(int elapsed) {
		// While a message is shown and no skip is pending, the timer does not run. Only a skip
		// ends the message.
		if (messageAwaitingDraw != 0 && !actionPressed) {
			repaintNow();
			return;
		}
		int expired = 0;
		messageTimeLeft -= elapsed;
		// On expiry the timer is reset to 30000, so a head message queued without a new duration
		// still runs out.
		if (messageTimeLeft < 0) {
			messageTimeLeft = 30000;
			expired = 1;
		}
		if (actionPressed) {
			expired = 1;
			actionPressed = false;
		}
		if (expired != 0) {
			messageAwaitingDraw = 0;
			repaintNow();
			// Types 1 and 7 use the overlay, and the others hold an image that is released here.
			switch (messageType) {
				case 1:
				case 7:
					busy = false;
					break;
				default:
					backgroundImage = null;
					collectGarbage();
					break;
			}
			// Drops the head of the queue by shifting every parallel array down one. All seven
			// arrays must move together.
			for (int index = 0; index < queueLength - 1; index++) {
				queueImageIds[index] = queueImageIds[index + 1];
				queueKinds[index] = queueKinds[index + 1];
				queueDurations[index] = queueDurations[index + 1];
				queueAux[index] = queueAux[index + 1];
				queueArg7[index] = queueArg7[index + 1];
				queueArg8[index] = queueArg8[index + 1];
				queueMessageTypes[index] = queueMessageTypes[index + 1];
			}
			queueLength--;
			if (queueLength > 0) {
				backgroundImage = loadImage(queueImageIds[0]);
				messageTimeLeft = queueDurations[0];
				messageType = queueMessageTypes[0];
				messageAwaitingDraw = 1;
			}
			if (queueLength == 0) {
				messageAwaitingDraw = 0;
				queueLength = 0;
				switch (messageType) {
					case 1:
					case 7:
						busy = false;
						break;
					case 2:
					case 6:
						break;
					default:
						backgroundImage = null;
						collectGarbage();
						break;
				}
				// Once the queue is empty, the state saved before the messages is restored.
				nextState = queueReturnState;
				messageType = -1;
			}
		} else {
			repaintNow();
			try {
				Thread.sleep(50L);
			} catch (Exception e) {}
		}
	}

	// Counts the level records in resource 2
	private static int countLevels(int dataSet) {
		int size = getResourceCount(2);
		int count = 0;
		// Each record spans its first byte plus 2. A first byte of 10 puts the next record 12
		// further on.
		for (int offset = 0; offset < size; offset += (readResourceEntry(2, offset, dataSet)[0] & 0xff) + 2) {
			count++;
		}
		return count;
	}

	private static boolean loadLevel(int level, int dataSet, boolean restore) {
		try {
			if (restore) {
				globalVars = new short[256];
				flagBits = new byte[256];
				byte[] save;
				if ((save = readGameRecord()) == null) {
					return false;
				}
				// Save layout: byte 1 is the level, byte 2 the room and byte 3 the data set. These
				// override the arguments.
				activeLevel = level = save[1] & 0xff;
				roomId = save[2];
				currentDataSet = dataSet = save[3] & 0xff;
			}
			backgroundImage = null;
			gameState = 0;
			messageType = 8;
			groupIds = new short[INITIAL_GROUP_CAPACITY];
			groupMembers = new int[INITIAL_GROUP_CAPACITY][];
			short[][] carried = null;
			spriteCount = 0;
			if (spriteData[playerSprite] != null) {
				addToGroup(playerSprite, 1);
				spriteStatusFlags[playerSprite] |= 4;
				spriteCount++;
				// Keep the items held in the player's slots 67..82
				carried = new short[16][];
				for (int prop = 67; prop <= 82; prop++) {
					short item;
					if ((item = getProperty(playerSprite, prop)) >= 0) {
						int count = getPropertyKeyLimit(item);
						int slot = prop - 67;
						carried[slot] = new short[count + 1];
						for (int j = 0; j <= count; j++) {
							carried[slot][j] = getProperty(item, j);
						}
					}
					setProperty(playerSprite, prop, -1);
				}
				// Starts at 1, so slot 0 survives.
				for (int obj = 1; obj < spriteCapacity; obj++) {
					spriteData[obj] = null;
					spriteStatusFlags[obj] = 0;
				}
			} else {
				for (int obj = 0; obj < spriteCapacity; obj++) {
					spriteData[obj] = null;
					spriteStatusFlags[obj] = 0;
				}
				loadObjectTemplates(dataSet);
				loadProgress = 5;
				repaintNow();
				loadFrameSets(dataSet);
				loadProgress = 10;
				repaintNow();
				playerSprite = allocateSprite(256, 0, 0, 0);
				spriteStatusFlags[playerSprite] |= 4;
				objectTemplates = null;
				frameSets = null;
				frameData = null;
				frameDataCount = 0;
				collectGarbage();
				globalVars[234] = (short) playerSprite;
				setProperty(playerSprite, 24, -1);
				advanceLevel(true);
			}
			globalVars[230] = mapWidth;
			globalVars[231] = mapHeight;
			collectGarbage();
			int offset = 0;
			int savedState = gameState;
			loadProgress = 20;
			repaintNow();
			loadResource(2);
			levelCount = countLevels(dataSet);
			for (int skipped = 0; skipped < level; skipped++) {
				offset += (readResourceEntry(2, offset, dataSet)[0] & 0xff) + 2;
			}
			chunkOffset = offset;
			byte[] header;
			if ((header = readResourceEntry(2, offset, dataSet)) == null) {
				return false;
			}
			chunkCount = header[0];
			// Holds one block per room plus a final script block, run at offset 0 once the level
			// has loaded.
			tileData = new byte[chunkCount + 1][];
			for (int block = 1; block <= chunkCount + 1; block++) {
				tileData[block - 1] = readResourceEntry(2, chunkOffset + block, dataSet);
				Thread.yield();
				collectGarbage();
				// Progress runs from 20 to 50. With 3 rooms, the four blocks give 27, 35, 42 and
				// 50.
				loadProgress = 20 + 30 * block / (chunkCount + 1);
				repaintNow();
			}
			clearEffects();
			collectGarbage();
			loadLevelAssets(level, dataSet);
			loadProgress = 100;
			repaintNow();
			collectGarbage();
			runWithState(tileData[tileData.length - 1], 0);
			if (restore) {
				loadGame(false);
				collectGarbage();
			} else if (carried != null) {
				for (int slot = 0; slot < carried.length; slot++) {
					if (carried[slot] != null) {
						short item = allocateSprite(carried[slot][0], carried[slot][3], carried[slot][4], carried[slot][5]);
						for (int j = 0; j < carried[slot].length; j++) {
							storeProperty(item, j, carried[slot][j]);
						}
						setProperty(playerSprite, 67 + slot, item);
					}
				}
			}
			if (chunkCount > 0) {
				int entry;
				// A fresh start in room 0 uses the room's start position. Otherwise entry -2 keeps
				// the player where it is.
				if (roomId == 0 && !restore) {
					savedStartPosition[0] = -1;
					entry = -1;
				} else {
					entry = -2;
				}
				enterRoom(roomId, entry, false, -1, -1);
			}
			gameState = savedState;
			// Holds the loader until the hint has timed out or is skipped.
			while (hintTimeLeft > 0 && !actionPressed) {
				repaintNow();
				try {
					Thread.sleep(50L);
				} catch (Exception e) {}
				Thread.yield();
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	// Picks a random hint and lays out its title and three lines
	private static void showHint(int returnState) {
		queueLength = 0;
		messageAwaitingDraw = 0;
		loadProgress = 0;
		lastFrameTime = System.currentTimeMillis();
		// The shift binds looser than the addition, so the high nibble is random(3) + 1 (the first
		// body line) and the low nibble picks the hint.
		animFrame = randomBelow(3) + 1 << 4;
		animFrame += randomBelow(12);
		hintTimeLeft = 6000;
		hintTextPending = true;
		// String ids are grouped in fours per hint: 264 + hint * 4 is the title, and +1 to +3 are
		// its body lines.
		currentText = getText(264 + ((animFrame & 0xf) << 2)).toCharArray();
		currentLayout = wrapText(currentText, '\0', screenWidth - 10, 100, 3);
		int firstLine = animFrame >> 4;
		String oneLine = new StringBuffer().append("- ").append(getText(264 + ((animFrame & 0xf) << 2) + firstLine)).toString();
		String oneLineSep;
		// Screens at least 170 high that are not compact get a doubled separator between lines.
		if (screenHeight >= 170 && !compactMode) {
			oneLineSep = new StringBuffer().append(oneLine).append("\\\\- ").toString();
		} else {
			oneLineSep = new StringBuffer().append(oneLine).append("\\- ").toString();
		}
		// The body lines rotate through 1..3 from firstLine. Starting at 2 gives the order 2, 3,
		// 1.
		int secondLine = firstLine == 3 ? 1 : firstLine + 1;
		String twoLines = new StringBuffer().append(oneLineSep).append(getText(264 + ((animFrame & 0xf) << 2) + secondLine)).toString();
		String twoLinesSep;
		if (screenHeight >= 170 && !compactMode) {
			twoLinesSep = new StringBuffer().append(twoLines).append("\\\\- ").toString();
		} else {
			twoLinesSep = new StringBuffer().append(twoLines).append("\\- ").toString();
		}
		int thirdLine = secondLine == 3 ? 1 : secondLine + 1;
		bodyText = new StringBuffer().append(twoLinesSep).append(getText(264 + ((animFrame & 0xf) << 2) + thirdLine)).toString().toCharArray();
		bodyLayout = wrapText(bodyText, '\0', screenWidth - 10, screenHeight - 10, 3);
		if (returnState == 11 || returnState == 0) {
			queueMessage(0, 1000, 1, 1, returnState, 0, -1, 0);
		}
	}

	private static void enterRoom(int room, int entry, boolean fade, int x, int y) {
		// These two values are cleared while the room is built and put back at the end.
		short savedGlobal = globalVars[235];
		int savedEntryPoint = currentSprite;
		globalVars[235] = -1;
		currentSprite = -1;
		clearEffects();
		if (room != roomId) {
			// A room change first plays a queued transition and blocks here until it ends, then
			// drops any queued messages.
			queueMessage(-1, 1, 3, 3, 1, -1, -1, 0);
			while (messageAwaitingDraw != 0) {
				mapBufferDirty = true;
				updateMessages(50);
				try {
					Thread.sleep(20L);
				} catch (Exception e) {}
			}
			queueLength = 0;
		}
		if (room >= 0 && room < chunkCount) {
			stopMusic();
			if (fade) {
				drawing = true;
				repaintNow();
			}
			roomData = null;
			if (fade) {
				playSound(0);
			}
			roomData = tileData[room];
			roomDataLength = roomData.length;
			collectGarbage();
			int changed = 0;
			if (room != roomId) {
				changed = 1;
				// Exit script of the room being left
				runWithState(tileData[tileData.length - 1], ((roomId << 1) + 2) * 5);
				for (int obj = spriteCapacity - 1; obj >= 0; obj--) {
					// Only objects in the room being left, without flag 4, get property 60 set.
					// Flag 4 marks the player, which crosses rooms.
					if (spriteData[obj] != null && spriteData[obj].length > 0 && (spriteStatusFlags[obj] & 4) == 0 && getProperty(obj, 3) == roomId) {
						storeProperty(obj, 60, 1000);
					}
					releaseSprite(obj);
				}
				collectGarbage();
			}
			// Room header: little-endian size, start position, direction and block table offset
			mapColumns = (short) ((roomData[0] & 0xff) + ((roomData[1] & 0xff) << 8));
			mapRows = (short) ((roomData[2] & 0xff) + ((roomData[3] & 0xff) << 8));
			mapColumns <<= 3;
			mapRows <<= 3;
			short startX = (short) ((roomData[4] & 0xff) + ((roomData[5] & 0xff) << 8));
			short startY = (short) ((roomData[6] & 0xff) + ((roomData[7] & 0xff) << 8));
			short startDirection = roomData[8];
			// The offset byte is signed, so 3 gives 22 and -1 gives 6.
			blockTableOffset = 10 + (roomData[9] << 2);
			mapPixelWidth = (short) (mapColumns << 4);
			mapPixelHeight = (short) (mapRows << 4);
			boxWidth = mapWidth;
			boxHeight = mapHeight;
			if (boxWidth > mapPixelWidth) {
				boxWidth = mapPixelWidth;
			}
			if (boxHeight > mapPixelHeight) {
				boxHeight = mapPixelHeight;
			}
			halfClipWidth = (short) (boxWidth >> 1);
			halfClipHeight = (short) (boxHeight >> 1);
			mapBufferDirty = true;
			if (entry < 0) {
				if (room == 0 && savedStartPosition[0] != -1 && (x < 0 || y < 0)) {
					setProperty(playerSprite, 4, savedStartPosition[0]);
					setProperty(playerSprite, 5, savedStartPosition[1]);
					// Turns the player to face the opposite of the saved direction out of 8. For
					// example, 1 becomes 5.
					setFacing(playerSprite, (savedStartPosition[2] + 4) % 8);
				} else {
					if (room == -1) {
						room = 0;
					}
					if (entry == -1) {
						savedStartPosition[0] = checkpointPos[0];
						savedStartPosition[1] = checkpointPos[1];
						savedStartPosition[2] = checkpointPos[2];
						if (x < 0 && y < 0) {
							setProperty(playerSprite, 4, startX);
							setProperty(playerSprite, 5, startY);
							setFacing(playerSprite, startDirection);
						} else {
							setProperty(playerSprite, 4, x);
							setProperty(playerSprite, 5, y);
						}
					}
				}
				placeObject(playerSprite);
			} else {
				// A non-negative entry is used as the entry point only for this move, then the old
				// one is restored.
				int previousEntryPoint = currentSprite;
				currentSprite = (short) entry;
				moveObject(playerSprite, true, true);
				currentSprite = previousEntryPoint;
			}
			roomId = (byte) room;
			setProperty(playerSprite, 3, roomId);
			globalVars[233] = roomId;
			globalVars[232] = (short) activeLevel;
			scrollViewport(true);
			// The camera jumps straight to its target so the new room does not scroll in from the
			// old position.
			cameraX = targetX;
			cameraY = targetY;
			alignedCameraX = cameraX - tileSize;
			alignedCameraY = cameraY - tileSize;
			bufferOriginX = alignedCameraX - tileSize;
			bufferOriginY = alignedCameraY - tileSize;
			for (int index = spriteDirtyRects.length - 1; index >= 0; index--) {
				spriteDirtyRects[index] = -1L;
			}
			for (int index = dirtySprites.length - 1; index >= 0; index--) {
				dirtySprites[index] = -1;
			}
			dirtySpriteCount = 0;
			// A sentinel x that no trigger position is expected to match.
			cachedCellKey = -32768;
			cachedCellTile = -1;
			beginLevel(changed == 0);
			// Enter script of the new room
			runWithState(tileData[tileData.length - 1], ((roomId << 1) + 1) * 5);
			collectGarbage();
			frameStartTime = System.currentTimeMillis();
			int[] found;
			int length;
			// Of the objects found with property 37 equal to 1, only the nearest by Manhattan
			// distance is triggered.
			if ((length = (found = findSpritesInRect(roomId, 0, 0, mapPixelWidth, mapPixelHeight, 16, true, 0, 288, true)).length) > 0) {
				// Trigger the nearest object whose property 37 is set
				int bestDistance = Integer.MAX_VALUE;
				int nearest = -1;
				short playerX = getProperty(playerSprite, 4);
				short playerY = getProperty(playerSprite, 5);
				for (int index = 0; index < length; index++) {
					int obj;
					if (getProperty(obj = found[index], 37) == 1) {
						short objectX = getProperty(obj, 4);
						short objectY = getProperty(obj, 5);
						int distance;
						if ((distance = Math.abs(playerX - objectX) + Math.abs(playerY - objectY)) < bestDistance) {
							nearest = obj;
							bestDistance = distance;
						}
					}
				}
				if (nearest >= 0) {
					tryAction(nearest, 45, false, playerSprite);
				}
			}
			updateVisibleSprites(false);
			for (int index = 0; index < objectCount; index++) {
				int obj;
				markDirtyRect(obj = activeObjects[index], getProperty(obj, 4), getProperty(obj, 5), getProperty(obj, 9), getProperty(obj, 9));
			}
			loadPrefabs(activeLevel, roomId, currentDataSet);
			loadTiles(activeLevel, roomId, currentDataSet);
			updateScroll(-1);
			globalVars[235] = savedGlobal;
			currentSprite = savedEntryPoint;
			drawing = false;
			titleHideDelay = 1500;
			// Title ids step by 2 per level, so level 1 room 1 reads string 200.
			titleText = getText(197 + activeLevel * 2 + roomId).toCharArray();
			titleLayout = wrapText(titleText, '\0', screenWidth - 10, screenWidth, 0);
			titleY = titleLayout[6];
			return;
		}
	}

	// Moves to a room of the given level; -1 advances to the next level
	private static void gotoLevel(int level, int room) {
		if (level == activeLevel) {
			enterRoom(room, -1, true, -1, -1);
			return;
		}
		if (level == -1) {
			activeLevel++;
		} else {
			activeLevel = level;
		}
		// Going past the last level ends play and queues the closing message instead of loading.
		if (activeLevel >= levelCount) {
			gameInProgress = false;
			playSound(2);
			queueLength = 0;
			queueMessage(2, 1000, 1, 0, 17, -1, -1, 0);
			return;
		}
		roomId = (byte) room;
		// A negative room falls back to room 0.
		if (roomId < 0) {
			roomId = 0;
		}
		playSound(0);
		showHint(0);
	}

    /**
     * Checks whether the current object may move to the given position.
     * Returns 0 if the move is free, otherwise a collision code.
     */
    private static int checkMove(int x, int y) {
        int self = currentSprite;
        // An unchanged position is always free, so an object never collides with itself or its
        // surroundings where it already stands.
        if (x == getProperty(self, 4) && y == getProperty(self, 5)) {
            return 0;
        }
        // Sizes shrink by 2 so that objects exactly touching do not count as overlapping.
        int width = getProperty(self, 6) - 2;
        int height = getProperty(self, 7) - 2;
        int destX = x;
        int destY = y;
        int quarterWidth = width >> 2;
        int quarterHeight = height >> 2;
        short direction = computeFacing(currentSprite, x, y, false);
        int halfHeight = height >> 1;
        int bottomY = y + halfHeight;
        int left = x - (width >> 1);
        // The own box covers only the lower part of the sprite: with height 30, width is 28,
        // halfHeight 14, bottomY y+14 and top y+7, so the overlap test spans y+7..y+13.
        int top = bottomY - (halfHeight >> 1);
        if (getProperty(self, 41) == 0) {
            int[] candidates;
            // Objects with flag bit 1 test against every active object; others only against
            // objects within 20 pixels of the target.
            if ((spriteStatusFlags[self] & 1) != 0) {
                candidates = activeObjects;
            } else {
                candidates = findSpritesInRect(roomId, x - 20, y - 20, x + 20, y + 20, -1, true, -1, -1, true);
            }
            int count = candidates.length;
            for (int n = 0; n < count; n++) {
                int other;
                short[] data;
                if ((other = candidates[n]) != currentSprite && other != getProperty(self, 39) && (data = spriteData[other]) != null && data.length != 0
                        && getProperty(other, 41) <= 0 && getProperty(other, 8) != -1 && getProperty(other, 60) < 0 && getProperty(other, 38) != CONTROLLER_DYING) {
                    int otherWidth = getProperty(other, 6) - 2;
                    int otherHeight = getProperty(other, 7) - 2;
                    int otherLeft = getProperty(other, 4) + 1 - (otherWidth >> 1);
                    int otherTop = getProperty(other, 5) + 1 - (otherHeight >> 1);
                    int shaped;
                    // Objects whose property 2 is 1024 are tested against a quadrilateral; any
                    // other object is tested against its box.
                    if ((shaped = getProperty(other, 2) == 1024 ? 1 : 0) == 0) {
                        // only the lower half of a plain object blocks
                        int fullHeight = otherHeight;
                        otherHeight >>= 1;
                        otherTop += fullHeight - otherHeight;
                    }
                    if (left + width - 1 >= otherLeft && left <= otherLeft + otherWidth - 1 && top + (halfHeight >> 1) - 1 >= otherTop
                            && top <= otherTop + otherHeight - 1) {
                        if (shaped == 0) {
                            // A box overlap with a plain object is enough to block.
                            return 133;
                        }
                        // corners of the own box and of the other object's quadrilateral
                        int[] boxXs = {left + 2, left + width - 4, left + width - 4, left + 2};
                        int[] boxYs = {top + halfHeight, top + halfHeight, top, top};
                        int[] polyXs = new int[4];
                        int[] polyYs = new int[4];
                        for (int corner = 0; corner < 4; corner++) {
                            short packed = getProperty(other, 12 + corner);
                            // The high byte of each packed corner is the x offset and the low byte
                            // the y offset, measured from the object's top-left using its unshrunk
                            // size. With packed 0x0A14, x 100 and width 32, the corner x is
                            // 10+100-16 = 94.
                            polyXs[corner] = (packed >> 8 & 0xff) + getProperty(other, 4) - (getProperty(other, 6) >> 1);
                            polyYs[corner] = (packed & 0xff) + getProperty(other, 5) - (getProperty(other, 7) >> 1);
                        }
                        for (int edge = 0; edge < 4; edge++) {
                            // & 3 wraps corner 3 back to 0, which closes both outlines.
                            int nextEdge = edge + 1 & 3;
                            int inside = 1;
                            for (int side = 0; side < 4; side++) {
                                int nextSide = side + 1 & 3;
                                int sideX = polyXs[nextSide] - polyXs[side];
                                int sideY = polyYs[nextSide] - polyYs[side];
                                int startDx = boxXs[edge] - polyXs[side];
                                int startDy = boxYs[edge] - polyYs[side];
                                int endDx = boxXs[nextEdge] - polyXs[side];
                                int endDy = boxYs[nextEdge] - polyYs[side];
                                int startCross = sideY * startDx - sideX * startDy;
                                int endCross = sideY * endDx - sideX * endDy;
                                // Both ends of this box edge lie on the negative side of the
                                // quadrilateral side, so the edge cannot reach the shape.
                                if (startCross < 0 && endCross < 0) {
                                    inside = 0;
                                    break;
                                }
                                // The ends straddle or touch the side's line. The end on the
                                // non-negative side must lie within the side's bounding range on
                                // at least one axis.
                                if (startCross * endCross <= 0) {
                                    int pointX;
                                    int pointY;
                                    if (startCross >= 0) {
                                        pointX = boxXs[edge];
                                        pointY = boxYs[edge];
                                    } else {
                                        pointX = boxXs[nextEdge];
                                        pointY = boxYs[nextEdge];
                                    }
                                    int minX = polyXs[side] < polyXs[nextSide] ? polyXs[side] : polyXs[nextSide];
                                    int maxX = polyXs[side] > polyXs[nextSide] ? polyXs[side] : polyXs[nextSide];
                                    int minY = polyYs[side] < polyYs[nextSide] ? polyYs[side] : polyYs[nextSide];
                                    int maxY = polyYs[side] > polyYs[nextSide] ? polyYs[side] : polyYs[nextSide];
                                    if ((pointX < minX || pointX > maxX) && (pointY < minY || pointY > maxY)) {
                                        inside = 0;
                                        break;
                                    }
                                }
                            }
                            // One box edge passing every side is enough to report 134.
                            if (inside != 0) {
                                return 134;
                            }
                        }
                    }
                }
            }
        }
        switch (getProperty(self, 2)) {
            case 1:
                // Type 1 objects must keep a quarter-size box inside the view, otherwise 130. They
                // are also blocked by terrain types 2..3 only, while other types use 1..3.
                if (destX - quarterWidth - cameraX >= 0 && destX + quarterWidth - cameraX <= mapWidth && destY - quarterHeight - cameraY >= 0 && destY + quarterHeight - cameraY <= mapHeight) {
                    int terrain;
                    if ((terrain = checkTerrain(destX, destY, 2, 3, direction)) == 0) {
                        if (getProperty(self, 2) == 1) {
                            // The cursor follows a type 1 object only after its move passed every
                            // check.
                            lastValidPos[0] = x;
                            lastValidPos[1] = y;
                        }
                        break;
                    }
                    return terrain;
                }
                return 130;
            default:
                {
                    int terrain;
                    if ((terrain = checkTerrain(destX, destY, 1, 3, direction)) != 0) {
                        return terrain;
                    }
                    break;
                }
        }
        return 0;
    }

    /**
     * Checks the map tiles along the edge of the current object facing the given direction (0..7).
     * Returns the tile type with bit 0x80 set if it lies within [minType, maxType].
     */
    private static int checkTerrain(int x, int y, int minType, int maxType, int direction) {
        short height;
        // The sprite height decides which rows or columns are sampled. Direction 0 samples y +
        // quarterHeight/2 and direction 4 samples y + height/2. With height 32 these are y+4 and
        // y+16.
        int quarterHeight = (height = spriteData[currentSprite][7]) >> 2;
        switch (direction) {
            case 0:
            case 4:
                {
                    int rowY;
                    if ((rowY = y + ((direction == 0 ? quarterHeight : height) >> 1)) < 0) {
                        rowY = 0;
                    } else if (rowY >= mapPixelHeight) {
                        rowY = mapPixelHeight - tileSize;
                    }
                    int startX;
                    // The horizontal span is a fixed x-6..x+6, whatever the sprite width. When the
                    // end runs past the map, the scan shrinks to a single sample at startX.
                    if ((startX = x - 7 + 1) < 0) {
                        startX = 0;
                    } else if (startX >= mapPixelWidth) {
                        startX = mapPixelWidth - tileSize;
                    }
                    int endX;
                    if ((endX = x + 7 - 1) < 0) {
                        endX = 0;
                    } else if (endX >= mapPixelWidth) {
                        endX = startX;
                    }
                    int cell = (startX >> 4) + mapColumns * (rowY >> 4);
                    int type = 0;
                    int pointX = startX;
                    while (pointX <= endX) {
                        // A hit in range is returned with 0x80 set. Math.max in the diagonal cases
                        // therefore prefers a hit over a plain result.
                        if ((type = tileCollision(cell, pointX, rowY)) >= minType && (type = tileCollision(cell, pointX, rowY)) <= maxType) {
                            return type | 0x80;
                        }
                        pointX += tileSize;
                        cell++;
                    }
                    // This returns the last sample's type, which fell outside the range. With the
                    // ranges checkMove passes, and tileCollision returning only 0, 2 or 3, any
                    // nonzero sample is already in range.
                    if (type != 0) {
                        return type;
                    }
                    break;
                }
            case 1:
                // Diagonals combine two sides: 1 uses 2 and 0, 3 uses 2 and 4, 5 uses 6 and 4, 7
                // uses 6 and 0.
                return Math.max(checkTerrain(x, y, minType, maxType, 2), checkTerrain(x, y, minType, maxType, 0));
            case 2:
            case 6:
                {
                    int columnX;
                    // Arithmetic shift gives 17>>1 = 8 to the right but -17>>1 = -9 to the left.
                    if ((columnX = x + ((direction == 6 ? -17 : 17) >> 1)) < 0) {
                        columnX = 0;
                    } else if (columnX >= mapPixelWidth) {
                        columnX = mapPixelWidth - tileSize;
                    }
                    int startY;
                    // Only the lower part of the sprite is scanned. With height 32 this is
                    // y+8..y+15.
                    if ((startY = y + quarterHeight) < 0) {
                        startY = 0;
                    } else if (startY >= mapPixelHeight) {
                        startY = mapPixelHeight - tileSize;
                    }
                    int endY;
                    if ((endY = y + (height >> 1) - 1) < 0) {
                        endY = 0;
                    } else if (endY >= mapPixelHeight) {
                        endY = startY;
                    }
                    int cell = (columnX >> 4) + mapColumns * (startY >> 4);
                    int type = 0;
                    int pointY = startY;
                    while (pointY <= endY) {
                        if ((type = tileCollision(cell, columnX, pointY)) >= minType && (type = tileCollision(cell, columnX, pointY)) <= maxType) {
                            return type | 0x80;
                        }
                        pointY += tileSize;
                        cell += mapColumns;
                    }
                    if (type != 0) {
                        return type;
                    }
                    break;
                }
            case 3:
                return Math.max(checkTerrain(x, y, minType, maxType, 2), checkTerrain(x, y, minType, maxType, 4));
            case 5:
                return Math.max(checkTerrain(x, y, minType, maxType, 6), checkTerrain(x, y, minType, maxType, 4));
            case 7:
                return Math.max(checkTerrain(x, y, minType, maxType, 6), checkTerrain(x, y, minType, maxType, 0));
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns the collision type of the tile shape at the given pixel position:
     * 0 for free, 2 for a solid tile, 3 for the solid part of a sloped tile.
     */
    private static int tileCollision(int cell, int x, int y) {
        if (tileShapes == null) {
            return 0;
        }
        int tile = lookupCell(cell, x >> 4, y >> 4);
        // Each tile owns two bytes in tileShapes, and the shape is the first of them.
        int shape = tileShapes[tile << 1] & 0xff;
        int localX = x & 0xf;
        int localY = y & 0xf;
        int startY = 0;
        int endY = 0;
        int solidBelow = 0;
        switch (shape) {
            case 0:
                return 0;
            case 1:
                return 2;
            case 3:
                // Shapes 3 and 4 reuse the slopes of 2 and 5 shifted down half a tile. Shapes 7
                // and 8 reuse those of 6 and 9 shifted up half a tile.
                localY -= 8;
                // fall through
            case 2:
                endY = 7;
                break;
            case 4:
                localY -= 8;
                // fall through
            case 5:
                startY = 7;
                break;
            case 7:
                localY += 8;
                // fall through
            case 6:
                startY = 15;
                endY = 8;
                solidBelow = 1;
                break;
            case 8:
                localY += 8;
                // fall through
            case 9:
                startY = 8;
                endY = 15;
                solidBelow = 1;
                break;
            // Unknown shapes keep startY = endY = 0, so edgeY is 0 and every point returns 3.
            default:
                break;
        }
        // height of the slope edge at localX
        int edgeY = startY + ((endY - startY << 8) * localX >> 4 >> 8);
        // With solidBelow set, a point is solid when localY <= edgeY. Otherwise it is solid when
        // localY >= edgeY.
        if (solidBelow != 0 && edgeY < localY || solidBelow == 0 && edgeY > localY) {
            return 0;
        }
        return 3;
    }

    private static void loadLevelAssets(int levelId, int variant) {
        // The interaction state is restored after loading, whatever the loaders did with it.
        int savedState = gameState;
        loadObjectTemplates(variant);
        loadFrameSets(variant);
        loadProgress = 60;
        repaintNow();
        loadIcons();
        loadSpriteImages(70, 80);
        loadSounds(80, 95);
        // Level images are kept only when the same level is reloaded.
        if (levelId != currentLevel) {
            tileImages = null;
        }
        loadScript(readResourceEntry(9, 0, variant), false);
        loadProgress = 100;
        repaintNow();
        // Only variant 0 closes the archive here.
        if (variant == 0) {
            closeResource();
        }
        gameState = savedState;
    }

    private static void loadObjectTemplates(int variant) {
        loadResource(5);
        int count;
        objectTemplates = new byte[count = getResourceCount(5)][];
        for (int n = 0; n < count; n++) {
            objectTemplates[n] = readResourceEntry(5, n, variant);
        }
        closeResource();
    }

    private static void loadFrameSets(int variant) {
        loadResource(0);
        byte[] data = readResourceEntry(0, 0, variant);
        int count = getResourceCount(0);
        int offset = 0;
        // Byte 0 holds the set count and is read directly, so parsing starts at offset 1.
        offset++;
        byte setCount;
        byte[][][][] sets = new byte[setCount = data[0]][][][];
        for (int s = 0; s < setCount; s++) {
            // Counts and lengths are signed bytes. Values above 127 become negative, and new
            // byte[...] then throws NegativeArraySizeException.
            byte groupCount = data[offset++];
            sets[s] = new byte[groupCount][][];
            for (int g = 0; g < groupCount; g++) {
                byte frameCount = data[offset++];
                sets[s][g] = new byte[frameCount][];
                for (int f = 0; f < frameCount; f++) {
                    byte length = data[offset++];
                    sets[s][g][f] = new byte[length];
                    System.arraycopy(data, offset, sets[s][g][f], 0, length);
                    offset += length;
                }
            }
        }
        frameSets = sets;
        // Entry 0 holds the frame sets, so frameData[n] is archive entry n+1.
        frameData = new byte[frameDataCount = count - 1][];
        for (int n = 0; n < frameDataCount; n++) {
            frameData[n] = readResourceEntry(0, n + 1, variant);
        }
        closeResource();
    }

    private static void loadIcons() {
        loadResource(1);
        icons = new Image[getResourceCount(1)];
        iconWidths = new int[icons.length];
        iconHeights = new int[icons.length];
        for (int n = 0; n < icons.length; n++) {
            // Images are always read with variant 0. A null image leaves its width and height at
            // 0.
            icons[n] = decodeImage(readResourceEntry(1, n, 0));
            if (icons[n] != null) {
                iconWidths[n] = icons[n].getWidth();
                iconHeights[n] = icons[n].getHeight();
            }
        }
        closeResource();
    }

    /**
     * Switches the screen mode. A move between modes 0 and 3 runs a queued fade and blocks the
     * calling thread until the fade ends.
     */
    private static void setScreenMode(int next) {
        // Switching to or from mode 4 takes effect at once, without a transition
        if (next == 4 || screenMode == 4) {
            mapBufferDirty = true;
            screenMode = next;
            return;
        }
        if (next == screenMode) return;

        mapBufferDirty = true;
        int previous = screenMode;

        // Mode 0 is entered and drawn before the transition runs
        if (next == 0) {
            screenMode = next;
            mapBufferDirty = true;
            updateScroll(1);
        }

        // Clearing queueLength empties the queue, so the fade becomes its first entry and
        // queueMessage runs its start-up steps.
        queueLength = 0;
        messageAwaitingDraw = 1;
        repaintNeeded = true;

        // Transition arcs between modes 0 and 3 go through a queued fade; the rest switch immediately
        boolean fadeQueued = false;
        if (next == 0 && previous == 3) {
            queueMessage(-1, 1, 4, 3, 1, 0, -1, 0);
            fadeQueued = true;
        } else if (next == 3 && previous == 0) {
            queueMessage(-1, 1, 3, 3, 1, 0, -1, 0);
            fadeQueued = true;
        }

        // Block until the animation queue drains
        if (fadeQueued) {
            // messageAwaitingDraw was set to 1 above, so this loop ends only once it is back at 0. Each
            // pass ticks 50 and sleeps 20 ms.
            while (messageAwaitingDraw != 0) {
                mapBufferDirty = true;
                updateMessages(50);
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }
        }

        // Every other mode is entered after the transition
        if (next != 0) {
            screenMode = next;
            mapBufferDirty = true;
            updateScroll(1);
        }
    }

    /**
     * Blits the offscreen image. With flush, it also resets the clip to the visible area.
     */
    private static void drawBackBuffer(boolean flush) {
        if (frameImage == null) return;
        // Negating the translation gives the device's top-left corner in current coordinates, so
        // the fill covers the whole screen wherever the origin was moved.
        int screenLeft = -graphics.getTranslateX();
        int screenTop = -graphics.getTranslateY();
        if (repaintNeeded) {
            if (flush) {
                repaintNeeded = false;
                // Widen the clip so the following fillRect can blank the whole screen
                graphics.setClip(-100, -100, 1000, 1000);
            }
            graphics.setColor(0);
            graphics.fillRect(screenLeft, screenTop, screenWidth, screenHeight);
            // The offscreen buffer is left intact in state 10.
            if (gameState != 10) drawScreenBorders();
            hudDirty = true;
        }
        if (flush) {
            // The clip is the screen inset by frameInsetX and frameInsetY on each side, so width 176 with
            // frameInsetX 8 leaves 160.
            graphics.setClip(screenLeft + frameInsetX, screenTop + frameInsetY, screenWidth - (frameInsetX << 1), screenHeight - (frameInsetY << 1));
        }
        // The image is drawn at alignedCameraX/alignedCameraY minus the camera, shifted up and left by tileSize.
        graphics.drawImage(frameImage, (alignedCameraX - cameraX) - tileSize, (alignedCameraY - cameraY) - tileSize, anchorFlags);
    }

    // ------------------------------------------------------------------
    //  The interpreter
    //
    //  Each command byte dispatches to one case below. Operands come off a small stack
    //  (pop / popBoolean); results go back with push / pushBoolean.
    // ------------------------------------------------------------------

    private static void executeOpcode(int opcode) throws Exception {
        // Masking to 0..255 lets a sign-extended byte still match its case.
        int op = opcode & 0xFF;

        switch (op) {

            // -------- 0x00 spawn a sprite --------
            case 0x00: {
                int s0 = pop();
                int s1 = pop();
                int s2 = pop();
                // Operands pop in reverse push order, so the first value pushed becomes the first
                // argument of allocateSprite.
                push(allocateSprite(pop(), s2, s1, s0));
                return;
            }

            // -------- 0x01 / 0x02 set and add a property on a sprite --------
            case 0x01: {
                int newValue = pop();
                int targetKey = pop();
                int targetSprite = pop();
                setProperty(targetSprite, targetKey, newValue);
                return;
            }
            case 0x02: {
                int delta = pop();
                int deltaKey = pop();
                int deltaSprite = pop();
                // The sum is cast to short and wraps, so 32767 plus 1 stores -32768.
                setProperty(deltaSprite, deltaKey, (short) (delta + getProperty(deltaSprite, deltaKey)));
                return;
            }

            // -------- 0x03 read a property of a sprite --------
            case 0x03: {
                int queryKey = pop();
                int querySprite = pop();
                // An id of -1, an id past the table or an empty slot pushes -1 instead of failing.
                if (querySprite != -1 && querySprite < spriteData.length && spriteData[querySprite] != null) {
                    push(getProperty(querySprite, queryKey));
                    return;
                }
                push(-1);
                return;
            }

            // -------- 0x04 remove a sprite from the scene --------
            case 0x04: {
                int s = pop();
                if (s != -1 && s < spriteData.length) {
                    if (spriteData[s] == null) return;
                    // Sets property 60 to 1000, as opcode 0x23 does, and also caches sprites of
                    // type 16. An id of -1 or one out of range does nothing.
                    storeProperty(s, 60, 1000);
                    if (getProperty(s, 2) == 16) {
                        cacheSprite(s);
                        return;
                    }
                }
                break;
            }

            // -------- 0x05 does the sprite have this type --------
            case 0x05: {
                int s = pop();
                int s2 = pop();
                // An invalid or empty id pushes false rather than throwing.
                pushBoolean((s2 >= 0) && (spriteData.length > s2) &&
                        (spriteData[s2] != null) &&
                        (getProperty(s2, 0) == s));
                return;
            }

            // -------- 0x06 set a property on all sprites matching a filter --------
            case 0x06: {
                int value = pop();
                int propIndex = pop();
                int groupFilter = pop();   // -1 wildcard
                int typeFilter = pop();    // -1 wildcard
                int slotCount = spriteData.length;
                for (int i = 0; i < slotCount; i++) {
                    // A filter of -1 matches anything. The type filter accepts a match on either
                    // property 2 or property 0.
                    if (spriteData[i] != null && (groupFilter == -1 || getProperty(i, 3) == groupFilter)
                            && (typeFilter == -1 || getProperty(i, 2) == typeFilter || getProperty(i, 0) == typeFilter)) {
                        setProperty(i, propIndex, value);
                    }
                }
                return;
            }

            // -------- 0x07 apply damage --------
            case 0x07: {
                int amount = pop();
                int target = pop();
                applyDamage(target, amount);
                return;
            }

            // -------- 0x08 take an item from the backpack and move it --------
            case 0x08: {
                int s0 = pop();                 // item_id
                // Only ids 0..256 leave the backpack, but any non-negative id is moved. A failing move
                // is swallowed and -1 is pushed.
                if (s0 >= 0 && s0 <= 256) removeHeldItem(s0, false);
                int placedSprite = -1;
                try {
                    if (s0 >= 0) placedSprite = moveObject(s0, true, false);
                } catch (Exception e) {
                }
                push(placedSprite);
                return;
            }

            // -------- 0x09 turn a sprite towards another --------
            case 0x09: {
                int sourceId = pop();
                int targetId = pop();
                setFacing(targetId, computeFacing(targetId, getProperty(sourceId, 4), getProperty(sourceId, 5), true));
                return;
            }

            // -------- 0x0A interact --------
            case 0x0A: {
                int spriteId = pop();
                int objectId = pop();
                // A negative sprite id returns with both operands consumed and nothing pushed.
                if (spriteId < 0) return;
                // When the player reaches a sprite whose property 3 names another map, that level
                // starts with the sprite as the entry.
                if (objectId == playerSprite && getProperty(spriteId, 3) != roomId) {
                    if (getProperty(currentSprite, 2) == 64) {
                        // For a type 64 current sprite, the level starts only if the player's
                        // property 17 plus 3, 4 or 5, taken mod 8, equals that sprite's property
                        // 17. For example, 2 and 6 match at i = 4. The three sums differ mod 8, so
                        // enterRoom runs at most once.
                        for (int i = 3; i <= 5; i++) {
                            if ((getProperty(playerSprite, 17) + i) % 8 == getProperty(currentSprite, 17)) {
                                enterRoom(getProperty(spriteId, 3), spriteId, true, -1, -1);
                            }
                        }
                        return;
                    }
                    enterRoom(getProperty(spriteId, 3), spriteId, true, -1, -1);
                    return;
                }
                // currentSprite is swapped in for the move and restored before scrolling.
                int savedSprite = currentSprite;
                currentSprite = spriteId;
                moveObject(objectId, true, true);
                currentSprite = savedSprite;
                scrollViewport(false);
                return;
            }

            // -------- 0x0B start a level --------
            case 0x0B: {
                screenMode = 0;
                int target = pop();
                // -1 clears the saved entry point and starts level 0.
                if (target == -1) {
                    savedStartPosition[0] = -1;
                    target = 0;
                }
                enterRoom(target, -1, true, -1, -1);
                focusId = -1;
                return;
            }

            // -------- 0x0C / 0x0D change the level --------
            case 0x0C: {
                // The second operand pops first, so gotoLevel still receives both in push order.
                int second = pop();
                screenMode = 0;
                gotoLevel(pop(), second);
                focusId = -1;
                return;
            }
            case 0x0D: {
                screenMode = 0;
                gotoLevel(-1, -1);
                focusId = -1;
                return;
            }

            // -------- 0x0E set the view position --------
            case 0x0E: {
                int y = pop();        // y, or -1 to follow the player
                int x = pop();        // x, or -1 to follow the player
                if (x == -1 && y == -1) {
                    scrollViewport(true);
                    // Following the player snaps the camera onto the new target at once instead of
                    // panning.
                    cameraX = targetX;
                    cameraY = targetY;
                } else {
                    // Clamps the view inside the map. With mapPixelWidth 200 and boxWidth 50, x = 180
                    // becomes 150 and x = -5 becomes 0.
                    if (x < 0) x = 0;
                    else if (x + boxWidth > mapPixelWidth) x = mapPixelWidth - boxWidth;
                    if (y < 0) y = 0;
                    else if (y + boxHeight > mapPixelHeight) y = mapPixelHeight - boxHeight;
                    // Target and camera are set together, so the view jumps rather than pans.
                    targetX = x;
                    cameraX = x;
                    targetY = y;
                    cameraY = y;
                }
                mapBufferDirty = true;
                updateScroll(1);
                return;
            }

            // -------- 0x0F / 0x10 show a message --------
            case 0x0F:
            case 0x10: {
                int style = pop();
                // Only 0x10 carries an event id; 0x0F passes -1. The operand popped first becomes
                // the last argument.
                int suffixTextId = (op == 0x10) ? pop() : -1;
                int titleTextId = pop();
                int sourceSprite = pop();
                showMessage(sourceSprite, titleTextId, suffixTextId, style);
                return;
            }

            // -------- 0x11 try to place an item --------
            case 0x11: {
                pushBoolean(addToBackpack(pop()));
                return;
            }

            // -------- 0x12 find an item --------
            case 0x12: {
                push(findHeldItem(pop()));
                return;
            }

            // -------- 0x13 change a stat --------
            case 0x13: {
                // The flag was pushed after the item, so it pops first.
                boolean equipping = popBoolean();
                int item = pop();
                applyStatDelta(item, equipping);
                return;
            }

            // -------- 0x14 advance the level --------
            case 0x14: {
                advanceLevel(true);
                return;
            }

            // -------- 0x15 cache a sprite --------
            case 0x15: {
                cacheSprite(pop());
                return;
            }

            // -------- 0x16 random number --------
            case 0x16: {
                push(randomBelow(pop()));
                return;
            }

            // -------- 0x17 keep the scene running for a while --------
            case 0x17: {
                int durationMs = pop();
                long start = System.currentTimeMillis();
                short savedVar = globalVars[235];
                int savedSprite = currentSprite;
                updateVisibleSprites(true);
                // The do-while draws at least one frame, even for a zero or negative duration.
                do {
                    scrollViewport(true);
                    updateScroll(-2);
                    updateSprites(-10);
                    // globalVars[235] and currentSprite are put back after every frame. This keeps
                    // sprite updates during the wait from carrying over to the next frame or to
                    // the caller.
                    globalVars[235] = savedVar;
                    currentSprite = savedSprite;
                    repaintNow();
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    Thread.yield();
                } while (System.currentTimeMillis() - start < durationMs);
                globalVars[235] = savedVar;
                currentSprite = savedSprite;
                return;
            }

            // -------- 0x18 discard an operand --------
            case 0x18: {
                pop();
                return;
            }

            // -------- 0x19 save the player position --------
            case 0x19: {
                checkpointPos[0] = getProperty(playerSprite, 4);
                checkpointPos[1] = getProperty(playerSprite, 5);
                checkpointPos[2] = getProperty(playerSprite, 17);
                saveGame(0);
                return;
            }

            // -------- 0x1A shake the screen --------
            case 0x1A: {
                int startCount = pop();
                updateVisibleSprites(true);
                vibrate(startCount >> 1);
                int startX = cameraX;
                int startY = cameraY;
                int remaining = startCount;
                // Runs one jittered frame per 10 of the count, rounding up, so 35 gives 4 frames.
                // Vibration lasts half the count.
                while (remaining > 0) {
                    cameraX = startX + randomBelow(5) - 2;  // ~ +/-2 px jitter
                    cameraY = startY + randomBelow(5) - 2;
                    updateScroll(-1);
                    repaintNow();
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    remaining -= 10;
                }
                // The camera returns exactly to where it was before the shake.
                cameraX = startX;
                cameraY = startY;
                updateScroll(-1);
                return;
            }

            // -------- 0x1B vibrate --------
            case 0x1B: {
                vibrate(pop());
                return;
            }

            // -------- 0x1C play a sound --------
            case 0x1C: {
                playSound(pop());
                return;
            }

            // -------- 0x1D flash the screen with random colors --------
            case 0x1D: {
                int s0 = pop();
                int savedColor = backgroundColor;
                int prevScreen = screenMode;
                setScreenMode(2);
                // Draws one random fill color per 20 of the count, so 50 gives 3 flashes. The
                // color lives in backgroundColor, which is restored afterward along with the
                // screen mode.
                for (; s0 > 0; s0 -= 20) {
                    repaintNeeded = true;
                    mapBufferDirty = true;
                    backgroundColor = randomBelow(16777215);
                    updateScroll(-1);
                    repaintNow();
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
                backgroundColor = savedColor;
                setScreenMode(prevScreen);
                repaintNeeded = true;
                mapBufferDirty = true;
                updateScroll(-1);
                return;
            }

            // -------- 0x1E spawn sprites from a record --------
            case 0x1E: {
                byte[] spawnRecord = readResourceEntry(3, pop(), currentDataSet);
                int at = 0;
                // An empty record spawns nothing. A record cut short inside an entry throws
                // ArrayIndexOutOfBoundsException out of this method.
                int avail = spawnRecord.length;
                while (at < avail) {
                    // Each record entry is one id byte offset by 256 (ids 256..511), one signed
                    // byte, two little-endian 16-bit values and a pair count, followed by that
                    // many pairs of one property byte and a little-endian 16-bit value. For
                    // example, id byte 0x05 with value bytes 0x34 0x12 gives sprite id 261 and
                    // value 4660.
                    int i = (spawnRecord[at++] & 0xFF) + 256;
                    int spawnRoom = spawnRecord[at++];
                    int spawnPosX = ((spawnRecord[at++] & 0xFF) + ((spawnRecord[at++] & 0xFF) << 8));
                    int spawnPosY = ((spawnRecord[at++] & 0xFF) + ((spawnRecord[at++] & 0xFF) << 8));

                    short sprite = allocateSprite(i, spawnRoom, spawnPosX, spawnPosY);
                    // Every sprite spawned from a record gets bit 4 set in spriteStatusFlags.
                    spriteStatusFlags[sprite] |= 4;
                    // number of <prop, value> pairs for this sprite
                    int count = spawnRecord[at++] & 0xFF;
                    for (int n = 0; n < count; n++) {
                        int propKey = spawnRecord[at++] & 0xFF;
                        int propValue = (spawnRecord[at++] & 0xFF) + ((spawnRecord[at++] & 0xFF) << 8);
                        setProperty(sprite, propKey, propValue);
                    }
                }
                break;
            }

            // -------- 0x1F system command --------
            case 0x1F: {
                // The value was pushed last, so it pops before the command type. Unknown types are
                // ignored.
                int value = pop();
                int commandType = pop();
                switch (commandType) {
                    case 0x00: {
                        // Type 0 resets the footer and title timings, type 1 switches screen
                        // mode, and type 2 sets backgroundOffsetY.
                        firstLaunch = (value == 1);
                        footerHeight = 20;
                        footerHideDelay = 1500;
                        titleY = 20;
                        titleHideDelay = 1500;
                        break;
                    }
                    case 0x01: {
                        setScreenMode(value);
                        break;
                    }
                    case 0x02: {
                        backgroundOffsetY = value;
                        mapBufferDirty = true;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }

            // -------- 0x20 background image commands --------
            case 0x20: {
                short i = pop();
                switch (i) {
                    // -2 puts back the offsets saved by -1 or by an image load, then returns to
                    // mode 0. A savedOffsetX of -1 means nothing is saved.
                    case -2:
                        backgroundImage = null;
                        if (savedOffsetX >= 0) {
                            frameInsetX = savedOffsetX;
                            frameInsetY = savedOffsetY;
                            repaintNeeded = true;
                            hudDirty = true;
                            nextState = 1;
                            gameState = 10;
                            updateViewSize();
                            savedOffsetY = -1;
                            savedOffsetX = -1;
                        }
                        setScreenMode(0);
                        return;
                    case -1:
                        backgroundImage = null;
                        setScreenMode(2);
                        // Offsets are saved only once, so a second -1 or image load keeps the
                        // first saved values.
                        if (savedOffsetX < 0) {
                            savedOffsetX = frameInsetX;
                            savedOffsetY = frameInsetY;
                            frameInsetY = 0;
                            frameInsetX = 0;
                            repaintNeeded = true;
                            hudDirty = true;
                            nextState = 1;
                            gameState = 10;
                            updateViewSize();
                            return;
                        }
                        return;
                    default:
                        // Images load only while in state 1. The image index is the operand plus
                        // 7, and index 12 also sets backgroundColor to -1. Mode 4 is entered
                        // either way.
                        if (gameState == 1) {
                            backgroundImage = loadImage(i + 7);
                            backgroundOffsetY = 0;
                            if (i + 7 == 12) {
                                backgroundColor = -1;
                            }
                            // center an image shorter than the screen
                            if ((backgroundImage != null) && (backgroundImage.getHeight() < screenHeight)) {
                                // Subtraction binds before the shift: a screen of 208 with an
                                // image of 160 gives 48 >> 1 = 24.
                                backgroundOffsetY = screenHeight - backgroundImage.getHeight() >> 1;
                            }
                            if (savedOffsetX < 0) {
                                savedOffsetX = frameInsetX;
                                savedOffsetY = frameInsetY;
                                frameInsetY = 0;
                                frameInsetX = 0;
                                repaintNeeded = true;
                                hudDirty = true;
                                nextState = 1;
                                gameState = 10;
                                updateViewSize();
                            }
                        }
                        setScreenMode(4);
                        return;
                }
            }

            // -------- 0x21 result present --------
            case 0x21: {
                pushBoolean(askRandomQuestion(askedQuestionMask));
                return;
            }

            // -------- 0x22 confirmation menu --------
            case 0x22: {
                short caseIdx = pop();
                short eventType = pop();
                // The string index is 197 + 2*eventType + caseIdx, so eventType 3 with caseIdx 1
                // gives 204. True is pushed only when showSelectionMenu returns 0.
                String s1 = getText(210) + "\\" + getText(197 + (eventType * 2) + caseIdx) + "?";
                pushBoolean(showSelectionMenu(s1, null, 2, palette[0]) == 0);
                return;
            }

            // -------- 0x23 remove sprites around the current sprite --------
            case 0x23: {
                // The operand is a full width and is halved, so 40 searches 20 each way around the
                // current sprite.
                int radius = pop() >> 1;
                short spriteX = getProperty(currentSprite, 4);
                short spriteY = getProperty(currentSprite, 5);
                int[] entities = findSpritesInRect(roomId, spriteX - radius, spriteY - radius, spriteX + radius, spriteY + radius,
                        12, true, -1, -1, true);
                for (int i = 0; i < entities.length; i++) {
                    // Marks each found sprite the same way opcode 0x04 does.
                    setProperty(entities[i], 60, 1000);
                }
                return;
            }

            // -------- 0x24 discard an operand --------
            case 0x24: {
                pop();
                break;
            }

            // -------- other commands --------
            default:
                // Unknown opcodes are ignored.
                break;
        }
    }

    /**
     * Maps a key to a code: 0 left, 1 right, 2 up, 3 down (keypad 4, 6, 2, 8 or game actions),
     * 4..7 for keypad 1, 3, 7, 9, 8 for keypad 5 or FIRE, and 11 for star. Bound keys other than
     * the last, and unknown keys, give -1.
     */
    private static int translateKey(int keycode) {
        // The last entry of softKeys is skipped here, so that key still translates.
        for (int i = 0; i < softKeys.length - 1; i++) {
            if (keycode == softKeys[i]) return -1;
        }
        switch (keycode) {
            case Canvas.KEY_STAR:
                return 11;
            case Canvas.KEY_NUM1:
                return 4;
            case Canvas.KEY_NUM2:
                return 2;
            case Canvas.KEY_NUM3:
                return 5;
            case Canvas.KEY_NUM4:
                return 0;
            case Canvas.KEY_NUM5:
                return 8;
            case Canvas.KEY_NUM6:
                return 1;
            case Canvas.KEY_NUM7:
                return 6;
            case Canvas.KEY_NUM8:
                return 3;
            case Canvas.KEY_NUM9:
                return 7;
            default: {
                // getGameAction throws IllegalArgumentException for a key code the device does not
                // know; that case gives -1.
                try {
                    switch (instance.getGameAction(keycode)) {
                        case Canvas.UP:    return 2;
                        case Canvas.LEFT:  return 0;
                        case Canvas.RIGHT: return 1;
                        case Canvas.DOWN:  return 3;
                        case Canvas.FIRE:  break;
                        default:           return -1;
                    }
                    return 8;
                } catch (Exception e) {
                    return -1;
                }
            }
        }
    }

    public final void keyPressed(int keycode) {

        // ---- wait mode: record which key ended it ----
        if (gameState == 22) {
            // Every bound key, the last included, stores 100 plus its index. With duplicate
            // entries, the last match wins.
            for (int i = 0; i < softKeys.length; i++) {
                if (keycode == softKeys[i]) waitKey = 100 + i;
            }
            // Applies only when no bound key matched and no earlier press is still held, since
            // keyReleased resets the value to -1. Fire, up and down then give 0, 1 and 2.
            if (waitKey == -1) {
                int mapped = translateKey(keycode);
                if (mapped == 8) { waitKey = 0; return; }
                if (mapped == 2) { waitKey = 1; return; }
                if (mapped == 3) { waitKey = 2; }
            }
            return;
        }

        // ---- swallow input throttle ----
        if (inputLockTime > 0) {
            // One press ends the lock and is itself dropped. Repeats and releases stay ignored
            // until that press arrives.
            inputLockTime = 0;
            return;
        }

        boolean scriptedScreen = gameState == 2 || gameState == 4
                || gameState == 3 || gameState == 5;

        // a bound key during play opens state 21
        if (gameState == 1) {
            // During play, any bound key except the last opens state 21. This check runs before
            // the screen cycling below, so in play the first key reaches the cycling only while
            // state 21 is already pending.
            for (int i = 0; i < softKeys.length - 1; i++) {
                if (keycode == softKeys[i] && gameState != 21 && nextState != 21) {
                    nextState = 21;
                    drawing = true;
                    repaintNow();
                    return;
                }
            }
        }

        if (gameState == 6 || scriptedScreen) {
            boolean keyUnbound = true;
            for (int i = 0; i < softKeys.length - 1; i++) {
                if (keycode == softKeys[i]) keyUnbound = false;
            }
            if (keyUnbound) {
                try {
                    // Unbound keys record their game action; bound keys record 0.
                    waitKey = getGameAction(keycode);
                } catch (Exception ex) {
                }
            } else {
                waitKey = 0;
            }
        }

        int mapped = translateKey(keycode);
        if (mapped == 8 && gameState == 6) {
            nextState = 7;
            return;
        }

        // first and last bound keys cycle through the screens
        if (softKeys.length > 0 && (keycode == softKeys[0] || keycode == softKeys[softKeys.length - 1]) && (gameState == 1 || scriptedScreen)) {
            // From play, either key goes to state 4 when a bonus level exists, otherwise to state
            // 2. In states 2..5, the last key steps 2→3→4→5→2, because (4+1)%5 = 0 is bumped to 1.
            // The first key returns to state 1.
            int screen = gameState - 1;
            if (gameState == 1) {
                screen = statPoints > 0 ? 3 : 1;
            } else if (softKeys.length > 0 && keycode == softKeys[softKeys.length - 1]) {
                screen = (screen + 1) % 5;
                if (screen == 0) screen++;
            } else if (softKeys.length > 0 && keycode == softKeys[0]) {
                screen = 0;
            }
            nextState = 1 + screen;
            keyAction = -1;
            return;
        }

        // Fire only sets actionPressed, except in state 18, where it falls through to the
        // keyAction assignment.
        if (mapped == 8) {
            actionPressed = false;
            if (gameState != 18) {
                actionPressed = true;
                return;
            }
        }

        boolean unbound = true;
        for (int i = 0; i < softKeys.length - 1; i++) {
            if (mapped == softKeys[i]) unbound = false;
        }
        if (unbound) keyAction = mapped;
        else         keyAction = -1;
    }

    public final void keyRepeated(int keycode) {
        // swallow input throttle: keep eating
        if (inputLockTime > 0) return;
        if (gameState == 6) waitKey = getGameAction(keycode);
    }

    public final void keyReleased(int keycode) {
        // swallow input throttle: keep eating
        if (inputLockTime > 0) return;
        // Any release clears both held-key values.
        waitKey = -1;
        keyAction = -1;
    }

    /**
     * Queues the level-start action and reloads the HUD counters from the player sprite. Without
     * showFlag, the queue is not cleared and the action is appended.
     */
    private static void beginLevel(boolean showFlag) {
        if (showFlag) queueLength = 0;

        queueMessage(-1, 1, showFlag ? 1 : 4, 3, 1, -1, -1, 0);
        messageAwaitingDraw = 1;
        hudDirty = true;
        repaintNeeded = true;
        actionPressed = false;

        // Seed the player's counters from the player sprite's properties
        playerMaxHp = getProperty(playerSprite, 23);
        playerHp = getProperty(playerSprite, 26);
        // Zero counts as unset: playerHp falls back to playerMaxHp, which is written back so later
        // reads agree.
        if (playerHp == 0) {
            playerHp = playerMaxHp;
            storeProperty(playerSprite, 26, playerHp);
        }
        level = getProperty(playerSprite, 24);
        // Masked to an unsigned 16-bit value, so -1 reads as 65535.
        playerXp = getProperty(playerSprite, 30) & 0xFFFF;
        statPoints = getProperty(playerSprite, 65);
        // The label is 1-based, so level 0 shows "1".
        levelLabel = String.valueOf(level + 1);
    }

    // ------------------------------------------------------------------
    //  Appends an action to the queue; the first queued action also loads its image,
    //  brings this canvas to the front and starts the queue.
    // ------------------------------------------------------------------

    private static void queueMessage(int imageId, int duration, int kind, int displayType, int returnState, int p6, int p7, int p8) {
        // When the queue is full, the whole call is dropped, including the switch to state 10.
        if (queueLength < queueCapacity) {
            // Arguments are stored out of order: duration goes in queueDurations, kind in queueKinds
            // and displayType in queueMessageTypes.
            queueImageIds[queueLength] = imageId;
            queueKinds[queueLength] = kind;
            queueDurations[queueLength] = duration;
            queueAux[queueLength] = p6;
            queueArg7[queueLength] = p7;
            queueArg8[queueLength] = p8;
            queueMessageTypes[queueLength] = displayType;
            queueLength++;

            if (queueLength == 1) {
                // If loading throws, the assignment never happens and backgroundImage keeps its
                // previous image.
                try { backgroundImage = loadImage(imageId); } catch (Exception e) { }

                messageType = displayType;
                messageTimeLeft = duration;
                actionPressed = false;
                if (display.getCurrent() != instance) display.setCurrent(instance);
                messageAwaitingDraw = 1;
                // Kind 0 as the first entry sets busy.
                if (kind == 0) busy = true;
            }

            nextState = 10;
            gameState = 10;
            // Truncated to a byte, so 300 becomes 44.
            queueReturnState = (byte) returnState;
        }
    }

    /**
     * Records the image's size and centred position, or the full screen when
     * there is no image.
     */
    private static Image centerImage(Image image) {
        if (image == null) {
            imageY = 0;
            imageX = 0;
            imageWidth  = screenWidth;
            imageHeight = screenHeight;
        } else {
            imageWidth  = image.getWidth();
            imageHeight = image.getHeight();
            // Centre offset. A 128 px image on a 176 px screen gives 24. The value is negative
            // when the image is larger than the screen.
            imageX = (screenWidth - imageWidth) >> 1;
            imageY = (screenHeight - imageHeight) >> 1;
        }
        return image;
    }

    /**
     * Load the background image with the given id.
     * id=-2: return current image without loading.
     */
    private static Image loadImage(int id) {
        // -2: return current image reference (no I/O).
        if (id == -2) {
            return backgroundImage;
        }

        // Skip if already loaded.
        if (backgroundImage != null && id == backgroundImageId && id != -1) {
            backgroundImageId = id;
            return centerImage(backgroundImage);
        }

        // Free the previous image.
        backgroundImage = null;
        collectGarbage();

        int previousId = backgroundImageId;
        backgroundImageId = id;

        // -1: use the off-screen image, rendering it first if needed.
        if (id == -1) {
            if (frameImage == null || mapBufferDirty) {
                try {
                    updateScroll(-1);
                } catch (Exception ignored) {
                    return centerImage(Image.createImage(1, 1));
                }
            }
            return centerImage(frameImage);
        }

        // Load the image from imagePaths[id].
        Image image;
        try {
            collectGarbage();
            if (imagePaths[id] == null) {
                // A null path yields null with full-screen bounds recorded by centerImage.
                return centerImage(null);
            }
            image = Image.createImage(imagePaths[id]);
        } catch (Exception ex) {
            // Fall back to the previous slot if the requested one is missing.
            try {
                // If previousId is -1 or out of range, this throws too and falls through to a 1x1
                // placeholder. The method never returns null except when the path entry is null.
                backgroundImageId = previousId;
                image = Image.createImage(imagePaths[previousId]);
                backgroundImageId = previousId;
            } catch (Exception ignored) {
                image = Image.createImage(1, 1);
            }
        }
        collectGarbage();
        return centerImage(image);
    }

    private static void pauseAndYield() {
        // busy is set before the immediate repaint, and the yield then gives other threads a turn.
        busy = true;
        repaintNow();
        Thread.yield();
    }

    /**
     * Draws the game scene when inPlay is set, then the overlay for the current panel
     * state, then the current text box.
     */
    private static void renderGame(int x, int y) {
        Graphics gfx = graphics;

        if (inPlay) {
            // Game is running -- draw the scene layer by layer.
            if (gameState == 6) {
                // In state 6 the clip is widened before and after the scene, measured from
                // whatever origin is current at that point.
                gfx.setClip(0, 0, 1000, 1000);
            }
            // translate() is relative, so the current translation is subtracted to place the
            // origin at absolute (mapOffsetX + frameInsetX, mapOffsetY + frameInsetY). The next translate
            // brings it back to (0, 0).
            gfx.translate(mapOffsetX - gfx.getTranslateX() + frameInsetX,
                          mapOffsetY  - gfx.getTranslateY() + frameInsetY);
            drawBackBuffer(true);
            gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
            drawOverlay();

            if (levelUpEffectTimer >= 0) {
                drawRings();
            }

            if (firstLaunch && titleY > 0) {
                // Font colour 0 is changed only for this text box and restored afterwards, so
                // later text keeps its colour.
                int savedColor = fontColors[0];
                setFontColor(0, 16760832);
                drawTextBox(screenWidth >> 1, titleY, 6307872, 25, titleText, titleLayout, true, false, false);
                setFontColor(0, savedColor);
            }
            repaintNeeded = true;
            if (gameState == 6) {
                gfx.setClip(0, 0, 1000, 1000);
            }
        }

        // Draw the overlay panel for the current state.
        switch (stateUnderText) {

            case 2:
            case 3:
            case 4:
                hudDirty = true;
                drawScreen(x, y, stateUnderText);
                break;

            case 5: // keeps the current text, layout and clip around drawScreen
                hudDirty = true;
                previousScrollY = -1;
                previousScrollX = -1;
                // drawScreen may replace the current text, layout and clip. All three are
                // restored, so the text box at the end still draws the previous text.
                // currentLayout must be non-null here.
                char[] savedText = currentText;
                int[]  savedLayout = currentLayout;
                int[]  savedClip = saveClipState(gfx);
                drawScreen(x, y, stateUnderText);
                restoreClipState(gfx, savedClip);
                currentText   = savedText;
                currentLayout = savedLayout;
                setFontColor(currentLayout[12], palette[1]);
                break;

            case 15:
            case 17:
            case 21:
                if (backgroundImage != null) {
                    gfx.drawImage(backgroundImage, x, y, anchorFlags);
                }
                break;

            default:
                break;
        }
        // Drawn in every state and after the panel, so the text box always sits on top.
        drawTextBox(textBoxX, textBoxY, textBoxColor, textBoxAlign, currentText, currentLayout, false, false, false);
    }

    /**
     * Paints black bars over the borders left by frameInsetX/frameInsetY unless the
     * current clip lies wholly inside the play area.
     */
    private static void drawScreenBorders() {
        Graphics gfx = graphics;
        if (screenMode != 0) {
            return;
        }
        if (frameInsetX == 0 && frameInsetY == 0) {
            return;
        }
        int translateX = gfx.getTranslateX();
        int translateY = gfx.getTranslateY();
        int[] clip;
        // Clip edges are converted to screen coordinates by adding the translation. The bars
        // are skipped only when the clip lies strictly inside the border.
        if ((clip = saveClipState(gfx))[0] + translateX > frameInsetX
                && clip[1] + translateY > frameInsetY
                && clip[0] + clip[2] + translateX < screenWidth - frameInsetX
                && clip[1] + clip[3] + translateY < screenHeight - frameInsetY) {
            return;
        }

        // Clip reaches the borders -- fill them over the whole screen.
        gfx.setColor(0);
        // The clip is set in translated coordinates so that it covers the absolute screen.
        // Example: frameInsetY 8 on a 208 px screen fills rows 0-7 and 200-207.
        gfx.setClip(-translateX, -translateY, screenWidth, screenHeight);
        if (frameInsetY > 0) {
            gfx.fillRect(-translateX, -translateY, screenWidth, frameInsetY);
            gfx.fillRect(-translateX, -translateY + screenHeight - frameInsetY, screenWidth, frameInsetY);
        }
        if (frameInsetX > 0) {
            gfx.fillRect(-translateX, -translateY, frameInsetX, screenHeight);
            gfx.fillRect(-translateX + screenWidth - frameInsetX, -translateY, frameInsetX, screenHeight);
        }
        restoreClipState(gfx, clip);
    }

    /**
     * Paints the background, then either the state's panel, the loading screen,
     * or (for messageType 7 and state 6) the game through renderGame().
     */
    private static void renderScreen(int x, int y) {
        Graphics gfx = graphics;

        // Cooldown values 1, 8 and 7 only take effect in state 10. Every other state resets it
        // here.
        if (gameState != 10) {
            messageType = -1;
        }

        if (backgroundImage != null) {
            // Identity check: the off-screen image is replaced by drawing the frame directly at
            // the map origin.
            if (backgroundImage == frameImage) {
                // Off-screen image: draw the frame directly instead.
                int[] clip = saveClipState(gfx);
                gfx.translate(mapOffsetX - gfx.getTranslateX() + frameInsetX,
                              mapOffsetY  - gfx.getTranslateY() + frameInsetY);
                drawBackBuffer(false);
                gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
                restoreClipState(gfx, clip);
            } else {
                // Fill black then draw the background image.
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight);
                gfx.drawImage(backgroundImage, x, y, anchorFlags);
            }
        }

        // Cooldown 7 or state 6 skips the panels and falls through to renderGame().
        if (messageType != 7 && gameState != 6) {

            if (gameState == 2 || gameState == 4 || gameState == 3 || gameState == 5) {
                if (hudDirty) {
                    drawScreen(x, y, gameState);
                }
                // States 2-5 repaint their panel only while hudDirty is set, but return either
                // way.
                return;
            }
            else if ((messageType == 1 || messageType == 8 || gameState == 11 || gameState == 0) && currentText != null) {
                // Loading screen: three bordered panels, a two-sided segmented
                // progress bar with its percentage, and a text block below.
                int accent = 16760832;
                int track = 6307872;
                int bg = -11913446;
                gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
                setFontColor(3, -1);

                // Background fill
                gfx.setColor(bg);
                gfx.fillRect(0, 0, screenWidth, screenHeight);

                // Panel borders
                gfx.setColor(-256);
                gfx.drawRect(2, 2, screenWidth - 5, 50);
                gfx.drawRect(2, 54, screenWidth - 5, 35);
                gfx.drawRect(2, 91, screenWidth - 5, screenHeight - 94);
                gfx.setColor(accent);
                gfx.drawRect(1, 1, screenWidth - 3, 52);
                gfx.drawRect(1, 53, screenWidth - 3, 37);
                gfx.drawRect(1, 90, screenWidth - 3, screenHeight - 92);
                setFontColor(currentLayout[12], -1);
                drawTextBox(screenWidth >> 1, 27, bg, 41, currentText, currentLayout, true, false, false);

                // Progress bar geometry
                Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, smallFontSize);
                gfx.setFont(font);
                int pctTextW;
                // pctTextW is forced even, so both halves of (screenWidth - pctTextW) are equal
                // and the two bars sit symmetrically around the percentage.
                if (((pctTextW = font.stringWidth("100%") + 20) & 1) == 1) {
                    pctTextW++;
                }
                // Two bars -- left of the percentage text and right of it
                int segW = ((screenWidth - pctTextW >> 1) - 13) / 10;
                // Filled width advances only in whole 10% steps: (segW + 1) per step plus a 3 px
                // lead once anything has loaded. With segW 5, 45% gives 4 * 6 + 3 = 27, and 100%
                // gives 63, which equals barTotalW.
                int progW = loadProgress / 10 * (segW + 1) + (loadProgress > 0 ? 3 : 0);
                int barTotalW = 10 * segW + 13;
                gfx.setColor(track);

                // Background tracks (10 segments wide)
                gfx.fillRect(5 + (screenWidth - pctTextW >> 1) - barTotalW, 66, barTotalW, 10);
                gfx.fillRect(pctTextW - 5 + (screenWidth - pctTextW >> 1), 66, barTotalW, 10);
                // Filled progress
                gfx.setColor(accent);
                // The left bar is right-aligned against the text and grows leftwards. The right
                // bar below starts at the text and grows rightwards.
                gfx.fillRect(5 + (screenWidth - pctTextW >> 1) - progW, 66, progW, 10);
                gfx.fillRect(pctTextW - 5 + (screenWidth - pctTextW >> 1), 66, progW, 10);
                // Segment dividers
                gfx.setColor(bg);
                // Because pctTextW is even, subtracting 1 here leaves the halved value unchanged
                // (for example 127 >> 1 == 126 >> 1). The base lands 1 px inside each track.
                int leftBase = 6 + (screenWidth - (pctTextW - 1) >> 1) - barTotalW;
                int rightBase = pctTextW - 4 + (screenWidth - (pctTextW - 1) >> 1);
                gfx.drawRect(leftBase, 67, barTotalW - 3, 7);
                gfx.drawRect(rightBase, 67, barTotalW - 3, 7);
                for (int k = 1; k < 10; k++) {
                    leftBase += segW + 1;
                    rightBase += segW + 1;
                    gfx.drawLine(leftBase, 67, leftBase, 73);
                    gfx.drawLine(rightBase, 67, rightBase, 73);
                }
                // Percentage text
                gfx.setColor(-7862);
                String percentText = new StringBuffer().append(String.valueOf(loadProgress)).append("%").toString();
                Font percentFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, smallFontSize);
                gfx.setFont(percentFont);
                int textW = percentFont.stringWidth(percentText);
                gfx.drawString(percentText, screenWidth - textW >> 1, 66 + expOffset, anchorFlags);

                // -- Text block below the bar --
                int bodyColor = loadProgress >= 75 && hintTimeLeft <= 2000 ? accent : -1;
                if (loadProgress >= 75 && hintTimeLeft <= 2000 && hintTextPending) {
                    // Rebuild the three-line text; only the line whose index is 1 gets a string.
                    int idx = animFrame >> 4;
                    // Cleared at once so the text is rebuilt only once per time hintTextPending is set,
                    // not on every frame.
                    hintTextPending = false;
                    String prefix = "";

                    // ── Line 1
                    String upToLine1;
                    if (idx == 1) {
                        upToLine1 = new StringBuffer().append("- ")
                                .append(getText(264 + ((animFrame & 15) << 2) + idx))
                                .toString();
                    } else {
                        upToLine1 = new StringBuffer().append(prefix).append(" ").toString();
                    }
                    String upToBreak1;
                    // Tall screens without a save get a doubled separator between lines.
                    if (screenHeight >= 170 && !compactMode) {
                        upToBreak1 = new StringBuffer().append(upToLine1).append("\\ \\").toString();
                    } else {
                        upToBreak1 = new StringBuffer().append(upToLine1).append("\\").toString();
                    }
                    // The running line index wraps from 3 back to 1. Only the line whose index is
                    // 1 receives a string, and the others get a single space.
                    int next = (idx == 3) ? 1 : idx + 1;

                    // ── Line 2
                    String upToLine2;
                    if (next == 1) {
                        upToLine2 = new StringBuffer().append(upToBreak1).append("- ")
                                .append(getText(264 + ((animFrame & 15) << 2) + next))
                                .toString();
                    } else {
                        upToLine2 = new StringBuffer().append(upToBreak1).append(" ").toString();
                    }
                    String upToBreak2;
                    if (screenHeight >= 170 && !compactMode) {
                        upToBreak2 = new StringBuffer().append(upToLine2).append("\\ \\").toString();
                    } else {
                        upToBreak2 = new StringBuffer().append(upToLine2).append("\\").toString();
                    }
                    next = (next == 3) ? 1 : next + 1;

                    // ── Line 3
                    String allLines;
                    if (next == 1) {
                        allLines = new StringBuffer().append(upToBreak2).append("- ")
                                .append(getText(264 + ((animFrame & 15) << 2) + next))
                                .toString();
                    } else {
                        allLines = new StringBuffer().append(upToBreak2).append(" ").toString();
                    }
                    bodyText = allLines.toCharArray();
                    // Wrapped to the screen less a 5 px margin on each side.
                    bodyLayout = wrapText(bodyText, (char) 0, screenWidth - 10, screenHeight - 10, 3);
                }
                setFontColor(3, bodyColor);
                drawTextBox(5, 90 + (screenHeight - 90 >> 1), bg, 32, bodyText, bodyLayout, true, false, false);

                // Count hintTimeLeft down by the elapsed wall-clock time.
                long now = System.currentTimeMillis();
                // Counts down by the milliseconds since the previous loading-screen frame. It only
                // advances while this panel is being drawn.
                hintTimeLeft = (int) (hintTimeLeft - (now - lastFrameTime));
                lastFrameTime = now;
            }
            return;
        }
        renderGame(x, y);
    }

    /** Clear every effect slot and reset the effect count. */
    private static void clearEffects() {
        // effectCount is tested on every pass, so nothing is cleared when it is already 0. Only
        // the first short of each of the 15 slots is reset.
        for (int index = 0; effectCount > 0 && index < MAX_EFFECTS;
                index++) {
            effects[index << 2] = -1;
        }
        effectCount = 0;
    }

    /** Draws the icon row of every active effect slot. */
    private static void drawEffects() {
        if (firstLaunch) {
            for (int slot = 0; slot < MAX_EFFECTS; slot++) {
                if (effects[slot << 2] > 0) {
                    int packed;
                    // The stored value is offset by 1 so that 0 and -1 mean an unused slot. After
                    // subtracting 1, bit 10 and above give the direction and the low 8 bits the
                    // magnitude. Bits 8-9 are ignored. Example: 1029 gives packed 1028, direction
                    // 1, drawn as -4.
                    int direction = (packed = effects[slot << 2] - 1) >> 10;
                    int magnitude = packed & 255;
                    short spriteId;
                    short spriteX;
                    // The index in the third short must lie in 0..spriteCapacity inclusive and
                    // have a non-negative property 4, or the slot is skipped.
                    if ((spriteId = effects[(slot << 2) + 2]) >= 0 && spriteId <= spriteCapacity
                            && (spriteX = getProperty(spriteId, 4)) >= 0) {
                        drawIconRow(spriteX - cameraX,
                                  effects[(slot << 2) + 3] - cameraY + frameInsetY, 0,
                                  direction == 0 ? magnitude : -magnitude, 3);
                    }
                }
            }
        }
    }

    /** Draws the menu panel on a translucent background. */
    private static void renderMenuScreen() {
        Graphics gfx = graphics;
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(gfx);
        directGraphics.setARGBColor(menuBackColor);
        int width;
        if (menuMode == 1) {
            width = optionLabelWidth;
        } else {
            width = menuLayout[5] + 4;
        }
        int left;
        // When the panel fits in the right half it is centred there. Example: screen 176 and width
        // 60 give left 88 + 14 = 102. Otherwise it is right-aligned 12 px from the edge.
        if (screenWidth >> 1 > width) {
            left = (screenWidth >> 1) + ((screenWidth >> 1) - width >> 1);
        } else {
            left = screenWidth - width - 12;
        }
        // The translucent fill extends 2 px beyond the list on every side. menuLayout[6] is used
        // as the block height.
        gfx.fillRect(left - 2, ((screenHeight - menuLayout[6]) >> 1) - 2, width + 4,
                menuLayout[6] + 4);
        setFontColor(0, 16777215);
        drawScrollableList(left, (screenHeight - menuLayout[6]) >> 1, 0, currentText,
                menuLayout, false, false, true);
    }

    private static void stopMusic() {
        try {
            // A null player throws and is swallowed here. musicPlayer is cleared only when stop()
            // and close() succeed.
            musicPlayer.stop();
            musicPlayer.close();
            musicPlayer = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** Stops the current sound and, if enabled, plays the menu MIDI track. */
    private static void playMenuMusic() {
        Player player = null;
        try {
            if (sound != null) {
                sound.stop();
            }
            sound = null;
            stopMusic();
            // Music plays only while audioEnabled is set. A player that fails to start is closed,
            // and the previous sound and music have already been stopped and dropped.
            if (audioEnabled) {
                ByteArrayInputStream is = new ByteArrayInputStream(readResource("/menu.mid"));
                player = Manager.createPlayer(is, midiMimeType);
                player.prefetch();
                player.realize();
                VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
                control.setLevel(effectVolume);
                // Loop count 1 plays the track once.
                player.setLoopCount(1);
                player.start();
                musicPlayer = player;
            }
        } catch (Exception ignored) {
            if (player != null) {
                player.close();
            }
            return;
        }
    }

    /** Builds the text, actions and layout of the current menu. */
    private static void buildMenu() {
        // Release previous menu resources.
        if (menuLayout != null) {
            menuTargetStates = null;
            menuLayout = null;
            currentText = null;
        }

        int optionIndex = 0;
        String optionText = "";
        if (menuActions == null) {
            // Allocated once with 8 entries. Mode 0 adds at most 6 items and mode 1 at most 7.
            menuActions = new int[8];
        }

        // One byte per menu item, kept in menuTargetStates.
        byte[] targetStates = new byte[11];

        switch (menuMode) {

            case 0:
                // Reads as (!gameOver && hasSave && (!isSoundEnabled || isMusicEnabled)) ||
                // gameInProgress. When false, every later item shifts up one slot.
                if (!gameOver && hasSave && (!isSoundEnabled || isMusicEnabled) || gameInProgress) {
                    String continueLabel = getText(215);
                    optionText = new StringBuffer().append(optionText).append(continueLabel).append("|").toString();
                    targetStates[0] = 13;
                    optionIndex++;
                    menuActions[0] = 11;
                }
                String newGameLabel = getText(220);
                String upToNewGame = new StringBuffer().append(optionText).append(newGameLabel).toString();
                targetStates[optionIndex] = 8;
                menuActions[optionIndex] = 12;
                optionIndex++;
                String optionsLabel = getText(222);
                String upToOptions = new StringBuffer().append(upToNewGame).append("|").append(optionsLabel).toString();
                targetStates[optionIndex] = 21;
                menuActions[optionIndex] = 13;
                optionIndex++;
                String helpLabel = getText(217);
                String upToHelp = new StringBuffer().append(upToOptions).append("|").append(helpLabel).toString();
                targetStates[optionIndex] = 15;
                menuActions[optionIndex] = 14;
                optionIndex++;
                String aboutLabel = getText(211);
                String upToAbout = new StringBuffer().append(upToHelp).append("|").append(aboutLabel).toString();
                targetStates[optionIndex] = 17;
                menuActions[optionIndex] = 15;
                optionIndex++;
                String exitLabel = getText(216);
                String upToExit = new StringBuffer().append(upToAbout).append("|").append(exitLabel).toString();
                targetStates[optionIndex] = 12;
                menuActions[optionIndex] = 16;
                optionIndex++;
                optionText = new StringBuffer().append(upToExit).toString();
                break;
            case 1:
                // Width of the widest label, measured the first time only.
                if (optionLabelWidth == 0) {
                    Font font;
                    optionLabelWidth = (font = fonts[0]).stringWidth(getText(224));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(getText(223)));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(getText(229)));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(getText(228)));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(getText(213)));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(getText(214)));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(getText(225)));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(getText(226)));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(getText(227)));
                    optionLabelWidth = Math.max(optionLabelWidth, font.stringWidth(new StringBuffer()
                            .append(getText(221)).append(" 16").toString()));
                }
                boolean isFirstMenuItem = true;
                // Bits 1, 2, 4 and 8 of capabilityFlags each enable one optional item. The default of 255
                // enables all of them.
                if ((capabilityFlags & 1) > 0) {
                    String soundLabel;
                    if (audioEnabled) {
                        soundLabel = getText(224);
                    } else {
                        soundLabel = getText(223);
                    }
                    optionText = new StringBuffer().append(optionText).append(soundLabel).toString();
                    targetStates[0] = 21;
                    optionIndex++;
                    menuActions[0] = 21;
                    isFirstMenuItem = false;
                }
                if ((capabilityFlags & 2) > 0) {
                    String vibrationLabel;
                    if (vibrationEnabled) {
                        vibrationLabel = getText(229);
                    } else {
                        vibrationLabel = getText(228);
                    }
                    optionText = new StringBuffer().append(optionText)
                            .append(isFirstMenuItem ? "" : "|").append(vibrationLabel).toString();
                    targetStates[optionIndex] = 21;
                    menuActions[optionIndex] = 22;
                    optionIndex++;
                    isFirstMenuItem = false;
                }
                if ((capabilityFlags & 4) > 0) {
                    String backlightLabel;
                    if (backlightEnabled) {
                        backlightLabel = getText(213);
                    } else {
                        backlightLabel = getText(214);
                    }
                    optionText = new StringBuffer().append(optionText)
                            .append(isFirstMenuItem ? "" : "|").append(backlightLabel).toString();
                    targetStates[optionIndex] = 21;
                    menuActions[optionIndex] = 23;
                    optionIndex++;
                    isFirstMenuItem = false;
                }
                String speedLabel;
                if (textSpeed == 0) {
                    speedLabel = getText(227);
                } else if (textSpeed == 1) {
                    speedLabel = getText(226);
                } else {
                    speedLabel = getText(225);
                }
                String upToSpeed = new StringBuffer().append(optionText)
                        .append(isFirstMenuItem ? "" : "|").append(speedLabel).toString();
                targetStates[optionIndex] = 21;
                menuActions[optionIndex] = 24;
                optionIndex++;
                String viewSizeLabel = getText(221);
                String viewSizePrefix = new StringBuffer().append(viewSizeLabel).append(" ").toString();
                String viewSizeItem;
                // frameInsetY 0 shows "Max". frameInsetY 32-39 shows "Min". Other values show -(frameInsetY >>
                // 3), so 16 gives -2.
                if (frameInsetY == 0) {
                    viewSizeItem = new StringBuffer().append(viewSizePrefix).append("Max").toString();
                } else if (frameInsetY >> 3 == 4) {
                    viewSizeItem = new StringBuffer().append(viewSizePrefix).append("Min").toString();
                } else {
                    viewSizeItem = new StringBuffer().append(viewSizePrefix).append("")
                            .append(-(frameInsetY >> 3)).toString();
                }
                String upToViewSize = new StringBuffer().append(upToSpeed)
                        .append("|").append(viewSizeItem).toString();
                targetStates[optionIndex] = 21;
                menuActions[optionIndex] = 25;
                optionIndex++;
                if ((capabilityFlags & 8) > 0) {
                    String cheatLabel;
                    if (cheatEnabled) {
                        cheatLabel = "Cheat On";
                    } else {
                        cheatLabel = "Cheat Off";
                    }
                    upToViewSize = new StringBuffer().append(upToViewSize)
                            .append("|").append(cheatLabel).toString();
                    targetStates[optionIndex] = 21;
                    menuActions[optionIndex] = 26;
                    optionIndex++;
                }
                String backLabel = getText(212);
                String upToBack = new StringBuffer().append(upToViewSize)
                        .append("|").append(backLabel).toString();
                targetStates[optionIndex] = 21;
                menuActions[optionIndex] = 29;
                optionIndex++;
                optionText = new StringBuffer().append(upToBack).toString();
                break;
            default:
                break;
        }

        // Wrap the menu text into the layout array.
        currentText = optionText.toCharArray();
        // Items are wrapped at half the screen width, with a height of one line per item plus 1,
        // capped at the screen height.
        menuLayout = wrapText(currentText, '|', screenWidth >> 1,
                Math.min(1 + optionIndex * fontLineHeight(0), screenHeight), 0);
        // Number of rows that fit on the screen.
        menuLayout[2] = Math.min(optionIndex * fontLineHeight(0), screenHeight) / fontLineHeight(0);
        // Trimmed so menuTargetStates has exactly one byte per built item.
        menuTargetStates = (byte[]) resizeArray(targetStates, optionIndex);

        // Load the menu background if no image is loaded.
        if (backgroundImage == null) {
            // The result of loadImage() is stored here because loadImage itself leaves
            // backgroundImage unset.
            backgroundImage = loadImage(2);
        }
    }

    /** Writes the game state to the "game" record store; mode 3 only deletes the saved game. */
    private static void saveGame(int mode) {
        if (gameState == 1) {
            drawing = true;
            repaintNow();
        }
        RecordStore s = null;
        byte[] buf = new byte[4000];
        int p = 0;
        try {
            if (mode != 3) {
                short levelProp = getProperty(playerSprite, 88);
                // Property 88 packs the level in the high byte and the entry in the low byte:
                // 0x0305 gives level 3, entry 5. -1 means none and maps to level 0, entry 0.
                int entry = levelProp & 0xff;
                int level;
                if (levelProp == -1) {
                    level = 0;
                    entry = 0;
                } else {
                    level = levelProp >> 8;
                }
                // When the saved level is not the current one, only the player is written. The
                // other live objects belong to the current level and would not match the saved
                // level's data.
                boolean otherLevel = level != activeLevel;
                // Record layout: mode, level, entry, variant; 4 header shorts; 256 globalVars
                // shorts; 256 flagBits; then object entries. That is 4 + 8 + 512 + 256 = 780
                // bytes before the objects, all within the 4000-byte buffer.
                buf[p++] = (byte) (mode & 0xff);
                buf[p++] = (byte) (level & 0xff);
                buf[p++] = (byte) (entry & 0xff);
                buf[p++] = (byte) (currentDataSet & 0xff);
                saveHeader[0] = getProperty(playerSprite, 30);
                saveHeader[1] = activeLevel;
                saveHeader[2] = getProperty(playerSprite, 64);
                for (int i = 0; i < 4; i++) {
                    buf[p++] = (byte) (saveHeader[i] & 0xff);
                    buf[p++] = (byte) ((saveHeader[i] >> 8) & 0xff);
                }
                for (int i = 0; i < 256; i++) {
                    buf[p++] = (byte) (globalVars[i] & 0xff);
                    buf[p++] = (byte) ((globalVars[i] >> 8) & 0xff);
                }
                for (int i = 0; i < 256; i++) buf[p++] = flagBits[i];

                // The player is saved at its spawn position and with checkpointPos[2] in property 17.
                // The live values are put back straight after the deltas are written.
                short oldX = getProperty(playerSprite, 4), oldY = getProperty(playerSprite, 5), oldFacing = getProperty(playerSprite, 17);
                setProperty(playerSprite, 4, checkpointPos[0]); setProperty(playerSprite, 5, checkpointPos[1]); setProperty(playerSprite, 17, checkpointPos[2]);
                byte[] levelData = readResourceEntry(3, level, currentDataSet);
                if (otherLevel) p = writeObjectDelta(playerSprite, buf, p, levelData, -1);
                else {
                    for (int i = 0; i < spriteCount; i++) {
                        if ((spriteStatusFlags[i] & 0x04) != 0) p = writeObjectDelta(i, buf, p, levelData, -1);
                    }
                }
                setProperty(playerSprite, 4, oldX); setProperty(playerSprite, 5, oldY); setProperty(playerSprite, 17, oldFacing);
                // Carried items are stored in player properties 67..82
                for (int i = 67; i <= 82; i++) {
                    short itemId = getProperty(playerSprite, i);
                    // Item ids must fit one byte (below 256). When saving the current level, items
                    // already flagged 0x04 were written in the object pass, so they are skipped
                    // here to avoid a duplicate entry.
                    if (itemId != -1 && itemId < 256 && (otherLevel || (spriteStatusFlags[itemId] & 0x04) == 0)) {
                        p = writeObjectDelta(itemId, buf, p, null, i - 67);
                    }
                }
            }
            s = RecordStore.openRecordStore("game", true);
            // The store is deleted and recreated so the save is always record 1, which is the one
            // readGameRecord reads.
            if (s.getNumRecords() > 0) {
                closeStore(s);
                RecordStore.deleteRecordStore("game");
                s = RecordStore.openRecordStore("game", true);
            }
            // Mode 3 leaves the store empty. A later getRecord(1) then fails and loadGame returns
            // -1.
            if (mode == 3) {
                hasSave = false;
                s.closeRecordStore();
                return;
            }
            s.addRecord(buf, 0, p);
            closeStore(s);
            hasSave = true;
            // Only a save with a non-zero mode counts as resumable; loadPrefs applies the same
            // rule.
            if (mode != 0) { gameOver = true; gameInProgress = false; }
        } catch (Exception e) { if (gameState != 1) closeStore(s); }
        savePrefs();
        if (gameState == 1) {
            drawing = false;
            repaintNow();
        }
    }

    /** Appends the properties of an object that differ from its template and level data; returns the new write position. */
    private static int writeObjectDelta(int id, byte[] buf, int start, byte[] levelData, int slot) {
        int p = start;
        boolean keepEntry = false;
        if (levelData == null) {
            buf[p++] = (byte) 0xff;
            buf[p++] = (byte) slot;
            buf[p++] = (byte) (getProperty(id, 0) - 256);
            keepEntry = true;
        } else {
            buf[p++] = (byte) id;
        }

        // A removed object is saved as property 60 (0x3c) with value 1000 (bytes 0xe8 0x03,
        // little-endian), then the 0xff terminator. loadGame reads exactly this pair as "destroy",
        // so a live object whose property 60 is 1000 would also come back destroyed.
        if ((spriteStatusFlags[id] & 0x08) == 8) {
            // Removed object: property 60 set to 1000
            buf[p++] = 0x3c; buf[p++] = (byte) 0xe8; buf[p++] = 0x03; buf[p++] = (byte) 0xff;
        } else {
            short typeIndex = getProperty(id, 0);
            byte[] template = objectTemplates[typeIndex - 256];
            short[] defaults = new short[template[0] & 0xff];
            for (int i = 0; i < defaults.length; defaults[i++] = -1);
            for (int i = 1; i < template.length;) defaults[template[i++] & 0xff] = (short) ((template[i++] & 0xff) + ((template[i++] & 0xff) << 8));
            if (levelData != null) {
                int recordNo = 0, dataLength = levelData.length;
                // Level data holds one record per object: class, a byte, 16-bit x, 16-bit y, a
                // count, then count (property, low, high) triples. recordNo is 1 for the first
                // record, so record n matches object id n. The loop stops once recordNo reaches id.
                for (int i = 0; i < dataLength;) {
                    recordNo++;
                    int recordType = levelData[i++] & 0xff, room = levelData[i++] & 0xff, rx = (levelData[i++] & 0xff) + ((levelData[i++] & 0xff) << 8), ry = (levelData[i++] & 0xff) + ((levelData[i++] & 0xff) << 8), propCount = levelData[i++] & 0xff;
                    if (recordNo < id) { i += 3 * propCount; continue; }
                    if (recordNo == id) {
                        defaults[0] = (short) (recordType + 256); defaults[3] = (short) room; defaults[4] = (short) rx; defaults[5] = (short) ry;
                        for (int j = 0; j < propCount; j++) {
                            int propIndex = levelData[i++] & 0xff;
                            if (defaults.length <= propIndex) {
                                int oldLength = defaults.length;
                                defaults = (short[]) resizeArray(defaults, propIndex + 1);
                                for (int ii = oldLength; ii < defaults.length; defaults[ii++] = -1);
                            }
                            defaults[propIndex] = (short) ((levelData[i++] & 0xff) + ((levelData[i++] & 0xff) << 8));
                        }
                    } break;
                }
            }
            int keyLimit = getPropertyKeyLimit(id);
            for (int i = 0; i <= keyLimit; i++) {
                short v = getProperty(id, i);
                // Properties past the defaults are written only when non-negative, which treats -1
                // as "unset".
                if ((i >= defaults.length && v >= 0) || (i < defaults.length && defaults[i] != v)) {
                    switch (i) {
                        // Position is skipped when property 3 is negative. Carried items get
                        // property 3 = -1 on load, so their coordinates are not stored.
                        case 4: case 5: if (getProperty(id, 3) < 0) continue; break;
                        // These properties are never written, so they keep whatever value the
                        // object has when the save is loaded.
                        case 9: case 10: case 11: case 18: case 19: case 20: case 21: case 44: case 48: continue;
                        default: break;
                    }
                    buf[p++] = (byte) (i & 0xff); buf[p++] = (byte) (v & 0xff); buf[p++] = (byte) ((v >> 8) & 0xff); keepEntry = true;
                }
            }
            buf[p++] = (byte) 0xff;
            if (!keepEntry) p = start;
        }
        return p;
    }

    private static byte[] readGameRecord() {
        RecordStore s = null;
        try {
            s = RecordStore.openRecordStore("game", true);
            byte[] d = s.getRecord(1);
            closeStore(s); return d;
        } catch (Exception e) { closeStore(s); return null; }
    }

    /** Reads the saved game; with headerOnly set only the header is read. Returns the saved mode or -1. */
    private static int loadGame(boolean headerOnly) {
        int savedMode;
        try {
            byte[] d = readGameRecord();
            int dataLength = d.length, p = 0;
            savedMode = d[p++] & 0xff;
            int savedLevel = d[p++] & 0xff;
            int savedRoom = d[p++] & 0xff;
            int savedDataSet = d[p++] & 0xff;
            for (int i = 0; i < 4; i++) { saveHeader[i] = (d[p++] & 0xff) + ((d[p++] & 0xff) << 8); }
            if (!headerOnly) {
                // Both arrays must be 256 entries long for these reads to line up with what
                // saveGame wrote.
                for (int i = 0; i < globalVars.length; i++) {
                    globalVars[i] = (short) (d[p++] & 0xff); globalVars[i] += (d[p++] & 0xff) << 8;
                }
                for (int i = 0; i < flagBits.length; flagBits[i++] = d[p++]);
                while (p < dataLength) {
                    int id = d[p++] & 0xff, carrySlot = -1;
                    if (id == 0xff) { carrySlot = d[p++] & 0xff; id = allocateSprite((d[p++] & 0xff) + 256, -1, 0, 0); }
                    int prop;
                    while ((prop = d[p++] & 0xff) != 0xff) {
                        // Values are read unsigned, 0..65535.
                        int value = (d[p++] & 0xff) + ((d[p++] & 0xff) << 8);
                        if (prop == 0x3c && value == 1000) freeSprite(id); else storeProperty(id, prop, value);
                    }
                    // A restored carried item goes back into player property 67 + slot and gets
                    // property 3 = -1.
                    if (carrySlot >= 0) { setProperty(playerSprite, 67 + carrySlot, id); setProperty(id, 3, -1); }
                }
                activeLevel = savedLevel; roomId = (byte) savedRoom;
                short levelProp = getProperty(playerSprite, 88);
                // A set property 88 overrides the level and entry from the header. The player is
                // then placed 20 units right of property 86, at height property 87.
                if (levelProp >= 0) {
                    roomId = (byte) (levelProp & 0xff); activeLevel = levelProp >> 8;
                    setProperty(playerSprite, 4, getProperty(playerSprite, 86) + 20); setProperty(playerSprite, 5, getProperty(playerSprite, 87));
                    setFacing(playerSprite, 4); setAnimProperty(playerSprite, 37, 0);
                }
                currentDataSet = savedDataSet;
            }
        } catch (Exception e) {
            savedMode = -1;
        }
        return savedMode;
    }

    private static void savePrefs() {
        try {
            RecordStore s = RecordStore.openRecordStore("prefs", true);
            if (s.getNumRecords() > 0) {
                closeStore(s); RecordStore.deleteRecordStore("prefs");
                s = RecordStore.openRecordStore("prefs", true);
            }
            byte[] d = new byte[15];
            d[0] = audioEnabled ? (byte) 1 : (byte) 0; d[1] = vibrationEnabled ? (byte) 1 : (byte) 0; d[2] = cheatEnabled ? (byte) 1 : (byte) 0;
            d[3] = (byte) textSpeed; d[4] = (byte) frameInsetY;
            // playTimeSeconds is stored little-endian in bytes 5..8, which loadPrefs reads from
            // offset 5.
            d[5] = (byte) (playTimeSeconds & 0xff); d[6] = (byte) ((playTimeSeconds >> 8) & 0xff); d[7] = (byte) ((playTimeSeconds >> 16) & 0xff); d[8] = (byte) ((playTimeSeconds >> 24) & 0xff);
            s.addRecord(d, 0, d.length); closeStore(s);
        } catch (Exception e) { }
    }

    private static void loadPrefs() {
        isMusicEnabled = true;
        try {
            RecordStore s = RecordStore.openRecordStore("prefs", false);
            if (s.getNumRecords() >= 1) {
                try {
                    byte[] d = s.getRecord(1);
                    audioEnabled = (d[0] == 1); vibrationEnabled = (d[1] == 1); cheatEnabled = (d[2] == 1);
                    // The cheat flag is kept only while capability bit 8 is set.
                    if ((capabilityFlags & 8) == 0) cheatEnabled = false;
                    textSpeed = d[3] & 0xff; frameInsetY = d[4] & 0xff;
                    // Example: speed level 2 gives wordDelay 250 and pageBaseDelay 750. A stored
                    // level above 2 throws here, leaving both delays and playTimeSeconds as they
                    // were.
                    pageBaseDelay = 3 * textSpeedDelays[textSpeed];
                    wordDelay = textSpeedDelays[textSpeed];
                    playTimeSeconds = readIntLe(d, 5); s.closeRecordStore();
                } catch (Exception e) { }
            }
        } catch (Exception e) { }
        int savedMode = loadGame(true);
        hasSave = savedMode != -1; gameOver = hasSave && savedMode != 0;
    }

    /** Reads "KEY: value // comment" lines from /config.cfg. */
    private static void loadConfig() {
        String[] lines = loadTexts(-1, "/config.cfg");
        capabilityFlags &= ~0x10;
        for (int i = 0; i < lines.length; i++) {
            if (lines[i] == null) continue;
            if (lines[i].indexOf(":") < 0) continue;
            // The key is not trimmed, so "SCROLL :" yields "SCROLL " and matches nothing. The
            // value ends at "//", and the appended "//" makes sure one is found.
            String key = lines[i].toUpperCase().substring(0, lines[i].indexOf(":"));
            String value = lines[i].substring(lines[i].indexOf(":") + 1) + "//";
            value = value.substring(0, value.indexOf("//")).trim();
            try {
                if (key.equals("INVSLOT")) {
                    // INVSLOT takes four comma-separated numbers, and the first is parsed but not
                    // kept. A bad field stops the line, but fields already set stay set.
                    Integer.parseInt(value.substring(0, value.indexOf(",")).trim()); value = value.substring(value.indexOf(",") + 1).trim() + ",";
                    inventoryTop = Integer.parseInt(value.substring(0, value.indexOf(",")).trim()); value = value.substring(value.indexOf(",") + 1).trim() + ",";
                    inventoryCellSize = Integer.parseInt(value.substring(0, value.indexOf(",")).trim()); value = value.substring(value.indexOf(",") + 1).trim() + ",";
                    inventoryColumns = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                } else if (key.equals("SCROLL")) { scrollSetting = Integer.parseInt(value.trim());
                } else if (key.equals("HUDHIDE")) { Integer.parseInt(value.trim());
                } else if (key.equals("LEVELUPEFFECT")) { levelUpEffectStart = Integer.parseInt(value.trim());
                } else if (key.equals("MENUBACKCOLOR")) { menuBackColor = Integer.parseInt(value.trim());
                } else if (key.equals("SCREENWIDTH")) { forcedWidth = screenWidth = Integer.parseInt(value.trim());
                } else if (key.equals("SCREENHEIGHT")) { forcedHeight = screenHeight = Integer.parseInt(value.trim());
                } else if (key.equals("REPAIRSAVEONEXIT")) { repairSave = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("RIDDLEONELINE")) { compactMode = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("FREEMEMORYLEVELLOAD")) { freeMemoryOnLevelLoad = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("FREEMEMORYINVENTORY")) { freeMemoryInventory = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("FULLSCREEN")) { fullScreen = Integer.parseInt(value.trim()) > 0;
                } else if (key.equals("FRAMEWIDTHMIN")) { frameWidthMin = Integer.parseInt(value.trim());
                } else if (key.equals("FRAMEWIDTH")) { frameInsetY = Integer.parseInt(value.trim());
                } else if (key.equals("BACKBUFFERCOPY")) { useSwapBuffer = Integer.parseInt(value.trim()) > 0; swapBlockShift = Integer.parseInt(value.trim()) - 1;
                } else if (key.equals("SPRITECACHE")) { spriteCacheSize = Integer.parseInt(value.trim());
                } else if (key.equals("SFXCACHE")) { sfxCacheSize = Integer.parseInt(value.trim());
                } else if (key.equals("EFFECTVOLUME")) { effectVolume = Integer.parseInt(value.trim());
                } else if (key.equals("SFXMIMETYPE")) { midiMimeType = value.trim();
                } else if (key.equals("CAPABILITYSOUND")) { capabilityFlags &= Integer.parseInt(value.trim()) > 0 ? 255 : -2;
                } else if (key.equals("EXPOFFSET")) { expOffset = Integer.parseInt(value.trim());
                } else if (key.equals("CAPABILITYVIBRA")) { capabilityFlags &= Integer.parseInt(value.trim()) > 0 ? 255 : -3;
                } else if (key.equals("CAPABILITYBACKLIGHT")) { capabilityFlags &= Integer.parseInt(value.trim()) > 0 ? 255 : -5;
                } else if (key.equals("CAPABILITYCHEAT")) {
                    if (Integer.parseInt(value.trim()) > 0) capabilityFlags |= 0x08; else capabilityFlags &= ~0x08;
                } else if (key.equals("BRIGHTNESS")) { Integer.parseInt(value.trim());
                } else if (key.equals("FONTSIZENORMAL")) {
                    // 0, 1 and anything else map to the MIDP Font sizes small (8), medium (0) and
                    // large (16).
                    int sizeSetting = Integer.parseInt(value.trim()); if (sizeSetting == 0) fontSize = Font.SIZE_SMALL; else if (sizeSetting == 1) fontSize = Font.SIZE_MEDIUM; else fontSize = Font.SIZE_LARGE;
                    initFonts(4);
                } else if (key.equals("FONTSIZESMALL")) {
                    int sizeSetting = Integer.parseInt(value.trim()); if (sizeSetting == 0) smallFontSize = Font.SIZE_SMALL; else if (sizeSetting == 1) smallFontSize = Font.SIZE_MEDIUM; else smallFontSize = Font.SIZE_LARGE;
                    initFonts(4);
                } else if (key.equals("SOFTKEYS")) {
                    int[] codes = new int[3]; int n = 0;
                    try {
                        // Each code must be followed by a comma, except after the first code a
                        // comma is appended. "-6,-7" gives two codes, but a lone "-6" gives none.
                        for (n = 0; n < 3; n++) {
                            codes[n] = Integer.parseInt(value.substring(0, value.indexOf(",")).trim());
                            value = value.substring(value.indexOf(",") + 1).trim() + ",";
                        }
                    } catch (Exception e) { }
                    configSoftKeys = new int[n]; System.arraycopy(codes, 0, configSoftKeys, 0, n); softKeys = configSoftKeys;
                }
            } catch (Exception e) { }
        }
    }

    public final void showNotify() {
        // In states 2 to 5, becoming visible again forces a full repaint.
        if (gameState == 2 || gameState == 3 || gameState == 4 || gameState == 5) { hudDirty = true; repaintNow(); }
    }

    /**
     * Sets the Graphics that the drawing helpers use, stamps the frame time they blink and cache
     * by, and draws the current screen. Play draws the game scene with its text box; a question
     * draws its text box (over the game when it was asked in play) and its list of answers; the
     * main menu is drawn over its background; a queued message or transition, once drawn, lets
     * its timer run. renderGame ends with the text box, which needs a layout: a frame without
     * one ends there.
     */
    public void paint(Graphics g) {
        graphics = g;
        frameStartTime = System.currentTimeMillis();
        try {
            if (gameState == 1) {
                inPlay = true;
                stateUnderText = 1;   // play draws no panel: the one a text was shown over is left behind
                renderGame(imageX, imageY);
                return;
            }
            renderScreen(imageX, imageY);
            if (gameState == 10 && queueLength > 0) {
                // The head of the queue is on screen now, so its timer may run. A transition to
                // blank (kind 3) cuts to black; the others show their image or the map as drawn.
                if (queueKinds[0] == 3) {
                    g.setColor(0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                }
                messageAwaitingDraw = 0;
            } else if (gameState == 21 && menuLayout != null) {
                renderMenuScreen();
            } else if (gameState == 22) {
                renderGame(imageX, imageY);
                if (animFrame > 2) {
                    drawScrollableList(5, textBoxY + currentLayout[7] + 8, 0, bodyText, bodyLayout, false, true, false);
                }
            }
        } catch (RuntimeException e) {
        }
    }

    /** Draws the screen-space layer of the running game: floating bars, effect numbers and HUD. */
    private static void drawOverlay() {
        drawHealthBars();
        drawEffects();
        drawHpBar(frameInsetX + 2, frameInsetY + 2);
        drawXpBar((screenWidth >> 1) + 2, frameInsetY + 2);
        drawUnitPanel();
    }

    /**
     * Sets the camera target so that the player stands in the middle of the visible box, clamped
     * to the map, and keeps the player's position as the centre that units and the rings use.
     * updateScroll pans the camera towards the target; the callers that jump (they pass true)
     * copy it themselves, so the target is the same either way.
     */
    private static void scrollViewport(boolean follow) {
        centerX = getProperty(playerSprite, 4);
        centerY = getProperty(playerSprite, 5);
        targetX = centerX - halfClipWidth;
        targetY = centerY - halfClipHeight;
        if (targetX + boxWidth > mapPixelWidth) targetX = mapPixelWidth - boxWidth;
        if (targetX < 0) targetX = 0;
        if (targetY + boxHeight > mapPixelHeight) targetY = mapPixelHeight - boxHeight;
        if (targetY < 0) targetY = 0;
    }

    /** Scrolls the menu list so that its selected row is visible. */
    private static void scrollMenuToSelection() {
        if (menuLayout[8] >= menuLayout[9] + menuLayout[2]) {
            menuLayout[9] = menuLayout[8] - menuLayout[2] + 1;
        }
        if (menuLayout[8] < menuLayout[9]) {
            menuLayout[9] = menuLayout[8];
        }
    }

    /** Takes the menu text off the screen; the menu's layout, actions and targets stay. */
    private static void closeMenu() {
        currentText = null;
    }

    /** Menus draw no map: new games and level changes set screen mode 0 again. */
    private static void forceScreenMode(int mode) {
        screenMode = mode;
    }

    /** Keeps a sprite that was put down by its properties as the last valid position. */
    private static void placeObject(int sprite) {
        if (sprite == playerSprite) {
            lastValidPos[0] = getProperty(sprite, 4);
            lastValidPos[1] = getProperty(sprite, 5);
        }
        updateDepth(sprite);
    }

    /** Makes the game in memory drawable again after the menu freed its buffers. */
    private static void restoreState(boolean loadImages) {
        screenMode = 0;
        mapBufferDirty = true;
        updateVisibleSprites(loadImages);
    }

    /**
     * Draws the panel of state 2 (backpack), 3 (worn slots), 4 (stats) or 5 (world map) over the
     * background that the caller has already drawn, then the soft-key footer.
     */
    private static void drawScreen(int x, int y, int state) {
        Graphics g = graphics;
        g.translate(-g.getTranslateX(), -g.getTranslateY());
        setClipRect(g, 0, 0, screenWidth, screenHeight);
        // Stats shown on the character screen and in the item info page, in statsChoice row
        // order: max HP, then properties 28, 27, 29 and 25.
        int[] statProps = {23, 28, 27, 29, 25};
        // The rows are labelled with their info texts.
        int[] statTexts = {84, 85, 86, 83, 82};
        int pitch = inventoryCellSize + 2;
        // The worn slots stand left and right of the body picture. They are placed on the first
        // draw of any of these screens, as state 3 reads them before its own first draw.
        int bodyX = screenWidth - bodyImage.getWidth() >> 1;
        if (equipSlotPositions == null) {
            equipSlotPositions = new int[6];
            int stepY = bodyImage.getHeight() - inventoryCellSize >> 1;
            for (int i = 0; i < 6; i++) {
                int slotX = i < 3 ? bodyX - pitch - 2 : bodyX + bodyImage.getWidth() + 4;
                equipSlotPositions[i] = (slotX << 16) | (inventoryTop + i % 3 * stepY);
            }
        }

        if ((state == 2 || state == 3) && dialogMode == 1) {
            // Item info page, paged by updateMenuState within [0, scrollMax]
            int item = getProperty(playerSprite, dialogItemProperty);
            int top = 6;
            g.setColor(6307872);
            g.fillRect(4, 4, screenWidth - 8, screenHeight - 8);
            g.setColor(16760832);
            g.drawRect(4, 4, screenWidth - 9, screenHeight - 9);
            setClipRect(g, 0, top, screenWidth, screenHeight - 6 - top);
            int lineY = top + 2 - scrollOffset;
            char[] label = buildItemLabel(item).toCharArray();
            int[] layout = wrapText(label, '\0', screenWidth - 24, screenHeight << 2, 0);
            setFontColor(0, 16760832);
            drawTextBox(8, lineY, -1, 0, label, layout, true, false, false);
            lineY += layout[7] + 4;
            g.setFont(font);
            for (int row = 0; row < 5; row++) {
                // Property 26 of an item is what it adds to max HP.
                int value = getProperty(item, row == 0 ? 26 : statProps[row]);
                if (value != 0) {
                    g.setColor(16760832);
                    g.drawString(getText(statTexts[row]), 8, lineY, anchorFlags);
                    lineY += font.getHeight() + 1;
                    lineY += drawIconRow(8, lineY, 0, value, 8) + 2;
                }
            }
            setClipRect(g, 0, 0, screenWidth, screenHeight);
            // drawScrollBar keeps scrollMax once set; at the top it is measured again.
            if (scrollOffset == 0) {
                scrollMax = 0;
            }
            g.setColor(16760832);
            drawScrollBar(lineY, top);
        } else if (state == 2 || state == 3) {
            int count;
            int first;
            if (state == 2) {
                // Backpack: property 66 cells from property 67, centred, inventoryColumns per row
                count = getProperty(playerSprite, 66);
                first = 67;
            } else {
                // Worn slots 77..82, left column top to bottom, then the right column
                count = 6;
                first = 77;
                g.drawImage(bodyImage, bodyX, inventoryTop, anchorFlags);
            }
            int left = (screenWidth >> 1) - ((count < inventoryColumns ? count : inventoryColumns) * pitch >> 1);
            int selected = state == 2 ? selectedCell - 67 : selectedEquipSlot;
            int tipX = 0;
            int tipY = 0;
            for (int i = 0; i < count; i++) {
                int cellX;
                int cellY;
                if (state == 2) {
                    cellX = left + i % inventoryColumns * pitch;
                    cellY = inventoryTop + i / inventoryColumns * pitch;
                } else {
                    cellX = equipSlotPositions[i] >> 16;
                    cellY = equipSlotPositions[i] & 0xffff;
                }
                g.setColor(6307872);
                g.fillRect(cellX, cellY, inventoryCellSize, inventoryCellSize);
                short item = getProperty(playerSprite, first + i);
                if (item != -1) {
                    short set = getProperty(item, 8);
                    if (set >= 0 && set < frameDataCount) {
                        if (spriteImages[set] == null) {
                            ensureImage(set);
                        }
                        if (spriteImages[set] != null) {
                            drawSprite(item, cellX + 1, cellY + 1);
                        }
                    }
                }
                if (i == selected) {
                    // Same anchor as the item menu: grid cells at x, worn slots at x + 1
                    tipX = state == 2 ? cellX : cellX + 1;
                    tipY = cellY + pitch;
                    g.setColor(16760832);
                    g.drawRect(cellX - 1, cellY - 1, inventoryCellSize + 1, inventoryCellSize + 1);
                    g.drawRect(cellX - 2, cellY - 2, inventoryCellSize + 3, inventoryCellSize + 3);
                    // The burn action counts burnFrames down from 3 over three repaints.
                    if (burnFrames > 0) {
                        g.drawImage(burnIconImage, cellX + (inventoryCellSize >> 1), cellY + (inventoryCellSize >> 1), Graphics.HCENTER | Graphics.VCENTER);
                    }
                } else {
                    g.setColor(0x604020);
                    g.drawRect(cellX - 1, cellY - 1, inventoryCellSize + 1, inventoryCellSize + 1);
                }
            }
            if (dialogMode == 3) {
                showActionMenu(panelX, panelY, dialogItemProperty >= 77);
            } else if (idleTime > 1000L && selected >= 0 && selected < count) {
                // The label appears once the selection has rested for a second.
                drawTooltip(tipX, tipY, getProperty(playerSprite, first + selected));
            }
        } else if (state == 4) {
            drawHpBar(2, 2);
            drawXpBar((screenWidth >> 1) + 2, 2);
            g.setFont(font);
            int fontH = font.getHeight();
            int top = Math.max(healthBarImage.getHeight(), xpBarImage.getHeight()) + 6;
            if (statPoints > 0) {
                // Unspent points
                g.drawImage(levelUpImage, 6, top, anchorFlags);
                g.setColor(16760832);
                g.drawString(String.valueOf(statPoints), 8 + levelUpIconWidth, top, anchorFlags);
            }
            // The points line keeps its room when empty, so the rows do not move as points run out.
            top += Math.max(levelUpImage.getHeight(), fontH) + 4;
            // Panel height as drawInfoPanel computes it, plus a 2 pixel gap
            int rowH = Math.max(fontH + 4 << 1, iconSize + questionImage.getHeight()) + 4;
            int bottom = screenHeight - 6;
            int row = statsChoice >> 1;
            // Keep the selected row in view
            if (top + (row + 1) * rowH - scrollOffset > bottom) {
                scrollOffset = top + (row + 1) * rowH - bottom;
            }
            if (row * rowH < scrollOffset) {
                scrollOffset = row * rowH;
            }
            setClipRect(g, 0, top - 2, screenWidth, bottom - top + 2);
            int panelTop = top - scrollOffset;
            for (row = 0; row < 5; row++) {
                int value = row == 0 ? playerMaxHp : getProperty(playerSprite, statProps[row]);
                panelTop += drawInfoPanel(panelTop, statTexts[row], value, row) + 2;
            }
            setClipRect(g, 0, 0, screenWidth, screenHeight);
            g.setColor(16760832);
            drawScrollBar(panelTop, top);
        } else if (state == 5) {
            // The map of activeLevel * 2 + roomId scrolls inside a frame of border pixels. The scroll
            // is in quarter pixels from the centred map (0, 0, to which * returns), and stops
            // at the map's edges: a key moves half the view.
            int map = activeLevel * 2 + roomId;
            int viewW = screenWidth - (border << 1);
            int viewH = screenHeight - (border << 1);
            Image image = icons != null && map < icons.length ? icons[map] : null;
            int maxX = image == null ? 0 : Math.max(iconWidths[map] - viewW << 1, 0);
            int maxY = image == null ? 0 : Math.max(iconHeights[map] - viewH << 1, 0);
            scrollX = Math.min(Math.max(scrollX, -maxX), maxX);
            scrollY = Math.min(Math.max(scrollY, -maxY), maxY);
            setClipRect(g, border, border, viewW, viewH);
            g.setColor(0);
            g.fillRect(border, border, viewW, viewH);
            if (image != null) {
                g.drawImage(image, (screenWidth >> 1) - (scrollX >> 2), (screenHeight >> 1) - (scrollY >> 2), Graphics.HCENTER | Graphics.VCENTER);
            }
            setClipRect(g, 0, 0, screenWidth, screenHeight);
            g.setColor(16760832);
            g.drawRect(border - 1, border - 1, viewW + 1, viewH + 1);
            g.setColor(6307872);
            g.drawRect(border - 2, border - 2, viewW + 3, viewH + 3);
            if (titleText != null) {
                // Map title, drawn like the room title in play
                int savedColor = fontColors[0];
                setFontColor(0, 16760832);
                drawTextBox(screenWidth >> 1, titleY, 6307872, 25, titleText, titleLayout, true, false, false);
                setFontColor(0, savedColor);
            }
        }

        // The first soft key closes the screen; no text is named for the last one.
        drawFooter(getText(64), null);
        hudDirty = false;
    }

}
