/*
 * Keeps the server's in-memory registry of named users, address entries and the anonymous users
 * that hold unassigned badges, and carries every change on to the database, cluster, group and
 * grammar managers. load() fills several hashtables from the database, indexing users by name,
 * lower-case login, badge MAC address, lower-case extension name, phone numbers and device IP.
 * Most setters copy the user's UserInfo, edit one field and call updateUser, which wraps
 * updateUserInfo in cluster pre-update and update notices. updateUserInfo removes the old index
 * entries, swaps in the new info, re-adds the entries and writes the record inside a nested
 * database transaction. Badge login and logout move a user's badge, signal and call managers to or
 * from an anonymous user keyed by the MAC, and adjust the login count that the license check
 * reads.
 */
package server;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * User manager
 */
public class UserMan
{
	private static final Logger log = LoggerFactory.getLogger(UserMan.class);
	/**
	 * Shared by all instances; it stays null until the static init() has run, and getRingTones()
	 * returns it as is.
	 */
	private static StringSet ssRingTones;
	
	private Server s;
	private DB db;	// this is a convenience instance reference
	/**
	 * Raised in load() and assignBadgeWithinTrans and lowered in deassignBadge, so it tracks named
	 * users whose MAC address is not null; isLicenseAvailableForLogin compares it with the license
	 * count.
	 */
	private int cLogins; // number of simultaneous logins
	/**
	 * Kept as a running sum of getPhoneAccessCount over users: load() adds, updatePhoneAccess
	 * applies the old-to-new difference, and updateSystemInfo can overwrite it outright.
	 */
	private int cPhoneAccess; // number users with phone access
	private HomonymsMan hm;
	private RecentCallMan rcm;
	
	// hashtable of users indexed by badge & user name
	private Hashtable<MACAddr, User> htMACAddr;
	/**
	 * Holds every user with a non-empty name, including personal and address entries; anonymous
	 * badge users have an empty name and are never stored here.
	 */
	private Hashtable<String, User> htName;
	private Hashtable<String, User> htLogin; // NB this is lower case login names for ordinary users
	/**
	 * One extension name can map to several address entries, possibly at different sites, so the
	 * value is a set.
	 */
	private Hashtable<String, UserSet> htAddress; // NB this is lower case address names
	/**
	 * Keyed by the filtered phone number; several users can share a desk phone, and personal
	 * entries are never added.
	 */
	private Hashtable<String, UserSet> htDeskPhone;
	/**
	 * Unlike the desk and syvario tables this maps a filtered number to one user, so a second user
	 * with the same cell phone replaces the first.
	 */
	private Hashtable<String, User> htCellPhone;
	private Hashtable<String, UserSet> htSyvarioPhone;
	/**
	 * Keyed by the dynamic phone string exactly as stored, without PhoneNumber.filterPhoneNo.
	 */
	private Hashtable<String, UserSet> htDynamicPhone;
	private Hashtable<String, User> htIPAddr; // device IP -> user
	
	/**
	 * Names queued by removeUser; checkRemoveUsers removes them all and empties the set once no
	 * dialog is active.
	 */
	private StringSet ssRemove;
	
	/**
	 * Divisor of all partition arithmetic, so it must be positive; read once from the server
	 * config on each initialize().
	 */
	private int cUsersPerPartition;
	
	private int cWarningInterval;	// warning interval in seconds
	private static final int cDefaultWarningInterval = 86400; // 1 day
	private static final double dDefaultLicenseAlertThreshold = .9; /* Alert when logins reach this percentage of the number of available licenses */	
	
	/**
	 * Must run before any getRingTones() call, which would otherwise return null.
	 */
	public static void init()
	{
		ssRingTones = getInstalledRingTones();	
	}
	
	/**
	 * The recent call manager is built once here, outside initialize(), so clear() keeps the same
	 * instance.
	 */
	public UserMan(Server s)
	{
		this.s = s;
		rcm = new RecentCallMan(s, this);
		initialize();
	}
	
	/**
	 * Drops all in-memory indexes and counters; the database is untouched, and the tables stay
	 * empty until load() runs again.
	 */
	public void clear()
	{
		initialize();
	}
	
	/**
	 * Also called by clear(), so every field set here is reset to a fresh empty state and the
	 * config values are read again.
	 */
	private void initialize()
	{
		db = s.getDB(); // conveniance reference
		htMACAddr = new Hashtable<MACAddr, User>();
		htName = new Hashtable<String, User>();
		htLogin = new Hashtable<String, User>();
		htAddress = new Hashtable<String, UserSet>();
		htDeskPhone = new Hashtable<String, UserSet>();
		htCellPhone = new Hashtable<String, User>();
		htSyvarioPhone = new Hashtable<String, UserSet>();
		htDynamicPhone = new Hashtable<String, UserSet>();
		htIPAddr = new Hashtable<String, User>();
		ssRemove = new StringSet();
		
		ServerConfig sc = s.getConfig();
		cUsersPerPartition = sc.getCountUsersPerPartition();
		
		cLogins = 0;
		cPhoneAccess = 0;
		hm = new HomonymsMan(s);
		
		cWarningInterval = sc.getLoginLicenseAlertInterval(cDefaultWarningInterval);
	}

	/**
	 * Each user read from the database is indexed; ordinary users and addresses also reserve their
	 * stored serial number so later allocate() calls cannot hand it out again, while personal
	 * entries reserve none.
	 */
	public void load()
	{
		log.info("Loading users into memory");
		
		UserSet us = db.getUsers();
		int c = us.size();
		for (int i = 0; i < c; i++)
		{
			User u = us.elementAt(i);
			
			if (u.isOrdinary())
            {
				// Reserves the exact stored number in the per-site user serial manager rather than
				// allocating a new one.
				getSerialNoMan(u.getSiteName()).allocate(u.getSerialNo());
				// A stored badge means the user counts as logged in after a restart, so the
				// license count starts from the persisted state.
				if (!u.getMACAddr().isNull())
					cLogins++;
				cPhoneAccess += getPhoneAccessCount(u.getUserInfo());
				u.load();
				rcm.load(u);
            }
            
			else if (u.isAddress())
				getAddressSerialNoMan(u.getSiteName()).allocate(u.getSerialNo());
			
			// Runs for every user type; addToHash also indexes the badge MAC, so a logged-in user
			// is found by badge at once.
			addToHash(u);
			
			s.getEntityPhoneNumberMan().add(u.getName());
		}
	}

	public String createUser(UserInfo ui) 
	{
		// Empty name asks the two-argument form to generate one from the user's name fields.
		return createUser("", ui);
	}
	
	public String createUser(String sUserName, UserInfo ui)
	{
		// The whole creation, including the nested transactions opened by updateUserInfo and
		// assignBadge, commits as one unit at popTrans.
		db.pushTrans();

		if (sUserName.equals(""))
			sUserName = makeUserName(ui);
		
		// if local site is not set then set it to the user's site
		if (ui.p.sLocalSite != null && !ui.p.sLocalSite.equalsIgnoreCase(""))
		{
			log.debug("Local site for " + sUserName + " is " + ui.p.sLocalSite + " and site is " + ui.p.sSite);
		}
		else
		{
			ui.p.sLocalSite = ui.p.sSite; // set local site
			log.info("Local site is not set for user " + sUserName + "! Initializing it to site " + ui.p.sSite);
		}
		
		// A placeholder with empty info is indexed and stored first so updateUserInfo can find the
		// user by name and apply the real info as a change from an empty record, which allocates
		// the serial number and builds grammars.
		addToHash(new User(s, sUserName, new UserInfo()));
		db.addUser(sUserName, UserInfo.uiNull);
		
		// Only user type 0 joins the everyone group of its site.
		if (ui.p.iUserType == 0)
			s.getGroupMan().addToEveryone(sUserName, ui.p.sSite);
		
		
		updateUserInfo(sUserName, ui);
		
		// updateUserInfo already assigned ui.ma, so this call returns at once when the MAC already
		// matches.
		assignBadge(sUserName, ui.ma);
		
		s.getClusterMan().notifyCreate(sUserName);

		db.popTrans();

		// Registered after the transaction has been popped, as load() does for each user.
		s.getEntityPhoneNumberMan().add(sUserName);
		
		return sUserName;
	}

	/**
	 * Appends a counter until the name is free; for example, if "u-jsmith" exists it tries
	 * "u-jsmith0", then "u-jsmith1", and so on.
	 */
	private String makeUserName(UserInfo ui) 
	{
		String sRootName = makeRootName(ui);
		String sUserName = sRootName;
		
		int i = 0;
		while (getUser(sUserName) != null)
			sUserName = sRootName + i++;
		
		return sUserName;
	}

