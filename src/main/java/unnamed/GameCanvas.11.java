package unnamed;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    /**
     * Shared zero-length result used wherever a search is skipped.
     */
    public static final int[] 空数组 = new int[0];
    public static final int[] palette = { 16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512 };
    public static int nextState = -1;
    public static int margin = 10;
    public static boolean needsRedraw;
    public static boolean paused = false;
    public static int levelIndex;
    public static int score;
    public static int clipY2;
    public static int animFrame2;
    public static int frameCounter = 0;
    public static int cooldown;
    public static int frameWidth;
    public static int frameHeight;
    public static Image barIcon;
    public static String statusText;
    public static String[] textLines = new String[0];
    public static volatile Thread gameThread = null;
    public static BoidsMIDlet midlet;
    public static GameCanvas instance;
    public static byte mapId;
    /**
     * -1 means no key. updateUnit reads 0 to 7 as directions and 11 as item use. The field is
     * volatile so that writes from another thread are seen.
     */
    public static volatile int keyAction = -1;
    public static boolean actionPressed;
    public static short[][] spriteData = new short[10][];
    public static int currentSprite;
    public static int currentSlot;
    public static int centerX;
    public static int centerY;
    public static short[] cellCoords = { 0, 0, 0 };
    public static short viewMarginX;
    public static short viewMarginY;
    /**
     * Eight (dx, dy) unit steps indexed by facing * 2, starting with up and turning clockwise.
     * Facing 2 reads (1, 0).
     */
    public static short[] directionDeltas = { 0, -1, 1, -1, 1, 0, 1, 1, 0, 1, -1, 1, -1, 0, -1, -1 };
    public static int viewX;
    public static int viewY;
    public static int viewWidth;
    public static int viewHeight;
    public static short maxWidth;
    // Maps a 3x3 neighbourhood index to a facing; odd (diagonal) entries may be snapped to an axis
    public static final byte[] 方向 = { -7, 0, 1, 6, 0, 2, 5, 4, -3 };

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
                    int playerHalfHeight = getProperty(currentSlot, 10) >> 1;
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
                                    if ((itemIndex = findItemIndex(284)) >= 0) {
                                        tryActivate(itemIndex, true, currentSlot);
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
                                int player = currentSlot;
                                cellCoords[0] = getProperty(player, 4);
                                cellCoords[1] = getProperty(player, 5);
                                cellCoords[2] = getProperty(player, 17);
                                // With no direction key, walking state 1 drops to idle 0. Other
                                // states, such as 3, are left as they are.
                                if (newX == oldX && newY == oldY) {
                                    if (getProperty(unit, 37) == 1) {
                                        setAttribute(unit, 37, 0);
                                    }
                                    break;
                                }
                                tryMoveSprite(newX, newY);
                                setAttribute(unit, 37, 1);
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
                    if ((roll = nextRandom2(10)) == 0 && getProperty(currentSlot, 83) > 0) {
                        attackMode = 1;
                    } else if (roll == 1 && getProperty(currentSlot, 84) > 0) {
                        attackMode = 2;
                    }
                    int attackState = 3;
                    int attacker;
                    int left = getProperty(attacker = currentSlot, 4);
                    int top = getProperty(attacker, 5);
                    short layer = getProperty(attacker, 3);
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
                            targets = busy ? 空数组 : findSpritesInRect(layer, left, top, left + width, top + height, 12, true, 31, 1, true);
                        } else {
                            targets = 空数组;
                        }
                    } else {
                        targets = 空数组;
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
                                count = (targets = findSpritesInRect(layer, left, top, left + width, top + height, 12, true, -1, -1, true)).length;
                            }
                            if (count == 0) {
                                int areaLeft = getProperty(currentSlot, 4) - 18;
                                int areaTop = getProperty(currentSlot, 5) - 18;
                                count = (targets = findSpritesInRect(layer, areaLeft, areaTop, areaLeft + 36, areaTop + 36, 12, true, -1, -1, true)).length;
                            }
                        }
                        int target = -1;
                        if (count > 0) {
                            // Property 85 lets the player hit type 1003 units; without it they are
                            // dropped.
                            boolean excludeWanderers = getProperty(currentSlot, 85) <= 0;
                            int bestDistance = 10000;
                            short playerX = getProperty(currentSlot, 4);
                            int playerY = getProperty(currentSlot, 5) + (getProperty(currentSlot, 10) >> 1);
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
                                short playerLayer = getProperty(currentSlot, 11);
                                short candidateLayer = getProperty(candidate, 11);
                                int layerGap;
                                // Candidates on another level than the player cannot be hit
                                if ((layerGap = Math.abs(playerLayer - candidateLayer) >> 1) > verticalGap && (playerLayer & 1) != (candidateLayer & 1)) {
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
                                    setSpriteFrame(currentSprite, computeFacing(currentSprite, getProperty(target, 4), getProperty(target, 5), true));
                                    actionPressed = false;
                                    switch (attackMode) {
                                        case 0:
                                            applyDamage(target, getProperty(currentSlot, 28), true);
                                            break;
                                        case 1:
                                            // The double hit applies damage twice, passing true
                                            // only on the second call.
                                            applyDamage(target, getProperty(currentSlot, 28), false);
                                            applyDamage(target, getProperty(currentSlot, 28), true);
                                            break;
                                        case 2:
                                            for (int i = count - 1; i >= 0; i--) {
                                                if ((target = targets[i]) >= 0) {
                                                    // Each sweep hit deals twice property 28.
                                                    applyDamage(target, getProperty(currentSlot, 28) << 1, true);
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
                            int objectCount = (objects = findSpritesInRect(getProperty(attacker, 3), searchLeft, searchTop, searchLeft + 18, searchTop + searchHeight, -1,
                                    true, 58, -1, false)).length;
                            // An object in front (filter 58) takes precedence over swinging: the
                            // attack is cancelled and the state is reset to 0.
                            if (objects.length > 0) {
                                attack = false;
                                setAttribute(unit, 37, 0);
                                int chosen = objects[0];
                                int bestObjectDistance = 10000;
                                short originX = getProperty(currentSlot, 4);
                                short originY = getProperty(currentSlot, 5);
                                for (int i = objectCount - 1; i >= 0; i--) {
                                    int candidate;
                                    short candidateX = getProperty(candidate = objects[i] & 0xff, 4);
                                    short candidateY = getProperty(candidate, 5);
                                    int distance = Math.min(Math.abs(originX - candidateX), Math.abs(originY - candidateY));
                                    if (candidate >= 0 && (getProperty(candidate, 2) & 4 | 8) != 0) {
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
                                    tryActivate(chosen, true, currentSlot);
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
                        setAttribute(unit, 37, attackState);
                        triggerEffect(1);
                        storeProperty(unit, 62, 0);
                        actionPressed = false;
                    }
                }
            // Case 1000 has no break, so the player's branch falls into this return and never
            // reaches the steering code after the switch.
            default:
                return;
            case 1001:
                switch (getProperty(unit, 37)) {
                    case 2:
                        // State 2 freezes the player only; other units in state 2 carry on as
                        // below.
                        if (unit == currentSlot) {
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
                        if (adjustSlot(unit, 5, 1) < getProperty(unit, 13)) {
                            adjustSlot(unit, 14, -1);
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
                    if ((remaining = adjustSlot(unit, 14, -1)) > 0) {
                        if (remaining == 7) {
                            adjustSlot(unit, 5, -32);
                        }
                        adjustSlot(unit, 5, 4);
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
                    if (checkFlag(2026)) {
                        storeProperty(unit, 63, 1);
                    }
                    int prey = getProperty(unit, 40);
                    if (prey >= 0 && isInactive(prey, true)) {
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
                        if ((found = findSpritesInRect(mapId, viewX - viewMarginX, viewY - viewMarginY, viewX + viewWidth + (viewMarginX << 1), viewY + viewHeight + (viewMarginY << 1), 2, false,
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
                        turnDirection = nextRandom2(2) == 0 ? 1 : -1;
                    } else if (turn > 0 && turn < 4) {
                        turnDirection = 1;
                    } else {
                        turnDirection = -1;
                    }
                    // nextRandom2(3) - 1 jitters the one-step turn, so a tick may hold the heading
                    // or turn further. For example, heading 7 with turn +1 and jitter +1 gives 9 &
                    // 7 = 1.
                    int newHeading = heading + (turnDirection + (nextRandom2(3) - 1)) + 8 & 7;
                    // The unit moves 4 pixels per axis along the new heading (unit step shifted
                    // left by 2), plus a small random wobble. Unlike the chase code below, no
                    // tryMoveSprite call is made here.
                    int moveX = directionDeltas[newHeading << 1] << 2;
                    int moveY = directionDeltas[(newHeading << 1) + 1] << 2;
                    position[0] += moveX;
                    position[1] += moveY;
                    position[0] += nextRandom2(5) - 2;
                    position[1] += nextRandom2(5) - 2;
                    setCoordinate(unit, 4, position[0]);
                    setCoordinate(unit, 5, position[1]);
                    // Keeps a two-point trail: 14/34 receive the previous 12/13, and 12/13 get the
                    // position from before this step.
                    storeProperty(unit, 14, getProperty(unit, 12));
                    storeProperty(unit, 34, getProperty(unit, 13));
                    storeProperty(unit, 12, start[0]);
                    storeProperty(unit, 13, start[1]);
                    setAttribute(unit, 37, 1);
                    setSpriteFrame(currentSprite, computeFacing(currentSprite, start[0], start[1], true) + 4 & 7);
                    // dx and dy were taken before this tick's step, so the catch test uses the old
                    // gap; both must be under 10 in size. The prey becomes type 1001 even when
                    // spawnEntity fails.
                    if (prey >= 0 && dx > -10 && dx < 10 && dy > -10 && dy < 10) {
                        boolean tamed;
                        // Rolls below 3 give the 259 form with stats taken from the player; other
                        // rolls give 263.
                        int spawnType = (tamed = nextRandom2(10) < 3) ? 259 : 263;
                        releaseEntity(unit);
                        short spawned;
                        if ((spawned = spawnEntity(spawnType, mapId, getProperty(prey, 4), getProperty(prey, 5))) >= 0) {
                            setAttribute(spawned, 37, 10);
                            storeProperty(spawned, 62, 0);
                            storeProperty(spawned, 34, 1000);
                            if (tamed) {
                                // The tamed spawn copies the player's 24 but crosses 25 and 28.
                                // Its 25 comes from the player's 28 less 6 and a random amount,
                                // never below 0. Its 28 comes from the player's 25 plus a random
                                // amount.
                                storeProperty(spawned, 24, getProperty(currentSlot, 24));
                                storeProperty(spawned, 25, Math.max(0, getProperty(currentSlot, 28) - nextRandom2(4) - 6));
                                storeProperty(spawned, 28, getProperty(currentSlot, 25) + nextRandom2(4));
                                activateGroup(spawned);
                                updateState(spawned, true);
                            }
                            setAttribute(prey, 37, 9);
                        }
                        storeProperty(prey, 38, 1001);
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
        setSpriteFrame(currentSprite, computeFacing(currentSprite, position[0], position[1], true));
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
            setAttribute(unit, 37, 1);
            setSpriteFrame(currentSprite, computeFacing(currentSprite, start[0], start[1], true) + 4 & 7);
            return;
        }
        setAttribute(unit, 37, 0);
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
                int[] members = findSpritesInRect(mapId, 0, 0, maxWidth, maxWidth, 12, true, 40, unit, true);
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

    private static void updateIdleUnit(int unit) {
        // Only non-1001 units whose cooldown has run out and whose property 60 is -1 act.
        if (getProperty(unit, 38) != 1001 && getProperty(unit, 22) <= 0 && getProperty(unit, 60) == -1) {
            switch (getProperty(unit, 63)) {
                case 1:
                    {
                        int player = currentSlot;
                        activateGroup(unit);
                        setSpriteFrame(currentSprite, computeFacing(currentSprite, getProperty(player, 4), getProperty(player, 5), true));
                        // A zero from nextRandom2(2) starts an attack. The cooldown is set before
                        // the hit test, so a miss still waits it out.
                        if (nextRandom2(2) == 0) {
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
                                int verticalGap = Math.abs(getProperty(player, 5) + (getProperty(player, 10) >> 1) - getProperty(unit, 5)
                                        + (getProperty(unit, 10) >> 1));
                                short playerLayer = getProperty(player, 11);
                                short unitLayer = getProperty(unit, 11);
                                int layerGap;
                                // A layer mismatch, tested as in the player's attack, cancels the
                                // hit after the cooldown has already been spent.
                                if ((layerGap = Math.abs(playerLayer - unitLayer) >> 1) > verticalGap && (playerLayer & 1) != (unitLayer & 1)) {
                                    return;
                                }
                                setAttribute(currentSprite, 37, 3);
                                storeProperty(unit, 62, 0);
                                applyDamage(currentSlot, getProperty(unit, 28), true);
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
        storeProperty(spriteHandle, 22, spriteHandle == currentSlot ? 200 : 50 * Math.max(5, 30 - getProperty(spriteHandle, 27)));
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
        int facing = 方向[index];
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
}
