/*
 * Places a third-party call on a user's behalf and reports the outcome to a control session as a
 * numeric ack. place() resolves the other party into eOther and checks that the operation suits
 * it. With a phone number it dials the user's phone through the Dial state; without one it starts
 * the call on the user's own call manager. On the phone path the acks come from inside the states:
 * Dial waits for the dial result, and WaitForDTMF then asks the answerer to press '*' before the
 * entity call starts. streamVMToPhone is a separate path, used with the VMCallInfo constructor,
 * that plays one stored voice message to a phone client.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ThirdPartyCaller
{
    private static final Logger log = LoggerFactory.getLogger(ThirdPartyCaller.class);
    // Constants
    private static final double dWaitIntervalSecs = 3.0;
    /**
     * Number of times the name prompt is repeated in WaitForDTMF. Each round is 0.3 s of silence,
     * the prompt, then dWaitIntervalSecs of silence, so five rounds add 5 × 3.3 = 16.5 s of
     * silence to the prompt audio.
     */
    private static final int    cMaxPrompts       = 5;
    
    // Instance variables
    private Server               s;
    /**
     * A value of 0 means no control session, and sendAck then sends nothing.
     */
    private int                  iSession;
    private ThirdPartyCallInfo   ci;
    private User                 u;
    /**
     * pn and ph stay null when ci.sPhoneNo is empty; place() tests ph to choose the badge path.
     */
    private PhoneNumber          pn;
    private Phone                ph;
    /**
     * Set by checkOther; isValidEntityForOperation and the states read it afterwards.
     */
    private Entity               eOther;
    /**
     * Set only by the VMCallInfo constructor; ci is set only by the other constructor.
     */
    private VMCallInfo           vci;
    
    public ThirdPartyCaller(int iSession,Server s,ThirdPartyCallInfo ci)
    {
        this.iSession=iSession;
        this.s=s;
        this.ci=ci;
        u=s.getUserMan().getUser(ci.sUserName);
        // The phone number is built with the user's local site and PIN, and the Phone is tied to
        // the user before any dialing.
        if (!ci.sPhoneNo.equals("")) {
            pn = PhoneNumber.create(u.getLocalSite(),u,ci.sPhoneNo,u.getPIN());
            ph = new Phone(s,pn);
            ph.setUser(u);
        }
    }
    
    public ThirdPartyCaller(int iSession,Server s,VMCallInfo vci)
    {
        this.iSession=iSession;
        this.s=s;
        this.vci=vci;
        u=s.getUserMan().getUser(vci.sUserName);
    }
    
    public void place()
    {
        // Determine whether this is a valid call or not
        if (!checkOther() || u.isActive() || !isValidEntityForOperation()) {
            log.info(LoggingUtils.makeLogLineFirstElementFormat(u , "3rd party call to phone failed in place() -- "+"ControlStream.rcOperationFailed"));
            sendAck(44);
            return;
        }

        // If a phone number was given, call the phone, else place to badge
        if (ph != null) {
            placeToPhone();
        } 
        else {
            placeToBadge();
    }
    }

    /**
     * Tries four lookups in order and stops at the first that finds something. These are the
     * entity name, the phone-number registry, a desk or dynamic phone at the user's PBX site, and
     * finally a bare Phone. The bare Phone is created only when getDigits returns ci.sOther
     * unchanged.
     */
    private boolean checkOther()
    {
        // First, find the other party. Try all means of finding
        // it
        //
        eOther = Entity.getEntity(s,ci.sOther);
        if (eOther == null) {
            eOther = s.getEntityPhoneNumberMan().getEntityWithPhoneNo(ci.sOther);
        }

        // Try finding by desk phone 
        if (eOther == null) {
            eOther = s.getUserMan().getUserWithSyvarioDeskOrDynamicPhone(ci.sOther,u.getSite().getPBXSite());
        }
        
        // Try creating a naked phone number
        if (eOther == null) {
            if (PhoneNumber.getDigits(ci.sOther).equals(ci.sOther)) {
                eOther = new Phone (s,PhoneNumber.create(u.getLocalSite(),u,ci.sOther,u.getPIN()));
            }
        }
        return eOther != null;
    }
    
    
    /**
     Return true if for the operation desired we can support it for the target entity
    */
    private boolean isValidEntityForOperation()
    {
        if (eOther == null) return false;
        // Op 0 accepts a user, phone or group; op 1 a user or group; ops 2 and 3 only a group. Any
        // other op hits Debug.fail and then returns false.
        switch (ci.iOp) {
        case 0: 
            return 
              eOther.isUser()       || 
              eOther.isPhone()      ||
              eOther.isGroup();
        case 1: 
          return 
            eOther.isUser() ||
            eOther.isGroup();
        case 2:
        case 3: 
          return eOther.isGroup();
        default: Debug.fail(); 
        }
        return false;
    }

    private void placeToPhone()
    {
        // First, check permissions to the target number
        if (!u.hasCallingPermissions(pn) || !u.hasPermissions(CallEntityCMState.getPermissions(u,eOther,ci.iOp))) {
            log.info(LoggingUtils.makeLogLineFirstElementFormat(u , "3rd party call to phone failed -- no permission"));
            sendAck(14);
            return;
        }

        // Try connecting to the number
        log.info(LoggingUtils.makeLogLineFirstElementFormat(u , "Placing 3rd party call to phone"));
        // No success ack is sent here. Dial sends 0 once the line connects, or 44 if dialing
        // fails.
        ph.getCallMan().setState(new Dial(ph.getCallMan()));
    }

    public void placeToBadge()
    {
        // Make sure the badge is still connected locally
        // This covers the case where a badge disconnected
        // while we are doing the call.
        //
        if (!u.isBadgeAssigned() || !u.isConnected()) {
            log.info("3rd party call to badge or device failed -- recipient not logged in or not connected");
            sendAck(41);
            return;
        }

        // Does the user have permission to the recipient?
        if (!u.hasPermissions(CallEntityCMState.getPermissions(u,eOther,ci.iOp))) {
            log.info("3rd party call to badge or device - failed -- no permissions");
            sendAck(14);
            return;
        }
        
        // Try calling the recipient via the badge channel.
        //
        log.info("Placing 3rd party call to badge");
        // Unlike the phone path, this acks 0 as soon as the state is set, before the call has any
        // result.
        u.getCallMan().setState(new CallEntityCMState(u.getCallMan(),ci.iOp,eOther));
        sendAck(0);
    }
    
    public void streamVMToPhone()
    {
        /**
         * Streams the voice message matching the time stamp
         * in vci to the user's phone client.
         */
        
        // First, check if User is phone client 
        if(u.isPhoneClient()){ // User is phone client, stream VM to the client
            log.info("Streaming VM to Phone Client ");
            
            // If vci is null or expired, no state change and no ack follow.
            if (vci != null && !vci.isExpired()) { /* VMCallInfo valid, send VM to client */
                VMessage vm = u.getVMessageMan().findMessage(vci.iVMTimeStamp);
                if(vm != null){                    
                    // Plays the message and then moves to EndCall, which hangs up. handleDelivery
                    // is passed 0 right after the playback is queued.
                    u.getCallMan().setState(new PlayPromptCMState("PlayVM" , u.getCallMan() , new EndCall(u.getCallMan()) , vm.getPrompt()));
                    u.getVMessageMan().handleDelivery(vm,0);
                    sendAck(0);
                } else {
                    // When no message matches the timestamp, the call ends through GoodbyeCMState
                    // and the session receives ack 56.
                    u.getCallMan().setState(new GoodbyeCMState(u.getCallMan()));
                    sendAck(56);
                }
            }
        } 
        else { /*User is not logged in to phone client */
            log.info("3rd party voicemail streaming to phone client device failed : User is not logged in to a phone client.");
            sendAck(14);
        }

    }

    private void sendAck(int iResultCode)
    {
        if (iSession!=0) s.getServerStream().sendAck(iSession,iResultCode);
    }
    
    private class Dial extends CMState
    {
        /**
         * Carries the dial request to the phone manager. Its callbacks check whether the Dial
         * state is already dead before they act.
         */
        class DialEvent extends PhoneMan.DialEvent
        {
            public DialEvent(Phone ph)
            {
                super(ph,ph,true);
            }
            
            public void log()
            {
                if (!Dial.this.isDead()) {
                    ThirdPartyCaller.log.info(LoggingUtils.makeLogLineFirstElementFormat(Dial.this.getParty(),this));
                }
            }
            public void dispatch()
            {
                // Handle post-timeout dial callbacks
                if (Dial.this.isDead()) Dial.this.cm.endCall(false);
                else          Dial.this.handleDialResult(getDialResult());
            }
            public String toString()
            {
                return "Alloc Phone Line Event";
            }
        }
        
        // Instance variables
        private DialEvent        ev;
        
        public Dial(CallMan cm)
        {
            super("Dial",cm);
        }
        
        public void start()
        {
            ev = new DialEvent(ph);
            ThirdPartyCaller.this.s.getPhoneMan().dial(ev);
        }
        
        public void handleLinkFailed()
        {
            ThirdPartyCaller.log.info(LoggingUtils.makeLogLineFirstElementFormat(u , "3rd party call to phone failed in handleLinkFailed() -- "+"ControlStream.rcOperationFailed event"));
            // Unlike handleHangUp, this does not call cm.endCall first.
            handleCallFailed();
        }        
        
        private void handleCallFailed()
        {
            ThirdPartyCaller.log.info(LoggingUtils.makeLogLineFirstElementFormat(u , "3rd party call to phone failed in handleCallFailed() -- "+"ControlStream.rcOperationFailed event"));
            ThirdPartyCaller.this.sendAck(44);
            setState(new InactiveCMState(cm));
        }
        
        public void handleHangUp()
        {
            cm.endCall(false);
            handleCallFailed();
        }
        
        public void handleDialResult(int iDialResult)
        {            
            switch (iDialResult) 
            {
            // Result 1 acks success and records an outgoing call. The answerer must then press
            // '*'. Result 6 fails without hanging up; any other result hangs up and then fails, so
            // both send ack 44.
            case 1: 
                ThirdPartyCaller.this.sendAck(0);
                ph.report(u,"Outgoing");
                setState(new WaitForDTMF(cm));
                break;

            case 6: 
                handleCallFailed();
                break;
            default:
                handleHangUp();
                break;
            }
        }
    }
        
    private class WaitForDTMF extends PromptCMState
    {
        public WaitForDTMF(CallMan cm)
        {
            super("WaitForDTMF",cm);
        }

        public void start()
        {
            ThirdPartyCaller.log.info(LoggingUtils.makeLogLineFirstElementFormat(p , "Starting wait for DTMF"));
            super.start();
        }

        public Prompt getPrompt()
        {
            CatPrompt p = new CatPrompt();
            // With cMaxPrompts at 5, the answerer gets five chances, each about 3.3 s of silence
            // plus the prompt audio, before promptPlayed ends the call.
            for (int i=0;i<cMaxPrompts;i++) {
                p.add(new SilencePrompt(0.3));
                p.add(new CatPrompt(u.getNamePrompt(),"P.enter_star"));
                p.add(new SilencePrompt(dWaitIntervalSecs));
            }
            return p;
        }
        
        public void promptPlayed() 
        { 
            // No '*' was entered while the prompts played; end the call.
            cm.endCall(false); 
        }
        public CMState getNextState() 
        {
            return new InactiveCMState(cm);
        }
        public void handleDTMF(char chDTMF)
        {
            if (chDTMF=='*') {
                // The entity call runs on the phone's call manager with the op and target that
                // place() already checked.
                setState(new CallEntityCMState(cm,ThirdPartyCaller.this.ci.iOp,ThirdPartyCaller.this.eOther));
            } 
            else {
                // Any other key replays the instruction and starts a fresh WaitForDTMF with all
                // five rounds.
                prompt("P.enter_star",new WaitForDTMF(cm));
            }
        }
        public void handleHangUp()
        {
            cm.endCall(false);
            setState(new InactiveCMState(cm));
        } 
        public void handleLinkFailed()
        {
            // The link is already gone, so the state goes inactive without calling endCall.
            setState(new InactiveCMState(cm));
        }
    }
    
    /**
     * The state that follows voice-message playback: it hangs up and leaves the call manager
     * inactive.
     */
    private class EndCall extends CMState
    {
        public EndCall(CallMan cm)
        {
            super("EndCall",cm);
        }
        public void start()
        {
            cm.endCall(false);
            setState(new InactiveCMState(cm));
        }
    }
}
