/*
 * Plays a recorded audio file to the caller through one audio-recorder channel, with the caller
 * controlling playback by touch. The channel is opened in start and held in iChannel, which every
 * substate shares. Play streams the audio, Pause waits, PlayerAction runs a spoken
 * Done/Replay/ReplayAll menu, and Done closes the channel before handing back to the subclass.
 * Every exit path, whether by completion, cancel, urgent call or link failure, closes the channel
 * before it calls the subclass handler.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

////////////////////////////////////////////////////////////////////////////////
//
//  PLAYER STATES
//
////////////////////////////////////////////////////////////////////////////////

public abstract class PlayerCMState extends CMState
{

	// Instance variables

    private static final Logger log = LoggerFactory.getLogger(PlayerCMState.class);
	/**
	 * Recorder shared by all substates; each call on it is keyed by iChannel.
	 */
	private AudioRecorder ar;
	/**
	 * Set by start; -1 means no channel could be opened.
	 */
	private int iChannel;
	
	// Constants

	private static final int				// In milliseconds
		cReplayMillis = 10000;
	/**
	 * Length of the silence placed ahead of the action prompt, one second.
	 */
	private static final double
		dBargeInSecs = 1.0;

	// Actions

	private static String[] saActions =
	{
		"Done",
		"Replay",
		"ReplayAll"
	};

	// Public interface

	public PlayerCMState
	(
        CallMan cm
	)
	{
		super("Player", cm);
        ar = getServer().getAudioRecorder();
	}

	public void start()
	{
		// The channel is sent to the party's own address and port, opened for playback with
		// recording off.
		iChannel = ar.open(getFileName(),
			getParty().getDottedIPAddr(), getParty().getPortNo(),
			// openForPlay, no record
			true, false);
		if (iChannel == -1)
		{
			promptBye("P.audio_player_busy");
		}
		else
		{
			// The subclass prompt plays first, and the audio starts only once Play is entered.
			prompt(getPrompt(), new Play(cm));
		}
	}

	// Actions

	private void startAudio()
	{
        log.info("startAudio");
		// This only routes call audio to the channel's port; playback itself waits for the
		// recorder to call handleAudioStarted.
		cm.startAudioToRecorder(ar.getPortNo(iChannel));
		cm.sendCallerName(Text.get("T.Player"));
	}

	private void stopAudio()
	{
        log.info("stopAudio");
		ar.stop(iChannel);
	}

	private void close()
	{
		ar.close(iChannel);
	}

	// Accessors

	public int getRecordingLength()
	{
		return ar.getRecordingLength(iChannel);
	}

	// Subclass responsibilities

	protected abstract String getFileName();
	protected abstract void handleDone();
	public abstract void handleCancel();
	public abstract void handleUrgent(Call c);
	public abstract void handleLinkFailed();
	public abstract Prompt getPrompt();

	// Private substates

	// Playing

	private class Play extends NoSpeechCMState implements AudioRecorder.Listener
	{
        public Play
		(
            CallMan cm
		)
		{
			super("Play", cm);
		}
       public void start()
        {
            // The base start runs before the audio is routed, so the state is fully set up when
            // the recorder's callback arrives.
            super.start();
            startAudio();
        }

		// Interface AudioRecorder.Listener

		public void handleAudioStarted()
		{
			// Play passes itself as the listener, so the recorder's playComplete returns to this
			// state.
			ar.play(iChannel, this);
		}

		public void playComplete()
		{
            log.info("Play.playComplete");
			stopAudio();
			// After the beep the player goes to Done, which closes the channel and calls
			// handleDone.
			prompt("P.beep", new Done(cm));
		}

		// Overrides

		public void handleTouchCall()
		{
			stopAudio();
			// Audio is stopped before the menu state takes over, so the menu prompt does not play
			// over the recording.
			setState(getActionState());
		}

		public void handleTouchDND()
		{
			stopAudio();
			// A touch in Pause builds a new Play, which routes audio and waits for the recorder
			// callback again.
			prompt("P.pausing", new Pause(cm));
		}

		public void handleUrgent(Call c)
		{
			// The channel is released here because control passes to the subclass and does not
			// return to the player.
			close();
			PlayerCMState.this.handleUrgent(c);
		}

		public void handleLinkFailed()
		{
			close();
			PlayerCMState.this.handleLinkFailed();
		}

		// Responsibilities

		public CMState getActionState()
		{
			return new PlayerAction(cm);
		}
	}

	private class PlayerAction extends DialogCMState
	{
        // Constructors

		public PlayerAction
		(
            CallMan cm
		)
		{
			super("PlayerAction", cm);
			setRecognizer(new ActionRecognizer(this));
		}

		// Overrides

		public Prompt getPrompt()
		{
			return new CatPrompt(
				new SilencePrompt(dBargeInSecs),
				"P.say_player_action");
		}

		public void handleTouchCall()
		{
			// A further touch restarts the menu with a fresh state, which replays its prompt.
			setState(new PlayerAction(cm));
		}

		public void handleCancel()
		{
			close();
			PlayerCMState.this.handleCancel();
		}

		public void handleUrgent(Call c)
		{
			close();
			PlayerCMState.this.handleUrgent(c);
		}

		public void handleLinkFailed()
		{
			close();
			PlayerCMState.this.handleLinkFailed();
		}

		// Overriden result handlers

		private class ActionRecognizer extends Recognizer
		{
            public ActionRecognizer
			(
				RecognizeCMState cs
			)
			{
				super(cs);
			}

			// Overrides

			public String createGrammar()
			{
				return RecorderActionGrammar.writeJITFile(getParty(), getUser(),
					"PlayerAction");
			}

			public String getGrammarName()
			{
				return "recorderaction";
			}

			public DialogResult processResult
			(
				int iInterp
			)
			{
				return createResult(iInterp, getValue(iInterp, "snAction"));
			}

			public DialogResult createResult
			(
				int iInterp, String sAction
			)
			{
				// The index must line up with the order of saActions. For example, "Replay" gives
				// 1, which maps to ReplayResult and then the Replay state.
				int i = Util.findStringInArray(sAction, saActions);

				switch (i)
				{
                    case 0: return new DoneResult(this, iInterp);
                    case 1: return new ReplayResult(this, iInterp);
                    case 2: return new ReplayAllResult(this, iInterp);
                    default:
                        // A value outside saActions leaves no result.
                        Debug.fail();
                        return null;
				}
			}
		}

		private class DoneResult extends DialogResult
		{
            public DoneResult
			(
				ActionRecognizer d, int iInterp
			)
			{
				super(d, iInterp);
			}

			public CMState getActionState
			(
                CallMan cm
			)
			{
				return new Done(cm);
			}

			public String toString()
			{
				return "Done";
			}
		}

		private class ReplayResult extends DialogResult
		{
            public ReplayResult
			(
				ActionRecognizer d, int iInterp
			)
			{
				super(d, iInterp);
			}

			public CMState getActionState
			(
                CallMan cm
			)
			{
				return new Replay(cm);
			}

			public String toString()
			{
				return "Replay";
			}
		}

		private class ReplayAllResult extends DialogResult
		{
            public ReplayAllResult
			(
				ActionRecognizer d, int iInterp
			)
			{
				super(d, iInterp);
			}

			public CMState getActionState
			(
                CallMan cm
			)
			{
				return new ReplayAll(cm);
			}

			public String toString()
			{
				return "ReplayAll";
			}
		}
	}

	private class Pause extends CMState
	{
        // Constructors

		public Pause
		(
            CallMan cm
		)
		{
			super("Pause", cm);
		}

		// Overrides

		public void handleTouchCall()
		{
			resume();
		}

		public void handleTouchDND()
		{
			resume();
		}

		public void handleUrgent(Call c)
		{
			close();
			PlayerCMState.this.handleUrgent(c);
		}

		public void handleLinkFailed()
		{
			close();
			PlayerCMState.this.handleLinkFailed();
		}

		// Subroutines

		private void resume()
		{
			// Resuming builds a new Play rather than restarting this state, so audio is routed to
			// the recorder again.
			setState(new Play(cm));
		}
	}

	private class Done extends CMState
	{
        // Constructors

		public Done
		(
            CallMan cm
		)
		{
			super("Done", cm);
		}

		// Overrides

		public void start()
		{
			// The channel is closed before handleDone, so the subclass gets control with the
			// recorder already released.
			close();
			handleDone();
		}
	}

	private class Replay extends CMState
	{
        // Constructors

		public Replay
		(
            CallMan cm
		)
		{
			super("Replay", cm);
		}

		// Overrides

		public void start()
		{
			// Steps back cReplayMillis, ten seconds, and plays on with no spoken prompt.
			ar.rewind(iChannel, cReplayMillis);
			setState(new Play(cm));
		}
	}

	private class ReplayAll extends CMState
	{
        // Constructors

		public ReplayAll
		(
            CallMan cm
		)
		{
			super("ReplayAll", cm);
		}

		// Overrides

		public void start()
		{
			// Passing -1 rewinds to the start; the caller hears the rewind prompt before playback
			// resumes.
			ar.rewind(iChannel, -1);
			prompt("P.rewind", new Play(cm));
		}
	}
}
