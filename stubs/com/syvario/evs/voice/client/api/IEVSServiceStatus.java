// Stand-in for the EVS workforce service client API (com.syvario.evs.voice.client.api), which no
// registry serves. Only the members the server calls.
package com.syvario.evs.voice.client.api;

/**
 * Status of the EVS service.
 */
public interface IEVSServiceStatus
{
	boolean isAvailable();
}
