/*
 * Boots and runs the server process: main installs a default uncaught-exception handler and builds
 * a Server, and each constructor runs init, createManagers and startServices in that order. Every
 * manager gets this Server and reaches the others through its getters. Events flow through post
 * into the ServerQ dispatcher, or into the TimerQ scheduler when a delay is given. Shutdown goes
 * from shutDown, through a final queued event that reaps users, to exit, which flushes the DB,
 * closes speech ports with a timeout, saves logs and calls System.exit. The class also logs JVM
 * garbage collections and memory usage through the standard management beans.
 */
package server;

import com.sun.management.GarbageCollectionNotificationInfo;
import com.syvario.common.api.ISyvarioLocalizationVersion;
import com.syvario.evs.voice.client.api.EVSServiceFactory;
import com.syvario.evs.voice.client.api.IEVSService;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.speech.api.ISpeechPortService;
import com.syvario.voice.speech.api.SpeechPortServiceFactory;

import java.lang.management.GarbageCollectorMXBean;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryMXBean;
import java.lang.management.MemoryPoolMXBean;
import java.lang.management.MemoryUsage;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.management.Notification;
import javax.management.NotificationEmitter;
import javax.management.NotificationListener;
import javax.management.openmbean.CompositeData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import updater.Updater;

import util.Util;

