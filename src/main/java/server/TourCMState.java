package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * This state tells the user which location they are near, and asks them
 * to assign a location if they have none.
 */
public class TourCMState extends PromptCMState
{
  /**
   * The location is read once at construction. getNextState uses this snapshot.
   */
  private Location				l;
  
  public TourCMState(CallMan cm)
  { super("Tour", cm); l = u.getLocation(); }

  public Prompt getPrompt()
  {
    return new FatPrompt("P.you_are_near,1",
    		u.getLocationPrompt());
  }
  
  public CMState getNextState()
  {
    // With no location, the user is asked. Yes leads to assigning a location; no says goodbye with
    // the cancellation prompt.
    return l != null ?
           (CMState)new GoodbyeCMState(cm) :
           new AskToAssignLocation(cm, new AssignLocationCMState(cm));
  }
  
  /**
   * Cancel skips the rest of the prompt but continues as if it had finished.
   */
  public void handleCancel()
  { setState(getNextState()); }

  /**
   * Asks the user whether they want to assign their location
   */
  private class AskToAssignLocation extends YesOrNoCMState
  {
    public AskToAssignLocation(CallMan cm, CMState csNext)
    {
     super("AskForLocation", cm,
           new EscalatingPrompt("P.ask_assign_location"),
           csNext,
           new GoodbyeCMState(cm, "P.cancelled_assign_location"));
    }

    public void handleCancel()
    { promptBye("P.cancelled_assign_location"); }
  }
}
