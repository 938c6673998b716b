/*
 * Loads the system settings from a keyed set in a VSDataInputStream and writes them back out in
 * unload. Incoming data is parsed using the current live SystemData as defaults. It is then merged
 * with the live SystemInfo against a base and run through a fixed series of checks. Finally it is
 * handed to SystemInfoMan.updateSystem, which stores it and notifies the cluster. The user, site
 * and device loaders are built once per session in the constructor; only the device loader is used
 * here, for the device status check.
 */
package server;

// Loads information about the system, the users and the sites
public class SystemLoader extends Loader {

    private UserLoader ul;
    private SiteLoader sl;
    /**
     * Used to check the device status choices of the SystemData.
     */
    protected DeviceLoader dl;

    /**
     * Delegates with a null error buffer; the three-argument form passes it on to Loader.
     */
    public SystemLoader(Server s, int iSession) {
        this(s, iSession, null);
    }

    public SystemLoader(Server s, int iSession, StringBuffer sbError) {
        super(s, iSession, sbError);
        ul = new UserLoader(s, iSession);
        sl = new SiteLoader(s, iSession);
        dl = new DeviceLoader(s, iSession);
    }

    /**
     * Reads one keyed set: a missing key is reported through error, and endReadSet closes the set
     * opened by readSet.
     */
    public void load(VSDataInputStream dis, String sKey) throws DLException {
        if (!dis.readSet(sKey))
            error(Text.format("T.Expecting system data on key %1.", sKey));
        update(dis);
        dis.endReadSet();
    }

    public EntityData update(VSDataInputStream dis) throws DLException {
        return update(SystemData.read(dis, getDefaultSystemData()));
    }

    /**
     * Return default SystemData so that date formats can be properly read.
     */
    protected SystemData getDefaultSystemData() {
        return s.getSystemInfoMan().getSystemData();
    }

    @Override
    public EntityData update(EntityData edNew, EntityData edBase) throws DLException {
        return updateSystem((SystemData) edNew, (SystemData) edBase);
    }

    public EntityData updateSystem(SystemData sdNew, SystemData sdBase) throws DLException {
        // Merges the incoming SystemInfo with the live one, relative to sdBase.si; how fields are
        // chosen is defined by SystemInfo.merge.
        sdNew.si.merge(s.getSystemInfoMan().getSystemInfo(), sdBase.si);
        return update(sdNew);
    }

    /**
     * Validates the new system data and applies it.
     */
    private SystemData update(SystemData sdNew) throws DLException {
        // The live SystemInfo is captured before anything is applied, so checkLoadDictation can
        // compare the previous options with the new ones.
        SystemInfo siOld = s.getSystemInfo();
        SystemInfo siNew = sdNew.si;
        checkCompatibleLocale(siNew.sLocale);
        initClusterInfo(siNew);
        checkMailCheckInterval(siNew);
        checkMaxMessageLength(siNew);
        checkDeviceStatusChoices(siNew);
        checkPhoneAccessLicense(siNew);
        checkLoadDictation(siOld, siNew);
        // Applied only after every check above has run; each failing check reports through error.
        s.getSystemInfoMan().updateSystem(siNew);
        return sdNew;
    }

    /**
     * Ensures that the currently selected locale package matches the given
     * locale package for the sake of data compatibility.
     */
    private void checkCompatibleLocale(String sLocale) throws DLException {
        LocaleMan lm = s.getLocaleMan();
        // The backup's locale must be installed, and its package must equal the primary locale's
        // package.
        if (!lm.getLocaleNames().contains(sLocale))
            error(Text.format("T.Locale %1 of backup file is not installed.", sLocale));
        String sPackage = lm.getPackage(sLocale), sPrimaryPackage = lm.getPackage(lm
                .getPrimaryLocale());
        if (!sPackage.equals(sPrimaryPackage))
            error(Text.format(
                    "T.Locale %1 of backup file is incompatible with install locale %2.", sLocale,
                    lm.getPrimaryLocale()));
    }

    /**
     * Ensures the number of cluster members does not exceed the configured maximum.
     */
    private void initClusterInfo(SystemInfo siNew) throws DLException {
        // Only a count strictly above the limit fails; with a maximum of 4, four members pass and
        // five fail.
        if (siNew.ci.msCluster.size() > s.getConfig().getMaxClusterMembers())
            error(Text.format("T.Number of cluster members exceeds maximum limit of %1.",
                    Integer.valueOf(s.getConfig().getMaxClusterMembers())));
    }

    protected void checkMailCheckInterval(SystemInfo siNew) throws DLException {
        int iCheckInterval = siNew.mi.iCheckIntervalMillis;
        int iMax = s.getConfig().getMaxMailCheckInterval();
        int iMin = s.getConfig().getMinMailCheckInterval();
        // Both bounds are inclusive: with min 1000 and max 60000, 1000 and 60000 pass but 999
        // fails.
        if (iCheckInterval > iMax || iCheckInterval < iMin)
            error(Text.format("T.Mail check interval %1 is not within limits %2 and %3",
                    new Integer(iCheckInterval), new Integer(iMin), new Integer(iMax)),
                    28);
    }

    protected void checkMaxMessageLength(SystemInfo siNew) throws DLException {
        int cMaxMessageLength = siNew.cMaxMessageLength;
        // Only an upper bound is checked here; small values are not rejected by this method.
        if (cMaxMessageLength > s.getConfig().getMaxMaxMessageLength())
            error(Text.format("T.Max message length %1 exceeds limit %2.", new Integer(
                    cMaxMessageLength), new Integer(s.getConfig().getMaxMaxMessageLength())),
                    28);
    }

    /**
     * Ensures the device status choices do not exceed valid limits
     */
    protected void checkDeviceStatusChoices(SystemInfo siNew) throws DLException {
        dl.checkDeviceStatusChoices(siNew, false);
    }

    private void checkPhoneAccessLicense(SystemInfo siNew) throws DLException {
        // The license count matters only when phone access is both overridden system-wide and on
        // in the default user options. For example, 10 users with 8 licenses fails.
        if (siNew.oi.areOverridden(UserInfo.Options.boPhoneAccess)
                && siNew.uiDefault.o.hasOptions(UserInfo.Options.boPhoneAccess)) {
            int cLicenses = s.getLicenseMan().getCountPhoneAccess();
            int cUsers = s.getUserMan().getCountUsers();
            if (cLicenses < cUsers)
                error(Text.format(
                        "T.Cannot set override for Phone Access. %1 licenses are required.  Only %2 are available.",
                        new Integer(cUsers), new Integer(cLicenses)), 36);
        }
    }

    protected void checkLoadDictation(SystemInfo siOld, SystemInfo siNew) throws DLException {
        // Fires only when the option goes from off in the old info to on in the new, so reapplying
        // unchanged settings does not reload.
        if (siNew.hasOptions(16L)
                && !siOld.hasOptions(16L)) {
            // activate Dictation
            String sError = s.getDictMan().load();
            // DictMan.load returns null on success; any other value is the message passed to
            // error.
            if (sError != null)
                error(sError, 37);
        }
    }

    public void unload(VSDataOutputStream dos, String sKey, Q.Event evDone) {
        // Writes the live SystemInfo, not data passed in, then posts evDone to signal completion.
        s.getSystemInfo().write(dos, sKey);
        s.post(evDone);
    }

}
