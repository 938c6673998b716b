/*
 * Runs the call-manager states that page an entity. CheckPageable vets the target and the caller,
 * then either collects a callback number by touch-tone (AskForCallbackNo, then DTMF) or goes
 * straight to PlacePage. PlacePage routes to PlacePhonePage or PlaceVMPPage. The inner states
 * share the outer fields ePage, sPagerPhone and cAskForCallbackNo, and each hands control on with
 * setState or prompt; the call ends through promptBye with a result or a cancel prompt.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** state for sending page, including getting call-back number if necessary */
public class SendPageCMState extends CMState {

    private static final Logger log = LoggerFactory.getLogger(SendPageCMState.class);

    private Entity ePage;  // entity being paged
    private String sPagerPhone;  // entity's pager number
    /**
     * Lives on the outer object because each retry builds a new AskForCallbackNo, so the count
     * survives across those instances.
     */
    private int cAskForCallbackNo;  // # of times we have asked for a callback number
    private static final int cMaxAskForCallbackNo = 3;
    /**
     * Measured from the most recent key; if no key follows within 6000 ms, TouchToneTimer goes
     * back to AskForCallbackNo.
     */
    private static final long cDTMFTimeoutMillis = 6000;  // wait for this long for more touch-tones

    public SendPageCMState( CallMan cm, String sName ) {
        super( "SendPage", cm );
        // Resolved once here, so every inner state reads the same entity and pager number.
        ePage = getEntity(sName);
        sPagerPhone = ePage.getPagerPhone();
    }

    public void start() {
        setState( new CheckPageable(cm) );
    }

    public void handleCancel() {
        promptBye( "P.cancelled_send_page" );
    }

    /** check if pager is enabled for this user */
    private class CheckPageable extends CMState {
        public CheckPageable( CallMan cm ) {
            super( "CheckPageable", cm );
        }

        public void start() {
            // Rejects only when there is no pager number and either no e-mail address or option
            // bit 128 is unset. With an empty pager number but an e-mail address and the option
            // set, the check passes and the page later goes the VMP route.
            if (sPagerPhone.equals( "" ) && (getEMail().equals( "" ) || !getSystemInfo().hasOptions( 128L ))) {
                promptBye( new FatPrompt( "P.no_pager_number_for,1", ePage.getNamePrompt(getParty()) ));
            }
            else if (ePage.isUser() && !((User)ePage).hasOptions( UserInfo.Options.boEnablePages )) {
                promptBye( new FatPrompt( "P.paging_is_disabled_for,1", ePage.getNamePrompt(getParty()) ));
            }
            else if (ePage.isUser() && !((User)ePage).hasPagingPermissions()) {
                promptBye( "P.no_permission_call_pager" );
            }
            else if ((u != null) && (u.getOrAllocSyvarioDeskOrDynamicPhone().equals( "" ))) {
                promptBye( "P.no_desk_phone_for_page" );
            }
            else if ((VMPPageMan.isVMPPagerPhone(sPagerPhone) || sPagerPhone.equals( "" )) && !getServer().getVMPPageMan().isGatewayRegistered()) {
                promptBye( "P.vmp_not_available" );
            }
            else {
                Prompt pr = new FatPrompt( "P.paging,1", ePage.getNamePrompt(getParty()) );
                // Only when u is null is a callback number collected; otherwise the page is placed
                // with an empty callback.
                if (u == null) prompt( pr, new AskForCallbackNo(cm) );
                else prompt( pr, new PlacePage(cm, "") );
            }
        }
    }

    /** get email address of user */
    private String getEMail() {
        // Non-users yield "", so a non-user with no pager number always fails the first check in
        // CheckPageable.
        if (ePage.isUser()) return ((User)ePage).getEMail();
        else return "";
    }

    /** ask for call back number */
    private class AskForCallbackNo extends PromptCMState {
        public AskForCallbackNo( CallMan cm ) {
            super( "AskForCallbackNo", cm );
        }

