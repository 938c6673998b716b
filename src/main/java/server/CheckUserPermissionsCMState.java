/*
 * Permission gate that tests the mask against the current user's own permissions.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.Prompt;

/**
 * UserPermissionsCMStates check the permissions of the user.
 */
class CheckUserPermissionsCMState extends CheckPermissionsCMState
{	
	public CheckUserPermissionsCMState( CallMan cm, long iMask, String sPrompt, CMState csNext )
	{
		super( cm, iMask, sPrompt, csNext );
	}

	public CheckUserPermissionsCMState( CallMan cm, long iMask, Prompt pr, CMState csNext )
	{
		super( cm, iMask, pr, csNext );
	}
	
	public CheckUserPermissionsCMState( CallMan cm, long iMask, String sPrompt )
	{
		super( cm, iMask, sPrompt );
	}
	
	public CheckUserPermissionsCMState( CallMan cm )
	{
		// Mask 0, no prompt and no next state, so a subclass must supply getMask(), getPrompt() or
		// getNextState() for this to be useful.
		this(cm, 0, (String) null);
	}

	public boolean hasPermissions( long iPerms )
	{
		return u.hasPermissions(iPerms);
	}
}
