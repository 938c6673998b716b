/*
 * Learns a spoken address-book name. The caller spells the name against a just-in-time grammar
 * built from address-book names for this party, user and site names. If confirmation fails, the
 * spelling step restarts with the same prompt.
 */
package server;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

class LearnAddressNameCMState extends LearnNameCMState
{
	public LearnAddressNameCMState(CallMan cm)
	{
		// First attempt asks for the spelling; later attempts prefix the request with "try again".
		this(cm, new EscalatingPrompt("P.spell_the_address_book_name_to_learn",
								 new CatPrompt("P.try_again", "P.spell_the_address_book_name_to_learn")));
	}


	private LearnAddressNameCMState(CallMan cm, Prompt prSpell)
	{
		super("SpellAddressName", cm, prSpell);
	}


	public void handleConfirmFailed()
	{
		// Restarts spelling and passes the existing prompt object to the new state instead of
		// building a new one.
		setState(new LearnAddressNameCMState(cm, prSpell));
	}

	protected String createGrammar()
	{
		return SpelledAddressNameGrammar.writeJITFile(getParty(), u, getSiteNames());
	}
}
