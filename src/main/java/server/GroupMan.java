package server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/** Manages groups. */
public class GroupMan
{
	// constants
	private static final Logger log = LoggerFactory.getLogger(GroupMan.class);
	
	// associations

	private Server				s;
	private ServerConfig 		sc;
	private DB					db;
	private Hashtable 			htName;		// maps group names (s0001.g-bots) -> groups
	private Hashtable 			htMembers;	// maps member names (s0002.user1) -> groups
	private Hashtable 			htManaged;	// maps admin group names (s0003.g-misfits) -> groups
	private Hashtable 			htDeviceManaged;// maps device admin group names (s0004.g-processors) -> groups
	private Hashtable 			htChatRooms;// maps group names (s0005.g-bots) -> set of user names in the chat room
	private Hashtable 			htExternal;	// maps lowercase ext names -> set of groups (e.g. Delivery a -> g-delivery-1)
	private Hashtable 			htPhone;	// maps phone numbers -> groups
	private Hashtable			htDeptSites;// maps site names -> dept names -> groups
	private Hashtable			htUnitSites;// maps site names -> unit names -> groups
	private UnitIndexer         idxUnitMembers; // indexes unit template members for search
	private DeptPartitionMan 	dpm; // department membership counts and grammars
	private StringSet 			ssRemove;	// names of groups pending removal
	private int					cGroupsPerPartition;
	
	// reserved group names
	private static final String sEveryone				= "g-everyone";
	private static final String sExtEveryone			= "T.Everyone";
	private static final String sEveryoneEverywhere		= "g-everyoneeverywhere";
	private static final String sExtEveryoneEverywhere	= "T.Everyone Everywhere";
	private static final String sEE						= "00000"; // phone number marking the everyone everywhere group
	private static Group		gEE;
	
	/** Constructor. */
	public GroupMan(
		Server s)
	{
		this.s = s;
		dpm = new DeptPartitionMan(s);
		initialize();
	}

	/** Clear from memory. */
	public void clear()
	{
		// Resets all in-memory maps and re-reads the config and database from the server. The
		// department partition manager is kept.
		initialize();
	}

	/** Initialize from empty state. */
	private void initialize()
	{
		sc = s.getConfig();
		db = s.getDB();
		htName = new Hashtable();
		htExternal = new Hashtable();
		htPhone = new Hashtable();
		htMembers = new Hashtable();
		htManaged = new Hashtable();
		htDeviceManaged = new Hashtable();
		htChatRooms = new Hashtable();
		htDeptSites = new Hashtable();
		htUnitSites = new Hashtable();
		createUnitIndexer();
		ssRemove = new StringSet();
		cGroupsPerPartition = sc.getCountGroupsPerPartition();
	}
	
	/** Create unit indexer */
	private void createUnitIndexer()
	{
		// An earlier indexer is closed before it is replaced, as clear() calls this again.
		if (idxUnitMembers != null)
			idxUnitMembers.close();
		idxUnitMembers = new UnitIndexer(this, true, s.getConfig().isEnableIndexCommit());
	}
	
	/** Load from database. */
	public void load()
	{
		log.info("Loading groups into memory");
		// Two passes: every group is placed in the hashes before any unit is indexed, so indexing
		// can look up other groups.
		GroupSet gs = db.getGroups();
		
		// load base groups
		for (int i = 0; i < gs.size(); i++)
			loadGroup(gs.elementAt(i));
		
		// then deps
		for (int i = 0; i < gs.size(); i++)
			loadGroupDependencies(gs.elementAt(i));
		
		log.info("Indexed Unit Members [NumDocs="+idxUnitMembers.getTotalDocs()+"]");
	}
	
	/** Load a group from internal representation. */
	private void loadGroup(Group g)
	{
		addToNameHash(g);
		addToExternalHash(g);
		addToMemberHash(g);
		addToManagedHash(g);
		addToDeviceManagedHash(g);
		addToPhoneHash(g);
		addToChatRooms(g);
		addToDeptHash(g);
		addToUnitHash(g);
		checkEE(g);
		// Marks the stored serial number as taken so that later allocations at that site skip it.
		getSerialNoMan(g.getSiteName()).allocate(g.getSerialNo());
		s.getEntityPhoneNumberMan().add(g.getName());
		
		g.load();
	}

	/** Load dependencies for a given group. */
	private void loadGroupDependencies(Group g)
	{
		if (g.isUnit())
			addToUnitIndex(g);
		
	}

	/** Check for group everyone everywhere and make it available. */
	private void checkEE(Group g)
	{
		// The everyone everywhere group is recognised by its phone number, not by its name. gEE is
		// static, so the last matching group loaded or updated wins across all instances.
		if (g.getGroupInfo().p.sPhone.equals(sEE))
			gEE = g;
	}
	
	/** Return group name for Everyone group. */
	static public String getEveryone()
	{
		return sEveryone;
	}

	/** Return external name for Everyone group. */
	static public String getExtNameEveryone()
	{
		return Text.get(sExtEveryone);
	}
	
	/** Return group name for Everyone group of another site. */
	static public String getEveryone(String sSite)
	{
		// The global site's Everyone group has the bare name; every other site gets "g-everyone-"
		// plus the site name.
		if (sSite.equals(SiteMan.getGlobal()))
			return getEveryone();
		else
			return sEveryone + "-" + sSite;
	}
	
	/** Return Everyone group for given site. */
	public Group getEveryoneGroup(String sSite)
	{
		return getGroup(getEveryone(sSite));
	}
	
	/** Return group name for global everyone everywhere group. */
	static public String getEveryoneEverywhere()
	{
		return sEveryoneEverywhere;
	}

	/** Return external name for global everyone everywhere group. */
	static public String getExtNameEveryoneEverywhere()
	{
		return Text.get(sExtEveryoneEverywhere);
	}

	/** Return global everyone everywhere group. */
	public Group getEveryoneEverywhereGroup()
	{
		return getGroup(getEveryoneEverywhere());
	}
	
	/** Return group whose intrinsic phone is sEE. */
	public static Group getEE()
	{
		return gEE;
	}
	
	/** Create the everyone group for a given site. */
	public void createEveryone(String sSite)
	{
		db.pushTrans();
		String sName = getEveryone(sSite);
		
		GroupInfo.Profile p = new GroupInfo.Profile(
			0, 
			0, 
			getExtNameEveryone(), 
			Text.get("T.everybody"), 
			Text.get("T.everyone"), 
			Text.get("T.users"), 
			"",
			"",
			"",
			"",
			"",
			0,
			false,
			false,
			false,
			false,
			sSite,
			false,
			"");
		GroupInfo.PermissionsInfo pi;
		
		// The global site must be created first. Its branch also creates the everyone everywhere
		// group, and other sites copy their permissions from the global Everyone group, which must
		// already exist.
		if (sSite.equals(SiteMan.getGlobal()))
		{
			createEveryoneEverywhere();
			pi = new GroupInfo.PermissionsInfo(
				s.getConfig().getDefaultPermissions(),
				0L,
				"",
				"", "");
		}
		else
			pi = getEveryoneGroup(SiteMan.getGlobal()).getGroupInfo().pi.copy();
		
		createGroup(sName, new GroupInfo(
			p, 
			new GroupInfo.MemberSet(), 
			new GroupInfo.ForwardingInfo(), 
			pi));
		
		// Every site's Everyone group becomes a member of the single everyone everywhere group.
		addMember(getEveryoneEverywhereGroup(), getGroup(sName));
		db.popTrans();
	}
	
	/** Create the global everyone everywhere group. */
	private void createEveryoneEverywhere()
	{
		GroupInfo.Profile p = new GroupInfo.Profile(
			0, 
			0, 
			getExtNameEveryoneEverywhere(), 
			"", 
			Text.get("T.everyone everywhere"), 
			Text.get("T.users everywhere"), 
			"",
			"",
			"",
			"",
			"",
			0,
			false,
			false,
			false,
			false,
			"s-global",
			false,
			"");
		GroupInfo.PermissionsInfo pi = new GroupInfo.PermissionsInfo();
		
		createGroup(getEveryoneEverywhere(), new GroupInfo(
			p, 
			new GroupInfo.MemberSet(), 
			new GroupInfo.ForwardingInfo(), 
			pi));
	}
	
	/** Create a group with internal name from external name. */
	public String createGroup(
		GroupInfo gi)
	{
		return createGroup("", gi);
	}

	/** Create a named group. */
	public String createGroup(
		String sGroupName,
		GroupInfo gi)
	{
		db.pushTrans();
		if (sGroupName.equals(""))
			sGroupName = makeGroupName(gi);
		// The group starts with an empty placeholder info and is put in the name hash first.
		// updateGroupInfo looks it up by name and diffs the real info against that placeholder,
		// which gives it its serial number, hash entries and grammar updates.
		Group g = new Group(
			s, 
			sGroupName,
			new GroupInfo());
		addToNameHash(g);
		addToExternalHash(g);

		// The database row is written empty first and then filled by updateGroupInfo, mirroring
		// the in-memory placeholder.
		db.addGroup(sGroupName, GroupInfo.giNull);
		updateGroupInfo(sGroupName, gi);
		// Everyone groups are not announced to the cluster as created.
		if (!isEveryoneGroupName(sGroupName))
			s.getClusterMan().notifyCreate(sGroupName);
		db.popTrans();
		s.getEntityPhoneNumberMan().add(sGroupName);
		
		return sGroupName;
	}
	
