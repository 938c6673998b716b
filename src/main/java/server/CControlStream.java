package server;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Callers serialize on oSyncMutex first, then on this object inside sendX(); handleAck() takes the
 * same monitor, and wait() releases it so the ack can get in.
 */
public abstract class CControlStream extends ControlStream {

	private static final Logger log = LoggerFactory.getLogger(CControlStream.class);
    private Q q;
    protected Q qCallback;

    protected int iSession;
    protected long iTimestamp;
    protected int iState;
    protected int iClusterMode;
    protected int iDisplayLevel;
    private int iResultCode;
    private String sMessage;
    private ErrorInfo ei;
    private String sHostList;
    private String sHost;
    private String sBindAddress;
    private long iConnectTimeout;
    private long iResponseTimeout;
    private String sMaster;
    protected String sClient;
    private static final long msDefaultConnectTimeout = 2000;
    private static final long msDefaultResponseTimeout = 100000;
    private final Object oSyncMutex = new Object();
    private int iPeerProtocol = 0;

    // For debugging deadlocks
    private volatile long cRequestsWaiting;
    private final SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yy HH:mm:ss:SSS");
    private volatile Thread tClientSignalSender;
    /**
     * Read once when the class loads; an empty value means the client socket is not bound to a
     * local address.
     */
    private static String sDefaultBindAddress = System.getProperty("syvario.client.bindaddress", "");

    /**
     * Constructor passing default bind address, connect timeout and response timeout.
     */
    public CControlStream(String sName, String sHostList, String sClient) {
        // Defaults are a 2000 ms connect timeout and a 100000 ms response timeout.
        this(sName, sHostList, sDefaultBindAddress, sClient, msDefaultConnectTimeout, msDefaultResponseTimeout);
    }

    /**
     * Constructor.
     * 
     * @param sName             the human-readable distinguishing name of the thread
     *                            this stream is going to run on.
     * @param sHostList         Comma-delimited list of host names
     * @param sBindAddress      Local address to bind the client socket to (may be empty)
     * @param sClient           Client application name
     * @param iConnectTimeout   Connection (socket creation) timeout value in
     *                            milliseconds
     * @param iResponseTimeout  Response timeout value in milliseconds
     */
    public CControlStream(String sName, String sHostList, String sBindAddress, String sClient, long iConnectTimeout,
            long iResponseTimeout) {
        super(sName);
        iState = 0;
        this.sHostList = sHostList;
        this.sBindAddress = sBindAddress;
        this.sClient = sClient;
        this.iConnectTimeout = iConnectTimeout;
        this.iResponseTimeout = iResponseTimeout;
        // The client name goes into this stream's key/value set, which is what StartSessionEx
        // sends to the peer.
        getThisStreamKVS().put("stream-application", sClient);
    }

    /**
     * Gets the host on which this stream is established
     */
    public String getHost() {
        return sHost;
    }

    public String getClient() {
        return sClient;
    }

    public long getTimestamp() {
        return iTimestamp;
    }

    /**
     * Does the post-Start-Session work.
     */
    private boolean checkUpgradeSession(ErrorInfo ei) {

        // First upgrade the session if version is higher than 0
        if (iPeerProtocol > 0) {
            // State is set before the send, and connect() only opens a socket while the state is
            // 0, so StartSessionEx reuses the connection StartSession opened.
            iState = 9;
            return send(new StartSessionEx(getThisStreamKVS()), ei);
        }

        return true;
    }

    /**
     * Creates a connection to the server and starts a control stream session on
     * a specific host.
     *
     * @param ei
     *            Caller's ErrorInfo object in which connect errors will be set.
     * @return true: connected; false: error (and ei will be set accordingly)
     */
    private boolean startSessionOnHost(ErrorInfo ei) {
        // checkUpgradeSession() reads iPeerProtocol as it stands after this exchange; if it is
        // still 0, no upgrade is sent.
        if (send(new StartSession(getThisProtocolValue()), ei)) {
            // Upgrade the session (if peer supports it)
            return checkUpgradeSession(ei) && checkForMaster();
        }
        return false;
    }

    /**
     * Creates a connection to the server and starts a control stream session with
     * multiple hosts. Perform actual startSession() for each host in the list.
     * 
     * @param ei
     *            Caller's ErrorInfo object in which connect errors will be set.
     * @return true: connected; false: error (and ei will be set accordingly)
     */
    public boolean startSession(ErrorInfo ei) {
        // An empty list becomes a single empty host, which connect() treats as a local connection;
        // "a, b" is tried as "a" and then "b" after trimming.
        StringSet ssHosts = sHostList.equals("") ? new StringSet("") : StringSet.fromDelimited(sHostList, ",");
        for (int i = 0; i < ssHosts.size(); i++) {
            // connect() reads sHost, so it must be set before each attempt; after all hosts fail
            // it keeps the last one tried.
            sHost = ssHosts.elementAt(i).trim();
            // return immediately on success
            if (startSessionOnHost(ei))
                return true;
            // Drop a connection to a host that refused the session so the next host is contacted.
            if (i < ssHosts.size() - 1 && iState != 0)
                disconnect();
        }
        // return false if failed on all hosts
        return false;
    }