        public Prompt getPrompt() {
            // The trailing 6 seconds of silence give the caller time to start keying before the
            // next state is chosen.
            return new CatPrompt( "P.enter_callback_number", new SilencePrompt(6.0) );
        }
        public CMState getNextState() {
            // Post-increment against 3: the counter goes 0, 1, 2 and re-prompts each time, then at
            // 3 ends with GoodbyeCMState, so the caller hears the request up to four times.
            if (cAskForCallbackNo++ < cMaxAskForCallbackNo) return new AskForCallbackNo(cm);
            else return new GoodbyeCMState(cm);
        }

        /**
         * The first key is handed to DTMF so that it becomes the first digit rather than being
         * dropped.
         */
        public void handleDTMF( char chDTMF ) { setState(new DTMF(cm,chDTMF)); }
        public void handleCancel() { SendPageCMState.this.handleCancel(); }
    }

    /** get DTMFed call-back phone number */
    private class DTMF extends CMState {
        private char chDTMF;
        private String sDTMF;
        private TouchToneTimer evTimer;
        /**
         * Because the test uses ">", digits are appended while the length is 0 to 20, so up to 21
         * are kept; the next key after that cancels.
         */
        private static final int cMaxDTMF = 20;

        public DTMF( CallMan cm, char chDTMF ) {
            super( "DTMF", cm );
            this.chDTMF = chDTMF;
            sDTMF = "";
        }

        public void start() {
            // Replays the key that created this state through the normal path, so it also starts
            // the timeout.
            handleDTMF( chDTMF );
        }

        public void handleDTMF( char chDTMF ) {
            if (sDTMF.length() > cMaxDTMF) SendPageCMState.this.handleCancel();
            else {
                // Drops the previous timeout so that only the latest key's timer is pending.
                if (evTimer != null) getServer().removeTimer(evTimer);
                // '#' ends entry and places the page with the digits so far; the '#' itself is
                // never stored.
                if (chDTMF == '#') setState(new PlacePage(cm,sDTMF));
                else sDTMF += chDTMF;
                evTimer = new TouchToneTimer();
                getServer().post( cDTMFTimeoutMillis, evTimer );
            }
        }

        public void handleHangUp() { SendPageCMState.this.handleCancel(); }
        public void handleBusy() { SendPageCMState.this.handleCancel(); }

        private class TouchToneTimer extends Q.Event {
            public void log() { }
            public void dispatch() {
                // A timer that has been replaced by a newer key, or whose state is dead, does
                // nothing.
                if (!isDead() && this == evTimer) {
                    setState(new AskForCallbackNo(cm));
                }
            }
            public String toString() {
                return "TouchToneTimer";
            }
        }
    }

    /** place the page */
    private class PlacePage extends CMState {
        private String sCallbackNo;

        public PlacePage( CallMan cm, String sCallbackNo ) {
            super( "PlacePage", cm );
            this.sCallbackNo = sCallbackNo;
        }

        public void start() {
            // An empty pager number also goes to VMP, which CheckPageable allows only when an
            // e-mail address and option 128 are present.
            if (VMPPageMan.isVMPPagerPhone(sPagerPhone) || sPagerPhone.equals( "" )) setState(new PlaceVMPPage(cm,sCallbackNo));
            else setState(new PlacePhonePage(cm,sCallbackNo));
        }
    }

    /** place a traditional page */
    private class PlacePhonePage extends PlacePhoneCMState {
        private String sCallbackNo;
        private Phone phone;

        public PlacePhonePage( CallMan cm, String sCallbackNo ) {
            super( cm );
            this.sCallbackNo = sCallbackNo;
            // Built once in the constructor, so getPhoneToCall returns the same resolved number
            // each time.
            phone = initPhoneToCall();
        }


