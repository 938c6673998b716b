/*
 * Makes random digit strings of a fixed length for a speaker to repeat.
 */
package server;

import java.security.SecureRandom;

/**
 * Digit sequences that a speaker repeats for voiceprint verification.
 */
public class SVDigits
{
	private static final SecureRandom random = new SecureRandom();

	/**
	 * @return a fresh random sequence of VerifyDigitsCMState.cDigits digits for the named user
	 */
	public static String getRandomDigitsSequence(String sName)
	{
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < VerifyDigitsCMState.cDigits; i++)
			sb.append((char)('0' + random.nextInt(10)));
		return sb.toString();
	}
}
