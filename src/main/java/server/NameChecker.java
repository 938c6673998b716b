package server;

import java.util.Hashtable;

/**
 * A class for checking names for clashes.
 */
public class NameChecker extends DataChecker
{
    // System server
    private Server s;

    // Hashtable of name entries
    private Hashtable ht;

    // Returned set of warnings
    private WarningSet ws;

    // Event on completion
    private Q.Event evDone;

    // Name list iterator
    private int iState;

    // NameInfo manager
    private NameInfoMan nim;

    /**
     * Constructor.
     */
    public NameChecker(Server s, WarningSet ws, Q.Event evDone)
    {
        // Create data structures
        this.s = s;
        this.ws = ws;
        this.evDone = evDone;
        ht = new Hashtable();
        nim = s.getNameInfoMan();
    }

    /**
     * {@inheritDoc}
     *
     * Checks names for clashes.
     */
    @Override
    public void check()
    {
        // Force an event that will check a list
        StringSet ssNames = getNames(iState++);
        // iState walks lists 0 to 4, and getNames returns null past the last list, which ends the
        // run by posting evDone. Each list is walked by its own CheckEvent, which calls check()
        // again when finished, so the lists are processed strictly one after another.
        if (ssNames == null)
        {
            // We're done
            s.post(evDone);
        }
        else
        {
            // Check the next list
            s.post(new CheckEvent(ssNames));
        }
    }

    /**
     * Gets the name of the list in iState.
     */
    private StringSet getNames(int iState)
    {
        // The hashtable accumulates entries across all lists. Each entity is compared only with
        // entries added before it, so a clashing pair is reported once, by whichever entity is
        // reached later in this order.
        switch (iState)
        {
            case 0:
            {   return(nim.getOrdinaryUserNames()); }
            case 1:
            {   return(nim.getAddressNames());      }
            case 2:
            {   return(nim.getGroupNames());        }
            case 3:
            {   return(nim.getLocationNames());     }
            case 4:
            {   return(nim.getSiteNames());         }

            default:
            {   return(null);                       }
        }
    }

    /**
     * Checking event;  checks one entity per event to avoid hogging the CPU.
     */
    private class CheckEvent extends Q.Event
    {
        // List of entities to check current
        private StringSet ssNames;

        // Index into ssNames of entity currenlty being processed
        private int iName;

