/*
 * Pairs a host name with its cluster mode and serialises the pair in binary form. read expects the
 * host first and then the int mode, as write puts them.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * A cluster host and its cluster mode (one of the ClusterMan.cm constants).
 */
public class ClusterStatus
{
	public String sHost;
	public int iClusterMode;

	public ClusterStatus(String sHost, int iClusterMode)
	{
		this.sHost = sHost;
		this.iClusterMode = iClusterMode;
	}

	public void write(DataOutputStream s) throws IOException
	{
		s.writeUTF(sHost);
		s.writeInt(iClusterMode);
	}

	public static ClusterStatus read(DataInputStream s) throws IOException
	{
		String sHost = s.readUTF();
		int iClusterMode = s.readInt();
		return new ClusterStatus(sHost, iClusterMode);
	}
}
