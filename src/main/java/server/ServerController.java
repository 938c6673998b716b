/*
 * Runs a controller that launches the server as an external process, accepts control socket
 * sessions and answers their requests through a small state machine. Accepted sockets, server
 * output lines and server-process exits are posted as events on the queue q, while requests from
 * streams are passed to the current state object st. setState swaps st, runs its start hook and
 * broadcasts the new state ID to each session except the server's own stream csServer. The
 * server's stdout and stderr lines are relayed to client sessions, throttled by a shared counter
 * with high and low watermarks.
 */
package server;

import com.syvario.common.loggers.LogEvent;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.Socket;
import java.util.Observable;
import java.util.Observer;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/*
	Default controller state is Stopped - manages state machine and exit()
*/

public class ServerController extends SocketMan implements HeartbeatMan.Monitor, Server.iGCLog
{
	/**
	 * This class works with states defined in this class file to perform correct thing on receiving messages.
	 */
    private static final double cOneMB = 1024D * 1024D;
	private static final Logger log = LoggerFactory.getLogger(ServerController.class);

	/**
	 * State IDs double as indexes into saState, so getStateString works only for 0 through 9, and
	 * the order here must match that array.
	 */
	public static final int ssNotConnected	= 0;	// could not connect/bad IPAddr
	public static final int ssStopped		= 1;
	public static final int ssStarted		= 2;
	public static final int ssCancelStart	= 3;
	public static final int ssStopping		= 4;
	public static final int ssStarting		= 5;
	public static final int ssEmpty			= 6;
	public static final int ssRestore		= 7;
	public static final int ssSlave			= 8;
	public static final int ssUnknown		= 9;
	/**
	 * Each entry is a Text key looked up by getStateString; entry N describes state ID N.
	 */
	private static final String[] saState =
	{
		"T.Could not connect to server",
		"T.Server stopped",
		"T.Server started",
		"T.Server start cancelled",
		"T.Server stopping",
		"T.Server starting",
		"T.Server empty in progress",
		"T.Server data restore in progress",
		"T.Server in standby mode",
		"T.Unknown",
	};

	private ServerConfig sc;
	/**
	 * Carries accepted sockets, relayed server log lines and server-stopped notices; HeartbeatMan
	 * is given this queue too.
	 */
	private Q q;	// msgs to server

	/**
	 * Reset on each server heartbeat and on entering the Started state; a failure reaches
	 * handleHeartFailure.
	 */
	private HeartbeatMan hm;
	/**
	 * Current state; starts as StoppedCState and is replaced only through setState.
	 */
	private CState st;
	/**
	 * Replaced by every startServer call; killServer acts on the process of the latest one.
	 */
	private ServerThread th;	// holds instance of running server process

	/**
	 * Incremented in Accept.dispatch before use, so the first accepted session is number 1.
	 */
	private int cSessions;	// global session count

	/**
	 * Starts at 2, is broadcast to sessions and is passed to each launched server as ClusterMode.
	 */
	private int iClusterMode;
	/**
	 * Stays 0 until a SetDisplayLevel request; appended as DisplayLevel to every server start
	 * property string.
	 */
	private int iDisplayLevel;

	/**
	 * Set by handleSetErrorMessage and consumed, then cleared, by checkDisplayErrorMessage after a
	 * clean server exit.
	 */
	private String sError;	// error from failover process

	/**
	 * Sessions join only through addToSet, not on accept, so a connected stream that never starts
	 * a session is absent here.
	 */
	private ControllerStreamSet css;
	/**
	 * Stream registered with addToSet(cs, true); null until the server reports in, and cleared
	 * when its connection fails. All broadcasts skip it.
	 */
	private ControllerStream csServer;

	/**
	 * Set when the Started state is entered; GetStartTime reports 0 if the server never got that
	 * far.
	 */
	private long iStartTime;
	private long iControllerStartTime = System.currentTimeMillis();

    /**
     * When true, every received and forwarded signal is logged with an [RX] or [TX] tag.
     */
    private boolean bSignalLogging;

    /**
     * Watermarks for relayed server output; the gobblers stop posting at the high one and resume
     * once the counter falls to the low one.
     */
    private int controllerLogQueueHighThreshold;
    private int controllerLogQueueLowThreshold;
    /**
     * Number of LogLine events posted by the gobblers and not yet dispatched; raised in
     * StreamGobbler.run and lowered in LogLine.dispatch.
     */
    private AtomicInteger controllerLogLineQueueCounter ;

	/**
	 * Network setup runs before the controller is built; any exception from setup, construction or
	 * start goes to DebugX.fail.
	 */
	public static void main( String []saArgs)
	{
		try
		{
			NetworkMan.init();
            ServerController sc = new ServerController( new ServerConfig());
			sc.start( saArgs);
		}
		catch (Exception e)
		{
			DebugX.fail( e);
		}
	}

	/**
	 * The queue is started before HeartbeatMan receives it, and the state is Stopped until start()
	 * launches the server.
	 */
	protected ServerController( ServerConfig sc)
	{
		// Listens on the configured control port, with dual-stack support as set in the config.
		super( "ServerController", sc.getControlListeningPortNo(), sc.isSupportDualStack());
		this.sc = sc;

		css = new ControllerStreamSet();

		st = new StoppedCState();	// set the default state

        controllerLogQueueHighThreshold = sc.getLogQueueDiscardHighLimit();
        controllerLogQueueLowThreshold = sc.getLogQueueDiscardLowLimit();
        controllerLogLineQueueCounter = new AtomicInteger(0) ;

		q = new Q( "ControllerQ");
		q.start();

		hm = new HeartbeatMan( this, q);

		iClusterMode = 2;

		bSignalLogging = sc.isServerControllerSignalLogging();

		// The first header omits the session dump and memory info, as no session exists yet.
		logHeader( true);

		// install log event observer
		LogEvent.getInstance().addObserver( new ServerController.LogEventObserver());

        //add GC log Observer by creating ServerControllerGCLogNotificationListenerFactory
        Server.initGCLogNotifications(new ServerControllerGCLogNotificationListenerFactory());
	}

