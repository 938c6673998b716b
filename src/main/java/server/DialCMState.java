/*
 * Drives a voice dialog that collects, confirms and checks a phone number before handing the call
 * to PlacePhoneCMState. start enters CheckEnabled, which ends the call if a pager is dialed
 * without a desk phone or no lines are free, and otherwise routes on the number's type either
 * straight to permissions or into ask and confirm states. The inner states share the outer fields
 * pn, pnAreaCode and pnSubscriber: each ask state stores what it recognized before returning the
 * confirm state that reads it. When the locale requires an area code and a full number is
 * rejected, the dialog splits into area code and subscriber steps that are joined into one
 * AreaSubscriber. Paths that are not ended or cancelled converge on CheckPermissions.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements all phone dialing methods */

public class DialCMState extends CMState {

    private static final Logger log = LoggerFactory.getLogger(DialCMState.class);

    /**
     * The number to dial; each ask state replaces it with what it recognized, and on the split
     * path it is replaced by the joined AreaSubscriber.
     */
    private PhoneNumber pn;
    /**
     * Used only on the split area code path; set by AskForAreaCode before ConfirmAreaCode or
     * AskForSubscriber read it.
     */
    private AreaCode pnAreaCode;
    /**
     * Set by AskForSubscriber before ConfirmSubscriber reads it and joins it with pnAreaCode.
     */
    private Subscriber pnSubscriber;

    /**
     * bAfterConfirm lets CheckEnabled skip confirming a given extension; bPager switches prompts,
     * adds the desk phone check and triggers page setup once permissions pass.
     */
    private boolean bAfterConfirm, bPager;

    /**
     * The pn passed in is read only when CheckEnabled runs; depending on its type it is spoken
     * back for confirmation, sent straight to permissions, or replaced by what the caller says.
     */
    public DialCMState(CallMan cm, PhoneNumber pn, boolean bAfterConfirm, boolean bPager) {
        super("Dial", cm);

        this.pn = pn;
        this.bAfterConfirm = bAfterConfirm;

        // Is the user dialing a pager?
        this.bPager = bPager;
    }

    /**
     * The checks run first so that no number is requested while the call cannot be placed.
     */
    public void start() {
        setState(new CheckEnabled(cm));
    }

    /**
     * The order in start matters: the pager test and the line count both end the call before any
     * number dialog begins.
     */
    private class CheckEnabled extends CMState {

        public CheckEnabled(CallMan cm) {
            super("CheckTelephonyEnabled", cm);
        }

        @Override
        public void start() {
            // Check if this is a pager and the current user doesn't have a desk phone
            if (bPager && u.getOrAllocSyvarioDeskOrDynamicPhone().equals("")) {
                // promptBye ends the dialog, and the return keeps the switch below from also
                // setting a state.
                promptBye("P.no_desk_phone_for_page");
                return;
            }

            // Check for phone lines
            if (getServer().getPhoneMan().getCountLinesAvailable(pn.getPBXSite()) == 0) {
                // Lines are counted on the number's PBX site, not the user's.
                log.info("No phone lines available");
                promptBye(getNoLinesAvailablePrompt(pn.getPBXSite()));
                return;
            }

            // Jump to state specific for number type
            switch (pn.getType()) {
                // Routing by type: 0 asks for an extension; 1 confirms the given extension, or
                // goes straight to permissions when bAfterConfirm is set; 2 asks for a full
                // number; 3 confirms the given number; any other type skips the dialog entirely.
                case 0:
                    setState(new AskForExtension(cm));
                    break;
                case 1:
                    if (bAfterConfirm)
                        setState(new CheckPermissions(cm, pn));
                    else
                        setState(new ConfirmExtension(cm));
                    break;
                case 2:
                    setState(new AskForAreaSubscriber(cm, false));
                    break;
                case 3:
                    setState(new ConfirmAreaSubscriber(cm));
                    break;
                default:
                    setState(new CheckPermissions(cm, pn));
                    break;
            }
        }
    }

    /**
     * Every inner state delegates its cancel here, so a cancel anywhere in the dialog ends with
     * the same prompt.
     */
    @Override
    public void handleCancel() {
        promptBye("P.cancelled_call");
    }

    /* EXTENSION NUMBER STATES */

    private class AskForExtension extends AskForPhoneNumberCMState {

        /**
         * The first ask uses an escalating prompt; retries build the state again with a CatPrompt
         * that starts with a try again message.
         */
        public AskForExtension(CallMan cm) {
            this(cm, new EscalatingPrompt(bPager ? "P.say_the_pager_number" : "P.say_the_extension"));
        }

        public AskForExtension(CallMan cm, Prompt prompt) {
            super("AskForExtension", cm, "Extension_K", prompt);
        }

