/*
 * Base class for streams that read signals on their own named thread and hand them to a shared
 * event queue, so that handling happens when the queue dispatches rather than on the reader
 * thread. start stores the queue and launches the thread that runs the subclass's run, so
 * postSignal and postFailed only work after start. A posted signal returns through Signal.Event to
 * receiveSignal, and a posted IOException returns to handleConnectionFailed, which does nothing
 * unless overridden.
 */
package server;

import com.syvario.common.stream.Protocol;

import java.io.IOException;

/**
 * SignalStream provides a generic interface for signal streams, and
 * at the same time, associates a thread and a name to the stream
 *
 */
public abstract class SignalStream implements Runnable {
    private Protocol peerStreamProtocol;

    protected Q q;
    protected Server s;
    protected Thread th;
    protected String sName;

    public SignalStream(String sName) {
        // Each stream starts with a default Protocol until setPeerProtocol replaces it.
        this.peerStreamProtocol = new Protocol();
        this.sName = sName;
    }

    public String getName() {
        return this.sName;
    }

    public void start(Q q) {
        this.q = q;
        th = new Thread(this, sName);
        th.start();
    }

    protected void postSignal(Signal si) {
        // A null signal is dropped rather than queued.
        if (si != null)
            q.post(new Signal.Event(si, this));
    }

    protected void postFailed(IOException e) {
        // Wrapping the exception in an event defers handleConnectionFailed until the queue
        // dispatches it, keeping failure handling on the same path as signal handling.
        class ConnectionFailed extends Q.Event {
            private IOException ioe;

            public ConnectionFailed(IOException e) {
                ioe = e;
            }

            public void log() {}

            public void dispatch() {
                handleConnectionFailed(ioe);
            }

            public String toString() {
                return "ConnectionFailed";
            }
        }

        q.post(new ConnectionFailed(e));
    }

    protected void handleConnectionFailed(IOException ioe) {}

    public abstract void run();

    public abstract void receiveSignal(Signal si);

    /* Exception for MalformedSignal */
    public static class MalformedSignalException extends IOException {
        public MalformedSignalException() {}

        public MalformedSignalException(String sMessage) {
            super(sMessage);
        }
    }

    public void setPeerProtocol(Protocol v){
        this.peerStreamProtocol = v;
    }
    public Protocol getPeerProtocol(){
        return this.peerStreamProtocol;
    }
}