	/** Make a group name from external name. */
	private String makeGroupName(
		GroupInfo gi)
	{
		String sRoot = gi.p.sExtName;
		if (!gi.p.sOwner.equals(""))
			sRoot = sRoot + "-" + gi.p.sOwner;
		// Example: external name "Delivery A" with no owner becomes "g-delivery_a". With owner
		// "bob" it becomes "g-delivery_a-bob".
		sRoot = Text.mapAccentedChars("g-" + sRoot.replace(' ', '_').toLowerCase());
		
		// make sure name doesn't conflict with reserved everyone group names
		String sGroupName = sRoot;
		if (isEveryoneGroupName(sGroupName))
			sGroupName = sRoot = "g-x" + sGroupName.substring(2);
		
		// append a counter until the name is free
		int i = 0;
		// The counter is appended to the root, not to the previous try: "g-delivery_a", then
		// "g-delivery_a0", then "g-delivery_a1".
		while (getGroup(sGroupName) != null)
			sGroupName = sRoot + i++;
		return sGroupName;
	}
	
	/** Remove a group. This is deferred until nothing is active. */
	public void removeGroup(
		String sGroupName)
	{
		// Queued rather than removed at once. checkRemoveGroups removes nothing while the reaper
		// reports active entries, and handleAllInactive tries again later.
		ssRemove.add(sGroupName);
		s.getClusterMan().notifyDeferredRemove(sGroupName);
		checkRemoveGroups();
	}
	
	/** Remove all groups at given site immediately. */
	public void removeGroupsAtSite(
		String sSiteName)
	{
		StringSet ssNames = getGroupNames(sSiteName);
		// Removes without the active check that removeGroup applies. Grammar updates are held
		// until all groups at the site are gone, so grammars are rebuilt once.
		GrammarMan gm = s.getGrammarMan();
		gm.pushDeferGrammarUpdates();
		for (int i = 0; i < ssNames.size(); i++)
			removeGroupImmediate(ssNames.elementAt(i));
		gm.popDeferGrammarUpdates();
	}

	/** Handle all users now inactive. */
	public void handleAllInactive()
	{
		checkRemoveGroups();
	}
	
	/** Return total department members. */
	public int getCountDeptMembers(
		StringSet ssGroupNames)
	{
		int c = 0;
		for (int i = 0; i < ssGroupNames.size(); i++)
			c += getCountDeptMembers(ssGroupNames.elementAt(i));
		return c;
	}
	
	/**
	 * Return total department members for a given group.
	 * This number may include duplicates as the same user may be a member of two depts.
	 */
	public int getCountDeptMembers(
		String sGroupName)
	{
		return getCountDeptMembers(getGroup(sGroupName));
	}
	
	public int getCountDeptMembers(
		Group g)
	{
		// Groups that are not departments count as zero.
		return g.isDepartment() ? 
			dpm.getCountDeptMembers(g.getName(), g.getSiteName()) :
			0;
	}
	
	/** Return total department members for given dept & site. */
	public int getCountDeptMembers(
		String sDept,
		String sSite)
	{// optimized using DeptPartitionMan
		return dpm.getCountDeptMembers(sDept, sSite);
	}
	
	/** Return total department members for given site. */
	public int getCountDeptMembersForSite(
		String sSite)
	{// optimized using DeptPartitionMan
		return dpm.getCountDeptMembers(sSite);
	}
	
	/** Return total non-dept members for given site. */
	public int getCountNoDeptMembersForSite(
		String sSite)
	{
		return dpm.getCountNoDeptMembers(sSite);
	}
	
	/** Return total of users (department plus non-department) for given sites. */
	public int getCountDeptAndNoDeptMembersForSites(
		StringSet ssSites)
	{// optimized using DeptPartitionMan
		int c = 0;
		for (int i = 0; i < ssSites.size(); i++)
			c += dpm.getCountDeptAndNoDeptMembers(ssSites.elementAt(i));
		return c;
	}

	/** Return total of users (department plus non-department) for given site. */
	public int getCountDeptAndNoDeptMembersForSite(
		String sSite)
	{// optimized using DeptPartitionMan
		return dpm.getCountDeptAndNoDeptMembers(sSite);
	}

	/**
	 * Return total of users (department plus non-department) for given site for given partition.
	 */
	public int getCountDeptAndNoDeptMembersForPartition(
		String sSite,
		int iPartition)
	{// optimized using DeptPartitionMan
		return dpm.getCountDeptAndNoDeptMembers(sSite, iPartition);
	}

	/** Return number of user partitions. */
	public int getCountUserPartitions(String sSite)
	{
		return dpm.getCountPartitions(sSite);
	}
		
	/** Return set of users in given dept at given site. */
	public UserSet getDeptMembers(
		String sDept,
		String sSite)
	{// optimize using DeptPartitionMan
		return dpm.getDeptMembers(sDept, sSite);
	}

	/** Write dept grammars for given site. */
	public void writeDeptGrammars(
		StringSet ssDeptNames,
		String sSite)
	{
		// An empty set of department names writes nothing.
		if (ssDeptNames.size() > 0)
			dpm.writeDeptGrammars(ssDeptNames, sSite);
		else
			log.debug("Skipping writing of department grammars" 
					  + " for site '{}' since no departments have been specified.", 
					  sSite);
	}

	/** Delete dept grammars for given site. */
	public void deleteDeptGrammars(
		String sSite)
	{
		dpm.deleteDeptGrammars(sSite);
	}

	/** Return server partition number for a department name. */
	public int getDeptPartition(
		String sDept,
		String sSite)
	{
		return dpm.getPartition(sDept, sSite);
	}

	/** Check whether groups at current site can be removed. */
	private void checkRemoveGroups()
	{
		// validate remove groups
		int i = ssRemove.size();
		// Drops queued names that no longer exist. Walking from the end keeps the indices not yet
		// visited valid as entries are removed.
		while (i-- > 0)
			if (getGroup(ssRemove.elementAt(i)) == null)
				ssRemove.remove(i);
		
		// if not removing anything, do nothing
		if (ssRemove.size() == 0)
			return;
		
		// if anything active, do nothing
		if (s.getReaper().getCountActive() > 0)
			return;
		
		// defer grammar updates and notifications
		db.pushTrans();
		GrammarMan gm = s.getGrammarMan();
		gm.pushDeferGrammarUpdates();
		
		// remove next batch of same site
		String sSite = getGroup(ssRemove.elementAt(0)).getSiteName();
		// Only groups of the same site as the first queued name are removed in one pass. The
		// remaining sites are handled by the event posted below, one site per dispatch.
		int j = ssRemove.size();
		while (j-- > 0)
			if (getGroup(ssRemove.elementAt(j)).getSiteName().equals(sSite))
			{
				removeGroupImmediate(ssRemove.elementAt(j));
				ssRemove.remove(j);
			}
		
		// schedule next attempt
		if (ssRemove.size() > 0)
		{
			// Retries on the event queue rather than recursing, so each site's batch commits
			// before the next starts. The retry again waits until nothing is active.
			class CheckRemove extends Q.Event {public void dispatch() {checkRemoveGroups();}};
			s.post(new CheckRemove());
		}
		
		// allow notifications and grammar updates
		gm.popDeferGrammarUpdates();
		db.popTrans();
	}
	
	/** Remove a group immediate. */
	private void removeGroupImmediate(
		String sGroupName)
	{
		db.pushTrans();
		s.getClusterMan().notifyPreUpdate(sGroupName);
		removeFromGroups(sGroupName);
		removeFromRefs(sGroupName);
		// Must run before the group leaves the name hash, since it looks the group up by name to
		// find the prompt files.
		removePrompts(sGroupName);
		s.getUserMan().removeRecentCalls(sGroupName);
		updateGroupInfo(sGroupName, GroupInfo.giNull);
		s.getEnrollmentMan().removeEnrollmentsForName(sGroupName);
		db.removeGroup(sGroupName);
		// updateGroupInfo with giNull re-adds the group to the name hash, so it is removed here,
		// after that call. Every earlier step still finds the group by name.
		removeFromNameHash(getGroup(sGroupName));
		htChatRooms.remove(sGroupName);
		s.getClusterMan().notifyRemove(sGroupName);
		db.popTrans();
		s.getEntityPhoneNumberMan().remove(sGroupName);
	}
	
	/** Remove group name from all other group refs. */
	private void removeFromRefs(
		String sGroupName)
	{
		RefSet rs = s.getRefMan().getRefs(sGroupName);
		for (int i = rs.size(); i-- > 0;)
			removeFromRef(rs.elementAt(i));
	}
	
	/** Remove a ref in another group to a group that is being removed. */
	private void removeFromRef(
		Ref r)
	{
		switch (r.getType())
		{
		// Dispatches on the ref type recorded against the removed group. Types 4, 5, 6 and 11 are
		// cleared in this class, the others through the owning manager. Any other code reaches
		// Debug.fail.
		case 1:
			s.getUserMan().removeBuddy(r.getName(), r.getRef());
			break;
		case 2:
			s.getUserMan().removeException(r.getName(), r.getRef());
			break;
		case 3:
			s.getUserMan().removeForwarding(r.getName());
			break;
		case 4:
			removeForwarding(r.getName());
			break;
		case 5:
			removeManagerGroup(r.getName());
			break;
		case 6:
			removeMemberDomainGroup(r.getName());
			break;
		case 7:
			s.getUserMan().setChatGroup(r.getName(), "");
			break;
		case 8:
			s.getSiteMan().setPanicGroup(r.getName(), "");
			break;
		case 10:
			s.getDeviceMan().setOwnerGroup(r.getName(), "");
			break;
		case 11:
			removeDeviceManagerGroup(r.getName());
			break;
		default:
			Debug.fail();
			break;
		}
	}
	
	/** Remove prompts. */
	private void removePrompts(
		String sGroupName)
	{
		Group g = getGroup(sGroupName);
		Util.fileDelete(g.getNamePromptFile(0));
		Util.fileDelete(g.getNamePromptFile(1));
		Util.fileDelete(g.getNamePromptFile(2));
		Util.fileDelete(g.getNamePromptFile(3));
	}
	
	/** Update a group. */
	public void updateGroup(
		String sGroupName,
		GroupInfo giNew)
	{
		s.getClusterMan().notifyPreUpdate(sGroupName);
		updateGroupInfo(sGroupName, giNew);
		s.getClusterMan().notifyUpdate(sGroupName);
	}
	
