/*
 * Runs a chain of call-manager states that log the calling badge in as the user named sName. The
 * flow goes device-support check, permission check, precondition checks, an optional yes/no
 * confirmation, an announcement, and finally the assignment. Any failed check plays a prompt
 * through promptBye. Otherwise a state hands on to the next with setState or getNextState. The
 * target user is looked up once in the constructor, and every inner state reads it through uLog
 * and sName.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class LogInCMState extends CheckSystemPermissionsCMState
{
	private String sName;
	/**
	 * Resolved once at construction and shared by all inner states, so isActive is checked again
	 * in later states after prompts have played.
	 */
	private User uLog;

    public LogInCMState(CallMan cm, String sName)
    {
    	super(cm, 2L, "P.no_permission_log_in");
    	this.sName = sName;
    	this.uLog = (User)getEntity(sName);
	}
	public void start()
	{
		// Overrides the inherited start so the device-support check runs first; the permission
		// check follows in the inner CheckSystemPermissions, with the same level and denial
		// prompt.
		setState(new CheckCommandSupport(cm));
	}

	private class CheckSystemPermissions extends CheckSystemPermissionsCMState
	{
		public CheckSystemPermissions(CallMan cm)
		{
			super(cm, 2L, "P.no_permission_log_in");
	    }
		public CMState getNextState()
		{
			return new CheckLogIn(cm);
		}
	}

	private class CheckCommandSupport extends CMState
	{
		public CheckCommandSupport(CallMan cm)
		{
			super("CheckCommandSupport", cm);
		}

		public void start()
		{
			if (u.isUnifiedClient())
				promptBye("P.device_does_not_support_log_in");
			else
				setState(new CheckSystemPermissions(cm));
		}
	}

	private class CheckLogIn extends CMState
	{
		public CheckLogIn(CallMan cm)
		{
			super("CheckLogIn", cm);
		}

		/**
		 * Checks run in order and the first match wins. For example, a personal contact is refused
		 * even when inactive. An inactive target with a badge assigned must be confirmed, and any
		 * other target goes straight to LogIn.
		 */
		public void start()
		{
			if (uLog.isPersonal())
				promptBye(new AtomPrompt("P.cannot_login_as_outside_contact"));
			else if (isCallOnHold())
                promptBye(new AtomPrompt("P.cannot_login_call_on_hold"));
			else if (uLog == u)
				promptBye(new FatPrompt("P.you_are_already_logged_in_as,1", u.getNamePrompt(getParty())));
			else if (uLog.isActive())
				promptBye(new FatPrompt("P.someone_else_is_actively_logged_in_as,1", uLog.getNamePrompt(getParty())));
			else if (uLog.isBadgeAssigned())
				setState(new ConfirmLogIn(cm));
			else
				setState(new LogIn(cm));
		}
	}

	private class ConfirmLogIn extends YesOrNoCMState
	{
		public ConfirmLogIn(CallMan cm)
		{
			super("ConfirmLogin", cm);
		}

		public Prompt getPrompt()
		{
			return new CatPrompt(new FatPrompt("P.another_badge_is_logged_in_as,1", uLog.getNamePrompt(getParty())),
				"P.do_you_still_want_to_log_in");
		}

		/**
		 * Activity is checked again because another login may have happened while the question was
		 * playing.
		 */
		public void handleYes()
		{
			if (uLog.isActive())
				promptBye(new FatPrompt("P.someone_else_is_actively_logged_in_as,1", uLog.getNamePrompt(getParty())));
			else
				setState(new LogIn(cm));
		}

		public void handleNo()
		{
			handleCancel();
		}

		public void handleCancel()
		{
			promptBye("P.cancelled_log_in");
		}

	}

	private class LogIn extends PromptCMState
	{
		public LogIn(CallMan cm)
		{
			super("LogIn", cm);
		}

		public Prompt getPrompt()
		{
			CatPrompt p = new CatPrompt();
			p.add(new FatPrompt("P.logging_in_as,1", uLog.getNamePrompt(getParty())));
			p.add(getConfirmSilence());
			// The call is ended in Assign under the same condition, so the bye prompt is only
			// added when the call will actually close.
			if (!uLog.areNewMessages())
				p.add("P.bye");
			return p;
		}

		public CMState getNextState()
		{
			return new Assign(cm);
		}

		public void handleCancel()
		{
			promptBye("P.cancelled_log_in");
		}
	}

	private class Assign extends CMState
	{
		public Assign(CallMan cm)
		{
			super("Assign", cm);
		}

		public void start()
		{
			if (uLog.isActive())
				promptBye(new FatPrompt("P.someone_else_is_actively_logged_in_as,1", uLog.getNamePrompt(getParty())));
			else
			{
				ReportLog.log("Login", 0, uLog, "LogInAs");

				// When there are no new messages, the call is ended before the login. Otherwise it
				// stays open so the message check below can play them.
				if (!uLog.areNewMessages())
					cm.endCall(false);

				// Log in
				// Binds the target user to the calling badge's MAC address.
				getUserMan().loginUser(sName, u.getMACAddr(), true);

			    // Synch messages
			    uLog.getTMessageMan().downloadAll();

				CMState csNext = new InactiveCMState(cm);
				// If checkNewVMessages returns true, it has taken over the flow and will reach
				// csNext later. Otherwise the call goes straight to the inactive state.
				if (uLog.checkNewVMessages(false, csNext))
					// If we have new messages, they continue into context where others' new messages are checked
					return;
				else
					setState(csNext);
			}
		}
	}

}
