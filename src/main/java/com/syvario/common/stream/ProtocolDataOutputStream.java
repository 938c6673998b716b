/*
 * Wraps an output stream as a DataOutputStream that can check whether the peer of an optional
 * SignalStream reports at least a given protocol number.
 */
package com.syvario.common.stream;

import java.io.DataOutputStream;
import java.io.OutputStream;

import server.SignalStream;

public class ProtocolDataOutputStream extends DataOutputStream {

	private SignalStream stream = null;

	public ProtocolDataOutputStream(OutputStream os) {
		this(os, null);
	}

	public ProtocolDataOutputStream(OutputStream os, SignalStream stream) {
		super(os);
		this.stream = stream;
	}

	public boolean peerCompatibility(Protocol v) {
		boolean isCompatible = false;

		// With no SignalStream, or an all -1 peer protocol, any v passes; otherwise a peer
		// protocol of 4 against a v of 5 fails.
		if (null == stream || stream.getPeerProtocol().isUnknown()) {
			isCompatible = true;
		} else {
			isCompatible = stream.getPeerProtocol().getProtocol() >= v.getProtocol();
		}

		return isCompatible;
	}

}