	/** Update a group without server notifications. */
	private void updateGroupInfo(
		String sGroupName,
		GroupInfo giNew)
	{
		// Rebuilds every index for a group around one info swap without cluster notifications.
		// Each hash is keyed by values taken from the group's current info, so all removals must
		// run while the old info is still installed and all re-adds after the new info is set.
		// Otherwise stale keys stay behind or new keys are never indexed.
		db.pushTrans();
		Group g = getGroup(sGroupName);
		GroupInfo gi = g.getGroupInfo();
		// Computed before anything changes, because after the swap the group's info and giNew are
		// the same object.
		boolean bSameMembers = gi.msMembers.isEqual(giNew.msMembers);
		// Runs before the hashes are touched and may rewrite giNew.p.iSerialNo, which the
		// partition used by the grammar updates below is derived from.
		updateSerialNo(gi, giNew);
		// These removals depend on isDepartment, isUnit, the phone number and the manager names of
		// the old info, so they must stay ahead of setGroupInfo.
		removeFromNameHash(g);
		removeFromExternalHash(g);
		removeFromManagedHash(g);
		removeFromDeviceManagedHash(g);
		removeFromPhoneHash(g);
		removeFromDeptHash(g);
		removeFromUnitHash(g);
		updateRefs(sGroupName, gi, giNew);
		updateDeptCallInfo(g, gi, giNew);
		// When membership differs, the member hash and presence are updated from the difference
		// between old and new members. Otherwise only the info object is replaced.
		if (!bSameMembers)
			updateMemberHashAndGroupInfo(g, giNew);
		else
			// membership unchanged: just replace the group info
			g.setGroupInfo(giNew);
		addToDeptHash(g);
		addToUnitHash(g);
		
		//force a re-index of any unit members
		updateTemplateMemberHash(g, gi, giNew);

		addToPhoneHash(g);
		addToManagedHash(g);
		addToDeviceManagedHash(g);
		addToNameHash(g);
		addToExternalHash(g);
		checkEE(g);
		s.getNameInfoMan().update(sGroupName, gi, giNew);
		updateGrammars(g, gi, giNew, bSameMembers);
		// An unchanged member list only needs the info row rewritten; a changed one goes through
		// the full group update.
		if (bSameMembers)
			db.updateGroupInfo(sGroupName, giNew);
		else
			db.updateGroup(sGroupName, giNew);
		db.popTrans();
	}
	
	/** Update serial no. or allocate. */
	private void updateSerialNo(
		GroupInfo giOld,
		GroupInfo giNew)
	{
		if (giNew.isNull())
		{// removing
			freeSerialNo(giOld.p.sSite, giOld.p.iSerialNo);
		}
		else if (!giOld.isNull() && !giOld.p.sSite.equals(giNew.p.sSite))
		{// changing site
			freeSerialNo(giOld.p.sSite, giOld.p.iSerialNo);
			// A site move always draws a fresh number from the new site's allocator and ignores
			// any serial number requested in giNew.
			giNew.p.iSerialNo = getSerialNo(giNew.p.sSite, 0, 0);
		}
		else
		{// adding or not changing site
			// Without a site change, the requested serial number in giNew is honoured if it
			// differs from the old one, else the old one is kept or a new one allocated.
			giNew.p.iSerialNo = getSerialNo(giNew.p.sSite, giOld.p.iSerialNo, giNew.p.iSerialNo);
		}
	}
	
	/** Return a serial No. */
	private int getSerialNo(
		String sSite,
		int iOldSerialNo,
		int iNewSerialNo)
	{
		SerialNoMan snm = getSerialNoMan(sSite);
		
		// Worked cases: old 5 and new 0 keeps 5; old 0 and new 0 allocates the next free number;
		// old 5 and new 9 allocates and returns 9.
		if (iNewSerialNo != 0 && iNewSerialNo != iOldSerialNo) 
		{// allocate requested serial no
			snm.allocate(iNewSerialNo);
			return iNewSerialNo;
		}
		else if (iOldSerialNo == 0)
			// allocate new
			return snm.allocate();
		else
			// keep old
			return iOldSerialNo;
	}
	
	/** Free a serial No. */
	private void freeSerialNo(
		String sSite,
		int iSerialNo)
	{
		getSerialNoMan(sSite).free(iSerialNo);
	}
	
	/** Return serial no man for given site (by name). */
	private SerialNoMan getSerialNoMan(
		String sSite)
	{
		return s.getSiteMan().getSite(sSite).getGroupSerialNoMan();
	}
	
	/** Return whether more groups on the specified site can be accomodated. */
	public boolean checkCapacity(GroupInfo gi)
	{
		return !getSerialNoMan(gi.p.sSite).isFull();
	}

	/** Update grammars after a update to a group. */
	private void updateGrammars(
		Group g, 
		GroupInfo giOld, 
		GroupInfo giNew,
		boolean bSameMembers)
	{
		// No grammar work is done while a restore is in progress.
		if (RestoreMan.isRestoring())
			return;
		GrammarMan gm = s.getGrammarMan();
		gm.pushDeferGrammarUpdates();
		updateGroupNamesGrammars(giOld, giNew);
		updateUserGrammars(g.getName(), giOld, giNew, bSameMembers);
		gm.popDeferGrammarUpdates();
	}
	
	/** Update group names grammars. */
	private void updateGroupNamesGrammars(
		GroupInfo giOld,
		GroupInfo giNew)
	{
		if (isGroupNamesGrammarChange(giOld, giNew))
		{// names changed
			if (giOld.isNull())
				updateGroupNamesGrammar(giNew);
			else
			{
				// The old info is rebuilt first. On a site move the new site's grammar is rebuilt
				// too, each using the partition of its own serial number.
				updateGroupNamesGrammar(giOld);
				if (!giNew.isNull() && !giNew.p.sSite.equals(giOld.p.sSite))
					updateGroupNamesGrammar(giNew);
			}
		}
	}
	
	/** Return whether group grammar has changed. */
	private boolean isGroupNamesGrammarChange(
		GroupInfo giOld,
		GroupInfo giNew)
	{
		if (!giNew.p.getSpokenNames().equals(giOld.p.getSpokenNames()))
			return true;
		if (!giNew.p.getSpelledNames().equals(giOld.p.getSpelledNames()))
			return true;
		if (!giNew.p.sSite.equals(giOld.p.sSite))
			return true;
		if (giNew.p.bNoCall != giOld.p.bNoCall)
			return true;
		return false;
	}
	
	/** Update group names grammar. */
	private void updateGroupNamesGrammar(
		GroupInfo gi)
	{
		s.getGrammarMan().updateGroupNames(gi.p.sSite, getPartition(gi));
	}
	
	/** Update grammars for member users. */
	private void updateUserGrammars(
		String sGroupName,
		GroupInfo giOld,
		GroupInfo giNew,
		boolean bSameMembers)
	{
		// Collects (group or "no-dept", site) pairs whose user-name grammars must be rebuilt. The
		// loop below passes the site and the name of each pair to updateUserNames.
		StringPairSet sps = new StringPairSet();
		
		// if membership changed, department or site changed
		if (!bSameMembers ||
			 giOld.p.isDepartment() != giNew.p.isDepartment() ||
			 giOld.p.isSubdepartment() != giNew.p.isSubdepartment() ||
			 !giOld.p.sSite.equals(giNew.p.sSite))
		{
			if (giOld.p.isDepartment() || giNew.p.isDepartment())
			{// department or type or site changed
				addNonNull(giOld, sGroupName, sps);
				addNonNull(giNew, sGroupName, sps);
			}
			if (giOld.p.isSubdepartment() || giNew.p.isSubdepartment())
			{// subdepartment or type or site changed
				GroupSet gs = getDepartmentsWithMember(sGroupName);
				for (int i = 0; i < gs.size(); i++)
				{
					Group gsub = gs.elementAt(i);
					sps.add(gsub.getName(), gsub.getSiteName());
				}
			}
			// When any department grammar is affected, the "no-dept" grammar of the old and new
			// sites is rebuilt as well, since users may move in or out of having a department.
			if (sps.size() > 0)
			{// one or more ceased being departments or here and other site loses a non-dept member
				addNonNull(giOld, "no-dept", sps);
				addNonNull(giNew, "no-dept", sps);
			}
		}
		
		// if department and spoken names changed then dept member names have changed
		if (giNew.p.isDepartment() &&
			  !giOld.p.getSpokenNamesForDepartmentQual().equals(giNew.p.getSpokenNamesForDepartmentQual())) 
			sps.add(sGroupName, giNew.p.sSite);
		
		// update grammars
		for (int i = 0; i < sps.size(); i++)
			s.getGrammarMan().updateUserNames(sps.elementYAt(i), new StringSet(sps.elementXAt(i)));
	}
	
	/** Add non null item to StringSetPair. */
	private void addNonNull(GroupInfo gi, String sGroupName, StringPairSet sps)
	{
		if (!gi.isNull())
			sps.add(sGroupName, gi.p.sSite);
	}
	
	/** Update user grammars due to group change. */
	private void updateUserGrammars(Group g)
	{
		if (!g.isDepartment() && !g.isSubdepartment())
			return; // performance optimization
		
		// get dept vs site
		StringPairSet sps = new StringPairSet();
		if (g.isDepartment())
			sps.add(g.getName(), g.getSiteName());
		else
		{// subdepartment or type or site changed
			GroupSet gs = getDepartmentsWithMember(g.getName());
			for (int i = 0; i < gs.size(); i++)
			{
				Group gsub = gs.elementAt(i);
				sps.add(gsub.getName(), gsub.getSiteName());
			}
		}
		// The "no-dept" grammar of the group's site is always rebuilt alongside the department
		// ones.
		sps.add("no-dept", g.getSiteName());
		
		// update
		for (int i = 0; i < sps.size(); i++)
			s.getGrammarMan().updateUserNames(sps.elementYAt(i), new StringSet(sps.elementXAt(i)));
	}
	
