package elsato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.util.List;
import java.util.concurrent.Future;

import org.jdesktop.application.Task;
import org.junit.Test;

public class ElsaToViewTest {

    @Test
    public void searchListsTheNECIDAndHICPDevicesThatAnswer() throws Exception {
        ElsaToView view = TestApp.view();
        try (DevicePeer necid = new DevicePeer(NECIDClient.NECID_PORT);
             DevicePeer hicp = new DevicePeer(HICPClient.HICP_PORT)) {
            Future<byte[]> necidSearch = necid.answerLater(
                    DevicePeer.necidReply(0x92, "02-00-00-00-00-01", "127.0.0.2", "bench"));
            Future<byte[]> hicpSearch = hicp.answerLater(DevicePeer.hicpReply("02-00-00-00-00-03", "OFF"));

            Task task = view.searchForDevices();
            ElsaToApp.getApplication().getContext().getTaskService().execute(task);
            task.get();
            List<AbstractDevice> devices = view.getDevices();
            for (int i = 0; i < 100 && (devices.size() < 2 || !task.isDone()); i++) {
                Thread.sleep(50);
            }

            assertArrayEquals(new byte[] {1, 0, 0, 8, 0, 0, 0, 0}, necidSearch.get());
            assertEquals("Module Scan\0", new String(hicpSearch.get()));
            assertEquals(2, devices.size());
            MoxaDevice moxa = (MoxaDevice) devices.get(0);
            assertEquals("02-00-00-00-00-01", moxa.getMacAddress());
            assertEquals("127.0.0.2", moxa.getIpAddress());
            assertEquals("bench", moxa.getHostName());
            assertEquals("Shelf 2", moxa.getLocation());
            NetbiterDevice netbiter = (NetbiterDevice) devices.get(1);
            assertEquals("02-00-00-00-00-03", netbiter.getMacAddress());
            assertEquals("127.0.0.3", netbiter.getIpAddress());
            assertEquals("hicp", netbiter.getHostName());
            assertEquals("2.01", netbiter.getVersion());
            assertFalse(netbiter.isAuthenticationRequired());
        }
    }
}
