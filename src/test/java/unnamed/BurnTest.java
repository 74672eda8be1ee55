package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/**
 * Burning an item is offered only next to an altar (type 288) and fills the soul jar
 * (item 289); a full jar offers the upgrade of the charm worn in slot 79.
 */
public class BurnTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void burnsAnItemAtTheAltarAndUpgradesTheCharm() {
        Screens.play(true);
        Screens.pickUpFirstRoomItems();
        Play.walk(Game.UP, 5, 128);
        Game.holdUntil(Game.RIGHT, "room 1", () -> GameCanvas.roomId == 1 && GameCanvas.gameState == 1);
        Play.walk(Game.RIGHT, 4, 96);
        Game.holdUntil(Game.DOWN, "the bone", () -> Game.property(0, 70) == 8);   // the bone, into cell 3
        Screens.next(2, 27);
        Screens.select(Game.LEFT, 70);
        assertArrayEquals(new int[] {1, 7, 10}, Screens.menu());   // far from the altar: no burn
        Game.press(Game.SOFT1);
        Game.waitState(1);
        Play.walk(Game.UP, 5, 72);
        Game.press(Game.SOFT2);
        Game.waitState(2);
        assertArrayEquals(new int[] {1, 7, 8, 10}, Screens.menu());
        Screens.choose(8);
        // 40 charges and the bone's 2 + 3 + 3 + 2 fill the jar: text 37.
        Screens.dismiss(37);
        assertEquals(4, GameCanvas.currentSound);
        assertEquals(50, Game.property(7, 15));
        assertEquals(-1, Game.property(0, 70));
        assertEquals(1000, Game.property(8, 60));
        Game.waitState(2);
        Screens.next(3, 25);
        Game.press(Game.RIGHT);
        Game.press(Game.RIGHT);
        Game.waitFor("the charm's slot", () -> GameCanvas.selectedEquipSlot == 2);
        assertArrayEquals(new int[] {1, 9, 10}, Screens.menu());   // worn for good: no unequip
        Screens.choose(9);
        Screens.waitProp(6, 24, 1);
        assertEquals(0, Game.property(7, 15));
        assertEquals(100, Game.property(7, 16));
    }
}
