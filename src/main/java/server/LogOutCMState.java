/*
 * Logs the caller out after the inherited permission check. CheckLogOut refuses unified clients,
 * calls on hold and sites listed in the disabled-logout configuration. Then AnnounceLogout and Bye
 * play their prompts, and LogOut ends the call and logs the user out.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class LogOutCMState extends CheckSystemPermissionsCMState
{
    public LogOutCMState(CallMan cm)
    {
    	super(cm, 2L, "P.no_permission_log_out");
	}

	public CMState getNextState()
	{
		return new CheckLogOut(cm);
	}

	private class CheckLogOut extends CMState
	{
		public CheckLogOut(CallMan cm)
		{
			super("CheckLogOut", cm);
		}

		public void start()
		{
            if(isUnifiedClient())
				promptBye("P.device_does_not_support_log_out");
			else if (isCallOnHold())
                promptBye("P.cannot_logout_call_on_hold");
			else if (isLogoutEnabledForSite())
				setState(new AnnounceLogout(cm));
			else
				promptBye("P.cancelled_log_out");
		}
		
                private boolean isUnifiedClient()
                {
                    UserMan um = getUserMan();
                    // Identity comparison: if the registry holds a different object under this
                    // name, the device check is skipped and this returns false.
                    if (um.getUser(u.getName()) != u)
                        return false;
                    return u.isUnifiedClient();
                }
	}
	
	private boolean isLogoutEnabledForSite()
	{
		String sDisabledSites = getConfig().getDisabledLogoutSites();
		// An empty setting means no site is disabled. Otherwise the comma-delimited list is
		// matched against the site's external name; for example, "A,B" with site "B" gives false.
		if (sDisabledSites.equals(""))
			return true;
		return !StringSet.fromDelimited(sDisabledSites, ",").contains(getParty().getSite().getExtName());
	}

	private class AnnounceLogout extends PromptCMState
	{
		public AnnounceLogout(CallMan cm)
		{
			super("AnnounceLogout", cm, "P.logging_out");
		}

		public CMState getNextState()
		{
			return new Bye(cm);
		}

		public void handleCancel()
		{
			promptBye("P.cancelled_log_out");
		}
	}

	private class Bye extends PromptCMState
	{
		public Bye(CallMan cm)
		{
			super("Bye", cm, "P.bye");
		}

		public CMState getNextState()
		{
			return new LogOut(cm);
		}

		public void handleCancel()
		{
		}
	}

	private class LogOut extends NoSpeechCMState
	{
		public LogOut(CallMan cm)
		{
			super("LogOut", cm);
		}

		public void start()
		{
			// The call is ended and the state set to inactive before the logout. The logout is
			// skipped when the registry no longer holds this exact user object.
			super.start();
			cm.endCall(false);
			setState(new InactiveCMState(cm));

			// User must still be present in server
		    UserMan um = getUserMan();
			if (um.getUser(u.getName()) != u)
				return;

		    u.logout();
		}
	}


}
