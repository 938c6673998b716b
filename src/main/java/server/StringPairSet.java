/*
 * Keeps each pair in a Vector as a two-element String array, x at index 0 and y at index 1.
 */
package server;

import java.util.Vector;

/**
 * Ordered list of distinct (x, y) string pairs.
 */
public class StringPairSet
{
	private Vector vPairs;

	public StringPairSet()
	{
		vPairs = new Vector();
	}

	/**
	 * Returns false and leaves the set unchanged when the same pair is already present.
	 */
	public boolean add(String sX, String sY)
	{
		// A linear scan, so adding n pairs takes time on the order of n squared; a pair counts as
		// a duplicate only when both strings match.
		for (int i = 0; i < size(); i++)
			if (elementXAt(i).equals(sX) && elementYAt(i).equals(sY))
				return false;
		vPairs.addElement(new String[] { sX, sY });
		return true;
	}

	public String elementXAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return ((String[])vPairs.elementAt(i))[0];
	}

	public String elementYAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return ((String[])vPairs.elementAt(i))[1];
	}

	public int size()
	{
		return vPairs.size();
	}
}
