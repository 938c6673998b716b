package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * State for a user in a live unicast call. It handles switching between the current call, the call
 * on hold and a waiting call, and reports who the screen should show.
 */
public class UnicastInProgressCMState extends LiveInProgressCMState {
	private final static Logger log = LoggerFactory.getLogger(UnicastInProgressCMState.class);

	private static final double dBargeInSecs = 1.0;

	public UnicastInProgressCMState(CallMan cm, UnicastCall c) {
		this("UnicastInProgress", cm, c);
	}

	public UnicastInProgressCMState(String sName, CallMan cm, UnicastCall c) {
		super(sName, cm, c);
	}

	@Override
	protected void startAudio() {
		log("startAudio");
		// Audio starts from the call's own sources before the name is refreshed, so the display
		// matches the parties now heard.
		cm.startAudioToParties(getCall().getAudioSources());
		displayName();
	}

	protected UnicastCall getCall() {
		return (UnicastCall) c;
	}

	@Override
	public String getCallStatus() {
		return Text.get("T.Call");
	}

	/**
	 * The checks run in order: a waiting call's caller wins. Next is the caller, if that is
	 * someone else and still active. Otherwise the first active party other than me is shown. If
	 * no one else is active, both names stay empty. A finished call shows the disconnected text
	 * with an empty internal name.
	 */
	@Override
	protected void displayName() {
		// The screen shows the name of the other party.
		String sDisplayName;
		String sName;
		if (isCallWaiting()) {
			sDisplayName = getCallWaiting().getCaller().getDisplayName();
			sName = getCallWaiting().getCaller().getName();
		}
		else if ((p != c.getCaller()) && getCall().isActive(c.getCaller())) {
			// I'm not the caller.
			// The caller is here.
			sDisplayName = c.getCaller().getDisplayName();
			sName = c.getCaller().getName();
		}
		else if (!c.isFinished()) {
			// Either I or someone else is the caller.
			// But the caller is not here.
			PartySet psActive = getCall().getActive();
			sDisplayName = "";
			sName = "";
			for (int i = 0; i < psActive.size(); i++) {
				if (psActive.elementAt(i) != p) {
					// Chose the first active user that isn't me.
					// We should only have one other user here, really.
					sDisplayName = psActive.elementAt(i).getDisplayName();
					sName = psActive.elementAt(i).getName();
					break;
				}
			}
		}
		else {
			sDisplayName = Text.get("T.PARTY DISCONNECTED");
			sName = "";
		}
		log("displayName. Displayed name: " + sDisplayName + " Internal name: " + sName);
		cm.sendCallerName(sDisplayName, sName, c);
	}

	/**
	 * Double-touch detection runs only when the current call is not on hold, no phone is in use
	 * and the call has a phone party; every other case acts on the first touch.
	 */
	@Override
	public void handleTouchDND() {
		// If the current call is on hold, switch immediately.
		// If the user is on the phone, don't wait for double-touch.
		// Double-touch is only checked when the call has a phone party.
		if ((getCallOnHold() != c) && (getPhone() == null) && ((UnicastCall) c).hasPhoneParty())
			setState(new CheckForDoubleTouch(cm, (UnicastCall) c));
		else
			handleTouchDNDX();
	}

	/**
	 * Waits briefly after a touch. A second touch opens DTMF entry; otherwise the timeout runs the
	 * normal single-touch action.
	 */
	private class CheckForDoubleTouch extends UnicastInProgressCMState {
		class TimeoutEvent extends Q.Event {
			@Override
			public void log() {
			}

			@Override
			public void dispatch() {
				// The timeout is not cancelled when this state is left, so a stale event must
				// check isDead() before acting.
				if (!isDead())
					handleTouchDNDX();
			}
		}

		public CheckForDoubleTouch(CallMan cm, UnicastCall c) {
			super(cm, c);
		}

		// override
		@Override
		public void start() {
			// Replaces the inherited start entirely; it only arms the timeout.
			getServer().post(600, new TimeoutEvent());
		}

		// override
		@Override
		public void handleTouchDND() {
			setState(new DTMFCMState(cm, (UnicastCall) c));
		}
	}

