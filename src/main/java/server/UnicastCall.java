package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// UnicastCall is a record of a call between exactly one caller
// and one or more destinations.
//
public class UnicastCall extends LiveCall {

    private static final Logger log = LoggerFactory.getLogger(UnicastCall.class);

    private Server s;
    private Party pCaller;          // caller, i.e. user who made the call
    private EntitySet esOthers;     // all destinations specified by the user
    /**
     * The methods move a party between the active, pending and inactive sets in one step. Parties
     * leave psInvited whenever they leave psPending, and leave psHolders whenever they leave
     * psActive.
     */
    private PartySet psActive;      // parties who are active in the call, including the caller
    private PartySet psInactive;    // parties who are/were unavailable or disconnected
    private PartySet psPending;     // destination parties currently being called
    private PartySet psInvited;     // destination parties who have been invited to join
    private PartySet psHolders;     // subset of psActive who are on hold
    private Party pLastUnavailable; // party who was last unavailable
    private int iReason;            // reason for failure if entire call unavailable
    private CallScheduler cs;       // scheduler of calls for this call
    public static final int cMaxConference = 3; // number of parties in a conference including the caller

    public UnicastCall(Party pCaller, EntitySet esOthers, int iPriority) {
        super(1, iPriority);
        s = pCaller.getServer();
        this.pCaller = pCaller;
        this.esOthers = esOthers;
        psActive = new PartySet(pCaller);   // caller is initially active
        psInactive = new PartySet();        
        psPending = new PartySet();
        psInvited = new PartySet();
        psHolders = new PartySet();
        iReason = 0;
        cs = new CallScheduler(pCaller, esOthers);
    }

    public UnicastCall(Party pCaller, StringSet ssOthers, int iPriority) {
        this(pCaller, Entity.getEntities(pCaller.getServer(), ssOthers), iPriority);
    }

    // returns the user or device who is the caller
    @Override
    public Party getCaller() {
        return pCaller;
    }

    public EntitySet getOthers() {
        return esOthers;
    }

    public PartySet getActive() {
        return psActive;
    }

    public int getCountActive() {
        return psActive.size();
    }

    // returns the active parties that are not on hold
    public PartySet getAudioSources() {
        return psActive.difference(psHolders);
    }

    // returns the first destination
    public Party getOtherParty() {
        return (Party) esOthers.elementAt(0);
    }

    public boolean isActive(Party p) {
        return psActive.contains(p);
    }

    public boolean isInactive(Party p) {
        return psInactive.contains(p);
    }

    public boolean isPending(Party p) {
        return psPending.contains(p);
    }

    @Override
    public boolean isHolder(Party p) {
        return psHolders.contains(p);
    }

    public boolean isInvited(Party p) {
        return psInvited.contains(p);
    }

    // returns true if any active party in the call is a phone
    public boolean hasPhoneParty() {
        for (int i = 0; i < psActive.size(); i++) {
            if (psActive.elementAt(i).isPhone()) {
                return true;
            }
        }
        return false;
    }

    // start to place a new call
    public void place() {
        log("place");
        report(pCaller, "Place," + pCaller.getSessionNo() + "," + esOthers.getReportNames() + "," + pCaller.getDeviceTypeString());

        // The caller is asked to raise the priority only when the destinations are unavailable at
        // the current priority but available at priority 1. In every other case placing starts
        // directly, and unreachable parties are then reported one by one.
        if (!esOthers.isAvailable(pCaller, iPriority, false, true) && esOthers.isAvailable(pCaller, 1, false, false)) {
            // all others are busy, but an important call would be allowed,
            // check if caller wants to make this call important
            signalEvent(new Call.CheckImportant(pCaller));
        } else {
            // start placing calls
            placeNext();
        }
    }

    // CheckImportant event callback. called as a result of the reply
    // to the message of the same name sent to the caller when all others
    // are busy.  check if the call should be made anyway.
    public void important(boolean bImportant) {
        log("important() important=", "" + bImportant);
        if (bImportant) {
            // raise the call priority
            setPriority(1);
        }
        // continue placing the call
        placeNext();
    }