        /**
         * Constructor.
         */
        public CheckEvent(StringSet ssNames)
        {
            this.ssNames = ssNames;
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void log()
        {
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void dispatch()
        {
            // Handles one entity per dispatch, then re-posts itself. Names that no longer resolve
            // to an entity are skipped.
            if (iName == ssNames.size())
            {   // Done this list;  go to the next
                check();
            }
            else
            {   // Process the next entity
                Entity e = Entity.getEntity(s, ssNames.elementAt(iName++));
                if (e != null)
                {
                    checkEntity(e);
                }

                // Re-posting the same event object keeps iName, so the next dispatch continues
                // with the following name.
                s.post(this);
            }
        }
    }

    /**
     * Checks an entity against all others for clashing spoken names.
     * @param e with whom to check clashes.
     */
    private void checkEntity(Entity e)
    {
        // Cull everyone
        if (e.isGroup() && ((Group)e).isEveryone())
        {
            // The Everyone group is skipped entirely, so its spoken names never enter the table
            // and never clash.
            return;
        }

        // Add all spoken names to the hashtable
        EntitySet esClash = new EntitySet();
        // esClash is created fresh for each entity. Any other entity is therefore reported at most
        // once against this one, even when several of their names clash.
        checkSpokenNames(e, esClash);

        // Check the entity fields
        if (e.isUser())
        {   // Check a user
            checkUser(((User)e), esClash);
        }

        // Check buddies
        if (e.isUser())
        {   // Add all buddy spoken names to the hashtable
            checkBuddies((User)e, esClash);
        }
    }

    /**
     * Checks a name to see if it equals any other within the bucket.
     * @param e the entity under consideration, either as owner of the
     * names or as a Buddy
     */
    private void checkSpokenNames(Entity e, EntitySet esClash)
    {
        StringSet ssSpoken = e.getSpokenNames();

        for (int i = 0; i < ssSpoken.size(); i++)
        {
            checkSpokenName(ssSpoken.elementAt(i), e, null, null, esClash);
        }
    }

    /**
     * Checks a user for prerequisite spoken names.
     * @param u the user
     */
    private void checkUser(User u, EntitySet esClash)
    {
        checkAltSpokenNames(u);
        if (u.isOrdinary())
        {   // Check buddy list if the owning user is ordinary
            checkBuddies(u, esClash);
        }
        else if (u.isAddress())
        {   // Check pager and phone
            checkAddress(u);
        }
    }//checkUser()

    /**
     * Goes through the buddy list of the users and checks for clashes.
     * @param uOwner the owner of the buddy list
     */
    private void checkBuddies(User uOwner, EntitySet esClash)
    {
        BuddySet bs = uOwner.getBuddySet();
        for (int iBuddy = 0; iBuddy < bs.size(); iBuddy++)
        {   // Enter each of the buddies on the list
            checkBuddy(bs.elementAt(iBuddy), uOwner, esClash);
        }
    }

    /**
     * Enters all spoken names of a buddy (that is, nicknames).
     * @param b the buddy
     * @param uOwner owner of the buddy list
     */
    private void checkBuddy(Buddy b, User uOwner, EntitySet esClash)
    {
        StringSet ssSpoken = b.getSpokenNames(s);

        for (int i = 0; i < ssSpoken.size(); i++)
        {   // Enter this spoken name in the hashtable
            checkSpokenName(ssSpoken.elementAt(i), Entity.getEntity(s, b.getName()),
                b, uOwner, esClash);
        }
    }

    /**
     * Enters a spoken name in the hashtable of names and adds a warning if
     * there is already an entity at same site with the same spoken name.
     * @param sSpoken the spoken name
     * @param e the entity under consideration, either as owner of the
     * name or as a Buddy
     * @param b NULL if not a buddy name, the buddy otherwise
     * @param uOwner owner of the buddy list
     */
    private void checkSpokenName(String sSpoken, Entity e, Buddy b, User uOwner,
        EntitySet esClash)
    {
        // Keys are upper-cased, so spoken names are grouped case-insensitively. The new entry
        // becomes the head of the chain and links to the previous head.
        NameEntry neFirst = (NameEntry)ht.get(Text.toUpperCase(sSpoken));
        NameEntry neNew = new NameEntry(sSpoken, e, b, uOwner, neFirst);

        // Check all matching name entries
        for (NameEntry ne = neFirst; ne != null; ne = ne.neNext)
        {
            // The new entry is compared with every earlier entry for this name before it is
            // inserted, so it is never compared with itself.
            neNew.checkClash(ne, esClash);
        }

        // Put the new entry into the hashtable
        ht.put(Text.toUpperCase(sSpoken), neNew);
    }

    /**
     * Checks an address for a phone, pager phone or email. If none exists then
     * warn the admin.
     * @param u the address
     */
    private void checkAddress(User u)
    {
        // Warns only when all three fields are empty strings. Any one non-empty field is enough.
        if (u.getPagerPhone().equals("") && u.getEMail().equals("") &&
            u.getDeskPhone().equals(""))
        {
            ws.addMulti(
                new Warning(2, Text.format(
                    "T.Profile for %1 has no phone, pager phone, or email",
                    u.getQualDisplayName()), Text.get("T.Fill in at least one of these")));


        }
    }

    /**
     * Checks the alternate spoken names of a user for being more than one
     * or being the same as the first, last or full name.  If so, a warning
     * is issued.
     * @param u the user
     */
    private void checkAltSpokenNames(User u)
    {
        // Alternate names are compared with the first, last and full names ignoring case.
        StringSet ssAltSpoken = u.getUserInfo().p.ssAltSpoken;

        // Check for multiple spoken names
        if (ssAltSpoken.size() >= 2)
        {
            ws.addMulti(
                new Warning(1, Text.format(
                    "T.Profile for %1 has more than one alternate spoken name",
                    u.getQualDisplayName()), Text.get("T.Check that these names are needed")));
        }

        // Check for alternate names same as first, last, full names
        if (ssAltSpoken.containsIgnoreCase(u.getFullName()) ||
            ssAltSpoken.containsIgnoreCase(u.getFirstName()) ||
            ssAltSpoken.containsIgnoreCase(u.getLastName()))
        {
            ws.addMulti(
                new Warning(2, Text.format(
                    "T.Alternate spoken name for %1 is the same as the first, last, or full name",
                    u.getQualDisplayName()), Text.get("T.Remove alternate spoken name")));
        }
    }

    /**
     * Hash table entry.
     */
    private class NameEntry
    {
        // Spoken name
        private String sSpoken;

        // Entity
        private Entity e;

        // User and buddy if this is a buddy name
        private Buddy b;
        private User uOwner;

        // Next entry 
        private NameEntry neNext;

        /**
         * Constructor.
         */
        public NameEntry(String sSpoken, Entity e, Buddy b, User uOwner,
            NameEntry neNext)
        {
            this.sSpoken = sSpoken;
            this.e = e;
            this.b = b;
            this.uOwner = uOwner;
            this.neNext = neNext;
        }

        /**
         * Returns whether this is a buddy entry.
         */
        private boolean isBuddyEntry()
        {
            return (b != null);
        }

        /**
         * Checks this name entry for name clashes and prints warnings.
         */
        private void checkClash(NameEntry ne, EntitySet esClash)
        {
            // Check for clash
            if (isNameClash(ne) && !esClash.contains(ne.e))
            {   // Report warning
                // When the identifying prompt texts are equal, the two entities cannot be told
                // apart by prompt, so the warning carries an action message. Otherwise the warning
                // has an empty action. Either way ne.e then goes into esClash to suppress repeat
                // reports.
                if (e.getIdentPromptText().equals(ne.e.getIdentPromptText()))
                {
                    ws.addMulti(new Warning(
                        2, getClashMessage(ne), getActionMessage(ne)));
                }
                else
                {
                    ws.addMulti(new Warning(
                        0, getClashMessage(ne), ""));
                }

                // Don't check these again
                esClash.add(ne.e);
            }
        }

        /**
         * Get the clash message for a clash.
         */
        private String getClashMessage(NameEntry ne)
        {
            return(Text.format(
                "T.%1 and %2 each have spoken names identical or similar to \"%3\"",
                getEntityName(), ne.getEntityName(), sSpoken));
        }

        /**
         * Get the action message for a clash.
         */
        private String getActionMessage(NameEntry ne)
        {
            if (isBuddyEntry())
            {
                return(Text.format(
                    "T.Choose a non-conflicting nickname for %1",
                    getEntityName()));
            }
            else if (ne.isBuddyEntry())
            {
                // Delegates with the roles swapped so that the action names the buddy whose
                // nickname should change.
                return(ne.getActionMessage(this));
            }
            else if (e.isUser())
            {
                if (((User)e).getUserInfo().p.sIdentPhrase.equals(""))
                {
                    return(Text.format(
                        "T.Choose a unique identifying phrase for %1",
                        getEntityName()));
                }
                else if (((User)ne.e).getUserInfo().p.sIdentPhrase.equals(""))
                {
                    // Delegates with the roles swapped so that the action names the user who lacks
                    // an identifying phrase.
                    return(ne.getActionMessage(this));
                }
                else
                {
                    return(Text.format("T.Choose non-conflicting identifying phrases for %1 and %2",
                        getEntityName(), ne.getEntityName()));
                }
            }
            else
            {
                return(Text.format("T.Choose non-conflicting names for %1 and %2",
                    getEntityName(), ne.getEntityName()));
            }
        }


        /**
         * Returns the entity name for this name entry.
         */
        private String getEntityName()
        {
            if (isBuddyEntry())
            {
                return(Text.format("T.Buddy %1 of %2",
                    b.getNickName(), uOwner.getQualDisplayName()));
            }
            else
            {
                return(e.getQualDisplayName());
            }
        }

        /**
         * Tests whether this name entry clashes with the argument.
         */
        private boolean isNameClash(NameEntry ne)
        {
            // Clash rules: an entity never clashes with itself. A buddy entry clashes only within
            // its own owner's list, or with a non-buddy entity at the owner's site. Two non-buddy
            // entities clash when they share a site or either site is global.
            if (e == ne.e)
            {   // Same entity
                return(false);
            }
            else if (isBuddyEntry() || ne.isBuddyEntry())
            {   // User/buddy level check
                // A buddy entry never clashes with a buddy entry on a different owner's list.
                if (isBuddyEntry() && ne.isBuddyEntry() && uOwner != ne.uOwner)
                {   // Different user lists
                    return(false);
                }
                else if (uOwner == ne.uOwner)
                {   // Same buddy list
                    // This branch is reached only when both entries are buddies on the same list,
                    // because a non-buddy entry has a null uOwner. So ne.b is non-null here, and
                    // the nickname comparison is case-sensitive.
                    return(b.getNickName().equals(ne.b.getNickName()));
                }
                else if (!isBuddyEntry())
                {   // Check entity against NE owner
                    // A non-buddy entity clashes with another user's buddy only when it sits at
                    // that buddy owner's site.
                    return(e.getSite() == ne.uOwner.getSite());
                }
                else
                {   // Check NE entity against owner
                    return(ne.e.getSite() == uOwner.getSite());
                }
            }
            else
            {   // Entirely different entities
                // An entity at a global site clashes with a same-named entity at any site.
                return(e.getSite() == ne.e.getSite() ||
                    e.getSite().isGlobal() || ne.e.getSite().isGlobal());
            }
        }
    }
}
