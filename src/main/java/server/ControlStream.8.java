package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * Holds the signals of this stream, each a ServerSignal with its own numeric code. Every signal
 * keeps the same contract: read consumes exactly the fields write emits after super.write, in the
 * same order and with the same types, and dispatch hands those fields to one matching handler.
 * read receives iSession and sLogin as arguments, so the caller has already consumed the header
 * before calling it.
 */
public abstract class ControlStream extends TCPSignalStream {
    
    /**
     * Carries no payload; only the header identifies it.
     */
    public static class UnRegisterPageGateway extends ServerSignal {
        public UnRegisterPageGateway(int iSession, String sLogin) {
            super(137, iSession, sLogin);
        }
    
        /**
         * Reads nothing from s, because write adds nothing after the header.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new UnRegisterPageGateway(iSession, sLogin);
        }
    
        /**
         * Adds nothing beyond the header; the override behaves the same as inheriting it.
         */
        public void write(ProtocolDataOutputStream s) throws IOException {
            super.write(s);
        }
    
        public void dispatch(ServerStream cs) {
            cs.handleUnRegisterPageGateway(iSession, sLogin);
        }
    }
    
    /**
     * The constructor takes iTrackingID between iSession and sLogin, unlike most signals here, so
     * callers must keep that argument order.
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
    
        /**
         * Wire order after the header is int tracking ID, UTF name, int result. Any change here
         * must be made in write too.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
			int iTrackingID = s.readInt();
            String sName = s.readUTF();
            int iResult = s.readInt();
            return new SendPageResult(iSession, iTrackingID, sLogin, sName, iResult);
        }
    
        /**
         * Must mirror read exactly, or every field after the first mismatch is misread.
         */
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
     * Carries the same tracking ID and name as SendPageResult, but the last field is a boolean
     * rather than an int result.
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
            // A boolean is read here where SendPageResult reads an int, so the two payloads are
            // not interchangeable.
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
     * The payload is a single MACAddr, and its layout on the wire is whatever MACAddr.read and
     * write use.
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
     * Five payload fields. The recipient set sits between the sender and the subject, and the HTML
     * flag comes last.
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
    
        /**
         * The order is UTF sender, StringSet recipients, UTF subject, UTF body, then a boolean
         * HTML flag. write must match it field for field.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sFrom = s.readUTF(); 
            // The StringSet's own encoding is embedded here, so the subject and body follow
            // wherever StringSet.read stops.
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
     * The payload is a single UTF user name.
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
     * The key comes before the phone number on the wire. Both are UTF strings.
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
     * ADInfo.Config controls its own encoding. This signal and DisconnectADConfig share that
     * payload and differ only in code and handler.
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
     * Same payload layout as ConnectADConfig. Only the code and the dispatch target differ.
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
     * The wire order (config name, user name, password, timestamp, admin flag) differs from the
     * constructor's parameter order (user name, password, config name, timestamp, admin flag).
     */
    public static class CheckADUserCredentials extends ServerSignal {

        private String sADConfigName;
        private String sUsername;
        private String sPassword;
        private long iTimestamp;
        private boolean bCheckAdmin;
    
        /**
         * The parameter order is not the wire order; read reorders the values when it calls this
         * constructor.
         */
        public CheckADUserCredentials(int iSession, String sLogin, String sUsername, String sPassword, String sADConfigName, long iTimestamp, boolean bCheckAdmin) {
            super(120, iSession, sLogin);
            this.sADConfigName = sADConfigName;
            this.sUsername = sUsername;
            this.sPassword = sPassword;
            this.iTimestamp = iTimestamp;
            this.bCheckAdmin = bCheckAdmin;
        }
    
        /**
         * The config name is read first here, yet passed fifth to the constructor. Swapping the
         * UTF reads would silently exchange the three strings, because all three have the same
         * type.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            String sADConfigName = s.readUTF();
            String sUsername = s.readUTF();
            String sPassword = s.readUTF();
            long iTimestamp = s.readLong();
            boolean bCheckAdmin = s.readBoolean();
            // Arguments are placed in constructor order, not in the order they were read.
            return new CheckADUserCredentials(iSession, sLogin, sUsername, sPassword, sADConfigName, iTimestamp, bCheckAdmin);
        }

        /**
         * Writes in wire order, which starts with the config name and so differs from field and
         * constructor order.
         */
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
     * The message ID sits between two UTF strings as an int. The code passed to super is lower
     * than those of nearby signals, but it still differs from every other code in this file.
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
     * Carries no payload and does not override write, so only what ServerSignal.write emits goes
     * out.
     */
    public static class GetVCGIPAddrs extends ServerSignal {
        public GetVCGIPAddrs(int iSession, String sLogin) {
            super(117, iSession, sLogin);
        }

        /**
         * Reads nothing, matching the inherited write.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new GetVCGIPAddrs(iSession, sLogin);
        }

        public void dispatch(ServerStream cs) {
            cs.handleGetVCGIPAddrs(iSession, sLogin);
        }
    }

    /**
     * The field maAP is package-visible and is named differently from the constructor parameter
     * ma. Its layout on the wire comes from MACAddr.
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
     * Carries no payload and relies on the inherited write, like GetVCGIPAddrs.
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
     * The payload is a single UTF user name. The field is package-visible rather than private.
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
     * Carries no payload. read consumes nothing, and write is inherited.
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
     * The payload is a single UTF device-manager name.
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
     * The order is UTF login ID, UTF password, long timestamp. The timestamp is a long on both
     * sides and must not be narrowed to int in either read or write.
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
     * Extends the CheckUserCredentials layout with two trailing UTF strings, the app name and then
     * the file name.
     */
    public static class CheckAdminCredentials extends ServerSignal {

        private String sLoginID;
        private String sPassword;
        private long iTimestamp;
		private String sAppName;
		private String sFileName;

        /**
         * The parameter order matches the wire order, after the session and login header values.
         */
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

        /**
         * The first three fields are laid out the same as CheckUserCredentials, and the two
         * strings added after them are read last.
         */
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
     * The group name comes first, followed by the embedded StringSet of member names.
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
            // Nothing follows the StringSet, so the set's own encoding determines where this
            // payload ends.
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
    
}
