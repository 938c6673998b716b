/*
 * Gives every VAI entity its connection and the server's NameInfo. It maps an internal name to one
 * of seven kinds through server.Entity.getSubtype, and create uses that kind to build the matching
 * subclass. Lookups by internal name go through the VAI connection, and the subclasses read their
 * data from the shared ni field.
 */
package vai;

import server.NameInfo;

//********************************** Class Entity ***********************************

/**
 * Base of the VAI entities: holds the VAI connection and the server's NameInfo of one entity.
 */
public abstract class Entity {
	
	/**
	 * Kinds of entity, as server.Entity.getSubtype gives them for an internal name.
	 */
	static final int tyUser = 0;
	static final int tyAddress = 1;
	static final int tyContact = 2;
	static final int tyGroup = 3;
	static final int tyLocation = 4;
	static final int tySite = 5;
	static final int tyDevice = 6;
	
	protected Entity(VAI vai, NameInfo ni) {
		this.vai = vai;
		this.ni = ni;
	}
	
	/**
	 * Builds the entity of the kind that the internal name of ni gives; null for a name of no kind.
	 */
	static Entity create(VAI vai, NameInfo ni) {
		// The kind comes only from the internal name, so a name whose subtype is none of the seven
		// codes yields null.
		switch (getType(ni.getName())) {
		case tyUser:		return new User(vai, ni);
		case tyAddress:		return new Address(vai, ni);
		case tyContact:		return new Contact(vai, ni);
		case tyGroup:		return new Group(vai, ni);
		case tyLocation:	return new Location(vai, ni);
		case tySite:		return new Site(vai, ni);
		case tyDevice:		return new Device(vai, ni);
		default:			return null;
		}
	}
	
	/**
	 * Looks the entity up by its internal name. iType is the kind the caller expects; the caller's
	 * cast holds it to that kind.
	 */
	static Entity getEntityWithInternalName(VAI vai, String sInternalName, int iType) throws VAIException {
		// A null name is passed to VAI.error with code 24 before any lookup is made.
		if (sInternalName == null)
			VAI.error(24);
		
		return vai.getEntityWithInternalName(sInternalName);
	}
	
	/**
	 * Returns the kind (tyUser .. tyDevice) of an internal name, or -1.
	 */
	static int getType(String sInternalName) {
		return server.Entity.getSubtype(sInternalName);
	}
	
	/**
	 * The internal name is the name held in NameInfo, the same one used to choose the kind in
	 * create.
	 */
	public String getInternalName() { return ni.getName(); }
	
	protected VAI vai;
	protected NameInfo ni;
}
