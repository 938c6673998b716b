/*
 * Stop-and-wait signalling with a badge. sendSignal queues outgoing signals and sends only the
 * oldest, with a serial number. An ack with that serial dequeues it and sends the next one, while
 * a retry timer resends the oldest until it is acked or the retries run out. Incoming non-ack
 * signals are always acked. They are dispatched only when their serial differs from the last one
 * received, and a restarted or skipped serial clears the outgoing queue and counters.
 */
package server;

import com.syvario.logging.LoggingUtils;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ClientSignalMan handles the communications protocol for a badge client - communication
 * is done using BadgeSignal objects. Subclass must implement send(). It implments ping-ack
 * timeout and retry functionality.
 */
public abstract class ClientSignalMan extends SignalMan
{

	private static final Logger log = LoggerFactory.getLogger( ClientSignalMan.class );

	/**
	 * Default amount of time to wait for ack before resending signal
	 */
	public static final int iDefaultRetryMillis = 800;
	/**
	 * Default number of times to retry sending the signal
	 */
	public static final int cMaxRetries = 10;
	/**
	 * Amount of time to wait for ack from badge
	 */
	private static long iRetryMillis;

	private SignalQueue sq = new SignalQueue();
	/**
     * Last Signal serial no. transmitted
     */
	private int iLastSerialTx;
	/**
     * Last signal serial no. received
     */
	private int iLastSerialRx;
	/**
     * Retries of outstanding signal
     */
	private int cRetries;

	public static void init()
	{
		iRetryMillis = s.getConfig().getSignalRetryMillis();
	}
	
	public ClientSignalMan( User u )
	{
		super(u);
	}

	public void sendSignal( BadgeSignal si )
	{
		sq.enqueue(si);
		// Only an empty queue starts a send; later signals wait until handleAck releases them one
		// by one.
		if( sq.size() == 1 )
        {
			cRetries = 0;
            writeSignal(si, ++iLastSerialTx);
        }
	}

	protected static BadgeSignal.ServerNames getServerNamesSignal( int iSerialNo, MACAddr ma, InetAddress ina, boolean bRedirect )
	{
		ClusterMan clm = s.getClusterMan();
		// Cluster members are sent as one comma-separated string along with the master host name.
		return new BadgeSignal.ServerNames( iSerialNo, ma, ina, clm.getClusterMembers().toDelimited(","), 
			clm.getMasterHostName(), bRedirect );
	}

/**
 * Clears outstanding signals.
 */
	public void flush()
	{
		// Serial counters are left as they are; only the pending signals and retry count are
		// cleared.
		sq.empty();
		cRetries = 0;
	}

    private synchronized void writeSignal( BadgeSignal si, int iSerialNo ) 
    {
		si.setSerialNo(iSerialNo);
		send(si);
		log.info(LoggingUtils.makeLogLineFirstElementFormat(u, "TX", si ));
		// Acks are not retried
		if ( si.getCode() != 2 )
		{
	        // Each timer carries the signal it was posted for, so timerTick can tell whether that
	        // signal is still outstanding.
	        class TimerTickEvent extends Q.Event 
	        {
	        	private BadgeSignal si;

	        	public TimerTickEvent (BadgeSignal si)
	        	{
	        		this.si = si;
	        	}
	        	
            	public void log() {}
            	public void dispatch() { timerTick(si); }
            	public String toString() { return "Signal Retry TimerTickEvent: " + u; }
			}
        	s.post( iRetryMillis, new TimerTickEvent(si) );
		}
    }

/**
 * Sends a signal through the output socket of the badge.
 * 
 * @param si
 */
    abstract void send( BadgeSignal si );
    
	private void timerTick( BadgeSignal si ) 
	{
		// The signal was already acked and dequeued, so this stale tick is dropped.
		if( sq.getOldest() != si )
			return;
		// The test uses the old count: ticks with counts 0 to 9 resend, and the eleventh tick, at
		// count 10, fails the link, so there are 10 resends.
		if( cRetries++ == cMaxRetries )
		{
			log.warn( LoggingUtils.makeLogLineFirstElementFormat( u, "Too many retries! Giving up:", si ) );
			linkFailed();
		}
		else
		{
			log.warn( LoggingUtils.makeLogLineFirstElementFormat(u, "Ack timeout retry for:", si) );
			// A resend keeps the same serial so the badge can match its ack.
			writeSignal( sq.getOldest(), iLastSerialTx );
		}
	}

	public void linkFailed()
	{
		super.linkFailed();
		// After a link failure the next incoming signal is treated as new and dispatched.
		iLastSerialRx = 0;
	}

