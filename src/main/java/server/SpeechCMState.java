package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;
import com.syvario.voice.speech.api.ISpeechCallBackResult;
import com.syvario.voice.speech.dto.EnrollmentResult;
import com.syvario.voice.speech.dto.RecResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

////////////////////////////////////////////////////////////////////////////////////
//
//	SpeechCMState:  Base class for CM states that use a speechport
//
////////////////////////////////////////////////////////////////////////////////////

public abstract class SpeechCMState extends CMState implements ISpeechCallBackResult
{
	private static final Logger log = LoggerFactory.getLogger(SpeechCMState.class);
	/**
	 * Only kill() reads this flag. When it is true, kill() calls getSpeechPort().stop(), so a
	 * subclass must hold a speechport whenever it sets the flag.
	 */
	private boolean bInProgress;  // True while in process of doing internal thread work, so don't kill()
	/**
	 * The first busy prompt plays 2000 ms after allocation is requested, then every 5000 ms. With
	 * no speechport arriving, that is at 2 s, 7 s, 12 s and so on.
	 */
	public static final int cInitBusyMillis = 2000;  // Initial delay before busy signal
	public static final int cBusyMillis = 5000;  // Delay between subsequent busy signals
	/**
	 * 3 * 60 * 1000 = 180000 ms, three minutes.
	 */
	public static final int cTimeoutMillis = 3 * 60 * 1000;  // Time before speechport times out
	/**
	 * Length in seconds of the silence prompt that getConfirmSilence() builds.
	 */
	private static final double dConfirmIntervalSecs = 1.5;  // Standard confirmation interval following yes/no questions

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  SpeechCMState(): Constructor
	//
	////////////////////////////////////////////////////////////////////////////////////

