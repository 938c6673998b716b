/*
 * Drives the control panel end of the telephony control protocol. It opens a session at the given
 * port and then sends start, stop and address commands stamped with the session number the server
 * assigned. Each command blocks in the inherited send until an Ack arrives, and every call records
 * its outcome in the one shared ErrorInfo. Log lines, state changes and address changes from the
 * server go to the optional Listener.
 */
package telephony;

import java.io.IOException;

import server.ErrorInfo;
import server.Signal;

public class TelephonyControlPanelStream extends TelephonyCControlStream
{
  public static interface Listener
  {
    void handleServerLogLine(String sLogLine);
    void handleServerStateChange(int iState, int iStatus, String sStatus);
    void handleServerAddressChange(String sServerAddresses);
  }
  
  private Listener l;
  private ErrorInfo ei;
  
  public TelephonyControlPanelStream(Listener l, int iPort)
  {    
    // The empty host list makes connect resolve the local host name instead of a remote host.
    super("TelephonyControlPanelStream", "", "ControlPanel", iPort);
    this.l = l;
    ei = new ErrorInfo();
  }
  
  public ErrorInfo getErrorInfo()
  {
    return ei;
  }

  public boolean startSession()
  {
    return super.startSession(ei);
  }
  
  public void receiveSignal(Signal si)
  {
    ((TelephonyControlSignal)si).dispatch(this);
  }

  protected void handleConnectionFailed(IOException ioe)
  {
    super.handleConnectionFailed(ioe);
    // Unblock any possible send request.
    handleAck(TelephonyControlStream.rcCannotConnect, "Connection Failed");
  }

  public int getSession()
  {
    return iSession;
  }
    
  /**
   * iSession is set only when a SetSessionNo signal arrives, so startSession must succeed first;
   * until then commands carry session 0.
   */
  public boolean stopServer(int iExitCode, int iReasonCode)
  {
    return send(new StopServer(iSession, iExitCode, iReasonCode), ei);
  }
  
  public boolean startServer()
  { 
    return send(new StartServer(iSession), ei);
  }
    
  public boolean setServerAddresses(String sServerAddresses)
  { 
    return send(new SetServerAddresses(iSession, sServerAddresses), ei);
  }
    
  protected void handleServerLogLine(String sLogLine)
  {
    if(l != null)
      l.handleServerLogLine(sLogLine);
  }

  protected void handleServerStateChange(int    iState,
                                         int    iStatus,
                                         String sStatus)
  {
    if(l != null)
      l.handleServerStateChange(iState, iStatus, sStatus);
  }

  protected void handleServerAddressChange(String sServerAddresses)
  {
    if(l != null)
      l.handleServerAddressChange(sServerAddresses);
  }
}
