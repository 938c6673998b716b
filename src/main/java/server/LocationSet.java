package server;

import java.util.Vector;

/**
 * Ordered list of locations. add skips a location already present, while addMulti allows
 * duplicates.
 */
public class LocationSet
{
	private Vector vLocations;

	public LocationSet()
	{
		vLocations = new Vector();
	}

	public boolean add(Location l)
	{
		if (vLocations.contains(l))
			return false;
		vLocations.addElement(l);
		return true;
	}

	public void addMulti(Location l)
	{
		vLocations.addElement(l);
	}

	public Location elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return (Location)vLocations.elementAt(i);
	}

	public int size()
	{
		return vLocations.size();
	}
}
