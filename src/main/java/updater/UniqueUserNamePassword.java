/*
 * Reads a CSV file of MAC address, user name and password lines, and for each line stores a
 * two-property file for that MAC in the device's MFMgr. Malformed lines are logged and counted,
 * and once the whole file is processed an exception is raised if any were found.
 */
package updater;

import java.io.IOException;
import java.io.LineNumberReader;

public class UniqueUserNamePassword
{

Device d;
MFMgr mfm;
int nParseErrors;
int nLineNumber;

public UniqueUserNamePassword(Device d)
	{
	this.d = d;
	this.mfm = d.getMFMgr();
	}

public void loadData() throws IOException
	{
	String sUUNPFileName = Arguments.get().getUUNPFileName();
	if (sUUNPFileName == null)
		return;
	LineNumberReader lnr = new LineNumberReader(FU.newFileReader(sUUNPFileName));
	while (true)
		{
		String sLine = lnr.readLine();
		if (sLine == null)
			break;
		// Counted before comments and blanks are skipped, so the logged number matches the
		// physical line.
		nLineNumber++;
		sLine = sLine.trim();
		if (sLine.startsWith("#"))
			continue; // Comment
		if (sLine.length() == 0)
			continue; // Blank
		processLine(sLine);
		}
	lnr.close();
	if (nParseErrors > 0)
		throw new RuntimeException("" + nParseErrors + " parsing " + sUUNPFileName);
	}

private void processLine(String sLine) throws IOException
	{
	String[] sTokens = sLine.split(",");
	// String.split drops trailing empty fields, so a line with an empty password, or a password
	// containing a comma, fails this check.
	if (sTokens.length != 3)
		{
		nParseErrors++;
		d.log("Line " + nLineNumber + "  is not in proper csv format");
		return;
		}
	writeToMFMgr(sTokens[0].trim(), sTokens[1].trim(), sTokens[2].trim());
	}

private void writeToMFMgr(String sMACAddr, String sUserName, String sPassword) throws IOException
	{
	String sUUNPData = d.getBadgePropNamePrefix()+"UniqueUserName " + sUserName + "\n" +
			d.getBadgePropNamePrefix()+"UniquePassword " + sPassword;
	// Lower-cased so the same MAC gives the same file name whatever its case in the CSV.
	sMACAddr = sMACAddr.toLowerCase();
	mfm.addFile(d.getUniquePropertiesFileName(sMACAddr), sUUNPData.getBytes());
	}
}
