/*
 * Connects the server process to its controller over a socket and turns each incoming control
 * signal into a call on one of the handle methods, which use the managers cached from Server to
 * act on users, groups, sites, devices, cluster state and directory configurations. Each request
 * carries a session number, and the reply goes back on that same session. Requests that return
 * data send a Set signal first and then Ack 0; the others send only an Ack with a result code. The
 * private check helpers send the failure Ack themselves and return null or false, so a handler
 * that receives such a value returns without sending anything more. All outgoing traffic,
 * including the unsolicited notify and page signals, passes through the synchronized sendSignal.
 */
package server;

import com.syvario.voice.server.cluster.dto.FileChunk;

import java.io.IOException;
import java.net.Socket;
import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Server-side ControlStream that gives the base class the stream name "ServerStream" and keeps one
 * reference per manager, so handlers do not have to fetch each manager through Server on every
 * request.
 */
public class ServerStream extends ControlStream {


	private static final Logger log = LoggerFactory.getLogger(ServerStream.class);

	/**
	 * Owning server; it is also passed to every loader, Entity lookup and ThirdPartyCaller, so all
	 * handlers work on this one server's data.
	 */
	private Server s;
	/**
	 * These manager references are assigned only in the constructor. A manager replaced inside
	 * Server after construction would not be seen by this stream.
	 */
	private SystemInfoMan sim;
	private UserMan um;
	private LocationMan lm;
	private SiteMan sm;
	private GroupMan gm;
	private DeviceMan dm;
	private NameInfoMan nim;
	private ClusterMan cm;
	private AuthenticationMan am;
	private ApplicationEventMan aem;
	private ADMan adcm;
	private PresenceMan prm;

	public ServerStream(Server s) {
		super("ServerStream");
		this.s = s;
		// Every manager is read before the stream is started, so handlers never see an unset field
		// once signals begin to arrive.
		this.sim = s.getSystemInfoMan();  
		this.um = s.getUserMan();
		this.lm = s.getLocationMan();
		this.sm = s.getSiteMan();
		this.gm = s.getGroupMan();
		this.dm = s.getDeviceMan();
		this.nim = s.getNameInfoMan();
		this.cm = s.getClusterMan();
		this.am = s.getAuthenticationMan();
		this.aem = s.getApplicationEventMan();
		this.adcm = s.getActiveDirectoryMan();
		this.prm = s.getPresenceMan();
		// This key/value set travels with ServerStarted and UpdateClusterMode, so the controller
		// receives the "stream-application" entry in both signals.
		getThisStreamKVS().put("stream-application", "Server");
		// The peer protocol starts out equal to this stream's own protocol, so both ends begin
		// from the same assumption.
		setPeerProtocol(getThisProtocol());
	}

	public void start() {
		try {
			// The remote end is the configured host IP at getPortNo(). The local end binds to the
			// configured host address with port 0, which lets the operating system choose a free
			// local port.
			Socket so = new Socket(ServerConfig.getHostIPAddress(),
					getPortNo(),
					ServerConfig.getHostInetAddress(), 0);
			// The connected socket and the server's queue go to the base class's start. That call
			// is reached only when the socket was created without an IOException.
			start(so, s.getQ());
		} catch (IOException e) {
			// A failure to connect or bind goes only to Debug.fail. The base start is never called
			// in that case.
			Debug.fail("Could not connect to server controller: ", e);
		}
	}

	public void serverStarted() {
		// Carries this stream's key/value set, including the "stream-application" entry added in
		// the constructor.
		sendSignal(new ControlStream.ServerStarted(getThisStreamKVS()));
	}

	public void updateClusterMode(int iClusterMode) {
		// The cluster mode is forwarded unchanged and is not range-checked here.
		sendSignal(new ControlStream.UpdateClusterMode(iClusterMode, getThisStreamKVS()));
	}

	public void sendHeartbeat() {
		// A heartbeat has no session number, and no ack is expected for it from this side.
		sendSignal(new ControlStream.Heartbeat());
	}

	public void setErrorMessage(String sError) {
		sendSignal(new ControlStream.SetErrorMessage(sError));
	}

	public void reportStatus(int iSession,
			String sTitle,
			int iStatus,
			String sStatus,
			int iPercentDone,
			String sError) {
		// Progress is forwarded as given. iPercentDone and iStatus are not validated here.
		sendSignal(new ControlStream.ReportStatus(iSession,
				sTitle,
				iStatus,
				sStatus,
				iPercentDone,
				sError));
	}

	@Override
	protected void handleConnectionFailed(IOException ioe) {
		// The stream is closed before the failure is reported, so whatever Debug.fail does
		// afterwards, the broken connection is no longer held open by this stream.
		close();
		Debug.fail("Connection to server controller failed: ", ioe);
	}

	/**
	 * Logs only signals that mark themselves loggable. It then casts to ControlSignal, so any
	 * other Signal type would throw ClassCastException, and passes this stream to the signal's own
	 * dispatch.
	 */
	public void receiveSignal(Signal si) {
		if (si.isLoggable())
			log.info("ServerStream RX " + si);
		((ControlSignal)si).dispatch(this);			
	}

	protected void postSignal(Signal si) {
		// Immediate signals skip the base class's posting and are handled at once on the calling
		// thread. Every other signal, including null, goes to super.postSignal.
		if (si != null && si.isImmediate())
			receiveSignal(si);							
		else
			super.postSignal(si);
	}

	/**
	 * Logging happens outside the lock, but the write itself is synchronized on this stream.
	 * Callers on different threads therefore cannot interleave the bytes of two signals.
	 */
	public void sendSignal(Signal si) {
		if (si.isLoggable())
			log.info("TX " + si);
		synchronized (this) {
			super.sendSignal(si);
		}
	}

	public void handleShutDown(int iSession,
			String sLogin,
			int iExitCode,
			int iReason) {
		// Shutdown sends no ack. The requesting login, exit code and reason are passed straight to
		// the server.
		s.shutDown(sLogin, iExitCode, iReason);
	}

