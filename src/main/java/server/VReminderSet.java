/*
 * Holds VReminder objects in a MessageSet with linear lookups by timestamp, or by timestamp plus
 * recipient ignoring case, along with set difference, sender filtering and reading from a binary
 * or keyed VS stream.
 */
package server;

import java.io.DataInputStream;
import java.io.IOException;

// List of VReminder
public class VReminderSet extends MessageSet {
	
	public VReminderSet() {
	  }

	  /**
	   * Deep copy through each reminder's copy(), so the new set's reminders are independent of
	   * the source set's.
	   */
	  public VReminderSet(VReminderSet ms) {
	    for (int i = 0; i < ms.size(); ++i)
	      addMulti(ms.elementAt(i).copy());
	  }

	  public VReminder elementAt(int i) { return (VReminder) get(i); }

	  /**
	   * Uses VReminder's field-wise equals, which ignores status.
	   */
	  public boolean contains(VReminder m) {
	    for (int i = 0; i < size(); ++i) {
	      if (m.equals(elementAt(i)))
	        return true;
	    }
	    return false;
	  }

	  public VReminder find(long iTimeStamp) {
	    for (int i = 0; i < size(); ++i) {
	      if (elementAt(i).getTimeStamp() == iTimeStamp)
	        return elementAt(i);
	    }
	    return null;
	  }

	  /**
	   * Example: timestamp 42 with "ABC" finds an entry for recipient "abc" at 42; the first match
	   * in index order is returned.
	   */
	  public VReminder find(long iTimeStamp, String uTo) {
		    for (int i = 0; i < size(); ++i) {
		      if (elementAt(i).getTimeStamp() == iTimeStamp &&
		    		  elementAt(i).getTo().equalsIgnoreCase(uTo))
		        return elementAt(i);
		    }
		    return null;
		  }

	  public VReminderSet copy() {
	    return new VReminderSet(this);
	  }

	  public VReminderSet difference(VReminderSet ms) {
	    VReminderSet msDiff = new VReminderSet();
	    for (int i = 0; i < size(); ++i) {
	      if (! ms.contains(elementAt(i)))
	        msDiff.addMulti(elementAt(i));
	    }
	    return msDiff;
	  }

	  public VReminderSet getFrom(StringSet ssFrom) {
	    VReminderSet ms = new VReminderSet();
	    for (int i = 0, c = size(); i < c; ++i) {
	      if (ssFrom.contains(elementAt(i).getFrom()))
	        ms.add(elementAt(i));
	    }
	    return ms;
	  }

	  /**
	   * Binary layout is an int count followed by each reminder as written by VReminder.write.
	   */
	  public static VReminderSet read(DataInputStream s) throws IOException {
	    VReminderSet ms = new VReminderSet();
	    int c = s.readInt();
	    for (int i = 0; i < c; ++i)
	      ms.addMulti(VReminder.read(s));
	    return ms;
	  }

	  public static VReminderSet read(VSDataInputStream s, String sKey, String sUserName, VReminderSet vmsDefault) throws DLException {
	    // When the key is absent, the default object itself is returned rather than a copy.
	    if (! s.readSetX(sKey))
	      return vmsDefault;
	    VReminderSet vms = new VReminderSet();
	    for (int i = 0; i < s.size(); ++i) {
	      s.readSet(i);
	      vms.addMulti(VReminder.read(s, sUserName));
	      s.endReadSet();
	    }
	    s.endReadSet();
	    return vms;
	  }

}