	/** Return the partition associated with a group. */
	public int getPartition(
		Group g)
	{
		return getPartition(g.getGroupInfo());
	}
	
	public int getPartition(
		GroupInfo gi)
	{
		return getPartition(gi.p.iSerialNo);
	}
	
	public int getPartition(
		int iSerialNo)
	{
		// Serial numbers start at 1 and map to zero-based partitions. With 100 groups per
		// partition, serials 1 to 100 are partition 0 and 101 is partition 1.
		return (iSerialNo - 1) / cGroupsPerPartition;
	}
	
	/** Return number of names at a given site. */
	public int getCountNames(
		String sSite)
	{
		int cNames = 0;
		Enumeration e = getGroupEnum();
		while (e.hasMoreElements())
		{
			Group g = (Group)e.nextElement();
			// An empty site means all sites. Groups marked no-call add none of their spoken or
			// spelled names.
			if (sSite.equals("") || g.getSiteName().equals(sSite))
				if (!g.isNoCall())
					cNames += g.getSpokenNames().size() + g.getSpelledNames().size();
		}
		return cNames;
	}
	
	/** Return number of groups on this server. */
	public int getCountGroups()
	{
		return htName.size();
	}

	/** Return departments down from a given group. */
	private GroupSet getDepartments (
		Group g )
	{
		GroupSet gs = new GroupSet();
		if ( g.isDepartment() )
			gs.addMulti( g );
		else
		{
			GroupSet gsC = getGroupsWithImmediateMember(g.getName() );
			for (int i = 0; i < gsC.size(); i++ )
				gs.add(getDepartments(gsC.elementAt( i )) );
		}
		return gs;
	}
	
	/** Return unit groups that this user is a member of */	
	public GroupSet getGroupsWithTemplateMember(String sName)
	{
		return idxUnitMembers.getUnitsWithTemplateMember(sName);
	}
	
	/** Return groups that this user or group is an immediate member of. */
	public GroupSet getGroupsWithImmediateMember(
		String sName)
	{
		// Returns the live set stored in htMembers, not a copy. Callers that remove members while
		// iterating must copy it first. A fresh empty set is returned when the name has no groups,
		// and adding to it registers nothing.
		GroupSet gs = (GroupSet)htMembers.get(sName);
		if (gs == null)
			gs = new GroupSet();
		return gs;
	}
	
	/** Return departments that this user or group is a member of, where member is defined as direct member, member of member, or member of 
	dept   ( x --> user2 --> d-opd).  Note that members of depts can be members of non depts ( user1 --> x --> g-scs ) and that the 
	referenced groups can belong to a different site than the caller ( user1_s0004 --> x --> g-scs_s0002 )*/
	public GroupSet getDepartmentsWithMember(
		String sName )
	{
		GroupSet gs = getGroupsWithImmediateMember( sName );
		GroupSet gsDepts = new GroupSet();
		for (int i = 0; i < gs.size(); i++)
		{
			Group g = gs.elementAt(i);
			// Recursion continues only through subdepartments; an ordinary group ends that branch.
			if (g.isDepartment())
				gsDepts.add(g);
			else if (g.isSubdepartment())
				gsDepts.add(getDepartmentsWithMember(g.getName()));
		}
		return gsDepts;	
	}
	
	/**
	 * Returns whether a given entity is a member of a given department. This works whether the department is local
	 * or at a different site. it works 'upward' from the member through any subdepartments. it does not work 'downward
	 * from the department through the subdepartments for forwarding'.
	 */
	public boolean isDepartmentMember(
		String sMemberName,
		Group gDept)
	{
		// Matches by object identity against gDept, climbing only through subdepartments.
		GroupSet gs = (GroupSet)htMembers.get(sMemberName);
		if (gs == null)
			return false;
		
		for (int i = 0; i < gs.size(); i++)
		{
			Group g = gs.elementAt(i);
			if (g == gDept)
				return true;
			else if (g.isSubdepartment() && isDepartmentMember(g.getName(), gDept))
				return true;
		}
		return false;
	}
	
	/*
	 * Returns whether a given entity is a member of a department at the given site ("" = any site). it works 'upward'
	 * from the member through any subdepartments. it does not work 'downward from the department through the
	 * subdepartments for forwarding'.
	 */
	public boolean isDepartmentMemberAtSite(String sMemberName, String sSiteName) 
	{ 
		GroupSet gs = (GroupSet)htMembers.get(sMemberName); 
		if (gs == null) 
			return false; 
		
		for (int i = 0; i < gs.size(); i++) 
		{ 
			Group g = gs.elementAt(i); 
			if (g.isDepartment() && (sSiteName.equals("") || g.getSiteName().equals(sSiteName))) 
				return true; 
			else if (g.isSubdepartment() && isDepartmentMemberAtSite(g.getName(), sSiteName)) 
				return true; 
		} 
		return false; 
	} 
	
	/**
	 * Returns whether a given entity is a member of a department, at any site. This works whether the department is local
	 * or at a different site. it works 'upward' from the member through any subdepartments. it does not work 'downward
	 * from the department through the subdepartments for forwarding'.
	 */
	public boolean isDepartmentMember(
		String sMemberName)
	{
		return isDepartmentMemberAtSite(sMemberName, "");
	}
	
	/** Return all members of a given department that are users. */
	public UserSet getDepartmentUsers(
		Group gDept)
	{
		UserSet us = new UserSet();
		getDepartmentUsers(gDept, us);
		return us;
	}
	
	/**  Return all members of a given department that are users (internal method). */
	private void getDepartmentUsers(
		Group gDept,
		UserSet us)
	{
		GroupInfo.MemberSet ms = gDept.getGroupInfo().msMembers;
		int c = ms.size();
		
		for (int i = 0; i < c; i++)
		{
			// Any member that is not a user is treated as a group; only subdepartments are
			// descended into.
			Entity eMember = Entity.getEntity(s, ms.elementAt(i).sName);
			if (eMember.isUser())
				us.addMulti((User)eMember);
			else if (((Group)eMember).isSubdepartment())
				getDepartmentUsers((Group)eMember, us);
		}
	}
	
	/** Return all subdepartments of a given department (immediate child-depts only) (internal method). */
	@SuppressWarnings("unused")
	private GroupSet getSubdepartments(
		Group gDept)
	{
		GroupSet gs = new GroupSet();
		GroupInfo.MemberSet ms = gDept.getGroupInfo().msMembers;
		int c = ms.size();
		
		for (int i = 0; i < c; i++)
			if (Entity.isGroupName(ms.elementAt(i).sName))
			{
				Group g = getGroup(ms.elementAt(i).sName);
				if (g.isSubdepartment())
					gs.addMulti(g);
			}
		return gs;
	}
	
	
	
	/** Return groups that this user or group is a member of, or a member of a member. */
	public GroupSet getGroupsWithMember(
		String sName)
	{
		GroupSet gs = new GroupSet();
		getGroupsWithMember(sName, gs);
		return gs;
	}

	/** Return groups that this user or group is a member of, or a member of a member (internal). */
	private void getGroupsWithMember(
		String sName,
		GroupSet gs)
	{
		GroupSet gsImmediate = (GroupSet)htMembers.get(sName);
		if (gsImmediate != null)
		{
			// Climbs through every enclosing group, not only departments, collecting all of them.
			gs.add(gsImmediate);
			for (int i = 0; i < gsImmediate.size(); i++)
				getGroupsWithMember(gsImmediate.elementAt(i).getName(), gs);
		}
	}
	
	/** Return panic groups for groups that this user or group is a member of, or a member of a member. */
	public GroupSet getPanicGroupsWithMember(
		String sName)
	{
		GroupSet gs = new GroupSet();
		GroupSet gsPanic = new GroupSet();
		
		gs = getGroupsWithMember(sName);
		for (int i = 0; i < gs.size(); i++)
		{
			Group gPanic = gs.elementAt(i).getPanicGroup();
			if (gPanic != null)
				gsPanic.add(gPanic);
		}
		return gsPanic;
	}
	
	/** Return the default panic group from the global site */
	public Group getDefaultPanicGroupFromSite()
	{
		return s.getSiteMan().getGlobalSite().getPanicGroup();
	}
	
	/** Return groups other than Everyone (or Everyone Everywhere) that specified name is a member of. */
	public GroupSet getNonEveryoneGroupsWithMember(
		String sName)
	{
		GroupSet gsAll = getGroupsWithMember(sName);
		GroupSet gs = new GroupSet();
		
		for (int i = 0; i < gsAll.size(); i++)
		{
			Group g = gsAll.elementAt(i);
			if (!g.isEveryone())
				gs.addMulti(g);
		}
		return gs;
	}

	/** Add entity to multiple groups. */
	public void addMemberToMultipleGroups(
		GroupSet gs,
		Entity e)
	{
		GrammarMan gm = s.getGrammarMan();
		gm.pushDeferGrammarUpdates();
		for (int i = 0; i < gs.size(); i++)
			addMember(gs.elementAt(i), e);
		gm.popDeferGrammarUpdates();
	}

	/** Add user or group to a group. */
	public void addMember(
		Group g,
		Entity e)
	{
		addMember(g, e.getName());
	}
	
	/** Add member by name to a group. */
	public void addMember(
		Group g,
		String sMemberName)
	{
		addMember(g, sMemberName, true);
		
		if (s.getUserMan().getUser(sMemberName) != null)
		{
			GroupInfo gi = g.getGroupInfo();
			// Position is read after insertion, so presence gets the member's new index.
			s.getPresenceMan().notifyAddMember(g, s.getUserMan().getUser(sMemberName), gi.msMembers.indexOf(gi.msMembers.find(sMemberName)), false);
		}
	}
	
