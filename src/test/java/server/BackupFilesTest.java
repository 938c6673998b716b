/*
 * Round trips of the backup zip and the wildcard file picker, run on real files in a JUnit
 * temporary folder that is deleted after each test. The first test zips one file relative to a
 * drive root and unzips it under another root. The second builds a zip by hand whose entry name
 * climbs to the parent folder. The third fills a folder with near-miss names to see which ones a
 * pattern picks.
 */
package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import util.Unzipper;
import util.Zipper;

/**
 * Backup and restore: the backup zip keeps each file's path below the drive and its time, so
 * restoring on another drive puts it back in place; an entry climbing out of the drive is not
 * written; the files of a kind are picked from a folder by wildcard ("*.cfg", "unload*.txt").
 */
public class BackupFilesTest
{
	@Rule
	public TemporaryFolder tf = new TemporaryFolder();

	@Test
	public void restoreOnAnotherDrivePutsTheFilesBack() throws Exception
	{
		File fDrive = tf.newFolder("drive");
		File fFile = new File(fDrive, "syvario/data/unload1.txt");
		fFile.getParentFile().mkdirs();
		Files.write(fFile.toPath(), "User u-alee".getBytes("UTF-8"));
		// A fixed time far from now, so equality after the restore shows the time came from the
		// zip and not from the moment of unzipping.
		fFile.setLastModified(1500000000000L);
		String sZip = new File(tf.getRoot(), "backup.zip").getPath();
		// The trailing slash makes the drive path a prefix ending at a separator, so the entry is
		// stored from syvario/ on, which is where the restore below looks for it.
		assertTrue(new Zipper(new StringSet(fFile.getPath()), sZip, fDrive.getPath() + "/").zip());

		File fOther = tf.newFolder("other");
		assertTrue(new Unzipper(sZip, fOther.getPath() + "/").unzip());
		File fBack = new File(fOther, "syvario/data/unload1.txt");
		assertEquals("User u-alee", new String(Files.readAllBytes(fBack.toPath()), "UTF-8"));
		assertEquals(1500000000000L, fBack.lastModified());
	}

	@Test
	public void entryOutsideTheDriveIsNotWritten() throws Exception
	{
		String sZip = new File(tf.getRoot(), "evil.zip").getPath();
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(sZip)))
		{
			zos.putNextEntry(new ZipEntry("../outside.txt"));
			zos.write('x');
			zos.closeEntry();
		}
		File fDrive = tf.newFolder("drive");
		new Unzipper(sZip, fDrive.getPath() + "/").unzip();
		// Resolving ../outside.txt against the drive folder lands in the temporary root, the
		// drive's parent, so the file must not appear there.
		assertFalse(new File(tf.getRoot(), "outside.txt").exists());
	}

	@Test
	public void filesOfAKindArePickedByWildcard() throws Exception
	{
		File fDir = tf.newFolder("data");
		for (String sName : new String[] { "unload1.txt", "unload.txt", "notes.txt", "a.cfg", "a.cfg.bak" })
			new File(fDir, sName).createNewFile();
		// A directory whose name matches the pattern, so the count of two shows that only files
		// are picked.
		new File(fDir, "unload-old.txt").mkdir();
		StringSet ss = new StringSet();
		BackupRestoreMan.getFiles("unload*.txt", fDir.getPath(), ss);
		assertEquals(2, ss.size());
		assertTrue(ss.contains(fDir.getPath() + "/unload1.txt"));
		assertTrue(ss.contains(fDir.getPath() + "/unload.txt"));
		ss = new StringSet();
		BackupRestoreMan.getFiles("*.cfg", fDir.getPath(), ss);
		// Comparing the toString of a one-element set checks the size and the member at once;
		// a.cfg.bak is left out because the pattern must match to the end of the name.
		assertEquals(new StringSet(fDir.getPath() + "/a.cfg").toString(), ss.toString());
	}
}
