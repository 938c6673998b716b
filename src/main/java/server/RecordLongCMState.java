package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Base state for one long recording. It starts recording into the temp area, and a posted Timer
 * caps its length. The call button or the timer stops it, and either one moves on to
 * getNextState().
 */
public abstract class RecordLongCMState extends SpeechCMState
{
  private static final Logger log = LoggerFactory.getLogger(RecordLongCMState.class);

  /**
   * Null when built with the shorter constructors. Such subclasses must override getNextState().
   */
  protected CMState csNext;			// next state to go to when done
  protected String sFileName;  //name of file to record into
  protected long cTimeoutMillis; //maximum recording length
  protected boolean bStoppedRecording;

  public RecordLongCMState(String sState, CallMan cm)
    { this(sState, cm, null, null); }

  public RecordLongCMState(String sState, CallMan cm, String sFileName)
    { this(sState, cm, sFileName, null); }

  public RecordLongCMState(String sState, CallMan cm, String sFileName, CMState csNext)
  {
    super(sState, cm);
    this.csNext = csNext;
    this.sFileName = sFileName;
    // cMaxMessageLength is in seconds and is converted to milliseconds for the timer, so 90 gives
    // 90000.
    cTimeoutMillis = getSystemInfo().cMaxMessageLength*1000;
   }                            //constructor


  public void invoke()
  {
    setInProgress(true);
    getSpeechPort().startRecordingLong(getURI());
    // Posted after recording starts. It fires whether or not the recording has already ended, so
    // Timer.dispatch must check isDead().
    getServer().post(cTimeoutMillis,new Timer()); //post a timer event so we can trigger the timeout.
  } //invoke


  private String getURI()
   {
     // Turned into forward slashes so File.getName() splits on the path separator even on systems
     // where a backslash is not one.
     String sR = Util.replaceString(getFileName(),"\\","/"); //Swap backslashes with slashes
     File f = new File(sR);
     return "<file://temp/"+f.getName()+">";
   }


  protected String getFileName()
    { return sFileName; }

  public void handleTouchCall() //if the user touches the call button, stop the recording and carry on
   {
      stopRecording();
      // Stop is issued first so the port is idle before the state changes.
      handleRecordComplete(false);
   }

  public void handleTouchDND() //if the user touches the DND button, cancel
    { handleCancel(); }


  /**
   * Stop a recording.
   */
  protected void stopRecording()
    { getSpeechPort().stop(); }

  /**
   * bTimeout is not used here. A timeout and a user stop lead to the same next state.
   */
  public void handleRecordComplete(boolean bTimeout)  //We hit max for the recording speech recognition will send us this event when it's done
  {
     setState(getNextState());
  } //handleRecordComplete


  public void handleInProgressResponse(String sResponse) //just log the response
    { log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), sResponse)); }


  protected CMState getNextState() { return csNext; }

  private class Timer extends Q.Event
  {
      public void log()
       {}

      public void dispatch()
       {
         // The timer can outlive this state. Without this check it would stop a recording, or
         // change the state, after the call has moved on.
         if (RecordLongCMState.this.isDead())
            return;

         RecordLongCMState.log.info("Recording timed out");
         stopRecording();
         handleRecordComplete(false);
       }

      public String toString()
       { return "RecordLong Timer Event: " + getParty(); }
    } //class Timer
} //class RecordLongCMState
