package server;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/** Manage multiple sites */
public class SiteMan {

    private static final Logger log = LoggerFactory.getLogger(SiteMan.class);
    private Server s;
    private DB db;
    /**
     * Keyed by internal site name. addToHash always stores a site under its own getName(), so each
     * key equals its value's name.
     */
    private Hashtable ht; // names -> sites
    /**
     * Maps the name of a site that shares telephony to the Site whose sis lists it. Only addToHash
     * and removeFromHash change it.
     */
    private Hashtable htSharingPBX; // site -> site that is PBX
    /**
     * Names queued for removal. checkRemoveSites drains the queue once no calls are active.
     */
    private StringSet ssRemove;

    // The SiteName "s-global" has a special use.
    public final static String sGlobal = "s-global";

    // Extended name of the global site.
    public final static String sExtGlobal = "Global";


    /** Constructor */
    public SiteMan(Server s) {
        this.s = s;
        initialize();
    }

    /** Clear data structures */
    public void clear() {
        initialize();
    }

    /** Initialize data structures */
    private void initialize() {
        // db is fetched from the server again on every clear, not only at construction.
        this.db = s.getDB();
        ht = new Hashtable();
        htSharingPBX = new Hashtable();
        ssRemove = new StringSet();
    }

    /** Load site information from database into local cache */
    public void load() {
        log.info("Loading sites into memory");
        // Each loaded site goes through addToHash, so the sharing map is rebuilt along with the
        // name map.
        SiteSet ss = db.getSites();
        for (int i = 0; i < ss.size(); i++)
            addToHash(ss.elementAt(i));
    }

    /** Create Global site */
    public void createGlobal() {
        // Precondition: the global site does not exist yet.
        Debug.assertx(getSite(sGlobal) == null);
        SiteInfo si = new SiteInfo(
                new SiteInfo.Profile(sExtGlobal, "", "", "", "", "", false),
                new TelephonyInfo(s.getConfig()));
        createSite(sGlobal, si);
    }

    /** Get site with given name, or null if doesn't exist.
    From time to time we need to reference immutable Site object, such
    as from a Preloaded Grammar, or a Preloaded call to Event.setSite. */
    public Site getSite(String sSiteName) {
        return (Site) ht.get(sSiteName);
    }


    /** Is Genie configured to support multiple sites? */
    public boolean isMultiSite() {
        // Counts every cached site, including the global one once it exists.
        return ht.size() > 1;
    }


    public int getCountSites() {
        return ht.size();
    }


    /** Get global site */
    public Site getGlobalSite() {
        return getSite(sGlobal);
    }


    /** Get name of global site */
    public static String getGlobal() {
        return sGlobal;
    }


    /** Get extended name of global site */
    public static String getGlobalExtName() {
        return sExtGlobal;
    }


    /** Get specified site based on the extended name, or null if no
    such site exists */
    public Site getSiteWithExtName(String sExtName) {
        // Runs exactly ht.size() times. The match ignores case, and if extended names repeat, the
        // first one in hash order wins.
        Enumeration e = ht.elements();
        int c = ht.size();
        while (c-- > 0) {
            Site sit = (Site) e.nextElement();
            if (Text.equalsIgnoreCase(sit.getExtName(), sExtName))
                return sit;
        }
        return null;
    }


    /** Get set of sites, given their name strings */
    public SiteSet getSites(StringSet ssSiteNames) {
        SiteSet ss = new SiteSet();
        for (int i = 0; i < ssSiteNames.size(); i++)
            ss.add(getSite(ssSiteNames.elementAt(i)));
        return ss;
    }


    /** Get description of site */
    public String getDescription(String sSiteName) {
        // Precondition: the site exists. Unlike getVAANumber, there is no null check here.
        return getSite(sSiteName).getDescription();
    }


    /** Get Genie phone number for specified site, or "" if no such site */
    public String getVAANumber(String sSiteName) {
        Site sit = getSite(sSiteName);
        if (sit == null)
            return "";
        return sit.getGeniePhoneNo();
    }


    /** Create site based on the given site info and return its name */
    public String createSite(SiteInfo si) {
        String sSiteName = makeSiteName(si);
        return createSite(sSiteName, si);
    }


