/*
 * Describes a file by name, modification time and size. write and read move that record through
 * data streams in the same field order: UTF name, then two longs. Local checks first map a
 * drive-letter name onto the configured drive. exists therefore holds only when that local file is
 * present and its time still matches the recorded one.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class FileInfo {
    private String sFileName;
    private long iLastMod;
    private long nFileSize;
    
    public FileInfo(String sFileName, long iLastMod, long nFileSize) {
        this.sFileName = sFileName;
        this.iLastMod = iLastMod;
        this.nFileSize = nFileSize;
    }
    
    public FileInfo(String sFileName) {
        this(sFileName, new File(sFileName).lastModified(), new File(sFileName).length());
    }
    
    public FileInfo(File f) {
        this(f.getPath(), f.lastModified(), f.length());                
    }
    
    /**
     * Reads the file's time and size under sDir when a directory is given, but stores only
     * sFileName, without the directory.
     */
    public FileInfo(String sDir, String sFileName) {
        File f;
        
        if (sDir.equals(""))
            f = new File(sFileName);
        else
            f = new File(sDir, sFileName);
        
        this.sFileName = sFileName;
        this.iLastMod = f.lastModified();
        this.nFileSize = f.length();
    }

    public FileInfo() {
    }
    
    public String getFileName() {
        return sFileName;
    }
    
    public long getLastMod() {
        return iLastMod;
    }
    
    public long getFileSize() {
        return nFileSize;
    }
    
    /**
     * Overloads rather than overrides equals(Object), and ignores the size, so two records match
     * on name and time alone.
     */
    public boolean equals(FileInfo fi) {
        return fi.sFileName.equals(sFileName) &&
               fi.iLastMod == iLastMod;
    }
    
    public FileInfo getLocal() {
        return new FileInfo(getLocalFileName(), iLastMod, nFileSize);        
    }
    
    public String getLocalFileName() {
        // For a name like D:/notes/a.wav, the first two characters are replaced with
        // ServerConfig.getSyvarioDrive(), giving that drive followed by /notes/a.wav.
        if (sFileName.length() >= 2 && sFileName.charAt(1) == ':') 
            return ServerConfig.getSyvarioDrive() + sFileName.substring(2);
        else
            return sFileName;
    }
    
    public boolean exists() {
        File f = new File(getLocalFileName());
        return f.exists() && f.lastModified() == iLastMod;
    }
    
    public boolean fileExists() {
        return new File(getLocalFileName()).exists();
    }

    /**
     * Works on sFileName as stored, not on the local name.
     */
    public void setLastMod() {
        File f = new File(sFileName);
        f.setLastModified(iLastMod);
    }
    
    public static FileInfo read(DataInputStream s) throws IOException {
        FileInfo fi = new FileInfo();                
        fi.sFileName = s.readUTF();
        fi.iLastMod = s.readLong();        
        fi.nFileSize = s.readLong();
        return fi;
    }
    
    public void write(DataOutputStream s) throws IOException {
        s.writeUTF(sFileName);
        s.writeLong(iLastMod);        
        s.writeLong(nFileSize);        
    }
    
    public String toString() {
        SimpleDateFormat df = new SimpleDateFormat( "MM/dd/yy HH:mm:ss:SSS");
        String sTime = df.format(new Date(iLastMod));     
        boolean bExists = new File(getLocalFileName()).exists();
        return "FileInfo.  sFileName=" + sFileName + " iLastMod=" + iLastMod + " [" + sTime + "]" + " nFileSize=" + nFileSize + " local exists=" + bExists;
    }
}
