/*
 * Holds the network settings of one device, keyed by its MAC address, and notifies registered
 * PropertyChangeListeners when settings change through their setters. The constructors store
 * values without firing events. Later edits go through setters that report old and new values via
 * the shared PropertyChangeSupport. Instances are ordered and matched by their MAC string, which
 * both compareTo and overwrite rely on. isReachable probes the stored IP address over the network.
 */
package elsato;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * An abstract class that represents a networking device.
 */
public abstract class AbstractDevice implements Comparable {

    // Stores list of listeners.
    protected final PropertyChangeSupport pcs = 
            new PropertyChangeSupport(this);
    
    /**
     * Every field may stay null, and writes through the constructors or directly to these fields
     * notify no listener.
     */
    protected String macAddress = null;
    protected String ipAddress = null;
    protected String subnetMask = null;
    protected String gatewayAddress = null;
    protected String hostName = null;
    protected String dns1 = null;
    protected String dns2 = null;
    protected boolean dhcp = false;
    protected String location = null;
    
    public AbstractDevice(String macAddress, 
                          String ipAddress, 
                          String subnetMask, 
                          String gatewayAddress, 
                          String hostName, 
                          String dns1, 
                          String dns2, 
                          boolean dhcp) {
        
        this.macAddress = macAddress;
        this.ipAddress = ipAddress;
        this.subnetMask = subnetMask;
        this.gatewayAddress = gatewayAddress;
        this.hostName = hostName;
        this.dns1 = dns1;
        this.dns2 = dns2;
        this.dhcp = dhcp;
    
    }

    public AbstractDevice(String macAddress, 
                          String ipAddress, 
                          String subnetMask, 
                          String gatewayAddress, 
                          String hostName, 
                          String dns1, 
                          String dns2, 
                          boolean dhcp, 
                          String location) {
        
        // Delegates so both constructors share one assignment path; location is the only extra
        // field and stays null in the shorter form.
        this(macAddress, 
             ipAddress, 
             subnetMask, 
             gatewayAddress, 
             hostName,
             dns1, 
             dns2, 
             dhcp);
        this.location = location;
    
    }

    
    // Adds an event listener for when the state of certain properties 
    // are changed.
    public void addPropertyChangeListener(PropertyChangeListener listener) {
        // Listeners receive events from every setter except setMacAddress, under property names
        // matching the field names.
        pcs.addPropertyChangeListener(listener);
    }

    public void removePropertyChangeListener(PropertyChangeListener listener) {
        pcs.removePropertyChangeListener(listener);
    }
    
    @Override
    public String toString() {
        
        // Returns the MAC address alone, or null if none was set.
        return this.macAddress;
    
    }
    
    // Compares to AbstractDevice objects.
    @Override
    public int compareTo(Object o) {
        
        AbstractDevice d = null;
        // Anything that is not a device sorts after this one, since the result is positive.
        if (o instanceof AbstractDevice) {
            d = (AbstractDevice)o;
        }
        else {
            return 1;
        }
        // The comparison uses the exact, case-sensitive MAC string, so a null MAC on either side
        // throws NullPointerException.
        return this.macAddress.compareTo(d.getMacAddress());

    }

    // Returns the MAC-address.
    public String getMacAddress() {
        
        return macAddress;
    
    }

    // Sets the MAC-address.
    public void setMacAddress(String macAddress) {
        
        // Unlike the other setters, this fires no property change, so listeners are not told about
        // a new MAC.
        this.macAddress = macAddress;
    
    }

    // Returns the IP-address.
    public String getIpAddress() {
       
        return ipAddress;
    
    }

    // Set the IP-address.
    public void setIpAddress(String ipAddress) {
        String old = getIpAddress();
        this.ipAddress = ipAddress;
        pcs.firePropertyChange("ipAddress", old, getIpAddress());
    }

    public String getSubnetMask() {
        return subnetMask;
    }

    public void setSubnetMask(String subnetMask) {
        String old = getSubnetMask();
        this.subnetMask = subnetMask;
        pcs.firePropertyChange("subnetMask", old, getSubnetMask());
    }

    public String getGatewayAddress() {
        return gatewayAddress;
    }

    public void setGatewayAddress(String gatewayAddress) {
        String old = getGatewayAddress();
        this.gatewayAddress = gatewayAddress;
        pcs.firePropertyChange("gatewayAddress", old, getGatewayAddress());
    }

    public String getHostName() {
        return hostName;
    }

    public void setHostName(String hostName) {
        String old = getHostName();
        this.hostName = hostName;
        pcs.firePropertyChange("hostName", old, getHostName());
    }

    public String getDns1() {
        return dns1;
    }

    public void setDns1(String dns1) {
        String old = getDns1();
        this.dns1 = dns1;
        pcs.firePropertyChange("dns1", old, getDns1());
    }

    public String getDns2() {
        return dns2;
    }

    public void setDns2(String dns2) {
        String old = getDns2();
        this.dns2 = dns2;
        pcs.firePropertyChange("dns2", old, getDns2());
    }

    public boolean isDhcp() {
        return dhcp;
    }

    public void setDhcp(boolean dhcp) {
        boolean old = isDhcp();
        this.dhcp = dhcp;
        // The values are boxed, so setting true over true fires no event either.
        pcs.firePropertyChange("dhcp", old, isDhcp());
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        String old = getLocation();
        this.location = location;
        pcs.firePropertyChange("location", old, getLocation());
    }
    
    /*
     * Blocks for 3000 ms and returns true if the InetAddress is reachable.
     * May take much longer as the timeout is a suggested value which the 
     * Java SE implementation does not have to adhere to.
     */
    public boolean isReachable() {

        // Stays false on a lookup or I/O failure, and the exception is only printed to standard
        // error.
        boolean reachable = false;
        try {
            // A host name here triggers a name lookup before the reachability probe, which adds to
            // the wait.
            InetAddress addr = InetAddress.getByName(ipAddress);
            if (addr != null) {
                reachable = addr.isReachable(3000);
            }
        } catch (UnknownHostException ex) {
             System.err.println(ex);
        } catch (IOException ex) {
            System.err.println(ex);
        }
    
        return reachable;

    }
    
    /*
     * Overwrites information in this object 
     * with information from the new device.
     */
    public void overwrite(AbstractDevice device) {

        // Only overwrite data if same device.
        if (device.getMacAddress().compareTo(this.getMacAddress()) == 0) {
            
            // Each setter fires its own event, so listeners may see up to seven separate changes
            // in this order; location and MAC are not copied.
            setIpAddress(device.getIpAddress());
            setSubnetMask(device.getSubnetMask());
            setGatewayAddress(device.getGatewayAddress());
            setHostName(device.getHostName());
            setDns1(device.getDns1());
            setDns2(device.getDns2());
            setDhcp(device.isDhcp());
        
        }

    }

}
