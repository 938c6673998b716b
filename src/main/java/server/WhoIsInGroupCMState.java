/*
 * Speaks the members of a named group. It looks the group up each time the prompt is built and
 * picks one of three phrasings by member count.
 */
package server;

import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class WhoIsInGroupCMState extends PromptCMState
{
    public WhoIsInGroupCMState(CallMan cm, String sName)
    {
        super("WhoIsInGroup", cm);
        this.sName = sName;
    }

    public Prompt getPrompt()
    {
		// Get the group with its members
		Group g = (Group)Entity.getEntity(getServer(), sName);
		// sName must name a group entity, because the lookup result is cast to Group just above.
		EntitySet es = g.getMembers();
		Prompt pG = g.getNamePrompt(getParty());
		switch (es.size()) {
	    	case 0: return new FatPrompt("1,P.has_no_members", pG);
	    	case 1: return new FatPrompt("1,P.has_the_one_member,2", pG, 
	    				es.elementAt(0).getNamePrompt(getParty()));
	    	default: return new FatPrompt("1,P.has_members,2", pG, 
	    				new NamesPrompt(es, 0, getParty()));
		}
    }

    public void handleCancel()
    {
		promptBye("P.cancelled_who_is_in_group");
    }

    private String sName;
}
