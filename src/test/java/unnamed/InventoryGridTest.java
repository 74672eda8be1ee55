package unnamed;

import org.junit.After;
import org.junit.Test;

/** The backpack's selection skips empty cells and wraps around the 5-column grid. */
public class InventoryGridTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void selectionSkipsEmptyCellsAndWraps() {
        Screens.play(false);
        Screens.pickUpFirstRoomItems();
        // Potion in cell 0, sword in cell 1, the jar moved to cell 7 of the ten.
        Screens.setProp(0, 69, -1);
        Screens.setProp(0, 74, 7);
        Screens.next(2, 27);
        Screens.select(Game.UP, 74);     // 0 - 5 wraps to 5, then forward over 5, 6
        Screens.select(Game.DOWN, 68);   // 7 + 5 wraps to 2, then back to 1
        Screens.select(Game.LEFT, 67);
        Screens.select(Game.LEFT, 74);   // -1 wraps to 9, then back over 9, 8
        Screens.select(Game.RIGHT, 67);  // forward over 8, 9, wrapping to 0
    }
}
