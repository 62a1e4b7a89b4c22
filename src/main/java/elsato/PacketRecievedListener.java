package elsato;

import java.util.EventListener;

/**
 * A PacketRecieved listener that defines a packet was received.
 */
public interface PacketRecievedListener extends EventListener {

    /**
     * Invoked when a packet has been recieved.
     * @param event An event containing information about the packet.
     */
    public void packetRecieved(PacketRecievedEvent event);

}
