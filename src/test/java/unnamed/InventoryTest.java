package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The backpack (state 2), its item menu, the info page and equipping. */
public class InventoryTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void selectsAnItemReadsItsInfoAndEquipsIt() {
        Screens.play(false);
        Screens.pickUpFirstRoomItems();
        Screens.next(2, 27);
        assertEquals(67, GameCanvas.selectedCell);
        Screens.select(Game.RIGHT, 68);
        assertArrayEquals(new int[] {1, 4, 7, 10}, Screens.menu());   // info, equip, drop, close
        Screens.choose(1);
        Game.waitFor("the info page", () -> GameCanvas.dialogMode == 1);
        Game.press(Game.FIRE);
        Game.waitFor("the backpack", () -> GameCanvas.dialogMode == 0);
        Screens.menu();
        Screens.choose(4);
        Screens.waitProp(0, 77, 5);
        assertEquals(-1, Game.property(0, 68));
        assertEquals(36, Game.property(0, 28));
        // Back in play and in again: the hint was shown once.
        Game.press(Game.SOFT1);
        Game.waitState(1);
        Game.press(Game.SOFT2);
        Game.waitState(2);
        Game.sleep(300);
        Game.assertState(2);
    }
}
