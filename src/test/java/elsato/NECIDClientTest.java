/*
 * Checks the datagrams NECIDClient sends to a DevicePeer on the NECID port: the 89-byte
 * configuration frame field by field, the cutting of a long password, and the 21-byte beep. Each
 * test calls start, then the send, then stop on its client. The first test also adds a listener
 * that reads each reply with NECIDScanResponse and overwrites the device with it.
 */
package elsato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.concurrent.Future;

import org.junit.Test;

public class NECIDClientTest {

    /**
     * Copies the bytes from index from up to, but not including, index to.
     */
    private static byte[] slice(byte[] b, int from, int to) {
        return Arrays.copyOfRange(b, from, to);
    }

    @Test
    public void configurationSendsTheSettingsAndTheReplyOverwritesTheDevice() throws Exception {
        MoxaDevice device = new MoxaDevice("02-00-00-00-00-07", "127.0.0.2", "255.255.255.0",
                                           "127.0.0.1", "bench", "127.0.0.53", "0.0.0.0", true);
        NECIDClient client = new NECIDClient();
        // As the properties dialog joins it: each reply is read and overwrites the device.
        client.addPacketRecievedListener(event -> {
            try {
                device.overwrite(NECIDScanResponse.getDevice(event.getPacket()));
            } catch (Exception ex) {
                throw new IllegalStateException(ex);
            }
        });
        try (DevicePeer peer = new DevicePeer(NECIDClient.NECID_PORT)) {
            Future<byte[]> sent = peer.answerLater(
                    DevicePeer.necidReply(0x92, "02-00-00-00-00-07", "127.0.0.9", "renamed"));
            client.start(500);
            client.sendConfiguration(DevicePeer.LOOPBACK, device, "pw");
            client.stop();

            byte[] b = sent.get();
            assertEquals(89, b.length);
            // Header: type 0x12, a length of 89 in bytes 2 and 3, four zero bytes, then six fixed
            // bytes.
            assertArrayEquals(new byte[] {0x12, 0, 0, 89, 0, 0, 0, 0, 0x12, 0x71, 0x12, 0x71, 0, (byte) 0x80},
                              slice(b, 0, 14));
            // The MAC 02-00-00-00-00-07, one byte per part.
            assertArrayEquals(new byte[] {2, 0, 0, 0, 0, 7}, slice(b, 14, 20));
            // IP, subnet mask and gateway, four bytes each.
            assertArrayEquals(new byte[] {127, 0, 0, 2, (byte) 255, (byte) 255, (byte) 255, 0, 127, 0, 0, 1},
                              slice(b, 20, 32));
            // The host name, padded with zeros to 32 bytes.
            assertArrayEquals(Arrays.copyOf("bench".getBytes(), 32), slice(b, 32, 64));
            // First DNS, second DNS, then 1 for the device's DHCP flag of true.
            assertArrayEquals(new byte[] {127, 0, 0, 53, 0, 0, 0, 0, 1}, slice(b, 64, 73));
            // The password, zero-padded to 16 bytes: 73 + 16 = 89.
            assertArrayEquals(Arrays.copyOf("pw".getBytes(), 16), slice(b, 73, 89));
        }
        // The listener applied the peer's reply, which carries the same MAC, so the IP and host
        // name changed.
        assertEquals("127.0.0.9", device.getIpAddress());
        assertEquals("renamed", device.getHostName());
    }

    @Test
    public void aPasswordLongerThanItsFieldIsCutToIt() throws Exception {
        MoxaDevice device = new MoxaDevice("02-00-00-00-00-07", "127.0.0.2", "255.255.255.0",
                                           "127.0.0.1", "bench", "127.0.0.53", "0.0.0.0", false);
        NECIDClient client = new NECIDClient();
        try (DevicePeer peer = new DevicePeer(NECIDClient.NECID_PORT)) {
            Future<byte[]> sent = peer.answerLater(null);
            client.start(500);
            client.sendConfiguration(DevicePeer.LOOPBACK, device, "password-of-20-bytes");
            client.stop();

            byte[] b = sent.get();
            assertEquals(89, b.length);
            // Twenty bytes are cut to the 16-byte field; the first 16 remain and the frame stays
            // 89 bytes.
            assertArrayEquals("password-of-20-b".getBytes(), slice(b, 73, 89));
        }
    }

    @Test
    public void beepSendsTwentyOneBytesWithTheCountLast() throws Exception {
        MoxaDevice device = new MoxaDevice("02-00-00-00-00-07", "127.0.0.2", null, null, null, null, null, false);
        NECIDClient client = new NECIDClient();
        try (DevicePeer peer = new DevicePeer(NECIDClient.NECID_PORT)) {
            Future<byte[]> sent = peer.answerLater(null);
            client.start(500);
            client.sendBeep(DevicePeer.LOOPBACK, device, (byte) 200);
            client.stop();

            // Type 0x13, length 21, the same six fixed bytes as the configuration frame, the MAC,
            // and the count byte (200 here) last.
            assertArrayEquals(new byte[] {0x13, 0, 0, 21, 0, 0, 0, 0, 0x12, 0x71, 0x12, 0x71, 0, (byte) 0x80,
                                          2, 0, 0, 0, 0, 7, (byte) 200}, sent.get());
        }
    }
}