	/**
	 * Touch handling has three branches: the current call is the held one, another call is held,
	 * or nothing is held.
	 */
	public void handleTouchDNDX() {
		// Switch calls.
		log("handleTouchDND");
		LiveCall cOnHold = getCallOnHold();
		LiveCall cCallWaiting = getCallWaiting();
		if (cOnHold == c) {
			// Rejoining call on hold.
			setCallOnHold(null);
			// Hold is cleared before this check, so a finished held call is dropped whether or not
			// it is rejoined.
			if (c.isFinished())
				// Call on hold is finished. Don't actually rejoin the call on hold.
				promptBye("P.party_on_hold_disconnected");
			else {
				c.unhold(p);
				if (c.isEveryoneElseHolding())
					// Everyone else is on hold, which means no one is left except me
					prompt("P.please_hold");
				else
					// Someone is still there
					prompt("P.rejoining_call_on_hold");
			}
		}
		else if (cOnHold != null) {
			// A finished held call is forgotten and the current call keeps going.
			if (cOnHold.isFinished()) {
				// The call on hold has finished, so there is nothing to rejoin.
				setCallOnHold(null);
				prompt("P.party_on_hold_disconnected");
			}
			else {
				// Switching to another call.
				c.hold(p);
				// The current call is already held here. In the merge branch the call on hold is
				// left unchanged, so AskToMerge captures that call as its cOnHold.
				if (cOnHold.isBroadcast()) {
					// Confirm the switch by prompting for the new call.
					setCallOnHold(c);
					cOnHold.unhold(p);
					if (cOnHold.isEveryoneElseHolding())
						// Everyone else on the broadcast is holding.
						prompt(new CatPrompt("P.switching_to_other_call", "P.please_hold"),
								cOnHold.getInProgressState(cm));
					else
						// Go ahead and start the audio.
						prompt("P.switching_to_other_call", cOnHold.getInProgressState(cm));
				}
				else {
					// Asking to merge both calls.
					// Current call will be on hold until we hear the response.
					setState(new AskToMerge(cm));
				}
			}
		}
		else {
			// Two-way call. Not already on hold.
			if (cCallWaiting != null) {
				// Reject the waiting call.
				rejectCallWaiting();
			}
			else {
				// Put the current call on hold.
				c.hold(p);
				// With no waiting call and nothing held, a touch simply holds the current call.
				setCallOnHold(c);
				prompt("P.holding");
			}
		}
	}

	@Override
	public void handleChangedIPAddr(InetAddress ipAddrOld) {
		log("handleChangedIPAddr. ipAddrOld=" + ipAddrOld.getHostAddress());
		getCall().changedIPAddr(u, ipAddrOld);
	}

	@Override
	public void handleOtherJoined(Party pOther) {
		log("handleOtherJoined. pOther=", pOther);
		// Play a beep so the user knows someone joined.
		prompt("P.new_party");
	}

	@Override
	public void handleOtherDisconnected(Party pOther) {
		log("handleOtherDisconnected. pOther=", pOther);
		// Play a sound so the user knows someone left.
		prompt("P.party_left");
	}

	// override
	@Override
	public void handleOtherHolds(Party pOther) {
		log("handleOtherHolds. pOther=", pOther);
		// When nobody else is left talking, "please hold" plays; otherwise a holding party sounds
		// like one who left.
		if (c.isEveryoneElseHolding())
			prompt("P.please_hold");
		else
			prompt("P.party_left");
	}

	// override
	@Override
	public void handleOtherUnholds(Party pOther) {
		log("handleOtherUnholds. pOther=", pOther);
		prompt("P.new_party");
	}

	// override
	@Override
	public void handleOtherUnavailable(Entity eOther, int iReason) {
		log("handleOtherUnavailable. eOther=", eOther, "iReason=" + iReason);
		prompt(new FatPrompt("1,P.could_not_join", eOther.getNamePrompt(getParty())));
	}

	@Override
	public void handleAllOthersUnavailable() {
		log("handleAllOthersUnavailable");
		// Everyone being unavailable is handled the same way as everyone disconnecting.
		handleAllOthersDisconnected(false);
	}

	// override
	@Override
	public void handleMerge(UnicastCall cOld, UnicastCall cNew) {
		log("handleMerge. cOld=", cOld, " cNew= ", cNew);
		if (getCallOnHold() == cOld) {
			if (cNew.isHolder(p))
				setCallOnHold(cNew);
			else
				// I'm not holding the merged call.
				setCallOnHold(null);
		}
		// Also covers a merge where the held call was already the merged one.
		if (getCallOnHold() == cNew && !cNew.isHolder(p))
			setCallOnHold(null);
		if (getCallWaiting() == cOld)
			setCallWaiting(cNew);
		if (c == cOld)
			c = cNew;
		if (!getCall().isHolder(p))
			prompt("P.new_party");
	}

