/*
 * Ends a user's break through the EVS service. start either sends endBreak and says "please wait",
 * or says the integration is not enabled. After that prompt, getNextState goes to goodbye if no
 * request was sent, and otherwise to a pending state that checks the returned context once. A
 * complete result is mapped to a prompt and spoken by a result state; an unfinished request is
 * cancelled and the caller hears a problem prompt before goodbye. promptText is shared by the
 * outer and inner states, and the callback is not used to get the result.
 */
package com.syvario.voice.server.call.manager.state;

import com.syvario.evs.voice.client.api.IEVSService;
import com.syvario.evs.voice.client.api.IEVSServiceCallback;
import com.syvario.evs.voice.client.api.IEVSServiceContext;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import server.CallMan;
import server.GoodbyeCMState;
import server.PromptCMState;

public class EndBreakCMState
        extends PromptCMState
{

    private IEVSService evs;
    private IEVSServiceContext evsServiceContext;
    /**
     * Written by start and by handleEndBreakResult, and read by both getPrompt methods.
     */
    String promptText = "";

    public EndBreakCMState(CallMan cm)
    {
        super("EndBreak", cm);
        evs = getServer().getEVSService();
    }

    @Override
    public void start()
    {
        // This availability check decides whether a service context exists, and getNextState
        // relies on that context.
        if (!evs.getEVSServiceStatus().isAvailable())
        {
            info("EVS End Break: evs integration not enabled for '{}'.", u.getLoginName());
            promptText = "P.evs_not_enabled_end_break";
        }
        else
        {
            info("EVS End Break: invoked for '{}'.", u.getLoginName());
            // The call returns a context straight away; its result is read later by the pending
            // state.
            evsServiceContext = evs.endBreak(u.getLoginName(), new EndBreakResultHandler(cm));
            promptText = "P.ok_please_wait_a_moment";
        }
        // promptText is set before PromptCMState's start runs, and getPrompt reads it.
        super.start();
    }

    @Override
    public Prompt getPrompt()
    {
        info("EVS End Break: EndBreakCMState - getPrompt '{}'.", promptText);
        return new AtomPrompt(promptText);
    }

    @Override
    public CMState getNextState()
    {
        info("EVS End Break: EndBreakCMState - getNextState.");
        // if there isn't a valid context, we never invoked the EVS service call
        // so just take a reasonable exit
        if (evsServiceContext == null)
        {
            return new GoodbyeCMState(cm);
        }
        return new EndBreakPendingCMState(cm);
    }

    private class EndBreakPendingCMState
            extends CMState
    {
        public EndBreakPendingCMState(CallMan cm)
        {
            super("EndBreakPending", cm);
        }

        @Override
        public void start()
        {
            info("EVS End Break: EndBreakPendingCMState - start for '{}'.", u.getLoginName());
            // Checked once, with no waiting: an unfinished request at this point is treated as a
            // timeout.
            if (evsServiceContext.isComplete())
            {
                handleEndBreakResult(evsServiceContext.getResult());
            }
            else
            {
                warn("EVS End Break: timed out for '{}'.", u.getLoginName());
                evsServiceContext.cancel();
                promptBye("P.evs_having_problems_end_break");
            }
            super.start();
        }

        public void handleEndBreakResult(String resultCode)
        {
            info("EVS End Break ResultCode: '{}' for '{}'.", resultCode, u.getLoginName());
            // The service maps the raw string to a code. An unmatched code leaves promptText as
            // the "please wait" text set in start.
            switch (evs.getResultCode(resultCode))
            {
                case SUCCESS:
                    promptText = "P.evs_ending_break";
                    break;
                case NOT_ON_BREAK:
                    promptText = "P.evs_have_not_started_break";
                    break;
                case NOT_SIGNED_IN:
                    promptText = "P.evs_you_have_not_started_shift_cant_end_break";
                    break;
                case NOT_KNOWN:
                    promptText = "P.evs_dont_see_you_in_housekeeping";
                    break;
                case UNKNOWN:
                    promptText = "P.evs_having_problems_end_break";
                    break;
                default:
                    break;
            }
            // The result state plays whichever promptText was chosen above.
            setState(new EndBreakResultCMState(cm));
        }
    }

    private class EndBreakResultCMState
            extends PromptCMState
    {
        public EndBreakResultCMState(CallMan cm)
        {
            super("EndBreakResult", cm);
        }

        @Override
        public Prompt getPrompt()
        {
            return new AtomPrompt(promptText);
        }
    }

    private class EndBreakResultHandler
            implements
                IEVSServiceCallback
    {
        private CallMan cm;

        public EndBreakResultHandler(CallMan cm)
        {
            this.cm = cm;
        }

        /**
         * Only logs; the result is read from the context in EndBreakPendingCMState.start.
         */
        public void handle(String resultCode)
        {
            info("EVS End Break Result Handler: handle - resultCode='{}'", resultCode);
            // we don't respond to this, we will get the result on our context at our leisure
        }

    }
}
