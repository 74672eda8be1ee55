package unnamed;

import com.nokia.mid.sound.Sound;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] EMPTY_INTS = new int[0];
    public static volatile int interactionState = 14;
    public static int currentLevel = -1;
    public static boolean stateFlag;
    public static int tickCount;
    public static int selection = 0;
    public static Image[] tileImages;
    public static int stepSize = 5;
    public static int auxIndex;
    public static int auxValue;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static Image arrowImage;
    public static Sound sound;
    public static int loadProgress = 0;
    public static String[] labels = new String[0];
    public static byte mapId;
    public static byte[] bufferBytes;
    public static int loadedLevel = -1;
    public static boolean[] flags = {false, false};
    public static short[] cellIds;
    public static short[][] spriteData = new short[10][];
    public static int[] activeObjects = EMPTY_INTS;
    public static byte[] objectFlags = new byte[10];
    public static byte[][][][] frameSets;
    public static byte[][] frameData;
    public static int frameDataCount;
    public static int currentSprite;
    public static int[] cursorPos = {0, 0};
    public static short viewWidth;
    public static short viewHeight;
    public static Image[] levelImages;
    public static byte[] tileShapes;
    public static int tileStep;
    public static int viewX;
    public static int viewY;
    public static short mapColumns;
    public static short mapPixelWidth;
    public static short mapPixelHeight;
    public static byte[][] animFrames;
    public static int[] imageWidths;
    public static int[] imageHeights;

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
        int targetX = x;
        int targetY = y;
        int quarterWidth = width >> 2;
        int quarterHeight = height >> 2;
        short direction = directionTo(currentSprite, x, y, false);
        int boxX = x;
        int boxY = y;
        int boxWidth = width;
        int boxHeight = height;
        int halfHeight = height >> 1;
        int bottomY = boxY + halfHeight;
        int left = boxX - (boxWidth >> 1);
        // The own box covers only the lower part of the sprite: with height 30, width is 28,
        // halfHeight 14, bottomY y+14 and top y+7, so the overlap test spans y+7..y+13.
        int top = bottomY - (halfHeight >> 1);
        if (getProperty(self, 41) == 0) {
            int[] candidates;
            // Objects with flag bit 1 test against every active object; others only against
            // objects within 20 pixels of the target.
            if ((objectFlags[self] & 1) != 0) {
                candidates = activeObjects;
            } else {
                candidates = findObjectsInArea(mapId, x - 20, y - 20, x + 20, y + 20, -1, true, -1, -1, true);
            }
            int count = candidates.length;
            for (int n = 0; n < count; n++) {
                int other;
                short[] data;
                if ((other = candidates[n]) != currentSprite && other != getProperty(self, 39) && (data = spriteData[other]) != null && data.length != 0
                        && getProperty(other, 41) <= 0 && getProperty(other, 8) != -1 && getProperty(other, 60) < 0 && getProperty(other, 38) != 1001) {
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
                    if (left + boxWidth - 1 >= otherLeft && left <= otherLeft + otherWidth - 1 && top + (halfHeight >> 1) - 1 >= otherTop
                            && top <= otherTop + otherHeight - 1) {
                        if (shaped == 0) {
                            // A box overlap with a plain object is enough to block.
                            return 133;
                        }
                        // corners of the own box and of the other object's quadrilateral
                        int[] boxXs = {left + 2, left + boxWidth - 4, left + boxWidth - 4, left + 2};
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
                if (targetX - quarterWidth - viewX >= 0 && targetX + quarterWidth - viewX <= viewWidth && targetY - quarterHeight - viewY >= 0 && targetY + quarterHeight - viewY <= viewHeight) {
                    int terrain;
                    if ((terrain = checkTerrain(targetX, targetY, 2, 3, direction)) == 0) {
                        if (getProperty(self, 2) == 1) {
                            // The cursor follows a type 1 object only after its move passed every
                            // check.
                            cursorPos[0] = x;
                            cursorPos[1] = y;
                        }
                        break;
                    }
                    return terrain;
                }
                return 130;
            default:
                {
                    int terrain;
                    if ((terrain = checkTerrain(targetX, targetY, 1, 3, direction)) != 0) {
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
                    if ((rowY = y + ((direction == 0 ? quarterHeight : (int) height) >> 1)) < 0) {
                        rowY = 0;
                    } else if (rowY >= mapPixelHeight) {
                        rowY = mapPixelHeight - tileStep;
                    }
                    int startX;
                    // The horizontal span is a fixed x-6..x+6, whatever the sprite width. When the
                    // end runs past the map, the scan shrinks to a single sample at startX.
                    if ((startX = x - 7 + 1) < 0) {
                        startX = 0;
                    } else if (startX >= mapPixelWidth) {
                        startX = mapPixelWidth - tileStep;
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
                        pointX += tileStep;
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
                        columnX = mapPixelWidth - tileStep;
                    }
                    int startY;
                    // Only the lower part of the sprite is scanned. With height 32 this is
                    // y+8..y+15.
                    if ((startY = y + quarterHeight) < 0) {
                        startY = 0;
                    } else if (startY >= mapPixelHeight) {
                        startY = mapPixelHeight - tileStep;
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
                        pointY += tileStep;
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
        int tile = tileIndexAt(cell, x >> 4, y >> 4);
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

    private static void loadLevel(int levelId, int variant) {
        // The interaction state is restored after loading, whatever the loaders did with it.
        int savedState = interactionState;
        loadAnimFrames(variant);
        loadFrameSets(variant);
        loadProgress = 60;
        showProgress();
        loadImages();
        loadObjects(70, 80);
        loadMap(80, 95);
        // Level images are kept only when the same level is reloaded.
        if (levelId != loadedLevel) {
            levelImages = null;
        }
        applyLevelData(readEntry(9, 0, variant), false);
        loadProgress = 100;
        showProgress();
        // Only variant 0 closes the archive here.
        if (variant == 0) {
            closeArchive();
        }
        interactionState = savedState;
    }

    private static void loadAnimFrames(int variant) {
        openArchive(5);
        int count;
        animFrames = new byte[count = entryCount(5)][];
        for (int n = 0; n < count; n++) {
            animFrames[n] = readEntry(5, n, variant);
        }
        closeArchive();
    }

    private static void loadFrameSets(int variant) {
        openArchive(0);
        byte[] data = readEntry(0, 0, variant);
        int count = entryCount(0);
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
            frameData[n] = readEntry(0, n + 1, variant);
        }
        closeArchive();
    }

    private static void loadImages() {
        openArchive(1);
        tileImages = new Image[entryCount(1)];
        imageWidths = new int[tileImages.length];
        imageHeights = new int[tileImages.length];
        for (int n = 0; n < tileImages.length; n++) {
            // Images are always read with variant 0. A null image leaves its width and height at
            // 0.
            tileImages[n] = createImage(readEntry(1, n, 0));
            if (tileImages[n] != null) {
                imageWidths[n] = tileImages[n].getWidth();
                imageHeights[n] = tileImages[n].getHeight();
            }
        }
        closeArchive();
    }
}
