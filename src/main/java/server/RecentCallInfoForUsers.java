/*
 * Keeps an ordered list of RecentCallSet objects and serializes it either to a protocol stream as
 * a count followed by each set, or to a VS data stream as a keyed set of nested sets.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
* The set of RecentCallSets for one or more users.
*/
public class RecentCallInfoForUsers {

    private Vector vRecentCallSetForUsers;

    public RecentCallInfoForUsers() {
        vRecentCallSetForUsers = new Vector();
    }

    /**
    * @return a copy of this object
    */
    public RecentCallInfoForUsers copy() {
        RecentCallInfoForUsers rcs = new RecentCallInfoForUsers();
        // Copies the list only: the new object holds the same RecentCallSet instances, so changing
        // a set through either object shows in both.
        for (int i = 0; i < size(); i++)
            rcs.addMulti(elementAt(i));
        return (rcs);
    }

    public void addMulti(RecentCallSet rc) {
        vRecentCallSetForUsers.addElement(rc);
    }

    public void remove(RecentCallSet rc) {
        vRecentCallSetForUsers.removeElement(rc);
    }

    public void remove(int i) {
        vRecentCallSetForUsers.removeElementAt(i);
    }

    public RecentCallSet elementAt(int i) {
        Debug.assertx(0 <= i && i < size());
        return ((RecentCallSet) vRecentCallSetForUsers.elementAt(i));
    }

    public int size() {
        return (vRecentCallSetForUsers.size());
    }

    /**
    * Serialize into a protocol data stream
    */
    public void write(ProtocolDataOutputStream s) throws IOException {
        int c = size();
        // The count goes first so read() knows how many sets follow.
        s.writeInt(c);
        for (int i = 0; i < c; i++) {
            elementAt(i).write(s);
        }
    }

    /**
    * Deserialize from a protocol data stream
    */
    public static RecentCallInfoForUsers read(ProtocolDataInputStream s) throws IOException {
        RecentCallInfoForUsers rcs = new RecentCallInfoForUsers();
        int c = s.readInt();
        for (int i = 0; i < c; i++) {
            rcs.addMulti(RecentCallSet.read(s));
        }
        return (rcs);
    }

    /**
    * Serialize into a VS data stream
    */
    public void write(VSDataOutputStream s, String sKey) {
        s.writeSetX(sKey);
        for (int i = 0; i < size(); i++) {
            s.writeSet(); // recentcallset
            elementAt(i).write(s, sKey);
            s.endWriteSet(); // recentcallset
        }
        s.endWriteSet();
    }

    /**
    * Deserialize from a VS data stream
    */
    public static RecentCallInfoForUsers read(VSDataInputStream s, String sKey,
        RecentCallInfoForUsers rciDefault) throws DLException {
        // An absent key gives a copy of the default, which shares its sets just as copy() does.
        if (!s.readSetX(sKey)) {
            return (rciDefault.copy());
        }
        RecentCallInfoForUsers rcs = new RecentCallInfoForUsers();
        for (int i = 0; i < s.size(); i++) { // recentcallset
            s.readSet(i);
            // The default's set at the same index seeds each stored set, so the default must hold
            // at least as many sets as the stream. With 3 stored sets and a 2-set default, the
            // third lookup fails the index check.
            rcs.addMulti(RecentCallSet.read(s, sKey, rciDefault.elementAt(i)));
            s.endReadSet();
        } // recentcallset
        s.endReadSet();
        return (rcs);
    }
}
