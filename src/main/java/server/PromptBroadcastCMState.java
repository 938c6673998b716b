/*
 * Calls a whole group and plays one prompt to all of them as a broadcast. start refuses an empty
 * group, and an existing broadcast to the same group blocks a non-urgent request or is ended by an
 * urgent one. Once the speech port is allocated, a group broadcast call is placed, the prompt
 * plays to its broadcast address, and Disconnect drops this party and goes inactive. The placed
 * call is kept in c, which Disconnect relies on.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

////////////////////////////////////////////////////////////////////////////////
//
//  PROMPT BROADCAST CM STATE
//
////////////////////////////////////////////////////////////////////////////////

// Handle a broadcast (multiway call) to a group that plays a prompt.

public abstract class PromptBroadcastCMState extends SpeechCMState
{
    private static final Logger log = LoggerFactory.getLogger(PromptBroadcastCMState.class);
	private Group g;
	private boolean bUrgent;
	private Prompt pr;
	private GroupBroadcastCall c;

 	public PromptBroadcastCMState(String sName, CallMan cm, String sGroupName, boolean bUrgent)
	{
		super(sName, cm);
		g = getGroupMan().getGroup(sGroupName);
        this.bUrgent = bUrgent;

        this.pr = pr;
	}

 	public void start()
	{
		// An empty group ends the state with a spoken notice that names the group.
		if (checkEmptyGroup()) return;
		GroupBroadcastCall cE = GroupBroadcastCall.find(g);

		if (cE != null)
		{
			// A broadcast to this group is already running: a non-urgent request goes inactive without
			// starting, and an urgent one ends the existing call and replaces it.
			if (!bUrgent)
			{
				setState(new InactiveCMState(cm));
				return;
			}
			// The old call is ended before super.start, so the new broadcast does not run
			// alongside it.
			cE.endCall();
		}

		super.start();
	}
	
	private boolean checkEmptyGroup()
	{
		if (g.isEmpty())
		{
		    promptBye(new FatPrompt("P.no_members_in_group,1",
				g.getNamePrompt(getParty())));

			return true;
		}
			
		return false;
	}

	public void handleSpeechPortAllocated()
	{
		// Urgent broadcasts are placed with priority 2 and others with priority 0.
		c = getCall(g, bUrgent ? 2 : 0);

		if (c.place())
		{
            cm.startBroadcastPrompt(c.getBroadcastAddr());
			// The prompt plays only after the broadcast route is started, and Disconnect follows
			// when the prompt ends.
			prompt(getPrompt(), new Disconnect(cm));
		}
		else
		{
			log.info("Place for PromptBroadcast failed.");
			// Disconnect still runs on failure, so c must be set before this state is entered.
			setState(new Disconnect(cm));
		}
	}

	// Helpers

	protected GroupBroadcastCall getCall(Group g, int iPriority)
	{
		// Overridable factory; subclasses can substitute another call type.
		return new PromptBroadcastCall(p, g, iPriority);
	}

	// Responsibilities

	protected UserSet getInvitees()
	{
		return g.expand();
	}

    protected abstract Prompt getPrompt();

	// Private substates

	private class Disconnect extends CMState
	{
        public Disconnect
		(
            CallMan cm
		)
		{
			super("Disconnect", cm);
		}

		// Overrides

		public void start()
		{
			// Only this party is disconnected from the call.
			c.disconnect(getParty());
			setState(new InactiveCMState(cm));
		}
	}

	// Private implementation classes

	protected class PromptBroadcastCall extends GroupBroadcastCall
	{
        public PromptBroadcastCall
		(
			Party p, Group g, int iPriority
		)
		{
			super(p, g, iPriority);
		}
	
		// Overrides

		protected UserSet getInvitees()
		{
			// Invitees come from the outer state, so overriding getInvitees there changes who the
			// call invites.
			return PromptBroadcastCMState.this.getInvitees();
		}

		public boolean isTouchCallHoldUsed()
		{
			return false;
		}
	}
}