        /**
         * Stores the recognized number in the outer field before building ConfirmExtension, which
         * speaks pn back.
         */
        @Override
        public CMState getNextState(PhoneNumber pn) {
            DialCMState.this.pn = pn;
            return new ConfirmExtension(cm);
        }

        /**
         * Skips the yes or no step and goes straight to permissions with the recognized number.
         */
        @Override
        public CMState getNextStateAfterConfirm(PhoneNumber pn) {
            DialCMState.this.pn = pn;
            return new CheckPermissions(cm, pn);
        }

        /**
         * Restarts this state with a try again prefix; the pager flag keeps the wording matched to
         * what is being dialed.
         */
        @Override
        public void handleConfirmFailed() {
            setState(new AskForExtension(cm, new CatPrompt("P.try_again", bPager ? "P.say_the_pager_number" : "P.say_the_extension")));
        }

        @Override
        public void handleCancel() {
            DialCMState.this.handleCancel();
        }

        /**
         * Reports the outer pager flag to the base class.
         */
        @Override
        protected boolean isPagerNumber() {
            return bPager;
        }
    }

    private class ConfirmExtension extends YesOrNoCMState {

        public ConfirmExtension(CallMan cm) {
            super("ConfirmExtension", cm);
        }

        /**
         * Reads pn when the prompt is built, so it speaks whatever the preceding ask state or the
         * constructor stored.
         */
        public Prompt getPrompt() {
            return new CatPrompt(pn.getPrompt(), "P.is_this_correct");
        }

        public void handleYes() {
            setState(new CheckPermissions(cm, pn));
        }

        /**
         * Unlike handleConfirmFailed in AskForExtension, this retry prompt wraps an
         * EscalatingPrompt after the try again message.
         */
        public void handleNo() {
            setState(new AskForExtension(cm, new CatPrompt("P.try_again",
                    new EscalatingPrompt(bPager ? "P.say_the_pager_number" : "P.say_the_extension"))));
        }

        public void handleCancel() {
            DialCMState.this.handleCancel();
        }
    }

    /* AREA CODE - SUBSCRIBER STATES */

    private class AskForAreaSubscriber extends AskForPhoneNumberCMState {

        /**
         * True once a full number was rejected; in a locale without a required area code it
         * switches to a prompt asking for the area code to be included.
         */
        private boolean bAfterConfirmFailed;

        public AskForAreaSubscriber(CallMan cm, boolean bAfterConfirmFailed) {
            super("AskForAreaSubscriber", cm, "AreaSubscriber_K");
            this.bAfterConfirmFailed = bAfterConfirmFailed;
        }

        /**
         * The prompt is chosen at prompt time rather than passed to the constructor, so it follows
         * the locale and the retry flag.
         */
        public Prompt getPrompt() {
            // With a required area code the choice depends only on bPager, so such a locale never
            // uses the include area code retry variant.
            if (getLocaleMan().isRequireAreaCode())
                return new AtomPrompt(bPager ? "P.say_the_area_code_and_number_of_pager" : "P.say_the_area_code_and_number");
            else {
                return new AtomPrompt(bAfterConfirmFailed ? "P.say_the_full_number_include_area_code" : "P.say_the_full_number");
            }
        }

        @Override
        public CMState getNextState(PhoneNumber pn) {
            DialCMState.this.pn = pn;
            return new ConfirmAreaSubscriber(cm);
        }

        @Override
        public CMState getNextStateAfterConfirm(PhoneNumber pn) {
            DialCMState.this.pn = pn;
            return new CheckPermissions(cm, pn);
        }

        /**
         * Worked case: without a required area code the first failure asks again with
         * bAfterConfirmFailed true; with one, the caller moves to AskForAreaCode and then to
         * AskForSubscriber.
         */
        @Override
        public void handleConfirmFailed() {
            // Force user to say the area code separately
            if (!getLocaleMan().isRequireAreaCode())
                setState(new AskForAreaSubscriber(cm, true));
            else
                setState(new AskForAreaCode(cm));
        }

        @Override
        public void handleCancel() {
            DialCMState.this.handleCancel();
        }
    }

    private class ConfirmAreaSubscriber extends YesOrNoCMState {

        public ConfirmAreaSubscriber(CallMan cm) {
            super("ConfirmAreaSubscriber", cm);
        }

        public Prompt getPrompt() {
            return new CatPrompt(pn.getPrompt(), "P.is_this_correct");
        }

        public void handleYes() {
            setState(new CheckPermissions(cm, pn));
        }

        /**
         * This mirrors handleConfirmFailed in AskForAreaSubscriber, so a spoken no and a failed
         * confirmation lead to the same next state.
         */
        public void handleNo() {
            if (!getLocaleMan().isRequireAreaCode())
                setState(new AskForAreaSubscriber(cm, true));
            else
                setState(new AskForAreaCode(cm));
        }

        public void handleCancel() {
            DialCMState.this.handleCancel();
        }
    }

