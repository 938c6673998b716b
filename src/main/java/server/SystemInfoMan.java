package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the single SystemInfo object. Persists SystemInfo to the database.
 */
public class SystemInfoMan {
    private static final Logger log = LoggerFactory.getLogger(SystemInfoMan.class);

    private Server s;
    private DB db;
    private SystemInfo si;
    private boolean bVirgin, bStructureUpgrade;

    public SystemInfoMan(Server s) {
        this.s = s;
        db = s.getDB();
        bVirgin = db.isVirgin();
        // A stored schema older than this build counts as an upgrade. An equal or newer one is
        // loaded as is.
        bStructureUpgrade = !bVirgin && db.getVersion() < Version.getSchemaVersion();

        log.info("Existing DB version: " + db.getVersion() + " Is Structure Upgrade: "
                + bStructureUpgrade + " Is Virgin: " + bVirgin + " This product DB version: "
                + Version.getSchemaVersion());

        load();
    }

    private void load() {
        // Set up initial system data

        if (bVirgin || bStructureUpgrade) {
            // In either case the stored system data is discarded, and a fresh SystemInfo built
            // from config and locales is written in its place.
            db.empty(); // get rid of any garbage
            initSystemInfo();
        } else {
            si = db.getSystemInfo();
        }
    }

    /**
     * Returns true if this is a new server that has not yet received a backup
     * of the Institution data from an existing server.
     */
    public boolean isVirgin() {
        return bVirgin;
    }

    /**
     * Returns true if the DB Schema has been upgraded.
     */
    public boolean isStructureUpgrade() {
        return bStructureUpgrade;
    }

    public void initSystemInfo() {
        si = new SystemInfo(s.getConfig(), s.getLocaleMan());
        db.updateSystemInfo(si);
    }

    public void setClusterMembers(StringSet ssCluster) {
        log.info("Setting cluster members in DB to " + ssCluster);
        // The whole cluster list is replaced rather than merged, and it is written between
        // pushTrans and popTrans.
        si.ci = new ClusterInfo(true, ssCluster);
        db.pushTrans();
        db.updateSystemInfo(si);
        db.popTrans();
    }

    /**
     * Returns the current SystemInfo.
     */
    public SystemInfo getSystemInfo() {
        return si;
    }

    public SystemData getSystemData() {
        return new SystemData(si);
    }

    /**
     * Updates the SystemInfo in the DB and notifies the other members of the cluster.
     */
    public void updateSystem(SystemInfo siNew) {
        // This writes locally first and then tells the other members, so they are notified only
        // after this server has stored the change.
        updateSystemInfo(siNew);
        s.getClusterMan().notifyUpdateSystem();
    }

    /**
     * Map any custom personas to generic personas
     */
    private void updatePersonaMapping(SystemInfo siOld, SystemInfo siNew) {
        // Map SystemInfo.oi and uiDefault.o
        String sMappedPersona = s.getLocaleMan().getMappedPersona(siNew.oi.sGeniePersona);
        // A null mapping means the persona is kept as it was set.
        if (sMappedPersona != null) {
            siNew.oi.sGeniePersona = sMappedPersona;
        }
        sMappedPersona = s.getLocaleMan().getMappedPersona(siNew.uiDefault.o.sGeniePersona);
        if (sMappedPersona != null) {
            siNew.uiDefault.o.sGeniePersona = sMappedPersona;
        }
    }

    private void updateSystemInfo(SystemInfo siNew) {
        // Kept so that host names can be compared, and the old value handed to UserMan, after si
        // is replaced.
        SystemInfo siOld = si;

        db.pushTrans();

        // Set timestamps into those elements of the record that have been set.
        siNew.updateTimeStamps();

        // Personas are mapped before siNew is stored, so only mapped names reach the DB.
        updatePersonaMapping(si, siNew);

        si = siNew;
        // Any saved update ends the virgin state.
        bVirgin = false;
        db.updateSystemInfo(si);

        // Before the server is ready, only the DB is written. The managers are not started or told
        // here.
        if (s.isReady()) {
            s.getSweeper().start();
            s.getMailMan().start();
            s.getBackupScheduler().updateSystemInfo();
            s.getUserMan().updateSystemInfo(siNew, siOld);
            s.getAutoLogoutMan().start();
        }

        // If the enabled host names changed, let the host-dependent managers
        // pick up the new cluster information.
        if (!siOld.ci.getEnabledHostNames().isEqual(siNew.ci.getEnabledHostNames())) {
            s.getSiteMan().updateClusterInfo();
            s.getPhoneClientMan().updateClusterInfo();
        }
        db.popTrans();
    }

}
