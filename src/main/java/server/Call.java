/*
 * Call is the abstract base for every kind of call, and it holds a session number, a call type and
 * a priority that subclasses act on through accept, unavailable, disconnect and the prompt hooks.
 * Calls tell parties about changes by building one of the nested CallEvent subclasses and passing
 * it to signalEvent. signalEvent logs the event and gives it to the call manager of the event's
 * party. When the event is dispatched against a CMState, its handleDispatch calls the one CMState
 * handler that matches its kind, passing the event's own fields. InvitationSet groups pending
 * Invitation events so one can be found by party.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.Prompt;

import java.net.InetAddress;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Super class for all call types.
 *
 */

public abstract class Call {
	private static final Logger log = LoggerFactory.getLogger(Call.class);
	
	/**
	 * The two-argument constructor pre-increments this counter, so the first call created gets
	 * session 1. The three-argument constructor never touches it.
	 */
	protected static int cCalls=0;	// Total number of Call objects created since program started (also used for unique Session numbers).

	protected int iSession;
	protected int iCallType;							// Unicast / broadcast / message.
	protected int iPriority;							// Normal, important, urgent, chat.

	protected static final int ctUnicast = 1;
	protected static final int ctBroadcast = 2;
	protected static final int ctMessage = 3;

	protected static final int cpNormal = 0;
	protected static final int cpImportant = 1;
	protected static final int cpUrgent = 2;
	protected static final int cpChat = 3;

	/**
	 * Takes the next session number from cCalls. For example, with cCalls at 4, this call gets
	 * session 5 and cCalls becomes 5.
	 */
	protected Call(int iCallType, int iPriority) { this(iCallType, iPriority, ++cCalls); }
	/**
	 * The caller supplies the session number here, so cCalls stays unchanged and does not count
	 * this call.
	 */
	protected Call(int iCallType, int iPriority, int iSession) {
		this.iCallType = iCallType;
		this.iPriority = iPriority;
		this.iSession = iSession;
	}
	
	public int getSessionNo() { return iSession; }
	public int getCallType() { return iCallType; }
	public int getPriority() { return iPriority; }
	public void setPriority(int iPriority) { this.iPriority = iPriority; }
	/**
	 * Only cpUrgent counts as urgent. Important and chat priorities return false.
	 */
	public boolean isUrgent() { return iPriority == cpUrgent; }
	/**
	 * These type tests return false in the base class, and a subclass must override the matching
	 * test to report its kind.
	 */
	public boolean isBroadcast() { return false; }
	public boolean isMessage() { return false; }
	public boolean isVMessage() { return false; }
	public boolean isEnunciatedTMessage() { return false; }
	
	// Logs the event and hands it to the call manager of its party.
	protected void signalEvent(CallEvent e) {
		// Logging runs before the handler, so the event is recorded before any state change that
		// handling causes.
		e.log();
		// The call manager comes from the event's own party, not from this call's caller, so each
		// party's manager receives only events addressed to that party.
		e.getCallMan().handleCallEvent(e);
	}
	
	public abstract Party getCaller();
	

	public abstract void accept(Party pFrom);
	public abstract void unavailable(Party pFrom, int iCode);
	public abstract void disconnect(Party pFrom);
	// By default, do a normal disconnect.
	public void urgentDisconnect(Party pOther) { disconnect(pOther); }

	public abstract boolean isAutoAnswer(User uOther);
	
	/**
	 * A null return means there is no auto-answer prompt for this call type unless a subclass
	 * supplies one.
	 */
	public Prompt getAutoAnswerPrompt(User uOther) { return null; }
	/**
	 * This is a prompt key string, not a Prompt object like the other prompt hooks return.
	 */
	public String getAcceptPrompt() { return "P.new_party"; }
	
    public Prompt getPreBargeInAskToAcceptPrompt(User uOther){
            return null;
    }
    
    public Prompt getPostBargeInAskToAcceptPrompt(User uOther){
            return null;
    }
    