	/**
	 * Builds the prefix from the type and lower-cases first initial plus last name with spaces
	 * turned into underscores; first "Mary", last "Van Dyke", type 0 gives "u-mvan_dyke". Type 1
	 * puts the owner's name, unlowered, between "u-p-" and the name part. Any other type calls
	 * Debug.fail and returns null.
	 */
	private String makeRootName(UserInfo ui) 
	{
		switch (ui.p.iUserType)
		{
		case 0:
			return "u-" + Text.mapAccentedChars((getFirstLetter(ui.p.sFirst) + ui.p.sLast).replace(' ', '_').toLowerCase());
			
		case 1:
			return "u-p-" + Text.mapAccentedChars(ui.p.sOwner + "-" + (getFirstLetter(ui.p.sFirst) + ui.p.sLast).replace(' ', '_').toLowerCase());
			
		case 2:
			return "u-a-" + Text.mapAccentedChars((getFirstLetter(ui.p.sFirst) + ui.p.sLast).replace(' ', '_').toLowerCase());
		}

		Debug.fail();
		
		return null;
	}

	/**
	 * An empty first name adds nothing, so the root is built from the last name alone.
	 */
	private String getFirstLetter(String s) 
	{
		return (s.length() > 0) ? "" + s.charAt(0) : "" ;
	}

	/**
	 * Decided by prefix alone: "u-p-x" gives 1, "u-a-x" gives 2, and any other string, including
	 * an empty one, gives 0.
	 */
	public static int getUserType(String sUserName) 
	{
		if (sUserName.startsWith("u-p-"))
			return 1;
		else if (sUserName.startsWith("u-a-"))
			return 2;
		return 0;
	}

	public static boolean isOrdinaryName(String sUserName) 
	{
		return !isPersonalName(sUserName) && !isAddressName(sUserName);
	}

	public static boolean isPersonalName(String sUserName) 
	{
		return getUserType(sUserName) == 1;
	}

	public static boolean isAddressName(String sUserName) 
	{
		return getUserType(sUserName) == 2;
	}

    /** Remove a user asynchronously, making sure all references to the user are removed
    */	
	public void removeUser(String sUserName)
	{
		ssRemove.add(sUserName);

		s.getClusterMan().notifyDeferredRemove(sUserName);
		
		checkRemoveUsers();
	}

	/**
	 * Removes at once without waiting for active dialogs; the push/pop pair holds grammar updates
	 * until the whole loop has run.
	 */
	public void removeUsersAtSite(String sSiteName) 
	{
		StringSet ssNames = getUserNames(sSiteName);
		s.getGrammarMan().pushDeferGrammarUpdates();
		
		for (int i = 0; i < ssNames.size(); i++)
		{
			String sName = ssNames.elementAt(i);
			
			// personal entries are removed along with their owners
			if (!UserMan.isPersonalName(sName))
				removeUserImmediate(sName);
		}
		s.getGrammarMan().popDeferGrammarUpdates();
	}
	
	/** Handle no active badges
     */
	public void handleAllInactive()
	{
		checkRemoveUsers();
	}
	
	/** Check whether we have any users to remove and there is no dialog in progress
     */	
	private void checkRemoveUsers()
	{
		// The batch runs only when the reaper reports no active dialog; otherwise the names stay
		// queued until the next call here or from removeUser.
		if (ssRemove.size() > 0 && s.getReaper().getCountActive() == 0)
		{
			if (ssRemove.size() > 50)
				s.getQ().stopTimer();
			
			s.getGrammarMan().pushDeferGrammarUpdates();
			for (int i = 0; i < ssRemove.size(); i++)
				removeUserImmediate(ssRemove.elementAt(i));
			
			s.getGrammarMan().popDeferGrammarUpdates();
			// The queue is emptied only after every queued name has been removed.
			ssRemove.empty();
		}
	}
	
	/** Remove a user immediately, making sure all references to the user are removed
	 */	
	private void removeUserImmediate(String sUserName)
	{
		// Steps that read the user through getUser (presence, prompt files, personal contacts,
		// updateUserInfo) must run before the name leaves htName near the end.
		db.pushTrans();
		
		s.getClusterMan().notifyPreUpdate(sUserName);

		s.getGrammarMan().pushDeferGrammarUpdates();
			
		// A personal entry is first detached from its owner's buddy list so the owner's screening
		// no longer names it.
		if (UserMan.isPersonalName(sUserName))
			removeBuddy(getUser(sUserName).getUserInfo().p.sOwner, sUserName);
		
		s.getGroupMan().removeFromGroups(sUserName);
		
		s.getEntityPhoneNumberMan().remove(sUserName);
		
		s.getPresenceMan().removeUser(getUser(sUserName).getUserInfo().p.sSite, sUserName);

		// Other users' buddy lists, exceptions and forwarding that point at this name are cleared
		// before the user's own info goes.
		removeFromRefs(sUserName);
		
		removePromptsGreetingAndMessages(sUserName);
		
		removeVoiceprint(sUserName);

		// Recursion: each personal buddy is removed in full, and that removal in turn calls
		// removeBuddy on this owner.
		removePersonalContacts(sUserName);
		
		removeRecentCalls(sUserName);
		
		// Applying the null info frees the serial number, adjusts the phone-access count, rebuilds
		// grammars and drops the user's index entries.
		updateUserInfo(sUserName, UserInfo.uiNull);
		
		s.getEnrollmentMan().removeEnrollmentsForName(sUserName);
		s.getEnrollmentMan().removeEnrollments(sUserName, "");

		// updateUserInfo re-adds the name to htName through addToHash, so this explicit remove is
		// what finally drops the user from memory.
		htName.remove(sUserName);
		db.removeUser(sUserName);
		
		s.getGrammarMan().popDeferGrammarUpdates();
		
		s.getClusterMan().notifyRemove(sUserName);
		db.popTrans();
	}
	
	private void removeFromRefs(String sUserName)
	{		
		// Each removal updates the referring user, which changes the ref manager's sets through
		// updateRefs, hence the copy.
		RefSet rs = s.getRefMan().getRefs(sUserName).copy(); // copy() to guard against iterators changing out from under
		
		for (int i = 0; i < rs.size(); i++)
			removeFromRef(rs.elementAt(i));
	}
	
	/**
	 * getName() is the referring user and getRef() the name being removed; types 1 to 4 clear a
	 * buddy entry, a screening exception, the user's forwarding and a group's forwarding.
	 */
	private void removeFromRef(Ref r)
	{
		switch (r.getType())
		{
		case 1: removeBuddy(r.getName(), r.getRef()); break;
		case 2: removeException(r.getName(), r.getRef()); break;
		case 3: removeForwarding(r.getName()); break;
		case 4: 
			 s.getGroupMan().removeForwarding(r.getName()); 
			 break;
		default: Debug.fail(); break;
		}
	}

