/*
 * Prompt that writes nothing to the PromptWriter and sends no hint.
 */
package com.syvario.voice.server.prompt;

import server.PromptWriter;

public class NullPrompt extends Prompt
{
	public void appendTo(PromptWriter pw)
	{
	}
}
