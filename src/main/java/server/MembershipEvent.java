/*
 * Records a change in a group's membership as a notification event holding the group's names, its
 * site's names and two ordered sets of per-member entries, one for removals and one for additions.
 * createMemberGroupEvent turns user-to-order maps into those sets through populateEvents and
 * stamps the current time, while read rebuilds an event through the string-based constructor.
 * After the base-class part, write and read share one field order: code, group name, group ext
 * name, site name, site ext name, timestamp, removed set, added set. Each set is written as a
 * count followed by its entries. removeIndirectEvents strips entries flagged indirect from both
 * sets.
 */
package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.Vector;

/**
 * Membership event
 */
public class MembershipEvent extends NotificationEvent
{

    /**
     * The only event code; it doubles as the index into saNames, so getName for code 0 returns
     * MemberGroupUpdate.
     */
    public static final int siMemberGroupUpdate = 0;

    private static final String MEMBER_GROUP_UPDATE_EVENT_NAME = "MemberGroupUpdate";

    private static final String[] saNames = { MEMBER_GROUP_UPDATE_EVENT_NAME };

    /**
     * Index into saNames; read stores whatever integer arrives, and getName throws
     * ArrayIndexOutOfBoundsException for anything but 0.
     */
    int iCode;

    // original group whose membership changed
    public String sGroupName;

    public String sGroupExtName;

    public String sGroupSiteName;

    public String sGroupSiteExtName;

    // membership that has been removed and added
    public MemberEventSet mesRemoveEvents, mesAddEvents;

    /**
     * Takes the names from g, which must be non-null, and keeps both sets by reference without
     * copying them.
     */
    public MembershipEvent(NotificationEvent.EventType eventType, int iCode, MemberEventSet mesRemoveEvents, MemberEventSet mesAddEvents, Group g, long lTimeStamp)
    {
        super(eventType, lTimeStamp);
        this.iCode = iCode;
        this.sGroupName = g.sName;
        this.sGroupExtName = g.getExtName();
        
        //group site might be null for all group
        if (g.getSite() != null)
        {
            this.sGroupSiteName = g.getSite().getName();
            this.sGroupSiteExtName = g.getSite().getExtName();
        }
        else
        {
            // Empty strings instead of null, because write passes each site name to writeUTF,
            // which throws NullPointerException on null.
            this.sGroupSiteName = "";
            this.sGroupSiteExtName = "";
        }
        
        this.mesRemoveEvents = mesRemoveEvents;
        this.mesAddEvents = mesAddEvents;
    }

    /**
     * Used by read; every value is stored as given, with no checks.
     */
    public MembershipEvent(NotificationEvent.EventType eventType, int iCode, String sGroupName, String sGroupExtName, String sGroupSiteName, 
                           String sGroupSiteExtName, MemberEventSet mesRemoveEvents, MemberEventSet mesAddEvents, long lTimeStamp)
    {
        super(eventType, lTimeStamp);
        this.iCode = iCode;
        this.sGroupName = sGroupName;
        this.sGroupExtName = sGroupExtName;
        this.sGroupSiteName = sGroupSiteName;
        this.sGroupSiteExtName = sGroupSiteExtName;
        this.mesRemoveEvents = mesRemoveEvents;
        this.mesAddEvents = mesAddEvents;
    }

    public int getCode()
    {
        return iCode;
    }

    public String getGroupName()
    {
        return sGroupName;
    }

    public String getGroupExtName()
    {
        return sGroupExtName;
    }

    public String getGroupSiteName()
    {
        return sGroupSiteName;
    }

    public String getGroupSiteExtName()
    {
        return sGroupSiteExtName;
    }

    public MembershipEvent.MemberEventSet getRemoveEvents()
    {
        return mesRemoveEvents;
    }

    public MembershipEvent.MemberEventSet getAddEvents()
    {
        return mesAddEvents;
    }

    public String getName()
    {
        return saNames[iCode];
    }

