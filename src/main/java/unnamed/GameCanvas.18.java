package unnamed;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * All state lives in static fields. The drawing routines paint through the shared graphics field,
 * which must be set before they run.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ────────────────────────────────────────────────────────────────────────────
    // STATIC FIELDS
    // ────────────────────────────────────────────────────────────────────────────

    /** Shared empty int array (avoids repeated allocation of new int[0]). */
    public static final int[] EMPTY_INTS = new int[0];

    /** Palette of seven colours. */
    public static final int[] palette = {
        16777215, 16776037, 16417529, 2424014,
        5569620, 5307640, 16274512
    };

    /**
     * volatile, so a write by one thread is visible to any other thread reading the state.
     */
    public static volatile int gameState = 14; // current game state
    public static int lastState = -1;
    public static int nextState = -1;
    public static int frameCounter = 0;
    public static int margin = 10;
    public static boolean needsRedraw = false;
    public static boolean repaintNeeded = false;
    public static int levelIndex = 0;
    public static int score = 0;
    public static int clipY2 = 0;
    public static int timer = 0;
    public static int cameraX2 = 0;
    public static boolean active = false;
    public static Image backgroundImage = null;
    public static int selected = -1;
    public static int menuIndex = 0;
    public static int animFrame2 = 0;
    public static int cameraX3 = 0;
    public static int effectY = 0;
    public static int ammo = 0;
    public static int cameraY2 = 0;
    public static int cooldown = 0;
    public static int messageTimer2 = 0;
    public static int cameraY3 = 0;
    public static int cursorX3 = 0;
    public static int cursorY3 = 0;
    public static int lastY = 0;
    public static short selectedCell = -1;
    public static int focusedSlot = -1;
    public static int hoverIndex = -1;
    /** ARGB colour of the menu panel background. */
    public static int hudColor = 0xA0000000;
    public static Image titleImage = null;
    public static int resourceCount = 0;
    public static long lastFrameTime = 0L;
    public static int animFrame = 0;
    public static int focusIndex = -1;
    public static int[] menuLayout = null;
    public static int[] menuActions = null;
    public static boolean hudDirty = false;
    public static boolean isSoundOn = false;
    /** Menu mode: 0 or 1, selects which menu buildMenu() builds. */
    public static int menuMode = 0;
    public static boolean isFullscreen = false;
    public static boolean isRepainting = false;
    public static boolean hintsEnabled = false;
    public static boolean cheatEnabled = false;
    public static int difficulty2 = 0;
    public static int offsetX = 0;
    public static int offsetY = 0;
    /** Width of the widest settings menu label; measured once when still 0. */
    public static int energy = 0;
    /** Vertical position of the text drawn by renderGame() while positive. */
    public static int delayB   = 0;
    public static char[] textChars = null;
    public static int[] fontWidths = null;
    public static int alphaMax = 255;
    public static int largeFontSize = 8;
    public static int effectVolume = 100;
    public static String midiMimeType = "audio/midi";
    public static int expOffset = 0;
    public static int[] currentLayout = null;
    public static int[] creditsLayout = null;
    public static char[] currentText = null;
    public static char[] creditsText = null;
    public static int lineHeight = 0;
    public static Font[] fonts = null;
    public static int[] fontColors = null;
    public static Sound sound = null;
    public static Player musicPlayer = null;

    /** Progress shown on the loading screen, in percent. */
    public static int loadProgress = 0;

    /** Image resource paths, indexed by the id passed to loadImage(). */
    public static final String[] imagePaths = {
        "/txt.jpg",    "/nos.png",    "/vel.jpg",   "/txt.jpg",   "/txt.jpg",
        "/backgr.jpg", "/frame.jpg",  "/ara1.jpg",  "/ara2.jpg",  "/elr1.jpg",
        "/elr2.jpg",   "/and.jpg",    "/out.jpg"
    };

    public static String[] labels = new String[0];

    public static int spriteCapacity = 10;
    public static int screenHeight2 = 0;
    public static int screenWidth = 0;
    public static long[] spriteTimes = new long[10];

    public static int cameraX = 0;
    public static int cameraY = 0;

    public static int mapFlags  = 0;
    public static int mapCount = 0;

    public static int screenMode = 0;
    public static Image blankImage = null;

    public static Graphics graphics = null;

    public static int anchorFlags = 20;

    public static int effectCount   = 0;

    /** Effect slots, four shorts per slot. */
    public static short[] effects = new short[240];

    public static boolean firstLaunch    = true;
    public static boolean busy             = false;
    public static boolean isSoundEnabled     = true;
    public static boolean isMusicEnabled     = true;
    public static boolean hasSave      = false;

    /**
     * After buildMenu() its length equals the number of items in the current menu.
     */
    public static byte[] byteSentinels;

    public static boolean forceMenu     = false;
    public static boolean gameOver     = false;
    public static boolean hasSaveFlag  = false;

    /**
     * Records the image's size and centred position, or the full screen when
     * there is no image.
     */
    private static Image centerImage(Image image) {
        if (image == null) {
            effectY = 0;
            cameraX3 = 0;
            ammo  = screenWidth;
            cameraY2 = screenHeight2;
        } else {
            ammo  = image.getWidth();
            cameraY2 = image.getHeight();
            // Centre offset. A 128 px image on a 176 px screen gives 24. The value is negative
            // when the image is larger than the screen.
            cameraX3 = (screenWidth - ammo) >> 1;
            effectY = (screenHeight2 - cameraY2) >> 1;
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
        if (backgroundImage != null && id == selected && id != -1) {
            selected = id;
            return centerImage(backgroundImage);
        }

        // Free the previous image.
        backgroundImage = null;
        collectGarbage();

        int previousId = selected;
        selected = id;

        // -1: use the off-screen image, rendering it first if needed.
        if (id == -1) {
            if (blankImage == null || needsRedraw) {
                try {
                    renderFrame(-1);
                } catch (Exception ignored) {
                    return centerImage(Image.createImage(1, 1));
                }
            }
            return centerImage(blankImage);
        }

        // Load the image from imagePaths[id].
        Image image;
        try {
            collectGarbage();
            if (imagePaths[id] == null) {
                // A null path yields null with full-screen bounds recorded by centerImage.
                return centerImage((Image) null);
            }
            image = Image.createImage(imagePaths[id]);
        } catch (Exception ex) {
            // Fall back to the previous slot if the requested one is missing.
            try {
                // If previousId is -1 or out of range, this throws too and falls through to a 1x1
                // placeholder. The method never returns null except when the path entry is null.
                selected = previousId;
                image = Image.createImage(imagePaths[previousId]);
                selected = previousId;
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
     * Draws the game scene when active, then the overlay for the current panel
     * state, then the current text box.
     */
    private static void renderGame(int x, int y) {
        Graphics gfx = graphics;

        if (active) {
            // Game is running -- draw the scene layer by layer.
            if (gameState == 6) {
                // In state 6 the clip is widened before and after the scene, measured from
                // whatever origin is current at that point.
                gfx.setClip(0, 0, 1000, 1000);
            }
            // translate() is relative, so the current translation is subtracted to place the
            // origin at absolute (mapFlags + offsetX, mapCount + offsetY). The next translate
            // brings it back to (0, 0).
            gfx.translate(mapFlags - gfx.getTranslateX() + offsetX,
                          mapCount  - gfx.getTranslateY() + offsetY);
            drawFrame(true);
            gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
            drawOverlay();

            if (focusIndex >= 0) {
                drawRings();
            }

            if (firstLaunch && delayB > 0) {
                // Font colour 0 is changed only for this text box and restored afterwards, so
                // later text keeps its colour.
                int savedColor = fontColors[0];
                setFontColor(0, 16760832);
                drawTextBox(screenWidth >> 1, delayB, 6307872, 25, textChars, fontWidths, true, false, false);
                setFontColor(0, savedColor);
            }
            repaintNeeded = true;
            if (gameState == 6) {
                gfx.setClip(0, 0, 1000, 1000);
            }
        }

        // Draw the overlay panel for the current state.
        switch (cameraX2) {

            case 2:
            case 3:
            case 4:
                hudDirty = true;
                drawScreen(x, y, cameraX2);
                break;

            case 5: // keeps the current text, layout and clip around drawScreen
                hudDirty = true;
                hoverIndex = -1;
                focusedSlot = -1;
                // drawScreen may replace the current text, layout and clip. All three are
                // restored, so the text box at the end still draws the previous text.
                // currentLayout must be non-null here.
                char[] savedText5 = currentText;
                int[]  savedLayout5 = currentLayout;
                int[]  clip5 = saveClipState(gfx);
                drawScreen(x, y, cameraX2);
                restoreClipState(gfx, clip5);
                currentText   = savedText5;
                currentLayout = savedLayout5;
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
        drawTextBox(score, clipY2, lineHeight, timer, currentText, currentLayout, false, false, false);
    }

    /**
     * Paints black bars over the borders left by offsetX/offsetY unless the
     * current clip lies wholly inside the play area.
     */
    private static void clearOffscreen() {
        Graphics gfx = graphics;
        if (screenMode != 0) {
            return;
        }
        if (offsetX == 0 && offsetY == 0) {
            return;
        }
        int translateX = gfx.getTranslateX();
        int translateY = gfx.getTranslateY();
        int[] clip;
        // Clip edges are converted to screen coordinates by subtracting the translation. The bars
        // are skipped only when the clip lies strictly inside the border.
        if ((clip = saveClipState(gfx))[0] - translateX > offsetX
                && clip[1] - translateY > offsetY
                && clip[0] + clip[2] - translateX < screenWidth - offsetX
                && clip[1] + clip[3] - translateY < screenHeight2 - offsetY) {
            return;
        }

        // Clip reaches the borders -- fill them over the whole screen.
        gfx.setColor(0);
        // The clip is set in translated coordinates so that it covers the absolute screen.
        // Example: offsetY 8 on a 208 px screen fills rows 0-7 and 200-207.
        gfx.setClip(-translateX, -translateY, screenWidth, screenHeight2);
        if (offsetY > 0) {
            gfx.fillRect(-translateX, -translateY, screenWidth, offsetY);
            gfx.fillRect(-translateX, -translateY + screenHeight2 - offsetY, screenWidth, offsetY);
        }
        if (offsetX > 0) {
            gfx.fillRect(-translateX, -translateY, offsetX, screenHeight2);
            gfx.fillRect(-translateX + screenWidth - offsetX, -translateY, offsetX, screenHeight2);
        }
        restoreClipState(gfx, clip);
    }

    /**
     * Paints the background, then either the state's panel, the loading screen,
     * or (for cooldown 7 and state 6) the game through renderGame().
     */
    private static void renderScreen(int x, int y) {
        Graphics gfx = graphics;

        // Cooldown values 1, 8 and 7 only take effect in state 10. Every other state resets it
        // here.
        if (gameState != 10) {
            cooldown = -1;
        }

        if (backgroundImage != null) {
            // Identity check: the off-screen image is replaced by drawing the frame directly at
            // the map origin.
            if (backgroundImage == blankImage) {
                // Off-screen image: draw the frame directly instead.
                int[] clip = saveClipState(gfx);
                gfx.translate(mapFlags - gfx.getTranslateX() + offsetX,
                              mapCount  - gfx.getTranslateY() + offsetY);
                drawFrame(false);
                gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
                restoreClipState(gfx, clip);
            } else {
                // Fill black then draw the background image.
                gfx.setColor(0);
                gfx.fillRect(0, 0, screenWidth, screenHeight2);
                gfx.drawImage(backgroundImage, x, y, anchorFlags);
            }
        }

        // Cooldown 7 or state 6 skips the panels and falls through to renderGame().
        if (cooldown != 7 && gameState != 6) {

            if (gameState == 2 || gameState == 4 || gameState == 3 || gameState == 5) {
                if (hudDirty) {
                    drawScreen(x, y, gameState);
                }
                // States 2-5 repaint their panel only while hudDirty is set, but return either
                // way.
                return;
            }
            else if ((cooldown == 1 || cooldown == 8 || gameState == 11 || gameState == 0) && currentText != null) {
                // Loading screen: three bordered panels, a two-sided segmented
                // progress bar with its percentage, and a text block below.
                int accent = 16760832;
                int track = 6307872;
                int bg = -11913446;
                gfx.translate(-gfx.getTranslateX(), -gfx.getTranslateY());
                setFontColor(3, -1);

                // Background fill
                gfx.setColor(bg);
                gfx.fillRect(0, 0, screenWidth, screenHeight2);

                // Panel borders
                gfx.setColor(-256);
                gfx.drawRect(2, 2, screenWidth - 5, 50);
                gfx.drawRect(2, 54, screenWidth - 5, 35);
                gfx.drawRect(2, 91, screenWidth - 5, screenHeight2 - 94);
                gfx.setColor(accent);
                gfx.drawRect(1, 1, screenWidth - 3, 52);
                gfx.drawRect(1, 53, screenWidth - 3, 37);
                gfx.drawRect(1, 90, screenWidth - 3, screenHeight2 - 92);
                setFontColor(currentLayout[12], -1);
                drawTextBox(screenWidth >> 1, 27, bg, 41, currentText, currentLayout, true, false, false);

                // Progress bar geometry
                Font font = Font.getFont(64, 1, largeFontSize);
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
                Font font1 = Font.getFont(64, 1, largeFontSize);
                gfx.setFont(font1);
                int textW = font1.stringWidth(percentText);
                gfx.drawString(percentText, screenWidth - textW >> 1, 66 + expOffset, anchorFlags);

                // -- Text block below the bar --
                int tickColor = loadProgress >= 75 && resourceCount <= 2000 ? accent : -1;
                if (loadProgress >= 75 && resourceCount <= 2000 && isSoundOn) {
                    // Rebuild the three-line text; only the line whose index is 1 gets a string.
                    int idx = animFrame >> 4;
                    // Cleared at once so the text is rebuilt only once per time isSoundOn is set,
                    // not on every frame.
                    isSoundOn = false;
                    String prefix = "";

                    // ── Line 1
                    String line1;
                    if (idx == 1) {
                        line1 = new StringBuffer().append("- ")
                                .append(getString(264 + ((animFrame & 15) << 2) + idx))
                                .toString();
                    } else {
                        line1 = new StringBuffer().append(prefix).append(" ").toString();
                    }
                    String line2;
                    // Tall screens without a save get a doubled separator between lines.
                    if (screenHeight2 >= 170 && !hasSave) {
                        line2 = new StringBuffer().append(line1).append("\\ \\").toString();
                    } else {
                        line2 = new StringBuffer().append(line1).append("\\").toString();
                    }
                    // The running line index wraps from 3 back to 1. Only the line whose index is
                    // 1 receives a string, and the others get a single space.
                    int next = (idx == 3) ? 1 : idx + 1;

                    // ── Line 2
                    String line3;
                    if (next == 1) {
                        line3 = new StringBuffer().append(line2).append("- ")
                                .append(getString(264 + ((animFrame & 15) << 2) + next))
                                .toString();
                    } else {
                        line3 = new StringBuffer().append(line2).append(" ").toString();
                    }
                    String line4;
                    if (screenHeight2 >= 170 && !hasSave) {
                        line4 = new StringBuffer().append(line3).append("\\ \\").toString();
                    } else {
                        line4 = new StringBuffer().append(line3).append("\\").toString();
                    }
                    next = (next == 3) ? 1 : next + 1;

                    // ── Line 3
                    String line5;
                    if (next == 1) {
                        line5 = new StringBuffer().append(line4).append("- ")
                                .append(getString(264 + ((animFrame & 15) << 2) + next))
                                .toString();
                    } else {
                        line5 = new StringBuffer().append(line4).append(" ").toString();
                    }
                    creditsText = line5.toCharArray();
                    // Wrapped to the screen less a 5 px margin on each side.
                    creditsLayout = wrapText(creditsText, (char) 0, screenWidth - 10, screenHeight2 - 10, 3);
                }
                setFontColor(3, tickColor);
                drawTextBox(5, 90 + (screenHeight2 - 90 >> 1), bg, 32, creditsText, creditsLayout, true, false, false);

                // Count resourceCount down by the elapsed wall-clock time.
                long now = System.currentTimeMillis();
                // Counts down by the milliseconds since the previous loading-screen frame. It only
                // advances while this panel is being drawn.
                resourceCount = (int)((long) resourceCount - (now - lastFrameTime));
                lastFrameTime = now;
            }
            return;
        }
        renderGame(x, y);
    }

    /** Clear every effect slot and reset the effect count. */
    private static void clearSprites() {
        // effectCount is tested on every pass, so nothing is cleared when it is already 0. Only
        // the first short of each of the 15 slots is reset.
        for (int index = 0; effectCount > 0 && index < 15;
                index++) {
            effects[index << 2] = -1;
        }
        effectCount = 0;
    }

    /** Draws the icon row of every active effect slot. */
    private static void updateSprites() {
        if (firstLaunch) {
            for (int slot = 0; slot < 15; slot++) {
                if (effects[slot << 2] > 0) {
                    int packed;
                    // The stored value is offset by 1 so that 0 and -1 mean an unused slot. After
                    // subtracting 1, bit 10 and above give the direction and the low 8 bits the
                    // magnitude. Bits 8-9 are ignored. Example: 1029 gives packed 1028, direction
                    // 1, drawn as -4.
                    int direction = (packed = effects[slot << 2] - 1) >> 10;
                    int magnitude = packed & 255;
                    short slot2;
                    short cellX;
                    // The index in the third short must lie in 0..spriteCapacity inclusive and
                    // have a non-negative property 4, or the slot is skipped.
                    if ((slot2 = effects[(slot << 2) + 2]) >= 0 && slot2 <= spriteCapacity
                            && (cellX = getProperty(slot2, 4)) >= 0) {
                        drawIconRow(cellX - cameraX,
                                  effects[(slot << 2) + 3] - cameraY + offsetY, 0,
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
        directGraphics.setARGBColor(hudColor);
        int width;
        if (menuMode == 1) {
            width = 0 + energy;
        } else {
            width = 0 + (menuLayout[5] + 4);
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
        gfx.fillRect(left - 2, ((screenHeight2 - menuLayout[6]) >> 1) - 2, width + 4,
                menuLayout[6] + 4);
        setFontColor(0, 16777215);
        drawScrollableList(left, (screenHeight2 - menuLayout[6]) >> 1, 0, currentText,
                menuLayout, false, false, true);
    }

    private static void stopMusic() {
        try {
            // A null player throws and is swallowed here. musicPlayer is cleared only when stop()
            // succeeds.
            musicPlayer.stop();
            musicPlayer = null;
            return;
        } catch (Exception e) {
            return;
        }
    }

    /** Stops the current sound and, if enabled, plays the menu MIDI track. */
    private static void playMusic() {
        try {
            if (sound != null) {
                sound.stop();
            }
            sound = null;
            // Music plays only while isFullscreen is set. Any failure leaves musicPlayer
            // unchanged, although the previous sound has already been stopped and dropped.
            if (isFullscreen) {
                ByteArrayInputStream is = new ByteArrayInputStream(readResource("/menu.mid"));
                Player player = Manager.createPlayer(is, midiMimeType);
                player.prefetch();
                player.realize();
                VolumeControl control = (VolumeControl) ((Controllable) player).getControl("VolumeControl");
                control.setLevel(effectVolume);
                // Loop count 1 plays the track once.
                player.setLoopCount(1);
                player.start();
                musicPlayer = player;
            }
        } catch (Exception ignored) {
            return;
        }
    }

    /** Builds the text, actions and layout of the current menu. */
    private static void buildMenu() {
        // Release previous menu resources.
        if (menuLayout != null) {
            byteSentinels = null;
            menuLayout = null;
            currentText = null;
        }

        int optionIndex = 0;
        String optionText = "";
        if (menuActions == null) {
            // Allocated once with 8 entries. Mode 0 adds at most 6 items and mode 1 at most 7.
            menuActions = new int[8];
        }

        // One byte per menu item, kept in byteSentinels.
        byte[] sentinels = new byte[11];

        switch (menuMode) {

            case 0:
                // Reads as (!gameOver && hasSaveFlag && (!isSoundEnabled || isMusicEnabled)) ||
                // forceMenu. When false, every later item shifts up one slot.
                if (!gameOver && hasSaveFlag && (!isSoundEnabled || isMusicEnabled) || forceMenu) {
                    String label = getString(215);
                    optionText = new StringBuffer().append(optionText).append(label).append("|").toString();
                    sentinels[0] = 13;
                    optionIndex++;
                    menuActions[0] = 11;
                }
                String label1 = getString(220);
                String newText1 = new StringBuffer().append(optionText).append(label1).toString();
                sentinels[optionIndex] = 8;
                menuActions[optionIndex] = 12;
                optionIndex++;
                String label2 = getString(222);
                String newText2 = new StringBuffer().append(newText1).append("|").append(label2).toString();
                sentinels[optionIndex] = 21;
                menuActions[optionIndex] = 13;
                optionIndex++;
                String label3 = getString(217);
                String newText3 = new StringBuffer().append(newText2).append("|").append(label3).toString();
                sentinels[optionIndex] = 15;
                menuActions[optionIndex] = 14;
                optionIndex++;
                String label4 = getString(211);
                String newText4 = new StringBuffer().append(newText3).append("|").append(label4).toString();
                sentinels[optionIndex] = 17;
                menuActions[optionIndex] = 15;
                optionIndex++;
                String label5 = getString(216);
                String newText5 = new StringBuffer().append(newText4).append("|").append(label5).toString();
                sentinels[optionIndex] = 12;
                menuActions[optionIndex] = 16;
                optionIndex++;
                optionText = new StringBuffer().append(newText5).toString();
                break;
            case 1:
                // Width of the widest label, measured the first time only.
                if (energy == 0) {
                    Font font;
                    energy = (font = fonts[0]).stringWidth(getString(224));
                    energy = Math.max(energy, font.stringWidth(getString(223)));
                    energy = Math.max(energy, font.stringWidth(getString(229)));
                    energy = Math.max(energy, font.stringWidth(getString(228)));
                    energy = Math.max(energy, font.stringWidth(getString(213)));
                    energy = Math.max(energy, font.stringWidth(getString(214)));
                    energy = Math.max(energy, font.stringWidth(getString(225)));
                    energy = Math.max(energy, font.stringWidth(getString(226)));
                    energy = Math.max(energy, font.stringWidth(getString(227)));
                    energy = Math.max(energy, font.stringWidth(new StringBuffer()
                            .append(getString(221)).append(" 16").toString()));
                }
                boolean isFirstMenuItem = true;
                // Bits 1, 2, 4 and 8 of alphaMax each enable one optional item. The default of 255
                // enables all of them.
                if ((alphaMax & 1) > 0) {
                    String label6;
                    if (isFullscreen) {
                        label6 = getString(224);
                    } else {
                        label6 = getString(223);
                    }
                    optionText = new StringBuffer().append(optionText).append(label6).toString();
                    sentinels[0] = 21;
                    optionIndex++;
                    menuActions[0] = 21;
                    isFirstMenuItem = false;
                }
                if ((alphaMax & 2) > 0) {
                    String label7;
                    if (hintsEnabled) {
                        label7 = getString(229);
                    } else {
                        label7 = getString(228);
                    }
                    optionText = new StringBuffer().append(optionText)
                            .append(isFirstMenuItem ? "" : "|").append(label7).toString();
                    sentinels[optionIndex] = 21;
                    menuActions[optionIndex] = 22;
                    optionIndex++;
                    isFirstMenuItem = false;
                }
                if ((alphaMax & 4) > 0) {
                    String label8;
                    if (isRepainting) {
                        label8 = getString(213);
                    } else {
                        label8 = getString(214);
                    }
                    optionText = new StringBuffer().append(optionText)
                            .append(isFirstMenuItem ? "" : "|").append(label8).toString();
                    sentinels[optionIndex] = 21;
                    menuActions[optionIndex] = 23;
                    optionIndex++;
                    isFirstMenuItem = false;
                }
                String label9;
                if (difficulty2 == 0) {
                    label9 = getString(227);
                } else if (difficulty2 == 1) {
                    label9 = getString(226);
                } else {
                    label9 = getString(225);
                }
                String newText9 = new StringBuffer().append(optionText)
                        .append(isFirstMenuItem ? "" : "|").append(label9).toString();
                sentinels[optionIndex] = 21;
                menuActions[optionIndex] = 24;
                optionIndex++;
                String label10 = getString(221);
                String prefix10 = new StringBuffer().append(label10).append(" ").toString();
                String suffix10;
                // offsetY 0 shows "Max". offsetY 32-39 shows "Min". Other values show -(offsetY >>
                // 3), so 16 gives -2.
                if (offsetY == 0) {
                    suffix10 = new StringBuffer().append(prefix10).append("Max").toString();
                } else if (offsetY >> 3 == 4) {
                    suffix10 = new StringBuffer().append(prefix10).append("Min").toString();
                } else {
                    suffix10 = new StringBuffer().append(prefix10).append("")
                            .append(-(offsetY >> 3)).toString();
                }
                String newText10 = new StringBuffer().append(newText9)
                        .append("|").append(suffix10).toString();
                sentinels[optionIndex] = 21;
                menuActions[optionIndex] = 25;
                optionIndex++;
                if ((alphaMax & 8) > 0) {
                    String cheatLabel;
                    if (cheatEnabled) {
                        cheatLabel = "Cheat On";
                    } else {
                        cheatLabel = "Cheat Off";
                    }
                    newText10 = new StringBuffer().append(newText10)
                            .append("|").append(cheatLabel).toString();
                    sentinels[optionIndex] = 21;
                    menuActions[optionIndex] = 26;
                    optionIndex++;
                }
                String label11 = getString(212);
                String newText11 = new StringBuffer().append(newText10)
                        .append("|").append(label11).toString();
                sentinels[optionIndex] = 21;
                menuActions[optionIndex] = 29;
                optionIndex++;
                optionText = new StringBuffer().append(newText11).toString();
                break;
            default:
                break;
        }

        // Wrap the menu text into the layout array.
        currentText = optionText.toCharArray();
        // Items are wrapped at half the screen width, with a height of one line per item plus 1,
        // capped at the screen height.
        menuLayout = wrapText(currentText, '|', screenWidth >> 1,
                Math.min(1 + optionIndex * fontLineHeight(0), screenHeight2), 0);
        // Number of rows that fit on the screen.
        menuLayout[2] = Math.min(optionIndex * fontLineHeight(0), screenHeight2) / fontLineHeight(0);
        // Trimmed so byteSentinels has exactly one byte per built item.
        byteSentinels = (byte[]) (byte[]) resizeArray((Object) sentinels, optionIndex);

        // Load the menu background if no image is loaded.
        if (backgroundImage == null) {
            // The result of loadImage() is stored here because loadImage itself leaves
            // backgroundImage unset.
            backgroundImage = loadImage(2);
        }
    }
}
