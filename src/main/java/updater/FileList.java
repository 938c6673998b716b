/*
 * Builds a device's file-list file, with one line per file giving name, byte size and 16-bit hash,
 * and registers each listed file with the device's MFMgr. buildFileList opens the list writer and
 * then adds, in this order: the generated config file, the Linux tree, the badge tree,
 * profiles.txt, custom prompts, certificates and the BPS file. It then closes the writer and
 * registers the list file itself. Trees are walked with an explicit stack. Proxy entries are
 * listed under a resource-directory name, while their size, hash and bytes come from another file.
 */
package updater;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.PrintWriter;

import server.Debug;

public class FileList {
    /**
     * This is the fixed capacity of sDirStack, which holds one entry per directory still waiting
     * to be visited.
     */
    static final int cMaxDirDepth = 200;
    /**
     * This is the capacity of sFileNames, which only Gen 2 devices allocate.
     */
    static final int cMaxFilesInFileList = 2000;

    String[] sDirStack;
    /**
     * Number of stack entries in use; the top entry is at nDirStack minus one.
     */
    int nDirStack;

    String[] sFileNames;
    /**
     * Counts the names recorded for Gen 2 and is also the next free slot in sFileNames.
     */
    int nFileName;

    /**
     * Both directory names are stored lowercased and without a trailing delimiter, so
     * isIncludedFileOrDir can match them as prefixes.
     */
    String sMetaDataDir;
    String sBadgeDir;

    PrintWriter pw;
    Device d;
    MFMgr mfMgr;

    //**************************************************************
    public FileList(Device d) {
        this.d = d;
        mfMgr = d.getMFMgr();

        sMetaDataDir = FU.stripDirectoryDelimiter(d.getMetadataDirectory()).toLowerCase();
        sBadgeDir    = FU.stripDirectoryDelimiter(d.getBadgeDirectory()).toLowerCase();
        sDirStack = new String[cMaxDirDepth];

        // Other devices leave sFileNames null, so writeFileListData and getFileName check isGen2
        // before using it.
        if(d.isGen2())
            sFileNames = new String[cMaxFilesInFileList];
    }//()

    //**************************************************************
    public void buildFileList() throws IOException {
        // The writer must be open before any add step, because each step writes its lines through
        // it.
        openFileListFile(); 
        

            addConfigFile();
            
            addLinuxFiles();
            
            addOtherFiles();
        
            addProfilesTxt();
            
            addCustomPrompts();
        
            addCertificates();
            
            addBPSFile();

        closeFileListFile();

        // The list file is hashed and registered only after the writer is closed, so its size and
        // hash reflect the finished list.
        fileToFileListAndMFMgr(d.getFileListName());
    }//buildFileList()

    //**************************************************************
    public String getFileName(int i) {
        // Indexes follow the order in which files were written during buildFileList.
        Debug.assertx(d.isGen2());
        return sFileNames[i];
    }//getFileName()

    //**************************************************************
    public short calculateMasterHash() throws IOException {
        // This reads the list file from disk, so it reflects the list only after buildFileList has
        // written it.
        return getHashOfFile(FU.newFile(d.getFileListName()));
    }//calculateMasterHash()

    //**************************************************************
    private void pushDirName(String sName) {
        sDirStack[nDirStack++] = sName;
    }//pushDirName()

    //**************************************************************
    private String popDirName() {
        // Entries are taken last in, first out, so the most recently queued subdirectory is
        // visited first.
        return sDirStack[--nDirStack];
    }//popDirName()

    //**************************************************************
    private void addLinuxFiles() throws IOException {
    	// Linux files bypass isIncludedFileOrDir entirely.
    	getFiles(d.getLinuxDirectory(),true);
    }//addLinuxFiles()

    //**************************************************************
    private void addOtherFiles() throws IOException {
    	getFiles(d.getBadgeDirectory(), false);
    }//addOtherFiles()

    //**************************************************************
    private void addProfilesTxt() throws IOException {
        // The list entry uses the PTD name, while the size, hash and bytes come from the
        // profiles.txt file.
        if (d.isExistProfilesTxt())
            fileProxyToFileListAndMFMgr(d.getPTDName(), d.getProfilesTxtName());
    }//addProfilesTxt()

