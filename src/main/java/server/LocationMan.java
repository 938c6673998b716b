package server;

import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * This class manages the repository of location information, performing 
 * functions such as adding, removing, and updating locations. It also 
 * caches information in memory for fast lookup.
 */
public class LocationMan
{
    private static final Logger log = LoggerFactory.getLogger(LocationMan.class);

     // Server, DB, hashtable of locations by name, hashtable of locations
     // by AP (access point), StringSet containing deferred removal locations.
    private Server s;
    private DB db;
    /**
     * htName maps location name to Location. htAP maps a MAC hex string to its Location, plus a
     * key one character shorter for any address whose hex string ends in '0'.
     */
    private Hashtable htName, htAP;
    /**
     * Names queued by removeLocation(), removed only once the reaper reports no active count.
     */
    private StringSet ssRemove;

    /**
     * Constructs an instance of the location manager. Information is not 
     * initially loaded and must be loaded explicitly using load().
     */
    public LocationMan(Server s) {
        this.s = s;
        initialize();
    }

    /**
     * Clears the in-memory cache of location information. It does not 
     * clear the repository.
     */
    public void clear() {
        initialize();
    }

    private void initialize() {
        // The DB is fetched again on every call. clear() also drops any queued removals.
        db = s.getDB();
        htName = new Hashtable();
        htAP = new Hashtable();
        ssRemove = new StringSet();
    }
    
    /**
     * Loads the in-memory cache of location information from the 
     * repository.
     */
    public void load() {
        log.info("Loading locations into memory");
        // Entries are put into the current tables, so a name already present is replaced rather
        // than duplicated.
        LocationSet ls = db.getLocations();
        for (int i = 0; i < ls.size(); i++)
            addToHash(ls.elementAt(i));
    }

    /**
     * Gets a location with a specific name.
     *
     * @param sLocationName The location name.
     */
    public Location getLocation(String sLocationName) {
        return (Location) htName.get(sLocationName);
    }
    
    /**
     * Gets a location with a specific external name.
     *
     * @param sExtName The external name, i.e., as displayed to user.
     * @param sSite The site name; if blank, searches all locations.
     */
    public Location getLocationWithExtName(String sExtName, String sSite) {
        Enumeration e = htName.elements();
        int c = htName.size();
        // Returns the first match in hash order. If several locations share an external name,
        // which one is returned is unspecified. sSite must be non-null; "" matches every site.
        while (c-- > 0) {
            Location l = (Location) e.nextElement();
            if (Text.equalsIgnoreCase(l.getExtName(), sExtName) &&
                (sSite.equals("") || sSite.equals(l.getSiteName())))
            {
                return l;
            }
        }
        return null;
    }

    /**
     * Gets a set of locations with the specified names.
     *
     * @param ssLocationNames Set of location names.
     */
    public LocationSet getLocations(StringSet ssLocationNames) {
        LocationSet ls = new LocationSet();
        for (int i = 0; i < ssLocationNames.size(); i++) {
            // A name not in htName gives null from getLocation(), and that value is passed to add.
            Location l = getLocation(ssLocationNames.elementAt(i));
            ls.add(l);
        }
        return ls;
    }

    /**
     * Gets the location associated with a MAC address (access point).
     *
     * @param ma The MAC address.
     * @return The location, or <code>null</code> if none.
     */
    public Location getLocation(MACAddr ma) {
        // A null MAC address resolves to no location without touching htAP.
        if (ma.isNull())
            return null;
            
        // Check for the exact MAC address.
        String sHex = ma.toHexString();
        // If no exact entry exists, the shorter key can still match. It exists only when some
        // registered address's hex string ends in '0'. For example, a registered "...a0" is also
        // stored under "...a", so a lookup of "...a7" misses the exact key and then hits "...a".
        Location l = (Location) htAP.get(sHex);
        if (l == null) {
            // Also check the MAC address without its last hex digit.
            l = (Location) htAP.get(getSubHexString(sHex));
        }
        return l;
    }

