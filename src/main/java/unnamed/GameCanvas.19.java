package unnamed;

import emulator.BoidsMIDlet;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;

public final class GameCanvas extends Canvas implements Runnable
{
    public static final int[] EMPTY_INTS = new int[0];
    public static final int[] COLORS = {16777215, 16776037, 16417529, 2424014, 5569620, 5307640, 16274512};
    public static volatile int STATE = 14;
    public static int NEXT_STATE = -1;
    public static int backBufferCopyMode = 0;
    public static int frameInterval = 10;
    public static boolean backBufferCopy = false;
    public static int cursorIndex;
    public static int cursorOffset;
    public static boolean redrawPending;
    public static int[] softKeyCodes = EMPTY_INTS;
    public static int[] activeSoftKeys = EMPTY_INTS;
    public static int tick;
    public static int frameCount;
    public static int invSlotX = 45;
    public static int invSlotStep = 5;
    public static int invSlotY = 17;
    public static int lineHeight = 20;
    public static int menuBackColor = 0xa0000000;
    public static boolean needsFullRepaint;
    public static boolean soundOn;
    public static boolean vibraOn;
    public static boolean cheatOn;
    public static int speedLevel;
    public static int frameWidth;
    public static int frameWidthMin;
    // Bit flags: 1 sound, 2 vibra, 4 backlight, 8 cheat
    public static int capabilities = 255;
    public static int normalFontSize = 0;
    public static int smallFontSize = 8;
    public static int effectVolume = 100;
    public static String sfxMimeType = "audio/midi";
    public static int expOffset = 0;
    public static int levelUpEffect = 540;
    public static final int[] SPEED_DELAYS = {750, 500, 250};
    public static int longDelay = 3 * SPEED_DELAYS[1];
    public static int shortDelay = SPEED_DELAYS[1];
    public static String[] texts = new String[0];
    public static BoidsMIDlet midlet;
    public static byte levelEntry;
    public static byte[] dataBuffer;
    public static byte[][] dataBlocks;
    public static int levelIndex = 0;
    public static short[] globalVars;
    public static byte[] globalFlags;
    public static int objectCount = 0;
    public static byte[] objectFlags = new byte[10];
    public static int playerId;
    public static short[] spawnState = {0, 0, 0};
    public static int screenHeight;
    public static int viewHeight;
    public static int screenWidth;
    public static int viewWidth;
    public static int scrollSpeed = 1;
    public static Graphics bufferGraphics;
    public static int spriteCacheSize = 20;
    public static int sfxCacheSize = 20;
    public static byte[][] objectTemplates;
    public static boolean saving = false;
    public static int gameVariant = 0;
    public static boolean repairSaveOnExit = false;
    public static int persistentCounter = 0;
    public static boolean prefsLoaded = true;
    public static boolean fullScreen = true;
    public static boolean freeMemoryOnLevelLoad = false;
    public static boolean riddleOneLine = false;
    public static boolean dirty = false;
    public static boolean hasResumableSave = false;
    public static boolean hasSave = false;
    public static int[] saveHeader = {0, 0, 0, 0};
    public static boolean freeMemoryOnInventory = false;

