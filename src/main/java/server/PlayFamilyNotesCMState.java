/*
 * Plays recorded family notes for a patient ID. When no user is identified (u null), the ID is
 * typed on the keypad, confirmed with 1 or 2, and then the patient's name and most recent note are
 * played. When a user is known, the ID is collected by AskForDigitsCMState and the notes are
 * played with their timestamps. All inner states share sPatient, sNotesFileName and iMostRecent on
 * the outer object, and their cancel, urgent and link-failure events are forwarded to the outer
 * handlers.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.DigitsPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FilePrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;
import com.syvario.voice.server.prompt.TimeDatePrompt;

import java.io.File;
import java.util.Date;

public class PlayFamilyNotesCMState
  extends CMState
{
  /**
   * The entry prompt is replayed while the counter is below 3: counts 0, 1 and 2 replay it, and on
   * the fourth expiry the call moves to goodbye.
   */
  private static final int     cMaxAskForPatientID = 3;
  /**
   * Used both as the silence after the entry prompt (6000 / 1000.0 = 6.0 seconds) and as the gap
   * allowed between key presses.
   */
  private static final long    cDTMFTimeoutMillis  = 5000 + 1000;  // 6 seconds

  private String               sPatient;           // Patient ID
  private String               sPatientFileName;   // Patient File name - contains base spoken name
  private String               sNotesFileName;     // Current Notes File name we're playing
  private FamilyNotesMan       fnm;
  private boolean              bEarlier;           // Whether we're looking back in history
  /**
   * Index handed to getFileName; it starts at 0, and getNextFileName advances it after every
   * lookup.
   */
  private int                  iMostRecent;
  private int                  cAskForPatientID = 0;  // Times the patient ID has been asked for

  public PlayFamilyNotesCMState(CallMan cm,boolean bEarlier)
  {
    super("PlayFamilyNotes",cm);

    this.bEarlier = bEarlier;
    this.fnm = getServer().getFamilyNotesMan();
  }

  /**
   * With no identified user, the ID must be entered on the keypad; otherwise it is collected as
   * digits.
   */
  public void start()
  {
    if (u == null)
      setState(new AskToEnterPatientID(cm));
    else
      setState(new AskForPatientID(cm));
  }

  public void handleCancel()
  {
    promptBye("P.cancelled_play_family_notes");
  }

  public void handleUrgent(Call cUrgent)
  {
    setState(new IncomingCMState(cm,cUrgent));
  }

  private boolean getNextFileName()
  {
    // Post-increment: the first call looks up index 0, the next index 1, and so on. The index
    // advances even when the lookup returns null.
    sNotesFileName  = fnm.getFileName(sPatient,iMostRecent++,false);
    return sNotesFileName != null;
  }

  private class AskForPatientID
    extends AskForDigitsCMState
  {
    public AskForPatientID(CallMan cm)
    {
      // Asks for exactly as many digits as a patient ID has.
      super("AskForDigits",cm,fnm.getPatientIDLength(),true);
    }

    public Prompt getPrompt()
    {
      return new AtomPrompt("P.say_the_patient_id");
    }

    public void handleCancel()
    {
      PlayFamilyNotesCMState.this.handleCancel();
    }

    public void handleConfirmFailed()
    {
      setState(new AskForPatientID(cm));
    }

    public CMState getNextState(CallMan cm,String sDigits)
    {
      // Stores the digits in the shared field before GetNextNotes reads them.
      sPatient = sDigits;
      return new GetNextNotes(cm);
    }
  }

  private class GetNextNotes
    extends CMState
  {
    public GetNextNotes(CallMan cm)
    {
      super("GetNextNotes",cm);
    }

    public void start()
    {
      // When index 0 yields no file, the goodbye wording depends on whether earlier notes were
      // requested.
      if (getNextFileName())
        setState(new Play(cm,true));
      else
      if (bEarlier)
        promptBye(new FatPrompt("P.no_earlier_family_notes_for,1",
                                new DigitsPrompt(sPatient)));
      else
        promptBye(new FatPrompt("P.no_family_notes_for,1",
                                new DigitsPrompt(sPatient)));
    }
  }

  private class Play
    extends PlayerCMState
  {
    private boolean bFirstTime;

    public Play(CallMan cm,boolean bFirstTime)
    {
      super(cm);

      this.bFirstTime = bFirstTime;
    }

    public Prompt getPrompt()
    {
      // The timestamp is parsed from the file's base name, with the path stripped by File.getName.
      // Only the first Play also speaks the patient ID before it.
      Prompt pTimestamp = new TimeDatePrompt(new Date(fnm.extractTimestamp(sPatient,
                                                                           new File(sNotesFileName).getName(),
                                                                           false)),true);
      if (bFirstTime)
        return new CatPrompt(new DigitsPrompt(sPatient),pTimestamp);
      else
        return pTimestamp;
    }

    public void handleDone()
    {
      // Without bEarlier only one note is played. With it, each finished note fetches the next
      // index until getFileName returns null.
      if (bEarlier && getNextFileName())
        setState(new Play(cm,false));
      else
        setState(new GoodbyeCMState(cm));
    }

    public void handleCancel()
    {
      PlayFamilyNotesCMState.this.handleCancel();
    }

    public void handleUrgent(Call c)
    {
      PlayFamilyNotesCMState.this.handleUrgent(c);
    }

    public void handleLinkFailed()
    {
      PlayFamilyNotesCMState.this.handleLinkFailed();
    }

    public String getFileName()
    {
      return sNotesFileName;
    }
  }

  private class AskToEnterPatientID
    extends PromptCMState
  {
    public AskToEnterPatientID(CallMan cm)
    {
      super("AskToEnterPatientID",cm);
    }

    public Prompt getPrompt()
    {
      return new CatPrompt("P.enter_access_code",
                           new SilencePrompt((double)cDTMFTimeoutMillis / 1000.0));
    }

    public CMState getNextState()
    {
      // The counter is shared by every AskToEnterPatientID, including ones re-entered after a key
      // timeout, so the limit applies to the whole call.
      if (cAskForPatientID++ < cMaxAskForPatientID)
        return new AskToEnterPatientID(cm);
      else
        return new GoodbyeCMState(cm);
    }

    public void handleDTMF(char chDTMF)
    {
      // The pressed key is handed to the new state so the first digit is not lost.
      setState(new DTMF(cm,chDTMF));
    }

    public void handleCancel()
    {
      PlayFamilyNotesCMState.this.handleCancel();
    }
  }

  private class DTMF
    extends CMState
  {
    private char           chDTMF;
    private String         sDTMF;
    private TouchToneTimer evTimer;

    private static final int cMaxDTMF = 20;

    public DTMF(CallMan cm,char chDTMF)
    {
      super("DTMF",cm);

      this.chDTMF = chDTMF;
      this.sDTMF  = "";
    }

    public void start()
    {
      // Processes the key that caused this state to be entered.
      handleDTMF(chDTMF);
    }

    public void handleDTMF(char chDTMF)
    {
      // Cancels the pending timer so that only the gap after the latest key can time out.
      if (evTimer != null)
        getServer().removeTimer(evTimer);

      sDTMF += chDTMF;

      // Example: with a 4-digit ID, keys one to three each start a fresh 6-second timer, and the
      // fourth key moves on to confirmation.
      if (sDTMF.length() == fnm.getPatientIDLength())
      {
        sPatient = sDTMF;
        setState(new ConfirmPatientID(cm));
      }
      else
      {
        evTimer = new TouchToneTimer();
        getServer().post(cDTMFTimeoutMillis,evTimer);
      }
    }

    public void handleHangUp()
    {
      PlayFamilyNotesCMState.this.handleCancel();
    }

    public void handleBusy()
    {
      PlayFamilyNotesCMState.this.handleCancel();
    }

    private class TouchToneTimer
      extends Q.Event
    {
      public void log()
      {
      }

      public void dispatch()
      {
        // A timer acts only if this state is still live and it is the latest one posted. Stale
        // timers from earlier keys do nothing, and a timeout discards the digits typed so far.
        if (!DTMF.this.isDead() && this == evTimer)
          DTMF.this.setState(new AskToEnterPatientID(cm));
      }

      public String toString()
      {
        return "TouchToneTimer";
      }
    }
  }

  private class ConfirmPatientID
    extends YesOrNoCMState
  {
    public ConfirmPatientID(CallMan cm)
    {
      super("ConfirmPatientID",cm);
    }

    public Prompt getPrompt()
    {
      return new FatPrompt("1,"+"P.press_one_if_correct",
                           new DigitsPrompt(sPatient));
    }

    public void handleYes()
    {
      // Index 0 with true looks up the patient's name file; if there is none, the patient is
      // treated as having no notes.
      sPatientFileName = fnm.getFileName(sPatient,0,true);
      if (sPatientFileName != null)
        setState(new PlayMostRecent(cm));
      else
        promptBye(new FatPrompt("P.no_family_notes_for,1",
                                new DigitsPrompt(sPatient)));
    }

    public void handleNo()
    {
      setState(new AskToEnterPatientID(cm));
    }

    public void handleDTMF(char chDTMF)
    {
      // Key 1 confirms and key 2 rejects; any other key replays the confirmation prompt.
      switch(chDTMF)
      {
        case '1':
          handleYes();
          break;

        case '2': 
          handleNo();
          break;

        default:
          setState(new ConfirmPatientID(cm));
      }
    }

    public void handleCancel()
    {
      PlayFamilyNotesCMState.this.handleCancel();
    }
  }

  private class PlayMostRecent
    extends CMState
  {
    public PlayMostRecent(CallMan cm)
    {
      super("PlayMostRecent",cm);
    }

    public void start()
    {
      // Speaks the patient's name, pauses 2 seconds and plays the note, then ends the call.
      promptBye(getPrompt());
    }

    private Prompt getPrompt()
    {
      CatPrompt prompt = new CatPrompt();
      prompt.add(new FatPrompt("P.this_message_is_for,1,"+
                               "P.if_incorrect_please_hang_up",
                               new FilePrompt(fnm.getPromptName(sPatient,0,true))));
      prompt.add(new SilencePrompt(2.0));
      prompt.add(new FilePrompt(fnm.getPromptName(sPatient,0,false)));

      return prompt;
    }
  }
}
