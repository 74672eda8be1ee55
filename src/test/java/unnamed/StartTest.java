/*
 * Starts the MIDlet through the emulator and checks that its canvas is the current display and the
 * game's thread runs; each test stops the emulator.
 */
package unnamed;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import emulator.BoidsMIDlet;
import emulator.Emulator;

import org.junit.After;
import org.junit.Test;

public class StartTest {

    @After
    public void stop() {
        Emulator.stop();
    }

    @Test
    public void startsTheCanvasAndItsThread() {
        Emulator.start("emulator.BoidsMIDlet");
        assertSame(BoidsMIDlet.canvas, Emulator.current());
        assertTrue(GameCanvas.gameThread != null && GameCanvas.gameThread.isAlive());
    }
}
