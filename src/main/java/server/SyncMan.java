package server;

import com.syvario.voice.server.cluster.api.ISyncMan;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * SyncMan is a component of the active server.  When clustering is enabled, this
 * component is notified of all changes to the state of the system (addition, deletion,
 * change to an entity; addition or deletion of members from a group; etc.).
 * All updates are put on a queue.
 * 
 * The standby machines repeatedly send getNextTrans(iSession, iReceiveTime)
 * requests.  Queued updates are handed out in order to the standby machines, which
 * then reflect the change in their backup database.
 * 
 * The session ID allows the SyncMan on the master machine to track the state of the
 * transaction stream for each cluster member independently.  There is one session
 * per cluster member.
 */
public class SyncMan extends RemoteRestoreMan implements ISyncMan
{
	private static final Logger log = LoggerFactory.getLogger(SyncMan.class);

    private TransQueue q;
    private SessionInfoSet sis = new SessionInfoSet();
    private StringSet ssCluster;
    private int iClusterHash;
    private Hashtable htDeferredRemove;
    private Q.Event evReaper;
 
    private static int cMaxQueue;
    private static long cSyncIntervalMillis;
    private static long cSyncSpacingMillis;
    private static long cMaxServiceTimeMillis;
    private static long cSyncTimeoutMillis;
    private static long cSyncReapIntervalMillis;

    public final static int cDefaultMaxQueue = 60000;
    public final static long cDefaultSyncIntervalMillis = 300;
    public final static long cDefaultSyncSpacingMillis = 0;
    public final static long cDefaultSyncTimeoutMillis = 5 * 60 * 1000;
    public final static long cDefaultSyncReapIntervalMillis = 10 * 60 * 1000;
   
    public SyncMan()
     {
        q = new TransQueue();
        htDeferredRemove = new Hashtable();
        // These statics are overwritten by each new instance and read by all of them.
        ServerConfig sc = s.getConfig();
		cMaxQueue = sc.getSyncMaxQueueSize();
		cSyncIntervalMillis = sc.getSyncIntervalMillis();
		cSyncSpacingMillis = sc.getSyncSpacingMillis();
		cMaxServiceTimeMillis = sc.getSyncMaxServiceTimeMillis();
	    cSyncTimeoutMillis = sc.getSyncTimeoutMillis(cDefaultSyncTimeoutMillis);
	    cSyncReapIntervalMillis = sc.getSyncReapIntervalMillis(cDefaultSyncReapIntervalMillis);
        // This must run after the config values are loaded because it reads config and system
        // info.
        updateClusterMembers();
     }

    /**
     * Return the set of host names of the hosts of the cluster defined by this
     * cluster member.
     */
	public StringSet getClusterMembers()
    {
        return ssCluster;
    }

    //--------------------------------------------------------------------------
    /** Return the hash value of the cluster member list.
     */
    public int getClusterHash()
    {
        return iClusterHash;
    }

    /** Return true if host name matches name of cluster member.
     */
    public boolean isClusterMember(String sHost)
    {
        for (int i = 0; i < ssCluster.size(); ++i)
            if (NetworkMan.areSameHost(sHost, ssCluster.elementAt(i)))
                return true;
        return false;
    }

    /** Return true if clustering is enabled.
     */
    public boolean isClusteringEnabled()
    {
        // Starting standalone turns clustering off unless split-brain testing is set. Otherwise
        // either the system info flag or the config flag turns it on.
        if (s.getConfig().isStartStandalone() && ! s.getConfig().isTestSplitBrain())
            return false;
        return s.getSystemInfo().ci.bEnabled || s.getConfig().isClusterEnabled() ;
    }

    private void updateClusterMembers()
    {
        ssCluster = computeClusterMembers();
        // The hash is taken over the comma-joined member list, so any change to that text changes
        // the hash.
        iClusterHash = Util.getStringHash(ssCluster.toDelimited(","));
    }

    private StringSet computeClusterMembers()
    {
        //If server is not started with clustering enabled, return an empty set
        if (! isClusteringEnabled())
            return new StringSet();
        else
        {
            //Only use property if it was explicitly set, otherwise read from DB.
            if (!s.getConfig().getClusterMembers().equals(""))
                return StringSet.fromDelimited(s.getConfig().getClusterMembers(), ",");
            else
                return s.getSystemInfo().ci.msCluster.getHostNames();
        }
    }
    //--------------------------------------------------------------------------


