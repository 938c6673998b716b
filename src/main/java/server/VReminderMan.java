/*
 * Keeps one user's voice reminders in memory, mirrors each add, update and delete to the database
 * inside a transaction and to the cluster, and schedules delivery on the server's event queue.
 * postReminder computes the next delivery time and posts a PostBatch event delayed until then.
 * When it fires, it copies the recording, creates a VMessage for the recipient, records the send,
 * and setNextReminder then either reposts the reminder or deletes it. init must set the static
 * Server before start or any instance method runs.
 */
package server;

import java.util.Date;
import java.util.Enumeration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;


public class VReminderMan {
	private static final Logger log = LoggerFactory.getLogger(VReminderMan.class);
	/**
	 * Shared by every instance and set once by init.
	 */
	private static Server s;
  protected DB db;
  protected User u;
  private VReminderSet ms;


  public VReminderMan(User u) {
    this.u = u;
    this.db = u.getServer().getDB();
    this.ms = new VReminderSet();
  }

  public static void init(Server s) {
    VReminderMan.s = s;
  }

  /**
   * Spreads startup over time: each dispatch walks the user enumeration until it finds an ordinary
   * user with reminders, posts that user's reminders and stops, then reposts itself after
   * postInterval while users remain. Users without reminders are skipped within the same dispatch.
   */
  public static void start() {
    final int postInterval = s.getConfig().getReminderPostIntervalMillis(10);
    log.info("Starting VReminderMan, postInterval is " + postInterval);
    final Enumeration<User> e = s.getUserMan().getUserEnum();
    s.post(new Q.Event() {
      public void log() {}
      public void dispatch() {
        while (e.hasMoreElements()) {
          User u = (User) e.nextElement();
          log.trace("PostUser = " + u.getFullName());
          if (u.isOrdinary() && u.getVReminderMan().hasReminders()) {
            u.getVReminderMan().postAll();
            break;
          }
        }
        if (e.hasMoreElements())
          s.post(postInterval, this);
        else  log.info("Done with all users in VReminderMan:start");
      }
    });
  }

  public User getUser() { return u; }

  public void load() {
    // An empty user name skips the database lookup and keeps the current set.
    if (! u.getUserName().equals("")) {
      ms = db.getVRemindersForUser(u.getUserName());
      if(ms.size() > 0){
    	  log.info("Load " + ms.size() + " reminders for " + u.getUserName());
      }
    }
  }

  public void postAll() {
	  for(int i = 0; i < ms.size(); i++){
		  VReminder r = ms.elementAt(i);
		  postReminder(r, false);
	  }
	  if(ms.size() > 0){
		  log.info("Post " + ms.size() + " reminders for " + u.getUserName());
	  }
  }

  public void getFileNames(StringSet ssFileNames) {
    for (int i = 0; i < ms.size(); ++i)
      ssFileNames.addMulti(ms.elementAt(i).getFileName(s));
  }

  /**
   * Delay until the schedule time, clamped at zero: a schedule of 5000 at current time 8000 gives
   * -3000, returned as 0, so overdue reminders fire at once.
   */
  private long getPostDelay(long iScheduleTime) {
	  long iCurrent = System.currentTimeMillis();
	  long delay = iScheduleTime - iCurrent;
	  if( delay <  0){
		  log.debug("getDelay() Delivery time is already past.. " + delay);
		  delay = 0;
	  }
	  log.info("Voice Reminder delay: " + delay + "ms, schedule time: " + iScheduleTime + ", current time: " + iCurrent);
	  return delay;
  }
  
  @SuppressWarnings("static-access")
public void postReminder(final VReminder r, boolean bNew) {
	// bNew adds and persists the reminder first; the repost from setNextReminder passes false so
	// the reminder is not stored twice.
	if(bNew){
		addReminder(r);
	}
	long iDeliveryTime = r.getNextDeliveryTime();
	// Zero means no delivery remains, so nothing is posted.
	if(iDeliveryTime > 0){
		
	  class PostBatch extends Q.Event {
		private final  VReminder r;
		private final long iDeliveryTime;
		
    public PostBatch(VReminder r, long iDeliveryTime) {
      this.r = r;
      this.iDeliveryTime = iDeliveryTime;
    }

    public void log() {}

    public void dispatch() {
      long iRecordTimeStamp = r.getTimeStamp();
      User uFrom = r.getFromUser(s);
      User uTo = r.getToUser(s);
      // The reminder may have been deleted while the event waited; a missing entry ends the
      // dispatch without sending.
      if(! isReminderActive(r)){
    	  log.info("Reminder has been deleted.");
    	  return;
      }
      // The recording is stored under the reminder's timestamp; each delivery gets its own copy
      // named by the delivery time, which is also the new VMessage's timestamp.
      String sRecFileName = VMessage.getFullFileName(uFrom, iRecordTimeStamp);
      String sFileName = VMessage.getFullFileName(uFrom, iDeliveryTime);
      boolean bCopy = Util.fileCopy(sFileName, sRecFileName);
      if(bCopy){
    	  log.info("Sending voice reminder message " + sFileName + " from " + uFrom.getUserName() + " to " + uTo.getUserName());
    	  VMessage m = new VMessage(iDeliveryTime, 1, r.getFrom(), uTo.getUserName(), r.getPriority(), 1);
    	  // The last sent time must be updated before setNextReminder, because getNextDeliveryTime
    	  // picks the first slot after it; otherwise the same time would be posted again.
    	  updateReminder(r, iDeliveryTime);
    	  // Posting is skipped when the recipient already has a message with this timestamp.
    	  if(uTo.getVMessageMan().findMessage(iDeliveryTime) == null){
    		  uTo.getVMessageMan().post(m);
    	  }else{
    		  log.info("Duplicate VMessage entry present with Timestamp " + iDeliveryTime);
    	  }
    	  setNextReminder(r, iDeliveryTime);
      }else{
    	  log.info("Unable to schedule reminder due to copy failure. Target filename: " + sFileName + ", Source filename:" + sRecFileName);
    	  //don't update reminder as a result
      }
     }
    }
	s.post(getPostDelay(iDeliveryTime), new PostBatch(r, iDeliveryTime));
 }
}

