/*
 * Learns a spoken group name. The caller spells the name against a just-in-time grammar built from
 * group names for this party, user and site names. If confirmation fails, the spelling step
 * restarts with the same prompt.
 */
package server;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

class LearnGroupNameCMState extends LearnNameCMState
{
	public LearnGroupNameCMState(CallMan cm)
	{
		// First attempt asks for the group-name spelling; later attempts prefix the request with
		// "try again".
		this(cm, new EscalatingPrompt("P.spell_the_group_name_to_learn",
								 new CatPrompt("P.try_again", "P.spell_the_group_name_to_learn")));
	}


	private LearnGroupNameCMState(CallMan cm, Prompt prSpell)
	{
		super("SpellGroupName", cm, prSpell);
	}


	public void handleConfirmFailed()
	{
		// Restarts spelling and passes the existing prompt object to the new state.
		setState(new LearnGroupNameCMState(cm, prSpell));
	}

	protected String createGrammar()
	{
		return SpelledGroupNameGrammar.writeJITFile(getParty(), u, getSiteNames());
	}
}
