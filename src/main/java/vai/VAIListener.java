/*
 * A server callback that gets console output through the inherited listener, state changes as ss
 * codes, and progress reports.
 */
package vai;

import server.ConsoleStream;

public interface VAIListener
	extends ConsoleStream.Listener
	{
	public static final int ssNotConnected = 0;
	public static final int ssStopped = 1;
	public static final int ssStarted = 2;
	public static final int ssCancelStart = 3;
	public static final int ssStopping = 4;
	public static final int ssStarting = 5;
	public static final int ssEmpty = 6;
	public static final int ssRestore = 7;
	public static final int ssStandby = 8;

	/**
	 * iState is compared against the ss constants above.
	 */
	public void handleServerStateChange(int iState);
	public void handleReportStatus(String sName, int iPercent, String sError, int iCurNo, String sCurName);
	}
