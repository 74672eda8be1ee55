package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import javax.microedition.midlet.MIDlet;

import emulator.Emulator;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit ends the game's thread and the MIDlet. */
public class ExitTest {

    @Test
    public void exitReleasesTheGameAndEndsTheMidlet() throws Exception {
        Game.start();
        Game.toMenu(false);
        MIDlet midlet = Emulator.midlet();
        Thread thread = GameCanvas.gameThread;
        Game.choose(12);
        // notifyDestroyed lets MicroEmulator drop the MIDlet's context.
        Game.waitFor("MIDlet destroyed", () -> MIDletBridge.getMIDletContext(midlet) == null);
        thread.join(5000);
        assertFalse(thread.isAlive());
        // destroyApp ran first: releaseResources dropped the game's data.
        assertNull(GameCanvas.gameThread);
        assertNull(GameCanvas.spriteData);
    }
}
