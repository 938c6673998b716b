/*
 * In-progress state for unicast message broadcasts that forces speaker output when the party
 * announces through its speaker or the configuration forces it for broadcasts.
 */
package server;

public class MessageGroupUnicastBroadcastInProgressCMState extends GroupUnicastBroadcastInProgressCMState
{        
    private MessageGroupBroadcastCall c;
    
    public MessageGroupUnicastBroadcastInProgressCMState(CallMan cm, MessageGroupBroadcastCall c)
    {
        super("MessageGroupUnicastBroadcastInProgress", cm, c);
        this.c = c;
    }
    
    public boolean isForceSpeaker()
    {
        return getParty().isAnnounceThroughSpeaker() || getServer().getConfig().isForceSpeakerForBroadcast();     
    }
}
