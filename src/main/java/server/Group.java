package server;

import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FilePrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.util.Hashtable;

import util.Util;

/**
 * The Group class represents a group. Groups have one or more members,
 * and may recursively contain other groups too.
 */
public class Group extends Entity
{
    private GroupInfo gi;
    private DeptCallMan dcm;

    public Group(Server s, String sGroupName, GroupInfo gi)
    {
        super(2, s, sGroupName);
        this.gi = gi;
        dcm = new DeptCallMan(this);
    }

    public void load()
    {
        dcm.load();
    }

    /**
     * Returns group name of group. 
     */
    public String getGroupName() 
    { 
        return sName; 
    }

    /**
     * Returns serial number of group. 
     */
    public int getSerialNo()
    { 
        return gi.p.iSerialNo; 
    }
    
    /**
     * Returns name of site of group. 
     */
    public String getSiteName()
    { 
        return gi.p.sSite; 
    }
    
    /**
     * Returns partition of group. 
     */
    public int getPartition()
    { 
        return s.getGroupMan().getPartition(gi); 
    }

    /**
     * Returns group info record of group. 
     */
    public GroupInfo getGroupInfo()
    { 
        return gi; 
    }

    /**
     * Sets group info record. For use by GroupMan when changing information
     * about a group. DO NOT USE IT otherwise.
     */
    public void setGroupInfo(GroupInfo gi) 
    { 
        this.gi = gi; 
    }

    /**
     * Return short name of group, ie the extended group name.
     */
    public String getExtName()
    { 
        return gi.p.sExtName; 
    }

    /**
     * Return qualified display name of group, with site name.
     */
    public String getQualDisplayName()
    {
        if (getSite().isGlobal())
            return Text.format("T.Group %1", getDisplayName());
        else
            return Text.format("T.Group %1 in %2", getDisplayName(), getSite().getExtName());
    }
    
    /**
     * Returns the spoken name of the group, eg "general medicine".
     */
    public String getSpokenName()
    { 
        return getExtName(); 
    }

    /**
     * Return set of spoken names of the group.
     */
    public StringSet getSpokenNames()
    { 
        return gi.p.getSpokenNames(); 
    }
    
    /**
     * Returns set of spoken names to use in forming department
     * qualifiers for the group.
     */
    public StringSet getSpokenNamesForDepartmentQual()
    { 
        return gi.p.getSpokenNamesForDepartmentQual(); 
    }

    /**
     * Returns the name of the member of the group, eg "general
     * medicine member".
     */
    public String getMemberSpokenName()
    {
        // An empty member name falls back to the spoken name, which is the extended name.
        if (gi.p.sMemberSpoken.length() == 0)
            return getSpokenName();
        else
            return gi.p.sMemberSpoken;
    }
    
    /**
     * Returns the name of the members of the group, eg "general
     * medicines".
     */
    public String getMembersSpokenName()
    {
        // An empty plural falls back to the member name, and from there to the extended name.
        if (gi.p.sMembersSpoken.length() == 0)
            return getMemberSpokenName();
        else 
            return gi.p.sMembersSpoken;
    }

    /**
     * Return true if group has a separate plural spoken form.
     */
    public boolean hasPluralForm()
    {
        return ! gi.p.sMembersSpoken.equals("");
    } //hasPluralForm

    /**
     * Returns the phrase that identifies "all" members of the group,
     * eg "all anesthesia members" or "all emergency doctors".
     */
    public String getAllMembersSpokenName()
    {
    	// Without a separate plural form, the phrase is built from the singular spoken name.
    	if (!hasPluralForm())
            return Text.format("T.all %1", getSpokenName());
        else
            return Text.format("T.all %1", getMembersSpokenName());
    } //getAllMembersSpokenName()
    

    /**
     * Return the spelled names of group.
     */
    public StringSet getSpelledNames()
    {
        return gi.p.getSpelledNames();
    }
    
    /**
     * Get prompt file type object for recorded name of group.
     */
    public Prompt getNamePrompt()
    {
        return getNamePrompt(0);
    }

    /** 
     * Same as getNamePrompt, with a plurality argument.
     */
    public Prompt getNamePrompt(int iPlurality)
    {
        return new FilePrompt(getPromptName(iPlurality), getSpokenName(iPlurality));
    }

    /**
     * Get prompt text for group name.
     */
    public String getNamePromptText()
    { 
        return getSpokenName(0); 
    }
    
    /**
     * Return prompt file for group name.
     */
    public String getNamePromptFile(int iPlurality)
    { 
        return getPromptFile(getPromptName(iPlurality)); 
    }

