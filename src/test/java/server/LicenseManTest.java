/*
 * Writes licence property files into a temporary folder and asks the LicenseMan singleton for the
 * current licence. Then compares licence objects built from varied key maps with isRestartRequired
 * and getSipLineDiff.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.FileWriter;
import java.util.Map;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Start and licence refresh take the first usable licence of the licence folder: one that is
 * invalid, expired or without speech ports is passed over. A refreshed licence needs a restart
 * only when it has another number and takes something away; added IP lines are released at once.
 */
public class LicenseManTest
{
	@Rule
	public TemporaryFolder tf = new TemporaryFolder();

	void writeLicence(String sFileName, Map<String, String> map) throws Exception
	{
		// try-with-resources closes the file before the folder is read, so each entry is on disk
		// as one key=value line.
		try (FileWriter fw = new FileWriter(tf.newFile(sFileName)))
		{
			for (Map.Entry<String, String> e : map.entrySet())
				fw.write(e.getKey() + "=" + e.getValue() + "\n");
		}
	}

	@Test
	public void firstUsableLicenceIsTaken() throws Exception
	{
		Text.init(new LocaleMan("US"));
		LicenseMan lm = LicenseMan.getInstance();
		// The argument is the expiration; the past date makes this licence expired.
		Map<String, String> map = SyvarioLicenseTest.makeKeys("2001-01-01");
		writeLicence("expired.properties", map);
		map = SyvarioLicenseTest.makeKeys("never");
		// Without VMI, the licence is invalid.
		map.remove("VMI");
		writeLicence("invalid.properties", map);
		map = SyvarioLicenseTest.makeKeys("never");
		map.put("SpeechPorts", "0");
		writeLicence("noports.properties", map);
		// All three files are passed over, so no licence is returned.
		assertNull(lm.loadCurrentLicense(tf.getRoot()));

		map = SyvarioLicenseTest.makeKeys("never");
		// Number 9 marks the usable licence, so the assertion shows which file was taken.
		map.put("LicenseNo", "9");
		writeLicence("usable.properties", map);
		assertEquals(9, lm.loadCurrentLicense(tf.getRoot()).iLicenseNo);
	}

	@Test
	public void restartOnlyWhenTheNewLicenceTakesSomethingAway()
	{
		Map<String, String> map = SyvarioLicenseTest.makeKeys("never");
		SyvarioLicense liCurrent = new SyvarioLicense(map);
		map.put("LicenseNo", "5");
		map.put("Users", "8");
		map.put("IPLines", "7");
		SyvarioLicense liMore = new SyvarioLicense(map);
		map.put("Users", "3");
		// The map is reused, so this licence keeps number 5 and 7 IP lines and differs from liMore
		// only in users, 3 instead of 8.
		SyvarioLicense liFewerUsers = new SyvarioLicense(map);

		assertFalse(LicenseMan.isRestartRequired(liCurrent, liMore));
		// Going to 7 IP lines gives 3 more lines, which are released without a restart.
		assertEquals(3, LicenseMan.getSipLineDiff(liCurrent, liMore));
		// Another number and fewer users than the current licence require a restart.
		assertTrue(LicenseMan.isRestartRequired(liCurrent, liFewerUsers));
		// Both licences carry number 5, so losing users needs no restart.
		assertFalse(LicenseMan.isRestartRequired(liMore, liFewerUsers));
	}
}
