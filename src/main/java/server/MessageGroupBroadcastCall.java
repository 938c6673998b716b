/*
 * Group broadcast call for a message that invites a fixed user set, never uses touch call hold,
 * and uses bBroadcast to choose a multicast or unicast in-progress state.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class MessageGroupBroadcastCall extends GroupBroadcastCall
{
    private UserSet usInvitees;
    private boolean bBroadcast;
    
    public MessageGroupBroadcastCall(Party p, Group g, boolean bBroadcast, int iPriority, UserSet usInvitees)
    {
        super(p, g, iPriority);
        this.usInvitees = usInvitees;
        this.bBroadcast = bBroadcast;
    }

    protected UserSet getInvitees()
    {
        return usInvitees;
    }

    public boolean isTouchCallHoldUsed()
    {
        return false;
    }

    public CMState getInProgressState(CallMan cm)
    {
        return bBroadcast ? new MessageGroupBroadcastInProgressCMState(cm, this) : new MessageGroupUnicastBroadcastInProgressCMState(cm, this);
    }
    
    public String getAcceptPrompt()
    {
        // Urgent calls at priority 2 get an empty accept prompt; others get P.new_party.
        return iPriority == 2 ? "" : "P.new_party";
    }

    public boolean isMessage()
    {
        return (true);
    }
}
