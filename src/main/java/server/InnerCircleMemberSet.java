/*
 * Stores inner circle members in insertion order and sends them over the protocol stream as a
 * count-prefixed list. write puts the int count first and then hands each member to
 * InnerCircleMember.write. read builds a fresh set, reads that many members back and appends each
 * one with addMulti.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * Ordered list of inner circle members; addMulti does not check for duplicates.
 */
public class InnerCircleMemberSet
{
	private Vector vMembers;

	public InnerCircleMemberSet()
	{
		vMembers = new Vector();
	}

	public void addMulti(InnerCircleMember m)
	{
		vMembers.addElement(m);
	}

	public InnerCircleMember elementAt(int i)
	{
		// The debug assertion catches an out-of-range index before the cast and the Vector access.
		Debug.assertx(0 <= i && i < size());
		return (InnerCircleMember)vMembers.elementAt(i);
	}

	public int size()
	{
		return vMembers.size();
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

	public static InnerCircleMemberSet read(ProtocolDataInputStream s) throws IOException
	{
		InnerCircleMemberSet icms = new InnerCircleMemberSet();
		int c = s.readInt();
		for (int i = 0; i < c; i++)
			icms.addMulti(InnerCircleMember.read(s));
		return icms;
	}
}
