/*
 * Adds a pause of dSecs seconds to the writer and sends no hint.
 */
package com.syvario.voice.server.prompt;

import server.PromptWriter;

public class SilencePrompt extends Prompt
{
	private double dSecs;
	
	public SilencePrompt(double dSecs)
	{
		this.dSecs = dSecs;
	}

	@Override
	public void appendTo(PromptWriter pw)
	{
		pw.appendSilence(dSecs);
	}
}
