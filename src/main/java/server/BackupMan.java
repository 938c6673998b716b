/*
 * Runs a backup as a chain of server-queue events. UnloadEvent unloads each entity type into one
 * VSDataBackupStream, and UnloadDoneEvent writes the collected KVSet to an unload text file
 * through KVWriter. Its Done event prunes old unload files and starts a thread that zips the
 * gathered files to a .tmp file, and BackupDoneEvent then renames that file to .zip. Progress and
 * errors go out through the inherited reportStatus and reportDone, and BlockingBackupMan makes its
 * caller wait for notifyBackupDone.
 */
package server;

import java.io.File;
import java.io.FileFilter;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.QuickSort;
import util.Zipper;

public class BackupMan extends BackupRestoreMan
{
    private static final Logger log = LoggerFactory.getLogger(BackupMan.class);

    /**
     * Only the newest unload text file is kept; deleteOldest trims older "unload-" files after
     * each new one is written.
     */
    private static final int cMaxUnloadFiles = 1;

    // receives the unloaded data until the backup is done
    private VSDataBackupStream dos;
    
    //--------------------------------------------------------------

    public static void start()
    {
        // A startup backup runs only when the configuration asks for it; session 0 means progress
        // is logged but not sent to any session.
        if(s.getConfig().isBackup()){
            backup(0);
        }
    }
    
    // Write a backup to the backup directory, and
    // optionally notify iSession when done.
    
    public static void backup(int iSession)
    {
        s.getClusterMan().notifyBackup();
        new BackupMan(iSession).backup();
    }
    
    // Do a non-asynchronous (blocking) backup.
    
    public static void blockingBackup(int iSession)
    {
        new BlockingBackupMan(iSession).backup();
    }
    
    //--------------------------------------------------------------  
    
    private BackupMan(int iSession)
    {
        super(iSession);
    }
    
    //--------------------------------------------------------------  
    
    private void backup()
    {
        dos = new VSDataBackupStream();
        
        class UnloadDoneEvent extends Q.Event
        {
            public void log()
            {
            }
            
            public void dispatch()
            {
                // Runs after the last entity type has been unloaded; writing the file is itself
                // asynchronous, so notifyBackupDone here fires as soon as the write has been
                // started, before the backup zip exists.
                writeUnloadFile(dos.getKVSet());
                notifyBackupDone();
            }

            public long getTimeoutMillis()
            {
                return 1000000L;  // enough time to complete backup file
            }
            
            public String toString()
            {
                return "Unload";
            }
        }       
        
        Unloader un = new Unloader(new UnloadDoneEvent());   
        un.unloadData();
    }
    
    //--------------------------------------------------------------  
    // Called when the unload has finished
    
    protected void notifyBackupDone()
    {
        dos = null;
    }
    
    //--------------------------------------------------------------  
    
    private void writeUnloadFile(KVSet kvs)
    {
        class Done extends KVWriter.DoneEvent  // runs on server thread
        {
            public void dispatch()
            {
                // A successful unload write leads to pruning unload files and zipping; a failure
                // ends the backup with the exception text and no zip is attempted.
                if(getException() == null){
                    deleteOldest(getUnloadDir(), cMaxUnloadFiles, "unload-");
                    reportStatus(Text.get("T.Writing backup file..."), "", 0);
                    writeBackupFile();                             
                }
                else{
                    reportDone("", 
                        Text.format("T.Error creating unload text file: %1", getException().getMessage()));
                }                               
            }
            
            public String toString()
            {
                return "Write Unload Done";  
            }
        }
        
        // The whole KVSet is wrapped in a single "Data" entry and written to
        // unload-<timestamp>.txt in the unload directory.
        KVWriter w = new KVWriter(s, makeFileName(getUnloadDir(), "unload", ".txt"), new KV("Data", kvs, 1), new Done());
        reportStatus(Text.get("T.Writing unload text file..."), "", 0);
        w.start();
    }
    
    //---------------------------------------------------------------------------

    private void writeBackupFile()
    {
        // Zipping goes to the .tmp name first, so a .zip in the backup directory appears only
        // after BackupDoneEvent renames a complete archive.
        final String sTmpFileName = makeFileName(getBackupDir(), "backup", ".tmp");  // contains the zip file
        final String sZipFileName = makeFileName(getBackupDir(), "backup", ".zip"); 
        
        makeBackupDir();    
        
        // Zipping runs on its own thread so the server queue keeps dispatching; its result,
        // including any exception from Zipper, is handed back by posting BackupDoneEvent.
        Thread th = new Thread("ZipThread")
        {
            public void run()
            {
                // Gathered after the unload text file has been written, so the list includes that
                // new file through the "unload*.txt" pattern.
                StringSet ssFileNames = getFilesToZip();    
                Zipper z = new Zipper(ssFileNames, sTmpFileName, s.getSystemInfo().getSyvarioDrive()+"/");   
                z.zip();   
                s.post(new BackupDoneEvent(BackupMan.this, z.getException(), sTmpFileName, sZipFileName));
            }
        };
        th.start();
    }
    