    // transfer a party's part of the call to another entity
    public void transfer(Party p, Entity eTransfer) {
        log("transfer. eTransfer=", eTransfer);
        report(p, "Transfer," + eTransfer.getReportName());
        // need to reenable the User to be called
        if (eTransfer.isUser() && isInactive((User) eTransfer)) {
            // The scheduler is given psInactive, so a target that was inactive would otherwise be
            // skipped. Removing it lets the target be called again.
            psInactive.remove((User) eTransfer);
        }

        psActive.remove(p);
        psInactive.add(p);
        psHolders.remove(p);

        // When only one party remains after removing p, that party is handed a Transfer event.
        // Otherwise the call continues and the target is called into it.
        if (psActive.size() == 1) {
            // only one party left: hand the call over to the transfer target
            signalEvent(new Call.Transfer(psActive.elementAt(0), eTransfer));
        } else {
            // A still-active party becomes the caller, so later availability checks and
            // invitations are made on its behalf.
            if (p == pCaller) {
                // caller is transferrer, make remaining party new caller
                pCaller = psActive.elementAt(0);
            }

            esOthers.add(eTransfer);
            cs.add(eTransfer);
            placeNext();
        }
    }

    // invite new parties to an existing call
    public int conference(Party p, EntitySet esConference, int iPriority) {
        log("conference. p=", p, " esConference=", esConference.toString() + " iPriority= " + iPriority);
        // override the existing call priority with the priority passed in
        setPriority(iPriority); 
        // Entities are counted before group expansion. For example, 2 active plus 2 entries gives
        // 4, which exceeds 3 and is refused.
        if (getCountActive() + esConference.size() > cMaxConference) {
            return 9;
        }
        
        if (!esConference.isAvailable(p, iPriority, false, true)) {
            // the conference targets are unavailable
            return 10;
        }
        
        report(p, "Invite," + esConference.getReportNames());

        // expand and filter set of destinations
        UserSet usConference = esConference.expand();

        pCaller = p;   // the conferencer becomes the caller

        // Expanded users who earlier failed or disconnected are made callable again.
        psInactive.remove(new PartySet(usConference));
        esOthers.add(esConference);
        cs.add(esConference);
        iReason = 0;

        placeNext();
        // 0 means placing continued. The refusals above return before any party set is changed.
        return 0;
    }

    private void placeNext() {
        // The inactive set is handed to the scheduler. Anyone already active or still pending is
        // then removed, so no party receives a second calling message.
        PartySet psNext = cs.getNext(psInactive).difference(psActive.union(psPending));
        log("placeNext. psNext=", psNext);

        // The call only counts as failed when nothing new can be called and nobody is still
        // ringing. While a party is pending, its later accept or unavailable reply calls placeNext
        // again.
        if (psNext.size() == 0 && psPending.size() == 0) {
            checkAllOthersUnavailable();
        } else {
            // Pending must be recorded before place() runs. sendInvitation only invites parties
            // that are still pending, and place() may mark a party unavailable, which takes it
            // back out of pending.
            psPending.add(psNext);

            // send calling message to each party
            for (int i = 0; i < psNext.size(); i++) {
                place(psNext.elementAt(i));
            }
        }
    }

    private void checkAllOthersUnavailable() {
        // check if all others are unavailable
        if (psActive.size() == 1) {
            log("checkAllOthersUnavailable.  All unavailable");
            report(pCaller, "AllOthersUnavailable");
            report(pCaller, "End");
            if (esOthers.size() > 1) {
                signalEvent(new Call.AllOthersUnavailable(pCaller));
            } else {
                // With a single destination, the first recorded reason is passed on, or 10 if none
                // was recorded.
                signalEvent(new Call.OtherUnavailable(pCaller, esOthers.elementAt(0), iReason == 0 ? 10 : iReason));
            }
        }
    }

    private void place(Party pOther) {
        log("place. pOther=", pOther);
        int iAvailability = pOther.getAvailability(pCaller, iPriority, false, false);
        log("place availability="+iAvailability);
        if (iAvailability == 0) {
            // check for a forwarding target of the last unavailable party
            Entity eForward = cs.getForwardingTarget(pLastUnavailable);
            if (eForward != null) {
                // The invitation is completed later through forward().
                signalEvent(new Call.Forwarding(pCaller, eForward, pOther));
            } else {
                sendInvitation(pOther);
            }
        } else {
            unavailable(pOther, iAvailability);
        }
    }

