/*
 * Abstract name-asking state whose recognizer grammar comes from UserNameGrammar, built for the
 * caller's party and site names.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

abstract class AskForUserNameCMState extends AskForNameCMState
{
    //////////////////////////////////////////////
    
    public AskForUserNameCMState(String sState,CallMan cm,Prompt p)
    {
        super(sState,cm,p);
    }
    
    //////////////////////////////////////////////
    
    protected String createGrammar()
    {
        // Passes the state's u as the second argument, as the location variant does.
        return UserNameGrammar.writeJITFile(getParty(),u,getSiteNames());
    }
}
