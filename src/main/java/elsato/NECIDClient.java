package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Arrays;

/**
 * An implementation of a NEC Industrial Device client 
 * that implements sending 
 * and listening to packets sent using UDP.
 */
public class NECIDClient extends Client {
    
    public static final String NECID_ADDRESS = "255.255.255.255";
    public static final int NECID_PORT = 4800;
    public static final int NECID_TIMEOUT = 3000;

    /**
     * Sends a search request to a host. Hosts will respond with
     * information about their configuration which is recieved in
     * a separate thread.
     * 
     * @param host The InetAddress to send the search to.
     * @throws InterruptedException 
     * @throws IOException
     */
    @Override
    public void sendSearch(InetAddress host) 
        throws InterruptedException, IOException {
        // Header is 8 bytes and has the following information:
        //
        // type (1 byte): the type of the packet, 1 for search
        // error (1 byte): unused in a request
        // length (2 bytes): The total length of the packet, 
        // including the header
        // errno (4 bytes): unused in a request
        ByteBuffer b = ByteBuffer.allocate(8);
	// Type 1 is the search request.
	b.put((byte)1);
	b.put((byte)0);
	// The length field covers the whole packet, 8 here. It is written big-endian, ByteBuffer's
	// default.
	b.putShort((short)b.capacity());
	b.putInt(0);
        DatagramPacket packet = new DatagramPacket(b.array(), 
                                                   b.array().length, 
                                                   host,
                                                   NECID_PORT);
        // The receiver starts first, and join waits until receive times out or the socket closes,
        // so each search blocks the caller for at least the timeout.
        this.thread.start();
        if (!this.socket.isClosed()) {
            this.socket.send(packet);
        }
        this.thread.join();

    }

    // Splits s by delim and parses the tokens into bytes; returns zeros
    // if s is null, the token count does not match length or a token is
    // not a number.
    private byte[] getBytesAfterSplit(String s,
                                      String delim,
                                      int length, 
                                      int radix) {

        ByteBuffer b = ByteBuffer.allocate(length);

        if (s == null) {
            return b.array();
        }

        String[] res = s.split(delim);
        
        // If the number of tokens do not match length.
        if (res.length != length) {
            return b.array();
        }

        try {
            for (String r: res) {
                // The cast keeps only the low 8 bits, so "300" becomes 44.
                b.put((byte)Integer.parseInt(r, radix));
            }
        }
        catch(NumberFormatException ex) {
            // A fresh buffer replaces the partly written one, so a bad token leaves the whole
            // field zero rather than half filled.
            b = ByteBuffer.allocate(length);
        }

        return b.array();

    }

    /**
     * Sends a configuration request to a host. Hosts will respond with
     * information about their new configuration which is recieved in
     * a separate thread.
     * 
     * @param host The InetAddress to send the configuration to.
     * @param d The MoxaDevice object that has the configuration the
     *          host should set.
     * @param password The password to be used by the host.
     * @throws InterruptedException 
     * @throws IOException
     */
    @Override
    public void sendConfiguration(InetAddress host, 
                                  AbstractDevice d, 
                                  String password)
        throws InterruptedException, IOException {
    // Header is 8 bytes: type (1 byte), error (1 byte),
    // length (2 bytes) and errno (4 bytes), followed by
    // product code (2 bytes) and reserved (4 bytes).
    // The device settings follow, with the hostname ending at offset 64
    // and the password filling the rest of the 89 bytes.
        ByteBuffer b = ByteBuffer.allocate(89);
	// Type 0x12 is the configure request. Header, product code and reserved fill bytes 0 to 13,
	// and the MAC starts at 14.
	b.put((byte)0x12);
	b.put((byte)0);
	b.putShort((short)b.capacity());
	b.putInt(0);
        b.putShort((short)0x1271);
        b.putInt(0x12710080);
        // MAC: 6
        b.put(this.getBytesAfterSplit(d.getMacAddress(), "-", 6, 16));
        // IP: 4
        b.put(this.getBytesAfterSplit(d.getIpAddress(), "\\.", 4, 10));
        // SN: 4
        b.put(this.getBytesAfterSplit(d.getSubnetMask(), "\\.", 4, 10));
        // GW: 4
        b.put(this.getBytesAfterSplit(d.getGatewayAddress(), "\\.", 4, 10));
        // HN: 32, a longer name is cut to its field
        if (d.getHostName() != null)
            b.put(Arrays.copyOf(d.getHostName().getBytes(), 32));
        // The host name field spans offsets 32 to 64. Jumping to 64 keeps DNS1 in place even when
        // no host name was written. DNS1, DNS2 and DHCP then end at 73, leaving 16 zero-padded
        // bytes for the password.
        b.position(64);
        // DNS1: 4
        b.put(this.getBytesAfterSplit(d.getDns1(), "\\.", 4, 10));
        // DNS2: 4
        b.put(this.getBytesAfterSplit(d.getDns2(), "\\.", 4, 10));
        // DHCP: 1
        b.put(d.isDhcp() ? (byte)1 : (byte)0);
        // Password: N, the rest of the packet; a longer password is cut to it
        b.put(Arrays.copyOf(password.getBytes(), b.remaining()));
        DatagramPacket packet = new DatagramPacket(b.array(), 
                                                   b.array().length, 
                                                   host,
                                                   NECID_PORT);
        // As in sendSearch, the thread must be fresh from start, and the call blocks until replies
        // stop for the timeout.
        this.thread.start();
        if (!this.socket.isClosed()) {
            this.socket.send(packet);
        }
            this.thread.join();
        
    }

    /**
     * Starts blinking lighting on a unit.
     * 
     * @param host The InetAddress to send the configuration to.
     * @param d The MoxaDevice object that has the configuration the
     *          host should set.
     * @param beep The state of the blinking.
     * @throws InterruptedException 
     * @throws IOException
     */
    public void sendBeep(InetAddress host,
                         AbstractDevice d, 
                         byte beep) 
    throws InterruptedException, IOException {
        // Header is 8 bytes: type (1 byte), error (1 byte),
        // length (2 bytes) and errno (4 bytes), followed by
        // product code (2 bytes), reserved (4 bytes),
        // MAC address (6 bytes) and blink LED (1 byte).
        // Total size: 21 Bytes
        ByteBuffer b = ByteBuffer.allocate(21);
	// Type 0x13 is the blink request: 14 header bytes, then 6 MAC bytes, then the beep byte at
	// offset 20, 21 bytes in all.
	b.put((byte)0x13);
	b.put((byte)0);
	b.putShort((short)b.capacity());
	b.putInt(0);
        b.putShort((short)0x1271);
        b.putInt(0x12710080);
        // MAC: 6
        b.put(this.getBytesAfterSplit(d.getMacAddress(), "-", 6, 16));
        b.put(beep);
        DatagramPacket packet = new DatagramPacket(b.array(), 
                                                   b.array().length, 
                                                   host,
                                                   NECID_PORT);
        this.thread.start();
        if (!this.socket.isClosed()) {
            this.socket.send(packet);
        }
        this.thread.join();

    }

}
