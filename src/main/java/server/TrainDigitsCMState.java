package server;

import com.syvario.voice.server.prompt.DigitsPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * Abstract superclass for states that prompt the user with a digit
 * sequence.  The subclass sets sDigits to the digit sequence to play.
 */
abstract class TrainDigitsCMState extends DialogCMState
{
  protected int			cUtterances;
  /**
   * A subclass must set this before getPrompt builds the prompt.
   */
  protected String		sDigits;

  public TrainDigitsCMState(String sState, CallMan cm)
  { super(sState, cm); }
  
  public Prompt getPrompt()
  { return new DigitsPrompt(sDigits); }
}
