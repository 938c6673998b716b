package server;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A single entry of the server log.
 */
public class LogItem
{
	private static final int cMaxLogLine = 2000;
	/**
	 * These statics are shared by all items, so concurrent makeLogLine or makeCSVLogLine calls
	 * would corrupt each other; Log serializes its own calls.
	 */
	private static StringBuffer sb = new StringBuffer();
	private static DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm");
	private static long iLastTime;
	private static String sLastTime;
	/**
	 * Mode 4 prefixes each line with "*".
	 */
	private static int iClusterMode = 1;

    // Log these items only if bLogMACAddress in the server itself is true
    public boolean bLogMACAddress;

	// Categorize for filtering
	public int iCategory;

	public long iTimeStamp;
	// If this event was replicated by a slave and forwarded to the primary, bSlave=true
	public boolean bSlave;

	// The party the event concerns; null for events not associated with parties
	public Party p;
	public int cLog;

	// Human readable information
	public Object o1;
	public Object o2;
	public Object o3;
	public Object o4;
	public Object o5;

	/**
	 * Log level of this log item
	 */
	public int iLogLevel;
	/**
	 * Whether the thread ID of the logging thread should be added into the log line.
	 */
	public boolean bThreadID = true;

	// Log-level constants
	/**
	 * Undefined log level
	 */
	public static final int LOG_LEVEL_UNDEFINED = -1;
	/**
	 * Log level for errors.
	 */
	public static final int LOG_LEVEL_ERROR = 40;
	/**
	 * Log level for warnings.
	 */
	public static final int LOG_LEVEL_WARN = 30;
	/**
	 * Normal log level - all logged information of a normally-behaved application.
	 */
	public static final int LOG_LEVEL_INFO = 20;
	/**
	 * Log level for debugging.
	 */
	public static final int LOG_LEVEL_DEBUG = 10;
	/**
	 * Log level for tracing.
	 */
	public static final int LOG_LEVEL_TRACE = 0;
	/**
	 * Log levels for display. They are used for indication of log-level in file.
	 */
	public static final String[] sslogLevel = new String[] { "T", "D", "I", "W", "E" };


	// UTILITY
	public String makeLogLine()
	{
		try
		{
			sb.setLength(0);
			appendClusterModeMark();
			appendTimeStamp(iTimeStamp);
			appendLogLevelMark();
			appendThreadIDMark();
			sb.append("  ");
			appendPartyDetails(sb, p, bLogMACAddress);
			append(o1);
			append(o2);
			append(o3);
			append(o4);
			append(o5);
			String sLine = sb.toString();

			// Some log lines are extremely long; limit the length
			if (sLine.length() > cMaxLogLine)
				return sLine.substring(0, cMaxLogLine);
			return sLine;

		}
		catch (Exception e)
		{
			return "Exception in LogItem.makeLogLine()" + e.getMessage();
		}
	}

	public static StringBuffer appendPartyDetails(StringBuffer sb, Party p, boolean bLogMACAddress)
	{
		if (p == null)
			return sb;

		// The session and speech port are shown only when the session number is nonzero.
		String sSession = (p.getSessionNo() == 0) ? "" : (" " + p.getSessionNo() + " " + p.getSpeechPortNo());
		String sLogName = p.getLogName();
		if (bLogMACAddress)
		{
			// If we're already logging it, don't put it in twice
			String sMACAddr = "";
			MACAddr ma = p.getMACAddr();
			if (ma != null && !ma.isNull())
				sMACAddr = p.getMACAddr().toHexString();
			// The MAC address is added only when non-empty and not already shown as the log name,
			// ignoring case.
			if (!sMACAddr.equalsIgnoreCase(sLogName)
					&& sMACAddr.length() > 0)
				sb.append(sMACAddr + " ");
		}
		// Pads the bracketed name to 24 columns, always adding at least one space.
		pad(sb, "[" + sLogName + sSession + "]", 24);

		sb.append(p.getState().getStateName());

		sb.append(": ");
		return sb;
	}

	private void appendClusterModeMark()
	{
		if (iClusterMode == ClusterMan.cmSlaveSync)
		{
			sb.append("*");
		}
	}

	private void appendThreadIDMark()
	{
		if (this.bThreadID)
		{
			sb.append(" [").append(Thread.currentThread().getId()).append("]");
		}
	}

	private void appendLogLevelMark()
	{
		// LOG_LEVEL_UNDEFINED and any unlisted value print as [I].
		switch (iLogLevel)
		{
			case LOG_LEVEL_TRACE:
				sb.append(" [T]");
				break;
			case LOG_LEVEL_DEBUG:
				sb.append(" [D]");
				break;
			case LOG_LEVEL_INFO:
				sb.append(" [I]");
				break;
			case LOG_LEVEL_WARN:
				sb.append(" [W]");
				break;
			case LOG_LEVEL_ERROR:
				sb.append(" [E]");
				break;
			default:
				sb.append(" [I]");
		}
	}

	public static void updateClusterMode(int iMode)
	{
		iClusterMode = iMode;
	}

	// System-readable format
	public String makeCSVLogLine()
	{
		try
		{
			// Without a party, ",,, " keeps the column count the same as the name and session
			// fields.
			sb.setLength(0);
			appendTimeStamp(iTimeStamp);
			sb.append(", ");
			sb.append("General");
			if (p != null)
			{
				sb.append(", [");
				sb.append(p.getFullName());
				sb.append("], ");
				sb.append(p.getSessionNo());
				sb.append(", ");
			}
			else
				sb.append(",,, ");
			append(o1);
			append(o2);
			append(o3);
			append(o4);
			append(o5);
			return sb.toString();
		}
		catch (Exception e)
		{
			return "Exception in LogItem.makeCSVLogLine";
		}
	}


	private void append(Object o)
	{
		if (o != null)
		{
		    sb.append(o.toString());
			// For exceptions, the stack trace follows the message, between tags on separate lines.
			if (o instanceof Exception)
			{
			    sb.append("\n<StackTrace>\n");
			    sb.append(Debug.getStackTrace((Exception)o));
			    sb.append("</StackTrace>\n");
			}
		}
	}

    public String getTimeStamp()
    {
		return df.format(new Date(iTimeStamp));
    }

	// UTILITY

	private static void pad(StringBuffer sb, String s, int cWidth)
	{
		sb.append(s);
		spaces(sb, Math.max(1, cWidth - s.length()));
	}

	private static void spaces(StringBuffer sb, int cSpaces)
	{
		while (cSpaces-- > 0)
			sb.append(' ');
	}

    /**
     * Formats the minute part only when a new minute starts or the clock goes back. Example:
     * 125500 ms gives a base of 120000 and a delta of 5500, appended as ":05.500".
     */
    private static void appendTimeStamp(long iTime)
    {
		if (iTime - iLastTime >= 60000 || iTime < iLastTime)
		{
			iLastTime = iTime - iTime % 60000;
			sLastTime = df.format(new Date(iLastTime));
		}
		sb.append(sLastTime);
		sb.append(":");
		long iDelta = iTime - iLastTime;
		padZeroes(iDelta/1000, 2);
		sb.append(".");
		padZeroes(iDelta % 1000, 3);
    }

	/**
	 * Left-pads with zeroes to cWidth; longer values are appended untruncated.
	 */
	private static void padZeroes(long i, int cWidth)
	{
		String s = "" + i;
		zeroes(cWidth - s.length());
		sb.append(s);
	}

	private static void zeroes(int cZeroes)
	{
		while (cZeroes-- > 0)
			sb.append('0');
	}
}
