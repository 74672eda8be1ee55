package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
   public static final int[] EMPTY_INTS = new int[0];
   public static final int[] palette = new int[]{16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};
   public static int menuSelection = -1;
   public static int nextState = -1;
   public static int frameStep = 10;
   public static boolean running;
   public static boolean repaintNeeded;
   public static boolean paused = false;
   public static int gameState;
   public static byte screenMode;
   public static Image backgroundImage;
   public static int cellSize = 45;
   public static int cellSize2 = 5;
   public static int cellSize3 = 17;
   public static short selectedCell = -1;
   public static Image titleImage;
   public static Image hudImage;
   public static Image bossIconsImage;
   public static int scrollOffset = 0;
   public static int scrollMax = 0;
   public static int listIndex = 0;
   public static int dragMode = 0;
   public static int focusId = -1;
   public static int pulseTimer = 0;
   public static int pulseStep = 0;
   public static int hintTarget = 0;
   public static int coinCount = 0;
   public static int flashTimer = 0;
   public static int hitCount = 0;
   public static int markerCount = 0;
   public static int cursorRow = 0;
   public static int[] buttonPositions;
   public static int[] menuLayout;
   public static int[] menuActions;
   public static int cursorX;
   public static int cursorY;
   public static boolean hudDirty;
   public static int messageTimer = 0;
   public static int footerHeight = 0;
   public static char[] textChars = null;
   public static String midiType = "audio/midi";
   public static int expOffset = 0;
   public static int coins;
   public static int points = 0;
   public static int level = 0;
   public static Font font;
   public static Font smallFont;
   public static String levelLabel;
   public static int gameSpeed;
   public static int difficulty;
   public static String lastMessage;
   /**
    * Cumulative points needed to reach each level, indexed by level. When level+1 runs past the
    * end, the bars are drawn full and grey.
    */
   public static int[] xpThresholds = {0, 120, 438, 1032, 1980, 3360, 5250, 7728, 10872, 14760, 19470, 25080, 31668, 39312,
         48090, 58080};
   public static char[] currentText;
   public static String[] strings = new String[0];
   public static long flags2;
   public static Display display;
   public static volatile int keyAction = -1;
   public static boolean actionPressed;
   public static byte[] flags3 = new byte[10];
   public static int currentSlot;
   public static int[] allyEntities;
   public static int h;
   public static int w;
   public static Graphics graphics;
   public static int textAnchor = 20;

   /**
    * Returns true when dragMode 1 or 3 handled the input, otherwise false. Mode 1 pages by half
    * the screen height within [0, scrollMax], and the action key leaves it.
    */
   private static boolean updateMenuState() {
      if (dragMode == 1) {
         if (keyAction != -1) {
            hudDirty = true;
         }

         switch (keyAction) {
            case 2:
               scrollOffset -= h >> 1;
               if (scrollOffset < 0) {
                  scrollOffset = 0;
               }
               break;
            case 3:
               scrollOffset += h >> 1;
               if (scrollOffset > scrollMax) {
                  scrollOffset = scrollMax;
               }
         }

         if (actionPressed) {
            dragMode = 0;
            scrollOffset = 0;
            hudDirty = true;
         }

         return true;
      } else if (dragMode == 3) {
         if (keyAction != -1) {
            hudDirty = true;
         }

         switch (keyAction) {
            case 0:
               if (cursorRow <= 82 && cursorRow >= 77) {
                  do {
                     cursorRow = cursorRow == 77 ? 82 : cursorRow - 1;
                  } while(getProperty(currentSlot, cursorRow) == -1);

                  listIndex = (short)(cursorRow - 77);
                  // buttonPositions packs x into the high 16 bits and y into the low 16 bits.
                  cursorX = (buttonPositions[listIndex] >> 16) + 1;
                  cursorY = (buttonPositions[listIndex] & 0xffff) + cellSize3 + 2;
               } else {
                  short cellCount = getProperty(currentSlot, 66);

                  do {
                     cursorRow = cursorRow == 67 ? 67 + cellCount - 1 : cursorRow - 1;
                  } while(getProperty(currentSlot, cursorRow) == -1);

                  selectedCell = (short)cursorRow;
                  // Centres a grid at most cellSize2 columns wide on a pitch of cellSize3+2. With
                  // 3 cells, w=176 and pitch 19: 88 - (57>>1) = 60. Row 68 then adds 19 to give x
                  // 79, and y = 45 + 0 + 19 = 64, just below the cell.
                  cursorX = (w >> 1) - ((cellCount < cellSize2 ? cellCount : cellSize2) * (cellSize3 + 2) >> 1);
                  cursorX += (cursorRow - 67) % cellSize2 * (cellSize3 + 2);
                  cursorY = cellSize + (cursorRow - 67) / cellSize2 * (cellSize3 + 2);
                  cursorY += cellSize3 + 2;
               }

               // Clearing menuLayout makes showActionMenu rebuild its options for the newly
               // selected item.
               menuLayout = null;
               break;
            case 1:
               if (cursorRow <= 82 && cursorRow >= 77) {
                  do {
                     cursorRow = cursorRow == 82 ? 77 : cursorRow + 1;
                  } while(getProperty(currentSlot, cursorRow) == -1);

                  listIndex = (short)(cursorRow - 77);
                  cursorX = (buttonPositions[listIndex] >> 16) + 1;
                  cursorY = (buttonPositions[listIndex] & 0xffff) + cellSize3 + 2;
               } else {
                  short cellCount = getProperty(currentSlot, 66);

                  do {
                     // Both loops skip entries equal to -1 and have no other exit, so the range
                     // being stepped through must hold at least one non-empty entry. Rows 77..82
                     // wrap around as equipment slots, rows 67..67+cellCount-1 wrap around as grid
                     // cells.
                     cursorRow = cursorRow == 67 + getProperty(currentSlot, 66) - 1 ? 67 : cursorRow + 1;
                  } while(getProperty(currentSlot, cursorRow) == -1);

                  selectedCell = (short)cursorRow;
                  cursorX = (w >> 1) - ((cellCount < cellSize2 ? cellCount : cellSize2) * (cellSize3 + 2) >> 1);
                  cursorX += (cursorRow - 67) % cellSize2 * (cellSize3 + 2);
                  cursorY = cellSize + (cursorRow - 67) / cellSize2 * (cellSize3 + 2);
                  cursorY += cellSize3 + 2;
               }

               menuLayout = null;
               break;
            case 2:
               advanceScroll(menuLayout);
               break;
            case 3:
               advanceCounter(menuLayout);
         }

         if (actionPressed) {
            hudDirty = true;
            dragMode = 0;
            // The selected menu line maps to an action code
            switch (menuActions[menuLayout[8]]) {
               case 1:
                  dragMode = 1;
                  scrollOffset = 0;
                  break;
               case 3:
                  consumeCharge(getProperty(currentSlot, cursorRow));
                  break;
               case 4: {
                  short item;
                  short equipSlot;
                  // Property 33 is the equip slot, and -1 means the item cannot be equipped. An
                  // item whose property 24 exceeds level is refused with a message.
                  if ((equipSlot = getProperty(item = getProperty(currentSlot, cursorRow), 33)) != -1) {
                     if (getProperty(item, 24) > level) {
                        runTextScreen(getString(65), w >> 1, 5, w - 10, -1, 8, 1, true, false, 2);
                        break;
                     }

                     // Swaps the item with whatever the slot held, which goes back into the grid
                     // cell. The new item's stats are added before the old item's are removed. An
                     // empty slot leaves the cell as -1.
                     final short next = getProperty(currentSlot, 77 + equipSlot);
                     storeProperty(currentSlot, 77 + equipSlot, item);
                     storeProperty(currentSlot, selectedCell, next);
                     applyStatDelta(item, true);
                     if (next == -1) {
                        selectedCell = -1;
                        break;
                     }

                     applyStatDelta(next, false);
                  }
                  break;
               }
               case 5: {
                  short item;
                  short equipSlot = getProperty(item = getProperty(currentSlot, cursorRow), 33);
                  short cellCount = getProperty(currentSlot, 66);

                  // Moves the item to the first free grid cell. When no cell is free, nothing
                  // changes.
                  for(int cell = 67; cell < 67 + cellCount; ++cell) {
                     if (getProperty(currentSlot, cell) == -1) {
                        storeProperty(currentSlot, 77 + equipSlot, -1);
                        storeProperty(currentSlot, cell, item);
                        applyStatDelta(item, false);
                        break;
                     }
                  }
                  break;
               }
               case 6:
                  if (getProperty(currentSlot, cursorRow) != -1) {
                     boolean activated = tryActivate(getProperty(currentSlot, cursorRow), false, currentSlot);
                     // The cell is emptied only when activation succeeded and property 60 is not
                     // -1. nextState is set either way.
                     if (activated && getProperty(getProperty(currentSlot, cursorRow), 60) != -1) {
                        storeProperty(currentSlot, cursorRow, -1);
                     }
                  }

                  nextState = 1;
                  break;
               case 7: {
                  short item;
                  activateItem(item = getProperty(currentSlot, cursorRow), false);
                  selectedCell = -1;
                  storeProperty(item, 54, 14);
                  storeProperty(item, 55, 3000);
                  break;
               }
               case 8: {
                  // Three repaints 150 ms apart count messageTimer down from 3 to 0, blocking this
                  // thread for about 450 ms. Failures are ignored so the conversion still goes
                  // ahead.
                  try {
                     playSound(4);
                     messageTimer = 3;
                     hudDirty = true;
                     repaintNow();
                     Thread.sleep(150L);
                     --messageTimer;
                     hudDirty = true;
                     repaintNow();
                     Thread.sleep(150L);
                     --messageTimer;
                     hudDirty = true;
                     repaintNow();
                     Thread.sleep(150L);
                     --messageTimer;
                     hudDirty = true;
                  } catch (Exception ignored) {
                  }

                  short chargeItem = findItemIndex(289);
                  short item = getProperty(currentSlot, cursorRow);
                  // The sum of properties 25..29 is halved for items flagged 0x10, kept at least
                  // 1, then capped so charge (15) never passes its maximum (16). For example, 7
                  // halves to 3, and with charge 18 of 20 it becomes 2.
                  int amount = getProperty(item, 26) + getProperty(item, 27) + getProperty(item, 29) + getProperty(item, 28) + getProperty(item, 25);
                  if ((getProperty(item, 34) & 0x10) > 0) {
                     amount >>= 1;
                  }

                  if (amount <= 0) {
                     amount = 1;
                  }

                  if (getProperty(chargeItem, 15) + amount > getProperty(chargeItem, 16)) {
                     amount = getProperty(chargeItem, 16) - getProperty(chargeItem, 15);
                  }

                  storeProperty(chargeItem, 15, getProperty(chargeItem, 15) + amount);
                  activateItem(item, true);
                  selectedCell = -1;
                  if (getProperty(chargeItem, 15) == getProperty(chargeItem, 16)) {
                     runTextScreen(getString(37), w >> 1, 5, w - 10, -1, 8, 1, true, false, 2);
                  }
                  break;
               }
               case 9:
                  applyFullCharge();
                  break;
            }

            menuLayout = null;
         }

         return true;
      } else {
         return false;
      }
   }

   private static void drawFooter(final String leftText, final String rightText) {
      Graphics g;
      // The clip is saved and restored so callers keep their own clipping.
      int[] clip = saveClipState(g = graphics);
      setClipRect(g, 0, 0, w, h);
      g.setFont(smallFont);
      // The footer height is the smaller of the font height and footerHeight. Boxes are 8 pixels
      // wider than the text, which is inset by 4.
      int top = h - Math.min(smallFont.getHeight(), footerHeight) - 4;
      g.setColor(6307872);
      if (leftText != null) {
         g.fillRect(0, top, smallFont.stringWidth(leftText) + 8, smallFont.getHeight() + 4);
      }

      if (rightText != null) {
         g.fillRect(w - smallFont.stringWidth(rightText) - 8, top, smallFont.stringWidth(rightText) + 8, smallFont.getHeight() + 4);
      }

      g.setColor(16760832);
      if (leftText != null) {
         g.drawString(leftText, 4, top + 4, textAnchor);
      }

      if (rightText != null) {
         g.drawString(rightText, w - smallFont.stringWidth(rightText) - 4, top + 4, textAnchor);
      }

      restoreClipState(g, clip);
   }

   private static void showActionMenu(final int x, final int y, final boolean forSlot) {
      Graphics g = graphics;
      // The layout is cached and rebuilt only after something sets menuLayout to null.
      if (menuLayout == null) {
         int count = 0;
         String s = "";
         short itemId;
         short itemFlags = getProperty(itemId = getProperty(currentSlot, cursorRow), 34);
         // Holds the action code of each menu line in order. Options 3/4 are exclusive and 5/8 are
         // exclusive, so at most 7 of the 8 entries are used.
         if (menuActions == null) {
            menuActions = new int[8];
         }

         String text = getString(73);
         String str = s + text;
         // The first line is always action 1 and the last always action 10. Labels are joined with
         // '|', which wrapText splits on.
         menuActions[count++] = 1;
         String label;
         if ((itemFlags & 0x10) > 0) {
            if (findItemIndex(290) != -1) {
               label = getString(66);
               str = str + "|" + label;
               menuActions[count++] = 3;
            }
         } else if (!forSlot && getProperty(itemId, 33) >= 0) {
            label = getString(76);
            str = str + "|" + label;
            menuActions[count++] = 4;
         }

         if (forSlot && (itemFlags & 0x40) == 0) {
            label = getString(97);
            str = str + "|" + label;
            menuActions[count++] = 5;
         }

         if ((itemFlags & 2) > 0) {
            label = getString(98);
            str = str + "|" + label;
            menuActions[count++] = 6;
         }

         if ((itemFlags & 8) > 0 && (itemFlags & 0x40) == 0) {
            label = getString(75);
            str = str + "|" + label;
            menuActions[count++] = 7;
         }

         if (!forSlot && (itemFlags & 0x20) > 0) {
            short sprite = getProperty(currentSlot, 3);
            int width = getProperty(currentSlot, 6) << 1;
            int height = getProperty(currentSlot, 7) << 1;
            // Searches a box twice the size given by properties 6 and 7, centred on the position
            // in properties 4 and 5.
            int x2 = getProperty(currentSlot, 4) - (width >> 1);
            int y2 = getProperty(currentSlot, 5) - (height >> 1);
            allyEntities = findSpritesInRect(sprite, x2, y2, x2 + width, y2 + height, 16, false, 0, 288, true);
            short chargeItem = findItemIndex(289);
            if (allyEntities.length > 0 && chargeItem >= 0 && getProperty(chargeItem, 16) > getProperty(chargeItem, 15)) {
               label = getString(63);
               str = str + "|" + label;
               menuActions[count++] = 8;
            }
         }

         short chargeSlot;
         if ((itemFlags & 0x40) > 0 && getProperty(getProperty(currentSlot, 79), 24) < 7 && (chargeSlot = findItemIndex(289)) != -1 && getProperty(chargeSlot, 15) == getProperty(chargeSlot, 16)) {
            label = getString(94);
            str = str + "|" + label;
            menuActions[count++] = 9;
         }

         label = getString(64);
         str = str + "|" + label;
         menuActions[count++] = 10;
         currentText = str.toCharArray();
         menuLayout = wrapText(currentText, '|', w - 8, Math.min(1 + count * fontLineHeight(0), h - 8), 0);
         // Index 2 holds the visible line count, limited so the menu fits within h - 8.
         menuLayout[2] = Math.min(count * fontLineHeight(0), h - 8) / fontLineHeight(0);
      }

      int actionX = x;
      int actionY = y;
      // Shifts the menu left or up so it stays on screen. Index 5 is the width and index 7 the
      // height.
      if (x + menuLayout[5] > w - 4) {
         actionX -= x + menuLayout[5] - w + 8;
      }

      if (y + menuLayout[7] > h - 4) {
         actionY -= y + menuLayout[7] - h + 8;
      }

      setFontColor(0, 0);
      drawScrollableList(actionX, actionY, 0, currentText, menuLayout, false, true, false);
      // The underline is drawn only when the menu was not moved up.
      if (actionY == y) {
         g.setColor(16760832);
         g.drawLine(x, y - 1, x + cellSize3, y - 1);
      }

   }

   private static void drawXpBar(int x, int y) {
      Graphics g = graphics;
      boolean hasNext = level + 1 < xpThresholds.length;
      int toNext = hasNext ? xpThresholds[level + 1] - xpThresholds[level] : 100;
      int currentXP = hasNext ? points - xpThresholds[level] : 100;
      g.setFont(font);
      final int pointsNow = points;
      final int color = g.getColor();
      y += 6;
      int barWidth;
      // The bar is 2 + 52 * progress / toNext pixels, capped at 54. With level 2 and 700 points,
      // toNext is 1032-438 = 594 and progress is 262, giving 24.
      if ((barWidth = (hasNext ? 52 * currentXP / toNext : 52) + 2) > 54) {
         barWidth = 54;
      }

      g.setColor(hasNext ? 8388863 : 8421504);
      g.fillRect(x, y, barWidth, 4);
      y += 5;
      int step;
      if ((step = toNext >> 3) > 2) {
         // Reduce the progress to what is left inside the current sub-step
         for (int shift = 2; shift >= 0; --shift) {
            if (currentXP > step << shift) {
               currentXP -= step << shift;
            }
         }

         int subWidth;
         if ((subWidth = (hasNext ? 52 * currentXP / step : 52) + 2) > 54) {
            subWidth = 54;
         }

         g.setColor(hasNext ? 12632319 : 8421504);
         g.fillRect(x, y, subWidth, 4);
         if (hasNext && markerCount > 0) {
            if ((flags2 & 256L) > 0L) {
               g.setColor(-12566273);
            } else {
               g.setColor(-1);
            }

            // Points gained since hitCount are clipped to the sub-bar's content and drawn flush
            // against its right end.
            int gained = pointsNow - hitCount;
            if (pointsNow - hitCount > currentXP) {
               gained = currentXP;
            }

            final int gainedWidth = 52 * gained / step;
            g.fillRect(x + subWidth - gainedWidth, y, gainedWidth, 4);
            hudDirty = true;
         }
      }

      // Undoes the +6 and +5 so the title image sits at the caller's y.
      y -= 11;
      g.drawImage(titleImage, x, y, textAnchor);
      int textY = y + (5 + expOffset);
      x += 32 + 24;
      if (level < 9) {
         x += font.charWidth('1') >> 1;
      }

      g.setColor(4210688);
      g.drawString(levelLabel, x, textY - 1, textAnchor);
      g.drawString(levelLabel, x + 2, textY - 1, textAnchor);
      g.drawString(levelLabel, x, textY + 1, textAnchor);
      g.drawString(levelLabel, x + 2, textY + 1, textAnchor);
      g.setColor(-2039680);
      g.drawString(levelLabel, x + 1, textY, textAnchor);
      g.setColor(color);
   }

   private static void setFocus(final int id, final boolean selected) {
      // Only entities with bit 0 of flags3 set can take focus. Deselecting clears the focus only
      // when it belongs to this id.
      if (selected && (flags3[id] & 1) != 0) {
         focusId = (short)id;
         // Pulsing starts at 5000 only when property 31 is 0.
         if (getProperty(id, 31) == 0) {
            pulseTimer = 5000;
         } else {
            pulseTimer = 0;
         }

         hintTarget = pulseTimer;
         pulseStep = 640;
         difficulty = getProperty(focusId, 24);
         gameSpeed = getProperty(focusId, 23);
         lastMessage = "";
         if (getProperty(focusId, 35) >= 0) {
            lastMessage = getString(getProperty(focusId, 35));
         }

         // Flag 2034 makes this message show only once.
         if (!hasFlag(2034)) {
            setFlag(2034, true);
            showMessage(currentSlot, 55, -1, 1);
         }
      } else if (focusId == id) {
         focusId = -1;
         pulseTimer = 0;
      }

   }

   private static void applyDamage(final int target, int delta) {
      if (target == currentSlot) {
         // coinCount keeps the value from before the first hit of a burst, while flashTimer is
         // still running.
         if (flashTimer <= 0) {
            coinCount = coins;
         }

         flashTimer = 1500;
         // Only gains larger than 4 play the sound.
         if (delta > 4) {
            playSound(5);
         }

         hudDirty = true;
         repaintNeeded = true;
      }

      short maxHp = getProperty(target, 23);
      short oldHp = getProperty(target, 26);
      // Only the upper bound is enforced. When clamped, delta becomes the actual change so that
      // coins and the trigger see the real amount.
      if (adjustSlot(target, 26, delta) > maxHp) {
         storeProperty(target, 26, maxHp);
         delta = maxHp - oldHp;
      }

      if (target == currentSlot) {
         coins = oldHp + delta;
      }

      // Only entities with bit 0 of flags3 set get a trigger, and zero changes are ignored. The
      // last argument is true for losses.
      if ((flags3[target] & 1) != 0 && delta != 0) {
         addTrigger(target, getProperty(target, 5) - getProperty(target, 10), delta, delta <= 0);
      }

   }

   private static int drawUnitPanel() {
      if (focusId == -1) {
         return 0;
      } else {
         Graphics g;
         int prevColor = (g = graphics).getColor();
         g.setFont(font);
         int left = 0;
         int top = 0;
         int panelSize = font.getHeight() + 2;
         final int targetLevel = difficulty;
         final int ownLevel = level;
         g.setColor(8421504);
         g.fillArc(6, h - 6 - panelSize, panelSize, panelSize, 0, 360);
         g.fillRect(6 + (panelSize >> 1), h - 6 - panelSize, w - 12 - (panelSize >> 1), panelSize);
         int iconOffset;
         int barColor;
         if (ownLevel - 1 > targetLevel) {
            iconOffset = 0;
            barColor = -16728064;
         } else if (ownLevel + 1 < targetLevel) {
            iconOffset = 32;
            barColor = -4194304;
         } else if ((iconOffset = targetLevel + 2 - ownLevel << 3) >> 3 == 1) {
            barColor = -16727872;
         } else if (iconOffset >> 3 == 2) {
            barColor = -4144960;
         } else {
            barColor = -4145152;
         }

         // The 8x8 clip shows one icon out of the strip.
         g.setClip(10, h - 6 - panelSize + 4, 8, 8);
         g.drawImage(bossIconsImage, 10 - iconOffset, h - 6 - panelSize + 3, textAnchor);
         g.setClip(0, 0, w, h);
         short hp = getProperty(focusId, 26);
         int maxHp = gameSpeed;
         // gameSpeed holds property 23 and is used as the divisor, so it must not be zero.
         int hpBarWidth = hp * (w - 12 - panelSize) / maxHp;
         if (pulseTimer > 0) {
            if (getProperty(focusId, 31) == 1) {
               pulseTimer = 0;
               g.setColor(barColor);
            } else {
               // Each time pulseTimer drops a further pulseStep below hintTarget, the step moves
               // by 64. That flips bit 64, for example from 640 to 576, which toggles the blink
               // below.
               if (pulseTimer < hintTarget - pulseStep) {
                  hintTarget -= pulseStep;
                  if (pulseStep > 128) {
                     pulseStep -= 64;
                  } else {
                     pulseStep += 64;
                  }
               }

               // Blink between the full colour and a darkened one
               if ((pulseStep & 64) == 0) {
                  // Masking with ~0x7f7f7f keeps only the top bit of each channel.
                  g.setColor(barColor & ~0x7f7f7f);
               } else {
                  g.setColor(barColor);
               }

               hudDirty = true;
            }
         } else {
            g.setColor(barColor);
         }

         g.fillRect(6 + panelSize, h - 6 - panelSize + 1, hpBarWidth - 1, panelSize - 2);
         g.setColor(0);
         g.drawString(lastMessage, 6 + panelSize + 10, h - 6 - panelSize + 2, textAnchor);
         g.setColor(prevColor);
         // Returns the height the panel takes from the bottom edge, or 0 when nothing is focused.
         return 6 + panelSize;
      }
   }

   private static void drawProgressBar(final int content, final int maxContent, final int x, int y, final int width) {
      Graphics g;
      int c = (g = graphics).getColor();
      y += 6;
      g.setColor(6307872);
      g.fillRect(x - 1, y - 1, width + 2, 10);
      g.setColor(16760832);
      // maxContent must be non-zero. A 1-pixel frame surrounds the 8-pixel fill.
      g.fillRect(x, y, width * content / maxContent, 8);
      g.setColor(c);
   }
}
