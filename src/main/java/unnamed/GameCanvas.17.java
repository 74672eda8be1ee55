package unnamed;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Game canvas and script interpreter. All state is static and reached through the single instance.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // Shared empty int[] sentinel
    public static final int[] EMPTY_INTS = new int[0];

    // 7-entry RGB palette
    public static final int[] palette = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};

    // ==================== Game state ====================
    public static volatile int currentState = 14;
    public static int nextState = -1;
    public static int stateValue = 0;
    public static int stepCount = 10;
    public static boolean needsRedraw;
    public static boolean repaintNeeded;
    public static boolean stopped = false;
    public static int scrollX;
    public static int scrollY;
    public static int menuOffset;
    public static int animationTick = 0;
    public static int[] activeTable = EMPTY_INTS;
    public static Image backgroundImage;
    public static int selectedItem = -1;

    // ==================== Action queue (length = queue capacity) ====================
    public static int renderQueueCapacity = 5;
    public static int menuIndex = 0;
    public static int[] hpArray       = new int[renderQueueCapacity];
    public static int[] mpArray       = new int[renderQueueCapacity];
    public static int[] queueKinds    = new int[renderQueueCapacity];
    public static int[] queueAux      = new int[renderQueueCapacity];
    public static int[] damageArray   = new int[renderQueueCapacity];
    public static int[] costArray     = new int[renderQueueCapacity];
    public static int[] cooldownArray = new int[renderQueueCapacity];
    public static int animFrame2;
    public static int levelTimer = 0;
    public static int actionType;
    public static int cooldown;

    // ==================== Geometry ====================
    public static int tileWidth = 45;
    public static int tileWidth2 = 5;
    public static int pendingSound = -1;
    public static int pendingSprite = -1;
    public static int layerLimit = 20;
    public static Image splashImage;
    public static int itemsLeft = -1;
    public static boolean hudDirty;
    public static int offsetX;
    public static int offsetY;
    public static int delayA = 0;
    public static int messageTimer2 = 0;
    public static int delayB = 0;
    public static int energyMax = 0;

    // ==================== Sound ====================
    public static String midiMimeType = "audio/midi";

    // ==================== Player stats ====================
    public static int bonusLevel = 0;
    public static int points;
    public static int itemsLeft2;
    public static int point = 0;
    public static int level = 0;
    public static Font font;
    public static String levelLabel;
    public static int inputLockFrames = -1;
    public static String[] labels = new String[0];

    // ==================== Application ====================
    public static BoidsMIDlet midlet;
    public static Display display;
    public static GameCanvas instance;

    // ==================== Map / sprites ====================
    public static byte mapId;
    public static byte[] bufferBytes;
    /**
     * Volatile because key callbacks write it on the event thread.
     */
    public static volatile int keyAction = -1;
    public static boolean actionPressed;
    public static short[] globalVars;
    /**
     * objFlags has the same 10 slots and is indexed by the same sprite id.
     */
    public static short[][] spriteData = new short[10][];
    public static byte[] objFlags = new byte[10];
    public static int currentSprite;
    public static int playerSprite;
    public static short[] cellCoords = {0, 0, 0};   // saved viewport anchor (x, y, direction)
    public static short boxWidth;
    public static short boxHeight;
    public static int screenHeight2;
    public static int screenWidth;
    public static long[] queueTimestamps = new long[10];
    public static int borderPad;
    public static int levelStartCount = 0;

    // ==================== Camera ====================
    public static int cameraX;          // displayed scroll offset
    public static int cameraY;
    public static int targetX;          // desired scroll target
    public static int targetY;
    public static int drawX;            // matching pan position used by the blit
    public static int drawY;
    public static int screenMode = 0;
    public static int dragCount = 0;
    public static Image blankImage;
    public static Graphics graphics;
    /**
     * Graphics.TOP | Graphics.LEFT (16 | 4).
     */
    public static int anchorFlags = 20;
    public static short maxWidth;
    public static short maxHeight;
    public static boolean drawing = false;
    public static boolean firstLaunch = true;
    public static boolean paused = false;
    public static int midiBaseId = 0;
    public static short[] entryPoint = {-1, -1, 0};
    public static int lastRankIndex = -1;
    public static int lastScoreIndex = -1;
    public static int[] resultSlot = {0};
    public static int actionMode;

    /**
     * Switches the screen mode. A move between modes 0 and 3 runs a queued fade and blocks the
     * calling thread until the fade ends.
     */
    private static void setScreenMode(int next) {
        // Switching to or from mode 4 takes effect at once, without a transition
        if (next == 4 || screenMode == 4) {
            needsRedraw = true;
            screenMode = next;
            return;
        }
        if (next == screenMode) return;

        needsRedraw = true;
        int previous = screenMode;

        // Mode 0 is entered and drawn before the transition runs
        if (next == 0) {
            screenMode = next;
            needsRedraw = true;
            renderFrame(1);
        }

        // Clearing menuIndex empties the queue, so the fade becomes its first entry and
        // enqueueAction runs its start-up steps.
        menuIndex = 0;
        levelTimer = 1;
        repaintNeeded = true;

        // Transition arcs between modes 0 and 3 go through a queued fade; the rest switch immediately
        boolean fadeOut = false;
        if (next == 0 && previous == 3) {
            enqueueAction(-1, 1, 4, 3, 1, 0, -1, 0);
            fadeOut = true;
        } else if (next == 3 && previous == 0) {
            enqueueAction(-1, 1, 3, 3, 1, 0, -1, 0);
            fadeOut = true;
        }

        // Block until the animation queue drains
        if (fadeOut) {
            // levelTimer was set to 1 above, so this loop ends only once it is back at 0. Each
            // pass ticks 50 and sleeps 20 ms.
            while (levelTimer != 0) {
                needsRedraw = true;
                tick(50);
                try {
                    Thread.sleep(20);
                } catch (Exception e) {
                }
            }
        }

        // Every other mode is entered after the transition
        if (next != 0) {
            screenMode = next;
            needsRedraw = true;
            renderFrame(1);
        }
    }

    /**
     * Blits the offscreen image. With flush, it also resets the clip to the visible area.
     */
    private static void draw(boolean flush) {
        if (blankImage == null) return;
        // Negating the translation gives the device's top-left corner in current coordinates, so
        // the fill covers the whole screen wherever the origin was moved.
        int translateX = -graphics.getTranslateX();
        int translateY = -graphics.getTranslateY();
        if (repaintNeeded) {
            if (flush) {
                repaintNeeded = false;
                // Widen the clip so the following fillRect can blank the whole screen
                graphics.setClip(-100, -100, 1000, 1000);
            }
            graphics.setColor(0);
            graphics.fillRect(translateX, translateY, screenWidth, screenHeight2);
            // The offscreen buffer is left intact in state 10.
            if (currentState != 10) clearOffscreen();
            hudDirty = true;
        }
        if (flush) {
            // The clip is the screen inset by offsetX and offsetY on each side, so width 176 with
            // offsetX 8 leaves 160.
            graphics.setClip(translateX + offsetX, translateY + offsetY, screenWidth - (offsetX << 1), screenHeight2 - (offsetY << 1));
        }
        // The image is drawn at drawX/drawY minus the camera, shifted up and left by borderPad.
        graphics.drawImage(blankImage, (drawX - cameraX) - borderPad, (drawY - cameraY) - borderPad, anchorFlags);
    }

    // ------------------------------------------------------------------
    //  The interpreter
    //
    //  Each command byte dispatches to one case below. Operands come off a small stack
    //  (popShort / popBool); results go back with pushShort / pushBool.
    // ------------------------------------------------------------------

    private static void executeOpcode(int opcode) throws Exception {
        // Masking to 0..255 lets a sign-extended byte still match its case.
        int op = opcode & 0xFF;

        switch (op) {

            // -------- 0x00 spawn a sprite --------
            case 0x00: {
                int s0 = popShort();
                int s1 = popShort();
                int s2 = popShort();
                // Operands pop in reverse push order, so the first value pushed becomes the first
                // argument of allocateSprite.
                pushShort(allocateSprite(popShort(), s2, s1, s0));
                return;
            }

            // -------- 0x01 / 0x02 set and add a property on a sprite --------
            case 0x01: {
                int s8 = popShort(); // value
                int s9 = popShort(); // propIdx
                int s10 = popShort();// target_sprite_id
                applyProperty(s10, s9, s8);
                return;
            }
            case 0x02: {
                int s12 = popShort(); // value
                int s13 = popShort(); // propIdx
                int s14 = popShort(); // target_id
                // The sum is cast to short and wraps, so 32767 plus 1 stores -32768.
                applyProperty(s14, s13, (short) (s12 + getProperty(s14, s13)));
                return;
            }

            // -------- 0x03 read a property of a sprite --------
            case 0x03: {
                int s16 = popShort(); // propIdx
                int s17 = popShort(); // sprite_id
                // An id of -1, an id past the table or an empty slot pushes -1 instead of failing.
                if (s17 != -1 && s17 < spriteData.length && spriteData[s17] != null) {
                    pushShort(getProperty(s17, s16));
                    return;
                }
                pushShort(-1);
                return;
            }

            // -------- 0x04 remove a sprite from the scene --------
            case 0x04: {
                int s = popShort(); // target_sprite_id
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
                int s = popShort();  // value
                int s2 = popShort(); // target_sprite_id
                // An invalid or empty id pushes false rather than throwing.
                pushBool((s2 >= 0) && (spriteData.length > s2) &&
                        (spriteData[s2] != null) &&
                        (getProperty(s2, 0) == s));
                return;
            }

            // -------- 0x06 set a property on all sprites matching a filter --------
            case 0x06: {
                int value = popShort();
                int propIdx2 = popShort();
                int groupFilter = popShort();   // -1 wildcard
                int typeFilter = popShort();    // -1 wildcard
                int len2 = spriteData.length;
                for (int i = 0; i < len2; i++) {
                    // A filter of -1 matches anything. The type filter accepts a match on either
                    // property 2 or property 0.
                    if (spriteData[i] != null && (groupFilter == -1 || getProperty(i, 3) == groupFilter)
                            && (typeFilter == -1 || getProperty(i, 2) == typeFilter || getProperty(i, 0) == typeFilter)) {
                        applyProperty(i, propIdx2, value);
                    }
                }
                return;
            }

            // -------- 0x07 apply damage --------
            case 0x07: {
                int amount = popShort();
                int target = popShort();
                applyDamage(target, amount);
                return;
            }

            // -------- 0x08 activate and move an item --------
            case 0x08: {
                int s0 = popShort();                 // item_id
                // Only ids 0..256 are activated, but any non-negative id is moved. A failing move
                // is swallowed and -1 is pushed.
                if (s0 >= 0 && s0 <= 256) activateItem(s0, false);
                int item1 = -1;
                try {
                    if (s0 >= 0) item1 = moveObject(s0, true, false);
                } catch (Exception e) {
                }
                pushShort(item1);
                return;
            }

            // -------- 0x09 turn a sprite towards another --------
            case 0x09: {
                int sourceId = popShort();
                int targetId = popShort();
                setSpriteFrame(targetId, computeFacing(targetId, getProperty(sourceId, 4), getProperty(sourceId, 5), true));
                return;
            }

            // -------- 0x0A interact --------
            case 0x0A: {
                int spriteId = popShort();
                int objectId = popShort();
                // A negative sprite id returns with both operands consumed and nothing pushed.
                if (spriteId < 0) return;
                // When the player reaches a sprite whose property 3 names another map, that level
                // starts with the sprite as the entry.
                if (objectId == playerSprite && getProperty(spriteId, 3) != mapId) {
                    if (getProperty(currentSprite, 2) == 64) {
                        // For a type 64 current sprite, the level starts only if the player's
                        // property 17 plus 3, 4 or 5, taken mod 8, equals that sprite's property
                        // 17. For example, 2 and 6 match at i = 4. The three sums differ mod 8, so
                        // startLevel runs at most once.
                        for (int i = 3; i <= 5; i++) {
                            if ((getProperty(playerSprite, 17) + i) % 8 == getProperty(currentSprite, 17)) {
                                startLevel(getProperty(spriteId, 3), spriteId, true, -1, -1);
                            }
                        }
                        return;
                    }
                    startLevel(getProperty(spriteId, 3), spriteId, true, -1, -1);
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
                int target = popShort();
                // -1 clears the saved entry point and starts level 0.
                if (target == -1) {
                    entryPoint[0] = -1;
                    target = 0;
                }
                startLevel(target, -1, true, -1, -1);
                itemsLeft = -1;
                return;
            }

            // -------- 0x0C / 0x0D change the level --------
            case 0x0C: {
                // The second operand pops first, so changeLevel still receives both in push order.
                int second = popShort();
                screenMode = 0;
                changeLevel(popShort(), second);
                itemsLeft = -1;
                return;
            }
            case 0x0D: {
                screenMode = 0;
                changeLevel(-1, -1);
                itemsLeft = -1;
                return;
            }

            // -------- 0x0E set the view position --------
            case 0x0E: {
                int y = popShort();        // y, or -1 to follow the player
                int x = popShort();        // x, or -1 to follow the player
                if (x == -1 && y == -1) {
                    scrollViewport(true);
                    // Following the player snaps the camera onto the new target at once instead of
                    // panning.
                    cameraX = targetX;
                    cameraY = targetY;
                } else {
                    // Clamps the view inside the map. With maxWidth 200 and boxWidth 50, x = 180
                    // becomes 150 and x = -5 becomes 0.
                    if (x < 0) x = 0;
                    else if (x + boxWidth > maxWidth) x = maxWidth - boxWidth;
                    if (y < 0) y = 0;
                    else if (y + boxHeight > maxHeight) y = maxHeight - boxHeight;
                    // Target and camera are set together, so the view jumps rather than pans.
                    targetX = x;
                    cameraX = x;
                    targetY = y;
                    cameraY = y;
                }
                needsRedraw = true;
                renderFrame(1);
                return;
            }

            // -------- 0x0F / 0x10 show a message --------
            case 0x0F:
            case 0x10: {
                int description = popShort();
                // Only 0x10 carries an event id; 0x0F passes -1. The operand popped first becomes
                // the last argument.
                int eventId = (op == 0x10) ? popShort() : -1;
                int button = popShort();
                int description2 = popShort();
                showMessage(description2, button, eventId, description);
                return;
            }

            // -------- 0x11 try to place an item --------
            case 0x11: {
                pushBool(tryPlaceItem(popShort()));
                return;
            }

            // -------- 0x12 find an item --------
            case 0x12: {
                pushShort(findItemIndex(popShort()));
                return;
            }

            // -------- 0x13 change a stat --------
            case 0x13: {
                // The flag was pushed after the item, so it pops first.
                boolean standOnlyPassable = popBool();
                int item = popShort();
                applyStatDelta(item, standOnlyPassable);
                return;
            }

            // -------- 0x14 advance the level --------
            case 0x14: {
                advanceLevel(true);
                return;
            }

            // -------- 0x15 cache a sprite --------
            case 0x15: {
                int s0 = popShort(); // spriteId
                cacheSprite(s0);
                return;
            }

            // -------- 0x16 random number --------
            case 0x16: {
                int s0 = popShort(); // maxExclusive
                pushShort(nextRandom2(s0));
                return;
            }

            // -------- 0x17 keep the scene running for a while --------
            case 0x17: {
                int durationMs = popShort();
                long start = System.currentTimeMillis();
                short savedVar = globalVars[235];
                int savedSprite = currentSprite;
                updateVisibleSprites(true);
                // The do-while draws at least one frame, even for a zero or negative duration.
                do {
                    scrollViewport(true);
                    renderFrame(-2);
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
                popShort();
                return;
            }

            // -------- 0x19 save the player position --------
            case 0x19: {
                cellCoords[0] = getProperty(playerSprite, 4);
                cellCoords[1] = getProperty(playerSprite, 5);
                cellCoords[2] = getProperty(playerSprite, 17);
                savePlayerPosition(0);
                return;
            }

            // -------- 0x1A shake the screen --------
            case 0x1A: {
                int startCount = popShort();
                updateVisibleSprites(true);
                vibrate(startCount >> 1);
                int startX = cameraX;
                int startY = cameraY;
                int totalDecrement = startCount;
                // Runs one jittered frame per 10 of the count, rounding up, so 35 gives 4 frames.
                // Vibration lasts half the count.
                while (totalDecrement > 0) {
                    cameraX = startX + nextRandom2(5) - 2;  // ~ +/-2 px jitter
                    cameraY = startY + nextRandom2(5) - 2;
                    renderFrame(-1);
                    repaintNow();
                    try {
                        Thread.sleep(10);
                    } catch (Exception e) {
                    }
                    totalDecrement -= 10;
                }
                // The camera returns exactly to where it was before the shake.
                cameraX = startX;
                cameraY = startY;
                renderFrame(-1);
                return;
            }

            // -------- 0x1B vibrate --------
            case 0x1B: {
                int vibrate = popShort();
                vibrate(vibrate);
                return;
            }

            // -------- 0x1C play a sound --------
            case 0x1C: {
                int sound_id = popShort();
                playSound(sound_id);
                return;
            }

            // -------- 0x1D flash the screen with random colors --------
            case 0x1D: {
                int s0 = popShort();
                int savedColor = levelStartCount;
                int prevScreen = screenMode;
                setScreenMode(2);
                // Draws one random fill color per 20 of the count, so 50 gives 3 flashes. The
                // color lives in levelStartCount, which is restored afterward along with the
                // screen mode.
                for (; s0 > 0; s0 -= 20) {
                    repaintNeeded = true;
                    needsRedraw = true;
                    levelStartCount = nextRandom2(16777215);
                    renderFrame(-1);
                    repaintNow();
                    try {
                        Thread.sleep(20);
                    } catch (Exception e) {
                    }
                }
                levelStartCount = savedColor;
                setScreenMode(prevScreen);
                repaintNeeded = true;
                needsRedraw = true;
                renderFrame(-1);
                return;
            }

            // -------- 0x1E spawn sprites from a record --------
            case 0x1E: {
                byte[] snd = readRecord(3, popShort(), midiBaseId);
                int at = 0;
                // An empty record spawns nothing. A record cut short inside an entry throws
                // ArrayIndexOutOfBoundsException out of this method.
                int avail = snd.length;
                while (at < avail) {
                    // Each record entry is one id byte offset by 256 (ids 256..511), one signed
                    // byte, two little-endian 16-bit values and a pair count, followed by that
                    // many pairs of one property byte and a little-endian 16-bit value. For
                    // example, id byte 0x05 with value bytes 0x34 0x12 gives sprite id 261 and
                    // value 4660.
                    int i = (snd[at++] & 0xFF) + 256;
                    int t0 = snd[at++];
                    int t1 = ((snd[at++] & 0xFF) + ((snd[at++] & 0xFF) << 8));
                    int t2 = ((snd[at++] & 0xFF) + ((snd[at++] & 0xFF) << 8));

                    short sprite = allocateSprite(i, t0, t1, t2);
                    // Every sprite spawned from a record gets bit 4 set in objFlags.
                    objFlags[sprite] |= 4;
                    // number of <prop, value> pairs for this sprite
                    int count = snd[at++] & 0xFF;
                    for (int n = 0; n < count; n++) {
                        int idx = snd[at++] & 0xFF;
                        int reg = (snd[at++] & 0xFF) + ((snd[at++] & 0xFF) << 8);
                        applyProperty(sprite, idx, reg);
                    }
                }
                break;
            }

            // -------- 0x1F system command --------
            case 0x1F: {
                // The value was pushed last, so it pops before the command type. Unknown types are
                // ignored.
                int value = popShort();
                int cmd_type = popShort();
                switch (cmd_type) {
                    case 0x00: {
                        // Type 0 resets the message and energy timings, type 1 switches screen
                        // mode, and type 2 sets dragCount.
                        firstLaunch = (value == 1);
                        messageTimer2 = 20;
                        delayA = 1500;
                        energyMax = 20;
                        delayB = 1500;
                        break;
                    }
                    case 0x01: {
                        setScreenMode(value);
                        break;
                    }
                    case 0x02: {
                        dragCount = value;
                        needsRedraw = true;
                        break;
                    }
                    default:
                        break;
                }
                return;
            }

            // -------- 0x20 background image commands --------
            case 0x20: {
                short i = popShort();
                switch (i) {
                    // -2 puts back the offsets saved by -1 or by an image load, then returns to
                    // mode 0. A lastRankIndex of -1 means nothing is saved.
                    case -2:
                        backgroundImage = null;
                        if (lastRankIndex >= 0) {
                            offsetX = lastRankIndex;
                            offsetY = lastScoreIndex;
                            repaintNeeded = true;
                            hudDirty = true;
                            nextState = 1;
                            currentState = 10;
                            updateViewport();
                            lastScoreIndex = -1;
                            lastRankIndex = -1;
                        }
                        setScreenMode(0);
                        return;
                    case -1:
                        backgroundImage = null;
                        setScreenMode(2);
                        // Offsets are saved only once, so a second -1 or image load keeps the
                        // first saved values.
                        if (lastRankIndex < 0) {
                            lastRankIndex = offsetX;
                            lastScoreIndex = offsetY;
                            offsetY = 0;
                            offsetX = 0;
                            repaintNeeded = true;
                            hudDirty = true;
                            nextState = 1;
                            currentState = 10;
                            updateViewport();
                            return;
                        }
                        return;
                    default:
                        // Images load only while in state 1. The image index is the operand plus
                        // 7, and index 12 also sets levelStartCount to -1. Mode 4 is entered
                        // either way.
                        if (currentState == 1) {
                            backgroundImage = loadImage(i + 7);
                            dragCount = 0;
                            if (i + 7 == 12) {
                                levelStartCount = -1;
                            }
                            // center an image shorter than the screen
                            if ((backgroundImage != null) && (backgroundImage.getHeight() < screenHeight2)) {
                                // Subtraction binds before the shift: a screen of 208 with an
                                // image of 160 gives 48 >> 1 = 24.
                                dragCount = screenHeight2 - backgroundImage.getHeight() >> 1;
                            }
                            if (lastRankIndex < 0) {
                                lastRankIndex = offsetX;
                                lastScoreIndex = offsetY;
                                offsetY = 0;
                                offsetX = 0;
                                repaintNeeded = true;
                                hudDirty = true;
                                nextState = 1;
                                currentState = 10;
                                updateViewport();
                            }
                        }
                        setScreenMode(4);
                        return;
                }
            }

            // -------- 0x21 result present --------
            case 0x21: {
                pushBool(isResultPresent(resultSlot));
                return;
            }

            // -------- 0x22 confirmation menu --------
            case 0x22: {
                short caseIdx = popShort();
                short eventType = popShort();
                // The string index is 197 + 2*eventType + caseIdx, so eventType 3 with caseIdx 1
                // gives 204. True is pushed only when showSelectionMenu returns 0.
                String s1 = getString(210) + "\\" + getString(197 + (eventType * 2) + caseIdx) + "?";
                pushBool(showSelectionMenu(s1, null, 2, palette[0]) == 0);
                return;
            }

            // -------- 0x23 remove sprites around the current sprite --------
            case 0x23: {
                // The operand is a full width and is halved, so 40 searches 20 each way around the
                // current sprite.
                int radius = popShort() >> 1;
                short spriteX = getProperty(currentSprite, 4);
                short spriteY = getProperty(currentSprite, 5);
                int[] entities = findSpritesInRect(mapId, spriteX - radius, spriteY - radius, spriteX + radius, spriteY + radius,
                        12, true, -1, -1, true);
                for (int i = 0; i < entities.length; i++) {
                    // Marks each found sprite the same way opcode 0x04 does.
                    applyProperty(entities[i], 60, 1000);
                }
                return;
            }

            // -------- 0x24 discard an operand --------
            case 0x24: {
                popShort();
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
        // The last entry of activeTable is skipped here, so that key still translates.
        for (int i = 0; i < activeTable.length - 1; i++) {
            if (keycode == activeTable[i]) return -1;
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
        if (currentState == 22) {
            // Every bound key, the last included, stores 100 plus its index. With duplicate
            // entries, the last match wins.
            for (int i = 0; i < activeTable.length; i++) {
                if (keycode == activeTable[i]) animationTick = 100 + i;
            }
            // Applies only when no bound key matched and no earlier press is still held, since
            // keyReleased resets the value to -1. Fire, up and down then give 0, 1 and 2.
            if (animationTick == -1) {
                int mapped = translateKey(keycode);
                if (mapped == 8) { animationTick = 0; return; }
                if (mapped == 2) { animationTick = 1; return; }
                if (mapped == 3) { animationTick = 2; }
            }
            return;
        }

        // ---- swallow input throttle ----
        if (inputLockFrames > 0) {
            // One press ends the lock and is itself dropped. Repeats and releases stay ignored
            // until that press arrives.
            inputLockFrames = 0;
            return;
        }

        boolean scriptedScreen = currentState == 2 || currentState == 4
                || currentState == 3 || currentState == 5;

        // a bound key during play opens state 21
        if (currentState == 1) {
            // During play, any bound key except the last opens state 21. This check runs before
            // the screen cycling below, so in play the first key reaches the cycling only while
            // state 21 is already pending.
            for (int i = 0; i < activeTable.length - 1; i++) {
                if (keycode == activeTable[i] && currentState != 21 && nextState != 21) {
                    nextState = 21;
                    drawing = true;
                    repaintNow();
                    return;
                }
            }
        }

        if (currentState == 6 || scriptedScreen) {
            boolean unknown = true;
            for (int i = 0; i < activeTable.length - 1; i++) {
                if (keycode == activeTable[i]) unknown = false;
            }
            if (unknown) {
                try {
                    // Unbound keys record their game action; bound keys record 0.
                    animationTick = getGameAction(keycode);
                } catch (Exception ex) {
                }
            } else {
                animationTick = 0;
            }
        }

        int mapped = translateKey(keycode);
        if (mapped == 8 && currentState == 6) {
            nextState = 7;
            return;
        }

        // first and last bound keys cycle through the screens
        if (activeTable.length > 0 && (keycode == activeTable[0] || keycode == activeTable[activeTable.length - 1]) && (currentState == 1 || scriptedScreen)) {
            // From play, either key goes to state 4 when a bonus level exists, otherwise to state
            // 2. In states 2..5, the last key steps 2→3→4→5→2, because (4+1)%5 = 0 is bumped to 1.
            // The first key returns to state 1.
            int screen = currentState - 1;
            if (currentState == 1) {
                screen = bonusLevel > 0 ? 3 : 1;
            } else if (activeTable.length > 0 && keycode == activeTable[activeTable.length - 1]) {
                screen = (screen + 1) % 5;
                if (screen == 0) screen++;
            } else if (activeTable.length > 0 && keycode == activeTable[0]) {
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
            if (currentState != 18) {
                actionPressed = true;
                return;
            }
        }

        boolean unbound = true;
        for (int i = 0; i < activeTable.length - 1; i++) {
            if (mapped == activeTable[i]) unbound = false;
        }
        if (unbound) keyAction = mapped;
        else         keyAction = -1;
    }

    public final void keyRepeated(int keycode) {
        // swallow input throttle: keep eating
        if (inputLockFrames > 0) return;
        if (currentState == 6) animationTick = getGameAction(keycode);
    }

    public final void keyReleased(int keycode) {
        // swallow input throttle: keep eating
        if (inputLockFrames > 0) return;
        // Any release clears both held-key values.
        animationTick = -1;
        keyAction = -1;
    }

    /**
     * Queues the level-start action and reloads the HUD counters from the player sprite. Without
     * showFlag, the queue is not cleared and the action is appended.
     */
    private static void loadLevel(boolean showFlag) {
        if (showFlag) menuIndex = 0;

        enqueueAction(-1, 1, showFlag ? 1 : 4, 3, 1, -1, -1, 0);
        levelTimer = 1;
        hudDirty = true;
        repaintNeeded = true;
        actionPressed = false;

        // Seed the player's counters from the player sprite's properties
        itemsLeft2 = getProperty(playerSprite, 23);
        points = getProperty(playerSprite, 26);
        // Zero counts as unset: points falls back to itemsLeft2, which is written back so later
        // reads agree.
        if (points == 0) {
            points = itemsLeft2;
            storeProperty(playerSprite, 26, points);
        }
        level = getProperty(playerSprite, 24);
        // Masked to an unsigned 16-bit value, so -1 reads as 65535.
        point = getProperty(playerSprite, 30) & 0xFFFF;
        bonusLevel = getProperty(playerSprite, 65);
        // The label is 1-based, so level 0 shows "1".
        levelLabel = String.valueOf(level + 1);
    }

    // ------------------------------------------------------------------
    //  Appends an action to the queue; the first queued action also loads its image,
    //  brings this canvas to the front and starts the queue.
    // ------------------------------------------------------------------

    private static void enqueueAction(int p1, int p2, int p3, int p4, int p5, int p6, int p7, int p8) {
        // When the queue is full, the whole call is dropped, including the switch to state 10.
        if (menuIndex < renderQueueCapacity) {
            // Arguments are stored out of order: p2 goes in mpArray, p3 in queueKinds and p4 in
            // cooldownArray.
            hpArray[menuIndex] = p1;
            queueKinds[menuIndex] = p3;
            mpArray[menuIndex] = p2;
            queueAux[menuIndex] = p6;
            damageArray[menuIndex] = p7;
            costArray[menuIndex] = p8;
            cooldownArray[menuIndex] = p4;
            menuIndex++;

            if (menuIndex == 1) {
                // If loading throws, the assignment never happens and backgroundImage keeps its
                // previous image.
                try { backgroundImage = loadImage(p1); } catch (Exception e) { }

                cooldown = p4;
                actionMode = p2;
                actionPressed = false;
                if (display.getCurrent() != instance) display.setCurrent(instance);
                levelTimer = 1;
                // Kind 0 as the first entry sets paused.
                if (p3 == 0) paused = true;
            }

            nextState = 10;
            currentState = 10;
            // Truncated to a byte, so 300 becomes 44.
            animFrame2 = (byte) p5;
        }
    }
}
