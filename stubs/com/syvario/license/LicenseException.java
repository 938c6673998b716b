// Stand-in for the licence library's exception (com.syvario.license), which no registry serves.
package com.syvario.license;

/**
 * A licence that can't be loaded or verified.
 */
public class LicenseException extends Exception
{
	public LicenseException(String sMessage)
	{
		super(sMessage);
	}
}
