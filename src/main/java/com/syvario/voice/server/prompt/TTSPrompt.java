/*
 * Speaks a fixed string through TTS and sends the same string as a hint. getTTSText returns that
 * text instead of the base class's null.
 */
package com.syvario.voice.server.prompt;

import server.PromptWriter;

public class TTSPrompt extends Prompt
{
	protected String sText;

	/**
	 * Leaves sText null, for subclasses that set it themselves.
	 */
	public TTSPrompt()
	{
	}

	public TTSPrompt(String sText)
	{
		this.sText = sText;
	}

	public String getText()
	{
		return sText;
	}
	
	public void appendTo(PromptWriter pw)
	{
		pw.appendTTS(sText);
		sendHint(pw, sText);
	}
	
	public String getTTSText(PromptWriter pw)
	{
	    return sText;
	}
}