    // send the invitation to a forwarded party
    public void forward(Party pOther) {
        sendInvitation(pOther);
    }

    private void sendInvitation(Party pOther) {
        log("sendInvitation. pOther=", pOther);
        // A party that is no longer pending gets no invitation. This covers parties cancelled,
        // accepted or unavailable in the meantime, so a late forward() does nothing.
        if (isPending(pOther)) {
            psInvited.add(pOther);
            signalEvent(new Call.Invitation(pOther, this));
        }
    }

    // a destination party has accepted the call
    @Override
    public void accept(Party pOther) {
        log("accept. pOther=", pOther);
        report(pOther, "Accept");
        psActive.add(pOther);
        psPending.remove(pOther);
        psInvited.remove(pOther);

        // The last entry of psActive is not notified. When add() appends, that entry is pOther
        // itself, so the newcomer is not told about its own joining.
        for (int i = 0; i < psActive.size() - 1; i++) {
            Party pActive = psActive.elementAt(i);
            if (!isHolder(pActive)) {
                signalEvent(new Call.OtherJoined(pActive, pOther));
            }
        }

        cs.setTimeStamp(pOther);

        // With the caller plus two others active, any parties still ringing are cancelled. The
        // assertion expects the active count never to exceed cMaxConference.
        if (getCountActive() >= cMaxConference) {
            // can now stop calling
            Debug.assertx(getCountActive() == cMaxConference);
            cancelPendingInvites();
        }

        // This runs on every accept while more than one party is active, not only on the first.
        if (getCountActive() > 1) {
            // someone besides the caller is now active
            callStarted();
        }
        
        if (isConferenceCall()) {
            // mark the latest person to join the conference call as the recent call
            s.getUserMan().postRecentCall(pCaller, pOther, getCalledGroup(), 1, getPriority(), 0);
        }
    }

    @Override
    public void unavailable(Party pOther, int iReason) {
        log("unavailable. pOther=", pOther, " reason=" + iReason);
        report(pOther, "Unavailable," + iReason);

        // The party is made inactive and removed from pending before placeNext. This way the
        // scheduler skips it, and the all-unavailable check can see an empty pending set.
        psInactive.add(pOther);
        psPending.remove(pOther);
        psInvited.remove(pOther);
        pLastUnavailable = pOther;
        // The offline message goes only to ordinary users named directly in esOthers, and not for
        // reasons 5 or 6. It is sent from the caller's user when the caller has one, otherwise
        // from the caller party.
        if (esOthers.contains(pOther) && pOther.isUser() && ((User) pOther).isOrdinary()
                    && iReason != 5 && iReason != 6) {
            // send offline message for original destination
            User u = pCaller.getUser();
            Party pFrom = u == null ? pCaller : u;
            ((User) pOther).getVMessageMan().post(new VMessage(
                    VMessageMan.getUniqueTimeStamp(),
                    2,
                    pFrom.getName(),
                    pOther.getName(),
                    false));
        }

        if (psActive.size() > 1 && !isHolder(pCaller)) {
            signalEvent(new Call.OtherUnavailable(pCaller, pOther, iReason));
        } else {
            log("unavailable. pOther=", pOther, " suppress signaling OtherUnavailable");
        }

        // record first reason for the call being unavailable
        if (this.iReason == 0) {
            this.iReason = iReason;
        }

        placeNext();
        // isConferenceCall depends on the size of esOthers, which transfer and conference can
        // grow. After that, failed parties are no longer posted here.
        if (!isConferenceCall()) {
            // if call is not a conference call, then the failed party is posted to recent calls
            s.getUserMan().postRecentCall(pCaller, pOther, getCalledGroup(), 1, getPriority(), 10);
        }
    }

    @Override
    public void urgentDisconnect(Party p) {
        disconnect(p, true, false);
    }

    @Override
    public void disconnect(Party p) {
        disconnect(p, false, false);
    }

