/*
 * Static file helpers that resolve every relative name against a configurable directory, plus
 * small formatters for paths, hex and padded text. setConfigDirectory sets the shared directory,
 * and newFile applies it. The reader, writer, create, delete, read, existence and append helpers
 * all go through newFile, so a change of directory affects them at once. The hex and padding
 * helpers produce fixed-width fields for logs and file lists.
 */
package updater;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;

import server.Debug;

public class FU {
    /**
     * This is null until setConfigDirectory is called. While it is null, names stay relative to
     * the process working directory.
     */
    static String sConfigDirectory;

    private FU() {
    }//()

    //**************************************************************
    public static void setConfigDirectory(String sConfigDirectory_) {
        sConfigDirectory = sConfigDirectory_;
        
       DeviceMgr.get().log("Working Directory: " + sConfigDirectory);
    }//setConfigDirectory()

    //**************************************************************
    public static File newFile(String sFile) throws IOException {
        File f = sConfigDirectory == null ? new File(sFile) : new File(sConfigDirectory, sFile);
        return f;
    }//newFile()

    //**************************************************************
    public static FileReader newFileReader(String sFile) throws IOException {
        return new FileReader(newFile(sFile));
    }//newFileReader()

    //**************************************************************
    public static FileWriter newFileWriter(String sFile) throws IOException {
        return new FileWriter(newFile(sFile));
    }//newFileWriter()

    //**************************************************************
    public static void createFile(String sFile, boolean bDeleteFirst) throws IOException {
        // createNewFile does nothing when the file exists, so deleting first is what replaces an
        // existing file with an empty one.
        if (bDeleteFirst)
            deleteFile(sFile);

        newFile(sFile).createNewFile();
    }//createFile()

    //**************************************************************
    public static void deleteFile(String sFile) throws IOException {
        // The boolean from File.delete is discarded, so a missing file is not an error.
        newFile(sFile).delete();
    }//deleteFile()

    //**************************************************************
    public static void makeDirectories(String sDir) throws IOException {
        // mkdirs also creates any missing parent directories, and its result is discarded.
        newFile(sDir).mkdirs();
    }//makeDirectories()

    //**************************************************************
    public static boolean isDir(String sDir) throws IOException {
        return newFile(sDir).isDirectory();
    }//isDir()

    //**************************************************************
    // Ensures that the directory name specified by the caller has a backslash ending.
    public static String forceDirectoryDelimiter(String sDir) {
        // Either slash style counts as a delimiter. When neither is present a backslash is
        // appended, so res becomes res\.
        if (!sDir.endsWith("\\") && !sDir.endsWith("/"))
            return sDir+"\\";

        return sDir;
    }//forceDirectoryDelimiter()

    //**************************************************************
    // Removes a trailing directory delimiter from the directory name, if present.
    public static String stripDirectoryDelimiter(String sDir) {
        // Only one trailing delimiter is removed, so a// becomes a/.
        if (sDir.endsWith("\\") || sDir.endsWith("/"))
            return sDir.substring(0,sDir.length()-1);

        return sDir;
    }//stripDirectoryDelimiter()

    //**************************************************************
    public static String normalizePathName(String sPath) {
        // Every backslash becomes a forward slash, so bin\x.out becomes bin/x.out.
        return sPath.replace('\\', '/');
    }//normalizePathName()

    //**************************************************************
    public static byte[] readFile(String sFile) throws IOException {
        Debug.assertx(sFile != null && sFile.length() != 0);

        File f = newFile(sFile);

        // A missing file yields null rather than an exception, so callers must check the result.
        if (!f.exists())
            return null;

        FileInputStream fis = new FileInputStream(f);
        // The buffer is sized from File.length and filled by a single read call.
        byte[] byData = new byte[(int)f.length()];
        fis.read(byData);
        fis.close();

        return byData;
    }//readFile()

    //**************************************************************
    public static boolean exists(String sFile) {
        try {
            // Any IOException from resolving the name is reported as the file not existing.
            return newFile(sFile).exists();
        } catch(IOException e) {
            return false;
        }
    }//exists()

    //**************************************************************
    public static void appendLineToFile(String sFile, String sText) throws IOException {
        // Append mode creates the file if needed and keeps its existing content. Each call opens
        // and closes the file.
        PrintWriter pw = new PrintWriter(new FileOutputStream(newFile(sFile), true));
        pw.println(sText);
        pw.close();
    }//appendLineToFile()

    //*****************************************************
    public static String toHexFromInt(int i) {
        // Splitting into two 16-bit halves makes the result eight digits long; for example, 0x12AB
        // gives 000012ab.
        int iHi = (i >> 16) & 0x0000FFFF;
        int iLo = (i      ) & 0x0000FFFF;
        
        return toHexFromShort(iHi) + toHexFromShort(iLo);
    }//toHexFromInt()

    //**************************************************************
    public static String toHexFromShort(int i) {
        // Masking to 16 bits makes a negative short print as four digits, so -1 gives ffff.
        // Integer.toHexString produces lowercase digits.
        String s = Integer.toHexString(i & 0x0000ffff);

        switch(s.length()) {
            case 1: return "000"+s;
            case 2: return "00" +s;
            case 3: return "0"  +s;
        }

        return s;
    }//toHexFromShort()

    //**************************************************************
    static String forceStringLength(String s, int nChars) {
        // Pads on the right with spaces, so abc with 5 gives abc followed by two spaces. A string
        // already nChars long or longer is returned unchanged, not truncated.
        int n = s.length();
        StringBuffer sb = new StringBuffer(nChars);

        if (n < nChars) {
            sb.append(s);

            nChars -= n;
            for(int i = 0; i < nChars; i++)
                sb.append(' ');

            return new String(sb);
        }

        return s;
    }//forceStringLength()




}//FU{}