    /**
     * Implementation of the iGCLog interface for the server controller, which only logs gc log lines.
     */
    @Override
    public void log(String sLine) {
        log.info(sLine);
    }

    /**
     * Class to create instance of ServerControllerGCLogNotificationListener.
     * This is needed to return our own version of NotificationListener.
     */
    public class ServerControllerGCLogNotificationListenerFactory implements Server.iGCLogNotificationListenerFactory{

        @Override
        public Server.GCLogNotificationListener get()
        {
            return new ServerControllerGCLogNotificationListener();
        }
    }

    /**
     * Notification listener for the server controller, which only logs gc log lines.
     */
    public class ServerControllerGCLogNotificationListener extends  Server.GCLogNotificationListener  {
        @Override
        public void log(String sLine) {
            log.info(sLine);
        }
    }

	public ServerConfig getConfig()
	{
		return sc;
	}

	/**
	 * Looks up the text for a state ID, e.g. ssStarted (2) gives the key "T.Server started"; an ID
	 * outside 0 to 9 throws ArrayIndexOutOfBoundsException.
	 */
	public static String getStateString( int iState)
	{
		return Text.get( saState[ iState]);
	}

	public Q getQ()
	{
		return q;
	}

	/**
	 * Starts the heartbeat monitor, if enabled, and the server.
	 */
	public void start( final String []saArgs)
	{
		super.start();
		if (sc.isHeartbeatEnabled())
		{
			hm.startMonitor();
		}

		startServer( saArgs);	// controller always starts server
	}

	/**
	 * Session numbering and stream start are deferred into an event on q, so cSessions changes
	 * only when q dispatches it rather than in the accepting caller.
	 */
	protected void accept( final Socket so)
	{
		class Accept extends Q.Event
		{
			public void dispatch()
			{
				// create new controller stream instance
				ControllerStream cs = new ControllerStream( ServerController.this, ++cSessions);
				// The new stream is not in css yet; it joins when it sends StartSession or
				// StartSessionEx.
				cs.start( so);

				// log connected with no flexor addr
				ServerController.this.log( cs, "Accepted session " + cSessions + " accepted from " + getPeerAddressString( cs) + ".");
			}
		}
		q.post( new Accept());
	}

	/**
	 * Streams never added to css are ignored here, so one failure is handled once per session.
	 */
	public void handleConnectionFailed( ControllerStream cs, IOException ioe)
	{
		// Diango could generate exception before server stream was established.
		if (css.findSession( cs.getSessionNo()) != null)
		{
			css.remove( cs);

			log.info(getSessionStatusString( cs));
			log( cs, "Active session count now " + css.size() + " - session " + cs.getSessionNo() + " connection closed '" + ioe.getMessage() + "'.");

			// csServer is cleared before the state is told, so Started and Slave move to Stopping
			// without a server stream.
			if (cs == csServer)
			{
				csServer = null;
				st.handleConnectionFailed();
			}

			// remove session no from any pending sync lists
			if (csServer != null)
			{
				// Runs against whichever server stream remains after the step above, so it is
				// skipped when the failed stream was the server.
				csServer.removeSyncSession( cs.getSessionNo());
			}
		}
	}

	/**
	 *
	 * @param cs Server or Diango's controller stream
	 * @param si server signals captured on server.
	 */
	public void handleServerSignal( ControllerStream cs, ControlStream.ServerSignal si)
	{
		if( bSignalLogging)
		{
			log( cs, "[RX] " + si);
		}
		// A signal naming a session number not in css closes the sending connection instead of
		// reaching the state.
		if( null == css.findSession( si.iSession))
		{
			String sMessage = "Signal for session " + si.iSession + " not found in controller stream set.";
			log.info(sMessage + " Closing connection.");
			cs.handleConnectionFailed( new IOException( sMessage));
		}
		else
		{
			// The base state accepts only known login signals; Started and Slave forward
			// everything to csServer.
			st.handleServerSignal( cs, si);
		}
	}

	public void handleClientSignal( ControllerStream cs, ControlStream.ClientSignal si)
	{
		if( bSignalLogging)
		{
			log( cs, "[RX] " + si);
		}
		// No state overrides this, so client signals are always relayed by session number through
		// css.sendSignal.
		st.handleClientSignal( cs, si);
	}

	/**
	 * Duplicate session numbers are ignored, so a later call for a stream already in css neither
	 * re-adds it nor makes it csServer.
	 */
	private void addToSet( ControllerStream cs, boolean bServer)
	{
		if (css.findSession( cs.getSessionNo()) == null)
		{
			css.add( cs);
			if (bServer)
			{
				csServer = cs;
			}

			log( cs, "Active session count now " + css.size() + " - session " + cs.getSessionNo() + " accepted from " + getPeerAddressString( cs) + " - " + getPeerVersionString( cs) + ".");
		}
	}

