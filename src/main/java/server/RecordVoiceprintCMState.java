/*
 * Walks the caller through recording a voiceprint, in this order: a system check, a user
 * permission check, an optional delete notice, an announcement, digit training and a saved notice.
 * bExists is fixed in the constructor. It decides the permission mask, the refusal wording and
 * whether DeleteExisting sends a delete notice. bAutoRecord changes only the announcement, and it
 * forces bExists to false. A failed training confirmation plays a try-again prompt and starts a
 * new TrainDigits. VoiceprintSaved reports the update through the cluster manager before it
 * speaks. The outer cancel and urgent handlers act only when a voiceprint exists now that did not
 * exist when the state was built.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.speech.api.ISpeechPort;

public class RecordVoiceprintCMState
    extends CMState
{
    /**
     * Set for automatic enrolment; it selects the auto-record announcement and makes bExists false
     * whatever prints are stored.
     */
    private boolean bAutoRecord;
    /**
     * Whether the caller already had a voiceprint when this state was built; it is computed once
     * and never refreshed.
     */
    private boolean bExists;

    private class CheckSystemPermissions
        extends CheckSystemPermissionsCMState
    {
        public CheckSystemPermissions(CallMan cm)
        {
            super(cm, 4L,
                  "P.voice_prints_not_enabled");
        } // constructor

        public CMState getNextState()
        {
            // Passing the system check leads on to the per-user permission check.
            return new CheckUserPermissions(cm);
        } // getNextState
        
    } // CheckSystemPermissions

    private class CheckUserPermissions
        extends CheckUserPermissionsCMState
    {        
        public CheckUserPermissions(CallMan cm)
        {
            super(cm);
        } // constructor
        
        public long getMask()
        {
            // Replacing an existing print needs both the erase and the record permission bits,
            // ORed into one mask; a fresh print needs only the record bit.
            if (bExists)
            {
                return (GroupInfo.PermissionsInfo.pEraseVoiceprint |
                        GroupInfo.PermissionsInfo.pRecordVoiceprint);
            }
            else
            {
                return GroupInfo.PermissionsInfo.pRecordVoiceprint;
            }
        } // getMask

        public Prompt getPrompt()
        {
            return new AtomPrompt(bExists
                                  ? "P.no_permission_rerecord_voice_print"
                                  : "P.no_permission_record_voice_print");
        } // getPrompt

        public CMState getNextState()
        {
            // Once both checks pass, control continues to DeleteExisting.
            return new DeleteExisting(cm);
        } // getNextState
        
    } // CheckUserPermissions

    private class DeleteExisting
        extends CMState
    {
        public DeleteExisting(CallMan cm)
        {
            super("DeleteExisting", cm);
        } // constructor
                
        public void start()
        {
            if (bExists)
            {
                // With an existing print, the cluster manager is sent a delete notice before the
                // new recording; in both cases the announcement follows.
                notifyPostUpdate(true);
            }
            setState(new AnnounceRecordVoiceprint(cm));
        } // start

    } // DeleteExisting

    private class AnnounceRecordVoiceprint
        extends PromptCMState
    {
        public AnnounceRecordVoiceprint(CallMan cm)
        {
            super("AnnounceRecordVoiceprint", cm);
        } // constructor
        
        public Prompt getPrompt()
        {
            CatPrompt p = new CatPrompt();
            // The opening sentence depends on bAutoRecord, and the repeat-after-me instruction is
            // always appended after it.
            p.add(bAutoRecord
                  ? "P.auto_record_voice_print"
                  : "P.record_voice_print");
            p.add("P.now_repeat_after_me");
            return p;
        } // getPrompt

        public CMState getNextState()
        {
            return new TrainDigits(cm);
        } // getNextState
        
        public void handleCancel()
        {
            RecordVoiceprintCMState.this.handleCancel();
        } // handleCancel
        
        public void handleUrgent(Call c)
        {
            RecordVoiceprintCMState.this.handleUrgent(c);
        } // handleUrgent
        
    } // AnnounceRecordVoiceprint
    
    private class AnnounceTrainDigits
        extends PromptCMState
    {
        public AnnounceTrainDigits(CallMan cm)
        {
            // Plays the repeat-some-digits prompt and then starts TrainDigits.
            super("AnnounceTrainDigits", cm, "P.repeat_some_digits");
        } // constructor
        
        public CMState getNextState()
        {
            return new TrainDigits(cm);
        } // getNextState
        
        public void handleCancel()
        {
            RecordVoiceprintCMState.this.handleCancel();
        } // handleCancel
        
        public void handleUrgent(Call c)
        {
            RecordVoiceprintCMState.this.handleUrgent(c);
        } // handleUrgent
        
    } // AnnounceTrainDigits
    
    private class TrainDigits
        extends TrainDigitsCMState
    {
        public TrainDigits(CallMan cm)
        {
            super("TrainDigits", cm);
        } // constructor

        public void handleCancel()
        {
            RecordVoiceprintCMState.this.handleCancel();
        } // handleCancel
        
        public void handleUrgent(Call c)
        {
            RecordVoiceprintCMState.this.handleUrgent(c);
        } // handleUrgent
        
        public void handleConfirmFailed()
        {
            // A failed confirmation plays try-again and then starts a fresh TrainDigits instance
            // instead of resuming the current one.
            prompt("P.try_again", new TrainDigits(cm));
        } // handleConfirmFailed

        public CMState getNextState(CallMan cm)
        {
            // A successful training run goes to VoiceprintSaved.
            return new VoiceprintSaved(cm);
        } // getNextState
        
        public void handleNoResult()
        {
            // When there is no recognition result, the outer handler ends the call with the busy
            // goodbye.
            RecordVoiceprintCMState.this.handleNoResult();
        } // handleNoResult
        
    } // TrainDigits

    private class VoiceprintSaved
        extends PromptCMState
    {
        public VoiceprintSaved(CallMan cm)
        {
            super("VoiceprintSaved", cm,
                  "P.voice_print_saved");
        } // constructor

        public void start()
        {
            // The update is sent with bDelete false, before the saved prompt plays.
            notifyPostUpdate(false);
            super.start();
        } // start
        
    } // VoiceprintSaved
    
    public RecordVoiceprintCMState(CallMan cm, boolean bAutoRecord)
    {
        super("RecordVoiceprint", cm);

        this.bAutoRecord = bAutoRecord;
        // Short-circuit: when bAutoRecord is true, the speech port is never queried and bExists is
        // false.
        this.bExists = (!bAutoRecord &&
                        u.isVoiceprint(getSpeechPort()));
    } // constructor

    public void start()
    {
        // Every run begins at the system permission check.
        setState(new CheckSystemPermissions(cm));
    } // start

    public void handleCancel()
    {
        ISpeechPort sp = getSpeechPort();
        // The speech port is queried again at cancel time, unlike bExists, which was fixed in the
        // constructor.
        if (!bExists && u.isVoiceprint(sp))
        {
            // Only if the voice print was set earlier in this state.
            promptBye("P.cancelled_voice_print");
        }
    } // handleCancel

    public void handleUrgent(Call c)
    {
        ISpeechPort sp = getSpeechPort();
        if (!bExists && u.isVoiceprint(sp))
        {
            // Only if the voice print was set earlier in this state.
            setState(new IncomingCMState(cm, c));
        }
    } // handleUrgent

    public void handleNoResult()
    {
        promptBye("P.busy");
    } // handleNoResult

    private void notifyPreUpdate()
    {
        getClusterMan().notifyPreUpdate
            (u.getName());
    } // notifyPreUpdate

    private void notifyPostUpdate(boolean bDelete)
    {
        // Sends the caller's user name with the delete flag: DeleteExisting passes true and
        // VoiceprintSaved passes false.
        getClusterMan().notifyUpdateVoiceprint
            (u.getName(), bDelete); 
    } // notifyPostUpdate
    
} // RecordVoiceprintCMState
