package server;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerQ extends Q
   {
   private static final Logger log = LoggerFactory.getLogger(ServerQ.class);
    private Server s;            // Server to which this queue belongs.
   private TMonitor tm;
   private QStats qs;
   private boolean bLogAllEvents;
   private boolean bMonitorLongDispatch;
   private int cMonitorLongDispatchThreshold;
   public  static final int cLongDispatchMillis = 500; // 0.5 seconds

   public ServerQ(Server s)  {
      super("ServerQ");

      this.s = s;
      qs = new QStats(s, this);
      // These settings are read once, when the queue is built, so later changes in the config do
      // not affect a running queue.
      bLogAllEvents = s.getConfig().isLogAllEvents();
      bMonitorLongDispatch = s.getConfig().isMonitorLongDispatch();
      cMonitorLongDispatchThreshold = s.getConfig().getMonitorLongDispatchThreshold();
      }

   public Server getServer() {
     return s;
   }

   // Q thread method
   public void run() {
      long iStart, iEnd;

      // Done on the queue thread, and before the loop, because startTimer needs tm to be set.
      registerWithTMonitor();
      qs.start();

      for (;;)  {
         // Checked once per loop turn; a thread that is blocked in dequeue() leaves only through
         // InterruptedException.
         if (bInterrupted) break;

         try {
            ev = dequeue();     // This method sleeps until an Event occurs.

            if (bLogAllEvents) {   // If user requests that all events be logged.
               log.info(ev.toString());
            }

            ev.log();            // Let the event log itself.

            startTimer(ev);         // Start the timer.
            // Only the dispatch() call is timed, not the logging before it.
            iStart = System.currentTimeMillis();
            ev.dispatch();       // Run the dispatch method of the event in this thread.
            iEnd   = System.currentTimeMillis();

            qs.postDispatchTime(ev, iEnd-iStart);

            stopTimer();         // Stop the timer
         }
         catch (InterruptedException e) {
            break;            // Server Queue has been interrupted; return.
         }
         catch (Exception e) {
            Debug.fail("Exception during Q dispatch of event: "+ev+"\n", e);
         }
         catch (Error e) {
            Debug.fail("Error during Q dispatch of event: "+ev+"\n"+Debug.getStackTrace(e)+"\n", e);
         }
      }
   }

   private void registerWithTMonitor() {
      tm = s.getTMonitor();
      tm.register(this);
   }

   private void startTimer(Event ev)  {
      if (bMonitorLongDispatch) {
         tm.startTimer(this, ev.getTimeoutMillis(), cMonitorLongDispatchThreshold);
      }
      else {
         tm.startTimer(this, ev.getTimeoutMillis());
      }
   }

   public void stopTimer()   { tm.stopTimer(this); }
}
