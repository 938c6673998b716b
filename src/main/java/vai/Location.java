package vai;

import server.NameInfo;
import server.NameInfoSet;
import server.StringSet;

/**
* Represents a location within a site.
*/
public class Location extends Entity
{
/**
 * Keys accepted by create. A dotted entry names a key nested under the entry before it, the same
 * dot form used by PropertySet paths.
 */
private static final String[] saKeys =
	{
	"Name",
	"Spoken Name",
	"Description",
	"Site",
	"Access Points",
	"Access Points.*",
	"Neighbors",
	"Neighbors.*"
	};
/**
 * Built once from saKeys when the class loads. Location has no separate update list, so create and
 * getPropertyKeysForUpdate use this same key list.
 */
private static final StringSet ssKeys = new StringSet(saKeys);

Location(VAI vai, NameInfo ni)
{
	super(vai, ni);
}

/**
* Returns a <TT>LocationSet</TT> representing the set of all locations, regardless of site.
* @param vai a valid <TT>VAI</TT> reference.
* @return   The set of all <TT>Location</TT>s.
* @throws VAIException if VAI is not initialized.
*/
public static LocationSet getLocations(VAI vai)
	throws VAIException
{
	return getLocations(vai, "");
}

/**
* Returns a <TT>LocationSet</TT> representing the set of all locations at the given site.
* @param vai a valid <TT>VAI</TT> reference.
* @param sSiteName the name of the site.
* @return   The set of all <TT>Location</TT>s at the given site.
* @throws VAIException if VAI is not initialized; if <TT>sSiteName</TT> does not exist in the system.
*/
public static LocationSet getLocations(VAI vai, String sSiteName)
	throws VAIException
{
	// The set is wrapped via copy(), not the instance vai returns. The name-matching overload
	// below wraps its findMatches result directly.
	return new LocationSet(vai, vai.getLocationNameInfo(sSiteName).copy());
}

/**
* Returns a pointer to the <TT>Location</TT> with the given internal name.
* @param vai a valid <TT>VAI</TT> reference.
* @param sInternalName the internal name of the <TT>Location</TT> to be returned .
* @return The <TT>Location</TT> with the given internal name.
* @throws VAIException if VAI is not initialized; if <TT>sInternalName</TT> is null.
*/
public static Location getLocationWithInternalName(VAI vai, String sInternalName)
	throws VAIException
{
	// If the entity found is not a Location, this cast throws ClassCastException, not
	// VAIException.
	return (Location) getEntityWithInternalName(vai, sInternalName, 4);
}

/**
* Returns a <TT>LocationSet</TT> containing the set of all locations having the
* given name in all sites.
* @param vai a valid <TT>VAI</TT> reference.
* @param sLocationName the name of the location to search for in all sites.
* @return   The set of all <TT>Location</TT>s having the
*			given name from any site.
* @throws VAIException if VAI is not initialized; if <TT>sLocationName</TT> is null.
*/
public static LocationSet getLocationsWithName(VAI vai, String sLocationName)
	throws VAIException
{
	NameInfoSet nis = vai.getLocationNameInfo("");
	NameInfoSet nisMatching = nis.findMatches(sLocationName);
	// Always returns a new LocationSet, never null, even when nothing matches.
	return new LocationSet(vai, nisMatching);
}

/**
* Returns a <TT>Location</TT> with the given name from the given site.
* @param vai a valid <TT>VAI</TT> reference.
* @param sLocationName the name of the location to search for.
* @param sSiteName the name of the site to search.
* @return  if such a location exists, a <TT>Location</TT> with the given name from the given site,
*			<TT>null</TT> otherwise.
* @throws VAIException if VAI is not initialized; if <TT>sLocationName</TT> is <TT>null</TT>; if <TT>sSiteName</TT> is not a valid site name.
*/
public static Location getLocationWithName(VAI vai, String sLocationName, String sSiteName)
	throws VAIException
{
	NameInfoSet nis = vai.getLocationNameInfo(sSiteName);
	// Only the first match is used, even when several locations in the site share the name.
	int i = nis.findFirstMatch(sLocationName);
	// A missing location gives null here, while Site.getSiteWithName raises an error instead.
	if(i != -1)
		return new Location(vai, nis.elementAt(i));
	else
		return null;
}

/**
* Creates and returns a new <TT>Location</TT> with the supplied properties.
*/
public static Location create(VAI vai, KeyedPropertySet ps)
	throws VAIException
{
	// Keys are checked before createEntity is called.
	ps.checkKeys(ssKeys);
	return (Location) vai.createEntity(4, ps.getKVSet());
}

/**
* Returns a string representing the name of this <TT>Location</TT>.
*/
public String getName()
{
	return ni.getExtName();
}

/**
 * Returns the property keys.
 */
public static String[] getPropertyKeys()
{
	// The caller gets the static array itself, not a copy. Writing into it changes what later
	// callers of both key getters see.
	return saKeys;
}

/**
 * Returns the property keys for update.
 */
public static String[] getPropertyKeysForUpdate()
{
	return saKeys;
}

/**
* Returns a string representing this <TT>Location</TT>.
*/
public String toString()
{
	return getName();
}

/**
 * Returns property keys.
 */
StringSet getPropertyKeySet()
{
	return ssKeys;
}

} // Location
