/*
 * Checks that a menu music player runs only while the menu is shown: the options page's sound
 * entry closes it and builds a new one, starting play closes it, and the menu opened from play
 * starts one again. Each stage keeps the previous Player reference so the test can see that it
 * reached CLOSED after the field was cleared.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import javax.microedition.media.Player;

import org.junit.After;
import org.junit.Test;

public class MenuMusicTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void menuMusicPlaysInTheMenuOnly() {
        Game.start();
        Game.toMenu(true);
        Player first = GameCanvas.musicPlayer;
        assertEquals(Player.STARTED, first.getState());

        // Sound off in the options stops the music, sound on starts it again.
        Menu.openOptions();
        // Action 21 is the sound entry and Fire flips it; the test then waits for the flag instead
        // of reading it at once.
        Menu.change(21, Game.FIRE);
        Game.waitFor("sound off", () -> !GameCanvas.audioEnabled);
        assertNull(GameCanvas.musicPlayer);
        assertEquals(Player.CLOSED, first.getState());
        Menu.change(21, Game.FIRE);
        Game.waitFor("music", () -> GameCanvas.musicPlayer != null);
        Player second = GameCanvas.musicPlayer;
        assertEquals(Player.STARTED, second.getState());
        Menu.change(29, Game.FIRE);
        // Besides the main page, the wait needs its first entry to target state 8, as it does when
        // no save offers Continue (13).
        Game.waitFor("the main page", () -> GameCanvas.menuMode == 0 && GameCanvas.menuTargetStates != null
                && GameCanvas.menuTargetStates[0] == 8);

        // Play stops it; the menu opened from play starts it.
        Game.newGame();
        assertNull(GameCanvas.musicPlayer);
        assertEquals(Player.CLOSED, second.getState());
        // SOFT1 leaves play for the menu.
        Game.press(Game.SOFT1);
        Game.waitMenu();
        assertEquals(Player.STARTED, GameCanvas.musicPlayer.getState());
    }
}
