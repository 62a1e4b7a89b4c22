package elsato;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * A Netbiter HICP scan response that can parse 
 * DatagramPackets into Netbiter objects.
 */
public class HICPScanResponse extends ScanResponse {

    public HICPScanResponse(DatagramPacket packet) 
        throws IllegalArgumentException, IOException {

        super(packet);
    
    }

    @Override
    protected AbstractDevice readDevice(DatagramPacket packet)
        throws IllegalArgumentException, IOException {

        return stripPacketData(packet);
    }
    
    // Returns the value of a pair from a key/value stringified string space.
    protected static String getValueAfterSplit(String value) {

        String tmp[] = value.split(" = ");
        if (tmp.length < 2) {
            return null;
        }

        return tmp[1];
    
    }
    // Splits the string into a table and builds a Netbiter object from the 
    // values in the table.
    protected static AbstractDevice stripPacketData(DatagramPacket packet)
        throws IllegalArgumentException, IOException {
        
        // trim strips the trailing NULs of the receive buffer, since it removes every char up to
        // U+0020. split drops trailing empty strings, so a final ';' adds no field. A reply must
        // have exactly 12 fields.
        String[] parsedpacket = new String(packet.getData()).trim().split(";");

        if (parsedpacket.length != 12) {
            throw new IllegalArgumentException("Illegal packet, not a HICP "
                                                +"scan response packet.");
        }

        // A non-numeric version is recorded as 0.0 rather than rejecting the packet.
        double protocolVersion = 0.0;
        try {
            protocolVersion = 
                    Double.parseDouble(getValueAfterSplit(parsedpacket[0]));
        } catch (NumberFormatException ex) {
        }

        String fbType = getValueAfterSplit(parsedpacket[1]);
        String version = getValueAfterSplit(parsedpacket[2]);
        String macAddress = getValueAfterSplit(parsedpacket[3]);
        String ipAddress = getValueAfterSplit(parsedpacket[4]);
        String subnetMask = getValueAfterSplit(parsedpacket[5]);
        String gatewayAddress = getValueAfterSplit(parsedpacket[6]);
        // Only the exact text "ON" counts as enabled; any other value means off.
        boolean dhcp = getValueAfterSplit(parsedpacket[7]).compareTo("ON") == 0;
        boolean authentication = getValueAfterSplit(parsedpacket[8]).
                    compareTo("ON") == 0;
        String hostName = getValueAfterSplit(parsedpacket[9]);
        // A missing host name becomes empty, while other missing values stay null.
        if (hostName == null) {
            hostName = "";
        }

        String dns1 = getValueAfterSplit(parsedpacket[10]);
        String dns2 = getValueAfterSplit(parsedpacket[11]);

        NetbiterDevice device = new NetbiterDevice(macAddress,
                                  ipAddress,
                                  subnetMask,
                                  gatewayAddress,
                                  hostName,
                                  dns1,
                                  dns2,
                                  dhcp);
        device.setProtocolVersion(protocolVersion);
        device.setFBType(fbType);
        device.setVersion(version);
        device.setAuthenticationRequired(authentication);

        return device;

    }

    /**
     * Constructs and returns a Netbiter object from a DatagramPacket.
     * 
     * @param packet A Datagram packet containing information about a Netbiter.
     * @return The device described by the packet.
     * @throws IllegalArgumentException
     * @throws IOException 
     */
    public static AbstractDevice getDevice(DatagramPacket packet)
        throws IllegalArgumentException, IOException {
        
        return stripPacketData(packet);
    }

}
