package server;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/*! Manages cluster operations, such as discovery, restore, and synchronization, both on active servers and standby servers.
 * 	\ingroup server
 * 
 */
public class ClusterMan extends SyncMan
{
	private static final Logger log = LoggerFactory.getLogger(ClusterMan.class);
	private Server s;
	private int iClusterMode;
	private int iPriority;
	private SyncMan sm;
	private ClusterStream csMaster;
	private ClusterStreamSet css; // Set of remote hosts
	private long iConnectTimeout, iResponseTimeout;
	private boolean bMasterFailed;
	private int cRestoreTries;
	private int cSyncTries;
	private SplitBrainMan sbm;
	/**
	 * Mode values index saModes, so any value outside 0..5 makes getClusterModeString throw.
	 */
	public static final int cmDisabled = 0;
	public static final int cmUnknown = 1;
	public static final int cmDiscovery = 2;
	public static final int cmSlaveRestore = 3;
	public static final int cmSlaveSync = 4;
	public static final int cmMaster = 5;
	private boolean bWasStandby;
	public static final String[] saModes = {
		"",
		"Unknown",
		"Discovery",
		"Restoring from active server",
		"Standby",
		"Active"};
	private static final int msDiscoveryInterval = 500;

	private static final int cDefaultMaxRestoreTries = 3;
	private static final int cDefaultMaxSyncTries = 3;

	public ClusterMan(Server s) {
		this.s = s;
		iClusterMode = cmDiscovery;
		sm = new SyncMan();
		sbm = new SplitBrainMan(s, this);
		iConnectTimeout = s.getConfig().getClusterConnectTimeout();
		iResponseTimeout = s.getConfig().getClusterResponseTimeout();
		bWasStandby = false;
	}

	public int getClusterMode() { return iClusterMode; }
	public static String getClusterModeString(int iClusterMode) { return saModes[iClusterMode]; }
	
	// Returns an array of server status for all servers in cluster
	public ClusterStatusSet getClusterStatusAll() {
		StringSet ssCluster = getClusterMembers();
		ClusterStatusSet clss = new ClusterStatusSet();
		for (int i = 0; i < ssCluster.size(); i++) {
			// The running partition is included in the cluster status
			clss.addMulti(getClusterStatus(ssCluster.elementAt(i)));
		}
		
		return clss;
	}
	
	// If server is in Master Mode, then return this host name, otherwise return the active server (master) host name
	public String getMasterHostName() {
		// csMaster is assigned when discovery picks a peer to follow, so it is set in these two
		// modes.
		switch (iClusterMode) {
			case cmSlaveRestore:
			case cmSlaveSync: return csMaster.getHost();
			default:          return getThisHostName();
		}
	}

	/**
	 * With clustering disabled, this server acts as its own active server.
	 */
	public boolean isMasterMode() {
		switch (iClusterMode) {
			case cmDisabled:
			case cmMaster:        return true;
			default:              return false;
		}
	}

	public boolean isSyncMode() {
		return (iClusterMode == cmSlaveSync);
	}

	/**
	 * bMasterFailed is set only after a completed sync pass and is cleared when discovery finds an
	 * active server. The alert therefore fires only when a former standby found no active server
	 * and took over.
	 */
	public void checkFailoverAlert() {
		if (bMasterFailed && iClusterMode == cmMaster) {
			log.info("Taking over from failed active server"); 
			s.getMailMan().sendAlert(Text.format("T.WARNING: Failover occurred on Syvario cluster. New active server has host name %1",NetworkMan.getHostName()));
		}
	}

	/**
	 * cRestoreTries is nonzero only after a failed restore. It is reset on success and while
	 * waiting for a paused active server.
	 */
	public boolean isEmptyAfterFailedRestore() {
		return cRestoreTries > 0 && isEmpty();
	}

	// Checks if the database is empty or not.
	public boolean isEmpty() {
		/* Note: The database will have one site to start with, which is the default site. */

		// Checking for more sites than one. 
		if (s.getSiteMan().getCountSites() > 1) return false;
 		
		// Checking if there are any Users on the system.
		if (s.getUserMan().getCountAllUsers() > 0) return false;
		 
		// Checking if there are more groups than 2(System Users and All Users) 
		if (s.getGroupMan().getCountGroups() > 2) return false;
		 
		// Checking for any locations on the system.
		if (s.getLocationMan().getCountLocations() > 0) return false;
		
		// If everything passes, return true
		return true;
	}

	// Handle shutdown (or standby) with simultaneous startup
	public void handleSplitBrain(String sHost, long iStartTime) {
		sbm.handleSplitBrain(sHost, iStartTime);
	}	
	
