package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds signal types as nested classes. Each one pairs a static read() with a write() over the
 * same field sequence, and dispatch() hands the fields to one ServerStream handler.
 */
public abstract class ControlStream extends TCPSignalStream
{
	/**
	 * Used only by GetRemoteFileChunk, to record handler failures that its dispatch() does not
	 * rethrow.
	 */
	private static final Logger log = LoggerFactory.getLogger(ControlStream.class);

	// Each signal type here reads its arguments from the stream and creates a new instance in read(),
	// and writes those arguments back out in write() where it has any.
	
	public static class ExpandUsers extends ServerSignal
	{
		private StringSet ssNames;

		public ExpandUsers(int iSession, String sLogin, StringSet ssNames)
		{
			// 27 is this signal's type code. It must stay distinct from every other signal's code,
			// and changing it breaks agreement with peers still using the old value.
			super(27, iSession, sLogin);
			this.ssNames = ssNames;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// The set is the only body field, so its encoding runs to the end of this message.
			return new ExpandUsers(iSession, sLogin, StringSet.read(s));
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			// The inherited header goes out first, because read() is called with iSession and
			// sLogin already parsed. The body after it must follow exactly the order in which
			// read() consumes it.
			super.write(s);
			ssNames.write(s);
		}
	
		public void dispatch(ServerStream cs)
		{
			cs.handleExpandUsers(iSession, sLogin, ssNames);
		}
	}	

	public static class ChangeSite extends ServerSignal
	{
		private String sSiteOld;
		private String sSiteNew;

