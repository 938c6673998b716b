/*
 * Keeps file contents in memory under a name. They are loaded from disk or given as bytes, and
 * served whole, in clamped chunks or as a line reader. The map is emptied only by
 * clearMemMgrFiles, which also logs through the DeviceMgr given at construction.
 */
package updater;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Hashtable;

/**
 * Holds the files served to badges in memory, by the name under which badges request them
 * (e.g. "gen3\metadata\filelist.txt"). Names are matched exactly.
 */
class MFMgr {

	// ================ Constructor ===========================================

	MFMgr(DeviceMgr dm) {
		this.dm = dm;
		htFiles = new Hashtable<String, MemoryFile>();
		return;
	}

	// ================ Methods ===============================================

	/**
	 * Reads the named file from the updater's directory; a later add of the same name replaces it.
	 */
	void addFile(String sName) throws IOException {
		byte[] byData = FU.readFile(sName);
		// A null from FU.readFile is turned into FileNotFoundException, so no entry is added for a
		// missing file.
		if (byData == null)
			throw new FileNotFoundException(sName);
		addFile(sName, byData);
	}

	void addFile(String sName, byte[] byData) {
		// Hashtable.put replaces any earlier file with the same name.
		htFiles.put(sName, new MemoryFile(byData));
		return;
	}

	/**
	 * Returns null when no file has this name.
	 */
	MemoryFile getFile(String sName) {
		return htFiles.get(sName);
	}

	MemoryFile get(String sName) {
		// Same lookup as getFile, null included.
		return getFile(sName);
	}

	void clearMemMgrFiles() {
		htFiles.clear();
		dm.log("Memory files cleared");
		return;
	}

	// ================ Data Members ==========================================

	private DeviceMgr dm;
	private Hashtable<String, MemoryFile> htFiles;

	// ================ MemoryFile ============================================

	/**
	 * One file's bytes.
	 */
	static class MemoryFile {
		MemoryFile(byte[] byData) {
			// Keeps the caller's array itself, and getData returns that same array, so changes to
			// it change the stored file.
			this.byData = byData;
		}

		byte[] getData() {
			return byData;
		}

		/**
		 * Up to nBytesRequested bytes from iOffset; fewer at the end, none past it.
		 */
		byte[] getChunk(int iOffset, int nBytesRequested) {
			// Clamps the start into 0..length, so a negative offset reads from 0 and one past the
			// end yields an empty chunk.
			int iStart = Math.max(0, Math.min(iOffset, byData.length));
			// Example: with 10 bytes, offset 8 and request 5, iStart is 8 and iEnd is 8 + min(5,
			// 2) = 10, giving 2 bytes; a negative request gives none.
			int iEnd = iStart + Math.max(0, Math.min(nBytesRequested, byData.length - iStart));
			byte[] byChunk = new byte[iEnd - iStart];
			System.arraycopy(byData, iStart, byChunk, 0, byChunk.length);
			return byChunk;
		}

		LineNumberReader getLineNumberReader() {
			// Each call starts a new reader at the first byte, decoded with the platform's default
			// charset.
			return new LineNumberReader(new InputStreamReader(new ByteArrayInputStream(byData)));
		}

		private byte[] byData;
	}
}
