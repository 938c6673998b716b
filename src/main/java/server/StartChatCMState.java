/*
 * Call-manager state that starts a chat for the user's chat group once an audio port is available.
 * It joins a chat call already running for that group or places a new one, and plays a beep before
 * entering a newly placed call. It then switches to ChatInProgressCMState, forwarding a hold when
 * bFloor is set.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;

public class StartChatCMState extends CMState
{
  private boolean bFloor;

  public StartChatCMState( CallMan cm, boolean bFloor )
  {
    super( "StartChat", cm );
    this.bFloor = bFloor;
  }

  @Override
  public void start()
  {
    // When the port check succeeds at once, the allocation handler runs directly.
    if ( p.checkAllocAudioPort( this, true ) )
    {
      handleAudioPortAllocated( true );
    }
  }

  @Override
  public void handleAudioPortAllocated( boolean bAccept )
  {
    Group g = u.getChatGroup();
    if ( g == null )
    {
      // Without a chat group there is nothing to join, so the call goes inactive.
      setState( new InactiveCMState( cm ) );
    }
    else
    {
      ChatCall c = ChatCall.find( g );
      if ( c != null )
      {
        c.join( u );
        setState( new ToChatInProgress( cm, c ) );
      }
      else
      {
        c = new ChatCall( u );
        if ( c.place() )
        {
          setState( new PlayBeep( cm, c ) );
        }
        else
        {
          promptBye( "P.no_others_listening" );
        }
      }
    }
  }

  private class PlayBeep extends PlayPromptCMState
  {
    private ChatCall c;

    public PlayBeep( CallMan cm, ChatCall c )
    {
      super( "PlayBeep", cm, new ToChatInProgress( cm, c ), new AtomPrompt( "P.button_beep" ) );
      this.c = c;
    }

    @Override
    public void handleTouchCallRelease()
    {
      // A release during the beep cuts it short by advancing the state and passing the release on
      // to the chat state.
      setState( new ToChatInProgress( cm, c ) );
      cm.getState().handleTouchCallRelease();
    }

    @Override
    public boolean isForceSpeaker()
    {
      return u.isPhoneClient();
    }
  }

  private class ToChatInProgress extends CMState
  {
    ChatCall c;

    public ToChatInProgress( CallMan cm, ChatCall c )
    {
      super( "ToChatInProgress", cm );
      this.c = c;
    }

    @Override
    public void start()
    {
      setState( new ChatInProgressCMState( cm, c ) );
      // The hold is sent only after the chat state is current, so that state receives it.
      if ( bFloor )
      {
        cm.getState().handleTouchCallHold();
      }
    }
  }
}
