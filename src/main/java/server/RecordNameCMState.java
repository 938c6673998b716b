/*
 * Walks a caller through recording a user's name prompts as a chain of inner states: an optional
 * permission check and confirmation of which user, then record-and-confirm steps for the full
 * name, the first name and, when the user has one, an identifying phrase, ending in Final. Each
 * recording goes to the temporary name from one shared FileSaver after fs.save is called on the
 * real file, and Final commits fs while cancel, urgent-call and link-failure paths call restore.
 * The inner states forward cancel, urgent and link-failure events to the outer handlers so cleanup
 * lives in one place. Cancel, permission refusal, a file in use and Final all lead on to csNext,
 * while an urgent call switches to IncomingCMState.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordNameCMState extends CMState
{
   private static final Logger log = LoggerFactory.getLogger(RecordNameCMState.class);

   /**
    * The one user every inner state prompts about and records files for.
    */
   private User uRecord;			//which user we're recording for
   /**
    * True only when uRecord is the very same object as the inherited u; it skips the permission
    * check and picks the your-name wording in the instructions.
    */
   private boolean bThisUser;		//this user is recording?
   /**
    * When true, CheckPermissions goes straight to AnnounceRecordPrompts instead of asking
    * ConfirmRecordName first.
    */
   private boolean bAfterConfirm;	//user to record for already confirmed?
   /**
    * One FileSaver shared by every recording step, so a single restore or commit covers the
    * full-name, first-name and phrase files together.
    */
   private FileSaver fs;			//temporary file I/O
   private CMState csNext;			//next state to go to when done

   /**
    * Looks the user up by name among the call state's entities; the cast throws ClassCastException
    * if that entity is not a User.
    */
   public RecordNameCMState(CallMan cm, String sName, boolean bAfterConfirm, CMState csNext)
     { this(cm, (User)(cm.getState().getEntity(sName)), bAfterConfirm, csNext); }

   public RecordNameCMState(CallMan cm, User uRecord, boolean bAfterConfirm, CMState csNext)
   {
      super("RecordFullName", cm);
      this.uRecord = uRecord;
      bThisUser = (uRecord == u);
      this.bAfterConfirm = bAfterConfirm;
      this.fs = new FileSaver(getServer());
      this.csNext = csNext;
   } //constructor


   /**
    * Users recording their own name skip both the permission check and the which-user
    * confirmation.
    */
   public void start()
   {
      if (bThisUser) //if we're recording for this user, always start from announce prompts
        setState(new AnnounceRecordPrompts(cm));
      else
        setState(new CheckPermissions(cm));
   } //start


   /**
    * Plays the cancellation prompt leading on to csNext, then calls restore on fs; every inner
    * state routes its cancel here, so this is the single cleanup point for cancellation.
    */
   public void handleCancel()
   {
      prompt("P.cancelled_record_name", csNext);
      restore();
   } //handleCancel


   /**
    * The urgent call takes over through IncomingCMState and the flow never reaches Final, so fs is
    * restored here.
    */
   public void handleUrgent(Call c)
   {
      setState(new IncomingCMState(cm, c));
      restore();
   } //handleUrgent


   /**
    * Runs the inherited link-failure handling first, then restores fs.
    */
   public void handleLinkFailed() //****** Overrides
   {
      super.handleLinkFailed();
      restore();
   } //handleLinkFailed
   
   /**
    * Asks the caller to confirm whose prompts are about to be recorded; reached only when
    * recording for another user with permission and without prior confirmation.
    */
   private class ConfirmRecordName extends YesOrNoCMState
   {
      public ConfirmRecordName(CallMan cm)
        { super("ConfirmRecordName", cm); }

      public Prompt getPrompt()
      {
           return new CatPrompt(
              new FatPrompt("P.recording_prompts_for,1",
                 uRecord.getNamePrompt(getParty())),
              "P.is_this_correct");
      } //getPrompt

      public void handleYes()
        { setState(new AnnounceRecordPrompts(cm)); }

      public void handleNo()
        { handleCancel(); }

      public void handleCancel()
        { RecordNameCMState.this.handleCancel(); }

      public void handleLinkFailed() //Overrides
        { RecordNameCMState.this.handleLinkFailed(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }
   } //inner class ConfirmRecordName

   private class CheckPermissions extends CMState
   {
   	   public CheckPermissions(CallMan cm)
        { super("CheckPermissions", cm); }

       public void start()
       {
           // Permission is checked on u, not uRecord; without it the caller hears a refusal and
           // moves on to csNext, and no fs.save has run yet at this point.
           if (u.hasPermissions(GroupInfo.PermissionsInfo.pRecordNamesPrompts))//check permission
           {
               if ( bAfterConfirm )
                  setState(new AnnounceRecordPrompts(cm));
               else
                  setState(new ConfirmRecordName(cm));
           } //if
           else
              prompt("P.no_permission_record_user_prompts", csNext);
       } //start
   } //inner class CheckPermissions

   /**
    * Announces whose prompts are being recorded, gives the full-name instruction worded for self
    * or other, then the beep; it is also where RecordFullName's error path and a No at
    * ConfirmFullName return.
    */
   private class AnnounceRecordPrompts extends PromptCMState
   {
      public AnnounceRecordPrompts(CallMan cm)
        { super("AnnounceRecordPrompts", cm); }

      public Prompt getPrompt()
      {
         CatPrompt pr = new CatPrompt("P.recording_prompts_for",
              uRecord.getNamePrompt(getParty()));
         pr.add(bThisUser ?
                "P.say_your_first_and_last_name_at_tone" :
                "P.say_the_first_and_last_name_at_tone");
         pr.add("P.beep");
         return pr;
      } //getPrompt

      /**
       * Each pass builds a fresh RecordFullName, so fs.save runs again on every retry.
       */
      public CMState getNextState() //*****> Overrides

        { return new RecordFullName(cm, uRecord); }

      public void handleCancel() //***** > Overrides
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }
   } //inner class AnnounceRecordPrompts


   private class RecordFullName extends RecordCMState
   {

      /**
       * The recorder writes into fs's temporary name for the full-name file, while start saves the
       * real file first.
       */
      public RecordFullName(CallMan cm, User uRecord)
        { super("RecordFullName", cm, fs.getTempName(uRecord.getNamePromptFile())); }

      public void start() //******** Overrides
      {
         // If fs.save fails the recording never starts; the caller hears P.prompt_in_use and goes
         // on to csNext without a restore.
         if ( fs.save(uRecord.getNamePromptFile()) )
            super.start();
         else
            prompt("P.prompt_in_use", csNext);
      } //start

      public CMState getNextState()
        { return new ConfirmFullName(cm, false); }

      /**
       * A failed recording goes back to the announcement so the caller hears the instructions and
       * beep again.
       */
      public CMState getErrorState()
        { return new AnnounceRecordPrompts(cm); }

      public void handleCancel() //**** Overrides
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }

      public void handleLinkFailed()
        { RecordNameCMState.this.handleLinkFailed(); }
   } //inner class RecordFullname


   private class ConfirmFullName extends YesOrNoCMState //Similar to Recordpromptcmstate
   {
      /**
       * False on first entry; a speak error builds a new instance with it set, so a second speak
       * error cancels the whole flow instead of looping.
       */
      private boolean bRetry;

      public ConfirmFullName(CallMan cm, boolean bRetry)
      {
         super("ConfirmFullName", cm);
         this.bRetry = bRetry;
      } //constructor

      public Prompt getPrompt()
      {
         CatPrompt p = new CatPrompt();
         p.add(new FatPrompt("P.i_heard,1",uRecord.getNamePrompt()));
         p.add("P.confirm_recording");
         return new EscalatingPrompt(p, "P.confirm_recording");
      } //getPrompt

      public void handleYes()
        { setState(new PromptForFirstName(cm)); }

      /**
       * A No re-announces and restores fs; RecordFullName.start will then call fs.save again on
       * the same file.
       */
      public void handleNo()
      {
         setState(new AnnounceRecordPrompts(cm));
         RecordNameCMState.this.restore();
      } //handleNo

      /**
       * Example: a speak error with bRetry false logs and re-enters as ConfirmFullName(cm, true);
       * a second speak error there logs and cancels, playing P.cancelled_record_name and restoring
       * fs.
       */
      public void handleSpeakError()
      {
        if ( bRetry )
        {
          log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(),
                                                 "Second speak error - cancel record name."));
          handleCancel();
        }
        else
        {
          log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(),
                                                 "Speak error - retry full name confirmation."));
          setState(new ConfirmFullName(cm, true));
        }
      } //handleSpeakError

      public void handleCancel()
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }

      public void handleLinkFailed() //****> Overrides
        { RecordNameCMState.this.handleLinkFailed(); }

   } //inner class ConfirmFullName

   /**
    * Instruction plus beep for the first name; both ConfirmFirstName's No and RecordFirstName's
    * error path return here, so retries do not replay the full-name steps.
    */
   private class PromptForFirstName extends PromptCMState //Similar to announcerecordpromptscmstate
   {
      public PromptForFirstName(CallMan cm)
        { super("PromptForFirstName",cm); }

      public Prompt getPrompt()
        { return new CatPrompt(bThisUser ? "P.say_your_first_name_at_tone" : "P.say_the_first_name_at_tone", "P.beep"); }

      public CMState getNextState() //****> Overrides
        { return new RecordFirstName(cm, uRecord); }

      public void handleCancel() //****> Overrides
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }


      public void handleLinkFailed()
        { RecordNameCMState.this.handleLinkFailed(); }

   } //inner class PromptForFirstName


   private class RecordFirstName extends RecordCMState
   {
      public RecordFirstName(CallMan cm, User uRecord)
        { super("RecordFirstName", cm, fs.getTempName(uRecord.getFirstNamePromptFile())); }

      public void start() //****> Overrides
      {
         // Same save-then-record rule as RecordFullName, applied to the first-name file.
         if ( fs.save(uRecord.getFirstNamePromptFile()) )
            super.start();
         else
            { prompt("P.prompt_in_use", csNext); }
      } //start

      public CMState getNextState()
        { return new ConfirmFirstName(cm, false); }

      public CMState getErrorState()
        { return new PromptForFirstName(cm); }

      public void handleCancel()
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }

      public void handleLinkFailed() //****>
        { RecordNameCMState.this.handleLinkFailed();}
   } //inner class RecordFirstName


   private class ConfirmFirstName extends YesOrNoCMState //Also similar to RecordNameCMState.confirmfullname
   {
      private boolean bRetry;

      public ConfirmFirstName(CallMan cm, boolean bRetry)
      {
         super("ConfirmFirstName", cm);
         this.bRetry = bRetry;
      } //constructor

      public Prompt getPrompt()
      {
         CatPrompt p = new CatPrompt();
         p.add(new FatPrompt("P.i_heard,1",uRecord.getFirstNamePrompt()));
         p.add("P.confirm_recording");
         return new EscalatingPrompt(p, "P.confirm_recording");
      } //getprompt

      /**
       * The phrase step is offered only when uRecord.isIdentPhrase() is true; otherwise the flow
       * ends at Final after the first name.
       */
      public void handleYes()
      {
         if ( uRecord.isIdentPhrase() )
            setState(new PromptForIdentPhrase(cm));
          else
            setState(new Final(cm));
      } //handleyes

      /**
       * Unlike ConfirmFullName.handleNo, fs is not restored; RecordFirstName.start simply calls
       * fs.save on the first-name file again.
       */
      public void handleNo()
        { setState(new PromptForFirstName(cm)); }  //prompt for firstname again

      /**
       * Same two-strike rule as ConfirmFullName: the first speak error retries with bRetry true,
       * the second cancels.
       */
      public void handleSpeakError()
      {
          if ( bRetry )
          {
             log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(),
                                                    "Second speak error - cancel record name."));
             handleCancel();
          }
          else
          {
             log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(),
                                                    "Speak error - retry first name confirmation"));
             setState(new ConfirmFirstName(cm, true));
          }
      } //handleSpeakError

      public void handleCancel()
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }

      public void handleLinkFailed() //****>
        { RecordNameCMState.this.handleLinkFailed(); }

   } //inner class ConfirmFirstName




   /**
    * The phrase text from uRecord is spoken by text-to-speech so the caller knows what to repeat
    * before the beep.
    */
   private class PromptForIdentPhrase extends PromptCMState  //Similar to announcerecordpromptscmstate
   {
      public PromptForIdentPhrase(CallMan cm)
        { super("PromptForIdentPhrase", cm); }

      public Prompt getPrompt()
      {
         return new CatPrompt(
            new FatPrompt("P.say_the_phrase,1",
               new TTSPrompt(uRecord.getIdentPhrase())),
            new AtomPrompt("P.beep"));
      } //getPrompt

      public CMState getNextState()
        { return new RecordIdentPhrase(cm, uRecord); }

      public void handleCancel()
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }

      public void handleLinkFailed()
        { RecordNameCMState.this.handleLinkFailed(); }

   } //inner class PromptForIdentPhrase


   private class RecordIdentPhrase extends RecordCMState  //Simialr to RecordFirstname
   {
      public RecordIdentPhrase(CallMan cm, User uRecord)
        { super("RecordIdentPhrase", cm, fs.getTempName(uRecord.getIdentPromptFile())); }

      public void start()
      {
         // Same save-then-record rule as the other recording steps, for the phrase file.
         if (fs.save(uRecord.getIdentPromptFile()) )
            super.start();
         else
            prompt("P.prompt_in_use", csNext);
      } //start

      public CMState getNextState()
        { return new ConfirmIdentPhrase(cm, false); }

      /**
       * A failed phrase recording replays the phrase and beep rather than restarting the earlier
       * steps.
       */
      public CMState getErrorState()
        { return new PromptForIdentPhrase(cm); }

      public void handleCancel()
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
       { RecordNameCMState.this.handleUrgent(c); }

      public void handleLinkFailed()
        { RecordNameCMState.this.handleLinkFailed(); }
   } //inner class RecordIdentPhrase

   private class ConfirmIdentPhrase extends YesOrNoCMState //Very similar with RecordNameCMState,ConfirmFirstName
   {
      private boolean bRetry;

      public ConfirmIdentPhrase(CallMan cm, boolean bRetry)
      {
         super("ConfirmIdentPhrase", cm);
         this.bRetry = bRetry;
      } //constructor

      public Prompt getPrompt()
      {
         CatPrompt p = new CatPrompt();
         p.add(new FatPrompt("P.i_heard,1",uRecord.getIdentPrompt()));
         p.add("P.confirm_recording");
         return new EscalatingPrompt(p, "P.confirm_recording");
      } //getprompt

      /**
       * One of only two routes into Final, the other being ConfirmFirstName's Yes for a user
       * without a phrase.
       */
      public void handleYes()
         { setState(new Final(cm)); }

      public void handleNo()
         { setState(new PromptForIdentPhrase(cm)); }

      public void handleSpeakError()
      {
          if ( bRetry )
          {
             log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(),
                                                    "Second speak error - cancel record name."));
             handleCancel();
          }
          else
          {
             log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(),
                                                    "Speak error - retry identifying phrase confirmation"));
             setState(new ConfirmIdentPhrase(cm, true));
          }
      } //handleSpeakError

      public void handleCancel()
        { RecordNameCMState.this.handleCancel(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }

      public void handleLinkFailed()
        { RecordNameCMState.this.handleLinkFailed(); }

   } //inner class ConfirmIdentPhrase




   private class Final extends PlayPromptCMState
   {

      public Final(CallMan cm)
        { super("FinalRecordName", cm, "P.final_record"); }

      public void start() //**** Overrides as above
      {
         // Commits fs under uRecord's name before the closing prompt plays; this is the only place
         // in the class where fs.commit is called.
         fs.commit(getServer(), uRecord.getName());
         super.start();
      } //start

      /**
       * Leaves through getDoneState, which a subclass can override to change where the flow goes
       * after success.
       */
      public CMState getNextState()
        { return RecordNameCMState.this.getDoneState(); }

      public void handleUrgent(Call c)
        { RecordNameCMState.this.handleUrgent(c); }
   } //inner class Final

   /**
    * Shared cleanup called on cancel, urgent call, link failure and a No at the full-name
    * confirmation.
    */
   protected void restore()
     { fs.restoreAndClear(); }

   protected CMState getDoneState()
     { return csNext; }
} //class RecordNameCMState
