package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Collects event-queue dispatch statistics and logs them once per configured interval, but only
 * when the queue got deep enough.
 */
public class QStats {
	private static final Logger log = LoggerFactory.getLogger(QStats.class);
	
	private Server s;
	private ServerQ q;
	private StringBuffer sb;
	private long cIntervalSecs; // Interval at which stats gets reported

	// Thresholds for reporting stats and/or warnings
	private int cDepthThreshold; // Log stats if queue depth reaches this value during interval
	private long cLongDispatchMillis; // Warn if dispatch time reaches this value

	private int cDispatches;
	private int cTotalDepth;
	private int cMaxDepth;
	private int cAllTimeMaxDepth;
	private long cTotalDispatchMillis;
	private long cMaxDispatchMillis;

	// Configuration parameters
	private static final int cDefaultIntervalSecs = 0; // disable reporting until enabled
	private static final int cDefaultDepthThreshold = 5;
	private static final long cDefaultLongDispatchMillis = 500;

	public QStats(Server s, ServerQ q) {
		this.s = s;
		this.q = q;
		sb = new StringBuffer();
	}

	public void start() {
		ServerConfig sc = s.getConfig();

		// The interval is in seconds and is converted to milliseconds when posted. A value of 0
		// leaves the timer unscheduled and statistics off.
		cIntervalSecs = sc.getQStatsInterval(cDefaultIntervalSecs);
		cDepthThreshold = sc.getQStatsDepthThreshold(cDefaultDepthThreshold);
		cLongDispatchMillis = sc.getQStatsLongDispatchMillis(cDefaultLongDispatchMillis);

		// Don't start the timer event if interval is disabled
		if (cIntervalSecs != 0)
			s.post(cIntervalSecs * 1000, new TimerEvent());
	}

	/**
	 * Called after each dispatch. The long-dispatch warning is issued even when interval reporting
	 * is disabled.
	 */
	public void postDispatchTime(Q.Event ev, long cDispatchMillis) {
		// Generate warning log if dispatch time reaches our max
		if ((cDispatchMillis >= cLongDispatchMillis) && ev.isLogLongDispatchTime())
			log.warn("Dispatch time for " + ev + ": " + cDispatchMillis + " ms.");

		// If disabled, return before updating statistics
		if (cIntervalSecs <= 0)
			return;

		cDispatches++;
		// Queue depth is sampled once per dispatch, so avgdepth is the mean of these samples.
		cTotalDepth += q.size();
		cMaxDepth = Math.max(cMaxDepth, q.size());
		cAllTimeMaxDepth = Math.max(cAllTimeMaxDepth, cMaxDepth);
		cTotalDispatchMillis += cDispatchMillis;
		cMaxDispatchMillis = Math.max(cMaxDispatchMillis, cDispatchMillis);
	}

	private void logStats() {
		// If max recorded queue depth is below threshold, don't output stats
		if ((cMaxDepth < cDepthThreshold) || (cDispatches == 0))
			return;

		sb.setLength(0);
		sb.append("EventQueue Stats: ");
		sb.append(" #dispatches=" + cDispatches);
		// Integer division: 1250 ms over 3 dispatches reports avgtime=416ms.
		sb.append(" avgtime=" + cTotalDispatchMillis/cDispatches + "ms.");
		sb.append(" maxtime=" + cMaxDispatchMillis + "ms.");
		sb.append(" avgdepth=" + cTotalDepth/cDispatches);
		sb.append(" maxdepth=" + cMaxDepth);
		sb.append(" alltimemaxdepth=" + cAllTimeMaxDepth);
		log.info(sb.toString());
	}

	private void initStats() {
		cDispatches = 0;
		cTotalDepth = 0;
		cMaxDepth = 0;
		cTotalDispatchMillis = 0;
		cMaxDispatchMillis = 0;
	}

	private class TimerEvent extends Q.Event {
		public void log()
		{
		}

		public void dispatch() {
			logStats();
			// Stats are logged before they are reset. cAllTimeMaxDepth is never reset.
			initStats();
			// Reposting itself is what keeps the report periodic.
			s.post(cIntervalSecs * 1000, this);
		}
	}
}
