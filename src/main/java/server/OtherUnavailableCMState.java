/*
 * Decides what a caller hears and may do when the party they asked for cannot be reached. When no
 * single other party is given, start first follows the called entity's forwarding chain to a user
 * or phone number. Otherwise it looks for a pageable group reachable by forwarding, then for the
 * other party's own pager, and falls back to offering a message unless every other party is an
 * empty group. The inner states form the dialogue that follows: an optional greeting, a pager or
 * no-pager prompt, then yes/no questions leading to a page, a message, another party or goodbye.
 * Each inner state reads the outer fields and hands cancel and urgent-call events back to the
 * outer handlers.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FixedAtomPrompt;
import com.syvario.voice.server.prompt.NullPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OtherUnavailableCMState extends CMState {
	private final static Logger log = LoggerFactory.getLogger(OtherUnavailableCMState.class);

	private EntitySet esOthers;
	private Entity eOther;
	private int iReason;
	private boolean bOmitPrompt;
	private Call c;

	public OtherUnavailableCMState(CallMan cm, EntitySet esOthers, Entity eOther,
			int iReason, boolean bOmitPrompt, Call c) {
		super("OtherUnavailable", cm);
		this.esOthers = esOthers;
		this.eOther = eOther;
		this.iReason = iReason;
		this.bOmitPrompt = bOmitPrompt;
		this.c = c;
	}

	public void start() {
		if (eOther == null) {
			// The forwarding lookup is tried only when there is no specific other party, so a
			// forward to a user or phone number wins over every pager and message path.
			ForwardEntity fe = new ForwardEntity(c.getCalledEntity());
			CMState cmsForward = fe.getForwardCMState();
			if (cmsForward != null) {
				setState(cmsForward);
				return;
			}
		}
		ForwardEntity fe = new ForwardEntity(eOther);
		// A pageable group is returned on the first step when eOther itself is one. So the
		// pageable branch below only sees pageable entities that are not groups, and
		// CheckVMPPageable's cast to User relies on that.
		Group gForward = fe.getForwardToPagerGroup(eOther);
		if (gForward != null)
			setState(new SendPageCMState(cm, gForward.getName()));
		else if (eOther != null && eOther.isPageable())
			setState(new CheckVMPPageable(cm));
		else if (checkEmptyGroups()) // proceed only if not all others are empty groups.
			checkGreeting(new OtherUnavailableNoPager(cm));
	}

	/**
	 * Attempts to find a forward through forwarding entities    
	 */
	private class ForwardEntity {
		/**
		 * Each instance keeps its own visited set. The two lookups in start therefore do not share
		 * visits.
		 */
		Entity eForwardEntity;
		EntitySet esVisited;

		ForwardEntity(Entity e) {
			eForwardEntity = e;
			esVisited = new EntitySet();
		}

		private Entity getForwardToPagerGroup() {
			return getForwardToPagerGroup(eForwardEntity);
		}

		/**
		 * Walks forwarding names until the first pageable group. The visited check breaks cycles:
		 * for A forwarding to B and B back to A, A is found in the set on the second visit and
		 * null is returned.
		 */
		private Group getForwardToPagerGroup(Entity e) {
			if (e == null)
				return null;
			else if (e.isGroup() && e.isPageable())
				return (Group) e;
			else if (esVisited.contains(e))
				return null;

			esVisited.add(e);
			String sName = e.getForwardingName();
			return sName == null ? null : getForwardToPagerGroup(getEntity(sName));
		}

		private boolean checkVisited(Entity e) {
			if (esVisited.contains(e))
				return true;

			esVisited.add(e);
			return false;
		}

		private CMState getForwardCMState() {
			if (eForwardEntity == null)
				return null;

			return getForwardCMState(eForwardEntity);
		}

		/**
		 * Ends at the first user named in the chain, or at the phone number of the first
		 * forwarding entity that has no forwarding name. If A names B, and B is not forwarding,
		 * the recursion returns null at B without trying A's number.
		 */
		private CMState getForwardCMState(Entity e) {
			if (e == null)
				return null;

			if (checkVisited(e))
				return null;

			if (!e.isForwarding())
				return null;

			String sName = e.getForwardingName();
			PhoneNumber p = e.getForwardingNo(c.getCaller());

			if (sName != null) {
				Entity eForward = getEntity(sName);

				if (eForward != null && eForward.isUser()) {
					log.info("Forwarding to user: " + sName);
					return new PlaceCMState(cm, eForward, c.isUrgent());
				} else
					return getForwardCMState(getEntity(sName));
			}

			if (p != null)
				log.info("Forwarding to phone: " + p.sPhoneNo);

			return p != null ? new PlacePhoneCMState(cm, p) : null;
		}
	}

	private class CheckVMPPageable extends CMState {
		public CheckVMPPageable(CallMan cm) {
			super("CheckVMPPageable", cm);
		}

		public void start() {
			User uOther = (User) eOther;
			String sPager = uOther.getPagerPhone();
			// A pager number that is set and is not a VMP pager phone is enough to offer paging.
			// Otherwise the gateway is asked, and its answer arrives later in
			// handleCheckPageableResult. Without a registered gateway, no pager is offered.
			VMPPageMan pm = getServer().getVMPPageMan();

			if (!sPager.equals("") && !VMPPageMan.isVMPPagerPhone(sPager))
				checkGreeting(new OtherUnavailablePager(cm));
			else if (pm.isGatewayRegistered())
				pm.checkPageable(uOther.getName(), this);
			else
				checkGreeting(new OtherUnavailableNoPager(cm));
		}

		public void handleCheckPageableResult(boolean bPageable) {
			if (bPageable)
				checkGreeting(new OtherUnavailablePager(cm));
			else
				checkGreeting(new OtherUnavailableNoPager(cm));
		}

		public void handleCancel() {
			OtherUnavailableCMState.this.handleCancel();
		}

		public void handleUrgent(Call c) {
			OtherUnavailableCMState.this.handleUrgent(c);
		}

		/**
		 * Touching call or DND, or hanging up, while the pageable check is pending is treated as a
		 * cancel.
		 */
		public void handleTouchCall() {
			handleCancel();
		}

		public void handleTouchDND() {
			handleCancel();
		}

		public void handleHangUp() {
			handleCancel();
		}
	}

	/**
	 * Returns true as soon as one entry is a non-group or a group with members. An empty esOthers
	 * skips the loop, so it counts as all empty: it reports Unavailable and says goodbye.
	 */
	private boolean checkEmptyGroups() {
		for (int i = 0; i < esOthers.size(); i++) {
			Entity e = esOthers.elementAt(i);

			if (!e.isGroup() || !((Group) e).isEmpty())
				return true;
		}

		report("Unavailable");
		promptBye("P.all_others_unavailable");
		return false;
	}

	public void handleCancel() {
		report("Cancelled");
		promptBye("P.cancelled_call");
	}

	public void handleUrgent(Call cUrgent) {
		setState(new IncomingCMState(cm, cUrgent));
	}

	/**
	 * Wraps the next state in a greeting when eOther has one, so the greeting plays first and then
	 * control passes to csNext.
	 */
	private void checkGreeting(CMState csNext) {
		if (eOther != null && eOther.isGreeting())
			setState(new PlayGreeting(cm, csNext));
		else
			setState(csNext);
	}

	private class PlayGreeting extends PromptCMState {
		public PlayGreeting(CallMan cm, CMState csNext) {
			super("PlayGreeting", cm, csNext, eOther.getGreetingPrompt());
		}

		public void handleCancel() {
			// Cancelling the greeting skips to the following state instead of ending the call.
			setState(csNext);
		}
	}

	private class OtherUnavailableNoPager extends YesOrNoCMState {
		public OtherUnavailableNoPager(CallMan cm) {
			super("OtherUnavailableNoPager", cm, (Prompt) null);
		}

		public Prompt getPrompt() {
			// The unavailability message is prepended to the question each time the prompt is
			// built, and the whole is handed to EscalatingPrompt with the question key.
			CatPrompt p = new CatPrompt();

			p.add(getUnavailablePrompt());
			p.add(new FixedAtomPrompt("P.care_to_leave_a_message"));

			return new EscalatingPrompt(p, "P.care_to_leave_a_message");
		}

		public void handleYes() {
			report("LeaveMessage");
			setState(new SendMessageCMState(cm, esOthers, false, false, iReason == 5));
		}

		public void handleNo() {
			// Only when p is neither a user nor on phone access is the caller offered another
			// party. In every other case the call ends.
			if (p.isUser() || isPhoneAccess()) {
				report("Unavailable");
				setState(new GoodbyeCMState(cm));
			} else
				setState(new AskForSomeoneElse(cm));
		}

		public void handleCancel() {
			OtherUnavailableCMState.this.handleCancel();
		}

		public void handleUrgent(Call c) {
			OtherUnavailableCMState.this.handleUrgent(c);
		}

		/**
		 * Hold changes of the other party are only logged here; the state does not change.
		 */
		public void handleOtherHolds(Party pOther) {
			log(LoggingUtils
					.makeLogLineFirstElementFormat("handleOtherHolds. pOther=", pOther));
		}

		public void handleOtherUnholds(Party pOther) {
			log(LoggingUtils
					.makeLogLineFirstElementFormat("handleOtherUnholds. pOther=", pOther));
		}
	}

	private class OtherUnavailablePager extends PromptCMState {
		public OtherUnavailablePager(CallMan cm) {
			super("OtherUnavailablePager", cm);
		}

		public Prompt getPrompt() {
			CatPrompt p = new CatPrompt();

			p.add(getUnavailablePrompt());
			// The page question is added only when a specific party exists; otherwise only the
			// unavailability message plays.
			if (eOther != null)
				p.add(new AtomPrompt("P.care_to_send_a_page"));

			return p;
		}

		// Ignore asynchronous clicks on the call button
		public void handleTouchCall() {
		}

		public void handleTouchDND() {
		}

		/**
		 * Called by PromptCMState after the prompt, so the yes/no page question follows the spoken
		 * message.
		 */
		public CMState getNextState() {
			return new AskToSendPage(cm);
		}

		public void handleOtherHolds(Party pOther) {
			OtherUnavailableCMState.log.info(LoggingUtils.makeLogLineFirstElementFormat(pOther,
					"OtherUnavailablePager.", "handleOtherHolds. pOther=", pOther));
		}

		public void handleOtherUnholds(Party pOther) {
			OtherUnavailableCMState.log.info(LoggingUtils.makeLogLineFirstElementFormat(pOther,
					"OtherUnavailablePager.", "handleOtherUnholds. pOther=", pOther));
		}

		private class AskToSendPage extends YesOrNoCMState {
			public AskToSendPage(CallMan cm) {
				// The question was already spoken in the preceding prompt, so only a short silence
				// is used as this state's prompt.
				super("AskToSendPage", cm, new SilencePrompt(0.1));
			}

			public void handleYes() {
				report("SendPage");
				setState(new SendPageCMState(cm, eOther.getName()));
			}

			public void handleNo() {
				// ordinary users and groups can still take a message
				if ((eOther.isUser()) && ((User) eOther).isOrdinary()
						|| (eOther.isGroup()))
					setState(new AskToLeaveMessage(cm));
				else if (p.isUser() || isPhoneAccess()) {
					report("Unavailable");
					setState(new GoodbyeCMState(cm));
				} else
					setState(new AskForSomeoneElse(cm));
			}

			public void handleCancel() {
				OtherUnavailableCMState.this.handleCancel();
			}

			public void handleUrgent(Call c) {
				OtherUnavailableCMState.this.handleUrgent(c);
			}
		}

		private class AskToLeaveMessage extends YesOrNoCMState {
			public AskToLeaveMessage(CallMan cm) {
				super("AskToLeaveMessage", cm,
						new FixedAtomPrompt("P.care_to_leave_a_message"));
			}

			public void handleYes() {
				report("LeaveMessage");
				setState(new SendMessageCMState(cm, esOthers, false, false, iReason == 5));
			}

			public void handleNo() {
				if (p.isUser() || isPhoneAccess()) {
					report("Unavailable");
					setState(new GoodbyeCMState(cm));
				} else
					setState(new AskForSomeoneElse(cm));
			}

			public void handleCancel() {
				OtherUnavailableCMState.this.handleCancel();
			}

			public void handleUrgent(Call c) {
				OtherUnavailableCMState.this.handleUrgent(c);
			}
		}
	}

	private class AskForSomeoneElse extends YesOrNoCMState {
		public AskForSomeoneElse(CallMan cm) {
			super("AskForSomeoneElse", cm, "P.want_to_try_someone_else");
		}

		public void handleYes() {
			report("AskForSomeoneElse");
			setState(new IncomingPhoneCMState(cm, false));
		}

		public void handleNo() {
			report("Unavailable");
			setState(new GoodbyeCMState(cm));
		}

		public void handleCancel() {
			OtherUnavailableCMState.this.handleCancel();
		}

		public void handleUrgent(Call c) {
			OtherUnavailableCMState.this.handleUrgent(c);
		}
	}

	/**
	 * A greeting, or the bOmitPrompt flag, yields an empty prompt so nothing is said twice. A
	 * group or a missing party gets the all-unavailable message, and a single party gets a short
	 * silence followed by the reason.
	 */
	private Prompt getUnavailablePrompt() {
		if (eOther == null)
			return new AtomPrompt("P.all_others_unavailable");
		else if (bOmitPrompt || eOther.isGreeting())
			return new NullPrompt();
		else if (eOther.isGroup())
			return new AtomPrompt("P.all_others_unavailable");
		else
			return new CatPrompt(new SilencePrompt(0.2),
					getUnavailabilityReasonPrompt());
	}

	/**
	 * With reasons disabled in config, every code gives the generic message. Otherwise, for
	 * example, iReason 6 plays the busy message like 3, and 5 or any unlisted code plays the
	 * generic one.
	 */
	private Prompt getUnavailabilityReasonPrompt() {
		Prompt pOther = eOther.getNamePrompt(getParty(), 1);

		if (!getConfig().isUnavailabilityReason())
			return new FatPrompt("P.sorry,1,P.is_not_available", pOther);

		switch (iReason) {
		case 1: /* Not logged in */
			return new FatPrompt("P.sorry,1,P.is_not_logged_in", pOther);
		case 2: /* Not online */
			return new FatPrompt("P.sorry,1,P.is_not_online", pOther);
		case 3: /* Busy */
		case 6:
			return new FatPrompt("P.sorry,1,P.is_busy", pOther);
		default:
			return new FatPrompt("P.sorry,1,P.is_not_available", pOther);
		}
	}

	/**
	 * Nothing is logged when there is no call.
	 */
	private void report(String sAction) {
		if (c != null)
			ReportLog.log("Call", c.getSessionNo(), getParty(), sAction);
	}
}
