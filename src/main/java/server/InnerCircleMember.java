/*
 * Pairs a member name with a long timestamp and moves the pair over the protocol stream. read
 * takes the UTF name and then the long in exactly the order write puts them, so a new field must
 * go in at the same point in both methods.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * A member of a user's inner circle and the time of its last refresh.
 */
public class InnerCircleMember
{
	public String sMemberName;
	public long iTimeStamp;

	public InnerCircleMember(String sMemberName, long iTimeStamp)
	{
		this.sMemberName = sMemberName;
		this.iTimeStamp = iTimeStamp;
	}

	public void write(ProtocolDataOutputStream s) throws IOException
	{
		s.writeUTF(sMemberName);
		s.writeLong(iTimeStamp);
	}

	public static InnerCircleMember read(ProtocolDataInputStream s) throws IOException
	{
		String sMemberName = s.readUTF();
		long iTimeStamp = s.readLong();
		return new InnerCircleMember(sMemberName, iTimeStamp);
	}
}
