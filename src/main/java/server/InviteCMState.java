/*
 * Call manager state that invites named entities into the call on hold. start checks that a held
 * call exists, that it is not a broadcast and that no named group is empty without forwarding,
 * then moves to AnnounceInvite. AnnounceInvite plays the inviting prompt and hands over to Invite,
 * which asks the held UnicastCall to conference the invitees in and turns the result code into a
 * goodbye or a failure prompt. All three share callOnHold, esInvite and bUrgent from the outer
 * instance.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

class InviteCMState extends PromptCMState
{
	/**
	 * Read once when the state is created; the inner states use this copy.
	 */
	private LiveCall callOnHold = getCallOnHold();
	private EntitySet esInvite;
	private boolean bUrgent;
	
	public InviteCMState(CallMan cm, StringSet ssNames, boolean bUrgent)
	{
		super("Invite",cm);
		esInvite = Entity.getEntities(getServer(), ssNames);
		this.bUrgent = bUrgent;
	}
	
	public void start()
	{
		if (callOnHold == null)
		{
			promptBye("P.no_call_in_progress");
		}
		else if (callOnHold.isBroadcast())
		{
			promptBye("P.cannot_invite_to_broadcast");
		}
		else if (checkEmptyGroups())
		{
			setState(new AnnounceInvite(cm));
		}
	}
	
	/**
	 * Checks invitees in order and, at the first group that is empty and not forwarding, prompts
	 * goodbye with that group's name and returns false.
	 */
	private boolean checkEmptyGroups()
	{
		for (int i = 0; i < esInvite.size(); i++)
		{
			Entity e = esInvite.elementAt(i);
			if (e.isGroup() && (((Group)e).isEmpty() && (!((Group)e).isForwarding())))
			{
				promptBye(new FatPrompt("P.no_members_in_group,1", e.getNamePrompt(getParty())));
				return false;
			}
		}
		return true;
	}
	
	public void handleCancel()
	{
		promptBye("P.cancelled_invitation");
	}

	private class AnnounceInvite extends PromptCMState
	{
		public AnnounceInvite(CallMan cm)
		{
			super("AnnounceInvite",cm);
		}
		
		public Prompt getPrompt()
		{
			if (callOnHold != null)
			{
				if (bUrgent)
					return new CatPrompt(new FatPrompt("P.urgently_inviting,1,P.to_join_the_call", new NamesPrompt(esInvite, 1, getParty())), getConfirmSilence());
				else
					return new CatPrompt(new FatPrompt("P.inviting,1,P.to_join_the_call", new NamesPrompt(esInvite, 1, getParty())), getConfirmSilence());
			}
			else
			{
				return new AtomPrompt("P.no_call_in_progress");
			}
		}
		
		/**
		 * When no call is on hold the announcement ends in goodbye; otherwise it moves on to the
		 * conference attempt.
		 */
		public CMState getNextState()
		{
			if (callOnHold == null)
				return new GoodbyeCMState(cm);
			else
				return new Invite(cm);
		}
		
		public void handleCancel()
		{
			InviteCMState.this.handleCancel();
		}
	}

	private class Invite extends CMState
	{
		public Invite(CallMan cm)
		{
			super("Invite",cm);
		}

		public void start()
		{
			// If the held party has already hung up, the stored held call is cleared before saying
			// so.
			if (callOnHold.isFinished())
			{
				setCallOnHold(null);
				promptBye("P.party_on_hold_disconnected");
			}
			else
			{
				// bUrgent selects 2 instead of 0 for the conference call. A result of 0 ends in
				// goodbye, 9 and 10 pick their own prompts, and any other value calls Debug.fail.
				switch (((UnicastCall)callOnHold).conference(p, esInvite, bUrgent ? 2 : 0))
				{
				case 0:
					setState(new GoodbyeCMState(cm));
					break;
				case 9:
					promptBye("P.cannot_conference");
					break;
				case 10:
					promptBye(getUnavailablePrompt());
					break;
				default:
					Debug.fail();
				}
			}
		}
		
		public void handleForwarding(Entity eForwarding, Party pOther)
		{
			((UnicastCall)callOnHold).forward(pOther);
		}
		
		/**
		 * With more than one invitee a general prompt is used; a single invitee's own greeting is
		 * played if it has one, otherwise a prompt with its name.
		 */
		private Prompt getUnavailablePrompt()
		{
			if (esInvite.size() > 1)
			{
				return new AtomPrompt("P.all_others_unavailable");
			}
			else
			{
				Entity eInvite = esInvite.elementAt(0);
				if (eInvite.isGreeting())
					return eInvite.getGreetingPrompt();
				else
					return new FatPrompt("P.sorry,1,P.is_not_available", eInvite.getNamePrompt(1));
			}
		}
	}
}
