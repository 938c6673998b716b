/*
 * Collects TMessages that MessageSet stores, read either as an int count followed by that many
 * messages or as a keyed set with one child per message; elementAt only casts what get returns. A
 * zero or negative count gives an empty set.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;

import java.io.IOException;

// List of TMessages
public class TMessageSet extends MessageSet {

  public TMessageSet() {
  }

  public TMessage elementAt(int i) { return (TMessage) get(i); }

  public static TMessageSet read(ProtocolDataInputStream s) throws IOException {
    TMessageSet ms = new TMessageSet();
    int c = s.readInt();
    for (int i = 0; i < c; ++i)
      ms.addMulti(TMessage.read(s));
    return ms;
  }

  /**
   * When the key is absent, tmsDefault itself is returned, not a copy. The recipient of each
   * message is sUserName.
   */
  public static TMessageSet read(VSDataInputStream s, String sKey, String sUserName, TMessageSet tmsDefault) throws DLException {
    if (! s.readSetX(sKey))
      return tmsDefault;
    TMessageSet tms = new TMessageSet();
    // s.size() is taken after readSetX opens the set, so it counts that set's children; each child
    // is opened by index, read and closed.
    for (int i = 0; i < s.size(); ++i) {
      s.readSet(i);
      tms.addMulti(TMessage.read(s, sUserName));
      s.endReadSet();
    }
    s.endReadSet();
    return tms;
  }

}
