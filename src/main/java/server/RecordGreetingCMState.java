/*
 * Lets a caller record the greeting of the user or group entity named by sName. A caller recording
 * their own greeting goes straight to the announcement; anyone else first passes a permission
 * check and, unless bAfterConfirm is set, a yes-or-no confirmation. The recording is written to a
 * temporary name from the FileSaver and committed with the entity's name once saved. The outer
 * handleCancel only says goodbye, so RecordSpeech itself stops recording and restores in its
 * cancel, urgent, link-failure and hang-up handlers.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class RecordGreetingCMState extends CMState {

    private FileSaver fs;
    private Entity eGreeting;
    private boolean bAfterConfirm;

    public RecordGreetingCMState(CallMan cm, String sName, boolean bAfterConfirm) {
        super("RecordGreeting", cm);
        this.bAfterConfirm = bAfterConfirm;
        eGreeting = getEntity(sName);
        fs = new FileSaver(getServer());
    }

    @Override
    public void start() {
        // Reference comparison: only when the current user and the looked-up entity are the same
        // object are the checks skipped, and on that path bAfterConfirm has no effect.
        if (u != eGreeting) {
            // Someone other than the user is recording their greeting:
            // check permissions and confirm that this is what they want to do
            setState(new CheckPermissions(cm));
        }
        else {
            setState(new AnnounceRecordGreeting(cm));
        }
    }

    @Override
    public void handleCancel() {
        promptBye("P.cancelled_record_greeting");
    }

    private class CheckPermissions extends CMState {

        public CheckPermissions(CallMan cm) {
            super("CheckPermissions", cm);
        }

        @Override
        public void start() {
            if (hasPermissions()) {
                // With bAfterConfirm set, the yes-or-no step is skipped and the recording is
                // announced directly.
                if (bAfterConfirm) {
                    setState(new AnnounceRecordGreeting(cm));
                }
                else {
                    setState(new ConfirmRecord(cm));
                }
            }
            else {
                promptBye("P.no_permission_record_greeting");
            }
        }

        /**
         * Admins always pass. For a group target only members of its manager group pass, and a
         * group with no manager group refuses every non-admin. For another user's greeting the
         * caller needs the pRecordNamesPrompts permission.
         */
        private boolean hasPermissions() {
            if (u.isAdmin()) {
                return true;
            }
            else if (eGreeting.isGroup()) {
                // The user is recording the greeting for a group - check if they belong
                // to the manager group of that group
                Group gManager = ((Group)eGreeting).getManagerGroup();
                return gManager != null && gManager.hasMember(u);
            }
            else {
                // The user is recording someone else's greeting - check if they
                // have the pRecordNamesPrompts permission
                return u.hasPermissions(GroupInfo.PermissionsInfo.pRecordNamesPrompts);
            }
        }
    }

    private class ConfirmRecord extends YesOrNoCMState {

        public ConfirmRecord(CallMan cm) {
            super("ConfirmRecord", cm);
        }

        @Override
        public com.syvario.voice.server.prompt.Prompt getPrompt() {
            return new CatPrompt(
                    new FatPrompt("P.recording_greeting_for,1", eGreeting.getNamePrompt(getParty())),
                    "P.is_this_correct");
        }

        @Override
        public void handleYes() {
            setState(new AnnounceRecordGreeting(cm));
        }

        @Override
        public void handleNo() {
            // Answering no is handled as a cancel, so the cancellation goodbye plays.
            handleCancel();
        }

        @Override
        public void handleCancel() {
            RecordGreetingCMState.this.handleCancel();
        }
    }

    private class AnnounceRecordGreeting extends PromptCMState {

        public AnnounceRecordGreeting(CallMan cm) {
            super("AnnounceRecordGreeting", cm);
        }

        @Override
        public com.syvario.voice.server.prompt.Prompt getPrompt() {
            CatPrompt p = new CatPrompt();
            p.add("P.recording_your_greeting");
            p.add("P.record_greeting_at_beep");
            p.add("P.beep");
            return p;
        }

        @Override
        public CMState getNextState() {
            return new RecordSpeech(cm);
        }

        @Override
        public void handleCancel() {
            RecordGreetingCMState.this.handleCancel();
        }
    }

    private class RecordSpeech extends RecordLongCMState {

        public RecordSpeech(CallMan cm) {
            super("RecordingGreeting", cm);
        }

        @Override
        protected String getFileName() {
            return fs.getTempName(eGreeting.getGreetingPromptFile());
        }

        @Override
        public void start() {
            // If save refuses the greeting file, recording never starts and the caller hears the
            // prompt-in-use goodbye instead.
            if (fs.save(eGreeting.getGreetingPromptFile())) {
                super.start();
            }
            else {
                promptBye("P.prompt_in_use");
            }
        }

        @Override
        public CMState getNextState() {
            return new GreetingSaved(cm);
        }

        @Override
        public void handleCancel() {
            // Recording stops first, then the file is restored, then the shared cancel goodbye
            // plays; the outer handleCancel does not call restore itself.
            stopRecording();
            fs.restore();
            RecordGreetingCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            stopRecording();
            fs.restore();
            // Same stop and restore as on cancel, then the superclass handles the urgent call.
            super.handleUrgent(c);
        }

        @Override
        public void handleLinkFailed() {
            stopRecording();
            fs.restore();
            super.handleLinkFailed();
        }

        @Override
         public void handleHangUp() {
            stopRecording();
            fs.restore();
            // A hang-up moves to the inactive state with no prompt, after the same stop and
            // restore.
            setState(new InactiveCMState(cm));
         }
    }

    private class GreetingSaved extends CMState {

        public GreetingSaved(CallMan cm) {
            super("GreetingSaved", cm);
        }

        @Override
        public void start() {
            // Commit receives the server and the entity's name and runs before the goodbye is
            // played.
            fs.commit(getServer(), eGreeting.getName());
            // Same identity test as in start: the caller's own greeting gets a plain confirmation,
            // otherwise the entity's spoken name is inserted.
            if (u == eGreeting) {
                promptBye("P.greeting_saved");
            }
            else {
                promptBye(new FatPrompt("P.greeting_saved_for,1", eGreeting.getNamePrompt(getParty())));
            }
        }
    }
}
