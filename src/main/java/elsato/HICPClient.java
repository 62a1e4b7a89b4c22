package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;

/**
 * An implementation of a Netbiter Host Interface Configuration Protocol
 * client that implements sending and listening to packets sent using UDP.
 */
public class HICPClient extends Client {

    /**
     * This equals Client.ADDRESS. HICP_TIMEOUT is not read here; the socket timeout is whatever
     * was passed to start.
     */
    public static final String HICP_ADDRESS = "255.255.255.255";
    public static final int HICP_PORT = 3250;
    public static final int HICP_TIMEOUT = 3000;

    // Scan command, terminated with '\0'.
    private static final String MODULE_SCAN = "Module Scan\0";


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

        // The length counts chars, which matches the byte count only while the command stays
        // single-byte text. The trailing '\0' is sent.
        DatagramPacket packet = 
                new DatagramPacket(MODULE_SCAN.getBytes(), 
                                   MODULE_SCAN.length(), 
                                   host, 
                                   HICP_PORT);
        // The receiver is already listening when the request goes out. join returns only after
        // receive times out or the socket closes, so every search blocks for at least the timeout.
        this.thread.start();
        if (!this.socket.isClosed()) {
            this.socket.send(packet);
        }
        this.thread.join();

    }

    /**
     * Sends a configuration request to a host. Hosts will respond with
     * information about their new configuration which is recieved in
     * a separate thread.
     * 
     * @param host The InetAddress to send the configuration to.
     * @param d The NetbiterDevice object that has the configuration the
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

        // Any device other than a NetbiterDevice throws ClassCastException here.
        NetbiterDevice nb = (NetbiterDevice)d;
        StringBuffer sb = new StringBuffer();

        // Fields go out as "KEY = value;" in this order, and the password only when the device
        // requires authentication. A null value is written as the text "null".
        sb.append(String.format("Configure: %s;", nb.getMacAddress()));

        if (nb.isAuthenticationRequired()) {
            sb.append(String.format("Password: %s;", password));
        }
        sb.append(String.format("IP = %s;", nb.getIpAddress()));
        sb.append(String.format("SN = %s;", nb.getSubnetMask()));
        sb.append(String.format("GW = %s;", nb.getGatewayAddress()));
        sb.append(String.format("DHCP = %s;", nb.isDhcp() ? "ON" : "OFF"));
        sb.append(String.format("HN = %s;", nb.getHostName()));
        sb.append(String.format("DNS1 = %s;", nb.getDns1()));
        sb.append(String.format("DNS2 = %s;",nb.getDns2()));
        
        byte[] configBytes = sb.toString().getBytes();

        DatagramPacket packet = 
                new DatagramPacket(configBytes, 
                                   configBytes.length, 
                                   host, 
                                   HICP_PORT);
        this.thread.start();
        if (!this.socket.isClosed()) {
            this.socket.send(packet);
        }
        this.thread.join();

    }

}
