/*
 * Keeps deltas in the order they were added and replays them in that order against a cache. On the
 * stream a set is an int count followed by each delta's own encoding, and read and write follow
 * the same layout.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * A NameInfoDeltaSet is an ordered list of one or more changes to a set of openNames.
 */
public class NameInfoDeltaSet {
    private Vector vDeltas;

    public NameInfoDeltaSet() {
        super();
        vDeltas = new Vector();
    }

    /**
     * Order matters: an add followed by a remove of the same name leaves the name absent, while a
     * remove followed by an add leaves it present.
     */
    public void apply(NameInfoCache nic) {
        int c = size();
        for (int i = 0; i < c; i++)
            elementAt(i).apply(nic);
    }

    public void add(NameInfoDelta nid) {
        vDeltas.addElement(nid);
    }

    public void add(NameInfoDeltaSet nids) {
        for (int i = 0; i < nids.size(); i++)
            add(nids.elementAt(i));
    }

    public void remove(NameInfoDelta nid) {
        vDeltas.removeElement(nid);
    }

    /**
     * Drops the c oldest deltas from the front. A c of zero or less does nothing, and a c larger
     * than size throws ArrayIndexOutOfBoundsException from Vector.remove.
     */
    public void removeFirstN(int c) {
        while (c-- > 0)
            vDeltas.remove(0);
    }

    public NameInfoDelta elementAt(int i) {
        Debug.assertx(0 <= i && i < size());
        return (NameInfoDelta)vDeltas.elementAt(i);
    }

    public int size() {
        return vDeltas.size();
    }

    public static NameInfoDeltaSet read(ProtocolDataInputStream s) throws IOException {
        NameInfoDeltaSet nids = new NameInfoDeltaSet();
        int c = s.readInt();
        for (int i = 0; i < c; i++)
            nids.add(NameInfoDelta.read(s));
        return nids;
    }

    public void write(ProtocolDataOutputStream s) throws IOException {
        int c = size();
        s.writeInt(c);
        for (int i = 0; i < c; i++)
            elementAt(i).write(s);
    }

    public String toString() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < size(); i++)
            sb.append("" + i + ": " + elementAt(i));
        return sb.toString();
    }
}
