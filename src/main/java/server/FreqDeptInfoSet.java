/*
 * Keeps department entries in insertion order, with no duplicate check, and moves the whole list
 * over the protocol stream. write sends an int count and then each entry through
 * FreqDeptInfo.write. read builds a fresh set and reads that many entries back, so the two must
 * stay in step.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * Ordered list of frequently called departments, most likely first as the builder orders them.
 */
public class FreqDeptInfoSet
{
	private Vector vFreqDeptInfo;

	public FreqDeptInfoSet()
	{
		vFreqDeptInfo = new Vector();
	}

	public void addMulti(FreqDeptInfo fdi)
	{
		vFreqDeptInfo.addElement(fdi);
	}

	public FreqDeptInfo elementAt(int i)
	{
		// The debug assertion catches an out-of-range index before the Vector access.
		Debug.assertx(0 <= i && i < size());
		return (FreqDeptInfo)vFreqDeptInfo.elementAt(i);
	}

	public int size()
	{
		return vFreqDeptInfo.size();
	}

	/**
	 * Sum of the members' probabilities, in percent.
	 */
	public double getTotalProbability()
	{
		// Example: entries at 60 and 25 give 85, and an empty set gives 0; nothing checks that the
		// total stays at or below 100.
		double dTotal = 0;
		for (int i = 0; i < size(); i++)
			dTotal += elementAt(i).dProbability;
		return dTotal;
	}

	/**
	 * Format: an int count followed by each member, as read expects.
	 */
	public void write(ProtocolDataOutputStream s) throws IOException
	{
		int c = size();
		s.writeInt(c);
		for (int i = 0; i < c; i++)
			elementAt(i).write(s);
	}

	public static FreqDeptInfoSet read(ProtocolDataInputStream s) throws IOException
	{
		FreqDeptInfoSet fdis = new FreqDeptInfoSet();
		int c = s.readInt();
		for (int i = 0; i < c; i++)
			fdis.addMulti(FreqDeptInfo.read(s));
		return fdis;
	}
}
