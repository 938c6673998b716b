/*
 * Chooses at startup whether to empty the database, restore from a named backup, or restore
 * automatically, and carries out the restore. A restore removes data and grammar files when a
 * backup zip exists, empties the database and creates the global site. It then unzips the chosen
 * backup and calls the inherited restore(). The overrides getInputStream and getLoader supply the
 * newest unload text file and the local loader for each entity type. Backup and unload files are
 * found by name pattern in their directories, newest modification time first, and grammar updates
 * stay deferred while startup loading runs.
 */
package server;

import java.io.File;
import java.io.FileFilter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Pattern;
import util.Unzipper;
import util.Util;

/**
 * Instances are created only through the static restore(int, String). Session 0 marks a startup or
 * automatic restore, and that decides how a failure ends the server.
 */
class LocalRestoreMan extends RestoreMan
{
    private static final Logger log = LoggerFactory.getLogger(LocalRestoreMan.class);
    //
    // Called during startup
    //
    public static void start()
    {
        ServerConfig sc = s.getConfig();
        // Whenever data is loaded this way, grammar updates are deferred until loading is done
        s.getGrammarMan().pushDeferGrammarUpdates();
        // The empty-database setting is tested before the restore setting, so when both are set
        // the server starts empty and no restore runs.
        if (sc.isEmptyDB())
        {
            ReportLog.audit(sc.getLogin(), "Empty");
            // Old data and grammar files are deleted before the global site is created, so an
            // empty start carries nothing over from earlier loads.
            deleteDataAndGrammarFiles();
            s.getSiteMan().createGlobal();
        }
        else if (sc.isRestore())
        {
            ReportLog.audit(s.getConfig().getLogin(), "Restore");
            // The session and file name both come from the config. An empty file name makes
            // getBackupFile fall back to the newest backup.
            restore(sc.getRestoreSession(), sc.getRestoreFile());
        }
        else
            checkAutoRestore();
        // Balances the push at the top of start() once whichever branch ran has returned, so
        // grammar updates deferred during loading can proceed.
        s.getGrammarMan().popDeferGrammarUpdates();
    }
    
    //
    // Return a set of backup file names
    //
    public static FileInfoSet getBackupFileInfo()
    {
        String sDir = s.getSystemInfo().getBackupDir();
        // The names come back newest first, because getSortedFileNames orders them by
        // last-modified time.
        return new FileInfoSet(sDir, getSortedFileNames("backup*.zip", sDir));
    }
    
    //
    // Test conditions for automatically restoring from a backup file
    // 1 - Service pack upgrade -OR- (ini file enabled autorestore -AND- system is brand new)
    //
    private static void checkAutoRestore()
    {
        SystemInfoMan sim = s.getSystemInfoMan();
        // Returns unless this is a structure upgrade, or autorestore is enabled and the system is
        // new. For example, with no upgrade, autorestore on and a system that is not new, the
        // second clause is true and nothing is restored.
        if (!sim.isStructureUpgrade() &&
            (!s.getConfig().isAutoRestore() || !sim.isVirgin()))
            return;
        // With no backup zip and no unload file there is nothing to restore. An upgrade stops the
        // server with a message; otherwise the global site is created for a fresh system.
        if (getMostRecentBackupFileName().equals("") && getMostRecentUnloadFileName().equals(""))
        {
            if (sim.isStructureUpgrade())
                s.stop("Could not perform upgrade. No backup file found!");
            s.getSiteMan().createGlobal();
        }
        else
        {
            if (sim.isStructureUpgrade())
                log.info("Performing service pack upgrade restore. No users will be logged out.");
            else
                log.info("Performing auto restore...");
            ReportLog.audit("", "Auto Restore");
            // Session 0 with an empty file name restores from the newest backup, and a failure
            // goes through s.stop rather than s.exit.
            restore(0, "");
        }
    }

    private static void restore(int iSession, String sRestoreFile)
    {
        new LocalRestoreMan(iSession).restore(sRestoreFile);
    }

    private LocalRestoreMan(int iSession)
    {
        super(iSession);
    }

