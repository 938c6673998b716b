package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.Prompt;

/**
 * CheckPhonePermissionsCMState
 * Checks the user's permissions for dialing a phone number.
 */
abstract public class CheckPhonePermissionsCMState extends CheckUserPermissionsCMState
{
	// The phone no whose permission
	// is being checked
	protected PhoneNumber pn;
	
	public CheckPhonePermissionsCMState( CallMan cm, PhoneNumber pn )
	{
		// Passes mask 0 and no prompt because getMask() and getPrompt() are overridden to read
		// from pn.
		super( cm, 0, (String) null );
		this.pn = pn;
	}
	
	// NOTE: One must implement this in the derived classes
	abstract public CMState getNextState();

	// This is what triggers the check-permissions logic
	public long getMask()
	{
		return pn.getPermissionsMask();
	}
	
	// This is invoked when we don't have permission to dial
	public Prompt getPrompt()
	{
		return pn.getPermissionsPrompt();
	}
}