    /**
     * First half of the split path; the casts below require the recognized number to be an
     * AreaCode.
     */
    private class AskForAreaCode extends AskForPhoneNumberCMState {

        public AskForAreaCode(CallMan cm) {
            this(cm, new AtomPrompt("P.say_just_the_area_code"));
        }

        public AskForAreaCode(CallMan cm, Prompt prompt) {
            super("AskForAreaCode", cm, "AreaCode_K", prompt);
        }

        public CMState getNextState(PhoneNumber pn) {
            pnAreaCode = (AreaCode)pn;
            return new ConfirmAreaCode(cm);
        }

        /**
         * Skips ConfirmAreaCode and asks for the rest of the number directly.
         */
        @Override
        public CMState getNextStateAfterConfirm(PhoneNumber pn) {
            pnAreaCode = (AreaCode)pn;
            return new AskForSubscriber(cm);
        }

        public void handleConfirmFailed() {
            // Try again with a more verbose prompt
            setState(new AskForAreaCode(cm, new CatPrompt("P.try_again", "P.say_just_the_area_code")));
        }

        public void handleCancel() {
            DialCMState.this.handleCancel();
        }
    }

    private class ConfirmAreaCode extends YesOrNoCMState {

        public ConfirmAreaCode(CallMan cm) {
            super("ConfirmAreaCode", cm);
        }

        /**
         * pnAreaCode is set here because ConfirmAreaCode is only built by
         * AskForAreaCode.getNextState, which assigns it first.
         */
        public Prompt getPrompt() {
            return new CatPrompt(pnAreaCode.getPrompt(), "P.is_this_correct");
        }

        public void handleYes() {
            setState(new AskForSubscriber(cm));
        }

        public void handleNo() {
            setState(new AskForAreaCode(cm, new CatPrompt("P.try_again", "P.say_just_the_area_code")));
        }

        public void handleCancel() {
            DialCMState.this.handleCancel();
        }
    }

    /**
     * Second half of the split path; every state that creates it runs after an AskForAreaCode
     * result, so pnAreaCode is set when the number is joined.
     */
    private class AskForSubscriber extends AskForPhoneNumberCMState {

        public AskForSubscriber(CallMan cm) {
            this(cm, new EscalatingPrompt("P.say_the_rest_of_the_number"));
        }

        public AskForSubscriber(CallMan cm, Prompt prompt) {
            super("AskForSubscriber", cm, "Subscriber_K", prompt);
        }

        public CMState getNextState(PhoneNumber pn) {
            pnSubscriber = (Subscriber)pn;
            return new ConfirmSubscriber(cm);
        }

        /**
         * The parameter shadows the outer pnSubscriber field, so the joined number uses the
         * subscriber just recognized, not the stored one.
         */
        @Override
        public CMState getNextStateAfterConfirm(PhoneNumber pnSubscriber) {
            // Place the call
            pn = new AreaSubscriber(
                    u.getLocalSite(),
                    pnAreaCode,
                    (Subscriber)pnSubscriber,
                    u.getPIN());
            return new CheckPermissions(cm, pn);
        }

        public void handleConfirmFailed() {
            setState(new AskForSubscriber(cm, new CatPrompt("P.try_again", "P.say_the_rest_of_the_number")));
        }

        public void handleCancel() {
            DialCMState.this.handleCancel();
        }
    }

    private class ConfirmSubscriber extends YesOrNoCMState {

        public ConfirmSubscriber(CallMan cm) {
            super("ConfirmSubscriber", cm);
        }

        public Prompt getPrompt() {
            return new CatPrompt(pnSubscriber.getPrompt(), "P.is_this_correct");
        }

        /**
         * Joins the stored area code and subscriber with the user's local site and PIN, the same
         * way getNextStateAfterConfirm in AskForSubscriber does.
         */
        public void handleYes() {
            // Place the call
            pn = new AreaSubscriber(
                    u.getLocalSite(),
                    pnAreaCode,
                    pnSubscriber,
                    u.getPIN());
            setState(new CheckPermissions(cm, pn));
        }

        public void handleNo() {
            setState(new AskForSubscriber(cm, new CatPrompt("P.try_again", "P.say_the_rest_of_the_number")));
        }

        public void handleCancel() {
            DialCMState.this.handleCancel();
        }
    }

    /**
     * Runs the shared permission check on pn and supplies the state to enter after it.
     */
    private class CheckPermissions extends CheckPhonePermissionsCMState {

        public CheckPermissions(CallMan cm, PhoneNumber pn) {
            super(cm, pn);
        }

        public CMState getNextState() {
            // Page setup changes pn only here, after all ask and confirm steps have finished.
            if (bPager)
                pn.applyPageSetUp(u);
            return new PlacePhoneCMState(cm, pn);
        }
    }
}