	public void handleStartSession( ControllerStream cs)
	{
		log( cs, "[RX] StartSession");

		// A peer reporting a protocol value above 0 only gets its protocol set here; with 0 it
		// joins css and receives its session number, state and cluster mode.
		if (cs.getPeerProtocolValue() > 0)
		{
			cs.setProtocol();
		}
		else
		{
			addToSet( cs, false);
			cs.setSessionNo( st.getStateID(), iClusterMode);
		}

		// The ack reports success on both paths.
		sendAck( cs, true);
	}

	public void handleStartSessionEx( ControllerStream cs)
	{
		log( cs, "[RX] StartSessionEx " + getInfoString( cs) + ".");

		// Unlike StartSession, the extended form always adds the stream, whatever its protocol
		// value.
		addToSet( cs, false);

		// send display level
		cs.getThisStreamKVS().put( "display", iDisplayLevel);

		// now send session start ex back
		cs.setSessionNoEx( st.getStateID(), iClusterMode);

		sendAck( cs, true);
	}
	/**
	 * Handles start server request.
	 *
	 * @param cs
	 * @param sLogin logged in user.
	 */
	public void handleStartServer( ControllerStream cs, String sLogin)
	{
		log( cs, "[RX] StartServer");
		st.handleStartServer( cs, sLogin);
	}

	public void handleStartServerStandalone( ControllerStream cs, String sLogin)
	{
		log( cs, "[RX] StartServerStandalone");
		st.handleStartServerStandalone( cs, sLogin);
	}

	public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
	{
		log( cs, "[RX] StopServer");
		st.handleStopServer( cs, sLogin, iExitCode, iReasonCode);
	}

	public void handleEmpty( ControllerStream cs, String sLogin)
	{
		log( cs, "[RX] Empty");
		st.handleEmpty( cs, sLogin);
	}

	public void handleRestore( ControllerStream cs, String sLogin, String sFileName)
	{
		log( cs, "[RX] Restore");
		st.handleRestore( cs, sLogin, sFileName);
	}

	public void handleServerStarted( ControllerStream cs)
	{
		st.handleServerStarted( cs);
	}

	/**
	 * The stream is registered as the server stream only if its session is not yet in css; then
	 * the mode is applied, and mode 3 enters the Slave state.
	 */
	public void handleUpdateClusterMode( ControllerStream cs, int iClusterMode)
	{
		// perhaps tdist just started
		addToSet( cs, true);

		setClusterMode( iClusterMode);
	}

	public void handleServerHeartbeat()
	{
		hm.resetMonitor();
	}

	public void handleSetErrorMessage( String sError)
	{
		this.sError = sError;
	}

	/**
	 * Login results for session numbers not found in css are logged but otherwise dropped.
	 */
	public void handleSetLoginInfo( int iSession, String sLogin, String sIPAddr, boolean bAuthenticated)
	{
		// connections for sla() coming in from diango could be new style
		ControllerStream cs = css.findSession( iSession);
		log( csServer, "[RX] Authentication result for session ["+iSession+"] sLogin="+sLogin+" IPAddr="+sIPAddr+" Authenticated="+(bAuthenticated?"true":"false"));

		if (cs != null)
		{
			cs.setLoginInfo( sLogin, sIPAddr, bAuthenticated);
		}
	}

	public void handleHeartFailure()
	{
		// only handled when a debug level is set
		if (sc.getDebugLevel() != 0)
		{
			// Only StartedCState acts on this: it kills the server process and exits with code 1.
			st.handleHeartFailure();
		}
	}

	public void handleGetStartTime( ControllerStream cs)
	{
		log( cs, "[RX] GetStartTime");
		cs.setStartTime( iStartTime);
		sendAck( cs, true);
	}

	public void handleSetDisplayLevel( ControllerStream cs, int iDisplayLevel)
	{
		log( cs, "[RX] SetDisplayLevel");
		// The requester is acked before the new level is broadcast.
		sendAck( cs, true);

		setDisplayLevel( iDisplayLevel);
	}

	/**
	 * Logs the transition, installs the new state, runs its start hook, then broadcasts. Because
	 * start() runs first, anything it sends, such as the cluster mode 5 broadcast from
	 * StartedCState, reaches sessions before the state change itself.
	 */
	private void setState( CState st)
	{
		String sPrevState = getStateString( this.st.getStateID());
		String sNextState = getStateString( st.getStateID());
		log.info( "Controller transitioning from state '" + sPrevState + "' to '" + sNextState + "'.");
		this.st = st;
		// StartedCState.start resets the heartbeat, records the start time and sets cluster mode
		// 5; StopServerCState.start tells the server to shut down.
		st.start();	// noop in most cases

		// broadcast to all connected sessions, except csServer(s)
		for (int i = 0; i < css.size(); i++)
		{
			if (css.elementAt( i) != csServer)
			{
				css.elementAt( i).sendStateChange( st.getStateID());
			}
		}
	}

	private void sendDisplayErrorMessage( String sError)
	{
		for (int i = 0; i < css.size(); i++)
		{
			ControllerStream cs = css.elementAt( i);
			// Only non-server streams with a protocol value above 0 get the error text.
			if (cs != csServer && cs.getPeerProtocolValue() > 0)
			{
				cs.sendDisplayErrorMessage( sError);
			}
		}
	}

	/**
	 * Mode 3 enters Slave before the mode is broadcast; any other value is only stored and
	 * broadcast. This class itself uses 0 after a failover error, 1 after a non-zero stop and 5
	 * when the server starts.
	 */
	private void setClusterMode( int iClusterMode)
	{
		this.iClusterMode = iClusterMode;

		if (iClusterMode == 3)
		{
			setState( new SlaveCState());
		}

		// broadcast to all connected sessions, except csServer(s)
		for (int i = 0; i < css.size(); i++)
		{
			if (css.elementAt( i) != csServer)
			{
				css.elementAt( i).sendClusterMode( iClusterMode);
			}
		}
	}

