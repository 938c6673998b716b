/*
 * Wraps a SystemInfo as entity data with id 0 and name "x-system", in two serial formats: the
 * protocol stream writes the base entity fields before the SystemInfo, while the VS stream carries
 * only the SystemInfo.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

////////////////////////////////////////////////////////////////////////////////
//
//  System data
//
public class SystemData extends EntityData
{
	public SystemInfo si;

	public SystemData(SystemInfo si)
	{
		super(0, "x-system");
		this.si = si;
	}

	public SystemData()
	{
	}

	public void write(ProtocolDataOutputStream s) throws IOException
	{
		super.write(s);
		si.write(s);
	}

	public static SystemData read(ProtocolDataInputStream s, String sName) throws IOException
	{
		// sName is not used and only the SystemInfo is read; the fixed id and name come from the
		// one-argument constructor.
		SystemInfo si = SystemInfo.read(s);
		return new SystemData(si);
	}

	public void write(VSDataOutputStream s)
	{
		si.write(s);
	}

	public static SystemData read(VSDataInputStream s, SystemData sdDefault) throws DLException
	{
		// sdDefault must not be null, since its SystemInfo is passed to SystemInfo.read.
		SystemInfo si = SystemInfo.read(s, sdDefault.si);
		return new SystemData(si);
	}
}
