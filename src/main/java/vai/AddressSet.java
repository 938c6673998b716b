/*
 * Holds address entities, created empty or filled from the server's name list.
 */
package vai;

import server.NameInfoSet;

//***************************** Class AddressSet *****************************************

/**
 * A set of Addresss.
 */
public class AddressSet extends EntitySet {
	
	public AddressSet(VAI vai) {
		super(vai);
	}
	
	AddressSet(VAI vai, NameInfoSet nis) {
		super(vai, nis);
	}
}