    /**
     * Gets a set of name info for each location.
     * 
     * @return A name info set.
     */
    public NameInfoSet getLocationNameInfo() {
        NameInfoSet nis = new NameInfoSet();
        Enumeration e = htName.elements();
        int c = htName.size();
        while (c-- > 0) {
            Location l = (Location) e.nextElement();
            // Sorted insertion makes the result order independent of hash order.
            nis.insertSorted(new NameInfo.LocationNameInfo(l.getName(),
                l.getLocationInfo()));
        }
        return nis;
    }

    /**
     * Gets the external name for a specified MAC address. 
     *
     * @param ma The MAC address.
     * @return The location name, or the MAC address if no location is
     * found.
     */
    public String getExtName(MACAddr ma) {
        Location l = getLocation(ma);
        if (l == null) {
            return ma.toString();
        }
        return l.getExtName();
    }

    /**
     * Gets the description of a specified location.
     *
     * @param sLocationName The location name.
     * @return The description.
     */
    public String getDescription(String sLocationName) {
        // The name must be registered. Otherwise getLocation() returns null and this throws
        // NullPointerException.
        return getLocation(sLocationName).getDescription();
    }
    
    /**
     * Gets a location name prompt for the location corresponding to a 
     * specified MAC address (access point).
     *
     * @param ma The MAC address.
     * @return The location prompt, or a MAC address prompt if no location
     * is associated with the MAC address.
     */
    public Prompt getLocationPrompt(MACAddr ma) {
        Location l = getLocation(ma);
        if (l == null) {
            // The MAC text is spaced out, so the text-to-speech prompt reads it one character at a
            // time.
            return new TTSPrompt(Text.format("T.Access point %1",
                addSpaces(ma.toString())));
        }
        return l.getNamePrompt();
    }

    /**
     * Gets a location name prompt from a MAC address at the system 
     * or at a site, relative to a party.
     *
     * @param ma The MAC address.
     * @param p The party.
     * @return A location name prompt at the system or in the party's site.
     */
    public Prompt getLocationPrompt(MACAddr ma, Party p) {
        Location l = getLocation(ma);
        // The party-relative prompt is used only for a known location. An unknown address falls
        // back to the plain access point prompt.
        if (l == null) return getLocationPrompt(ma);
        return l.getNamePrompt(p);
    }

    /**
     * Gets the number of registered names at the specified site.
     *
     * @param sSite The site name.
     * @return The number of names.
     */
    public int getCountNames(String sSite) {
        int cNames = 0;
        Enumeration e = getLocationEnum();
        while (e.hasMoreElements()) {
            Location l = (Location) e.nextElement();
            // A blank site counts every location. Each location adds its spoken plus spelled
            // names, so 2 spoken and 1 spelled adds 3.
            if ((sSite.equals("") || l.getSiteName().equals(sSite))) {
                cNames += l.getSpokenNames().size() +
                    l.getSpelledNames().size();
            }
        }
        return cNames;
    }

    /**
     * Gets the number of locations.
     *
     * @return The number of locations.
     */
    public int getCountLocations() { return htName.size(); }
    
    // Adds spaces between each character in a string (used for locations
    // that are identified by MAC address).
    //
    private static String addSpaces(String s) {
        StringBuffer sb = new StringBuffer();
        // Strings shorter than 2 are returned unchanged. "ab1" becomes "a b 1".
        if (s.length() < 2) return s;
        int i;
        for (i = 0; i < s.length() - 1; i++) {
            sb.append(s.charAt(i));
            sb.append(" ");
        }
        // After the loop i is length - 1, so the last character is appended without a trailing
        // space.
        sb.append(s.charAt(i));
        return sb.toString();
    }
    
    /**
     * Gets a set of locations that includes the location corresponding 
     * to a MAC address and all neighbor locations. 
     *
     * @param ma The MAC address (access point).
     * @return The location set - empty set when no location found for the
     * MAC address.
     */
    public LocationSet getNeighborhood(MACAddr ma) {
        Location l = getLocation(ma);
        if (l == null) return new LocationSet();
        // Neighbors are looked up by name, and the location itself is added last.
        LocationSet ls = getLocations(l.getLocationInfo().ssNeighbors);
        ls.add(l);
        return ls;
    }