    @Override
    public void busy(Party p) {
        disconnect(p, false, true);
    }
    
    private void disconnect(Party p, boolean bUrgent, boolean bBusy) {
        log("disconnect. p=", p);

        report(p, "Disconnect");
        psActive.remove(p);
        psInactive.add(p);
        psHolders.remove(p);
        // Once the caller leaves, nobody else should still be ringing, so all pending invitations
        // are cancelled.
        if (p == pCaller) {
            // it is the caller who is disconnecting
            // so that any calling of additional parties should stop
            cancelPendingInvites();
        }

        // If p was the last active party, psActive is empty and isFinished is false. No event is
        // sent to a remaining party who is on hold.
        if (isFinished() && !isHolder(psActive.elementAt(0))) {
            if (bBusy) {
                signalEvent(new Call.OtherBusy(psActive.elementAt(0), p));
            } else {
                signalEvent(new Call.AllOthersDisconnected(psActive.elementAt(0), bUrgent));
            }
        } else {
            for (int i = 0; i < psActive.size(); i++) {
                if (!isHolder(psActive.elementAt(i))) {
                    signalEvent(new Call.OtherDisconnected(psActive.elementAt(i), p));
                }
            }
        }

        // The call ends when the caller leaves, even if two others are still active, or when one
        // party remains with nobody pending.
        if (p == pCaller || isFinished()) {
            report(p, "End");
            callEnded();
        }
    }

    protected void callStarted() {
        // default is to do nothing
    }

    protected void callEnded() {
        // default is to do nothing
    }

    // the call is finished when only one party is active and nobody is pending
    @Override
    public boolean isFinished() {
        return psActive.size() == 1 && psPending.size() == 0;
    }

    // tell other parties about an IPAddr change
    public void changedIPAddr(User uOther, InetAddress ipAddrOld) {
        log("changedIPAddr. uOther=", uOther, " ipAddrOld=" + ipAddrOld.getHostAddress());
        PartySet ps = getAudioSources();
        for (int i = 0; i < ps.size(); i++) {
            signalEvent(new Call.OtherChangedIPAddr(ps.elementAt(i), uOther, ipAddrOld));
        }
    }

    public boolean isEveryoneHolding() {
        // This relies on psHolders only containing active parties.
        return psActive.size() == psHolders.size();
    }

    @Override
    public void hold(Party p) {
        log("hold. p=", p);
        report(p, "Hold");
        psHolders.add(p);

        for (int i = 0; i < psActive.size(); i++) {
            if (!isHolder(psActive.elementAt(i))) {
                signalEvent(new Call.OtherHolds(psActive.elementAt(i), p));
            }
        }
    }

    public void holdSilent(Party p) {
        log("holdSilent. p=", p);
        report(p, "Hold");
        psHolders.add(p);
    }

    @Override
    public void unhold(Party p) {
        log("unhold. p=", p);
        report(p, "Unhold");
        psHolders.remove(p);

        for (int i = 0; i < psActive.size(); i++) {
            if (p != psActive.elementAt(i) && !isHolder(psActive.elementAt(i))) {
                signalEvent(new Call.OtherUnholds(psActive.elementAt(i), p));
            }
        }
    }

    public void unholdSilent(Party p) {
        log("unholdSilent. p=", p);
        report(p, "Unhold");
        psHolders.remove(p);
    }

    // party was previously active but has just reconnected, notify other parties accordingly
    public void reconnect(Party p) {
        log("reconnect. p=", p);
        report(p, "Reconnect");
        for (int i = 0; i < psActive.size(); i++) {
            Party pActive = psActive.elementAt(i);
            if (p != pActive && !isHolder(pActive)) {
                signalEvent(new Call.OtherJoined(pActive, p));
            }
        }
    }

    @Override
    public boolean isEveryoneElseHolding() {
        // True when exactly one active party is not on hold.
        return psActive.size() - psHolders.size() == 1;
    }

