// Stand-in for com.syvario.voice.speech.api.SpeechPortServiceFactory of the speech port service
// library (not served by any registry): hands out the speech engine stand-in (SpeechPortService).
package com.syvario.voice.speech.api;

/**
 * Gives the speech port service.
 */
public class SpeechPortServiceFactory
{
	public static ISpeechPortService getSpeechPortService()
		{return new SpeechPortService();}
}
