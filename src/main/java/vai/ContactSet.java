/*
 * Holds contact entities, created empty or filled from the server's name list.
 */
package vai;

import server.NameInfoSet;

//***************************** Class ContactSet *****************************************

/**
 * A set of Contacts.
 */
public class ContactSet extends EntitySet {
	
	public ContactSet(VAI vai) {
		super(vai);
	}
	
	ContactSet(VAI vai, NameInfoSet nis) {
		super(vai, nis);
	}
}