    //**************************************************************
    private void addBPSFile() throws IOException {
        fileToFileListAndMFMgr(d.getBPDName());
    }//addBPSFile()

    //**************************************************************
    private void addCustomPrompts() throws IOException {
        // On Gen 2, prompts are listed directly under the resource directory without recursion.
        // Other devices list them under prompts\common and never enter subdirectories because the
        // budget is 0.
        if ( d.isGen2() )
            processProxyDirectory(d.getCustomPomptDirectory());
        else
            processProxyDirectory(d.getCustomPomptDirectory(), "prompts\\common", 0);
    }//addCustomPrompts()

    //**************************************************************
    private void addCertificates() throws IOException {
        // A budget of 1 lets the walk descend into subdirectories, which are listed under
        // certificates plus the folder name.
        processProxyDirectory(d.getCustomCertDirectory(), "certificates", 1);
    }

    //***********************************************************************
    private void getFiles(String sStartDirectory_,boolean bLinuxFiles) throws IOException {
        pushDirName(sStartDirectory_);

        // Each popped directory can push its subdirectories, so the loop ends only after the whole
        // tree is visited.
        while (nDirStack > 0)
            processDirectory(popDirName(),bLinuxFiles);
    }//getFiles()

    //**************************************************************
    private void processDirectory(String sDir,boolean bLinuxFiles) throws IOException {
        File fDir   = FU.newFile(sDir);
        String[] sInDir = fDir.list();

        // A missing, unreadable or empty directory adds nothing.
        if (sInDir == null || sInDir.length == 0)
            return;

        // Don't add the Linux directory unless Linux files are being collected.
        if (!bLinuxFiles && sDir.equals(d.getLinuxDirectory()))
        	return;
        	
        for(int i = 0; i < sInDir.length; i++) {
            // Names are joined without a separator, so sDir must end with a delimiter.
            // Subdirectories are pushed with one forced on for this reason.
            String sFile = sDir + sInDir[i];
            File f = FU.newFile(sFile);

            if ((bLinuxFiles) || isIncludedFileOrDir(sFile)) {// Linux files are all included.
            	// Directories are queued on sDirStack rather than recursed into.
            	if (f.isDirectory())
            		pushDirName(FU.forceDirectoryDelimiter(sFile));
            	else
            		fileToFileListAndMFMgr(sFile);
            }
        }
    }//processDirectory()

    //**************************************************************
    private void processProxyDirectory(String sDir) throws IOException {
        processProxyDirectory(sDir, null, 0);
    }//processProxyDirectory()

    //**************************************************************
    private void processProxyDirectory(String sDir, String subDir, int iRecurse) throws IOException {
        File fDir   = FU.newFile(sDir);
        String[] sInDir = fDir.list();

        if (sInDir == null || sInDir.length == 0)
            return;

        for (int i = 0; i < sInDir.length; i++) {
            String sFile = sDir + sInDir[i];
        	String sProxy;
        	// The listed name is built under the resource directory with backslashes, while sFile
        	// keeps the real location to read from.
        	if(subDir != null)
        		sProxy = d.getResDirectory() + subDir + "\\" + sInDir[i];
        	else
        		sProxy = d.getResDirectory() + sInDir[i];

            // Directories are entered only when a subfolder name is given and the budget is
            // positive; other directories are neither listed nor entered.
            if (subDir != null && FU.newFile(sFile).isDirectory() && iRecurse > 0) {
            	iRecurse--;
                processProxyDirectory(sFile + "\\", subDir + "\\" + sInDir[i], iRecurse);
            } else if (!FU.newFile(sFile).isDirectory()) {
            	fileProxyToFileListAndMFMgr(sProxy, sFile);
            }
        }
    }//processProxyDirectory()

    //**************************************************************
    private boolean isIncludedFileOrDir(String sFile) {
        // The file name and both directory prefixes are lowercase, so every test here ignores
        // case.
        sFile = sFile.toLowerCase();

        // Don't download thumbs.db files.
        if (sFile.toLowerCase().endsWith("thumbs.db"))
            return false;

        // Paths outside both the metadata and the badge directory are left out.
        if (!sFile.startsWith(sMetaDataDir) && !sFile.startsWith(sBadgeDir))
            return false;

        if (sFile.endsWith("badge.properties") || sFile.endsWith("badge.properties.server"))
            return false;

        return true;
    }//isIncludedFileOrDir()

