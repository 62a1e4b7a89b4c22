package elsato;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.EventListener;

import javax.swing.event.EventListenerList;

/**
 * A network client that implements sending and listening to packets
 * sent using UDP.
 */
public abstract class Client {
    
    /**
     * This is the limited-broadcast address; sending to it works only because start enables
     * SO_BROADCAST.
     */
    public static final String ADDRESS = "255.255.255.255";
    public static final int TIMEOUT = 3000;

    protected DatagramSocket socket = null;
    protected PacketRecieverThread thread;

    protected EventListenerList listeners = new EventListenerList();

    /**
     * Starts the client and creates the socket and the listening thread.
     * 
     * @param timeout The time the socket will listen for a response
     *        before giving up.
     * @throws SocketException 
     */
    public void start(int timeout) throws SocketException {

        // Call this before every send. Each send starts the receiver thread, and a Thread can be
        // started only once, so a fresh socket and thread are built here.
        this.socket = new DatagramSocket();
        // Without a timeout, receive would block forever, and the senders' join would never
        // return.
        this.socket.setSoTimeout(timeout);
        this.socket.setBroadcast(true); // Allow broadcast
        this.thread = new PacketRecieverThread(this.socket);
    
    }

    /**
     * Shuts down the socket and kills the listening thread.
     */
    public void stop() {

        // Must follow start, since thread and socket are null before it. Interrupting does not
        // wake a blocked receive; closing the socket does, by making receive throw.
        if (this.thread.isAlive()) {
            this.thread.interrupt();
        }
        if (this.socket.isConnected()) {
            this.socket.disconnect();
        }
        if (!this.socket.isClosed()) {
            this.socket.close();
        }

    }

    /**
     * Sends a search request to a host. Hosts will respond with
     * information about their configuration which is recieved in
     * a separate thread.
     * 
     * @param host The InetAddress to send the search to.
     * @throws InterruptedException 
     * @throws IOException
     */
    public abstract void sendSearch(InetAddress host) 
        throws InterruptedException, IOException;

    /**
     * Sends a configuration request to a host. Hosts will respond with
     * information about their new configuration which is recieved in
     * a separate thread.
     * 
     * @param host The InetAddress to send the configuration to.
     * @param d The AbstractDevice object that has the configuration the
     *          host should set.
     * @param password The password to be used by the host.
     * @throws InterruptedException 
     * @throws IOException
     */
    public abstract void sendConfiguration(InetAddress host, 
                                           AbstractDevice d,
                                           String password)
        throws InterruptedException, IOException;

    /**
     * A thread for listening for incoming packets.
     */
    public class PacketRecieverThread extends Thread {
        private DatagramSocket socket;

        public PacketRecieverThread(DatagramSocket socket) {
            super();
            this.socket = socket;
        }

        @Override
        public void run() {
            
            // Any exception ends the loop, including the timeout when no more replies arrive.
            // Listeners get one event per datagram.
            while (!this.isInterrupted() && !socket.isClosed()) {
                try {
                    DatagramPacket packet = this.recieveResponse();
                    // Listeners run on this receiver thread, not the Swing event thread. An
                    // exception thrown by a listener also stops receiving.
                    firePacketRecievedEvent(new PacketRecievedEvent(this,
                                                                    packet));
                } 
                catch (Exception ex) {
                    break;
                }
            }

        }

        private DatagramPacket recieveResponse()
            throws IOException {

            // A new 2048-byte buffer is used per packet, so a packet already handed to listeners
            // is not overwritten. Longer datagrams are truncated to this size.
            byte[] buffer = new byte[2048];
            DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
            if (!this.isInterrupted() && !socket.isClosed()) {
                socket.receive(packet);
            }

            // If the check above fails, the packet is returned without anything having been
            // received into it.
            return packet;

        }
    }

    /* 
     * Fires a PacketRecieved event when a packet has been 
     * recieved through the listener.
     */
    private void firePacketRecievedEvent(PacketRecievedEvent event) {

        EventListener[] listenerList = 
                listeners.getListeners(PacketRecievedListener.class);
        for (EventListener e : listenerList) {
            ((PacketRecievedListener)e).packetRecieved(event);
        }

    }

    // Adds event listener for PacketRecievedEvent.
    public void addPacketRecievedListener(PacketRecievedListener listener) {

        listeners.add(PacketRecievedListener.class, listener);

    }

    // Removes event listener for PacketRecievedEvent.
    public void removePacketRecievedListener(PacketRecievedListener listener) {

        listeners.remove(PacketRecievedListener.class, listener);

    }

}