    // merges this call with another UnicastCall
    public boolean merge(Party p, UnicastCall c) {
        log("merge. c=", c);
        if (!checkMerge(c)) {
            return false;
        }

        report(p, "Conference," + c.getSessionNo());

        esOthers.add(c.esOthers);

        // This must run before psActive is merged, because getMergedHolders compares against this
        // call's current non-holders.
        psHolders = getMergedHolders(p, c);
        psActive.add(c.psActive);
        psInactive.add(c.psInactive);
        // A party that is inactive in one call but active in the other stays active.
        psInactive.remove(psActive);
        psPending.add(c.psPending);
        psInvited.add(c.psInvited);
        // A fresh scheduler is built for the combined destinations and the current caller.
        cs = new CallScheduler(pCaller, esOthers);

        // The merging party p gets no Merge event.
        notifyMerge(psActive.difference(new PartySet(p)), c);

        if (getCountActive() == cMaxConference) {
            // there can now be no more invites
            cancelPendingInvites();
        } else {
            // Pending parties are notified only while there is still room for them to join.
            notifyMerge(psPending, c);            
        }

        return true;
    }

    // identify which parties are holders after merging the two calls.
    private PartySet getMergedHolders(Party p, UnicastCall c) {
        PartySet psM = new PartySet();
        // first add to the merged holders those users who were already on-hold in the active call.
        psM.add(psHolders);
        // remove users who are active and not holding in the other call
        psM.remove(c.getActiveNonHolders());
        // add to the merged holders those users who were on-hold in the other call
        psM.add(c.psHolders);
        // remove users who are active and not holding in this call
        psM.remove(getActiveNonHolders());
        // filter out the merging party
        psM.remove(p);
        // return the resulting set of merged holders.
        return psM;
    }

    // get active but non-holding parties.
    private PartySet getActiveNonHolders() {
        return psActive.difference(psHolders);
    }

    public boolean checkMerge(UnicastCall c) {
        PartySet psMerge = new PartySet();
        psMerge.add(getActive());
        psMerge.add(c.getActive());
        // Parties in both calls are counted once. For example, {p,A} merged with {p,B} gives 3 and
        // is allowed.
        return psMerge.size() <= cMaxConference;
    }

    private void notifyMerge(PartySet ps, UnicastCall c) {
        log("notifyMerge. ps=", ps, " c=", c);
        for (int i = 0; i < ps.size(); i++) {
            signalEvent(new Call.Merge(ps.elementAt(i), c, this));
        }
    }

    // stop calling remaining pending parties in a call
    private void cancelPendingInvites() {
        log("CancelPendingInvites. psPending=", psPending);

        // Each pass removes element 0, so the loop ends. Only invited parties receive
        // CancelInvite, but every pending party becomes inactive.
        while (psPending.size() > 0) {
            Party pOther = psPending.elementAt(0);
            if (isInvited(pOther)) {
                psInvited.remove(pOther);
                signalEvent(new Call.CancelInvite(pOther));
            }
            psInactive.add(pOther);
            psPending.remove(pOther);
        }
    }

    @Override
    public boolean isAutoAnswer(User uOther) {
        // auto-answer if the callee wants it or the call priority requires it
        if (uOther.isAutoAnswer()) {
            return true;
        }
        // Priorities 0, 1 and 2 are handled. Any other value trips Debug.fail and is not
        // auto-answered.
        switch (iPriority) {
            case 0:
                return false;
            case 1:
                return uOther.isVIPBuddy(pCaller) || pCaller.isVIP();
            case 2:
                return true;
            default:
                Debug.fail();
                return false;
        }
    }

