// Stand-in for com.syvario.voice.speech.api.ISpeechPortService of the speech port service
// library (not served by any registry): only the members the server uses.
package com.syvario.voice.speech.api;

/**
 * The speech engine's pool of ports.
 */
public interface ISpeechPortService
{
	void register(ISpeechPortServiceClientContext ctx);
	void start();
	void closeAll();
	void alloc(IAllocEvent ae);
	void free(ISpeechPort sp);
	void freeImmediate(ISpeechPort sp);
	boolean isPortAvailableForMessages();
	ISpeechParmsMan getSpeechParmsMan();
}
