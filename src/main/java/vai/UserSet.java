/*
 * Types an EntitySet for users; only package code can hand it a server NameInfoSet.
 */
package vai;

import server.NameInfoSet;

//***************************** Class UserSet *****************************************

/**
 * A set of Users.
 */
public class UserSet extends EntitySet {
	
	public UserSet(VAI vai) {
		super(vai);
	}
	
	UserSet(VAI vai, NameInfoSet nis) {
		super(vai, nis);
	}
}