    /**
     * Creates a new location with a system-defined name.
     *
     * @param li The location information.
     * @return The system-generated name of the new location.
     */
    public String createLocation(LocationInfo li) {
        return createLocation("", li);
    }

    /**
     * Creates a location with a specified name.
     *
     * @param sLocationName The location name.
     * @param li The location information.
     * @return  The name of the new location.
     */
    public String createLocation(String sLocationName, LocationInfo li) {
        // Paired with popTrans() at the end. The calls in between open their own nested pairs.
        db.pushTrans();

        // Create an appropriate location name if none specified.
        if (sLocationName.equals(""))
            sLocationName = makeLocationName(li);
        
        // First add the new location to the in-memory hash table and to the
        // repository. Use a temporary null location that has no MAC
        // addresses, so that updateLocationInfo() can be used for the update.
        //
        Location l;
        // The placeholder has null info, so updateLocationInfo() sees an old info with no APs and
        // no neighbors. All new neighbors are then linked, and only the new site's grammar is
        // updated.
        l = new Location(s, sLocationName, LocationInfo.liNull);
        addToHash(l);
        // The repository row must exist before updateLocationInfo() writes it through updateDB().
        db.addLocation(sLocationName, LocationInfo.liNull);
        
        // Now use full update logic to do the update.
        updateLocationInfo(sLocationName, li);

        // Notify UIs and the cluster.
        s.getClusterMan().notifyCreate(sLocationName);

        db.popTrans();
        
        return sLocationName;
    }
    
    // Makes a unique location name based on the external name.
    private String makeLocationName(LocationInfo li) {
        // Use the external name, with spaces replaced by "_" (underscore)
        // and all accented characters replaced with unaccented characters.
        // Prepend "l-" to make location internal names distinguishable from
        // badge internal names. All character case will be initially lower.
        //
        String sRoot = "l-" +
            Text.mapAccentedChars(li.p.sExtName.replace(' ', '_').toLowerCase());

        // For example, "Room A" gives "l-room_a". If that is taken, the next tries are
        // "l-room_a0", then "l-room_a1", and so on. The counter is appended to the root, never to
        // the previous attempt.
        String sLocationName = sRoot;
        for (int i = 0; getLocation(sLocationName) != null; i++)
            sLocationName = sRoot + i;

        return sLocationName;
    }

    /** 
     * Removes a location from the system.
     *
     * <p>If there are active tracked people, removal is deferred until
     * tracking is inactive.
     *
     * @param sLocationName The location name.
     */
    public void removeLocation(String sLocationName) {
        // Queued first, so checkRemoveLocations() can remove it at once when nothing is active.
        // Otherwise it waits for handleAllInactive().
        ssRemove.add(sLocationName);

        // Notify UIs and the cluster.
        s.getClusterMan().notifyDeferredRemove(sLocationName);

        checkRemoveLocations();
    }
    
    /**
     * Removes all locations at a site. Sets and clears grammar deferral
     * around location removal to cause one update to grammars.
     *
     * @param sSiteName The site name.
     */
    public void removeLocationsAtSite(String sSiteName) {
        db.pushTrans();
        
        // Cache the names for the site, since removing locations will
        // change result of getLocationNames().
        //
        StringSet ssNames = getLocationNames(sSiteName);

        s.getGrammarMan().pushDeferGrammarUpdates();
        
        // These removals bypass the deferral queue and the reaper's active count.
        for (int i = 0; i < ssNames.size(); i++)
            removeLocationImmediate(ssNames.elementAt(i));
        ssRemove = ssRemove.difference(ssNames);
            
        s.getGrammarMan().popDeferGrammarUpdates();

        db.popTrans();
    }
    
