/*
 * Keeps one party's call state: the current CMState, the allocated speech port, the held and
 * waiting calls, and the last number dialed. Call events go to whichever state object is current,
 * and setState stops the old state before starting the new one. A speech port is requested
 * asynchronously, and a callback object sets the port only if the requesting state is still alive.
 * The audio methods build arrays of destination addresses and ports and pass them in an
 * AudioSettings to the subclass's sendAudioSettings. The static settings that every instance
 * shares are copied from ServerConfig by init, which has to run before any audio method uses them.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.speech.api.IAllocEvent;
import com.syvario.voice.speech.api.ISpeechPort;
import com.syvario.voice.speech.api.ISpeechPortService;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Manages call for a party.
 *
 */

public abstract class CallMan {

	private static final Logger log = LoggerFactory.getLogger(CallMan.class);
    public Party p;
        
    // settings
    protected static int iBadgeAudioPort;
    /**
     * Passed to every AudioSettings built in this class.
     */
    protected static int cPacketsPerChunk;
    /**
     * Set by init when either the mu-law or the G2 option is enabled.
     */
    protected static boolean bMuLaw;

    /**
     * handleCallEvent, handleCallWaitingEvent and isBusy dereference this field, so setState must
     * have been called before them.
     */
    protected CMState cs;
        
    // allocated speech port
    protected ISpeechPort sp;
        
    // calls on hold and waiting
    protected LiveCall cOnHold;
    /**
     * Non-null while a second call waits; isCallWaiting tests only for null.
     */
    protected LiveCall cWaiting;

    // last number dialed
    protected PhoneNumber pnLastDialed;

    // Use TCP Connection to Audio Provider
    private static boolean bTCPGenie;
    /**
     * When set, a party whose user is a phone client gets audio at that user's device address and
     * the configured base phone-client port, not at the party's own address and port.
     */
    protected static boolean bVCGSupportSignalingOnly;
    private static ServerConfig serverConfig;
    
    /**
     * The values are static, so one call configures every CallMan instance, and a later call
     * replaces them for all of them.
     */
    public static void init(ServerConfig sc) {
    	serverConfig = sc;
        iBadgeAudioPort = sc.getBadgeAudioPortNo();
        cPacketsPerChunk = sc.getCountPacketsPerChunk();
        bMuLaw = sc.isMuLaw() || sc.isG2();
        bTCPGenie = sc.isTCPAudioProvider();
        bVCGSupportSignalingOnly = sc.getVCGSupportSignalingOnly();
    }
    
    public CallMan(Party p) {
        setParty(p);
    }
    
    public Party getParty() {
        return p;
    }
    
    public void setParty(Party p) {
        this.p = p;
    }
    
    public Server getServer() {
        return p.getServer();
    }
    
    public ISpeechPort getSpeechPort() {
        return sp;
    }
    
    public ISpeechPortService getSpeechPortMan() {
        return getServer().getSpeechPortMan();
    }

    public LiveCall getCallOnHold() {
        return cOnHold;
    }
    
    /**
     * Holding or clearing a call (passing null) is followed by sendHoldStatus, which does nothing
     * here unless a subclass overrides it.
     */
    public void setCallOnHold(LiveCall cOnHold) {
        this.cOnHold = cOnHold;
        sendHoldStatus();
    }
    
    public boolean isCallOnHold() {
        return cOnHold != null;
    }

    public LiveCall getCallWaiting() {
        return cWaiting;
    }
    
    public void setCallWaiting(LiveCall cWaiting) {
        this.cWaiting = cWaiting;
    }
    
    public boolean isCallWaiting() {
        return cWaiting != null;
    }
    
    /**
     * The old state is killed before the new one starts, so the two are never active together; the
     * transition is logged only when a previous state existed, so the first state set goes
     * unlogged.
     */
    public void setState(CMState csNew) {
        if (cs != null) {
            cs.kill();
            log.info(LoggingUtils.makeLogLineFirstElementFormat(
	                p,
	                "--> ",
	                csNew.getStateName()));
        }

        cs = csNew;
        cs.start();
    }

    public CMState getState() {
        return cs;
    }
    
    public void handleCallEvent(Call.CallEvent e) {
        cs.handleCallEvent(e);
    }
    
    public void handleCallWaitingEvent() {
        cs.handleCallWaitingEvent();
    }
        
