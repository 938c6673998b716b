package com.syvario.voice.server.prompt;

import server.PromptWriter;

// This class is used for playing only the first variation of an atom.

public class FixedAtomPrompt extends AtomPrompt {

	public FixedAtomPrompt(String sPrompt) {
		super(sPrompt);
	}

	// Always play the first variation.
	public String getVariation(PromptWriter pw) {
		// Ignores the variation count, so no text resources are looked up.
		return sFileName;
	}
}
