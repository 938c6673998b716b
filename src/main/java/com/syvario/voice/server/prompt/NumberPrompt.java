/*
 * Speaks an integer through TTS as its decimal text, e.g. -42 becomes "-42".
 */
package com.syvario.voice.server.prompt;

public class NumberPrompt extends TTSPrompt
{
	private int i;

	public NumberPrompt(int i)
	{
		super("" + i);
	}
}
