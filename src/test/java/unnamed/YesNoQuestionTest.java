package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The gate of room 1 asks a yes/no question in play; the soft key says no, Fire yes. */
public class YesNoQuestionTest {

    @After
    public void stop() {
        Game.stop();
    }

    /** Fire on the gate: its message, turned with Fire, then its question. */
    static void askGate() {
        Game.press(Game.FIRE);
        Play.waitText(103);
        while (GameCanvas.gameState != 22) {
            Game.press(Game.FIRE);
        }
        Game.waitState(22);
        assertEquals(GameCanvas.gameTexts[210] + "\\" + GameCanvas.gameTexts[199] + "?", Play.text());
    }

    @Test
    public void theGatesQuestionIsAnsweredWithTheSoftKeyOrFire() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Play.toRoom1();
        // Round the goblins' reach to the gate (360, 128).
        Play.walk(Game.UP, 5, 80);
        Play.walk(Game.RIGHT, 4, 340);
        Play.walk(Game.DOWN, 5, 128);
        Play.walk(Game.RIGHT, 4, 346);
        askGate();
        Game.answer(Game.SOFT2);
        Game.waitState(1);
        assertEquals(0, GameCanvas.activeLevel);
        askGate();
        Game.answer(Game.FIRE);
        Game.waitFor("next level", () -> GameCanvas.activeLevel == 1);
    }
}