	/** Add member by name to a group. */
	private void addMember(
		Group g,
		String sMemberName,
		boolean bUpdateGrammars)
	{
		db.pushTrans();
		s.getClusterMan().notifyPreUpdate(g.getName());
		GroupInfo gi = g.getGroupInfo();
		gi.addMember(sMemberName);
		addToMemberHash(g, new StringSet(sMemberName));
		db.addMember(g.getGroupName(), sMemberName);
		// Callers that pass false, such as updateMembers, run one grammar update for the whole
		// batch themselves.
		if (bUpdateGrammars && useNameInDeptOption())
			// updates grammars for the entire dept
			updateUserGrammars(g);
		s.getClusterMan().notifyAddMember(g.getName(), sMemberName);
		db.popTrans();
	}
	
	/** Remove user or group from a group. */
	public void removeMember(
		Group g,
		Entity e)
	{
		removeMember(g, e.getName());
	}
	
	/** Remove member by name from a group. */
	public void removeMember(
		Group g,
		String sMemberName)
	{
		// The member's position is captured before removal, because afterwards the name can no
		// longer be found.
		int iOrder = g.getGroupInfo().msMembers.indexOf(g.getGroupInfo().msMembers.find(sMemberName));
		removeMember(g, sMemberName, true);
		if (s.getUserMan().getUser(sMemberName) != null)
			s.getPresenceMan().notifyRemoveMember(g, s.getUserMan().getUser(sMemberName), iOrder, false);
	}
	
	/** Remove member by name from a group. */
	private void removeMember(
		Group g,
		String sMemberName,
		boolean bUpdateGrammars)
	{
		db.pushTrans();
		s.getClusterMan().notifyPreUpdate(g.getName());
		GroupInfo gi = g.getGroupInfo();
		gi.removeMember(sMemberName);
		removeFromMemberHash(g, new StringSet(sMemberName));
		db.removeMember(g.getGroupName(), sMemberName);
		if (bUpdateGrammars && useNameInDeptOption())
			// updates grammars for the entire dept
			updateUserGrammars(g);
		s.getClusterMan().notifyRemoveMember(g.getName(), sMemberName);
		db.popTrans();
	}
	
	/** Return true if any of the 'use name in dept' options are turned on. */
	private boolean useNameInDeptOption()
	{
		boolean bFirstName = s.getSystemInfo().di.hasOptions(1L);
		boolean bFullName = s.getSystemInfo().di.hasOptions(2L);
		return bFirstName || bFullName;
	}
	
	/** Update group membership in one operation. */
	public void updateMembers(
		Group g,
		StringSet ssMembers)
	{
		db.pushTrans();
		
		StringSet ssRemovedMembers = g.getGroupInfo().msMembers.getMemberNames().difference(ssMembers);
		StringSet ssAddedMembers = ssMembers.difference(g.getGroupInfo().msMembers.getMemberNames());
		GroupInfo giOld = g.getGroupInfo();
		
		LinkedHashMap<User, Integer> lhmRemovedMembers = getMemberIndexMap(ssRemovedMembers, giOld);
		
		// remove then add
		GroupInfo.MemberSet ms = giOld.msMembers;
		// Every current member is removed from the end, so shrinking the member set does not shift
		// unvisited indices. Then all of ssMembers is re-added in order, so the final member order
		// matches ssMembers. Grammars and presence are each updated once at the end instead of per
		// member.
		int i = ms.size();
		while (i-- > 0)
			removeMember(g, ms.elementAt(i).sName, false);
		for (int j = 0; j < ssMembers.size(); j++)
			addMember(g, ssMembers.elementAt(j), false);
		updateUserGrammars(g);
		
		notifyAddRemoveMembers(g, lhmRemovedMembers, getMemberIndexMap(ssAddedMembers, g.getGroupInfo()));
		
		db.popTrans();
	}

	/** Add user to everyone group. */
	public void addToEveryone(
		String sUserName,
		String sSiteName)
	{
		// Skipped during a restore, unlike removeFromEveryone.
		if (!RestoreMan.isRestoring())
			addMember(getGroup(getEveryone(sSiteName)), sUserName);
	}
	
	/** Remove user from everyone group. */
	public void removeFromEveryone(
		String sUserName,
		String sSiteName)
	{
		removeMember(getGroup(getEveryone(sSiteName)), sUserName);
	}

	/** Remove user from all auto remove groups. */
	public void removeFromAutoRemove(
		String sUserName) 
	{ 
		// Copied because removeMember shrinks the live set returned by
		// getGroupsWithImmediateMember.
		GroupSet gs = getGroupsWithImmediateMember(sUserName).copy(); 
		GrammarMan gm = s.getGrammarMan(); 
		gm.pushDeferGrammarUpdates(); 
		for (int i = gs.size(); i-- > 0;) 
			if (gs.elementAt(i).isAutoRemove())
				removeMember(gs.elementAt(i), sUserName); 
		gm.popDeferGrammarUpdates(); 
	}
	
	/** Set the site. */
	public void setSite(
		String sGroupName,
		String sSite)
	{
		GroupInfo giOld = getGroup(sGroupName).getGroupInfo();
		// The profile is copied before the site is changed. updateGroupInfo compares old and new
		// sites, so editing the shared profile would hide the change.
		GroupInfo giNew = new GroupInfo(
			giOld.p.copy(),
			giOld.msMembers,
			giOld.fi,
			giOld.pi);
		giNew.p.sSite = sSite;
		updateGroup(sGroupName, giNew);
	}
	
	/** Set groups that a user is immediate member of. */
	public void setGroups(
		User u,
		GroupSet gsNew)
	{
		db.pushTrans();
		GroupSet gsOld = u.getImmediateGroups();
		GroupSet gsAdd = gsNew.difference(gsOld);
		GroupSet gsRemove = gsOld.difference(gsNew);
		
		s.getGrammarMan().pushDeferGrammarUpdates();

		for (int i = 0; i < gsRemove.size(); i++)
			if (!isEveryoneGroupName(gsRemove.elementAt(i).getName()))
				removeMember(gsRemove.elementAt(i), u);

		for (int i = 0; i < gsAdd.size(); i++)
		{
			Group g = gsAdd.elementAt(i);
			// Everyone groups are never added or removed here. Auto-remove groups are only added
			// when the user has a badge assigned.
			if (!isEveryoneGroupName(g.getName()) && (u.isBadgeAssigned() || !g.isAutoRemove())) 
				addMember(g, u);
		}

		s.getGrammarMan().popDeferGrammarUpdates();
		db.popTrans();
	}
	
	/** Set forwarding. */
	public void setForwarding(
		String sGroupName,
		GroupInfo.ForwardingInfo fi)
	{
		GroupInfo giOld = getGroup(sGroupName).getGroupInfo();
		// Only forwarding is replaced; profile, members and permissions stay shared with the old
		// info.
		GroupInfo giNew = new GroupInfo(
			giOld.p,
			giOld.msMembers,
			fi,
			giOld.pi);
		updateGroup(sGroupName, giNew);
	}
	
	/** Remove forwarding. */
	public void removeForwarding(
		String sGroupName)
	{
		setForwarding(sGroupName, new GroupInfo.ForwardingInfo());
	}
	
	/** Remove manager group ref. */
	private void removeManagerGroup(
		String sGroupName)
	{
		GroupInfo giOld = getGroup(sGroupName).getGroupInfo();
		// The permissions are copied before clearing, so updateRefs still sees the old manager
		// group and drops that ref.
		GroupInfo giNew = new GroupInfo(
			giOld.p,
			giOld.msMembers,
			giOld.fi,
			giOld.pi.copy());
		giNew.pi.sManagerGroup = "";
		updateGroup(sGroupName, giNew);
	}
	
	/** Remove member domain group. */
	private void removeMemberDomainGroup(
		String sGroupName)
	{
		GroupInfo giOld = getGroup(sGroupName).getGroupInfo();
		GroupInfo giNew = new GroupInfo(
			giOld.p,
			giOld.msMembers,
			giOld.fi,
			giOld.pi.copy());
		giNew.pi.sMemberDomainGroup = "";
		updateGroup(sGroupName, giNew);
	}
	
	/** Remove device manager group. */
	private void removeDeviceManagerGroup(
		String sGroupName)
	{
		GroupInfo giOld = getGroup(sGroupName).getGroupInfo();
		GroupInfo giNew = new GroupInfo(
			giOld.p,
			giOld.msMembers,
			giOld.fi,
			giOld.pi.copy());
		giNew.pi.sDeviceManagerGroup = "";
		updateGroup(sGroupName, giNew);
	}

	/** Return set of groups that are unit groups for entire enterprise. */
	public GroupSet getUnitGroups()
	{
		GroupSet gs = getGroups();
		GroupSet gsUnits = new GroupSet();
		for (int i = 0; i < gs.size(); i++)
			if (gs.elementAt(i).isUnit())
				gsUnits.add(gs.elementAt(i));
		return gsUnits;
	}
	
	/** Return set of unit groups for specified site. */
	public GroupSet getUnitGroups(String sSiteName)
	{
		// use special method if not restricting
		if (sSiteName.equals(""))
			return getUnitGroups();
		
		// restrict
		Enumeration eUnits = getUnitEnum(sSiteName);
		GroupSet gsUnits = new GroupSet();
		while (eUnits.hasMoreElements())
		{
			Group g = (Group)eUnits.nextElement();
			gsUnits.add(g);
		}
		return gsUnits;
	}
	
	/** Return set of names of unit groups for specified site. */
	public StringSet getUnitNames(String sSiteName)
	{
		StringSet ssUnits = new StringSet();
		GroupSet gs = getUnitGroups();
		for (int i = 0; i < gs.size(); i++)
		{
			Group g = gs.elementAt(i);
			if (g.isUnit())
				if (sSiteName.equals("") || sSiteName.equals(g.getSiteName()))
					ssUnits.addMulti(g.getName());
		}
		return ssUnits;
	}
	