	/**
	 * Prefers the spelling used in the member list, so this host's name matches what peers see in
	 * the cluster configuration.
	 */
	private String getThisHostName() {
		StringSet ssCluster = getClusterMembers();
		for (int i = 0; i < ssCluster.size(); i++)
			if (NetworkMan.isThisHost(ssCluster.elementAt(i)))
				return ssCluster.elementAt(i);

		// Not found among the cluster members: fall back to the same result
		// as NetworkMan.getHostName() for consistency.
		return NetworkMan.getHostName();
	}

	public void start() {

		// Grammar updates stay deferred through mode selection. startSyncMode pops and re-pushes
		// once per pass, so the single pop below keeps the stack balanced.
		s.getGrammarMan().pushDeferGrammarUpdates();

		if (!isRestored() && !s.getConfig().isEmptyDB() && !s.getSystemInfoMan().isVirgin()) {
			loadEntities();
		}
		
		if (!isClusteringEnabled()) {
			// Not clustering, go to disabled mode.
			updateMode(cmDisabled);
		} else if (isRestored() || 
				(   s.getConfig().isStartStandalone() && s.getConfig().isTestSplitBrain()   )
		) {
			// The database was restored, therefore go to master mode
			// We should go into master mode since we have already restored from the backup file.No need to sync from active server
			updateMode(cmMaster); 
		} else {
			// In the middle of start rank is based on priority. i.e. first in cluster is set as the active. 
				createStreams();
				// Restore and sync passes always end by returning to discovery or by moving
				// restore to sync. The loop exits only when discovery chooses cmMaster.
				while (iClusterMode != cmMaster)
					switch (iClusterMode) {
					case cmDiscovery:     startDiscoveryMode();   break;
					case cmSlaveRestore:  startRestoreMode();     break;
					case cmSlaveSync:     startSyncMode();        break;
					default:              Debug.fail();
					}
		}
		
		// This runs after the mode loop, so files left by restore or sync passes are removed too.
		deleteTempFiles(); // this ensures that the temp directory is empty all the time

		
			// bWasStandby is true only if the last pass was a sync pass, which has already run
			// updateAll.
			if (!bWasStandby) { // we did not transition to slave mode, therefore write
				log.info("Starting grammar writes in Active mode...");
				// We should start grammars only when clustering is disabled or this server is an active server.
				if(s.getConfig().isUpdateGrammarsOnStartUp() )
					s.getGrammarMan().updateAll(); // start-up time service to start grammars
			} else
				log.info("Grammar writes already done. No grammar writes needed in Active mode.");
			s.getGrammarMan().popDeferGrammarUpdates();

		// Split-brain handling starts only after this server has settled into a mode.
		sbm.start();
	}

	private void deleteTempFiles() {
		File fDir = new File(s.getSystemInfo().getTempDir());
		//---- Delete all temp files on start-up----//
		File[] fList = fDir.listFiles();        // array of temp files
		// listFiles returns null when the path is not a readable directory. Failed deletes, such
		// as non-empty subdirectories, are ignored.
		if (fList == null) fList = new File[0];
		for(int i=0; i < fList.length; i++)
			fList[i].delete();				
	}

	private void createStreams() {
		StringSet ssCluster = getClusterMembers();
		css = new ClusterStreamSet();
		for (int i = 0; i < ssCluster.size(); i++) {
			String sHost = ssCluster.elementAt(i);
			if (!NetworkMan.isThisHost(sHost)) {
				log.info("Creating cluster stream for host " + sHost);
				css.add(new ClusterStream(sHost, iConnectTimeout, iResponseTimeout));
			} else {
				// iPriority is this host's index in the member list; a lower index means higher
				// priority. If this host is missing from the list, the previous value stays.
				iPriority = i;
			}
		}
	}

	private void closeStreams() {
     		for (int i = 0; i < css.size(); i++)
			css.elementAt(i).disconnect();
	}

	private void startDiscoveryMode() {
		log.info("Starting cluster discovery...");
		while (!discover()) {   // Repeat discover until master is found
			try { 
				Thread.sleep(msDiscoveryInterval);
			} catch (Exception e) { 
				Debug.fail(e);
			}	
		}
	}

	private boolean discover() {
		log.info("In discover");
		for (int i = 0; i < css.size(); i++) {
			ClusterStream cs = css.elementAt(i);
			if (cs.getServerState() == 0)
				cs.startSession(new ErrorInfo());
			log.info("Server state of host " + cs.getHost() + ": " + ServerController.getStateString(cs.getServerState()) +
					" Cluster Mode: " + ClusterMan.getClusterModeString((cs.getClusterMode())));
		}

		updateMode(computeClusterMode());
		// Returning false (still cmDiscovery) makes the caller sleep and retry.
		return (iClusterMode == cmMaster || iClusterMode == cmSlaveRestore);
	}

