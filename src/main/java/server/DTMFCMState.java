/*
 * Runs a spoken-digits dialog during a call and sends the digits to the call as DTMF tones. start
 * enters AskForDTMFDigits, which silently holds the call and recognizes a phone number with a
 * phone-number grammar. The result leads to ConfirmDTMFDigits: yes sends the tones and returns to
 * the call's in-progress state, and no asks for the digits again. Both inner states forward
 * cancel, hang-up, busy, link-failure and urgent events to the outer state. For most of these, the
 * outer state first unholds the call and switches to the in-progress state, then passes the event
 * to that state.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.DTMFPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DTMFCMState extends CMState {
	
	private static final Logger log = LoggerFactory.getLogger(DTMFCMState.class);
    /**
     * The call that is held while digits are collected and that receives the tones; all inner
     * states share it.
     */
    private UnicastCall c;

    public DTMFCMState(CallMan cm, UnicastCall c) {
        super("DTMF", cm);
        this.c = c;
    }

    public void start() {
        setState(new AskForDTMFDigits(cm));
    }

    /**
     * Every normal exit ends here, so the silent hold placed by AskForDTMFDigits is always undone
     * before the in-progress state takes over.
     */
    private void returnToCall() {
        c.unholdSilent(p);
        setState(c.getInProgressState(cm));
    }

    /**
     * If the call has already finished, checkPartiesDisconnected plays the goodbye prompt and
     * nothing else happens. Otherwise the call is unheld and the cancelled prompt plays before the
     * in-progress state resumes.
     */
    public void handleCancel() {
        if (checkPartiesDisconnected())
            return;
        c.unholdSilent(p);
        prompt("P.cancelled_touchtones", c.getInProgressState(cm));
    }

    /**
     * Only clears the waiting call; the digit dialog carries on in its current state.
     */
    public void handleCancelInvite() {
        log("handleCancelInvite");
        cm.setCallWaiting(null);
    }

    /**
     * Leaves DTMF mode first, then gives the event to whatever cm.getState() returns after the
     * switch, so the in-progress state handles the hang-up on an unheld call. Busy, link failure
     * and urgent follow the same order.
     */
    public void handleHangUp() {
        returnToCall();
        cm.getState().handleHangUp();
    }

    public void handleBusy() {
        returnToCall();
        cm.getState().handleBusy();
    }

    public void handleLinkFailed() {
    	log.info("handleLinkFailed");
        returnToCall();
        cm.getState().handleLinkFailed();
    }

    /**
     * The parameter shadows the field c; it is passed on unchanged to the next state's handler.
     */
    public void handleUrgent(Call c) {
        returnToCall();
        cm.getState().handleUrgent(c);
    }

    protected void log(Object o) {
    	log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), "DTMF.", o));
    }

    /**
     * Collects the digits. Each event handler simply forwards to the matching outer handler.
     */
    private class AskForDTMFDigits extends DialogCMState {
        public AskForDTMFDigits(CallMan cm) {
            super("AskForDTMFDigits", cm);
            setRecognizer(new AskForDTMFDigitsRecognizer(this));
        }

        public void start() {
            // Put the party on hold silently while the digits are collected.
            c.holdSilent(p);
            // Runs the dialog only after the hold, so the beep and recognition happen while the
            // call is held.
            super.start();
        }

        public Prompt getPrompt() {
            return new AtomPrompt("P.short_beep");
        }
        
        public void handleUrgent(Call c) {
            DTMFCMState.this.handleUrgent(c);
        }

        public void handleCancel() {
            DTMFCMState.this.handleCancel();
        }

        public void handleCancelInvite() {
            DTMFCMState.this.handleCancelInvite();
        }

        public void handleHangUp() {
            DTMFCMState.this.handleHangUp();
        }

        public void handleBusy() {
            DTMFCMState.this.handleBusy();
        }

        public void handleLinkFailed() {
            DTMFCMState.this.handleLinkFailed();
        }
        
        private class AskForDTMFDigitsRecognizer extends Recognizer {
            public AskForDTMFDigitsRecognizer(RecognizeCMState cs) {
                super(cs);
            }

            /**
             * The grammar file is written under the name DTMFTones, while getGrammarName reports
             * it as phonenumber.
             */
            public String createGrammar() {
                return PhoneNumberGrammar.writeJITFile(getParty(), u,
                                                        "DTMFTones", false);
            }

            public String getGrammarName() {
                return "phonenumber";
            }

            /**
             * Each interpretation index becomes a result whose action state confirms the parsed
             * number.
             */
            public DialogResult processResult(int iInterp) {
                return new AskForDTMFDigitsResult(this, iInterp);
            }

            private class AskForDTMFDigitsResult extends PhoneNumberResult {
                public AskForDTMFDigitsResult(AskForDTMFDigitsRecognizer d,
                                              int iInterp) {
                    super(d, iInterp);
                }

                public CMState getActionState(CallMan cm) {
                    return new ConfirmDTMFDigits(cm, getPhoneNumber());
                }

                public String toString() {
                    return "AskForDTMFDigits " + getPhoneNumber();
                }
            }
        }
    }

    /**
     * Plays the "was that" prompt followed by the number rendered as DTMF tones, then waits for
     * yes or no.
     */
    private class ConfirmDTMFDigits extends YesOrNoCMState {
        private PhoneNumber pn;

        public ConfirmDTMFDigits(CallMan cm, PhoneNumber pn) {
            super("ConfirmDTMFDigits", cm, new CatPrompt("P.was_that",
                         new DTMFPrompt(pn.toString())));
            this.pn = pn;
        }

        /**
         * The disconnect check comes first so no tones go to a finished call. The tones are sent
         * while the call is still held, and only then is the call unheld. For example, a parsed
         * number of 1234 sends the string "1234".
         */
        public void handleYes() {
            if (checkPartiesDisconnected())
                return;
            log.info("Sending tones for digits: " + pn.toString());
            sendDTMFTones(pn.toString());
            returnToCall();
        }

        /**
         * Goes back to a fresh AskForDTMFDigits, which holds the call again and beeps before
         * listening.
         */
        public void handleNo() {
            if (checkPartiesDisconnected())
                return;
            prompt("P.say_the_digits_or_cancel", new AskForDTMFDigits(cm));
        }

        public void handleUrgent(Call c) {
            DTMFCMState.this.handleUrgent(c);
        }

        public void handleCancel() {
            if (checkPartiesDisconnected())
                return;
            DTMFCMState.this.handleCancel();
        }

        public void handleCancelInvite() {
            DTMFCMState.this.handleCancelInvite();
        }

        public void handleHangUp() {
            DTMFCMState.this.handleHangUp();
        }

        public void handleBusy() {
            DTMFCMState.this.handleBusy();
        }

        public void handleLinkFailed() {
            DTMFCMState.this.handleLinkFailed();
        }
    }

    /**
     * Tones are sent only when the call is not finished and this party is active on it; otherwise
     * the request is silently dropped.
     */
    private void sendDTMFTones(String sDTMF) {
        if (!c.isFinished() && c.isActive(getParty())) {
        	log.info("Sending DTMF tones " + sDTMF);
            c.sendDTMF(sDTMF, -1);
        }
    }

    /**
     * Returns true after unholding the call and playing the goodbye prompt, so callers must stop
     * at once.
     */
    private boolean checkPartiesDisconnected() {
        if (c.isFinished()) {
            c.unholdSilent(p);
            promptBye("P.your_party_disconnected");
            return true;
        } else
            return false;
    }
}
