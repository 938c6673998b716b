// Stand-in for logi.crypto's RSAPublicKey (org.logi.crypto.keys), which has no Maven artifact.
package org.logi.crypto.keys;

import java.math.BigInteger;

/**
 * RSA public key (e, n).
 */
public class RSAPublicKey extends RSAKey
{
	public RSAPublicKey(BigInteger biExponent, BigInteger biModulus)
	{
		super(biExponent, biModulus);
	}

	/**
	 * Encrypts the plain block at byPlain[iPlain] into the cipher block at byCipher[iCipher].
	 */
	public void encrypt(byte[] byPlain, int iPlain, byte[] byCipher, int iCipher)
	{
		crypt(byPlain, iPlain, plainBlockSize(), byCipher, iCipher, cipherBlockSize());
	}

	public String toString()
	{
		return toString("RSAPublicKey");
	}
}
