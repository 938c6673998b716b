/*
 * Base class for per-user signal senders. The static init stores the server and initialises the
 * badge and client subclasses, and each instance is tied to one User. Most methods here do nothing
 * or return zero or false, leaving real behaviour to subclasses, while linkFailed passes the
 * failure on to the user's current state.
 */
package server;

import java.net.InetAddress;

/**
 * The SignalMan has an abstract interface for transmitting server/badge
 * signals.  Subclasses send those signals to their particular client.
 *
 */
public class SignalMan {
    protected static Server s = null;

    protected User u;

    public static void init(Server s) {
        SignalMan.s = s;
        BadgeSignalMan.init();
        ClientSignalMan.init();
    }

    public SignalMan(User u) {
        this.u = u;
    }

    public void setUser(User u) {this.u = u; }

    public void sendSignal(BadgeSignal si) {}

    public void handleSignal(BadgeSignal si) {}

    public void flush() {}

    public int getPortNo() { return 0; }

    public int getLineNo() { return 0; }

    public boolean isPhoneClient() { return false; }

    public void linkFailed() {u.getState().handleLinkFailed(); }

    public void changeIPAddr(InetAddress inaOld, InetAddress inaNew) { }

    public void sendServerNamesSignal() { }

    public void sendEndCall() { }

    protected static BadgeSignal.ServerNames getServerNamesSignal(int iSerialNo, MACAddr ma,
                                                                  InetAddress ina, boolean bRedirect)
    {
        // The ServerNames signal carries the cluster members as one comma-separated string plus
        // the master's host name. init must therefore have set s before this is called.
        ClusterMan clm = s.getClusterMan();

        return new BadgeSignal.ServerNames(iSerialNo, ma, ina,
                clm.getClusterMembers().toDelimited(","),
                clm.getMasterHostName(), bRedirect);
    }
}
