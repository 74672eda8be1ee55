package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** The collision rule: solid tiles and objects block, and the player slides along them. */
public class CollisionTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void wallsAndObjectsBlockAndThePlayerSlidesAlong() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        // The top row of tiles (y 0..15) is solid.
        Game.hold(Game.UP, 3000);
        assertEquals(16, Game.player(5));
        // Up-right along that wall keeps going to the right.
        int x = Game.player(4);
        Game.hold(51, 500);
        assertTrue(Game.player(4) >= x + 16);
        assertTrue(Game.player(5) >= 15);
        // Walking right at the height of the sage (128, 64): it blocks, and the player is nudged
        // round it, so it passes with its feet clear of the sage's (y 60..68 would overlap).
        Play.walk(Game.DOWN, 5, 66);
        Play.walk(Game.RIGHT, 4, 150);
        int y = Game.player(5);
        assertTrue("y " + y, y < 60 || y > 68);
    }
}
