/*
 * Handles the badge side of UDP signalling. init reads the signal and audio port numbers from the
 * configuration of the server held in `s`. start then builds the one shared stream on the signal
 * port and starts it on the server queue, so init must run before start, and start must run before
 * any send. Incoming packets are parsed into BadgeSignal objects and passed to the static
 * receiveSignal. In cluster sync mode, acks (when the config asks for redirects) and all other
 * signals are answered with a server-names redirect instead of the normal handling.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BadgeSignalMan extends ClientSignalMan
{
    private static final Logger log = LoggerFactory.getLogger(BadgeSignalMan.class);
    /**
     * Shared by every instance and null until start runs; send dereferences it.
     */
    private static BadgeSignalStream ss;
    /**
     * Static, so all instances report the same audio port from getPortNo.
     */
    private static int iPort, iAudioPort;
    public static final int BADGE_SIGNAL_PROTOCOL_RTP = 1;

    public static void init()
    {
        iPort = s.getConfig().getSignalPortNo();
        iAudioPort = s.getConfig().getBadgeAudioPortNo();
    }

    public static void start()
    {
        ss = new BadgeSignalStream(iPort, s.getConfig().isWriteCheckSum());
        ss.start(s.getQ());
    }

    public BadgeSignalMan(User u)
    { super(u); }

    public int getPortNo()
    { return iAudioPort; }

    /**
     * Sends to the address carried inside the signal, not to the user's address, so redirects
     * reach whichever badge sent the triggering signal.
     */
    protected void send(BadgeSignal si)
    { ss.sendSignal(si, si.getInetAddr()); }

    protected void handleAck(BadgeSignal siAck)
    {
        // Both conditions are needed to redirect an ack; in sync mode with redirects off, acks get
        // the normal handling.
        if ((s.getClusterMan().isSyncMode()) && (s.getConfig().isRedirectAcks()))
            sendRedirectSignal(siAck);
        else
            super.handleAck(siAck);
    }

    protected void handleNonAck(BadgeSignal si)
    {
        if (s.getClusterMan().isSyncMode())
        {
            // The badge is acked before the redirect is sent, so it gets an acknowledgment of its
            // own signal first.
            sendAck(si);
            sendRedirectSignal(si);
        }
        else
            super.handleNonAck(si);
    }

    private void sendRedirectSignal(BadgeSignal si)
    {
        // Built from the incoming signal's MAC and address rather than from the user `u`, because
        // the sender may not match this instance's user.
        BadgeSignal.ServerNames siNames = getServerNamesSignal(1, si.getMACAddr(), si.getInetAddr(), true);
        send(siNames);
        log.info("Redirecting to master. BadgeIP=" + si.getInetAddr().getHostAddress() + " " + siNames);
    }

    // ----------------------------------------------------------------------------
    //  ServerNames stream
    // ----------------------------------------------------------------------------

    public void sendServerNamesSignal()
    { if (s.getClusterMan().isClusteringEnabled()) sendSignal(getServerNamesSignal(0, u.getMACAddr(), u.getInetAddr(), false)); }

    // ----------------------------------------------------------------------------
    //  BadgeSignalStream
    // ----------------------------------------------------------------------------

    private static class BadgeSignalStream extends UDPSignalStream
    {
        public BadgeSignalStream(int iPort, boolean bWriteCheckSum)
        { super("BadgeSignalStream", iPort, iPort, bWriteCheckSum); }

        public Signal readSignal(ProtocolDataInputStream is, InetAddress ina) throws IOException
        { return BadgeSignal.read(is, ina); }

        public void receiveSignal(Signal s)
        { BadgeSignalMan.receiveSignal((BadgeSignal)s); }
    }
}
