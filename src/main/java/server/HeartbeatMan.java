package server;

/**
 * Generic heartbeat message generator and failure detector.
 */
public class HeartbeatMan
{
   private Heart h;
   private Monitor m;
   private TimerQ tq;
   private FailureEvent fe;

   public interface Heart
   {
      public void handleHeartbeat();
   }

   public interface Monitor
   {
      public void handleHeartFailure();
   }

   private class FailureEvent extends Q.Event
   {
      public FailureEvent()
      {
      }

      public void log()
      {
      }

      public void dispatch()
      {
         // Cleared before the callback so a later resetMonitor does not try to remove a timer that
         // has already fired.
         fe = null;
         m.handleHeartFailure();
      }
   }

   public static final long msHeartRate = 10000;
   /**
    * A failure is reported after 30000 ms without a reset, which is three beats of 10000 ms.
    */
   public static final long msTimeout = msHeartRate * 3;

   public HeartbeatMan(Heart h, Q q)
   {
      this(h, null, q);
   }

   public HeartbeatMan(Monitor m, Q q)
   {
      this(null, m, q);
   }

   /**
    * Constructor, specifies handler to call back on the heartbeat or on loss of heartbeat.
    */
   public HeartbeatMan(Heart h, Monitor m, Q q)
   {
      this.h = h;
      this.m = m;
      tq = new TimerQ(q);
   }

   /**
    * Sends out heartbeats at the configured rate.
    */
   public void startHeartbeat()
   {
      // Requires a Heart. With the Monitor-only constructor h is null and the first beat fails.
      class HeartbeatEvent extends Q.Event
      {
         public HeartbeatEvent()
         {
         }
         
         public void log()
         {
         }

         public void dispatch()
         {
            h.handleHeartbeat();
            // The same event re-arms itself after each beat, so beats repeat every 10000 ms.
            tq.addTimer(msHeartRate, this);
         }
      }

      tq.start();
      tq.addTimer(msHeartRate, new HeartbeatEvent());
   }

   /**
    * Expects heartbeats and makes a call-back if they don't come at the required rate.
    */
   public void startMonitor()
   {
      tq.start();
      postFailureEvent();
   }

   public void resetMonitor()
   {
      // Time not expired yet - reset monitor.
      if (fe != null) tq.removeTimer(fe);
      // The pending timer is removed first so only one failure timer is outstanding.
      postFailureEvent();
   }

   private void postFailureEvent()
   {
      tq.addTimer(msTimeout, (fe = new FailureEvent()));
   }
}
