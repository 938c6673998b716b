/*
 * Keeps each user's recent-call history, capped at a configured length, and a reverse index from a
 * name to the users whose history mentions it. The post methods resolve both parties to names and
 * stamp one time. They build one RecentCall per side, notify the application event manager and
 * store it through addRecentCall. That method replaces the user's stored set in UserMan with an
 * updated copy and indexes the entry. load rebuilds index entries from a user's stored history.
 * removeRecentCalls uses the index to strip every entry naming a removed name from the histories
 * that reference it.
 */
package server;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecentCallMan
{
    private static final Logger log = LoggerFactory.getLogger(RecentCallMan.class);

    private static final int cDefaultMaxCalls = 20;

    private UserMan um;

    private Server s;
    private int cMaxCalls;
    /**
     * Maps a name, either the other party or the called group of an entry, to the UserSet whose
     * histories contain it. A user is never indexed under its own name.
     */
    private Hashtable htRefs;

    public RecentCallMan(Server s, UserMan um)
    {
        this.s = s;
        this.um = um;
        // Configured history length, with cDefaultMaxCalls passed as the default.
        cMaxCalls = s.getConfig().getMaxRecentCalls(cDefaultMaxCalls);
        htRefs = new Hashtable();
    }

    public void load(User u)
    {
        // With history turned off, no index entries are added.
        if (!u.getServer().getConfig().isRecentCallHistory())
        {
            return;
        }

        RecentCallSet rcs = u.getUserInfo().getRecentCallInfo().rcs;
        for (int i = 0; i < rcs.size(); i++)
        {
            addToHash(rcs.elementAt(i), u);
        }
    }

    public void postRecentCall(Party pCaller, Entity eOther, Group g, int iCallType, int iPriority, int iResult)
    {
        // Both sides' entries share this one timestamp, so the caller's record and the callee's
        // record carry the same time.
        long iTimestamp = System.currentTimeMillis();
        String sCallerName = getNameOrPhoneNo(pCaller);
        String sOtherName = getNameOrPhoneNo(eOther);
        String sCalledGroup = g == null ? "" : g.getName();
        RecentCall r;
        User u = null;

        // post entry for caller

        if (pCaller.isPhone() || pCaller.isUser())
        {
            u = pCaller.getUser();
            if (u != null)
            {
                // The true flag here and the false flag in the other party's entry tell the two
                // sides of the same call apart.
                r = new RecentCall(u.getName(), iTimestamp, iCallType, iPriority, true, sOtherName, sCalledGroup,
                        iResult);
                s.getApplicationEventMan().notifyRecentCallInfoForUsers(u, r);
                addRecentCall(u, r);
            }
        }

        // post entry for other

        if (Entity.isOrdinaryUserName(eOther.getName()) || eOther.isPhone())
        {
            // The other side's user is looked up by its resolved name. A phone bound to a user
            // therefore maps to that user. When no user is found, nothing is posted or notified
            // for that side.
            User uOther = um.getUser(sOtherName);
            if (uOther != null)
            {
                r = new RecentCall(sOtherName, iTimestamp, iCallType, iPriority, false, sCallerName, sCalledGroup,
                        iResult);
                s.getApplicationEventMan().notifyRecentCallInfoForUsers(uOther, r);
                addRecentCall(sOtherName, r);
            }
        }
    }

    public void postBroadcastToCaller(Party pCaller, Entity eOther, Group g, int iCallType, int iPriority, int iResult)
    {
        long iTimestamp = System.currentTimeMillis();
        String sCallerName = getNameOrPhoneNo(pCaller);
        String sOtherName = getNameOrPhoneNo(eOther);
        String sCalledGroup = g == null ? "" : g.getName();

        // post entry for caller

        if (pCaller.isUser())
        {
            // Only a user caller gets an entry here; a phone caller gets none. The entry is keyed
            // by the resolved caller name.
            RecentCall r = new RecentCall(sCallerName, iTimestamp, iCallType, iPriority, true, sOtherName, sCalledGroup,
                    iResult);
            s.getApplicationEventMan().notifyRecentCallInfoForUsers(pCaller.getUser(), r);
            addRecentCall(pCaller.getUser(), r);
        }
    }

    public void postBroadcastToCallee(Party pCaller, Entity eOther, Group g, int iCallType, int iPriority, int iResult)
    {
        long iTimestamp = System.currentTimeMillis();
        String sCallerName = getNameOrPhoneNo(pCaller);
        String sOtherName = getNameOrPhoneNo(eOther);
        String sCalledGroup = g == null ? "" : g.getName();

        // post entry for other

        if (Entity.isOrdinaryUserName(eOther.getName()))
        {
            // Posts only when the callee's name is an ordinary user name; phones are not checked
            // here.
            RecentCall r = new RecentCall(sOtherName, iTimestamp, iCallType, iPriority, false, sCallerName,
                    sCalledGroup, iResult);
            s.getApplicationEventMan().notifyRecentCallInfoForUsers(um.getUser(sOtherName), r);
            addRecentCall(sOtherName, r);
        }
    }

    /**
     * Returns the user name of a phone bound to a user, otherwise its phone number. If that is
     * empty it falls back to the caller ID. Non-phone parties use their own name.
     */
    private static String getNameOrPhoneNo(Entity eParty)
    {
        String sCaller = null;
        if (eParty.isPhone())
        {
            if (((Phone)eParty).getUser() != null)
            {
                sCaller = ((Phone)eParty).getUser().getName();
            }
            else
            {
                sCaller = ((Phone)eParty).getPhoneNumber().getPhoneNo();
            }
            if (sCaller.isEmpty())
            {
                sCaller = ((Phone)eParty).getCallerID();
            }
        }
        else
        {
            sCaller = eParty.getName();
        }
        return sCaller;
    }

    /**
     * Returns, in stored order, only the entries strictly newer than iTimeStamp. For example,
     * entries at 100, 200 and 300 with iTimeStamp 200 give just the 300 entry.
     */
    public RecentCallSet getRecentCallsByTimeStamp(String sUserName, long iTimeStamp)
    {
        RecentCallSet rcs = um.getRecentCalls(sUserName).copy();
        RecentCallSet rcsByTimeStamp = new RecentCallSet();
        for (int i = 0; i < rcs.size(); i++)
        {
            if (rcs.elementAt(i).iTimestamp > iTimeStamp) {
                rcsByTimeStamp.addMulti(rcs.elementAt(i));
            }
        }
        return rcsByTimeStamp;
    }

    private void addRecentCall(String sUserName, RecentCall rc)
    {
        // Works on a copy and writes it back with setRecentCalls, so the stored set is replaced,
        // never edited in place.
        RecentCallSet rcs = um.getRecentCalls(sUserName).copy();

        // When the list is full, the oldest entry at index 0 is dropped before appending. With a
        // cap of 20, a 21st call evicts the first and becomes the 20th entry.
        if (rcs.size() == cMaxCalls)
            rcs.remove(0);

        rcs.addMulti(rc);

        um.setRecentCalls(sUserName, rcs);

        // The index entry is tied to the user looked up by name.
        addToHash(rc,um.getUser(sUserName));
    }

    private void addRecentCall(User u, RecentCall rc)
    {
        // Same as the name overload, but keyed by the User already in hand.
        RecentCallSet rcs = um.getRecentCalls(u.getUserName()).copy();

        if (rcs.size() == cMaxCalls)
            rcs.remove(0);

        rcs.addMulti(rc);

        um.setRecentCalls(u.getUserName(), rcs);

        addToHash(rc,u);
    }

    public void removeRecentCalls(String sName)
    {
        // The referencing users are fetched before the index entry is deleted. getHash yields an
        // empty set when there are none, so the loops then do nothing.
        UserSet us = getHash(sName);

        removeFromHash(sName);

        for (int i = 0; i < us.size(); i++)
        {
            // Each referencing user loses every entry whose other party or called group equals
            // sName.
            removeRecentCallsWith(us.elementAt(i), sName);
        }

        // If the removed name is itself a user, its own history is cleared. It is also dropped
        // from the index entry under each referencing user's name, since its cleared history no
        // longer names them.
        if (Entity.isOrdinaryUserName(sName))
        {
            User u = um.getUser(sName);

            um.setRecentCalls(sName, new RecentCallSet());

            for (int i = 0; i < us.size(); i++)
            {
                removeFromHash(us.elementAt(i).getName(),u);
            }
        }
    }

    private void removeRecentCallsWith(User u, String sName)
    {
        // Reads the user's live set from its user info, filters it into a new set and stores that
        // set in its place.
        RecentCallSet rcs = u.getUserInfo().rci.rcs;
        RecentCallSet rcsR = new RecentCallSet();
        for (int i = 0; i < rcs.size(); i++)
        {
            RecentCall rc = rcs.elementAt(i);
            if (!rc.sOther.equals(sName) && !rc.sCalledGroup.equals(sName))
            {
                rcsR.addMulti(rc);
            }
        }
        um.setRecentCalls(u.getName(), rcsR);
    }

    private UserSet getHash(String sName)
    {
        // A missing name yields a fresh empty set that is not stored in the table.
        UserSet us = (UserSet)htRefs.get(sName);
        if (us == null)
            us = new UserSet();
        return us;
    }

    private void addToHash(RecentCall rc, User u)
    {
        addToHash(rc.sOther, u);
        // An empty called group is not indexed.
        if (!rc.sCalledGroup.equals(""))
            addToHash(rc.sCalledGroup, u);
    }

    private void addToHash(String sName, User u)
    {
        // A user is never recorded as referencing itself.
        if (!u.getName().equals(sName))
        {
            UserSet us = (UserSet)htRefs.get(sName);
            if (us == null)
            {
                us = new UserSet();
                htRefs.put(sName, us);
            }
            us.add(u);
        }
    }

    private void removeFromHash(String sName)
    {
        htRefs.remove(sName);
    }

    private void removeFromHash(String sName, User u)
    {
        UserSet us = (UserSet)htRefs.get(sName);
        if (us != null)
        {
            us.remove(u);
            // Empty sets are removed, so the table only holds names with at least one referencing
            // user.
            if (us.size() == 0)
                htRefs.remove(sName);
        }
    }
}
