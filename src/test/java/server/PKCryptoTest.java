/*
 * Fingerprints sample passwords with PKCrypto and round-trips a Certificate through its string
 * form, once with the right admin password and once with a wrong one.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Passwords are stored and compared as fingerprints: the same text gives the same fingerprint,
 * whose first four hex digits keep the text's length (KVSet refuses a value without them); a
 * phone password is fingerprinted as the keypad digits that spell it, so typed DTMF matches it.
 * A certificate is encrypted with the admin password and opens only with it.
 */
public class PKCryptoTest
{
	@Test
	public void fingerprintMatchesOnlyTheSameTextAndKeepsItsLength()
	{
		String sFingerPrint = PKCrypto.makeFingerPrint("secret#1234");
		assertEquals(sFingerPrint, PKCrypto.makeFingerPrint("secret#1234"));
		assertFalse(sFingerPrint.equals(PKCrypto.makeFingerPrint("Secret#1234")));
		// "secret#1234" has 11 characters, and the fingerprint's leading digits give 11 back.
		assertEquals(11, PKCrypto.getFingerPrintPlainTextLength(sFingerPrint));
		// Empty text gives an empty fingerprint, whose length reads as 0.
		assertEquals("", PKCrypto.makeFingerPrint(""));
		assertEquals(0, PKCrypto.getFingerPrintPlainTextLength(""));
		// Text that is not a fingerprint gives -1.
		assertEquals(-1, PKCrypto.getFingerPrintPlainTextLength("secret"));
	}

	@Test
	public void phonePasswordMatchesItsKeypadDigits()
	{
		Text.init(new LocaleMan("US"));
		// On a phone keypad H is 4, e is 3, l is 5, p is 7, and the digit 7 stays, so "Help7"
		// fingerprints like "43577".
		assertEquals(PKCrypto.makeFingerPrint("43577"), PKCrypto.makePhoneFingerPrint("Help7"));
	}

	@Test
	public void certificateOpensOnlyWithTheAdminPassword()
	{
		Certificate c = new Certificate("admin", "admin-pw", new String[] { "p1", "p22" }, true);
		String sCertificate = c.toString();
		assertTrue(sCertificate.startsWith("admin#"));
		Certificate cRead = Certificate.fromString(sCertificate, "admin-pw");
		assertEquals("admin", cRead.getAdminLogin());
		assertEquals("admin-pw", cRead.getAdminPassword());
		assertEquals(c.getPasswords().toString(), cRead.getPasswords().toString());
		assertTrue(cRead.isUserIDPassword());

		cRead = Certificate.fromString(sCertificate, "other-pw");
		// A wrong password may give null, or a certificate with a different admin password; both
		// pass.
		assertTrue(cRead == null || !"admin-pw".equals(cRead.getAdminPassword()));
	}
}
