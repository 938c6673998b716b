/*
 * Keeps an ordered list of strings in a Vector and treats it as a set only where asked: add, the
 * constructors and the set operations skip exact duplicates found by a linear scan through find,
 * while the Multi variants, insert, setElementAt, copy, read and most delimited parsers append
 * without checking. Membership, union, intersection and difference are all built on find and
 * findIgnoreCase, so most of them cost size times size; fastDifference trades memory for a hash
 * lookup. Sets round-trip through a DataOutputStream as a count followed by UTF strings, and
 * through delimited text.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

////////////////////////////////////////////////////////////////////////////////
//
//  String Set
//
public class StringSet
{
	/**
	 * Backing store in insertion order; getVector hands out this same object, so changes made
	 * through it skip the duplicate check.
	 */
	private Vector<String> vStrings;

	public StringSet()
	{
		vStrings = new Vector<String>();
	}

	public StringSet(int capacity)
	{
	    vStrings = new Vector<String>(capacity);
	}
	
	public StringSet(String s)
	{
		this();
		add(s);
	}

	/**
	 * Like every constructor that takes strings, entries go through add, so new StringSet("a",
	 * "a") holds a single "a".
	 */
	public StringSet(String sA, String sB)
	{
		this();
		add(sA);
		add(sB);
	}

	public StringSet(String sA, String sB, String sC)
	{
		this();
		add(sA);
		add(sB);
		add(sC);
	}

	public StringSet(String sA, String sB, String sC, String sD)
	{
		this(sA, sB, sC);
		add(sD);
	}

	public StringSet(String[] sa)
	{
		this();
		for (int i=0; i < sa.length; ++i)
			add(sa[i]);
	}

	public Vector<String> getVector()
	{
		return vStrings;
	}

	/**
	 * Returns false and leaves the set unchanged when an equal string is already present; s must
	 * not be null because find calls s.equals on it.
	 */
	public boolean add(String s)
	{
		if (contains(s))
			return false;
		vStrings.addElement(s);
		return true;
	}

	/**
	 * Appends even when s is already present, so the list can hold duplicates after this.
	 */
	public void addMulti(String s)
	{
		vStrings.addElement(s);
	}

	public boolean addNonEmpty(String s)
	{
		// The empty string is rejected before add runs, so the result is true only for a non-empty
		// string that was not already present.
		return !s.equals("") && add(s);
	}

	// Allows duplicates.
	public void addMultiNonEmpty(String s)
	{
		if (!s.equals(""))
			addMulti(s);
	}

	// Allows duplicates.
	public void insert(String s, int i)
	{
		// Accepts i equal to size(), which appends at the end.
		Debug.assertx(0 <= i && i <= size());
		vStrings.insertElementAt(s, i);
	}

	// Allows duplicates.
	public void setElementAt(String s, int i)
	{
		Debug.assertx(0 <= i && i <= size());
		vStrings.setElementAt(s, i);
	}

	/**
	 * Elements already present, or repeated within ss, are skipped, so set semantics hold.
	 */
	public void add(StringSet ss)
	{
		for (int i=0; i < ss.size(); ++i)
			add(ss.elementAt(i));
	}

	// Allows duplicates.
	public void addMulti(StringSet ss)
	{
		for (int i=0; i < ss.size(); ++i)
			addMulti(ss.elementAt(i));
	}

	public void remove(String s)
	{
		// Only the first matching occurrence goes; later duplicates added through addMulti stay.
		int i = find(s);
		if (i != -1)
			vStrings.removeElementAt(i);
	}

	public void remove(StringSet ss)
	{
		for (int i=0; i < ss.size(); ++i)
			remove(ss.elementAt(i));
	}

	public void remove(int i)
	{
		vStrings.removeElementAt(i);
	}

	// Will replace duplicates.
	public void replace(String sOld, String sNew)
	{
		// Every matching position is overwritten, and sNew is written even when it already appears
		// elsewhere, which can leave duplicates.
		for (int i=0; i < size(); ++i)
			if (elementAt(i).equals(sOld))
				setElementAt(sNew, i);
	}

	public StringSet copy()
	{
		// The copy has its own Vector but shares the string objects, and uses addMulti so order
		// and any duplicates are kept exactly.
		StringSet ss = new StringSet();
		ss.addMulti(this);
		return ss;
	}

	public int indexOf(String s)
	{
		return find(s);
	}

	public boolean contains(String s)
	{
		return find(s) != -1;
	}

	public boolean containsIgnoreCase(String s)
	{
		return findIgnoreCase(s) != -1;
	}

	public boolean contains(StringSet ss)
	{
		// An empty ss gives true; each element of ss costs a linear find here.
		for (int i=0; i < ss.size(); ++i)
			if (!contains(ss.elementAt(i)))
				return false;
		return true;
	}

	public boolean containsIgnoreCase(StringSet ss)
	{
		for (int i=0; i < ss.size(); ++i)
			if (!containsIgnoreCase(ss.elementAt(i)))
				return false;
		return true;
	}

	public String elementAt(int i)
	{
		Debug.assertx(0 <= i && i < size());
		return vStrings.elementAt(i);
	}

	// "x in a - b"  ==>  "x in a AND x not in b".
	public StringSet difference(StringSet ss)
	{
		// The result keeps this set's order and, being filled through add, drops repeats of this
		// set's elements.
		StringSet ssDiff = new StringSet();
		for (int i=0; i < size(); ++i)
		{
			String s = elementAt(i);
			if (!ss.contains(s))
				ssDiff.add(s);
		}
		return ssDiff;
	}

	public StringSet differenceIgnoreCase(StringSet ss)
	{
		StringSet ssDiff = new StringSet();
		for (int i=0; i < size(); ++i)
		{
			String s = elementAt(i);
			if (!ss.containsIgnoreCase(s))
				ssDiff.add(s);
		}
		return ssDiff;
	}

	// Requires keeping hash around waiting for GC for a bit; expensive memory-wise.
	public StringSet fastDifference(StringSet ss)
	{
		// Fewer than 50 pairs take the plain scan: sizes 5 and 9 give 45 and call difference, 5
		// and 10 give 50 and build the hash. The hash path fills with addMulti, so a string
		// repeated in this set stays repeated in the result.
		if (size() * ss.size() < 50)
			return difference(ss);

		StringSet ssDiff = new StringSet();
		Hashtable<String,String> ht = new Hashtable<String,String>();

		for (int j=0; j < ss.size(); ++j)
			ht.put(ss.elementAt(j), "");

		for (int i=0; i < size(); ++i)
		{
			String s = elementAt(i);
			if (ht.get(s) == null)
				ssDiff.addMulti(s);
		}
		return ssDiff;
	}

	public StringSet fastDifferenceIgnoreCase(StringSet ss)
	{
		if (size() * ss.size() < 50)
			return differenceIgnoreCase(ss);

		StringSet ssDiff = new StringSet();
		Hashtable<String,String> ht = new Hashtable<String,String>();

		// Keys are lowered with Text.toLowerCase and each element here is lowered the same way
		// before lookup, while the original spelling goes into the result.
		for (int j=0; j < ss.size(); ++j)
			ht.put(Text.toLowerCase(ss.elementAt(j)), "");

		for (int i=0; i < size(); ++i)
		{
			String s = elementAt(i);
			if (ht.get(Text.toLowerCase(s)) == null)
				ssDiff.addMulti(s);
		}
		return ssDiff;
	}

	public int size()
	{
		return vStrings.size();
	}

	public int find(String s)
	{
		// Linear scan returning the first exact match, or -1 when absent; every lookup in this
		// class ends up here or in findIgnoreCase.
		int c = size();
		for (int i=0; i < c; ++i)
			if (s.equals(elementAt(i)))
				return i;
		return -1;
	}

	public int findIgnoreCase(String s)
	{
		int c = size();
		for (int i=0; i < c; ++i)
			if (Text.equalsIgnoreCase(s, elementAt(i)))
				return i;
		return -1;
	}

	public boolean isEqual(StringSet ss)
	{
		// Sizes must match and every element of ss must be found here; order does not matter.
		return size() == ss.size() && contains(ss);
	}

	public boolean equals(Object o)
	{
		return isEqual((StringSet)o);
	}

	public String chooseRandom()
	{
		if (size() == 0)
			return "";

		if (size() == 1)
			return elementAt(0);

		// The index comes from the low 32 bits of the clock: with size 3 and a cast value of 1001,
		// the index is 1001 % 3 = 2.
		int iRandom = Math.abs((int)System.currentTimeMillis()) % size();
		return elementAt(iRandom);
	}

	public String toString()
	{
		// Joins with commas and no spaces, the same text as toDelimited(","); an empty set gives
		// "".
		String s = "";
		int c = size();
		for (int i=0; i < c; ++i)
		{
			if (i != 0)
				s += ",";
			s += elementAt(i);
		}
		return s;
	}

	public String[] toArray()
	{
		String[] sa = new String[size()];
		vStrings.copyInto(sa);
		return sa;
	}

	public StringSet union(StringSet ss)
	{
		// Starts from a copy of ss, so ss's order and any duplicates come first, then appends
		// elements of this set not already present.
		StringSet ssU = ss.copy();
		ssU.add(this);
		return ssU;
	}

	public StringSet intersection(StringSet ss)
	{
		StringSet ssI = new StringSet();
		// Walks ss rather than this set, so the result follows ss's order and drops repeats from
		// ss.
		for (int i=0; i < ss.size(); ++i)
			if (contains(ss.elementAt(i)))
				ssI.add(ss.elementAt(i));
		return ssI;
	}

	public boolean intersects(StringSet ss)
	{
		for (int i=0; i < ss.size(); ++i)
			if (contains(ss.elementAt(i)))
				return true;
		return false;
	}

	public void empty()
	{
		vStrings.removeAllElements();
	}

	public boolean isEmpty()
	{
		return size() == 0;
	}

	public void initCap()
	{
		for (int i=0; i < size(); ++i)
			setElementAt(initCap(elementAt(i)), i);
	}

	public static String initCap(String s)
	{
		// Uppercases only the first character and lowercases the rest: "mcDONALD" becomes
		// "Mcdonald"; the empty string comes back unchanged.
		if (s.equals(""))
			return "";
		StringBuffer sb = new StringBuffer();
		sb.append(Character.toUpperCase(s.charAt(0)));
		for (int i=1; i < s.length(); ++i)
			sb.append(Character.toLowerCase(s.charAt(i)));
		return sb.toString();
	}

	public StringSet toLowerCase()
	{
		StringSet ssLower = new StringSet();
		int c = size();
		for (int i=0; i < c; ++i)
			ssLower.addMulti(elementAt(i).toLowerCase());
		return ssLower;
	}

	public StringSet getTail()
	{
		StringSet ss = new StringSet();
		for (int i=1; i < size(); ++i)
			ss.addMulti(elementAt(i));
		return ss;
	}

	public StringSet sortCI()
	{
		StringSet ssSorted = copy();
		// Sorts the copy using itself as the key set, leaving this set unchanged.
		ssSorted.sortCI(ssSorted);
		return ssSorted;
	}
	
	public void sort(StringSet ssKeys)
	{
		Text.sort(vStrings, ssKeys);
	}

	public void sortCI(StringSet ssKeys)
	{
		Text.sortCI(vStrings, ssKeys);
	}

	// Add all but the first occurrence of items (case-insensitive).
	public StringSet getDupsCI()
	{
		StringSet ssDups = new StringSet();
		for (int i=0; i < size(); ++i)
		{
			// findIgnoreCase returns the first case-insensitive match, so any index other than i
			// means an earlier match exists; "Bob", "bob", "BOB" yields "bob", "BOB".
			if (findIgnoreCase(elementAt(i)) != i)
				ssDups.add(elementAt(i));
		}
		return ssDups;
	}

	public StringSet getSubset(int iBegin, int iEnd)
	{
		// Bounds are clamped, so getSubset(-2, 100) on four elements returns all four, and iBegin
		// at or past iEnd returns an empty set.
		iBegin = Math.max(iBegin, 0);
		iEnd = Math.min(iEnd, size());
		StringSet ss = new StringSet();
		for (int i=iBegin; i < iEnd; ++i)
			ss.addMulti(elementAt(i));
		return ss;
	}

	public void write(DataOutputStream s) throws IOException
	{
		int c = vStrings.size();
		// Format is the count as an int followed by each string in writeUTF form; read expects
		// exactly this order.
		s.writeInt(c);
		for (int i=0; i < c; ++i)
			s.writeUTF(elementAt(i));
	}

	public static StringSet read(DataInputStream s) throws IOException
	{
		StringSet ss = new StringSet();
		int c = s.readInt();
		// addMulti keeps any duplicates that write emitted.
		for (int i=0; i < c; ++i)
			ss.addMulti(s.readUTF());
		return ss;
	}

	public String toDelimited(String sDelimiter)
	{
		StringBuffer sb = new StringBuffer();
		for (int i=0; i < size(); ++i)
		{
			if (i > 0)
				sb.append(sDelimiter);
			sb.append(elementAt(i));
		}
		return sb.toString();
	}

	public static StringSet fromDelimited(String s, String sDelimiter)
	{
		StringSet ss = new StringSet();
		// Empty input yields an empty set rather than one empty element; otherwise empty pieces
		// are kept, so "a,,b" split on "," gives "a", "", "b".
		if (!s.equals(""))
		{
			int i, j;
			for (i = 0; (j = s.indexOf(sDelimiter, i)) != -1; i = j + sDelimiter.length())
				ss.addMulti(s.substring(i, j));
			// Text after the last delimiter is always added, so a trailing delimiter gives a final
			// empty element.
			ss.addMulti(s.substring(i));
		}
		return ss;
	}

	// "a ; b ; c" ==> "a", "b", "c"
	public static StringSet fromDelimitedTrim(String s, String sDelimiter)
	{
		StringSet ss = StringSet.fromDelimited(s, sDelimiter);
		StringSet ssTrim = new StringSet();
		for (int i=0; i < ss.size(); ++i)
			ssTrim.addMulti(ss.elementAt(i).trim());
		return ssTrim;
	}

	// "a ; b ; c" ==> "a", "b", "c"
	public static StringSet fromDelimitedNonEmpty(String s, String sDelimiter)
	{
		StringSet ss = StringSet.fromDelimited(s, sDelimiter);
		StringSet ssTrim = new StringSet();
		for (int i=0; i < ss.size(); ++i)
			ssTrim.addNonEmpty(ss.elementAt(i).trim());
		return ssTrim;
	}

	// Keeps embedded, initial and trailing empty strings.
	public static StringSet fromDelimitedMulti(String s, String sDelimiter)
	{
		// Unlike fromDelimited there is no empty-input check, so "" gives one empty element.
		StringSet ss = new StringSet();
		int i, j;
		for (i = 0; (j = s.indexOf(sDelimiter, i)) != -1; i = j + sDelimiter.length())
			ss.addMulti(s.substring(i, j));
		ss.addMulti(s.substring(i));
		return ss;
	}
}
