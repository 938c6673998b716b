package com.syvario.common.stream;

import java.io.DataInputStream;
import java.io.InputStream;

import server.SignalStream;

public class ProtocolDataInputStream extends DataInputStream {
	private SignalStream stream = null;

	public ProtocolDataInputStream(InputStream is) {
		this(is, null);
	}

	public ProtocolDataInputStream(InputStream is, SignalStream stream) {
		super(is);
		this.stream = stream;
	}

	/**
	 * With no SignalStream, or while the peer protocol is still all -1, any peer counts as
	 * compatible, as for writes. Otherwise the peer's protocol number must be at least v's.
	 */
	public boolean peerCompatibility(Protocol v) {
		boolean isCompatible = false;

		if (null == stream || stream.getPeerProtocol().isUnknown()) {
			isCompatible = true;
		} else {
			isCompatible = stream.getPeerProtocol().getProtocol() >= v.getProtocol();
		}

		return isCompatible;
	}

}
