/*
 * Acts as a control-stream client to another server in the cluster, logging in as "Cluster" by
 * default. Each getRemote method sends a request signal. The reply arrives through receiveSignal,
 * which dispatches it to the matching handleSet method; that method stores the payload in a field,
 * and the getter then returns that field. Every send uses the one shared ErrorInfo, so its code
 * and message describe the latest send.
 */
package server;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ClusterStream extends CControlStream
{
	private static final Logger log = LoggerFactory.getLogger(ClusterStream.class);
	private KVSet kvsSystemInfo;
	private FileInfoSet fisSystem;
	private int cPartitions;
	private StringSet ssEntityNames;
	private EntityInfo ei;
	private byte byFileChunk[];
	private int nFileChunk;
	private SyncTrans st;
	private ErrorInfo eri = new ErrorInfo();

	/**
	 * Resolved once when the class loads, then passed as the local address for every stream.
	 */
	private static String sLocalHostIPAddress = ServerConfig.getHostIPAddress();

	public ClusterStream(String sHost, long iConnectTimeout, long iResponseTimeout) {
		// sHost is the host name of the server
		this(sHost, "Cluster", iConnectTimeout, iResponseTimeout);
	}

	// Opposite endpoint is a syvario server
	public ClusterStream(String sHost, String sLogin, long iConnectTimeout, long iResponseTimeout) {
		super("ClusterStream",
			  sHost,
			  sLocalHostIPAddress,
			  sLogin,
			  iConnectTimeout,
			  iResponseTimeout);
	}
	public boolean login() {
		return send(new ControlStream.LoginAdmin(iSession, sClient, "", "", "", 0L, "", ""));
	}
	
	public KVSet getRemoteSystemInfo(FileInfoSet fis) throws CSException {
		if (!send(new ControlStream.GetRemoteSystemInfo(iSession,""))) error("RemoteSystemInfo");
		// Appends the received file infos to the caller's set rather than replacing its contents.
		fis.addMulti(fisSystem);
		return kvsSystemInfo;
	}

	public int getRemoteCountPartitions(String sSite) throws CSException {
		if (!send(new ControlStream.GetRemoteCountPartitions(iSession,"",sSite)))
			error("RemoteCountPartitions");
		return cPartitions;
	}

	public StringSet getRemoteEntityNames(int iEntityType, String sSite, int iPartition) throws CSException {
		if (!send(new ControlStream.GetRemoteEntityNames(iSession,"",iEntityType,sSite,iPartition)))
			error("RemoteEntityNames");
		return ssEntityNames;
	}

	public EntityInfo getRemoteEntityInfo(String sName) throws CSException {
		if (!send(new ControlStream.GetRemoteEntityInfo(iSession,"",sName)))
			error("RemoteEntityInfo");
		return ei;
	}

	/**
	 * Copies the whole stored chunk into by from offset zero, so by must be at least that long or
	 * arraycopy throws IndexOutOfBoundsException; the return value is the count the reply gave,
	 * not the array length.
	 */
	public int getRemoteFileChunk(FileInfo fi, long iPos, int nMaxBytes, byte[] by) throws CSException {
		if (!send(new ControlStream.GetRemoteFileChunk(iSession,"",fi,iPos,nMaxBytes)))
			error("RemoteFileChunk");
		System.arraycopy(byFileChunk,0,by,0,byFileChunk.length);
		return nFileChunk;
	}

	/**
	 * Like login, this reports failure only through its boolean result rather than throwing;
	 * splitBrain ignores its result entirely.
	 */
	public boolean startSyncSession() {
		return send(new ControlStream.StartSyncSession(iSession, "", NetworkMan.getHostName()));
	}
	
	// Get the next partition transaction from the sync queue of an active server from the sync client side.
	public SyncTrans getNextTrans() throws CSException {
		if (!send(new ControlStream.GetNextTrans(iSession, "")))
			error("GetNextTrans");
		return st;
	}

	protected void handleConnectionFailed(IOException ioe) {
		log.info("Cluster Stream socket connection failed: " + ioe.getMessage());
		super.handleConnectionFailed(ioe);
	}

	public void splitBrain(String sHost, long iStartTime) {
		send(new ControlStream.SplitBrain(iSession, "", sHost, iStartTime));
	}
	
	public boolean send(ControlStream.ControlSignal si) {
		return send(si, eri);
	}
	
	public void receiveSignal(Signal si) {
		((ControlStream.ControlSignal)si).dispatch(this);
	}

	public void handleSetRemoteSystemInfo(KVSet kvsSystemInfo, FileInfoSet fisSystem) {
		this.kvsSystemInfo = kvsSystemInfo;
		this.fisSystem = fisSystem;
	}

	public void handleSetRemoteCountPartitions(int cPartitions) {
		this.cPartitions = cPartitions;
	}
	
	public void handleSetRemoteEntityNames(StringSet ssEntityNames) {
		this.ssEntityNames = ssEntityNames;
	}

	public void handleSetRemoteEntityInfo(EntityInfo ei) {
		this.ei = ei;
	}

	public void handleSetRemoteFileChunk(int nFileChunk, byte[] byFileChunk) {
		this.nFileChunk = nFileChunk;
		this.byFileChunk = byFileChunk;
	}

	public void handleSetNextTrans(SyncTrans st) {
		this.st = st;
	}

	/**
	 * Drops the connection before throwing, and builds the message from the code and text left in
	 * the shared ErrorInfo by the failed send.
	 */
	private void error(String sError) throws CSException {
		disconnect();
		throw new CSException(sError + " Code: " + eri.getResultCode() + " Message: " +
			eri.getErrorMessage());
	}

	public static class CSException extends DLException
	{
		public CSException(String sError) {
			super(sError);
		}
	}
}
