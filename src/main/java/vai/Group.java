/*
 * Represents a group by its NameInfo and turns a set of internal group names into a GroupSet
 * through lookups on the connection.
 */
package vai;

import server.NameInfo;
import server.StringSet;

//********************************** Class Group ***********************************

/**
 * Represents a group.
 */
public class Group extends Entity {
	
	Group(VAI vai, NameInfo ni) {
		super(vai, ni);
	}
	
	static GroupSet getGroups(VAI vai, StringSet ssGroups) throws VAIException {
		// A null name set is rejected with error 28, as in Device.getDevices.
		if (ssGroups == null)
			VAI.error(28);
		
		// Entries are added in the order of the names in ssGroups.
		GroupSet gs = new GroupSet(vai);
		
		for (int i = 0; i < ssGroups.size(); i++)
			gs.add(getEntityWithInternalName(vai, ssGroups.elementAt(i), tyGroup));
		
		return gs;
	}
	
	/**
	 * The external name is what toString shows.
	 */
	public String getName() { return ni.getExtName(); }
	
	public String toString() {
		return getName();
	}
}
