/*
 * Checks that a new game opens level 0, room 0 with more than one object, and that a tile load
 * made with no tile size yet gives tiles of 16.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class NewGameTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void startsTheFirstRoomWithThePlayer() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        assertEquals(0, GameCanvas.activeLevel);
        assertEquals(0, GameCanvas.roomId);
        assertTrue(GameCanvas.objectCount > 1);
    }

    @Test
    public void theFirstTileLoadCutsTheSheetIntoRowsOfTheTileSize() {
        Game.start();
        // Clearing both fields makes the load behave as the first one.
        GameCanvas.tileSize = 0;
        GameCanvas.tileImages = null;
        Saves.call("loadTiles", new Class[] {int.class, int.class, int.class}, 0, 0, 0);
        assertEquals(16, GameCanvas.tileSize);
        assertEquals(16, GameCanvas.tileImages[0].getHeight());
    }
}
