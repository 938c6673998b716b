/*
 * Base type for signals exchanged between server and badge, each carrying a fixed signature and a
 * numeric code. write emits the signature as an int followed by the code as a short. Signal.Event
 * wraps a signal with the stream it came from, so when a queue dispatches the event, that stream's
 * receiveSignal handles the signal.
 */
package server;

import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;

/**
 * The abstract superclass of server/badge signals
 */
public abstract class Signal {
    public static final int iSignalSignature = 0xaeaeaeae;
    int iSignature = Signal.iSignalSignature;

    int iCode;

    public Signal(int iCode) {
        this.iCode = iCode;
    }

    public int getCode() {
        return iCode;
    }

    public boolean isImmediate() {
        return false;
    }

    public boolean isLoggable() {
        return true;
    }

    public void setReceiveTime() { }

    public void write(ProtocolDataOutputStream s) throws IOException {
        s.writeInt(iSignature);
        // writeShort keeps only the low 16 bits of the code.
        s.writeShort(iCode);
    }

    public String toString() {
        return this.getClass().getName();
    }


    public static class Event extends Q.Event {
        protected Signal s;
        protected SignalStream ss;

        public Event(Signal s, SignalStream ss) {
            this.s = s;
            this.ss = ss;
        }
        public void log() { }
        public void dispatch() {
            ss.receiveSignal(s);
        }
        public String toString() {
            return "SignalEvent: " + s;
        }
    }
}
