package server;

import com.syvario.voice.server.cluster.api.IRemoteRestoreMan;
import com.syvario.voice.server.cluster.dto.FileChunk;
import com.syvario.voice.server.cluster.impl.FileChunkCache;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Replaces this server's entities and files with those of a cluster master read over csMaster. Its
 * other public methods serve the same requests when this server is the master.
 */
class RemoteRestoreMan extends RestoreMan implements IRemoteRestoreMan {

    private static final Logger log = LoggerFactory.getLogger(RemoteRestoreMan.class);
    protected ClusterStream csMaster; // The master during remote restore
    /**
     * Local names of files present after the restore. Files listed for backup but missing from
     * this set are deleted.
     */
    private StringSet ssRestoredFiles;
    private long msFileTransfer;
    /**
     * This value is shared by all instances and reset from configuration by each constructor. A
     * read returning fewer bytes than this ends a file transfer.
     */
    private static int nBytesPerChunk = 0x20000;    // default chunk size is 128K
    /**
     * Negative chunk results. Any result other than a full chunk ends the transfer loop.
     */
    private static final int rfEOF = -1;
    private static final int rfError = -2;
    private static final int rfDeleted = -3;
    private FileChunkCache fcc;
                   
    public RemoteRestoreMan() {

        super(0);

        ServerConfig sc = s.getConfig();

        nBytesPerChunk = sc.getClusterRemoteFileBytesPerChunk(nBytesPerChunk);

        fcc = new FileChunkCache(this, s.getQ());
    }

    /**
     * Restore from remote cluster
     *
     * @param csMaster cluster stream to master system
     * @return false if the restore failed
     */
    public boolean restore(ClusterStream csMaster) {

        long t0 = java.lang.System.currentTimeMillis();

        log.info("Starting remote restore from master at protocol version '{}'.",
                csMaster.getPeerProtocolValue());

        // Set before the databases are cleared, and cleared again on both the success and the
        // failure path.
        setRestoring(true);

        // set up cluster stream
        this.csMaster = csMaster;

        // Remember list of files to be restored so an extraneous files can be deleted later
        ssRestoredFiles = new StringSet();

        // Initialize counter so we can see how much time restoring files took
        msFileTransfer = 0;

        // Empty databases
        clearEntitiesAndDB();
        s.getSystemInfoMan().setClusterMembers(getClusterMembers());

        try {
            // csMaster and ssRestoredFiles must already be set here, because remote retrieval
            // reads from one and records files into the other.
            restore(); // Order of entity loading is determined by callbacks
            // Order of other overrides is determined by this function

            setRestoring(false);

            // Delete extraneous files

            try {
                KVSet kset = s.getClusterMan().getRemoteSystemInfo();
                // Local version values act as defaults, so a missing key counts as a match.
                int remoteMajorVersion = kset.get("Product Major Version", Version.getMajor());
                int remoteMinorVersion = kset.get("Product Minor Version", Version.getMinor());
                int remoteRevisionVersion = kset.get("Product Revision", Version.getRevision());
                int remoteBuildVersion = kset.get("Product Build", Version.getBuild());

                // if local version is different from the remote version, don't delete extraneous files unless configured to do so.
                if ((remoteMajorVersion != Version.getMajor() ||
                        remoteMinorVersion != Version.getMinor() ||
                        remoteRevisionVersion != Version.getRevision() ||
                        remoteBuildVersion != Version.getBuild())) {
                    // On a version mismatch, extra files are kept only when configuration asks for
                    // it.
                    if (!s.getConfig().isKeepExtraneousFilesDuringSync()) {
                        deleteExtraneousFiles();
                    }
                    else {
                        log.warn("WARNING - Syncing from an older version, extra files will not be deleted.");
                    }
                }
                else {
                    deleteExtraneousFiles();
                }
            }
            catch(DLException ex) {
                // If the remote info cannot be read, no files are deleted, yet the restore still
                // reports success.
                log.warn("WARNING - Error reading remote system info ", ex);
            }
            long t1 = java.lang.System.currentTimeMillis();
            // Milliseconds divided by 3,600,000 give hours, so 5,400,000 ms logs "1.50".
            log.info("Completed remote restore in {} hours.", String.format("%.2f", ((double) (t1 - t0) / 3600000.0)));

            return true;
        } catch (DLException dle) {
            // The databases were cleared above and are not reloaded on this path.
            setRestoring(false);
            log.error("Remote restore failed");
            s.getSystemInfoMan().setClusterMembers(getClusterMembers());
            return false;
        }
    }


