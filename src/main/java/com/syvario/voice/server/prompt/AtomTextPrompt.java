package com.syvario.voice.server.prompt;

import server.PromptWriter;

// An atom prompt whose text is rendered through a TextPrompt when no audio exists.

public class AtomTextPrompt extends AtomPrompt {

	public AtomTextPrompt(String sPrompt, String sText) {
		super(sPrompt, sText);
	}

	public AtomTextPrompt(String sPrompt) {
		super(sPrompt, null);
	}

	// Strip '<' from the text passed along with the audio.
	protected void appendAudio(String sURI, PromptWriter pw) {
		// Each '<' becomes a space, so the length is unchanged. A prompt made without text passes
		// null along, as AtomPrompt does.
		String sFilteredText = (sText == null) ? null : sText.replace('<', ' ');
		pw.appendAudio(sURI, sFilteredText);
	}

	// Render sText through a TextPrompt.
	protected void appendTTS(PromptWriter pw) {
		TextPrompt p = new TextPrompt(sText);
		p.appendTo(pw);
	}

}
