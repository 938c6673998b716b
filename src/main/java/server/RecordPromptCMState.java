/*
 * Records one prompt by reading sText aloud through text-to-speech with a beep, recording into
 * sFileName, and asking the caller to confirm by playing back getConfirmPrompt. A No or a
 * recording error returns to a fresh PromptForPrompt; a Yes moves to getNextState, which needs
 * csNext set unless a subclass overrides it. Subclasses supply the playback prompt and the cancel
 * and link-failure handling, which the inner states forward to.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

public abstract class RecordPromptCMState extends CMState
{
   protected Prompt pName;				    //name of this user
   protected String sFileName;			//file name for this prompt
   protected String sText;					//text the user is asked to say for this prompt
   protected CMState csNext;			//next state to go to when done

   /**
    * The four-argument form leaves csNext null, so getNextState's assertion trips on a Yes unless
    * a subclass overrides it.
    */
   public RecordPromptCMState(CallMan cm, Prompt pName, String sFileName,
                              String sText)
      { this(cm, pName, sFileName, sText, null); }

   public RecordPromptCMState(CallMan cm, Prompt pName, String sFileName,
                              String sText, CMState csNext)
   {
      super("RecordPrompt", cm);
      this.pName = pName;
      this.sFileName = sFileName;
      this.sText = sText;
      this.csNext = csNext;
   } //constructor


   public void start()
      { setState(new PromptForPrompt(cm)); }


   public abstract Prompt getConfirmPrompt(); // to be defined in extended class
   //the prompt played back when asking the user to confirm the recording

   public abstract void handleCancel();


   public abstract void handleLinkFailed();



   private class PromptForPrompt extends PromptCMState
   {
      public PromptForPrompt(CallMan cm)
        { super("PromptForPrompt", cm); }

      public Prompt getPrompt()
        {
          CatPrompt p = new CatPrompt();
          p.add(new FatPrompt("P.just_say,1,P.at_the_tone",
                            new TTSPrompt(sText)));
          p.add("P.beep");
          return p;
        }   //getPrompt

      /**
       * Builds a new chain on every pass: Confirm's No target and the recorder's error target are
       * each a new PromptForPrompt, so every retry replays the instruction.
       */
      public CMState getNextState() //Overide
      {
           return new RecordPrompt(cm, sFileName,
                                                  new Confirm(cm,new PromptForPrompt(cm)),
                                                  new PromptForPrompt(cm));
      } //getNextState

      public void handleCancel() //Overide
       { RecordPromptCMState.this.handleCancel(); }

      public void handleLinkFailed() //Overide
        { RecordPromptCMState.this.handleLinkFailed(); }
   } //inner class PromptForPrompt


   private class RecordPrompt extends RecordCMState
   {
      /**
       * Shadows the outer csNext; here it holds the Confirm state.
       */
      private CMState csNext;
      private CMState csError;

      public RecordPrompt(CallMan cm, String sFileName, CMState csNext, CMState csError)
      {
        super("RecordPrompt", cm, sFileName);
        this.csNext = csNext;
        this.csError = csError;
      } //constructor

      public CMState getNextState()
        { return csNext; }

      public CMState getErrorState()
        { return csError; }
   } //inner class RecordPrompt


   private class Confirm extends YesOrNoCMState
   {
      /**
       * Passes no prompt and no Yes state because getPrompt and handleYes are overridden; csNo is
       * the PromptForPrompt to retry with.
       */
      private Confirm(CallMan cm, CMState csNo)
        { super("ConfirmRecording", cm, (Prompt)null, null, csNo); }

      public Prompt getPrompt()
      {
         CatPrompt p = new CatPrompt();
         p.add(new FatPrompt("P.i_heard,1",getConfirmPrompt()));
         p.add("P.confirm_recording");
         return new EscalatingPrompt(p, "P.confirm_recording");
      } //getPrompt

      public void handleYes() //****** Overrides
        { setState(RecordPromptCMState.this.getNextState()); }

      public void handleCancel() //****** Overrides
        { setState(new Cancel(cm)); }

      /**
       * Enters the Cancel state, which runs the subclass's handleCancel, and then also runs the
       * subclass's handleLinkFailed.
       */
      public void handleLinkFailed() //****** Overrides
        { handleCancel(); RecordPromptCMState.this.handleLinkFailed(); }
   } //inner class Confirm


   /**
    * Wraps the subclass's handleCancel as a state so Confirm can reach it through setState.
    */
   private class Cancel extends CMState
   {
      public Cancel(CallMan cm)
        { super("CancelRecordPrompt", cm); }

      public void start()
        { RecordPromptCMState.this.handleCancel(); }
   } //inner class Cancel


   public CMState getNextState()
   {
      // csNext must be non-null here; Debug.assertx checks it before it is returned.
      Debug.assertx(csNext != null);
      return csNext;
   } //getNextState
} //class RecordPromptCMState
