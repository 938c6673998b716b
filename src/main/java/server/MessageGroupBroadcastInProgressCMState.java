/*
 * In-progress state for multicast message broadcasts that forces speaker output when the party
 * announces through its speaker or the configuration forces it for broadcasts.
 */
package server;

public class MessageGroupBroadcastInProgressCMState extends GroupBroadcastInProgressCMState
{        
    private MessageGroupBroadcastCall c;
    
    public MessageGroupBroadcastInProgressCMState(CallMan cm, MessageGroupBroadcastCall c)
    {
        super("MessageGroupBroadcastInProgress", cm, c);
        this.c = c;
    }
    
    public boolean isForceSpeaker()
    {
        return getParty().isAnnounceThroughSpeaker() || getServer().getConfig().isForceSpeakerForBroadcast();     
    }
}
