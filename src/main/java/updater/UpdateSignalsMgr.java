package updater;

import java.io.IOException;
import java.util.HashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Debug;

/**
 * BCU Update Signals Manager is responsible for writing UpdateSignals to badges
 *
 */
public class UpdateSignalsMgr
	{
    private static final Logger log = LoggerFactory.getLogger(UpdateSignalsMgr.class);

    UpdateSignalWriter[] usw;
    Updater u;
    ArrayBlockingQueue<UpdateSignal> abqSignals;
    HashMap<String, UpdateSignalDetail> hmSignals;
    long nTotalQueued, nTotalDeQueued, msLastStats;
    int msDiscard, nWriters, nQueued, nDeQueued;
    long msProcessed;
    int nSkipped, nPeerTx, nPeerRx;

    /**
     * Constructs UpdateSignalsMgr
     *
     * @param u the Updater
     */
    public UpdateSignalsMgr(Updater u)
        {
        this.u = u;
        }

    /**
     * Reads the discard window from Arguments, then starts the writer threads that drain the
     * shared queue. Call it before posting; until then the queue is null.
     */
    public void start()
        {
        Arguments args = Arguments.get();
        msDiscard = args.getDiscardMillis();
        hmSignals = new HashMap<String, UpdateSignalDetail>(1000);
        // The queue holds at most 0x8000 (32768) signals; put() blocks the poster once it is full.
        abqSignals = new ArrayBlockingQueue<UpdateSignal>(0x8000);
        msLastStats = System.currentTimeMillis();

        nWriters = calculateNumberWriters(args.getWriters());
        usw = new UpdateSignalWriter[nWriters];
        log.info("# writer threads constructed: " + nWriters);
        for ( int i = 0; i < nWriters; i++ )
            {
            usw[i] = new UpdateSignalWriter(i);
            usw[i].start();
            }
        }

    /**
     * postSignal - Put an UpdateSignal on the UpdateSignals Queue
     *
     * @param us the UpdateSignal
     */
    public void postSignal(UpdateSignal us)
        {
        // Discarded signals are only counted and never reach the queue.
        if( checkDiscardRequest(us) )
        	nSkipped++;
        else
        	postSignalToQueue(us);
        }

    /**
     * See if we can tell from pure heuristics if we can discard the request if we
     * have posted a request to an ip address with the same serial number
     * recently enough.
     *
     * @param us the update signal
     * @return true if request should be discarded, false otherwise
     */
    private boolean checkDiscardRequest(UpdateSignal us)
    	{
    	// A zero window turns the duplicate check off, so every signal is queued.
    	if( msDiscard == 0 )
    		return false;

        // Entries are keyed by host address and are never removed, so the map holds one entry per
        // distinct address seen.
        String sIPAddr = us.getIPAddr().getHostAddress();
        long msTime = System.currentTimeMillis();
        UpdateSignalDetail usd = hmSignals.get(sIPAddr);

        if( usd == null )
        	{
        	usd = new UpdateSignalDetail(sIPAddr, us.getSequenceNumber(), msTime);
            hmSignals.put(sIPAddr, usd);
            return false;
        	}

        //if we can discard the signal, cool... if not, cool too,
        //just update the serial and time to the latest received.
        if( usd.iSerialNum == us.getSequenceNumber() && msTime - usd.msRequestTime <= msDiscard )
        	return true;
        else
        	{
        	// A discarded signal leaves the stored time unchanged, so the window runs from the
        	// last queued signal. Example with msDiscard 500: the same sequence number at 1000 and
        	// 1400 ms is discarded; at 1600 ms it is queued and the time becomes 1600.
        	usd.iSerialNum = us.getSequenceNumber();
        	usd.msRequestTime = msTime;
        	return false;
        	}
    	}

    /**
     * Calculates the number of threads we will use for writers. If specifically
     * set on the command line, use that, otherwise, calculate by the number of
     * processors that are available.
     *
     * @param nWriters		number of writers as set on command line or 0 if not
     * 						set on command line
     * @return				the number of writers to start
     */
    private int calculateNumberWriters(int nWriters)
    	{
		int nProcessors = Runtime.getRuntime().availableProcessors();

		log.info("# processors available: " + nProcessors);

		// A non-zero value from the command line is used as given. Otherwise, for example, 6
		// processors give 3 writers and 16 give 4.
		if( nWriters != 0 )
			return nWriters;

		if( nProcessors <= 2 )
			return 1;

		if( nProcessors <= 4 )
			return 2;

		if( nProcessors <= 8 )
			return 3;

		return 4;
    	}

    /**
     * postSignalToQueue - Put an UpdateSignal on the queue read by the writer threads
     *
     * @param us the UpdateSignal
     */
    public void postSignalToQueue(UpdateSignal us)
        {
    	try {
    		// A signal posted before start() is dropped without being counted.
    		if( abqSignals != null )
    			{
    	        // Counters rise only after put() returns; an interrupt goes to Debug.fail and the
    	        // signal is not counted.
    	        abqSignals.put(us);
    	        nQueued++;
    	        nTotalQueued++;
    			}
		    } catch( InterruptedException e ) { Debug.fail(e); }
        }

    /**
     * logStats - Logs statistics
     */
    private void logStats()
    	{
    	long msCurrentStats = System.currentTimeMillis();
    	String sLog;

    	try {
	    	// Interval counters are copied and reset together so each log line covers one
	    	// interval.
	    	int nQueued = this.nQueued;
	        this.nQueued = 0;
	        int nSkipped = this.nSkipped;
	        this.nSkipped = 0;
	        // The queue size comes from the running totals, not from the queue itself.
	        int nQSize = (int)(nTotalQueued - nTotalDeQueued); //size fits in an int, since abq max is int.
	        // Example: 500 dequeued over 10000 ms gives 50 chunks/sec. A zero divisor throws
	        // ArithmeticException, and the catch logs that text in place of the stats.
	        int nChunksPerSecond = (nDeQueued * 1000)/(int)(msCurrentStats - msLastStats);
	    	sLog = new String("qed " + nQueued + ", deqed " + nDeQueued + ", avg q time " + (msProcessed/nDeQueued) + " ms"
	    					  + ", q size " + nQSize + ", skipped " + nSkipped + ", chunks/sec " + nChunksPerSecond);
	    	} catch( RuntimeException re ) { sLog = new String("Exception in stats: " + re.toString()); }

    	log.info(sLog);
        // The interval restarts here, whether the stats were logged or the exception text was.
        msLastStats = msCurrentStats;
        this.nDeQueued = 0;
        this.msProcessed = 0;
        int nSkipped = 0;
    	}

    /**
     * Each writer loops until an exception other than a write IOException, which is reported
     * through Debug.fail and ends that thread. A write IOException is logged and the loop goes on.
     */
    class UpdateSignalWriter extends Thread
    	{
    	int iThread;

        UpdateSignalWriter(int iThread)
        	{
        	super("UpdateSignalWriter " + iThread);

        	this.iThread = iThread;
        	}

        @Override
        public void run()
        	{
        	try {
    	        for( ;; )
    	        	{
    	        	// The timeout only bounds the wait; a null result just polls again.
    	        	UpdateSignal us = abqSignals.poll(30, TimeUnit.SECONDS);

    	        	if( us == null )
    	        		continue;

    	        	try {
    	        		writeSignal(us);
    	        		} catch( IOException ioe ) { log.error("BCU.UpdateSignalWriter.run write failed", ioe); }
    	        	}
        		} catch( Exception e ) { Debug.fail("BCU.UpdateSignalWriter.run " + e); }
        	}

        private void writeSignal(UpdateSignal us) throws IOException
        	{
        	// Stats are recorded only after a successful write; an IOException skips them and is
        	// logged by the loop in run().
        	u.writeSignal(us);
        	writeStats(us);
        	}

        private void writeStats(UpdateSignal us)
    		{
            nDeQueued++;
            nTotalDeQueued++;
            msProcessed += us.getLifetime();

            // Only writer 0 logs, at most once per 10 seconds, so the stats come from a single
            // thread.
            if( iThread == 0 && System.currentTimeMillis() - msLastStats >= 10 * 1000 )
                logStats();
    		}
    	}

    /**
     * Holds the last queued sequence number and its time for one address.
     */
    class UpdateSignalDetail
	    {
	    String sIPAddr;
	    int iSerialNum;
	    long msRequestTime;

	    UpdateSignalDetail(String sIPAddr, int iSerialNum, long msRequestTime)
		    {
		    this.sIPAddr = sIPAddr;
		    this.iSerialNum = iSerialNum;
		    this.msRequestTime = msRequestTime;
		    }
	    }
	}
