/*
 * Holds what backup and restore share: a static Server reference that init must set first, the
 * per-run session and error buffer, and the ordered entity types with their keys. It also provides
 * helpers that build loaders, collect the files to archive and report progress. Each instance
 * passes the same sbError to every loader it creates, and reportDone turns that buffer's contents
 * into the final status. The static file helpers list files by pattern and treat a directory that
 * can't be listed as empty.
 */
package server;

import java.io.File;
import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Pattern;

public class BackupRestoreMan
{
    private static final Logger log = LoggerFactory.getLogger(BackupMan.class);

    protected static Server s;

    /**
     * Zero means no client session, so status is only logged; any other value is also sent to that
     * session through the server stream.
     */
    protected int iSession;
    protected String sDir;         
    /**
     * Shared with every loader this instance creates; non-empty text at reportDone marks the run
     * as failed.
     */
    protected StringBuffer sbError;
    
    // entity types, in unload order; matches saEntityKeys
    protected static final int[] iaEntityTypes = 
        { 
            0,
            1,
            2, 
            3, 
            4, 
            5
        };                                     
    
    /**
     * Parallel to iaEntityTypes by index, so index 3 pairs entity type 3 with the key "Users";
     * reordering one array without the other would pair loaders with the wrong keys.
     */
    protected static final String[] saEntityKeys = 
        { 
            "System",
            "Sites",
            "Groups",
            "Users",
            "Locations",
            "Devices"
        }; 

    //--------------------------------------------------------------  
    
    public static void init(Server s)
    {
        // Must run before any backup, restore or static file helper, since all of them reach the
        // server through this field.
        BackupRestoreMan.s = s;
    }

    //--------------------------------------------------------------  

    protected BackupRestoreMan(int iSession)
    {
        this.iSession = iSession;
        // The backup directory is read once here, from the server's current system info.
        this.sDir = getBackupDir();

        sbError = new StringBuffer();
    }
    
    //--------------------------------------------------------------  
    
    protected SystemLoader getSystemLoader()
    {
        return new SystemLoader(s, iSession, sbError);
    }
    
    //--------------------------------------------------------------  
    
    protected UserLoader getUserLoader()
    {
        return new UserLoader(s, iSession, sbError);
    }

    //--------------------------------------------------------------  
    
    protected GroupLoader getGroupLoader()
    {
        return new GroupLoader(s, iSession, sbError);
    }
    
    //--------------------------------------------------------------  
    
    protected DeviceLoader getDeviceLoader()
    {
        return new DeviceLoader(s, iSession, sbError);
    }
   
    //--------------------------------------------------------------
    
    protected Loader getLoader(int iEntityType)
    {                                    
        // Subclasses can override this to substitute loaders; here every type goes to
        // getBaseLoader.
        return getBaseLoader(iEntityType);
    }
    
    //------------------------------------------
    
    protected Loader getBaseLoader(int iEntityType)
    {

        // Types 0 to 5 match iaEntityTypes; any other value calls Debug.fail and then returns
        // null.
        switch(iEntityType){
            case 0: return new SystemLoader(s, iSession, sbError);  
            case 1: return new SiteLoader(s, iSession, sbError);  
            case 2: return new GroupLoader(s, iSession, sbError);   
            case 3: return new UserLoader(s, iSession, sbError);  
            case 4: return new LocationLoader(s, iSession, sbError); 
            case 5: return new DeviceLoader(s, iSession, sbError);                         
        }
        
        Debug.fail();
        return null;
    }

    //--------------------------------------------------------------
    
    protected Loader getLoader(String sName)
    {
        return getLoader(Entity.getType(sName));
    }
    
    //--------------------------------------------------------------
    
    protected String getBackupDir()
    {
        return s.getSystemInfo().getBackupDir();
    }
    
    //---------------------------------------------------------------------------  

    protected static StringSet getFilesToZip()
    {
        // Collects full paths for the archive: unload text files, .wav prompt, message and custom
        // prompt files, everything in the enrollment, dictation and custom lexicon directories,
        // and the files one level below the custom badge and applications directories.
        SystemInfo si = s.getSystemInfo();
        StringSet ss = new StringSet();
        
        getFiles("unload*.txt",    si.getUnloadDir(), ss);
        getFiles("*.wav",          si.getPromptsDir(), ss);
        getFiles("*.wav",          si.getVMessageDir(), ss);
        getFiles("*.*",            si.getEnrollmentsDir(), ss);
        getFiles("*.*",            si.getDictationDir(), ss);
        getFiles("*.wav",          si.getCustomPromptsDir(), ss);
        getFiles("*.*",            SystemInfo.getCustomLexiconsDir(), ss);
        getCustomBadgeFiles(ss);
        getApplicationFiles(ss);
        return ss;        
    }
    
