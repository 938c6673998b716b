/*
 * Loads, creates, updates and removes groups and their memberships through the server's group
 * manager, and writes every group back out for backup. Incoming records are read over a base
 * GroupData, then go through createGroup or one of the update paths. Those paths check for
 * external and internal name clashes, membership cycles and self-forwarding before handing the
 * group info to GroupMan. Before each create or update, the trimRemoved overloads drop references
 * to entities that checkEntityExists rejects. unload walks the group names as a chain of queued
 * events, one group per dispatch, and then posts the caller's completion event. The gm field is
 * fetched once in the constructor and every method uses it.
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public
class GroupLoader extends Loader
{
	private static final Logger log = LoggerFactory.getLogger(GroupLoader.class);

	/**
	 * Taken from the server in the constructor; every group lookup and change in this class goes
	 * through this manager.
	 */
	protected GroupMan	gm;

	public
	GroupLoader( Server s, int iSession )
	{
		this( s, iSession, null );
	}
	
	public
	GroupLoader( Server s, int iSession, StringBuffer sbError )
	{
		super( s, iSession, sbError );
		gm = s.getGroupMan();
	}

	public void
	load( VSDataInputStream dis, String sKey ) throws DLException
	{
		// readSetX opens the set stored under sKey, and the matching endReadSet at the end of the
		// method closes it.
		if( !dis.readSetX( sKey ) )
			error( Text.format( "T.Expecting group data on key %1.", sKey ), 26 );

		// One default object serves as the read base for every record in the set.
		GroupData gdDefault = new GroupData( new GroupInfo() );
		// The loop body runs only when c > 0, so the percentage (i*100)/c never divides by zero;
		// for example, record 3 of 8 reports 37.
		int c = dis.size();
		for( int i=0; i<c; i++ )
		{
			dis.readSet( i, "loadGroups" );
			// A failure in one record is reported and the loop moves on, and endReadSet still runs
			// so the stream stays aligned with the next record.
			try
			{
				GroupData gd = loadGroup( dis, gdDefault );
				reportStatus( Text.get( "T.Adding groups..."), gd.gi.p.sExtName, (i*100)/c );
			}
			catch( DLException e )
			{
				reportError( Text.get( "T.Adding groups..."), e.getMessage(), (i*100)/c );
			}

			dis.endReadSet( "loadGroups" );
		}
		dis.endReadSet();
	}

	public EntityData
	load( VSDataInputStream dis ) throws DLException
	{	
		// Loads a single record over a fresh, empty default, with no surrounding set.
		return loadGroup( dis, new GroupData( new GroupInfo() ) );
	}

	protected GroupData
	loadGroup( VSDataInputStream dis, GroupData gdDefault ) throws DLException
	{	
		GroupData gd = GroupData.read( dis, gdDefault );
		createGroup( gd );
		return gd;
	}

	public EntityData
	create( EntityData ed ) throws DLException
	{	
        return createGroup( (GroupData)ed );
    }

	public EntityData
	createGroup( GroupData gd ) throws DLException
	{
		GroupInfo gi = gd.gi;
		Group g;	
		
		// Names are trimmed before any lookup, so the clash checks and the stored group all use
		// trimmed names.
		gd.sName = gd.sName.trim();
		gi.p.sExtName = gi.p.sExtName.trim();
		// The everyone group skips the clash and recursion checks and is updated in place rather
		// than created, and its duplicates are removed whatever the configuration says.
		if( GroupMan.isEveryoneGroupName(gd.sName) )
		{
			removeDuplicateMembers( gd.gi );
			gm.updateGroup( gd.sName, gi );
			return gd;
		}

		// An external-name clash at the same site is an error unless checkCaseVariant accepts it;
		// here that method always returns false, so every match counts as a clash.
		if( ( g = gm.getGroupWithExtName( gi.p.sExtName, gi.p.sSite ) ) != null
		&&  !checkCaseVariant( gi, g ) )
		{
			// The message leaves out the site when the group is at the global site.
			if( gi.p.sSite.equals( SiteMan.getGlobal() ) )
				error( Text.format( "T.Cannot create group %1 - group with that name already exists.",
									gi.p.sExtName ), 10 );
			else
				error( Text.format( "T.Cannot create group %1 at site %2 - group with that name already exists.",
									gi.p.sExtName, getExtName( gi.p.sSite ) ), 10 );
		}

		// An empty internal name skips this check and the recursion check; create later stores the
		// name that gm.createGroup returns.
		if( !gd.sName.equals( "" ) && ( g = gm.getGroup( gd.sName ) ) != null )
			error( Text.format( 
				"T.Cannot create group with internal name %1 - internal name is already used by %2.",
				gd.sName, g.getExtName() ), 10 );

		// Check for recursive group membership.
		if( !gd.sName.equals( "" ) && hasMember( gi, gd.sName ) )
			error( Text.format( "T.Cannot create group %1 at site %2 - group is directly or indirectly a member of itself", 
								gi.p.sExtName, getExtName( gi.p.sSite ) ), 8 );
		// Outside the everyone group, duplicate members are removed only when the server
		// configuration asks for it.
		if( s.getConfig().isRemoveDuplicateMembers() )
			removeDuplicateMembers( gd.gi );
		
		// Because gd is statically a GroupData, this call resolves to the protected
		// create(GroupData), not the public create(EntityData) overload, so it does not recurse.
		create( gd );
		// This hook does nothing in this class.
		checkPanicGroup( gd );

        return gd;
	}

	/**
	 * Depth-first search through member groups; a member whose name Entity.isGroupName accepts but
	 * which gm cannot find is skipped. For example, if the new group lists A, A lists B, and B
	 * lists the new group, the search returns true.
	 */
	private boolean
	hasMember( GroupInfo gi, String sGroup )
	{
		GroupInfo.MemberSet ms = gi.msMembers;
		for( int i=0; i<ms.size(); i++ )
		{
			GroupInfo.Member m = ms.elementAt(i);
			if( Entity.isGroupName(m.sName) )
			{
				if( sGroup.equals(m.sName) )
					return true;
				
				Group g = gm.getGroup( m.sName );
				if( g != null && hasMember( g.getGroupInfo(), sGroup ) )
					return true;
			}
		}
		return false;
	}

	// Removes members that appear more than once, keeping the first occurrence.
	private void
	removeDuplicateMembers( GroupInfo gi )
	{
		// The index advances only when a member is kept, because ms.remove shifts later members
		// down; for example, [a, b, a, c] becomes [a, b, c].
		Hashtable ht = new Hashtable( 5000 );
		GroupInfo.MemberSet ms = gi.msMembers;
		int i = 0;
		while( i < ms.size() )
		{
			GroupInfo.Member m = ms.elementAt(i);
			if( ht.get( m.sName ) != null )
			{
				log.warn(
						"Warning - removing duplicate member " + m.sName +
						" from group " + gi.p.sExtName +
						" at site " + getExtName( gi.p.sSite ) );
				ms.remove( i );
			}
			else
			{
				ht.put( m.sName, m );
				i++;
			}
		}
	}

	/**
	 * Hook that returns false here, so any external-name match is treated as a clash.
	 */
	protected boolean
	checkCaseVariant( GroupInfo gi, Group g )
	{
		return false;
	}

	protected void
	checkPanicGroup( GroupData gd )
	{
	}
	
	protected void
	create( GroupData gd )
	{
		// Dangling references are trimmed before the group is registered.
		trimRemoved( gd.gi );
		// The name that GroupMan returns replaces gd.sName, so a record with an empty internal
		// name comes back holding the assigned one.
		gd.sName = gm.createGroup( gd.sName, gd.gi );
		Group g = gm.getGroup( gd.sName );
		// The new group's department call manager is loaded from the record's call info.
		g.getDeptCallMan().load( gd.dcis );
	}

	// Use this method to update an existing group specified by External Name and Site 
	public GroupData
	updateGroupWithExtName( VSDataImportStream dis ) throws DLException
	{	
		Group g = checkGroupExists( dis );
		
		// The group's current data is passed as the base that the incoming record is read over.
		return update( GroupData.read( dis, g.getGroupData() ) );
	}

	private Group
	checkGroupExists( VSDataImportStream dis ) throws DLException
	{	
		// Both fields default to an empty string. The site is resolved by its external name, and
		// the group is then looked up by that site's internal name.
		String sExtGroupName = dis.read( "Name", "", false );
		String sExtSiteName =  dis.read( "Site", "", false );

		Site sit = s.getSiteMan().getSiteWithExtName( sExtSiteName );

		if( sit == null )
			error( Text.format( "T.Cannot update group with name %1 at site %2 - no such site exists.",
								sExtGroupName, sExtSiteName ), 7 );

		Group g = gm.getGroupWithExtName( sExtGroupName, sit.getName() );
		
		if( g == null )
			error( Text.format( "T.Cannot update group with name %1 at site %2 - no such group exists.",
								sExtGroupName, sExtSiteName ), 7 );

		return g;
	}

	public EntityData
	update( VSDataInputStream dis ) throws DLException
	{
		// The internal name is read as a group name, and the group it names supplies the base data
		// for the read.
		String sName = dis.readGroupName( "Internal Name", "", true );
		
		Group g = gm.getGroup( sName );
		if( g == null )
			error( Text.format( "T.Cannot update group with internal name %1 - no such group exists.", sName ), 24 );
		
		return update( GroupData.read( dis, g.getGroupData() ) );
	}

	public EntityData
	update( EntityData edNew, EntityData edBase ) throws DLException
	{
		return updateGroup( (GroupData)edNew, (GroupData)edBase );
	}

	public EntityData
	updateGroup( GroupData gdNew, GroupData gdBase ) throws DLException
	{
		Group g = gm.getGroup( gdNew.sName );
		if( g == null )
			error( Text.format( "T.Cannot update group with internal name %1 - no such group exists.", gdNew.sName ), 24 );
		
		// The new info is merged with the group's current info and the base info only when the
		// base is non-null; otherwise gdNew is applied as given.
		if( !gdBase.gi.isNull() )
			gdNew.gi.merge( g.getGroupInfo(), gdBase.gi );

		return update( gdNew );
	}

	private GroupData
	update( GroupData gd ) throws DLException
	{
		Group g = gm.getGroup( gd.sName );
		
		GroupInfo gi = gd.gi;
		
		// Another group holding the same external name at the site is a clash, while the group
		// being updated may keep its own name.
		Group gN = gm.getGroupWithExtName( gi.p.sExtName, gi.p.sSite );
		if( gN != null && gN != g )
		{
			if( gi.p.sSite.equals( SiteMan.getGlobal() ) )
				error( Text.format( "T.Cannot update group %1 - group with that name already exists.",
									g.getExtName() ), 10 );
			else
				error( Text.format( "T.Cannot update group %1 - group with that name already exists at site %2.",
									g.getExtName(), getExtName( gi.p.sSite ) ), 10 );
		}
		
		checkRecursiveGroup( g, gi.msMembers );
		checkForwardingToSelf( gd.sName, gi );
		
		update( gd.sName, gi );

		return gd;
	}
	
	private void
	checkRecursiveGroup( Group g, GroupInfo.MemberSet ms ) throws DLException
	{
		for( int i=0; i<ms.size(); i++ )
		{
			// Each listed member is resolved; the update is rejected if a member is the group
			// itself or a group that already contains it.
			Entity e = Entity.getEntity( s, ms.elementAt(i).sName );
			if( e == g )
				error( Text.format( "T.Cannot add group %1 as a member of itself.",
									g.getExtName() ), 8 );
			if( e != null && e.isGroup() && ((Group)e).hasMember( g ) )
				error( Text.format( "T.Cannot add group %1 as a member of group %2. %2 " +
									"is a direct or indirect member of %1.", 
									e.getExtName(), g.getExtName() ), 8 );
		}
	}

	private void
	checkForwardingToSelf( String sName, GroupInfo gi ) throws DLException
	{
		// A value of 2 is the forwarding value whose sForwardingName trimRemoved also checks;
		// forwarding to the group's own internal name is rejected.
		if( gi.fi.iForwarding == 2
		&&  gi.fi.sForwardingName.equals( sName ) )
			error( Text.format( "T.Cannot update group %1 at site %2 - group cannot forward to itself",
								gi.p.sExtName, getExtName( gi.p.sSite ) ) );
	}

	protected void
	update( String sName, GroupInfo gi ) throws DLException
	{
		// Overridable step: trims dangling references, then stores the info through GroupMan.
		trimRemoved( gi );
		gm.updateGroup( sName, gi );
	}

	public void
	remove( String sName ) throws DLException
	{	
		Group g = gm.getGroup(sName);
		if( g == null )
			error( Text.format( "Cannot remove group with internal name %1 - no such group exists.", sName ), 24 );
		
		gm.removeGroup( sName );
	}

	public void
	addMember( String sGroupName, String sMemberName ) throws DLException
	{	
		Group g = gm.getGroup( sGroupName );
		if( g == null )
			error( Text.format( "T.Cannot add member to group with internal name %1 - no such group exists.", sGroupName ), 24 );
		// Members of the everyone group cannot be changed explicitly, and the same rule appears in
		// removeMember, updateMembers and loadMember.
		if( GroupMan.isEveryoneGroupName( sGroupName ) )
			error( Text.format( "T.Cannot explicitly add members to group %1.", g.getExtName() ), 27 );
		
		Entity e = Entity.getEntity( s, sMemberName );
		// By operator precedence this reads as null, or neither a user nor a group.
		if( e == null || !e.isUser() && !e.isGroup() )
			error( Text.format( "T.Cannot add member with internal name %1 - no such entity exists.", 
								sMemberName ), 24 );
		  
		checkRecursiveGroup( g, e );
		// Adding an existing immediate member does nothing.
		if( !g.hasImmediateMember( e ) )
			gm.addMember( g, e );
	}

	private void
	checkRecursiveGroup( Group g, Entity e ) throws DLException
	{
		if( e == g )
			error( Text.format( "T.Cannot add group %1 as a member of itself.",
								e.getExtName() ), 8 );
		// The message tells a direct containment apart from an indirect one.
		if( e.isGroup() && ((Group)e).hasMember( g ) ) 
			if( ((Group)e).hasImmediateMember( g ) )
				error( Text.format( "T.Cannot add group %1 as a member of group %2. %2 " +
									"is a member of %1.", 
									e.getExtName(), g.getExtName() ), 8 );
			else
				error( Text.format( "T.Cannot add group %1 as a member of group %2. %2 " +
									"is an indirect member of %1.", 
									e.getExtName(), g.getExtName() ), 8 );
	}

	public void
	removeMember( String sGroupName, String sMemberName ) throws DLException
	{	
		Group g = gm.getGroup( sGroupName );
		if( g == null )
			error( Text.format( "T.Cannot remove member from group with internal name %1 - no such group exists.", sGroupName ), 24 );
		if( GroupMan.isEveryoneGroupName( sGroupName ) )
			error( Text.format( "T.Cannot explicitly remove members from group %1", g.getExtName() ), 27 );
			
		Entity e = Entity.getEntity( s, sMemberName );
		// Besides a missing or wrong-type entity, a name that is not an immediate member of the
		// group is also rejected.
		if( e == null || !e.isUser() && !e.isGroup() || !g.hasImmediateMember( e ) )
			error( Text.format( "T.Cannot remove member with internal name %1 - no such member exists.", 
								sMemberName ), 24 );
		
		gm.removeMember( g, e );
	}

	public void
	updateMembers( String sGroupName, StringSet ssMemberNames ) throws DLException
	{	
		Group g = gm.getGroup( sGroupName );
		if( g == null )
			error( Text.format( "T.Cannot update members of group with internal name %1 - no such group exists.", sGroupName ), 24 );
		if( GroupMan.isEveryoneGroupName( sGroupName ) )
			error( Text.format( "T.Cannot explicitly update members of group %1.", g.getExtName() ), 27 );

		// Every name is checked before gm.updateMembers is called with the set.
		for( int i=0; i<ssMemberNames.size(); i++ )
		{
			String sMemberName = ssMemberNames.elementAt(i);

			Entity e = Entity.getEntity( s, sMemberName );
			if( e == null || !e.isUser() && !e.isGroup() )
				error( Text.format( "T.Cannot add member with internal name %1 - no such entity exists.", 
									sMemberName ), 24 );
			  
			checkRecursiveGroup( g, e );
		}
		gm.updateMembers( g, ssMemberNames );
	}

	public void
	updateChatGroup( String sChatGroup, StringSet ssUsers ) throws DLException
	{	
		Group g = gm.getGroup( sChatGroup );
		if( g == null )
			error( Text.format( "T.Cannot update conference group with internal name %1 - no such group exists.", sChatGroup ), 24 );

		// Names in ssUsers that no longer resolve are removed before the set reaches the user
		// manager.
		trimRemoved( ssUsers );
		
		s.getUserMan().updateChatGroup( ssUsers, sChatGroup );
	}

	public void
	updateDepartments( StringSet ssGroupNames )
	{
		trimRemoved( ssGroupNames );
		gm.setDepartments( ssGroupNames );
	}

	public void
	updateMemberTimestamp( String sGroupName, String sMemberName, long iTimestamp ) throws DLException
	{	
		Group g = gm.getGroup( sGroupName );
		if( g == null )
			error( Text.format( "T.Cannot update member timestamp for group with internal name %1 - no such group exists.", sGroupName ), 24 );
			
		Entity e = Entity.getEntity( s, sMemberName );
		if( e == null || !e.isUser() && !e.isGroup() || !g.hasImmediateMember( e ) )
			error( Text.format( "T.Cannot update member timestamp for member with internal name %1 - no such member exists.", 
								sMemberName ), 24 );
		
		gm.setTimeStamp( g, sMemberName, iTimestamp );
	}

	public void
	updateFreqDeptInfoSet( String sGroupName, FreqDeptInfoSet fdis ) throws DLException
	{
		// A total equal to 100.0 is accepted; entries of 60 and 50 add up to 110 and are rejected.
		double dProb = fdis.getTotalProbability();
		if( dProb > 100.0 )
			error( Text.format( "T.Cannot update frequently-called department information for " +
								"department %1 - probabilities add up to more than 100 percent.",
								getExtName( sGroupName ), new Double(dProb) ) );

		gm.getGroup( sGroupName ).updateFreqDeptInfoSet( fdis );
	}

	public void
	addDeptCallInfo( String sGroupName, DeptCallInfo dci )
	{
		gm.getGroup( sGroupName ).getDeptCallMan().addCallInfo( dci );
	}

	public void
	removeDeptCallInfo( String sGroupName, DeptCallInfo dci )
	{
		gm.getGroup( sGroupName ).getDeptCallMan().removeCallInfo( dci );
	}

	public void
	updateDeptCallInfo( String sGroupName,  DeptCallInfo dci )
	{
		gm.getGroup( sGroupName ).getDeptCallMan().updateCallInfo( dci );
	}
	
	public void
	unload( final VSDataOutputStream dos, String sKey, final Q.Event evDone )
	{
		// Opens the keyed set, which the event closes once every name has been handled.
		dos.writeSetX( sKey );

		// Writes one group per dispatch and then reposts itself, spreading the backup over many
		// queue turns.
		class UnloadGroupsEvent extends Q.Event
		{
			private StringSet ssGroups;
			private int cUnloaded;

			public
			UnloadGroupsEvent()
			{
				 // The list of names is taken when the event is built; a group deleted after that
				 // is reported and skipped.
				 ssGroups = s.getNameInfoMan().getGroupNames();
				 cUnloaded = 0;
			}
			public void log() { }
			public void
			dispatch()
			{
				// After the last name, the set is closed and the caller's evDone is posted.
				if( cUnloaded == ssGroups.size() )
				{
					dos.endWriteSet();
					s.post( evDone );
				}
				else
				{
					String sGroup = ssGroups.elementAt( cUnloaded++ );
					Group g = gm.getGroup( sGroup );
					if( g != null )
					{
						dos.writeSet();
						// Groups flagged for auto-remove are backed up without their user members.
						if( g.isAutoRemove() )
							g.getGroupData().writeWithoutUserMembers(dos);
						else
							g.getGroupData().write( dos );
						dos.endWriteSet();
						
						reportStatus(  Text.get( "T.Backing up groups..."), g.getExtName(), getPercentDone() );
					}
					else
					{
						reportStatus(  Text.get( "T.Backup up groups..."), 
								Text.format( "T.Group with internal name %1 was deleted.", sGroup ), getPercentDone() );
					}
					s.post( this );
				}
			}
			/**
			 * Called only after cUnloaded has been incremented and the list is non-empty; for
			 * example, the 3rd of 4 groups reports 75.
			 */
			private int getPercentDone() { return (cUnloaded*100)/ssGroups.size(); }
			public String toString() { return "Unload Group"; }
		}
		s.post( new UnloadGroupsEvent() );
	}

	public MemberData 
	loadMember( VSDataImportStream dis ) throws DLException
	{
		// Reads the member record over an empty default.
		MemberData md = MemberData.read( dis, new MemberData("", "" ) );
		
		Group g = gm.getGroup( md.sGroupName );
		if( g == null )
			error( Text.format( "T.Cannot add member to group with internal name %1 - no such group exists.", md.sGroupName ), 24 );
		if( GroupMan.isEveryoneGroupName( md.sGroupName ) )
			error( Text.format( "T.Cannot explicitly add members to group %1", g.getExtName() ), 27 );
		
		// Unlike addMember(String, String), this only rejects a missing entity and does not check
		// that it is a user or group.
		Entity e = Entity.getEntity( s, md.sMemberName );
		if( e == null )
			error( Text.format( "T.Cannot add member with internal name %1 - no such entity exists.", 
								md.sMemberName ), 24 );
		checkRecursiveGroup( g, e );
		// Uses the protected overload, which adds by name and skips existing immediate members.
		addMember( g, e );

		return md;
	}

	protected void
	addMember( Group g, Entity e )
	{
		if( !g.hasImmediateMember( e ) )
			gm.addMember( g, e.getName() );
	}
	
	public void
	trimRemoved()
	{	
		Enumeration e = gm.getGroupEnum();
		while( e.hasMoreElements() )
		{
			Group g = (Group)e.nextElement();
			// Each group's info is trimmed on a copy, and only groups that lost a reference are
			// written back.
			GroupInfo giC = g.getGroupInfo().copy();
			if( trimRemoved( giC ) > 0 )
				gm.updateGroup( g.getName(), giC );
		}
	}

	// Return the number of items that had entities removed.
	public int
	trimRemoved( GroupInfo gi )
	{
		// Adds up the three counts; for example, a missing panic group plus two missing members
		// gives 3.
		return trimRemoved( gi.p ) + trimRemoved( gi.msMembers ) + trimRemoved( gi.fi );
	}

	private int
	trimRemoved( GroupInfo.Profile p )
	{
		int cTrimmed = 0;
		if( !p.sPanicGroup.equals( "" ) && !checkEntityExists( p.sPanicGroup ) )
		{
			// A panic group that no longer exists is cleared to an empty name.
			p.sPanicGroup = "";
			cTrimmed++;
		}
		return cTrimmed;
	}

	private int
	trimRemoved( GroupInfo.MemberSet ms )
	{
		int cTrimmed = 0;
		// Walking from the end means removing an element never shifts one that has not been
		// visited yet.
		int i = ms.size();
		while( i-- > 0 )
			if( !checkEntityExists( ((GroupInfo.Member)ms.elementAt(i)).sName ) )
			{
				ms.remove( ms.elementAt(i) );
				cTrimmed++;
			}
		return cTrimmed;
	}
	
	private int
	trimRemoved( GroupInfo.ForwardingInfo fi )
	{
		if( fi.iForwarding == 2
		&&  !checkEntityExists( fi.sForwardingName ) )
		{
			// Forwarding to a missing entity is switched off and its target name cleared.
			fi.iForwarding = 0;
			fi.sForwardingName = "";
			return 1;
		}
		return 0;
	}
}
