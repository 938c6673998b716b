/*
 * Runs a voice-call dialogue that removes one member from several groups the caller names one at a
 * time. After the member is chosen, AskForName and CheckName alternate: each spoken group name is
 * checked and, if allowed, added to the shared set gs, and a touch call ends collecting.
 * AnnounceRemoving reads back the collected groups. Remove then posts one server event per group,
 * so the removals and their report lines happen when those events are dispatched, after the call
 * has moved to goodbye. Cancelling before Remove leaves every group unchanged.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

//--------------------------------------------------------------------------------------------------
public class RemoveFromMultipleGroupsCMState extends CMState
{
    /**
     * Groups accepted so far. Only CheckName adds to it and only AnnounceRemoving and Remove read
     * it; an empty set at the touch call means cancel.
     */
    private GroupSet      gs = new GroupSet();
    private User          uMember;

    //----------------------------------------------------------------------------------------------
    public RemoveFromMultipleGroupsCMState(CallMan cm, StringSet ssNames)
    {
        super("RemoveFromMultipleGroups", cm);

        // With no names u removes itself; otherwise the first name is the member and any further
        // names are ignored.
        if (ssNames.size() == 0)
            uMember = u;
        else
            uMember = getUserMan().getUser(ssNames.elementAt(0));
    }

    //----------------------------------------------------------------------------------------------
    public void start()
    {
        // Personal contacts are refused before any group name is asked for.
        if (uMember.isPersonal())
            promptBye("P.cannot_remove_an_outside_contact");
        else
            setState(new AskForName(cm));
    }

    //----------------------------------------------------------------------------------------------
    public void handleCancel()
    {
        promptBye("P.cancelled_remove_from_multiple_groups");
    }

    //----------------------------------------------------------------------------------------------
    private class AskForName extends AskForGroupNameCMState
    {
        public AskForName(CallMan cm)
        {
            this(cm, new CatPrompt("P.say_a_group_name_at_tone", "P.beep"));
        }

        public AskForName(CallMan cm, Prompt p)
        {
            super("AskForName", cm, p);
        }

        public CMState getNextState(String sGroupName)
        {
            return new CheckName(cm, sGroupName);
        }

        /**
         * A touch call finishes the list. With nothing collected, for example a touch right after
         * the first prompt, the call cancels; otherwise the collected groups are announced.
         */
        public void handleTouchCall()
        {
            if (gs.size() == 0)
                handleCancel();
            else
                setState(new AnnounceRemoving(cm));
        }

        public void handleConfirmFailed()
        {
            // Repeats the question with the prompt just played. A first failure keeps the full
            // instructions and a later one keeps only the beep.
            setState(new AskForName(cm, getPrompt()));
        }

        public void handleCancel()
        {
            RemoveFromMultipleGroupsCMState.this.handleCancel();
        }
    }

    //----------------------------------------------------------------------------------------------
    private class CheckName extends CMState
    {
        private Group         g;

        public CheckName(CallMan cm, String sGroupName)
        {
            super("CheckName", cm);

            g = getGroupMan().getGroup(sGroupName);
        }

        public void start()
        {
            // Same ordered checks as a single removal, but a failure asks for another name instead
            // of ending the call. Groups already accepted stay in gs.
            if (g.isEveryone())
                tryAgain("P.cannot_add_or_remove_from_everyone");
            else if (!g.hasImmediateMember(uMember))
                tryAgain(getNotAMemberPrompt(g));
            else if (!hasPermissions(g))
            {
                if (uMember == u)
                   tryAgain(new FatPrompt("P.no_permission_remove_self_from_group,1", g.getNamePrompt(getParty())));
                else
                   tryAgain(new FatPrompt("P.no_permission_remove_other_from_group,1", g.getNamePrompt(getParty())));
            }
            else
            {
                // Nothing is removed yet; the group is only recorded. The next question is just a
                // beep because the caller has already heard the instructions.
                gs.add(g);
                setState(new AskForName(cm, new AtomPrompt("P.beep")));
            }
        }

        private void tryAgain(String sPrompt)
        {
            tryAgain(new AtomPrompt(sPrompt));
        }

        private void tryAgain(Prompt p)
        {
            // Plays the reason followed by the try-again prompt, then returns to asking with a
            // beep, so a rejected name never ends the dialogue.
            prompt(new CatPrompt(p, "P.try_again"), new AskForName(cm, new AtomPrompt("P.beep")));
        }
    }

    //----------------------------------------------------------------------------------------------
    private boolean hasPermissions(Group g)
    {
        // Takes the group as an argument because it runs once per spoken name. Grants on the
        // administration permission, on membership of the group's manager group, or for
        // self-removal when u is in the group's member domain group.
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

    //----------------------------------------------------------------------------------------------
    private Prompt getNotAMemberPrompt(Group g)
    {
        if (uMember == u)
            return new FatPrompt("P.not_a_member,1", g.getNamePrompt(getParty()));
        else
            return new FatPrompt("1,P.is_not_a_member,2", uMember.getNamePrompt(getParty()), g.getNamePrompt(getParty()));
    }

    //----------------------------------------------------------------------------------------------
    private class AnnounceRemoving extends PromptCMState
    {
        public AnnounceRemoving(CallMan cm)
        {
            super("AnnounceRemoving", cm);
        }

        public Prompt getPrompt()
        {
            if (u == uMember)
                return new FatPrompt("P.removing_from_groups,1", new NamesPrompt(gs, 0, getParty()));
            else
                return new FatPrompt("P.removing,1,P.from_groups,2", uMember.getNamePrompt(getParty()), new NamesPrompt(gs, 0, getParty()));
        }

        public CMState getNextState()
        {
            return new Remove(cm);
        }

        public void handleCancel()
        {
            RemoveFromMultipleGroupsCMState.this.handleCancel();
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
            // Each removal is posted as its own event rather than done inline. The event keeps its
            // own references to the group and member, so dispatch does not read gs.
            for (int i = 0; i < gs.size(); i++)
            {
                class RemoveMember extends Q.Event
                {
                    private Group g;
                    private User  uMember;

                    public RemoveMember(Group g, User uMember)
                    {
                        this.g = g;
                        this.uMember = uMember;
                    }

                    public void log()
                    {
                    }

                    public void dispatch()
                    {
                        // Runs at dispatch, possibly after this state has already moved to
                        // goodbye. The report line it writes through ReportLog.log is itself
                        // queued as a further event.
                        getGroupMan().removeMember(g, uMember);

                        ReportLog.log("RemoveFromGroup", getSpeechPort().getSessionNo(), getParty(),
                            g.getReportName() + "," + uMember.getReportName());
                    }
                }
                getServer().post(new RemoveMember(gs.elementAt(i), uMember));
            }
            // Set as soon as every event is posted, without waiting for any removal to finish.
            setState(new GoodbyeCMState(cm));   
        }
    }
}
