/*
 * Handles a spoken end-of-shift request through the EVS service in three steps that share the
 * promptText and evsServiceContext fields. The outer state starts the request, or notes that EVS
 * is unavailable, and plays a prompt. Its next state is either goodbye or a pending state that
 * checks once whether the request has finished. The pending state maps the result code to a prompt
 * text and hands over to a result state that plays it. The callback given to the service only logs
 * the code, so the outcome is read from the context.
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
 * CallMan state to handle "End Housekeeping My Shift" Voice command.
 */
public class EndShiftCMState extends PromptCMState {

    private IEVSService evs;
    private IEVSServiceContext evsServiceContext;
    /**
     * Written by start() and by the pending state's result mapping, and read by both prompt
     * states. It must be set before super.start() plays the prompt.
     */
    String promptText = "";

    public EndShiftCMState(CallMan cm) {
        super("EndShift", cm);
        this.evs = getServer().getEVSService();
    }

    @Override
    public void start() {
        // When EVS is unavailable no request is made, so evsServiceContext stays null and
        // getNextState goes to goodbye after the not-enabled prompt.
        if (!evs.getEVSServiceStatus().isAvailable()) {
            this.info("EVS End Shift: evs integration not enabled for '{}'.", u.getLoginName());
            promptText = "P.evs_not_enabled_end_shift";
        } else {
            this.info("EVS End Shift: invoked for '{}'.", u.getLoginName());
            evsServiceContext = evs.endShift(u.getLoginName(), new EndShiftResultHandler(cm));
            promptText = "P.ok_please_wait_a_moment";
        }
        super.start();
    }

    @Override
    public Prompt getPrompt() {
        this.info("EVS End Shift: EndShiftCMState - getPrompt '{}'.", promptText);
        return new AtomPrompt(promptText);
    }

    @Override
    public CMState getNextState() {
        this.info("EVS End Shift: EndShiftCMState - getNextState.");
        // A null context means no request was started, so there is nothing to wait for.
        if (evsServiceContext == null) {
            return new GoodbyeCMState(cm);
        } else {
            return new EndShiftPendingCMState(cm);
        }
    }

    private class EndShiftPendingCMState extends CMState {
        public EndShiftPendingCMState(CallMan cm) {
            super("EndShiftPending", cm);
        }

        @Override
        public void start() {
            info("EVS End Shift: EndShiftPendingCMState - start for '{}'.", u.getLoginName());
            // Completion is checked only once, when this state starts after the wait prompt has
            // played. A request still running then is cancelled, and the caller hears the problem
            // prompt before goodbye.
            if (evsServiceContext.isComplete()) {
                handleEndShiftResult(evsServiceContext.getResult());
            } else {
                warn("EVS End Shift: timed out for '{}'.", u.getLoginName());
                evsServiceContext.cancel();
                promptBye("P.evs_having_problems_end_shift");
            }
            super.start();
        }

        public void handleEndShiftResult(String resultCode) {
            info("EVS End Shift ResultCode: '{}' for '{}'.", resultCode, u.getLoginName());

            // A code not listed here falls to default and leaves promptText unchanged. The result
            // state then repeats the wait prompt text set in start().
            switch (evs.getResultCode(resultCode)) {
                case SUCCESS:
                    promptText = "P.evs_ending_shift";
                    break;
                case NOT_SIGNED_IN:
                    promptText = "P.evs_have_not_started_shift";
                    break;
                case NOT_KNOWN:
                    promptText = "P.evs_dont_see_you_in_housekeeping";
                    break;
                case UNKNOWN:
                    promptText = "P.evs_having_problems_end_shift";
                    break;
                default:
                    break;
            }
            setState(new EndShiftResultCMState(cm));
        }
    }

    private class EndShiftResultCMState extends PromptCMState {
        public EndShiftResultCMState(CallMan cm) {
            super("EndShiftResult", cm);
        }

        @Override
        public Prompt getPrompt() {
            return new AtomPrompt(promptText);
        }
    }

    /**
     * EVS Service result handler
     */
    private class EndShiftResultHandler implements IEVSServiceCallback {
        private CallMan cm;

        public EndShiftResultHandler(CallMan cm) {
            this.cm = cm;
        }

        @Override
        public void handle(String resultCode) {
            info("EVS End Shift Result Handler: handle - resultCode='{}'", resultCode);
        }
    }
}
