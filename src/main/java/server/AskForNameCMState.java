/*
 * Base for dialog states that ask the caller for one name, recognize it against a grammar that a
 * subclass builds, and then move on. The constructor attaches an inner recognizer that calls
 * createGrammar and wraps each interpretation in a result. If that result carries a non-empty
 * snConnect value, it confirms and then routes to AnnounceConnecting, which plays the site's name
 * prompt, then to Connect, which records the site and asks getNextStateAfterConnect. Otherwise the
 * recognized name goes to getNextState, or to getNextStateAfterConfirm after confirmation.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public abstract class AskForNameCMState extends NameDialogCMState
{
    protected Prompt pr;
    
    //////////////////////////////////////////////
    
    public AskForNameCMState(String sState,CallMan cm,Prompt pr)
    {
        super(sState,cm);
        this.pr = pr;
        // Set in the constructor, so the recognizer exists before the state runs; it calls back
        // into this instance's createGrammar.
        setRecognizer(new AskForNameRecognizer(this));
    }
    
    //////////////////////////////////////////////
    
    public Prompt getPrompt()
    {
        return pr;
    }
    
    public abstract CMState getNextState(String sName);
    
    /**
     * By default a confirmed name leads to the same state as an unconfirmed one; subclasses
     * override this when the two should differ.
     */
    public CMState getNextStateAfterConfirm(String sName)
    {
        return getNextState(sName);
    }
    
    /**
     * Reached from Connect.start once a site has been chosen. This default calls Debug.fail and
     * returns null, and Connect then passes that null to cm.setState.
     */
    public CMState getNextStateAfterConnect(CallMan cm)
    {
        Debug.fail();
        return null;
    }
    
    protected StringSet getSiteNames()
    {
        // The party's connected site name together with SiteMan.getGlobal() forms the name set
        // that the subclass grammars are built against.
        return new StringSet(getParty().getConnectedSiteName(),SiteMan.getGlobal());
    }
    
    protected abstract String createGrammar();
    
    //////////////////////////////////////////////
    
    private class AskForNameRecognizer extends Recognizer
    {
        //////////////////////////////////////////////
        
        public AskForNameRecognizer(RecognizeCMState cs)
        {
            super(cs);
        }
        
        //////////////////////////////////////////////
        
        public String createGrammar()
        {
            return AskForNameCMState.this.createGrammar();
        }
        
        public String getGrammarName()
        {
            return "singlename";
        }
        
        public DialogResult processResult(int iInterp)
        {
            return new AskForNameResult(this,iInterp);
        }
        
        //////////////////////////////////////////////
        
        private class AskForNameResult extends SingleNameResult
        {
            /**
             * Read once, when the result is built. An empty value means this interpretation named
             * no site, so the name path is taken.
             */
            private String sConnectSite = getValue("snConnect");
            
            public AskForNameResult(AskForNameRecognizer d,int iInterp)
            {
                super(d,iInterp);
            }
            
            public Prompt getConfirmPrompt(CallMan cm)
            {
                // For a non-empty site, the confirmation combines the fixed connect prompt with
                // that site's own name prompt.
                if (!sConnectSite.equals(""))
                {
                    AskForNameRecognizer.this.getServer().getSiteMan().getSite(sConnectSite);
                    return new FatPrompt("P.itys_to_connect_to,1",AskForNameRecognizer.this.getServer().getSiteMan().getSite(sConnectSite).getNamePrompt());
                }
                else
                    return super.getConfirmPrompt(cm);
            }
            
            public CMState getActionState(CallMan cm)
            {
                if (sConnectSite.equals(""))
                    return getNextState(sName);
                else
                    return new AnnounceConnecting(cm,sConnectSite);
            }
            
            public CMState getActionStateAfterConfirm(CallMan cm)
            {
                if (sConnectSite.equals(""))
                    return getNextStateAfterConfirm(sName);
                else
                    return new AnnounceConnecting(cm,sConnectSite);
            }
            
            /**
             * A connect result needs no name, so zero names are accepted then; otherwise at least
             * one is required.
             */
            public int getMinCountNames()
            {
                return sConnectSite.equals("") ? 1 : 0;
            }
            
            public String toString()
            {
                return "AskForName,"+super.toString();
            }
        }
    }
    
    private class AnnounceConnecting extends PromptCMState
    {
        private String sConnectSite;
        private Site sit;
        
        //////////////////////////////////////////////
        
        public AnnounceConnecting(CallMan cm,String sConnectSite)
        {
            super("AnnounceConnecting",cm);
            this.sConnectSite = sConnectSite;
            // The site is looked up once here, so getPrompt can play its name prompt.
            sit = getServer().getSiteMan().getSite(sConnectSite);
        }
        
        //////////////////////////////////////////////
        
        public Prompt getPrompt()
        {
            return sit.getNamePrompt();
        }
        
        public CMState getNextState()
        {
            return new Connect(cm,sConnectSite);
        }
        
        public void handleCancel()
        {
            // Cancelling during the announcement ends the call with a goodbye prompt instead of
            // connecting.
            promptBye("P.cancelled_connect_to");
        }
    }
    
    private class Connect extends CMState
    {
        private String sConnectSite;
        
        //////////////////////////////////////////////
        
        public Connect(CallMan cm,String sConnectSite)
        {
            super("Connect",cm);
            this.sConnectSite = sConnectSite;
        }
        
        //////////////////////////////////////////////
        
        public void start()
        {
            // Records the site first, so getNextStateAfterConnect and any later getSiteNames see
            // the newly connected site.
            getParty().setConnectedSiteName(sConnectSite);
            cm.setState(getNextStateAfterConnect(cm));
        }
    }
}