    //**************************************************************
    private void fileToFileListAndMFMgr(String sFile) throws IOException {
        File f = FU.newFile(sFile);
        writeFileListData(sFile, (int)f.length(), getHashOfFile(f));
        addFileToMFMgr(sFile);
    }//fileToFileListAndMFMgr()

    //**************************************************************
    private void fileProxyToFileListAndMFMgr(String sFile, String sFileProxy) throws IOException {
        // sFile is the name written to the list and passed to MFMgr, while sFileProxy is the file
        // actually measured, hashed and read.
        File f = FU.newFile(sFileProxy);
        writeFileListData(sFile, (int)f.length(), getHashOfFile(f));
        addFileToMFMgr(sFile, FU.readFile(sFileProxy));
    }//fileProxyToFileListAndMFMgr()

    //**************************************************************
    private void writeFileListData(String sFile, int nBytes, short iHash) {
    	String sFileListFile = sFile;

        if (d.isGen2()) {
            // Gen 2 list lines drop a device-defined number of leading characters, five for
            // Gen2Device, while sFileNames keeps the full path.
            sFileListFile = sFile.substring(d.getFileListPrefixStripCount());
            sFileNames[nFileName] = sFile;
            nFileName++;
        }

        // The line holds the name, the decimal size and four hex digits, for example bin\x.out 2
        // 0040.
        writeFileListLine(sFileListFile + " " + nBytes + " " + FU.toHexFromShort(iHash));
    }//writeFileListData()

    //**************************************************************
    private void addFileToMFMgr(String sName) throws IOException {
        mfMgr.addFile(sName);
    }//addFileToMFMgr()

    //**************************************************************
    private void addFileToMFMgr(String sName, byte[] by) throws IOException {
        mfMgr.addFile(sName, by);
    }//addFileToMFMgr()

    //**************************************************************
    private void addConfigFile() throws IOException {
        // The config file is generated before the entry is made, so the size and hash describe its
        // new contents.
        ConfigFile.create(d);
        fileToFileListAndMFMgr(d.getConfigFileName());
    }//addConfigFile()

    //**************************************************************
    // 32-bit multiplicative hash (factor 65599) over the file bytes,
    // folded to 16 bits by xoring the high and low halves.
    private short getHashOfFile(File f) throws IOException {
        int iHash = 0;
        byte[] byData = new byte[4096];

        FileInputStream fis = new FileInputStream(f);

        // The loop stops after a short read. At end of file read returns -1, which runs no bytes
        // and is below the buffer size. A file whose length is a multiple of 4096 needs one extra
        // read to reach that point.
        while (true) {
            int nBytesRead = fis.read(byData);

            // Int arithmetic wraps modulo 2^32. For bytes 01 02, 65599 times 1 plus 2 is 65601,
            // which is 0x00010041 and folds to 0x0001 xor 0x0041 = 0x0040. An empty file gives 0.
            for(int i = 0; i < nBytesRead; i++)
                iHash = 65599 * iHash + byteToInt(byData[i]);

            if (nBytesRead < byData.length)
                break;
        }

        fis.close();

        short iHi = (short)((iHash >>> 16) & 0xffff);
        short iLo = (short)((iHash >>> 0) & 0xffff);

        return (short)(iHi ^ iLo);
    }//getHashOfFile()

    //**************************************************************
    private int byteToInt(byte by) {
        // Maps a signed byte to 0 through 255, so -1 becomes 255 and high bytes add their unsigned
        // value to the hash.
        return by < 0 ? 256+by : by;
    }//byteToInt()

    //**************************************************************
    private void openFileListFile() throws IOException {
        // The writer has no autoflush, so lines stay buffered until closeFileListFile closes it.
        pw = new PrintWriter(new BufferedWriter(FU.newFileWriter(d.getFileListName())), false);
    }//openFileListFile()

    //**************************************************************
    private void closeFileListFile() {
        pw.close();
    }//closeFileListFile()

    //**************************************************************
    private void writeFileListLine(String s) {
        pw.println(s);
    }//writeFileListLine()

    //**************************************************************
    private void log(String s) {
        d.log(s);
    }//log()


}//FileList{}
