/*
 * Abstract confirmable dialog state that asks for a phone number. It recognizes the number with a
 * grammar that PhoneNumberGrammar builds from the given rule, then passes the parsed PhoneNumber
 * to next states that subclasses define. The constructor installs an inner recognizer whose
 * results map to getNextState, or to getNextStateAfterConfirm once the caller has confirmed.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.call.manager.state.ConfirmDialogCMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

abstract class AskForPhoneNumberCMState extends ConfirmDialogCMState
{
    private String sRule;
    protected Prompt p;
    
    //////////////////////////////////////////////
    
    public AskForPhoneNumberCMState(String sState,CallMan cm,String sRule,Prompt p)
    {
        super(sState,cm);
        this.sRule = sRule;
        this.p = p;
        setRecognizer(new AskForPhoneNumberRecognizer(this));
    }
    
    /**
     * Convenience overloads: a prompt name is wrapped in an AtomPrompt, and with no prompt
     * argument the prompt is null.
     */
    public AskForPhoneNumberCMState(String sState,CallMan cm,String sRule,String sPrompt)
    {
        this(sState,cm,sRule,new AtomPrompt(sPrompt));
    }
    
    public AskForPhoneNumberCMState(String sState,CallMan cm,String sRule)
    {
        this(sState,cm,sRule,(Prompt)null);
    }
    
    //////////////////////////////////////////////
    
    public Prompt getPrompt()
    {
        return p;
    }
    
    public abstract CMState getNextState(PhoneNumber pn);
    
    /**
     * Confirmed numbers go to the same state as unconfirmed ones unless a subclass overrides this.
     */
    public CMState getNextStateAfterConfirm(PhoneNumber pn)
    {
        return getNextState(pn);
    }
    
    /**
     * Passed into the grammar; a subclass returns true to have it built for pager numbers.
     */
    protected boolean isPagerNumber()
    {
        return false;
    }
    
    //////////////////////////////////////////////
    
    private class AskForPhoneNumberRecognizer extends Recognizer
    {
        public AskForPhoneNumberRecognizer(RecognizeCMState cs)
        {
            super(cs);
        }
        
        public String createGrammar()
        {
            // Reads sRule and isPagerNumber from the outer state each time a grammar is built, so
            // a subclass override of isPagerNumber takes effect.
            return PhoneNumberGrammar.writeJITFile(getParty(),u,sRule,isPagerNumber());
        }
        
        public String getGrammarName()
        {
            return "phonenumber";
        }
        
        public DialogResult processResult(int iInterp)
        {
            return new AskForPhoneNumberResult(this,iInterp);
        }
        
        private class AskForPhoneNumberResult extends PhoneNumberResult
        {
            public AskForPhoneNumberResult(AskForPhoneNumberRecognizer d,int iInterp)
            {
                super(d,iInterp);
            }
            
            public CMState getActionState(CallMan cm)
            {
                // The same parsed number goes to both paths; only the choice of next-state method
                // differs.
                return getNextState(getPhoneNumber());
            }
            
            public CMState getActionStateAfterConfirm(CallMan cm)
            {
                return getNextStateAfterConfirm(getPhoneNumber());
            }
            
            public String toString()
            {
                return "AskForPhoneNumber "+getPhoneNumber();
            }
        }
    }
}
