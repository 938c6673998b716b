// Stand-in for com.syvario.common.api.ISyvarioLocalizationVersion of the Syvario common library
// (not served by any registry): only the members the server uses. A localisation pack provides
// it through java.util.ServiceLoader; none is shipped.
package com.syvario.common.api;

/**
 * Version of an installed localisation pack.
 */
public interface ISyvarioLocalizationVersion
{
	String getProductString();
	String getAnnotatedVersionString();
	String getBuild();
}
