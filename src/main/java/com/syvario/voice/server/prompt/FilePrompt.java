package com.syvario.voice.server.prompt;

import server.Text;

// An atom prompt for a named file, with fallback text.

public class FilePrompt extends AtomPrompt {
	public FilePrompt(String sFileName, String sText) {
		// The "P." prefix is added so AtomPrompt's two-character strip gives sFileName back.
		super("P." + sFileName, sText);
	}

	public FilePrompt(String sFileName) {
		this(sFileName, Text.get("T.missing file"));
	}

}
