/*
 * Builds small .fci images in a temporary folder and checks what FCI.loadAll reads back from them:
 * one file's name, minor version, flash offset and word count, then the order of several files.
 * Each test writes its files with writeFci and then loads the whole folder, so every file written
 * earlier in the same test is loaded again.
 */
package updater;

import static org.junit.Assert.assertEquals;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * At start the Updater loads every .fci file of its directory: a header word, the flash offset
 * (0x7FFF: none), a version table (after a TI boot table when there is one) and the component
 * name; the updater component goes first, b last, the others by ascending flash offset.
 */
public class FCITest
{
	/**
	 * JUnit makes a fresh folder before each test and deletes it after, so loadAll in one test
	 * never sees another test's files.
	 */
	@Rule
	public TemporaryFolder tf = new TemporaryFolder();

	void writeFci(String sFile, boolean bTIBoot, int iOffset, int iMinor, String sName) throws IOException
	{
		// Every word left unset is zero, and all 40 words are written, so each file is 80 bytes
		// and getNumberWords is expected to give 40.
		short[] iWords = new short[40];
		iWords[0] = 0x1947;
		// The offset is split high word first: 0x00018000 puts 0x0001 in word 4 and 0x8000 in word
		// 5.
		iWords[4] = (short) (iOffset >> 16);
		iWords[5] = (short) iOffset;
		// With a TI boot table the version table starts at word 14 and word 6 holds 0x10aa;
		// without one the table starts at word 6 itself, so the 0 written there is overwritten by
		// the table's first word.
		int iTable = bTIBoot ? 14 : 6;
		iWords[6] = (short) (bTIBoot ? 0x10aa : 0);
		iWords[iTable] = (short) 0x9741;
		iWords[iTable + 1] = 2;
		iWords[iTable + 2] = (short) iMinor;
		// Characters go one per word from the sixth word of the table on, so with a boot table
		// (name at word 20) a name longer than 20 characters would index past word 39 and throw.
		for (int i = 0; i < sName.length(); i++)
			iWords[iTable + 6 + i] = (short) sName.charAt(i);
		DataOutputStream dos = new DataOutputStream(new FileOutputStream(new File(tf.getRoot(), sFile)));
		for (int i = 0; i < iWords.length; i++)
			dos.writeShort(iWords[i]);
		dos.close();
	}

	@Test
	public void headerGivesNameVersionAndOffset() throws IOException
	{
		writeFci("dsp.FCI", true, 0x00018000, 0x0105, "dsp");
		// A file without the .fci extension is expected to be skipped (length 1), while "dsp.FCI"
		// with an upper-case extension is expected to be loaded.
		new File(tf.getRoot(), "readme.txt").createNewFile();
		FCI[] fcia = FCI.loadAll(tf.getRoot().getPath());
		assertEquals(1, fcia.length);
		assertEquals("dsp", fcia[0].getComponentName());
		assertEquals(0x0105, fcia[0].getMinorVersion());
		assertEquals(0x00018000, fcia[0].getFlashOffset());
		assertEquals(40, fcia[0].getNumberWords());

		// Rewrites the same file with 0 in word 4 and 0x7FFF in word 5; the expected flash offset
		// of 0 shows that 0x7FFF reads as no offset.
		writeFci("dsp.FCI", false, 0x7FFF, 7, "dsp");
		fcia = FCI.loadAll(tf.getRoot().getPath());
		assertEquals(0, fcia[0].getFlashOffset());
		assertEquals(7, fcia[0].getMinorVersion());
	}

	@Test
	public void updaterFirstThenByOffsetThenB() throws IOException
	{
		// The file names run against the expected order: b has the lowest offset but is expected
		// last, updater the highest but first, and font's offset lies only in its high word.
		writeFci("1.fci", false, 0x100, 1, "b");
		writeFci("2.fci", false, 0x900, 1, "updater");
		writeFci("3.fci", false, 0x500, 1, "dsp");
		writeFci("4.fci", false, 0x200, 1, "app");
		writeFci("5.fci", true, 0x10000, 1, "font");
		FCI[] fcia = FCI.loadAll(tf.getRoot().getPath());
		String sOrder = "";
		for (int i = 0; i < fcia.length; i++)
			sOrder += fcia[i].getComponentName() + " ";
		assertEquals("updater app dsp font b ", sOrder);
	}
}
