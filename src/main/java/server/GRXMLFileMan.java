package server;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// Manages merged department grammar XML files
//
// Files are named <grammar name>-<timestamp>.grxml, newest first per grammar name.
// Older files are deleted once no grammars are in use or after a fixed interval.

public class GRXMLFileMan {
	private static final Logger log = LoggerFactory.getLogger(GRXMLFileMan.class);
	private Server s;
	private String sDir;
	private Hashtable ht;
	private long iLastTimeStamp;

	public GRXMLFileMan(Server s) {
		this.s = s;
		sDir = SystemInfo.getNamesGrammarsDir();
		ht = new Hashtable();
	}

	/**
	 * Only names the file and records it as newest. Nothing is written to disk here.
	 */
	public File createFile(String sGrammarName) {
		long iTimeStamp = getUniqueTimeStamp();
		String sFileName = sGrammarName + "-" + iTimeStamp + ".grxml";
		addToHash(sGrammarName, sFileName, iTimeStamp);
		return new File(sDir, sFileName);
	}

	/** Posts a deferred event to delete the department's grammar file(s) */
	public void deleteFiles(String sGrammarName) {
		NameEntrySet nes = getHash(sGrammarName);
		if (nes == null) {
			return;
		}

		// Dropping the entry first makes getFile return null at once. The files themselves go
		// 180000 ms (3 minutes) later, so grammars loaded from them can finish.
		removeFromHash(sGrammarName);
		log.info("Posting deferred delete of obsolete department grammar files with name " + sGrammarName);
		class DeleteEvent extends Q.Event {
			private StringSet ssFileNames;

			public DeleteEvent(StringSet ssFileNames) {
				this.ssFileNames = ssFileNames;
			}

			public void dispatch() {
				for (int i = 0; i < ssFileNames.size(); i++) {
					String sFileName = ssFileNames.elementAt(i);
					log.info("Deleting obsolete grammar file " + sFileName);
					new File(sDir, sFileName).delete();
				}
			}
		}

		// The name list is a snapshot taken now, so later createFile calls for this name are not
		// included.
		s.post(180000, new DeleteEvent(nes.getFileNames()));
	}

	/** Returns a reference to the newest file in our hash table with
	 * the given grammar name */
	public File getFile(String sGrammarName) {
		NameEntrySet nes = getHash(sGrammarName);
		if (nes == null) {
			return null;
		}

		// Entries are kept newest first, and a set in the table is never empty, so index 0 is the
		// latest file.
		return new File(sDir, nes.elementAt(0).sFileName);
	}

	/** Deletes old files associated with this department */
	public void deleteObsolete(String sGrammarName) {
		NameEntrySet nes = getHash(sGrammarName);
		if (nes == null) {
			return;
		}

		// we delete all but the newest (index 0)
		for (int i = nes.size() - 1; i > 0; i--) {
			// Walks oldest first. While any grammar is in use, it stops at the first file no older
			// than 180000 ms, because every newer file is younger still. With none in use, all but
			// the newest go regardless of age.
			if (RecognizeCMState.getCountGrammarsInUse() != 0 &&
				System.currentTimeMillis() - nes.elementAt(i).iTimeStamp <= 180000) {
				break; // in use, can't delete
			}
			File f = new File(sDir, nes.elementAt(i).sFileName);
			f.delete();
			nes.remove(i);
		}
	}

	private long getUniqueTimeStamp() {
		// Strictly increasing even for two calls within one millisecond. For example, a last value
		// of 1000 and a clock of 1000 give 1001, so file names never collide.
		iLastTimeStamp = Math.max(System.currentTimeMillis(), iLastTimeStamp + 1);
		return iLastTimeStamp;
	}

	private void addToHash(String sGrammarName, String sFileName, long iTimeStamp) {
		NameEntry ne = new NameEntry(sFileName, iTimeStamp);
		NameEntrySet nes = getHash(sGrammarName);

		if (nes == null) {
			nes = new NameEntrySet();
			ht.put(sGrammarName, nes);
		}

		// Inserting at the front keeps the set newest first.
		nes.insert(ne, 0);
	}

	private void removeFromHash(String sGrammarName) {
		ht.remove(sGrammarName);
	}

	private NameEntrySet getHash(String sGrammarName) {
		return (NameEntrySet) ht.get(sGrammarName);
	}

	private class NameEntry {
		public String sFileName;
		public long iTimeStamp;

		public NameEntry(String sFileName, long iTimeStamp) {
			this.sFileName = sFileName;
			this.iTimeStamp = iTimeStamp;
		}
	}

	/** Maintains a most recently used list of names entries */
	private class NameEntrySet {
		private Vector vNameEntry = new Vector();

		public NameEntrySet() {
		}

		public void addMulti(NameEntry ne) {
			vNameEntry.addElement(ne);
		}

		public void insert(NameEntry ne, int i) {
			vNameEntry.insertElementAt(ne, i);
		}

		public void remove(int i) {
			vNameEntry.removeElementAt(i);
		}

		public void remove(String sFileName) {
			for (int i = 0; i < size(); i++) {
				if (elementAt(i).sFileName.equals(sFileName)) {
					remove(i);
					break;
				}
			}
		}

		public NameEntry elementAt(int i) {
			Debug.assertx(0 <= i && i < size());
			return (NameEntry)vNameEntry.elementAt(i);
		}

		public int size() {
			return vNameEntry.size();
		}

		public StringSet getFileNames() {
			StringSet ss = new StringSet();
			for (int i = 0; i < size(); i++) {
				ss.addMulti(elementAt(i).sFileName);
			}
			return ss;
		}
	}
}
