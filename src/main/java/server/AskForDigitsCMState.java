package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.call.manager.state.ConfirmDialogCMState;
import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.prompt.DigitsPrompt;
import com.syvario.voice.server.prompt.Prompt;

// Ask for digits from caller.

public abstract class AskForDigitsCMState extends ConfirmDialogCMState
{
    protected int cDigits; // number of digits to read
    protected boolean bConfirm; // if true, always confirm the digits.
    
    // Constructor.
    public AskForDigitsCMState(String sName, CallMan cm, int cDigits, boolean bConfirm)
    {
        super(sName, cm);
        this.cDigits = cDigits; this.bConfirm = bConfirm;
        setRecognizer(new AskForDigitsRecognizer(this));
    }
    
    // Return true if recognition confidence is too low to accept, given the number of interpretations., 
    protected boolean isConfidenceLow(DialogResultSet rs)
    {
        // With bConfirm the digits are always read back, whatever the confidence.
        if (bConfirm) return true; // always confirm
        return super.isConfidenceLow(rs);
    }
    
    // Return the prompt to confirm digits - state-specific.
    protected Prompt getConfirmPrompt(CallMan cm, String sDigits)
    {
        // The default confirmation reads the digits back.
        return new DigitsPrompt(sDigits);
    }
    
    // Handle confidence failed.  Default is Debug.fail(). 
    protected void handleConfirmFailed()
    {
        Debug.fail();
    }
    
    // Handle cancel action - state-specific.
    public abstract void handleCancel();
    
    // Return prompt to ask user for digits.
    public abstract Prompt getPrompt();
    
    // Return the state to transition to upon a successful digit entry
    public abstract CMState getNextState(CallMan cm, String sDigits);
    
    private class AskForDigitsRecognizer extends Recognizer
    {
        public AskForDigitsRecognizer(RecognizeCMState cs)
        {              
            super(cs);
        }
        
        public String createGrammar()
        {
            // The grammar accepts exactly cDigits digits for this state's user.
            return DigitsGrammar.writeJITFile(getParty(), AskForDigitsCMState.this.u, cDigits);
        }
        
        public String getGrammarName() { return "digits"; }
        
        // Return the result for the specified hypothesis, counting from zero. 
        public DialogResult processResult(int iInterp)
        {
            // The recognized digits are read from the snDigits slot.
            String sDigits = getValue(iInterp, "snDigits");
            return new AskForDigitsResult(this, iInterp, sDigits);	 
        }
        
        // A piece of digits recognized by the call manager
        private class AskForDigitsResult extends ConfirmResult
        {
            private String sDigits;
            
            public AskForDigitsResult(AskForDigitsRecognizer d, int iInterp, String sDigits)
            {
                super(d, iInterp);
                this.sDigits = sDigits;
            }
            
            public CMState getActionState(CallMan cm)
            {
                return AskForDigitsCMState.this.getNextState(cm, sDigits);
            }
            
            // Return the confirmation prompt to play for this result.
            public Prompt getConfirmPrompt(CallMan cm)
            {
                return AskForDigitsCMState.this.getConfirmPrompt(cm, sDigits);
            }
            
            public String toString() { return "AskForDigits " + sDigits; }
        }
    }
}
