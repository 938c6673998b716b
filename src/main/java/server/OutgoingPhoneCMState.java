/*
 * Places an outgoing phone call for a caller. start enters Dial, which hands a DialEvent to the
 * phone manager. The event's dispatch brings the numeric result back to Dial, which either accepts
 * the call or marks it unavailable with a reason code. The call field is replaced on merge, so
 * later results and log lines act on the merged call.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class OutgoingPhoneCMState extends NoSpeechCMState {
	private final static Logger log = LoggerFactory
			.getLogger(OutgoingPhoneCMState.class);

	private UnicastCall c;

	public OutgoingPhoneCMState(CallMan cm, Call c) {
		super("OutgoingPhoneCall", cm);
		this.c = (UnicastCall) c;
	}

	public void start() {
		super.start();
		setState(new Dial(cm));
	}

	public void handleLinkFailed() {
		// The call is marked unavailable with code 7 before the superclass handling runs.
		c.unavailable(p, 7);
		super.handleLinkFailed();
	}

	public void handleMerge(UnicastCall cOld, UnicastCall cNew) {
		c = cNew;
	}

	private class Dial extends CMState {
		private DialEvent ev;

		class DialEvent extends PhoneMan.DialEvent {
			public DialEvent(Phone ph, Party pCaller) {
				super(ph, pCaller, true);
			}

			public void log() {
				if (!Dial.this.isDead())
					OutgoingPhoneCMState.log.info(LoggingUtils
							.makeLogLineFirstElementFormat(Dial.this.getParty(), this));
			}

			public void dispatch() {
				// When Dial has already left the state machine, the result is not handled and the
				// call is ended instead.
				if (Dial.this.isDead())
				{
					Dial.this.cm.endCall(false);
				} else {
					int iDialResult = getDialResult();
					// A result of 1 is reported to the phone before Dial accepts the call.
					if (iDialResult == 1)
						ph.report(c);
					Dial.this.handleDialResult(iDialResult);
				}
			}

			public String toString() {
				return "Alloc Phone Line Event: " + c;
			}
		}

		public Dial(CallMan cm) {
			super("Dial", cm);
		}

		public void start() {
			ev = new DialEvent(ph, c.getCaller());
			getServer().getPhoneMan().dial(ev);
		}

		public void handleLinkFailed() {
			OutgoingPhoneCMState.this.handleLinkFailed();
		}

		public void handleCancelInvite() {
			// Early hang-up is possible when the PBX interface type is 2 or the config flag is
			// set. Then only the pending dial is disconnected; otherwise the whole call is ended.
			// Either way the state becomes inactive.
			if (isEarlyHangUpSupported()) {
				OutgoingPhoneCMState.log.info("In handleCancelInvite.  Early HangUp supported");
				getServer().getPhoneMan().disconnect(ev);
			} else {
				OutgoingPhoneCMState.log.info("In handleCancelInvite.  Early HangUp not supported");
				cm.endCall(false);
			}

			setState(new InactiveCMState(cm));
		}

		private boolean isEarlyHangUpSupported() {
			return ph.getPBXSite().getTelephonyInfo().iInterface == 2
					|| getServer().getConfig().isVTSEarlyHangUp();
		}

		public void handleMerge(UnicastCall cOld, UnicastCall cNew) {
			OutgoingPhoneCMState.this.handleMerge(cOld, cNew);
		}

		public void handleOtherChangedIPAddr(User uOther, InetAddress ipAddrOld) {
			cm.changeIPAddr(uOther, ipAddrOld);
		}

		public void handleHangUp() {
			c.unavailable(p, 8); // cancelled outgoing call
			cm.endCall(false);
			setState(new InactiveCMState(cm));
		}

		public void handleDialResult(int iDialResult) {
			switch (iDialResult) {
			case 1:
				c.accept(p);
				setState(new UnicastInProgressCMState(cm, c));
				break;
			case 5:
				c.unavailable(p, 3);
				cm.endCall(false);
				break;
			// Unlike the other failures, result 6 leaves the call running and only moves to the
			// inactive state.
			case 6:
				c.unavailable(p, 7);
				setState(new InactiveCMState(cm));
				break;
			case 0:
			case 4:
				c.unavailable(p, 8); // cancelled outgoing call
				cm.endCall(false);
				break;
			default:
				c.unavailable(p, 2);
				cm.endCall(false);
			}
		}
	}
}
