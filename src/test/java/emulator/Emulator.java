package emulator;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's headless host inside the test JVM, so tests see the
 * game's static fields. Needs -Djava.awt.headless=true (set for Surefire in pom.xml).
 */
public final class Emulator {

    private static MIDlet midlet;

    private Emulator() {
    }

    /**
     * Starts the MIDlet class as `Headless --rms memory --propertiesjad boids.jad
     * --appclassloader system name` does (Headless adds `--rms memory` itself): constructor and
     * startApp run on this thread before this returns. The JAD gives the descriptor values.
     */
    public static MIDlet start(String midletClass) {
        return start(midletClass, null);
    }

    /** As start(midletClass), on the device of the given class when it is not null. */
    public static MIDlet start(String midletClass, String device) {
        Headless.main(device == null
                ? new String[] {"--propertiesjad", "boids.jad", "--appclassloader", "system", midletClass}
                : new String[] {"--device", device, "--propertiesjad", "boids.jad", "--appclassloader", "system", midletClass});
        MIDlet m = MIDletBridge.getCurrentMIDlet();
        if (m == null || !m.getClass().getName().equals(midletClass)) {
            // MicroEmulator logs the cause and starts its launcher instead.
            throw new IllegalStateException("MIDlet " + midletClass + " did not start");
        }
        midlet = m;
        return m;
    }

    public static MIDlet midlet() {
        return midlet;
    }

    public static Displayable current() {
        return Display.getDisplay(midlet).getCurrent();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess(midlet).getDisplayAccess();
    }

    /**
     * Presses and releases a key the way the emulator's keypad does: the events are queued
     * to the emulator's event thread. Canvas key codes: '0'..'9', '*', '#', and the
     * device's negative codes for arrows, fire and soft keys (-1 up, -2 down, -3 left,
     * -4 right, -5 fire, -6 left soft, -7 right soft on the default device).
     */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
    }

    /** Paints the current Displayable into a new image of the given size, on this thread. */
    public static Image paint(int width, int height) {
        Image image = Image.createImage(width, height);
        display().paint(image.getGraphics());
        return image;
    }

    /** Calls destroyApp(true) and lets go of the MIDlet; its own threads must end on that. */
    public static void stop() {
        if (midlet == null) {
            return;
        }
        MIDletAccess access = MIDletBridge.getMIDletAccess(midlet);
        try {
            access.destroyApp(true);
        } catch (Exception e) {
            throw new IllegalStateException("destroyApp failed", e);
        }
        MIDletBridge.destroyMIDletContext(MIDletBridge.getMIDletContext(midlet));
        midlet = null;
    }
}
