package unnamed;

import emulator.BoidsMIDlet;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] EMPTY_INTS = new int[0];
    public static final int[] PALETTE = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};
    public static volatile int gameState = 14;
    public static int nextState = -1;
    public static int transitionMode = -1;
    public static int splitShift = 0;
    public static int scrollTimer = 10;
    public static boolean fullRedraw;
    public static boolean bufferRebuilt;
    public static boolean useSwapBuffer = false;
    public static int auxValue;
    public static boolean auxFlag;
    public static int auxCounter;
    public static int auxLimit;
    public static int[] blockOffsetsX;
    public static int[] blockOffsetsY;
    public static Image overlayImage;
    public static int auxDefault = 5;
    public static int auxWidth;
    public static Image auxImage;
    public static long lastTick = 0L;
    public static String midiMimeType = "audio/midi";
    public static Font smallFont;
    public static Font largeFont;
    public static Font[] fonts;
    public static String[] texts = new String[0];
    public static BoidsMIDlet midlet;
    public static Display display;
    public static GameCanvas instance;
    public static byte loadMode;
    public static byte[] dataBuffer;
    public static int resourceSet = 0;
    public static int[] scriptBases = {0, 0};
    public static boolean[] scriptFlags = {false, false};
    public static int scriptPos;
    public static byte[][] scripts;
    public static byte scriptIndex;
    public static int scriptLimit;
    public static boolean scriptMode;
    public static short[] stack;
    public static int stackTop;
    public static int framePointer;
    public static short[] variables;
    public static byte[] byteVariables;
    public static int spriteDataCount = 0;
    public static short[][] spriteData = new short[10][];
    public static int objectCount = 0;
    public static int[] objectIds = EMPTY_INTS;
    public static byte[] objectFlags = new byte[10];
    public static int dialogSprite;
    public static short viewWidth;
    public static short viewHeight;
    public static short scrollWidth;
    public static short scrollHeight;
    public static short tilesWide;
    public static short tilesHigh;
    public static int mapPixelHeight;
    public static int mapPixelWidth;
    public static long[] cellRecords = new long[10];
    public static int dirtyCount = 0;
    public static int[] dirtyIds = EMPTY_INTS;
    public static Image[] tileImages;
    public static int border;
    public static int cameraX;
    public static int cameraY;
    public static int targetX;
    public static int targetY;
    public static int offsetX = 0;
    public static int offsetY = 0;
    public static int alignedX;
    public static int alignedY;
    public static int originX;
    public static int originY;
    public static int drawMode = 0;
    public static Image backBuffer;
    public static Image swapBuffer;
    public static Graphics backGraphics;
    public static Graphics swapGraphics;
    public static int bufferWidth;
    public static int bufferHeight;
    public static int anchor = 20;
    public static short mapTilesWide;
    public static short mapTilesHigh;
    public static short mapDrawWidth;
    public static short mapDrawHeight;
    public static int[] resourceTable;
    public static InputStream resourceStream;
    public static int resourceIndex = -1;
    public static int loadedResource;
    public static int textBank = 0;
    public static boolean started = false;

    /** Asks one of twelve questions not asked yet, with its three answers in a random order. */
    private static boolean askRandomQuestion(int[] askedMask) {
        // The mask keeps one bit per question; once all twelve bits (0xfff) are set, it is cleared
        // so every question can be asked again.
        if ((askedMask[0] & 0xfff) == 4095) {
            askedMask[0] = 0;
        }
        int question = nextRandom(12);
        int bit;
        // Draws again until it finds a question whose bit is still clear, so no question repeats
        // before all twelve have been asked.
        for (bit = 1 << question; (askedMask[0] & bit) != 0; bit = 1 << question) {
            question = nextRandom(12);
        }
        askedMask[0] |= bit;
        int rotation = nextRandom(3);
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
        showDialog(dialogSprite, textId, -1, 6);
        if (correct == showChoice(title, buffer.toString().toCharArray(), 3, 0)) {
            return true;
        }
        return false;
    }

    /** Rebuilds the map buffer when needed and scrolls the camera towards its target. */
    private static void updateScroll(int elapsed) {
        // When the overlay is not the back buffer itself and transition mode 1 is running (outside
        // draw mode 4), the overlay is dropped.
        if (overlayImage != backBuffer && drawMode != 4 && transitionMode == 1) {
            overlayImage = null;
        }
        Graphics back = backGraphics;
        Graphics swap = swapGraphics;
        if (backBuffer == null || fullRedraw || tileImages == null) {
            if (tileImages == null) {
                loadTileImages(resourceSet, loadMode, textBank);
            }
            bufferRebuilt = true;
            if (backBuffer == null || bufferWidth != backBuffer.getWidth() || bufferHeight != backBuffer.getHeight()) {
                // The buffer is the view plus a border on every side, so tiles just outside the
                // view are already drawn when scrolling starts.
                backBuffer = Image.createImage(viewWidth + (border << 1), viewHeight + (border << 1));
                back = backGraphics = backBuffer.getGraphics();
                bufferWidth = backBuffer.getWidth();
                bufferHeight = backBuffer.getHeight();
                if (useSwapBuffer) {
                    swapBuffer = Image.createImage(bufferWidth >> splitShift, bufferHeight >> splitShift);
                    swap = swapGraphics = swapBuffer.getGraphics();
                    // With splitShift s there are 4^s blocks. For example, s = 1 gives (W / (W/2))
                    // * H / (H/2) = 4 blocks.
                    blockOffsetsX = new int[backBuffer.getWidth() / swapBuffer.getWidth() * backBuffer.getHeight() / swapBuffer.getHeight()];
                    blockOffsetsY = new int[blockOffsetsX.length];
                }
            }
            back.setColor(0);
            back.fillRect(0, 0, bufferWidth, bufferHeight);
            fullRedraw = false;
            // Snaps to 16-pixel tiles: a camera x of 37 gives 32.
            alignedX = cameraX & ~0xf;
            alignedY = cameraY & ~0xf;
            // The shift applies to the difference, so a map narrower than the buffer is centred.
            // The border is then taken off, because the buffer already includes it.
            offsetX = Math.max(0, bufferWidth - mapDrawWidth >> 1);
            offsetY = Math.max(0, bufferHeight - mapDrawHeight >> 1);
            if (offsetX > border) {
                offsetX -= border;
            } else {
                offsetX = 0;
            }
            if (offsetY > border) {
                offsetY -= border;
            } else {
                offsetY = 0;
            }
            // When the whole map is smaller than the buffer minus both borders, the offset is
            // negative. For example, width 208, map 160 and border 16 give -(16) >> 1 = -8.
            if (offsetX == 0 && bufferWidth - mapPixelWidth > border << 1) {
                offsetX = -(bufferWidth - mapPixelWidth - (border << 1)) >> 1;
            }
            if (offsetY == 0 && bufferHeight - mapPixelHeight > border << 1) {
                offsetY = -(bufferHeight - mapPixelHeight - (border << 1)) >> 1;
            }
            originX = alignedX - border;
            originY = alignedY - border;
            resetVisible(false);
            if (drawMode == 0) {
                // In draw mode 0 on a map wider than the view, drawing starts one tile left of the
                // camera's tile. The two extra columns and rows fill the border.
                drawMapRegion(mapTilesWide > tilesWide ? (cameraX >> 4) - 1 : -1, mapTilesHigh > tilesHigh ? (cameraY >> 4) - 1 : -1, tilesWide + 2, tilesHigh + 2, 0, 0);
            } else {
                drawMapRegion(0, 0, tilesWide + 2, tilesHigh + 2, 0, 0);
            }
            if (useSwapBuffer) {
                swap.drawImage(backBuffer, 0, 0, anchor);
            }
        }
        originX = alignedX - border;
        originY = alignedY - border;
        // An elapsed value of -1 draws without moving the camera.
        if (elapsed != -1) {
            scrollTimer -= elapsed;
            // A normal call takes at most 4 steps of up to 2 pixels on each axis. The timer loses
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
            // A target farther away than the map's size gets 24 steps in one call (the timer set
            // to -240), so the camera catches up quickly.
            if (distX > mapPixelWidth || distY > mapPixelHeight) {
                steps = 24;
                scrollTimer = -240;
            }
            while (scrollTimer < 0) {
                byte remaining = steps;
                steps = (byte) (remaining - 1);
                if (remaining <= 0) {
                    break;
                }
                scrollTimer += 10;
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
            int shiftX = alignedX - (cameraX & ~0xf);
            int shiftY = alignedY - (cameraY & ~0xf);
            if (shiftX != 0 || shiftY != 0) {
                if (useSwapBuffer) {
                    if (splitShift == 0) {
                        // Swap the two full-size buffers and draw the old one shifted.
                        Image previous = backBuffer;
                        Graphics previousGraphics = backGraphics;
                        backBuffer = swapBuffer;
                        Graphics graphics = backGraphics = swapGraphics;
                        swapBuffer = previous;
                        swapGraphics = previousGraphics;
                        setClipRect(graphics, 0, 0, bufferWidth, bufferHeight);
                        // The new back buffer takes on the old buffer's translation, so later
                        // drawing lines up with it.
                        graphics.translate(previousGraphics.getTranslateX() - graphics.getTranslateX(),
                                previousGraphics.getTranslateY() - graphics.getTranslateY());
                        graphics.drawImage(swapBuffer, shiftX - graphics.getTranslateX(), shiftY - graphics.getTranslateY(), anchor);
                    } else {
                        // Shift the buffer block by block through the smaller swap image.
                        fillBlockOffsets(shiftX >= 0 ? 1 : -1);
                        fillBlockOffsets(shiftY >= 0 ? 2 : -2);
                        int length = blockOffsetsX.length;
                        int[] offsetsX = blockOffsetsX;
                        int[] offsetsY = blockOffsetsY;
                        for (int i = 0; i < length; i++) {
                            swap.drawImage(backBuffer, -offsetsX[i], -offsetsY[i], anchor);
                            back.drawImage(swapBuffer, offsetsX[i] + shiftX - back.getTranslateX(),
                                    offsetsY[i] + shiftY - back.getTranslateY(), anchor);
                        }
                    }
                } else {
                    backGraphics.copyArea(0, 0, bufferWidth, bufferHeight, shiftX - backGraphics.getTranslateX(), shiftY - backGraphics.getTranslateY(), anchor);
                }
                // Only the strips uncovered by the shift are drawn again; the rest was moved by
                // the copy above.
                int firstCol = (cameraX >> 4) - 1;
                int firstRow = 0;
                int fracX = cameraX - (cameraX & ~0xf);
                int fracY = cameraY - (cameraY & ~0xf);
                int cols = tilesWide + 2;
                if (fracX > 0) {
                    cols++;
                }
                int rows = tilesHigh + 2;
                if (fracY > 0) {
                    rows++;
                }
                int firstColumn = 0;
                int destY = 0;
                alignedX = cameraX & ~0xf;
                alignedY = cameraY & ~0xf;
                originX = alignedX - border;
                originY = alignedY - border;
                if (shiftY != 0) {
                    int amount = shiftY;
                    if (shiftY < 0) {
                        amount = -amount;
                    }
                    // Rows to redraw are rounded the same way. For example, a shift of 16 with a
                    // border of 16 gives 31 >> 4 = 1 row.
                    int rowCount = amount + border - 1 >> 4;
                    int startRow;
                    if (shiftY < 0) {
                        // A negative shift means the camera moved down, so the new rows go at the
                        // bottom of the buffer.
                        startRow = alignedY + scrollHeight + shiftY + border >> 4;
                        destY = bufferHeight + shiftY;
                    } else {
                        startRow = cameraY - border >> 4;
                    }
                    drawMapRegion(firstCol, startRow, cols, rowCount, 0, destY);
                }
                if (shiftX != 0) {
                    int amount = shiftX;
                    if (shiftX < 0) {
                        amount = -amount;
                    }
                    int colCount = amount + border - 1 >> 4;
                    int startRow = (cameraY >> 4) - 1;
                    int destX;
                    int startCol;
                    if (shiftX < 0) {
                        destX = bufferWidth + shiftX;
                        startCol = alignedX + scrollWidth + shiftX + border >> 4;
                    } else {
                        destX = 0;
                        startCol = cameraX - border >> 4;
                    }
                    drawMapRegion(startCol, startRow, colCount, rows, destX, 0);
                }
            }
        }
        int[] dirty = dirtyIds;
        int[] objects = objectIds;
        int count = objectCount;
        long[] records = cellRecords;
        for (int i = 0; i < dirtyCount; i++) {
            int id;
            if ((id = dirty[i]) >= 0) {
                long record;
                // A record packs four 16-bit values: column, row and two more.
                short col = (short) (int) (((record = records[id]) & ~0xffffffffffffL) >> 48);
                short row = (short) (int) ((record & 0xffff00000000L) >> 32);
                drawSpriteCell(col, row, (short) (int) ((record & ~0xffffL) >> 16), (short) (int) (record & 0xffffL), (col << 4) - originX,
                        (row << 4) - originY);
                // The entry is marked -1 so it is not drawn twice; the count is cleared after the
                // loop.
                dirty[i] = -1;
            }
        }
        dirtyCount = 0;
        if (drawMode != 2 && drawMode != 3 && drawMode != 4) {
            for (int i = 0; i < count; i++) {
                int id = objects[i];
                if (records[id] >= -1L || (objectFlags[id] & 2) != 0) {
                    refreshSprite(id);
                }
            }
        }
    }

    /** Fills the block offsets used to copy the buffer through the swap image; 1/-1 for x, 2/-2 for y. */
    private static void fillBlockOffsets(int direction) {
        // Blocks are numbered blockX * blocksY + blockY. The x and y arrays are filled in separate
        // calls, so both must run before a copy. For example, splitShift 1 with width 208 and
        // direction 1 gives x offsets 104, 104, 0, 0.
        int blocksX = 1 << splitShift;
        int blocksY = 1 << splitShift;
        if (direction == 1 || direction == -1) {
            for (int blockX = 0; blockX < blocksX; blockX++) {
                for (int blockY = 0; blockY < blocksY; blockY++) {
                    if (direction < 0) {
                        blockOffsetsX[blockX * blocksY + blockY] = blockX * (bufferWidth >> splitShift);
                    } else {
                        blockOffsetsX[blockX * blocksY + blockY] = bufferWidth - (blockX + 1) * (bufferWidth >> splitShift);
                    }
                }
            }
        }
        if (direction == 2 || direction == -2) {
            for (int blockX = 0; blockX < blocksX; blockX++) {
                for (int blockY = 0; blockY < blocksY; blockY++) {
                    if (direction < 0) {
                        blockOffsetsY[blockX * blocksY + blockY] = blockY * (bufferHeight >> splitShift);
                    } else {
                        blockOffsetsY[blockX * blocksY + blockY] = bufferHeight - (blockY + 1) * (bufferHeight >> splitShift);
                    }
                }
            }
        }
    }

    private static int getResourceCount(int index) {
        int reloaded = 0;
        // The resource is opened only if it is not loaded already, and in that case it is closed
        // again, so the loaded resource is left as it was.
        if (resourceStream == null || resourceIndex == -1 || index != loadedResource) {
            closeResource();
            loadResource(index);
            reloaded = 1;
        }
        // The table's last entry is not counted.
        int count = resourceTable.length - 1;
        if (reloaded != 0) {
            closeResource();
        }
        return count;
    }

    private static String getText(int index) {
        // An empty array counts as not loaded, so a failed load is tried again on the next call.
        if (texts == null || texts.length == 0) {
            texts = loadTexts(textBank, null);
        }
        return texts[index];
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
            bytes = readRecord(11, 0, bank);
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
                    lines[line++] = decodeString(bytes, start, i - start);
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
        nextState = -1;
        transitionMode = -1;
        gameState = 14;
        started = false;
        spriteData = new short[10][];
        spriteDataCount = 0;
    }

    private static short pop() throws Exception {
        if (stackTop < -1) {
            throw new Exception("Stack underflow");
        }
        return stack[stackTop--];
    }

    private static void push(int value) throws Exception {
        // The limit of 511 matches the 512 entries created in initScript.
        if (stackTop >= 511) {
            throw new Exception("Stack overflow");
        }
        stack[++stackTop] = (short) value;
    }

    private static boolean popBoolean() throws Exception {
        if (stackTop < 0) {
            throw new Exception("Stack underflow");
        }
        // Any nonzero value counts as true; pushBoolean stores true as 65535 (all bits set).
        if ((stack[stackTop--] & 0xffff) != 0) {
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
        push(scriptBases[scriptIndex] + scriptPos >> 16);
        push(scriptBases[scriptIndex] + scriptPos & 0xffff);
        push(framePointer);
        framePointer = stackTop + 1;
    }

    /** Starts a new frame without a return address. */
    private static void pushEmptyFrame() throws Exception {
        // A 65535 pair takes the place of a return address.
        push(65535);
        push(65535);
        push(framePointer);
        framePointer = stackTop + 1;
    }

    private static byte readByte() {
        return scripts[scriptIndex][scriptPos++];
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
        scriptPos = position;
    }

    private static void initScript(boolean mode, boolean resetVariables) {
        // Both script slots start empty, and the position is -1 until a script is set.
        scripts = new byte[2][0];
        scriptLimit = Integer.MAX_VALUE;
        scriptPos = -1;
        stack = new short[512];
        stackTop = -1;
        // Variables survive a restart unless a reset is asked for or they were never created.
        if (resetVariables || variables == null || byteVariables == null) {
            variables = new short[256];
            byteVariables = new byte[256];
        }
        scriptMode = mode;
        scriptBases[1] = 0;
        scriptBases[0] = 0;
        scriptFlags[1] = false;
        scriptFlags[0] = false;
    }
}
