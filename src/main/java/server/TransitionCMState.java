package server;

import com.syvario.voice.server.call.manager.state.CMState;

/**
 * A null state used to connect two call manager states together.
 */
public class TransitionCMState extends CMState
{
  private CMState	csNext;

  protected TransitionCMState(String sState, CallMan cm, CMState csNext)
  { super(sState, cm); this.csNext = csNext; }

  /**
   * Without csNext, a subclass must override getNextState, or the assertion fails.
   */
  protected TransitionCMState(String sState, CallMan cm)
  { this(sState, cm, null); }

  /**
   * Moves on at once, without playing a prompt.
   */
  public void start()
  { setState(getNextState()); }

  public CMState getNextState()
  {
    Debug.assertx(csNext != null);
    return csNext;
  }
}
