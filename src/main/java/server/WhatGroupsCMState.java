/*
 * Speaks the names of the user's groups other than the everyone group, or says the user belongs to
 * none; cancelling plays its own prompt.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class WhatGroupsCMState extends PromptCMState {
    public WhatGroupsCMState(CallMan cm) {
        super("WhatGroups", cm);
    }
    public Prompt getPrompt() {
        GroupSet gs = u.getNonEveryoneGroups(); 
        // An empty set gets its own prompt rather than an empty list of names.
        if (gs.size() > 0) {
            return new FatPrompt(
                "P.you_are_a_member_of,1",
                new NamesPrompt(new EntitySet(gs), 0, getParty())
            );
        } else {
            return new AtomPrompt("P.you_are_not_a_member_of_any_group");
        }
    }
    public void handleCancel() {
        promptBye("P.cancelled_what_groups");
    }
}
