// Stand-in for the EVS workforce service client API (com.syvario.evs.voice.client.api), which no
// registry serves. Only the members the server calls.
package com.syvario.evs.voice.client.api;

/**
 * Hands out the EVS service: here the in-process stand-in, EVSService.
 */
public class EVSServiceFactory
{
	public static IEVSService getEVSService()
	{
		return new EVSService();
	}
}
