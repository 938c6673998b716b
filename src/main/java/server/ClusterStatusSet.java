/*
 * Keeps an ordered list of per-host cluster statuses, with lookups by host or by master mode, and
 * a binary form made of an int count followed by each status.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class ClusterStatusSet // vector of ClusterStatus objects
{
	private Vector vClusterStatus = new Vector();

	public void addMulti(ClusterStatus cs)
	{
		vClusterStatus.addElement(cs);
	}
	public ClusterStatus elementAt(int i)
	{
		DebugX.assertx(0 <= i && i < size());
		return (ClusterStatus)vClusterStatus.elementAt(i);
	}
	public int size()
	{
		return vClusterStatus.size();
	}
	/**
	 * Returns the host of the first entry in cmMaster mode, or null if no entry is in that mode.
	 */
	public String getMaster()
	{
		for (int i =0; i < size(); i++)
			if (elementAt(i).iClusterMode == ClusterMan.cmMaster)
				return elementAt(i).sHost;
		return null;
	}
	/**
	 * Matches through NetworkMan.areSameHost, so differently written names for one machine still
	 * match.
	 */
	public ClusterStatus getStatus(String sHost)
	{
		for (int i =0; i < size(); i++)
			if (NetworkMan.areSameHost(elementAt(i).sHost,sHost))
				return elementAt(i);
		return null;
	}
	public StringSet getHostNames()
	{
		StringSet ssNames = new StringSet();
		for (int i =0; i < size(); i++)
			ssNames.addMulti(elementAt(i).sHost);
		return ssNames;
	}

	// Given a DataInputStream, build a ClusterStatusSet and return it.
	public static ClusterStatusSet read(DataInputStream s) throws IOException {
		ClusterStatusSet css = new ClusterStatusSet();
		// A count of zero or less yields an empty set, because the loop tests c-- > 0 before each
		// read.
		for (int c = s.readInt(); c-- > 0; ){
		   css.addMulti(ClusterStatus.read(s));
		}
		return css;		
	}
	// Given a DataOutputStream, write this ClusterStatusSet to it.
	public void write(DataOutputStream s) throws IOException {
		int c = size();
		s.writeInt(c);
		for (int i=0;i<c;i++)
			elementAt(i).write(s);
	}
	
}
