package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Announces who called and who left messages, then marks the messages fetched at construction as
 * notified when the prompt finishes or is cancelled.
 */
public class WhoCalledCMState extends PromptCMState
{
	private static final Logger log = LoggerFactory.getLogger(WhoCalledCMState.class);
    public WhoCalledCMState(CallMan cm, boolean bForceSpeaker, CMState csNext)
    {
    	// By default a touch call button press cancels the announcement.
    	this(cm, bForceSpeaker, csNext, false);
    }

    public WhoCalledCMState(CallMan cm, boolean bForceSpeaker, CMState csNext, boolean bIgnoreTouch)
    {
		super("WhoCalled", cm, csNext);
		this.bForceSpeaker = bForceSpeaker;
		this.bIgnoreTouch = bIgnoreTouch;
		mm = u.getVMessageMan();
		// Fetched once here; notifyPlayed hands over this set, not a fresh query.
		ms = mm.getMessages(null, 3, 1);
		psCalls = u.getVMessageMan().getFrom(2, 1);
		psMessages = u.getVMessageMan().getFrom(1, 1);
		// Parties who left messages are dropped from the call list, so each party is named only
		// once, in the messages part.
		psCalls.remove(psMessages);
    }

    @Override
	public void start()
    {
		// The caller name is sent before super.start() begins the prompt.
		cm.sendCallerName("SYVARIO");
		super.start();
    }

    /**
     * Wording follows counts. A single party is worded as plural when mm.getMessages for that
     * party returns more than one entry. "Urgent" goes into the main phrase only when there is
     * exactly one message in total.
     */
    public Prompt getPrompt()
    {
		CatPrompt p = new CatPrompt();
		// One second of silence leads every announcement.
		p.add(new SilencePrompt(1.0d));

		// Both name prompts are built even for empty sets, but each is used only in branches where
		// its set is non-empty.
		Prompt pCalls = new NamesPrompt(new EntitySet(psCalls), 1, getParty());
		Prompt pMessages = new NamesPrompt(new EntitySet(psMessages), 1, getParty());

		if (psCalls.size() > 0) {
			if (psCalls.size() > 1) {		// Calls from more than one
				// Messages?
				if (psMessages.size() > 0) {
					if (psMessages.size() > 1) // Messages from more than one
						p.add(new FatPrompt("P.you_had_calls_from,1,P.and_messages_from,2", 
								pCalls, pMessages));
					else { // Messages from one
						// Does it have more than one?
						VMessageSet msFrom = mm.getMessages(psMessages.elementAt(0), 1, 1);
						if (msFrom.size() > 1)
							p.add(new FatPrompt("P.you_had_calls_from,1,P.you_had_messages_from,2", 
										pCalls, pMessages));
						else
							if (msFrom.hasUrgent())
	                            p.add(new FatPrompt("P.you_had_calls_from,1,P.you_had_an_urgent_message_from,2", 
	                            			pCalls, pMessages));
							else
	                            p.add(new FatPrompt("P.you_had_calls_from,1,P.you_had_a_message_from,2", 
	                            			pCalls, pMessages));
					}
				} else	// No messages 
					p.add(new FatPrompt("P.you_had_calls_from,1", pCalls));
			}
			else {		// Only single call
				// Does it have more than one?
				VMessageSet msFromCaller = mm.getMessages(psCalls.elementAt(0), 1, 1);
				if (msFromCaller.size() > 1) {
					// Messages?
					if (psMessages.size() > 0) {
						if (psMessages.size() > 1) // Messages from more than one
							p.add(new FatPrompt("P.you_had_calls_from,1,P.and_messages_from,2", 
									pCalls, pMessages));
						else { // Messages from one
							// Does it have more than one?
							VMessageSet msFrom = mm.getMessages(psMessages.elementAt(0), 1, 1);
							if (msFrom.size() > 1)
								p.add(new FatPrompt("P.you_had_calls_from,1,P.you_had_messages_from,2", 
											pCalls, pMessages));
							else
								if (msFrom.hasUrgent())
		                            p.add(new FatPrompt("P.you_had_calls_from,1,P.you_had_an_urgent_message_from,2", 
		                            			pCalls, pMessages));
								else
		                            p.add(new FatPrompt("P.you_had_calls_from,1,P.you_had_a_message_from,2", 
		                            			pCalls, pMessages));
						}
					} else	// No messages 
						p.add(new FatPrompt("P.you_had_calls_from,1", pCalls));
				} else {
					// Messages?
					if (psMessages.size() > 0) {
						if (psMessages.size() > 1) // Messages from more than one
							p.add(new FatPrompt("P.you_had_a_call_from,1,P.and_messages_from,2", 
									pCalls, pMessages));
						else { // Messages from one
							// Does it have more than one?
							VMessageSet msFrom = mm.getMessages(psMessages.elementAt(0), 1, 1);
							if (msFrom.size() > 1)
								p.add(new FatPrompt("P.you_had_a_call_from,1,P.you_had_messages_from,2", 
											pCalls, pMessages));
							else
								if (msFrom.hasUrgent())
		                            p.add(new FatPrompt("P.you_had_a_call_from,1,P.you_had_an_urgent_message_from,2", 
		                            			pCalls, pMessages));
								else
		                            p.add(new FatPrompt("P.you_had_a_call_from,1,P.you_had_a_message_from,2", 
		                            			pCalls, pMessages));
						}
					} else	// No messages 
						p.add(new FatPrompt("P.you_had_a_call_from,1", pCalls));
				}
			}
		}
		else {		// No calls
			// Messages?
			if (psMessages.size() > 0) {
				if (psMessages.size() > 1) // Messages from more than one
					p.add(new FatPrompt("P.you_had_messages_from,1", pMessages));
				else { // Messages from one
					// Does it have more than one?
					VMessageSet msFrom = mm.getMessages(psMessages.elementAt(0), 1, 1);
					if (msFrom.size() > 1)
						p.add(new FatPrompt("P.you_had_messages_from,1", pMessages));
					else 
						if (msFrom.hasUrgent())
							p.add(new FatPrompt("P.you_had_an_urgent_message_from,1", pMessages));
						else
							p.add(new FatPrompt("P.you_had_a_message_from,1", pMessages));
				}
			} else		// No messages 
				p.add("P.you_had_no_calls_or_messages");
		}
		// If there's more than one message and at least one is urgent 
		if (areMultipleMessages(psMessages) && areUrgentMessages(psMessages)) {
			p.add("P.at_least_one_message_is_urgent");
		}
		return p;
	}

