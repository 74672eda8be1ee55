package unnamed;

import emulator.BoidsMIDlet;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

// Main game canvas: sprite movement and collision, sprite allocation and release, slot bookkeeping,
// the sprite cache, score and level progression, and loading of resources.
public final class GameCanvas extends Canvas implements Runnable {

    private static final int PHYSICS_MAX_SPRITES = 10;
    private static final int PHYSICS_MAX_BURSTS = 15;
    private static final int MAP_GRID_CAPACITY = 5;
    private static final int ST_SH_CACHE_SIZE = 5;

    // Constants
    public static final int[] EMPTY_INTS = new int[0];
    public static final int[] palette = { 16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512 };

    // Game state
    public static int nextState = -1;
    public static int gameState = 0;
    public static boolean repaintNeeded;
    public static boolean paused = false;
    public static int scrollX;
    public static int scrollY;
    public static int scrollSpeed;
    public static int tick = 0;
    public static int[] blockOffsetsY;
    public static int defaultTable[] = EMPTY_INTS;
    public static int selected = -1;
    public static int itemCount = 5;
    public static int viewLeft;
    public static int viewTop;
    public static int viewRight;
    public static int viewBottom;
    public static int cursorX;
    public static int cursorY;
    public static int cursorSpeed;
    public static int frameDelay = 45;
    public static Image backgroundImage;
    public static int focusId = -1;
    public static int coinCount = 0;
    public static int flashTimer = 0;
    public static int hitCount = 0;
    public static int markerCount = 0;
    public static int focusIndex = -1;
    public static boolean hudDirty;
    public static boolean cheatEnabled;
    public static int screenHeight = 540;
    public static int bonusLevel = 0;
    public static int coins;
    public static int baseHeight;
    public static int points = 0;
    public static int level = 0;
    public static String levelLabel;
    /**
     * Entry n + 1 is the score needed to leave level n.
     */
    public static int[] xpThresholds = { 0, 120, 438, 1032, 1980, 3360, 5250, 7728, 10872, 14760, 19470, 25080, 31668, 39312,
            48090, 58080 };
    public static final String[] imagePaths = new String[] { "/txt.jpg", "/nos.png", "/vel.jpg", "/txt.jpg", "/txt.jpg", "/backgr.jpg", "/frame.jpg", "/ara1.jpg", "/ara2.jpg", "/elr1.jpg", "/elr2.jpg", "/and.jpg", "/out.jpg" };
    public static String[] labels = new String[0];
    public static volatile Thread thread = null;
    public static BoidsMIDlet midlet;
    public static Display display;
    public static GameCanvas instance;
    public static byte mapId;
    public static byte[][] tileData;
    public static int capacity = 0;

    // Physics data arrays
    public static short[][] spriteData = new short[PHYSICS_MAX_SPRITES][];
    /**
     * Kept equal to the lengths of spriteData, spriteTimes and flags3.
     */
    public static int spriteCapacity = PHYSICS_MAX_SPRITES;
    public static byte[] flags3 = new byte[10];
    public static short[] layerFlags = new short[MAP_GRID_CAPACITY];
    public static int[][] intRows = new int[MAP_GRID_CAPACITY][];
    public static byte[][] byteRows = new byte[5][];
    public static byte[][][][] tileData2;
    public static int currentSprite;
    public static int currentSlot;
    public static int centerX;
    public static int centerY;
    public static long[] spriteTimes = new long[10];
    public static int borderPad;
    public static byte[][] animFrames;
    public static int physics_burst_count;
    public static short[] effects = new short[240];
    public static boolean gameOver2;

    // Active sprite slot management
    public static int[] cacheIds = new int[ST_SH_CACHE_SIZE];
    public static int[] cacheTimers = new int[ST_SH_CACHE_SIZE];
    public static int activeSlots = 0;

