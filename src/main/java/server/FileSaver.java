/*
 * Backs up files before an update so the change can be committed or rolled back. For each name,
 * save either moves the existing file to a "save-" copy in the temp directory and records it in
 * ssOld, or records it in ssNew if the file does not exist yet. commit moves each file's
 * temp-directory version into place and deletes its backup. restore deletes the temp versions and
 * moves the backups back. A static lock set, shared by every saver, stops two savers from claiming
 * the same file. The expected order is save for each file, then commit or restore.
 */
package server;

import com.syvario.voice.server.prompt.FilePrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

///////////////////////////////////////////////////////////////////////////////

public class FileSaver
{
   private static final Logger log = LoggerFactory.getLogger(FileSaver.class);
   
   /**
    * Static, so it is shared by all FileSaver instances; every access synchronizes on the set
    * itself.
    */
   private static StringSet ssLocked = new StringSet();
   
   /**
    * Names that existed and were backed up; ssNew holds names that had no file when saved.
    */
   private StringSet ssOld = new StringSet();
   private StringSet ssNew = new StringSet();
   
   private String sTempDir; 
   
   public FileSaver(Server s)
   {
      sTempDir = s.getSystemInfo().getTempDir();
   }
   
   public synchronized boolean save(String sFileName)
   {  
      // A name this saver already recorded succeeds again without re-locking or re-backing up.
      if (ssOld.contains(sFileName) || ssNew.contains(sFileName))
         return true;
         
      synchronized (ssLocked)
      {
      // A locked name whose file no longer exists is treated as a stale lock: the lock and any
      // leftover save copy are removed before checking again.
      if (ssLocked.contains(sFileName) && !Util.fileExists(sFileName))
      {
         ssLocked.remove(sFileName);
         log.info("Warning: Removing runaway file lock for FileName:" + sFileName);

         if (Util.fileExists(getSaveName(sFileName)))
         {
            Util.fileDelete(getSaveName(sFileName));
            log.info("Warning: Removing runaway file FileName:" + getSaveName(sFileName));    
         }  
      }
      
      // Another saver holds the file. Everything this saver has recorded so far is rolled back and
      // released, and the call fails.
      if (ssLocked.contains(sFileName))
      {
         restore();
         return false;
      }
      
      if (Util.fileExists(sFileName))
      {     
         // If the move to the save name fails, any partial save copy is deleted and all earlier
         // saves are rolled back.
         if (!Util.fileRename(getSaveName(sFileName), sFileName))
         {
            if (Util.fileExists(getSaveName(sFileName)))
            {
               Util.fileDelete(getSaveName(sFileName));
               log.warn("Warning: Removing runaway file lock for FileName:" + getSaveName(sFileName));
            }
            
            restore();
            return false;
         }
             
         ssOld.add(sFileName);
      }
      else
         ssNew.add(sFileName);
      
      // The lock stays held until commit or restore releases it.
      ssLocked.add(sFileName);
      }
   
      return true;
   }
         
   public synchronized void commit()
   {
      int i;
      
      // Old files: drop the backup, then move the temp-directory version into the real location.
      for (i = 0; i < ssOld.size(); i++)
      {
         String sOld = ssOld.elementAt(i); 
                          
         Util.fileDelete(getSaveName(sOld));
         Util.fileRename(sOld, getTempName(sOld));
      } 
   
      // New files have no backup; only the temp version is moved into place.
      for (i = 0; i < ssNew.size(); i++)
      {
         String sNew = ssNew.elementAt(i);
         
         Util.fileRename(sNew, getTempName(sNew));
      }
    
      synchronized (ssLocked)
      {
      // Locks are released, but ssOld and ssNew are not cleared.
      ssLocked.remove(ssOld);
      ssLocked.remove(ssNew);
      }
   }
   
   public synchronized void commit(Server s, String sName)
   {
      // The cluster is told about the update before and after the files move.
      s.getClusterMan().notifyPreUpdate(sName);
      commit();
      s.getClusterMan().notifyUpdateFiles(sName);
   }
               
   public synchronized void restore()
   {
      int i;
      
      for (i = 0; i < ssOld.size(); i++)
      {
         String sOld = ssOld.elementAt(i);  
                     
         // Discards the temp version and moves the backup back to its original name.
         Util.fileDelete(getTempName(sOld));
         Util.fileRename(sOld, getSaveName(sOld));
      }
      
      for (i = 0; i < ssNew.size(); i++)     
         Util.fileDelete(getTempName(ssNew.elementAt(i)));
   
      synchronized (ssLocked)
      {
      ssLocked.remove(ssOld);
      ssLocked.remove(ssNew);
      }
   }
   
   /**
    * Unlike restore, this also forgets the recorded names, so the saver can start a new round.
    */
   public synchronized void restoreAndClear()
   {
      restore();
      ssOld.empty();
      ssNew.empty();
   }
           
   public String getTempName(String sFileName)
   {
      // Only the last path segment is kept. For example, "a/b/x.wav" with temp dir "/tmp" becomes
      // "/tmp/x.wav".
      String sRootExt = new File(sFileName).getName();
        
      return sTempDir + "/" + sRootExt;
   } 
   
   public Prompt getTempPrompt(String sFileName)
   {
      String sRoot = Util.fileRootName(sFileName);
       
      return new FilePrompt(sRoot);     
   }
   
   private String getSaveName(String sFileName)
   {
      String sRootExt = new File(sFileName).getName();
        
      // For example, "a/b/x.wav" with temp dir "/tmp" becomes "/tmp/save-x.wav".
      return sTempDir + "/save-" + sRootExt;
   }
}

///////////////////////////////////////////////////////////////////////////////
