/*
 * Call-manager state that tells the caller which members of a named group are near a location. The
 * constructor resolves the group and the location, and start hands control to the inner Locate
 * prompt state, whose prompt is built from getNearUsers.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

// This state corresponds to user being located

public class LocateCMState extends CMState {

	private String sGroupName, sLocationName;
	private Group g;
	private Location l;

	public LocateCMState(CallMan cm, String sGroupName, String sLocationName) {
		super("Locate", cm);

		this.sGroupName = sGroupName;
		this.sLocationName = sLocationName;

		g = (Group) getEntity(sGroupName);
		if (sLocationName.equals("")) {
			// An empty name means the caller's current location, which may be null; isNear then
			// compares the caller's and members' MAC addresses instead.
			l = u.getLocation();
		} else {
			l = getLocationMan().getLocation(sLocationName);
		}
	}

	@Override
	public void start() {
		setState(new Locate(cm));
	}

	private class Locate extends PromptCMState {

		public Locate(CallMan cm) {
			super("Locate", cm);
		}

		@Override
		public Prompt getPrompt() {
			UserSet usFound = getNearUsers();
			Prompt pLocation = (l == null) ? u.getLocationPrompt() : l.getNamePrompt(getParty());

			// Chooses one of three prompts for none, one or several members found; the location
			// part uses the caller's location prompt when no location was resolved.
			if (usFound.size() == 0) {
				return new FatPrompt("P.did_not_find,1,P.near,2", g.getNamePrompt(getParty(), 2), pLocation);
			} else if (usFound.size() == 1) {
				return new FatPrompt("1,P.is_near,2", usFound.elementAt(0).getNamePrompt(getParty()), pLocation);
			} else {
				return new FatPrompt("1,P.are_near,2", new NamesPrompt(usFound, 0, getParty()), pLocation);
			}
		}

		@Override
		public void handleCancel() {
			promptBye("P.cancelled_locate");
		}

		public UserSet getNearUsers() {
			UserSet usFound = new UserSet();

			UserSet usMembers = getEntity(sGroupName).expand();
			for (int i = 0; i < usMembers.size(); i++) {
				if (isNear(usMembers.elementAt(i)))
					usFound.add(usMembers.elementAt(i));
			}

			return usFound;
		}

		private boolean isNear(User uMember) {
			if (l != null) {
				Location lMember = uMember.getLocation();
				// Near means the member is at the same Location object, or the member's location
				// lists l's name as a neighbor.
				return lMember != null && (lMember == l || lMember.hasNeighbor(l));
			} else {
				return u.getMACAddr() == uMember.getMACAddr(); // compare to caller
			}
		}

	}

}
