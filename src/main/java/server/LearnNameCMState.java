/*
 * Shared flow for learning a name the caller spells. After AskForSpellingCMState recognizes a
 * spelling, getNextState stores it and enters Confirm. Confirm plays "you spelled" with the
 * entity's name prompt and asks whether it is correct. Yes goes to Enroll, which records the
 * caller saying the name; no calls the subclass's handleConfirmFailed. Cancel at any step ends
 * with the cancelled-learn prompt and goodbye.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * @see LearnAddressNameCMState, LearnGroupNameCMState, LearnLocationNameCMState. These state machines
 * do all the work except for the spelling grammar creation and the retry after a failed confirmation.
 */

public abstract class LearnNameCMState extends AskForSpellingCMState
{
	/**
	 * Set by getNextState or getNextStateAfterConfirm, and read later by Confirm and Enroll.
	 */
	protected String sName;
	protected Prompt prSpell;
	protected EnrollmentMan em;


	public LearnNameCMState(String sState, CallMan cm, Prompt prSpell)
	{
		super(sState, cm, prSpell);

		this.prSpell = prSpell;
		em = getEnrollmentMan();
	}


	public CMState getNextState(String sName)
	{
		this.sName = sName;

		return new Confirm(cm);
	}


	/**
	 * Goes straight to enrollment without the Confirm question.
	 */
	public CMState getNextStateAfterConfirm(String sName)
	{
		this.sName = sName;

		return new Enroll(cm, sName);
	}


	public void handleCancel()
	{
		promptBye("P.cancelled_learn_name");
	}

	public abstract void handleConfirmFailed();


	private class Confirm extends YesOrNoCMState
	{
		public Confirm(CallMan cm)
		{
			super("ConfirmName", cm);

		}


		public Prompt getPrompt()
		{
			// The spelled text is looked up as an entity so that the entity's own name prompt is
			// played back.
			return new CatPrompt(new FatPrompt("P.you_spelled,1", Entity.getEntity(getServer(), sName).getNamePrompt(getParty())), "P.is_this_correct");
		}


		public void handleNo()
		{
			handleConfirmFailed();
		}


		public void handleYes()
		{
			setState(new Enroll(cm, sName));
		}


		public void handleCancel()
		{
			LearnNameCMState.this.handleCancel();
		}
	}


	private class Enroll extends EnrollCMState
	{
		private String sEnrollmentFileName;

		public Enroll(CallMan cm, String sName)
		{
			super("EnrollName", cm, sName);
		}


		protected Prompt getPrompt()
		{
			// First attempt gives the instruction and a beep; retries play only the beep.
			EscalatingPrompt p = new EscalatingPrompt();
			p.add(new CatPrompt("P.say_the_name_each_time", "P.beep"));
			p.add("P.beep");

			return p;
		}


		public void handleCommit(Enrollment e)
		{
			promptBye("P.name_learned");
		}

		/**
		 * Returns false, so an existing enrollment is not replaced, unlike phrase learning, which
		 * returns true.
		 */
		protected boolean replaceEnrollment() 
		{
			return false;
		}

		public void handleTooManyRetries()
		{
			// Too many retries ends the call with the enrollment-clash prompt.
			promptBye("P.enrollment_clash");
		}


		public void handleCancel()
		{
			LearnNameCMState.this.handleCancel();
		}
	}

}
