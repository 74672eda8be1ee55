/*
 * Checks that answering no to the sound question leaves the game silent: no music player at the
 * menu, and no effect chosen or created after walking into room 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.After;
import org.junit.Test;

public class SoundOffTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void nothingPlaysWithSoundOff() {
        Game.start();
        Game.toMenu(false);
        assertNull(GameCanvas.musicPlayer);
        Game.newGame();
        FeedbackSteps.walkToRoom1();
        assertEquals(-1, GameCanvas.currentSound);
        assertNull(GameCanvas.activeSound);
        assertNull(GameCanvas.sound);
    }
}
