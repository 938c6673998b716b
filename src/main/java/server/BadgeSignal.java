/*
 * Holds every badge signal type and moves them between badge and server over a binary protocol.
 * Inbound bytes go through the static read, which checks a signature word, reads a common header
 * (code, version, serial number, MAC address) and hands the body to the matching nested type's
 * read; the caller then sends the result through dispatch(User) to the user's badge or message
 * manager. Outbound signals are built from a User and serialised by write, each subclass adding
 * its body after the common header. The static Server must be set by init before any read, since
 * read asks its updater about version mismatches.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.call.manager.state.CMState;

import java.io.IOException;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-server signal exchange.
 * 
 */
public abstract class BadgeSignal extends Signal
{
	/**
	 * Used only to warn about signals whose signature word does not match.
	 */
	private static final Logger log = LoggerFactory.getLogger(BadgeSignal.class);
	
	/**
	 * Signal codes: each value is both the wire code read in read and the index into sNames, so
	 * codes must stay contiguous from 1 with index 0 reserved for "None".
	 */
	public static final int siVersion = 1;
    public static final int siAck = 2;
    public static final int siPing = 3;
    public static final int siTouch = 4;
    public static final int siName = 5;
    public static final int siAPName = 6;
    public static final int siStartAudio = 7; 
    public static final int siChangeIPAddr = 8; 
    public static final int siEndCall = 9; 
    public static final int siCallerName = 10; 
    public static final int siMessageStatus = 11; 
    public static final int siMessage = 12;
    public static final int siPlayPrompt = 13;
    public static final int siOptions = 14;      // Set bit mask of user options (on & off)
    public static final int siHold = 15;
    public static final int siVMessages = 16;
    public static final int siLog = 17;         // Logging from Badge client to Server
    public static final int siLogOut = 18;
    public static final int siPowerDown = 19;   // Tell badge to power down
    public static final int siHint = 20;
    public static final int siResponses = 21;
    public static final int siBinaryLog = 22;   // Logging from Badge client to Server (binary)
    public static final int siServerNames = 23;
    public static final int siGetBadgeSettings = 24;
    public static final int siBadgeSettings = 25;
    public static final int siUploadLogs = 26;
    public static final int siLabel = 27;
    public static final int siRemoveBadgeSettings = 28;
    
    // NOTE: Change sNames when add new signal types!
    public static final String sNames[] = 
    {
        "None", "Version", "Ack", "Ping", "Touch",
        "Name", "APName", "StartAudio", "ChangeIPAddr", "EndCall", 
        "CallerName", "MessageStatus", "Message", "PlayPrompt", "Options",
        "Hold", "VMessages", "Log", "LogOut", "PowerDown",
        "Hint", "Responses", "BinaryLog", "ServerNames",
        "GetBadgeSettings", "BadgeSettings", "UploadLogs", "Label", "RemoveBadgeSettings"
    };
    
    /**
     * Shared by every instance and set once through init; read dereferences it, so reading before
     * init throws a NullPointerException.
     */
    protected static Server s;
    
    /**
     * Firmware compatibility word sent on every outbound signal; zero unless a constructor
     * supplies one, as Ack and Version do.
     */
    protected int iVersion;
    /**
     * Serial number echoed between badge and server; outbound signals built from a User start at
     * zero.
     */
    protected int iSerialNo;
    protected MACAddr ma;
    protected InetAddress ina;

    /**
     * Must be called before the first read, because read and Version handling consult this
     * server's updater.
     */
    public static void init(Server s_)
    {
        s = s_;
    }
    
    /**
     * Leaves the version word at zero; signals needing another value use the five-argument form.
     */
    public BadgeSignal(int iCode_, int iSerialNo_, MACAddr ma_, InetAddress ina_)
    {
    	this(iCode_, iSerialNo_, ma_, ina_, 0);
    }

