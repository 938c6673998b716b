/*
 * Builds the licence record straight from an in-memory key map and checks its validity, expiry and
 * days-left results. makeKeys gives a complete map with every count set to "4" and the chosen
 * Expiration. One test breaks a single key at a time; the other moves the date relative to today.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/**
 * The licence check that guards the server's start and the licence refresh job rests on the
 * licence record: a key map lacking a required key or holding a bad value is not valid and counts
 * as expired; a dated licence expires the day after its date, and "never" does not expire.
 */
public class SyvarioLicenseTest
{
	/**
	 * Every required key gets the value "4"; callers then overwrite or null out single entries.
	 */
	static Map<String, String> makeKeys(String sExpiration)
	{
		Map<String, String> map = new HashMap<String, String>();
		String[] saKeys = { "LicenseNo", "Users", "Logins", "Devices", "PhoneAccess", "SpeechPorts",
			"Languages", "IPLines", "AnalogLines", "DigitalLines", "Dictation", "VMI", "VRS", "GovernmentCode" };
		for (String sKey : saKeys)
			map.put(sKey, "4");
		map.put("Expiration", sExpiration);
		return map;
	}

	@Test
	public void missingKeyOrBadValueMakesTheLicenceInvalidAndExpired()
	{
		assertTrue(new SyvarioLicense(makeKeys("never")).isValid());
		// Each pair breaks one key. A null value leaves the key present but empty; the other cases
		// are a non-number, a negative count and a date not in ISO form.
		String[][] saaBreaks = { { "Devices", null }, { "Users", "many" }, { "Logins", "-1" },
			{ "Expiration", null }, { "Expiration", "31.12.2099" } };
		for (String[] saBreak : saaBreaks)
		{
			// A fresh map for each case, so exactly one key is broken at a time.
			Map<String, String> map = makeKeys("never");
			map.put(saBreak[0], saBreak[1]);
			SyvarioLicense li = new SyvarioLicense(map);
			String sCase = saBreak[0] + "=" + saBreak[1];
			assertFalse(sCase, li.isValid());
			assertTrue(sCase, li.isExpired());
		}
	}

	@Test
	public void licenceExpiresTheDayAfterItsDateAndNeverNever()
	{
		LocalDate dToday = LocalDate.now();
		// A date of yesterday is still valid but expired, and the days left are 0, not negative.
		SyvarioLicense li = new SyvarioLicense(makeKeys(dToday.minusDays(1).toString()));
		assertTrue(li.isValid());
		assertTrue(li.isExpired());
		assertEquals(0, li.getDaysToExpiration());

		// On its own date the licence has not expired, and 0 days are left.
		li = new SyvarioLicense(makeKeys(dToday.toString()));
		assertFalse(li.isExpired());
		assertEquals(0, li.getDaysToExpiration());

		li = new SyvarioLicense(makeKeys(dToday.plusDays(10).toString()));
		assertFalse(li.isExpired());
		assertEquals(10, li.getDaysToExpiration());

		li = new SyvarioLicense(makeKeys("never"));
		assertFalse(li.isExpired());
		// -1 days marks a licence that never expires.
		assertEquals(-1, li.getDaysToExpiration());
	}
}
