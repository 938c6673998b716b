/*
 * Gate state: start() asks hasPermissions(getMask()) and either moves to getNextState() or plays
 * getPrompt() and says goodbye. Subclasses choose what the mask is tested against and may override
 * the mask, prompt and next state.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * Moves on to the next state if the permissions in the mask are granted,
 * otherwise plays the prompt and says goodbye.
 */
abstract class CheckPermissionsCMState extends CMState
{
	private long iMask;
	private Prompt pr;
	private CMState csNext;
	
	public CheckPermissionsCMState( CallMan cm, long iMask, String sPrompt, CMState csNext )
	{
		// A null prompt string yields a null Prompt rather than an AtomPrompt.
		this( cm, iMask, sPrompt == null ? (Prompt) null : new AtomPrompt(sPrompt), csNext );
	}
	
	public CheckPermissionsCMState( CallMan cm, long iMask, Prompt pr, CMState csNext )
	{
		super( "CheckPermissions", cm );
		this.iMask = iMask;
		this.pr = pr;
		this.csNext = csNext;
	}
	
	public CheckPermissionsCMState( CallMan cm, long iMask, String sPrompt )
	{
		// No next state is stored, so getNextState() fails its assertion unless a subclass
		// overrides it.
		this(cm, iMask, sPrompt, null);
	}
	
	public void start()
	{
		if( hasPermissions(getMask()) )
			setState( getNextState() );
		else 
			promptBye( getPrompt() );
	}

	public Prompt getPrompt()
	{
		return pr;
	}
	
	public CMState getNextState()
	{
		Debug.assertx( csNext != null );
		return csNext;
	}
	
	public long getMask()
	{
		return iMask;
	}
	
	abstract boolean hasPermissions( long iPerms );
}
