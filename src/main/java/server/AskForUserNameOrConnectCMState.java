/*
 * Abstract name-asking state whose grammar comes from UserNameOrConnectGrammar with the caller's
 * party, null and the site names. Its results follow AskForNameCMState's name or connect routing.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

abstract class AskForUserNameOrConnectCMState extends AskForNameCMState
{
    //////////////////////////////////////////////
    
    public AskForUserNameOrConnectCMState(String sState,CallMan cm,Prompt pr)
    {
        super(sState,cm,pr);
    }
    
    //////////////////////////////////////////////
    
    protected String createGrammar()
    {
        return UserNameOrConnectGrammar.writeJITFile(getParty(),null,getSiteNames());
    }
}
