/*
 * Tells the caller where they are using the user's location prompt; cancelling ends with its own
 * prompt.
 */
package server;

import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class WhereAmICMState extends PromptCMState {

    public WhereAmICMState(CallMan cm) {
        super("WhereAmI", cm);
    }
    public Prompt getPrompt() {
        return new FatPrompt("P.you_are_near,1", u.getLocationPrompt());
    }
    public void handleCancel() {
        promptBye("P.cancelled_where_am_i");
    }

}
