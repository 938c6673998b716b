package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * A set of buddy names with optional nick names and VIP's. 
 */
public class BuddySet {

    // Instance Data

    private Vector vBuddies = new Vector();

    // Methods

    /**
     * Add the given buddy to my set, if an equal buddy isn't already in the set. Return true if successfully added.
     */
    public boolean add(Buddy b) {
        // Duplicates are judged by Buddy.equals, which compares all fields, so one name can appear
        // twice with different nicknames.
        if (vBuddies.contains(b))
            return false;
        vBuddies.addElement(b);
        return true;
    }

    /**
     * Add the given buddy to the set, even if it already exists.
     */
    public void addMulti(Buddy b) {
        // This skips the duplicate check, so equal buddies can coexist.
        vBuddies.addElement(b);
    }

    /**
     * Add the given buddy set to my set.
     */
    public void add(BuddySet bs) {
        for (int i = 0; i < bs.size(); i++)
            add(bs.elementAt(i));
    }

    public void remove(Buddy b) {
        // Only the first equal buddy is removed.
        vBuddies.removeElement(b);
    }

    public void remove(String sName) {
        // Only the first buddy with this exact name is removed.
        Buddy b = getBuddyWithName(sName);
        if (b != null)
            remove(b);
    }

    /**
     * Return a copy of me.
     */
    public BuddySet copy() {
        // The set is new but holds the same Buddy objects, and duplicates are dropped by add.
        BuddySet bs = new BuddySet();
        bs.add(this);
        return bs;
    }

    /**
     * Get the index into my set of the given buddy, or -1 if none.
     */
    public int indexOf(Buddy b) {
        return vBuddies.indexOf(b);
    }

    /**
     * Return true if I already contain the given buddy.
     */
    public boolean contains(Buddy b) {
        return vBuddies.contains(b);
    }

    /**
     * Return the buddy that is at the given index.
     */
    public Buddy elementAt(int i) {
        // The index must be in the range 0 to size()-1.
        Debug.assertx(0 <= i && i < size());
        return (Buddy) vBuddies.elementAt(i);
    }

    /**
     * Get the size of the set.
     */
    public int size() {
        return vBuddies.size();
    }

    /**
     * Return true if the given user name is one of my VIPs.
     */
    public boolean isVIPBuddy(Server s, String sUserName) {
        for (int i = 0; i < size(); i++) {
            Buddy b = elementAt(i);
            // A VIP buddy's entity is expanded and searched, so a VIP name that expands to several
            // users makes each of them a VIP.
            if (b.isVIP() && Entity.getEntity(s, b.getName()).expand().find(sUserName) != null)
                return true;
        }
        return false;
    }

    /**
     * Find the given nick name in my set, returning its index, or -1 if not found. Evaluates case-insensitively. 
     */
    public int findNickName(String sNickName) {
        // This matches case-insensitively and returns the first hit.
        for (int i = 0; i < vBuddies.size(); i++)
            if (Text.equalsIgnoreCase(sNickName, elementAt(i).getNickName()))
                return i;
        return -1;
    }

    /**
     * Get the set of all the buddy names.
     */
    public StringSet getNames() {
        StringSet ssNames = new StringSet();
        for (int i = 0; i < size(); i++)
            ssNames.add(elementAt(i).getName());
        return ssNames;
    }

    /**
     * Find the given buddy name in my set, returning its index or -1 if not found. 
     */
    public int findName(String sName) {
        // Unlike findNickName, this match is exact and case-sensitive.
        for (int i = 0; i < vBuddies.size(); i++)
            if (sName.equals(elementAt(i).getName()))
                return i;
        return -1;
    }

    /**
     * Get the buddy with the given name if it exists in my set, else null.
     */
    public Buddy getBuddyWithName(String sName) {
        int i = findName(sName);
        return i == -1? null: elementAt(i);
    }

    /**
     * Subtract the given set from the existing buddy set.
     */
    public BuddySet subtract(BuddySet bs) {
        // This returns a new set and leaves mine unchanged. A buddy is kept unless an equal one in
        // all fields is in bs.
        BuddySet bsS = new BuddySet();
        for (int i = 0; i < size(); i++)
            if (!bs.containsEqual(elementAt(i)))
                bsS.add(elementAt(i));
        return bsS;
    }

    /**
     * Return true if the given buddy set has exactly the same buddies.
     */
    public boolean isEqual(BuddySet bs) {
        // Containment both ways ignores order and duplicates, so {A, A, B} equals {B, A}.
        return containsEqual(bs) && bs.containsEqual(this);
    }

    /**
     * Return true if the given buddy set has exactly the same buddies (equal overload).
     */
    public boolean equals(Object bs) {
        return bs instanceof BuddySet && isEqual((BuddySet) bs);
    }

    /**
     * Return true if the given buddy is in this set.
     */
    public boolean containsEqual(Buddy b) {
        for (int i = 0; i < size(); i++)
            if (b.equals(elementAt(i)))
                return true;
        return false;
   }

    /**
     * Return true if my set contains all the buddies in the given set.
     */
    public boolean containsEqual(BuddySet bs) {
        for (int i = 0; i < bs.size(); i++)
            if (!containsEqual(bs.elementAt(i)))
                return false;
        return true;
    }

    /**
     * Get the set of all the spoken names and nick names.
     */
    public StringSet getSpokenNames(Server s) {
        StringSet ssSpoken = new StringSet();
        for (int i = 0; i < size(); i++)
            ssSpoken.add(elementAt(i).getSpokenNames(s));
        return ssSpoken;
    }

    /**
     * Get the set of all the spelled names.
     */
    public StringSet getSpelledNames(Server s) {
        StringSet ssSpelled = new StringSet();
        for (int i = 0; i < size(); i++)
            ssSpelled.add(elementAt(i).getSpelledNames(s));
        return ssSpelled;
    }

    /**
     * Write this buddy set to the given stream, without a name
     */
    public void write(DataOutputStream s) throws IOException {
        // The format is an int count followed by each buddy. Duplicates are written out too.
        int c = vBuddies.size();
        s.writeInt(c);
        for (int i = 0; i < c; i++)
            elementAt(i).write(s);
    }

    /**
     * Read a buddy set from the given stream, without a name
     */
    public static BuddySet read(DataInputStream s) throws IOException {
        BuddySet bs = new BuddySet();
        // A count of zero or less yields an empty set.
        int c = s.readInt();
        for (int i = 0; i < c; i++)
            bs.add(Buddy.read(s));
        return bs;
    }


    /**
     * Write this buddy set to the given stream
     */
    public void write(VSDataOutputStream s, String sKey) {
        s.writeSetX(sKey);
        for (int i = 0; i < size(); i++) {
            s.writeSet();
            elementAt(i).write(s);
            s.endWriteSet();
        }
        s.endWriteSet();
    }

    /**
     * Read a buddy set from the given stream
     */
    public static BuddySet read(VSDataInputStream s, String sKey, BuddySet bsDefault) throws DLException {
        // A missing key yields a copy, so the caller never gets bsDefault itself.
        if (!s.readSetX(sKey))
            return bsDefault.copy();

        BuddySet bs = new BuddySet();
        for (int i = 0; i < s.size(); i++) {
            s.readSet(i);
            // Each entry falls back to empty fields, and addMulti keeps duplicates, unlike the
            // binary read.
            bs.addMulti(Buddy.read(s, new Buddy()));
            s.endReadSet();
        }
        s.endReadSet();

        return bs;
    }
}
