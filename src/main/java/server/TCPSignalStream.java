package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Provides API for reading and writing streams of Signal objects over a TCP
 * socket connection. Subclasses are free to use sendSignal directly to
 * implement the peer API. Reads are dispatched to the provided Q.
 */
public abstract class TCPSignalStream extends SignalStream {
    private static final Logger log = LoggerFactory.getLogger(TCPSignalStream.class);

    private Socket so;
    private Q q;
    private ProtocolDataInputStream is;
    private ProtocolDataOutputStream os;
    private InetAddress iIPAddr;
    private String sIPAddr;
    private InetAddress ina;
    /**
     * Starts closed, so run exits at once unless start was called first.
     */
    private boolean bClosed = true;
    private int iTCPPort;
    private static int cTCPSendBufferSize;
    private static int cTCPRecvBufferSize;
    private CountingInputStream cis;
    private CountingOutputStream cos;

    static {
        // Defines and initialize buffer sizes for TCP socket connections.
        try {
            // System properties can override the buffer sizes, which default to 128 * 1024 =
            // 131072 bytes. Integer.getInteger returns the default for a missing or non-numeric
            // value. The catch keeps the same defaults if reading the properties throws.
            cTCPSendBufferSize = Integer.getInteger("syvario.tcp.sendbuffersize", 128 * 1024)
                    .intValue();
            cTCPRecvBufferSize = Integer.getInteger("syvario.tcp.recvbuffersize", 128 * 1024)
                    .intValue();
        } catch (Exception e) {
            cTCPSendBufferSize = 128 * 1024;
            cTCPRecvBufferSize = 128 * 1024;
        }
    }

    public TCPSignalStream(String sName) {
        super(sName);
    }


    /**
     * Sets OS sending buffer size for a given socket.
     * 
     * @param so
     *            The socket whose buffer size is to be set.
     * @throws SocketException
     */
    public void setSendBufferSize(Socket so) throws SocketException {
        // The OS may treat this size as a hint.
        so.setSendBufferSize(cTCPSendBufferSize);
    }


    /**
     * Sets OS receiving buffer size for a given socket.
     * 
     * @param so
     *            The socket whose buffer size is to be set.
     * @throws SocketException
     */
    public void setReceiveBufferSize(Socket so) throws SocketException {
        so.setReceiveBufferSize(cTCPRecvBufferSize);
    }


    public void start(Socket so, Q q) {
        this.so = so;
        bClosed = false;
        try {
            // Turning off Nagle's algorithm sends each flushed signal at once instead of waiting
            // to coalesce it with later data.
            so.setTcpNoDelay(true); // tune for low-latency
            setReceiveBufferSize(so);
            setSendBufferSize(so);
            // The counters sit beneath the 10000-byte buffers, so they count socket traffic.
            // Read-ahead is counted before a signal consumes it, and writes are counted only once
            // the buffer flushes.
            cis = new CountingInputStream(so.getInputStream());
            cos = new CountingOutputStream(so.getOutputStream());
            is = new ProtocolDataInputStream(new BufferedInputStream(this.cis, 10000), this);
            os = new ProtocolDataOutputStream(new BufferedOutputStream(this.cos, 10000), this);
            ina = so.getInetAddress();
            if (ina.getHostAddress().equals("127.0.0.1")) {
                // use the local host's address instead of loopback
                ina = InetAddress.getLocalHost();
            }
            // From here on, iIPAddr and ina hold the same address.
            iIPAddr = ina;
            sIPAddr = ina.getHostAddress();
            iTCPPort = so.getPort();

            log.debug("Initiating tcp connection to : '{}:{}' from '{}:{}'.", sIPAddr,
                    iTCPPort, so.getLocalAddress().getHostAddress(), so.getLocalPort());

            // Called only after the streams and peer address are set, since run and toString use
            // them.
            super.start(q);
        } catch (IOException e) {
            // A setup failure goes to Debug.fail with bClosed already false.
            Debug.fail(e);
        }
    }


    /**
     * Class to count the number of bytes read from the TCP socket input stream.
     */
    private class CountingInputStream extends InputStream {
        private InputStream in = null;
        public long iBytesRead = 0;

        public CountingInputStream(InputStream in) {
            this.in = in;
        }

        @Override
        public int available() throws IOException {
            return this.in.available();
        }

