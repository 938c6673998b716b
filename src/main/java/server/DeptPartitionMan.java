/*
 * Groups the departments of each site into numbered partitions whose summed member counts stay
 * within a configured limit, and writes or deletes one user-name grammar per partition.
 * writeDeptGrammars drives the work: each department is validated, pulled out of its current
 * partition, has its member set refreshed in htMembers, and is then placed back in the same
 * partition, in the first other partition with room, or in a new one. Every partition touched goes
 * into a working set, so each file is written once at the end. The partition list ps and the
 * member cache htMembers are shared state and must change together, because partition user counts
 * come from the cached sets.
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeptPartitionMan {
	private static final Logger log = LoggerFactory.getLogger(DeptPartitionMan.class);

    private Server s;
    private PartitionSet ps;
    /**
     * Upper bound on a partition's summed user count, read once from config at construction. An
     * empty partition still accepts a department above it (see assign).
     */
    private int cMaxUsersPerPartition;
    
    // Department member sets, keyed by "sDept#sSite".
    private Hashtable htMembers;

    public DeptPartitionMan(Server s) {
        this.s = s;
        ps = new PartitionSet(); 
        cMaxUsersPerPartition = s.getConfig().getCountUsersPerPartition();
        htMembers = new Hashtable();
    }

    //
    // Interface
    //

    // Get department members at the specified site
    public UserSet getDeptMembers(String sDept, String sSite) {
        // A missing key yields a fresh empty set, so an unknown or removed department counts as
        // zero members instead of failing.
        UserSet us = (UserSet)htMembers.get(getHashKey(sDept, sSite));
        return us == null ? new UserSet() : us;
    }

    // Calc hash key for department member Hashtable
    private String getHashKey(String sDept, String sSite) {
        return sDept + "#" + sSite;
    }

    // Count department members at the specified site
    public int getCountDeptMembers(String sDept, String sSite) {
        return getDeptMembers(sDept, sSite).size();
    }

    // Count dept members across all partitions for a site
    public int getCountDeptMembers(String sSite) { 
        // Total users in the site's partitions minus the no-dept users. For example, partitions
        // holding 120 and 80 with 30 no-dept users give 170.
        return getCountDeptAndNoDeptMembers(sSite) - getCountNoDeptMembers(sSite);
    }

    // Count no department members at the specified site
    public int getCountNoDeptMembers(String sSite) {
        return getCountDeptMembers("no-dept", sSite);
    }            

    // Count dept and no dept members across all partitions for a site
    public int getCountDeptAndNoDeptMembers(String sSite) {
        return getPartitionsForSite(sSite).getCountDeptMembers();
    }      

    // Count dept and no dept members for the specified partition 
    // for the specified site
    public int getCountDeptAndNoDeptMembers(String sSite, int iPartition) {
        // iPartition is the position among this site's partitions in list order, not the stored
        // partition number, and must be within 0 to count minus 1.
        return getPartitionsForSite(sSite).elementAt(iPartition).cUsers;
    }      
   
    public int getCountPartitions(String sSite) {
        return getPartitionsForSite(sSite).size();
    }

    /**
     * Returns -1 when no partition of this site holds the department.
     */
    public int getPartition(String sDept, String sSite) {
        Partition p = ps.find(sDept, sSite);
        return p == null ? -1 : p.iPartition;
    }

    // Write one department grammar file, or more if more than one partition
    public void writeDeptGrammars(StringSet ssDepts, String sSite) {
        log.info("Writing department grammars for site '{}' containing '{}' departments: '{}'.",
                   sSite, ssDepts.size(), ssDepts);
        ps.log();

        // Collects every partition that gains or loses a department. PartitionSet.add skips
        // duplicates, so each partition file is written once even when several departments move.
        PartitionSet psW = new PartitionSet();                           
        for (int i = 0; i < ssDepts.size(); i++) {
            String sDept = ssDepts.elementAt(i);          
        
            if (checkValid(sDept, sSite, psW)) {
                assignToPartition(sDept, sSite, psW);
            }
        }
        
        for (int i = 0; i < psW.size(); i++) {
            writePartitionFile(psW.elementAt(i));
        }            

        log.info("Completed writing department grammars for site '{}'.", sSite);
        ps.log();
    }

    // Delete all department grammars files for the specified site
    public void deleteDeptGrammars(String sSite) {
        log.info("Deleting grammars for site '{}'.", sSite);
        // Iterates backwards so that removing a partition does not shift entries that have not
        // been visited yet.
        for (int i = ps.size(); i-- > 0; ) {        
            Partition p = ps.elementAt(i);
            if (p.sSite.equals(sSite)) {
                for (int j = 0; j < p.ssDepts.size(); j++) {
                    // Cached member sets are dropped along with the partitions, so later counts
                    // for these departments read zero.
                    htMembers.remove(getHashKey(p.ssDepts.elementAt(j), sSite));
                }
                deletePartitionFile(p);
                ps.remove(p);
            }
        }
    }      


    //
    // Implementation
    //

    private boolean checkValid(String sDept, String sSite, PartitionSet psW) {
        Group g;
        // The pseudo-department no-dept always passes. Any other name must be an existing group
        // that is a department at this site.
        if (!sDept.equals("no-dept") &&
             ((g = s.getGroupMan().getGroup(sDept)) == null || 
               !g.isDepartment() || !g.getSiteName().equals(sSite))) {
            Partition p;
            if ((p = ps.find(sDept, sSite)) == null) {
                String s = g == null ? "null" : g.getName();
                log.warn("INVALID DEPT HAS NO EXISTING PARTITION: sDept=" + sDept + " g=" + s);
            } 
            // Pulling an invalid department out of its partition puts that partition in psW, so
            // its grammar is rewritten without the department.
            if (p != null) {
                deassign(sDept, sSite, p, psW);
            }
            return false;
        }
        return true;
    }

    private void assignToPartition(String sDept, String sSite, PartitionSet psW) {
        Partition p = ps.find(sDept, sSite);            
        if (p != null) { 
            // deassign subtracts the old cached count before the set is refreshed, which keeps the
            // partition total consistent. The same partition is tried first, so a department stays
            // where it was while it still fits.
            deassign(sDept, sSite, p, psW);
            updateMemberSet(sDept, sSite);
            
            if (assign(sDept, sSite, p, psW)) {
                return;
            }
        } else {
            updateMemberSet(sDept, sSite);
        }
        
        // Otherwise the first partition with room wins; assign rejects partitions belonging to
        // other sites.
        for (int i = 0; i < ps.size(); i++) {
            if (ps.elementAt(i) != p) {
                if (assign(sDept, sSite, ps.elementAt(i), psW)) {
                    return;
                }
            }
        }
        
        // New partitions are numbered by the site's current partition count, e.g. a site with
        // partitions 0 and 1 gets partition 2.
        Partition pNew = new Partition(getCountPartitions(sSite), sSite);
        ps.addMulti(pNew);
        assign(sDept, sSite, pNew, psW);
    }

    private void deassign(String sDept, String sSite, Partition p, PartitionSet psW) {
        p.ssDepts.remove(sDept);
        // Must run before removeFromHash, because the count is read from the cached member set.
        p.cUsers -= getCountDeptMembers(sDept, sSite);
        removeFromHash(sDept, sSite);
        psW.add(p);      
    }

    private boolean assign(String sDept, String sSite, Partition p, PartitionSet psW) {
        if (!sSite.equals(p.sSite)) {
            return false;
        }

        int c = getCountDeptMembers(sDept, p.sSite);
        // An empty partition takes any department, so a department larger than the limit gets a
        // partition to itself. With a limit of 100, a partition at 70 rejects a department of 40
        // (70 + 40 = 110).
        if (!p.isEmpty() && p.cUsers + c > cMaxUsersPerPartition) {
            return false;
        }

        p.ssDepts.addMulti(sDept);
        p.cUsers += c;
        psW.add(p);

        return true;
    }

    private void writePartitionFile(Partition p) {
        // With multiple speech packs enabled, each partition gets one grammar per installed
        // language.
        if (s.getConfig().isMultipleSpeechPacks()) {
            StringSet ssLang = s.getLocaleMan().getAllSpeechPacks();
            for (int i = 0; i < ssLang.size(); i++) {
                new UserNamesLangGrammar(p.iPartition, p.sSite, p.ssDepts, ssLang.elementAt(i)).writeToFile();
            }
        } else {
            new UserNamesGrammar(p.iPartition, p.sSite, p.ssDepts).writeToFile();
        }
    }

    private void deletePartitionFile(Partition p) {
        if (s.getConfig().isMultipleSpeechPacks()) {
            StringSet ssLang = s.getLocaleMan().getAllSpeechPacks();
            for (int i = 0; i < ssLang.size(); i++) {
                new UserNamesLangGrammar(p.iPartition, p.sSite, p.ssDepts, ssLang.elementAt(i)).deleteGrammarFiles();
            }
        } else {
            new UserNamesGrammar(p.iPartition, p.sSite).deleteGrammarFiles();
        }
    }

    private PartitionSet getPartitionsForSite(String sSite) {
        PartitionSet psSite = new PartitionSet();
        for (int i = 0; i < ps.size(); i++) {
            if (ps.elementAt(i).sSite.equals(sSite)) {
                psSite.addMulti(ps.elementAt(i));
            }
        }
        return psSite;
    }

    private void updateMemberSet(String sDept, String sSite) {
        // Only reached after checkValid accepted the department, so a real department's group
        // lookup finds a department group.
        htMembers.put(getHashKey(sDept, sSite), 
                      sDept.equals("no-dept") ? getNoDept(sSite) :
                                                s.getGroupMan().getGroup(sDept).getDepartmentMembers());
    }

    private void removeFromHash(String sDept, String sSite) {
        htMembers.remove(getHashKey(sDept, sSite));
    }

    /**
     * Scans every user on the server, so the cost grows with the total user count, not with the
     * site's size.
     */
    private UserSet getNoDept(String sSite) {
        User u;
        UserSet us = new UserSet();
        Enumeration e = s.getUserMan().getUserEnum();
        while (e.hasMoreElements()) {
            u = (User)e.nextElement();
            if (isNoDept(u, sSite)) {
                us.addMulti(u);
            }
        }
        return us;
    }

    /**
     * Only ordinary users count. A user qualifies if based at this site without a department
     * there, or if their local site differs from their site and equals this one.
     */
    private boolean isNoDept(User u, String sSite) {
        if (!u.isOrdinary()) {
            return false;
        }
        if (u.getSiteName().equals(sSite) && 
            !s.getGroupMan().isDepartmentMemberAtSite(u.getName(), sSite)) {
            return true;
        }        
        if (!u.getLocalSiteName().equals(u.getSiteName()) &&
            u.getLocalSiteName().equals(sSite)) {
            return true;
        }                
        return false;        
    }

    /**
     * One grammar partition: its number, its site, the departments it holds, and the running
     * member total that assign and deassign keep in step with htMembers.
     */
    private class Partition {
        public int iPartition;
        public String sSite;
        public StringSet ssDepts;
        public int cUsers;
        
        public Partition(int iPartition, String sSite) {
            this.iPartition = iPartition;
            this.sSite = sSite;
            ssDepts = new StringSet();  
            cUsers = 0;
        }
        
        public boolean isEmpty() {
            return ssDepts.size() == 0;
        }

        public String toString() {
            return "Partition " + iPartition + ":  Site: " + sSite + " #Users: " + cUsers + " Depts: " + ssDepts;
        }
    }

    /**
     * Ordered list of partitions compared by identity. add refuses duplicates, while addMulti
     * appends without checking.
     */
    private class PartitionSet {
        private Vector /*of Partition*/ vPartition;
        
        public PartitionSet() { 
            vPartition = new Vector(); 
        }

        public void log() {
            if (log.isTraceEnabled()) {
                for (int i = 0; i < size(); i++) {
                    log.trace("{}", elementAt(i));
                }
            }
        }
        
        public boolean add(Partition p) { 
            if (contains(p)) {
                return false;
            }
            addMulti(p);
            return true;
        }

        public void addMulti(Partition p) { 
            vPartition.addElement(p);
        }

        public void remove(Partition p) {
            vPartition.removeElement(p);
        }

        public Partition elementAt(int i) {
            return (Partition)vPartition.elementAt(i);
        }

        public int size() { 
            return vPartition.size();
        }
        
        /**
         * Returns the first partition on the site that lists the department, or null.
         */
        public Partition find(String sDept, String sSite) {
            for (int i = 0; i < size(); i++) {
                Partition p = elementAt(i);
                if (p.sSite.equals(sSite) && p.ssDepts.contains(sDept)) {
                    return p;
                }
            }
            return null;        
        }

        public boolean contains(Partition p) {
            for (int i = 0; i < size(); i++) {
                if (p == elementAt(i)) {
                    return true;
                }
            }
            return false;        
        }

        public int getCountDeptMembers() {
            int i, cUsers = 0;
            for (i = 0; i < size(); i++) {
                cUsers += elementAt(i).cUsers;
            }
            return cUsers;
        }
    }
}
