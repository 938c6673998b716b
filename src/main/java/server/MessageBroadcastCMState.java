/*
 * Call-manager state that plays a prompt to a whole group over a new MessageGroupBroadcastCall.
 * start yields to an existing broadcast for the group unless this one is urgent, in which case it
 * ends the existing broadcast first. Once a speech port is allocated, the call is placed and
 * prompt streaming starts by multicast or unicast, as chosen by the configuration read at
 * construction; then the prompt plays. Afterwards the inner Disconnect state drops the call,
 * closes its RTP gateway and moves to the inactive state.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageBroadcastCMState extends SpeechCMState
{   
    private static final Logger log = LoggerFactory.getLogger(MessageBroadcastCMState.class);
            
    private Group g;
    private boolean bUrgent;
    private UserSet usInvitees;
    private Prompt pr;
    private MessageGroupBroadcastCall c;
    private boolean bBroadcast;

    protected MessageBroadcastCMState(CallMan cm, Group g, boolean bUrgent, UserSet usInvitees, Prompt pr)
    {
        super("MessageBroadcast", cm);
        this.g = g;
        this.bUrgent = bUrgent;
        this.usInvitees = usInvitees;
        this.pr = pr;
        bBroadcast = getServer().getConfig().isVMIBroadcastEnabled();
    }

    public void start()
    {
        GroupBroadcastCall cE = GroupBroadcastCall.find(g);
        if (cE != null)
        {
            // A non-urgent broadcast returns without calling super.start, so this state does
            // nothing while another broadcast runs.
            if (!bUrgent)
                return;
            cE.endCall();
        }
        super.start();
    }

    public void handleSpeechPortAllocated()
    {
        // Priority is 2 for urgent messages and 0 otherwise.
        c = new MessageGroupBroadcastCall(getParty(), g, bBroadcast, bUrgent ? 2 : 0, usInvitees);
        c.RTPGatewayInit();
        if (c.place())
        {
            // Multicast uses the call's broadcast address; unicast uses the RTP gateway's internal
            // address and port.
            if (bBroadcast)
            {
                cm.startBroadcastPrompt( c.getBroadcastAddr() );
            }
            else
            {
                cm.startUnicastBroadcastPrompt( c.getRTPGateway().getInternalLocalAddr(), c.getRTPGateway().getInternalLocalPort() );
            }
            prompt(getPrompt(), new Disconnect(cm));
        }
        else
        {
            log.warn("WARNING: VMI broadcast place failed to find any users.");
            // Even when no users were reached, the call is still disconnected and its gateway
            // closed.
            setState(new Disconnect(cm));
        }
    }

    private Prompt getPrompt()
    {
        CatPrompt p = new CatPrompt();
        double dSilence = cm.getServer().getConfig().getVMIBroadcastInitialSilence();
        p.add( new SilencePrompt(dSilence) );
        if (bUrgent)
            p.add("P.urgent_message");
        p.add(pr);
        return p;
    }

    protected void invoke()
    {
    }

    private class Disconnect extends CMState
    {
        public Disconnect(CallMan cm)
        {
            super("Disconnect", cm);
        }

        public void start()
        {
            if (c != null)
            {
                c.disconnect(getParty());
                if (c.getRTPGateway() != null)
                    c.getRTPGateway().close();
            }            
            setState(new InactiveCMState(cm));
        }
    }
}