  /**
   * Reposts a recurring reminder that still has a later slot; a one-shot reminder, or a recurring
   * one past its end time, is deleted.
   */
  private void setNextReminder(VReminder r, long iDeliveryTime){// called from reminder postBatch:dispatch
	  boolean bDelete = true;
	  if(r.isRecurring()){
		  long iNextReminder = r.getNextDeliveryTime();
		  if(iNextReminder > 0){
			  bDelete = false;
		   	  postReminder(r, false);// false will not explicitly add it - just post the message
		   	  Date d = new Date(iNextReminder);
		   	  log.info("Scheduling next reminder at " + d.toString());
		  }
	  }
	  if(bDelete){
		  deleteReminder(r);
	  }
  }
  
  public boolean isReminderActive(VReminder m){
	  boolean bActive = false;
	  if(findReminder(m) != null){
		  bActive = true;
	  }
	 return bActive; 
  }
  
  public void deleteReminder(VReminder m) {
    log.debug("VReminderMan::deleteReminder " + m.getTimeStamp() + ", from " + m.getFrom() + ", to " + m.getTo());
    // Order for every change: notify the cluster first, change memory, write the database inside a
    // transaction, then announce the change to the cluster.
    notifyPreUpdate();
    ms.remove(m);
    db.pushTrans();
    db.removeVReminder(m);
    db.popTrans();
    
    s.getClusterMan().notifyRemoveVReminder(u, m);
  }

  public void handleDelete(VReminder m) {
	    deleteReminder(m);
	  }

  public VReminderSet getReminders() { return ms; }

  public boolean hasReminders(){
	  if(ms.size() > 0){
		  return true;
	  }
	  return false;
  }
  /**
   * A null party returns reminders whose sender still resolves to a party; otherwise it returns
   * only reminders whose sender name equals the party's name.
   */
  public VReminderSet getReminders(Party pFrom) {
    VReminderSet msOut = new VReminderSet();
    for (int i = 0; i < ms.size(); ++i) {
      VReminder m = ms.elementAt(i);
      if ((pFrom == null || m.getFrom().equals(pFrom.getName())) &&
           (pFrom != null || m.getFromParty(s) != null))
        msOut.add(m);
    }
    return msOut;
  }

  /**
   * Replaces the set and adds each entry through addReminder, so each one is also written to the
   * database and announced to the cluster.
   */
  public void loadReminders(VReminderSet msNew) {
	  ms = new VReminderSet();
    for (int i = 0; i < msNew.size(); ++i)
      addReminder(msNew.elementAt(i));
  }

  protected void notifyPreUpdate() {
    s.getClusterMan().notifyPreUpdate(u.getName());
  }
  public void addReminder(VReminder m) {
    notifyPreUpdate();
    ms.add(m);
    db.pushTrans();
    db.addVReminder(m);
    db.popTrans();
    s.getClusterMan().notifyAddVReminder(u, m);
  }

  /**
   * Matches on timestamp and recipient, with the recipient compared ignoring case.
   */
  public VReminder findReminder(VReminder m) {
    return findReminder(m.getTimeStamp(), m.getTo());
  }

  public VReminder findReminder(long iTimeStamp, String uTo) {
	  VReminder m = ms.find(iTimeStamp, uTo);
    return m;
  }
  
  public void updateReminder(VReminder m, long iLastSentTime) {
	  	notifyPreUpdate();
	    m.setLastSentTime(iLastSentTime);
	    db.pushTrans();
	    db.updateVReminder(m);
	    db.popTrans();
	    s.getClusterMan().notifyUpdateVReminder(u, m);
	  }

  public static void sweep(Server s, long iNewest) {
	  log.debug("sweep() (for db) called with time:" + iNewest);
    s.getDB().removeVReminders(iNewest);
  }

  /**
   * Walks backward so that removing an entry leaves the unvisited indices unchanged. Older
   * reminders are dropped from memory only; kept ones add their recording file names to ssFiles.
   */
  public void sweep(long iNewest, StringSet ssFiles) {
	  log.debug("sweep() (for files) called with time:" + iNewest);
	    int i = ms.size();
	    while (i-- > 0) {
	      VReminder m = ms.elementAt(i);
	      if (ms.elementAt(i).getTimeStamp() < iNewest)
	        ms.remove(m);
	      else
	        ssFiles.addMulti(m.getPromptName() + ".wav");
	    }
	  }

}
