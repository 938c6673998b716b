/*
 * Empty phone number for a site that is announced as an extension and prints as an empty string.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

class NullExtension extends PhoneNumber {
	public NullExtension(Site sit) {
		super(0, sit, "", "", "");
	}

	public Prompt getPrompt() {
		return new AtomPrompt("P.an_extension");
	}

	public String toString() {
		return "";
	}
}
