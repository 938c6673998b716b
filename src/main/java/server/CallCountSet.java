/*
 * CallCountSet is an ordered, appendable list of CallCount records. It is written as an int count
 * followed by each record, and read back the same way. It can also collect the site names of the
 * callers' departments.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

// A set of CallCount objects.  Useful for aggregating counts.

public class CallCountSet {
	
	private Vector vCallCount = new Vector();

	public void addMulti(CallCount cs) { vCallCount.addElement(cs); }
	
	public void add(CallCountSet ccs) { for (int i=0; i<ccs.size(); i++) addMulti(ccs.elementAt(i)); }

	public CallCount elementAt(int i) {
		DebugX.assertx(0 <= i && i < size());
		return (CallCount)vCallCount.elementAt(i);
	}
	
	public int size() { return vCallCount.size(); }
	
	/**
	 * Each record's caller department is looked up as a group. Records whose group is missing or
	 * is not a department add nothing. The result is a StringSet of the sites that were found.
	 */
	public StringSet getSiteNames(Server s) {
		StringSet ssSites = new StringSet();
		
		GroupMan gm = s.getGroupMan();
		
		for (int i=0; i<size(); i++) {
			Group g = gm.getGroup(elementAt(i).sDeptCaller);
			if (g != null && g.isDepartment())
				ssSites.add(g.getSiteName());
		}
		
		return ssSites;
	}

	// Static construction method.
	public static CallCountSet read(DataInputStream s) throws java.io.IOException {
		CallCountSet ccs = new CallCountSet();
		// The count prefix controls the loop. A count of zero or a negative count reads no
		// records, because c-- > 0 fails at once.
		int c = s.readInt();
		
		while (c-- > 0)
			ccs.addMulti(CallCount.read(s));
		
		return ccs;
	}
	
	public void write(DataOutputStream s) throws java.io.IOException {
		int c = size();
		s.writeInt(c);
		
		for (int i=0; i<c; i++)
			elementAt(i).write(s);
	}
}
