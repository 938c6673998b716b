/*
 * Scans each user and group name for phone numbers that another user or group on the same PBX site
 * also has, and adds warnings for the clashes to the WarningSet. The work runs as a queued event
 * that handles one name per dispatch and reposts itself. Once all names are done, it posts the
 * completion event.
 */
package server;

import java.util.Hashtable;

/**
 * Check for shared phone numbers on site
 */
public class PhoneChecker extends DataChecker
{
  private Server s;
  /**
   * Holds the names of entities already checked. A clash with one of these is skipped because that
   * entity's own check has already reported the pair.
   */
  private Hashtable ht;
  private WarningSet ws;
  private Q.Event evDone;

  /**
   Construct with the given server, WarningSet, and completion Q.Event
   */
  public PhoneChecker(Server s, WarningSet ws, Q.Event evDone)
  {
    this.s = s;
    this.ws = ws;
    this.evDone = evDone;
    ht = new Hashtable();
  }

  public void check()
  {
    s.post(new CheckEvent());
  }

  private class CheckEvent extends Q.Event
  {
    private StringSet ssNames;
    private int iName;

    public CheckEvent()
    {
      // The name list is taken once when the event is built, so names added during the scan are
      // not visited.
      ssNames = s.getNameInfoMan().getUserAndGroupNames();
    }

    // no logging; this event is reposted once per name
    public void log()
    {
    }

    public void dispatch()
    {
      if (iName == ssNames.size())
      {
        s.post(evDone);
      }
      else
      {
        Entity e = Entity.getEntity(s, ssNames.elementAt(iName++));
        checkClash(e, getPhoneNos(e));
        // Reposting instead of looping lets other queued events run between names.
        s.post(this);
      }
    }
  }

  private StringSet getPhoneNos(Entity e)
  {
    StringSet ss = new StringSet();
    if (e.isUser())
    {
      ss.addNonEmpty(((User) e).getSyvarioPhone());
      ss.addNonEmpty(((User) e).getDeskPhone());
    }
    else
    {
      // Any entity that is not a user is treated as a group, and empty numbers are not added.
      ss.addNonEmpty(((Group) e).getGroupInfo().p.sPhone);
    }
    return ss;
  }
  
  private void checkClash(Entity e, StringSet ssPhones)
  {
    for (int i = 0; i < ssPhones.size(); i++)
      checkClash(e, ssPhones.elementAt(i));
  }
  
  private void checkClash(Entity e, String sPhone)
  {
    Site sitPBX = e.getSite().getPBXSite();
    checkClashWithUser(e, sPhone, sitPBX);
    checkClashWithGroup(e, sPhone, sitPBX);
    ht.put(e.getName(), "");
  }
  
  private void checkClashWithUser(Entity e, String sPhone, Site sitPBX)
  {
    UserSet us = new UserSet();
    us.add(s.getUserMan().getUsersWithDeskPhone(sPhone, sitPBX));
    us.add(s.getUserMan().getUsersWithSyvarioPhone(sPhone, sitPBX));

    if (us.isEmpty())
      return;

    for (int i = 0; i < us.size(); i++)
    {
      User u = us.elementAt(i);
      if (u == e) // skip the entity itself
        continue;
      if (ht.get(u.getName()) == null)
        addWarning(e, u);
    }
  }

  private void checkClashWithGroup(Entity e, String sPhone, Site sitPBX)
  {
    GroupSet gs = s.getGroupMan().getGroupsWithPhoneNo(sPhone, sitPBX);
    for (int i = 0; i < gs.size(); i++)
    {
      Group g = gs.elementAt(i);
      if (g == e)
        continue;
      if (ht.get(g.getName()) == null)
        addWarning(e, g);
    }
  }    

  private void addWarning(Entity e, Entity eOther)
  {
    ws.addMulti(new Warning(2, Text.format(
      "T.%1 has been assigned the same extension as %2", e.getQualDisplayName(), eOther.getQualDisplayName()),
      Text.get("T.Change at least one of the two numbers")));
  }
}
