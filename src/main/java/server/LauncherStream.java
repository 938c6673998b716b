/*
 * Control-stream client for "Launcher". It sends stop, start and standalone-start commands tagged
 * with the current session, and passes server state changes on to an optional listener. One
 * ErrorInfo is shared by startSession and every send.
 */
package server;

public class LauncherStream extends CControlStream
{
	private Listener l;
	private ErrorInfo ei;

	public LauncherStream(String sHost, Listener l)
	{
		this(l);
	}


	public LauncherStream(Listener l)
	{
		super("LauncherStream", "", "Launcher");

		this.l 	= l;

		ei = new ErrorInfo();
	}


	public void receiveSignal(Signal si)
	{
		((ControlSignal) si).dispatch(this);
	}


	public boolean startSession()
	{
		// Opens the session whose iSession the send methods below attach to each command.
		return super.startSession(ei);
	}


	public boolean stopServer()
	{
		return send(new ControlStream.StopServer(iSession, "", 2, 3), ei);
	}


	public boolean startServer()
	{
		return send(new ControlStream.StartServer(iSession, ""), ei);
	}


	public boolean startServerStandalone()
	{
		return send(new ControlStream.StartServerStandalone(iSession, ""), ei);
	}


	protected void handleServerStateChange(int iState)
	{
		// The listener may be null, in which case state changes are dropped.
		if (l != null)
			l.handleServerStateChange(iState);
	}


	public interface Listener
	{
		void handleServerStateChange(int iState);
	}
}