    //
    // Empty database
    //
    public void emptyDB()
    {
        log.info("Emptying database...");
        ReportLog.audit(s.getConfig().getLogin(), "Empty");
        // Unlike restore(String), this only empties the database. It neither deletes files nor
        // creates the global site.
        s.getDB().empty();
    }
    public void restore(String sFileName)
    {
        // The restoring flag is set before any destructive step and is cleared only on the success
        // path at the end of the try block.
        setRestoring(true);
        //
        // Remove client/server grammar files if a backup file exists
        //
        if (!getMostRecentBackupFileName().equals(""))
        {
            reportStatus(Text.get("T.Emptying directories to be restored..."), "", 0);
            deleteDataAndGrammarFiles();
        }
        //
        // Empty database and create a generic global site
        //
        s.getDB().empty();
        s.getSiteMan().createGlobal();
        //
        // Read backup file (if any), unload file and restore from data into database
        //
        try
        {
            // The backup must be unzipped before restore() reads the unload data. An unzip failure
            // throws here and skips the data load.
            readBackupFile(sFileName);
            restore();
            setRestoring(false);
            reportDone("", Text.get("T.Restore complete"));
        }
        catch (DLException ex)
        {
            log.warn("Restore failed");
            // A startup or automatic restore (session 0) stops the server with the failure
            // message. A session-initiated restore exits with the normal exit code and the restore
            // return code.
            if (iSession == 0)
                s.stop(Text.format("T.restore failed - %1", ex.getMessage()));
            else
            {
                s.exit(Server.ecNormal, Server.rcRestore);
            }
        }
    }
    
    @Override
    protected Loader getLoader(int iEntityType)
    {
        // Maps entity types 0 through 4 to the local system, site, group, user and location
        // loaders. Any other type uses the base class loader.
        switch (iEntityType)
        {
        case 0:
            return new LocalRestoreSystemLoader(s, iSession, sbError);
        case 1:
            return new LocalRestoreSiteLoader(s, iSession, sbError);
        case 2:
            return new LocalRestoreGroupLoader(s, iSession, sbError);
        case 3:
            return new LocalRestoreUserLoader(s, iSession, sbError);
        case 4:
            return new LocalRestoreLocationLoader(s, iSession, sbError);
        default:
            return super.getLoader(iEntityType);
        }
    }
    
    //
    // If a backup file exists -- try to read it
    // Otherwise, notify user that voiceprints could not be recovered
    //
    private void readBackupFile(String sFileName) throws DLException
    {
        // An explicit name is used as is. An empty result means only an unload file exists, so no
        // unzip takes place.
        sFileName = getBackupFile(sFileName);
        if (!sFileName.equals(""))
        {
            String s = getBackupDir() + "/" + sFileName;
            // The zip is extracted under the drive path from SystemInfo. The zip itself is read
            // from the backup directory.
            Unzipper z = new Unzipper(s, SystemInfo.getSyvarioDrive() + "/");
            reportStatus(Text.get("T.Unzipping backup file..."), sFileName, 0);
            // On failure the status is reported as done and a DLException is thrown, which
            // restore(String) catches.
            if (!z.unzip())
            {
                log.error("Error unzipping backup file [ "+sFileName+"]", z.getException());
                String sStatus = Text.format("T.Error unzipping backup file  %1: %2", sFileName, z.getException().getMessage());
                reportDone("", sStatus);
                throw new DLException(sStatus);
            }
        }
    }
    private String getBackupFile(String sFileName)
    {
        // Priority is the explicit name, then the newest backup, then an unload file with a
        // warning that voiceprints and learned names are lost. If none exists, Debug.fail is
        // called and null is returned.
        if (!sFileName.equals(""))
            return sFileName;
        else if (!getMostRecentBackupFileName().equals(""))
            return getMostRecentBackupFileName();
        else if (!getMostRecentUnloadFileName().equals(""))
        {
            reportStatus(Text.get("T.Backing up..."), Text.get("T.No backup file found.  Restoring from unload file. Voiceprints and learned names will NOT be restored"), 0);
            return "";
        }
        Debug.fail(Text.get("T.Could not find backup file or unload file"));
        return null;
    }

    @Override
    protected VSDataInputStream getInputStream() throws DLException
    {
        // Only the newest unload file is read. If the directory has none, a DLException with code
        // 0 names that directory.
        String sFileName = getMostRecentUnloadFileName();
        if (sFileName.equals(""))
            throw new DLException(0, Text.format("T.No unload files found in %1", getUnloadDir()));
        KVReader r = new KVReader(s, getUnloadDir() + "/" + sFileName);
        KV kv = r.read();
        // The file's first entry must have the key "Data" and a KVSet value, which is then wrapped
        // for nested-set reading. Anything else throws a DLException carrying that entry.
        if (kv.getKey().equals("Data") && kv.isKVSet())
            return new VSLocalRestoreStream((KVSet)kv.getValue());
        else
            throw new DLException(kv, Text.get("T.Expecting data file"), 26);
    }
    private String getUnloadDir() { return s.getSystemInfo().getUnloadDir(); }
    private static String getMostRecentBackupFileName()
    {
        return getMostRecentFileName("backup*.zip", s.getSystemInfo().getBackupDir());
    }
    private static String getMostRecentUnloadFileName()
    {
        return getMostRecentFileName("unload*.txt", s.getSystemInfo().getUnloadDir());
    }
    private static String getMostRecentFileName(String sPattern, String sDir)
    {
        // An empty string stands for "no file" here, and every caller in this class tests for
        // absence by comparing with "".
        StringSet ssNames = getSortedFileNames(sPattern, sDir);
        if (ssNames.size() > 0)
            return ssNames.elementAt(0);
        return "";
    }
    public static void deleteFiles(StringSet ssFileNames)
    {
        // Each name is passed to Util.fileDelete in set order, and an empty set deletes nothing.
        for (int i = 0; i < ssFileNames.size(); i++)
            Util.fileDelete(ssFileNames.elementAt(i));
    }
    
