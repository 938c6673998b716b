/*
 * Wraps the outcome of recognising a test utterance so it can travel as a dialog result. Its type
 * and text describe the outcome, and getActionState passes it to the test state instead of acting
 * on it.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

/**
 * Result of a speech recognition test (SRT): its type ("RECOGNITION", "Rejected",
 * "NO_SPEECH_TIMEOUT", "SPEECH_TOO_EARLY") and, for a recognition, the dialog result recognised.
 */
public class SRTRecResult extends DialogResult {
  private String sType;
  private DialogResult dr;   // null unless something was recognised

  public SRTRecResult(Recognizer r, int iInterp, String sType, DialogResult dr) {
    // The recogniser and interpretation index go to DialogResult unchanged.
    super(r, iInterp);
    this.sType = sType;
    this.dr = dr;
  }

  public String getType() { return sType; }

  /**
   * The recognised result as text, "" when nothing was recognised.
   */
  public String getText() { return dr == null ? "" : dr.toString(); }

  // Without a recognition there is no interpretation to ask.
  @Override
  public double getConfidence() { return dr == null ? 0.0 : dr.getConfidence(); }

  // The test state decides where to go from the result.
  @Override
  public CMState getActionState(CallMan cm) { return r.getCMState().getSRTNextState(this); }

  @Override
  public String toString() { return dr == null ? sType : sType + "," + dr; }
}
