/*
 * Persists server state (system info, users, groups, voice and text messages, reminders, refs,
 * locations, devices, sites, enrollments and department call info) through abstract storage
 * primitives that a concrete subclass supplies. Reads run at once on the caller's thread: they
 * call a query primitive and, for blob-backed kinds, decode each stored byte array into a model
 * object. Writes never touch storage directly. Each mutator wraps its arguments in a small
 * DBUpdate subclass and posts it to the private DBUpdateQ, and that event's dispatch later calls
 * the matching insert, delete or update primitive. pushTrans and popTrans bracket groups of writes
 * so one Commit event is posted when the outermost bracket closes, and flush blocks until
 * everything posted before it has been dispatched. A self-rescheduling Heartbeat periodically
 * repeats a system-info read.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Subclass constructors run after this one, so the update queue and its logging thread are already
 * started before any subclass field is initialised.
 */
public abstract class DB {
    private static final Logger log = LoggerFactory.getLogger(DB.class);
    
    /**
     * Supplies the configuration and heartbeat scheduling, and is handed to every User, Group,
     * Location, Device and Site built by the read methods.
     */
    protected Server s;
    /**
     * Per-instance queue of pending writes; created and started in the constructor and fed only
     * through DBUpdateQ.post.
     */
    private DBUpdateQ q;
    /**
     * Raised by pushTrans and lowered by popTrans; a Commit is considered only when a pop brings
     * it to exactly zero.
     */
    private int cStack; // Transaction nesting depth
    /**
     * Counts events posted since the last Commit, including Flushed and Empty markers; incremented
     * inside DBUpdateQ.post and reset by commitTrans.
     */
    private int cToCommit;
    
    /**
     * Static, so all DB instances share it and the value read by the most recently constructed
     * instance wins; Heartbeat uses it as both the first delay and every later one.
     */
    private static long msHeartRate;
    /**
     * 10*60*60*1000 = 36,000,000 ms.
     */
    private static final long msDefaultHeartRate = 10*60*60*1000; // 10 hours
    /**
     * Static like msHeartRate; DBUpdateQ.post compares the queue size with it only while a restore
     * is running.
     */
    private static int cMaxDBUpdateQThreshold;
    private static final int cDefaultMaxDBUpdateQThreshold = 10000;

    /**
     * Reads both tunables from the server config, passing the defaults, then starts the queue,
     * which also launches the stats logging thread; heartbeats begin only when start() is called.
     */
    public DB(Server s) {
        this.s = s;
        this.q = new DBUpdateQ();
        msHeartRate = s.getConfig().getDbHeartRate(msDefaultHeartRate);
        cMaxDBUpdateQThreshold = s.getConfig().getMaxDBUpdateQThreshold(cDefaultMaxDBUpdateQThreshold);
        q.start();
    }
    
    /**
     * When the config asks for an empty database, queues the delete-all event and then flushes, so
     * this returns only after deleteAllSyvario and every write queued ahead of it have been
     * dispatched.
     */
    protected void checkEmptyDB() {
        ServerConfig sc = s.getConfig();
        if (sc.isEmptyDB()) {
            log.info("Emptying database...");
            empty();
            flush();
        }
    }
    
    /**
     * Schedules the first heartbeat msHeartRate milliseconds out; Heartbeat re-posts itself, so
     * one call keeps the chain going.
     */
    public void start() {
        s.post(msHeartRate, new Heartbeat());
    }
    
    /**
     * Each pushTrans must be matched by a popTrans; writes posted in between keep adding to
     * cToCommit.
     */
    public void pushTrans() {
        cStack++;
    }

    /**
     * Example: push, push, three writes, pop (depth 1, nothing happens), pop (depth 0) posts a
     * single Commit behind the three writes.
     */
    public void popTrans() {
        if (--cStack == 0) {
            commitTrans();
        }
    }

    /**
     * Holding this object's monitor from the post until wait() means the synchronized
     * notifyQueueEmpty cannot run its notify before this thread is waiting. The Flushed marker
     * goes in behind every update already queued, so the wakeup relies on the queue dispatching
     * events in posting order.
     */
    public synchronized void flush() {
        try {
            log("Flushing DB queue");
            // Marker event whose only job is to wake the thread blocked in flush.
            class Flushed extends DBUpdate {
                public void dispatch() { notifyQueueEmpty(); }
            }
            q.post(new Flushed());
            // wait() releases the monitor, letting notifyQueueEmpty acquire it when Flushed is
            // dispatched.
            wait();
            log("DB queue empty");
        }
        catch (Exception e) {
            // Covers the InterruptedException that wait() can throw as well as anything else.
            Debug.fail(e);
        }
    }

    /**
     * Called from Flushed.dispatch; synchronized because notify() requires holding the monitor
     * that flush gave up inside wait().
     */
    private synchronized void notifyQueueEmpty() {
        notify();
    }
      
    /**
     * Only popTrans calls this. Posting the Commit itself raises cToCommit to one inside
     * DBUpdateQ.post, so resetting to zero afterwards, not before, keeps the Commit event from
     * counting as pending work.
     */
    private void commitTrans() {
        if (cToCommit > 0) {
            class Commit extends DBUpdate {
                public void dispatch() { commit(); }
            }
            q.post(new Commit());
            cToCommit = 0;
        }
    }

