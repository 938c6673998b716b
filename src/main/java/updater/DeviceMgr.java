/*
 * Owns the per-generation Device objects and the shared in-memory file manager, and serves chunks
 * of those in-memory files to badges. start() points the config directory at the working directory
 * and builds the Gen 2 and Gen 3 devices. It adds Gen 3N and Gen 5 only when their directories
 * exist, clears old memory files, then initializes each device in that order. The constructor
 * stores itself in the static dm so that get() can reach it.
 */
package updater;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Debug;
import server.MACAddr;

class DeviceMgr {

	private static final Logger log = LoggerFactory.getLogger(DeviceMgr.class);

	static DeviceMgr dm;

	// ================ Constructor ===========================================

	DeviceMgr() {
		dm = this;
		mfm = new MFMgr(this);
		return;
	}

	static DeviceMgr get() {
		return dm;
	}

	static String getBPName() {
		return "badge.properties";
	}
	static String getBPSName() {
		return "badge.properties.server";
	}

	/**
	 * nStartMethod counts calls, so the first call logs Initializing and later ones log
	 * Restarting. An IOException from any step stops the sequence and is passed to Debug.fail.
	 */
	void start(String sPrimaryLocale) {
		try {
			if (nStartMethod == 0)
				log("============ Initializing ============");
			else
				log("============  Restarting  ============");
			++nStartMethod;

			FU.setConfigDirectory(getConfigWorkingDirectory());

			// Now create all the parsing hierarchies
			g2d = new Gen2Device(this);
			g3d = new Gen3Device(this);

            // If there is a gen 3n directory put a value in.
            if (FU.isDir("gen3n"))
                g3nd = new Gen3NDevice(this);

            // If there is a gen 5 directory put a value in.
            if (FU.isDir("gen5"))
                g5d = new Gen5Device(this);

			// Expunge all old files.
			mfm.clearMemMgrFiles();

			// Now create the protocol files from the linux and badge directories
			g2d.initialize(sPrimaryLocale);
			g3d.initialize(sPrimaryLocale);
            if(g3nd != null)
            	g3nd.initialize(sPrimaryLocale);
            if (g5d != null)
                g5d.initialize(sPrimaryLocale);
			runTests();

			log("============ Ready ============");

		} catch (IOException e) {
			Debug.fail(e);
		}

		return;
	}

	void print() {
		if (g2d != null)
            g2d.print();
		if (g3d != null)
            g3d.print();
        if (g3nd != null)
            g3nd.print();
        if (g5d != null)
            g5d.print();
		return;
	}

	MFMgr getMFMgr() {
		return mfm;
	}

	// For the case where the Gen 2 transmitter has a file index.
	byte[] getDataFromFileIndex(int iOffset, int nBytesRequested, int iFileIndex, InetAddress ina, MACAddr ma)
		throws IOException
	{
		return getData(iOffset, nBytesRequested, getGen2Name(iFileIndex), ina, ma, true);
	}

	byte[] getDataFromFileName(int iOffset, int nBytesRequested, String sFileName, InetAddress ina, MACAddr ma)
		throws IOException
	{
		return getData(iOffset, nBytesRequested, sFileName, ina, ma, false);
	}

	/**
	 * bMustExist is true only for index-based Gen 2 requests. A missing file requested by name
	 * instead yields an empty array and is logged as NOT FOUND.
	 */
	private byte[] getData(int iOffset, int nBytesRequested, String sFileName, InetAddress ina, MACAddr ma,
			boolean bMustExist) throws IOException
	{
		String sFound = "";
		byte[] byChunk = null;
		MFMgr.MemoryFile mf = mfm.getFile(sFileName);
		if (mf == null) {
			if (bMustExist) {
				Debug.fail("Updater can not find required file " + sFileName);
			} else {
				byChunk = new byte[0];
				sFound = " NOT FOUND";
			}
		} else {
			byChunk = mf.getChunk(iOffset, nBytesRequested);
		}

		// Logging happens only for the chunk at offset 0, so a file read in many chunks is logged
		// once. A request for the file list at offset 0 marks the start of a session, and one for
		// the server properties file marks its end.
		if (iOffset == 0) {
			if (sFileName.endsWith(Device.getFilelistName()))
				log(ina.getHostAddress() + " Begin Session MAC " + ma.toHexString());

			log(ina.getHostAddress() + " " + sFileName + sFound);

			if (sFileName.endsWith(Device.getBadgePropertiesServerName()))
				log(ina.getHostAddress() + " End Session MAC " + ma.toHexString());
		}

		return byChunk;
	}

	/**
	 * The version word carries the device bits in bits 12-14 and the version hash in the upper 16
	 * bits. For example, 0xABCD2000 gives device bits 2 and version bits (short)0xABCD. The result
	 * is true when the matching device's master hash differs from the badge's hash, and false for
	 * an unrecognized device.
	 */
	boolean checkIVM(int iBadgeVersion) {
		int iDeviceBits = iBadgeVersion >> 12 & 7;
		short iVersionBits = (short)(iBadgeVersion >>> 16);

		if (g2d.isThisDevice(iDeviceBits)) {
			return g2d.checkIVM(iVersionBits);
		}

		if (g3d != null && g3d.isThisDevice(iDeviceBits)) {
			return g3d.checkIVM(iVersionBits);
		}

		if (g3nd != null && g3nd.isThisDevice(iDeviceBits)) {
			return g3nd.checkIVM(iVersionBits);
		}

		if (g5d != null && g5d.isThisDevice(iDeviceBits)) {
			return g5d.checkIVM(iVersionBits);
		}

		log("Unrecognized device code in version word: 0x" + FU.toHexFromInt(iVersionBits));
		return false;

	}

	/**
	 * An index of -1 names the Gen 2 file list itself. Any other index is looked up in the Gen 2
	 * device's file list.
	 */
	String getGen2Name(int iFileIndex) {
		if (iFileIndex == -1)
			return "gen2\\" + "metadata" + "\\" + Device.getFilelistName();
		return g2d.getFileList().getFileName(iFileIndex);
	}
	
	void log(String s) {
		log.info(s);
		return;
	}
	
	// ================ Implementation ========================================

	private String getConfigWorkingDirectory() {
		return Updater.get().getWorkingDirectory();
	}

	private void runTests() throws IOException {
		// NOOP
		return;
	}
	
	// ================ Data Members ==========================================

	int nStartMethod;
	MFMgr mfm;
	Gen2Device g2d;
	Gen3Device g3d;
	Gen3NDevice g3nd;
    Gen5Device g5d;
}
