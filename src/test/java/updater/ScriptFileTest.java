/*
 * Checks how BPLineTokenizer splits single lines and how ScriptFile loads a badge.properties
 * written into a fresh folder. The checks cover which lines become properties, the two that are
 * appended, and how the property version depends on the properties. Because load gives every call
 * its own folder, one test can load several texts and compare their versions.
 */
package updater;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Badges get their properties from badge.properties: one "name value" a line, "\ " and "\\" the
 * only escapes, ";" and "#" lines comments, dotted names left out; PrimaryLocale and
 * PropertyVersion come last, the version changing with the properties but not their order.
 */
public class ScriptFileTest
{
	@Rule
	public TemporaryFolder tf = new TemporaryFolder();

	ScriptFile load(String sText) throws IOException
	{
		// A new subfolder per call keeps the four loads in versionFollowsContentNotOrder from
		// reading each other's file.
		File fDir = tf.newFolder();
		FileWriter fw = new FileWriter(new File(fDir, "badge.properties"));
		fw.write(sText);
		fw.close();
		// The "en_US" passed here is what the tests expect back as the PrimaryLocale value.
		return new ScriptFile(fDir.getPath(), "en_US");
	}

	@Test
	public void lineSplitsIntoNameAndUnescapedValue()
	{
		BPLineTokenizer bplt = new BPLineTokenizer();
		// The Java literal is the text " SSID<tab> North\ wing\\x ": surrounding whitespace and
		// the tab are dropped, "\ " gives a space and "\\" one backslash.
		assertArrayEquals(new String[] { "SSID", "North wing\\x" }, bplt.tokenizeLine(" SSID\t North\\ wing\\\\x "));
		// A name with no value is expected to get an empty string, not null.
		assertArrayEquals(new String[] { "Beep", "" }, bplt.tokenizeLine("Beep"));
		assertNull(bplt.tokenizeLine("  "));
		// A comment mark still counts after leading spaces.
		assertNull(bplt.tokenizeLine(" ; SSID x"));
		assertNull(bplt.tokenizeLine("#SSID x"));
		try
		{
			// Here "\\n" is a backslash followed by n in the text, which is not one of the two
			// escapes and is expected to throw; reaching the empty catch is the passing path.
			bplt.tokenizeLine("SSID North\\nwing");
			fail("\\n taken as an escape");
		}
		catch (RuntimeException e)
		{
		}
	}

	@Test
	public void fileKeepsPlainNamesThenLocaleAndVersion() throws IOException
	{
		// Of the five lines only SSID and Channel are expected to survive: the comment, the dotted
		// B2.Beep and the blank line give no property, so the count of 4 includes the two appended
		// ones.
		ScriptFile sf = load("# site\nSSID North\\ wing\nB2.Beep 1\n\nChannel 6\n");
		assertEquals(4, sf.getNumberProperties());
		assertArrayEquals(new String[] { "SSID", "North wing" }, sf.getNthProperty(0));
		assertArrayEquals(new String[] { "Channel", "6" }, sf.getNthProperty(1));
		assertArrayEquals(new String[] { "PrimaryLocale", "en_US" }, sf.getNthProperty(2));
		// The version is expected as its low 16 bits in four lower-case hex digits, zero-padded;
		// for example 0x1a2b gives "1a2b" and 0x00f3 gives "00f3".
		assertArrayEquals(new String[] { "PropertyVersion", String.format("%04x", sf.getPropsVersion() & 0xffff) },
			sf.getNthProperty(3));
	}

	@Test
	public void versionFollowsContentNotOrder() throws IOException
	{
		int iVersion = load("SSID north\nChannel 6\n").getPropsVersion();
		assertEquals(iVersion, load("Channel 6\nSSID north\n").getPropsVersion());
		// Changing one value or adding a property is expected to change the version, while the
		// reordered file above keeps it; these checks cover only these cases.
		assertFalse(iVersion == load("Channel 7\nSSID north\n").getPropsVersion());
		assertFalse(iVersion == load("Channel 6\nSSID north\nBeep 1\n").getPropsVersion());
	}
}
