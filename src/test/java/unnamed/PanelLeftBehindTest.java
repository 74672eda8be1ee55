package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.After;
import org.junit.Test;

/** Back in play after a text on the backpack, the room is drawn and not the backpack. */
public class PanelLeftBehindTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void playDrawsNoPanelAfterAPanelScreensText() {
        Screens.play(false);
        int room = WorldMapTest.pixel(88, 60);
        Screens.next(2, 27);   // the backpack's tip: a text shown over the panel
        assertNotEquals(room, WorldMapTest.pixel(88, 60));
        Game.press(Game.SOFT1);
        Game.waitState(1);
        assertEquals(room, WorldMapTest.pixel(88, 60));
    }
}
