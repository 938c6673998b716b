/*
 * A plain record of calls from one department to another, serialised in binary form. DeptCallMan
 * builds these from its call records and turns loaded ones back into records.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The number of calls from members of one department (the caller) to another (the called).
 */
public class CallCount
{
	public String sDeptCaller;
	public String sDeptCalled;
	public int cCalls;

	public CallCount(String sDeptCaller, String sDeptCalled, int cCalls)
	{
		this.sDeptCaller = sDeptCaller;
		this.sDeptCalled = sDeptCalled;
		this.cCalls = cCalls;
	}

	public void write(DataOutputStream s) throws IOException
	{
		// read must take the two names and then the count, in this same order.
		s.writeUTF(sDeptCaller);
		s.writeUTF(sDeptCalled);
		s.writeInt(cCalls);
	}

	public static CallCount read(DataInputStream s) throws IOException
	{
		String sDeptCaller = s.readUTF();
		String sDeptCalled = s.readUTF();
		int cCalls = s.readInt();
		return new CallCount(sDeptCaller, sDeptCalled, cCalls);
	}
}
