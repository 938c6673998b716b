/*
 * Finishes a backup on the server's event queue once the zip thread posts its outcome. A null
 * exception means the zip succeeded, so old backups are pruned and the temporary file is renamed
 * into place. Otherwise the exception's message is reported as the backup's error.
 */
package server;

import java.io.File;

class BackupDoneEvent extends Q.Event
{
    final String sTmpFileName;
    final String sZipFileName;
    final BackupMan backupMan;
    
    private Exception e;
    
    public BackupDoneEvent(BackupMan backupMan, Exception e, String sTmpFileName, String sZipFileName)
    {
        this.backupMan = backupMan;
        this.sTmpFileName = sTmpFileName;
        this.sZipFileName = sZipFileName;
        this.e = e;
    }
    
    public void log()
    {
    }

    public void dispatch()
    {
        if(e == null){
            // The new .tmp file also starts with "backup-" and, being the newest, sorts last, so
            // it survives pruning and counts toward cMaxFiles before it becomes the .zip.
            BackupMan.deleteOldest(backupMan.getBackupDir(), BackupRestoreMan.s.getSystemInfo().bi.cMaxFiles, "backup-");
            
            File file = new File(sTmpFileName);
            if(file.renameTo(new File(sZipFileName))){
                backupMan.reportDone(Text.get("T.Backup file written"), "");  
            }
            else{
                backupMan.reportDone(Text.get("T.Writing backup file..."), 
                        Text.get("T.Error renaming backup file: ") + sZipFileName);  
            }
        }
        else{
            backupMan.reportDone(Text.get("T.Writing backup file..."), 
                    Text.get("T.Error writing backup file: ") + e.getMessage());             
        }
    }
    
    public String toString()
    {
        return "Backup Done";
    }
}
