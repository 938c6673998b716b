/*
 * User-name version of UnlearnNameCMState, which spells against a user-name grammar built from the
 * party, u and the site names.
 */
package server;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

class UnlearnUserNameCMState extends UnlearnNameCMState
{
  public UnlearnUserNameCMState(CallMan cm)
  {
    // On a retry the escalating prompt adds P.try_again before the spelling request.
    this(cm, new EscalatingPrompt("P.spell_the_user_name_to_unlearn",
                                  new CatPrompt("P.try_again",
                                                "P.spell_the_user_name_to_unlearn")));
  }

  private UnlearnUserNameCMState(CallMan cm, Prompt prSpell)
  {
    super("SpellUserName", cm, prSpell);
  }

  public void handleConfirmFailed()
  {
    // A rejected confirmation restarts spelling and reuses the same prompt object.
    setState(new UnlearnUserNameCMState(cm, prSpell));
  }

  protected String createGrammar()
  {
    return SpelledUserNameGrammar.writeJITFile(getParty(), u, getSiteNames());
  }
}
