package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

/** Experience from kills, the level threshold and the level-up. */
public class LevelUpTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void passingTheThresholdRaisesTheLevel() {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Play.toRoom1();
        Play.zeroRandom();
        GameCanvas.playerXp = 50;
        Play.setProperty(GameCanvas.playerSprite, 30, 50);
        Play.killGoblin(true);
        // 50 + 70 reaches level 1's threshold of 120 but must pass it.
        assertEquals(120, GameCanvas.playerXp);
        assertEquals(0, GameCanvas.level);
        assertTrue("XP bar highlights the gain", GameCanvas.pointsFlashTimer > 0);
        Play.killGoblin(false);
        Game.waitFor("level up", () -> GameCanvas.level == 1);
        assertTrue("ring effect", GameCanvas.levelUpEffectTimer > 0);
        assertEquals(190, Game.player(30));
        assertEquals(1, Game.player(24));
        assertEquals("2", GameCanvas.levelLabel);
        assertEquals(6, Game.player(65));
        assertEquals(16, Game.player(26));
        assertEquals(16, GameCanvas.playerHp);
        // Once the rings are gone, the hint about the points is shown.
        Play.waitText(32);
    }
}
