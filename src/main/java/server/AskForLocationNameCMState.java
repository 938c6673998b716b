/*
 * Abstract name-asking state whose recognizer grammar comes from LocationNameGrammar, built for
 * the caller's party and site names.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

abstract class AskForLocationNameCMState extends AskForNameCMState
{
    //////////////////////////////////////////////
    
    public AskForLocationNameCMState(String sState,CallMan cm,Prompt pr)
    {
        super(sState,cm,pr);
    }
    
    //////////////////////////////////////////////
    
    protected String createGrammar()
    {
        // Unlike the group and site variants, this passes the state's u as the second argument.
        return LocationNameGrammar.writeJITFile(getParty(),u,getSiteNames());
    }
}
