package telephony;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import server.DebugX;
import server.ErrorInfo;
import server.Q;
import server.StringSet;

/**
 * Client end of a control connection. Each send blocks until the peer acks, the response timeout
 * passes, or the connection fails, and only one send waits at a time.
 */
public abstract class TelephonyCControlStream extends TelephonyControlStream
{
  /**
   * The request queue.
   */
  private Q     q;
  /**
   * Thread for handling callbacks.
   */
  protected Q   qCallback;
  
  /**
   * The current session id.
   */  
  protected int  iSession;

  /**
   * The timestamp of the current session.
   */  
  protected long    iTimestamp;

  /**
   * The current state of the telephony server.
   */
  protected int     iState;
  
  /**
   * The display level for the control panel.
   */
  protected int     iDisplayLevel;

  /**
   * The error code of the result of executing the last command.
   */
  private int       iResultCode;

  /**
   * The error string associated with the last call to handleAck.
   */
  private String    sMessage;
  
  /**
   * A structure indicating why a failure occured.
   */
  private ErrorInfo ei;

  
  /**
   * A list of comma separated hosts that the control stream can connect to.
   */
  private String    sHostList;

  /**
   * The host the is currently connected to (if any).
   */
  private String    sHost;
  
  /**
   * The maximum number of milliseconds to wait during the connection phase.
   */
  private long      iConnectTimeout;

  /**
   * The maximum number of milliseconds to wait for a response after sending a
   * signal.
   */
  private long      iResponseTimeout;
  
  /**
   * The string representation of this client.
   */
  protected String  sClient;
  
  /**
   * The connect timeout applies only to named hosts. The response timeout bounds each wait for an
   * ack.
   */
  private static final long    msDefaultConnectTimeout  = 2000; // 2 seconds.
  private static long          msDefaultResponseTimeout = 100000; // 100 seconds.

  /**
   * A simple synchronization object.
   */
  private Integer              iSync                    = new Integer(0);

  protected String sError;
  
  /**
   * The port used to control the client.
   */
  private int iPort;
  private static final int iDefaultPort = 5252;

  public TelephonyCControlStream(String    sName,
                                 String    sHostList,
                                 String    sClient,
                                 int       iPort)
  {
    // The delegated constructor sets the default port, so the given port must be assigned after it
    // returns.
    this(sName,
         sHostList,
         sClient,
         msDefaultConnectTimeout,
         msDefaultResponseTimeout);
    try
    {
      // An unparsable property value yields the default. Any exception here is ignored and leaves
      // the default in place.
      if(System.getProperty("syvario.cclient.responsetimeout") != null)
        iResponseTimeout = Long.getLong(
          "syvario.cclient.responsetimeout", msDefaultResponseTimeout);
    }
    catch(Exception e)
    {
      
    }
    this.iPort = iPort;
  }

  public TelephonyCControlStream(String    sName,
                                 String    sHostList,
                                 String    sClient)
  {
    this(sName, sHostList, sClient, iDefaultPort);
  }
  
  public TelephonyCControlStream(String    sName,
                                 String    sHostList,
                                 String    sClient,
                                 long      iConnectTimeout,
                                 long      iResponseTimeout)
  {
    super(sName);
    iState = TelephonyStateInfo.ssNotConnected;
    this.sHostList           = sHostList;
    this.sClient             = sClient;
    this.iConnectTimeout     = iConnectTimeout;
    this.iResponseTimeout    = iResponseTimeout;
    this.iPort               = iDefaultPort;
  }

  public String getHost()
  {
    return sHost;
  }
  
  public String getClient()
  {
    return sClient;
  }
  
  protected long getTimestamp()
  {
    return iTimestamp;
  }
  
  public boolean startSession(ErrorInfo ei)
  {
    // An empty host list becomes a single empty host, which connect treats as the local host.
    StringSet ssHosts = sHostList.equals("")
               ? new StringSet("")
               : StringSet.fromDelimited(sHostList, ",");

    for(int i = 0; i < ssHosts.size(); i++)
    {
      // Hosts are tried in list order and the first acked StartSession wins. sHost keeps the last
      // host tried.
      sHost = ssHosts.elementAt(i).trim();
      if(send(new StartSession(), ei))
        return true;
      // Drop a connection to a host that refused the session so the next host is contacted.
      if(i < ssHosts.size() - 1 && iState != TelephonyStateInfo.ssNotConnected)
        disconnect();
    }
    return false;
  }
  