    /*
        Called at the beginning of the restore to get all the remote cluster members
     */
    public StringSet getClusterMembers() {

        // This should have been overridden by subclass
        Debug.fail();
        return null;
    }

    private void saveClusterMembers() {
    }

    /**
     * Codes 0 to 5 follow the section order written in getInputStream. These loaders trim nothing;
     * the user loader skips the license check and the system loader skips dictation. Other codes
     * use the base loader.
     */
    protected Loader getLoader(int iEntityType) {

        switch(iEntityType) {

            case 0:
                return new RemoteRestoreSystemLoader(s, iSession, sbError);
            case 1:
                return new RemoteRestoreSiteLoader(s, iSession, sbError);
            case 2:
                return new RemoteRestoreGroupLoader(s, iSession, sbError);
            case 3:
                return new RemoteRestoreUserLoader(s, iSession, sbError);
            case 4:
                return new RemoteRestoreLocationLoader(s, iSession, sbError);
            case 5:
                return new RemoteRestoreDeviceLoader(s, iSession, sbError);

        }
        return super.getLoader(iEntityType);
    }

    protected void setMaster(ClusterStream csMaster) {
        this.csMaster = csMaster;
    }

    /**
     * Overridden to get data from remote cluster.
     * All this does is return an input stream of tag/value field types grouped by entitytype.
     *
     * Clear entity & DB prior to this function is called
     *
     * @return restore stream (VSDataInputStream)
     * @throws DLException
     */
    protected VSDataInputStream getInputStream() throws DLException {

        // Section order is System, Sites, Groups, Users, Locations, Devices, matching codes 0 to 5
        // in getLoader.
        VSDataOutputStream dos = new VSDataOutputStream(new KVSet());

        dos.write("System", getRemoteSystemInfo());
        dos.write("Sites", getRemoteSites());
        dos.write("Groups", getRemoteGroups());
        dos.write("Users", getRemoteUsers());
        dos.write("Locations", getRemoteLocations());
        dos.write("Devices", getRemoteDevices());

        return new VSDataInputStream(dos.getKVSet());
    }

    protected KVSet getRemoteSystemInfo() throws DLException {
        log.info("Retrieving remote system info");
        FileInfoSet fisSystem = new FileInfoSet();
        KVSet kvsSystem = csMaster.getRemoteSystemInfo(fisSystem);
        // System files are recorded in ssRestoredFiles so that deleteExtraneousFiles keeps them.
        getRemoteFiles(fisSystem, ssRestoredFiles);
        return kvsSystem;
    }

    private XVSet getRemoteSites() throws DLException {

        log.info("Retrieving remote sites");
        return getRemoteEntities(1);
    }

    private XVSet getRemoteGroups() throws DLException {

        log.info("Retrieving remote groups");
        return getRemoteEntities(2);
    }

    private XVSet getRemoteUsers() throws DLException {

        log.info("Retrieving remote users");

        StringSet ssNames = new StringSet();

        // Get a list of all remote sites
        StringSet ssSites = csMaster.getRemoteEntityNames(1, SiteMan.getGlobal(), 0);

        // For each user partition in each site, get a list of user names to retrieve
        for (int i=0; i<ssSites.size(); i++) {
            // Users are listed per site and per partition, then all names are fetched together.
            String sSite = ssSites.elementAt(i);
            int cPartitions = csMaster.getRemoteCountPartitions(sSite);

            for (int iPartition = 0; iPartition < cPartitions; iPartition++) {
                log.info("Retrieving user names. Site=" + sSite + " Partition=" + iPartition);
                ssNames.addMulti(csMaster.getRemoteEntityNames(3, sSite, iPartition));
            }
        }
        return getRemoteEntities(ssNames);
    }

