// Stand-in for logi.crypto's Crypto (org.logi.crypto), which has no Maven artifact: the random
// source and the parser of key strings.
package org.logi.crypto;

import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.logi.crypto.keys.RSAPrivateKey;
import org.logi.crypto.keys.RSAPublicKey;

/**
 * Random source and key string parser.
 */
public class Crypto
{
	/**
	 * Key strings: RSAPublicKey(e,n) and RSAPrivateKey(d,n), numbers in hex.
	 */
	private static final Pattern patKey =
		Pattern.compile("(RSAPublicKey|RSAPrivateKey)\\(([0-9a-fA-F]+),([0-9a-fA-F]+)\\)");

	public static SecureRandom random;

	public static synchronized void initRandom()
	{
		if (random == null)
			random = new SecureRandom();
	}

	/**
	 * Parses a key string as RSAPublicKey.toString or RSAPrivateKey.toString writes it.
	 */
	public static Object fromString(String sKey) throws InvalidCDSException
	{
		Matcher m = patKey.matcher(sKey.trim());
		// Only the two RSA key forms match, so other CDS strings, KeyPair's too, throw here;
		// logi.crypto parses every CDS type.
		if (!m.matches())
			throw new InvalidCDSException("Not a key string: " + sKey);
		BigInteger biExponent = new BigInteger(m.group(2), 16);
		BigInteger biModulus = new BigInteger(m.group(3), 16);
		if (m.group(1).equals("RSAPublicKey"))
			return new RSAPublicKey(biExponent, biModulus);
		return new RSAPrivateKey(biExponent, biModulus);
	}
}
