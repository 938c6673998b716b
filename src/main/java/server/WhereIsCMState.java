/*
 * Tells the caller where a named user is, or why that user cannot be placed. The outer state
 * stores the name and start hands off to the inner WhereIs state, which resolves it to a User and
 * picks the prompt.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class WhereIsCMState extends CMState {

    private String sName;

    public WhereIsCMState(CallMan cm, String sName) {
        super("WhereIs", cm);
        this.sName = sName;
    }
    public void start() {
        setState(new WhereIs(cm));
    }

    private class WhereIs extends PromptCMState {

        private User uToFind;

        public WhereIs(CallMan cm) {
            super("WhereIs", cm);
            // The lookup runs when start builds this state; the entity must be a User, or the cast
            // throws.
            this.uToFind = (User)getEntity(sName);
        }

        public Prompt getPrompt() {
            Prompt pToFind = uToFind.getNamePrompt(getParty());
            // Checks run in order: a null MAC means not logged in; if not locateable, connected
            // gives cannot locate and otherwise not online; locateable but not connected, or with
            // a null AP MAC, is not online; only then is the location spoken.
            if (uToFind.getMACAddr().isNull()) {
                return new FatPrompt(
                    "1,P.is_not_logged_in", pToFind
                );
            } else if (!uToFind.isLocateable()) {
                if (uToFind.isConnected()) {
                    return new FatPrompt(
                        "P.cannot_locate,1", pToFind
                    );
                } else {
                    return new FatPrompt(
                        "1,P.is_not_online", pToFind
                    );
                }
            } else if (!uToFind.isConnected() || uToFind.getAPMACAddr().isNull()) {
                return new FatPrompt(
                    "1,P.is_not_online", pToFind
                );
            } else {
                return new FatPrompt(
                    "1,P.is_near,2", pToFind, uToFind.getLocationPrompt(getParty())
                );
            }
        }
        public void handleCancel() {
            promptBye("P.cancelled_locate");
        }
        
    }
    
}