    /**
     * Request and apply SyncTransactions from master.
     * @param csMaster
     * @return true if the active server stopped responding, false if syncing failed
     * for any other reason (the entities and DB are then cleared).
     */
    public boolean sync(ClusterStream csMaster)
    {
    	// The loop exits only by exception. A CSException returns true and leaves the local DB
    	// alone. Any other exception, including one thrown while applying a transaction, clears
    	// entities and DB and returns false.
    	setMaster(csMaster);
    	// Process transactions forever until an exception occurs.
		try
		{
			while ( true )
			{
				long iTimeBefore = System.currentTimeMillis();
				SyncTrans st = csMaster.getNextTrans();
		        long iTimeAfter = System.currentTimeMillis();	
		        // A null transaction means the active server has nothing newer for this session.
		        // Wait cSyncIntervalMillis before polling again so the standby does not spin.
		        if (st.isNull())
		            Thread.sleep(cSyncIntervalMillis);
				else
				{
		            log.info("Receiving sync trans #" + st.iTrans + " " + st + " Response time: " + (iTimeAfter - iTimeBefore) + " ms.");
			        // Transactions are applied in the order received. Each sync method below skips
			        // work whose target entity is missing, so a transaction that is replayed or
			        // arrives out of step is ignored instead of failing the loop.
			        st.applyTrans(this);
		            // space out sync transactions if so configured
		            if (cSyncSpacingMillis > 0)
		            	Thread.sleep(cSyncSpacingMillis);
				}
			}
		}
		catch (ClusterStream.CSException e)
		{
			// checkRemovedFromCluster also throws CSException, so being dropped from the cluster
			// ends here too: it returns true without clearing the DB.
			log.error("No response from active server: " + e.getMessage());
			return true;
		}
		catch (Exception e)
		//Any other exception, notably including any exception from applying a sync trans, means clear the db.
		{
			log.error("Error during sync: " + e.getMessage());
			StringBuilder sb = new StringBuilder();
	        for (StackTraceElement se : e.getStackTrace())
	        	sb.append(se.toString() + "\n");
	        log.error(sb.toString());		
			// This runs after the failure is logged, so the stack trace is kept even though local
			// state is wiped.
			clearEntitiesAndDB();
			return false;
		}
    }

    /**
     * Apply a system info update.  Fails if this server is no longer part of the cluster.
     * @throws DLException 
     */
    public void syncUpdateSystem (KVSet kvsSystem) throws DLException
    {
        VSDataInputStream dis = new VSDataInputStream (kvsSystem);
        // This check must run before the loader update. If it throws, the new system info is never
        // applied on this standby.
        checkRemovedFromCluster(dis);
        getSystemLoader().update(dis);
    }
    
    private void checkRemovedFromCluster(VSDataInputStream dis) throws DLException
    {
        // The incoming record is read over the result of copy(), not over the live system info.
        // This check looks at the new values without applying them.
        SystemInfo siNew = SystemInfo.read(dis, s.getSystemInfo().copy());
        //If we are no longer in the cluster list or clustering has been disabled, exit.
        if (siNew.ci.bEnabled && !siNew.ci.addThisToCluster())
            return;
        throw new ClusterStream.CSException("This server removed from cluster list or clustering disabled on active server");
        
    }

    /** Load new entity into DB
	 */
    public void syncCreate(String sName, KVSet kvsEntity) throws DLException
    {
        // If the entity already exists the create is skipped, not merged. Updates to an existing
        // entity must come through syncUpdate.
        if (!exists(sName))
        {
            VSDataInputStream dis = new VSDataInputStream(kvsEntity);
            getLoader(sName).load(dis);
        }
    }

    /** Defer removal of an entity.  The entity is removed later by removeDeferred().
     */
    public void syncDeferredRemove(String sName) throws DLException
    {
        // The key and the value are both the name, so a repeated deferred remove for the same name
        // keeps a single entry.
        htDeferredRemove.put(sName, sName);
    }

	/** Remove existing entity from DB.  If the name was marked for deferred removal, clear it out of the
	 *  deferred table.
	 */
    public void syncRemove(String sName) throws DLException
    {
        // The deferred entry is cleared only when the entity still exists. A remove for a missing
        // entity leaves any deferred entry in place.
        if (exists(sName))
        {
        	htDeferredRemove.remove(sName);
        	removeEntity(sName);
        }
    }

    /** Remove all entities set to be deferred removed.
	 */
    protected void removeDeferred()
    {
        // The table is cleared once all names are visited, so a later call does not remove an
        // entity that was recreated under the same name.
        Enumeration e = htDeferredRemove.keys();
        while (e.hasMoreElements())
        {
        	String sName = (String)e.nextElement();
        	try
        	{
        		if (exists(sName))
        			removeEntity(sName);
        	}
        	catch (DLException dle) {log.warn("WARNING.  Exception in removeDeferred() for " + sName + ": " + dle.getMessage()); }
        }
        htDeferredRemove.clear();
    }

    /** Remove entity without applying defer remove
	 */
	private void removeEntity(String sName) throws DLException
    {
		getLoader(sName).remove(sName);
	}

    /** Update existing entity in DB
	 */
    public void syncUpdate(String sName, KVSet kvsEntity) throws DLException
    {
        if (exists(sName))
        {
            VSDataInputStream dis = new VSDataInputStream(kvsEntity);
            getLoader(sName).update(dis);
        }
    }

    /** Add member to group.  If members already exist, don't add  
     */
    public void syncAddMember(String sGroupName, String sMemberName) throws DLException
    {
    	Group g = (Group) getEntity(sGroupName);
    	Entity e = getEntity(sMemberName);
    	// Both entities must exist, and the member must not already be an immediate member, so a
    	// replayed add does not insert it twice.
    	if (g != null && e != null && !g.hasImmediateMember(e)) 
         	getGroupLoader().addMember(sGroupName, sMemberName);
    }

    /** Remove member from group
     * Don't try to remove members that do not already exist.  This mimics syncAddMember.
     */
    public void syncRemoveMember(String sGroupName, String sMemberName) throws DLException
    {
    	Group g = (Group) getEntity(sGroupName);
    	Entity e = getEntity(sMemberName);
    	if (g != null && e != null && g.hasImmediateMember(e)) 
    	     getGroupLoader().removeMember(sGroupName, sMemberName);
    }

