/*
 * Manages one telephony server connection. On the InitGateway signal it binds to a site, claims
 * licenses from PhoneMan, builds the line table and sends the configuration, then turns incoming
 * signals into call actions. Outgoing calls wait in ht under their session number until
 * handleDialResult pairs them with a line. Incoming calls, DTMF tones and hang-ups are routed by
 * line index to the Phone on that Line. Line.alloc and Line.free keep cLinesAvailable in step with
 * how many lines hold a phone. handleConnectionFailed undoes what init set up.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.io.IOException;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PhoneGateway extends TelGateway {

    private static final Logger log = LoggerFactory.getLogger(PhoneGateway.class);
    /**
     * Null until handleInitGateway finds a matching site, and several methods treat null as not
     * yet bound.
     */
    protected Site sit;
    /**
     * The settings the current licenses were taken under, so that freeLicenses returns them to the
     * same pool.
     */
    private TelephonyInfo ti;
    private long iTimeFailed;
    private int cCapacity;

    public PhoneGateway(Server s) {
        this("PhoneGateway", s);
        ls = new TelGateway.LineSet();
    }

    public PhoneGateway(String sName, Server s) {
        super(sName, s, s.getConfig().getBasePhonePortNo());
        ls = new TelGateway.LineSet();
    }

    /**
     * A compare result of 1 means a restart: licenses are returned and the server is told to
     * restart. A result of 2 only resends the configuration, and any other value sends nothing.
     * sendRestart runs before ti is replaced, so licenses go back under the settings they were
     * granted for.
     */
    public void updateTelephonyInfo(TelephonyInfo tiNew) {
        TelGateway.Configuration cNew = getConfiguration(tiNew);
        switch (cNew.compare(c)) {
            case 1:
                sendRestart(cNew);
                break;

            case 2:
                sendConfiguration(cNew);
                break;

            default:
                break;
        }
        ti = tiNew;
        c = cNew;
    }

    private TelGateway.Configuration getConfiguration(TelephonyInfo ti) {
        return new TelGateway.Configuration(ti, cLicenses);
    }

    private void sendRestart(TelGateway.Configuration cNew) {
        s.getPhoneMan().freeLicenses(ti, cLicenses);
        // With both counts at zero, no line counts as free until licenses are granted again.
        cLicenses = cLinesAvailable = 0;
        sendSignal(new PhoneSignal.Restart());
    }

    private void sendConfiguration(TelGateway.Configuration cNew) {
        sendSignal(new PhoneSignal.Configuration(cNew));
    }

    public void dial(PhoneMan.DialEvent ev) {
        // Session numbers are odd: with cSessions at 0 the call gets 1, the next call gets 3, then
        // 5. The event is parked in ht only when iReadyCode is 1; otherwise it fails at once with
        // result 6.
        int iSession = 1 + cSessions++ * 2;
        ev.setSession(iSession);
        ev.setGateway(this);
        if (iReadyCode != 1) {
            s.getPhoneMan().allocFailed(ev);
        } else {
            ht.put("" + iSession, ev);
            sendSignal(new PhoneSignal.Dial(ev.getPhone().getDialString(), ev.getCallerInfo(), ev.isRingback(), iSession));
        }
    }

    public void startDChannelTrace() {
        sendSignal(new PhoneSignal.StartDChannelTrace());
    }

    public TelStatus getTelStatus() {
        return new TelStatus(sit.getName(), getDottedIPAddr(), cLicenses, cLinesAvailable, getReadyStatusString());
    }

    /**
     * Checks run from the broadest cause down: telephony disabled, then no licenses for the line
     * type, then the ready code, where 0 gives the initializing prompt and 1 the busy prompt.
     */
    public Prompt getNoLinesAvailablePrompt() {
        if (!ti.bEnabled) {
            return new AtomPrompt("P.telephony_not_enabled");
        }
        if (ti.getCountLicenses(s) == 0) {
            return new AtomPrompt(ti.isAnalog() ? "P.telephony_no_analog_license" : "P.telephony_no_digital_license");
        }
        switch (iReadyCode) {
            case 0:
                return new AtomPrompt("P.telephony_server_initializing");

            case 1:
                return new AtomPrompt("P.telephony_lines_busy");

            default:
                return new AtomPrompt("P.telephony_server_error");
        }
    }

    public Line getLine(int iLine) {
        return (Line) ls.elementAt(iLine);
    }

    private boolean isLineIndex(int iLine) {
        return iLine >= 0 && iLine < ls.size();
    }

    protected void handleInitGateway(int iLine, String sExtSiteName) {
        log.info("Received Telephony Server InitGateway signal for site " + sExtSiteName + " [" + getDottedIPAddr() + "]");
        // An empty name selects the global site; an unknown name leaves sit null and the
        // connection idle.
        if (sExtSiteName.equals("")) {
            sit = s.getSiteMan().getGlobalSite();
        } else {
            sit = s.getSiteMan().getSiteWithExtName(sExtSiteName);
        }
        if (sit == null) {
            log.info("Telephony Server attempted to connect with unknown site name: " + sExtSiteName + " - ignoring");
        } else {
            PhoneGatewaySet gs = sit.getGatewaySet();
            PhoneGateway gExisting = gs.find(getDottedIPAddr());
            // The old gateway is failed while it is still registered, so its
            // handleConnectionFailed does not skip it and its licenses return before new ones are
            // claimed.
            if (gExisting != null) {
                log.info("Telephony Server [" + getDottedIPAddr() + "] connected again for site " + sExtSiteName + " - closing previous connection");
                gExisting.handleConnectionFailed(new TelGateway.ClientReconnectedException("Telephony Server reconnected"));
            }
            sit.addGateway(this);
            cCapacity = iLine;
            ti = sit.getSiteInfo().ti;
            cLicenses = s.getPhoneMan().allocLicenses(ti);
            cLinesAvailable = cLicenses;
            int i = 0;
            // Lines are created up to the larger of reported capacity and licenses. With capacity
            // 4 and 2 licenses there are 4 lines, but cLinesAvailable starts at 2. Each line's
            // port is iBasePort plus its index.
            while (i < Math.max(cCapacity, cLicenses)) {
                ls.add(new Line(this, i, iBasePort + i));
                i++;
            }
            c = getConfiguration(ti);
            sendSignal(new PhoneSignal.Configuration(c));
            updateClusterInfo();
            iReadyCode = 0;
            logLinesAvailable();
            s.getMailMan().sendWarning(Text.format("T.Syvario Telephony Server connected. Site: %1 IP: %2", sit.getExtName(), getDottedIPAddr()), "VTS" + getDottedIPAddr(), cWarningInterval);
        }
    }

    protected int getCapacity() {
        return cCapacity;
    }

    /**
     * Unknown or already handled sessions are dropped. Removing the entry first means a later
     * result or disconnect for the same session finds nothing.
     */
    protected void handleDialResult(int iLine, int iSession, int iDialResult) {
        PhoneMan.DialEvent ev = (PhoneMan.DialEvent) ht.get("" + iSession);
        if (ev == null) {
            return;
        }
        ht.remove("" + iSession);
        // A line index of -1 is a result without a line, so the phone is detached; any other index
        // outside the table fails the dial.
        if (iLine != -1 && !isLineIndex(iLine)) {
            s.getPhoneMan().allocFailed(ev);
            return;
        }
        ev.setDialResult(iDialResult);
        // 6 is the same result allocFailed sets, so it goes back through that path instead of
        // binding a line.
        if (iDialResult == 6) {
            s.getPhoneMan().allocFailed(ev);
        } else {
            if (iLine != -1) {
                Line l = getLine(iLine);
                l.setSessionNo(iSession);
                l.alloc(ev.ph);
            } else {
                ev.ph.setLine(null);
            }
            ev.dispatch();
        }
    }

    public void handleIncomingCall(int iLine, int iSession, String sCallerID, String sDID) {
        // The call is refused with a hang-up when no licensed line is free, even if the line table
        // has spare entries.
        if (cLinesAvailable == 0 || !isLineIndex(iLine)) {
            sendSignal(new PhoneSignal.HangUp(iLine, iSession, 0));
            return;
        }
        Line l = getLine(iLine);
        l.setSessionNo(iSession);
        if (!s.getConfig().getForcedCallerID().equals("")) {
            sCallerID = s.getConfig().getForcedCallerID();
        }
        if (!s.getConfig().getForcedDID().equals("")) {
            sDID = s.getConfig().getForcedDID();
        }
        User u = getUserWithPhone(sCallerID);
        log.info("handleIncomingCall - user: {}", u);
        Phone ph;
        // The caller is attached as a user only with phone access and the caller ID permission;
        // otherwise the Phone has no user.
        if (u != null && u.isPhoneAccess() && u.hasPermissions(GroupInfo.PermissionsInfo.pGenieAccessWithCallerID)) {
            ph = new Phone(s, l, sCallerID, sDID, u);
        } else {
            ph = new Phone(s, l, sCallerID, sDID, null);
        }
        l.alloc(ph);
        ph.report(null, "Incoming");
        ph.getState().handleIncomingPhone();
    }

    protected void handleDTMF(int iLine, int iSession, char chDTMF) {
        if (!isLineIndex(iLine)) {
            return;
        }
        Phone ph = getLine(iLine).getPhone();
        if (ph != null) {
            ph.handleDTMF(chDTMF);
        }
    }

    public void handleErrorMessage(int iLine, int iSession, int iErrorCode, String sError) {
        // Negative lines and non-positive sessions are left out of the text.
        String sLine = iLine >= 0 ? "Line: " + iLine : "";
        String sSession = iSession > 0 ? "Session: " + iSession : "";
        String sMessage = "[" + getDottedIPAddr() + "] " + sLine + " " + sSession + " Lines in Use: " + getCountLinesInUse() + " Error Code: " + iErrorCode + " Error: " + sError;
        String sSite = sit == null ? "" : sit.getExtName();
        s.getMailMan().sendWarning(Text.format("T.Syvario Telephony Server Error. Site: %1 %2", sSite, sMessage), "VTS" + getDottedIPAddr(), cWarningInterval);
    }

    protected int getCountLinesInUse() {
        int c = 0;
        int i = 0;
        while (i < ls.size()) {
            if (getLine(i).getPhone() != null) {
                c++;
            }
            i++;
        }
        return c;
    }

    private User getUserWithPhone(String sCallerID) {
        // An empty caller ID never matches. A cell phone match anywhere wins over a desk phone
        // match in this gateway's site.
        if (sCallerID.equals("")) {
            return null;
        }
        User u;
        if ((u = s.getUserMan().getUserWithCellPhone(sCallerID)) != null) {
            return u;
        }
        return s.getUserMan().getOrdinaryUserWithDeskPhone(sCallerID, sit);
    }

    public void handleDisconnect(Phone ph) {
        Line l = ph.getLine();
        if (l != null) {
            ph.report(null, "Disconnect");
            l.free();
            sendSignal(new PhoneSignal.HangUp(l));
        }
    }

    /**
     * Cancels a dial still waiting for its result, so a late result is ignored; the hang-up
     * carries line -1 because no line is known.
     */
    public void handleDisconnect(int iSession) {
        ht.remove("" + iSession);
        sendSignal(new PhoneSignal.HangUp(-1, iSession, 0));
    }

    public void handleHangUp(int iLine, int iSession, int iReason) {
        if (!isLineIndex(iLine)) {
            return;
        }
        Line l = getLine(iLine);
        Phone ph = l.getPhone();
        // Skipping idle lines and dead phones keeps a second hang-up from freeing the line twice.
        if (ph == null || ph.getState().isDead()) {
            return;
        }
        ph.report(null, "Disconnect");
        l.free();
        // Reason 9 goes to handleBusy; every other reason goes to handleHangUp.
        switch (iReason) {
            case 9:
                ph.getState().handleBusy();
                return;

            default:
                ph.handleHangUp();
                return;
        }
    }

    protected void handleConnectionFailed(IOException ioe) {
        // A connection already replaced by a reconnect is no longer the one registered for this
        // address, so it stops here.
        if (sit != null && this != sit.getGatewaySet().find(getDottedIPAddr())) {
            return;
        }
        log.info(this + " Connection failed: " + ioe.getMessage());
        handleErrorMessage(-1, -1, 0, "Connection failed.");
        close();
        // Without a site, init never allocated lines or licenses, so closing is enough.
        if (sit == null) {
            return;
        }
        setReadyCode(2);
        int i = 0;
        while (i < ls.size()) {
            Phone ph = getLine(i).getPhone();
            if (ph != null) {
                ph.report(null, "GatewayFailed");
                ph.getState().handleLinkFailed();
            }
            i++;
        }
        ls.clear();
        Enumeration e = ht.elements();
        while (e.hasMoreElements()) {
            s.getPhoneMan().allocFailed((PhoneMan.DialEvent) e.nextElement());
        }
        ht.clear();
        s.getPhoneMan().freeLicenses(ti, cLicenses);
        sit.removeGateway(this);
    }

    protected void logLinesAvailable() {
        if (ti.bEnabled) {
            log.info("Lines available for site " + sit.getExtName() + " [" + getDottedIPAddr() + "]: " + cLinesAvailable);
        }
    }

    public String toString() {
        return "Telephony Server"
                + (sit == null ? "" : " Site:" + sit.getExtName() + " IPAddr: [" + getDottedIPAddr() + "]");
    }

    /**
     * alloc and free change the enclosing gateway's cLinesAvailable, so each alloc must be paired
     * with exactly one free.
     */
    public class Line extends TelGateway.TelLine {

        private Phone ph;

        public Line(PhoneGateway g, int iLine, int iPort) {
            super(g, iLine, iPort);
        }

        public PhoneGateway getGateway() {
            return (PhoneGateway) g;
        }

        public void setPhone(Phone ph) {
            this.ph = ph;
        }

        public Phone getPhone() {
            return ph;
        }

        public Site getSite() {
            return sit;
        }

        public void alloc(Phone ph) {
            ph.setLine(this);
            setPhone(ph);
            cLinesAvailable--;
            logLinesAvailable();
        }


        /**
         * Expects a phone to be attached; every caller in this class checks for one first.
         */
        public void free() {
            Phone ph = getPhone();
            ph.setLine(null);
            setPhone(null);
            cLinesAvailable++;
            logLinesAvailable();
        }
    }
}
