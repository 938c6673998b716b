package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.call.manager.state.ConfirmDialogCMState;
import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.prompt.Prompt;

// Ask caller to pick one of a list of choices.

public abstract class AskForChoiceCMState extends ConfirmDialogCMState
{
    protected StringSet ssChoices; // list of choices to offer
    protected boolean bConfirm; // if true, always confirm the choice
    
    public AskForChoiceCMState(String sState, CallMan cm, StringSet ssChoices, boolean bConfirm)
    {
        super(sState, cm);
        this.ssChoices = ssChoices; 
        this.bConfirm = bConfirm;
        
        // Install recognizer
        setRecognizer(new ChoiceRecognizer(this));
    }
    
    // Return true if recognition confidence is too low to accept, given the number of interpretations., 
    protected boolean isConfidenceLow(DialogResultSet rs)
    {
        // With bConfirm every choice is confirmed, whatever the confidence.
        if (bConfirm) return true; // always confirm
        return super.isConfidenceLow(rs);
    }
    
    // Return the prompt to confirm a choice - state-specific.  Default is Debug.fail().
    protected Prompt getConfirmPrompt(CallMan cm, String sChoice)
    {
        // A subclass that can reach confirmation must override this.
        Debug.fail();
        return null;
    }
    
    // Handle confidence failed.  Default is Debug.fail(). 
    protected void handleConfirmFailed()
    { 
        // A subclass that can reach confirmation must override this too.
        Debug.fail(); 
    }
    
    // Handle cancel action - state-specific.
    public abstract void handleCancel();
    
    // Return prompt to ask for choice.
    public abstract Prompt getPrompt();
    
    // Return the state to transition to upon a successful choice.
    public abstract CMState getNextState(CallMan cm, String sChoice);
    
    private class ChoiceRecognizer extends Recognizer
    {
        public ChoiceRecognizer(RecognizeCMState cs)
        {
            super(cs);
        }
        
        public String createGrammar()
        {
            ChoiceGrammar g = new ChoiceGrammar();
            g.init(getParty());
            return g.writeJITFile();
        }
        
        public String getGrammarName() { return "choice"; }
        
        private class ChoiceGrammar extends JITGrammar
        {
            public ChoiceGrammar()
            {
                super("choice");
                
                makeRuleSet();    	
            }
            
            private void makeRuleSet()
            {
                rs.add(new DynamicGrammar.Rule("Main", new Choices(), true));
            }
            
            private class Choices extends DynamicGrammar.Phrase
            {  
                public void write(SRGSWriter w)
                {
                    // construct a prepared name writer
                    PreparedNameWriter pw = new PreparedNameWriter(w);
                    
                    // construct oneOf
                    w.startOneOf(false);
                    // The tag carries the index, not the text, so ssChoices must keep the same
                    // order until the result is processed.
                    for (int i = 0; i < ssChoices.size(); ++i) {    
                        // Write an item
                        w.startItem(false);
                        // Only the spoken form is trimmed and lower-cased; the result carries the
                        // original element.
                        pw.write(prepareSpokenName(ssChoices.elementAt(i).trim().
                                                   toLowerCase()));  	      	
                        // Sets the snChoice slot read back in processResult.
                        w.writeTag("out.snChoice = \"" + i + "\";");
                        w.endItem();    			
                    }
                    w.endOneOf();
                }
            }
        }
        
        // Return the result for the specified hypothesis, counting from zero. 
        public DialogResult processResult(int iInterp)
        {
            String sChoice = getValue(iInterp, "snChoice");
            return new ChoiceResult(this, iInterp, sChoice);
        }
        
        // A choice recognized by the call manager
        private class ChoiceResult extends ConfirmResult
        {
            private String sChoice;
            
            public ChoiceResult(ChoiceRecognizer r, int iInterp, String sChoiceIndex)
            {
                super(r, iInterp);
                try {
                    // A non-numeric or out-of-range index hits Debug.fail and leaves sChoice null.
                    this.sChoice = ssChoices.elementAt(Integer.parseInt(sChoiceIndex)); 
                } catch (Exception e) { Debug.fail(); }
            }
            
            public CMState getActionState(CallMan cm)
            {
                return AskForChoiceCMState.this.getNextState(cm, sChoice);
            }
            
            // Return the confirmation prompt to play for this result.
            public Prompt getConfirmPrompt(CallMan cm)
            {
                return AskForChoiceCMState.this.getConfirmPrompt(cm, sChoice);
            }
            
            public String toString() { return "AskForChoice " + sChoice; }
        }
    }
}
