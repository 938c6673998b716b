/*
 * One call record in three forms: a protocol binary stream, a keyed data stream, and a byte array
 * for the database built from the binary form. The binary writer and reader must keep the order
 * name, count, time stamp. The time stamp is compared with System.currentTimeMillis by
 * DeptCallMan, so it holds milliseconds.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * Calls that members of one department made to another department (sDeptName): their count and
 * the time of the last one. The owning department is the key it is stored under.
 */
public class DeptCallInfo
{
	public String sDeptName;
	public int cCalls;
	public long iTimeStamp;

	public DeptCallInfo(String sDeptName, int cCalls, long iTimeStamp)
	{
		this.sDeptName = sDeptName;
		this.cCalls = cCalls;
		this.iTimeStamp = iTimeStamp;
	}

	public void write(ProtocolDataOutputStream s) throws IOException
	{
		s.writeUTF(sDeptName);
		s.writeInt(cCalls);
		s.writeLong(iTimeStamp);
	}

	public static DeptCallInfo read(ProtocolDataInputStream s) throws IOException
	{
		String sDeptName = s.readUTF();
		int cCalls = s.readInt();
		long iTimeStamp = s.readLong();
		return new DeptCallInfo(sDeptName, cCalls, iTimeStamp);
	}

	public void write(VSDataOutputStream s)
	{
		// The department is written as an entity name and read back as a group name, under the
		// same key.
		s.writeEntityName("Department", sDeptName);
		s.write("Calls", cCalls);
		s.write("Time Stamp", iTimeStamp);
	}

	public static DeptCallInfo read(VSDataInputStream s, DeptCallInfo dciDefault) throws DLException
	{
		String sDeptName = s.readGroupName("Department", dciDefault.sDeptName, true);
		int cCalls = s.read("Calls", dciDefault.cCalls);
		long iTimeStamp = s.read("Time Stamp", dciDefault.iTimeStamp);
		return new DeptCallInfo(sDeptName, cCalls, iTimeStamp);
	}

	/**
	 * The record as stored in the database; fromByteArray reads it back.
	 */
	public byte[] toByteArray()
	{
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try
		{
			// The bytes are exactly the binary form of write. On an IOException, Debug.fail is
			// called and the caller gets null.
			write(new ProtocolDataOutputStream(bos));
			return bos.toByteArray();
		}
		catch (IOException e)
		{
			Debug.fail(e);
			return null;
		}
	}

	public static DeptCallInfo fromByteArray(byte[] by)
	{
		try
		{
			// by must hold what toByteArray produced. A truncated array fails inside read with an
			// IOException, which leads to Debug.fail and a null result.
			return read(new ProtocolDataInputStream(new ByteArrayInputStream(by)));
		}
		catch (IOException e)
		{
			Debug.fail(e);
			return null;
		}
	}
}