    //---------------------------------------------------------------------------  
    
    public static void getApplicationFiles(StringSet ss)
    {
        getFilesInSubdirs(s.getSystemInfo().getApplicationsDir(), ss);
    }
    
    //---------------------------------------------------------------------------  
    
    public static void getBadgeCertificateFiles(StringSet ss)
    {
        getFilesInSubdirs(s.getSystemInfo().getBadgeCertificatesDir(), ss);
    }

    //---------------------------------------------------------------------------  

    public static void getCustomBadgeFiles(StringSet ss)
    {
        getFilesInSubdirs(s.getSystemInfo().getCustomBadgeDir(), ss);
    }
    
    //---------------------------------------------------------------------------  
    
    private static void getFilesInSubdirs(String sDir, StringSet ss)
    {
        // Only files directly inside each immediate subdirectory are added; files in sDir itself
        // and anything nested deeper are not collected.
        StringSet ssDirs = getSubdirNames(sDir);
        
        for(int i = 0; i < ssDirs.size(); i++){
            getFiles("*", ssDirs.elementAt(i), ss);
        }        
    }
    
    //---------------------------------------------------------------------------  
    
    private static StringSet getSubdirNames(String sDir)
    {
        File fDir = new File(sDir);
        
        class Filter implements FileFilter
        {
            public boolean accept(File f)
            {
                return f.isDirectory();
            }
        }
        
        File[] faSubdirs = fDir.listFiles(new Filter());
        
        // listFiles returns null when the directory is missing or can't be read, and that case is
        // treated as having no subdirectories.
        if(faSubdirs == null){
            faSubdirs = new File[0];
        }
        
        StringSet ssSubdirs = new StringSet();
        
        for(int i = 0; i < faSubdirs.length; i++){
            ssSubdirs.addMulti(sDir + "/" + faSubdirs[i].getName());
        }
        
        return ssSubdirs;
    }
    
    //--------------------------------------------------------------  

    protected static StringSet getGrammarFiles()
    {
        StringSet ss = new StringSet();
        getFiles("*.*", 
                 SystemInfo.getNamesGrammarsDir(), 
                 ss);
        return ss;
    }
    
    //--------------------------------------------------------------  
    
    protected static void getFiles(String sPattern, String sDir, StringSet ss)
    {
        File fDir = new File(sDir);

        class Filter implements FileFilter
        {
            public boolean accept(File f)
            {
                // Pattern.matches gets the file name first and the wildcard pattern second, such
                // as "unload*.txt" for unload text files.
                return f.isFile() && Pattern.matches(f.getName(), sPattern);
            }
        }

        File[] faFiles = fDir.listFiles(new Filter());
        
        if(faFiles == null){
            faFiles = new File[0];
        }
        
        for(int i = 0; i < faFiles.length; i++){
            // Each entry is sDir joined to the file name with "/", so the paths keep whatever form
            // sDir had.
            ss.add(sDir + "/" + faFiles[i].getName());
        }
    }
    
    //--------------------------------------------------------------  

    protected void reportStatus(String sTitle, String sStatus, int iPercentDone)
    {
        reportStatus(sTitle, 
                     0, 
                     sStatus, 
                     iPercentDone, 
                     "");
    }
    
    //--------------------------------------------------------------  
    
    protected void reportStatus(String sTitle, 
                             int iStatus, 
                             String sStatus, 
                             int iPercentDone, 
                             String sError)
    {
    	// An empty title is left out of the log line so that the line doesn't start with a space.
    	if (sTitle.equals(""))
    	{
    		log.info(sStatus);
    	}
    	else
    	{
    	    log.info(sTitle + " " + sStatus);
    	}

        if(iSession != 0){
            s.getServerStream().reportStatus(iSession, sTitle, iStatus, sStatus, iPercentDone, sError);
        }
    }
    
    //--------------------------------------------------------------  
    
    protected void reportDone(String sTitle, String sStatus)
    {
        String sError = sbError.toString();
        // Status code 1 with no error when the shared buffer is empty, otherwise code 2 carrying
        // the buffer's text; both report 100 percent.
        if(sError.equals("")){
            reportStatus(sTitle, 
                         1, 
                         sStatus, 
                         100, 
                         "");
        }
        else{        
            reportStatus(sTitle, 
                         2, 
                         sStatus, 
                         100, 
                         sError);
        }
    }
}