    /**
     * Queued like any other write; checkEmptyDB follows it with flush when it needs the delete
     * finished.
     */
    public void empty() {
        class Empty extends DBUpdate {
            public void dispatch() { deleteAllSyvario(); }             
        }
        q.post(new Empty());
    }

    /**
     * True when querySystemInfo returns null; an updateSystemInfo still waiting in the queue has
     * not reached the storage primitives yet.
     */
    public boolean isVirgin() {
        return querySystemInfo() == null;
    }
    
    public int getVersion() {
        // Read synchronously; nothing in this class calls insertVersion.
        return queryVersion();
    }

    /**
     * Returns null both when nothing is stored and when decoding fails (after Debug.fail), so
     * callers cannot tell the two apart.
     */
    public SystemInfo getSystemInfo() {
        byte[] bySystemInfo = querySystemInfo();
        if (bySystemInfo == null) {
            return null;
        }
        ByteArrayInputStream bis = new ByteArrayInputStream(bySystemInfo);
        ProtocolDataInputStream dis = new ProtocolDataInputStream(bis);
        try {
            return SystemInfo.read(dis);
        }
        catch (Exception e) {
            Debug.fail(e);
            return null;
        }
    }
    
    /**
     * Serialization happens at dispatch time, from the object returned by si.copy() rather than
     * from the caller's si.
     */
    public void updateSystemInfo(SystemInfo si) {
        class UpdateSystemInfo extends DBUpdate {
            private SystemInfo si;
            public UpdateSystemInfo(SystemInfo si) { this.si = si; }
            public void dispatch() {
                // 1000 is only the initial buffer capacity; ByteArrayOutputStream grows as needed.
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                ProtocolDataOutputStream dos = new ProtocolDataOutputStream(bos);
                // On an IOException Debug.fail is called without the exception and execution
                // continues, storing whatever bytes were written so far.
                try { si.write(dos); } catch (IOException e) { Debug.fail(); }
                // Resolves to the abstract byte[] overload, not the enclosing
                // updateSystemInfo(SystemInfo), because the argument is a byte array.
                updateSystemInfo(bos.toByteArray());
            }
        }
        q.post(new UpdateSystemInfo(si.copy()));
    }

    /**
     * Each NamePair carries a user name and the blob written by AddUser. The try wraps the whole
     * loop, so an IOException ends it and the returned set holds only users decoded before the
     * failure.
     */
    public UserSet getUsers() {
        NamePair.Set nps = queryUserInfo();
        int c = nps.size();
        UserSet us = new UserSet();
        try {
            for (int i = 0; i < c; i++) {
                NamePair np = nps.elementAt(i);
                ByteArrayInputStream bis = new ByteArrayInputStream(np.bya);
                ProtocolDataInputStream dis = new ProtocolDataInputStream(bis);
                // Must use the same ProtocolDataInputStream format that AddUser.dispatch writes
                // with ProtocolDataOutputStream.
                us.addMulti(new User(s, np.sName, UserInfo.read(dis)));
            }
        }
        catch (IOException e) {
            Debug.fail(e);
        }
        return us;
    }
    
