/*
 * Abstract call-manager state that asks the caller for a reminder time through an inner recognizer
 * whose grammar comes from TimeGrammar. The recognizer turns the recognized slots into a
 * ReminderDetails and wraps it in a confirm result. Subclasses supply the prompt, cancel handling
 * and next state. The result's getActionState passes the details to getNextState, and its confirm
 * prompt reads them back to the caller.
 */
package com.syvario.voice.server.call.manager.state;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.util.Date;

import server.CallMan;
import server.DialogResult;
import server.DialogResultSet;
import server.RecognizeCMState;
import server.Recognizer;
import server.ReminderDetails;
import server.TimeConverter;
import server.TimeGrammar;

public abstract class AskForTimeCMState extends ConfirmDialogCMState
{
  protected boolean bConfirm;

  public AskForTimeCMState(String sName, CallMan cm, boolean bConfirm) {
    super(sName, cm);
    this.bConfirm = bConfirm;
    // The recognizer is an inner class, so it can reach this state's info logging and
    // getNextState.
    setRecognizer(new AskForTimeRecognizer(this));
  }

  protected boolean isConfidenceLow(DialogResultSet rs)
  {
    // With bConfirm true, confidence counts as low for every result set; otherwise the base class
    // decides.
    if (this.bConfirm) {
      return true;
    }
    return super.isConfidenceLow(rs);
  }

  public abstract void handleCancel();

  public abstract Prompt getPrompt();

  public abstract CMState getNextState(ReminderDetails reDetails);

  private class AskForTimeRecognizer extends Recognizer
  {
    public AskForTimeRecognizer(RecognizeCMState cs) {
      super(cs);
    }

    public String createGrammar() {
      return TimeGrammar.writeJITFile(getParty());
    }

    public String getGrammarName() {
      return "timeaction";
    }

    /**
     * Chooses one of three branches by the Type slot: relative, recurring (two spellings), or
     * anything else, read as an absolute clock time. dtDeliver starts at the current time, and an
     * interval that matches no switch case leaves it there.
     */
    public DialogResult processResult(int iInterp) {
      String sHour = null;

      String sMinute = null;

      String sAMPM = null;

      String sType = getValue(iInterp, "Type");
      Date dtDeliver = new Date();
      ReminderDetails reDetails;
      if (sType.equals("relative"))
      {
        String sInterval = getValue(iInterp, "interval");
        String sMinutes = getValue(iInterp, "minuteNumber");
        String sHours = getValue(iInterp, "hourNumber");

        AskForTimeCMState.this.info("Recognition Result: sType=" + sType + ", sInterval=" + sInterval + ", sMinutes=" + sMinutes + ", sHours=" + sHours);

        // A switch on a null String throws NullPointerException, so relative and recurring results
        // need an interval slot.
        switch (sInterval) {
        case "minutes":
          dtDeliver = TimeConverter.ConvertRelativeTimeMinutesToDate(sMinutes);
          break;
        case "hours":
          dtDeliver = TimeConverter.ConvertRelativeTimeHoursToDate(sHours);
          break;
        case "hoursandminutes":
          dtDeliver = TimeConverter.ConvertRelativeTimeHoursMinutesToDate(sHours, sMinutes);
        }

        reDetails = new ReminderDetails(dtDeliver, ReminderDetails.rtRelative, sMinutes, sHours);
      }
      else if ((sType.equals("reoccuring")) || (sType.equals("reoccuringperiod")))
      {
        String sInterval = getValue(iInterp, "interval");
        String sMinutes = getValue(iInterp, "minuteNumber");
        String sHours = getValue(iInterp, "hourNumber");
        String sPeriod = getValue(iInterp, "Period");

        AskForTimeCMState.this.info("Recognition Result: sType=" + sType + ", sInterval=" + sInterval + ", sMinutes=" + sMinutes + ", sHours=" + sHours + ", sPeriod=" + sPeriod);

        switch (sInterval) {
        case "minutes":
          dtDeliver = TimeConverter.ConvertRelativeTimeMinutesToDate(sMinutes);
          break;
        case "hours":
          dtDeliver = TimeConverter.ConvertRelativeTimeHoursToDate(sHours);
          break;
        case "hoursandminutes":
          dtDeliver = TimeConverter.ConvertRelativeTimeHoursMinutesToDate(sHours, sMinutes);
        }
        // An empty Period slot becomes "24"; any other value, null included, goes to
        // ReminderDetails unchanged.
        if ("".equals(sPeriod))
        {
        	sPeriod = "24";
        }
        
        reDetails = new ReminderDetails(dtDeliver, ReminderDetails.rtRecurring, sMinutes, sHours, sPeriod);
      }
      else {
        // Any Type outside the relative and recurring values reaches here, so it is read from the
        // HOUR, MINUTE and AMPM slots.
        sHour = getValue(iInterp, "HOUR");
        sMinute = getValue(iInterp, "MINUTE");
        sAMPM = getValue(iInterp, "AMPM");

        AskForTimeCMState.this.info("Recognition Result: sHour=" + sHour + ", sMinute=" + sMinute + ", sAMPM=" + sAMPM);

        dtDeliver = TimeConverter.ConvertAbsoluteTimeToDate(sHour, sMinute, sAMPM);

        AskForTimeCMState.this.info("Scheduled time: " + dtDeliver.toString());
        reDetails = new ReminderDetails(dtDeliver);
      }
      // The result keeps the interpretation index and the details until confirmation or action.
      return new AskForTimeResult(this, iInterp, reDetails);
    }

    private class AskForTimeResult extends ConfirmResult
    {
      private ReminderDetails reDetails;

      public AskForTimeResult(AskForTimeCMState.AskForTimeRecognizer d, int iInterp, ReminderDetails reDetails)
      {
        super(d, iInterp);

        this.reDetails = reDetails;
      }

      public CMState getActionState(CallMan cm)
      {
        // The subclass of the enclosing state chooses where the call goes, given the recognized
        // details.
        return AskForTimeCMState.this.getNextState(this.reDetails);
      }

      public Prompt getConfirmPrompt(CallMan cm)
      {
        Prompt prTime = this.reDetails.getReminderDetailsPrompt();
        // The confirm prompt is a fixed prompt followed by the details' own prompt, joined by
        // CatPrompt.
        Prompt pr = new CatPrompt("P.itys", prTime);
        return pr;
      }

      public String toString()
      {
        return "AskForTime " + reDetails.toString();
      }
    }
  }
}