    // === Resource loading state ===
    public static int[] keyMap;
    public static InputStream resourceStream;
    public static int lastResourceIndex = -1;
    public static int pendingLevel;
    public static final String[] resourceTypes = new String[] { "ANIMATIONS", "ICON", "LEVEL", "PERSOBJS", "PREFABS", "OBJECT", "SPRITE", "TILES", "PAL", "TRIGGERS", "SFX", "TEXT" };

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
        boolean IS_PLAYER = spr == currentSlot;
        int px = newX - getProperty(spr, 0x04);
        int py = newY - getProperty(spr, 0x05);
        if (px == 0 && py == 0) {
            return true;
        }
        short dir = computeFacing(spr, newX, newY, false);
        boolean changedX = (dir & 0x01) == 0x01;
        int raw = checkCollision(newX, newY);
        int tile = raw & ~0x80;
        if ((raw & 0x80) == 0) {
            if (IS_PLAYER) {
                setSpriteFrame(spr, dir);
            }
            storeProperty(spr, 0x04, newX);
            storeProperty(spr, 0x05, newY);
            updateBounds(spr);
            return true;
        }
        if (IS_PLAYER && tile == 7) {
            return false;
        }
        // For a straight move blocked by tile 3 or 6, the two neighbouring diagonals (dir - 1,
        // then dir + 1) are tried from the current position, each a step of 2 in X and 1 in Y. For
        // dir 2 that is (x + 2, y - 1), then (x + 2, y + 1).
        short usedDir;
        short offRel;
        // --- diagonal corner fallback ---
        if (!changedX && (tile == 3 || tile == 6)) {
            int nx;
            int ny;
            usedDir = (short) ((dir + 7) & 0x07);
            offRel = 0;
            while (offRel < 2) {
                nx = getProperty(spr, 0x04);
                ny = getProperty(spr, 0x05);
                nx += (usedDir == 0x01 || usedDir == 0x03) ? 2 : -2;
                ny += (usedDir == 0x07 || usedDir == 0x01) ? -1 : 1;
                if ((checkCollision(nx, ny) & 0x80) == 0) {
                    if (IS_PLAYER) {
                        setSpriteFrame(spr, computeFacing(spr, nx, ny, false));
                    }
                    storeProperty(spr, 0x04, nx);
                    storeProperty(spr, 0x05, ny);
                    updateBounds(spr);
                    return true;
                }
                usedDir = (short) ((usedDir + 2) & 0x07);
                offRel = (short) (offRel + 1);
            }
        }
        // --- border slide ---
        int cx;
        int cy;
        // This is for the player and straight moves only. Offsets from -borderPad to +borderPad in
        // steps of 2 are scanned, and at the first free one the target is nudged toward it: by 2
        // in X for directions 0 and 4, or by 1 in Y for 2 and 6. changedX is then set so the
        // single-axis attempts below use the nudged target.
        if (!changedX && IS_PLAYER) {
            if (tile == 4) {
                return false;
            }
            switch (dir) {
                case 0:
                case 4:
                    offRel = (short) (-borderPad);
                    while (true) {
                        if (offRel > borderPad) {
                            break;
                        }
                        cx = newX + offRel;
                        if ((checkCollision(cx, newY) & 0x80) == 0) {
                            if (cx < newX) {
                                newX -= 2;
                            } else {
                                newX += 2;
                            }
                            changedX = true;
                            break;
                        }
                        offRel = (short) (offRel + 2);
                    }
                    break;
                case 2:
                case 6:
                    offRel = (short) (-borderPad);
                    while (true) {
                        if (offRel > borderPad) {
                            break;
                        }
                        cy = newY + offRel;
                        if ((checkCollision(newX, cy) & 0x80) == 0) {
                            if (cy < newY) {
                                newY--;
                            } else {
                                newY++;
                            }
                            changedX = true;
                            break;
                        }
                        offRel = (short) (offRel + 2);
                    }
                    break;
            }
        }
        // --- axis-only movement ---
        if (changedX && (checkCollision(newX, getProperty(spr, 0x05)) & 0x80) == 0) {
            if (IS_PLAYER) {
                setSpriteFrame(spr, computeFacing(spr, newX, getProperty(spr, 0x05), false));
            }
            storeProperty(spr, 0x04, newX);
            updateBounds(spr);
            return true;
        }
        // This is the last fallback: Y alone, with X kept. Diagonal moves reach the single-axis
        // attempts directly, because changedX starts out true for odd directions.
        if (changedX && (checkCollision(getProperty(spr, 0x04), newY) & 0x80) == 0) {
            if (IS_PLAYER) {
                setSpriteFrame(spr, computeFacing(spr, getProperty(spr, 0x04), newY, false));
            }
            storeProperty(spr, 0x05, newY);
            updateBounds(spr);
            return true;
        }
        if (getProperty(spr, 0x38) != -1) {
            tryAction(spr, 0x38, false, -1);
        }
        return false;
    }

    private static short allocateSprite(int typeIndex, int typeId, int HALT_BIT, int startY) {
        if (typeIndex < 0) {
            return -1;
        }
        short[] handlers;
        // Indices below 256 naming an existing sprite are only re-placed. An emptied slot (the
        // zero-length array left by freeSprite) returns -1. Any other index is a type, looked up
        // in animFrames at typeIndex - 256.
        if (typeIndex < 256 && typeIndex < spriteCapacity && spriteData[typeIndex] != null) {
            handlers = spriteData[typeIndex];
            if (handlers == null || handlers.length == 0) {
                return -1;
            }
            storeProperty(typeIndex, 0x03, typeId);
            storeProperty(typeIndex, 0x04, HALT_BIT);
            storeProperty(typeIndex, 0x05, startY);
            updateBounds(typeIndex);
            return(short)(typeIndex);
        }
        if (Runtime.getRuntime().freeMemory() < 1000) {
            collectGarbage();
        }
        int i;
        // spriteData, spriteTimes and flags3 grow together in steps of 10, never past 256, so
        // their lengths stay equal to spriteCapacity. For example, 10 sprites in 10 slots grow the
        // arrays to 20.
        if (capacity + 1 > spriteCapacity && capacity + 1 < 256) {
            spriteCapacity = Math.min(capacity + 10, 256);
            if (spriteCapacity <= capacity + 1) {
                return -1;
            }
            spriteData = (short[][]) resizeArray(spriteData, spriteCapacity);
            spriteTimes = (long[]) resizeArray(spriteTimes, spriteCapacity);
            flags3 = (byte[]) resizeArray((Object) flags3, spriteCapacity);
        }
        for (i = 0; i < spriteCapacity; i++) {
            if (spriteData[i] == null) {
                break;
            }
        }
        if (spriteData[i] == null) {
            int animIdx = typeIndex - 256;
            byte[] anim = animFrames[animIdx];
            // --- 1️⃣ Init 12-element handler array ---
            handlers = new short[12];
            for (int j = 0; j < handlers.length; j++)
                handlers[j] = -1;
            spriteData[i] = handlers;
            handlers[0] = (short) (animIdx + 256);
            // --- 2️⃣ Fill handler pointers ---
            int p = 1;
            // After its first byte, the frame data is a list of three-byte records: a key byte and
            // a little-endian 16-bit value. For example, 0x11, 0x34, 0x12 is key 0x11 with value
            // 0x1234. The length minus one must be a multiple of three. This pass acts on keys 1
            // and 2 only.
            while (p < anim.length) {
                int op = anim[p++] & 0xFF;
                int arg1 = (anim[p++] & 0xFF) + ((anim[p++] & 0xFF) << 8);
                switch (op) {
                case 1:
                    int idx = arg1;
                    if (byteRows == null) {
                        byteRows = new byte[idx + 1][];
                    }
                    if (byteRows.length <= idx) {
                        byteRows = (byte[][]) resizeArray(byteRows, idx + 1);
                    }
                    if (byteRows[idx] == null) {
                        byteRows[idx] = new byte[] { 0 }; // placeholder
                    }
                    break;
                case 2:
                    handlers[op] = (short) arg1;
                    registerSlotMember(i, arg1);
                    break;
                default:
                    break;
                }
            }
            // --- 3️⃣ Apply property defaults (after handlers) ---
            p = 1;
            while (p < anim.length) {
                int prop = anim[p++] & 0xFF;
                int val = (anim[p++] & 0xFF) + ((anim[p++] & 0xFF) << 8);
                storeProperty(i, prop, val);
            }
            // Override runtime position data
            spriteTimes[i] = -1;
            storeProperty(i, 0x03, typeId);
            storeProperty(i, 0x04, HALT_BIT);
            storeProperty(i, 0x05, startY);
            storeProperty(i, 0x09, getProperty(i, 0x06));
            storeProperty(i, 0x0A, getProperty(i, 0x07));
            if (getProperty(i, 0x02) != 1024) {
                int sn = getProperty(i, 0x11);
                storeProperty(i, 0x11, -1);
                setSpriteFrame(i, sn);
                isLoaded(i);
            }
            updateBounds(i);
            // capacity counts allocated sprites. freeSprite lowers it again unless the slot stays
            // reserved.
            capacity++;
            return (short) i;
        }
        return -1;
    }

    /**
     * Adds slot to the member list of group id, creating the group in the first free entry.
     * layerFlags holds ids with 0 meaning free, and intRows[i] lists the slots of layerFlags[i].
     * Registering the same slot twice stores it twice.
     */
    private static void registerSlotMember(int slot, int id) {
        int unusedIndex = -1;
        boolean fillGrid = false;
        int i;
        for (i = 0; i < layerFlags.length; i++) {
            if (layerFlags[i] == 0 && unusedIndex == -1) {
                unusedIndex = i;
            } else if (layerFlags[i] == id) {
                fillGrid = true;
                break;
            }
        }
        if (!fillGrid) {
            // No hay slots libres → agrandar arrays
            if (unusedIndex == -1) {
                // With no free entry, both parallel arrays grow by five and the id takes the first
                // new entry.
                unusedIndex = i;
                layerFlags = (short[]) resizeArray(layerFlags, layerFlags.length + 5);
                intRows = (int[][]) resizeArray(intRows, layerFlags.length);
            }
            layerFlags[unusedIndex] = (short) id;
            i = unusedIndex;
        }
        int[] arr = intRows[i];
        if (arr == null) {
            arr = intRows[i] = new int[1];
        } else {
            arr = intRows[i] = (int[]) resizeArray(arr, arr.length + 1);
        }
        arr[arr.length - 1] = slot;
    }

    /**
     * Removes slot from the group named by its property 0x02. The last member is swapped into the
     * gap, so member order is not kept.
     */
    private static void releaseSlot(int slot) {
        int id = getProperty(slot, 0x02);
        int i;
        for (i = 0; i < layerFlags.length; i++) {
            if (layerFlags[i] == id) {
                int[] members = intRows[i];
                if (members.length == 1) {
                    intRows[i] = null;
                    layerFlags[i] = 0;
                    return;
                }
                for (int j = 0; j < members.length; j++) {
                    if ((members[j] & 0xFF) == slot) {
                        members[j] = members[members.length - 1];
                        intRows[i] = (int[]) resizeArray(intRows[i], members.length - 1);
                        break;
                    }
                }
                break;
            }
        }
    }

    /**
     * Applies a hit from currentSprite to entity, with damage derived from original. Sprites
     * already in state 1001 are left untouched.
     */
    private static void updateSprite(int entity, int original, boolean visibleOnly) {
        if (getProperty(entity, 0x26) == 1001)
            return;
        short startX = getProperty(entity, 0x04);
        short startY = getProperty(entity, 0x05);
        if (entity != currentSlot) {
            markGroupTree(entity);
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
        if (entity == currentSlot) {
            chance <<= 1;
        }
        if (GameCanvas.nextRandom2(100) < chance) {
            storeProperty(entity, 0x16, -1);
            return;
        }
        short sh = getProperty(entity, 0x1A);
        if (sh > 0) {
            // Base damage is original minus property 0x19, at least 1. From 2 up it becomes half
            // plus nextRandom2 of half, so 30 - 10 = 20 gives 10 + nextRandom2(10).
            int d = original - getProperty(entity, 0x19);
            if (d <= 0)
                d = 1;
            else if ((d >> 1) >= 1)
                d = (d >> 1) + GameCanvas.nextRandom2(d >> 1);
            // When 0x1A equals 0x17, the hit is capped at 0x1A - 1, so one hit at that value never
            // reaches zero.
            if (sh == getProperty(entity, 0x17)) {
                if (d >= sh) {
                    d = sh - 1;
                }
            }
            if (GameCanvas.cheatEnabled) {
                if (entity == currentSlot)
                    d *= 0;
                else if (GameCanvas.currentSprite == currentSlot)
                    d = 1000;
            }
            if (visibleOnly && getProperty(entity, 0x2B) > 0) {
                short dirIndex = computeFacing(entity, getProperty(GameCanvas.currentSprite, 0x04), getProperty(GameCanvas.currentSprite, 0x05), true);
                setSpriteFrame(entity, dirIndex);
                int kx = startX - borderPad * stepForDirection(dirIndex, true);
                int ky = startY + borderPad * stepForDirection(dirIndex, false);
                // checkCollision runs with entity as currentSprite, and the caller's value is
                // restored afterwards.
                int cn = GameCanvas.currentSprite;
                GameCanvas.currentSprite = entity;
                int raw = checkCollision(kx, ky);
                int typ = raw & ~0x80;
                if (typ == 0 || typ == 1) {
                    storeProperty(entity, 0x0C, -kx);
                    storeProperty(entity, 0x0D, -ky);
                }
                GameCanvas.currentSprite = cn;
            }
            d = Math.min(d, getProperty(entity, 0x1A));
            if (d > 0) {
                int dy = getProperty(entity, 0x05) - getProperty(entity, 0x0A);
                addTrigger(entity, dy, d, d >= 0);
                if (entity == currentSlot) {
                    vibrate(250);
                    playSound(3);
                    if (flashTimer <= 0) {
                        coinCount = getProperty(entity, 0x1A);
                    }
                    flashTimer = 1500;
                    coins -= d;
                    hudDirty = true;
                    repaintNeeded = true;
                }
                adjustSlot(entity, 0x1A, -d);
            }
        }
        if (!tryAction(entity, 0x3A, false, GameCanvas.currentSprite)) {
            if (getProperty(entity, 0x32) == 1) {
                tryAction(entity, 0x31, false, GameCanvas.currentSprite);
            }
        }
        int hp = getProperty(entity, 0x1A);
        if (hp <= 0 && getProperty(entity, 0x26) != 1001 && getProperty(entity, 0x3C) == -1) {
            short modifier = getProperty(entity, 0x02);
            // Without bit 0x1, 0x4 or 0x8 in 0x02, the sprite stays alive at zero and 0x3C records
            // who brought it there. That value also keeps this branch from running on later calls.
            boolean canDie = (modifier & 0xD) != 0;
            if (!canDie) {
                storeProperty(entity, 0x3C, GameCanvas.currentSprite);
                return;
            }
            int newState = GameCanvas.currentSprite;
            if (newState == currentSlot) {
                spawnEnemy(entity);
                newState = 1001;
            }
            storeProperty(entity, 0x26, 1001);
            int dir = 4;
            if (entity == currentSlot) {
                dir = 2;
            } else {
                if (getProperty(entity, 0x26) == 1003 || entity == focusId) {
                    setSpriteFrame(entity, 0);
                } else {
                    setSpriteFrame(entity, GameCanvas.nextRandom2(8));
                }
            }
            storeProperty(entity, 0x25, dir);
            storeProperty(entity, 0x14, 0);
            storeProperty(entity, 0x13, -1);
            storeProperty(entity, 0x15, 0);
            storeProperty(entity, 0x2B, (int) getProperty(GameCanvas.currentSlot, 0x2B));
            int targetRay = getProperty(entity, 0x05) + getProperty(entity, 0x0A);
            storeProperty(entity, 0x0D, targetRay);
            storeProperty(entity, 0x0E, getProperty(entity, 0x0A));
            storeProperty(entity, 0x0C, newState);
            return;
        }
        showHealthBar(entity);
    }

    /**
     * effects holds records of four shorts, and a first field above zero marks a record in use.
     * With all 15 records busy, the last one is overwritten and physics_burst_count is not raised.
     */
    private static void addTrigger(int x, int y, int dis, boolean fromPlayer) {
        int r = fromPlayer ? 1024 : 0;
        int slot = PHYSICS_MAX_BURSTS;
        for (int i = 0; i < PHYSICS_MAX_BURSTS; i++) {
            if (GameCanvas.effects[i * 4] <= 0) {
                slot = i;
                break;
            }
        }
        if (slot >= PHYSICS_MAX_BURSTS) {
            slot = PHYSICS_MAX_BURSTS - 1;
        } else {
            GameCanvas.physics_burst_count++;
        }
        // The first field is dis + 1, plus 1024 for fromPlayer; dis 5 from the player stores 1030.
        GameCanvas.effects[slot * 4] = (short) (dis + 1 + r);
        GameCanvas.effects[slot * 4 + 1] = 0x0F;
        GameCanvas.effects[slot * 4 + 2] = (short) x;
        GameCanvas.effects[slot * 4 + 3] = (short) y;
    }

    /**
     * Score needed to leave lvl. Level 0 needs more than 120, and beyond the table the threshold
     * is 65535.
     */
    private static int scoreThreshold(int lvl) {
        return lvl + 1 < xpThresholds.length ? xpThresholds[lvl + 1] : 65535;
    }

    private static void advanceLevel(boolean recurse) {
        int spriteDex = currentSlot;
        int gl;
        if ((gl = adjustSlot(spriteDex, 0x18, 1)) > 0) {
            bonusLevel = adjustSlot(spriteDex, 0x41, 6);
            levelLabel = String.valueOf(gl + 1);
            GameCanvas.level++;
        }
        // Every call refills coins from baseHeight into 0x1A, even when 0x18 did not rise.
        GameCanvas.coins = GameCanvas.baseHeight;
        storeProperty(spriteDex, 0x1A, GameCanvas.coins);
        if (!recurse) {
            GameCanvas.focusIndex = GameCanvas.screenHeight;
            playSound(8);
        }
    }

    private static void addScore(int d) {
        if (d <= 0) {
            return;
        }
        int spriteDex = currentSlot;
        // A gain that would pass 65535 pins points at 65535, sets 0x1E to -1, and is not added.
        if ((GameCanvas.points + d) > 65535) {
            storeProperty(spriteDex, 0x1E, -1);
            GameCanvas.points = 65535;
            return;
        }
        GameCanvas.repaintNeeded = true;
        hudDirty = true;
        adjustSlot(spriteDex, 0x1E, d);
        GameCanvas.points += d;
        // The score must exceed the threshold, and one call advances at most one level.
        if (GameCanvas.points > scoreThreshold(GameCanvas.level)) {
            advanceLevel(false);
            return;
        }
        playSound(2);
        // hitCount keeps the score from before the first gain of a 1500 marker window; later gains
        // within the window leave it alone.
        if (GameCanvas.markerCount <= 0) {
            GameCanvas.hitCount = GameCanvas.points - d;
        }
        GameCanvas.markerCount = 1500;
    }

    private static boolean tryActivate(int entity, boolean b1, int targetEntity) {
        if (b1) {
            cacheSprite(entity);
        }

        if (tryAction(entity, 0x3A, false, targetEntity)) {
            return true;
        }
        return false;
    }

    private static void freeSprite(int slot) {
        // Slot 0 is never freed; freeing it only raises gameOver2.
        if (slot == 0) {
            GameCanvas.gameOver2 = true;
            return;
        }
        // releaseSlot reads property 0x02 of the slot, so it has to run before the array is
        // replaced.
        releaseSlot(slot);
        // With flag bit 4 the slot stays reserved: it gets an empty array, bit 8 is set, bit 1 is
        // cleared, and capacity is not lowered.
        if ((flags3[slot] & 4) == 0) {
            spriteData[slot] = null;
            capacity--;
        } else {
            flags3[slot] |= 8;
            flags3[slot] &= -2;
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
            int shId = getProperty(entity, 0x12);
            // if على عدد السبرايت / state mismatch
            if (getProperty(entity, 0x08) == -1 || tileData2[getProperty(entity, 0x08)].length < getProperty(entity, 0x25))
                return;

            byte[][] sprites = tileData2[getProperty(entity, 0x08)][getProperty(entity, 0x25)];
            if (shId >= sprites.length)
                return;
            byte[] sprite = sprites[shId];
            int textureId = sprite[0] & 0xFF;
            // The id is the 0x08 value times 256 plus the frame's first byte, so 3 and 0x41 give
            // 833.
            id = (getProperty(entity, 0x08) << 8) + textureId;
        }

        // A full cache drops its oldest entry first.
        if (activeSlots == 5) {
            evictCacheEntry(0);
        }

        int i;
        for (i = 0; i < 5; i++) {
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
                activeSlots++;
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
        for (i = slot + 1; i < 5 && cacheIds[i] != -1; i++) {
            cacheIds[i - 1] = cacheIds[i];
            cacheTimers[i - 1] = cacheTimers[i];
        }
        activeSlots--;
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
            if (getProperty(entity, 0x03) != GameCanvas.mapId)
                return true;
            if (getProperty(entity, 0x36) != -1)
                return false;
            short x1 = getProperty(entity, 0x04);
            short y1 = getProperty(entity, 0x05);
            int x2 = x1 - GameCanvas.centerX;
            if (x2 < 0) {
                x2 = -x2;
            }
            int y2 = y1 - GameCanvas.centerY;
            if (y2 < 0) {
                y2 = -y2;
            }
            // This is a square box, not a distance: dx 300 with dy 0 is idle, but dx 200 with dy
            // 200 is not.
            if (x2 > 250 || y2 > 250)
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
            pendingLevel = resType;
            resourceStream = midlet.getClass().getResourceAsStream("/" + resourceTypes[resType] + ".bin");
            byte[] buf = new byte[4];
            resourceStream.read(buf);
            lastResourceIndex = readIntLe(buf, 0);
            // The first little-endian int is the byte size of the index table, itself included, so
            // 48 gives 12 entries, 11 of them read next.
            keyMap = new int[lastResourceIndex >> 2];
            keyMap[0] = lastResourceIndex;
            for (int i = 1; i < keyMap.length; i++) {
                resourceStream.read(buf);
                keyMap[i] = readIntLe(buf, 0);
            }
        } catch (Exception ex) {
        }
    }

    private static void closeResource() {
        try {
            if (resourceStream != null)
                resourceStream.close();
            resourceStream = null;
            keyMap = null;
            lastResourceIndex = -1;
            pendingLevel = -1;
        } catch (Exception ex) {
        }
    }

}