    private static StringSet getSortedFileNames(String sPattern, String sDir)
    {
        // Returns bare file names, not paths, for files in sDir that pass Pattern.matches against
        // sPattern, ordered newest first.
        File fDir = new File(sDir);
        //
        // Local class for filtering for certain file names
        //
        class Filter implements FileFilter
        {
            @Override
            public boolean accept(File f)
            {
                return Pattern.matches(f.getName(), sPattern);
            }
        }
        File[] fList = fDir.listFiles(new Filter());
        // File.listFiles returns null when the path is not a readable directory, so a missing
        // directory gives an empty result instead of an exception.
        if (fList == null)
            fList = new File[0];
        sort(fList);
        StringSet ssNames = new StringSet();
        for (int i = 0; i < fList.length; i++)
            ssNames.add(fList[i].getName());
        return ssNames;
    }
    //
    // Simple sort of files by last modified date, newest first
    //
    private static void sort(File[] fa)
    {
        // This is an exchange sort: after pass i, fa[i] holds the latest lastModified among
        // positions i to the end. For times [5,9,7], pass 0 swaps to [9,5,7] and pass 1 swaps to
        // [9,7,5].
        for (int i = 0; i < fa.length; i++)
        {
            for (int j = i+1; j < fa.length; j++)
            {
                if (fa[j].lastModified() > fa[i].lastModified())
                {
                    File fSwap = fa[i];
                    fa[i] = fa[j];
                    fa[j] = fSwap;
                }
            }
        }
    }
    //
    // This stream supports both a VSet in the input stream as well as VSets that are nested with keys
    //
    private class VSLocalRestoreStream extends VSDataInputStream
    {
        public VSLocalRestoreStream(KVSet kvs) { super(kvs); }

        @Override
        public boolean readSetX(String sKey) throws DLException
        {
            // The key is looked up in the current KVSet. An absent set returns false so the caller
            // can skip it, and a set that is not indexed is wrapped in an XVSet before being
            // pushed with an empty key.
            VSet vsRead = getKVSet().get(sKey, (VSet)null);
            if (vsRead == null)
                return false;
            if (!vsRead.isIndexed())
                vsRead = new XVSet((KVSet)vsRead);
            push(vsRead, "");
            return true;
        }
    }
    private class LocalRestoreSystemLoader extends SystemLoader
    {
        public LocalRestoreSystemLoader(Server s, int iSession, StringBuffer sb)
        {
            super(s, iSession, sb);
        }
        @Override
        protected void checkMailCheckInterval(SystemInfo siNew)
        {
            // Clamps the interval into the configured range, upper bound first and then lower. If
            // the minimum exceeded the maximum, the minimum would win; with a maximum of 600000 a
            // value of 900000 becomes 600000.
            if (siNew.mi.iCheckIntervalMillis > s.getConfig().getMaxMailCheckInterval())
                siNew.mi.iCheckIntervalMillis = s.getConfig().getMaxMailCheckInterval();
            if (siNew.mi.iCheckIntervalMillis < s.getConfig().getMinMailCheckInterval())
                siNew.mi.iCheckIntervalMillis = s.getConfig().getMinMailCheckInterval();
        }
        @Override
        protected void checkMaxMessageLength(SystemInfo siNew) throws DLException
        {
            // Only an upper cap is applied to the restored maximum message length.
            if (siNew.cMaxMessageLength > s.getConfig().getMaxMaxMessageLength())
                siNew.cMaxMessageLength = s.getConfig().getMaxMaxMessageLength();
        }
        protected void checkPhoneAccessLicense(SystemInfo siNew) {}
        @Override
        protected SystemData getDefaultSystemData()
        {
            return new SystemData(new SystemInfo(s.getConfig(), s.getLocaleMan()));
        }
        @Override
        protected void checkLoadDictation(SystemInfo siOld, SystemInfo siNew) throws DLException
        {
            // Only when option flag 16L is set does it load through DictMan. A non-null error
            // string is reported, and the load continues.
            if (siNew.hasOptions(16L))
            {
                String sError = s.getDictMan().load();
                if (sError != null)
                    reportError("Loading System...", sError, 0);
            }
        }
        @Override
        protected void checkDeviceStatusChoices(SystemInfo siNew) throws DLException
        {
            dl.checkDeviceStatusChoices(siNew, true);
        }
    }
    private class LocalRestoreUserLoader extends UserLoader
    {
        private boolean bNoLogoutOnRestore;
        private boolean bStructureUpgrade;
        private boolean bRenumbering;