	/**
	 * The screening part is copied so the old UserInfo keeps its buddy list, which updateUserInfo
	 * compares against the new one for refs and grammars. An unknown owner makes this a no-op.
	 */
	public void removeBuddy(String sUserName, String sBuddy)
	{
		User u = getUser(sUserName);
		if (u == null)
			return;
		
		UserInfo uiOld = u.getUserInfo();
		UserInfo uiNew = new UserInfo(uiOld.p, uiOld.sc.copy(), uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		uiNew.sc.bsBuddies.remove(sBuddy);
		updateUser(sUserName, uiNew);
	}

	public void removeException(String sUserName, String sException)
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		UserInfo uiNew = new UserInfo(uiOld.p, uiOld.sc.copy(), uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		// The name is dropped from both the block and accept lists, whichever holds it.
		uiNew.sc.ssBlock.remove(sException);
		uiNew.sc.ssAccept.remove(sException);
		updateUser(sUserName, uiNew);
	}
	
	public void removeForwarding(String sUserName)
	{
		// A fresh ForwardingInfo replaces the current one, and updateRefs then drops the
		// forwarding references.
		setForwarding(sUserName, new UserInfo.ForwardingInfo());
	}
	
	/**
	 * Deletes the greeting, name, first-name and identification prompt files of the user.
	 */
	private void removePromptsGreetingAndMessages(String sUserName)
	{
		User u = getUser(sUserName);
		
		Util.fileDelete(u.getGreetingPromptFile());
		Util.fileDelete(u.getNamePromptFile());
		Util.fileDelete(u.getFirstNamePromptFile());
		Util.fileDelete(u.getIdentPromptFile());
	}
	
	private void removePersonalContacts(String sUserName)
	{
		BuddySet bs = getUser(sUserName).getUserInfo().sc.bsBuddies;
		for (int i = 0; i < bs.size(); i++)
			if (bs.elementAt(i).isPersonal())
				removeUserImmediate(bs.elementAt(i).getName());
	}
	
	public void removeRecentCalls(String sName)
	{
		rcm.removeRecentCalls(sName);
	}
	
	private void removeVoiceprint(String sUserName)
	{
	}

	/**
	 * The cluster sees the pre-update notice before, and the update notice after, the local change
	 * is applied.
	 */
	public void updateUser(String sUserName, UserInfo uiNew)
	{
		s.getClusterMan().notifyPreUpdate(sUserName);
		updateUserInfo(sUserName, uiNew);
		s.getClusterMan().notifyUpdate(sUserName);
	}

	/**
	 * bPreviouslyAssigned is computed before assignBadge, which changes the user's MAC; it is true
	 * only when the user held a different, non-null badge.
	 */
	public void loginUser(String sUserName, MACAddr ma, boolean bAnnounceLogoutToPrevious)
	{
		User u = getUser(sUserName);
		MACAddr maPrevious = u.getMACAddr();
		boolean bPreviouslyAssigned = !ma.equals(maPrevious) && !maPrevious.isNull();
		
		s.getClusterMan().notifyPreUpdate(sUserName);
		assignBadge(sUserName, ma);
		s.getClusterMan().notifyUpdate(sUserName);
		u.sendName();

		// Example: a user on badge A logs in on badge B; A is now held by the anonymous user
		// created when the user's old badge was released, and that badge hears the logout prompt
		// if it is connected.
		if (bPreviouslyAssigned && bAnnounceLogoutToPrevious)
			announceLogoutToPrevious(maPrevious);		
	}

	public void logoutUser(String sUserName)
	{
		s.getClusterMan().notifyPreUpdate(sUserName);
		// Passing true removes the user from auto-remove groups and writes the Logout report line.
		deassignBadge(getUser(sUserName), true);
		s.getClusterMan().notifyUpdate(sUserName);
	}
	
	public boolean isLicenseAvailableForLogin(String sFullName)
	{
		// deny the login at the license limit, and warn once logins approach the limit
		int cLicenses = s.getLicenseMan().getCountLogins();
		// A license count of zero means no limit, so every login is allowed.
		if (cLicenses != 0)
		{
			int cLogins = getCountLogins();
			if (cLogins >= cLicenses)
			{
				sendWarning(Text.format("T.WARNING - the license limit of %1 simultaneous logins has been reached. Denying login for user %2", new Integer(cLicenses), sFullName));
				return false;
			}
			
      // Example: 100 licenses and threshold 0.9 give 90; with 89 logins the next one makes 90,
      // which warns but is allowed, and with 100 logins the login is denied.
      if (cLogins + 1 >= cLicenses * s.getConfig().getLoginLicenseAlertThreshold(dDefaultLicenseAlertThreshold))
        sendWarning(Text.format("T.WARNING - the system is close to exceeding the license limit of %1 simultaneous logins", new Integer(cLicenses)));
    }
    return true;
}

	private void sendWarning(String sText)
	{
		// The "loginlicense" category and the configured interval in seconds go to the mail
		// manager with each warning.
		s.getMailMan().sendWarning(sText, "loginlicense", cWarningInterval);
	}

	public void announceLogoutToPrevious(MACAddr ma)
	{
		// The lookup does not create a user, so an unknown badge is ignored, and only a connected
		// one is prompted.
		User u = getUserWithMACAddr(ma);
		
		if (u != null && u.isConnected())
			u.getState().promptForceSpeaker("P.you_have_been_logged_out", new GoodbyeCMState(u.getCallMan()));
	}
	
	/**
	 * Several helpers write into uiNew: the serial number, the persona, the local site and the
	 * owner of each recent call.
	 */
	private void updateUserInfo(String sUserName, UserInfo uiNew) 
	{
		db.pushTrans();

		User u = getUser(sUserName);
		UserInfo ui = u.getUserInfo();
		
		// The badge is moved first so the login count and MAC index are settled before the info
		// swap.
		assignBadge(sUserName, uiNew.ma);
		// Runs before hashing and grammar updates because the partition used for address grammars
		// is derived from the serial number.
		updateSerialNo(sUserName, ui, uiNew);
		updatePhoneAccess(ui, uiNew);
		updatePersonaMapping(ui, uiNew);
		updateRecentCalls(u, ui, uiNew);
		// This may reset uiNew's local site, so it runs before the grammar comparison that looks
		// at local sites.
		updateEveryoneAndLocalSite(sUserName, ui, uiNew);
		
		// remove the hash entries for the old info before it is replaced
		removeFromHash(u);
		// Reference changes are computed from the old and new info while both are still in hand,
		// before the user holds only the new one.
		updateRefs(sUserName, ui, uiNew);
		u.setUserInfo(uiNew);
		addToHash(u);
		
		s.getNameInfoMan().update(sUserName, ui, uiNew);
		
		updateGrammars(u, ui, uiNew);
		updateDB(u);
		
		db.popTrans();
	}
	
	/**
	 * Three cases: info removed frees the number; new or same-site info keeps or reserves one; a
	 * site change frees the old number and allocates a fresh one, ignoring any requested number.
	 * Example: serial 12 at site A moving to site B frees 12 at A and takes the next free number
	 * at B.
	 */
	private void updateSerialNo(String sUserName, UserInfo uiOld, UserInfo uiNew)
	{
		if (uiNew.isNull())
			freeSerialNo(sUserName, uiOld.p.sSite, uiOld.p.iSerialNo);
		else if (uiOld.isNull() || uiOld.p.sSite.equals(uiNew.p.sSite))
			uiNew.p.iSerialNo = getSerialNo(sUserName, uiNew.p.sSite, uiOld.p.iSerialNo, uiNew.p.iSerialNo);
		else // site has been changed
		{
			freeSerialNo(sUserName, uiOld.p.sSite, uiOld.p.iSerialNo);
			uiNew.p.iSerialNo = getSerialNo(sUserName, uiNew.p.sSite, 0, 0);
		}	
	}
	
	/**
	 * Example: an ordinary user losing phone access gives 1 then 0, so the count drops by one.
	 */
	private void updatePhoneAccess(UserInfo uiOld, UserInfo uiNew)
	{
		cPhoneAccess -= getPhoneAccessCount(uiOld); 
		cPhoneAccess += getPhoneAccessCount(uiNew);
	}
	
	/**
	 * Only the new persona is looked up; a null mapping leaves it unchanged.
	 */
	private void updatePersonaMapping(UserInfo uiOld, UserInfo uiNew)
	{
		// replace the persona with its mapped persona, if there is one
		String sMappedPersona = s.getLocaleMan().getMappedPersona(uiNew.o.sGeniePersona);
		if( sMappedPersona != null )
		{
			uiNew.o.sGeniePersona = sMappedPersona;
		}
	}
	
	private void updateRecentCalls(User u, UserInfo uiOld, UserInfo uiNew)
	{
		// Each recent call in the new set is stamped with this user's name as its owner.
		RecentCallSet rcsNew = uiNew.rci.rcs;
		for (int i = 0; i < rcsNew.size(); i++)
			rcsNew.elementAt(i).sUser = u.getUserName();
	}
	
	private int getPhoneAccessCount(UserInfo ui)
	{
		// Counts 1 only for non-null ordinary info whose options grant phone access under the
		// current system info.
		return !ui.isNull() && ui.p.isOrdinary() && ui.o.isPhoneAccess(s.getSystemInfo()) ? 1 : 0;
	}
	
	/**
	 * Personal entries (type 1) have no serial number and always get 0.
	 */
	private int getSerialNo(String sUserName, String sSite, int iOldSerialNo, int iNewSerialNo)
	{
		switch (getUserType(sUserName))
		{
			case 0:	return getSerialNo(getSerialNoMan(sSite), iOldSerialNo, iNewSerialNo); 
			case 2: return getSerialNo(getAddressSerialNoMan(sSite), iOldSerialNo, iNewSerialNo);
			default: return 0;
		}
	}
	
	/**
	 * Example: old 0, new 0 allocates the next free number; old 7, new 0 or 7 keeps 7; old 7, new
	 * 9 reserves 9 and returns it.
	 */
	private int getSerialNo(SerialNoMan snm, int iOldSerialNo, int iNewSerialNo)
	{
		if (iNewSerialNo == 0 || iNewSerialNo == iOldSerialNo)
		{
			return (iOldSerialNo == 0) ? snm.allocate() : iOldSerialNo;
		}
		else
		{
			snm.allocate(iNewSerialNo);
			return iNewSerialNo;
		}	
	}
	
	/**
	 * Personal entries have nothing to free, so no case matches them.
	 */
	private void freeSerialNo(String sUserName, String sSite, int iSerialNo)
	{
		switch (getUserType(sUserName))
		{
			case 0:	getSerialNoMan(sSite).free(iSerialNo);  break;
			case 2: getAddressSerialNoMan(sSite).free(iSerialNo); break;
		}
	}

	private SerialNoMan getSerialNoMan(String sSite) 
	{
		return s.getSiteMan().getSite(sSite).getSerialNoMan();
	}

	private SerialNoMan getAddressSerialNoMan(String sSite) 
	{		
		return s.getSiteMan().getSite(sSite).getAddressSerialNoMan();
	}

	/**
	 * Personal entries take no serial number, so they never hit a capacity limit.
	 */
	public boolean checkCapacity(UserInfo ui)
	{
		if (ui.p.isOrdinary())
			return !getSerialNoMan(ui.p.sSite).isFull();
		else if (ui.p.isAddress())
			return !getAddressSerialNoMan(ui.p.sSite).isFull();
		else 
			return true;
	}

	/**
	 * Does nothing for an anonymous user or a user without a badge, so callers may pass any
	 * holder.
	 */
	private void deassignBadge(User u, boolean bRemoveFromGroups)  
	{
		MACAddr ma = u.getMACAddr();
		if (u.getUserName().equals("") || ma.isNull())
			return;
				
		// The change goes into the current UserInfo in place and is saved by updateDB without
		// passing through updateUserInfo.
		u.getUserInfo().ma = MACAddr.maNull;
		cLogins--;

		updateDB(u);
		
		if (bRemoveFromGroups)
			s.getGroupMan().removeFromAutoRemove(u.getUserName());
		
		// the badge is taken over by a new anonymous user
		User uNew = new User(s, "", ma);

		uNew.set(u.getBadgeMan(), u.getSignalMan(), u.getCallMan());
		if (uNew.isConnected())
		{
			uNew.getBadgeMan().sendLogOutSignal();
			setIPAddr(uNew);
		}
		
		u.set(new BadgeMan(u), new SignalMan(u), new UserCallMan(u));
		// Badge lookups by MAC now find the anonymous user instead of the logged-out one.
		htMACAddr.put(ma, uNew);
		s.getApplicationEventMan().notifyLogin(u, false);

		// The report line is written only for a real logout, not when the badge is released as
		// part of moving to another badge.
		if (bRemoveFromGroups)
			ReportLog.log("Logout", u.getSessionNo(), u, getCountLogins() + "," + s.getLicenseMan().getCountLogins());
	}
	
	public void assignBadge(String sUserName, MACAddr ma)
	{
		db.pushTrans();
		assignBadgeWithinTrans(sUserName, ma);
		db.popTrans();
	}
	
	/**
	 * Same MAC is a no-op, and a null MAC is a logout. Otherwise the badge's current holder is
	 * released (an anonymous holder returns at once), the user's own old badge is released, and
	 * the user takes over the managers of whatever anonymous user now holds the badge.
	 */
	private void assignBadgeWithinTrans(String sUserName, MACAddr ma)
	{
		User u = getUser(sUserName);
		if (ma.equals(u.getMACAddr()))
            return;
		
		// handle the "unassign" case
        if (ma.isNull())
		{
            deassignBadge(u, true);
			return;
		}
		
		// Creates and indexes an anonymous user if the badge has never been seen, so the managers
		// can always be taken from a holder below.
		User uOld = getUser(ma) ;

		deassignBadge(uOld, true);

		// Read before the user's old badge is released, so only a user who had no badge is
		// reported as a new login.
		boolean bNotPreviouslyAssigned = u.getMACAddr().isNull();
		
		deassignBadge(u, false);
		    
        UserInfo ui = u.getUserInfo();
        ui.ma = ma;
        cLogins++;

        updateDB(u);

        // After the deassign calls the badge is held by an anonymous user, whose live managers are
        // moved to the named user.
        User uNew = getUser(ma);
        u.set(uNew.getBadgeMan(), uNew.getSignalMan(), uNew.getCallMan());		
        setIPAddr(u);
        
        htMACAddr.put(ma, u);
        s.getApplicationEventMan().notifyLogin(u, true);
        
        if (bNotPreviouslyAssigned)
    			ReportLog.log("Login", 0, u, u.getMACAddr().toString() + "," + u.getAPMACAddr().toString() + "," + getCountLogins() + "," + s.getLicenseMan().getCountLogins());        
	}

    /**
     * Only connected users are indexed; entries are never removed here, and getUserWithIPAddr
     * prunes stale ones when it finds them.
     */
    public void setIPAddr(User u)
    {
        String sIPAddr = u.getDottedDeviceIPAddr();
        if (u.isConnected())
        {
            log.info("Adding " + sIPAddr + " to IP hash table with user " + u.getName());
            htIPAddr.put(sIPAddr, u);
        }
    }

    /**
     * A hit counts only if the user is still connected and its device still has this address;
     * otherwise the entry is removed and null is returned.
     */
    public String getUserWithIPAddr(String sIPAddr)
    {
        User u = htIPAddr.get(sIPAddr);
        
        if (u == null)
             return null;

        if (u.isConnected() && sIPAddr.equals(u.getDottedDeviceIPAddr()))
            return u.getName();

        // user is not connected or its device no longer has this address,
        // so the entry is stale
        if (!u.isConnected())
            log.info("Removing IP " + sIPAddr + " from IP hash table.  User " + u.getName() + " is no longer connected.");
        else
            log.info("Removing IP " + sIPAddr + " from IP hash table.  Connected user " + u.getName() + " now has IP " + u.getDottedDeviceIPAddr());
        htIPAddr.remove(sIPAddr);

        return null;
    }

	public void setSite(String sUserName, String sSite)
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		// Only the personal part is copied, so the old info keeps its site for the serial,
		// everyone-group and grammar updates.
		UserInfo uiNew = new UserInfo(uiOld.p.copy(), uiOld.sc, uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		uiNew.p.sSite = sSite;
				
		if (!sSite.equals(uiOld.p.sSite))
			uiNew.p.sDynamicPhone = ""; // clear dynamic phone if we change site
		
		updateUser(sUserName, uiNew);
	}
	
	/**
	 * Every user whose local site is the given site has its local site reset to its home site.
	 */
	public void clearLocalSite(String sSiteName)
	{
		int c = htName.size();
        Enumeration<User> e = getUserEnum();
        
		for (int i = 0; i < c; i++)
		{
			User u = e.nextElement();
			if (u.getLocalSiteName().equals(sSiteName))
				setLocalSite(u.getName(), u.getSiteName()/* reset to user site */);
		}
	}
	
    /**
     * Changes the info in place and saves it without updateUserInfo, so indexes, refs and grammars
     * are not touched; only changes that affect none of them fit here.
     */
    public void setOptions(User u, int iMask, boolean bSet)
    {
		s.getClusterMan().notifyPreUpdate(u.getName());
        u.setOptions(iMask, bSet);
        updateDB(u);
		s.getClusterMan().notifyUpdate(u.getName());
	}
	
	public void setBadgeSettings(User u, BadgeSettingSet bss)
	{
		s.getClusterMan().notifyPreUpdate(u.getName());
		// Merges the given settings into the stored set rather than replacing it.
		u.getUserInfo().bi.bss.merge(bss);
		updateDB(u);
		s.getClusterMan().notifyUpdate(u.getName());
	}
	
	public void removeBadgeSettings(User u, int iDeviceType)
	{
		s.getClusterMan().notifyPreUpdate(u.getName());
		u.getUserInfo().bi.bss.remove(iDeviceType);
		updateDB(u);
		s.getClusterMan().notifyUpdate(u.getName());
	}
	
	/**
	 * The new ForwardingInfo replaces the old one, and updateRefs adjusts forwarding references
	 * from the difference.
	 */
	public void setForwarding(String sUserName, UserInfo.ForwardingInfo fi)
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		UserInfo uiNew = new UserInfo(uiOld.p, uiOld.sc, uiOld.o, uiOld.ma, fi, uiOld.rci, uiOld.bi);
		updateUser(sUserName, uiNew);
	}
	
