/*
 * Looks up, creates and describes address-book entries, each wrapping a NameInfo obtained from
 * VAI. The static getters fetch a NameInfoSet for a site name and either wrap the whole set or
 * pick matching entries. create checks the supplied keys against this class's key list before
 * handing them to VAI. The instance queries treat an entry with an empty first name as a place
 * name and answer accordingly.
 */
package vai;

import server.NameInfo;
import server.NameInfoSet;
import server.StringSet;

//********************************** Class Address ***********************************

public class Address extends Entity {
	
	/**
	 * Package-private, so outside code gets an Address only through the static getters or create.
	 */
	Address(VAI vai, NameInfo ni) {
		super(vai, ni);
	}
	
	//********************* Address: Methods for obtaining an Address **********************
	
	public static AddressSet getAddresses(VAI vai) throws VAIException {
		return getAddresses(vai, "");
	}
	
	public static AddressSet getAddresses(VAI vai, String sSiteName)
		throws VAIException {				
		// The set handed to AddressSet is the result of copy(), whereas getAddressesWithName wraps
		// the findMatches result directly.
		return new AddressSet(vai, vai.getAddressNameInfo(sSiteName).copy());
	}
	
	public static Address getAddressWithInternalName(VAI vai, String sInternalName) throws VAIException {
		// The result of the generic lookup is cast to Address; the argument 1 is passed through
		// unchanged.
		return (Address)getEntityWithInternalName(vai, sInternalName, 1);
	}
		
	public static AddressSet getAddressesWithName(VAI vai, String sName) throws VAIException {
		NameInfoSet nis = vai.getAddressNameInfo("");
		NameInfoSet nisMatching = nis.findMatches(sName);
	
		return new AddressSet(vai, nisMatching);
	}
	
	public static AddressSet getAddressesWithName(VAI vai, String sLast, String sFirst)
		throws VAIException {
		NameInfoSet nis = vai.getAddressNameInfo("");
		// The two names are joined with "|" for findMatches, while getAddressWithName joins them
		// with ", ".
		NameInfoSet nisMatching = nis.findMatches(sLast + "|" + sFirst);
	
		return new AddressSet(vai, nisMatching);	
	}

	public static Address getAddressWithName(VAI vai, String sName, String sSiteName)
		throws VAIException {
		NameInfoSet nis = vai.getAddressNameInfo(sSiteName);
		// Only the first match is used; -1 from findFirstMatch makes the method return null.
		int i = nis.findFirstMatch(sName);
		if (i != -1) 
			return new Address(vai, nis.elementAt(i));
	
		return null;	
	}	

	public static Address getAddressWithName(VAI vai, String sLast, String sFirst, String sSiteName)
		throws VAIException {
		NameInfoSet nis = vai.getAddressNameInfo(sSiteName);
		// The lookup string is "Last, First", e.g. "Smith" and "Ann" give "Smith, Ann".
		int i = nis.findFirstMatch(sLast + ", " + sFirst);
		if (i != -1) 
			return new Address(vai, nis.elementAt(i));
	
		return null;	
	}	
						
	//************************ Address: Methods for creating an Address **********************

	public static Address create(VAI vai, KeyedPropertySet ps) throws VAIException {
	// Create a new Address entity with the specified properties
	// The "User Type" property will be set to "Address Book Entry"
		KeyedPropertySet psCopy = ps.copy();
		// The check runs before "User Type" is added, so that key is checked only against what the
		// caller supplied.
		psCopy.checkKeys(ssKeys);
		psCopy.putString("User Type", "Address Book Entry");
		
		return (Address)vai.createEntity(3, psCopy.getKVSet());
	}	
	
	
	//********************* Address: Methods for querying an Address ***************************
		
	public boolean isPlaceName() { return ((NameInfo.UserNameInfo)ni).getFirstName().equals(""); }
	/**
	 * For a place name the text is stored as the last name, so that is what is returned; for a
	 * person this returns null.
	 */
	public String getPlaceName() { return isPlaceName() ? ((NameInfo.UserNameInfo)ni).getLastName() : null; }
	
	/**
	 * Both name getters return null for a place name, so callers must test isPlaceName first.
	 */
	public String getFirstName() { return !isPlaceName() ? ((NameInfo.UserNameInfo)ni).getFirstName() : null; }
	public String getLastName() { return !isPlaceName() ? ((NameInfo.UserNameInfo)ni).getLastName() : null; }
	
	public static String[] getPropertyKeys() { return saKeys; }
	public static String[] getPropertyKeysForUpdate() { return saKeys; }
	
	public String toString() {
		// A person "Ann" "Smith" prints as "Ann Smith"; a place name prints as its last-name text
		// alone.
		return isPlaceName() ? getPlaceName() : getFirstName() + " " + getLastName();
	}
	
	//***************************** Properties ***********************************************
	
	static private final String saKeys[] = { 
		"Last Name",
		"First Name",
		"Alt Spoken Names",
		"Alt Spoken Names.*",
		"Ident Phrase",
		"Email Address",
		"Desk Phone",
		"Pager Phone",
		"Site" };
	
	/**
	 * Declared after saKeys so the array is already set when this static initializer runs.
	 */
	static private final StringSet ssKeys = new StringSet(saKeys);
	
	StringSet getPropertyKeySet() { return ssKeys; }
}