        public LocalRestoreUserLoader(Server s, int iSession, StringBuffer sb)
        {
            super(s, iSession, sb);
            // These settings are captured once, when the loader is built, and apply to every user
            // it creates.
            bNoLogoutOnRestore = s.getConfig().isNoLogoutOnRestore();
            bRenumbering = s.getConfig().isRenumberOnRestore();
            bStructureUpgrade = s.getSystemInfoMan().isStructureUpgrade();
        }
        //
        // For restore (but not structure upgrades), set the local site to the site and
        // clear the MAC address unless logout on restore is disabled
        //
        @Override
        protected void create(UserData ud)
        {
            // During structure upgrades the local site and MAC address are left as restored.
            // Otherwise the local site becomes the home site, and the MAC is cleared only when
            // logout on restore is not disabled and option flag 2L is set.
            if (!bStructureUpgrade)
            {
	            ud.ui.p.sLocalSite = ud.ui.p.sSite;
	            if (!bNoLogoutOnRestore && s.getSystemInfo().hasOptions(2L))
	                ud.ui.ma = MACAddr.maNull;
            }
            // Reset serial number before super.create(...)
            if (bRenumbering)
                ud.ui.p.iSerialNo = 0;
            super.create(ud);
        }
        @Override
        protected void resetDeliveryStatus(TMessageSet tms)
        {
            // Removes status 1 from every message in the set before it is stored.
            for (int i = 0; i < tms.size(); i++)
                tms.elementAt(i).removeStatus(1);
        }
        @Override
        protected void checkLicense(UserInfo ui) {}
        /**
         * Returning 0 means no restored user is trimmed.
         */
        @Override
        public int trimRemoved(UserInfo ui) { return 0; }
    }
    private class LocalRestoreLocationLoader extends LocationLoader
    {
        public LocalRestoreLocationLoader(Server s, int iSession, StringBuffer sbError)
        {
            super(s, iSession, sbError);
        }
        @Override
        public int trimRemoved(LocationInfo li) { return 0; }
        @Override
        protected boolean checkCaseVariant(LocationInfo li, Location l)
        {
            //
            // On a restore, don't allow two locations at the same site that have the same name with different case
            //
            if (Text.equalsIgnoreCase(li.p.sExtName, l.getExtName()) && !Text.equals(li.p.sExtName, l.getExtName()))
            {
                String sNewExtName = getUniqueExtName(l.getExtName(), l.getSiteName());
                // The message for a location at the global site leaves out the site name.
                if (li.p.sSite.equals(SiteMan.getGlobal()))
                    reportError(Text.get("T.Adding locations..."), Text.format("T.Renamed location %1 as %2 to avoid name conflict with location %3", li.p.sExtName, sNewExtName, l.getExtName()), 28);
                else
                    reportError(Text.get("T.Adding locations..."), Text.format("T.Renamed location %1 at site %2 as %3 to avoid name conflict with location %4", li.p.sExtName, getExtName(li.p.sSite), sNewExtName, l.getExtName()), 28);
                li.p.sExtName = sNewExtName;
                return true;
            }
            return false;
        }
        private String getUniqueExtName(String sExtName, String sSite)
        {
            // The loop has no upper bound and ends at the first suffix with no matching location
            // at the site.
            for (int i = 1; ; i++)
            {
                String sNewName = sExtName + "-" + i;
                if (lm.getLocationWithExtName(sNewName, sSite) == null)
                    return sNewName;
            }
        }
    }
    private class LocalRestoreGroupLoader extends GroupLoader
    {
        private boolean bRenumbering;

        public LocalRestoreGroupLoader(Server s, int iSession, StringBuffer sbError)
        {
            super(s, iSession, sbError);
            // When renumbering is configured, each group's serial number is zeroed before the base
            // create runs.
            bRenumbering = s.getConfig().isRenumberOnRestore();
        }
        