    /**
     * Sets the site for an existing location.
     *
     * @param sLocationName The location name.
     * @param sSite The site name.
     */
    public void setSite(String sLocationName, String sSite) {
        // The parts are copied so that setting the site does not alter liOld. updateLocationInfo()
        // compares old and new sites to decide which grammars to update.
        LocationInfo liOld = getLocation(sLocationName).getLocationInfo();
        LocationInfo liNew = new LocationInfo(liOld.p.copy(),
            liOld.mas.copy(), liOld.ssNeighbors.copy());
        liNew.p.sSite = sSite;
        updateLocation(sLocationName, liNew);
    }

    /**
     * Called when no people are being tracked to check for deferred 
     * location updates. 
     */
    public void handleAllInactive() { checkRemoveLocations(); }

    // Removes deferred locations if the active count is zero.
    private void checkRemoveLocations() {
        // Both conditions are needed: something must be queued and the active count must be zero.
        if (ssRemove.size() > 0 &&
            s.getReaper().getCountActive() == 0)
        {
            s.getGrammarMan().pushDeferGrammarUpdates();
            
            for (int i = 0; i < ssRemove.size(); i++)
                removeLocationImmediate(ssRemove.elementAt(i));

            s.getGrammarMan().popDeferGrammarUpdates();
            
            // Reached only after every queued removal returns. If one throws, the queue is kept.
            ssRemove.empty();
        }
    }    

    // Removes a location immediately, without deferral.
    private void removeLocationImmediate(String sLocationName) {
        db.pushTrans();

        // Notify UIs and the cluster of the remove.
        s.getClusterMan().notifyPreUpdate(sLocationName);

        // Must run while the location is still in htName, because removePrompt() looks it up by
        // name.
        removePrompt(sLocationName);
        // Updating to null info releases the location's APs from htAP and unlinks it from its
        // neighbors. It also updates the old site's grammar. It re-adds the location to htName,
        // hence the removal below.
        updateLocationInfo(sLocationName, LocationInfo.liNull);
        s.getEnrollmentMan().removeEnrollmentsForName(sLocationName);
        db.removeLocation(sLocationName);
        htName.remove(sLocationName);

        s.getClusterMan().notifyRemove(sLocationName);

        db.popTrans();
    }
    
    // Removes the recording associated with a location.
    private void removePrompt(String sLocationName) {
        // The location must still be registered, or this throws NullPointerException.
        Util.fileDelete(getLocation(sLocationName).getPromptFile());
    }
        
    /**
     * Updates the information for the specified location.
     *
     * @param sLocationName Name of the location to change.
     * @param liNew New location information.
     */
    public void updateLocation(String sLocationName, LocationInfo liNew)
    {
        // Update the server-local objects.
        s.getClusterMan().notifyPreUpdate(sLocationName);
        updateLocationInfo(sLocationName, liNew);
        s.getClusterMan().notifyUpdate(sLocationName);
    }

    // Updates a location without notifying other server objects 
    // (e.g., ClusterMan).
    private void updateLocationInfo(String sLocationName,
        LocationInfo liNew)
    {
        db.pushTrans();

        Location l = getLocation(sLocationName);
        LocationInfo liOld = l.getLocationInfo();

        // Each incoming AP is first taken from whichever location holds it, so one address maps to
        // one location. removeFromHash() must read the old info before setLocationInfo() replaces
        // it. addToHash() must follow it to register the new APs.
        removeAPs(liNew.mas);
        removeFromHash(l);
        // Only the differences are applied to other locations' neighbor sets.
        updateNeighbors(sLocationName, liOld, liNew);
        l.setLocationInfo(liNew);
        addToHash(l);
        s.getNameInfoMan().update(sLocationName, liOld, liNew);

        updateGrammars(liOld, liNew);
        
        // Update the database.
        updateDB(l);

        db.popTrans();
    }

    // Handles updating grammars associated with location.
    private void updateGrammars(LocationInfo liOld, LocationInfo liNew) {
        // Grammar updates are skipped entirely while restoring.
        if (RestoreMan.isRestoring()) return;

        // Update the location recognition grammar if names or site have 
        // changed.
        //
        if (isLocationNamesGrammarChange(liOld, liNew)) {
            updateLocationNamesGrammars(liOld, liNew);
        }
    }