    /**
     * Get prompt file type object for recorded greeting of group.
     */
    public Prompt getGreetingPrompt()
    { 
        return new FilePrompt(sName + "-Greeting"); 
    }

    /**
     * Return prompt file for group greeting.
     */
    public String getGreetingPromptFile()
    { 
        return getPromptFile(sName + "-Greeting"); 
    }

    /**
     * Return prompt filename for a prompt root.
     */
    private String getPromptFile(String sRoot)
    { 
        return s.getSystemInfo().getPromptsDir() + '/' + sRoot + ".wav"; 
    }
    
    public void getFileNames(StringSet ssFileNames)
    {
        // Pluralities 0 to 3 list the name, member, members and all-members prompts, matching
        // getPromptName.
        ssFileNames.addMulti(getNamePromptFile(0)); // Name
        ssFileNames.addMulti(getNamePromptFile(1)); // Member name
        ssFileNames.addMulti(getNamePromptFile(2)); // Members name
        ssFileNames.addMulti(getNamePromptFile(3)); // All members name
        ssFileNames.addMulti(getGreetingPromptFile()); // Greeting
        ssFileNames.addMulti(s.getNotesMan().getNotesFiles(this));
    }

    public String getPromptName(int iPlurality)
    {
        // Plurality 0 to 3 maps to the suffixes none, -member, -members and -all. For a group
        // named g1, plurality 2 gives the prompt name "g1-members" and a file named g1-members.wav
        // in the prompts directory. Any other value fails the debug check and returns null.
        switch (iPlurality)
        {
            case 0: return getGroupName(); 
            case 1: return getGroupName()+"-member";
            case 2: return getGroupName()+"-members";
            case 3: return getGroupName()+"-all";
        }
        Debug.fail();
        return null;
    }

    public String getSpokenName(int iPlurality)
    {
        switch (iPlurality)
        {
            case 0: return getSpokenName(); 
            case 1: return getMemberSpokenName();
            case 2: return getMembersSpokenName();
            case 3: return getAllMembersSpokenName();
        }
        Debug.fail();
        return null;
    }

    /**
     * Get prompt file type object for identification of group.
     */
    public Prompt getIdentPrompt()
    {
        return getIdentPrompt(0);
    }

    /** 
     * Same as getIdentPrompt, with a plurality argument.
     */
    public Prompt getIdentPrompt(int iPlurality)
    {
        // Pluralities 1 and 2 return the bare name prompt. Pluralities 0 and 3 are preceded by the
        // "P.group,1" prompt.
        switch (iPlurality)
        {
            case 1:
            case 2:
                return getNamePrompt(iPlurality);
        }
        return new FatPrompt("P.group,1", getNamePrompt(iPlurality));
    }

    /**
     * Get prompt text for group identification.
     */
    public String getIdentPromptText() 
    { 
        return Text.format("T.group %1", getNamePromptText()); 
    }    

    /**
     * Return set of immediate members in the form of Entities.  
     */
    public EntitySet getImmediateMembers()
    {
        return Entity.getEntities(s, gi.msMembers.getMemberNames());
    }

    /**
     * Return set of members in the form of Entities. This can be an expensive 
     * call if there are many subgroups.  
     */
    public EntitySet getMembers()
    {
        // The result holds the subgroups themselves as well as their members, collected through
        // every level of nesting.
        EntitySet es = getImmediateMembers();
        EntitySet esMembers = new EntitySet(es);

        for (int i = 0; i < es.size(); i++)
            if (es.elementAt(i).isGroup())
                esMembers.add(((Group)es.elementAt(i)).getMembers());
        
        return esMembers;
    }

    /**
     * Return immediate subgroups. 
     */
    public GroupSet getImmediateSubgroups()
    {
        GroupSet gs = new GroupSet();
        for (int i = 0; i < gi.msMembers.size(); i++)
        {
            String sName = gi.msMembers.elementAt(i).sName;
            if (Entity.isGroupName(sName))
                gs.addMulti(s.getGroupMan().getGroup(sName));
        }
        return gs;
    }

    /**
     * Return subgroups. This can be an expensive call if there are 
     * many subgroups. 
     */
    public GroupSet getSubgroups()
    {
        GroupSet gs = getImmediateSubgroups();
        
        // gs.size() is read again on each pass, so subgroups appended by earlier passes are
        // expanded too. This walks every nesting level, breadth first.
        for (int i = 0; i < gs.size(); i++)
            gs.add(gs.elementAt(i).getImmediateSubgroups());
        
        return gs;
    }

