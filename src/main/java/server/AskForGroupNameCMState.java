package server;

import com.syvario.voice.server.prompt.Prompt;

// Ask for a group name.  
// We provide a grammar of the group names available in the sites.

abstract class AskForGroupNameCMState extends AskForNameCMState
{    
    // Constructor.
    public AskForGroupNameCMState(String sState, CallMan cm, Prompt pr)
    {
        super(sState, cm, pr);
    }
    
    // Return grammar file.
    protected String createGrammar()
    {
        // Only group names from getSiteNames() can be recognized.
        return GroupNameGrammar.writeJITFile(getParty(), getUser(), getSiteNames());	 
    }
}
