package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * The nested classes are the signals of this stream. Each one is a ServerSignal with a static read
 * that rebuilds it from the wire, a write that emits it, and a dispatch that calls the matching
 * handler on ServerStream. A signal added here needs all three, with read and write kept in step.
 */
public abstract class ControlStream extends TCPSignalStream
{

    public static class UpdateSystemInfo extends ServerSignal
    {

        /**
         * The caller has already parsed session and login and passes them in. This method reads
         * only the payload that write emits after super.write, in the same order. Any change to
         * the field order must be made in both methods at once, or the peer will misparse every
         * later field.
         */
        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // New is read before base because write sends them in that order. Both are SystemInfo,
            // so swapping the two reads would still parse, but the handler would get the values in
            // reversed roles with no error.
            SystemInfo siNew = SystemInfo.read(s);
            SystemInfo siBase = SystemInfo.read(s);
            return new UpdateSystemInfo(iSession, sLogin, siNew, siBase);
        }

        public void write(ProtocolDataOutputStream s)
            throws IOException
        {
            // super.write runs first so the payload follows whatever the base class emits. read is
            // handed session and login on the assumption that this part has already been consumed.
            super.write(s);
            siNew.write(s);
            siBase.write(s);
        }

        /**
         * dispatch hands the stored fields to the ServerStream handler, so the code that reads a
         * Signal needs no knowledge of its subclass.
         */
        public void dispatch(ServerStream cs)
        {
            cs.handleUpdateSystemInfo(iSession, sLogin, siNew, siBase);
        }

        private SystemInfo siNew;
        private SystemInfo siBase;

        public UpdateSystemInfo(int iSession, String sLogin, SystemInfo siNew, SystemInfo siBase)
        {
            // Every signal in this class passes a different number to the ServerSignal
            // constructor. A new signal must pick one not used here, or it can be confused with an
            // existing one.
            super(5, iSession, sLogin);
            this.siNew = siNew;
            this.siBase = siBase;
        }
    }


    public static class GetNameInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // The count is taken as read. No range is checked here, so zero and negative values
            // reach the handler unchanged.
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

        /**
         * Returning false marks this signal as not loggable, unlike the other signals here, which
         * keep the inherited behaviour.
         */
        public boolean isLoggable()
        {
            return false;
        }

		/**
		 * The count is appended so that a text dump shows the payload as well as what the base
		 * toString reports.
		 */
		public String toString() {
			return super.toString()+" cDeltas="+cDeltas;
		}

        /**
         * This is the only public payload field in the class. Every other payload field is private
         * and set only in its constructor.
         */
        public int cDeltas;

        public GetNameInfo(int iSession, String sLogin, int cDeltas)
        {
            super(10, iSession, sLogin);
            this.cDeltas = cDeltas;
        }
    }


    public static class GetUserWithGenericIdentifier extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // The identifier is passed through as read. Nothing in this class interprets it.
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


    public static class GetUserDataForMACAddr extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // MACAddr.read and MACAddr.write define the address encoding. The payload is that
            // encoding alone.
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


    public static class GetBadgeStatusSet extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // StringSet.read decides how many bytes the set takes. This class adds nothing around
            // it, so the set's own format is the whole payload.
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


    public static class GetPresence extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // Client ID is read before site. Both are strings, so their order must match write
            // exactly.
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
            // The handler is named handlePresence, not after the class.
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


    public static class GetRecentVMInfoForUsers extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sClientID = s.readUTF();
            String sSite = s.readUTF();
            // The timestamp is a long and travels with readLong and writeLong despite its i
            // prefix. Narrowing it to an int would change the payload size and break agreement
            // with peers.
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
            // This payload layout is identical to GetRecentCallInfoForUsers, which uses 140:
            // client ID, site, then timestamp. Only this number and the handler called in dispatch
            // tell the two apart.
            super(141, iSession, sLogin);
            this.sClientID = sClientID;
            this.sSite = sSite;
            this.iTimeStamp = iTimeStamp;
        }
    }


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
            // This shares its layout with GetRecentVMInfoForUsers, which uses 141. Keep the two
            // layouts identical or change both readers.
            super(140, iSession, sLogin);
            this.sClientID = sClientID;
            this.sSite = sSite;
            this.iTimeStamp = iTimeStamp;
        }
    }


    public static class GetSystemInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // This signal has no payload, so nothing is read from s, and the class does not
            // override write. Adding a field later needs a matching write override, or the reader
            // will run into the next signal's bytes.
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


    public static class GetLicenseInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // Header only, like GetSystemInfo, so there is nothing to read past session and login.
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


    public static class RefreshLicenseInfo extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // Header only. Note that dispatch calls handleRefreshLicense, not a name matching the
            // class.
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


    public static class Backup extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // Header only. Any backup parameters would need both a read here and a write override.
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


    public static class LoadData extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // The load type is read before the load op. Both are ints, so swapping them would
            // still parse but would give the handler the wrong meaning for each.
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


    public static class UnloadData extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // Unlike LoadData there is no load op or validate flag. The payload is type, file
            // name, then site, so the two layouts cannot be shared.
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


    public static class UpdateDisplayLevel extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            int iDisplayLevel = s.readInt();
            // iSession and sLogin are not used here, because the constructor fixes them. A signal
            // built from the wire therefore never carries the sender's session or login.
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
            // The session is always 0 and the login always empty for this signal, whatever the
            // incoming header held. read drops the values it was given, and dispatch passes only
            // the level to the handler.
            super(19, 0, "");
            this.iDisplayLevel = iDisplayLevel;
        }
    }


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


    public static class GetGroupsWithMember extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // A string is followed by a boolean. The boolean's position depends on the string
            // having been fully read first.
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


    public static class SetGroups extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            String sUserName = s.readUTF();
            // The user name comes first, then new groups, then base groups, as in write. The two
            // sets have the same type, so a swapped order would parse cleanly and silently
            // exchange new and base.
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


    public static class GetSubgroups extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // Same string-then-boolean layout as GetGroupsWithMember, told apart only by the
            // number 12.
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


    public static class AddMember extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // The group is read before the member. Both are strings, so an order mismatch with
            // write would parse cleanly and add the wrong name to the wrong group.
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


    public static class RemoveMember extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // Same layout and order as AddMember. Only the number 56 and the handler differ.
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


    public static class GetPermissions extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // The set comes first and the flag after it. The flag cannot be read until
            // StringSet.read has consumed the whole set.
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


    public static class UpdateChatRoomUsers extends ServerSignal
    {

        public static Signal read(ProtocolDataInputStream s, int iSession, String sLogin)
            throws IOException
        {
            // The chat group name is read before the user set, as write emits them.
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

}
