/*
 * Uses the site manager captured at construction to create, update, remove and back up sites, and
 * to move entities between sites. Creation and update check that names are unique and that a site
 * does not appear in its own shared-server list. Creation also clears references to entities that
 * no longer exist. Bulk moves and backups run as events that handle one item per dispatch, then
 * repost themselves on the server queue and report progress as they go. Grammar updates stay
 * deferred from the start of a bulk move until its event finishes.
 */
package server;

import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * SiteLoader handles bulk site loading and unloading, and update commands
 * affecting many entities (regardless of entity type).
 */
public class SiteLoader extends Loader
{    

    /////////////////////////////////////////////////////////////////////////////////
    
    private static final Logger log = LoggerFactory.getLogger(SiteLoader.class);

    /////////////////////////////////////////////////////////////////////////////////

    protected SiteMan sm;

    public SiteLoader(Server s, int iSession)
    {
        // No error buffer is supplied.
        this(s, iSession, null);
    }

    public SiteLoader(Server s, int iSession, StringBuffer sbError)
    {
        super(s, iSession, sbError);
        // Cached once here; every site lookup in this class goes through it.
        sm = s.getSiteMan();
    }

    /////////////////////////////////////////////////////////////////////////////////

    public void changeSiteAll(String sSiteOld, String sSiteNew) throws DLException
    {
        StringSet ssAll;
        Site sitOld;

        ssAll = new StringSet();

        // Checks that the source site exists before gathering its entities.
        if ((sitOld = sm.getSite(sSiteOld)) == null)
            error(Text.format("T.Cannot change site of entities at site with internal name %1 - no such site exists.", sSiteOld), 24);

        // Collects user, group, location and device names at the old site into one set, then moves
        // them all through changeSite.
        ssAll.add(s.getUserMan().getUserNames(sSiteOld));
        ssAll.add(s.getGroupMan().getGroupNames(sSiteOld));
        ssAll.add(s.getLocationMan().getLocationNames(sSiteOld));
        ssAll.add(s.getDeviceMan().getDeviceNames(sSiteOld));

        changeSite(ssAll, sSiteNew);
    }

