package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The stats screen (state 4): raising a stat costs 2 points; odd entries explain. */
public class StatsTest {

    @After
    public void stop() {
        Game.stop();
    }

    static void entry(int key, int entry) {
        Game.press(key);
        Game.waitFor("entry " + entry, () -> GameCanvas.statsChoice == entry);
    }

    /** Fire on the selected entry raises the property to the value for two points. */
    static void raise(int key, int value) {
        int points = GameCanvas.statPoints;
        Game.press(Game.FIRE);
        Game.waitFor("two points spent", () -> GameCanvas.statPoints == points - 2);
        assertEquals(value, Game.property(0, key));
        assertEquals(points - 2, Game.property(0, 65));
    }

    @Test
    public void spendsTheFirstLevelUpsPointsOnTheShippedStats() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Play.toRoom1();
        Play.zeroRandom();
        Play.killGoblin(true);
        Play.killGoblin(false);
        Game.waitFor("level up", () -> GameCanvas.level == 1);
        Screens.dismiss(32);
        Screens.next(4, 57);   // unspent points: the soft key opens the stats first
        assertEquals(6, GameCanvas.statPoints);
        raise(23, 18);
        // (18 - 16) / 2 is level 1's limit: text 28, nothing spent.
        Game.press(Game.FIRE);
        Screens.dismiss(28);
        Game.waitState(4);
        assertEquals(18, Game.property(0, 23));
        assertEquals(4, GameCanvas.statPoints);
        entry(Game.DOWN, 2);
        raise(28, 32);         // strength 30: 4 of the player's own and the charm's 26
        entry(Game.DOWN, 4);
        raise(27, 6);
        entry(Game.RIGHT, 5);
        Game.press(Game.FIRE);
        Screens.dismiss(86);
    }
}
