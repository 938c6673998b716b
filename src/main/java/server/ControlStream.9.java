package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

//------------------------------------------------------------------------
//  Class ControlStream
//------------------------------------------------------------------------
//
//  Base class of the control streams.
//
public abstract class ControlStream extends TCPSignalStream
{
	private KVSet kvsPeerStream;

	//--------------------------------------------------------------------
	//  To client control streams.
	//--------------------------------------------------------------------
	//
	protected static class ClientSignal extends ControlSignal
	{
		protected static final int siSetSessionNo = 0;
		protected static final int siStateChange = 1;
		protected static final int siSetClusterMode = 2;
		protected static final int siSetMasterHostName = 3;
		protected static final int siAck = 4;
		protected static final int siDisplayLevelChange = 5;
		protected static final int siDisplayErrorMessage = 6;
		protected static final int siSetSessionNoEx = 7;
		protected static final int siSetProtocol = 8;
		
		/**
		 * Indexed by code. The order must match the siXxx constants, for example index 4 is "Ack"
		 * because siAck is 4.
		 */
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
		 * Client signals are created with signal type 2. Subclasses that share this header layout
		 * but a different type go through the three-argument constructor.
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
			// Only a code in range 0 to saNames.length - 1 has a name. Out-of-range codes trip the
			// assertion before the array lookup.
			Debug.assertx( 0 <= iCode && iCode < saNames.length );
			return saNames[iCode];
		}

		/**
		 * iCode and iSession come from the header, which has already been parsed. Only the body is
		 * read here. A code with no case throws MalformedSignalException rather than returning
		 * null.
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
		 * The controller stream gets the whole signal object through a single handler, not a
		 * per-signal call. That is why signals override the CControlStream and ConsoleStream
		 * overloads and not this one.
		 */
		public void dispatch( ControllerStream cs )
		{
			cs.handleClientSignal( this );
		}

		/**
		 * Console, launcher, control panel and cluster streams are cast so that all four land in
		 * the single dispatch( CControlStream ) overload. A subclass then overrides only that one
		 * method to handle these stream kinds.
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
		 * This is the fallback for any client signal whose subclass does not override this method.
		 * Receiving such a signal on one of those streams throws instead of being silently
		 * dropped.
		 */
		public void dispatch( CControlStream cs )
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * Extended form of SetSessionNo that also carries a KVSet. It has its own code, 7, so peers
	 * that only know code 0 keep working.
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
		
		/**
		 * The fields are read in the same order write emits them: state, cluster mode, timestamp,
		 * then the KVSet. This is the same layout as SetSessionNo with the KVSet appended, so the
		 * two must not be confused by code.
		 */
		public static Signal read( ProtocolDataInputStream s, int iSession ) throws IOException
		{
			int iState = s.readInt();
			int iClusterMode = s.readInt();
			long iTimestamp = s.readLong();
			final KVSet kvsPeerStream = KVSet.read(s);
			return new SetSessionNoEx( iSession, iState, iClusterMode, iTimestamp, kvsPeerStream );
		}
		
		/**
		 * The body follows the header written by super.write. Its field order must mirror read
		 * exactly, or the peer decodes misaligned values. kvs must be non-null here, since it is
		 * dereferenced.
		 */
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

	public static class SetProtocol extends ClientSignal
	{
		/**
		 * Unlike the other signals here, the protocol comes before the session number in this
		 * constructor's arguments.
		 */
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
		
		/**
		 * The body written after the header is state (int), cluster mode (int), then timestamp
		 * (long). It must match the order read uses.
		 */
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
			// DisplayErrorMessage carries one string in the body, read with readUTF, so write must
			// use writeUTF for it.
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

	public static class Ack extends ClientSignal
	{
		/**
		 * The short form sends an empty message and marks the Ack loggable.
		 */
		public Ack( int iSession, int iResultCode )
		{
			this( iSession, iResultCode, "", true );
		}

		/**
		 * bLoggable is kept on this side only. write does not send it.
		 */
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
		
		/**
		 * bLoggable is never sent on the wire. Every received Ack is marked loggable regardless of
		 * how the sender built it.
		 */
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
		 * Console codes restart at 0 and overlap the client codes, for example siSetEntityData and
		 * siSetSessionNo are both 0. Only the signal type passed at construction (3 here, 2 for
		 * client signals) tells them apart. Codes are wire values: never renumber or reuse one.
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
		/**
		 * Codes 55 to 58 keep their slots so later codes keep their values. read has no case for
		 * them, so receiving one throws MalformedSignalException.
		 */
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
		protected static final int siSetSpeechPacks = 72;

		/**
		 * Indexed by code, so the entries must stay in exactly the order of the siXxx constants
		 * above. The four "DEPRECATED" entries fill slots 55 to 58. With one entry missing or
		 * misplaced, every later code would report the wrong name.
		 */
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
		 * Console signals are created with signal type 3, bypassing the type-2 constructor of
		 * ClientSignal.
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

		/**
		 * This hides ClientSignal.read rather than overriding it. The caller must choose the
		 * decoder by signal type, because the same code means a different signal in each class. An
		 * unknown code, including 55 to 58, throws.
		 */
		public static Signal read( ProtocolDataInputStream s, int iCode, int iSession ) throws IOException
		{
			Signal signal;

			try
			{			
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
				throw ioe;
			}
			
			return signal;
		}
		
		/**
		 * This replaces the cast-and-forward inherited from ClientSignal. A console signal
		 * therefore never reaches a CControlStream handler, and one without its own override
		 * throws when it arrives on a console stream.
		 */
		public void dispatch( ConsoleStream cs )
		{
			throw new IllegalStateException();
		}
	}

	/**
	 * A console signal carrying one EntityData. Its body is whatever EntityData.write produces,
	 * and read relies on EntityData.read consuming exactly that.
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
		
		/**
		 * This overrides the throwing default in ConsoleSignal, so SetEntityData is accepted on a
		 * console stream.
		 */
		public void dispatch( ConsoleStream cs )
		{
			cs.handleSetEntityData( ed );
		}
	}

}
