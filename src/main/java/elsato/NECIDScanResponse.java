package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * A NEC Industrial Device scan response that can parse DatagramPackets 
 * into objects.
 */
public class NECIDScanResponse extends ScanResponse {

    public NECIDScanResponse(DatagramPacket packet) 
        throws IllegalArgumentException, IOException {

        super(packet);
    
    }

    @Override
    protected AbstractDevice readDevice(DatagramPacket packet)
        throws IllegalArgumentException, IOException {

        return stripPacketData(packet);
    }
    
    // Splits the data in the packet to a table and 
    // builds an object from those values in the table.
    protected static AbstractDevice stripPacketData(DatagramPacket packet)
        throws IllegalArgumentException, IOException {
         // Packet layout:
         //
         // NDCP_type (1 Byte)
         // NDCP_error (1 Byte)
         // NDCP_length(2 Bytes)
         // NDCP_errno(4 Bytes)
         // Reserved (4 Bytes)
         // Product code (2 Bytes)
         // MAC Address (6 Bytes)
         // IP Address(4 Bytes)
         // Subnet Mask(4 Bytes)
         // Gateway (4 Bytes)
         // Hostname (32 Bytes)
         // DNS1 (4 Bytes)
         // DNS2 (4 Bytes)
         // EnableDHCP(1 Byte) 
         // Location (50 Bytes, only in type 0x92)
        ByteBuffer b = ByteBuffer.wrap(packet.getData());
        // b wraps the whole receive buffer, so reads are bounded by its size, not by the length
        // checked below. Accepted types: 0x81 carries MAC and IP only, 0x91 adds the settings
        // through DHCP, and 0x92 also adds a location.
        short ndcp_type = (short)(b.get() & 0xFF);
        // Allow search reply or configure reply here
        if (ndcp_type != 0x81 && ndcp_type != 0x91 && ndcp_type != 0x92) {
            throw new IllegalArgumentException("Illegal packet, not a NECID "
                                               +"scan response packet.");
        }
    
        short ndcp_error = (short)(b.get() & 0xFF);
        // Must equal the received datagram length, which rejects truncated or padded replies. It
        // is read big-endian.
        int ndcp_length = b.getShort() & 0xFFFF;

        if (ndcp_length != packet.getLength()) {
            throw new IllegalArgumentException("Illegal packet, not a NECID "
                                               +"scan response packet.");
        }

        // errno is read little-endian from a separate view of the same four bytes, which leaves
        // b's position unchanged. The getInt that follows skips them.
        long ndcp_errno = ByteBuffer.
                            wrap(b.array(), b.position(), 4).
                            order(ByteOrder.LITTLE_ENDIAN).
                            getInt() & 0xFFFFFFFFL;
	b.getInt(); // Skip 4 bytes.

        // A nonzero error byte becomes an IOException whose message is errno as an unsigned
        // decimal.
        if (ndcp_error != 0x00) {
            throw new IOException(Long.toString(ndcp_errno));
        }

        // Check the reserved field.
        if ((b.getInt() & 0xFFFFFFFFL) != 0x12710080) {
            throw new IllegalArgumentException("Illegal packet, not a NECID "
                                               +"response packet.");
        }
        // Check the product code.
        if ((b.getShort() & 0xFFFF) != 0x1271) {
            throw new IllegalArgumentException("Illegal packet, not a NECID "
                                               +"response packet.");
        }

        // Java evaluates arguments left to right, so the bytes appear in wire order as lowercase
        // hex. Example: bytes 0a 1b 2c 3d 4e 5f give "0a-1b-2c-3d-4e-5f".
        String macAddress = 
                        String.format("%1$02x-%2$02x-%3$02x-%4$02x-%5$02x-%6$02x", 
                                      b.get() & 0xFF, 
                                      b.get() & 0xFF, 
                                      b.get() & 0xFF, 
                                      b.get() & 0xFF, 
                                      b.get() & 0xFF, 
                                      b.get() & 0xFF);

        String ipAddress = String.format("%1$d.%2$d.%3$d.%4$d", 
                                          b.get() & 0xFF, 
                                          b.get() & 0xFF, 
                                          b.get() & 0xFF, 
                                          b.get() & 0xFF);

        // These stay null, and dhcp stays false, for type 0x81 replies, which end after the IP
        // address.
        String subnetmask = null;
        String gatewayAddress = null;
        String hostName = null;
        String dns1 = null;
        String dns2 = null;
        boolean dhcp = false;
        String location = null;
        // Correct only because the type check above lets nothing but 0x81, 0x91 and 0x92 through.
        if (ndcp_type >= 0x91) {
            subnetmask = String.format("%1$d.%2$d.%3$d.%4$d", 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF);

            gatewayAddress = String.format("%1$d.%2$d.%3$d.%4$d", 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF);
            byte[] hostname = new byte[32];
            b.get(hostname);
            // trim removes the zero padding as well as spaces.
            hostName = new String(hostname).trim();

            dns1 = String.format("%1$d.%2$d.%3$d.%4$d", 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF);

            dns2 = String.format("%1$d.%2$d.%3$d.%4$d", 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF, 
                                       b.get() & 0xFF);
            // Only the byte value 1 means DHCP is on.
            dhcp = b.get() == 1;
        
            if (ndcp_type == 0x92) {
                byte[] loc = new byte[50];
                b.get(loc);
                location = new String(loc).trim();
            }

        }
                return new MoxaDevice(macAddress,
                                ipAddress,
                                subnetmask,
                                gatewayAddress,
                                hostName,
                                dns1,
                                dns2,
                                    dhcp,
                                    location);

    }

    /**
     * Constructs and returns an object from a DatagramPacket.
     * 
     * @param packet A Datagram packet containing 
     *        information about a device.
     * @return The device described by the packet.
     * @throws IllegalArgumentException
     * @throws IOException 
     */
    public static AbstractDevice getDevice(DatagramPacket packet)
        throws IllegalArgumentException, IOException {
        
        return stripPacketData(packet);

    }

}