    /**
     * The only constructor that sets fields directly; every other constructor chains here.
     */
    public BadgeSignal(int iCode_, int iSerialNo_, MACAddr ma_, InetAddress ina_, int iVersion_)
    {
    	super(iCode_);
    	iVersion = iVersion_;
        iSerialNo = iSerialNo_;
        ma = ma_;
        ina = ina_;
    }
    
    /**
     * Serial number defaults to zero; ServerNames uses this form and then overwrites iSerialNo
     * itself.
     */
    public BadgeSignal(int iCode_, MACAddr ma_, InetAddress ina_)
    {
        this(iCode_, 0, ma_, ina_);
    }

    /**
     * Takes the MAC and IP address from the user, so the signal is addressed to that user's badge
     * with serial zero.
     */
    public BadgeSignal(int iCode_, User u)
    {
        this(iCode_, 0, u.getMACAddr(), u.getInetAddr());
    }

    public int getSerialNo() {return iSerialNo;}
    public void setSerialNo(int iSerialNo_) {iSerialNo = iSerialNo_;}
    public MACAddr getMACAddr() {return ma;}
    public void setMACAddr(MACAddr ma_) {ma = ma_;}
    public InetAddress getInetAddr() {return ina;}
    public void setInetAddr(InetAddress ina_) {ina = ina_;}
    /**
     * The code indexes sNames directly, e.g. siPing (3) gives "Ping"; a code at or past the array
     * length (29 entries) fails the assertion.
     */
    public String getName() {Debug.assertx(iCode < sNames.length); return (sNames[iCode]);}
    /**
     * Ping overrides this; every other type reports false.
     */
    public boolean isFirstPing() {return false;}

    // Only signals received from the badge override this.
    public void dispatch(User u) 
    {
        // Outbound-only types have no handler, so dispatching one of them is an error rather than
        // a silent no-op.
        throw new IllegalStateException();
    }
    
    /**
     * Called when the badge acknowledges this signal; only StartAudio and Message react, the rest
     * ignore the ack.
     */
    public void dispatchAck(User u) 
    {
    }
    
    /**
     * Subclasses append their own fields to this "[serial] Name" prefix.
     */
    public String toString()
    {
        return("[" + iSerialNo + "] " + getName());
    }
    
    /**
     * Header order after Signal's own fields: version int, serial int, then the MAC; read consumes
     * the same three fields after the signature and short code, so both sides must change
     * together.
     */
    public void write(ProtocolDataOutputStream s) throws IOException 
    {
        super.write(s);
        s.writeInt(iVersion);
        s.writeInt(iSerialNo);        
        ma.write(s);
    }

    /**
     * Passes an empty phone-client address, which makes Ping.read take the badge (not phone
     * client) body format.
     */
    public static Signal read(ProtocolDataInputStream s, InetAddress ina) throws IOException 
    {
    	return read(s, ina, "");
    }
    
