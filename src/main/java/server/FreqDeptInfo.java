/*
 * Holds one department name with its call probability in percent and moves the pair over the
 * protocol stream: write emits the UTF name and then the double, and read consumes them in that
 * same order to rebuild the pair.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * A frequently called department and the probability, in percent, that a call goes to it.
 */
public class FreqDeptInfo
{
	public String sDeptName;
	public double dProbability;

	public FreqDeptInfo(String sDeptName, double dProbability)
	{
		this.sDeptName = sDeptName;
		this.dProbability = dProbability;
	}

	public void write(ProtocolDataOutputStream s) throws IOException
	{
		s.writeUTF(sDeptName);
		s.writeDouble(dProbability);
	}

	public static FreqDeptInfo read(ProtocolDataInputStream s) throws IOException
	{
		String sDeptName = s.readUTF();
		double dProbability = s.readDouble();
		return new FreqDeptInfo(sDeptName, dProbability);
	}
}