		public ChangeSite(int iSession, String sLogin, String sSiteOld, String sSiteNew)
		{
			super(28, iSession, sLogin);
			this.sSiteOld = sSiteOld;
			this.sSiteNew = sSiteNew;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// The old site is read before the new one. Both are plain strings, so swapping the
			// order here or in write() would silently reverse the change instead of failing to
			// parse.
			String sSiteOld = s.readUTF();
			String sSiteNew = s.readUTF();
			return new ChangeSite(iSession, sLogin, sSiteOld, sSiteNew);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sSiteOld);
			s.writeUTF(sSiteNew);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleChangeSite(iSession, sLogin, sSiteOld, sSiteNew);
		}
	}

	public static class ChangeSiteSelected extends ServerSignal
	{
		private StringSet ssNames;
		private String sSite;

		public ChangeSiteSelected(int iSession, String sLogin, StringSet ssNames, String sSite)
		{
			super(29, iSession, sLogin);
			this.ssNames = ssNames;
			this.sSite = sSite;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// The site follows the name set, and the set's own encoding decides where it ends.
			// Reading the string first would misparse both fields.
			StringSet ssNames = StringSet.read(s);
			String sSite = s.readUTF();
			return new ChangeSiteSelected(iSession, sLogin, ssNames, sSite);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			ssNames.write(s);
			s.writeUTF(sSite);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleChangeSiteSelected(iSession, sLogin, ssNames, sSite);
		}
	}

	public static class GetFreqDeptInfoSet extends ServerSignal
	{
		private String sDeptName;

		public GetFreqDeptInfoSet(int iSession, String sLogin, String sDeptName)
		{
			super(30, iSession, sLogin);
			this.sDeptName = sDeptName;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sDeptName = s.readUTF();
			return new GetFreqDeptInfoSet(iSession, sLogin, sDeptName);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sDeptName);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetFreqDeptInfoSet(iSession, sLogin, sDeptName);
		}
	}

	public static class ClearDeptCallInfo extends ServerSignal
	{
		private String sDeptName;

		public ClearDeptCallInfo(int iSession, String sLogin, String sDeptName)
		{
			super(31, iSession, sLogin);
			this.sDeptName = sDeptName;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sDeptName = s.readUTF();
			return new ClearDeptCallInfo(iSession, sLogin, sDeptName);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sDeptName);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleClearDeptCallInfo(iSession, sLogin, sDeptName);
		}
	}
	
	public static class ClearDeptCallInfoForSite extends ServerSignal
	{
		private String sSiteName;

		public ClearDeptCallInfoForSite(int iSession, String sLogin, String sSiteName)
		{
			// 81 is out of step with the neighbouring codes. The codes need only be distinct, not
			// contiguous.
			super(81, iSession, sLogin);
			this.sSiteName = sSiteName;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sSiteName = s.readUTF();
			return new ClearDeptCallInfoForSite(iSession, sLogin, sSiteName);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sSiteName);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleClearDeptCallInfoForSite(iSession, sLogin, sSiteName);
		}
	}	

	public static class GetDepartments extends ServerSignal
	{

		/**
		 * There are no arguments, so the inherited write() covers the whole message and read()
		 * consumes nothing past the header.
		 */
		public GetDepartments(int iSession, String sLogin)
		{
			super(32, iSession, sLogin);
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetDepartments(iSession, sLogin);
		}
		
		public void dispatch(ServerStream cs)
		{
			cs.handleGetDepartments(iSession, sLogin);
		}
	}
	
	public static class UpdateDepartments extends ServerSignal
	{
		private StringSet ssGroupNames;

		public UpdateDepartments(int iSession, String sLogin, StringSet ssGroupNames)
		{
			super(33, iSession, sLogin);
			this.ssGroupNames = ssGroupNames;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			StringSet ssGroupNames = StringSet.read(s);
			return new UpdateDepartments(iSession, sLogin, ssGroupNames);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			ssGroupNames.write(s);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleUpdateDepartments(iSession, sLogin, ssGroupNames);
		}
	}

	public static class GetDepartmentsForUser extends ServerSignal
	{
		private String sUserName;

		public GetDepartmentsForUser(int iSession, String sLogin, String sUserName)
		{
			super(34, iSession, sLogin);
			this.sUserName = sUserName;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sUserName = s.readUTF();
			return new GetDepartmentsForUser(iSession, sLogin, sUserName);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sUserName);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetDepartmentsForUser(iSession, sLogin, sUserName);
		}
	}
	
	public static class GetCostCentersForUser extends ServerSignal
	{
		private String sUserName;

		public GetCostCentersForUser(int iSession, String sLogin, String sUserName)
		{
			super(35, iSession, sLogin);
			this.sUserName = sUserName;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sUserName = s.readUTF();
			return new GetCostCentersForUser(iSession, sLogin, sUserName);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sUserName);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetCostCentersForUser(iSession, sLogin, sUserName);
		}
	}
	
	public static class GetLocaleInfo extends ServerSignal
	{

		/**
		 * There are no arguments, so the inherited write() covers the whole message and read()
		 * consumes nothing past the header.
		 */
		public GetLocaleInfo(int iSession, String sLogin)
		{
			super(36, iSession, sLogin);
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetLocaleInfo(iSession, sLogin);
		}		

		public void dispatch(ServerStream cs)
		{
			cs.handleGetLocaleInfo(iSession, sLogin);
		}
	}

	public static class GetPersonaInfo extends ServerSignal
	{

		public GetPersonaInfo(int iSession, String sLogin)
		{
			super(37, iSession, sLogin);
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetPersonaInfo(iSession, sLogin);
		}		

		public void dispatch(ServerStream cs)
		{
			cs.handleGetPersonaInfo(iSession, sLogin);
		}
	}
	
	public static class GetRingTones extends ServerSignal
	{

		public GetRingTones(int iSession, String sLogin)
		{
			super(38, iSession, sLogin);
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetRingTones(iSession, sLogin);
		}		

		public void dispatch(ServerStream cs)
		{
			cs.handleGetRingTones(iSession, sLogin);
		}
	}
		
	public static class GetVersionInfo extends ServerSignal
	{
		/**
		 * There are no arguments, so the inherited write() covers the whole message and read()
		 * consumes nothing past the header.
		 */
		public GetVersionInfo(int iSession, String sLogin)
		{
			super(39, iSession, sLogin);
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetVersionInfo(iSession, sLogin);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetVersionInfo(iSession, sLogin);
		}
	}

	public static class StartDChannelTrace extends ServerSignal
	{
		private String sSiteName;

		public StartDChannelTrace(int iSession, String sLogin, String sSiteName)
		{
			super(40, iSession, sLogin);
			this.sSiteName = sSiteName;
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sSiteName = s.readUTF();
			return new StartDChannelTrace(iSession, sLogin, sSiteName);
		}

		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sSiteName);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleStartDChannelTrace(iSession, sLogin, sSiteName);
		}
	}
	
	public static class GetRemoteSystemInfo extends ServerSignal
	{
		public GetRemoteSystemInfo(int iSession, String sLogin)
		{
			super(41, iSession, sLogin);
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetRemoteSystemInfo(iSession, sLogin);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetRemoteSystemInfo(iSession, sLogin);
		}
	}
	
	public static class GetRemoteCountPartitions extends ServerSignal
	{
		private String sSite;

		public GetRemoteCountPartitions(int iSession, String sLogin, String sSite)
		{
			super(42, iSession, sLogin);
			this.sSite = sSite;
		}

		/**
		 * Here write() is declared before read(). What must agree is the field order on the wire,
		 * not the order of the methods.
		 */
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sSite);
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sSite = s.readUTF();
			return new GetRemoteCountPartitions(iSession, sLogin, sSite);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetRemoteCountPartitions(iSession, sLogin, sSite);
		}
	}
	
	public static class GetRemoteEntityNames extends ServerSignal
	{
		private int iEntityType;
		private String sSite;
		private int iPartition;

		public GetRemoteEntityNames(int iSession, String sLogin, int iEntityType, String sSite, int iPartition)
		{
			super(43, iSession, sLogin);
			this.iEntityType = iEntityType;
			this.sSite = sSite;
			this.iPartition = iPartition;
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// The layout is int, string, int. Moving either int shifts every later byte, and the
			// two ints would be read into each other's places without error.
			int iEntityType = s.readInt();
			String sSite = s.readUTF();
			int iPartition = s.readInt();
			return new GetRemoteEntityNames(iSession, sLogin, iEntityType, sSite, iPartition);
		}

		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeInt(iEntityType);
			s.writeUTF(sSite);
			s.writeInt(iPartition);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetRemoteEntityNames(iSession, sLogin, iEntityType, sSite, iPartition);
		}
	}
	
	public static class GetRemoteEntityInfo extends ServerSignal
	{
		private String sName;

		public GetRemoteEntityInfo(int iSession, String sLogin, String sName)
		{
			super(44, iSession, sLogin);
			this.sName = sName;
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sName = s.readUTF();
			return new GetRemoteEntityInfo(iSession, sLogin, sName);
		}

		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sName);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetRemoteEntityInfo(iSession, sLogin, sName);
		}
	}

	public static class GetRemoteFileChunk extends ServerSignal
	{
		private FileInfo fi;
		private long iPos;
		private int nMaxBytes;

		public GetRemoteFileChunk(int iSession, String sLogin, FileInfo fi, long iPos, int nMaxBytes)
		{
			super(45, iSession, sLogin);
			this.fi = fi;
			this.iPos = iPos;
			this.nMaxBytes = nMaxBytes;
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// FileInfo reads its own encoding, so the offset and byte limit can only be located
			// after it. iPos is a long, so offsets beyond the int range can be expressed.
			FileInfo fi = FileInfo.read(s);
			long iPos = s.readLong();
			// nMaxBytes is an upper bound that is passed straight to the handler. Nothing here
			// checks it against zero or a negative value.
			int nMaxBytes = s.readInt();
			return new GetRemoteFileChunk(iSession, sLogin, fi, iPos, nMaxBytes);
		}

		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			fi.write(s);
			s.writeLong(iPos);
			s.writeInt(nMaxBytes);
		}

		/**
		 * Unlike the other signals, this one logs an IOException from the handler and swallows it,
		 * so the caller of dispatch() never sees the failure.
		 */
		public void dispatch(ServerStream cs)
		{
			try {
				cs.handleGetRemoteFileChunk(iSession, sLogin, fi, iPos, nMaxBytes);
			}catch (IOException ioe) {
				log.error("IO Exception in dispatch of handle remote file chunk: ", ioe);
			}
		}
		
		/**
		 * Returning false takes this signal out of any logging that checks isLoggable().
		 */
		public boolean isLoggable()
		{
			return false;
		}
	}
	
	public static class StartSyncSession extends ServerSignal
	{
		private String sHost;

		public StartSyncSession(int iSession, String sLogin, String sHost)
		{
			super(46, iSession, sLogin);
			this.sHost = sHost;
		}

		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sHost);
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sHost = s.readUTF();
			return new StartSyncSession(iSession, sLogin, sHost);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleStartSyncSession(iSession, sLogin, sHost);
		}
	}
	
	public static class GetNextTrans extends ServerSignal
	{
		/**
		 * This field is not on the wire, since neither read() nor write() touches it. A signal
		 * built by read() therefore holds 0 here until setReceiveTime() is called.
		 */
		private long iReceiveTime;

		/**
		 * The constructor takes no receive time; setReceiveTime() fills it in later.
		 */
		public GetNextTrans(int iSession, String sLogin)
		{
			super(47, iSession, sLogin);
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetNextTrans(iSession, sLogin);
		}

		/**
		 * Returning false takes this signal out of any logging that checks isLoggable().
		 */
		public boolean isLoggable()
		{
			return false;
		}
		
		/**
		 * Stamps the local wall-clock time in milliseconds. Call it before dispatch(), otherwise
		 * the handler is passed 0.
		 */
		public void setReceiveTime()
		{
			this.iReceiveTime = System.currentTimeMillis();
		}
		
		public void dispatch(ServerStream cs)
		{
			// Passes the stamped receive time, not a value carried in the message.
			cs.handleGetNextTrans(this.iSession, this.sLogin, this.iReceiveTime);
		}
	}
	
	public static class GetGroupStatusOverview extends ServerSignal
	{
		private StringSet ssGroupNames;
		private boolean bOwned;
	
		public GetGroupStatusOverview(int iSession, String sLogin, StringSet ssGroupNames, boolean bOwned)
		{
			super(48, iSession, sLogin);
			this.ssGroupNames = ssGroupNames;
			this.bOwned = bOwned;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// The flag follows the variable-length set, so the two must keep this order in both
			// read() and write().
			StringSet ssGroupNames = StringSet.read(s);
			boolean bOwned = s.readBoolean();
			return new GetGroupStatusOverview(iSession, sLogin, ssGroupNames, bOwned);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			ssGroupNames.write(s);
			s.writeBoolean(bOwned);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetGroupStatusOverview(iSession, sLogin, ssGroupNames, bOwned);
		}
	}

	public static class GetGroupStatus extends ServerSignal
	{
		private String sGroupName;
		private boolean bOwned;
	
		public GetGroupStatus(int iSession, String sLogin, String sGroupName, boolean bOwned)
		{
			super(49, iSession, sLogin);
			this.sGroupName = sGroupName;
			this.bOwned = bOwned;
		}
	
		/**
		 * The name comes before the flag. Reordering would make readBoolean() consume part of the
		 * string's encoding.
		 */
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			String sGroupName = s.readUTF();
			boolean bOwned = s.readBoolean();
			return new GetGroupStatus(iSession, sLogin, sGroupName, bOwned);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sGroupName);
			s.writeBoolean(bOwned);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetGroupStatus(iSession, sLogin, sGroupName, bOwned);
		}
	}
	
	public static class GetUserPermissions extends ServerSignal
	{
		private String sUserName;
		private boolean bAntiPermissions;

		public GetUserPermissions(int iSession, String sLogin, String sUserName, boolean bAntiPermissions)
		{
			super(50, iSession, sLogin);
			this.sUserName = sUserName;
			this.bAntiPermissions = bAntiPermissions;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// The user name comes before the flag, and write() must keep the same order.
			String sUserName = s.readUTF();
			boolean bAntiPermissions = s.readBoolean();
			return new GetUserPermissions(iSession, sLogin, sUserName, bAntiPermissions);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sUserName);
			s.writeBoolean(bAntiPermissions);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetUserPermissions(iSession, sLogin, sUserName, bAntiPermissions);
		}
	}
	
	public static class GetClusterStatusAll extends ServerSignal
	{
		public GetClusterStatusAll(int iSession, String sLogin)
		{
			super(51, iSession, sLogin);
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetClusterStatusAll(iSession, sLogin);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetClusterStatusAll(iSession, sLogin);
		}
	}
	
	public static class GetMasterHostName extends ServerSignal
	{
		public GetMasterHostName(int iSession, String sLogin)
		{
			super(52, iSession, sLogin);
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetMasterHostName(iSession, sLogin);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetMasterHostName(iSession, sLogin);
		}
	}

	public static class CreateEntityFromKVSet extends ServerSignal
	{
		private int iEntityType;
		private KVSet kvs;

		public CreateEntityFromKVSet(int iSession, String sLogin, int iEntityType, KVSet kvs)
		{
			super(53, iSession, sLogin);
			this.iEntityType = iEntityType;
			this.kvs = kvs;
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// The entity type int precedes the key/value set, whose own encoding marks where the
			// message ends.
			int iEntityType = s.readInt();
			KVSet kvs = KVSet.read(s);
			return new CreateEntityFromKVSet(iSession, sLogin, iEntityType, kvs);
		}

		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeInt(iEntityType);
			kvs.write(s);
		}

		public void dispatch(ServerStream cs)
		{
			// The handler name drops the "FromKVSet" suffix, but it receives the same type and set
			// that were read.
			cs.handleCreateEntity(iSession, sLogin, iEntityType, kvs);
		}
	}

	public static class UpdateEntityFromKVSet extends ServerSignal
	{
		private String sName;
		private KVSet kvs;

		public UpdateEntityFromKVSet(int iSession, String sLogin, String sName, KVSet kvs)
		{
			super(54, iSession, sLogin);
			this.sName = sName;
			this.kvs = kvs;
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// The name precedes the key/value set, and write() emits them in the same order.
			String sName = s.readUTF();
			KVSet kvs = KVSet.read(s);
			return new UpdateEntityFromKVSet(iSession, sLogin, sName, kvs);
		}

		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sName);
			kvs.write(s);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleUpdateEntity(iSession, sLogin, sName, kvs);
		}
	}

	public static class GetGroupsWithUser extends ServerSignal
	{
		private String sUserName;
		private String sSiteName;
		private boolean bImmediate;

		public GetGroupsWithUser(int iSession, String sLogin, String sUserName, String sSiteName, boolean bImmediate)
		{
			super(57, iSession, sLogin);
			this.sUserName = sUserName;
			this.sSiteName = sSiteName;
			this.bImmediate = bImmediate;
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			// There are two strings followed by a flag. Swapping the two strings would still
			// parse, but it would exchange user and site without any error.
			String sUserName = s.readUTF();
			String sSiteName = s.readUTF();
			boolean bImmediate = s.readBoolean();
			return new GetGroupsWithUser(iSession, sLogin, sUserName, sSiteName, bImmediate);
		}

		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			s.writeUTF(sUserName);
			s.writeUTF(sSiteName);
			s.writeBoolean(bImmediate);
		}

		public void dispatch(ServerStream cs)
		{
			cs.handleGetGroupsWithUser(iSession, sLogin, sUserName, sSiteName, bImmediate);
		}
	} 

}