    private XVSet getRemoteLocations() throws DLException {

        log.info("Retrieving remote locations");
        return getRemoteEntities(4);
    }

    private XVSet getRemoteDevices() throws DLException {

        log.info("Retrieving remote devices");
        return getRemoteEntities(5);
    }

    private XVSet getRemoteEntities(int iEntityType) throws DLException {

        // Types other than users are requested with an empty site and partition 0.
        return getRemoteEntities(csMaster.getRemoteEntityNames(iEntityType, "", 0));
    }

    private XVSet getRemoteEntities(StringSet ssNames) throws DLException {

        XVSet xvs = new XVSet();
        FileInfoSet fisAll = new FileInfoSet();

        for (int i=0; i<ssNames.size(); i++) {
            log.info("Retrieving " + ssNames.elementAt(i));
            KVSet kvsEntity = getRemoteEntity(ssNames.elementAt(i), ssRestoredFiles);

            // Ignore entities that do not exist
            if (!kvsEntity.isEmpty()) {
                // An empty KVSet means the entity is gone on the master, so it is skipped.
                xvs.put(kvsEntity);
            }
        }
        
        return xvs;
    }

    protected KVSet getRemoteEntity(String sName) throws DLException {
        
        // File names go into a set that is thrown away, so they are not added to ssRestoredFiles.
        return getRemoteEntity(sName, new StringSet());
    }
    
    protected KVSet getRemoteEntity(String sName, StringSet ssFileNames) throws DLException {

        EntityInfo ei = csMaster.getRemoteEntityInfo(sName);

        // Retrieve any files that belong to the entity
        if (ei.fis.size() > 0) {
            getRemoteFiles(ei.fis, ssFileNames);
        }

        return ei.kvsEntity;
    }

    protected void getRemoteFiles(FileInfoSet fis) throws DLException {

        getRemoteFiles(fis, new StringSet());
    }


    protected void getRemoteFiles(FileInfoSet fis, StringSet ssFileNames) throws DLException {

        // Files that already exist locally or are retrieved are recorded; files that could not be
        // retrieved are skipped.
        for (int i = 0; i < fis.size(); i++) {
            FileInfo fi = fis.elementAt(i);
            // Files already present are recorded without a transfer. Files that fail to download
            // are not recorded, so they get no protection from extra-file deletion.
            if (fi.exists()) {
                // ignore it
            } else if (getRemoteFile(fi)) {
                // retrieved
            } else {
                // retrieval failed. ignore this file for now
                continue;
            }
            ssFileNames.addMulti(fi.getLocalFileName());
        }
    }

    /**
     * Downloads into a temp-dir file with the same name and replaces the target only once the
     * transfer completes. Remote deletion or a read error returns false; local directory or IO
     * failure throws DLException.
     */
    private boolean getRemoteFile(FileInfo fi) throws DLException {

        log.info("Retrieving file: " + fi.getFileName());
        long iStart = java.lang.System.currentTimeMillis();
        FileOutputStream fos = null;

        // Ensure that the directory for new file exists and is accessible.
        File f = new File(fi.getLocalFileName());
        if (!Util.fileCreatePath(f.getPath())) {
            throw new DLException("Could not create local directory for retrieved file " + fi);
        }

        // Create the file or delete its contents
        File fTemp = new File(s.getSystemInfo().getTempDir(), f.getName());
        try {

            fos = new FileOutputStream(fTemp);

            byte [] by = new byte[nBytesPerChunk];
            long iPos = 0;

            while (true) {
                // A 300K file with 128K chunks reads 128K, 128K, then 44K, and the short read ends
                // the loop. An exact multiple ends on a final read of -1.
                int nRead = csMaster.getRemoteFileChunk(fi, iPos, nBytesPerChunk, by);
                if (nRead > 0) {
                    fos.write(by, 0, nRead);
                }
                if (nRead != nBytesPerChunk) {

                    // Check for EOF
                    fos.close();
                    if (nRead == rfDeleted || nRead == rfError) {
                        fTemp.delete();
                        if (nRead == rfDeleted) {
                            // If file was remotely deleted, ignore and move on
                            log.warn("File to be retrieved " + fi + " was remotely deleted while transfer in progress");
                            return false;
                        } else {
                            log.warn("Error reading retrieved file " + fi);
                            return false;
                        }
                    }

                    // Replace previous version with the retrieved file
                    Files.move(fTemp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);

                    if (!setLastModified(f, fi.getLastMod())) {
                        log.warn("WARNING: setLastModified failed for " + fi);
                    }

                    long msTransfer = java.lang.System.currentTimeMillis() - iStart;
                    msFileTransfer += msTransfer;
                    log.info("Transfer time for remote file " + fi + ": " + msTransfer + " ms.  Total file transfer time is: " + msFileTransfer + " ms.");

                    return true;
                }

                // Only full chunks get here, so the position advances by nBytesPerChunk.
                iPos += nRead;
            }
        }
        catch(ClusterStream.CSException e) {
            // The temp file is removed on any failure. Cluster errors pass through unchanged,
            // while IO errors are wrapped in DLException.
            closeFOS(fos);
            fTemp.delete();
            throw e;
        }
        catch(IOException e) {
            closeFOS(fos);
            fTemp.delete();
            throw new DLException(e.getMessage());
        }
    }

