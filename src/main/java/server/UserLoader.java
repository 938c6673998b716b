/*
 * Loads, creates, updates, removes and backs up user records through the server's user manager.
 * Restore reads a keyed set of records, each merged over a shared default, and hands them to
 * createUser. createUser trims and checks the fields, checks licenses, then registers the user and
 * loads its messages, reminders and enrollments. Updates read or merge new data over the stored
 * record and recheck login, MAC and license limits before writing. Backup posts one event that
 * writes a single user per dispatch and reposts itself until every name is written. The
 * trimRemoved methods strip references to entities that no longer exist.
 */
package server;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserLoader extends Loader {
  
  private static final Logger log = LoggerFactory.getLogger(UserLoader.class);

  /**
   * Taken from the server at construction; every lookup, create, update and remove below goes
   * through it.
   */
  protected UserMan um;

  public UserLoader(Server s, int iSession) { this(s, iSession, null); }

  public UserLoader(Server s, int iSession, StringBuffer sbError) {
    super(s, iSession, sbError);
    um = s.getUserMan();
  }

  // LOAD/BACKUP

  @Override
  public void load(VSDataInputStream dis, String sKey)
    throws DLException
    {
        if (!dis.readSetX(sKey))
          error(Text.format(
                "T.Expecting user data on key %1.",
				sKey));
      // One default record serves as the read base for every user in the set.
      UserData udDefault = new UserData(s);
      // With c users, progress is i*100/c: for c=4, i=1 reports 25. When c is 0 the loop body
      // never runs, so there is no division by zero.
      int c = dis.size();
      for (int i = 0; i < c; i++) {
        dis.readSet(i, "loadUsers");
        // A user that fails is reported and the loop goes on to the next one; endReadSet still
        // runs because the catch does not rethrow.
        try {
          UserData ud = loadUser(dis, udDefault);
		  reportStatus(Text.get("T.Adding users..."),
			  ud.ui.p.getFullName(),
			  i*100/c);
        }
        catch (DLException e) {
		  reportError(Text.get("T.Adding users..."),
			  e.getMessage(),
			  i*100/c);
        }
        dis.endReadSet("loadUsers");
      }
      dis.endReadSet();
  }

  // REC LOAD

  @Override
  public EntityData load(VSDataInputStream dis) throws DLException {
    return loadUser(dis, new UserData(s));
  }

  /**
   * Reads one record over udDefault and then runs it through all of createUser's checks.
   */
  public UserData loadUser(VSDataInputStream dis, UserData udDefault) 
    throws DLException 
    {
      UserData ud = UserData.read(dis, udDefault);
      createUser(ud);
      return ud;
  }

  // CREATE

  @Override
  public EntityData create(EntityData ed) throws DLException {
    return createUser((UserData)ed);
  }

  public UserData createUser(UserData ud)
    throws DLException 
    {
      // trim fields
      ud.ui.p.sLogin = ud.ui.p.sLogin.trim();
      ud.sName = ud.sName.trim();
      ud.ui.p.sFirst = ud.ui.p.sFirst.trim();
      ud.ui.p.sLast = ud.ui.p.sLast.trim();
	
      // check fields
      User u;
      // An empty login skips the uniqueness check, so several users may share an empty login.
      if (!ud.ui.p.sLogin.equals("") && (u=um.getUserWithLogin(ud.ui.p.sLogin)) != null)
        error(Text.format(
              "T.Cannot create user with User ID %1 - user %2 in site %3 already has that User ID.",
              ud.ui.p.sLogin,
              u.getFullName(),
              getExtName(u.getSiteName())),
              4);
      // The login matching the localized administrator text, in any case, is refused.
      if (Text.equalsIgnoreCase(ud.ui.p.sLogin, Text.get("T.Administrator")))
        error(Text.format(
              "T.Cannot create user with User ID %1",
              ud.ui.p.sLogin),
              28);
      User u1;
      // An empty internal name skips this check.
      if (!ud.sName.equals("") && (u1=um.getUser(ud.sName)) != null)
        error(Text.format(
            "T.Cannot create user with internal name %1 - internal name already used by %2.",
            ud.sName,
            u1.getFullName()),
		  4);
      
      // Ordinary users and address book entries are both checked against site capacity; they
      // differ only in the message.
      if (ud.ui.p.isOrdinary() && !um.checkCapacity(ud.ui))
        error(Text.format(
              "T.cannot create user with User ID %1 - capacity limit exceeded for site %2",
              ud.ui.p.sLogin,
              getExtName(ud.ui.p.sSite)),
              28);
      
      if (ud.ui.p.isAddress() && !um.checkCapacity(ud.ui))
        error(Text.format(
            "T.cannot create address book entry with name %1 - capacity limit exceeded for site %2",
            ud.ui.p.getFullName(),
            getExtName(ud.ui.p.sSite)),
		  28);
      
      checkLicense(ud.ui);

      // create the user
      create(ud);
	
      return ud;
  }

  /**
   * A licensed count of 0 means no limit for that count. For example, with 50 user licenses and 50
   * users, a new ordinary user is refused.
   */
  protected void checkLicense(UserInfo ui) throws DLException {
	  if (!ui.p.isOrdinary())
		  // only ordinary users count against licenses
		  return;

	  LicenseMan lm = s.getLicenseMan();
    
	  int cLicenses = lm.getCountUsers();
      if (cLicenses != 0 && um.getCountUsers() >= cLicenses)
		  error(Text.format(
			  "T.Cannot create user %1 - license limit exceeded.",
			  ui.p.getFullName()),
			  11);
      
      int cLogins = lm.getCountLogins();
      // The login limit applies only when a MAC address is set.
      if (!ui.ma.isNull() && cLogins != 0 &&
		  um.getCountLogins() >= cLogins)
		  error(Text.format(
			  "T.Cannot create user %1 - login license limit exceeded.",
			  ui.p.getFullName()),
			  17);

	  int cPhoneAccess = lm.getCountPhoneAccess();
	  // This rejects only when the current count equals the licensed count exactly and the user
	  // would have phone access. With 0 licenses and 0 phone users the counts are equal, so any
	  // phone-access user is refused.
	  if (cPhoneAccess == um.getCountPhoneAccess() &&
		  ui.o.isPhoneAccess(s.getSystemInfo()))
		error(Text.format(
			  "T.Cannot create user %1 - phone access license limit exceeded.",
			  ui.p.getFullName()),
			  36);
  }

  /**
   * Stale references are trimmed before registering. um.createUser's returned name replaces
   * ud.sName, so the lookup and the message, reminder and enrollment loads use that name.
   * resetDeliveryStatus runs before the text messages are loaded.
   */
  protected void create(UserData ud) {
      trimRemoved(ud.ui);
      ud.sName = um.createUser(ud.sName, ud.ui);
      User u = um.getUser(ud.sName);
      u.getVMessageMan().loadMessages(ud.vms);
	  resetDeliveryStatus(ud.tms);
      u.getTMessageMan().loadMessages(ud.tms);
      u.getVReminderMan().loadReminders(ud.vrs);
      s.getEnrollmentMan().loadEnrollments(ud.es);
  }

  /**
   * Hook for subclasses to alter text message status before create loads the messages.
   */
  protected void resetDeliveryStatus(TMessageSet tms) {
	// no-op by default; subclasses may override
  }

  // UPDATE

  public UserData updateUserWithLogin(VSDataInputStream dis) 
	throws DLException 
	{
		String sLogin = dis.readLoginName("Login Name", "", true);
		User u = um.getUserWithLogin(sLogin);
		if (u == null)
		  error(Text.format(
			"T.Cannot update user with User ID %1 - no such user exists.",
			sLogin),
			5);
		// The stored record is the read base, so fields absent from the stream keep their current
		// values.
		return update(UserData.read(dis, u.getUserData()));
  }

  @Override
  public EntityData update(VSDataInputStream dis) throws DLException {
    String sName = dis.readUserName("Internal Name", "", true);
    User u = um.getUser(sName);
    if (u == null) 
      error(Text.format(
            "T.Cannot update user with internal name %1 - no such user exists.",
            sName),
            24);
    return update(UserData.read(dis, u.getUserData()));
  }

  @Override
  public EntityData update(EntityData edNew, EntityData edBase)
    throws DLException 
	{
      return updateUser((UserData)edNew, (UserData)edBase);
  }

  /**
   * The merge runs only when the base is not null. It combines the new data with the user's
   * current info and the base before the checks in update.
   */
  public EntityData updateUser(UserData udNew, UserData udBase)
    throws DLException 
    {
      // merge udNew and udBase into a new user data record
      User u = um.getUser(udNew.sName);
      if (u == null)
        error(Text.format(
              "T.Cannot update user with internal name %1 - no such user exists.",
              udNew.sName),
              24);
      if (!udBase.ui.isNull())
        udNew.ui.merge(s.getSystemInfo(), u.getUserInfo(), udBase.ui);
      return update(udNew);
  } 

  private UserData update(UserData ud)
    throws DLException 
    {
      User u = um.getUser(ud.sName);
      
      String sLogin = ud.ui.p.sLogin;
      User uLogin =  um.getUserWithLogin(sLogin);
      // A login equal to the current one, ignoring case, passes. A login held by a different user
      // fails with code 4.
      if (!Text.equalsIgnoreCase(u.getLoginName(), sLogin) && 
		  uLogin != null && 
		  u != uLogin)
		  error(Text.format(
			"T.Cannot update user %1 - user with User ID %2 already exists.",
			u.getFullName(),
			sLogin),
			4);
      if (Text.equalsIgnoreCase(sLogin, Text.get("T.Administrator")))
        error(Text.format(
              "T.Cannot update user - user cannot have User ID %1.",
              sLogin),
              28);
      // if badging, enough licenses must be purchased for new login
      int cLogins = s.getLicenseMan().getCountLogins();
      // Users that already have a badge assigned skip the login license count.
      if (!u.isBadgeAssigned() && !ud.ui.ma.isNull() && cLogins != 0 &&
		  um.getCountLogins() >= cLogins)
		  error(Text.format(
			"T.Cannot update user %1 - login license limit exceeded.",
			u.getFullName()),
			17);

	  // active users cannot change MAC addresses
	  if (u.isActive() && !u.getMACAddr().equals(ud.ui.ma))
		  error(Text.format(
			"T.Cannot update active user %1 - update changes MAC address.",
			u.getFullName()),
			25);

	  int cPhoneAccess = s.getLicenseMan().getCountPhoneAccess();
	  // Users who already have phone access are not counted again, so only a new grant can hit the
	  // limit.
	  if (cPhoneAccess == um.getCountPhoneAccess() &&
		  ud.ui.o.isPhoneAccess(s.getSystemInfo()) &&
		  !u.isPhoneAccess())
		error(Text.format(
				"T.Cannot update user %1 - phone access license limit exceeded.",
				u.getFullName()),
				36);

      // update user 
	  update(ud.sName, ud.ui);
	
      return ud;
  }

  /**
   * Trims references to removed entities before handing the info to the manager.
   */
  protected void update(String sName, UserInfo ui) throws DLException {
   trimRemoved(ui);
   um.updateUser(sName, ui); 
  }

  //REMOVE

  public String removeUser(VSDataInputStream dis) throws DLException {
    	String sLogin = dis.readLoginName("Login Name", "", true);
	    User u = um.getUserWithLogin(sLogin);
	    if (u == null)
	      error(Text.format(
	            "T.Cannot remove user with User ID %1 - no such user exists.",
	            sLogin),
		        5);
	    // Removal is by internal name; the login is returned to the caller.
	    removeUser(u.getName());
	    return sLogin;
  }

  public void removeUser(String sName) throws DLException {
    	um.removeUser(sName);
  }

  @Override
  public void remove(String sName) throws DLException {
    // Unlike removeUser(String), this checks that the user exists first.
    User u = um.getUser(sName);
    if (u == null)
      error(Text.format(
            "T.Cannot remove user with internal name %1 - no such user exists.",
            sName),
	        24);
    um.removeUser(sName);
  }


  // MESSAGE UPDATES

  public void addVMessage(String sUserName, VMessage m) throws DLException {
    User u = um.getUser(sUserName);
    u.getVMessageMan().addMessage(m);
  }

  public void updateVMessage(String sUserName, VMessage m) throws DLException {
    User u = um.getUser(sUserName);
    u.getVMessageMan().updateMessage(m.getTimeStamp(), m.getStatus());
  }

  public void addTMessage(String sUserName, TMessage m) throws DLException {
    User u = um.getUser(sUserName);
    u.getTMessageMan().loadMessage(m);
  }

  public void updateTMessage(String sUserName, TMessage m) throws DLException {
    User u = um.getUser(sUserName);
    u.getTMessageMan().updateMessage(m.getSeqNo(), m.getStatus());
  }

	public void addVReminder(String sUserName, VReminder m) throws DLException {
		User u = um.getUser(sUserName);
		u.getVReminderMan().addReminder(m);
	}

	public void updateVReminder(String sUserName, VReminder m) throws DLException {
		User u = um.getUser(sUserName);
		u.getVReminderMan().updateReminder(m, m.getLastSentTime());
	}

	public void removeVReminder(String sUserName, VReminder m) throws DLException {
		User u = um.getUser(sUserName);
		u.getVReminderMan().deleteReminder(m);
	}

  // BACKUP

  @Override
  public void unload(final VSDataOutputStream dos, String sKey, Q.Event evDone) {
    // The set opened here is closed by the event's last dispatch, not by this method.
    dos.writeSetX(sKey);
    class UnloadUsersEvent extends Q.Event {
		
      /**
       * Names are captured once at construction; a user deleted afterwards is reported as deleted
       * instead of written.
       */
      private StringSet ssUsers;
      private int cUnloaded;
	  
      public UnloadUsersEvent() {
		NameInfoMan nim = s.getNameInfoMan();
		ssUsers = nim.getOrdinaryUserNames();
		ssUsers.addMulti(nim.getAddressNames());
		ssUsers.addMulti(nim.getPersonalNames());
		cUnloaded = 0;
      }
	  
	  @Override
	  public void log() {
	  }
	  
	  @Override
	  public void dispatch() {
		  // Once every name is consumed, the set is closed and evDone is posted to signal
		  // completion.
		  if (cUnloaded == ssUsers.size()) {
			  dos.endWriteSet();
			  s.post(evDone);
		  }
		  else {
			  String sUser = ssUsers.elementAt(cUnloaded++);
			  User u = um.getUser(sUser);
			  if (u != null) {
				  dos.writeSet();
				  u.getUserData().write(dos);
				  dos.endWriteSet();
				  reportStatus(Text.get("T.Backing up users..."),
					  u.getFullName(),
					  getPercentDone());
			  }
			  else {
				  reportStatus(Text.get("T.Backing up users..."),
					  Text.format("T.User with internal name %1 was deleted.", sUser),
					  getPercentDone());
			  }
			  // Reposting itself writes one user per dispatch until the names run out.
			  s.post(this);
		  }
	  }
	  
	  private int getPercentDone() {
		  // For example, 3 of 12 users unloaded gives 25. An empty name set never reaches here,
		  // because the first dispatch ends at once.
		  return cUnloaded*100/ssUsers.size();
	  }
	  
      @Override
      public String toString() { return "Unload User"; }
    }
    s.post(new UnloadUsersEvent());
  }

  /**
   * With bValidate true, only the user's existence is checked and nothing is removed.
   */
  protected void removeUser(UserInfo ui, boolean bValidate)
	throws DLException
	{
      User u = um.getUserWithLogin(ui.p.sLogin);
      if (u == null)
        error(Text.format(
		  "T.Cannot remove user with User ID %1 - no such user exists.",
          ui.p.sLogin));
      
      if (!bValidate)
		  um.removeUser(u.getName());
	}

	// trimRemoved

  	@Override
  	public void trimRemoved() {
		// Each user's info is trimmed on a copy and written back only when something was trimmed.
		// Personal users with no owner, or missing from the owner's buddy set, are removed.
		Enumeration e = um.getUserEnum();
		while (e.hasMoreElements()) {
			User u = (User)e.nextElement();
			UserInfo uiC = u.getUserInfo().copy();
			if (trimRemoved(uiC) > 0)
				um.updateUser(u.getName(), uiC);
			if (u.isPersonal()) {
				if (u.getOwner() == null) {
					log.warn("Outside buddy has no owner, removing orphaned outside buddy: {}.", u.getName());
					um.removeUser(u.getName());
				} else if (u.getOwner().getBuddySet().getBuddyWithName(u.getName()) == null) {
					log.warn("Outside buddy not in owner's buddy list, removing orphaned outside buddy: {}.", u.getName());
					um.removeUser(u.getName());
				}
			}
		}
	}

	/**
	 * Returns the total number of references cleared across the profile, buddy, accept, block,
	 * forwarding and recent call lists. A result above 0 tells the caller to store the info.
	 */
	public int trimRemoved(UserInfo ui) {
		return
			trimRemoved(ui.p) +
			trimRemoved(ui.sc.bsBuddies) +
			trimRemoved(ui.sc.ssAccept) +
			trimRemoved(ui.sc.ssBlock) +
			trimRemoved(ui.fi) +
			trimRemoved(ui.rci);
	}

	private int trimRemoved(UserInfo.Profile p) {
		if (!p.sChatGroup.equals("") && 
			!checkEntityExists(p.sChatGroup)) {
			p.sChatGroup = ""; // chat group was removed
			return 1;
		}
		return 0;
	}

	private int trimRemoved(BuddySet bs) {
		int cTrimmed = 0;
		// Walks from the end so that removing an entry does not shift the entries still to be
		// visited.
		for (int i = bs.size(); i-- > 0; ) {
			if (!checkEntityExists(bs.elementAt(i).getName())) {
				bs.remove(bs.elementAt(i));
				cTrimmed++;
			}
		}
		return cTrimmed;
	}

	private int trimRemoved(UserInfo.ForwardingInfo fi) {
		// forwarding mode 6 targets a named entity
		if (fi.iForwarding == 6 && 
			!checkEntityExists(fi.sForwardingName)) {
			fi.iForwarding = 0; // target was removed
			fi.sForwardingName = "";
			// Returns 1 when the forwarding target was cleared, 0 otherwise.
			return 1;
		}
		return 0;
	}

	private int trimRemoved(UserInfo.RecentCallInfo rci) {
		RecentCallSet rcs = rci.rcs;
		int cTrimmed = 0;
		for (int i = rcs.size(); i-- > 0; ) {
			String sOther = rcs.elementAt(i).sOther;
			// Only entries whose other party is a user or group name are checked; all other
			// entries are kept.
			if ((Entity.isUserName(sOther) || Entity.isGroupName(sOther)) &&
						!checkEntityExists(sOther)) {
				rcs.remove(i);
				cTrimmed++;
			}
		}
		return cTrimmed;
	}

}
