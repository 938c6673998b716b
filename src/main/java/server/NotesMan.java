/*
 * Stores recorded notes as .wav files named notes-<group>#<timestamp>.wav in the configured notes
 * directory. start must run first to set up the directory. Each new name gets a strictly
 * increasing timestamp, and sorting, index lookup and pruning of a group's files all parse that
 * timestamp back out of the name. sweep removes any file in the directory older than a given time,
 * whatever its group.
 */
package server;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NotesMan {

	private static final Logger log = LoggerFactory.getLogger(MainMenuGrammar.class);
	public NotesMan(Server s) {
		this.s = s;
	}

	public void start() {
		sDir = s.getSystemInfo().getNotesDir();
		fDir = new File(sDir);
		if (!fDir.exists())
			if (!fDir.mkdir())
				Debug.fail("Could not create directory "+sDir);
	}

	/**
	 * iNewest is compared with lastModified, in milliseconds since the epoch; failed deletions are
	 * ignored.
	 */
	public void sweep(long iNewest) {
		log.info("Sweeping notes files...");
		File[] fa = fDir.listFiles();
		if (fa==null)
			fa = new File[0];
		for (int i=0;i<fa.length;i++)
			if (fa[i].lastModified()<iNewest)
				fa[i].delete();
	}

	public String createFileName(Group g) {
		return sDir+"/notes-"+g.getName()+"#"+getUniqueTimeStamp()+".wav";
	}

	public void deleteOld(Group g) {
		int cMaxFiles = s.getConfig().getMaxNotesReports(cDefaultMaxNotes);
		// Keeps deleting the file at index cMaxFiles in newest-first order, passing over files that
		// cannot be deleted, until only the newest cMaxFiles files and those remain.
		int iIndex = cMaxFiles;
		while (true) {
			String sFileName = getFileName(g, iIndex);
			if (sFileName==null)
				break;
			if (!new File(sFileName).delete())
				iIndex++;
		}
	}

	public StringSet getNotesFiles(final Group g) {
		class Filter implements FilenameFilter {
			public boolean accept(File fDir, String sFileName) {
				return sFileName.startsWith("notes-"+g.getName()+"#");
			}
		}
		File[] faFiles = fDir.listFiles(new Filter());
		if (faFiles==null)
			faFiles = new File[0];
		StringSet ssFiles = new StringSet();
		for (int i=0;i<faFiles.length;i++)
			ssFiles.addMulti(faFiles[i].getPath());
		log.info("Notes files for: "+g.getExtName()+": "+ssFiles);
		return ssFiles;
	}

	public String getFileName(final Group g, final int i) {
		class Filter implements FilenameFilter {
			public boolean accept(File f, String sFileName) {
				return extractTimestamp(g, sFileName)!=-1;
			}
		}
		File[] fa = fDir.listFiles(new Filter());
		// i counts from 0 over the group's parsable files ordered newest first; null when fewer
		// than i+1 exist.
		if (fa==null || fa.length < i+1)
			return null;
		sort(g, fa);
		return fa[i].getPath();
	}

	public long extractTimestamp(Group g, String sFileName) {
		String sPrefix = "notes-"+g.getName()+"#";
		if (!sFileName.startsWith(sPrefix))
			return -1;
		try {
			// The timestamp is the text between the prefix and the last ".wav". A name without
			// ".wav" makes lastIndexOf return -1 so substring throws, and that case, like a
			// non-numeric part, yields -1.
			return Long.parseLong(sFileName.substring(sPrefix.length(), sFileName.lastIndexOf(".wav")));
		} catch (Exception e) {
			return -1;
		}
	}

	private void sort(Group g, File[] fa) {
		// Exchange sort into descending timestamp order, so index 0 is the newest file.
		for (int i=0;i<fa.length;i++) {
			for (int j=i+1;j<fa.length;j++) {
				if (extractTimestamp(g, fa[j].getName()) > extractTimestamp(g, fa[i].getName())) {
					File fSwap = fa[i];
					fa[i] = fa[j];
					fa[j] = fSwap;
				}
			}
		}
	}

	private long getUniqueTimeStamp() {
		// Uses the clock unless it has not moved past the last stamp, in which case the last stamp
		// plus one is used. For example, two calls at 1000 ms yield 1000 and 1001, so names from
		// this instance never repeat.
		iLastTimeStamp = Math.max(System.currentTimeMillis(), iLastTimeStamp+1);
		return iLastTimeStamp;
	}

	// instance data
	private Server s;
	private String sDir;
	private File fDir;
	private long iLastTimeStamp;

	/**
	 * Passed as the default to getMaxNotesReports.
	 */
	private static final int cDefaultMaxNotes = 3;

}