    public Prompt getPressButtonToAcceptPrompt(User uOther) { return null; }
	
	public Group getCalledGroup() { return null; }
	public Entity getCalledEntity() { return null; }

	/**
	 * The base class reports that the gateway was not started. Only subclasses that override this
	 * method can start one.
	 */
	public boolean RTPGatewayStart(String sRTPServerIPAddr, int iRTPServerPort) { return false; }
	

	// State the call manager enters once the call is in progress.
	public abstract CMState getInProgressState(CallMan cm);
	
	/**
	 * This is the common base of call events. It holds a type code taken from the ce constants and
	 * the party whose call manager must handle the event. The party must be non-null, because
	 * getCallMan and log both use it.
	 */
	public static abstract class CallEvent extends Q.Event {
		public static final int ceInvitation = 1;
		public static final int ceOtherJoined = 2;
		public static final int ceOtherDisconnected = 3;
		public static final int ceOtherHolds = 4;
		public static final int ceOtherUnholds = 5;
		public static final int ceOtherBusy = 6;
		public static final int ceMerge = 7;
		public static final int ceAllOthersDisconnected = 8;
		public static final int ceOtherUnavailable = 9;
		public static final int ceAllOthersUnavailable = 10;
		public static final int ceOtherChangedIPAddr = 11;
		public static final int ceCheckImportant = 12;		
		public static final int ceTransfer = 13;
		public static final int ceForwarding = 14;
		public static final int ceCancelInvite = 15;
		public static final int ceStartAudio = 16;
		
		protected int iType;
		protected Party p;
		
		CallEvent(int iType, Party p) {
			this.iType = iType;
			this.p = p;
		}
		
		public int getType() { return iType; }
		
		/**
		 * dispatch forwards to handleDispatch, so each subclass picks which CMState handler runs.
		 * The state therefore does not have to branch on the type code.
		 */
		public void dispatch(CMState cs) { handleDispatch(cs); }
		
		public CallMan getCallMan() { return p.getCallMan(); }
		public Party getParty() { return p; }
		
		abstract public void handleDispatch(CMState cs);
		
		@Override
		public void log() {
			// The party goes first in the log line, and the event's toString describes the event.
			Call.log.info(LoggingUtils.makeLogLineFirstElementFormat(p, this));
		}
	}
	
	//------------------------------------------------------------------
	// Unicast call messages
	//------------------------------------------------------------------
	
	protected class Invitation extends CallEvent {
		private Call c;
		
		/**
		 * The Invitation carries its own Call reference, which can differ from the enclosing Call
		 * instance that created it.
		 */
		public Invitation(Party p, Call c) { super(ceInvitation, p); this.c = c; }
		
		/**
		 * Urgency is read from the call's current priority when the event is dispatched, not when
		 * it is created. A setPriority call made in between changes which handler runs.
		 */
		public void handleDispatch(CMState cs) {			
			if (c.isUrgent())
				cs.handleUrgent(c);
			else
				cs.handleIncoming(c);
		}
		
		public String toString() { return "Incoming call: " + c; }
	}
	
	protected class OtherJoined extends CallEvent {
		private Party pOther;
		
		public OtherJoined(Party p, Party pOther) { super(ceOtherJoined, p); this.pOther = pOther; }

		/**
		 * Each of these party events passes the other party to the state, while the event's own
		 * party only decides which call manager receives it.
		 */
		public void handleDispatch(CMState cs) { cs.handleOtherJoined(pOther); }
		
		public String toString() { return "OtherJoined: " + pOther; }
	}
	
	protected class OtherDisconnected extends CallEvent {
		private Party pOther;
		
		public OtherDisconnected(Party p, Party pOther) { super(ceOtherDisconnected, p); this.pOther = pOther; }
		
		public void handleDispatch(CMState cs) { cs.handleOtherDisconnected(pOther); }
		
		public String toString() { return "OtherDisconnected: " + pOther; }
	}
	
