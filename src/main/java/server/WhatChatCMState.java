/*
 * Tells the caller which chat room they are in, or that they are in none, and both branches end
 * through promptBye.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.FatPrompt;

public class WhatChatCMState extends CMState {
    private Group g;

    public WhatChatCMState(CallMan cm) {
        super("WhatChat", cm);
        // The group is read once, at construction, so start reports it as it was then.
        this.g = u.getChatGroup();
    }

    public void start() {
        if (g == null) {
            promptBye("P.you_are_not_in_a_chat_room");
        } else {
            promptBye(new FatPrompt(
                "P.you_are_in_the_chat_room_for,1", g.getNamePrompt(getParty())
            ));
        }
    }
}
