/*
 * Runs a voice dialogue that collects a phone number to forward calls to and then hands off to a
 * ForwardCMState built from that number. The outer state picks its first sub-state from the type
 * of the given number. Nested states then ask for, confirm or re-ask the number or its parts. Each
 * one writes into the outer instance's pn, pnAreaCode and pnSubscriber fields, which later states
 * read. Every sub-state routes cancel to the outer handleCancel, which says a cancellation prompt
 * through promptBye.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class ForwardToOtherCMState extends CMState {
	private PhoneNumber pn;
	private AreaCode pnAreaCode;
	private Subscriber pnSubscriber;
	/**
	 * When true, a type 1 number that passes the permission check is forwarded at once without a
	 * ConfirmExtension step; no other type reads it.
	 */
	private boolean bAfterConfirm;
	public static final double dTimeoutSecs = 15.0;

	public ForwardToOtherCMState(CallMan cm, PhoneNumber pn, boolean bAfterConfirm) {
		super("ForwardToOther", cm);
		this.pn = pn;
		this.bAfterConfirm = bAfterConfirm;
	}

	public void start() {
		setState(getStartState());
	}

	/**
	 * Types 0 and 1 share the permission check, which then splits them. Type 2 starts by asking
	 * for the number, and type 3 by confirming the number already held in pn. Any other type
	 * reaches Debug.fail.
	 */
	public CMState getStartState() {
		switch (pn.getType()) {
		case 0:
		case 1:
			return new CheckExtensionPermissions(cm);
		case 2:
			return new AskForAreaSubscriber(cm);
		case 3:
			return new ConfirmAreaSubscriber(cm);
		default:
			Debug.fail();
			return null;
		}
	}

	public void handleCancel() {
		promptBye("P.cancelled_forward");
	}

	private class CheckExtensionPermissions extends CMState {
		public CheckExtensionPermissions(CallMan cm) {
			super("CheckExtensionPermissions", cm);
		}

		public void start() {
			// The check runs once, on the string form of pn as passed in; later states that
			// replace pn do not come back here.
			if (u.hasForwardingPermissions(pn.toString())) {
				if (pn.getType() == 0) {
					setState(new AskForExtension(cm));
				} else if (bAfterConfirm) {
					setState(getForwardCMState());
				} else {
					setState(new ConfirmExtension(cm));
				}
			} else {
				promptBye("P.no_permission_forward_calls_to_this_number");
			}
		}
	}

	private class AskForExtension extends AskForPhoneNumberCMState {
		public AskForExtension(CallMan cm) {
			this(cm, new EscalatingPrompt("P.say_the_extension_to_forward"));
		}

		public AskForExtension(CallMan cm, Prompt pr) {
			super("AskForExtension", cm, "Extension_K", pr);
		}

		/**
		 * Both hooks store the recognized number in the outer pn. getNextState follows it with a
		 * yes/no confirmation, while getNextStateAfterConfirm goes straight to forwarding.
		 */
		public CMState getNextState(PhoneNumber pn) {
			ForwardToOtherCMState.this.pn = pn;
			return new ConfirmExtension(cm);
		}

		public CMState getNextStateAfterConfirm(PhoneNumber pn) {
			ForwardToOtherCMState.this.pn = pn;
			return getForwardCMState();
		}

		/**
		 * Asks again, with P.try_again placed in front of p.
		 */
		public void handleConfirmFailed() {
			setState(new AskForExtension(cm, new CatPrompt("P.try_again", p)));
		}

		public void handleCancel() {
			ForwardToOtherCMState.this.handleCancel();
		}
	}

	private class ConfirmExtension extends YesOrNoCMState {
		public ConfirmExtension(CallMan cm) {
			super("ConfirmExtension", cm);
		}

		public Prompt getPrompt() {
			return new CatPrompt(pn.getPrompt(), "P.is_this_correct");
		}

		public void handleYes() {
			setState(getForwardCMState());
		}

		/**
		 * A No starts entry over with a fresh escalating prompt behind P.try_again rather than
		 * reusing the earlier attempt's prompt.
		 */
		public void handleNo() {
			setState(new AskForExtension(cm,
				new CatPrompt("P.try_again", new EscalatingPrompt("P.say_the_extension_to_forward"))));
		}

		public void handleCancel() {
			ForwardToOtherCMState.this.handleCancel();
		}
	}

	private class AskForAreaSubscriber extends AskForPhoneNumberCMState {
		public AskForAreaSubscriber(CallMan cm) {
			super("AskForAreaSubscriber", cm, "AreaSubscriber_K");
		}

		/**
		 * Asks for the area code and number together only when the locale requires an area code.
		 */
		public Prompt getPrompt() {
			if (getLocaleMan().isRequireAreaCode()) {
				return new AtomPrompt("P.say_the_area_code_and_number_to_forward");
			} else {
				return new AtomPrompt("P.say_the_number_to_forward");
			}
		}

		public CMState getNextState(PhoneNumber pn) {
			ForwardToOtherCMState.this.pn = pn;
			return new ConfirmAreaSubscriber(cm);
		}

		public CMState getNextStateAfterConfirm(PhoneNumber pn) {
			ForwardToOtherCMState.this.pn = pn;
			return getForwardCMState();
		}

		public void handleConfirmFailed() {
			// When the locale requires an area code, a failed whole-number entry falls back to
			// asking for the area code and the subscriber separately; otherwise the whole number
			// is asked for again.
			if (getLocaleMan().isRequireAreaCode()) {
				setState(new AskForAreaCode(cm));
			} else {
				setState(new AskForAreaSubscriber(cm));
			}
		}

		public void handleCancel() {
			ForwardToOtherCMState.this.handleCancel();
		}
	}

	private class ConfirmAreaSubscriber extends YesOrNoCMState {
		public ConfirmAreaSubscriber(CallMan cm) {
			super("ConfirmAreaSubscriber", cm);
		}

		public Prompt getPrompt() {
			return new CatPrompt(pn.getPrompt(), "P.is_this_correct");
		}

		public void handleYes() {
			setState(getForwardCMState());
		}

		/**
		 * Same split as a failed confirmation: separate area code and subscriber entry when the
		 * locale requires it, otherwise the whole number again.
		 */
		public void handleNo() {
			if (getLocaleMan().isRequireAreaCode()) {
				setState(new AskForAreaCode(cm));
			} else {
				setState(new AskForAreaSubscriber(cm));
			}
		}

		public void handleCancel() {
			ForwardToOtherCMState.this.handleCancel();
		}
	}

	private class AskForAreaCode extends AskForPhoneNumberCMState {
		public AskForAreaCode(CallMan cm) {
			this(cm, new EscalatingPrompt("P.say_just_the_area_code"));
		}

		public AskForAreaCode(CallMan cm, Prompt pr) {
			super("AskForAreaCode", cm, "AreaCode_K", pr);
		}

		public CMState getNextState(PhoneNumber pn) {
			// The cast assumes the AreaCode_K entry yields an AreaCode; any other PhoneNumber
			// subtype throws ClassCastException.
			pnAreaCode = (AreaCode) pn;
			return new ConfirmAreaCode(cm);
		}

		public CMState getNextStateAfterConfirm(PhoneNumber pn) {
			pnAreaCode = (AreaCode) pn;
			return new AskForSubscriber(cm);
		}

		public void handleConfirmFailed() {
			setState(new AskForAreaCode(cm, new CatPrompt("P.try_again", p)));
		}

		public void handleCancel() {
			ForwardToOtherCMState.this.handleCancel();
		}
	}

	private class ConfirmAreaCode extends YesOrNoCMState {
		public ConfirmAreaCode(CallMan cm) {
			super("ConfirmAreaCode", cm);
		}

		public Prompt getPrompt() {
			// pnAreaCode was set by AskForAreaCode before this state could be entered.
			return new CatPrompt(pnAreaCode.getPrompt(), "P.is_this_correct");
		}

		public void handleYes() {
			setState(new AskForSubscriber(cm));
		}

		public void handleNo() {
			setState(new AskForAreaCode(cm,
				new CatPrompt("P.try_again", new EscalatingPrompt("P.say_just_the_area_code"))));
		}

		public void handleCancel() {
			ForwardToOtherCMState.this.handleCancel();
		}
	}

	private class AskForSubscriber extends AskForPhoneNumberCMState {
		public AskForSubscriber(CallMan cm) {
			this(cm, new EscalatingPrompt("P.say_the_rest_of_the_number"));
		}

		public AskForSubscriber(CallMan cm, Prompt pr) {
			super("AskForSubscriber", cm, "Subscriber_K", pr);
		}

		public CMState getNextState(PhoneNumber pn) {
			pnSubscriber = (Subscriber) pn;
			return new ConfirmSubscriber(cm);
		}

		/**
		 * The parameter shadows the pnSubscriber field, so the field is left unchanged and the
		 * AreaSubscriber is built from the parameter together with the stored area code.
		 */
		public CMState getNextStateAfterConfirm(PhoneNumber pnSubscriber) {
			pn = new AreaSubscriber(
				getSite(), pnAreaCode, (Subscriber) pnSubscriber, u.getPIN());
			return getForwardCMState();
		}

		public void handleConfirmFailed() {
			setState(new AskForSubscriber(cm, new CatPrompt("P.try_again", p)));
		}

		public void handleCancel() {
			ForwardToOtherCMState.this.handleCancel();
		}
	}

	private class ConfirmSubscriber extends YesOrNoCMState {
		public ConfirmSubscriber(CallMan cm) {
			super("ConfirmSubscriber", cm);
		}

		public Prompt getPrompt() {
			return new CatPrompt(pnSubscriber.getPrompt(), "P.is_this_correct");
		}

		public void handleYes() {
			// Joins the confirmed area code and subscriber with the site and u.getPIN() into the
			// full number that getForwardCMState reads next.
			pn = new AreaSubscriber(getSite(), pnAreaCode, pnSubscriber, u.getPIN());
			setState(getForwardCMState());
		}

		public void handleNo() {
			setState(new AskForSubscriber(cm,
				new CatPrompt("P.try_again", new EscalatingPrompt("P.say_the_rest_of_the_number"))));
		}

		public void handleCancel() {
			ForwardToOtherCMState.this.handleCancel();
		}
	}

	/**
	 * Reads pn at the moment it is called, so every caller must assign the final number to pn
	 * first.
	 */
	private CMState getForwardCMState() {
		return new ForwardCMState(cm, 5, pn.toString(), "");
	}

	private boolean isLocalAreaCode() {
		return !u.getLocalTelephonyInfo().sAreaCode.equals("");
	}
}
