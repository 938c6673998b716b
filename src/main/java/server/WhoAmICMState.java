/*
 * Speaks the user's own spoken name through a TTSPrompt; cancelling plays the who-am-I
 * cancellation prompt.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

public class WhoAmICMState extends PromptCMState {

    public WhoAmICMState(CallMan cm) {
        super("WhoAmI", cm);
    }
    public Prompt getPrompt() {
        return new TTSPrompt(u.getSpokenName());
    }
    public void handleCancel() {
        promptBye("P.cancelled_who_am_i");
    }

}
