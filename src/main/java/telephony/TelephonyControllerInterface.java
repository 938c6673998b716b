package telephony;

import java.io.IOException;

/**
 * Callbacks for the controller side. Each one receives the stream the signal arrived on, so the
 * implementation can reply on it.
 */
public interface TelephonyControllerInterface
{
  /**
   * Message sent by the control panel to start a session.
   */
  void handleStartSession(TelephonyControllerStream tcs);
  
  /**
   * Message sent by the control panel to start a tel. server.
   */
  void handleStartServer(TelephonyControllerStream tcs);

  /**
   * Message sent by the control panel to stop a tel. server.
   * @param iReasonCode the reason the tel. server stopped.
   */
  void handleStopServer(TelephonyControllerStream tcs,
                        int iExitCode,
                        int iReasonCode);
  
  /**
   * Message sent by the control panel to reset the server addresses
   * @param sServerAddresses the addresses of the telephony servers
   */
  void handleSetServerAddresses(TelephonyControllerStream tcs,
                                String sServerAddresses);  
  
  /**
   * Called after the stream has already been closed.
   */
  void handleConnectionFailed(TelephonyControllerStream tcs, IOException ioe);
}
