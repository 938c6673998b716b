/*
 * Queues one speech-port outcome for a SpeechCMState on the server event queue and acts on it
 * later, only while that state is still alive. On dispatch only a completed prompt does anything:
 * it sends a "Prompt completed" hint when hints are turned on in the config. log() and toString()
 * describe the event by looking its code up in saSpeechEvents and adding the party, state name,
 * dead flag and speechport session.
 */
package server;

import com.syvario.logging.LoggingUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

////////////////////////////////////////////////////////////////////////////////
//
//  SpeechEvent: Class for queueing a speech event
//
////////////////////////////////////////////////////////////////////////////////

class SpeechEvent extends Q.Event
{

private static final Logger log = LoggerFactory.getLogger(SpeechEvent.class);

// The following are actions
public static final int seException	= 0;  // Other server encountered an exception
public static final int seCompleted	= 1;  // Speech completed
public static final int seBargeIn		= 2;  // User speaking during prompt
public static final int seNoSpeech	= 3;  // No speech detected
public static final int seTooMuchSpeech = 4;  // Too much speech detected
public static final int seDTMF = 5; //DTMF Tone click

/**
 * Indexed by the se* codes, so the entry order must match their values; for example seBargeIn = 2
 * gives "Barge-In". A new code needs a matching entry here, or the assert in toString() fails.
 */
public static final String[] saSpeechEvents =
	{"Exception", "Speech Completed", "Barge-In", "NoSpeech", "TooMuchSpeech", "DTMF"};

private SpeechCMState cs;
private int iSpeechEvent;

////////////////////////////////////////////////////////////////////////////////
//
//  SpeechEvent(): Constructor
//
////////////////////////////////////////////////////////////////////////////////

public SpeechEvent(SpeechCMState cs, int iSpeechEvent)
	{this.cs = cs; this.iSpeechEvent = iSpeechEvent;}

////////////////////////////////////////////////////////////////////////////////
//
//  log(): log the event
//
////////////////////////////////////////////////////////////////////////////////

public void log()
	{
	// Events for a state that has already died are not logged, so late results after a state
	// change leave no log line.
	if (!cs.isDead())
		log.info(LoggingUtils.makeLogLineFirstElementFormat(cs.getParty(), this));
	}

////////////////////////////////////////////////////////////////////////////////
//
//  dispatch(): carry out the event
//
////////////////////////////////////////////////////////////////////////////////

public void dispatch()
	{
	// Every code except seCompleted falls through the switch with no effect.
	if (!cs.isDead())
		switch (iSpeechEvent)
			{
			case seCompleted:  if (cs.getConfig().areHints()) cs.sendHint("Prompt completed"); break;
			}
	}

////////////////////////////////////////////////////////////////////////////////
//
//  toString(): Prints a representation of the event
//
////////////////////////////////////////////////////////////////////////////////

public String toString()
	{
	Debug.assertx(iSpeechEvent < saSpeechEvents.length);
	return "SpeechEvent: " + saSpeechEvents[iSpeechEvent] +  getCSInfo();
   }
   
private String getCSInfo()
{
	// Gives a placeholder instead of reading party, state and session from a missing state.
	if(cs==null)
	{
		return " [cs is null]";
	}
	else
	{
		String sParty = " Party: " + (cs.getParty()==null ? "null" : ""+cs.getParty());
		// The session id is only available once a speechport is attached.
		String sSession = (cs.getSpeechPort() == null ? " Session: no speechport " : " Session: "+cs.getSpeechPort().getSession());
		return (sParty + " State: "+ cs.getStateName() +" IsDead:  "+ cs.isDead() + sSession);
	}
}

}
