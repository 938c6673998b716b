/*
 * Handles a spoken start-break request through the EVS service in three steps that share the
 * promptText and evsServiceContext fields. The outer state starts the request, or notes that EVS
 * is unavailable, and plays a prompt. Its next state is goodbye when no request was made, or else
 * a pending state. That state reads the result once from the context, picks a prompt text for it
 * and hands over to a result state that plays the text. The callback given to the service only
 * logs the code it receives.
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

/**
 * CallMan state to handle "Start My Break" Voice command.
 */
public class StartBreakCMState extends PromptCMState {

    private IEVSService evs;
    private IEVSServiceContext evsServiceContext;
    /**
     * Set by start() and by the result mapping, and read by both prompt states through the shared
     * outer instance.
     */
    String promptText = "";

    public StartBreakCMState(CallMan cm) {
        super("StartBreak", cm);
        this.evs = getServer().getEVSService();
    }

    @Override
    public void start() {
        // When EVS is unavailable no request is made, so evsServiceContext stays null and
        // getNextState goes to goodbye after the not-enabled prompt.
        if (!evs.getEVSServiceStatus().isAvailable()) {
            this.info("EVS Start Break: evs integration not enabled for '{}'.", u.getLoginName());
            promptText = "P.evs_not_enabled_start_break";
        } else {
            this.info("EVS Start Break: invoked for '{}'.", u.getLoginName());
            evsServiceContext = evs.startBreak(u.getLoginName(), new StartBreakResultHandler(cm));
            promptText = "P.ok_please_wait_a_moment";
        }
        super.start();
    }

    @Override
    public Prompt getPrompt() {
        this.info("EVS Start Break: StartBreakCMState - getPrompt '{}'.", promptText);
        return new AtomPrompt(promptText);
    }

    @Override
    public CMState getNextState() {
        this.info("EVS Start Break: StartBreakCMState - getNextState.");
        // A null context means no request was started, so there is nothing to wait for.
        if (evsServiceContext == null) {
            return new GoodbyeCMState(cm);
        } else {
            return new StartBreakPendingCMState(cm);
        }
    }

    private class StartBreakPendingCMState extends CMState {
        public StartBreakPendingCMState(CallMan cm) {
            super("StartBreakPending", cm);
        }

        @Override
        public void start() {
            info("EVS Start Break: StartBreakPendingCMState - start for '{}'.", u.getLoginName());
            // Completion is checked only once, when this state starts after the wait prompt has
            // played. If the request is still running, it is cancelled and the caller hears the
            // problem prompt before goodbye.
            if (evsServiceContext.isComplete()) {
                handleStartBreakResult(evsServiceContext.getResult());
            } else {
                warn("EVS Start Break: timed out for '{}'.", u.getLoginName());
                evsServiceContext.cancel();
                promptBye("P.evs_having_problems_start_break");
            }
            super.start();
        }

        public void handleStartBreakResult(String resultCode) {
            info("EVS Start Break ResultCode: '{}' for '{}'.", resultCode, u.getLoginName());
            // NOT_ALLOWED and UNKNOWN both give the problem prompt. A code not listed falls to
            // default and leaves promptText at the wait prompt set in start(), which the result
            // state then plays again.
            switch (evs.getResultCode(resultCode)) {
                case SUCCESS:
                    promptText = "P.evs_starting_break";
                    break;
                case NOT_OFF_BREAK:
                    promptText = "P.evs_you_already_started_break";
                    break;
                case NOT_SIGNED_IN:
                    promptText = "P.evs_you_have_not_started_shif_cant_start_break";
                    break;
                case NOT_KNOWN:
                    promptText = "P.evs_dont_see_you_in_housekeeping";
                    break;
                case NOT_ALLOWED:
                    promptText = "P.evs_having_problems_start_break";
                    break;
                case UNKNOWN:
                    promptText = "P.evs_having_problems_start_break";
                    break;
                default:
                    break;
            }

            setState(new StartBreakResultCMState(cm));
        }
    }

    private class StartBreakResultCMState extends PromptCMState {
        public StartBreakResultCMState(CallMan cm) {
            super("StartBreakResult", cm);
        }

        @Override
        public Prompt getPrompt() {
            return new AtomPrompt(promptText);
        }
    }

    /**
     * EVS Service result handler
     */
    private class StartBreakResultHandler implements IEVSServiceCallback {
        private CallMan cm;

        public StartBreakResultHandler(CallMan cm) {
            this.cm = cm;
        }

        @Override
        public void handle(String resultCode) {
            info("EVS Start Break Result Handler: handle - resultCode='{}'", resultCode);
        }
    }
}