    /** Writes the game state to the "game" record store; mode 3 only deletes the saved game. */
    private static void saveGame(int mode) {
        if (STATE == 1) {
            saving = true;
            requestRedraw();
        }
        RecordStore s = null;
        byte[] buf = new byte[4000];
        int p = 0;
        try {
            if (mode != 3) {
                short levelProp = getProperty(playerId, 88);
                // Property 88 packs the level in the high byte and the entry in the low byte:
                // 0x0305 gives level 3, entry 5. -1 means none and maps to level 0, entry 0.
                int entry = levelProp & 0xff;
                int level;
                if (levelProp == -1) {
                    level = 0;
                    entry = 0;
                } else {
                    level = levelProp >> 8;
                }
                // When the saved level is not the current one, only the player is written. The
                // other live objects belong to the current level and would not match the saved
                // level's data.
                boolean sd = level != levelIndex;
                // Record layout: mode, level, entry, variant; 4 header shorts; 256 globalVars
                // shorts; 256 globalFlags; then object entries. That is 4 + 8 + 512 + 256 = 780
                // bytes before the objects, all within the 4000-byte buffer.
                buf[p++] = (byte) (mode & 0xff);
                buf[p++] = (byte) (level & 0xff);
                buf[p++] = (byte) (entry & 0xff);
                buf[p++] = (byte) (gameVariant & 0xff);
                saveHeader[0] = getProperty(playerId, 30);
                saveHeader[1] = levelIndex;
                saveHeader[2] = getProperty(playerId, 64);
                for (int i = 0; i < 4; i++) {
                    buf[p++] = (byte) (saveHeader[i] & 0xff);
                    buf[p++] = (byte) ((saveHeader[i] >> 8) & 0xff);
                }
                for (int i = 0; i < 256; i++) {
                    buf[p++] = (byte) (globalVars[i] & 0xff);
                    buf[p++] = (byte) ((globalVars[i] >> 8) & 0xff);
                }
                for (int i = 0; i < 256; i++) buf[p++] = globalFlags[i];

                // The player is saved at its spawn position and with spawnState[2] in property 17.
                // The live values are put back straight after the deltas are written.
                short ox = getProperty(playerId, 4), oy = getProperty(playerId, 5), og = getProperty(playerId, 17);
                setProperty(playerId, 4, spawnState[0]); setProperty(playerId, 5, spawnState[1]); setProperty(playerId, 17, spawnState[2]);
                byte[] levelData = loadLevelData(3, level, gameVariant);
                if (sd) p = writeObjectDelta(playerId, buf, p, levelData, -1);
                else {
                    for (int i = 0; i < objectCount; i++) {
                        if ((objectFlags[i] & 0x04) != 0) p = writeObjectDelta(i, buf, p, levelData, -1);
                    }
                }
                setProperty(playerId, 4, ox); setProperty(playerId, 5, oy); setProperty(playerId, 17, og);
                // Carried items are stored in player properties 67..82
                for (int i = 67; i <= 82; i++) {
                    short it = getProperty(playerId, i);
                    // Item ids must fit one byte (below 256). When saving the current level, items
                    // already flagged 0x04 were written in the object pass, so they are skipped
                    // here to avoid a duplicate entry.
                    if (it != -1 && it < 256 && (sd || (objectFlags[it] & 0x04) == 0)) {
                        p = writeObjectDelta(it, buf, p, null, i - 67);
                    }
                }
            }
            s = RecordStore.openRecordStore("game", true);
            // The store is deleted and recreated so the save is always record 1, which is the one
            // readGameRecord reads.
            if (s.getNumRecords() > 0) {
                closeStore(s);
                RecordStore.deleteRecordStore("game");
                s = RecordStore.openRecordStore("game", true);
            }
            // Mode 3 leaves the store empty. A later getRecord(1) then fails and loadGame returns
            // -1.
            if (mode == 3) {
                hasSave = false;
                s.closeRecordStore();
                return;
            }
            s.addRecord(buf, 0, p);
            closeStore(s);
            hasSave = true;
            // Only a save with a non-zero mode counts as resumable; loadPrefs applies the same
            // rule.
            if (mode != 0) { hasResumableSave = true; dirty = false; }
        } catch (Exception e) { if (STATE != 1) closeStore(s); }
        savePrefs();
        if (STATE == 1) {
            saving = false;
            requestRedraw();
        }
    }

