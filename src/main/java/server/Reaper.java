package server;

import com.syvario.logging.LoggingUtils;

import java.util.Enumeration;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
* The Reaper does periodic cleanup to free up resources.
*/
public class Reaper extends Thread {

    private static final Logger log = LoggerFactory.getLogger(Reaper.class);

    private static final int cReapIntervalMillis = 20000;
    private Server s;

    private Hashtable htUsers;
    private UserSet usReap;
    private int cActive;
    private boolean bReapAll;

    public Reaper(Server s) {
        super("Reaper");
        this.s = s;
        htUsers = new Hashtable();
        usReap = new UserSet();

        bReapAll = false;
    }

    /**
     * No thread is started. Reaping runs from events on the server's queue, the first one 20 s
     * from now.
     */
    public void start() {
        s.post(cReapIntervalMillis, new ReapEvent());
    }

    /**
    * Add as active user and reference to the state management object associated with that user
    */
    public void addActive(User u) {
        addActive();
        // The table is keyed by the user itself, so adding a user twice counts twice but keeps one
        // entry.
        htUsers.put(u, u);
    }

    /**
    * Remove an active user and reference to the state management object associated with that user
    */
    public void removeActive(User u) {
        htUsers.remove(u);
        removeActive();
    }

    /**
    * Add an active item
    */
    public void addActive() {
        cActive++;
    }

    /**
    * Remove an active item and, once no items are active,
    * inform the managers that everything is inactive.
    */
    public void removeActive() {
        // Only the step down to exactly zero notifies the managers.
        if (--cActive == 0) { // All who were active are now inactive
            s.getUserMan().handleAllInactive();
            s.getGroupMan().handleAllInactive();
            s.getLocationMan().handleAllInactive();
            s.getDeviceMan().handleAllInactive();
            s.getSiteMan().handleAllInactive();
        }
    }

    /**
    * @return The number of active items
    */
    public int getCountActive() {
        return cActive;
    }

    /**
    * Reap any connections not currently connected and signal them to
    * time out.
    */
    public void reap() {
        reap(false);
    }

    public void reapAll() {
        // The flag stays set; nothing here clears it.
        bReapAll = true;
        reap(true);
    }

    public boolean isReapAll() {
        return bReapAll;
    }

    private void reap(boolean bAll) {
        // Candidates are gathered before any is signalled, so the table is not being walked while
        // linkFailed runs.
        usReap.empty();
        Enumeration e = htUsers.elements();
        while (e.hasMoreElements()) {
            User u = (User) e.nextElement();
            if (bAll || !u.isConnected()) {
                usReap.add(u);
            }
        }
        for (int i = 0; i < usReap.size(); i++) {
            log.info(LoggingUtils.makeLogLineFirstElementFormat(usReap.elementAt(i), "Reaping"));
            User u = usReap.elementAt(i);
            // Users in SRT state are logged but not signalled.
            if (!u.getState().isSRT())
                u.getSignalMan().linkFailed();
        }
    }

    /**
    * An event we periodically send ourselves which causes us to
    * reap unused connections automatically.
    */
    private class ReapEvent extends Q.Event {

        public void log() {
        }

        public void dispatch() {
            // The event is re-posted before reaping, so a failing reap does not stop the schedule.
            s.post(cReapIntervalMillis, this);
            reap();
        }

        public String toString() {
            return "ReapEvent: " + usReap;
        }
    }
}
