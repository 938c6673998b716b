/*
 * An ordered, duplicate-free collection of Party objects backed by a Vector, with set operations
 * that return new sets. add rejects a party already present by means of a linear contains scan
 * that uses Party.equals(Party). Because of that scan, bulk adds and the union, intersection and
 * difference operations grow quadratically with set size. Results keep the element order of the
 * receiving set. psNull is a single shared instance, so anything added to it is seen by every user
 * of it.
 */
package server;

import java.util.Vector;

/**
A set of Parties.
*/

public class PartySet {
 
  /** The null set. */
  static public final PartySet psNull = new PartySet();

  /**
   * Keeps insertion order; elements are cast back to Party in elementAt.
   */
  private Vector vParties = new Vector();
  
  public PartySet() { 
  }
  
  public PartySet(Party p) {
    add(p);
  }
  
  /** Create a new set from an existing set. */
  public PartySet(PartySet ps) {
    for(int i = 0; i < ps.size(); i++)
      add(ps.elementAt(i));
  }

  /** Create a new set from the elements of a UserSet. */
  public PartySet(UserSet us) {
    for(int i = 0; i < us.size(); i++)
      add(us.elementAt(i));
  }

  /** Get the underyling vector. */
  public Vector getVector() {
    return vParties;
  }
  
  /** Returns true if there was no dup; false otherwise. */
  public boolean add(Party p) {
    // The duplicate test goes through contains, so two distinct Phone objects that Phone.equals
    // treats as equal count as one.
    if (contains(p))
      return false;
    else {
      vParties.addElement(p);
      return true;
    }
  }

  public void add(PartySet ps) {
    for(int i = 0; i < ps.size(); i++)
      add(ps.elementAt(i));
  }

  public void add(UserSet us) {
    // Cheesy, but that's fine for the small sets
    // we'll encounter.
    add(new PartySet(us));
  }
  
  public void remove(Party p) {
    // Vector.removeElement matches with equals(Object), not Party.equals(Party), and removes only
    // the first match.
    vParties.removeElement(p);
  }

  public void remove(PartySet ps) {
    for(int i = 0; i < ps.size(); i++)
      remove(ps.elementAt(i));
  }

  /** -1 if not found. */
  public int indexOf(Party p) {
    // Like remove, this matches with equals(Object).
    return vParties.indexOf(p);
  }
  
  public boolean contains(Party p) {
    for(int i = 0; i < size(); i++)
      if (elementAt(i).equals(p))
        return true;
    return false;
  }
  
  public boolean contains(PartySet ps) {
    for(int i = 0; i < ps.size(); i++)
      if (!contains(ps.elementAt(i)))
        return false;
    return true;
  }

  public boolean contains(UserSet us) {
    for(int i = 0; i < us.size(); i++)
      if (!contains(us.elementAt(i)))
        return false;
    return true;
  }
  
  /** Base 0.  Bounds checking. */
  public Party elementAt(int i) {
    Debug.assertx(0 <= i && i < size());
    return(Party)vParties.elementAt(i);
  }

  /** Base 0.  Bounds checking. */
  public void setElementAt(int i,Party p) {
    Debug.assertx(0 <= i && i <= size());
    // Unlike add, this does no duplicate check.
    vParties.setElementAt(p,i);
  }

  public int size() {
    return vParties.size();
  }

  public PartySet union(PartySet ps) {
    // Copies this set first, so neither operand changes. The result lists this set's order
    // followed by the new members of ps.
    PartySet psUnion = new PartySet(this);
    psUnion.add(ps);
    return psUnion;
  }

  public PartySet union(Party p) {
    return union(new PartySet(p));
  }

  public PartySet intersection(PartySet ps) {
    PartySet psI = new PartySet();
    for(int i = 0; i < size(); i++) {
      // Order follows this set, while membership is tested against ps.
      if (ps.contains(elementAt(i)))
        psI.add(elementAt(i));
    }
    return psI;
  }

  public PartySet difference(PartySet ps) {
    PartySet psD = new PartySet();
    for(int i = 0; i < size(); i++) {
      if (!ps.contains(elementAt(i)))
        psD.add(elementAt(i));
    }
    return psD;
  }
    
  /** Convert the set to a printable string. */
  @Override
  public String toString() {
    String s = "";
    int c = size();
    for(int i = 0; i < c; i++) {
      if (i != 0)
        s += " ";
      // Elements print through Party.toString, which gives the full name, separated by single
      // spaces; an empty set gives "".
      s += elementAt(i);
    }
    return s;
  }

  public StringSet getNames() {
    StringSet ssNames = new StringSet();
    int c = size();
    for(int i = 0; i < c; i++)
      ssNames.add(elementAt(i).getName());
    return ssNames;
  }
}
