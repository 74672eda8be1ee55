package unnamed;

import static org.junit.Assert.assertEquals;

import emulator.BoidsMIDlet;
import emulator.Emulator;

/** Drives the game as a player does, through the canvas's key methods, and waits on its state. */
final class Game {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7, STAR = 42;

    private Game() {
    }

    static GameCanvas canvas() {
        return BoidsMIDlet.canvas;
    }

    /** Starts the MIDlet in MicroEmulator and waits for the sound question. */
    static void start() {
        Emulator.start("emulator.BoidsMIDlet");
        waitState(22);
    }

    static void stop() {
        Emulator.stop();
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    static void hold(int key, long ms) {
        canvas().keyPressed(key);
        sleep(ms);
        canvas().keyReleased(key);
        sleep(150);
    }

    static void press(int key) {
        hold(key, 100);
    }

    interface Condition {
        boolean holds();
    }

    /** Waits up to 15 s for the condition, then fails with the message. */
    static void waitFor(String what, Condition condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what + " (state " + GameCanvas.gameState + ")");
            }
            sleep(20);
        }
    }

    static void waitState(final int state) {
        waitFor("state " + state, new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == state && (GameCanvas.nextState == -1 || GameCanvas.nextState == state);
            }
        });
    }

    /**
     * Answers the question on screen. A question takes keys only once its wait loop runs, a
     * little after state 22 is set, so the key is pressed again while the question is still up.
     */
    static void answer(int key) {
        waitState(22);
        for (int i = 0; i < 20 && GameCanvas.gameState == 22; i++) {
            press(key);
        }
    }

    /** Waits until the main menu's entry code has run (it builds and draws the menu). */
    static void waitMenu() {
        waitFor("main menu", new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 21 && GameCanvas.lastState == 21
                        && GameCanvas.nextState == -1 && GameCanvas.menuLayout != null;
            }
        });
    }

    /** Answers the sound question (Fire is yes, the right soft key no) and skips the splash. */
    static void toMenu(boolean sound) {
        answer(sound ? FIRE : SOFT2);
        waitState(10);
        press(FIRE);
        waitMenu();
    }

    /** Moves the main menu's cursor to the entry whose target state is given and chooses it. */
    static void choose(int targetState) {
        int entry = -1;
        for (int i = 0; i < GameCanvas.byteSentinels.length; i++) {
            if (GameCanvas.byteSentinels[i] == targetState) {
                entry = i;
            }
        }
        while (GameCanvas.lastTableIndex != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: New game, "no" to the tips question, the loading screen, play. */
    static void newGame() {
        choose(8);
        answer(SOFT2);
        waitState(0);
        press(FIRE);
        waitState(1);
    }

    static short property(int object, int key) {
        return GameCanvas.spriteData[object][key];
    }

    static short player(int key) {
        return property(GameCanvas.currentSlot, key);
    }

    static void assertState(int state) {
        assertEquals(state, GameCanvas.gameState);
    }
}
