// Stand-in for the EVS workforce service client API (com.syvario.evs.voice.client.api), which no
// registry serves. Only the members the server calls.
package com.syvario.evs.voice.client.api;

/**
 * One request to the EVS service.
 */
public interface IEVSServiceContext
{
	boolean isComplete();

	/**
	 * The result string, once complete; null before.
	 */
	String getResult();

	void cancel();
}
