package server;

import java.io.File;
import java.util.Calendar;
import java.util.Hashtable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

////////////////////////////////////////////////////////////////////////////////
//
//  Sweeper - Fire off user sweeps - voice messages, temp users, etc.
//
public class Sweeper
{
	private static final Logger log = LoggerFactory.getLogger(Sweeper.class);

	private static final long iMillisPerDay = 86400000L;

	private Server s;
	private ServerConfig sc;
	private Q.Event ev;
	private long iZoneOffsetMillis;
	private long iStartTime;
	private boolean bBlocking;

	public Sweeper(Server s)
	{
		this.s = s;
		this.sc = s.getConfig();
		this.iZoneOffsetMillis = getTimeZoneOffset();
	}

	private static long getTimeZoneOffset()
	{
		Calendar c = Calendar.getInstance();
		// Read once, at construction; getLocalTime uses this offset for the life of the object.
		return c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
	}
	
	public void start()
	{
		// Start up when beginning of day (as defined by system info, or default Server config file).
		long cWait = s.getSystemInfo().iTimeToSweep - getLocalTime();
		// For example, a 02:00 sweep time at 03:00 local gives -1h, plus 24h, which is a 23h wait.
		if (cWait < 0)
			cWait += iMillisPerDay;
		
		ev = new Q.Event()
		{
			public void log()
			{
				Sweeper.log.info("Sweep check");
			}

			public void dispatch()
			{
				// Only the currently registered event reposts and sweeps. An event replaced by a
				// later start() call stops here.
				if (this == ev)
				{
					// A sweep interval of 0 means once a day.
					s.post(sc.getSweepInterval() == 0L ? iMillisPerDay : sc.getSweepInterval(), this);
					sweep();
				}
			}

			public boolean isSweepEvent()
			{
				return true;
			}

			public String toString()
			{
				return "Sweep check";
			}
		};

		// A nonzero interval ignores the time-of-day setting for the first run as well.
		s.post(sc.getSweepInterval() == 0L ? cWait : sc.getSweepInterval(), ev);
	}

	// iStartTime is initialized to the time the sweep began.
	public void sweep()
	{
		sweep(false);
	}

	public void sweep(boolean bBlocking)
	{
		this.bBlocking = bBlocking;
		iStartTime = System.currentTimeMillis();

		// A whole lot of updating to the database may occur during the sweep.
		s.getDB().pushTrans();

		// For deleting aged messages.  First-level prune.
		long iNewestMessage = getToday() - getMessageAgingPeriod();

		s.getClusterMan().notifySweep();

		// Delete messages aged to a particular number of days previous.
		log("Sweeping voice messages and text messages in database...");
		VMessageMan.sweep(s, iNewestMessage);
		TMessageMan.sweep(s, iNewestMessage);
		VReminderMan.sweep(s, iNewestMessage);
		s.getNotesMan().sweep(iNewestMessage);
		
		// Close out current transaction.
		s.getDB().popTrans();

		// Time-consuming.  Decouple into a separately queued event.
		Q.Event evSweep = new Sweeper.SweepUsersEvent(iNewestMessage);
		// Blocking runs the user sweep inline; otherwise it is queued behind other events.
		if (bBlocking)
			evSweep.dispatch();
		else
			s.post(evSweep);
	}

	private long getMessageAgingPeriod()
	{
		long cAgingMillis = sc.getMessageAgingPeriod();
		// -1 means use the system's number of days to keep messages.
		if (cAgingMillis == -1L)
			return s.getSystemInfo().cDaysToKeepMessages * iMillisPerDay;
		return cAgingMillis;
	}

	private class SweepUsersEvent extends Q.Event
	{
		public static final long msMaxDispatchTime = 1000;
		private long iNewestMessage;
		private StringSet ssNames, ssMessageFiles, ssExpired;
		private int iName, cUsers;

		public SweepUsersEvent(long iNewestMessage)
		{
			this.iNewestMessage = iNewestMessage;

			// Getting ready to do some sweeping -- keep track of the usernames to sweep,
			// and of the voice message file names we will keep.
			ssNames = s.getUserMan().getUserNames();
			ssMessageFiles = new StringSet();
			ssExpired = new StringSet();
		}

