/*
 * Turns location records from import streams into LocationMan calls that create, update and remove
 * locations and add access points, checking for name conflicts before each create or update. It
 * also exports all locations by posting a self-reposting event on the server queue. It prunes
 * neighbor references to entities that no longer exist, along with duplicate MACs. Subclasses
 * change behaviour by overriding the protected hooks create, update(String, LocationInfo),
 * checkCaseVariant and addAP; the CSV validators use these hooks to do dry runs.
 */
package server;

import java.util.Enumeration;

public class
LocationLoader
        extends Loader
    {
    /**
     * Location manager fetched once in the constructor; every lookup and change in this class goes
     * through it.
     */
    protected LocationMan   lm;

    //*************************************************************************
    //*************************************************************************

    public
    LocationLoader(
            Server          s,
            int             iSession)
        {
        // Passes a null error buffer to the Loader superclass.
        this(s, iSession, null);
        }

    public
    LocationLoader(
            Server          s,
            int             iSession,
            StringBuffer    sbError)
        {
        super(s, iSession, sbError);
        lm = s.getLocationMan();
        }

    //*************************************************************************
    //*************************************************************************

    public void
    load(
            VSDataInputStream     dis,
            String sKey)
            throws DLException
        {
        // Records sit in a set under sKey, and each element is opened, loaded and closed in turn.
        if (!dis.readSetX(sKey)) error(
                Text.format("T.Expecting location data on key %1", sKey));
        // One blank default is shared by all elements; see LocationData.read.
        LocationData ldDefault = new LocationData("", new LocationInfo());
        int c = dis.size();
        // A failing element is reported and skipped, and the loop goes on. Percent is (i*100)/c,
        // so with c = 4 the second element (i = 1) reports 25.
        for (int i=0; i<c; i++)
            {
            dis.readSet(i, "loadLocations");
            try
                {
                LocationData ld = loadLocation(dis, ldDefault);
                reportStatus(Text.get("T.Adding locations..."),
                        ld.li.p.sExtName, (i*100)/c);
                }
            catch (DLException e)
                {
                reportError(Text.get("T.Adding locations..."),
                        e.getMessage(), (i*100)/c);
                }
            // Reached in both the success and the error path because the catch does not rethrow,
            // which keeps the stream's set nesting balanced.
            dis.endReadSet("loadLocations");
            }
        dis.endReadSet();
        }

    //*************************************************************************
    //*************************************************************************

    public EntityData
    load(VSDataInputStream dis)
            throws DLException
        {
        // Uses a blank default built with the one-argument constructor, so its internal name is
        // empty.
        return loadLocation(dis, new LocationData(new LocationInfo()));
        }

    protected LocationData
    loadLocation(
            VSDataInputStream   dis,
            LocationData        ldDefault)
            throws DLException
        {
        // For callers, reading and creating are one step. The returned object carries the trimmed
        // names and, after the base create, the name the manager assigned.
        LocationData ld = LocationData.read(dis, ldDefault);
        createLocation(ld);
        return ld;
        }

    //*************************************************************************
    //*************************************************************************

    public EntityData
    create(EntityData ed)
            throws DLException
        {
        return createLocation((LocationData) ed);
        }

    public EntityData
    createLocation(LocationData ld)
            throws DLException
        {
        LocationInfo li = ld.li;
        // Trimming happens in place on ld, so callers and later status reports see the trimmed
        // names.
        ld.sName = ld.sName.trim();
        li.p.sExtName = li.p.sExtName.trim();
        Location    l;

        // An existing location with the same external name at the same site blocks creation unless
        // checkCaseVariant accepts it. The base version never does, so only a subclass can allow
        // such a match.
        if (((l = lm.getLocationWithExtName(li.p.sExtName, ld.li.p.sSite)) != null)
                && (!checkCaseVariant(li, l)))
            {
            // The message names the site only when the location is not global.
            if (li.p.sSite.equals(SiteMan.getGlobal()))
                error(Text.format("T.Cannot create location %1 - location with that name already exists.", li.p.sExtName),
                        12);
            else
                error(Text.format("T.Cannot create location %1 at site %2 - location with that name already exists.", li.p.sExtName, getExtName(li.p.sSite)),
                        12);
            }

        // An empty internal name skips this check; a non-empty one must not already be in use.
        if ((!ld.sName.equals(""))
                && ((l = lm.getLocation(ld.sName)) != null))
            {
            error(Text.format("T.Cannot create location with internal name %1 - internal name is already used by %2.", ld.sName, l.getExtName()),
                    12);
            }

        // Hook point: the validators override create with an empty body, so every check above
        // still runs but nothing is stored.
        create(ld);

        return ld;
        }

    //*************************************************************************
    //*************************************************************************

    protected boolean
    checkCaseVariant(LocationInfo li, Location l)
        {
        // Base rule: any external-name match counts as a conflict.
        return false;
        }
    
    protected void
    create(LocationData ld)
        {
        // Neighbor links to missing entities and duplicate MACs are dropped before the manager
        // stores the info.
        trimRemoved(ld.li);
        // The name the manager returns replaces ld.sName, so the caller learns the internal name
        // actually used.
        ld.sName = lm.createLocation(ld.sName, ld.li);
        }

    //*************************************************************************
    //*************************************************************************

    public EntityData
    update(VSDataInputStream     dis)
            throws DLException
        {
        // The stored location's data serves as the default, so fields absent from the record keep
        // their current values.
        String sName = dis.readLocationName("Internal Name", "", true);
        Location l = lm.getLocation(sName);
        if (l == null) error(Text.format("T.Cannot update location with internal name %1 - no such location exists.", sName),
                24);

        return update(LocationData.read(dis, l.getLocationData()));
        }

    public EntityData
    update(EntityData edNew, EntityData edBase)
            throws DLException
        {
        return updateLocation((LocationData) edNew, (LocationData) edBase);
        }

    public EntityData
    updateLocation(LocationData ldNew, LocationData ldBase)
            throws DLException
        {
        Location l = lm.getLocation(ldNew.sName);
        if (l == null) error(Text.format("T.Cannot update location with internal name %1 - no such location exists.", ldNew.sName),
                24);
        return update(ldNew);
        }

    private LocationData
    update(LocationData ld)
            throws DLException
        {
        Location        l = lm.getLocation(ld.sName);
        LocationInfo    li = ld.li;
        Location        lN;

        // The conflict test compares object references, so a location may keep its own external
        // name.
        if (((lN = lm.getLocationWithExtName(li.p.sExtName, li.p.sSite)) != null)
                && (lN != l))
            {
            if (li.p.sSite.equals(SiteMan.getGlobal()))
                error(Text.format("T.Cannot update location %1 - location with that name already exists.", l.getExtName()),
                        12);
            else
                error(Text.format("T.Cannot update location %1 - location with that name already exists at site %2.", l.getExtName(), getExtName(li.p.sSite)),
                        12);
            }

        update(ld.sName, li);

        return ld;
        }

    protected void
    update(String sName, LocationInfo li)
            throws DLException
        {
        // Applies the same pruning as on create; a subclass can override this method to skip the
        // store.
        trimRemoved(li);
        lm.updateLocation(sName, li);
        }

    //*************************************************************************
    //*************************************************************************

    public void remove(String sName)
            throws DLException
        {
        Location l = lm.getLocation(sName);

        if (l == null) error(Text.format("Cannot remove location with internal name %1 - no such location exists.", sName));

        lm.removeLocation(sName);
        }

    //*************************************************************************
    //*************************************************************************

    public void unload(
            VSDataOutputStream      dos,
            String                  sKey,
            final Q.Event           evDone)
        {
        // The set is opened here but closed only by the last event dispatch, so dos must stay open
        // until evDone is posted.
        dos.writeSetX(sKey);

        // Writes one location per dispatch and reposts itself, spreading the backup over many
        // queue events. The name list is a snapshot taken at construction, so locations deleted in
        // the meantime are reported instead of written.
        class
        UnloadLocationsEvent
                extends Q.Event
            {
            private StringSet   ssLocations;
            private int         cUnloaded;

            public UnloadLocationsEvent()
                {
                ssLocations = s.getNameInfoMan().getLocationNames();
                cUnloaded = 0;
                }

            public void
            log()
                {
                }

            public void
            dispatch()
                {
                // With no locations, the first dispatch ends here, so getPercentDone is never
                // called with a size of zero.
                if (cUnloaded == ssLocations.size())
                    {
                    dos.endWriteSet();
                    s.post(evDone);
                    }
                else
                    {
                    // Post-increment means the counter already includes this location when the
                    // percentage is computed; for example, the 3rd of 12 reports 25.
                    String sLocation = ssLocations.elementAt(cUnloaded++);
                    Location l = lm.getLocation(sLocation);
                    if (l != null)
                        {
                        dos.writeSet();
                        l.getLocationData().write(dos);
                        dos.endWriteSet();
                        reportStatus(Text.get("T.Backing up locations..."),
                                l.getExtName(), getPercentDone());
                        }
                    else
                        reportStatus(Text.get("T.Backup up locations..."),
                                Text.format("T.Location with internal name %1 was deleted.", sLocation), getPercentDone());
                    s.post(this);
                    }
                }

            private int
            getPercentDone()
                {
                return (cUnloaded*100)/ssLocations.size();
                }

            public String toString()
                {
                return "Unload Location";
                }
            }

        s.post(new UnloadLocationsEvent());
        }

    //*************************************************************************
    //*************************************************************************

    public APData loadAP(final VSDataImportStream dis)
            throws DLException
        {
        // Blank defaults: an empty location name and MACAddr.maNull fill any field a record leaves
        // out.
        APData ad = APData.read(dis, new APData("", MACAddr.maNull));
        addAP(ad.sLocationName, ad.ma);
        return ad;
        }

    protected void
    addAP(
            String      sLocationName,
            MACAddr     ma)
        {
        // Resolves the name to a Location before adding; ValidateAPLoader overrides this method to
        // skip the add.
        lm.addAP(lm.getLocation(sLocationName), ma);
        }

    //*************************************************************************
    //*************************************************************************

    public void trimRemoved()
        {
        Enumeration e = lm.getLocationEnum();

        while (e.hasMoreElements())
            {
            Location    l = (Location) e.nextElement();
            // Pruning works on a copy, and the manager is updated only when something was removed.
            LocationInfo li = l.getLocationInfo().copy();
            if (trimRemoved(li) > 0)
                    lm.updateLocation(l.getName(), li);
            }
        }

    public int
    trimRemoved(LocationInfo li)
        {
        int cTrimmed = 0;
        // Walks backwards, so removing a neighbor does not shift the indexes still to be visited.
        for (   int i = li.ssNeighbors.size();
                i-- > 0; )
            {
            if (!checkEntityExists(li.ssNeighbors.elementAt(i)))
                {
                li.removeNeighbor(li.ssNeighbors.elementAt(i));
                cTrimmed++;
                }
            }

        // Duplicate MACs add at most 1, however many were removed. For example, two dead neighbors
        // plus some duplicates give 3.
        if (li.mas.removeDups())
            cTrimmed++;

        return cTrimmed;
        }
    }
