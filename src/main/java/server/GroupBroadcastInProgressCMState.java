package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * Group broadcast in progress state.
 */
public class GroupBroadcastInProgressCMState extends BroadcastInProgressCMState {
    private GroupBroadcastCall c;
    private HoldTimeoutEvent te;
    /**
     * 60 * 1000 = 60000 ms, which is one minute.
     */
    private static final long cHoldTimeoutMillis = 60 * 1000;

    public GroupBroadcastInProgressCMState(CallMan cm, GroupBroadcastCall c)
    {
        super("GroupBroadcastInProgress", cm, c);
        this.c = c;
    }

    public GroupBroadcastInProgressCMState(String sState, CallMan cm, GroupBroadcastCall c)
    {
        super(sState, cm, c);
        this.c = c;
    }

    protected void startAudio()
    {
        log("startAudio");

        // A holder gets audio to an empty party set and a hold timeout. Everyone else hears the
        // current sender.
        if ( c.isHolder(p) ) {
            cm.startAudioToParties(new PartySet());

            // If nobody presses the PTT button for some period, release the hold.
            getServer().post(cHoldTimeoutMillis, new HoldTimeoutEvent());
        }

        else
            cm.startBroadcastToParties(c.getBroadcastAddr(), c.getCaller(), c.getSender(), isForceSpeaker());

        displayName();
    }

    public String getCallStatus()
    {
        return Text.get("T.Broadcast");
    }

    protected void displayName()
    {
        String sName = null, sDisplayName = null;

        // A waiting caller's name takes precedence over the broadcaster's.
        if ( isCallWaiting() ) {
            // Send the call-waiting name.
            sDisplayName = getCallWaiting().getCaller().getDisplayName();
            sName = getCallWaiting().getCaller().getName();
        } else {
            sDisplayName = c.getCaller().getDisplayName();
            sName = c.getCaller().getName();
        }

        log("displayName. sDisplayName=", sDisplayName);
        cm.sendCallerName(sDisplayName, sName, c);
    }

    // The DND button switches between the broadcast and a call on hold, or puts
    // the broadcast on hold, or rejects a waiting call.
    public void handleTouchDND()
    {
        log("handleTouchDND");

        if ( getCallOnHold() != null )
            handleTouchDNDHolding();
        else
            handleTouchDNDNotHolding();
    }

    /**
     * Clearing te disarms any pending HoldTimeoutEvent, because dispatch acts only when te is that
     * event.
     */
    private void handleTouchDNDHolding()
    {
        log("handleTouchDNDHolding");
        te = null;
        LiveCall cOnHold = getCallOnHold();

        // Idling on broadcast
        if ( cOnHold == c ) {
            // The hold is cleared first so a finished broadcast ends with the goodbye rather than
            // staying on hold.
            setCallOnHold(null);

            if ( c.isFinished() )
                promptBye("P.party_on_hold_disconnected");
            else {
                c.unhold(p);

                if ( c.isEveryoneElseHolding() )
                    prompt("P.please_hold");
                else
                    prompt("P.rejoining_call_on_hold");
            }
        } else if ( cOnHold.isFinished() ) {
            setCallOnHold(null);
            prompt("P.party_on_hold_disconnected");
        } else {
            // Hold/activate the other call
            setCallOnHold(c);
            c.hold(p);
            cOnHold.unhold(p);

            if ( cOnHold.isEveryoneElseHolding() )
                prompt(
                  new CatPrompt("P.switching_to_other_call", "P.please_hold"),
                  cOnHold.getInProgressState(cm));
            else
                prompt("P.switching_to_other_call", cOnHold.getInProgressState(cm));
        }
    }

    private void handleTouchDNDNotHolding()
    {
        log("handleTouchDNDNotHolding");
        LiveCall cCallWaiting = getCallWaiting();

        // A waiting call is rejected first. Only when there is none does DND put the broadcast on
        // hold.
        if ( cCallWaiting != null )
            rejectCallWaiting();
        else {
            c.hold(p);
            setCallOnHold(c);
            prompt("P.holding");
        }
    }