    public void changeSite(StringSet ssNames, String sSite) throws DLException
    {
        Site sit;

        if ((sit = sm.getSite(sSite)) == null)
            error(Text.format("T.Cannot change site of entities to site with internal name %1 - no such site exists.", sSite), 24);

        // The name set is pruned with the inherited trimRemoved before being queued.
        trimRemoved(ssNames);
        // Paired with popDeferGrammarUpdates at the end of the event's final dispatch.
        s.getGrammarMan().pushDeferGrammarUpdates();

        // Transfers one entity per dispatch and reposts itself until all are done
        // or too many errors occurred.
        class ChangeSiteEvent extends Q.Event
        {
            private StringSet ssNames;
            private String sSite;
            /**
             * Index of the next name to process; it also drives the progress percentage.
             */
            private int iName;
            private String sName;
            private int cTransferred;
            private int cErrors;
            /**
             * Counts names actually attempted, so a skipped everyone group does not count toward
             * the total.
             */
            private int cNames;
            private static final int cMaxErrors = 50;

            public ChangeSiteEvent(StringSet ssNames, String sSite)
            {
                this.ssNames = ssNames;
                this.sSite = sSite;
            }

            @Override
            public void log()
            {
            }

            @Override
            public void dispatch()
            {
                // Uses <= against 50, so the run stops once the 51st error is recorded: cErrors
                // becomes 51, the else branch runs and reports the stop.
                if (iName < ssNames.size() && cErrors <= cMaxErrors)
                {
                    sName = ssNames.elementAt(iName++);

                    // The everyone group is skipped without counting it or changing its site.
                    if (!GroupMan.isEveryoneGroupName(sName))
                    {
                        cNames++;

                        try
                        {
                            changeSite(sName, sSite);
                            // Reached only when changeSite did not throw; a failure is reported
                            // and counted, and the loop still moves on.
                            reportStatus(Text.get("T.Transferring..."), getExtName(sName), getPercentDone());
                            cTransferred++;
                        }
                        catch (DLException e)
                        {
                            reportError(Text.get("T.Transferring..."), Text.format("T.Error transferring %1: %2", getExtName(sName), e.getMessage()), getPercentDone());
                            cErrors++;
                        }
                    }

                    // Reposts itself so the next name is handled on a later dispatch instead of
                    // all in one call.
                    s.post(this);
                }
                else
                {
                    // cErrors at or below the limit means the list ran out, not the error budget.
                    if (cErrors <= cMaxErrors)
                        reportDone("", Text.format("T.Transferred %1 of %2 entities.", Integer.valueOf(cTransferred), Integer.valueOf(cNames)));
                    else
                        reportDone("", Text.format("T.Transferred %1 of %2 entities.  Stopped after %3 errors.", Integer.valueOf(cTransferred), Integer.valueOf(cNames), Integer.valueOf(cErrors)));

                    s.getGrammarMan().popDeferGrammarUpdates();
                }
            }

            @Override
            public String toString()
            {
                return "ChangeSiteEvent";
            }

            private int getPercentDone()
            {
                // Called only while iName < size, so the divisor is at least one; after 3 of 12
                // names it returns 25.
                return (iName * 100) / ssNames.size();
            }
        }

        s.post(new ChangeSiteEvent(ssNames, sSite));
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void changeSite(String sName, String sSite) throws DLException
    {
        // Sends each name to the per-kind method for its type code; any other code reaches
        // Debug.fail.
        switch (Entity.getType(sName))
        {
            case 2:
                changeGroupSite(sName, sSite);
                break;
            case 3:
                changeUserSite(sName, sSite);
                break;
            case 4:
                changeLocationSite(sName, sSite);
                break;
            case 5:
                changeDeviceSite(sName, sSite);
                break;
            default:
                Debug.fail();
                break;
        }
    }

    /////////////////////////////////////////////////////////////////////////////////

    private void changeUserSite(String sName, String sSite)
    {
        // Unlike groups and locations, users are moved without a duplicate-name check at the
        // target site.
        s.getUserMan().setSite(sName, sSite);
    }

    private void changeGroupSite(String sName, String sSite) throws DLException
    {
        GroupMan gm;
        Group g;

        gm = s.getGroupMan();
        g = gm.getGroup(sName);

        // Rejects the move when the target site already has a group with the same external name.
        if (gm.getGroupWithExtName(g.getExtName(), sSite) != null)
            error(Text.format("T.Group %1 already exists at site %2.", g.getExtName(), getExtName(sSite)));

        gm.setSite(sName, sSite);
    }

    private void changeLocationSite(String sName, String sSite) throws DLException
    {
        LocationMan lm;
        Location l;

        lm = s.getLocationMan();
        l = lm.getLocation(sName);

        // Same duplicate check as for groups, applied to locations.
        if (lm.getLocationWithExtName(l.getExtName(), sSite) != null)
            error(Text.format("T.Location %1 already exists at site %2.", l.getExtName(), getExtName(sSite)));

        lm.setSite(sName, sSite);
    }

    private void changeDeviceSite(String sName, String sSite) throws DLException
    {
        // Devices are also moved without a duplicate check.
        s.getDeviceMan().setSite(sName, sSite);
    }

    /////////////////////////////////////////////////////////////////////////////

    public void load(VSDataInputStream dis, String sKey) throws DLException
    {
        SiteData sd, sdDefault;
        int c;

        if (!dis.readSetX(sKey))
            error(Text.format("T.Expecting site data on key %1.", sKey));

        // One set of defaults, built from the system's default site info, serves every entry.
        sdDefault = new SiteData(s.getSystemInfo().getDefaultSiteInfo());

        c = dis.size();

        for (int i = 0; i < c; i++)
        {
            // Each entry is opened by index and closed with the same tag after the try, even when
            // loading it failed, so the stream stays balanced.
            dis.readSet(i, "loadSites");

            try
            {
                sd = loadSite(dis, sdDefault);
                // Progress uses the entry index, so with 4 entries it reports 0, 25, 50 and 75.
                reportStatus(Text.get("T.Adding sites..."), sd.si.p.sExtName, (i * 100) / c);
            }
            catch (DLException e)
            {
                // A failed site is reported and the remaining entries are still loaded.
                reportError(Text.get("T.Adding sites..."), e.getMessage(), (i * 100) / c);
            }

            dis.endReadSet("loadSites");
        }

        dis.endReadSet();
        
        // Hook run after all entries are read; it does nothing here.
        convertTelephonyInfo();
    }
    
    protected void convertTelephonyInfo()
    {
    }

    public EntityData load(VSDataInputStream dis) throws DLException
    {
        return loadSite(dis, new SiteData(s.getSystemInfo().getDefaultSiteInfo()));
    }

    protected SiteData loadSite(VSDataInputStream dis, SiteData sdDefault) throws DLException
    {
        SiteData sd;

        sd = SiteData.read(dis, sdDefault);
        createSite(sd);
        return sd;
    }

    public EntityData create(EntityData ed) throws DLException
    {
        return createSite((SiteData)ed);
    }

    public EntityData createSite(SiteData sd) throws DLException
    {
        Site sit;
        SiteInfo si;

        si = sd.si;

        // Both names are trimmed before any lookup or comparison uses them.
        sd.sName = sd.sName.trim();
        si.p.sExtName = si.p.sExtName.trim();

        // This internal name updates the existing site instead of creating one, so none of the
        // checks below apply to it.
        if (sd.sName.equals("s-global"))
        {
            sm.updateSite(sd.sName, si);
        }
        else
        {
            // A site with the same external name fails creation unless checkCaseVariant accepts
            // it; here that method always returns false.
            if ((sit = sm.getSiteWithExtName(si.p.sExtName)) != null && !checkCaseVariant(si, sit))
                error(Text.format("T.Cannot create site %1 - site with that name already exists.", si.p.sExtName), 18);

            // An empty internal name skips this check, and create then stores whatever name
            // createSite returns.
            if (!sd.sName.equals("") && (sit = sm.getSite(sd.sName)) != null)
                error(Text.format("T.Cannot create site with internal name %1 - internal name is already used by %2.", sd.sName, sit.getExtName()));

            // On creation a self-reference is dropped with a warning; update rejects the same case
            // instead.
            if (si.ti.sis.getSiteNames().contains(sd.sName))
            {
                si.ti.sis.remove(sd.sName);
                log.warn(Text.format("T.WARNING - restored site %1 includes itself in its PBX sharing list. Removing it from the list.", si.p.sExtName));
            }

            create(sd);
        }

        return sd;
    }

    protected boolean checkCaseVariant(SiteInfo si, Site sit)
    {
        return false;
    }

    protected void create(SiteData sd)
    {
        // Clears a missing panic group and shared-server entries for missing sites before the site
        // is created.
        trimRemoved(sd.si);
        sd.sName = sm.createSite(sd.sName, sd.si);
    }

    public EntityData update(VSDataInputStream dis) throws DLException
    {
        String sName;
        Site sit;
        
        // The current site's data acts as the defaults below, so fields absent from the input keep
        // their present values.
        sName = dis.readSiteName("Internal Name", "", true);
        
        if ((sit = sm.getSite(sName)) == null)
            error(Text.format("T.Cannot update site with internal name %1 - no such site exists.", sName), 24);
        
        return update(SiteData.read(dis, sit.getSiteData()));
    }
    
    public EntityData update(EntityData edNew, EntityData edBase) throws DLException
    {
        return updateSite((SiteData)edNew, (SiteData)edBase);
    }

    public EntityData updateSite(SiteData sdNew, SiteData sdBase) throws DLException
    {
        Site sit;

        // Existence check only; update looks the site up again itself.
        if ((sit = sm.getSite(sdNew.sName)) == null)
            error(Text.format("T.Cannot update site with internal name %1 - no such site exists.", sdNew.sName), 24);

        return update(sdNew);
    }

    private SiteData update(SiteData sd) throws DLException
    {
        Site sit, sitN;
        SiteInfo si;
        
        sit = sm.getSite(sd.sName);
        si = sd.si;

        // Another site may not hold the same external name, but a site may keep its own.
        if ((sitN = sm.getSiteWithExtName(si.p.sExtName)) != null && sitN != sit)
            error(Text.format("T.Cannot update site %1 - site with that name already exists.", sit.getExtName()), 18);

        // Rejects a site that lists itself in its shared-server list.
        if (si.ti.sis.getSiteNames().contains(sd.sName))
            error(Text.format("T.Cannot update site %1 - site cannot share a VTS with itself.", sit.getExtName()));
        
        update(sd.sName, si);
        return sd;
    }
    
    protected void update(String sName, SiteInfo si) throws DLException
    {
        sm.updateSite(sName, si);
    }

    public void remove(String sName) throws DLException
    {
        Site sit;

        if ((sit = sm.getSite(sName)) == null)
            error(Text.format("Cannot remove site with internal name %1 - no such site exists.", sName));

        sm.removeSite(sName);
    }

    /////////////////////////////////////////////////////////////////////////////

    public void unload(VSDataOutputStream dos, String sKey, Q.Event evDone)
    {
        // Opened here and closed by the event's final dispatch before evDone is posted.
        dos.writeSetX(sKey);

        class UnloadSitesEvent extends Q.Event
        {
            private StringSet ssSites;
            private int cUnloaded;

            public UnloadSitesEvent()
            {
                ssSites = s.getNameInfoMan().getSiteNames();
                // Removing the global site and reinserting it at index 0 makes it the first site
                // written.
                ssSites.remove(SiteMan.getGlobal());
                ssSites.insert(SiteMan.getGlobal(), 0);
                cUnloaded = 0;
            }

            @Override
            public void log()
            {
            }

            public void dispatch()
            {
                String sSite;
                Site sit;

                // After the last site the set is closed and evDone is posted, which ends the
                // chain.
                if (cUnloaded == ssSites.size())
                {
                    dos.endWriteSet();
                    s.post(evDone);
                }
                else
                {
                    sSite = ssSites.elementAt(cUnloaded++);
                    sit = sm.getSite(sSite);

                    // The site may have been deleted since the name list was taken; it is reported
                    // and skipped.
                    if (sit != null)
                    {
                        dos.writeSet();
                        sit.getSiteData().write(dos);
                        dos.endWriteSet();

                        reportStatus(Text.get("T.Backing up sites..."), sit.getExtName(), getPercentDone());
                    }
                    else
                    {
                        reportStatus(Text.get("T.Backup up sites..."), Text.format("T.Site with internal name %1 was deleted.", sSite), getPercentDone());
                    }

                    s.post(this);
                }
            }

            private int getPercentDone()
            {
                // Called after cUnloaded has been incremented in the branch where the list is not
                // empty; after 1 of 4 sites it returns 25.
                return (cUnloaded * 100) / ssSites.size();
            }

            public String toString()
            {
                return "Unload Site";
            }
        }

        s.post(new UnloadSitesEvent());
    }
    
    /////////////////////////////////////////////////////////////////////////////    
    
    public void trimRemoved()
    {
        Enumeration e;
        Site sit;
        SiteInfo siC;
        
        e = sm.getSiteEnum();
        
        while (e.hasMoreElements())
        {
            sit = (Site)e.nextElement();
            // Trims a copy and writes it back only when something was removed.
            siC = sit.getSiteInfo().copy();
            
            if (trimRemoved(siC) > 0)
                sm.updateSite(sit.getName(), siC);
        }
    }
    
    public int trimRemoved(SiteInfo si)
    {
        int cRemoved;
        TelephonyInfo.SharedServerInfoSet sis;
        
        cRemoved = 0;
        
        // An empty panic group is left as is; a named one is cleared when that entity no longer
        // exists.
        if (!si.p.sPanicGroup.equals("") && !checkEntityExists(si.p.sPanicGroup))
        {
            si.p.sPanicGroup = "";
            cRemoved++;
        }
        
        sis = si.ti.sis;
        
        // Walks backwards so removing an element does not shift the ones not yet visited.
        for (int i = sis.size(); i-- > 0;)
        {
            if (!checkEntityExists(sis.elementAt(i).sSite))
            {
                sis.remove(sis.elementAt(i));
                cRemoved++;
            }        
        }
                    
        return cRemoved;
    }
}
