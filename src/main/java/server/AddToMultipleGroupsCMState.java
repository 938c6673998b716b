/*
 * Call-manager state that collects several group names by voice and adds one user to all of them.
 * AskForName and CheckName form a loop. Each accepted group goes into the shared GroupSet gs, and
 * another name is asked for after a beep. A refused name plays its reason plus "try again".
 * handleTouchCall ends the collection, AnnounceAdding reads the groups back, and Add posts the
 * change as a server event and moves to csNext. A cancel at any step plays a prompt and goes to
 * csNext.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class AddToMultipleGroupsCMState extends CMState {
  private GroupSet gs = new GroupSet();
  private User     uMember;
  private CMState  csNext;

  public AddToMultipleGroupsCMState(CallMan cm, StringSet ssNames,
                                    CMState csNext) {
    super("AddToMultipleGroups", cm);
    // With no name given, the caller adds themselves.
    if (ssNames.size() == 0)
      uMember = u;
    else
      uMember = getUserMan().getUser(ssNames.elementAt(0));
    this.csNext = csNext;
  }

  public void start() {
    // Outside contacts are refused before any group name is asked for.
    if (uMember.isPersonal())
      prompt("P.cannot_add_an_outside_contact", csNext);
    else
      setState(new AskForName(cm));
  }

  public void handleCancel() {
    prompt("P.cancelled_add_to_multiple_groups", csNext);
  }

  private class AskForName extends AskForGroupNameCMState {
    public AskForName(CallMan cm) {
      this(cm, new CatPrompt("P.say_a_group_name_at_tone", "P.beep"));
    }

    public AskForName(CallMan cm, Prompt p) {
      super("AskForName", cm, p);
    }

    public CMState getNextState(String sGroupName) {
      return new CheckName(cm, sGroupName);
    }

    public void handleTouchCall() {
      // Ending with no groups collected counts as a cancel; otherwise the collected set is
      // announced.
      if (gs.size() == 0)
        handleCancel();
      else
        setState(new AnnounceAdding(cm));
    }

    public void handleConfirmFailed() {
      // Replays the same prompt when confirmation fails.
      setState(new AskForName(cm, getPrompt()));
    }

    public void handleCancel() {
      AddToMultipleGroupsCMState.this.handleCancel();
    }
  }

  private class CheckName extends CMState {
    private Group g;

    public CheckName(CallMan cm, String sGroupName) {
      super("CheckName", cm);
      g = getGroupMan().getGroup(sGroupName);
    }

    public void start() {
      // Same checks as the single-group state, but a refusal asks again instead of ending the
      // call, and gs keeps the groups accepted so far.
      if (g.isEveryone())
        tryAgain("P.cannot_add_or_remove_from_everyone");
      else if (g.hasImmediateMember(uMember))
        tryAgain(getAlreadyAMemberPrompt(g));
      else if (!hasPermissions(g)) {
        if (uMember == u)
          tryAgain(new FatPrompt("P.no_permission_add_self_to_group,1",
                                   g.getNamePrompt(getParty())));
        else
          tryAgain(new FatPrompt("P.no_permission_add_other_to_group,1",
                                   g.getNamePrompt(getParty())));
      }
      else {
        gs.add(g);
        // Ask for the next group name.
        setState(new AskForName(cm, new AtomPrompt("P.beep")));
      }
    }

    private void tryAgain(String sPrompt) {
      tryAgain(new AtomPrompt(sPrompt));
    }

    private void tryAgain(Prompt p) {
      // Plays the reason, then "try again", then returns to a beep-only name prompt.
      prompt(new CatPrompt(p, "P.try_again"),
             new AskForName(cm, new AtomPrompt("P.beep")));
    }
  }

  /**
   * Passes for an administrator, for a member of the group's manager group, or for a caller adding
   * themselves who belongs to the member domain group.
   */
  private boolean hasPermissions(Group g) {
    if (u.hasPermissions(GroupInfo.PermissionsInfo.pAdministration))
      return true;
    Group gManager = g.getManagerGroup();
    if (gManager != null && gManager.hasMember(u))
      return true;
    Group gMemberDomain = g.getMemberDomainGroup();
    if (u == uMember && gMemberDomain != null && gMemberDomain.hasMember(u))
      return true;
    return false;
  }

  private Prompt getAlreadyAMemberPrompt(Group g) {
    if (uMember == u)
      return new FatPrompt("P.already_a_member,1",
                           g.getNamePrompt(getParty()));
    else
      return new FatPrompt("1,P.is_already_a_member,2",
                           uMember.getNamePrompt(getParty()),
                           g.getNamePrompt(getParty()));
  }

  private class AnnounceAdding extends PromptCMState {
    public AnnounceAdding(CallMan cm) {
      super("AnnounceAdding", cm);
    }

    public Prompt getPrompt() {
      // NamesPrompt reads out every group collected in gs.
      if (u == uMember)
        return new FatPrompt("P.adding_to_groups,1",
                             new NamesPrompt(gs, 0, getParty()));
      else
        return new FatPrompt("P.adding,1,P.to_groups,2",
                             uMember.getNamePrompt(getParty()),
                             new NamesPrompt(gs, 0, getParty()));
    }

    public CMState getNextState() {
      return new Add(cm);
    }

    public void handleCancel() {
      AddToMultipleGroupsCMState.this.handleCancel();
    }
  }

  private class Add extends CMState {
    public Add(CallMan cm) {
      super("Add", cm);
    }

    public void start() {
      // The local event keeps its own references to gs, the member and the session number, so the
      // add runs when the server dispatches the event rather than inside this call state.
      class AddMember extends Q.Event {
        private GroupSet gs;
        private User uMember;
        private int iSession;

        public AddMember(GroupSet gs, User uMember, int iSession) {
          this.gs          = gs;
          this.uMember     = uMember;
          this.iSession    = iSession;
        }

        public void log() {}

        public void dispatch() {
          // Adds the member to all collected groups in one group-manager call, then logs one
          // AddToGroup report line per group.
          Add.this.getGroupMan().addMemberToMultipleGroups(gs, uMember);
          for (int i = 0; i < gs.size(); ++i)
            ReportLog.log("AddToGroup", iSession, Add.this.getParty(), gs.elementAt(i).getReportName() + "," + uMember.getReportName());
        }
      }
      getServer().post(new AddMember(gs,
                                     uMember,
                                     getSpeechPort().getSessionNo()));
      // The call moves on to csNext once the event is posted.
      setState(csNext);
    } // start
  } // Add
}
