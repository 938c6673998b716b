/*
 * Base state that releases the call manager's speech port as soon as it starts.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class NoSpeechCMState extends CMState {
    protected NoSpeechCMState(String sState, CallMan cm) {
        super(sState, cm);
    }

    public void start()
    {
        cm.freeSpeechPort();
    }
}
