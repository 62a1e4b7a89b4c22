/*
 * Runs ElsaToView's search, cancel, log download and shutdown against DevicePeer sockets on the
 * NECID and HICP ports and a local HttpServer. Each task is obtained from the view and run through
 * the application's task service; the test then checks its result or failure, what the peers
 * received and what the view holds. The log test drives the save dialog from the test thread by
 * finding its JFileChooser among the open windows and approving a file on the event thread.
 */
package elsato;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.io.File;
import java.net.InetSocketAddress;
import java.net.UnknownHostException;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.SwingUtilities;

import com.sun.net.httpserver.HttpServer;

import org.jdesktop.application.Task;
import org.junit.Test;

public class ElsaToViewTest {

    // Waits for the save dialog the program shows and gives its file chooser.
    private static JFileChooser saveDialog() throws InterruptedException {
        // Polls for about ten seconds, 200 times 50 ms; a showing dialog whose first content
        // component is a JFileChooser is taken as the save dialog.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                if (w instanceof JDialog && w.isShowing()
                        && ((JDialog) w).getContentPane().getComponent(0) instanceof JFileChooser) {
                    return (JFileChooser) ((JDialog) w).getContentPane().getComponent(0);
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    @Test
    public void searchListsTheNECIDAndHICPDevicesThatAnswer() throws Exception {
        ElsaToView view = TestApp.view();
        try (DevicePeer necid = new DevicePeer(NECIDClient.NECID_PORT);
             DevicePeer hicp = new DevicePeer(HICPClient.HICP_PORT)) {
            // Both peers start listening before the search starts, so neither request is missed.
            Future<byte[]> necidSearch = necid.answerLater(
                    DevicePeer.necidReply(0x92, "02-00-00-00-00-01", "127.0.0.2", "bench"));
            Future<byte[]> hicpSearch = hicp.answerLater(DevicePeer.hicpReply("02-00-00-00-00-03", "OFF"));

            Task task = view.searchForDevices();
            ElsaToApp.getApplication().getContext().getTaskService().execute(task);
            // After get returns, the loop below waits up to five seconds more until both devices
            // appear in the view's list.
            task.get();
            List<AbstractDevice> devices = view.getDevices();
            for (int i = 0; i < 100 && (devices.size() < 2 || !task.isDone()); i++) {
                Thread.sleep(50);
            }

            // The NECID search request is these eight bytes; the HICP scan is the text Module Scan
            // with a trailing NUL.
            assertArrayEquals(new byte[] {1, 0, 0, 8, 0, 0, 0, 0}, necidSearch.get());
            assertEquals("Module Scan\0", new String(hicpSearch.get()));
            assertEquals(2, devices.size());
            // The NECID device comes first and the HICP one second.
            MoxaDevice moxa = (MoxaDevice) devices.get(0);
            assertEquals("02-00-00-00-00-01", moxa.getMacAddress());
            assertEquals("127.0.0.2", moxa.getIpAddress());
            assertEquals("bench", moxa.getHostName());
            // The location is the text the reply holds after the DHCP byte.
            assertEquals("Shelf 2", moxa.getLocation());
            NetbiterDevice netbiter = (NetbiterDevice) devices.get(1);
            assertEquals("02-00-00-00-00-03", netbiter.getMacAddress());
            assertEquals("127.0.0.3", netbiter.getIpAddress());
            assertEquals("hicp", netbiter.getHostName());
            assertEquals("2.01", netbiter.getVersion());
            // The scan reply said PSWD = OFF, so no authentication is required.
            assertFalse(netbiter.isAuthenticationRequired());
            // The NECID client was stopped before the HICP search.
            assertTrue(necid.senderClosed());
        }
    }

    @Test
    public void searchToAnAddressThatDoesNotResolveFails() throws Exception {
        ElsaToView view = TestApp.view();
        // With an address that cannot resolve, the task fails with UnknownHostException as the
        // cause.
        ElsaToApp.getProperties().setNetworkAddress("nowhere.invalid");
        try {
            Task task = view.searchForDevices();
            ElsaToApp.getApplication().getContext().getTaskService().execute(task);
            ExecutionException ex = assertThrows(ExecutionException.class, task::get);
            assertTrue(ex.getCause() instanceof UnknownHostException);
        } finally {
            ElsaToApp.getProperties().setNetworkAddress("127.0.0.1");
        }
    }

    @Test
    public void cancelStopsTheSearchBeforeTheHICPScan() throws Exception {
        ElsaToView view = TestApp.view();
        try (DevicePeer necid = new DevicePeer(NECIDClient.NECID_PORT);
             DevicePeer hicp = new DevicePeer(HICPClient.HICP_PORT)) {
            Future<byte[]> necidSearch = necid.answerLater(
                    DevicePeer.necidReply(0x92, "02-00-00-00-00-01", "127.0.0.2", "bench"));

            Task task = view.searchForDevices();
            ElsaToApp.getApplication().getContext().getTaskService().execute(task);
            // Once the NECID peer has its request, the search is past that step when it is
            // cancelled.
            necidSearch.get();
            // As the status bar's Cancel button calls it.
            SwingUtilities.invokeAndWait(view::cancelTask);

            // The cancelled task's get throws, and the HICP peer then gets nothing for four
            // seconds.
            assertThrows(CancellationException.class, task::get);
            assertNull(hicp.receive(4000));
        }
    }

    @Test
    public void downloadLogSavesWhatTheDeviceServes() throws Exception {
        ElsaToView view = TestApp.view();
        byte[] log = "time,event\n2026-12-12 10:00,boot\n".getBytes();
        // Served with its length, then with none (0 makes the server send it chunked).
        for (long length : new long[] {log.length, 0}) {
            // Port 0 takes a free port, which is read back below to build the device's address.
            HttpServer server = HttpServer.create(new InetSocketAddress(DevicePeer.LOOPBACK, 0), 0);
            server.createContext("/cgi-bin/log.csv", exchange -> {
                exchange.sendResponseHeaders(200, length);
                exchange.getResponseBody().write(log);
                exchange.close();
            });
            server.start();
            File file = new File(Files.createTempDirectory("elsato-log").toFile(), "log.csv");
            try {
                // The device's IP carries the server's port, so the download goes to this server.
                MoxaDevice device = new MoxaDevice("02-00-00-00-00-01", "127.0.0.1:" + server.getAddress().getPort(),
                                                   null, null, "bench", null, null, false);
                // Selecting the device and calling downloadLog run on the event thread.
                // downloadLog shows the save dialog and gives its task only after the dialog is
                // closed, so it runs as a FutureTask that is read once the file is approved.
                FutureTask<Task> download = new FutureTask<>(() -> {
                    view.setSelectedElement(device);
                    return view.downloadLog();
                });
                SwingUtilities.invokeLater(download);
                JFileChooser chooser = saveDialog();
                SwingUtilities.invokeAndWait(() -> {
                    chooser.setSelectedFile(file);
                    chooser.approveSelection();
                });
                Task task = download.get();
                ElsaToApp.getApplication().getContext().getTaskService().execute(task);

                // The task's result is the chosen file, and in both rounds the file holds exactly
                // the served bytes.
                assertEquals(file, task.get());
                assertArrayEquals(log, Files.readAllBytes(file.toPath()));
            } finally {
                // Stops the server at once, whether the round passed or failed.
                server.stop(0);
            }
        }
    }

    @Test
    public void shutdownKeepsTheSettingsInAppXml() throws Exception {
        TestApp.view();
        ElsaToApp.ElsaToProperty properties = ElsaToApp.getProperties();
        properties.setNetworkAddress("127.0.0.4");
        properties.setSearchOnStartup(1);
        try {
            // shutdown stores the properties as App.xml in local storage; loading that file back
            // shows both new values.
            ElsaToApp.getApplication().shutdown();
            ElsaToApp.ElsaToProperty kept = (ElsaToApp.ElsaToProperty)
                    ElsaToApp.getApplication().getContext().getLocalStorage().load("App.xml");
            assertEquals("127.0.0.4", kept.getNetworkAddress());
            assertEquals(1, kept.getSearchOnStartup());
        } finally {
            // Puts back the values other tests expect.
            properties.setNetworkAddress("127.0.0.1");
            properties.setSearchOnStartup(0);
        }
    }
}
