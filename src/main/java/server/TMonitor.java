/*
 * Watchdog thread that checks, once a second, the deadlines set for registered threads. Each
 * thread has an entry in a doubly linked list, and freed entries are reused from a singly linked
 * free list. startTimer sets an expiry deadline and optionally an earlier threshold. Past the
 * threshold, the thread's stack and the current queue event are logged; past the expiry,
 * Debug.fail is called. Timers work only after register, since every other call looks the thread
 * up and fails if it is absent.
 */
package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TMonitor extends Thread {
	Logger log = LoggerFactory.getLogger(TMonitor.class);
	private static final long cCheckIntervalMillis = 1*1000;
	/**
	 * Long.MAX_VALUE as a deadline means never, since the current time cannot exceed it.
	 */
	private static final long cMaxMillis = Long.MAX_VALUE;

	private TEntry teFree;
	private TEntry teAlloc;
	private Server s;

	public TMonitor(Server s) {
		super("ThreadMonitor");
		this.s = s;
	}

	public void register(Thread t) {
		TEntry te = allocEntry();
		te.t = t;
		te.iExpire = cMaxMillis;
		te.iMonitorThreshold = cMaxMillis;
	}

	public void unregister(Thread t) {
		freeEntry(t);
	}

	/**
	 * This form resets the threshold to never, so only the expiry is watched.
	 */
	public void startTimer(Thread t, long cTimeoutMillis) {
		findEntry(t).iExpire = System.currentTimeMillis() + cTimeoutMillis;
		findEntry(t).iMonitorThreshold = cMaxMillis;
	}
	
	public void startTimer(Thread t, long cTimeoutMillis, long cThresholdMillis) {
		findEntry(t).iExpire = System.currentTimeMillis() + cTimeoutMillis;
		findEntry(t).iMonitorThreshold = System.currentTimeMillis() + cThresholdMillis;
	}

	public void stopTimer(Thread t) {
		findEntry(t).iExpire = cMaxMillis;
		findEntry(t).iMonitorThreshold = cMaxMillis;
	}

	/**
	 * Checking runs only at debug level 2; at any other level the thread ends at once.
	 */
	public void run() {
		if (Debug.getDebugLevel() == 2) {
			try {
				while (true) {
					sleep(cCheckIntervalMillis);
					check();
				}
			} catch (InterruptedException e) {
				Debug.fail(e);
			}
		}
	}

	private void check() {
		long iTime = System.currentTimeMillis();
		for (TEntry te = teAlloc; te != null; te = te.teNext) {
			// Logged again on every check while past the threshold, not just once; skipped while
			// the server exits or a heartbeat test runs.
			if (iTime > te.iMonitorThreshold && !s.isExiting() && !s.getConfig().isHeartbeatTest()) {
				StringBuilder sb = new StringBuilder();
				sb.append("Monitored Thread=");
				sb.append(te.t.getName());
				sb.append(" in state=");
				sb.append(te.t.getState());
				sb.append(" processing event=");
				sb.append(s.getQ().getCurrentEvent());
				for (StackTraceElement se : te.t.getStackTrace()) {
					sb.append("\n");
					sb.append("\t");
					sb.append(se.toString());
				}
				log.info(sb.toString());
			}
			if (iTime > te.iExpire && !s.getConfig().isHeartbeatTest()) {
				s.getQ().getCurrentEvent().log();
				Debug.fail("Thread " + te.t.getName() + " timed out! Current event is: " + s.getQ().getCurrentEvent()
						+ "\n");
			}
		}
	}

	/**
	 * Takes an entry from the free list when one is available and pushes it onto the head of the
	 * allocated list.
	 */
	private TEntry allocEntry() {
		TEntry te;
		if (teFree == null) {
			te = new TEntry();
		} else {
			te = teFree;
			teFree = teFree.teNext;
		}
		te.teNext = teAlloc;
		te.tePrev = null;
		if (teAlloc != null) {
			teAlloc.tePrev = te;
		}
		teAlloc = te;
		return te;
	}

	private void freeEntry(Thread t) {
		TEntry te = findEntry(t);
		if (te.teNext != null) {
			te.teNext.tePrev = te.tePrev;
		}
		if (te.tePrev != null) {
			te.tePrev.teNext = te.teNext;
		} else {
			// Entry was the head of the allocated list.
			teAlloc = te.teNext;
		}
		te.teNext = teFree;
		teFree = te;
	}

	/**
	 * Calls Debug.fail when the thread was never registered, then returns null.
	 */
	private TEntry findEntry(Thread t) {
		for (TEntry te = teAlloc; te != null; te = te.teNext) {
			if (te.t == t) {
				return te;
			}
		}
		Debug.fail("Could not find thread entry for thread " + t);
		return null;
	}

	private class TEntry {
		public Thread t;
		public long iExpire;
		public long iMonitorThreshold;
		public TEntry teNext;
		public TEntry tePrev;
	}
}
