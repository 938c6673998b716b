/*
 * Listens for telephony server connections, creating a PhoneGateway for each accepted socket, and
 * keeps the site-wide license pools that gateways draw from. The analog, digital and IP counts are
 * read from LicenseMan once at construction, lowered by allocLicenses and raised by freeLicenses.
 * Every grant must therefore be returned under the same TelephonyInfo type. Dials and disconnects
 * are routed to the gateway set of the phone's PBX site.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

import java.net.Socket;

public class PhoneMan extends SocketMan {

    private Server s;
    private int cAnalog;
    private int cDigital;
    private int cIP;
    private Phone phNull;

    public PhoneMan(Server s) {
        super("PhoneMan", s.getConfig().getPhoneListeningPortNo());
        this.s = s;
        cAnalog = s.getLicenseMan().getCountAnalog();
        cDigital = s.getLicenseMan().getCountDigital();
        cIP = s.getLicenseMan().getCountIP();
    }

    public void start() {
        // getPhone returns null for p-phone until start has run.
        phNull = new Phone(s, null, null, "", "", s.getSiteMan().getGlobalSite(), null);
        super.start();
    }

    public Phone getPhone(String sName) {
        if (sName.equals("p-phone")) {
            return phNull;
        }
        return null;
    }

    public Server getServer() {
        return s;
    }

    public void accept(Socket so) {
        PhoneGateway g = new PhoneGateway(s);
        g.start(so, s.getQ());
    }

    public void dial(DialEvent ev) {
        ev.ph.getPBXSite().getGatewaySet().dial(ev);
    }

    /**
     * Marks the event with result 6 and dispatches it, so callers see a failure through the same
     * path as a real dial result.
     */
    public void allocFailed(DialEvent ev) {
        ev.setDialResult(6);
        ev.dispatch();
    }

    public int getCountLinesAvailable(Site sit) {
        return sit.getPBXSite().getGatewaySet().getCountLinesAvailable();
    }

    /**
     * Forwards only when the phone's gateway is still in its site's set, which skips a gateway
     * removed after a connection failure. The phone is detached from its line either way.
     */
    public void disconnect(Phone ph) {
        PhoneGatewaySet gs = ph.getPBXSite().getGatewaySet();
        if (ph.getLine() != null && gs.contains(ph.getLine().getGateway())) {
            ph.getLine().getGateway().handleDisconnect(ph);
        }
        ph.setLine(null);
    }

    /**
     * Cancels a pending dial only on a gateway that is still in the set.
     */
    public void disconnect(DialEvent ev) {
        PhoneGatewaySet gs = ev.getPhone().getPBXSite().getGatewaySet();
        if (gs.contains(ev.getGateway())) {
            ev.getGateway().handleDisconnect(ev.getSession());
        }
    }

    public Prompt getNoLinesAvailablePrompt(Site sit) {
        return sit.getGatewaySet().getNoLinesAvailablePrompt();
    }

    /**
     * Grants what the site asks for, capped by what is left in the pool for its type; types other
     * than analog and digital use the IP pool. With 8 lines requested and 5 analog licenses left,
     * 5 are granted and the analog pool drops to 0.
     */
    public int allocLicenses(TelephonyInfo ti) {
        int cGranted;
        if (ti.isAnalog()) {
            cGranted = Math.min(ti.cLines, cAnalog);
            cAnalog -= cGranted;
        } else if (ti.isDigital()) {
            cGranted = Math.min(ti.cLines, cDigital);
            cDigital -= cGranted;
        } else {
            cGranted = Math.min(ti.cLines, cIP);
            cIP -= cGranted;
        }
        return cGranted;
    }

    public void freeLicenses(TelephonyInfo ti, int cLicenses) {
        if (ti.isAnalog()) {
            cAnalog += cLicenses;
        } else if (ti.isDigital()) {
            cDigital += cLicenses;
        } else {
            cIP += cLicenses;
        }
    }

    /**
     * Outgoing call request. PhoneGateway.dial fills in the gateway and session, and the dial
     * result is set before dispatch.
     */
    public static abstract class DialEvent extends Q.Event {

        protected Phone ph;
        protected Party pCaller;
        protected int iDialResult;
        protected boolean bRingback;
        protected PhoneGateway g;
        protected int iSession;

        public DialEvent(Phone ph, Party pCaller, boolean bRingback) {
            this.ph = ph;
            this.pCaller = pCaller;
            this.bRingback = bRingback;
        }

        public Phone getPhone() {
            return ph;
        }

        public PhoneGateway getGateway() {
            return g;
        }

        public void setGateway(PhoneGateway g) {
            this.g = g;
        }

        public int getSession() {
            return iSession;
        }

        public void setSession(int iSession) {
            this.iSession = iSession;
        }

        public void setDialResult(int iDialResult) {
            this.iDialResult = iDialResult;
        }

        public String getCallerInfo() {
            return pCaller.getCallerInfo();
        }

        public boolean isRingback() {
            return bRingback;
        }

        public int getDialResult() {
            return iDialResult;
        }
    }

    public StringSet getIPAddrs() {
        SiteSet ss = s.getSiteMan().getPBXSites();
        StringSet ssIP = new StringSet();
        int i = 0;
        while (i < ss.size()) {
            ssIP.add(ss.elementAt(i).getGatewaySet().getIPAddrs());
            i++;
        }
        return ssIP;
    }
}
