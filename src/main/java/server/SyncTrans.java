/*
 * Defines the synchronization transactions exchanged over a protocol stream, each as a subclass
 * that can write itself, be rebuilt from a stream and be replayed against an ISyncMan. On the
 * wire, every transaction starts with an int type code and an int transaction number, written by
 * the base write, followed by the subclass payload. The static read consumes that header, picks
 * the subclass by type code and hands the rest of the stream to that subclass's read. Each
 * subclass's read must therefore consume exactly the fields its write emits, in the same order, or
 * the next transaction is decoded from the wrong position. Once decoded, applyTrans hands the
 * stored fields to ISyncMan.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.cluster.api.ISyncMan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

public abstract class SyncTrans
{
	/**
	 * Type codes written as the first int of every transaction and switched on in read. Their
	 * values are part of the stream format, so renumbering or reusing one changes how
	 * already-written streams decode. Each code is passed to the base constructor by exactly one
	 * subclass below.
	 */
	public static final int stNull = 0;
	public static final int stUpdateSystem = 1;
	public static final int stCreate = 2;
	public static final int stRemove = 3;
	public static final int stUpdate = 4;
	public static final int stAddMember = 5;
	public static final int stRemoveMember = 6;
	public static final int stAddVMessage = 7;
	public static final int stUpdateVMessage = 8;
	public static final int stAddTMessage = 9;
	public static final int stUpdateTMessage = 10;
	public static final int stEnrollments = 11;
	public static final int stVoiceprint = 12;
	public static final int stAddInnerCircle = 13;
	public static final int stRemoveInnerCircle = 14;
	public static final int stRefreshInnerCircle = 15;
	public static final int stEntityFiles = 16;
	public static final int stFiles = 17;
	public static final int stReportLogs = 18;
	public static final int stBackup = 19;
	public static final int stSweep = 20;
	public static final int stMemberTimestamp = 21;
	public static final int stReplaceDeviceStatus = 22;
	public static final int stApplicationData = 23;
	public static final int stAddEnrollment = 24;
	public static final int stRemoveEnrollment = 25;
	public static final int stDeferredRemove = 26;
	public static final int stRecentCalls = 27;
	public static final int stAddCallInfo = 28;
	public static final int stUpdateCallInfo = 29;
	public static final int stRemoveCallInfo = 30;
	public static final int stAddEnrollmentLexicon = 31;
	public static final int stAddVReminder = 32;
	public static final int stUpdateVReminder = 33;
	public static final int stRemoveVReminder = 34;
	public static final int stUpdateGrammars = 35;

	/**
	 * Shared no-op instance carrying transaction number 0. Because it is a single object, calling
	 * setTransNo on it changes the number seen by every holder of trNull.
	 */
	public static final SyncTrans trNull = new SyncTrans.Null();
	
	/**
	 * Type code from the constants above, set by each subclass constructor and emitted first by
	 * write. It is public and mutable. Changing it after construction would make write emit a code
	 * whose reader in read expects a different payload layout.
	 */
	public int iSyncType;
	/**
	 * Transaction number carried beside the type code. The short constructor of every subclass
	 * sets it to 0, and setTransNo can assign it later. Nothing here interprets it; it is only
	 * written and read back.
	 */
	public int iTrans;
	
	/**
	 * Used by every subclass constructor to fix the type code that write will emit and read will
	 * dispatch on.
	 */
	public SyncTrans(int iSyncType, int iTrans) { this.iSyncType = iSyncType; this.iTrans = iTrans; }

	/**
	 * Leaves both fields at the int default of 0, which equals stNull, until assigned.
	 */
	public SyncTrans() { }

	/**
	 * Overwrites the number that write will emit. Instances built with a short constructor start
	 * at 0.
	 */
	public void setTransNo(int iTrans) { this.iTrans = iTrans; }
	/**
	 * Only Null overrides this to return true, so callers can tell the no-op transaction apart
	 * without checking its class.
	 */
	public boolean isNull() { return(false); }
	/**
	 * Writes the two-int header common to all transactions: type code, then transaction number.
	 * Subclasses with a payload call this first and then append their fields. Backup and Sweep do
	 * not override it, so they are written as header only, which matches their readers consuming
	 * nothing further.
	 */
	public void write(ProtocolDataOutputStream os) throws IOException
	{
		os.writeInt(iSyncType);
		os.writeInt(iTrans);
	}

	/**
	 * Decodes one transaction by reading the header and then dispatching on the type code to the
	 * matching subclass reader, which consumes the payload. For example, a stream holding 3, then
	 * 42, then a string decodes as a Remove of that name with transaction number 42. The cases
	 * need not follow numeric order because dispatch is by value.
	 */
	static public SyncTrans read(ProtocolDataInputStream is) throws IOException
	{
		int iSyncType = is.readInt();
		int iTrans = is.readInt();

		switch (iSyncType)
		{
			case stNull: return(SyncTrans.Null.read(is,iTrans));
			case stUpdateSystem: return(SyncTrans.UpdateSystem.read(is,iTrans));
			case stCreate: return(SyncTrans.Create.read(is,iTrans));
			case stRemove: return(SyncTrans.Remove.read(is,iTrans));
			case stUpdate: return(SyncTrans.Update.read(is,iTrans));
			case stAddMember: return(SyncTrans.AddMember.read(is,iTrans));
			case stRemoveMember: return(SyncTrans.RemoveMember.read(is,iTrans));
			case stAddVMessage: return(SyncTrans.AddVMessage.read(is,iTrans));
			case stUpdateVMessage: return(SyncTrans.UpdateVMessage.read(is,iTrans));
			case stAddTMessage: return(SyncTrans.AddTMessage.read(is,iTrans));
			case stUpdateTMessage: return(SyncTrans.UpdateTMessage.read(is,iTrans));
			case stAddVReminder: return(SyncTrans.AddVReminder.read(is,iTrans));
			case stUpdateVReminder: return(SyncTrans.UpdateVReminder.read(is,iTrans));
			case stRemoveVReminder: return(SyncTrans.RemoveVReminder.read(is,iTrans));
			case stEnrollments: return(SyncTrans.Enrollments.read(is,iTrans));
			case stVoiceprint: return(SyncTrans.Voiceprint.read(is,iTrans));
			case stAddInnerCircle: return(SyncTrans.AddInnerCircle.read(is,iTrans));
			case stRemoveInnerCircle: return(SyncTrans.RemoveInnerCircle.read(is,iTrans));
			case stRefreshInnerCircle: return(SyncTrans.RefreshInnerCircle.read(is,iTrans));
			case stEntityFiles: return(SyncTrans.EntityFiles.read(is,iTrans));
			case stFiles: return(SyncTrans.Files.read(is,iTrans));
			case stReportLogs: return(SyncTrans.ReportLogs.read(is,iTrans));
			case stBackup: return(SyncTrans.Backup.read(is,iTrans));
			case stSweep: return(SyncTrans.Sweep.read(is,iTrans));
			case stMemberTimestamp: return(SyncTrans.MemberTimestamp.read(is,iTrans));
			case stReplaceDeviceStatus: return(SyncTrans.ReplaceDeviceStatus.read(is,iTrans));
			case stApplicationData: return(SyncTrans.ApplicationData.read(is,iTrans));
			case stAddEnrollment: return(SyncTrans.AddEnrollment.read(is,iTrans));
			case stAddEnrollmentLexicon: return(SyncTrans.AddEnrollmentLexicon.read(is,iTrans));
			case stRemoveEnrollment: return(SyncTrans.RemoveEnrollment.read(is,iTrans));
			case stDeferredRemove: return(SyncTrans.DeferredRemove.read(is,iTrans));
			case stRecentCalls: return(SyncTrans.RecentCalls.read(is,iTrans));
			case stAddCallInfo: return(SyncTrans.AddCallInfo.read(is,iTrans));
			case stUpdateCallInfo: return(SyncTrans.UpdateCallInfo.read(is,iTrans));
			case stRemoveCallInfo: return(SyncTrans.RemoveCallInfo.read(is,iTrans));
			case stUpdateGrammars: return(SyncTrans.UpdateGrammars.read(is,iTrans));
			// For an unknown code the payload layout is also unknown, so decoding cannot skip to
			// the next transaction; it fails instead, reporting both the code and the transaction
			// number.
			default: throw new SignalStream.MalformedSignalException("Sync transaction signal '" + iSyncType + "' for transaction '" + iTrans + "' invalid.");
		}
	}

	/**
	 * Each subclass implements this. Where it calls ISyncMan, it makes one call passing its stored
	 * fields unchanged, and any DLException from that call propagates to the caller.
	 */
	public abstract void applyTrans(ISyncMan sm) throws DLException;

	/**
	 * Reads an int length followed by that many raw bytes. This is the layout AddEnrollment and
	 * AddEnrollmentLexicon write for their byte array. A negative length is rejected as malformed
	 * before anything is allocated.
	 */
	private static byte[] readByteArray(ProtocolDataInputStream is) throws IOException
	{
		int c = is.readInt();
		if (c < 0)
			throw new SignalStream.MalformedSignalException("Byte array length '" + c + "' invalid.");

		// Buffer capacity and chunk size are capped at 8192. A large length read from the stream
		// therefore does not trigger one allocation of that size before any bytes have arrived;
		// the output grows only as data is actually read.
		ByteArrayOutputStream bos = new ByteArrayOutputStream(Math.min(c,8192));
		byte[] buf = new byte[Math.min(c,8192)];
		int iRemaining = c;
		// Example: c = 20000 reads chunks of 8192, 8192, then 3616 bytes. c = 0 skips the loop and
		// returns an empty array.
		while (iRemaining > 0)
		{
			int n = Math.min(iRemaining,buf.length);
			// readFully is given the whole buffer, so the final short chunk needs a buffer of
			// exactly n bytes. Keeping the 8192-byte buffer here would consume bytes belonging to
			// the fields that follow the array.
			if (n < buf.length)
				buf = new byte[n];
			is.readFully(buf);
			bos.write(buf,0,n);
			iRemaining -= n;
		}
		return(bos.toByteArray());
	}

	/**
	 * No-op transaction. It is header only, and replaying it makes no ISyncMan call.
	 */
	static public class Null extends SyncTrans
	{
		/**
		 * stNull is 0, so this yields transaction number 0, the same as every other short
		 * constructor.
		 */
		public Null() { this(stNull); }
		public Null(int iTrans) { super(stNull,iTrans); }
		@Override
		public boolean isNull() { return(true); }
		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
		}

		/**
		 * Consumes nothing after the header, matching the inherited header-only write.
		 */
		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			return(new SyncTrans.Null(iTrans));
		}

		@Override
		public String toString() { return("NullTrans"); }
	}

	/**
	 * Carries one KVSet of system values as its entire payload. It is written by KVSet.write and
	 * read back by KVSet.read, then handed to syncUpdateSystem.
	 */
	static public class UpdateSystem extends SyncTrans
	{
		private KVSet kvsSystem;

		public UpdateSystem(KVSet kvsSystem) { this(kvsSystem,0); }
		public UpdateSystem(KVSet kvsSystem,int iTrans)
		{
			super(stUpdateSystem,iTrans);
			this.kvsSystem = kvsSystem;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateSystem(kvsSystem);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			// SyncTrans.read has already consumed the header, so the stream is positioned at the
			// start of the KVSet.
			KVSet kvsSystem = KVSet.read(is);

			return(new SyncTrans.UpdateSystem(kvsSystem,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			kvsSystem.write(os);
		}

		@Override
		public String toString() { return("Update System"); }
	}

	/**
	 * Payload order is the entity name, then its KVSet. read and write must keep this order
	 * because the name is read as a string before the set.
	 */
	static public class Create extends SyncTrans
	{
		private String sName;
		private KVSet kvsEntity;

		public Create(String sName, KVSet kvsEntity) { this(sName,kvsEntity,0); }
		public Create(String sName, KVSet kvsEntity,int iTrans)
		{
			super(stCreate,iTrans);
			this.sName = sName;
			this.kvsEntity = kvsEntity;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncCreate(sName,kvsEntity);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sName = is.readUTF();
			KVSet kvsEntity = KVSet.read(is);

			return(new SyncTrans.Create(sName,kvsEntity,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sName);
			kvsEntity.write(os);
		}

		@Override
		public String toString() { return("Create " + sName); }
	}

	/**
	 * Payload is just the entity name. DeferredRemove uses the identical layout and differs only
	 * in its type code and in calling syncDeferredRemove.
	 */
	static public class Remove extends SyncTrans
	{
		private String sName;

		public Remove(String sName) { this(sName,0); }
		public Remove(String sName, int iTrans)
		{
			super(stRemove,iTrans);
			this.sName = sName;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncRemove(sName);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sName = is.readUTF();

			return(new SyncTrans.Remove(sName,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sName);
		}

		@Override
		public String toString() { return("Remove " + sName); }
	}

	/**
	 * Same payload layout as Create: name, then KVSet. Only the type code tells the reader whether
	 * syncCreate or syncUpdate is to be called.
	 */
	static public class Update extends SyncTrans
	{
		private String sName;
		private KVSet kvsEntity;

		public Update(String sName, KVSet kvsEntity) { this(sName,kvsEntity,0); }
		public Update(String sName, KVSet kvsEntity,int iTrans)
		{
			super(stUpdate,iTrans);
			this.sName = sName;
			this.kvsEntity = kvsEntity;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdate(sName,kvsEntity);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sName = is.readUTF();
			KVSet kvsEntity = KVSet.read(is);

			return(new SyncTrans.Update(sName,kvsEntity,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sName);
			kvsEntity.write(os);
		}

		@Override
		public String toString() { return("Update " + sName); }
	}

	/**
	 * Payload is the group name, then the member name. Both are strings, so swapping the order in
	 * only one of read or write would not fail; it would apply the change with the names
	 * exchanged.
	 */
	static public class AddMember extends SyncTrans
	{
		private String sGroupName;
		private String sMemberName;

		public AddMember(String sGroupName,String sMemberName) { this(sGroupName,sMemberName,0); }
		public AddMember(String sGroupName,String sMemberName,int iTrans)
		{
			super(stAddMember,iTrans);
			this.sGroupName = sGroupName;
			this.sMemberName = sMemberName;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncAddMember(sGroupName,sMemberName);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sGroupName = is.readUTF();
			String sMemberName = is.readUTF();

			return(new SyncTrans.AddMember(sGroupName,sMemberName,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sGroupName);
			os.writeUTF(sMemberName);
		}

		@Override
		public String toString() { return("AddMember " + sMemberName + " to group " + sGroupName); }
	}

	/**
	 * Same two-string layout as AddMember, with group before member; replayed through
	 * syncRemoveMember.
	 */
	static public class RemoveMember extends SyncTrans
	{
		private String sGroupName;
		private String sMemberName;

		public RemoveMember(String sGroupName, String sMemberName) { this(sGroupName,sMemberName,0); }
		public RemoveMember(String sGroupName, String sMemberName,int iTrans)
		{
			super(stRemoveMember,iTrans);
			this.sGroupName = sGroupName;
			this.sMemberName = sMemberName;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncRemoveMember(sGroupName,sMemberName);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sGroupName = is.readUTF();
			String sMemberName = is.readUTF();

			return(new SyncTrans.RemoveMember(sGroupName,sMemberName,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sGroupName);
			os.writeUTF(sMemberName);
		}

		@Override
		public String toString() { return("RemoveMember " + sMemberName + " from group " + sGroupName); }
	}

	/**
	 * Payload is the user name, the message KVSet, then a FileInfo. AddVReminder, UpdateVMessage,
	 * UpdateVReminder and RemoveVReminder share this exact layout and differ only in type code and
	 * in the ISyncMan method they call.
	 */
	static public class AddVMessage extends SyncTrans
	{
		private String sUserName;
		private KVSet kvsMessage;
		private FileInfo fi;

		public AddVMessage(String sUserName,KVSet kvsMessage,FileInfo fi) { this(sUserName,kvsMessage,fi,0); }
		public AddVMessage(String sUserName,KVSet kvsMessage,FileInfo fi, int iTrans)
		{
			super(stAddVMessage,iTrans);
			this.sUserName = sUserName;
			this.kvsMessage = kvsMessage;
			this.fi = fi;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncAddVMessage(sUserName,kvsMessage,fi);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			KVSet kvsMessage = KVSet.read(is);
			// FileInfo.read must consume exactly what FileInfo.write emitted, because the next
			// transaction's header begins right after it.
			FileInfo fi = FileInfo.read(is);

			return(new SyncTrans.AddVMessage(sUserName,kvsMessage,fi,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			kvsMessage.write(os);
			fi.write(os);
		}

		@Override
		public String toString() { return("AddVMessage for " + sUserName); }
	}


	/**
	 * Same three-field layout as AddVMessage, replayed through syncAddVReminder. Its code, 32,
	 * sits apart from the message codes, which does not matter because read dispatches by value.
	 */
	static public class AddVReminder extends SyncTrans
	{
		private String sUserName;
		private KVSet kvsMessage;
		private FileInfo fi;

		public AddVReminder(String sUserName,KVSet kvsMessage,FileInfo fi) { this(sUserName,kvsMessage,fi,0); }
		public AddVReminder(String sUserName,KVSet kvsMessage,FileInfo fi, int iTrans)
		{
			super(stAddVReminder,iTrans);
			this.sUserName = sUserName;
			this.kvsMessage = kvsMessage;
			this.fi = fi;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncAddVReminder(sUserName,kvsMessage,fi);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			KVSet kvsMessage = KVSet.read(is);
			FileInfo fi = FileInfo.read(is);

			return(new SyncTrans.AddVReminder(sUserName,kvsMessage,fi,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			kvsMessage.write(os);
			fi.write(os);
		}

		@Override
		public String toString() { return("AddVReminder for " + sUserName); }
	}
	
	/**
	 * Same three-field layout as AddVMessage, replayed through syncUpdateVMessage with the
	 * replacement KVSet and FileInfo.
	 */
	static public class UpdateVMessage extends SyncTrans
	{
		private String sUserName;
		private KVSet kvsMessage;
		private FileInfo fi;

		public UpdateVMessage(String sUserName,KVSet kvsMessage,FileInfo fi) { this(sUserName,kvsMessage,fi,0); }
		public UpdateVMessage(String sUserName,KVSet kvsMessage,FileInfo fi, int iTrans)
		{
			super(stUpdateVMessage,iTrans);
			this.sUserName = sUserName;
			this.kvsMessage = kvsMessage;
			this.fi = fi;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateVMessage(sUserName,kvsMessage,fi);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			KVSet kvsMessage = KVSet.read(is);
			FileInfo fi = FileInfo.read(is);

			return(new SyncTrans.UpdateVMessage(sUserName,kvsMessage,fi,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			kvsMessage.write(os);
			fi.write(os);
		}

		@Override
		public String toString() { return("UpdateVMessage for " + sUserName); }
	}

	/**
	 * Like AddVMessage but without the FileInfo: the payload is the user name, then the KVSet.
	 * UpdateTMessage uses the same two-field layout.
	 */
	static public class AddTMessage extends SyncTrans
	{
		private String sUserName;
		private KVSet kvsMessage;

		public AddTMessage(String sUserName,KVSet kvsMessage) { this(sUserName,kvsMessage,0); }
		public AddTMessage(String sUserName, KVSet kvsMessage, int iTrans)
		{
			super(stAddTMessage,iTrans);
			this.sUserName = sUserName;
			this.kvsMessage = kvsMessage;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncAddTMessage(sUserName,kvsMessage);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			KVSet kvsMessage = KVSet.read(is);

			return(new SyncTrans.AddTMessage(sUserName,kvsMessage,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			kvsMessage.write(os);
		}

		@Override
		public String toString() { return("AddTMessage for " + sUserName); }
	}
	
	/**
	 * Same user-name-then-KVSet layout as AddTMessage, replayed through syncUpdateTMessage.
	 */
	static public class UpdateTMessage extends SyncTrans
	{
		private String sUserName;
		private KVSet kvsMessage;

		public UpdateTMessage(String sUserName, KVSet kvsMessage) { this(sUserName,kvsMessage,0); }
		public UpdateTMessage(String sUserName, KVSet kvsMessage, int iTrans)
		{
			super(stUpdateTMessage,iTrans);
			this.sUserName = sUserName;
			this.kvsMessage = kvsMessage;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateTMessage(sUserName,kvsMessage);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			KVSet kvsMessage = KVSet.read(is);

			return(new SyncTrans.UpdateTMessage(sUserName,kvsMessage,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			kvsMessage.write(os);
		}

		@Override
		public String toString() { return("UpdateTMessage for " + sUserName); }
	}
	
	/**
	 * Same three-field layout as AddVMessage, replayed through syncUpdateVReminder.
	 */
	static public class UpdateVReminder extends SyncTrans
	{
		private String sUserName;
		private KVSet kvsMessage;
		private FileInfo fi;

		public UpdateVReminder(String sUserName,KVSet kvsMessage,FileInfo fi) { this(sUserName,kvsMessage,fi,0); }
		public UpdateVReminder(String sUserName,KVSet kvsMessage,FileInfo fi, int iTrans)
		{
			super(stUpdateVReminder,iTrans);
			this.sUserName = sUserName;
			this.kvsMessage = kvsMessage;
			this.fi = fi;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateVReminder(sUserName,kvsMessage,fi);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			KVSet kvsMessage = KVSet.read(is);
			FileInfo fi = FileInfo.read(is);

			return(new SyncTrans.UpdateVReminder(sUserName,kvsMessage,fi,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			kvsMessage.write(os);
			fi.write(os);
		}

		@Override
		public String toString() { return("UpdateVReminder for " + sUserName); }
	}
	
	/**
	 * Removal still carries the full message KVSet and FileInfo, the same three fields as the add
	 * and update forms, and passes all of them to syncRemoveVReminder.
	 */
	static public class RemoveVReminder extends SyncTrans
	{
		private String sUserName;
		private KVSet kvsMessage;
		private FileInfo fi;

		public RemoveVReminder(String sUserName,KVSet kvsMessage,FileInfo fi) { this(sUserName,kvsMessage,fi,0); }
		public RemoveVReminder(String sUserName,KVSet kvsMessage,FileInfo fi, int iTrans)
		{
			super(stRemoveVReminder,iTrans);
			this.sUserName = sUserName;
			this.kvsMessage = kvsMessage;
			this.fi = fi;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncRemoveVReminder(sUserName,kvsMessage,fi);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			KVSet kvsMessage = KVSet.read(is);
			FileInfo fi = FileInfo.read(is);

			return(new SyncTrans.RemoveVReminder(sUserName,kvsMessage,fi,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			kvsMessage.write(os);
			fi.write(os);
		}

		@Override
		public String toString() { return("RemoveVReminder for " + sUserName); }
	}

	/**
	 * Payload is the user name, a KVSet, then a FileInfoSet. Each part is written and read through
	 * its own serializer, in that order.
	 */
	static public class Enrollments extends SyncTrans
	{
		private String sUserName;
		private KVSet kvsEnrollments;
		private FileInfoSet fis;

		public Enrollments(String sUserName, KVSet kvsEnrollments,FileInfoSet fis) { this(sUserName,kvsEnrollments,fis,0); }
		public Enrollments(String sUserName, KVSet kvsEnrollments,FileInfoSet fis, int iTrans)
		{
			super(stEnrollments,iTrans);
			this.sUserName = sUserName;
			this.kvsEnrollments = kvsEnrollments;
			this.fis = fis;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			KVSet kvsEnrollments = KVSet.read(is);
			FileInfoSet fis = FileInfoSet.read(is);

			return(new SyncTrans.Enrollments(sUserName,kvsEnrollments,fis,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			kvsEnrollments.write(os);
			fis.write(os);
		}

		@Override
		public String toString() { return("Enrollments for " + sUserName); }
	}

	/**
	 * Payload is the user name, then a FileInfoSet, which is passed to syncUpdateVoiceprint.
	 */
	static public class Voiceprint extends SyncTrans
	{
		private String sUserName;
		private FileInfoSet fis;

		public Voiceprint(String sUserName,FileInfoSet fis) { this(sUserName,fis,0); }
		public Voiceprint(String sUserName,FileInfoSet fis, int iTrans)
		{
			super(stVoiceprint,iTrans);
			this.sUserName = sUserName;
			this.fis = fis;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateVoiceprint(sUserName,fis);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			FileInfoSet fis = FileInfoSet.read(is);

			return(new SyncTrans.Voiceprint(sUserName,fis,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			fis.write(os);
		}

		@Override
		public String toString() { return("Voiceprint for " + sUserName); }
	}

	/**
	 * Payload is the user name, then an InnerCircleMemberSet, serialized through the set's own
	 * read and write.
	 */
	static public class AddInnerCircle extends SyncTrans
	{
		private String sUserName;
		private InnerCircleMemberSet icms;

		public AddInnerCircle(String sUserName,InnerCircleMemberSet icms) { this(sUserName,icms,0); }
		public AddInnerCircle(String sUserName,InnerCircleMemberSet icms, int iTrans)
		{
			super(stAddInnerCircle,iTrans);
			this.sUserName = sUserName;
			this.icms = icms;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			InnerCircleMemberSet icms = InnerCircleMemberSet.read(is);

			return(new SyncTrans.AddInnerCircle(sUserName,icms,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			icms.write(os);
		}

		@Override
		public String toString() { return("AddInnerCircle for " + sUserName); }
	}

	/**
	 * Identifies members by name only. The payload is the user name, then a StringSet of member
	 * names, rather than full member objects.
	 */
	static public class RemoveInnerCircle extends SyncTrans
	{
		private String sUserName;
		private StringSet ssMemberNames;

		public RemoveInnerCircle(String sUserName, StringSet ssMemberNames) { this(sUserName,ssMemberNames,0); }
		public RemoveInnerCircle(String sUserName, StringSet ssMemberNames,int iTrans)
		{
			super(stRemoveInnerCircle,iTrans);
			this.sUserName = sUserName;
			this.ssMemberNames = ssMemberNames;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			StringSet ssMemberNames = StringSet.read(is);

			return(new SyncTrans.RemoveInnerCircle(sUserName,ssMemberNames,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			ssMemberNames.write(os);
		}

		@Override
		public String toString() { return("RemoveInnerCircle for " + sUserName); }
	}

	/**
	 * Carries a single InnerCircleMember rather than a set. toString reads m.sMemberName, so m
	 * must be non-null whenever the transaction is logged.
	 */
	static public class RefreshInnerCircle extends SyncTrans
	{
		private String sUserName;
		private InnerCircleMember m;

		public RefreshInnerCircle(String sUserName, InnerCircleMember m) { this(sUserName,m,0); }
		public RefreshInnerCircle(String sUserName, InnerCircleMember m,int iTrans)
		{
			super(stRefreshInnerCircle,iTrans);
			this.sUserName = sUserName;
			this.m = m;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();
			InnerCircleMember m = InnerCircleMember.read(is);

			return(new SyncTrans.RefreshInnerCircle(sUserName,m,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);
			m.write(os);
		}

		@Override
		public String toString() { return("RefreshInnerCircle for " + sUserName + " member= " + m.sMemberName); }
	}

	/**
	 * Payload is an entity name, then a FileInfoSet, passed to syncUpdateEntityFiles. Files
	 * carries the same set without the name.
	 */
	static public class EntityFiles extends SyncTrans
	{
		private String sName;
		private FileInfoSet fis;

		public EntityFiles(String sName,FileInfoSet fis) { this(sName,fis,0); }
		public EntityFiles(String sName,FileInfoSet fis, int iTrans)
		{
			super(stEntityFiles,iTrans);
			this.sName = sName;
			this.fis = fis;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateEntityFiles(sName,fis);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sName = is.readUTF();
			FileInfoSet fis = FileInfoSet.read(is);

			return(new SyncTrans.EntityFiles(sName,fis,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sName);
			fis.write(os);
		}

		@Override
		public String toString() { return("Files for entity " + sName); }
	}

	/**
	 * Payload is a FileInfoSet alone. toString concatenates the set, so its output depends on
	 * FileInfoSet's own string form.
	 */
	static public class Files extends SyncTrans
	{
		private FileInfoSet fis;

		public Files(FileInfoSet fis) { this(fis,0); }
		public Files(FileInfoSet fis, int iTrans)
		{
			super(stFiles,iTrans);
			this.fis = fis;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateFiles(fis);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			FileInfoSet fis = FileInfoSet.read(is);

			return(new SyncTrans.Files(fis,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			fis.write(os);
		}

		@Override
		public String toString() { return("Files " + fis); }
	}

	/**
	 * Same payload as Files, a lone FileInfoSet, but replayed through syncReportLogs instead.
	 */
	static public class ReportLogs extends SyncTrans
	{
		private FileInfoSet fis;

		public ReportLogs(FileInfoSet fis) { this(fis,0); }
		public ReportLogs(FileInfoSet fis, int iTrans)
		{
			super(stReportLogs,iTrans);
			this.fis = fis;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncReportLogs(fis);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			FileInfoSet fis = FileInfoSet.read(is);

			return(new SyncTrans.ReportLogs(fis,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			fis.write(os);
		}

		@Override
		public String toString() { return ("Report logs" ); }
	}

	/**
	 * Header-only transaction with no fields. write is inherited, and read consumes nothing after
	 * the header.
	 */
	static public class Backup extends SyncTrans
	{
		public Backup() { this(0); }
		public Backup(int iTrans)
		{
			super(stBackup,iTrans);
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncBackup();
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			return(new SyncTrans.Backup(iTrans));
		}

		@Override
		public String toString() { return("BackupTrans"); }
	}

	/**
	 * Same header-only shape as Backup, replayed through syncSweep.
	 */
	static public class Sweep extends SyncTrans
	{
		public Sweep() { this(0); }
		public Sweep(int iTrans)
		{
			super(stSweep,iTrans);
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncSweep();
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			return(new SyncTrans.Sweep(iTrans));
		}

		@Override
		public String toString() { return("SweepTrans"); }
	}

	/**
	 * Payload is the group name, the member name, then the timestamp. The timestamp is a long
	 * despite its i prefix, so it is read with readLong to match writeLong; reading it as an int
	 * would misalign every later field.
	 */
	static public class MemberTimestamp extends SyncTrans
	{
		private String sGroupName;
		private String sMemberName;
		private long iTimestamp;

		public MemberTimestamp(String sGroupName, String sMemberName, long iTimestamp) { this(sGroupName,sMemberName,iTimestamp,0); }
		public MemberTimestamp(String sGroupName, String sMemberName, long iTimestamp,int iTrans)
		{
			super(stMemberTimestamp,iTrans);
			this.sGroupName = sGroupName;
			this.sMemberName = sMemberName;
			this.iTimestamp = iTimestamp;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncMemberTimestamp(sGroupName,sMemberName, iTimestamp);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sGroupName = is.readUTF();
			String sMemberName = is.readUTF();
			long iTimestamp = is.readLong();

			return(new SyncTrans.MemberTimestamp(sGroupName,sMemberName, iTimestamp, iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sGroupName);
			os.writeUTF(sMemberName);
			os.writeLong(iTimestamp);
		}

		@Override
		public String toString() { return("MemberTimestampTrans. GroupName=" + sGroupName + " MemberName=" + sMemberName + " TimeStamp=" + iTimestamp); }
	}

	/**
	 * Payload is the old status, then the new status. Both are strings, so the order in read and
	 * write must agree; a swap would pass unnoticed and reverse the replacement.
	 */
	static public class ReplaceDeviceStatus extends SyncTrans
	{
		private String sOldStatus;
		private String sNewStatus;

		public ReplaceDeviceStatus(String sOldStatus, String sNewStatus) { this(sOldStatus,sNewStatus,0); }
		public ReplaceDeviceStatus(String sOldStatus, String sNewStatus,int iTrans)
		{
			super(stReplaceDeviceStatus,iTrans);
			this.sOldStatus = sOldStatus;
			this.sNewStatus = sNewStatus;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncReplaceDeviceStatus(sOldStatus,sNewStatus);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sOldStatus = is.readUTF();
			String sNewStatus = is.readUTF();

			return(new SyncTrans.ReplaceDeviceStatus(sOldStatus,sNewStatus,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sOldStatus);
			os.writeUTF(sNewStatus);
		}

		@Override
		public String toString() { return("ReplaceDeviceStatusTrans. OldStatus=" + sOldStatus + " NewStatus=" + sNewStatus); }
	}
	
	/**
	 * Payload is the app name, file name and path, then a VSet. The VSet uses its readVSet and
	 * writeVSet pair rather than read and write, and the three strings precede it in fixed order.
	 */
	static public class ApplicationData extends SyncTrans
	{
		private String sAppName;
		private String sFileName;
		private String sPath;
		private VSet vs;

		public ApplicationData(String sAppName,String sFileName,String sPath,VSet vs)
			{ this(sAppName,sFileName,sPath,vs,0); }
		public ApplicationData(String sAppName,String sFileName,String sPath,VSet vs, int iTrans)
		{
			super(stApplicationData,iTrans);
			this.sAppName = sAppName;
			this.sFileName = sFileName;
			this.sPath = sPath;
			this.vs = vs;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncApplicationData(sAppName,sFileName,sPath,vs);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sAppName = is.readUTF();
			String sFileName = is.readUTF();
			String sPath = is.readUTF();
			VSet vs = VSet.readVSet(is);

			return(new SyncTrans.ApplicationData(sAppName,sFileName,sPath,vs, iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sAppName);
			os.writeUTF(sFileName);
			os.writeUTF(sPath);
			vs.writeVSet(os);
		}

		@Override
		public String toString() { return("ApplicationDataTrans. AppName=" + sAppName + " FileName=" + sFileName + " Path=" + sPath); }
	}

	/**
	 * Payload is the user name, an Enrollment, a length-prefixed byte array, the replace flag and
	 * a last-modified long. The layout is the same as AddEnrollment, so only the type code decides
	 * whether syncAddEnrollmentLexicon or syncAddEnrollment runs.
	 */
	static public class AddEnrollmentLexicon extends SyncTrans
	{
		private String sUserName;
		/**
		 * Unlike sUserName, these fields have package access, so other classes in package server
		 * can read them directly.
		 */
		Enrollment e;
		byte[] bya;
		boolean bReplace;
		long iLastMod;

		public AddEnrollmentLexicon(String sUserName, Enrollment e,byte[] bya,boolean bReplace,long iLastMod) { this(sUserName,e,bya,bReplace,iLastMod,0); }
		public AddEnrollmentLexicon(String sUserName, Enrollment e,byte[] bya,boolean bReplace,long iLastMod,int iTrans)
		{
			super(stAddEnrollmentLexicon,iTrans);
			this.sUserName = sUserName;
			this.e = e;
			this.bya = bya;
			this.bReplace = bReplace;
			this.iLastMod = iLastMod;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncAddEnrollmentLexicon(sUserName,e,bya, bReplace,iLastMod);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();

			Enrollment e = Enrollment.read(is);

			// Read through readByteArray, the counterpart of the int length and raw bytes that
			// write emits. The flag and long follow immediately after the last array byte.
			byte[] bya = readByteArray(is);

			boolean bReplace = is.readBoolean();
			long iLastMod = is.readLong();

			return(new SyncTrans.AddEnrollmentLexicon(sUserName,e,bya,bReplace,iLastMod, iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);

			e.write(os);

			// Length first, then the bytes, matching readByteArray. bya must be non-null; an empty
			// array writes length 0 and reads back as an empty array.
			os.writeInt(bya.length);
			os.write(bya,0,bya.length);

			os.writeBoolean(bReplace);
			os.writeLong(iLastMod);
		}

		@Override
		public String toString() { return("Add Enrollment lexicon for: " + sUserName + " Name=" + e.sName + " Replace=" + bReplace + " LastMod=" + iLastMod); }
	}

	/**
	 * Same wire layout as AddEnrollmentLexicon, field for field, replayed through
	 * syncAddEnrollment with the same five values.
	 */
	static public class AddEnrollment extends SyncTrans
	{
		private String sUserName;
		Enrollment e;
		byte[] bya;
		boolean bReplace;
		long iLastMod;

		public AddEnrollment(String sUserName, Enrollment e,byte[] bya,boolean bReplace,long iLastMod) { this(sUserName,e,bya,bReplace,iLastMod,0); }
		public AddEnrollment(String sUserName, Enrollment e,byte[] bya,boolean bReplace,long iLastMod,int iTrans)
		{
			super(stAddEnrollment,iTrans);
			this.sUserName = sUserName;
			this.e = e;
			this.bya = bya;
			this.bReplace = bReplace;
			this.iLastMod = iLastMod;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncAddEnrollment(sUserName,e,bya, bReplace,iLastMod);
		}

		/**
		 * The order of reads here mirrors write below: name, Enrollment, array, flag, long.
		 * Inserting a field in one method but not the other breaks decoding of every later
		 * transaction in the stream.
		 */
		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();

			Enrollment e = Enrollment.read(is);

			byte[] bya = readByteArray(is);

			boolean bReplace = is.readBoolean();
			long iLastMod = is.readLong();

			return(new SyncTrans.AddEnrollment(sUserName,e,bya,bReplace,iLastMod, iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);

			e.write(os);

			os.writeInt(bya.length);
			os.write(bya,0,bya.length);

			os.writeBoolean(bReplace);
			os.writeLong(iLastMod);
		}

		@Override
		public String toString() { return("Add Enrollment for: " + sUserName + " Name=" + e.sName + " Replace=" + bReplace + " LastMod=" + iLastMod); }
	}

	/**
	 * Leaves out the byte array and replace flag. The payload is the user name, the Enrollment,
	 * then the last-modified long.
	 */
	static public class RemoveEnrollment extends SyncTrans
	{
		private String sUserName;
		Enrollment e;
		long iLastMod;

		public RemoveEnrollment(String sUserName, Enrollment e, long iLastMod) { this(sUserName,e,iLastMod,0); }
		public RemoveEnrollment(String sUserName, Enrollment e, long iLastMod,int iTrans)
		{
			super(stRemoveEnrollment,iTrans);
			this.sUserName = sUserName;
			this.e = e;
			this.iLastMod = iLastMod;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncRemoveEnrollment(sUserName,e,iLastMod);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sUserName = is.readUTF();

			Enrollment e = Enrollment.read(is);
			long iLastMod = is.readLong();

			return(new SyncTrans.RemoveEnrollment(sUserName,e, iLastMod, iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sUserName);

			e.write(os);
			os.writeLong(iLastMod);
		}

		@Override
		public String toString() { return("Remove Enrollment for: " + sUserName + " Name=" + e.sName + " LastMod=" + iLastMod); }
	}

	/**
	 * Single-name payload identical to Remove; only the code and the ISyncMan method differ.
	 */
	static public class DeferredRemove extends SyncTrans
	{
		private String sName;

		public DeferredRemove(String sName) { this(sName,0); }
		public DeferredRemove(String sName, int iTrans)
		{
			super(stDeferredRemove,iTrans);
			this.sName = sName;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncDeferredRemove(sName);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sName = is.readUTF();

			return(new SyncTrans.DeferredRemove(sName,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sName);
		}

		@Override
		public String toString() { return("DeferredRemove " + sName); }
	}

	/**
	 * Payload is a name, then a RecentCallSet, serialized through the set's own read and write.
	 */
	static public class RecentCalls extends SyncTrans
	{
		private String sName;
		private RecentCallSet rcs;

		public RecentCalls(String sName,RecentCallSet rcs) { this(sName,rcs,0); }
		public RecentCalls(String sName,RecentCallSet rcs, int iTrans)
		{
			super(stRecentCalls,iTrans);
			this.sName = sName;
			this.rcs = rcs;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncRecentCalls(sName,rcs);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sName = is.readUTF();
			RecentCallSet rcs = RecentCallSet.read(is);

			return(new SyncTrans.RecentCalls(sName,rcs,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sName);
			rcs.write(os);
		}

		@Override
		public String toString() { return("RecentCalls " + sName); }
	}

	/**
	 * Payload is a department name, then a DeptCallInfo. toString prints both the outer name and
	 * the DeptCallInfo's own sDeptName, which are stored separately and are not checked against
	 * each other. UpdateCallInfo and RemoveCallInfo share this layout.
	 */
	static public class AddCallInfo extends SyncTrans
	{
		private String sDeptName;
		private DeptCallInfo dci;

		public AddCallInfo(String sDeptName,DeptCallInfo dci) { this(sDeptName,dci,0); }
		public AddCallInfo(String sDeptName,DeptCallInfo dci, int iTrans)
		{
			super(stAddCallInfo,iTrans);
			this.sDeptName = sDeptName;
			this.dci = dci;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncAddCallInfo(sDeptName, dci);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sDeptName = is.readUTF();
			DeptCallInfo dci = DeptCallInfo.read(is);

			return(new SyncTrans.AddCallInfo(sDeptName, dci,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sDeptName);
			dci.write(os);
		}

		@Override
		public String toString() { return("AddCallInfo for dept " + sDeptName + " to dept " + dci.sDeptName); }
	}

	/**
	 * Same department-name-then-DeptCallInfo layout as AddCallInfo, replayed through
	 * syncUpdateCallInfo.
	 */
	static public class UpdateCallInfo extends SyncTrans
	{
		private String sDeptName;
		private DeptCallInfo dci;

		public UpdateCallInfo(String sDeptName,DeptCallInfo dci) { this(sDeptName,dci,0); }
		public UpdateCallInfo(String sDeptName,DeptCallInfo dci, int iTrans)
		{
			super(stUpdateCallInfo,iTrans);
			this.sDeptName = sDeptName;
			this.dci = dci;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateCallInfo(sDeptName, dci);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sDeptName = is.readUTF();
			DeptCallInfo dci = DeptCallInfo.read(is);

			return(new SyncTrans.UpdateCallInfo(sDeptName, dci,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sDeptName);
			dci.write(os);
		}

		@Override
		public String toString() { return("UpdateCallInfo for dept " + sDeptName + " to dept " + dci.sDeptName); }
	}

	/**
	 * Removal also carries the full DeptCallInfo, not only a key, and passes it with the
	 * department name to syncRemoveCallInfo.
	 */
	static public class RemoveCallInfo extends SyncTrans
	{
		private String sDeptName;
		private DeptCallInfo dci;

		public RemoveCallInfo(String sDeptName,DeptCallInfo dci) { this(sDeptName,dci,0); }
		public RemoveCallInfo(String sDeptName,DeptCallInfo dci, int iTrans)
		{
			super(stRemoveCallInfo,iTrans);
			this.sDeptName = sDeptName;
			this.dci = dci;
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncRemoveCallInfo(sDeptName, dci);
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			String sDeptName = is.readUTF();
			DeptCallInfo dci = DeptCallInfo.read(is);

			return(new SyncTrans.RemoveCallInfo(sDeptName, dci,iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException
		{
			super.write(os);
			os.writeUTF(sDeptName);
			dci.write(os);
		}

		@Override
		public String toString() { return("RemoveCallInfo for dept " + sDeptName + " to dept " + dci.sDeptName); }
	}

	/**
	 * Header-only like Backup. Its write override only delegates to the base, so the stream form
	 * is the same as if write were inherited, and read consumes nothing after the header.
	 */
	static public class UpdateGrammars extends SyncTrans
	{
		public UpdateGrammars() { this(0); }
		public UpdateGrammars(int iTrans)
		{
			super(stUpdateGrammars,iTrans);
		}

		@Override
		public void applyTrans(ISyncMan sm) throws DLException
		{
			sm.syncUpdateGrammars();
		}

		static public SyncTrans read(ProtocolDataInputStream is, int iTrans) throws IOException
		{
			return(new SyncTrans.UpdateGrammars(iTrans));
		}

		@Override
		public void write(ProtocolDataOutputStream os) throws IOException { super.write(os); }

		@Override
		public String toString() { return("UpdateGrammars"); }
	}
}
