package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import emulator.BoidsMIDlet;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public static final int[] EMPTY_INTS = new int[0];
    public static final int[] palette = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};
    public static volatile int gameState = 14;
    public static int lastState = -1;
    public static int nextState = -1;
    public static int frameCounter = 0;
    public static int margin = 10;
    public static boolean needsRedraw;
    public static boolean repaintNeeded;
    public static boolean paused = false;
    public static int levelIndex;
    public static boolean paused2;
    public static int score;
    public static int clipY2;
    public static int timer;
    public static int cameraX2;
    public static boolean active;
    public static int animationTick = 0;
    public static int[] activeTable = EMPTY_INTS;
    public static int[] defaultTable = EMPTY_INTS;
    public static Image backgroundImage;
    public static int selected = -1;
    public static int menuIndex = 0;
    public static int pauseRequest = 0;
    public static int lastY;
    public static int hoverIndex = -1;
    public static int focusedSlot = -1;
    public static int hudColor = -1610612736;
    public static int[] soundDurations = {500, 500, 500, 800, 500, 1000, 1200, 500, 4500};
    public static Image titleImage;
    public static long savedTime = 0L;
    public static int animFrame = 0;
    public static int focusIndex = -1;
    public static boolean hudDirty;
    public static boolean isFullscreen;
    public static int offsetX;
    public static int offsetY;
    public static int energyMax = 0;
    public static int messageTimer = 0;
    public static int delayA = 0;
    public static int delayB = 0;
    public static char[] textChars = null;
    public static int[] fontWidths = null;
    public static String MIME_MIDI = "audio/midi";
    public static int baseWidth = 3 * timings[1];
    public static int hurryLimit = timings[1];
    public static int[] currentLayout;
    public static int[] creditsLayout;
    public static char[] currentText;
    public static char[] creditsText;
    public static int lineHeight;
    public static long frozenUntil = 0L;
    public static int currentSound = -1;
    public static Sound sound;
    public static Sound clickSound;
    public static Sound activeSound;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int inputLockFrames = -1;
    public static String[] labels = new String[0];
    public static long lastFrameTime;
    public static BoidsMIDlet midlet;
    public static GameCanvas instance;
    public static volatile int keyAction = -1;
    public static short[] promptBus;
    public static int buildCount = 0;
    public static int[] activeObjects = EMPTY_INTS;
    public static int currentSprite;
    public static int currentSlot;
    public static short mapWidth;
    public static short mapHeight;
    public static int screenHeight2;
    public static int screenWidth;
    public static int cameraX;
    public static int cameraY;
    public static int screenMode = 0;
    public static int dragCount = 0;
    public static Image blankImage;
    public static byte[][] byteGrid;
    public static long[] recordTimes;
    public static boolean preparingMessage = false;
    public static boolean firstLaunch = true;
    public static volatile boolean isLoaderRunning = false;

    private static void advanceCounter(int[] counters) {
        if (counters[8] < counters[0] - 1) {
            counters[8]++;
            if (counters[8] >= counters[9] + counters[2]) {
                counters[9]++;
            }
        } else {
            counters[8] = 0;
            counters[9] = 0;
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

    private static byte[] readResource(String resourceName) {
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
        return data.getBytes();
    }

    private static int nextRandom2(int range) {
        int value = nextRandom(0);
        long unsigned = (long) value & 0x00000000ffffffffL;
        int scaled = (int) ((unsigned * (long) range) >> 32);
        return scaled;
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

        if (!isFullscreen) {
            return;
        }
        try {
            if (currentSound >= 0 && System.currentTimeMillis() - frozenUntil < soundDurations[currentSound] && soundIndex <= currentSound) {
                return;
            }
            if (activeSound != null) {
                activeSound.stop();
            }
            if (soundIndex == 1) {
                if (clickSound == null) {
                    if (byteGrid == null || byteGrid.length <= 1 || byteGrid[1] == null) {
                        ensureRecord(1);
                    } else {
                        recordTimes[1] = lastFrameTime;
                    }
                    clickSound = new com.nokia.mid.sound.Sound(byteGrid[1], 5);
                }
                activeSound = clickSound;
                clickSound.play(1);
                currentSound = soundIndex;
                frozenUntil = System.currentTimeMillis();
                return;
            }
            if (byteGrid[soundIndex] == null) {
                ensureRecord(soundIndex);
            } else {
                recordTimes[soundIndex] = lastFrameTime;
            }
            if (sound == null) {
                sound = new com.nokia.mid.sound.Sound(byteGrid[soundIndex], 5);
            } else {
                sound.init(byteGrid[soundIndex], 5);
            }
            sound.play(1);
            currentSound = soundIndex;
            frozenUntil = System.currentTimeMillis();
            activeSound = sound;
        } catch (Exception e) {
            clickSound = null;
            sound = null;
            return;
        }
    }

    private static void fillPolygon2(Graphics graphics, int[] xPoints, int[] yPoints, int color) {
        DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
        directGraphics.fillPolygon(xPoints, 0, yPoints, 0, xPoints.length, color);
    }

    private static void showMessage(int sourceSprite, int titleTextId, int optionalTextId, int style) {

        preparingMessage = true;
        repaintNow();
        preparingMessage = false;

        String title = null;
        if (titleTextId >= 0) {
            title = getString(titleTextId);
            if (optionalTextId >= 0) {
                String suffix = getString(optionalTextId);
                StringBuffer sb = new StringBuffer(title);
                sb.append(suffix);
                title = sb.toString();
            }
        }
        if (title == null) {
            return;
        }

        inputLockFrames = 200;

        updateVisibleSprites(true);

        menuIndex = 0;

        boolean isGame = (gameState == 1 && screenMode == 0);
        int offset = isGame ? offsetX : 0;

        int viewW = isGame ? (int) mapWidth : screenWidth;
        int centerX = (viewW >> 1) + offset;
        int topY = 5 + offset;
        int textHeight = fontLineHeight(2) * 3;
        int alignment = 16;

        if (screenMode == 4) {
            textHeight = screenHeight2 - 20;
            alignment = 32;
            active = false;
            int imgH = backgroundImage != null && backgroundImage.getHeight() < screenHeight2 ? backgroundImage.getHeight() : screenHeight2;
            switch (selected) {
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
                    centerX = imgH;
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

    private static void runTextScreen(String text, int posX, int posY, int tWidth, int rightMargin, int keyEventFlags, int textColor, boolean pushMode, boolean fadeOut, int fontIndex) {
        int originalMusic, originalDelay, originalSprite;
        repaintNeeded = true;
        renderFrame(-1);
        originalMusic = messageTimer;
        delayB = 0;
        originalDelay = delayB;
        short originalSpriteState = -1;
        if (firstLaunch) {
            messageTimer = 0;
        }
        if (promptBus != null) {
            originalSpriteState = promptBus[235];
        }
        originalSprite = currentSprite;

        int savedState = gameState;
        cameraX2 = savedState;
        int currentMode = savedState;
        if (savedState == 10) {
            currentMode = 1;
        }
        Image originalBg = backgroundImage;

        try {
            paused2 = true;

            // Prepare text
            animationTick = 0;
            active = currentMode == 1;
            if (rightMargin == -1) {
                rightMargin = mapHeight / 3 * 2;
            }
            currentText = text.toCharArray();

            // Swap characters for the variant set chosen by the current slot
            if ((textColor & 0x80) != 0) {
                textColor &= ~0x80;
                int variant = getProperty(currentSlot, 89) + 1;
                if (variant < 4) {
                    String cachedBuf = getString(188 + variant);
                    String cachedFrom = getString(192);
                    for (int i = 0; i < currentText.length; i++) {
                        int within = cachedFrom.indexOf(currentText[i]);
                        if (within >= 0) {
                            currentText[i] = cachedBuf.charAt(within);
                        }
                    }
                }
            }
            setFontColor(fontIndex, palette[textColor]);
            // Create the wrap formatted version of the current text
            currentLayout = wrapText(currentText, '\u0000', tWidth, rightMargin, fontIndex);
            score = posX;
            clipY2 = posY;
            timer = keyEventFlags;
            levelIndex = currentLayout[13];
            lineHeight = active ? -1 : hudColor;
            nextState = 6;
            gameState = 6;
            if (backgroundImage != blankImage && screenMode != 4 && currentMode != 15 && currentMode != 21
                    && currentMode != 17 && currentMode != 2 && currentMode != 3 && currentMode != 4
                    && currentMode != 5) {
                backgroundImage = null;
            }
            if (fadeOut) {
                for (int i = 0; i < buildCount; i++) {
                    int objectID = activeObjects[i];
                    short flags = getProperty(objectID, 2);
                    if ((flags & 0xd) != 0) {
                        if (getProperty(objectID, 37) == 1) {
                            setAttribute(objectID, 37, 0);
                        }
                    }
                }
            }
            activeTable = EMPTY_INTS;
            // Display text until done
            while (gameState == 6
                    || gameState == 7
                    || gameState == 10
                    || gameState == 21) {
                lastFrameTime = System.currentTimeMillis();
                switch (gameState) {
                    case 1:
                    case 6:
                    case 10:
                    case 21:
                        if (fadeOut) {
                            if (focusIndex >= 0) {
                                focusIndex -= 20;
                            }
                            if (firstLaunch && delayB > 0) {
                                if (delayA > 0) {
                                    delayA -= 50;
                                } else {
                                    delayB--;
                                    hudDirty = true;
                                    if (delayB < offsetY) {
                                        repaintNeeded = true;
                                        if (delayB < 0) {
                                            fontWidths = null;
                                            textChars = null;
                                        }
                                    }
                                }
                            }
                            if (messageTimer > 0) {
                                if (energyMax > 0) {
                                    energyMax -= 50;
                                } else {
                                    messageTimer--;
                                    hudDirty = true;
                                    if (messageTimer < offsetY) {
                                        repaintNeeded = true;
                                    }
                                }
                            }

                            paused2 = true;
                            // Test for scrollable menus
                            if (screenMode == 4 && backgroundImage != null
                                    && (backgroundImage.getHeight() > screenHeight2
                                    || backgroundImage.getHeight() + dragCount > screenHeight2)) {
                                if (backgroundImage.getHeight() + dragCount > screenHeight2) {
                                    // Scroll up (if appropriate)
                                    dragCount--;
                                    if (screenHeight2 > 300) {
                                        dragCount--;
                                    }
                                }
                                needsRedraw = true;
                            }
                            updateHealthBars(50);
                            updateEffects();
                            renderFrame(-1);
                            updateSprites(-50);
                        }
                        // Display graphics
                        if (paused2) {
                            flushRepaint();
                        }
                        if (!isLoaderRunning) {
                            instance.serviceRepaints();
                        }
                        // Timer
                        if (pushMode && levelIndex >= 0) {
                            levelIndex -= 50;
                            if (levelIndex <= 0) {
                                nextState = 7;
                            }
                        }
                        break;
                    case 7:
                        keyAction = -1;
                        hudDirty = true;
                        focusedSlot = -1;
                        hoverIndex = -1;
                        if (isComplete(currentLayout)) {
                            nextState = currentMode;
                            gameState = currentMode;
                            currentText = null;
                            currentLayout = null;
                            break;
                        }
                        layoutLines(currentText, currentLayout);
                        paused2 = true;
                        levelIndex = currentLayout[13];
                        if (levelIndex > baseWidth && currentMode == 1) {
                            gameState = 1;
                            setFontColor(2, palette[textColor]);
                            updateHealthBars(50);
                            repaintNow();
                            if (fadeOut) {
                                if (focusIndex >= 20) {
                                    focusIndex -= 20;
                                }
                                long nowT = System.currentTimeMillis();
                                do {
                                    if (screenMode == 4 && backgroundImage != null
                                            && (backgroundImage.getHeight() > screenHeight2
                                            || backgroundImage.getHeight() + dragCount > screenHeight2)) {
                                        if (backgroundImage.getHeight() + dragCount > screenHeight2) {
                                            // Scroll up (if appropriate)
                                            dragCount--;
                                            if (screenHeight2 > 300) {
                                                dragCount--;
                                            }
                                        }
                                        needsRedraw = true;
                                    }
                                    updateHealthBars(50);
                                    updateEffects();
                                    renderFrame(-1);
                                    updateSprites(-50);
                                    hudDirty = true;
                                    setFontColor(2, palette[textColor]);
                                    repaintNow();
                                    try {
                                        Thread.sleep(50);
                                    } catch (Exception e) {
                                    }
                                    Thread.yield();
                                } while ((System.currentTimeMillis() - nowT) < (hurryLimit >> 1));
                            } else {
                                try {
                                    Thread.sleep(hurryLimit >> 1);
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
                if (inputLockFrames > 0) {
                    inputLockFrames -= System.currentTimeMillis() - lastFrameTime;
                }
                lastState = gameState;
                if (nextState != -1) {
                    gameState = nextState;
                    nextState = -1;
                }
                if (pauseRequest == 1) {
                    pauseRequest = 0;
                }
            }
        } catch (Exception e) {
        }
        activeTable = defaultTable;

        backgroundImage = originalBg;
        if (firstLaunch) {
            messageTimer = originalMusic;
        }
        delayB = originalDelay;

        // Reset the keyAction
        keyAction = -1;

        if (promptBus != null) {
            promptBus[235] = originalSpriteState;
        }
        currentSprite = originalSprite;
        lastFrameTime = System.currentTimeMillis();
    }

    private static int showSelectionMenu(String title, char[] options, int mode, int color) {
        int choice = 0;

        int currentMode;

        try {

            currentMode = gameState;
            if (nextState != -1) {
                currentMode = nextState;
            }

            active = currentMode == 1;

            // Prepare text
            currentText = title.toCharArray();
            currentLayout = wrapText(currentText, '\u0000', screenWidth - 10, screenHeight2 - 10, 2);
            if (mode > 2) {
                creditsText = options;
                creditsLayout = wrapText(creditsText, '|', screenWidth - 10, screenHeight2, 2);
            } else {
                messageTimer = 0;
            }
            score = 5;
            clipY2 = 5;
            timer = 1;
            levelIndex = currentLayout[13];
            lineHeight = active ? -1 : hudColor;
            // Font size and color
            setFontColor(2, color);
            nextState = 22;
            gameState = 22;
            if (backgroundImage != blankImage && screenMode != 4 && currentMode != 15 && currentMode != 17) {
                backgroundImage = null;
            }
            animFrame = mode;
            repaintNow();
            // Display text until done
            animationTick = -1;
            while (gameState == 22) {
                try {
                    Thread.sleep(50);
                } catch (Exception e) {
                }
                if (animationTick != -1) {
                    if (mode <= 2) {
                        if (animationTick >= 100 || animationTick == 0) {
                            choice = (animationTick != 0) ? animationTick - 100 : 0;
                            nextState = currentMode;
                            gameState = currentMode;
                        }
                    } else {
                        // Handle up and down
                        if (animationTick == 0) {
                            choice = creditsLayout[8];
                            nextState = currentMode;
                            gameState = currentMode;
                        } else {
                            if (animationTick == 1) {
                                creditsLayout[8]--;
                            } else {
                                creditsLayout[8]++;
                            }
                            if (creditsLayout[8] < 0) {
                                creditsLayout[8] = creditsLayout[0] - 1;
                            }
                            if (creditsLayout[8] >= creditsLayout[0]) {
                                creditsLayout[8] = 0;
                            }
                        }
                    }
                    animationTick = -1;
                }
                repaintNow();
            }

            if (active) {
                gameState = 1;
                lastState = 1;
                nextState = -1;
            }

        } catch (Exception e) {
        }
        lastFrameTime = System.currentTimeMillis();
        return choice;
    }
}
