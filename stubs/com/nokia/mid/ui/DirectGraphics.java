/*
 * Stand-in for the Nokia UI API (com.nokia.mid.ui), written for this project.
 * It holds only the members that the game calls.
 */
package com.nokia.mid.ui;

/** Extra drawing on a MIDP Graphics; get one from DirectUtils.getDirectGraphics. */
public interface DirectGraphics {

    /** Sets the colour of the Graphics; the alpha byte is ignored (drawing is opaque). */
    void setARGBColor(int argbColor);

    /**
     * Fills the polygon of nPoints points (xPoints[xOffset + i], yPoints[yOffset + i]) in
     * argbColor; the alpha byte is ignored. The colour of the Graphics is left as it was.
     */
    void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints,
            int argbColor);
}
