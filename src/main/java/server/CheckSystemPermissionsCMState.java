/*
 * Permission gate that tests the mask against the system's enabled options instead of the user's
 * rights.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

class CheckSystemPermissionsCMState extends CheckPermissionsCMState
{
	public CheckSystemPermissionsCMState( CallMan cm, long iMask, String sPrompt, CMState csNext )
	{
		super( cm, iMask, sPrompt, csNext );
	}

	public CheckSystemPermissionsCMState( CallMan cm, long iMask, String sPrompt )
	{
		super( cm, iMask, sPrompt );
	}
	
	public boolean hasPermissions( long iPerms )
	{
		return getSystemInfo().hasOptions(iPerms);
	}
}
