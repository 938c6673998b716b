package server;

import com.syvario.voice.server.call.manager.state.CMState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Broadcast call among the members of the caller's chat room. The session ends
 * after a timeout when nobody is sending.
 */
public class ChatCall extends BroadcastCall 
{
    private static final Logger log = LoggerFactory.getLogger( ChatCall.class );

	/**
	 * Shared by all chat calls. find() looks up the running session of a group here.
	 */
	private static BroadcastCallSet bcs = new BroadcastCallSet();
    private static long cTimeoutMillis;
	
/**
 * The timeout event that cancels the chat session if no one is talking.
 */
	private TimeoutEvent te;
/**
 * Pointer to the server to access its timing functions.
 */
	private Server s;
/**
 * The default timeout amount (for chat sessions).
 */
	public static final int cDefaultTimeoutSecs = 10;

/**
 * Constructor method for the Chat Call
 * @param uCaller - who called them.
 */
    public ChatCall( User uCaller )
    {
        // The group is the caller's chat group at the moment of construction.
        super( 2, uCaller, uCaller.getChatGroup(), 3, bcs );
        s = uCaller.getServer();
		te = new TimeoutEvent();
		// The caller starts as sender, so no idle timer is posted at creation.
		setSender( uCaller );
    }

    public static void init( ServerConfig sc )
    {
		// Converts seconds to milliseconds, so 10 seconds gives 10000 ms. Until this runs, the
		// timeout is 0.
		cTimeoutMillis = 1000 * sc.getChatSessionTimeoutSecs();
    }

/**
 * Sets the caller as the sender and starts a timer to take care of cleanup of the
 * chat session.
 *
 * @param pSender	The party that is calling into the chat session.
*/
	public void setSender( Party pSender )
	{
		super.setSender(pSender);
		// A null sender means nobody is talking and starts the idle timer. Any new sender cancels
		// it.
		if( pSender == null )
			s.post( cTimeoutMillis, te );
		else 
			s.removeTimer(te);
	}

    public static ChatCall find( Group g )
    {
        return (ChatCall) bcs.find( g );
    }

/**
 * Returns the users that are currently in the same chat room as the user is.
 * @return The users that the user is with inthe same chat room.
 */
    protected UserSet getInvitees()
    {
        return pCaller.getServer().getUserMan().getUsers( g.getChatRoomNames() );
    }

/**
 * Disconnects the users from the chat room.
 * @param pOther - user being disconnect
 */
    public void disconnect( Party pOther )
    {
        log( "disconnect. pOther=", pOther );
        report( pOther, "Disconnect" );
        // Losing the sender clears the floor, which starts the idle timer.
        if( pOther == pSender )
            setSender(null);
        if( pOther == pCaller )
            cancelPendingInvites();
        psHolders.remove(pOther);
        psActive.remove(pOther);
        psPending.remove(pOther);
        checkAllOthersUnavailable();
    }

    protected boolean checkAvailable( User u )
    {
        // Users already busy in another call are not invited.
        return super.checkAvailable(u) && !u.isActive();
    }

    public CMState getInProgressState( CallMan cm )
    {
        return new ChatInProgressCMState( cm, this );
    }

    public String getAcceptPrompt()
    {
        return "P.release_ptt";
    }

/**
 * The event for the timeout call back, in case all the users drop from their chat rooms,
 * the chat call should be closed down.
 */
	private class TimeoutEvent extends Q.Event
	{
		public void log() {}
		
		public void dispatch()
		{
			// Rechecked at dispatch because someone may have started sending, or the call may have
			// ended, after the timer was posted.
			if( !isFinished() && getSender() == null )
			{
				log.info("Chat session expired for {}", g.getExtName());
				endCall();
			}
		}
	}
}
