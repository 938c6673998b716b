/*
 * Tracks, per grammar name, the timestamped .grxml files in the names-grammar directory and
 * removes superseded ones from disk. A Hashtable maps each grammar name to a NameEntrySet whose
 * element 0 is the current file. createFile and createFileNameEntry build a unique name of the
 * form name-stamp.grxml, and addToHash registers it. deleteObsolete then drops older entries once
 * no grammar is in use or the current one is more than 180000 ms old. deleteFiles forgets a name
 * at once, but its files are deleted only when a posted event later runs.
 */
package server;

import java.io.File;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityNamesFileMan {
    private static final Logger log = LoggerFactory.getLogger(EntityNamesFileMan.class);

    /**
     * Used only to post the deferred delete event.
     */
    private Server s;
    private String sDir;
    /**
     * Raw map from grammar name to NameEntrySet; a missing key means no file is registered for
     * that name.
     */
    private Hashtable ht;
    /**
     * Last stamp handed out by getUniqueTimeStamp; it only grows within one instance.
     */
    private long iLastTimeStamp;

    public EntityNamesFileMan( Server s )
    {
        this.s = s;
        sDir = SystemInfo.getNamesGrammarsDir();
        ht = new Hashtable();
    }

    public File createFile( String sGrammarName )
    {
        // Unlike createFileNameEntry, this registers the name at once as current, without
        // comparing it with the existing entries' stamps; for grammar "x" and stamp 5001 the file
        // is x-5001.grxml in sDir.
        long iTimeStamp = getUniqueTimeStamp();
        String sFileName =
            sGrammarName + "-" + iTimeStamp + ".grxml";
        addToHash(  sGrammarName,
                    sFileName,
                    iTimeStamp );
        return new File( sDir, sFileName );
    }

    /**
     * Builds the same name and File as createFile but registers nothing; the caller passes the
     * result to addToHash(FileNameEntry) once the file is ready.
     */
    public FileNameEntry createFileNameEntry( String sGrammarName )
    {
        long iTimeStamp = getUniqueTimeStamp();
        String sFileName =
            sGrammarName + "-" + iTimeStamp + ".grxml";

        File f = new File( sDir, sFileName );
        NameEntry ne = new NameEntry( sFileName, iTimeStamp );
        FileNameEntry fne = new FileNameEntry( sGrammarName, ne, f );
        return fne;
    }

    public void deleteFiles( String sGrammarName )
    {
        // The mapping is dropped before posting, so getFile returns null at once and a fresh file
        // can be written while the old ones still wait for deletion.
        NameEntrySet nes = getHash( sGrammarName );
        if ( nes == null )
            return;

        //  Files are deleted later by a posted event.
        removeFromHash( sGrammarName );
        log.info( "Posting deferred delete of obsolete department grammar files with name " + sGrammarName );
        class DeleteEvent extends Q.Event
        {
            /**
             * The names are copied by getFileNames, so later changes to the map do not change
             * which files this event deletes.
             */
            private StringSet ssFileNames;
            public DeleteEvent(  StringSet ssFileNames )
            {
                this.ssFileNames = ssFileNames;
            }
            @Override
            public void dispatch()
            {
                for ( int i = 0; i < ssFileNames.size(); i++ )
                {
                    String sFileName = ssFileNames.elementAt(i);
                    log.info( "Deleting obsolete grammar file " + sFileName );
                    new File( sDir, sFileName ).delete();
                }
            }
        }
        // Uses the same 180000 value as deleteObsolete's age limit; every name listed when the
        // event is posted is deleted when it dispatches, including the one that was current.
        s.post( 180000L, new DeleteEvent(nes.getFileNames()) );
        return;
    }

    public File getFile( String sGrammarName )
    {
        File f = null;
        NameEntrySet nes = getHash( sGrammarName );
        if ( nes == null )
            return null;
        // Element 0 is the newest registered entry; the file's existence is not checked.
        f = new File( sDir, nes.elementAt(0).sFileName );
        return f;
    }

    public void deleteObsolete( String sGrammarName )
    {
        NameEntrySet nes = getHash( sGrammarName );
        if ( nes == null )
            return;
        // i-- tests and then decrements, so for size 3 the body sees 2 then 1, and element 0 is
        // never deleted; the condition is checked again on each pass, and the loop stops once
        // grammars are in use and the current entry is 180000 ms old or younger.
        for (   int i = nes.size();
                i-- > 1 &&
                ( RecognizeCMState.getCountGrammarsInUse() == 0 ||
                  System.currentTimeMillis() -
                    nes.elementAt(0).iTimeStamp > 180000L);
                )
        {
            String sFileName = nes.elementAt(i).sFileName;
            File f = new File( sDir, sFileName );
            f.delete();
            // Removing from the end keeps the lower indexes valid for the next pass.
            nes.remove(i);
            log.info( "Deleting obsolete grammar file " + sFileName );
        }
    }

    private long getUniqueTimeStamp()
    {
        // With now 5000 and a last stamp of 5000 the result is 5001, so two calls in the same
        // millisecond still give distinct file names.
        iLastTimeStamp = Math.max( System.currentTimeMillis(), iLastTimeStamp + 1 );
        return iLastTimeStamp;
    }

    //  Add filename to whitelist

    public void addToHash( String sGrammarName, String sFileName, long iTimeStamp )
    {
        NameEntry ne = new NameEntry( sFileName, iTimeStamp );
        NameEntrySet nes = getHash( sGrammarName );
        if ( nes == null )
        {
            nes = new NameEntrySet();
            ht.put( sGrammarName, nes );
        }
        nes.insert( ne, 0 );
    }

    public void addToHash( FileNameEntry fne )
    {
        String sGrammarName = fne.sGrammarName;
        NameEntry ne = fne.ne;
        NameEntrySet nes = getHash( sGrammarName );
        if ( nes == null )
        {
            nes = new NameEntrySet();
            ht.put( sGrammarName, nes );
        }
        else
        {
            NameEntry neCurrent = nes.elementAt(0);
            // An older file is appended at the end rather than made current, so a later
            // deleteObsolete removes it.
            if ( neCurrent.iTimeStamp > ne.iTimeStamp )
            {
                log.info( "Ignoring older grammar file " + ne.sFileName + ". Newer file " + neCurrent.sFileName + " present in grammar list." );
                nes.addMulti( ne );
                return;
            }
            else
            if ( neCurrent.iTimeStamp == ne.iTimeStamp )
                return;
        }
        log.info( "Adding grammar file to list: " + ne.sFileName );
        nes.insert( ne, 0 );
        // A new current entry triggers pruning of the older ones.
        deleteObsolete( sGrammarName );
    }

    private void removeFromHash( String sGrammarName )
    {
        ht.remove(sGrammarName);
    }

    private NameEntrySet getHash( String sGrammarName )
    {
        return (NameEntrySet)ht.get(sGrammarName);
    }

    /**
     * Bundles a grammar name, its unregistered name entry and the target File, so that a file can
     * be written first and registered later.
     */
    public class FileNameEntry
    {
        public String sGrammarName;
        public NameEntry ne;
        public File f;
        public FileNameEntry( String sGrammarName, NameEntry ne, File f )
        {
            this.sGrammarName = sGrammarName;
            this.ne = ne;
            this.f = f;
        }
        public String getFileURI()
        {
            return Grammar.getFileURI(f);
        }
    }

    private class NameEntry
    {
        public String sFileName;
        public long iTimeStamp;
        public NameEntry( String sFileName, long iTimeStamp )
        {
            this.sFileName = sFileName;
            this.iTimeStamp = iTimeStamp;
        }
    }

    //  Collection of grammar file names. Most recent name at element 0.
    private class NameEntrySet
    {
        /**
         * Holds NameEntry objects; insert(ne, 0) makes an entry current, while addMulti appends an
         * older one at the end.
         */
        private Vector vNameEntry;

        public NameEntrySet()
        {
            vNameEntry = new Vector();
        }

        public void addMulti( NameEntry ne )
        {
            vNameEntry.addElement( ne );
        }

        public void insert( NameEntry ne, int i )
        {
            vNameEntry.insertElementAt( ne, i );
        }

        public void remove( int i )
        {
            vNameEntry.removeElementAt( i );
        }

        /**
         * Removes only the first entry whose name matches.
         */
        public void remove( String sFileName )
        {
            for ( int i = 0; i < size(); i++ )
            {
                if ( elementAt(i).sFileName.equals( sFileName ) )
                {
                    remove( i );
                    break;
                }
            }
        }

        public NameEntry elementAt(int i)
        {
            // The index is range-checked before the cast.
            Debug.assertx( 0 <= i && i < size() );
            return (NameEntry)vNameEntry.elementAt(i);
        }

        public int size()
        {
            return vNameEntry.size();
        }

        /**
         * Copies the names in list order, newest first, into a new StringSet.
         */
        public StringSet getFileNames()
        {
            StringSet ss = new StringSet();
            for ( int i = 0; i < size(); i++ )
                ss.addMulti( elementAt(i).sFileName );
            return ss;
        }
    }
}
