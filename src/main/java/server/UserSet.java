/*
 * Ordered collection of User objects backed by a Vector. add refuses a user already present by
 * equals, while addMulti appends without checking, so the caller decides whether duplicates are
 * allowed. Set operations such as intersection, difference and getFirstN build new sets through
 * add and keep this set's order. Lookups scan linearly and return the first match or null.
 */
package server;

import java.util.Vector;

public class UserSet {
  private Vector vUsers;

  public UserSet() {
    vUsers = new Vector();
  }

  public UserSet(User u) {
    this();
    add(u);
  }

  /**
   * Returns the backing Vector itself, so changes made through it alter this set directly and
   * bypass add's duplicate check.
   */
  public Vector getVector() { return vUsers; }

  /**
   * Returns false and leaves the set unchanged when an equal user is already present; the check is
   * a linear scan.
   */
  public boolean add(User u) {
    if (vUsers.contains(u))
      return false;
    else {
      vUsers.addElement(u);
      return true;
    }
  }

  public void add(UserSet us) {
    for (int i = 0; i < us.size(); i++)
      add(us.elementAt(i));
  }

  /**
   * Skips the duplicate check, so one user can appear several times, and each later remove drops
   * only the first occurrence.
   */
  public void addMulti(User u) {
    vUsers.addElement(u);
  }

  public void remove(User u) {
    vUsers.removeElement(u);
  }

  public void remove(UserSet us) {
    for (int i = 0; i < us.size(); i++)
      remove(us.elementAt(i));
  }

  public int indexOf(User u) {
    return vUsers.indexOf(u);
  }

  public boolean contains(User u) {
    return vUsers.contains(u);
  }

  public boolean contains(UserSet us) {
    for (int i = 0; i < us.size(); i++)
      if (!contains(us.elementAt(i))) return false;
    return true;
  }

  public User elementAt(int i) {
    Debug.assertx(0 <= i && i < size());
    return (User)vUsers.elementAt(i);
  }

  public void setElementAt(int i, User u) {
    Debug.assertx(0 <= i && i < size());
    vUsers.setElementAt(u, i);
  }

  public int size() {
    return vUsers.size();
  }

  public User find(String sUserName) {
    for (int i = 0; i < size(); i++)
      if (elementAt(i).getUserName().equals(sUserName))
        return elementAt(i);
    return null;
  }

  /**
   * c must not exceed size(), since elementAt asserts its index; add collapses duplicates, so the
   * result can hold fewer than c users.
   */
  public UserSet getFirstN(int c) {
    UserSet us = new UserSet();
    for (int i = 0; i < c; i++)
      us.add(elementAt(i));
    return us;
  }

  public User find(MACAddr ma) {
    for (int i = 0; i < size(); i++)
      if (elementAt(i).getMACAddr().equals(ma))
        return elementAt(i);

    return null;
  }

  public UserSet intersection(UserSet us) {
    UserSet usI = new UserSet();
    int c = size();
    for (int i = 0; i < c; i++)
      if (us.contains(elementAt(i))) usI.add(elementAt(i));
    return usI;
  }

  /**
   * Keeps this set's order; for example {a,b,c} minus {b} gives {a,c}.
   */
  public UserSet difference(UserSet us) {
    UserSet usD = new UserSet();
    int c = size();
    for (int i = 0; i < c; i++)
      if (!us.contains(elementAt(i))) usD.add(elementAt(i));
    return usD;
  }

  public String toString() {
    String s = "";
    int c = size();
    for (int i = 0; i < c; i++) {
      if (i != 0)
        s += " ";
      s += elementAt(i);
    }
    return s;
  }

  public StringSet getNames() {
    return new EntitySet(this).getNames();
  }

  public void sortLastFirst() {
    Text.sortCI(vUsers, getLastFirstKeys());
  }

  // Get the needed keys for Text.sortCI().  It will take these keys and
  // sort the users accordingly.
  private StringSet getLastFirstKeys() {
    StringSet ss = new StringSet();
    int c = size();     // Save repeated work by computing size only once
    for (int i = 0; i < c; i++) {
      UserInfo ui = elementAt(i).getUserInfo();
      // The comma separates the last name from the first name in the key.
      ss.addMulti(ui.p.sLast + "," + ui.p.sFirst);
    }
    return ss;
  }

  public void empty() {
    vUsers.removeAllElements();
  }

  public boolean isEmpty() {
    return size() == 0;
  }
}
