/*
 * Runs a scripted welcome tutorial for a caller as a chain of nested call states, each naming the
 * state that follows it. ConfirmWelcome waits for a button press, ExplainDosAndDonts and
 * ExplainCommands play explanations, ExplainCalls waits for a press again, RecognizeCommand
 * listens for one spoken command, and SimulateCall and Final play a mock call and a closing
 * prompt. Button waits go through WaitForButtonPress, which replays a reminder every five seconds
 * until the call button is pressed. Most inner states pass cancel, and DND while waiting, to the
 * outer handleCancel, so they end with the same cancellation prompt.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

public class WelcomeCMState extends CMState {

    /**
     * Delay before WaitForButtonPress replays its reminder; 5000 ms gives the caller five seconds
     * to press before hearing it again.
     */
    private static final long cPushButtonTimeoutMillis = 5000;

    public WelcomeCMState(CallMan cm) {
        super("WelcomeWizard", cm);
    }

    public void start() {
        // The outer state only hands off to the first step; every later step is reached through
        // the successor each inner state returns.
        setState(new ConfirmWelcome(cm));
    }

    public void handleCancel() {
        // Shared exit for the tutorial: inner states call this through WelcomeCMState.this, so a
        // cancel at those steps plays the same message.
        promptBye("P.cancelled_welcome");
    }

    // =========================================================================

    private class ConfirmWelcome extends PromptAndWaitForButtonPress {
        public ConfirmWelcome(CallMan cm) {
            super("ConfirmWelcome", cm); 
        }
        /**
         * Entered only when the caller presses the call button during the wait that follows the
         * welcome prompt.
         */
        public CMState getTouchState() {
            return new ExplainDosAndDonts(cm);
        }
        public Prompt getPrompt() {
            // The welcome and confirm prompts are joined with a SilencePrompt(0.3) between them;
            // since getTimeoutPrompt is not overridden, this whole prompt is also the reminder.
            return new CatPrompt("P.welcome_welcome", new CatPrompt(new SilencePrompt(0.3), "P.welcome_confirm"));
        }
    }

    // =========================================================================

    private class ExplainDosAndDonts extends PromptCMState {
        public ExplainDosAndDonts(CallMan cm) {
            super("ExplainDosAndDonts", cm);
        }
        public CMState getNextState() {
            return new ExplainCommands(cm);
        }
        public Prompt getPrompt() {
            return new FatPrompt(
                "S.5,P.welcome_explain_yes_or_no,S1,P.welcome_dos_and_donts,P.welcome_cannot_understand,P.welcome_six_inches_from_chin"
            );
        }
        public void handleCancel() {
            WelcomeCMState.this.handleCancel();
        }
    }

    // =========================================================================

    private class ExplainCommands extends PromptCMState {
        public ExplainCommands(CallMan cm) {
            super("ExplainCommands", cm);
        }
        public CMState getNextState() {
            return new ExplainCalls(cm);
        }
        public Prompt getPrompt() {
            // The spec string is paired with the user's genie prompt, the same prompt
            // RecognizeCommand later plays while listening.
            return new FatPrompt(
                "P.welcome_can_do_more_than_make_calls,P.welcome_just_give_me_a_simple_voice_command,1,S.5,P.welcome_when_you_hear_that_prompt",
                u.getGeniePrompt()
            );
        }
        public void handleCancel() {
            WelcomeCMState.this.handleCancel();
        }
    }

    // =========================================================================

    private class ExplainCalls extends PromptAndWaitForButtonPress {
        public ExplainCalls(CallMan cm) {
            super("ExplainCalls", cm); 
        }
        public Prompt getPrompt() {
            return new FatPrompt(
                "P.welcome_how_you_make_a_call,P.welcome_finding_tom_jones,S.5,P.welcome_the_two_of_you_will_be_connected,S1,P.welcome_sometimes_i_will_misunderstand_you,S.5,P.welcome_your_turn"
            );
        }
        /**
         * Overrides the default of replaying getPrompt, so a timeout plays only a short reminder
         * instead of the whole call explanation.
         */
        public Prompt getTimeoutPrompt() {
            return new AtomPrompt("P.welcome_say_call_tom_jones");
        }
        public CMState getTouchState() {
            // The phrase to listen for is looked up through Text.get; CommandResult later hands
            // back the SimulateCall state and this confirm prompt.
            return new RecognizeCommand(
                cm,
                Text.get("T.call tom jones"),
                new SimulateCall(cm), 
                new FatPrompt("P.itys_to_call,P.welcome_tom_jones")
            );
        }
        public void handleCancel() {
            WelcomeCMState.this.handleCancel();
        }
    }

    // =========================================================================

    private class SimulateCall extends PromptCMState {
        public SimulateCall(CallMan cm) {
            super("SimulateCall", cm);
        }
        public Prompt getPrompt() {
            return new FatPrompt(
                "P.welcome_finding_tom_jones,S1,P.new_party,P.welcome_this_is_tom,P.party_left,P.welcome_final_1"
            );
        }
        public CMState getNextState() {
            return new Final(cm);
        }
        public void handleCancel() {
            WelcomeCMState.this.handleCancel();
        }
    }

    // =========================================================================

    private class Final extends PromptCMState {
        public Final(CallMan cm) {
            // Final passes its single prompt name to the PromptCMState constructor instead of
            // overriding getPrompt, and defines no getNextState of its own.
            super("Final", cm, "P.welcome_final_2");
        }
        public void handleCancel() {
            WelcomeCMState.this.handleCancel();
        }
    }

    // =========================================================================

    private abstract class PromptAndWaitForButtonPress extends PlayPromptCMState {
        public PromptAndWaitForButtonPress(String sName, CallMan cm) {
            super(sName, cm);
        }
        public CMState getNextState() {
            // The state after each of these prompts is a WaitForButtonPress aimed at the
            // subclass's touch state, with getTimeoutPrompt as its reminder.
            return new WaitForButtonPress(cm, getTouchState(), getTimeoutPrompt());
        }
        public Prompt getTimeoutPrompt() {
            return getPrompt();
        }
        public abstract CMState getTouchState();
    }

    // =========================================================================

    private class WaitForButtonPress extends CMState {
        
        /**
         * Target for a call-button press; it is handed unchanged to each replacement wait, so
         * repeated timeouts keep the same destination.
         */
        private CMState csNext;
        private Prompt prTimeout;
        
        class Timer extends Q.Event {
            private Prompt prTimeout;
            public Timer(Prompt prTimeout) {
                this.prTimeout = prTimeout;
            }
            public void log() {
            }
            public void dispatch() {
                // When isDead() is true nothing happens; otherwise the reminder plays and a fresh
                // wait is installed, whose start posts another timer, so reminders repeat every
                // 5000 ms until a press or cancel.
                if (!isDead())
                    prompt(prTimeout, new WaitForButtonPress(cm, csNext, prTimeout));
            }
        }

        public WaitForButtonPress(CallMan cm, CMState csNext) {
            // Without an explicit reminder, the generic press-button prompt is used.
            this(cm, csNext, new AtomPrompt("P.welcome_press_button"));
        }
        public WaitForButtonPress(CallMan cm, CMState csNext, Prompt prTimeout) {
            super("WaitForButtonPress", cm);
            this.csNext = csNext;
            this.prTimeout = prTimeout;
        }
        public void start() {
            // The timer is not withdrawn when the caller presses; Timer.dispatch depends on its
            // isDead check instead.
            getServer().post(cPushButtonTimeoutMillis, new Timer(prTimeout));
        }
        public void handleTouchCall() {
            setState(csNext);
        }
        public void handleTouchDND() {
            // DND during the wait is treated as cancelling the tutorial.
            handleCancel();
        }
        public void handleCancel() {
            WelcomeCMState.this.handleCancel();
        }
    }

    // =========================================================================

    private class RecognizeCommand extends DialogCMState {

        private String sCommand;
        private CMState csNext;
        private Prompt pConfirm;

        public RecognizeCommand(CallMan cm, String sCommand, CMState csNext, Prompt pConfirm) {
            super("RecognizeCommand", cm);
            this.sCommand = sCommand;
            this.csNext = csNext;
            this.pConfirm = pConfirm;
            // The recognizer is bound to this state in the constructor, so its grammar can read
            // sCommand and its result can return csNext and pConfirm.
            setRecognizer(new CommandRecognizer(this));
        }
        public Prompt getPrompt() {
            return u.getGeniePrompt();
        }
        public void handleCancel() {
            WelcomeCMState.this.handleCancel();
        }
        public void handleTouchCall() {
            // A call-button press restarts recognition with a new state holding the same command,
            // next state and confirm prompt.
            setState(new RecognizeCommand(cm, sCommand, csNext, pConfirm));
        }

        // =====================================================================

        private class CommandRecognizer extends Recognizer {
            
            public CommandRecognizer(RecognizeCMState cs) {
                super(cs);
            }
            
            public String createGrammar() {
                CommandGrammar g = new CommandGrammar();
                g.init(getParty());
                // The grammar is rebuilt for each call using the caller's party, and the string
                // from writeJITFile is what createGrammar returns.
                return g.writeJITFile();
            }

            //==================================================================

            private class CommandGrammar extends JITGrammar {

                public String getRoot() {
                    return "Main";
                }

                public CommandGrammar() {
                    super("Command");
                    // Rules are added in the constructor, so the set is complete before init and
                    // writeJITFile run.
                    makeRuleSet();
                }
                
                private void makeRuleSet() {
                    // Main is the only rule and matches the name getRoot returns.
                    rs.add(new DynamicGrammar.Rule("Main", new Command(), true));
                }
                
                private class Command extends DynamicGrammar.Phrase {
                    public void write(SRGSWriter w) {
                        PreparedNameWriter pw = new PreparedNameWriter(w);
                        w.startOneOf(false);
                        w.startItem(false);
                            // The single alternative is the command trimmed and lowercased, e.g. "
                            // Call Home " becomes "call home", before prepareSpokenName; the tag
                            // sets out.snName to "0" for that one item.
                            pw.write(prepareSpokenName(sCommand.trim().toLowerCase()));
                            w.writeTag("out.snName = \"0\";");
                        w.endItem();
                        w.endOneOf();
                    }
                }
            }

            //==================================================================

            public String getGrammarName() {
                return "recognizecommand";
            }
            public DialogResult processResult(int iInterp) {
                return new CommandResult(this, iInterp);
            }

            private class CommandResult extends DialogResult {
                public CommandResult(CommandRecognizer d, int iInterp) {
                    super(d, iInterp);
                }
                public CMState getActionState(CallMan cm) {
                    // Any accepted interpretation leads to the same state; iInterp plays no part
                    // in the choice.
                    return csNext;
                }
                public Prompt getConfirmPrompt(CallMan cm) {
                    return pConfirm;
                }
                public String toString() {
                    return "RecognizeCommand";
                }
            }
        }
        
    }
    
}
