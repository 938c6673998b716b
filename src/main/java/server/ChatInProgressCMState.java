/*
 * State a party is in while inside a chat call, turning badge button events into a push-to-talk
 * floor on the shared ChatCall. Holding the call button takes the sender slot if nobody holds it,
 * and releasing gives it back, which in ChatCall.setSender(null) posts the session timeout. Every
 * way out first disconnects the party from the call, then ends it or moves to the next state.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class ChatInProgressCMState extends BroadcastInProgressCMState
{
	private ChatCall c;

	public ChatInProgressCMState( CallMan cm, ChatCall c )
	{
		super("ChatInProgress", cm, c);
		this.c = c;
	}

	public String getCallStatus()
	{
		return Text.get( "T.Conference" );
	}
	
	protected void displayName()
	{
		// The current sender sees T.SENDING; every other listener sees the group's external name.
		String sDisplayName = p == c.getSender()  
			? Text.get("T.SENDING") : c.getGroup().getExtName();
		log( "displayName. sDisplayName=", sDisplayName );
		cm.sendCallerName( sDisplayName, c.getGroup().getName(), c );
	}

	public void handleTouchDND()
	{
		log( "handleTouchDND" );
		c.disconnect(p);
		cm.endCall(false);
		setState( new InactiveCMState(cm) );
	}

	public void handleTouchCall()
	{
		c.disconnect(p);
		CMState csNext = new MenuCMState(cm);
		// When checkNewVMessages returns true, this state is not set here; csNext is handed to
		// that call.
		if( u.checkNewVMessages( false, csNext ) )
			return;
		setState( csNext );
	}

	public void handleTouchCallHold()
	{
		log( "handleTouchCallHold" );
		
		if( c.getSender() == null )
		{
			c.setSender(p);
			playPromptOnBadge( "P.button_beep", u.isPhoneClient() );
			startAudio();
		}
		else if( c.getSender() != p )
			playPromptOnBadge( "P.back_in_range", u.isPhoneClient() );
	}

	public void handleTouchCallHoldReleased() 
	{
		log( "handleTouchCallHoldReleased" );
		
		// Only the current sender can give up the floor, so a stray release from a listener is
		// ignored.
		if( c.getSender() == p )
		{
			c.setSender(null);
			broadcastPrompt( "P.release_ptt", c.getInProgressState(cm) );
		}
	}

	public void handleTouchEndCall()
	{
		c.disconnect(p);
		cm.endCall(false);
		setState( new InactiveCMState(cm) );
	}

	public void handleAllOthersDisconnected( boolean bUrgent ) 
	{
		cm.endCall(false);
		setState( new InactiveCMState(cm) );
	}

	public void handleIncoming( Call cIncoming )
	{
		c.disconnect(p);
		setState( new IncomingCMState(cm, cIncoming) );
	}

	public void handleUrgent( Call c )
	{
		// An urgent call is handled the same as a normal incoming one.
		handleIncoming(c);
	}

	public void handleIncomingPhone()
	{
		c.disconnect(p);
		setState( new IncomingPhoneCMState(cm) );
	}
	
	/**
	 * Keypad digits are ignored while chatting.
	 */
	public void handleDTMF( char chDTMF )
	{
	}
}
