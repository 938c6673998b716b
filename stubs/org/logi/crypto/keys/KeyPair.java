// Stand-in for logi.crypto's KeyPair (org.logi.crypto.keys), which has no Maven artifact.
package org.logi.crypto.keys;

/**
 * A public key and its private key.
 */
public class KeyPair
{
	private RSAPublicKey kPublic;
	private RSAPrivateKey kPrivate;

	public KeyPair(RSAPublicKey kPublic, RSAPrivateKey kPrivate)
	{
		this.kPublic = kPublic;
		this.kPrivate = kPrivate;
	}

	public RSAPublicKey getPublic()
	{
		return kPublic;
	}

	public RSAPrivateKey getPrivate()
	{
		return kPrivate;
	}

	/**
	 * Both key strings, each in the form Crypto.fromString reads.
	 */
	public String toString()
	{
		return "KeyPair(" + kPublic + "," + kPrivate + ")";
	}
}
