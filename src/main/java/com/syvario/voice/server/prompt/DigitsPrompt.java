/*
 * Passes the whole digit string to the writer's appendDigits, then sends the same string as a
 * hint.
 */
package com.syvario.voice.server.prompt;

import server.PromptWriter;

// Each digit in sDigits gets spoken.

public class DigitsPrompt extends Prompt {
	private String sDigits;

	public DigitsPrompt(String sDigits) {
		this.sDigits = sDigits;
	}

	public void appendTo(PromptWriter pw) {
		pw.appendDigits(sDigits);
		sendHint(pw, sDigits);
	}
}
