package server;

import com.syvario.voice.server.call.manager.state.CMState;

/**
 * Group broadcast call. This has a group as the call addr.
 */
public class GroupBroadcastCall extends BroadcastCall {
    /**
     * One set is shared by every group broadcast. Each constructor hands it to the superclass, and
     * the static finders search it.
     */
    private static BroadcastCallSet bcs = new BroadcastCallSet();

    public GroupBroadcastCall(Party pCaller, Group g, int iPriority)
    {
        super(2, pCaller, g, iPriority, bcs);
        // Makes the caller the first sender. This also signals StartAudio.
        setSender(pCaller);
    }

    public GroupBroadcastCall(Party pCaller, Group g, int iPriority, boolean bPanic)
    {
        super(2, pCaller, g, iPriority, bcs, bPanic);
        setSender(pCaller);
    }

    public static GroupBroadcastCall find(Group g)
    {
        return (GroupBroadcastCall)bcs.find(g);
    }

    public static GroupBroadcastCall find(User pParty)
    {
        return (GroupBroadcastCall)bcs.find(pParty);
    }

    public static GroupBroadcastCall findActiveCall(User p)
    {
        return (GroupBroadcastCall)bcs.findActiveCall(p);
    }

    protected UserSet getInvitees()
    {
        return g.expand();
    }

    /**
     * The party is dropped from all three sets before the checks. If the caller leaves, the call
     * ends for everyone. If the current sender leaves, the floor returns to the caller and the
     * remaining parties are rechecked.
     */
    public void disconnect(Party pOther)
    {
        log("disconnect. pOther=", pOther);
        report(pOther, "Disconnect");

        psHolders.remove(pOther);
        psActive.remove(pOther);
        psPending.remove(pOther);

        if ( !isFinished() ) {
            if ( pOther == pCaller )
                endCall();            
            else {
                if ( pOther == pSender )
                    setSender(null);

                checkAllOthersUnavailable();
            }
        }
    }

    /**
     * Passing null never clears the sender. For example, setSender(null) makes pCaller the sender
     * again. StartAudio is signalled on every call, even when the sender is unchanged.
     */
    public void setSender(Party pSender)
    {
        // When the active broadcaster gives up the (virtual) PTT button, we never clear pSender.
        // Instead we set pSender = caller.
        super.setSender(pSender == null ? pCaller : pSender);
        // Send a start audio event on the change of sender.
        signalEvent(new Call.StartAudio(pCaller));
    }

    public CMState getInProgressState(CallMan cm)
    {
        return new GroupBroadcastInProgressCMState(cm, this);
    }

    public String getAcceptPrompt()
    {
        // Priority 2, which Place uses for urgent broadcasts, gives P.urgent. Any other priority
        // gives P.new_party.
        return iPriority == 2 ? "P.urgent" : "P.new_party";
    }
}
