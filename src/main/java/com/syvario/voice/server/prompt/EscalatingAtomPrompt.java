package com.syvario.voice.server.prompt;

import server.PromptWriter;

// An escalating atom prompt plays the next variation of an atom prompt
// each time it is played. The first time it plays the base prompt, the
// second time variation 1, and so on; once the last variation is reached
// it keeps playing that one.

public class EscalatingAtomPrompt extends AtomPrompt {
	private int iToPlay;
	private boolean bPlayedOut;

	public EscalatingAtomPrompt(String sPrompt) {
		super(sPrompt);
	}

	// Escalating atom prompts are stateful so we have to override getVariation() as well.
	public String getVariation(PromptWriter pw) {
		// iToPlay starts at 0, so the first call plays the base. With 3 variations plays go base,
		// "x1", "x2", and then "x2" stays.
		if(!bPlayedOut && ++iToPlay == getCountVariations(pw)) {
			bPlayedOut = true;
		}
		return ((iToPlay == 1) ? sFileName : (sFileName + (iToPlay-1)));
	}

	public boolean isPlayedOut() {
		return bPlayedOut;
	}
}
