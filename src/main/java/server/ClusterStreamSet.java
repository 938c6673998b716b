/*
 * Wraps a Vector of streams. add ignores a stream already present by its equals, and elementAt
 * asserts that the index is in range before the cast.
 */
package server;

import java.util.Vector;

/**
 * Ordered list of the streams to the other cluster hosts.
 */
public class ClusterStreamSet
{
	private Vector vClusterStreams;

	public ClusterStreamSet()
	{
		vClusterStreams = new Vector();
	}

	public boolean add(ClusterStream cs)
	{
		if (vClusterStreams.contains(cs))
			return false;
		vClusterStreams.addElement(cs);
		return true;
	}

	public ClusterStream elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return (ClusterStream)vClusterStreams.elementAt(i);
	}

	public int size()
	{
		return vClusterStreams.size();
	}
}
