/*
 * Walks a caller through recording voice prompts for an address-book entry: the full name, then
 * for entries with a first name a separate first-name recording, then an ident phrase when the
 * entry has one, with each recording confirmed by yes or no. Control runs ConfirmRecordName
 * (skipped when bAfterConfirm is set), CheckPermissions, AnnounceRecordPrompts, then a
 * record-and-confirm pair for each prompt, and finally Final. The inner states share uRecord,
 * bPlace and one FileSaver. Each recording state calls fs.save on the real prompt file before
 * recording to a temporary name, Final calls fs.commit, and cancel, urgent call and link failure
 * call fs.restore. Most inner states forward cancel and urgent-call events to the outer handlers
 * so the restore is not skipped.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

public class RecordAddressNameCMState extends CMState
{
    /**
     * Entity whose prompts are recorded; fixed for the whole flow.
     */
    private User uRecord;
    /**
     * True skips ConfirmRecordName and goes straight to the permission check.
     */
    private boolean bAfterConfirm;
    /**
     * True when the entity's first name is empty; such entries record a single name and never
     * reach the first-name steps.
     */
    private boolean bPlace;
    /**
     * Shared by every inner state; it saves before recording, commits in Final and restores on
     * each abort path.
     */
    private FileSaver fs;
    
    public RecordAddressNameCMState(CallMan cm, String sName, boolean bAfterConfirm)
    {
        // The named entity is cast to User, so a name that resolves to another entity type throws
        // ClassCastException here.
        this(cm, (User) cm.getState().getEntity(sName), bAfterConfirm);
    }

    private RecordAddressNameCMState(CallMan cm, User uRecord, boolean bAfterConfirm)
    {
        super("RecordAddressName", cm);
        this.uRecord = uRecord;
        this.bAfterConfirm = bAfterConfirm;
        fs = new FileSaver(getServer());
        // For example, sFirst of "" gives bPlace true, and any other first name gives false.
        bPlace = uRecord.getUserInfo().p.sFirst.equals("");
    }
    
    public void start()
    {
        if (bAfterConfirm)
        {
            setState(new CheckPermissions(cm));
        }
        else
        {
            setState(new ConfirmRecordName(cm));
        }
    }
    
    public void handleCancel()
    {
        promptBye("P.cancelled_record_name");
        // Restores after the goodbye prompt is queued, so a cancel at any step rolls the prompt
        // files back.
        fs.restore();
    }
    
    public void handleUrgent(Call c)
    {
        setState(new IncomingCMState(cm, c));
        // The incoming-call state is installed first, then the files are restored, so an
        // interrupting call also discards recordings that were not committed.
        fs.restore();
    }
    
    public void handleLinkFailed()
    {
        super.handleLinkFailed();
        fs.restore();
    }

    private class ConfirmRecordName extends YesOrNoCMState
    {
        public ConfirmRecordName(CallMan cm)
        {
            super("ConfirmRecordName", cm);
        }

        public Prompt getPrompt()
        {
            // Names the entry as seen by the calling party and asks the caller to confirm that it
            // is the right one.
            return new CatPrompt(new FatPrompt("P.recording_prompts_for,1", uRecord.getNamePrompt(getParty())), "P.is_this_correct");
        }

        public void handleYes()
        {
            setState(new CheckPermissions(cm));
        }

        public void handleNo()
        {
            // Answering no is handled exactly like a cancel.
            handleCancel();
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
    }

    private class CheckPermissions extends CMState
    {
        public CheckPermissions(CallMan cm)
        {
            super("CheckPermissions", cm);
        }

        public void start()
        {
            // Any one of the three checks lets the flow continue. Otherwise the flow ends with the
            // no-permission message before fs.save has been called.
            if (u.isAdmin() || u.hasPermissions(GroupInfo.PermissionsInfo.pRecordNamesPrompts) || u.hasPermissions(GroupInfo.PermissionsInfo.pAddressBookEntry))
            {
                setState(new AnnounceRecordPrompts(cm));
            }
            else
            {
                promptBye("P.no_permission_record_address_prompts");
            }
        }
    }
    
    private class AnnounceRecordPrompts extends PromptCMState
    {
        public AnnounceRecordPrompts(CallMan cm)
        {
            super("AnnounceRecordPrompts", cm);
        }
        
        public Prompt getPrompt()
        {
            // bPlace selects a single-name request instead of a first-and-last-name request.
            return new CatPrompt(bPlace ? "P.say_the_name_at_tone" : "P.say_the_first_and_last_name_at_tone", "P.beep");
        }
        
        public CMState getNextState()
        {
            return new RecordFullName(cm, uRecord);
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
    }

    private class RecordFullName extends RecordCMState
    {
        public RecordFullName(CallMan cm, User uRecord)
        {
            // Records into a temporary name derived from the real prompt file, so the live prompt
            // stays untouched until Final commits.
            super("RecordFullName", cm, fs.getTempName(uRecord.getNamePromptFile()));
        }
        
        public void start()
        {
            // When fs.save returns false, recording never starts and the caller hears the
            // prompt-in-use message.
            if (fs.save(uRecord.getNamePromptFile()))
            {
                super.start();
            }
            else
            {
                promptBye("P.prompt_in_use");
            }
        }
        
        public CMState getNextState()
        {
            return new ConfirmFullName(cm);
        }
        
        /**
         * A recording error or no input sends the caller back to the announcement to try again.
         */
        public CMState getErrorState()
        {
            return new AnnounceRecordPrompts(cm);
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
        
        public void handleLinkFailed()
        {
            RecordAddressNameCMState.this.handleLinkFailed();
        }
    }

    private class ConfirmFullName extends YesOrNoCMState
    {
        public ConfirmFullName(CallMan cm)
        {
            super("ConfirmFullName", cm);
        }

        public Prompt getPrompt()
        {
            CatPrompt p = new CatPrompt();
            // Plays back the name just recorded before asking for confirmation.
            p.add(new FatPrompt("P.i_heard,1", uRecord.getNamePrompt()));
            p.add("P.confirm_recording");
            
            // Wraps the full playback prompt, with the bare confirm request as the second
            // argument.
            return new EscalatingPrompt(p, "P.confirm_recording");
        }
        
        public void handleYes()
        {
            setState(getNextState());
        }
        
        /**
         * Cases: bPlace with an ident phrase goes to PromptForIdentPhrase, bPlace without one goes
         * to Final, and any other entry continues to PromptForFirstName.
         */
        private CMState getNextState()
        {
            if (bPlace)
            {
                if (uRecord.isIdentPhrase())
                {
                    return new PromptForIdentPhrase(cm);
                }
                else
                {
                    return new Final(cm);
                }
            }
            else
            {
                return new PromptForFirstName(cm);
            }
        }
        
        public void handleNo()
        {
            // A no re-announces the request and records the full name again.
            setState(new AnnounceRecordPrompts(cm));
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
    }

    private class PromptForFirstName extends PromptCMState
    {
        public PromptForFirstName(CallMan cm)
        {
            super("PromptForFirstName", cm);
        }
        
        public Prompt getPrompt()
        {
            return new CatPrompt("P.say_the_first_name_at_tone", "P.beep");
        }
        
        public CMState getNextState()
        {
            return new RecordFirstName(cm, uRecord);
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
    }

    private class RecordFirstName extends RecordCMState
    {
        public RecordFirstName(CallMan cm, User uRecord)
        {
            // Uses the same temporary-name scheme as the full-name recording, but for the
            // first-name prompt file.
            super("RecordFirstName", cm, fs.getTempName(uRecord.getFirstNamePromptFile()));
        }
        
        public void start()
        {
            if (fs.save(uRecord.getFirstNamePromptFile()))
            {
                super.start();
            }
            else
            {
                promptBye("P.prompt_in_use");
            }
        }
        
        public CMState getNextState()
        {
            return new ConfirmFirstName(cm);
        }
        
        public CMState getErrorState()
        {
            // On error or silence, the first-name request is repeated rather than the whole flow.
            return new PromptForFirstName(cm);
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
        
        public void handleLinkFailed()
        {
            RecordAddressNameCMState.this.handleLinkFailed();
        }
    }

    private class ConfirmFirstName extends YesOrNoCMState
    {
        public ConfirmFirstName(CallMan cm)
        {
            super("ConfirmFirstName", cm);
        }

        public Prompt getPrompt()
        {
            CatPrompt p = new CatPrompt();
            p.add(new FatPrompt("P.i_heard,1", uRecord.getFirstNamePrompt()));
            p.add("P.confirm_recording");
            
            return new EscalatingPrompt(p, "P.confirm_recording");
        }
        
        /**
         * After the first name, the ident phrase is recorded only when the entry has one.
         */
        public void handleYes()
        {
            if (uRecord.isIdentPhrase())
            {
                setState(new PromptForIdentPhrase(cm));
            }
            else
            {
                setState(new Final(cm));
            }
        }
        
        public void handleNo()
        {
            setState(new PromptForFirstName(cm));
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
    }
    
    private class PromptForIdentPhrase extends PromptCMState
    {
        public PromptForIdentPhrase(CallMan cm)
        {
            super("PromptForIdentPhrase", cm);
        }
            
        public Prompt getPrompt()
        {
            // The phrase text is spoken through text-to-speech so the caller knows what to repeat.
            return new CatPrompt(new FatPrompt("P.say_the_phrase,1", new TTSPrompt(uRecord.getIdentPhrase())), new AtomPrompt("P.beep"));
        }
        
        public CMState getNextState()
        {
            return new RecordIdentPhrase(cm, uRecord);
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
    }

    private class RecordIdentPhrase extends RecordCMState
    {
        public RecordIdentPhrase(CallMan cm, User uRecord)
        {
            super("RecordIdentPhrase", cm, fs.getTempName(uRecord.getIdentPromptFile()));
        }
        
        public void start()
        {
            // Same save gate as the other recordings, applied to the ident prompt file.
            if (fs.save(uRecord.getIdentPromptFile()))
            {
                super.start();
            }
            else
            {
                promptBye("P.prompt_in_use");
            }
        }
        
        public CMState getNextState()
        {
            return new ConfirmIdentPhrase(cm);
        }
        
        public CMState getErrorState()
        {
            return new PromptForIdentPhrase(cm);
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
        
        public void handleLinkFailed()
        {
            RecordAddressNameCMState.this.handleLinkFailed();
        }
    }

    private class ConfirmIdentPhrase extends YesOrNoCMState
    {
        public ConfirmIdentPhrase(CallMan cm)
        {
            super("ConfirmIdentPhrase", cm);
        }

        public Prompt getPrompt()
        {
            CatPrompt p = new CatPrompt();
            // Plays back the recorded ident phrase for confirmation.
            p.add(new FatPrompt("P.i_heard,1", uRecord.getIdentPrompt()));
            p.add("P.confirm_recording");
            
            return new EscalatingPrompt(p, "P.confirm_recording");
        }
        
        public void handleYes()
        {
            setState(new Final(cm));
        }
        
        public void handleNo()
        {
            // A no asks for the phrase again and re-records it.
            setState(new PromptForIdentPhrase(cm));
        }
        
        public void handleCancel()
        {
            RecordAddressNameCMState.this.handleCancel();
        }
        
        public void handleUrgent(Call c)
        {
            RecordAddressNameCMState.this.handleUrgent(c);
        }
    }

    private class Final extends PlayPromptCMState
    {
        public Final(CallMan cm)
        {
            super("FinalRecordName", cm, "P.final_record");
        }
        
        public void start()
        {
            // Commits all recordings under the entry's name before the final prompt plays.
            fs.commit(getServer(), uRecord.getName());
            super.start();
        }

        public void handleUrgent(Call c)
        {
            // An urgent call here still goes through the outer handler, so fs.restore runs after
            // the commit.
            RecordAddressNameCMState.this.handleUrgent(c);
        }
    }
}
