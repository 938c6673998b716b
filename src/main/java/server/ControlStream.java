package server;

import com.syvario.common.stream.Protocol;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.text.SimpleDateFormat;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ControlStream extends TCPSignalStream
{
    protected static class ControlPanelSignal extends ClientSignal
    {
        protected static final int siServerLogLineSignal = 0;
        private static final String[] saNames = { "ServerLogLineSignal" };
        
    
        protected ControlPanelSignal(int iCode, int iSession)
        {
            super(ControlSignal.csControlPanel, iCode, iSession);
        }
        
        public String getName()
        {
            // Codes outside saNames trip the assertion.
            Debug.assertx(0 <= iCode && iCode < saNames.length);
            return saNames[iCode];
        }
        
        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession) throws IOException
        {
            switch (iCode)
            {
                // This is the only code read understands. Any other code throws
                // MalformedSignalException.
                case siServerLogLineSignal:
                    return ServerLogLineSignal.read(s, iSession);
                default:
                    throw new SignalStream.MalformedSignalException("Control panel signal code '" + iCode + "' invalid.");
            }
        }
        
        /**
         * Each concrete control panel signal must override this. The base version always throws
         * IllegalStateException.
         */
        public void dispatch(ControlPanelStream cs)
        {
            throw new IllegalStateException();     // Occurs if the subclass does not override this properly
        }    
    }
    private static final Logger log = LoggerFactory.getLogger(ControlStream.class);

    // Result codes; each one indexes its message in saError.
    public static final int rcSuccess                     = 0;
    public static final int rcCannotConnect               = 1;
    public static final int rcServerNotReady              = 2;
    public static final int rcTimeout                     = 3;
    public static final int rcUserExists                  = 4;
    public static final int rcInvalidUser                 = 5;
    public static final int rcInvalidPassword             = 6;
    public static final int rcInvalidGroup                = 7;
    public static final int rcRecursiveGroup              = 8;
    public static final int rcInvalidLocation             = 9;
    public static final int rcGroupExists                 = 10;
    public static final int rcLicenseLimit                = 11;
    public static final int rcLocationExists              = 12;
    public static final int rcNoRecipients                = 13;
    public static final int rcNoPermission                = 14;
    public static final int rcServerAlreadyStarted        = 15;
    public static final int rcServerAlreadyStopped        = 16;
    public static final int rcLoginLimit                  = 17;
    public static final int rcSiteExists                  = 18;
    public static final int rcInvalidSite                 = 19;
    public static final int rcTooManySites                = 20;
    public static final int rcConnectionRefused           = 21;
    public static final int rcMasterUnknown               = 22;
    public static final int rcInterfaceNotOpen            = 23;
    public static final int rcInvalidInternalName         = 24;
    public static final int rcInvalidMACAddr              = 25;
    public static final int rcInvalidKey                  = 26;
    public static final int rcEveryoneGroup               = 27;
    public static final int rcInvalidValue                = 28;
    public static final int rcCannotReadCertificate       = 29;
    public static final int rcInvalidCertificate          = 30;
    public static final int rcNonBlankPasswordRequired    = 31;
    public static final int rcFileTransferError           = 32;
    public static final int rcDeviceExists                = 33;
    public static final int rcInvalidDevice               = 34;
    public static final int rcFileIOError                 = 35;
    public static final int rcPhoneAccessLimit            = 36;
    public static final int rcDictError                   = 37;
    public static final int rcUnknownApplicationServer    = 38;
    public static final int rcRemovedSyncSession          = 39;
    public static final int rcInvalidDepartment           = 40;
    public static final int rcNoConnectedDevice           = 41;
    public static final int rcInvalidMessage              = 42;
    public static final int rcTooManySavedMessages        = 43;
    public static final int rcOperationFailed             = 44;
    public static final int rcTooManyLoginAttempts        = 45;
    public static final int rcFailedRestore               = 46;
    public static final int rcNoCellPhone                 = 47;
    public static final int rcInvalidADConfig             = 48;
    public static final int rcActiveDirectoryError        = 49;
    public static final int rcADConfigNotConnected        = 50;
    public static final int rcADConfigNotActivated        = 51;
    public static final int rcADConfigConnectionFailed    = 52;
    public static final int rcADInvalidUserMapping        = 53;
    public static final int rcADInvalidUserMapField       = 54;
    public static final int rcLicenseNotRefreshed         = 55;
    public static final int rcInvalidTimestamp            = 56;


	// Load types; each one indexes its display name in saLoadTypes
    public static final int ltUsers              = 0;
    public static final int ltGroups             = 1;
    public static final int ltGroupMembers       = 2;
    public static final int ltLocations          = 3;
    public static final int ltDevices            = 4;
    public static final int ltAddresses          = 5;
    public static final int ltAccessPoints       = 6;
    public static final int ltSites              = 7;
    
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");

	private static final String[] saLoadTypes = { "Users",
												  "Groups",
												  "Members",
												  "Locations",
												  "Devices",
												  "Address Book Entries",
												  "Access Points", 
												  "Sites" };


    public static final int rsInProgress  = 0;
    public static final int rsCompleted   = 1;
    public static final int rsError       = 2;

    // Error messages for control signals that failed.
    private static final String[] saError = { "T.",
        "T.Cannot connect to server",
        "T.Server not ready",
        "T.Connection timed out",
        "T.User already exists",
        "T.No such user",
        "T.Invalid password",
        "T.No such group",
        "T.Group cannot be member of itself", 
        "T.No such location",
        "T.Group already exists with that name",
        "T.No more user licenses available",
        "T.Location already exists with that name",
        "T.Message has no recipients",
        "T.No permission to perform this operation",
        "T.Server is already started",
        "T.Server is already stopped",
        "T.No more login licenses available",
        "T.Site already exists",             
        "T.No such site",
        "T.Maximum number of sites exceeded",
        "T.Connection refused",
        "T.Active server not yet determined",
        "T.Interface not open",
        "T.Invalid internal name", 
        "T.Invalid hex MAC address string", 
        "T.Invalid key", 
        "T.Invalid operation involving Everyone group",
        "T.Invalid value",                  // 28
        "T.Cannot read certificate",		// 29  
        "T.Invalid certificate",            // 30    
        "T.Non-blank password required",          // 31
        "T.File transfer error",            // 32  
        "T.Device already exists",          // 33  
        "T.No such device",                 // 34  
        "T.File IO error",                  // 35  
        "T.No more phone access licenses available", // 36  
        "T.Dictation configuration error",  // 37  
        "T.Invalid application server",     // 38  
        "T.Too much to sync.  Reverting to remote restore instead", // 39  
        "T.No such group or group is not a department", // 40  
        "T.No connected device",            // 41  
        "T.No such message",                // 42  
        "T.Too many saved messages - unsave one first", // 43  
        "T.Operation failed",    // 44  
        "T.Too many failed login attempts",    // 45
        "T.Database empty owing to failed remote restore",    // 46
        "T.User has no cell phone",    // 47

        // 48 ... 54
        "T.No such Active Directory configuration",
        "T.Active Directory Error",
        "T.Active Directory Configuration is not connected",
        "T.Active Directory Configuration is not enabled",
        "T.Active Directory Configuration is down",
        "T.Invalid mapping of login id in Active Directory",
        "T.Invalid Login Map field in Active Directory",
        "T.License needs to be refreshed",    // 55
        "T.Invalid Timestamp"                 // 56
    };
    
    private class ControlStreamProtocol extends Protocol {
    	public ControlStreamProtocol(int iMajor, int iMinor, int iRevision, int iBuild, int iProtocol) {
    		super(iMajor, iMinor, iRevision, iBuild, iMajor==4 && iMinor==4 && iRevision==1 ? 2 : iProtocol);
    	}
    	
    	public ControlStreamProtocol(int iProtocol) {
    		super(iProtocol);
    	}
    }
    
	public static final Protocol V0 = new Protocol(0, 0, 0, 0, 0); // Undefined
	public static final Protocol V1 = new Protocol(4, 4, 0, 0, 1); // 4.4.0.0
	public static final Protocol V2 = new Protocol(4, 4, 1, 0, 2); // 4.4.1.0
	public static final Protocol V3 = new Protocol(4, 4, 2, 0, 3); // 4.4.2.0
	public static final Protocol V4 = new Protocol(5, 0, 0, 0, 4); // 5.0.0.0
	public static final Protocol V5 = new Protocol(5, 1, 0, 0, 5); // 5.1.0.0
	public static final Protocol V6 = new Protocol(5, 2, 0, 0, 6); // 5.2.0.0
	public static final Protocol V7 = new Protocol(5, 2, 1, 0, 7); // 5.2.1.0
	public static final Protocol V8 = new Protocol(5, 2, 2, 0, 8); 
	
	/**
	 * This is not final. It is sent in ServerStarted's session field and recorded per stream when
	 * the stream is built.
	 */
	static int STREAM_PROTOCOL_VERSION = 8; 
	          
	private KVSet kvsThisStream;
	private int iThisStreamProtocol;
	private KVSet kvsPeerStream;
	private String sPeerStreamApplication = "Unknown";
	private String sPeerVersion = "";
	private String sPeerStreamType = "Unknown";
	
	private void setThisStreamProperties() 
	{
		// Record the protocol, stream name and version of this process in the stream's key/value set.
		iThisStreamProtocol = STREAM_PROTOCOL_VERSION;
		kvsThisStream.put("stream-type", sName);
		KVSet kvsVersion = new KVSet();
		kvsVersion.put("major", Version.getMajor());
		kvsVersion.put("minor", Version.getMinor());
		kvsVersion.put("revision", Version.getRevision());
		kvsVersion.put("build", Version.getBuild());
		try 
		{
			// A DLException here is ignored. The set may then hold "stream-type" and no "version"
			// or "protocol".
			kvsThisStream.putSetOnPath("version", kvsVersion);
			kvsThisStream.put("protocol", iThisStreamProtocol);
		}
		catch (DLException e) {};
	}

	protected Protocol getThisProtocol()
	{
		// This reads STREAM_PROTOCOL_VERSION at call time. iThisStreamProtocol keeps the value
		// seen at construction, so the two can differ if the static is changed later.
		return new ControlStreamProtocol(Version.getMajor(), Version.getMinor(), Version.getRevision(), Version.getBuild(), STREAM_PROTOCOL_VERSION);
	}
	
	protected void setPeerStreamProperties(int iPeerProtocol, KVSet kvs) 
	{
		this.kvsPeerStream = kvs;
		setPeerProtocolAndVersionString(iPeerProtocol);
		// setPeerStreamType reads sPeerVersion, which only setPeerProtocolAndVersionString fills
		// in. Swapping these two calls would make every peer look like a "stream-type" peer.
		setPeerStreamType();  // must be called after setting the protocol
		setPeerStreamApplication();
	}
	
	public String getPeerVersion() {
		return sPeerVersion;
	}
	
	public String getPeerStreamType() {
		return sPeerStreamType;
	}
	
	public String getPeerStreamApplication() {
		return sPeerStreamApplication;
	}

	protected static KVSet getDefaultVersion0StreamKVS() 
	{
		KVSet kvsVersion = new KVSet();
		kvsVersion.put("major", 0);
		kvsVersion.put("minor", 0);
		kvsVersion.put("revision", 0);
		kvsVersion.put("build", 0);
		try 
		{
			KVSet kvsStream = new KVSet(); 
			kvsStream.putSetOnPath("version", kvsVersion);
			return kvsStream;
		}
		catch (DLException e) {return null;}
	}
	
	private void setPeerProtocolAndVersionString(int iPeerProtocol) 
	{
		StringBuffer sb = new StringBuffer();
		try 
		{
			KVSet kvsVersion = (KVSet) kvsPeerStream.getSetOnPath("version");
			int iMajor = kvsVersion.get("major", 0);
			int iMinor = kvsVersion.get("minor", 0);
			int iRevision = kvsVersion.get("revision", 0);
			int iBuild =  kvsVersion.get("build", 0);
			sb.append(iMajor + "." + iMinor + "." + iRevision + "." + iBuild);
			// This is reached only when the "version" set was found and all four numbers were
			// read. If getSetOnPath throws DLException, no peer protocol is set here and
			// sPeerVersion stays "".
			setPeerProtocol(new ControlStreamProtocol(iMajor, iMinor, iRevision, iBuild, iPeerProtocol));
		}
		catch (DLException e) {};
		sPeerVersion = sb.toString();
	}
	
	private void setPeerStreamApplication() 
	{
		try {
			sPeerStreamApplication  = kvsPeerStream.get("stream-application", "Unknown");
		}
		catch (DLException e) {};
	}
	
	private void setPeerStreamType() 
	{
		try 
		{
			//  Peers of 4.4.0 and 4.4.1 have a key called "name" instead of "stream-type"
			if ( getPeerVersion().startsWith("4.4.0") || getPeerVersion().startsWith("4.4.1") )
			{
				sPeerStreamType = kvsPeerStream.get("name", "Unknown");
			}
			else
			{
				sPeerStreamType = kvsPeerStream.get("stream-type", "Unknown");
			}
		}
		catch (DLException e) {};
	}
	
    protected ControlStream(String sName)
    {
        super(sName);
        // kvsThisStream must exist before setThisStreamProperties runs, because that method writes
        // into it. kvsPeerStream stays empty until setPeerStreamProperties replaces it.
        kvsThisStream = new KVSet();
        kvsPeerStream = new KVSet();
        setThisStreamProperties();
    }
    
    public KVSet getThisStreamKVS() 
    {
    	return kvsThisStream;
    }
    
    public KVSet getPeerStreamKVS() 
    {
    	return kvsPeerStream;
    }

    public int getPeerProtocolValue()
    {
        return getPeerProtocol().getProtocol();
    }
    
    public int getThisProtocolValue()
    {
        return iThisStreamProtocol;
    }
    
    /**
     * result codes index saError directly. Adding a code means appending its message at the same
     * index; 57 entries cover codes 0 to 56. Out-of-range codes fail the assertion before the
     * lookup.
     */
    public static String getErrorMessage(int iResultCode)
    {
        Debug.assertx(0 <= iResultCode && iResultCode < saError.length);
        // The stored string is passed through Text.get rather than returned as is.
        return Text.get(saError[iResultCode]);
    }

	/**
	 * There is no range check here. A value outside 0 to 7 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getLoadTypeString(int iLoadType) {
		return(saLoadTypes[iLoadType]);
	}

    public int getPortNo()
    {
        // A new ServerConfig is built on every call, so the port reflects current configuration
        // rather than a cached value.
        return new ServerConfig().getControlListeningPortNo();
    }
    
    /**
     * This may return null when the signature does not match. Callers must handle that as well as
     * MalformedSignalException.
     */
    protected Signal readSignal(ProtocolDataInputStream s) throws IOException
    {
        return ControlSignal.read(s);
    }
    
    protected abstract static class ControlSignal extends Signal
    {
        public static final int csController  = 0;
        public static final int csServer      = 1;
        public static final int csClient      = 2;
        public static final int csConsole     = 3;
        public static final int csControlPanel= 4;
        public static final int csCluster     = 5;
 
        /**
         * The type is written as a short, so it must stay within short range.
         */
        protected int iType;    // One of the cs constants
        protected int iSession; // Session number
    
        protected ControlSignal(int iType, int iCode, int iSession)
        {
            super(iCode);
            this.iType = iType;
            this.iSession = iSession;
        }
        
        public abstract String getName();
        
        public int getType()
        {
            return iType;
        }
        
        public void setSessionNo(int iSession)
        {
            this.iSession = iSession;
        }
        
        public int getSessionNo()
        {
            return iSession;
        }
        
        public void write(ProtocolDataOutputStream s) throws IOException
        {
            // Field order must mirror read(): the signature and code come first, then type as a
            // short and session as an int. Because they travel as shorts, type and code values
            // above 32767 come back negative.
            super.write(s);
            s.writeShort(iType);
            s.writeInt(iSession);
        }
        
        // Returns null when the signal does not start with the expected signature.
        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            int iSignature = s.readInt();
            // The signature is read as a 4-byte int and compared whole. On a mismatch this returns
            // null and leaves the code, type and session unread in the stream.
            if (iSignature != -1364283730)
                return null;
            int iCode = s.readShort();
            int iType = s.readShort();
            int iSession = s.readInt();
            // Each branch hands the rest of the frame to that family's reader. An unknown type
            // throws MalformedSignalException rather than returning null.
            switch (iType)
            {
                case csController:
                    return ControllerSignal.read(s, iCode, iSession);
                case csServer:
                    return ServerSignal.read(s, iCode, iSession);
                case csClient:
                    return ClientSignal.read(s, iCode, iSession);
                case csConsole:
                    return ConsoleSignal.read(s, iCode, iSession);
                case csControlPanel:
                    return ControlPanelSignal.read(s, iCode, iSession);
                case csCluster:
                    return ClusterSignal.read(s, iCode, iSession);
                default:
                    throw new SignalStream.MalformedSignalException("Signal type '" + iType + "' invalid.");
            }
        }
        
        /**
         * There is one dispatch overload per stream kind. A signal overrides only the ones for the
         * streams it can arrive on, and the rest throw.
         */
        public void dispatch(ControllerStream cs)
        {
            throw new IllegalStateException();     // Occurs if the subclass does not override this properly
        }
        
        public void dispatch(ServerStream cs)
        {
            throw new IllegalStateException();     // Occurs if the subclass does not override this properly
        }
        
        public void dispatch(ConsoleStream cs)
        {
            throw new IllegalStateException();     // Occurs if the subclass does not override this properly
        }
        
        public void dispatch(LauncherStream cs)
        {
            throw new IllegalStateException();     // Occurs if the subclass does not override this properly
        }
        
        public void dispatch(ControlPanelStream cs)
        {
            throw new IllegalStateException();     // Occurs if the subclass does not override this properly
        }
        
        public void dispatch(ClusterStream cs)
        {
            throw new IllegalStateException();     // Occurs if the subclass does not override this properly
        }
        
        public String toString()
        {
            return getName();
        }
    }

    protected static class ControllerSignal extends ControlSignal
    {
        protected static final int siStartSession             = 0;
        protected static final int siStartServer              = 1;
        protected static final int siStopServer               = 2;
        protected static final int siEmpty                    = 3;
        protected static final int siRestore                  = 4;
        protected static final int siServerStarted            = 5;
        protected static final int siHeartbeat                = 6;
        protected static final int siUpdateClusterMode        = 7;
        protected static final int siStartServerStandalone    = 8;
        
        protected static final int siSetErrorMessage          = 9;
        protected static final int siSetLoginInfo             = 10;
        protected static final int siSetLoginName             = 11;
        
        protected static final int siGetStartTime             = 12;
        
        protected static final int siSetLogLineInterest       = 13; 
        protected static final int siSetDisplayLevel          = 14; 

        protected static final int siStartSessionEx			  = 15;
        
        /**
         * These names are indexed by the si codes above. A new code needs its name appended at the
         * same index, or getName fails its assertion.
         */
        public static final String[] saNames = { "StartSession", "StartServer", "StopServer", "Empty", "Restore", 
                                                 "ServerStarted", "Heartbeat", "UpdateClusterMode", "StartServerStandalone",                  
                                                 "SetErrorMessage", "SetLoginInfo", "SetLoginName", "GetStartTime", 
                                                 "SetLogLineInterest", "SetDisplayLevel","StartSessionEx"};
        
        protected String sLogin;
    
        protected ControllerSignal(int iCode, int iSession, String sLogin)
        {
            super(csController, iCode, iSession);
            this.sLogin = sLogin;
        }
        
        public String getName()
        {
            // Codes outside saNames trip the assertion. Names are looked up by code, not by class.
            Debug.assertx(0 <= iCode && iCode < saNames.length);
            return saNames[iCode];
        }
        
        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession) throws IOException
        {
            // Every controller signal carries the login string right after the session number,
            // before any subclass fields. write() below appends it in the same position.
            String sLogin = s.readUTF();
            switch (iCode)
            {
                case siStartSession:
                    return StartSession.read(s, iSession, sLogin);
                case siStartServer:
                    return StartServer.read(s, iSession, sLogin);
                case siStartServerStandalone:
                    return StartServerStandalone.read(s, iSession, sLogin);
                case siStopServer:
                    return StopServer.read(s, iSession, sLogin);
                case siEmpty:
                    return Empty.read(s, iSession, sLogin);
                case siRestore:
                    return Restore.read(s, iSession, sLogin);
                case siServerStarted:
                    return ServerStarted.read(s, iSession, sLogin);
                case siHeartbeat:
                    return Heartbeat.read(s, iSession, sLogin);
                case siUpdateClusterMode:
                    return UpdateClusterMode.read(s, iSession, sLogin);
                case siSetErrorMessage:
                    return SetErrorMessage.read(s, iSession, sLogin);
                case siSetLoginInfo:
                    return SetLoginInfo.read(s, iSession, sLogin);
                case siSetLoginName:
                    return SetLoginName.read(s, iSession, sLogin);
                case siGetStartTime:
                    return GetStartTime.read(s, iSession, sLogin);
                case siSetLogLineInterest:
                	return SetLogLineInterest.read(s, iSession, sLogin);
                case siSetDisplayLevel:
                	return SetDisplayLevel.read(s, iSession, sLogin);
                case siStartSessionEx:
                	return StartSessionEx.read(s, iSession, sLogin);
                default:
                    throw new SignalStream.MalformedSignalException("Controller signal code '" + iCode + "' invalid.");
            }
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);
            // Subclass write methods call this first, so their own fields always follow the login.
            s.writeUTF(sLogin);
        }
    }
    
    public static class SetDisplayLevel extends ControllerSignal
    {
    	private int iDisplayLevel;
    	
    	 public SetDisplayLevel(int iDisplayLevel)
	     {
	     	super(siSetDisplayLevel, 0, ""); // empty login
	     	this.iDisplayLevel = iDisplayLevel;
	     }
	     
	     public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
	     {
	     	int iDisplayLevel = s.readInt();
	     	return new SetDisplayLevel(iDisplayLevel);
	     }
	
	     public void write(ProtocolDataOutputStream s) throws IOException
	     {
	         super.write(s);
	         s.writeInt(iDisplayLevel);
	     }
	
	     public void dispatch(ControllerStream cs)
	     {
	         cs.handleSetDisplayLevel(iDisplayLevel);
	     }
    }
    
    /**
     * Sets the interest (or lack of one) in log line signals from the server.
     */
    public static class SetLogLineInterest extends ControllerSignal
    {
    	boolean bLogLineInterest;
    	
    	 public SetLogLineInterest(boolean bLogLineInterest)
	     {
	     	super(siSetLogLineInterest, 0, ""); // empty login
	     	this.bLogLineInterest = bLogLineInterest;
	     }
	     
	     public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
	     {
	     	boolean bLogLineInterest = s.readBoolean();
	     	return new SetLogLineInterest(bLogLineInterest);
	     }
	
	     public void write(ProtocolDataOutputStream s) throws IOException
	     {
	         super.write(s);
	         s.writeBoolean(bLogLineInterest);
	     }
	
	     public void dispatch(ControllerStream cs)
	     {
	         cs.handleLogLineInterest(bLogLineInterest);
	     }
    }

    /**
     * Starts a control session; the protocol version travels in the session number field.
     */
    public static class StartSession extends ControllerSignal
    {
    	int iProtocolVersion=0;
    	
        public StartSession()
        {
        	// 0 here means no protocol version is given.
        	this(0);
        }
                
        /**
         * The protocol version is passed as the session argument. siStartSession is the code, and
         * the login is empty.
         */
        public StartSession(int iProtocolVersion)
        {
        	super(siStartSession, iProtocolVersion, ""); // empty login
        	this.iProtocolVersion = iProtocolVersion;
        }
        
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
            // The session number read off the wire is taken as the peer's protocol version. A peer
            // using the no-argument constructor sends 0.
            return new StartSession(iSession);
        }

        public void dispatch(ControllerStream cs)
        {
            cs.handleStartSession(iProtocolVersion);
        }
    }
    
    public static class StartServer extends ControllerSignal
    {
        public StartServer(int iSession, String sLogin)
        {
            super(siStartServer, iSession, sLogin);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
            return new StartServer(iSession, sLogin);
        }

        public void dispatch(ControllerStream cs)
        {
            cs.handleStartServer(sLogin);
        }
    }

    public static class StartServerStandalone extends ControllerSignal
    {
        public StartServerStandalone(int iSession, String sLogin)
        {
            super(siStartServerStandalone, iSession, sLogin);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
            return new StartServerStandalone(iSession, sLogin);
        }

        public void dispatch(ControllerStream cs)
        {
            cs.handleStartServerStandalone(sLogin);
        }
    }

    public static class StopServer extends ControllerSignal
    {
        private int iExitCode;
        private int iReasonCode;
        
        public StopServer(int iSession, String sLogin, int iExitCode, int iReasonCode)
        {
            super(siStopServer, iSession, sLogin);
            this.iExitCode = iExitCode;
            this.iReasonCode = iReasonCode;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
            // The exit code is read before the reason code, the same order write() uses.
            int iExitCode = s.readInt();
            int iReasonCode = s.readInt();
            return new StopServer(iSession, sLogin, iExitCode, iReasonCode);
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);

            s.writeInt(iExitCode);
            s.writeInt(iReasonCode);
        }

        public void dispatch(ControllerStream cs)
        {
            cs.handleStopServer(sLogin, iExitCode, iReasonCode);
        }
    }
    
    public static class Empty extends ControllerSignal
    {
        public Empty(int iSession, String sLogin)
        {
            super(siEmpty, iSession, sLogin);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
            return new Empty(iSession, sLogin);
        }

        public void dispatch(ControllerStream cs)
        {
            cs.handleEmpty(sLogin);
        }
    }
    
    public static class Restore extends ControllerSignal
    {
        private String sFileName;
        
        public Restore(int iSession, String sLogin, String sFileName)
        {
            super(siRestore, iSession, sLogin);
            this.sFileName = sFileName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
            // The file name follows the login, matching write().
            String sFileName = s.readUTF();
            return new Restore(iSession, sLogin, sFileName);
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);
            s.writeUTF(sFileName);
        }

        public void dispatch(ControllerStream cs)
        {
            cs.handleRestore(sLogin, sFileName);
        }
    }
    
    public static class ServerStarted extends ControllerSignal
    {
    	KVSet kvs;
    	
        public ServerStarted(KVSet kvsThisStream)  
        {
            // The session field carries this process's stream protocol version, and the login is
            // fixed to "Server". The key/value set is stored by reference.
            super(siServerStarted, ControlStream.STREAM_PROTOCOL_VERSION, "Server");
            this.kvs = kvsThisStream; 
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
        	// The key/value set follows the login in the frame, matching write().
        	KVSet kvs = KVSet.read(s);
            return new ServerStarted(kvs);
        }

        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);
            kvs.write(s);
        }
        
        public void dispatch(ControllerStream cs)
        {
            cs.handleServerStarted(iSession, kvs);
        }
    }

    public static class Heartbeat extends ControllerSignal
    {
        public Heartbeat()
        {
            super(siHeartbeat, 0, "Server");
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
            // The received session and login are dropped, and every Heartbeat is rebuilt with
            // session 0 and login "Server".
            return new Heartbeat();
        }

        public void dispatch(ControllerStream cs)
        {
            cs.handleHeartbeat();
        }

        public boolean isLoggable()
        {
            return false;
        }
    }
}
