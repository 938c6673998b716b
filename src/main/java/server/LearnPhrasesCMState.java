/*
 * Records voice enrollments for a list of phrases, one at a time. AnnounceLearn plays the
 * subclass's initial prompt. LearnNext then finds the next phrase at iNext that needs recording
 * and enters Enroll. Every Enroll outcome except cancel and urgent advances iNext and returns to
 * LearnNext, until the list is exhausted and handleDone runs. iNext is the cursor shared by these
 * inner states, and it indexes both saPhrases and saPrompts.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LearnPhrasesCMState extends CMState
{
	private static final Logger		log = LoggerFactory.getLogger(LearnPhrasesCMState.class);

	protected String[] saPhrases;
	protected String[] saPrompts;
	/**
	 * Only ever increases. It starts at 0 and reaches saPhrases.length when learning is finished.
	 */
	protected int iNext;
	/**
	 * Collects each committed enrollment from this session.
	 */
	protected EnrollmentSet es;
	protected EnrollmentMan em;
	protected boolean bSkip;  // True to skip over already-learned commands.
	/**
	 * Incremented only by a touch call during Enroll, not when bSkip passes over a learned phrase.
	 */
	protected int cSkipped;

	public LearnPhrasesCMState(String sState, CallMan cm, String[] saPhrases, String[] saPrompts, boolean bSkip)
	{
		super(sState, cm);

		this.saPhrases = saPhrases;
		this.saPrompts = saPrompts;

		es = new EnrollmentSet();
		em = getEnrollmentMan();

		this.bSkip = bSkip;
	}


	public void start()
	{
		setState(new AnnounceLearn(cm));
	}


	public abstract Prompt getInitialPrompt();


	public void handleCancel()
	{
		// By default, cancel just runs the completion hook.
		handleDone();
	}


	public void handleUrgent(Call c)
	{
		// Completion runs before the urgent call is handed to the base handling.
		handleDone();
		super.handleUrgent(c);
	}


	public int getCountSkipped()
	{
		return cSkipped;
	}


	/**
	 * Empty hook that subclasses override to finish up, for example with a summary prompt.
	 */
	public void handleDone()
	{
	}


	private class AnnounceLearn extends PromptCMState
	{
		public AnnounceLearn(CallMan cm)
		{
			super("AnnounceLearn", cm);
		}

		public Prompt getPrompt()
		{
			return getInitialPrompt();
		}

		public CMState getNextState()
		{
			return new LearnNext(cm);
		}

		public void handleCancel()
		{
			LearnPhrasesCMState.this.handleCancel();
		}
	}


	private class LearnNext extends CMState
	{
		public LearnNext(CallMan cm)
		{
			super("LearnNext", cm);
		}


		public void start()
		{
			while (iNext < saPhrases.length)
			{
				String sKey = em.makeEnrollmentKey(u, saPhrases[iNext]);

				// Records the phrase if it has no enrollment file, or if bSkip is false. Example:
				// bSkip true and phrase 3 already has a file, so iNext moves to 4 without changing
				// state.
				if (!em.isEnrollmentFile(sKey) || !bSkip)
				{
					setState(new Enroll(cm, saPhrases[iNext]));
					break;
				}
				else
					iNext++;
			}

			// Only reached with iNext at the end when no Enroll state was started, because the
			// break leaves iNext below the length.
			if (iNext == saPhrases.length)
				handleDone();
		}
	}


	private class Enroll extends EnrollCMState
	{
		private String sEnrollmentFileName;

		public Enroll(CallMan cm, String sInterp)
		{
		    super("Enroll", cm, sInterp);
		}


		public Prompt getPrompt()
		{
			// The prompt uses iNext, so the cursor must not move before recording finishes.
			return new CatPrompt(saPrompts[iNext], "P.short_beep");
		}


		public void handleCommit(Enrollment e)
		{
			es.addMulti(e);
			iNext++;
			setState(new LearnNext(cm));
		}


		protected boolean replaceEnrollment() 
		{
			// Returns true, so re-recording a phrase replaces its existing enrollment.
			return true;
		}

		
		public void handleTooManyRetries()
		{
			// The phrase is left unrecorded and learning moves on to the next one.
			log.info("Unexpected TooManyRetries in enrolling " + saPhrases[iNext]);
			iNext++;
			setState(new LearnNext(cm));
		}


		public void handleTouchCall()
		{
			// A touch call skips this phrase and adds it to the skipped count shown in the
			// summary.
			iNext++;
			cSkipped++;
			setState(new LearnNext(cm));
		}


		public void handleCancel()
		{
			LearnPhrasesCMState.this.handleCancel();
		}


		public void handleUrgent(Call c)
		{
			LearnPhrasesCMState.this.handleUrgent(c);
		}


		/**
		 * While a commit is pending, touch calls are only logged, so the phrase is neither skipped
		 * nor counted twice.
		 */
		public WaitForEnrollCommittedCMState getWaitForEnrollCommittedCMState()
		{
			return new WaitForEnrollCommitted(cm);
		}


		private class WaitForEnrollCommitted extends WaitForEnrollCommittedCMState
		{
			public WaitForEnrollCommitted(CallMan cm)
			{
				super("WaitForEnrollCommitted", cm);
			}


			public void handleTouchCall()
			{
				log.info("Ignoring touch call while end enrollment pending for " + saPhrases[iNext]);
			}
		}
	}
}
