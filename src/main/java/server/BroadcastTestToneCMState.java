/*
 * Sends a test tone to the site's everyone group: start moves to a state that posts a
 * BroadcastEvent with a delay argument of 500 and turns this call manager inactive. When the event
 * runs it creates a separate VMI call manager on the user's site and puts it in a Broadcast state
 * that plays the tone prompt ten times, with the current user as the only invitee and every user
 * counted as available.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * Broadcast TestTone.
 */
public class BroadcastTestToneCMState extends CMState {
    private String sEveryone;
    /**
     * Holds only this state's user; the Broadcast state returns this set as its invitees.
     */
    private UserSet usInvitees = new UserSet(getUser());
    private static final int cIterations = 10;  // Number of times to repeat the test tone.

    public BroadcastTestToneCMState(CallMan cm)  {
        super("BroadcastTestTone", cm);
        sEveryone = GroupMan.getEveryone(getSite().getName());
    }

    public void start() {
        setState(new StartBroadcast(cm));
    }

    private class StartBroadcast extends CMState {
        public StartBroadcast(CallMan cm) {
            super("StartBroadcast", cm);
        }

        public void start() {
            getServer().post(500, new BroadcastEvent());
            setState(new InactiveCMState(cm));
        }
    }

    private class BroadcastEvent extends Q.Event {
        public void dispatch() {
            // The broadcast runs on its own call manager, not the one that started the test.
            VMI vmi = new VMI(BroadcastTestToneCMState.this.getServer(), "TestTone",
                    BroadcastTestToneCMState.this.getUser().getSiteName());
            vmi.getCallMan().setState(new Broadcast(vmi.getCallMan(), BroadcastTestToneCMState.this.sEveryone));
        }
    }

    private class Broadcast extends PromptBroadcastCMState  {
        public Broadcast(CallMan cm, String sEveryone) {
            super("BroadcastTestTone", cm, sEveryone, false);
        }

        protected Prompt getPrompt() {
            CatPrompt p = new CatPrompt();
            for (int i = 0; i < cIterations; i++) {
                p.add("P.test_tone");
            }
            return p;
        }

        protected void invoke() {
        }

        protected UserSet getInvitees() {
            return BroadcastTestToneCMState.this.usInvitees;
        }

        protected GroupBroadcastCall getCall(Group g, int iPriority) {
            return new TestToneBroadcastCall(p, g, iPriority);
        }

        protected class TestToneBroadcastCall extends PromptBroadcastCall {
            public TestToneBroadcastCall(Party p, Group g, int iPriority) {
                super(p, g, iPriority);
            }

            /**
             * Returns true for every user, so no one is left out of the test tone as unavailable.
             */
            protected boolean checkAvailable(User u) {
                return true;
            }
        }
    }
}