    /**
     * The port is requested from the speech port service and arrives later through onAllocated.
     * The current state is cast to SpeechCMState when the request is built, so cs must be a
     * SpeechCMState when this runs. Debug.assertx states that no port is held yet.
     */
    public void allocSpeechPort() {
        Debug.assertx(sp == null);

        // gain speech port if necessary
        if (sp == null) {
            // allocate speech port
            class AllocSpeechPort implements IAllocEvent {
                /**
                 * Records the state that asked for the port, so a state change before allocation
                 * can be detected.
                 */
                private SpeechCMState csRequest;
                private int iSession;
                
                public AllocSpeechPort() {
                    this.csRequest = (SpeechCMState) cs;
                }
                
                /**
                 * Returns false and leaves sp unset when the requesting state has already been
                 * killed; otherwise it keeps the port, points its callbacks at that state, and
                 * returns true.
                 */
                public boolean onAllocated(ISpeechPort spAlloc) {
                    if (csRequest.isDead()) {
                        ReportLog.log("Genie", getSession(), getParty(), "Cancel");
                        return false;
                    }

                    // The port is stored before handleSpeechPortAllocated runs, so the state can
                    // already reach it through getSpeechPort.
                    sp = spAlloc;
                    sp.setCallBackState(csRequest, csRequest.details());
                    
                    ReportLog.log("Genie", getSession(), getParty(), "Allocate," +
                            sp.getSpeechPortNo());
                    
                        log.info(LoggingUtils.makeLogLineFirstElementFormat(
	        	                p,
	        	                "Allocated SpeechPort with SIP SessionID " + sp.getSIPCallID()));
                    
                    csRequest.handleSpeechPortAllocated();
                    
                    return true;
                }
                
                /**
                 * Reads the current state, not csRequest, so the party reported is the one the
                 * manager's state holds at logging time.
                 */
                public Party getParty() {
                    return cs.getParty();
                }
                
                @Override
                public String toString() {
                    return "Speech port allocated for " + cs;
                }

                /**
                 * The session number is read back for the report log lines written in onAllocated
                 * and after the request.
                 */
                public void setSession(int iSession) {
                    this.iSession = iSession;
                }

                public int getSession() {
                    return iSession;
                }
            }
            
            AllocSpeechPort request = new AllocSpeechPort();
            getSpeechPortMan().alloc(request);
            // Logged after alloc returns, so any session number set on the request during alloc
            // appears in this line.
            ReportLog.log("Genie", request.getSession(), p, "Request");
        } else {
        	((SpeechCMState) cs).handleSpeechPortAllocated();
        }
    }
    
    /**
     * Does nothing when no port is held. Otherwise it closes the port's call log, marks its
     * requests as stopped, returns it to the service, and clears sp so that allocSpeechPort can
     * run again.
     */
    public void freeSpeechPort() {
        if (sp != null) {
            ReportLog.log("Genie", sp.getSessionNo(), getParty(), "Free");
            sp.endCallLog();
            sp.setStoppedRequests();
            getSpeechPortMan().free(sp);
            sp = null;
         }
        
    }
    
    public User getUser() {
        return null;
    }
    
    public Phone getPhone() {
        return null;
    }

    /**
     * Requires an allocated speech port. It picks the same device-address rule as
     * bVCGSupportSignalingOnly describes and also registers the port with the TCP audio manager
     * when both the global TCP option and the party's TCP flag are set.
     */
    protected void setIPAddress(Party p)
    {
        if (p.getUser() != null && p.getUser().isPhoneClient() && bVCGSupportSignalingOnly){
            sp.setIPAddress(p.getUser().getDottedDeviceIPAddr(), serverConfig.getBasePhoneClientPortNo());
        }
        else {
            sp.setIPAddress(p.getDottedIPAddr(), p.getPortNo());
        }

        // use the TCP connection only for TCP genie parties
        if (bTCPGenie && p.isTCPGenie()) {
            getServer().getTCPGenieMan().setIPAddr(this.sp, p.getDottedIPAddr());
        }
    }
    
