/*
 * Defines the control-stream wire protocol as a family of signals, each written after a common
 * header and rebuilt by a static read that feeds one handler on the receiving stream.
 * ControlSignal.read checks a fixed signature and reads the code, type and session. It then
 * switches on the type to a family read (controller, server, client, console, control panel,
 * cluster), which switches on the code to the signal's own read. dispatch passes the decoded
 * fields to ControllerStream, ServerStream, ConsoleStream, ControlPanelStream, ClusterStream or
 * the client streams. Each ControlStream also keeps key/value descriptions of this process and of
 * its peer, from which the peer's version, type, application and protocol are derived.
 */
package server;

import com.syvario.common.stream.Protocol;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.zip.DataFormatException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

//------------------------------------------------------------------------
//  Class ControlStream
//------------------------------------------------------------------------
//
//  Base class of the control streams.
//
// Nested signal types: each carries one kind of request and knows how to read, write and
// dispatch itself. The first argument passed to the ServerSignal constructor is the signal code.
/**
 * Signals exchanged on the control stream. Each signal's write must emit exactly the fields its
 * static read consumes, in the same order, or every later field on the stream is misread.
 *
 * The nested classes are the signals of this stream. Each one is a ServerSignal with a static read
 * that rebuilds it from the wire, a write that emits it, and a dispatch that calls the matching
 * handler on ServerStream. A signal added here needs all three, with read and write kept in step.
 *
 * Holds signal types as nested classes. Each one pairs a static read() with a write() over the
 * same field sequence, and dispatch() hands the fields to one ServerStream handler.
 *
 * Holds the control request signals. Each nested type has a static read that receives session and
 * login already decoded and consumes only its own fields. Its write calls super.write first and
 * then emits those same fields in the same order. Its dispatch hands the decoded values to the
 * matching ServerStream handler.
 *
 * Holds the signals of this stream, each a ServerSignal with its own numeric code. Every signal
 * keeps the same contract: read consumes exactly the fields write emits after super.write, in the
 * same order and with the same types, and dispatch hands those fields to one matching handler.
 * read receives iSession and sLogin as arguments, so the caller has already consumed the header
 * before calling it.
 *
 * Console signal types, each tagged with its numeric code in the comment above it. Every subclass
 * has a static read(stream, session) that mirrors its write(), and a dispatch() that hands the
 * payload to the matching ConsoleStream handler. The codes are not in numeric order in this file,
 * so look one up by its code, not by its position.
 *
 * Holds the signal classes for control panel and console streams. Each pairs a static read with a
 * write that emits the same fields in the same order after the header written by super.write.
 */
public abstract class ControlStream extends TCPSignalStream
{
    /**
     * Signals of type csControlPanel. They are built on ClientSignal but keep their own code
     * table, and code 0 is the only code read accepts. Any other code makes read throw
     * MalformedSignalException, so a new control-panel signal needs a constant, a name at the same
     * index and a case in read.
     */
    protected static class ControlPanelSignal extends ClientSignal
    {
        /**
         * Must stay equal to the index of "ServerLogLineSignal" in saNames, because getName looks
         * the name up by code and read switches on this same value.
         */
        protected static final int siServerLogLineSignal = 0;
        private static final String[] saNames = { "ServerLogLineSignal" };
        
    
        /**
         * Passes csControlPanel as the type rather than csClient. That way ControlSignal.read
         * routes these signals back through ControlPanelSignal.read, not through
         * ClientSignal.read, whose code table would give a different class for the same number.
         */
        protected ControlPanelSignal(int iCode, int iSession)
        {
            super(ControlSignal.csControlPanel, iCode, iSession);
        }
        
        /**
         * The code must lie in 0..saNames.length-1. Outside that range the array lookup itself
         * throws ArrayIndexOutOfBoundsException, whatever the assertion does.
         */
        public String getName()
        {
            Debug.assertx(0 <= iCode && iCode < saNames.length);
            return saNames[iCode];
        }
        
        /**
         * Called by ControlSignal.read after the signature, code, type and session are consumed,
         * so only the payload of the chosen signal remains. Unlike the controller and server
         * families, no login string comes first.
         */
        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession) throws IOException
        {
            switch (iCode)
            {
                case siServerLogLineSignal:
                    return ServerLogLineSignal.read(s, iSession);
                default:
                    throw new SignalStream.MalformedSignalException("Control panel signal code '" + iCode + "' invalid.");
            }
        }
        
