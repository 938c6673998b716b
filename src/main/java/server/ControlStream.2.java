package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

public abstract class ControlStream extends TCPSignalStream {

    /**
     * Not final. UpdateClusterMode reads it when constructed, so a change affects only signals
     * built afterwards.
     */
    static int STREAM_PROTOCOL_VERSION = 8;

    private KVSet       kvsThisStream;

        public static class UpdateClusterMode extends ControllerSignal {

        private int iClusterMode;
        private KVSet kvs;

        public UpdateClusterMode(int iClusterMode, KVSet kvs) {
            // The session slot is filled with STREAM_PROTOCOL_VERSION instead of a caller's
            // session. The iSession later handed to handleUpdateClusterMode is therefore always
            // that version value, never a session taken from the wire.
            super(7, STREAM_PROTOCOL_VERSION, "Server");
            this.iClusterMode = iClusterMode;
            this.kvs = kvs;
        }

        /**
         * The caller has already read the header. This reads only the payload, in the order
         * write() emits it: the cluster mode int, then the key/value set. The incoming iSession
         * and sLogin are dropped.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            int iClusterMode = s.readInt();
            KVSet kvs = KVSet.read(s);
            return new UpdateClusterMode(iClusterMode, kvs);
        }

        @Override
        public void write(ProtocolDataOutputStream s) throws IOException {
            // The header goes first, then the payload. Reordering either side breaks read() on the
            // receiving end.
            super.write(s);
            s.writeInt(iClusterMode);
            // kvs must not be null here, or writing fails with a NullPointerException after the
            // header and mode are already out.
            kvs.write(s);
        }

        @Override
        public void dispatch(ControllerStream cs) {
            cs.handleUpdateClusterMode(iClusterMode, iSession, kvs);
        }
    }


    public static class SetErrorMessage extends ControllerSignal {

        private String sError;

        public SetErrorMessage(String sError) {
            // Sent with session 0. The only content the receiver gets is the error text.
            super(9, 0, "Server");
            this.sError = sError;
        }

        /**
         * Only the error string follows the header. The session and login passed in from the
         * header are not kept.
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


    public static class SetLoginInfo extends ControllerSignal {

        private String sLoginName;      // name of user that tried to log in
        private String sIPAddr;
        private boolean bAuthenticated; // true if user successfully authenticated

        /**
         * The session is passed through as given, unlike the signals here that fix it to a
         * constant.
         */
        public SetLoginInfo(int iSession, String sLoginName, String sIPAddr, boolean bAuthenticated) {
            super(10, iSession, "Server");
            this.sLoginName = sLoginName;
            this.sIPAddr = sIPAddr;
            this.bAuthenticated = bAuthenticated;
        }

        /**
         * Payload order is login name, IP address, then the authenticated flag. write() must emit
         * the same order.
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
     * Has no payload of its own: the login travels in the header's login field. That is why
     * write() is left to the superclass.
     */
    public static class SetLoginName extends ControllerSignal {

        public SetLoginName(int iSession, String sLogin) {
            super(11, iSession, sLogin);
        }

        /**
         * Built from the header values alone; nothing further is read from the stream.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
            return new SetLoginName(iSession, sLogin);
        }

        @Override
        public void dispatch(ControllerStream cs) {
            cs.handleSetLoginName(iSession, sLogin);
        }
    }


    /**
     * Like SetLoginName, it carries only the header's session and login.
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
	 * Always built with session 0 and an empty login. Its only payload is a key/value set.
	 */
	public static class StartSessionEx extends ControllerSignal {

		KVSet kvs;
		
		public StartSessionEx(KVSet kvsThisStream) {
			super(15, 0, "");
			this.kvs = kvsThisStream;
		}

		/**
		 * The header's session and login are ignored. The rebuilt signal always has session 0 and
		 * an empty login.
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
			// kvs must be non-null. read() expects the set to follow the header directly.
			kvs.write(s);
		}
	}

	
	/**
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
         * Retired codes keep their numbers and read "DEPRECATED" in saNames. The codes after them
         * don't shift, and the name table stays aligned.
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
         * Codes 103 to 108 and 110 to 112 are held the same way. Reusing one would give it the
         * "DEPRECATED" name until saNames is changed at that index too.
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
         * This is the highest code. A new one takes 145 and needs its name appended to saNames at
         * that same index.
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

        protected String sLogin;

        protected ServerSignal(int iCode, int iSession, String sLogin) {
            super(1, iCode, iSession);
            this.sLogin = sLogin;
        }

        @Override
        public String getName() {
            // A code has a name only if 0 <= iCode < saNames.length; the check runs before the
            // array lookup.
            Debug.assertx(0 <= iCode && iCode < saNames.length);
            return saNames[iCode];
        }

        /**
         * The base answer is false; only a subclass override can make a signal count as a login
         * signal.
         */
        public boolean isLoginSignal() {
            return false;
        }

        public String getLogin() {
            return sLogin;
        }

        /**
         * The login can change after construction, so getLogin returns whatever was set last.
         */
        public void setLogin(String sLogin) {
            this.sLogin = sLogin;
        }
    }

}
