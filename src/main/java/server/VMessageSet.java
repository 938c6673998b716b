/*
 * Holds VMessage objects in a MessageSet and adds lookup, set difference, sender filtering and
 * reading from two stream formats. Lookups are linear scans in index order, so when entries share
 * a timestamp the first match wins.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;

import java.io.IOException;

// List of VMessages
public class VMessageSet extends MessageSet {
  
  public VMessageSet() {
  }

  /**
   * Deep copy: each element is duplicated through its own copy(), so edits to the new set's
   * messages do not reach the source set.
   */
  public VMessageSet(VMessageSet ms) {
    for (int i = 0; i < ms.size(); ++i)
      addMulti(ms.elementAt(i).copy());
  }

  public VMessage elementAt(int i) { return (VMessage) get(i); }

  public boolean contains(VMessage m) {
    for (int i = 0; i < size(); ++i) {
      if (m.equals(elementAt(i)))
        return true;
    }
    return false;
  }

  public VMessage find(long iTimeStamp) {
    for (int i = 0; i < size(); ++i) {
      if (elementAt(i).getTimeStamp() == iTimeStamp)
        return elementAt(i);
    }
    return null;
  }

  public VMessageSet copy() {
    return new VMessageSet(this);
  }

  /**
   * Keeps the elements of this set that have no equal in ms, using VMessage.equals; an empty ms
   * returns every element.
   */
  public VMessageSet difference(VMessageSet ms) {
    VMessageSet msDiff = new VMessageSet();
    for (int i = 0; i < size(); ++i) {
      if (! ms.contains(elementAt(i)))
        msDiff.addMulti(elementAt(i));
    }
    return msDiff;
  }

  public VMessageSet getFrom(StringSet ssFrom) {
    VMessageSet ms = new VMessageSet();
    for (int i = 0, c = size(); i < c; ++i) {
      if (ssFrom.contains(elementAt(i).getFrom()))
        ms.add(elementAt(i));
    }
    return ms;
  }

  /**
   * Binary layout is an int count followed by that many messages, each read by VMessage.read.
   */
  public static VMessageSet read(ProtocolDataInputStream s) throws IOException {
    VMessageSet ms = new VMessageSet();
    int c = s.readInt();
    for (int i = 0; i < c; ++i)
      ms.addMulti(VMessage.read(s));
    return ms;
  }

  public static VMessageSet read(VSDataInputStream s, String sKey, String sUserName, VMessageSet vmsDefault) throws DLException {
    // When the key is absent, the default object itself is returned rather than a copy, so the
    // caller shares it.
    if (! s.readSetX(sKey))
      return vmsDefault;
    VMessageSet vms = new VMessageSet();
    for (int i = 0; i < s.size(); ++i) {
      s.readSet(i);
      vms.addMulti(VMessage.read(s, sUserName));
      s.endReadSet();
    }
    s.endReadSet();
    return vms;
  }
  
}
