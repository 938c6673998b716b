/*
 * Moves one badge setting through two encodings: a binary form through DataOutputStream and
 * DataInputStream, and a keyed form through VSDataOutputStream and VSDataInputStream. In each pair
 * the reader takes the same fields that its writer puts out.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * One named badge setting and its value for a device type; a device type of -1 applies to every
 * type.
 */
public class BadgeSetting
{
	public int iDeviceType;
	public String sName;
	public String sValue;

	public BadgeSetting(int iDeviceType, String sName, String sValue)
	{
		this.iDeviceType = iDeviceType;
		this.sName = sName;
		this.sValue = sValue;
	}

	public void write(DataOutputStream s) throws IOException
	{
		// The binary form carries no keys, so read must take type, name and value in exactly this
		// order.
		s.writeInt(iDeviceType);
		s.writeUTF(sName);
		s.writeUTF(sValue);
	}

	public static BadgeSetting read(DataInputStream s) throws IOException
	{
		int iDeviceType = s.readInt();
		String sName = s.readUTF();
		String sValue = s.readUTF();
		return new BadgeSetting(iDeviceType, sName, sValue);
	}

	public void write(VSDataOutputStream s)
	{
		s.write("Device Type", iDeviceType);
		s.write("Name", sName);
		s.write("Value", sValue);
	}

	public static BadgeSetting read(VSDataInputStream s) throws DLException
	{
		// With these defaults, a record that has no Device Type applies to every type, and a
		// missing name or value is an empty string.
		int iDeviceType = s.read("Device Type", -1);
		String sName = s.read("Name", "");
		String sValue = s.read("Value", "");
		return new BadgeSetting(iDeviceType, sName, sValue);
	}
}
