/*
 * Manages family-notes recordings for patients as WAV files in one notes directory, each named
 * with a prefix, the patient, '#' and a timestamp. The constructor reads limits from ServerConfig.
 * start must run before any file lookup, because it sets sDir and fDir from the system info.
 * Lookups parse the timestamp back out of each name, sort matching files newest first and index
 * into them, and deleteOld uses that order to trim a patient's notes to cMaxFiles.
 * getUniqueTimeStamp supplies timestamps that do not repeat within one instance.
 */
package server;

import java.io.File;
import java.io.FilenameFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

public class FamilyNotesMan {
    private static final Logger log = LoggerFactory.getLogger(FamilyNotesMan.class);

    // Default overall Family Notes recording timeout, in seconds.
    private static final int cDefaultRecordTimeout = 180;

    // Default length of patient IDs.
    private static final int cDefaultPatientID = 5;

    // Default maximum number of files that are kept for a single patient.
    private static final int cDefaultMaxFamilyNotes = 100;

    private Server s;
    private String sDir;
    private File fDir;
    private long iLastTimeStamp;
    private int cRecordTimeoutMillis;
    private int cPatientID;
    private int cMaxFiles;

    public FamilyNotesMan(Server s) {
        ServerConfig sc = s.getConfig();
        this.s = s;
        // Configured seconds become milliseconds: the default 180 gives 180000.
        cRecordTimeoutMillis = sc.getMaxFamilyNotesLength(cDefaultRecordTimeout) * 1000;
        cPatientID = sc.getFamilyNotesIDLength(cDefaultPatientID);
        cMaxFiles = sc.getMaxFamilyNotes(cDefaultMaxFamilyNotes);
    }
    
    public void start() {
        sDir = s.getSystemInfo().getNotesDir();
        fDir = new File(sDir);
    }

    public int getRecordTimeoutMillis() {
        return cRecordTimeoutMillis;
    }

    public int getPatientIDLength() {
        return cPatientID;
    }

    public String createPatientFileName(String sPatient, long iTimeStamp) {
        // Name recordings carry the extra name- prefix, so patient 12345 with timestamp 7 gives
        // sDir/family-notes-name-12345#7.wav.
        return sDir + "/family-notes-name-" + sPatient + "#" + iTimeStamp + ".wav";        
    }

    public String createNotesFileName(String sPatient, long iTimeStamp) {
        return sDir + "/family-notes-" + sPatient + "#" + iTimeStamp + ".wav";
    }

    /**
     * Each pass re-lists the notes and deletes the one at index cMaxFiles in newest-first order,
     * passing over files that cannot be deleted, until no file is left there. Only the newest
     * cMaxFiles notes and those files remain: 103 notes with a maximum of 100 means three
     * deletions. Name recordings are not touched.
     */
    public void deleteOld(String sPatient) {
        int iIndex = cMaxFiles;
        for (;;) {
            String sFileName = getFileName(sPatient, iIndex, false);
            // A null name means fewer than iIndex + 1 notes are left, which ends the loop.
            if (sFileName == null)
                break;
            if (!new File(sFileName).delete()) {
                log.warn("Could not delete family notes file: " + sFileName);
                iIndex++;
            }
        }
    }

    public StringSet getFamilyNotesFiles(final String sPatient) {
        class Filter implements FilenameFilter {
            public boolean accept(File fDir, String sFileName) {
                return sFileName.startsWith("family-notes-" + sPatient + "#");
            }
        }
        // Only notes files match, since name recordings start with family-notes-name-. The order
        // is whatever listFiles returns, and a failed listing gives an empty set.
        File[] faFiles = fDir.listFiles(new Filter());
        if (faFiles == null)
            faFiles = new File[0];
        StringSet ssFiles = new StringSet();
        for (int i = 0; i < faFiles.length; ++i)
            ssFiles.addMulti(faFiles[i].getPath());
        log.info("Family notes files for: " + sPatient + ": " + ssFiles);
        return ssFiles;
    }

    public String getFileName(String sPatient, int i, boolean bName) {
        File f = getFile(sPatient, i, bName);

        if (f != null)
            return f.getPath();
        else
            return null;
    }

    public String getPromptName(String sPatient, int i, boolean bName) {
        File f = getFile(sPatient, i, bName);

        if (f != null)
            return Util.fileRootName(f.getName());
        else
            return null;
    }

    public File getFile(final String sPatient, int i, final boolean bName) {

        class Filter implements FilenameFilter {
            public boolean accept(File f, String sFileName) {
                return extractTimestamp(sPatient, sFileName, bName) != -1;
            }
        }

        File[] fa = fDir.listFiles(new Filter());
        // Index 0 is the newest file; an index beyond the last match, or a failed listing, yields
        // null.
        if (fa == null || fa.length < i + 1)
            return null;
        sort(sPatient, fa, bName);
        return fa[i];
    }

    public long extractTimestamp(String sPatient, String sFileName, boolean bName) {
        String sPrefix = (bName ? "family-notes-name-" : "family-notes-") + sPatient + "#";
        // For family-notes-12345#7.wav, the text between the prefix and the last .wav, here 7, is
        // parsed. A missing .wav makes substring throw, and the catch returns -1.
        if (!sFileName.startsWith(sPrefix))
            return -1;
        try {
            return Long.parseLong(sFileName.substring(sPrefix.length(), sFileName.lastIndexOf(".wav")));
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Swap-based ordering by descending timestamp that re-parses both names on every comparison.
     */
    private void sort(String sPatient, File[] fa, boolean bName) {
        for (int i = 0; i < fa.length; ++i) {
            for (int j = i + 1; j < fa.length; ++j) {
                if (extractTimestamp(sPatient, fa[j].getName(), bName) > extractTimestamp(sPatient, fa[i].getName(),
                        bName)) {
                    File fSwap = fa[i];
                    fa[i] = fa[j];
                    fa[j] = fSwap;
                }
            }
        }
    }

    public long getUniqueTimeStamp() {
        // Strictly increasing within one instance: two calls in the same millisecond 5000 return
        // 5000, then 5001.
        iLastTimeStamp = Math.max(System.currentTimeMillis(), iLastTimeStamp + 1);
        return iLastTimeStamp;
    }
}
