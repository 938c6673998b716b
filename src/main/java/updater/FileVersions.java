/*
 * Logs a table of version and size for a fixed set of binaries in the badge directory, reading
 * them from the device's MFMgr in-memory files rather than from disk. print writes a header, then
 * each FileVersion looks up its file and scans it with the little-endian ByteArrayStreamLE. The
 * scan looks for a text header followed by the expected magic, version and size words, and the
 * result is formatted as one fixed-width row. A file that MFMgr does not hold, or that has no
 * table, gets a marker text instead of a version.
 */
package updater;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Debug;

public class FileVersions {
        private static final Logger log =
            LoggerFactory.getLogger(FileVersions.class);

	Device d;
    MFMgr mfm;

	//**************************************************************
	public FileVersions(Device d) {
		this.d= d;
        // Every binary is looked up in this same MFMgr, so versions appear only for files it
        // already holds.
        mfm = d.getMFMgr();
	}//FileVersions()

	//**************************************************************
	public void print() throws IOException {
    	printHeader();
    	// Each short name is appended to the badge directory to form the MFMgr lookup key.
    	new FileVersion("bin\\std_b.out").print();
    	new FileVersion("bin\\fips_b.out").print();
    	new FileVersion("bin\\vbl.out").print();
        new FileVersion("bin\\start_vbl.out").print();
        new FileVersion("bin\\std_updater.out").print();
        new FileVersion("bin\\fips_updater.out").print();
        new FileVersion("bin\\std_vcb.out").print();
        new FileVersion("bin\\fips_vcb.out").print();
    }//print()

	//**************************************************************
	private void printHeader() {
		String sHeader0 = "================= " + d.getDeviceTitle() +" Files        ============================";
		// The column starts line up with the 29-character name field and the 23-character version
		// field that FileVersion uses.
		String sHeader1 = "Name                         Version                Bytes ";
		String sHeader2 = "------------------------     ------------------     -------------";
        
        log(sHeader0);
        log(sHeader1);
        log(sHeader2);
	}//printHeader()

	//**************************************************************
	void log(String s) {
	    log.info(s);
	}//log()

    //**************************************************************
    class FileVersion {
    	/**
    	 * The trailing NUL is part of the pattern, so a match also requires a zero byte after the
    	 * text.
    	 */
    	private static final String cVTStringHeader = "gen-2-version-table\0";
        private static final int iMagicVT = 0xCDEF;
        private static final int iVTVersion = 1;
        /**
         * The table must carry this value in its size word, and more than this many bytes must
         * remain after the header.
         */
        private static final int cVTSize = 0xBC;
        private static final int cNameSize = 20;
    	String sFileName;
    	String sPrintFileName;
    	String sShortName;

        //**************************************************************
    	FileVersion(String sShortName) {
    		this.sShortName = sShortName;
        	this.sPrintFileName = FU.forceStringLength(sShortName, 29);
        	this.sFileName = d.getBadgeDirectory() + sShortName;
    	}//()
    	
        //**************************************************************
    	void print() throws IOException {
    		log(getVersionInfo());
    	}//print()

        //**************************************************************
    	String getVersionInfo() throws IOException {
    		MFMgr.MemoryFile mf = mfm.getFile(sFileName);

    		// A file that MFMgr does not hold is reported as not found; the file is not read from
    		// disk.
    		if(mf == null) {
    			return sPrintFileName + "** Not found **";
    		}

    		byte[] byVTStringHeader = new String(cVTStringHeader).getBytes();

    		byte[] byData = mf.getData();
    		ByteArrayStreamLE bas = new ByteArrayStreamLE(byData);

    		// Search for the version table header followed by a valid magic, version and size.
    		while(true) {
    		    // Requiring more than cVTSize bytes after the header keeps the 48 bytes read below
    		    // within the data, so readByte's assertion is never hit.
    		    if(!bas.findByteArray(byVTStringHeader) || bas.bytesLeft() <= cVTSize)
    			    return sShortName+"No version data";
    			// Each test reads four bytes, and && stops at the first wrong word. After a
    			// mismatch, the search resumes past whatever was already read.
    			if(bas.readInt() == iMagicVT && bas.readInt() == iVTVersion && bas.readInt() == cVTSize)
    				break;
    		}

    		// The 20-byte name field is read only to move past it.
    		bas.readString(cNameSize);
    		int iProductMajorVersion = bas.readInt();
    		int iProductMinorVersion = bas.readInt();
    		int iProductRevision     = bas.readInt();
    		int iBuildNumber         = bas.readInt();

    		String sVersion;
    		// Gen 2 shows only the build number, while other devices show
    		// major.minor.revision.build, for example 1.2.0.57.
    		if ( d.isGen2() )
    		    sVersion = ""+iBuildNumber;
            else
    		    sVersion = ""+iProductMajorVersion+"."+iProductMinorVersion+"."+iProductRevision+"."+iBuildNumber;
    		
    		// The size is the byte length of the in-memory file, right-aligned in 10 characters.
    		String sFileSize  = forceNumberLength(byData.length, 10);

    		return sPrintFileName+FU.forceStringLength(sVersion,23)+sFileSize;
    	}//getVersionInfo()