    /** Appends the properties of an object that differ from its template and level data; returns the new write position. */
    private static int writeObjectDelta(int id, byte[] buf, int start, byte[] levelData, int slot) {
        int p = start;
        boolean a = false;
        if (levelData == null) {
            buf[p++] = (byte) 0xff;
            buf[p++] = (byte) slot;
            buf[p++] = (byte) (getProperty(id, 0) - 256);
            a = true;
        } else {
            buf[p++] = (byte) id;
        }

        // A removed object is saved as property 60 (0x3c) with value 1000 (bytes 0xe8 0x03,
        // little-endian), then the 0xff terminator. loadGame reads exactly this pair as "destroy",
        // so a live object whose property 60 is 1000 would also come back destroyed.
        if ((objectFlags[id] & 0x08) == 8) {
            // Removed object: property 60 set to 1000
            buf[p++] = 0x3c; buf[p++] = (byte) 0xe8; buf[p++] = 0x03; buf[p++] = (byte) 0xff;
        } else {
            short no = getProperty(id, 0);
            byte[] bv = objectTemplates[no - 256];
            short[] ms = new short[bv[0] & 0xff];
            for (int i = 0; i < ms.length; ms[i++] = -1);
            for (int i = 1; i < bv.length;) ms[bv[i++] & 0xff] = (short) ((bv[i++] & 0xff) + ((bv[i++] & 0xff) << 8));
            if (levelData != null) {
                int cn = 0, ln = levelData.length;
                // Level data holds one record per object: class, a byte, 16-bit x, 16-bit y, a
                // count, then count (property, low, high) triples. cn is 1 for the first record,
                // so record n matches object id n. The loop stops once cn reaches id.
                for (int i = 0; i < ln;) {
                    cn++;
                    int rc = levelData[i++] & 0xff, fb = levelData[i++] & 0xff, rx = (levelData[i++] & 0xff) + ((levelData[i++] & 0xff) << 8), ry = (levelData[i++] & 0xff) + ((levelData[i++] & 0xff) << 8), rll = levelData[i++] & 0xff;
                    if (cn < id) { i += 3 * rll; continue; }
                    if (cn == id) {
                        ms[0] = (short) (rc + 256); ms[3] = (short) fb; ms[4] = (short) rx; ms[5] = (short) ry;
                        for (int j = 0; j < rll; j++) {
                            int adr = levelData[i++] & 0xff;
                            if (ms.length <= adr) {
                                int old = ms.length;
                                ms = (short[]) resizeArray(ms, adr + 1);
                                for (int ii = old; ii < ms.length; ms[ii++] = -1);
                            }
                            ms[adr] = (short) ((levelData[i++] & 0xff) + ((levelData[i++] & 0xff) << 8));
                        }
                    } break;
                }
            }
            int lm = getLastPropertyIndex(id);
            for (int i = 0; i <= lm; i++) {
                short v = getProperty(id, i);
                // Properties past the defaults are written only when non-negative, which treats -1
                // as "unset".
                if ((i >= ms.length && v >= 0) || (i < ms.length && ms[i] != v)) {
                    switch (i) {
                        // Position is skipped when property 3 is negative. Carried items get
                        // property 3 = -1 on load, so their coordinates are not stored.
                        case 4: case 5: if (getProperty(id, 3) < 0) continue; break;
                        // These properties are never written, so they keep whatever value the
                        // object has when the save is loaded.
                        case 9: case 10: case 11: case 18: case 19: case 20: case 21: case 44: case 48: continue;
                        default: break;
                    }
                    buf[p++] = (byte) (i & 0xff); buf[p++] = (byte) (v & 0xff); buf[p++] = (byte) ((v >> 8) & 0xff); a = true;
                }
            }
            buf[p++] = (byte) 0xff;
            if (!a) p = start;
        }
        return p;
    }

    private static byte[] readGameRecord() {
        RecordStore s = null;
        try {
            s = RecordStore.openRecordStore("game", true);
            byte[] d = s.getRecord(1);
            closeStore(s); return d;
        } catch (Exception e) { closeStore(s); return null; }
    }

    /** Reads the saved game; with headerOnly set only the header is read. Returns the saved mode or -1. */
    private static int loadGame(boolean headerOnly) {
        int r;
        try {
            byte[] d = readGameRecord();
            int l = d.length, p = 0;
            r = d[p++] & 0xff;
            int cn = d[p++] & 0xff;
            int cm = d[p++] & 0xff;
            int ck = d[p++] & 0xff;
            for (int i = 0; i < 4; i++) { saveHeader[i] = (d[p++] & 0xff) + ((d[p++] & 0xff) << 8); }
            if (!headerOnly) {
                // Both arrays must be 256 entries long for these reads to line up with what
                // saveGame wrote.
                for (int i = 0; i < globalVars.length; i++) {
                    globalVars[i] = (short) (d[p++] & 0xff); globalVars[i] += (d[p++] & 0xff) << 8;
                }
                for (int i = 0; i < globalFlags.length; globalFlags[i++] = d[p++]);
                while (p < l) {
                    int id = d[p++] & 0xff, ni = -1;
                    if (id == 0xff) { ni = d[p++] & 0xff; id = createObject((d[p++] & 0xff) + 256, -1, 0, 0); }
                    int pr;
                    while ((pr = d[p++] & 0xff) != 0xff) {
                        // Values are read unsigned, 0..65535.
                        int vl = (d[p++] & 0xff) + ((d[p++] & 0xff) << 8);
                        if (pr == 0x3c && vl == 1000) destroyObject(id); else restoreProperty(id, pr, vl);
                    }
                    // A restored carried item goes back into player property 67 + slot and gets
                    // property 3 = -1.
                    if (ni >= 0) { setProperty(playerId, 67 + ni, id); setProperty(id, 3, -1); }
                }
                levelIndex = cn; levelEntry = (byte) cm;
                short mp = getProperty(playerId, 88);
                // A set property 88 overrides the level and entry from the header. The player is
                // then placed 20 units right of property 86, at height property 87.
                if (mp >= 0) {
                    levelEntry = (byte) (mp & 0xff); levelIndex = mp >> 8;
                    setProperty(playerId, 4, getProperty(playerId, 86) + 20); setProperty(playerId, 5, getProperty(playerId, 87));
                    refreshObject(playerId, 4); startAction(playerId, 37, 0);
                }
                gameVariant = ck;
            }
        } catch (Exception e) {
            r = -1;
        }
        return r;
    }

