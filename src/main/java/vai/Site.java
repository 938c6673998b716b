package vai;

import server.NameInfo;
import server.NameInfoSet;
import server.StringSet;

/**
* Represents a site.
*/
public class Site extends Entity
{
/**
 * Readable keys. This list differs from saKeysForUpdate only by "Telephony Info.Dynamic Phone
 * Info.Last Allocated", which appears here and nowhere in the update list.
 */
private static final String[] saKeys =
	{
	"Name",
	"Spoken Name",
	"Description",
	"Cost Center",
	"Time Zone",
	"Panic Group",
	"Inhibit Panic Chime",
	"Telephony Info",
	"Telephony Info.Telephony Enabled",
	"Telephony Info.Telephony Interface Type",
	"Telephony Info.Telephony # of Lines",
	"Telephony Info.Telephony Protocol",
	"Telephony Info.Telephony ISDN Protocol",
	"Telephony Info.Telephony Framing",
	"Telephony Info.Telephony Line Code",
	"Telephony Info.Area Code",
	"Telephony Info.Local Access",
	"Telephony Info.Long Distance Access",
	"Telephony Info.System Phone Number",
	"Telephony Info.Direct Access Phone Number",
	"Telephony Info.Voice Mail Access",
	"Telephony Info.Seven Digit Dialing",
	"Telephony Info.PIN Setup",
	"Telephony Info.Default PIN",
	"Telephony Info.Telephony Extension Length",
	"Telephony Info.Access Code Info",
	"Telephony Info.Access Code Info.*",
	"Telephony Info.Access Code Info.*.Number Range",
	"Telephony Info.Access Code Info.*.Number Range.Area Code",
	"Telephony Info.Access Code Info.*.Number Range.Match Type",
	"Telephony Info.Access Code Info.*.Number Range.Starts With",
	"Telephony Info.Access Code Info.*.Number Range.From",
	"Telephony Info.Access Code Info.*.Number Range.To",
	"Telephony Info.Access Code Info.*.Access Code",
	"Telephony Info.Toll Info",
	"Telephony Info.Toll Info.*",
	"Telephony Info.Toll Info.*.Number Range",
	"Telephony Info.Toll Info.*.Number Range.Area Code",
	"Telephony Info.Toll Info.*.Number Range.Match Type",
	"Telephony Info.Toll Info.*.Number Range.Starts With",
	"Telephony Info.Toll Info.*.Number Range.From",
	"Telephony Info.Toll Info.*.Number Range.To",
	"Telephony Info.Toll Info.*.Toll Free",
	"Telephony Info.Paging Info",
	"Telephony Info.Paging Info.Pager Number Length",
	"Telephony Info.Paging Info.Outside Page Setup",
	"Telephony Info.Paging Info.Inside Page Setup",
	"Telephony Info.Paging Info.Outside Page Setup for DialIn",
	"Telephony Info.Paging Info.Inside Page Setup for DialIn",
	"Telephony Info.DID Info",
	"Telephony Info.DID Info.*",
	"Telephony Info.DID Info.*.Number Range",
	"Telephony Info.DID Info.*.Number Range.Match Type",
	"Telephony Info.DID Info.*.Number Range.Starts With",
	"Telephony Info.DID Info.*.Number Range.From",
	"Telephony Info.DID Info.*.Number Range.To",
	"Telephony Info.DID Info.*.Prefix",
	"Telephony Info.Dynamic Phone Info",
	"Telephony Info.Dynamic Phone Info.Enabled",
	"Telephony Info.Dynamic Phone Info.First",
	"Telephony Info.Dynamic Phone Info.Last",
	"Telephony Info.Dynamic Phone Info.Last Allocated",
	"Telephony Info.Dynamic Phone Info.Lifetime",
	"Telephony Info.Dynamic Phone Info.Hours",
	"Telephony Info.Shared Server Info",
	"Telephony Info.Shared Server Info.*",
	"Telephony Info.Shared Server Info.*.Site",
	"Telephony Info.Shared Server Info.*.System Phone Number",
	"Telephony Info.Shared Server Info.*.Direct Access Phone Number",
	"Telephony Info.Shared Server Info.*.First Reserved Line No",
	"Telephony Info.Shared Server Info.*.Reserved Line Count",
	"Telephony Info.Shared Server Info.*.Extension Prefix",
	"Telephony Info.Call Signaling Addr"
	};
private static final StringSet ssKeys = new StringSet(saKeys);

/**
 * Keys accepted by create. "Dynamic Phone Info.Last Allocated" is left out, so it can be read
 * through saKeys but not supplied here.
 */
private static final String[] saKeysForUpdate =
	{
	"Name",
	"Spoken Name",
	"Description",
	"Cost Center",
	"Time Zone",
	"Panic Group",
	"Inhibit Panic Chime",
	"Telephony Info",
	"Telephony Info.Telephony Enabled",
	"Telephony Info.Telephony Interface Type",
	"Telephony Info.Telephony # of Lines",
	"Telephony Info.Telephony Protocol",
	"Telephony Info.Telephony ISDN Protocol",
	"Telephony Info.Telephony Framing",
	"Telephony Info.Telephony Line Code",
	"Telephony Info.Area Code",
	"Telephony Info.Local Access",
	"Telephony Info.Long Distance Access",
	"Telephony Info.System Phone Number",
	"Telephony Info.Direct Access Phone Number",
	"Telephony Info.Voice Mail Access",
	"Telephony Info.Seven Digit Dialing",
	"Telephony Info.PIN Setup",
	"Telephony Info.Default PIN",
	"Telephony Info.Telephony Extension Length",
	"Telephony Info.Access Code Info",
	"Telephony Info.Access Code Info.*",
	"Telephony Info.Access Code Info.*.Number Range",
	"Telephony Info.Access Code Info.*.Number Range.Area Code",
	"Telephony Info.Access Code Info.*.Number Range.Match Type",
	"Telephony Info.Access Code Info.*.Number Range.Starts With",
	"Telephony Info.Access Code Info.*.Number Range.From",
	"Telephony Info.Access Code Info.*.Number Range.To",
	"Telephony Info.Access Code Info.*.Access Code",
	"Telephony Info.Toll Info",
	"Telephony Info.Toll Info.*",
	"Telephony Info.Toll Info.*.Number Range",
	"Telephony Info.Toll Info.*.Number Range.Area Code",
	"Telephony Info.Toll Info.*.Number Range.Match Type",
	"Telephony Info.Toll Info.*.Number Range.Starts With",
	"Telephony Info.Toll Info.*.Number Range.From",
	"Telephony Info.Toll Info.*.Number Range.To",
	"Telephony Info.Toll Info.*.Toll Free",
	"Telephony Info.Paging Info",
	"Telephony Info.Paging Info.Pager Number Length",
	"Telephony Info.Paging Info.Outside Page Setup",
	"Telephony Info.Paging Info.Inside Page Setup",
	"Telephony Info.Paging Info.Outside Page Setup for DialIn",
	"Telephony Info.Paging Info.Inside Page Setup for DialIn",
	"Telephony Info.DID Info",
	"Telephony Info.DID Info.*",
	"Telephony Info.DID Info.*.Number Range",
	"Telephony Info.DID Info.*.Number Range.Match Type",
	"Telephony Info.DID Info.*.Number Range.Starts With",
	"Telephony Info.DID Info.*.Number Range.From",
	"Telephony Info.DID Info.*.Number Range.To",
	"Telephony Info.DID Info.*.Prefix",
	"Telephony Info.Dynamic Phone Info",
	"Telephony Info.Dynamic Phone Info.Enabled",
	"Telephony Info.Dynamic Phone Info.First",
	"Telephony Info.Dynamic Phone Info.Last",
	"Telephony Info.Dynamic Phone Info.Lifetime",
	"Telephony Info.Dynamic Phone Info.Hours",
	"Telephony Info.Shared Server Info",
	"Telephony Info.Shared Server Info.*",
	"Telephony Info.Shared Server Info.*.Site",
	"Telephony Info.Shared Server Info.*.System Phone Number",
	"Telephony Info.Shared Server Info.*.Direct Access Phone Number",
	"Telephony Info.Shared Server Info.*.First Reserved Line No",
	"Telephony Info.Shared Server Info.*.Reserved Line Count",
	"Telephony Info.Shared Server Info.*.Extension Prefix",
	"Telephony Info.Call Signaling Addr"
	};
/**
 * Used by create and getPropertyKeySetForUpdate. ssKeys is used only by getPropertyKeySet.
 */
private static final StringSet ssKeysForUpdate = new StringSet(saKeysForUpdate);

Site(VAI vai, NameInfo ni)
{
	super(vai, ni);
}

/**
* Returns a <TT>SiteSet</TT> representing the set of all sites in the system.
* @param vai a valid <TT>VAI</TT> reference.
* @return   A <TT>SiteSet</TT> representing the
*			set of all sites in the system.
* @throws VAIException if VAI is not initialized.
*/
public static SiteSet getSites(VAI vai)
	throws VAIException
{
	// The returned set wraps copy(), not the instance from getSiteNameInfo.
	return new SiteSet(vai, vai.getSiteNameInfo().copy());
}

/**
* Returns a pointer to the <TT>Site</TT> with the given internal name.
* @param vai a valid <TT>VAI</TT> reference.
* @param sInternalName the internal name of the <TT>Site</TT> to be returned.
* @return The <TT>Site</TT> with the given internal name.
* @throws VAIException if VAI is not initialized; if <TT>sInternalName</TT> is <TT>null</TT>.
*/
public static Site getSiteWithInternalName(VAI vai, String sInternalName)
	throws VAIException
{
	// If the entity found is not a Site, the cast throws ClassCastException.
	return (Site) getEntityWithInternalName(vai, sInternalName, 5);
}


/**
* Returns a pointer to the <TT>Site</TT> with the given name.
* @param vai a valid <TT>VAI</TT> reference.
* @param sSiteName the name of the <TT>Site</TT> to be returned.
* @return the <TT>Site</TT> with the given name.
* @throws VAIException if no site with <TT>sSiteName</TT> exists;
* if VAI is not initialized; if <TT>sSiteName</TT> is <TT>null</TT>.
*/
public static Site getSiteWithName(VAI vai, String sSiteName)
	throws VAIException
{
	NameInfoSet nis = vai.getSiteNameInfo();
	// Only the first site whose name matches is used.
	int i = nis.findFirstMatch(sSiteName);
	// No match is reported with VAI.error(19). Location.getLocationWithName returns null in the
	// same case.
	if(i == -1)
		VAI.error(19);
	return new Site(vai, nis.elementAt(i));
}

/**
* Returns a new <TT>Site</TT> with the supplied properties
*/
public static Site create(VAI vai, KeyedPropertySet ps)
	throws VAIException
{
	// Checks against the update keys, not ssKeys, so a "Last Allocated" entry fails the check.
	ps.checkKeys(ssKeysForUpdate);
	return (Site) vai.createEntity(1, ps.getKVSet());
}

/**
* Moves all entities (usergroup, users, groups) that are currently contained in this
site to the site specified by <TT>sSiteName</TT>.
* @param sSiteName the name of the site that is the destination of the move.
* @throws VAIException if VAI is not initialized; if <TT>sSiteName</TT> is not a valid site name.
*/
public void moveEntitiesToSite(String sSiteName)
	throws VAIException
{
	// The source is this site's internal name, while the destination is given as a site name. Both
	// go to changeSite unchanged.
	vai.changeSite(getInternalName(), sSiteName);
}

/**
* Assigns the site for the entities in <TT>ES</TT> to <TT>sSiteName</TT>.
* @param es the set of entities to move.
* @param sSiteName the name of the site that is the destination of the move.
* @throws VAIException if VAI is not initialized; if <TT>sSiteName</TT> is not a valid site name.
*/
public void moveEntitiesToSite(EntitySet es, String sSiteName)
	throws VAIException
{
	// Only the entities in es are moved, by their internal names. Other entities at this site stay
	// where they are.
	vai.changeSiteSelected(es.getInternalNames(), sSiteName);
}

/**
* Returns the name of this <TT>Site</TT>.
* @return the name of this <TT>Site</TT>.
*/
public String getName()
{
	return ni.getExtName();
}

/**
* Returns the site that hosts the primary PBX for this site
* or, if this site has no primary PBX, this site. 
* @return the site that hosts the primary PBX for this site
* or, if this site has no primary PBX, this site.
* @throws VAIException if VAI not initialized.
*
*/
public Site getPBXSite()
	throws VAIException
{
	// vai.getPBXSite returns an internal name, so the result is resolved with
	// getSiteWithInternalName, not getSiteWithName.
	return getSiteWithInternalName(vai, vai.getPBXSite(getInternalName()));
}

/**
 * Returns the property keys.
 */
public static String[] getPropertyKeys()
{
	return saKeys;
}

/**
 * Returns the property keys for update.
 */
public static String[] getPropertyKeysForUpdate()
{
	// Returns the static array itself. Writing into it changes the list for every caller.
	return saKeysForUpdate;
}

/**
* Returns a string representing this <TT>Site</TT>.
* @return A textual representation of this <TT>Site</TT>.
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
	// Read keys. Use getPropertyKeySetForUpdate for the keys create accepts.
	return ssKeys;
}

/**
 * Returns property keys for update.
 */
StringSet getPropertyKeySetForUpdate()
{
	return ssKeysForUpdate;
}

} // Site
