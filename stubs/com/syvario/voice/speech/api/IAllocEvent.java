// Stand-in for com.syvario.voice.speech.api.IAllocEvent of the speech port service library (not
// served by any registry): only the members the server uses.
package com.syvario.voice.speech.api;

/**
 * A request for a speech port. The service numbers the request with setSession() at once and
 * calls onAllocated() (through the client context's post()) when a port is free; false hands the
 * port back.
 */
public interface IAllocEvent
{
	boolean onAllocated(ISpeechPort sp);
	void setSession(int iSession);
	int getSession();
}
