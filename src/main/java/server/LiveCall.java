/*
 * Extends Call with the abstract hold, unhold and state checks that each live call type must
 * supply. The constructor only passes the type and the priority on to Call.
 */
package server;

/**
 * A call whose parties talk live, unicast or broadcast, as opposed to a message call. A party can
 * hold and unhold it, and the call manager keeps one such call on hold or waiting.
 */
public abstract class LiveCall extends Call {

	protected LiveCall(int iCallType, int iPriority) { super(iCallType, iPriority); }

	public abstract void hold(Party p);
	public abstract void unhold(Party p);
	public abstract boolean isHolder(Party p);
	public abstract boolean isFinished();
	public abstract boolean isEveryoneElseHolding();

	// By default, a busy party leaves the call like a normal disconnect.
	public void busy(Party p) { disconnect(p); }
}
