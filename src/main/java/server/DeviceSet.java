/*
 * A Vector-backed list of devices kept in insertion order. remove deletes the first equal device,
 * and getNames returns one name per entry, in list order.
 */
package server;

import java.util.Vector;

/**
 * Ordered list of devices. add skips a device already present, while addMulti allows duplicates.
 */
public class DeviceSet
{
	private Vector vDevices;

	public DeviceSet()
	{
		vDevices = new Vector();
	}

	public DeviceSet(Device d)
	{
		this();
		add(d);
	}

	public boolean add(Device d)
	{
		if (vDevices.contains(d))
			return false;
		vDevices.addElement(d);
		return true;
	}

	public void addMulti(Device d)
	{
		vDevices.addElement(d);
	}

	public void remove(Device d)
	{
		vDevices.removeElement(d);
	}

	public Device elementAt(int i)
	{
		// Asserts that the index is in range before the cast.
		Debug.assertx(0 <= i && i < size());
		return (Device)vDevices.elementAt(i);
	}

	public int size()
	{
		return vDevices.size();
	}

	public StringSet getNames()
	{
		StringSet ssNames = new StringSet();
		for (int i = 0; i < size(); i++)
			ssNames.addMulti(elementAt(i).getName());
		return ssNames;
	}
}
