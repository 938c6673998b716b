/*
 * A Message that delivers a recorded voice note from a sender to a recipient at a start time, and
 * optionally again every interval until an end time. It tracks priority and the last time it was
 * sent; getNextDeliveryTime combines these to pick the next delivery and returns 0 when none
 * remain. The recording is named "<from>-<timestamp>.wav" in the voice message directory. It
 * serialises to a binary stream in a fixed field order and to a keyed VS stream that falls back to
 * defaults for missing keys.
 */
package server;

import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FilePrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VReminder extends Message {
	private static final Logger log = LoggerFactory.getLogger(VMIMan.class);
	// priority
	  public static final int mpNormal = 0;
	  public static final int mpUrgent = 1;

	  // status
	  public static final int msScheduled = 1;
	  public static final int msInProgress = 2;

	  private int iPriority;
	  private long iStartTime;
	  private long iEndTime;
	  private long iInterval;
	  private long iLastSentTime;

	  /**
	   * Labels indexed by the priority value: mpNormal 0 maps to "Normal", mpUrgent 1 to "Urgent".
	   */
	  public static final String[] saPriority = { "Normal", "Urgent" };
	  public static final String[] saStatus = { "Scheduled", "InProgress" };
	
	  /**
	   * One-shot reminder: scheduled status with end time, interval and last sent time all zero,
	   * so isRecurring is false and the next delivery is iStartTime.
	   */
	  public VReminder(long iTimeStamp, String sFrom, String sTo, boolean bUrgent, long iStartTime) {
		    this(iTimeStamp, msScheduled, sFrom, sTo, bUrgent, iStartTime, 0, 0, 0);
		  }

	  public VReminder(long iTimeStamp, int iStatus, String sFrom, String sTo, boolean bUrgent,
			  long iStartTime, long iEndTime, long iInterval, long iLastSentTime) {
		    this(iTimeStamp, iStatus, sFrom, sTo, (bUrgent ? mpUrgent : mpNormal), iStartTime,
		      iEndTime, iInterval, iLastSentTime);
		  }

	  public VReminder(long iTimeStamp, int iStatus, String sFrom, String sTo, int iUrgent,
			  long iStartTime, long iEndTime, long iInterval, long iLastSentTime) {
		    super(iTimeStamp, iStatus, sFrom, sTo);
		    this.iPriority = iUrgent;
		    this.iStartTime = iStartTime;
		    this.iEndTime = iEndTime;
		    this.iInterval = iInterval;
		    this.iLastSentTime = iLastSentTime;
		  }

	  public VReminder(VReminder m) {
		    super(m);
		    this.iPriority = m.iPriority;
		    this.iStartTime = m.iStartTime;
		    this.iEndTime = m.iEndTime;
		    this.iInterval = m.iInterval;
		    this.iLastSentTime = m.iLastSentTime;
		  }

	  private VReminder() {
		  }

	  public VReminder copy() {
		    return new VReminder(this);
		  }

	  /**
	   * Compares timestamp, sender, recipient and every reminder-specific field but not status;
	   * sFrom and sTo must be non-null on this object.
	   */
	  public boolean equals(VReminder m) {
		    return (iTimeStamp == m.iTimeStamp && sFrom.equals(m.sFrom) && sTo.equals(m.sTo) &&
		            iPriority == m.iPriority && iStartTime == m.iStartTime && 
		            iEndTime == m.iEndTime && iInterval == m.iInterval && 
		            iLastSentTime == m.iLastSentTime);
		  }

	  public boolean isVMessage() { return false; }
	  public boolean isNew() { return true; }
	  public void setPriority(int iPriority) { this.iPriority = iPriority;  }
	  public int getPriority() { return iPriority; }
	  
	  public void setLastSentTime(long iTime) { iLastSentTime = iTime; }
	  public long getLastSentTime() { return iLastSentTime; }
	  public long getStartTime() { return iStartTime; }
	  public long getEndTime() { return iEndTime; }
	  public long getInterval() { return iInterval; }
	 

	  /**
	   * Same naming scheme as getFileName but built from an entity's name and an explicit
	   * timestamp, e.g. name "abc" and timestamp 42 give "<dir>/abc-42.wav".
	   */
	  public static String getFullFileName(Entity e, long iTimeStamp) {
		    return e.getServer().getSystemInfo().getVMessageDir() + "/" + 
		           getPromptName(e.getName(), iTimeStamp) + ".wav";
		  }

	  public Prompt getFromPrompt(Server s) {
		    // "from: <name>"
		    Prompt pFrom = getFromParty(s).getNamePrompt(1);
		    // Urgent reminders use a prompt list with an extra urgent lead-in; both branches wrap
		    // the sender's name prompt.
		    if (isUrgent()) 
		      return new FatPrompt("P.urgent,P.reminder_urgent,1", pFrom);
		    else
		      return new FatPrompt("P.reminder_from,1", pFrom);
		  }

	  public Party getFromParty(Server s) {
		    return (Party) Entity.getEntity(s, sFrom);
		  }

	  public Prompt getPrompt() { return new FilePrompt(getPromptName()); }

	  public String getPromptName() { return getPromptName(sFrom, iTimeStamp); }

	  public File getFile(Server s) { return new File(getFileName(s)); }

	  public String getFileName(Server s) {
		    return s.getSystemInfo().getVMessageDir() + "/" + getPromptName() + ".wav";
		  }

	  private static String getPromptName(String sFrom, long iTimeStamp) {
		    return sFrom + "-" + iTimeStamp;
		  }

	  public boolean isUrgent() { return iPriority == mpUrgent; }
	  /**
	   * The interval is in seconds: getNextDeliveryTime multiplies it by 1000 before adding it to
	   * millisecond times.
	   */
	  public boolean isRecurring() { return (iInterval > 0); }
	  /**
	   * Returns the next delivery time in milliseconds, or 0 when no slot remains; it only reads
	   * fields and logs, leaving the reminder unchanged.
	   */
	  public long getNextDeliveryTime(){
		  long iTime = iStartTime;
		  if(isRecurring()){
			  if(iLastSentTime != 0){
				  iTime = 0;
				  // Example: start 1000000, interval 60, end 1180000 and last sent 1060000 visit
				  // 1000000 and 1060000, then return 1120000, the first slot strictly after the
				  // last send. With last sent 1180000 no slot is later, so 0 is returned.
				  for(long i = iStartTime; i <= iEndTime; i = i + (iInterval*1000)){
					  if(i > iLastSentTime){
						  iTime = i;
						  break;
					  }
				  }
			  }else{
				  iTime = iStartTime;
			  }
		  }//next non-recurring time will be startTime, as endTime and interval will be zero
		  // Zero here means either the recurring loop found no slot after the last send or a
		  // one-shot reminder has start time 0.
		  if(iTime == 0){
			  log.info("getNextDeliveryTime: No more reminders needed");
		  }else{
			  Date next = new Date(iTime);
			  String nextTime = ", next time: " +  iTime + " (" + next.toString() + ")";
			  String lastTime = "last sent time: " +  iLastSentTime;
			  if(iLastSentTime > 0){
				  Date d2 = new Date(iLastSentTime);
				  lastTime = lastTime + " (" +  d2.toString() + ")";
			  }
			  log.info("getNextDeliveryTime:: " + lastTime + nextTime);
		  }
		  return iTime; 
	  }
	  
	  /**
	   * Field order must match read(DataInputStream): base fields, then the priority int and four
	   * longs.
	   */
	  public void write(ProtocolDataOutputStream s) throws IOException {
		    writeBase(s);
		    s.writeInt(iPriority);
		    s.writeLong(iStartTime);
		    s.writeLong(iEndTime);
		    s.writeLong(iInterval);
		    s.writeLong(iLastSentTime);
		  }

	  public static VReminder read(DataInputStream s) throws IOException {
		    // The private no-arg constructor lets read fill the fields straight from the stream.
		    VReminder m = new VReminder();
		    m.readBase(s);
		    m.iPriority = s.readInt();
		    m.iStartTime = s.readLong();
		    m.iEndTime = s.readLong();
		    m.iInterval = s.readLong();
		    m.iLastSentTime = s.readLong();
		    return m;
		  }

	  public void write(VSDataOutputStream s) {
		    s.write("Time Stamp", iTimeStamp);
		    s.write(saStatus, iStatus);
		    s.write("From", sFrom);
		    s.write("To", sTo);
		    s.write("Priority", saPriority, iPriority);
		    s.write("Start Time", iStartTime);
		    s.write("End Time", iEndTime);
		    s.write("Interval", iInterval);
		    s.write("Last Sent Time", iLastSentTime);
		  }
	  
	  /**
	   * Missing keys fall back to defaults: scheduled status, normal priority, empty sender and
	   * recipient, and zero times, which getNextDeliveryTime reports as no delivery left.
	   */
	  public static VReminder read(VSDataInputStream s, String sUserName) throws DLException {
		    long iTimeStamp = s.read("Time Stamp", 0L);
		    int iStatus = s.read(saStatus, msScheduled);
		    String sFrom = s.read("From", "");
		    String sTo = s.read("To", "");
		    int iPriority = s.read("Priority", saPriority, 0);
		    long iStartTime = s.read("Start Time", 0L);
		    long iEndTime = s.read("End Time", 0L);
		    long iInterval = s.read("Interval", 0);
		    long iLastSentTime = s.read("Last Sent Time", 0L);
		    return new VReminder(iTimeStamp, iStatus, sFrom, sTo, iPriority,
		    		iStartTime, iEndTime, iInterval, iLastSentTime);
		       
		    }
	  /**
	   * Wraps the key-value set in a VS input stream and reads it as a single reminder.
	   */
	  public static VReminder fromKVSet(String sUserName, KVSet kvs) throws DLException {
		    return read(new VSDataInputStream(kvs), sUserName);
		  }

	  public String toString() {
		    return "VReminder: Priority" + iPriority + " iStartTime: " + iStartTime + " iEndTime: " + iEndTime + " iInterval:" + iInterval + " iLastSentTime: " + iLastSentTime + " " + super.toString();
		  }
}
