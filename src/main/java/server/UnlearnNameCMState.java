/*
 * Shared flow for unlearning a spelled name. The spelling step passes the recognized name to
 * getNextState, which stores it in sName and opens Confirm. getNextStateAfterConfirm stores it and
 * goes straight to Unenroll. A No in Confirm calls the subclass's handleConfirmFailed. Unenroll
 * removes the name's enrollments for u and tells the caller whether any existed.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public abstract class UnlearnNameCMState extends AskForSpellingCMState
{
  protected String sName;
  /**
   * Kept so subclasses can rebuild the spelling state with this same prompt after a failed
   * confirmation.
   */
  protected Prompt prSpell;

  public UnlearnNameCMState(String sState, CallMan cm, Prompt prSpell)
  {
    super(sState, cm, prSpell);
    this.prSpell = prSpell;
  }

  public CMState getNextState(String sName)
  {
    this.sName = sName;

    return new Confirm(cm);
  }

  public CMState getNextStateAfterConfirm(String sName)
  {
    this.sName = sName;

    return new Unenroll(cm);
  }

  public void handleCancel()
  {
    promptBye("P.cancelled_unlearn_name");
  }

  public abstract void handleConfirmFailed();

  private class Confirm extends YesOrNoCMState
  {
    public Confirm(CallMan cm)
    {
      super("ConfirmUnlearnName", cm);
    }

    public Prompt getPrompt()
    {
      CatPrompt p = new CatPrompt();

      // Plays back the name prompt of the entity the server finds for sName, followed by the
      // question.
      p.add(new FatPrompt("P.you_spelled,1", Entity.getEntity(getServer(), sName).getNamePrompt(getParty())));
      p.add(new EscalatingPrompt("P.is_this_correct"));

      return p;
    }

    public void handleNo()
    {
      UnlearnNameCMState.this.handleConfirmFailed();
    }

    public void handleYes()
    {
      setState(new Unenroll(cm));
    }

    public void handleCancel()
    {
      UnlearnNameCMState.this.handleCancel();
    }
  }

  private class Unenroll extends CMState
  {
    public Unenroll(CallMan cm)
    {
      super("Unenroll", cm);
    }

    public void start()
    {
      EnrollmentSet es = getServer().getEnrollmentMan().getEnrollmentsForPersona(u, sName);

      // Removal runs only when enrollments exist, so the goodbye prompt says whether the name had
      // been learned.
      if (es.size() > 0)
      {
        getEnrollmentMan().removeEnrollmentsForPersona(u, sName);
        promptBye("P.name_unlearned");
      }
      else
        promptBye("P.name_not_learned");
    }
  }
}
