/*
 * Starts the game in MicroEmulator twice: once with the shipped config, checking its soft-key
 * codes and that the first soft key answers the sound question with yes, and once with a config
 * written into the test classes before the start. The @After deletes that written file, so each
 * later test reads the shipped one again.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.After;
import org.junit.Test;

/** /config.cfg is read at startup. */
public class ConfigTest {

    /** A config.cfg here comes before the shipped one on the test class path. */
    private static final File OWN = new File("target/test-classes/config.cfg");

    @After
    public void stop() {
        Game.stop();
        // File.delete just returns false when no file was written, as in the first test.
        OWN.delete();
    }

    @Test
    public void theShippedSoftKeysAnswerTheQuestion() {
        Game.start();
        assertArrayEquals(new int[] {-6, -7}, GameCanvas.configSoftKeys);
        // The first soft key gives the first answer, "yes".
        Game.answer(Game.SOFT1);
        Game.waitState(10);
        assertTrue(GameCanvas.audioEnabled);
    }

    @Test
    public void goodLinesTakeEffectAndABadValueIsSkipped() throws Exception {
        FileOutputStream out = new FileOutputStream(OWN);
        // The lines end in CRLF, one value carries a trailing // remark, and FRAMEWIDTHMIN has a
        // value that is not a number.
        out.write(("SOFTKEYS: -6,-7\r\nSCREENHEIGHT: 160 // a forced height\r\n"
                + "CAPABILITYCHEAT: 1\r\nFRAMEWIDTHMIN: eight\r\n").getBytes("UTF-8"));
        out.close();
        // Read before the start, so the later check proves that the line "FRAMEWIDTHMIN: eight"
        // left the field as it was.
        int frameWidthMin = GameCanvas.frameWidthMin;
        Game.start();
        assertEquals(160, GameCanvas.screenHeight);
        assertEquals(frameWidthMin, GameCanvas.frameWidthMin);
        Game.toMenu(false);
        Menu.openOptions();
        // The CAPABILITYCHEAT line shows up in the options menu as entry 26.
        assertEquals("Cheat Off", Menu.label(26));
    }
}
