/*
 * Checks that AbstractDevice.overwrite copies another device's fields only when that device has
 * the same MAC address, and that MoxaDevice and NetbiterDevice only take fields from a device of
 * their own kind.
 */
package elsato;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class DeviceTest {

    private static final String MAC = "02-00-00-00-00-01";

    @Test
    public void overwriteTakesOnlyTheSameDevice() {
        AbstractDevice device = new AbstractDevice(MAC, "127.0.0.2", null, null, "a", null, null, false) { };
        // A different MAC, so the IP stays 127.0.0.2.
        device.overwrite(new MoxaDevice("02-00-00-00-00-02", "127.0.0.9", null, null, "b", null, null, false));
        assertEquals("127.0.0.2", device.getIpAddress());
        // Same MAC: the anonymous AbstractDevice accepts a MoxaDevice and takes both its IP and
        // its host name.
        device.overwrite(new MoxaDevice(MAC, "127.0.0.9", null, null, "b", null, null, false));
        assertEquals("127.0.0.9", device.getIpAddress());
        assertEquals("b", device.getHostName());
    }

    @Test
    public void overwriteIgnoresTheOtherKindOfDevice() {
        MoxaDevice moxa = new MoxaDevice(MAC, "127.0.0.2", null, null, "a", null, null, false);
        moxa.overwrite(new NetbiterDevice(MAC, "127.0.0.9", null, null, "b", null, null, false));
        assertEquals("127.0.0.2", moxa.getIpAddress());
        NetbiterDevice netbiter = new NetbiterDevice(MAC, "127.0.0.3", null, null, "a", null, null, false);
        netbiter.overwrite(new MoxaDevice(MAC, "127.0.0.9", null, null, "b", null, null, false));
        assertEquals("127.0.0.3", netbiter.getIpAddress());
    }
}
