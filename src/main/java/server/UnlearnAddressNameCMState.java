/*
 * Runs the unlearn dialog for address book names: it asks the user to spell the name, first
 * plainly and then with "try again", using a spelled-name grammar built for the user's sites.
 */
package server;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

class UnlearnAddressNameCMState extends UnlearnNameCMState {

	public UnlearnAddressNameCMState(CallMan cm) {
		this(cm, new EscalatingPrompt("P.spell_the_address_book_name_to_unlearn",
				new CatPrompt("P.try_again", "P.spell_the_address_book_name_to_unlearn")));
	}

	/**
	 * handleConfirmFailed passes the existing prompt object back through this constructor.
	 */
	private UnlearnAddressNameCMState(CallMan cm, Prompt prSpell) {
		super("SpellAddressName", cm, prSpell);
	}

	// override
	@Override
	public void handleConfirmFailed() {
		// Try again.
		setState(new UnlearnAddressNameCMState(cm, prSpell));
	}

	// override
	@Override
	// Set up a JIT grammar.
	protected String createGrammar() {
		return SpelledAddressNameGrammar.writeJITFile(getParty(), u, getSiteNames());
	}
}
