package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emulator.Emulator;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** Continue resumes the game in memory, or loads the save after the game was started again. */
public class ContinueTest {

    private static final int SAGE = 3, POTION = 4, SWORD = 5, CHARM = 6;

    @After
    public void stop() {
        Game.stop();
    }

    /** New game, then walk onto the red potion at (80, 192). */
    private static void newGameWithThePotion() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Game.holdUntil(Game.RIGHT, "x 80", () -> Game.player(4) >= 80);
        Game.holdUntil(Game.DOWN, "the potion", () -> Game.player(67) == POTION);
    }

    /** Share of the screen in room 0's floor colour. */
    private static double floorShown() {
        Image image = Emulator.paint(176, 208);
        int[] px = new int[176 * 208];
        image.getRGB(px, 0, 176, 0, 0, 176, 208);
        int n = 0;
        for (int p : px) {
            n += (p & 0xffffff) == 0x6e645a ? 1 : 0;
        }
        return n / (double) px.length;
    }

    @Test
    public void continueResumesTheGameInMemory() {
        newGameWithThePotion();
        int x = Game.player(4);
        short[] sage = GameCanvas.spriteData[SAGE];
        Saves.toMenu();
        assertTrue(Saves.continueListed());
        Saves.continueGame();
        // The same objects, not a reload, drawn again over the freed screen buffers.
        assertSame(sage, GameCanvas.spriteData[SAGE]);
        assertEquals(x, Game.player(4));
        assertEquals(POTION, Game.player(67));
        Game.waitFor("the room drawn", () -> floorShown() > 0.5);
    }

    @Test
    public void afterARestartContinueLoadsTheSaveWithChangedRemovedAndCarriedObjects() throws Exception {
        newGameWithThePotion();
        Game.holdUntil(Game.RIGHT, "the sword", () -> Game.player(68) == SWORD);
        // * drinks the potion: it heals and is removed.
        Game.press(Game.STAR);
        Game.waitFor("the potion used", () -> (GameCanvas.spriteStatusFlags[POTION] & 8) != 0);
        // Changed: the player's health and the sage's place.
        Saves.set(GameCanvas.playerSprite, 26, 13);
        Saves.set(SAGE, 4, 100);
        Saves.toMenu();
        byte[] rec = Saves.record();
        int x = GameCanvas.checkpointPos[0];
        int y = GameCanvas.checkpointPos[1];

        Saves.restart(rec);
        assertTrue(Saves.continueListed());
        Saves.continueGame();
        assertEquals(0, GameCanvas.activeLevel);
        assertEquals(0, GameCanvas.roomId);
        assertEquals(x, Game.player(4));
        assertEquals(y, Game.player(5));
        assertEquals(13, Game.player(26));
        assertEquals(13, GameCanvas.playerHp);
        assertEquals(100, Game.property(SAGE, 4));
        assertEquals(0, GameCanvas.spriteData[POTION].length);
        assertEquals(-1, Game.player(67));
        assertEquals(SWORD, Game.player(68));
        assertEquals(-1, Game.property(SWORD, 3));
        assertEquals(CHARM, Game.player(79));
    }

    @Test
    public void aSaveNamingAnotherLevelKeepsOnlyThePlayerAndLoadsThatLevel() throws Exception {
        newGameWithThePotion();
        // Property 88 names level 1 as level 1's start script does; 86/87 the place to restart.
        Saves.set(GameCanvas.playerSprite, 88, 1 << 8);
        Saves.set(GameCanvas.playerSprite, 86, 28);
        Saves.set(GameCanvas.playerSprite, 87, 128);
        Saves.set(SAGE, 4, 100);
        Saves.toMenu();
        byte[] rec = Saves.record();
        assertEquals(1, rec[1]);
        // The player and its two carried items (potion in slot 0, charm in slot 12), nothing else.
        assertEquals(3, Saves.entries(rec));
        assertNull(Saves.entry(rec, SAGE, false));

        Saves.restart(rec);
        Saves.continueGame();
        assertEquals(1, GameCanvas.activeLevel);
        assertEquals(0, GameCanvas.roomId);
        assertEquals(48, Game.player(4));
        assertEquals(128, Game.player(5));
        assertEquals(284, Game.property(Game.player(67), 0));
        assertEquals(280, Game.property(Game.player(79), 0));
    }

    @Test
    public void anUnreadableSaveHidesContinue() throws Exception {
        Game.start();
        RecordStore store = RecordStore.openRecordStore("game", true);
        store.addRecord(new byte[] {0, 0, 0}, 0, 3);
        store.closeRecordStore();
        Game.toMenu(false);
        assertFalse(GameCanvas.hasSave);
        assertFalse(Saves.continueListed());
    }
}
