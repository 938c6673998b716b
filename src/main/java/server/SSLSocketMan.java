/*
 * Listening side of a TLS service: createSocket binds a server socket from the server's SSL
 * context. listenLoop then passes every accepted connection to the subclass's accept, one at a
 * time on this thread.
 */
package server;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.ServerSocket;
import java.net.Socket;

import javax.net.ssl.SSLServerSocketFactory;

/** SSLSocketMan class.  Like SocketMan, but listens with an SSL server socket
made from the server's SSL context, and hands each accepted connection to accept(). */
public abstract class SSLSocketMan extends SocketMan {
    private ServerSocket ss;

    /** Constructor */
    public SSLSocketMan(String sThread,
                        int iPort,
                        boolean bDualStack) {
        super(sThread, iPort, bDualStack);
    }

    /** Create listening socket, with the same binding rules as SocketMan */
    protected void createSocket() throws IOException {
        // All TLS settings come from the context that ServerSSLContext returns.
        SSLServerSocketFactory f = ServerSSLContext.getSSLContext().getServerSocketFactory();
        boolean bIPv6 = ServerConfig.getHostInetAddress() instanceof Inet6Address;
        // All local addresses are bound when the server is single-hosted, or when dual stack is on
        // and the host address is IPv6; otherwise only the host address is bound, with a backlog
        // of 50 pending connections.
        if (ServerConfig.isSingleHosted() || (isDualStack() && bIPv6))
            ss = f.createServerSocket(getListeningPort());
        else // server is listening only to specified address
            ss = f.createServerSocket(getListeningPort(), 50, ServerConfig.getHostInetAddress());
        // A timeout of 0 makes accept wait without limit.
        ss.setSoTimeout(0);
    }

    /** Handle incoming connections forever */
    protected void listenLoop() throws IOException {
        while (true) {
            Socket so = ss.accept();
            // The next connection is accepted only after accept returns; an IOException from
            // ss.accept ends the loop and leaves this method.
            accept(so);
        }
    }

    /** To string */
    public String toString() {
        return "SSLSocketMan.  ListeningPort=" + getListeningPort();
    }
}
