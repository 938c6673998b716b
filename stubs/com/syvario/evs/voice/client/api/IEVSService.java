// Stand-in for the EVS workforce service client API (com.syvario.evs.voice.client.api), which no
// registry serves. Only the members the server calls.
package com.syvario.evs.voice.client.api;

/**
 * The EVS workforce service: starts and ends a login's break and ends its shift.
 */
public interface IEVSService
{
	void start();

	void shutdown();

	IEVSServiceStatus getEVSServiceStatus();

	IEVSServiceContext startBreak(String sLogin, IEVSServiceCallback cb);

	IEVSServiceContext endBreak(String sLogin, IEVSServiceCallback cb);

	IEVSServiceContext endShift(String sLogin, IEVSServiceCallback cb);

	/**
	 * Turns a result string, as handed to the callback and by IEVSServiceContext.getResult, into
	 * its code; UNKNOWN for a string of no code.
	 */
	EVSResultCode getResultCode(String sResult);
}
