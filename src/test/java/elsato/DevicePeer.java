package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Future;

/**
 * A device played by a test: a UDP socket on loopback, on the port of its protocol, that
 * hands on what it gets and answers the sender.
 */
class DevicePeer implements AutoCloseable {

    /**
     * Peers bind to loopback only, on the fixed protocol port, so only one peer per port can be
     * open at a time.
     */
    static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

    private final DatagramSocket socket;
    /**
     * Set only by receive. answerLater and senderClosed reply to it, so a datagram must have been
     * received first.
     */
    private InetSocketAddress lastSender;

    DevicePeer(int port) throws IOException {
        socket = new DatagramSocket(new InetSocketAddress(LOOPBACK, port));
    }

    /** Waits for one datagram in the background, answers it with reply unless null, and gives it. */
    Future<byte[]> answerLater(byte[] reply) {
        // Runs on the common pool. An IOException surfaces from get() as an ExecutionException
        // wrapping IllegalStateException.
        return CompletableFuture.supplyAsync(() -> {
            try {
                byte[] got = receive(10000);
                if (reply != null) {
                    socket.send(new DatagramPacket(reply, reply.length, lastSender));
                }
                return got;
            } catch (IOException ex) {
                throw new IllegalStateException(ex);
            }
        });
    }

    /** The next datagram, or null when none comes within the timeout. */
    byte[] receive(int timeout) throws IOException {
        socket.setSoTimeout(timeout);
        // Datagrams over 2048 bytes are cut. The copy keeps only the bytes actually received.
        DatagramPacket packet = new DatagramPacket(new byte[2048], 2048);
        try {
            socket.receive(packet);
        } catch (SocketTimeoutException ex) {
            return null;
        }
        lastSender = (InetSocketAddress) packet.getSocketAddress();
        return Arrays.copyOf(packet.getData(), packet.getLength());
    }

    /** Whether the socket that sent the last datagram is closed: a datagram sent back to it is refused. */
    boolean senderClosed() throws IOException {
        // Connecting makes a refused datagram show as PortUnreachableException on receive. The
        // socket then stays connected to lastSender and hears no one else.
        socket.connect(lastSender);
        socket.send(new DatagramPacket(new byte[1], 1));
        try {
            receive(1000);
            return false;
        } catch (PortUnreachableException ex) {
            return true;
        }
    }

    @Override
    public void close() {
        socket.close();
    }

    /** A NECID reply of the given type (0x81, 0x91 or 0x92) laid out as NECIDScanResponse reads it. */
    static byte[] necidReply(int type, String mac, String ip, String hostName) throws IOException {
        // All fields are written into 123 bytes, then cut to the type's length. 0x81 keeps 24
        // bytes: header, MAC and IP. 0x91 keeps 73 bytes and drops the location. Any other type
        // keeps all 123.
        int length = type == 0x81 ? 24 : type == 0x91 ? 73 : 123;
        ByteBuffer b = ByteBuffer.allocate(123);
        b.put((byte) type).put((byte) 0).putShort((short) length).putInt(0);
        b.putInt(0x12710080).putShort((short) 0x1271);
        // The MAC is expected as six hex pairs joined by hyphens.
        for (String part : mac.split("-")) {
            b.put((byte) Integer.parseInt(part, 16));
        }
        b.put(InetAddress.getByName(ip).getAddress());
        b.put(new byte[] {(byte) 255, (byte) 255, (byte) 255, 0}).put(new byte[] {127, 0, 0, 1});
        // The host name fills offsets 32 to 64. Position 64 is set explicitly, so a name over 32
        // bytes would be overwritten by the next fields.
        b.put(hostName.getBytes());
        b.position(64);
        b.put(new byte[] {127, 0, 0, 53}).put(new byte[4]).put((byte) 1).put("Shelf 2".getBytes());
        return Arrays.copyOf(b.array(), length);
    }

    /** A HICP scan reply with the twelve fields in the order HICPScanResponse reads them. */
    static byte[] hicpReply(String mac, String password) {
        return ("Protocol version = 1.10;FB type = TEST;Module version = 2.01;MAC = " + mac
                + ";IP = 127.0.0.3;SN = 255.0.0.0;GW = 127.0.0.1;DHCP = OFF;PSWD = " + password
                + ";HN = hicp;DNS1 = 127.0.0.53;DNS2 = 0.0.0.0;").getBytes();
    }

    static DatagramPacket packet(byte[] data) {
        return new DatagramPacket(data, data.length);
    }
}
