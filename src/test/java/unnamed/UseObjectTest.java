package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** Fire in front of an object with a use script runs it. */
public class UseObjectTest {

    static final int SAGE = 3, POTION = 4;

    @After
    public void stop() {
        Game.stop();
    }

    /** Walks from the start to the left of the sage, facing it. */
    static void toSage() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Play.walk(Game.UP, 5, 62);
        Play.walk(Game.RIGHT, 4, 108);
    }

    @Test
    public void ofSeveralObjectsInReachTheNearestIsUsed() {
        toSage();
        // The red potion (a use script too) is put above the sage, within reach but farther.
        GameCanvas.spriteData[POTION][4] = 120;
        GameCanvas.spriteData[POTION][5] = 50;
        Game.press(Game.FIRE);
        Play.waitText(100);
        Game.assertState(6);
        // The potion's script (heal, then remove it) did not run.
        assertEquals(-1, Game.property(POTION, 60));
        assertEquals(284, Game.property(POTION, 0));
    }
}
