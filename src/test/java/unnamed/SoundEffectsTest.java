package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Test;

public class SoundEffectsTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void effectsPlayWithSoundOn() {
        Game.start();
        Game.toMenu(true);
        Game.newGame();
        FeedbackSteps.walkToRoom1();
        // The door's effect 0, a Sound made from record 0 of SFX.bin
        assertEquals(0, GameCanvas.currentSound);
        assertNotNull(GameCanvas.sound);
        assertSame(GameCanvas.sound, GameCanvas.activeSound);
        // A swing plays the click, effect 1, which is higher and cuts effect 0.
        Game.waitFor("the click", () -> {
            Game.press(Game.FIRE);
            return GameCanvas.currentSound == 1;
        });
        assertNotNull(GameCanvas.clickSound);
        assertSame(GameCanvas.clickSound, GameCanvas.activeSound);
    }
}
