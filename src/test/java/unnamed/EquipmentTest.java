/*
 * Wears the sword in slot 0 (property 77) through the backpack's equip action. It then fills every
 * empty cell from 67 to 76 with the potion's type 4. In state 3, unequip leaves the sword worn
 * while the backpack is full. Once cells 71 and 73 are freed, it goes into 71, the lower one.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The worn slots (state 3): unequip into the first free cell, none with a full backpack. */
public class EquipmentTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void unequipsIntoTheFirstFreeCellAndFireOnAnEmptySlotReturnsToPlay() {
        Screens.play(false);
        Screens.pickUpFirstRoomItems();
        Screens.next(2, 27);
        Screens.select(Game.RIGHT, 68);
        Screens.menu();
        Screens.choose(4);
        Screens.waitProp(0, 77, 5);
        // Fill the backpack with copies of the potion.
        for (int cell = 67; cell < 77; cell++) {
            if (Game.property(0, cell) == -1) {
                Screens.setProp(0, cell, 4);
            }
        }
        Screens.next(3, 25);
        // State 3 selects slot 0 on entry.
        assertEquals(0, GameCanvas.selectedEquipSlot);
        assertArrayEquals(new int[] {1, 5, 7, 10}, Screens.menu());   // info, unequip, drop
        Screens.choose(5);
        // After the refused unequip the screen is back on the slot, with the sword still in 77.
        Game.waitFor("the slot", () -> GameCanvas.dialogMode == 0);
        assertEquals(5, Game.property(0, 77));
        // Freeing two cells shows that the first free one is chosen, not just any free one.
        Screens.setProp(0, 71, -1);
        Screens.setProp(0, 73, -1);
        Screens.menu();
        Screens.choose(5);
        Screens.waitProp(0, 71, 5);
        assertEquals(-1, Game.property(0, 77));
        assertEquals(-1, Game.property(0, 73));
        // Property 28 returns to 30 once the sword is off; it reads 36 while the sword is worn.
        assertEquals(30, Game.property(0, 28));
        // The selected slot is now empty, so Fire leaves state 3 for play.
        Game.press(Game.FIRE);
        Game.waitState(1);
    }
}
