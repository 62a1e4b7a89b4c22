package elsato;

import java.beans.XMLEncoder;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

import javax.swing.SwingUtilities;

import org.jdesktop.application.Application;

/**
 * Launches the program once for the tests that need its window, with its settings (App.xml)
 * in a home folder of their own that points the search network at loopback.
 */
final class TestApp {

    private static boolean launched = false;

    /**
     * Launches only on the first call, and synchronized so that concurrent tests cannot launch
     * twice; every call returns the same main view.
     */
    static synchronized ElsaToView view() throws Exception {
        if (!launched) {
            File home = Files.createTempDirectory("elsato-home").toFile();
            File storage = new File(home, ".ElsaTo");
            storage.mkdirs();
            try (XMLEncoder encoder = new XMLEncoder(new FileOutputStream(new File(storage, "App.xml")))) {
                encoder.writeObject(new ElsaToApp.ElsaToProperty("127.0.0.1", 0));
            }
            // Set before the launch so the program reads the App.xml written above instead of the
            // user's real home folder.
            System.setProperty("user.home", home.getPath());
            Application.launch(ElsaToApp.class, new String[0]);
            // The launch runs on the event thread; this waits until it is done.
            SwingUtilities.invokeAndWait(() -> { });
            launched = true;
        }
        return (ElsaToView) ElsaToApp.getApplication().getMainView();
    }
}
