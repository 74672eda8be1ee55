/*
 * Fakes effect 8 as just started and walks through the east door, whose fade would play effect 0.
 * It checks that 8 is still current and that no sound was made. After the start time is moved back
 * 4500 ms, the west door plays effect 0.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

public class EffectPriorityTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void aPlayingEffectIsNotCutByALowerOne() {
        Game.start();
        Game.toMenu(true);
        Game.newGame();
        // The key is pressed by hand, not through holdUntil, so the fake can be set while the
        // player is still walking to the door.
        Game.canvas().keyPressed(Game.RIGHT);
        Game.waitFor("the door", () -> Game.player(4) >= 200);
        // As if the level-up effect (8, 4500 ms) had just started
        GameCanvas.currentSound = 8;
        GameCanvas.soundStartTime = System.currentTimeMillis();
        Game.waitFor("room 1", () -> GameCanvas.roomId == 1);
        Game.canvas().keyReleased(Game.RIGHT);
        Game.waitState(1);
        assertEquals(8, GameCanvas.currentSound);
        assertNull(GameCanvas.sound);

        // Once effect 8 has ended, the west door's effect 0 plays.
        GameCanvas.soundStartTime -= 4500;
        // Going back through the west door leads to room 0.
        FeedbackSteps.walkTo(Game.LEFT, 0);
        assertEquals(0, GameCanvas.currentSound);
        assertSame(GameCanvas.sound, GameCanvas.activeSound);
    }
}
