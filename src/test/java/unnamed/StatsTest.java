package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** J16: the stats screen (state 4): raising a stat costs 2 points; odd entries explain. */
public class StatsTest {

    @After
    public void stop() {
        Game.stop();
    }

    /** Sets the level and unspent points as a level-up leaves them. */
    static void levelAndPoints(int level, int points) {
        GameCanvas.level = level;
        Screens.setProp(0, 24, level);
        GameCanvas.bonusLevel = points;
        Screens.setProp(0, 65, points);
    }

    static void entry(int key, int entry) {
        Game.press(key);
        Game.waitFor("entry " + entry, () -> GameCanvas.dialogChoice == entry);
    }

    @Test
    public void spendsTwoPointsOnAStatAndShowsTheDescriptions() {
        Screens.play(false);
        levelAndPoints(1, 6);
        // The code takes a stat's old value 0 as the mark of a refused raise; the player's skill
        // starts at 0 in the shipped data.
        Screens.setProp(0, 27, 2);
        Screens.next(4, 57);   // unspent points: the soft key opens the stats first
        // Max HP 60 is past level 1's limit: text 28, nothing spent.
        Game.press(Game.FIRE);
        Screens.dismiss(28);
        Game.waitState(4);
        assertEquals(60, Game.property(0, 23));
        assertEquals(6, GameCanvas.bonusLevel);
        entry(Game.DOWN, 2);
        entry(Game.DOWN, 4);
        Game.press(Game.FIRE);
        Game.waitFor("two points spent", () -> GameCanvas.bonusLevel == 4);
        assertEquals(4, Game.property(0, 27));
        assertEquals(4, Game.property(0, 65));
        entry(Game.RIGHT, 5);
        Game.press(Game.FIRE);
        Screens.dismiss(86);
    }
}
