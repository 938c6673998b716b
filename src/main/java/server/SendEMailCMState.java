/*
 * Voice-email flow: it records a spoken message and hands it to the mail manager for a set of
 * users. The constructor resolves the names into entities, expands them into users, builds a
 * per-user .wav path, and collects the users who have no email address. After the start checks,
 * the states run in this order: AnnounceRecording, CheckAddresses, optionally ConfirmNoAddr,
 * PromptForMessage, RecordMessage, AnnounceConfirm, then Confirm. The shared FileSaver fs is saved
 * before recording starts. Every exit before confirmation calls restore, and only
 * Confirm.handleYes calls commit.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

////////////////////////////////////////////////////////////////////////////////
// SendEMailCMState
////////////////////////////////////////////////////////////////////////////////
public class SendEMailCMState extends CMState {
  /**
   * Entities exactly as named, with groups unexpanded; used for the empty-group check and the
   * spoken list of recipients.
   */
  private EntitySet es;
  /**
   * Users after group expansion; this is the list that is checked for addresses and passed to
   * sendVoiceEMail.
   */
  private UserSet us;
  /**
   * Subset of us with an empty email string, computed once by the constructor.
   */
  private UserSet usNo;
  private String sFileName;
  private FileSaver fs;
  
  //---------------------------------------------------------------------------
  public SendEMailCMState(CallMan cm,StringSet ssNames) {
    super("SendEMail",cm);
    
    es = getEntities(ssNames);
    us = es.expand();
    // Example: user "ann" records to "<VMessageDir>/ann-EMail-<stamp>.wav"; the stamp
    // distinguishes repeated recordings by the same user.
    sFileName = getSystemInfo().getVMessageDir() + "/" + u.getUserName() + "-" + "EMail-" + MessageMan.getUniqueTimeStamp() + ".wav";
    fs = new FileSaver(getServer());
    
    // Must run after us is set, since it scans us.
    setRecipientsWithNoEMail();
    }
    
  //-----------------------------------------------------------------------------
  public void start() {
    // If outgoing mail is disabled, the flow ends with a goodbye before groups are checked. If
    // checkEmptyGroups fails, it has already issued its own goodbye, so start does nothing more.
    if(!getSystemInfo().mi.isOutgoingEnabled())
      promptBye("P.sending_email_not_enabled");
    else if(checkEmptyGroups())
      setState(new AnnounceRecording(cm));
    }
    
  //-----------------------------------------------------------------------------
  private boolean checkEmptyGroups() {
    // Stops at the first empty group and names only that group in the goodbye.
    for(int i=0; i<es.size(); i++) {
      Entity e = es.elementAt(i);
    
      if(e.isGroup() && ((Group)e).isEmpty()) {
        promptBye(new FatPrompt("P.no_members_in_group,1",e.getNamePrompt(getParty())));
        return false;
        }
      }
    return true;
    }
    
  //-----------------------------------------------------------------------------
  private void setRecipientsWithNoEMail() {
    usNo = new UserSet();
    
    for(int i=0; i<us.size(); i++) {
      // Only an empty string counts as missing.
      if(us.elementAt(i).getEMail().equals(""))
        usNo.add(us.elementAt(i));
      }
    }
    
  //-----------------------------------------------------------------------------
  public void handleCancel() {
    promptBye("P.cancelled_send_email");
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // AnnounceRecording
  ////////////////////////////////////////////////////////////////////////////////
  private class AnnounceRecording extends PromptCMState {
    //-------------------------------------------------------------------------
    public AnnounceRecording(CallMan cm) {
      super("AnnounceRecording",cm);
      }
    
    //-------------------------------------------------------------------------
    public Prompt getPrompt() {
      CatPrompt p = new CatPrompt();
      // Speaks es rather than us, so a group is announced by its name, not by its members.
      p.add(new FatPrompt("P.recording_an_email_for,1",new NamesPrompt(es,3,getParty())));
      p.add(getConfirmSilence());
      return p;
      }
      
    //-------------------------------------------------------------------------
    public CMState getNextState() {
      return new CheckAddresses(cm);
      }
      
    //-------------------------------------------------------------------------
    public void handleCancel() {
      SendEMailCMState.this.handleCancel();
      }
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // CheckAddresses
  ////////////////////////////////////////////////////////////////////////////////
  private class CheckAddresses extends CMState {
    //-------------------------------------------------------------------------
    public CheckAddresses(CallMan cm) {
      super("CheckAddresses",cm);
      }
      
    //-------------------------------------------------------------------------
    public void start() {
      // Example: 5 users with 2 lacking addresses leads to ConfirmNoAddr. If all 5 lack one, the
      // flow ends with the same list, because no one could receive the mail. If none lack one, it
      // goes straight to recording.
      if(usNo.size() == 0)
        setState(new PromptForMessage(cm));
      else if(usNo.size() == us.size())
        promptBye(getNoAddrPrompt());
      else
        prompt(getNoAddrPrompt(),new ConfirmNoAddr(cm));
      }
    }
    
  //-----------------------------------------------------------------------------
  private Prompt getNoAddrPrompt() {
    // Names at most three users; with five missing, the first three are spoken followed by "and
    // others".
    if(usNo.size() <= 3)
      return new FatPrompt("P.i_have_no_address_for,1",new NamesPrompt(new EntitySet(usNo),1,getParty()));
    else
      return new FatPrompt("P.i_have_no_address_for,1,P.and_others",new NamesPrompt(new EntitySet(usNo.getFirstN(3)),1,getParty()));
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // ConfirmNoAddr
  ////////////////////////////////////////////////////////////////////////////////
  private class ConfirmNoAddr extends YesOrNoCMState {
    //-------------------------------------------------------------------------
    public ConfirmNoAddr(CallMan cm) {
      // Yes continues to recording; No and cancel both end with the outer cancel message.
      super("ConfirmNoAddresses",cm,new EscalatingPrompt("P.do_you_still_want_to_send"));
      }
      
    //-------------------------------------------------------------------------
    public void handleYes() {
      setState(new PromptForMessage(cm));
      }
      
    //-------------------------------------------------------------------------
    public void handleNo() {
      handleCancel();
      }
      
    //-------------------------------------------------------------------------
    public void handleCancel() {
      SendEMailCMState.this.handleCancel();
      }
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // PromptForMessage
  ////////////////////////////////////////////////////////////////////////////////
  private class PromptForMessage extends PromptCMState {
    //-------------------------------------------------------------------------
    public PromptForMessage(CallMan cm) {
      super("PromptForMessage",cm);
      }
    
    //-------------------------------------------------------------------------
    public Prompt getPrompt() {
      return new CatPrompt("P.record_message_at_beep","P.beep");
      }
      
    //-------------------------------------------------------------------------
    public CMState getNextState() {
      // Passes the outer sFileName, which the inner field of the same name then holds.
      return new RecordMessage(cm,sFileName);
      }
      
    //-------------------------------------------------------------------------
    public void handleCancel() {
      SendEMailCMState.this.handleCancel();
      }
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // RecordMessage
  ////////////////////////////////////////////////////////////////////////////////
  private class RecordMessage extends RecordLongCMState {
    private String sFileName;
    
    //-------------------------------------------------------------------------
    public RecordMessage(CallMan cm,String sFileName) {
      // Recording goes to fs's temporary name for the final path, so the final path is only ever
      // reached through fs.
      super("RecordMessage",cm,fs.getTempName(sFileName),null);
      this.sFileName = sFileName;
      }
    
    //-------------------------------------------------------------------------
    public void start() {
      // fs.save is called with the final path before the recorder starts, so each abort handler
      // below has saved state to restore.
      fs.save(sFileName);
      super.start();
      }
      
    //-------------------------------------------------------------------------
    public boolean isSpeechPortTimeoutEnabled() {
      // Returns false so that the speech-port timeout does not apply during this long recording.
      return false;
      }
      
    //-------------------------------------------------------------------------
    public CMState getNextState() {
      return new AnnounceConfirm(cm);
      }
      
    //-------------------------------------------------------------------------
    public void handleCancel() {
      // Each abort path stops the recorder first, then restores fs, then hands off to the relevant
      // outer or base handler.
      stopRecording();
      fs.restore();
      SendEMailCMState.this.handleCancel();
      }
      
    //-------------------------------------------------------------------------
    public void handleUrgent(Call c) {
      stopRecording();
      fs.restore();
      super.handleUrgent(c);
      }
      
    //-------------------------------------------------------------------------
    public void handleLinkFailed() {
      stopRecording();
      fs.restore();
      super.handleLinkFailed();
      }
      
    //-------------------------------------------------------------------------
    public void handleHangUp() {
      stopRecording();
      fs.restore();
      // Unlike a confirmed send, a hang-up here restores fs and goes inactive, so nothing is
      // emailed.
      setState(new InactiveCMState(cm));
      }
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // AnnounceConfirm
  ////////////////////////////////////////////////////////////////////////////////
  private class AnnounceConfirm extends CMState {
    //-------------------------------------------------------------------------
    public AnnounceConfirm(CallMan cm) {
      super("AnnounceConfirm",cm);
      }
      
    //-------------------------------------------------------------------------
    public void start() {
      // The question is spoken here, which is why Confirm itself uses a zero-length silence
      // prompt.
      prompt("P.confirm_send_message",new Confirm(cm));
      }
    }
      
  ////////////////////////////////////////////////////////////////////////////////
  // Confirm
  ////////////////////////////////////////////////////////////////////////////////
  private class Confirm extends YesOrNoCMState {
    //-------------------------------------------------------------------------
    private Confirm(CallMan cm) {
      super("ConfirmSend",cm,new SilencePrompt(0.0));
      }
      
    //-------------------------------------------------------------------------
    public void handleYes() {
      // Commit runs before the mail manager receives sFileName. us is passed whole, including any
      // users listed in usNo.
      fs.commit();
      getServer().getMailMan().sendVoiceEMail(u,us,sFileName);
      promptBye("P.message_sent");
      }
      
    //-------------------------------------------------------------------------
    public void handleNo() {
      handleCancel();
      }
      
    //-------------------------------------------------------------------------
    public void handleCancel() {
      // Ends with "P.cancelled_message" rather than the outer "P.cancelled_send_email".
      fs.restore();
      promptBye("P.cancelled_message");
      }
    
    //-------------------------------------------------------------------------
    public void handleUrgent(Call c) {
      // Urgent calls and link failures also restore fs before the base handling runs.
      fs.restore();
      super.handleUrgent(c);
      }
      
    //-------------------------------------------------------------------------
    public void handleLinkFailed() {
      fs.restore();
      super.handleLinkFailed();
      }
    }
  }