	public void setScreening(User u, boolean bBlock, boolean bOnly, boolean bExcept, boolean bBuddies, StringSet ssUserNames)
	{
		UserInfo uiOld = u.getUserInfo();
		// The screening part is copied so the old buddy list and exceptions remain for updateRefs
		// and the grammar comparison.
		UserInfo uiNew = new UserInfo(uiOld.p, uiOld.sc.copy(), uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi); 
		uiNew.sc.update(bBlock, bOnly, bExcept, bBuddies, ssUserNames);							
		updateUser(u.getUserName(), uiNew);
	}

	/**
	 * Example: current members {a, b} and requested {b, c} clear a's chat group and set c's,
	 * leaving b unchanged.
	 */
	public void updateChatGroup(StringSet ssUsers, String sChatGroup)
	{
		StringSet ssOld = s.getGroupMan().getChatRoomNames(sChatGroup);
		StringSet ssRemove = ssOld.difference(ssUsers);
		StringSet ssAdd = ssUsers.difference(ssOld);
		
		for (int i = 0; i < ssRemove.size(); i++)
			setChatGroup(ssRemove.elementAt(i), "");
		
		for (int j = 0; j < ssAdd.size(); j++)
			setChatGroup(ssAdd.elementAt(j), sChatGroup);
	}
	