	/**
	 * Plays the transfer prompt, then moves to the placement state. Cancelling clears the call
	 * waiting instead of placing.
	 */
	private class ToPlace extends PlayPromptCMState {
		public ToPlace(CallMan cm, Prompt p, CMState csNext) {
			super("ToPlace", cm, csNext, p);
		}

		// override
		@Override
		public void handleCallEvent(Call.CallEvent e) {
			if (e.getType() == 15)
				handleCancelInvite();
			else
				super.handleCallEvent(e);
		}

		// override
		@Override
		public void handleCancelInvite() {
			UnicastInProgressCMState.this.log("cancelInvite");
			cm.setCallWaiting(null);
		}
	}

	// override
	@Override
	public void handleTransfer(Entity eTransfer) {
		log("handleTransfer. eTransfer=", eTransfer);
		CMState csNext;
		// Phones get a phone placement state; any other entity is placed as a normal call.
		if (eTransfer.isPhone())
			csNext = new PlacePhoneCMState(cm, (Phone) eTransfer);
		else
			csNext = new PlaceCMState(cm, eTransfer, false);
		FatPrompt pr = new FatPrompt("P.transferring_to,1", eTransfer.getNamePrompt(getParty(), 1));
		setState(new ToPlace(cm, pr, csNext));
	}

	// override
	@Override
	public void handleOtherChangedIPAddr(User uOther, InetAddress ipAddrOld) {
		log("handleOtherChangedIPAddr. uOther=", uOther, " ipAddrOld= " + ipAddrOld);
		// Some other user changed his IP addr.
		// Change this callman's user object.
		cm.changeIPAddr(uOther, ipAddrOld);
	}

	@Override
	public void handleFirstPing() {
		// Both switches must allow preservation; phone clients also need the phone-client switch.
		if (!getConfig().isPreserveCalls()) {
			// Preservation of calls is turned off
			// Do not try to re-institute the call.
			return;
		}

		if (u.isPhoneClient() && !getConfig().isPreservePhoneClientCalls()) {
			// Preservation of calls for the phone client is turned off
			// Do not try to re-institute the call.
			return;
		}

		// This user was on a live call.
		// Let's see if we should re-institute it.
		cm.sendHoldStatus();
		// Hold status is sent before any prompt, so the device knows its hold state when it
		// reconnects.
		if (getCallOnHold() == c)
			// I was holding this call.
			prompt("P.holding");
		else if (c.isEveryoneElseHolding())
			// I was not holding the call, but everyone else was holding.
			prompt("P.please_hold");
		else {
			// I'm on a live call, and we're all talking.
			// Preserve this call.
			log.info("Reconnecting call");
			if (u.isPhoneClient()) {
				// A phone client is reconnected only after its own call is ended and the prompt
				// has played.
				setState(new ReconnectPhoneClient(cm, c.getInProgressState(cm)));
			}
			else {
				prompt("P.new_party");
				// Other clients reconnect right away, without waiting for the prompt to finish.
				getCall().reconnect(getParty());
			}
		}
	}

	@Override
	public boolean isReconnectState() {
		return true;
	}

	/**
	 * Ends the phone client's call, plays the join prompt, then reconnects the outer state's call.
	 */
	private class ReconnectPhoneClient extends PlayPromptCMState {

		public ReconnectPhoneClient(CallMan cm, CMState csNext) {
			super("ReconnectPhoneClient", cm, csNext, "P.new_party");
		}

		// override
		@Override
		public void start() {
			// End the call on the phone client before reconnecting it.
			((PhoneClientSignalMan) u.getSignalMan()).endCall();
			// The client's call is ended before the prompt starts.
			super.start();
		}

		// override
		@Override
		public void handleFirstPing() {
			// Do not do anything here.
		}

		// override
		@Override
		public void promptPlayed() {
			// Uses the outer state's call, so a merge handled meanwhile is reflected.
			UnicastInProgressCMState.this.getCall().reconnect(getParty());
		}

		// override
		@Override
		public boolean isReconnectState() {
			return true;
		}
	}

