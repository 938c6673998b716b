/*
 * Keeps the warnings in the order they were added and hands them out by index. It also gives a
 * copy sorted by severity, and writes or reads the whole list as a count followed by each warning,
 * with write and read as mirror images.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

/**
 * Ordered list of the warnings a data check collects; duplicates are kept.
 */
public class WarningSet
{
	/**
	 * Holds Warning references in insertion order; nothing in this class removes one.
	 */
	private Vector<Warning> vWarnings;

	public WarningSet()
	{
		vWarnings = new Vector<Warning>();
	}

	public void addMulti(Warning w)
	{
		vWarnings.addElement(w);
	}

	public Warning elementAt(int i)
	{
		// Debug.assertx checks the range, and Vector.elementAt also throws for an index outside 0
		// to size() - 1.
		Debug.assertx(0 <= i && i < size());
		return vWarnings.elementAt(i);
	}

	public int size()
	{
		return vWarnings.size();
	}

	/**
	 * Returns a new set with the most severe warnings first. Warnings of equal severity keep their
	 * order (the sort is stable).
	 */
	public WarningSet sortBySeverity()
	{
		WarningSet ws = new WarningSet();
		// Only the references are copied, so this set keeps its own order while both sets share
		// the same Warning objects.
		ws.vWarnings.addAll(vWarnings);
		Collections.sort(ws.vWarnings, new Comparator<Warning>()
		{
			public int compare(Warning w1, Warning w2)
			{
				// A larger iSeverity sorts first: severities 1, 3, 2 come out as 3, 2, 1.
				return w2.iSeverity - w1.iSeverity;
			}
		});
		return ws;
	}

	/**
	 * Format: an int count followed by each warning, as read expects.
	 */
	public void write(ProtocolDataOutputStream s) throws IOException
	{
		int c = size();
		s.writeInt(c);
		for (int i = 0; i < c; i++)
			elementAt(i).write(s);
	}

	public static WarningSet read(ProtocolDataInputStream s) throws IOException
	{
		WarningSet ws = new WarningSet();
		// A count of zero or less gives an empty set, since the loop never runs.
		int c = s.readInt();
		for (int i = 0; i < c; i++)
			ws.addMulti(Warning.read(s));
		return ws;
	}
}
