package elsato;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.jdesktop.application.ResourceMap;
import org.jdesktop.application.Task;
import org.junit.Test;

public class ElsaToPropertiesBoxTest {

    /**
     * Searches the component tree depth first by name, testing each child before its descendants,
     * and returns the first match or null.
     */
    private static Component find(Container parent, String name) {
        for (Component c : parent.getComponents()) {
            // A child that doesn't match and isn't a container gives null, and the loop moves on
            // to the next child.
            Component found = name.equals(c.getName()) ? c
                    : c instanceof Container ? find((Container) c, name) : null;
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    // Waits for the next message the dialog shows, closes it and gives its text. A password
    // prompt is answered with the given password, or cancelled when it is null.
    private static Object nextMessage(String password) throws Exception {
        // Polls up to 200 times, 50 ms apart, so it gives up after about ten seconds and returns
        // null.
        for (int i = 0; i < 200; i++) {
            for (Window w : Window.getWindows()) {
                // A showing dialog that holds a component named OptionPane.body is taken as an
                // option dialog, and its JOptionPane is that component's ancestor.
                Component pane = w instanceof JDialog && w.isShowing() ? find((JDialog) w, "OptionPane.body") : null;
                JOptionPane optionPane = pane == null ? null
                        : (JOptionPane) SwingUtilities.getAncestorOfClass(JOptionPane.class, pane);
                if (optionPane != null) {
                    // The field and the value are set on the event thread; setting the pane's
                    // value is what closes its dialog.
                    SwingUtilities.invokeAndWait(() -> {
                        if (password != null) {
                            ((JPasswordField) optionPane.getMessage()).setText(password);
                        }
                        optionPane.setValue(password != null ? JOptionPane.OK_OPTION : JOptionPane.CANCEL_OPTION);
                    });
                    // For a plain message this is the text that was shown, which the tests compare
                    // with resource strings.
                    return optionPane.getMessage();
                }
            }
            Thread.sleep(50);
        }
        return null;
    }

    /**
     * TestApp.view must run first so that ElsaToApp is up. The dialog edits a MoxaDevice whose
     * DHCP flag is false.
     */
    private static ElsaToPropertiesBox box() throws Exception {
        TestApp.view();
        return new ElsaToPropertiesBox(null, new MoxaDevice("02-00-00-00-00-07", "127.0.0.2", "255.255.255.0",
                                                            "127.0.0.1", "bench", "127.0.0.53", "0.0.0.0", false));
    }

    private static ResourceMap resources() {
        return ElsaToApp.getApplication().getContext().getResourceMap(ElsaToPropertiesBox.class);
    }

    // Runs an apply as the Apply button does and waits until the dialog has seen it end.
    private static Object apply(ElsaToPropertiesBox box, String password) throws Exception {
        // The task is obtained just as the Apply button gets it, and is run on the task service
        // instead of being called directly.
        Task task = box.applyChanges();
        ElsaToApp.getApplication().getContext().getTaskService().execute(task);
        // Answers the first message or prompt the task shows.
        nextMessage(password);
        // In these tests the result is 0 when the device took the settings and 1 when the apply
        // failed.
        Object result = task.get(10, TimeUnit.SECONDS);
        // task.get can return before the dialog has handled the task's end, so this waits up to
        // five seconds for OK to be enabled before the Apply and OK checks.
        for (int i = 0; i < 100 && !box.isOkEnabled(); i++) {
            Thread.sleep(50);
        }
        return result;
    }

    @Test
    public void applyTurnsApplyOffOnlyOnceTheDeviceTookTheSettings() throws Exception {
        ElsaToPropertiesBox box = box();
        ((JTextField) find(box, "hostNameTextField")).setText("renamed");
        try (DevicePeer peer = new DevicePeer(NECIDClient.NECID_PORT)) {
            // With an address that cannot resolve, the first apply fails with result 1 and Apply
            // stays enabled.
            ElsaToApp.getProperties().setNetworkAddress("nowhere.invalid");
            try {
                assertEquals(1, apply(box, "pw"));
            } finally {
                ElsaToApp.getProperties().setNetworkAddress("127.0.0.1");
            }
            assertTrue(box.isApplyEnabled());

            byte[] reply = DevicePeer.necidReply(0x92, "02-00-00-00-00-07", "127.0.0.2", "renamed");
            reply[72] = 0; // DHCP off, as the dialog sends it
            // The peer answers the next datagram with a reply whose host name matches the edited
            // field.
            Future<byte[]> sent = peer.answerLater(reply);
            assertEquals(0, apply(box, "pw"));
            // 89 bytes is the configuration frame that NECIDClientTest lays out field by field.
            assertEquals(89, sent.get().length);
            // Apply turns off only after the answered attempt, not after the failed one before it.
            assertFalse(box.isApplyEnabled());
            // OK now closes without another apply.
            assertNull(box.ok());
        }
    }

    @Test
    public void applyWithAGatewayOffTheNetworkShowsTheMessageAndSendsNothing() throws Exception {
        ElsaToPropertiesBox box = box();
        JTextField gateway = (JTextField) find(box, "gatewayAddressTextField");
        gateway.setText("127.0.1.1");
        // The fields are checked and coloured on the event thread.
        List<Boolean> onEventThread = new ArrayList<>();
        // For each background change, records whether it was made on the event thread.
        gateway.addPropertyChangeListener("background", e -> onEventThread.add(SwingUtilities.isEventDispatchThread()));
        try (DevicePeer peer = new DevicePeer(NECIDClient.NECID_PORT)) {
            Task task = box.applyChanges();
            ElsaToApp.getApplication().getContext().getTaskService().execute(task);

            // The prompt is cancelled by passing null, and the text shown is the gateway
            // validator's error.
            assertEquals(resources().getString("gatewayValidator.result.error.text"), nextMessage(null));
            assertEquals(1, task.get(10, TimeUnit.SECONDS));
            assertEquals(Color.PINK, gateway.getBackground());
            // Exactly one background change, made on the event thread.
            assertEquals(List.of(true), onEventThread);
            // Nothing reaches the peer within 300 ms, and the device keeps its old gateway.
            assertNull(peer.receive(300));
            assertEquals("127.0.0.1", box.getDevice().getGatewayAddress());
        }
    }

    @Test
    public void validatorsNameTheFault() throws Exception {
        ElsaToPropertiesBox box = box();
        ResourceMap r = resources();
        // The validators are inner classes, so they need a dialog instance, hence box.new.
        ElsaToPropertiesBox.IPAddressValidator ip = box.new IPAddressValidator();
        // Only three parts gives error1, a part over 255 gives error2 with that part, and a part
        // that is not a number gives error3 with that part.
        assertEquals(r.getString("ipValidator.result.error1.text"), ip.validate("127.0.0").getDescription());
        assertEquals(r.getString("ipValidator.result.error2.text", "256"), ip.validate("127.0.0.256").getDescription());
        assertEquals(r.getString("ipValidator.result.error3.text", "x"), ip.validate("127.0.x.1").getDescription());
        assertNull(ip.validate("127.0.0.1"));
        // This host name is 33 characters long, one over the range of 0 to 32.
        assertEquals(r.getString("rangeValidator.result.text", 0, 32),
                     box.new RangeValidator(0, 32).validate("h2345678901234567890123456789012x").getDescription());
        assertNull(box.new GatewayAddressValidator().validate("0.0.0.0"));
    }
}