	private void setDisplayLevel( int iDisplayLevel)
	{
		this.iDisplayLevel = iDisplayLevel;

		// broadcast to all connected sessions, except csServer(s)
		for (int i = 0; i < css.size(); i++)
		{
			ControllerStream cs = css.elementAt( i);
			// Client streams with a protocol value above 0 get a display-level change message; the
			// server stream is updated separately below.
			if (cs != csServer && cs.getPeerProtocolValue() > 0)
			{
				cs.sendDisplayLevelChange( iDisplayLevel);
			}
		}

		if (csServer != null)
		{
			csServer.updateDisplayLevel( iDisplayLevel);
		}
	}

	/**
	 * The thread is started before the state becomes Starting; the server must then report
	 * ServerStarted to move on, and the thread posts ServerStopped when the process ends.
	 */
	private void startServer( String sProperties)
	{
		th = new ServerThread( sProperties);
		th.start();
		setState( new StartingCState());
	}

	protected void startServer( String []saArgs)
	{
		// Only the first command-line argument is forwarded as the property string; with none, an
		// empty string is used.
		startServer( saArgs.length == 0 ? "" : saArgs[ 0]);
	}

	private void sendAck( ControllerStream cs, boolean bSuccess)
	{
		// Success is sent as 0 and failure as 2.
		cs.sendAck( bSuccess ? 0 : 2);
	}

	/**
	 * One relayed line of server output, sent to each session except the server stream.
	 */
	private class LogLine extends Q.Event
	{
		String sLogLine;

		LogLine( String sLogLine)
		{
			this.sLogLine = sLogLine;
		}

		public void dispatch()
		{
			for (int i = 0; i < css.size(); i++)
			{
				if (css.elementAt( i) != csServer)
				{
					css.elementAt( i).sendServerLogLine( sLogLine);
				}
			}
			// Lowered only after sending, so the counter covers lines still queued or being sent.
			controllerLogLineQueueCounter.getAndDecrement();
		}
	}

	private class ServerThread extends Thread
	{
		private String sProperties;
		private Process p;

		public ServerThread( String sProperties)
		{
			this.sProperties = sProperties;
		}

		public void run()
		{
			// Launches the server process from the r.txt command line and waits for it to end.
			String sRun = "";

			System.out.println( Text.get( "T.Server Controller"));

			try
			{
				// Call helper method to get the command line from the r.txt file.
				sRun = getCommandLine();

				// Split the command line into arguments and pass the server
				// properties as one single argument.
				StringTokenizer stRun = new StringTokenizer( sRun);
				// One slot longer than the token count, so the property string rides as one final
				// argument. For example, "srv -s props" with empty properties and mode 2 gives
				// srv, -s, props, then the ClusterMode=2 property string.
				String[] saRun = new String[ stRun.countTokens() + 1];
				for (int i = 0; stRun.hasMoreTokens(); i++)
				{
					saRun[ i] = stRun.nextToken();
				}
				// If getCommandLine returned null, the StringTokenizer above has already thrown,
				// and the catch posts exit code 1.
				saRun[ saRun.length - 1] = getCommandLineProps();

				// Create a Process object and initialize it to the external
				// program we want to run.
				p = Runtime.getRuntime().exec( saRun);

				// Create 2 Gobbler threads.  One will read the process's
				// stdout, and the other will read the process's stderr.
                StreamGobbler errorGobbler = new StreamGobbler(p.getErrorStream(), "ERROR");
                // Both pipes are drained on their own threads so the child cannot block on a full
                // pipe while this thread waits in waitFor.
                StreamGobbler outputGobbler = new StreamGobbler(p.getInputStream(), "OUTPUT");

				// Start the threads.
				errorGobbler.start();
				outputGobbler.start();

				// Wait for the process to exit, and get its exit code.
				int iExitCode = p.waitFor();
				// The exit code reaches the current state through q, not directly from this
				// thread.
				q.post( new ServerStopped( iExitCode));
			}
			catch ( Exception e)
			{
				// Any failure to read, launch or wait is reported as exit code 1, which the base
				// state answers by exiting the controller.
				q.post( new ServerStopped( 1));
			}
		}



        /**
         * Reads one output pipe line by line and posts each line as a LogLine, sharing the
         * watermark counter with the other gobbler.
         */
        class StreamGobbler extends Thread
        {
            InputStream is;
            String type;

            StreamGobbler(InputStream is, String type)
            {
                this.is = is;
                this.type = type;
            }