	public void setChatGroup(String sUserName, String sChatGroup)
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		// The personal part is copied so removeFromHash still sees the old chat group and leaves
		// the right chat room.
		UserInfo uiNew = new UserInfo(uiOld.p.copy(), uiOld.sc, uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		uiNew.p.sChatGroup = sChatGroup;
		updateUser(sUserName, uiNew);
	}
	
	public void setDynamicPhone(String sUserName, String sDynamicPhone)
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		UserInfo uiNew = new UserInfo(uiOld.p.copy(), uiOld.sc, uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		uiNew.p.sDynamicPhone = sDynamicPhone;
		// The time is taken in milliseconds when a phone is set and reset to 0 when it is cleared.
		uiNew.p.iDynamicPhoneTime = sDynamicPhone.equals("") ? 0 : System.currentTimeMillis();
		updateUser(sUserName, uiNew);
	}
	
	public void setSyvarioPhone(String sUserName, String sSyvarioPhone)
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		UserInfo uiNew = new UserInfo(uiOld.p.copy(), uiOld.sc, uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		uiNew.p.sSyvarioPhone = sSyvarioPhone;
		updateUser(sUserName, uiNew);
	}
	
	/**
	 * Only the differences are applied: departments in the new set but not the old are joined, and
	 * those only in the old set are left.
	 */
	public void updateDepartments(String sUserName, StringSet ssNew)
	{
		db.pushTrans();
		GroupMan gm = s.getGroupMan();
		UserInfo ui = getUser(sUserName).getUserInfo();
		User u = getUser(sUserName);
		StringSet ssOld = gm.getDepartmentsWithMember(sUserName).getNames();
		StringSet ssAdd = ssNew.difference(ssOld);
		StringSet ssRemove = ssOld.difference(ssNew);
		s.getGrammarMan().pushDeferGrammarUpdates();

		for (int i = 0; i < ssRemove.size(); i++)
		{
			gm.removeMember(gm.getGroup(ssRemove.elementAt(i)), sUserName);
		}
		
		for (int i = 0; i < ssAdd.size(); i++)
		{
			gm.addMember(gm.getGroup(ssAdd.elementAt(i)), sUserName);
		}

		s.getGrammarMan().popDeferGrammarUpdates();
		db.popTrans();
	}

	public void setLocalSite(String sUserName, String sLocalSite)
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		UserInfo uiNew = new UserInfo(uiOld.p.copy(), uiOld.sc, uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		uiNew.p.sLocalSite = sLocalSite;		
		// The event manager is notified after the update, with the user fetched again so it sees
		// the new info.
		updateUser(sUserName, uiNew);

		// notify handler that user has changed local site
		s.getApplicationEventMan().notifyLocalSiteUpdate(getUser(sUserName));
	}
	
	public void setNewFeaturesAnnounced(String sUserName, boolean bNewFeaturesAnnounced)
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		UserInfo uiNew = new UserInfo(uiOld.p.copy(), uiOld.sc, uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		uiNew.p.bNewFeaturesAnnounced = bNewFeaturesAnnounced;		
		updateUser(sUserName, uiNew);
	}
	
	public void addRecordReminderCount( String sUserName )
	{
		UserInfo uiOld = getUser(sUserName).getUserInfo();
		UserInfo uiNew = new UserInfo(uiOld.p.copy(), uiOld.sc, uiOld.o, uiOld.ma, uiOld.fi, uiOld.rci, uiOld.bi);
		// The counter lives in the copied personal part, so the old value is still there for
		// updateUserInfo's comparison.
		uiNew.p.iRecordReminderCount++;
	  updateUser(sUserName, uiNew);
	}
	
	/**
	 * Runs only when both infos are non-null, the new one is ordinary and the site differs.
	 * Example: moving from site A to B takes the user out of A's everyone group, adds it to B's,
	 * and resets the local site to B.
	 */
	private void updateEveryoneAndLocalSite(String sUserName, UserInfo uiOld, UserInfo uiNew)
	{
		// update everyone and local site when a user moves
		if (!uiNew.p.sSite.equals(uiOld.p.sSite) && !uiOld.isNull() && !uiNew.isNull() && uiNew.p.isOrdinary())
		{
			db.pushTrans();
			GroupMan gm = s.getGroupMan();
			gm.removeFromEveryone(sUserName, uiOld.p.sSite);
			gm.addToEveryone(sUserName, uiNew.p.sSite);
			uiNew.p.sLocalSite = uiNew.p.sSite;
			db.popTrans();
		}
	}
	
	/**
	 * The three post methods hand the call record to the recent call manager unchanged.
	 */
	public void postRecentCall(Party pCaller, Entity eOther, Group g, int iCallType, int iPriority, int iResult)
	{
		rcm.postRecentCall(pCaller, eOther, g, iCallType, iPriority, iResult);
	}
	
	public void postBroadcastToCaller(Party pCaller, Entity eOther, Group g, int iCallType, int iPriority, int iResult)
	{
		rcm.postBroadcastToCaller(pCaller, eOther, g, iCallType, iPriority, iResult);
	}
	
	public void postBroadcastToCallee(Party pCaller, Entity eOther, Group g, int iCallType, int iPriority, int iResult)
	{
		rcm.postBroadcastToCallee(pCaller, eOther, g, iCallType, iPriority, iResult);
	}
	
	public RecentCallSet getRecentCalls(String sUserName)
	{
		// bug: this returns a shared set
		return getUser(sUserName).getUserInfo().rci.rcs;
	}
	
	public VMessageSet getVMessages(String sUserName)
	{
		// bug: this returns a shared set
		return getUser(sUserName).getUserData().vms;
	}

	public RecentCallSet getRecentCallsByTimeStamp(String sUserName, long iTimeStamp)
	{
		return rcm.getRecentCallsByTimeStamp(sUserName, iTimeStamp);
	}
	
	public VMessageSet getVMessagesByTimeStamp(String sUserName, long iTimeStamp)
	{
		User u = getUser(sUserName);
		return u.getVMessageMan().getVMessagesByTimeStamp(sUserName, iTimeStamp);
	}
	
	/**
	 * The set object replaces the stored one by reference; it is saved and also passed to the
	 * cluster.
	 */
	public void setRecentCalls(String sUserName, RecentCallSet rcs)
	{
		s.getClusterMan().notifyPreUpdate(sUserName);
		User u = getUser(sUserName);
		
		if (u == null)
			return;
		
		u.getUserInfo().rci.rcs = rcs;
		updateDB(u);
		s.getClusterMan().notifyUpdateRecentCalls(sUserName, rcs);
	}
	
	public void updateSystemInfo(SystemInfo siNew, SystemInfo siOld)
	{
		// User-name grammars are rebuilt for all users when either department option bit flips,
		// except during a restore.
		if (isDepartmentOptionsChange(siNew, siOld) && !RestoreMan.isRestoring())
		{
			GrammarMan gm = s.getGrammarMan();
			gm.pushDeferGrammarUpdates();
			gm.updateUserNames();
			gm.popDeferGrammarUpdates();
		}
		
		
		// When the system overrides phone access, the count becomes all ordinary users or zero,
		// regardless of per-user options.
		if (siNew.oi.areOverridden(UserInfo.Options.boPhoneAccess))
			cPhoneAccess = siNew.oi.hasOptions(UserInfo.Options.boPhoneAccess) ? getCountUsers() : 0;
	}
	
	/**
	 * Compares option bits 1 and 2 of the department info; any difference counts as a change.
	 */
	private boolean isDepartmentOptionsChange(SystemInfo siNew, SystemInfo siOld)
	{
		if (siNew.di.hasOptions(1L) != siOld.di.hasOptions(1L))
			return true;
		
		if (siNew.di.hasOptions(2L) != siOld.di.hasOptions(2L))
			return true;
		
		return false;
	}
	