    //---------------------------------------------------------------------------
    
    private class Unloader
    {
        private Q.Event evDone;
        
        public Unloader(Q.Event evDone)
        {
            this.evDone = evDone;
        }
        
        public void unloadData()
        { 
            s.post(new UnloadEvent(evDone));
        }
        
        /**
         * Steps through iaEntityTypes one per dispatch: with iState 0 to 5 each dispatch unloads
         * one type into dos and passes this same event to the loader, and the seventh dispatch,
         * with iState equal to the array length of 6, calls removeActive and posts the done event.
         * addActive runs only on the first dispatch, so the pair brackets the whole run rather
         * than each type.
         */
        private class UnloadEvent extends Q.Event
        {
            private Q.Event evDone;
            private int iState;
            
            public UnloadEvent(Q.Event evDone)
            {
                this.evDone = evDone;
            }
            
            public void log()
            {
            }
            
            public void dispatch()
            {
                if(iState == 0){
                    s.getReaper().addActive();
                }
                
                if(iState == iaEntityTypes.length){
                    s.getReaper().removeActive();
                    s.post(evDone);
                }
                else{
                    getLoader(iaEntityTypes[iState]).unload(dos, saEntityKeys[iState], this);
                    iState++;
                }
            }
            
            public String toString()
            {
                return "Unload";
            }
        }
    }
    
    //--------------------------------------------------------------  

    private void makeBackupDir()
    {
        File fDir = new File(getBackupDir());
        if(fDir.isDirectory()){
            return;
        }
        
        if(fDir.mkdir() == false){
            DebugX.fail("Could not create backup directory " + sDir);
        }
    }
    
    //--------------------------------------------------------------  
    
    private String getUnloadDir()
    {
        return s.getSystemInfo().getUnloadDir();
    }
    
    //---------------------------------------------------------------------------

    private static String makeFileName(String sDir, String sRoot, String sExt)
    {
        // For example, directory d and root "backup" give d/backup-jan05-1430.zip in an English
        // locale; the month text follows the default locale and is lower-cased.
        return sDir + "/" + sRoot + "-" + getTimeStamp() + sExt;
    }

    //---------------------------------------------------------------------------

    private static String getTimeStamp()
    {
        SimpleDateFormat df = new SimpleDateFormat("MMMdd-HHmm");
        return df.format(new Date()).toLowerCase();
    }
    
    //--------------------------------------------------------------  

    static void deleteOldest(String sDir, final int cMaxFiles, String sPrefix)
    {
        File fDir = new File(sDir);

        class Filter implements FileFilter
        {
            public boolean accept(File f)
            {
                // Only consider files starting with prefix.
                return f.isFile() && f.getName().startsWith(sPrefix);
            }
        }

        File[] fa = fDir.listFiles(new Filter());
        
        // Nothing is deleted when the directory can't be listed or holds no more than cMaxFiles
        // matching files.
        if(fa == null || fa.length <= cMaxFiles){
            return;
        }
        
        sort(fa);

        // With files sorted oldest first, the first length minus cMaxFiles are removed; for
        // example, 5 matching files and cMaxFiles 3 delete the two oldest. A failed delete is only
        // logged.
        for(int i = 0; i < fa.length - cMaxFiles; i++){
            if(fa[i].delete() == false){
            	log.warn("WARNING - Could not delete file " + fa[i].getPath());
            }
        }        
    }
    
    //---------------------------------------------------------------------------

    private static void sort(File[] fa)
    {
        Object[] oa = new Object[fa.length];   // oldest first

        for(int i = 0; i < fa.length; i++){
            oa[i] = fa[i];
        }

        class FileComparator implements Comparator
        {
            public int compare(Object oA, Object oB)
            {
                long iLastModA = ((File)oA).lastModified();
                long iLastModB = ((File)oB).lastModified();

                return iLastModA < iLastModB ? -1 :
                       iLastModA > iLastModB ?  1 :
                                                0;
            }

            public boolean equals(Object oC)
            {
                return oC == this;  // OK since trivial
            }
        }   

        QuickSort qs = new QuickSort(oa, new FileComparator());
        qs.sort();

        for(int i = 0; i < fa.length; i++){
            fa[i] = (File)oa[i];
        }
    }  
    
    //---------------------------------------------------------------------------  

    private static class BlockingBackupMan extends BackupMan
    {
        public BlockingBackupMan(int iSession)
        {
            super(iSession);
        }
        
        /**
         * Holds this object's monitor from starting the chain until wait releases it, so
         * notifyBackupDone, also synchronized, cannot call notify before this thread is waiting.
         */
        public synchronized void backup()  // synchronized to prevent "notify" race condition
        {
            super.backup();
            
            try{
                wait();  // until notifyBackupDone() called
            }
            catch(Exception e){
                Debug.fail(e);
            }
        }
        
        protected synchronized void notifyBackupDone()  // synchronized to prevent notify race condition
        {
            super.notifyBackupDone();
            // Wakes the thread blocked in backup(); this happens when UnloadDoneEvent dispatches,
            // after the unload text write has been started.
            notify();
        }
    }
}
