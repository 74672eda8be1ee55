/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project.
 * It holds only the members that the game calls.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    private DirectUtils() {
    }

    /** Returns a DirectGraphics that draws on g. */
    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new Direct(g);
    }

    /**
     * Draws with the plain MIDP Graphics. MIDP 2.0 has no alpha blending for primitives, so
     * the alpha byte of ARGB colours is ignored: translucent fills come out opaque.
     */
    private static final class Direct implements DirectGraphics {
        private final Graphics g;

        Direct(Graphics g) {
            this.g = g;
        }

        public void setARGBColor(int argbColor) {
            g.setColor(argbColor & 0xFFFFFF);
        }

        /** Even-odd scanline fill; a row y is sampled on the half-open edge span [y0, y1). */
        public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset,
                int nPoints, int argbColor) {
            if (nPoints < 3) {
                return;
            }
            int minY = Integer.MAX_VALUE;
            int maxY = Integer.MIN_VALUE;
            for (int i = 0; i < nPoints; i++) {
                int y = yPoints[yOffset + i];
                if (y < minY) {
                    minY = y;
                }
                if (y > maxY) {
                    maxY = y;
                }
            }
            int oldColor = g.getColor();
            g.setColor(argbColor & 0xFFFFFF);
            int[] cross = new int[nPoints];
            for (int y = minY; y < maxY; y++) {
                int count = 0;
                for (int i = 0; i < nPoints; i++) {
                    int j = i + 1 == nPoints ? 0 : i + 1;
                    int x0 = xPoints[xOffset + i];
                    int y0 = yPoints[yOffset + i];
                    int x1 = xPoints[xOffset + j];
                    int y1 = yPoints[yOffset + j];
                    if ((y0 <= y && y < y1) || (y1 <= y && y < y0)) {
                        int x = x0 + (y - y0) * (x1 - x0) / (y1 - y0);
                        // Insertion sort keeps the crossings in order.
                        int k = count++;
                        while (k > 0 && cross[k - 1] > x) {
                            cross[k] = cross[k - 1];
                            k--;
                        }
                        cross[k] = x;
                    }
                }
                for (int k = 0; k + 1 < count; k += 2) {
                    g.fillRect(cross[k], y, cross[k + 1] - cross[k] + 1, 1);
                }
            }
            g.setColor(oldColor);
        }
    }
}
