/*
 * Imports and exports locations and their access points as CSV files for one session. Each public
 * entry point picks an inner loader or unloader and runs it. Loaders pair a CSVReader, which names
 * the columns, with a LocationLoader, which turns each record into server state. Unloaders pair a
 * CSVWriter with the location names of one site. The validating variants read and check records
 * through a LocationLoader subclass whose store step has an empty body, so a file can be checked
 * without changing anything. Progress, record errors and the final tally all go through the
 * LocationLoader's report methods.
 */
package server;

public class
LocationCSVLoader
    {
    /**
     * Server whose managers the inner classes query. Being non-static, the inner classes reach
     * this field and iSession through the outer instance.
     */
    private Server  s;
    /**
     * Session id handed to each LocationLoader that the inner classes create.
     */
    private int     iSession;

    //*************************************************************************
    //*************************************************************************

    public
    LocationCSVLoader(
            Server      s,
            int         iSession)
        {
        this.s = s;
        this.iSession = iSession;
        }

    //*************************************************************************
    //*************************************************************************

    public void loadLocationsFromCSV(
            final String    sFileName,
            boolean         bValidate)
        {
        getLoader(sFileName, bValidate).load();
        }

    private CSVLoader getLoader(
            String          sFileName,
            boolean         bValidate)
        {
        // With bValidate true, the loader uses a ValidateLocationLoader that leaves out the store
        // step, so records are checked for conflicts but no location is added.
        if (bValidate) return new ValidateAddLoader(s, sFileName);
        else return new AddLoader(s, sFileName);
        }

    /**
     * Creates one location per CSV record and reports progress after each record that loads.
     */
    private class AddLoader
            extends CSVLoader
        {
        /**
         * Does the reading, the conflict checks and the create for each record.
         */
        private LocationLoader          l;
        /**
         * Blank defaults for every record. LocationData.read fills any field a row leaves out from
         * here, and because read returns a new object, each row starts from the same blanks rather
         * than from the previous row's values.
         */
        private LocationData            ldDefault;

        //*********************************************************************
        //*********************************************************************

        public AddLoader(
                Server      s,
                String      sFileName)
            {
            // The s parameter shadows the outer field; getLoader passes the outer server, so both
            // refer to the same object.
            super(s, sFileName);

            l = new LocationLoader(s, iSession);
            ldDefault = new LocationData("", new LocationInfo());
            }

        //*********************************************************************
        //*********************************************************************

        protected CSVReader getCSVReader()
            {
            // Column layout is Name, Spoken Name, Description, Site; see LocationReader.
            return new LocationReader();
            }

        protected void load(
                VSDataImportStream      dis)
                throws DLException
            {
            // Runs the duplicate checks of LocationLoader.createLocation and then stores the
            // location. Any DLException from reading or checking propagates out of this method.
            LocationData ld = l.loadLocation(dis, ldDefault);
            // The name shown is already trimmed, because createLocation trims it in place on the
            // same object it returns.
            l.reportStatus(Text.get("T.Loading locations..."),
                    ld.li.p.sExtName, getPercentDone());
            }

        protected void reportLoadError(DLException e)
            {
            l.reportError(Text.get("T.Loading locations..."),
                    Text.format("T.Error loading location: %1", e.getMessage()),
                    getPercentDone());
            }

        protected void reportDone()
            {
            l.reportDone("", Text.format("T.Loaded %1 of %2 locations.",
                    new Integer(cLoaded), new Integer(cRead)));
            }

        protected void reportTooManyErrors()
            {
            // Ends the run with the same tally as reportDone, plus the error count at which
            // loading stopped.
            l.reportDone("", Text.format("T.Loaded %1 of %2 locations.  Stopped after %3 errors.",
                    new Integer(cLoaded), new Integer(cRead), new Integer(50)));
            }

        protected void reportReadError(DLException e)
            {
            // A failure reading the file, as opposed to a bad record, so it names the file and
            // reports 0 percent.
            l.reportError("", Text.format("T.Error reading location load file %1: %2",
                    sFileName, e.getMessage()), 0);
            }
        }

    /**
     * Dry run of AddLoader. Each record is read and checked against existing locations and against
     * earlier rows of the same file, but nothing is created.
     */
    private class ValidateAddLoader
            extends CSVLoader
        {
        /**
         * Declared as LocationLoader but holds the ValidateLocationLoader below, whose create does
         * nothing.
         */
        private LocationLoader          l;
        private LocationData            ldDefault;

        public ValidateAddLoader(
                Server      s,
                String      sFileName)
            {
            super(s, sFileName);

            l = new ValidateLocationLoader(s, iSession);
            ldDefault = new LocationData("", new LocationInfo());
            }

        protected CSVReader getCSVReader()
            {
            return new LocationReader();
            }

        protected void load(
                VSDataImportStream      dis)
                throws DLException
            {
            LocationData ld = l.loadLocation(dis, ldDefault);
            // Because validation stores nothing, the manager lookup in createLocation cannot see
            // earlier rows of this file, so duplicates within the file are tracked here instead.
            // The key is upper-cased, so Lobby and LOBBY at the same site give the same key. The
            // error is raised when addLoaded returns false.
            if (!addLoaded(Text.toUpperCase(ld.li.p.sExtName), ld.li.p.sSite))
                l.error(Text.format("T.Cannot create location with name %1 - that name appears in an earlier record",
                        ld.li.p.sExtName));
            l.reportStatus(Text.get("T.Validating location records..."),
                    ld.li.p.sExtName, getPercentDone());
            }

        protected void reportLoadError(DLException e)
            {
            l.reportError(Text.get("T.Validating location records..."),
                    Text.format("T.Error validating record: %1", e.getMessage()),
                    getPercentDone());
            }

        protected void reportDone()
            {
            l.reportDone("", Text.format("T.Validated %1 of %2 location records.",
                    new Integer(cLoaded), new Integer(cRead)));
            }

        protected void reportTooManyErrors()
            {
            l.reportDone("", Text.format("T.Validated %1 of %2 location records.  Stopped after %3 errors.",
                    new Integer(cLoaded), new Integer(cRead), new Integer(50)));
            }

        protected void reportReadError(DLException e)
            {
            l.reportError("", Text.format("T.Error reading location load file %1: %2",
                    sFileName, e.getMessage()), 0);
            }

        /**
         * Keeps every check in LocationLoader.createLocation, including the trimming of names. It
         * overrides create, so neither trimRemoved nor lm.createLocation runs, and ld.sName stays
         * as read instead of being replaced by the name the manager returns.
         */
        private class ValidateLocationLoader
                extends LocationLoader
            {
            public ValidateLocationLoader(Server s, int iSession)
                {
                super(s, iSession);
                }

            protected void
            create(LocationData ld)
                {
                }
            }
        }

    /**
     * Declares the column positions of a location row. LocationWriter puts the same four names in
     * the same order, so exported files follow the layout this reader expects.
     */
    private class LocationReader
        extends CSVReader
        {
        protected void
        processLine()
                throws DLException
            {
            getField("Name", 0);
            getField("Spoken Name", 1);
            getField("Description", 2);
            getField("Site", 3);
            }
        }

    //*************************************************************************
    //*************************************************************************

    public void
    unloadLocationsToCSV(
            String          sFileName,
            String          sSite)
        {
        // Exports the locations of sSite, taking their names from the name-info manager rather
        // than from LocationMan.
        new LocationUnloader(s, iSession, sFileName, sSite).unload();
        }

    /**
     * Exports the locations of one site. APUnloader extends this class and reuses its site filter
     * and its LocationLoader, which is why sSite and l are protected.
     */
    private class LocationUnloader
            extends CSVUnloader
        {
        protected String            sSite;
        protected LocationLoader    l;

        public LocationUnloader(
                Server      s,
                int         iSession,
                String      sFileName,
                String      sSite)
            {
            super(s, sFileName);
            this.sSite = sSite;
            // Used here only for its report methods; nothing is loaded through it.
            l = new LocationLoader(s, iSession);
            }

        //*********************************************************************
        //*********************************************************************

        protected StringSet
        getEntityNames()
            {
            // Restricts the export to the locations of sSite.
            return s.getNameInfoMan().getLocationNames(sSite);
            }

        protected CSVWriter
        getCSVWriter()
            {
            return new LocationWriter(s, this, sFileName);
            }

        /**
         * Each entity from getEntityNames is cast to Location and its full LocationData is written
         * to the export stream. APUnloader makes the same call; only the CSVWriter differs between
         * the two.
         */
        protected void
        unload(
                VSDataExportStream      dos,
                Entity                  e)
            {
            ((Location) e).getLocationData().write(dos);
            l.reportStatus(
                    Text.get("T.Unloading locations..."),
                    e.getExtName(),
                    getPercentDone());
            }

        protected void
        reportDone()
            {
            l.reportDone("", Text.format("T.Unloaded %1 locations.",
                    new Integer(cUnloaded)));
            }

        /**
         * Handles a failure of the whole unload. It logs the cause with the file name, then still
         * sends a done report stating zero records.
         */
        protected void
        reportError(DLException e)
            {
            l.reportError("",
                    Text.format("T.Error unloading locations to %1: %2",
                            sFileName, e.getMessage()),
                    0);
            l.reportDone("",
                    Text.format("T.Unloaded 0 records"));
            }
        }

    /**
     * Row layout for location export, matching LocationReader's four columns.
     */
    private class LocationWriter
            extends CSVWriter
        {
        public LocationWriter(
                Server              s,
                LocationUnloader    ul,
                String              sFileName)
            {
            super(s, ul, sFileName);
            }

        public void
        write()
                throws DLException
            {
            putString("Name");
            putString("Spoken Name");
            putString("Description");
            putString("Site");
            }
        }

    //*************************************************************************
    //*************************************************************************

    public void loadAPsFromCSV(
            final String    sFileName,
            boolean         bValidate)
        {
        // Dispatches like loadLocationsFromCSV, but for access-point rows that name a location and
        // a MAC address.
        getAPLoader(sFileName, bValidate).load();
        }

    private CSVLoader getAPLoader(
            String          sFileName,
            boolean         bValidate)
        {
        // With bValidate true, the loader's addAP does nothing, so the location name and MAC are
        // read but no access point is added.
        if (bValidate) return new ValidateAPLoader(s, sFileName);
        else return new APLoader(s, sFileName);
        }

    /**
     * Adds one access point per CSV row to the location the row names.
     */
    private class APLoader
            extends CSVLoader
        {
        private LocationLoader          l;

        //*********************************************************************
        //*********************************************************************

        public APLoader(
                Server      s,
                String      sFileName)
            {
            super(s, sFileName);

            l = new LocationLoader(s, iSession);
            }

        //*********************************************************************
        //*********************************************************************

        protected CSVReader getCSVReader()
            {
            return new APReader();
            }

        protected void load(
                VSDataImportStream      dis)
                throws DLException
            {
            // loadAP reads the row against blank defaults, then passes the location name and MAC
            // to addAP.
            APData ad = l.loadAP(dis);
            // The status text looks the location up by internal name to show its external name
            // next to the MAC in hex.
            l.reportStatus(Text.get("T.Loading AP's..."),
                    Text.format("T.Loading %1 into %2", ad.ma.toHexString(), s.getLocationMan().getLocation(ad.sLocationName).getExtName()),
                    getPercentDone());
            }

        protected void reportLoadError(DLException e)
            {
            l.reportError(Text.get("T.Loading AP's..."),
                    Text.format("T.Error loading AP: %1", e.getMessage()),
                    getPercentDone());
            }

        protected void reportDone()
            {
            l.reportDone("", Text.format("T.Loaded %1 of %2 AP's.",
                    new Integer(cLoaded), new Integer(cRead)));
            }

        protected void reportTooManyErrors()
            {
            l.reportDone("", Text.format("T.Loaded %1 of %2 AP's.  Stopped after %3 errors.",
                    new Integer(cLoaded), new Integer(cRead), new Integer(50)));
            }

        protected void reportReadError(DLException e)
            {
            l.reportError("", Text.format("T.Error reading AP load file %1: %2",
                    sFileName, e.getMessage()), 0);
            }
        }

    /**
     * Dry run of APLoader. Unlike ValidateAddLoader, it keeps no addLoaded record of earlier rows.
     */
    private class ValidateAPLoader
            extends CSVLoader
        {
        private LocationLoader          l;

        public ValidateAPLoader(
                Server      s,
                String      sFileName)
            {
            super(s, sFileName);

            l = new ValidateLocationLoader(s, iSession);
            }

        protected CSVReader getCSVReader()
            {
            return new APReader();
            }

        protected void load(
                VSDataImportStream      dis)
                throws DLException
            {
            APData ad = l.loadAP(dis);
            l.reportStatus(Text.get("T.Validating AP records..."),
                    Text.format("T.Validating load of %1 into %2", ad.ma.toHexString(), s.getLocationMan().getLocation(ad.sLocationName).getExtName()),
                    getPercentDone());
            }

        protected void reportLoadError(DLException e)
            {
            l.reportError(Text.get("T.Validating AP records..."),
                    Text.format("T.Error validating record: %1", e.getMessage()),
                    getPercentDone());
            }

        protected void reportDone()
            {
            l.reportDone("", Text.format("T.Validated %1 of %2 AP records.",
                    new Integer(cLoaded), new Integer(cRead)));
            }

        protected void reportTooManyErrors()
            {
            l.reportDone("", Text.format("T.Validated %1 of %2 AP records.  Stopped after %3 errors.",
                    new Integer(cLoaded), new Integer(cRead), new Integer(50)));
            }

        protected void reportReadError(DLException e)
            {
            l.reportError("", Text.format("T.Error reading AP load file %1: %2",
                    sFileName, e.getMessage()), 0);
            }

        /**
         * Separate from the ValidateLocationLoader inside ValidateAddLoader. This one empties only
         * addAP, so its create still stores if it is ever called.
         */
        private class ValidateLocationLoader
                extends LocationLoader
            {
            public ValidateLocationLoader(Server s, int iSession)
                {
                super(s, iSession);
                }

            protected void
            addAP(
                    String      sName,
                    MACAddr     ma)
                {
                }
            }
        }

    /**
     * Access-point row: column 0 holds the location name that getLocation resolves, and column 1
     * holds the MAC address.
     */
    private class APReader
        extends CSVReader
        {
        protected void
        processLine()
                throws DLException
            {
            getField("Location", 0);
            getField("MAC Address", 1);
            }
        }

    //*************************************************************************
    //*************************************************************************

    public void
    unloadAPsToCSV(
            String          sFileName,
            String          sSite)
        {
        // Exports the access points of each location in sSite.
        new APUnloader(s, iSession, sFileName, sSite).unload();
        }

    /**
     * Reuses LocationUnloader's site filter, stream writing and reporting; only the writer and the
     * messages change.
     */
    private class APUnloader
            extends LocationUnloader
        {
        public APUnloader(
                Server      s,
                int         iSession,
                String      sFileName,
                String      sSite)
            {
            super(s, iSession, sFileName, sSite);
            }

        //*********************************************************************
        //*********************************************************************

        protected CSVWriter
        getCSVWriter()
            {
            // Selects the access-point fields instead of the four location columns.
            return new APWriter(s, this, sFileName);
            }

        protected void
        unload(
                VSDataExportStream      dos,
                Entity                  e)
            {
            ((Location) e).getLocationData().write(dos);
            l.reportStatus(
                    Text.get("T.Unloading AP's..."),
                    e.getExtName(),
                    getPercentDone());
            }

        protected void
        reportDone()
            {
            // cUnloaded counts locations, not access points, hence the wording.
            l.reportDone("", Text.format("T.Unloaded AP's for %1 locations.",
                    new Integer(cUnloaded)));
            }

        protected void
        reportError(DLException e)
            {
            l.reportError("",
                    Text.format("T.Error unloading AP's to %1: %2",
                            sFileName, e.getMessage()),
                    0);
            l.reportDone("",
                    Text.format("T.Unloaded 0 records"));
            }
        }

    private class APWriter
            extends CSVWriter
        {
        public APWriter(
                Server          s,
                APUnloader      ul,
                String          sFileName)
            {
            super(s, ul, sFileName);
            }

        protected void
        write()
                throws DLException
            {
            // Writes the internal name and the Access Points set. Unlike LocationWriter, it uses
            // putStringSet for this multi-valued field.
            putStringSet("Internal Name", "Access Points");
            }
        }
    }