            public void run()
            {
                try
                {
                    InputStreamReader isr = new InputStreamReader(is);
                    BufferedReader br = new BufferedReader(isr);
                    String line = null;
                    boolean isDiscarding = false;
                    int discardedLinesCount = 0 ;

                    // For example, with high 1000 and low 100: when the counter reaches 1000, the
                    // next line is dropped and discarding starts (count 1). Lines keep being
                    // counted and dropped until one sees the counter at 100 or less; that line is
                    // dropped too, and a snip marker with the total, such as 4, is posted.
                    while ((line = br.readLine()) != null) {

                        if (isDiscarding) //Check if we already in discarding mode. i.e. we were discarding lines
                        {
                            discardedLinesCount++;
                            if (controllerLogLineQueueCounter.get() <= controllerLogQueueLowThreshold) //log line q is now less than low discard threshold
                            {
                                isDiscarding=false;
                                log.info("Log discard abated, queue size now '{}' is less than lwm '{}' ... discarded '{}' lines.",controllerLogLineQueueCounter.get(),controllerLogQueueLowThreshold , discardedLinesCount);
                                q.post(new LogLine("-------> snipped " + discardedLinesCount + " log lines <-------"));
                                discardedLinesCount = 0;
                            }
                        }
                        else if (controllerLogLineQueueCounter.get()  < controllerLogQueueHighThreshold) //normal queueing
                        {
                            q.post(new LogLine(line));
                            controllerLogLineQueueCounter.getAndIncrement();
                        }
                        else //start discarding mode
                        {
                            isDiscarding = true;
                            discardedLinesCount++;
                            log.info("Log discard hwm '{}' reached .... initiated discard strategy.", controllerLogQueueHighThreshold );
                        }

                    }

                }
                catch (IOException ioe)
                {
                    // A read error ends only this gobbler; the process wait goes on.
                    log.error( "error:",ioe);
                }
            }
        }

        /**
         * Hands the server process's exit code to whichever state is current when q dispatches it.
         */
        private class ServerStopped extends Q.Event
		{
			private int iExitCode;

			public ServerStopped( int iExitCode)
			{
				this.iExitCode = iExitCode;
			}

			public void log()
			{
			}

			public void dispatch()
			{
				// Codes outside Server.saExitCode are logged without a name.
				String sExitCode = (iExitCode >= 0 && iExitCode < Server.saExitCode.length) ? Server.saExitCode[ iExitCode] : "unknown";
				log.info( "Server stopped with exit code: '" +  sExitCode + "' (" + iExitCode + ")."  );
				// Each state either uses the base exit-code handling or, in Empty and Restore,
				// relaunches the server.
				st.handleServerStopped( iExitCode);
			}
		}

		/**
		 * Called only from StartedCState.handleHeartFailure, just before the controller exits.
		 */
		public void killServer()
		{
			// Heartbeat failed.
			p.destroy();
		}

		/**
		 * Only the first line of server/r.txt under the Syvario home is used, with environment
		 * references expanded by ServerConfig.expandEnv; on any failure DebugX.fail is called and
		 * null returned.
		 */
		private String getCommandLine()
		{
			String sFileName = ServerConfig.getSyvarioHome() + "/server/r.txt";

			try
			{
				// Retrieve the server command line from the r.txt file.
				FileReader fr = new FileReader( sFileName);
				BufferedReader br = new BufferedReader( fr);
				String sLine = br.readLine();

				// Create the command line for the server. The server command line
				// from the r.txt file might contain environment-variable specifications.
				// The code below expands environment-variable specifications.
				//
				// The file might look something like:
				//		c:\vocs\vocs.exe -s %VOC_HOME%\server\Server.properties

				String sRun = ServerConfig.expandEnv( sLine);
				br.close();
				return sRun;
			}
			catch ( Exception e)
			{
				DebugX.fail( "Could not read r.txt");
				return null;
			}
		}

		/**
		 * Joins the caller's property string with ClusterMode for the current mode, using commas.
		 * The mode is read when the thread runs, so later mode changes do not affect a running
		 * server's arguments.
		 */
		private String getCommandLineProps()
		{
			StringSet ssProps = new StringSet();

			ssProps.addNonEmpty( sProperties);

			ssProps.add( "ClusterMode=" + iClusterMode);

			return ssProps.toDelimited( ",");
		}
	}

	/**
	 * Logs the throwable's stack trace if one is given, then ends the JVM; nothing after a call to
	 * exit runs.
	 */
	private void exit( int iExitCode, Throwable t)
	{
		if (t != null)
		{
			log.info( Debug.getStackTrace( t), true);
		}

		log.info( "Controller exiting with code: " + iExitCode);

		System.exit( iExitCode);
	}

	// state classes

	private abstract class CState
	{
		/**
		 * One of the ss constants; setState passes it to getStateString and broadcasts it, so it
		 * must stay within saState.
		 */
		protected int iState;

		public CState( int iState)
		{
			this.iState = iState;
		}

		public int getStateID()
		{
			return iState;
		}

		public void start()
		{
			// noop
		}

		/**
		 * A login signal is accepted only when some authenticated stream in css shares the
		 * sender's IP address; the stream is then marked logged in under that address. Everything
		 * else gets a failed ack.
		 */
		public void handleServerSignal( ControllerStream cs, ControlStream.ServerSignal si)
		{
			if (si.isLoginSignal() && css.isAuthenticated( cs.getDottedIPAddr()))
			{
				// server stream is incoming new style flexor stream
				cs.setLoginInfo( si.getLogin(), cs.getDottedIPAddr(), true);
				sendAck( cs, true);
			}
			else
			{
				sendAck( cs, false);
			}
		}

		protected void handleClientSignal( ControllerStream cs, ControlStream.ClientSignal si)
		{
			css.sendSignal( si);
		}

		/**
		 * The base state rejects this and the following requests with ack code 2; each subclass
		 * overrides only the requests allowed in its state.
		 */
		public void handleStartServer( ControllerStream cs, String sLogin)
		{
			sendAck( cs, false);
		}

		public void handleStartServerStandalone( ControllerStream cs, String sLogin)
		{
			sendAck( cs, false);
		}

		public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
		{
			sendAck( cs, false);
		}

		public void handleEmpty( ControllerStream cs, String sLogin)
		{
			sendAck( cs, false);
		}