    /** Create site with given name based on the given site info;
    returns the same name */
    public String createSite(String sSiteName, SiteInfo si) {
        // The whole creation runs inside one pushed transaction. The nested pushTrans calls in
        // updateSiteInfo and updateDB each pair with their own popTrans.
        db.pushTrans();

        // An empty name means one is generated from the extended name, as in createSite(SiteInfo).
        if (sSiteName.equals(""))
            sSiteName = makeSiteName(si);

        // The site is first cached with siNull so updateSiteInfo has an old info to diff against.
        // Every field of si is then handled as new by telephony, refs, name info and grammars.
        addToHash(new Site(s, sSiteName, SiteInfo.siNull));
        db.addSite(sSiteName, SiteInfo.siNull);
        updateSiteInfo(sSiteName, si);

        // create Everyone (in-memory and persistent)
        s.getGroupMan().createEveryone(sSiteName);

        // The cluster is notified only after the Everyone group exists.
        s.getClusterMan().notifyCreate(sSiteName);
        db.popTrans();
        return sSiteName;

    }


    /** Make the internal site name */
    private String makeSiteName(SiteInfo si) {
        // Generate site name that is based loosely on the extended name.
        String sRoot = "s-" + Text.mapAccentedChars(
                si.p.sExtName.replace(' ', '_').toLowerCase());
        // Example: extended name "North Office" gives root "s-north_office". If that name is
        // taken, s-north_office0, s-north_office1 and so on are tried until one is free.
        String sSiteName = sRoot;
        int i = 0;
        while (getSite(sSiteName) != null) {
            sSiteName = sRoot + i;
            i++;
        }
        return sSiteName;
    }


    /** Remove named site.
    <P> Do removal in conjunction with reaper. If necessary, defer
    removal until all calls are complete. */
    public void removeSite(String sSiteName) {
        // Removal is deferred. The name is queued and the cluster is told, and deletion happens in
        // checkRemoveSites either now, if no calls are active, or later when the Reaper calls
        // handleAllInactive.
        ssRemove.add(sSiteName);
        s.getClusterMan().notifyDeferredRemove(sSiteName);
        checkRemoveSites();
    }

    /** This is called by the Reaper whenever # active calls drops to 0 */
    public void handleAllInactive() {
        checkRemoveSites();
    }

    /** Remove sites if none active */
    private void checkRemoveSites() {
        // Sites are removed only when some are queued and the Reaper reports zero active calls.
        if (ssRemove.size() > 0 && s.getReaper().getCountActive() == 0) {
            s.getQ().stopTimer();

            // May have removed a group whose grammar is scheduled to be
            // rebuilt; prevent this for efficiency.
            s.getGrammarMan().pushDeferGrammarUpdates();

            for (int i = 0; i < ssRemove.size(); i++)
                removeSiteImmediate(ssRemove.elementAt(i));

            s.getGrammarMan().popDeferGrammarUpdates();
            ssRemove.empty();
        }
    }

    /** Remove named site immediately, followed by notifying cluster */
    private void removeSiteImmediate(String sSiteName) {
        // Order matters. Entities and the prompt go first while the site is still cached, because
        // removePrompt calls getSite. updateSiteInfo with siNull then diffs the old telephony,
        // refs and grammars. Only after that are the DB row and the ht entry removed.
        db.pushTrans();
        s.getClusterMan().notifyPreUpdate(sSiteName);
        removeEntitiesAtSite(sSiteName);
        removePrompt(sSiteName);
        updateSiteInfo(sSiteName, SiteInfo.siNull);
        s.getEnrollmentMan().removeEnrollmentsForName(sSiteName);
        db.removeSite(sSiteName);
        ht.remove(sSiteName);
        s.getClusterMan().notifyRemove(sSiteName);
        db.popTrans();
    }


    /** Remove all entities at the given site */
    private void removeEntitiesAtSite(String sSiteName) {
        s.getUserMan().removeUsersAtSite(sSiteName);
        s.getUserMan().clearLocalSite(sSiteName);
        s.getGroupMan().removeGroupsAtSite(sSiteName);
        s.getLocationMan().removeLocationsAtSite(sSiteName);
        s.getDeviceMan().removeDevicesAtSite(sSiteName);
        s.getPresenceMan().removeEventsAtSite(sSiteName);
    }


    /** Remove prompt file for specified site */
    private void removePrompt(String sSiteName) {
        // Requires the site to still be in ht.
        Util.fileDelete(getSite(sSiteName).getPromptFile());
    }


    /** Update site info for the named site */
    public void updateSite(String sSiteName, SiteInfo siNew) {
        // The cluster sees a pre-update notice before the local change and an update notice after
        // it.
        s.getClusterMan().notifyPreUpdate(sSiteName);
        updateSiteInfo(sSiteName, siNew);
        s.getClusterMan().notifyUpdate(sSiteName);
    }

