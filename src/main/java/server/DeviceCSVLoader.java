/*
 * Loads device records from a CSV file as add, remove, update or update-or-add, either applying
 * them or only validating them, and writes a site's devices out to CSV. loadDevicesFromCSV takes a
 * CSVLoader subclass from getLoader and runs it. Each loader names a CSVReader that maps column
 * headers to field indices, hands each parsed record to its own DeviceLoader, and sends progress,
 * record errors, read errors and totals through it. Validate loaders use a DeviceLoader subclass
 * whose create, update or remove hook has an empty body, so records take the same path with that
 * step skipped. unloadDevicesToCSV runs DeviceUnloader and DeviceWriter.
 */
package server;

public class DeviceCSVLoader extends DeviceLoader
{
    public DeviceCSVLoader(Server s, int iSession)
    {
        super(s, iSession);
    }

    /**
     * Builds the loader for the chosen operation and mode and calls load() on it right away; the
     * loader is not kept after this call.
     */
    public void loadDevicesFromCSV(String sFileName, int iLoadOp, boolean bValidate)
    {
        getLoader(sFileName, iLoadOp, bValidate).load();
    }

    // iLoadOp: 0 = add, 1 = remove, 2 = update, 3 = update or add
    private CSVLoader getLoader(String sFileName, int iLoadOp, boolean bValidate)
    {
        // The validate flag picks the dry-run family, and both switches map the same codes to
        // loaders that share a reader. For example, code 2 gives ValidateUpdateLoader or
        // UpdateLoader, and both read with UpdateDeviceReader, so a checked file is parsed the
        // same way as when it is applied.
        if (bValidate)
        {
            switch (iLoadOp)
            {
                case 0:
                    return new ValidateAddLoader(s, sFileName);
                case 1:
                    return new ValidateRemoveLoader(s, sFileName);
                case 2:
                    return new ValidateUpdateLoader(s, sFileName);
                case 3:
                    return new ValidateUpdateOrAddLoader(s, sFileName);
                default:
                    Debug.fail();
                    return null;
            }
        }
        else
        {
            switch (iLoadOp)
            {
                case 0:
                    return new AddLoader(s, sFileName);
                case 1:
                    return new RemoveLoader(s, sFileName);
                case 2:
                    return new UpdateLoader(s, sFileName);
                case 3:
                    return new UpdateOrAddLoader(s, sFileName);
                default:
                    Debug.fail();
                    return null;
            }
        }
    }

    /**
     * Adds one device per CSV row: each row is parsed by loadDevice against the ddDefault
     * template, and the device's external name is shown as progress.
     */
    private class AddLoader extends CSVLoader
    {
        /**
         * A DeviceLoader of its own, built with the outer session, used both to load each record
         * and to send every report for this run.
         */
        private DeviceLoader l;
        private DeviceData ddDefault;

        public AddLoader(Server s, String sFileName)
        {
            super(s, sFileName);
            l = new DeviceLoader(s, iSession);
            // Template made once and passed for every row, with an empty name and a new
            // DeviceInfo, rather than built per record.
            ddDefault = new DeviceData("", new DeviceInfo());
        }

        protected CSVReader getCSVReader()
        {
            // Add rows use DeviceReader, which reads all nine columns with getField.
            return new DeviceReader();
        }

        protected void load(VSDataImportStream dis) throws DLException
        {
            // A DLException from loadDevice leaves this method before the status report, so only
            // rows that load produce a progress line.
            DeviceData dd = l.loadDevice(dis, ddDefault);
            l.reportStatus(Text.get("T.Adding devices..."), dd.di.getExtName(), getPercentDone());
        }

