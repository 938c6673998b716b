/*
 * Defines the binary signals exchanged with telephony gateways: a numeric code per message, a name
 * table indexed by that code, and one nested class per message. Outgoing signals serialize through
 * write, which runs Signal.write, adds line and session, and then adds any body fields. Incoming
 * bytes go through the static read, which checks a signature, reads a header of code, line and
 * session, and hands off to the matching nested read to parse the body in the same order. A parsed
 * signal is passed to a gateway by dispatch, which calls one handle method with the signal's
 * fields.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.net.InetAddress;

public abstract class PhoneSignal extends Signal {
    /**
     * Each code is also the index of its name in sNames, so a new code must be added to both lists
     * at the same position.
     */
    public static final int siInitGateway = 1;
    public static final int siConfiguration = 2;
    public static final int siAllocLine = 3;
    public static final int siStartAudio = 4;
    public static final int siDial = 5;
    public static final int siDialResult = 6;
    public static final int siChangeIPAddr = 7;
    public static final int siHangUp = 8;
    public static final int siIncoming = 9;
    public static final int siDTMF = 10;
    public static final int siRestart = 11;
    public static final int siReady = 12;
    public static final int siStartDChannelTrace = 13;
    public static final int siSetServerIPAddrs = 14;
    public static final int siHeartbeat = 15;
    public static final int siErrorMessage = 16;
    public static final int siChangeCapacity = 17;
    public static final int siPhoneClient = 18;
    public static final int siSetVMIClientID = 19;
    public static final int siVMIResponseResult = 20;
    public static final int siInitiateIncoming = 21;

    /**
     * Index 0 is "None" because codes start at 1. getName returns sNames[iCode], so siDTMF = 10
     * gives sNames[10] = "DTMF" and siErrorMessage = 16 gives "Error".
     */
    public static final String[] sNames = {"None", "InitGateway", "Configuration", "AllocLine", "StartAudio", "Dial",
                                            "DialResult", "ChangeIPAddr", "HangUp", "Incoming", "DTMF", "Restart",
                                            "Ready", "StartDChannelTrace", "SetServerIPAddrs", "Heartbeat",
                                            "Error", "ChangeCapacity", "PhoneClient", "SetVMIClientID",
                                            "VMIResponseResult", "InitiateIncoming"
                                            };

    /**
     * Shared by every nested signal. Both are written after the base header and filled from the
     * header on read; 0 is used where a signal concerns no line or session.
     */
    protected int iLine;
    protected int iSession;

    public static class InitGateway extends PhoneSignal {
        private String sExtSiteName;

        /**
         * The session is fixed at 0, so only the line number and the site name matter to
         * handleInitGateway.
         */
        public InitGateway(int iLine, String sExtSiteName) {
            super(siInitGateway, iLine, 0);

            this.sExtSiteName = sExtSiteName;
        }

        /**
         * The body is one UTF string. PhoneSignal.read has already consumed the header, so the
         * stream is positioned at the body.
         */
        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            String sExtSiteName = s.readUTF();
            return new InitGateway(iLine, sExtSiteName);
        }

        public void dispatch(TelGateway g) {
            g.handleInitGateway(iLine, sExtSiteName);
        }
    }

    public static class Configuration extends PhoneSignal {
        private TelGateway.Configuration c;
        
        public Configuration(TelGateway.Configuration c) {
            super(siConfiguration, 0, 0);
            this.c = c;
        }
    
        /**
         * The configuration writes its own fields right after the header, so a receiver must parse
         * them in the order TelGateway.Configuration writes them.
         */
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            c.write(s);
        }
    }

    public static class Restart extends PhoneSignal {
        public Restart() {
            super(siRestart, 0, 0);
        }
    }

    public static class Ready extends PhoneSignal {
        public Ready() {
            super(siReady, 0, 0);
        }

        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            return new Ready();
        }

        public void dispatch(TelGateway g) {
            g.handleReady();
        }
    }

    /**
     * It goes through PhoneGatewaySignal, so dispatching it casts the gateway to PhoneGateway. It
     * sends only the header, with line and session both 0.
     */
    public static class StartDChannelTrace extends PhoneGatewaySignal {
        public StartDChannelTrace() {
            super(siStartDChannelTrace, 0, 0);
        }
    }

    public static class StartAudio extends PhoneSignal {
        private AudioSettings as;

        /**
         * Line and session come from the line object, or are 0 and 0 when it is null.
         */
        public StartAudio(TelGateway.TelLine l, AudioSettings as) {
            super(siStartAudio, l);

            this.as = as;
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            // The audio settings write their own fields after the header.
            as.write(s);
        }

        public String toString() {
            return super.toString() + " " + as.toString();
        }
    }

    public static class Dial extends PhoneSignal {
        private String sPhoneNo;
        private boolean bAutoAnswer;
        private String sCallerInfo;
        private boolean bRingback;

        /**
         * Convenience form that always sends auto-answer as false.
         */
        public Dial(String sPhoneNo, String sCallerInfo, boolean bRingback, int iSession) {
            this(sPhoneNo, false, sCallerInfo, bRingback, iSession);
        }

        public Dial(String sPhoneNo, boolean bAutoAnswer, String sCallerInfo, boolean bRingback, int iSession) {
            super(siDial, 0, iSession);

            this.sPhoneNo = sPhoneNo;
            this.bAutoAnswer = bAutoAnswer;
            this.sCallerInfo = sCallerInfo;
            this.bRingback = bRingback;
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);

            s.writeUTF(sPhoneNo);
            s.writeBoolean(bAutoAnswer);
            s.writeUTF(sCallerInfo);

            // The ringback flag is added only when ServerConfig reports 42SP2 dial signaling, so
            // the length of the body depends on that setting. A new ServerConfig is created on
            // each write.
            if (new ServerConfig().is42SP2DialSignaling())
                s.writeBoolean(bRingback);
        }

        public String toString() {
            return super.toString() + " PhoneNo=" + sPhoneNo + " AutoAnswer=" + bAutoAnswer + " CallerInfo="
                   + sCallerInfo + " Ringback=" + bRingback;
        }
    }

    public static class DialResult extends PhoneSignal {
        private int iDialResult;

        /**
         * Built by read from the header's line and session plus the one int that follows the
         * header.
         */
        public DialResult(int iLine, int iSession, int iDialResult) {
            super(siDialResult, iLine, iSession);

            this.iDialResult = iDialResult;
        }

        public void dispatch(TelGateway g) {
            g.handleDialResult(iLine, iSession, iDialResult);
        }

        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            int iDialResult = s.readInt();

            return new DialResult(iLine, iSession, iDialResult);
        }
    }

    public static class HangUp extends PhoneSignal {
        private int iReason;

        /**
         * iReason keeps its default of 0, so a hang-up built from a line always carries reason 0.
         */
        public HangUp(TelGateway.TelLine l) {
            super(siHangUp, l);
        }

        public HangUp(int iLine, int iSession, int iReason) {
            super(siHangUp, iLine, iSession);

            this.iReason = iReason;
        }

        /**
         * The body is one int, the same one write sends, so HangUp reads back what it writes.
         */
        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            int iReason = s.readInt();

            return new HangUp(iLine, iSession, iReason);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);

            s.writeInt(iReason);
        }

        public void dispatch(TelGateway g) {
            g.handleHangUp(iLine, iSession, iReason);
        }
    }

    public static class Incoming extends PhoneSignal {
        private String sCallerID;
        private String sDID;

        public Incoming(int iLine, int iSession, String sCallerID, String sDID) {
            super(siIncoming, iLine, iSession);

            this.sCallerID = sCallerID;
            this.sDID = sDID;
        }

        /**
         * Caller ID comes before DID; both are UTF strings.
         */
        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            String sCallerID = s.readUTF();
            String sDID = s.readUTF();

            return new Incoming(iLine, iSession, sCallerID, sDID);
        }

        public void dispatch(TelGateway g) {
            g.handleIncomingCall(iLine, iSession, sCallerID, sDID);
        }

        public String toString() {
            return super.toString() + " CallerID=" + sCallerID + " DID=" + sDID;
        }
    }

    public static class ChangeIPAddr extends PhoneSignal {
        private InetAddress ipAddrOld;
        private InetAddress ipAddrNew;

        public ChangeIPAddr(TelGateway.TelLine l, InetAddress ipAddrOld, InetAddress ipAddrNew) {
            super(siChangeIPAddr, l);

            this.ipAddrOld = ipAddrOld;
            this.ipAddrNew = ipAddrNew;
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);

            // Raw address bytes are written with no length prefix: 4 bytes for IPv4 and 16 for
            // IPv6. Two IPv4 addresses therefore add 8 bytes after the header, and the receiver
            // has to know the address family to split them.
            byte[] byaOld = ipAddrOld.getAddress();
            byte[] byaNew = ipAddrNew.getAddress();
            s.write(byaOld, 0, byaOld.length);
            s.write(byaNew, 0, byaNew.length);
        }

        public String toString() {
            return super.toString() + " IPAddrOld=" + ipAddrOld.getHostAddress() + " IPAddrNew="
                   + ipAddrNew.getHostAddress();
        }
    }

    public static class DTMF extends PhoneSignal {
        private char chDTMF;

        public DTMF(TelGateway.TelLine l, char chDTMF) {
            super(siDTMF, l);

            this.chDTMF = chDTMF;
        }

        public DTMF(int iLine, int iSession, char chDTMF) {
            super(siDTMF, iLine, iSession);

            this.chDTMF = chDTMF;
        }

        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            // The digit is carried as a 16-bit short and cast back to char, which mirrors
            // writeShort in write. For example, '5' goes out as 53 and reads back as '5'.
            char chDTMF = (char)s.readShort();

            return new DTMF(iLine, iSession, chDTMF);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);

            s.writeShort(chDTMF);
        }

        public void dispatch(TelGateway g) {
            g.handleDTMF(iLine, iSession, chDTMF);
        }

        public String toString() {
            return super.toString() + " DTMF: " + chDTMF;
        }
    }

    public static class SetServerIPAddrs extends PhoneSignal {
        private String sServerIPAddrs;

        /**
         * All the addresses travel as one UTF string; this class neither splits nor checks it.
         */
        public SetServerIPAddrs(String sServerIPAddrs) {
            super(siSetServerIPAddrs, 0, 0);

            this.sServerIPAddrs = sServerIPAddrs;
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);

            s.writeUTF(sServerIPAddrs);
        }
    }

    public static class Heartbeat extends PhoneSignal {
        public Heartbeat() {
            super(siHeartbeat, 0, 0);
        }

        /**
         * Returns false, as PhoneClient also does. No other signal in this class overrides
         * isLoggable.
         */
        public boolean isLoggable() {
            return false;
        }

        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            return new Heartbeat();
        }

        public void dispatch(TelGateway g) {
            g.handleHeartbeat();
        }
    }

    public static class ErrorMessage extends PhoneSignal {
        private int iErrorCode;
        private String sError;

        public ErrorMessage(int iLine, int iSession, int iErrorCode, String sError) {
            super(siErrorMessage, iLine, iSession);

            this.iErrorCode = iErrorCode;
            this.sError = sError;
        }

        /**
         * The body is the int error code followed by the UTF message text.
         */
        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            int iErrorCode = s.readInt();
            String sError = s.readUTF();
            return new ErrorMessage(iLine, iSession, iErrorCode, sError);
        }

        public void dispatch(TelGateway g) {
            g.handleErrorMessage(iLine, iSession, iErrorCode, sError);
        }

        public String toString() {
            return super.toString() + " ErrorCode=" + iErrorCode + " Error=" + sError;
        }
    }

    /**
     * Base for signals handled only by a PhoneGateway. dispatch(TelGateway) casts the gateway,
     * which throws ClassCastException for any other gateway type, and then calls the PhoneGateway
     * overload. Subclasses override that overload; a subclass that does not override it reaches
     * Debug.fail.
     */
    public static class PhoneGatewaySignal extends PhoneSignal {
        public PhoneGatewaySignal(int iCode, int iLine, int iSession) {
            super(iCode, iLine, iSession);
        }

        public void dispatch(TelGateway g) {
            dispatch((PhoneGateway)g);
        }

        public void dispatch(PhoneGateway g) {
            Debug.fail();
        }
    }

    public static class ChangeCapacity extends PhoneGatewaySignal {
        /**
         * Signed change in capacity, passed as-is to handleChangeCapacity. dispatch does not pass
         * on the line and session.
         */
        private int cDelta;

        public ChangeCapacity(int iLine, int iSession, int cDelta) {
            super(siChangeCapacity, iLine, iSession);

            this.cDelta = cDelta;
        }

        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            int cDelta = s.readInt();

            return new ChangeCapacity(iLine, iSession, cDelta);
        }

        public void dispatch(PhoneGateway g) {
            g.handleChangeCapacity(cDelta);
        }

        public String toString() {
            return super.toString() + " Delta=" + cDelta;
        }
    }

    /**
     * Works like PhoneGatewaySignal, but narrows the gateway to PhoneClientGateway before calling
     * the typed overload.
     */
    public static class PhoneClientGatewaySignal extends PhoneSignal {
        public PhoneClientGatewaySignal(int iCode, int iLine, int iSession) {
            super(iCode, iLine, iSession);
        }

        public void dispatch(TelGateway g) {
            dispatch((PhoneClientGateway)g);
        }

        public void dispatch(PhoneClientGateway g) {
            Debug.fail();
        }
    }

    public static class PhoneClient extends PhoneClientGatewaySignal {
        private String sMACAddr;
        private String sIPAddr;
        private String sHexSignal;

        public PhoneClient(int iLine, int iSession, String sMACAddr, String sIPAddr, String sHexSignal) {
            super(siPhoneClient, iLine, iSession);

            this.sMACAddr = sMACAddr;
            this.sIPAddr = sIPAddr;
            this.sHexSignal = sHexSignal;
        }

        public String getIPAddr() {
            return sIPAddr;
        }

        /**
         * This class overrides dispatch(TelGateway) directly and casts inline, so the
         * PhoneClientGateway overload in its base class is never reached for this signal.
         */
        public void dispatch(TelGateway g) {
            ((PhoneClientGateway)g).handlePhoneClientSignal(sMACAddr, sIPAddr, sHexSignal);
        }

        public boolean isLoggable() {
            return false;
        }

        /**
         * The header's line and session are ignored, and the signal is built with 0 and 0. The
         * body is three UTF strings, MAC, IP and hex payload, in the same order write sends them.
         */
        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            String sMACAddr = s.readUTF();
            String sIPAddr = s.readUTF();
            String sHexSignal = s.readUTF();
            return new PhoneClient(0, 0, sMACAddr, sIPAddr, sHexSignal);
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
            s.writeUTF(sMACAddr);
            s.writeUTF(sIPAddr);
            s.writeUTF(sHexSignal);
        }

        /**
         * Leaves out the hex payload and shows only the two addresses.
         */
        public String toString() {
            return super.toString() + " MACAddr=" + sMACAddr + " IPAddr=" + sIPAddr;
        }
    }

    /**
     * Same narrowing pattern as PhoneGatewaySignal, for RSIPGateway handlers. The second
     * constructor takes line and session from a line object.
     */
    public static class RSIPGatewaySignal extends PhoneSignal {
        public RSIPGatewaySignal(int iCode, int iLine, int iSession) {
            super(iCode, iLine, iSession);
        }

        public RSIPGatewaySignal(int iCode, TelGateway.TelLine l) {
            super(iCode, l);
        }

        public void dispatch(TelGateway g) {
            dispatch((RSIPGateway)g);
        }

        public void dispatch(RSIPGateway g) {
            Debug.fail();
        }
    }

    public static class SetVMIClientID extends RSIPGatewaySignal {
        private String sVMIClientID;

        public SetVMIClientID(String sVMIClientID) {
            super(siSetVMIClientID, 0, 0);

            this.sVMIClientID = sVMIClientID;
        }

        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            String sVMIClientID = s.readUTF();

            return new SetVMIClientID(sVMIClientID);
        }

        public void dispatch(RSIPGateway g) {
            g.handleSetVMIClientID(sVMIClientID);
        }

        public String toString() {
            return super.toString() + " VMIClientID=" + sVMIClientID;
        }
    }

    public static class VMIResponseResult extends RSIPGatewaySignal {
        private int iVMIMessageID;
        private String sCallerID;
        private String sDID;
        private int iResult;

        public VMIResponseResult(int iVMIMessageID, String sCallerID, String sDID, int iResult) {
            super(siVMIResponseResult, 0, 0);

            this.iVMIMessageID = iVMIMessageID;
            this.sCallerID = sCallerID;
            this.sDID = sDID;
            this.iResult = iResult;
        }

        /**
         * Body order is message ID (int), caller ID, DID, result (int); it must match the
         * gateway's layout exactly.
         */
        public static Signal read(ProtocolDataInputStream s, int iLine, int iSession) throws IOException {
            int iVMIMessageID = s.readInt();
            String sCallerID = s.readUTF();
            String sDID = s.readUTF();
            int iResult = s.readInt();

            return new VMIResponseResult(iVMIMessageID, sCallerID, sDID, iResult);
        }

        public void dispatch(RSIPGateway g) {
            g.handleVMIResponseResult(iVMIMessageID, sCallerID, sDID, iResult);
        }

        public String toString() {
            return super.toString() + " VMIMessageID=" + iVMIMessageID + " CallerID=" + sCallerID +
                " DID=" + sDID + " Result=" + iResult;
        }
    }

    public static class InitiateIncoming extends RSIPGatewaySignal {
        private int iVMIMessageID;
        private String sDID;

        /**
         * Sent with line and session 0. PhoneSignal.read has no case for this code.
         */
        public InitiateIncoming(int iVMIMessageID, String sDID) {
            super(siInitiateIncoming, 0, 0);

            this.iVMIMessageID = iVMIMessageID;
            this.sDID = sDID;
        }

        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);

            s.writeInt(iVMIMessageID);
            // The message ID is written before the DID.
            s.writeUTF(sDID);
        }

        public String toString() {
            return super.toString() + " VMIMessageID=" + iVMIMessageID + " DID=" + sDID;
        }
    }

    public PhoneSignal(int iCode, int iLine, int iSession) {
        super(iCode);

        this.iLine = iLine;
        this.iSession = iSession;
    }

    public PhoneSignal(int iCode, TelGateway.TelLine l) {
        this(iCode, l == null ? 0 : l.getLineNo(), l == null ? 0 : l.getSessionNo());
    }

    public String getName() {
        // The assertion guards the array index: any code of 22 or more fails the check before
        // sNames is read.
        Debug.assertx(iCode < sNames.length);
        return sNames[iCode];
    }

    public int getLineNo() {
        return iLine;
    }

    public int getSessionNo() {
        return iSession;
    }

    public void write(ProtocolDataOutputStream s) throws IOException {
        super.write(s);

        // Line and session come right after the base header, which matches the order read expects
        // once it has taken the signature and the short code.
        s.writeInt(iLine);
        s.writeInt(iSession);
    }

    public static Signal read(ProtocolDataInputStream s) throws IOException {
        // If the leading int is not the expected signature, read returns null after consuming only
        // those four bytes, and the caller gets no signal.
        int iSignature = s.readInt();
        // Not a signal header
        if (iSignature != -1364283730)
            return null;

        // The code is a short, but line and session are full ints.
        int iCode = s.readShort();
        int iLine = s.readInt();
        int iSession = s.readInt();

        // Only codes with a read method have cases. Others, such as siDial or siConfiguration,
        // fall to default, which reports through Debug.fail and then returns null.
        switch (iCode) {
        case siInitGateway:
            return InitGateway.read(s, iLine, iSession);

        case siDialResult:
            return DialResult.read(s, iLine, iSession);

        case siHangUp:
            return HangUp.read(s, iLine, iSession);

        case siDTMF:
            return DTMF.read(s, iLine, iSession);

        case siIncoming:
            return Incoming.read(s, iLine, iSession);

        case siReady:
            return Ready.read(s, iLine, iSession);

        case siHeartbeat:
            return Heartbeat.read(s, iLine, iSession);

        case siErrorMessage:
            return ErrorMessage.read(s, iLine, iSession);

        case siChangeCapacity:
            return ChangeCapacity.read(s, iLine, iSession);

        case siPhoneClient:
            return PhoneClient.read(s, iLine, iSession);

        case siSetVMIClientID:
            return SetVMIClientID.read(s, iLine, iSession);

        case siVMIResponseResult:
            return VMIResponseResult.read(s, iLine, iSession);

        default:
            Debug.fail("Unexpected phone signal code: " + iCode);
            return null;
        }
    }

    public void dispatch(TelGateway g) {
        // Reached only by signals that do not override dispatch, such as Configuration or Dial.
        Debug.fail();
    }

    public String toString() {
        return getName() + " LineNo=" + iLine + " SessionNo=" + iSession;
    }
};