    // Determines whether grammars need to be updated given a change in 
    // location info.
    //
    private boolean isLocationNamesGrammarChange(LocationInfo liOld,
        LocationInfo liNew)
    {
        if (!liNew.p.getSpokenNames().equals(liOld.p.getSpokenNames()))
            return true;
        if (!liNew.p.getSpelledNames().equals(liOld.p.getSpelledNames()))
            return true;
        if (!liNew.p.sSite.equals(liOld.p.sSite))
            return true;
        
        return false;
    }

    // Updates grammars for name or site change.
    private void updateLocationNamesGrammars(LocationInfo liOld,
        LocationInfo liNew)
    {
        // Update one or two grammars.
        if (liOld.isNull()) {
            // Old info null means creation, so only the new site's grammar is built. Otherwise the
            // old site's grammar is always rebuilt, and the new site's also if it differs and is
            // not null. Moving from site A to B rebuilds A and B. Removal rebuilds only A.
            updateLocationNamesGrammar(liNew);
        } else {
            updateLocationNamesGrammar(liOld);
            if (!liNew.isNull() && !liNew.p.sSite.equals(liOld.p.sSite))
                updateLocationNamesGrammar(liNew);
        }
    }

    // Updates one site grammar.
    private void updateLocationNamesGrammar(LocationInfo li) {
        s.getGrammarMan().updateLocationNames(li.p.sSite);
    }

    // Updates neighbor links from one location.
    private void updateNeighbors(String sLocationName, LocationInfo liOld,
        LocationInfo liNew)
    {
        // Update neighbors. Remove lost ones and add new ones.
        removeNeighbors(sLocationName,
            liOld.ssNeighbors.difference(liNew.ssNeighbors));
        // Links are removed before they are added. Each side gets only the set difference.
        addNeighbors(sLocationName,
            liNew.ssNeighbors.difference(liOld.ssNeighbors));
    }

    // Removes neighbor links with a set of neighbors.
    private void removeNeighbors(
        String sLocationName, StringSet ssNeighbors)
    {
        for (int i = 0; i < ssNeighbors.size(); i++) {
            Location l = getLocation(ssNeighbors.elementAt(i));
            // Neighbor names that are not registered are skipped.
            if (l != null) {
                // Remove the link from the neighbor.
                l.getLocationInfo().removeNeighbor(sLocationName);
                updateDB(l);
            }
        }
    }

    // Adds neighbor links to a set of neighbors.
    private void addNeighbors(
        String sLocationName, StringSet ssNeighbors)
    {
        for (int i = 0; i < ssNeighbors.size(); i++) {
            Location l = getLocation(ssNeighbors.elementAt(i));
            if (l != null) {
                // Add the link to the neighbor.
                l.getLocationInfo().addNeighbor(sLocationName);
                updateDB(l);
            }
        }
    }

    /**
     * Adds a MAC address (access point) to a location.
     *
     * @param l The location.
     * @param ma The MAC address.
     */
    public void addAP(Location l, MACAddr ma) {
        // Paired with popTrans() below. removeAP() and updateDB() run inside it.
        db.pushTrans();

        // Preupdate the client.
        s.getClusterMan().notifyPreUpdate(l.getName());
        
        Location lOld = getLocation(ma);
        // The previous owner loses the address first, and its clients are notified by removeAP().
        // If the owner is l itself, the address is removed and then re-added.
        if (lOld != null) removeAP(lOld, ma);
        LocationInfo li = l.getLocationInfo();
        li.addAP(ma);
        updateDB(l);
        // Must follow li.addAP(), so the table and the location's info agree.
        addToAPHash(ma, l);
        
        // Update the client.
        s.getClusterMan().notifyUpdate(l.getName());
        
        db.popTrans();
    }

    /**
     * Removes a MAC address (access point) from a location.
     *
     * @param l The location.
     * @param ma The MAC address.
     */
    public void removeAP(Location l, MACAddr ma) {
        // Pre-update the client.
        s.getClusterMan().notifyPreUpdate(l.getName());
        
        // The info is changed in place and then persisted. This method opens no transaction of its
        // own.
        LocationInfo li = l.getLocationInfo();
        li.removeAP(ma);
        updateDB(l);
        removeFromAPHash(ma);
        
        // Update the client.
        s.getClusterMan().notifyUpdate(l.getName());
    }
    
