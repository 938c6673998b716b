package vai;

import server.NameInfo;
import server.StringSet;

//********************************** Class Contact ***********************************

public class Contact extends Entity {
	
	Contact(VAI vai, NameInfo ni) {
		super(vai, ni);
	}
	
	//********************* Contact: Methods for obtaining a Contact **********************
	public static Contact getContactWithInternalName(VAI vai, String sInternalName) throws VAIException {
		// Contacts use kind code 2 here, where Address uses 1.
		return (Contact)getEntityWithInternalName(vai, sInternalName, 2);
	}
	
	//************************ Contact: Methods for creating a Contact **********************

	public static Contact create(VAI vai, KeyedPropertySet ps) throws VAIException {
	// Create a new Contact entity with the specified properties
	// The "User Type" property will be set to "Personal Contact"
		KeyedPropertySet psCopy = ps.copy();
		psCopy.checkKeys(ssKeys);
		psCopy.putString("User Type", "Personal Contact");
		// Same entity code as Address.create; only the "User Type" string set above differs.
		return (Contact)vai.createEntity(3, psCopy.getKVSet());
	}

	//********************* Contact: Methods for querying a Contact ***************************

	public String getFirstName() { return  ((NameInfo.UserNameInfo)ni).getFirstName(); }
	public String getLastName() { return ((NameInfo.UserNameInfo)ni).getLastName(); }

	public static String[] getPropertyKeys() { return saKeys; }
	/**
	 * "Owner" is accepted at creation but left out of the update keys.
	 */
	public static String[] getPropertyKeysForUpdate() { return saKeysForUpdate; }

	public String toString() {
		return getFirstName() + " " + getLastName();
	}

	//***************************** Properties ***********************************************

	static private final String saKeys[] = {
			"Last Name",
			"First Name",
			"Email Address",
			"Desk Phone",
			"Pager Phone",
			"Owner"
	};

	static private final String saKeysForUpdate[] = {
		"Last Name",
		"First Name",
		"Email Address",
		"Desk Phone",
		"Pager Phone",
	};

	static private final StringSet ssKeys = new StringSet(saKeys);
	static private final StringSet ssKeysForUpdate = new StringSet(saKeysForUpdate);
	
	/**
	 * Creation is checked against the full key set, which includes "Owner".
	 */
	StringSet getPropertyKeySet() { return ssKeys; }
	StringSet getPropertyKeySetForUpdate() { return ssKeysForUpdate; }
}
