package com.syvario.voice.server.cluster.api;

import server.DLException;
import server.DeptCallInfo;
import server.Enrollment;
import server.FileInfo;
import server.FileInfoSet;
import server.KVSet;
import server.RecentCallSet;
import server.VSet;

/*
 * This interface specifies the synchronization operations.
 */
public interface ISyncMan {
	/**
	 * Synchronize the recent call info.
	 */
	public void syncRecentCalls(String sName, RecentCallSet rcs);
	/**
	 * Synchronize the update system operation.
	 */
	public void syncUpdateSystem(KVSet kvs) throws DLException;
	/**
	 * Synchronize the create operation.
	 */
	public void syncCreate(String sName, KVSet kvs) throws DLException;

	/**
	 * Synchronize the update operation.
	 */
	public void syncUpdate(String sName, KVSet kvs) throws DLException;

	/**
	 * Synchronize the remove operation.
	 */
	public void syncRemove(String sName) throws DLException;
	
	/**
	 * Synchronize the add member operation.
	 */
	public void syncAddMember(String sName, String sMember) throws DLException;
	/**
	 * Synchronize the remove member op.
	 */
	public void syncRemoveMember(String sName, String sMember) throws DLException;
	/**
	 * Synchronize the add message op.
	 */
	public void syncAddVMessage(String sName, KVSet kvs, FileInfo fi) throws DLException;
	
	/**
	 * Synchronize the update VMessage op.
	 */
	public void syncUpdateVMessage(String sName, KVSet kvs, FileInfo fi) throws DLException;

	/**
	 * Synchronize the add TMessage op; unlike the VMessage ops, no FileInfo is passed.
	 */
	public void syncAddTMessage(String sName, KVSet kvs) throws DLException;

	/**
	 * Synchronize the update TMessage op.
	 */
	public void syncUpdateTMessage(String sName, KVSet kvs) throws DLException;
	
	/**
	 * Synchronize the add reminder op.
	 */
	public void syncAddVReminder(String sName, KVSet kvs, FileInfo fi) throws DLException;

	/**
	 * Synchronize the update reminder op.
	 */
	public void syncUpdateVReminder(String sName, KVSet kvs, FileInfo fi) throws DLException;

	/**
	 * Synchronize the remove reminder op.
	 */
	public void syncRemoveVReminder(String sName, KVSet kvs, FileInfo fi) throws DLException;

	/**
	 * Synchronize the update voiceprint op.
	 */
	public void syncUpdateVoiceprint(String sName, FileInfoSet fis) throws DLException;
	
	/**
	 * Synchronize the update entity files op.
	 */
	public void syncUpdateEntityFiles(String sName, FileInfoSet fis) throws DLException;
	/**
	 * Synchronize the update files op.
	 */
	public void syncUpdateFiles(FileInfoSet fis) throws DLException;
	/**
	 * Synchronize the report logs op.
	 */
	public void syncReportLogs(FileInfoSet fis) throws DLException;
	/**
	 * Synchronize the backup op.
	 */
	public void syncBackup() throws DLException;
	/**
	 * Synchronize the sweep op.
	 */
	public void syncSweep() throws DLException;
	/**
	 * Synchronize the update member timestamp
	 */
	public void syncMemberTimestamp(String sName, String sMember, long lTS) throws DLException;

	/**
	 * Synchronize a device status replacement, keyed by device id rather than by name.
	 */
	public void syncReplaceDeviceStatus(String sDeviceId, String sStatus) throws DLException;
	
	/**
	 * Synchronize application data. This op, the enrollment ops and the call info ops declare no
	 * DLException.
	 */
	public void syncApplicationData(String sName, String appName, String key, VSet data);
	
	/**
	 * Synchronize the add enrollment lexicon op, with its timestamp.
	 */
	public void syncAddEnrollmentLexicon(String sName, Enrollment e, byte []bLexicon, boolean bIsSpeaker, long timestamp);
	
	/**
	 * Synchronize the add enrollment op, with its timestamp.
	 */
	public void syncAddEnrollment(String sName, Enrollment e, byte [] bVoicePrint, boolean bIsSpeaker, long timestamp);
	
	/**
	 * Synchronize the remove enrollment op, with its timestamp.
	 */
	public void syncRemoveEnrollment(String sName, Enrollment e, long timestamp);
	
	/**
	 * Synchronize the deferred remove op.
	 */
	public void syncDeferredRemove(String sName) throws DLException;
	
	/**
	 * Synchronize the add call info op.
	 */
	public void syncAddCallInfo(String sName, DeptCallInfo dci);

	/**
	 * Synchronize the update call info op.
	 */
	public void syncUpdateCallInfo(String sName, DeptCallInfo dci);

	/**
	 * Synchronize the remove call info op.
	 */
	public void syncRemoveCallInfo(String sName, DeptCallInfo dci);
		
	/**
	 * Synchronize the update grammars op; it takes no arguments.
	 */
	public void syncUpdateGrammars();	
}
