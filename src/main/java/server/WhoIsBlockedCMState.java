/*
 * Speaks the caller's call-screening setup. The constructor copies the screening mode and the
 * block and accept name lists from the user's info into entity sets. getPrompt then picks a
 * phrasing from the mode and names the listed entities, joined by "and". Any group is qualified by
 * those of its members found in the opposite list.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class WhoIsBlockedCMState extends PromptCMState
{
    public WhoIsBlockedCMState(CallMan cm)
    {
		super("WhoIsBlocked", cm);
		UserInfo.Screening sc = cm.getUser().getUserInfo().sc;
		iCallScreening = sc.iCallScreening;
		esBlock = getEntities(sc.ssBlock);
		esAccept = getEntities(sc.ssAccept);
    }

    public Prompt getPrompt()
    {
		// Mode 0 reads out the block list, and mode 1 reads out the accept list as exceptions. Any
		// other value fails the debug check and returns null.
		switch (iCallScreening) {
	    	case 0: return getAcceptPrompt();
	    	case 1: return getBlockPrompt();
	    	default: Debug.fail(); return(null);
		}
    }

    private Prompt getBlockPrompt()
    {
		if (!esAccept.isEmpty())
	    	return new FatPrompt("P.everyone_is_blocked,P.except,1", 
	    			getNamePrompts(esAccept, esBlock));
		else
	    	return new AtomPrompt("P.everyone_is_blocked");
    }

    private Prompt getAcceptPrompt()
    {
		if (!esBlock.isEmpty()) {
			if (esBlock.size() > 1)
		    	return new FatPrompt("1,P.are_blocked", getNamePrompts(esBlock, esAccept));
			else
		    	return new FatPrompt("1,P.is_blocked", getNamePrompts(esBlock, esAccept));
		}
		else
	    	return new AtomPrompt("P.no_one_is_blocked");
    }

    private Prompt getNamePrompts(EntitySet es, EntitySet esExclude)
    {
		CatPrompt p = new CatPrompt();
		// "P.and" goes only between neighbours, so three entities A, B, C become A, and, B, and,
		// C.
		for (int i = 0 ; i < es.size() ; i++) {
	    	addNamePrompt(p, es.elementAt(i), esExclude);
	    	// Room for more?
	    	if (i < es.size() - 1)
				p.add("P.and");
		}
		return p;
    }

    private void addNamePrompt(CatPrompt p, Entity e, EntitySet esExclude)
    {
		Prompt pName = e.getNamePrompt(getParty(), 2);
		// It is a group?
		if (e.isGroup()) {
	    	// Get the group's members that are in the excluded set
	    	EntitySet esOtherThan = 
	    		new EntitySet(e.expand()).intersection(esExclude);
	    	// For example, a blocked group with one member on the accept list is spoken as that
	    	// group other than that member.
	    	if (esOtherThan.size() > 0)
				p.add(new FatPrompt("1,P.other_than,2", pName, 
							new NamesPrompt(esOtherThan, 2, getParty())));
			else
		    	p.add(pName);
		}
		else
	    	p.add(pName);
    }

    public void handleCancel()
    {
		promptBye("P.cancelled_who_is_blocked");
    }

    private int iCallScreening;
    private EntitySet esBlock, esAccept;
}
