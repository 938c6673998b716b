/*
 * Indexes the references between entities by the referenced name, mirroring the database's refs.
 * load fills the index at start, updateRefs keeps index and database in step, and getRefs reads
 * the index. Each stored RefSet is treated as read-only: addToHash and removeFromHash build a new
 * set and swap it into the table, so a set a caller already holds never changes under it.
 */
package server;

import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Keeps the references between entities (buddies, forwarding, chat, panic and manager groups...)
 * indexed by the referenced entity, so that removing an entity can clear every reference to it.
 * A Ref(type, name, ref) says that entity name refers to entity ref; the refs table holds the same.
 */
public class RefMan
{
    private static final Logger log = LoggerFactory.getLogger(RefMan.class);

    private Server s;
    private DB db;
    /**
     * A name with no refs has no entry at all.
     */
    private Hashtable htRefs;   // referenced name -> RefSet

    public RefMan(Server s)
    {
        this.s = s;
        initialize();
    }

    /** Clear from memory (the database is left alone). */
    public void clear()
    {
        initialize();
    }

    private void initialize()
    {
        // db is fetched from the server again each time, so clear also picks up the server's
        // current database.
        db = s.getDB();
        htRefs = new Hashtable();
    }

    /** Load all refs from the database. */
    public void load()
    {
        log.info("Loading refs into memory");
        RefSet rs = db.getRefs();
        for (int i = 0; i < rs.size(); i++)
            addToHash(rs.elementAt(i));
    }

    /**
     * Returns the refs to the named entity; an empty set when there are none. The set returned is
     * never changed afterwards: updates put a new set in its place.
     */
    public RefSet getRefs(String sRefName)
    {
        RefSet rs = (RefSet)htRefs.get(sRefName);
        return rs == null ? new RefSet() : rs;
    }

    /**
     * Replaces the refs of type iType held by sName: names in ssOld but not in ssNew lose their
     * ref, names in ssNew but not in ssOld gain one. Memory and database are both updated.
     */
    public void updateRefs(String sName, int iType, StringSet ssOld, StringSet ssNew)
    {
        // Example: ssOld {a, b} and ssNew {b, c} give removed {a} and added {c}; the ref to b is
        // left as it is, in memory and in the database.
        StringSet ssRemoved = ssOld.difference(ssNew);
        StringSet ssAdded = ssNew.difference(ssOld);

        for (int i = 0; i < ssRemoved.size(); i++)
        {
            Ref r = new Ref(iType, sName, ssRemoved.elementAt(i));
            removeFromHash(r);
            db.removeRef(r);
        }

        for (int i = 0; i < ssAdded.size(); i++)
        {
            Ref r = new Ref(iType, sName, ssAdded.elementAt(i));
            addToHash(r);
            db.addRef(r);
        }
    }

    private void addToHash(Ref r)
    {
        RefSet rsOld = getRefs(r.getRef());
        RefSet rsNew = new RefSet();
        for (int i = 0; i < rsOld.size(); i++)
            rsNew.addMulti(rsOld.elementAt(i));
        // add skips a ref already in the set, so loading or adding the same ref twice keeps one
        // copy.
        rsNew.add(r);
        htRefs.put(r.getRef(), rsNew);
    }

    private void removeFromHash(Ref r)
    {
        RefSet rsOld = getRefs(r.getRef());
        RefSet rsNew = new RefSet();
        // Every ref equal to r is dropped, not only the first.
        for (int i = 0; i < rsOld.size(); i++)
            if (!rsOld.elementAt(i).equals(r))
                rsNew.addMulti(rsOld.elementAt(i));
        // An emptied set is taken out of the table, so getRefs then hands back a new empty set for
        // that name.
        if (rsNew.size() == 0)
            htRefs.remove(r.getRef());
        else
            htRefs.put(r.getRef(), rsNew);
    }
}
