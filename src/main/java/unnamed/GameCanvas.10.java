package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    private static final int SPRITE_HEADER_SIZE = 12;
    private static final int COMMAND_RESOLVE_SLOT_FORMULA = 1001;
    private static final int SLOT_CONDITION_REQ = 236;
    private static final int INITIAL_HEALTH_BAR_SLOTS = 10;
    private static final int HEALTH_BAR_FOREGROUND_WIDTH = 24;
    private static final int HEALTH_BAR_DRAW_HEIGHT = 5;
    private static final int HEALTH_BAR_FOREGROUND_HEIGHT = 4;
    private static final int HEALTH_BAR_X_OFFSET = 12;
    private static final int OBJECT_ID_MASK = 65535;
    private static final int MAX_EFFECTS = 15;
    public static final int[] EMPTY_INTS = new int[0];
    public static final int[] palette = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};
    public static int nextState = -1;
    public static int state = 0;
    public static int frameDelay = 10;
    public static int screenWidth;
    public static int screenHeight;
    public static int keyState;
    public static int pressedKeys = 0;
    public static int menuItemCount = 5;
    public static int menuIndex = 0;
    public static int frameCount;
    public static Image offscreenImage;
    public static int targetSpriteId = -1;
    public static int offsetX;
    public static String[] texts = new String[0];
    public static long framesCaptured;
    public static GameCanvas instance;
    public static byte mapId;
    public static short[] cellIds;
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
    public static int currentSprite;
    public static int playerSpriteId;
    public static int cachedIndex = -1;
    public static short[] cachedObject;
    public static int cameraX;
    public static int cameraY;
    public static int scrollX;
    public static int scrollY;
    public static Graphics graphics;
    public static int frameWidth;
    public static int frameHeight;
    public static Image[] tileImages2;
    public static long[] imageTimes;
    public static int imageCount;
    public static int[] healthBars = new int[20];
    public static int barCount = 0;
    public static int effectCount;
    public static short[] effects = new short[240];

    private static int adjustSlot(int spriteId, int slot, int delta) {
        short[] row = spriteData[spriteId];
        // A sprite without a row returns -1 and nothing changes.
        if (row == null || row.length == 0) {
            return -1;
        }
        // When this sprite is the cached one, the cached copy gets the same clamped change. A slot
        // beyond the cached copy drops the cache instead.
        if (cachedIndex == spriteId) {
            if (cachedObject.length > slot) {
                int cachedValue = delta + cachedObject[slot];

                if (cachedValue > Short.MAX_VALUE) {
                    cachedValue = Short.MAX_VALUE;
                } else if (cachedValue < Short.MIN_VALUE) {
                    cachedValue = Short.MIN_VALUE;
                }

                cachedObject[slot] = (short) cachedValue;
            } else {
                cachedObject = null;
                cachedIndex = -1;
            }
        }

        if (slot < SPRITE_HEADER_SIZE) {
            row[slot] += (short) delta;
            return row[slot];
        }

        // Slot 12 maps to index 1 of the row type's slot map, because index 0 holds the count of
        // places handed out.
        int extraIndex = slot - SPRITE_HEADER_SIZE + 1;
        short rowType = row[1];
        byte[] slotMap;
        if ((slotMap = byteRows[rowType]).length <= extraIndex) {
            byteRows[rowType] = slotMap = (byte[]) resizeArray(byteRows[rowType], extraIndex + 1);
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

            // New cells start at -1, so the first adjustment of a fresh extra slot by 5 yields 4.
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

    private static void setSpriteFrame(int spriteId, int value) {
        // Nothing happens unless property 17 actually changes.
        if (getProperty(spriteId, 17) != value) {
            storeProperty(spriteId, 17, value);
            short type = getProperty(spriteId, 8);
            short grp = getProperty(spriteId, 37);
            byte[][] frames;
            // An unknown type (-1) or an out-of-range group leaves no frame data, so every odd
            // frame falls back.
            if (type != -1 && tileData2.length > type && tileData2[type].length > grp && grp >= 0) {
                frames = tileData2[type][grp];
            } else {
                frames = null;
            }
            // an odd frame without data falls back to 6 (for 5 and 7) or 2
            if ((value & 1) == 1 && (frames == null || frames.length <= value || frames[value] == null || frames[value].length == 0)) {
                setAttribute(spriteId, 18, value != 7 && value != 5 ? 2 : 6);
            } else {
                // Even frames, and odd frames with data, are stored as given.
                setAttribute(spriteId, 18, value);
            }
        }
    }

    /**
     * Returns the ids of sprites whose property 3 equals extraFlag and whose box touches the
     * inclusive rect, trimmed to the match count. With findAll false it stops at the first match.
     * propIndex -1 skips the property test; otherwise equalQ picks equal or unequal to propVal.
     */
    private static int[] findSpritesInRect(int extraFlag, int x1, int y1, int x2, int y2, int flags, boolean findAll, int propIndex, int propVal, boolean equalQ) {
        int bufSize = 20;
        int[] idBuf = new int[bufSize];
        int idCount = 0;
        int bucketCount = layerFlags.length;
        // a rect that fits inside the view only needs the visible objects
        boolean narrowRect = flags != 1
                && x1 >= scrollX && y1 >= scrollY
                && x2 - x1 + 1 <= frameWidth && y2 - y1 + 1 <= frameHeight;

        // walk the object layers
        for (int bucketIdx = 0; bucketIdx < bucketCount; ++bucketIdx) {
            if (narrowRect || (layerFlags[bucketIdx] & flags) != 0 && intRows[bucketIdx] != null) {
                int[] ids = narrowRect ? activeObjects : intRows[bucketIdx];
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
                            && getProperty(spriteId, 38) != COMMAND_RESOLVE_SLOT_FORMULA
                            && getProperty(spriteId, 60) == -1
                            && ((spriteFlags & 0xc) == 0 || getProperty(spriteId, 26) >= 0)
                            && getProperty(spriteId, 29) < 100
                            && (flags != -1 || spriteId != currentSprite)) {
                        // get other sprite params
                        short spriteType = getProperty(spriteId, 3);
                        short spriteWidth = getProperty(spriteId, 6);
                        short spriteHeight = getProperty(spriteId, 7);
                        int spriteLeft = getProperty(spriteId, 4) - (spriteWidth >> 1);
                        int spriteTop = getProperty(spriteId, 5) - (spriteHeight >> 1);
                        if (extraFlag == spriteType && x1 <= spriteLeft + spriteWidth && x2 >= spriteLeft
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
        int[] activeList = new int[capacity];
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
            boolean isActive = getProperty(id, 3) == mapId
                    && centerX + halfWidth > scrollX && centerX - halfWidth < scrollX + frameWidth
                    && centerY + halfHeight > scrollY && centerY - halfHeight < scrollY + frameHeight;
            // Bit 0 of flags3 marks a sprite visible; the other bits are kept.
            flags3[id] = (byte) ((flags3[id] & ~0x1) | (isActive ? 1 : 0));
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
                if (imageIndex < 0 || imageIndex >= imageCount) {
                    continue;
                }

                if (tileImages2[imageIndex] == null) {
                    ensureImage(imageIndex);
                } else {
                    // An image that is already loaded has its last-use time set to framesCaptured;
                    // a missing one is loaded.
                    imageTimes[imageIndex] = framesCaptured;
                }
            }
        }
    }

    private static void sortVisibleSprites(boolean forceAll) {
        int[] activeObjects = GameCanvas.activeObjects;
        byte[] flags3 = GameCanvas.flags3;
        short[][] images = spriteData;
        int initialObjectCount = objectCount;
        boolean needsRefresh = false;

        boolean repeat;
        do {
            repeat = false;

            for (int pos = 1; pos < initialObjectCount; ++pos) {
                int aIndex = activeObjects[pos - 1];
                int bIndex = activeObjects[pos];
                // Sprites with no row, or not marked visible in bit 0 of flags3, take key 10000 so
                // they sink to the end. Finding a hidden one forces repeated passes and a recount
                // afterwards.
                short aY = 10000;
                if (images[aIndex] != null) {
                    if ((flags3[aIndex] & 1) == 0) {
                        forceAll = true;
                        needsRefresh = true;
                        aY = 10000;
                    } else {
                        aY = getProperty(aIndex, 11);
                        // The -100 key applies only when property 41 is positive and the depth key
                        // equals twice the bottom edge. Shift binds looser than plus, so with y 50
                        // and height 20 the key is compared against (50 + 10) << 1 = 120. Such
                        // sprites sort ahead of all others.
                        if (getProperty(aIndex, 41) > 0 && aY == getProperty(aIndex, 5) + (getProperty(aIndex, 10) >> 1) << 1) {
                            aY = -100;
                        }
                    }
                }

                short bY = 10000;
                if (images[bIndex] != null && images[bIndex].length > 0) {
                    if ((flags3[bIndex] & 1) == 0) {
                        forceAll = true;
                        needsRefresh = true;
                        bY = 10000;
                    } else {
                        bY = getProperty(bIndex, 11);
                        if (getProperty(bIndex, 41) > 0 && bY == getProperty(bIndex, 5) + (getProperty(bIndex, 10) >> 1) << 1) {
                            bY = -100;
                        }
                    }
                }

                if (aY > bY) {
                    // Two sprites are pushed apart only when both are visible, are about to swap
                    // and have overlapping boxes. Both are pushed from the centre of the overlap
                    // rectangle.
                    if (aY != 10000 && bY != 10000) {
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
                            pushApart(aIndex, centerX, centerY, overlapWidth, overlapHeight);
                            pushApart(bIndex, centerX, centerY, overlapWidth, overlapHeight);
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
            for (visibleCount = initialObjectCount - 1; visibleCount >= 0 && (flags3[activeObjects[visibleCount] & 255] & 1) == 0; --visibleCount) { }

            objectCount = visibleCount + 1;
        }
    }

    private static void showHealthBar(int id) {
        // The player and the current target never get a floating bar.
        if (id == playerSpriteId || id == targetSpriteId) {
            return;
        }

        int spot = -1;
        int smallest = 1000;
        int desiredIndex = -1;
        int smallestAt = -1;

        // pairs of (sprite id, remaining time)
        for (int scan = 0; scan < INITIAL_HEALTH_BAR_SLOTS * 2; scan += 2) {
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
        for (int index = (INITIAL_HEALTH_BAR_SLOTS * 2) - 2; index >= 0; index -= 2) {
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

        for (int index = (INITIAL_HEALTH_BAR_SLOTS * 2) - 2; index >= 0; index -= 2) {
            if (healthBars[index] <= 0 || isSpriteIdle(healthBars[index], true)) {
                continue;
            }

            int screenX = getProperty(healthBars[index], 4) - cameraX;
            // The bar sits at the sprite's top edge.
            int screenY = getProperty(healthBars[index], 5) - (spriteData[healthBars[index]][10] >> 1) - cameraY + offsetX;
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
        short savedSlot = cellIds[235];
        // An empty property returns false before any state changes.
        if (getProperty(spriteId, propertyIndex) == -1) {
            return false;
        }

        currentSprite = cellIds[235] = (short) spriteId;
        // Command entries are 5 apart.
        int command = getProperty(spriteId, propertyIndex) * 5;
        // Clearing first means the property already reads -1 while the command runs.
        if (clearProperty) {
            storeProperty(spriteId, propertyIndex, -1);
        }

        // Slot 236 holds slotValue only for the length of the command.
        setSlotValue(SLOT_CONDITION_REQ, slotValue);

        boolean success;
        // Any Exception from the command ends it and reports false, and the state below is still
        // restored.
        try {
            runCommand(command, true);
            success = true;
        } catch (Exception e) {
            success = false;
        }

        setSlotValue(SLOT_CONDITION_REQ, -1);
        currentSprite = currentSpriteBackup;
        cellIds[235] = savedSlot;
        return success;
    }
}