		public void dispatch()
		{
			log.info(cUsers == 0 ? "Sweeping users..." : "Still sweeping users...");
			long iNow = System.currentTimeMillis();
			s.getDB().pushTrans();

			while (iName < ssNames.size())
			{
				User u = s.getUserMan().getUser(ssNames.elementAt(iName++));
				if (u != null && u.isOrdinary())
				{
					// This is where the actual sweeping of individual users takes place.
					u.sweep(iNewestMessage, ssExpired, ssMessageFiles);
				}

				// If (this method call takes longer than a designated interval of time)
				if (!bBlocking && System.currentTimeMillis() > iNow + msMaxDispatchTime && iName < ssNames.size())
				{
					// ... then yield the Processor.
					s.post(this);
					break;
				}
			}

			// Runs inside the transaction, so temporary-user removals are committed by the
			// popTrans below.
			if (iName == ssNames.size())
				done();
			s.getDB().popTrans();
		}

		// All done with user sweep and reporting.
		private void done()
		{
			// Only the master removes expired temporary users. Grammar updates are deferred around
			// the loop so they are applied once rather than per user.
			if (s.getClusterMan().isMasterMode())
			{
				s.getGrammarMan().pushDeferGrammarUpdates();
				for (int i=0; i < ssExpired.size(); ++i)
				{
					log.info("Removing temporary user " + ssExpired.elementAt(i));
					s.getUserMan().removeUser(ssExpired.elementAt(i));
				}
				s.getGrammarMan().popDeferGrammarUpdates();
				log.info("Swept " + ssNames.size() + " users.  Removed " + ssExpired.size() + " temporary users.");
			}

			// Laborious.  Use a separate thread to delete the voice message files.
			new MessageFileDeleter(ssMessageFiles).start();
		}
	}

	private static long getToday()
	{
		long iNow = System.currentTimeMillis();
		iNow -= iNow % iMillisPerDay;
		return iNow;
	}

	// Returns local time of day in milliseconds.
	private long getLocalTime()
	{
		return (System.currentTimeMillis() + iZoneOffsetMillis) % iMillisPerDay;
	}

	private void log(String s)
	{
		log.info(s);
	}

	////////////////////////////////////////////////////////////////////////
	//
	//  MessageFileDeleter - Separate thread that deletes voice message
	//     files not referenced by any swept user.
	//
	private class MessageFileDeleter extends Thread
	{
		/**
		 * Any file in the message directory that predates the sweep and is not listed here is deleted, so an incomplete
		 * list removes files still in use.
		 */
		private StringSet ssFiles;  // The message files NOT to delete.
		private Hashtable ht;

		public MessageFileDeleter(StringSet ssFiles)
		{
			super("FileDeleter");
			this.ssFiles = ssFiles;
			this.ht = new Hashtable();
		}
	
		public void run()
		{
			log("Sweeping obsolete message files...");

			// Load hash table for quick access.
			loadHash();

			String sDir = s.getSystemInfo().getVMessageDir();
			String[] saAll = new File(sDir).list();
			int cDeleted = 0;
			for (int i=0, c=saAll.length; i < c; ++i)
			{
				// If this file is suspected to be unused...
				if (ht.get(saAll[i]) == null && new File(sDir, saAll[i]).lastModified() < iStartTime)
				{
					// ... then delete it.
					File f = new File(sDir, saAll[i]);
					f.delete();
					++cDeleted;

					// Yield processor every file delete.
					Thread.yield();
				}
			}
			long iStopTime = System.currentTimeMillis();
			log("Swept " + cDeleted + " obsolete voice message files.  " +
				"Total sweep elapsed time: " + (iStopTime - iStartTime) + " ms.");
		}

		private void loadHash()
		{
			for (int i=0, c=ssFiles.size(); i < c; ++i)
				ht.put(ssFiles.elementAt(i), "");
		}
	}
}
