/*
 * Reads badge.properties from a directory into an ordered list of name/value pairs, decrypting
 * values that carry the encrypted prefix. It then appends a PrimaryLocale pair and a
 * PropertyVersion pair. All loading happens in the constructor, so counts and indexed lookups are
 * fixed afterwards. The version is a running XOR of name and value hashes over every stored pair,
 * folded in before the PropertyVersion entry is built.
 */
package updater;

import java.io.File;
import java.io.FileReader;
import java.io.LineNumberReader;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Debug;
import server.PKCrypto;

import util.Util;

class ScriptFile
{
	private static final Logger log = LoggerFactory.getLogger(ScriptFile.class);

	private static final String sBPFileName = "badge.properties";
	private static final String sEncrypted = "encrypted:";

	File f;
	LineNumberReader lnr;
	/**
	 * Each element is a String[] with the name at index 0 and the value at index 1, in file order,
	 * followed by the two added pairs.
	 */
	Vector vCmds;
	String sFullFileName;
	String sPrimaryLocale;
	private short iPropsVersion;

public ScriptFile(String sDir, String sPrimaryLocale)
	{
	this.sFullFileName = sDir + "/" + sBPFileName;
	this.sPrimaryLocale = sPrimaryLocale;
	loadFile(true);
	}

/**
 * Names starting with B2. are skipped, and the counter advances only for printed entries.
 * Non-empty values of names matched by isEncryptedProperty print as asterisks.
 */
public void log()
	{
	int nProp = 0;
	for (int i = 0; i < vCmds.size(); i++)
		{
		String[] s = (String[])vCmds.elementAt(i);
		String sName = s[0];
		if (!sName.startsWith("B2."))
			{
			String sValue = s[1];
			if (sValue.length() > 0 && isEncryptedProperty(sName))
				sValue = "********";
			log.info("Property {}: {} {}", ++nProp, sName, sValue);
			}
		}
	}

private boolean isEncryptedProperty(String sName)
	{
	return sName.equals("WEPKey1")
		|| sName.equals("WEPKey2")
		|| sName.equals("WEPKey3")
		|| sName.equals("WEPKey4")
		|| sName.equals("Password")
		|| sName.equals("PreSharedKey");
	}

public int getNumberProperties()
	{
	return vCmds.size();
	}

public String[] getNthProperty(int iNth)
	{
	return (String[])vCmds.elementAt(iNth);
	}

public int getPropsVersion()
	{
	return iPropsVersion;
	}

private void loadFile(boolean bSkipDottedNames)
	{
	vCmds = new Vector();

	// Read the properties file, if present
	f = new File(sFullFileName);
	BPLineTokenizer bplt = new BPLineTokenizer();
	if (f.exists())
		{
		try
			{
			lnr = new LineNumberReader(new FileReader(f));
			while (true)
				{
				String sLine = lnr.readLine();
				if (sLine == null)
					break;
				String[] sBP = bplt.tokenizeLine(sLine);
				if (sBP == null)
					continue;
				// Names containing a dot are dropped before decryption or hashing, so they affect
				// neither the list nor the version.
				if (bSkipDottedNames)
					if (sBP[0].indexOf('.') >= 0)
						continue;
				// Decryption happens before hashing, so the version reflects the decrypted value.
				if (sBP[1].startsWith(sEncrypted))
					sBP[1] = PKCrypto.decryptString(sBP[1].substring(sEncrypted.length()));
				updatePropsVersion(sBP[0], sBP[1]);
				vCmds.addElement(sBP);
				}
			lnr.close();
			}
		catch (Exception e)
			{
			// Pairs read before the failure stay in the list, and the special pairs are still
			// appended below.
			error("Fatal -- loadFile " + e.getMessage());
			}
		}
	addSpecialProperties();
	}

/**
 * The compound assignment narrows the int XOR to short, keeping only its low 16 bits. For example,
 * name a and value b give 97 ^ 98 = 3.
 */
private void updatePropsVersion(String sName, String sValue)
	{
	// XOR is order independent and will be zero for identical properties
	iPropsVersion ^= sName.hashCode() ^ sValue.hashCode();
	}

private void addSpecialProperties()
	{
	// Add the PrimaryLocale and PropertyVersion properties
	String[] sTokensPL = new String[2];
	String[] sTokensPV = new String[2];

	sTokensPL[0] = "PrimaryLocale";
	sTokensPL[1] = sPrimaryLocale;
	vCmds.addElement(sTokensPL);
	// PrimaryLocale is hashed into the version, but PropertyVersion itself is not.
	updatePropsVersion(sTokensPL[0], sTokensPL[1]);

	if (iPropsVersion == 0 || iPropsVersion == -1)
		iPropsVersion = 1; // 0 & -1 are special -- set version to known value

	sTokensPV[0] = "PropertyVersion";
	sTokensPV[1] = Util.toHexFromShort(iPropsVersion);
	vCmds.addElement(sTokensPV);
	}

private void error(String sMessage)
	{
	// lnr is still null when the reader could not be opened, so no line number is available.
	if (lnr == null)
		Debug.fail(1, "Error: " + sMessage);
	else
		Debug.fail(1, "Error in script file " + sFullFileName + " at Line " + lnr.getLineNumber() + ": " + sMessage);
	}

}
