package vai;

import server.BuddySet;
import server.CallCountSet;
import server.ConsoleStream;
import server.GroupInfo;
import server.NameInfo;
import server.NameInfoSet;
import server.SRTParms;
import server.SRTResult;
import server.StringSet;
import server.ThirdPartyCallInfo;
import server.UserData;
import server.UserInfo;

/**
*
* Represents a user.
*
*/
public class User extends Entity
{
/**
 * Readable keys. "Dynamic Phone" and "MAC Address" appear only here. "Password" and "Phone
 * Password" appear only in saKeysForUpdate, so they can be supplied to create but are not among
 * the readable keys.
 */
private static final String[] saKeys =
	{
	"User ID",
	"Last Name",
	"First Name",
	"Alt Spoken Names",
	"Alt Spoken Names.*",
	"Ident Phrase",
	"Email Address",
	"Desk Phone",
	"Cell Phone",
	"Home Phone",
	"Pager Phone",
	"Dynamic Phone",
	"Syvario Phone",
	"Conference Group",
	"Employee ID",
	"Cost Center",
	"PIN",
	"Site",
	"Expire Time",
	"Call Blocking",
	"Block List",
	"Block List.*",
	"Accept List",
	"Accept List.*",
	"Buddies",
	"Buddies.*",
	"Buddies.*.Name",
	"Buddies.*.Nick Name",
	"Buddies.*.VIP",
	"Buddies.*.RingTone",
	"Verbal Call Announcement",
	"Verbal Genie Greeting",
	"Tonal Genie Greeting",
	"Auto Answer",
	"Auto Who Called",
	"Out Of Range Alert",
	"Low Battery Alert",
	"Auto Logout",
	"VMessage Alert",
	"TMessage Alert",
	"Disable Alerts In DND",
	"Play Older Messages First",
	"Timestamp Played Messages",
	"Fast Call Setup",
	"VMessage Reminder",
	"TMessage Reminder",
	"DND Reminder",
	"Enable Pages",
	"Announce Through Speaker",
	"Press Button To Accept Call",
	"Announce Group Calls",
	"Block Voice Messages",
	"Ring Tone",
	"Genie Persona",
	"Forwarding",
	"Forwarding Number",
	"Forwarding Name",
	"Forwarding When",
	"MAC Address"
	};
private static final StringSet ssKeys = new StringSet(saKeys);

/**
 * Keys accepted by create. "User Type" is absent because create adds it itself after checking.
 */
private static final String[] saKeysForUpdate =
	{
	"User ID",
	"Password",
	"Phone Password",
	"Last Name",
	"First Name",
	"Alt Spoken Names",
	"Alt Spoken Names.*",
	"Ident Phrase",
	"Email Address",
	"Desk Phone",
	"Cell Phone",
	"Home Phone",
	"Pager Phone",
	"Syvario Phone",
	"Conference Group",
	"Employee ID",
	"Cost Center",
	"PIN",
	"Site",
	"Expire Time",
	"Call Blocking",
	"Block List",
	"Block List.*",
	"Accept List",
	"Accept List.*",
	"Buddies",
	"Buddies.*",
	"Buddies.*.Name",
	"Buddies.*.Nick Name",
	"Buddies.*.VIP",
	"Buddies.*.RingTone",
	"Verbal Call Announcement",
	"Verbal Genie Greeting",
	"Tonal Genie Greeting",
	"Auto Answer",
	"Auto Who Called",
	"Out Of Range Alert",
	"Low Battery Alert",
	"Auto Logout",
	"VMessage Alert",
	"TMessage Alert",
	"Disable Alerts In DND",
	"Play Older Messages First",
	"Timestamp Played Messages",
	"Fast Call Setup",
	"VMessage Reminder",
	"TMessage Reminder",
	"DND Reminder",
	"Enable Pages",
	"Announce Through Speaker",
	"Press Button To Accept Call",
	"Announce Group Calls",
	"Block Voice Messages",
	"Ring Tone",
	"Genie Persona",
	"Forwarding",
	"Forwarding Number",
	"Forwarding Name",
	"Forwarding When"
	};
private static final StringSet ssKeysForUpdate = new StringSet(saKeysForUpdate);

/**
 * Operation codes for calls and broadcasts.
 */
public static final int opCall = 0;
public static final int opUrgentCall = 1;
public static final int opBroadcast = 2;
public static final int opUrgentBroadcast = 3;

User(VAI vai, NameInfo ni)
{
	super(vai, ni);
}

/**
* Returns a view of the set of all users currently defined for the system.
* @param vai a valid <TT>VAI</TT> reference.
* @return   	A view of the user set.
* @throws VAIException if VAI is not initialized.
*/
public static UserSet getUsers(VAI vai)
	throws VAIException
{
	return getUsers(vai, "");
}


/**
* Returns a view of the set of all users of site <TT>sSiteName</TT>.
* @param vai   a valid <TT>VAI</TT> reference.
* @param sSiteName   the name of the site.
* @return A view of the users of site <TT>sSiteName</TT>.
* @throws VAIException  if VAI is not initialized; if <TT>sSiteName</TT> is <TT>null</TT>;
* if <TT>sSiteName</TT> is not a valid site name.
*/
public static UserSet getUsers(VAI vai, String sSiteName)
	throws VAIException
{
	// Uses getOrdinaryUserNameInfo, the same lookup getUsersWithName uses.
	return new UserSet(vai, vai.getOrdinaryUserNameInfo(sSiteName).copy());
}


/**
* Returns a pointer to the <TT>User</TT> with the given <TT>sInternalName</TT>.
* @param vai a valid <TT>VAI</TT> reference.
* @param sInternalName   the internal name of the <TT>User</TT>
* whose <TT>User</TT> reference is to be returned.
* @return the <TT>User</TT> with the given <TT>sInternalName</TT>.
* @throws VAIException if VAI is not initialized.
*/
public static User getUserWithInternalName(VAI vai, String sInternalName)
	throws VAIException
{
	// If the entity found is not a User, the cast throws ClassCastException.
	return (User) getEntityWithInternalName(vai, sInternalName, 0);
}

/**
* Returns a pointer to the <TT>User</TT> with the given User ID;
* returns null if this <TT>User</TT> does not exist.
* @param vai a valid <TT>VAI</TT> reference.
* @param sUserID the User ID of the <TT>User</TT> whose <TT>User</TT>
* reference is to be returned.
* @return the <TT>User</TT> with the given User ID;
*          null if this <TT>User</TT> does not exist.
* @throws VAIException  if VAI is not initialized; if <TT>sUserID</TT> is <TT>null</TT>.
*/
public static User getUserWithUserID(VAI vai, String sUserID)
	throws VAIException
{
	// Two steps: the user ID maps to UserData, then ud.sName is looked up as an internal name. An
	// unknown ID gives null, not an error.
	UserData ud = vai.getUserDataForLoginName(sUserID);
	return ud == null ? null : (User) vai.getEntityWithInternalName(ud.sName);
}

/**
* Returns a pointer to the <TT>User</TT> with the given MAC address;
* returns null if this <TT>User</TT> does not exist.
* @param vai a valid <TT>VAI</TT> reference.
* @param sMACAddr the MAC address of the <TT>User</TT> whose <TT>User</TT>
* reference is to be returned.
* @return the <TT>User</TT> with the given MAC Address; null
* if this <TT>User</TT> does not exist.
* @throws VAIException  if VAI is not initialized; if <TT>sMACAddr</TT> is <TT>null</TT>.
*/
public static User getUserWithMACAddr(VAI vai, String sMACAddr)
	throws VAIException
{
	// Same two-step lookup as getUserWithUserID, keyed by MAC address. An unknown address gives
	// null.
	UserData ud = vai.getUserDataForMACAddr(sMACAddr);
	return ud == null ? null : (User) vai.getEntityWithInternalName(ud.sName);
}

/**
* Returns a view of the <TT>UserSet</TT> containing the set of all users having the
* given name in all sites.
* @param vai a valid <TT>VAI</TT> reference.
* @param sLast   the last name of the user(s) to be returned.
* @param sFirst   the first name of the user(s) to be returned.
* @return   	A view of the user set.
* @throws VAIException  if VAI is not initialized; if <TT>sLast</TT> is <TT>null</TT>; if <TT>sFirst</TT> is
* <TT>null</TT>.
*/
public static UserSet getUsersWithName(VAI vai, String sLast, String sFirst)
	throws VAIException
{
	return getUsersWithName(vai, sLast, sFirst, "");
}


/**
* Returns a view of the set of all users with the
* given name in site <TT>sSiteName</TT>.
* @param vai   a valid <TT>VAI</TT> reference.
* @param sLast   the last name of the user(s) to be returned.
* @param sFirst   the first name of the user(s) to be returned.
* @param sSiteName   the name of the site.
* @return       A view of the user set.
* @throws VAIException  if VAI is not initialized; if <TT>sLast</TT> is <TT>null</TT>; if <TT>sFirst</TT> is
* <TT>null</TT>; if <TT>sSiteName</TT> is <TT>null</TT>.
*/
public static UserSet getUsersWithName(VAI vai, String sLast, String sFirst, String sSiteName)
	throws VAIException
{
	NameInfoSet nis = vai.getOrdinaryUserNameInfo(sSiteName);
	// Matches against a single "Last, First" string. For example, sLast "L" and sFirst "F" match
	// on "L, F".
	NameInfoSet nisMatching = nis.findMatches(sLast + ", " + sFirst);
	return new UserSet(vai, nisMatching);
}

/**
* Returns a pointer to the newly created <TT>User</TT>.
* @param vai   a valid <TT>VAI</TT> reference
* @param ps   	a <TT>KeyedPropertySet</TT> specifying values for all required keys,
*               e.g. first and last name and password.
* @return a pointer to the newly created <TT>User</TT>.
* @exception VAIException if one or more keys are incomplete or inconsistent.
*/
public static User create(VAI vai, KeyedPropertySet ps)
	throws VAIException
{
	// "User Type" is added to psCopy, never to the caller's ps.
	KeyedPropertySet psCopy = ps.copy();
	// The check runs before "User Type" is put. That key is not in ssKeysForUpdate, so the check
	// sees only the caller's keys.
	psCopy.checkKeys(ssKeysForUpdate);
	psCopy.putString("User Type", "Ordinary User");
	return (User) vai.createEntity(3, psCopy.getKVSet());
}

/**
* Returns this <TT>User</TT>'s first name.
*
* @return this <TT>User</TT>'s first name.
*/
public String getFirstName()
{
	// Assumes ni is a NameInfo.UserNameInfo. Any other NameInfo makes the cast throw
	// ClassCastException.
	return ((NameInfo.UserNameInfo) ni).getFirstName();
}

/**
* Returns this <TT>User</TT>'s last name.
*
* @return this <TT>User</TT>'s last name.
*/
public String getLastName()
{
	return ((NameInfo.UserNameInfo) ni).getLastName();
}

/**
* Returns this <TT>User</TT>'s user ID.
*
* @return this <TT>User</TT>'s user ID.
*/
public String getUserID()
{
	return ((NameInfo.UserNameInfo) ni).getLoginName();
}

/**
* Returns a <TT>GroupSet</TT> containing the set of all <TT>Group</TT>s to which this <TT>User</TT> belongs.
* @param bImmediate set to true for immediate groups, false for all groups.
* @return the set of all <TT>Group</TT>s to which this <TT>User</TT> belongs.
* @throws VAIException if VAI is not initialized.
*/
public GroupSet getContainingGroups(boolean bImmediate)
	throws VAIException
{
	// With bImmediate true, only immediate groups are returned; with false, all groups are.
	return Group.getGroups(vai, vai.getGroupsWithMember(getInternalName(), bImmediate));
}

/**
* Returns a <TT>ContactSet</TT> containing the user's contacts.
* @return the set of user's contacts.
* @throws VAIException if VAI is not initialized.
*/
public ContactSet getContacts()
	throws VAIException
{
	UserInfo ui = vai.getUserInfoForUserName(getInternalName());
	BuddySet bs = ui.sc.bsBuddies;
	NameInfoSet nis = new NameInfoSet();

	for(int i = 0; i < bs.size(); i++)
	{
		String sName = bs.elementAt(i).getName();

		// Only buddy names for which getType returns 2 go into the contact set; all other buddies
		// are skipped. An empty buddy list gives an empty ContactSet.
		if(getType(sName) == 2)
			nis.addMulti(vai.getNameInfoForEntity(sName));
	}

	return new ContactSet(vai, nis);
}

/**
* Returns the set of permissions granted to this <TT>User</TT>.
* @return the set of permissions granted to this <TT>User</TT>.
* @throws VAIException if VAI is not initialized.
*/
public String[] getPermissions()
	throws VAIException
{
	return GroupInfo.PermissionsInfo.getPermissionStrings(vai.getUserPermissions(getInternalName())).toArray();
}

/**
* Sends a text message consisting of text <TT>sText</TT> to recipients
* <TT>esTo</TT> from this <TT>User</TT>.
* Only groups are currently supported in the <TT>esTo</TT> set.
* @param esTo a set of groups to send the message to.
* @param sSubject the subject of the text message.
* @param sText the body of the message.
* @throws VAIException if VAI is not initialized; <TT>esTo</TT> is not a valid entity set;
*                             if the groups in <TT>esTo</TT> could not be expanded into
*                             a set of valid <TT>User</TT>s.
*/
public void sendTextMessage(EntitySet esTo, String sSubject, String sText)
	throws VAIException
{
	// The sender is this user's internal name. Recipients are passed as the internal names of
	// esTo.
	vai.sendTextMessage(getInternalName(), esTo.getInternalNames(), sSubject, sText);
}

/**
* Creates a <TT>ThirdPartyCallInfo</TT> object and passes it to
* <TT>setupThirdPartyCall</TT> to create a third-party call
* @param sPhoneNum the phone number of the third-party
* @param eTo the other entity of the call
* @param iOp one of opCall, opUrgentCall, opBroadcast or opUrgentBroadcast
* @throws VAIException if the call cannot be set up
*/
public void setupThirdPartyCall(String sPhoneNum, Entity eTo, int iOp)
	throws VAIException
{
	// iOp is passed through without a range check. The documented values are opCall through
	// opUrgentBroadcast, 0 to 3.
	ThirdPartyCallInfo ci = new ThirdPartyCallInfo(getInternalName(), sPhoneNum, eTo.getInternalName(), iOp);
	vai.setupThirdPartyCall(ci);
}

static UserSet getUsers(VAI vai, StringSet ssUsers)
	throws VAIException
{
	// A null set is reported with VAI.error(28). Each name is then resolved one at a time, in set
	// order.
	if(ssUsers == null)
		VAI.error(28);
	UserSet us = new UserSet(vai);
	for(int i = 0; i < ssUsers.size(); ++i)
		us.add(getUserWithInternalName(vai, ssUsers.elementAt(i)));
	return us;
}

/**
* Returns an array of <TT>BadgeStatus</TT>s representing the status of all badges on this system.
* @param vai a valid <TT>VAI</TT> reference.
* @return the status of all badges on this system.
* @throws VAIException if VAI is not initialized.
*/
public static BadgeStatus[] getBadgeStatus(VAI vai)
	throws VAIException
{
	return BadgeStatus.getBadgeStatusArray(vai, vai.getBadgeStatusSet());
}

/**
* Returns an array of <TT>BadgeStatus</TT>s representing the status of specified
* badges on this system.
* @param vai a valid <TT>VAI</TT> reference.
* @param ssUserNames the <TT>User</TT>s representing the badges.
* @return the set of <TT>BadgeStatus</TT>s corresponding to the specified
* <TT>User</TT>s.
* @throws VAIException if VAI is not initialized.
*/
public static BadgeStatus[] getBadgeStatus(VAI vai, StringSet ssUserNames)
	throws VAIException
{
	return BadgeStatus.getBadgeStatusArray(vai, vai.getBadgeStatusSet(ssUserNames));
}

/**
* Returns an array of <TT>Strings</TT> representing the cost centers for this <TT>User</TT>.
* @return the array of <TT>strings</TT> containing cost centers
* @throws VAIException if VAI is not initialized.
*/
public String[] getCostCenters()
	throws VAIException
{
	return vai.getCostCentersForUser(getInternalName()).toArray();
}

public String toString()
{
	// Gives "First Last", while getUsersWithName matches on "Last, First".
	return getFirstName() + " " + getLastName();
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
	return saKeysForUpdate;
}

/**
* Performs speech recognition (SR) on utterance specified by SRTParms
* @throws VAIException if the recognition request fails
* @see SRTParms
*/
public void recognizeUtterance(SRTParms srp)
	throws VAIException
{
	vai.recognizeUtterance(srp);
}

/**
 * Returns a set of call counts for a given site
 * @param sit site for which the call counts must be retrieved. A
 * null parameter will cause counts for all sites to be returned
 */
public static CallCountSet getCallCounts(VAI vai, Site sit)
	throws VAIException
{
	// A null site is passed on as an empty name, the same form the other lookups here use when no
	// site is given.
	String sSiteName = sit == null ? "" : sit.getInternalName();
	return vai.getCallCounts(sSiteName);
}

/**
 * Loads call counts
 * @see #getCallCounts
 */
public static void loadCallCounts(VAI vai, CallCountSet ccs)
	throws VAIException
{
	vai.loadCallCounts(ccs);
}

/**
 * Gets a licensed option for an application for this user.
 * @param sAppID the ID of the application.
 *
 */
public void getAppLicense(String sAppID)
	throws VAIException
{
	vai.getAppLicense(getInternalName(), sAppID);
}

/*
* Listener for use with recognizeUtterance.
* @see SRTParms
*/
public static class SRTResultListener
{
private Listener l;
private VAI vai;

/**
* Constructs object.
*/
public SRTResultListener(VAI vai)
{
	this.vai = vai;
	// One Listener is made per instance, and getListener always returns that same one.
	this.l = new Listener();
}

/**
 * Notifies the Listener that the SRT result has arrived.
 */
public void notifySRTResult(SRTResult r) {}

/**
 * Returns the VAI used with this listener
 */
public VAI getVAI()
{
	return vai;
}

public ConsoleStream.SRTResultListener getListener()
{
	return l;
}

/**
 * Adapts ConsoleStream.SRTResultListener to this class. It forwards each result to the enclosing
 * notifySRTResult.
 */
private class Listener extends ConsoleStream.SRTResultListener
{
	public void notifySRTResult(SRTResult r)
	{
		SRTResultListener.this.notifySRTResult(r);
	}
}

} // SRTResultListener

/**
 * Registers a listener for use with recognizeUtterance.
 * @see SRTParms
 */
public static void setSRTResultListener(SRTResultListener srl)
	throws VAIException
{
	// Registers on the VAI the listener was constructed with, not on any other connection.
	srl.getVAI().setSRTResultListener(srl.getListener());
}

/**
 * Returns property keys.
 */
StringSet getPropertyKeySet()
{
	return ssKeys;
}

/**
 * Returns property keys for update.
 */
StringSet getPropertyKeySetForUpdate()
{
	return ssKeysForUpdate;
}

} // User