        @Override
        protected void create(GroupData gd)
        {
            // Reset serial number before super.create(...)
            if (bRenumbering)
                gd.gi.p.iSerialNo = 0;
            super.create(gd);
        }
        @Override
        public int trimRemoved(GroupInfo gi) { return 0; }
        @Override
        protected boolean checkCaseVariant(GroupInfo gi, Group g)
        {
            //
            // On a restore, don't allow two groups at the same site that have the same name with different case
            //
            if (Text.equalsIgnoreCase(gi.p.sExtName, g.getExtName()) && !Text.equals(gi.p.sExtName, g.getExtName()))
            {
                String sNewExtName = getUniqueExtName(g.getExtName(), g.getSiteName());
                if (gi.p.sSite.equals(SiteMan.getGlobal()))
                    reportError(Text.get("T.Adding groups..."), Text.format("T.Renamed group %1 as %2 to avoid name conflict with group %3", gi.p.sExtName, sNewExtName, g.getExtName()), 28);
                else
                    reportError(Text.get("T.Adding groups..."), Text.format("T.Renamed group %1 at site %2 as %3 to avoid name conflict with group %4", gi.p.sExtName, getExtName(gi.p.sSite), sNewExtName, g.getExtName()), 28);
                gi.p.sExtName = sNewExtName;
                return true;
            }
            return false;
        }
        
        //
        // If a restored group is named Panic but the site does not have
        // a Panic Group, set it as the site's Panic Group.
        //
        @Override
        protected void checkPanicGroup(GroupData gd)
        {
            // The match on "Panic" is case-sensitive against the stored group's name. The group is
            // assigned only when the site has no panic group yet, so an existing assignment is
            // kept.
            if (gm.getGroup(gd.sName).getExtName().equals("Panic") && s.getSiteMan().getSite(gd.gi.p.sSite).getPanicGroup() == null)
            {
                log.info("Automatically setting emergency broadcast group for site " + s.getSiteMan().getSite(gd.gi.p.sSite).getExtName() + " to Panic");
                s.getSiteMan().setPanicGroup(gd.gi.p.sSite, gd.sName);
            }
        }
        //
        // Append -x
        //
        private String getUniqueExtName(String sExtName, String sSite)
        {
            for (int i = 1; ; i++)
            {
                String sNewName = sExtName + "-" + i;
                if (gm.getGroupWithExtName(sNewName, sSite) == null)
                    return sNewName;
            }
        }
    }
    private class LocalRestoreSiteLoader extends SiteLoader
    {
        public LocalRestoreSiteLoader(Server s, int iSession, StringBuffer sbError)
        {
            super(s, iSession, sbError);
        }
        @Override
        public int trimRemoved(SiteInfo si) { return 0; }
        @Override
        protected void convertTelephonyInfo()
        {
            // Data from major version 4 onward is left alone. For older data, each non-global site
            // without its own telephony is added to a copy of the global site's list, for example
            // site B when only B is disabled, and then updateSite is called once with that copy.
            if (s.getSystemInfo().iMajorVersion >= 4)
                return;
            log.info("Converting telephony information to 4.0 format");
            SiteMan sm = s.getSiteMan();
            Site sitGlobal = sm.getGlobalSite();
            SiteInfo siGlobal = sitGlobal.getSiteInfo().copy();
            SiteSet ss = sm.getSites();
            for (int i = 0; i < ss.size(); i++)
            {
                Site sit = ss.elementAt(i);
                if (sit == sitGlobal || sit.getSiteInfo().ti.bEnabled)
                    continue;
                // Add sites without their own telephony to the global site's list
                siGlobal.ti.sis.addMulti(sit.getName());
            }
            sm.updateSite(SiteMan.getGlobal(), siGlobal);
        }
        @Override
        protected boolean checkCaseVariant(SiteInfo si, Site sit)
        {
            //
            // On a restore, don't allow two sites that have the same name with different case
            //
            if (Text.equalsIgnoreCase(si.p.sExtName, sit.getExtName()) && !Text.equals(si.p.sExtName, sit.getExtName()))
            {
                String sNewExtName = getUniqueExtName(sit.getExtName());
                reportError(Text.get("T.Adding sites..."), Text.format("T.Renamed site %1 as %2 to avoid name conflict with site %3", si.p.sExtName, sNewExtName, sit.getExtName()), 28);
                si.p.sExtName = sNewExtName;
                return true;
            }
            return false;
        }
        private String getUniqueExtName(String sExtName)
        {
            for (int i = 1; ; i++)
            {
                String sNewName = sExtName + "-" + i;
                if (sm.getSiteWithExtName(sNewName) == null)
                    return sNewName;
            }
        }
    }
}
