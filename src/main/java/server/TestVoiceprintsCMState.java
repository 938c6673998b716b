/*
 * A voice dialog that measures speaker verification: after system and user permission checks, the
 * caller names a user to impersonate, is verified against that user's voiceprint if one exists,
 * and hears whether the verdict was right before being asked for another name. The inner states
 * chain through getNextState or setState and share uTest, the named user. The tallies are static,
 * so they accumulate across every call handled in the process.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TestVoiceprintsCMState extends CMState
 {
 private static final Logger log =
  LoggerFactory.getLogger(TestVoiceprintsCMState.class);

 /**
  * True/false accept and reject counts; nothing here resets them.
  */
 private static int cFA = 0, cFR = 0, cTA = 0, cTR = 0;

 /**
  * Assigned in AskForName and read by every later state, which only runs after that assignment.
  */
 private User uTest;

 public TestVoiceprintsCMState(CallMan cm)
  {super("TestVoiceprints",cm);}

 public void start()
  {setState(new CheckSystemPermissions(cm));}

 public void handleCancel()
  {promptBye(new TTSPrompt("cancelled test voiceprints"));}

 private class CheckSystemPermissions extends CheckSystemPermissionsCMState
  {
  public CheckSystemPermissions(CallMan cm)
   {super(cm,4L,"P.voice_prints_not_enabled");}

  public CMState getNextState()
   {return new CheckUserPermissions(cm);}
  }

 private class CheckUserPermissions extends CheckUserPermissionsCMState
  {
  public CheckUserPermissions(CallMan cm)
   {super(cm);}

  public long getMask()
   {return GroupInfo.PermissionsInfo.pRecordVoiceprint;}

  public Prompt getPrompt()
   {return new AtomPrompt("P.no_permission_record_voice_print");}

  public CMState getNextState()
   {return new AskForName(cm);}
  }

 private class AskForName extends AskForUserNameCMState
  {
  public AskForName(CallMan cm)
   {super("AskForName",cm,new TTSPrompt(
     "Say the name of the person to impersonate, or say cancel"));}

  public CMState getNextState(String sName)
   {
   // The cast assumes getEntity yields a User for the spoken name.
   uTest = (User)getEntity(sName);
   if (uTest.isVoiceprint(getSpeechPort()))
    return new VerifyDigits(cm,uTest.getName());
   else
    return new AnnounceNoVoiceprint(cm);
   }

  /**
   * A failed name confirmation simply asks for the name again.
   */
  public void handleConfirmFailed()
   {setState(new AskForName(cm));}

  public void handleCancel()
   {TestVoiceprintsCMState.this.handleCancel();}
  }

 private class AnnounceNoVoiceprint extends PromptCMState
  {
  public AnnounceNoVoiceprint(CallMan cm)
   {super("AnnounceNoVoiceprint",cm);}

  public Prompt getPrompt()
   {return new CatPrompt(uTest.getNamePrompt(),new TTSPrompt("has no voice print"));}

  public CMState getNextState()
   {return new AskForName(cm);}
  }

 private class VerifyDigits extends VerifyDigitsCMState
  {
  public VerifyDigits(CallMan cm,String sName)
   {super("VerifyDigits",cm,sName);}

  public void handleAccepted()
   {
   // Acceptance counts as a true accept only when the match is the named user itself; anything
   // else is a false accept.
   if (u == uTest)
    {
    ++cTA;
    log("TRUE ACCEPT");
    prompt(new TTSPrompt("true accept"),new AskForName(cm));
    }
   else
    {
    ++cFA;
    log("FALSE ACCEPT");
    prompt(new CatPrompt(new TTSPrompt(
      "Too bad, you were falsely accepted as"),uTest.getNamePrompt()),new AskForName(cm));
    }
   }

  public void handleRejected()
   {
   // The mirror case: rejecting the named user is a false reject, rejecting anyone else is a true
   // reject.
   if (u == uTest)
    {
    ++cFR;
    log("FALSE REJECT");
    prompt(new TTSPrompt("Too bad, you were falsely rejected"),new AskForName(cm));
    }
   else
    {
    ++cTR;
    log("TRUE REJECT");
    prompt(new CatPrompt(new TTSPrompt(
      "Good, you were caught trying to impersonate"),uTest.getNamePrompt()),new AskForName(cm));
    }
    }

  private void log(String s)
 {
   // Float division, so an empty denominator gives NaN instead of throwing; e.g. after a single
   // true accept, FA rate is 0/0 = NaN, and with cFA=1, cTR=3 it is 0.25.
   double dFA = (double)cFA / (cFA + cTR);
   double dFR = (double)cFR / (cFR + cTA);
   String sSummary =
    " TA: " + cTA + " FA: " + cFA + " TR: " + cTR + " FR: " + cFR + " FA Rate= " + dFA + " FR Rate= " + dFR;
   TestVoiceprintsCMState.log.info(LoggingUtils.makeLogLineFirstElementFormat(u,s,sSummary));
   // Also records the tested user and outcome label against the session number in the report log.
   ReportLog.log("TestVoicePrint",getSpeechPort().getSessionNo(),p,uTest + "," + s);
   }

  /**
   * A failed confirmation repeats verification against the same named user.
   */
  public void handleConfirmFailed()
   {prompt("P.try_again",new VerifyDigits(cm,uTest.getName()));}

  public void handleCancel()
   {TestVoiceprintsCMState.this.handleCancel();}
  }
 }
