// Stand-in for the EVS workforce service client API (com.syvario.evs.voice.client.api), which no
// registry serves. Only the members the server calls.
package com.syvario.evs.voice.client.api;

/**
 * Told the result string of a request when it completes.
 */
public interface IEVSServiceCallback
{
	void handle(String sResult);
}