	/** Return set of groups that are top level departments. */
	public GroupSet getDepartmentGroups()
	{
		GroupSet gs = getGroups();
		GroupSet gsDepts = new GroupSet();
		for (int i = 0; i < gs.size(); i++)
			if (gs.elementAt(i).isDepartment())
				gsDepts.add(gs.elementAt(i));
		return gsDepts;
	}

	/** Return set of department names at given site ("" = all sites). */
	public StringSet getDepartmentNames(
		String sSiteName)
	{
		StringSet ssDepts = new StringSet();
		Enumeration e = htName.elements();
		while (e.hasMoreElements())
		{
			Group g = (Group)e.nextElement();
			if (g.isDepartment())
				if (sSiteName.equals("") || sSiteName.equals(g.getSiteName()))
					ssDepts.addMulti(g.getName());
		}
		return ssDepts;
	}
	
	/** Set departments by name. */
	public void setDepartments(
		StringSet ssNew)
	{
		db.pushTrans();
		// Only groups whose department status actually changes are updated, with grammar updates
		// held until all are done.
		StringSet ssOld = getDepartmentGroups().getNames();
		StringSet ssAdd = ssNew.difference(ssOld);
		StringSet ssRemove = ssOld.difference(ssNew);
		s.getGrammarMan().pushDeferGrammarUpdates();
		setGroupType(ssAdd, 1);
		setGroupType(ssRemove, 0);
		s.getGrammarMan().popDeferGrammarUpdates();
		db.popTrans();
	}
	
	/** Set group's type. */
	private void setGroupType(
		StringSet ssGroups,
		int iGroupType)
	{
		for (int i = 0; i < ssGroups.size(); i++)
			setGroupType(ssGroups.elementAt(i), iGroupType);
	}
	
	/** Set group's type. */
	private void setGroupType(
		String sGroupName,
		int iGroupType)
	{
		GroupInfo giOld = getGroup(sGroupName).getGroupInfo();
		GroupInfo giNew = new GroupInfo(
			giOld.p.copy(),
			giOld.msMembers,
			giOld.fi,
			giOld.pi);
		giNew.p.iGroupType = iGroupType;
		updateGroup(sGroupName, giNew);
	}

	/** Remove an entity (user or group) from all groups. */
	public void removeFromGroups(
		String sName)
	{
		db.pushTrans();
		Entity e = Entity.getEntity(s, sName);
		GroupSet gs = getGroupsWithImmediateMember(sName);
		s.getGrammarMan().pushDeferGrammarUpdates();
		// Relies on removeMember taking each group out of this same live set. The loop ends when
		// it is empty, even after the key itself has been dropped from htMembers.
		while (gs.size() > 0)
			removeMember(gs.elementAt(0), e);
		s.getGrammarMan().popDeferGrammarUpdates();
		db.popTrans();
	}

	/** Return enumeration of groups. */
	public Enumeration getGroupEnum()
	{
		return htName.elements();	
	}
	
	/** Return set of group names. */
	public StringSet getGroupNames()
	{
		return getGroupNames("");
	}
	
	/** Return set of non-everyone group names for given site ("" = all sites). */
	public StringSet getGroupNamesNoEveryone(
		String sSite)
	{
		Enumeration e = htName.elements();
		int c = htName.size();
		StringSet ssNames = new StringSet();
		
		for (int i = 0; i < c; i++)
		{
			Group g = (Group)e.nextElement();
			if (sSite.equals("") || g.getSiteName().equals(sSite))
				if (!isEveryoneGroupName(g.getName()))
					ssNames.addMulti(g.getName());
		}
		return ssNames;
	}

	/** Return set of group names for given site ("" = all sites). */
	public StringSet getGroupNames(
		String sSiteName)
	{
		Enumeration e = htName.elements();
		int c = htName.size();
		StringSet ssNames = new StringSet();
		
		for (int i = 0; i < c; i++)
		{
			Group g = (Group)e.nextElement();
			if (sSiteName.equals("") || g.getSiteName().equals(sSiteName))
				ssNames.addMulti(g.getName());
		}
		return ssNames;
	}

	/** Return set of all groups. */
	public GroupSet getGroups()
	{
		Enumeration e = htName.elements();
		int c = htName.size();
		GroupSet gs = new GroupSet();
		
		for (int i = 0; i < c; i++)
			gs.addMulti((Group)e.nextElement());
		return gs;
	}
	
	/** Return enumeration of unit groups for given site. */
	public Enumeration getUnitEnum(String sSite)
	{
		Hashtable htUnit = (Hashtable)htUnitSites.get(sSite);
		if (htUnit == null)
			htUnit = new Hashtable();
		return htUnit.elements();
	}
	
	/** Return enumeration of department groups for given site. */
	public Enumeration getDepartmentEnum(String sSite)
	{
		Hashtable htDept = (Hashtable)htDeptSites.get(sSite);
		if (htDept == null)
			htDept = new Hashtable();
		return htDept.elements();
	}
	
	/** Return number of departments at given site. */
	public int getCountDepartments(String sSite)
	{
		Hashtable htDept = (Hashtable)htDeptSites.get(sSite);
		return htDept == null ? 0 : htDept.size();
	}
	
	/** Return number of departments at given sites. */
	public int getCountDepartments(StringSet ssSites)
	{
		int cDepts = 0;
		for (int i = 0; i < ssSites.size(); i++)
			cDepts += getCountDepartments(ssSites.elementAt(i));
		return cDepts;
	}
	
	
	/** Return an integer array of connected members for given groups. The return is array with as many entries as ssGroupNames.
	 * @param ssGroupNames the list of groups for which to return the connected member status.
	 * @param bOwned flag indicating whether to count total connected members or total connected members that own devices.
	 * @return an array of ints, each one representing the number of connected members/users for the group name at the position in the given ssGroupNames set. */
	public int[] getGroupStatusOverview(StringSet ssGroupNames, boolean bOwned)
	{
		// Result is parallel to ssGroupNames: entry i counts the connected users of the i-th name.
		int[] iaStatus = new int[ssGroupNames.size()];
		for (int i = 0; i < ssGroupNames.size(); i++)
		{
			Group g = getGroup(ssGroupNames.elementAt(i));
			UserSet us = bOwned ? g.getConnectedUsersWithOwnedDevices() : g.getConnectedMembers();
			iaStatus[i] = us.size();
		}
		return iaStatus;
	}
	
	/** Return set of users (badge statuses) for a given group. */
	public BadgeStatusSet getGroupStatus(
		String sGroupName,
		boolean bOwned)
	{

		Group g = getGroup(sGroupName);
		UserSet us = bOwned ? g.getConnectedUsersWithOwnedDevices() : g.getConnectedMembers();
		
		BadgeStatusSet bss = new BadgeStatusSet();
		for (int i = 0; i < us.size(); i++)
			bss.addMulti(us.elementAt(i).getBadgeStatus());
		return bss;
	}

	/** Set the timestamp for a member. */
	public void setTimeStamp(
		Group g,
		String sName,
		long iTimeStamp)
	{
		db.pushTrans();
		s.getClusterMan().notifyPreUpdate(g.getName());
		GroupInfo gi = g.getGroupInfo();
		gi.setTimeStamp(sName, iTimeStamp);
		db.setTimeStamp(g.getGroupName(), sName, iTimeStamp);
		s.getClusterMan().notifyMemberTimestamp(g.getName(), sName, iTimeStamp);
		db.popTrans();
	}

	/** Add a user to a chat room. */
	public void addToChatRoom(
		String sUserName,
		String sGroupName)
	{
		getChatRoomNames(sGroupName).add(sUserName);
	}

	/** Remove a user from a chat room. */
	public void removeFromChatRoom(
		String sUserName,
		String sGroupName)
	{
		getChatRoomNames(sGroupName).remove(sUserName);
	}

	/** Update DB only. */
	private void updateDB(
		Group g)
	{
		db.pushTrans();
		db.updateGroup(g.getGroupName(), g.getGroupInfo());
		db.popTrans();
	}
	
	/** Update refs to other groups and users. */
	private void updateRefs(
		String sGroupName,
		GroupInfo giOld,
		GroupInfo giNew)
	{
		// These ref type codes are the same ones removeFromRef dispatches back to this class when
		// a referenced group is removed.
		updateRefs(sGroupName, 4, getForwardingNames(giOld), getForwardingNames(giNew));
		updateRefs(sGroupName, 5, getManagerGroupNames(giOld), getManagerGroupNames(giNew));
		updateRefs(sGroupName, 11, getDeviceManagerGroupNames(giOld), getDeviceManagerGroupNames(giNew));
		updateRefs(sGroupName, 6, getMemberDomainGroupNames(giOld), getMemberDomainGroupNames(giNew));
	}
	
	/** Update a given ref. */
	private void updateRefs(
		String sGroupName,
		int iRefType,
		StringSet ssOld,
		StringSet ssNew)
	{
		// Unchanged ref sets are not sent to the ref manager.
		if (!ssOld.isEqual(ssNew))
			s.getRefMan().updateRefs(sGroupName, iRefType, ssOld, ssNew);
	}

	/** Return forwarding names of a GroupInfo. */
	private StringSet getForwardingNames(
		GroupInfo gi)
	{
		// Only when iForwarding is 2 does sForwardingName count as a ref; any other mode yields an
		// empty set.
		return gi.fi.iForwarding == 2 ?
				new StringSet(gi.fi.sForwardingName) :
				new StringSet();
	}
	
	/** Return manager group names of a GroupInfo. */
	private StringSet getManagerGroupNames(
		GroupInfo gi)
	{
		return gi.pi.sManagerGroup.equals("") ? new StringSet() : new StringSet(gi.pi.sManagerGroup);
	}
	