        protected void reportLoadError(DLException e)
        {
            // Per-row failure: the message is wrapped in the add text and sent with the current
            // percent so progress keeps moving.
            l.reportError(Text.get("T.Adding devices..."), Text.format("T.Error adding device: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone()
        {
            // cLoaded and cRead are counters kept by CSVLoader and fill %1 and %2; e.g. cLoaded 97
            // and cRead 100 give "Added 97 of 100 devices."
            l.reportDone("", Text.format("T.Added %1 of %2 devices.", new Integer(cLoaded), new Integer(cRead)));
        }
        protected void reportTooManyErrors()
        {
            // The error count in the text is the literal 50, not a value read from CSVLoader. If
            // the limit that leads to this call changes, each of these literals in every loader
            // must change with it.
            l.reportDone("", Text.format("T.Added %1 of %2 devices.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e)
        {
            // A read failure concerns the file, not a row, so it carries no status title and
            // reports 0 percent.
            l.reportError("", Text.format("T.Error reading device load file %1: %2", sFileName, e.getMessage()), 0);
        }
    }

    /**
     * Checks an add file without creating devices. Its DeviceLoader has an empty create, and load
     * also rejects MAC addresses and label/site pairs that already appeared earlier in the same
     * file.
     */
    private class ValidateAddLoader extends CSVLoader
    {
        private DeviceLoader l;
        private DeviceData ddDefault;
        public ValidateAddLoader(Server s, String sFileName)
        {
            super(s, sFileName);
            l = new ValidateDeviceLoader(s, iSession);
            ddDefault = new DeviceData("", new DeviceInfo());
        }

        /**
         * Inner subclass whose only change is the empty create, so any create call made while
         * loading a record does nothing.
         */
        private class ValidateDeviceLoader extends DeviceLoader
        {
            public ValidateDeviceLoader(Server s, int iSession)
            {
                super(s, iSession);
            }

            protected void create(DeviceData dd) {}
        }

        protected CSVReader getCSVReader()
        {
            return new DeviceReader();
        }

        protected void load(VSDataImportStream dis) throws DLException
        {
            DeviceData dd = l.loadDevice(dis, ddDefault);
            DeviceInfo di = dd.di;
            String sMACAddr = di.getExtName();
            String sLabel = di.p.sLabel;
            // addLoaded is given the MAC address with an empty second value; a false result is
            // treated as a repeat of an earlier row and raised through l.error.
            if (!addLoaded(sMACAddr, ""))
            {
                l.error(Text.format("T.Cannot create device %1 - the same MAC address appears in an earlier record", sMACAddr));
            }
            // Blank labels skip this check. Otherwise the key is the label plus ":Label", with the
            // site as the second value; e.g. label "Rack 4" at site "East" gives "Rack 4:Label"
            // and "East". The suffix keeps label keys apart from the bare MAC keys passed to
            // addLoaded above.
            if (!di.p.sLabel.equals("") && !addLoaded(dd.di.p.sLabel+":Label", di.p.sSite))
            {
                l.error(Text.format("T.Cannot create device %1 with label %2 - device with the same label and site appears in an earlier record", sMACAddr, sLabel));
            }
            l.reportStatus(Text.get("T.Validating device records..."), dd.di.p.getExtName(), getPercentDone());
        }

        protected void reportLoadError(DLException e)
        {
            l.reportError(Text.get("T.Validating device records..."), Text.format("T.Error validating record: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone()
        {
            l.reportDone("", Text.format("T.Validated %1 of %2 device records.", new Integer(cLoaded), new Integer(cRead)));
        }

        protected void reportTooManyErrors()
        {
            l.reportDone("", Text.format("T.Validated %1 of %2 device records.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e)
        {
            l.reportError("", Text.format("T.Error reading device load file %1: %2", sFileName, e.getMessage()), 0);
        }
    }


    /**
     * Column headers for add files, paired with field indices 0 to 8. DeviceWriter emits the same
     * nine names in the same order.
     */
    private class DeviceReader extends CSVReader
    {
        protected void processLine() throws DLException
        {
            getField("MAC Address", 0);
            getField("Serial No", 1);
            getField("Label", 2);
            getField("Status", 3);
            getField("Tracking Time", 4);
            getField("Owning Group", 5);
            getField("Notes", 6);
            getField("Site", 7);
            getField("Shared", 8);
        }
    }


    /**
     * Changes devices by the MAC address in each row. Unlike the add loaders it keeps no template,
     * since updateDeviceWithMACAddr takes only the stream.
     */
    private class UpdateLoader extends CSVLoader
    {
        private DeviceLoader l;

        public UpdateLoader(Server s, String sFileName)
        {
            super(s, sFileName);
            l = new DeviceLoader(s, iSession);
        }

        protected CSVReader getCSVReader()
        {
            // Update rows use UpdateDeviceReader, where only the MAC column is read with getField.
            return new UpdateDeviceReader();
        }

        protected void load(VSDataImportStream dis) throws DLException
        {
            DeviceData dd = l.updateDeviceWithMACAddr(dis);
            l.reportStatus(Text.get("T.Updating devices..."), dd.di.getExtName(), getPercentDone());
        }

        protected void reportLoadError(DLException e)
        {
            l.reportError(Text.get("T.Updating devices..."), Text.format("T.Error updating device: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone()
        {
            l.reportDone("", Text.format("T.Updated %1 of %2 devices.", new Integer(cLoaded), new Integer(cRead)));
        }

        protected void reportTooManyErrors()
        {
            l.reportDone("", Text.format("T.Updated %1 of %2 devices.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e)
        {
            l.reportError("", Text.format("T.Error reading device update file %1: %2", sFileName, e.getMessage()), 0);
        }
    }

    /**
     * Checks an update file with update as an empty hook, so rows go through
     * updateDeviceWithMACAddr as in UpdateLoader while any update call it makes does nothing.
     */
    private class ValidateUpdateLoader extends CSVLoader
    {
        private DeviceLoader l;
        private DeviceData ddDefault;
        public ValidateUpdateLoader(Server s, String sFileName)
        {
            super(s, sFileName);
            l = new ValidateDeviceLoader(s, iSession);
            ddDefault = new DeviceData("", new DeviceInfo());
        }

        private class ValidateDeviceLoader extends DeviceLoader
        {
            public ValidateDeviceLoader(Server s, int iSession)
            {
                super(s, iSession);
            }

            protected void update(String sName, DeviceInfo di) {}
        }

        protected CSVReader getCSVReader()
        {
            return new UpdateDeviceReader();
        }

        protected void load(VSDataImportStream dis) throws DLException
        {
            DeviceData dd = l.updateDeviceWithMACAddr(dis);
            l.reportStatus(Text.get("T.Validating device update records..."), dd.di.getExtName(), getPercentDone());
        }

        protected void reportLoadError(DLException e)
        {
            l.reportError(Text.get("T.Validating device update records..."), Text.format("T.Error validating record: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone()
        {
            l.reportDone("", Text.format("T.Validated %1 of %2 device update records.", new Integer(cLoaded), new Integer(cRead)));
        }

        protected void reportTooManyErrors()
        {
            l.reportDone("", Text.format("T.Validated %1 of %2 device update records.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e)
        {
            l.reportError("", Text.format("T.Error reading device update file %1: %2", sFileName, e.getMessage()), 0);
        }
    }


    /**
     * Updates or adds by the row's MAC address, passing ddDefault the same way AddLoader passes it
     * to loadDevice.
     */
    private class UpdateOrAddLoader extends CSVLoader
    {
        private DeviceLoader l;
        private DeviceData ddDefault;

        public UpdateOrAddLoader(Server s, String sFileName)
        {
            super(s, sFileName);
            l = new DeviceLoader(s, iSession);
            ddDefault = new DeviceData("", new DeviceInfo());
        }

        protected CSVReader getCSVReader()
        {
            return new UpdateDeviceReader();
        }

        protected void load(VSDataImportStream dis) throws DLException
        {
            DeviceData dd = l.updateOrAddDeviceWithMACAddr(dis, ddDefault);
            l.reportStatus(Text.get("T.Updating or adding devices..."), dd.di.getExtName(), getPercentDone());
        }

        protected void reportLoadError(DLException e)
        {
            l.reportError(Text.get("T.Updating or adding devices..."), Text.format("T.Error updating or adding device: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone()
        {
            l.reportDone("", Text.format("T.Updated or added %1 of %2 devices.", new Integer(cLoaded), new Integer(cRead)));
        }
        protected void reportTooManyErrors()
        {
            l.reportDone("", Text.format("T.Updated or added %1 of %2 devices.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e)
        {
            l.reportError("", Text.format("T.Error reading device update file %1: %2", sFileName, e.getMessage()), 0);
        }
    }

    /**
     * Dry run for update-or-add: both create and update are empty, so whichever of the two calls a
     * row leads to does nothing.
     */
    private class ValidateUpdateOrAddLoader extends CSVLoader
    {
        private DeviceLoader l;
        private DeviceData ddDefault;
        public ValidateUpdateOrAddLoader(Server s, String sFileName)
        {
            super(s, sFileName);
            l = new ValidateDeviceLoader(s, iSession);
            ddDefault = new DeviceData("", new DeviceInfo());
        }

        private class ValidateDeviceLoader extends DeviceLoader
        {
            public ValidateDeviceLoader(Server s, int iSession)
            {
                super(s, iSession);
            }

            protected void create(DeviceData dd) {}
            protected void update(String sName, DeviceInfo di) {}
        }

        protected CSVReader getCSVReader()
        {
            return new UpdateDeviceReader();
        }

        protected void load(VSDataImportStream dis) throws DLException
        {
            DeviceData dd = l.updateOrAddDeviceWithMACAddr(dis, ddDefault);
            l.reportStatus(Text.get("T.Validating device update or add records..."), dd.di.getExtName(), getPercentDone());
        }

        protected void reportLoadError(DLException e)
        {
            l.reportError(Text.get("T.Validating device update or add records..."), Text.format("T.Error validating record: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone()
        {
            l.reportDone("", Text.format("T.Validated %1 of %2 device update or add records.", new Integer(cLoaded), new Integer(cRead)));
        }

        protected void reportTooManyErrors()
        {
            l.reportDone("", Text.format("T.Validated %1 of %2 device update or add records.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e)
        {
            l.reportError("", Text.format("T.Error reading device update file %1: %2", sFileName, e.getMessage()), 0);
        }
    }


    /**
     * MAC Address is the one column read with getField, as in DeviceReader; the other eight
     * columns use getUpdateField at the same indices DeviceReader uses.
     */
    private class UpdateDeviceReader extends CSVReader
    {
        protected void processLine() throws DLException
        {
            getField("MAC Address", 0);
            getUpdateField("Serial No", 1);
            getUpdateField("Label", 2);
            getUpdateField("Status", 3);
            getUpdateField("Tracking Time", 4);
            getUpdateField("Owning Group", 5);
            getUpdateField("Notes", 6);
            getUpdateField("Site", 7);
            getUpdateField("Shared", 8);
        }
    }

    /**
     * Removes one device per row; removeDeviceWithMACAddr returns the MACAddr, and its text serves
     * as the progress label.
     */
    private class RemoveLoader extends CSVLoader
    {
        private DeviceLoader l;

        public RemoveLoader(Server s, String sFileName)
        {
            super(s, sFileName);
            l = new DeviceLoader(s, iSession);
        }

        protected CSVReader getCSVReader()
        {
            return new RemoveDeviceReader();
        }

        protected void load(VSDataImportStream dis) throws DLException
        {
            MACAddr ma = l.removeDeviceWithMACAddr(dis);
            l.reportStatus(Text.get("T.Removing devices..."), ma.toString(), getPercentDone());
        }

        protected void reportLoadError(DLException e)
        {
            l.reportError(Text.get("T.Removing devices..."), Text.format("T.Error removing device: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone()
        {
            l.reportDone("", Text.format("T.Removed %1 of %2 devices.", new Integer(cLoaded), new Integer(cRead)));
        }
        protected void reportTooManyErrors()
        {
            l.reportDone("", Text.format("T.Removed %1 of %2 devices.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e)
        {
            l.reportError("", Text.format("T.Error reading device removal file %1: %2", sFileName, e.getMessage()), 0);
        }
    }

    /**
     * Dry run for removal: remove is overridden with an empty body, so removeDeviceWithMACAddr
     * still returns the row's MACAddr while any remove call does nothing.
     */
    private class ValidateRemoveLoader extends CSVLoader
    {
        private DeviceLoader l;
        private DeviceData ddDefault;
        public ValidateRemoveLoader(Server s, String sFileName)
        {
            super(s, sFileName);
            l = new ValidateDeviceLoader(s, iSession);
            ddDefault = new DeviceData();
        }

        private class ValidateDeviceLoader extends DeviceLoader
        {
            public ValidateDeviceLoader(Server s, int iSession)
            {
                super(s, iSession);
            }

            public void remove(String sDeviceName) {}
        }

        protected CSVReader getCSVReader()
        {
            return new RemoveDeviceReader();
        }

        protected void load(VSDataImportStream dis) throws DLException
        {
            MACAddr ma = l.removeDeviceWithMACAddr(dis);
            l.reportStatus(Text.get("T.Validating device records..."), ma.toString(), getPercentDone());
        }

        protected void reportLoadError(DLException e)
        {
            l.reportError(Text.get("T.Validating device records..."), Text.format("T.Error validating record: %1", e.getMessage()), getPercentDone());
        }

        protected void reportDone()
        {
            l.reportDone("", Text.format("T.Validated %1 of %2 device records.", new Integer(cLoaded), new Integer(cRead)));
        }

        protected void reportTooManyErrors()
        {
            l.reportDone("", Text.format("T.Validated %1 of %2 device records.  Stopped after %3 errors.", new Integer(cLoaded), new Integer(cRead), new Integer(50)));
        }

        protected void reportReadError(DLException e)
        {
            l.reportError("", Text.format("T.Error reading device remove file %1: %2", sFileName, e.getMessage()), 0);
        }
    }


    /**
     * Removal rows need only the MAC Address at index 0; no other column is requested.
     */
    private class RemoveDeviceReader extends CSVReader
    {
        protected void processLine() throws DLException
        {
            getField("MAC Address", 0);
        }
    }

    /**
     * Writes the devices of sSite to sFileName; the unloader reports progress and the final count
     * through its own DeviceLoader.
     */
    public void unloadDevicesToCSV(String sFileName, String sSite)
    {
        new DeviceUnloader(s, iSession, sFileName, sSite).unload();
    }

    /**
     * Writes one row per name from getEntityNames, using the DeviceWriter columns; cUnloaded, kept
     * by CSVUnloader, feeds the final message.
     */
    private class DeviceUnloader extends CSVUnloader
    {
        protected String sSite;
        protected DeviceLoader l;

        public DeviceUnloader(Server s, int iSession, String sFileName, String sSite)
        {
            super(s, sFileName);
            this.sSite = sSite;
            l = new DeviceLoader(s, iSession);
        }

        protected StringSet getEntityNames()
        {
            return s.getNameInfoMan().getDeviceNames(sSite);   // get the devices for this site
        }

        protected CSVWriter getCSVWriter()
        {
            return new DeviceWriter(s, this, sFileName);
        }

        /**
         * Each entity handed here must be a Device, or the cast throws ClassCastException. The row
         * is written before the status is sent, and the status names the device by its external
         * name.
         */
        protected void unload(VSDataExportStream dos, Entity e)
        {
            ((Device)e).getDeviceData().write(dos);
            l.reportStatus(Text.get("T.Unloading devices..."), e.getExtName(), getPercentDone());
        }

        protected void reportDone()
        {
            l.reportDone("", Text.format("T.Unloaded %1 devices.", new Integer(cUnloaded)));
        }

        /**
         * On an unload failure the error is sent first, then a done message naming 0 records, so
         * the run still closes with a done report.
         */
        protected void reportError(DLException e)
        {
            l.reportError("", Text.format("T.Error unloading devices to %1: %2", sFileName, e.getMessage()), 0);
            l.reportDone("", Text.format("T.Unloaded 0 records"));
        }
    }


    /**
     * Column headers in the order of DeviceReader's indices 0 to 8; Shared is written with
     * putBoolean and the rest with putString.
     */
    private class DeviceWriter extends CSVWriter
    {
        public DeviceWriter(Server s, DeviceUnloader ul, String sFileName)
        {
            super(s, ul, sFileName);
        }

        public void write() throws DLException
        {
            putString("MAC Address");
            putString("Serial No");
            putString("Label");
            putString("Status");
            putString("Tracking Time");
            putString("Owning Group");
            putString("Notes");
            putString("Site");
            putBoolean("Shared");
        }
    }
}
