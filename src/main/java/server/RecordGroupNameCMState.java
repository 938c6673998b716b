/*
 * Records up to four spoken name variants for a group, held at indexes 0 to 3 of its name prompts
 * and files: its name, a member form, a plural members form and an all-members form. After an
 * optional yes-or-no confirmation and a check that the caller is an admin or in the group's
 * manager group, each variant is recorded in turn, and groups without a plural form stop after
 * index 1. Every step calls save on the one shared FileSaver before recording into a temporary
 * name, and Final makes one commit call with the group's name. Cancel, urgent calls and link
 * failures in the inner states are forwarded to the outer handlers, which call restore.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class RecordGroupNameCMState extends CMState {

    private Group g;
    private boolean bAfterConfirm;
    private FileSaver fs;

    public RecordGroupNameCMState(CallMan cm, String sName, boolean bAfterConfirm) {
        super("RecordGroupName", cm);
        this.bAfterConfirm = bAfterConfirm;
        // The named entity is cast to Group, so a name that resolves to a non-group entity throws
        // ClassCastException here.
        g = (Group)getEntity(sName);
        fs = new FileSaver(getServer());
    }

    @Override
    public void start() {
        // bAfterConfirm skips only the confirmation; the permission check runs on both paths.
        if (bAfterConfirm) {
            setState(new CheckPermissions(cm));
        }
        else {
            setState(new ConfirmRecordName(cm));
        }
    }

    @Override
    public void handleCancel() {
        // Restore acts on the same FileSaver that received every save made so far in the chain,
        // whichever variant the caller had reached.
        promptBye("P.cancelled_record_group_prompts");
        fs.restore();
    }

    @Override
    public void handleUrgent(Call c) {
        // The call is handed to the incoming-call state first, then the FileSaver is restored.
        setState(new IncomingCMState(cm, c));
        fs.restore();
    }

    @Override
    public void handleLinkFailed() {
        super.handleLinkFailed();
        fs.restore();
    }

    private class ConfirmRecordName extends YesOrNoCMState {

        public ConfirmRecordName(CallMan cm) {
            super("ConfirmRecordGroupName", cm);
        }

        @Override
        public Prompt getPrompt() {
            return new CatPrompt(
                    new FatPrompt("P.recording_prompts_for_group,1", g.getNamePrompt(getParty())),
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
            RecordGroupNameCMState.this.handleCancel();
        }

        @Override
        public void handleLinkFailed() {
            RecordGroupNameCMState.this.handleLinkFailed();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordGroupNameCMState.this.handleUrgent(c);
        }
    }

    private class CheckPermissions extends CMState {

        public CheckPermissions(CallMan cm) {
            super("CheckPermissions", cm);
        }

        @Override
        public void start() {
            if (hasPermissions()) {
                setState(new AnnounceRecordPrompts(cm));
            }
            else {
                promptBye("P.no_permission_record_group_prompts");
            }
        }

        /**
         * Admins pass; anyone else must be a member of the manager group, and a group with no
         * manager group refuses every non-admin.
         */
        private boolean hasPermissions() {
            if (u.isAdmin()) {
                return true;
            }
            else {
                // Check if this user belongs to the group that manages this group
                Group gManager = g.getManagerGroup();
                return gManager != null && gManager.hasMember(u);
            }
        }
    }

    private class AnnounceRecordPrompts extends PromptCMState {

        public AnnounceRecordPrompts(CallMan cm) {
            super("AnnounceRecordPrompts", cm, "P.recording_variations_for_group");
        }

        @Override
        public CMState getNextState() {
            // Recording starts at index 0, the group's own name.
            return new RecordNamePrompt(cm, g);
        }

        @Override
        public void handleCancel() {
            RecordGroupNameCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordGroupNameCMState.this.handleUrgent(c);
        }

        @Override
        public void handleLinkFailed() {
            RecordGroupNameCMState.this.handleLinkFailed();
        }
    }

    private class RecordNamePrompt extends RecordPromptCMState {

        public RecordNamePrompt(CallMan cm, Group g) {
            // The superclass records into the temporary form of file 0; the final name is
            // registered with the FileSaver in start.
            super(cm, g.getNamePrompt(0), fs.getTempName(g.getNamePromptFile(0)), g.getExtName());
        }

        @Override
        public void start() {
            // If save refuses the file, this variant is not recorded, the prompt-in-use goodbye
            // plays and the chain goes no further.
            if (fs.save(g.getNamePromptFile(0))) {
                super.start();
            }
            else {
                promptBye("P.prompt_in_use");
            }
        }

        @Override
        public Prompt getConfirmPrompt() {
            // The confirm prompt is the same index-0 name prompt passed to the superclass
            // constructor.
            return g.getNamePrompt(0);
        }

        @Override
        public CMState getNextState() {
            return new RecordMemberPrompt(cm, g);
        }

        @Override
        public void handleCancel() {
            RecordGroupNameCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordGroupNameCMState.this.handleUrgent((c));
        }

        @Override
        public void handleLinkFailed() {
            RecordGroupNameCMState.this.handleLinkFailed();
        }
    }

    private class RecordMemberPrompt extends RecordPromptCMState {

        public RecordMemberPrompt(CallMan cm, Group g) {
            // Index 1 holds the member form, recorded with the group's member spoken name.
            super(cm, g.getNamePrompt(1), fs.getTempName(g.getNamePromptFile(1)), g.getMemberSpokenName());
        }

        @Override
        public void start() {
            if (fs.save(g.getNamePromptFile(1))) {
                super.start();
            }
            else {
                promptBye("P.prompt_in_use");
            }
        }

        @Override
        public Prompt getConfirmPrompt() {
            return g.getNamePrompt(1);
        }

        @Override
        public CMState getNextState() {
            // Example: a group without a plural form records indexes 0 and 1 and goes to Final; a
            // group with one also records 2 and then 3.
            if (g.hasPluralForm()) {
                return new RecordMembersPrompt(cm, g);
            }
            else {
                return new Final(cm);
            }
        }

        @Override
        public void handleCancel() {
            RecordGroupNameCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordGroupNameCMState.this.handleUrgent((c));
        }

        @Override
        public void handleLinkFailed() {
            RecordGroupNameCMState.this.handleLinkFailed();
        }
    }

    private class RecordMembersPrompt extends RecordPromptCMState {

        public RecordMembersPrompt(CallMan cm, Group g) {
            super(cm, g.getNamePrompt(2), fs.getTempName(g.getNamePromptFile(2)), g.getMembersSpokenName());
        }

        @Override
        public void start() {
            if (fs.save(g.getNamePromptFile(2))) {
                super.start();
            }
            else {
                promptBye("P.prompt_in_use");
            }
        }

        @Override
        public com.syvario.voice.server.prompt.Prompt getConfirmPrompt() {
            return g.getNamePrompt(2);
        }

        @Override
        public CMState getNextState() {
                // Always goes on to the all-members form; whether plural forms are recorded at all
                // is decided only in RecordMemberPrompt.
                return new RecordAllMembersPrompt(cm, g);
        }

        @Override
        public void handleCancel() {
            RecordGroupNameCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordGroupNameCMState.this.handleUrgent((c));
        }

        @Override
        public void handleLinkFailed() {
            RecordGroupNameCMState.this.handleLinkFailed();
        }
    }

    private class RecordAllMembersPrompt extends RecordPromptCMState {

        public RecordAllMembersPrompt(CallMan cm, Group g) {
            super(cm, g.getNamePrompt(3), fs.getTempName(g.getNamePromptFile(3)), g.getAllMembersSpokenName());
        }

        @Override
        public void start() {
            if (fs.save(g.getNamePromptFile(3))) {
                super.start();
            }
            else {
                promptBye("P.prompt_in_use");
            }
        }

        @Override
        public Prompt getConfirmPrompt() {
            return g.getNamePrompt(3);
        }

        @Override
        public CMState getNextState() {
            return new Final(cm);
        }

        @Override
        public void handleCancel() {
            RecordGroupNameCMState.this.handleCancel();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordGroupNameCMState.this.handleUrgent((c));
        }

        @Override
        public void handleLinkFailed() {
            RecordGroupNameCMState.this.handleLinkFailed();
        }
    }

    private class Final extends PlayPromptCMState {

        public Final(CallMan cm) {
            super("FinalRecordGroupName", cm, "P.final_record");
        }

        @Override
        public void start() {
            // One commit with the group name after every recorded variant; it runs before the
            // closing prompt plays.
            fs.commit(getServer(), g.getName());
            super.start();
        }

        @Override
        public void handleUrgent(Call c) {
            RecordGroupNameCMState.this.handleUrgent(c);
        }

        @Override
        public void handleLinkFailed() {
            RecordGroupNameCMState.this.handleLinkFailed();
        }
    }
}
