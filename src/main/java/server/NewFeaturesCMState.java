/*
 * Call-manager state that plays the new-features announcement only when the record it is given is
 * this state's own user u, and otherwise goes straight to csNext. The announcement runs in an
 * inner prompt state that continues to csNext. That inner state forwards cancel, link failure and
 * urgent calls to the outer state, so both share one handling: cancel plays a cancellation message
 * before csNext, and an urgent call switches to incoming-call handling.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class NewFeaturesCMState extends CMState {

    public NewFeaturesCMState(CallMan cm, String sName, CMState csNext) {
        // Looks up the record by name in the call manager's state; the cast requires that entity
        // to be a User.
        this(cm, sName, (User)cm.getState().getEntity(sName), csNext);
    }

    public NewFeaturesCMState(CallMan cm, String sName, User uRecord, CMState csNext) {
        super("NewFeaturesAnnounce", cm);
        this.uRecord = uRecord;
        // Reference comparison with the inherited user u, made once at construction.
        bThisUser = (uRecord == u);
        this.sName = sName;
        this.csNext = csNext;
    }

    public void start() {
    	// For any other user, start goes straight on to csNext.
    	if (bThisUser)
    		setState(new NewFeaturesAnnounce(cm));
    	else
    		setState(csNext);
    }

    public void handleCancel() {
        prompt("P.cancelled_message", csNext);
    }

    public void handleUrgent(Call c) {
    	setState(new IncomingCMState(cm, c));
    }

 	public void handleLinkFailed() {
 		super.handleLinkFailed();
 	}

    private class NewFeaturesAnnounce extends PromptCMState {
        public NewFeaturesAnnounce(CallMan cm) {
            super("NewFeaturesAnnounce", cm);
        }

        public Prompt getPrompt() {
            return new AtomPrompt("P.new_features");
        }

        public CMState getNextState() {
            return NewFeaturesCMState.this.csNext;
        }

        /**
         * Key presses are ignored while the announcement plays.
         */
        public void handleTouchCall() {}

        public void handleCancel() {
            NewFeaturesCMState.this.handleCancel();
        }

        public void handleLinkFailed() {
            NewFeaturesCMState.this.handleLinkFailed();
        }

        public void handleUrgent(Call c) {
            NewFeaturesCMState.this.handleUrgent(c);
        }
    }

    private User uRecord;
    private boolean bThisUser;
    private String sName;
    private CMState csNext;
}
