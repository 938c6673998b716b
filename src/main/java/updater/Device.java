package updater;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.CharArrayReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.io.PrintWriter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.PKCrypto;

/* Form the files for a Gen device and manage them.
	*/
public class Device {

	private static final Logger log = LoggerFactory.getLogger(Device.class);

	// =========== Constants =================================================

	// The prefix that lets us know encrypted data follows it.
	private static final String sEncrypted = "encrypted:";

	// Must be defined as the last directory in a directory name
	private static final String sBadgeDir = "badge\\";
	/**
	 * Every directory constant ends in a backslash, so the getters below build paths by plain
	 * concatenation.
	 */
	private static final String sLinuxDir = "linux\\";
	private static final String sDataDir = "data\\";

	private static final String sResDir = "res\\";

	private static final String sCustomDir = "custom\\";
	private static final String sPromptsDir = "prompts\\";
	private static final String sCertDir = "certificates\\";

	private static final String sMetaDataDir = "metadata\\";
	private static final String sFileListName = "filelist.txt";
	private static final String sConfigFileName = "config.txt";
	private static final String sBadgeProperties = "badge.properties";
	private static final String sProfilesTxt = "profiles.txt";
	private static final String sServerBPFileExtension = ".server";

	
	// This is the directory for the unique properties files.
	protected static final String sUnique = "unique\\";

	// ============ Constructor ===============================================

	public Device(DeviceMgr dm, String sDeviceTitle, String sDeviceDir,
	              String sBPDevicePrefix, int iDeviceBits) {
		this.dm = dm;
		this.sDeviceTitle = sDeviceTitle;
		// The directory is forced to end with a delimiter so that subdirectory names can be
		// appended directly.
		this.sDeviceDir = FU.forceDirectoryDelimiter(sDeviceDir);
		this.sBPDevicePrefix = sBPDevicePrefix;
		this.iDeviceBits = iDeviceBits;

		mfm = dm.getMFMgr();
		// The DeviceMgr must already hold its MFMgr, because the FileList is built with this
		// partly constructed device.
		fl = new FileList(this);

		return;
	}

	MFMgr getMFMgr() {
		return dm.getMFMgr();
	}
	FileList getFileList() {
		return fl;
	}
	static String getFilelistName() {
		return sFileListName;
	}
    static String getBadgePropertiesServerName() {
        return sBadgeProperties + sServerBPFileExtension;
    }
	String getDeviceTitle() {
        return sDeviceTitle;
    }
	String getBadgePropNamePrefix() {
        return sBPDevicePrefix;
    }
	String getDeviceDirectory() {
        return sDeviceDir;
    }
	// Device bit pattern 1 is Gen 2
	boolean isGen2() {
		return iDeviceBits == 1;
	}
	// Device bit pattern 2 is Gen 3
	boolean isGen3() {
		return iDeviceBits == 2;
	}
	boolean isThisDevice(int iDeviceBits) {
		return iDeviceBits == this.iDeviceBits;
	}
	/**
	 * Zero means no prefix is stripped from file names.
	 */
	int getFileListPrefixStripCount() {
		// Devices other than Gen 1 can use this value to remove a prefix
		// from all file names.
		return 0;
	}	
	protected String getMasterHashDevicePrefix() {
		return getBadgePropNamePrefix();
	}

	// ================ Public Methods ========================================

	void initialize(String sLocale) throws IOException {
		// Order matters. Directories must exist before the BPD file is written. The master hash is
		// computed from the built file list and appended to the BPD file, which is then moved into
		// memory. Printing the properties reads that memory copy.
		createDirectories();
		buildBPD(sLocale);
		fl.buildFileList();
		addMasterHashToBPD();
		printFileVersions();
		loadUUNPData();
		printBadgeProperties();
		return;
	}

	/**
	 * IOExceptions are ignored, so a failed print does not stop the other devices.
	 */
	void print() {
		try {
			printFileVersions();
			printBadgeProperties();
		} catch (IOException e) {
		}
		return;
	}

