/*
 * Reports how many members of a chat group are listening. The constructor uses the caller's own
 * chat group for an empty name or looks up the named one, then caches its member names. getPrompt
 * counts the listeners among them and says "N of M", adding their names when there are any.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.NumberPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class WhoIsInChatCMState extends PromptCMState
{
    public WhoIsInChatCMState(CallMan cm, String sChatGroup)
    {
        super("WhoIsInChat", cm);
        // An empty name means the caller's current chat group. A null name would throw a
        // NullPointerException here.
        if(sChatGroup.equals("")) { g = u.getChatGroup(); }
        else { g = getGroupMan().getGroup(sChatGroup); }
        if(g != null)
          ssNames = g.getChatRoomNames();
    }

    public Prompt getPrompt()
    {
        // Without a group, ssNames was never set, so this early return must stay ahead of any use
        // of it.
        if(g == null) return new AtomPrompt("P.you_are_not_in_a_chat_room");
        EntitySet esListeners = getListeners();
        Prompt pCountListeners = new NumberPrompt(esListeners.size());
        Prompt pCountUsers = new NumberPrompt(ssNames.size());
        if(esListeners.size() > 0) {
          Prompt pListeners = new NamesPrompt(esListeners, 0, getParty());
          if(esListeners.size() == 1)
            return new FatPrompt("1,P.of,2,P.is_currently_listening,3", pCountListeners, pCountUsers, pListeners);
          else
            return new FatPrompt("1,P.of,2,P.are_currently_listening,3", pCountListeners, pCountUsers, pListeners);
        } else
          return new FatPrompt("1,P.of,2,P.are_currently_listening", pCountListeners, pCountUsers);
    }

    public void handleCancel()
      { promptBye("P.cancelled_who_is_in_chat"); }

    private EntitySet getListeners()
    {
      UserMan um = getUserMan();
      EntitySet esListeners = new EntitySet();
      for(int i = 0; i < ssNames.size(); i++)
      {
        User uOther = um.getUser(ssNames.elementAt(i));
        // A member counts as listening when active in the chat call for this group. A member also
        // counts when not active but available by isAvailable with these arguments.
        if(isChatting(uOther) || (!uOther.isActive() && uOther.isAvailable(u, 3, false, false) && !uOther.isActive()))
          esListeners.add(uOther);
      }
      return esListeners;
    }

    private boolean isChatting(User uOther)
    {
      ChatCall cChat = ChatCall.find(g);
      return(cChat != null && cChat.isActive(uOther));
    }

    private Group g;
    private StringSet ssNames; // all users in chat group, may not be active
}
