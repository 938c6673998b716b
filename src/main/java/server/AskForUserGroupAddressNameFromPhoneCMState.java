/*
 * Abstract name-asking state whose grammar comes from UserGroupAddressNameFromPhoneGrammar, given
 * the caller's party, null as the second argument, and the current site names.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

abstract class AskForUserGroupAddressNameFromPhoneCMState extends AskForNameCMState
{
    //////////////////////////////////////////////
    
    public AskForUserGroupAddressNameFromPhoneCMState(String sState,CallMan cm,Prompt pr)
    {
        super(sState,cm,pr);
    }
    
    //////////////////////////////////////////////
    
    protected String createGrammar()
    {
        return UserGroupAddressNameFromPhoneGrammar.writeJITFile(getParty(),null,getSiteNames());
    }
}
