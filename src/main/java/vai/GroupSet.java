/*
 * Holds group entities, created empty or filled from the server's name list.
 */
package vai;

import server.NameInfoSet;

//***************************** Class GroupSet *****************************************

/**
 * A set of Groups.
 */
public class GroupSet extends EntitySet {
	
	public GroupSet(VAI vai) {
		super(vai);
	}
	
	GroupSet(VAI vai, NameInfoSet nis) {
		super(vai, nis);
	}
}
