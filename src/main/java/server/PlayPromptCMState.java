/*
 * Plays one prompt and then moves to a next state that the PromptCMState base class holds.
 * Constructors without a next state default to a new GoodbyeCMState, and those without a prompt
 * pass a null Prompt. Any event that arrives while the prompt plays cuts the prompt short. The
 * handler switches to the next state first and then replays the same event on whatever state cm
 * now holds, so the event is handled there instead of being dropped. Cancel only switches states,
 * and an urgent call may first wrap a unicast-in-progress next state.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 *  Play a prompt and then go to the next state.
 */
public class PlayPromptCMState extends PromptCMState
{
    public PlayPromptCMState(String sState, CallMan cm, CMState csNext, Prompt p)
    {
        super(sState, cm, csNext, p);
    }

    public PlayPromptCMState(String sState, CallMan cm, CMState csNext, String sPrompt)
    {
        super(sState, cm, csNext, new AtomPrompt(sPrompt));
    }

    public PlayPromptCMState(String sState, CallMan cm, CMState csNext)
    {
        // The cast selects the Prompt overload of the super constructor. A bare null would match
        // both the Prompt and the String versions.
        super(sState, cm, csNext, (Prompt) null);
    }
    
    public PlayPromptCMState(String sState, CallMan cm, String sPrompt)
    {
        super(sState, cm, new GoodbyeCMState(cm), sPrompt);
    }

    public PlayPromptCMState(String sState, CallMan cm, Prompt p)
    {
        super(sState, cm, new GoodbyeCMState(cm), p);
    }

    public PlayPromptCMState(String sState, CallMan cm)
    {
        super(sState, cm, new GoodbyeCMState(cm), (Prompt) null);
    }

    public void handleLinkFailed()
    {
        // The order matters. setState must come first so that cm.getState() returns the new state,
        // which then receives the forwarded event. Each handler below repeats this pattern.
        setState(getNextState());
        cm.getState().handleLinkFailed();
    }

    public void handleTouchCall()
    {
        setState(getNextState());
        cm.getState().handleTouchCall();
    }

    public void handleTouchCallHold()
    {
        setState(getNextState());
        cm.getState().handleTouchCallHold();
    }

    public void handleTouchCallHoldReleased()
    {
        setState(getNextState());
        cm.getState().handleTouchCallHoldReleased();
    }

    public void handleTouchDND()
    {
        setState(getNextState());
        cm.getState().handleTouchDND();
    }

    public void handleCallEvent(Call.CallEvent e)
    {
        setState(getNextState());
        cm.getState().handleCallEvent(e);
    }

    public void handleDTMF(char chDTMF)
    {
        setState(getNextState());
        cm.getState().handleDTMF(chDTMF);
    }

    public void handleHangUp()
    {
        setState(getNextState());
        cm.getState().handleHangUp();
    }

    public void handleBusy()
    {
        setState(getNextState());
        cm.getState().handleBusy();
    }

    public void handleDialResult(int iDialResult)
    {
        setState(getNextState());
        cm.getState().handleDialResult(iDialResult);
    }

    /**
     * Unlike the other handlers, cancel is not forwarded. The next state starts without ever
     * seeing it.
     */
    public void handleCancel()
    {
        setState(getNextState());
    }

    public void handleUrgent(Call c)
    {
        // When the next state is a unicast in progress and the urgent call carries an enunciated
        // text message, that state is replaced by a wrapper built from its CallMan and Call. In
        // either case the urgent call is then forwarded to whichever state is now current.
        CMState nextState = getNextState();
        if (nextState instanceof UnicastInProgressCMState && c.isEnunciatedTMessage())
            setState(new UnicastInProgressWithIncomingUrgentTMessageCMState(
                (UnicastInProgressCMState) nextState));
        else
            setState(nextState);
        cm.getState().handleUrgent(c);
    }

    /**
     * Behaves like UnicastInProgressCMState except that startAudio logs the step and sends the
     * call's audio sources to the parties through cm.startAudioToParties.
     */
    private class UnicastInProgressWithIncomingUrgentTMessageCMState extends UnicastInProgressCMState
    {
        public UnicastInProgressWithIncomingUrgentTMessageCMState(UnicastInProgressCMState nextState)
        {
            super("UnicastInProgressWithIncomingUrgentTMessageCMState",
                nextState.getCallMan(), nextState.getCall());
        }

        protected void startAudio()
        {
            log("startAudio");
            cm.startAudioToParties(getCall().getAudioSources());
        }
    }
}