    @Override
    public Prompt getAutoAnswerPrompt(User uOther) {
        log("getAutoAnswerPrompt. uOther=", uOther);

        CatPrompt p = new CatPrompt();
        if (isUrgent()) {
            p.add("P.urgent");
        } else {
            p.add(uOther.getRingTone(getCallingParty()));
            if (uOther.isVerbalCallAnnouncement()) {
                //if call is group call, say so, else say speak-to
                if (isGroupCall() && uOther.isAnnounceGroupCalls()) {
                    if (getCallingParty().isUser()) {
                        p.add(new FatPrompt("P.here_is_a_call_to,1,P.from,2",
                                getCalledGroup().getNamePrompt(uOther),
                                getCallingParty().getNamePrompt(uOther)));
                    } else if (getCallingParty().getUser() != null) {
                        // if the calling party is not a user but it has a user registered to it.
                        p.add(new FatPrompt("P.here_is_a_telephone_call_to,1,P.from,2",
                                getCalledGroup().getNamePrompt(uOther),
                                getCallingParty().getNamePrompt(uOther)));
                    } else {
                        p.add(new FatPrompt("P.here_is_a_telephone_call_to,1",
                                getCalledGroup().getNamePrompt(uOther)));
                    }

                } else if (getCallingParty().isUser()) {
                    if (isConferenceCall()) {
                        p.add(new FatPrompt("P.here_is,1,P.in_a_conference_call",
                                getCallingParty().getNamePrompt(uOther)));
                    } else {
                        p.add(new FatPrompt("P.here_is,1",
                                getCallingParty().getNamePrompt(uOther)));
                    }
                } else if (getCallingParty().getUser() != null) {
                    p.add(new FatPrompt("P.here_is_a_telephone_call_from,1",
                            getCallingParty().getNamePrompt(uOther)));
                } else {
                    p.add("P.here_is_a_telephone_call");
                }
            }
        }
        return p;
    }

    @Override
    public Prompt getPreBargeInAskToAcceptPrompt(User uOther) {
        log("getPreBargeInAskToAcceptPrompt. uOther=", uOther);

        CatPrompt p = new CatPrompt();
        p.add(uOther.getRingTone(getCallingParty()));
        if (uOther.isVerbalCallAnnouncement()) {
            if (isGroupCall() && uOther.isAnnounceGroupCalls()) {
                if (getCallingParty().isUser()) {
                    p.add(new FatPrompt("P.call_to,1,P.from,2",
                            getCalledGroup().getNamePrompt(uOther),
                            getCallingParty().getNamePrompt()));
                } else if (getCallingParty().getUser() != null) {
                    p.add(new FatPrompt("P.call_to,1,P.from,2",
                            getCalledGroup().getNamePrompt(uOther),
                            getCallingParty().getNamePrompt()));
                } else {
                    p.add(new FatPrompt("P.call_to,1,P.from,P.a_telephone_caller,P.accept_call",
                            getCalledGroup().getNamePrompt(uOther)));
                }

            } else {
                if (getCallingParty().isUser()) {
                       p.add(new FatPrompt("1",getCallingParty().getNamePrompt()));
                } else if (getCallingParty().getUser() != null) {
                      p.add(new FatPrompt("1",getCallingParty().getNamePrompt()));
                       
                } else {
                    p.add("P.can_you_take_a_telephone_call");
                }
            }
        } else {
            if (isGroupCall()  && uOther.isAnnounceGroupCalls()) {
                p.add(new FatPrompt("P.call_to,1",
                        getCalledGroup().getNamePrompt(uOther)));
            } else if (!(getCallingParty().getUser() != null)) {
                p.add(new FatPrompt("P.accept_call"));
            }
        }
        return p;
    }

    @Override
    public Prompt getPostBargeInAskToAcceptPrompt(User uOther) {
        log("getPostBargeInAskToAcceptPrompt. uOther=", uOther);

        CatPrompt p = new CatPrompt();
        // Callers with no registered user get no spoken prompt here, but the short silence is
        // always added.
        if (getCallingParty().isUser() || getCallingParty().getUser() != null) {
            if (isGroupCall() && uOther.isAnnounceGroupCalls()) {
                p.add(new FatPrompt("P.accept"));
            } else {
                if (isConferenceCall()) {
                    p.add(new FatPrompt("P.in_a_conference"));
                }
                p.add(new FatPrompt("P.accept_call"));
            }
        }
        p.add(new SilencePrompt(0.05));
        return p;
    }

