/*
 * Types an EntitySet for sites; only package code can hand it a server NameInfoSet.
 */
package vai;

import server.NameInfoSet;

//***************************** Class SiteSet *****************************************

/**
 * A set of Sites.
 */
public class SiteSet extends EntitySet {
	
	public SiteSet(VAI vai) {
		super(vai);
	}
	
	SiteSet(VAI vai, NameInfoSet nis) {
		super(vai, nis);
	}
}
