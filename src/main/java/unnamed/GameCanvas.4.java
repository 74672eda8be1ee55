package unnamed;
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] emptyIntArray = new int[0];
    public static final int[] palette = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};
    /**
     * volatile, so a write on one thread is seen by others reading the state.
     */
    public static volatile int gameState = 14;
    public static int lastState = -1;
    public static int nextState = -1;
    public static int frameCounter = 0;
    public static int margin = 10;
    public static boolean active;
    public static short selectedCell = -1;
    public static int cellSize4 = 12;
    public static Image barIcon;
    public static Image fullIcon;
    public static Image gearImage;
    public static Image negativeEdgeIcon;
    public static int coinCount = 0;
    public static int flashTimer = 0;
    public static long lastFrameTime = 0L;
    public static boolean hudDirty;
    public static int menuMode;
    public static int offsetX;
    public static int offsetY;
    public static int energy = 0;
    public static int fontSize = 0;
    public static int largeFontSize = 8;
    public static int coins;
    public static int baseHeight;
    public static int baseWidth = 3 * ((GameCanvas) null).metrics[1];
    public static int hurryLimit = ((GameCanvas) null).metrics[1];
    public static final char[] hyphen = {'-'};
    public static Font[] fonts;
    public static int[] fontColors;
    public static long flags2;
    public static short mapHeight;
    public static int screenWidth;
    public static int screenMode = 0;
    public static Graphics graphics;
    public static int anchorFlags = 20;

    /**
     * Draws a 52-px bar scaled by coins over baseHeight. baseHeight is floored at 8 so the divisor
     * is never zero. Example: coins 30 of 60 gives 26 px.
     */
    private static void drawProgressBar(int x, int y) {
        int h = baseHeight < 8 ? 8 : baseHeight;
        int cur = coins;
        x += 20;
        y += 6;
        int saved = graphics.getColor();

        int barW = 52 * cur / h;
        if (cur < 4 && (flags2 & 256) > 0) {
            graphics.setColor(0xFF0000);
        } else {
            graphics.setColor(0x40FF40);
        }
        graphics.fillRect(x, y, barW, 4);

        // While flashTimer runs, the change since coinCount is overlaid. When flags2 bit 256 is
        // set, green means a gain and red a loss; otherwise it is white.
        if (flashTimer > 0 && cur != 0) {
            if ((flags2 & 256) > 0) {
                if (cur > coinCount) {
                    graphics.setColor(0x00F000);
                } else {
                    graphics.setColor(0xFF0000);
                }
            } else {
                graphics.setColor(0xFFFFFF);
            }
            int delta = 52 * (cur - coinCount) / h;
            if (delta > 0) {
                graphics.fillRect(x + barW - delta, y, delta, 4);
            } else {
                graphics.fillRect(x + barW, y, -delta, 4);
            }
            hudDirty = true;
            // A large loss also draws a double red frame around the map area.
            if (flashTimer > 1400 && cur < coinCount) {
                graphics.setColor(0xFF0000);
                graphics.drawRect(offsetX, offsetY, screenWidth - 1, mapHeight - 1);
                graphics.drawRect(offsetX + 1, offsetY + 1, screenWidth - 3, mapHeight - 3);
            }
        }

        y += 5;
        // The second bar shows progress within the current quarter of h. Example: h 60 gives
        // quarter 15. Coins 40 minus 30 leaves 10, which draws 34 px.
        int quarter = h >> 2;
        if (quarter > 1) {
            int orig = cur;
            for (int i = 1; i >= 0; i--) {
                if (cur > (quarter << i)) {
                    cur -= (quarter << i);
                }
            }
            int subW = 52 * cur / quarter;
            if (subW > 52) subW = 52;

            if (orig < 4 && (flags2 & 256) > 0) {
                graphics.setColor(0xFF0000);
            } else {
                graphics.setColor(0xC0C0FF);
            }
            graphics.fillRect(x, y, subW, 4);
        }

        // Restores the original origin for the icon.
        x -= 20;
        y -= 11;
        graphics.drawImage(barIcon, x, y, anchorFlags);
        graphics.setColor(saved);
    }

    /**
     * Amounts are in eighths of an icon. fraction draws gearImage when positive and
     * negativeEdgeIcon when negative. Partial icons use clipping in quarters: 2-3 draws the
     * top-left quarter, 4-5 the left half, and 6-7 the left half plus the bottom-right quarter.
     * Returns the height used, (cellSize4+1) per row.
     */
    private static int drawIconRow(int dstX, int dstY, int full, int fraction, int threshold) {
        int savedColor = graphics.getColor();
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipW = graphics.getClipWidth();
        int clipH = graphics.getClipHeight();
        int x = dstX;
        int y = dstY;
        int col = 0;

        resetClip(graphics, clipX, clipY, clipW, clipH);

        boolean useStar = fraction > 0;
        int origFull = full;
        int iconHalf = cellSize4 >> 1;

        // A negative fraction is taken out of full and drawn as negative icons. Odd values are
        // evened first. Example: full 20, fraction -5 becomes 21 and -6, then 15 full units and 6
        // negative units.
        if (fraction < 0) {
            if ((fraction & 1) == 1) {
                if (full > 0) full++;
                fraction--;
            }
            if (full + fraction < 0) {
                fraction += full;
                full = 0;
            } else {
                full += fraction;
            }
            fraction = -fraction;
        } else {
            if ((fraction & 1) == 1) {
                if (full > 0) full--;
                fraction++;
            }
        }

        if (full > 0) {
            // Once the number of whole icons reaches threshold, one icon and an "xN" count replace
            // the row.
            if ((full >> 3) >= threshold) {
                graphics.drawImage(fullIcon, dstX, y, anchorFlags);
                int textX = dstX + (cellSize4 + 1);
                String count = "x" + (full >> 3);
                if (gameState == 1) {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.drawString(count, textX, y, anchorFlags);
                x = textX + (graphics.getFont().stringWidth(count) + 4);
                full &= 7;
            } else {
                while (full >= 8) {
                    graphics.drawImage(fullIcon, x, y, anchorFlags);
                    full -= 8;
                    x += (cellSize4 + 1);
                    col++;
                    // Rows wrap after five icons.
                    if (col > 4) {
                        x = dstX;
                        col = 0;
                        y += (cellSize4 + 1);
                    }
                }
            }
            if (fraction > 0) {
                // Leftover full units share the current cell with the fraction. The fraction icon
                // is drawn first and the partial full icon over it.
                fraction += full;
                if (fraction >= 8) {
                    graphics.drawImage(useStar ? gearImage : negativeEdgeIcon, x, y, anchorFlags);
                    fraction -= 8;
                } else {
                    clipTo(graphics, x, y, iconHalf, fraction >= 4 ? cellSize4 : iconHalf);
                    graphics.drawImage(useStar ? gearImage : negativeEdgeIcon, x, y, anchorFlags);
                    if (fraction >= 6) {
                        clipTo(graphics, x + iconHalf, y + iconHalf, iconHalf, iconHalf);
                        graphics.drawImage(useStar ? gearImage : negativeEdgeIcon, x, y, anchorFlags);
                    }
                    fraction = 0;
                }
            }
            if (full > 0) {
                clipTo(graphics, x, y, iconHalf, full >= 4 ? cellSize4 : iconHalf);
                graphics.drawImage(fullIcon, x, y, anchorFlags);
                if (full >= 6) {
                    clipTo(graphics, x + iconHalf, y + iconHalf, iconHalf, iconHalf);
                    graphics.drawImage(fullIcon, x, y, anchorFlags);
                }
            }
        }
        if (fraction > 0) {
            // When full icons were drawn, the fraction starts in the next cell.
            if (origFull > 0) {
                col++;
                x += (cellSize4 + 1);
                if (col > 4) {
                    x = dstX;
                    col = 0;
                    y += (cellSize4 + 1);
                }
            }
            if ((fraction >> 3) >= threshold) {
                // Wraps early so the icon and its count fit on one row.
                if (col > 3) {
                    x = dstX;
                    y += (cellSize4 + 1);
                }
                graphics.drawImage(useStar ? gearImage : negativeEdgeIcon, x, y, anchorFlags);
                int textX = x + (cellSize4 + 1);
                String count = "x" + (fraction >> 3);
                if (gameState == 1) {
                    graphics.setColor(0xFFFFFF);
                }
                graphics.drawString(count, textX, y, anchorFlags);
                x = textX + (graphics.getFont().stringWidth(count) + 4);
                fraction &= 7;
            } else {
                while (fraction >= 8) {
                    clipTo(graphics, x, y, cellSize4, cellSize4);
                    graphics.drawImage(useStar ? gearImage : negativeEdgeIcon, x, y, anchorFlags);
                    fraction -= 8;
                    x += (cellSize4 + 1);
                    col++;
                    if (col > 4) {
                        x = dstX;
                        col = 0;
                        y += (cellSize4 + 1);
                    }
                }
            }
            if (fraction >= 2) {
                clipTo(graphics, x, y, iconHalf, fraction >= 4 ? cellSize4 : iconHalf);
                graphics.drawImage(useStar ? gearImage : negativeEdgeIcon, x, y, anchorFlags);
            }
            if (fraction >= 6) {
                clipTo(graphics, x + iconHalf, y + iconHalf, iconHalf, iconHalf);
                graphics.drawImage(useStar ? gearImage : negativeEdgeIcon, x, y, anchorFlags);
            }
        }

        graphics.setClip(clipX, clipY, clipW, clipH);
        graphics.setColor(savedColor);
        return y - dstY + cellSize4 + 1;
    }

    /**
     * Fonts 0 and 1 use fontSize and fonts 2 and 3 use largeFontSize. count must cover every font
     * index later passed to drawText.
     */
    private static void initFonts(int count) {
        fontColors = new int[count];
        fonts = new Font[]{
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, fontSize),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, fontSize),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, largeFontSize),
            Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, largeFontSize)
        };
    }

    private static int measureText(int fontIndex, char[] text, int offset, int length) {
        return fonts[fontIndex].charsWidth(text, offset, length) + 2;
    }

    private static int charWidth2(int fontIndex, char ch) {
        return fonts[fontIndex].charWidth(ch);
    }

    private static int fontLineHeight(int fontIndex) {
        return fonts[fontIndex].getHeight() + 2;
    }

    /**
     * Unless noShadow is set, the outline is drawn at four one-pixel offsets around the text,
     * which itself is drawn at (x+1, y+1). measureText and fontLineHeight add 2 to allow for this.
     * States 6 and 22 use a black outline.
     */
    private static void drawText(int fontIndex, char[] text, int offset, int length, int x, int y, boolean noShadow) {
        Graphics g = graphics;
        g.setFont(fonts[fontIndex]);
        if (!noShadow) {
            if (gameState != 6 && gameState != 22) {
                // The outline colour is the font colour XOR 0xFFC0C0C0. setColor ignores the top
                // byte, so only the RGB bits change.
                g.setColor(fontColors[fontIndex] ^ 0xFFC0C0C0);
            } else {
                g.setColor(0);
            }
            g.drawChars(text, offset, length, x, y + 1, 0);
            g.drawChars(text, offset, length, x + 2, y + 1, 0);
            g.drawChars(text, offset, length, x + 1, y, 0);
            g.drawChars(text, offset, length, x + 1, y + 2, 0);
        }
        g.setColor(fontColors[fontIndex]);
        g.drawChars(text, offset, length, x + 1, y + 1, 0);
    }

    private static void setFontColor(int fontIndex, int color) {
        fontColors[fontIndex] = color;
    }

    // Returns a 14-int header followed by one entry per line: (start << 16) + length, bit 15 set when hyphenated.
    private static int[] wrapText(char[] text, char separator, int param, int height, int fontIndex) {
        int lineLen = text.length;
        int maxLines = 0;
        int maxLineW = 0;
        int[] packed = new int[50];

        boolean flag = separator == 0;
        // Assumes every glyph is at least as wide as 'i', so this is an upper bound on characters
        // per line. It is widened fourfold when a separator is given, and never below 1. Example:
        // param 120 with 'i' 3 px wide gives 40 characters, or 160 with a separator.
        int charsPerLine = Math.max(param / charWidth2(fontIndex, 'i') * (flag ? 1 : 4), 1);
        int pos = 0;
        int textLen2 = text.length;

        while (lineLen >= 0 && maxLines < 50) {
            int lineW = 0;
            lineLen = Math.min(charsPerLine, textLen2 - pos);
            int overflow = -1;
            int trimMark = -1;
            int liftMark = -1;
            int escapeMark = -1;
            int spaceMark = -1;
            boolean isHyphenated = false;

            if (lineLen <= 0) break;

            for (int i = 0; i < lineLen && trimMark == -1 && escapeMark == -1; i++) {
                if (lineW <= param) {
                    overflow = i + 1;
                } else if (flag && spaceMark >= 0) {
                    break;
                }

                char ch = text[pos + i];
                if (ch == ' ') {
                    spaceMark = i;
                } else if (escapeMark == -1 && ch == '\\') {
                    escapeMark = i;
                } else if (liftMark == -1 && ch == '~') {
                    liftMark = i;
                } else if (liftMark == -1 && ch == '_') {
                    liftMark = i;
                } else if (!flag && trimMark == -1 && ch == separator) {
                    trimMark = i;
                } else if (trimMark == -1 && i == lineLen - 1 && pos + lineLen == text.length) {
                    trimMark = i + 1;
                } else if (ch == '|') {
                    ch = ' ';
                    text[pos + i] = ch;
                }

                lineW += charWidth2(fontIndex, ch);
            }

            // The order matters because later assignments win. A '~' or '_' mark beats the
            // separator, which beats '\', which beats the last space.
            if (spaceMark > -1) lineLen = spaceMark;
            if (escapeMark > -1) lineLen = escapeMark;
            if (trimMark > -1) lineLen = trimMark;
            if (liftMark > -1) lineLen = liftMark;

            int adv = 1;
            // This applies only without a separator. When the width ran out before the chosen
            // break, the line is cut 3 characters before the overflow point to make room for the
            // hyphen. For example, overflow 20 keeps 17 characters. adv 0 keeps the next line from
            // skipping a character.
            if (flag && overflow < lineLen) {
                lineLen = overflow - 3;
                isHyphenated = true;
                adv = 0;
            }

            int w = measureText(fontIndex, text, pos, lineLen);
            if (w > maxLineW) maxLineW = w;

            // Start goes in the upper 16 bits and length in the low 15, with bit 15 as the hyphen
            // flag. So a length must stay below 32768.
            packed[maxLines] = (pos << 16) + lineLen + (isHyphenated ? 32768 : 0);
            // adv 1 steps over the break character (space, separator or marker) so it begins no
            // line.
            pos += lineLen + adv;
            maxLines++;
        }

        int[] result = new int[maxLines + 14];
        int lineH = fontLineHeight(fontIndex);
        int visibleCount = height / lineH;

        result[0] = maxLines;
        result[1] = visibleCount;
        result[3] = -1;
        result[4] = 0;
        result[5] = maxLineW;
        result[6] = maxLines * lineH;
        result[10] = visibleCount * lineH / maxLines;
        result[11] = visibleCount * lineH % maxLines;
        result[9] = -1;
        result[8] = 0;
        result[12] = fontIndex;

        System.arraycopy(packed, 0, result, 14, maxLines);
        layoutLines(text, result);
        return result;
    }

    /**
     * Lays out one page starting at line layout[4]. It sets [3] to the first line, [2] to the line
     * count and [7] to the page height. The page stops after a line followed by '~' or '_'. [13]
     * becomes baseWidth plus hurryLimit for each word of more than 3 characters.
     */
    private static void layoutLines(char[] text, int[] layout) {
        if (layout[4] < layout[0]) {
            int pos = (layout[3] = layout[4]);
            int count = layout[1];
            if (count > layout[0] - pos) {
                count = layout[0] - pos;
            }
            int i = 0;
            int spaces = 0;
            int maxW = 0;
            layout[13] = baseWidth;

            while (i < count) {
                int entry = layout[14 + pos + i];
                int start = entry >>> 16;
                int length = entry & 0x7FFF;
                int lineW = measureText(layout[12], text, start, length);
                if (lineW > maxW) maxW = lineW;

                int wordStart = start;
                for (int j = start; j < start + length; j++) {
                    if (text[j] == ' ') {
                        if (j - wordStart > 3) spaces++;
                        wordStart = j;
                    }
                }
                if (start + length - wordStart > 3) spaces++;

                i++;
                if (text.length > start + length) {
                    // A line ending before '_' zeroes the word count, so only baseWidth is left in
                    // layout[13].
                    if ((text[start + length] == '_') && spaces != 0) {
                        spaces = 0;
                    }
                    if (text[start + length] == '~' || text[start + length] == '_') {
                        break;
                    }
                }
            }

            layout[2] = i;
            layout[13] += spaces * hurryLimit;
            layout[7] = i * fontLineHeight(layout[12]);
            layout[5] = maxW;
            layout[9]++;
        }
    }

    /**
     * True once every line has been drawn.
     */
    private static boolean isComplete(int[] layout) {
        return layout[4] == layout[0];
    }

    /**
     * Align bits 2-3 set horizontal anchoring: 4 right, 8 centre. Bits 4-5 set vertical: 16
     * bottom, 32 centre. Bit 6 keeps the box on screen. Bits 0-1 align each line: 1 centre, 2
     * right. Drawing starts at layout[3].
     */
    private static void drawTextBox(int x, int y, int bgColor, int align, char[] text, int[] layout,
                                    boolean noShadow, boolean bordered, boolean shadow) {
        Graphics g = graphics;
        int lineH = fontLineHeight(layout[12]);
        int idx = 14 + layout[3];
        int w = layout[5];

        switch (align & 12) {
            case 4: x -= layout[5]; break;
            case 8: x -= layout[5] >> 1; break;
        }
        switch (align & 48) {
            case 16: y -= layout[7]; break;
            case 32: y -= layout[7] >> 1; break;
        }
        if ((align & 64) != 0) {
            boolean flag = active && screenMode == 0;
            int lo = flag ? offsetX : 0;
            int hi = screenWidth - lo;
            if (x < lo) x = lo;
            else if (x + layout[5] > hi) x = hi - layout[5];
            if (y < 25) y = 25;
        }

        int bottom = layout[7] + y;
        if (bgColor != -1) {
            if (bordered) {
                if (shadow) {
                    int shadowColor = 0x604020;
                    g.setColor(shadowColor);
                    g.fillRect(x + 2, y + 2, w + 4, bottom - y + 4);
                }
                // setARGBColor honours the alpha byte, so a plain RGB value with zero alpha is
                // made opaque rather than drawn invisible.
                if ((bgColor & 0xFF000000) == 0) {
                    bgColor |= 0xFF000000;
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.setARGBColor(bgColor);
                g.fillRect(x, y, w + 2, bottom - y + 2);
            } else {
                if ((bgColor & 0xFF000000) == 0) {
                    bgColor |= 0xFF000000;
                }
                DirectGraphics dg = DirectUtils.getDirectGraphics(g);
                dg.setARGBColor(bgColor);
                g.fillRect(x, y, w, bottom - y);
            }
            if (bordered) {
                g.setColor(0);
                g.drawRect(x - 1, y - 1, w + 3, bottom - y + 3);
                // With a border, the text origin and bottom move one pixel in so lines clear the
                // frame.
                x++;
                y++;
                bottom++;
            }
        }

        while (idx < layout.length && y + lineH <= bottom) {
            int offset = 0;
            int start = layout[idx] >>> 16;
            int length = layout[idx] & 0xFFFF;
            boolean isHyphenated = false;
            // The length was masked with 0xFFFF, so bit 15 still holds the hyphen flag and is
            // stripped here.
            if ((length >>> 15) == 1) {
                length &= 0x7FFF;
                isHyphenated = true;
            }
            int lineW = measureText(layout[12], text, start, length);
            switch (align & 3) {
                case 1: offset = (w - lineW) >> 1; break;
                case 2: offset = w - lineW; break;
            }
            // A line wider than the box is drawn from the left edge rather than pushed off to the
            // left.
            if (offset < 0) offset = 0;
            drawText(layout[12], text, start, length, x + offset, y, noShadow);
            if (isHyphenated) {
                drawText(layout[12], hyphen, 0, 1, x + offset + lineW, y, noShadow);
            }
            y += lineH;
            idx++;
            // Records how many lines have been drawn; isComplete compares this against the total.
            layout[4] = idx - 14;
            if (text.length > start + length) {
                if (text[start + length] == '~') break;
                if (text[start + length] == '_') return;
            }
        }
    }

    /**
     * Rows start at the scroll top layout[9], and the row at layout[8] is highlighted. With
     * drawBorder, red arrows are drawn either side of it. In menuMode 1 the bar is energy pixels
     * wide.
     */
    private static void drawScrollableList(int x, int y, int align, char[] text, int[] layout,
                                           boolean highlighted, boolean bordered, boolean drawBorder) {
        Graphics g = graphics;
        int startY = y;
        int lineH = fontLineHeight(layout[12]);
        int idx = 14 + layout[9];
        int w = layout[5] + 4;
        int bottom = layout[7] + y + 4;

        while (idx < layout.length && y + lineH <= bottom) {
            int offset = 0;
            int start = layout[idx] >>> 16;
            int length = layout[idx] & 0xFFFF;
            boolean isHyphenated = false;
            if ((length >>> 15) == 1) {
                length &= 0x7FFF;
                isHyphenated = true;
            }
            int lineW = measureText(layout[12], text, start, length);
            switch (align) {
                case 1: offset = (w - lineW) >> 1; break;
                case 2: offset = w - lineW; break;
            }
            if (layout[8] == idx - 14) {
                if (!drawBorder) {
                    g.setColor(0xBF8000);
                    g.fillRect(x, y, w + (highlighted ? 0 : 4), lineH + 2);
                } else {
                    g.setColor(0x406020);
                    int rectW = menuMode == 1 ? energy : w;
                    g.fillRect(x, y, rectW, lineH + 2);
                    g.setColor(0xC00000);
                    int arrowH = lineH > 15 ? 15 : lineH;
                    for (int i = 0; i < 6; i++) {
                        g.drawLine(x - 9 + i, y + 2 + i + ((lineH - arrowH) >> 1), x - 9 + i, y + arrowH - i - 2);
                        g.drawLine(x + rectW + 8 - i, y + 2 + i + ((lineH - arrowH) >> 1), x + rectW + 8 - i, y + arrowH - i - 2);
                    }
                }
            } else if (!drawBorder) {
                g.setColor(0xFFC000);
                g.fillRect(x, y, w + 4, lineH + 2);
            }
            drawText(layout[12], text, start, length, x + offset + 2, y + 2, true);
            if (isHyphenated) {
                drawText(layout[12], hyphen, 0, 1, x + offset + lineW + 2, y + 2, true);
            }
            y += lineH;
            idx++;
            layout[4] = idx - 14;
        }

        if (highlighted) {
            g.setColor(0x604020);
            g.fillRect(x + w + 1, startY + 2, 4, layout[2] * lineH);
            if (layout[0] > layout[2]) {
                g.setColor(0xFFC000);
                // The thumb offset is the scroll top times step layout[10]; its height is visible
                // lines times step plus remainder. Example: 10 lines, 4 visible of 15 px gives
                // step 6, so the thumb is 24 px.
                g.fillRect(x + w + 2, startY + 2 + layout[9] * layout[10], 2,
                        layout[2] * layout[10] + layout[11]);
            }
        }
        if (bordered) {
            g.setColor(0);
            if (highlighted) {
                g.drawRect(x - 1, startY - 1, w + 8, layout[2] * lineH + 3);
            } else {
                g.drawRect(x - 1, startY - 1, w + 4, layout[2] * lineH + 3);
            }
            g.setColor(0x604020);
            g.fillRect(x + 2, startY + layout[2] * lineH + 3, w + (highlighted ? 9 : 5), 3);
            g.fillRect(x + w + (highlighted ? 8 : 4), startY + 2, 3, layout[2] * lineH + 4);
        }
    }

    /**
     * Moves the selection up one row, scrolling if it leaves the view. From row 0 it wraps to the
     * last row, moving the scroll top toward the end but never below 0.
     */
    private static void advanceScroll(int[] layout) {
        if (layout[8] > 0) {
            layout[8]--;
            if (layout[8] < layout[9]) {
                layout[9]--;
            }
        } else {
            layout[8] = layout[0] - 1;
            if (layout[8] >= layout[9] + layout[2]) {
                layout[9] = layout[0] - 1 - layout[2];
            }
            if (layout[9] < 0) {
                layout[9] = 0;
            }
        }
    }
}
