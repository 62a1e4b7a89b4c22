/*
 * Launches the Swing Application Framework application, restores saved settings on startup and
 * persists them on shutdown. startup loads an ElsaToProperty from the framework's local storage
 * under App.xml. When nothing usable is read, or reading fails, it falls back to the broadcast
 * address and 0, then shows the main view. The settings live in a static field that other code
 * reads through getProperties, and shutdown writes that same object back.
 */
package elsato;

import java.awt.Window;
import java.beans.ConstructorProperties;
import java.io.IOException;

import javax.swing.JOptionPane;

import org.jdesktop.application.Application;
import org.jdesktop.application.SingleFrameApplication;

/**
 * The main class of the application, controlled by
 * Java Swing Application Framework.
 */
public class ElsaToApp extends SingleFrameApplication {

    /**
     * Null until startup runs, so getProperties returns null before then.
     */
    private static ElsaToProperty properties;

    public static ElsaToProperty getProperties() { return properties; }

    /**
     * At startup create and show the main frame of the application.
     */
    @Override 
    protected void startup() {

        try {
            properties = 
                    (ElsaToProperty)getContext().
                        getLocalStorage().load("App.xml");
            // A null result is treated like a read failure and gets the same defaults.
            if (properties == null) {
                properties = new ElsaToProperty(Client.ADDRESS,0);
            }
        }
        catch(IOException ex) {
            properties = new ElsaToProperty(Client.ADDRESS,0);
        }

        // Set before the view is created so the macOS look and feel places menus in the screen
        // menu bar.
        if (System.getProperty( "os.name" ).toLowerCase().indexOf("mac") >= 0)
        {
            System.setProperty( "apple.laf.useScreenMenuBar", "true" );
        }

        show(new ElsaToView(this));

    }

    @Override
    protected void shutdown() {

        try {
            getContext().getLocalStorage().save(properties, "App.xml");
        }
        catch(IOException ex) {
            // A failed save is shown to the user instead of being thrown, and the current settings
            // are then not stored.
            JOptionPane.showMessageDialog(getMainFrame(), ex.getMessage());
        }

    }

    /**
     * No additional window configuration is done.
     */
    @Override 
    protected void configureWindow(Window root) {

    }

    /**
     * A convenient static getter for the application instance.
     * @return the instance of ElsaToApp
     */
    public static ElsaToApp getApplication() {
        return Application.getInstance(ElsaToApp.class);
    }

    /**
     * Main method launching the application.
     */
    public static void main(String[] args) {
        launch(ElsaToApp.class, args);
    }

public static class ElsaToProperty {

    private String networkAddress = Client.ADDRESS;
    private int    searchOnStartup = 0;

    /**
     * Lets java.beans XML persistence rebuild the object through this constructor, since the class
     * has no no-argument constructor.
     */
    @ConstructorProperties({"networkAddress", "searchOnStartup"})
    public ElsaToProperty(String networkAddress,
                                   int searchOnStartup) {
        this.networkAddress = networkAddress;
        this.searchOnStartup = searchOnStartup;
    }

    public String getNetworkAddress() {
        return networkAddress;
    }

    public void setNetworkAddress(String networkAddress) {
        this.networkAddress = networkAddress;
    }

    public int getSearchOnStartup() {
        return searchOnStartup;
    }

    public void setSearchOnStartup(int searchOnStartup) {
        this.searchOnStartup = searchOnStartup;
    }
}

}
