package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The options are kept in the "prefs" record store and read again at the next start. */
public class PrefsTest {

    @After
    public void stop() {
        Game.stop();
    }

    private static byte[] readPrefs() throws Exception {
        RecordStore store = RecordStore.openRecordStore("prefs", false);
        byte[] data = store.getRecord(1);
        store.closeRecordStore();
        return data;
    }

    /** Writes the record while the game waits at the sound question, before state 9 reads it. */
    private static void writePrefs(byte[] data) throws Exception {
        Game.waitState(22);
        RecordStore store = RecordStore.openRecordStore("prefs", true);
        store.addRecord(data, 0, data.length);
        store.closeRecordStore();
    }

    @Test
    public void optionsSavedOnLeavingThePageAreInForceAfterARestart() throws Exception {
        Game.start(true);
        Game.toMenu(true);
        Menu.openOptions();
        Menu.change(21, Game.FIRE);
        Menu.change(22, Game.FIRE);
        Menu.change(24, Game.LEFT);
        Menu.change(25, Game.LEFT);
        Menu.change(29, Game.FIRE);
        Game.waitFor("main page", () -> GameCanvas.menuMode == 0);
        byte[] saved = readPrefs();
        // sound off, vibration off, no cheat, speed 0, frame 32
        assertEquals(15, saved.length);
        assertArrayEquals(new byte[] {0, 0, 0, 0, 32}, Arrays.copyOf(saved, 5));

        // A phone keeps its record stores between runs; MicroEmulator's memory stores last one
        // start, so the record is carried over to the new start.
        Game.stop();
        Game.start(true);
        writePrefs(saved);
        Game.toMenu(true);
        // The stored sound setting overrides the answer to the question.
        assertFalse(GameCanvas.audioEnabled);
        assertNull(GameCanvas.musicPlayer);
        assertFalse(GameCanvas.vibrationEnabled);
        assertEquals(0, GameCanvas.textSpeed);
        assertEquals(750, GameCanvas.wordDelay);
        assertEquals(32, GameCanvas.frameInsetY);
    }

    @Test
    public void aRecordWithASpeedAbove2KeepsTheDelaysAndPlayTime() throws Exception {
        Game.start(true);
        writePrefs(new byte[] {1, 0, 1, 3, 16, 5, 0, 0, 0, 0, 0, 0, 0, 0, 0});
        int delay = GameCanvas.wordDelay;
        int progress = GameCanvas.playTimeSeconds;
        Game.toMenu(false);
        // Read before the speed, as the code does; the cheat needs its capability from the config.
        assertTrue(GameCanvas.audioEnabled);
        assertFalse(GameCanvas.vibrationEnabled);
        assertFalse(GameCanvas.cheatEnabled);
        assertEquals(16, GameCanvas.frameInsetY);
        // The speed throws: the delays and the play time keep their values.
        assertEquals(delay, GameCanvas.wordDelay);
        assertEquals(3 * delay, GameCanvas.pageBaseDelay);
        assertEquals(progress, GameCanvas.playTimeSeconds);
    }
}
