/*
 * Loads every .fci flash image in a directory into memory and puts the set in flashing order.
 * loadAll fills the shared static array. For each file, the constructor's load step reads
 * big-endian header words, checks the identify word, and extracts the flash offset, version and
 * zero-terminated component name. It then reads the whole file as 16-bit words. loadAll then
 * rejects duplicate names or offsets, moves the b component to the end and the updater component
 * to the front, and sorts the rest by ascending flash offset.
 */
package updater;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Debug;

import util.Util;

class FCI {
	private static final Logger log = LoggerFactory.getLogger(FCI.class);
	
    /**
     * The value fits in 15 bits, so comparing it with a signed short from the file needs no sign
     * handling.
     */
    private static final int cFlashFileIdentifyWord = 0x1947;
    private static final int cTIBootTableIdentifier = 0x10aa;  // if this is detected the TI boot table is present before the version table
    private static final int cTIBootTableHeaderWords = 5;
    /**
     * The file words are signed shorts, so the identifier is held in its sign-extended form for a
     * direct comparison.
     */
    private static final int cVersionTableIdentifier = -0x68bf; // 0x9741 as an unsigned 16-bit word

    /**
     * Holds the result of the most recent loadAll. The static swap, sort and duplicate checks read
     * it and reorder it in place, so loadAll must run before them.
     */
    private static FCI[] fcia;

    File f;
    String sFileName;
    String sComponentName;
    int iMajorVersion;
    int iMinorVersion;
    int iFlashOffset;
    /**
     * Holds the whole file as big-endian 16-bit words. The count is the byte length divided by 2,
     * so an odd trailing byte is left out.
     */
    short[] iWords;

    //***********************************************************************
    private FCI(File f) {
        this.f = f;
        load();
    }//()

    //***********************************************************************
    private void load() {
        sFileName = f.getName();
        // Only the first 32 words are needed to locate the header fields; the full file is read
        // again at the end of load.
        short iData[] = getWords(32);

        if (iData[0] != cFlashFileIdentifyWord)
            Debug.fail(1, ".fci file " + sFileName + " has invalid header identifier word " + Integer.toHexString(iData[0]));
        
        // Words 4 and 5 hold the offset with the high word first. Header words 0x0000 and 0x7FFF
        // give 0x7FFF, which is then stored as offset 0.
        iFlashOffset = makeLong(iData[4],iData[5]);
        if (iFlashOffset == 0x7FFF)     // 0x7FFF denotes that there is no flash offset
        	iFlashOffset = 0;

        // The version table starts at word 6, or 8 words after a TI boot table identifier at word 6 or 11.
        int iVersionTable;
        if (iData[6] == cTIBootTableIdentifier)
            iVersionTable = 14;
        else if (iData[11] == cTIBootTableIdentifier)
            iVersionTable = 19;
        else
            iVersionTable = 6;

        if (iData[iVersionTable] != cVersionTableIdentifier)
            Debug.fail(1, ".fci file " + sFileName + " has invalid version table identifier " + Integer.toHexString(iData[iVersionTable]));

        iMajorVersion = iData[iVersionTable+1];
        iMinorVersion = iData[iVersionTable+2];

        StringBuffer sb = new StringBuffer();
        // The name is stored one character per word, starting six words into the version table and
        // ending at a zero word. For example, with the table at word 6 the name starts at word 12.
        for(int i = iVersionTable+6; iData[i] != 0; i++)
        	 sb.append((char)iData[i]);
        sComponentName =  new String(sb);

        int nWords = (int)(f.length() / 2);
        iWords = getWords(nWords);
    }//load()

    //***********************************************************************
    int getNumberWords() {
        return iWords.length;
    }//getNumberWords()

    //***********************************************************************
    short[] getData() {
        return iWords;
    }//getData()

    //***********************************************************************
    int getFlashOffset() {
        return iFlashOffset;
    }//getFlashOffset()

    //***********************************************************************
    int getMinorVersion() {
        return iMinorVersion;
    }//getMinorVersion()

    //***********************************************************************
    boolean isComponent(String sName) {
        return sComponentName.equalsIgnoreCase(sName);
    }

    //***********************************************************************
    String getComponentName() {
        return sComponentName;
    }

    //***********************************************************************
    private short[] getWords(int nWords) {
        short [] s = new short[nWords];
        try {
            // Each call opens the file again from its start. DataInputStream.readShort takes the
            // high byte first.
            DataInputStream dis = new DataInputStream(new FileInputStream(f));

            for(int i = 0; i < nWords; i++)
                s[i] = dis.readShort();

            dis.close();
        } catch(IOException e) {
            // On a read error, the words not yet read stay zero in the returned array, and the
            // error is passed to Debug.fail.
            Debug.fail(1, "IOException in reading .fci file " + f.getName());
        }

        return s;
    }//getWords()

