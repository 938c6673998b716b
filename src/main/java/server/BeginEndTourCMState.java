/*
 * Call-manager state that starts or stops a tour for the call's user. It immediately enters an
 * inner prompt state that chooses its message from the requested action and from whether the
 * user's tour option is already set. Once the prompt plays, it stores the requested value in that
 * option. Beginning then moves to TourCMState, and ending moves to GoodbyeCMState.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

//  BeginEndTourCMState
// -------------------------------------------------------------------------------------------------

public class BeginEndTourCMState extends CMState
{
        private boolean bBegin;

        public BeginEndTourCMState(CallMan cm, boolean bBegin)
        {
                super("BeginEndTour", cm);
                this.bBegin = bBegin;
        }

        /**
         * This outer state does nothing itself; all prompting and the option change happen in
         * Tour.
         */
        public void start()
        { setState(new Tour(cm)); }

        private class Tour extends PromptCMState
        {
                public Tour(CallMan cm)
                { super("Tour", cm); }

                public Prompt getPrompt()
                { 
                	// The prompt reflects the option before it changes. For example, asking to
                	// begin while a tour is already set plays "already in progress".
                	if(u.hasOptions(UserInfo.Options.boTour)) {
                		return new AtomPrompt(bBegin ? "P.tour_is_already_in_progress" : "P.ending_tour"); 
                	}
                	else {
                		return new AtomPrompt(bBegin ? "P.beginning_tour" : "P.tour_is_not_in_progress");
                	}
                	
                }
                /**
                 * Writes bBegin even when the tour was already in that state, so repeating a begin
                 * or an end leaves the option unchanged.
                 */
                public void promptPlayed()
                { getUserMan().setOptions(u, UserInfo.Options.boTour, bBegin); }

                public CMState getNextState()
                {
                        // A begin goes on to the tour state even if a tour was already in
                        // progress.
                        if (bBegin)
                                return new TourCMState(cm);
                        return new GoodbyeCMState(cm);
                }

                public void handleCancel()
                { promptBye(bBegin ? "P.cancelled_begin_tour" : "P.cancelled_end_tour"); }
        }
}
