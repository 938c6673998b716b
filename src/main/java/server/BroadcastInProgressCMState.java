/*
 * Broadcast state for a live call: on startAudio the holder gets audio to an empty party set while
 * any other party receives the broadcast stream, and both then get a caller name display. A prompt
 * can be played through a nested state whose audio is relayed to the same broadcast address.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

/**
 * Broadcast is in progress.
 */
public abstract class BroadcastInProgressCMState extends LiveInProgressCMState {

    // Instance Data

    private BroadcastCall c;

    public BroadcastInProgressCMState(String sState, CallMan cm, BroadcastCall c_) {
        super(sState, cm, c_);

        c = c_;
    }

    protected void startAudio() {
        log("startAudio");
        // p is the party this state serves; the holder gets audio to an empty party set instead of
        // the broadcast stream, which is sent with the force-speaker setting from the server
        // config.
        if (c.isHolder(p))
            cm.startAudioToParties(new PartySet());
        else
            cm.startBroadcastToParties(c.getBroadcastAddr(), c.getCaller(), c.getSender(), isForceSpeaker());
        displayName();
    }

    protected void displayName() {
        String sDisplayName, sName;

        // A waiting call takes over the display, so the party sees who is waiting rather than the
        // group.
        if (isCallWaiting()) {
            sDisplayName = getCallWaiting().getCaller().getDisplayName();
            sName = getCallWaiting().getCaller().getName();
        } else {
            // The sender sees the sending text, while listeners see the group's external name.
            sDisplayName = p == c.getSender()?
                    Text.get("T.SENDING"):
                    c.getGroup().getExtName();
            sName = c.getGroup().getName();
        }

        log("displayName. sDisplayName=", sDisplayName);
        cm.sendCallerName(sDisplayName, sName, c);
    }

    public boolean isForceSpeaker() {
        return getServer().getConfig().isForceSpeakerForBroadcast();
    }

    public boolean isTouchCallHoldUsed() {
        return c.isTouchCallHoldUsed();
    }

    protected void broadcastPrompt(String sPrompt, CMState csNext) {
        setState(new BroadcastPrompt(cm, csNext, sPrompt));
    }

    private class BroadcastPrompt extends PlayPromptCMState {

        public BroadcastPrompt(CallMan cm, CMState csNext, String sPrompt) {
            super("BroadcastPrompt", cm, csNext, sPrompt);
        }

        protected void startAudio() {
            cm.startBroadcastRelay(BroadcastInProgressCMState.this.c.getBroadcastAddr());
        }
    }
}
