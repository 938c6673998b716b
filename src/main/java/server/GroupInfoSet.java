/*
 * Keeps an ordered list of GroupInfo objects with set-like adding, backed by a Vector. Equality
 * follows GroupInfo.equals. The binary form is an int count followed by each element in order.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * A set of GroupInfos.
 */
public class GroupInfoSet {
    private Vector vGroupInfo = new Vector();

    /**
     * Returns false and leaves the list unchanged when an equal element is already present.
     */
    public boolean add(GroupInfo gi)
    {
        if ( vGroupInfo.contains(gi) )
            return false;

        vGroupInfo.addElement(gi);
        return true;
    }

    public void insert(GroupInfo gi, int i)
    {
        // i may equal size(), which appends. Unlike add, this does not reject duplicates.
        Debug.assertx(0 <= i && i <= size());
        vGroupInfo.insertElementAt(gi, i);
    }

    public void remove(GroupInfo gi)
    {
        vGroupInfo.removeElement(gi);
    }

    public int indexOf(GroupInfo gi)
    {
        return vGroupInfo.indexOf(gi);
    }

    public boolean contains(GroupInfo gi)
    {
        return vGroupInfo.contains(gi);
    }

    public GroupInfo elementAt(int i)
    {
        Debug.assertx(0 <= i && i < size());
        return (GroupInfo)vGroupInfo.elementAt(i);
    }

    public int size()
    {
        return vGroupInfo.size();
    }

    public void write(ProtocolDataOutputStream s) throws IOException
    {
        s.writeInt(size());

        for ( int i = 0; i < size(); i++ )
            elementAt(i).write(s);
    }

    public static GroupInfoSet read(ProtocolDataInputStream s) throws IOException
    {
        GroupInfoSet gis = new GroupInfoSet();
        int c = s.readInt();

        // Elements are added through add, so duplicates in the stream are dropped. The resulting
        // size can therefore be smaller than the count that was read.
        for ( int i = 0; i < c; i++ )
            gis.add(GroupInfo.read(s));

        return gis;
    }
}
