/*
 * Abstract name-asking state that gives AskForNameCMState a grammar built by
 * GroupNameOrAllGrammar. Subclasses still choose the next state.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;

abstract class AskForGroupNameOrAllCMState extends AskForNameCMState
{
    //////////////////////////////////////////////
    
    public AskForGroupNameOrAllCMState(String sState,CallMan cm,Prompt pr)
    {
        super(sState,cm,pr);
    }
    
    //////////////////////////////////////////////
    
    protected String createGrammar()
    {
        // Passes null as the second argument, where the location and user name states pass u.
        return GroupNameOrAllGrammar.writeJITFile(getParty(),null,getSiteNames());
    }
}