	/** Return device manager group names of a GroupInfo. */
	private StringSet getDeviceManagerGroupNames(
		GroupInfo gi)
	{
		return gi.pi.sDeviceManagerGroup.equals("") ? new StringSet() : new StringSet(gi.pi.sDeviceManagerGroup);
	}
	
	/** Return member domain group names of a GroupInfo. */
	private StringSet getMemberDomainGroupNames(
		GroupInfo gi)
	{
		return gi.pi.sMemberDomainGroup.equals("") ? new StringSet() : new StringSet(gi.pi.sMemberDomainGroup);
	}
	
	/** Update department call info, if applicable. */
	private void updateDeptCallInfo(
		Group g,
		GroupInfo giOld,
		GroupInfo giNew)
	{
		// Department call info is cleared only when a group stops being a department.
		if (giOld.p.isDepartment() && !giNew.p.isDepartment())
			g.clearDeptCallInfo();
	}
	
	/** Clear Department Call Info for all depts at site. */
	public void clearDeptCallInfoForSite(String sSiteName)
	{
		StringSet ssDepts = getDepartmentNames(sSiteName);
		for(int i = 0; i < ssDepts.size(); i++)
			this.clearDeptCallInfo(ssDepts.elementAt(i));
	}
	
	/** Clear call info for a given department. */
	public void clearDeptCallInfo(String sDeptName)
	{
		getGroup(sDeptName).clearDeptCallInfo();
	}

	/** Return whether a name is a group. */
	public boolean isGroup(
		String sGroupName)
	{
		return getGroup(sGroupName) != null;
	}
	
	/** Return whether a group name is a recognized Everyone group. */
	public static boolean isEveryoneGroupName(
		String sGroupName)
	{
		// Prefix match, so per-site names such as "g-everyone-s0002" count, and so does any other
		// name beginning with "g-everyone".
		return sGroupName.equals(sEveryoneEverywhere) || sGroupName.startsWith(sEveryone);
	}
	
	/** Return whether given set contains any Everyone group. */
	public static boolean containsEveryoneGroupName(
		StringSet ssNames)
	{
		for (int i = 0; i < ssNames.size(); i++)
			if (isEveryoneGroupName(ssNames.elementAt(i)))
				return true;
		return false;
	}
	
	/** Return whether an external name is a recognized Everyone group. */
	public static boolean isEveryoneGroupExtName(
		String sExtName)
	{
		return sExtName.equals(getExtNameEveryoneEverywhere()) || sExtName.equals(getExtNameEveryone());
	}
	
	/** Return group with given external name. If sSite is blank, then any of the groups with the ext name are returned. */
	public Group getGroupWithExtName(
		String sExtName, 
		String sSite)
	{
		// External names are keyed in lower case, so lookup is case-insensitive. With a site
		// given, the first group at that site is returned.
		GroupSet gs = (GroupSet)htExternal.get(Text.toLowerCase(sExtName));
		if (gs != null)
		{
			// loop, looking for a group whose site matches what was asked for
			for (int i = 0; i < gs.size(); i++)
				if (gs.elementAt(i).getSiteName().equals(sSite) || sSite.equals(""))
					return gs.elementAt(i);
		}
		return null;
	}
	
	/** Return first group with phone number. */
	public Group getGroupWithPhoneNo(
		String sPhone, Site sitPBX)
	{
		GroupSet gs = getGroupsWithPhoneNo(sPhone, sitPBX);
		return gs.size() == 0 ? null : gs.elementAt(0);
	}
	
	/** Return groups with phone number. */
	public GroupSet getGroupsWithPhoneNo(String sPhone, Site sitPBX)
	{
		GroupSet gs = (GroupSet)htPhone.get(PhoneNumber.filterPhoneNo(sPhone));
		GroupSet gsSite = new GroupSet(); 
		if (gs != null)
			//keep those on same PBX (or global)
			for(int i=0; i<gs.size(); i++) {
				Site sit = gs.elementAt(i).getSite(); 
				// With no PBX site given, every match is kept. Otherwise only groups whose site's
				// PBX site is sitPBX, or groups at the global site, are kept.
				if (sitPBX != null && sitPBX != sit.getPBXSite() && !sit.isGlobal()) 
					continue; 
				gsSite.addMulti(gs.elementAt(i)); 
			} 
		return gsSite;
	}
	
	/** Return group with given group name. */
	public Group getGroup(
		String sGroupName)
	{
		return (Group)htName.get(sGroupName);
	}
	
	/** Return group with given name or phone or ext name. */
	public Group getGroupWithGenericIdentifier(
		String sIdentifier)
	{
		// Tried in order: internal group name, qualified external name, then phone number. An
		// empty identifier gives null.
		if (!sIdentifier.equals(""))
		{
			Group g;

			if ((g = getGroup(sIdentifier)) != null)
				return g;
			
			if ((g = (Group)Entity.getEntityWithQualExtName(s, 
				3, sIdentifier)) != null)
				return g;
			
			if ((g = getGroupWithPhoneNo(sIdentifier, null)) != null)
				return g;
		}
		return null;
	}
	
	/** Return set with info for each group. */
	public NameInfoSet getGroupNameInfo()
	{
		NameInfoSet nis = new NameInfoSet();
		Enumeration e = htName.elements();
		int c = htName.size();
		for (int i = 0; i < c; i++)
		{
			Group g = (Group)e.nextElement();
			nis.insertSorted(new NameInfo.GroupNameInfo(g.getName(), g.getGroupInfo()));
		}
		return nis;
	}
	
	/** Return number of partitions. */
	public int getCountPartitions(
		String sSite)
	{
		// Java division truncates toward zero. With 100 per partition and a highest allocated
		// serial of 250 this gives 1 + 249/100 = 3. With nothing allocated (0) it still gives 1 +
		// (-1)/100 = 1.
		return 1 + 
			(getSerialNoMan(sSite).getMaxAllocated() - 1) / 
			cGroupsPerPartition;
	}
	
	/** Return max number including holes. */
	public int getMaxCountPartitions(
		String sSite)
	{
		return getCountPartitions(sSite);
	}

	/** Return set of groups to notify on user changes. */
	public GroupSet getManagedGroups(
		String sUser)
	{
		return getManagedGroups(sUser, htManaged);
	}
	
	/** Return set of groups to notify on user changes. */
	public GroupSet getDeviceManagedGroups(
		String sUser)
	{
		return getManagedGroups(sUser, htDeviceManaged);
	}
	
	/** Return set of groups with given managers in a given hash to notify on user changes. */
	private GroupSet getManagedGroups(
		String sUser,
		Hashtable ht)
	{
		GroupSet gs = getGroupsWithMember(sUser);
		GroupSet gsManaged = new GroupSet();
		for (int i = 0; i < gs.size(); i++)
		{
			GroupSet gsM = (GroupSet)ht.get(gs.elementAt(i).getName());
			if (gsM != null)
				gsManaged.add(gsM);
		}
		return gsManaged;
	}

	/** Return set of users in a given chat room. */
	public StringSet getChatRoomNames(
		String sGroupName)
	{
		// Asking for a room creates an empty entry for it, so the set returned can be changed in
		// place.
		StringSet ssNames = (StringSet)htChatRooms.get(sGroupName);
		if (ssNames == null)
		{
			ssNames = new StringSet();
			htChatRooms.put(sGroupName, ssNames);
		}
		return ssNames;
	}
	
	/** Return groups that match given names, weeding out ones that are not available. */
	public GroupSet getExistingGroups(
		StringSet ssNames)
	{
		GroupSet gs = new GroupSet();
		for (int i = 0; i < ssNames.size(); i++)
			gs.addMultiNonNull(getGroup(ssNames.elementAt(i)));
		return gs;
	}


	/*
	 * Mark ordinary subgroups of all departments as subdepartments, recursively.
	 */
	public void autoSetSubdepartments() 
	{ 
		GroupSet gs = getDepartmentGroups(); 
		for (int i = 0; i < gs.size(); i++) 
			autoSetSubdepartments(gs.elementAt(i)); 
	}
	
	/**
	 * Recursively marks ordinary subgroups of a department or subdepartment group as subdepartments.
	 */
	private void autoSetSubdepartments(Group gDeptOrSubdept) 
	{ 
		GroupSet gsSub = gDeptOrSubdept.getSubgroups(); 
		for (int i = 0; i < gsSub.size(); i++) 
		{ 
			Group gSub = gsSub.elementAt(i); 
			if (gSub.isOrdinary()) 
			{ 
				// Type 2 is given only to groups that are still ordinary, and only those are
				// descended into. A subgroup that already has a type stops the recursion there.
				setGroupType(gSub.getName(), 2); 
				autoSetSubdepartments(gSub); 
			} 
		} 
	} 
	
	
	/** Add to name hash. */
	private void addToNameHash(Group g)
	{
		if (!g.getGroupName().equals(""))
			htName.put(g.getGroupName(), g);
	}

	/** Remove from name hash. */
	private void removeFromNameHash(Group g)
	{
		if (!g.getGroupName().equals(""))
			htName.remove(g.getGroupName());
	}
	
	/** Add to external hash. */
	private void addToExternalHash(Group g)
	{
		addToHash(htExternal, Text.toLowerCase(g.getExtName()), g);
	}
	
	/** Remove from external hash. */
	private void removeFromExternalHash(Group g)
	{
		removeFromHash(htExternal, Text.toLowerCase(g.getExtName()), g);
	}
	
	/** add to unit indexes. */
	private void addToUnitIndex(Group g)
	{
		idxUnitMembers.addIndex(g);
	}
	private void addToUnitIndex(String sName, GroupInfo gi)
	{
		idxUnitMembers.addIndex(sName, gi);
	}
	
	/** remove from to unit indexes. */
	private void removeFromToUnitIndex(Group g)
	{
		idxUnitMembers.removeIndex(g);
	}
	
