package unnamed;

import static org.junit.Assert.assertEquals;

import emulator.Emulator;
import javax.microedition.lcdui.Image;
import org.junit.After;
import org.junit.Test;

/** The world map (state 5), the last of the screens the right soft key cycles through. */
public class WorldMapTest {

    @After
    public void stop() {
        Game.stop();
    }

    /** Presses a key and waits for the scroll, in quarter pixels from the centred map. */
    static void scroll(int key, int x, int y) {
        Game.press(key);
        Game.waitFor("scroll " + x + "," + y, () -> GameCanvas.scrollX == x && GameCanvas.scrollY == y);
    }

    static int pixel(int x, int y) {
        return pixel(paint(), x, y);
    }

    static Image paint() {
        GameCanvas.hudDirty = true;   // the screens draw their panel when it is due
        return Emulator.paint(176, 208);
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    /**
     * A pixel of the map screen. The game's own repaint may clear hudDirty before this paint
     * reads it, leaving the background alone: it paints again until the map's frame shows.
     */
    static int mapPixel(int x, int y) {
        Image[] image = new Image[1];
        Game.waitFor("the map's frame", () -> pixel(image[0] = paint(), 19, 150) == 0xffc000);
        return pixel(image[0], x, y);
    }

    @Test
    public void showsTheRoomsMapScrollsRecentresAndExplains() {
        Screens.play(false);
        Screens.next(2, 27);
        Screens.next(3, 25);
        Screens.next(4, 57);
        Game.press(Game.SOFT2);
        Screens.dismiss(34);
        Screens.dismiss(35);
        Game.waitState(5);
        assertEquals(Play.label(197), new String(GameCanvas.titleText));   // the room's title
        assertEquals(0x3c5a3c, mapPixel(88, 150));                            // map 0, centred
        // A key moves half the view; the 272 x 336 map stops at its edges.
        int viewW = GameCanvas.screenWidth - 40;
        int viewH = GameCanvas.screenHeight - 40;
        int maxX = (272 - viewW) * 2;
        int maxY = (336 - viewH) * 2;
        scroll(Game.RIGHT, Math.min(viewW * 2, maxX), 0);
        scroll(Game.RIGHT, maxX, 0);
        assertEquals(0x1e2d1e, mapPixel(GameCanvas.screenWidth - 21, 150));   // right edges meet
        scroll(Game.DOWN, maxX, Math.min(viewH * 2, maxY));
        scroll(Game.DOWN, maxX, maxY);
        scroll(Game.STAR, 0, 0);
        scroll('7', -viewW * 2, viewW);        // diagonals: half a view across, a quarter down
        scroll('3', 0, 0);
        Game.press(Game.FIRE);
        Screens.dismiss(35);
    }
}
