package elsato;

/**
 * A Moxa Device is a type of abstract device that stores information
 * about a Moxa device.
 */
public class MoxaDevice extends AbstractDevice {

    public MoxaDevice() {
        
        // All fields are null and DHCP is off. Set a MAC before calling toString, compareTo or
        // overwrite.
        this(null, null, null, null, null, null, null, false);
        
    }
    
    public MoxaDevice(String macAddress, 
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

    public MoxaDevice(String macAddress, 
                      String ipAddress, 
                      String subnetMask, 
                      String gatewayAddress, 
                      String hostName, 
                      String dns1, 
                      String dns2, 
                      boolean dhcp, 
                      String location) {
        
        super(macAddress, 
              ipAddress, 
              subnetMask, 
              gatewayAddress, 
              hostName, 
              dns1, 
              dns2, 
              dhcp, 
              location);

    }

    /**
     * Overwrite information in this object with information from
     * the new device.
     */
    @Override
    public void overwrite(AbstractDevice device) {

        // Only overwrite data if same class of device.
        if (device instanceof MoxaDevice) {
            // The type check keeps a Netbiter entry with the same MAC from overwriting this one.
            // The base class repeats the MAC check. Location is not copied.
            if (device.getMacAddress().compareTo(super.getMacAddress()) == 0) {
                super.overwrite(device);
            }
        }    

    }
    
}
