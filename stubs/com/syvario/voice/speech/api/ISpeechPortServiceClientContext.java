// Stand-in for com.syvario.voice.speech.api.ISpeechPortServiceClientContext of the speech port
// service library (not served by any registry): the members the stand-in service uses;
// server.SpeechPortServiceClientContext implements it.
package com.syvario.voice.speech.api;

import com.syvario.voice.speech.api.exception.SpeechPortServiceRuntimeException;

/**
 * The server's side of the speech port service: settings, and post() to run every callback on
 * the server's queue.
 */
public interface ISpeechPortServiceClientContext
{
	void post(Runnable r);
	void post(int iMillis, Runnable r);
	void handle(SpeechPortServiceRuntimeException re);
	String getNuanceHostName();
	int getCountSpeechPorts();
	int getCountLicensedSpeechPorts();
	double getMessageDeliveryFactor();
}
