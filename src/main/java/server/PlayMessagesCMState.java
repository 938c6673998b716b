/*
 * Plays a caller's voice or text messages (or reminders) one at a time as a chain of call-manager
 * states, with iMessage as the shared cursor into the message set ms. start() builds ms once,
 * either from a single given message or from lookups by name or party, and optionally routes
 * through digit verification first. PlayNext advances the cursor and hands off to PlayMessage,
 * which speaks the message. After it, CheckForResponses runs, and it or a recognized spoken
 * command (delete, save, repeat, back, date, time, next) returns to PlayNext. Each played message
 * is recorded so handleDeliveries() can mark them delivered on finish, cancel, urgent interruption
 * or link failure.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;
import com.syvario.voice.server.prompt.TTSPrompt;
import com.syvario.voice.server.prompt.TimeDatePrompt;
import com.syvario.voice.server.prompt.TimePrompt;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

public abstract class PlayMessagesCMState extends CMState
{
    private static final Logger log = LoggerFactory.getLogger(PlayMessagesCMState.class);

    /** Silence after a message, in secs */
    protected static final double dBargeInSecs       = 1.5;

    /**
     * When true, old messages are fetched and the old-message wording is used in end prompts; the
     * single-message constructor always passes false.
     */
    private boolean bOld;
    private StringSet ssNames;
    /**
     * Entities resolved from ssNames; esNone collects the ones that turned out to have no
     * messages, so the finished prompt can name them.
     */
    private EntitySet esNames;
    private EntitySet esNone;

    private MessageSet ms;
    /**
     * Message count taken once at initialization and not updated by deletes, so "that was your
     * last" is chosen over "you have no" even after every message was deleted.
     */
    private int cMessages;
    /**
     * Cursor into ms; -1 means nothing played yet. Each action adjusts it relative to the
     * pre-increment in PlayNext.start().
     */
    private int iMessage;
    /**
     * Every message that reached PlayMessage; only these are passed to handleDelivery.
     */
    private MessageSet msPlayed;

    protected Message m;

    private boolean bAnnounceFrom;
    protected MessageCall c;
    /**
     * Order must match the case numbers in MessageActionRecognizer.createResult, which switches on
     * the index Util.findStringInArray returns for the recognized action.
     */
    private static String[] saActions = { "Delete", "Next", "Save", 
	"Repeat", "Back", "Date", "Time" };

    /**
     * Builds a state that plays every message, or only those from the named senders when ssNames
     * is non-empty.
     */
    public PlayMessagesCMState(String sState, CallMan cm, StringSet ssNames,
			   boolean bOld, boolean bAnnounceFrom, MessageCall c)
    {
	this(sState, cm, ssNames, bOld, null, bAnnounceFrom, c);
    }
    
    /**
     * Builds a state for one given message: an empty name set, new-message mode, and no sorting or
     * beep between messages.
     */
    public PlayMessagesCMState(String sState, CallMan cm, Message m, 
		boolean bAnnounceFrom, MessageCall c)
    {
	this(sState, cm, new StringSet(), false, m, bAnnounceFrom, c);
    }
    
    private PlayMessagesCMState(String sState, CallMan cm, StringSet ssNames,
		boolean bOld, Message m, boolean bAnnounceFrom, MessageCall c) {
	super(sState, cm);
	this.bOld = bOld;
	this.ssNames = ssNames;
	this.m = m;
	this.esNone = new EntitySet();
	this.bAnnounceFrom = bAnnounceFrom;
	this.c = c;
    }

    public void start()
    {
	// ms must exist before verification or playback starts, because both paths end in PlayNext,
	// which reads it.
	initMessages();
	if (u.isBlackBerry())
	    cm.sendCallerName("SYVARIO");
	// When verification is required, playback waits until VerifyDigits accepts; a cancel there
	// cancels the whole playback.
	if (isVerify())
	    prompt("P.for_verification_purposes", new VerifyDigits(cm));
	else
	    playNext();
    }

    private void initMessages()
    {
	// A single message bypasses lookup and sort; otherwise each requested entity is queried, and
	// those with no messages are remembered in esNone.
	if (isSingleMessage())
	    ms = new MessageSet(m);
	else
	{
	    this.ms = new MessageSet();
	    if (ssNames.size() > 0)
	    {
		esNames = Entity.getEntities(getServer(), ssNames);
		for (int i = 0; i < esNames.size(); i++)
		{
		    MessageSet msFrom = getMessagesFrom(esNames.elementAt(i));
		    if (msFrom.size() > 0)
			ms.add(msFrom);
		    else
			esNone.add(esNames.elementAt(i));
		}
	    }
	    else
		ms = getMessagesFromParty(null, bOld);
	    // The caller's preference picks chronological direction; only the multi-message path
	    // sorts.
	    ms.sort(u.isPlayOlderFirst());
	}
	this.cMessages = ms.size();
	this.iMessage = -1;
	this.msPlayed = new MessageSet();
    }

    private boolean isSingleMessage()
    {
	return m != null;
    }

    protected void playNext() 
    { 
	setState(new PlayNext(cm)); 
    }

    private class VerifyDigits extends VerifyDigitsCMState
    {
	public VerifyDigits(CallMan cm) 
	{ 
	    super("VerifyDigits", cm, cm.getUser().getName()); 
	}

	public void handleAccepted() { PlayMessagesCMState.this.playNext(); }
	
	@Override
    public void handleCancel() { PlayMessagesCMState.this.handleCancel(); }
    }

    /* Delete the message that is currently playing.  Remove
     * it from both the messages set and the played set. */
    private void deleteMessage()
    {
	// Post-decrementing the cursor makes the next PlayNext land on the same index, which after
	// remove() holds the following message. For example, deleting at index 2 sets the cursor to 1
	// and PlayNext plays the new index 2.
	Message m = ms.get(iMessage--);
	// The backend delete runs only if the message still exists, but it is dropped from the local
	// sets either way so it is neither replayed nor delivered.
	if (checkExists(m))
	    handleDelete(m);
	ms.remove(m);
	msPlayed.remove(m);
    }

    private void repeatMessage()
    {
	// Stepping back one lets PlayNext's increment return to the same index, so the message plays
	// again.
	this.iMessage--;
	Debug.assertx(iMessage >= -1);
    }

    private void saveMessage()
    {
	Message m = ms.get(iMessage);
	if (checkExists(m))
	    handleArchive(m);
    }

    private void backMessage()
    {
	// Steps back two so PlayNext's increment lands on the previous message (index 3 becomes 1,
	// then plays 2); on the first message it resets to -1, which replays index 0.
	if (this.iMessage > 0)
	    iMessage -= 2;
	else
	    iMessage = -1;
    }

    /**
     * Collects messages for one entity: a group is expanded into its parties and each party's
     * messages are appended, while a non-group entity is cast to a single Party.
     */
    private MessageSet getMessagesFrom(Entity eFrom)
    {
	MessageSet ms = new MessageSet();
	PartySet ps;
	if (eFrom.isGroup())
	    ps = new PartySet(eFrom.expand());
	else
	    ps = new PartySet((Party)eFrom);
	for (int i = 0; i < ps.size(); i++)
	    ms.add(getMessagesFromParty(ps.elementAt(i), bOld));
	return ms;
    }

    /* Common play-all routine. */
    protected class PlayNext extends CMState
    {
	public PlayNext(CallMan cm)
	{
	    super("PlayNext", cm);
	}

	public void start()
	{
	    // Pre-increment moves the shared cursor; once it passes the end, played messages are
	    // delivered and a closing prompt or goodbye follows.
	    if (ms.size() > ++iMessage)
		playMessage();
	    else
	    {
		handleDeliveries();
		if (!getConfig().isBatteryTest())
		{
		    // Uses the outer field m, which is non-null only in single-message mode; that mode
		    // goes straight to goodbye without a summary prompt.
		    if (m == null)
			promptBye(getFinishedPrompt());
		    else
		    {
			// Done with single message play so return to 
			// idle.
			setState(new GoodbyeCMState(cm));
		    }
		}
		else
		{
		    // In battery-test configuration playback wraps to the first message and continues
		    // instead of ending.
		    iMessage = 0;
		    playMessage();
		}
	    }
	}

	private void playMessage()
	{
	    Message m = ms.get(iMessage);
	    // Recorded before playing so the message counts as delivered even if the caller cancels or
	    // is interrupted mid-message.
	    msPlayed.add(m);
	    setState(new PlayMessage(cm, m));
	}

	/**
	 * Chooses the closing prompt in priority order: senders with no messages first (even if others
	 * had some), then "that was your last" if anything was found at start, else "you have no".
	 * Each branch picks old or new and text or voice wording, and reminders have their own
	 * wording.
	 */
	private Prompt getFinishedPrompt()
	{
	    if (esNone.size() > 0)
	    {
		if (bOld)
		{
		    if (isText())
			return new FatPrompt("P.you_have_no_old_text_messages" +
				"_from,1", new NamesPrompt(esNone, 2,
				    getParty()));
		    return new FatPrompt("P.you_have_no_old_voice_messages_" +
			"from,1", new NamesPrompt(esNone, 2, getParty()));
		}
		else
		{
		    if (isText())
			return new FatPrompt("P.you_have_no_new_text_messages" +
				"_from,1", new NamesPrompt(esNone, 2,
				    getParty()));
		    return new FatPrompt("P.you_have_no_new_voice_messages_" +
			"from,1", new NamesPrompt(esNone, 2, getParty()));
		}

	    }
	    else if (cMessages > 0)
	    {
		// With names requested, the closing prompt names every requested entity via NamesPrompt,
		// not only those that had messages.
		if (ssNames.size() > 0)
		{
		    if (bOld)
		    {
			if (isText())
			    return new FatPrompt("P.that_was_your_last_old_text" +
				"_message,P.from,1", new NamesPrompt(esNames, 
				2, getParty()));
			return new FatPrompt("P.that_was_your_last_old_voice" +
			    "_message,P.from,1", new NamesPrompt(esNames, 2,
				getParty()));
		    }
		    else
		    {
			if (isText())
			    return new FatPrompt("P.that_was_your_last_new_text" +
				"_message,P.from,1", new NamesPrompt(esNames, 2,
				    getParty()));
			return new FatPrompt("P.that_was_your_last_new_voice_" +
			    "message,P.from,1", new NamesPrompt(esNames, 2,
				getParty()));
		    }
		}
		else
		{
		    if (isReminder())
		    {
			return new AtomPrompt("P.that_was_your_last_scheduled" +
			    "_reminder");
		    }
		    else if (bOld)
			return new AtomPrompt(isText() ? 
			    "P.that_was_your_last_old_text_message" :
			    "P.that_was_your_last_old_voice_message");
		    return new AtomPrompt(isText() ? 
			"P.that_was_your_last_new_text_message" :
			"P.that_was_your_last_new_voice_message");
		}
	    }
	    else
	    {
		if (isReminder()) 
		    return new AtomPrompt("P.you_have_no_scheduled_reminders");
		if (bOld)
				return new AtomPrompt(isText() ? 
					"P.you_have_no_old_text_messages" :
					"P.you_have_no_old_voice_messages");
		return new AtomPrompt(isText() ? "P.you_have_no_new_text_messages"
			: "P.you_have_no_new_voice_messages");
	    }
	}
    }

    /**
     * Delivers already-played messages before saying goodbye, so cancelling does not lose the
     * delivered status of messages already heard.
     */
    public void handleCancel()
    {
	handleDeliveries();
	if (isReminder())
	    promptBye("P.cancelled_delete_reminders");
	else
	    promptBye("P.cancelled_message_play");
    }

    /**
     * An urgent incoming call ends playback after recording deliveries and switches to the
     * incoming-call state.
     */
    public void handleUrgent(Call c)
    {
	handleDeliveries();
	setState(new IncomingCMState(cm, c));
    }

    // If link failed, deliver any messages played immediately
    public void handleLinkFailed()
    {
	handleDeliveries();
	super.handleLinkFailed();
    }

    /**
     * Skips messages that checkExists reports gone, for example ones deleted during this session.
     */
    protected void handleDeliveries()
    {
	for (int i = 0; i < msPlayed.size(); i++)
	{
	    Message m = msPlayed.get(i);
	    if (checkExists(m))
		handleDelivery(m);
	}		
    }

    /* Override in client with reminder support. */
    protected boolean isReminder() { return false; }

    /* Override in client with reminder support. */
    protected long getMessageTime()
    {
	if (isReminder())
	{
	    VReminder r = (VReminder)ms.get(iMessage);
	    return r.getNextDeliveryTime();
	}
	return ms.get(iMessage).getTimeStamp();
    }

    private class PlayMessage extends PromptCMState
    {
	private Message m;
	
	public PlayMessage(CallMan cm, Message m)
	{
	    super("PlayMessage", cm);
	    this.m = m;
	}

	/**
	 * Concatenates, in order: an optional date preamble (skipped for urgent messages or when dates
	 * are off), the sender, the message itself, a beep between messages in multi-message mode, and
	 * a barge-in silence when the message has no responses.
	 */
	public Prompt getPrompt()
	{
	    CatPrompt p = new CatPrompt();
	    if (!m.isUrgent() && isSpeakMessageDate())
	    {
		if (isReminder())
		{
		    long scheduledTime = getMessageTime();
		    // A reminder with a non-positive scheduled time gets no date preamble at all.
		    if (scheduledTime > 0)
		    {
			Date d = new Date(scheduledTime);
			VReminder r = (VReminder)ms.get(iMessage);
			if (r.isRecurring())
			    p.add("P.scheduled_recurring_reminder_at");
			else
			    p.add("P.scheduled_reminder_at");
			p.add(new TimeDatePrompt(d, true));
		    }
		}
		else
		{
		    // "Received at" is spoken only in single-message mode; list playback states the bare
		    // date.
		    if (isSingleMessage())
			p.add("P.received_at");
		    p.add(new TimeDatePrompt(new Date(getMessageTime()), true));
		}
	    }
	    addFromPrompt(m, p);
	    p.add(m.getPrompt());
	    if (!isSingleMessage())
		p.add("P.beep");
	    if (m.getResponses().equals(""))
		p.add(new SilencePrompt(dBargeInSecs));
	    return p;
	}

	private void addFromPrompt(Message m, CatPrompt p)
	{
	    // The sender is announced only when enabled and the message is a VMessage that yields a
	    // non-null from-prompt.
	    if (bAnnounceFrom && m.isVMessage())
	    {
		Prompt pFrom = m.getFromPrompt(getServer());
		if (pFrom != null)
		    p.add(pFrom);
	    }
	}
	
	public boolean isCallbackResponseEnabled(TMessage mResponse)
	{
	    // Identity comparison: callbacks are enabled only for the exact message object now
	    // playing.
	    return m == mResponse;
	}

	public void handleTouchCall()
	{
	    // A touch-call press first tries the message-specific response; if not handled, it opens
	    // the spoken action dialog for this message.
	    if (!checkForTouchCallResponse(m))
		setState(new MessageAction(cm, m));
	}
	
	public void handleTouchDND()
	{
	    if (!checkForTouchDNDResponse(m))
		super.handleTouchDND();
	}

	public void handleTouchCallHold()
	{
	    if (!checkForTouchCallHoldResponse(m))
		super.handleTouchCallHold();
	}
	
	public boolean isTouchCallHoldUsed() { return true; }

	public void handleCancel() { PlayMessagesCMState.this.handleCancel(); }

	public void handleUrgent(Call c) 
	{ 
	    PlayMessagesCMState.this.handleUrgent(c); 
	}

	public void handleMessageResponse(TMessage tmResponse, 
	    String sResponse, boolean bRSIP)
	{
	    // Responses for any other message object are ignored, so a late response cannot act on the
	    // wrong message.
	    if (m == tmResponse)
		checkHandleMessageResponse(tmResponse, sResponse, bRSIP);
	}

	/**
	 * After the prompt finishes, response handling is checked before moving on.
	 */
	public CMState getNextState() { return new CheckForResponses(cm, m); }

	public boolean isPlayingUrgentMessage() { return m.isUrgent(); }
    }

    /**
     * RSIP responses are only logged; other responses are announced and playback resumes at the
     * next message.
     */
    protected void checkHandleMessageResponse(TMessage tmResponse, 
	    String sResponse, boolean bRSIP)
    {
	// Ensure not RSIP Message 
	if (bRSIP) 
	{
	    log.warn(LoggingUtils.makeLogLineFirstElementFormat(u,
	        "handleMessageResponse: should not be an RSIP message"));
	}
	else
	{
	    prompt(new FatPrompt("P.delivering_response,1", 
	        tmResponse.getResponsePrompt(sResponse)), new PlayNext(cm));
	}
    }

    protected abstract boolean isText();

    protected abstract MessageSet getMessagesFromParty(Party p, boolean bOld);

    protected abstract boolean isVerify();

    protected abstract void handleDelete(Message m);

    protected abstract void handleArchive(Message m);

    protected abstract void handleDelivery(Message m);

    protected abstract boolean checkForResponses(Message m);

    protected abstract boolean checkExists(Message m);

    protected abstract boolean isAtMaxArchived();

    protected abstract boolean isSpeakMessageDate();

    protected abstract boolean checkForTouchCallResponse(Message m);
    
    protected abstract boolean checkForTouchDNDResponse(Message m);

    protected abstract boolean checkForTouchCallHoldResponse(Message m);

    private class CheckForResponses extends CMState
    {
	private Message m;

	public CheckForResponses(CallMan cm, Message m)
	{
	    super("CheckForResponses", cm);
	    this.m = m;
	}

	public void start()
	{
	    // When there are no responses to collect, playback continues; otherwise the subclass's
	    // checkForResponses takes over control flow.
	    if (!checkForResponses(m))
		playNext();
	}
    }

    protected class MessageAction extends DialogCMState
    {
        private Message m;

        public MessageAction(CallMan cm, Message m)
        {
            super("MessageAction", cm);
            this.m = m;
            setRecognizer(new MessageActionRecognizer(this));
        }

        /**
         * A single-space TTS prompt plus the barge-in silence gives the recognizer a listening
         * window without speaking anything.
         */
        public Prompt getPrompt()
        {
            CatPrompt p = new CatPrompt();
            p.add(new TTSPrompt(" "));
            p.add(new SilencePrompt(dBargeInSecs));
            return p;
        }

        /**
         * Silence continues to the next message.
         */
        public void handleNoSpeech() { playNext(); }

        public void handleCancel() { PlayMessagesCMState.this.handleCancel(); }

        public void handleUrgent(Call c)
	{ 
	    PlayMessagesCMState.this.handleUrgent(c); 
	}

        public void handleLinkFailed()
	{ 
	    PlayMessagesCMState.this.handleLinkFailed(); 
	}

        public void handleSpeechEvent(int iSpeechEvent)
        {
            // Event 0 cancels playback, 1 moves to the next message, 2 is only logged, and all
            // others are ignored.
            switch (iSpeechEvent)
            {
            case 0:
                handleCancel();
                break;
            case 1:
                playNext();
                break;
            case 2:
                PlayMessagesCMState.log.info(LoggingUtils.makeLogLineFirstElementFormat(u,
                    "BargeIn"));
                break;
            default:
                break;
            }
        }

        private class MessageActionRecognizer extends Recognizer
        {
            public MessageActionRecognizer(RecognizeCMState cs)
            {
                super(cs);
            }

            public String createGrammar()
            {
                return MessageActionGrammar.writeJITFile(getParty(),    getUser());
            }

            public String getGrammarName() { return "messageaction"; }

            public DialogResult processResult(int iInterp)
            {
                // Reads the "snAction" slot from the interpretation and maps it through saActions.
                return createResult(iInterp, getValue(iInterp, "snAction"));
            }

            public DialogResult createResult(int iInterp, String sAction)
            {
                switch (Util.findStringInArray(sAction, saActions))
                {
                    case 0: return new DeleteResult(this, iInterp);
                    case 1: return new NextResult(this, iInterp);
                    // For reminders there is nothing to archive, so Save deliberately falls
                    // through and is handled as Repeat.
                    case 2: 
                    	if (!isReminder()) 
                    		return new SaveResult(this, iInterp);
                    	// else we're a reminder... fall through to next case (Repeat)
                    case 3: return new RepeatResult(this, iInterp);
                    case 4: return new BackResult(this, iInterp);
                    case 5: return new DateResult(this, iInterp);
                    case 6: return new TimeResult(this, iInterp);
                    // An action outside saActions fails the debug check and yields no result.
                    default:Debug.fail(); return null;
                }
            }
        }

        private class DeleteResult extends DialogResult
        {
            public DeleteResult(MessageActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            }

            /**
             * Each result supplies both the state to run and a confirmation prompt, which the
             * dialog framework uses to confirm before acting.
             */
            public CMState getActionState(CallMan cm)
            { 
                return new DeleteMessage(cm); 
            }

            public Prompt getConfirmPrompt(CallMan cm)
            {
                return new AtomPrompt(isReminder() ? 
                    "P.itys_to_delete_reminder" : "P.itys_to_delete_message");
            }
            
            public String toString() { return "DeleteMessage"; }
        }

        private class NextResult extends DialogResult
        {
            public NextResult(MessageActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            }

            public CMState getActionState(CallMan cm)
            {
                return new PlayNext(cm);
            }

            public Prompt getConfirmPrompt(CallMan cm)
            {
                return new AtomPrompt(isReminder() ? 
                    "P.itys_to_next_reminder" : "P.itys_to_next_message");
            }
            public String toString() { return "NextMessage"; }
        }

        private class RepeatResult extends DialogResult
        {
            public RepeatResult(MessageActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            }

            public CMState getActionState(CallMan cm)
            {
                return new RepeatMessage(cm);
            }

            public Prompt getConfirmPrompt(CallMan cm)
            {
                return new AtomPrompt(isReminder() ? 
                    "P.itys_to_repeat_reminder" : "P.itys_to_repeat_message");
            }
            public String toString() { return "RepeatMessage"; }
        }

        private class SaveResult extends DialogResult
        {
            public SaveResult(MessageActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            }

            public CMState getActionState(CallMan cm)
            {
                return new SaveMessage(cm);
            }

            public Prompt getConfirmPrompt(CallMan cm)
            {
                return new AtomPrompt("P.itys_to_save_message");
            }
            public String toString() { return "SaveMessage";    }
        }

        private class BackResult extends DialogResult
        {
            public BackResult(MessageActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            }

            public CMState getActionState(CallMan cm)
            {
                return new BackMessage(cm);
            }

            public Prompt getConfirmPrompt(CallMan cm)
            {
                return new AtomPrompt(isReminder() ? 
                    "P.itys_to_back_reminder" : "P.itys_to_back_message");
            }

            public String toString() { return "BackMessage";    }
        }

        private class DateResult extends DialogResult
        {
            public DateResult(MessageActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            }

            public CMState getActionState(CallMan cm)
            {
                return new MessageDate(cm);
            }

            public Prompt getConfirmPrompt(CallMan cm)
            {
                return new AtomPrompt(isReminder() ?
                    "P.itys_to_play_reminder_date" : 
                    "P.itys_to_play_message_date");
            }

            public String toString() { return "MessageDate";    }
        }

        private class TimeResult extends DialogResult
        {
            public TimeResult(MessageActionRecognizer d, int iInterp)
            {
                super(d, iInterp);
            }

            public CMState getActionState(CallMan cm)
            {
                return new MessageTime(cm);
            }

            public Prompt getConfirmPrompt(CallMan cm)
            {
                return new AtomPrompt(isReminder() ?
                    "P.itys_to_play_reminder_time" : 
                    "P.itys_to_play_message_time");
            }

            public String toString() { return "MessageTime";    }
        }
    }

    private class DeleteMessage extends YesOrNoCMState
    {
        public DeleteMessage(CallMan cm)
        {
            // The escalating confirmation asks before anything is removed; handleYes performs the
            // delete.
            this(cm, new EscalatingPrompt(isReminder() ? 
                "P.confirm_delete_reminder" : "P.confirm_delete_message"));
        }

        private DeleteMessage(CallMan cm, Prompt p)
        {
            super("DeleteMessage", cm, p);
        }

        public void handleYes()
        {
            // The delete adjusts the cursor, so the PlayNext that follows the prompt plays the
            // message after the removed one.
            deleteMessage();
            prompt(isReminder() ? 
                "P.reminder_deleted" : "P.message_deleted", new PlayNext(cm));
        }

        public void handleNo()
        {
            // Declining leaves the cursor alone, so PlayNext moves past this message rather than
            // replaying it.
            prompt(isReminder() ? 
                "P.not_deleting_reminder" : "P.not_deleting_message",
                    new PlayNext(cm));
        }

        public void handleCancel() { PlayMessagesCMState.this.handleCancel(); }

        public void handleUrgent(Call c) 
	{ 
	    PlayMessagesCMState.this.handleUrgent(c); 
	}
    }

    private class RepeatMessage extends CMState
    {
        public RepeatMessage(CallMan cm)
        {
            super("RepeatMessage", cm);
        }

        public void start()
        {
            // Cursor adjustment must come before playNext, which immediately re-increments it.
            repeatMessage();
            playNext();
        }
    }

    private class SaveMessage extends PromptCMState
    {
        private boolean bAtMaxArchived;

        public SaveMessage(CallMan cm)
        {
            super("SaveMessage", cm, "P.message_saved");
            // The archive limit is checked once at construction; the same flag decides both the
            // spoken prompt and whether the save happens.
            bAtMaxArchived = isAtMaxArchived();
        }

        /**
         * Archiving runs only after the confirmation prompt has played, and not at all when the
         * archive is full.
         */
        protected void promptPlayed() { if (!bAtMaxArchived) saveMessage(); }

        public Prompt getPrompt()
        {
            return new AtomPrompt(bAtMaxArchived ? 
                "P.too_many_saved_messages" : "P.message_saved");
        }

        public CMState getNextState() { return new PlayNext(cm); }

        public void handleCancel() { PlayMessagesCMState.this.handleCancel();    }

        public void handleUrgent(Call c)
	{ 
	    PlayMessagesCMState.this.handleUrgent(c); 
	}
    }

    private class BackMessage extends CMState
    {
        public BackMessage(CallMan cm)
        {
            super("BackMessage", cm);
        }

        public void start()
        {
            backMessage();
            playNext();
        }
    }

    private class MessageDate extends PromptCMState
    {
        public MessageDate(CallMan cm)
        {
            super("MessageDate", cm);
        }

        public Prompt getPrompt()
        {
            // Uses the same time source as the date preamble: next delivery time for reminders,
            // timestamp otherwise.
            return new TimeDatePrompt(new Date(getMessageTime()), true);
        }

        public CMState getNextState() { return new PlayNext(cm); }

        public void handleCancel() { PlayMessagesCMState.this.handleCancel();    }

        public void handleUrgent(Call c)
	{ 
	    PlayMessagesCMState.this.handleUrgent(c); 
	}
    }

    private class MessageTime extends PromptCMState
    {
        public MessageTime(CallMan cm)
        {
            super("MessageTime", cm);
        }

        public Prompt getPrompt()
        {
            // Speaks only the time of day; afterwards PlayNext advances past the message rather
            // than replaying it.
            return new TimePrompt(new Date(getMessageTime()));
        }

        public CMState getNextState() { return new PlayNext(cm); }

        public void handleCancel() { PlayMessagesCMState.this.handleCancel();    }

        public void handleUrgent(Call c)
	{ 
	    PlayMessagesCMState.this.handleUrgent(c); 
	}
    }
}
