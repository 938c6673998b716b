/*
 * Places an outbound call to one phone and waits for the far end to answer, playing a dialing
 * prompt followed by a silence that acts as the answer timeout. start records the number as the
 * last one dialed and places the call. If the far end joins, control moves to the in-progress
 * state, which reuses the same call. If it is unavailable or the silence runs out, the caller
 * hears why through the OtherUnavailable state. Both the join and unavailable paths post a
 * recent-call record, and cancel, link failure and urgent calls disconnect the outbound call
 * before their own handling.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlacePhoneCMState
  extends PromptCMState
{
    private static final Logger log = LoggerFactory.getLogger(PlacePhoneCMState.class);

  protected UnicastCall    call;
  protected Phone          phPhone;

  /**
   * Length of the silence after the dialing prompt; if nothing joins within these 30 seconds,
   * promptPlayed treats the call as unanswered.
   */
  public static final double dTimeoutSecs = 30.0;

  /**
   * Leaves phPhone null; start reaches the phone only through getPhoneToCall, which a subclass can
   * override to supply it.
   */
  public PlacePhoneCMState(CallMan cm)
  {
    this(cm,(Phone)null);
  }

  public PlacePhoneCMState(CallMan cm,String sPhoneNo)
  {
    // Builds the number against the calling party's local site and PIN, then chains through the
    // PhoneNumber and Phone constructors.
    this(cm,PhoneNumber.create(cm.getParty().getLocalSite(),cm.getParty(),
                             sPhoneNo,cm.getParty().getPIN()));
  }

  public PlacePhoneCMState(CallMan cm,PhoneNumber pn)
  {
    this(cm,new Phone(cm.getServer(),pn));
  }

  public PlacePhoneCMState(CallMan cm,Phone phPhone)
  {
    super("PlacePhone",cm);
    this.phPhone = phPhone;
  }

  public void start()
  {
    super.start();
    cm.setLastNumberDialed(getPhoneToCall().getPhoneNumber());
    // The call is created and placed only while call is still null, so a call set before start
    // runs is not placed a second time.
    if (call == null)
    {
      call = getCall();
      call.place();
    }
  }

  protected Phone getPhoneToCall()
  {
    return phPhone;
  }

  protected UnicastCall getCall()
  {
    // A unicast call from party p to exactly the one phone from getPhoneToCall.
    return new UnicastCall(p,new EntitySet(getPhoneToCall()),0);
  }

  public Prompt getPrompt()
  {
    CatPrompt prompt = new CatPrompt();
    prompt.add("P.dialing");
    prompt.add(new SilencePrompt(dTimeoutSecs));    // Timeout after some number of seconds
    return prompt;
  }

  public void promptPlayed()
  {
    log.info(LoggingUtils.makeLogLineFirstElementFormat(p, "timed out"));
    // Timeout is reported as reason 11, cancel as reason 12, so the two can be told apart in the
    // report log.
    ReportLog.log("Call",call.getSessionNo(),p,"Unavailable,11");
    call.disconnect(p);
  }

  public CMState getNextState()
  {
    // Reason 8 selects the "no answer" prompt in OtherUnavailable.
    return new OtherUnavailable(cm,8);
  }

  public void handleLinkFailed()
  {
    call.disconnect(p);
    super.handleLinkFailed();
  }

  public void handleCancel()
  {
    log.info(LoggingUtils.makeLogLineFirstElementFormat(p, "call cancelled"));
    ReportLog.log("Call",call.getSessionNo(),p,"Unavailable,12");
    call.disconnect(p);
    promptBye(getCancelledPrompt());    
  }
  
  public Prompt getCancelledPrompt()
  {
    return new AtomPrompt("P.cancelled_call");
  }
  
  public void handleUrgent(Call cUrgent)
  {
    call.disconnect(p);
    super.handleUrgent(cUrgent);
  }

  public void handleOtherUnavailable(Entity eOther,int iReason)
  {
    setState(new OtherUnavailable(cm,iReason));
    // Records the failed attempt with the unavailable reason; handleOtherJoined records the same
    // entry with reason 0.
    getUserMan().postRecentCall(getParty(), getPhoneToCall(), null, 1, call.getPriority(), iReason);
  }

  public void handleOtherJoined(Party pOther)
  {
  	setState(new UnicastInProgressCMState(cm,call));
    getUserMan().postRecentCall(getParty(), getPhoneToCall(), null, 1, call.getPriority(), 0);
  }

  private class OtherUnavailable
    extends PromptCMState
  {
    private int iReason;

    public OtherUnavailable(CallMan cm,int iReason)
    {
      super("OtherUnavailable",cm);
      this.iReason = iReason;
    }

    public Prompt getPrompt()
    {
      // Example: reason 3 plays "line is busy", 8 (the timeout path) "no answer", 7 the no-lines
      // prompt for the dialed phone's site, and any other value such as 12 the generic "did not go
      // through".
      switch (iReason)
      {
        case 3 :
          return new AtomPrompt("P.line_is_busy");
        case 8 :
          return new AtomPrompt("P.no_answer");
        case 7 :
        	return getNoLinesAvailablePrompt(getPhoneToCall().getSite());
        default :
          return new AtomPrompt("P.call_did_not_go_through");
      }
    }

    public void handleCancel()
    {
      // Cancelling while the reason is being played runs the outer cancel, which logs, disconnects
      // the call and says goodbye.
      PlacePhoneCMState.this.handleCancel();
    }
  }
}
