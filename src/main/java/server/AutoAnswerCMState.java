/*
 * Switches the caller's auto-answer option on or off. Every branch ends the call with a prompt.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class AutoAnswerCMState extends CMState{

	private boolean bOn;

	public AutoAnswerCMState(CallMan cm, boolean bOn){
	    super("AutoAnswer", cm);
	    this.bOn = bOn;
	}

	@Override
    public void start(){		
		// The option is changed only when it differs from the request and is not overridden; for
		// example, asking for on when it is already on just plays the "already on" prompt.
		boolean bAutoAnswer = u.isAutoAnswer();
		if (bAutoAnswer && bOn)
			promptBye("P.autoanswer_is_already_on");
		else if (!bAutoAnswer && !bOn)
			promptBye("P.autoanswer_is_already_off");
		else if (u.areOptionsOverridden(UserInfo.Options.boAutoAnswer))
			promptBye("P.no_permission_set_autoanswer");
		else{
			getUserMan().setOptions(u, UserInfo.Options.boAutoAnswer, bOn);
			promptBye(bOn ? "P.autoanswer_on" : "P.autoanswer_off");
		}
	}
}
