package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Test;

import server.GroupInfo.PermissionsInfo;

/**
 * Restore and import refuse a record naming an entity of the wrong kind, or no valid internal
 * name, with a DLException pointing at the line; permissions are stored as one boolean per
 * permission name and read back as the same 64-bit mask.
 */
public class VSDataInputStreamTest
{
	/**
	 * Lets each test pass any reader call as a lambda, since the readers throw the checked
	 * DLException.
	 */
	interface Read
	{
		Object read(VSDataInputStream dis) throws DLException;
	}

	/**
	 * The read must throw. fail's AssertionError is not a DLException, so a read that succeeds
	 * escapes the catch and fails the test.
	 */
	static void assertRefused(VSDataInputStream dis, Read r)
	{
		try
		{
			fail("read " + r.read(dis));
		}
		catch (DLException e)
		{
			assertEquals(28, e.getResultCode());
			assertTrue(e.getMessage(), e.getMessage().startsWith("Line 12: "));
		}
	}

	@Test
	public void nameReadersRefuseOtherKindsOfName() throws DLException
	{
		Text.init(new LocaleMan("US"));
		KVSet kvs = new KVSet();
		kvs.put("Address", "u-a-bob", 12);
		kvs.put("Member", "g-nurses", 12);
		kvs.put("Upper", "g-Nurses", 12);
		kvs.put("Screening", new StringSet(new String[] { "u-alee", "s-north" }), 12);
		VSDataInputStream dis = new VSDataInputStream(kvs);
		assertEquals("u-a-bob", dis.readUserName("Address", "", true));
		assertEquals("g-nurses", dis.readMemberName("Member", "", true));
		// A missing key that is not required yields the default "".
		assertEquals("", dis.readGroupName("None", "", false));
		// "u-a-bob" reads as a user name but is refused as an ordinary user name.
		assertRefused(dis, d -> d.readOrdinaryUserName("Address", "", true));
		assertRefused(dis, d -> d.readGroupName("Address", "", true));
		// "g-Nurses" with an upper-case letter is refused as a member name.
		assertRefused(dis, d -> d.readMemberName("Upper", "", true));
		// The list mixes a user name with "s-north", and the whole read is refused.
		assertRefused(dis, d -> d.readScreeningNames("Screening", new StringSet()));
	}

	@Test
	public void permissionBitsReadBackAsWritten() throws DLException
	{
		Text.init(new LocaleMan("US"));
		String[] saKeys = PermissionsInfo.saPermissions;
		// The mask combines two named permissions with the bit of the last name in the list.
		long iMask = PermissionsInfo.pAdministration | PermissionsInfo.pTollCalls | (1L << (saKeys.length - 1));
		VSDataOutputStream dos = new VSDataBackupStream();
		dos.write("Permissions", saKeys, iMask);
		VSDataInputStream dis = new VSDataInputStream(dos.getKVSet());
		// When the key is present the default is ignored: both 0 and all ones give back the
		// written mask.
		assertEquals(iMask, dis.readBitVector("Permissions", saKeys, 0L));
		assertEquals(iMask, dis.readBitVector("Permissions", saKeys, ~0L));
		// For a key never written, the default comes back unchanged.
		assertEquals(PermissionsInfo.pChat, dis.readBitVector("AntiPermissions", saKeys, PermissionsInfo.pChat));
	}
}
