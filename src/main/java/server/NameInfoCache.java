/*
 * Keeps every NameInfo in memory three ways: a Hashtable from name to entry, a SiteCache of sorted
 * sets covering all sites, and one SiteCache per named site that is created the first time the
 * site is asked for. add, remove and update change all three together, so a name that find returns
 * is also filed in the sorted sets of its own site and of the all-sites cache. Readers pass a
 * site, with the empty string meaning all sites, and a category, and get back the set object that
 * the matching cache holds. NameInfoDelta.apply changes the cache through add, update and remove.
 */
package server;

import java.util.Hashtable;
import java.util.Vector;

public class NameInfoCache {
    private SiteCache scAll;
    private SiteCacheSet scs;
    /**
     * Maps each name to its current NameInfo; a later put with the same name replaces the earlier
     * mapping. The 2000 only sets the table's starting size.
     */
    private Hashtable ht;
    /**
     * Passed to every NameInfoSet created here, including the sets of site caches made later on
     * demand.
     */
    private boolean bEnableIndexer;

    public NameInfoCache(boolean bEnableIndexer) {
        super();
        this.bEnableIndexer = bEnableIndexer;
        // The all-sites cache carries the empty site name, which getSiteCache maps straight to
        // this object.
        scAll = new SiteCache("", bEnableIndexer);
        scs = new SiteCacheSet();
        ht = new Hashtable(2000);
    }

    public NameInfo find(String sName) {
        return (NameInfo)ht.get(sName);
    }

    /**
     * Each per-category getter returns the set held by the site's cache, not a copy, so later adds
     * and removes show through it. A site name not seen before gets a new, empty cache as a side
     * effect.
     */
    public NameInfoSet getOrdinaryNameInfo(String sSite) {
        return getSiteCache(sSite).getOrdinary();
    }

    public NameInfoSet getAddressNameInfo(String sSite) {
        return getSiteCache(sSite).getAddresses();
    }

    public NameInfoSet getPersonalNameInfo(String sSite) {
        return getSiteCache(sSite).getPersonal();
    }

    public NameInfoSet getGroupNameInfo(String sSite) {
        return getSiteCache(sSite).getGroups();
    }

    public NameInfoSet getUserAndGroupNameInfo(String sSite) {
        return getSiteCache(sSite).getUsersAndGroups();
    }

    public NameInfoSet getUserGroupAndAddressNameInfo(String sSite) {
        return getSiteCache(sSite).getUsersGroupsAndAddresses();
    }

    public NameInfoSet getLocationNameInfo(String sSite) {
        return getSiteCache(sSite).getLocations();
    }

    public NameInfoSet getDeviceNameInfo(String sSite) {
        return getSiteCache(sSite).getDevices();
    }

    /**
     * Reads only the all-sites cache, which receives every site entry whatever that entry's own
     * site is.
     */
    public NameInfoSet getSiteNameInfo() {
        return scAll.getSites();
    }

    /**
     * Maps subtype codes 0 to 6 onto the all-sites getters. These codes are not the type codes
     * SiteCache switches on: subtype 4 returns locations, which are filed under type 4, but
     * subtype 5 returns sites, which are filed under type 1. Any other code calls Debug.fail and
     * then returns null.
     */
    public NameInfoSet getNameInfo(int iEntitySubtype) {
        switch (iEntitySubtype) {
            case 0:
                return getOrdinaryNameInfo("");
            case 1:
                return getAddressNameInfo("");
            case 2:
                return getPersonalNameInfo("");
            case 3:
                return getGroupNameInfo("");
            case 4:
                return getLocationNameInfo("");
            case 5:
                return getSiteNameInfo();
            case 6:
                return getDeviceNameInfo("");
        }

        Debug.fail();
        return null;
    }

    /**
     * Resolves the all-sites set for the subtype first, then passes sSortKey and cElements
     * unchanged to that set's getSubset.
     */
    public NameInfoSet getNameInfoSubset(int iEntitySubtype, String sSortKey, int cElements) {
        return getNameInfo(iEntitySubtype).getSubset(sSortKey, cElements);
    }

