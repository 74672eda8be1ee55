package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Map;

import org.junit.After;
import org.junit.Test;

/** The "game" record store written on leaving play and at a checkpoint, cleared by a new game. */
public class SaveTest {

    @After
    public void stop() {
        Game.stop();
    }

    private static boolean flag100(byte[] rec) {
        return (rec[4 + 8 + 512 + (100 >> 3)] & 1 << (100 & 7)) != 0;
    }

    @Test
    public void leavingPlayAndACheckpointWriteTheGameAndANewGameClearsIt() throws Exception {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        assertNull(Saves.record());

        // Pick up the red potion (80, 192) and leave play with the soft key.
        Game.holdUntil(Game.RIGHT, "x 80", () -> Game.player(4) >= 80);
        Game.holdUntil(Game.DOWN, "the potion", () -> Game.player(67) == 4);
        int x = Game.player(4);
        int y = Game.player(5);
        Saves.toMenu();
        byte[] rec = Saves.record();
        assertNotNull(rec);
        // mode 0, level 0, room 0, data set 0
        assertEquals(0, rec[0] + rec[1] + rec[2] + rec[3]);
        Map<Integer, Integer> player = Saves.entry(rec, 0, false);
        // The position written is the last step's start (checkpointPos), a step from the live one.
        assertEquals(GameCanvas.checkpointPos[0], (int) player.get(4));
        assertEquals(GameCanvas.checkpointPos[1], (int) player.get(5));
        assertTrue(Math.abs(x - player.get(4)) <= 4 && Math.abs(y - player.get(5)) <= 4);
        assertEquals(4, (int) player.get(67));
        assertEquals(0xffff, (int) Saves.entry(rec, 4, false).get(3));
        assertFalse(flag100(rec));

        // Through the door: room 0's exit script sets flag 100, room 1's enter script saves.
        Saves.continueGame();
        Game.holdUntil(Game.UP, "y 128", () -> Game.player(5) <= 128);
        Game.holdUntil(Game.RIGHT, "room 1", () -> GameCanvas.roomId == 1);
        Game.waitState(1);
        rec = Saves.record();
        assertEquals(1, rec[2]);
        assertTrue(flag100(rec));
        assertEquals(1, (int) Saves.entry(rec, 0, false).get(88));

        // New game over the save: question 91 ("yes" is Fire), then the tips question.
        Saves.toMenu();
        Game.choose(8);
        Game.waitState(22);
        String q91 = new String(GameCanvas.currentText);
        assertEquals("A saved game exists. Start a new game anyway?", q91);
        Game.waitFor("the tips question", () -> {
            if (q91.equals(new String(GameCanvas.currentText))) {
                Game.press(Game.FIRE);
            }
            return !q91.equals(new String(GameCanvas.currentText));
        });
        Game.answer(Game.SOFT2);
        Game.waitState(0);
        assertNull(Saves.record());
        assertFalse(GameCanvas.hasSave);
    }
}
