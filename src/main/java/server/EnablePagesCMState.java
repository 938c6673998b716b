/*
 * Handles a caller's request to turn page delivery on or off. If the boEnablePages option already
 * matches the request, it says goodbye with an "already" prompt. Otherwise it changes the option
 * through the user manager and confirms.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class EnablePagesCMState extends CMState {

	private boolean bEnable;
	
 public EnablePagesCMState(CallMan cmNew, boolean bEnableNew) {
 	super("EnablePages", cmNew);
 	bEnable = bEnableNew;
 	}
 
 public void start() {
 	if (bEnable && u.hasOptions(UserInfo.Options.boEnablePages))
 		promptBye("P.pages_are_already_enabled");
  else if (!bEnable && !u.hasOptions(UserInfo.Options.boEnablePages))
		promptBye("P.pages_are_already_disabled");
	else {
		getUserMan().setOptions(u, UserInfo.Options.boEnablePages, bEnable);
		promptBye(bEnable ? "P.enabling_pages" : "P.disabling_pages");
		}
 	}
 	
 }