	/**
	 * User-name grammars change with names, site or local site; buddy grammars change when the
	 * spoken or spelled buddy names differ.
	 */
	private void updateGrammars(User u, UserInfo uiOld, UserInfo uiNew)
	{
		if (isUserNamesGrammarChange(uiOld, uiNew))
		{
			s.getGrammarMan().pushDeferGrammarUpdates();
			if (!RestoreMan.isRestoring()) // skipped while restoring
	 			updateUserNamesGrammars(u, uiOld, uiNew);
			s.getGrammarMan().popDeferGrammarUpdates();
		}
		if (	!RestoreMan.isRestoring() // skipped while restoring
			&&	(	!uiNew.sc.bsBuddies.getSpokenNames(s).equals(uiOld.sc.bsBuddies.getSpokenNames(s)) 
				||	!uiNew.sc.bsBuddies.getSpelledNames(s).equals(uiOld.sc.bsBuddies.getSpelledNames(s)) ))
		{
			updateBuddyNamesGrammars(uiOld, uiNew);
		}
	}
	
	/**
	 * Example: same spoken and spelled names and same site but a new local site returns true, so
	 * grammars are rebuilt.
	 */
	private boolean isUserNamesGrammarChange(UserInfo uiOld, UserInfo uiNew)
	{
		if (!uiNew.p.getSpokenNames().equals(uiOld.p.getSpokenNames()))
			return true;
		
		if (!uiNew.p.getSpelledNames().equals(uiOld.p.getSpelledNames()))
			return true;
		
		if (	uiNew.p.sSite.equals(uiOld.p.sSite) 
			&& 	uiNew.p.sLocalSite.equals(uiOld.p.sLocalSite))
			return false;
		
		return true;
	}

	/**
	 * A new user only needs its new site's grammar. Otherwise the old site is rebuilt, plus its
	 * local site when different; a move rebuilds the new site and local site too, and a local site
	 * change at the same site rebuilds only the new local site.
	 */
	private void updateUserNamesGrammars(User u, UserInfo uiOld, UserInfo uiNew)
	{
		if (uiOld.isNull()) 
			updateUserNamesGrammar(u, uiNew);
		else
		{
			updateUserNamesGrammar(u, uiOld);
			if (uiOld.p.isOrdinary() && !uiOld.p.sLocalSite.equals(uiOld.p.sSite)) // handle local site != site
				updateLocalSiteUserNamesGrammar(uiOld);
			
			if (!uiNew.isNull())
			{
				if (!getSiteName(uiNew).equals(getSiteName(uiOld)))
				{
					updateUserNamesGrammar(u, uiNew);
					if (uiNew.p.isOrdinary() && !uiNew.p.sLocalSite.equals(uiNew.p.sSite)) // handle local site != site
						updateLocalSiteUserNamesGrammar(uiNew);
				}
				else if (!uiNew.p.sLocalSite.equals(uiOld.p.sLocalSite)) // local site has changed at the same site
					updateLocalSiteUserNamesGrammar(uiNew);
			}
		}
	}
	
	/**
	 * Ordinary users rebuild their site's grammar per department, personal entries rebuild the
	 * owner site's buddy names, and addresses rebuild only their partition.
	 */
	private void updateUserNamesGrammar(User u, UserInfo ui)
	{        
		switch (ui.p.iUserType)
		{
			case 0:
			{
				updateOrdinaryUserNamesGrammar(u, ui);
				break;
			}	
			
			case 1:	
				s.getGrammarMan().updateBuddyNames(getSiteName(ui));			
				break;

			case 2:			
				// address names are updated per partition
				s.getGrammarMan().updateAddressNames(ui.p.sSite, getPartition(ui));
				break;
			
			default:
			{
				Debug.fail();
				break;
			}
		}
	}
	
	private void updateOrdinaryUserNamesGrammar(User u, UserInfo ui)
	{
		StringSet ssNames = u.getDepartments(ui.p.sSite).getNames();
		
		// A user in no department is still placed in a grammar under the "no-dept" entry.
		if (ssNames.isEmpty())
		{
			// default to the "no-dept" value when the user has no departments
			ssNames.addMulti("no-dept");
		}
		
			s.getGrammarMan().updateUserNames(ui.p.sSite, ssNames);		
	}
	
	private void updateLocalSiteUserNamesGrammar(UserInfo ui)
	{
		// At a local site the user is always placed under "no-dept", whatever its departments at
		// the home site.
		s.getGrammarMan().updateUserNames(ui.p.sLocalSite, new StringSet("no-dept"));
	}
	
	private void updateBuddyNamesGrammars(UserInfo uiOld, UserInfo uiNew)
	{
		// A new user only needs the new site; otherwise the old site is rebuilt, and the new site
		// only if it differs.
		if (uiOld.isNull())
		    updateBuddyNamesGrammar(uiNew);
		else
		{
			updateBuddyNamesGrammar(uiOld);
			if (!uiNew.isNull() && !uiNew.p.sSite.equals(uiOld.p.sSite))
			updateBuddyNamesGrammar(uiNew);	
		}
	}
	
	private void updateBuddyNamesGrammar(UserInfo ui)
	{
		s.getGrammarMan().updateBuddyNames(ui.p.sSite);
	}
	
	private String getSiteName(UserInfo ui)
	{
		// Personal entries take their owner's site; the owner must still be indexed by name here.
		if (ui.p.isPersonal())
			ui = getUser(ui.p.sOwner).getUserInfo();
		
		return ui.p.sSite;
	}
	
	public StringSet getHomonyms(String sFirst)
	{
		return hm.getHomonyms(sFirst);
	}

	public int getPartition(User u)
	{
		return getPartition(u.getUserInfo());
	}

	public int getPartition(UserInfo ui)
	{
		return getPartition(ui.p.iSerialNo);
	}

	/**
	 * Serial numbers start at 1. Example with 100 per partition: 1 to 100 give 0 and 101 gives 1;
	 * a serial of 0 gives -1 / 100, which Java truncates to 0.
	 */
	public int getPartition(int iSerialNo)
	{
		return (iSerialNo - 1) / cUsersPerPartition;
	}

	private void updateDB(User u)
	{
		// Opens its own transaction, which nests inside any the caller already holds.
		db.pushTrans();
		db.updateUser(u.getUserName(), u.getUserInfo());
		db.popTrans();
	}

	private void updateRefs(String sUserName, UserInfo uiOld, UserInfo uiNew)
	{
		RefMan rm = s.getRefMan();
		// Ref types passed: 1 buddies, 2 screening exceptions, 3 forwarding targets, 7 chat group;
		// each call gets the old and new name sets.
		rm.updateRefs(sUserName, 1, uiOld.sc.bsBuddies.getNames(), uiNew.sc.bsBuddies.getNames());
		rm.updateRefs(sUserName, 2, uiOld.sc.getExceptions(), uiNew.sc.getExceptions());
		rm.updateRefs(sUserName, 3, getForwardingNames(uiOld), getForwardingNames(uiNew));
		rm.updateRefs(sUserName, 7, getChatGroupNames(uiOld), getChatGroupNames(uiNew));
	}

	private StringSet getForwardingNames(UserInfo ui)
	{
		StringSet ssForwarding = new StringSet();
		
		// The forwarding name counts only when iForwarding is 6; the two GC names count whenever
		// they are non-empty.
		if (ui.fi.iForwarding == 6)
			ssForwarding.addNonEmpty(ui.fi.sForwardingName);
		
		ssForwarding.addNonEmpty(ui.fi.sUserNameGC);
		ssForwarding.addNonEmpty(ui.fi.sGroupNameGC);

		return ssForwarding;
	}

	private StringSet getChatGroupNames(UserInfo ui)
	{
		return ui.p.sChatGroup.equals("") ? new StringSet() : new StringSet(ui.p.sChatGroup);
	}

	// creates and registers an anonymous user for an unknown badge
	public User getUser(MACAddr ma)
	{
		// Never returns null, unlike getUserWithMACAddr; the new anonymous user is indexed by MAC
		// only, because its name is empty.
		User u = htMACAddr.get(ma);
		
		if (u == null)
		{
			u = new User(s, "", ma);
			addToHash(u);
		}

		return u;
	}

	public User getUserWithMACAddr(MACAddr ma)
	{
		return htMACAddr.get(ma);
	}
	
	public boolean isUser(String sUserName)
	{
		return getUser(sUserName) != null;
	}
	
	public User getUser(String sUserName)
	{
		return htName.get(sUserName);
	}

	public User getUserWithLogin(String sLogin)
	{
		return htLogin.get(Text.toLowerCase(sLogin));
	}
	
