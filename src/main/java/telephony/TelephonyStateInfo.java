/*
 * Maps telephony server state codes to display text: each ss constant indexes saState, and
 * getStateString translates that key through Text.get.
 */
package telephony;

import server.Text;

public class TelephonyStateInfo
{
  public static final int ssNotConnected  = 0;
  public static final int ssStopped       = 1;
  public static final int ssStarted       = 2;
  public static final int ssStopping      = 3;
  public static final int ssStarting      = 4;
  public static final int ssExiting       = 5;
  public static final int ssRestart       = 6;

  private static final String [] saState =
  {
    "T.Could not connect to server",
    "T.Server stopped",
    "T.Server started",
    "T.Server stopping",
    "T.Server starting",
    "T.Server exiting",
    "T.Server restart"
  };
  
  public static String getStateString(int iState)
  {
    assertx(0 <= iState && iState < saState.length);
    return Text.get(saState[iState]);
  }
  
  /**
   * A state outside saState prints a stack trace and ends the whole process with status 1 instead
   * of throwing.
   */
  private static void assertx(boolean b)
  {
    if (!b)
    {
      new Error().printStackTrace();
      System.exit(1);
    }
  }
}
