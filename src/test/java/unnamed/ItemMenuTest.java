/*
 * Two tests. The first sets the sword's required level (property 24 of object 5) to 1 while the
 * player is at level 0. It checks which actions the item menu offers for the potion, the jar and
 * the sword, and that equipping the sword is refused with text 65. The second calls the canvas's
 * wrapText, fontLineHeight and moveSelectionUp by reflection through Saves.call, on a game that
 * has only been started.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The item menu lists only the actions that apply; equip checks the required level. */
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
        // Action 10 closes the menu, so another cell can be selected.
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
        // The sword stayed in cell 68 and was never worn, so property 28 is unchanged at 30.
        assertEquals(30, Game.property(0, 28));
    }

    private static int[] wrap(String text, int height) {
        // Passes the text with '|', 100, the given height and 0, and returns the int array that
        // wrapText builds.
        return (int[]) Saves.call("wrapText", new Class[] {char[].class, char.class, int.class, int.class, int.class},
                text.toCharArray(), '|', 100, height, 0);
    }

    @Test
    public void anEmptyTextWrapsAndUpFromTheFirstLineShowsTheLast() {
        Game.start();
        assertEquals(0, wrap("", 100)[0]);
        int lineH = (Integer) Saves.call("fontLineHeight", new Class[] {int.class}, 0);
        // Ten entries in a height of three line heights plus one: index 2 reads 3, the count that
        // fits.
        int[] menu = wrap("1|2|3|4|5|6|7|8|9|10", 3 * lineH + 1);
        assertEquals(3, menu[2]);
        // With indices 8 and 9 at 0, moving up from the first entry wraps to the last, index 9 of
        // ten. The top becomes 7, because 9 - 3 + 1 = 7 keeps three lines visible.
        menu[8] = menu[9] = 0;
        Saves.call("moveSelectionUp", new Class[] {int[].class}, (Object) menu);
        assertEquals(9, menu[8]);
        assertEquals(7, menu[9]);
    }
}
