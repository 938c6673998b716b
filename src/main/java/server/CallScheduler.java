/*
 * Builds a tree of schedule elements from the entities to be called, then walks that tree to
 * choose the next parties to contact. A group expands into its member schedules, optionally
 * ordered by time stamp. An entity that forwards becomes a sequence, with the original first and
 * the target second. A group-call forwarding member is replaced by the user it forwards to. The
 * top-level union gathers the parties from all of its children, while sequence elements return the
 * first non-empty child result. A control set of entities already on the path stops recursion, so
 * cyclic groups or forwarding chains yield an empty schedule.
 */
package server;

import java.util.Vector;

/**
* Call scheduler finds next parties to contact for a call.
* Call schedulers are hierarchical and recreateable.
* They will skip over or forward to users not currently connected.
*
*/

public class CallScheduler {
    /**
     * A shared empty schedule, returned for any entity that is already in the control set.
     */
    private SE seNull;
    private UnionSE se;
    private Party pCaller;
    private Server s;

    public CallScheduler(Party pCaller, EntitySet esOthers) {
        this.pCaller = pCaller;
        this.s = pCaller.getServer();
        seNull = new NullSE();
        // Starts from an empty control set with forwarding enabled.
        se = createSchedule(esOthers, EntitySet.esNull, true);
    }

    public PartySet getNext(PartySet psExclude) {
        // Each atom removes the excluded parties itself; the union merges what remains across the
        // top-level entities.
        return se.getNext(psExclude);
    }

    public void setTimeStamp(Party p) {
        // Stamps the current time on every top-level schedule that contains the party.
        se.setTimeStamp(p, System.currentTimeMillis());
    }

    public Entity getForwardingTarget(Party pLast) {
        // Yields a target only when exactly one top-level entity exists, because UnionSE returns
        // null otherwise.
        return se.getForwardingTarget(pLast);
    }

    public void add(EntitySet esOthers) {
        for (int i=0; i<esOthers.size(); i++) {
            add(esOthers.elementAt(i));
        }
    }

    public void add(Entity eOther) {
        // Each added entity gets its own empty control set, unrelated to the existing tree.
        se.add(createSchedule(eOther, EntitySet.esNull, true));
    }

    private UnionSE createSchedule(EntitySet esOthers, EntitySet esControl,
            boolean bForwarding) {
        SESet ses = new SESet();
        for (int i=0; i<esOthers.size(); i++) {
            ses.add(createSchedule(esOthers.elementAt(i), esControl, bForwarding));
        }
        return new UnionSE(ses);
    }

    private SE createSchedule(Entity e, EntitySet esControl,
            boolean bForwarding) {
        // An entity already on the path gives the empty schedule, which ends cycles such as a
        // group that contains itself.
        if (esControl.contains(e)) {
            return seNull;
        }
        SE se;
        if (e.isGroup()) {
            se = createSchedule((Group)e, esControl, bForwarding);
        } else {
            se = new AtomSE((Party)e);
        }
        return checkForwarding(e, se, esControl, bForwarding);
    }

    /**
     * A group that forwards always, or to a pager always, gets no member schedules when forwarding
     * is enabled, so only its forwarding target, added later by checkForwarding, can be reached.
     * The group's time stamp is its first member's after sorting, or 0 for no members.
     */
    private SE createSchedule(Group g, EntitySet esControl, boolean bForwarding) {
        SESet ses = new SESet();
        if (bForwarding && ((g.isForwardingAlways()) || g.isForwardingToPagerAlways())) {
            // do nothing
        } else {
            GroupInfo.MemberSet ms = g.getGroupInfo().msMembers;
            EntitySet esControlNew = esControl.union(g);
            for (int i=0; i<ms.size(); i++) {
                ses.add(createMemberSchedule(g, ms.elementAt(i),
                        esControlNew, bForwarding, false));
            }
        }
        sortMembers(g, ses);
        long iTimeStamp = ses.size() > 0 ?
            ses.elementAt(0).getTimeStamp() : 0;
        return new GroupSE(g, ses, iTimeStamp);
    }

