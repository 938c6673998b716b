/*
 * Runs a voice-call dialogue that removes one member from one group as a chain of states. The
 * outer state resolves the group and the member, CheckPermissions validates the request,
 * AnnounceRemove states the change, and Remove applies it and writes a report line before goodbye.
 * All inner states share g and uMember, which are set only in the constructor. Any failed check
 * ends the call through promptBye with a reason.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

//--------------------------------------------------------------------------------------------------
public class RemoveFromGroupCMState extends CMState
{
    private Group         g;
    private User          uMember;

    //----------------------------------------------------------------------------------------------
    public RemoveFromGroupCMState(CallMan cm, StringSet ssNames)
    {
        super("RemoveFromGroup", cm);

        // The first name is always the group. With exactly two names the second is the member;
        // with any other count u is removed, so a request naming only Sales removes u from Sales.
        g = getGroupMan().getGroup(ssNames.elementAt(0));
        if (ssNames.size() == 2)
            uMember = getUserMan().getUser(ssNames.elementAt(1));
        else
            uMember = u;
    }

    //----------------------------------------------------------------------------------------------
    public void start()
    {
        setState(new CheckPermissions(cm));
    }

    //----------------------------------------------------------------------------------------------
    private class CheckPermissions extends CMState
    {
        public CheckPermissions(CallMan cm)
        {
            super("CheckPermissions", cm);
        }

        public void start()
        {
            // Checks run in a fixed order, so the caller hears the first reason that applies. Only
            // immediate membership counts, so a member reached only through a nested group is
            // reported as not a member.
            if (g.isEveryone())
                promptBye("P.cannot_add_or_remove_from_everyone");
            else if (!g.hasImmediateMember(uMember))
                promptBye(getNotAMemberPrompt());
            else if (!hasPermissions())
            {
                if (uMember == u)
                    promptBye(new FatPrompt("P.no_permission_remove_self_from_group,1", g.getNamePrompt(getParty())));
                else
                    promptBye(new FatPrompt("P.no_permission_remove_other_from_group,1", g.getNamePrompt(getParty())));
            }
            else
                setState(new AnnounceRemove(cm));
        }

        /**
         * Grants removal when u is an admin, when u belongs to the group's manager group, or when
         * u removes itself and belongs to the group's member domain group. A null manager or
         * domain group just skips that rule.
         */
        private boolean hasPermissions()
        {
            if (u.isAdmin())
                return true;

            Group gManager = g.getManagerGroup();
            if (gManager != null && gManager.hasMember(u))
                return true;

            Group gMemberDomain = g.getMemberDomainGroup();
            if (u == uMember && gMemberDomain != null && gMemberDomain.hasMember(u))
                 return true;

            return false;
        }

        private Prompt getNotAMemberPrompt()
        {
            if (uMember == u)
                return new FatPrompt("P.not_a_member,1", g.getNamePrompt(getParty()));
            else
                return new FatPrompt("1,P.is_not_a_member,2", uMember.getNamePrompt(getParty()), g.getNamePrompt(getParty()));
        }
    }

    //----------------------------------------------------------------------------------------------
    private class AnnounceRemove extends PromptCMState
    {
        public AnnounceRemove(CallMan cm)
        {
            super("AnnounceRemove", cm);
        }

        public Prompt getPrompt()
        {
            if (u == uMember)
                return new FatPrompt("P.removing_from_group,1", g.getNamePrompt(getParty()));
            else
                return new FatPrompt("P.removing,1,P.from_group,2", uMember.getNamePrompt(getParty()), g.getNamePrompt(getParty()));
        }

        /**
         * Reached only after the announcement; handleCancel ends the call instead, so nothing is
         * removed on cancel.
         */
        public CMState getNextState()
        {
            return new Remove(cm);
        }

        public void handleCancel()
        {
            promptBye("P.cancelled_remove_from_group");
        }
    }

    //----------------------------------------------------------------------------------------------
    private class Remove extends CMState
    {
        public Remove(CallMan cm)
        {
            super("Remove", cm);
        }

        public void start()
        {
            // Removal comes before the report entry, so the line records a change that was made.
            // The action field is the group and member report names joined by a comma.
            getGroupMan().removeMember(g, uMember);
            ReportLog.log("RemoveFromGroup", getSpeechPort().getSessionNo(), getParty(),
                          g.getReportName() + "," + uMember.getReportName());

            setState(new GoodbyeCMState(cm));
        }
    }
}
