package server;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.Socket;

/**
* A class for sending RTP packets over a stream-oriented socket
* to an UDP port on a server.
*/
public class RTPStream implements Runnable {

    private Server s;
    private TCPGenieMan tgm;
    private Socket soTCP; // Socket mapped TCP port to IP address
    private DataInputStream is; // Input stream associated with his socket
    private DatagramSocket soUDP; // Socket mapped to a UDP port
    private String sIPAddr;
    private InetAddress ina;
    private boolean bClosed;
    private Thread th;
    private String sNuanceIPAddr;
    private int iNuancePort;
    private long iLastReceivedTime; // Last time we received a packet from the VL
    /**
     * TCP carries fixed frames of this size with no length header, and each frame is sent as one
     * datagram.
     */
    private static final int nPacket = 172;
    private static final long iTimeoutMillis = 180000L; // if B-phone does not send data
                                                        // after this many milliseconds, we disconnect

    public RTPStream(Server s, TCPGenieMan tgm) {
        this.s = s;
        this.tgm = tgm;
    }

    /**
    * Start a new RTP stream
    */
    public void start(Socket soTCP) {
        this.soTCP = soTCP;

        try {
            soTCP.setTcpNoDelay(true);
            is = new DataInputStream(new BufferedInputStream(soTCP.getInputStream(), 10000));
            ina = soTCP.getInetAddress();
            sIPAddr = ina.getHostAddress();
            // The socket is unbound and uses a free local port.
            soUDP = new DatagramSocket();
            th = new Thread(this);
            th.start();
            s.post(iTimeoutMillis, new TimeoutTimer());
        } catch (IOException e) {
            // On failure no reader thread is started.
            Debug.fail(e);
        }
    }

    /**
     * This must be set before start(), since run() resolves the address once when its thread
     * begins.
     */
    public void setNuanceIPAddr(String sNuanceIPAddr, int iNuancePort) {
        this.sNuanceIPAddr = sNuanceIPAddr;
        this.iNuancePort = iNuancePort;
    }

    /**
    * @return the dotted IP address of the other party
    */
    public String getIPAddr() {
        return sIPAddr;
    }

    /**
    * Release the resources associated with this object
    */
    public void close() {
        // The flag is set first, so the exception the reader gets from the closed stream does not
        // report a failure.
        bClosed = true;
        try {
            is.close();
        } catch (IOException e) {
            // Intentionally empty
        }
        try {
            soTCP.close();
        } catch (IOException e) {
            // Intentionally empty
        }

        soUDP.close();
    }

    /**
    * Transmit packets on our own thread
    */
    public void run() {
        try {
            byte[] byPacket = new byte[nPacket];

            InetAddress inaNuance = InetAddress.getByName(sNuanceIPAddr);

            while (!bClosed) {
                // readFully blocks until a whole frame arrives. End of stream throws and ends the
                // loop.
                is.readFully(byPacket);
                soUDP.send(new DatagramPacket(byPacket, byPacket.length, inaNuance, iNuancePort));
                iLastReceivedTime = System.currentTimeMillis();
            }
        } catch (IOException e) {
            closeConnection();
        }
    }

    /**
    * Handle a connection failure of this TCP port.
    */
    private synchronized void closeConnection() {
        // Synchronized together with the flag, so the reader thread and the timer report a failure
        // at most once.
        if (!bClosed) {
            close();
            tgm.handleStreamFailed(this);
        }
    }

    /**
    * An event we send ourselves periodically to determine whether
    * the connection to the VL has failed.
    */
    private class TimeoutTimer extends Q.Event {

        public void dispatch() {
            if (bClosed) {
                // connection was dropped already
                return;
            }
            // The timer re-posts itself every 180 s, so a silent stream is dropped 180 to 360 s
            // after its last packet. For example, with the last packet at 0 s, the check at 179 s
            // passes and the one at 359 s closes the stream.
            if (System.currentTimeMillis() - iLastReceivedTime >= iTimeoutMillis) {
                closeConnection();
            } else {
                s.post(iTimeoutMillis, this);
            }
        }
    }
}
