/*
 * Offers the caller the chance to record their own name when it is missing, before moving on to
 * csNext. The public constructor looks up a User by sName in the call manager's state and passes
 * it to the second constructor, which notes whether that User is the caller. start() either skips
 * straight to csNext, or enters RecordReminderPrompt. RecordReminderPrompt picks a reminder
 * wording from iReminderCount and then asks a yes/no question in AskToRecordReminder. A yes leads
 * into RecordNameCMState with csNext as its continuation. A no or a cancel plays a short prompt
 * and then continues to csNext.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

/**
 * Offers to record a missing name, but only when the entity named by sName is the caller's own
 * user; for anyone else start() moves straight on. All outcomes continue to csNext.
 */
public class RecordReminderCMState
    extends CMState
{
    private User uRecord;
    /**
     * True only when uRecord is the very same object as the inherited caller user u; start() uses
     * it to decide whether any dialog runs at all.
     */
    private boolean bThisUser;
    /**
     * How many times the reminder has been given; RecordReminderPrompt uses it only to choose the
     * wording.
     */
    private long iReminderCount;
    private String sName;
    private CMState csNext;
    
    private class RecordReminderPrompt
        extends PromptCMState
    {
        public RecordReminderPrompt(CallMan cm)
        {
            super("RecordReminderPrompt", cm);
        }
        
        public Prompt getPrompt()
        {
            // The long count is cast to int before the switch, so 1 and 2 get their own wording
            // and every other value gets the third, including 0, negatives and 3 or more.
            switch((int) iReminderCount)
            {
            case 1:
                return new AtomPrompt("P.havent_recorded_name_1");
            
            case 2:
                return new AtomPrompt("P.havent_recorded_name_2");
                
            default:
                return new AtomPrompt("P.havent_recorded_name_3");    
            }
        } // getPrompt
        
        public CMState getNextState()
        {
            // After the reminder has played, the yes/no question follows.
            return new AskToRecordReminder(cm);
        } // getNextState
        
        public void handleTouchCall()
        {
            // Do nothing
        } // handleTouchCall
        
        public void handleCancel()
        {
            // Cancel, link failure and urgent calls are passed to the outer state, so the prompt
            // sub-state ends the same way the outer state does.
            RecordReminderCMState.this.handleCancel();
        } // handleCancel
        
        public void handleLinkFailed()
        {
            RecordReminderCMState.this.handleLinkFailed();
        } // handleLinkFailed
        
        public void handleUrgent(Call c)
        {
            RecordReminderCMState.this.handleUrgent(c);
        } // handleUrgent
        
    } // RecordReminderPrompt
    
    private class AskToRecordReminder
        extends YesOrNoCMState
    {
        public AskToRecordReminder(CallMan cm)
        {
            super("AskToRecordReminder", cm);
        } // constructor
        
        public Prompt getPrompt()
        {
            return new AtomPrompt("P.ask_to_record_reminder");
        } // getPrompt
        
        public void handleYes()
        {
            // A 0.1 second silence plays first; the true flag and csNext are handed to
            // RecordNameCMState, so a finished recording returns to the same continuation.
            prompt(new SilencePrompt(0.1),
                   new RecordNameCMState(cm, sName, true, csNext));
        } // handleYes
        
        public void handleNo()
        {
            // Declining plays the record-next-time prompt and then moves on to csNext.
            cm.setState
                (new PlayPromptCMState
                    ("RecordReminder", cm,
                     csNext,
                     new AtomPrompt("P.record_next_time")));
        } // handleNo
            
        /**
         * Only cancel is forwarded to the outer state here; other events keep whatever handling
         * YesOrNoCMState provides.
         */
        public void handleCancel()
        {
            RecordReminderCMState.this.handleCancel();
        } // handleCancel
        
    } // AskToRecordReminder
    
    public RecordReminderCMState(CallMan cm,
                                 String sName,
                                 long iReminderCount,
                                 CMState csNext)
    { 
        // The entity named by sName is cast to User, so an entity of another type throws
        // ClassCastException; a null lookup leaves uRecord null and bThisUser false unless u is
        // null too.
        this(cm, sName, (User) cm.getState().getEntity(sName),
             iReminderCount, csNext);
    } // constructor

    public RecordReminderCMState(CallMan cm,
                                 String sName,
                                 User uRecord,
                                 long iReminderCount,
                                 CMState csNext)
    {
        super("RecordReminder", cm);
        
        this.uRecord = uRecord;
        // This is a reference comparison, not equals: the reminder runs only when the looked-up
        // User is the same object as u.
        this.bThisUser = (uRecord == this.u);
        this.iReminderCount = iReminderCount;
        this.sName = sName;
        this.csNext = csNext;
    } // constructor
    
    public void start()
    {
        // If not this user, then just continue to the next state
        if (bThisUser)
        {
            setState(new RecordReminderPrompt(cm));
        }
        else
        {
            setState(csNext);
        }
    } // start
    
    public void handleCancel()
    {
        // Cancelling does not end the call; it plays the cancelled-record-name prompt and then
        // continues to csNext.
        prompt("P.cancelled_record_name", csNext);
    } // handleCancel
    
    public void handleUrgent(Call c)
    {
        // An urgent call abandons both the reminder and csNext and switches to IncomingCMState for
        // that call.
        setState(new IncomingCMState(cm, c));
    } // handleUrgent
    
    public void handleLinkFailed()
    {
            super.handleLinkFailed();
    } // handleLinkFailed
    
} // RecordReminderCMState