	protected static void receiveSignal( BadgeSignal si )
	{
		// Signals are dropped unless the server is ready or the cluster is in sync mode.
		if( !s.isReady() && !s.getClusterMan().isSyncMode() )
			return;
		MACAddr ma = si.getMACAddr();
		User u = s.getUserMan().getUser(ma);
		log.info(LoggingUtils.makeLogLineFirstElementFormat(u, "RX", si) );
		SignalMan sm = u.getSignalMan();
		sm.handleSignal(si);
	}

    public void handleSignal( BadgeSignal si ) 
    {
    	switch( si.getCode() )
        {        
        	case 1:
        		handleVersion(si);
        		break;
        	case 2:
        		handleAck(si); 
        		break;
        	default:
        		handleNonAck(si);
        }
    }

	protected void handleVersion( BadgeSignal si )
	{
		// A version signal is acked and then echoed back to the badge unchanged.
		sendAck(si);
		log.info ( "RX  Version Mismatch from " + si.getMACAddr() );
		log.info( "TX " + si );
		send(si);
	}

    protected void handleAck( BadgeSignal siAck )
    {
		// Acks for any other serial, or with nothing queued, are ignored.
		if( siAck.getSerialNo() == iLastSerialTx && sq.getOldest() != null )
		{
			BadgeSignal siOldest = sq.getOldest();
			Debug.assertx( siOldest.getSerialNo() == iLastSerialTx );
			BadgeSignal si = sq.dequeue();
			if( sq.size() > 0 )
			{
				cRetries = 0;
				writeSignal( sq.getOldest(), ++iLastSerialTx );
			}
			// The next signal is already on its way before the acked one's callback runs.
			si.dispatchAck(u);
		}
	}

    protected void handleNonAck( BadgeSignal si )
    {
    	int iSerialNo = si.getSerialNo();
    	Debug.assertx( u != null );
    	
    	if( u.getLocalSite() == null )
    		log.warn( "Local site of user '{}' is null!", u.getExtName() );
    	    	
		// The ack goes out before the duplicate check, so a resent signal is acked again even
		// though it is not dispatched twice.
		writeSignal( new BadgeSignal.Ack( u, si.getInetAddr(), si.isFirstPing() ), iSerialNo );
		// For example, with last received 5, an incoming 7 clears the outgoing state, while 6 or a
		// lower serial does not.
		if( iSerialNo == 1 || iSerialNo > iLastSerialRx + 1 )
		{
			// Serial numbers restarted or skipped - reset the outgoing state
			iLastSerialTx = 0;
			cRetries = 0;
			sq.empty();
		}
		// A repeat of the last serial is a badge resend and is not dispatched again.
		if( iSerialNo == 1 || iSerialNo != iLastSerialRx )
		{
			iLastSerialRx = iSerialNo;
			try {
				si.dispatch(u);
			}
			catch( ArrayIndexOutOfBoundsException ai )
			{
				log.warn( "Unable to handle badge signal: " + ai.getMessage() );
			}
		}
	}

	public void changeIPAddr( InetAddress inaOld, InetAddress inaNew )
	{
		sq.changeIPAddr( inaOld, inaNew );
	}

	protected void sendAck( BadgeSignal si )
	{
		// Built directly from the incoming signal's serial and addresses and sent without a retry
		// timer.
		BadgeSignal.Ack siAck = new BadgeSignal.Ack(si.getSerialNo(), si.getMACAddr(),
			si.getInetAddr(), 0, 0);
		send(siAck);
		log.info( "TX " + siAck );
	}

	/**
	 * Convenience queue that mantains queue of BadgeSignal objects
	 */
	private class SignalQueue extends Queue
	{
		public SignalQueue()
		{
			super(10);
		}
		
		public void enqueue( BadgeSignal si ) { enqueueObject(si);}
		public BadgeSignal dequeue() { return (BadgeSignal) dequeueObject(); }
		public BadgeSignal getOldest() { return (BadgeSignal) getOldestObject(); }
		public BadgeSignal getNewest( int n ) { return (BadgeSignal) getNewestObject(n); }

		/**
		 * Rewrites the address of every queued signal that used the old one, so resends reach the
		 * new address.
		 */
		public void changeIPAddr( InetAddress inaOld, InetAddress inaNew )
		{
			for( int i = 0; i < size(); i++ )
			{
				BadgeSignal si = getNewest(i);
				if( si.getInetAddr().equals(inaOld) )
					si.setInetAddr(inaNew);
			}
		}
	}	
}
