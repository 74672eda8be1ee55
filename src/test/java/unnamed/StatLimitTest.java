package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * (stat without equipment - 4) / 2 must stay below the level, or below 2 * level - 4 from
 * level 5 on; a raise past it shows text 28 and spends nothing.
 */
public class StatLimitTest {

    @After
    public void stop() {
        Game.stop();
    }

    /** Sets the level and unspent points as a level-up leaves them. */
    static void levelAndPoints(int level, int points) {
        GameCanvas.level = level;
        Screens.setProp(0, 24, level);
        GameCanvas.statPoints = points;
        Screens.setProp(0, 65, points);
    }

    /** Fire on entry 6 (evasion, property 29) from the given value: raised, or refused. */
    static void raise(int from, boolean allowed) {
        Screens.setProp(0, 29, from);
        int points = GameCanvas.statPoints;
        Game.press(Game.FIRE);
        if (allowed) {
            Game.waitFor("two points spent", () -> GameCanvas.statPoints == points - 2);
            assertEquals(from + 2, Game.property(0, 29));
        } else {
            Screens.dismiss(28);
            Game.waitState(4);
            assertEquals(from, Game.property(0, 29));
            assertEquals(points, GameCanvas.statPoints);
        }
    }

    @Test
    public void limitIsTheLevelBelowFiveAndTwiceTheLevelLessFourFromFive() {
        Screens.play(false);
        levelAndPoints(3, 20);
        Screens.next(4, 57);
        StatsTest.entry(Game.DOWN, 2);
        StatsTest.entry(Game.DOWN, 4);
        StatsTest.entry(Game.DOWN, 6);
        raise(8, true);      // (8 - 4) / 2 = 2 < 3
        raise(10, false);    // 3
        levelAndPoints(6, 20);
        raise(18, true);     // 7 < 8
        raise(20, false);    // 8
    }
}