        /**
         * Overrides ClientSignal's routing to dispatch(CControlStream), so a control-panel signal
         * reaching a ControlPanelStream is handled only by a subclass override such as
         * ServerLogLineSignal's. A subclass without one throws here.
         */
        public void dispatch(ControlPanelStream cs)
        {
            throw new IllegalStateException();     // Occurs if the subclass does not override this properly
        }    
    }
    /**
     * Logger shared by the nested signals. It is used where a dispatch or write catches an
     * exception and logs it instead of passing it on, as in GetRemoteFileChunk and
     * SetRemoteFileChunk.
     */
    private static final Logger log = LoggerFactory.getLogger(ControlStream.class);

    // Result codes; each one indexes its message in saError.
    public static final int rcSuccess                     = 0;
    /**
     * Each result code is the index of its message in saError, so the numbering is part of the
     * contract with getErrorMessage. A renumbered constant would show the wrong text.
     */
    public static final int rcCannotConnect               = 1;
    public static final int rcServerNotReady              = 2;
    public static final int rcTimeout                     = 3;
    public static final int rcUserExists                  = 4;
    public static final int rcInvalidUser                 = 5;
    /**
     * Worked example: rcInvalidPassword = 6 selects saError[6], "T.Invalid password", and
     * getErrorMessage passes that string to Text.get.
     */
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
    /**
     * Highest code. saError holds 57 entries, indices 0 to 56, so a new result code needs its
     * message added at the matching position, or getErrorMessage asserts and the lookup fails.
     */
    public static final int rcInvalidTimestamp            = 56;


	// Load types; each one indexes its display name in saLoadTypes
    public static final int ltUsers              = 0;
    public static final int ltGroups             = 1;
    /**
     * Worked example through getLoadTypeString: ltGroupMembers = 2 gives "Members", and
     * ltAddresses = 5 gives "Address Book Entries".
     */
    public static final int ltGroupMembers       = 2;
    public static final int ltLocations          = 3;
    public static final int ltDevices            = 4;
    public static final int ltAddresses          = 5;
    public static final int ltAccessPoints       = 6;
    /**
     * Highest load type. saLoadTypes has eight names, so a value outside 0..7 makes
     * getLoadTypeString throw ArrayIndexOutOfBoundsException.
     */
    public static final int ltSites              = 7;
    
    private static SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");

	/**
	 * Display names in load-type order, so the position of each name is its lt constant. Lookups
	 * do no range check, so this array and the constants must grow together.
	 */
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
    
    /**
     * Protocol subclass that fixes the protocol number from the version. Any version 4.4.1 gets
     * protocol 2 whatever number was announced, and every other version keeps iProtocol. It is
     * used both for this process in getThisProtocol and for the peer in
     * setPeerProtocolAndVersionString.
     */
    private class ControlStreamProtocol extends Protocol {
    	public ControlStreamProtocol(int iMajor, int iMinor, int iRevision, int iBuild, int iProtocol) {
    		super(iMajor, iMinor, iRevision, iBuild, iMajor==4 && iMinor==4 && iRevision==1 ? 2 : iProtocol);
    	}
    	
    	/**
    	 * Takes the protocol number as given, with no version rule applied.
    	 */
    	public ControlStreamProtocol(int iProtocol) {
    		super(iProtocol);
    	}
    }
    
	/**
	 * Known protocol levels, each pairing a product version with a protocol number from 0 to 8. V7
	 * is the level this file checks, to decide whether a file chunk carries a trailing compression
	 * flag.
	 */
	public static final Protocol V0 = new Protocol(0, 0, 0, 0, 0); // Undefined
	public static final Protocol V1 = new Protocol(4, 4, 0, 0, 1); // 4.4.0.0
	public static final Protocol V2 = new Protocol(4, 4, 1, 0, 2); // 4.4.1.0
	public static final Protocol V3 = new Protocol(4, 4, 2, 0, 3); // 4.4.2.0
	public static final Protocol V4 = new Protocol(5, 0, 0, 0, 4); // 5.0.0.0
	public static final Protocol V5 = new Protocol(5, 1, 0, 0, 5); // 5.1.0.0
	public static final Protocol V6 = new Protocol(5, 2, 0, 0, 6); // 5.2.0.0
	/**
	 * SetRemoteFileChunk reads and writes its compression flag only when the stream's
	 * peerCompatibility(V7) holds. For other peers the chunk is inflated before it is sent and
	 * goes out with no flag.
	 */
	public static final Protocol V7 = new Protocol(5, 2, 1, 0, 7); // 5.2.1.0
	/**
	 * Pairs protocol 8, the value STREAM_PROTOCOL_VERSION starts with.
	 */
	public static final Protocol V8 = new Protocol(5, 2, 2, 0, 8); 
	
	/**
	 * This is not final. It is sent in ServerStarted's session field and recorded per stream when
	 * the stream is built.
	 * Not final. UpdateClusterMode reads it when constructed, so a change affects only signals
	 * built afterwards.
	 */
	static int STREAM_PROTOCOL_VERSION = 8; 
	          
	/**
	 * Description of this process sent to peers. It holds stream-type, a version subset with
	 * major, minor, revision and build, and protocol, and it is filled once by
	 * setThisStreamProperties during construction.
	 */
	private KVSet kvsThisStream;
	/**
	 * Protocol number copied from STREAM_PROTOCOL_VERSION at construction. A later change to that
	 * static field does not reach it, so getThisProtocolValue keeps the construction-time value.
	 */
	private int iThisStreamProtocol;
	/**
	 * Description received from the peer. It is replaced by setPeerStreamProperties and read by
	 * the three private peer setters, which take whatever this field holds at that moment.
	 */
	private KVSet kvsPeerStream;
	/**
	 * These defaults stand until setPeerStreamProperties runs. They also remain when the peer's
	 * set lacks the key, because the lookups fall back to "Unknown", or when a lookup throws and
	 * the catch leaves the field unchanged.
	 */
	private String sPeerStreamApplication = "Unknown";
	/**
	 * Empty until a peer version subset has been read, and set back to empty when reading it
	 * fails.
	 */
	private String sPeerVersion = "";
	private String sPeerStreamType = "Unknown";
	
	/**
	 * Runs only from the constructor, after both key/value sets exist. stream-type is stored
	 * before the try block, so it survives even when putSetOnPath throws and leaves out both
	 * version and protocol.
	 */
	private void setThisStreamProperties() 
	{
		// Record the protocol, stream name and version of this process in the stream's key/value set.
		iThisStreamProtocol = STREAM_PROTOCOL_VERSION;
		kvsThisStream.put("stream-type", sName);
		// Built from Version, the running build, so peers see this process's own version numbers.
		KVSet kvsVersion = new KVSet();
		kvsVersion.put("major", Version.getMajor());
		kvsVersion.put("minor", Version.getMinor());
		kvsVersion.put("revision", Version.getRevision());
		kvsVersion.put("build", Version.getBuild());
		try 
		{
			kvsThisStream.putSetOnPath("version", kvsVersion);
			kvsThisStream.put("protocol", iThisStreamProtocol);
		}
		catch (DLException e) {};
	}

	/**
	 * Built anew on each call from the running version and the current STREAM_PROTOCOL_VERSION. It
	 * therefore goes through the 4.4.1 rule in ControlStreamProtocol, and can differ from
	 * getThisProtocolValue if the static field changed after construction.
	 */
	protected Protocol getThisProtocol()
	{
		return new ControlStreamProtocol(Version.getMajor(), Version.getMinor(), Version.getRevision(), Version.getBuild(), STREAM_PROTOCOL_VERSION);
	}
	
	/**
	 * Entry point once the peer's description arrives, for example the set carried by
	 * ServerStarted or StartSessionEx, or getDefaultVersion0StreamKVS for a peer that sends none.
	 * The field is assigned first because all three helpers read it, and the version must precede
	 * the type lookup.
	 */
	protected void setPeerStreamProperties(int iPeerProtocol, KVSet kvs) 
	{
		this.kvsPeerStream = kvs;
		setPeerProtocolAndVersionString(iPeerProtocol);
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
	
	/**
	 * Reads the peer's version subset, with each part defaulting to 0 when absent, and sets both
	 * the dotted string and the peer Protocol. If getSetOnPath throws, nothing is appended and
	 * setPeerProtocol is not called, so sPeerVersion ends up empty.
	 */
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
			setPeerProtocol(new ControlStreamProtocol(iMajor, iMinor, iRevision, iBuild, iPeerProtocol));
		}
		catch (DLException e) {};
		sPeerVersion = sb.toString();
	}
	
	/**
	 * Falls back to "Unknown" when the peer set has no stream-application key. A DLException
	 * leaves the previous value, which is "Unknown" on a new stream.
	 */
	private void setPeerStreamApplication() 
	{
		try {
			sPeerStreamApplication  = kvsPeerStream.get("stream-application", "Unknown");
		}
		catch (DLException e) {};
	}
	
	/**
	 * Picks the key by the prefix of sPeerVersion, so it must run after
	 * setPeerProtocolAndVersionString. An empty version string, left by a failed version read,
	 * takes the stream-type branch.
	 */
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
	
    /**
     * super receives the name first, then both key/value sets are created before
     * setThisStreamProperties, which writes into kvsThisStream. The peer set starts empty until
     * setPeerStreamProperties replaces it.
     */
    protected ControlStream(String sName)
    {
        super(sName);
        kvsThisStream = new KVSet();
        kvsPeerStream = new KVSet();
        setThisStreamProperties();
    }
    
    /**
     * Returns the field itself, so a caller's changes alter this stream's own description,
     * including what is sent wherever the caller passes this set to ServerStarted or
     * StartSessionEx.
     */
    public KVSet getThisStreamKVS() 
    {
    	return kvsThisStream;
    }
    
    public KVSet getPeerStreamKVS() 
    {
    	return kvsPeerStream;
    }

    /**
     * Reads the Protocol recorded by setPeerProtocolAndVersionString, so a 4.4.1 peer reports 2
     * here whatever number it sent.
     */
    public int getPeerProtocolValue()
    {
        return getPeerProtocol().getProtocol();
    }
    
    /**
     * Value captured at construction, not the live static, so it stays fixed for the life of the
     * stream.
     */
    public int getThisProtocolValue()
    {
        return iThisStreamProtocol;
    }
    
    /**
     * Looks up the message key for a result code and passes it through Text.get. Example:
     * rcTimeout = 3 selects "T.Connection timed out". The code must be within 0..56, the range of
     * saError.
     */
    public static String getErrorMessage(int iResultCode)
    {
        Debug.assertx(0 <= iResultCode && iResultCode < saError.length);
        return Text.get(saError[iResultCode]);
    }

	/**
	 * No range check: a load type outside 0..7 raises ArrayIndexOutOfBoundsException from the
	 * array access.
	 */
	public static String getLoadTypeString(int iLoadType) {
		return(saLoadTypes[iLoadType]);
	}

    /**
     * Creates a new ServerConfig on every call and asks it for the control listening port, so the
     * port follows whatever that configuration returns at the time of the call.
     */
    public int getPortNo()
    {
        return new ServerConfig().getControlListeningPortNo();
    }
    
    /**
     * Every kind of control stream decodes through this one entry point. A null result means the
     * leading signature did not match, and the families' reads throw for an unknown type or code.
     */
    protected Signal readSignal(ProtocolDataInputStream s) throws IOException
    {
        return ControlSignal.read(s);
    }
    
    /**
     * Common header for every control signal: the base Signal's code, a type (one of the cs
     * constants) and a session number. The type decides which family read parses the rest, so a
     * subclass must pass the type its own family read handles, or it is decoded as a different
     * class.
     */
    protected abstract static class ControlSignal extends Signal
    {
        /**
         * Written as shorts and matched in read. ServerSignal, ClientSignal, ConsoleSignal and
         * ClusterSignal pass the literals 1, 2, 3 and 5 instead of these names, so the numbers
         * themselves are part of the wire format and must not change.
         */
        public static final int csController  = 0;
        public static final int csServer      = 1;
        public static final int csClient      = 2;
        public static final int csConsole     = 3;
        public static final int csControlPanel= 4;
        public static final int csCluster     = 5;
 
        protected int iType;    // One of the cs constants
        /**
         * Most signals use this as the session the reply belongs to, but some reuse the slot for
         * other data. StartSession carries the protocol version here, and ServerStarted and
         * UpdateClusterMode carry STREAM_PROTOCOL_VERSION.
         */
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
        
        /**
         * Lets a stream restamp a built or decoded signal with another session before it is
         * written or dispatched.
         */
        public void setSessionNo(int iSession)
        {
            this.iSession = iSession;
        }
        
        public int getSessionNo()
        {
            return iSession;
        }
        
        /**
         * Emits the type as a short and the session as an int after the base fields. read consumes
         * a signature int and a short code ahead of these two, so the base write must produce
         * exactly those, in that order.
         */
        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);
            s.writeShort(iType);
            s.writeInt(iSession);
        }
        
        // Returns null when the signal does not start with the expected signature.
        public static Signal read(ProtocolDataInputStream s) throws IOException
        {
            // The signature catches a misaligned stream. On a mismatch only its four bytes are
            // consumed and null is returned, so everything after them stays unread on the stream.
            int iSignature = s.readInt();
            if (iSignature != -1364283730)
                return null;
            // Code and type arrive as shorts and are sign-extended, so each must fit in a short.
            // The highest code in use is 144.
            int iCode = s.readShort();
            int iType = s.readShort();
            int iSession = s.readInt();
            // The type selects the family. Each family read consumes its login string, if it has
            // one, then switches on the code; an unknown type ends in MalformedSignalException.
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
         * These defaults throw IllegalStateException, so a signal dispatched to a stream kind it
         * does not override fails at once rather than being dropped without notice.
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
        
        /**
         * Uses the name table, so printing a signal with an out-of-range code fails in getName.
         */
        public String toString()
        {
            return getName();
        }
    }

    /**
     * Signals of type csController. Each one carries a login string right after the header: read
     * consumes it before the code switch, and write emits it before any subclass field.
     */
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
        
        /**
         * Codes must match both the positions in saNames and the literals used by the later
         * classes: UpdateClusterMode passes 7, SetErrorMessage 9, SetLoginInfo 10, SetLoginName
         * 11, GetStartTime 12 and StartSessionEx 15.
         */
        protected static final int siSetErrorMessage          = 9;
        protected static final int siSetLoginInfo             = 10;
        protected static final int siSetLoginName             = 11;
        
        protected static final int siGetStartTime             = 12;
        
        protected static final int siSetLogLineInterest       = 13; 
        protected static final int siSetDisplayLevel          = 14; 

        protected static final int siStartSessionEx			  = 15;
        
        /**
         * Indexed by code: sixteen names for codes 0 to 15. A new controller code must add its
         * name here at the same index.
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
            Debug.assertx(0 <= iCode && iCode < saNames.length);
            return saNames[iCode];
        }
        
        /**
         * Reads the login first because every controller signal writes it next; the code then
         * chooses the class, whose read takes the remaining fields. Several classes ignore the
         * session and login passed in and rebuild fixed values in their constructors.
         */
        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession) throws IOException
        {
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
    
        /**
         * Subclass writes call this first, so the login always sits between the header and the
         * payload, where read expects it.
         */
        public void write(ProtocolDataOutputStream s) throws IOException
        {
            super.write(s);
            s.writeUTF(sLogin);
        }
    }
    
    /**
     * Carries one int display level to ControllerStream.handleSetDisplayLevel. It always goes out
     * with session 0 and an empty login.
     */
    public static class SetDisplayLevel extends ControllerSignal
    {
    	private int iDisplayLevel;
    	
    	 public SetDisplayLevel(int iDisplayLevel)
	     {
	     	super(siSetDisplayLevel, 0, ""); // empty login
	     	this.iDisplayLevel = iDisplayLevel;
	     }
	     
	     /**
	      * Consumes only the int. The received session and login are dropped, and the rebuilt
	      * signal gets 0 and "" again from the constructor.
	      */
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
    	/**
    	 * Package-private, and written as a single boolean after the login.
    	 */
    	boolean bLogLineInterest;
    	
    	 public SetLogLineInterest(boolean bLogLineInterest)
	     {
	     	super(siSetLogLineInterest, 0, ""); // empty login
	     	this.bLogLineInterest = bLogLineInterest;
	     }
	     
	     /**
	      * As with SetDisplayLevel, the session and login received are replaced by 0 and "".
	      */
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
    	/**
    	 * The constructor also places this value in the session slot, which is how it travels:
    	 * nothing follows the login on the wire, so read rebuilds it from the header's session
    	 * number.
    	 */
    	int iProtocolVersion=0;
    	
        /**
         * The no-argument form announces protocol version 0.
         */
        public StartSession()
        {
        	this(0);
        }
                
        public StartSession(int iProtocolVersion)
        {
        	super(siStartSession, iProtocolVersion, ""); // empty login
        	this.iProtocolVersion = iProtocolVersion;
        }
        
        /**
         * Consumes no payload; the session number from the header becomes the protocol version
         * handed to handleStartSession.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
            return new StartSession(iSession);
        }

        public void dispatch(ControllerStream cs)
        {
            cs.handleStartSession(iProtocolVersion);
        }
    }
    
    /**
     * No payload beyond the header and login. The login is the only value handleStartServer
     * receives, and the session is carried but not dispatched.
     */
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

    /**
     * Same wire shape as StartServer; its own code selects handleStartServerStandalone.
     */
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

    /**
     * Appends the exit code and then the reason code, each an int. read takes them in the same
     * order, and both go to handleStopServer with the login.
     */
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
            // Both fields are ints, so a swapped read order would go undetected and exchange exit
            // and reason codes.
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
    
    /**
     * Header and login only; handleEmpty gets the login.
     */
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
    
    /**
     * Carries one file name as a UTF string after the login, passed with the login to
     * handleRestore.
     */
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
    
    /**
     * Sends this process's stream description. The session slot carries STREAM_PROTOCOL_VERSION
     * and the login is fixed to "Server".
     */
    public static class ServerStarted extends ControllerSignal
    {
    	KVSet kvs;
    	
        public ServerStarted(KVSet kvsThisStream)  
        {
            // The read path builds through this constructor too, so the iSession that dispatch
            // passes to handleServerStarted is this process's STREAM_PROTOCOL_VERSION.
            super(siServerStarted, ControlStream.STREAM_PROTOCOL_VERSION, "Server");
            this.kvs = kvsThisStream; 
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
        	// Only the key/value set follows the login; KVSet.read defines its layout.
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

    /**
     * Keepalive with no payload, session 0 and login "Server". It reports itself as not loggable
     * through isLoggable.
     */
    public static class Heartbeat extends ControllerSignal
    {
        public Heartbeat()
        {
            super(siHeartbeat, 0, "Server");
        }

        /**
         * The session and login received are ignored; the rebuilt signal has the same fixed
         * values.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
        {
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

        /**
         * Sends a cluster mode int followed by a key/value set. Code 7 is siUpdateClusterMode, the
         * login is "Server", and the session slot takes STREAM_PROTOCOL_VERSION when the object is
         * built, on the sending and the receiving side alike.
         */
        public static class UpdateClusterMode extends ControllerSignal {

        private int iClusterMode;
        private KVSet kvs;

        public UpdateClusterMode(int iClusterMode, KVSet kvs) {
            super(7, STREAM_PROTOCOL_VERSION, "Server");
            this.iClusterMode = iClusterMode;
            this.kvs = kvs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            // The mode comes before the set, matching write; KVSet.read consumes the rest.
            int iClusterMode = s.readInt();
            KVSet kvs = KVSet.read(s);
            return new UpdateClusterMode(iClusterMode, kvs);
        }

        @Override
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            s.writeInt(iClusterMode);
            kvs.write(s);
        }

        @Override
        public void dispatch(ControllerStream cs) {
            // Passes iSession as well, so the handler sees the protocol value taken when this
            // object was built.
            cs.handleUpdateClusterMode(iClusterMode, iSession, kvs);
        }
    }


    /**
     * Carries one error string to handleSetErrorMessage. Code 9 is siSetErrorMessage, with session
     * 0 and login "Server".
     */
    public static class SetErrorMessage extends ControllerSignal {

        private String sError;

        public SetErrorMessage(String sError) {
            super(9, 0, "Server");
            this.sError = sError;
        }

        /**
         * The session and login received are not kept; the constructor's fixed values replace
         * them.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sError = s.readUTF();
            return new SetErrorMessage(sError);
        }

        @Override
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            s.writeUTF(sError);
        }

        @Override
        public void dispatch(ControllerStream cs) {
            cs.handleSetErrorMessage(sError);
        }
    }


    /**
     * Reports a login attempt as a name, an address and whether authentication succeeded, in that
     * wire order. The header login is fixed to "Server", so the name that was tried travels
     * separately in sLoginName.
     */
    public static class SetLoginInfo extends ControllerSignal {

        private String sLoginName;      // name of user that tried to log in
        private String sIPAddr;
        private boolean bAuthenticated; // true if user successfully authenticated

        public SetLoginInfo(int iSession, String sLoginName, String sIPAddr, boolean bAuthenticated) {
            super(10, iSession, "Server");
            this.sLoginName = sLoginName;
            this.sIPAddr = sIPAddr;
            this.bAuthenticated = bAuthenticated;
        }

        /**
         * Keeps the session received but replaces the login with "Server". The two strings are
         * read in write's order, name before address.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sLoginName = s.readUTF();
            String sIPAddr = s.readUTF();
            boolean bAuthenticated = s.readBoolean();
            return new SetLoginInfo(iSession, sLoginName, sIPAddr, bAuthenticated);
        }

        @Override
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            s.writeUTF(sLoginName);
            s.writeUTF(sIPAddr);
            s.writeBoolean(bAuthenticated);
        }

        @Override
        public void dispatch(ControllerStream cs) {
            cs.handleSetLoginInfo(iSession, sLoginName, sIPAddr, bAuthenticated);
        }
    }


    /**
     * Has no payload of its own; the header login is the data, handed with the session to
     * handleSetLoginName.
     */
    public static class SetLoginName extends ControllerSignal {

        public SetLoginName(int iSession, String sLogin) {
            super(11, iSession, sLogin);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new SetLoginName(iSession, sLogin);
        }

        @Override
        public void dispatch(ControllerStream cs) {
            cs.handleSetLoginName(iSession, sLogin);
        }
    }


    /**
     * Request with header and login only; both go to handleGetStartTime.
     */
    public static class GetStartTime extends ControllerSignal {

        public GetStartTime(int iSession, String sLogin) {
            super(12, iSession, sLogin);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new GetStartTime(iSession, sLogin);
        }

        @Override
        public void dispatch(ControllerStream cs) {
            cs.handleGetStartTime(iSession, sLogin);
        }
    }


	/**
	 * Session start that carries a key/value description in place of a protocol number. The
	 * session is 0, the login is empty, and the set follows the login.
	 */
	public static class StartSessionEx extends ControllerSignal {

		KVSet kvs;
		
		public StartSessionEx(KVSet kvsThisStream) {
			super(15, 0, "");
			this.kvs = kvsThisStream;
		}

		/**
		 * Only the set follows the login. The received session is replaced by 0 and the login by
		 * "".
		 */
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
			KVSet kvs = KVSet.read(s);
			return new StartSessionEx(kvs);
		}
		
        @Override
        public void dispatch(ControllerStream cs) {
            cs.handleStartSessionEx(kvs);
        }

		@Override
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			kvs.write(s);
		}
	}

	
	/**
	 * A ServerSignal is a signal that is routed to the server code for processing.
	 * Base for the signals on this stream, built with kind 1. The code selects the display name
	 * from saNames, so each si constant must equal the index of its name. For example,
	 * siGetSystemInfo = 9 maps to "GetSystemInfo", the tenth entry.
	 */
	protected static class ServerSignal extends ControlSignal {

        // server signals
        protected static final int siShutDown = 0;
        protected static final int siCreateEntity = 1;
        protected static final int siRemoveEntity = 2;
        protected static final int siLoginUser = 3;
        protected static final int siUpdateEntity = 4;
        protected static final int siUpdateSystemInfo = 5;
        protected static final int siGetUserDataForLoginName = 6;
        protected static final int siGetUserDataForMACAddr = 7;
        protected static final int siGetEntityData = 8;
        protected static final int siGetSystemInfo = 9;
        protected static final int siGetNameInfo = 10;
        protected static final int siGetBadgeStatusSet = 11;
        protected static final int siGetSubgroups = 12;
        protected static final int siGetLicenseInfo = 13;
        protected static final int siBackup = 14;
        protected static final int siGetBackupFileInfo = 15;
        protected static final int siLoadData = 16;
        protected static final int siUnloadData = 17;
        /**
         * Code 18 is named "DEPRECATED" in saNames and has no case in read, so a signal carrying
         * it is rejected as malformed.
         */
        protected static final int siReserved = 18;
        protected static final int siUpdateDisplayLevel = 19;
        protected static final int siGetGroupsWithManager = 20;
        protected static final int siGetGroupsWithMember = 21;
        protected static final int siSetGroups = 22;
        protected static final int siGetPermissions = 23;
        protected static final int siLoginAdmin = 24;
        protected static final int siGetChatRoomUsers = 25;
        protected static final int siUpdateChatRoomUsers = 26;
        protected static final int siExpandUsers = 27;
        protected static final int siChangeSite = 28;
        protected static final int siChangeSiteSelected = 29;
        protected static final int siGetFreqDeptInfoSet = 30;
        protected static final int siClearDeptCallInfo = 31;
        protected static final int siGetDepartments = 32;
        protected static final int siUpdateDepartments = 33;
        protected static final int siGetDepartmentsForUser = 34;
        protected static final int siGetCostCentersForUser = 35;
        protected static final int siGetLocaleInfo = 36;
        protected static final int siGetPersonaInfo = 37;
        protected static final int siGetRingTones = 38;
        protected static final int siGetVersionInfo = 39;
        protected static final int siStartDChannelTrace = 40;
        protected static final int siGetRemoteSystemInfo = 41;
        protected static final int siGetRemoteCountPartitions = 42;
        protected static final int siGetRemoteEntityNames = 43;
        protected static final int siGetRemoteEntityInfo = 44;
        protected static final int siGetRemoteFileChunk = 45;
        protected static final int siStartSyncSession = 46;
        protected static final int siGetNextTrans = 47;
        protected static final int siGetGroupStatusOverview = 48;
        protected static final int siGetGroupStatus = 49;
        protected static final int siGetUserPermissions = 50;
        protected static final int siGetClusterStatusAll = 51;
        protected static final int siGetMasterHostName = 52;
        protected static final int siCreateEntityFromKVSet = 53;
        protected static final int siUpdateEntityFromKVSet = 54;
        protected static final int siAddMember = 55;
        protected static final int siRemoveMember = 56;
        protected static final int siGetGroupsWithUser = 57;
        protected static final int siGetMembers = 58;
        protected static final int siDataCheck = 59;
        protected static final int siGetCountNames = 60;
        protected static final int siGetReportLogFileInfo = 61;
        protected static final int siGetPBXSite = 62;
        protected static final int siGetFileChunk = 63;
        protected static final int siGetNameInfoSubset = 64;
        protected static final int siRemoveSyncSession = 65;
        protected static final int siGetDevicesWithSerialNo = 66;
        protected static final int siGetDevicesWithLabel = 67;
        protected static final int siAddDeviceStatusChoice = 68;
        protected static final int siRemoveDeviceStatusChoice = 69;
        protected static final int siRenameDeviceStatusChoice = 70;
        protected static final int siReadApplicationData = 71;
        protected static final int siWriteApplicationData = 72;
        protected static final int siSplitBrain = 73;
        protected static final int siGetTelStatusSet = 74;
        protected static final int siWriteAppCertificateFile = 75;
        protected static final int siGetBadgeStatusForMACAddr = 76;
        protected static final int siGetGroupsWithDeviceManager = 77;
        protected static final int siCheckUserCredentials = 78;
        protected static final int siCheckAdminCredentials = 79;
        protected static final int siUpdateMembers = 80;
        protected static final int siClearDeptCallInfoForSite = 81;
        protected static final int siGetUserWithIPAddr = 82;
        protected static final int siRegisterIPListener = 83;
        protected static final int siUnregisterIPListener = 84;
        protected static final int siGetTextMessages = 85;
        protected static final int siSendTextMessage = 86;
        protected static final int siChangeTextMessageStatus = 87;
        protected static final int siGetTextMessageResponses = 88;
        protected static final int siSendTextMessageResponse = 89;
        protected static final int siRegisterMessageListener = 90;
        protected static final int siUnregisterMessageListener = 91;
        protected static final int siSetupContactCall = 92;
        protected static final int siSetupThirdPartyCall = 93;
        protected static final int siRecognizeUtterance = 94;
        protected static final int siGetAppLicense = 95;
        protected static final int siLoadCallCounts = 96;
        protected static final int siGetCallCounts = 97;
        protected static final int siRegisterAlertClient = 98;
        protected static final int siSendAlert = 99;
        protected static final int siRegisterPageGateway = 100;
        protected static final int siSendPageResult = 101;
        protected static final int siCheckPageableResult = 102;
        /**
         * Codes 103 to 108 and 110 to 112 are reserved the same way: named "DEPRECATED" and
         * without a case in read.
         */
        protected static final int siReserved103 = 103;
        protected static final int siReserved104 = 104;
        protected static final int siReserved105 = 105;
        protected static final int siReserved106 = 106;
        protected static final int siReserved107 = 107;
        protected static final int siReserved108 = 108;
        protected static final int siUploadBadgeLogs = 109;
        protected static final int siReserved110 = 110;
        protected static final int siReserved111 = 111;
        protected static final int siReserved112 = 112;
        protected static final int siSendEMail = 113;
        protected static final int siGetClientConfigKey = 114;
        protected static final int siCheckClientConfigKey = 115;
        protected static final int siDeleteAlert = 116;
        protected static final int siGetVCGIPAddrs = 117;
        protected static final int siConnectADConfig = 118;
        protected static final int siDisconnectADConfig = 119;
        protected static final int siCheckADUserCredentials = 120;
        protected static final int siGetADConnectionStatusList = 121;
        protected static final int siADLoginAdmin = 122;
        protected static final int siADLoginUser = 123;
        protected static final int siRegisterNotificationEventListener = 124;
        protected static final int siUnregisterNotificationEventListener = 125;
        protected static final int siEnableNotificationEventListener = 126;
        protected static final int siGetPresence = 127;
        protected static final int siGetVMessageSet = 128;
        protected static final int siRegisterMessageListenerForSite = 129;
        protected static final int siUnregisterMessageListenerForSite = 130;
        protected static final int siVMPGatewayEnabled = 131;
        protected static final int siLoginDeviceUser = 132;
        protected static final int siLogoutDeviceUser = 133;
        protected static final int siGetGroupWithGenericIdentifier = 134;
        protected static final int siGetUserWithGenericIdentifier = 135;
        protected static final int siGetVCGIPAddrsBySite = 136;
        protected static final int siUnRegisterPageGateway = 137;
        protected static final int siGetGatewayIP = 138;
        protected static final int siGetEntityNamesWithGenericIdentifier = 139;
        protected static final int siGetRecentCallInfoForUsers = 140;
        protected static final int siGetRecentVMInfoForUsers = 141;
        protected static final int siSetupVMInfo = 142;
        protected static final int siRefreshLicenseInfo = 143;
        /**
         * Highest code. saNames ends with "GetSpeechPacks" at index 144 and read has its case, so
         * the next signal would take 145 and need a name, a case and a class.
         */
        protected static final int siGetSpeechPacks = 144;

        // display names, indexed by signal code
        private static final String[] saNames = {
            "ShutDown",
            "CreateEntity",
            "RemoveEntity",
            "LoginUser",
            "UpdateEntity",
            "UpdateSystemInfo",
            "GetUserDataForLoginName",
            "GetUserDataForMACAddr",
            "GetEntityData",
            "GetSystemInfo",
            "GetNameInfo",
            "GetBadgeStatusSet",
            "GetSubgroups",
            "GetLicenseInfo",
            "Backup",
            "GetBackupFileInfo",
            "LoadData",
            "UnloadData",
            "DEPRECATED",
            "UpdateDisplayLevel",
            "GetGroupsWithManager",
            "GetGroupsWithMember",
            "SetGroups",
            "GetPermissions",
            "LoginAdmin",
            "GetChatRoomUsers",
            "UpdateChatRoomUsers",
            "ExpandUsers",
            "ChangeSite",
            "ChangeSiteSelected",
            "GetFreqDeptInfoSet",
            "ClearDeptCallInfo",
            "GetDepartments",
            "UpdateDepartments",
            "GetDepartmentsForUser",
            "GetCostCentersForUser",
            "GetLocaleInfo",
            "GetPersonaInfo",
            "GetRingTones",
            "GetVersionInfo",
            "StartDCHannelTrace",
            "GetRemoteSystemInfo",
            "GetRemoteCountPartitions",
            "GetRemoteEntityNames",
            "GetRemoteEntityInfo",
            "GetRemoteFileChunk",
            "StartSyncSession",
            "GetNextTrans",
            "GetGroupStatusOverview",
            "GetGroupStatus",
            "GetUserPermissions",
            "GetClusterStatusAll",
            "GetMasterHostName",
            "CreateEntityFromKVSet",
            "UpdateEntityFromKVSet",
            "AddMember",
            "RemoveMember",
            "GetGroupsWithUser",
            "GetMembers",
            "DataCheck",
            "GetCountNames",
            "GetReportLogFileInfo",
            "GetPBXSite",
            "GetFileChunk",
            "GetNameInfoSubset",
            "RemoveSyncSession",
            "GetDevicesWithSerialNo",
            "GetDevicesWithLabel",
            "AddDeviceStatusChoice",
            "RemoveDeviceStatusChoice",
            "RenameDeviceStatusChoice",
            "ReadApplicationData",
            "WriteApplicationData",
            "SplitBrain",
            "GetTelStatusSet",
            "WriteAppCertificateFile",
            "GetBadgeStatusForMACAddr",
            "GetGroupsWithDeviceManager",
            "CheckUserCredentials",
            "CheckAdminCredentials",
            "UpdateMembers",
            "ClearDeptCallInfoForSite",
            "GetUserWithIPAddr",
            "RegisterIPListener",
            "UnregisterIPListener",
            "GetTextMessages",
            "SendTextMessage",
            "ChangeTextMessageStatus",
            "GetTextMessageResponses",
            "SendTextMessageResponse",
            "RegisterMessageListener",
            "UnregisterMessageListener",
            "SetupContactCall",
            "SetupThirdPartyCall",
            "RecognizeUtterance",
            "GetAppLicense",
            "LoadCallCounts",
            "GetCallCounts",
            "RegisterAlertClient",
            "SendAlert",
            "RegisterPageGateway",
            "SendPageResult",
            "CheckPageableResult",
            "DEPRECATED",
            "DEPRECATED",
            "DEPRECATED",
            "DEPRECATED",
            "DEPRECATED",
            "DEPRECATED",
            "UploadBadgeLogs",
            "DEPRECATED",
            "DEPRECATED",
            "DEPRECATED",
            "SendEMail",
            "GetClientConfigKey",
            "CheckClientConfigKey",
            "DeleteAlert",
            "GetVCGIPAddrs",
            "ConnectADConfig",
            "DisconnectADConfig",
            "CheckADUserCredentials",
            "GetADConnectionStatusList",
            "ADLoginAdmin",
            "ADLoginUser",
            "RegisterNotificationEventListener",
            "UnregisterNotificationEventListener",
            "EnableNotificationEventListener",
            "GetPresence",
            "GetVMessageSet",
            "RegisterMessageListenerForSite",
            "UnregisterMessageListenerForSite",
            "VMPGatewayEnabled",
            "LoginDeviceUser",
            "LogoutDeviceUser",
            "GetGroupWithGenericIdentifier",
            "GetUserWithGenericIdentifier",
            "GetVCGIPAddrsBySite",
            "UnRegisterPageGateway",
            "GetGatewayIP",
            "GetEntityNamesWithGenericIdentifier",
            "GetRecentCallInfoForUsers",
            "GetRecentVMInfoForUsers",
            "SetupVMInfo",
            "RefreshLicenseInfo",
            "GetSpeechPacks"
        };

        /**
         * Header login of every server signal. LoginSignal subclasses carry the name being
         * authenticated separately, in sLoginName.
         */
        protected String sLogin;

        /**
         * Passes type 1, csServer, so ControlSignal.read sends these back to ServerSignal.read.
         */
        protected ServerSignal(int iCode, int iSession, String sLogin) {
            super(1, iCode, iSession);
            this.sLogin = sLogin;
        }

        @Override
        public String getName() {
            Debug.assertx(0 <= iCode && iCode < saNames.length);
            return saNames[iCode];
        }

        /**
         * Only LoginSignal overrides this to return true, so a receiver can tell login requests
         * apart by calling it instead of testing classes.
         */
        public boolean isLoginSignal() {
            return false;
        }

        public String getLogin() {
            return sLogin;
        }

        /**
         * The header login can be replaced after decoding, before the signal is dispatched or
         * written again.
         */
        public void setLogin(String sLogin) {
            this.sLogin = sLogin;
        }

        /**
         * Reads the arguments of a ServerSignal arriving on the specified stream from a
         * connected client. An unknown signal code is reported as a MalformedSignalException.
         */
        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession) 
            throws IOException
        {
            // Any IOException from reading the login or the payload has its stack trace printed
            // and is rethrown unchanged, so the caller still sees the failure.
            try
            {
                // Read ahead of the switch because every server signal writes its login right
                // after the header.
                String sLogin = s.readUTF();
                
                // Each case label must equal the code that class passes to super in its
                // constructor. For example, LoginAdmin sends 24 and is parsed by case 24. Codes
                // with no case here (18, 103 to 108, 110 to 112 and anything above 144) reach
                // default and are rejected.
                switch (iCode)
                {
                    case 0: return ShutDown.read(s, iSession, sLogin);
                    case 1: return CreateEntity.read(s, iSession, sLogin);
                    case 2: return RemoveEntity.read(s, iSession, sLogin);
                    case 3: return LoginUser.read(s, iSession, sLogin);
                    case 4: return UpdateEntity.read(s, iSession, sLogin);
                    case 5: return UpdateSystemInfo.read(s, iSession, sLogin);
                    case 6: return GetUserDataForLoginName.read(s, iSession, sLogin);
                    case 7: return GetUserDataForMACAddr.read(s, iSession, sLogin);
                    case 8: return GetEntityData.read(s, iSession, sLogin);
                    case 9: return GetSystemInfo.read(s, iSession, sLogin);
                    case 10: return GetNameInfo.read(s, iSession, sLogin);
                    case 11: return GetBadgeStatusSet.read(s, iSession, sLogin);
                    case 12: return GetSubgroups.read(s, iSession, sLogin);
                    case 13: return GetLicenseInfo.read(s, iSession, sLogin);
                    case 14: return Backup.read(s, iSession, sLogin);
                    case 15: return GetBackupFileInfo.read(s, iSession, sLogin);
                    case 16: return LoadData.read(s, iSession, sLogin);
                    case 17: return UnloadData.read(s, iSession, sLogin);
                    case 19: return UpdateDisplayLevel.read(s, iSession, sLogin);
                    case 20: return GetGroupsWithManager.read(s, iSession, sLogin);
                    case 21: return GetGroupsWithMember.read(s, iSession, sLogin);
                    case 22: return SetGroups.read(s, iSession, sLogin);
                    case 23: return GetPermissions.read(s, iSession, sLogin);
                    case 24: return LoginAdmin.read(s, iSession, sLogin);
                    case 25: return GetChatRoomUsers.read(s, iSession, sLogin);
                    case 26: return UpdateChatRoomUsers.read(s, iSession, sLogin);
                    case 27: return ExpandUsers.read(s, iSession, sLogin);   
                    case 28: return ChangeSite.read(s, iSession, sLogin);   
                    case 29: return ChangeSiteSelected.read(s, iSession, sLogin);
                    case 30: return GetFreqDeptInfoSet.read(s, iSession, sLogin);
                    case 31: return ClearDeptCallInfo.read(s, iSession, sLogin);
                    case 32: return GetDepartments.read(s, iSession, sLogin);
                    case 33: return UpdateDepartments.read(s, iSession, sLogin);
                    case 34: return GetDepartmentsForUser.read(s, iSession, sLogin);
                    case 35: return GetCostCentersForUser.read(s, iSession, sLogin);
                    case 36: return GetLocaleInfo.read(s, iSession, sLogin);
                    case 37: return GetPersonaInfo.read(s, iSession, sLogin);
                    case 38: return GetRingTones.read(s, iSession, sLogin);
                    case 39: return GetVersionInfo.read(s, iSession, sLogin);
                    case 40: return StartDChannelTrace.read(s, iSession, sLogin);
                    case 41: return GetRemoteSystemInfo.read(s, iSession, sLogin);
                    case 42: return GetRemoteCountPartitions.read(s, iSession, sLogin);
                    case 43: return GetRemoteEntityNames.read(s, iSession, sLogin);
                    case 44: return GetRemoteEntityInfo.read(s, iSession, sLogin);
                    case 45: return GetRemoteFileChunk.read(s, iSession, sLogin);
                    case 46: return StartSyncSession.read(s, iSession, sLogin);
                    case 47: return GetNextTrans.read(s, iSession, sLogin);
                    case 48: return GetGroupStatusOverview.read(s, iSession, sLogin);
                    case 49: return GetGroupStatus.read(s, iSession, sLogin);
                    case 50: return GetUserPermissions.read(s, iSession, sLogin);
                    case 51: return GetClusterStatusAll.read(s, iSession, sLogin);
                    case 52: return GetMasterHostName.read(s, iSession, sLogin);
                    case 53: return CreateEntityFromKVSet.read(s, iSession, sLogin);
                    case 54: return UpdateEntityFromKVSet.read(s, iSession, sLogin);
                    case 55: return AddMember.read(s, iSession, sLogin);
                    case 56: return RemoveMember.read(s, iSession, sLogin);
                    case 57: return GetGroupsWithUser.read(s, iSession, sLogin);
                    case 58: return GetMembers.read(s, iSession, sLogin);
                    case 59: return DataCheck.read(s, iSession, sLogin);
                    case 60: return GetCountNames.read(s, iSession, sLogin);
                    case 61: return GetReportLogFileInfo.read(s, iSession, sLogin);
                    case 62: return GetPBXSite.read(s, iSession, sLogin);
                    case 63: return GetFileChunk.read(s, iSession, sLogin);
                    case 64: return GetNameInfoSubset.read(s, iSession, sLogin);
                    case 65: return RemoveSyncSession.read(s, iSession, sLogin);
                    case 66: return GetDevicesWithSerialNo.read(s, iSession, sLogin);
                    case 67: return GetDevicesWithLabel.read(s, iSession, sLogin);
                    case 68: return AddDeviceStatusChoice.read(s, iSession, sLogin);
                    case 69: return RemoveDeviceStatusChoice.read(s, iSession, sLogin);
                    case 70: return RenameDeviceStatusChoice.read(s, iSession, sLogin);
                    case 71: return ReadApplicationData.read(s, iSession, sLogin);
                    case 72: return WriteApplicationData.read(s, iSession, sLogin);
                    case 73: return SplitBrain.read(s, iSession, sLogin);
                    case 74: return GetTelStatusSet.read(s, iSession, sLogin);
                    case 75: return WriteAppCertificateFile.read(s, iSession, sLogin);
                    case 76: return GetBadgeStatusForMACAddr.read(s, iSession, sLogin);
                    case 77: return GetGroupsWithDeviceManager.read(s, iSession, sLogin);
                    case 78: return CheckUserCredentials.read(s, iSession, sLogin);
                    case 79: return CheckAdminCredentials.read(s, iSession, sLogin);
                    case 80: return UpdateMembers.read(s, iSession, sLogin);
                    case 81: return ClearDeptCallInfoForSite.read(s, iSession, sLogin);
                    case 82: return GetUserWithIPAddr.read(s, iSession, sLogin);
                    case 83: return RegisterIPListener.read(s, iSession, sLogin);
                    case 84: return UnregisterIPListener.read(s, iSession, sLogin);
                    case 85: return GetTextMessages.read(s, iSession, sLogin);
                    case 86: return SendTextMessage.read(s, iSession, sLogin);
                    case 87: return ChangeTextMessageStatus.read(s, iSession, sLogin);
                    case 88: return GetTextMessageResponses.read(s, iSession, sLogin);
                    case 89: return SendTextMessageResponse.read(s, iSession, sLogin);
                    case 90: return RegisterMessageListener.read(s, iSession, sLogin);
                    case 91: return UnregisterMessageListener.read(s, iSession, sLogin);
                    case 92: return SetupContactCall.read(s, iSession, sLogin);
                    case 93: return SetupThirdPartyCall.read(s, iSession, sLogin);
                    case 94: return RecognizeUtterance.read(s, iSession, sLogin);
                    case 95: return GetAppLicense.read(s, iSession, sLogin);
                    case 96: return LoadCallCounts.read(s, iSession, sLogin);
                    case 97: return GetCallCounts.read(s, iSession, sLogin);
                    case 98: return RegisterAlertClient.read(s, iSession, sLogin);
                    case 99: return SendAlert.read(s, iSession, sLogin);   
                    case 100: return RegisterPageGateway.read(s, iSession, sLogin);
                    case 101: return SendPageResult.read(s, iSession, sLogin);
                    case 102: return CheckPageableResult.read(s, iSession, sLogin);
                    case 109: return UploadBadgeLogs.read(s, iSession, sLogin);
                    case 113: return SendEMail.read(s, iSession, sLogin);
                    case 114: return GetClientConfigKey.read(s, iSession, sLogin);
                    case 115: return CheckClientConfigKey.read(s, iSession, sLogin);
                    case 116: return DeleteAlert.read(s, iSession, sLogin);
                    case 117: return GetVCGIPAddrs.read(s, iSession, sLogin);
                    case 118: return ConnectADConfig.read(s, iSession, sLogin);
                    case 119: return DisconnectADConfig.read(s, iSession, sLogin);
                    case 120: return CheckADUserCredentials.read(s, iSession, sLogin);
                    case 121: return GetADConnectionStatusList.read(s, iSession, sLogin);
                    case 122: return ADLoginAdmin.read(s, iSession, sLogin);
                    case 123: return ADLoginUser.read(s, iSession, sLogin);
                    case 124: return RegisterNotificationEventListener.read(s, iSession, sLogin);
                    case 125: return UnregisterNotificationEventListener.read(s, iSession, sLogin);
                    case 126: return EnableNotificationEventListener.read(s, iSession, sLogin);
                    case 127: return GetPresence.read(s, iSession, sLogin);
                    case 128: return GetVMessageSet.read(s, iSession, sLogin);  
                    case 129: return RegisterMessageListenerForSite.read(s, iSession, sLogin);
                    case 130: return UnregisterMessageListenerForSite.read(s, iSession, sLogin);
                    case 131: return VMPGatewayEnabled.read(s, iSession, sLogin);
                    case 132: return LoginDeviceUser.read(s, iSession, sLogin);
                    case 133: return LogoutDeviceUser.read(s, iSession, sLogin);
                    case 134: return GetGroupWithGenericIdentifier.read(s, iSession, sLogin);
                    case 135: return GetUserWithGenericIdentifier.read(s, iSession, sLogin);
                    case 136: return GetVCGIPAddrsBySite.read(s, iSession, sLogin);
                    case 137: return UnRegisterPageGateway.read(s, iSession, sLogin);
                    case 138: return GetGatewayIP.read(s, iSession, sLogin);
                    case 139: return GetEntityNamesWithGenericIdentifier.read(s, iSession, sLogin);
                    case 140: return GetRecentCallInfoForUsers.read(s, iSession, sLogin);
                    case 141: return GetRecentVMInfoForUsers.read(s, iSession, sLogin);
                    case 142: return SetupVMInfo.read(s, iSession, sLogin);
                    case 143: return RefreshLicenseInfo.read(s, iSession, sLogin);
                    case 144: return GetSpeechPacks.read(s, iSession, sLogin);
                    default: throw new SignalStream.MalformedSignalException("Server signal code '"+iCode+"' invalid.");
                }
            }
            catch (IOException ioe)
            {
                ioe.printStackTrace();
                throw ioe;
            }
        }

        /**
         * Subclass writes call this first, so the login always precedes the payload their read
         * expects.
         */
        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sLogin);
        }

        /**
         * On a ControllerStream the whole signal goes to handleServerSignal without being
         * unpacked; unpacking happens in each subclass's dispatch(ServerStream).
         */
        public void dispatch(ControllerStream cs) { cs.handleServerSignal(this); }
    }


    /**
     * Code 0: an exit code and a reason code, two ints, handed with session and login to
     * handleShutDown.
     */
    public static class ShutDown extends ServerSignal
    {
        private int iExitCode;

        private int iReasonCode;

        public ShutDown(int iSession, String sLogin, int iExitCode, int iReasonCode)
        {
            super(0, iSession, sLogin);
            this.iExitCode = iExitCode;
            this.iReasonCode = iReasonCode;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            int iExitCode = s.readInt();
            int iReasonCode = s.readInt();
            return new ShutDown(iSession, sLogin, iExitCode, iReasonCode);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(iExitCode);
            s.writeInt(iReasonCode);
        }

        /**
         * Asks Debug each time it is called, so the answer follows the wait-loop state at that
         * moment, not at construction.
         */
        public boolean isImmediate()
        {
            /* Handled immediately while the server sits in the debug wait loop. */
            return Debug.isInWaitLoop();
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleShutDown(iSession, sLogin, iExitCode, iReasonCode);
        }
    }

    /**
     * Code 1: one EntityData, whose own read and write define its layout.
     */
    public static class CreateEntity extends ServerSignal
    {
        private EntityData ed;

        public CreateEntity(int iSession, String sLogin, EntityData ed)
        {
            super(1, iSession, sLogin);
            this.ed = ed;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            EntityData ed = EntityData.read(s);
            return new CreateEntity(iSession, sLogin, ed); 
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            ed.write(s);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleCreateEntity(iSession, sLogin, ed);
        }
    }

    /**
     * Code 2: only the name of the entity to remove.
     */
    public static class RemoveEntity extends ServerSignal
    {
        private String sName;

        public RemoveEntity(int iSession, String sLogin, String sName)
        {
            super(2, iSession, sLogin);
            this.sName = sName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sName = s.readUTF();
            return new RemoveEntity(iSession, sLogin, sName); 
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sName);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleRemoveEntity(iSession, sLogin, sName);
        }
    }

    /**
     * Holds the fields shared by the login requests: name, password, address and timestamp,
     * written in that order. Subclass reads must take these four first, then their own extras,
     * which their writes append after calling this write.
     */
    protected static class LoginSignal extends ServerSignal
    {
        protected String sLoginName;
        protected String sPassword; 
        protected String sIPAddr; 
        /**
         * A long despite the i prefix; written with writeLong and read with readLong.
         */
        protected long iTimestamp; 

        protected LoginSignal(int iCode, int iSession, String sLogin, String sLoginName, String sPassword, String sIPAddr, 
                long iTimestamp)
        {
            super(iCode, iSession, sLogin);
            this.sLoginName = sLoginName;
            this.sPassword = sPassword;
            this.sIPAddr = sIPAddr;
            this.iTimestamp = iTimestamp;
        }

        /**
         * Set/get the IP address if any is available.
         */
        public void setIPAddr(String sIPAddr) { this.sIPAddr = sIPAddr; }
        /**
         * These setters let the receiver overwrite the address and timestamp after decoding,
         * before dispatch hands them to the handler.
         */
        public void setTimestamp(long iTimestamp) { this.iTimestamp = iTimestamp; }
        public String getIPAddr() { return sIPAddr; }
        public long getTimestamp() { return iTimestamp; }

        public boolean isLoginSignal() { return true; }

        public String getLoginName() { return sLoginName; }
        public String getPassword() { return sPassword; }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sLoginName);
            s.writeUTF(sPassword);
            s.writeUTF(sIPAddr);
            s.writeLong(iTimestamp);
        }
    }

    /**
     * Code 3: only the base login fields, so LoginSignal's write serves it and read mirrors that
     * order exactly.
     */
    public static class LoginUser extends LoginSignal
    {
        public LoginUser(int iSession, String sLogin, String sLoginName, String sPassword, String sIPAddr, long iTimestamp)
        {
            super(3, iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sLoginName = s.readUTF();
            String sPassword = s.readUTF();
            String sIPAddr = s.readUTF();
            long iTimestamp = s.readLong();
            return new LoginUser(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp);
        }

        public void dispatch(ServerStream cs) { cs.handleLoginUser(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp); }
    }

    /**
     * Code 123: the base login fields followed by an Active Directory configuration name, appended
     * by its write after super.write.
     */
    public static class ADLoginUser extends LoginSignal
    {
        String sADConfigName;

        public ADLoginUser(int iSession, String sLogin, String sLoginName, String sPassword, String sIPAddr, long iTimestamp,
            String sADConfigName)
        {
            super(123, iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp);
            this.sADConfigName = sADConfigName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sLoginName = s.readUTF();
            String sPassword = s.readUTF();
            String sIPAddr = s.readUTF();
            long iTimestamp = s.readLong();
            // Read last because write appends it after the four base fields.
            String sADConfigName = s.readUTF();
            return new ADLoginUser(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp, sADConfigName);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sADConfigName);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleADLoginUser(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp, sADConfigName);
        }
    }

    /**
     * Code 24: the base login fields followed by an application name and a certificate string,
     * both UTF.
     */
    public static class LoginAdmin extends LoginSignal
    {
        private String sAppName;
        private String sCertificate;

        public LoginAdmin(int iSession, String sLogin, String sLoginName, String sPassword, String sIPAddr, long iTimestamp, 
                String sAppName, String sCertificate)
        {
            super(24, iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp);
            this.sAppName = sAppName;
            this.sCertificate = sCertificate;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sLoginName = s.readUTF();
            String sPassword = s.readUTF();
            String sIPAddr = s.readUTF();
            long iTimestamp = s.readLong();
            // The order of application name and then certificate matches write; both are strings,
            // so a swapped order would go undetected.
            String sAppName = s.readUTF();
            String sCertificate = s.readUTF();
            return new LoginAdmin(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp, sAppName, sCertificate);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sAppName);
            s.writeUTF(sCertificate);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleLoginAdmin(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp, sAppName, sCertificate);
        }
    }

    /**
     * Code 122: the base login fields followed by a configuration name, held in sADIConfigName.
     */
    public static class ADLoginAdmin extends LoginSignal
    {
        String sADIConfigName;

        public ADLoginAdmin(int iSession, String sLogin, String sLoginName, String sPassword, String sIPAddr, long iTimestamp, 
                String sADIConfigName)
        {
            super(122, iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp);
            this.sADIConfigName = sADIConfigName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sLoginName = s.readUTF();
            String sPassword = s.readUTF();
            String sIPAddr = s.readUTF();
            long iTimestamp = s.readLong();
            String sADIConfigName = s.readUTF();
            return new ADLoginAdmin(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp, sADIConfigName);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sADIConfigName);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleADLoginAdmin(iSession, sLogin, sLoginName, sPassword, sIPAddr, iTimestamp, sADIConfigName);
        }
    }

    /**
     * Code 132: a user name followed by a MACAddr. It extends ServerSignal directly, so
     * isLoginSignal stays false.
     */
    public static class LoginDeviceUser extends ServerSignal
    {
        private MACAddr ma;
        private String sUserName;

        public LoginDeviceUser(int iSession, String sLogin, String sUserName, MACAddr ma)
        {
            super(132, iSession, sLogin);
            this.sUserName = sUserName;
            this.ma = ma;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sUserName = s.readUTF();
            MACAddr ma = MACAddr.read(s);
            return new LoginDeviceUser(iSession, sLogin, sUserName, ma); 
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sUserName);
            ma.write(s);
        }

        public void dispatch(ServerStream cs) { cs.handleLoginDeviceUser(iSession, sLogin, sUserName, ma); }
    }

    /**
     * Code 133: only the user name.
     */
    public static class LogoutDeviceUser extends ServerSignal
    {
        private String sUserName;

        public LogoutDeviceUser(int iSession, String sLogin, String sUserName)
        {
            super(133, iSession, sLogin);
            this.sUserName = sUserName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sUserName = s.readUTF();
            return new LogoutDeviceUser(iSession, sLogin, sUserName); 
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sUserName);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleLogoutDeviceUser(iSession, sLogin, sUserName); 
        }
    }

    /**
     * Code 4: the new EntityData first, then the base version, both in the same EntityData layout.
     * read takes them in that order, so swapping would exchange new and base without any error.
     */
    public static class UpdateEntity extends ServerSignal
    {
        private EntityData edNew;
        private EntityData edBase;

        public UpdateEntity(int iSession, String sLogin, EntityData edNew, EntityData edBase)
        {
            super(4, iSession, sLogin);
            this.edNew = edNew;
            this.edBase = edBase;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            EntityData edNew = EntityData.read(s);
            EntityData edBase = EntityData.read(s);
            return new UpdateEntity(iSession, sLogin, edNew, edBase); 
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            edNew.write(s);
            edBase.write(s);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleUpdateEntity(iSession, sLogin, edNew, edBase);
        }
    }


    /**
     * Code 5: the new SystemInfo first, then the base. The field declarations sit below the
     * methods, which does not change the wire order.
     */
    public static class UpdateSystemInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            SystemInfo siNew = SystemInfo.read(s);
            SystemInfo siBase = SystemInfo.read(s);
            return new UpdateSystemInfo(iSession, sLogin, siNew, siBase);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            siNew.write(s);
            siBase.write(s);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleUpdateSystemInfo(iSession, sLogin, siNew, siBase);
        }

        private SystemInfo siNew;
        private SystemInfo siBase;

        public UpdateSystemInfo(int iSession, String sLogin, SystemInfo siNew, SystemInfo siBase)
        {
            super(5, iSession, sLogin);
            this.siNew = siNew;
            this.siBase = siBase;
        }
    }


    /**
     * Code 10: a single int count of deltas. It reports itself as not loggable, and toString
     * appends the count, for example "GetNameInfo cDeltas=3".
     */
    public static class GetNameInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            int cDeltas = s.readInt();
            return new GetNameInfo(iSession, sLogin, cDeltas);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(cDeltas);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetNameInfo(iSession, sLogin, cDeltas);
        }

        public boolean isLoggable()
        {
            return false;
        }

		public String toString() {
			return super.toString()+" cDeltas="+cDeltas;
		}

        /**
         * Public, unlike most payload fields, so callers can read the count directly.
         */
        public int cDeltas;

        public GetNameInfo(int iSession, String sLogin, int cDeltas)
        {
            super(10, iSession, sLogin);
            this.cDeltas = cDeltas;
        }
    }


    /**
     * Code 135: one identifier string.
     */
    public static class GetUserWithGenericIdentifier extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sIdentifier = s.readUTF();
            return new GetUserWithGenericIdentifier(iSession, sLogin, sIdentifier);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sIdentifier);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetUserWithGenericIdentifier(iSession, sLogin, sIdentifier);
        }

        private String sIdentifier;

        public GetUserWithGenericIdentifier(int iSession, String sLogin, String sIdentifier)
        {
            super(135, iSession, sLogin);
            this.sIdentifier = sIdentifier;
        }
    }


    /**
     * Code 6: the login name whose user data is requested.
     */
    public static class GetUserDataForLoginName extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sLoginName = s.readUTF();
            return new GetUserDataForLoginName(iSession, sLogin, sLoginName);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sLoginName);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetUserDataForLoginName(iSession, sLogin, sLoginName);
        }

        private String sLoginName;

        public GetUserDataForLoginName(int iSession, String sLogin, String sLoginName)
        {
            super(6, iSession, sLogin);
            this.sLoginName = sLoginName;
        }
    }


    /**
     * Code 7: the MACAddr whose user data is requested.
     */
    public static class GetUserDataForMACAddr extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            MACAddr ma = MACAddr.read(s);
            return new GetUserDataForMACAddr(iSession, sLogin, ma);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            ma.write(s);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetUserDataForMACAddr(iSession, sLogin, ma);
        }

        private MACAddr ma;

        public GetUserDataForMACAddr(int iSession, String sLogin, MACAddr ma)
        {
            super(7, iSession, sLogin);
            this.ma = ma;
        }
    }


    /**
     * Code 8: the entity name.
     */
    public static class GetEntityData extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sName = s.readUTF();
            return new GetEntityData(iSession, sLogin, sName);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sName);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetEntityData(iSession, sLogin, sName);
        }

        private String sName;

        public GetEntityData(int iSession, String sLogin, String sName)
        {
            super(8, iSession, sLogin);
            this.sName = sName;
        }
    }


    /**
     * Code 11: a StringSet of user names whose badge status is requested.
     */
    public static class GetBadgeStatusSet extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            StringSet ssUserNames = StringSet.read(s);
            return new GetBadgeStatusSet(iSession, sLogin, ssUserNames);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            ssUserNames.write(s);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetBadgeStatusSet(iSession, sLogin, ssUserNames);
        }

        private StringSet ssUserNames;

        public GetBadgeStatusSet(int iSession, String sLogin, StringSet ssUserNames)
        {
            super(11, iSession, sLogin);
            this.ssUserNames = ssUserNames;
        }
    }


    /**
     * Code 127: a client id and then a site, both strings, handed to handlePresence.
     */
    public static class GetPresence extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sClientID = s.readUTF();
            String sSite = s.readUTF();
            return new GetPresence(iSession, sLogin, sClientID, sSite);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sClientID);
            s.writeUTF(sSite);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handlePresence(iSession, sLogin, sClientID, sSite);
        }

        private String sClientID;
        private String sSite;

        public GetPresence(int iSession, String sLogin, String sClientID, String sSite)
        {
            super(127, iSession, sLogin);
            this.sClientID = sClientID;
            this.sSite = sSite;
        }
    }


    /**
     * Code 141: client id, site and a long timestamp, in that order.
     */
    public static class GetRecentVMInfoForUsers extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sClientID = s.readUTF();
            String sSite = s.readUTF();
            long iTimeStamp = s.readLong();
            return new GetRecentVMInfoForUsers(iSession, sLogin, sClientID, sSite, iTimeStamp);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sClientID);
            s.writeUTF(sSite);
            s.writeLong(iTimeStamp);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleRecentVMInfoForUsers(iSession, sLogin, sClientID, sSite, iTimeStamp);
        }

        private String sClientID;
        private String sSite;
        private long iTimeStamp;

        public GetRecentVMInfoForUsers(int iSession, String sLogin, String sClientID, String sSite, long iTimeStamp)
        {
            super(141, iSession, sLogin);
            this.sClientID = sClientID;
            this.sSite = sSite;
            this.iTimeStamp = iTimeStamp;
        }
    }


    /**
     * Code 140: same layout as GetRecentVMInfoForUsers, client id, site and a long timestamp, with
     * a different code and handler.
     */
    public static class GetRecentCallInfoForUsers extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sClientID = s.readUTF();
            String sSite = s.readUTF();
            long iTimeStamp = s.readLong();
            return new GetRecentCallInfoForUsers(iSession, sLogin, sClientID, sSite, iTimeStamp);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sClientID);
            s.writeUTF(sSite);
            s.writeLong(iTimeStamp);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleRecentCallInfoForUsers(iSession, sLogin, sClientID, sSite, iTimeStamp);
        }

        private String sClientID;
        private String sSite;
        private long iTimeStamp;

        public GetRecentCallInfoForUsers(int iSession, String sLogin, String sClientID, String sSite, long iTimeStamp)
        {
            super(140, iSession, sLogin);
            this.sClientID = sClientID;
            this.sSite = sSite;
            this.iTimeStamp = iTimeStamp;
        }
    }


    /**
     * Code 9: header and login only, so no write override is needed.
     */
    public static class GetSystemInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            return new GetSystemInfo(iSession, sLogin);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetSystemInfo(iSession, sLogin);
        }

        public GetSystemInfo(int iSession, String sLogin)
        {
            super(9, iSession, sLogin);
        }
    }


    /**
     * Code 13: no payload.
     */
    public static class GetLicenseInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            return new GetLicenseInfo(iSession, sLogin);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetLicenseInfo(iSession, sLogin);
        }

        public GetLicenseInfo(int iSession, String sLogin)
        {
            super(13, iSession, sLogin);
        }
    }


    /**
     * Code 143: no payload; it dispatches to handleRefreshLicense.
     */
    public static class RefreshLicenseInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            return new RefreshLicenseInfo(iSession, sLogin);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleRefreshLicense(iSession, sLogin);
        }

        public RefreshLicenseInfo(int iSession, String sLogin)
        {
            super(143, iSession, sLogin);
        }
    }


    /**
     * Code 14: no payload.
     */
    public static class Backup extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            return new Backup(iSession, sLogin);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleBackup(iSession, sLogin);
        }

        public Backup(int iSession, String sLogin)
        {
            super(14, iSession, sLogin);
        }
    }


    /**
     * Code 15: no payload.
     */
    public static class GetBackupFileInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            return new GetBackupFileInfo(iSession, sLogin);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetBackupFileInfo(iSession, sLogin);
        }

        public GetBackupFileInfo(int iSession, String sLogin)
        {
            super(15, iSession, sLogin);
        }
    }


    /**
     * Code 16: two ints (iLoadType, then iLoadOp), a file name and the bValidate flag, in that
     * order.
     */
    public static class LoadData extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // The two ints come back in write's order; swapping them would exchange type and
            // operation with no error.
            int iLoadType = s.readInt();
            int iLoadOp = s.readInt();
            String sFileName = s.readUTF();
            boolean bValidate = s.readBoolean();
            return new LoadData(iSession, sLogin, iLoadType, iLoadOp, sFileName, bValidate);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(iLoadType);
            s.writeInt(iLoadOp);
            s.writeUTF(sFileName);
            s.writeBoolean(bValidate);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleLoadData(iSession, sLogin, iLoadType, iLoadOp, sFileName, bValidate);
        }

        private int iLoadType;
        private int iLoadOp;
        private String sFileName;
        private boolean bValidate;

        public LoadData(int iSession, String sLogin, int iLoadType, int iLoadOp, String sFileName, boolean bValidate)
        {
            super(16, iSession, sLogin);
            this.iLoadType = iLoadType;
            this.iLoadOp = iLoadOp;
            this.sFileName = sFileName;
            this.bValidate = bValidate;
        }
    }


    /**
     * Code 17: a load type int, a file name and a site, in that order.
     */
    public static class UnloadData extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            int iLoadType = s.readInt();
            String sFileName = s.readUTF();
            String sSite = s.readUTF();
            return new UnloadData(iSession, sLogin, iLoadType, sFileName, sSite);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(iLoadType);
            s.writeUTF(sFileName);
            s.writeUTF(sSite);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleUnloadData(iSession, sLogin, iLoadType, sFileName, sSite);
        }

        private int iLoadType;
        private String sFileName;
        private String sSite;

        public UnloadData(int iSession, String sLogin, int iLoadType, String sFileName, String sSite)
        {
            super(17, iSession, sLogin);
            this.iLoadType = iLoadType;
            this.sFileName = sFileName;
            this.sSite = sSite;
        }
    }


    /**
     * Code 19: a display level int. It is built with session 0 and an empty login, and read drops
     * the values received in their place.
     */
    public static class UpdateDisplayLevel extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            int iDisplayLevel = s.readInt();
            return new UpdateDisplayLevel(iDisplayLevel);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(iDisplayLevel);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleUpdateDisplayLevel(iDisplayLevel);
        }

        private int iDisplayLevel;

        public UpdateDisplayLevel(int iDisplayLevel)
        {
            super(19, 0, "");
            this.iDisplayLevel = iDisplayLevel;
        }
    }


    /**
     * Code 20: the manager name.
     */
    public static class GetGroupsWithManager extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sManager = s.readUTF();
            return new GetGroupsWithManager(iSession, sLogin, sManager);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sManager);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetGroupsWithManager(iSession, sLogin, sManager);
        }

        private String sManager;

        public GetGroupsWithManager(int iSession, String sLogin, String sManager)
        {
            super(20, iSession, sLogin);
            this.sManager = sManager;
        }
    }


    /**
     * Code 21: a member name followed by the bImmediate flag.
     */
    public static class GetGroupsWithMember extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sMemberName = s.readUTF();
            boolean bImmediate = s.readBoolean();
            return new GetGroupsWithMember(iSession, sLogin, sMemberName, bImmediate);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sMemberName);
            s.writeBoolean(bImmediate);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetGroupsWithMember(iSession, sLogin, sMemberName, bImmediate);
        }

        private String sMemberName;
        private boolean bImmediate;

        public GetGroupsWithMember(int iSession, String sLogin, String sMemberName, boolean bImmediate)
        {
            super(21, iSession, sLogin);
            this.sMemberName = sMemberName;
            this.bImmediate = bImmediate;
        }
    }


    /**
     * Code 22: a user name, then the new group set, then the base group set.
     */
    public static class SetGroups extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sUserName = s.readUTF();
            // The new set precedes the base set, mirroring write; both are StringSets, so the
            // order alone tells them apart.
            StringSet ssGroupsNew = StringSet.read(s);
            StringSet ssGroupsBase = StringSet.read(s);
            return new SetGroups(iSession, sLogin, sUserName, ssGroupsNew, ssGroupsBase);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sUserName);
            ssGroupsNew.write(s);
            ssGroupsBase.write(s);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleSetGroups(iSession, sLogin, sUserName, ssGroupsNew, ssGroupsBase);
        }

        private String sUserName;
        private StringSet ssGroupsNew;
        private StringSet ssGroupsBase;

        public SetGroups(int iSession, String sLogin, String sUserName, StringSet ssGroupsNew, StringSet ssGroupsBase)
        {
            super(22, iSession, sLogin);
            this.sUserName = sUserName;
            this.ssGroupsNew = ssGroupsNew;
            this.ssGroupsBase = ssGroupsBase;
        }
    }


    /**
     * Code 12: a group name followed by bImmediate.
     */
    public static class GetSubgroups extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sGroupName = s.readUTF();
            boolean bImmediate = s.readBoolean();
            return new GetSubgroups(iSession, sLogin, sGroupName, bImmediate);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sGroupName);
            s.writeBoolean(bImmediate);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetSubgroups(iSession, sLogin, sGroupName, bImmediate);
        }

        private String sGroupName;
        private boolean bImmediate;

        public GetSubgroups(int iSession, String sLogin, String sGroupName, boolean bImmediate)
        {
            super(12, iSession, sLogin);
            this.sGroupName = sGroupName;
            this.bImmediate = bImmediate;
        }
    }


    /**
     * Code 55: the group name, then the member name.
     */
    public static class AddMember extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sGroupName = s.readUTF();
            String sMemberName = s.readUTF();
            return new AddMember(iSession, sLogin, sGroupName, sMemberName);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sGroupName);
            s.writeUTF(sMemberName);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleAddMember(iSession, sLogin, sGroupName, sMemberName);
        }

        private String sGroupName;
        private String sMemberName;

        public AddMember(int iSession, String sLogin, String sGroupName, String sMemberName)
        {
            super(55, iSession, sLogin);
            this.sGroupName = sGroupName;
            this.sMemberName = sMemberName;
        }
    }


    /**
     * Code 56: the same layout as AddMember, group then member.
     */
    public static class RemoveMember extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sGroupName = s.readUTF();
            String sMemberName = s.readUTF();
            return new RemoveMember(iSession, sLogin, sGroupName, sMemberName);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sGroupName);
            s.writeUTF(sMemberName);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleRemoveMember(iSession, sLogin, sGroupName, sMemberName);
        }

        private String sGroupName;
        private String sMemberName;

        public RemoveMember(int iSession, String sLogin, String sGroupName, String sMemberName)
        {
            super(56, iSession, sLogin);
            this.sGroupName = sGroupName;
            this.sMemberName = sMemberName;
        }
    }


    /**
     * Code 23: a StringSet of groups followed by the bAntiPermissions flag.
     */
    public static class GetPermissions extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            StringSet ssGroups = StringSet.read(s);
            boolean bAntiPermissions = s.readBoolean();
            return new GetPermissions(iSession, sLogin, ssGroups, bAntiPermissions);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            ssGroups.write(s);
            s.writeBoolean(bAntiPermissions);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetPermissions(iSession, sLogin, ssGroups, bAntiPermissions);
        }

        private StringSet ssGroups;
        private boolean bAntiPermissions;

        public GetPermissions(int iSession, String sLogin, StringSet ssGroups, boolean bAntiPermissions)
        {
            super(23, iSession, sLogin);
            this.ssGroups = ssGroups;
            this.bAntiPermissions = bAntiPermissions;
        }
    }


    /**
     * Code 25: the chat group name.
     */
    public static class GetChatRoomUsers extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sChatGroup = s.readUTF();
            return new GetChatRoomUsers(iSession, sLogin, sChatGroup);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sChatGroup);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleGetChatRoomUsers(iSession, sLogin, sChatGroup);
        }

        private String sChatGroup;

        public GetChatRoomUsers(int iSession, String sLogin, String sChatGroup)
        {
            super(25, iSession, sLogin);
            this.sChatGroup = sChatGroup;
        }
    }


    /**
     * Code 26: the chat group name followed by its user set.
     */
    public static class UpdateChatRoomUsers extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sChatGroup = s.readUTF();
            StringSet ssUsers = StringSet.read(s);
            return new UpdateChatRoomUsers(iSession, sLogin, sChatGroup, ssUsers);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sChatGroup);
            ssUsers.write(s);
        }

        public void dispatch(ServerStream cs)
        {
            cs.handleUpdateChatRoomUsers(iSession, sLogin, sChatGroup, ssUsers);
        }

        private String sChatGroup;
        private StringSet ssUsers;

        public UpdateChatRoomUsers(int iSession, String sLogin, String sChatGroup, StringSet ssUsers)
        {
            super(26, iSession, sLogin);
            this.sChatGroup = sChatGroup;
            this.ssUsers = ssUsers;
        }
    }


	// Each signal type here reads its arguments from the stream and creates a new instance in read(),
	// and writes those arguments back out in write() where it has any.
	
	public static class ExpandUsers extends ServerSignal
	{
		/**
		 * Code 27: a single StringSet of names. read passes StringSet.read straight to the
		 * constructor.
		 */
		private StringSet ssNames;

		public ExpandUsers(int iSession, String sLogin, StringSet ssNames)
		{
			super(27, iSession, sLogin);
			this.ssNames = ssNames;
		}
	
		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new ExpandUsers(iSession, sLogin, StringSet.read(s));
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException
		{
			super.write(s);
			ssNames.write(s);
		}
	
		public void dispatch(ServerStream cs)
		{
			cs.handleExpandUsers(iSession, sLogin, ssNames);
		}
	}	

	/**
	 * Code 28: the old site, then the new site. Both are strings, so a swapped order on either
	 * side would reverse the change without any error.
	 */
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

	/**
	 * Code 29: the name set first, then the target site.
	 */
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

	/**
	 * Code 30: the department name.
	 */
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

	/**
	 * Code 31: the department name.
	 */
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
	
	/**
	 * Code 81: a site name; the same shape as ClearDeptCallInfo, keyed by site instead of
	 * department.
	 */
	public static class ClearDeptCallInfoForSite extends ServerSignal
	{
		private String sSiteName;

		public ClearDeptCallInfoForSite(int iSession, String sLogin, String sSiteName)
		{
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

	/**
	 * Code 32: no payload.
	 */
	public static class GetDepartments extends ServerSignal
	{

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
	
	/**
	 * Code 33: a StringSet of group names.
	 */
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

	/**
	 * Code 34: the user name.
	 */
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
	
	/**
	 * Code 35: the user name.
	 */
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
	
	/**
	 * Code 36: no payload.
	 */
	public static class GetLocaleInfo extends ServerSignal
	{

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

	/**
	 * Code 37: no payload.
	 */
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
	
	/**
	 * Code 38: no payload.
	 */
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
		
	/**
	 * Code 39: no payload.
	 */
	public static class GetVersionInfo extends ServerSignal
	{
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

	/**
	 * Code 40: the site name.
	 */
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
	
	/**
	 * Code 41: no payload.
	 */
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
	
	/**
	 * Code 42: one site string. write is declared before read, but both handle only the site.
	 */
	public static class GetRemoteCountPartitions extends ServerSignal
	{
		private String sSite;

		public GetRemoteCountPartitions(int iSession, String sLogin, String sSite)
		{
			super(42, iSession, sLogin);
			this.sSite = sSite;
		}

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
	
	/**
	 * Code 43: an entity type int, a site string and a partition int. The order matters because
	 * the two ints are separated only by the string.
	 */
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
	
	/**
	 * Code 44: the entity name.
	 */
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

	/**
	 * Code 45: a FileInfo, a long position and an int byte limit, in that order. It reports itself
	 * as not loggable.
	 */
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
			FileInfo fi = FileInfo.read(s);
			long iPos = s.readLong();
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
		 * handleGetRemoteFileChunk may throw IOException. It is logged here and not passed on, so
		 * the caller of dispatch sees no failure.
		 */
		public void dispatch(ServerStream cs)
		{
			try {
				cs.handleGetRemoteFileChunk(iSession, sLogin, fi, iPos, nMaxBytes);
			}catch (IOException ioe) {
				log.error("IO Exception in dispatch of handle remote file chunk: ", ioe);
			}
		}
		
		public boolean isLoggable()
		{
			return false;
		}
	}
	
	/**
	 * Code 46: the host name.
	 */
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
	
	/**
	 * Code 47: no payload. iReceiveTime is local only and never written.
	 */
	public static class GetNextTrans extends ServerSignal
	{
		/**
		 * Stays 0 until setReceiveTime runs; dispatch passes whatever it holds.
		 */
		private long iReceiveTime;

		public GetNextTrans(int iSession, String sLogin)
		{
			super(47, iSession, sLogin);
		}

		public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException
		{
			return new GetNextTrans(iSession, sLogin);
		}

		public boolean isLoggable()
		{
			return false;
		}
		
		/**
		 * Must run when the signal is received and before dispatch, or handleGetNextTrans gets 0
		 * instead of the arrival time.
		 */
		public void setReceiveTime()
		{
			this.iReceiveTime = System.currentTimeMillis();
		}
		
		public void dispatch(ServerStream cs)
		{
			cs.handleGetNextTrans(this.iSession, this.sLogin, this.iReceiveTime);
		}
	}
	
	/**
	 * Code 48: a group set followed by the bOwned flag.
	 */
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

	/**
	 * Code 49: a group name followed by bOwned.
	 */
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
	
	/**
	 * Code 50: a user name followed by bAntiPermissions.
	 */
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
	
	/**
	 * Code 51: no payload.
	 */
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
	
	/**
	 * Code 52: no payload.
	 */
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

	/**
	 * Code 53: an entity type int then a KVSet. It dispatches to the handleCreateEntity overload
	 * that takes a type and a set, not the EntityData form used by CreateEntity.
	 */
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
			cs.handleCreateEntity(iSession, sLogin, iEntityType, kvs);
		}
	}

	/**
	 * Code 54: a name then a KVSet, for the handleUpdateEntity overload that takes a name and a
	 * set.
	 */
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

	/**
	 * Code 57: user name, site name and bImmediate, in that order.
	 */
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


  /**
   * Code 134: one identifier string.
   */
  public static class GetGroupWithGenericIdentifier extends ServerSignal {
    private String sIdentifier;
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sIdentifier = dis.readUTF();
      return new GetGroupWithGenericIdentifier(iSession, sLogin, sIdentifier);
    }
    public GetGroupWithGenericIdentifier(int iSession, String sLogin,
        String sIdentifier) {
      super(134, iSession, sLogin);
      this.sIdentifier = sIdentifier;
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sIdentifier);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetGroupWithGenericIdentifier(iSession, sLogin, sIdentifier);
    }
  }
  /**
   * Code 139: an identifier set, then a count and that many int subtypes.
   */
  public static class GetEntityNamesWithGenericIdentifier extends ServerSignal {
    private StringSet ssIdentifiers;
    private int[] iaSubType;
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      StringSet ssIdentifiers = StringSet.read(dis);
      int c = dis.readInt();
      // A negative count is rejected with IOException before anything is allocated.
      if (c < 0) {
        throw new IOException("Invalid subtype count: " + c);
      }
      // Starts with at most 1024 slots and grows only as ints actually arrive, never beyond c, so
      // a large announced count cannot force one huge allocation ahead of the data. Example: c =
      // 3000 starts at 1024, grows to 2048 at i = 1024 and to 3000 at i = 2048.
      int[] iaSubType = new int[Math.min(c, 1024)];
      for (int i = 0; i < c; i++) {
        if (i == iaSubType.length) {
          iaSubType = Arrays.copyOf(iaSubType,
              (int) Math.min((long) c, 2L * iaSubType.length));
        }
        iaSubType[i] = dis.readInt();
      }
      return new GetEntityNamesWithGenericIdentifier(iSession, sLogin,
          ssIdentifiers, iaSubType);
    }
    public GetEntityNamesWithGenericIdentifier(int iSession, String sLogin,
        StringSet ssIdentifiers, int[] iaSubType) {
      super(139, iSession, sLogin);
      this.ssIdentifiers = ssIdentifiers;
      this.iaSubType = iaSubType;
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      ssIdentifiers.write(dos);
      // The count written is the array length, so the reader sees exactly the ints that follow; an
      // empty array sends a count of 0.
      int c = iaSubType.length;
      dos.writeInt(c);
      for (int i = 0; i < c; i++) {
        dos.writeInt(iaSubType[i]);
      }
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetEntityNamesWithGenericIdentifier(iSession, sLogin, ssIdentifiers,
          iaSubType);
    }
  }
  /**
   * Code 58: a group name followed by bImmediate.
   */
  public static class GetMembers extends ServerSignal {
    private String sGroupName;
    private boolean bImmediate;
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sGroupName = dis.readUTF();
      boolean bImmediate = dis.readBoolean();
      return new GetMembers(iSession, sLogin, sGroupName, bImmediate);
    }
    public GetMembers(int iSession, String sLogin, String sGroupName, boolean bImmediate) {
      super(58, iSession, sLogin);
      this.sGroupName = sGroupName;
      this.bImmediate = bImmediate;
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sGroupName);
      dos.writeBoolean(bImmediate);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetMembers(iSession, sLogin, sGroupName, bImmediate);
    }
  }

  /**
   * Code 59: a single int check mask. write comes before read in the source, but both handle the
   * same one field.
   */
  public static class DataCheck extends ServerSignal {
    private int iCheckMask;
    public DataCheck(int iSession, String sLogin, int iCheckMask) {
      super(59, iSession, sLogin);
      this.iCheckMask = iCheckMask;
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeInt(iCheckMask);
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      int iCheckMask = dis.readInt();
      return new DataCheck(iSession, sLogin, iCheckMask);
    }
    public void dispatch(ServerStream cs) {
      cs.handleDataCheck(iSession, sLogin, iCheckMask);
    }
  }
  /**
   * Code 60: the site.
   */
  public static class GetCountNames extends ServerSignal {
    private String sSite;
    public GetCountNames(int iSession, String sLogin, String sSite) {
      super(60, iSession, sLogin);
      this.sSite = sSite;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sSite = dis.readUTF();
      return new GetCountNames(iSession, sLogin, sSite);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sSite);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetCountNames(iSession, sLogin, sSite);
    }
  }
  /**
   * Code 61: a long last-modified time.
   */
  public static class GetReportLogFileInfo extends ServerSignal {
    private long iLastMod;
    public GetReportLogFileInfo(int iSession, String sLogin, long iLastMod) {
      super(61, iSession, sLogin);
      this.iLastMod = iLastMod;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      long iLastMod = dis.readLong();
      return new GetReportLogFileInfo(iSession, sLogin, iLastMod);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeLong(iLastMod);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetReportLogFileInfo(iSession, sLogin, iLastMod);
    }
  }
  /**
   * Code 62: the site.
   */
  public static class GetPBXSite extends ServerSignal {
    private String sSite;
    public GetPBXSite(int iSession, String sLogin, String sSite) {
      super(62, iSession, sLogin);
      this.sSite = sSite;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sSite = dis.readUTF();
      return new GetPBXSite(iSession, sLogin, sSite);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sSite);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetPBXSite(iSession, sLogin, sSite);
    }
  }
  /**
   * Code 63: the source file name, a long position and an int byte limit.
   */
  public static class GetFileChunk extends ServerSignal {
    private String sSourceFile;
    private long iPos;
    private int nMaxBytes;
    public GetFileChunk(int iSession, String sLogin, String sSourceFile,
        long iPos, int nMaxBytes) {
      super(63, iSession, sLogin);
      this.sSourceFile = sSourceFile;
      this.iPos = iPos;
      this.nMaxBytes = nMaxBytes;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sSourceFile = dis.readUTF();
      long iPos = dis.readLong();
      int nMaxBytes = dis.readInt();
      return new GetFileChunk(iSession, sLogin, sSourceFile, iPos, nMaxBytes);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sSourceFile);
      dos.writeLong(iPos);
      dos.writeInt(nMaxBytes);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetFileChunk(iSession, sLogin, sSourceFile, iPos, nMaxBytes);
    }
  }
  /**
   * Code 64: a subtype int, a sort key string and an element count int.
   */
  public static class GetNameInfoSubset extends ServerSignal {
    private int iEntitySubtype;
    private String sSortKey;
    private int cElements;
    public GetNameInfoSubset(int iSession, String sLogin, int iEntitySubtype,
        String sSortKey, int cElements) {
      super(64, iSession, sLogin);
      this.iEntitySubtype = iEntitySubtype;
      this.sSortKey = sSortKey;
      this.cElements = cElements;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      int iEntitySubtype = dis.readInt();
      String sSortKey = dis.readUTF();
      int cElements = dis.readInt();
      return new GetNameInfoSubset(iSession, sLogin, iEntitySubtype, sSortKey,
          cElements);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeInt(iEntitySubtype);
      dos.writeUTF(sSortKey);
      dos.writeInt(cElements);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetNameInfoSubset(iSession, sLogin, iEntitySubtype, sSortKey,
          cElements);
    }
  }
  /**
   * Code 65: the session only. The login is always "", and read ignores the login received.
   */
  public static class RemoveSyncSession extends ServerSignal {
    public RemoveSyncSession(int iSession) {
      super(65, iSession, "");
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      return new RemoveSyncSession(iSession);
    }
    public void dispatch(ServerStream cs) {
      cs.handleRemoveSyncSession(iSession);
    }
  }
  /**
   * Code 66: the serial number.
   */
  public static class GetDevicesWithSerialNo extends ServerSignal {
    private String sSerialNo;
    public GetDevicesWithSerialNo(int iSession, String sLogin, String sSerialNo) {
      super(66, iSession, sLogin);
      this.sSerialNo = sSerialNo;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sSerialNo = dis.readUTF();
      return new GetDevicesWithSerialNo(iSession, sLogin, sSerialNo);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sSerialNo);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetDevicesWithSerialNo(iSession, sLogin, sSerialNo);
    }
  }
  /**
   * Code 67: the label.
   */
  public static class GetDevicesWithLabel extends ServerSignal {
    private String sLabel;
    public GetDevicesWithLabel(int iSession, String sLogin, String sLabel) {
      super(67, iSession, sLogin);
      this.sLabel = sLabel;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sLabel = dis.readUTF();
      return new GetDevicesWithLabel(iSession, sLogin, sLabel);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sLabel);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetDevicesWithLabel(iSession, sLogin, sLabel);
    }
  }
  /**
   * Code 68: the status, then its description.
   */
  public static class AddDeviceStatusChoice extends ServerSignal {
    private String sStatus;
    private String sDescription;
    public AddDeviceStatusChoice(int iSession, String sLogin, String sStatus,
        String sDescription) {
      super(68, iSession, sLogin);
      this.sStatus = sStatus;
      this.sDescription = sDescription;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sStatus = dis.readUTF();
      String sDescription = dis.readUTF();
      return new AddDeviceStatusChoice(iSession, sLogin, sStatus, sDescription);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sStatus);
      dos.writeUTF(sDescription);
    }
    public void dispatch(ServerStream cs) {
      cs.handleAddDeviceStatusChoice(iSession, sLogin, sStatus, sDescription);
    }
  }
  /**
   * Code 69: the status to remove, then its replacement.
   */
  public static class RemoveDeviceStatusChoice extends ServerSignal {
    private String sStatus;
    private String sReplace;
    public RemoveDeviceStatusChoice(int iSession, String sLogin,
        String sStatus, String sReplace) {
      super(69, iSession, sLogin);
      this.sStatus = sStatus;
      this.sReplace = sReplace;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sStatus = dis.readUTF();
      String sReplace = dis.readUTF();
      return new RemoveDeviceStatusChoice(iSession, sLogin, sStatus, sReplace);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sStatus);
      dos.writeUTF(sReplace);
    }
    public void dispatch(ServerStream cs) {
      cs.handleRemoveDeviceStatusChoice(iSession, sLogin, sStatus, sReplace);
    }
  }
  /**
   * Code 70: old status, new status and new description, three strings whose order read and write
   * must share.
   */
  public static class RenameDeviceStatusChoice extends ServerSignal {
    private String sStatusOld;
    private String sStatusNew;
    private String sDescriptionNew;
    public RenameDeviceStatusChoice(int iSession, String sLogin,
        String sStatusOld, String sStatusNew, String sDescriptionNew) {
      super(70, iSession, sLogin);
      this.sStatusOld = sStatusOld;
      this.sStatusNew = sStatusNew;
      this.sDescriptionNew = sDescriptionNew;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sStatusOld = dis.readUTF();
      String sStatusNew = dis.readUTF();
      String sDescriptionNew = dis.readUTF();
      return new RenameDeviceStatusChoice(iSession, sLogin, sStatusOld, sStatusNew,
          sDescriptionNew);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sStatusOld);
      dos.writeUTF(sStatusNew);
      dos.writeUTF(sDescriptionNew);
    }
    public void dispatch(ServerStream cs) {
      cs.handleRenameDeviceStatusChoice(iSession, sLogin, sStatusOld, sStatusNew,
          sDescriptionNew);
    }
  }
  /**
   * Code 71: application name, file name and property path, all UTF strings in that order.
   */
  public static class ReadApplicationData extends ServerSignal {
    private String sAppName;
    private String sFileName;
    private String sPropertyPath;
    public ReadApplicationData(int iSession, String sLogin, String sAppName,
        String sFileName, String sPropertyPath) {
      super(71, iSession, sLogin);
      this.sAppName = sAppName;
      this.sFileName = sFileName;
      this.sPropertyPath = sPropertyPath;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sAppName = dis.readUTF();
      String sFileName = dis.readUTF();
      String sPropertyPath = dis.readUTF();
      return new ReadApplicationData(iSession, sLogin, sAppName, sFileName,
          sPropertyPath);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sAppName);
      dos.writeUTF(sFileName);
      dos.writeUTF(sPropertyPath);
    }
    public void dispatch(ServerStream cs) {
      cs.handleReadApplicationData(iSession, sLogin, sAppName, sFileName,
          sPropertyPath);
    }
  }
  /**
   * Code 72: the same three strings as ReadApplicationData followed by a VSet, written with
   * writeVSet and read with readVSet.
   */
  public static class WriteApplicationData extends ServerSignal {
    private String sAppName;
    private String sFileName;
    private String sPropertyPath;
    private VSet vs;
    public WriteApplicationData(int iSession, String sLogin, String sAppName,
        String sFileName, String sPropertyPath, VSet vs) {
      super(72, iSession, sLogin);
      this.sAppName = sAppName;
      this.sFileName = sFileName;
      this.sPropertyPath = sPropertyPath;
      this.vs = vs;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sAppName = dis.readUTF();
      String sFileName = dis.readUTF();
      String sPropertyPath = dis.readUTF();
      VSet vs = VSet.readVSet(dis);
      return new WriteApplicationData(iSession, sLogin, sAppName, sFileName,
          sPropertyPath, vs);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sAppName);
      dos.writeUTF(sFileName);
      dos.writeUTF(sPropertyPath);
      vs.writeVSet(dos);
    }
    public void dispatch(ServerStream cs) {
      cs.handleWriteApplicationData(iSession, sLogin, sAppName, sFileName,
          sPropertyPath, vs);
    }
  }

  /**
   * Code 73: a host string then a long start time. The constructor is protected, unlike most
   * siblings, but read still builds the signal from inside this class.
   */
  protected static class SplitBrain extends ServerSignal {

    protected String sHost;
    protected long iStartTime;

    protected SplitBrain(int iSession, String sLogin, String sHost,
        long iStartTime) {
      super(73, iSession, sLogin);
      this.sHost = sHost;
      this.iStartTime = iStartTime;
    }

    public static Signal read(ProtocolDataInputStream dis, int iSession, String sLogin)
        throws IOException {
      String sHost = dis.readUTF();
      long iStartTime = dis.readLong();
      return new SplitBrain(iSession, sLogin, sHost, iStartTime);
    }

    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sHost);
      dos.writeLong(iStartTime);
    }

    public void dispatch(ServerStream cs) {
      cs.handleSplitBrain(iSession, sLogin, sHost, iStartTime);
    }

  }
  
  /**
   * Code 74: no payload.
   */
  public static class GetTelStatusSet extends ServerSignal {
    public GetTelStatusSet(int iSession, String sLogin) {
      super(74, iSession, sLogin);
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      return new GetTelStatusSet(iSession, sLogin);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetTelStatusSet(iSession, sLogin);
    }
  }

  /**
   * Code 75: application name, file name, then a Certificate in its own layout.
   */
  protected static class WriteAppCertificateFile extends ServerSignal {
    private String sAppName;
    private String sFileName;
    private Certificate c;
    protected WriteAppCertificateFile(int iSession, String sLogin,
        String sAppName, String sFileName, Certificate c) {
      super(75, iSession, sLogin);
      this.sAppName = sAppName;
      this.sFileName = sFileName;
      this.c = c;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sAppName = dis.readUTF();
      String sFileName = dis.readUTF();
      Certificate c = Certificate.read(dis);
      return new WriteAppCertificateFile(iSession, sLogin, sAppName, sFileName,
          c);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sAppName);
      dos.writeUTF(sFileName);
      c.write(dos);
    }
    public void dispatch(ServerStream cs) {
      cs.handleWriteAppCertificateFile(iSession, sLogin, sAppName, sFileName, c);
    }
  }
  
  /**
   * Code 76: a MACAddr.
   */
  public static class GetBadgeStatusForMACAddr extends ServerSignal {
    private MACAddr ma;

    public GetBadgeStatusForMACAddr(int iSession, String sLogin, MACAddr ma) {
      super(76, iSession, sLogin);
      this.ma = ma;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      MACAddr ma = MACAddr.read(dis);
      return new GetBadgeStatusForMACAddr(iSession, sLogin, ma);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      ma.write(dos);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetBadgeStatusForMACAddr(iSession, sLogin, ma);
    }
  }
  
  /**
   * Code 82: an IP address string.
   */
  public static class GetUserWithIPAddr extends ServerSignal {
    private String sIPAddr;

    public GetUserWithIPAddr(int iSession, String sLogin, String sIPAddr) {
      super(82, iSession, sLogin);
      this.sIPAddr = sIPAddr;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sIPAddr = dis.readUTF();
      return new GetUserWithIPAddr(iSession, sLogin, sIPAddr);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sIPAddr);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetUserWithIPAddr(iSession, sLogin, sIPAddr);
    }
  }
  
  /**
   * Code 83: an IP address string.
   */
  public static class RegisterIPListener extends ServerSignal {
    private String sIPAddr;

    public RegisterIPListener(int iSession, String sLogin, String sIPAddr) {
      super(83, iSession, sLogin);
      this.sIPAddr = sIPAddr;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sIPAddr = dis.readUTF();
      return new RegisterIPListener(iSession, sLogin, sIPAddr);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sIPAddr);
    }
    public void dispatch(ServerStream cs) {
      cs.handleRegisterIPListener(iSession, sLogin, sIPAddr);
    }
  }
  
  /**
   * Code 84: a listener id int followed by an IP address.
   */
  public static class UnregisterIPListener extends ServerSignal {
    private int iListener;
    private String sIPAddr;

    public UnregisterIPListener(int iSession, String sLogin, int iListener, String sIPAddr) {
      super(84, iSession, sLogin);
      this.iListener = iListener;
      this.sIPAddr = sIPAddr;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      int iListener = dis.readInt();
      String sIPAddr = dis.readUTF();
      return new UnregisterIPListener(iSession, sLogin, iListener, sIPAddr);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeInt(iListener);
      dos.writeUTF(sIPAddr);
    }
    public void dispatch(ServerStream cs) {
      cs.handleUnregisterIPListener(iSession, sLogin, iListener, sIPAddr);
    }
  }
  
  /**
   * Code 85: the user name.
   */
  public static class GetTextMessages extends ServerSignal {
    private String sUserName;

    public GetTextMessages(int iSession, String sLogin, String sUserName) {
      super(85, iSession, sLogin);
      this.sUserName = sUserName;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sUserName = dis.readUTF();
      return new GetTextMessages(iSession, sLogin, sUserName);
    }
    public void write(ProtocolDataOutputStream dos) throws IOException {
      super.write(dos);
      dos.writeUTF(sUserName);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetTextMessages(iSession, sLogin, sUserName);
    }
  }
  


  /**
   * Code 86: sender name, recipient set, header, text and urgent flag. The header and text are
   * adjacent strings, so their order must agree in read and write.
   */
  public static class SendTextMessage extends ServerSignal {
    private String sUserName;
    private StringSet ssTo;
    private String sHeader;
    private String sText;
    private boolean bUrgent;

    public SendTextMessage (int iSession, String sLogin, String sUserName, StringSet ssTo, String sHeader, String sText, boolean bUrgent) {
      super(86,iSession,sLogin);
      this.sUserName = sUserName;
      this.ssTo = ssTo;
      this.sHeader = sHeader;
      this.sText = sText;

      this.bUrgent = bUrgent;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      StringSet ssTo = StringSet.read(s);
      String sHeader = s.readUTF();
      String sText = s.readUTF();

      boolean bUrgent = s.readBoolean();
      return new SendTextMessage(iSession,sLogin,sUserName,ssTo,sHeader,sText,bUrgent);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      ssTo.write(s);
      s.writeUTF(sHeader);
      s.writeUTF(sText);

      s.writeBoolean(bUrgent);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSendTextMessage(iSession,sLogin,sUserName,ssTo,sHeader,sText,bUrgent);
    }
  }

  /**
   * Code 131: its write adds nothing after the login, so read consumes nothing.
   */
  public static class VMPGatewayEnabled extends ServerSignal {

    public VMPGatewayEnabled (int iSession, String sLogin) {
      super(131, iSession, sLogin);
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      return new VMPGatewayEnabled(iSession,sLogin);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);

    }

    public void dispatch (ServerStream cs) {
      cs.handleVMPGatewayEnabled(iSession,sLogin);
    }

  }

  /**
   * Code 87: user name, sequence number, status and the bAdd flag. The two ints come back in
   * write's order.
   */
  public static class ChangeTextMessageStatus extends ServerSignal {
    private String sUserName;
    private int iSeqNo;
    private int iStatus;
    private boolean bAdd;

    public ChangeTextMessageStatus (int iSession, String sLogin, String sUserName, int iSeqNo, int iStatus, boolean bAdd) {
      super(87,iSession,sLogin);
      this.sUserName = sUserName;
      this.iSeqNo = iSeqNo;
      this.iStatus = iStatus;
      this.bAdd = bAdd;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      int iSeqNo = s.readInt();
      int iStatus = s.readInt();
      boolean bAdd = s.readBoolean();
      return new ChangeTextMessageStatus(iSession,sLogin,sUserName,iSeqNo,iStatus,bAdd);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      s.writeInt(iSeqNo);
      s.writeInt(iStatus);
      s.writeBoolean(bAdd);
    }

    public void dispatch (ServerStream cs) {
      cs.handleChangeTextMessageStatus(iSession,sLogin,sUserName,iSeqNo,iStatus,bAdd);
    }

  }

  /**
   * Code 88: the user name and a sequence number.
   */
  public static class GetTextMessageResponses extends ServerSignal {
    private String sUserName;
    private int iSeqNo;

    public GetTextMessageResponses (int iSession, String sLogin, String sUserName, int iSeqNo) {
      super(88,iSession,sLogin);
      this.sUserName = sUserName;
      this.iSeqNo = iSeqNo;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      int iSeqNo = s.readInt();
      return new GetTextMessageResponses(iSession,sLogin,sUserName,iSeqNo);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      s.writeInt(iSeqNo);
    }

    public void dispatch (ServerStream cs) {
      cs.handleGetTextMessageResponses(iSession,sLogin,sUserName,iSeqNo);
    }

  }

  /**
   * Code 89: user name, sequence number and response text; it dispatches to
   * handleTextMessageResponse.
   */
  public static class SendTextMessageResponse extends ServerSignal {
    private String sUserName;
    private int iSeqNo;
    private String sResponse;

    public SendTextMessageResponse (int iSession, String sLogin, String sUserName, int iSeqNo, String sResponse) {
      super(89,iSession,sLogin);
      this.sUserName = sUserName;
      this.iSeqNo = iSeqNo;
      this.sResponse = sResponse;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      int iSeqNo = s.readInt();
      String sResponse = s.readUTF();
      return new SendTextMessageResponse(iSession,sLogin,sUserName,iSeqNo,sResponse);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      s.writeInt(iSeqNo);
      s.writeUTF(sResponse);
    }

    public void dispatch (ServerStream cs) {
      cs.handleTextMessageResponse(iSession,sLogin,sUserName,iSeqNo,sResponse);
    }

  }

  /**
   * Code 144: the dialect string.
   */
  public static class GetSpeechPacks extends ServerSignal {
    private String sDialect;

    public GetSpeechPacks (int iSession, String sLogin, String sDialect) {
      super(144,iSession,sLogin);
      this.sDialect = sDialect;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sDialect = s.readUTF();
      return new GetSpeechPacks(iSession,sLogin,sDialect);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sDialect);
    }

    public void dispatch (ServerStream cs) {
      cs.handleGetSpeechPacks(iSession,sLogin,sDialect);
    }
  }

  /**
   * Code 129: a client id string followed by a site set.
   */
  public static class RegisterMessageListenerForSite extends ServerSignal {
    private StringSet ssSites;
    private String sClientID;

    public RegisterMessageListenerForSite (int iSession, String sLogin, String sClientID, StringSet ssSites) {
      super(129,iSession,sLogin);
      this.ssSites = ssSites;
      this.sClientID = sClientID;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientID = s.readUTF();
      StringSet ssSites = StringSet.read(s);
      return new RegisterMessageListenerForSite(iSession, sLogin, sClientID, ssSites);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientID);
      ssSites.write(s);

    }

    public void dispatch (ServerStream cs) {
      cs.handleRegisterMessageListenerForSite(iSession,sLogin, sClientID,ssSites);
    }
  }

  /**
   * Code 130: a listener id int followed by the client id.
   */
  public static class UnregisterMessageListenerForSite extends ServerSignal {
    private int iListener;
    private String sClientID;

    public UnregisterMessageListenerForSite (int iSession, String sLogin, int iListener, String sClientID) {
      super(130,iSession,sLogin);
      this.iListener = iListener;
      this.sClientID = sClientID;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      int iListener = s.readInt();
      String sClientID = s.readUTF();

      return new UnregisterMessageListenerForSite(iSession, sLogin, iListener, sClientID);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iListener);
      s.writeUTF(sClientID);
    }

    public void dispatch (ServerStream cs) {
      cs.handleUnregisterMessageListenerForSite(iSession,sLogin,iListener,sClientID);
    }
  }

  /**
   * Code 124: client id, site set, start flag, event type and indirect flag. The indirect flag
   * always goes on the wire, so the six-argument constructor sends its default, false.
   */
  public static class RegisterNotificationEventListener extends ServerSignal {
    private StringSet ssSites;
    private String sClientID;
    private boolean bStartImmediately;
    private String sEventType;
    private boolean bIndirectEvents;

    public RegisterNotificationEventListener (int iSession, String sLogin, String sClientID, StringSet ssSites, boolean bStartImmediately,
        String sEventType) {
      super(124,iSession,sLogin);
      this.ssSites = ssSites;
      this.bStartImmediately = bStartImmediately;
      this.sClientID = sClientID;
      this.sEventType = sEventType;
    }

    /**
     * read uses this form, so the indirect flag received is kept.
     */
    public RegisterNotificationEventListener (int iSession, String sLogin, String sClientID, StringSet ssSites, boolean bStartImmediately,
      String sEventType, boolean bIndirectEvents) {
      this(iSession,sLogin,sClientID,ssSites,bStartImmediately,sEventType);
      this.bIndirectEvents = bIndirectEvents;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientID = s.readUTF();
      StringSet ssSites = StringSet.read(s);
      boolean bStartImmediately = s.readBoolean();
      String sEventType = s.readUTF();
      boolean bIndirectEvents = s.readBoolean();

      return new RegisterNotificationEventListener(iSession, sLogin, sClientID, ssSites, bStartImmediately, sEventType, bIndirectEvents);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientID);
      ssSites.write(s);
      s.writeBoolean(bStartImmediately);
      s.writeUTF(sEventType);
      s.writeBoolean(bIndirectEvents);
    }

    public void dispatch (ServerStream ss) {
      ss.handleRegisterNotificationEventListener(iSession, sLogin, sClientID, ssSites, bStartImmediately, sEventType, bIndirectEvents);
    }
  }

  /**
   * Code 125: a listener id followed by the site.
   */
  public static class UnregisterNotificationEventListener extends ServerSignal {
    private int iListener;
    private String sSite;

    public UnregisterNotificationEventListener (int iSession, String sLogin, int iListener, String sSite) {
      super(125,iSession,sLogin);
      this.iListener = iListener;
      this.sSite = sSite;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      int iListener = s.readInt();
      String sSite = s.readUTF();
      return new UnregisterNotificationEventListener(iSession, sLogin, iListener, sSite);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iListener);
      s.writeUTF(sSite);
    }

    public void dispatch (ServerStream cs) {
      cs.handleUnregisterNotificationEventListener(iSession,sLogin,iListener,sSite);
    }
  }

  /**
   * Code 126: a listener id followed by the bEnable flag.
   */
  public static class EnableNotificationEventListener extends ServerSignal {
    private int iListener;
    private boolean bEnable;

    public EnableNotificationEventListener (int iSession, String sLogin, int iListener, boolean bEnable) {
      super(126,iSession,sLogin);
      this.iListener = iListener;
      this.bEnable = bEnable;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      int iListener = s.readInt();
      boolean bEnable = s.readBoolean();
      return new EnableNotificationEventListener(iSession, sLogin, iListener, bEnable);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iListener);
      s.writeBoolean(bEnable);
    }

    public void dispatch (ServerStream cs) {
      cs.handleEnableNotificationEventListener(iSession,sLogin,iListener,bEnable);
    }
  }

  /**
   * Code 90: the user name.
   */
  public static class RegisterMessageListener extends ServerSignal {
    private String sUserName;

    public RegisterMessageListener (int iSession, String sLogin, String sUserName) {
      super(90,iSession,sLogin);
      this.sUserName = sUserName;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      return new RegisterMessageListener(iSession, sLogin, sUserName);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
    }

    public void dispatch (ServerStream cs) {
      cs.handleRegisterMessageListener(iSession,sLogin,sUserName);
    }
  }

  /**
   * Code 91: a listener id followed by the user name.
   */
  public static class UnregisterMessageListener extends ServerSignal {
    private int iListener;
    private String sUserName;

    public UnregisterMessageListener (int iSession, String sLogin, int iListener, String sUserName) {
      super(91,iSession,sLogin);
      this.iListener = iListener;
      this.sUserName = sUserName;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      int iListener = s.readInt();
      String sUserName = s.readUTF();
      return new UnregisterMessageListener(iSession, sLogin, iListener, sUserName);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iListener);
      s.writeUTF(sUserName);
    }

    public void dispatch (ServerStream cs) {
      cs.handleUnregisterMessageListener(iSession,sLogin,iListener,sUserName);
    }
  }

  /**
   * Code 142: one VMCallInfo; it dispatches to handleSetupVMIfo.
   */
  public static class SetupVMInfo extends ServerSignal {
    private VMCallInfo vci;

    public SetupVMInfo (int iSession, String sLogin, VMCallInfo vci) {
      super(142,iSession,sLogin);
      this.vci = vci;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      VMCallInfo vci = VMCallInfo.read(s);
      return new SetupVMInfo(iSession,sLogin,vci);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      vci.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSetupVMIfo(iSession,sLogin,vci);
    }
  }

  /**
   * Code 92: one ContactCallInfo.
   */
  public static class SetupContactCall extends ServerSignal {
    private ContactCallInfo cci;

    public SetupContactCall (int iSession, String sLogin, ContactCallInfo cci) {
      super(92,iSession,sLogin);
      this.cci = cci;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      ContactCallInfo cci = ContactCallInfo.read(s);
      return new SetupContactCall(iSession,sLogin,cci);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      cci.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSetupContactCall(iSession,sLogin,cci);
    }
  }

  /**
   * Code 93: one ThirdPartyCallInfo.
   */
  public static class SetupThirdPartyCall extends ServerSignal {
    private ThirdPartyCallInfo ci;

    public SetupThirdPartyCall (int iSession, String sLogin, ThirdPartyCallInfo ci) {
      super(93,iSession,sLogin);
      this.ci = ci;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      ThirdPartyCallInfo ci = ThirdPartyCallInfo.read(s);
      return new SetupThirdPartyCall(iSession,sLogin,ci);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      ci.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSetupThirdPartyCall(iSession,sLogin,ci);
    }
  }


  /**
   * Code 94: one SRTParms.
   */
  public static class RecognizeUtterance extends ServerSignal {
    private SRTParms srp;

    public RecognizeUtterance (int iSession, String sLogin, SRTParms srp) {
      super(94,iSession,sLogin);
      this.srp = srp;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      SRTParms srp = SRTParms.read(s);
      return new RecognizeUtterance(iSession,sLogin,srp);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      srp.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleRecognizeUtterance(iSession,sLogin,srp);
    }
  }

  /**
   * Code 95: the user name, then an application id.
   */
  public static class GetAppLicense extends ServerSignal {
    private String sUserName;
    private String sAppID;

    public GetAppLicense (int iSession, String sLogin, String sUserName, String sAppID) {
      super(95,iSession,sLogin);
      this.sUserName = sUserName;
      this.sAppID = sAppID;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      String sAppID = s.readUTF();
      return new GetAppLicense(iSession,sLogin,sUserName,sAppID);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      s.writeUTF(sAppID);
    }

    public void dispatch (ServerStream cs) {
      cs.handleGetAppLicense(iSession,sLogin,sUserName,sAppID);
    }
  }

  /**
   * Code 96: one CallCountSet.
   */
  public static class LoadCallCounts extends ServerSignal {
    private CallCountSet ccs;

    public LoadCallCounts (int iSession, String sLogin, CallCountSet ccs) {
      super(96,iSession,sLogin);
      this.ccs = ccs;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      CallCountSet ccs = CallCountSet.read(s);
      return new LoadCallCounts(iSession,sLogin,ccs);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      ccs.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleLoadCallCounts(iSession,sLogin,ccs);
    }
  }

  /**
   * Code 97: the site name.
   */
  public static class GetCallCounts extends ServerSignal {
    private String sSiteName;

    public GetCallCounts (int iSession, String sLogin, String sSiteName) {
      super(97,iSession,sLogin);
      this.sSiteName = sSiteName;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sSiteName = s.readUTF();
      return new GetCallCounts(iSession,sLogin,sSiteName);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sSiteName);
    }

    public void dispatch (ServerStream cs) {
      cs.handleGetCallCounts(iSession,sLogin,sSiteName);
    }
  }

  /**
   * Code 98: a client id and the bRegister flag.
   */
  public static class RegisterAlertClient extends ServerSignal {
    private String sClientID;
    private boolean bRegister;

    public RegisterAlertClient (int iSession, String sLogin, String sClientID, boolean bRegister) {
      super(98,iSession,sLogin);
      this.sClientID = sClientID;
      this.bRegister = bRegister;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientID = s.readUTF();
      boolean bRegister = s.readBoolean();
      return new RegisterAlertClient(iSession,sLogin,sClientID,bRegister);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientID);
      s.writeBoolean(bRegister);
    }

    public void dispatch (ServerStream cs) {
      cs.handleRegisterAlertClient(iSession,sLogin,sClientID,bRegister);
    }
  }

  /**
   * Code 99: ten fields in fixed order: client id, message id, sender, recipient set, priority,
   * header, text, phone number, responses, WAV files. Six of the last seven are adjacent strings,
   * so read and write must keep exactly the same sequence.
   */
  public static class SendAlert extends ServerSignal {
    private String sClientID;
    private int iMessageID;
    private String sFrom;
    private StringSet ssTo;
    private int iPriority;
    private String sHeader;
    private String sText;
    private String sPhoneNo;
    private String sResponses;
    private String sWAVFiles;

    public SendAlert (int iSession, String sLogin, String sClientID, int iMessageID, String sFrom, StringSet ssTo,
        int iPriority, String sHeader, String sText, String sPhoneNo, String sResponses, String sWAVFiles) {
      super(99,iSession,sLogin);
      this.sClientID = sClientID;
      this.iMessageID = iMessageID;
      this.sFrom = sFrom;
      this.ssTo = ssTo;
      this.iPriority = iPriority;
      this.sHeader = sHeader;
      this.sText = sText;
      this.sPhoneNo = sPhoneNo;
      this.sResponses = sResponses;
      this.sWAVFiles = sWAVFiles;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientID = s.readUTF();
      int iMessageID = s.readInt();
      String sFrom = s.readUTF();
      StringSet ssTo = StringSet.read(s);
      int iPriority = s.readInt();
      String sHeader = s.readUTF();
      String sText = s.readUTF();
      String sPhoneNo = s.readUTF();
      String sResponses = s.readUTF();
      String sWAVFiles = s.readUTF();
      return new SendAlert(iSession,sLogin,sClientID,iMessageID,sFrom,ssTo,
          iPriority,sHeader,sText,sPhoneNo,sResponses,sWAVFiles);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientID);
      s.writeInt(iMessageID);
      s.writeUTF(sFrom);
      ssTo.write(s);
      s.writeInt(iPriority);
      s.writeUTF(sHeader);
      s.writeUTF(sText);
      s.writeUTF(sPhoneNo);
      s.writeUTF(sResponses);
      s.writeUTF(sWAVFiles);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSendAlert(iSession,sLogin,sClientID,iMessageID,sFrom,ssTo,
          iPriority,sHeader,sText,sPhoneNo,sResponses,sWAVFiles);
    }
  }

  /**
   * Code 100: the client IP string.
   */
  public static class RegisterPageGateway extends ServerSignal {
    private String sClientIP;

    public RegisterPageGateway (int iSession, String sLogin, String sClientIP) {
      super(100,iSession,sLogin);
      this.sClientIP = sClientIP;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientIP = s.readUTF();
      return new RegisterPageGateway(iSession,sLogin,sClientIP);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientIP);
    }

    public void dispatch (ServerStream cs) {
      cs.handleRegisterPageGateway(iSession,sLogin,sClientIP);
    }
  }


    /**
     * Code 137: no payload; the write override only calls super.
     */
    public static class UnRegisterPageGateway extends ServerSignal {
        public UnRegisterPageGateway(int iSession, String sLogin) {
            super(137, iSession, sLogin);
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new UnRegisterPageGateway(iSession, sLogin);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleUnRegisterPageGateway(iSession, sLogin);
        }
    }
    
    /**
     * Code 101: tracking id, name and result. The constructor takes the tracking id before the
     * login, unlike most siblings, and read passes its arguments in that order.
     */
    public static class SendPageResult extends ServerSignal {
        private int iTrackingID;
        private String sName;
        private int iResult;

        public SendPageResult(int iSession, int iTrackingID, String sLogin, String sName, int iResult) {
            super(101, iSession, sLogin);
            this.iTrackingID = iTrackingID;
            this.sName = sName;
            this.iResult = iResult;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
			int iTrackingID = s.readInt();
            String sName = s.readUTF();
            int iResult = s.readInt();
            return new SendPageResult(iSession, iTrackingID, sLogin, sName, iResult);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
			s.writeInt(iTrackingID);
            s.writeUTF(sName);
            s.writeInt(iResult);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleSendPageResult(iSession, iTrackingID, sLogin, sName, iResult);
        }
    }
    
    /**
     * Code 102: tracking id, name and a pageable flag, with the same constructor argument order as
     * SendPageResult.
     */
    public static class CheckPageableResult extends ServerSignal {
        private int iTrackingID;
        private String sName;
        private boolean bPageable;

        public CheckPageableResult(int iSession, int iTrackingID, String sLogin, String sName, boolean bPageable) {
            super(102, iSession, sLogin);
            this.iTrackingID = iTrackingID;
            this.sName = sName;
            this.bPageable = bPageable;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
			int iTrackingID = s.readInt();
            String sName = s.readUTF();
            boolean bPageable = s.readBoolean();
            return new CheckPageableResult(iSession, iTrackingID, sLogin, sName, bPageable);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
			s.writeInt(iTrackingID);
            s.writeUTF(sName);
            s.writeBoolean(bPageable);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleCheckPageableResult(iSession, iTrackingID, sLogin, sName, bPageable);
        }
    }
    
    /**
     * Code 109: a MACAddr.
     */
    public static class UploadBadgeLogs extends ServerSignal {
        private MACAddr ma;
    
        public UploadBadgeLogs(int iSession, String sLogin, MACAddr ma) {
            super(109, iSession, sLogin);
            this.ma = ma;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            MACAddr ma = MACAddr.read(s);
            return new UploadBadgeLogs(iSession, sLogin, ma);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            ma.write(s);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleUploadBadgeLogs(iSession, sLogin, ma);
        }
    }
    
    /**
     * Code 113: sender, recipient set, subject, text and an HTML flag.
     */
    public static class SendEMail extends ServerSignal {
        private String sFrom;
        private StringSet ssTo;
        private String sSubject;
        private String sText;
        private boolean bHTML;

        public SendEMail(int iSession, String sLogin, String sFrom, StringSet ssTo, String sSubject, String sText, boolean bHTML) {
            super(113, iSession, sLogin);
            this.sFrom = sFrom;
            this.ssTo = ssTo;
            this.sSubject = sSubject;
            this.sText = sText;
            this.bHTML = bHTML;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sFrom = s.readUTF(); 
            StringSet ssTo = StringSet.read(s);
            String sSubject = s.readUTF();
            String sText = s.readUTF();
            boolean bHTML = s.readBoolean();
            return new SendEMail(iSession, sLogin, sFrom, ssTo, sSubject, sText, bHTML);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sFrom);
            ssTo.write(s);
            s.writeUTF(sSubject);
            s.writeUTF(sText);
            s.writeBoolean(bHTML);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleSendEMail(iSession, sLogin, sFrom, ssTo, sSubject, sText, bHTML);
        }
    }
    
    /**
     * Code 114: the user name.
     */
    public static class GetClientConfigKey extends ServerSignal {

        private String sUserName;

        public GetClientConfigKey(int iSession, String sLogin, String sUserName) {
            super(114, iSession, sLogin);
            this.sUserName = sUserName;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sUserName = s.readUTF();
            return new GetClientConfigKey(iSession, sLogin, sUserName);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sUserName);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleGetClientConfigKey(iSession, sLogin, sUserName);
        }
    }

    /**
     * Code 115: the key, then a phone number.
     */
    public static class CheckClientConfigKey extends ServerSignal {

        private String sKey;
		private String sPhoneNo;

        public CheckClientConfigKey(int iSession, String sLogin, String sKey, String sPhoneNo) {
            super(115, iSession, sLogin);
            this.sKey = sKey;
			this.sPhoneNo = sPhoneNo;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sKey = s.readUTF();
			String sPhoneNo = s.readUTF();
            return new CheckClientConfigKey(iSession, sLogin, sKey, sPhoneNo);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sKey);
			s.writeUTF(sPhoneNo);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleCheckClientConfigKey(iSession, sLogin, sKey, sPhoneNo);
        }
    }
    
    
    /**
     * Code 118: an ADInfo.Config in its own layout.
     */
    public static class ConnectADConfig extends ServerSignal {
        private ADInfo.Config adConfig;
    
        public ConnectADConfig(int iSession, String sLogin, ADInfo.Config adConfig) {
            super(118, iSession, sLogin);
            this.adConfig = adConfig;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            ADInfo.Config adConfig = ADInfo.Config.read(s);
            return new ConnectADConfig(iSession, sLogin, adConfig);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            adConfig.write(s);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleConnectADConfig(iSession, sLogin, adConfig);
        }
    }
    
    /**
     * Code 119: the same payload as ConnectADConfig.
     */
    public static class DisconnectADConfig extends ServerSignal {
        private ADInfo.Config adConfig;
    
        public DisconnectADConfig(int iSession, String sLogin, ADInfo.Config adConfig) {
            super(119, iSession, sLogin);
            this.adConfig = adConfig;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            ADInfo.Config adConfig = ADInfo.Config.read(s);
            return new DisconnectADConfig(iSession, sLogin, adConfig);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            adConfig.write(s);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleDisconnectADConfig(iSession, sLogin, adConfig);
        }
    }
    
    /**
     * Code 120. The wire puts the configuration name first, then user, password, a long timestamp
     * and an admin flag. The constructor takes the configuration name after the password, so read
     * and write each follow their own order and must be edited together.
     */
    public static class CheckADUserCredentials extends ServerSignal {

        private String sADConfigName;
        private String sUsername;
        private String sPassword;
        private long iTimestamp;
        private boolean bCheckAdmin;
    
        public CheckADUserCredentials(int iSession, String sLogin, String sUsername, String sPassword, String sADConfigName, long iTimestamp, boolean bCheckAdmin) {
            super(120, iSession, sLogin);
            this.sADConfigName = sADConfigName;
            this.sUsername = sUsername;
            this.sPassword = sPassword;
            this.iTimestamp = iTimestamp;
            this.bCheckAdmin = bCheckAdmin;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sADConfigName = s.readUTF();
            String sUsername = s.readUTF();
            String sPassword = s.readUTF();
            long iTimestamp = s.readLong();
            boolean bCheckAdmin = s.readBoolean();
            return new CheckADUserCredentials(iSession, sLogin, sUsername, sPassword, sADConfigName, iTimestamp, bCheckAdmin);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sADConfigName);
            s.writeUTF(sUsername);
            s.writeUTF(sPassword);
            s.writeLong(iTimestamp);
            s.writeBoolean(bCheckAdmin);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleCheckADUserCredentials(iSession, sLogin, sUsername, sPassword, sADConfigName, iTimestamp, bCheckAdmin);
        }
    }
    
    /**
     * Code 116: client id, message id and recipient.
     */
    public static class DeleteAlert extends ServerSignal {

        private String sClientID;
        private int iMessageID;
        private String sTo;
    
        public DeleteAlert(int iSession, String sLogin, String sClientID, int iMessageID, String sTo) {
            super(116, iSession, sLogin);
            this.sClientID = sClientID;
            this.iMessageID = iMessageID;
            this.sTo = sTo;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sClientID = s.readUTF();
            int iMessageID = s.readInt();
            String sTo = s.readUTF();
            return new DeleteAlert(iSession, sLogin, sClientID, iMessageID, sTo);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sClientID);
            s.writeInt(iMessageID);
            s.writeUTF(sTo);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleDeleteAlert(iSession, sLogin, sClientID, iMessageID, sTo);
        }
    }

    /**
     * Code 117: no payload.
     */
    public static class GetVCGIPAddrs extends ServerSignal {
        public GetVCGIPAddrs(int iSession, String sLogin) {
            super(117, iSession, sLogin);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new GetVCGIPAddrs(iSession, sLogin);
        }

        public void dispatch(ServerStream cs) {
            cs.handleGetVCGIPAddrs(iSession, sLogin);
        }
    }

    /**
     * Code 136: one MACAddr, kept in the package-private field maAP.
     */
    public static class GetVCGIPAddrsBySite extends ServerSignal {
        MACAddr maAP;

        public GetVCGIPAddrsBySite(int iSession, String sLogin, MACAddr ma) {
            super(136, iSession, sLogin);
            maAP = ma;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            MACAddr ma = MACAddr.read(s);
            return new GetVCGIPAddrsBySite(iSession, sLogin, ma);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            maAP.write(s);
        }

        public void dispatch(ServerStream cs) {
            cs.handleGetVCGIPAddrsBySite(iSession, sLogin, maAP);
        }
    }

    /**
     * Code 138: no payload.
     */
    public static class GetGatewayIP extends ServerSignal {
        public GetGatewayIP(int iSession, String sLogin) {
            super(138, iSession, sLogin);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new GetGatewayIP(iSession, sLogin);
        }

        public void dispatch(ServerStream cs) {
            cs.handleGetGatewayIP(iSession, sLogin);
        }
    }

    /**
     * Code 128: the user name.
     */
    public static class GetVMessageSet extends ServerSignal {
        String sUserName;

        public GetVMessageSet(int iSession, String sLogin, String sUserName) {
            super(128, iSession, sLogin);
            this.sUserName = sUserName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sUserName = s.readUTF();
            return new GetVMessageSet(iSession, sLogin, sUserName);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            s.writeUTF(sUserName);
        }

        public void dispatch(ServerStream cs) {
            cs.handleGetVMessageSet(iSession, sLogin, sUserName);
        }
    }


    /**
     * Code 121: no payload.
     */
    public static class GetADConnectionStatusList extends ServerSignal {
        public GetADConnectionStatusList(int iSession, String sLogin) {
            super(121, iSession, sLogin);
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new GetADConnectionStatusList(iSession, sLogin);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleGetADConnectionStatusList(iSession, sLogin);
        }
    }
    
    /**
     * Code 77: the device manager name.
     */
    public static class GetGroupsWithDeviceManager extends ServerSignal {

        private String sDeviceManager;
    
        public GetGroupsWithDeviceManager(int iSession, String sLogin, String sDeviceManager) {
            super(77, iSession, sLogin);
            this.sDeviceManager = sDeviceManager;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sDeviceManager = s.readUTF();
            return new GetGroupsWithDeviceManager(iSession, sLogin, sDeviceManager);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sDeviceManager);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleGetGroupsWithDeviceManager(iSession, sLogin, sDeviceManager);
        }
    }
    
    /**
     * Code 78: login id, password and a long timestamp. It extends ServerSignal directly, so
     * isLoginSignal is false even though it carries credentials.
     */
    public static class CheckUserCredentials extends ServerSignal {

        private String sLoginID;
        private String sPassword;
        private long iTimestamp;
    
        public CheckUserCredentials(int iSession, String sLogin, String sLoginID, String sPassword, long iTimestamp) {
            super(78, iSession, sLogin);
            this.sLoginID = sLoginID;
            this.sPassword = sPassword;
            this.iTimestamp = iTimestamp;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sLoginID = s.readUTF();
            String sPassword = s.readUTF();
            long iTimestamp = s.readLong();
            return new CheckUserCredentials(iSession, sLogin, sLoginID, sPassword, iTimestamp);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sLoginID);
            s.writeUTF(sPassword);
            s.writeLong(iTimestamp);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleCheckUserCredentials(iSession, sLogin, sLoginID, sPassword, iTimestamp);
        }
    }

    /**
     * Code 79: the three CheckUserCredentials fields followed by an application name and a file
     * name.
     */
    public static class CheckAdminCredentials extends ServerSignal {

        private String sLoginID;
        private String sPassword;
        private long iTimestamp;
		private String sAppName;
		private String sFileName;

        public CheckAdminCredentials(
			int iSession, String sLogin,
			String sLoginID, String sPassword, long iTimestamp,
			String sAppName, String sFileName)
		{
            super(79, iSession, sLogin);
            this.sLoginID = sLoginID;
            this.sPassword = sPassword;
            this.iTimestamp = iTimestamp;
			this.sAppName = sAppName;
			this.sFileName = sFileName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sLoginID = s.readUTF();
            String sPassword = s.readUTF();
            long iTimestamp = s.readLong();
			String sAppName = s.readUTF();
			String sFileName = s.readUTF();
            return new CheckAdminCredentials(iSession, sLogin, sLoginID, sPassword, iTimestamp, sAppName, sFileName);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sLoginID);
            s.writeUTF(sPassword);
            s.writeLong(iTimestamp);
			s.writeUTF(sAppName);
			s.writeUTF(sFileName);
        }

        public void dispatch(ServerStream cs) {
            cs.handleCheckAdminCredentials(iSession, sLogin, sLoginID, sPassword, iTimestamp,
				sAppName, sFileName);
        }
    }
    
    /**
     * Code 80: a group name followed by the full member set.
     */
    public static class UpdateMembers extends ServerSignal {

        private String sGroupName;
        private StringSet ssMemberNames;
    
        public UpdateMembers(int iSession, String sLogin, String sGroupName, StringSet ssMemberNames) {
            super(80, iSession, sLogin);
            this.sGroupName = sGroupName;
            this.ssMemberNames = ssMemberNames;
        }
    
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sGroupName = s.readUTF();
            StringSet ssMemberNames = StringSet.read(s);
            return new UpdateMembers(iSession, sLogin, sGroupName, ssMemberNames);
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s); 
            s.writeUTF(sGroupName);
            ssMemberNames.write(s);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleUpdateMembers(iSession, sLogin, sGroupName, ssMemberNames);
        }
    }
    

	//--------------------------------------------------------------------
	//  To client control streams.
	//--------------------------------------------------------------------
	//
	protected static class ClientSignal extends ControlSignal
	{
		/**
		 * Each code must equal its position in saNames; read switches on the same constants.
		 */
		protected static final int siSetSessionNo = 0;
		protected static final int siStateChange = 1;
		protected static final int siSetClusterMode = 2;
		protected static final int siSetMasterHostName = 3;
		protected static final int siAck = 4;
		protected static final int siDisplayLevelChange = 5;
		protected static final int siDisplayErrorMessage = 6;
		protected static final int siSetSessionNoEx = 7;
		protected static final int siSetProtocol = 8;
		
		private static final String[] saNames =
		{
			"SetSessionNo",
			"StateChange",
			"SetClusterMode",
			"SetMasterHostName",
			"Ack",
			"DisplayLevelChange",
			"DisplayErrorMessage",
			"SetSessionNoEx",
			"SetProtocol",
		};
			
		/**
		 * The two-argument form uses type 2, csClient. ConsoleSignal, ClusterSignal and
		 * ControlPanelSignal use the three-argument form with 3, 5 and 4, so ControlSignal.read
		 * routes their signals to their own family tables.
		 */
		protected ClientSignal( int iCode, int iSession )
		{
			this( 2, iCode, iSession );
		}
		
		protected ClientSignal( int iType, int iCode, int iSession )
		{
			super( iType, iCode, iSession );
		}
		
		public String getName()
		{
			Debug.assertx( 0 <= iCode && iCode < saNames.length );
			return saNames[iCode];
		}

		/**
		 * Client signals carry no login string, so the payload starts right after the header, and
		 * each subclass read takes only the stream and the session.
		 */
		public static Signal read( ProtocolDataInputStream s, int iCode, int iSession ) throws IOException
		{
			switch( iCode )
			{
			case siSetSessionNo:          return SetSessionNo.read( s, iSession );
			case siStateChange:           return StateChange.read( s, iSession );
			case siSetClusterMode:        return SetClusterMode.read( s, iSession );
			case siSetMasterHostName:     return SetMasterHostName.read( s, iSession );
			case siAck:                   return Ack.read( s, iSession );
			case siDisplayLevelChange:    return DisplayLevelChange.read( s, iSession );
			case siDisplayErrorMessage:   return DisplayErrorMessage.read( s, iSession );
			case siSetSessionNoEx:        return SetSessionNoEx.read( s, iSession );
			case siSetProtocol:           return SetProtocol.read( s, iSession );
			default:
				throw new SignalStream.MalformedSignalException( "Client signal code '" + iCode + "' invalid." );
			}
		}
		
		/**
		 * On a ControllerStream the whole signal goes to handleClientSignal without being
		 * unpacked.
		 */
		public void dispatch( ControllerStream cs )
		{
			cs.handleClientSignal( this );
		}

		/**
		 * The four client stream kinds all go through dispatch(CControlStream), so a client signal
		 * overrides just that one method. ConsoleSignal, ControlPanelSignal and ClusterSignal
		 * override their own stream's overload, so on those streams their signals never take this
		 * path.
		 */
		public void dispatch( ConsoleStream cs )
		{
			dispatch( (CControlStream) cs );
		}

		public void dispatch( LauncherStream cs )
		{
			dispatch( (CControlStream) cs );
		}

		public void dispatch( ControlPanelStream cs )
		{
			dispatch( (CControlStream) cs );
		}

		public void dispatch( ClusterStream cs )
		{
			dispatch( (CControlStream) cs );
		}
		
		/**
		 * Reached when a subclass does not override it, including a console or cluster signal
		 * dispatched to a different kind of client stream.
		 */
		public void dispatch( CControlStream cs )
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * Code 7: state, cluster mode, a long timestamp and then a KVSet, for handleSetSessionNoEx.
	 * The trailing set is the only difference from SetSessionNo.
	 */
	public static class SetSessionNoEx extends ClientSignal
	{
		public SetSessionNoEx( int iSession, int iState, int iClusterMode, long iTimestamp, KVSet kvs )
		{
			super( siSetSessionNoEx, iSession );
			this.iState = iState;
			this.iClusterMode = iClusterMode;
			this.iTimestamp = iTimestamp;
			this.kvs = kvs;
		}
		
		private int iState;
		private int iClusterMode;
		private long iTimestamp;
		private KVSet kvs;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			int iState = s.readInt();
			int iClusterMode = s.readInt();
			long iTimestamp = s.readLong();
			final KVSet kvsPeerStream = KVSet.read(s);
			return new SetSessionNoEx( iSession, iState, iClusterMode, iTimestamp, kvsPeerStream );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeInt( iState );
			s.writeInt( iClusterMode );
			s.writeLong( iTimestamp );
			kvs.write( s );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleSetSessionNoEx( iSession, iState, iClusterMode, iTimestamp, kvs );
		}
	}

	/**
	 * Code 8: one protocol int. The constructor takes the protocol before the session, the reverse
	 * of its siblings.
	 */
	public static class SetProtocol extends ClientSignal
	{
		public SetProtocol( int iProtocol, int iSession )
		{
			super( siSetProtocol, iSession );
			this.iProtocol = iProtocol;
		}
		
		private int iProtocol;

		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			int iProtocol = s.readInt();
			return new SetProtocol( iProtocol, iSession );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeInt( iProtocol );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleSetProtocol( iProtocol );
		}
	}

	/**
	 * Code 0: state, cluster mode and a long timestamp. The two ints come back in write's order.
	 */
	public static class SetSessionNo extends ClientSignal
	{
		public SetSessionNo( int iSession, int iState, int iClusterMode, long iTimestamp )
		{
			super( siSetSessionNo, iSession );
			this.iState = iState;
			this.iClusterMode = iClusterMode;
			this.iTimestamp = iTimestamp;
		}
		
		private int iState;
		private int iClusterMode;
		private long iTimestamp;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			int iState = s.readInt();
			int iClusterMode = s.readInt();
			long iTimestamp = s.readLong();
			return new SetSessionNo( iSession, iState, iClusterMode, iTimestamp );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeInt( iState );
			s.writeInt( iClusterMode );
			s.writeLong( iTimestamp );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleSetSessionNo( iSession, iState, iClusterMode, iTimestamp );
		}
	}

	/**
	 * Code 5: a display level int.
	 */
	public static class DisplayLevelChange extends ClientSignal
	{
		public DisplayLevelChange( int iSession, int iDisplayLevel )
		{
			super( siDisplayLevelChange, iSession );
			this.iDisplayLevel = iDisplayLevel;
		}
		
		private int iDisplayLevel;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			int iDisplayLevel = s.readInt();
			return new DisplayLevelChange( iSession, iDisplayLevel );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeInt( iDisplayLevel );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleDisplayLevelChange( iDisplayLevel );
		}
	}

	/**
	 * Code 6: the error string.
	 */
	public static class DisplayErrorMessage extends ClientSignal
	{
		public DisplayErrorMessage( int iSession, String sError )
		{
			super( siDisplayErrorMessage, iSession );
			this.sError = sError;
		}
		
		private String sError;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			String sError = s.readUTF();
			return new DisplayErrorMessage( iSession, sError );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeUTF( sError );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleDisplayErrorMessage( sError );
		}
	}

	/**
	 * Code 1: a state int.
	 */
	public static class StateChange extends ClientSignal
	{
		public StateChange( int iSession, int iState )
		{
			super( siStateChange, iSession );
			this.iState = iState;
		}
		
		private int iState;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			int iState = s.readInt();
			return new StateChange( iSession, iState );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeInt( iState );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleStateChange( iState );
		}
	}

	/**
	 * Code 2: a cluster mode int.
	 */
	public static class SetClusterMode extends ClientSignal
	{
		public SetClusterMode( int iSession, int iClusterMode )
		{
			super( siSetClusterMode, iSession );
			this.iClusterMode = iClusterMode;
		}
		
		private int iClusterMode;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			int iClusterMode = s.readInt();
			return new SetClusterMode( iSession, iClusterMode );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeInt( iClusterMode );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleSetClusterMode( iClusterMode );
		}
	}

	/**
	 * Code 3: the master host name.
	 */
	public static class SetMasterHostName extends ClientSignal
	{
		public SetMasterHostName( int iSession, String sMaster )
		{
			super( siSetMasterHostName, iSession );
			this.sMaster = sMaster;
		}
		
		private String sMaster;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			String sMaster = s.readUTF();
			return new SetMasterHostName( iSession, sMaster );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeUTF( sMaster );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleSetMasterHostName( sMaster );
		}
	}

	/**
	 * Code 4: a result code int followed by a message. bLoggable is local only: it is never
	 * written, and read always rebuilds with true.
	 */
	public static class Ack extends ClientSignal
	{
		/**
		 * The short form sends an empty message and stays loggable.
		 */
		public Ack( int iSession, int iResultCode )
		{
			this( iSession, iResultCode, "", true );
		}

		public Ack( int iSession, int iResultCode, String sMessage, boolean bLoggable )
		{
			super( siAck, iSession );
			this.iResultCode = iResultCode;
			this.sMessage = sMessage;
			this.bLoggable = bLoggable;
		}
		
		public boolean isLoggable()
		{
			return bLoggable;
		}
		
		private int iResultCode;
		private String sMessage;
		private boolean bLoggable;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			int iResultCode = s.readInt();
			String sMessage = s.readUTF();
			return new Ack( iSession, iResultCode, sMessage, true );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			s.writeInt( iResultCode );
			s.writeUTF( sMessage );
		}
		
		public void dispatch( CControlStream cs )
		{
			cs.handleAck( iResultCode, sMessage );
		}
	}

	//--------------------------------------------------------------------
	//  To console control streams.
	//--------------------------------------------------------------------
	//
	protected static class ConsoleSignal extends ClientSignal
	{
		/**
		 * Codes match positions in saNames. Codes 55 to 58 are named "DEPRECATED" and have no read
		 * case, so they are rejected as malformed.
		 */
		protected static final int siSetEntityData = 0;
		protected static final int siSetSystemInfo = 1;
		protected static final int siSetNameInfo = 2;
		protected static final int siSetBadgeStatusSet = 3;
		protected static final int siSetLicenseInfo = 4;
		protected static final int siSetBackupFileInfo = 5;
		protected static final int siReportStatus = 6;
		protected static final int siSetGroupsWithManager = 7;
		protected static final int siSetGroupsWithMember = 8;
		protected static final int siSetPermissions = 9;
		protected static final int siSetChatRoomUsers = 10;
		protected static final int siSetExpandedUsers = 11;
		protected static final int siUpdateNameInfo = 12;
		protected static final int siSetFreqDeptInfoSet = 13;
		protected static final int siSetDepartments = 14;
		protected static final int siSetCostCenters = 15;
		protected static final int siSetLocaleInfo = 16;
		protected static final int siSetPersonaInfo = 17;
		protected static final int siSetRingTones = 18;
		protected static final int siSetVersionInfo = 19;
		protected static final int siSetGroupStatusOverview = 20;
		protected static final int siSetGroupStatus = 21;
		protected static final int siSetUserPermissions = 22;
		protected static final int siSetClusterStatusAll = 23;
		protected static final int siSetMembers = 24;
		protected static final int siSetWarnings = 25;
		protected static final int siSetCountNames = 26;
		protected static final int siSetReportLogFileInfo = 27;
		protected static final int siSetPBXSite = 28;		
		protected static final int siSetFileChunk = 29;
		protected static final int siSetDeviceNames = 30;
		protected static final int siSetVSet = 31;
		protected static final int siSetTelStatusSet = 32;
		protected static final int siSetBadgeStatus = 33;
		protected static final int siSetGroupsWithDeviceManager = 34;
		protected static final int siSetSubgroups = 35;
		protected static final int siSetUserWithIPAddr = 36;
		protected static final int siSetListener = 37;
		protected static final int siSetTextMessages = 38;
		protected static final int siSetTextMessageResponses = 39;
		protected static final int siNotifyConnectedAndLoggedIn = 40;
		protected static final int siNotifyConnectedAndLoggedOut = 41;
		protected static final int siNotifyDisconnected = 42;
		protected static final int siNotifyLogin = 43;
		protected static final int siNotifyIncomingTextMessage = 44;
		protected static final int siNotifyDeleteTextMessage = 45;
		protected static final int siNotifyChangeTextMessageStatus = 46;
		protected static final int siNotifyChangeCountNewMessages = 47;
		protected static final int siNotifySRTResult = 48;
		protected static final int siSetCallCounts = 49;
		protected static final int siSetAlertResultSet = 50;
		protected static final int siNotifyAlertAck = 51;
		protected static final int siNotifyAlertResponse = 52;
		protected static final int siSendPage = 53;
		protected static final int siCheckPageable = 54;
		protected static final int siReserved55 = 55;
		protected static final int siReserved56 = 56;
		protected static final int siReserved57 = 57;
		protected static final int siReserved58 = 58;
		protected static final int siSetStartTime = 59;
		protected static final int siSetClientConfigKey = 60;
		protected static final int siSetClientConfigUser = 61;
		protected static final int siSetVCGIPAddrs = 62;
		protected static final int siSetADAuthenticatedUserID = 63;
		protected static final int siSetADConnectionStatusList = 64;
		protected static final int siNotifyEvent = 65;
		protected static final int siSetVMessageSet = 66;
		protected static final int siSetVCGIPAddrsBySite = 67;
		protected static final int siSetGatewayIP = 68;
		protected static final int siSetEntityNamesWithGenericIdentifier = 69;
		protected static final int siSetRecentCallInfoForUsers = 70;
		protected static final int siSetRecentVMInfoForUsers = 71;
		/**
		 * Last code. saNames holds 73 names for 0..72, and the classes below pass these values as
		 * literals, for example SetSpeechPacks passes 72.
		 */
		protected static final int siSetSpeechPacks = 72;

		private static final String[] saNames =
		{
			"SetEntityData",
			"SetSystemInfo",
			"SetNameInfo",
			"SetBadgeStatusSet",
			"SetLicenseInfo",
			"SetBackupFileInfo",
			"ReportStatus",
			"SetGroupsWithManager",
			"SetGroupsWithMember",
			"SetPermissions",
			"SetChatRoomUsers",
			"SetExpandedUsers",
			"UpdateNameInfo",
			"SetFreqDeptInfoSet",
			"SetDepartments",
			"SetCostCenters",
			"SetLocaleInfo",
			"SetPersonaInfo",
			"SetRingTones",
			"SetVersionInfo",
			"SetGroupStatusOverview",
			"SetGroupStatus",
			"SetUserPermissions",
			"SetClusterStatusAll",
			"SetMembers",
			"SetWarnings",
			"SetCountNames",
			"SetReportLogFileInfo",
			"SetPBXSite",
			"SetFileChunk",
			"SetDeviceNames",
			"SetVSet",
			"SetTelStatusSet",
			"SetBadgeStatus",
			"SetGroupsWithDeviceManager",
			"SetSubgroups",
			"SetUserWithIPAddr",
			"SetListener",
			"SetTextMessages",
			"SetTextMessageResponses",
			"NotifyConnectedAndLoggedIn",
			"NotifyConnectedAndLoggedOut",
			"NotifyDisconnected",
			"NotifyLogin",
			"NotifyIncomingTextMessage",
			"NotifyDeleteTextMessage",
			"NotifyChangeTextMesageStatus",
			"NotifyChangeCountNewMessages",
			"NotifySRTResult",
			"SetCallCounts",
			"SetAlertResultSet",
			"NotifyAlertAck",
			"NotifyAlertResponse",
			"SendPage",
			"CheckPageable",
			"DEPRECATED",
			"DEPRECATED",
			"DEPRECATED",
			"DEPRECATED",
			"SetStartTime",
			"SetClientConfigKey",
			"SetClientConfigUser",
			"SetVCGIPAddrs",
			"SetADAuthenticatedUserID",
			"SetADConnectionStatusList",
			"NotifyEvent",
			"SetVMessageSet",
			"SetVCGIPAddrsBySite",
			"SetGatewayIP",
			"SetEntityNamesWithGenericIdentifier",
			"SetRecentCallInfoForUsers",
			"SetRecentVMInfoForUsers",
			"SetSpeechPacks",
		};
			
		/**
		 * Type 3, csConsole, routes these signals through ConsoleSignal.read.
		 */
		protected ConsoleSignal( int iCode, int iSession )
		{
			super( 3, iCode, iSession );
		}
		
		public String getName()
		{
			Debug.assertx( 0 <= iCode && iCode < saNames.length );
			return saNames[iCode];
		}

		public static Signal read( ProtocolDataInputStream s, int iCode, int iSession ) throws IOException
		{
			Signal signal;

			try
			{			
				// Every case assigns the result and breaks, and the default throws, so signal is
				// always set when the switch completes normally.
				switch( iCode )
				{
				case siSetEntityData:                   { signal = SetEntityData.read( s, iSession ); break; }
				case siSetSystemInfo:                   { signal = SetSystemInfo.read( s, iSession ); break; }
				case siSetNameInfo:                     { signal = SetNameInfo.read( s, iSession ); break; }
				case siSetBadgeStatusSet:               { signal = SetBadgeStatusSet.read( s, iSession ); break; }
				case siSetLicenseInfo:                  { signal = SetLicenseInfo.read( s, iSession ); break; }
				case siSetBackupFileInfo:               { signal = SetBackupFileInfo.read( s, iSession ); break; }
				case siReportStatus:                    { signal = ReportStatus.read( s, iSession ); break; }
				case siSetGroupsWithManager:            { signal = SetGroupsWithManager.read( s, iSession ); break; }
				case siSetGroupsWithMember:             { signal = SetGroupsWithMember.read( s, iSession ); break; }
				case siSetPermissions:                  { signal = SetPermissions.read( s, iSession ); break; }
				case siSetChatRoomUsers:                { signal = SetChatRoomUsers.read( s, iSession ); break; }
				case siSetExpandedUsers:                { signal = SetExpandedUsers.read( s, iSession ); break; }
				case siUpdateNameInfo:                  { signal = UpdateNameInfo.read( s, iSession ); break; }
				case siSetFreqDeptInfoSet:              { signal = SetFreqDeptInfoSet.read( s, iSession ); break; }
				case siSetDepartments:                  { signal = SetDepartments.read( s, iSession ); break; }
				case siSetCostCenters:                  { signal = SetCostCenters.read( s, iSession ); break; }
				case siSetLocaleInfo:                   { signal = SetLocaleInfo.read( s, iSession ); break; }
				case siSetPersonaInfo:                  { signal = SetPersonaInfo.read( s, iSession ); break; }
				case siSetRingTones:                    { signal = SetRingTones.read( s, iSession ); break; }
				case siSetVersionInfo:                  { signal = SetVersionInfo.read( s, iSession ); break; }
				case siSetGroupStatusOverview:          { signal = SetGroupStatusOverview.read( s, iSession ); break; }
				case siSetGroupStatus:                  { signal = SetGroupStatus.read( s, iSession ); break; }
				case siSetUserPermissions:              { signal = SetUserPermissions.read( s, iSession ); break; }
				case siSetClusterStatusAll:             { signal = SetClusterStatusAll.read( s, iSession ); break; }
				case siSetMembers:                      { signal = SetMembers.read( s, iSession ); break; }
				case siSetWarnings:                     { signal = SetWarnings.read( s, iSession ); break; }
				case siSetCountNames:                   { signal = SetCountNames.read( s, iSession ); break; }
				case siSetReportLogFileInfo:            { signal = SetReportLogFileInfo.read( s, iSession ); break; }
				case siSetPBXSite:                      { signal = SetPBXSite.read( s, iSession ); break; }
				case siSetFileChunk:                    { signal = SetFileChunk.read( s, iSession ); break; }
				case siSetDeviceNames:                  { signal = SetDeviceNames.read( s, iSession ); break; }
				case siSetVSet:                         { signal = SetVSet.read( s, iSession ); break; }
				case siSetTelStatusSet:                 { signal = SetTelStatusSet.read( s, iSession ); break; }
				case siSetBadgeStatus:                  { signal = SetBadgeStatus.read( s, iSession ); break; }
				case siSetGroupsWithDeviceManager:      { signal = SetGroupsWithDeviceManager.read( s, iSession ); break; }
				case siSetSubgroups:                    { signal = SetSubgroups.read( s, iSession ); break; }
				case siSetUserWithIPAddr:               { signal = SetUserWithIPAddr.read( s, iSession ); break; }
				case siSetListener:                     { signal = SetListener.read( s, iSession ); break; }
				case siSetTextMessages:                 { signal = SetTextMessages.read( s, iSession ); break; }
				case siSetTextMessageResponses:         { signal = SetTextMessageResponses.read( s, iSession ); break; }
				case siNotifyConnectedAndLoggedIn:      { signal = NotifyConnectedAndLoggedIn.read( s, iSession ); break; }
				case siNotifyConnectedAndLoggedOut:     { signal = NotifyConnectedAndLoggedOut.read( s, iSession ); break; }
				case siNotifyDisconnected:              { signal = NotifyDisconnected.read( s, iSession ); break; }
				case siNotifyLogin:                     { signal = NotifyLogin.read( s, iSession ); break; }
				case siNotifyIncomingTextMessage:       { signal = NotifyIncomingTextMessage.read( s, iSession ); break; }
				case siNotifyDeleteTextMessage:         { signal = NotifyDeleteTextMessage.read( s, iSession ); break; }
				case siNotifyChangeTextMessageStatus:   { signal = NotifyChangeTextMessageStatus.read( s, iSession ); break; }
				case siNotifyChangeCountNewMessages:    { signal = NotifyChangeCountNewMessages.read( s, iSession ); break; }
				case siNotifySRTResult:                 { signal = NotifySRTResult.read( s, iSession ); break; }
				case siSetCallCounts:                   { signal = SetCallCounts.read( s, iSession ); break; }
				case siSetAlertResultSet:               { signal = SetAlertResultSet.read( s, iSession ); break; }
				case siNotifyAlertAck:                  { signal = NotifyAlertAck.read( s, iSession ); break; }
				case siNotifyAlertResponse:             { signal = NotifyAlertResponse.read( s, iSession ); break; }
				case siSendPage:                        { signal = SendPage.read( s, iSession ); break; }
				case siCheckPageable:                   { signal = CheckPageable.read( s, iSession ); break; }
				case siSetStartTime:                    { signal = SetStartTime.read( s, iSession ); break; }
				case siSetClientConfigKey:              { signal = SetClientConfigKey.read( s, iSession ); break; }
				case siSetClientConfigUser:             { signal = SetClientConfigUser.read( s, iSession ); break; }
				case siSetVCGIPAddrs:                   { signal = SetVCGIPAddrs.read( s, iSession ); break; }
				case siSetADAuthenticatedUserID:        { signal = SetADAuthenticatedUserID.read( s, iSession ); break; }
				case siSetADConnectionStatusList:       { signal = SetADConnectionStatusList.read( s, iSession ); break; }
				case siNotifyEvent:                     { signal = NotifyEvent.read( s, iSession ); break; }
				case siSetVMessageSet:                  { signal = SetVMessageSet.read( s, iSession ); break; }
				case siSetVCGIPAddrsBySite:             { signal = SetVCGIPAddrsBySite.read( s, iSession ); break; }
				case siSetGatewayIP:                    { signal = SetGatewayIP.read( s, iSession ); break; }
				case siSetEntityNamesWithGenericIdentifier: { signal = SetEntityNamesWithGenericIdentifier.read( s, iSession ); break; }
				case siSetRecentCallInfoForUsers:      { signal = SetRecentCallInfoForUsers.read( s, iSession ); break; }
				case siSetRecentVMInfoForUsers:        { signal = SetRecentVMInfoForUsers.read( s, iSession ); break; }
				case siSetSpeechPacks:                  { signal = SetSpeechPacks.read( s, iSession ); break; }
				default:
					throw new SignalStream.MalformedSignalException( "Console signal code '" + iCode + "' invalid." );
				}
			}
			catch( IOException ioe )
			{
				// Rethrows unchanged; the catch adds no handling beyond what a missing catch would
				// give.
				throw ioe;
			}
			
			return signal;
		}
		
		/**
		 * Overrides ClientSignal's routing, so a console signal on a ConsoleStream is handled only
		 * by its subclass override.
		 */
		public void dispatch( ConsoleStream cs )
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * Code 0: one EntityData.
	 */
	public static class SetEntityData extends ConsoleSignal
	{
		public SetEntityData( int iSession, EntityData ed )
		{
			super( siSetEntityData, iSession );
			this.ed = ed;
		}
		
		private EntityData ed;
		
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			EntityData ed = EntityData.read( s );
			return new SetEntityData( iSession, ed );
		}
		
		public void write( ProtocolDataOutputStream s ) throws IOException
		{
			super.write( s );
			ed.write( s );
		}
		
		public void dispatch( ConsoleStream cs )
		{
			cs.handleSetEntityData( ed );
		}
	}


	//
	// All the objects that can be read from a console stream
	//
	// 1
	public static class SetSystemInfo extends ConsoleSignal {
		/**
		 * Code 1: one SystemInfo in its own layout.
		 */
		private SystemInfo si;
		public SetSystemInfo(int iSession, SystemInfo si) {
			super(1/*SET_SYSTEM_INFO*/, iSession);
			this.si = si;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			SystemInfo si = SystemInfo.read(s);
			return new SetSystemInfo(iSession, si);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			si.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetSystemInfo(si);
		}
	}
	// 3
	public static class SetBadgeStatusSet extends ConsoleSignal {
		/**
		 * Code 3: one BadgeStatusSet.
		 */
		private BadgeStatusSet bss;
		public SetBadgeStatusSet(int iSession, BadgeStatusSet bss) {
			super(3/*SET_BADGE_STATUS_SET*/, iSession);
			this.bss = bss;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			BadgeStatusSet bss = BadgeStatusSet.read(s);
			return new SetBadgeStatusSet(iSession, bss);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			bss.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetBadgeStatusSet(bss);
		}
	}
	
	// 70
	public static class SetRecentCallInfoForUsers extends ConsoleSignal {
		/**
		 * Code 70: one RecentCallInfoForUsers, passed to handleRecentCallInfoForUsers.
		 */
		private RecentCallInfoForUsers rcs;
		public SetRecentCallInfoForUsers(int iSession, RecentCallInfoForUsers rcs) {
			super(70/*SET_RECENT_CALL_INFO_FOR_USERS*/, iSession);
			this.rcs = rcs;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			RecentCallInfoForUsers rcs = RecentCallInfoForUsers.read(s);
			return new SetRecentCallInfoForUsers(iSession,rcs);
		}
		
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			rcs.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleRecentCallInfoForUsers(rcs);
		}
	}
	// 71
	public static class SetRecentVMInfoForUsers extends ConsoleSignal {
		/**
		 * Code 71: one VMessageSetForUsers.
		 */
		private  VMessageSetForUsers vmi;
		public SetRecentVMInfoForUsers(int iSession, VMessageSetForUsers vmi) {
			super(71/*SET_RECENT_VOICE_MESSAGE_INFO_FOR_USERS*/, iSession);
			this.vmi = vmi;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			VMessageSetForUsers vmi = VMessageSetForUsers.read(s);
			return new SetRecentVMInfoForUsers(iSession,vmi);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			vmi.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleRecentVMInfoForUsers(vmi);
		}
	}
	// 4
	public static class SetLicenseInfo extends ConsoleSignal {
		/**
		 * Code 4: one LicenseInfo.
		 */
		private LicenseInfo li;
		public SetLicenseInfo(int iSession, LicenseInfo li) {
			super(4/*SET_LICENSE_INFO*/, iSession);
			this.li = li;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			LicenseInfo li = LicenseInfo.read(s);
			return new SetLicenseInfo(iSession, li);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			li.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetLicenseInfo(li);
		}
	}
	// 5
	public static class SetBackupFileInfo extends ConsoleSignal {
		/**
		 * Code 5: a FileInfoSet.
		 */
		private FileInfoSet fis;
		public SetBackupFileInfo(int iSession, FileInfoSet fis) {
			super(5/*SET_BACKUP_FILE_INFO*/, iSession);
			this.fis = fis;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			FileInfoSet fis = FileInfoSet.read(s);
			return new SetBackupFileInfo(iSession, fis);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			fis.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetBackupFileInfo(fis);
		}
	}
	
	// 72
	public static class SetSpeechPacks extends ConsoleSignal {
		/**
		 * Code 72: a StringSet of speech packs.
		 */
		private StringSet ssp;
		public SetSpeechPacks(int iSession, StringSet ssp) {
			super(72/*SET_SPEECH_PACKS*/, iSession);
			this.ssp = ssp;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssPacks = StringSet.read(s);
			return new SetSpeechPacks(iSession, ssPacks);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssp.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetSpeechPacks(ssp);
		}
	}
	// 6
	public static class ReportStatus extends ConsoleSignal {
		/**
		 * Code 6: title, status int, status text, percent done and error text, in that order.
		 */
		private String sTitle;
		private int iStatus;
		private String sStatus;
		private int iPercentDone;
		private String sError;
		public ReportStatus(int iSession, String sTitle, int iStatus, String sStatus, int iPercentDone, String sError) {
			super(6/*REPORT_STATUS*/, iSession);
			this.sTitle = sTitle;
			this.iStatus = iStatus;
			this.sStatus = sStatus;
			this.iPercentDone = iPercentDone;
			this.sError = sError;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			// Strings and ints alternate, so a misordered read would fail on type rather than swap
			// values silently, except that both strings at the ends could still be exchanged.
			String sTitle = s.readUTF();
			int iStatus = s.readInt();
			String sStatus = s.readUTF();
			int iPercentDone = s.readInt();
			String sError = s.readUTF();
			return new ReportStatus(iSession, sTitle, iStatus, sStatus, iPercentDone, sError);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			s.writeUTF(sTitle);
			s.writeInt(iStatus);
			s.writeUTF(sStatus);
			s.writeInt(iPercentDone);
			s.writeUTF(sError);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleReportStatus(sTitle, iStatus, sStatus, iPercentDone, sError);
		}
	}
	// 7
	public static class SetGroupsWithManager extends ConsoleSignal {
		/**
		 * Code 7: a StringSet of groups.
		 */
		private StringSet ssGroups;
		public SetGroupsWithManager(int iSession, StringSet ssGroups) {
			super(7/*SET_GROUPS_WITH_MANAGER*/, iSession);
			this.ssGroups = ssGroups;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssGroups = StringSet.read(s);
			return new SetGroupsWithManager(iSession, ssGroups);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssGroups.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetGroupsWithManager(ssGroups);
		}
	}
	// 35
	public static class SetSubgroups extends ConsoleSignal {
		/**
		 * Code 35: a StringSet of groups.
		 */
		private StringSet ssGroups;
		public SetSubgroups(int iSession, StringSet ssGroups) {
			super(35/*SET_SUBGROUPS*/, iSession);
			this.ssGroups = ssGroups;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssGroups = StringSet.read(s);
			return new SetSubgroups(iSession, ssGroups);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssGroups.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetSubgroups(ssGroups);
		}
	}	
	// 8
	public static class SetGroupsWithMember extends ConsoleSignal {
		/**
		 * Code 8: a StringSet of groups.
		 */
		private StringSet ssGroups;
		public SetGroupsWithMember(int iSession, StringSet ssGroups) {
			super(8/*SET_GROUPS_WITH_MEMBER*/, iSession);
			this.ssGroups = ssGroups;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssGroups = StringSet.read(s);
			return new SetGroupsWithMember(iSession, ssGroups);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssGroups.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetGroupsWithMember(ssGroups);
		}
	}
	// 69
		public static class SetEntityNamesWithGenericIdentifier extends ConsoleSignal {
			/**
			 * Code 69: a count followed by that many key/value string pairs. LinkedHashMap keeps
			 * insertion order, so entries are written back out in the order they were added.
			 */
			LinkedHashMap<String, String> lhmNameIdentifier;
			public SetEntityNamesWithGenericIdentifier(int iSession, LinkedHashMap<String, String> lhmNameIdentifier) {
				super(69/*SET_ENTITY_NAMES_WITH_GENERIC_IDENTIFIER*/, iSession);
				this.lhmNameIdentifier = lhmNameIdentifier;
			}
			public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
				LinkedHashMap<String, String> mIdentifiers = new LinkedHashMap<String, String>();
				// A zero or negative count leaves the map empty. A repeated key overwrites the
				// earlier value, so the map may hold fewer entries than the count; for example,
				// count 3 with keys a, b, a keeps two entries, with a holding the last value.
				int cCount = s.readInt();
				for(int i=0;i<cCount;i++){
					String sKey=s.readUTF();
					String sValue=s.readUTF();
					mIdentifiers.put(sKey,sValue);
				}
				return new SetEntityNamesWithGenericIdentifier(iSession, mIdentifiers);
			}
			public void write(ProtocolDataOutputStream s) throws IOException {
				super.write(s);
				// Writes the size and then the pairs in key-set order. A null value goes out as
				// "", so it reads back as an empty string, not null.
				s.writeInt(lhmNameIdentifier.size());
				for(String sIdentifier: lhmNameIdentifier.keySet()){
					s.writeUTF(sIdentifier);
					s.writeUTF(lhmNameIdentifier.get(sIdentifier)==null?"":lhmNameIdentifier.get(sIdentifier));
				}
			}
			public void dispatch(ConsoleStream cs) {
				cs.handleSetEntityNamesWithGenericIdentifierr(lhmNameIdentifier);
			}
		}
	// 9
	public static class SetPermissions extends ConsoleSignal {
		/**
		 * Code 9: permissions as a long.
		 */
		private long iPermissions;
		public SetPermissions(int iSession, long iPermissions) {
			super(9/*SET_PERMISSIONS*/, iSession);
			this.iPermissions = iPermissions;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			long iPermissions = s.readLong();
			return new SetPermissions(iSession, iPermissions);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			s.writeLong(iPermissions);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetPermissions(iPermissions);
		}
	}
	// 10
	public static class SetChatRoomUsers extends ConsoleSignal {
		/**
		 * Code 10: a StringSet of users.
		 */
		private StringSet ssUsers;
		public SetChatRoomUsers(int iSession, StringSet ssUsers) {
			super(10/*SET_CHAT_ROOM_USERS*/, iSession);
			this.ssUsers = ssUsers;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssUsers = StringSet.read(s);
			return new SetChatRoomUsers(iSession, ssUsers);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssUsers.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetChatRoomUsers(ssUsers);
		}
	}
	// 11
	public static class SetExpandedUsers extends ConsoleSignal {
		/**
		 * Code 11: a StringSet of users.
		 */
		private StringSet ssUsers;
		public SetExpandedUsers(int iSession, StringSet ssUsers) {
			super(11/*SET_EXPANDED_USERS*/, iSession);
			this.ssUsers = ssUsers;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssUsers = StringSet.read(s);
			return new SetExpandedUsers(iSession, ssUsers);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssUsers.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetExpandedUsers(ssUsers);
		}
	}
	// 12
	public static class UpdateNameInfo extends ConsoleSignal {
		/**
		 * Code 12: a delta set then a count. It reports itself as not loggable, and toString gives
		 * the count and the set size, for example "UpdateNameInfo cDeltas=5 #nids=2".
		 */
		private NameInfoDeltaSet nids;
		private int cDeltas;
		public UpdateNameInfo(int iSession, NameInfoDeltaSet nids, int cDeltas) {
			super(12/*UPDATE_NAME_INFO*/, iSession);
			this.nids = nids;
			this.cDeltas = cDeltas;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			NameInfoDeltaSet nids = NameInfoDeltaSet.read(s);
			int cDeltas = s.readInt();
			return new UpdateNameInfo(iSession, nids, cDeltas);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			nids.write(s);
			s.writeInt(cDeltas);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleUpdateNameInfo(nids, cDeltas);
		}
		public boolean isLoggable() {
			return false;
		}
		@Override
		public String toString() {
			return super.toString()+" cDeltas="+cDeltas+" #nids="+nids.size();
		}
	}
	// 13
	public static class SetFreqDeptInfoSet extends ConsoleSignal {
		/**
		 * Code 13: one FreqDeptInfoSet.
		 */
		private FreqDeptInfoSet fdis;
		public SetFreqDeptInfoSet(int iSession, FreqDeptInfoSet fdis) {
			super(13/*SET_FREQ_DEPT_INFO_SET*/, iSession);
			this.fdis = fdis;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			FreqDeptInfoSet fdis = FreqDeptInfoSet.read(s);
			return new SetFreqDeptInfoSet(iSession, fdis);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			fdis.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetFreqDeptInfoSet(fdis);
		}
	}
	// 14
	public static class SetDepartments extends ConsoleSignal {
		/**
		 * Code 14: a StringSet of departments.
		 */
		private StringSet ssDepartments;
		public SetDepartments(int iSession, StringSet ssDepartments) {
			super(14/*SET_DEPARTMENTS*/, iSession);
			this.ssDepartments = ssDepartments;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssDepartments = StringSet.read(s);
			return new SetDepartments(iSession, ssDepartments);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssDepartments.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetDepartments(ssDepartments);
		}
	}

	// 15
	public static class SetCostCenters extends ConsoleSignal {
		/**
		 * Code 15: a StringSet of cost centers.
		 */
		private StringSet ssCostCenters;
		public SetCostCenters(int iSession, StringSet ssCostCenters) {
			super(15/*SET_COST_CENTERS*/, iSession);
			this.ssCostCenters = ssCostCenters;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssCostCenters = StringSet.read(s);
			return new SetCostCenters(iSession, ssCostCenters);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssCostCenters.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetCostCenters(ssCostCenters);
		}
	}
	
	
	// 16
	public static class SetLocaleInfo extends ConsoleSignal {
		/**
		 * Code 16: one LocaleInfoSet.
		 */
		private LocaleInfoSet lis;
		public SetLocaleInfo(int iSession, LocaleInfoSet lis) {
			super(16/*SET_LOCALE_INFO*/, iSession);
			this.lis = lis;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			LocaleInfoSet lis = LocaleInfoSet.read(s);
			return new SetLocaleInfo(iSession, lis);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			lis.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetLocaleInfo(lis);
		}
	}
	// 17
	public static class SetPersonaInfo extends ConsoleSignal {
		/**
		 * Code 17: one PersonaInfoSet.
		 */
		private PersonaInfoSet pis;
		public SetPersonaInfo(int iSession, PersonaInfoSet pis) {
			super(17/*SET_PERSONA_INFO*/, iSession);
			this.pis = pis;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			PersonaInfoSet pis = PersonaInfoSet.read(s);
			return new SetPersonaInfo(iSession, pis);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			pis.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetPersonaInfo(pis);
		}
	}
	// 18
	public static class SetRingTones extends ConsoleSignal {
		/**
		 * Code 18: a StringSet of ring tones.
		 */
		private StringSet ssRingTones;
		public SetRingTones(int iSession, StringSet ssRingTones) {
			super(18/*SET_RING_TONES*/, iSession);
			this.ssRingTones = ssRingTones;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssRingTones = StringSet.read(s);
			return new SetRingTones(iSession, ssRingTones);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssRingTones.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetRingTones(ssRingTones);
		}
	}
	// 19
	public static class SetVersionInfo extends ConsoleSignal {
		/**
		 * Code 19: one VersionInfo.
		 */
		private VersionInfo vi;
		public SetVersionInfo(int iSession, VersionInfo vi) {
			super(19/*SET_VERSION_INFO*/, iSession);
			this.vi = vi;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			VersionInfo vi = VersionInfo.read(s);
			return new SetVersionInfo(iSession, vi);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			vi.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetVersionInfo(vi);
		}
	}
	
	// 20
	public static class SetGroupStatusOverview extends ConsoleSignal {
		/**
		 * Code 20: a count followed by that many int statuses.
		 */
		private int[] iaStatus;
		public SetGroupStatusOverview(int iSession, int[] iaStatus) {
			super(20/*SET_GROUP_STATUS_OVERVIEW*/, iSession);
			this.iaStatus = iaStatus;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			int c = s.readInt();
			// A negative count is refused before anything is allocated.
			if(c < 0)
				throw new IOException("Invalid status count: " + c);
			// Capacity starts at min(c, 1024) and doubles from i as ints arrive, never beyond c.
			// Example: c = 2500 starts at 1024, grows to 2048 at i = 1024 and to 2500 at i = 2048.
			int[] iaStatus = new int[Math.min(c, 1024)];
			for(int i=0;i<c;i++) {
				if(i == iaStatus.length)
					iaStatus = Arrays.copyOf(iaStatus, (int)Math.min((long)c, 2L*i));
				iaStatus[i] = s.readInt();
			}
			return new SetGroupStatusOverview(iSession, iaStatus);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			// The length goes first, so read knows how many ints follow.
			int c = iaStatus.length;
			s.writeInt(c);
			for(int i=0;i<c;i++)
				s.writeInt(iaStatus[i]);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetGroupStatusOverview(iaStatus);
		}
	}
	// 22
	public static class SetUserPermissions extends ConsoleSignal {
		/**
		 * Code 22: one long value.
		 */
		private long iUserPermissions;
		public SetUserPermissions(int iSession, long iUserPermissions) {
			super(22/*SET_USER_PERMISSIONS*/, iSession);
			this.iUserPermissions = iUserPermissions;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			long iUserPermissions = s.readLong();
			return new SetUserPermissions(iSession, iUserPermissions);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			s.writeLong(iUserPermissions);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetUserPermissions(iUserPermissions);
		}
	}
	// 21
	public static class SetGroupStatus extends ConsoleSignal {
		/**
		 * Code 21: one BadgeStatusSet.
		 */
		private BadgeStatusSet bssGroup;
		public SetGroupStatus(int iSession, BadgeStatusSet bssGroup) {
			super(21/*SET_GROUP_STATUS*/, iSession);
			this.bssGroup = bssGroup;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			BadgeStatusSet bssGroup = BadgeStatusSet.read(s);
			return new SetGroupStatus(iSession, bssGroup);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			bssGroup.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetGroupStatus(bssGroup);
		}
	}
	
	// 23
	public static class SetClusterStatusAll extends ConsoleSignal {
		/**
		 * Code 23: one ClusterStatusSet.
		 */
		private ClusterStatusSet css;
		public SetClusterStatusAll(int iSession, ClusterStatusSet css) {
			super(23/*SET_CLUSTER_STATUS_ALL*/, iSession);
			this.css = css;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			ClusterStatusSet css = ClusterStatusSet.read(s);
			return new SetClusterStatusAll(iSession, css);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			css.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetClusterStatusAll(css);
		}
	}
	// 30
	public static class SetDeviceNames extends ConsoleSignal {
		/**
		 * Code 30: a StringSet of device names.
		 */
		private StringSet ssDevices;
		public SetDeviceNames(int iSession, StringSet ssDevices) {
			super(30/*SET_DEVICE_NAMES*/, iSession);
			this.ssDevices = ssDevices;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			StringSet ssDevices = StringSet.read(s);
			return new SetDeviceNames(iSession, ssDevices);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			ssDevices.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetDeviceNames(ssDevices);
		}
	}
	// 31
	public static class SetVSet extends ConsoleSignal {
		/**
		 * Code 31: a VSet, using readVSet and writeVSet.
		 */
		private VSet vs;
		public SetVSet(int iSession, VSet vs) {
			super(31/*SET_VSET*/, iSession);
			this.vs = vs;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			VSet vs = VSet.readVSet(s);
			return new SetVSet(iSession, vs);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			vs.writeVSet(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetVSet(vs);
		}
	}
	// 32
	public static class SetTelStatusSet extends ConsoleSignal {
		/**
		 * Code 32: one TelStatusSet.
		 */
		private TelStatusSet tss;
		public SetTelStatusSet(int iSession, TelStatusSet tss) {
			super(32/*SET_TEL_STATUS_SET*/, iSession);
			this.tss = tss;
		}
		public static Signal read(ProtocolDataInputStream s, int iSession) throws IOException {
			TelStatusSet tss = TelStatusSet.read(s);
			return new SetTelStatusSet(iSession, tss);
		}
		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			tss.write(s);
		}
		public void dispatch(ConsoleStream cs) {
			cs.handleSetTelStatusSet(tss);
		}
	}


    /**
     * Code 0 of the control-panel family: one log line string, passed to handleServerLogLine.
     */
    public static class ServerLogLineSignal extends ControlPanelSignal
    {
        private String sLogLine;

        public ServerLogLineSignal(int iSession, String sLogLine) {
            super(ControlPanelSignal.siServerLogLineSignal, iSession);
            this.sLogLine = sLogLine;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            String sLogLine = s.readUTF();
            return new ServerLogLineSignal(iSession, sLogLine);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sLogLine);
        }

        public void dispatch(ControlPanelStream cs)
        {
            cs.handleServerLogLine(sLogLine);
        }
    }

    /**
     * Sets table of device manager groups to which the user
     * is allowed to administer
     */
    public static class SetGroupsWithDeviceManager extends ConsoleSignal
    {
        public SetGroupsWithDeviceManager(int iSession, StringSet ssGroups)
        {
            // Code 34: one StringSet of groups.
            super(34, iSession);
            this.ssGroups = ssGroups;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            StringSet ssGroups = StringSet.read(s);
            return new SetGroupsWithDeviceManager(iSession, ssGroups);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            ssGroups.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetGroupsWithDeviceManager(ssGroups);
        }

        private StringSet ssGroups;
    }


    public static class SetMembers extends ConsoleSignal
    {
        public SetMembers(int iSession, StringSet ssMembers)
        {
            // Code 24: one StringSet of members.
            super(24, iSession);
            this.ssMembers = ssMembers;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            StringSet ssMembers = StringSet.read(s);
            return new SetMembers(iSession, ssMembers);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            ssMembers.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetMembers(ssMembers);
        }

        private StringSet ssMembers;
    }

    public static class SetWarnings extends ConsoleSignal
    {
        public SetWarnings(int iSession, WarningSet ws)
        {
            // Code 25: one WarningSet.
            super(25, iSession);
            this.ws = ws;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            WarningSet ws = WarningSet.read(s);
            return new SetWarnings(iSession, ws);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            ws.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetWarnings(ws);
        }

        private WarningSet ws;
    }

    public static class SetCountNames extends ConsoleSignal
    {
        public SetCountNames(int iSession, int cNames)
        {
            // Code 26: a count of names as an int.
            super(26, iSession);
            this.cNames = cNames;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            int cNames = s.readInt();
            return new SetCountNames(iSession, cNames);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(cNames);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetCountNames(cNames);
        }

        private int cNames;
    }

    public static class SetReportLogFileInfo extends ConsoleSignal
    {
        public SetReportLogFileInfo(int iSession, FileInfoSet fisReportLogs)
        {
            // Code 27: a FileInfoSet.
            super(27, iSession);
            this.fisReportLogs = fisReportLogs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            FileInfoSet fisReportLogs = FileInfoSet.read(s);
            return new SetReportLogFileInfo(iSession, fisReportLogs);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            fisReportLogs.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetReportLogFileInfo(fisReportLogs);
        }

        private FileInfoSet fisReportLogs;
    }

    public static class SetPBXSite extends ConsoleSignal
    {
        public SetPBXSite(int iSession, String sPBXSite)
        {
            // Code 28: the site string.
            super(28, iSession);
            this.sPBXSite = sPBXSite;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            String sPBXSite = s.readUTF();
            return new SetPBXSite(iSession, sPBXSite);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sPBXSite);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetPBXSite(sPBXSite);
        }

        private String sPBXSite;
    }

    public static class SetFileChunk extends ConsoleSignal
    {
        public SetFileChunk(int iSession, int nBytes, byte by[])
        {
            // Code 29: nBytes, then an array length and that many bytes. nBytes is sent apart from
            // the array length and is not compared with it.
            super(29, iSession);
            this.nBytes = nBytes;
            this.by = by;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            int nBytes = s.readInt();
            int c = s.readInt();
            // A negative length is malformed; zero gives an empty array.
            if (c < 0)
                throw new SignalStream.MalformedSignalException("File chunk length '" + c + "' invalid.");
            byte by[] = readBytes(s, c);
            return new SetFileChunk(iSession, nBytes, by);
        }

        /**
         * Reads in pieces of at most 8192 bytes into a growing ByteArrayOutputStream, so memory
         * follows the bytes actually received. Example: c = 20000 reads 8192, 8192 and then 3616.
         */
        private static byte[] readBytes(ProtocolDataInputStream s, int c)
            throws IOException
        {
            byte buf[] = new byte[Math.min(c, 8192)];
            ByteArrayOutputStream bos = new ByteArrayOutputStream(buf.length);
            int cLeft = c;
            while (cLeft > 0) {
                int n = Math.min(cLeft, buf.length);
                s.readFully(buf, 0, n);
                bos.write(buf, 0, n);
                cLeft -= n;
            }
            return bos.toByteArray();
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeInt(nBytes);
            // The length comes from the array, not nBytes, which matches what read expects.
            s.writeInt(by.length);
            s.write(by, 0, by.length);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetFileChunk(nBytes, by);
        }

        private int nBytes;
        private byte by[];
    }

    /**
     * Set console visible information about names
     */
    public static class SetNameInfo extends ConsoleSignal
    {
        public SetNameInfo(int iSession, NameInfoSet nis)
        {
            // Code 2: one NameInfoSet.
            super(2, iSession);
            this.nis = nis;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            NameInfoSet nis = NameInfoSet.read(s);
            return new SetNameInfo(iSession, nis);
        }

        public void write(ProtocolDataOutputStream vdos)
            throws IOException
        {
            super.write(vdos);
            nis.write(vdos);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetNameInfo(nis);
        }

        private NameInfoSet nis;
    }

    public static class SetBadgeStatus extends ConsoleSignal
    {
        public SetBadgeStatus(int iSession, BadgeStatus bs)
        {
            // Code 33: one BadgeStatus.
            super(33, iSession);
            this.bs = bs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            BadgeStatus bs = BadgeStatus.read(s);
            return new SetBadgeStatus(iSession, bs);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            bs.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetBadgeStatus(bs);
        }

        private BadgeStatus bs;
    }

    /**
     * Sets user name with IP and port parsed by user.
     */
    public static class SetUserWithIPAddr extends ConsoleSignal
    {
        public SetUserWithIPAddr(int iSession, String sUserWithIPAddr)
        {
            // Code 36: one string.
            super(36, iSession);
            this.sUserWithIPAddr = sUserWithIPAddr;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession)
            throws IOException
        {
            String sUserWithIPAddr = s.readUTF();
            return new SetUserWithIPAddr(iSession, sUserWithIPAddr);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sUserWithIPAddr);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetUserWithIPAddr(sUserWithIPAddr);
        }

        private String sUserWithIPAddr;
    }

   /**
    * Sets a specific listener, set by user.
    */
   public static class SetListener extends ConsoleSignal
   {
       public SetListener(int iSession, int iListener)
       {
           // Code 37: a listener id int.
           super(37, iSession);
           this.iListener = iListener;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           int iListener = s.readInt();
           return new SetListener(iSession, iListener);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeInt(iListener);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetListener(iListener);
       }

       private int iListener;
   }

   /**
    * Sets the set of text messages.
    */
   public static class SetTextMessages extends ConsoleSignal
   {
       public SetTextMessages(int iSession, TextMessageSet tms)
       {
           // Code 38: one TextMessageSet.
           super(38, iSession);
           this.tms = tms;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           TextMessageSet tms = TextMessageSet.read(s);
           return new SetTextMessages(iSession, tms);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           tms.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetTextMessages(tms);
       }

       private TextMessageSet tms;
   }

   /**
    * Sets the set of text message responses.
    */
   public static class SetTextMessageResponses extends ConsoleSignal
   {
       public SetTextMessageResponses(int iSession, StringSet ssResponses)
       {
           // Code 39: a StringSet of responses.
           super(39, iSession);
           this.ssResponses = ssResponses;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           StringSet ssResponses = StringSet.read(s);
           return new SetTextMessageResponses(iSession, ssResponses);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           ssResponses.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetTextMessageResponses(ssResponses);
       }

       private StringSet ssResponses;
   }

   /**
    * A client has connected to the server with a user logged in.
    */
   public static class NotifyConnectedAndLoggedIn extends ConsoleSignal
   {
       public NotifyConnectedAndLoggedIn(int iSession, int iListener, String sIPAddr,String sUserName)
       {
           // Code 40: listener id, address and user name. Address and user name are adjacent
           // strings, so their order must agree in read and write.
           super(40, iSession);
           this.iListener = iListener;
           this.sIPAddr = sIPAddr;
           this.sUserName = sUserName;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           int iListener = s.readInt();
           String sIPAddr = s.readUTF();
           String sUserName = s.readUTF();
           return new NotifyConnectedAndLoggedIn(iSession, iListener, sIPAddr, sUserName);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeInt(iListener);
           s.writeUTF(sIPAddr);
           s.writeUTF(sUserName);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyConnectedAndLoggedIn(iListener, sIPAddr, sUserName);
       }
       private int iListener;
       private String sIPAddr;
       private String sUserName;
   }

   /**
    * A client has connected to the server with the user logged out.
    */
   public static class NotifyConnectedAndLoggedOut extends ConsoleSignal
   {
       public NotifyConnectedAndLoggedOut(int iSession, int iListener, String sIPAddr,String sUserName)
       {
           // Code 41: the same layout as NotifyConnectedAndLoggedIn.
           super(41, iSession);
           this.iListener = iListener;
           this.sIPAddr = sIPAddr;
           this.sUserName = sUserName;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           int iListener = s.readInt();
           String sIPAddr = s.readUTF();
           String sUserName = s.readUTF();
           return new NotifyConnectedAndLoggedOut(iSession, iListener, sIPAddr, sUserName);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeInt(iListener);
           s.writeUTF(sIPAddr);
           s.writeUTF(sUserName);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyConnectedAndLoggedOut(iListener, sIPAddr, sUserName);
       }
       private int iListener;
       private String sIPAddr;
       private String sUserName;
   }

   /**
    * A client connection has been dropped.
    */
   public static class NotifyDisconnected extends ConsoleSignal
   {
       public NotifyDisconnected(int iSession, int iListener, String sIPAddr)
       {
           // Code 42: a listener id and an address.
           super(42, iSession);
           this.iListener = iListener;
           this.sIPAddr = sIPAddr;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           int iListener = s.readInt();
           String sIPAddr = s.readUTF();
           return new NotifyDisconnected(iSession, iListener, sIPAddr);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeInt(iListener);
           s.writeUTF(sIPAddr);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyDisconnected(iListener, sIPAddr);
       }
       private int iListener;
       private String sIPAddr;
   }

   /**
    * Notify a user has logged in or out
    */
   public static class NotifyLogin extends ConsoleSignal
   {
       public NotifyLogin(int iSession, int iListener, String sClientID, String sUserName, boolean bLogin)
       {
           // Code 43: client id first on the wire, then listener, user name and login flag. The
           // constructor takes the listener before the client id.
           super(43, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.bLogin = bLogin;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int iListener = s.readInt();
           String sUserName = s.readUTF();
           boolean bLogin = s.readBoolean();
           return new NotifyLogin(iSession, iListener, sClientID, sUserName, bLogin);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           s.writeBoolean(bLogin);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyLogin(sClientID, iListener, sUserName, bLogin);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private boolean bLogin;
   }

   /**
    * Notify that a user has sent an incoming text message.
    */
   public static class NotifyIncomingTextMessage extends ConsoleSignal
   {
       public NotifyIncomingTextMessage(int iSession, int iListener, String sClientID, String sUserName, TextMessage tm)
       {
           // Code 44: client id, listener, user name and a TextMessage. The constructor takes the
           // listener first.
           super(44, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.tm = tm;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int iListener = s.readInt();
           String sUserName = s.readUTF();
           TextMessage tm = TextMessage.read(s);
           return new NotifyIncomingTextMessage(iSession, iListener, sClientID, sUserName, tm);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           tm.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyIncomingTextMessage(sClientID, iListener, sUserName, tm);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private TextMessage tm;
   }

   /**
    * Notify a user's text message has been deleted.
    */
   public static class NotifyDeleteTextMessage extends ConsoleSignal
   {
       public NotifyDeleteTextMessage(int iSession, int iListener, String sClientID, String sUserName, int iSeqNo)
       {
           // Code 45: client id, listener, user name and sequence number.
           super(45, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.iSeqNo = iSeqNo;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int iListener = s.readInt();
           String sUserName = s.readUTF();
           int iSeqNo = s.readInt();
           return new NotifyDeleteTextMessage(iSession, iListener, sClientID, sUserName, iSeqNo);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           s.writeInt(iSeqNo);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyDeleteTextMessage(sClientID, iListener, sUserName, iSeqNo);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private int iSeqNo;
   }

   /**
    * Notify a user's text message status has changed
    */
   public static class NotifyChangeTextMessageStatus extends ConsoleSignal
   {
       public NotifyChangeTextMessageStatus(int iSession, int iListener, String sClientID, String sUserName, int iSeqNo, int iStatus)
       {
           // Code 46: client id, listener, user name, sequence number and status. The last two
           // ints come back in write's order.
           super(46, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.iSeqNo = iSeqNo;
           this.iStatus = iStatus;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int    iListener = s.readInt();
           String sUserName = s.readUTF();
           int    iSeqNo    = s.readInt();
           int    iStatus   = s.readInt();
           return new NotifyChangeTextMessageStatus(iSession, iListener, sClientID, sUserName, iSeqNo, iStatus);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           s.writeInt(iSeqNo);
           s.writeInt(iStatus);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyChangeTextMessageStatus(sClientID, iListener, sUserName, iSeqNo, iStatus);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private int iSeqNo;
       private int iStatus;
   }

   /**
    * Notify a user's counts of new messages have changed
    */
   public static class NotifyChangeCountNewMessages extends ConsoleSignal
   {
       public NotifyChangeCountNewMessages(int iSession, int iListener, String sClientID, String sUserName, int cTMessages, int cVMessages)
       {
           // Code 47: client id, listener, user name, then cTMessages and cVMessages. The two
           // counts are both ints, so their order alone tells them apart.
           super(47, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.sUserName = sUserName;
           this.cTMessages = cTMessages;
           this.cVMessages = cVMessages;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID  = s.readUTF();
           int    iListener  = s.readInt();
           String sUserName  = s.readUTF();
           int    cTMessages = s.readInt();
           int    cVMessages = s.readInt();
           return new NotifyChangeCountNewMessages(iSession, iListener, sClientID, sUserName, cTMessages, cVMessages);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           s.writeUTF(sUserName);
           s.writeInt(cTMessages);
           s.writeInt(cVMessages);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyChangeCountNewMessages(sClientID, iListener, sUserName, cTMessages, cVMessages);
       }
       private String sClientID;
       private int iListener;
       private String sUserName;
       private int cTMessages;
       private int cVMessages;
   }

   /**
    * Status result: have result SRT.
    */
   public static class NotifySRTResult extends ConsoleSignal
   {
       public NotifySRTResult(int iSession, SRTResult r)
       {
           // Code 48: one SRTResult.
           super(48, iSession);
           this.r = r;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           SRTResult r = SRTResult.read(s);
           return new NotifySRTResult(iSession, r);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           r.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifySRTResult(r);
       }
       private SRTResult r;
   }

   /**
    * Notify a notification event for a client.
    */
   public static class NotifyEvent extends ConsoleSignal
   {
       public NotifyEvent(int iSession, String sClientID, int iListener, NotificationEvent ne)
       {
           // Code 65: client id, listener and a NotificationEvent.
           super(65, iSession);
           this.sClientID = sClientID;
           this.iListener = iListener;
           this.ne = ne;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           String sClientID = s.readUTF();
           int iListener = s.readInt();
           // NotificationEvent.read receives the session as well as the stream.
           NotificationEvent ne = NotificationEvent.read(s, iSession);
           return new NotifyEvent(iSession, sClientID, iListener, ne);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           s.writeUTF(sClientID);
           s.writeInt(iListener);
           ne.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleNotifyEvents(sClientID, iListener, ne);
       }
       private String sClientID;
       private int iListener;
       private NotificationEvent ne;
   }

   /**
    * Status result: aggregated call statistics.
    */
   public static class SetCallCounts extends ConsoleSignal
   {
       public SetCallCounts(int iSession, CallCountSet ccs)
       {
           // Code 49: one CallCountSet.
           super(49, iSession);
           this.ccs = ccs;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           CallCountSet ccs = CallCountSet.read(s);
           return new SetCallCounts(iSession, ccs);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           ccs.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetCallCounts(ccs);
       }
       private CallCountSet ccs;
   }

   /**
    * Set of alert results.
    */
   public static class SetAlertResultSet extends ConsoleSignal
   {
       public SetAlertResultSet(int iSession, AlertResult.Set ars)
       {
           // Code 50: one AlertResult.Set.
           super(50, iSession);
           this.ars = ars;
       }

       public static Signal read(ProtocolDataInputStream s, int iSession)
           throws IOException
       {
           AlertResult.Set ars = AlertResult.Set.read(s);
           return new SetAlertResultSet(iSession, ars);
       }

       public void write(ProtocolDataOutputStream s)
           throws IOException
       {
           super.write(s);
           ars.write(s);
       }

       public void dispatch(ConsoleStream cs)
       {
           cs.handleSetAlertResultSet(ars);
       }
       private AlertResult.Set ars;
   }



    public static class NotifyAlertAck extends ConsoleSignal
    {
        private String sClientID;
        private int iMessageID;
        private String sUserName;
        private int iAckCode;

        public NotifyAlertAck(int iSession, String sClientID, int iMessageID, String sUserName, int iAckCode)
        {
            // Code 51: client id, message id, user name and ack code.
            super(51, iSession);

            this.sClientID = sClientID;
            this.iMessageID = iMessageID;
            this.sUserName = sUserName;
            this.iAckCode = iAckCode;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sClientID = s.readUTF();
            int iMessageID = s.readInt();
            String sUserName = s.readUTF();
            int iAckCode = s.readInt();

            return new NotifyAlertAck(iSession, sClientID, iMessageID, sUserName, iAckCode);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            s.writeUTF(sClientID);
            s.writeInt(iMessageID);
            s.writeUTF(sUserName);
            s.writeInt(iAckCode);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleNotifyAlertAck(sClientID, iMessageID, sUserName, iAckCode);
        }  // dispatch
    }

    public static class NotifyAlertResponse extends ConsoleSignal
    {
        private String sClientID;
        private int iMessageID;
        private String sUserName;
        private String sResponse;

        public NotifyAlertResponse(int iSession, String sClientID, int iMessageID, String sUserName, String sResponse)
        {
            // Code 52: client id, message id, user name and response text.
            super(52, iSession);

            this.sClientID = sClientID;
            this.iMessageID = iMessageID;
            this.sUserName = sUserName;
            this.sResponse = sResponse;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sClientID = s.readUTF();
            int iMessageID = s.readInt();
            String sUserName = s.readUTF();
            String sResponse = s.readUTF();

            return new NotifyAlertResponse(iSession, sClientID, iMessageID, sUserName, sResponse);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            s.writeUTF(sClientID);
            s.writeInt(iMessageID);
            s.writeUTF(sUserName);
            s.writeUTF(sResponse);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleNotifyAlertResponse(sClientID, iMessageID, sUserName, sResponse);
        }  // dispatch
    }

    public static class SendPage extends ConsoleSignal
    {
        private int iTrackingID;
        private String sFrom;
        private StringSet ssTo;
        private String sHeader;
        private String sText;
        private boolean bHasCallbackNo;

        public SendPage(int iSession, int iTrackingID, String sFrom, StringSet ssTo, String sHeader, String sText, boolean bHasCallbackNo)
        {
            // Code 53: tracking id, sender, recipient set, header, text and the callback flag.
            super(53, iSession);

            this.iTrackingID = iTrackingID;
            this.sFrom = sFrom;
            this.ssTo = ssTo;
            this.sHeader = sHeader;
            this.sText = sText;
            this.bHasCallbackNo = bHasCallbackNo;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            int iTrackingID = s.readInt();
            String sFrom = s.readUTF();
            StringSet ssTo = StringSet.read(s);
            String sHeader = s.readUTF();
            String sText = s.readUTF();
            boolean bHasCallbackNo = s.readBoolean();

            return new SendPage(iSession, iTrackingID, sFrom, ssTo, sHeader, sText, bHasCallbackNo);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            s.writeInt(iTrackingID);
            s.writeUTF(sFrom);
            ssTo.write(s);
            s.writeUTF(sHeader);
            s.writeUTF(sText);
            s.writeBoolean(bHasCallbackNo);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSendPage(iTrackingID, sFrom, ssTo, sHeader, sText, bHasCallbackNo);
        }  // dispatch
    }

    public static class CheckPageable extends ConsoleSignal
    {
        private int iTrackingID;
        private String sName;

        public CheckPageable(int iSession, int iTrackingID, String sName)
        {
            // Code 54: tracking id and name.
            super(54, iSession);

            this.iTrackingID = iTrackingID;
            this.sName = sName;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            int iTrackingID = s.readInt();
            String sName = s.readUTF();

            return new CheckPageable(iSession, iTrackingID, sName);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeInt(iTrackingID);
            s.writeUTF(sName);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleCheckPageable(iTrackingID, sName);
        }  // dispatch
    }

    public static class SetStartTime extends ConsoleSignal
    {
        private long iStartTime;

        public SetStartTime(int iSession, long iStartTime)
        {
            // Code 59: a long start time.
            super(59, iSession);

            this.iStartTime = iStartTime;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            long iStartTime = s.readLong();

            return new SetStartTime(iSession, iStartTime);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeLong(iStartTime);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetStartTime(iStartTime);
        }  // dispatch
    }

    public static class SetClientConfigKey extends ConsoleSignal
    {
        private String sClientConfigKey;

        public SetClientConfigKey(int iSession, String sClientConfigKey)
        {
            // Code 60: the key string.
            super(60, iSession);

            this.sClientConfigKey = sClientConfigKey;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sClientConfigKey = s.readUTF();

            return new SetClientConfigKey(iSession, sClientConfigKey);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeUTF(sClientConfigKey);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetClientConfigKey(sClientConfigKey);
        }  // dispatch
    }

    public static class SetClientConfigUser extends ConsoleSignal
    {
        private String sClientConfigUser;

        public SetClientConfigUser(int iSession, String sClientConfigUser)
        {
            // Code 61: the user string.
            super(61, iSession);

            this.sClientConfigUser = sClientConfigUser;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sClientConfigUser = s.readUTF();

            return new SetClientConfigUser(iSession, sClientConfigUser);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeUTF(sClientConfigUser);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetClientConfigUser(sClientConfigUser);
        }  // dispatch
    }

    public static class SetVCGIPAddrs extends ConsoleSignal
    {
        private StringSet ssVCGIPAddrs;

        public SetVCGIPAddrs(int iSession, StringSet ssVCGIPAddrs)
        {
            // Code 62: a StringSet of addresses.
            super(62, iSession);

            this.ssVCGIPAddrs = ssVCGIPAddrs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            StringSet ssVCGIPAddrs = StringSet.read(s);

            return new SetVCGIPAddrs(iSession, ssVCGIPAddrs);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            ssVCGIPAddrs.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetVCGIPAddrs(ssVCGIPAddrs);
        }  // dispatch
    }

    public static class SetVCGIPAddrsBySite extends ConsoleSignal
    {
        private StringSet ssVCGIPAddrs;

        public SetVCGIPAddrsBySite(int iSession, StringSet ssVCGIPAddrs)
        {
            // Code 67: the same layout as SetVCGIPAddrs, under its own code.
            super(67, iSession);

            this.ssVCGIPAddrs = ssVCGIPAddrs;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            StringSet ssVCGIPAddrs = StringSet.read(s);

            return new SetVCGIPAddrsBySite(iSession, ssVCGIPAddrs);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            ssVCGIPAddrs.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetVCGIPAddrsBySite(ssVCGIPAddrs);
        }  // dispatch
    }

    public static class SetGatewayIP extends ConsoleSignal
    {
        private String sGatewayIP;

        public SetGatewayIP(int iSession, String sGatewayIP)
        {
            // Code 68: one IP string.
            super(68, iSession);

            this.sGatewayIP = sGatewayIP;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sGatewayIP = s.readUTF();

            return new SetGatewayIP(iSession, sGatewayIP);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeUTF(sGatewayIP);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetGatewayIP(sGatewayIP);
        }  // dispatch
    }

    public static class SetVMessageSet extends ConsoleSignal
    {
        private VMessageSet vms;

        public SetVMessageSet(int iSession, VMessageSet vms)
        {
            // Code 66: one VMessageSet.
            super(66, iSession);

            this.vms = vms;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            VMessageSet vms = VMessageSet.read(s);

            return new SetVMessageSet(iSession, vms);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            vms.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetVMessageSet(vms);
        }  // dispatch
    }

    public static class SetADConnectionStatusList extends ConsoleSignal
    {
        private ADConnectionStatusList adsl;

        public SetADConnectionStatusList(int iSession, ADConnectionStatusList adsl)
        {
            // Code 64: one ADConnectionStatusList.
            super(64, iSession);

            this.adsl = adsl;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            ADConnectionStatusList adsl = ADConnectionStatusList.read(s);

            return new SetADConnectionStatusList(iSession, adsl);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            adsl.write(s);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetADConnectionStatusList(adsl);
        }  // dispatch
    }

    public static class SetADAuthenticatedUserID extends ConsoleSignal
    {
        private String sAuthenticatedUserID;

        public SetADAuthenticatedUserID(int iSession, String sAuthenticatedUserID)
        {
            // Code 63: one user id string.
            super(63, iSession);

            this.sAuthenticatedUserID = sAuthenticatedUserID;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            String sAuthenticatedUserID = s.readUTF();

            return new SetADAuthenticatedUserID(iSession, sAuthenticatedUserID);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeUTF(sAuthenticatedUserID);
        }

        public void dispatch(ConsoleStream cs)
        {
            cs.handleSetADAuthenticatedUserID(sAuthenticatedUserID);
        }  // dispatch
    }

    /**
     * Signals of type 5, csCluster, each passed to one ClusterStream handler. Codes 0 to 5 match
     * the positions in saNames.
     */
    protected static class ClusterSignal extends ClientSignal
    {
        protected final static int
            siSetRemoteSystemInfo       = 0,
            siSetRemoteCountPartitions  = 1,
            siSetRemoteEntityNames      = 2,
            siSetRemoteEntityInfo       = 3,
            siSetRemoteFileChunk        = 4,
            siSetNextTrans              = 5;

        private static final String[] saNames =
        {
            "SetRemoteSystemInfo",
            "SetRemoteCountPartitions",
            "SetRemoteEntityNames",
            "SetRemoteEntityInfo",
            "SetRemoteFileChunk",
            "SetNextTrans",
        };  // saNames

        protected ClusterSignal(int iCode, int iSession)
        {
            super(5, iCode, iSession);
        }

        public String getName()
        {
            Debug.assertx(0 <= iCode && iCode < saNames.length); // Someone added a code but neglected to add a name!
            return saNames[iCode];
        }  // getName

        /**
         * Each case returns, so any other code falls out of the switch to the exception.
         */
        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession) throws java.io.IOException
        {
            switch(iCode)
            {
                case siSetRemoteSystemInfo:         return SetRemoteSystemInfo.read(s, iSession);
                case siSetRemoteCountPartitions:    return SetRemoteCountPartitions.read(s, iSession);
                case siSetRemoteEntityNames:        return SetRemoteEntityNames.read(s, iSession);
                case siSetRemoteEntityInfo:         return SetRemoteEntityInfo.read(s, iSession);
                case siSetRemoteFileChunk:          return SetRemoteFileChunk.read(s, iSession);
                case siSetNextTrans:                return SetNextTrans.read(s, iSession);
            }  // switch

            throw new SignalStream.MalformedSignalException("Cluster signal code '" + iCode + "' invalid.");
        }  // read

        /**
         * Overrides ClientSignal's routing, so a cluster signal on a ClusterStream is handled only
         * by its subclass override.
         */
        public void dispatch(ClusterStream cs)
        {
            throw new IllegalStateException(); // Override
        }  // dispatch
    }

    /**
     * Code 0: a KVSet then a FileInfoSet.
     */
    public static class SetRemoteSystemInfo extends ClusterSignal
    {
        private KVSet kvs;
        private FileInfoSet fis;

        public SetRemoteSystemInfo(int iSession, KVSet kvs, FileInfoSet fis)
        {
            super(siSetRemoteSystemInfo, iSession);

            this.kvs = kvs;
            this.fis = fis;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            KVSet kvs = KVSet.read(s);
            FileInfoSet fis = FileInfoSet.read(s);

            return new SetRemoteSystemInfo(iSession, kvs, fis);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            kvs.write(s);
            fis.write(s);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetRemoteSystemInfo(kvs, fis);
        }  // dispatch
    }

    /**
     * Code 1: a partition count int.
     */
    public static class SetRemoteCountPartitions extends ClusterSignal
    {
        private int cPartitions;

        public SetRemoteCountPartitions(int iSession, int cPartitions)
        {
            super(siSetRemoteCountPartitions, iSession);

            this.cPartitions = cPartitions;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            int cPartitions = s.readInt();
            return new SetRemoteCountPartitions(iSession, cPartitions);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            s.writeInt(cPartitions);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetRemoteCountPartitions(cPartitions);
        }
    }

    /**
     * Code 2: a StringSet of names.
     */
    public static class SetRemoteEntityNames extends ClusterSignal
    {
        private StringSet ssNames;

        public SetRemoteEntityNames(int iSession, StringSet ssNames)
        {
            super(siSetRemoteEntityNames, iSession);

            this.ssNames = ssNames;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            StringSet ssNames = StringSet.read(s);

            return new SetRemoteEntityNames(iSession, ssNames);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            ssNames.write(s);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetRemoteEntityNames(ssNames);
        }
    }

    /**
     * Code 3: one EntityInfo.
     */
    public static class SetRemoteEntityInfo extends ClusterSignal
    {
        private EntityInfo ei;

        public SetRemoteEntityInfo(int iSession, EntityInfo ei)
        {
            super(siSetRemoteEntityInfo, iSession);

            this.ei = ei;
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            EntityInfo ei = EntityInfo.read(s);

            return new SetRemoteEntityInfo(iSession, ei);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);
            ei.write(s);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetRemoteEntityInfo(ei);
        }
    }

    /**
     * Code 4: nBytes, a byte length and the bytes, then a trailing compression flag for
     * V7-compatible peers. It reports itself as not loggable.
     */
    public static class SetRemoteFileChunk extends ClusterSignal
    {
        private int nBytes;
        private byte[] by;
        private boolean bCompressed;

        public SetRemoteFileChunk(int iSession, int nBytes, byte[] by, boolean bCompressed)
        {
            super(siSetRemoteFileChunk, iSession);

            this.nBytes = nBytes;
            this.by = by;
            this.bCompressed = bCompressed;
        }
        
        /**
         * The short form marks the bytes as compressed.
         */
        public SetRemoteFileChunk(int iSession, int nBytes, byte[] by)
        {
            this (iSession, nBytes, by, true);
        }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            int nBytes = s.readInt();
            int c = s.readInt();
            byte[] by = readChunk(s, c);
            boolean bCompressed = false;
            // Without V7 compatibility no flag is on the wire, and the chunk is treated as
            // uncompressed.
            if (s.peerCompatibility(V7)) 
            {
               bCompressed = s.readBoolean();
            }
            return new SetRemoteFileChunk(iSession, nBytes, by, bCompressed);
        }

        /**
         * Example for c = 200000: reads 65536 bytes, grows to 131072 and reads 65536 more, then
         * grows to 200000 and reads the last 68928, so the array never runs ahead of the data by
         * more than one doubling.
         */
        private static byte[] readChunk(ProtocolDataInputStream s, int c) throws java.io.IOException
        {
            if (c < 0)
                throw new SignalStream.MalformedSignalException("File chunk length '" + c + "' invalid.");

            // Grow the buffer as data arrives rather than trusting the announced length up front.
            byte[] by = new byte[Math.min(c, 65536)];
            int n = 0;
            while (n < c)
            {
                if (n == by.length)
                    by = Arrays.copyOf(by, (int) Math.min((long) c, 2L * by.length));
                s.readFully(by, n, by.length - n);
                n = by.length;
            }
            return by;
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            s.writeInt(nBytes);
            
            // A peer without V7 compatibility takes no flag, so compressed bytes are inflated
            // before sending and the flag is cleared. This changes the signal's own fields, so a
            // later write or dispatch of the same object sees the inflated bytes.
            if (bCompressed && !s.peerCompatibility(V7) && nBytes > 0)
            {
                try
                {
                    by = Util.decompressByteArray(by);
                }
                catch(DataFormatException ex)
                {
                    log.error("Failed to decmpress file chunk for unsupported peer.", ex);
                }
                bCompressed = false;
            }
            
            // When nBytes is zero or less only a zero length goes out, whatever by holds, and the
            // reader builds an empty array.
            if (nBytes > 0)
            {
            	s.writeInt(by.length);
            	s.write(by, 0, by.length);
            }
            else
            	s.writeInt(0);

            
            // The flag is written last, matching read, and only for V7-compatible peers.
            if (s.peerCompatibility(V7))
            {
               s.writeBoolean(bCompressed);
            }
        }

        public void dispatch(ClusterStream cs)
        {
            // Inflates on the receiving side before calling the handler. On failure the error is
            // logged and by stays as it was when passed to handleSetRemoteFileChunk.
            if (bCompressed && nBytes > 0)
            {
                try
                {
                    by = Util.decompressByteArray(by);
                }
                catch(IOException | DataFormatException ex)
                {
                    log.error("Failed to decompress byte array.", ex);
                }
            }
            cs.handleSetRemoteFileChunk(nBytes, by);
        }
        @Override
        public boolean isLoggable() { return false; }
    }

    /**
     * Code 5: one SyncTrans. It reports itself as not loggable.
     */
    public static class SetNextTrans extends ClusterSignal
    {
        private SyncTrans st;

        public SetNextTrans(int iSession, SyncTrans st)
        {
            super(siSetNextTrans, iSession);

            this.st = st;
        }
        @Override
        public boolean isLoggable() { return false; }

        public static Signal read(ProtocolDataInputStream s, int iSession) throws java.io.IOException
        {
            SyncTrans st = SyncTrans.read(s);

            return new SetNextTrans(iSession, st);
        }

        public void write(ProtocolDataOutputStream s) throws java.io.IOException
        {
            super.write(s);

            st.write(s);
        }

        public void dispatch(ClusterStream cs)
        {
            cs.handleSetNextTrans(st);
        }
    }
}