	protected SpeechCMState(String sState, CallMan cm)
		{
		super(sState, cm);
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  start(): Start the state
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void start()
		{
		// The hint is sent before the speechport check, so both paths send it. getHint() is called
		// twice, so an override should return the same value each time.
		if (getHint() != null)
			sendHint(getHint());
		if (getSpeechPort() != null)
			{
			// Already have a speechport, so proceed immediately
			getSpeechPort().setCallBackState(this, details());
			// If the audio port check fails, neither invoke() nor the timeout timer runs. On this
			// path invoke() runs directly, without going through startAudio().
			if (p.checkAllocAudioPort(this, true))
				{
				invoke();
				startTimeoutTimer();
				}
			}
		else
			{
			// Allocate a speechport.  When one becomes available, then handleSpeechPortAllocated() will be called.
			cm.allocSpeechPort();
			// Busy signals play only while waiting for a new speechport. The path with an existing
			// speechport never plays busy.
			startBusyTimer();
			}
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  setInProgress(): Set the InProgress flag so that kill() knows to do an asynchronous abort()
	//
	//  In:		bInProgress = boolean value to which the member flag should be set
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void setInProgress(boolean bInProgress)
		{
		this.bInProgress = bInProgress;
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  isInProgress(): Get the InProgress flag
	//
	//  Out:	the InProgress flag
	//
	////////////////////////////////////////////////////////////////////////////////////

	protected boolean isInProgress()
		{
		return bInProgress;
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  startBusyTimer(): Start the timer for the speechport busy signal.  This
	//  repeats until the speechport is allocated or the state is dead.
	//
	////////////////////////////////////////////////////////////////////////////////////

	private void startBusyTimer()
		{
		// Checked once, when the timer would start. An override returning false means no busy
		// event is ever posted.
		if (isPlayBusyEnabled())
			{
			class BusyTimerEvent extends Q.Event
				{
				public void log() {}

				public void dispatch()
					{
			    // The chain ends as soon as the state dies or a speechport appears. Until then it
			    // repeats with no limit.
			    if (!isDead() && getSpeechPort() == null)
			    	// Still waiting for speechport, so play another busy signal
			    	{
			    	SpeechCMState.log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), "Speechport alloc busy signal"));
			    	playBusy();
			    	// Reposts this same instance, so each call to startBusyTimer() drives a single
			    	// chain of busy signals.
			    	getServer().post(cBusyMillis, this);
			    	}
					}


				public String toString()
					{return "SpeechPort busy timer: " + getParty();}
				}
			getServer().post(cInitBusyMillis, new BusyTimerEvent());
			}
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  isPlayBusyEnabled(): Indicates whether the CMState is enabled for the busy signal
	//  while waiting for the speechport.
	//  Out:  True if the busy signal is enabled.
	//
	////////////////////////////////////////////////////////////////////////////////////

	protected boolean isPlayBusyEnabled()
		{
		return true;
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  playBusy(): Play the busy signal while waiting for a speechport.
	//
	////////////////////////////////////////////////////////////////////////////////////

	protected void playBusy()
		// Play busy while waiting for a speechport
		{
		// The busy prompt is played only when ph is null.
		if (ph == null)
			playPromptOnBadge("P.busy");
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleSpeechPortAllocated.
	//  Allocate audio port to go with the speechport that was jsut allocated and
	//  then call handleAudioPortAllocated to let application CMState invoke the speech port.
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleSpeechPortAllocated()
		{
		// If the check fails, the state keeps waiting with no timeout timer started.
		if (p.checkAllocAudioPort(this, true))
			handleAudioPortAllocated(true);
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleAudioPortAllocated().
	//  When an audioport is allocated and invoked, start the audio and let the subclass
	//  immplementation know.
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleAudioPortAllocated(boolean bAccepted)
		{
		// The only call shown here passes true.
		Debug.assertx(bAccepted);  // should always be accepted
		// The timer starts before audio, so time spent starting audio counts toward the 180000 ms.
		startTimeoutTimer(); // Start the timeout timer
		startAudio();  // Start audio and then let application state invoke the speechport
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  startAudio(): Start audio.
	//
	////////////////////////////////////////////////////////////////////////////////////

	protected void startAudio()
		{
		cm.startAudioToSpeechPort(isForceSpeaker());
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  isForceSpeaker(): Indicates whether the app state is forcing the speaker on.
	//  Out: True if the app state is forcing the speaker.
	//
	////////////////////////////////////////////////////////////////////////////////////

	public boolean isForceSpeaker()
		{
		return false;
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  invoke(): Invoke the speechport
	//
	////////////////////////////////////////////////////////////////////////////////////

	protected abstract void invoke();

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  getPromptText(): Given a prompt flowspec, generate the prompt text for the speechport
	//
	//  In: 	a prompt flowspec
	//  Out: 	text to be spoken
	//
	////////////////////////////////////////////////////////////////////////////////////

	protected String getPromptText(Prompt pr)
		{
        PromptWriter pw = new PromptWriter(pr, p);
		return pw.write();
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleAudioStarted(): Called after audio output is started
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleAudioStarted()
		{
		invoke();  // Invoke the speechport and handle events in the subclass
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  Speechport timeout timer
	//
	////////////////////////////////////////////////////////////////////////////////////

	private void startTimeoutTimer()
		{
		// Fires once and is not cancelled here. When it fires, only a dead state or battery test
		// mode stops the cancel.
		if (isSpeechPortTimeoutEnabled())
			{
			// If the speechport hasn't returned, then it is probably down.
			class TimeoutTimerEvent extends Q.Event
				{
				public void log() {}

				public void dispatch()
					{
					if (!isDead() && !getConfig().isBatteryTest())
						{
						SpeechCMState.log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), "Speechport timed out"));
						// With the base handleCancel(), which is empty, a timeout only logs.
						handleCancel();  // Go to the next cm state
						}
					}
				public String toString()
					{return  "SpeechPortTimerEvent: " + getParty();}
				}

			getServer().post(cTimeoutMillis, new TimeoutTimerEvent());
			}
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  isSpeechPortTimeoutEnabled(). Indicates whether the speechport timeout timer is used.
	//  Overridden to customize the behavior.
	//
	////////////////////////////////////////////////////////////////////////////////////

	protected boolean isSpeechPortTimeoutEnabled()
		{
		return true;
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  getCallStatus(): Get the call status
	//
	////////////////////////////////////////////////////////////////////////////////////

	public String getCallStatus()
		{return Text.get("T.Genie");}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  kill(): Abort the speech operation
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void kill()
		{
		// When the flag is false, the speechport is left alone and only the base kill() runs.
		if (bInProgress)
			// If a protocol is in progress, then the speechport has to be stopped first
			getSpeechPort().stop();
		super.kill();
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleChangedIPAddr(). Overridden to handle change of IP address
	//  @param ipAddrOld  int value of the old IP address
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleChangedIPAddr(int ipAddrOld)
		// Override to handle change of IP address
		{
		// If we have a speechport, then it needs to be moved over to the new address
		if (getSpeechPort() != null)
			cm.changeIPAddr();
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleTouchCall(). Overridden to handle phone button pushing
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleTouchCall()
		{
		// Touching the call key cancels, which is handled in the subclass
		handleCancel();
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleTouchDND(). Overridden to handle phone button pushing
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleTouchDND()
		{
		// Touching DND cancels, which is handled in the subclass
		handleCancel();
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleCancel(). Overridden by subclasses to handle this
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleCancel()
		{}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleUrgent(). Overridden to handle getting a call
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleUrgent(Call c)
		{
		// The new state replaces this one at once. handleCancel() is not called.
		setState(new IncomingCMState(cm, c));  // We're doing TTS to the handset, so anything phone related muat take precedence
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleDTMF()
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleDTMF(char chDTMF)
		{
		// Digits other than '1' and '2' are ignored. Both handled digits end in handleCancel()
		// unless a subclass overrides the touch handlers.
		switch (chDTMF)
			{
			case '1' : handleTouchCall(); break;
			case '2' : handleTouchDND(); break;
			}
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleHangUp(). Overridden to handle hangup from a call
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleHangUp()
		{
		// Hangup, timeout, and the call and DND keys all reach handleCancel(), so subclass cleanup
		// for all of them belongs there.
		handleCancel();
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleYes(). Overridden to handle this event
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleYes() 	{}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  handleNo(). Overridden to handle this event
	//
	////////////////////////////////////////////////////////////////////////////////////

	public void handleNo() 	{}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  Prompt & confirmation state stuff
	//
	////////////////////////////////////////////////////////////////////////////////////

	public static Prompt getConfirmSilence()
		{
		// Builds a new prompt on each call, always 1.5 seconds long.
		return new SilencePrompt(dConfirmIntervalSecs);
		}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  getHint(): Gets the hint to be displayed while the prompt is being spoken
	//  @return  hint text
	//
	////////////////////////////////////////////////////////////////////////////////////

	public String getHint()
		{return null;}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  getSRTParms(). Overridden to provide the prompts for instruction, noise check, and main body
	//  @return  SRTParms for the speech recording test
	//
	////////////////////////////////////////////////////////////////////////////////////

	public SRTParms getSRTParms()
		{Debug.fail(); return null;}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  getSRTNextState(). Overridden to indicate what the next state should be after the SRT sequence,
	//  based on the score.
	//
	//  In:		 rr = SRT recognition result
	//  Out:	 CMState that we should be transitioned to
	//
	////////////////////////////////////////////////////////////////////////////////////

	public CMState getSRTNextState(SRTRecResult rr)
		{Debug.fail(); return null;}

	////////////////////////////////////////////////////////////////////////////////////
	//
	//  areHints(): Indicates whether the CM state supports displaying hints while the prompt is spoken
	//  @return  True if we are to show hints.
	//
	////////////////////////////////////////////////////////////////////////////////////

	public boolean areHints()
		{return this.getConfig().areHints();}

	/**
	 * The response is only logged at info level.
	 */
	public void handleInProgressResponse(String sResponse)
		{log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), sResponse));}

	// Empty callback methods for the various app state handlers to overlay as needed

	public void handleSpeechMarker(String sMarker) {}
	public void handleSpeakComplete() {}
	public void handleBargeIn() {}
	public void handleSpeakError() {}
	public void handleStartOfInput() {}
	public void handleRecResult(RecResult r) {}
	public void handleCommitEnrollment() {}
	public void handleEnrollmentResult(EnrollmentResult r) {}
	public void handleEnrollmentResultParseError(){}
	public void handleNoMatch() {}
	public void handleNoSpeech() {}
	public void handleSpeechTooEarly() {}
	public void handleRecognizerError() {}
	public void handleNoSpeechStrikeOut(int iError) {}

	// Recording callbacks

	public void handleRecordComplete(boolean bTimeout) {}
	public void handleRecordCompleteNoInput() {}
	public void handleRecordError(int iCause) {}
	}
