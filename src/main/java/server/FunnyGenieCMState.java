/*
 * Turns the user's funny genie setting on or off as bOn asks, then ends with a prompt; nothing
 * changes when config disables the feature or the setting already matches.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class FunnyGenieCMState extends CMState {
	private boolean bOn;

	public FunnyGenieCMState(CallMan cm, boolean bOn) {
		super("FunnyGenie", cm);
		this.bOn = bOn;
	}

	public void start() {
		if (!getConfig().isFunnyGenieEnabled()) {
			promptBye("P.funny_genie_is_not_enabled");
		} else if (bOn) {
			if (u.isFunnyGenie()) {
				promptBye("P.funny_genie_already_on");
			} else {
				u.setFunnyGenie(true);
				promptBye("P.funny_genie_on");
			}
		} else {
			if (!u.isFunnyGenie()) {
				promptBye("P.funny_genie_already_off");
			} else {
				u.setFunnyGenie(false);
				promptBye("P.funny_genie_off");
			}
		}
	}
}
