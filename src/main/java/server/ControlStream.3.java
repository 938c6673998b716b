package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * Signals exchanged on the control stream. Each signal's write must emit exactly the fields its
 * static read consumes, in the same order, or every later field on the stream is misread.
 */
abstract public class ControlStream extends TCPSignalStream
{
    /**
     * A ServerSignal is a signal that is routed to the server code for processing.
     */
    protected static class ServerSignal extends ControlSignal
    {   
        /**
         * Reads the arguments of a ServerSignal arriving on the specified stream from a
         * connected client. An unknown signal code is reported as a MalformedSignalException.
         */
        public static Signal read(ProtocolDataInputStream s, int iCode, int iSession) 
            throws IOException
        {
            try
            {
                // The login string comes before every signal's own arguments, matching
                // ServerSignal.write. It is read once here and passed to the chosen subclass read.
                String sLogin = s.readUTF();
                
                // Each case label must equal the code that class passes to super in its
                // constructor. For example, LoginAdmin sends 24 and is parsed by case 24. Codes
                // with no case here (18, 103 to 108, 110 to 112, 135 and anything above 144) reach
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
                    case 136: return GetVCGIPAddrsBySite.read(s, iSession, sLogin);
                    case 137: return UnRegisterPageGateway.read(s, iSession, sLogin);
                    case 138: return GetGatewayIP.read(s, iSession, sLogin);
                    case 139: return GetEntityNamesWithGenericIdentifier.read(s, iSession, sLogin);
                    case 140: return GetRecentCallInfoForUsers.read(s, iSession, sLogin);
                    case 141: return GetRecentVMInfoForUsers.read(s, iSession, sLogin);
                    case 142: return SetupVMInfo.read(s, iSession, sLogin);
                    case 143: return RefreshLicenseInfo.read(s, iSession, sLogin);
                    case 144: return GetSpeechPacks.read(s, iSession, sLogin);
                    // Nothing after the login string is read for an unknown code.
                    default: throw new SignalStream.MalformedSignalException("Server signal code '"+iCode+"' invalid.");
                }
            }
            catch (IOException ioe)
            {
                // A failed argument read, such as a stream that ends mid-signal, is printed and
                // then rethrown unchanged, so the caller still sees the original exception.
                ioe.printStackTrace();
                throw ioe;
            }
        }

        /**
         * Login string carried by every server signal. It is distinct from LoginSignal.sLoginName,
         * and a login signal writes both.
         */
        protected String sLogin;

        /**
         * Wire layout is the base fields from super, then sLogin, then the subclass fields.
         * Subclasses call this first and append their own fields after it.
         */
        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            super.write(s);
            s.writeUTF(sLogin);
        }

        protected ServerSignal(int iCode, int iSession, String sLogin)
        {
            super(iCode, iSession);
            this.sLogin = sLogin;
        }

        /**
         * Subclasses declare dispatch(ServerStream), which overloads this method rather than
         * overriding it. A call made through a ControllerStream-typed argument always lands here.
         */
        public void dispatch(ControllerStream cs) { cs.handleServerSignal(this); }
    }

    /**
     * Code 0. Carries an exit code and a reason code, written and read in that order as two ints.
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

        /**
         * Field order must match write: exit code first, then reason code.
         */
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
     * Code 1. The entity data is written and read with EntityData's own format and is the only
     * argument after the login string.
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
     * Code 2. The entity is identified by name only.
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
     * Shared layout for the login signals: login name, password, IP address, then timestamp as a
     * long. Each subclass read must consume these four in this order before any of its own extra
     * fields.
     */
    protected static class LoginSignal extends ServerSignal
    {
        protected String sLoginName;
        protected String sPassword; 
        protected String sIPAddr; 
        protected long iTimestamp; 

        /**
         * The code is supplied by the concrete subclass and must match its case in
         * ServerSignal.read.
         */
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
         * Values set here replace the ones read from the stream, and write sends whatever is
         * current at the time.
         */
        public void setTimestamp(long iTimestamp) { this.iTimestamp = iTimestamp; }
        public String getIPAddr() { return sIPAddr; }
        public long getTimestamp() { return iTimestamp; }

        /**
         * Always true for every subclass of LoginSignal.
         */
        public boolean isLoginSignal() { return true; }

        public String getLoginName() { return sLoginName; }
        public String getPassword() { return sPassword; }

        /**
         * Subclasses that add fields call this first, so their extras always follow the timestamp.
         */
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
     * Code 3. It adds no fields, so it keeps the inherited write, and its read stops after the
     * timestamp.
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
     * Code 123. One extra string follows the timestamp, written after the four shared login
     * fields.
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

        /**
         * The first four reads mirror LoginSignal.write, and the config name is read last to match
         * this class's write.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sLoginName = s.readUTF();
            String sPassword = s.readUTF();
            String sIPAddr = s.readUTF();
            long iTimestamp = s.readLong();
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
     * Code 24. Two extra strings follow the timestamp: application name, then certificate. Their
     * order must be the same in read and write.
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

        /**
         * Application name is read before certificate, in the same order write emits them.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sLoginName = s.readUTF();
            String sPassword = s.readUTF();
            String sIPAddr = s.readUTF();
            long iTimestamp = s.readLong();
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
     * Code 122. One extra string, sADIConfigName, follows the timestamp.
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

        /**
         * The shared login fields are read first, then sADIConfigName last, mirroring write.
         */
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
     * Code 132. On the wire the user name comes before the MAC address, in the same order as the
     * constructor parameters. The fields are declared the other way round.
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
            // The user name must be read before MACAddr.read, because write emits it first.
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
     * Code 133. Only the user name follows the login string.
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
     * Code 4. Two EntityData values are sent, the new one first and the base second. Swapping them
     * in either read or write would silently exchange new and base on the receiving side.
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
            // Read order must stay new then base to match write.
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

}