	/**
	 * Exact user name is tried first, then the login name, which is looked up lower-cased.
	 */
	public User getUserWithGenericIdentifier(String sIdentifier)
	{
		User u;
		if ((u = getUser(sIdentifier)) != null)
			return u;

		return getUserWithLogin(sIdentifier);
	}

	// return any address with given ext name
	public User getAddressWithExtName(String sExtName, String sSite)
	{
		UserSet us = getAddressesWithExtName(sExtName, sSite);
		if (us.size() == 0)
			return null;
		
		return us.elementAt(0);
	}
	
	// return all addresses with given ext name
	public UserSet getAddressesWithExtName(String sExtName, String sSite)
	{
		// The extension name is lower-cased to match the keys; an empty site matches every site.
		UserSet us = htAddress.get(Text.toLowerCase(sExtName));
		UserSet usA = new UserSet();
		
		if (us != null)
			for (int i = 0; i < us.size(); i++)
				if (us.elementAt(i).getSiteName().equals(sSite) || sSite.equals(""))
					usA.addMulti(us.elementAt(i));
		
		return usA;
	}

	public User getUserWithDeskPhone(String sDeskPhone, Site sitPBX)
	{
		return getUserWithPhone(sDeskPhone, sitPBX, false, htDeskPhone);
	}
	
	public User getOrdinaryUserWithDeskPhone(String sDeskPhone, Site sitPBX)
	{
		return getUserWithPhone(sDeskPhone, sitPBX, true, htDeskPhone);
	}
	
	public UserSet getUsersWithDeskPhone(String sDeskPhone, Site sitPBX)
	{
		return getUsersWithPhone(sDeskPhone, sitPBX, false, htDeskPhone);
	}
	
	public User getUserWithSyvarioPhone(String sSyvarioPhone, Site sitPBX)
	{
		return getUserWithPhone(sSyvarioPhone, sitPBX, false, htSyvarioPhone);
	}

	public UserSet getUsersWithSyvarioPhone(String sSyvarioPhone, Site sitPBX)
	{
		return getUsersWithPhone(sSyvarioPhone, sitPBX, false, htSyvarioPhone);
	}
	
	public UserSet getUsersWithDynamicPhone(String sDynamicPhone, Site sitPBX)
	{
		return getUsersWithPhone(sDynamicPhone, sitPBX, false, htDynamicPhone);
	}
	
	/**
	 * Lookup order is getSyvarioPhone, then desk phone, then the dynamic phone manager. A
	 * desk-phone match is dropped when that user has a getSyvarioPhone number set.
	 */
	public User getUserWithSyvarioDeskOrDynamicPhone(String sPhone, Site sitPBX)
	{
		User u = getUserWithSyvarioPhone(sPhone, sitPBX);
		
		if (u == null)
		{
			u = getUserWithDeskPhone(sPhone, sitPBX);
			if (u != null && !u.getSyvarioPhone().equals(""))
				return null;
		}
		
		// The dynamic phone step asks the dynamic phone manager rather than the local dynamic
		// phone table.
		return (u != null) ? u : s.getDynamicPhoneMan().getUserWithDynamicPhone(sPhone, sitPBX);
	}
	
	public User getUserWithCellPhone(String sPhone)
	{
		String sPhoneF = PhoneNumber.filterPhoneNo(sPhone);
		if (!sPhoneF.equals(""))
			return htCellPhone.get(sPhoneF);
		
		return null;
	}
	
	/**
	 * Returns the first match in the set's order, or null when nothing matches.
	 */
	private User getUserWithPhone(String sPhone, Site sitPBX, boolean bOnlyOrdinary, Hashtable<String, UserSet> ht)
	{
		UserSet us = getUsersWithPhone(sPhone, sitPBX, bOnlyOrdinary, ht);
		return (us.size() > 0) ? us.elementAt(0) : null; 
	}
	
	/**
	 * Example: a number that filters to an empty string returns an empty set; otherwise only users
	 * whose site has the given PBX site, compared by reference, are kept.
	 */
	private UserSet getUsersWithPhone(String sPhone, Site sitPBX, boolean bOnlyOrdinary, Hashtable<String, UserSet> ht)
	{
		String sPhoneF = PhoneNumber.filterPhoneNo(sPhone);
		UserSet usSite = new UserSet();
		
		if (!sPhoneF.equals(""))
		{	
			UserSet us = ht.get(PhoneNumber.filterPhoneNo(sPhone));
			
			if (us != null)
			{
				for (int i = 0; i < us.size(); i++)
					if (!bOnlyOrdinary || us.elementAt(i).isOrdinary())
					{
						Site sit = us.elementAt(i).getSite();
						if (sit.getPBXSite() == sitPBX)
							usSite.addMulti(us.elementAt(i));
					}
			}
		}
		
		return usSite;
	}

	public StringSet getUserNames()
	{
		return getUserNames("");
	}
	
	/**
	 * An empty site name returns every named user; the loop count is taken from htName's size.
	 */
	public StringSet getUserNames(String sSiteName)
	{
		Enumeration<User> e = getUserEnum();
		int c = htName.size();
		StringSet ssNames = new StringSet();
		
		for (int i = 0; i < c; i++)
		{
			User u = e.nextElement();
			if (sSiteName.equals("") || u.getSiteName().equals(sSiteName))
				ssNames.addMulti(u.getName());
		}
		
		return ssNames;
	}

	public StringSet getUserNames(String sSite, int iPartition)
	{
		Enumeration<User> e = getUserEnum();
		int c = htName.size();
		StringSet ssNames = new StringSet();
		
		for (int i = 0; i < c; i++)
		{
			User u = e.nextElement();
			// The partition is computed from each user's serial number, so entries without serial
			// numbers fall into partition 0.
			if ((sSite.equals("") || u.getSiteName().equals(sSite)) && getPartition(u) == iPartition)
				ssNames.addMulti(u.getName());
		}
		
		return ssNames;
	}
	
	public UserSet getUsers(StringSet ssUserNames)
	{
		UserSet us = new UserSet();
		
		for (int i = 0; i < ssUserNames.size(); i++)
			us.addMulti(getUser(ssUserNames.elementAt(i)));
		
		return us;
	}
	
	public UserSet getUsers()
	{
		Enumeration<User> e = getUserEnum();
		int c = htName.size();
		UserSet us = new UserSet();
		
		for (int i = 0; i < c; i++)
			us.addMulti(e.nextElement());
		
		return us;
	}
	
	public UserSet getOrdinaryUsers()
	{
		Enumeration<User> e = getUserEnum();
		int c = htName.size();
		UserSet us = new UserSet();
		
		for (int i = 0; i < c; i++)
		{
			User u = e.nextElement();
			if (u.isOrdinary())
				us.addMulti(u);
		}
		
		return us;
	}
	
	/**
	 * Collects the members of each panic group the user can signal and of that group's immediate
	 * subgroups.
	 */
	public UserSet getPanicUsers(User u)
	{
		UserSet us = new UserSet();
		// get the panic groups this user can send panic to
		GroupSet gs = u.getPanicGroups();
		UserSet usPanic = new UserSet();
 		for (int i = 0; i < gs.size(); i++)
 		{
 			// collect the members of each panic group
 			us = gs.elementAt(i).expand();
 			for (int j = 0; j < us.size(); j++)
 				usPanic.add(us.elementAt(j));
 			
 			// and the members of its immediate subgroups
 			GroupSet gsSub = gs.elementAt(i).getImmediateSubgroups();
 			for (int k = 0; k < gsSub.size(); k++)
 			{
 				us = gsSub.elementAt(k).expand();
 				for (int l = 0; l < us.size(); l++)
 					usPanic.add(us.elementAt(l));
 			}
 		}
 		return usPanic;
	}
			
	public Enumeration<User> getAllUsersWithMAC()
	{
		return htMACAddr.elements();
	}
	
	public Enumeration<User> getUserEnum()
	{
		return htName.elements();
	}

	/**
	 * Counts the login index, which holds only ordinary users with non-null info; two login names
	 * that match once lower-cased count once.
	 */
	public int getCountUsers()
	{
		return htLogin.size();
	}

	public int getCountLogins()
	{
		return cLogins;
	}

	public int getCountAllUsers()
	{
		// Counts every named user, including personal and address entries.
		return htName.size();
	}
	
	public int getCountPhoneAccess()
	{
		return cPhoneAccess;
	}
	
	public int getCountUsers(StringSet ssSiteNames)
	{
		int c = 0;
		
		for (int i = 0; i < ssSiteNames.size(); i++)
			c += getCountUsers(ssSiteNames.elementAt(i));
		
		return c;
	}
	
