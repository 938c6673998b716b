/*
 * Records the spoken name prompt of a location. The caller optionally confirms the location by
 * answering yes or no, must be an admin, and then records into a temporary file name after save is
 * called for the location's prompt file. Final commits with the location name and plays the
 * closing prompt, while cancel, urgent calls and link failures route to the outer handlers, which
 * call restore.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class RecordLocationNameCMState extends CMState {

    private Location l;
    private boolean bAfterConfirm;
    private FileSaver fs;

    public RecordLocationNameCMState(CallMan cm, String sName, boolean bAfterConfirm) {
        // getEntity is an instance method, and a constructor cannot call its own instance methods
        // while building the this(...) arguments, so the lookup goes through cm.getState(); a
        // non-location entity throws ClassCastException here.
        this(cm, (Location)cm.getState().getEntity(sName), bAfterConfirm);
    }

    private RecordLocationNameCMState(CallMan cm, Location l, boolean bAfterConfirm) {
        super("RecordLocationName", cm);
        this.l = l;
        this.bAfterConfirm = bAfterConfirm;
        fs = new FileSaver(getServer());
    }

    @Override
    public void start() {
        // bAfterConfirm skips only the yes-or-no step; the admin check runs on both paths.
        if (bAfterConfirm) {
            setState(new CheckPermissions(cm));
        }
        else {
            setState(new ConfirmRecordName(cm));
        }
    }

    @Override
    public void handleCancel() {
        promptBye("P.cancelled_record_location_prompt");
        // Restore is called after the goodbye is requested; the inner states forward their cancels
        // here.
        fs.restore();
    }

    @Override
    public void handleUrgent(Call c) {
        setState(new IncomingCMState(cm, c));
        // The call is handed to the incoming-call state first, then the FileSaver is restored.
        fs.restore();
    }

    @Override
    public void handleLinkFailed() {
        super.handleLinkFailed();
        fs.restore();
    }

    private class ConfirmRecordName extends YesOrNoCMState {

        public ConfirmRecordName(CallMan cm) {
            super("ConfirmRecordLocationName", cm);
        }

        @Override
        public Prompt getPrompt() {
            return new CatPrompt(
                    new FatPrompt("P.recording_a_prompt_for_location,1", l.getNamePrompt(getParty())),
                    "P.is_this_correct");
        }

        @Override
        public void handleYes() {
            setState(new CheckPermissions(cm));
        }

        @Override
        public void handleNo() {
            // Declining is handled as a cancel, so the cancellation goodbye plays and restore is
            // called.
            handleCancel();
        }

        @Override
        public void handleCancel() {
            RecordLocationNameCMState.this.handleCancel();
        }

        @Override
        public void handleLinkFailed() {
            RecordLocationNameCMState.this.handleLinkFailed();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordLocationNameCMState.this.handleUrgent(c);
        }
    }

    private class CheckPermissions extends CMState {

        public CheckPermissions(CallMan cm) {
            super("CheckPermissions", cm);
        }

        @Override
        public void start() {
            // Only admins may record location prompts; unlike the group and greeting flows, no
            // manager-group or permission check applies.
            if (u.isAdmin()) {
                setState(new RecordPrompt(cm, l));
            }
            else {
                promptBye("P.no_permission_record_locations");
            }
        }
    }

    private class RecordPrompt extends RecordPromptCMState {

        public RecordPrompt(CallMan cm, Location l) {
            super(cm, l.getNamePrompt(), fs.getTempName(l.getPromptFile()), l.getExtName());
        }

        @Override
        public void start() {
            // If save refuses the prompt file, recording does not start and the caller hears the
            // prompt-in-use goodbye.
            if (fs.save(l.getPromptFile())) {
                super.start();
            }
            else {
                promptBye("P.prompt_in_use");
            }
        }

        @Override
        public CMState getNextState() {
            return new Final(cm);
        }

        @Override
        public com.syvario.voice.server.prompt.Prompt getConfirmPrompt() {
            return l.getNamePrompt();
        }

        @Override
        public void handleCancel() {
            RecordLocationNameCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordLocationNameCMState.this.handleUrgent(c);
        }

        @Override
        public void handleLinkFailed() {
            RecordLocationNameCMState.this.handleLinkFailed();
        }
    }

    private class Final extends PlayPromptCMState {

        public Final(CallMan cm) {
            super("FinalRecordLocation", cm, "P.final_record");
        }

        @Override
        public void start() {
            // Commit with the location name runs before the closing prompt plays.
            fs.commit(getServer(), l.getName());
            super.start();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordLocationNameCMState.this.handleUrgent(c);
        }
    }
}
