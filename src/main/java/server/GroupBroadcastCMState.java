/*
 * Runs the call-manager flow for a caller starting a broadcast to a named group. The group is
 * resolved once in the constructor. start() either joins an existing broadcast through AskToJoin
 * or moves on to AnnounceBroadcast, which plays the announcement and then hands over to Place.
 * Place repeats the lookup, so a broadcast started while the announcement played is offered for
 * joining instead of being duplicated. Otherwise Place creates and places a new
 * GroupBroadcastCall. Subclasses change the flow through the protected prompt, panic and chime
 * hooks.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Group broadcast.
 */
public class GroupBroadcastCMState extends CMState {
    private static final Logger log = LoggerFactory.getLogger(GroupBroadcastCMState.class);

    protected Group g;
    /**
     * Selects the urgent prompts and priority 2 rather than 0 when the call is placed.
     */
    private boolean bUrgent;

    public GroupBroadcastCMState(CallMan cm, String sGroupName, boolean bUrgent)
    {
        this("GroupBroadcast", cm, sGroupName, bUrgent);
    }

    protected GroupBroadcastCMState(String sName, CallMan cm, String sGroupName, boolean bUrgent)
    {
        super(sName, cm);
        // Resolved once here; start(), the prompts and AskToJoin.handleYes all read this same
        // group.
        g = getGroupMan().getGroup(sGroupName);
        this.bUrgent = bUrgent;
    }

    public void handleCancel()
    {
        promptBye("P.cancelled_broadcast");
    }

    /**
     * Two paths. The panic path is taken only when isPanicBroadcast() is true, u is set and u has
     * panic users; it looks up a call by user. Otherwise the group is checked for members and a
     * call is looked up by group. In both paths, an existing call leads to AskToJoin or a goodbye,
     * and no call leads to the announcement.
     */
    public void start()
    {
        GroupBroadcastCall c;

        if ( isPanicBroadcast() && u != null && !getUserMan().getPanicUsers(u).isEmpty() ) {
            if ( (c = GroupBroadcastCall.find(u)) != null ) {
                if ( u != null && GroupBroadcastCall.findActiveCall(u) != null )
                    setState(new AskToJoin(cm, c));
                else {
                    promptBye(new CatPrompt(
                            "P.is_already_in_progress",
                            "P.try_again_later"));
                }
            } else
                setState(new AnnounceBroadcast(cm));
        } else {
            // An empty group ends the call with a spoken goodbye, and nothing further happens in
            // this state.
            if ( !checkEmptyGroup() )
                return;

            if ( (c = GroupBroadcastCall.find(g)) != null ) {
                // Only members of the group are offered the existing broadcast; anyone else is
                // told to try again later.
                if ( u != null && g.hasMember(u) )
                    setState(new AskToJoin(cm, c));
                else {
                    promptBye(new CatPrompt(
                            "P.is_already_in_progress",
                            "P.try_again_later"));
                }
            } else
                setState(new AnnounceBroadcast(cm));
        }
    }

    private boolean checkEmptyGroup()
    {
        // Example: a group with no members plays the no-members prompt with the group's name and
        // makes start() return before any call lookup.
        if ( g.isEmpty() ) {
            promptBye(new FatPrompt("P.no_members_in_group,1", g.getNamePrompt(getParty())));
            return false;
        }

        return true;
    }

    private class AnnounceBroadcast extends PromptCMState {
        public AnnounceBroadcast(CallMan cm)
        {
            super("AnnounceBroadcast", cm);
        }

        public void start()
        {
            // For a forced-speaker broadcast from a phone client, the current call is ended before
            // the announcement plays.
            if ( isForceSpeaker() && getParty().isPhoneClient() ) {
                getCallMan().sendEndCall();
            }
            super.start();
        }

        public Prompt getPrompt()
        {
            return getAnnounceBroadcastPrompt();
        }

        public CMState getNextState()
        {
            return new Place(cm);
        }

        public void handleCancel()
        {
            GroupBroadcastCMState.this.handleCancel();
        }

        public boolean isForceSpeaker()
        {
            return GroupBroadcastCMState.this.isPanicBroadcast();
        }
    }

    protected Prompt getAnnounceBroadcastPrompt()
    {
        if ( bUrgent )
            return new FatPrompt("P.urgent_broadcast_to,1", g.getNamePrompt(getParty()));
        else
            return new FatPrompt("P.broadcasting_to,1", g.getNamePrompt(getParty()));
    }