	public int getCountUsers(String sSiteName)
	{
		return s.getSiteMan().getSite(sSiteName).getCountUsers();
	}

	public NameInfoSet getUserNameInfo()
	{
		NameInfoSet nis = new NameInfoSet();
		Enumeration<User> e = htName.elements();
		int c = htName.size();

		while (c-- > 0)
		{
			User u = e.nextElement();
			nis.insertSorted(new NameInfo.UserNameInfo(u.getName(), u.getUserInfo()));
		}

		return nis;
	}

	public int getCountPartitions(String sSite)
	{
		// Example with 100 per partition: a highest serial of 250 gives 1 + 249 / 100 = 3; none
		// allocated (0) still gives 1.
		return 1 + (getSerialNoMan(sSite).getMaxAllocated() - 1) / cUsersPerPartition;
	}
	
	public int getCountAddressPartitions(String sSite)
	{
		return 1 + (getAddressSerialNoMan(sSite).getMaxAllocated() - 1) / cUsersPerPartition;
	}
	
	public int getMaxCountPartitions(String sSite)
	{
		return Math.max(getCountPartitions(sSite), getCountAddressPartitions(sSite));
	}

	public int getCountNames(String sSite)
	{
		int cNames = 0;
		Enumeration<User> e = getUserEnum();
		
		while (e.hasMoreElements())
		{
			User u = e.nextElement();
			// Personal entries are left out; each counted user adds its spoken and spelled names.
			if ((sSite.equals("") || sSite.equals(u.getSiteName())) && !u.isPersonal())
				cNames += u.getSpokenNames().size() + u.getSpelledNames().size();
		}
		
		return cNames;
	}

	public BadgeStatusSet getBadgeStatusSet(StringSet ssUserNames)
	{
		BadgeStatusSet bss = new BadgeStatusSet();
		
		// An empty list means all connected named users; otherwise only listed names that exist
		// and are connected are reported.
		if (ssUserNames.isEmpty())
		{
			int c = htName.size();
			Enumeration<User> e = getUserEnum();
				
			for (int i = 0; i < c; i++)
			{
				User u = e.nextElement();
				if (u.isConnected())
					bss.addMulti(new BadgeStatus(u));
			}
		}
		else
			for (int i = 0; i < ssUserNames.size(); i++)
			{
				User u = getUser(ssUserNames.elementAt(i));
				
				if (u != null && u.isConnected())
					bss.addMulti(new BadgeStatus(u));
			}
		
		return bss;
	}
	
	BadgeStatus getBadgeStatusForMACAddr(MACAddr ma)
	{
		User u = getUserWithMACAddr(ma);
		
		// A badge with no holder yields the shared null status rather than null.
		if (u == null)
			return BadgeStatus.bsNull;
		else
			return new BadgeStatus(u);
	}

	/**
	 * The MAC is indexed for every holder, anonymous ones included; an empty name stops after
	 * that, and null info stops after the name index.
	 */
	private void addToHash(User u)
	{
		if (!u.getMACAddr().isNull())
			htMACAddr.put(u.getMACAddr(), u);
		
		if (u.getUserName().equals(""))
			return;
		
		htName.put(u.getUserName(), u);
		
		if (u.getUserInfo().isNull())
			return;
		
		if (u.isOrdinary())
			htLogin.put(Text.toLowerCase(u.getLoginName()), u);
		
		if (u.isAddress())
			addToHash(htAddress, Text.toLowerCase(u.getExtName()), u);
		
		if (!u.getDeskPhone().equals("") && !u.isPersonal()) // ignore personal buddy phone numbers
			addToHash(htDeskPhone, PhoneNumber.filterPhoneNo(u.getDeskPhone()), u);
		
		if (!u.getCellPhone().equals(""))
			htCellPhone.put(PhoneNumber.filterPhoneNo(u.getCellPhone()), u);
		
		if (!u.getSyvarioPhone().equals(""))
			addToHash(htSyvarioPhone, PhoneNumber.filterPhoneNo(u.getSyvarioPhone()), u);
	
		if (!u.getDynamicPhone().equals(""))
			addToHash(htDynamicPhone, u.getDynamicPhone(), u);
		
		if (u.getChatGroup() != null)
			s.getGroupMan().addToChatRoom(u.getUserName(), u.getChatGroup().getName());
	}

	/**
	 * Must see the same info that was present when the user was added, so the keys match;
	 * updateUserInfo calls it before swapping the info in.
	 */
	private void removeFromHash(User u)
	{
		if (!u.getMACAddr().isNull())
			htMACAddr.remove(u.getMACAddr());
		
		if (u.getUserName().equals(""))
			return;
		
		htName.remove(u.getUserName());		
		
		if (u.isOrdinary())
			htLogin.remove(Text.toLowerCase(u.getLoginName()));

		if (u.isAddress())
			removeFromHash(htAddress, Text.toLowerCase(u.getExtName()), u);
		
		if (!u.getDeskPhone().equals("") && !u.isPersonal()) // ignore personal buddy phone numbers
 			removeFromHash(htDeskPhone, PhoneNumber.filterPhoneNo(u.getDeskPhone()), u);
		
		if (!u.getCellPhone().equals(""))
			htCellPhone.remove(PhoneNumber.filterPhoneNo(u.getCellPhone()));			
		
		if (!u.getSyvarioPhone().equals(""))
			removeFromHash(htSyvarioPhone, PhoneNumber.filterPhoneNo(u.getSyvarioPhone()), u);
		
		if (!u.getDynamicPhone().equals(""))
			removeFromHash(htDynamicPhone, u.getDynamicPhone(), u);
		
		if (u.getChatGroup() != null)
			s.getGroupMan().removeFromChatRoom(u.getUserName(), u.getChatGroup().getName());
	}
	
	/**
	 * Multi-valued tables: a new key gets a one-user set and an existing key adds to its set.
	 */
	private void addToHash(Hashtable<String, UserSet> ht, String sKey, User u)
	{
		UserSet us = ht.get(sKey);
		
		if (us == null)
			ht.put(sKey, new UserSet(u));
		else
			us.addMulti(u);
	}

	private void removeFromHash(Hashtable<String, UserSet> ht, String sKey, User u)
	{
		UserSet us = ht.get(sKey);
		
		if (us != null)
		{
			us.remove(u);
			
			// An empty set is dropped so a lookup returns null only for absent keys and never an
			// empty set.
			if (us.size() == 0)
				ht.remove(sKey);
		}
	}

	private static StringSet getInstalledRingTones()
	{
		String[] saRingTones = new String[0];
		
		try
		{
			File f = new File(SystemInfo.getRingTonesDir());
			// File.list() returns null rather than throwing when the directory is missing or
			// unreadable, which the check below handles.
			saRingTones = f.list();
		}
		catch (Exception e)
		{
			Debug.fail(e);
		}
		
		if (saRingTones == null) // directory missing or unreadable
			saRingTones = new String[0];
			
		StringSet ssRingTones = new StringSet();
		
		for (int i = 0; i < saRingTones.length; i++)
			ssRingTones.add(saRingTones[i].substring(0, saRingTones[i].length() - 4) /* cut the 4 character file extension */);
		
		return ssRingTones;
	}
	
	public StringSet getRingTones()
	{
		return ssRingTones;
	}
	
	public StringSet getPersonas()
	{
		return s.getLocaleMan().getPersonas();
	}
	
	/**
	 * One entry per persona, in the order the locale manager lists them.
	 */
	public PersonaInfoSet getPersonaInfo()
	{
		PersonaInfoSet pis = new PersonaInfoSet();
		StringSet ssPersonas = getPersonas();
		
		for (int i = 0; i < ssPersonas.size(); i++)
			pis.add(getPersonaInfo(ssPersonas.elementAt(i)));
		
		return pis;
	}

	public PersonaInfo getPersonaInfo(String sPersona)
	{
		LocaleMan lm = s.getLocaleMan();
		SystemInfo si = s.getSystemInfo();
		String sLocale = lm.getPersonaLocale(sPersona);		
		String sLanguageName = lm.getLanguageName(sLocale);
		// A persona counts as secondary when its locale differs from the primary locale.
		boolean bIsSecondary = !lm.getPrimaryLocale().equals(sLocale);
		String sIntroFileName = si.getPersonaIntroductionFileName(sPersona);		
		String sEarconFileName = si.getGenieEarconFileName(sPersona);
		String sGenieFileName = si.getGenieFileName(sPersona);

		return 
			new PersonaInfo(
				sPersona, 
				sLanguageName, 
				bIsSecondary, 
				sIntroFileName, 
				sEarconFileName, 
				sGenieFileName);
	}	
}