    private static void savePrefs() {
        try {
            RecordStore s = RecordStore.openRecordStore("prefs", true);
            if (s.getNumRecords() > 0) {
                closeStore(s); RecordStore.deleteRecordStore("prefs");
                s = RecordStore.openRecordStore("prefs", true);
            }
            byte[] d = new byte[15];
            d[0] = soundOn ? (byte) 1 : (byte) 0; d[1] = vibraOn ? (byte) 1 : (byte) 0; d[2] = cheatOn ? (byte) 1 : (byte) 0;
            d[3] = (byte) speedLevel; d[4] = (byte) frameWidth;
            // persistentCounter is stored little-endian in bytes 5..8, which loadPrefs reads from
            // offset 5.
            d[5] = (byte) (persistentCounter & 0xff); d[6] = (byte) ((persistentCounter >> 8) & 0xff); d[7] = (byte) ((persistentCounter >> 16) & 0xff); d[8] = (byte) ((persistentCounter >> 24) & 0xff);
            s.addRecord(d, 0, d.length); closeStore(s);
        } catch (Exception e) { }
    }

    private static void loadPrefs() {
        prefsLoaded = true;
        try {
            RecordStore s = RecordStore.openRecordStore("prefs", false);
            if (s.getNumRecords() >= 1) {
                try {
                    byte[] d = s.getRecord(1);
                    soundOn = (d[0] == 1); vibraOn = (d[1] == 1); cheatOn = (d[2] == 1);
                    // The cheat flag is kept only while capability bit 8 is set.
                    if ((capabilities & 8) == 0) cheatOn = false;
                    speedLevel = d[3] & 0xff; frameWidth = d[4] & 0xff;
                    // Example: speed level 2 gives shortDelay 250 and longDelay 750. A stored
                    // level above 2 throws here, leaving both delays and persistentCounter as they
                    // were.
                    longDelay = 3 * SPEED_DELAYS[speedLevel];
                    shortDelay = SPEED_DELAYS[speedLevel];
                    persistentCounter = readInt(d, 5); s.closeRecordStore();
                } catch (Exception e) { }
            }
        } catch (Exception e) { }
        int h = loadGame(true);
        hasSave = h != -1; hasResumableSave = hasSave && h != 0;
    }

