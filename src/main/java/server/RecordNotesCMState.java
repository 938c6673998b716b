/*
 * Records notes for a named group when the configuration enables it, announcing the group name
 * before handing over to the inner Record state. Record saves through a FileSaver and records into
 * its temporary name, then commits and prunes old notes once the recorder reports the save; every
 * cancel, urgent or link-failure exit restores the FileSaver first.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;

public class RecordNotesCMState extends CMState
{
  /**
   * Default in seconds passed to getMaxNotesLength; multiplied by 1000, so 600 gives 600000 ms.
   */
  private static final int cDefaultRecordTimeout = 600; //10 minutes

  private Group g;
  private NotesMan nm;
  private int cRecordTimeoutMillis;

  public RecordNotesCMState(CallMan cm, String sGroupName)
  {
    super("RecordNotes", cm);
    g = (Group)getEntity(sGroupName);
    nm = getServer().getNotesMan();
    cRecordTimeoutMillis = getConfig().getMaxNotesLength(cDefaultRecordTimeout) * 1000;
  }

  public void start()
  {
    if (getConfig().isRecordNotes()) //only if recording of notes is enabled
      prompt(new CatPrompt("P.recording_notes_for", g.getNamePrompt()), new Record(cm));
    else
      promptBye("P.record_notes_not_enabled");
  } //start


  public void handleCancel()
    { promptBye("P.cancelled_record_notes"); }


  public void handleUrgent(Call cUrgent)
    { setState(new IncomingCMState(cm, cUrgent)); }



  private class Record extends RecorderCMState
  {
    private FileSaver fs;
    private String sFileName;




    public Record(CallMan cm)
    {
      super(cm);
      sFileName = nm.createFileName(g);
      fs = new FileSaver(getServer());
    } //constructor

    public void start()
    {
      fs.save(sFileName);
      super.start();
    } //start

    /**
     * After the commit, nm.deleteOld(g) runs for the group, then the caller hears P.final_record
     * and the call ends through promptBye.
     */
    protected void handleSaved(int cRecordingLength)
    {
      fs.commit(getServer(), g.getName());
      nm.deleteOld(g);
      promptBye("P.final_record");
    } //handleSaved

    public void handleCancel()
    {
      fs.restore();
      RecordNotesCMState.this.handleCancel();
    } //handleCancel

    public void handleUrgent(Call c)
      { fs.restore(); RecordNotesCMState.this.handleUrgent(c); }

    public void handleLinkFailed()
    {
      fs.restore();
      RecordNotesCMState.this.handleLinkFailed();
    } //handleLinkFailed

    /**
     * The recorder writes to the temporary name, not to sFileName itself.
     */
    public String getFileName()
      { return fs.getTempName(sFileName); }

    protected int getRecordTimeoutMillis()
      { return cRecordTimeoutMillis; }

  } //inner class Record
} //class RecordNotesCMState
