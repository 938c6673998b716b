/*
 * Base for broadcast and panic calls. Each constructor records the caller, starts the active set
 * with the caller alone, takes the next multicast address from a shared rotating counter, and
 * registers the call in the given set. place chooses the invitees and keeps the available ones as
 * pending. It posts broadcast records, sends invitations, and removes the call from the set when
 * nobody is available or an error occurs. accept, unavailable, join, hold and unhold then move
 * parties between the pending, active and holder sets, and the call ends once only the caller is
 * active and nobody is pending.
 */
package server;

import com.syvario.logging.LoggingUtils;

import java.net.Inet6Address;
import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

//  BroadcastCall
// -------------------------------------------------------------------------------------------------

public abstract class BroadcastCall extends LiveCall
{
        private static final Logger log = LoggerFactory.getLogger(BroadcastCall.class);
        /**
         * Shared by all calls and set by init; each call's address is this base advanced by the
         * counter.
         */
        private static InetAddress ipBaseMulticast;
        /**
         * cMulticast is the last offset handed out; cMulticastRange is how many offsets rotate.
         * Both are static, so all calls draw from the same sequence.
         */
        private static int cMulticast, cMulticastRange;
        protected Server s;
        protected Party pCaller;
        protected Group g;
        protected BroadcastCallSet bcs;
        /**
         * Always holds the caller from construction onward; checkAllOthersUnavailable relies on
         * that.
         */
        protected PartySet psActive;
        protected PartySet psHolders;
        protected PartySet psPending;
        protected InetAddress ipMulticast;
        protected Party pSender;

        protected boolean bFinished;
        protected boolean bPanic;
        protected GroupSet gsPanic;
        protected GroupSet gs;
        protected UserSet usAvailable;

        protected RTPGateway rg;

        public static void init(ServerConfig sc)
        {
                ipBaseMulticast = BroadcastCall.getBaseMulticastAddr(sc);
                cMulticastRange = sc.getMulticastRange();
        }

        /**
         * In the non-panic constructor gs and gsPanic stay null, so the set's user-based lookups
         * skip calls built this way.
         */
        public BroadcastCall(int iCallType, Party pCaller, Group g, int iPriority, BroadcastCallSet bcs)
        {
                super(iCallType, iPriority);

                this.s = pCaller.getServer();
                this.pCaller = pCaller;
                this.g = g;
                this.bcs = bcs;
                this.psPending = new PartySet();
                this.psActive = new PartySet(pCaller);
                this.psHolders = new PartySet();
                this.ipMulticast = allocMulticastAddr();

                // Registration happens last, so the set only ever sees a fully built call.
                bcs.add(this);
        }

        /**
         * bPanic is stored here, so isFinished, place and PostBroadcast switch to the panic paths
         * for calls built this way.
         */
        public BroadcastCall(int iCallType, Party pCaller, Group g, int iPriority, BroadcastCallSet bcs, boolean bPanic)
        {
                super(iCallType, iPriority);

                this.s = pCaller.getServer();
                this.pCaller = pCaller;
                this.bcs = bcs;
                this.psPending = new PartySet();
                this.psActive = new PartySet(pCaller);
                this.psHolders = new PartySet();
                this.ipMulticast = allocMulticastAddr();

                // Without a user, gs and gsPanic stay null.
                if (pCaller.getUser() != null)
                {
                        this.gs = pCaller.getUser().getNonEveryoneGroups();
                        this.gsPanic = pCaller.getUser().getPanicGroups();
                }

                this.g = g;
                this.bPanic = bPanic;
                bcs.add(this);
        }

        private static InetAddress getBaseMulticastAddr(ServerConfig sc)
        {
                // The base address family follows the host address, choosing the IPv6 base when
                // the host is IPv6.
                if ( NetworkMan.getHostInetAddr() instanceof Inet6Address )
                {
                        return NetworkMan.getInetAddr(sc.getIPv6BaseMulticastAddr());
                }
                else
                {
                        return NetworkMan.getInetAddr(sc.getBaseMulticastAddr());
                }
        }

        private static InetAddress allocMulticastAddr()
        {
                // With a range of 10, successive calls get offsets 1, 2, …, 9, 0, 1, so addresses
                // repeat after 10 calls. A range of 0, as before init, makes the modulo throw
                // ArithmeticException.
                cMulticast = (cMulticast + 1) % cMulticastRange;
                return NetworkMan.incInetAddr(ipBaseMulticast, cMulticast);
        }

