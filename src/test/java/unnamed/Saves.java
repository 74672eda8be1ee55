package unnamed;

import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

/** Play steps and record-store access shared by the travel, save and continue tests. */
final class Saves {

    private Saves() {
    }

    static void set(int object, int key, int value) {
        call("setProperty", new Class[] {int.class, int.class, int.class}, object, key, value);
    }

    static Object call(String name, Class<?>[] types, Object... args) {
        try {
            Method m = GameCanvas.class.getDeclaredMethod(name, types);
            m.setAccessible(true);
            return m.invoke(null, args);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** The saved game, or null when the "game" store holds no record. */
    static byte[] record() throws Exception {
        RecordStore store = RecordStore.openRecordStore("game", true);
        try {
            return store.getNumRecords() == 0 ? null : store.getRecord(1);
        } finally {
            store.closeRecordStore();
        }
    }

    /**
     * Closes the game and starts it again with the given "game" record, then goes to the main
     * menu. MicroEmulator's memory stores last one start, so the record is written again while
     * the new start waits at the sound question, before state 9 reads it. A phone loads the class
     * afresh; the room-0 return point that the last session left in this JVM is cleared as the
     * field's initial value has it.
     */
    static void restart(byte[] record) throws Exception {
        Game.stop();
        GameCanvas.savedStartPosition[0] = -1;
        Game.start();
        RecordStore store = RecordStore.openRecordStore("game", true);
        store.addRecord(record, 0, record.length);
        store.closeRecordStore();
        Game.toMenu(false);
    }

    /** The left soft key leaves play for the main menu. */
    static void toMenu() {
        Game.press(Game.SOFT1);
        Game.waitMenu();
    }

    /** Chooses Continue and, when the save is loaded, skips the loading screen's riddle. */
    static void continueGame() {
        Game.choose(13);
        Game.waitFor("play", () -> {
            if (GameCanvas.gameState == 0 || GameCanvas.gameState == 11) {
                Game.press(Game.FIRE);
            }
            return GameCanvas.gameState == 1 && GameCanvas.nextState == -1;
        });
    }

    /** Whether the main menu lists Continue (target state 13). */
    static boolean continueListed() {
        for (int i = 0; i < GameCanvas.menuLayout[0]; i++) {
            if (GameCanvas.menuTargetStates[i] == 13) {
                return true;
            }
        }
        return false;
    }

    /** Offset of the first object entry: mode, level, room, data set, 4 shorts, 256 globals, 256 flag bytes. */
    static final int OBJECTS = 4 + 8 + 512 + 256;

    /**
     * The saved properties of object id (0xff: the carried item in that slot, id = slot) as
     * key → value, or null when the record holds no entry for it.
     */
    static java.util.Map<Integer, Integer> entry(byte[] rec, int id, boolean carried) {
        int p = OBJECTS;
        while (p < rec.length) {
            int at = rec[p++] & 0xff;
            boolean isCarried = at == 0xff;
            if (isCarried) {
                at = rec[p++] & 0xff;
                p++;
            }
            java.util.Map<Integer, Integer> props = new java.util.HashMap<Integer, Integer>();
            int key;
            while ((key = rec[p++] & 0xff) != 0xff) {
                props.put(key, (rec[p++] & 0xff) + ((rec[p++] & 0xff) << 8));
            }
            if (at == id && isCarried == carried) {
                return props;
            }
        }
        return null;
    }

    /** Number of object entries in the record. */
    static int entries(byte[] rec) {
        int n = 0;
        for (int p = OBJECTS; p < rec.length; n++) {
            if ((rec[p++] & 0xff) == 0xff) {
                p += 2;
            }
            while ((rec[p++] & 0xff) != 0xff) {
                p += 2;
            }
        }
        return n;
    }
}