    /**
     * One destination, mode 1. For an IPv6 party the audio goes to this host at the speech port's
     * local RTP port; otherwise it goes straight to the speech port's own address and port.
     */
    public void startAudioToSpeechPort(boolean bForceSpeaker) {
        // set SpeechPort IP Address
        setIPAddress(p);
                
        // use the TCP connection only for TCP genie parties
        if (bTCPGenie && p.isTCPGenie()) {
            getServer().getTCPGenieMan().setIPAddr(this.sp, p.getDottedIPAddr());
        }
                
        // start audio
        InetAddress ipOthers[];
        int iPortOthers[];
        if (NetworkMan.isIPv6Address(p.getDottedIPAddr())) {
            ipOthers = new InetAddress[1];
            iPortOthers = new int[1];
            ipOthers[0] = NetworkMan.getHostInetAddr();
            iPortOthers[0] = sp.getLocalRTPPort();
        } else {
            ipOthers = new InetAddress[1];
            iPortOthers = new int[1];
            ipOthers[0] = NetworkMan.getInetAddr(sp.getNuanceIPAddr());
            iPortOthers[0] = sp.getNuancePortNo();
        }  
        AudioSettings as = AudioSettings.get(1,
                1,
                1,
                ipOthers,
                iPortOthers,
                cPacketsPerChunk,
                bForceSpeaker);
        sendAudioSettings(as);
    }
    
    /**
     * The destinations are every other party in the set. If the set does not contain this party,
     * there are none and the count is zero. For example, with this party A and ps = {A, B, C}, the
     * destinations are B and C and the count is 2.
     */
    public void startAudioToParties(PartySet ps) {
        PartySet psOthers = ps.contains(p) ? ps.difference(new PartySet(p)) : new PartySet();
        int cOthers = psOthers.size();
        Debug.assertx(cOthers>=0);
        InetAddress[] ipOthers = new InetAddress[cOthers];
        int[] iPortOthers = new int[cOthers];
        for (int i = 0; i<cOthers; i++) {
            Party pSource = psOthers.elementAt(i);
            if (pSource.getUser() != null && pSource.getUser().isPhoneClient() && bVCGSupportSignalingOnly){
                ipOthers[i] = pSource.getUser().getDeviceIPAddr();
                iPortOthers[i] = serverConfig.getBasePhoneClientPortNo();
            }
            else {
                ipOthers[i] = pSource.getIPAddr();
                iPortOthers[i] = pSource.getPortNo();
            }
        }
        // The vocoder type comes from getVocoderType, which returns 1 for any set.
        AudioSettings as = AudioSettings.get(1,
                getVocoderType(ps),
                cOthers,
                ipOthers,
                iPortOthers,
                cPacketsPerChunk,
                false);
        sendAudioSettings(as);
    }

    /**
     * Mode 2 is used when this party is the sender and mode 3 otherwise. For an IPv6 group the
     * port is the badge audio port; for IPv4 it is the sender's getBroadcastPort, or the badge
     * audio port when there is no sender.
     */
    public void startBroadcastToParties(InetAddress ipMulticast, Party pCaller, Party pSender, boolean bForceSpeaker) {
        InetAddress[] ipOthers = new InetAddress[1];
        int[] iPortOthers = new int[1];
        int iMode;
        if (p == pSender) {
            iMode = 2;
        } else {
            iMode = 3;
        }

        ipOthers[0] = ipMulticast;
        if (NetworkMan.isIPv6Address(ipMulticast.getHostAddress())) {
            iPortOthers[0] = iBadgeAudioPort;
        } else {
            iPortOthers[0] = (pSender == null) ? iBadgeAudioPort : pSender.getCallMan().getBroadcastPort();
        }

        AudioSettings as = AudioSettings.get(iMode,
                1,
                1,
                ipOthers,
                iPortOthers,
                cPacketsPerChunk,
                bForceSpeaker);
        sendAudioSettings(as);
    }

    /**
     * Sends mode 1 audio to a single given address and port.
     */
    public void startUnicastBroadcastToParties(InetAddress ipAddress, int iPort){
        InetAddress[] ipOthers = new InetAddress[1];
        int[] iPortOthers = new int[1];

        ipOthers[0] = ipAddress;
        iPortOthers[0] = iPort;

        AudioSettings as = AudioSettings.get(1,
                1,
                1,
                ipOthers,
                iPortOthers,
                cPacketsPerChunk,
                false);

        sendAudioSettings(as);
    }

