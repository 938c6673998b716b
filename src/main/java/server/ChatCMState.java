package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NumberPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * The ChatCMState lets the user enter or leave a chat room and tells the user
 * how many others are listening in the room being entered.
 */
public class ChatCMState extends CMState
{
	/**
	 * Name of the chatgroup that the user wants to park on.
	 */
	private String sChatGroup;
	/**
	 * Group of the chat room that the user is on.
	 */
	private Group gOld;
	/**
	 * Group of the chat room that the user wants to park on.
	 */
	private Group gNew;

	/**
	 * An empty name means leave the current room, and gNew stays null.
	 */
	public ChatCMState( CallMan cm, String sChatGroup )
	{
		super("EnterOrLeaveChatRoom", cm);
		this.sChatGroup = sChatGroup;
		// Both groups are fixed here, and start() decides on these captured values.
		gOld = u.getChatGroup();
		gNew = sChatGroup.equals("") ? (Group) null : getGroupMan().getGroup( sChatGroup );
	}

	public void start()
	{
		// Neither room means there is nothing to leave. The same group object means nothing
		// changes. Otherwise the stored setting is updated before announcing the leave or the
		// entry.
		if( gNew == null && gOld == null )
			promptBye("P.you_are_not_in_a_chat_room");
		else if( gNew == gOld )
			promptBye( new FatPrompt( "P.you_are_already_in_chat_room_for,1", 
				gNew.getNamePrompt(getParty() ) ) );
		else 
		{
			getUserMan().setChatGroup( u.getName(), sChatGroup );
			if( gNew == null )
				promptBye( new FatPrompt( "P.you_are_leaving_chat_room_for,1", 
					gOld.getNamePrompt(getParty()) ) );
			else 
				promptBye( getEnteringPrompt() );
		}
	}

	private Prompt getEnteringPrompt()
	{
		int cOthers = getCountOthersListening();
		CatPrompt p = new CatPrompt();
		p.add( new FatPrompt( "P.you_are_entering_chat_room_for,1", 
			gNew.getNamePrompt(getParty() ) ) );
		if( cOthers == 0 )
			p.add( "P.no_others_listening" );
		else if( cOthers == 1 )
			p.add( new FatPrompt( "1,P.other_is_listening", new NumberPrompt(cOthers) ) );
		else 
			p.add( new FatPrompt( "1,P.others_are_listening", new NumberPrompt(cOthers) ) );
		return p;
	}

	/**
	 * Counts members of the new room who are active in its chat call, or who are available and not
	 * active in another call.
	 */
	private int getCountOthersListening()
	{
		UserMan um = getUserMan();
		StringSet ssNames = gNew.getChatRoomNames();
		int c = 0;
		for( int i = 0; i < ssNames.size(); i++ )
		{
			User uOther = um.getUser(ssNames.elementAt(i));
			if( isChatting(uOther) || 
				(uOther.isAvailable(u, 3, false, false) && !uOther.isActive()) )
				c++;
		}
		return c;
	}
	
	private boolean isChatting( User uOther )
	{
		ChatCall cChat = ChatCall.find( gNew );
		return cChat != null && cChat.isActive( uOther );
	}
}
