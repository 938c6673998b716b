/*
 * Base for states that speak one prompt and then move on. The constructors chain down to one that
 * stores the next state and the prompt; forms that leave out the next state use a new
 * GoodbyeCMState. invoke plays the prompt text on the speech port, and on completion the
 * promptPlayed hook runs before the switch to getNextState. A speech error goes to handleCancel
 * instead.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

////////////////////////////////////////////////////////////////////////////////
//
//  PROMPT CM STATES
//
////////////////////////////////////////////////////////////////////////////////

// An in-progress state that plays a prompt. By default, when the prompt completes
// processing, the replacement state is GoodbyeCMState.

public abstract class PromptCMState extends SpeechCMState
{
    private static final Logger log = LoggerFactory.getLogger(PromptCMState.class);
    // Instance variables

    protected CMState csNext;
    /**
     * May be null; a subclass that builds its prompt overrides getPrompt, because the default
     * asserts it is set.
     */
    protected Prompt pr;

    // Constructors

    public PromptCMState(String sState, CallMan cm, CMState csNext, Prompt pr)
    {
        super(sState, cm);
        this.csNext = csNext;
        this.pr = pr;
    }

    public PromptCMState(String sState, CallMan cm, CMState csNext, String sPrompt)
    {
        this(sState, cm, csNext, new AtomPrompt(sPrompt));
    }

    public PromptCMState(String sState, CallMan cm, CMState csNext)
    {
        this(sState, cm, csNext, (Prompt)null);
    }

    public PromptCMState(String sState, CallMan cm, String sPrompt)
    {
        // The goodbye state is created when this state is constructed, not when the prompt ends.
        this(sState, cm, new GoodbyeCMState(cm), sPrompt);
    }

    public PromptCMState(String sState, CallMan cm, Prompt pr)
    {
        this(sState, cm, new GoodbyeCMState(cm), pr);
    }

    public PromptCMState(String sState, CallMan cm)
    {
        this(sState, cm, new GoodbyeCMState(cm), (Prompt)null);
    }

    // Helpers

    public CMState getNextState()
    {
        return csNext;
    }

    // SpeechCMState overrides

    protected void invoke()
    {
        // Marked in progress while speaking, so responses that arrive meanwhile go to
        // handleInProgressResponse, which only logs them.
        setInProgress(true);
        getSpeechPort().playPrompt(getPromptText(getPrompt()));
    }

    public void handleSpeakComplete()
    {
        setInProgress(false);
        // The hook runs before the state change, while this state is still current.
        promptPlayed();
        setState(getNextState());
    }

    public void handleInProgressResponse(String sResponse)
    {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), sResponse));
    }

    public void handleSpeakError()
    {
        // A speech failure is treated as a cancel, so the next state is not entered.
        handleCancel();
    }

    // Responsibilities

    protected void promptPlayed()
    {
    }

    public Prompt getPrompt()
    {
        Debug.assertx(pr != null);
        return pr;
    }
}