	// override
	@Override
	public void handleDTMF(char chDTMF) {
		// DTMF is forwarded only while the current call is not on hold, and only from phone
		// clients or phones.
		if (getCallOnHold() != c)
			// We're not on hold. Only phone clients and phones send the DTMF tone.
			if (getParty().isPhoneClient() || getParty().isPhone()) {
				log.info("Sending DTMF tone " + chDTMF);
				getCall().sendDTMF("" + chDTMF, -1);
			}
	}

	/*****************************************************************
	 * Class AskToMerge
	 *****************************************************************/

	private class AskToMerge extends YesOrNoCMState {
		/**
		 * Captured once when the question starts; later changes to the call on hold do not update
		 * it.
		 */
		private LiveCall cOnHold = getCallOnHold();

		public AskToMerge(CallMan cm) {
			super("AskToMerge", cm, "P.ask_merge_calls");
			log("AskToMerge");
		}

		// override
		@Override
		public void handleYes() {
			log("handleYes");
			if (checkPartiesDisconnected())
				return;

			UnicastCall c2 = (UnicastCall) cOnHold;
			// On success the held call becomes the current, merged call and nothing stays held. On
			// failure the calls are swapped.
			if (c2.merge(p, UnicastInProgressCMState.this.getCall())) {
				c = cOnHold;
				setCallOnHold(null);
				prompt("P.conferencing");
			}
			else {
				// Put the current call on hold and switch to the call on hold.
				setCallOnHold(c);
				c = c2;
				c.unhold(p);
				prompt(new CatPrompt("P.cannot_conference", "P.switching_to_other_call"), c.getInProgressState(cm));
			}
		}

		// override
		@Override
		public void handleNo() {
			log("handleNo");
			if (checkPartiesDisconnected())
				return;
			// Declining swaps the calls: the current call is held and the previously held one
			// resumes.
			setCallOnHold(c); // put current call on hold
			c = cOnHold;
			c.unhold(p);
			if (c.isEveryoneElseHolding())
				// Everyone else is on hold, which means no one is left except me
				prompt(new CatPrompt("P.switching_to_other_call", "P.please_hold"));
			else
				// Someone is still there
				prompt("P.switching_to_other_call");
		}

		// override
		@Override
		public void handleCancel() {
			log("handleCancel");
			if (checkPartiesDisconnected())
				return;
			// Cancelling resumes the current call, which was held when the question started.
			c.unhold(p);
			if (c.isEveryoneElseHolding())
				// Everyone else is on hold, which means no one is left except me
				prompt(new CatPrompt("P.rejoining_call_on_hold", "P.please_hold"));
			else
				// Someone is still there
				prompt("P.rejoining_call_on_hold");
		}

		// override
		@Override
		public void handleLinkFailed() {
			log("handleLinkFailed");
			UnicastInProgressCMState.this.handleLinkFailed();
		}

		// override
		@Override
		public void handleMerge(UnicastCall cOld, UnicastCall cNew) {
			// Merges during the question go to the outer state so the hold and waiting references
			// stay in step.
			UnicastInProgressCMState.this.handleMerge(cOld, cNew);
		}

		// override
		@Override
		public void handleOtherUnholds(Party pOther) {
			// Others unholding is only logged here; no join sound interrupts the question.
			log("handleOtherUnholds. pOther=", pOther);
		}

		/**
		 * Returns true when it has already handled the outcome. If both calls ended, it says
		 * goodbye; if one ended, it resumes the one left.
		 */
		private boolean checkPartiesDisconnected() {
			if (c.isFinished() || cOnHold.isFinished()) {
				// One of the other parties disconnected while we were asking about the merge.
				setCallOnHold(null);
				if (c.isFinished() && cOnHold.isFinished())
					promptBye("P.parties_on_hold_disconnected");
				else {
					if (c.isFinished())
						// The current call is finished; switch to the call on hold.
						c = cOnHold;
					c.unhold(p);
					prompt("P.party_on_hold_disconnected");
				}
				return true;
			}
			return false;
		}

		/**
		 * Routes to the outer state's prompt, not an inherited method of the same name.
		 */
		private void prompt(String sPrompt) {
			UnicastInProgressCMState.this.prompt(sPrompt);
		}

		private void prompt(Prompt p) {
			UnicastInProgressCMState.this.prompt(p);
		}
	}
}
