/*
 * Wraps a Vector of TelStatus in insertion order and serializes it as an int count followed by
 * each status's own fields. read builds a fresh set by reading that many statuses back, and
 * elementAt checks the index through Debug.assertx before casting.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * Ordered list of gateway statuses; duplicates are kept.
 */
public class TelStatusSet
{
	private Vector vTelStatus;

	public TelStatusSet()
	{
		vTelStatus = new Vector();
	}

	public void addMulti(TelStatus ts)
	{
		vTelStatus.addElement(ts);
	}

	public void addMulti(TelStatusSet tss)
	{
		// Appends tss's statuses in their order; the same objects are added, not copies.
		for (int i = 0; i < tss.size(); i++)
			addMulti(tss.elementAt(i));
	}

	public TelStatus elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return (TelStatus)vTelStatus.elementAt(i);
	}

	public int size()
	{
		return vTelStatus.size();
	}

	/**
	 * Format: an int count followed by each status, as read expects.
	 */
	public void write(ProtocolDataOutputStream s) throws IOException
	{
		int c = size();
		s.writeInt(c);
		for (int i = 0; i < c; i++)
			elementAt(i).write(s);
	}

	public static TelStatusSet read(ProtocolDataInputStream s) throws IOException
	{
		TelStatusSet tss = new TelStatusSet();
		int c = s.readInt();
		for (int i = 0; i < c; i++)
			tss.addMulti(TelStatus.read(s));
		return tss;
	}
}
