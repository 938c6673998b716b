/*
 * Turns a recognizer interpretation of a universal command into a result object that applies
 * itself to a dialog state. create reads the "snUniversal" value and picks a subclass by its
 * position in saUniversals. Cancel and goodbye both call handleCancel and share one confirm
 * prompt. The base getActionState and getConfirmPrompt call Debug.fail, so a subclass that is
 * confirmed must override getConfirmPrompt.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import util.Util;

/**
 * A speech result for a universal command.
 * The result is encapsulated as an index into a Recognizer.
 */
abstract class UniversalResult extends ConfirmResult {
	/**
	 * Order matters: the index found here selects the switch case in create, so 0 gives cancel and
	 * 1 gives goodbye.
	 */
	private static String[] saUniversals = { "cancel", "goodbye" };

	protected UniversalResult(Recognizer r, int iInterp) {
		super(r, iInterp);
	}

	// override
	@Override
	public boolean isUniversal() {
		return true;
	}

	abstract public void apply(DialogCMState cs);

	// override
	@Override
	public CMState getActionState(CallMan cm) {
		Debug.fail();
		return null;
	}

	// override
	@Override
	public Prompt getConfirmPrompt(CallMan cm) {
		Debug.fail();
		return null;
	}

	public static UniversalResult create(Recognizer r, int iInterp) {
		String sUniversal = r.getValue(iInterp, "snUniversal");
		r.logDetail("Creating Universal result. Universal=", sUniversal);
		int i = Util.findStringInArray(sUniversal, saUniversals);
		switch (i) {
		case 0:
			return new CancelResult(r, iInterp);

		case 1:
			return new GoodbyeResult(r, iInterp);

		// A value that is not in saUniversals lands here and yields null after Debug.fail.
		default:
			Debug.fail();
			return null;
		}
	}

	/**************************************************
	 * Subclass
	 **************************************************/

	public static class CancelResult extends UniversalResult {
		public CancelResult(Recognizer r, int iInterp) {
			super(r, iInterp);
		}

		// override
		@Override
		public void apply(DialogCMState cs) {
			cs.handleCancel();
		}

		// override
		@Override
		public String toString() {
			return "Cancel";
		}

		// override
		@Override
		public Prompt getConfirmPrompt(CallMan cm) {
			return new AtomPrompt("P.itys_to_cancel");
		}
	}

	/**
	 * Goodbye is handled just like cancel.
	 */
	public static class GoodbyeResult extends UniversalResult {
		public GoodbyeResult(Recognizer r, int iInterp) {
			super(r, iInterp);
		}

		// override
		@Override
		public void apply(DialogCMState cs) {
			cs.handleCancel();
		}

		// override
		@Override
		public Prompt getConfirmPrompt(CallMan cm) {
			return new AtomPrompt("P.itys_to_cancel");
		}

		// override
		@Override
		public String toString() {
			return "Goodbye";
		}
	}

	public static class NoSpeechResult extends UniversalResult {
		public NoSpeechResult(Recognizer r) {
			// Uses interpretation 0 because this result is not chosen from the recognizer's list.
			super(r, 0);
		}

		// override
		@Override
		public boolean isNoSpeechResult() {
			return true;
		}

		// override
		@Override
		public void apply(DialogCMState cs) {
			cs.handleNoSpeech();
		}

		// override
		@Override
		public double getConfidence() {
			// Reports a fixed confidence of 100 instead of a score from the recognizer.
			return 100;
		}

		// override
		@Override
		public String toString() {
			return "NoSpeech";
		}
	}
}
