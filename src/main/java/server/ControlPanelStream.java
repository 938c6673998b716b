/*
 * Client end of the control channel used by a control panel. It starts a session tagged with the
 * Windows user name and domain, and sends start, stop, restart, display-level and admin-login
 * requests. Server notifications are forwarded to an optional Listener. Every send records errors
 * in the stream's own ErrorInfo, except loginAdmin, which uses the one it is passed.
 */
package server;

import com.sun.security.auth.module.NTSystem;

import java.io.IOException;

public class ControlPanelStream extends CControlStream
	{
	private Listener l;

    public ControlPanelStream(Listener l)
        { this(l,""); }
    
    /**
     * sHostList goes to the base stream; the one-argument constructor passes an empty list.
     */
    public ControlPanelStream(Listener l,String sHostList)
    	{
        super("ControlPanelStream",sHostList,"ControlPanel");
        this.l = l;
        // ei must exist before any send, so it is created here even though it is declared further
        // down.
        this.ei = new ErrorInfo();
    	}

	public interface Listener
		{
        void handleServerStateChange(int iState);
        void handleClusterModeChange(int iClusterMode);
        void handleServerLogLine(String sLogLine);
        void handleDisplayLevelChange(int iDisplayLevel);
        void handleDisplayErrorMessage(String sError);
		}
	
   	private ErrorInfo ei;
	
    public ErrorInfo getErrorInfo()
        { return ei; }

    /**
     * Puts the current Windows user name and domain into this stream's key-value set before the
     * session starts.
     */
    public boolean startSession()
       	{
	    NTSystem nts = new NTSystem();
	    getThisStreamKVS().put("username",nts.getName());
	    getThisStreamKVS().put("domain",nts.getDomain());
		return super.startSession(ei);
	    }
	
	public void startLogLines()
		{
		sendSignal(new SetLogLineInterest(true));
		}
		
	@Override
    public void receiveSignal(Signal si)
        { ((ControlSignal)si).dispatch(this); }

    @Override
    protected void handleConnectionFailed(IOException ioe)
    	{
			super.handleConnectionFailed(ioe);
            // After the base handling, a failed connection is also reported as ack code 1 with a
            // fixed message.
            handleAck(1,"Connection Failed");
    	}

	public boolean stopServer(int iExitCode,int iReasonCode)
    	{ 
    	return send(new StopServer(iSession,"",iExitCode,iReasonCode),ei); 
    	}
    
    public boolean startServer()
    	{ 
    	return send(new StartServer(iSession,""),ei); 
    	}
    
	public boolean startServerStandalone()
    	{ 
    	return send(new StartServerStandalone(iSession,""),ei); 
    	}
    
	/**
	 * A restart is sent as StopServer with exit code 1 and reason code 2; there is no separate
	 * signal for it.
	 */
	public boolean restartServer()
    	{ 
    	return send(new StopServer(iSession,"",1,2),ei); 
    	}
    
    public boolean setDisplayLevel(int iDisplayLevel)
    	{
        return send(new SetDisplayLevel(iDisplayLevel),ei);
        }
        
	@Override
	protected void handleServerStateChange(int iState)
		{
		// The listener is optional; when it is null, each notification is dropped.
		if (l != null)
			l.handleServerStateChange(iState);
		}
	
	@Override
	protected void handleClusterModeChange(int iClusterMode)
		{
		if (l != null)
			l.handleClusterModeChange(iClusterMode);
		}
	
	protected void handleServerLogLine(String sLogLine)
		{
		if (l != null)
			l.handleServerLogLine(sLogLine);
		}
	
    @Override
	protected void handleServerDisplayLevelChange(int iDisplayLevel)
		{
		if (l != null)
			l.handleDisplayLevelChange(iDisplayLevel);
		}
	
	@Override
	protected void handleServerDisplayErrorMessage(String sError)
		{
		if (l != null)
			l.handleDisplayErrorMessage(sError);
		}

    /**
     * Logs in as Administrator using a timestamp-salted fingerprint of the password, not the
     * password itself.
     */
    public boolean loginAdmin(String password,ErrorInfo ei)
        {
        return send(new LoginAdmin(
            getSession(),
            getClient(),
            "Administrator",
            encryptPassword(password),
            "",
            getTimestamp(),
            "",""),ei);
        }

    private String encryptPassword(String sPassword)
        { return encryptPassword(sPassword,getTimestamp()); }
	
    /**
     * Fingerprints the password, appends "#" and the timestamp, and fingerprints the result again.
     * The same password therefore gives a different value for each timestamp.
     */
    private String encryptPassword(String sPassword,long iTimestamp)
        { return PKCrypto.makeFingerPrint(PKCrypto.makeFingerPrint(sPassword)+"#"+iTimestamp); }
	}