    /**
     * Only the constant's name() is stored in MemberEvent.sMemberType, so renaming a constant
     * changes the serialized text.
     */
    public enum MemberType
    {
        USER,
        GROUP
    }

    /**
     * create a member group event
     * 
     * @param mRemovedMembers - removed members
     * @param mAddedMembers - added members
     * @param g - Group
     * @param bIndirectEvent - direct or indirect membership event
     * @return MembershipEvent
     */
    public static MembershipEvent createMemberGroupEvent(LinkedHashMap<User, Integer> mRemovedMembers, LinkedHashMap<User, Integer> mAddedMembers,
                                                         Group g, boolean bIndirectEvent)
    {

        // Both sets are created even for null or empty maps, so an event made here always has two
        // non-null sets for write.
        MemberEventSet mesRemoveEvents = new MemberEventSet();
        MemberEventSet mesAddEvents = new MemberEventSet();
        // Removed and added members share the same indirect flag and are all tagged USER.
        MembershipEvent.populateEvents(mRemovedMembers, mesRemoveEvents, bIndirectEvent, MemberType.USER);
        MembershipEvent.populateEvents(mAddedMembers, mesAddEvents, bIndirectEvent, MemberType.USER);

        // The timestamp is the current wall-clock time in milliseconds.
        return (new MembershipEvent(NotificationEvent.EventType.etMembershipEventType, MembershipEvent.siMemberGroupUpdate, mesRemoveEvents, mesAddEvents,
                                    g, Calendar.getInstance().getTimeInMillis()));
    }

    /**
     * remove indirect events
     */
    public void removeIndirectEvents()
    {
        // The null checks cover sets passed in through either constructor.
        if (mesRemoveEvents != null)
            mesRemoveEvents.removeIndirectEvents();
        if (mesAddEvents != null)
            mesAddEvents.removeIndirectEvents();
    }

    @Override
    public void write(DataOutputStream s) throws IOException
    {
        super.write(s);
        s.writeInt(iCode);
        s.writeUTF(sGroupName);
        s.writeUTF(sGroupExtName);
        s.writeUTF(sGroupSiteName);
        s.writeUTF(sGroupSiteExtName);
        // read takes the timestamp from this position, right after the four group strings.
        s.writeLong(lTimestamp);
        mesRemoveEvents.write(s);
        mesAddEvents.write(s);
    }

    public static MembershipEvent read(DataInputStream s, int iSession) throws IOException
    {
        int iEventCode = s.readInt();
        String sGroupName = s.readUTF();
        String sGroupExtName = s.readUTF();
        String sGroupSiteName = s.readUTF();
        String sGroupSiteExtName = s.readUTF();
        long lTimestamp = s.readLong();
        // Sets are rebuilt with addMulti, so entries come back in stream order without the
        // duplicate check.
        MemberEventSet mesRemoveEvents = MembershipEvent.MemberEventSet.read(s);
        MemberEventSet mesAddEvents = MembershipEvent.MemberEventSet.read(s);
        return (new MembershipEvent(NotificationEvent.EventType.etMembershipEventType, iEventCode, sGroupName, sGroupExtName, sGroupSiteName, sGroupSiteExtName,
                                    mesRemoveEvents, mesAddEvents, lTimestamp));
    }

    /**
     * populate the membership event sets
     * 
     * @param mMembers - LinkedHashMap<User, Integer>
     * @param mesEvents - MemberEventSet
     * @param bIndirectEvent - boolean
     * @param mt - MemberType
     */
    private static void populateEvents(LinkedHashMap<User, Integer> mMembers, MemberEventSet mesEvents, boolean bIndirectEvent, MemberType mt)
    {

        // A null or empty map leaves mesEvents unchanged.
        if (mMembers == null || mMembers.isEmpty())
            return;
        MemberEvent m = null;
        // LinkedHashMap iterates in insertion order, so entries keep the caller's order; a null
        // Integer value would throw NullPointerException when unboxed into iOrder.
        for (User u : mMembers.keySet())
        {
            m = new MemberEvent();
            m.sMemberExtName = u.getExtName();
            m.sMemberName = u.sName;
            m.iOrder = mMembers.get(u);
            m.sMemberType = mt.name();
            m.bIndirectEvent = bIndirectEvent;
            // Each MemberEvent here is a new instance and its equality is identity, so add never
            // rejects it.
            mesEvents.add(m);
        }
    }

