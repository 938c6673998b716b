/*
 * Accepts RSIP gateway connections on the configured listening port, starting one RSIPGateway per
 * accepted socket on the server's event queue, and keeps the shared gateway set. It also supplies
 * a single placeholder phone, built in start() against the global site, fails dial events when no
 * line can be allocated, and releases a phone's line on disconnect. DialEvent is the queued record
 * of one dial request: its address, MAC and caller details are fixed at construction, and its
 * gateway, session, line and result are set later through setters.
 */
package server;

import java.net.Socket;

/**
* The RSIPMan listens for RSIP gateway connections.
*/
public class RSIPMan extends SocketMan {

    private Server s;
    private Phone phNull;
    private RSIPGatewaySet gs;

    public RSIPMan( Server s ) {
        super( "RSIPMan", s.getConfig().getRSIPListeningPortNo() );
        this.s = s;
        gs = new RSIPGatewaySet(this);
    }

    public void start() {
        // Built here rather than in the constructor, so getPhone returns null even for "p-phone"
        // until start() has run.
        phNull = new Phone(s,null,null,"","",s.getSiteMan().getGlobalSite(),null);
        super.start();
    }

    public Phone getPhone(String sName) {
        // Only the exact, case-sensitive name "p-phone" matches; every other name yields null.
        if (sName.equals("p-phone")) {
            return phNull;
        }
        return null;
    }

    public RSIPGatewaySet getGatewaySet() {
        return gs;
    }

    public Server getServer() {
        return s;
    }

    public void accept( Socket so ) {
        RSIPGateway g = new RSIPGateway(s);
        g.start(so,s.getQ());
    }

    public void allocFailed( DialEvent ev ) {
        ev.setDialResult(6); // no phone line could be allocated
        ev.dispatch();
    }

    public void disconnect(Phone ph) {
        // The gateway is told first, while the phone still holds its line; the line is then
        // cleared even when none was set.
        if (ph.getLine() != null) {
            ph.getLine().getGateway().handleDisconnect(ph);
        }
        ph.setLine(null);
    }

    public StringSet getIPAddrs() {
        Site si = s.getSiteMan().getGlobalSite();
        return si.getGatewaySet().getIPAddrs();
    }

    /**
    * Normalized dialing event.
    */
    public static abstract class DialEvent extends Q.Event {

        protected String sIPAddr;
        protected int iDialResult;
        protected MACAddr ma;
        protected RSIPGateway g;
        protected int iSession;
        protected PhoneGateway.Line l;
        protected boolean bAutoAnswer;
        protected String sCallerInfo;

        public DialEvent(String sIPAddr, MACAddr ma, boolean bAutoAnswer, String sCallerInfo) {
            this.sIPAddr = sIPAddr;
            this.ma = ma;
            this.bAutoAnswer = bAutoAnswer;
            this.sCallerInfo = sCallerInfo;
        }

        public String getDottedIPAddr() {
            return sIPAddr;
        }

        public MACAddr getMACAddr() {
            return ma;
        }

        public RSIPGateway getGateway() {
            return g;
        }

        public void setGateway(RSIPGateway g) {
            this.g = g;
        }

        public int getSession() {
            return iSession;
        }

        public void setSession(int iSession) {
            this.iSession = iSession;
        }

        /**
         * The dial string is the MAC address in hex, so it needs a non-null MAC.
         */
        public String getDialString() {
            return ma.toHexString();
        }

        public boolean isAutoAnswer() {
            return bAutoAnswer;
        }

        public String getCallerInfo() {
            return sCallerInfo;
        }

        public void setDialResult(int iDialResult) {
            this.iDialResult = iDialResult;
        }

        public int getDialResult() {
            return iDialResult;
        }

        public void setLine(PhoneGateway.Line l) {
            this.l = l;
        }

        public PhoneGateway.Line getLine() {
            return l;
        }
    }
}
