/*
 * Removes every stored enrollment for u of each phrase from LearnCommandsCMState.getAllPhrases().
 * start() collects them into one EnrollmentSet shared with the inner states. If the set is empty
 * the call ends; otherwise it asks for a yes/no confirmation, or goes straight to Unlearn when
 * built with bAfterConfirm true. Unlearn removes the set start() collected.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class UnlearnCommandsCMState extends CMState
{
  private EnrollmentSet es;
  private String[] saPhrases;
  private EnrollmentMan em = getEnrollmentMan();
  private boolean bAfterConfirm;

  public UnlearnCommandsCMState(CallMan cm, boolean bAfterConfirm)
  {
    super("UnlearnCommands", cm);
    this.bAfterConfirm = bAfterConfirm;
  }

  public void start()
  {
    saPhrases = LearnCommandsCMState.getAllPhrases();

    es = new EnrollmentSet();

    for (int i = 0; i < saPhrases.length; i++)
      es.addMulti(em.getEnrollmentsForPersona(u, saPhrases[i]));

    // An empty set ends the call before any confirmation, so Unlearn never runs with nothing to
    // remove.
    if (es.size() == 0)
      promptBye("P.commands_not_learned");
    else
      if (bAfterConfirm)
        setState(new Unlearn(cm));
      else
        setState(new Confirm(cm));
  }

  private class Confirm extends YesOrNoCMState
  {
    public Confirm(CallMan cm)
    {
      super("ConfirmUnlearn", cm, "P.confirm_unlearn_commands");
    }

    public void handleYes()
    {
      setState(new Unlearn(cm));
    }

    public void handleNo()
    {
      handleCancel();
    }

    public void handleCancel()
    {
      promptBye("P.cancelled_unlearn_commands");
    }
  }

  private class Unlearn extends CMState
  {
    public Unlearn(CallMan cm)
    {
      super("Unlearn", cm);
    }

    public void start()
    {
      em.removeEnrollments(es);
      promptBye("P.commands_unlearned");
    }
  }
}