    private void closeFOS(FileOutputStream fos) {
        try {
            if (fos != null)
                fos.close();
        }
        catch(IOException e) {}
    }

    /**
     * Up to four tries about 500 ms apart. Garbage collection and finalization in between may
     * release handles still held on the file by unreachable streams.
     */
    private boolean setLastModified(File f, long iLastMod) {
        for (int i=0; i<4; i++) {
            if (f.setLastModified(iLastMod)) {
                return true;
            }
            java.lang.System.gc();
            java.lang.System.runFinalization();
            try {
                Thread.sleep(500);
            }
            catch(Exception e){}
        }
        return false;
    }

    /**
     * The candidates are the backup file list, adjusted by modifyDeleteList. Names in
     * ssRestoredFiles, compared ignoring case, are spared.
     */
    private void deleteExtraneousFiles() {

        log.info("Deleting extraneous files...");

        // Get list of files that may have extraneous file
        StringSet ss = getFilesToZip();

        // Adjust the list of files that may be deleted
        modifyDeleteList(ss);

        // Create list of files that should be deleted
        ss = ss.fastDifferenceIgnoreCase(ssRestoredFiles);

        // Delete list of files
        deleteFiles(ss);
    }

    /*
    Returns this system's info as a key/value set
     */
    public KVSet getSystemInfo() {
        VSDataOutputStream dos = new VSDataBackupStream();
        s.getSystemInfo().write(dos);
        return dos.getKVSet();
    }

    /**
     * Lists the system-level files a peer should copy: report logs, badge properties, dictation,
     * custom prompts, notes, lexicons, and application, certificate and custom badge files.
     */
    public FileInfoSet getSystemFileInfoSet() {
        
        StringSet ssFileNames = new StringSet();

            getFiles("report*.txt", s.getConfig().getLogDir(), ssFileNames);    // Log files

            getFiles("badge.properties", s.getConfig().getBadgePropertiesDir(), ssFileNames);

            getFiles("*.*", s.getSystemInfo().getDictationDir(), ssFileNames);

            getFiles("*.wav", s.getSystemInfo().getCustomPromptsDir(), ssFileNames);

            getFiles("*.wav", s.getSystemInfo().getNotesDir(), ssFileNames);

            s.getSystemInfo();
            getFiles("*.*", SystemInfo.getCustomLexiconsDir(), ssFileNames);

            getApplicationFiles(ssFileNames);

            getBadgeCertificateFiles(ssFileNames);

            getCustomBadgeFiles(ssFileNames);

        return new FileInfoSet(ssFileNames);
    }

    public int getMaxCountPartitions(String sSite) {

        // Returns 0 for a site unknown here.
        if (s.getSiteMan().getSite(sSite) != null) {
            return s.getUserMan().getMaxCountPartitions(sSite);
        }
        return 0;
    }

