/*
 * Watches free space on the data drive and the JVM's remaining memory, and shuts the server down
 * when either runs too low. start reads the limits from the server config and posts a
 * CheckSpaceEvent. Each dispatch takes the readings, runs the stop checks, then the warning
 * checks, and reposts the same event after the check interval. All limits are in whole megabytes
 * and all intervals in seconds.
 */
package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

public class DiskSpaceChecker {
	/**
	 * 5 * 60 = 300 seconds between checks.
	 */
	public static final int cDefaultCheckInterval = 5 * 60;						// sec
	public static final int cDefaultWarningInterval = 5 * 60 * 60;				// sec
	/**
	 * Free-space limit below which a warning is raised; it is compared against megabytes, so 3000
	 * means about 3 GB.
	 */
	public static final int cDefaultDiskWarningThreshold =
	    3000;						// MB == 3GB
	public static final int cDefaultDiskStopThreshold = 1500;					// MB == 1.5GB
	public static final int cDefaultMemWarningThreshold = 50;					// MB
	public static final int cDefaultMemStopThreshold = 25;						// MB

	private static final Logger log = LoggerFactory.getLogger(DiskSpaceChecker.class);

	/**
	 * Server that supplies config, mail, stream and shutdown, and that queues the check events.
	 */
	private Server s;
	private String sDrive;															// data drive
	/**
	 * Config-loaded limits; they stay unset until start runs, so checks must not be posted before
	 * that.
	 */
	private int cCheckInterval; 
	private int cWarningInterval;
	private int cDiskWarningThreshold;
	private int cDiskStopThreshold;
	private int cMemWarningThreshold;
	private int cMemStopThreshold;
	
	public DiskSpaceChecker(Server s) {
		this.s = s;
	}
	
	/**
	 * Must be called once before any check; it loads every limit and then posts the first check.
	 */
	public void start() {
		ServerConfig sc = s.getConfig();
		sDrive = ServerConfig.getSyvarioDataDrive();
		cCheckInterval = sc.getDiskSpaceCheckInterval();
		cWarningInterval = sc.getDiskSpaceWarningInterval();
		cDiskWarningThreshold = sc.getDiskSpaceWarningThreshold();
		cDiskStopThreshold = sc.getDiskSpaceStopThreshold();
		cMemWarningThreshold = sc.getMemoryWarningThreshold();
		cMemStopThreshold = sc.getMemoryStopThreshold();

		s.post(new CheckSpaceEvent());
	}
	
	/**
	 * Event that reposts itself, so one instance drives every later check.
	 */
	private class CheckSpaceEvent extends Q.Event {
		public void log() {
			
		}
		
		public void dispatch() {
			Runtime rt = Runtime.getRuntime();

			// Shifting right by 20 divides by 1,048,576 and truncates to whole MB; for example,
			// 1,610,612,736 bytes becomes 1536.
			long iFreeSpace = Util.fileFreeDiskSpace(sDrive) >> 20;		// MB
			long iTotalMem = rt.totalMemory() >> 20;					// MB
			long iFreeMem = rt.freeMemory() >> 20;						// MB
			long iMaxMem = rt.maxMemory() >> 20;						// MB
			long iUsedMem = iTotalMem - iFreeMem;						// MB - from JVM point of view
			// Example: max 1024, total 512, free 100 gives used 412, so remaining is 612.
			long iRemainingMem = iMaxMem - iUsedMem;				// MB - still obtainable up to the JVM maximum

			log.info("Checking disk space and memory. " +
			    "FreeDisk=" + iFreeSpace + "MB " +
			    "(MinDiskNeeded=" + cDiskStopThreshold + "MB)." +
			    "  MemUsed=" + iUsedMem + "MB " +
			    "(MemAvailFromOS=" + iMaxMem + "MB" +
			    " MemAllocedFromOS= " + iTotalMem +"MB).");
			
			// Stop checks run before warning checks, and the next check is still posted
			// afterwards.
			checkStopThreshold(iFreeSpace, iRemainingMem);
			checkWarningThreshold(iFreeSpace, iRemainingMem);
			// The long multiply converts seconds to milliseconds without int overflow.
			s.post(cCheckInterval * 1000L, this);
		}

		/**
		 * Disk and memory are tested independently, so one pass can log, alert and request
		 * shutdown for both.
		 */
		private void checkStopThreshold(long iFreeSpace, long iRemainingMem) {
		    // Server has little disk space.  Shut down before the disk gets full.
			if (iFreeSpace < cDiskStopThreshold) {
			    log.info(getDiskStopMessage());
			    s.getMailMan().sendAlert(getDiskStopMessage());
			    s.getServerStream().setErrorMessage(getDiskStopMessage());
			    s.shutDown("Low DiskSpace", Server.ecNormal, Server.rcDiskSpace);
            }

		    // Server has little memory.  Restart the Server.
			if (iRemainingMem < cMemStopThreshold) {
			    log.info(getMemStopMessage());
			    s.getMailMan().sendAlert(getMemStopMessage());
			    s.shutDown("Low Memory", Server.ecRestart, Server.rcMemory);
			}
		}
		
		private void checkWarningThreshold(long iFreeSpace, long iRemainingMem) {
			// Either low reading is logged, but mail goes out only for low disk; cWarningInterval
			// is passed along with that mail.
			if (iFreeSpace < cDiskWarningThreshold || iRemainingMem < cMemWarningThreshold) {
				log.info(getWarningMessage(iFreeSpace));
				if (iFreeSpace < cDiskWarningThreshold) {
					s.getMailMan().sendWarning(getWarningMessage(iFreeSpace), "low disk space or memory", cWarningInterval);
				}
			}
		}

		private String getWarningMessage(long iFreeSpace) {
			// When disk and memory are both low, the disk message wins.
			if (iFreeSpace < cDiskWarningThreshold)
				return getDiskWarningMessage();
			else
				return getMemWarningMessage();
		}

		private String getDiskWarningMessage() {
			return Text.format("T.WARNING: LOW DISK SPACE." +
			    " Free space on data drive %1 is below %2 MB.",
                sDrive,
			    new Integer(cDiskWarningThreshold));
		}
		
		private String getMemWarningMessage() {
			return Text.format("T.WARNING: LOW MEMORY." +
			    " Java memory in main server process is below %1 MB.",
                new Integer(cMemWarningThreshold));
		}

		private String getDiskStopMessage() {
			return Text.format("T.WARNING: STOPPING SYVARIO SERVER."+
			    " Free space on data drive %1 is below %2 MB.",
                sDrive,
			    new Integer(cDiskStopThreshold));
		}
		
		private String getMemStopMessage() {
			return Text.format("T.WARNING: RESTARTING SYVARIO SERVER." +
			    " Java memory in main server process is below %1 MB.",
                new Integer(cMemStopThreshold));
		}
	}
}
