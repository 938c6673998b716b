package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.net.InetAddress;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents a connection to a telephony gateway.
 */
public abstract class TelGateway extends TCPSignalStream
 {
 private static final Logger log = LoggerFactory.getLogger(TelGateway.class);

 /**
  * Gateway Initialization Codes.
  */
 // The telephony gateway is starting up.
 public final static int rcInitializing = 0;
 // The telephony gateway is ready
 public final static int rcReady = 1;
 // The telephony gateway is in an error state.
 public final static int rcError = 2;
 // Ready state strings.
 public final static String[] saReadyStatus =
  {"T.Starting","T.Ready","T.Error"};
 // Heartbeat response codes
 // Normal
 public final static int hrNormal = 0;
 // Busy.
 public final static int hrBusy = 9;
 // Creating a TelGateway Exception Codes
 // Connection to the telephony gateway failed.
 public final static int emcConnectionFailed = 0;

 // Time in milliseconds to send heartbeat signals.
 public final static int msHeartRate = 10000;

 // Default telephony warning interval.
 public final static int cDefaultWarningInterval = 600;

 /**
  * States for configuring a TelGateway.
  */
 // Doing nothing.
 public final static int ccNone = 0;
 // Tell the gateway to restart.
 public final static int ccRestart = 1;
 // Tell the gateway to configure the board with a new configuration.
 public final static int ccConfiguration = 2;

 protected Server s;
 protected Configuration c;
 protected int iReadyCode;
 protected Hashtable ht; // Map of Session no. to TelLine

 protected int cLicenses;         // number of licenses we got
 protected int cLinesAvailable;   // number of free lines left

 protected int iBasePort;   // Start mapping ports from here

 /**
  * Static, so the count is shared by every gateway.
  */
 protected static int cSessions = 0;

 protected LineSet ls;

 private Q.Event evHeartbeat;
 private boolean bHeartbeatReceived;

 // Telephony warning interval from the server configuration.
 protected int cWarningInterval;

 public TelGateway(String sName,Server s,int iBasePort)
  {
  super(sName);

  this.s = s;

  ht = new Hashtable();
  ls = new LineSet();

  this.iBasePort = iBasePort;

  this.cWarningInterval = s.getConfig().getTelephonyWarningInterval(cDefaultWarningInterval);
  }

 public void updateClusterInfo()
  {
  String sServerIPAddrs = s.getSystemInfo().ci.getEnabledHostNames().toDelimited(",");
  sendSignal(new PhoneSignal.SetServerIPAddrs(sServerIPAddrs));
  }

 public void handleReady()
  {
  setReadyCode(rcReady);
  startHeartbeat();
  }

  public String getReadyStatusString()
  {
  // iReadyCode indexes saReadyStatus directly, so it must stay within rcInitializing..rcError or
  // this throws.
  return Text.get(saReadyStatus[iReadyCode]);
  }

 public void setReadyCode(int iReadyCode)
  {
  this.iReadyCode = iReadyCode;
  }

 public int getReadyCode()
  {
  return iReadyCode;
  }

 public boolean isReady()
  {
  return iReadyCode == rcReady;
  }

 /**
  * Ready beats not ready, and among ready gateways this one wins ties on free lines. When neither
  * is ready, a starting gateway beats anything, while one in error only beats another in error.
  */
 public boolean isBetterChoice(TelGateway g) 
  {
  if (isReady()) {
   return !g.isReady() || getCountLinesAvailable() >= g.getCountLinesAvailable(); }
  else if (g.isReady()) {
   return false; }
  else if (getReadyCode() == TelGateway.rcError) {
   return g.getReadyCode() == TelGateway.rcError; }
  else {
   return true; }
  }

 public int getCountLicenses()
  {
  return cLicenses;
  }

 public int getCountLinesAvailable()
  {
  // Free lines count as zero unless ready, while cLinesAvailable itself is kept, so the count
  // comes back once the gateway is ready again.
  return iReadyCode == rcReady ? cLinesAvailable : 0;
  }

 // Signal methods.
 public Signal readSignal(ProtocolDataInputStream is) throws IOException
  {
  return PhoneSignal.read(is);
  }

 public void receiveSignal(Signal si)
  {
  if (si.isLoggable())
   log.info("RX {} [{}]",si,getDottedIPAddr());
  ((PhoneSignal)si).dispatch(this);
  }

 public void sendSignal(Signal si)
  {
  if (si.isLoggable())
   log.info("TX {} [{}]",si,getDottedIPAddr());
  super.sendSignal(si);
  }

 public void handleChangeCapacity(int iCapacityChange)
  {
  // The count is logged before the change is applied; iCapacityChange may be negative.
  logLinesAvailable();
  cLinesAvailable += iCapacityChange;
  }

 public void handlePhoneClientSignal(MACAddr ma,String sIPAddr,byte[] baSignal)
  {
  // Subclasses that receive phone client signals must override this; the base only reaches
  // Debug.fail.
  Debug.fail();
  }

  private void startHeartbeat()
  {
  // Start as acknowledged so the first dispatch sends a heartbeat instead of failing the
  // connection.
  bHeartbeatReceived = true;

  class HeartbeatEvent extends Q.Event
   {
   public void log()
    {
    }

   public void dispatch()
    {
    // Make sure this heartbeat hasn't been overwritten...
    if ((this == evHeartbeat) && !isClosed()) {
     if (bHeartbeatReceived) {
      // Send a heartbeat again in a few seconds...
      sendSignal(new PhoneSignal.Heartbeat());
      // The same event is reposted, so one chain of heartbeats runs for as long as it stays
      // current and the stream stays open.
      s.post(msHeartRate,this);
      // Cleared after each send, so the gateway has msHeartRate (10 seconds) to answer through
      // handleHeartbeat before the next dispatch fails the connection.
      bHeartbeatReceived = false;
      }
     else {
      TelGateway.log.info("Did not receive heartbeat acknowledgement from Telephony Server - failing connection");
      handleConnectionFailed(new HeartbeatFailedException("Heartbeat failed."));
      }
     } 
    }
   }
  // Replacing evHeartbeat makes any older chain stop at its next dispatch, so a repeated
  // handleReady never runs two heartbeats at once.
  evHeartbeat = new HeartbeatEvent();
  // Posted with no delay, so the first heartbeat goes out right away.
  s.post(evHeartbeat);
  }

 /**
  * A heartbeat response has been received from the telephony gateway.
  */
 public void handleHeartbeat()
  {
  bHeartbeatReceived = true;
  }


 protected int getCapacity() {
  Debug.fail();
  return 0; }

 protected abstract void handleInitGateway(int iLines,String sProtocolInfo);

 protected abstract void handleDialResult(int iLine,int iSession,int iResult);


 // LineSet -- a class that holds multiple lines.

 public static class LineSet
  {
  private Vector vLines = new Vector();

  public void clear()
   {
   // Replace with a new vector rather than clearing the old one
   vLines = new Vector();
   }

  public void add(TelLine l)
   {
   vLines.addElement(l);
   }

  public void remove(TelLine l)
   {
   vLines.removeElement(l);
   }

  public TelLine elementAt(int i)
   {
   return (TelLine)vLines.elementAt(i);
   }

  public int size(){return vLines.size();}
  }

 // TelLine -- represents a telephone line to a gateway.
 // Each line has its own session number, and belongs to
 // a gateway.
 public static class TelLine {
  protected TelGateway g;
  private int iLine;
  private int iSession;
  private int iPort;

  public TelLine(TelGateway g,int iLine,int iPort)
   {
   this.g = g;
   this.iLine = iLine;
   this.iPort = iPort;
   }

  public int getLineNo(){return iLine;}

  public void setSessionNo(int iSession){this.iSession = iSession;}

  public int getSessionNo() {
   return iSession; }

  public int getPortNo(){return iPort;}

  public InetAddress getIPAddr(){return g.getIPAddr();}

  public String getDottedIPAddr(){return g.getDottedIPAddr();}
  }

  // Exception Classes
  public static class HeartbeatFailedException extends IOException
   {
   public HeartbeatFailedException(String sMessage)
    {
    super(sMessage);
    }
   }

  public static class ClientReconnectedException extends IOException
   {
   public ClientReconnectedException(String sMessage)
    {
    super(sMessage);
    }
   }

  /**
   * Handle an incoming phone call.
   */
  protected abstract void handleIncomingCall(int iLine,int iSession,String sAni,String sDnis);


  /**
   * Receive an ErrorMessage from the telephony server.
   */
  protected abstract void handleErrorMessage(int iLineNumber,int iGroup,int iID,String sMessage);

  protected abstract void handleDTMF(int iLineNo,int iSessionNo,char cKey);


  /**
   * A call has been terminated.
   */
  protected abstract void handleHangUp(int iLine,int iSession,int iCause);

  protected abstract void logLinesAvailable();

  /**
   * Holds the configuration data for the telephony gateway.
   */
  protected static class Configuration
   {
   private boolean bEnabled;
   private int cLines;
   private int iInterface;
   private int iProtocol;
   private int iISDNProtocol;
   private String sCallingPartyNo;
   private int iFraming;
   private int iLineCode;
   private int cLinesAllowed;
   private String sCallSignalingAddr;

   public Configuration(TelephonyInfo ti,int cLinesAllowed)
    {
    this.bEnabled = ti.bEnabled;
    this.cLines = ti.cLines;
    this.iInterface = ti.iInterface;
    this.iProtocol = ti.iProtocol;
    this.iISDNProtocol = ti.iISDNProtocol;
    this.sCallingPartyNo = PhoneNumber.filterPhoneNo(ti.sCallingPartyNo);
    this.iFraming = ti.iFraming;
    this.iLineCode = ti.iLineCode;
    this.cLinesAllowed = cLinesAllowed;
    this.sCallSignalingAddr = ti.sCallSignalingAddr;
    }

   /**
    * Fields not set here stay zero; the strings are set so that compare, isEqual and write never
    * meet a null from this constructor.
    */
   public Configuration(boolean bEnabled,int cLinesAllowed)
    {
    this.bEnabled = bEnabled;
    this.cLines = this.cLinesAllowed = cLinesAllowed;
    this.sCallingPartyNo = "";
    this.sCallSignalingAddr = "";
    }

   /**
    * Returns 1 when a major field differs, 2 when only a minor one does, and 0 otherwise. Major
    * fields are checked first, so 1 wins when both kinds differ.
    */
   public int compare(Configuration c)
    {
    // Important attributes don't match.
    if (bEnabled != c.bEnabled) {
     return 1; }
    if (cLines != c.cLines) {
     return 1; }
    if (iInterface != c.iInterface) {
     return 1; }
    if (iProtocol != c.iProtocol) {
     return 1; }
    if (iISDNProtocol != c.iISDNProtocol) {
     return 1; }
    if (iFraming != c.iFraming) {
     return 1; }
    if (iLineCode != c.iLineCode) {
     return 1; }
    if (cLinesAllowed != c.cLinesAllowed) {
     return 1; }

    // Not so important...
    if (iInterface == 2 && !sCallSignalingAddr.equals(c.sCallSignalingAddr)) {
     return 2; }
    if (!sCallingPartyNo.equals(c.sCallingPartyNo)) {
     return 2; }
    return 0;
    }
   public boolean isEqual(Configuration c)
    {
    if (bEnabled != c.bEnabled) {
     return false; }
    if (cLines != c.cLines) {
     return false; }
    if (iInterface != c.iInterface) {
     return false; }
    if (iProtocol != c.iProtocol) {
     return false; }
    if (iISDNProtocol != c.iISDNProtocol) {
     return false; }
    if (!sCallingPartyNo.equals(c.sCallingPartyNo)) {
     return false; }
    if (iFraming != c.iFraming) {
     return false; }
    if (iLineCode != c.iLineCode) {
     return false; }
    if (cLinesAllowed != c.cLinesAllowed) {
     return false; }
    if (!sCallSignalingAddr.equals(c.sCallSignalingAddr)) {
     return false; }
    return true;
    }
   /**
    * The field order is the wire format; the reading side must read the same types in the same
    * order.
    */
   public void write(ProtocolDataOutputStream s) throws IOException
    {
    s.writeBoolean(bEnabled);
    s.writeInt(cLines);
    s.writeInt(iInterface);
    s.writeInt(iProtocol);
    s.writeInt(iISDNProtocol);
    s.writeUTF(sCallingPartyNo);
    s.writeInt(iFraming);
    s.writeInt(iLineCode);
    s.writeInt(cLinesAllowed);
    s.writeUTF(sCallSignalingAddr);
    }
   }
 }
