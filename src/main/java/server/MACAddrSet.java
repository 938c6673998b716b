/*
 * Keeps an ordered list of MACAddr values in a Vector, normally without duplicates. add appends
 * only when no equal element is present, while addMulti appends unconditionally and removeDups can
 * strip the extra copies later. The set is written as an int count followed by each element's own
 * write. read rebuilds it through add, so repeated entries in the stream are dropped.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

// Set of MAC addresses

public class MACAddrSet {
    private Vector vMACAddrs;

    public MACAddrSet() {
        vMACAddrs = new Vector();
    }

    public MACAddrSet(MACAddr ma) {
        this();
        this.add(ma);
    }

    public MACAddrSet(MACAddrSet mas) {
        this();
        this.add(mas);
    }

    public Vector getVector() {
        return vMACAddrs;
    }

    public MACAddrSet copy() {
        return new MACAddrSet(this);
    }

    public boolean add(MACAddr ma) {
        if (vMACAddrs.contains(ma)) {
            return false;
        } else {
            vMACAddrs.addElement(ma);
            return true;
        }
    }

    public void addMulti(MACAddr ma) {
        vMACAddrs.addElement(ma);
    }

    public void add(MACAddrSet mas) {
        for (int i = 0 ; i < mas.size() ; i++) {
            add(mas.elementAt(i));
        }
    }

    public void remove(MACAddr ma) {
        vMACAddrs.removeElement(ma);
    }

    public int indexOf(MACAddr ma) {
        return vMACAddrs.indexOf(ma);
    }

    public boolean contains(MACAddr ma) {
        return vMACAddrs.contains(ma);
    }

    /**
     * Walks from the end so that removals do not shift indexes not yet visited. An element is
     * removed when an equal one sits earlier, so [A,B,A] drops index 2 and leaves [A,B]. Returns
     * true if anything was removed.
     */
    public boolean removeDups() {
        int i, c;
        
        c = size();
        for (i = c ; i-- > 0 ; ) {
            if (vMACAddrs.indexOf(elementAt(i)) != i)
                vMACAddrs.remove(i);
        }
        return c != size();
    }

    public MACAddr elementAt(int i) {
        Debug.assertx(0 <= i && i < size());
        return (MACAddr)vMACAddrs.elementAt(i);
    }

    public int size() {
        return vMACAddrs.size();
    }

    public void write(DataOutputStream s) throws IOException {
        s.writeInt(size());
        for (int i = 0 ; i < size() ; i++)
            elementAt(i).write(s);
    }

    public static MACAddrSet read(DataInputStream s) throws IOException {
        MACAddrSet mas;
        int i, c;

        mas = new MACAddrSet();
        c = s.readInt();
        for (i = 0 ; i < c ; i++)
            mas.add(MACAddr.read(s));
        return mas;
    }
}
