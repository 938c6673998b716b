// Stand-in for logi.crypto's Fingerprint (org.logi.crypto.sign), which has no Maven artifact: a
// message digest from java.security.
package org.logi.crypto.sign;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.logi.crypto.InvalidCDSException;

/**
 * The digest of some data.
 */
public class Fingerprint
{
	private byte[] byDigest;

	private Fingerprint(byte[] byDigest)
	{
		this.byDigest = byDigest;
	}

	/**
	 * Digest of the UTF-8 bytes of s.
	 */
	public static Fingerprint create(String s, String sAlg) throws InvalidCDSException
	{
		return create(s.getBytes(StandardCharsets.UTF_8), sAlg);
	}

	/**
	 * @param sAlg a MessageDigest algorithm, e.g. "SHA1".
	 * @throws InvalidCDSException if there is no such algorithm.
	 */
	public static Fingerprint create(byte[] by, String sAlg) throws InvalidCDSException
	{
		try
		{
			return new Fingerprint(MessageDigest.getInstance(sAlg).digest(by));
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new InvalidCDSException("No digest " + sAlg);
		}
	}

	public byte[] getBytes()
	{
		return byDigest;
	}
}
