/*
 * Builds a Headless emulator and takes its private Common by reflection. It then starts that
 * Common with the default device and in-memory RMS. The started flag makes later calls return at
 * once.
 */
package unnamed;

import java.lang.reflect.Field;
import java.util.ArrayList;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

// Gives plain JUnit tests the phone's Image, Font, Canvas and RecordStore (MicroEmulator, headless, RMS in memory).
public class Phone {
    private static boolean started;

    /**
     * Being synchronized keeps two callers from starting it twice. started is set only after
     * initParams returns, so a start that throws is tried again on the next call.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        Headless h = new Headless();
        Field f = Headless.class.getDeclaredField("emulator");
        f.setAccessible(true);
        Common c = (Common) f.get(h);
        ArrayList args = new ArrayList();
        args.add("--rms");
        args.add("memory");
        c.initParams(args, new DeviceEntry("Default device", null,
                "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        started = true;
    }
}
