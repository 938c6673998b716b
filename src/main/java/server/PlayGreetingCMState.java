/*
 * Plays the greeting of the entity named in the constructor. Callers playing their own greeting go
 * straight to Play. Everyone else passes through CheckPermissions first, and a failed check ends
 * the call with a notice. Play speaks the greeting or, when none is recorded, a notice worded for
 * the caller's own or another entity.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class PlayGreetingCMState
  extends CMState
{
  private Entity eGreeting;

  public PlayGreetingCMState(CallMan cm,String sName)
  {
    super("PlayGreeting",cm);

    eGreeting = getEntity(sName);
  }

  public void start()
  {
    if (u != eGreeting)
      setState(new CheckPermissions(cm));
    else
      setState(new Play(cm));
  }

  private class CheckPermissions
    extends CMState
  {
    public CheckPermissions(CallMan cm)
    {
      super("CheckPermissions",cm);
    }

    public void start()
    {
      if (hasPermissions())
        setState(new Play(cm));
      else
        promptBye("P.no_permission_play_greeting");
    }
      
    /**
     * Admins always pass. For a group, only membership of its manager group counts, and a null
     * manager group denies. Other entities need the record-names-and-prompts permission.
     */
    private boolean hasPermissions()
    {
      if (u.isAdmin())
        return true;
      if (eGreeting.isGroup())
      {
        Group gManager = ((Group)eGreeting).getManagerGroup();
        return gManager != null && gManager.hasMember(u);
      }
      return u.hasPermissions(GroupInfo.PermissionsInfo.pRecordNamesPrompts);
    }
  }

  private class Play
    extends PromptCMState
  {
    public Play(CallMan cm)
    {
      super("Play",cm);
    }

    public Prompt getPrompt()
    {
      // Without a recorded greeting, a caller playing their own entity hears "you have no
      // greeting"; others hear the entity's name in the notice.
      if (eGreeting.isGreeting())
        return eGreeting.getGreetingPrompt();
      else
      if (u == eGreeting)
        return new AtomPrompt("P.you_have_no_greeting");
      else
        return new FatPrompt("P.no_greeting_recorded_for,1",eGreeting.getNamePrompt(u));
    }

    public void handleCancel()
    {
      // Cancelling playback ends the call with a goodbye rather than returning to a menu.
      setState(new GoodbyeCMState(cm));
    }
  }
}