    /** Add voice message
     */
    public void syncAddVMessage(String sUserName, KVSet kvsMessage, FileInfo fi) throws DLException
    {
    	// If the user isn't there, it's OK to just skip it.
        if (exists(sUserName))
        {
	        // Files are fetched before the message record is added, so the record never refers to
	        // a file that has not been pulled yet.
	        getRemoteFiles(new FileInfoSet(fi));
	        getUserLoader().addVMessage(sUserName, VMessage.fromKVSet(sUserName, kvsMessage));
        }
    }

    /** Update voice message status
     */
    public void syncUpdateVMessage(String sUserName, KVSet kvsMessage, FileInfo fi) throws DLException
    {
        if (exists(sUserName))
        {
	        getRemoteFiles(new FileInfoSet(fi));
	        getUserLoader().updateVMessage(sUserName, VMessage.fromKVSet(sUserName, kvsMessage));
        }
    }

    
    /** Add text message
     */
    public void syncAddTMessage(String sUserName, KVSet kvsMessage) throws DLException
    {
        if (exists(sUserName))
        {
	        getUserLoader().addTMessage(sUserName, TMessage.fromKVSet(sUserName, kvsMessage));
        }
    }

    /** Update text message status
     */
    public void syncUpdateTMessage(String sUserName, KVSet kvsMessage) throws DLException
    {
        if (exists(sUserName))
        {
	        getUserLoader().updateTMessage(sUserName, TMessage.fromKVSet(sUserName, kvsMessage));
        }
    }

    
    /** Add voice reminder
     */
    public void syncAddVReminder(String sUserName, KVSet kvsMessage, FileInfo fi) throws DLException
    {
    	// If the user isn't there, it's OK to just skip it.
        if (exists(sUserName))
        {
	        getRemoteFiles(new FileInfoSet(fi));
	        getUserLoader().addVReminder(sUserName, VReminder.fromKVSet(sUserName, kvsMessage));
        }
    }

    public void syncUpdateVReminder(String sUserName, KVSet kvsMessage, FileInfo fi) throws DLException
    {
        if (exists(sUserName))
        {
	        getRemoteFiles(new FileInfoSet(fi));
	        getUserLoader().updateVReminder(sUserName, VReminder.fromKVSet(sUserName, kvsMessage));
        }
    }

    public void syncRemoveVReminder(String sUserName, KVSet kvsMessage, FileInfo fi) throws DLException
    {
        if (exists(sUserName))
        {
	        getRemoteFiles(new FileInfoSet(fi));
	        getUserLoader().removeVReminder(sUserName, VReminder.fromKVSet(sUserName, kvsMessage));
        }
    }

    /** Add enrollment
     */
    public void syncAddEnrollment(String sUserName, Enrollment e, byte[] bya, boolean bReplace, long iLastModified)
    {
    	// If the user isn't there, it's OK to just skip it.
        if (exists(sUserName))
        	s.getEnrollmentMan().addEnrollment(e, bya, bReplace, iLastModified);
    }

    /** Add enrollment lexicon
     */
    public void syncAddEnrollmentLexicon(String sUserName, Enrollment e, byte[] bya, boolean bReplace, long iLastModified)
    {
    	// If the user isn't there, it's OK to just skip it.
        if (exists(sUserName))
        	s.getEnrollmentMan().addEnrollmentLexicon(e, bya, bReplace, iLastModified);
    }

    /** Remove enrollment
     */
    public void syncRemoveEnrollment(String sUserName, Enrollment e, long iLastModified)
    {
        if (exists(sUserName))
        	s.getEnrollmentMan().removeEnrollment(e, iLastModified);
    }

    /** Update voiceprint state
     */
    public void syncUpdateVoiceprint(String sUserName, FileInfoSet fis) throws DLException 
    {
    }

    //----------------------------------------------------------------------------------

    /** Update files for a system object
	 */
    public void syncUpdateEntityFiles(String sName, FileInfoSet fis) throws DLException
    {
        if (exists(sName))
        {
	        // Remote files must be fetched first. The difference below then deletes only local
	        // files that are absent from the new local set.
	        getRemoteFiles(fis);
	
	        // if any files exist on the in memory image that aren't mentioned in the new set 
	        // of files, that means they've been deleted by the DB update. Remove them here.
	        StringSet ssFileNames = new StringSet();
	        getEntity(sName).getFileNames(ssFileNames);
	        FileInfoSet fisCurrent = new FileInfoSet (ssFileNames);
	        // Files the entity names now, minus those in fis.getLocal(), are deleted. For example,
	        // current {a,b,c} and new local {a,c} deletes b.
	        deleteFiles(fisCurrent.difference(fis.getLocal()).getFileNames());
        }
    }

    /** Post files that are not attached to a particular entity (e.g., patches, logs, etc.) 
	 */
    public void syncUpdateFiles(FileInfoSet fis) throws DLException
    {
        getRemoteFiles(fis);
    }

    /** Report server logs
	 */
    public void syncReportLogs(FileInfoSet fis) throws DLException
    {
        getRemoteFiles(fis);
    }

    /** Backup the DB on command
     */
    public void syncBackup()
	{
        BackupMan.backup(0);
    }

