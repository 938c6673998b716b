/*
 * Runs a call-manager state sequence for erasing a user's voiceprint, where an empty name means u
 * itself. start sends the pre-update notice at once. A system-permission check then leads to
 * CheckVoiceprintExists, which either ends with a no-voiceprint prompt or moves on. When
 * bAfterConfirm is set, the yes-or-no step is skipped and the announcement plays directly. After
 * the announcement, EraseVoiceprint sends notifyUpdateVoiceprint with true and hands over to
 * GoodbyeCMState. Every no or cancel answer ends in the outer handleCancel prompt.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class EraseVoiceprintCMState extends CMState {
    private User uErase;
    private boolean bAfterConfirm;
    private boolean bExists;
    
    public EraseVoiceprintCMState(CallMan cm, String sName, boolean bAfterConfirm) {
        super("EraseVoiceprint", cm);
        this.bAfterConfirm = bAfterConfirm;
        // A non-empty name must resolve through getEntity to a User, because the result is cast.
        uErase = sName.equals("") ? u : (User) getEntity(sName);
    }
    
    public void start() {
        // Runs before any check, so the pre-update notice is sent even when the flow later ends at
        // a permission, existence or cancel prompt.
        notifyPreUpdate();
        setState(new CheckSystemPermissions(cm));
    }
    
    public void handleCancel() {
        promptBye("P.cancelled_erase_voice_print");
    }
    
    private class CheckSystemPermissions extends CheckSystemPermissionsCMState {
        public CheckSystemPermissions(CallMan cm) {
            super(cm, 4L, "P.voice_prints_not_enabled");
        }

        public CMState getNextState() {
            return new CheckVoiceprintExists(cm);
        }
    }
    
    private class CheckVoiceprintExists extends CMState {
        public CheckVoiceprintExists(CallMan cm) {
            super("CheckVoiceprintExists", cm);
        }
        
        public void start() { 
            // The lookup goes through the current speech port, and the stored result picks the
            // path.
            bExists = uErase.isVoiceprint(getSpeechPort());
            if (bExists) 
                if (bAfterConfirm) 
                    setState(new AnnounceEraseVoiceprint(cm));
                else 
                    setState(new ConfirmEraseVoiceprint(cm));
            else
                if (uErase == u) 
                    promptBye(new AtomPrompt("P.you_have_no_voice_print"));
                else
                    promptBye(new FatPrompt("1,P.has_no_voice_print", uErase.getNamePrompt(getParty())));
        }
    }
    
    private class ConfirmEraseVoiceprint extends YesOrNoCMState {
        public ConfirmEraseVoiceprint(CallMan cm) {
            super("ConfirmEraseVoiceprint", cm);
        }

        public Prompt getPrompt() {
            if (uErase == u)                 
                return new AtomPrompt("P.confirm_erase_your_voice_print");
            else
                return new FatPrompt("P.confirm_erase_voice_print_of,1", uErase.getNamePrompt(getParty()));
        }

        public void handleYes() {
            setState(new AnnounceEraseVoiceprint(cm));
        }

        public void handleNo() {
            handleCancel();
        }
        
        public void handleCancel() {
            // Delegates to the enclosing state's handleCancel, so confirmation and announcement
            // cancels play the same prompt as the outer state.
            EraseVoiceprintCMState.this.handleCancel();
        }        
    }
    
    private class AnnounceEraseVoiceprint extends PromptCMState {
        public AnnounceEraseVoiceprint(CallMan cm) {
            super("AnnounceEraseVoiceprint", cm);
        }
        public Prompt getPrompt() {
            if (uErase == u)                 
                return new AtomPrompt("P.erased_voice_print");
            else
                return new FatPrompt("P.erased_voice_print_of,1", uErase.getNamePrompt(getParty()));            
        }
        public CMState getNextState() {
            return new EraseVoiceprint(cm);
        }
        public void handleCancel() {
            EraseVoiceprintCMState.this.handleCancel();
        }
    }
    
    private class EraseVoiceprint extends CMState {
        public EraseVoiceprint(CallMan cm) {
            super("EraseVoiceprint", cm);
        }
        
        /**
         * The post-update notice is sent only here, after the announcement has played.
         */
        public void start() {
            notifyPostUpdate();
            setState(new GoodbyeCMState(cm));
        }
    }
    
    private void notifyPreUpdate() 
    {   
        getClusterMan().notifyPreUpdate(uErase.getName());
    }
    
    private void notifyPostUpdate() 
    {       
        getClusterMan().notifyUpdateVoiceprint(uErase.getName(), true);
    }
}
