/*
 * Call-manager state that adds one user to one named group during a call. The constructor resolves
 * the group from the first name and the member from the second, or uses the caller u. start hands
 * over to CheckPermissions, which ends with a refusal prompt via promptBye when the add is not
 * allowed. Otherwise AnnounceAdd speaks the confirmation, and Add makes the change through the
 * group manager, writes a report entry and moves to goodbye.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class AddToGroupCMState extends CMState {
  private Group g;
  private User  uMember;

  public AddToGroupCMState(CallMan cm, StringSet ssNames) {
    super("AddToGroup", cm);
    g = getGroupMan().getGroup(ssNames.elementAt(0));

    // Exactly two names means group then member; any other count makes the caller the member.
    if (ssNames.size() == 2)
      uMember = getUserMan().getUser(ssNames.elementAt(1));
    else
      uMember = u;
  }

  public void start() {
    setState(new CheckPermissions(cm));
  }

  private class CheckPermissions extends CMState {
    public CheckPermissions(CallMan cm) {
      super("CheckPermissions", cm);
    }

    public void start() {
      // Refusals are checked in order: the Everyone group, an outside contact, an existing
      // immediate member, then missing permissions.
      if (g.isEveryone())
        promptBye("P.cannot_add_or_remove_from_everyone");
      else if (uMember.isPersonal()) 
        promptBye("P.cannot_add_an_outside_contact");
      else if (g.hasImmediateMember(uMember))
        promptBye(getAlreadyAMemberPrompt());
      else if (!hasPermissions()) {
        if (uMember == u)
          promptBye(new FatPrompt("P.no_permission_add_self_to_group,1",
                                  g.getNamePrompt(getParty())));
        else
          promptBye(new FatPrompt("P.no_permission_add_other_to_group,1",
                                  g.getNamePrompt(getParty())));
      }
      else
        setState(new AnnounceAdd(cm));
    }

    /**
     * Allowed for an administrator, for a member of the group's manager group, or for a caller
     * adding themselves who belongs to the member domain group. E.g. a non-admin adding someone
     * else needs manager group membership.
     */
    private boolean hasPermissions() {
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

    private Prompt getAlreadyAMemberPrompt() {
      if (uMember == u)
        return new FatPrompt("P.already_a_member,1",
                             g.getNamePrompt(getParty()));
      else
        return new FatPrompt("1,P.is_already_a_member,2",
                             uMember.getNamePrompt(getParty()),
                             g.getNamePrompt(getParty()));
    }
  }

  private class AnnounceAdd extends PromptCMState {
    public AnnounceAdd(CallMan cm) {
      super("AnnounceAdd", cm);
    }

    public Prompt getPrompt() {
      if (u == uMember)
        return new FatPrompt("P.adding_to_group,1",
                             g.getNamePrompt(getParty()));
      else
        return new FatPrompt("P.adding,1,P.to_group,2",
                             uMember.getNamePrompt(getParty()),
                             g.getNamePrompt(getParty()));
    }

    public CMState getNextState() {
      return new Add(cm);
    }

    public void handleCancel() {
      promptBye("P.cancelled_add_to_group");
    }
  }

  private class Add extends CMState {
    public Add(CallMan cm) {
      super("Add", cm);
    }

    public void start() {
      getGroupMan().addMember(g, uMember);
      // The report entry records the session number, the party, and "group,member" report names.
      ReportLog.log("AddToGroup", getSpeechPort().getSessionNo(), getParty(), g.getReportName() + "," + uMember.getReportName());
      setState(new GoodbyeCMState(cm));
    }
  }
}