    @Override
    public Prompt getPressButtonToAcceptPrompt(User uOther) {
        log("getPressButtonToAcceptPrompt. uOther=", uOther);
        CatPrompt p = new CatPrompt();
        p.add(uOther.getRingTone(getCallingParty()));
        if (uOther.isVerbalCallAnnouncement()) {
            if (isGroupCall() && uOther.isAnnounceGroupCalls()) {
                if (getCallingParty().isUser() || getCallingParty().getUser() != null) {
                    p.add(new FatPrompt("P.press_call_to_take_a_call_to,1,P.from,2",
                            getCalledGroup().getNamePrompt(uOther),
                            getCallingParty().getNamePrompt(uOther)));
                } else {
                    p.add(new FatPrompt("P.press_call_to_take_a_telephone_call_to,1",
                            getCalledGroup().getNamePrompt(uOther)));
                }
            } else {
                if (getCallingParty().isUser() || getCallingParty().getUser() != null) {
                     if (isConferenceCall()) {
                        p.add(new FatPrompt("P.press_call_to_speak_to,1,P.in_a_conference_call",
                                getCallingParty().getNamePrompt(uOther)));
                    } else {
                         p.add(new FatPrompt("P.press_call_to_speak_to,1",
                                getCallingParty().getNamePrompt(uOther)));
                     }
                } else {
                    p.add("P.press_call_to_take_a_telephone_call");
                }
            }
        } else {
            if (isGroupCall() && uOther.isAnnounceGroupCalls()) {
                if (getCallingParty().isUser() || getCallingParty().getUser() != null) {
                    p.add(new FatPrompt("P.press_call_to_take_a_call_to,1",
                            getCalledGroup().getNamePrompt(uOther)));

                } else {
                    p.add(new FatPrompt("P.press_call_to_take_a_telephone_call_to,1",
                            getCalledGroup().getNamePrompt(uOther)));
                }
            } else {
                p.add(new FatPrompt("P.accept_call"));
            }
        }
        return p;
    }

    private boolean isGroupCall() {
        // A group call has exactly one destination, which is a group. getCalledGroup returns null
        // otherwise.
        return esOthers.size() == 1 && esOthers.elementAt(0).isGroup();
    }

    @Override
    public Group getCalledGroup() {
        return isGroupCall() ? (Group) esOthers.elementAt(0) : null;
    }

    private Party getCallingParty() {
        // the caller if still active, otherwise the first active party
        return isActive(pCaller) ? pCaller : psActive.elementAt(0);
    }

    private boolean isSingleEntityCall() {
        return esOthers.size() == 1;
    }

    @Override
    public Entity getCalledEntity() {
        return isSingleEntityCall() ? esOthers.elementAt(0) : null;
    }
    
    // send DTMF digits to the active phones that are not on hold
    public void sendDTMF(String sDTMF, long iSpacing) {
        for (int i = 0; i < psActive.size(); i++) {
            Party p = psActive.elementAt(i);
            if (p.isPhone() && !isHolder(p)) {
                ((Phone) p).sendDTMF(sDTMF, iSpacing);
            }
        }
    }

    // get the inprogress state for this call
    @Override
    public CMState getInProgressState(CallMan cm) {
	    return new UnicastInProgressCMState(cm, this);
    }

    public boolean isMultiParty() {
        return esOthers.size() > 1 || esOthers.elementAt(0).isGroup();
    }

    public boolean isConferenceCall() {
        return esOthers.size() > 1;
    }

    private void report(Party p, String sAction) {
        ReportLog.log("Call", getSessionNo(), p, sAction);
    }

    @Override
    public String toString() {
        return "UnicastCall: Priority: " + iPriority + " Caller: " + pCaller + " Others: " + esOthers;
    }

    // Print logs with the caller's user name
    private void log(Object lvl) {
    	// The prefix follows pCaller, so it changes when transfer or conference reassigns the
    	// caller.
    	log.info(LoggingUtils.makeLogLineFirstElementFormat(pCaller) + "Unicast call. {}", lvl);
    }
    private void log(Object lvl, Object msg) {
    	log.info(LoggingUtils.makeLogLineFirstElementFormat(pCaller) + "Unicast call. {} {}", lvl, msg);
    }
    private void log(Object lvl, Object msg, Object det) {
    	log.info(LoggingUtils.makeLogLineFirstElementFormat(pCaller) + "Unicast call. {} {} {}", new Object[]{lvl, msg, det});
    }
    private void log(Object lvl, Object msg,  Object msg2, Object det) {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(pCaller) + "Unicast call. {} {} {} {}", new Object[]{lvl, msg, msg2, det});
    }
}