    /**
     * Return count of department members of this group, as computed
     * by the group manager.
     */
    public int getCountDeptMembers()
    {
        return s.getGroupMan().getCountDeptMembers(this);
    }
    
    
    /**
     * Returns true if the group immediately contains a member with the name.
     */
    public boolean hasImmediateMember(Entity e)
    {
        return gi.hasImmediateMember(e.getName());
    }

    /**
     * Returns true if the group recursively contains a member with the name.
     */
    public boolean hasMember(Entity e)
    {
        // Builds the full recursive member set on every call.
        return getMembers().contains(e);
    }

    /**
     * Returns true if this is an ordinary group.
     */
    public boolean isOrdinary()
    { 
        return gi.p.isOrdinary(); 
    }
    
    /** Returns true if group is a unit. */
    public boolean isUnit()
    {
        return gi.p.bUnit;
    }
    
    /** Returns true if group is a department. */
    public boolean isDepartment()
    {
        return gi.p.isDepartment();
    }
    
    /** Returns true if group is a sub-department. */
    public boolean isSubdepartment()
    {
        return gi.p.isSubdepartment();
    }
    
    /**
     * Return set of managed groups, ie groups which this group
     * manages.
     */
    public GroupSet getManagedGroups()
    {
        return s.getGroupMan().getManagedGroups(getName());
    }
    
    /**
     * Return managing group, or null for none.
     */
    public Group getManagerGroup()
    {
        String sManagerGroup = gi.pi.sManagerGroup;
        // An empty manager group name means none. The device manager and member-domain lookups
        // below use the same rule.
        return sManagerGroup.equals("") ? 
            null : s.getGroupMan().getGroup(sManagerGroup);
    }
    
    /**
     * Return device manager group, or null for none.
     */
    public Group getDeviceManagerGroup()
    {
        String sDeviceManagerGroup = gi.pi.sDeviceManagerGroup;
        return sDeviceManagerGroup.equals("") ? 
            null : s.getGroupMan().getGroup(sDeviceManagerGroup);
    }

    /**
     * Return member-domain group, or null for none.
     */
    public Group getMemberDomainGroup()
    {
        String sMemberDomainGroup = gi.pi.sMemberDomainGroup;
        return sMemberDomainGroup.equals("") ? 
            null : s.getGroupMan().getGroup(sMemberDomainGroup);
    }

    /**
     * Return set of chat room names that reference this group.
     */
    public StringSet getChatRoomNames()
    {
        return s.getGroupMan().getChatRoomNames(sName);
    }

    /**
     * Return panic group, ie the group to which we should treat panic
     * calls to this group.
     */
    public Group getPanicGroup()
    {
        return s.getGroupMan().getGroup(gi.p.sPanicGroup);
    }

    /**
     * Returns true if group is empty.
     */
    public boolean isEmpty() 
    { 
        // This costs a full recursive expansion of all nested members.
        return expand().isEmpty(); 
    }

    /** Returns true if this group is the Everyone or EveryoneEverywhere group. */
    public boolean isEveryone()
    {
        // Compares the extended name with both Everyone names from GroupMan.
        return gi.p.sExtName.equals(GroupMan.getExtNameEveryone()) ||
               gi.p.sExtName.equals(GroupMan.getExtNameEveryoneEverywhere());
    }

    /**
     * Expands a Group into the set of User objects that belong to
     * it, either directly or indirectly. This could be a long list,
     * so use sparingly.
     */
    public UserSet expand()
    {
        UserSet us = new UserSet();
        EntitySet es = getMembers();
        
        // The table keeps each user once, even when the user is reached through several members or
        // subgroups. This depends on User's equals and hashCode.
        Hashtable ht = new Hashtable(10000);
        for (int i = 0; i < es.size(); i++)
        {
            UserSet usE = es.elementAt(i).expand();

            for (int j = 0; j < usE.size(); j++)
            {
                User u = usE.elementAt(j);
                if (ht.get(u) == null) { ht.put(u, u); us.addMulti(u); }
            }
        }
        
        return us;
    }

    /**
     * Returns true if any of the members of the group
     * are available.
     * @see Entity#isAvailable
     */
    public boolean isAvailable(Party pCaller, int iPriority, boolean bMessage, boolean bForwarding)
    {
        // Members are then checked with forwarding off. A nested group therefore counts only if
        // one of its own members is available, not because it forwards.
        if (bForwarding && isForwarding()) return true; // Can always forward to a group.
        
        for (int i = 0; i < gi.msMembers.size(); i++)
        {
            GroupInfo.Member m = gi.msMembers.elementAt(i);
            Entity e = Entity.getEntity(s, m.sName);
            if (e == null) continue;
            // A member forwarding this group's calls makes the group available only when
            // forwarding is being considered.
            if (bForwarding && e.isUser() && 
                ((User) e).isForwardingGroupCalls(getName()))
                return true;
            if (Entity.getEntity(s, m.sName).isAvailable(pCaller, iPriority, bMessage, false)) return true;
        }
        return false;
    }
    