    /**
     * Ordered list of MemberEvent entries backed by a raw Vector; get casts each element back, and
     * write and read serialize it as an int count followed by the entries.
     */
    public static class MemberEventSet
    {
        protected Vector vMemberEvents;

        public MemberEventSet()
        {
            vMemberEvents = new Vector();
        }

        public MembershipEvent.MemberEvent get(int i)
        {
            return (MembershipEvent.MemberEvent) vMemberEvents.elementAt(i);
        }

        public MemberEventSet(MembershipEvent.MemberEvent me)
        {
            this();
            add(me);
        }

        public boolean add(MembershipEvent.MemberEvent m)
        {
            // contains uses equals, which MemberEvent does not override, so only the very same
            // instance counts as a duplicate.
            if (vMemberEvents.contains(m))
                return (false); // Event already in set.
            vMemberEvents.addElement(m);
            return (true);
        }

        /**
         * Appends unconditionally, allowing the same instance more than once.
         */
        public void addMulti(MembershipEvent.MemberEvent m)
        {
            vMemberEvents.addElement(m);
        }

        public int size()
        {
            return (vMemberEvents.size());
        }

        private void removeIndirectEvents()
        {
            // Walk backwards so removals don't skip the following element.
            for (int i = size() - 1; i >= 0; i--)
            {
                MembershipEvent.MemberEvent m = get(i);
                if (m.bIndirectEvent)
                    vMemberEvents.removeElement(m);
            }
        }

        public void write(DataOutputStream s) throws IOException
        {
            s.writeInt(size());
            for (int i = 0; i < size(); i++)
            {
                get(i).write(s);
            }
        }

        /**
         * A zero or negative count yields an empty set.
         */
        protected static MembershipEvent.MemberEventSet read(DataInputStream s) throws IOException
        {
            MembershipEvent.MemberEventSet mes = new MembershipEvent.MemberEventSet();
            int c = s.readInt();
            for (int i = 0; i < c; i++)
                mes.addMulti(MembershipEvent.MemberEvent.read(s));
            return (mes);
        }
    }

    /**
     * One member's entry: name, ext name, the order value from the source map, member type text
     * and the indirect flag. write is private, so entries are serialized only through
     * MemberEventSet.write.
     */
    public static class MemberEvent
    {
        String sMemberName;

        String sMemberExtName;

        public int iOrder;

        String sMemberType;

        public boolean bIndirectEvent;

        public String getMemberName()
        {
            return sMemberName;
        }

        public String getMemberExtName()
        {
            return sMemberExtName;
        }

        public int getOrder()
        {
            return iOrder;
        }

        public String getMemberType()
        {
            return sMemberType;
        }

        public boolean getIndirectEvent()
        {
            return bIndirectEvent;
        }

        private void write(DataOutputStream s) throws IOException
        {
            s.writeUTF(sMemberName);
            s.writeUTF(sMemberExtName);
            s.writeInt(iOrder);
            s.writeUTF(sMemberType);
            s.writeBoolean(bIndirectEvent);
        }

        /**
         * The field order here must match write: name, ext name, order, type, indirect flag.
         */
        public static MembershipEvent.MemberEvent read(DataInputStream s) throws IOException
        {
            MembershipEvent.MemberEvent me = new MembershipEvent.MemberEvent();
            me.sMemberName = s.readUTF();
            me.sMemberExtName = s.readUTF();
            me.iOrder = s.readInt();
            me.sMemberType = s.readUTF();
            me.bIndirectEvent = s.readBoolean();
            return (me);
        }
    }
}
