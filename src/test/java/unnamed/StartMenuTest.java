/*
 * Drives the start sequence through the sound question, the splash (state 10), loading and the
 * main menu, checking audio, images and music, and which menu entries appear before and after a
 * game.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Sound question, splash, loading, main menu. */
public class StartMenuTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void soundYesThenFireSkipsTheSplashToTheMenuWithMusicAndNoContinue() {
        Game.start();
        Game.answer(Game.FIRE);
        Game.waitState(10);
        assertTrue(GameCanvas.audioEnabled);
        // Timed from the splash's arrival, so reaching the menu under 3.5 s shows that Fire cut
        // the splash short.
        long shown = System.currentTimeMillis();
        Game.press(Game.FIRE);
        Game.waitMenu();
        // The splash alone stays 4 s.
        assertTrue(System.currentTimeMillis() - shown < 3500);
        assertNotNull(GameCanvas.backgroundImage);
        assertNotNull(GameCanvas.healthBarImage);
        assertNotNull(GameCanvas.musicPlayer);
        // New game, Options, Help, About, Exit: nothing to continue.
        assertArrayEquals(new byte[] {8, 21, 15, 17, 12}, GameCanvas.menuTargetStates);
    }

    @Test
    public void soundNoPlaysNoMusicAndContinueAppearsOnceAGameWasPlayed() {
        Game.start();
        Game.toMenu(false);
        assertFalse(GameCanvas.audioEnabled);
        assertNull(GameCanvas.musicPlayer);
        // New game (target 8), its question answered with the right soft key, then the loading
        // screen (state 0), which Fire closes into play (state 1).
        Game.choose(8);
        Game.answer(Game.SOFT2);
        Game.waitState(0);
        Game.press(Game.FIRE);
        Game.waitState(1);
        // Leaving play with the left soft key puts Continue (13) first in the menu, already
        // selected.
        Game.press(Game.SOFT1);
        Game.waitMenu();
        assertEquals(13, GameCanvas.menuTargetStates[0]);
        assertEquals(0, GameCanvas.menuSelection);
    }
}
