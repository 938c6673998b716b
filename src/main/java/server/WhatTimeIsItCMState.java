/*
 * Answers with a FatPrompt of the lead-in prompt followed by a TimeDatePrompt; cancelling plays a
 * dedicated cancellation prompt.
 */
package server;

import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TimeDatePrompt;

public class WhatTimeIsItCMState extends PromptCMState {

    public WhatTimeIsItCMState(CallMan cm) {
        super("WhatTimeIsIt", cm);
    }
    public Prompt getPrompt() {
        return new FatPrompt("P.the_time_is,1", new TimeDatePrompt());
    }
    public void handleCancel() {
        promptBye("P.cancelled_what_time_is_it");
    }

}