    /**
     * Checks that Report Server and VAI clients are connected to the master only;
     * disconnects otherwise.
     */
    private boolean checkForMaster() {
        // Only these two client names are checked; for them, any cluster mode other than master
        // disconnects and fails the session.
        if (sClient.equals("Report Server") || sClient.equals("VAI")) {
            if (iClusterMode != ClusterMan.cmMaster) {
                disconnect();
                return false;
            }
        }
        return true;
    }

    public String getMasterHostName(ErrorInfo ei) {
        // sMaster is only updated through handleSetMasterHostName(); null is returned when the
        // send fails.
        return send(new GetMasterHostName(iSession, ""), ei) ? sMaster : null;
    }

    /**
     * Sends the specified signal and waits for the ack or error, up to the
     * client-specified response timeout value.
     *
     * @param si
     *            The signal object to send.
     * @param ei
     *            An ErrorInfo object in which the result code and message will
     *            be returned.
     * @return true: no error; false: error (and ei has the error text)
     */
    protected boolean send(ControlSignal si, ErrorInfo ei) {
        // Counted outside the lock, so it includes callers still waiting for oSyncMutex; a value
        // above 1 means at least one other caller is queued behind this send.
        cRequestsWaiting++;
        boolean bResult;
        // Only one signal is in flight at a time, so a single ack result and message are enough.
        synchronized (oSyncMutex) {
            long iTime = System.currentTimeMillis();
            bResult = sendX(si, ei);
            long iCurrent = System.currentTimeMillis();
            if (cRequestsWaiting > 1)
                System.out.println(sdf.format(new Date()) + " [Operation=" + si.getName() + "][Session=" + si.getSessionNo() + "][Completed=" +
                                   (iCurrent - iTime) + "millis][RequestsWaiting="+ cRequestsWaiting + "] [Current ThreadID=" + Thread.currentThread().getId() + "]");
            cRequestsWaiting--;
        }
        return bResult;
    }

    private synchronized boolean sendX(ControlSignal si, ErrorInfo ei) {

        // Try to connect to server.
        if (!connect()) {
            // Code 1 means no connection; getErrorMessage() maps it to text through the base
            // class.
            iResultCode = 1;
        } else {

            // While the lock is held, send the signal and wait for the ack
            // to get signalled.

            tClientSignalSender = Thread.currentThread();
            // The monitor is held from the send until wait(), so an ack that comes back early
            // blocks in handleAck() and cannot be missed.
            sendSignal(si);

            try {
                // Preset so that, if the code is still 3 after wait() returns, no ack came within
                // the response timeout; handleAck() overwrites it.
                iResultCode = 3;
                wait(iResponseTimeout);
            } catch (InterruptedException ie) {
            	log.info("CControlStream:sendX() Exception:", ie);
                // Interrupted while waiting for the ack; disconnect so we
                // don't hang.

                iResultCode = 44;
                disconnect();
            } catch (Exception e) {
                // We shouln't ever get here.
                DebugX.fail(e);
            }

            // No ack within the response timeout.
            if (iResultCode == 3)
                disconnect();
        }

        // The message is taken from the result code just stored; only code 0 counts as success.
        ei.init(iResultCode, getErrorMessage());
        return iResultCode == 0;
    }

    public int getResultCode() {
        return iResultCode;
    }

    /**
     * Access to iResultCode for LocalControlStream.
     */
    protected void setResultCode(int iResultCode) {
        this.iResultCode = iResultCode;
    }

    public int getServerState() {
        return iState;
    }

    public String getServerStateString() {
        return ServerController.getStateString(iState);
    }

    public int getClusterMode() {
        return iClusterMode;
    }

    public int getDisplayLevel() {
        return iDisplayLevel;
    }

    public String getErrorMessage() {
        // Codes 1 and 21 map to fixed text, code 2 to the server state text, and every other code
        // to the last message received by handleAck().
        switch (iResultCode) {

            // Send or receive failed. Return text of error code.
            case 1:
            case 21:
                return getErrorMessage(iResultCode);

            // Server is in the wrong state. Return text of state.
            case 2:
                return getServerStateString();

            // Anything else just return the message jacked in by the server.
            default:
                return sMessage;
        }
    }