    /**
     * Returns null for a bad signature or for any code the server does not accept from a badge;
     * callers must handle null.
     */
    public static Signal read(ProtocolDataInputStream s, InetAddress ina, String sPhoneClientIPAddr) throws IOException 
    {
        // Read simple fields
        int iSignature = s.readInt();
        
        // Anything without this exact signature is dropped before the header is read, so a stray
        // packet never reaches the switch.
        if (iSignature != -1364283730) // Expected signal signature word
        {
        	log.warn("Received corrupt signal from IP address " + ina.getHostAddress());
            return null; // Ignore badly formed signals
        }
        
        // The code is a short on the wire but the version and serial number are full ints.
        int iCode = s.readShort();
        int iVersion = s.readInt();
        int iSerialNo = s.readInt();
        MACAddr ma = MACAddr.read(s);

        // On a version mismatch the body is not read at all; a Version signal carrying the
        // updater's compatibility word is returned instead of the requested code.
        if (BadgeSignal.s.getUpdater().isVersionMismatch(iVersion))
            return Version.read(ina, ma, BadgeSignal.s.getUpdater().getVersionSignalVersionWord(iVersion));    
        
        // Read signal body
        switch(iCode)
        {
            // Codes that break here are server-to-badge signals; they fall through to the null
            // return, the same as unknown codes.
            case siVersion: break;
            case siAck: return Ack.read(s, iSerialNo, ma, ina);
            case siStartAudio: break;
            case siPing: return Ping.read(s, iSerialNo, ma, ina, iVersion, sPhoneClientIPAddr);
            case siEndCall: break;
            case siMessageStatus: break;
            case siCallerName: break;
            case siTouch: return Touch.read(s, iSerialNo, ma, ina);
            case siMessage: break;
            case siName: break;
            case siAPName: break;
            case siChangeIPAddr: break;
            case siPlayPrompt: break;
            case siOptions: break;
            case siHold: break;
            case siVMessages: break;
            case siLog: return Log.read(s, iSerialNo, ma, ina);
            case siHint: break;
            case siResponses: return Responses.read(s, iSerialNo, ma, ina);
            case siBinaryLog: return BinaryLog.read(s, iSerialNo, ma, ina);
            case siGetBadgeSettings: return GetBadgeSettings.read(s, iSerialNo, ma, ina);
            case siBadgeSettings: return BadgeSettings.read(s, iSerialNo, ma, ina);
            case siRemoveBadgeSettings: return RemoveBadgeSettings.read(s, iSerialNo, ma, ina);
            default: break;
        }    
         
        // Reached for outbound-only codes and for unknown codes.
        return null;
    }

    /**
     * Built only by read when the updater reports a version mismatch, carrying the compatibility
     * word rather than the badge's own version.
     */
    public static class Version extends BadgeSignal
    {
    	private Version(InetAddress ina_, MACAddr ma_, int iVersion_)
        {
    		// Serial number is fixed at 1, and the version word is set after super because the
    		// four-argument constructor would leave it at zero.
    		super(siVersion, 1, ma_, ina_);
    		iVersion = iVersion_;
        }
    	
    	public static Version read(InetAddress ina_, MACAddr ma_, int iVersion_)
        {
            return new Version(ina_, ma_, iVersion_);
        }
    	
        public String toString()
        {
            return super.toString() + " Firmware version compatibility level: " + iVersion;
        }
    }
    /**
     * Acknowledgement in both directions: the server sends it with the current time, and a
     * received one is rebuilt with zero time.
     */
    public static class Ack extends BadgeSignal
    {
        private int iSeconds;
        private int iMillis;
        private int iTimeZoneOffset;

        public Ack(User u, InetAddress ina_, boolean bFirstPing) 
        {
            // Time and timezone are sent only in reply to a first ping; other acks carry zeros in
            // those fields.
            this(0, u.getMACAddr(), ina_, bFirstPing ? u.getLocalSite().getLocalTime() : 0, bFirstPing ? u.getLocalSite().getTimeZoneOffset() : 0);
        }

        public Ack(int iSerialNo_, MACAddr ma_, InetAddress ina_, long iTime, long iTimeZoneOffset) 
        {
            // Acks always go out with version word 1024, regardless of the badge's version.
            super(siAck, iSerialNo_, ma_, ina_, 1024);
            
            // Splits epoch milliseconds into two ints, e.g. 1234567 ms gives iSeconds 1234 and
            // iMillis 567; the cast keeps only the low 32 bits of the seconds.
            iSeconds = (int)(iTime / 1000);
            iMillis =  (int)(iTime % 1000);
            this.iTimeZoneOffset = (int) iTimeZoneOffset;
        }

