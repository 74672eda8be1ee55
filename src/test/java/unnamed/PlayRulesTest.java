/*
 * Calls game methods by name through Saves.call to check three rules: a rectangle query that
 * crosses the view's right edge still finds an object placed beyond it, caching a sprite whose
 * facing is one past its frame table throws nothing, and a nested script that fails leaves the
 * caller's script, stack and read position as they were.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static unnamed.UseObjectTest.POTION;
import static unnamed.UseObjectTest.SAGE;

import org.junit.After;
import org.junit.Test;

/** Rules that the play jobs rest on: finding objects, caching their frames and nested scripts. */
public class PlayRulesTest {

    @After
    public void stop() {
        Game.stop();
    }

    @Test
    public void aQueryFromInsideTheViewPastItsEdgeFindsWhatLiesBeyond() {
        Screens.play(false);
        int edge = GameCanvas.bufferOriginX + GameCanvas.frameWidth;
        // The potion goes 20 pixels past the right edge; the visible set is rebuilt before the
        // query.
        GameCanvas.spriteData[POTION][4] = (short) (edge + 20);
        GameCanvas.spriteData[POTION][5] = (short) (GameCanvas.bufferOriginY + 40);
        Saves.call("updateVisibleSprites", new Class[] {boolean.class}, false);
        // The rectangle runs from 10 left of the edge to 40 right of it and from 30 to 50 below
        // the origin, so it holds the potion at edge + 20, origin + 40.
        Object found = Saves.call("findSpritesInRect", new Class[] {int.class, int.class, int.class, int.class, int.class,
                int.class, boolean.class, int.class, int.class, boolean.class},
                0, edge - 10, GameCanvas.bufferOriginY + 30, edge + 40, GameCanvas.bufferOriginY + 50, -1, true, -1, -1, false);
        assertArrayEquals(new int[] {POTION}, (int[]) found);
    }

    @Test
    public void anObjectFacingPastItsFrameTableIsCachedWithoutAFault() {
        Screens.play(false);
        int facing = Game.property(SAGE, 37);
        // The frame set's length is one past its last index.
        Screens.setProp(SAGE, 37, GameCanvas.frameSets[Game.property(SAGE, 8)].length);
        try {
            // The test passes if this call returns; the finally puts the real facing back either
            // way.
            Saves.call("cacheSprite", new Class[] {int.class}, SAGE);
        } finally {
            Screens.setProp(SAGE, 37, facing);
        }
    }

    @Test
    public void aNestedScriptThatFailsGivesTheCallerItsScriptBack() {
        Screens.play(false);
        Game.press(Game.SOFT1);
        Game.waitMenu();
        // The caller's state is taken from the menu, before the nested run.
        byte[] script = GameCanvas.scriptStreams[GameCanvas.streamIndex];
        short[] stack = GameCanvas.scriptStack;
        int pos = GameCanvas.readPos, layer = GameCanvas.layerIndex, top = GameCanvas.stackTop;
        // Opcode 0 adds the top two values: repeated, it runs the stack dry.
        Saves.call("runWithState", new Class[] {byte[].class, int.class}, new byte[600], 0);
        assertSame(script, GameCanvas.scriptStreams[GameCanvas.streamIndex]);
        assertSame(stack, GameCanvas.scriptStack);
        assertEquals(pos, GameCanvas.readPos);
        assertEquals(layer, GameCanvas.layerIndex);
        assertEquals(top, GameCanvas.stackTop);
    }
}
