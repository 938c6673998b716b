/*
 * Imports sites from a CSV file and exports them to one. loadSitesFromCSV picks a loader by the
 * validate flag: AddLoader creates sites through a SiteLoader. ValidateAddLoader parses through a
 * SiteLoader whose create does nothing, and it also rejects names repeated within the file. Both
 * read the four columns defined by SiteReader, pass a default SiteData to loadSite, and report
 * progress, errors and totals to the session. unloadSitesToCSV writes every site except the global
 * one, using the same four column names.
 */
package server;

/**
 * Provides methods to load sites from a .csv file or unload them to one.
 *
 */
public class SiteCSVLoader extends SiteLoader {
    public SiteCSVLoader(Server s, int iSession) {
        super(s, iSession);
    }

    public void loadSitesFromCSV(String sFileName, boolean bValidate) {
        getLoader(sFileName, bValidate).load();
    }

    private CSVLoader getLoader(String sFileName, boolean bValidate) {
        if (bValidate)
            return new ValidateAddLoader(s, sFileName);
        else
            return new AddLoader(s, sFileName);
    }



    private class AddLoader extends CSVLoader {
        private SiteLoader l;
        private SiteData sdDefault;

        public AddLoader(Server s, String sFileName) {
            super(s, sFileName);
            // Progress and errors are reported through this SiteLoader, which is created for the
            // same session as the outer loader.
            this.l = new SiteLoader(s, SiteCSVLoader.this.iSession);
            // Defaults come from a fresh SiteInfo with an empty internal name.
            sdDefault = new SiteData(new SiteInfo());
        }

        protected CSVReader getCSVReader() {
            return new SiteReader();
        }

        protected void load(VSDataImportStream dis) throws DLException {
            SiteData sd = l.loadSite(dis, sdDefault);
            l.reportStatus(Text.get("T.Loading sites..."), sd.si.p.sExtName, getPercentDone());
        }

        protected void reportLoadError(DLException e) {
            l.reportError(Text.get("T.Loading sites..."), Text.format("T.Error loading site: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone() {
            // cLoaded and cRead are counters kept by CSVLoader while it reads the file.
            l.reportDone("", Text.format("T.Loaded %1 of %2 sites.", new Integer(cLoaded), new Integer(cRead)));
        }

        protected void reportTooManyErrors() {
            l.reportDone("", Text.format("T.Loaded %1 of %2 sites.  Stopped after %3 errors.",
                                         new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e) {
            l.reportError("", Text.format("T.Error reading site load file %1: %2", sFileName, e.getMessage()), 0);
        }
    }



    private class ValidateAddLoader extends CSVLoader {
        private SiteLoader l;
        private SiteData sdDefault;

        public ValidateAddLoader(Server s, String sFileName) {
            super(s, sFileName);
            // The validating subclass turns creation into a no-op, so records are parsed and
            // checked without any site being created.
            this.l = new ValidateSiteLoader(s, SiteCSVLoader.this.iSession);
            sdDefault = new SiteData("", new SiteInfo());
        }

        protected CSVReader getCSVReader() {
            return new SiteReader();
        }

        protected void load(VSDataImportStream dis) throws DLException {
            SiteData sd = l.loadSite(dis, sdDefault);
            // Names are compared upper-cased, so "Main" and "MAIN" count as the same site. When
            // addLoaded rejects a name already seen in this file, the record is reported through
            // l.error.
            if (!addLoaded(Text.toUpperCase(sd.si.p.sExtName), ""))
                l.error(Text.format("T.Cannot create site with name %1 - that name appears in an earlier record", sd.si.p.sExtName));
            l.reportStatus(Text.get("T.Validating site records..."), sd.si.p.sExtName, getPercentDone());
        }

        protected void reportLoadError(DLException e) {
            l.reportError(Text.get("T.Validating site records..."), Text.format("T.Error validating record: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone() {
            l.reportDone("", Text.format("T.Validated %1 of %2 site records.", new Integer(cLoaded), new Integer(cRead)));
        }

        protected void reportTooManyErrors() {
            l.reportDone("", Text.format("T.Validated %1 of %2 site records.  Stopped after %3 errors.",
                                         new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e) {
            l.reportError("", Text.format("T.Error reading site load file %1: %2", sFileName, e.getMessage()), 0);
        }

        /**
         * Special SiteLoader for validate mode that only overrides creation/
         * updating
         */
        private class ValidateSiteLoader extends SiteLoader {
            public ValidateSiteLoader(Server s, int iSession) {
                super(s, iSession);
            }

            /**
             * @see server.SiteLoader#create(SiteData)
             */
            protected void create(SiteData sd) { }
        }
    }



    private class SiteReader extends CSVReader {
        protected void processLine() throws DLException {
            // Column order is fixed: name, spoken name, description and cost center at indices 0
            // to 3.
            getField("Name", 0);
            getField("Spoken Name", 1);
            getField("Description", 2);
            getField("Cost Center", 3);
        }
    }



    public void unloadSitesToCSV(String sFileName) {
        new SiteUnloader(s, iSession, sFileName).unload();
    }

    private class SiteUnloader extends CSVUnloader {
        protected SiteLoader l;

        public SiteUnloader(Server s, int iSession, String sFileName) {
            super(s, sFileName);
            this.l = new SiteLoader(s, iSession);
        }

        protected StringSet getEntityNames() {
            return s.getNameInfoMan().getSiteNames();
        }

        protected CSVWriter getCSVWriter() {
            return new SiteWriter(s, this, sFileName);
        }

        protected boolean checkUnloadEntity(Entity e) {
            // The global site is left out of the export.
            return !e.getName().equals(SiteMan.getGlobal());
        }

        /**
         * Writes the site's full data to the export stream, then reports progress under its
         * external name.
         */
        protected void unload(VSDataExportStream dos, Entity e) {
            ((Site)e).getSiteData().write(dos);
            l.reportStatus(Text.get("T.Unloading sites..."), e.getExtName(), getPercentDone());
        }

        protected void reportDone() {
            l.reportDone("", Text.format("T.Unloaded %1 sites.", new Integer(cUnloaded)));
        }

        protected void reportError(DLException e) {
            // After the error, the session is also told that the unload finished with zero
            // records.
            l.reportError("", Text.format("T.Error unloading sites to %1: %2", sFileName, e.getMessage()), 0);
            l.reportDone("", Text.format("T.Unloaded 0 records"));
        }
    }



    private class SiteWriter extends CSVWriter {
        public SiteWriter(Server s, SiteUnloader ul, String sFileName) {
            super(s, ul, sFileName);
        }

        public void write() throws DLException {
            // Column headers are written in the same order SiteReader reads them.
            putString("Name");
            putString("Spoken Name");
            putString("Description");
            putString("Cost Center");
        }
    }
}
