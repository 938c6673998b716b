/*
 * Runs a dictation session as a chain of call-manager states. start checks the dictation option,
 * the configuration and the user. AskForRecordingData then asks for each configured data field in
 * order, and each answer is appended to ssDataValues. When the answer count equals the field
 * count, Record records audio into a temporary file managed by a FileSaver, and WriteDataFile
 * writes the data file and announces the job ID. The FileSaver is committed only after the data
 * file is written; cancel, urgent calls, write errors and unsaved disconnects restore it instead.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.DigitsPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DictCMState extends CMState {
 private static final Logger log = LoggerFactory.getLogger(DictCMState.class);
  /**
   * Answers in field order; its size is also the index of the next field to ask.
   */
  private StringSet     ssDataValues  = new StringSet();
  private String        sID;
  /**
   * Field initialisers run after the CMState constructor, so the login is read once from u as that
   * constructor left it.
   */
  private String        sLogin        = u.getLogin();
  private DictInfo.Config c;
  private FileSaver     fs = new FileSaver(getServer());
  private String        sWAVFileName;
  /**
   * Set by the recorder when saving, or taken from it on a disconnect, and written into the data
   * file.
   */
  private int           cRecordingLength;
  private DictMan       dm;

  public DictCMState(CallMan cm) {super("Dictation",cm);
                                  dm = getServer().getDictMan();}

  /**
   * Checks run in order and the first one that fails ends the call with its own prompt. c is set
   * only when all checks pass, and the inner states rely on it.
   */
  public void start() {
      if (!getSystemInfo().hasOptions(16L))  // dictation option
          promptBye("P.dictation_not_enabled");
      else if (dm.getDictInfo() == null)
          promptBye("P.dictation_config_error");
      else if (!dm.isDictUser(sLogin))
          promptBye("P.not_enabled_for_dictation");
      else {
          c = dm.getConfig(sLogin);
          prompt("P.starting_dictation",new AskForRecordingData(cm));
      }
  }

  public void handleCancel() {promptBye("P.cancelled_recording");}
  public void handleUrgent(Call cUrgent) {setState(new IncomingCMState(cm,cUrgent));}

  private class AskForRecordingData extends CMState {
     public AskForRecordingData(CallMan cm) {super("AskForRecordingData",cm);}

     public void start() {
        // Once every field is answered, recording starts; a configuration with no fields goes
        // straight to recording.
        if (ssDataValues.size() == c.dfs.size()) 
            setState(new Record(cm));
        else {
            // The number of answers so far indexes the next field, e.g. two answers mean field 2
            // is asked.
            DictInfo.DataField df = c.dfs.elementAt(ssDataValues.size());

            switch (df.getType().getTypeID()) {
                case DictInfo.FieldType.ftDigits :
                    setState(new AskForDigits(cm,((DictInfo.DigitsFieldType)df.getType()).getCountDigits(),
                                              df.getPrompt(),df.isConfirm()));break;
                case DictInfo.FieldType.ftChoice : 
                    setState(new AskForChoice(cm,((DictInfo.ChoiceFieldType)df.getType()).getChoices(),
                                              df.getPrompt(),df.isConfirm()));break;
                case DictInfo.FieldType.ftYesNo : 
                    setState(new AskForYesNo(cm,df.getPrompt()));break;
                // A type ID other than the three above reaches Debug.fail.
                default                        : Debug.fail();break;
            }
    }}
  }

  private class AskForDigits extends AskForDigitsCMState {
    private Prompt p;

    public AskForDigits(CallMan cm,int cDigits,Prompt p,boolean bConfirm)
        {super("AskForDigits",cm,cDigits,bConfirm);this.p = p;}

    public Prompt  getPrompt()       {return p;}
    /**
     * A touch-call stores an empty answer, so the answers stay aligned with the fields.
     */
    public void    handleTouchCall () {setState(getNextState(cm,""));}
    public void    handleCancel()     {DictCMState.this.handleCancel();}
    /**
     * Asks the same field again with confirmation turned off.
     */
    public void    handleConfirmFailed()
                                {setState(new AskForDigits(cm,cDigits,p,false));}
    /**
     * Stores the digits and returns to AskForRecordingData, which moves on to the next field.
     */
    public CMState getNextState(CallMan cm,String sDigits)
                                {ssDataValues.addMulti(sDigits);
                                 return new AskForRecordingData(cm);}
  }

  private class AskForYesNo extends YesOrNoCMState {
    public AskForYesNo(CallMan cm,Prompt p) {super("AskForYesNo",cm,p);}

    public void    handleCancel() {DictCMState.this.handleCancel();}
    public void    handleNo()     {ssDataValues.addMulti("No");
                                   setState(new AskForRecordingData(cm));}
    public void    handleYes()    {ssDataValues.addMulti("Yes");
                                   setState(new AskForRecordingData(cm));}
  }

  private class AskForChoice extends AskForChoiceCMState {
    private Prompt p;

    public AskForChoice(CallMan cm,StringSet ssChoices,Prompt p,boolean bConfirm)
        {super("AskForChoice",cm,ssChoices,bConfirm);this.p = p;}

    public void handleCancel()    {DictCMState.this.handleCancel();}
    public void handleTouchCall() {setState(getNextState(cm,""));}
    public Prompt getPrompt()     {return p;}
    /**
     * Confirmation plays a prompt keyed by the lower-cased choice, e.g. choice Urgent uses
     * P.urgent, with the choice text as the second argument.
     */
    public Prompt getConfirmPrompt(CallMan cm,String sChoice)
                                  {return new AtomPrompt("P." + Text.toLowerCase(sChoice),sChoice);}
    public void handleConfirmFailed()
                                  {setState(new AskForChoice(cm,ssChoices,p,false));}
    public CMState getNextState(CallMan cm,String sChoice)
                                  {ssDataValues.addMulti(sChoice);
                                   return new AskForRecordingData(cm);}
  }

  private class Record extends RecorderCMState {
      public Record(CallMan cm)
          {super(cm);}

      /**
       * The ID is fetched and the file name reserved with fs.save before recording starts, because
       * getFileName derives the temporary name from sWAVFileName.
       */
      public void   start()
                       {sID = dm.getID(u.getLoginName());
                        sWAVFileName = dm.getFullOutputWaveFileName(sLogin,sID);
                        fs.save(sWAVFileName);
                        super.start();}
      public int    getRecordTimeoutMillis()
                       {return dm.getMaxRecordingLength(sLogin)*1000;}
      public String getFileName()
                       {return fs.getTempName(sWAVFileName);}

      //  Called when recording is complete

      public void   handleSaved(int cRecordingLength)
                       {DictCMState.this.cRecordingLength = cRecordingLength;
                        setState(new WriteDataFile(cm));}
      public void   handleCancel()
                       {fs.restore();DictCMState.this.handleCancel();}
      /**
       * If the configuration keeps recordings on disconnect, recording is stopped and the data
       * file written, which commits or restores the file; otherwise the recording is discarded. In
       * both cases the outer state's link-failure handling runs last.
       */
      public void   handleLinkFailed() {
          if (dm.isSaveOnDisconnect(sLogin)) {
              stop();
              DictCMState.this.cRecordingLength = getRecordingLength();
              DictCMState.this.writeDataFile();
          }
          else fs.restore();
          DictCMState.this.handleLinkFailed();
      }

      public void   handleUrgent(Call c)
                       {fs.restore();DictCMState.this.handleUrgent(c);}
   }

  private class WriteDataFile extends CMState {
     public WriteDataFile(CallMan cm) {super("WriteDataFile",cm);}

     public void start() {
         if (writeDataFile())
             promptBye(getDictationIDPrompt());
         else
             promptBye("P.dictation_write_data_error");
     }
  }

  /**
   * Writes the data file with the user's full name, job ID, answers, recording length and the
   * current time. On success the recording is committed; on failure the text collected in sbError
   * is logged and the recording is restored.
   */
  private boolean writeDataFile() {
      StringBuffer sbError = new StringBuffer();

      if (dm.writeOutputDataFile(sLogin,u.getFullName(),sID,
                                 ssDataValues,cRecordingLength,System.currentTimeMillis(),sbError)) {
          fs.commit();
          return true;
      } else {
          log.error(sbError.toString());
          fs.restore();
          return false;
      }
  }

  private Prompt getDictationIDPrompt() {
    // Follows the job-ID announcement with sID as a digits prompt.
    return new CatPrompt("P.dictation_job_id_number_is",new DigitsPrompt(sID));
  }
}
