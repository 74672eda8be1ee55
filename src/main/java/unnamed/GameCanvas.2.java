package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public static final int[] EMPTY_INTS = new int[0];
    public static int currentIndex = -1;
    public static int margin = 10;
    public static Image[] images;
    public static int cellSize = 17;
    public static Image titleImage;
    public static String[] texts = new String[0];
    public static int screenHeight;
    public static int screenWidth;
    public static Graphics canvasGraphics;

    private static String buildItemLabel(int i) {
        String str = "UNKNOWN";
        short flags;
        // A missing flags property (-1) counts as no flags, while a missing base yields "UNKNOWN".
        if ((flags = getProperty(i, 34)) == -1) {
            flags = 0;
        }
        short base;
        if ((base = getProperty(i, 35)) == -1) {
            return str;
        }
        int nameIndex;
        // Bits 7-8 of the flags pick one of four consecutive name strings after base; e.g. flags
        // 0x100 gives base + 2.
        String name = getString(nameIndex = base + ((flags & 0x180) >> 7));
        // Bit 4 returns the name with a suffix and skips the modifier templates.
        if ((flags & 16) != 0) {
            String suffix = getString(74);
            String label;
            return label = new StringBuffer().append(name).append(" (").append(suffix).append(")").toString();
        }
        if ((flags & 3584) == 0 && (flags & 61440) == 0) {
            return name;
        }
        String template;
        if ((flags & 3584) != 0) {
            if ((flags & 61440) != 0) {
                template = getString(80);
            } else {
                template = getString(79);
            }
        } else {
            template = getString(81);
        }
        // The template holds the placeholders $1 (name), $2 and $3 (modifiers)
        StringBuffer stringBuffer = new StringBuffer(template);
        int i2 = template.indexOf("$1");
        stringBuffer.delete(i2, i2 + 2);
        stringBuffer.insert(i2, name);
        String label = stringBuffer.toString();
        if ((flags & 3584) != 0) {
            // Bits 9-11 hold a 1-based index, so a nonzero value n picks string 154 + n.
            String part = getString(155 + ((flags & 3584) >> 9) - 1);
            // The label is re-read from the buffer after each replacement, so indexOf matches the
            // buffer's current offsets.
            int i3 = label.indexOf("$2");
            stringBuffer.delete(i3, i3 + 2);
            stringBuffer.insert(i3, part);
            label = stringBuffer.toString();
        }
        if ((flags & 61440) != 0) {
            // Bits 12-15 likewise pick string 159 + n.
            String part = getString(160 + ((flags & 61440) >> 12) - 1);
            int i3 = label.indexOf("$3");
            stringBuffer.delete(i3, i3 + 2);
            stringBuffer.insert(i3, part);
            label = stringBuffer.toString();
        }
        return label;
    }

    private static void drawTooltip(int i, int i2, int i3) {
        if (i3 < 0) {
            return;
        }
        Graphics graphics = canvasGraphics;
        String buildItemLabel = buildItemLabel(i3);
        if ((getProperty(i3, 34) & 1) > 0) {
            buildItemLabel = new StringBuffer().append(buildItemLabel).append(" (").append(getProperty(i3, 15)).append(")").toString();
        } else if (getProperty(i3, 15) > 0 && getProperty(i3, 15) == getProperty(i3, 16)) {
            buildItemLabel = new StringBuffer().append(buildItemLabel).append(" ").append(getString(78)).toString();
        }
        int anchorX = i;
        int i5 = 1;
        setFontColor(0, 0);
        int[] wrapText = wrapText(buildItemLabel.toCharArray(), '\0', screenWidth - 12 - 6, 100, 0);
        // Shifts the box left so it ends 6 pixels inside the right edge; e.g. with width 240 and
        // no translation, x 200 with box width 60 becomes 174.
        if (i + wrapText[5] > screenWidth - 6 - graphics.getTranslateX()) {
            i -= i + wrapText[5] - screenWidth + 6 + graphics.getTranslateX();
        }
        // Not enough room below: place the box above the anchor
        if (i2 + wrapText[6] > screenHeight) {
            // A box flipped above is clamped to y 6 and gets no connector line.
            if ((i2 -= wrapText[6] + cellSize + 7) <= 0) {
                i2 = 6;
            }
            i5 = 0;
        }
        drawTextBox(i, i2, 16760832, 0, buildItemLabel.toCharArray(), wrapText, true, true, true);
        if (i5 != 0) {
            graphics.setColor(16760832);
            graphics.drawLine(anchorX, i2 - 1, anchorX + cellSize, i2 - 1);
        }
    }
}
