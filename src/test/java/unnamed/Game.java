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
        start(false);
    }

    /**
     * As start(), on a device that can vibrate when asked: MicroEmulator's own answers that it
     * cannot, which hides the vibration option.
     */
    static void start(boolean vibrating) {
        Emulator.start("emulator.BoidsMIDlet", vibrating ? VibratingDevice.class.getName() : null);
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
     * little after state 22 is set, so the key is pressed again while the same question is up.
     */
    static void answer(int key) {
        waitState(22);
        final char[] question = GameCanvas.currentText;
        Condition open = new Condition() {
            public boolean holds() {
                return GameCanvas.gameState == 22 && GameCanvas.currentText == question;
            }
        };
        for (int tries = 0; open.holds() && tries < 10; tries++) {
            press(key);
            long end = System.currentTimeMillis() + 1000;
            while (open.holds() && System.currentTimeMillis() < end) {
                sleep(20);
            }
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
        for (int i = 0; i < GameCanvas.menuTargetStates.length; i++) {
            if (GameCanvas.menuTargetStates[i] == targetState) {
                entry = i;
            }
        }
        while (GameCanvas.menuSelection != entry) {
            press(DOWN);
        }
        press(FIRE);
    }

    /** From the main menu: New game, "yes" to skipping the tip, the loading screen, play. */
    static void newGame() {
        newGame(FIRE);
    }

    /** As newGame(), answering the tip question with the key. */
    static void newGame(int tipKey) {
        choose(8);
        answer(tipKey);
        waitState(0);
        press(FIRE);
        waitState(1);
    }

    /** A property as getProperty reads it: keys from 12 go through the object's table. */
    static int property(int id, int key) {
        short[] d = GameCanvas.spriteData[id];
        if (d == null || d.length == 0) {
            return -1;
        }
        if (key < 12) {
            return d[key];
        }
        byte[] table = GameCanvas.propertySlotMaps[d[1]];
        int slot = key - 11 < table.length ? (table[key - 11] & 0xff) + 11 : 0;
        return slot >= 12 && slot < d.length ? d[slot] : -1;
    }

    static int player(int key) {
        return property(GameCanvas.playerSprite, key);
    }

    /** Holds the key until the condition holds. */
    static void holdUntil(int key, String what, Condition condition) {
        canvas().keyPressed(key);
        try {
            waitFor(what, condition);
        } finally {
            canvas().keyReleased(key);
        }
        sleep(100);
    }

    static void assertState(int state) {
        assertEquals(state, GameCanvas.gameState);
    }
}