  /**
   * Establishes a control connection and starts the queue threads if not
   * already connected.
   */
  private boolean connect()
  {
    // An existing connection is reused whenever the state is anything other than ssNotConnected.
    // Only disconnect and the peer's state signals change that.
    if(iState == TelephonyStateInfo.ssNotConnected)
    {
      Socket so;
      try
      {
        // Without a host name the local host is used, and no connect timeout applies.
        if(sHost.equals(""))
          so = new Socket(InetAddress.getLocalHost().getHostName(), iPort);
        else
        { // Try with timeouts.
          so = new Socket();
          // The timeout is cast to int, so values above Integer.MAX_VALUE milliseconds overflow.
          so.connect(new InetSocketAddress(sHost, iPort), (int)iConnectTimeout);
        }
        // Fresh queues are made for every connection, because disconnect interrupts the old ones.
        q = new Q("CControlStream");
        q.start();
        qCallback = new Q("Callback");
        qCallback.start();
        start(so, q);
      }
      catch(Exception e)
      {
        return false;
      }
    }    
    return true;
  }
  
  /**
   * Disconnects from the server side process.
   */
  public void disconnect()
  {
    // Repeated calls are no-ops once the stream is closed.
    if(isClosed())
      return;
    q.interrupt();
    qCallback.interrupt();
    close();    
    // Resetting the state to ssNotConnected makes the next send reconnect. Subclasses hear it with
    // status 0 and an empty string.
    handleStateChange(TelephonyStateInfo.ssNotConnected, 0, "");
  }
  
  protected void handleConnectionFailed(IOException ioe)
  {
    disconnect();
  }
  
  public void handleSetSessionNo(int iSession,
                                 int iState)
  {
    this.iSession = iSession;
    this.iState   = iState;
  }

  public void handleStateChange(int iState,
                                int iStatus,
                                String sStatus)
  {
    this.iState       = iState;
    handleServerStateChange(iState, iStatus, sStatus);
  }  

  protected boolean send(TelephonyControlSignal si, ErrorInfo ei)
  {
    // The outer lock lets only one sender wait for an ack. sendX locks this, and wait releases
    // that lock so handleAck can enter and notify.
    synchronized(iSync)
    {
      return sendX(si, ei);
    }
  }
  
  private synchronized boolean sendX(TelephonyControlSignal si, ErrorInfo ei)
  {
    if(!connect())
    {
      iResultCode = TelephonyControlStream.rcCannotConnect;
    }
    else
    {
      sendSignal(si);
      try
      {
        // The result stays rcTimeout unless handleAck overwrites it before the wait ends.
        iResultCode = TelephonyControlStream.rcTimeout;
        wait(iResponseTimeout);
      }
      catch(Exception e)
      {
        DebugX.fail(e);
      }
      // Without an ack the connection is dropped, so the next send starts a new one.
      if(iResultCode == TelephonyControlStream.rcTimeout)
        disconnect();
    }
    // ei is filled on every path, including connect failure.
    ei.init(iResultCode, getErrorMessage());
    return iResultCode == TelephonyControlStream.rcSuccess;
  }

  public int getResultCode()
  {
    return iResultCode;
  }

  protected void setResultCode(int iResultCode)
  {
    this.iResultCode = iResultCode;
  }

  public int getServerState()
  {
    return iState;
  }
    
  public String getServerStateString()
  {
    return TelephonyStateInfo.getStateString(iState);
  }

  public String getErrorMessage()
  {
    // Connection codes use the fixed table text and rcServerNotReady uses the current state.
    // Anything else returns the last ack's message, which is null if no ack has arrived.
    switch(iResultCode)
    {
      case TelephonyControlStream.rcCannotConnect:
      case TelephonyControlStream.rcConnectionRefused:
        return getErrorMessage(iResultCode);
      case TelephonyControlStream.rcServerNotReady:
        return getServerStateString();
      default:
        return sMessage;
    }
  }
  
  public synchronized void handleAck(int    iResultCode,
                                     String sMessage)
  {
    // Fields are set before notify so the woken sender reads this ack's result.
    this.iResultCode = iResultCode;
    this.sMessage    = sMessage;
    notify();
  }
  
  /**
   * Subclass can override as needed.
   * @param iState
   * @param iStatus
   * @param sStatus
   */
  protected void handleServerStateChange(int iState,
                                         int iStatus,
                                         String sStatus)
  {
  }
  
  /**
   * Subclass can override as needed.
   * @param sServerAddresses
   */
  protected void handleServerAddressChange(String sServerAddresses)
  {    
  }
  
  private String getErrorMessage(int    iResultCode,
                                 String sMessage)
  {
    switch(iResultCode)
    {
      case TelephonyControlStream.rcCannotConnect:
        return getErrorMessage(iResultCode);
      case TelephonyControlStream.rcServerNotReady:
        return getServerStateString();
      default:
        return sMessage;
    }
  }
}