	/** Update the group member timestamp
	 */
	public void syncMemberTimestamp(String sGroupName, String sMemberName, long iTimestamp) throws DLException
	{
    	Group g = (Group)getEntity(sGroupName);
    	Entity e = getEntity(sMemberName);
    	if (g != null && e != null && g.hasImmediateMember(e)) 
    		 getGroupLoader().updateMemberTimestamp(sGroupName, sMemberName, iTimestamp);
	}

    public void syncSweep()
    {
    	s.getSweeper().sweep(true);
    }
    
    public void syncReplaceDeviceStatus(String sOldStatus, String sNewStatus)
    {
        getDeviceLoader().replaceDeviceStatus(sOldStatus, sNewStatus);
    }
    
    public void syncApplicationData(String sAppName, String sFileName, String sPath, VSet vs)
    {
    	s.getApplicationDataMan().write(0, sAppName, sFileName, sPath, vs);
    }    
    
    /** Update the recent call list.
     */
    public void syncRecentCalls(String sName, RecentCallSet rcs)
    {
    	if (exists(sName))
    		s.getUserMan().setRecentCalls(sName, rcs);
	}
	
    /* Department Call Info support.  Any of these trans can be safely ignored if we don't have
     * a local group.
     */
    public void syncAddCallInfo(String sDeptName, DeptCallInfo dci)
    {
    	if (exists(sDeptName) )
    		getGroupLoader().addDeptCallInfo(sDeptName, dci);
	}
	public void syncUpdateCallInfo(String sDeptName, DeptCallInfo dci)
    {
    	if (exists(sDeptName) )
    		getGroupLoader().updateDeptCallInfo(sDeptName, dci);
	}
	public void syncRemoveCallInfo(String sDeptName, DeptCallInfo dci)
	{
    	if (exists(sDeptName))
    		getGroupLoader().removeDeptCallInfo(sDeptName, dci);
	}
	
    public void syncUpdateGrammars()
    {
        // The pop comes before the push, so the defer state ends at the same depth it started.
        s.getGrammarMan().popDeferGrammarUpdates();
        s.getGrammarMan().pushDeferGrammarUpdates();
    }

    private Entity getEntity(String sName)
    {
        return Entity.getEntity(s, sName);
    }

    private boolean exists(String sName)
    {
        return getEntity(sName) != null;
    }

    //------------------------------------------------------------------------------
    // The master maintains one EntityInfo snapshot per session to allow the same
    // session to make multiple requests and receive correct responses.
    //------------------------------------------------------------------------------

    public EntityInfo getEntityInfo(int iSession, String sName)
    {
        SessionInfo si = sis.find(iSession);
        if (si == null)
            return new EntityInfo();
        return si.getEntityInfo(sName);
    }

    // Take snapshot of before image only on first transaction of session

    public void notifyPreUpdate(String sName)
    {
        for (int i = 0; i < sis.size(); ++i)
            sis.elementAt(i).notifyPreUpdate(sName);
    }

    //------------------------------------------------------------------------------
    // Master active server interface.  When transactions happen on the active machine,
    // queue them locally.  Then standby machines will request them in order.
    //------------------------------------------------------------------------------


    //------------------------------------------------------------------------------
    public void notifyUpdateSystem()
    {
        // Transactions are queued only while at least one standby session exists. With no session,
        // changes are not recorded for later.
        if (checkSessions())
        {
            log.info("notifyUpdateSystem");
    		VSDataOutputStream dos = new VSDataBackupStream();
            s.getSystemInfo().write(dos);
            post(new SyncTrans.UpdateSystem(dos.getKVSet()));
        }
        // This runs even when no session exists, so the cached member list and hash always follow
        // the system info.
        updateClusterMembers();
     }
 
    //------------------------------------------------------------------------------