	protected class OtherHolds extends CallEvent {
		private Party pOther;
		
		public OtherHolds(Party p, Party pOther) { super(ceOtherHolds, p); this.pOther = pOther; }
		
		public void handleDispatch(CMState cs) { cs.handleOtherHolds(pOther); }
		
		public String toString() { return "Other holds: " + pOther; }
	}
	
	protected class OtherUnholds extends CallEvent {
		private Party pOther;
		
		public OtherUnholds(Party p, Party pOther) { super(ceOtherUnholds, p); this.pOther = pOther; }
		
		public void handleDispatch(CMState cs) { cs.handleOtherUnholds(pOther); }
		
		public String toString() { return "OtherUnholds: " + pOther; }
	}
	
	protected class OtherBusy extends CallEvent {
		private Party pOther;
		
		public OtherBusy(Party p, Party pOther) { super(ceOtherBusy, p); this.pOther = pOther; }
		
		public void handleDispatch(CMState cs) { cs.handleOtherBusy(pOther); }
		
		public String toString() { return "OtherBusy: " + pOther; }
	}
	
	
	//------------------------------------------------------------------
	// Broadcast call messages.
	//------------------------------------------------------------------
	
	protected class Merge extends CallEvent {
		private UnicastCall cOld;
		private UnicastCall cNew;
		
		public Merge(Party p, UnicastCall cOld, UnicastCall cNew) {
			super(ceMerge, p);
			this.cOld = cOld;
			this.cNew = cNew;
		}
		
		/**
		 * Both the old and the new unicast call are passed to the state, which decides how they
		 * combine.
		 */
		public void handleDispatch(CMState cs) { cs.handleMerge(cOld, cNew); }
		
		public String toString() { return "Merge. cOld=" + cOld + " cNew=" + cNew; }
	}
	
	protected class AllOthersDisconnected extends CallEvent {
		private boolean bUrgent;
		
		public AllOthersDisconnected(Party p, boolean bUrgent)
			{ super(ceAllOthersDisconnected, p); this.bUrgent = bUrgent; }
		
		/**
		 * The urgency flag is fixed when the event is built and is passed to the state unchanged.
		 */
		public void handleDispatch(CMState cs) { cs.handleAllOthersDisconnected(bUrgent); }
		
		public String toString() { return "AllOthersDisconnected"; }
	}
	
	protected class OtherUnavailable extends CallEvent {
		private Entity eOther;
		private int iReason;
		
		public OtherUnavailable(Party p, Entity eOther, int iReason) {
			super(ceOtherUnavailable, p);
			this.eOther = eOther;
			this.iReason = iReason;
		}
		
		/**
		 * The reason code is passed through unchanged together with the entity that could not be
		 * reached.
		 */
		public void handleDispatch(CMState cs) { cs.handleOtherUnavailable(eOther, iReason); }
		
		public String toString() { return "OtherUnavailable: " + eOther; }
	}
	
	protected class AllOthersUnavailable extends CallEvent {
		public AllOthersUnavailable(Party p) { super(ceAllOthersUnavailable, p); }
		
		public void handleDispatch(CMState cs) { cs.handleAllOthersUnavailable(); }
		
		public String toString() { return "AllOthersUnavailable"; }
	}
	
	protected class OtherChangedIPAddr extends CallEvent {
		private User uOther;
		private InetAddress ipAddrOld;
		
		public OtherChangedIPAddr(Party p, User uOther, InetAddress ipAddrOld) {
			super(ceOtherChangedIPAddr, p);
			this.uOther = uOther;
			this.ipAddrOld = ipAddrOld;
		}
		
		public void handleDispatch(CMState cs) { cs.handleOtherChangedIPAddr(uOther, ipAddrOld); }
		
		/**
		 * ipAddrOld must be non-null for this method, because it calls getHostAddress on it.
		 */
		public String toString() { return "OtherChangedIPAddr: " + uOther + " IPAddr: " + ipAddrOld.getHostAddress();  }
	}
	
