/*
 * Runs a phone caller through logging their device in as a named user, as a chain of call-manager
 * states where each state's start or callback picks the next one. After a greeting and a
 * permission check, Unified Client devices are refused; other callers say or spell a name, and
 * some must pass a repeat-after-me check. Then the active-user, badge-assigned and license checks
 * run, followed by the login and a series of reminders that ends in goodbye. The outer fields
 * uLog, sName and bIsVoiceprint are filled in by WhoIsThis.getNextState, so every later state
 * depends on that step having run first.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.GoodDayPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class AssignBadgeCMState extends CMState {
	private User uLog;
	private String sName;
	private boolean bIsVoiceprint; // is user voiceprint enrolled?
	private boolean bAutoLogin;
	private long cAutoLoginTimeoutMillis;
	private UserMan um;

	private static final long cDefaultAutoLoginTimeoutMillis = 25000;

	public AssignBadgeCMState(CallMan cm, boolean bAutoLogin) {
		super("AssignBadge", cm);
		this.bAutoLogin = bAutoLogin;
		// The 25-second constant is handed to the config lookup as its default; the value is read
		// once, when the state is built.
		cAutoLoginTimeoutMillis = getConfig().getAutoLoginTimeout(cDefaultAutoLoginTimeoutMillis);
		um = getUserMan();
	}

	@Override
	public void start() {
		u.checkChangeLocalSite(false);
		cm.sendCallerName("SYVARIO");
		// The greeting plays first, and CheckPermissions becomes the state once it finishes.
		prompt(new GoodDayPrompt(), new CheckPermissions(cm));

	}

	private class CheckPermissions extends CheckSystemPermissionsCMState {
		public CheckPermissions(CallMan cm) {
			super(cm, 2L, "P.not_registered");
		}

		@Override
		public CMState getNextState() {
			// Reached only when the permission check passes; the refusal path is handled by the
			// base class with the prompt key given above.
			return new CheckCommandSupport(cm);
		}
	}

	private class CheckCommandSupport extends CMState {
		public CheckCommandSupport(CallMan cm) {
			super("CheckCommandSupport", cm);
		}

		@Override
		public void start() {
			if (u.isUnifiedClient()) {
				// Reject hardware requests from the Unified Client.
				promptBye("P.device_does_not_support_log_in");
			} else {
				setState(new WhoIsThis(cm));
			}
		}
	}

	private class WhoIsThis extends AskForUserNameOrConnectCMState {
		public WhoIsThis(CallMan cm) {
			this(cm, new EscalatingPrompt("P.say_or_spell_your_first_and_last_name"));
		}

		public WhoIsThis(CallMan cm, Prompt pr) {
			super("WhoIsThis", cm, pr);
		}

		@Override
		public void start() {
			super.start();
			if (bAutoLogin) {
				// With auto-login on, a timer is queued for each WhoIsThis that starts, so a new
				// WhoIsThis made after a failed confirm queues another one.
				getServer().post(cAutoLoginTimeoutMillis, new AutoLoginTimer());
			}
		}

		@Override
		public Prompt getPrompt() {
		    Prompt prInit = super.getPrompt();
		    // Once any recognition rejection has happened in the session, the spell-only prompt
		    // replaces the base prompt for this and every later ask.
		    if (getRecRejectionsInSession() > 0) {
		        log("Returning retry prompt, getRecRejectionsInSession() returned " + getRecRejectionsInSession());
		        prInit = new EscalatingPrompt("P.spell_your_first_and_last_name");
		    }
		    return prInit;
		}

		@Override
		public CMState getNextState(String sName) {
			AssignBadgeCMState.this.sName = sName;
			// The cast requires the recognized name to resolve to a User, and uLog is dereferenced
			// on the next line, so the lookup must not be null.
			AssignBadgeCMState.this.uLog = (User) getEntity(sName);
			AssignBadgeCMState.this.bIsVoiceprint = AssignBadgeCMState.this.uLog.isVoiceprint(getSpeechPort());
			// Voice verification runs only when the user is enrolled and also marked
			// verify-on-login; any other case goes straight to the login checks.
			if (AssignBadgeCMState.this.bIsVoiceprint && AssignBadgeCMState.this.uLog.isVerifyOnLogin()) {
				return new AnnounceVerify(cm);
			}

			return new CheckLogIn(cm);
		}

		@Override
		public void handleConfirmFailed() {
			setState(new WhoIsThis(cm, new CatPrompt("P.try_again", "P.spell_your_first_and_last_name")));
		}

		@Override
		public void handleCancel() {
			promptBye("P.cancelled_log_in");
		}

		@Override
		public CMState getNextStateAfterConnect(CallMan cm) {
			return new WhoIsThis(cm);
		}

		private class AutoLoginTimer extends Q.Event {
			@Override
			public void log() {
			}

			@Override
			public void dispatch() {
				// The timer may fire after the caller has already moved on, so it cancels only
				// while this WhoIsThis instance is still live.
				if (!WhoIsThis.this.isDead()) {
					WhoIsThis.this.handleCancel();
				}
			}
		}
	}

	private class AnnounceVerify extends CMState {
		public AnnounceVerify(CallMan cm) {
			super("AnnounceVerify", cm);
		}

		@Override
		public void start() {
			prompt(getPrompt(), new VerifyDigits(cm, sName));
		}

		private Prompt getPrompt() {
			// The prompt is built from uLog, which WhoIsThis.getNextState set just before this
			// state was created.
			return new FatPrompt("1,P.now_repeat_after_me", uLog.getNamePrompt());
		}
	}

	private class VerifyDigits extends VerifyDigitsCMState {
		public VerifyDigits(CallMan cm, String sName) {
			super("VerifyDigits", cm, sName);
			AssignBadgeCMState.this.sName = sName;
		}

		public void handleAccepted() {
			setState(new CheckLogIn(cm));
		}

		@Override
		public void handleCancel() {
			promptBye("P.cancelled_log_in");
		}
	}

	private class CheckLogIn extends CMState {
		public CheckLogIn(CallMan cm) {
			super("CheckLogIn", cm);
		}

		@Override
		public void start() {
			// There are three outcomes: an active user ends the call, a user whose badge is
			// already assigned must confirm, and otherwise the login goes ahead only if a license
			// is free.
			if (uLog.isActive()) {
				// user is already logged in as this user
				promptBye(new FatPrompt("P.someone_else_is_actively_logged_in_as,1", uLog.getNamePrompt()));
			} else if (uLog.isBadgeAssigned()) {
				setState(new ConfirmLogIn(cm));
			} else {
				// On failure checkLoginLicenses has already played the goodbye, so no state is set
				// here.
				if (checkLoginLicenses())
					setState(new LogIn(cm));
			}
		}
	}

	/**
	 * Check if device licenses are all used
	 */
	private boolean checkLoginLicenses() {
		// Plays the goodbye itself and returns false when no license is free. It is also called at
		// the start of Assign, and that is the only license check on the ConfirmLogIn path.
		if (!um.isLicenseAvailableForLogin(uLog.getFullName())) {
			promptBye("P.no_more_logins");
			return false;
		} else
			return true;
	}

	private class ConfirmLogIn extends YesOrNoCMState {
		public ConfirmLogIn(CallMan cm) {
			super("ConfirmLogin", cm);
		}

		@Override
		public Prompt getPrompt() {
			return new FatPrompt("P.another_badge_is_logged_in_as,1," + "P.do_you_still_want_to_log_in", uLog.getNamePrompt());
		}

		@Override
		public void handleYes() {
			// The active check repeats because the user may have become active while the caller
			// was answering the question.
			if (uLog.isActive()) {
				// user is already logged in as this user
				promptBye(new FatPrompt("P.someone_else_is_actively_logged_in_as,1", uLog.getNamePrompt()));

			} else {
				setState(new LogIn(cm));
			}
		}

		@Override
		public void handleNo() {
			handleCancel();
		}

		@Override
		public void handleCancel() {
			promptBye("P.cancelled_log_in");
		}
	}

	private class LogIn extends PromptCMState {
		public LogIn(CallMan cm) {
			super("LogIn", cm);
		}

		@Override
		public Prompt getPrompt() {
			CatPrompt pr = new CatPrompt();
			pr.add(new FatPrompt("P.logging_in_as,1", uLog.getNamePrompt()));
			// The welcome prompt is added only when the device has a location whose site is a
			// different object from the user's local site (a reference comparison), and never for
			// the Unified Client.
			if (u.getLocation() != null && uLog.getLocalSite() != u.getLocation().getSite() && !u.isUnifiedClient())

			{
				pr.add(new FatPrompt("P.welcome_to,1", u.getLocation().getSite().getNamePrompt()));
			}
			return pr;
		}

		@Override
		public CMState getNextState() {
			// The active check runs again after the prompt has played; an active user gets a
			// goodbye and is not assigned.
			if (uLog.isActive()) // user is already logged in as this user
			{
				return new GoodbyeCMState(cm);
			} else {
				return new Assign(cm);
			}
		}

		@Override
		public void handleCancel() {
			promptBye("P.cancelled_log_in");
		}
	}

	private class Assign extends CMState {
		public Assign(CallMan cm) {
			super("Assign", cm);
		}

		public void start() {
			if (!checkLoginLicenses())
				return;

			// end the call early if there is nothing to prompt for
			if (!uLog.areNewMessages() && uLog.isNewFeaturesAnnounced() && !uLog.isRecordReminderPlay()) {
				cm.endCall(false);
			}
			// The inactive state holds the call while the login happens; the setState calls
			// further down replace it.
			setState(new InactiveCMState(cm));

			User uExist = um.getUser(sName);
			// If no user is found under sName, nothing else is done and the call stays inactive.
			if (uExist != null) {
				um.loginUser(sName, u.getMACAddr(), true);
				uLog.getTMessageMan().downloadAll();
				uLog.checkChangeLocalSite(false);
				// A true result means the voiceprint-recording flow has taken over, so the
				// reminder chain does not start.
				if (uLog.checkRecordVoiceprint(bIsVoiceprint))
					return;

				setState(new CheckNewFeaturesAnnounce(cm));
			}
		}
	}

	private class CheckNewFeaturesAnnounce extends CMState {
		public CheckNewFeaturesAnnounce(CallMan cm) {
			super("CheckNewFeaturesAnnounce", cm);

		}

		public void start() {
			CMState csNext = new CheckForwardReminderPlay(cm);
			// Each Check state from here on passes its successor to the uLog check. A true return
			// means the check has started something and takes over the flow; a false return moves
			// directly to the successor.
			if (uLog.checkNewFeaturesAnnounce(csNext))
				return;

			setState(csNext);
		}
	}

	private class CheckForwardReminderPlay extends CMState {
		public CheckForwardReminderPlay(CallMan cm) {
			super("CheckForwardReminderPlay", cm);

		}

		public void start() {
			CMState csNext = new CheckRecordReminderPlay(cm);
			// The forward reminder is checked only when call-forward notification is enabled;
			// because && short-circuits, uLog is not asked otherwise.
			if (cm.getServer().getConfig().isCallForwardNotificationEnabled()
			        && uLog.checkForwardReminderPlay(csNext))
				return;

			setState(csNext);
		}
	}

	private class CheckRecordReminderPlay extends CMState {
		public CheckRecordReminderPlay(CallMan cm) {
			super("CheckRecordReminderPlay", cm);

		}

		public void start() {
			CMState csNext = new CheckAddToMultipleGroupsReminderPlay(cm);
			if (uLog.checkRecordReminderPlay(csNext))
				return;

			setState(csNext);
		}
	}

	private class CheckAddToMultipleGroupsReminderPlay extends CMState {
		public CheckAddToMultipleGroupsReminderPlay(CallMan cm) {
			super("CheckAddToMultipleGroupsReminderPlay", cm);

		}

		public void start() {
			CMState csNext = new CheckNewVMessages(cm);
			if (uLog.checkAddToMultipleGroupsReminderPlay(csNext))
				return;

			setState(csNext);
		}
	}

	private class CheckNewVMessages extends CMState {
		public CheckNewVMessages(CallMan cm) {
			super("CheckNewVMessages", cm);
		}

		public void start() {
			// Goodbye is the last state whether or not new voice messages are announced.
			CMState csNext = new GoodbyeCMState(cm);
			if (uLog.checkNewVMessages(false, csNext))
				return;
			setState(csNext);
		}

	}
}
