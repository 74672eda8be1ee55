/*
 * Starts the game, lets a goblin hit the player and expects a 250 ms vibration request; then
 * switches vibration off, returns through Continue and expects the next hit to request none.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class VibrationTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void hitsVibrateOnlyWhileVibrationIsOn() {
        Game.start(true);
        Game.toMenu(false);
        Game.newGame();
        FeedbackSteps.walkToRoom1();
        FeedbackSteps.walkUntilHit();
        assertTrue(VibratingDevice.calls.contains(250));

        // Vibration off in the options, then back to the game
        Game.press(Game.SOFT1);
        Game.waitMenu();
        Menu.openOptions();
        Menu.change(22, Game.FIRE);
        Game.waitFor("vibration off", () -> !GameCanvas.vibrationEnabled);
        Menu.change(29, Game.FIRE);
        // Continue (13) heads the main page only once the options page has closed, so it is waited
        // for before being chosen.
        Game.waitFor("the main page", () -> GameCanvas.menuMode == 0 && GameCanvas.menuTargetStates != null
                && GameCanvas.menuTargetStates[0] == 13);
        Game.choose(13);
        Game.waitState(1);
        // Cleared so that only requests made by the next hit are counted.
        VibratingDevice.calls.clear();
        // The goblin next to the player hits again.
        FeedbackSteps.waitHit();
        assertFalse(VibratingDevice.calls.contains(250));
    }
}