    private boolean connect() {
        // A nonzero state means a connection is already up and is reused. Each new connection gets
        // a new pair of queues.
        if (iState == 0) {
            try {
                // If sHost is blank, we assume we're starting a session on
                // the same system and connect locally, binding to the server
                // host address unless single hosted. Otherwise connect to
                // sHost, binding to sBindAddress if one is given.
                Socket so;
                // An empty host connects locally: to localhost when single hosted, otherwise to
                // the server host address with the local end bound to that address on any free
                // port. iConnectTimeout applies only to the remote path below.
                if (sHost.equals(""))
                    if (ServerConfig.isSingleHosted())
                        so = new Socket("localhost", getPortNo());
                    else
                        so = new Socket(ServerConfig.getHostInetAddress(), getPortNo(), ServerConfig.getHostInetAddress(),
                                0);
                else {
                    so = new Socket();
                    // Port 0 lets the system choose any free local port.
                    if (!sBindAddress.isEmpty())
                    	so.bind(new InetSocketAddress(sBindAddress, 0)); 
                    so.connect(new InetSocketAddress(sHost, getPortNo()), (int) iConnectTimeout);
                }

                // Kick off the control stream and connected to server.
                q = new Q("CControlStream");
                q.start();

                qCallback = new Q("Callback");
                qCallback.start();

                start(so, q);
            } catch (Exception e) {
                // Any failure here, including a timeout or an unknown host, makes sendX() report
                // code 1.
                return false;
            }
        }
        return true;
    }

    public void disconnect() {
        // Repeated calls are harmless once the stream is closed.
        if (isClosed())
            return;
        q.interrupt();
        qCallback.interrupt();
        close();
        // Resetting the state to 0 makes the next send reconnect, and it also resets the cluster
        // mode to 1.
        handleStateChange(0);
    }

    /**
     * Disconnects on connection failure.
     */
    protected void handleConnectionFailed(IOException ioe) {
        disconnect();
    }

    /**
     * Back from StartSession with a newly assigned session number and state.
     */
    public void handleSetSessionNo(int iSession, int iState, int iClusterMode, long iTimestamp) {
        this.iSession = iSession;
        this.iState = iState;
        this.iClusterMode = iClusterMode;
        this.iTimestamp = iTimestamp;
        // A plain StartSession reply means protocol 0, so the peer gets the default version-0
        // properties.
        iPeerProtocol = 0;
        setPeerStreamProperties(iPeerProtocol, getDefaultVersion0StreamKVS());
    }

    public int getPeerProtocolValue() {
        return iPeerProtocol;
    }

    public void handleSetProtocol(int iProtocol) {
        iPeerProtocol = iProtocol;
    }

    public void handleSetSessionNoEx(int iSession, int iState, int iClusterMode, long iTimestamp, KVSet kvsPeerStream) {
        this.iSession = iSession;
        this.iState = iState;
        this.iClusterMode = iClusterMode;
        this.iTimestamp = iTimestamp;
        try {
            // A missing "display" key gives level 0. A DLException leaves any fields already set
            // in place.
            iDisplayLevel = kvsPeerStream.get("display", 0);
            setPeerStreamProperties(iPeerProtocol, kvsPeerStream);
            assert iPeerProtocol == kvsPeerStream.get("protocol", 0);
        } catch (DLException drt) {
            // we are trusting our server...
        }
    }

    public void handleStateChange(int iState) {
        // Post even if no cluster change, server state change can drive
        // status change
        this.iState = iState;
        // The hook fires on every call, even when the state value has not changed.
        handleServerStateChange(iState);
        // Losing the connection (state 0) also forces cluster mode 1 and fires the cluster-mode
        // hook.
        if (iState == 0)
            handleSetClusterMode(1);
    }

    public void handleSetClusterMode(int iClusterMode) {
        this.iClusterMode = iClusterMode;
        handleClusterModeChange(iClusterMode);
    }

    /**
     * Overidable hook methods to post events up to the controller
     */
    protected void handleServerStateChange(int iState) {
    }

    protected void handleClusterModeChange(int iClusterMode) {
    }

    public void handleDisplayLevelChange(int iDisplayLevel) {
        this.iDisplayLevel = iDisplayLevel;
        handleServerDisplayLevelChange(iDisplayLevel);
    }

    protected void handleServerDisplayLevelChange(int iDisplayLevel) {
    }

    public void handleDisplayErrorMessage(String sError) {
        handleServerDisplayErrorMessage(sError);
    }

    protected void handleServerDisplayErrorMessage(String sError) {
    }

    protected void handleSetMasterHostName(String sMaster) {
        this.sMaster = sMaster;
    }

    /**
     * Gets an ack to our request to send a signal, stores the result and wakes
     * the waiting sender.
     */

    public synchronized void handleAck(int iResultCode, String sMessage) {

        // Notify any waiter with the result of the send.
        this.iResultCode = iResultCode;
        this.sMessage = sMessage;
        // At most one thread waits here, because oSyncMutex lets only one sender into sendX().
        notify();
    }

    /**
     * Returns the text for an error message.
     */
    private String getErrorMessage(int iResultCode, String sMessage) {
        switch (iResultCode) {

            // Send failed. Return text of error code.
            case 1:
                return getErrorMessage(iResultCode);

            // Server is in the wrong state. Return text of state.
            case 2:
                return getServerStateString();

            default:
                return sMessage;
        }
    }

    public int getSession() {
        return iSession;
    }
}