    /**
     * Same prompt as getAnnounceBroadcastPrompt in this class, but kept as a separate hook so
     * subclasses can override each one on its own.
     */
    protected Prompt getAnnouncementPrompt()
    {
        if ( bUrgent )
            return new FatPrompt("P.urgent_broadcast_to,1", g.getNamePrompt(getParty()));
        else
            return new FatPrompt("P.broadcasting_to,1", g.getNamePrompt(getParty()));
    }

    /**
     * In this class this returns false, so start() and Place always take the group path;
     * overriding it enables the by-user panic lookup.
     */
    protected boolean isPanicBroadcast()
    {
        return false;
    }

    /**
     * In this class this returns false, so Place plays a chime or a goodbye; overriding it makes
     * Place switch states silently.
     */
    protected boolean isInhibitChime()
    {
        return false;
    }

    private class Place extends CMState {
        public Place(CallMan cm)
        {
            super("PlaceBroadcast", cm);
        }

        public void start()
        {
            GroupBroadcastCall c;

            if ( isPanicBroadcast() && u != null && !getUserMan().getPanicUsers(u).isEmpty() ) {
                if ( (c = GroupBroadcastCall.find(u)) != null ) {
                    if ( u != null && GroupBroadcastCall.findActiveCall(u) != null )
                        setState(new AskToJoin(cm, c));
                    else {
                        promptBye(new CatPrompt(
                                "P.is_already_in_progress",
                                "P.try_again_later"));                        
                    }

                    // An existing call for this user ends this state here, so no second call is
                    // created.
                    return;
                }

                // Priority 2 is urgent, 0 is normal.
                c = new GroupBroadcastCall(p, g, bUrgent ? 2 : 0, true);
            } else {
                if ( (c = GroupBroadcastCall.find(g)) != null ) {
                    if ( g.hasMember(getParty()) )
                        setState(new AskToJoin(cm, c));
                    else {
                        promptBye(new CatPrompt(
                                "P.is_already_in_progress",
                                "P.try_again_later"));                        
                    }

                    return;
                }

                // Urgent maps to priority 2 and normal to 0; the last argument marks the call as
                // not a panic call.
                c = new GroupBroadcastCall(p, g, bUrgent ? 2 : 0, false);
            }

            // On success the caller moves to the in-progress state, after the new-party chime
            // unless it is inhibited. On failure it goes inactive when the chime is inhibited, or
            // otherwise hears that everyone else is unavailable.
            if ( c.place() ) {
                if ( isInhibitChime() )
                    setState(new GroupBroadcastInProgressCMState(cm, c));
                else
                    prompt("P.new_party", new GroupBroadcastInProgressCMState(cm, c));
            } else {
                if ( isInhibitChime() )
                    setState(new InactiveCMState(cm));                
                else
                    promptBye("P.all_others_unavailable");
            }
        }
    }

    private class AskToJoin extends YesOrNoCMState {
        private GroupBroadcastCall c;

        public AskToJoin(CallMan cm, GroupBroadcastCall c)
        {
            super("AskToJoin", cm);
            this.c = c;
        }

        public Prompt getPrompt()
        {
            return new FatPrompt("P.broadcast_to_group,1,P.is_already_in_progress,P.do_you_want_to_join_it",
                                 c.getGroup().getNamePrompt(getParty()));
        }

        public void handleYes()
        {
            // The call may have finished while the question was being asked, so it is checked
            // again before joining.
            if ( !c.isFinished() ) {
                c.join(getParty());
                prompt("P.release_ptt", new GroupBroadcastInProgressCMState(cm, c));
                // Records the join as a recent call using the call's own priority, not this
                // state's urgent flag.
                getUserMan().postRecentCall(getParty(), u, g, 2, c.getPriority(), 0);
            } else {
                GroupBroadcastCMState.log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), c,
                        " broadcast is no longer in progress."));
                promptBye(new FatPrompt("P.sorry,P.broadcast_to_group,1,P.is_no_longer_in_progress",
                                        c.getGroup().getNamePrompt(getParty())));
            }
        }

        public void handleNo()
        {
            handleCancel();
        }

        public void handleCancel()
        {
            GroupBroadcastCMState.this.handleCancel();
        }
    }
}