        //  BroadcastCall
        public Group getGroup()
        { return g; }

        public Party getSender()
        { return pSender; }

        public void setSender(Party p)
        { pSender = p; }

        //  Call
        public boolean isBroadcast()
        { return true; }

        public boolean isTouchCallHoldUsed()
        { return true; }

        public boolean isAutoAnswer(User uOther)
        { return true; }

        public InetAddress getBroadcastAddr()
        { return ipMulticast; }

        //  LiveCall
        public boolean isFinished()
        {
                // The call is finished when the set returns another call or null for its key, as
                // it does after endCall or a failed place removes it.
                if(bPanic)
                        return bcs.find(pCaller.getUser() ,true) != this;
                else
                        return bcs.find(g) != this;
        }

        public boolean isActive(Party p)
        { return psActive.contains(p); }

        //  getInvitees
        abstract protected UserSet getInvitees();

        //  place
        public boolean place()
        {
                // place returns true only when at least one invitee passes checkAvailable; any
                // other outcome unregisters the call.
                log("place");

                try {

                        UserSet us;

                        // panic calls go to the caller's panic users, others to the invitees
                        if(bPanic)
                        {
                                // Panic calls reach the caller's panic users and log one Place
                                // report per panic group, instead of a single report for g.
                                us = s.getUserMan().getPanicUsers(pCaller.getUser());
                                for(int i = 0; i < gsPanic.size(); i++)  {
                                        report(pCaller, "Place," + pCaller.getSessionNo() + "," + gsPanic.elementAt(i).getReportName());
                                }

                        }
                        else
                        {
                                us = getInvitees();
                                report(pCaller, "Place," + pCaller.getSessionNo() + "," + g.getReportName());
                        }

                        // Each user who passes the check goes into both sets: usAvailable drives
                        // the invitations below, and psPending tracks who has yet to answer.
                        usAvailable = new UserSet();
                        for (int i = 0; i < us.size(); i++)
                        {
                                User u = us.elementAt(i);
                                if (checkAvailable(u))
                                {
                                        usAvailable.add(u);
                                        psPending.add(u);
                                }
                        }

                        if (usAvailable.size() > 0)
                        {
                                // The caller's record is posted once before the loop; then each
                                // invitee gets an invitation followed by its own callee record.
                                PostBroadcast(g, true);

                                for (int i = 0; i < usAvailable.size(); i++)
                                {
                                        signalEvent(new Invitation(usAvailable.elementAt(i), this));

                                        PostBroadcast(usAvailable.elementAt(i), false);
                                }

                                return true;
                        }
                }
                catch( Exception e ) {
                        // Exceptions are logged and swallowed; control falls through to unregister
                        // the call and return false.
                        log.error("Error while placing broadcast call for caller {}",pCaller,e);

                }

                bcs.remove(this);

                return false;
        }

        //  PostBroadcast
        public void PostBroadcast(Entity e, boolean isCaller)
        {
                // For panic calls, one record is posted per panic group, with each group passed in
                // place of g; on the caller side the entity e is not used at all.
                if(bPanic) {
                        for(int i = 0; i < gsPanic.size(); i++)
                        {
                                if(isCaller == true) {
                                        s.getUserMan().postBroadcastToCaller(pCaller, gsPanic.elementAt(i), gsPanic.elementAt(i), 2, getPriority(), 0);
                                }
                                else {
                                        s.getUserMan().postBroadcastToCallee(pCaller, e, gsPanic.elementAt(i), 2, getPriority(), 0);
                                }
                        }

                }
                else
                {
                        if(isCaller == true) {
                                s.getUserMan().postBroadcastToCaller(pCaller, g, g, 2, getPriority(), 0);
                        }
                        else {
                                s.getUserMan().postBroadcastToCallee(pCaller, e, g, 2, getPriority(), 0);
                        }
                }
        }

        /**
         * RTPGatewayInit must run before RTPGatewayStart, which dereferences rg.
         */
        public void RTPGatewayInit() {
                rg = new RTPGateway(pCaller.getSpeechPort().getNuanceIPAddr(),pCaller.getSpeechPort().getNuancePortNo(),
                                true);
                rg.startThread();
        }

        public boolean RTPGatewayStart(String ip, int port) {
                return rg.addEPs(ip, port);
        }

        //  checkAvailable
        protected boolean checkAvailable(User u)
        {
                // An invitee must not be the caller, must be available at this call's priority,
                // and must share the caller's local site unless g allows off-site broadcasts.
                return u != pCaller &&
                       u.isAvailable(pCaller, iPriority, false, false) &&
                       (u.getLocalSiteName().equals(pCaller.getLocalSiteName()) || g.isOffSiteBroadcasts());
        }