    /**
     * Returns true if the group has a greeting.
     */
    public boolean isGreeting() 
    { 
        return Util.fileExists(getGreetingPromptFile()); 
    }

    /**
     * Returns true if group forwards calls anywhere other than to a pager.
     */
    public boolean isForwarding() 
    {
        // Value 3 is pager forwarding (see isForwardingToPager) and counts as not forwarding here,
        // as does 0. Values 1, 2 and 4 are read by getForwardingNo and getForwardingName.
        switch (gi.fi.iForwarding)
        {
            case 0:
            case 3:
                return false;
            default:
                return true; 
        }
    }
    
    /**
     * Returns true if group forwards calls to a pager.
     */
    public boolean isForwardingToPager()
    { 
        return gi.fi.iForwarding == 3; 
    }

    /**
     * Returns true if group is always forwarding.
     */
    public boolean isForwardingAlways() 
    { 
        // A forward-when value of 1 marks always forwarding.
        return isForwarding() && 
               gi.fi.iForwardWhen == 1; 
    }
    
    /**
     * Returns true if group is always forwarding to its pager.
     */
    public boolean isForwardingToPagerAlways() 
    { 
        return isForwardingToPager() && 
               gi.fi.iForwardWhen == 1; 
    }
    
    /**
     * Returns true if forwarding permissions are allowed.
     */
    public boolean hasForwardingPermissions() 
    { 
        return true;
    }

    /** Returns true if group has a pager number and can be paged.
     */
    public boolean isPageable()
    {
        // A group is pageable only if it has a pager number and is in pager forwarding mode.
        return ! gi.p.sPager.equals("") && isForwardingToPager();
    }
    
    /** Returns true if group is marked as a no-call group. */
    public boolean isNoCall() 
    {
        return gi.p.bNoCall;
    }
    
    /** Returns pager phone number for group. */
    public String getPagerPhone()
    {
        return gi.p.sPager;
    }
    
    /** 
     * Returns true if corresponding bit in the GroupProps record is set. 
     */
    public boolean isAutoRemove() 
    { 
        return gi.p.isAutoRemove(); 
    }
    
    public boolean isOffSiteCalls() 
    { 
        return gi.p.isOffSiteCalls();
    }

    public boolean isOffSiteBroadcasts() 
    { 
        return gi.p.isOffSiteBroadcasts();
    }

    public UserSet getDepartmentMembers() 
    {  
        UserSet us = new UserSet();
        getDepartmentMembers(us);
        return us;
    }
    
    private void getDepartmentMembers(UserSet us) 
    {  
        EntitySet es = getImmediateMembers();
        // Only users and subdepartments contribute. Other nested groups and their members are left
        // out.
        for (int i = 0; i < es.size(); i++)
        {
            Entity e = es.elementAt(i);
            if (e.isUser())
                us.addMulti((User)e);
            else 
            if (e.isGroup() && ((Group) e).isSubdepartment())
                ((Group) e).getDepartmentMembers(us);
        }
    }

    /**
     * Returns number of department members, including the members
     * of subdepartments.
     */
    public int getCountDepartmentMembers()
    {
        int cMembers = 0;
        GroupInfo.MemberSet ms = gi.msMembers;
        GroupMan gm = s.getGroupMan();
        for (int i = 0; i < ms.size(); i++)
        {
            String sName = ms.elementAt(i).sName;
            // Names that are not user names are taken as groups. Only subdepartments are descended
            // into, and a user reached through several subdepartments is counted once for each.
            if (Entity.isUserName(sName))
                cMembers++;
            else                
            {
                Group g = gm.getGroup(sName);
                if (g != null && g.isSubdepartment())
                    cMembers += g.getCountDepartmentMembers();
            }
        }
        return cMembers;            
    }
    
    /** Return forwarding user name to forward to, or null if no
     * forwarding allowed right now.
     */
    public String getForwardingName()
    {
        // Value 2 forwards to the stored name. Value 4 uses the first member who is off the
        // network and forwarding, and gives null if there is none.
        if (gi.fi.iForwarding == 2)
            return gi.fi.sForwardingName;
        else if (gi.fi.iForwarding == 4)
        {
            User u = getOffNetworkForwardingUser(0);
            if (u != null) return u.getForwardingName();
        }
        return null;
    }