public class Server
	{
	private static final Logger log = LoggerFactory.getLogger(Server.class);
	// Exit codes passed to System.exit when the server exits.
	public static final int ecNormal		 = 0;
	public static final int ecRestart		 = 1;
	public static final int ecStop			 = 2;
	public static final int ecSoftRestart = 3;
	public static final int ecFastRestart = 4;

	/**
	 * Entries follow the ec constants by index, so saExitCode[ecSoftRestart] is "SoftRestart".
	 */
	public static final String[] saExitCode = { "Normal", "Restart", "Stop", "SoftRestart", "FastRestart" };

	// ShutDown reason codes
	public static final int rcControlPanelShutdown = 0;
	public static final int rcControlPanelStop		= 1;
	public static final int rcControlPanelRestart	= 2;
	public static final int rcLauncher				= 3;
	public static final int rcAdminConsole			= 4;
	public static final int rcEmpty					= 5;
	public static final int rcRestore				= 6;
	public static final int rcKeyboard				= 7;
	public static final int rcFail					= 8;
	public static final int rcDiskSpace				= 9;
	public static final int rcMemory				= 10;
	public static final int rcSplitBrain			= 11;
	public static final int rcDBFailure				= 12;
	public static final int rcLicenseChange			= 13;

	/**
	 * Indexed by the rc constants, so saShutDownReasons[rcMemory] (10) is "Low memory"; the array
	 * has 14 entries, matching codes 0 to 13.
	 */
	public static final String[] saShutDownReasons = { "Control Panel Exit", "Control Panel Stop Button", "Control Panel Failover",
		   "Launcher", "Admin Console", "Empty Operation", "Restore Operation", "Keyboard", "Fail", "Low disk space", "Low memory",
		   "Split brain", "DB Failure", "Licensing Change" };
   // Heartbeat Rate
   public static final long msHeartRate	  = 10000;	// send a heartbeat every 10 seconds
   /**
    * Delay after which checkHeartbeatTest posts its Hang event.
    */
   public static final long msHeartFailure = 30000;		// 30 seconds
	/**
	 * Shared pool handed out by getExecutor; exit calls shutdown on it just before System.exit,
	 * which does not wait for running tasks.
	 */
	private ExecutorService executor = Executors.newCachedThreadPool();
	private ServerConfig sc;
	private LocaleMan lom;
	private DB db;
	private SystemInfoMan sim;
	private ServerQ q;
	private TimerQ tq;
	private NameInfoMan nim;
	private ISpeechPortService spm;
	private TCPGenieMan tgm;
	private RefMan rm;
	private UserMan um;
	private Reaper re;
	private GroupMan gm;
	private LocationMan lm;
	private DeviceMan dm;
	private SiteMan sm;
	private MailMan mm;
	private Sweeper sw;
	private PhoneMan pm;
	private PhoneClientMan pcm;
	private RSIPMan rsm;
	private ServerStream cs;
	private Updater up;
	private LicenseMan lim;
	private TMonitor tm;
	private KeyboardMan km;
	private BackupScheduler bs;
	private EnrollmentMan em;
	private VMIMan vm;
	private GrammarMan grm;
	private ClusterMan clm;
	private DiskSpaceChecker dsc;
	private AutoLogoutMan alm;
	private DynamicPhoneMan dpm;
	private DictMan dim;
	private AudioRecorder ar;
	private NotesMan nm;
	private FamilyNotesMan fnm;
	private AuthenticationMan am;
	private ApplicationDataMan adm;
	private EntityPhoneNumberMan epm;
	private ApplicationEventMan aem;
	private AlertMan alem;
	private VMPPageMan pam;
	private ADMan adcm;
	private CommonMessageMan cmm;
	/**
	 * Set only by ready(), near the end of startServices, so isReady stays false while services
	 * are still starting.
	 */
	private boolean bReady;
	/**
	 * Set once by exiting(); exit checks it so a second call does nothing.
	 */
	private boolean bExiting;
	private PresenceMan prm;
	private QOSPortMan qpm;
	private IEVSService evs;
	/**
	 * Stays 0 until startServices runs, which is what isStarted tests; it is also the base for
	 * getUpTimeString.
	 */
	private long iServerStartTime;


	public static void main(String[] saArgs)
	{
		// Covers every thread that has no handler of its own.
		Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
			@Override
			public void uncaughtException(Thread t, Throwable e) {
			// After OutOfMemoryError nothing else is attempted.
			if (e instanceof OutOfMemoryError) {
			// Exit immediately on out-of-memory
				System.exit(ecRestart);
			} else {
				Debug.fail("Uncaught Exception: ", e);
			}
		}
		});
		new Server(saArgs);
	}

	/**
	 * Static subsystems are initialised before any manager exists, and all managers are built
	 * before any is started. A manager's start can therefore reach any other manager, but a
	 * constructor in createManagers sees null for managers created after it.
	 */
	protected void start() {
		init();
		createManagers();
		startServices();
	}

	/**
	 * Lets a caller supply a prepared config; like the public constructor, it creates the
	 * LocaleMan before start so getLocaleMan works during startup.
	 */
	protected Server(ServerConfig sc) {
		this.sc = sc;
		lom = new LocaleMan();
		start();
	}

	public Server(String[] saArgs) {
		sc = new ServerConfig(saArgs);
		lom = new LocaleMan();
		start();
	}

	protected void init() {
		NetworkMan.init();
		Debug.init(this);
		Log.init(this);
		ReportLog.init(this);
		Text.init(this);
		Util.init();
		CallMan.init(sc);
		Prompt.init(sc);
		Grammar.init(this);
		DeptCallMan.init(this);
		MessageMan.init(this);
		BadgeSignal.init(this);
		SignalMan.init(this);
		BroadcastCall.init(sc);
		ChatCall.init(sc);
		CMState.init(sc);
		UserMan.init();
		BackupRestoreMan.init(this);
		TelephonyInfo.init(sc);
		DeviceInfo.init(sc);
		ServerSSLContext.init(this);
		VReminderMan.init(this);
		// Registers one GC listener per collector bean, so each collection is written to the
		// server log.
		initGCLogNotifications(new ServerGCLogNotificationListenerFactory());
	}

	protected void createManagers() {
		// The queue is created first because TimerQ wraps it and the manager constructors may post
		// to it.
		q = new ServerQ(this);
		db = new MySQLDB(this);
		sim = new SystemInfoMan(this);
		tq = new TimerQ(q);
		// LicenseMan is a shared instance from getInstance, so init must attach it to this server
		// before it is used.
		lim = LicenseMan.getInstance();
		lim.init(this);
		tm = new TMonitor(this);
		sm = new SiteMan(this);
		nim = new NameInfoMan(this);
		// The speech port and EVS services come from factories, not constructors taking this; the
		// speech service is linked to the server later through register in startServices.
		spm = SpeechPortServiceFactory.getSpeechPortService();
		tgm = new TCPGenieMan(this);
		rm = new RefMan(this);
		gm = new GroupMan(this);
		um = new UserMan(this);
		lm = new LocationMan(this);
		dm = new DeviceMan(this);
		re = new Reaper(this);
		mm = new MailMan(this);
		sw = new Sweeper(this);
		pm = new PhoneMan(this);
		pcm = new PhoneClientMan(this);
		rsm = new RSIPMan(this);
		clm = new ClusterMan(this);
		am = new AuthenticationMan(this);
		aem = new ApplicationEventMan(this);
		prm = new PresenceMan(this);
		adcm = new ADMan(this);
		cs = new ServerStream(this);
		up = new Updater(this);
		km = new KeyboardMan(this);
		bs = new BackupScheduler(this);
		em = new EnrollmentMan(this);
		vm = new VMIMan(this);
		grm = new GrammarMan(this);
		dsc = new DiskSpaceChecker(this);
		alm = new AutoLogoutMan(this);
		dpm = new DynamicPhoneMan(this);
		dim = new DictMan(this);
		ar = new AudioRecorder(this);
		nm = new NotesMan(this);
		fnm = new FamilyNotesMan(this);
		adm = new ApplicationDataMan(this);
		epm = new EntityPhoneNumberMan(this);
		alem = new AlertMan(this);
		cmm = new CommonMessageMan(this);
		pam = new VMPPageMan(this);
		qpm = new QOSPortMan(this);
		evs = EVSServiceFactory.getEVSService();
	}

	/**
	* Starts up all of the other Server processes.
	*/
	protected void startServices() {
		// Recorded first so isStarted is already true and uptime counts from here while the
		// remaining services start.
		iServerStartTime = System.currentTimeMillis();
		// getSystemInfo goes through sim, so this needs createManagers to have run.
		log.info("Starting Syvario Server " + getVersionString() + " " + getSystemInfo().sCompany + " [" + NetworkMan.getHostName() + "]");
		ISyvarioLocalizationVersion version = LocaleMan.getLocalizationPackVersion();
		if ( version != null ) {
			log.info(version.getProductString()+" Version " +version.getAnnotatedVersionString()+" [Build "+ version.getBuild()+"].");
		}
		ReportLog.audit(sc.getLogin(), "Start");
		Util.fileCreateDir(getSystemInfo().getTempDir());
		// Now all of the managers are created, start the monitor, the server queue, then the timer queue.

		tm.start();      // Start the timer/performance monitor.
		// ServerQ.run registers itself with the TMonitor, so the monitor must already be running.
		q.start();     // Start the event dispatcher thread(s).
		tq.start();     // Start the event timer/scheduler thread.

		// The client context must be registered before spm.start.
		spm.register(new SpeechPortServiceClientContext(this));
		spm.start();
		tgm.start();
		qpm.start();
		cs.start();
		LocalRestoreMan.start();
		BadgeSignalMan.start();
		MessageMan.start();
		ar.start();
		nm.start();
		fnm.start();
		adm.start();

		db.start();
		clm.start();
		BackupMan.start();
		ReportLog.start();
		re.start();
		pm.start();
		pcm.start();
		rsm.start();
		sw.start();
		mm.start();
		up.start();
		bs.start();
		vm.start();
		lim.start();
		dim.start();
		dsc.start();
		adcm.start();
		prm.start();
		evs.start();
		VReminderMan.start();
		// Everything started after this line (heartbeat, auto logout, keyboard) runs with isReady
		// already true.
		ready();
		ReportLog.log("Server", 0, null, "Version,"+getVersionString()+","+NetworkMan.getHostName());

		startHeartbeat();
		cs.serverStarted();
		alm.start();
		clm.checkFailoverAlert();
		checkHeartbeatTest();
		checkSweepTest();
		checkSerialNoTest();
		km.start();	// put this last
	}

	public boolean isStarted()	{
		// Becomes true as soon as startServices begins, not when the server is ready.
		return iServerStartTime!=0;
	}

	public String getUpTimeString() {
		return Util.getUpTimeString(iServerStartTime);
	}

	public String getVersionString() {
		return "Version "+Version.getAnnotatedVersionString()+" Build "+Version.getBuild();
	}

	public boolean isReady() {
		return bReady;
	}

	private void ready() {
		log.info("Ready");
		bReady = true;
	}

	public boolean isExiting() {
		return bExiting;
	}

	private void exiting() {
		log.info("Exiting");
		bExiting = true;
	}

	public ExecutorService getExecutor() { return executor; }
	public IEVSService getEVSService() {
		return evs;
	}

	public ServerConfig getConfig() {
		return sc;
	}

	public LocaleMan getLocaleMan() {
		return lom;
	}

	public  DB getDB()               { return db; }
	public  SystemInfoMan getSystemInfoMan() { return sim; }
	/**
	 * Asks sim on every call rather than keeping a copy.
	 */
	public  SystemInfo getSystemInfo() { return sim.getSystemInfo(); }
	public  ISpeechPortService getSpeechPortMan() { return spm; }
	public  Updater getUpdater()     { return up; }
	public  BackupScheduler getBackupScheduler()     { return bs; }
	public  VMIMan getVMIMan()       { return vm; }
	public  GrammarMan getGrammarMan() { return grm; }
	public  DynamicPhoneMan getDynamicPhoneMan() { return dpm; }
	public	DictMan getDictMan()	{ return dim; }
	public	AudioRecorder getAudioRecorder()	{ return ar; }
	public  AutoLogoutMan getAutoLogoutMan()     { return alm; }

	public      void removeTimer(Q.Event ev) { tq.removeTimer(ev); }
	public  boolean isSqlDB()         { return sc.isSqlDB(); }
	public  TMonitor getTMonitor()    { return tm; }
	public  boolean isDemo()          { return sc.isDemo(); }
	public  boolean isDemo2()         { return sc.isDemo2(); }
	public  boolean areHints()        { return sc.areHints(); }
	public  ServerQ getQ()            { return q; }
	public  TimerQ  getTQ()           { return tq; }
	public  void    post(Q.Event ev) { q.post(ev); } // Place event in the server queue.
	/**
	 * The delay is in milliseconds; the heartbeat, for example, posts with 10000.
	 */
	public  void    post(long cMillis, Q.Event ev) { tq.addTimer(cMillis, ev); };    // Add a timer to the event-timer queue.

	public      RefMan getRefMan()      { return rm; }

	public      EntityPhoneNumberMan getEntityPhoneNumberMan() { return epm; }

	public      UserMan getUserMan()    { return um; }
	public      Reaper getReaper() { return re; }
	public      GroupMan getGroupMan()  { return gm; }
	public      LocationMan getLocationMan() { return lm; }
	public      SiteMan getSiteMan() {  return sm; };
	public      DeviceMan getDeviceMan() { return dm; }
	public      NameInfoMan getNameInfoMan() { return nim; }
	public 		ClusterMan getClusterMan() {return clm;}
	public      MailMan getMailMan() { return mm; }
	public      Sweeper getSweeper() { return sw; }
	public      PhoneMan getPhoneMan() { return pm; }
	public 		RSIPMan getRSIPMan() { return rsm; }
	public      PhoneClientMan getPhoneClientMan() { return pcm; }
	public      ServerStream getServerStream() { return cs; }
	public      LicenseMan getLicenseMan()	  { return lim; }
	public      EnrollmentMan getEnrollmentMan() { return em; }
	public      NotesMan getNotesMan()	{ return nm; }
	public      FamilyNotesMan getFamilyNotesMan()	{ return fnm; }
	public      AuthenticationMan getAuthenticationMan()	{ return am; }
	public		ApplicationDataMan getApplicationDataMan()	{ return adm; }
	public		ApplicationEventMan getApplicationEventMan()	{ return aem; }
	public		AlertMan getAlertMan()	{ return alem; }
	public		CommonMessageMan	getCommonMessageMan()	{ return cmm; }
	public		ADMan	getActiveDirectoryMan()	{ return adcm; }
	public		VMPPageMan getVMPPageMan()		{ return pam; }
	public 		PresenceMan getPresenceMan()		{ return prm; }
	public		QOSPortMan getQOSPortMan()		{ return qpm; }
	public 		TCPGenieMan getTCPGenieMan()	{ return tgm; }
   public void shutDown(String sLogin, int iExitCode, int iReasonCode) {
      // A shutdown already in progress is handled by exiting at once with reason rcFail; rcFail is
      // not exempt from the DB flush in exit.
      if (Debug.isInWaitLoop() )  {
         /*
         ** Already waiting out another shut down, so exit directly.
         */
         exit(iExitCode, rcFail);
      }
      else {
         log.info("Shutting down server: " + getReasonString(iReasonCode));
         evs.shutdown();
         Log.save();
         ReportLog.audit(sLogin, "Stop");
         ReportLog.save();

         // Pending events are thrown away, so the ShutDown event posted below is not held up
         // behind them.
         q.empty();  // Empty the queue of any other events.

         // Runs on the queue thread. It reaps every logged-in user, then exits with the codes
         // given to shutDown, and its empty log() keeps it out of the event log.
         class ShutDown extends Q.Event {
            public void dispatch()   {
               re.reapAll();  // Reap all logged in users before exiting.
               exit(iExitCode, iReasonCode);
            }

            @Override
            public void log() {
					        /* do nothing*/
            }
            public String toString() { return "Server ShutDown Event"; }
         }
         post(new ShutDown());
      }
   }

   public static String getReasonString(int iReasonCode) {
      // Any code outside 0 to 13 throws ArrayIndexOutOfBoundsException.
      return saShutDownReasons[iReasonCode];
   }

   public void exit(int iExitCode, int iReasonCode) {
      if (!isExiting()) {    // Do not exit twice.
         exiting();
         // For example, rcRestore, rcEmpty and rcDBFailure skip the flush, while rcMemory or
         // rcFail flush first.
         if (iReasonCode != rcEmpty && iReasonCode != rcRestore && iReasonCode != rcDBFailure) {
            db.flush();  // For restore, empty and DB failure the db is not flushed.
         }
         if (spm != null) {
            // closeAll runs on its own thread so join can bound the wait; the 3-minute default
            // (180000 ms) is passed to the config, which returns the timeout actually used.
            class CloseAllSpeechPorts extends Thread {
				// 3 mins
               public static final long cDefaultTimeoutMillis = 3 * 60 * 1000;
               public void run() {
                  spm.closeAll();
               }
            }
            CloseAllSpeechPorts t = new CloseAllSpeechPorts();
            t.start();
            try {
               // If the timeout passes, exit goes on anyway and System.exit ends the process with
               // the ports still closing.
               t.join(sc.getCloseAllSpeechPortsTimeoutMillis(CloseAllSpeechPorts.cDefaultTimeoutMillis));
            }
            catch (Exception e) {
               log.error("Error closing all speech ports: " + e.getMessage());
            }
         }
         log.info("Exiting server process");
         Log.save();
         ReportLog.save();
         executor.shutdown();
         System.exit(iExitCode);
      }
   }

   public void stop(String sMessage) {
      log.info("Stopping server: " + sMessage);
      // The licence check stops the server before the ServerStream exists.
      if (cs != null) cs.setErrorMessage(sMessage);
      // Always exits with ecNormal and records rcFail as the reason.
      exit(Server.ecNormal, rcFail);
   }

   // HEARTBEAT
   private void startHeartbeat() {
      if (sc.isHeartbeatEnabled() ) {
         class HeartbeatEvent extends Q.Event {
            public void log() {/*nop*/}
            /**
             * Each beat reposts the same event, so beats are spaced 10 seconds after the previous
             * dispatch, and the first comes 10 seconds after startup.
             */
            public void dispatch() {
               cs.sendHeartbeat();
               post(msHeartRate, this);   // every 10 seconds
            }
         }
         post(msHeartRate, new HeartbeatEvent());
      }
   }

   /*
   ** This method makes the server hang after Server.msHeartFailure. This is used
   ** to test the Control Panel's ability to restart a server that is hanging.
   */
   private void checkHeartbeatTest() {
      // The endless loop holds the single queue thread, so no later event (heartbeats included) is
      // dispatched.
      if (sc.isHeartbeatTest() ) {
         class Hang extends Q.Event {
            public void log() {/*nop*/}
            public void dispatch() {
               log.info("Hanging server for heartbeat test...");
				while(true){

				}
            }
         }
         post(msHeartFailure, new Hang());
      }
   }

   // For testing only: starts a sweep soon after Server start-up:
   private void checkSweepTest() {
      if (sc.isSweepTest() ) {
         class Sweep extends Q.Event {
            public void log() {/*nop*/}
            public void dispatch() {
               sw.sweep();
            }
         }
         // The sweep runs on the queue thread like any other event.
         post(3*1000, new Sweep());   // Will sweep after 3 secs.
      }
   }

   private void checkSerialNoTest() {
      // Zero or a negative interval turns the serial number checker off.
      if (sc.getSerialNoCheckInterval() > 0) {
         new SerialNoChecker(this).start();
      }
   }

	/**
	 * initGCLogNotifications calls get once per collector bean, so every bean gets its own
	 * listener.
	 */
	public static class ServerGCLogNotificationListenerFactory implements iGCLogNotificationListenerFactory {
		public GCLogNotificationListener get()
		{
			return new ServerGCLogNotificationListener();
		}
	}

	/**
	 * Sends each GC line to this class's log at info level.
	 */
	public static class ServerGCLogNotificationListener extends GCLogNotificationListener {
		public void log(String sLine)
		{
			log.info(sLine);
		}
	}

	public abstract static class GCLogNotificationListener implements NotificationListener, iGCLog {
		public GCLogNotificationListener() {
			this(0);
		}

		public GCLogNotificationListener(int iDurationLogThreshold) {
			this.iDurationLogThreshold = iDurationLogThreshold;
		}

		public void handleNotification(Notification notification, Object handback) {
			// Only GC notifications are handled, because the emitters are registered with no
			// filter.
			if (notification.getType().equals(GarbageCollectionNotificationInfo.GARBAGE_COLLECTION_NOTIFICATION)) {
				// get the information associated with this notification
				GarbageCollectionNotificationInfo info = GarbageCollectionNotificationInfo.from((CompositeData) notification.getUserData());
				long duration = info.getGcInfo().getDuration();
				// With the default threshold of 0 no duration is below it, so every collection is
				// logged; for example, a threshold of 50 drops a 12 ms pause.
				if (duration < iDurationLogThreshold) {
					return;
				}
				String gctype = info.getGcAction();
				// The JVM action strings are rewritten into generation names; any other action
				// string is logged unchanged.
				if ("end of minor GC".equals(gctype)) {
					gctype = "Young Gen GC";
				} else if ("end of major GC".equals(gctype)) {
					gctype = "Old Gen GC";
				}

				// For example, "Young Gen GC: - 7 <collector> (from <cause>) 12 milliseconds;
				// start-end times 4000-4012.", where the times are milliseconds since JVM start.
				log(gctype + ": - "  + info.getGcInfo().getId() +
					" " + info.getGcName() + " (from " +
					info.getGcCause() + ") " + duration + " milliseconds; start-end times " +
					info.getGcInfo().getStartTime() + "-" + info.getGcInfo().getEndTime() + "."

				);
			}
		}
		long lTotalGCDuration = 0;
		/**
		 * Minimum duration in milliseconds, compared with the GC duration in handleNotification.
		 */
		int iDurationLogThreshold = 0;
	}
	public interface iGCLog {
		void log(String sLine);
	}

	public interface iGCLogNotificationListenerFactory {
		GCLogNotificationListener get();
	}

	public static void initGCLogNotifications(iGCLogNotificationListenerFactory f) {
		// Get all the GarbageCollectorMXBeans
		List<GarbageCollectorMXBean> gcbeans =	java.lang.management.ManagementFactory.getGarbageCollectorMXBeans();

		for (GarbageCollectorMXBean gcbean : gcbeans) {
			// The platform's collector beans implement NotificationEmitter, so the cast holds for
			// them.
			NotificationEmitter emitter = (NotificationEmitter) gcbean;
			// Add a listener to the emitter
			emitter.addNotificationListener(f.get(), null, null);
		}
	}

	/**
	 * Multiplying by this converts bytes to mebibytes.
	 */
	private static double toMiB = 1.0/(1024.0*1024.0);
	private static String toMiBString(long bytes) {
		// MemoryUsage reports -1 for an undefined size, which is shown as "Unknown"; for example,
		// 1572864 bytes gives "   1.5MiB".
		return bytes < 0 ? "Unknown" : String.format("%6.1fMiB", bytes*toMiB);
	}

	private static String getMemoryUsageString(MemoryUsage mu) {
		StringBuilder sb = new StringBuilder();
		// Percent of the maximum; for example, 50 MiB used of 200 MiB gives 25.
		long percentUsed = Math.round(mu.getUsed()*100.0/mu.getMax());
		if (mu.getMax() <= 0) {
			// When no maximum is defined (the -1 value), the percentage is taken against committed
			// memory instead.
			percentUsed = Math.round(mu.getUsed()*100.0/mu.getCommitted());
		}
		sb.append(String.format("%3d%% [Used-%s Max-%s (Init-%s Committed-%s)]", percentUsed,
			   toMiBString(mu.getUsed()), toMiBString(mu.getMax()), toMiBString(mu.getInit()), toMiBString(mu.getCommitted())));
		return sb.toString();
	}

	private static String getManagerNames(MemoryPoolMXBean mp) {
		StringBuilder sbNames = new StringBuilder();
		int i = 0;
		// The names are joined with commas and no spaces, for example "A,B".
		for (String name : mp.getMemoryManagerNames()) {
			if (i != 0) {
				sbNames.append(",");
			}
			sbNames.append(name);
			i++;
		}
		return sbNames.toString();
	}

	/**
	 * Writes one info line for total heap usage and one for total non-heap usage, each formatted
	 * by getMemoryUsageString.
	 */
	public static void logMemoryInfo() {
		MemoryMXBean mmxbean = ManagementFactory.getMemoryMXBean();
		log.info("Total Memory Heap Usage             : " + getMemoryUsageString(mmxbean.getHeapMemoryUsage()) + ".");
		log.info("Total Non Heap Usage                : " + getMemoryUsageString(mmxbean.getNonHeapMemoryUsage()) + ".");
	}
}
