// Stand-in for logi.crypto's InvalidCDSException (org.logi.crypto), which has no Maven artifact.
package org.logi.crypto;

/**
 * A key string (CDS) that can't be parsed, or an algorithm that can't be had.
 */
public class InvalidCDSException extends Exception
{
	public InvalidCDSException(String sMessage)
	{
		super(sMessage);
	}
}
