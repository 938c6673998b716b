/*
 * Runs a voice-driven audio recorder on one AudioRecorder channel. Subclasses supply the file name
 * and the time limit, and they handle save, cancel, urgent calls and link failure. start() opens
 * the channel and, if that works, plays the record-at-beep prompt and enters Record. Record and
 * Play route the call's audio to the recorder port. They hand control to the spoken action menu,
 * RecorderAction, on a touch call, at the end of playback or on a timeout. RecorderAction maps a
 * recognised Save, Replay, ReplayAll or Record to a state. iChannel and bRecord are shared by all
 * inner states, and the leaving handlers close the channel before they delegate to the abstract
 * outer methods.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

public abstract class RecorderCMState
    extends CMState
{
    private static final Logger log =
        LoggerFactory.getLogger(RecorderCMState.class);

    /**
     * Fetched from the server in a field initialiser, which runs before the constructor body.
     */
    private AudioRecorder ar = getServer().getAudioRecorder();
    /**
     * The channel number returned by ar.open in start(), with -1 meaning the open failed; every
     * inner state uses it to record, play, rewind and close.
     */
    private int iChannel;
    /**
     * Whether the most recently built PlayOrRecord was recording (true) or playing (false);
     * Pause.resume, the action prompt and the grammar rule all read it.
     */
    private boolean bRecord;

    /**
     * Passed to ar.rewind by Replay, while ReplayAll passes -1 instead.
     */
    private static final int cReplayMillis = 10000;
    /**
     * Seconds of silence placed before the action prompt.
     */
    private static final double dBargeInSecs = 1.0;

    /**
     * Order matters: createResult maps index 0 to Save, 1 to Replay, 2 to ReplayAll and 3 to
     * Record, so these strings must stay in step with that switch and with the snAction values the
     * recognizer returns.
     */
    private static String[] saActions =
    { "Save", "Replay", "ReplayAll", "Record" };    
    
    private abstract class PlayOrRecord
        extends NoSpeechCMState
    {
        public PlayOrRecord(String sName, CallMan cm,
                            boolean bRecord)
        {
            super(sName, cm);
            // Writes the outer bRecord at construction, so simply building a Record or a Play
            // changes the mode that Pause and RecorderAction see, even before start() runs.
            RecorderCMState.this.bRecord = bRecord;
        } // constructor

        public void start()
        {
            super.start();
            // Audio is routed to the recorder only after the base start(); the subclasses'
            // handleAudioStarted is where the actual record or play begins.
            startAudio();
        } // start
        
        public abstract void handleAudioStarted();
        // handleAudioStarted

        // handleTouchCall

        public void handleTouchCall()
        {
            // Stops the channel before moving to getActionState(), which by default is a new
            // RecorderAction.
            stopAudio();
            setState(getActionState());
        } // handleTouchCall
        
        // handleTouchDND

        public void handleTouchDND()
        {
            stopAudio();
            // Stops the channel and waits in Pause after the pausing prompt; Pause later resumes
            // in the same mode.
            prompt("P.pausing", new Pause(cm));
        } // handleTouchDND

        // handleUrgent

        public void handleUrgent(Call c)
        {
            // The channel is closed here before the subclass's urgent handler runs.
            close();
            RecorderCMState.this.handleUrgent(c);
        } // handleUrgent
        
        // handleLinkFailed
        
        public void handleLinkFailed()
        {
            close();
            RecorderCMState.this.handleLinkFailed();
        } // handleLinkFailed
        
        public CMState getActionState()
        {
            return new RecorderAction(cm);
        } // getActionState

    } // PlayOrRecord

    private class Record
        extends PlayOrRecord
    {
        /**
         * The timer event most recently posted by this Record; dispatch compares against it, so an
         * older timer that fires later does nothing.
         */
        private Q.Event evTimer;
         
        public Record(CallMan cm)
        {
            super("Record", cm, true);
        } // constructor
        
        public void handleAudioStarted()
        {
            // Recording starts on the channel, and then a timer is armed for the time still
            // allowed.
            ar.record(iChannel);
            startRecordTimer();
        } // handleAudioStarted

        private void handleRecordTimeout()
        {
            stopAudio();
            // On a timeout the channel stops, the time-out prompt plays and the action menu takes
            // over.
            prompt("P.recorder_time_out", new RecorderAction(cm));
        } // handleRecordTimeout

        private void startRecordTimer()
        {
            // A negative limit, which is the default from getRecordTimeoutMillis, means no timer
            // is posted at all.
            int cMaxMillis = getRecordTimeoutMillis();
            if (cMaxMillis >= 0)
            {
                // Only the remaining time is waited for. For example, a 60000 ms limit with 45000
                // ms already recorded posts a 15000 ms timer, and a recording already past the
                // limit gives 0.
                int cRemainingMillis =
                    Math.max(0,
                        cMaxMillis - ar.getRecordingLength(iChannel));
 
		final class TimeoutTimer extends Q.Event {

		    @Override
		    public void log() {
		    }
		    
		    @Override
		    public void dispatch() {
			// The timer acts only if the state is still alive and this event is still the current
			// timer, so a stale or abandoned timeout is ignored.
			if (!isDead() && evTimer == this) {
			    log.info("Audio Recorder timed out");
			    handleRecordTimeout();
			}
		    } // dispatch
		    
		    @Override
		    public String toString() {
			return "AudioRecordTimerEvent: " + getParty();
		    } // toString
		    
		} // TimeoutTimer
		
                evTimer = new TimeoutTimer();
                // Queued on the server to be dispatched after cRemainingMillis.
                getServer().post(cRemainingMillis, evTimer);
            }
        } // startRecordTimer
        
    } // Record

    private class Play
        extends PlayOrRecord
        implements AudioRecorder.Listener
    {
        public Play(CallMan cm)
        {
            super("Play", cm, false);
        } // constructor
        
        public void handleAudioStarted()
        {
            // Play passes itself as the AudioRecorder.Listener, and the end of playback is handled
            // in playComplete.
            ar.play(iChannel, this);
        } // handleAudioStarted
        
        public void playComplete()
        {
            log.info("Play.playComplete");
            stopAudio();
            // After playback the channel stops, a beep plays and the action menu follows.
            prompt("P.beep", new RecorderAction(cm));        
        } // playComplete
    
    } // Play
    
    private class Pause
        extends CMState
    {
        public Pause(CallMan cm)
        {
            super("Pause", cm);
        } // constructor

        // handleTouchCall

        public void handleTouchCall()
        {
            resume();
        } // handleTouchCall

        // handleTouchDND

        public void handleTouchDND()
        {
            resume();
        } // handleTouchDND
        
        // handleUrgent
        
        public void handleUrgent(Call c)
        {
            close();
            RecorderCMState.this.handleUrgent(c);
        } // handleUrgent

        // handleLinkFailed
        
        public void handleLinkFailed()
        {
            close();
            RecorderCMState.this.handleLinkFailed();
        } // handleLinkFailed
        
        private void resume()
        {
            // Resumes in whichever mode the last PlayOrRecord set: recording goes back through
            // AnnounceRecord with its beep, and playback restarts Play straight away.
            if (bRecord)
            {
                setState(new AnnounceRecord(cm));
            }
            else
            {
                setState(new Play(cm));
            }
        } // resume
        
    } // Pause

    private class ConfirmSave
        extends YesOrNoCMState
    {
        public ConfirmSave(CallMan cm)
        {
            super("ConfirmSave", cm, "P.confirm_save_recording");
        } // constructor

        // handleYes

        public void handleYes()
        {
            // A confirmed save goes to Save, while a no returns to the action menu.
            setState(new Save(cm));
        } // handleYes

        // handleNo

        public void handleNo()
        {
            setState(new RecorderAction(cm));
        } // handleNo

        // handleCancel

        public void handleCancel()
        {
            close();
            RecorderCMState.this.handleCancel();
        } // handleCancel

        // handleLinkFailed
        
        public void handleLinkFailed()
        {
            close();
            RecorderCMState.this.handleLinkFailed();
        } // handleLinkFailed

        // handleUrgent

        public void handleUrgent(Call c)
        {
            close();
            RecorderCMState.this.handleUrgent(c);
        } // handleUrgent
        
    } // ConfirmSave

    private class Save
        extends CMState
    {
        public Save(CallMan cm)
        {
            super("Save", cm);
        } // constructor
        
        public void start()
        {
            // Closes the channel and then reports the recording length to the subclass's
            // handleSaved.
            close();
            handleSaved(ar.getRecordingLength(iChannel));
        } // start

    } // Save

    private class ReplayAll
        extends CMState
    {
        public ReplayAll(CallMan cm)
        {
            super("ReplayAll", cm);
        } // constructor
        
        public void start()
        {
            // Rewinds with -1 where Replay uses cReplayMillis, and the rewind prompt plays before
            // Play starts.
            ar.rewind(iChannel, -1);
            prompt("P.rewind", new Play(cm));
        } // start

    } // ReplayAll

    private class Replay
        extends CMState
    {
        public Replay(CallMan cm)
        {
            super("Replay", cm);
        } // constructor
        
        public void start()
        {
            // Steps back by cReplayMillis and plays at once, with no prompt.
            ar.rewind(iChannel, cReplayMillis);
            setState(new Play(cm));
        } // start

    } // Replay

    private class AnnounceRecord
        extends PlayPromptCMState
    {
        public AnnounceRecord(CallMan cm)
        {
            // Builds the Record up front, which sets bRecord to true immediately; the recording
            // and beep prompts play before Record starts.
            super("AnnounceRecord", cm,
                  new Record(cm),
                  new CatPrompt("P.recording",
                                "P.beep"));
        } // constructor
        
    } // AnnounceRecord

    private class RecorderAction
        extends DialogCMState
    {
        public RecorderAction(CallMan cm)
        {
            super("RecorderAction", cm);
            // Each RecorderAction gets its own ActionRecognizer bound to itself.
            setRecognizer(new ActionRecognizer(this));
        } // constructor
        
        public Prompt getPrompt()
        {
            // The silence comes first, followed by the record-mode or play-mode action prompt
            // chosen by bRecord.
            return new CatPrompt
                (new SilencePrompt(dBargeInSecs),
                 bRecord ? "P.say_record_action" : "P.say_play_action");
        } // getPrompt

        // handleTouchCall

        public void handleTouchCall()
        {
            // Replay the prompt
            setState(new RecorderAction(cm));
        } // handleTouchCall

        // handleCancel

        public void handleCancel()
        {
            close();
            RecorderCMState.this.handleCancel();
        } // handleCancel

        // handleUrgent

        public void handleUrgent(Call c)
        {
            close();
            RecorderCMState.this.handleUrgent(c);
        } // handleUrgent
        
        // handleLinkFailed
        
        public void handleLinkFailed()
        {
            close();
            RecorderCMState.this.handleLinkFailed();
        } // handleLinkFailed
        
        private class ActionRecognizer
            extends Recognizer
        {
            public ActionRecognizer(RecognizeCMState cs)
            {
                super(cs);
            } // constructor
            
            public String createGrammar()
            {
                // The grammar file is written for this party and user on each recognition setup,
                // using the RecordAction rule while recording and PlayAction otherwise.
                return RecorderActionGrammar.writeJITFile
                    (getParty(), getUser(),
                     bRecord ? "RecordAction" : "PlayAction");
            } // createGrammar

            public String getGrammarName()
            {
                return "recorderaction";
            } // getGrammarName
            
            public DialogResult processResult(int iInterp)
            {
                // The action word is taken from the snAction slot of interpretation iInterp.
                String sAction = getValue(iInterp, "snAction");
                return createResult(iInterp, sAction);
            } // processResult

            public DialogResult createResult(int iInterp, String sAction)
            {
                // The action's position in saActions picks the result; for instance "Replay" is
                // index 1 and gives a ReplayResult.
                int iAction = Util.findStringInArray(sAction, saActions);
                switch (iAction)
                {
                case 0:
                    return new SaveResult(this, iInterp);
                case 1:
                    return new ReplayResult(this, iInterp);
                case 2:
                    return new ReplayAllResult(this, iInterp);                    
                case 3:
                    return new RecordResult(this, iInterp);
                }

                // Any index other than 0 to 3 reaches Debug.fail(), after which null is returned.
                Debug.fail();

                return null;
            } // createResult

        } // ActionRecognizer
        
        private class SaveResult
            extends DialogResult
        {
            public SaveResult(ActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            } // constructor
            
            public CMState getActionState(CallMan cm)
            {
                // Save asks for confirmation first instead of saving directly.
                return new ConfirmSave(cm);
            } // getActionState
            
            public String toString()
            {
                return "Save";
            } // toString
            
        } // SaveResult
        
        private class ReplayResult
            extends DialogResult
        {
            public ReplayResult(ActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            } // constructor
            
            public CMState getActionState(CallMan cm)
            {
                return new Replay(cm);
            } // getActionState
            
            public String toString()
            {
                return "Replay";
            } // toString
            
        } // ReplayResult

        private class ReplayAllResult
            extends DialogResult
        {
            public ReplayAllResult(ActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            } // constructor

            public CMState getActionState(CallMan cm)
            {
                return new ReplayAll(cm);
            } // getActionState
            
            public String toString()
            {
                return "ReplayAll";
            } // toString
            
        } // ReplayAllResult

        private class RecordResult
            extends DialogResult
        {
            public RecordResult(ActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            } // constructor
            
            public CMState getActionState(CallMan cm)
            {
                // Recording again goes through AnnounceRecord, so the recording prompt and beep
                // play before Record resumes.
                return new AnnounceRecord(cm);
            } // getActionState
            
            public String toString()
            {
                return "Record";
            } // toString
            
        } // RecordResult

    } // RecorderAction
    
    public RecorderCMState(CallMan cm)
    {
        super("Recorder", cm);
    } // constructor

    public void start()
    {
        // Opens a channel for the subclass's file, tied to the party's dotted IP address and port;
        // a result of -1 ends the call with the recorder-busy goodbye instead of entering Record.
        iChannel = ar.open(getFileName(), getParty().getDottedIPAddr(),
                           getParty().getPortNo(), false, true);
        if (iChannel == -1)
        {
            promptBye("P.audio_recorder_busy");
        }
        else
        {
            prompt(new CatPrompt("P.record_at_beep",
                                 "P.beep"),
                   new Record(cm));
        }
    } // start

    public void stop()
    {
        // Stopping this state releases the channel.
        close();
    } // stop
    
    // getRecordTimeoutMillis

    protected int getRecordTimeoutMillis()
    {
        // The default -1 turns the record timeout off; a subclass returns a millisecond limit to
        // turn it on.
        return -1;
    } // getRecordTimeoutMillis

    private void startAudio()
    {
        log.info("startAudio");
        // Call audio is sent to the port the recorder assigned to this channel.
        cm.startAudioToRecorder(ar.getPortNo(iChannel));
	// Use a short caller name
	cm.sendCallerName(Text.get("T.Recorder"));
    } // startAudio

    private void stopAudio()
    {
        log.info("stopAudio");
        // Stops recording or playback on the channel without closing it; close() is a separate
        // step.
        ar.stop(iChannel);
    } // stopAudio

    private void close()
    {
        ar.close(iChannel);
    } // close

    public int getRecordingLength()
    {
        return ar.getRecordingLength(iChannel);
    } // getRecordingLength

    // getFileName

    protected abstract String getFileName();
        
    // handleLinkFailed
    
    public abstract void handleLinkFailed();

    // handleSaved

    protected abstract void handleSaved(int iLength);

    // handleUrgent

    public abstract void handleUrgent(Call c);

    // handleCancel

    public abstract void handleCancel();
    
} // class RecorderCMState