    /**
     * Returns the badge audio port here; the IPv4 broadcast in startBroadcastToParties reads it
     * from the sender's manager.
     */
    protected int getBroadcastPort() {
        return iBadgeAudioPort;
    }

    public void startBroadcastPrompt (InetAddress ipMulticast) {
        // Points the speech port at the multicast group on the badge audio port, passing the host
        // address with a /64 suffix.
        sp.setIPAddress(ipMulticast.getHostAddress()+"/64", iBadgeAudioPort);
    }

    public void startUnicastBroadcastPrompt (InetAddress ipUnicast, int iPort) {
        sp.setIPAddress(ipUnicast.getHostAddress(), iPort);
    }
    
    /**
     * Mode 4 with two destinations. The first is the speech port, chosen by the same IPv6/IPv4
     * rule as startAudioToSpeechPort; the second is the multicast group on the badge audio port.
     */
    public void startBroadcastRelay(InetAddress ipMulticast) {
        InetAddress ipOthers[] = new InetAddress[2];
        int iPortOthers[] = new int[2];

        // point the speech port at the party
        setIPAddress(p);

        if (NetworkMan.isIPv6Address(p.getDottedIPAddr())) {
            ipOthers[0] = NetworkMan.getHostInetAddr();
            iPortOthers[0] = sp.getLocalRTPPort();
        } else {
            ipOthers[0] = NetworkMan.getInetAddr(sp.getNuanceIPAddr());
            iPortOthers[0] = sp.getNuancePortNo();
        }
        ipOthers[1] = ipMulticast;
        iPortOthers[1] = iBadgeAudioPort;
        
        AudioSettings as = AudioSettings.get(4,
                1,
                2,
                ipOthers,
                iPortOthers,
                cPacketsPerChunk,
                false);
        sendAudioSettings(as);
    }

    /**
     * Audio goes to this host at the recorder's port.
     */
    public void startAudioToRecorder(int iAudioPort) {
        InetAddress ipOthers[] = new InetAddress[1];
        int iPortOthers[] = new int[1];

        ipOthers[0] = NetworkMan.getHostInetAddr();
        iPortOthers[0] = iAudioPort;

        AudioSettings as = AudioSettings.get(1,
                1,
                1,
                ipOthers,
                iPortOthers,
                cPacketsPerChunk,
                false);
        sendAudioSettings(as);
    }
    
    private int getVocoderType(PartySet ps) {
        return 1;
    }

    public void setLastNumberDialed(PhoneNumber pn) {
        pnLastDialed = pn;
    }
    
    public PhoneNumber getLastNumberDialed() {
        return pnLastDialed;
    }
    
    /**
     * Uses the state passed in, which shadows the field, so the caller chooses which state is
     * told.
     */
    public void handleAudioStarted(CMState cs) {
        cs.handleAudioStarted();
    }
        
    // abstract and default implementations ///////////////////////////////////
    
    public abstract InetAddress getIPAddr();

    public abstract String getDottedIPAddr();

    public abstract int getPortNo();
    
    public abstract void sendAudioSettings(AudioSettings as);
    
    public void sendCallerName(String sName) {
        // A name alone is sent as the display name, with an empty name and no call.
        sendCallerName(sName, "", null);
    }
    
    /**
     * Default no-op; the notification methods below are likewise empty unless a subclass overrides
     * them.
     */
    public void sendCallerName(String sDisplayName, String sName, Call c) {
    }
    
    public void sendName() {
    }
    
    public void sendEndCall() {
    }

    public abstract void endCall(boolean bForce);

    public void changeIPAddr() {
    }

    public abstract void changeIPAddr(User user, InetAddress ipAddr);

    public void playPrompt(String sPrompt, boolean bForceSpeaker) {
    }

    public void sendHoldStatus() {
    }
    
    public void sendHint(String sHint) {
    }
    
    /**
     * Reports a failure through Debug.fail in any manager that does not override it.
     */
    public void setUser(User u) {
        Debug.fail();
    }
    
    public boolean isConnected() {
        return false;
    }
    
    /**
     * Delegates to the current state, so a state must already be set.
     */
    public boolean isBusy() {
        return cs.isBusy();
    }

    /**
     * Reports a failure, then returns null for managers that do not override it.
     */
    public String getDottedDeviceIPAddr() {
        Debug.fail();
        return null;
    }
}