	protected class CheckImportant extends CallEvent {
		
		public CheckImportant(Party p) { super(ceCheckImportant, p); }
		
		public void handleDispatch(CMState cs) { cs.handleCheckImportant(); }
		
		public String toString() { return "CheckImportant"; }
	}
	
	protected class Transfer extends CallEvent {
		private Entity eTransfer;
		
		public Transfer(Party p, Entity eTransfer) { super(ceTransfer, p); this.eTransfer = eTransfer; }
		
		public void handleDispatch(CMState cs) { cs.handleTransfer(eTransfer); }
		
		public String toString() { return "Transfer: " + eTransfer; }
	}
	
	protected class Forwarding extends CallEvent {
		private Entity eForwarding;
		private Party pOther;
		
		public Forwarding(Party p, Entity eForwarding, Party pOther) { 
			super(ceForwarding, p); 
			this.eForwarding = eForwarding;
			this.pOther = pOther;
		}
		
		/**
		 * Both the forwarding target and the other party go to the state, but toString logs only
		 * the target.
		 */
		public void handleDispatch(CMState cs) { cs.handleForwarding(eForwarding, pOther); }
		
		public String toString() { return "Forwarding to: " + eForwarding; }
	}
	
	protected class CancelInvite extends CallEvent {
		
		public CancelInvite(Party p) { super(ceCancelInvite, p); }
		
		@Override
		public void handleDispatch(CMState cs) { cs.handleCancelInvite(); }
		
		public String toString() { return "Cancelling invite"; }
	}	
	
	protected class StartAudio extends CallEvent {
		
		public StartAudio(Party p) { super(ceStartAudio, p); }
		
		@Override
		public void handleDispatch(CMState cs) { cs.handleStartAudio(); }
		
		public String toString() { return "StartAudio"; }
	}	

	
	
	//------------------------------------------------------------------
	// Call Response Codes
	//------------------------------------------------------------------
	
	public static final int ucAvailable = 0;
	/**
	 * ucAvailable is 0, and the codes from 1 to 12 each name a distinct outcome of reaching a
	 * party.
	 */
	public static final int ucNoBadge = 1;
	public static final int ucNotOnline = 2;
	public static final int ucBusy = 3;
	public static final int ucBlocked = 4;
	public static final int ucRejected = 5;
	public static final int ucRejectedCallWaiting = 6;
	public static final int ucLineUnavailable = 7;
	public static final int ucNoAnswer = 8;
	public static final int ucConferenceTooLarge = 9;
	public static final int ucUnavailable = 10;			// Generic unavailable response.
	public static final int ucCancelledTimeout = 11;
	public static final int ucCancelledByOriginator = 12;

	/**
	 * Invitations are kept in a raw Vector in insertion order. Duplicates are allowed, because add
	 * does no check.
	 */
	public static class InvitationSet {
		private Vector vInvitations = new Vector();
		
		public void add(Invitation in) { vInvitations.addElement(in); }
		public void add(InvitationSet is) {
			for (int i=0; i<is.size(); i++)
				add(is.elementAt(i));
		}
		
		/**
		 * removeElement removes only the first matching element, and nothing happens if the
		 * invitation is absent.
		 */
		public void remove(Invitation in) { vInvitations.removeElement(in); }
		
		public Invitation elementAt(int i) {
			// The index must lie between 0 and size()-1, and Debug.assertx checks this before the
			// cast and the lookup.
			Debug.assertx(0 <= i && i < vInvitations.size());
			return (Invitation)vInvitations.elementAt(i);
		}
		
		public int size() { return vInvitations.size(); }
		
		/**
		 * Parties are compared by reference. The first invitation whose party matches is returned,
		 * or null if none matches.
		 */
		public Invitation find(Party p) {
			for (int i=0; i<size(); i++) {
				if (elementAt(i).getParty() == p)
					return elementAt(i);
			}
			
			return null;
		}
	}
}
