/*
 * Holds an ordered, Vector-backed list of Enrollment objects that allows duplicates, with
 * set-style helpers that test membership through Enrollment.equals and filter by user and name. It
 * has two serial forms: a count-prefixed binary stream, and keyed nested sets on VS streams.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

public class EnrollmentSet {
  private Vector vEnrollments;

  public EnrollmentSet() {
    vEnrollments = new Vector();
  }

  public EnrollmentSet(Enrollment e) {
    this();
    addMulti(e);
  }

  /**
   * Copies hold the same Enrollment references; only the list is new.
   */
  public EnrollmentSet(EnrollmentSet es) {
    this();
    for (int i = 0; i < es.size(); i++) {
      addMulti(es.elementAt(i));
    }
  }

  public EnrollmentSet copy() {
    return new EnrollmentSet(this);
  }

  public Enrollment elementAt(int i) {
    Debug.assertx(0 <= i && i < size());
    return (Enrollment) vEnrollments.elementAt(i);
  }

  public int size() {
    return vEnrollments.size();
  }

  public void addMulti(Enrollment e) {
    // Appends without checking for duplicates.
    vEnrollments.addElement(e);
  }

  public void addMulti(EnrollmentSet es) {
    for (int i = 0; i < es.size(); i++) {
      addMulti(es.elementAt(i));
    }
  }

  /**
   * Removes every element equal to e, walking backward so that shifting elements are not skipped.
   */
  public void remove(Enrollment e) {
    int i = size();

    while (i-- > 0) {
      if (elementAt(i).equals(e)) {
        vEnrollments.removeElementAt(i);
      }
    }
  }

  /**
   * Keeps this set's order and duplicates; difference works the same way.
   */
  public EnrollmentSet intersect(EnrollmentSet es) {
    EnrollmentSet esI = new EnrollmentSet();

    for (int i = 0; i < size(); i++) {
      if (es.contains(elementAt(i))) {
        esI.addMulti(elementAt(i));
      }
    }

    return esI;
  }

  public EnrollmentSet difference(EnrollmentSet es) {
    EnrollmentSet esD = new EnrollmentSet();

    for (int i = 0; i < size(); i++) {
      if (!es.contains(elementAt(i))) {
        esD.addMulti(elementAt(i));
      }
    }

    return esD;
  }

  public boolean contains(Enrollment e) {
    for (int i = 0; i < size(); i++) {
      if (e.equals(elementAt(i))) {
        return true;
      }
    }

    return false;
  }

  /**
   * An empty string in either argument matches any value.
   */
  public EnrollmentSet getEnrollments(String sUserName, String sName) {
    EnrollmentSet es = new EnrollmentSet();

    for (int i = 0; i < size(); i++) {
      Enrollment e = elementAt(i);
      if (enrollmentMatches(e, sUserName, sName)) {
        es.addMulti(e);
      }
    }

    return es;
  }

  public StringSet getNames() {
    StringSet ssNames = new StringSet();

    for (int i = 0; i < size(); i++) {
      ssNames.add(elementAt(i).sName);
    }

    return ssNames;
  }

  public void removeEnrollments(String sUserName, String sName) {
    for (int i = 0; i < size(); i++) {
      Enrollment e = elementAt(i);

      if (enrollmentMatches(e, sUserName, sName)) {
        remove(e);
        // the next element has moved into slot i
        i--;
      }
    }
  }

  public Enrollment findPhraseID(String sPhraseID) {
    for (int i = 0; i < size(); i++) {
      if (elementAt(i).sPhraseID.equals(sPhraseID)) {
        return elementAt(i);
      }
    }

    return null;
  }

  public void write(DataOutputStream s)
      throws IOException {
    // Format: an int count followed by each Enrollment in order; read(DataInputStream) expects
    // exactly this layout.
    s.writeInt(size());

    for (int i = 0; i < size(); i++) {
      elementAt(i).write(s);
    }
  }

  public static EnrollmentSet read(DataInputStream s)
      throws IOException {
    EnrollmentSet es = new EnrollmentSet();
    int c = s.readInt();

    for (int i = 0; i < c; i++) {
      es.addMulti(Enrollment.read(s));
    }

    return es;
  }

  public void write(VSDataOutputStream s, String sKey) {
    s.writeSetX(sKey);

    for (int i = 0; i < size(); i++) {
      s.writeSet();
      elementAt(i).write(s);
      s.endWriteSet();
    }

    s.endWriteSet();
  }

  public static EnrollmentSet read(VSDataInputStream s, String sKey, String sUserName, EnrollmentSet esDefault)
      throws DLException {

    // When sKey is absent, a copy of esDefault is returned; each nested set holds one Enrollment,
    // which is read with the given sUserName.
    if (!s.readSetX(sKey)) {
      return esDefault.copy();
    }

    EnrollmentSet es = new EnrollmentSet();

    for (int i = 0; i < s.size(); i++) {
      s.readSet(i);
      es.addMulti(Enrollment.read(s, sUserName));
      s.endReadSet();
    }

    s.endReadSet();
    return es;
  }

  private boolean enrollmentMatches(Enrollment e, String sUserName, String sName) {
    return (sUserName.equals("") || sUserName.equals(e.sUserName)) && (sName.equals("") || sName.equals(e.sName));
  }
}
