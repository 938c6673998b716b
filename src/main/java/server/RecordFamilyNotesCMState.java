/*
 * Records voice notes about a patient over a call as a chain of inner states: the caller keys a
 * patient ID, records the patient's name after a beep, then records the notes themselves. Both
 * file names are built from the patient ID and one timestamp taken at construction, so the name
 * recording and the notes recording of a session share that value. Each recording goes to a
 * temporary name from the shared FileSaver after save is called for its final name. A saved notes
 * recording leads to commit, while cancel, an urgent call or a lost link lead to restore.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class RecordFamilyNotesCMState extends CMState {

    private FamilyNotesMan fnm;
    private String sPatient;
    /**
     * Taken once in the constructor so the name file and the notes file built in later states use
     * the same value.
     */
    private long iTimeStamp;
    private String sPatientFileName;
    private FileSaver fs;

    public RecordFamilyNotesCMState(CallMan cm) {
        super("RecordFamilyNotes", cm);
        fnm = getServer().getFamilyNotesMan();
        iTimeStamp = fnm.getUniqueTimeStamp();
        fs = new FileSaver(getServer());
    }

    @Override
    public void start() {
        // Ask for the patient ID.
        setState(new AskForPatientID(cm));
    }

    @Override
    public void handleCancel() {
        promptBye("P.cancelled_record_family_notes");
        // Restore is called after the goodbye is requested; the recording states forward their
        // cancels here, so those paths reach restore.
        fs.restore();
    }

    @Override
    public void handleUrgent(Call cUrgent) {
        // The call is handed to the incoming-call state first, and only then is the FileSaver
        // restored.
        setState(new IncomingCMState(cm, cUrgent));
        fs.restore();
    }

    @Override
    public void handleLinkFailed() {
        super.handleLinkFailed();
        fs.restore();
    }

    private class AskForPatientID extends AskForDigitsCMState {

        public AskForPatientID(CallMan cm) {
            super("AskForDigits", cm, fnm.getPatientIDLength(), true);
        }

        @Override
        public com.syvario.voice.server.prompt.Prompt getPrompt() {
            return new AtomPrompt("P.say_the_patient_id");
        }

        @Override
        public void handleCancel() {
            RecordFamilyNotesCMState.this.handleCancel();
        }

        @Override
        public void handleConfirmFailed() {
            // A failed confirmation starts digit entry again with a fresh state instead of leaving
            // the flow.
            setState(new AskForPatientID(cm));
        }

        @Override
        public CMState getNextState(CallMan cm, String sDigits) {
            // Both fields must be set here, before RecordPatientName is built, because its
            // constructor reads sPatientFileName.
            sPatient = sDigits;
            sPatientFileName = fnm.createPatientFileName(sPatient, iTimeStamp);
            return new AnnounceRecordPatientName(cm);
        }
    }

    private class AnnounceRecordPatientName extends CMState {

        public AnnounceRecordPatientName(CallMan cm) {
            super("AnnounceRecordPatientName", cm);
        }

        @Override
        public void start() {
            prompt(new CatPrompt("P.say_the_patient_name", "P.beep"), new RecordPatientName(cm));
        }
    }

    private class RecordPatientName extends RecordCMState {

        public RecordPatientName(CallMan cm) {
            // Recording goes to the temporary form of the name file, which relies on
            // sPatientFileName already set by AskForPatientID.getNextState.
            super("RecordPatientName", cm, fs.getTempName(sPatientFileName));
        }

        @Override
        public void start() {
            // The final name is registered with the FileSaver before the superclass starts
            // recording.
            fs.save(sPatientFileName);
            super.start();
        }

        @Override
        public CMState getNextState() {
            return new Record(cm);
        }

        @Override
        public CMState getErrorState() {
            // A recording error replays the name prompt and beep, and the name is recorded again.
            return new AnnounceRecordPatientName(cm);
        }

        @Override
        public void handleCancel() {
            RecordFamilyNotesCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordFamilyNotesCMState.this.handleUrgent(c);
        }

        @Override
        public void handleLinkFailed() {
            RecordFamilyNotesCMState.this.handleLinkFailed();
        }
    }

    private class Record extends RecorderCMState {

        private String sNotesFileName;

        public Record(CallMan cm) {
            super(cm);
            sNotesFileName = fnm.createNotesFileName(sPatient, iTimeStamp);
        }

        @Override
        public void start() {
            fs.save(sNotesFileName);
            super.start();
        }

        @Override
        protected void handleSaved(int cRecordingLength) {
            // Commit happens only here, once the notes are saved; deleteOld then receives the
            // patient ID and the closing prompt follows.
            fs.commit();
            fnm.deleteOld(sPatient);
            promptBye("P.final_record");
        }

        @Override
        public void handleCancel() {
            RecordFamilyNotesCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordFamilyNotesCMState.this.handleUrgent(c);
        }

        @Override
        public void handleLinkFailed() {
            RecordFamilyNotesCMState.this.handleLinkFailed();
        }

        @Override
        public String getFileName() {
            // The recorder writes to the temporary form of the notes name, and commit in
            // handleSaved follows a successful save.
            return fs.getTempName(sNotesFileName);
        }

        @Override
        protected int getRecordTimeoutMillis() {
            return fnm.getRecordTimeoutMillis();
        }
    }
}