    /** Set panic group for specified site */
    public void setPanicGroup(String sSiteName, String sPanicGroup) {
        Site sit = getSite(sSiteName);
        // siNew must be a different object from the live info. updateSiteInfo reads the live info
        // as siOld and compares it with siNew.
        SiteInfo siNew = sit.getSiteInfo().copy();
        siNew.p.sPanicGroup = sPanicGroup;
        updateSite(sSiteName, siNew);
    }

    /** Get site that is the PBX for the given site.  The PBX might be
    this site, or a different site. */
    public Site getPBXSite(String sSiteName) {
        Site sit = getSite(sSiteName);
        // A site with its own telephony enabled is its own PBX. Otherwise the PBX is the site
        // whose sis lists it, or the site itself if none does. Precondition: the site exists.
        if (sit.getTelephonyInfo().bEnabled)
            return sit;
        Site sitSharing = (Site) htSharingPBX.get(sSiteName);
        if (sitSharing != null)
            return sitSharing;
        else
            return sit;
    }

    /** Get PBX sites for all sites */
    public SiteSet getPBXSites() {
        StringSet ss = getSiteNames();
        SiteSet ssPBX = new SiteSet();
        for (int i = 0; i < ss.size(); i++)
            ssPBX.add(getPBXSite(ss.elementAt(i)));
        return ssPBX;
    }

    /** Get set of sites that contain the given system phone number
    with digits-only comparison */
    public SiteSet getSitesWithSystemPhoneNo(String sPhoneNo) {
        // Only digits are compared, so "(555) 123-4567" matches "555.123.4567".
        String sDigits = PhoneNumber.getDigits(sPhoneNo);
        Enumeration e = ht.elements();
        int c = ht.size();
        SiteSet ss = new SiteSet();
        while (c-- > 0) {
            Site sit = (Site) e.nextElement();
            if (sDigits.equals(
                    PhoneNumber.getDigits(sit.getSystemPhoneNo())))
                ss.addMulti(sit);
        }
        return ss;
    }

    /** Get set of sites that contain the given Genie phone number
    with digits-only comparison */
    public SiteSet getSitesWithGeniePhoneNo(String sPhoneNo) {
        String sDigits = PhoneNumber.getDigits(sPhoneNo);
        Enumeration e = ht.elements();
        int c = ht.size();
        SiteSet ss = new SiteSet();
        while (c-- > 0) {
            Site sit = (Site) e.nextElement();
            if (sDigits.equals(
                    PhoneNumber.getDigits(sit.getGeniePhoneNo())))
                ss.addMulti(sit);
        }
        return ss;
    }

    /** Set last allocated dp extension */
    public void setLastAllocatedDynamicExt(String sSiteName,
                                           String sLastAllocated) {
        Site sit = getSite(sSiteName);
        SiteInfo siNew = sit.getSiteInfo().copy();
        // Same copy-then-updateSite pattern as setPanicGroup, so the change reaches the DB and the
        // cluster.
        siNew.ti.dpi.sLastAllocated = sLastAllocated;
        updateSite(sSiteName, siNew);
    }

    /** Update the site info for the specified site, along with the
    sharing hash, references, name info, grammars and database */
    private void updateSiteInfo(String sSiteName, SiteInfo siNew) {
        // Order matters. Telephony is updated first, which may change other sites, while sit still
        // holds siOld. removeFromHash must run before setSiteInfo so the old sis entries leave
        // htSharingPBX, and addToHash after it registers the new sis.
        db.pushTrans();
        Site sit = getSite(sSiteName);
        SiteInfo siOld = sit.getSiteInfo();
        updateTelephonyInfo(sSiteName, siOld, siNew);
        removeFromHash(sit);
        updateRefs(sSiteName, siOld, siNew);
        sit.setSiteInfo(siNew);
        addToHash(sit);
        s.getNameInfoMan().update(sSiteName, siOld, siNew);
        updateGrammars(sSiteName, siOld, siNew);
        updateDB(sit);
        db.popTrans();
    }


    /** Update references from the given site to panic groups and
    to sites sharing its telephony.
     */
    private void updateRefs(String sSiteName,
                            SiteInfo siOld,
                            SiteInfo siNew) {
        RefMan rm = s.getRefMan();
        // RefMan receives old and new sets: first the panic group names, then the names of sites
        // sharing this site's telephony.
        rm.updateRefs(sSiteName, 8,
                getPanicGroupNames(siOld), getPanicGroupNames(siNew));
        rm.updateRefs(sSiteName, 9,
                siOld.ti.sis.getSiteNames(), siNew.ti.sis.getSiteNames());
    }

