package unnamed;

import org.junit.After;
import org.junit.Test;

/**
 * State 3 places its menu at the slot positions on its first frame, before its first
 * draw: a Fire left pending by the empty backpack opens the worn item's menu.
 */
public class EquipmentFirstDrawTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void aPendingFireOnTheFirstVisitOpensTheWornItemsMenu() {
        Screens.play(false);
        Screens.setProp(0, 77, 5);   // the sword in slot 0, nothing in the backpack
        Screens.next(2, 27);
        Game.press(Game.FIRE);       // an empty backpack keeps the Fire
        Game.press(Game.SOFT2);
        Screens.dismiss(25);
        Game.waitFor("the sword's menu", () -> GameCanvas.gameState == 3 && GameCanvas.dialogMode == 3);
    }
}