    public void add(NameInfoSet nis) {
        for (int i = 0; i < nis.size(); i++) {
            add(nis.elementAt(i));
            }
        }

    /**
     * Inserts into the entry's own site cache and into the all-sites cache, then records it by
     * name. A null site name makes getSiteCache throw before anything has changed.
     */
    public void add(NameInfo ni) {
        getSiteCache(ni.getSite()).add(ni);
        scAll.add(ni);
        ht.put(ni.getName(), ni);
    }

    /**
     * Removing first takes the stored entry out of the site and category sets it was filed under,
     * which may differ from the new entry's site or type; add then files the new entry. An update
     * for a name not yet cached works as a plain add.
     */
    public void update(NameInfo ni) {
        remove(ni.getName());
        add(ni);
    }

    /**
     * Uses the stored entry rather than a caller's copy, so removal follows the site and type the
     * entry was added with. A name not in the table is ignored.
     */
    public void remove(String sName) {
        NameInfo ni = (NameInfo)ht.get(sName);
        if (ni != null) {
            getSiteCache(ni.getSite()).remove(ni);
            scAll.remove(ni);
            ht.remove(sName);
        }
    }

    /**
     * The empty string selects the all-sites cache; any other name finds or creates that site's
     * cache, so the result is never null. A null name throws NullPointerException from equals.
     */
    private SiteCache getSiteCache(String sSite) {
        SiteCache sc;

        if (sSite.equals(""))
            return scAll;

        // Get the cache for this site, creating one from scratch if necessary.
        sc = scs.find(sSite);
        if (sc == null) {
            sc = new SiteCache(sSite, bEnableIndexer);
            scs.add(sc);
        }

        return sc;
    }

    /**
     * Holds, for one site or for all sites, one sorted set per category plus two combined sets;
     * each entry goes into every set that its type and name allow.
     */
    private static class SiteCache {
        private String sSite;
        /**
         * nisUsersGroups and nisUsersGroupsAddrs overlap the category sets rather than splitting
         * the entries between them.
         */
        private NameInfoSet nisOrdinary, nisAddresses, nisPersonal, nisGroups;
        private NameInfoSet nisUsersGroups, nisUsersGroupsAddrs;
        private NameInfoSet nisLocations;
        private NameInfoSet nisDevices;
        private NameInfoSet nisSites;

        public SiteCache(String sSite, NameInfoSet nisOrdinary, NameInfoSet nisAddresses, NameInfoSet nisPersonal,
                NameInfoSet nisGroups, NameInfoSet nisUsersGroups, NameInfoSet nisUsersGroupsAddrs,
                NameInfoSet nisLocations, NameInfoSet nisDevices, NameInfoSet nisSites) {
            super();
            this.sSite = sSite;
            this.nisOrdinary = nisOrdinary;
            this.nisAddresses = nisAddresses;
            this.nisPersonal = nisPersonal;
            this.nisGroups = nisGroups;
            this.nisUsersGroups = nisUsersGroups;
            this.nisUsersGroupsAddrs = nisUsersGroupsAddrs;
            this.nisLocations = nisLocations;
            this.nisDevices = nisDevices;
            this.nisSites = nisSites;
        }
        public SiteCache(String sSite, boolean bEnableIndexer) {
            this(sSite, new NameInfoSet(bEnableIndexer), new NameInfoSet(bEnableIndexer), new NameInfoSet(bEnableIndexer), new NameInfoSet(bEnableIndexer),
                    new NameInfoSet(bEnableIndexer), new NameInfoSet(bEnableIndexer), new NameInfoSet(bEnableIndexer), new NameInfoSet(bEnableIndexer),
                    new NameInfoSet(bEnableIndexer));
        }

        public String getSite() {
            return sSite ;
        }

        public NameInfoSet getOrdinary() {
            return nisOrdinary;
        }

        public NameInfoSet getAddresses() {
            return nisAddresses;
        }

        public NameInfoSet getPersonal() {
            return nisPersonal;
        }

        public NameInfoSet getGroups() {
            return nisGroups;
        }

        public NameInfoSet getLocations() {
            return nisLocations;
        }

        public NameInfoSet getDevices() {
            return nisDevices;
        }

        public NameInfoSet getSites() {
            return nisSites;
        }

