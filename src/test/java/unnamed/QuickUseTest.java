package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** '*' uses the red potion (item 284) when it is carried. */
public class QuickUseTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void starDrinksTheCarriedPotionAndNothingWithoutIt() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Play.setHealth(8);
        Game.press(Game.STAR);
        Game.sleep(200);
        assertEquals(8, Game.player(26));
        // Pick up the potion (object 4) lying south-east of the start.
        Play.walk(Game.DOWN, 5, 190);
        Play.walk(Game.RIGHT, 4, 70);
        Game.waitFor("potion carried", () -> Game.player(67) == UseObjectTest.POTION);
        Game.press(Game.STAR);
        // Its script heals 6 and removes it.
        Game.waitFor("healed", () -> Game.player(26) == 14);
        Game.waitFor("potion gone", () -> Game.player(67) == -1);
        assertEquals(14, GameCanvas.playerHp);
    }
}