    /** Reads "KEY: value // comment" lines from /config.cfg. */
    private static void loadConfig() {
        String[] s = readLines(-1, "/config.cfg");
        capabilities &= ~0x10;
        for (int i = 0; i < s.length; i++) {
            if (s[i] == null) continue;
            if (s[i].indexOf(":") < 0) continue;
            // The key is not trimmed, so "SCROLL :" yields "SCROLL " and matches nothing. The
            // value ends at "//", and the appended "//" makes sure one is found.
            String k = s[i].toUpperCase().substring(0, s[i].indexOf(":"));
            String v = s[i].substring(s[i].indexOf(":") + 1) + "//";
            v = v.substring(0, v.indexOf("//")).trim();
            try {
                if (k.equals("INVSLOT")) {
                    // INVSLOT takes four comma-separated numbers, and the first is parsed but not
                    // kept. A bad field stops the line, but fields already set stay set.
                    Integer.parseInt(v.substring(0, v.indexOf(",")).trim()); v = v.substring(v.indexOf(",") + 1).trim() + ",";
                    invSlotX = Integer.parseInt(v.substring(0, v.indexOf(",")).trim()); v = v.substring(v.indexOf(",") + 1).trim() + ",";
                    invSlotY = Integer.parseInt(v.substring(0, v.indexOf(",")).trim()); v = v.substring(v.indexOf(",") + 1).trim() + ",";
                    invSlotStep = Integer.parseInt(v.substring(0, v.indexOf(",")).trim());
                } else if (k.equals("SCROLL")) { scrollSpeed = Integer.parseInt(v.trim());
                } else if (k.equals("HUDHIDE")) { Integer.parseInt(v.trim());
                } else if (k.equals("LEVELUPEFFECT")) { levelUpEffect = Integer.parseInt(v.trim());
                } else if (k.equals("MENUBACKCOLOR")) { menuBackColor = Integer.parseInt(v.trim());
                } else if (k.equals("SCREENWIDTH")) { viewWidth = screenWidth = Integer.parseInt(v.trim());
                } else if (k.equals("SCREENHEIGHT")) { viewHeight = screenHeight = Integer.parseInt(v.trim());
                } else if (k.equals("REPAIRSAVEONEXIT")) { repairSaveOnExit = Integer.parseInt(v.trim()) > 0;
                } else if (k.equals("RIDDLEONELINE")) { riddleOneLine = Integer.parseInt(v.trim()) > 0;
                } else if (k.equals("FREEMEMORYLEVELLOAD")) { freeMemoryOnLevelLoad = Integer.parseInt(v.trim()) > 0;
                } else if (k.equals("FREEMEMORYINVENTORY")) { freeMemoryOnInventory = Integer.parseInt(v.trim()) > 0;
                } else if (k.equals("FULLSCREEN")) { fullScreen = Integer.parseInt(v.trim()) > 0;
                } else if (k.equals("FRAMEWIDTHMIN")) { frameWidthMin = Integer.parseInt(v.trim());
                } else if (k.equals("FRAMEWIDTH")) { frameWidth = Integer.parseInt(v.trim());
                } else if (k.equals("BACKBUFFERCOPY")) { backBufferCopy = Integer.parseInt(v.trim()) > 0; backBufferCopyMode = Integer.parseInt(v.trim()) - 1;
                } else if (k.equals("SPRITECACHE")) { spriteCacheSize = Integer.parseInt(v.trim());
                } else if (k.equals("SFXCACHE")) { sfxCacheSize = Integer.parseInt(v.trim());
                } else if (k.equals("EFFECTVOLUME")) { effectVolume = Integer.parseInt(v.trim());
                } else if (k.equals("SFXMIMETYPE")) { sfxMimeType = v.trim();
                } else if (k.equals("CAPABILITYSOUND")) { capabilities &= Integer.parseInt(v.trim()) > 0 ? 255 : -2;
                } else if (k.equals("EXPOFFSET")) { expOffset = Integer.parseInt(v.trim());
                } else if (k.equals("CAPABILITYVIBRA")) { capabilities &= Integer.parseInt(v.trim()) > 0 ? 255 : -3;
                } else if (k.equals("CAPABILITYBACKLIGHT")) { capabilities &= Integer.parseInt(v.trim()) > 0 ? 255 : -5;
                } else if (k.equals("CAPABILITYCHEAT")) {
                    if (Integer.parseInt(v.trim()) > 0) capabilities |= 0x08; else capabilities &= ~0x08;
                } else if (k.equals("BRIGHTNESS")) { Integer.parseInt(v.trim());
                } else if (k.equals("FONTSIZENORMAL")) {
                    // 0, 1 and anything else map to the MIDP Font sizes small (8), medium (0) and
                    // large (16).
                    int fs = Integer.parseInt(v.trim()); if (fs == 0) normalFontSize = 8; else if (fs == 1) normalFontSize = 0; else normalFontSize = 16;
                    refresh(4);
                } else if (k.equals("FONTSIZESMALL")) {
                    int fs = Integer.parseInt(v.trim()); if (fs == 0) smallFontSize = 8; else if (fs == 1) smallFontSize = 0; else smallFontSize = 16;
                    refresh(4);
                } else if (k.equals("SOFTKEYS")) {
                    int[] sk = new int[3]; int n = 0;
                    try {
                        // Each code must be followed by a comma, except after the first code a
                        // comma is appended. "-6,-7" gives two codes, but a lone "-6" gives none.
                        for (n = 0; n < 3; n++) {
                            sk[n] = Integer.parseInt(v.substring(0, v.indexOf(",")).trim());
                            v = v.substring(v.indexOf(",") + 1).trim() + ",";
                        }
                    } catch (Exception e) { }
                    softKeyCodes = new int[n]; System.arraycopy(sk, 0, softKeyCodes, 0, n); activeSoftKeys = softKeyCodes;
                }
            } catch (Exception e) { }
        }
    }

    public final void showNotify() {
        // In states 2 to 5, becoming visible again forces a full repaint.
        if (STATE == 2 || STATE == 3 || STATE == 4 || STATE == 5) { needsFullRepaint = true; requestRedraw(); }
    }

}