    /**
     * A user becomes a group-call forwarding schedule, a member schedule if the user is
     * schedulable and allowed by the site rule, or an empty schedule. Other entities recurse with
     * forwarding disabled, so their own forwarding is ignored inside a group.
     */
    private SE createMemberSchedule(Group g, GroupInfo.Member m,
            EntitySet esControl, boolean bForwarding, boolean bGCForwarding) {
        Entity e = Entity.getEntity(s, m.sName);
        if (e == null) {
            Debug.fail("Member " + m.sName + " of group " +
                    g.getName() + " does not exist.");
        }

        if (e.isUser()) {
            User u = (User)e;
            User uTo;
            if ((uTo = getGCForwardingTarget(g, u, null)) != null) {
                return new GCForwardingSE(g, u, uTo, m.iTimeStamp);
            } else if (isSchedulable(u) && checkOffSiteCalling(g, u)) {
                return new MemberSE(g, u, m.iTimeStamp);
            } else {
                return new NullSE();
            }
        } else {
            return createSchedule(e, esControl, false);
        }
    }

    private boolean checkOffSiteCalling(Group g, User u) {
        // Any site passes when the group allows off-site calls. Otherwise a global group compares
        // the user's site with the caller's, and any other group compares it with the group's
        // site.
        if (g.isOffSiteCalls()) {
            return true;
        } else {
            if (g.getSite().isGlobal()) {
                return u.getLocalSiteName().equals(pCaller.getLocalSiteName());
            } else {
                return u.getLocalSiteName().equals(g.getSiteName());
            }
        }
    }

    private User getGCForwardingTarget(Group g, User u, User uTarget) {
        return getGCForwardingTarget(g, u, uTarget, new Vector());
    }

    private User getGCForwardingTarget(Group g, User u, User uTarget, Vector vSeen) {
        // Each user in the chain is followed at most once, so a cycle ends the chain.
        if (u.isForwardingGroupCalls(g.getName()) && !vSeen.contains(u)) {
            vSeen.addElement(u);
            User uTo = u.getServer().getUserMan().getUser(
                    u.getForwardingUserGC());
            return getGCForwardingTarget(g, uTo,
                    isSchedulable(uTo) ? uTo : uTarget, vSeen);
        } else {
            return uTarget;
        }
    }

    private boolean isSchedulable(User u) {
        // The caller's own user is not scheduled, even when connected.
        return u.isConnected() && u != pCaller.getUser();
    }

    private void sortMembers(Group g, SESet ses) {
        // Type 0 keeps the stored member order, type 1 sorts by ascending time stamp, and any
        // other value reports a failure.
        switch (g.getGroupInfo().p.iSchedulingType) {
        case 0:
            break;
        case 1:
            sortByTimeStamp(ses);
            break;
        default:
            Debug.fail();
            break;
        }
    }

    private void sortByTimeStamp(SESet ses) {
        // An exchange sort into ascending order. For example, [30, 10, 20] becomes [10, 30, 20] on
        // pass 0 and [10, 20, 30] on pass 1.
        for (int i=0; i<ses.size()-1; i++) {
            for (int j=i+1; j<ses.size(); j++) {
                if (ses.elementAt(j).getTimeStamp() < ses.elementAt(i).getTimeStamp()) {
                    SE seSwap = ses.elementAt(i);
                    ses.setElementAt(ses.elementAt(j), i);
                    ses.setElementAt(seSwap, j);
                }
            }
        }
    }

