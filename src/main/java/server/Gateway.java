package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.net.Socket;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Represents a gateway connected over TCP.
 *
 * <p>Includes heartbeat signalling and console logging.
 *
 * <p>All gateway signals take the form: iSignature, iCode, iType, signal-specific data.
 *
 * <p>Type 0 signals are control signals with values dictated by this class.
 * Type 1 apply to NCI. Type 2 apply to VMIs and these are defined elsewhere.
 */
public abstract class Gateway extends TCPSignalStream {
	private static final Logger log = LoggerFactory.getLogger(Gateway.class);
	public static final long msHeartRate = 5000;
	private Server s;
	private String sClientID;
	private String sVersion;

	public Gateway(String sName, Server s) {
		super(sName);
		this.s = s;
	}

	public void start(Socket so, Q q) {
		super.start(so, q);
		startHeartbeat();
	}

	public String getClientID() {
		return sClientID;
	}

	public String getVersion() {
		return sVersion;
	}

	/**
	 * Reposts itself every msHeartRate (5000 ms) until the stream closes. The first beat goes out
	 * 5 s after start.
	 */
	private void startHeartbeat() {
		class HeartbeatEvent extends Q.Event {
			public void log() {
			}

			public void dispatch() {
				if (!isClosed()) {
					sendSignal(new HeartbeatSignal());
					s.post(msHeartRate, this);
				}
			}
		}

		s.post(msHeartRate, new HeartbeatEvent());
	}

	/** Reads a Gateway signal from the given stream */
	public Signal readSignal(ProtocolDataInputStream is) throws IOException {
		return GatewaySignal.read(is);
	}

	public void receiveSignal(Signal si) {
		log.info("RX " + si);
		// Any exception from dispatch closes the connection through handleConnectionFailed. This
		// includes the UnsupportedOperationException thrown by the Ack and Heartbeat signals.
		try {
			((GatewaySignal)si).dispatch(this);
		} catch (Exception e) {
			handleConnectionFailed(new IOException(e));
		}
	}

	protected void handleConnectionFailed(IOException ioe) {
		close();
	}

	public void sendAck(int iResultCode) {
		sendSignal(new AckSignal(iResultCode));
	}

	public void sendSignal(GatewaySignal si) {
		if (si.isLoggable()) {
			log.info("TX " + si);
		}
		super.sendSignal(si);
	}

	/** Sets the client and version. Returns whether the client
	 * is permitted to connect (i.e. checks the license) */
	protected boolean setClientID(String sClientID, String sVersion) {
		this.sClientID = sClientID;
		this.sVersion = sVersion;
		// Result code 0 is sent for a permitted client and 4 otherwise. The ack goes out before
		// the caller sees the result.
		if (checkLicense()) {
			sendAck(0);
			return true;
		} else {
			sendAck(4);
			return false;
		}
	}

	/** Returns true if the client's license is ok */
	protected abstract boolean checkLicense();

	public abstract static class GatewaySignal extends Signal {
		// signal types
		public static final int stControl = 0; // the signal is for this class (control)
		public static final int stNCI = 1; // signal is for NCI
		public static final int stVMI = 2; // signal is for VMI
		private int iType;

		protected GatewaySignal(int iType, int iCode) {
			super(iCode);
			this.iType = iType;
		}

		// reads the signal type, then the signal itself
		public static Signal read(ProtocolDataInputStream s) throws IOException {
			// Read order must mirror write: a signature int, the code as a short, then a type int.
			// Any other signature, or a type other than 0 or 2, ends the read with IOException,
			// since type 1 has no reader here.
			int iSignature = s.readInt();
			if (iSignature != -1364283730) {
				throw new IOException("Invalid signal or corrupt stream");
			}

			int iCode = s.readShort();
			int iType = s.readInt();
			switch (iType) {
			case stControl:
				return ControlSignal.read(s, iCode);
			case stVMI:
				return VMIMan.VMISignal.read(s, iCode);
			default:
				throw new IOException("Invalid signal or corrupt stream.");
			}
		}

		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s); // writes the signature and the code
			// Type follows code, matching the read order.
			s.writeInt(iType);
		}

		/** Returns a print form of the signal */
		public String toString() {
			return this.getName();
		}

		public abstract void dispatch(Gateway g);

		/** Returns a signal name, suitable for print */
		public abstract String getName();
	}

	// control signals
	private static abstract class ControlSignal extends GatewaySignal {
		// control signals for the gateway protocol
		public static final int siAck = 0;
		public static final int siHeartbeat = 1;
		public static final int siClientID = 2;

		protected ControlSignal(int iCode) {
			super(stControl, iCode);
		}

		public static Signal read(ProtocolDataInputStream s, int iCode) throws IOException {
			// Heartbeat code 1 has no case and is rejected like any unknown code.
			switch (iCode) {
			case siAck: return AckSignal.read(s);
			case siClientID: return ClientIDSignal.read(s);
			default: throw new MalformedSignalException("Unrecognized control signal: " + iCode);
			}
		}
	}

	private static class AckSignal extends ControlSignal {
		private int iResultCode; // the result
		public static final String[] sNames = new String[] { "AckGateway" };

		public AckSignal(int iResultCode) {
			super(ControlSignal.siAck);
			this.iResultCode = iResultCode;
		}

		public String getName() {
			// Names are indexed by iCode, which is always siAck (0) for this class.
			Debug.assertx(0 <= iCode && iCode < sNames.length);
			return sNames[iCode];
		}

		public void write(ProtocolDataOutputStream s) throws IOException {
			super.write(s);
			s.writeInt(iResultCode);
		}

		public String toString() {
			return super.toString() + " iResultCode=" + iResultCode;
		}

		public void dispatch(Gateway g) {
			throw new UnsupportedOperationException("Cannot dispatch this signal.");
		}
	}

	private static class HeartbeatSignal extends ControlSignal {
		public HeartbeatSignal() {
			super(ControlSignal.siHeartbeat);
		}

		public String getName() {
			return "Gateway Heartbeat";
		}

		public boolean isLoggable() {
			return false;
		}

		public String toString() {
			return super.toString();
		}

		public void dispatch(Gateway g) {
			throw new UnsupportedOperationException("Cannot dispatch this signal.");
		}
	}

	private static class ClientIDSignal extends ControlSignal {
		private String sClientID;
		private String sVersion;

		public ClientIDSignal(String sClientID, String sVersion) {
			super(ControlSignal.siClientID);
			this.sClientID = sClientID;
			this.sVersion = sVersion;
		}

		public String getName() {
			return "ClientID";
		}

		public static Signal read(ProtocolDataInputStream s) throws IOException {
			String sClientID = s.readUTF();
			String sVersion = s.readUTF();

			if (sClientID == null) {
				throw new MalformedSignalException("Client ID cannot be null");
			}

			return new ClientIDSignal(sClientID, sVersion);
		}

		public void dispatch(Gateway g) {
			g.setClientID(sClientID, sVersion);
		}
	}
}
