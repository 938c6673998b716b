/*
 * Checks KeyedPropertySet against a VAI key list. checkKeys is expected to reject a nested key
 * that is not listed, and filterKeys to remove such keys. putString is expected to turn passwords
 * into fingerprints and to refuse a blank admin password. makeUser builds the user record under
 * test and, when asked, gives its buddy an unlisted key.
 */
package vai;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import server.KVSet;
import server.LocaleMan;
import server.PKCrypto;
import server.PhoneNumber;
import server.StringSet;
import server.Text;
import server.XVSet;

/**
 * A VAI client reads and updates only the keys its object type lists, nested keys by their path
 * with "*" for an index ("Buddies.*.Name"); passwords it sets are stored as fingerprints, a phone
 * password as the fingerprint of its keypad digits, and the admin password may not be blank.
 */
public class KeyedPropertySetTest
{
	/**
	 * Each level of a nested path has its own entry ("Buddies", "Buddies.*", "Buddies.*.Name").
	 * The list spells "Last Name" while makeUser stores "last name", and the test still expects
	 * the record to pass.
	 */
	static final StringSet ssKeys = new StringSet(new String[] { "Last Name", "Buddies", "Buddies.*", "Buddies.*.Name" });

	static KeyedPropertySet makeUser(boolean bUnlisted)
	{
		KVSet kvsBuddy = new KVSet();
		kvsBuddy.put("Name", "u-alee");
		if (bUnlisted)
			kvsBuddy.put("VIP", "true");
		XVSet xvsBuddies = new XVSet();
		// The buddy sits at index 0 of the XVSet, and "*" stands for that index in key paths.
		xvsBuddies.put(kvsBuddy);
		KVSet kvs = new KVSet();
		kvs.put("last name", "Lee");
		// The (Object) cast leaves only the put overloads that accept an Object applicable for
		// this call.
		kvs.put("Buddies", (Object) xvsBuddies);
		return new KeyedPropertySet(null, kvs);
	}

	@Test
	public void onlyListedKeyPathsPass() throws VAIException
	{
		Text.init(new LocaleMan("US"));
		makeUser(false).checkKeys(ssKeys);
		KeyedPropertySet ps = makeUser(true);
		try
		{
			ps.checkKeys(ssKeys);
			fail("checkKeys passed Buddies.*.VIP");
		}
		catch (VAIException e)
		{
			assertEquals(VAIException.rcInvalidKey, e.getResultCode());
			// The rejected key is expected to be named by its path with "*" in place of the index.
			assertTrue(e.getMessage().endsWith("Buddies.*.VIP"));
		}
		// Neither "MAC Address" nor the buddy's VIP key is listed, so after filterKeys the record
		// is expected to match makeUser(false) exactly, compared through toString.
		ps.getKVSet().put("MAC Address", "0009ef010203");
		ps.filterKeys(ssKeys);
		assertEquals(makeUser(false).getKVSet().toString(), ps.getKVSet().toString());
	}

	@Test
	public void passwordsAreStoredAsFingerPrints() throws VAIException
	{
		Text.init(new LocaleMan("US"));
		KeyedPropertySet ps = new KeyedPropertySet(null, new KVSet());
		ps.putString("Password", "Help7");
		ps.putString("Phone Password", "Help7");
		assertEquals(PKCrypto.makeFingerPrint("Help7"), ps.getKVSet().get("Password"));
		// The phone password is expected to go through PhoneNumber's fingerprint and not
		// PKCrypto's, so the two stored values come from different functions of the same text.
		assertEquals(PhoneNumber.makeFingerPrint("Help7"), ps.getKVSet().get("Phone Password"));
		try
		{
			ps.putString("Admin Password", "");
			fail("blank admin password stored");
		}
		catch (VAIException e)
		{
			assertEquals(31, e.getResultCode());
		}
	}
}