        private Phone initPhoneToCall() {
            // Combines the pager number with the entity's PIN, then applies the page setup using
            // the callback number.
            PhoneNumber pn = PhoneNumber.create(ePage.getSite(), ePage, sPagerPhone, ePage.getPIN());
            pn.applyPageSetUp( p, sCallbackNo );

            // The post part follows a ';'. For example, phone "5551234" and post "99#" give
            // "5551234;99#"; with an empty post, only "5551234" is kept.
            String sResolved = (pn.getPost().length() == 0) ? pn.getPhoneNo()
                    : pn.getPhoneNo() + ";" + pn.getPost();

            log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), "Page set up macro " + pn.getPageSetUpTypeString(ePage, sCallbackNo) + " '" +
                    pn.getPageSetUp(ePage, sCallbackNo) + "' resolved to '" + sResolved + "' where pager phone is '" +
                    sPagerPhone + "' and callback is '" + sCallbackNo + "'."));

            return new Phone( getServer(), pn );
        }

        protected Phone getPhoneToCall() { return phone; }
    }

    /** place page using Syvario messaging platform */
    private class PlaceVMPPage extends CMState {
        private String sCallbackNo;

        public PlaceVMPPage( CallMan cm, String sCallbackNo ) {
            super( "PlaceVMPPage", cm );
            this.sCallbackNo = sCallbackNo;
        }

        public void start() {
            // Without u, the sender is built from the typed digits, for example "phone-5551234".
            String sFrom = (u == null) ? "phone-" + sCallbackNo : u.getName();
            // Passing this makes the VMP manager report back through handlePageResult.
            getServer().getVMPPageMan().sendPage(sFrom, ePage.getName(), Text.get("T.Alert from Syvario User"), getCallbackString(), this );
        }

        private String getCallbackString() {
            // An empty phone number is passed because only the post string, the setup with the
            // callback applied, is sent as the message text.
            PhoneNumber pn = PhoneNumber.create(ePage.getSite(), ePage, "", ePage.getPIN());
            pn.applyPageSetUp( p, sCallbackNo );
            log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), "Page set up macro " + pn.getPageSetUpTypeString(ePage, sCallbackNo) + " '" +
                    pn.getPageSetUp(ePage, sCallbackNo) + "' resolved to '" + pn.getPost() + "' where pager phone is '" +
                    sPagerPhone + "' and callback is '" + sCallbackNo + "'."));
            return pn.getPost();
        }

        public void handlePageResult( int iResult ) {
            log.info("VMP result code for page sent by " + getParty().getName() + " to " + ePage.getName() + ": " + iResult);
            promptBye( getResultPrompt(iResult) );
        }

        private Prompt getResultPrompt( int iResult ) {
            getServer().getVMPPageMan();
            // The checks run in order and the first match picks the prompt; any unmatched code
            // gives the generic VMP error.
            if (VMPPageMan.isPageSentAndDelivered(iResult)) return new AtomPrompt( "P.page_sent_and_delivered" );
            else if (VMPPageMan.isPageSent(iResult)) return new AtomPrompt( "P.page_sent" );
            else if (VMPPageMan.isRecipientUnknown(iResult)) {
                // With no pager number the target reached VMP only by e-mail, so an unknown
                // recipient is reported as having no pager number.
                if (sPagerPhone.equals( "" )) return new FatPrompt( "P.no_pager_number_for,1", ePage.getNamePrompt(getParty()) );
                else return new AtomPrompt( "P.page_vmp_recipient_unknown" );
            }
            else if (VMPPageMan.isSenderUnknown(iResult)) return new AtomPrompt( "P.page_vmp_sender_unknown" );
            else return new AtomPrompt( "P.page_vmp_error" );
        }

        // cancel on any touch-tone or hang-up
        public void handleCancel() { SendPageCMState.this.handleCancel(); }
        /**
         * Touch-call and DND events end the page attempt the same way as a hang-up.
         */
        public void handleTouchCall() { handleCancel(); }
        public void handleTouchDND() { handleCancel(); }
        public void handleHangUp() { handleCancel(); }
    }
}
