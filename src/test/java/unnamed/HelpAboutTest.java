/*
 * Before each test the game is started and taken to the main menu. Entries are chosen by their
 * target state: 15 opens Help and 17 opens About. A page counts as shown once gameState is 6 and
 * currentLayout is set. Both tests check that leaving a page brings back the menu with the cursor
 * on the entry that opened it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** Help and About. */
public class HelpAboutTest {

    @Before
    public void start() {
        Game.start();
        Game.toMenu(false);
    }

    @After
    public void stop() {
        Game.stop();
    }

    private static int[] page() {
        int[] layout = GameCanvas.currentLayout;
        // Gives null outside state 6 or before a layout exists, so the waits poll until the page
        // is really up.
        return GameCanvas.gameState == 6 && layout != null ? layout : null;
    }

    @Test
    public void helpTurnsItsPagesWithFireAndReturnsToTheMenu() {
        Game.choose(15);
        Game.waitFor("help", () -> page() != null);
        // Index 3 of the layout is 0 on the first page and rises above 0 after Fire turns to the
        // next page.
        assertEquals(0, page()[3]);
        Game.press(Game.FIRE);
        Game.waitFor("second page", () -> page() != null && page()[3] > 0);
        // Fire on the second page leaves Help.
        Game.press(Game.FIRE);
        Game.waitMenu();
        assertEquals(15, GameCanvas.menuTargetStates[GameCanvas.menuSelection]);
    }

    @Test
    public void aboutShowsText0WithTheVersionFromTheDescriptor() {
        // The version comes from boids.jad, which Emulator.start loads with --propertiesjad.
        String version = Emulator.midlet().getAppProperty("MIDlet-Version");
        assertNotNull(version);
        Game.choose(17);
        Game.waitFor("about", () -> page() != null);
        String shown = new String(GameCanvas.currentText);
        assertTrue(shown, shown.contains(" " + version));
        // The shown text keeps none of the ":v:" sequence.
        assertFalse(shown.contains(":v:"));
        Game.press(Game.FIRE);
        Game.waitMenu();
        assertEquals(17, GameCanvas.menuTargetStates[GameCanvas.menuSelection]);
    }
}