    public void handleTouchCallHold()
    {
        log("handleTouchCallHold");

        // PTT presses and releases are ignored unless the configuration allows broadcast
        // responses.
        if ( !getConfig().isBroadcastResponse() )
            return;

        // If we are active, inhibit the prompt.
        if ( c.getSender() != p ) {
            // If nobody is talking, allow this party to say something.
            if ( c.getSender() == c.getCaller() ) {
                // Taking the floor: the beep confirms the press on this badge, then startAudio
                // reroutes the audio with this party as the sender.
                c.setSender(p);
                playPromptOnBadge("P.button_beep");
                startAudio();
            } else
                prompt("P.back_in_range");
        }
    }

    public void handleTouchCallHoldReleased()
    {
        log("handleTouchCallHoldReleased");

        if ( !getConfig().isBroadcastResponse() )
            return;

        // Only a responder releasing the floor gets the release prompt. The caller being sender is
        // the idle state, so there is nothing to release.
        if ( c.getSender() == p && c.getSender() != c.getCaller() )
            broadcastPrompt("P.release_ptt", new Released(cm));
    }

    private class Released extends CMState {
        public Released(CallMan cm)
        {
            super("Released", cm);
        }

        public void start()
        {
            // Null hands the floor back to the caller, and then a fresh in-progress state is
            // entered.
            c.setSender(null);
            setState(c.getInProgressState(cm));
        }
    }

    /**
     * Plays a prompt before taking a waiting call. If all others disconnect meanwhile, it says
     * goodbye instead.
     */
    private class ToIncoming extends PlayPromptCMState {
        public ToIncoming(CallMan cm, Prompt p, CMState csNext)
        {
            super("ToIncoming", cm, csNext, p);
        }

        public void handleCallEvent(Call.CallEvent e)
        {
            // Event type 15: all others disconnected.
            if ( e.getType() == 15 )
                // Nobody else is listening, so say so.
                prompt("P.no_others_listening", new GoodbyeCMState(cm, "P.party_left"));
            else
                super.handleCallEvent(e);
        }
    }

    public void handleAllOthersDisconnected(boolean bUrgent)
    {
        if ( isCallWaiting() ) {
            // Accept call waiting.
            log("Picking up waiting call");
            Call cCallWaiting = getCallWaiting();
            // The waiting call is cleared before IncomingCMState takes it over.
            setCallWaiting(null);

            if ( c.getSender() == p )
                setState(
                  new ToIncoming(cm, new CatPrompt("P.no_others_listening", "P.party_left"),
                                 new IncomingCMState(cm, cCallWaiting)));
            else
                prompt("P.party_left", new IncomingCMState(cm, cCallWaiting));
        } else {
            // Nobody else is listening, so say so.
            if ( c.getSender() == p )
                prompt("P.no_others_listening", new GoodbyeCMState(cm, "P.party_left"));
            else
                setState(new GoodbyeCMState(cm, "P.party_left"));
        }
    }

    public void handleStartAudio()
    {
        startAudio();
    }

    private class HoldTimeoutEvent extends Q.Event {
        public HoldTimeoutEvent()
        {
            // Each new event records itself, so only the most recently created timeout stays live.
            te = this;
        }

        public void log()
        {
        }

        public void dispatch()
        {
            LiveCall cOnHold = getCallOnHold();
            // We are holding the broadcast and nothing was said within the time out.
            if ( !isDead() && te == this && cOnHold == c ) {
                // A finished broadcast ends with a goodbye. Otherwise the broadcast stays on hold,
                // and the same event is posted again and, since te still points to it, fires again
                // after another minute.
                if ( c.isFinished() ) {
                    setCallOnHold(null);
                    GroupBroadcastInProgressCMState.this.log("Broadcast on hold timed out");
                    promptBye("P.party_on_hold_disconnected");
                } else {
                    // Check again after another time out.
                    getServer().post(cHoldTimeoutMillis, this);
                }
            }
        }
    }
}
