package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Walking while a key is held, and the camera over room 0 (256 pixels, wider than the view). */
public class WalkTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void eightDirectionsAndTheCameraFollows() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        // key, sign of x, sign of y: arrows, then '9', '7', '3', '1'
        int[][] moves = {{Game.RIGHT, 1, 0}, {Game.LEFT, -1, 0}, {Game.DOWN, 0, 1}, {Game.UP, 0, -1},
            {57, 1, 1}, {55, -1, 1}, {51, 1, -1}, {49, -1, -1}};
        for (int[] move : moves) {
            int x = Game.player(4);
            int y = Game.player(5);
            Game.hold(move[0], 300);
            assertEquals("x for key " + move[0], move[1], Integer.signum(Game.player(4) - x));
            assertEquals("y for key " + move[0], move[2], Integer.signum(Game.player(5) - y));
        }
        assertEquals(0, GameCanvas.cameraX);
        Play.walk(Game.RIGHT, 4, 200);
        // The camera stops at the room's edge: 256 - 176.
        Game.waitFor("camera at the edge", () -> GameCanvas.cameraX == 80);
        int onScreen = Game.player(4) - GameCanvas.cameraX;
        assertTrue(onScreen > 88 && onScreen < 176);
    }
}
