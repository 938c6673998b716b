package server;
import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

// Nested signal types: each carries one kind of request and knows how to read, write and
// dispatch itself. The first argument passed to the ServerSignal constructor is the signal code.
public abstract class ControlStream extends TCPSignalStream {

  /**
   * Code 86. Body: user name, recipient set, header, text, then the urgent flag, read and written
   * in that order.
   */
  public static class SendTextMessage extends ServerSignal {
    private String sUserName;
    private StringSet ssTo;
    private String sHeader;
    private String sText;
    private boolean bUrgent;

    public SendTextMessage (int iSession, String sLogin, String sUserName, StringSet ssTo, String sHeader, String sText, boolean bUrgent) {
      super(86,iSession,sLogin);
      this.sUserName = sUserName;
      this.ssTo = ssTo;
      this.sHeader = sHeader;
      this.sText = sText;

      this.bUrgent = bUrgent;
    }

    /**
     * Session and login arrive as arguments, so only the body is read here. The reads run in the
     * same order as write; moving one shifts every field read after it.
     */
    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      StringSet ssTo = StringSet.read(s);
      String sHeader = s.readUTF();
      String sText = s.readUTF();

      boolean bUrgent = s.readBoolean();
      return new SendTextMessage(iSession,sLogin,sUserName,ssTo,sHeader,sText,bUrgent);
    }

    /**
     * super.write emits the ServerSignal part first. The body follows in the order read expects.
     */
    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      ssTo.write(s);
      s.writeUTF(sHeader);
      s.writeUTF(sText);

