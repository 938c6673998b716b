/*
 * Abstract name-asking state whose grammar comes from UserGroupAddressNameGrammar, built with the
 * caller's party, null and the site names from AskForNameCMState.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

abstract class AskForUserGroupAddressNameCMState extends AskForNameCMState
{
    //////////////////////////////////////////////
    
    public AskForUserGroupAddressNameCMState(String sState,CallMan cm,Prompt pr)
    {
        super(sState,cm,pr);
    }
    
    //////////////////////////////////////////////
    
    protected String createGrammar()
    {
        return UserGroupAddressNameGrammar.writeJITFile(getParty(),null,getSiteNames());
    }
}
