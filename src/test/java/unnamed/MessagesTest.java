package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.After;
import org.junit.Test;

/** The sage's message, turned by the text-speed timer, then its riddle as a list question. */
public class MessagesTest {

    @After
    public void stop() {
        Game.stop();
    }

    /** Moves the list question's cursor to the row and chooses it. */
    static void choose(int row) {
        while (GameCanvas.bodyLayout[8] != row) {
            final int from = GameCanvas.bodyLayout[8];
            Game.press(Game.DOWN);
            Game.waitFor("cursor moved", () -> GameCanvas.bodyLayout[8] != from);
        }
        Game.answer(Game.FIRE);
    }

    /** Waits for the sage's riddle, turning its message with Fire, and returns the riddle number. */
    static int riddle() {
        Game.waitFor("riddle", () -> GameCanvas.gameState == 22 || Play.text().endsWith("?"));
        while (GameCanvas.gameState != 22) {
            Game.press(Game.FIRE);
        }
        Game.waitState(22);
        int q = 0;
        while (!Play.text().equals(GameCanvas.gameTexts[264 + 4 * q])) {
            q++;
        }
        return q;
    }

    @Test
    public void messagesTurnByTimerOrFireAndTheRiddleChecksItsAnswer() {
        UseObjectTest.toSage();
        Play.setHealth(8);
        // Only riddle 5 has not been asked yet.
        GameCanvas.askedQuestionMask[0] = 0xFFF ^ (1 << 5);
        Game.press(Game.FIRE);
        Play.waitText(100);
        long shown = System.currentTimeMillis();
        // With no key the text-speed timer turns it: 1500 ms + 500 ms for each of 4 long words.
        Game.waitFor("message over", () -> !Play.text().equals(GameCanvas.gameTexts[100]));
        assertTrue(System.currentTimeMillis() - shown >= 3000);
        assertEquals(5, riddle());
        assertEquals(0xFFF, GameCanvas.askedQuestionMask[0]);
        String[] answers = new String(GameCanvas.bodyText).split("\\|");
        assertEquals(new HashSet<>(Arrays.asList(GameCanvas.gameTexts[285], GameCanvas.gameTexts[286], GameCanvas.gameTexts[287])),
                new HashSet<>(Arrays.asList(answers)));
        // The right answer (its first) leads to the thanks and the heal.
        choose(Arrays.asList(answers).indexOf(GameCanvas.gameTexts[285]));
        Play.waitText(101);
        // The heal follows once the message is turned.
        Game.waitFor("healed", () -> Game.player(26) == 14);
        Game.waitState(1);
        // Asked again, all twelve having been asked, any riddle; a wrong answer is turned away.
        Game.press(Game.FIRE);
        Play.waitText(100);
        int q = riddle();
        assertEquals(1 << q, GameCanvas.askedQuestionMask[0]);
        answers = new String(GameCanvas.bodyText).split("\\|");
        choose(answers[0].equals(GameCanvas.gameTexts[265 + 4 * q]) ? 1 : 0);
        Play.waitText(102);
        assertEquals(14, Game.player(26));
    }
}
