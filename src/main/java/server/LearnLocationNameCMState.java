/*
 * Learns a spoken location name. The caller spells the name against a just-in-time grammar built
 * from location names for this party, user and site names. If confirmation fails, the spelling
 * step restarts with the same prompt.
 */
package server;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

class LearnLocationNameCMState extends LearnNameCMState
{
	public LearnLocationNameCMState(CallMan cm)
	{
		// First attempt asks for the location-name spelling; later attempts prefix the request
		// with "try again".
		this(cm, new EscalatingPrompt("P.spell_the_location_name_to_learn",
								 new CatPrompt("P.try_again", "P.spell_the_location_name_to_learn")));
	}


	private LearnLocationNameCMState(CallMan cm, Prompt prSpell)
	{
		super("SpellLocationName", cm, prSpell);
	}


	public void handleConfirmFailed()
	{
		// Restarts spelling and passes the existing prompt object to the new state.
		setState(new LearnLocationNameCMState(cm, prSpell));
	}

	protected String createGrammar()
	{
		return SpelledLocationNameGrammar.writeJITFile(getParty(), u, getSiteNames());
	}
}
