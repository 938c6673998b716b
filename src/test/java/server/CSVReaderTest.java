/*
 * Writes one CSV line to a temporary file and reads it with an anonymous CSVReader, whose
 * processLine maps columns 0 to 3 onto named fields. The XVSet that read collected then goes
 * through a VSDataImportStream into SiteData.read, and each profile field is checked. The reader
 * must have run before the import stream is built, because getXVSet hands over what read gathered.
 */
package server;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileWriter;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * CSV import reads each line into a record by column: a quoted field keeps its commas and its
 * doubled quotes stand for one quote, so the columns after it stay in place.
 */
public class CSVReaderTest
{
	@Rule
	public TemporaryFolder tf = new TemporaryFolder();

	@Test
	public void quotedFieldKeepsItsCommas() throws Exception
	{
		Text.init(new LocaleMan("US"));
		File f = tf.newFile("sites.csv");
		FileWriter fw = new FileWriter(f);
		// The third field is quoted. Split at its two commas, it would push the cost center from
		// column 3 to column 5. Each doubled quote inside it must come back as a single quote.
		fw.write("North,North Wing,\"Wards 1, 2 and 3, the \"\"old\"\" block\",C12\n");
		fw.close();

		// The columns of the site import (SiteCSVLoader.SiteReader)
		CSVReader r = new CSVReader()
		{
			void processLine()
			{
				getField("Name", 0);
				getField("Spoken Name", 1);
				getField("Description", 2);
				getField("Cost Center", 3);
			}
		};
		r.read(f.getPath());
		VSDataImportStream dis = new VSDataImportStream(null, r.getXVSet());
		// Index 0 selects the first record, which is the only line written.
		dis.readSet(0);
		SiteData sd = SiteData.read(dis, new SiteData(SiteInfo.siNull));

		assertEquals("North", sd.si.p.sExtName);
		assertEquals("North Wing", sd.si.p.sSpoken);
		assertEquals("Wards 1, 2 and 3, the \"old\" block", sd.si.p.sDescription);
		assertEquals("C12", sd.si.p.sCostCenter);
	}
}