    /** Get panic group names for specified site info obj as a set */
    private StringSet getPanicGroupNames(SiteInfo si) {
        // An empty panic group means none, giving an empty set rather than a set holding "".
        if (si.p.sPanicGroup.equals(""))
            return new StringSet();
        else
            return new StringSet(si.p.sPanicGroup);
    }


    /** Update grammars based on given site information changes */
    private void updateGrammars(String sSite,
                                SiteInfo siOld,
                                SiteInfo siNew) {
        if (RestoreMan.isRestoring())
            return;   // don't update grammar during a restore

        // If any of the spoken or spelled names have changed, schedule
        // site names grammar to be updated.
        if (!siNew.p.getSpokenNames().equals(siOld.p.getSpokenNames()) ||
                !siNew.p.getSpelledNames().equals(siOld.p.getSpelledNames()))
            s.getGrammarMan().updateSiteNames();

        // A null info means the site is being removed, so its department grammars are deleted.
        if (siNew.isNull())
            s.getGroupMan().deleteDeptGrammars(sSite);
    }


    /** Update telephony info for the specified site, consistent with
    a new SiteInfo object being valid for the site */
    private void updateTelephonyInfo(String sSiteName,
                                     SiteInfo siOld, SiteInfo siNew) {
        // If the site previously had telephony disabled, and is now removed
        // or has telephony enabled, remove it from whichever site it was
        // sharing with.
        if (!siOld.ti.bEnabled && (siNew.isNull() || siNew.ti.bEnabled))
            removeShare(sSiteName);

        // Sites newly sharing this site's telephony drop any previous
        // share and have their own telephony disabled.
        StringSet ssAdded = siNew.ti.sis.getSiteNames().
                difference(siOld.ti.sis.getSiteNames());
        // Example: old sis {a}, new sis {a, b} gives ssAdded {b}. b drops any earlier share and
        // has its telephony turned off, so getPBXSite(b) then resolves to this site.
        for (int i = 0; i < ssAdded.size(); i++) {
            String sAddedSiteName = ssAdded.elementAt(i);
            // A site is never kept in its own share list.
            if (sAddedSiteName.equals(sSiteName))
                siNew.ti.sis.remove(sSiteName);
            removeShare(sAddedSiteName);
            disableTelephony(sAddedSiteName);
        }
    }


    /** Remove reference to the site that name sSiteName is sharing with,
    presently.  If there is no such site, do nothing */
    private void removeShare(String sSiteName) {
        // The owner's sis is shrunk through updateSite, so its hash entries, refs, DB row and
        // cluster are updated too.
        Site sit = (Site) htSharingPBX.get(sSiteName);
        if (sit != null) {
            SiteInfo siNew = sit.getSiteInfo().copy();
            siNew.ti.sis.remove(sSiteName);
            updateSite(sit.getName(), siNew);
        }
    }


    /** Disable telephony for the specified site without regard to
    whether any other sites share telephony from it */
    private void disableTelephony(String sSiteName) {
        Site sit = getSite(sSiteName);
        if (sit != null && sit.getSiteInfo().ti.bEnabled) {
            // Changes the cached info in place and writes only the database. Hash, refs and
            // cluster are left as they are.
            sit.getSiteInfo().ti.bEnabled = false;
            updateDB(sit);
        }
    }


    /** Return enumeration of all sites, as type Site */
    public Enumeration getSiteEnum() {
        // Enumerates the live cache.
        return ht.elements();
    }

    /** Return StringSet of all site names */
    public StringSet getSiteNames() {
        StringSet ss = new StringSet();
        Enumeration e = ht.elements();
        int c = ht.size();
        while (c-- > 0) {
            ss.add(((Site) e.nextElement()).getName());
        }
        return ss;
    }

    /** Return SiteSet of all sites */
    public SiteSet getSites() {
        SiteSet ss = new SiteSet();
        Enumeration e = ht.elements();
        int c = ht.size();
        while (c-- > 0) {
            ss.add((Site) e.nextElement());
        }
        return ss;
    }


    /** Return SiteSet of sites with the same PBX */
    public SiteSet getSitesWithPBXSite(Site sitPBX) {
        SiteSet ss = getSites();
        SiteSet ssPBX = new SiteSet();
        for (int i = 0; i < ss.size(); i++)
            if (ss.elementAt(i).getPBXSite().equals(sitPBX))
                ssPBX.addMulti(ss.elementAt(i));
        return ssPBX;
    }