        public Party getCaller()
        {
                return pCaller;
        }

        public GroupSet getGroups()
        {
                return gs;
        }

        public GroupSet getPanicGroups()
        {
                return gsPanic;
        }

        //  Call
        public void accept(Party pOther)
        {
                log("accept. pOther=", pOther);
                report(pOther, "Accept");
                // Moves the party from pending to active; a party that was never pending is simply
                // added.
                psActive.add(pOther);
                psPending.remove(pOther);
        }

        //  Call
        public void unavailable(Party pOther, int iReason)
        {
                log("unavailable. pOther=", pOther, "iReason=" + iReason);
                report(pOther, "Unavailable," + iReason);
                psPending.remove(pOther);
                // Each refusal rechecks the end condition, so the last pending refusal can end the
                // call.
                checkAllOthersUnavailable();
        }

        //  end the call once only the caller is left and nobody is pending
        protected void checkAllOthersUnavailable()
        {
                // A size of 1 means only the caller remains, since the caller is added at
                // construction. For example, a caller with one invitee who declines has 1 active
                // and 0 pending, so the call ends.
                if (psActive.size() == 1 && psPending.size() == 0)
                        endCall();
        }

        //  endCall
        protected void endCall()
        {
                report(pCaller, "End");
                // Removed before the notifications go out, so isFinished already reports true
                // while the parties react.
                bcs.remove(this);
                // Active parties on hold, possibly including the caller, get no disconnect event.
                for (int i = 0; i < psActive.size(); i++)
                        if (!isHolder(psActive.elementAt(i)))
                                signalEvent(new AllOthersDisconnected(psActive.elementAt(i), false));

                cancelPendingInvites();
        }

        public void join(Party pOther)
        {
                log("join. pOther=", pOther);
                report(pOther, "Join");
                // Unlike accept, pending is left untouched, so a joiner still listed as pending
                // keeps blocking the end check.
                psActive.add(pOther);
        }

        //  cancelPendingInvites
        protected void cancelPendingInvites()
        {
                log("CancelPendingInvites. psPending=", psPending);
                while (psPending.size() > 0)
                {
                        // Always takes the first element and removes it, so the loop ends after
                        // every pending party has received a CancelInvite.
                        Party pOther = psPending.elementAt(0);
                        signalEvent(new CancelInvite(pOther));
                        psPending.remove(pOther);
                }
        }

        //  Call
        public void hold(Party p)
        {
                log("hold. p=", p);
                report(p, "Hold");
                psHolders.add(p);
        }

        public void unhold(Party p)
        {
                log("unhold. p=", p);
                report(p, "Unhold");
                psHolders.remove(p);
        }

        /**
         * Broadcasts never report that all other parties are holding, whatever psHolders contains.
         */
        public boolean isEveryoneElseHolding()
        { return false; }

        public boolean isHolder(Party p)
        { return psHolders.contains(p); }

        protected void report(Party p, String sAction)
        { ReportLog.log(getBroadcastTypeString(), getSessionNo(), p, sAction);  }

        protected void log(Object o)
        { log.info(LoggingUtils.makeLogLineFirstElementFormat(pCaller, getBroadcastTypeString() + " call. " , o)); }

        protected void log(Object o1, Object o2)
        { log.info(LoggingUtils.makeLogLineFirstElementFormat(pCaller, getBroadcastTypeString() + " call. " , o1, o2)); }

        protected void log(Object o1, Object o2, Object o3)
        { log.info(LoggingUtils.makeLogLineFirstElementFormat(pCaller, getBroadcastTypeString() + " call. " , o1, o2, o3)); }

        protected void log(Object o1, Object o2, Object o3, Object o4)
        { log.info(LoggingUtils.makeLogLineFirstElementFormat(pCaller, getBroadcastTypeString() + " call. " , o1, o2, o3, o4)); }

        //  Object
        public String toString()
        { return getBroadcastTypeString() + ": Priority: " + iPriority + " Caller: " + pCaller + " Group: " + g; }

        private String getBroadcastTypeString()
        {
                // Priority 3 is labelled "Group Conference"; every other priority is "Broadcast".
                // The label is used in reports, log lines and toString.
                return iPriority == 3 ? "Group Conference" : "Broadcast";
        }

        public RTPGateway getRTPGateway() {
                return rg;
        }

}
