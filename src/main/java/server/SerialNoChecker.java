/*
 * Scans all users at a fixed interval for clashing serial numbers. start posts a CheckEvent that
 * runs check and then reposts itself. Addresses and ordinary users go into separate tables keyed
 * by serial string, and a clash counts only when two entries in the same table share both serial
 * and site. A serial of 0 is counted as an error too, and any errors trigger an alert mail.
 */
package server;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks for duplicate serial numbers among addresses/users.
 */
public class SerialNoChecker {

    private static final Logger log = LoggerFactory.getLogger(SerialNoChecker.class);

    private Server s;
    private UserMan um;
    private long cCheckIntervalMillis;

    public static final long cDefaultCheckIntervalMillis = 60000;  // once a minute

    public SerialNoChecker( Server s ) {
        this.s = s;
        um = s.getUserMan();
        cCheckIntervalMillis = s.getConfig().getSerialNoCheckInterval();
    }

    public void start() {
        // The first check is posted without a delay; later ones are rescheduled by CheckEvent
        // itself.
        s.post( new CheckEvent() );
    }

    private void check() {
        Hashtable ht = new Hashtable();
        Hashtable htAddresses = new Hashtable();
        int cErrors = 0;

        log.info( "Checking serial nos." );

        for( Enumeration e = um.getUserEnum(); e.hasMoreElements(); ) {
            User u = (User)e.nextElement();
            // Users that are neither addresses nor ordinary are skipped entirely.
            if (u.isAddress() || u.isOrdinary()) {
                int iSerial = u.getSerialNo();
                if (iSerial == 0) {
                    log.warn( "SERIAL NO ERROR #" + (++cErrors) + ": User/Address " + u.getName() + " has serial no. 0" );
                }
                else {
                    String sSerial = iSerial + "";
                    // Separate tables let an address and an ordinary user share a serial without
                    // error.
                    Hashtable htCheck = u.isAddress() ? htAddresses : ht;
                    UserSet us = getFromHash(htCheck,sSerial);
                    // Example: users with serial 42 at sites "A" and "B" are both stored under
                    // "42"; a third with serial 42 at site "A" is logged as clashing with the
                    // first.
                    if (us == null || findUserWithSite(us,u.getSiteName()) == null) addToHash( htCheck, sSerial, u );
                    else {
                        log.warn( "SERIAL NO ERROR #" + (++cErrors) + ": Users/Addresss " + u.getName() + " and " +
                                findUserWithSite(us,u.getSiteName()).getName() + " both have serial no " + sSerial );
                    }
                }
            }
        }
        log.info( "Found " + cErrors + " serial number errors." );
        // No alert is sent when the scan finds no errors.
        if (cErrors > 0) s.getMailMan().sendAlert( "Found " + cErrors + " serial number errors -- see log" );
    }


    private UserSet getFromHash( Hashtable ht, String sKey ) {
        return (UserSet)ht.get( sKey );
    }

    private void addToHash( Hashtable ht, String sKey, User u ) {
        UserSet us = getFromHash(ht,sKey);
        // The first user for a key creates the set; later users with that key are added to it.
        if (us == null) ht.put( sKey, new UserSet(u) );
        else us.addMulti( u );
    }

    /**
     * Returns the first user whose site name matches, or null.
     */
    private User findUserWithSite( UserSet us, String sSite ) {
        for( int i = 0; i < us.size(); i++) {
            User u = us.elementAt(i);
            if (u.getSiteName().equals(sSite)) return u;
        }
        return null;
    }

    private class CheckEvent extends Q.Event
    {
        public void log() {}
        public void dispatch() {
            check();
            // Reposts the same event after check finishes, so the interval runs from the end of
            // one scan to the start of the next.
            s.post( cCheckIntervalMillis, this );
        }
    }
}
