package unnamed;

import java.util.List;
import java.util.Vector;

import org.microemu.device.j2se.J2SEDevice;

/** MicroEmulator's device, except that it can vibrate: it records each request. */
public class VibratingDevice extends J2SEDevice {
    static final List<Integer> calls = new Vector<Integer>();

    @Override
    public boolean vibrate(int duration) {
        calls.add(duration);
        return true;
    }
}
