/*
 * Drives a restore: a subclass supplies the stream, and restore reads one data set per entity type
 * from it. The static flags tell the rest of the server that a restore is running or has finished,
 * and they describe the whole server, not one session. Before a restore, clearEntitiesAndDB and
 * deleteDataAndGrammarFiles empty the entities, the database and the data files. Without a
 * restore, loadEntities reads the database instead.
 */
package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Base for restoring the entities from a data stream (a local unload file or a cluster master).
 * It also loads the entities from the database at start when no restore took place, and empties
 * entities, database and data files before a restore.
 */
public abstract class RestoreMan extends BackupRestoreMan
{
    private static final Logger log = LoggerFactory.getLogger(RestoreMan.class);

    /**
     * Set while a restore is loading entities; managers skip grammar, mail and directory work
     * meanwhile. Read from other threads (the database queue), hence volatile.
     */
    private static volatile boolean bRestoring;
    /**
     * Set once a restore has loaded the entities, so they need not be loaded from the database.
     */
    private static volatile boolean bRestored;

    protected RestoreMan(int iSession)
    {
        super(iSession);
    }

    public static boolean isRestoring()
    {
        return bRestoring;
    }

    public static void setRestoring(boolean bRestoring)
    {
        RestoreMan.bRestoring = bRestoring;
    }

    public static boolean isRestored()
    {
        return bRestored;
    }

    /**
     * The data to restore: one set per key of saEntityKeys.
     */
    protected abstract VSDataInputStream getInputStream() throws DLException;

    /**
     * Loads every entity type, in the order of iaEntityTypes, through its loader from the input
     * stream.
     */
    protected void restore() throws DLException
    {
        VSDataInputStream dis = getInputStream();
        // Entry i of iaEntityTypes and of saEntityKeys names the same type, and their order is the
        // order the sets are read from the single stream.
        for (int i = 0; i < iaEntityTypes.length; i++)
        {
            log.info("Restoring " + saEntityKeys[i]);
            // Every loader reads from the same stream in turn, so each one starts where the
            // previous one stopped.
            getLoader(iaEntityTypes[i]).load(dis, saEntityKeys[i]);
        }
        // bRestored is set only after every type has loaded; a DLException from any loader leaves
        // it false.
        bRestored = true;
    }

    /**
     * Loads the entities held in the database into memory. The refs come before the groups,
     * which read them; the name cache comes last, as it is built from the others.
     */
    protected void loadEntities()
    {
        log.info("Loading entities from the database");
        s.getSiteMan().load();
        s.getRefMan().load();
        s.getGroupMan().load();
        s.getUserMan().load();
        s.getLocationMan().load();
        s.getDeviceMan().load();
        s.getEnrollmentMan().load();
        s.getNameInfoMan().load();
    }

    /**
     * Clears the entities from memory and empties the database, leaving the generic global site
     * that the site loader updates in place.
     */
    protected void clearEntitiesAndDB()
    {
        log.info("Clearing entities and database");
        // Managers are cleared in the reverse of loadEntities' order, starting with the name cache
        // that is built from the others.
        s.getNameInfoMan().clear();
        s.getEnrollmentMan().clear();
        s.getDeviceMan().clear();
        s.getLocationMan().clear();
        s.getUserMan().clear();
        s.getGroupMan().clear();
        s.getRefMan().clear();
        s.getSiteMan().clear();
        // The database is emptied only after memory is cleared, and the global site is then
        // created again.
        s.getDB().empty();
        s.getSiteMan().createGlobal();
    }

    /**
     * Deletes the data files a backup holds, and the names grammar files.
     */
    public static void deleteDataAndGrammarFiles()
    {
        // The files deleted are the same list a backup zips, so the two stay in step.
        StringSet ss = getFilesToZip();
        modifyDeleteList(ss);
        deleteFiles(ss);
    }

    /**
     * Adds to a list of data files to delete the names grammar files, which are written again
     * from the restored data.
     */
    protected static void modifyDeleteList(StringSet ss)
    {
        ss.add(getGrammarFiles());
    }

    public static void deleteFiles(StringSet ssFileNames)
    {
        // Files are deleted one at a time through Util.fileDelete, in the list's order.
        for (int i = 0; i < ssFileNames.size(); i++)
            Util.fileDelete(ssFileNames.elementAt(i));
    }
}
