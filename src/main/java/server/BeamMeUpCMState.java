/*
 * Call-manager prompt state that plays either the beam-down or the beam-up prompt, chosen by the
 * flag given at construction. Cancelling ends the call through promptBye with a cancellation
 * prompt.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

//  BeamMeUpCMState
// -------------------------------------------------------------------------------------------------

public class BeamMeUpCMState extends PromptCMState
{
        private boolean bDown;

        public BeamMeUpCMState(CallMan cm, boolean bDown)
        {
                super("BeamMeUp", cm);
                this.bDown = bDown;
        }

        public Prompt getPrompt()
        { return new AtomPrompt(bDown ? "P.beam_down" : "P.beam_up"); }

        public void handleCancel()
        { promptBye("P.cancelled_beam_me_up"); }
}
