package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Arrays;

/**
 * Holds the control request signals. Each nested type has a static read that receives session and
 * login already decoded and consumes only its own fields. Its write calls super.write first and
 * then emits those same fields in the same order. Its dispatch hands the decoded values to the
 * matching ServerStream handler.
 */
public abstract class ControlStream extends TCPSignalStream {

  public static class GetGroupWithGenericIdentifier extends ServerSignal {
    private String sIdentifier;
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sIdentifier = dis.readUTF();
      return new GetGroupWithGenericIdentifier(iSession, sLogin, sIdentifier);
    }
    public GetGroupWithGenericIdentifier(int iSession, String sLogin,
        String sIdentifier) {
      // Each signal in this file passes a distinct type code to ServerSignal; keep any new code
      // distinct from these.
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
  public static class GetEntityNamesWithGenericIdentifier extends ServerSignal {
    private StringSet ssIdentifiers;
    private int[] iaSubType;
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      // Field order here must match write: the identifier set, then the subtype count, then that
      // many ints.
      StringSet ssIdentifiers = StringSet.read(dis);
      int c = dis.readInt();
      // A negative count is rejected. A count of zero yields an empty array and no ints are read.
      if (c < 0) {
        throw new IOException("Invalid subtype count: " + c);
      }
      // The count comes from the peer, so the first allocation is capped at 1024 entries rather
      // than sized from c. A large count on a short stream then fails with an IOException from
      // readInt instead of reserving a huge array before any data arrives.
      int[] iaSubType = new int[Math.min(c, 1024)];
      for (int i = 0; i < c; i++) {
        // The array grows only when it is full, doubling each time but never past c, so it ends
        // exactly c long. For c = 3000 the sizes are 1024, then 2048, then min(3000, 4096) = 3000.
        // The long arithmetic keeps the doubled length from overflowing int before min brings it
        // back under c.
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
      // The count written is the array length, so read rebuilds an array of the same size. A null
      // array throws a NullPointerException here.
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
  public static class GetMembers extends ServerSignal {
    private String sGroupName;
    private boolean bImmediate;
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      String sGroupName = dis.readUTF();
      // The flag follows the group name on the wire. Swapping the order in only one of read or
      // write would misparse every later field.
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
      // The mask goes to the handler unchanged, and no bits are checked here.
      int iCheckMask = dis.readInt();
      return new DataCheck(iSession, sLogin, iCheckMask);
    }
    public void dispatch(ServerStream cs) {
      cs.handleDataCheck(iSession, sLogin, iCheckMask);
    }
  }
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
  public static class GetReportLogFileInfo extends ServerSignal {
    private long iLastMod;
    public GetReportLogFileInfo(int iSession, String sLogin, long iLastMod) {
      super(61, iSession, sLogin);
      this.iLastMod = iLastMod;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      // Read as a full long to match writeLong in write.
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
      // The position is a long and the byte limit an int. No range check happens here, so the
      // handler receives both values as sent.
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
      // The subtype comes first, then the sort key, then the element count, and write mirrors this
      // order.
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
  public static class RemoveSyncSession extends ServerSignal {
    public RemoveSyncSession(int iSession) {
      // No login is carried, so the base gets an empty string and read ignores the login it is
      // passed. There is no write override, so only what ServerSignal writes is sent.
      super(65, iSession, "");
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      return new RemoveSyncSession(iSession);
    }
    public void dispatch(ServerStream cs) {
      // Only the session reaches the handler.
      cs.handleRemoveSyncSession(iSession);
    }
  }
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
      // The status precedes its description, and write keeps the same order.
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
      // The status being removed precedes its replacement, and write keeps the same order.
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
      // Old status, new status, then the new description. write emits them in this same order.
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
      // App name, file name, then property path. write emits them in this same order.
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
      // The three strings come in the same order as in ReadApplicationData.
      String sAppName = dis.readUTF();
      String sFileName = dis.readUTF();
      String sPropertyPath = dis.readUTF();
      // The value set is decoded last, after the three strings, which matches where writeVSet is
      // called in write.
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

  protected static class SplitBrain extends ServerSignal {

    protected String sHost;
    protected long iStartTime;

    /**
     * The constructor is protected, but the static read in this class can still build instances.
     */
    protected SplitBrain(int iSession, String sLogin, String sHost,
        long iStartTime) {
      super(73, iSession, sLogin);
      this.sHost = sHost;
      this.iStartTime = iStartTime;
    }

    public static Signal read(ProtocolDataInputStream dis, int iSession, String sLogin)
        throws IOException {
      // The host is read before the start time, and write keeps the same order.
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
  
  public static class GetTelStatusSet extends ServerSignal {
    public GetTelStatusSet(int iSession, String sLogin) {
      super(74, iSession, sLogin);
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      // No fields follow, so read consumes nothing from the stream.
      return new GetTelStatusSet(iSession, sLogin);
    }
    public void dispatch(ServerStream cs) {
      cs.handleGetTelStatusSet(iSession, sLogin);
    }
  }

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
      // The certificate follows both strings. Certificate.read and c.write must agree on its
      // encoding.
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
  
  public static class GetBadgeStatusForMACAddr extends ServerSignal {
    private MACAddr ma;

    public GetBadgeStatusForMACAddr(int iSession, String sLogin, MACAddr ma) {
      super(76, iSession, sLogin);
      this.ma = ma;
    }
    public static Signal read(ProtocolDataInputStream dis, int iSession,
        String sLogin) throws IOException {
      // MACAddr.read decodes the address and ma.write encodes it, so the two must stay paired.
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
      // The listener number precedes the address on the wire.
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
  

}
