package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** The player's death ends the game and returns to the main menu. */
public class DeathTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void thePlayersDeathReturnsToTheMainMenu() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Play.toRoom1();
        Play.setHealth(4);
        Play.zeroRandom();
        Play.setProperty(GameCanvas.playerSprite, 29, 0);   // the player's evasion beats a roll of 0
        Play.walk(Game.RIGHT, 4, 190);
        Game.waitState(21);
        // No game in memory is left to continue.
        assertFalse(GameCanvas.gameInProgress);
    }
}
