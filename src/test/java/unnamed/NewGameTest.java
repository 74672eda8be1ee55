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
        assertEquals(0, GameCanvas.level2);
        assertEquals(0, GameCanvas.mapId);
        assertTrue(GameCanvas.objectCount > 1);
    }
}
