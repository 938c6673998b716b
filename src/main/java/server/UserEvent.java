/*
 * Defines user notification events (login, logout, do-not-disturb change, going off network, local
 * site change, recent call and recent voice message) and their binary encoding over data streams.
 * write sends the parent part, then an int event code, the user name, the MAC as text and the
 * timestamp, and each subclass appends its own fields. read starts after the parent part: it takes
 * the code and hands off to the matching subclass read. That subclass read takes the name, MAC and
 * timestamp, then its own fields, in the order its write produced them. Events built from a User
 * stamp the current clock time and snapshot that user's state at that moment.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserEvent extends NotificationEvent implements com.syvario.logging.LogItem{
    private static final Logger log = LoggerFactory.getLogger(UserEvent.class);

    /**
     * These codes go on the wire and also index saNames, so a new code needs its name at the same
     * position.
     */
    public static final int siLogin = 0;
    public static final int siLogout = 1;
    public static final int siDNDUpdate = 2;
    public static final int siOffNetwork = 3;
    public static final int siRecentCall = 4;
    public static final int siLocalSiteUpdate = 5;
    /**
     * ChatGroupUpdate has a name but no subclass here, and read has no case for it, so code 6 ends
     * in read's exception.
     */
    public static final int siChatGroupUpdate = 6;
    public static final int siVMessage = 7;
    private static final String[] saNames =
        new String[] {"Login", "Logout", "DNDUpdate", "OffNetwork", "RecentCall", "LocalSiteUpdate", "ChatGroupUpdate", "VMessage" };

    /**
     * One of the si constants, written on the wire right after the parent part.
     */
    int iCode;
    String sUserName;
    String sMACAddr;
    
    public UserEvent(NotificationEvent.EventType eventType, int iCode, String sUserName, String sMACAddr, long lTimeStamp) {
        super(eventType, lTimeStamp);
        this.iCode = iCode;
        this.sUserName = sUserName;
        this.sMACAddr = sMACAddr;
    }
    public int getCode() { return iCode; }
    public String getUserName() { return sUserName; }
    public String getMACAddr() { return sMACAddr; }
    /**
     * For example, code 4 yields "RecentCall"; a code outside 0 to 7 throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getName() { return saNames[iCode]; }

    public String prettyPrint() { 
    	// Produces, for example, "[Name=Login][User=<name>][MAC=<hex>]".
    	return "[Name=" + getName() +  "][User=" + getUserName() + "][MAC=" + getMACAddr() + "]"; 
    }
    
    /**
     * Each factory returns the subclass typed as UserEvent and captures the user's state at call
     * time.
     */
    public static UserEvent createLoginEvent(User u) { return new LoginEvent(u); }
    public static UserEvent createLogoutEvent(User u) { return new LogoutEvent(u); }
    public static UserEvent createDNDUpdateEvent(User u, boolean bDND) { return new DNDUpdatetEvent(u, bDND); }
    public static UserEvent createRecentCallInfoForUsers(User u, RecentCall r) { return new RecentCallInfoForUsersEvent(u, r); }
    public static UserEvent createRecentVMessageForUsers(User u, VMessage v) { return new RecentVMessageForUsersEvent(u, v); }
	public static UserEvent createOfflineEvent(User u) { return new OfflineEvent(u); }
	public static UserEvent createLocalSiteUpdateEvent(User u) { return new LocalSiteUpdateEvent(u); }

    
    /**
     * lTimestamp is inherited and goes after the MAC. Every subclass read expects name, MAC and
     * timestamp in this order, because the code is consumed by UserEvent.read.
     */
    public void write(DataOutputStream s) throws IOException {
        super.write(s);
        s.writeInt(iCode);
        s.writeUTF(sUserName);
        s.writeUTF(sMACAddr);
        s.writeLong(lTimestamp);
    }
    /**
     * Expects the stream to be positioned at the event code. For example, a leading 2 sends the
     * rest of the stream to DNDUpdatetEvent.read.
     */
    public static UserEvent read(DataInputStream s, int iSession) throws IOException {
        int iEventCode = s.readInt();
        switch (iEventCode) {
        case siLogin:
        	return LoginEvent.read(s);
        case siLogout:
        	return LogoutEvent.read(s);
        case siDNDUpdate:
        	return DNDUpdatetEvent.read(s);
        case siOffNetwork:
        	return OfflineEvent.read(s);
        case siRecentCall:
        	return RecentCallInfoForUsersEvent.read(s);
        case siLocalSiteUpdate:
        	return LocalSiteUpdateEvent.read(s);
        case siVMessage:
        	return RecentVMessageForUsersEvent.read(s);
        }
        // Reached for any code without a case, including 6 and negative values.
        throw new IllegalStateException("[UserEvent][EventCode=" + iEventCode + "] Unknown Event Code");
    }
    

    /**
     * Adds the local site name, the count of new text messages, the count of undelivered voice
     * messages and the DND flag.
     */
    public static class LoginEvent extends UserEvent {
        public String sLocalSite;
        public int cTextMessageCount;
        public int cUnDeliveredVoiceMessageCount;
        public boolean bDND;
        
        public LoginEvent(User u) { 
            // The MAC travels as hex text, so readers rebuild it with readUTF rather than as a
            // MACAddr.
            super(EventType.etUserEventType, siLogin, u.sName, u.getMACAddr().toHexString(), Calendar.getInstance().getTimeInMillis());
            Site sLocal = u.getLocalSite();
            // A missing local site becomes "" because writeUTF throws NullPointerException on
            // null, and the reader always expects a string here.
            sLocalSite = (sLocal != null) ? u.getLocalSite().getName() : "";
            cTextMessageCount = u.getCountNewTMessages();
            cUnDeliveredVoiceMessageCount = u.getCountUndeliveredVMessages();
            bDND = u.isDND();
        }
        /**
         * Used by read to rebuild the event without a User; the timestamp is the one carried on
         * the wire, not the current time.
         */
        public LoginEvent(String sUserName, String sMAC, long lTimestamp, String sLocalSite, int cTextMC, int cUnDeliveredVoiceMC, boolean bDND) { 
            super(EventType.etUserEventType, siLogin, sUserName, sMAC, lTimestamp);
            this.sLocalSite = sLocalSite;
            cTextMessageCount = cTextMC;
            cUnDeliveredVoiceMessageCount = cUnDeliveredVoiceMC;
            this.bDND = bDND;
        }
        
        /**
         * Reads the common name, MAC and timestamp, then the four login fields in the order write
         * appends them.
         */
        public static UserEvent read(DataInputStream s) throws IOException {
        	String sUserName = s.readUTF();
        	String sMACString = s.readUTF();
        	long lTimeStamp = s.readLong();
        	String sLocalSite = s.readUTF();
        	int cTextMC = s.readInt();
        	int cUnDeliveredVoiceMC = s.readInt();
        	boolean bDND = s.readBoolean();
        	return new LoginEvent(sUserName, sMACString, lTimeStamp, sLocalSite, cTextMC, cUnDeliveredVoiceMC, bDND);
        }
        
        /**
         * The login fields follow the common header; their order must match read.
         */
        public void write(DataOutputStream s) throws IOException {
            super.write(s);
            s.writeUTF(sLocalSite);
            s.writeInt(cTextMessageCount);
            s.writeInt(cUnDeliveredVoiceMessageCount);
            s.writeBoolean(bDND);
        }
    }

    /**
     * Carries only the local site name beyond the common header. OfflineEvent and
     * LocalSiteUpdateEvent use the same layout and differ only in event code.
     */
    public static class LogoutEvent extends UserEvent {
        public String sLocalSite;
        
        public LogoutEvent(User u) { 
            super(EventType.etUserEventType, siLogout, u.sName, u.getMACAddr().toHexString(), Calendar.getInstance().getTimeInMillis());
            Site sLocal = u.getLocalSite();
            // Same empty-string fallback as in LoginEvent, so writeUTF never gets null.
            sLocalSite = (sLocal != null) ? u.getLocalSite().getName() : "";
        }
        public LogoutEvent(String sUserName, String sMAC, long lTimestamp, String sLocalSite) { 
            super(EventType.etUserEventType, siLogout, sUserName, sMAC, lTimestamp);
            this.sLocalSite = sLocalSite;
        }
        
        public static UserEvent read(DataInputStream s) throws IOException {
        	String sUserName = s.readUTF();
        	String sMACString = s.readUTF();
        	long lTimestamp = s.readLong();
        	String sLocalSite = s.readUTF();
        	return new LogoutEvent(sUserName, sMACString, lTimestamp, sLocalSite);
        }
        
        public void write(DataOutputStream s) throws IOException {
            super.write(s);
            s.writeUTF(sLocalSite);
        }
    }
    
    /**
     * Same wire layout as LogoutEvent, sent under the OffNetwork code.
     */
    public static class OfflineEvent extends UserEvent {
        public String sLocalSite;
        
        public OfflineEvent(User u) { 
            super(EventType.etUserEventType, siOffNetwork, u.sName, u.getMACAddr().toHexString(), Calendar.getInstance().getTimeInMillis());
            Site sLocal = u.getLocalSite();
            sLocalSite = (sLocal != null) ? u.getLocalSite().getName() : "";
        }
        public OfflineEvent(String sUserName, String sMAC, long lTimestamp, String sLocalSite) { 
            super(EventType.etUserEventType, siOffNetwork, sUserName, sMAC, lTimestamp);
            this.sLocalSite = sLocalSite;
        }
        
        public static UserEvent read(DataInputStream s) throws IOException {
            String sUserName = s.readUTF();
            String sMACString = s.readUTF();
            long lTimestamp = s.readLong();
            String sLocalSite = s.readUTF();
            return new OfflineEvent(sUserName, sMACString, lTimestamp, sLocalSite);
        }

        public void write(DataOutputStream s) throws IOException {
            super.write(s);
            s.writeUTF(sLocalSite);
        }
    }

    /**
     * Same wire layout again, sent under the LocalSiteUpdate code.
     */
    public static class LocalSiteUpdateEvent extends UserEvent {
    	public String sLocalSite;
    	
    	public LocalSiteUpdateEvent(User u) { 
    		super(EventType.etUserEventType, siLocalSiteUpdate, u.sName, u.getMACAddr().toHexString(), Calendar.getInstance().getTimeInMillis());
            Site sLocal = u.getLocalSite();
            sLocalSite = (sLocal != null) ? u.getLocalSite().getName() : "";
    	}
    	public LocalSiteUpdateEvent(String sUserName, String sMAC, long lTimestamp, String sLocalSite) { 
    		super(EventType.etUserEventType, siLocalSiteUpdate, sUserName, sMAC, lTimestamp);
    		this.sLocalSite = sLocalSite;
    	}
    	
        public static UserEvent read(DataInputStream s) throws IOException {
            String sUserName = s.readUTF();
            String sMACString = s.readUTF();
            long lTimestamp = s.readLong();
            String sLocalSite = s.readUTF();
            return new LocalSiteUpdateEvent(sUserName, sMACString, lTimestamp, sLocalSite);
        }

    	public void write(DataOutputStream s) throws IOException {
    		super.write(s);
    		s.writeUTF(sLocalSite);
    	}
    }
    
    /**
     * Copies the call record's fields at construction. The priority is exchanged only with peers
     * at V8 or later.
     */
    public static class RecentCallInfoForUsersEvent extends UserEvent {
    	public String sUser;
    	public long lRecentCallTimestamp;
    	public int iType;
    	public int iPriority;
    	public String sOther;
    	public String sCalledGroup;
    	public int iResult;
    	
    	public RecentCallInfoForUsersEvent(User u, RecentCall r) { 
    		super(EventType.etUserEventType, siRecentCall, u.sName, u.getMACAddr().toHexString(), Calendar.getInstance().getTimeInMillis());
    		sUser = r.sUser;
    		lRecentCallTimestamp = r.iTimestamp;
    		iType = r.iType;
    		iPriority = r.iPriority;
    		sOther = r.sOther;
    		sCalledGroup = r.sCalledGroup;
    		iResult = r.iResult;
    	}
    	/**
    	 * The parameter order differs from the wire order. Here sOther and sCalledGroup come
    	 * before iType, iPriority and iResult, while the stream carries iType before sOther.
    	 */
    	public RecentCallInfoForUsersEvent(String sUserName, String sMAC, long lTimestamp, String sUser, long lRecentCallTimestamp, String sOther, String sCalledGroup, int iType, int iPriority, int iResult) { 
    		super(EventType.etUserEventType, siRecentCall, sUserName, sMAC, lTimestamp);
    		this.sUser = sUser;
    		this.lRecentCallTimestamp = lRecentCallTimestamp;
    		this.iType = iType;
    		this.iPriority=iPriority;
    		this.sOther = sOther;
    		this.sCalledGroup = sCalledGroup;
    		this.iResult = iResult;
    	}
    	
        /**
         * When the peer is older than V8 no priority is sent, so it stays 0.
         */
        public static UserEvent read(DataInputStream s) throws IOException {
        	String sUserName = s.readUTF();
        	String sMACString = s.readUTF();
        	long lTimestamp = s.readLong();
        	String sUser = s.readUTF();
        	long lRecentCallTimestamp = s.readLong();
        	int iType = s.readInt();
        	String sOther = s.readUTF();
        	String sCalledGroup = s.readUTF();
        	int iResult = s.readInt();
        	int iPriority=0;
        	// The cast requires the stream to actually be a ProtocolDataInputStream, or a
        	// ClassCastException follows. Because write makes the same V8 test, the optional int
        	// stays in step.
        	if(((ProtocolDataInputStream) s).peerCompatibility(ControlStream.V8))
        		iPriority=s.readInt();
            
        	return new RecentCallInfoForUsersEvent(sUserName, sMACString, lTimestamp, sUser, lRecentCallTimestamp, sOther, sCalledGroup, iType, iPriority, iResult);
        }

    	public void write(DataOutputStream s) throws IOException {
    		super.write(s);
    		s.writeUTF(sUser);
    		s.writeLong(lRecentCallTimestamp);
    		s.writeInt(iType);
    		s.writeUTF(sOther);
    		s.writeUTF(sCalledGroup);
    		s.writeInt(iResult);
    		// Matches the V8 test in read; the cast likewise requires a ProtocolDataOutputStream.
    		if(((ProtocolDataOutputStream)s).peerCompatibility(ControlStream.V8))
    			s.writeInt(iPriority);
    	}
    }
    /**
     * Unlike recent-call events, the priority is always sent, with no version check.
     */
    public static class RecentVMessageForUsersEvent extends UserEvent {
	    public long lVMTimestamp;
	    public int iStatus;
	    public int iType;
	    public String sFrom;
	    public String sTo;
	    public int iPriority;
	    
	    /**
	     * Snapshots the voice message's timestamp, status, type, sender, recipient and priority
	     * when the event is built.
	     */
	    public RecentVMessageForUsersEvent(User u, VMessage v) {
	    	super(EventType.etUserEventType, siVMessage, u.sName, u.getMACAddr().toHexString(), Calendar.getInstance().getTimeInMillis());
	    	lVMTimestamp = v.getTimeStamp();
	    	iStatus = v.getStatus();
	    	iType = v.getType();
	    	sFrom = v.getFrom();
	    	sTo = v.getTo();
	    	iPriority = v.getPriority();
	    }
	    public RecentVMessageForUsersEvent(String sUserName, String sMAC, long lTimeStamp, long lVMTimeStamp, int iStatus, int iType, String sFrom, String sTo, int iPriority) {
	    	super(EventType.etUserEventType, siVMessage, sUserName, sMAC, lTimeStamp);
	    	this.lVMTimestamp = lVMTimeStamp;
	    	this.iStatus = iStatus;
	    	this.iType = iType;
	    	this.sFrom = sFrom;
	    	this.sTo = sTo;
	    	this.iPriority = iPriority;
	    }
	    
	    /**
	     * Takes the common header, then the message fields in the same order write appends them.
	     */
	    public static UserEvent read(DataInputStream s) throws IOException {
	    	String sUserName = s.readUTF();
	    	String sMACString = s.readUTF();
	    	long lTimestamp = s.readLong();
	    	long lVMTimestamp = s.readLong();
	    	int iStatus = s.readInt();
	    	int iType = s.readInt();
	    	String sFrom = s.readUTF();
	    	String sTo = s.readUTF();
	    	int iPriority = s.readInt();
	    	return new RecentVMessageForUsersEvent(sUserName, sMACString, lTimestamp, lVMTimestamp, iStatus, iType, sFrom, sTo, iPriority);
	    }
	    
	    public void write (DataOutputStream s) throws IOException {
	    	super.write(s);
	    	s.writeLong(lVMTimestamp);
	    	s.writeInt(iStatus);
	    	s.writeInt(iType);
	    	s.writeUTF(sFrom);
	    	s.writeUTF(sTo);
	    	s.writeInt(iPriority);
	    }
    }
    
    /**
     * The caller passes the new DND state; it is not read from the User.
     */
    public static class DNDUpdatetEvent extends UserEvent {
    	public boolean bDND;

    	public DNDUpdatetEvent(User u, boolean bDND) { 
    		super(EventType.etUserEventType, siDNDUpdate, u.sName, u.getMACAddr().toHexString(), Calendar.getInstance().getTimeInMillis());
    		this.bDND = bDND;
    	}
    	public DNDUpdatetEvent(String sUserName, String sMAC, long lTimestamp, boolean bDND) { 
    		super(EventType.etUserEventType, siDNDUpdate, sUserName, sMAC, lTimestamp);
    		this.bDND = bDND;
    	}

        public static UserEvent read(DataInputStream s) throws IOException {
        	String sUserName = s.readUTF();
        	String sMACString = s.readUTF();
        	long lTimestamp = s.readLong();
        	boolean bDND = s.readBoolean();
        	return new DNDUpdatetEvent(sUserName, sMACString, lTimestamp, bDND);
        }

    	/**
    	 * A single boolean follows the common header.
    	 */
    	public void write(DataOutputStream s) throws IOException {
    		super.write(s);
    		s.writeBoolean(bDND);
    	}
    }
    
}
