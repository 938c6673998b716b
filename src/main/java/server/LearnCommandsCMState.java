/*
 * Voice dialogue that teaches the caller command words, using either the basic set or the "more"
 * set depending on bMore. It first asks for confirmation. If only some phrases of the set are
 * already learned, it asks whether to skip those. It then hands the chosen phrase and prompt
 * arrays to Learn, which records them one by one. At the end it plays a summary that depends on
 * bMore and on how many phrases were skipped, then moves to getDoneState.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class LearnCommandsCMState extends CMState
{
	/**
	 * Phrase and prompt arrays are parallel: the prompt at index i is played when phrase i is
	 * recorded. Basic has 20 entries in each array and "more" has 17, and each pair must stay the
	 * same length.
	 */
	private static final String saBasicPhrases[] =
			{ "k-call", "k-play_messages", "k-play_old_messages", "k-page",
			"k-broadcast_to", "k-dial_extension", "k-log_out",
			"k-yes", "k-no", "k-one", "k-two", "k-three", "k-four", "k-five", "k-six", "k-seven", "k-eight", "k-nine", "k-zero", "k-oh" };

	private static final String saMorePhrases[] =
			{ "k-add_me_to_group", "k-remove_me_from_group", "k-record_a_message_for",
			"k-forward_my_calls_to", "k-stop_forwarding",
			"k-locate", "k-delete", "k-repeat", "k-learn", "k-unlearn",
			"k-transfer", "k-conference", "k-urgent-call-to", "k-urgent-broadcast-to", "k-call-outside", "k-learn_a_name", "k-unlearn_a_name" };

	private static final String saBasicPrompts[] =
			{ "P.call", "P.play_messages", "P.play_old_messages", "P.page",
			"P.broadcast_to_group", "P.dial_extension", "P.log_out",
			"P.yes", "P.no", "P.one", "P.two", "P.three", "P.four", "P.five", "P.six", "P.seven", "P.eight", "P.nine", "P.zero", "P.oh" };

	private static final String saMorePrompts[] =
			{ "P.add_me_to_group", "P.remove_me_from_group", "P.record_a_message_for",
			"P.forward_my_calls_to", "P.stop_forwarding",
			"P.locate", "P.delete", "P.repeat", "P.learn", "P.unlearn",
			"P.transfer", "P.conference", "P.urgent_call_to", "P.urgent_broadcast_to", "P.call_outside_number", "P.learn_a_name", "P.unlearn_a_name" };

	private boolean bMore;
	private String[] saPhrases;
	private String[] saPrompts;


	public LearnCommandsCMState(CallMan cm, boolean bMore)
	{
		super("LearnCommands", cm);

		this.bMore = bMore;

		if (bMore)
		{
			saPhrases = saMorePhrases;
			saPrompts = saMorePrompts;
		}
		else
		{
			saPhrases = saBasicPhrases;
			saPrompts = saBasicPrompts;
		}
	}


	public void start()
	{
		setState(new Confirm(cm));
	}


	protected Prompt getConfirmPrompt()
	{
		return new AtomPrompt(bMore ? "P.confirm_learn_more_commands" : "P.confirm_learn_commands");
	}


	public void handleCancelConfirm()
	{
		promptBye(bMore ? "P.cancelled_learn_more_commands" : "P.cancelled_learn_commands");
	}


	public void handleCancel()
	{
		promptBye(bMore ? "P.cancelled_learn_more_commands_remembering" : "P.cancelled_learn_commands_remembering");
	}

	/**
	 * Returns a new 37-element array: the basic phrases followed by the "more" phrases.
	 */
	public static String[] getAllPhrases()
	{
		String[] saAllPhrases = new String[saBasicPhrases.length + saMorePhrases.length];

		System.arraycopy(saBasicPhrases, 0, saAllPhrases,                 0,                  saBasicPhrases.length);
		System.arraycopy(saMorePhrases,  0, saAllPhrases,  saBasicPhrases.length, saMorePhrases.length);

		return saAllPhrases;
	}


	private class Confirm extends YesOrNoCMState
	{
		public Confirm(CallMan cm)
		{
			super("ConfirmLearnCommands", cm);
		}


		public Prompt getPrompt()
		{
			return getConfirmPrompt();
		}


		public void handleYes()
		{
			int cLearned = getCountLearned();

			// If none or all of the phrases are learned, there is nothing to choose, so every
			// phrase is re-recorded with bSkip false. For example, 5 of 20 learned leads to
			// ConfirmSkip.
			if (cLearned == 0 || cLearned == saPhrases.length)
				setState(new Learn(cm, saPhrases, saPrompts, false));
			else
				setState(new ConfirmSkip(cm));
		}


		private int getCountLearned()
		{
			int cLearned = 0;

			for (int i = 0; i < saPhrases.length; i++)
			{
				// A phrase counts as learned when the enrollment manager has at least one
				// enrollment for this user and phrase.
				if (getEnrollmentMan().getEnrollmentsForPersona(u, saPhrases[i]).size() != 0)
					cLearned++;
			}

			return cLearned;
		}


		/**
		 * No and cancel both play the plain cancelled prompt rather than the "remembering" one,
		 * because nothing has been recorded yet.
		 */
		public void handleNo()
		{
			handleCancel();
		}


		public void handleCancel()
		{
			handleCancelConfirm();
		}
	}


	private class ConfirmSkip extends YesOrNoCMState
	{
		public ConfirmSkip(CallMan cm)
		{
			super("ConfirmSkip", cm, "P.confirm_skip_learned");
		}


		public void handleYes()
		{
			// Yes passes bSkip true, so already-learned phrases are passed over; no re-records all
			// of them.
			setState(new Learn(cm, saPhrases, saPrompts, true));
		}


		public void handleNo()
		{
			setState(new Learn(cm, saPhrases, saPrompts, false));
		}


		public void handleCancel()
		{
			handleCancelConfirm();
		}
	}


	private class Learn extends LearnPhrasesCMState
	{
		public Learn(CallMan cm, String[] saPhrases, String[] saPrompts, boolean bSkip)
		{
			super("LearnPhrases", cm, saPhrases, saPrompts, bSkip);
		}

		public Prompt getInitialPrompt()
		{
			return new AtomPrompt("P.repeat_the_following_words");
		}


		/**
		 * Cancel says that learning was cancelled and the phrases learned so far are remembered,
		 * without the done prompt of handleDone.
		 */
		public void handleCancel()
		{
			LearnCommandsCMState.this.handleCancel();
		}


		public void handleDone()
		{
			super.handleDone();

			String sPrompt;

			if (bMore)
				sPrompt = (getCountSkipped() > 0 ? "P.commands_learned_remembering_more" : "P.commands_learned_more");
			else
				sPrompt = (getCountSkipped() > 0 ? "P.commands_learned_remembering" : "P.commands_learned");

			prompt(sPrompt, getDoneState());
		}
	}

	/**
	 * The state entered after the summary prompt. Subclasses can override it to go somewhere other
	 * than goodbye.
	 */
	protected CMState getDoneState()
	{
		return new GoodbyeCMState(cm);
	}
}
