/*
 * Writes a user, a group and a site record each to a VSDataBackupStream, reads it back from the KV
 * set with the type's null record, and writes it again. Both writes must give the same KV set
 * string, which shows that no key is lost or added on the way.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Backup, restore and cluster sync carry user, group and site records as key/value sets: what a
 * record writes to a VSDataBackupStream must read back, key for key, as the same record.
 */
public class InfoRecordTest
{
	@Test
	public void recordsReadBackWhatTheyWrote() throws DLException
	{
		Text.init(new LocaleMan("US"));
		UserInfo ui = new UserInfo();
		ui.p.iSerialNo = 7;
		ui.p.sLogin = "alee";
		ui.p.sFirst = "Ann";
		ui.p.sLast = "Lee";
		ui.p.ssAltSpoken = new StringSet("Annie");
		ui.p.sEMail = "alee@mail.example";
		ui.p.sDeskPhone = "5551234";
		ui.ma = new MACAddr(0x00, 0x09, 0xEF, 0x01, 0x02, 0x03);
		VSDataOutputStream dos = new VSDataBackupStream();
		ui.write(dos);
		UserInfo uiRead = UserInfo.read(new VSDataInputStream(dos.getKVSet()), UserInfo.uiNull);
		VSDataOutputStream dosAgain = new VSDataBackupStream();
		uiRead.write(dosAgain);
		assertEquals("Ann Lee", uiRead.p.getFullName());
		assertEquals(ui.ma, uiRead.ma);
		// Comparing both writes, and not each field, covers every key the record writes, including
		// those left at defaults here.
		assertEquals(dos.getKVSet().toString(), dosAgain.getKVSet().toString());

		GroupInfo gi = new GroupInfo(new GroupInfo.Profile(3, GroupInfo.Profile.gtDepartment, "Nurses",
			"Nurse", SiteMan.getGlobal(), false, "g-panic"));
		// The member is added by its internal name, and hasImmediateMember must find it after the
		// round trip.
		gi.addMember("u-alee");
		dos = new VSDataBackupStream();
		gi.write(dos);
		GroupInfo giRead = GroupInfo.read(new VSDataInputStream(dos.getKVSet()), GroupInfo.giNull);
		dosAgain = new VSDataBackupStream();
		giRead.write(dosAgain);
		assertEquals("Nurses", giRead.p.sExtName);
		assertTrue(giRead.hasImmediateMember("u-alee"));
		assertEquals(dos.getKVSet().toString(), dosAgain.getKVSet().toString());

		SiteInfo si = new SiteInfo(new SiteInfo.Profile("North", "North wing", "North Wing", "C12",
			"EST", "g-panic", true), new TelephonyInfo());
		dos = new VSDataBackupStream();
		si.write(dos);
		SiteInfo siRead = SiteInfo.read(new VSDataInputStream(dos.getKVSet()), SiteInfo.siNull);
		dosAgain = new VSDataBackupStream();
		siRead.write(dosAgain);
		assertEquals("North wing", siRead.p.sDescription);
		assertEquals(dos.getKVSet().toString(), dosAgain.getKVSet().toString());
	}
}