    public void addUser(String sUserName, UserInfo ui) {
        class AddUser extends DBUpdate {
            private String sUserName;
            private UserInfo ui;
            public AddUser(String sUserName, UserInfo ui) {
                this.sUserName = sUserName;
                this.ui = ui;
            }
            public void dispatch() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                ProtocolDataOutputStream dos = new ProtocolDataOutputStream(bos);
                try { ui.write(dos); }
                catch (IOException e) { Debug.fail(e); }
                // Selected profile fields (site, last and first name, ma as a string, login, desk
                // phone, owner) are passed separately beside the full blob, so the storage layer
                // receives them without decoding it.
                insertUserInfo(sUserName, ui.p.sSite, ui.p.sLast, ui.p.sFirst, ui.ma.toString(), ui.p.sLogin, ui.p.sDeskPhone, ui.p.sOwner, bos.toByteArray());   
            }
        }
        q.post(new AddUser(sUserName, ui.copy()));
    }

    public void removeUser(String sUserName) {
        class RemoveUser extends DBUpdate {
            private String sUserName;
            public RemoveUser(String sUserName) { this.sUserName = sUserName; }
            public void dispatch() {
                deleteUserInfo(sUserName);
            }
        }
        q.post(new RemoveUser(sUserName));
    }
    
    /**
     * Two separate queued events, delete then insert, dispatched in that order; wrap the call in
     * pushTrans/popTrans to have one Commit posted after both.
     */
    public void updateUser(String sUserName, UserInfo ui) {
        removeUser(sUserName);
        addUser(sUserName, ui);
    }

    /**
     * Passes straight to queryVMessages on the caller's thread, so queued but undispatched message
     * writes are not reflected.
     */
    public VMessageSet getVMessages(String sUserName) {
        return queryVMessages(sUserName);
    }

    public void addVMessage(VMessage m) {
        class AddVMessage extends DBUpdate {
            private VMessage m;
            public AddVMessage(VMessage m) { this.m = m; }
            public void dispatch() {
                // The insert includes the reminder value; UpdateVMessage passes none, so an update
                // through this class cannot change it.
                insertVMessage(m.getTimeStamp(), m.getType(), m.getStatus(), m.getFrom(), m.getTo(), m.getPriority(), m.getReminder());
            }
        }
        q.post(new AddVMessage(m.copy()));
    }

    public void removeVMessage(VMessage m) {
        class RemoveVMessage extends DBUpdate {
            private long iTimeStamp;
            private String sTo;
            public RemoveVMessage(long iTimeStamp, String sTo) { this.iTimeStamp = iTimeStamp; this.sTo = sTo; }
            public void dispatch() {
                deleteVMessage(iTimeStamp, sTo);
            }
        }
        // Only the timestamp and recipient are captured, read when this method runs; they are the
        // only key passed to deleteVMessage.
        q.post(new RemoveVMessage(m.iTimeStamp, m.sTo));
    }
    
    /**
     * Bulk removal: the timestamp and exclusion mask are queued unchanged and interpreted by
     * deleteVMessages.
     */
    public void removeVMessages(long iTimeStamp, int iExcludeStatusMask) {
        class DeleteVMessages extends DBUpdate {
            private long iTimeStamp;
            private int iExcludeStatusMask;
            public DeleteVMessages(long iTimeStamp, int iExcludeStatusMask) {
                this.iTimeStamp = iTimeStamp;
                this.iExcludeStatusMask = iExcludeStatusMask;
            }
            public void dispatch() {
                deleteVMessages(iTimeStamp, iExcludeStatusMask);
            }
        }
        q.post(new DeleteVMessages(iTimeStamp, iExcludeStatusMask));    
    }
    
    public void updateVMessage(VMessage m) {
        class UpdateVMessage extends DBUpdate {
            private VMessage m;
            public UpdateVMessage(VMessage m) { this.m = m; }
            public void dispatch() {
                // The six-argument call resolves to the abstract overload, not to the enclosing
                // updateVMessage(VMessage); priority is included but the reminder is not.
                updateVMessage(m.getTimeStamp(), m.getType(), m.getStatus(), m.getFrom(), m.getTo(), m.getPriority());
            }
        }
        q.post(new UpdateVMessage(m.copy()));        
    }

    public TMessageSet getTMessages(String sUserName) {
        return queryTMessages(sUserName);
    }

    /**
     * Unlike the voice-message path, the whole copied TMessage is handed to insertTMessage rather
     * than unpacked into fields.
     */
    public void addTMessage(TMessage m) {
        class AddTMessage extends DBUpdate {
            private TMessage m;
            public AddTMessage(TMessage m) { this.m = m; }
            public void dispatch() {
                insertTMessage(m);           
            }
        }
        q.post(new AddTMessage(m.copy()));
    }

    /**
     * updateTextMessage also receives the whole copied object, so which fields change is decided
     * by the subclass.
     */
    public void updateTMessage(TMessage m) {
        class UpdateTMessage extends DBUpdate {
            private TMessage m;
            public UpdateTMessage(TMessage m) { this.m = m; }
            public void dispatch() {
                updateTextMessage(m);           
            }
        }
        q.post(new UpdateTMessage(m.copy()));
    }

    public void removeTMessage(TMessage m) {
        class RemoveTMessage extends DBUpdate {
            private long iTimeStamp;
            private String sTo;
            public RemoveTMessage(long iTimeStamp, String sTo) {
                this.iTimeStamp = iTimeStamp;
                this.sTo = sTo;
            }
            public void dispatch() {
                deleteTMessage(iTimeStamp, sTo);
            }
        }
        // Keyed by timestamp and recipient, the same pair used for voice messages.
        q.post(new RemoveTMessage(m.iTimeStamp, m.sTo));
    }
    
    public void removeTMessages(long iTimeStamp, int iExcludeStatusMask) {
        class RemoveTMessages extends DBUpdate {
            private long iTimeStamp;
            private int iExcludeStatusMask;
            public RemoveTMessages(long iTimeStamp, int iExcludeStatusMask) {
                this.iTimeStamp = iTimeStamp;
                this.iExcludeStatusMask = iExcludeStatusMask;
            }
            public void dispatch() {
                deleteTMessages(iTimeStamp, iExcludeStatusMask);
            }
        }
        q.post(new RemoveTMessages(iTimeStamp, iExcludeStatusMask));
    }
    
    /**
     * Looks reminders up by recipient user name; getVRemindersFromUser looks them up by sender.
     */
    public VReminderSet getVRemindersForUser(String sUserName) {
        return queryVRemindersFor(sUserName);
    }

    public VReminderSet getVRemindersFromUser(String sFrom) {
        return queryVRemindersFrom(sFrom);
    }
    
    public void addVReminder(VReminder m) {
        class AddVReminder extends DBUpdate {
            private VReminder m;
            public AddVReminder(VReminder m) { this.m = m; }
            public void dispatch() {
                // Nine values are stored, including the schedule: start time, end time, interval
                // and last sent time.
                insertVReminder(m.getTimeStamp(), m.getStatus(), m.getFrom(), m.getTo(), m.getPriority(), m.getStartTime(), m.getEndTime(), m.getInterval(), m.getLastSentTime());
            }
        }
        q.post(new AddVReminder(m.copy()));
    }

    public void removeVReminder(VReminder m) {
        class RemoveVReminder extends DBUpdate {
            private long iTimeStamp;
            private String sTo;
            public RemoveVReminder(long iTimeStamp, String sTo) { this.iTimeStamp = iTimeStamp; this.sTo = sTo; }
            public void dispatch() {
                deleteVReminder(iTimeStamp, sTo);
            }
        }
        q.post(new RemoveVReminder(m.iTimeStamp, m.sTo));
    }

    /**
     * Takes only a timestamp; unlike the bulk message removals there is no status mask.
     */
    public void removeVReminders(long iTimeStamp) {
        class RemoveVReminders extends DBUpdate {
            private long iTimeStamp;
            public RemoveVReminders(long iTimeStamp) { this.iTimeStamp = iTimeStamp; }
            public void dispatch() {
                deleteVReminders(iTimeStamp);
            }
        }
        q.post(new RemoveVReminders(iTimeStamp));
    }

    public void updateVReminder(VReminder m) {
        class UpdateVReminder extends DBUpdate {
            private VReminder m;
            public UpdateVReminder(VReminder m) { this.m = m; }
            public void dispatch() {
                // Resolves to the abstract five-argument overload; only status, from, to and last
                // sent time travel with the timestamp, so priority and the schedule cannot be
                // changed here.
                updateVReminder(m.getTimeStamp(), m.getStatus(), m.getFrom(), m.getTo(), m.getLastSentTime());            }
        }
        q.post(new UpdateVReminder(m.copy()));
    }
    
    /**
     * The group blob holds GroupInfo without members and members come from a second query per
     * group, so N groups cost 1 + N queries. An IOException ends the loop early, as in getUsers.
     */
    public GroupSet getGroups() {
        NamePair.Set nps = queryGroupInfo();
        int c = nps.size();
        GroupSet gs = new GroupSet();
        try {
            for (int i = 0; i < c; i++) {
                NamePair np = nps.elementAt(i);
                ByteArrayInputStream bis = new ByteArrayInputStream(np.bya);
                ProtocolDataInputStream dis = new ProtocolDataInputStream(bis);
                GroupInfo gi = GroupInfo.readWithoutMembers(dis);
                // Replaces whatever readWithoutMembers left in msMembers with the stored member
                // rows.
                gi.msMembers = queryGroupMembers(np.sName);
                gs.addMulti(new Group(s, np.sName, gi));
            }
        }
        catch (IOException e) {
            Debug.fail(e);
        }
        return gs;
    }

    /**
     * Info and members are two separate events, info first.
     */
    public void addGroup(String sGroupName, GroupInfo gi) {
        addGroupInfo(sGroupName, gi);
        addMembers(sGroupName, gi);
    }
    
    /**
     * Members are removed before the info, the reverse of addGroup.
     */
    public void removeGroup(String sGroupName) {
        removeMembers(sGroupName);
        removeGroupInfo(sGroupName);
    }
    
    /**
     * Posts four events in order, so the old members and info are deleted before the new info and
     * members are inserted.
     */
    public void updateGroup(String sGroupName, GroupInfo gi) {
        removeMembers(sGroupName);
        removeGroupInfo(sGroupName);
        addGroupInfo(sGroupName, gi);
        addMembers(sGroupName, gi);
    }

    /**
     * Private, reached only through addGroup, updateGroup and updateGroupInfo; writeWithoutMembers
     * pairs with readWithoutMembers in getGroups.
     */
    private void addGroupInfo(String sGroupName, GroupInfo gi) {
        class AddGroupInfo extends DBUpdate {
            private String sGroupName;
            private GroupInfo gi;
            public AddGroupInfo(String sGroupName, GroupInfo gi) {
                this.sGroupName = sGroupName;
                this.gi = gi;
            }
            public void dispatch() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                ProtocolDataOutputStream dos = new ProtocolDataOutputStream(bos);
                try { gi.writeWithoutMembers(dos); }
                catch (IOException e) { Debug.fail(e); }
                // Site, extension name, phone, owner and group type go beside the blob, as AddUser
                // does for users.
                insertGroupInfo(sGroupName, gi.p.sSite, gi.p.sExtName, gi.p.sPhone, gi.p.sOwner, bos.toByteArray(), gi.p.iGroupType);
            }
        }
        q.post(new AddGroupInfo(sGroupName, gi.copy()));
    }

    public void removeGroupInfo(String sGroupName) {
        class RemoveGroupInfo extends DBUpdate {
            private String sGroupName;
            public RemoveGroupInfo(String sGroupName) { this.sGroupName = sGroupName; };
            public void dispatch() {
                deleteGroupInfo(sGroupName);
            }
        }
        q.post(new RemoveGroupInfo(sGroupName));
    }

    /**
     * Replaces the info row only; member rows are left untouched.
     */
    public void updateGroupInfo(String sGroupName, GroupInfo gi) {
        removeGroupInfo(sGroupName);
        addGroupInfo(sGroupName, gi);
    }
    
    public void addMember(String sGroupName, String sName) {
        class AddMember extends DBUpdate {
            private String sGroupName;
            private String sName;
            public AddMember(String sGroupName, String sName) { this.sGroupName = sGroupName; this.sName = sName; }
            public void dispatch() {
                // A single added member always gets timestamp 0L, whereas addMembers keeps each
                // member's own timestamp.
                insertGroupMember(sGroupName, sName, 0L);
            }
        };
        q.post(new AddMember(sGroupName, sName));
    }
      
    /**
     * One event inserts every member in a loop; an empty member set still posts an event that
     * inserts nothing and still counts toward cToCommit.
     */
    public void addMembers(String sGroupName, GroupInfo gi) {
        class AddMembers extends DBUpdate {
            private String sGroupName;
            private GroupInfo.MemberSet ms;
            public AddMembers(String sGroupName, GroupInfo.MemberSet ms) { this.sGroupName = sGroupName; this.ms = ms; }
            public void dispatch() {
                for (int i = 0; i < ms.size(); i++) {
                    GroupInfo.Member m = ms.elementAt(i);
                    insertGroupMember(sGroupName, m.sName, m.iTimeStamp);
                }
            }
        };
        q.post(new AddMembers(sGroupName, gi.msMembers.copy()));
    }

    public void removeMember(String sGroupName, String sName) {
        class RemoveMember extends DBUpdate {
            private String sGroupName;
            private String sName;
            public RemoveMember(String sGroupName, String sName) { this.sGroupName = sGroupName; this.sName = sName; }
            public void dispatch() {
                deleteGroupMember(sGroupName, sName);
            }
        }
        q.post(new RemoveMember(sGroupName, sName));
    }
    
    public void removeMembers(String sGroupName) {
        class RemoveMembers extends DBUpdate {
            private String sGroupName;
            public RemoveMembers(String sGroupName) { this.sGroupName = sGroupName; }
            public void dispatch() {
                deleteGroupMembers(sGroupName);
            }
        }
        q.post(new RemoveMembers(sGroupName));
    }

    /**
     * Changes one member's timestamp in place through updateTimeStamp instead of deleting and
     * reinserting the member.
     */
    public void setTimeStamp(String sGroupName, String sMemberName, long iTimeStamp) {
        class UpdateTimeStamp extends DBUpdate {
            private String sGroupName;
            private String sMemberName;
            private long iTimeStamp;
            public UpdateTimeStamp(String sGroupName, String sMemberName, long iTimeStamp) { 
                this.sGroupName = sGroupName; 
                this.sMemberName = sMemberName; 
                this.iTimeStamp = iTimeStamp;
            }
            public void dispatch() {
                updateTimeStamp(sGroupName, sMemberName, iTimeStamp);
            }
        };
        q.post(new UpdateTimeStamp(sGroupName, sMemberName, iTimeStamp));
    }

    public RefSet getRefs() {
        return queryRefs();   
    }
    
    public void addRef(Ref r) {
        class AddRef extends DBUpdate {
            private Ref r;
            public AddRef(Ref r) { this.r = r; }
            public void dispatch() {
                insertRef(r.getName(), r.getRef(), r.getType());
            }
        }
        // The Ref is queued as given without copy(), so its name, ref and type are read when the
        // event is dispatched.
        q.post(new AddRef(r));
    }

    public void removeRef(Ref r) {
        class RemoveRef extends DBUpdate {
            private Ref r;
            public RemoveRef(Ref r) { this.r = r; }
            public void dispatch() {
                // Deletion passes all three values, name, ref and type, to deleteRef.
                deleteRef(r.getName(), r.getRef(), r.getType());
            }
        }
        q.post(new RemoveRef(r));
    }
    
    /**
     * Locations use plain DataInputStream, unlike users, groups and sites, and must match the
     * DataOutputStream used in AddLocation. An IOException ends the loop early.
     */
    public LocationSet getLocations() {
        NamePair.Set nps = queryLocationInfo();
        int c = nps.size();
        LocationSet ls = new LocationSet();
        try {
            for (int i = 0; i < c; i++) {
                NamePair np = nps.elementAt(i);
                ByteArrayInputStream bis = new ByteArrayInputStream(np.bya);
                DataInputStream dis = new DataInputStream(bis);
                LocationInfo li = LocationInfo.read(dis);
                ls.addMulti(new Location(s, np.sName, li));
            }
        }
        catch (IOException e) {
            Debug.fail(e);
        }
        return ls;
    }

    public void addLocation(String sLocationName, LocationInfo li) {
        class AddLocation extends DBUpdate {
            private String sLocationName;
            private LocationInfo li;
            public AddLocation(String sLocationName, LocationInfo li) {
                this.sLocationName = sLocationName;
                this.li = li;
            }
            public void dispatch() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                DataOutputStream dos = new DataOutputStream(bos);
                try { li.write(dos); }
                catch (IOException e) { Debug.fail(e); }
                // The site is passed beside the blob; the location name is the key.
                insertLocationInfo(sLocationName, li.p.sSite, bos.toByteArray());
            }
        }
        q.post(new AddLocation(sLocationName, li.copy()));
    }

    public void removeLocation(String sLocationName) {
        class RemoveLocation extends DBUpdate {
            private String sLocationName;
            public RemoveLocation(String sLocationName) { this.sLocationName = sLocationName; };
            public void dispatch() {
                deleteLocationInfo(sLocationName);
            }
        }
        q.post(new RemoveLocation(sLocationName));
    }

    /**
     * Delete then insert, as two queued events.
     */
    public void updateLocation(String sLocationName, LocationInfo li) {
        removeLocation(sLocationName);
        addLocation(sLocationName, li);
    }
    
    /**
     * Same plain DataInputStream format as locations, matching AddDevice; an IOException ends the
     * loop early.
     */
    public DeviceSet getDevices() {
        NamePair.Set nps = queryDeviceInfo();
        int c = nps.size();
        DeviceSet ds = new DeviceSet();
        try {
            for (int i = 0; i < c; i++) {
                NamePair np = nps.elementAt(i);
                ByteArrayInputStream bis = new ByteArrayInputStream(np.bya);
                DataInputStream dis = new DataInputStream(bis);
                DeviceInfo di = DeviceInfo.read(dis);
                ds.addMulti(new Device(s, np.sName, di));
            }
        }
        catch (IOException e) {
            Debug.fail(e);
        }
        return ds;
    }

    public void addDevice(String sDeviceName, DeviceInfo di) {
        class AddDevice extends DBUpdate {
            private String sDeviceName;
            private DeviceInfo di;
            public AddDevice(String sDeviceName, DeviceInfo di) {
                this.sDeviceName = sDeviceName;
                this.di = di;
            }
            public void dispatch() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                DataOutputStream dos = new DataOutputStream(bos);
                try { di.write(dos); }
                catch (IOException e) { Debug.fail(e); }
                // Only the name and the blob are passed; no device fields travel beside it.
                insertDeviceInfo(sDeviceName, bos.toByteArray());
            }
        }
        q.post(new AddDevice(sDeviceName, di.copy()));
    }

    public void removeDevice(String sDeviceName) {
        class RemoveDevice extends DBUpdate {
            private String sDeviceName;
            public RemoveDevice(String sDeviceName) { this.sDeviceName = sDeviceName; };
            public void dispatch() {
                deleteDeviceInfo(sDeviceName);
            }
        }
        q.post(new RemoveDevice(sDeviceName));
    }

    public void updateDevice(String sDeviceName, DeviceInfo di) {
        removeDevice(sDeviceName);
        addDevice(sDeviceName, di);
    }
    
    /**
     * Queues a rename of one status value to another across devices, carried out by
     * updateDeviceStatus.
     */
    public void renameDeviceStatus(String sOldStatus, String sNewStatus) {
        class RenameDeviceStatus extends DBUpdate {
            private String sOldStatus;
            private String sNewStatus;
            public RenameDeviceStatus(String sOldStatus, String sNewStatus) {
                this.sOldStatus = sOldStatus;
                this.sNewStatus = sNewStatus;
            }
            public void dispatch() {
                updateDeviceStatus(sOldStatus, sNewStatus);
            }
        }
        q.post(new RenameDeviceStatus(sOldStatus, sNewStatus));
    }

    /**
     * Sites use ProtocolDataInputStream, matching AddSite; an IOException ends the loop early.
     */
    public SiteSet getSites() {
        NamePair.Set nps = querySiteInfo();
        int c = nps.size();
        SiteSet ss = new SiteSet();
        try {
            for (int i = 0; i < c; i++) {
                NamePair np = nps.elementAt(i);
                ByteArrayInputStream bis = new ByteArrayInputStream(np.bya);
                ProtocolDataInputStream dis = new ProtocolDataInputStream(bis);
                SiteInfo si = SiteInfo.read(dis);
                ss.addMulti(new Site(s, np.sName, si));
            }
        }
        catch (IOException e) {
            Debug.fail(e);
        }
        return ss;
    }

    public void addSite(String sSiteName, SiteInfo si) {
        class AddSite extends DBUpdate {
            private String sSiteName;
            private SiteInfo si;
            public AddSite(String sSiteName, SiteInfo si) {
                this.sSiteName = sSiteName;
                this.si = si;
            }
            public void dispatch() {
                ByteArrayOutputStream bos = new ByteArrayOutputStream(1000);
                ProtocolDataOutputStream dos = new ProtocolDataOutputStream(bos);
                try { si.write(dos); }
                catch (IOException e) { Debug.fail(e); }
                insertSiteInfo(sSiteName, bos.toByteArray());
            }
        }
        q.post(new AddSite(sSiteName, si.copy()));
    }

    public void removeSite(String sSiteName) {
        class RemoveSite extends DBUpdate {
            private String sSiteName;
            public RemoveSite(String sSiteName) { this.sSiteName = sSiteName; };
            public void dispatch() {
                deleteSiteInfo(sSiteName);
            }
        }
        q.post(new RemoveSite(sSiteName));
    }

    public void updateSite(String sSiteName, SiteInfo si) {
        removeSite(sSiteName);
        addSite(sSiteName, si);
    }

    public EnrollmentSet getEnrollments() {
        return queryEnrollments();   
    }
    
    /**
     * The Enrollment is queued as given without copy(), so its fields are read at dispatch time.
     */
    public void addEnrollment(Enrollment e) {
        class AddEnrollment extends DBUpdate {
            private Enrollment e;
            public AddEnrollment(Enrollment e) { this.e = e; }
            public void dispatch() {
                insertEnrollment(e.sUserName, e.sName, e.sPhraseID);
            }
        }
        q.post(new AddEnrollment(e));
    }

    /**
     * Removal is keyed by user name and phrase id only, although insertion also stores sName.
     */
    public void removeEnrollment(String sUserName, String sPhraseID) {
        class RemoveEnrollment extends DBUpdate {
            private String sUserName, sPhraseID;
            public RemoveEnrollment(String sUserName, String sPhraseID) { this.sUserName = sUserName; this.sPhraseID = sPhraseID; }
            public void dispatch() {
                deleteEnrollment(sUserName, sPhraseID);
            }
        }
        q.post(new RemoveEnrollment(sUserName, sPhraseID));
    }
    
    public DeptCallInfoSet getDeptCallInfoSet(String sDeptName) {
        return queryDeptCallInfoSet(sDeptName);
    }
    
    public void addDeptCallInfo(String sDeptName, DeptCallInfo dci) {
        class AddDeptCallInfo extends DBUpdate {
            private String sDeptName;
            private DeptCallInfo dci;
            public AddDeptCallInfo(String sDeptName, DeptCallInfo dci) { this.sDeptName = sDeptName; this.dci = dci; }
            public void dispatch() {
                insertDeptCallInfo(sDeptName, dci);
            }
        }
        // dci is queued as given, not copied, so its contents are read when insertDeptCallInfo
        // runs.
        q.post(new AddDeptCallInfo(sDeptName, dci));
    }
    
    public void replaceDeptCallInfo(String sDeptName, DeptCallInfo dci) {
        class ReplaceDeptCallInfo extends DBUpdate {
            private String sDeptName;
            private DeptCallInfo dci;
            public ReplaceDeptCallInfo(String sDeptName, DeptCallInfo dci) { this.sDeptName = sDeptName; this.dci = dci; }
            public void dispatch() {
                updateDeptCallInfo(sDeptName, dci);
            }
        }
        q.post(new ReplaceDeptCallInfo(sDeptName, dci));
    }
    
    /**
     * Removes one entry for the department; the overload below takes no DeptCallInfo and is handed
     * to the department-wide deleteDeptCallInfo.
     */
    public void removeDeptCallInfo(String sDeptName, DeptCallInfo dci) {
        class RemoveDeptCallInfo extends DBUpdate {
            private String sDeptName;
            private DeptCallInfo dci;
            public RemoveDeptCallInfo(String sDeptName, DeptCallInfo dci) { this.sDeptName = sDeptName; this.dci = dci; }
            public void dispatch() {
                deleteDeptCallInfo(sDeptName, dci);
            }
        }
        q.post(new RemoveDeptCallInfo(sDeptName, dci));
    }

    public void removeDeptCallInfo(String sDeptName) {
        // This local RemoveDeptCallInfo is scoped to its own method, so it does not clash with the
        // same-named class in the overload above.
        class RemoveDeptCallInfo extends DBUpdate {
            private String sDeptName;
            public RemoveDeptCallInfo(String sDeptName) { this.sDeptName = sDeptName; }
            public void dispatch() {
                deleteDeptCallInfo(sDeptName);
            }
        }
        q.post(new RemoveDeptCallInfo(sDeptName));
    }

    // Public Abstract Fsns

    public abstract void commit();
    /**
     * Query primitives are called on the caller's thread by the public getters; insert, update and
     * delete primitives, and commit, are called from the dispatch methods of queued events.
     */
    public abstract void rollback();
    /**
     * Reached only through the Empty event posted by empty().
     */
    public abstract void deleteAllSyvario();
    public abstract int queryVersion();
    public abstract void insertVersion();
    /**
     * Returning null is what isVirgin and getSystemInfo treat as nothing stored.
     */
    public abstract byte[] querySystemInfo();
    public abstract void updateSystemInfo(byte[] bySystemInfo);
    /**
     * Each NamePair's sName is the user name and bya the serialized UserInfo that getUsers
     * decodes.
     */
    public abstract NamePair.Set queryUserInfo();
    public abstract void insertUserInfo(String sUserName, String sSite, String sLast, String sFirst, String sMa, String sLogin, String sDeskPhone, String sOwner, byte[] bya);
    public abstract void deleteUserInfo(String sUserName);
    public abstract VMessageSet queryVMessages(String sUserName);
    public abstract void insertVMessage(long iTimeStamp, int iType, int iStatus, String sFrom, String sTo, int iPriority, int iReminder);
    public abstract void updateVMessage(long iTimeStamp, int iType, int iStatus, String sFrom, String sTo, int iPriority);
    public abstract void deleteVMessage(long iTimeStamp, String sTo);
    public abstract void deleteVMessages(long iTimeStamp, int iExcludeStatusMask);
    public abstract VReminderSet queryVRemindersFor(String sUserName);
    public abstract VReminderSet queryVRemindersFrom(String sFrom);
    public abstract void insertVReminder(long iTimeStamp, int iStatus, String sFrom, String sTo, int iPriority, long iStartTime, long iEndTime, long iInterval, long iLastSentTime);
    public abstract void updateVReminder(long iTimeStamp, int iStatus, String sFrom, String sTo, long iLastSentTime);
    public abstract void deleteVReminder(long iTimeStamp, String sTo);
    public abstract void deleteVReminders(long iTimeStamp);
    public abstract TMessageSet queryTMessages(String sUserName);
    public abstract void insertTMessage(TMessage m);
    public abstract void deleteTMessage(long iTimeStamp, String sTo);
    public abstract void deleteTMessages(long iTimeStamp, int iExcludeStatusMask);
    public abstract void updateTextMessage(TMessage m);
    public abstract NamePair.Set queryGroupInfo();
    public abstract void insertGroupInfo(String sGroupName, String sSite, String sExtName, String sPhone, String sOwner, byte[] bya, int iGroupType);
    public abstract void deleteGroupInfo(String sGroupName);
    public abstract GroupInfo.MemberSet queryGroupMembers(String sGroupName);
    /**
     * Receives 0L from addMember and each member's own timestamp from addMembers.
     */
    public abstract void insertGroupMember(String sGroupName, String sName, long iTimeStamp);
    public abstract void deleteGroupMember(String sGroupName, String sName);
    public abstract void deleteGroupMembers(String sGroupName);
    public abstract void updateTimeStamp(String sGroupName, String sMemberName, long iTimeStamp);
    public abstract RefSet queryRefs();
    public abstract void insertRef(String sName, String sRef, int iType);
    public abstract void deleteRef(String sName, String sRef, int iType);
    public abstract NamePair.Set queryLocationInfo();
    public abstract void insertLocationInfo(String sLocationName, String sSite, byte[] bya);
    public abstract void deleteLocationInfo(String sLocationName);
    public abstract NamePair.Set queryDeviceInfo();
    public abstract void insertDeviceInfo(String sDeviceName, byte[] bya);
    public abstract void deleteDeviceInfo(String sDeviceName);
    public abstract void updateDeviceStatus(String sOldStatus, String sNewStatus);
    public abstract NamePair.Set querySiteInfo();
    public abstract void insertSiteInfo(String sSiteName, byte[] bya);
    public abstract void deleteSiteInfo(String sSiteName);
    public abstract EnrollmentSet queryEnrollments();
    public abstract void insertEnrollment(String sUserName, String sName, String sPhraseID);
    public abstract void deleteEnrollment(String sUserName, String sPhraseID);
    public abstract DeptCallInfoSet queryDeptCallInfoSet(String sDeptName);
    public abstract void insertDeptCallInfo(String sDeptName, DeptCallInfo dci);
    public abstract void updateDeptCallInfo(String sDeptName, DeptCallInfo dci);
    public abstract void deleteDeptCallInfo(String sDeptName, DeptCallInfo dci);
    public abstract void deleteDeptCallInfo(String sDeptName);
    
    /**
     * Prefixes a fixed tag and logs at info level; the parameter s hides the Server field inside
     * this method.
     */
    protected void log(String s) {
        log.info("MySQL. " + s);
    }
    
    // Private Inner Classes

    private static class DBUpdate extends Q.Event {     
    };

    /**
     * Non-static inner class so post can bump the outer cToCommit and LogThread can call the outer
     * log.
     */
    private class DBUpdateQ extends Q {
        public DBUpdateQ() {
            super("DBUpdateQ");
        }
        public void start() {
            // The logging thread is started before the queue's own start.
            new LogThread().start();                    
            super.start();
        }
        /**
         * Every posted event, markers and Commit included, raises cToCommit, and during a restore
         * the posting thread may be slowed here.
         */
        public void post(DBUpdate u) {
            super.post(u);
            cToCommit++;
            // Throttle producers while restoring if the queue grows too large
            if (RestoreMan.isRestoring() && size() > cMaxDBUpdateQThreshold) {
                // Sleep grows with the natural log of the excess. With threshold 10000 and size
                // 10500, ln(500) is about 6.2, giving 6 ms; with size 10001, ln(1) = 0 is raised
                // to 1 ms.
                long t = (long)Math.max(Math.log(Math.max(size()-cMaxDBUpdateQThreshold, 1)), 1);
                // Sleeps on the posting thread, so producers slow down while the queue drains; an
                // interrupt is ignored.
                try { Thread.sleep(t); } catch (Exception e) {}
            }
        }
        /**
         * Polls every 10,000 ms and logs only when the queue is non-empty; the loop never exits.
         */
        private class LogThread extends Thread {
            public LogThread() {
                super("DB Log");            	
            }
            public void run() {
                while (true) {
                    if (size() > 0) {
                        log("DB Stats. QueueSize=" + size());  
                    }
                    try { Thread.sleep(10000); } catch (Exception e) {}
                }
            }
        }
    }
    
    /**
     * Performs a real read through getSystemInfo and discards the result, then re-posts this same
     * object with msHeartRate so there is one running chain per start() call.
     */
    private class Heartbeat extends Q.Event {
        public void dispatch() {
            log.info("DB Heartbeat");
            getSystemInfo();
            s.post(msHeartRate, this);
        }
    }
    
}