    public void notifyCreate(String sName)
    {
        if (checkSessions())
        {
            log.info("notifyCreate: " + sName);
            Entity e = Entity.getEntity(s, sName);
    		VSDataOutputStream dos = new VSDataBackupStream();
            e.getEntityData().write(dos);
            post(new SyncTrans.Create(e.getName(), dos.getKVSet()));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyUpdate(String sName)
    {
        if (checkSessions())
        {
            log.info("notifyUpdate: " + sName);
            Entity e = Entity.getEntity(s, sName);
    		VSDataOutputStream dos = new VSDataBackupStream();
            e.getEntityData().write(dos);
            post(new SyncTrans.Update(e.getName(), dos.getKVSet()));
        }
     }

    //------------------------------------------------------------------------------

    public void notifyRemove(String sName)
    {
        if (checkSessions())
        {
            log.info("notifyRemove: " + sName);
            post(new SyncTrans.Remove(sName));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyDeferredRemove(String sName)
    {
        if (checkSessions())
        {
            log.info("notifyDeferredRemove: " + sName);
            post(new SyncTrans.DeferredRemove(sName));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyAddMember(String sGroupName, String sMemberName)
    {
        // Changes to the everyone group are never sent to standbys.
        if (checkSessions() && !GroupMan.isEveryoneGroupName(sGroupName))
        {
            log.info("notifyAddMember: " + sMemberName + " to " + sGroupName);
            post(new SyncTrans.AddMember(sGroupName, sMemberName));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyRemoveMember(String sGroupName, String sMemberName)
    {
        if (checkSessions() && !GroupMan.isEveryoneGroupName(sGroupName))
        {
            log.info("notifyRemoveMember: " + sMemberName + " from " + sGroupName);
            post(new SyncTrans.RemoveMember(sGroupName, sMemberName));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyAddVMessage(User u, VMessage m)
    {
        if (checkSessions())
        {
            log.info("notifyAddVMessage: " + u.getName() + " Timestamp=" + m.getTimeStamp());
            post(new SyncTrans.AddVMessage(u.getName(), m.toKVSet(), new FileInfo(m.getFileName(s))));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyUpdateVMessage(User u, VMessage m)
    {
        if (checkSessions())
        {
            log.info("notifyUpdateVMessage: " + u.getName() + " Timestamp=" + m.getTimeStamp() + " Status=" + m.getStatus());
            post(new SyncTrans.UpdateVMessage(u.getName(), m.toKVSet(), new FileInfo(m.getFileName(s))));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyAddTMessage(User u, TMessage m)
    {
        if (checkSessions())
        {
            log.info("notifyAddTMessage: " + u.getName() + " SeqNo=" + m.getSeqNo());
            post(new SyncTrans.AddTMessage(u.getName(), m.toKVSet()));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyUpdateTMessage(User u, TMessage m)
    {
        if (checkSessions())
        {
            log.info("notifyUpdateTMessage: " + u.getName() + " SeqNo=" + m.getSeqNo() + " Status=" + m.getStatus());
            post(new SyncTrans.UpdateTMessage(u.getName(), m.toKVSet()));
        }   
    }

    //------------------------------------------------------------------------------

    public void notifyAddVReminder(User u, VReminder m)
    {
        if (checkSessions())
        {
            log.info("notifyAddVReminder: " + u.getName() + " Timestamp=" + m.getTimeStamp());
            post(new SyncTrans.AddVReminder(u.getName(), m.toKVSet(), new FileInfo(m.getFileName(s))));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyUpdateVReminder(User u, VReminder m)
    {
        if (checkSessions())
        {
            log.info("notifyUpdateVReminder: " + u.getName() + " Timestamp=" + m.getTimeStamp());
            post(new SyncTrans.UpdateVReminder(u.getName(), m.toKVSet(), new FileInfo(m.getFileName(s))));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyRemoveVReminder(User u, VReminder m)
    {
        if (checkSessions())
        {
            log.info("notifyRemoveVReminder: " + u.getName() + " Timestamp=" + m.getTimeStamp());
            post(new SyncTrans.RemoveVReminder(u.getName(), m.toKVSet(), new FileInfo(m.getFileName(s))));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyAddEnrollment(String sUserName, Enrollment e, String sKey, boolean bReplace)
    {
        if (checkSessions())
        {
            log.info("notifyAddEnrollment: " + sUserName + " Name=" + e.sName + " Key=" + sKey + " Replace=" + bReplace);
            byte[] bya = s.getEnrollmentMan().readEnrollmentFile(sKey);
            byte[] byaLex = s.getEnrollmentMan().readEnrollmentLexiconFile(sKey);
            long iLastMod = s.getEnrollmentMan().getLastModified(sKey);
            // Both transactions carry the same last-modified time. The standby applies the
            // enrollment and then its lexicon, in that order.
            post(new SyncTrans.AddEnrollment(sUserName, e, bya, bReplace, iLastMod));
            post(new SyncTrans.AddEnrollmentLexicon(sUserName, e, byaLex, bReplace, iLastMod));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyRemoveEnrollment(String sUserName, Enrollment e, long iLastMod)
    {
        if (checkSessions())
        {
            log.info("notifyRemoveEnrollment: " + sUserName + " Name=" + e.sName + " LastMod=" + iLastMod);
            post(new SyncTrans.RemoveEnrollment(sUserName, e, iLastMod));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyUpdateVoiceprint(String sUserName, boolean bDelete)
    {
        if (checkSessions())
        {
            FileInfoSet fis = new FileInfoSet();
            log.info("notifyUpdateVoiceprint: " + sUserName + " Delete=" + bDelete);
            post(new SyncTrans.Voiceprint(sUserName, fis));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyReplaceDeviceStatus(String sOldStatus, String sNewStatus)
    {
        if (checkSessions())
        {
            log.info("notifyReplaceDeviceStatus: " + sOldStatus + " -> " + sNewStatus);
            post(new SyncTrans.ReplaceDeviceStatus(sOldStatus, sNewStatus));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyApplicationData(String sAppName, String sFileName, String sPath, VSet vs)
    {
        if (checkSessions())
        {
            log.info("notifyApplicationData: App=" + sAppName + " File=" + sFileName + " Path= " + sPath);
            post(new SyncTrans.ApplicationData(sAppName, sFileName, sPath, vs));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyUpdateFiles(String sName)
    {
        if (checkSessions())
        {
            log.info("notifyUpdateFiles: " + sName);
            Entity e = Entity.getEntity(s, sName);
            StringSet ssFileNames = new StringSet();
            e.getExistingFileNames(ssFileNames);
            post(new SyncTrans.EntityFiles(sName, new FileInfoSet(ssFileNames)));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyUpdateFiles(FileInfoSet fis)
    {
        // Unlike the other notify methods, this posts whether or not a session exists.
        log.info("notifyUpdateFiles: " + fis);
        post(new SyncTrans.Files(fis));
    }

    //------------------------------------------------------------------------------

    public void notifyReportLogs()
    {
        if (checkSessions())
        {
            log.info("notifyReportLogs");
            StringSet ssFileNames = new StringSet();
            getFiles("report*.txt", s.getConfig().getLogDir(), ssFileNames);
            post(new SyncTrans.ReportLogs(new FileInfoSet(ssFileNames)));
        }
    }

    //------------------------------------------------------------------------------

    public void notifyBackup()
    {
        if (checkSessions())
        {
            log.info("notifyBackup");
            post(new SyncTrans.Backup());
        }
    }

    //------------------------------------------------------------------------------

    public void notifyMemberTimestamp(String sGroupName, String sMemberName, long iTimestamp)
    {
        if (checkSessions())
        {
            log.info("notifyUpdateMemberTimestamp: GroupName=" + sGroupName + " MemberName=" + sMemberName + " Timestamp: " + iTimestamp);
            post(new SyncTrans.MemberTimestamp(sGroupName, sMemberName, iTimestamp));
        }
    }

    //------------------------------------------------------------------------------

    public void notifySweep()
    {
        if (checkSessions())
        {
        	log.info("notifySweep");
            post(new SyncTrans.Sweep());
        }
    }

	/** Notify a recent call update
	 */
	public void notifyUpdateRecentCalls(String sUserName, RecentCallSet rcs)
	{
        if (checkSessions())
        {
        	log.info("notifyUpdateRecentCalls: UserName=" + sUserName);
            post(new SyncTrans.RecentCalls(sUserName, rcs));
        }
	}
	
	/* Add, update or remove a department call info.
	 */
	public void notifyAddCallInfo(String sGroupName, DeptCallInfo dci)
	{
        if (checkSessions())
        {
      	  log.info("notifyAddCallInfo: GroupName=" + sGroupName + " Called dept: " + dci.sDeptName);
      	  post(new SyncTrans.AddCallInfo(sGroupName, dci));
        }
	}
	
	public void notifyUpdateCallInfo(String sGroupName, DeptCallInfo dci)
	{
        if (checkSessions())
        {
        	log.info("notifyUpdateCallInfo: GroupName=" + sGroupName + " Called dept: " + dci.sDeptName);
        	post(new SyncTrans.UpdateCallInfo(sGroupName, dci));
        }
	}
	
	public void notifyRemoveCallInfo(String sGroupName, DeptCallInfo dci)
	{
        if (checkSessions())
        {
        	log.info("notifyRemoveCallInfo: GroupName=" + sGroupName + " Called dept: " + dci.sDeptName);
        	post(new SyncTrans.RemoveCallInfo(sGroupName, dci));
        }
	}

	public void notifyGrammarUpdates()
    {
        if (checkSessions())
        {
        	log.info("notifyGrammarUpdates: ");
            post(new SyncTrans.UpdateGrammars());
        }
    }

    //------------------------------------------------------------------------------
    

    // Transaction Queue functionality for master active server

    //------------------------------------------------------------------------------
    
    /**
     * Post this transaction and trim queue.
     */
    private void post(SyncTrans st)
    {
        // A full queue drops its oldest transaction to make room. A session that still needed it
        // gets null from getTrans and is removed on its next request. For example, with the
        // default 60000, the 60001st post drops transaction 0.
        if (q.size() >= cMaxQueue)
            q.dequeue();
        q.enqueue(st);
    }

    //------------------------------------------------------------------------------
 
    public void startSyncSession(int iSession, String sHost)
    {
    	log.info("Starting SyncSession " + iSession + " for host " + sHost + ".  Existing sessions: " + sis.getHostNames());
    	// Any older session for the same host is removed first, so a host never holds two
    	// sessions. This removal sends no alert.
    	removeSyncSession(sHost); //Probably unsuccessful join attempt.  This prevents build-up of orphaned sessions.
        // A new session starts one past the newest queued transaction. It only receives changes
        // posted after it started, and earlier state must reach it some other way.
        sis.add(new SessionInfo(iSession, sHost, q.getNewestTransNo() + 1));
    	//Session reaper will remove sessions that were started but then left stranded for whatever reason.
        if (evReaper == null )
    	{
    		evReaper = new SessionReaperEvent(); //only one reaper is ever constructed
    		s.post(evReaper);
    	}
    }
    
    public void removeSyncSession(String sHost)
    {
    	SessionInfo si = sis.find(sHost);
    	if (si != null)
    		removeSession(si);
    }
    
    public void removeSyncSession(int iSession)
    {
    	SessionInfo si = sis.find(iSession);
    	if (si != null)
    	{
			// Unlike removal by host name, removal by session ID alerts before the session is
			// dropped.
			sendAlertRemovedStandby(si);
    		removeSession(si);
    	}
    }

    /*
     * A removed session generally means a standby machine is no longer online.
     */
    private void removeSession(SessionInfo si)
    {
        sis.remove(si);
        // Removing a session can raise the oldest needed transaction number. Trim the queue right
        // away so entries no one needs are freed.
        dequeueObsolete();
        log.info("Removed session " + si.iSession + " for cluster member [" + si.sHost + "].  Remaining sessions: " + sis.getHostNames());
    }
   
    /**
     * Return the status of the cluster member.
     */
    public ClusterStatus getClusterStatus(String sHost)
    {
    	return new ClusterStatus(sHost, getClusterMode(sHost));
    }
    
    private int getClusterMode(String sHost)
    {
	    	SessionInfo si = sis.find(sHost);
	    	if (si == null) //Active machine doesn't track its own sessions.
	    		return NetworkMan.isThisHost(sHost) ? 5 : 1;
	    	else if (si.bSlaveSync)
	    		return 4;
	    	else
	    		return 3;
    }

    //------------------------------------------------------------------------------

    public SyncTrans getNextTrans(int iSession, long iReceiveTime)
    {
        SessionInfo si = sis.find(iSession);
        if (si == null)
        {
            log.info("Sync session info not found for session " + iSession);
            return null;
        }
        // bSlaveSync is set before the lookup below. From now on the reaper may time this session
        // out.
        si.bSlaveSync = true;
        si.iGetTransTime = iReceiveTime;

		// If the requested transaction is below the low water mark of the queue,
		// remove this cluster member.
        SyncTrans tr = q.getTrans(si.iTrans);
        // null means the transaction was already dropped from the queue. This standby can no
        // longer catch up incrementally, so its session is removed and the caller gets null.
        if(tr == null) 
        {
			log.info("Removing sync session for cluster member [" + si.sHost + "]. Requested transaction had been removed from queue.");
			sendAlertRemovedStandby(si);
        	removeSession(si);
        	return null;
        }
        
        // Increment the session transaction counter so the next request will
        // get the next transaction in the queue for this session only. there's
        // 1 session per cluster member.
        if (! tr.isNull())
        {
            si.iTrans++;
            si.cTrans++;
        }

	    // Dequeue transactions if all listener sessions have passed them.
        dequeueObsolete();

        // Restart if too slow
        long cServiceTime = System.currentTimeMillis() - iReceiveTime;
        if (! tr.isNull())
            log.info("Sending sync trans #" + tr.iTrans + " [queue depth = " + q.size() + "] " + tr + " Service time: " + cServiceTime + " ms.");
        
        if (cServiceTime > cMaxServiceTimeMillis)
        {
        	s.getMailMan().sendAlert(Text.get ("T.Active server restarting itself. Maximum service time for standby machine request was exceeded"));
        	log.error("Exceeded maximum service time of " + cMaxServiceTimeMillis + "ms.  Restarting server");
        	// The transaction is still returned after shutdown is requested.
        	s.shutDown("Slow Service", Server.ecRestart, Server.rcFail);
        }

        return tr;
    }
    
    private void sendAlertRemovedStandby(SessionInfo si)
    {
    	//Don't bother if this host was not a cluster member
    	if (isClusterMember(si.sHost))
    		s.getMailMan().sendAlert(Text.format("T.Standby cluster member %1 is no longer active.  Reported by active server %2.", si.sHost, NetworkMan.getHostName()));
    }

    //------------------------------------------------------------------------------

    /**
     * Return true if any sync sessions exist.
     */
    private boolean checkSessions ()
    {
        return sis.size() > 0;
    }

    //------------------------------------------------------------------------------

    /**
     * Get the hosts of current sync sessions.
     */
    protected StringSet getSyncSessionHosts()
    {
        StringSet ssHosts = new StringSet();
        for (int i = 0; i < sis.size(); ++i)
            ssHosts.add(sis.elementAt(i).sHost);
        return ssHosts;
    }
    // ------------------------------------------------------------------------------
    private void dequeueObsolete()
    {
        // With no sessions this is Integer.MAX_VALUE, and the loop empties the whole queue.
        int iTrans = sis.getOldestNeededTransNo();
        // Stop at the first transaction some session still needs. For example, with oldest 10 and
        // sessions at 12 and 15, transactions 10 and 11 are removed.
        while (q.size() > 0 && q.getOldestTransNo() < iTrans)
        {
            q.dequeue();
        }
    }
  
    //------------------------------------------------------------------------------
    
    /**
     * Periodic event that scans the sessions for abandoned ones.
     */
    private class SessionReaperEvent extends Q.Event
    {
		public void dispatch()
		{
			log.info("Session reaper"); 
			long iNow = System.currentTimeMillis();
			// Use a loop with a manual index since removal will impact the numbering if we delete a session.
			for (int i = 0; i < sis.size(); ++i)
		    {
				SessionInfo si = sis.elementAt(i);
				// Only sessions that have requested at least once are timed out. A session started
				// but never polled is not removed by this check.
				if (si.bSlaveSync && (iNow - si.iGetTransTime) > cSyncTimeoutMillis)
				{
					log.info("Removing sync session for cluster member [" + si.sHost + "]. Too long since last transaction request.");
					sendAlertRemovedStandby(si);
		        	removeSession(si);
		        	// Removal shifts later sessions down by one, so step back to revisit this
		        	// index.
		        	--i;
				}
		    }
			// The reaper posts itself again after every run.
			s.post(cSyncReapIntervalMillis, this);
	    }
    }
    
    //------------------------------------------------------------------------------

    private class SessionInfo
    {
        public int iSession;    // session ID
        public String sHost;    // cluster member name
        /**
         * Number of the next transaction this session will receive. It only grows, and only on
         * non-null sends.
         */
        public int iTrans;      // current trans for that session ID
        /**
         * Count of non-null transactions sent to this session. While it is zero, notifyPreUpdate
         * records before-images.
         */
        public int cTrans;
        public boolean bSlaveSync; // slave has tried to synchronize requesting transactions
        public long iGetTransTime; // receive time of the last transaction request
        public Hashtable htSnapshot;   // Snapshot of database taken while processing first transaction
    
        public SessionInfo(int iSession, String sHost, int iTrans)
        {
            this.iSession = iSession;
            this.sHost = sHost;
            this.iTrans = iTrans;
            this.htSnapshot = new Hashtable();
        }
        
        public void notifyPreUpdate(String sName)
        {
            // Before-images are cached only until the session receives its first transaction.
            // After that, lookups return the live info.
            if (cTrans == 0)
                getEntityInfo(sName, true);
        }
        
        public EntityInfo getEntityInfo(String sName)
        {
            // Returns the cached before-image if one was taken, otherwise current info, without
            // caching it.
            return getEntityInfo(sName, false);
        }
        
        private EntityInfo getEntityInfo(String sName, boolean bCache)
        {
            EntityInfo ei = (EntityInfo)htSnapshot.get(sName);
            if (ei == null)
            {
                ei = SyncMan.this.getEntityInfo(sName);
                if (bCache)
                    htSnapshot.put(sName, ei);
            }
            return ei;
        }
    }

    //------------------------------------------------------------------------------
    
    private class SessionInfoSet
    {
        private Vector vSessionInfo = new Vector();
    
        public SessionInfoSet()
        {
        }
    
        public int getOldestNeededTransNo()
        {
            int iOldest = Integer.MAX_VALUE;
            for (int i = 0; i < size(); ++i)
                iOldest = Math.min(iOldest, elementAt(i).iTrans);
            return iOldest;
        }
    
        public boolean add(SessionInfo si)
        {
            // SessionInfo does not override equals, so this only rejects the very same object. A
            // new SessionInfo with an existing ID is still added.
            if (vSessionInfo.contains(si))
                return false;
            vSessionInfo.addElement(si);
            return true;
        }
    
        public void removeSession(int iSession)
        {
            SessionInfo si = find(iSession);
            if (si != null)
                remove(si);
        }
    
        public void remove(SessionInfo si)
        {
            vSessionInfo.removeElement(si);
        }
     
        public void remove(int i)
        {
            vSessionInfo.removeElementAt(i);
        }
     
        public SessionInfo elementAt(int i)
        {
            Debug.assertx(0 <= i && i < size());
            return (SessionInfo) vSessionInfo.elementAt(i);
        }
    
        public int size()
        {
            return vSessionInfo.size();
        }
    
        public SessionInfo find(int iSession)
        {
            for (int i = 0; i < size(); ++i)
            {
                if (elementAt(i).iSession == iSession)
                    return elementAt(i);
            }
            return null;
        }
    
        public SessionInfo find(String sHost)
        {
            for (int i = 0; i < size(); ++i)
            {
                // Hosts are matched with areSameHost, not string equality. The first matching
                // session wins.
                if (NetworkMan.areSameHost(elementAt(i).sHost, sHost))
                    return elementAt(i);
            }
            return null;
        }
    
        public StringSet getHostNames()
        {
            StringSet ss = new StringSet();
            for (int i = 0; i < size(); ++i)
                ss.add(elementAt(i).sHost);
            return ss;
        }
    }

    //------------------------------------------------------------------------------
    
    private class TransQueue extends Queue
    {
        /**
         * Transaction numbers start at 0: the first enqueue moves this from -1 to 0. Numbers are
         * never reused, even after dequeue.
         */
        private int iNewestTrans = -1;
    
        public TransQueue()
        {
            super(1000);
        }
    
        public void enqueue(SyncTrans st)
        {
            iNewestTrans++;
            enqueueObject(st);
		}
        
        public void dequeue()
        {
            dequeueObject();
        }
        
        public SyncTrans getTrans(int iTrans)
        {
            // Oldest available is iNewestTrans + 1 - size. For example, newest 9 with size 4 holds
            // 6..9, so a request for 5 returns null.
            if (iTrans < iNewestTrans + 1 - size())
            {
                log.warn("Warning: sync trans requested '{}' is no longer available, current set is '{}' to '{}'.  Update ClusterMaxQueueSize property?", iTrans, iNewestTrans + 1 - size(), iNewestTrans);
            	return null;
            }

            // A request past the newest, which is the normal case for a caught-up session, returns
            // the shared null transaction instead of null.
            if (iTrans > iNewestTrans)
                // the requested transaction has not been queued yet; return a NULL transaction.
                return SyncTrans.trNull;

            // The offset counts back from the newest. For example, newest 9 and request 7 reads
            // offset 2.
            SyncTrans st = (SyncTrans) getNewestObject(iNewestTrans - iTrans);
            // The number is stamped on the queued object at read time, so all sessions see the
            // same number for the same entry.
            st.setTransNo(iTrans);
            return st;
        }
        
        public int getNewestTransNo()
        {
            return iNewestTrans;
        }

        public int getOldestTransNo()
        {
            // With an empty queue this is one past the newest. For example, after ten enqueues and
            // ten dequeues it is 10.
            return iNewestTrans + 1 - size();
        }
        
    }

    //------------------------------------------------------------------------------

}