	public void handleCreateEntity(int iSession,
			String sLogin,
			EntityData ed) {
		try {
			// The loader is picked from the entity type for this session. The created data is sent
			// back as SetEntityData followed by Ack 0, and the audit is written only after that
			// reply.
			EntityData edCreate = Loader.getLoader(s, iSession, ed.getType()).create(ed);
			sendEntityData(iSession, edCreate);
			ReportLog.audit(sLogin, "Create", edCreate.getName()); 
		} catch (DLException e) {
			// A DLException becomes an ack with the exception's own result code and message, and
			// no audit entry is written.
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleUpdateEntity(int iSession,
			String sLogin,
			EntityData edNew,
			EntityData edBase) {
		try {
			// edBase is the version the caller started from; the loader receives it together with
			// edNew.
			sendEntityData(iSession,
					Loader.getLoader(s, iSession, edNew.getType()).update(edNew, edBase));
			// The audit entry uses edBase's name, not the name in the returned data.
			ReportLog.audit(sLogin, "Update", edBase.getName()); 
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleRemoveEntity(int iSession,
			String sLogin,
			String sName) {
		try {
			// The audit is written before the removal is attempted, so a remove that throws
			// DLException still leaves a Delete entry in the report log.
			ReportLog.audit(sLogin, "Delete", sName); 
			// The loader here is chosen from the entity name, unlike the create path, which uses
			// the type.
			Loader.getLoader(s, iSession, sName).remove(sName);
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleCreateEntity(int iSession,
			String sLogin,
			int iEntityType,
			KVSet kvs) {
		try {
			// The raw key/value set is wrapped in VSDataInputStream and loaded by the loader for
			// iEntityType. After that, the reply and audit follow the same path as the EntityData
			// create.
			EntityData edCreate = Loader.getLoader(s, iSession, iEntityType).load(new VSDataInputStream(kvs));
			sendEntityData(iSession, edCreate);
			ReportLog.audit(sLogin, "Create", edCreate.getName()); 
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleUpdateEntity(int iSession,
			String sLogin,
			String sName,
			KVSet kvs) {
		try {
			sendEntityData(iSession,
					Loader.getLoader(s, iSession, sName).update(new VSDataInputStream(kvs)));
			ReportLog.audit(sLogin, "Update", sName); 
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleLoginDeviceUser(int iSession,
			String sLogin,
			String sUserName,
			MACAddr ma) {
		// The named user must exist and must not be active. Each failed check has already sent its
		// own ack, so the method just returns.
		User u = checkUserExists(iSession, sUserName);
		if (u == null)
			return;
		if (!checkUserNotActive(iSession, u))
			return;
		// Finds whoever UserMan currently maps to this MAC address. If that user reports the same
		// address, that user must also be inactive, or the login is refused with ack 44.
		User uExisting = um.getUserWithMACAddr(ma);
		if (uExisting != null) {
			if (ma.equals(uExisting.getMACAddr())) {
				if (!checkUserNotActive(iSession, uExisting))
					return;
			} else {
				// A mismatch between UserMan's MAC index and the user's own address is only
				// logged, and the login goes on.
				log.error("User: {} MAC address: {} does not match the MAC address: {} in UserMan", uExisting.getName(), uExisting.getMACAddr(), ma);
			}
		}
		MACAddr maCurrent = u.getMACAddr();
		// A login license is checked only when the target user has no MAC address yet. A user who
		// already has a non-null address skips the license check; when the check fails, ack 17 is
		// sent.
		boolean bNeedLoginLicense = maCurrent.isNull();
		if (bNeedLoginLicense && !um.isLicenseAvailableForLogin(u.getFullName())) {
			sendAck(iSession, 17);
			return;
		}
		um.loginUser(sUserName, ma, true);
		sendAck(iSession, 0);
	}

	public void handleLogoutDeviceUser(int iSession,
			String sLogin,
			String sUserName) {
		// Logout applies the same existence and not-active checks as login, so an active user is
		// refused with ack 44 before logoutUser is called.
		User u = checkUserExists(iSession, sUserName);
		if (u == null)
			return;
		if (!checkUserNotActive(iSession, u))
			return;
		um.logoutUser(sUserName);
		sendAck(iSession, 0);
	}

	public void handleLoginUser(int iSession,
			String sLogin,
			String sLoginID,
			String sPassword,
			String sIPAddr,
			long iTimestamp) {
		User u = checkUserWithLoginExists(iSession, sLoginID);
		if (u == null)
			return;
		// A result of 0 from AuthenticationMan means success, and the full user data is returned.
		// Any other value is sent back unchanged as the ack code.
		int iResult = am.checkLoginUser(iSession, sLogin, u, sPassword, sIPAddr, iTimestamp);
		if (iResult == 0)
			sendEntityData(iSession, u);
		else
			sendAck(iSession, iResult);
	}

	public void handleADLoginUser(int iSession,
			String sLogin,
			String sADLoginID,
			String sPassword,
			String sIPAddr,
			long iTimestamp,
			String sADConfigName)
	{
		// The AD configuration must exist, be enabled, be connected and be activated. The AD login
		// must then map to a local user. Only after all of that are the credentials checked, and
		// each failed step has already sent its ack.
		ADInfo.Config adiConfig = checkADConfigExists(iSession, sADConfigName);
		if (adiConfig == null)
			return;
		if (!checkADConfigActive(iSession, adiConfig))
			return;
		User u = checkADUserWithLoginExists(iSession, sADLoginID, adiConfig);
		if (u == null)
			return;
		int iResult = am.checkADLoginUser(iSession, sLogin, sADLoginID, u, sPassword, sIPAddr, iTimestamp, adiConfig);
		if (iResult == 0)
			sendEntityData(iSession, u);
		else
			sendAck(iSession, iResult);
	}

	public void handleCheckUserCredentials(int iSession,
			String sLogin,
			String sLoginID,
			String sPassword,
			long iTimestamp) {
		User u = checkUserWithLoginExists(iSession, sLoginID);
		// A missing login sends ack 5 from the lookup helper. Otherwise the ack code is whatever
		// checkUserCredentials returns, and no entity data is sent.
		if (u != null)
			sendAck(iSession, am.checkUserCredentials(iSession, sLogin, u, sPassword, iTimestamp));
	}

	public void handleLoginAdmin(int iSession,
			String sLogin,
			String sLoginID,
			String sPassword,
			String sIPAddr,
			long iTimestamp,
			String sAppName,
			String sCertificate) {
		// No lookup is done here. All admin validation happens in AuthenticationMan, and its
		// return value becomes the ack code.
		sendAck(iSession, am.checkLoginAdmin(iSession, sLogin, sLoginID, sPassword, sIPAddr, iTimestamp, sAppName, sCertificate));
	}

	public void handleADLoginAdmin(int iSession,
			String sLogin,
			String sADLoginID,
			String sADPassword,
			String sIPAddr,
			long iTimestamp,
			String sADConfigName)
	{
		// Follows the same configuration and user-mapping checks as the AD user login, but the
		// final check is checkADLoginAdmin with the admin password.
		ADInfo.Config adiConfig = checkADConfigExists(iSession, sADConfigName);
		if (adiConfig == null)
			return;
		if (!checkADConfigActive(iSession, adiConfig))
			return;
		User u = checkADUserWithLoginExists(iSession, sADLoginID, adiConfig);
		if (u == null)
			return;
		int iResult = am.checkADLoginAdmin(iSession, sLogin, sADLoginID, u, sADPassword, sIPAddr, iTimestamp, adiConfig);
		if (iResult == 0)
			sendEntityData(iSession, u);
		else
			sendAck(iSession, iResult);
	}


	public void handleCheckAdminCredentials(int iSession,
			String sLogin,
			String sLoginID,
			String sPassword,
			long iTimestamp,
			String sAppName,
			String sFileName) {
		// As with the plain admin login, all checks happen in AuthenticationMan, and sFileName is
		// passed through to it.
		sendAck(iSession, am.checkAdminCredentials(iSession, sLogin, sLoginID, sPassword, iTimestamp, sAppName, sFileName));
	}

	public void handleGetUserWithGenericIdentifier(int iSession,
			String sLogin,
			String sIdentifier) {
		// sendEntityData ignores a null entity, so on a failed lookup the only reply is the ack 5
		// already sent by the helper.
		sendEntityData(iSession, checkUserWithGenericIdentifierExists(iSession, sIdentifier));
	}

	public void handleGetUserDataForLoginName(int iSession,
			String sLogin,
			String sLoginName) {
		sendEntityData(iSession, checkUserWithLoginExists(iSession, sLoginName));
	}

	public void handleGetUserDataForMACAddr(int iSession,
			String sLogin,
			MACAddr ma) {
		// Uses the MAC overload of checkUserExists, which treats a user with an empty name as
		// missing.
		sendEntityData(iSession, checkUserExists(iSession, ma));
	}

	public void handleGetEntityData(int iSession, 
			String sLogin, 
			String sName) {
		// When the lookup fails, the ack code depends on the type inferred from the name; see
		// getInvalidEntityCode.
		sendEntityData(iSession, checkEntityExists(iSession, sName));
	}

	public void handleGetSystemInfo(int iSession, String sLogin) {
		// The server's current SystemInfo is sent in full before the ack.
		sendSignal(new ControlStream.SetSystemInfo(iSession, s.getSystemInfo()));
		sendAck(iSession, 0);
	}

	public void handleUpdateSystemInfo(int iSession,
			String sLogin,
			SystemInfo siNew, 
			SystemInfo siBase) {
		// merge is called on siNew with the current system info and siBase, and siNew itself is
		// then handed to updateSystem. Any return value of merge is not used.
		siNew.merge(sim.getSystemInfo(), siBase);
		sim.updateSystem(siNew);
		// The audit is written only after updateSystem returns.
		ReportLog.audit(sLogin, "Update System"); 
		sendAck(iSession, 0);
	}

	// reload license files
	public void handleRefreshLicense(int iSession, String sLogin) {
		// The audit is recorded as "Update System" and is written before the reload is attempted.
		ReportLog.audit(sLogin, "Update System");
		// This local lm hides the LocationMan field of the same name for the rest of the method.
		LicenseMan lm = s.getLicenseMan();
		LicenseMan.LicenseReloadResult lrr = lm.refreshLicense(lm.getLicenseDir().getAbsolutePath(), true);
		// create return msg
		StringBuilder sb = new StringBuilder();
		// Messages are joined with single spaces. For example, ["a", "b"] gives "a b", and an
		// empty list gives an empty message.
		for(String msg : lrr.getMessages()) {
			if (sb.length() > 0) {
				sb.append(" ");
			}
			sb.append(msg);
		}
		int rcCode = 0;
		// Code 55 is returned when an error occurred or when a restart is required. The joined
		// messages go with the ack in both cases, and the code is 0 otherwise.
		if(lrr.isErrorOccurred() || lrr.isRequiresRestart()) {
			rcCode = 55;
		}
		sendAck(iSession, rcCode, sb.toString());
	}

	public void handleGetNameInfo(int iSession,
			String sLogin,
			int cDeltas) {
		NameInfoDeltaSet nids;
		// When deltas counted from cDeltas are still cached, only those are sent; otherwise every
		// delta is sent. The current delta count goes with them so the caller can ask from that
		// point next time. The ack is sent unlogged.
		if (nim.areDeltasCached(cDeltas)) 
			nids = nim.getDeltas(cDeltas);
		else 
			nids = nim.getAllDeltas();
		sendSignal(new ControlStream.UpdateNameInfo(iSession,
				nids,
				nim.getCountDeltas()));
		sendAck(iSession, 0, false);
	}

	public void handleGetBadgeStatusSet(int iSession,
			String sLogin,
			StringSet ssUserNames) {
		// Badge status is looked up only for the given user names.
		sendSignal(new ControlStream.SetBadgeStatusSet(iSession,
				um.getBadgeStatusSet(ssUserNames)));
		sendAck(iSession, 0);
	}

	public void handleGetTelStatusSet(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetTelStatusSet(iSession,
				sm.getTelStatusSet()));
		sendAck(iSession, 0);
	}

	public void handleGetGroupsWithManager(int iSession,
			String sLogin,
			String sManager) {
		// The user must exist. The names of the groups that user manages are sent, and the ack
		// follows only when the lookup succeeded.
		User uManager = checkUserExists(iSession, sManager);
		if (uManager != null) {
			sendSignal(new ControlStream.SetGroupsWithManager(iSession,
					uManager.getManagedGroups().getNames()));
			sendAck(iSession, 0);
		}
	}

	public void handleGetGroupsWithDeviceManager(int iSession,
			String sLogin,
			String sDeviceManager) {
		// Same shape as handleGetGroupsWithManager, but uses the groups the user manages as a
		// device manager.
		User uManager = checkUserExists(iSession, sDeviceManager);
		if (uManager != null) {
			sendSignal(new ControlStream.SetGroupsWithDeviceManager(iSession,
					uManager.getDeviceManagedGroups().getNames()));
			sendAck(iSession, 0);
		}
	}

	public void handleGetGroupsWithUser(int iSession, 
			String sLogin, 
			String sUserName,
			String sSiteName,
			boolean bImmediate) {
		StringSet ssGroupNames = new StringSet();
		// An empty user name means no particular user. The reply is the Everyone group of
		// sSiteName, plus the everyone-everywhere group when bImmediate is false.
		if (sUserName.equals(""))  {
			ssGroupNames.add(GroupMan.getEveryone(sSiteName));
			if (!bImmediate)
				ssGroupNames.add(GroupMan.getEveryoneEverywhere());
		} else {
			User u = checkUserExists(iSession, sUserName);
			if (u == null)
				return;
			if (bImmediate)
				ssGroupNames.add(u.getImmediateGroups().getNames());
			else
				ssGroupNames.add(u.getGroups().getNames());
			// The user's own site's Everyone group is swapped for sSiteName's. For example, a user
			// at site A asked about site B gets B's Everyone group and not A's.
			ssGroupNames.remove(GroupMan.getEveryone(u.getSiteName()));
			ssGroupNames.add(GroupMan.getEveryone(sSiteName));					
		}
		sendSignal(new ControlStream.SetGroupsWithMember(iSession,
				ssGroupNames));
		sendAck(iSession, 0);
	}

	public void handleGetGroupsWithMember(int iSession, 
			String sLogin,
			String sMemberName, 
			boolean bImmediate) {
		Entity e = checkEntityExists(iSession, sMemberName);
		if (e == null)
			return;
		// The name must resolve to a user or a group. Any other existing entity is refused with
		// ack 5.
		if (!e.isUser() && !e.isGroup()) {
			sendAck(iSession, 5);
			return;
		}
		StringSet ssGroupNames;
		if (bImmediate)
			ssGroupNames = gm.getGroupsWithImmediateMember(sMemberName).getNames();
		else 
			ssGroupNames = gm.getGroupsWithMember(sMemberName).getNames();
		sendSignal(new ControlStream.SetGroupsWithMember(iSession,
				ssGroupNames));
		sendAck(iSession, 0);
	}

	public void handleGetGroupWithGenericIdentifier(int iSession,
			String sLogin,
			String sIdentifier) {
		sendEntityData(iSession, checkGroupWithGenericIdentifierExists(iSession, sIdentifier));
	}

	public void handleGetEntityNamesWithGenericIdentifier(int iSession, 
			String sLogin, 
			StringSet ssIdentifiers,
			int[] iaSubType) {
		// map Name to Generic Identifier through LinkedHashMap
		LinkedHashMap<String, String> lhmNameIdentifier = Entity.getEntityNamesWithGenericIdentifier(s, ssIdentifiers, iaSubType);
		// The map built by Entity.getEntityNamesWithGenericIdentifier is sent as is, keeping its
		// insertion order.
		sendSignal(new ControlStream.SetEntityNamesWithGenericIdentifier(iSession, lhmNameIdentifier));
		sendAck(iSession, 0);
	}

	public void handleGetSubgroups(int iSession, 
			String sLogin, 
			String sGroupName,
			boolean bImmediate) {
		Group g = checkGroupExists(iSession, sGroupName);
		if (g == null)
			return;
		// Immediate subgroups are direct children only. Otherwise the full set from getSubgroups
		// is used, and the names are sorted before sending.
		GroupSet gs = bImmediate ? g.getImmediateSubgroups() : g.getSubgroups();
		sendSignal(new ControlStream.SetSubgroups(iSession,
				gs.getSortedNames(s)));
		sendAck(iSession, 0);
	}

	public void handleSetGroups(int iSession,
			String sLogin,
			String sUserName,
			StringSet ssGroupsNew,
			StringSet ssGroupsBase) {
		User u = checkUserExists(iSession, sUserName);
		if (u == null)
			return;
		// Every group named in the new set must exist. The first missing one sends ack 7 and stops
		// the request.
		GroupSet gsNew = checkGroupsExist(iSession, ssGroupsNew);
		if (gsNew == null)
			return;
		// The new set is merged with the user's current immediate groups, using the base set
		// reduced to groups that still exist. No audit is written for this change.
		GroupSet gsMerge = gsNew.merge(u.getImmediateGroups(), gm.getExistingGroups(ssGroupsBase));
		u.setGroups(gsMerge);
		sendAck(iSession, 0);
	}

	public void handleAddMember(int iSession,
			String sLogin,
			String sGroupName,
			String sMemberName) {
		try {
			// Membership changes go through GroupLoader. The audit and Ack 0 happen only if no
			// DLException was thrown.
			new GroupLoader(s, iSession).addMember(sGroupName, sMemberName);
			ReportLog.audit(sLogin, "Add Group Member", sGroupName, sMemberName); 
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleRemoveMember(int iSession,
			String sLogin,
			String sGroupName,
			String sMemberName) {
		try {
			new GroupLoader(s, iSession).removeMember(sGroupName, sMemberName);
			ReportLog.audit(sLogin, "Remove Group Member", sGroupName, sMemberName); 
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleUpdateMembers(int iSession,
			String sLogin,
			String sGroupName,
			StringSet ssMemberNames) {
		try {
			// Replaces the whole member list of sGroupName, following the same error and audit
			// path as add and remove.
			new GroupLoader(s, iSession).updateMembers(sGroupName, ssMemberNames);
			ReportLog.audit(sLogin, "Update Group Members", sGroupName); 
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleGetPermissions(int iSession,
			String sLogin,
			StringSet ssGroups,
			boolean bAntiPermissions) {
		GroupSet gs = new GroupSet();
		for (int i = 0; i < ssGroups.size(); i++) {
			Group g;
			// The first missing group sends ack 7 and aborts the request, so no partial permission
			// set is sent.
			if ((g = checkGroupExists(iSession, ssGroups.elementAt(i))) == null)
				return;
			gs.add(g);
			// Each group is added together with every group that contains it. For example,
			// requesting [A], where A is a member of B, evaluates permissions over {A, B}.
			gs.add(gm.getGroupsWithMember(g.getName()));
		}
		sendSignal(new ControlStream.SetPermissions(iSession,
				bAntiPermissions ? gs.getAntiPermissions() : gs.getPermissions()));
		sendAck(iSession, 0);
	}

	public void handleGetUserPermissions(int iSession,
			String sLogin,
			String sUserName,
			boolean bAntiPermissions) {
		User u = checkUserExists(iSession, sUserName);
		if (u == null)
			return;
		// bAntiPermissions selects the anti-permission set instead of the permission set; both
		// come from the user.
		sendSignal(new ControlStream.SetUserPermissions(iSession,
				bAntiPermissions ? u.getAntiPermissions() : u.getPermissions()));
		sendAck(iSession, 0);
	}

	public void handleGetLicenseInfo(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetLicenseInfo(iSession,
				s.getLicenseMan().getLicenseInfo()));
		sendAck(iSession, 0);
	}

	public void handleBackup(int iSession, String sLogin) {
		// The backup runs inside this call. Ack 0 is sent after it returns, and there is no
		// failure path here.
		BackupMan.backup(iSession);
		ReportLog.audit(sLogin, "Backup"); 
		sendAck(iSession, 0);
	}

	public void handleGetBackupFileInfo(int iSession, String sLogin) {
		// The backup file information comes from LocalRestoreMan's static accessor.
		sendSignal(new ControlStream.SetBackupFileInfo(iSession,
				LocalRestoreMan.getBackupFileInfo()));
		sendAck(iSession, 0);
	}

	public void handleLoadData(int iSession,
			String sLogin,
			int iLoadType,
			int iLoadOp,
			String sFileName,
			boolean bValidate) {
		// iLoadType selects the loader and data kind: 0 users, 1 groups, 2 group members, 3
		// locations, 4 devices, 5 addresses, 6 APs, 7 sites. iLoadOp is passed only for types 0, 1
		// and 4.
		switch (iLoadType) {
		case 0:
			new UserCSVLoader(s, iSession).loadUsersFromCSV(sFileName, iLoadOp, bValidate);
			break;
		case 1:
			new GroupCSVLoader(s, iSession).loadGroupsFromCSV(sFileName, iLoadOp, bValidate);
			break;
		case 2:
			new GroupCSVLoader(s, iSession).loadMembersFromCSV(sFileName, bValidate);
			break;
		case 3:
			new LocationCSVLoader(s, iSession).loadLocationsFromCSV(sFileName, bValidate);
			break;
		case 4:
			new DeviceCSVLoader(s, iSession).loadDevicesFromCSV(sFileName, iLoadOp, bValidate);
			break;
		case 5:
			new UserCSVLoader(s, iSession).loadAddressesFromCSV(sFileName, bValidate);
			break;
		case 6:
			new LocationCSVLoader(s, iSession).loadAPsFromCSV(sFileName, bValidate);
			break;			
		case 7:
			new SiteCSVLoader(s, iSession).loadSitesFromCSV(sFileName, bValidate);
			break;
		default:
			Debug.fail();
		}
		// Validation-only runs are not audited. Real loads are audited as the load-op string
		// followed by the type string.
		if (!bValidate) 
			ReportLog.audit(sLogin, Loader.getLoadOpString(iLoadOp) + " " + getLoadTypeString(iLoadType));
		sendAck(iSession, 0);
	}

	public void handleUnloadData(int iSession,
			String sLogin,
			int iLoadType,
			String sFileName, 
			String sSite) {
		// Uses the same type numbering as handleLoadData. Every export is filtered by sSite except
		// type 7, which ignores the site.
		switch (iLoadType) {
		case 0:
			new UserCSVLoader(s, iSession).unloadUsersToCSV(sFileName, sSite);
			break;			
		case 1:
			new GroupCSVLoader(s, iSession).unloadGroupsToCSV(sFileName, sSite);
			break;
		case 2:
			new GroupCSVLoader(s, iSession).unloadMembersToCSV(sFileName, sSite);
			break;
		case 3:
			new LocationCSVLoader(s, iSession).unloadLocationsToCSV(sFileName, sSite);
			break;
		case 4:
			new DeviceCSVLoader(s, iSession).unloadDevicesToCSV(sFileName, sSite);
			break;			
		case 5:
			new UserCSVLoader(s, iSession).unloadAddressesToCSV(sFileName, sSite);
			break;
		case 6:
			new LocationCSVLoader(s, iSession).unloadAPsToCSV(sFileName, sSite);
			break;			
		case 7:
			new SiteCSVLoader(s, iSession).unloadSitesToCSV(sFileName);
			break;
		default:
			Debug.fail();
		}
		// Exports are always audited, with "Export " followed by the type string.
		ReportLog.audit(sLogin, "Export " + getLoadTypeString(iLoadType));
		sendAck(iSession, 0);
	}

	public void handleUpdateDisplayLevel(int iDisplayLevel) {
		// Only levels 0, 1 and 2 reach Log.setDisplayLevel. Any other value is ignored silently,
		// and no ack is sent because there is no session.
		switch (iDisplayLevel) {
		case 0:
			Log.setDisplayLevel(iDisplayLevel);
			break;
		case 1:
			Log.setDisplayLevel(iDisplayLevel);
			break;
		case 2:
			Log.setDisplayLevel(iDisplayLevel);
			break;
		default:
		}
	}

	public void handleGetChatRoomUsers(int iSession,
			String sLogin,
			String sChatGroup) {
		// The chat group must exist as a group; otherwise ack 7 has been sent and nothing more
		// follows.
		if (checkGroupExists(iSession, sChatGroup) == null)
			return;
		sendSignal(new ControlStream.SetChatRoomUsers(iSession,
				gm.getChatRoomNames(sChatGroup)));
		sendAck(iSession, 0);
	}

	public void handleUpdateChatRoomUsers(int iSession,
			String sLogin,
			String sChatGroup, 
			StringSet ssUsers) {
		try {
			// Chat room membership updates are not audited.
			new GroupLoader(s, iSession).updateChatGroup(sChatGroup, ssUsers);
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleExpandUsers(int iSession,
			String sLogin,
			StringSet ssNames) {
		// Names are expanded through Entity.expand, and only the names of the resulting users are
		// sent.
		sendSignal(new ControlStream.SetExpandedUsers(iSession,
				Entity.expand(s, ssNames).getNames()));
		sendAck(iSession, 0);
	}

	public void handleChangeSite(int iSession,
			String sLogin,
			String sSiteOld,
			String sSiteNew) {
		// Both sites are checked. Because of ||, a missing old site sends its ack 19 and the new
		// site is never checked.
		if (checkSiteExists(iSession, sSiteOld) == null || checkSiteExists(iSession, sSiteNew) == null)
			return;
		try {
			new SiteLoader(s, iSession).changeSiteAll(sSiteOld, sSiteNew);
			ReportLog.audit(sLogin, "Move All To Site", sSiteOld, sSiteNew); 
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleChangeSiteSelected(int iSession,
			String sLogin,
			StringSet ssNames,
			String sSite) {
		try {
			// The target site is not pre-checked here. Any error comes back from SiteLoader as a
			// DLException.
			new SiteLoader(s, iSession).changeSite(ssNames, sSite);
			ReportLog.audit(sLogin, "Move Selected To Site", sSite); 
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleGetFreqDeptInfoSet(int iSession,
			String sLogin,
			String sDeptName) {
		// checkDeptExists sends ack 40 both when the group is missing and when it exists but is
		// not a department.
		Group g = checkDeptExists(iSession, sDeptName);
		if (g == null)
			return;
		sendSignal(new ControlStream.SetFreqDeptInfoSet(iSession,
				DeptCallMan.getFreqDeptCallCounts(g)));
		sendAck(iSession, 0);
	}

	public void handleClearDeptCallInfo(int iSession,
			String sLogin,
			String sDeptName) {
		if (checkDeptExists(iSession, sDeptName) == null) 
			return;
		gm.clearDeptCallInfo(sDeptName);
		sendAck(iSession, 0);
	}

	public void handleClearDeptCallInfoForSite(int iSession,
			String sLogin,
			String sSiteName) {
		// An empty site name skips the site check and is passed to clearDeptCallInfoForSite
		// unchanged.
		if (!sSiteName.equals("") && checkSiteExists(iSession, sSiteName) == null) 
			return;
		gm.clearDeptCallInfoForSite(sSiteName);
		sendAck(iSession, 0);
	}

	public void handleGetDepartments(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetDepartments(iSession,
				gm.getDepartmentGroups().getSortedNames(s)));
		sendAck(iSession, 0);
	}

	public void handleGetDepartmentsForUser(int iSession,
			String sLogin,
			String sUserName) {
		User u = checkUserExists(iSession, sUserName);
		if (u == null) 
			return;
		sendSignal(new ControlStream.SetDepartments(iSession,
				u.getDepartments().getNames()));
		sendAck(iSession, 0);
	}

	public void handleUpdateDepartments(int iSession,
			String sLogin,
			StringSet ssGroupNames) {
		// updateDepartments is called outside any try block; no DLException is caught here.
		new GroupLoader(s, iSession).updateDepartments(ssGroupNames);
		ReportLog.audit(sLogin, "Update Departments");
		sendAck(iSession, 0);
	}


	public void handleGetCostCentersForUser(int iSession,
			String sLogin,
			String sUserName) {
		User u = checkUserExists(iSession, sUserName);
		if (u == null) 
			return;
		// Cost centers are read from the user directly, after the existence check.
		sendSignal(new ControlStream.SetCostCenters(iSession, u.getCostCenters()));
		sendAck(iSession, 0);
	}

	public void handleGetLocaleInfo(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetLocaleInfo(iSession,
				s.getLocaleMan().getLocaleInfo()));
		sendAck(iSession, 0);
	}

	public void handleGetPersonaInfo(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetPersonaInfo(iSession,
				um.getPersonaInfo().sortCI()));
		sendAck(iSession, 0);
	}

	public void handleGetRingTones(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetRingTones(iSession,
				um.getRingTones().sortCI()));
		sendAck(iSession, 0);
	}

	public void handleGetVersionInfo(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetVersionInfo(iSession,
				new VersionInfo()));
		sendAck(iSession, 0);
	}

	public void handleStartDChannelTrace(int iSession,
			String sLogin,
			String sSiteName) {
		Site sit = checkSiteExists(iSession, sSiteName);
		if (sit != null) {
			// The trace starts on the site object, and Ack 0 is sent only when the site exists.
			sit.startDChannelTrace();
			sendAck(iSession, 0);
		}
	}

	public void handleDataCheck(int iSession,
			String sLogin,
			int iCheckMask) {
		// No ack is sent here. DataChecker receives the session number and the check mask.
		DataChecker.check(iSession, s, iCheckMask);
	}

	public void handleGetCountNames(int iSession,
			String sLogin,
			String sSite) {
		sendSignal(new ControlStream.SetCountNames(iSession,
				Entity.getCountNames(s, sSite)));
		sendAck(iSession, 0);
	}

	public void handleGetRemoteSystemInfo(int iSession, String sLogin) {
		// Both the cluster system info and the system file info set come from ClusterMan in a
		// single reply.
		sendSignal(new ControlStream.SetRemoteSystemInfo(iSession, 
				cm.getSystemInfo(), 
				cm.getSystemFileInfoSet()));
		sendAck(iSession, 0);
	}

	public void handleGetRemoteCountPartitions(int iSession,
			String sLogin,
			String sSite) {
		sendSignal(new ControlStream.SetRemoteCountPartitions(iSession,
				cm.getMaxCountPartitions(sSite)));
		sendAck(iSession, 0);
	}

	public void handleGetRemoteEntityNames(int iSession,
			String sLogin,
			int iEntityType,
			String sSite,
			int iPartition) {
		sendSignal(new ControlStream.SetRemoteEntityNames(iSession,
				cm.getEntityNames(iEntityType, sSite, iPartition)));
		sendAck(iSession, 0);
	}

	public void handleGetRemoteEntityInfo(int iSession,
			String sLogin,
			String sName){
		// The entity info is sent even if ClusterMan returns null for it.
		EntityInfo ei = cm.getEntityInfo(iSession, sName);
		sendSignal(new ControlStream.SetRemoteEntityInfo(iSession, ei));
		sendAck(iSession, 0);
	}

	public void handleGetRemoteFileChunk(int iSession,
			String sLogin,
			FileInfo fi,
			long iPos,
			int nMaxBytes) throws IOException {
		// A fresh buffer of nMaxBytes is allocated for every request. An IOException from
		// ClusterMan is not caught here and propagates to the caller.
		byte[] by = new byte[nMaxBytes];
		FileChunk fc = cm.geFileChunkInfo(fi, iPos, by, nMaxBytes);
		if (fc.bytes > 0)
			sendSignal(new ControlStream.SetRemoteFileChunk(iSession, fc.bytes, fc.bya));
		else
			sendSignal(new ControlStream.SetRemoteFileChunk(iSession, fc.bytes, by));

		// The per-chunk ack is not logged, which keeps repeated chunk traffic out of the log.
		sendAck(iSession, 0, false);
		// A chunk shorter than requested is taken as the last one. For example, nMaxBytes 4096 and
		// fc.bytes 1000 logs that the transfer completed.
		if (fc.bytes != nMaxBytes)
			log.info("Transfer completed: " + fi + ".");
	}

	public void handleStartSyncSession(int iSession,
			String sLogin,
			String sHost) {
		// The sync session is keyed by this session number; handleRemoveSyncSession ends it later.
		cm.startSyncSession(iSession, sHost);
		ReportLog.audit(sLogin, "Cluster Sync");
		sendAck(iSession, 0);
	}

	public void handleGetNextTrans(int iSession,
			String sLogin,
			long iReceiveTime) {
		// A null transaction means there is nothing more to hand out, and ack 39 is sent. On
		// success, the ack carries an empty message and is not logged.
		SyncTrans tr = cm.getNextTrans(iSession, iReceiveTime);
		if (tr != null) {
			sendSignal(new ControlStream.SetNextTrans(iSession, tr));
			sendAck(iSession, 0, "", false);
		} else 
			sendAck(iSession, 39);
	}

	public void handleGetGroupStatusOverview(int iSession,
			String sLogin,
			StringSet ssGroupNames,
			boolean bOwned) {
		// Every named group must exist before the overview is built. A missing group sends ack 7
		// and nothing is sent afterwards.
		if (checkGroupsExist(iSession, ssGroupNames) != null) { 
			sendSignal(new ControlStream.SetGroupStatusOverview(iSession,
					gm.getGroupStatusOverview(ssGroupNames, bOwned)));
			sendAck(iSession, 0);
		}
	}

	public void handleGetGroupStatus(int iSession,
			String sLogin,
			String sGroupName,
			boolean bOwned) {
		if (checkGroupExists(iSession, sGroupName) != null) { 
			sendSignal(new ControlStream.SetGroupStatus(iSession,
					gm.getGroupStatus(sGroupName,
							bOwned)));
			sendAck(iSession, 0);
		}
	}

	public void handleGetClusterStatusAll(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetClusterStatusAll(iSession,
				s.getClusterMan().getClusterStatusAll()));
		sendAck(iSession, 0);
	}

	public void handleGetMasterHostName(int iSession,
			String sLogin) {
		String sMasterHostName = s.getClusterMan().getMasterHostName(); 
		// Ack 22 is sent when ClusterMan has no master host name. Otherwise the name is read from
		// ClusterMan a second time for the reply.
		if (sMasterHostName == null)
			sendAck(iSession, 22);
		else { 
			sendSignal(new ControlStream.SetMasterHostName(iSession,
					s.getClusterMan().getMasterHostName()));
			sendAck(iSession, 0);
		}
	}

	public void handleGetMembers(int iSession,
			String sLogin,
			String sGroupName,
			boolean bImmediate) {
		Group g = checkGroupExists(iSession, sGroupName);
		if (g != null) {
			// Immediate members are direct members only. getMembers returns the full set, and both
			// are sent as names.
			EntitySet es = bImmediate ? g.getImmediateMembers() : g.getMembers();
			sendSignal(new ControlStream.SetMembers(iSession, es.getNames()));
			sendAck(iSession, 0);
		}
	}

	public void handleGetReportLogFileInfo(int iSession,
			String sLogin,
			long iLastMod) {
		// Information is sent for log files newer than iLastMod before a new report log file is
		// started. Entries written after this call therefore go to the new file.
		sendSignal(new ControlStream.SetReportLogFileInfo(iSession, 
				ReportLog.getReportLogFileInfo(iLastMod)));
		ReportLog.startNewLogFile();
		sendAck(iSession, 0);
	}

	public void handleGetPBXSite(int iSession,
			String sLogin,
			String sSiteName) {
		Site sit = checkSiteExists(iSession, sSiteName);
		if (sit == null)
			return;
		// The reply is the name of the site's PBX site.
		sendSignal(new ControlStream.SetPBXSite(iSession, sit.getPBXSite().getName()));
		sendAck(iSession, 0);
	}

	public void handleGetFileChunk(int iSession,
			String sLogin, 
			String sSourceFile,
			long iPos,
			int nMaxBytes) {
		try {
			byte[] by = new byte[nMaxBytes];
			// Reads up to nMaxBytes starting at iPos. The whole buffer is sent along with the
			// count of bytes actually read.
			int nBytes = Util.fileRead(sSourceFile, iPos, by, nMaxBytes);
			sendSignal(new ControlStream.SetFileChunk(iSession, nBytes, by));
			sendAck(iSession, 0);
		} catch (IOException e) {
			// A read failure sends ack 32 with the exception message.
			sendAck(iSession, 32, e.getMessage());
		}
	}

	public void handleGetNameInfoSubset(int iSession,
			String sLogin,
			int iEntitySubtype,
			String sSortKey,
			int cElements) {
		sendSignal(new ControlStream.SetNameInfo(iSession,
				s.getNameInfoMan().getNameInfoSubset(iEntitySubtype, sSortKey, cElements)));
		sendAck(iSession, 0);
	}

	public void handleRemoveSyncSession(int iSession) {
		// Removing a sync session sends no ack.
		cm.removeSyncSession(iSession);
	}

	public void handleGetDevicesWithSerialNo(int iSession, 
			String sLogin,
			String sSerialNo) {
		sendSignal(new ControlStream.SetDeviceNames(iSession, dm.getDeviceNamesWithSerialNo(sSerialNo)));
		sendAck(iSession, 0);
	}

	public void handleGetDevicesWithLabel(int iSession, 
			String sLogin,
			String sLabel) {
		sendSignal(new ControlStream.SetDeviceNames(iSession, dm.getDeviceNamesWithLabel(sLabel)));
		sendAck(iSession, 0);
	}

	public void handleAddDeviceStatusChoice(int iSession,
			String sLogin,
			String sStatus,
			String sDescription) {
		try {		 
			// Device status choices change through DeviceLoader, and a DLException's code and
			// message become the ack. None of these changes is audited.
			new DeviceLoader(s, iSession).addStatusChoice(sStatus, sDescription);
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleRemoveDeviceStatusChoice(int iSession,
			String sLogin,
			String sStatus,
			String sReplace) {
		try {
			new DeviceLoader(s, iSession).removeStatusChoice(sStatus, sReplace);
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleRenameDeviceStatusChoice(int iSession,
			String sLogin,
			String sStatusOld, 
			String sStatusNew,
			String sDescriptionNew) {
		try {
			new DeviceLoader(s, iSession).renameStatusChoice(sStatusOld, sStatusNew, sDescriptionNew);
			sendAck(iSession, 0);
		} catch (DLException e) {
			sendAck(iSession, e.getResultCode(), e.getMessage());
		}
	}

	public void handleReadApplicationData(int iSession,
			String sLogin,
			String sAppName,
			String sFileName,
			String sPropertyPath) {
		// No ack is sent here. ApplicationDataMan receives the session number for both reading and
		// writing.
		s.getApplicationDataMan().read(iSession, sAppName, sFileName, sPropertyPath);
	}

	public void handleWriteApplicationData(int iSession,
			String sLogin,
			String sAppName,
			String sFileName,
			String sPropertyPath,
			VSet vs) {
		s.getApplicationDataMan().write(iSession, sAppName, sFileName, sPropertyPath, vs);
	}

	public void handleWriteAppCertificateFile(int iSession, 
			String sLogin,
			String sAppName, 
			String sFileName, 
			Certificate c) {
		// The result code from writing the certificate file is sent as the ack, and only a result
		// of 0 is audited.
		int iResultCode = s.getApplicationDataMan().writeCertificateFile(sAppName, sFileName, c);
		if (iResultCode == 0)
			ReportLog.audit(sLogin, "Write Certificate " + sAppName);
		sendAck(iSession, iResultCode);
	}

	public void handleSplitBrain(int iSession,
			String sLogin,
			String sHost,
			long iStartTime) {
		// Split-brain handling is passed to ClusterMan with the other host and its start time, and
		// Ack 0 always follows.
		s.getClusterMan().handleSplitBrain(sHost, iStartTime);
		sendAck(iSession, 0);
	}

	public void handleGetBadgeStatusForMACAddr(int iSession, 
			String sLogin,
			MACAddr ma) {
		// The badge status is looked up by MAC address and sent without any existence check.
		sendSignal(new ControlStream.SetBadgeStatus(iSession, um.getBadgeStatusForMACAddr(ma)));
		sendAck(iSession, 0);
	}

	public void handleGetUserWithIPAddr(int iSession, 
			String sLogin,
			String sIPAddr) {
		String sUserName = um.getUserWithIPAddr(sIPAddr);
		// When no user has this IP address, ack 41 is sent.
		if (sUserName == null)
			sendAck(iSession, 41);
		else { 
			sendSignal(new ControlStream.SetUserWithIPAddr(iSession, sUserName));
			sendAck(iSession, 0);
		}
	}


	public void handleRegisterIPListener(int iSession,
			String sLogin,
			String sIPAddr) {
		int iListener = aem.registerIPListener(iSession, sIPAddr);
		// A listener id of -1 means registration failed, and ack 28 is sent. Otherwise the new id
		// goes back in SetListener.
		if (iListener == -1) 
			sendAck(iSession, 28);
		else {
			sendSignal(new ControlStream.SetListener(iSession, iListener));
			sendAck(iSession, 0);
		}
	}

	public void handleUnregisterIPListener(int iSession,
			String sLogin,
			int iListener,
			String sIPAddr) {
		aem.unregisterIPListener(iListener, sIPAddr);
		sendAck(iSession, 0);
	}

	public void handleGetTextMessages(int iSession, 
			String sLogin,
			String sUserName) {
		User u = checkUserExists(iSession, sUserName);
		if (u != null) {
			sendSignal(new ControlStream.SetTextMessages(iSession,
					u.getTMessageMan().getTextMessages()));
			sendAck(iSession, 0);
		}
	}

	public void handleVMPGatewayEnabled(int iSession, 
			String sLogin) {
		// Ack 44 is sent when no page gateway is registered.
		if (s.getVMPPageMan().isGatewayRegistered())
			sendAck(iSession, 0);
		else
			sendAck(iSession, 44);
	}

	public void handleSendTextMessage(int iSession,
			String sLogin,
			String sUserName,
			StringSet ssTo,
			String sHeader,
			String sText,
			boolean bUrgent) {
		User u = null;
		// An empty sender name is allowed and is passed on as is. A non-empty sender must resolve
		// through the generic identifier, or ack 5 is sent.
		if (!sUserName.equals("") && (u = um.getUserWithGenericIdentifier(sUserName)) == null) {
			sendAck(iSession, 5);
			return;
		}
		int cTo = 0;
		// Only identifiers of subtypes 0 and 3 are resolved. Each map value that is not null is
		// used as a recipient entity name.
		int iSubtypes[] = {0, 3};
		LinkedHashMap<String, String> lEntries = Entity.getEntityNamesWithGenericIdentifier(s, ssTo, iSubtypes);
		for (Map.Entry<String, String> e : lEntries.entrySet()) {
			if (e.getValue() != null)
				cTo += handleSendTextMessage(sLogin, 
						u == null ? sUserName : u.getName(),
								e.getValue(),
								sHeader,
								sText,
								bUrgent);
		}
		// cTo counts users reached across all recipients. When it is 0, ack 13 is sent in place of
		// 0.
		sendAck(iSession, cTo == 0 ? 13 : 0);
	}

	// Returns number of recipients.
	private int handleSendTextMessage(String sLogin,
			String sUserName,
			String sTo,
			String sHeader,
			String sText,
			boolean bUrgent) {
		// An unknown recipient adds nothing to the count. A known one is expanded to its users,
		// and each user gets a message.
		Entity e = Entity.getEntity(s, sTo);
		if (e == null)
			return 0;
		UserSet usTo = e.expand();
		for (int i = 0; i < usTo.size(); i++) {
			// Delivery is queued with s.post and happens later. Each user is looked up again at
			// dispatch and skipped if no longer present. The returned count is still the size of
			// the expansion.
			class PostMessage extends Q.Event {
				private String sTo;
				public PostMessage(String sTo) {
					this.sTo = sTo; 
				}
				public void dispatch() {
					User uTo = um.getUser(sTo);
					if (uTo != null)
						uTo.getTMessageMan().postMessage(1, sUserName, sHeader, sText, bUrgent);
				}
			}
			s.post(new PostMessage(usTo.elementAt(i).getName()));
		}
		// The audit is written once per recipient entity, after the posts are queued, even when
		// the expansion was empty.
		ReportLog.audit(sLogin, "Send Text Message", sTo);
		return usTo.size();
	}

	public void handleChangeTextMessageStatus(int iSession,
			String sLogin,
			String sUserName,
			int iSeqNo,
			int iStatus,
			boolean bAdd) { 
		// The user is found through the generic identifier, not the plain name. TMessageMan's
		// result code is sent back unchanged.
		User u = um.getUserWithGenericIdentifier(sUserName);
		if (u == null)
			sendAck(iSession, 5);
		else {
			int iResult = u.getTMessageMan().changeTextMessageStatus(iSeqNo, iStatus, bAdd);
			sendAck(iSession, iResult);
		}
	}

	public void handleGetTextMessageResponses(int iSession, 
			String sLogin,
			String sUserName,
			int iSeqNo) {
		User u = checkUserExists(iSession, sUserName);
		if (u != null) {
			// Responses are returned for message iSeqNo of the named user.
			sendSignal(new ControlStream.SetTextMessageResponses(iSession,
					u.getTMessageMan().getTextMessageResponses(iSeqNo)));
			sendAck(iSession, 0);
		}
	}

	public void handleTextMessageResponse(int iSession, 
			String sLogin,
			String sUserName,
			int iSeqNo,
			String sResponse) {
		User u = checkUserExists(iSession, sUserName);
		if (u == null)
			return;
		// A response is accepted only from a logged-in user, meaning one with a non-null MAC
		// address. Otherwise ack 44 is sent.
		if (!checkUserLoggedIn(iSession, u))
			return;
		u.getTMessageMan().handleResponses(iSeqNo, sResponse);
		sendAck(iSession, 0);		
	}

	public void handleRegisterMessageListenerForSite(int iSession,
			String sLogin,
			String sClientID,
			StringSet ssSite) {
		// Every non-empty site name must exist. Empty names pass, so a list made only of empty
		// strings is accepted.
		if (!checkSiteListExists(ssSite, iSession))
			return;
		log.info("In handleRegisterMessageListenerForSite");
		// PresenceMan's listener id is returned to the caller in SetListener.
		sendSignal(new ControlStream.SetListener(iSession,
				prm.registerMessageListenerForSite(iSession, sClientID, ssSite)));
		sendAck(iSession, 0);
	}

	public void handleUnregisterMessageListenerForSite(int iSession,
			String sLogin,
			int iListener,
			String sClientID) {
		// A non-negative listener id takes priority. A negative id falls back to the client id, if
		// one was given. Ack 0 is sent even when neither is usable.
		if (iListener >=0) {
			prm.unregisterMessageListener(iListener);
		}
		else if (sClientID != null) {
			prm.unregisterNotificationEventListener(sClientID);
		}

		sendAck(iSession, 0);
	}

	public void handleRegisterNotificationEventListener(int iSession,
			String sLogin,
			String sClientID,
			StringSet ssSite,
			boolean bStartImmediately,
			String sEventType,
			boolean bIndirectEvents) {
		if (!checkSiteListExists(ssSite, iSession))
			return;
		// The registration passes through the event type and both flags, and the resulting
		// listener id is returned in SetListener.
		sendSignal(new ControlStream.SetListener(iSession,
				prm.registerNotificationEventListener(iSession, sClientID, ssSite, 
						bStartImmediately, sEventType, bIndirectEvents)));
		sendAck(iSession, 0);
	}

	public void handleUnregisterNotificationEventListener(int iSession,
			String sLogin,
			int iListener,
			String sSite) {
		// TODO: use sClientID instead of sSite as a string argument
		prm.unregisterNotificationEventListener(iListener);
		sendAck(iSession, 0);
	}

	public void handleEnableNotificationEventListener(int iSession,
			String sLogin,
			int iListener,
			boolean bEnable) {
		// Turns notification events on or off for an existing listener id, and Ack 0 always
		// follows.
		prm.enableNotificationEvents(iListener, bEnable);
		sendAck(iSession, 0);
	}

	/**
	 * Stops at the first missing site, whose check has already sent ack 19. An empty set returns
	 * true. The parameter order here is the reverse of the other check helpers.
	 */
	private boolean checkSiteListExists(StringSet ssSites, int iSession) {
		for (int i = 0; i < ssSites.size(); i++) {
			String sSite = ssSites.elementAt(i);
			if (!sSite.equals("") && 
					checkSiteExists(iSession, sSite) == null)
				return false;
		}
		return true;
	}

	public void handleRegisterMessageListener(int iSession,
			String sLogin,
			String sUserName) {
		if (checkUserExists(iSession, sUserName) == null)
			return; 
		// The message listener is registered with ApplicationEventMan, not PresenceMan.
		sendSignal(new ControlStream.SetListener(iSession,
				aem.registerMessageListener(iSession, sUserName)));
		sendAck(iSession, 0);
	}

	public void handleUnregisterMessageListener(int iSession,
			String sLogin,
			int iListener,
			String sUserName) {
		aem.unregisterMessageListener(iListener, sUserName);
		sendAck(iSession, 0);
	}

	public void handleSetupVMIfo(int iSession,
			String sLogin,
			VMCallInfo vci) {
		String sUserName = vci.sUserName;
		if (checkUserExists(iSession, sUserName) == null)
			return;
		// When bStreamNow is false, the call info is only stored on the user and acked. Otherwise
		// ThirdPartyCaller streams the message, and this method sends no ack itself.
		if (!vci.bStreamNow) {
			um.getUser(sUserName).setVMCallInfo(vci);
			sendAck(iSession, 0);
		} else {
			ThirdPartyCaller tpc = new ThirdPartyCaller(iSession, this.s, vci);
			tpc.streamVMToPhone();
		}
	}

	public void handleSetupContactCall(int iSession,
			String sLogin,
			ContactCallInfo cci) {
		String sUserName = cci.sUserName;
		if (checkUserExists(iSession, sUserName) == null)
			return;
		// The entity check runs only when the phone number is null or empty. A given phone number
		// bypasses the entity check.
		if ((util.Util.isNullOrEmpty(cci.sPhoneNo)) && (checkEntityExists(iSession, cci.sEntityName) == null))
			return;
		um.getUser(sUserName).setContactCallInfo(cci);
		sendAck(iSession, 0);
	}

	public void handleSetupThirdPartyCall(int iSession,
			String sLogin,
			ThirdPartyCallInfo ci) {
		// No ack is sent from here. ThirdPartyCaller holds the session number and places the call.
		if (checkUserExists(iSession, ci.sUserName) != null) {
			ThirdPartyCaller tpc = new ThirdPartyCaller(iSession, this.s, ci);
			tpc.place();
		}
	}

	public void handleSendEMail(int iSession,
			String sLogin,
			String sFrom,
			StringSet ssTo,
			String sSubject,
			String sText,
			boolean bHTML) {
		// MailMan receives the session number, and no ack is sent from this method.
		s.getMailMan().sendTextEMail(sFrom, ssTo, sSubject, sText, "", "", false, bHTML, iSession);
	}

	public void handleUploadBadgeLogs(int iSession, String sLogin, MACAddr ma) {
		// Unsupported device types get ack 34 with a formatted text. Otherwise the upload result
		// maps true to 0 and false to 41.
		if (!DeviceInfo.isUploadBadgeLogs(ma)) 
			sendAck(iSession, 
					34,
					Text.format("T.Upload is not supported for %1 devices.", DeviceInfo.getDeviceTypeString(ma)));
		else if (um.getUser(ma).getBadgeMan().uploadBadgeLogs()) 
			sendAck(iSession, 0);
		else 
			sendAck(iSession, 41);
	}

	// notify recognition client of "recognize speech for listed audio file" request
	public void handleRecognizeUtterance(int iSession,
			String sLogin,
			SRTParms srp) {
		User u = checkUserExists(iSession, srp.sUserName);
		if (u != null) {
			// The user's own recognizeUtterance call decides the reply: true sends 0, false sends
			// 44.
			if (u.recognizeUtterance(iSession, srp)) 
				sendAck(iSession, 0);
			else
				sendAck(iSession, 44);
		}
	}

	public void handleLoadCallCounts(int iSession,
			String sLogin,
			CallCountSet ccs) {
		// Call counts are loaded into DeptCallMan's static state, and Ack 0 always follows.
		DeptCallMan.loadCallCounts(ccs);
		sendAck(iSession, 0);
	}

	public void handleGetCallCounts(int iSession,
			String sLogin,
			String sSiteName) {
		// An empty site name is accepted without a site check. A named site must exist, or ack 19
		// has been sent.
		if (sSiteName.equals("") || (checkSiteExists(iSession, sSiteName) != null)) {
			sendSignal(new ControlStream.SetCallCounts(iSession,
					DeptCallMan.getCallCounts(sSiteName)));
			sendAck(iSession, 0);
		}		
	} //handleGetCallCounts

	// once recognized, send the recognition result
	public void notifySRTResult(int iSession, SRTResult r) {
		// The recognition result is pushed to the caller's session without an ack.
		sendSignal(new ControlStream.NotifySRTResult(iSession, r));
	}

	public void handleGetAppLicense(int iSession, String sLogin, String sDeviceID, String sAppID) {
		// When LicenseMan refuses the app license, ack 11 is sent.
		if (s.getLicenseMan().getAppLicense(sDeviceID, sAppID)) 
			sendAck(iSession, 0);
		else
			sendAck(iSession, 11);
	}

	public void handleRegisterAlertClient(int iSession, 
			String sLogin,
			String sClientID,
			boolean bRegister) {
		// Registering and unregistering an alert client share this one call, selected by
		// bRegister.
		s.getAlertMan().registerAlertClient(iSession, sClientID, bRegister);
		sendAck(iSession, 0);
	}

	public void handleSendAlert(int iSession, 
			String sLogin,
			String sClientID,
			int iMessageID, 
			String sFrom,
			StringSet ssTo,
			int iPriority,
			String sHeader,
			String sText,
			String sPhoneNo,
			String sResponses,
			String sWAVFiles) {
		// sendAlert fills ars with per-recipient results. That set is sent before Ack 0, and the
		// ack is 0 whatever the results contain.
		AlertResult.Set ars = new AlertResult.Set();
		s.getCommonMessageMan().sendAlert(sClientID, iMessageID, sFrom, ssTo, iPriority, sHeader, sText, sPhoneNo, sResponses, sWAVFiles, ars);
		sendSignal(new ControlStream.SetAlertResultSet(iSession, ars));
		sendAck(iSession, 0);
	}

	public void handleDeleteAlert(int iSession,
			String sLogin,
			String sClientID, 
			int iMessageID, 
			String sTo) {
		// Ack 5 is sent for an unknown recipient and ack 42 when no matching message was deleted.
		// Only a successful delete is written to the report log.
		User u = um.getUserWithGenericIdentifier(sTo);
		if (u == null)
			sendAck(iSession, 5);
		else if (u.getTMessageMan().deleteVMIOrAlertMessage(sClientID, iMessageID)) {
			ReportLog.log(sClientID, iMessageID, u, "Deleted");
			sendAck(iSession, 0);
		} else
			sendAck(iSession, 42);
	}

	public void notifyAlertAck(int iSession, 
			String sClientID,
			int iMessageID,
			String sUserName,
			int iAckCode) {
		// Alert acknowledgements and responses go out unsolicited, with the original client id and
		// message id so the receiver can match them.
		sendSignal(new ControlStream.NotifyAlertAck(iSession, 
				sClientID,
				iMessageID,
				sUserName,
				iAckCode));
	}

	public void notifyAlertResponse(int iSession, 
			String sClientID,
			int iMessageID,
			String sUserName,
			String sResponse) {
		sendSignal(new ControlStream.NotifyAlertResponse(iSession, 
				sClientID,
				iMessageID,
				sUserName,
				sResponse));
	}

	/**
	 * Registers the page gateway at the given client IP.
	 */
	public void handleRegisterPageGateway(int iSession,
			String sLogin,
			String sClientIP) {
		s.getVMPPageMan().registerGateway(iSession, sClientIP);
		sendAck(iSession, 0);		
	}

	public void handleUnRegisterPageGateway(int iSession,
			String sLogin) {
		s.getVMPPageMan().unRegisterGateway(iSession);
		sendAck(iSession, 0);		
	}

	public void sendPage(int iSession,
			int iTrackingID,
			String sFrom,
			StringSet ssTo,
			String sHeader,
			String sText, 
			boolean bHasCallbackNo) {
		// No ack is sent here. The outcome returns later through handleSendPageResult, carrying
		// the same tracking id.
		sendSignal(new ControlStream.SendPage(
				iSession,
				iTrackingID,
				sFrom,
				ssTo,
				sHeader,
				sText, 
				bHasCallbackNo));
		/* 
		 * PageMan will receive the result, then
		 * passes it back to the requester
		 */
	}

	public void handleSendPageResult(int iSession,
			int iTrackingID,
			String sLogin,
			String sName,
			int iResult) {  
		// Names starting with "phone-" skip the entity check. Any other name must resolve, or its
		// invalid-entity ack has been sent.
		if (sName.startsWith("phone-") 
				|| checkEntityExists(iSession, sName) != null) {
			s.getVMPPageMan().handlePageResult(iTrackingID, sName, iResult);
			sendAck(iSession, 0);
		}
	}

	public void checkPageable(int iSession,
			int iTrackingID,
			String sName) {
		// The answer comes back later through handleCheckPageableResult with the same tracking id.
		sendSignal(new ControlStream.CheckPageable(iSession, iTrackingID, sName));
		/* 
		 * PageMan will wait the result, and then
		 * passes it back to the requester 
		 */
	}

	public void handleCheckPageableResult(int iSession,
			int iTrackingID,
			String sLogin,
			String sName,
			boolean bPageable) {
		// The named entity must exist before the pageable result is forwarded to the page manager.
		if (checkEntityExists(iSession, sName) != null) {
			s.getVMPPageMan().handleCheckPageableResult(iTrackingID, sName, bPageable);
			sendAck(iSession, 0);
		}
	}

	public void handleGetClientConfigKey(int iSession,
			String sLogin, 
			String sUserName) {
		User u = checkUserExists(iSession, sUserName);
		if (u == null)
			return;
		// A user without a cell phone number gets ack 47, and no key is made.
		if (u.getCellPhone().equals(""))
			sendAck(iSession, 47);
		else {
			ClientConfigKeyMaker km = new ClientConfigKeyMaker(u);
			sendSignal(new ControlStream.SetClientConfigKey(iSession, km.createKey()));
			sendAck(iSession, 0);
		}
	}

	public void handleCheckClientConfigKey(int iSession,
			String sLogin, 
			String sKey,
			String sPhoneNo) {
		// The user is found by cell phone number. No match sends ack 28, and a key that fails
		// checkKey for that user sends ack 26.
		User u = um.getUserWithCellPhone(sPhoneNo);
		if (u == null) 
			sendAck(iSession, 28);
		else {
			ClientConfigKeyMaker km = new ClientConfigKeyMaker(u);
			if (km.checkKey(sKey)) {
				sendSignal(new ControlStream.SetClientConfigUser(iSession, u.getName()));
				sendAck(iSession, 0);
			} else 
				sendAck(iSession, 26);
		}
	}

	public void handleGetVCGIPAddrs(int iSession,
			String sLogin) {
		sendSignal(new ControlStream.SetVCGIPAddrs(iSession,
				s.getPhoneClientMan().getIPAddrs()));
		sendAck(iSession, 0);		
	}

	public void handleGetVCGIPAddrsBySite(int iSession,
			String sLogin,
			MACAddr maAP) {
		Location l = lm.getLocation(maAP);
		// An AP with no known location falls back to the global external name. Otherwise the
		// external name of the location's site is used.
		String sSite = (l == null) ? SiteMan.getGlobalExtName() : s.getSiteMan().getSite(l.getSiteName()).getExtName();
		sendSignal(new ControlStream.SetVCGIPAddrsBySite(iSession,
				s.getPhoneClientMan().getIPAddrsBySite(sSite)));
		sendAck(iSession, 0);		
	}
	
	public void handleGetGatewayIP(int iSession, String sLogin) {
		// The gateway IP address comes from the page manager.
		sendSignal(new ControlStream.SetGatewayIP(iSession, s.getVMPPageMan().getGatewayIP()));
		sendAck(iSession, 0);
	}
	
	public void handleGetVMessageSet(int iSession, String sLogin, String sUserName) {
		User u = checkUserExists(iSession, sUserName);
		if(u == null)
			return;
		// The user's voice messages are sent as one set.
		VMessageSet vms = u.getVMessages();
		sendSignal(new ControlStream.SetVMessageSet(iSession, vms));
		sendAck(iSession, 0);
	}
	
	public void handleGetADConnectionStatusList(int iSession, String sLogin) {
		// The connection status of every AD configuration comes from ADMan.
		sendSignal(new ControlStream.SetADConnectionStatusList(iSession, adcm.getConnectedStatus()));
		sendAck(iSession, 0);
	}
	
	public void handleConnectADConfig(int iSession, String sLogin, ADInfo.Config adiConfig) {
		adiConfig = checkADConfigExists(iSession, adiConfig.sName);
		if (adiConfig == null)
			return;
		try { 
			SystemInfo si = s.getSystemInfo();
			// The index is taken from the current system info before connecting. The copy is
			// edited at that index and stored, so updateSystem saves the configuration after
			// connect has run.
			int iIndex = si.adi.cs.indexOf(adiConfig);
			SystemInfo siNew = s.getSystemInfo().copy();
			adcm.connect(adiConfig);
			siNew.adi.cs.edit(adiConfig, iIndex);
			s.getSystemInfoMan().updateSystem(siNew);
			sendAck(iSession, 0);
		} catch (ADConnector.ADException ade) {
			// A connection failure sends ack 49 with the exception message. Because connect throws
			// before the edit and the update, the stored system info is left unchanged.
			sendAck(iSession, 49, ade.getMessage(), true);
		}		
	}
	
	public void handleDisconnectADConfig(int iSession, String sLogin, ADInfo.Config adiConfig) {
		adiConfig = checkADConfigExists(iSession, adiConfig.sName);
		if (adiConfig == null)
			return;
		// Follows the same copy, edit and store sequence as the connect handler, but disconnect
		// throws no checked exception, so Ack 0 always follows.
		SystemInfo si = s.getSystemInfo();
		int iIndex = si.adi.cs.indexOf(adiConfig);
		SystemInfo siNew = si.copy();
		adcm.disconnect(adiConfig);
		siNew.adi.cs.edit(adiConfig, iIndex);
		s.getSystemInfoMan().updateSystem(siNew);
		sendAck(iSession, 0);		
	}
	
	public void handleCheckADUserCredentials(int iSession,
			String sLogin,
			String sUsername,
			String sPassword,
			String sADConfigName,
			long iTimestamp,
			boolean bCheckAdmin) {
		ADInfo.Config adiConfig = checkADConfigExists(iSession, sADConfigName);
		if (adiConfig == null)
			return;
		// These credentials only need the configuration to be enabled and connected. Unlike the AD
		// login handlers, activation is not required.
		if (!checkADConfigConnected(iSession, adiConfig))
			return;
		User u = checkADUserWithLoginExists(iSession, sUsername, adiConfig);
		if (u == null)
			return;
		int iResult = am.checkADUserCredentials(iSession, sLogin, u, sUsername, sPassword, iTimestamp, bCheckAdmin, adiConfig);
		if (iResult != 0) {
			sendAck(iSession, iResult);
			return;
		}
		// On success, the local user name mapped from the AD login is returned.
		sendSignal(new ControlStream.SetADAuthenticatedUserID(iSession, u.getName()));
		sendAck(iSession, 0);
	}

	/**
	 * Finds the configuration by name in the current system info. A missing name sends ack 48, and
	 * null is returned.
	 */
	ADInfo.Config checkADConfigExists(int iSession, String sConfigName){
		ADInfo.ConfigSet cs = s.getSystemInfo().adi.cs;
		ADInfo.Config c = cs.find(sConfigName);	
		if (c == null)
			sendAck(iSession, 48);
		return c;
	}
	
		
	public void handlePresence(int iSession, String sLogin, String sClientID, String sSite) {
		// Presence results reuse the SetBadgeStatusSet signal.
		sendSignal(new ControlStream.SetBadgeStatusSet(iSession,
				prm.getPresence(sClientID, sSite)));
		sendAck(iSession, 0);
	}
	
	public void handleRecentCallInfoForUsers(int iSession, String sLogin, String sClientID, String sSite, long iTimeStamp) {
		// Calls and voice messages are selected by client id, site and a starting timestamp.
		sendSignal(new ControlStream.SetRecentCallInfoForUsers(iSession,
				prm.getRecentCallInfoForUsers(sClientID, sSite, iTimeStamp)));
		sendAck(iSession, 0);
	}
	
	public void handleRecentVMInfoForUsers(int iSession, String sLogin, String sClientID, String sSite, long iTimeStamp) {
		sendSignal(new ControlStream.SetRecentVMInfoForUsers(iSession,
				prm.getVMessageSetForUsers(sClientID, sSite, iTimeStamp)));
		sendAck(iSession, 0);
	}
		
	
	public void handleGetSpeechPacks(int iSession, String sLogin, String sDialect) {
		// The speech packs returned are those LocaleMan lists for the given dialect.
		sendSignal(new ControlStream.SetSpeechPacks(iSession,
				s.getLocaleMan().getSpeechPacksForDialect(sDialect)));
		sendAck(iSession, 0);
	}

	/*
	 * ///////////////////////////////////////////////////////////////////////
	 * Command responses: no acks, no errors, no sequence number 
	 * ///////////////////////////////////////////////////////////////////////
	 */

	public void notifyConnectedAndLoggedIn(int iSession, int iListener, String sIPAddr, String sUserName) {
		// These notifications carry a listener id so the receiver can route them, and they expect
		// no ack.
		sendSignal(new ControlStream.NotifyConnectedAndLoggedIn(iSession, iListener, sIPAddr, sUserName));
	}

	public void notifyConnectedAndLoggedOut(int iSession, int iListener, String sIPAddr, String sUserName) {
		sendSignal(new ControlStream.NotifyConnectedAndLoggedOut(iSession, iListener, sIPAddr, sUserName));
	}

	public void notifyDisconnected(int iSession, int iListener, String sIPAddr) {
		sendSignal(new ControlStream.NotifyDisconnected(iSession, iListener, sIPAddr));
	}


	public void notifyLogin(int iSession, 
			int iListener,
			String sClientID,
			String sUserName,
			boolean bLogin) {
		sendSignal(new ControlStream.NotifyLogin(iSession, iListener, sClientID, sUserName, bLogin));
	}

	public void notifyIncomingTextMessage(int iSession, 
			int iListener,
			String sClientID,
			String sUserName, 
			TextMessage tm) {
		sendSignal(new ControlStream.NotifyIncomingTextMessage(iSession, iListener, sClientID, sUserName, tm));
	}

	public void notifyDeleteTextMessage(int iSession,
			int iListener,
			String sClientID,
			String sUserName,
			int iSeqNo) {
		sendSignal(new ControlStream.NotifyDeleteTextMessage(iSession, iListener, sClientID, sUserName, iSeqNo));
	}

	public void notifyChangeTextMessageStatus(int iSession,
			int iListener,
			String sClientID,
			String sUserName,
			int iSeqNo,
			int iStatus) {
		sendSignal(new ControlStream.NotifyChangeTextMessageStatus(iSession, iListener, sClientID, sUserName, iSeqNo, iStatus));
	}
	
	public void notifyChangeCountNewMessages(int iSession,
			int iListener,
			String sClientID,
			String sUserName,
			int cTMessages,
			int cVMessages) {
		sendSignal(new ControlStream.NotifyChangeCountNewMessages(iSession, iListener, sClientID, sUserName, cTMessages, cVMessages));
	}


	public void notifyEvents(int iSession, String sClientID, int iListener, NotificationEvent me) {
		sendSignal(new ControlStream.NotifyEvent(iSession, sClientID, iListener, me));
	}

	/*
	 * ///////////////////////////////////////////////////////////////////////
	 * Command responses: no acks, no errors, no sequence number 
	 * ///////////////////////////////////////////////////////////////////////
	 */

	public void sendLoginInfo(int iSession, String sLogin, String sIPAddr, boolean bAuthenticated) {
		// Login info is sent without an ack, with bAuthenticated passed through.
		sendSignal(new ControlStream.SetLoginInfo(iSession, sLogin, sIPAddr, bAuthenticated));
	}

	/*
	 * ///////////////////////////////////////////////////////////////////////
	 * Low level methods
	 * ///////////////////////////////////////////////////////////////////////
	 */

	private void sendEntityData(int iSession, Entity e) {
		// A null entity sends nothing. Callers rely on the check helper having already sent the
		// failure ack.
		if (e != null) 
			sendEntityData(iSession, e.getEntityData());
	}

	private void sendEntityData(int iSession, EntityData ed) {
		// Set and Ack 0 are sent as two separate signals. Each acquires the stream lock
		// separately, and the Set signal always goes first.
		sendSignal(new ControlStream.SetEntityData(iSession,
				ed));
		sendAck(iSession, 0);
	}


	private Entity checkEntityExists(int iSession, String sName) {
		// When the lookup fails, the ack code comes from the type implied by the name.
		Entity e = Entity.getEntity(s, sName);
		if (e == null)
			sendAck(iSession, getInvalidEntityCode(sName));
		return e;
	}

	private int getInvalidEntityCode(String sName) {
		// Maps the type taken from the name to the code its own check helper uses: 1 to 19 like
		// checkSiteExists, 2 to 7 like checkGroupExists, 3 to 5 like checkUserExists, and 4 to 9
		// like checkLocationExists. Type 5 maps to 34.
		switch (Entity.getType(sName)) {
		case 1 : return 19;
		case 2 : return 7;
		case 3 : return 5;
		case 4 : return 9;
		case 5 : return 34;
		default:
			log.warn("Unknown entity type for '{}'", sName);
			// An unrecognised type is logged, and code 24 is returned.
			return 24;
		}
	}

	private User checkUserExists(int iSession, String sUserName) {
		User u = um.getUser(sUserName);
		if (u == null)
			sendAck(iSession, 5);
		return u;
	}

	// return null instead of a fake user
	private User checkUserExists(int iSession, MACAddr ma) {
		User u = um.getUser(ma);
		// UserMan's MAC lookup signals an unknown address with a user whose name is empty. That
		// case becomes ack 5 and null, like the name-based lookup.
		if (u.getUserName().equals("")) {
			sendAck(iSession, 5);
			return null;
		}
		return u;
	}

	private User checkUserWithGenericIdentifierExists(int iSession, String sIdentifier) {
		User u = um.getUserWithGenericIdentifier(sIdentifier);
		if (u == null) 
			sendAck(iSession, 5);
		return u;
	}

	private User checkUserWithLoginExists(int iSession, String sLogin) {
		// Looks up by login ID rather than user name, and sends the same ack 5 on failure.
		User u = um.getUserWithLogin(sLogin);
		if (u == null)
			sendAck(iSession, 5);
		return u;
	}

	private boolean checkADConfigConnected(int iSession, ADInfo.Config adiConfig) {
		// Enabled is checked before connected, so a configuration that is both disabled and
		// disconnected gets ack 50, not 52.
		if(!adcm.isEnabled(adiConfig)) {
			sendAck(iSession, 50);
			return false;
		} 
		if (!adcm.isConnected(adiConfig)) {
			sendAck(iSession, 52);
			return false;
		}
		return true;
	}

	private boolean checkADConfigActive(int iSession, ADInfo.Config adiConfig) {
		// Activation is checked only after the configuration is found enabled and connected. An
		// inactive configuration gets ack 51.
		if (!checkADConfigConnected(iSession, adiConfig))
			return false;
		if (!adiConfig.bActivated) { 
			sendAck(iSession, 51);
			return false;
		}
		return true;
	}

	private User checkADUserWithLoginExists(int iSession, String sADLoginID, ADInfo.Config adiConfig) {
		try {
			// The AD lookup returns the local login ID to use. A null or empty result sends ack 5.
			String sUserID = adcm.findUser(adiConfig, sADLoginID);
			if (sUserID == null || sUserID.equals("")) {
				sendAck(iSession, 5);
				return null;
			}
			// get the user from the server directory via the userID obtained from AD
			User u = um.getUserWithLogin(sUserID);
			// An AD entry whose mapped ID has no local user gets ack 53, naming the login map
			// field. The null user is still returned.
			if (u == null) // this can happen if there is a maldata in Active Directory.
				sendAck(iSession, 53, 
						Text.format("T.Invalid (%1) value in Active Directory; user not found on the Syvario Server.", adiConfig.sLoginMapField));
			return u;
		} catch (ADConnector.ADException ade) {
			log.info("[checkADUserWithLoginExists][LoginName=" + sADLoginID + "] " + ade);
			// no admin permission, user not in AD, login mapping field does not in Active Directory
			if(ade.isNoSuchAttributeError()) {
				sendAck(iSession, 54, Text.format("T.Login Map Field (%1) does not exist in Active Directory", adiConfig.sLoginMapField));
			} else {
				sendAck(iSession, 5);
			}
			return null; // for the above situations, do not authenticate
		}
	}


	private Group checkGroupExists(int iSession, String sGroupName) {
		Group g = gm.getGroup(sGroupName);
		if (g == null) 
			sendAck(iSession, 7);
		return g;
	}

	/**
	 * All or nothing: the first missing group sends ack 7 and makes the result null. An empty name
	 * set returns an empty, non-null GroupSet.
	 */
	private GroupSet checkGroupsExist(int iSession, StringSet ssGroupNames) {
		GroupSet gs = new GroupSet();
		for (int i = 0; i < ssGroupNames.size(); i++) {
			Group g;
			if ((g = checkGroupExists(iSession, ssGroupNames.elementAt(i))) == null)
				return null;
			gs.add(g);
		}
		return gs;
	}

	private Group checkGroupWithGenericIdentifierExists(int iSession, String sIdentifier) {
		Group g = gm.getGroupWithGenericIdentifier(sIdentifier);
		if (g == null)
			sendAck(iSession, 7);
		return g;
	}

	private Group checkDeptExists(int iSession, String sGroupName) {
		Group g = gm.getGroup(sGroupName);
		// Missing groups and non-department groups are both refused with ack 40.
		if (g == null || !g.isDepartment()) {
			sendAck(iSession, 40);
			return null;
		}
		return g;
	}

	private Location checkLocationExists(int iSession, String sLocationName) {
		Location l = lm.getLocation(sLocationName);
		if (l == null) 
			sendAck(iSession, 9);
		return l;
	}

	private Site checkSiteExists(int iSession, String sSiteName) {
		Site sit = sm.getSite(sSiteName);
		if (sit == null) 
			sendAck(iSession, 19);
		return sit;
	}

	private boolean checkUserNotActive(int iSession, User u) {
		// Active users get ack 44. checkUserLoggedIn uses the same code for a user with a null MAC
		// address.
		if (u.isActive()) {
			sendAck(iSession, 44);
			return false;
		}
		return true;
	}

	private boolean checkUserLoggedIn(int iSession, User u) {
		if (u.getMACAddr().isNull()) {
			sendAck(iSession, 44);
			return false;
		}
		return true;		
	}

	private boolean entityExists(String sName) {
		return Entity.getEntity(s, sName) != null;
	}

	/**
	 * Without a message, the text comes from getErrorMessage for the code, and the ack is logged
	 * by default.
	 */
	public void sendAck(int iSession, int iResultCode) {
		sendSignal(new ControlStream.Ack(iSession, iResultCode, getErrorMessage(iResultCode), true));
	}

	public void sendAck(int iSession, int iResultCode, boolean bLoggable) {
		sendSignal(new ControlStream.Ack(iSession, iResultCode, getErrorMessage(iResultCode), bLoggable));
	}


	public void sendAck(int iSession, int iReturnCode, String sMessage) {
		sendSignal(new ControlStream.Ack(iSession, iReturnCode, sMessage, true));
	}

	/**
	 * Every ack passes through sendSignal, so acks share the same lock and logging as every other
	 * outgoing signal.
	 */
	private void sendAck(int iSession, int iReturnCode, String sMessage, boolean bLoggable) {
		sendSignal(new ControlStream.Ack(iSession, iReturnCode, sMessage, bLoggable));
	}
}