    /**
     * Type 1 ignores sSite, and only users use iPartition. Any other type fails and returns null.
     */
    public StringSet getEntityNames(int iEntityType, String sSite, int iPartition) {

        switch(iEntityType) {

            case 1:
                return s.getSiteMan().getSiteNames();
            case 2:
                return s.getGroupMan().getGroupNames(sSite);
            case 3:
                return s.getUserMan().getUserNames(sSite, iPartition);
            case 4:
                return s.getLocationMan().getLocationNames(sSite);
            case 5:
                return s.getDeviceMan().getDeviceNames(sSite);

            default:
                Debug.fail();
        }

        return null;
    }

    protected EntityInfo getEntityInfo(String sName) {

        FileInfoSet fis = new FileInfoSet();

        Entity e = Entity.getEntity(s, sName);

        // An unknown name returns an EntityInfo built with no arguments.
        if (e == null) {
            return new EntityInfo();
        }

        StringSet ssFileNames = new StringSet();
        e.getExistingFileNames(ssFileNames);
        for (int i=0; i<ssFileNames.size(); i++) {
            fis.addMulti(new FileInfo(ssFileNames.elementAt(i)));
        }

        VSDataOutputStream dos = new VSDataBackupStream();
        e.getEntityData().write(dos);

        return new EntityInfo(dos.getKVSet(), fis);
    }

    public FileChunk geFileChunkInfo(FileInfo fi, long iPos,
                                         byte [] by, int nMaxBytes)  throws IOException {

        // A missing file is reported by putting rfDeleted in bytes. Otherwise the chunk comes from
        // the chunk cache.
        if (!fi.fileExists()) {
            FileChunk fc = new FileChunk();
            fc.bytes = rfDeleted;
            return fc;
        }

        return fcc.getFileChunk(fi, iPos, by, nMaxBytes, true);
    }

    // reads the file directly, without fcc
    public int getFileChunk(FileInfo fi, long iPos,
                                    byte [] by, int nMaxBytes) {

        // Returns rfDeleted for a missing file, rfError on IO failure, or otherwise the count
        // returned by Util.fileRead.
        if (!fi.fileExists()) {
            return rfDeleted;
        }

        try {
            return Util.fileRead(fi.getFileName(), iPos, by, nMaxBytes);
        }
        catch(IOException e) {}

        return rfError;
    }

    private class RemoteRestoreSystemLoader extends SystemLoader {


        public RemoteRestoreSystemLoader(Server s, int iSession, StringBuffer sb) {
            super(s, iSession, sb);
        }

        protected void checkLoadDictation(SystemInfo si, SystemInfo siDevice) throws DLException {
            // Dictation files are transferred with the system files
        }
    }

    private class RemoteRestoreSiteLoader extends SiteLoader {

        public RemoteRestoreSiteLoader(Server s, int iSession, StringBuffer sbError) {
            super(s, iSession, sbError);
        }

        /**
         * Returns 0 so nothing is trimmed during a remote restore; the group, user, location and
         * device loaders do the same.
         */
        public int trimRemoved(SiteInfo si) {
            return 0;
        }
    }

    private class RemoteRestoreUserLoader extends UserLoader {

        public RemoteRestoreUserLoader(Server s, int iSession, StringBuffer sbError) {
            super(s, iSession, sbError);
        }

        protected void checkLicense(UserInfo ui) {

            // License is not checked when restoring from the cluster.
        }

        public int trimRemoved(UserInfo ui) {
            return 0;
        }
    }

    private class RemoteRestoreGroupLoader extends GroupLoader {

        public RemoteRestoreGroupLoader(Server s, int iSession, StringBuffer sbError) {
            super(s, iSession, sbError);
        }

        public int trimRemoved(GroupInfo gi) {
            return 0;
        }
    }

    private class RemoteRestoreLocationLoader extends LocationLoader {

        public RemoteRestoreLocationLoader(Server s, int iSession, StringBuffer sbError) {
            super(s, iSession, sbError);
        }

        public int trimRemoved(LocationInfo li) {
            return 0;
        }
    }

    private class RemoteRestoreDeviceLoader extends DeviceLoader {

        public RemoteRestoreDeviceLoader(Server s, int iSession, StringBuffer sbError) {
            super(s, iSession, sbError);
        }

        public int trimRemoved(DeviceInfo di) {
            return 0;
        }
    }
}
