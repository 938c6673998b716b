/*
 * Runs a UDP receive loop and sends signals over the same socket. The loop binds a socket to the
 * receive port, reads each datagram into a fixed buffer, has the subclass's readSignal decode it,
 * and posts any signal that comes back. Outgoing signals are serialized, may get an XOR checksum
 * byte, and are sent to the send port. The socket is only created in run, so sendSignal and close
 * depend on run having opened it.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements the Syvario Signal Engine for UDP based Signals.
 *
 */
public abstract class UDPSignalStream extends SignalStream
{
	private static final Logger log = LoggerFactory.getLogger(UDPSignalStream.class);
	
    /**
     * Size of the shared read buffer; receive cuts off any datagram longer than this.
     */
    static final int nMaxSignalStream = 464;
    private int iSendPort;
    private int iReceivePort;
    private DatagramSocket so;
    private DatagramPacket dpWrite;
    private boolean bWriteCheckSum;
    private boolean bDualStack;
    
    public UDPSignalStream(String sName, int iSendPort, int iReceivePort, boolean bWriteCheckSum) 
    {
        this(sName, iSendPort, iReceivePort, bWriteCheckSum, false);
    }
    
    public UDPSignalStream(String sName, int iSendPort, int iReceivePort, boolean bWriteCheckSum, boolean bDualStack)
    {
        super(sName);
        this.iSendPort = iSendPort;
        this.iReceivePort = iReceivePort;
        this.bWriteCheckSum = bWriteCheckSum;
        this.bDualStack = bDualStack;
    }    
    
    public void close() 
    {
        so.close();
    }
    
    public void sendSignal(Signal si, InetAddress ina) 
    {   
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        ProtocolDataOutputStream os = new ProtocolDataOutputStream(bos, this);
        // With no address, nothing is serialized or sent; the attempt is only logged.
        if (ina != null) {  // A badge may not have an IP addr assigned
        	try {
        	    si.write(os);
        	    // The checksum, if enabled, is added after the whole signal is serialized, so it
        	    // covers every payload byte.
        	    byte[] bySignal = appendCheckSum(bos.toByteArray());       	   
        	    so.send(new DatagramPacket(bySignal, bySignal.length, ina, iSendPort));
            } catch (IOException e) {
                postFailed(e);
            }
        } else {
        	log.info("Attempted to send signal to badge with no IP addr assigned: {}", si);
        }
    }

    /**
     * Appends a checksum byte onto the end of a byte stream.
     * The checksum is calculated by XORing all of the bytes in the stream
     * @param bySignal the data to checksummed
     * @return checksummed byte array
     */
    private byte[] appendCheckSum(byte[] bySignal)
    {
        if (bWriteCheckSum)
        {
	        int nSignal = bySignal.length;
	        byte[] byCheckSumSignal = new byte[nSignal + 1];
	        System.arraycopy(bySignal, 0, byCheckSumSignal, 0, nSignal);
	        byte byCheckSum = 0;
	        for(int i = 0; i < nSignal; i++)
	        {
	            // For example, bytes 0x01, 0x02 and 0x04 XOR to 0x07, which becomes a fourth,
	            // trailing byte.
	            byCheckSum ^= bySignal[i];
	        }
	        byCheckSumSignal[nSignal] = byCheckSum;
	        return byCheckSumSignal;
        }
        else return bySignal;
    }
    
    @Override
    public void run() 
    {
    	while(true)
	    {
	        try {
	        	// Binding without an address listens on all local interfaces; otherwise only the
	        	// configured host address is bound.
	        	if (ServerConfig.isSingleHosted() || bDualStack) {
	        	    so = new DatagramSocket(iReceivePort);
	        	} else {
	        	    so = new DatagramSocket(iReceivePort, ServerConfig.getHostInetAddress());
	        	}
	        	 
	            // One buffer is reused for every datagram, and the input stream wraps all of it,
	            // so readSignal sees the full buffer rather than just the received length.
	            byte[] byRead = new byte[nMaxSignalStream];
	            
	            while (true) 
	            {
	                try {
	                    DatagramPacket dpRead = new DatagramPacket(byRead, nMaxSignalStream);
	                    so.receive(dpRead);
	                    ByteArrayInputStream bis = new ByteArrayInputStream(byRead);
	                    ProtocolDataInputStream is = new ProtocolDataInputStream(bis, this);
	                    Signal si = readSignal(is, dpRead.getAddress());
	                    if (si != null) postSignal(si);
	                } catch (IOException e) {
	                    // Once close() has shut the socket, receive throws, and this return ends
	                    // the loop instead of reporting a failure.
	                    if (so.isClosed()) return;
	                    postFailed(e);
                    }
                }
            }
	        catch(Exception e) 
	        {       
	        	// Setup or unexpected errors close any opened socket before Debug.fail is called;
	        	// the outer loop may then bind again.
	        	if (so != null) {
	        	    so.close();
	        	}
	            Debug.fail(e);
	        }
	    }
    }
    
    /**
     * Subclasses decode one signal from the datagram; returning null drops it without posting.
     */
    protected abstract Signal readSignal(ProtocolDataInputStream is, InetAddress ni) throws IOException;

    @Override
    public String toString() 
    {
        return "UDPSignalStream. Send Port: " + iSendPort + " Receive Port: " + iReceivePort;
    }
}
