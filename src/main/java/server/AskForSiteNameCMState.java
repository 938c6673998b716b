/*
 * Abstract name-asking state whose grammar comes from SiteNameGrammar for the caller's party.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

abstract class AskForSiteNameCMState extends AskForNameCMState
{
    //////////////////////////////////////////////
    
    public AskForSiteNameCMState(String sState, CallMan cm, Prompt pr)
    {
        super(sState, cm, pr);
    }
    
    //////////////////////////////////////////////
    
    protected String createGrammar()
    {
        // Unlike its siblings, this passes no site-name set, only the party and null.
        return SiteNameGrammar.writeJITFile(getParty(), null);
    }
}