	/**
	 * This path is relative and not under the device directory.
	 */
	String getCustomDirectory() {
		return sCustomDir;
	}
	String getMetadataDirectory() {
		return getDeviceDirectory() + sMetaDataDir;
	}
	String getFileListName() {
		return getMetadataDirectory() + sFileListName;
	}
	String getConfigFileName() {
		return getMetadataDirectory() + sConfigFileName;
	}
	String getBadgeDirectory() {
		return getDeviceDirectory() + sBadgeDir;
	}
	String getLinuxDirectory() {
		return getBadgeDirectory() + sLinuxDir;
	}
    String getDataDirectory() {
		return getBadgeDirectory() + sDataDir;
	}
    String getCustomPomptDirectory() {
		return getCustomDirectory() + sPromptsDir;
	}
    String getCustomCertDirectory() {
		return getCustomDirectory() + sCertDir;
	}
    String getResDirectory() {
		return getBadgeDirectory() + sResDir;
	}
    String getPTDName() {
		return getDataDirectory() + sProfilesTxt;
	}
    String getProfilesTxtName() {
		return sProfilesTxt;
	}
	String getBPDName() {
		return getDataDirectory() + sBadgeProperties + sServerBPFileExtension;
	}
	String getUniquePropertiesFileName(String sMACAddr) {
		return getDeviceDirectory() + sUnique + sMACAddr + ".properties";
	}
	boolean isExistProfilesTxt() {
		// This checks the bare "profiles.txt" name, not the path under the data directory.
		return FU.exists(getProfilesTxtName());
	}
	/**
	 * Returns true when the badge's version differs from the master hash. The hash is 0 until
	 * initialize has run.
	 */
	boolean checkIVM(short iBadgeVersion) {
		return iBadgeVersion != iMasterHash;
	}	
	void log(String s) {
		log.info(s);
		return;
	}
	
    // ========= Data Members ================================================
    
	private DeviceMgr dm;
	private MFMgr mfm;
    private String sDeviceTitle;
    private String sDeviceDir;
	private String sBPDevicePrefix;
	private int iDeviceBits;
	private FileList fl;
	private short iMasterHash;
	
    // ========= Implementation ==============================================

    private void createDirectories() throws IOException {

    	// Create the directories if they don't exist
    	FU.makeDirectories(getDeviceDirectory());
    	FU.makeDirectories(getMetadataDirectory());
    	FU.makeDirectories(getDataDirectory());

		return;
	}

	// Make a badge.properties.server file out of the lines of the incoming
	// master badge.properties file that start with the device prefix, then
	// add the primary locale.
	private void buildBPD(String sLocale) throws IOException {
		copyBPFileToBPDFile();
		addLineToBP(getBadgePropNamePrefix() + "PrimaryLocale " + sLocale);
	}

	private void printFileVersions() throws IOException {
		new FileVersions(this).print();
	}

	// Calculate masterHash value and add it to the BPD file. If this badge
    // is not a Gen 2, the masterHash name gets the device prefix.
	private void addMasterHashToBPD() throws IOException {
        // Gen 2 uses the plain name "MasterHash"; every other device prefixes it.
        String sMasterHash = (isGen2() ? "" : getBadgePropNamePrefix()) + "MasterHash";
		iMasterHash = fl.calculateMasterHash();
		addLineToBP(sMasterHash + " " + FU.toHexFromShort(iMasterHash));

		// Load the file into memory and delete the disk copy.
		mfm.addFile(getBPDName());
		FU.deleteFile(getBPDName());
		return;
	}

	// Load the unique user name password associations into us
	private void loadUUNPData() throws IOException {
		new UniqueUserNamePassword(this).loadData();
		return;
	}


	// Read the incoming badge.properties file and write those lines from it
	// that start with this device prefix to a device badge properties server
	// file, decrypting encrypted values in the process.
	private void copyBPFileToBPDFile() throws IOException {
		BufferedReader br;
		// With no incoming badge.properties, an empty reader is used. The output then holds only
		// the locale and master hash lines.
		if (FU.exists(DeviceMgr.getBPName()))
			br = new BufferedReader(FU.newFileReader(DeviceMgr.getBPName()));
		else
			br = new BufferedReader(new CharArrayReader(new char[] {}));
		PrintWriter pw = new PrintWriter(new BufferedWriter(FU.newFileWriter(getBPDName())));

		String sLine;
		while ((sLine =  readLine(br)) != null) {
			String[] saTokens = null;
			String sKey = null;
			String sValue = null;

			try {
				saTokens = tokenizeLine(sLine, false);
			} catch (Exception e) {
				throw new RuntimeException("Error parsing line " + sLine + " in " + DeviceMgr.getBPName() + ": " + e.getMessage());
			}

			// readLine already drops blank and "#" lines, but tokenizeLine also returns null for
			// ";" comments.
			if (saTokens == null)
				// Skip empty lines or comments
				continue;

			sKey = saTokens[0];
			sValue = saTokens[1];

			// Only keys with this device's prefix are kept, and they are written with the prefix
			// still on.
			if (!sKey.startsWith(sBPDevicePrefix))
				continue;

			// The server file holds the decrypted value, so printBadgeProperty masks sensitive
			// names when logging.
			if (sValue.startsWith(sEncrypted)) {
				sValue = PKCrypto.decryptString(sValue.substring(sEncrypted.length()));
			}

			// The value is written already unescaped. That is why the file is later re-read with
			// escapes ignored: a lone backslash would otherwise throw.
			pw.println(sKey + " " + sValue);
		}
		pw.close();
		br.close();
		return;
	}

