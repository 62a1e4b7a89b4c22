/*
 * Checks the HICP configuration text sent for a device read from a scan reply: the Password part
 * appears only when the reply's PSWD field was ON, and the edited host name and DHCP flag replace
 * the scanned ones.
 */
package elsato;

import static org.junit.Assert.assertEquals;

import java.util.concurrent.Future;

import org.junit.Test;

public class HICPClientTest {

    @Test
    public void configurationCarriesThePasswordOnlyWhenTheScanSaysItIsOn() throws Exception {
        try (DevicePeer peer = new DevicePeer(HICPClient.HICP_PORT)) {
            for (String password : new String[] {"ON", "OFF"}) {
                AbstractDevice device = HICPScanResponse.getDevice(
                        DevicePeer.packet(DevicePeer.hicpReply("02-00-00-00-00-03", password)));
                device.setHostName("renamed");
                device.setDhcp(true);
                HICPClient client = new HICPClient();
                Future<byte[]> sent = peer.answerLater(null);
                // Each round starts the client before sending and stops it after, against one peer
                // that sends no answer.
                client.start(500);
                client.sendConfiguration(DevicePeer.LOOPBACK, device, "pw");
                client.stop();

                assertEquals("Configure: 02-00-00-00-00-03;" + (password.equals("ON") ? "Password: pw;" : "")
                             + "IP = 127.0.0.3;SN = 255.0.0.0;GW = 127.0.0.1;DHCP = ON;HN = renamed;"
                             + "DNS1 = 127.0.0.53;DNS2 = 0.0.0.0;", new String(sent.get()));
            }
        }
    }
}
