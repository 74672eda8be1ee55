/*
 * Checks that on MicroEmulator's stock device the options page lists entry 21 but hides entry 22,
 * the vibration option that VibrationTest switches.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

public class VibrationOptionTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void isHiddenWhereTheHostCannotVibrate() {
        // MicroEmulator's device answers vibrate(0) with false.
        Game.start();
        Game.toMenu(false);
        Menu.openOptions();
        assertTrue(Menu.entry(21) >= 0);
        assertFalse(Menu.entry(22) >= 0);
    }
}
