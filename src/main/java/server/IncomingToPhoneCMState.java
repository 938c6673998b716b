/*
 * Presents an offered call to this party. start sends the caller name and asks for an audio port.
 * A granted port either accepts the call at once or, for auto-answer, plays an announcement and
 * accepts afterwards; either way control moves to the call's in-progress state. Refusal, DND,
 * urgent calls, link failures and cancelled invites mark the call unavailable or end it.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

public class IncomingToPhoneCMState extends CMState {
	private Call c;
	
	public IncomingToPhoneCMState(CallMan cm, Call c) {
		super("IncomingToPhone", cm);
		this.c = c;
	}
	
	@Override
	public void start() {
		// Urgent messages that are not voice messages send no caller name, except blank name
		// fields when isBlackBerry holds.
		if (c.isMessage() && !c.isVMessage() && c.isUrgent()) {
			if (u.isBlackBerry())
				cm.sendCallerName("", "", c);
		} else {
			cm.sendCallerName(getDisplayName(), c.getCaller().getName(), c);
		}
			
		// A true result from checkAllocAudioPort is handled here as an accepted port.
		if (u.checkAllocAudioPort(this, c.isAutoAnswer(u)))
			handleAudioPortAllocated(true);
	}
	
	private String getDisplayName() {
		String sCaller = c.getCaller().getDisplayName();
		// A group call adds a second display line, for example "Ann\n[Call to Sales]".
		if (c.getCalledGroup() != null)
			return sCaller + "\n" + Text.format("[Call to %1]", c.getCalledGroup().getExtName());
		
		return sCaller;
	}
	
	@Override
	public void handleAudioPortAllocated(boolean bAccepted) {
		if (!bAccepted) {
			reject();
			return;
		}
		
		if (c.isAutoAnswer(u)) {
			// Auto answer: the call is accepted once the announcement has played.
			setState(new AnnounceIncoming(cm, getAnnouncePrompt()));
		} else {
			c.accept(u);
			setState(c.getInProgressState(cm));
		}
	}
	
	private Prompt getAnnouncePrompt() {
		// Non-broadcast auto-answer calls get a 0.1 s silence for voice messages and the
		// auto-answer prompt otherwise. Every other call gets the accept prompt if it is set, and
		// zero silence if not.
		if (!c.isBroadcast() && c.isAutoAnswer(u)) {
			if (c.isVMessage())
				return new SilencePrompt(0.1);
			
			return c.getAutoAnswerPrompt(u);
		}
		if (!c.getAcceptPrompt().isEmpty())
			return new AtomPrompt(c.getAcceptPrompt());
		
		return new SilencePrompt(0.0);
	}	
	
	/**
	 * Accepts only after the announcement has played. Touch, urgent, link-failed and call events
	 * go to the outer state so they behave as before the announcement; cancel is ignored and the
	 * speaker is forced on.
	 */
	private class AnnounceIncoming extends PromptCMState {
		public AnnounceIncoming(CallMan cm, Prompt p) {
			super("AnnounceIncoming", cm, p);
		}
		
		@Override
		public void promptPlayed() {
			c.accept(u);
		}
		
		@Override
		public CMState getNextState() {
			return c.getInProgressState(cm);
		}
		
		@Override
		public void handleTouch(int iTouchCode) {
			IncomingToPhoneCMState.this.handleTouch(iTouchCode);
		}
		
		@Override
		public boolean isForceSpeaker() {
			return true;
		}
		
		@Override 
		protected void playBusy() {
			// No busy tone while announcing.
		}
		
		@Override
		public void handleCancel() {}
		
		@Override
		public void handleUrgent(Call cUrgent) {
			IncomingToPhoneCMState.this.handleUrgent(cUrgent);
		}
		
		@Override
		public void handleLinkFailed() {
			IncomingToPhoneCMState.this.handleLinkFailed();
		}
		
		@Override
		public void handleCallEvent(Call.CallEvent evt) {
			IncomingToPhoneCMState.this.handleCallEvent(evt);
		}
	
	}
	
	@Override
	public void handleUrgent(Call cUrgent) {
		c.unavailable(u, 3);
		// The current call is marked unavailable before the urgent call gets a fresh state of its
		// own.
		setState(new IncomingToPhoneCMState(cm, cUrgent));
	}
	
	@Override
	public void handleLinkFailed() {
		c.unavailable(u, 2);
		super.handleLinkFailed();
	}
	
	@Override
	public void handleTouchDND() {
		reject();
	}
	
	/**
	 * The call is marked unavailable, the caller name is cleared and the call is ended before the
	 * state goes inactive.
	 */
	private void reject() {
		c.unavailable(u, 5);
		cm.sendCallerName("");
		cm.endCall(false);
		setState(new InactiveCMState(cm));
	}
	
	@Override
	public void handleCancelInvite() {
		// With a speech port, the caller hears the party-left prompt before goodbye; without one,
		// the call ends silently.
		if (getSpeechPort() != null)
			promptForceSpeaker("P.party_left", new GoodbyeCMState(cm));
		else {
			cm.endCall(false);
			setState(new InactiveCMState(cm));
		}
	}
	
	@Override
	public void handleMerge(UnicastCall cOld, UnicastCall cNew) {
		// After a merge, later accept, unavailable and in-progress calls act on the new call.
		c = cNew;
	}

	public static final long cDefaultButtonsOnlyAcceptTimeoutMillis = 4000;
}
