/*
 * Lets an administrator re-record the spoken name prompt of a Site looked up by name. Unless the
 * caller has already confirmed, ConfirmRecordName asks whether the site is correct; a yes leads to
 * CheckPermissions, which admits only admins to RecordPrompt. RecordPrompt calls fs.save() on the
 * site's prompt file and then records into a temporary name. When the recording is done, Final
 * commits it under the site's name. The outer cancel, urgent and link-failure handlers each call
 * fs.restore() after their own action, and the inner states forward to them.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class RecordSiteNameCMState
    extends CMState
{
    private Site sit;
    /**
     * True when the site was already confirmed elsewhere, so start() skips ConfirmRecordName and
     * goes straight to the permission check.
     */
    private boolean bAfterConfirm;
    /**
     * A single FileSaver shared by every inner state, so the save in RecordPrompt, the commit in
     * Final and the restores in the outer handlers all act on the same file.
     */
    private FileSaver fs;

    private class RecordPrompt
        extends RecordPromptCMState
    {  
        public RecordPrompt(CallMan cm, Site sit)
        {
            // The recording target is the temporary name that fs derives from the site's prompt
            // file, not the prompt file itself.
            super(cm, sit.getNamePrompt(), fs.getTempName(sit.getPromptFile()),
                  sit.getExtName());
        } // constructor
        
        public void start()
        {
            // save() must return true before recording starts; a false result ends the call with
            // the prompt-in-use goodbye.
            if (fs.save(RecordSiteNameCMState.this.sit.getPromptFile()))
            {
                super.start();
            }
            else
            {
                promptBye("P.prompt_in_use");
            }
        } // start
        
        public CMState getNextState()
        {
            // An accepted recording continues to Final, which commits it.
            return new Final(cm);
        } // getNextState
        
        public Prompt getConfirmPrompt()
        {
            return RecordSiteNameCMState.this.sit.getNamePrompt();
        } // getConfirmPrompt
        
        public void handleCancel()
        {
            RecordSiteNameCMState.this.handleCancel();
        } // handleCancel
        
        public void handleUrgent(Call c)
        {
            RecordSiteNameCMState.this.handleUrgent(c);
        } // handleUrgent
        
        public void handleLinkFailed()
        {
            RecordSiteNameCMState.this.handleLinkFailed();
        } // handleLinkFailed
        
    } // RecordPrompt
    
    private class CheckPermissions
        extends CMState
    {
        public CheckPermissions(CallMan cm)
        {
            super("CheckPermissions", cm);
        } // constructor
        
        public void start()
        {
            // Only an admin caller reaches the recorder; anyone else hears the no-permission
            // goodbye.
            if (u.isAdmin())
            {
                setState(new RecordPrompt(cm, sit));
            }
            else
            {
                promptBye("P.no_permission_record_sites");
            }
        } // start
        
    } // CheckPermissions
    
    private class ConfirmRecordName
        extends YesOrNoCMState
    {
        public ConfirmRecordName(CallMan cm)
        {
            super("ConfirmRecordSiteName", cm);
        } // constructor
        
        public Prompt getPrompt()
        {
            // Plays the confirm phrase with the site's own name prompt inserted, followed by the
            // is-this-correct question.
            return new CatPrompt(new FatPrompt("P.recording_a_prompt_for_site,1",
                                               sit.getNamePrompt()),
                                 "P.is_this_correct");
        }
        
        public void handleYes()
        {
            setState(new CheckPermissions(cm));    
        } // handleYes
        
        public void handleNo()
        {
            // Saying no is handled exactly like a cancel.
            handleCancel();
        } // handleNo
        
        public void handleCancel()
        {
            RecordSiteNameCMState.this.handleCancel();
        } // handleCancel
        
        public void handleLinkFailed()
        {
            RecordSiteNameCMState.this.handleLinkFailed();
        } // handleLinkFailed
        
        public void handleUrgent(Call c)
        {
            RecordSiteNameCMState.this.handleUrgent(c);
        } // handleUrgent
        
    } // ConfirmRecordName
    
    public RecordSiteNameCMState(CallMan cm, String sName,
                                 boolean bAfterConfirm)
    {
        // The entity named sName is cast to Site, so an entity of another type throws
        // ClassCastException here.
        this(cm, (Site) cm.getState().getEntity(sName), bAfterConfirm);
    } // constructor
    
    private RecordSiteNameCMState(CallMan cm, Site sit,
                                  boolean bAfterConfirm)
    {
        super("RecordSiteName", cm);

        this.sit = sit;
        this.bAfterConfirm = bAfterConfirm;
        // The FileSaver is built once from the server in the constructor, so one instance covers
        // the whole dialog.
        this.fs = new FileSaver(getServer());
    } // constructor
    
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
        
    } // start
    
    public void handleCancel()
    {
        // The goodbye is queued first and fs.restore() follows; the prompt-in-use and
        // no-permission goodbyes do not go through this method.
        promptBye("P.cancelled_record_site_name");
        fs.restore();
    } // handleCancel
    
    public void handleUrgent(Call c)
    {
        setState(new IncomingCMState(cm, c));
        fs.restore();
    } // handleUrgent
    
    public void handleLinkFailed()
    {
        super.handleLinkFailed();
        fs.restore();
    } // handleLinkFailed
    
    private class Final
        extends PlayPromptCMState
    {
        public Final(CallMan cm)
        {
            super("FinalRecordSite", cm,
                  "P.final_record");
        } // constructor
        
        public void start()
        {
            // The commit uses the site's name and happens before super.start() plays the
            // final-record prompt.
            fs.commit(getServer(), sit.getName());
            super.start();
        } // start
        
        public void handleUrgent(Call c)
        {
            // An urgent call here still goes through the outer handler, which calls fs.restore()
            // even though the commit above has already run.
            RecordSiteNameCMState.this.handleUrgent(c);
        } // handleUrgent
        
    } // Final
    
} // class RecordSiteNameCMState
