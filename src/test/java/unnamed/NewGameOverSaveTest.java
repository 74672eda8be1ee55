package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;
import org.junit.After;
import org.junit.Test;

/** New game over a saved game, the tips question, the loading screen and the first room. */
public class NewGameOverSaveTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void newGameAsksFirstThenLoadsWithAHintAndShowsTheRoomTitle() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        // Leaving play for the menu saves the game.
        Game.press(Game.SOFT1);
        Game.waitState(21);
        Game.waitFor("saved, with Continue in the menu", () -> {
            byte[] targets = GameCanvas.menuTargetStates;
            return GameCanvas.hasSave && targets != null && targets[0] == 13;
        });
        Game.choose(8);
        Play.waitText(91);
        Game.answer(Game.SOFT2);
        Game.waitState(21);
        Game.choose(8);
        Play.waitText(91);
        Game.answer(Game.FIRE);
        Play.waitText(90);
        Game.answer(Game.FIRE);
        // The loading screen: a riddle with its three answers as the hint, and the progress.
        Game.waitState(0);
        int q = 0;
        while (!Play.text().equals(GameCanvas.gameTexts[264 + 4 * q])) {
            q++;
        }
        String hint = new String(GameCanvas.bodyText);
        for (int k = 1; k <= 3; k++) {
            assertTrue(hint.contains(GameCanvas.gameTexts[264 + 4 * q + k]));
        }
        Game.waitFor("loaded", () -> GameCanvas.loadProgress == 100);
        Game.press(Game.FIRE);
        Game.waitState(1);
        // The room's title, which then slides away.
        assertEquals(GameCanvas.gameTexts[197], new String(GameCanvas.titleText));
        assertTrue(GameCanvas.titleY > 0);
        Game.waitFor("title gone", () -> GameCanvas.titleY <= 0);
        // No text box is left over the HUD: the health bar shows in its green.
        int[] pixel = new int[1];
        Emulator.paint(176, 208).getRGB(pixel, 0, 1, GameCanvas.frameInsetX + 30, GameCanvas.frameInsetY + 9, 1, 1);
        assertEquals(0x40FF40, pixel[0] & 0xFFFFFF);
        assertEquals(48, Game.player(4));
        assertEquals(0, GameCanvas.roomId);
    }
}
