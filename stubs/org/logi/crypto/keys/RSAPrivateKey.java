// Stand-in for logi.crypto's RSAPrivateKey (org.logi.crypto.keys), which has no Maven artifact.
package org.logi.crypto.keys;

import java.math.BigInteger;
import java.util.Arrays;

import org.logi.crypto.Crypto;
import org.logi.crypto.InvalidCDSException;
import org.logi.crypto.sign.Fingerprint;

/**
 * RSA private key (d, n), and the making of key pairs.
 */
public class RSAPrivateKey extends RSAKey
{
	private static final BigInteger biPublicExponent = BigInteger.valueOf(0x10001);

	public RSAPrivateKey(BigInteger biExponent, BigInteger biModulus)
	{
		super(biExponent, biModulus);
	}

	/**
	 * Decrypts the cipher block at byCipher[iCipher] into the plain block at byPlain[iPlain].
	 */
	public void decrypt(byte[] byCipher, int iCipher, byte[] byPlain, int iPlain)
	{
		crypt(byCipher, iCipher, cipherBlockSize(), byPlain, iPlain, plainBlockSize());
	}

	public String toString()
	{
		return toString("RSAPrivateKey");
	}

	/**
	 * Makes a random key pair whose modulus has cSize bytes.
	 */
	public static KeyPair createKeys(int cSize)
	{
		Crypto.initRandom();
		byte[] byP = new byte[cSize / 2];
		byte[] byQ = new byte[cSize - cSize / 2];
		Crypto.random.nextBytes(byP);
		Crypto.random.nextBytes(byQ);
		return createKeys(byP, byQ);
	}

	/**
	 * Makes the key pair, modulus of cSize bytes, that sName and sPassword give: the same
	 * arguments always give the same pair. The primes are drawn from the sAlg digest of them.
	 * @throws InvalidCDSException if there is no digest sAlg.
	 */
	public static KeyPair createKeys(String sName, String sPassword, String sAlg, int cSize)
		throws InvalidCDSException
	{
		byte[] bySeed = Fingerprint.create(sName + "\n" + sPassword, sAlg).getBytes();
		return createKeys(derive(bySeed, sAlg, 1, cSize / 2), derive(bySeed, sAlg, 2, cSize - cSize / 2));
	}

	/**
	 * cBytes bytes of digests of bySeed, the prime's number iPrime and a block count.
	 */
	private static byte[] derive(byte[] bySeed, String sAlg, int iPrime, int cBytes)
		throws InvalidCDSException
	{
		byte[] by = new byte[cBytes];
		byte[] byIn = Arrays.copyOf(bySeed, bySeed.length + 2);
		byIn[bySeed.length] = (byte) iPrime;
		for (int i = 0; i < cBytes; byIn[bySeed.length + 1]++)
		{
			byte[] byBlock = Fingerprint.create(byIn, sAlg).getBytes();
			int c = Math.min(byBlock.length, cBytes - i);
			System.arraycopy(byBlock, 0, by, i, c);
			i += c;
		}
		return by;
	}

	/**
	 * The key pair whose primes are the first fitting ones from the numbers in byP and byQ.
	 */
	private static KeyPair createKeys(byte[] byP, byte[] byQ)
	{
		BigInteger biP = makePrime(byP);
		BigInteger biQ = makePrime(byQ);
		BigInteger biN = biP.multiply(biQ);
		BigInteger biPhi = biP.subtract(BigInteger.ONE).multiply(biQ.subtract(BigInteger.ONE));
		return new KeyPair(new RSAPublicKey(biPublicExponent, biN),
			new RSAPrivateKey(biPublicExponent.modInverse(biPhi), biN));
	}

	/**
	 * The first prime p above the number in by (its two top bits set, so that the product of two
	 * such primes has all its bits) for which p - 1 is prime to the public exponent.
	 */
	private static BigInteger makePrime(byte[] by)
	{
		int cBits = by.length * 8;
		BigInteger bi = new BigInteger(1, by).setBit(cBits - 1).setBit(cBits - 2);
		do
			bi = bi.nextProbablePrime();
		while (!bi.subtract(BigInteger.ONE).gcd(biPublicExponent).equals(BigInteger.ONE));
		return bi;
	}
}
