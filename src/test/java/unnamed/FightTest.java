package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Fighting goblin 10 of level 0, room 1. */
public class FightTest {

    static final int GOBLIN = 10;

    @After
    public void stop() {
        Game.stop();
    }

    static int goblinHp() {
        return Game.property(GOBLIN, 26);
    }

    /** Goes to room 1 with the random rolls at zero and waits until goblin 10 has noticed the player. */
    static void meetGoblin() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Play.toRoom1();
        Play.zeroRandom();
        Play.setProperty(GameCanvas.playerSprite, 29, 0);   // the player's evasion beats a roll of 0
        Play.walk(Game.RIGHT, 4, 190);
        Game.waitFor("goblin alerted", () -> Game.property(GOBLIN, 31) == 1);
    }

    @Test
    public void blowsGoBothWaysAndAKillGivesExperienceAndLoot() {
        meetGoblin();
        // Walking into the alerted goblin strikes it: strength 30, no armour, half of it at roll 0.
        Game.canvas().keyPressed(Game.RIGHT);
        Game.waitFor("hit by walking", () -> goblinHp() < 70);
        Game.canvas().keyReleased(Game.RIGHT);
        assertEquals(0, (70 - goblinHp()) % 15);
        assertTrue("damage number", GameCanvas.effectCount > 0);
        assertTrue("enemy health bar", GameCanvas.barCount > 0);
        // It strikes back with half its strength of 4; the HUD shows the same health.
        Game.waitFor("player hit", () -> Game.player(26) < 16);
        assertEquals(0, (16 - Game.player(26)) % 2);
        assertEquals(Game.player(26), GameCanvas.playerHp);
        Play.fireUntil("goblin killed", () -> Game.player(64) == 1);
        assertEquals(70, GameCanvas.playerXp);
        assertEquals(70, Game.player(30));
        // At roll 0 the drop is the first of the drop table, type 287.
        boolean loot = false;
        for (int id = 13; id < GameCanvas.spriteData.length; id++) {
            loot |= Game.property(id, 0) == 287;
        }
        assertTrue("loot dropped", loot);
    }
}
