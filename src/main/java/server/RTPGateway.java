/*
 * Relays RTP datagrams between a speech-side address and port and a list of end points, using two
 * UDP sockets: an internal one bound on the address given to the constructor and an external one
 * bound on the host address. Reader threads started by startThread receive packets and post each
 * one to a single dispatcher queue, whose sendPacket forwards end-point packets to the speech side
 * and speech-side packets to every end point. The end-point list and the closed flag are guarded
 * by locking the list. close() ends the readers by closing both sockets, and once it has run no
 * end points can be added.
 */
package server;

import com.syvario.voice.speech.api.ISpeechPort;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RTPGateway {

    private DatagramSocket internal;
    private DatagramSocket external;
    private boolean bClosed;
    private String sNuanceIPAddr;
    private int iNuancePort;
    private int iReceivePort;
    private boolean bBroadcastOnly; // If true, a second thread is not created to process incoming
                                    // packets on the external port

    public class EP {
        String sEndPointIPAddr;
        int iEndPointPort;
    };

    /**
     * Size of each receive buffer; a longer datagram is cut to this length when received.
     */
    private static final int nPacket = 172;

    private ArrayList<EP> vEndPoints;

    private Q qPacketSend;

    private static final Logger log = LoggerFactory.getLogger(RTPGateway.class);

    public RTPGateway(ISpeechPort sp, boolean bBroadcastOnly) {
        this(sp.getNuanceIPAddr(), sp.getNuancePortNo(), bBroadcastOnly);
    }

    public RTPGateway(String ip, int iPort, boolean bBroadcastOnly) {
        setNuanceIPAddr(ip, iPort);
        this.bBroadcastOnly = bBroadcastOnly;

        vEndPoints = new ArrayList<EP>();

        try {
            // Port 0 lets the system pick a free port; the chosen ports are read back through
            // getPorts and the getters below.
            internal = new DatagramSocket(new InetSocketAddress(InetAddress.getByName(ip), 0));
            log.debug("RTP Gateway instance '{}' internal route address bound to '{}:{}'.",
                    this, internal.getLocalAddress().getHostAddress(), internal.getLocalPort());

            external = new DatagramSocket(new InetSocketAddress(NetworkMan.getHostInetAddr(), 0));
            log.debug("RTP Gateway instance '{}' external route address bound to '{}:{}'.",
                    this, external.getLocalAddress().getHostAddress(), external.getLocalPort());

            // If either socket fails to bind, the exception is only logged and this stays 0.
            iReceivePort = external.getLocalPort();
        } catch (Exception e) {
            log.warn("RTP Gateway socket error: '{}'", e.getLocalizedMessage());
            log.debug("Stack trace for RTP Gateway socket error:", e);
        }

        // All forwarding runs on this one queue thread, so packets are sent in the order the
        // readers post them.
        qPacketSend = new Q("RTPGateway Dispatcher");
        qPacketSend.start();
    }

    public boolean addEPs(String sIPAddr, int iPort) {
        EP epNew = new EP();
        epNew.sEndPointIPAddr = sIPAddr;
        epNew.iEndPointPort = iPort;
        // The check and the add share the lock that close() takes, so an end point cannot slip in
        // after close() has cleared the list; duplicate end points are kept.
        synchronized (vEndPoints) {
            if (!bClosed) {
                vEndPoints.add(epNew);
            } else {
                log.warn("Add for end point '{}:{}' failed since RTP Gateway has been closed.",
                        sIPAddr, iPort);
                return false;
            }
        }
        log.info("Added end point: '{}:{}' to RTP Gateway.", sIPAddr, iPort);
        return true;
    }

    public void startThread() {
        new Thread(new ReaderRunnable(internal)).start();
        // In broadcast-only mode nothing reads the external socket, so packets arriving from end
        // points are never forwarded.
        if (!bBroadcastOnly) {
            new Thread(new ReaderRunnable(external)).start();
        }
    }

    public boolean isClosed() {
        return bClosed;
    }

    public void setNuanceIPAddr(String sNuanceIPAddr, int iNuancePort) {
        this.sNuanceIPAddr = sNuanceIPAddr;
        this.iNuancePort = iNuancePort;
    }

    /**
     * Index 0 holds the internal port and index 1 the external port.
     */
    public int[] getPorts() {
        int[] ia = new int[2];
        ia[0] = internal.getLocalPort();
        ia[1] = external.getLocalPort();
        return (ia);
    }

    public int getRTPGatewayPort() {
        return iReceivePort;
    }

    public int getInternalLocalPort() {
        return internal.getLocalPort();
    }

    public int getExternalLocalPort() {
        return external.getLocalPort();
    }

    public InetAddress getInternalLocalAddr() {
        return internal.getLocalAddress();
    }

    public InetAddress getExternalLocalAddr() {
        return external.getLocalAddress();
    }

    /**
     * Close our network sockets and remove all of our end points.
     */
    public void close() {
        // Sockets are closed only on the first call, while the list is cleared on every call.
        // Closing them makes a blocked receive throw, which ends each reader loop.
        if (!bClosed) {
            log.trace("Closing RTP Gateway instance '{}' internal and external routes.", this);
            IOUtils.closeQuietly(internal);
            IOUtils.closeQuietly(external);
        }

        synchronized (vEndPoints) {
            vEndPoints.clear();
            bClosed = true;
        }
    }

    /**
     * A class representing our asynchronous datagram packet sender.
     */
    private class DatagramPacketEvent extends Q.Event {
        // The packet we have been requested to send
        private DatagramPacket dp;

        public DatagramPacketEvent(DatagramPacket dp) {
            this.dp = dp;
        }

        // Don't have to log anything since we do the work.
        public void log() {
        }

        // Dispatch the packet.
        public void dispatch() {
            sendPacket(dp);
        }
    }

    /**
     * Queue a request to send a packet.
     */
    public void sendDatagramPacket(DatagramPacket dp) {
        qPacketSend.post(new DatagramPacketEvent(dp));
    }

    /**
     * A class which acts as the runnable task for UDP readers.
     */
    private class ReaderRunnable implements Runnable {
        // The socket we are reading from
        private DatagramSocket ds;

        // A user-friendly description of this reader thread
        private String description;

        /**
         * Get a user friendly description of this reader thread.
         */
        private String getDescription() {
            if (ds.getLocalAddress() instanceof Inet6Address) {
                return "[" + ds.getLocalAddress().getHostAddress() + "]:" + ds.getLocalPort();
            }
            return ds.getLocalAddress().getHostAddress() + ":" + ds.getLocalPort();
        }

        /**
         * Create a new reader thread.
         */
        public ReaderRunnable(DatagramSocket ds) {
            this.ds = ds;
            description = getDescription();
        }

        /**
         * Read packets from our specified socket.
         */
        public void run() {
            log.debug("RTP Gateway reader for '{}' starting.", description);

            // Total number of packets received
            long receivedPackets = 0;

            try {
                while (!bClosed) {
                    // A fresh buffer per packet is needed because the packet is sent later on the
                    // queue thread; reusing one buffer would let the next receive overwrite it
                    // before it is sent.
                    byte[] byPacket = new byte[nPacket];
                    DatagramPacket dpRead = new DatagramPacket(byPacket, nPacket);
                    ds.receive(dpRead);
                    receivedPackets++;
                    sendDatagramPacket(dpRead);
                }
            } catch (IOException e) {
                // Intentionally empty
            }

            log.debug("RTP Gateway reader for '{}' finishing ... received '{}' packets ('{}' seconds).",
                    description, receivedPackets, String.format("%.2f", receivedPackets / 50.0));

            // Closing here shuts both sockets, so the other reader's receive fails and that reader
            // exits too.
            close(); // Signal the other thread to exit.
        }
    }

    /**
     * Dispatch an incoming packet on the current thread.
     */
    public void sendPacket(DatagramPacket dp) {
        try {
            // Resolved once per packet. Like the end-point lookup below, an unresolvable name
            // raises an IOException, which reaches the outer handler and closes the gateway.
            InetAddress inaNuance = InetAddress.getByName(sNuanceIPAddr);

            synchronized (vEndPoints) {
                for (EP ep : vEndPoints) {
                    try {
                        InetAddress inaEndPoint = InetAddress.getByName(ep.sEndPointIPAddr);
                        // Matching is by source IP only, not port. A packet whose source IP equals
                        // an end point's IP goes to the speech side once for each such end point.
                        // A packet from exactly the speech address and port is copied to every end
                        // point, so with three end points it is sent three times.
                        if (dp.getAddress().getHostAddress().equals(ep.sEndPointIPAddr)) {
                            internal.send(new DatagramPacket(dp.getData(), dp.getOffset(), dp.getLength(),
                                    inaNuance, iNuancePort));
                        } else if (dp.getAddress().getHostAddress().equals(sNuanceIPAddr)
                                && dp.getPort() == iNuancePort) {
                            external.send(new DatagramPacket(dp.getData(), dp.getOffset(), dp.getLength(), inaEndPoint,
                                    ep.iEndPointPort));

                        }
                    } catch (IOException ioe) {
                        throw ioe; // Socket failures are handled by the outer handler
                    } catch (Exception e) {
                        // Non-I/O failures for one end point are only logged, and the loop goes on
                        // to the next end point.
                        log.warn("Exception in RTPGateway thread: '{}'", e.getLocalizedMessage());
                        log.debug("Stack trace for RTPGateway thread exception:", e);
                    }
                }
            }

        } catch (IOException e) {
            close(); // Close ourselves since sending has failed.
        }
    }
}
