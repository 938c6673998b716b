/*
 * Holds an ordered list of RecentCall entries in insertion order, with duplicates allowed. Two
 * serial forms are supported: a count-prefixed protocol stream, and a keyed set in a VSData stream
 * where each entry is nested in its own set.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

public class RecentCallSet
{
    private Vector vRecentCalls;	// (RecentCall)

    public RecentCallSet()
    {
        vRecentCalls = new Vector();
    }

    /**
     * The new set has its own list but holds the same RecentCall objects, so removing from the
     * copy leaves this set unchanged.
     */
    public RecentCallSet copy()
    {
        RecentCallSet rcs = new RecentCallSet();
        for (int i = 0; i < size(); i++)
            rcs.addMulti(elementAt(i));
        return rcs;
    }

    public void addMulti(RecentCall c)
    {
        vRecentCalls.addElement(c);
    }

    /**
     * Removes only the first entry equal to c.
     */
    public void remove(RecentCall c)
    {
        vRecentCalls.removeElement(c);
    }

    /**
     * Removes by position; later entries shift down one place.
     */
    public void remove(int i)
    {
        vRecentCalls.removeElementAt(i);
    }

    public RecentCall elementAt(int i)
    {
        Debug.assertx(0 <= i && i < size());
        return (RecentCall)vRecentCalls.elementAt(i);
    }

    public int size()
    {
        return vRecentCalls.size();
    }

    public static RecentCallSet read(ProtocolDataInputStream s) throws IOException
    {
        RecentCallSet rcs = new RecentCallSet();
        // The entry count comes first, then that many entries, matching the order in write.
        int c = s.readInt();
        for (int i = 0; i < c; i++)
            rcs.addMulti(RecentCall.read(s));
        return rcs;
    }

    public void write(ProtocolDataOutputStream s) throws IOException
    {
        int c = size();
        s.writeInt(c);
        for (int i = 0; i < c; i++)
        {
            elementAt(i).write(s);
        }
    }

    public void write(VSDataOutputStream s, String sKey)
    {
        // Opens the keyed set, writes each entry inside a nested set, then closes the outer set.
        s.writeSetX(sKey);
        for (int i = 0; i < size(); i++)
        {
            s.writeSet();
            elementAt(i).write(s);
            s.endWriteSet();
        }
        s.endWriteSet();
    }

    public static RecentCallSet read(VSDataInputStream s, String sKey, RecentCallSet rcsDefault)
            throws DLException
    {
        // When the key is absent, a copy of the default is returned, so callers can change it
        // without altering the default.
        if (!s.readSetX(sKey))
            return rcsDefault.copy();

        RecentCallSet rcs = new RecentCallSet();
        for (int i = 0; i < s.size(); i++)
        {
            s.readSet(i);
            rcs.addMulti(RecentCall.read(s));
            s.endReadSet();
        }
        s.endReadSet();

        return rcs;
    }
}
