/*
 * A menu state with a silent prompt that turns its recognition result into a report. apply and
 * SRTRecResult.getActionState both lead to getSRTNextState, which notifies the requesting session
 * and returns an inactive state.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.NullPrompt;

/**
 * Speech recognition test (SRT): runs the main menu recogniser of a user on a recorded utterance
 * file instead of live speech, sends the result to the session that asked for it and goes back to
 * the inactive state without acting on the command.
 */
public class SRTMenuCMState extends MenuCMState
{
	/**
	 * The session that asked for the test and is sent its result.
	 */
	private int iSession;
	private SRTParms srp;

	public SRTMenuCMState( int iSession, CallMan cm, SRTParms srp )
	{
		super( "SRTMenu", cm, new NullPrompt() );
		this.iSession = iSession;
		this.srp = srp;
	}

	public boolean isSRT()
		{ return true; }

	public SRTParms getSRTParms()
		{ return srp; }

	// The result is reported, never applied.
	public void apply( DialogResultSet rs )
		{ setState( getSRTNextState( (SRTRecResult)rs.getFirst() ) ); }

	public CMState getSRTNextState( SRTRecResult rr )
	{
		// The report carries the user and file from the request, with the result's type and text.
		getServer().getServerStream().notifySRTResult( iSession,
			new SRTResult( srp.sUserName, srp.sFileName, rr.getType(), rr.getText() ) );
		return new InactiveCMState( cm );
	}
}
