/*
 * Phone number for a site with empty fields that is announced as an outside phone number.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

class NullAreaSubscriber extends PhoneNumber {

	public NullAreaSubscriber(Site sit) {
		super(2, sit, "", "", "");
	}

	public Prompt getPrompt() {
		return new AtomPrompt("P.an_outside_phone_number");
	}
}
