package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Touching an item runs its pickup script, which puts it into the first free backpack slot. */
public class ItemsTest {

    static final int SWORD = 5, JAR = 7;

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void itemsGoToTheFirstFreeSlotAndAFullBackpackLeavesThemLying() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        // Potion (x 80), sword (128) and jar (176) lie in a row at y 192.
        Play.walk(Game.DOWN, 5, 190);
        Play.walk(Game.RIGHT, 4, 140);
        Game.waitFor("sword carried", () -> Game.player(68) == SWORD);
        assertEquals(UseObjectTest.POTION, Game.player(67));
        assertEquals(-1, Game.property(SWORD, 3));
        // A backpack of two cells is full now: the jar stays where it lies.
        Play.setProperty(GameCanvas.playerSprite, 66, 2);
        Play.walk(Game.RIGHT, 4, 190);
        Game.waitFor("refusal shown", () -> {
            boolean shown = false;
            for (int id : GameCanvas.cacheIds) {
                shown |= id == -3;
            }
            return shown;
        });
        assertEquals(0, Game.property(JAR, 3));
        assertEquals(176, Game.property(JAR, 4));
        assertEquals(SWORD, Game.player(68));
        // Drinking the potion frees the first cell; walking back over the jar fills it.
        Game.press(Game.STAR);
        Game.waitFor("potion gone", () -> Game.player(67) == -1);
        Play.walk(Game.LEFT, 4, 160);
        Game.waitFor("jar carried", () -> Game.player(67) == JAR);
        assertEquals(SWORD, Game.player(68));
        assertTrue(Game.property(JAR, 3) == -1);
    }
}