        public static BadgeSignal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_)  throws IOException 
        {
            // Reads no body bytes; an inbound ack only needs the header fields.
            return new Ack(iSerialNo_, ma_, ina_, 0, 0);
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeInt(iSeconds);
            s.writeInt(iMillis);
             // The timezone int is written only for Gen5 devices, so other badges receive an ack
             // eight bytes shorter.
             if(DeviceInfo.isGen5(ma))
                 s.writeInt(iTimeZoneOffset);

        }
    }
    /**
     * Periodic status from a badge or phone client; the only signal whose body format depends on
     * which of the two sent it.
     */
    public static class Ping extends BadgeSignal
    {
        private PingInfo pi;
        private String sPhoneClientIPAddr;

        private Ping(int iSerialNo_, MACAddr ma_, InetAddress ina_, PingInfo pi_, int iVersion_, String sPhoneClientIPAddr_) 
        {
            super(siPing, iSerialNo_, ma_, ina_, iVersion_);
            pi = pi_;
            sPhoneClientIPAddr = sPhoneClientIPAddr_;
        }

        public static Signal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_, int iVersion_, String sPhoneClientIPAddr_) throws IOException 
        {
            // An empty address selects the badge body format; any other value selects the
            // phone-client format, and the address is kept for handlePing.
            PingInfo pi_ = sPhoneClientIPAddr_.equals("") ? PingInfo.read(s) : PingInfo.readFromPhoneClient(s);
            return new Ping(iSerialNo_, ma_, ina_, pi_, iVersion_, sPhoneClientIPAddr_);
        }
        
        public void dispatch(User u) 
        {
            u.getBadgeMan().handlePing(ina, pi, iVersion, sPhoneClientIPAddr);
        }

        /**
         * A ping counts as first when the badge state in its PingInfo equals 2; Ack uses first
         * pings to decide whether to send the time.
         */
        public boolean isFirstPing() {return(pi.iBadgeState == 2);}

        public String toString()
        {
            return super.toString() + " IP=" + ina.getHostAddress() + " MAC=" + ma + " " + pi;
        }
    }
    /**
     * Carries a single touch code from the badge to the badge manager.
     */
    public static class Touch extends BadgeSignal
    {
        int iTouchCode;

        private Touch(int iSerialNo_, MACAddr ma_, InetAddress ina_, int iTouchCode_) 
        {
            super(siTouch, iSerialNo_, ma_, ina_);
            iTouchCode = iTouchCode_;
        }

        public static Signal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_) throws IOException 
        {
            // The touch code is a short on the wire, stored widened to int.
            int iTouchCode_ = s.readShort();
            return new Touch(iSerialNo_, ma_, ina_, iTouchCode_);
        }
        
        public void dispatch(User u) 
        {
            u.getBadgeMan().handleTouch(ina, iTouchCode);
        }
        
        public String toString()
        {
            return super.toString() + " Code=" + iTouchCode;
        }
    }
    /**
     * Sends the user's login name and the full name the badge should display, in that order.
     */
    public static class Name extends BadgeSignal
    {
        private String sUserName;
        private String sFullName;

        public Name(User u) 
        {
            super(siName, u);
            sUserName = u.getUserName();
            // The user is passed both as receiver and as argument, so the displayed name is
            // computed for the user themself.
            sFullName = u.getFullNameOnBadge(u);
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeUTF(sUserName);
            s.writeUTF(sFullName);
        }
    }
    /**
     * Sends one name string to the badge after the header.
     */
    public static class APName extends BadgeSignal
    {
        private String sName;

        public APName(User u, String sName_) 
        {
            super(siAPName, u);
            sName = sName_;
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeUTF(sName);
        }

        public String toString()
        {
            return super.toString() + " Name=" + sName;
        }
    }
    /**
     * Tells the badge to start audio; the call state is kept only locally and is not written.
     */
    public static class StartAudio extends BadgeSignal
    {
        private AudioSettings as;
        /**
         * Held so the ack can tell the call manager that audio started on this specific call.
         */
        private CMState cs;

        public StartAudio(User u, AudioSettings as_, CMState cs_) 
        {
            super(siStartAudio, u);
            as = as_;
            cs = cs_;
        }

        public AudioSettings getAudioSettings() {return(as);}

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            as.write(s);
        }

        /**
         * If the call ended before the badge acknowledged, the ack is ignored so a dead call is
         * not reported as started.
         */
        public void dispatchAck(User u) 
        {
            if(!cs.isDead())
                u.getCallMan().handleAudioStarted(cs);
        }

        public String toString()
        {
            return super.toString() + " " + as.toString();
        }
    }
    /**
     * Tells the badge about an address change by sending the old and new addresses as raw bytes.
     */
    public static class ChangeIPAddr extends BadgeSignal
    {
        public InetAddress ipAddrOld;
        public InetAddress ipAddrNew;

        public ChangeIPAddr(User u, InetAddress ipAddrOld_, InetAddress ipAddrNew_)
        {
            super(siChangeIPAddr, u);
            ipAddrOld = ipAddrOld_;
            ipAddrNew = ipAddrNew_;
        }
        
        public InetAddress getOldIPAddr() {return(ipAddrOld);}
        public InetAddress getNewIPAddr() {return(ipAddrNew);}

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            // No length prefix is written, so the badge relies on the address length: 4 bytes for
            // IPv4, 16 for IPv6.
            byte byaAddrOld[] = ipAddrOld.getAddress();
            byte byaAddrNew[] = ipAddrNew.getAddress();
            s.write(byaAddrOld, 0, byaAddrOld.length);
            s.write(byaAddrNew, 0, byaAddrNew.length);
        }
    }
    /**
     * Header-only signal; no body is written.
     */
    public static class EndCall extends BadgeSignal
    {
        public EndCall(User u) 
        {
            super(siEndCall, u);
        }
    }
    /**
     * Caller details shown on the badge for an incoming call.
     */
    public static class CallerName extends BadgeSignal
    {
        private String sCaller;
        private String sCallerEntityNo;
        private int iCallType;
        private int iPriority;
        private String sCallerEntityID; 

        public CallerName(User u, String sCaller_) 
        {
            // The short form sends empty entity strings and zero call type and priority.
            this(u, sCaller_, "", "", 0, 0);
        }

        public CallerName(User u, String sCaller_, String sCallerEntityNo, String sCallerEntityID, int iCallType, int iPriority) 
        {
            super(siCallerName, u);
            sCaller = sCaller_;
            this.sCallerEntityNo = sCallerEntityNo;
            this.iCallType = iCallType;
            this.iPriority = iPriority;
            this.sCallerEntityID = sCallerEntityID;    
        }

        /**
         * Wire order differs from the constructor's parameter order: entity number, then call type
         * and priority, then entity ID last.
         */
        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeUTF(sCaller);
            s.writeUTF(sCallerEntityNo);
            s.writeInt(iCallType);
            s.writeInt(iPriority);
            
            s.writeUTF(sCallerEntityID);
        }

        public String toString()
        {
            return super.toString() + " " + sCaller + " [CalledEntityID=" + sCallerEntityID + "]";
        }
    }
    /**
     * Sends a fixed block of message status bytes.
     */
    public static class MessageStatus extends BadgeSignal
    {
        private byte[] byStatus;
    
        public MessageStatus(User u, byte[] byStatus_) 
        {
            super(siMessageStatus, u);
            byStatus = byStatus_;
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            // Always writes exactly 20 bytes, so the array must hold at least 20; only the first
            // 20 are sent.
            s.write(byStatus, 0, 20);
        }
    }
    /**
     * Carries a text message to the badge; the ack is passed to the message manager for that
     * message.
     */
    public static class Message extends BadgeSignal
    {
        private TMessage m;
        /**
         * Kept because the message serialises itself for a specific user in write.
         */
        private User u;

        public Message(User u, TMessage m_)
        {
            super(siMessage, u);
            m = m_;
            this.u = u;
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            m.writeToBadge(s, u);
        }

        /**
         * Uses the user passed at ack time, not the stored one, to reach the message manager.
         */
        public void dispatchAck(User u_) 
        {
            u_.getTMessageMan().handleMessageAck(m);
        }
    }
    /**
     * Asks the badge to play a prompt file, optionally forcing the speaker.
     */
    public static class PlayPrompt extends BadgeSignal
    {
        private String sPromptFile;
        private boolean bForceSpeaker;
    
        /**
         * Package-private, so only code in this package can build prompts.
         */
        PlayPrompt(User u, String sPrompt, boolean bForceSpeaker_)
        {
            super(siPlayPrompt, u);
            // Drops the first two characters and appends ".wav", e.g. "p:intro" becomes
            // "intro.wav"; a prompt shorter than two characters throws.
            sPromptFile = sPrompt.substring(2) + ".wav";
            bForceSpeaker = bForceSpeaker_;
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeUTF(sPromptFile);
            s.writeBoolean(bForceSpeaker);
        }
        
        public String toString()
        {
            return super.toString() + " Prompt=" + sPromptFile;
        }
    }
    /**
     * Sends the user's option bit mask as one int.
     */
    public static class Options extends BadgeSignal
    {
        private int iOptions;

        public Options(User u)
        {
            super(siOptions, u);
            // The mask is copied when the signal is built, so later option changes need a new
            // signal.
            iOptions = u.getOptions();
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeInt(iOptions);
        }

        public String toString()
        {
            return super.toString() + " BitMask=" + iOptions;
        }
    }
    /**
     * Sends a single boolean hold flag.
     */
    public static class Hold extends BadgeSignal
    {
        private boolean bHold;

        public Hold(User u, boolean bHold_)
        {
            super(siHold, u);
            bHold = bHold_;
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeBoolean(bHold);
        }
    }
    /**
     * Tells the badge how many messages are undelivered, whether to alert, and who sent them.
     */
    public static class VMessages extends BadgeSignal
    {
        private int cUndelivered;
        private boolean bAlert;
        private String sSender;
    
        public VMessages(User u, int cUndelivered_, boolean bAlert_, String sSender_) 
        {
            super(siVMessages, u);
            cUndelivered = cUndelivered_;
            bAlert = bAlert_;
            sSender = sSender_;
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            // The count goes out as a short while the field is an int.
            s.writeShort(cUndelivered);
            s.writeBoolean(bAlert);
            s.writeUTF(sSender);
        }
    }
    /**
     * Text log line sent by the badge; the server forwards it to the badge manager together with
     * the sender's address and MAC.
     */
    public static class Log extends BadgeSignal
    {
        private int iType;
        private String sLog;

        private Log(int iSerialNo_, MACAddr ma_, InetAddress ina_, int iType_, String sLog_) 
        {
            super(siLog, iSerialNo_, ma_, ina_);
            iType = iType_;
            sLog = sLog_;
        }

        public static Signal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_) throws IOException 
        {
            // Body is a short log type followed by a UTF string.
            int iType_ = s.readShort();
            String sLog_ = s.readUTF();
            return new Log(iSerialNo_, ma_, ina_, iType_, sLog_);
        }
        
        public void dispatch(User u) 
        {
            u.getBadgeMan().handleLog(ina, iType, sLog, ma);
        }
    }
    /**
     * Header-only signal.
     */
    public static class LogOut extends BadgeSignal
    {
        public LogOut(User u) 
        {
            super(siLogOut, u);
        }
    }
    /**
     * Header-only signal.
     */
    public static class PowerDown extends BadgeSignal
    {
        public PowerDown(User u) 
        {
            super(siPowerDown, u);
        }
    }
    /**
     * Sends one hint string and shows it in toString.
     */
    public static class Hint extends BadgeSignal
    {
        private String sHint;

        public Hint(User u, String sHint_) 
        {
            super(siHint, u);
            sHint = sHint_;
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeUTF(sHint);
        }

        public String toString()
        {
            return super.toString() + " Hint=" + sHint;
        }
    }
    /**
     * Travels both ways: built from a User when sent, read from the stream when received, with the
     * same seqNo-then-string layout.
     */
    public static class Responses extends BadgeSignal
    {
        private int iSeqNo;
        private String sResponses;

        /**
         * Outbound form, addressed through the user's MAC and IP address.
         */
        public Responses(User u, int iSeqNo_, String sResponses_) 
        {
            super(siResponses, u);
            iSeqNo = iSeqNo_;
            sResponses = sResponses_;
        }

        /**
         * Inbound form used by read, keeping the badge's serial number.
         */
        private Responses(int iSerialNo_, MACAddr ma_, InetAddress ina_, int iSeqNo_, String sResponses_) 
        {
            super(siResponses, iSerialNo_, ma_, ina_);
            iSeqNo = iSeqNo_;
            sResponses = sResponses_;
        }

        public static Signal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_) throws IOException 
        {
            int iSeqNo_ = s.readInt();
            String sResponses_ = s.readUTF();
            return new Responses(iSerialNo_, ma_, ina_, iSeqNo_, sResponses_);
        }
        
        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeInt(iSeqNo);
            s.writeUTF(sResponses);
        }
        
        /**
         * Passes the sequence number so the message manager can match the responses to what it
         * sent.
         */
        public void dispatch(User u) 
        {
            u.getTMessageMan().handleResponses(iSeqNo, sResponses);
        }
    }
    /**
     * Binary log block from the badge, read with an explicit length prefix.
     */
    public static class BinaryLog extends BadgeSignal
    {
        private int iType;
        private byte[] byLog;

        private BinaryLog(int iSerialNo_, MACAddr ma_, InetAddress ina_, int iType_, byte[] byLog_) 
        {
            super(siBinaryLog, iSerialNo_, ma_, ina_);
            iType = iType_;
            byLog = byLog_;
        }
        public static Signal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_) throws IOException 
        {
            int iType_ = s.readShort();
            // The length is a signed short, so at most 32767 bytes; a negative value is rejected
            // before allocation.
            int cbLog_ = s.readShort();
            if (cbLog_ < 0)
                throw new IOException("Invalid binary log length " + cbLog_);
            byte[] byLog_ = new byte[cbLog_];
            int cbRead = 0;
            // A single read may return fewer bytes than asked, so this loops until the buffer is
            // full, e.g. 300 bytes arriving as 200 then 100; end of stream first throws.
            while (cbRead < byLog_.length)
            {
                int n = s.read(byLog_, cbRead, byLog_.length - cbRead);
                if (n < 0)
                    throw new IOException("Unexpected end of binary log data");
                cbRead += n;
            }
            return new BinaryLog(iSerialNo_, ma_, ina_, iType_, byLog_);
        }
        public void dispatch(User u) 
        {
            u.getBadgeMan().handleBinaryLog(ina, iType, byLog, ma);
        }
    }
    /**
     * Sends the server list, the master name and a redirect flag to a badge addressed by MAC and
     * IP rather than by User.
     */
    public static class ServerNames extends BadgeSignal
    {
        private String sServerNames;
        private String sMaster;
        private boolean bRedirect;
    
        public ServerNames(int iSerialNo_, MACAddr ma_, InetAddress ina_, String sServerNames_, String sMaster, boolean bRedirect) 
        {
            // The three-argument constructor zeroes the serial number, so the given one is set
            // afterwards.
            super(siServerNames, ma_, ina_);
            sServerNames = sServerNames_;
            this.sMaster = sMaster; 
            this.iSerialNo = iSerialNo_;
            this.bRedirect = bRedirect;
        }
    
        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeUTF(sServerNames);
            s.writeUTF(sMaster);
            s.writeBoolean(bRedirect);
        }
        
        public String toString()
        {
            return super.toString() + " ServerNames=" + sServerNames + " Master=" + sMaster + " bRedirect=" + bRedirect;
        }
    }
    /**
     * Badge request for its settings for one device type.
     */
    public static class GetBadgeSettings extends BadgeSignal
    {
        private int iDeviceType;

        public GetBadgeSettings(int iSerialNo_, MACAddr ma_, InetAddress ina_, int iDeviceType_) 
        {
            super(siGetBadgeSettings, iSerialNo_, ma_, ina_);
            iDeviceType = iDeviceType_;
        }

        public static Signal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_) throws IOException 
        {
            int iDeviceType_ = s.readInt();
            return new GetBadgeSettings(iSerialNo_, ma_, ina_, iDeviceType_);
        }
        
        public void dispatch(User u) 
        {
            // Only the device type goes to the badge manager; the header's MAC and address are not
            // passed on.
            u.getBadgeMan().handleGetBadgeSettings(iDeviceType);
        }

        public String toString()
        {
            return super.toString() + " DeviceType=" + iDeviceType;
        }
    }
	/**
	 * Settings set in either direction: read from a badge or built from a user's stored settings.
	 */
	public static class BadgeSettings extends BadgeSignal
    {
        private BadgeSettingSet bss;
        
        public BadgeSettings(int iSerialNo_, MACAddr ma_, InetAddress ina_, BadgeSettingSet bss_) 
        {
            super(siBadgeSettings, iSerialNo_, ma_, ina_);
            bss = bss_;
        }

        /**
         * Looks up the user's settings for the given device type when the signal is built.
         */
        public BadgeSettings(User u, int iDeviceType_)
        {
            super(siBadgeSettings, u);
            bss = u.getBadgeSettings(iDeviceType_);

        }

        /**
         * The body is entirely the settings set's own serialised form.
         */
        public static Signal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_) throws IOException 
        {
            BadgeSettingSet bss_ = BadgeSettingSet.read(s);
            
            return new BadgeSettings(iSerialNo_, ma_, ina_, bss_);
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            bss.write(s);
        }
        
        public void dispatch(User u)
        {
        	u.getBadgeMan().handleBadgeSettings(bss);
        }

        public String toString()
        {
            return super.toString() + " " + bss;
        }
    }
    /**
     * Header-only signal.
     */
    public static class UploadLogs extends BadgeSignal
    {
        public UploadLogs(User u) 
        {
            super(siUploadLogs, u);
        }
    }
    /**
     * Sends one label string after the header.
     */
    public static class Label extends BadgeSignal
    {
        private String sLabel;

        public Label(User u, String sLabel_) 
        {
            super(siLabel, u);
            sLabel = sLabel_;
        }

        public void write(ProtocolDataOutputStream s) throws IOException 
        {
            super.write(s);
            s.writeUTF(sLabel);
        }

    }
    /**
     * Badge request to remove its settings for one device type, read as a single int and passed to
     * the badge manager.
     */
    public static class RemoveBadgeSettings extends BadgeSignal
    {
        private int iDeviceType;

        public RemoveBadgeSettings(int iSerialNo_, MACAddr ma_, InetAddress ina_, int iDeviceType_) 
        {
            super(siRemoveBadgeSettings, iSerialNo_, ma_, ina_);
            iDeviceType = iDeviceType_;
        }
        
        public static Signal read(ProtocolDataInputStream s, int iSerialNo_, MACAddr ma_, InetAddress ina_) throws IOException 
        {
        	int iDeviceType_ = s.readInt();
            return new RemoveBadgeSettings(iSerialNo_, ma_, ina_, iDeviceType_);
        }

        public void dispatch(User u) 
        {
        	u.getBadgeMan().handleRemoveBadgeSettings(iDeviceType);
        }

        public String toString()
        {
            return super.toString() + " DeviceType=" + iDeviceType;
        }
    }
}
