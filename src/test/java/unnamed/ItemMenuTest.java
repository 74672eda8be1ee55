package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** J14: the item menu lists only the actions that apply; equip checks the required level. */
public class ItemMenuTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void listsTheActionsThatApplyAndRefusesEquipAboveTheLevel() {
        Screens.play(false);
        Screens.pickUpFirstRoomItems();
        Screens.setProp(5, 24, 1);   // the sword needs level 1; the player is at level 0
        Screens.next(2, 27);
        assertArrayEquals(new int[] {1, 6, 7, 10}, Screens.menu());   // potion: info, use, drop
        Screens.choose(10);
        Screens.select(Game.LEFT, 69);
        assertArrayEquals(new int[] {1, 10}, Screens.menu());         // jar: info only
        Screens.choose(10);
        Screens.select(Game.LEFT, 68);
        Screens.menu();
        Screens.choose(4);
        Screens.dismiss(65);
        Game.waitState(2);
        assertEquals(5, Game.property(0, 68));
        assertEquals(-1, Game.property(0, 77));
        assertEquals(30, Game.property(0, 28));
    }
}
