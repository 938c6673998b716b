/*
 * Base state for voice enrollment of a name, leaving the outcome to subclasses. invoke saves the
 * prompt, marks the state in progress and starts a speech-port session: old enrollments for the
 * persona are removed and the prompt is played to capture an utterance. Each speech callback
 * replays, restarts on too many clashes, or commits once no repetitions remain. Running out of
 * tries ends the session and calls handleTooManyRetries.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.speech.api.ISpeechParmsMan;
import com.syvario.voice.speech.api.ISpeechPort;
import com.syvario.voice.speech.dto.EnrollmentResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

abstract class EnrollCMState extends SpeechCMState {

  private static final Logger log = LoggerFactory.getLogger(EnrollCMState.class);
  
  /**
   * Field initializers run after super returns and before the constructor body, so em is ready
   * when the constructor uses it.
   */
  private ISpeechPort sp = getSpeechPort();
  private String sKey;
  private Prompt prInit;
  private EnrollmentMan em = getServer().getEnrollmentMan();
  
  private Enrollment e;
  /**
   * Not reset when a clash restarts enrollment, so restarts share one try budget.
   */
  private int cTries;
  private int cMaxTries;
  private int cMaxClashes;
  
  private static final int cDefaultMaxTries = 10;
  private static final int cDefaultMaxClashes = 0;  
  
  public EnrollCMState (String sState, CallMan cmNew, String sName) {
    super(sState, cmNew);
    sKey = em.makeEnrollmentKey(getUser(), sName);
    e = em.createEnrollment(getUser(), sName);
    ISpeechParmsMan spm = getServer().getSpeechPortMan().getSpeechParmsMan();
    cMaxTries = spm.getMaxTries(cDefaultMaxTries);
    cMaxClashes = spm.getMaxClashes(cDefaultMaxClashes);
  }

  @Override
  public void invoke() {
    // Fetched once and reused for every replay.
    prInit = getPrompt();
    setInProgress(true);
    startEnrollment();
  }
  
  private void startEnrollment() {
    em.removeEnrollmentsForPersona(u, e.sName);   
    sp.startEnrollment(em.getEnrollmentURI(sKey), e.sPhraseID, e.sName);
    playAndEnrollUtterance();
  }
  
  public void kill() {
    if (isInProgress()) {
      sp.stop();
      sp.endEnrollment(false);
      setInProgress(false);
      }
    super.kill();
  }
  
  private void playAndEnrollUtterance() {
    playAndEnrollUtterance(prInit);
  }
  
  private void playAndEnrollUtterance(Prompt pr) {
    // The check comes before the increment. With cMaxTries 10, calls made while cTries is 0
    // through 9 play, so 10 plays happen; the eleventh call ends the session.
    if (cTries++ == cMaxTries) {
      sp.endEnrollment(false);
      setInProgress(false);
      handleTooManyRetries();
    }
    else {
      sp.playAndEnrollUtterance(getPromptText(pr));
    }    
  }
  
  @Override  
  public void handleCommitEnrollment() {
    // Commit events are not expected in this state, so any such call throws.
    throw new IllegalStateException("In handleCommitEnrollment() for user " + u.getName());
  }
  
  @Override
  public void handleEnrollmentResult(EnrollmentResult r) {  
    // With the default of 0 clashes, any clash discards the session and starts over. Starting over
    // replays the initial prompt and uses a try.
    if (r.cNumClashes > cMaxClashes) {
      sp.endEnrollment(false);
      startEnrollment();
    }
    else
      if (r.cNumRepetitionsStillNeeded == 0) {
        endEnrollment(r);
        setInProgress(false);
      }
      else {
        playAndEnrollUtterance();
      }
  }
  
  private void endEnrollment(EnrollmentResult r) {
    sp.endEnrollment(false);
    // Each transcription is cast to String, so a non-string element throws ClassCastException.
    StringSet ssTranscriptions = new StringSet();
    for (int i = 0; i < r.ssTranscriptions.size(); i++)
      ssTranscriptions.add((String) r.ssTranscriptions.get(i));
    em.addEnrollment(e, replaceEnrollment(), ssTranscriptions);
    handleCommit(e);
  }
  
  protected abstract void handleCommit (Enrollment e);
  protected abstract void handleTooManyRetries();
  protected abstract Prompt getPrompt();
  protected abstract boolean replaceEnrollment();
  
  public WaitForEnrollCommittedCMState getWaitForEnrollCommittedCMState() {
    return new WaitForEnrollCommittedCMState("WaitForEnrollCommittedCMState", cm);
  }
  
  protected class WaitForEnrollCommittedCMState extends CMState {
    public WaitForEnrollCommittedCMState(String sState, CallMan cm) {
      super(sState, cm);
    }
    /**
     * Touch, cancel and urgent events while waiting for commit are forwarded to the outer
     * enrollment state's handlers.
     */
    public void handleTouchDND() {
      EnrollCMState.this.handleTouchDND();
    }
    public void handleTouchCall() {
      EnrollCMState.this.handleTouchCall();
    }
    public void handleCancel() {
      EnrollCMState.this.handleCancel();
    }
    public void handleUrgent(Call c) {
      EnrollCMState.this.handleUrgent(c);
    }    
  }
  
  public void handleEnrollmentResultParseError() {
    playAndEnrollUtterance();
  }
  
  public void handleNoMatch() {
    playAndEnrollUtterance();
  }
  
  public void handleNoSpeech() {
    // No speech adds "did not hear you" before the initial prompt. The other error callbacks
    // replay the plain prompt, and every replay uses a try.
    playAndEnrollUtterance(new CatPrompt(new AtomPrompt("P.did_not_hear_you"), prInit));
  }
  
  public void handleSpeechTooEarly() {
    playAndEnrollUtterance();
  }
  
}
