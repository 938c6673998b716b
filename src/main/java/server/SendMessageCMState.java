/*
 * Voice-message flow: it records a spoken message and delivers it to the mailbox of each user
 * behind the named entities. The constructor resolves and expands recipients, takes one unique
 * time stamp, and fixes the sender and the final file name. If there are no empty groups and no
 * outside contacts, the states run AnnounceRecord, RecordSpeech, AnnounceConfirmSend, then
 * ConfirmSend. A hang-up during recording skips confirmation and goes to SendFromPhone. The shared
 * FileSaver fs is restored on every abort and committed before postMessages queues delivery.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import util.Util;

public class SendMessageCMState extends CMState {
  private EntitySet es;
  private UserSet us;
  private boolean bUrgent;
  private boolean bAnnounceName;
  private boolean bDelayed;
  /**
   * The same stamp names the sound file and is put in every VMessage, which ties each posted
   * message to the recording.
   */
  private long iTimeStamp;
  /**
   * The logged-in user if there is one, otherwise the calling party. It is used for the file name,
   * the spoken recipient list and the sender name.
   */
  private Party pFrom;
  private String sFileName;
  private FileSaver fs;

  public SendMessageCMState(CallMan cm,StringSet ssNames,boolean bUrgent,boolean bAnnounceName,boolean bDelayed) {
    // Resolves names to entities, then defers to the EntitySet constructor.
    this(cm,Entity.getEntities(cm.getServer(),ssNames),bUrgent,bAnnounceName,bDelayed);
    }
    
  //---------------------------------------------------------------------------
  public SendMessageCMState(CallMan cm,EntitySet es,boolean bUrgent,boolean bAnnounceName,boolean bDelayed) {
    super("SendMessage",cm);
    
    this.es = es;
    this.bUrgent = bUrgent;
    this.bAnnounceName = bAnnounceName;
    this.bDelayed = bDelayed;
    us = es.expand();
    iTimeStamp = VMessageMan.getUniqueTimeStamp();
    pFrom = getUser() == null ? getParty() : getUser();
    sFileName = VMessage.getFullFileName(pFrom,iTimeStamp);
    fs = new FileSaver(getServer());
    }
    
  //-----------------------------------------------------------------------------
  public void start() {
    if(checkEmptyGroupsAndOutsideBuddies())
      setState(new AnnounceRecord(cm));
    }
    
  //-----------------------------------------------------------------------------
  private boolean checkEmptyGroupsAndOutsideBuddies() {
    // Stops at the first failing entity and ends the call flow with a goodbye naming it.
    for(int i=0; i<es.size(); i++) {
      Entity e = es.elementAt(i);
    
      if(e.isGroup() && ((Group)e).isEmpty()) {
        promptBye(new FatPrompt("P.no_members_in_group,1",e.getNamePrompt(getParty())));
        return false;
        }

      // A user entity whose name UserMan treats as a personal name is refused, so no message is
      // recorded for it.
      if(e.isUser() && UserMan.isPersonalName(e.getName())) {
        promptBye(new FatPrompt("P.cannot_record_message_for_outside_contact,1",e.getNamePrompt(getParty())));
        return false;
        }
      }
    return true;
    }
    
  //-----------------------------------------------------------------------------
  public void handleCancel() {
    promptBye("P.cancelled_message");
    }
    
  //-----------------------------------------------------------------------------
  public void handleLinkFailed() {
    // Restores fs even when no recording has started yet.
    fs.restore();
    super.handleLinkFailed();
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // LeaveMessage
  ////////////////////////////////////////////////////////////////////////////////
  private class LeaveMessage extends PromptCMState {
    //-------------------------------------------------------------------------
    public LeaveMessage(CallMan cm) {
      super("LeaveMessage",cm);
      }
      
    //-------------------------------------------------------------------------
    public CMState getNextState() {
      return new RecordSpeech(cm,sFileName);
      }
    
    //-------------------------------------------------------------------------
    public Prompt getPrompt() {
      CatPrompt p = new CatPrompt();
      if(getUser() == null)
        p.add("P.record_message_at_beep_hang_up");
      else
        p.add("P.record_message_at_beep");
      p.add("P.beep");
      return p;
      }
      
    //-------------------------------------------------------------------------
    public void handleCancel() {
      SendMessageCMState.this.handleCancel();
      }
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // AnnounceRecord
  ////////////////////////////////////////////////////////////////////////////////
  private class AnnounceRecord extends PromptCMState {
    public AnnounceRecord(CallMan cm) {
      super("AnnounceRecord",cm);
      }
    
    public Prompt getPrompt() {
      CatPrompt p = new CatPrompt();
      // With bAnnounceName false, only the recording instruction and beep are played.
      if(bAnnounceName) {
        if(bUrgent)
          p.add(new FatPrompt("P.recording_an_urgent_message_for,1",new NamesPrompt(es,3,pFrom)));
        else
          p.add(new FatPrompt("P.recording_a_message_for,1",new NamesPrompt(es,3,pFrom)));
        }
      // Callers with no user get the hang-up variant, which matches handleHangUp sending the
      // message without confirmation.
      if(getUser() == null)
        p.add("P.record_message_at_beep_hang_up");
      else
        p.add("P.record_message_at_beep");
      p.add("P.beep");
      return p;
      }
      
    public CMState getNextState() {
      return new RecordSpeech(cm,sFileName);
      }
      
    public void handleCancel() {
      SendMessageCMState.this.handleCancel();
      }
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // RecordSpeech
  ////////////////////////////////////////////////////////////////////////////////
  private class RecordSpeech extends RecordLongCMState {
    private String sFileName;
    private boolean bHungUp;
    
    //-------------------------------------------------------------------------
    public RecordSpeech(CallMan cm,String sFileName) {
      // Records into fs's temporary name for sFileName, not into sFileName directly.
      super("RecordSpeech",cm,fs.getTempName(sFileName),null);
      this.sFileName = sFileName;
      }
    
    //-------------------------------------------------------------------------
    public void start() {
      // Logs the start before fs.save and the recorder start.
      report("StartRecord");
      fs.save(sFileName);
      super.start();
      }
      
    //-------------------------------------------------------------------------
    public boolean isSpeechPortTimeoutEnabled() {
      return false;
      }
      
    //-------------------------------------------------------------------------
    public CMState getNextState() {
      // Logging here records a normal end of recording before the confirmation step.
      report("EndRecord");
      return new AnnounceConfirmSend(cm);
      }
      
    //-------------------------------------------------------------------------
    public void handleCancel() {
      report("CancelRecord");
      stopRecording();
      fs.restore();
      SendMessageCMState.this.handleCancel();
      }
      
    //-------------------------------------------------------------------------
    public void handleUrgent(Call c) {
      report("CancelRecord");
      stopRecording();
      fs.restore();
      super.handleUrgent(c);
      }
      
    //-------------------------------------------------------------------------
    public void handleLinkFailed() {
      report("LinkFailed");
      stopRecording();
      fs.restore();
      super.handleLinkFailed();
      }
      
    //-------------------------------------------------------------------------
    public void handleHangUp() {
      // Commits before the existence check, because the check looks at the final sFileName. If
      // there is a file, it is sent without confirmation; if not, the state goes inactive.
      report("EndRecord");
      stopRecording();
      fs.commit();
      setState(Util.fileExists(sFileName) ? (CMState)new SendFromPhone(cm) : new InactiveCMState(cm));
      }
      
    //-------------------------------------------------------------------------
    private void report(String sAction) {
      // Log text is action, session number and recipient report names, separated by commas, for
      // example "EndRecord,<session>,<names>".
      ReportLog.log("LeaveMessage",0,getParty(),sAction + "," + getParty().getSessionNo() + "," + es.getReportNames());
      }
    }
  
  ////////////////////////////////////////////////////////////////////////////////
  // AnnounceConfirmSend
  ////////////////////////////////////////////////////////////////////////////////
  private class AnnounceConfirmSend extends CMState {
    public AnnounceConfirmSend(CallMan cm) {
      super("AnnounceConfirmSend",cm);
      }
    
    public void start() {
      prompt("P.confirm_send_message",new ConfirmSend(cm));
      }
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // ConfirmSend
  ////////////////////////////////////////////////////////////////////////////////
  private class ConfirmSend extends YesOrNoCMState {
    private ConfirmSend(CallMan cm) {
      // Zero-length silence, because AnnounceConfirmSend has already asked the question.
      super("ConfirmSend",cm,new SilencePrompt(0.0));
      }
      
    public void handleYes() {
      // Commit precedes postMessages, so the committed file is in place before delivery is queued.
      fs.commit();
      postMessages();
      promptBye("P.message_sent");
      }
      
    public void handleNo() {
      handleCancel();
      }
      
    /**
     * Restores, then ends with the outer "P.cancelled_message".
     */
    public void handleCancel() {
      fs.restore();
      SendMessageCMState.this.handleCancel();
      }
    
    public void handleUrgent(Call c) {
      fs.restore();
      super.handleUrgent(c);
      }
      
    public void handleLinkFailed() {
      fs.restore();
      super.handleLinkFailed();
      }
      
    }
    
  ////////////////////////////////////////////////////////////////////////////////
  // SendFromPhone
  ////////////////////////////////////////////////////////////////////////////////
  private class SendFromPhone extends CMState {
    public SendFromPhone(CallMan cm) {
      super("SendFromPhone",cm);
      }
      
    public void start() {
      postMessages();
      // postMessages only queues the event, so the call ends here before delivery need have
      // finished.
      cm.endCall(false);
      setState(new InactiveCMState(cm));
      }
    }
      
  ////////////////////////////////////////////////////////////////////////////////
  // postMessages
  ////////////////////////////////////////////////////////////////////////////////
  // Posts the messages in batches of 10 recipients, re-queuing itself until all are sent
  private void postMessages() {
    getServer().post(
      new Q.Event() {
        public void log() { }
      
        // The cursor lives in the event object, which is re-posted itself, so each dispatch
        // resumes where the last one stopped.
        private int iUser;
        
        public void dispatch() {
          // Example: 25 users are handled as 0–9, then 10–19 after a re-post, then 20–24, when
          // iEnd equals the size and no further post is made.
          int iEnd = Math.min(iUser + 10,us.size());
          for(; iUser < iEnd; iUser++) {
            User uTo = us.elementAt(iUser);
            VMessage m = new VMessage(iTimeStamp,1,pFrom.getName(),uTo.getUserName(),bUrgent);
            
            // Sent delayed when bDelayed is set or the recipient is not connected; otherwise
            // posted at once.
            if(bDelayed || !uTo.isConnected())
              uTo.getVMessageMan().postDelayed(m);
            else
              uTo.getVMessageMan().post(m);
            }
      
          if(iEnd < us.size())
            getServer().post(100,this);
          }
        }
      );
    }
  }