        public NameInfoSet getUsersAndGroups() {
            return nisUsersGroups;
        }

        public NameInfoSet getUsersGroupsAndAddresses() {
            return nisUsersGroupsAddrs;
        }

        /**
         * Files an entry by getType: 1 goes to sites, 2 to groups and both combined sets, 3 to
         * addUser, 4 to locations and 5 to devices. Any other type calls Debug.fail and adds
         * nothing.
         */
        public void add(NameInfo ni) {
            switch (ni.getType()) {
                case 1:
                    nisSites.insertSorted(ni);
                    break;
                case 2:
                    nisGroups.insertSorted(ni);
                    nisUsersGroups.insertSorted(ni);
                    nisUsersGroupsAddrs.insertSorted(ni);
                    break;
                case 3:
                    addUser(ni);
                    break;
                case 4:
                    nisLocations.insertSorted(ni);
                    break;
                case 5:
                    nisDevices.insertSorted(ni);
                    break;
                default:
                    Debug.fail();
                    break;
            }
        }

        /**
         * Sorts users by name through UserMan: ordinary names also join both combined sets,
         * address names join only the combined set that includes addresses, and all other names go
         * to nisPersonal alone. removeUser repeats the same tests, so it reaches the same sets as
         * long as UserMan sorts the name the same way.
         */
        private void addUser(NameInfo ni) {
            if (UserMan.isOrdinaryName(ni.sName)) {
                nisOrdinary.insertSorted(ni);
                nisUsersGroups.insertSorted(ni);
                nisUsersGroupsAddrs.insertSorted(ni);
            } else if (UserMan.isAddressName(ni.sName)) {
                nisAddresses.insertSorted(ni);
                nisUsersGroupsAddrs.insertSorted(ni);
            } else {
                nisPersonal.insertSorted(ni);
            }
        }

        /**
         * Mirrors add type by type, so every set that received the entry loses it.
         */
        public void remove(NameInfo ni) {
            switch (ni.getType()) {
                case 1:
                    nisSites.removeSorted(ni);
                    break;
                case 2:
                    nisGroups.removeSorted(ni);
                    nisUsersGroups.removeSorted(ni);
                    nisUsersGroupsAddrs.removeSorted(ni);
                    break;
                case 3:
                    removeUser(ni);
                    break;
                case 4:
                    nisLocations.removeSorted(ni);
                    break;
                case 5:
                    nisDevices.removeSorted(ni);
                    break;
                default:
                    Debug.fail();
                    break;
            }
        }

        private void removeUser(NameInfo ni) {
            if (UserMan.isOrdinaryName(ni.sName)) {
                nisOrdinary.removeSorted(ni);
                nisUsersGroups.removeSorted(ni);
                nisUsersGroupsAddrs.removeSorted(ni);
            } else if (UserMan.isAddressName(ni.sName)) {
                nisAddresses.removeSorted(ni);
                nisUsersGroupsAddrs.removeSorted(ni);
            } else {
                nisPersonal.removeSorted(ni);
            }
        }
    }

    /**
     * Unordered list of per-site caches, searched linearly by site name. getSiteCache adds a cache
     * only after find returns null, so each site name appears once.
     */
    private static class SiteCacheSet {

        private Vector vSiteCaches;

        public SiteCacheSet() {
            super();
            vSiteCaches = new Vector();
        }

        public void add(SiteCache sc) {
            vSiteCaches.addElement(sc);
        }

        public void remove(SiteCache sc) {
            vSiteCaches.removeElement(sc);
        }

        public SiteCache elementAt(int i) {
            Debug.assertx(0 <= i && i < size());
            return (SiteCache)vSiteCaches.elementAt(i);
        }

        public int size() {
            return vSiteCaches.size();
        }

        /**
         * Compares with equals, so site names are case-sensitive. Returns null when the site is
         * absent, which getSiteCache takes as the signal to create a cache.
         */
        public SiteCache find(String sSite) {
            for (int i = 0; i < size(); i++) {
                SiteCache sc = elementAt(i);
                if (sc.getSite().equals(sSite))
                    return elementAt(i);
            }

            return null;
        }

    }
}
