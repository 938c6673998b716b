/*
 * Keeps an ordered list of values addressed by position, each stored as a KV with an empty key.
 * Typed getters check each value's class or parse its decimal text, and report mismatches through
 * error with code 28. The path methods walk nested sets by reading each path element as a decimal
 * index.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;

// Indexed value set
public class XVSet extends VSet {


    // Constructors
    public XVSet()
    {
    	super(1);
    }

    public XVSet(XVSet xvs)
    {
    	this();
    	// Fills the new set by appending the source's elements to the empty set that this() built.
    	add(xvs);
    }

    public XVSet(KVSet kvs)
    {
		super(1, kvs.vKV);
    }

    // Copy
    public XVSet copy()
    {
    	return new XVSet(this);
    }

    // Get
    public Object get(int i)
    throws DLException
    {
    	return elementAt(i).getValue();
    }

    // Put
    public void put(Object oValue)
    {
    	put(oValue, 0);
    }

    public void put(Object oValue, int iLine)
    {
    	// Appends at the end; put(Object) passes line number 0.
    	add(new KV("", oValue, iLine));
    }

    public void put(int iPos, Object oValue)
    {
    	setElementAt(new KV(oValue), iPos);
    }

    // Get as a string
    public String getString(int i)
    throws DLException
    {
    	Object o = get(i);
    	if (!(o instanceof String))
			error(Text.format("T.Expecting String value for element at %1", new Integer(i)), 28);
    	return(String)o;
    }

    // Put as a string
    public void put(int i)
    {
    	// Java picks this overload for an int argument, so put(3) stores the text "3", which
    	// getInt can read back. A boxed Integer goes to put(Object) instead, and getString would
    	// then report it as not a String.
    	put("" + i);
    }

    // Put as a string
    public void put(int iPos, int i)
    {
    	// In the same way, put(2, 7) with two ints stores the text "7" at position 2 rather than
    	// calling put(Object, int).
    	put(iPos, "" + i);
    }

    // Get as a int
    public int getInt(int i)
    throws DLException
    {
    	String s = getString(i);
    	try {
	    	// Numbers are kept as text, so a stored "12" gives 12. A stored "12a" lands in the
	    	// catch and reports the error.
	    	return Integer.parseInt(s);
		}
		catch (NumberFormatException e) {
			error(Text.format("T.Invalid integer value for element at %1: %2", new Integer(i), s), 28);
			return 0;
		}
    }

    // Put as a long
    public void put(long i)
    {
    	put("" + i);
    }

    // Put as a long
    public void put(int iPos, long i)
    {
    	put(iPos, "" + i);
    }

    // Get as a long
    public long getLong(int i)
    throws DLException
    {
    	String s = getString(i);
    	try {
	    	return Long.parseLong(s);
		}
		catch (NumberFormatException e) {
			error(Text.format("T.Invalid long value for key %1: %2", new Long(i), s), 28);
			return(0L);
		}
    }

    // Get as a set
    public VSet getVSet(int i)
    throws DLException
    {
    	Object o = get(i);
    	if (!(o instanceof VSet))
			error(Text.format("T.Expecting set value for element at %1", new Integer(i)), 28);
    	return(VSet)o;
    }

    // Get as a set
    public KVSet getKVSet(int i)
    throws DLException
    {
    	Object o = get(i);
    	if (!(o instanceof KVSet))
			error(Text.format("T.Expecting keyed set value for element at %1", new Integer(i)), 28);
    	return(KVSet)o;
    }

    // Get as a set
    public XVSet getXVSet(int i)
    throws DLException
    {
    	Object o = get(i);
    	if (!(o instanceof XVSet))
			error(Text.format("T.Expecting indexed set value for element at %1", new Integer(i)), 28);
    	return(XVSet)o;
    }

    // Get set on path
    protected VSet getSetOnPath(StringSet ssPath)
    throws DLException
	{
		// Finished?
		if (ssPath.isEmpty())
	    	return(this);
		// For the path ["2","0"], this takes element 2 as a set and asks it for its element 0. An
		// empty path returns this set.
		VSet vs = getVSet(getIndex(ssPath.elementAt(0)));
		return vs.getSetOnPath(ssPath.getTail());
    }

    // Put set on path
    protected void putSetOnPath(StringSet ssPath, VSet vs)
    throws DLException
    {
    	// An empty path is an error. A one-element path writes vs at that index in this set, and a
    	// longer path recurses into the set at the first index.
    	if (ssPath.isEmpty())
			error(Text.get("T.Expecting a non-empty path for put operation"), 28);
    	// Finished?
    	else if (ssPath.size() == 1)
	    	put(getIndex(ssPath.elementAt(0)), vs);
    	else {
			VSet vsA = getVSet(getIndex(ssPath.elementAt(0)));
	    	vsA.putSetOnPath(ssPath.getTail(), vs);
		}
    }

    // Get index to element
    private int getIndex(String sIndex)
    throws DLException
    {
    	try {
	    	return Integer.parseInt(sIndex);
		}
		catch (NumberFormatException e) {
			error(Text.format("T.Invalid indexed set index %1", sIndex), 28);
			return(0);
		}
    }

    // Read
    static public XVSet read(DataInputStream s)
    throws IOException
    {
	    XVSet xvs = new XVSet();
	    // Expects an int count followed by that many KV records, which are appended in order.
	    int c = s.readInt();
	    for (int i = 0 ; i < c ; i++)
			xvs.add(KV.read(s));
	    return(xvs);
    }

}
