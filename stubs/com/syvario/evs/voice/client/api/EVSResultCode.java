// Stand-in for the EVS workforce service client API (com.syvario.evs.voice.client.api), which no
// registry serves. Only the members the server calls.
package com.syvario.evs.voice.client.api;

/**
 * Result codes of EVS requests; the result string of each is its name.
 */
public enum EVSResultCode
{
	SUCCESS, NOT_ON_BREAK, NOT_OFF_BREAK, NOT_SIGNED_IN, NOT_KNOWN, NOT_ALLOWED, UNKNOWN
}
