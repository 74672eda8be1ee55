package unnamed;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Game canvas whose drawing and script state is kept in static fields shared by all calls.
 */
public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] EMPTY_INTS = new int[0];
    public static final int[] palette = new int[] { 16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512 };
    public static int nextState = -1;
    public static int frameCounter = 0;
    public static int margin = 10;
    public static int levelIndex;
    public static int score;
    public static int clipY2;
    public static int timer;
    public static Image backgroundImage;
    public static int cursorX3;
    public static int hoverIndex = -1;
    public static long idleTime = 0L;
    public static char[] textChars = null;
    public static Font font;
    public static Font smallFont;
    public static String levelLabel;
    public static final char[] hyphen = "-".toCharArray();
    public static Font[] fonts;
    public static Sound sound;
    public static String[] labels = new String[0];
    public static byte mapId;
    public static byte[] bufferBytes;
    public static int levelDataLength;
    public static int level2 = 0;
    public static int[] tempCounters = new int[] { 0, 0 };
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
    public static short[][] spriteData = new short[10][];
    public static int objectCount = 0;
    public static int[] activeObjects = EMPTY_INTS;
    public static byte[] flags3 = new byte[10];
    public static byte[][] frameData;
    public static int backgroundX;
    public static int currentSlot;
    public static int screenWidth;
    public static long[] spriteTimes = new long[10];
    public static int pendingSlot = 0;
    public static int[] colorTable = EMPTY_INTS;
    public static Image[] tileImages;
    public static int frameIndex;
    public static byte[] compressedA;
    public static int lastSound = -1;
    public static int lastViewY = -1;
    public static int scrollSpeed = 10;
    public static byte[] soundData;
    public static int borderPad;
    public static Image logoImage;
    public static short[] cellOffsets;
    public static int[][] cellRects;
    public static int levelStartCount = 0;
    public static int cameraX;
    public static int cameraY;
    public static int cursorX2;
    public static int cursorY2;
    public static int screenMode = 0;
    public static int dragCount = 0;
    public static Graphics frameGraphics;
    public static int frameWidth;
    public static int frameHeight;
    public static int anchorFlags = 20;
    public static Image[] tileImages2;
    public static short columns;
    public static short mapHeight2;
    public static int dataOffset = 0;

    // Interprets the current script stream from startPos until the read position leaves it
    private static void runScript(int startPos, boolean resume) throws Exception {
        setBit(1995, false);
        int savedReadPos = readPos;
        if (resume) {
            // Resuming pushes a default frame before the start position is applied.
            pushDefaultFrame();
        }
        setReadPos(startPos);
        while (readPos < tileData3[streamIndex].length && readPos >= 0) {
            int opcode;
            switch (opcode = readByte() & 0xFF) {
                case 0: {
                    // Binary opcodes pop the right operand, then change the new top of stack in
                    // place. shortBufferA is the stack, and moveSpeed indexes its top.
                    short operand = popShort();
                    shortBufferA[moveSpeed] += operand;
                    break;
                }
                case 1: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] -= operand;
                    break;
                }
                case 2: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] &= operand;
                    break;
                }
                case 3: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] |= operand;
                    break;
                }
                case 4: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] ^= operand;
                    break;
                }
                case 5: {
                    shortBufferA[moveSpeed] = (short)(~shortBufferA[moveSpeed]);
                    break;
                }
                case 6: {
                    short operand = popShort();
                    // Comparisons leave -1 (all bits set, since 0xFFFF is cast to short) for true
                    // and 0 for false. This lets the bitwise opcodes 2-5 combine them.
                    shortBufferA[moveSpeed] = (short)(shortBufferA[moveSpeed] == operand ? 0xFFFF : 0);
                    break;
                }
                case 7: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] = (short)(shortBufferA[moveSpeed] >= operand ? 0xFFFF : 0);
                    break;
                }
                case 8: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] = (short)(shortBufferA[moveSpeed] > operand ? 0xFFFF : 0);
                    break;
                }
                case 9: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] = (short)(shortBufferA[moveSpeed] <= operand ? 0xFFFF : 0);
                    break;
                }
                case 10: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] = (short)(shortBufferA[moveSpeed] < operand ? 0xFFFF : 0);
                    break;
                }
                case 11: {
                    // Jump targets are relative to readPos after the operand has been read, plus
                    // the stream's base in tempCounters. A target outside the stream ends the
                    // loop.
                    setReadPos(readByte() + tempCounters[streamIndex] + readPos);
                    break;
                }
                case 12: {
                    setReadPos(readInt() + tempCounters[streamIndex] + readPos);
                    break;
                }
                case 13:
                case 14: {
                    int target = opcode == 13 ? readByte() : readInt();
                    // The frame advances before the jump, so a backward jump can wait across
                    // frames.
                    advanceFrame();
                    setReadPos(target + tempCounters[streamIndex] + readPos);
                    break;
                }
                case 15:
                case 39: {
                    // A return keeps the top value only when the stack holds entries above the
                    // frame base. It then pops the caller's frame base and a 32-bit return
                    // position, low half first. Opcode 39 also drops delta further slots.
                    boolean sth = frameBase - 1 < moveSpeed;
                    short spec = 0;
                    if (sth) {
                        spec = popShort();
                    }
                    byte delta = 0;
                    if (opcode == 39) {
                        delta = readByte();
                    }
                    frameBase = popShort();
                    setReadPos((popShort() & 0xFFFF) + ((popShort() & 0xFFFF) << 16));
                    moveSpeed -= delta;
                    if (sth) {
                        pushShort(spec);
                    }
                    break;
                }
                case 16: {
                    byte offset = readByte();
                    if (popShort() != 0) {
                        setReadPos(tempCounters[streamIndex] + readPos + offset);
                    }
                    break;
                }
                case 17: {
                    byte offset = readByte();
                    if (popShort() == 0) {
                        setReadPos(tempCounters[streamIndex] + readPos + offset);
                    }
                    break;
                }
                case 19: {
                    pushShort(readShort());
                    break;
                }
                case 20: {
                    pushBool(testBit(readShort()));
                    break;
                }
                case 21: {
                    pushShort(readCell(readByte() & 0xFF));
                    break;
                }
                case 22: {
                    setBit(readShort(), popBool());
                    break;
                }
                case 23: {
                    writeCell(readByte() & 0xFF, popShort());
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
                    boolean left = popBool();
                    boolean right;
                    // The second pop sits on the left of && so it always runs. Swapping the
                    // operands would let short-circuiting skip a pop and unbalance the stack.
                    pushBool((right = popBool()) && left);
                    break;
                }
                case 28: {
                    boolean left = popBool();
                    boolean right;
                    pushBool((right = popBool()) || left);
                    break;
                }
                case 29: {
                    boolean left = popBool();
                    boolean right;
                    // This is exclusive-or of the two popped values.
                    pushBool(((right = popBool()) && !left) || (!right && left));
                    break;
                }
                case 30: {
                    pushBool(!popBool());
                    break;
                }
                case 31: {
                    int offset = readInt();
                    if (popShort() != 0) {
                        setReadPos(tempCounters[streamIndex] + readPos + offset);
                    }
                    break;
                }
                case 32: {
                    int offset = readInt();
                    if (popShort() == 0) {
                        setReadPos(tempCounters[streamIndex] + readPos + offset);
                    }
                    break;
                }
                case 33: {
                    short operand = popShort();
                    shortBufferA[moveSpeed] *= operand;
                    break;
                }
                case 34: {
                    short operand = popShort();
                    // A zero divisor throws ArithmeticException out of runScript. runWithState
                    // catches it.
                    shortBufferA[moveSpeed] /= operand;
                    break;
                }
                case 35: {
                    pushShort(readByte());
                    break;
                }
                case 36: {
                    pushShort(shortBufferA[frameBase + readByte()]);
                    break;
                }
                case 37: {
                    shortBufferA[frameBase + readByte()] = popShort();
                    break;
                }
                case 38: {
                    moveSpeed += readByte();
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
     * Runs data as a nested script in the caller's saved context. Nothing runs while isDebug is
     * set, and any exception is dropped.
     */
    private static void runWithState(byte[] data, int startPos) {
        try {
            if (isDebug) {
                return;
            }
            enterScript(data);
            runScript(startPos, true);
            leaveScript();
        } catch (Exception ignored) {}
    }

    private static boolean testBit(int index) {
        if (byteBufferA == null) {
            return false;
        }
        try {
            // Bits are stored eight per byte, low bit first. For example, index 13 tests byte 1
            // with mask 0x20. Indices out of range read as false.
            int byteIndex = index >> 3;
            int mask = 1 << (index & 7);
            return (byteBufferA[byteIndex] & mask) == mask;
        } catch(Exception ex) {
            return false;
        }
    }

    /**
     * Writes outside the buffer, or made before it exists, are ignored.
     */
    private static void setBit(int index, boolean value) {
        if (byteBufferA == null) {
            return;
        }
        try {
            int byteIndex = index >> 3;
            int mask = 1 << (index & 7);
            if (value) {
                byteBufferA[byteIndex] |= mask;
            } else {
                byteBufferA[byteIndex] &= ~mask;
            }
        } catch(Exception ex) {}
    }

    /**
     * Indices out of range read as 0.
     */
    private static short readCell(int index) {
        try {
            return cellIds[index];
        } catch(Exception ex) {
            return 0;
        }
    }

    private static void writeCell(int index, int value) {
        try {
            // Values are truncated to 16 bits.
            cellIds[index] = (short)value;
        } catch(Exception ex) {}
    }

    private static void loadScript(byte[] data, boolean resume) {
        resetState(false, resume);
        tileData3[streamIndex] = data;
    }

    /**
     * Saves the stream, layer, read position, stack and stack top so that leaveScript can put them
     * back.
     */
    private static void enterScript(byte[] data) {
        byteBufferB = tileData3[streamIndex];
        spawnX = layerIndex;
        spawnY = readPos;
        shortBufferC = shortBufferA;
        lastHitSlot = moveSpeed;
        loadScript(data, false);
    }

    private static void leaveScript() {
        // The reset happens first, so the restored fields below are not overwritten by it.
        loadScript(byteBufferB, false);
        tileData3[streamIndex] = byteBufferB;
        layerIndex = spawnX;
        readPos = spawnY;
        shortBufferA = shortBufferC;
        moveSpeed = lastHitSlot;
    }

    /**
     * Returns the tile at map cell (x, y) through 8x8 blocks. bufferBytes, offset by scrollSpeed,
     * holds one block id per block, and soundData holds 64 tiles per block id. The result is
     * cached against key alone, so a repeated key returns the earlier value without reading x or
     * y.
     */
    private static int lookupCell(int key, int x, int y) {
        if (key == lastSound) {
            return lastViewY;
        }
        if (key >= 0 && key < (levelDataLength << 6)) {
            lastSound = key;

            // Example with columns 32: x=19 and y=10 give block (2,1) and sub-cell (3,2). That is
            // rowIndex 1*4+2=6 and soundData index block*64+19.
            int cellX = x >> 3;
            int cellY = y >> 3;

            int subX = x & 7;
            int subY = y & 7;

            int rowIndex = (cellY * (columns >> 3)) + cellX;
            int dataIndex = rowIndex + scrollSpeed;

            lastViewY = soundData[((bufferBytes[dataIndex] & 0xFF) << 6) + (subY << 3) + subX];
            return lastViewY;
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
        int temp = 0;
        if ((temp = (short)getProperty(spriteIndex, 8)) >= 0) {
            try {
                // Check if the sprite belongs to the current map
                if (getProperty(spriteIndex, 3) != mapId) {
                    return;
                }
                // Draw a sprite built from cells
                if (getProperty(spriteIndex, 2) == 1024) {
                    if (cellRects == null || logoImage == null) {
                        loadSprites(level2, mapId, dataOffset);
                    }
                    short spriteW = (short)getProperty(spriteIndex, 9);
                    short spriteH = (short)getProperty(spriteIndex, 10);
                    int x0 = getProperty(spriteIndex, 4) - cursorX2 - (spriteW >> 1);
                    int y0 = getProperty(spriteIndex, 5) - cursorY2 - (spriteH >> 1);
                    int index;
                    if ((index = temp - backgroundX) >= cellRects.length) {
                        return;
                    }
                    int[] cell;
                    int len = (cell = cellRects[index]).length;
                    int[] clip = saveClipState(g);
                    // Set the clip to the canvas bounds
                    saveAndSetClip(g, 0, 0, frameWidth, frameHeight);
                    // Get the modified bounds from the previous frames
                    long bounds;
                    int xx;
                    int yy;
                    int ww;
                    int hh;
                    // Stored bounds are in 16-pixel tiles. Without them, the clip is the sprite's
                    // own box rounded out by one tile.
                    if ((bounds = spriteTimes[spriteIndex]) >= 0) {
                        xx = (short)((bounds & ~0xffffffffffffL) >> 48);
                        yy = (short)((bounds & 0xffff00000000L) >> 32);
                        ww = (short)((bounds & ~0xffffL) >> 16);
                        hh = (short)((bounds & 0xffffL));
                    } else { // Set the bounds to the sprite bounds
                        xx = x0 >> 4;
                        yy = y0 >> 4;
                        ww = (spriteW >> 4) + 1;
                        hh = (spriteH >> 4) + 1;
                    }
                    // Clip to the bounds
                    intersectClip(g, (xx << 4) - cursorX2, (yy << 4) - cursorY2, ww << 4, hh << 4);
                    // Read back the resulting clip
                    int[] bc = saveClipState(g);
                    short[] spv = cellOffsets;
                    for(int k = 0; k < len; ++k) {
                        int pack = cell[k];
                        // The unsigned shift keeps the top byte as an index 0..255 into
                        // cellOffsets.
                        int spriteId = pack >>> 24;

                        int transform = 0;
                        switch ((pack >>> 22) & 3) {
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
                        if((dx = (pack >>> 11) & 0x7FF) > 1024) {
                            dx -= 2048;
                        }
                        int dy;
                        if((dy = pack & 0x7FF) > 1024) {
                            dy -= 2048;
                        }

                        int px = x0 + dx;
                        int py = y0 + dy;
                        // A cell is skipped when its borderPad square lies wholly outside the clip
                        // read back in bc.
                        if (bc[0] + bc[2] - 1 < px || bc[0] > px + borderPad - 1 || bc[1] + bc[3] - 1 < py || bc[1] > py + borderPad - 1) {
                            continue;
                        }
                        
                        // Draw the sprite cell
                        int sx, sy;
                        // Each cellOffsets entry gives the source tile column in its high byte and
                        // the row in its low byte, both scaled by 16. For example, 0x0203 reads
                        // pixels from (32, 48).
                        sx = (spv[spriteId] >> 8) << 4;
                        sy = (spv[spriteId] & 255) << 4;
                        g.drawRegion(logoImage, sx, sy, borderPad, borderPad, transform, px, py, anchorFlags);
                    }
                    // Update the sprite bounds
                    spriteTimes[spriteIndex] = -2L;
                    flags3[spriteIndex] &= -3;
                    // Restore the previous clip
                    restoreClipState(g, clip);
                    return;
                }
                short state;
                // For these state values, the image index is taken from currentSlot instead of
                // this sprite.
                if ((state = getProperty(spriteIndex, 37)) >= 4) {
                    temp = getProperty(currentSlot, 8);
                }
                int frame = getProperty(spriteIndex, 21);
                if (temp >= tileImages2.length) {
                    return;
                }
                boolean flag;
                // A negative frame selects the mirrored form of frame -frame-1, so -1 draws frame
                // 0 mirrored and -3 draws frame 2 mirrored.
                if (flag = frame < 0) {
                    frame = -frame - 1;
                }
                if (frame < 0) {
                    frame = 0;
                }
                Image img;
                if ((img = tileImages2[temp]) == null) {
                    ensureImage(temp);
                    if ((img = tileImages2[temp]) == null) {
                        return;
                    }
                }
                byte[] p;
                int offset = (frame << 3);
                int srcX, srcY, srcW, srcH, dstX, dstY;
                // Frames take 8 bytes each. Bit 7 of bytes 2 and 3 supplies bit 8 of srcX and
                // srcY, and their low 7 bits are the width and height. For example, bytes 10, 5,
                // 0x83, 0x04 give srcX 266, srcY 5, srcW 3, srcH 4.
                srcX = (p = frameData[temp])[offset] & 255;
                srcX += (p[offset + 2] & 0x80) << 1;
                srcY = p[offset + 1] & 255;
                srcY += (p[offset + 3] & 0x80) << 1;
                srcW = p[offset + 2] & 0x7F;
                srcH = p[offset + 3] & 0x7F;
                int x = getProperty(spriteIndex, 4) - cursorX2 - (srcW >> 1);
                int y = getProperty(spriteIndex, 5) - cursorY2 - (srcH >> 1);
                // Bytes 4 and 5 are signed draw offsets from the centred position.
                dstX = x + p[offset + 4];
                dstY = y + p[offset + 5];
                // The drawn height is cut by the difference of properties 10 and 14, and nothing
                // is drawn once that leaves no rows.
                if (getProperty(spriteIndex, 38) == 1001
                        && (state == 0 || state == 1 || state == 2 || state == 8 || state == 12)
                        && (srcH -= getProperty(spriteIndex, 10) - getProperty(spriteIndex, 14)) <= 0) {
                    return;
                }
                g.drawRegion(img, srcX, srcY, srcW, srcH, flag ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE, dstX, dstY, anchorFlags);
                // Update the sprite's bounds
                spriteTimes[spriteIndex] = g.getClipWidth() >= srcW && g.getClipHeight() >= srcH ? -2L : -3L;
                flags3[spriteIndex] &= -3;
            } catch(Exception ex) {}
        } else {
            // No image assigned: nothing to draw
            spriteTimes[spriteIndex] = -2L;
        }
    }

    private static void setSpriteRect(int spriteIndex, int centerX, int centerY, int w, int h) {
        long[] times;
        // Grows the sprite's bounds (in 16-pixel tiles, packed into spriteTimes) to cover
        // the given centered rectangle clipped to the view, and queues the sprite for redraw
        
        // Retrieve previous bounds
        long timeValue = (times = spriteTimes)[spriteIndex];
        int pad = borderPad - 1;
        // Get new sprite bounds
        int left = centerX - (w >> 1);
        int top = centerY - (h >> 1);
        // Calculate the new sprite rectangle that lies within the bounds
        // of the canvas
        int clipR = frameWidth + cursorX2;
        int clipB = frameHeight + cursorY2; 
        int right = (left + w) <= clipR ? (left + w) : clipR;
        int bottom = (top + h) <= clipB ? (top + h) : clipB;
        int cl = left >= cursorX2 ? left : cursorX2;
        int ct = top >= cursorY2 ? top : cursorY2;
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
            aw += borderPad;
        }
        if (ct > alignT && (ct + ch) > (alignT + ah)) {
            ah += borderPad;
        }
        
        // Shift to the grid packed coordinates
        int tx = alignL >> 4;
        int ty = alignT >> 4;
        int tw = aw >> 4;
        int th = ah >> 4;

        // Merge with the old bounds of the sprite
        // (they exist if they are non-negative)
        if (timeValue >= 0) {
            int ox = (short)((timeValue & ~0xffffffffffffL) >> 48);
            int oy = (short)((timeValue & 0xffff00000000L) >> 32);
            int ow = (short)((timeValue & ~0xffffL) >> 16);
            int oh = (short)((timeValue & 0xffffL));

            int endX = ((tx + tw) >= (ox + ow)) ? (tx + tw) : (ox + ow);
            int endY = ((ty + th) >= (oy + oh)) ? (ty + th) : (oy + oh);
            tx = tx <= ox ? tx : ox;
            ty = ty <= oy ? ty : oy;
            tw = endX - tx;
            th = endY - ty;
        }

        // Pack and update sprite's bounds
        times[spriteIndex] = ((tx & 0xFFFFL) << 48) + ((ty & 0xFFFFL) << 32) + ((tw & 0xFFFFL) << 16) + (th & 0xFFFFL);

        // If the sprite is not marked
        // we mark it by setting bit 1
        // and storing it to the draw list
        if ((flags3[spriteIndex] & 2) == 0) {
            flags3[spriteIndex] |= 2;
            
            if (colorTable.length <= pendingSlot) {
                colorTable = (int[])resizeArray(colorTable, pendingSlot + 10);
            }
            colorTable[pendingSlot++] = spriteIndex;
        }
    }

    private static void drawMap(int firstCol, int firstRow, int colCount, int rowCount, int drawX, int drawY) {
        Graphics g = frameGraphics;
        byte[] compressed = compressedA;
        switch (screenMode) {
            case 0: {
                int pw, ph;
                // Clear the map tiles' area with the current color
                g.fillRect(drawX, drawY, pw = colCount << 4, ph = rowCount << 4);
                // Verify if the map tiles area (that contains all tiles)
                // exceeds the canvas's visibility area
                if (drawX + pw > frameWidth) {
                    // The count is cut to the visible columns, rounding a partial tile up. For
                    // example, frameWidth 176 and drawX 168 with borderPad 16 leave 1 column.
                    colCount = ((frameWidth - drawX + borderPad - 1) >> 4);
                }
                if (drawY + ph > frameHeight) {
                    rowCount = ((frameHeight - drawY + borderPad - 1) >> 4);
                }
                // Traverse the rows
                for(int row = firstRow; row < firstRow + rowCount; ++row) {
                    // Set the new row offset on the map
                    int idx = columns * row + firstCol;
                    int dy = drawY + ((row - firstRow) << 4);
                    int dx = drawX;
                    // Draw each tile in the row
                    for(int col = firstCol; col < (firstCol + colCount); ++col) {
                        // Cells off the map are skipped, but dx and idx still advance so later
                        // columns stay aligned.
                        if (col >= 0 && col < columns && row >= 0 && row < mapHeight2) {
                            int tile = lookupCell(idx, col, row);
                            if (tile >= 0) {
                                byte tileIndex = compressed[tile];
                                // Calculate the tile's region offset in the image
                                int srcOff = ((tile - tileIndex * frameIndex) << 4);
                                g.drawRegion(tileImages[tileIndex], srcOff, 0, borderPad, borderPad, Sprite.TRANS_NONE, dx, dy, anchorFlags);
                            }
                        }
                        dx += borderPad;
                        ++idx;
                    }
                }
                break;
            }
            case 1:
            case 2:
            case 3: {
                g.setColor(levelStartCount);
                g.fillRect(0, 0, 1000, 1000);
                break;
            }
            case 4: {
                int[] bc;
                // Save the previous clip state
                bc = saveClipState(g);
                // Set the clip to the max boundaries for visibility
                g.setClip(0, 0, 1000, 1000);
                g.setColor(levelStartCount);
                g.fillRect(0, 0, 1000, 1000);
                if (backgroundImage != null) {
                    // The background is centred horizontally on screenWidth and scrolls with the
                    // camera.
                    g.drawImage(backgroundImage, cameraX - cursorX2 + ((screenWidth - backgroundImage.getWidth()) >> 1), cameraY - cursorY2 + dragCount, anchorFlags);
                }
                // Restore the clip
                restoreClipState(g, bc);
                break;
            }
        }
        int[] objs = activeObjects;
        int viewX = cursorX2 + drawX;
        int viewY = cursorY2 + drawY;
        int viewW = colCount << 4;
        int viewH = rowCount << 4;
        int n = objectCount;
        for(int k = 0; k < n; ++k) {
            int i = objs[k];
            short[] parts;
            if ((parts = spriteData[i]) == null || parts.length == 0) {
                continue;
            }
            int x = getProperty(i, 4);
            int y = getProperty(i, 5);
            int pw = getProperty(i, 9);
            int ph = getProperty(i, 10);
            int x0 = x - (pw >> 1);
            int y0 = y - (ph >> 1);
            // Every live object overlapping the drawn area has its bounds grown and is queued for
            // redraw.
            if (getProperty(i, 8) != -1 && (viewX + viewW - 1) >= x0 && viewX <= (x0 + pw - 1) && (viewY + viewH - 1) >= y0 && viewY <= (y0 + ph - 1)) {
                if (getProperty(i, 2) == 1024) {
                    // Clip sprites built from cells to the view
                    int w = (x0 + pw) <= (viewX + viewW) ? (x0 + pw) : (viewX + viewW);
                    int h = (y0 + ph) <= (viewY + viewH) ? (y0 + ph) : (viewY + viewH);
                    int cl = x0 >= viewX ? x0 : viewX;
                    int ct = y0 >= viewY ? y0 : viewY;
                    pw = w - cl;
                    ph = h - ct;
                    x = cl + (pw >> 1);
                    y = ct + (ph >> 1);
                }
                setSpriteRect(i, x, y, pw, ph);
            }
        }
    }
}