    /**
     * Checks if there are multiple messages among new messages
     * 
     * @param psMessages New messages
     * @return <code>true</code> if there are multiple messages,
     * <code>false</code> if there are zero or single new mesage 
     */
    private boolean areMultipleMessages(PartySet psMessages) {
		// True for more than one sender, or for one sender with more than one message. An empty
		// set returns false before elementAt(0) is reached.
		return psMessages.size() > 0
				&& (psMessages.size() > 1 || mm.getMessages(
						psMessages.elementAt(0), 1, 1).size() > 1);
	}

    /**
     * Checks if there are urgent messages among new messages
     * 
     * @param psMessages New messages
     * @return <code>true</code> if there are urgent messages,
     * <code>false</code> if there are no urgent messages 
     */
    private boolean areUrgentMessages(PartySet psMessages) {
		// One query per sender, stopping at the first sender with an urgent message.
		for (int i = 0; i < psMessages.size(); i++) {
			VMessageSet msFrom = mm.getMessages(psMessages.elementAt(i), 1, 1);
			if (msFrom.hasUrgent()) {
				return true;
			}
		}
		return false;
	}
    
    public void promptPlayed()
    {
		notifyPlayed();
    }

    /**
     * Called from both promptPlayed and handleCancel, so cancelling also marks the messages as
     * notified.
     */
    private void notifyPlayed()
    {
		// Notify that the messages were played
		for (int i = 0; i < ms.size(); i++)
	    	u.getVMessageMan().handleNotification(ms.elementAt(i));
    }

    public void handleCancel()
    {
		notifyPlayed();
		prompt("P.cancelled_who_called", csNext);
    }

    public void handleTouchCall()
    {
      // With bIgnoreTouch set, the announcement cannot be cut short by the touch call button.
      if(bIgnoreTouch) {
        log.info("Ignoring touch call button press in WhoCalled.");
      } else {
        prompt("P.cancelled_who_called", csNext);
      }
    }

    public boolean isTouchCallDoubleUsed()
    {
      // Double press is live when panic users are configured or a panic group exists.
      return getPanicUsers().isEmpty() ? (getPanicGroup() != null) : true;
    }

    public void handleTouchCallDouble()
    {
		log.info("Emergency broadcast");
		// The panic group wins. Panic users without a panic group still enable the double press,
		// and that case broadcasts to everyone.
		if (getPanicGroup() != null) {
			setState(new PanicBroadcastCMState(cm, getPanicGroup().getName()));
		} else {
			setState(new PanicBroadcastCMState(cm, getGroupMan().getEveryone()));
		}
    }

    public boolean isForceSpeaker()
    {
		return bForceSpeaker;
    }

    private boolean bForceSpeaker;
	private boolean bIgnoreTouch;	
    private VMessageSet ms;
	private PartySet psCalls;
	private PartySet psMessages;
    private VMessageMan mm;
}
