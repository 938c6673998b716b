/*
 * Abstract state that asks the caller to spell a name, recognizes it with a grammar that a
 * subclass builds, and hands the single recognized name to next states that subclasses choose. It
 * has no connect-to-site branch, so every result goes to getNextState or, after confirmation, to
 * getNextStateAfterConfirm.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.Prompt;

abstract class AskForSpellingCMState extends NameDialogCMState
{
    protected Prompt p;
    
    //////////////////////////////////////////////
    
    public AskForSpellingCMState(String sState,CallMan cm,Prompt p)
    {
        super(sState,cm);
        this.p = p;
        // The recognizer calls back to this state's createGrammar and reports results under the
        // grammar name spelledname.
        setRecognizer(new AskForSpellingRecognizer(this));
    }
    
    //////////////////////////////////////////////
    
    public Prompt getPrompt()
    {
        return p;
    }
    
    public abstract CMState getNextState(String sName);

    /** Default implementation returns getNextState */

    public CMState getNextStateAfterConfirm(String sName)
    {
        return getNextState(sName);
    }
    
    protected StringSet getSiteNames()
    {
        // Starts from the connected site of u and adds the global site only when the two differ
        // ignoring case; a connected site equal to the global name gives a one-element set.
        StringSet ssSites = new StringSet(u.getConnectedSiteName());
        if (!u.getConnectedSiteName().equalsIgnoreCase(SiteMan.getGlobal()))
            ssSites.add(SiteMan.getGlobal());
        return ssSites;
    }

    //////////////////////////////////////////////
    
    protected abstract String createGrammar();
    
    //////////////////////////////////////////////
    
    private class AskForSpellingRecognizer extends Recognizer
    {
        //////////////////////////////////////////////
        
        public AskForSpellingRecognizer(RecognizeCMState cs)
        {
            super(cs);
        }
        
        //////////////////////////////////////////////
        
        public String createGrammar()
        {
            return AskForSpellingCMState.this.createGrammar();
        }
        
        public String getGrammarName()
        {
            return "spelledname";
        }

        /**
         * Each interpretation index is wrapped in a result that routes to the outer state's
         * next-state methods.
         */
        public DialogResult processResult(int iInterp)
        {
            return new AskForSpellingResult(this,iInterp);
        }
        
        //////////////////////////////////////////////
        
        private class AskForSpellingResult extends SingleNameResult
        {
            public AskForSpellingResult(AskForSpellingRecognizer d,int iInterp)
            {
                super(d,iInterp);
            }
            
            public CMState getActionState(CallMan cm)
            {
                return getNextState(sName);
            }
            
            public CMState getActionStateAfterConfirm(CallMan cm)
            {
                return getNextStateAfterConfirm(sName);
            }
            
            public String toString()
            {
                return "AskForSpelling,"+super.toString();
            }
        }
    }
}