		public void handleRestore( ControllerStream cs, String sLogin, String sFileName)
		{
			sendAck( cs, false);
		}

		/**
		 * States that do not override this, such as Starting and Stopped, register the stream as
		 * the server stream and move to Started.
		 */
		public void handleServerStarted( ControllerStream cs)
		{
			addToSet( cs, true);
			setState( new StartedCState());
		}

		/**
		 * The state first becomes Stopped, which is broadcast, and then the code is acted on. For
		 * example, code 4 leads to Stopped, then startServer with Login=Server, then Starting,
		 * while codes 1 to 3 end the controller with the same code.
		 */
		public void handleServerStopped( int iExitCode)
		{
			setState( new StoppedCState());

			switch ( iExitCode)
			{
				case 0:
					// OK - server normal shutdown
					// look for possible "Could not connect to the failover service" error
					checkDisplayErrorMessage();
					break;
				case 1:
                case 2:
                case 3:
					exit( iExitCode, null);
					break;
				case 4:
					// restart the server
					startServer( "Login=Server,DisplayLevel=" + iDisplayLevel);
					break;
				default:
					DebugX.fail( "Invalid exit code: " + iExitCode);
					break;
			}
		}

		/**
		 * Sends the saved failover error to clients, drops to cluster mode 0 and clears the error
		 * so it is shown once.
		 */
		private void checkDisplayErrorMessage()
		{
			if (sError != null)
			{
				sendDisplayErrorMessage( sError);
				setClusterMode( 0);
				sError = null;
			}
		}

		public void handleHeartFailure()
		{
			// No-op.
		}

		public void handleConnectionFailed()
		{
			// No-op.
		}
	}

	/**
	 * Only a stop request is overridden here: it is acked and remembered, and the state moves to
	 * CancelStart until the server reports in.
	 */
	private class StartingCState extends CState
	{
		public StartingCState()
		{
			super( ssStarting);
		}

		public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
		{
			sendAck( cs, true);
			setState( new CancelStartCState( sLogin, iExitCode, iReasonCode));
		}
	}

	/**
	 * Holds the first stop request's login and codes; later stop requests are only acked and do
	 * not replace them.
	 */
	private class CancelStartCState extends CState
	{
		private String sLogin;
		private int iExitCode;
		private int iReasonCode;

		public CancelStartCState( String sLogin, int iExitCode, int iReasonCode)
		{
			super( ssCancelStart);
			this.sLogin = sLogin;
			this.iExitCode = iExitCode;
			this.iReasonCode = iReasonCode;
		}

		public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
		{
			// We'll stay in this state until the server is started.  Then we'll handle it.
			sendAck( cs, true);
		}

		/**
		 * The server is registered, then at once told to shut down with the saved request, so it
		 * never reaches Started.
		 */
		public void handleServerStarted( ControllerStream cs)
		{
			addToSet( cs, true);
			csServer.shutDown( sLogin, iExitCode, iReasonCode);
			setState( new StoppingCState());
		}
	}

	private class StartedCState extends CState
	{
		public StartedCState()
		{
			super( ssStarted);
		}

		/**
		 * Runs when setState installs this state; mode 5 is not 3, so setClusterMode here causes
		 * no further state change.
		 */
		public void start()
		{
			hm.resetMonitor();
			iStartTime = System.currentTimeMillis();
			setClusterMode( 5);	// local server controller instance only
		}

		/**
		 * Client-originated server signals are relayed to the server stream; assertx ends the
		 * controller with code 1 if there is none.
		 */
		public void handleServerSignal( ControllerStream cs, ControlStream.ServerSignal si)
		{
			assertx( csServer != null);
			if( bSignalLogging)
			{
				log( csServer, "[TX]", si);
			}
			csServer.sendSignal( si);
		}

		public void handleStartServer( ControllerStream cs, String sLogin)
		{
			// just an ack
			cs.sendAck( ControlStream.rcServerAlreadyStarted);
		}

		public void handleStartServerStandalone( ControllerStream cs, String sLogin)
		{
			// just an ack
			cs.sendAck( ControlStream.rcServerAlreadyStarted);
		}

		/**
		 * The requester is acked before the shutdown is sent; a non-zero exit code also resets the
		 * cluster mode to 1. The base handling then deals with the exit code the server ends with.
		 */
		public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
		{
			sendAck( cs, true);
			assertx( csServer != null);
			csServer.shutDown( sLogin, iExitCode, iReasonCode);

			if (iExitCode != 0)
			{
				setClusterMode( 1);	// reset to solo mode
			}

			setState( new StoppingCState());
		}

		/**
		 * The Empty state's start hook shuts the server down with the empty reason and relaunches
		 * it once it stops.
		 */
		public void handleEmpty( ControllerStream cs, String sLogin)
		{
			sendAck( cs, true);
			setState( new EmptyCState( cs, sLogin));
		}

		public void handleRestore( ControllerStream cs, String sLogin, String sFileName)
		{
			sendAck( cs, true);
			setState( new RestoreCState( cs, sLogin, sFileName));
		}

		public void handleHeartFailure()
		{
			// OK - destroy the server process.
			th.killServer();
			// The process is destroyed before the controller exits with code 1.
			exit( 1, null);	// assume all bad
		}

		public void handleConnectionFailed()
		{
			// By this point csServer has already been cleared by handleConnectionFailed.
			setState( new StoppingCState());	// assume the local server controller crashed
		}
	}

