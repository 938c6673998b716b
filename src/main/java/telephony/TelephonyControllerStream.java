/*
 * Serves one control connection on the controller side, under a session number fixed when the
 * stream is created. Commands from the panel arrive through receiveSignal and dispatch to the
 * protected handle methods. Those methods pass each command to the controller together with this
 * stream, so the controller can reply on it. The send methods stamp every outgoing notice or Ack
 * with the same session.
 */
package telephony;

import java.io.IOException;

import server.Signal;

public class TelephonyControllerStream extends TelephonyControlStream
{
  private int                          iSession;
  
  private TelephonyControllerInterface controller;

  /**
   * Creates a new instance of TelephonyControllerStream.
   */
  public TelephonyControllerStream(TelephonyControllerInterface controller,
                                   int                          iSession)
  {
    super("TelephonyControllerStream");
    this.iSession = iSession;
    this.controller = controller;
  }

  public int getSessionNo()
  {
    return iSession;
  }
    
  public void receiveSignal(Signal si)
  {
    ((TelephonyControlSignal)si).dispatch(this);
  }

  public void sendServerLogLine(String sLogLine)
  {
    sendSignal(new ServerLogLineSignal(iSession, sLogLine));
  }

  /**
   * The argument is the server state, not a session number; the client stores both this stream's
   * session and that state.
   */
  public void setSessionNo(int iState)
  {
    sendSignal(new SetSessionNo(iSession, iState));
  }

  public void sendAck(int iReturnCode)
  {
    sendSignal(new Ack(iSession, iReturnCode));
  }
  
  public void sendServerAddressChanged(String sServerAddresses)
  {
    sendSignal(new ServerAddressChange(iSession, sServerAddresses));    
  }
  
  public void sendStateChange(int iState, int iStatus, String sStatus)
  {
    sendSignal(new StateChange(iSession, iState, iStatus, sStatus));
  }
    
  /**
   * The stream is closed before the controller is told, so the controller is notified only after
   * the connection is shut.
   */
  protected void handleConnectionFailed(IOException ioe)
  {
    close();
    controller.handleConnectionFailed(this, ioe);
  }
  protected void handleStartSession()
  {
    controller.handleStartSession(this);
  }
  
  protected void handleStartServer()
  {
    controller.handleStartServer(this);
  }

  protected void handleStopServer(int iExitCode, int iReasonCode)
  {
    controller.handleStopServer(this, iExitCode, iReasonCode);
  }

  protected void handleSetServerAddresses(String sServerAddresses)
  {
    controller.handleSetServerAddresses(this, sServerAddresses);
  }
}
