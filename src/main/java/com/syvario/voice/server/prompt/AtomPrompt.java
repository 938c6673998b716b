package com.syvario.voice.server.prompt;

import server.PromptWriter;

// Base class for prompts sourced from an audio (or sometimes text) file.

public class AtomPrompt extends Prompt {
	protected String sPrompt;
	protected String sFileName;
	protected String sText;

	public AtomPrompt(String sPrompt, String sText) {
		this.sPrompt = sPrompt;
		// sPrompt needs a two-character prefix, so "P.hello" gives sFileName "hello".
		this.sFileName = sPrompt.substring(2);
		this.sText = sText;
	}

	public AtomPrompt(String sPrompt) {
		this(sPrompt, null);
	}

	// Leaves the prompt fields unset.
	public AtomPrompt() {
	}

	public String getFileName() {
		return sFileName;
	}

	public String getText() {
		return sText;
	}

	public String getTTSText(PromptWriter pw) {
		// Returns null when audio exists, so CatPrompt never merges this prompt into TTS text.
		// Only the base name is checked, not variations.
		if(pw.resolveURI(sFileName) != null) {
			return null;
		}
		else {
			return sText;
		}
	}

	public void appendTo(PromptWriter pw) {
		String sVariation = getVariation(pw);
		String sURI = pw.resolveURI(sVariation);
		if(sURI != null) {
			appendAudio(sURI, pw);
			sendHint(pw, sFileName);
		}
		else {
			if(sText == null) {
				// Text is looked up once and kept, so later plays reuse it even when a different
				// variation was picked.
				sText = getPromptText(pw, sVariation);
			}
			appendTTS(pw);
			sendHint(pw, sText);
		}
	}

	protected void appendTTS(PromptWriter pw) {
		pw.appendTTS(sText);
	}

	protected void appendAudio(String sURI, PromptWriter pw) {
		pw.appendAudio(sURI, sText);
	}

	// Get one of the variations based on the current time.
	protected String getVariation(PromptWriter pw) {
		int cVariations = getCountVariations(pw);

		if(cVariations == 1) {
			return sFileName;
		}

		// With 3 variations and a clock value of 1000 ms, 1000%3 = 1 gives "hello1".
		int iVariation = (int)(System.currentTimeMillis()%cVariations);
		return (iVariation==0) ? sFileName : (sFileName + iVariation);
	}

	// If the prompt text has entries called <sFileName>1 and <sFileName>2,
	// then this prompt has three variations, counting <sFileName> itself.
	public int getCountVariations(PromptWriter pw) {
		int cVariations = 0;

		// The base counts as 1. Counting stops at the first missing index, so after a gap higher
		// entries are never used.
		do {
			cVariations++;
		}
		while(existsVariation(pw, cVariations));

		return cVariations;
	}

	private boolean existsVariation(PromptWriter pw, int iVariation) {
		return getPromptText(pw, (sFileName + iVariation)) != null;
	}

	private String getPromptText(PromptWriter pw, String sPrompt) {
		return pw.getLocaleMan().getString("resources.prompttext", pw.getLocale(), sPrompt);
	}

}