    /** Return NameInfo of all sites */
    public NameInfoSet getSiteNameInfo() {
        NameInfoSet nis = new NameInfoSet();
        Enumeration e = ht.elements();
        int c = ht.size();
        while (c-- > 0) {
            Site sit = (Site) e.nextElement();
            nis.insertSorted(new NameInfo.SiteNameInfo(
                    sit.getName(), sit.getSiteInfo(), sit.getGeniePhoneNo()));
        }
        return nis;
    }


    /** Get count of allocated analog extensions across all sites */
    public int getCountAnalog() {
        Enumeration e = ht.elements();
        int c = ht.size();
        int cAnalog = 0;
        SiteSet ss = new SiteSet(); // avoid double counting from shares
        while (c-- > 0)
            ss.add(((Site) e.nextElement()).getPBXSite());
        for (int i = 0; i < ss.size(); i++)
            cAnalog += ss.elementAt(i).getCountAnalog();
        return cAnalog;
    }


    /** Get count of allocated digital extensions across all sites */
    public int getCountDigital() {
        Enumeration e = ht.elements();
        int c = ht.size();
        int cDigital = 0;
        SiteSet ss = new SiteSet(); // avoid double counting from shares
        while (c-- > 0)
            ss.add(((Site) e.nextElement()).getPBXSite());
        for (int i = 0; i < ss.size(); i++)
            cDigital += ss.elementAt(i).getCountDigital();
        return cDigital;
    }


    /** Get count of allocated IP extensions across all sites */
    public int getCountIP() {
        Enumeration e = ht.elements();
        int c = ht.size();
        int cIP = 0;
        SiteSet ss = new SiteSet(); // avoid double counting sites sharing PBX
        while (c-- > 0)
            ss.add(((Site) e.nextElement()).getPBXSite());
        for (int i = 0; i < ss.size(); i++)
            cIP += ss.elementAt(i).getCountIP();
        return cIP;
    }

    /** Get set of all telephony provider status across all sites */
    public TelStatusSet getTelStatusSet() {
        TelStatusSet tss = new TelStatusSet();
        SiteSet ss = getSites();
        for (int i = 0; i < ss.size(); i++)
            tss.addMulti(ss.elementAt(i).getTelStatusSet());
        return tss;
    }

    /** Get count of names (both spoken and spelled) at the specified site.
    If sSite is "", then return count across all sites. */
    public int getCountNames(String sSite) {
        int cNames = 0;
        if (sSite.equals("")) {
            Enumeration e = getSiteEnum();
            while (e.hasMoreElements()) {
                Site sit = (Site) e.nextElement();
                cNames += sit.getSpokenNames().size() +
                        sit.getSpelledNames().size();
            }
            return cNames;
        }
        else {
            Site sit = getSite(sSite);
            return sit.getSpokenNames().size() + sit.getSpelledNames().size();
        }
    }

    /** Update database from given object in memory */
    private void updateDB(Site sit) {  // start db transaction
        // Pushes its own transaction so it also works when called outside an enclosing one, as
        // from disableTelephony.
        db.pushTrans();
        db.updateSite(sit.getName(), sit.getSiteInfo());
        db.popTrans();
    }

    /** Is s a site? */
    public boolean isSite(String sSiteName) {
        return getSite(sSiteName) != null;
    }


    /** Transfer cluster information to all sites */
    public void updateClusterInfo() {
        SiteSet ssSites = getSites();
        for (int i = 0; i < ssSites.size(); i++)
            ssSites.elementAt(i).updateClusterInfo();

    }


    /** Add site to sites hash, and update the htSharingPBX as needed */
    private void addToHash(Site sit) {
        // Every site in this site's sis maps to this site. A site listed by two owners maps to
        // whichever was added last.
        ht.put(sit.getName(), sit);
        TelephonyInfo.SharedServerInfoSet sis = sit.getTelephonyInfo().sis;
        for (int i = 0; i < sis.size(); i++)
            htSharingPBX.put(sis.elementAt(i).sSite, sit);
    }


    /** Remove site from sites hash, and update the htSharingPBX as needed */
    private void removeFromHash(Site sit) {
        TelephonyInfo.SharedServerInfoSet sis = sit.getTelephonyInfo().sis;
        for (int i = 0; i < sis.size(); i++)
            htSharingPBX.remove(sis.elementAt(i).sSite);
        ht.remove(sit.getName());
    }

}