      s.writeBoolean(bUrgent);
    }

    /**
     * Passes the session and login together with the body fields. No field is checked here, so the
     * handler gets exactly what read produced.
     */
    public void dispatch (ServerStream cs) {
      cs.handleSendTextMessage(iSession,sLogin,sUserName,ssTo,sHeader,sText,bUrgent);
    }
  }

  /**
   * Code 131. The signal carries only the session and login.
   */
  public static class VMPGatewayEnabled extends ServerSignal {

    public VMPGatewayEnabled (int iSession, String sLogin) {
      super(131, iSession, sLogin);
    }

    /**
     * No payload follows the header. read consumes nothing more from the stream, and write adds
     * nothing after super.write.
     */
    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      return new VMPGatewayEnabled(iSession,sLogin);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);

    }

    public void dispatch (ServerStream cs) {
      cs.handleVMPGatewayEnabled(iSession,sLogin);
    }

  }

  /**
   * Code 87. Body: user name, sequence number, status, then bAdd. The two ints are adjacent, so
   * swapping them in read or write would still parse and would silently exchange their values.
   */
  public static class ChangeTextMessageStatus extends ServerSignal {
    private String sUserName;
    private int iSeqNo;
    private int iStatus;
    private boolean bAdd;

    public ChangeTextMessageStatus (int iSession, String sLogin, String sUserName, int iSeqNo, int iStatus, boolean bAdd) {
      super(87,iSession,sLogin);
      this.sUserName = sUserName;
      this.iSeqNo = iSeqNo;
      this.iStatus = iStatus;
      this.bAdd = bAdd;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      int iSeqNo = s.readInt();
      int iStatus = s.readInt();
      boolean bAdd = s.readBoolean();
      return new ChangeTextMessageStatus(iSession,sLogin,sUserName,iSeqNo,iStatus,bAdd);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      s.writeInt(iSeqNo);
      s.writeInt(iStatus);
      s.writeBoolean(bAdd);
    }

    public void dispatch (ServerStream cs) {
      cs.handleChangeTextMessageStatus(iSession,sLogin,sUserName,iSeqNo,iStatus,bAdd);
    }

  }

  /**
   * Code 88. Body: user name, then sequence number.
   */
  public static class GetTextMessageResponses extends ServerSignal {
    private String sUserName;
    private int iSeqNo;

    public GetTextMessageResponses (int iSession, String sLogin, String sUserName, int iSeqNo) {
      super(88,iSession,sLogin);
      this.sUserName = sUserName;
      this.iSeqNo = iSeqNo;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      int iSeqNo = s.readInt();
      return new GetTextMessageResponses(iSession,sLogin,sUserName,iSeqNo);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      s.writeInt(iSeqNo);
    }

    public void dispatch (ServerStream cs) {
      cs.handleGetTextMessageResponses(iSession,sLogin,sUserName,iSeqNo);
    }

  }

  /**
   * Code 89. Body: user name, sequence number, then response text.
   */
  public static class SendTextMessageResponse extends ServerSignal {
    private String sUserName;
    private int iSeqNo;
    private String sResponse;

    public SendTextMessageResponse (int iSession, String sLogin, String sUserName, int iSeqNo, String sResponse) {
      super(89,iSession,sLogin);
      this.sUserName = sUserName;
      this.iSeqNo = iSeqNo;
      this.sResponse = sResponse;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      int iSeqNo = s.readInt();
      String sResponse = s.readUTF();
      return new SendTextMessageResponse(iSession,sLogin,sUserName,iSeqNo,sResponse);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      s.writeInt(iSeqNo);
      s.writeUTF(sResponse);
    }

    /**
     * Dispatches to handleTextMessageResponse, whose name differs from the class name.
     */
    public void dispatch (ServerStream cs) {
      cs.handleTextMessageResponse(iSession,sLogin,sUserName,iSeqNo,sResponse);
    }

  }

  /**
   * Code 144. Body is a single dialect string.
   */
  public static class GetSpeechPacks extends ServerSignal {
    private String sDialect;

    public GetSpeechPacks (int iSession, String sLogin, String sDialect) {
      super(144,iSession,sLogin);
      this.sDialect = sDialect;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sDialect = s.readUTF();
      return new GetSpeechPacks(iSession,sLogin,sDialect);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sDialect);
    }

    public void dispatch (ServerStream cs) {
      cs.handleGetSpeechPacks(iSession,sLogin,sDialect);
    }
  }

  /**
   * Code 129. Body: client ID, then the site set.
   */
  public static class RegisterMessageListenerForSite extends ServerSignal {
    private StringSet ssSites;
    private String sClientID;

    /**
     * The constructor takes sClientID before ssSites, matching the wire order in read and write.
     */
    public RegisterMessageListenerForSite (int iSession, String sLogin, String sClientID, StringSet ssSites) {
      super(129,iSession,sLogin);
      this.ssSites = ssSites;
      this.sClientID = sClientID;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientID = s.readUTF();
      StringSet ssSites = StringSet.read(s);
      return new RegisterMessageListenerForSite(iSession, sLogin, sClientID, ssSites);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientID);
      ssSites.write(s);

    }

    public void dispatch (ServerStream cs) {
      cs.handleRegisterMessageListenerForSite(iSession,sLogin, sClientID,ssSites);
    }
  }

  /**
   * Code 130. Body: listener number, then client ID.
   */
  public static class UnregisterMessageListenerForSite extends ServerSignal {
    private int iListener;
    private String sClientID;

    public UnregisterMessageListenerForSite (int iSession, String sLogin, int iListener, String sClientID) {
      super(130,iSession,sLogin);
      this.iListener = iListener;
      this.sClientID = sClientID;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      // The listener number precedes the client ID on the wire. This reverses the string-first
      // layout of the register signal.
      int iListener = s.readInt();
      String sClientID = s.readUTF();

      return new UnregisterMessageListenerForSite(iSession, sLogin, iListener, sClientID);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iListener);
      s.writeUTF(sClientID);
    }

    public void dispatch (ServerStream cs) {
      cs.handleUnregisterMessageListenerForSite(iSession,sLogin,iListener,sClientID);
    }
  }

  /**
   * Code 124. Body: client ID, site set, start flag, event type, indirect flag.
   */
  public static class RegisterNotificationEventListener extends ServerSignal {
    private StringSet ssSites;
    private String sClientID;
    private boolean bStartImmediately;
    private String sEventType;
    private boolean bIndirectEvents;

    /**
     * Sets every field except bIndirectEvents. A signal built through this form always sends the
     * indirect flag as false.
     */
    public RegisterNotificationEventListener (int iSession, String sLogin, String sClientID, StringSet ssSites, boolean bStartImmediately,
        String sEventType) {
      super(124,iSession,sLogin);
      this.ssSites = ssSites;
      this.bStartImmediately = bStartImmediately;
      this.sClientID = sClientID;
      this.sEventType = sEventType;
    }

    public RegisterNotificationEventListener (int iSession, String sLogin, String sClientID, StringSet ssSites, boolean bStartImmediately,
      String sEventType, boolean bIndirectEvents) {
      // Chaining to the six-argument constructor leaves bIndirectEvents at Java's default of
      // false. write still emits that false, so both constructors produce the same wire layout.
      this(iSession,sLogin,sClientID,ssSites,bStartImmediately,sEventType);
      this.bIndirectEvents = bIndirectEvents;
    }

    /**
     * Field order must match write exactly: client ID, sites, start flag, event type, then the
     * indirect flag. A mismatch shifts every field after it.
     */
    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientID = s.readUTF();
      StringSet ssSites = StringSet.read(s);
      boolean bStartImmediately = s.readBoolean();
      String sEventType = s.readUTF();
      // bIndirectEvents is always read, so every sender must write this trailing boolean. That
      // includes signals built with the six-argument constructor.
      boolean bIndirectEvents = s.readBoolean();

      return new RegisterNotificationEventListener(iSession, sLogin, sClientID, ssSites, bStartImmediately, sEventType, bIndirectEvents);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientID);
      ssSites.write(s);
      s.writeBoolean(bStartImmediately);
      s.writeUTF(sEventType);
      s.writeBoolean(bIndirectEvents);
    }

    public void dispatch (ServerStream ss) {
      ss.handleRegisterNotificationEventListener(iSession, sLogin, sClientID, ssSites, bStartImmediately, sEventType, bIndirectEvents);
    }
  }

  /**
   * Code 125. Unregisters by listener number and a single site string, where registration takes a
   * set of sites.
   */
  public static class UnregisterNotificationEventListener extends ServerSignal {
    private int iListener;
    private String sSite;

    public UnregisterNotificationEventListener (int iSession, String sLogin, int iListener, String sSite) {
      super(125,iSession,sLogin);
      this.iListener = iListener;
      this.sSite = sSite;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      int iListener = s.readInt();
      String sSite = s.readUTF();
      return new UnregisterNotificationEventListener(iSession, sLogin, iListener, sSite);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iListener);
      s.writeUTF(sSite);
    }

    public void dispatch (ServerStream cs) {
      cs.handleUnregisterNotificationEventListener(iSession,sLogin,iListener,sSite);
    }
  }

  /**
   * Code 126. Body: listener number, then the enable flag. One code covers both enabling and
   * disabling.
   */
  public static class EnableNotificationEventListener extends ServerSignal {
    private int iListener;
    private boolean bEnable;

    public EnableNotificationEventListener (int iSession, String sLogin, int iListener, boolean bEnable) {
      super(126,iSession,sLogin);
      this.iListener = iListener;
      this.bEnable = bEnable;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      int iListener = s.readInt();
      boolean bEnable = s.readBoolean();
      return new EnableNotificationEventListener(iSession, sLogin, iListener, bEnable);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iListener);
      s.writeBoolean(bEnable);
    }

    public void dispatch (ServerStream cs) {
      cs.handleEnableNotificationEventListener(iSession,sLogin,iListener,bEnable);
    }
  }

  /**
   * Code 90. Body is a single user name.
   */
  public static class RegisterMessageListener extends ServerSignal {
    private String sUserName;

    public RegisterMessageListener (int iSession, String sLogin, String sUserName) {
      super(90,iSession,sLogin);
      this.sUserName = sUserName;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      return new RegisterMessageListener(iSession, sLogin, sUserName);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
    }

    public void dispatch (ServerStream cs) {
      cs.handleRegisterMessageListener(iSession,sLogin,sUserName);
    }
  }

  /**
   * Code 91. The listener number precedes the user name.
   */
  public static class UnregisterMessageListener extends ServerSignal {
    private int iListener;
    private String sUserName;

    public UnregisterMessageListener (int iSession, String sLogin, int iListener, String sUserName) {
      super(91,iSession,sLogin);
      this.iListener = iListener;
      this.sUserName = sUserName;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      int iListener = s.readInt();
      String sUserName = s.readUTF();
      return new UnregisterMessageListener(iSession, sLogin, iListener, sUserName);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iListener);
      s.writeUTF(sUserName);
    }

    public void dispatch (ServerStream cs) {
      cs.handleUnregisterMessageListener(iSession,sLogin,iListener,sUserName);
    }
  }

  /**
   * Code 142. The body is exactly what VMCallInfo writes, with nothing added around it. A layout
   * change belongs in VMCallInfo, and its read must stay in step with its write.
   */
  public static class SetupVMInfo extends ServerSignal {
    private VMCallInfo vci;

    public SetupVMInfo (int iSession, String sLogin, VMCallInfo vci) {
      super(142,iSession,sLogin);
      this.vci = vci;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      VMCallInfo vci = VMCallInfo.read(s);
      return new SetupVMInfo(iSession,sLogin,vci);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      vci.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSetupVMIfo(iSession,sLogin,vci);
    }
  }

  /**
   * Code 92. Same pattern: the body is entirely ContactCallInfo's own layout.
   */
  public static class SetupContactCall extends ServerSignal {
    private ContactCallInfo cci;

    public SetupContactCall (int iSession, String sLogin, ContactCallInfo cci) {
      super(92,iSession,sLogin);
      this.cci = cci;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      ContactCallInfo cci = ContactCallInfo.read(s);
      return new SetupContactCall(iSession,sLogin,cci);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      cci.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSetupContactCall(iSession,sLogin,cci);
    }
  }

  /**
   * Code 93. The body is entirely ThirdPartyCallInfo's own layout.
   */
  public static class SetupThirdPartyCall extends ServerSignal {
    private ThirdPartyCallInfo ci;

    public SetupThirdPartyCall (int iSession, String sLogin, ThirdPartyCallInfo ci) {
      super(93,iSession,sLogin);
      this.ci = ci;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      ThirdPartyCallInfo ci = ThirdPartyCallInfo.read(s);
      return new SetupThirdPartyCall(iSession,sLogin,ci);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      ci.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSetupThirdPartyCall(iSession,sLogin,ci);
    }
  }


  /**
   * Code 94. The body is entirely SRTParms's own layout.
   */
  public static class RecognizeUtterance extends ServerSignal {
    private SRTParms srp;

    public RecognizeUtterance (int iSession, String sLogin, SRTParms srp) {
      super(94,iSession,sLogin);
      this.srp = srp;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      SRTParms srp = SRTParms.read(s);
      return new RecognizeUtterance(iSession,sLogin,srp);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      srp.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleRecognizeUtterance(iSession,sLogin,srp);
    }
  }

  /**
   * Code 95. Body: user name, then app ID. Both are strings, so swapping them would still parse
   * and would exchange the values.
   */
  public static class GetAppLicense extends ServerSignal {
    private String sUserName;
    private String sAppID;

    public GetAppLicense (int iSession, String sLogin, String sUserName, String sAppID) {
      super(95,iSession,sLogin);
      this.sUserName = sUserName;
      this.sAppID = sAppID;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sUserName = s.readUTF();
      String sAppID = s.readUTF();
      return new GetAppLicense(iSession,sLogin,sUserName,sAppID);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sUserName);
      s.writeUTF(sAppID);
    }

    public void dispatch (ServerStream cs) {
      cs.handleGetAppLicense(iSession,sLogin,sUserName,sAppID);
    }
  }

  /**
   * Code 96. The body is entirely CallCountSet's own layout.
   */
  public static class LoadCallCounts extends ServerSignal {
    private CallCountSet ccs;

    public LoadCallCounts (int iSession, String sLogin, CallCountSet ccs) {
      super(96,iSession,sLogin);
      this.ccs = ccs;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      CallCountSet ccs = CallCountSet.read(s);
      return new LoadCallCounts(iSession,sLogin,ccs);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      ccs.write(s);
    }

    public void dispatch (ServerStream cs) {
      cs.handleLoadCallCounts(iSession,sLogin,ccs);
    }
  }

  /**
   * Code 97. Body is a single site name.
   */
  public static class GetCallCounts extends ServerSignal {
    private String sSiteName;

    public GetCallCounts (int iSession, String sLogin, String sSiteName) {
      super(97,iSession,sLogin);
      this.sSiteName = sSiteName;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sSiteName = s.readUTF();
      return new GetCallCounts(iSession,sLogin,sSiteName);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sSiteName);
    }

    public void dispatch (ServerStream cs) {
      cs.handleGetCallCounts(iSession,sLogin,sSiteName);
    }
  }

  /**
   * Code 98. Body: client ID, then bRegister. One code covers both values of the flag.
   */
  public static class RegisterAlertClient extends ServerSignal {
    private String sClientID;
    private boolean bRegister;

    public RegisterAlertClient (int iSession, String sLogin, String sClientID, boolean bRegister) {
      super(98,iSession,sLogin);
      this.sClientID = sClientID;
      this.bRegister = bRegister;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientID = s.readUTF();
      boolean bRegister = s.readBoolean();
      return new RegisterAlertClient(iSession,sLogin,sClientID,bRegister);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientID);
      s.writeBoolean(bRegister);
    }

    public void dispatch (ServerStream cs) {
      cs.handleRegisterAlertClient(iSession,sLogin,sClientID,bRegister);
    }
  }

  /**
   * Code 99. The body has ten fields. iPriority sits between the recipient set and the header. The
   * last five are all strings, so reordering among them would parse without error and misassign
   * values.
   */
  public static class SendAlert extends ServerSignal {
    private String sClientID;
    private int iMessageID;
    private String sFrom;
    private StringSet ssTo;
    private int iPriority;
    private String sHeader;
    private String sText;
    private String sPhoneNo;
    private String sResponses;
    private String sWAVFiles;

    public SendAlert (int iSession, String sLogin, String sClientID, int iMessageID, String sFrom, StringSet ssTo,
        int iPriority, String sHeader, String sText, String sPhoneNo, String sResponses, String sWAVFiles) {
      super(99,iSession,sLogin);
      this.sClientID = sClientID;
      this.iMessageID = iMessageID;
      this.sFrom = sFrom;
      this.ssTo = ssTo;
      this.iPriority = iPriority;
      this.sHeader = sHeader;
      this.sText = sText;
      this.sPhoneNo = sPhoneNo;
      this.sResponses = sResponses;
      this.sWAVFiles = sWAVFiles;
    }

    /**
     * The constructor, read, write and dispatch all list the fields in the same order. Keep all
     * four in step when adding or moving a field.
     */
    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientID = s.readUTF();
      int iMessageID = s.readInt();
      String sFrom = s.readUTF();
      StringSet ssTo = StringSet.read(s);
      int iPriority = s.readInt();
      String sHeader = s.readUTF();
      String sText = s.readUTF();
      String sPhoneNo = s.readUTF();
      String sResponses = s.readUTF();
      String sWAVFiles = s.readUTF();
      return new SendAlert(iSession,sLogin,sClientID,iMessageID,sFrom,ssTo,
          iPriority,sHeader,sText,sPhoneNo,sResponses,sWAVFiles);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientID);
      s.writeInt(iMessageID);
      s.writeUTF(sFrom);
      ssTo.write(s);
      s.writeInt(iPriority);
      s.writeUTF(sHeader);
      s.writeUTF(sText);
      s.writeUTF(sPhoneNo);
      s.writeUTF(sResponses);
      s.writeUTF(sWAVFiles);
    }

    public void dispatch (ServerStream cs) {
      cs.handleSendAlert(iSession,sLogin,sClientID,iMessageID,sFrom,ssTo,
          iPriority,sHeader,sText,sPhoneNo,sResponses,sWAVFiles);
    }
  }

  /**
   * Code 100. sClientIP is carried as a plain string and is not parsed or checked here.
   */
  public static class RegisterPageGateway extends ServerSignal {
    private String sClientIP;

    public RegisterPageGateway (int iSession, String sLogin, String sClientIP) {
      super(100,iSession,sLogin);
      this.sClientIP = sClientIP;
    }

    public static Signal read (ProtocolDataInputStream s, int iSession, String sLogin) throws IOException {
      String sClientIP = s.readUTF();
      return new RegisterPageGateway(iSession,sLogin,sClientIP);
    }

    public void write (ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sClientIP);
    }

    public void dispatch (ServerStream cs) {
      cs.handleRegisterPageGateway(iSession,sLogin,sClientIP);
    }
  }

}
