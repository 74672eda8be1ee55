package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

import emulator.Emulator;

public class PauseResumeTest {

    @After
    public void stop() {
        Game.stop();
    }

    /** Resumes the paused MIDlet and continues the game it left, at the place it left it. */
    private static void resumeAndContinue(MIDletAccess host, Thread paused) throws Exception {
        paused.join(5000);
        assertFalse(paused.isAlive());
        int x = Game.player(4);
        host.startApp();
        Game.waitMenu();
        assertTrue(GameCanvas.gameThread.isAlive());
        assertEquals("Continue", 13, GameCanvas.menuTargetStates[0]);
        Game.choose(13);
        Game.waitState(1);
        assertEquals(x, Game.player(4));
    }

    @Test
    public void pauseStopsTheGameAndResumeShowsTheMenu() throws Exception {
        Game.start();
        Game.toMenu(false);
        Game.newGame();
        Game.hold(Game.RIGHT, 500);
        final MIDletAccess host = MIDletBridge.getMIDletAccess(Emulator.midlet());

        // A pause that lands inside a frame, while the game waits for its repaint: that frame's
        // state switch already enters state 21.
        final Thread game = GameCanvas.gameThread;
        Display.getDisplay(Emulator.midlet()).callSerially(new Runnable() {
            public void run() {
                while (!waitsForRepaint(game)) {
                    Thread.yield();
                }
                host.pauseApp();
            }
        });
        resumeAndContinue(host, game);

        // A pause between frames
        Game.hold(Game.RIGHT, 300);
        Thread paused = GameCanvas.gameThread;
        host.pauseApp();
        resumeAndContinue(host, paused);
    }

    private static boolean waitsForRepaint(Thread thread) {
        for (StackTraceElement e : thread.getStackTrace()) {
            if (e.getMethodName().equals("serviceRepaints")) {
                return thread.getState() == Thread.State.WAITING;
            }
        }
        return false;
    }
}
