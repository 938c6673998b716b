/*
 * Schedules backups on the server queue at the configured local time of day, repeating every
 * cFrequency days. Each start() stamps its event with the target time, so events from an earlier
 * start() are ignored.
 */
package server;

import java.util.Calendar;

class BackupScheduler
{

    private static final long cMillisPerDay = 86400000;
    
    private Server s;
    private SystemInfo.BackupInfo bi;
    private long iNextBackup;
    private long iZoneOffsetMillis;
    
    public BackupScheduler(Server s)
    {
        this.s = s;
        this.bi = s.getSystemInfo().bi;
        this.iZoneOffsetMillis = getTimeZoneOffset();
    }
    
    public void updateSystemInfo()
    {
        this.bi = s.getSystemInfo().bi;
        start();
    }
    
    private static long getTimeZoneOffset()
    {
        Calendar c = Calendar.getInstance();
        return (long) (c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET));
    }

    private long getLocalTime()
    {
        // Milliseconds since local midnight, using the zone and daylight offsets taken once in the
        // constructor.
        return (System.currentTimeMillis() + iZoneOffsetMillis) % cMillisPerDay;
    }
    
    public void start()
    {
        if(bi.bEnabled){
            // For example, iTime 7,200,000 (02:00) at local time 10,800,000 (03:00) gives
            // -3,600,000, so 86,400,000 is added and the next run is 82,800,000 ms (23 hours)
            // away.
            long cWait = bi.iTime - getLocalTime();
            if(cWait < 0){
                cWait += cMillisPerDay;  // scheduled time already passed today
            }
            
            iNextBackup = System.currentTimeMillis() + cWait;
            
            class BackupEvent extends Q.Event
            {
                private long iTime;
                
                public BackupEvent(long iTime)
                {
                    this.iTime = iTime;
                }

                public void log()
                {
                }

                public void dispatch()
                {
                    if(bi.bEnabled && iNextBackup == iTime){  // ignore events superseded by a later start()
                        // The next event is posted before the backup starts and advances from the
                        // scheduled time rather than from now, so with cFrequency 1 the time of
                        // day holds steady.
                        iNextBackup += bi.cFrequency * cMillisPerDay;
                        long cWait = iNextBackup - System.currentTimeMillis();
                        s.post(cWait, new BackupEvent(iNextBackup));
                        BackupMan.backup(0);
                    }
                }
                
                public String toString()
                {
                    return "Scheduled Backup";
                }
            }
            
            s.post(cWait, new BackupEvent(iNextBackup));
        }
    }
}
