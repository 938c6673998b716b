/*
 * Types an EntitySet for locations; the package-private constructor passes a server NameInfoSet on
 * to EntitySet.
 */
package vai;

import server.NameInfoSet;

//***************************** Class LocationSet *****************************************

/**
 * A set of Locations.
 */
public class LocationSet extends EntitySet {
	
	public LocationSet(VAI vai) {
		super(vai);
	}
	
	LocationSet(VAI vai, NameInfoSet nis) {
		super(vai, nis);
	}
}