	/**
	 * Entered only through setClusterMode(3). It relays signals and handles stop, while start,
	 * empty and restore requests fall back to the failed ack.
	 */
	private class SlaveCState extends CState
	{
		public SlaveCState()
		{
			super( ssSlave);
		}

		public void handleServerSignal( ControllerStream cs, ControlStream.ServerSignal si)
		{
			assertx( csServer != null);
			if( bSignalLogging)
			{
				log( csServer, "[TX]", si);
			}
			csServer.sendSignal( si);
		}

		public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
		{
			sendAck( cs, true);
			assertx( csServer != null);
			csServer.shutDown( sLogin, iExitCode, iReasonCode);
			setState( new StoppingCState());
		}

		public void handleConnectionFailed()
		{
			setState( new StoppingCState());	// assume the local server controller crashed
		}
	}

	/**
	 * Further stop requests are acked only; the server's exit is handled by the base state's
	 * exit-code switch.
	 */
	private class StoppingCState extends CState
	{
		public StoppingCState()
		{
			super( ssStopping);
		}

		public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
		{
			// just ack
			sendAck( cs, true);
		}
	}

	private class StoppedCState extends CState
	{
		public StoppedCState()
		{
			super( ssStopped);
		}

		public void handleStartServer( ControllerStream cs, String sLogin)
		{
			sendAck( cs, true);
			// Acks before launching, e.g. a login of ops with display level 0 gives the properties
			// "Login=ops,DisplayLevel=0".
			startServer( "Login=" + sLogin + ",DisplayLevel=" + iDisplayLevel);
		}

		public void handleStartServerStandalone( ControllerStream cs, String sLogin)
		{
			sendAck( cs, true);
			startServer( "StartStandalone=true,Login=" + sLogin + ",DisplayLevel=" + iDisplayLevel);
		}

		public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
		{
			// Only ecStop is acted on while stopped. It ends the controller. Any other stop
			// request is answered with rcServerAlreadyStopped.
			if (iExitCode == Server.ecStop)
			{
				exit( iExitCode, null);
			}
			else
			{
				cs.sendAck( ControlStream.rcServerAlreadyStopped);
			}
		}
	}

	/**
	 * Shared by Empty and Restore. Entering the state shuts the server down with ecNormal and the
	 * subclass's reason. When the process ends, ecStop ends the controller; any other code
	 * relaunches the server through startOperation.
	 */
	private abstract class StopServerCState extends CState
	{
		/**
		 * Requesting stream; Restore passes its session number to the relaunched server.
		 */
		protected ControllerStream cs;
		protected String sLogin;

		public StopServerCState( int iState, ControllerStream cs, String sLogin)
		{
			super( iState);
			this.cs = cs;
			this.sLogin = sLogin;
		}

		public void start()
		{
			super.start();
			assertx( csServer != null);
			csServer.shutDown( sLogin, Server.ecNormal, getShutDownReason());	// no exit code on normal completion
		}

		/**
		 * A stop request during the operation moves to Stopping, whose base exit handling replaces
		 * the relaunch.
		 */
		public void handleStopServer( ControllerStream cs, String sLogin, int iExitCode, int iReasonCode)
		{
			// just ack
			sendAck( cs, true);
			setState( new StoppingCState());
		}

		public void handleServerStopped( int iExitCode)
		{
			// This override replaces the base handling, so no Stopped state comes between the
			// shutdown and the relaunch; the state goes straight to Starting.
			if (iExitCode == Server.ecStop)
			{
				exit( iExitCode, null);
			}
			else
			{
				startOperation();	// derived class override
			}
		}

		protected abstract void startOperation();

		protected abstract int getShutDownReason();
	}

	private class EmptyCState extends StopServerCState
	{
		public EmptyCState( ControllerStream cs, String sLogin)
		{
			super( ssEmpty, cs, sLogin);
		}

		protected void startOperation()
		{
			// For example, login ops with display level 0 gives
			// "DbEmpty=true,Login=ops,DisplayLevel=0".
			startServer( "DbEmpty=true,Login=" + sLogin + ",DisplayLevel=" + iDisplayLevel);
		}

		protected int getShutDownReason()
		{
			return Server.rcEmpty;
		}
	}

	private class RestoreCState extends StopServerCState
	{
		private String sFileName;

		public RestoreCState( ControllerStream cs, String sLogin, String sFileName)
		{
			super( ssRestore, cs,  sLogin);
			this.sFileName = sFileName;
		}

		public void startOperation()
		{
			// notify server which TCP session requested the restore
			startServer( "Restore=true,RestoreFile=" + sFileName + ",RestoreSession=" + cs.getSessionNo() + ",Login=" + sLogin + ",DisplayLevel=" + iDisplayLevel);
		}

		protected int getShutDownReason()
		{
			return Server.rcRestore;
		}
	}

	/**
	 * Sessions in insertion order; it does not check for duplicates itself, which is left to
	 * addToSet.
	 */
	private class ControllerStreamSet
	{
		private Vector vStreams = new Vector();

		public ControllerStreamSet()
		{
		}

		public void add( ControllerStream cs)
		{
			vStreams.addElement( cs);
		}

		public void remove( ControllerStream cs)
		{
			vStreams.removeElement( cs);
		}

		public ControllerStream elementAt( int i)
		{
			return (ControllerStream)vStreams.elementAt( i);
		}

		/**
		 * Linear scan returning the first stream with the number, or null if none has it.
		 */
		public ControllerStream findSession( int iSession)
		{
			for (int i = 0; i < size(); i++)
			{
				if (elementAt( i).getSessionNo() == iSession)
				{
					return elementAt( i);
				}
			}
			return null;
		}

