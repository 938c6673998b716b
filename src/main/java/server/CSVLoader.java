/*
 * Reads the whole CSV file through the subclass's reader into an import stream, then loads one
 * record per event on the server queue. Each event reposts itself until every read line is handled
 * or the error count passes the limit, and then calls done(). Counters track progress and errors,
 * and a key table lets subclasses reject duplicate name/site pairs. A first load pushes a
 * grammar-update deferral, which done() pops. The file is deleted after a read failure or when
 * loading ends.
 */
package server;

import java.util.Hashtable;

import util.Util;

/**
 * Loads data from CSV file to server.
 */
public abstract class CSVLoader {

    protected Server s;
    protected String sFileName;
    protected int iLoad;				// entity being loaded (lifetime)
    protected int cRead;				// lines read from file (so we know when to stop)
    protected int cLoaded;				// entities loaded (so we can report percent)
    protected int cErrors;				// error count
    private Hashtable htLoaded;			// hash of loaded keys so we can spot duplicate adds
    protected static final int cMaxErrors = 50;

    public CSVLoader(Server s, String sFileName) {
        this.s = s;
        this.sFileName = sFileName;
    }

    /**
     * Shares l's key-table reference, but the next load() replaces it with a fresh table.
     */
    public CSVLoader(CSVLoader l) {
        this.s = l.s;
        this.sFileName = l.sFileName;
        this.htLoaded = l.htLoaded;
    }

    protected void load() {
        load(false);
    }

    protected void reload() {
        load(true);
    }

    private void load(boolean bReload) {
        CSVReader r = getCSVReader();
        iLoad = 0;
        cRead = 0;
        cLoaded = 0;
        // A new table per run, so duplicates are only detected within one load.
        htLoaded = new Hashtable(500);
        try {
            r.read(sFileName);
            VSDataImportStream dis = new VSDataImportStream(s, r.getXVSet());
            cRead = r.getCountRead();
            // A reload skips this push, but done() pops in both cases.
            if (!bReload)
                s.getGrammarMan().pushDeferGrammarUpdates();
            // Loading goes on asynchronously on the server queue, so load() returns before any
            // record is loaded.
            s.post(new LoadEvent(dis));
        } catch (DLException e) {
            // On a read failure nothing is posted and done() never runs, so the file is deleted
            // and completion reported here.
            reportReadError(e);
            Util.fileDelete(sFileName);
            reportDone();
        }
    }

    protected int getPercentDone() {
        // An empty file counts as complete, which also avoids dividing by zero; 30 loaded of 120
        // read gives 25.
        return cRead == 0 ? 100 : cLoaded * 100 / cRead;
    }

    // Called by LoadEvent when it is done loading.
    protected void done() {
        Util.fileDelete(sFileName);
        s.getGrammarMan().popDeferGrammarUpdates();
        // Up to 50 errors still ends in reportDone(); a 51st ends in reportTooManyErrors().
        if (cErrors <= cMaxErrors)
            reportDone();
        else
            reportTooManyErrors();
    }

    protected boolean addLoaded(String sName, String sSite) {
        if (!isLoaded(sName, sSite)) {
            // The key joins name and site, so "A" and "B" give "A#B"; the empty value only marks
            // presence.
            htLoaded.put(getHashKey(sName, sSite), "");
            return true;
        }
        return false;
    }

    protected boolean isLoaded(String sName, String sSite) {
        return htLoaded.get(getHashKey(sName, sSite)) != null;
    }

    private String getHashKey(String sName, String sSite) {
        return sName + "#" + sSite;
    }

    protected abstract CSVReader getCSVReader();

    protected abstract void load(VSDataImportStream dis) throws DLException;

    protected abstract void reportLoadError(DLException e);

    protected abstract void reportDone();

    protected abstract void reportTooManyErrors();

    protected abstract void reportReadError(DLException e);

    private class LoadEvent extends Q.Event {

        private VSDataImportStream dis;

        public LoadEvent(VSDataImportStream dis) {
            this.dis = dis;
        }

        public void log() {
            return;
        }

        public void dispatch() {
            try {
                // One record per dispatch, then a repost, so other queue events can run between
                // records. A record that fails to load is counted and reported, and the loop goes
                // on; endReadSet runs either way.
                if (iLoad < cRead && cErrors <= cMaxErrors) {
                    dis.readSet(iLoad++, "CSVLoader");
                    try {
                        load(dis);
                        cLoaded++;
                    } catch (DLException e) {
                        reportLoadError(e);
                        cErrors++;
                    }
                    dis.endReadSet("CSVLoader");
                    s.post(this);
                } else
                    done();
            } catch (DLException e) {
                // A failure in readSet or endReadSet ends the loop here without reaching done().
                Debug.fail(e);
            }
        }
    }
}
