package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

/** The damage rule: armour takes its value off a blow, evasion avoids it. */
public class DamageRulesTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void armourLessensABlowAndEvasionAvoidsIt() {
        FightTest.meetGoblin();
        Play.setProperty(FightTest.GOBLIN, 25, 10);
        Play.fireUntil("armoured hit", () -> FightTest.goblinHp() < 70);
        // (30 - 10) / 2 instead of 30 / 2
        assertEquals(60, FightTest.goblinHp());
        // Any evasion beats a roll of 0.
        Play.setProperty(FightTest.GOBLIN, 29, 10);
        for (int i = 0; i < 6; i++) {
            Game.press(Game.FIRE);
        }
        assertEquals(60, FightTest.goblinHp());
    }
}