		/**
		 * True if any authenticated stream's client IP string equals the given one.
		 */
		public boolean isAuthenticated( String sIPAddr)
		{
			for (int i = 0; i < size(); i++)
			{
				ControllerStream cs = elementAt( i);
				if (cs.isAuthenticated() && cs.getClientIPAddr().equals( sIPAddr))
				{
					return true;
				}
			}
			return false;
		}

		public int size()
		{
			return vStreams.size();
		}

		/**
		 * Sends to every stream whose session number matches, the server stream included.
		 */
		public void sendSignal( ControlStream.ControlSignal si)
		{
			for (int i = 0; i < size(); i++)
			{
				ControllerStream cs = elementAt( i);
				if (cs.getSessionNo() == si.getSessionNo())
				{
					if( bSignalLogging)
					{
						log( cs, "[TX]", si);
					}
					cs.sendSignal( si);
				}
			}
		}
	}

	public String getVersionString()
	{
		return "Syvario Server Controller " + Version.getAnnotatedVersionString() + " [Build " + Version.getBuild() + "]";
	}

	/**
	 * The constructor's call logs only version and runtime lines; calls from LogEventObserver also
	 * log each session's status and memory info.
	 */
	public void logHeader( boolean bFirstLog)
	{
		log.info( getVersionString() + " [" + NetworkMan.getHostName() + "] up time " + Util.getUpTimeString( iControllerStartTime) + ".");
		log.info( "Running java " + System.getProperty( "java.version") + " " + System.getProperty( "sun.arch.data.model") + "-Bit " + System.getProperty( "os.name") + ".");

		if (!bFirstLog)
		{
			log.info( "Currently there are " + css.size() + " active controller sessions.");
			for (int i = 0; i < css.size(); i++)
			{
				ControllerStream cs = css.elementAt( i);
				log.info(getSessionStatusString( cs));
			}

			Server.logMemoryInfo();
		}
	}

	private void log( ControllerStream cs, String s)
	{
		log.info( getSessionString( cs) + s);
	}

	private void log( ControllerStream cs, String s, Signal si)
	{
		log.info( getSessionString( cs) + s + " " + si);
	}

	private String getPeerVersionString( ControllerStream cs)
	{
		return "peer stream protocol version "  + cs.getPeerProtocolValue();
	}

	private String getPeerAddressString( ControllerStream cs)
	{
		return "'" + cs.getDottedIPAddr() + ":" + cs.getTCPPort() + "'";
	}

	private String getUser( ControllerStream cs)
	{
		String sDefault = "unknown";
		try
		{
			String sUsername = cs.getPeerStreamKVS().get( "username", sDefault);
			String sDomain = cs.getPeerStreamKVS().get( "domain", sDefault);
			return sDomain + "\\" + sUsername;
		}
		catch (DLException e)
		{
			return sDefault;
		}
	}

	private String getInfoString( ControllerStream cs)
	{
		return cs.getPeerStreamApplication() + "-" + cs.getPeerStreamType() + " v" + cs.getPeerVersion()
			+ " " + getPeerVersionString( cs)
			+ " as " + "'" + getUser( cs) + "'";
	}

	private String getSessionStatusString( ControllerStream cs)
	{
		StringBuffer sb = new StringBuffer();

		sb.append( "Session '" + getSessionString( cs) + "' " + getInfoString( cs) + " from " + getPeerAddressString( cs) + " ");
		sb.append( "up time " + Util.getUpTimeString( cs.getStartTime()) + " ");
		// Byte counts are shown in binary megabytes, e.g. 1572864 bytes read prints as 1.500mb.
		sb.append( String.format( " %.3fmb bytes read / %.3fmb bytes written.",
				cs.getBytesRead()/cOneMB,
				cs.getBytesWritten()/cOneMB));
		return sb.toString();
	}

	private String getSessionString( ControllerStream cs)
	{
		// Session 7 is shown as "[7S] " when it is the server stream and "[7 ] " otherwise.
		return "[" +  cs.getSessionNo() + (cs == csServer ? "S] " :" ] ");
	}

	/**
	 * On a false condition the controller exits with code 1, and the new Error supplies a logged
	 * stack trace.
	 */
	private void assertx( boolean b)
	{
		if (!b)
		{
			exit( 1, new Error());
		}
	}
	/**
	 * Reacts to LogEvent actions: "stopped" sets a flag, "started" after a stop logs the header
	 * once, and "rollover" always logs it. Any exception, such as a non-string argument, is
	 * swallowed.
	 */
	class LogEventObserver implements Observer
	{
		/**
		 * Set on a "stopped" action and cleared after the header is logged on the next "started".
		 */
		boolean stopped = false;

		private void logHeaderThread()
		{
			// use a thread to log header so as not to delay the rollover
			new Thread( new ServerController.LogEventObserver.RunnableImpl()).start();
		}

		public void update( Observable o, Object arg)
		{
			try
			{
				String action = (String)arg;
				if ("stopped".equalsIgnoreCase( action))
				{
					// server paused
					stopped = true;
				}

				if ("started".equalsIgnoreCase( action) && stopped)
				{
					// server continued
					//  log header if server paused
					logHeaderThread();
					stopped = false;
				}

				if ("rollover".equalsIgnoreCase( action))
				{
					// log header on rollover
					logHeaderThread();
				}
			}
			catch (Throwable e)
			{
				// ignore everything
			}
		}

		class RunnableImpl implements Runnable
		{
			public void run()
			{
				// log the header
				logHeader( false);
			}
		}
	}
}
