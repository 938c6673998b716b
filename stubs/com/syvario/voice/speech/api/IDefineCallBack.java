// Stand-in for com.syvario.voice.speech.api.IDefineCallBack of the speech port service library
// (not served by any registry): only the members the server uses.
package com.syvario.voice.speech.api;

/**
 * Told when a grammar given to ISpeechPort.defineGrammar() is defined, or failed.
 */
public interface IDefineCallBack
{
	void onDefine();
	void handleException(Exception ex);
}
