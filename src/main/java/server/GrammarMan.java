package server;

import java.io.File;
import java.util.BitSet;
import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GrammarMan
{
    private static final Logger log = LoggerFactory.getLogger(GrammarMan.class);
    
    private Server s;
    /**
     * The number of outstanding calls to pushDeferGrammarUpdates. When
     * we pop the last one, we write grammars for all outstanding
     * requests.
     */
    private int cDeferStack;
    private Hashtable htSites; // Site name -> Requests

    // Grammar types for pending request fields.
    private static int gtBuddyNames = 0;
    private static int gtGroupNames = 1;
    private static int gtLocationNames = 2;
    private static int gtSiteNames = 3;
    
    public GrammarMan(Server s)
    {
        this.s = s;
        htSites = new Hashtable();
    }

    public void pushDeferGrammarUpdates()
    {
        // Only the outermost push replaces the table, so any requests recorded before this defer
        // block are dropped. Nested pushes only deepen the count, and their requests merge into
        // one batch.
        if (cDeferStack++ == 0)
            htSites = new Hashtable();
    }
    
    public void popDeferGrammarUpdates()
    {
        // Inner pops return here. The pending writes happen once, when the count gets back to
        // zero.
        if (--cDeferStack > 0) return;
        // Only fire off grammar updates one time per site.
        for (Enumeration e = s.getSiteMan().getSiteEnum(); e.hasMoreElements();)
            getRequests(((Site) e.nextElement()).getName()).update();
        // Cluster peers are notified after every outermost pop, even when no request was recorded.
        s.getClusterMan().notifyGrammarUpdates();
    }
    
    /** Updates the user names grammars for a site. The grammars are
     *  written when the last defer is popped, or immediately if the
     *  defer stack is empty.
     */
    public void updateUserNames(String sSite,
        StringSet ssDeptNames)
    {
        getRequests(sSite).updateUserNames(ssDeptNames);
    }
    
    /** Updates the user names grammars for all sites. The grammars are
     *  written when the last defer is popped, or immediately if the
     *  defer stack is empty.
     */
    public void updateUserNames()
    {
        updateUserNames(s.getSiteMan().getSites());
    }

    private void updateUserNames(SiteSet ss)
    {
        for (int i = 0; i < ss.size(); i++)
            getRequests(ss.elementAt(i).getName()).updateUserNames();
    }

    /**
     * Update address names of all sites
     */
    public void updateAddressNames()
    {
        updateAddressNames(s.getSiteMan().getSites());
    }

    private void updateAddressNames(SiteSet ss)
    {
        for (int i = 0; i < ss.size(); i++)
            getRequests(ss.elementAt(i).getName()).updateAddressNames();
    }

    /** Writes the address names grammar file to disk for a particular site.
     * The information gets written out at the next popDeferGrammarUpdates,
     * or immediately if the defer stack is empty.
     */
    public void updateAddressNames(String sSite, int iPartition)
    {
        getRequests(sSite).updateAddressNames(iPartition);
    }
    
    /**
     * Update buddy names for a single site.
     * @param sSite
     */
    public void updateBuddyNames(String sSite)
    {
        getRequests(sSite).updateBuddyNames();
    }

    /**
     * Update buddy names for all sites.
     */
    public void updateBuddyNames()
    {
        updateBuddyNames(s.getSiteMan().getSites());
    }
    
    private void updateBuddyNames(SiteSet ss)
    {
        for (int i = 0; i < ss.size(); i++)
            getRequests(ss.elementAt(i).getName()).updateBuddyNames();
    }

    /** Writes the group names grammar files to disk for a particular site.
     * The information gets written out at the next popDeferGrammarUpdates,
     * or immediately if the defer stack is empty.
     */
    public void updateGroupNames(String sSite)
    {
        getRequests(sSite).updateGroupNames();
    }
    
    /**
     * Update group names for all sites.
     */
    public void updateGroupNames()
    {
        updateGroupNames(s.getSiteMan().getSites());
    }
    
    private void updateGroupNames(SiteSet ss)
    {
        for (int i = 0; i < ss.size(); i++)
            getRequests(ss.elementAt(i).getName()).updateGroupNames();
    }

    /**
     * Update group names for all groups on a single partition in 
     * a single site. If multiple speech packs are installed, a grammar
     * is written for each speech pack.
     */
    public void updateGroupNames(String sSite, int iPartition)
    {
        getRequests(sSite).updateGroupNames(iPartition);
    }

    /**
     * Update location names for a single site.
     * @param sSite Site name.
     */
    public void updateLocationNames(String sSite)
    {
        getRequests(sSite).updateLocationNames();
    }
    
    /**
     * Update location names for a set of Sites.
     * @param ssSites Site names.
     */
    public void updateLocationNames(StringSet ssSites)
    {
        for (int i = 0; i < ssSites.size(); i++)
            updateLocationNames(ssSites.elementAt(i));
    }

    /**
     * Update location names for all sites.
     */
    public void updateLocationNames()
    {
        updateLocationNames(s.getSiteMan().getSites());
    }

    private void updateLocationNames(SiteSet ss)
    {
        for (int i = 0; i < ss.size(); i++)
            getRequests(ss.elementAt(i).getName()).updateLocationNames();
    }

    public void updateSiteNames()
    {
        // Site names are recorded under the global site's record rather than under each site.
        getRequests(SiteMan.getGlobal()).updateSiteNames();
    }
    

    /**
     * Delete the generated grammar files and update all grammars
     * for all sites.
     */
    public void updateAll()
    {
        // Deletion runs at once even while updates are deferred. Between this call and the final
        // pop, the directory holds none of the grammar files removed here.
        deleteFiles();
        SiteSet ss = s.getSiteMan().getSites();
        updateUserNames(ss);
        updateBuddyNames(ss);
        updateAddressNames(ss);
        updateGroupNames(ss);
        updateLocationNames(ss);
        updateSiteNames();
    }
        
    /**
     * Delete all known generated files in names/grammars
     */
    private void deleteFiles()
    {
        File fDir = new File(s.getSystemInfo().getNamesGrammarsDir());
        // listFiles returns null when the directory is missing or cannot be read; that case is
        // handled like an empty directory.
        File[] fList = fDir.listFiles();
        if ( fList == null ) fList= new File[0];
        // Every entry in the directory is deleted, not only grammar files. File.delete returns
        // false for a non-empty subdirectory, and the result is ignored.
        for (int i = 0; i < fList.length; i++)
            fList[i].delete();
    }

    /**
     * Creates the per-site record on first use, also when not deferring. Such a record then
     * carries no pending bits.
     */
    private Requests getRequests(String sSite)
    {
        Requests r = (Requests) htSites.get(sSite);
        if (r == null)
        {
            r = new Requests(sSite);
            htSites.put(sSite, r);
        }
        return r;
    }
    
    /**
     * Stores grammar updates for a site.
     */
    private class Requests
    {
        private String sSite;
        /**
         * Indexed by the gt constants. Address and group names use their own bit sets, indexed by
         * partition number.
         */
        private BitSet bsRequests; // buddy, location & site name update requests
        private BitSet bsAddressNames;
        private BitSet bsGroupNames;
        private StringSet ssDeptNames;
        
        public Requests(String sSite)
        {
            this.sSite = sSite;
            bsRequests = new BitSet();
            bsAddressNames = new BitSet();
            bsGroupNames = new BitSet();
            ssDeptNames = new StringSet();
        }
        
        /**
         * Apply all pending grammar updates for the site.
         */
        public void update() 
        {
            // Writes run in a fixed order: buddy, location and site names, then user names, then
            // address partitions, then group partitions.
            if (bsRequests.get(gtBuddyNames)) 
                writeBuddyNames();
            if (bsRequests.get(gtLocationNames)) 
                writeLocationNames();
            if (bsRequests.get(gtSiteNames)) 
                writeSiteNames();

            // User names are always written, whether or not any
            // department names were recorded.
            writeUserNames(ssDeptNames);
            
            // Only partitions below the site's current count are written, so a bit recorded for a
            // higher partition number is skipped. The group loop below bounds its partitions the
            // same way.
            for (int i = 0, c = s.getUserMan().getCountAddressPartitions(sSite); i < c; i++)
                if (bsAddressNames.get(i))
                    writeAddressNames(i);
            
            for (int i = 0, c = s.getGroupMan().getCountPartitions(sSite); i < c; i++)
                if (bsGroupNames.get(i)) 
                    writeGroupNames(i);
        }
        
            
        /**
         * Record change in user names. If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now. 
         * @param ssDeptNames Names of departments whose grammars should be
         * rewritten.
         */
        public void updateUserNames(StringSet ssDeptNames)
        {
            // Outside a defer block the grammar is written at once and nothing is recorded. The
            // other update methods below follow the same rule.
            if (cDeferStack > 0)
            {
                // Department names accumulate across calls while deferred, so the single write at
                // pop covers every department named in between.
                this.ssDeptNames.add(ssDeptNames);
            }
            else
            {
                writeUserNames(ssDeptNames);
            }
            
        }
        
        /**
         * Record change in user names. If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now. 
         */
        public void updateUserNames()
        {
            StringSet ssDeptNames = s.getGroupMan().getDepartmentNames(sSite);
            // Adds "no-dept" so that grammar is rewritten along with the site's department
            // grammars.
            ssDeptNames.addMulti("no-dept");
            updateUserNames(ssDeptNames);
        }

        /**
         * Record address names change. If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now.
         * @param iPartition Partition to update.
         */
        public void updateAddressNames(int iPartition)
        {
            if (cDeferStack > 0)
            {
                bsAddressNames.set(iPartition);
            }
            else
            {
                writeAddressNames(iPartition);
            }
        }

        /**
         * Record address names change for all partitions.
         * If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now.
         */
        public void updateAddressNames()
        {
            for (int iPartition = 0, cPartitions =
                 s.getUserMan().getCountAddressPartitions(sSite);
                 iPartition < cPartitions;
                 ++iPartition)
            {
                updateAddressNames(iPartition);
            }
        }
    
        /**
         * Record buddy names change. If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now. 
         */
        public void updateBuddyNames()
        {
            if (cDeferStack > 0)
            { 
                bsRequests.set(gtBuddyNames);
            }
            else
            {
                writeBuddyNames();
            }
        }
    
        /**
         * Record group names change. If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now.
         * @param iPartition Partition to update.
         */
        public void updateGroupNames(int iPartition)
        {
            if (cDeferStack > 0)
            { 
                bsGroupNames.set(iPartition);
            }
            else
            {
                writeGroupNames(iPartition);
            }
        }
    

        /**
         * Record group names change for all partitions.
         * If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now.
         */
        public void updateGroupNames()
        {
            for (int iPartition = 0, cPartitions =
                s.getGroupMan().getCountPartitions(sSite);
                 iPartition < cPartitions;
                 ++iPartition)
            {
                updateGroupNames(iPartition);
            }
        }
    

        /**
         * Record location names change. If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now.
         */
        public void updateLocationNames()
        {
            if (cDeferStack > 0)
            { 
                bsRequests.set(gtLocationNames);
            }
            else
            {
                writeLocationNames();
            }
        }
    

        /**
         * Record site names change. If defer depth>0, the updates will be
         * performed later on when the depth is 0, otherwise they are performed
         * now.
         */
        public void updateSiteNames()
        {
            if (cDeferStack > 0)
            { 
                bsRequests.set(gtSiteNames);
            }
            else
            {
                writeSiteNames();
            }
        }

    
        private void writeUserNames(StringSet ssDeptNames)
        {
            s.getGroupMan().writeDeptGrammars(ssDeptNames, sSite);
        }
        private void writeAddressNames(int iPartition)
        {
            new AddressNamesGrammar(iPartition, sSite).writeToFile();
        }
        private void writeBuddyNames()
        {
            new BuddyNamesGrammar(sSite).writeToFile();
        }
        
        private void writeGroupNames(int iPartition)
        {
            // With multiple speech packs, one grammar file is written for each installed pack for
            // this partition. Otherwise a single file is written.
            if (s.getConfig().isMultipleSpeechPacks())
            {
                StringSet ssLang = s.getLocaleMan().getAllSpeechPacks();
                for (int i = 0; i < ssLang.size(); i++)
                    new GroupNamesLangGrammar(iPartition, sSite, ssLang.elementAt(i)).writeToFile();
            }
            else new GroupNamesGrammar(iPartition, sSite).writeToFile();
        }
    
        private void writeLocationNames()
        {
            new LocationNamesGrammar(sSite).writeToFile();
        }
    
        private void writeSiteNames()
        {
            new SiteNamesGrammar().writeToFile();
        }

    }
}
