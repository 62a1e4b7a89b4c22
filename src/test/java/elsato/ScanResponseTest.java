/*
 * Checks how NECIDScanResponse and HICPScanResponse turn reply datagrams into devices. NECID
 * refuses a packet with the request type, a cut length or changed fixed bytes, reports an error
 * reply's errno as an IOException, and reads a 0x81 reply as MAC and IP only. HICP needs all
 * twelve fields. The replies come from DevicePeer's builders.
 */
package elsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import java.io.IOException;

import org.junit.Test;

public class ScanResponseTest {

    private static byte[] reply() throws IOException {
        return DevicePeer.necidReply(0x92, "02-00-00-00-00-01", "127.0.0.2", "bench");
    }

    @Test
    public void necidRefusesWhatIsNotAReply() throws Exception {
        byte[] request = reply();
        // 0x12 is the type the client's configuration frame uses.
        request[0] = 0x12;
        // 100 bytes is shorter than the 123 bytes a 0x92 reply declares.
        byte[] shortened = java.util.Arrays.copyOf(reply(), 100);
        byte[] reserved = reply();
        // Bytes 11 and 13 lie within the fixed bytes 8 to 13 that a reply must carry.
        reserved[11] = 0x00;
        byte[] product = reply();
        product[13] = 0x72;
        for (byte[] packet : new byte[][] {request, shortened, reserved, product}) {
            assertThrows(IllegalArgumentException.class,
                         () -> NECIDScanResponse.getDevice(DevicePeer.packet(packet)));
        }
    }

    @Test
    public void necidErrorReplyCarriesTheErrno() {
        // Type 0x92 with the error byte set and errno 258, little-endian.
        byte[] error = {(byte) 0x92, 1, 0, 8, 2, 1, 0, 0};
        // The errno is bytes 4 and 5 read as a little-endian number, 2 + 1 × 256 = 258, and it
        // becomes the message.
        IOException ex = assertThrows(IOException.class,
                                      () -> NECIDScanResponse.getDevice(DevicePeer.packet(error)));
        assertEquals("258", ex.getMessage());
    }

    @Test
    public void necidSearchReplyOfType81HoldsMacAndIpOnly() throws Exception {
        AbstractDevice device = NECIDScanResponse.getDevice(
                DevicePeer.packet(DevicePeer.necidReply(0x81, "02-00-00-00-00-0a", "127.0.0.5", "")));
        assertEquals("02-00-00-00-00-0a", device.getMacAddress());
        assertEquals("127.0.0.5", device.getIpAddress());
        assertNull(device.getSubnetMask());
        assertNull(device.getHostName());
    }

    @Test
    public void responsesReadTheDeviceWithTheirOwnProtocol() throws Exception {
        // Each response class also gives the device from an instance built on the packet.
        assertEquals("bench", new NECIDScanResponse(DevicePeer.packet(reply())).getDevice().getHostName());
        assertEquals("02-00-00-00-00-03", new HICPScanResponse(
                DevicePeer.packet(DevicePeer.hicpReply("02-00-00-00-00-03", "ON"))).getDevice().getMacAddress());
    }

    @Test
    public void hicpRefusesAReplyWithoutTwelveFields() {
        // Eleven fields, with DNS2 left out.
        byte[] eleven = "Protocol version = 1.10;FB type = TEST;Module version = 2.01;MAC = 02-00-00-00-00-03;IP = 127.0.0.3;SN = 255.0.0.0;GW = 127.0.0.1;DHCP = OFF;PSWD = ON;HN = hicp;DNS1 = 127.0.0.53;".getBytes();
        assertThrows(IllegalArgumentException.class, () -> HICPScanResponse.getDevice(DevicePeer.packet(eleven)));
    }
}
