package elsato;

/**
 * A Netbiter Device is a type of abstract device that stores information
 * about a Netbiter Device.
 */
public class NetbiterDevice extends AbstractDevice {

    private double protocolVersion = 0.0;
    private String fbType = null;
    private String version = null;
    /**
     * Authentication counts as required until a scan reply says otherwise, so configuring an
     * unscanned device sends the password.
     */
    private boolean authentication = true;
    

    public NetbiterDevice() {

        this(null, null, null, null, null, null, null, false); 
    
    }
    
    public NetbiterDevice(String macAddress, 
                          String ipAddress, 
                          String subnetMask, 
                          String gatewayAddress, 
                          String hostName, 
                          String dns1, 
                          String dns2, 
                          boolean dhcp) {
        
        super(macAddress, 
              ipAddress, 
              subnetMask, 
              gatewayAddress, 
              hostName, 
              dns1, 
              dns2, 
              dhcp);

    }

    /**
     * Always returns true without contacting the device.
     */
    @Override
    public boolean isReachable() {
        
        return true;
    
    }

    // Returns the supported Netbiter protocol version.
    public double getProtocolVersion() {
        
        return protocolVersion;
    
    }

    /**
     * These four setters fire no property change, so listeners hear nothing of version or
     * authentication updates.
     */
    public void setProtocolVersion(double protocolVersion) {
        
        this.protocolVersion = protocolVersion;
    
    }

    // Returns the Netbiter functional block type. 
    public String getFBType() {

        return fbType;
    
    }

    public void setFBType(String fbType) {
        
        this.fbType = fbType;
    
    }

    // Returns the Netbiter firmware version.
    public String getVersion() {
        
        return version;
    
    }

    public void setVersion(String version) {
        
        this.version = version;
    
    }

    // Returns if authentication is needed on the Netbiter.
    public boolean isAuthenticationRequired() {
        
        return authentication;
    
    }

    public void setAuthenticationRequired(boolean authentication) {
        
        this.authentication = authentication;
    
    }

    /**
     * Overwrites information in this object 
     * with information from the new device.
     * 
     * @param device
     */
    @Override
    public void overwrite(AbstractDevice device) {

        // Only overwrite data if same class of device.
        if (device instanceof NetbiterDevice) {
            if (device.getMacAddress().compareTo(super.getMacAddress()) == 0) {
                super.overwrite(device);
                // The base fields are copied first, each firing its event; the Netbiter-only
                // fields follow silently. A Moxa device with the same MAC is ignored.
                NetbiterDevice netbiter = (NetbiterDevice)device;
                setProtocolVersion(netbiter.getProtocolVersion());
                setFBType(netbiter.getFBType());
                setVersion(netbiter.getVersion());
                setAuthenticationRequired(netbiter.isAuthenticationRequired());
            }
        }

    }

}