    /**
     * Returns a member of this group, searched recursively, who is not
     * connected and is forwarding, or null.
     * @param iPriority Priority.
     */
    public User getOffNetworkForwardingUser(int iPriority)
    {
        // Searches depth first in member order and skips names with no entity. A user returned
        // from a subgroup already passes the test below.
        for (int i = 0; i < gi.msMembers.size(); i++)
        {
            GroupInfo.Member m = gi.msMembers.elementAt(i);
            Entity e = Entity.getEntity(s, m.sName);
            if (e != null)
            {
                User u = null;
                if (e.isUser())
                    u = (User) e;
                else if (e.isGroup())
                    u = ((Group) e).getOffNetworkForwardingUser(iPriority);
                if (u != null && ! u.isConnected() && u.isForwarding())
                    return u;
            }
        } // for loop
        return null;
    } //getOffNetworkForwardingUser

    /**
     * Returns phone number to forward to, or null if no
     * forwarding allowed right now.
     */
    public PhoneNumber getForwardingNo(Party pCaller)
    {
        // Value 1 forwards to the stored number, using this group's forwarding PIN.
        if (gi.fi.iForwarding == 1)
            return PhoneNumber.create(getSite(), null,
                gi.fi.sForwardingNo, getForwardingPIN());
        else if (gi.fi.iForwarding == 4)
        {
            User u = getOffNetworkForwardingUser(0);
            if (u != null) return u.getForwardingNo(pCaller);
        }
        return null;
    } //getForwardingNo
    
    /**
     * Returns group pin.
     */
    public String getPIN()
    { 
        return gi.p.sPIN;
    }

    /**
     * Return the PIN to use for external forwarding. If the group has no
     * PIN, we return the site's PBXSite's general PIN.
     */
    public String getForwardingPIN()
    {
        // An empty group PIN falls back to the PIN of the site's PBX site.
        if(getPIN().equals(""))
            return getSite().getPBXSite().getPIN();
        return getPIN();
    }

    /**
     * Return cost center for group.
     */
    public String getCostCenter()
    {
        return gi.p.sCostCenter;
    }
    
    public EntityData getEntityData()
    {
        return getGroupData();
    }

    public GroupData getGroupData()
    { 
        // The data includes the current department call info from the call manager.
        return new GroupData(sName, gi, dcm.getDeptCallInfoSet()); 
    }

    /**
     * Returns subset of members of group that are connected right now.
     */
    public UserSet getConnectedMembers()
    {
        // Only immediate user members are considered; users inside subgroups are not included.
        EntitySet es = getImmediateMembers();
        UserSet us = new UserSet();
        for (int i = 0; i < es.size(); i++)
        {
            Entity e = es.elementAt(i);
            if (e.isUser() && ((User) e).isConnected())
                us.addMulti((User) e);
        }
        return us;
    }
    
    /**
     * Returns connected users logged in to devices owned by the group.
     */
    public UserSet getConnectedUsersWithOwnedDevices()
    {
        DeviceSet ds = s.getDeviceMan().getDevicesOwnedByGroup(getName());
        UserSet us = new UserSet();
        for (int i = 0; i < ds.size(); i++)
        {
            User u = ds.elementAt(i).getLoggedInUser();
            if (u != null && u.isConnected())
                us.addMulti(u);
        } 
        return us;
    }
    
    /**
     * Return the department caller information manager.
     */
    public DeptCallMan getDeptCallMan()
    {
        return dcm;
    }
    
    /**
     * Add new DepartmentCallInfo instances to hash table of calls
     * involving this department.
     */
    public void addDeptCallInfo(StringSet ssNames)
    {
        dcm.addDeptCallInfo(ssNames);
    }
    
    /**
     * Clear call info for group.
     */
    public void clearDeptCallInfo()
    {
        dcm.clearDeptCallInfo();
    }
    
    /**
     * Return FreqDeptInfoSet of frequent departments for the group
     * in the group's own site.
     */
    public FreqDeptInfoSet getFreqDeptInfoSet()
    {
        // Limited to the group's own site.
        return getFreqDeptInfoSet(new StringSet(getSiteName()));
    }
    
    /**
     * Return FreqDeptInfoSet of frequent departments for the group
     * in the given sites.
     */
    public FreqDeptInfoSet getFreqDeptInfoSet(StringSet ssSites)
    {
        return DeptCallMan.getFreqDeptInfoSet(new GroupSet(this), ssSites);
    }
    
    /**
     * Update the group's FreqDeptInfoSet.
     */
    public void updateFreqDeptInfoSet(FreqDeptInfoSet fdis) 
    { 
        dcm.updateFreqDeptInfoSet(fdis);
    }
    
    @Override
    public String toString() { return getExtName(); }
}