    // Removes a set of APs.
    private void removeAPs(MACAddrSet mas) {
        for (int i = 0; i < mas.size(); i++) {
            Location lOld = getLocation(mas.elementAt(i));
            if (lOld != null)
                removeAP(lOld, mas.elementAt(i));
        }
    }

    /**
     * Gets an enumerator for all locations.
     *
     * @return An enumerator.
     */
    public Enumeration getLocationEnum() { return htName.elements(); }

    /**
     * Gets the set of all location names.
     *
     * @return The set of names.
     */
    public StringSet getLocationNames() { return getLocationNames(""); }
    
    /**
     * Gets the set of all location names at the specified site. Blank 
     * specifies all sites.
     *
     * @param sSiteName The site name.
     * @return The set of names.
     */
    public StringSet getLocationNames(String sSiteName) {
        StringSet ss = new StringSet();
        Enumeration e = htName.elements();
        int c = htName.size();
        while (c-- > 0) {
            Location l = (Location) e.nextElement();
            if (sSiteName.equals("") || sSiteName.equals(l.getSiteName()))
                ss.add(l.getLocationName());
        }
        return ss;
    }

    /**
     * Gets the set of all locations.
     *
     * @return The set of locations.
     */
    public LocationSet getLocations() {
        LocationSet ls = new LocationSet();
        Enumeration e = htName.elements();
        int c = htName.size();
        while (c-- > 0) ls.add((Location) e.nextElement());
        return ls;
    }

    // Writes location information to the database.
    private void updateDB(Location l) {
        // Nested inside any transaction the caller holds.
        db.pushTrans();
        db.updateLocation(l.getLocationName(), l.getLocationInfo());
        db.popTrans();
    }

    /**
     * Determines whether a name is a location name.
     *
     * @param sLocationName The name to check.
     * @return <code>true</code> if the name corresponds to a location,
     * <code>false</code> otherwise.
     */
    public boolean isLocation(String sLocationName) {
        return getLocation(sLocationName) != null;
    }

    // Adds a location to the hash table, and all its APs to the second
    // hash table.
    //
    private void addToHash(Location l) {
        // A location with the same name replaces the earlier entry.
        htName.put(l.getLocationName(), l);
        MACAddrSet mas = l.getLocationInfo().mas;
        for (int i = 0; i < mas.size(); i++)
            addToAPHash(mas.elementAt(i), l);
    }

    // Removes a location from the hash table, and its APs from the second
    // hash table.
    //
    private void removeFromHash(Location l) {
        htName.remove(l.getLocationName());
        MACAddrSet mas = l.getLocationInfo().mas;
        for (int i = 0; i < mas.size(); i++)
            removeFromAPHash(mas.elementAt(i));
    }

    // Adds an entry in the access point hash table.
    private void addToAPHash(MACAddr ma, Location l) {
        // Map the exact hex address to the location.
        String sHex = ma.toHexString();
        // A later put for the same key overwrites, so the last location added wins.
        htAP.put(sHex, l);
        
        // If the last hex digit is 0, also map the address without that
        // digit, so addresses differing only in the last digit resolve to
        // this location.
        //
        if (sHex.charAt(sHex.length() - 1) == '0')
            htAP.put(getSubHexString(sHex), l);
    }
        
    // Removes an entry in the hash table.
    private void removeFromAPHash(MACAddr ma) {
        String sHex = ma.toHexString();
        htAP.remove(sHex);
        if (sHex.charAt(sHex.length() - 1) == '0')
            htAP.remove(getSubHexString(sHex));
    }

    // Gets the hex string of a MAC address without its last hex digit.
    private String getSubHexString(String sHex) {
        // Drops exactly one character. sHex must be non-empty.
        return sHex.substring(0, sHex.length() - 1);
    }
}
