/*
 * Serialized as the severity int followed by two UTF strings, and read back in that same order.
 * sMessage and sAction must not be null when written. toString shows only the severity and the
 * message and leaves the action out.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * One finding of a data check: a severity from 0 (least) to 2 (most), the message, and the action
 * suggested to the administrator ("" when there is none).
 */
public class Warning
{
	public int iSeverity;
	public String sMessage;
	public String sAction;

	public Warning(int iSeverity, String sMessage, String sAction)
	{
		this.iSeverity = iSeverity;
		this.sMessage = sMessage;
		this.sAction = sAction;
	}

	public void write(ProtocolDataOutputStream s) throws IOException
	{
		s.writeInt(iSeverity);
		s.writeUTF(sMessage);
		s.writeUTF(sAction);
	}

	public static Warning read(ProtocolDataInputStream s) throws IOException
	{
		int iSeverity = s.readInt();
		String sMessage = s.readUTF();
		String sAction = s.readUTF();
		return new Warning(iSeverity, sMessage, sAction);
	}

	public String toString()
	{
		// For example, severity 2 with message "x" gives "2: x".
		return iSeverity + ": " + sMessage;
	}
}
