/*
 * Server end of one control connection, identified by a session number, which passes accepted
 * requests to its ServerController. A connection from this host counts as authenticated; any other
 * connection becomes authenticated through setLoginInfo. Incoming handlers mostly check
 * authentication before delegating, and outgoing methods wrap values in signals tagged with the
 * session. The peer's protocol and stream properties are recorded from session-start,
 * server-started and cluster-mode messages.
 */
package server;

import java.io.IOException;
import java.net.Socket;

public class ControllerStream extends ControlStream
	{
    private ServerController sc;
    private int iSession;
    /**
     * Creation time of the stream. It is sent with the session number, stamped on login signals
     * and returned as the start time.
     */
    private long iTimestamp;
    private boolean bAuthenticated;
    private String sLogin;
    private String sIPAddr;
    private boolean bLocal;
    private boolean bLogLineInterest;
    private int iPeerProtocol = 0;
	
	public ControllerStream(ServerController sc,int iSession)
		{
		super("ContollerStream");
		this.sc = sc;
		this.iSession = iSession;
		sIPAddr = "";
		iTimestamp = System.currentTimeMillis();
		bLogLineInterest = false;
		}
		
	public int getSessionNo()
		{ return iSession; }
	
	public boolean isAuthenticated()
		{ return bLocal || bAuthenticated; }
		
	public String getClientIPAddr()
		{ return sIPAddr; }
	
	public void setLoginInfo(String sLogin,String sIPAddr,boolean bAuthenticated)
		{ 
		this.sLogin = sLogin;
		this.sIPAddr = sIPAddr; 
		// The flag is OR-ed in, so a later call with false never takes back authentication already
		// granted.
		this.bAuthenticated |= bAuthenticated; 
		}
	
	public void start(Socket so)
		{ 
		super.start(so,sc.getQ());
		// bLocal is known only once the socket is attached. Until then, authentication depends on
		// bAuthenticated alone.
		bLocal = NetworkMan.isThisHost(getDottedIPAddr());
		}
	
	@Override
    public void receiveSignal(Signal si)
        { 
        ((ControlSignal)si).dispatch(this);
        }

    public void setSessionNo(int iState,int iClusterMode)
        { sendSignal(new SetSessionNo(iSession,iState,iClusterMode,iTimestamp)); }

    public void setSessionNoEx(int iState,int iClusterMode)
        { sendSignal(new SetSessionNoEx(iSession,iState,iClusterMode,iTimestamp,getThisStreamKVS())); }

    public void setProtocol()
        { sendSignal(new SetProtocol(getThisProtocolValue(),iSession)); }

    public void sendStateChange(int iState)
    	{ sendSignal(new StateChange(iSession,iState)); }
    
    public void sendDisplayLevelChange(int iDisplayLevel)
    	{ sendSignal(new DisplayLevelChange(iSession,iDisplayLevel)); }
    
    public void sendDisplayErrorMessage(String sError)
    	{ sendSignal(new DisplayErrorMessage(iSession,sError)); }
	
	public void shutDown(String sLogin,int iCode,int iReason)
		{ sendSignal(new ShutDown(iSession,sLogin,iCode,iReason)); }

    public void sendClusterMode(int iClusterMode)
    	{ sendSignal(new SetClusterMode(iSession,iClusterMode)); }
    
    public void removeSyncSession(int iSession)
        { sendSignal(new RemoveSyncSession(iSession)); }

    public void sendServerLogLine(String sLogLine)
    	{
		// Log lines are sent only after an authenticated peer has asked for them through
		// handleLogLineInterest.
		if (bLogLineInterest)
			sendSignal(new ServerLogLineSignal(iSession,sLogLine));
    	}
    
    public void setStartTime(long iStartTime)
    	{ sendSignal(new SetStartTime(iSession,iStartTime)); }
    
	public void sendAck(int iReturnCode)
		{ sendSignal(new Ack(iSession,iReturnCode)); }
		
	public void updateDisplayLevel(int iDisplayLevel)
		{ sendSignal(new UpdateDisplayLevel(iDisplayLevel)); }
		
	@Override
    protected void handleConnectionFailed(IOException ioe)
    	{
    	// Closes this stream first, then lets the controller drop it.
    	close();
        sc.handleConnectionFailed(this,ioe);
    	}

	/**
	 * A login signal gets the socket's address unless a local peer supplied its own, and it always
	 * gets this stream's timestamp. Any other signal from an unauthenticated peer is answered with
	 * ack 21 and not forwarded.
	 */
	protected void handleServerSignal(ServerSignal si)
		{
		if (si.isLoginSignal())
			{
			LoginSignal lsi = (LoginSignal)si;		
			if (!bLocal || lsi.getIPAddr().equals(""))
				lsi.setIPAddr(getDottedIPAddr());
			lsi.setTimestamp(iTimestamp);
			}
		if (!isAuthenticated() && !si.isLoginSignal())
			sendAck(21);
		else
			{
	    	// Authenticated non-login signals carry the login name stored earlier.
	    	if (!si.isLoginSignal() && sLogin != null)
				si.setLogin(sLogin);
			sc.handleServerSignal(this,si);
			}
		}

	protected void handleClientSignal(ClientSignal si)
		{
		sc.handleClientSignal(this,si);
		}
	
	protected void handleSetDisplayLevel(int iDisplayLevel)
		{
		sc.handleSetDisplayLevel(this,iDisplayLevel);
		}

	protected void handleLogLineInterest(boolean bLogLineInterest)
		{
		if (isAuthenticated())
			this.bLogLineInterest = bLogLineInterest;
		}
	
    @Override
    public int getPeerProtocolValue()
        {
        // While the peer protocol is missing or unknown, falls back to the value recorded from the
        // session start or from later messages.
        if (getPeerProtocol() == null || getPeerProtocol().isUnknown())
        	return iPeerProtocol;
        else
            return getPeerProtocol().getProtocol(); 
        }

	protected void handleStartSession(int iPeerProtocol)
		{
		this.iPeerProtocol = iPeerProtocol;
		// iPeerProtocol = 0 and KVSet = null means version 0 client which does not do StartSessionEx.
	    if (iPeerProtocol == 0)
            setPeerStreamProperties(this.iPeerProtocol,getDefaultVersion0StreamKVS());
        sc.handleStartSession(this);
		}
	
    protected void handleStartSessionEx(KVSet kvs)
        {
        // Uses the protocol stored by handleStartSession, so StartSession has to arrive first.
        setPeerStreamProperties(iPeerProtocol,kvs);
        sc.handleStartSessionEx(this);
        }
        
	protected void handleStartServer(String sLogin)
		{
		// Requests from unauthenticated peers are dropped without any ack.
		if (isAuthenticated())
			sc.handleStartServer(this,sLogin);
		}
	
	protected void handleStartServerStandalone(String sLogin)
		{
		if (isAuthenticated())
			sc.handleStartServerStandalone(this,sLogin);
		}
	
	protected void handleStopServer(String sLogin,int iExitCode,int iReasonCode)
		{
		if (isAuthenticated())
			sc.handleStopServer(this,sLogin,iExitCode,iReasonCode);
		}
	
	protected void handleEmpty(String sLogin)
		{
		if (isAuthenticated())
			sc.handleEmpty(this,sLogin);
		}

	protected void handleRestore(String sLogin,String sFileName)
		{
		if (isAuthenticated())
			sc.handleRestore(this,sLogin,sFileName);
		}

	protected void handleServerStarted(int iPeerProtocol,KVSet kvs)
		{
		// The protocol and properties are recorded even for unauthenticated peers; only the call
		// to the controller is gated.
		this.iPeerProtocol = iPeerProtocol;
        setPeerStreamProperties(iPeerProtocol,kvs);
		if (isAuthenticated())
			sc.handleServerStarted(this);
		}
	
	protected void handleHeartbeat()
		{
		if (isAuthenticated())
			sc.handleServerHeartbeat();
		}
    
	protected void handleUpdateClusterMode(int iClusterMode,int iPeerProtocol,KVSet kvs)
		{
        this.iPeerProtocol = iPeerProtocol;
        setPeerStreamProperties(iPeerProtocol,kvs);
		if (isAuthenticated())
			sc.handleUpdateClusterMode(this,iClusterMode);
		}

	protected void handleSetErrorMessage(String sError)
		{
		if (isAuthenticated())
			sc.handleSetErrorMessage(sError);
		}
	
	protected void handleSetLoginInfo(int iSession,String sLogin,String sIPAddr,boolean bAuthenticated)
		{
		if (isAuthenticated())
			sc.handleSetLoginInfo(iSession,sLogin,sIPAddr,bAuthenticated);
		}
		
	protected void handleSetLoginName(int iSession,String sLogin)
		{
		if (isAuthenticated())
			{
			// The iSession argument is not used. Only this stream's login changes, and the change
			// is acked with 0.
			this.sLogin = sLogin;
			sendAck(0);
			}
		}

	protected void handleGetStartTime(int iSession,String sLogin)
		{
		if (isAuthenticated())
			sc.handleGetStartTime(this);
		}
		
	/**
	 * Returns the stream's creation time, not a server start time.
	 */
	public long getStartTime()
		{ return iTimestamp; }
	}