	// Read in a line at a time from the given reader, remove leading/trailing
	// whitespace and skip empty lines and comments (lines starting with "#").
	// Return a nonblank line or null at end of data.
	private String readLine(BufferedReader br) throws IOException {
		String sLine;

		for (;;) {
			sLine = br.readLine();

			if (sLine == null)
				return null;

			sLine = sLine.trim();

			if (sLine.equals(""))
				continue;

			if (sLine.startsWith("#"))
				continue;

			break;
		}

		return sLine;
	}

    private void addLineToBP(String sText) throws IOException {
        // Appends to the disk copy, which exists only between copyBPFileToBPDFile and the delete
        // in addMasterHashToBPD.
        FU.appendLineToFile(getBPDName(), sText);
        return;
    }

    private void printBadgeProperties() throws IOException {
    	log("============ " + getDeviceTitle() + " Properties   ============");

    	// Reads the in-memory copy, because the disk file has already been deleted.
    	LineNumberReader lnr = mfm.get(getBPDName()).getLineNumberReader();
    	for (;;) {
    		String sLine = lnr.readLine();
    		if (sLine == null)
    			break;
    		printBadgeProperty(sLine);
    	}
    	lnr.close();
    	return;
    }

    private void printBadgeProperty(String sLine) {
    	String[] saTokens = tokenizeLine(sLine, true);
        String sName = saTokens[0];
        String sValue = saTokens[1];
        // Empty values are shown as empty even for masked names.
        if (sValue.length() > 0
            && isEncryptedProperty(sName))
            sValue = "********";
        log(FU.forceStringLength(sName, 30)  + " " + sValue);
    }

    private boolean isEncryptedProperty(String sProp) {
    	// Property names whose values are masked in the log.
        return sProp.indexOf("WEPKey1")  > -1
    	    || sProp.indexOf("WEPKey2")  > -1
    	    || sProp.indexOf("WEPKey3")  > -1
    	    || sProp.indexOf("WEPKey4")  > -1
    	    || sProp.indexOf("Password") > -1
    	    || sProp.indexOf("PreSharedKey") > -1;
    }
    

	// Given a line of text, parse out two tokens.
    // The two tokens are a prop name and prop value, delimited by one
    // or more spaces. The normal non-whitespace definitions are used
    // here which means that a tab, for example, is also white space.
    // Comments are denoted by ";" or "#" as the first non-whitespace
    // characters of the line. The prop name ends at the first white space
    // or EOL. The prop value begins after the white space ends and ends
    // at the EOL. Backslash-space and backslash-backslash are valid two-byte
    // sequences which preserve the next byte when parsed. If the byte after
    // a backslash is anything else an exception is thrown. If a backslash
    // appears at the end of a line it is an exception.
    private String[] tokenizeLine(String sLine, boolean bIgnoreEscapes) throws RuntimeException
    {
        // Returns null for blank or comment lines. Example: "Key  a\ b\\c" gives {"Key", "a b\c"}.
        // A name with no value gives an empty value.
        String[] sResults = new String[2];
        // The outer trim removes a trailing escaped space's space. For example, "K a\ " leaves a
        // final backslash and throws.
        sLine = sLine.trim();
        int nChars = sLine.length();
        if (nChars == 0)
            return null;

        char ch = sLine.charAt(0);
        if (ch == ';' || ch == '#')
            return null;

        // Find next the end of the prop name, end of line or a space
        int iChar;
        for (iChar = 0; iChar < nChars && !Character.isWhitespace(sLine
            .charAt(iChar)); ++iChar)
            ;

        sResults[0] = sLine.substring(0, iChar);
        sLine = sLine.substring(iChar);

        // Parse a stripped line. Selectively unescape characters
        // as we go.
        sLine = sLine.trim();
        StringBuffer sb = new StringBuffer();
        nChars = sLine.length();
        for (iChar = 0; iChar < nChars; ++iChar) {
            ch = sLine.charAt(iChar);

            // Handle escaped characters. An escaped space actually
            // preserves the space. That is, it is unescaped.
            // An escaped backslash is unescaped to a backslash.
            // If we want to leave escapes alone then each character,
            // including the backslash, is passed through verbatim.
            if (!bIgnoreEscapes && ch == '\\') {
                if (iChar + 1 == nChars)
                    throw new RuntimeException("Invalid escape sequence at end of string");
                ++iChar;
                ch = sLine.charAt(iChar);
                if (ch != ' ' && ch != '\\')
                    throw new RuntimeException("Invalid escape sequence character");
            }
            sb.append(ch);
        }
        sResults[1] = new String(sb);
        return sResults;
    }
}