	/** add/remove template members from to unit indexes. */
	private void updateTemplateMemberHash(Group g, GroupInfo giOld, GroupInfo giNew)
	{
		// A group that stops being a unit loses its template categories, so re-indexing leaves no
		// template members for it.
		if(giOld.p.isUnit() && !giNew.p.isUnit())
			//clear out all the members if we have removed this as a unit group
			giNew.tc = new GroupInfo.TemplateCategory();

		// always reindex
		removeFromToUnitIndex(g);
		addToUnitIndex(g.getName(), giNew);
	}
	
	/** Add to member hash. */
	private void addToMemberHash(Group g)
	{
		addToMemberHash(g, g.getGroupInfo().msMembers.getMemberNames());
	}
	
	/** Add to member hash. */
	private void addToMemberHash(Group g, StringSet ssMembers)
	{
		for (int i = 0; i < ssMembers.size(); i++)
			addToMemberHash(g, ssMembers.elementAt(i));
	}
	
	/** Add to member hash. */
	private void addToMemberHash(Group g, String sMember)
	{
		addToHash(htMembers, sMember, g);
	}

	/** Remove from member hash. */
	private void removeFromMemberHash(Group g)
	{
		removeFromMemberHash(g, g.getGroupInfo().msMembers.getMemberNames());
	}
	
	/** Remove from member hash. */
	private void removeFromMemberHash(Group g, StringSet ssMembers)
	{
		for (int i = 0; i < ssMembers.size(); i++)
			removeFromMemberHash(g, ssMembers.elementAt(i));
	}
	
	/** Remove from member hash. */
	private void removeFromMemberHash(Group g, String sMember)
	{
		removeFromHash(htMembers, sMember, g);
	}

	/** Update member hash for the difference between current and new membership. */
	private void updateMemberHash(Group g, GroupInfo giNew)
	{
		StringSet ssOld = g.getGroupInfo().msMembers.getMemberNames();
		StringSet ssNew = giNew.msMembers.getMemberNames();
		removeFromMemberHash(g, ssOld.difference(ssNew));
		addToMemberHash(g, ssNew.difference(ssOld));
	}
	
	/** Update member hash and group info, notifying of added and removed members. */
	private void updateMemberHashAndGroupInfo(Group g, GroupInfo giNew)
	{
		StringSet ssRemovedMembers = g.getGroupInfo().msMembers.getMemberNames().difference(giNew.msMembers.getMemberNames());
		StringSet ssAddedMembers = giNew.msMembers.getMemberNames().difference(g.getGroupInfo().msMembers.getMemberNames());
		GroupInfo giOld = g.getGroupInfo();

		// Positions of removed users are read from the old info before the swap, and positions of
		// added users from giNew after it.
		LinkedHashMap<User, Integer> mRemovedMembers = getMemberIndexMap(ssRemovedMembers, giOld);
		removeFromMemberHash(g, ssRemovedMembers);
		g.setGroupInfo(giNew);
		addToMemberHash(g, ssAddedMembers);
		notifyAddRemoveMembers(g, mRemovedMembers, getMemberIndexMap(ssAddedMembers, giNew));
	}

	/** Add to managed hash. */
	private void addToManagedHash(Group g)
	{
		addToHash(htManaged, g.getGroupInfo().pi.sManagerGroup, g);
	}
	
	/** Add to device managed hash. */
	private void addToDeviceManagedHash(Group g)
	{
		addToHash(htDeviceManaged, g.getGroupInfo().pi.sDeviceManagerGroup, g);
	}
	
	/** Remove from managed hash. */
	private void removeFromManagedHash(Group g)
	{
		removeFromHash(htManaged, g.getGroupInfo().pi.sManagerGroup, g);
	}
	
	/** Remove from device managed hash. */
	private void removeFromDeviceManagedHash(Group g)
	{
		removeFromHash(htDeviceManaged, g.getGroupInfo().pi.sDeviceManagerGroup, g);
	}
	
	/** Add phone number to hash. */
	private void addToPhoneHash(Group g)
	{
		addToHash(htPhone, PhoneNumber.filterPhoneNo(g.getGroupInfo().p.sPhone), g);
	}

	/** remove phone number from hash. */
	private void removeFromPhoneHash(Group g)
	{
		removeFromHash(htPhone, PhoneNumber.filterPhoneNo(g.getGroupInfo().p.sPhone), g);
	}

	/** Add to unit hash. */
	private void addToUnitHash(Group g)
	{
		if (g.isUnit())
		{
			Hashtable htUnit = (Hashtable)htUnitSites.get(g.getSiteName());
			if (htUnit == null)
			{
				htUnit = new Hashtable();
				htUnitSites.put(g.getSiteName(), htUnit);
			}
			htUnit.put(g.getName(), g);
		}
	}
	
	/** Remove from unit hash. */
	private void removeFromUnitHash(Group g)
	{
		if (g.isUnit())
		{
			Hashtable htUnit = (Hashtable)htUnitSites.get(g.getSiteName());
			// A unit must have a site map here, since addToUnitHash added it under the same site
			// while the same info was installed.
			Debug.assertx(htUnit != null);
			htUnit.remove(g.getName());
			if (htUnit.size() == 0)
				htUnitSites.remove(g.getSiteName());
		}
	}

	/** Add to department hash. */
	private void addToDeptHash(Group g)
	{
		if (g.isDepartment())
		{
			Hashtable htDept = (Hashtable)htDeptSites.get(g.getSiteName());
			if (htDept == null)
			{
				htDept = new Hashtable();
				htDeptSites.put(g.getSiteName(), htDept);
			}
			htDept.put(g.getName(), g);
		}
	}
	
	/** Remove from department hash. */
	private void removeFromDeptHash(Group g)
	{
		if (g.isDepartment())
		{
			Hashtable htDept = (Hashtable)htDeptSites.get(g.getSiteName());
			Debug.assertx(htDept != null);
			htDept.remove(g.getName());
			if (htDept.size() == 0)
				htDeptSites.remove(g.getSiteName());
		}
	}
	
	/** Add group to chat room hashtable. */
	private void addToChatRooms(Group g)
	{		
		StringSet ssNames = new StringSet();
		RefSet rsRefs = s.getRefMan().getRefs(g.getName());
		for (int i = 0; i < rsRefs.size(); i++)
		{
			Ref r = rsRefs.elementAt(i);
			// The chat room set is rebuilt from type 7 refs, the same type removeFromRef clears
			// through setChatGroup.
			if (r.getType() == 7)
				ssNames.addMulti(r.getName());
		}

		htChatRooms.put(g.getName(), ssNames);
	}
	
	/** Remove group from chat room hashtable. */
	private void removeFromChatRooms(Group g)
	{		
		htChatRooms.remove(g.getName());
	}

	/** Add to hash. */
	private void addToHash(Hashtable ht, String sKey, Group g)
	{
		// An empty key, such as no manager group or no phone number, is never indexed.
		if (!sKey.equals(""))
		{
			GroupSet gs = (GroupSet)ht.get(sKey);
			if (gs == null)
				ht.put(sKey, new GroupSet(g));
			else
				gs.addMulti(g);
		}
	}
	
	/** Remove from hash. */
	private void removeFromHash(Hashtable ht, String sKey, Group g)
	{
		if (!sKey.equals(""))
		{
			GroupSet gs = (GroupSet)ht.get(sKey);
			if (gs != null)
			{
				gs.remove(g);
				// A key whose set becomes empty is dropped, so these maps never hold empty sets.
				if (gs.size() == 0)
					ht.remove(sKey);
			}
		}
	}
	
	
	/** correctly notify members of additions and removals (shared method between update members and update membership) */
	private void notifyAddRemoveMembers(Group g, LinkedHashMap<User, Integer> lhmRemovedMembers, LinkedHashMap<User, Integer> lhmAddedMembers)
	{
		// No presence event is sent when nothing was added or removed.
		if ((lhmRemovedMembers == null || lhmRemovedMembers.isEmpty()) && (lhmAddedMembers == null || lhmAddedMembers.isEmpty()))
			return;
		
		s.getPresenceMan().notifyGroupMemberUpdate(g, lhmRemovedMembers, lhmAddedMembers, false);
	}
	
	
	/** convert member names set (ordered) to map of actual user/order combos */
	private LinkedHashMap<User, Integer> getMemberIndexMap(StringSet ssMembers, GroupInfo gi)
	{
		LinkedHashMap<User, Integer> lhmMembers = new LinkedHashMap<User, Integer>();
		User user = null;
		for (int i = 0; i < ssMembers.size(); i++)
		{
			// Names that are not users, such as nested groups, are skipped. Entries keep the order
			// of ssMembers.
			user = s.getUserMan().getUser(ssMembers.elementAt(i));
			if (user != null)
				lhmMembers.put(user, gi.msMembers.indexOf(gi.msMembers.find(ssMembers.elementAt(i))));
		}
		return lhmMembers;
	}
	
	/** write to log # members in each dept */
	public void logDeptMemberCounts()
	{
		// for all groups, where isDept
		
		GroupSet gsDepts = getDepartmentGroups();
		int cTotal = 0;
		for (int i = 0; i < gsDepts.size(); i++)
		{
			Group g = gsDepts.elementAt(i);
			int cDept = getCountDeptMembers(g);
			cTotal += cDept;
			// Counts include users who are in more than one department.
			log.info("Dept member count (including dups) for dept " + g.getExtName() + " [" + g.getSite().getExtName() + "] = " + cDept);
		}
			
		log.info("Total dept member count (including dups) = " + cTotal);
		
		// for all sites
		SiteSet ssSites = s.getSiteMan().getSites();
		for (int j = 0; j < ssSites.size(); j++)
		{
			Site sit = ssSites.elementAt(j);
			log.info("Dept member count (including dups) for site " + sit.getExtName() + " = " + getCountDeptMembersForSite(sit.getName()) + ".   No-dept count = " + getCountNoDeptMembersForSite(sit.getName()));
		}
	}
}
