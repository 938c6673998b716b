package server;

/**
 * A thread that manages timers.
 */
public class TimerQ extends Thread
{
  
  /** # of ms. per clock tick. */
  static final long cMillisPerClockTick = 250;
  
  private Q		q;
  /**
   * Sorted by ascending iExpire. Timers with equal expiry stay in insertion order.
   */
  private Timer	tChain;	// List of timers, ordered by iExpire.
  /**
   * Tick-based time that starts at 0 and advances only in clockTick. Timers therefore fire on 250
   * ms boundaries.
   */
  private long 	iTime;

  private static class Timer
  {
    long		iExpire;
    Q.Event	ev;
    Timer		tNext;
	
    public Timer(long iExpire, Q.Event ev)
    { this.iExpire = iExpire; this.ev = ev; }
  }
  
  /**
   * Constructs the clock tick thread.
   */
  public TimerQ(Q q)
  { super("TimerQ"); this.q = q; }
  
  /**
   * Adds a timer.
   */
  public synchronized void addTimer(long cMillis, Q.Event ev)
  {
    long iExpire = iTime + cMillis;
    Timer tNew = new Timer(iExpire, ev);

    // Find where to insert the timer.
    if (tChain == null || iExpire < tChain.iExpire)
    { tNew.tNext = tChain; tChain = tNew; }
    else
    {
      Timer t;
      // Using >= places a new timer after existing ones with the same expiry, so they fire first
      // in, first out.
      for (t = tChain; t.tNext != null && iExpire >= t.tNext.iExpire; t = t.tNext)
	;
    
      tNew.tNext = t.tNext;
      t.tNext = tNew;
    }
  }
  
  /**
   * Removes a timer.
   */
  public synchronized void removeTimer(Q.Event ev)
  {
    // An empty chain or an absent event is ignored, and only the first match is removed.
    if (tChain == null)
      return;
    if (tChain.ev != ev)
    {
      for (Timer t = tChain; t.tNext != null; t = t.tNext)
      {
	if (t.tNext.ev == ev)
	{ t.tNext = t.tNext.tNext; break; }
      }
    }
    else
    { tChain = tChain.tNext; }
  }
  
  /**
   * Runs the timer thread.
   */
  public void run()
  {
    try
    {
      while (true)
      {
	// Sleeping outside the lock keeps addTimer from blocking. An interrupt ends the thread.
	sleep(cMillisPerClockTick);
	clockTick();
      }
    }
    catch (InterruptedException e)
    { }
  }

  /**
   * Ticks the clock and fires expired timers.
   */
  private synchronized void clockTick()
  {
    iTime += cMillisPerClockTick;
    // Every expired timer is posted in expiry order within one tick.
    while (tChain != null && iTime >= tChain.iExpire)
    {
      q.post(tChain.ev);
      tChain = tChain.tNext;
    }
  }
  
};
