/*
 * A list of call records with two encodings: a counted binary form, and a keyed form with one
 * nested set per record. Both readers rebuild the list in the order it was written. DeptCallMan
 * builds these sets from its table and gets them from the database.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * A department's call records, one DeptCallInfo per called department as DeptCallMan keeps them;
 * addMulti does not check.
 */
public class DeptCallInfoSet
{
	private Vector vDeptCallInfo;

	public DeptCallInfoSet()
	{
		vDeptCallInfo = new Vector();
	}

	public void addMulti(DeptCallInfo dci)
	{
		vDeptCallInfo.addElement(dci);
	}

	public DeptCallInfo elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return (DeptCallInfo)vDeptCallInfo.elementAt(i);
	}

	public int size()
	{
		return vDeptCallInfo.size();
	}

	/**
	 * Format: an int count followed by each record, as read expects.
	 */
	public void write(ProtocolDataOutputStream s) throws IOException
	{
		int c = size();
		// The count goes first so read knows how many records follow. An empty set writes only the
		// int 0.
		s.writeInt(c);
		for (int i = 0; i < c; i++)
			elementAt(i).write(s);
	}

	public static DeptCallInfoSet read(ProtocolDataInputStream s) throws IOException
	{
		DeptCallInfoSet dcis = new DeptCallInfoSet();
		int c = s.readInt();
		for (int i = 0; i < c; i++)
			dcis.addMulti(DeptCallInfo.read(s));
		return dcis;
	}

	/**
	 * Every record sits in its own nested set inside the set opened under sKey.
	 */
	public void write(VSDataOutputStream s, String sKey)
	{
		s.writeSetX(sKey);
		for (int i = 0; i < size(); i++)
		{
			s.writeSet();
			elementAt(i).write(s);
			s.endWriteSet();
		}
		s.endWriteSet();
	}

	/**
	 * When the key is absent, dcisDefault itself is returned, not a copy.
	 */
	public static DeptCallInfoSet read(VSDataInputStream s, String sKey, DeptCallInfoSet dcisDefault) throws DLException
	{
		if (!s.readSetX(sKey))
			return dcisDefault;
		DeptCallInfoSet dcis = new DeptCallInfoSet();
		// s.size() is used as the number of nested sets under sKey. Each one is opened by index,
		// read, and closed before the next.
		for (int i = 0; i < s.size(); i++)
		{
			s.readSet(i);
			// An all-empty record is the default, so a missing Calls or Time Stamp gives 0.
			dcis.addMulti(DeptCallInfo.read(s, new DeptCallInfo("", 0, 0)));
			s.endReadSet();
		}
		s.endReadSet();
		return dcis;
	}
}
