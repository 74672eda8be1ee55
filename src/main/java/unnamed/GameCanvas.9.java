package unnamed;

import com.nokia.mid.sound.Sound;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] EMPTY_INTS = new int[0];
    public static final int[] palette = new int[] {
        16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512
    };
    public static volatile int gameState = 14;
    public static int margin = 10;
    public static int levelIndex;
    public static int score;
    public static int timer;
    public static boolean active;
    public static int animationTick = 0;
    public static int[] blockOffsetsY;
    public static int selected = -1;
    public static int effectY;
    public static int cameraY2;
    public static Image barIcon;
    public static int hitCount = 0;
    public static int markerCount = 0;
    public static int points = 0;
    public static Player musicPlayer;
    public static Sound clickSound;
    public static String[] labels = new String[0];
    public static BoidsMIDlet midlet;
    public static short[][] spriteData = new short[10][];
    public static int spriteCapacity = 10;
    public static int objectCount = 0;
    public static int[] activeObjects = EMPTY_INTS;
    public static byte[] flags3 = new byte[10];
    public static byte[][] byteRows = new byte[5][];
    public static byte[][][][] tileData2;
    public static byte[][] frameData;
    public static int backgroundX;
    public static int currentSprite;
    public static int currentSlot;
    public static int[] angleTable;
    public static short[] cellCoords = new short[] {
        0, 0, 0
    };
    public static int[] cursorPos = new int[] {
        0, 0
    };
    public static short boxWidth;
    public static short boxHeight;
    public static int borderPad;
    public static short[] directionDeltas = new short[] {
        0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1
    };
    public static int cachedIndex = -1;
    public static short[] cachedObject;
    public static int cameraX;
    public static int cameraY;
    public static Image[] tileImages2;

    private static boolean isLoaded(int sprite) {
        if (getProperty(sprite, 8) == -1) {
            return false;
        }
        short frame = getProperty(sprite, 18);
        short group = getProperty(sprite, 37);
        short tileSet;
        // Group 4 and above take their tile set from currentSlot, not from the sprite itself.
        if (getProperty(sprite, 37) >= 4) {
            tileSet = getProperty(currentSlot, 8);
        } else {
            tileSet = getProperty(sprite, 8);
        }
        if (tileSet != -1 && tileData2[tileSet].length > group) {
            byte[][] rows = tileData2[tileSet][group];
            if (frame >= rows.length) {
                return false;
            }
            byte[] record = rows[frame];
            int index = getProperty(sprite, 19) <= 0 ? 0 : getProperty(sprite, 19) << 1;
            int tileIndex;
            // A negative record byte b selects entry -b - 1, so -3 selects entry 2. Entries are 8
            // bytes wide, and bytes 6 and 7 are read unsigned as the new keys 9 and 10.
            int offset = (tileIndex = record[index] < 0 ? -record[index] - 1 : (int) record[index]) << 3;
            storeProperty(sprite, 21, (short) record[index]);
            // Tile sets from backgroundX upward count as loaded without touching the size keys.
            if (tileSet >= backgroundX) {
                return true;
            }
            short oldX = getProperty(sprite, 9);
            short oldY = getProperty(sprite, 10);
            byte[] frames = frameData[tileSet];
            storeProperty(sprite, 9, frames[offset + 6] & 0xff);
            storeProperty(sprite, 10, frames[offset + 7] & 0xff);
            if (oldX != getProperty(sprite, 9) || oldY != getProperty(sprite, 10)) {
                updateBounds(currentSlot);
            }
            // Returns true only when an image exists for the tile set.
            if (tileImages2 != null && tileImages2[tileSet] != null) {
                return true;
            }
            return false;
        }
        return false;
    }

    private static void setAttribute(int sprite, int key, int value) {
        if (getProperty(sprite, key) != value) {
            // Any change restarts key 19 at 0, and a frame of -1 is replaced by 0.
            storeProperty(sprite, 19, 0);
            storeProperty(sprite, key, value);
            if (getProperty(sprite, 18) == -1) {
                storeProperty(sprite, 18, 0);
            }
            if (getProperty(sprite, 8) != -1) {
                // After a tile set change, key 17 is cleared to -1 and its old value is passed to
                // setSpriteFrame again.
                if (key == 8 && getProperty(sprite, 18) != getProperty(sprite, 17)) {
                    short old = getProperty(sprite, 17);
                    storeProperty(sprite, 17, -1);
                    setSpriteFrame(sprite, old);
                }
                try {
                    short frame = getProperty(sprite, 18);
                    byte[][] rows = tileData2[getProperty(sprite, 8)][getProperty(sprite, 37)];
                    if (frame < 0 || frame > rows.length) {
                        frame = 0;
                    }
                    byte[] record = rows[frame];
                    if (isLoaded(sprite)) {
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
        if (((hit = checkTileCollision(x, y)) & 0x80) != 0) {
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
            int centerA = getProperty(origin, 5) + (getProperty(origin, 10) >> 1);
            short savedX = getProperty(current, 4);
            short savedY = getProperty(current, 5);
            // The sprite is moved to the trial point only to compute its depth there, and is put
            // back before any return.
            storeProperty(current, 4, x);
            storeProperty(current, 5, y);
            updateBounds(current);
            int distA = Math.abs(centerA - (getProperty(current, 5) + (getProperty(current, 10) >> 1)));
            short heightA = getProperty(origin, 11);
            short heightB = getProperty(current, 11);
            int distB = Math.abs(heightA - heightB) >> 1;
            storeProperty(current, 4, savedX);
            storeProperty(current, 5, savedY);
            updateBounds(current);
            // Returns 134 when the depth gap exceeds the vertical gap and the two depth values
            // differ in their lowest bit.
            if (distB > distA && (heightA & 1) != (heightB & 1)) {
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
        int slot = currentSlot;
        if (sprite == currentSlot) {
            // Without the check flag, the slot simply snaps to the cursor.
            if (!check) {
                storeProperty(currentSlot, 4, cursorPos[0]);
                storeProperty(currentSlot, 5, cursorPos[1]);
                updateBounds(currentSlot);
                return (short) currentSlot;
            }
            if (getProperty(current, 2) == 64) {
                storeProperty(slot, 4, getProperty(current, 4));
                storeProperty(slot, 5, getProperty(current, 5));
                setSpriteFrame(currentSlot, getProperty(current, 17));
                // Facing 0, 2, 4 and 6 push the slot one body length up, right, down or left.
                switch (getProperty(current, 17)) {
                    case 0:
                        adjustSlot(slot, 5, -getProperty(slot, 7));
                        break;
                    case 2:
                        adjustSlot(slot, 4, getProperty(slot, 6));
                        break;
                    case 4:
                        adjustSlot(slot, 5, getProperty(slot, 7));
                        break;
                    case 6:
                        adjustSlot(slot, 4, -getProperty(slot, 6));
                        break;
                }
                cellCoords[0] = getProperty(slot, 4);
                cellCoords[1] = getProperty(slot, 5);
                cellCoords[2] = getProperty(slot, 17);
                updateBounds(currentSlot);
                return (short) currentSlot;
            }
        }
        short placed;
        if ((placed = allocateSprite(sprite, getProperty(current, 3), getProperty(current, 4), getProperty(current, 5))) < 0) {
            return placed;
        }
        if (sprite >= 256) {
            storeProperty(placed, 39, currentSprite);
        }
        short flagsBits;
        // Type bits 1, 4 or 8 make the new object copy the spawner's frame.
        int movable = ((flagsBits = getProperty(placed, 2)) & 0xd) != 0 ? 1 : 0;
        try {
            short tileSet = getProperty(placed, 8);
            short group = getProperty(placed, 37);
            if (movable != 0 && tileSet >= 0 && group >= 0 && tileData2[tileSet][group].length > getProperty(current, 18)) {
                storeProperty(placed, 17, -1);
                setSpriteFrame(placed, getProperty(current, 18));
            }
        } catch (Exception ex) {}
        isLoaded(placed);
        short curX = getProperty(current, 4);
        short curY = getProperty(current, 5);
        int startX = curX;
        int startY = curY;
        short facing = getProperty(current, 18);
        // The sum of the two widths is halved before use, so widths 16 and 8 give 12.
        int halfW = getProperty(current, 6) + spriteData[placed][6] >> 1;
        int halfH = getProperty(current, 7) + spriteData[placed][7] >> 1;
        if (getProperty(current, 2) == 512) {
            halfW = halfH = borderPad - 2;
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
                    int bx2 = curX + directionDeltas[dirB << 1] * spanX;
                    int ay = curY + directionDeltas[(dirA << 1) + 1] * spanY;
                    int by2 = curY + directionDeltas[(dirB << 1) + 1] * spanY;
                    for (int k = 0; k < offsets.length; k++) {
                        // offsets tries the midpoint between the two directions first, then the
                        // quarter points, then both ends.
                        startX = ax + offsets[k] * (bx2 - ax >> 2);
                        startY = ay + offsets[k] * (by2 - ay >> 2);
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
        // Bit 1 of flags3 marks membership in activeObjects, so an object is listed only once. The
        // list grows 5 entries at a time.
        if ((flags3[placed] & 1) == 0) {
            int length;
            if ((length = activeObjects.length) <= objectCount) {
                activeObjects = (int[]) resizeArray(activeObjects, length + 5);
            }
            activeObjects[objectCount++] = placed;
            flags3[placed] |= 1;
        }
        short flagsNow;
        if ((flagsNow = getProperty(placed, 2)) == 16) {
            storeProperty(placed, 14, 8);
            storeProperty(placed, 43, 40);
            storeProperty(placed, 38, 1002);
        }
        updateBounds(placed);
        return placed;
    }

    private static void updateBounds(int sprite) {
        // Key 11 is the bottom edge doubled: (y + h/2) * 2. For y = 40 and h = 20 it is 100. It
        // serves as the depth value.
        storeProperty(sprite, 11, getProperty(sprite, 5) + (getProperty(sprite, 10) >> 1) << 1);
        if (getProperty(sprite, 2) != 1024) {
            short w = getProperty(sprite, 9);
            short h = getProperty(sprite, 10);
            int x1 = getProperty(sprite, 4) - (w >> 1);
            int y1 = getProperty(sprite, 5) - (h >> 1);
            short group;
            // Only type-1024 objects under the sprite's box can raise its depth. Type-1024 objects
            // keep the plain bottom-edge value.
            angleTable = findSpritesInRect(group = getProperty(sprite, 3), x1, y1, x1 + w, y1 + h, 1024, true, -1, -1, true);
            int count = angleTable.length;
            for (int n = 0; n < count; n++) {
                storeProperty(sprite, 11, computeSurface(sprite, angleTable[n]));
            }
        }
    }

    private static short computeSurface(int sprite, int other) {
        // The feet are sampled at x plus or minus a quarter of the width.
        int halfW = getProperty(sprite, 9) >> 1;
        int halfH = getProperty(sprite, 10) >> 1;
        int[] spanX = new int[] {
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
            for (int e = 0; e < 4; e++) {
                int nextE = e + 1 & 3;
                int x0 = cornersX[e];
                int x1 = cornersX[nextE];
                int target = spanX[c];
                if (x0 <= target && x1 >= target || x0 >= target && x1 <= target) {
                    int dx = x1 - x0;
                    int offX = target - x0;
                    int y0 = cornersY[e];
                    int y1 = cornersY[nextE];
                    int y = y0;
                    int result;
                    if (dx != 0) {
                        // Interpolation along the edge uses 8 fractional bits, so shallow slopes
                        // are not lost to integer division.
                        result = y + ((y1 - y0 << 8) * offX / dx >> 8);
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
            short oldLayer = getProperty(sprite, 3);
            short oldX = getProperty(sprite, 4);
            short oldY = getProperty(sprite, 5);
            short oldW = getProperty(sprite, 9);
            short oldH = getProperty(sprite, 10);
            short oldFrame = getProperty(sprite, 21);
            short oldTileSet = getProperty(sprite, 37) < 4 ? getProperty(sprite, 8) : getProperty(currentSlot, 8);
            switch (key) {
                case 2:
                    if (value != getProperty(sprite, key)) {
                        detachType(sprite);
                        storeProperty(sprite, key, value);
                        attachType(sprite, value);
                    }
                    break;
                case 3: {
                    short layer;
                    // -1 means the object has no layer. Moving to or from -1 adds or removes it
                    // from the active set.
                    if ((layer = getProperty(sprite, key)) == -1 && value != -1) {
                        addObject(sprite, false);
                    } else if (layer != -1 && value == -1) {
                        removeObject(sprite);
                    }
                    storeProperty(sprite, key, value);
                    break;
                }
                case 4:
                case 5:
                    storeProperty(sprite, key, value);
                    updateBounds(sprite);
                    break;
                case 6:
                    storeProperty(sprite, key, value);
                    storeProperty(sprite, 9, value);
                    updateBounds(sprite);
                    break;
                case 7:
                    storeProperty(sprite, key, value);
                    storeProperty(sprite, 10, value);
                    updateBounds(sprite);
                    break;
                case 8:
                case 18:
                case 37:
                    setAttribute(sprite, key, value);
                    break;
                case 9:
                case 10:
                    // With a tile set, the size comes from frame data, so direct writes are
                    // ignored. The bounds are still refreshed.
                    if (getProperty(sprite, 8) == -1) {
                        storeProperty(sprite, key, value);
                    }
                    updateBounds(sprite);
                    break;
                case 17:
                    setSpriteFrame(sprite, value);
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
                    // For currentSlot, the previous points are kept in hitCount and markerCount
                    // restarts at 1500.
                    if (sprite == currentSlot) {
                        hitCount = points;
                        markerCount = 1500;
                        points = value;
                    }
                    storeProperty(sprite, key, value);
                    break;
                case 38:
                    if (value == 1001) {
                        storeProperty(sprite, 20, 0);
                        storeProperty(sprite, 21, 0);
                        storeProperty(sprite, 19, -1);
                        storeProperty(sprite, 43, getProperty(currentSlot, 43));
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
            // Placement is redone only if layer, position, size, frame or effective tile set
            // actually changed.
            if (oldLayer != getProperty(sprite, 3) || oldX != getProperty(sprite, 4) || oldY != getProperty(sprite, 5) || oldW != getProperty(sprite, 9)
                    || oldH != getProperty(sprite, 10) || oldFrame != getProperty(sprite, 21)
                    || oldTileSet != (getProperty(sprite, 37) < 4 ? getProperty(sprite, 8) : getProperty(currentSlot, 8))) {
                updatePlacement(sprite, oldX, oldY, oldW, oldH);
            }
        }
    }

    private static int getTableLength(int sprite) {
        short[] data;
        short tableIndex = (data = spriteData[sprite])[1];
        // One more than the highest key the object's table can map.
        return byteRows[tableIndex].length + 12 - 1;
    }

    private static void loadObject(int spriteId) {
        short[] data;
        if ((data = spriteData[spriteId]) != null && data.length != 0) {
            cachedIndex = spriteId;
            short tableIndex = data[1];
            byte[] table;
            int tableLength = (table = byteRows[tableIndex]).length - 1;
            cachedObject = new short[12 + tableLength];
            System.arraycopy(data, 0, cachedObject, 0, 12);
            int outIndex = 12;
            for (int n = 1; n < tableLength + 1; n++) {
                // A zero table entry means the key was never assigned, so its cache entry is -1.
                int source = table[n] + 12 - 1;
                if (table[n] != 0 && data.length > source) {
                    cachedObject[outIndex++] = data[source];
                } else {
                    cachedObject[outIndex++] = -1;
                }
            }
        }
    }

    // Keys below 12 are stored directly; higher keys are mapped to a slot through the object's table in byteRows
    private static short getProperty(int sprite, int key) {
        // The cached copy is laid out so that cachedObject[key] is the value for key, for both
        // direct and mapped keys.
        if (cachedIndex == sprite && cachedObject.length > key) {
            if (cachedObject.length > key) {
                return cachedObject[key];
            } else {
                return -1;
            }
        }
        short[] data;
        if ((data = spriteData[sprite]) != null && data.length != 0) {
            if (key < 12) {
                return data[key];
            } else {
                int n = key - 12 + 1;
                short tableIndex = data[1];
                if (byteRows[tableIndex].length <= n) {
                    return -1;
                } else {
                    int slot = (byteRows[tableIndex][n] & 0xff) + 12 - 1;
                    if (data.length > slot && slot >= 12) {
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
            if (cachedIndex == sprite) {
                if (cachedObject.length > key) {
                    cachedObject[key] = (short) value;
                } else {
                    cachedObject = null;
                    cachedIndex = -1;
                }
            }
            if (key < 12) {
                // Values are cast to short, so anything outside the short range wraps.
                data[key] = (short) value;
            } else {
                int n = key - 12 + 1;
                short tableIndex = data[1];
                byte[] table;
                if ((table = byteRows[tableIndex]).length <= n) {
                    byteRows[tableIndex] = table = (byte[]) resizeArray((Object) byteRows[tableIndex], n + 1);
                }
                // table[0] counts the slots handed out for this table. A key seen for the first
                // time takes the next number. Because the table is shared by every object with the
                // same data[1], all of them use the same slot for the key.
                if (table[n] == 0) {
                    table[n] = ++table[0];
                }
                int slot = (table[n] & 0xff) + 12 - 1;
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
}
