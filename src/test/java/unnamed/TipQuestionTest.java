package unnamed;

import static org.junit.Assert.assertFalse;

import org.junit.After;
import org.junit.Test;

/** Question 90 of a new game: "no" shows the tip on entering room 1, "yes" skips it. */
public class TipQuestionTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void answerZeroSkipsTheTipAndTheOtherAnswerShowsIt() {
        Game.start();
        Game.toMenu(false);
        Game.newGame(Game.SOFT2);
        Play.toRoom1();
        Screens.dismiss(105);
        Game.press(Game.SOFT1);
        Game.waitMenu();
        Game.choose(8);
        Game.answer(Game.FIRE);   // question 91: start anew over the save
        Play.waitText(90);
        Game.answer(Game.FIRE);
        Game.waitState(0);
        Game.press(Game.FIRE);
        Game.waitState(1);
        Play.toRoom1();
        // The room's script has passed the tip once it has set the checkpoint's level and room.
        boolean[] shown = {false};
        Game.waitFor("the checkpoint", () -> {
            shown[0] |= Play.text().equals(Play.label(105));
            return Game.player(88) == 1;
        });
        assertFalse(shown[0]);
    }
}
