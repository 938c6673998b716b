/*
 * Ref list backed by a Vector, whose equals-based contains and removeElement give add and remove
 * their meaning; RefMan copies these sets rather than changing the ones it stores.
 */
package server;

import java.util.Vector;

/**
 * Ordered list of refs. add skips a ref already present (Ref.equals), while addMulti allows
 * duplicates.
 */
public class RefSet
{
	private Vector vRefs;

	public RefSet()
	{
		vRefs = new Vector();
	}

	public boolean add(Ref r)
	{
		// A linear scan using Ref.equals, so add takes time in proportion to the set's size.
		if (vRefs.contains(r))
			return false;
		vRefs.addElement(r);
		return true;
	}

	public void addMulti(Ref r)
	{
		vRefs.addElement(r);
	}

	/**
	 * Removes the first ref equal to r.
	 */
	public void remove(Ref r)
	{
		vRefs.removeElement(r);
	}

	/**
	 * A new list holding the same Ref objects.
	 */
	public RefSet copy()
	{
		RefSet rs = new RefSet();
		for (int i = 0; i < size(); i++)
			rs.addMulti(elementAt(i));
		return rs;
	}

	public Ref elementAt(int i)
	{
		// The index must lie from 0 to size()-1; Debug.assertx checks it before the Vector does.
		Debug.assertx(0 <= i && i < size());
		return (Ref)vRefs.elementAt(i);
	}

	public int size()
	{
		return vRefs.size();
	}
}
