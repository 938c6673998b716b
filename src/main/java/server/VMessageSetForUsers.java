/*
 * Groups one VMessageSet per user in a Vector, in insertion order, and moves the whole group
 * through a binary stream or a keyed VS stream. The binary layout is an int count followed by each
 * set; the keyed layout wraps each set in its own nested set under one key, and read mirrors
 * write.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

// List of VMessageSet(s) for different users
public class VMessageSetForUsers {
  
  private Vector vMessageSetForUsers;

  public VMessageSetForUsers() {
	vMessageSetForUsers = new Vector();  
  }

  /**
   * Shallow copy: the new holder shares the same VMessageSet objects, so a change to one of those
   * sets shows through both holders.
   */
  public VMessageSetForUsers copy() {
	  VMessageSetForUsers msu = new VMessageSetForUsers();
	  for(int i = 0; i < this.size(); i++)
		  msu.addMulti(this.elementAt(i));
	  return msu;
  }

  public void addMulti(VMessageSet ms) {
	  vMessageSetForUsers.addElement(ms);
  }

  public void remove(VMessageSet ms) {
	  vMessageSetForUsers.removeElement(ms);
  }

  public void remove(int i) {
	  vMessageSetForUsers.removeElementAt(i);
  }

  public VMessageSet elementAt(int i) {
    Debug.assertx(0 <= i && i < size());
    return (VMessageSet)vMessageSetForUsers.elementAt(i);
  }
  
  public int size() {
    return vMessageSetForUsers.size();
  }

  public void write(ProtocolDataOutputStream s) throws IOException {
    int c = size();
    s.writeInt(c);
    for (int i = 0; i < c; ++i)
      elementAt(i).write(s);
  }

  public static VMessageSetForUsers read(ProtocolDataInputStream s) throws IOException {
	  VMessageSetForUsers rcs = new VMessageSetForUsers();
    int c = s.readInt();
    for (int i = 0; i < c; ++i)
      rcs.addMulti(VMessageSet.read(s));
    return rcs;
  }

  public void write(VSDataOutputStream s, String sKey) {
    s.writeSetX(sKey);
    for (int i = 0; i < size(); ++i) {
      s.writeSet();
      elementAt(i).write(s, sKey);
      s.endWriteSet();
    }
    s.endWriteSet();
  }

  /**
   * An absent key yields a copy of the default. Otherwise the i-th stored set is read with the
   * i-th default set's toString() as user name and that set as its fallback, so the default must
   * hold at least as many sets as the stream does.
   */
  public static VMessageSetForUsers read(VSDataInputStream s, String sKey, VMessageSetForUsers vmsDefault) throws DLException {
    if (! s.readSetX(sKey))
      return vmsDefault.copy();
    VMessageSetForUsers msu = new VMessageSetForUsers();
    for (int i = 0; i < s.size(); ++i) {
      s.readSet(i);
      msu.addMulti(VMessageSet.read(s, sKey, vmsDefault.elementAt(i).toString(), vmsDefault.elementAt(i)));
      s.endReadSet();
    }
    s.endReadSet();
    return msu;
  }

}