        //**************************************************************
    	String forceNumberLength(int i, int nChars) {
    		// Left-pads with spaces, so 1234 with width 10 gives six spaces and then 1234. Longer
    		// numbers are returned unchanged.
    		String s = ""+i;

    		int n = s.length();
    		StringBuffer sb = new StringBuffer(nChars);

    		if(n < nChars) {
    			nChars -= n;
    			for (int j = 0; j < nChars; j++) {
    				sb.append(' ');
                }

    			sb.append(s);
    			return new String(sb);
    		}

    		return s;
    	}//forceNumberLength()

    }//class{}

	//**************************************************************
    class ByteArrayStreamLE {
    	byte[] byData;
    	int iOffset;

        //**************************************************************
    	ByteArrayStreamLE(byte[] byData) {
    		this.byData = byData;
    		iOffset = 0;
    	}//()

        //**************************************************************
    	int readInt() {
    	    // The bytes are little-endian, so EF CD 00 00 yields 0x0000CDEF, the iMagicVT value.
    	    int byte0 = byteToInt(readByte());
    	    int byte1 = byteToInt(readByte());
    	    int byte2 = byteToInt(readByte());
    	    int byte3 = byteToInt(readByte());

    	    return
    	        ((byte3 & 0xFF) << 24) |
    	        ((byte2 & 0xFF) << 16) |
    	        ((byte1 & 0xFF) << 8)  |
    	        ((byte0 & 0xFF << 0));
    	}//readInt()

        //**************************************************************
        // Reads a zero-terminated ascii string from a field of nBytes bytes.
    	String readString(int nBytes) {
    	    byte[] byData = readBytes(nBytes);

    	    int nBytesUsable = 0;

    	    // Stops at the first zero byte or at the field end, but all nBytes are consumed either
    	    // way. For example, abc followed by zeros in a 20-byte field gives abc.
    	    while(nBytesUsable < nBytes && byData[nBytesUsable] != 0)
    	        nBytesUsable++;

    	    byte[] byDataOk = new byte[nBytesUsable];
    	    System.arraycopy(byData, 0, byDataOk, 0, nBytesUsable);

    	    return new String(byDataOk);
    	} //readString()

        //**************************************************************
        byte readByte() {
    		// Reading past the end fails this assertion instead of returning a byte.
    		Debug.assertx(iOffset < byData.length);
    		return byData[iOffset++];
    	}//readByte()

        //**************************************************************
    	byte[] readBytes(int nBytes) {
    	    byte[] byData = new byte[nBytes];

    	    for(int i = 0; i < nBytes; i++)
    	        byData[i] = readByte();

    	    return byData;
    	}//readBytes()

        //**************************************************************
        boolean findByteArray(byte[] byFindMe) {
            // Advances past the first occurrence of byFindMe; returns false if it is not found.

            while(bytesLeft() > 0) {
                byte by = readByte();

                // On a first-byte match, the offset just after that byte is saved. A failed match
                // resumes from there, so overlapping candidates are still found, and on success
                // the offset sits just past the whole pattern.
                if(by == byFindMe[0]) {
                    boolean bFound = true;
                    int iOffsetNow = getOffset();

                    for(int i = 1; i < byFindMe.length && bFound; i++) {
                        if(bytesLeft() == 0 || readByte() != byFindMe[i]) {
                            bFound = false;
                            break;
                        }
                    }

                    if(bFound)
                        return true;

                    setOffset(iOffsetNow);
                }
            }

            // When the pattern is not found, the offset is left at the end of the data.
            return false;
        }//findByteArray()

        //**************************************************************
    	int byteToInt(byte by) {
    	    // Maps a signed byte to 0 through 255, so -17 becomes 239 (0xEF).
    	    return by < 0 ? 256+by : by;
    	}//byteToInt()

        //**************************************************************
    	int bytesLeft() {
        	return byData.length - iOffset;
        }//bytesLeft()

    	//**************************************************************
        int getOffset() {
    	    return iOffset;
    	}//getOffset()

        //**************************************************************
        void setOffset(int iOffset) {
    	    this.iOffset = iOffset;
    	}//setOffset()

    }//ByteArrayStreamLE{}

}//FileVersions{}
