/*
 * Asks the caller for a location name, which can only be matched against the party's local site,
 * then plays a confirmation. After the confirmation it moves the device's access point MAC address
 * from whatever location held it to the chosen one. A cancel at any step goes to the outer
 * handleCancel, which plays the cancellation goodbye.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * top state for assigning location
 */

public class AssignLocationCMState extends CMState

{
    public AssignLocationCMState(CallMan cm) {
        super("AssignLocation", cm);
    }

    @Override
	public void start() {
        setState(new AskForLocation(cm));
    }

    @Override
	public void handleCancel() {
        promptBye("P.cancelled_assign_location");
    }

    private class AskForLocation extends AskForLocationNameCMState {
        public AskForLocation(CallMan cm) {
            this(cm, new EscalatingPrompt("P.what_location"));
        }

        public AskForLocation(CallMan cm, Prompt pr) {
            super("AskForLocation", cm, pr);
        }

        @Override
		public StringSet getSiteNames() {
            // Recognition is limited to a single site name, the party's local site.
            return new StringSet(getParty().getLocalSiteName());
        }

        @Override
		public CMState getNextState(String sLocationName) {
            return new AssignLocation(cm, sLocationName);
        }

        @Override
		public void handleConfirmFailed() {
            // The retry prompt puts try-again in front of this state's own prompt, so the question
            // wording stays the same.
            setState(new AskForLocation(cm, new CatPrompt("P.try_again", getPrompt())));
        }

        @Override
		public void handleCancel() {
            AssignLocationCMState.this.handleCancel();
        }
    }

    private class AssignLocation extends PromptCMState {
        private String sLocationName;

        private Location l;

        public AssignLocation(CallMan cm, String sLocationName)

        {
            super("AssignLocation", cm);
            this.sLocationName = sLocationName;
            // The location is looked up once, at construction; getPrompt dereferences it, so the
            // name must resolve to a location.
            this.l = getLocationMan().getLocation(sLocationName);
        }

        @Override
		public Prompt getPrompt() {
            return new FatPrompt("P.assigning_ap_to_location,1", l.getNamePrompt());
        }

        @Override
        public void promptPlayed() {
            // The reassignment runs only after the confirmation prompt has finished playing.
            LocationMan lm = getLocationMan();
            MACAddr ma = u.getAPMACAddr();

            // first remove AP location assignment from previously
            // assigned if any

            Location lOld = lm.getLocation(ma);
            // The old assignment is removed first so the MAC belongs to one location. When the old
            // location is the chosen one, the MAC is removed and then added again.
            if (lOld != null) {
                lm.removeAP(lOld, ma);
            }

            lm.addAP(l, ma);
        }

        @Override
		public void handleCancel() {
            AssignLocationCMState.this.handleCancel();
        }
    }
}