    //***********************************************************************
    public void log() {
    	log.info("{}", this);
    }

    //***********************************************************************
    public String toString() {
        String s = "Updater file "  + Util.pad(sFileName,16)
            +"  component "        + Util.pad(sComponentName,10)
            +"  offset 0x"        + Integer.toHexString(iFlashOffset)
            + "  version 0."        + iMinorVersion;
        return s;
    }

    //***********************************************************************
    public static FCI[] loadAll(String sDir) {
        class Filter implements FileFilter
        {
            public boolean accept(File f)
            {
                // The suffix test ignores case, so names ending in .FCI are included as well.
                return(f.getName().toLowerCase().endsWith(".fci"));
            }
        }//Filter()

        File f[] = new File(sDir).listFiles(new Filter());
        // listFiles returns null when the path is not a readable directory. The empty array lets
        // the rest of the method run with no files.
        if ( f == null )
        	f = new File[0];
        fcia = new FCI[f.length];

        for(int i = 0; i < fcia.length; i++)
            fcia[i] = new FCI(f[i]);

        checkForDuplicateComponents();

        // Move the b component last.
        if (!swapComponent("b", fcia.length-1)) {
        	log.warn("WARNING: b.fci not found.  Gen 1 Updater functionality uncertain.");
        	// Without a b component, the array is returned in directory order, with no updater
        	// move and no sort.
        	return fcia;
        }
        
        int iFirstSort = 0;

        // Move the updater component first.  Then sort the rest of the array
        // so that all components are listed by ascending flash offset.
        if (swapComponent("updater", 0))
            iFirstSort = 1;

        // The last index is used as an exclusive bound, so the b entry at that position stays in
        // place.
        sortComponents(iFirstSort, fcia.length - 1);

        return fcia;
    }//loadAll()

    //***********************************************************************
    static private boolean swapComponent(String sName, int iSwapTo) {
        // Only the first case-insensitive match is moved.
        for(int i = 0; i < fcia.length; i++) {
            if (fcia[i].isComponent(sName)) {
                swapComponent(i, iSwapTo);
                return true;
            }
        }

        return false;
    }//swapComponent()

    //***********************************************************************
    static private void sortComponents(int iStart, int iStop) {
        // Sort fcia so that the files are listed by ascending flash address.
        for(int i = iStart; i < iStop; i++) {
            // This exchange sort covers indexes iStart up to iStop minus one, and after pass i,
            // index i holds the smallest offset in the remaining range. For example, offsets
            // 0x300, 0x100, 0x200 become 0x100, 0x300, 0x200 after the first pass and 0x100,
            // 0x200, 0x300 after the second.
            for(int j = (i+1); j < iStop; j++) {
                if (fcia[i].iFlashOffset > fcia[j].iFlashOffset)
                    swapComponent(i, j);
            }
        }
    }//sortComponents()

    //***********************************************************************
    static private void checkForDuplicateComponents() {
        //check for duplicate component names and duplicate offsets
        for(int i = 0; i < fcia.length; i++) {
            FCI fciI = fcia[i];

            for(int j = (i+1); j < fcia.length; j++) {
                FCI fciJ = fcia[j];

                // Each pair is compared once, and names are compared ignoring case. An offset of
                // 0x7FFF is stored as 0, so two files that both lack an offset count as having
                // identical offsets.
                if (fciI.sComponentName.equalsIgnoreCase(fciJ.sComponentName))
                    Debug.fail(1, "Fatal: Files " + fciI.sFileName + " and " + fciJ.sFileName + " each contain the component " + fciI.sComponentName);

                if (fciI.iFlashOffset == fciJ.iFlashOffset)
                    Debug.fail(1, "Fatal: Files " + fciI.sFileName + " and " + fciJ.sFileName + " each contain identical flash offsets.");
            }
        }
    }//checkForDuplicateComponents()

    //***********************************************************************
    static private void swapComponent(int i, int j) {
        FCI fciSwap = fcia[i];
        fcia[i] = fcia[j];
        fcia[j] = fciSwap;
    }//swapComponent()

    //***********************************************************************
    static int makeLong(short iHi, short iLo) {
        // Each short is masked after shifting because Java sign-extends it. For example, iHi
        // 0x0001 and iLo 0x8000 give 0x00018000, not a value corrupted by the extended low word.
        return (iHi << 16) & 0xffff0000
           | (iLo << 0) & 0x0000ffff;
    }//makeLong()



}//FCI{}
