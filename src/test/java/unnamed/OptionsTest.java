/*
 * Drives the main menu's options page, pressing a key on an entry through Menu.change and waiting
 * until the watched value moves. The first test flips sound, vibration, text speed and frame and
 * checks each label changes, then goes back and checks where the cursor lands. The second walks
 * text speed through its wrap in both directions, with the delays derived from it, and the frame
 * inset through its steps of 8 and its wrap.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.function.IntSupplier;

import org.junit.After;
import org.junit.Test;

/** The options page of the main menu. */
public class OptionsTest {

    @After
    public void stop() {
        Game.stop();
    }

    /** Presses the key on the entry with the action and waits for the value to change. */
    private static int step(int action, int key, IntSupplier value) {
        // Read before the press, so the wait succeeds on any change; the new value is returned for
        // the caller to check.
        int before = value.getAsInt();
        Menu.change(action, key);
        Game.waitFor("a change by action " + action, () -> value.getAsInt() != before);
        return value.getAsInt();
    }

    @Test
    public void optionsToggleAndChangeAndBackPutsTheCursorOnOptions() {
        Game.start(true);
        Game.toMenu(true);
        Menu.openOptions();
        // Sound, vibration, text speed, frame, back: the config enables no tips and no cheat entry.
        assertArrayEquals(new int[] {21, 22, 24, 25, 29},
                Arrays.copyOf(GameCanvas.menuActions, GameCanvas.menuLayout[0]));
        String soundOn = Menu.label(21);

        // Booleans are mapped to 0 or 1 so step can compare them as ints.
        step(21, Game.FIRE, () -> GameCanvas.audioEnabled ? 1 : 0);
        assertNull(GameCanvas.musicPlayer);
        assertNotEquals(soundOn, Menu.label(21));
        // Left flips sound back just as Fire does, and a new music player appears.
        step(21, Game.LEFT, () -> GameCanvas.audioEnabled ? 1 : 0);
        assertNotNull(GameCanvas.musicPlayer);
        assertEquals(soundOn, Menu.label(21));

        String vibration = Menu.label(22);
        step(22, Game.RIGHT, () -> GameCanvas.vibrationEnabled ? 1 : 0);
        assertNotEquals(vibration, Menu.label(22));

        String speed = Menu.label(24);
        // Speed starts at 1, and Fire moves it to 2 as Right does.
        assertEquals(2, step(24, Game.FIRE, () -> GameCanvas.textSpeed));
        assertNotEquals(speed, Menu.label(24));
        assertEquals(8, step(25, Game.FIRE, () -> GameCanvas.frameInsetY));

        Menu.change(29, Game.FIRE);
        Game.waitFor("main page", () -> GameCanvas.menuMode == 0);
        // Going back puts the cursor on the entry with action 13, and menuLayout[8] holds that
        // same row.
        assertEquals(13, GameCanvas.menuActions[GameCanvas.menuSelection]);
        assertEquals(GameCanvas.menuSelection, GameCanvas.menuLayout[8]);
    }

    @Test
    public void speedCyclesThroughThreeValuesAndTheFrameStepsBy8AndWraps() {
        Game.start(true);
        Game.toMenu(false);
        Menu.openOptions();
        IntSupplier speed = () -> GameCanvas.textSpeed;
        // Each row is the key, the speed expected and its word delay: 1 to 2 gives 250, 2 wraps to
        // 0 giving 750, Left from 0 wraps to 2, then 1 gives 500. The page delay is always three
        // times the word delay.
        int[][] speeds = {{Game.RIGHT, 2, 250}, {Game.RIGHT, 0, 750}, {Game.LEFT, 2, 250}, {Game.LEFT, 1, 500}};
        for (int[] s : speeds) {
            assertEquals(s[1], step(24, s[0], speed));
            assertEquals(s[2], GameCanvas.wordDelay);
            assertEquals(3 * s[2], GameCanvas.pageBaseDelay);
        }

        // frameWidthMin is 0 (the config sets none): 0 is "Max", 32 is "Min".
        IntSupplier frame = () -> GameCanvas.frameInsetY;
        int height = GameCanvas.mapHeight;
        assertTrue(Menu.label(25).endsWith(" Max"));
        // At an inset of 8 the map is 16 pixels shorter and the label shows " -1".
        assertEquals(8, step(25, Game.RIGHT, frame));
        assertTrue(Menu.label(25).endsWith(" -1"));
        assertEquals(height - 16, GameCanvas.mapHeight);
        assertEquals(16, step(25, Game.RIGHT, frame));
        assertEquals(24, step(25, Game.RIGHT, frame));
        assertEquals(32, step(25, Game.RIGHT, frame));
        assertTrue(Menu.label(25).endsWith(" Min"));
        // Past 32 the inset wraps to 0 and the map height returns to its first value; Left from 0
        // wraps to 32.
        assertEquals(0, step(25, Game.RIGHT, frame));
        assertEquals(height, GameCanvas.mapHeight);
        assertEquals(32, step(25, Game.LEFT, frame));
        assertEquals(24, step(25, Game.LEFT, frame));
    }
}