        @Override
        public int read() throws IOException {
            int b = this.in.read();
            // End of stream (-1) adds nothing to the count.
            if (b != -1)
                this.iBytesRead++;
            return b;
        }

        @Override
        public int read(byte[] b) throws IOException {
            int c = this.in.read(b);
            if (c != -1)
                this.iBytesRead += c;
            return c;
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            int c = this.in.read(b, off, len);
            if (c != -1)
                this.iBytesRead += c;
            return c;
        }

        @Override
        public void reset() throws IOException {
            this.in.reset();
        }

        @Override
        public long skip(long n) throws IOException {
            return this.in.skip(n);
        }

        @Override
        public boolean markSupported() {
            return this.in.markSupported();
        }

        @Override
        public void close() throws IOException {
            this.in.close();
        }

        /**
         * After reset, bytes read again from the mark are counted again.
         */
        public void mark(int readlimit) {
            this.in.mark(readlimit);

        }
    }



    /**
     * Class to count the number of bytes written to the TCP socket output stream.
     */
    private class CountingOutputStream extends OutputStream {
        private OutputStream os = null;
        public long iBytesWritten = 0;

        public CountingOutputStream(OutputStream os) {
            this.os = os;
        }

        @Override
        public void write(int b) throws IOException {
            this.os.write(b);
            this.iBytesWritten++;
        }

        @Override
        public void write(byte[] b) throws IOException {
            // Forwards to the three-argument write of the wrapped stream.
            this.os.write(b, 0, b.length);
            this.iBytesWritten += b.length;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            this.os.write(b, off, len);
            this.iBytesWritten += len;
        }

        @Override
        public void flush() throws IOException {
            this.os.flush();
        }

        @Override
        public void close() throws IOException {
            this.os.close();
        }
    }


    /**
     * Valid only after start. Before it, the counting streams are null.
     */
    public long getBytesRead() {
        return this.cis.iBytesRead;
    }

    public long getBytesWritten() {
        return this.cos.iBytesWritten;
    }


    public InetAddress getInetAddr() {
        return ina;
    }

    public InetAddress getIPAddr() {
        return iIPAddr;
    }

    public String getDottedIPAddr() {
        return sIPAddr;
    }

    /**
     * Returns the TCP port number of the peer.
     */
    public int getTCPPort() {
        return iTCPPort;
    }

    /**
     * Closing the socket also ends a blocked read in run, which then reports the IOException
     * through postFailed. bClosed is set last.
     */
    public void close() {
        IOUtils.closeQuietly(is);
        IOUtils.closeQuietly(os);
        IOUtils.closeQuietly(so);
        bClosed = true;
    }

    public boolean isClosed() {
        return bClosed;
    }


    @Override
    public void run() {
        try {
            // bClosed is checked only between signals. A null from readSignal simply loops again.
            while (!bClosed) {
                Signal si;
                if ((si = readSignal(is)) != null) {
                    // The signal is stamped on receipt, before it is posted.
                    si.setReceiveTime();
                    postSignal(si);
                }
            }
        } catch (EOFException eof) {
            IOException e = eof;
            if (eof.getMessage() == null) {
                // give a message-less EOF a readable description
                e = new IOException("stream closed", eof);
            }
            postFailed(e);
        } catch (IOException e) {
            postFailed(e);
        }
    }

    /**
     * Subclasses must implement this to read the next signal from the given
     * ProtocolDataInputStream. If no signal is available, subclasses can return
     * null.
     */
    protected abstract Signal readSignal(ProtocolDataInputStream is) throws IOException;

    public void sendSignal(Signal si) {
        try {
            si.write(os);
            // Flushed after each signal so it does not wait in the 10000-byte buffer.
            os.flush();
        } catch (EOFException eof) {
            IOException e = eof;
            if (eof.getMessage() == null) {
                // give a message-less EOF a readable description
                e = new IOException("stream closed", eof);
            }
            // Send errors are not thrown to the caller. They are reported through postFailed,
            // unlike flush, which throws.
            postFailed(e);
        } catch (IOException e) {
            postFailed(e);
        }
    }


    public void flush() throws IOException {
        os.flush();
    }

    @Override
    public String toString() {
        return "TCPSignalStream: " + this.sIPAddr + ":" + this.iTCPPort;
    }
}