    private SE checkForwarding(Entity eFrom, SE seFrom, EntitySet esControl,
            boolean bForwarding) {
        // No forwarding is built when the entity blocks this caller. A forwarding name takes
        // precedence over a forwarding number, and the number is wrapped as a Phone.
        if (isForwarding(eFrom, bForwarding) && !isBlockingCallsFrom(eFrom, pCaller)) {
            Entity eTo = null;
            String forwardingName = eFrom.getForwardingName();
            if (forwardingName != null) {
                eTo = Entity.getEntity(eFrom.getServer(), forwardingName);
            }
            else {
                PhoneNumber forwardingNumber = eFrom.getForwardingNo(pCaller);
                if (forwardingNumber != null) {
                    eTo = new Phone(eFrom.getServer(), eFrom.getForwardingNo(pCaller));
                }
            }
            if (eTo != null) {
                // The target is scheduled with the source added to the control set and forwarding
                // still enabled, so chains continue but a loop back to the source yields the empty
                // schedule.
                SE seTo = createSchedule(eTo, esControl.union(eFrom),
                        true);
                return new ForwardingSE(eFrom, seFrom, eTo, seTo);
            }
        }
        return seFrom;
    }

    private boolean isForwarding(Entity eFrom, boolean bForwarding) {
        return eFrom.isForwarding() && bForwarding;
    }

    public boolean isBlockingCallsFrom(Entity eFrom, Party party) {
        return eFrom.isBlockingCallsFrom(party);
    }


    /**
     * Only NullSE, MemberSE and GroupSE define getTimeStamp; in any other element it reports a
     * failure.
     */
    private abstract class SE {
        public abstract PartySet getNext(PartySet psExclude);
        public Entity getForwardingTarget(Party pLast) {
            return null;
        }
        public boolean isNull() {
            return false;
        }
        public long getTimeStamp() {
            Debug.fail();
            return 0;
        }
        public boolean setTimeStamp(Party p, long iTimeStamp) {
            return false;
        }
    }

    private class NullSE extends SE {
        private NullSE() {
        }
        public PartySet getNext(PartySet psExclude) {
            return PartySet.psNull;
        }
        public boolean isNull() {
            return true;
        }
        public long getTimeStamp() {
            // The maximum value places unschedulable members after every real member in time-stamp
            // order.
            return Long.MAX_VALUE;
        }
    }

    private class AtomSE extends SE {
        protected PartySet ps;

        public AtomSE(Party p) {
            ps = new PartySet(p);
        }

        public PartySet getNext(PartySet psExclude) {
            // Returns the single party unless it is excluded, in which case the result is empty.
            return ps.difference(psExclude);
        }
    }

    private class MemberSE extends AtomSE {
        private Group g;
        private long iTimeStamp;

        public MemberSE(Group g, User u, long iTimeStamp) {
            super(u);
            this.g = g;
            this.iTimeStamp = iTimeStamp;
        }

        public long getTimeStamp() {
            return iTimeStamp;
        }

        public boolean setTimeStamp(Party p, long iTimeStamp) {
            // Records the time only for its own user, keyed by group and user name in the group
            // manager.
            if (p == ps.elementAt(0)) {
                g.getServer().getGroupMan().setTimeStamp(g,
                        p.getName(), iTimeStamp);
                return true;
            } else {
                return false;
            }
        }
    }

    private class UnionSE extends SE {
        private SESet ses;

        public UnionSE(SESet ses) {
            this.ses = ses;
        }

        public void add(SE se) {
            ses.add(se);
        }

        /**
         * Merges the parties from every child, so all branches are contacted together.
         */
        public PartySet getNext(PartySet psExclude) {
            PartySet ps = new PartySet();
            for (int i=0; i<ses.size(); i++) {
                ps.add(ses.elementAt(i).getNext(psExclude));
            }
            return ps;
        }

        public boolean setTimeStamp(Party p, long iTimeStamp) {
            boolean bSet = false;
            // Offers the stamp to every child and reports whether any accepted it.
            for (int i=0; i<ses.size(); i++) {
                if (ses.elementAt(i).setTimeStamp(p, iTimeStamp)) {
                    bSet = true;
                }
            }
            return bSet;
        }

        public Entity getForwardingTarget(Party pLast) {
            if (ses.size() == 1) {
                return ses.elementAt(0).getForwardingTarget(pLast);
            } else {
                return null;
            }
        }
    }

    private class SequenceSE extends SE {
        protected SESet ses;

