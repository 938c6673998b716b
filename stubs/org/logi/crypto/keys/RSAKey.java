// Part of the stand-in for logi.crypto's RSA keys (org.logi.crypto.keys), which have no Maven
// artifact: what RSAPublicKey and RSAPrivateKey share. RSA on BigInteger, one block at a time,
// no padding.
package org.logi.crypto.keys;

import java.math.BigInteger;
import java.util.Arrays;

/**
 * An RSA key: an exponent and the modulus n. A plain block is the largest whole number of bytes
 * below n; a cipher block holds any number below n.
 */
abstract class RSAKey
{
	protected BigInteger biExponent;
	protected BigInteger biModulus;

	RSAKey(BigInteger biExponent, BigInteger biModulus)
	{
		this.biExponent = biExponent;
		this.biModulus = biModulus;
	}

	public int plainBlockSize()
	{
		return (biModulus.bitLength() - 1) / 8;
	}

	public int cipherBlockSize()
	{
		return (biModulus.bitLength() + 7) / 8;
	}

	/**
	 * Raises the block of cFrom bytes at byFrom[iFrom] to the exponent mod n and writes the result,
	 * big-endian, as the block of cTo bytes at byTo[iTo].
	 */
	protected void crypt(byte[] byFrom, int iFrom, int cFrom, byte[] byTo, int iTo, int cTo)
	{
		byte[] byBlock = Arrays.copyOfRange(byFrom, iFrom, iFrom + cFrom);
		byte[] byResult = new BigInteger(1, byBlock).modPow(biExponent, biModulus).toByteArray();
		// toByteArray may add a sign byte or be shorter than the block: right-align it.
		int c = Math.min(byResult.length, cTo);
		Arrays.fill(byTo, iTo, iTo + cTo, (byte) 0);
		System.arraycopy(byResult, byResult.length - c, byTo, iTo + cTo - c, c);
	}

	/**
	 * The key string that Crypto.fromString reads: Name(exponent,n), numbers in hex.
	 */
	protected String toString(String sName)
	{
		return sName + "(" + biExponent.toString(16) + "," + biModulus.toString(16) + ")";
	}
}
