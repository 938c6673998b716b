package server;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.ServerSocket;
import java.net.Socket;

/** SocketMan class.  Listens on a port in its own thread and hands each
accepted connection to accept(). */
public abstract class SocketMan extends Thread {
    private int iPort;
    private ServerSocket ss;

    private boolean bDualStack;

    /** Constructor */
    public SocketMan(String sThread,
                     int iPort,
                     boolean bDualStack) {
        super(sThread);
        this.iPort = iPort;
        this.bDualStack = bDualStack;
    }

    /** Constructor */
    public SocketMan(String sThread, int iPort) {
        this(sThread, iPort, false);
    }

    /** Get the listening port */
    public int getListeningPort() {
        return iPort;
    }

    /** Is this a dual-stack (supporting both IPv4 and IPv6) protocol handler?
    If so, and the host address is IPv6, it listens on all interfaces */
    public boolean isDualStack() {
        return bDualStack;
    }

    /** Run loop */
    public void run() {
        // If creating the socket or accepting fails, the failure is reported and a new socket is
        // created on the next pass.
        while (true)  // listen forever
            try {
                createSocket();
                listenLoop();
            }
            catch (IOException e) {
                Debug.fail(e);  // should not be here
                if (ss != null) {
                    try {
                        ss.close();
                    }
                    catch (IOException e2) {
                        Debug.fail(e2);
                    }
                }
            }
    }

    /** Create listening socket */
    protected void createSocket() throws IOException {
        boolean bIPv6 = ServerConfig.getHostInetAddress() instanceof Inet6Address;
        // Binds to all interfaces when single-hosted, or when dual-stack and the host address is
        // IPv6. Otherwise it binds only to the host address, with a backlog of 50.
        if (ServerConfig.isSingleHosted() || (isDualStack() && bIPv6))
            ss = new ServerSocket(iPort);
        else // server is listening only to specified address
            ss = new ServerSocket(iPort, 50, ServerConfig.getHostInetAddress());
        // A timeout of 0 makes accept block indefinitely, so listenLoop only exits by exception.
        ss.setSoTimeout(0);
    }


    /** Handle incoming connections forever */
    protected void listenLoop() throws IOException {
        while (true) {
            Socket so = ss.accept();
            // accept runs on this thread, so the next connection waits until it returns.
            accept(so);
        }
    }

    /** Handle socket incoming command */
    protected abstract void accept(Socket so);

    /** To string */
    public String toString() {
        return "SocketMan.  ListeningPort=" + iPort;
    }
}