	private int computeClusterMode() {
		for (int i = 0; i < css.size(); i++) {
			ClusterStream cs = (ClusterStream)css.elementAt(i);
			if (cs.getClusterMode() == cmMaster && tryLoginToMaster(cs)) {
				csMaster = cs;
				bMasterFailed = false;
				return cmSlaveRestore;
			}
		}

		// css skips this host, so peers before it keep their member index and peers after it shift
		// down by one. Example: members [a,b,c] with this host b gives iPriority 1 and css [a,c].
		// Only a (0 < 1) can make b wait, and c (1 < 1) cannot.
		for (int i = 0; i < css.size(); i++)
			if (css.elementAt(i).getClusterMode() == cmDiscovery && 
				i < iPriority)
				return cmDiscovery;

		return cmMaster;
	}

	/**
	 * A paused active server is accepted without logging in. Result code 31 stops this server;
	 * other login failures skip that peer.
	 */
	private boolean tryLoginToMaster(ClusterStream cs) {
		if (isPausedMaster(cs)) return true;

		if (!cs.login()) {
			int resultCode = cs.getResultCode();
			if (resultCode == 31)
				s.stop(Text.get("T.This server is not configured as a cluster member on the active server")); // stop the service and have a message logged
			else
				log.info("Could not log into active server [" + cs.getDottedIPAddr() + "]: " + ClusterStream.getErrorMessage(cs.getResultCode()) + " Ignoring this server.");
			return false;
		}
		return true;
	}

	private void startRestoreMode() {
		bWasStandby = false;
		checkForPausedMaster();
		
		if (csMaster.startSyncSession()) {
			log.info("Backing up system before restoring...");
			// A local backup is taken before the restore overwrites local data.
			BackupMan.blockingBackup(0);

			if (restore(csMaster)) {
				s.getUpdater().start();
				updateMode(cmSlaveSync);
				cRestoreTries = 0;
				return;
			}
			else if (cRestoreTries++ >= s.getConfig().getClusterMaxRestoreTries(cDefaultMaxRestoreTries))
				s.stop(Text.get("T.Restore from active server failed"));  // attempted number of restores (only for restore server -- for simplicity we kill this server)
		}
		else 
			log.info("Could not start sync session on active server.");
		restartDiscovery();
	}


	private void checkForPausedMaster() {
		while (isPausedMaster(csMaster)) {
			log.info("Waiting for active server to restart...");
			// Resetting the count means waiting for a paused active server does not use up the
			// restore budget.
			cRestoreTries = 0;
			try {
				Thread.sleep(10000);
			} catch (Exception ex) {
				Debug.fail(ex);
			}
		}
	}

	private boolean isPausedMaster(ClusterStream cs) {
		 return cs.getClusterMode() == ClusterMan.cmMaster &&
				cs.getServerState() != 2 &&
				cs.getServerState() != 0;
	} 

	private void startSyncMode() {
		// We now have restarted the server and logged into the master and should be ready to sync.
		log.info("Starting standby mode." +
				 " Active server is ["+getMasterHostName()+"]" +
				 " protocol version '" + csMaster.getPeerProtocolValue() + "'."+
				 "  This standby server is ["+NetworkMan.getHostName()+"]"+
				 " protocol version '" + csMaster.getThisProtocolValue()+ "'." );
		// Pop so updateAll runs now, then push again to keep the nesting balanced with start().
		s.getGrammarMan().popDeferGrammarUpdates();
		
			log.info("Starting grammar writes on Standby...");
			s.getGrammarMan().updateAll(); // start-up time service to start grammars
			s.getGrammarMan().pushDeferGrammarUpdates();
		// Set before sync, so a failed sync still counts as having been standby.
		bWasStandby = true;   // we logged into the active server
		if (sync(csMaster)) {
			bMasterFailed = true;
			cSyncTries = 0;
			removeDeferred();
		}
		else if (cSyncTries++ < s.getConfig().getClusterMaxSyncTries(cDefaultMaxSyncTries))
			log.warn("Synchronization with active server failed.");		// attempted number of syncs (only for sync server -- we just try again)
		else
			s.stop(Text.get("T.Sync from active server failed"));
		restartDiscovery();
	}

	private void restartDiscovery() {
		// New streams recompute iPriority and drop any session state left from the previous peer.
		closeStreams();
		createStreams();
		updateMode(cmDiscovery);	// recheck the modes of the servers in the system
	}

	private void updateMode(int iClusterMode) {
		// Listeners are notified only on an actual change.
		if (this.iClusterMode != iClusterMode) {
			log.info("Updating cluster mode from " + getClusterModeString(this.iClusterMode)
					+ " to " + getClusterModeString(iClusterMode));
			this.iClusterMode = iClusterMode;
			s.getServerStream().updateClusterMode(iClusterMode);
			LogItem.updateClusterMode(iClusterMode);
		}
	}
}
