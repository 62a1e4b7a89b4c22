package elsato;

import java.io.IOException;
import java.net.DatagramPacket;

/**
 * Pairs a received datagram with the device read from it; both fields are set once in the
 * constructor and never reassigned.
 */
public class ScanResponse
{
    
//region Private Members
    
    
    private AbstractDevice device;
    
    private DatagramPacket packet;
    
    
//endregion Private Members
    
    
//region Constructors

    
    public ScanResponse(DatagramPacket packet) throws IllegalArgumentException, IOException
    {
        this.packet = packet ;
        // The device is derived from the stored packet, so the packet must be assigned first; any
        // exception from the parser escapes the constructor.
        this.device = readDevice(this.packet) ;
    }  
    
//endregion Constructors
    
    
//region Utility Methods
    
    
    // Reads the device with the parser of the response's own protocol: a static
    // stripPacketData called here would always be this class's one.
    protected AbstractDevice readDevice(DatagramPacket packet) throws IllegalArgumentException, IOException
    {
        return stripPacketData(packet) ;
    }
    
    protected static AbstractDevice stripPacketData(DatagramPacket packet) throws IllegalArgumentException, IOException
    {
        return null ;
    }
    
    public static AbstractDevice getDevice(DatagramPacket packet) throws IllegalArgumentException, IOException
    {
        return null ;
    }
    
    
//endregion Utility Methods
    

//region Overriding
    

    @Override
    public String toString() {        
        return new String(this.packet.getData(), 0, this.packet.getLength()) ;
    }
    
    
//endregion Overriding
    

//region Accessors
 
    
    public AbstractDevice getDevice() {
        return this.device ;
    }
    
    /**
     * Returns the same packet object the constructor received.
     */
    public DatagramPacket getResponsePacket() {
        return this.packet ;
    }
    
    
//endregion Accessors
    
}
