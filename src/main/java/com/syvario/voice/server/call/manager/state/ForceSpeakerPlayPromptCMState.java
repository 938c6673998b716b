package com.syvario.voice.server.call.manager.state;

import com.syvario.voice.server.prompt.Prompt;

import server.CallMan;
import server.PlayPromptCMState;

/**
 * CallMan state for forcing audio to speaker
 */
class ForceSpeakerPlayPromptCMState extends PlayPromptCMState {
	public ForceSpeakerPlayPromptCMState(String sName, CallMan cm, CMState csNext, Prompt p) {
		super(sName, cm, csNext, p);
	}

	/**
	 * Do we need to force audio to speaker?
	 */
	@Override
	public boolean isForceSpeaker() {
		// Always true, so every prompt played through this state goes to the speaker.
		return true;
	}
}