        public SequenceSE(SESet ses) {
            this.ses = ses;
        }

        public SequenceSE(SE seA, SE seB) {
            this(new SESet(seA, seB));
        }

        /**
         * Returns the first child's non-empty result; for example, a forwarding target is reached
         * only when the original yields no parties after exclusions.
         */
        public PartySet getNext(PartySet psExclude) {
            for (int i=0; i<ses.size(); i++) {
                PartySet ps = ses.elementAt(i).getNext(psExclude);
                if (ps.size() > 0) {
                    return ps;
                }
            }
            return new PartySet();
        }

        public boolean setTimeStamp(Party p, long iTimeStamp) {
            // Stops at the first child that records the stamp.
            for (int i=0; i<ses.size(); i++) {
                if (ses.elementAt(i).setTimeStamp(p, iTimeStamp)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class GroupSE extends SequenceSE {
        private Group g;
        private long iTimeStamp;

        public GroupSE(Group g, SESet ses, long iTimeStamp) {
            super(ses);
            this.g = g;
            this.iTimeStamp = iTimeStamp;
        }

        public long getTimeStamp() {
            return iTimeStamp;
        }

        public boolean setTimeStamp(Party p, long iTimeStamp) {
            // A group that forwards always records no member time stamps.
            if (g.isForwardingAlways()) {
                return false;
            }
            for (int i=0; i<ses.size(); i++) {
                if (ses.elementAt(i).setTimeStamp(p, iTimeStamp)) {
                    return true;
                }
            }
            return false;
        }
    }

    private class ForwardingSE extends SequenceSE {
        private Entity eFrom;
        private Entity eTo;
        private SE seFrom;
        private SE seTo;

        public ForwardingSE(
                Entity eFrom, SE seFrom,
                Entity eTo, SE seTo) {
            super(seFrom, seTo);
            this.eFrom = eFrom;
            this.eTo = eTo;
            this.seFrom = seFrom;
            this.seTo = seTo;
        }

        /**
         * Applies only when the source is a user. If the last party is the source, the result is
         * its direct target; otherwise the search moves down the target chain, so for A forwarding
         * to B forwarding to C with pLast B, the result is C.
         */
        public Entity getForwardingTarget(Party pLast) {
            if (!eFrom.isUser()) {
                return null;
            }
            if (eFrom == pLast) {
                return eTo;
            } else {
                return seTo.getForwardingTarget(pLast);
            }
        }
    }

    private class GCForwardingSE extends MemberSE {
        private Group g;
        private User uFrom;
        private User uTo;

        public GCForwardingSE(Group g, User uFrom, User uTo,
                long iTimeStamp) {
            // Schedules the target user but keeps the member's stored time stamp.
            super(g, uTo, iTimeStamp);
            this.g = g;
            this.uFrom = uFrom;
            this.uTo = uTo;
        }

        public boolean setTimeStamp(Party p, long iTimeStamp) {
            // Matches on the target user but stores the stamp under the original member's name, so
            // group ordering moves the member who forwarded.
            if (p == uTo) {
                p.getServer().getGroupMan().setTimeStamp(
                        g, uFrom.getName(), iTimeStamp);
                return true;
            } else {
                return false;
            }
        }
    }

    // SESet only holds Schedule elements.
    private static class SESet {
        /**
         * Untyped storage; elementAt casts each entry back to SE.
         */
        private Vector vSE = new Vector();

        public SESet() {
        }

        public SESet(SE se) {
            add(se);
        }

        public SESet(SE seA, SE seB) {
            add(seA);
            add(seB);
        }

        public void add(SE se) {
            vSE.addElement(se);
        }

        public SE elementAt(int i) {
            // Asserts the index lies within the current size.
            Debug.assertx(0 <= i && i < vSE.size());
            return (SE)vSE.elementAt(i);
        }

        public void setElementAt(SE se, int i) {
            vSE.setElementAt(se, i);
        }

        public int size() {
            return vSE.size();
        }
    }
}
