/*
 * Announces and then plays a test tone repeatedly. start speaks the announcement and then enters
 * Play, whose next state is always a new Play with a beep followed by the tone, so playback
 * repeats. Cancel ends the loop with a goodbye prompt.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class PlayTestToneCMState extends CMState
{
    public PlayTestToneCMState(CallMan cm)
    {
        super("PlayTestTone", cm);
    }

    public void start()
    {
        prompt("P.playing_test_tone", new Play(cm, new AtomPrompt(
            "P.test_tone")));
    }

    private class Play extends PromptCMState
    {
        public Play(CallMan cm, Prompt pr)
        {
            super("Play", cm, pr);
        }

        public void handleCancel()
        {
            promptBye("P.cancelled_play_test_tone");
        }

        public CMState getNextState()
        {
            return new Play(cm, new CatPrompt("P.beep", "P.test_tone"));
        }
    }
}
