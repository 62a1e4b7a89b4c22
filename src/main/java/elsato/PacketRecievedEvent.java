package elsato;

import java.net.DatagramPacket;
import java.util.EventObject;

/**
 * An EventObject that defines a packet was received.
 */
public class PacketRecievedEvent extends EventObject {

    private DatagramPacket packet;

    /**
     * Constructs a new EventObject with the passed argument. 
     * @param source  The object source that fired the event.
     * @param packet The packet DatagramPacket that was recieved.
     * @throws IllegalArgumentException if source is null.
     */
    public PacketRecievedEvent(Object source, DatagramPacket packet) {
        super(source);
        // Stored without copying. The receiver allocates a new buffer for each packet, so later
        // receives leave this one intact.
        this.packet = packet;
    }

    // Returns the DatagramPacket that was recieved.
    public DatagramPacket getPacket() {
        return this.packet;
    }

}
