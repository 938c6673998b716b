/*
 * Holds an entity name with its byte array. The nested Set keeps such pairs in insertion order,
 * with a size and index access that the debug assertion guards.
 */
package server;

import java.util.Vector;

/**
 * A database row of an entity table: the entity's name and its info record as stored bytes.
 */
public class NamePair
{
	public String sName;
	public byte[] bya;

	public NamePair(String sName, byte[] bya)
	{
		this.sName = sName;
		this.bya = bya;
	}

	/**
	 * Ordered list of name pairs; addMulti does not check for duplicates.
	 */
	public static class Set
	{
		private Vector vNamePairs = new Vector();

		public void addMulti(NamePair np)
		{
			vNamePairs.addElement(np);
		}

		public NamePair elementAt(int i)
		{
			Debug.assertx(0 <= i && i < size());
			return (NamePair)vNamePairs.elementAt(i);
		}

		public int size()
		{
			return vNamePairs.size();
		}
	}
}
