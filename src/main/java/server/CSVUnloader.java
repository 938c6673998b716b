/*
 * Exports the subclass's named entities one per server-queue event into a shared export stream,
 * reposting until every name is handled. It then passes the collected set to the subclass's CSV
 * writer.
 */
package server;

/**
 * Unloads server data to CSV file.
 */
public abstract class CSVUnloader {

    protected Server s;
    protected String sFileName;
    protected int cUnloaded;				// entities unloaded
    protected VSDataExportStream dos;
    private StringSet ssNames;				// we unload these entities

    public CSVUnloader(Server s, String sFileName) {
        this.s = s;
        this.sFileName = sFileName;
        this.dos = new VSDataExportStream(s);
    }

    protected void unload() {
        s.post(new UnloadEvent());
    }

    private class UnloadEvent extends Q.Event {

        public UnloadEvent() {
            // Names are fixed when unload() builds the event; before that ssNames is null.
            ssNames = getEntityNames();
        }

        public void log() {
            return;
        }

        public void dispatch() {
            // When every name is handled, the event does not repost, and file writing passes to
            // the writer's own thread.
            if (cUnloaded == ssNames.size())
                getCSVWriter().write(dos.getXVSet());
            else {
                String sName = ssNames.elementAt(cUnloaded++);
                Entity e = Entity.getEntity(s, sName);
                // Missing or rejected entities are skipped but still advance cUnloaded, so
                // progress keeps counting.
                if (e != null && checkUnloadEntity(e)) {
                    dos.writeSet();
                    unload(dos, e);
                    dos.endWriteSet();
                }
                s.post(this);
            }
        }

        public String toString() {
            return "Unload";
        }
    }

    protected boolean checkUnloadEntity(Entity e) {
        return true;
    }

    protected int getPercentDone() {
        // Reports 100 before unload() or when there are no names; 3 of 12 gives 25.
        return ssNames == null || ssNames.size() == 0 ? 100 : cUnloaded * 100 / ssNames.size();
    }

    protected abstract StringSet getEntityNames();

    protected abstract CSVWriter getCSVWriter();

    protected abstract void unload(VSDataExportStream dos, Entity e);

    protected abstract void reportDone();

    protected abstract void reportError(DLException e);
}
