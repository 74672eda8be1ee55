package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Doors between rooms, the travel question between levels, and the end of the game. */
public class TravelTest {

    @After
    public void stop() {
        Game.stop();
        // A phone loads the class afresh. In this JVM the next start would load the tiles of the
        // level the game ended on (activeLevel = levelCount, which has none) at startup.
        GameCanvas.activeLevel = 0;
    }

    private static String title() {
        return GameCanvas.titleText == null ? null : new String(GameCanvas.titleText);
    }

    /** Walks east through the door of room 0 (the player's facing must match the door's). */
    private static void throughTheEastDoor() {
        Game.holdUntil(Game.RIGHT, "room 1", () -> GameCanvas.roomId == 1);
        Game.waitFor("room 1's title", () -> "Goblin Den".equals(title()) || "Hall of the Last Gate".equals(title()));
        Game.waitState(1);
    }

    /** Stands the player before the gate of room 1 (past the goblins), uses it and says yes. */
    private static void travelThroughTheGate(String question) {
        Saves.set(GameCanvas.playerSprite, 4, 336);
        Saves.set(GameCanvas.playerSprite, 5, 128);
        Game.hold(Game.RIGHT, 150);
        Game.waitFor("the travel question", () -> {
            if (GameCanvas.gameState != 22) {
                Game.press(Game.FIRE);
            }
            return GameCanvas.gameState == 22 && GameCanvas.currentText != null
                    && new String(GameCanvas.currentText).startsWith("Travel to");
        });
        assertEquals(question, new String(GameCanvas.currentText));
        Game.answer(Game.FIRE);
    }

    @Test
    public void aDoorTakesThePlayerToTheOtherRoomsDoorRunningTheRoomScripts() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        assertFalse(GameCanvas.hasSave);
        throughTheEastDoor();
        assertEquals(1, GameCanvas.roomId);
        assertEquals(1, Game.player(3));
        // Door 2 stands at (24, 128) facing east: the player comes out one body width east of it.
        assertEquals(128, Game.player(5));
        assertTrue(Game.player(4) >= 36);
        // Room 0's exit script set flag 100; room 1's enter script is a checkpoint.
        assertTrue((GameCanvas.flagBits[100 >> 3] & 1 << (100 & 7)) != 0);
        assertTrue(GameCanvas.hasSave);

        // Back west through door 2: room 0, west of door 1 at (232, 128).
        Game.holdUntil(Game.LEFT, "room 0", () -> GameCanvas.roomId == 0);
        Game.waitFor("room 0's title", () -> "Entrance Hall".equals(title()));
        Game.waitState(1);
        assertEquals(0, Game.player(3));
        assertTrue(Game.player(4) <= 232 - 12);
    }

    @Test
    public void theGateQuestionLeadsToTheNextLevelAndPastTheLastOneToAbout() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        throughTheEastDoor();
        travelThroughTheGate("Travel to\\Deep Passage?");
        // The loading screen with its riddle, then level 1 at the start of its room 0.
        Game.waitFor("loading level 1", () -> GameCanvas.gameState == 0 && GameCanvas.activeLevel == 1);
        Game.press(Game.FIRE);
        Game.waitState(1);
        assertEquals(0, GameCanvas.roomId);
        assertEquals(48, Game.player(4));
        assertEquals(128, Game.player(5));
        assertEquals("Deep Passage", title());

        throughTheEastDoor();
        travelThroughTheGate("Travel to\\the open sky?");
        // Past the last level: play ends with About, which Fire closes to the main menu.
        Game.waitFor("About", () -> GameCanvas.gameState == 17 || GameCanvas.lastState == 17);
        assertEquals(GameCanvas.levelCount, GameCanvas.activeLevel);
        Game.waitFor("the main menu", () -> {
            if (GameCanvas.gameState == 6) {
                Game.press(Game.FIRE);
            }
            return GameCanvas.gameState == 21;
        });
        Game.waitMenu();
        assertFalse(GameCanvas.gameInProgress);
    }
}
