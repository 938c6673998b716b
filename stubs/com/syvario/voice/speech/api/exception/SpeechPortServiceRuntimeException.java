// Stand-in for com.syvario.voice.speech.api.exception.SpeechPortServiceRuntimeException of the
// speech port service library (not served by any registry): only the members the server uses.
package com.syvario.voice.speech.api.exception;

/**
 * A failure inside the speech port service, handed to the client context's handle().
 */
public class SpeechPortServiceRuntimeException extends RuntimeException
{
	public SpeechPortServiceRuntimeException(String sMessage, Throwable t)
		{super(sMessage, t);}
}
