/*
 * Call that delivers one stored Message, voice or text, to its recipient. The constructor resolves
 * the sender party and recipient user and picks the recipient's voice or text message manager.
 * place checks availability and hands the call to the recipient's state as urgent or normal
 * incoming. Outcomes reach the manager through unavailable and disconnect, which both call
 * handleDelivery. The prompt methods build the ring and announcement the recipient hears, and
 * getInProgressState chooses the voice or text playback state.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MessageCall extends Call
{
    private static final Logger log = LoggerFactory.getLogger(MessageCall.class);
    private Message m;

    private Party pFrom;

    private User uTo;

    private MessageMan mm;

    public MessageCall(Server s, Message m)
    {
        // Priority is 2 for urgent messages and 0 otherwise.
        super(3, m.isUrgent() ? 2 : 0);
        this.m = m;
        pFrom = m.getFromParty(s);
        uTo = m.getToUser(s);
        // uTo must resolve to a user, because both managers are taken from it.
        if (m.isVMessage())
            mm = uTo.getVMessageMan();
        else
            mm = uTo.getTMessageMan();
    }

    public Party getCaller()
    {
        return (pFrom);
    }

    public boolean isMessage()
    {
        return (true);
    }

    public boolean isVMessage()
    {
        return m.isVMessage();
    }

    public boolean isEnunciatedTMessage()
    {
        // The && keeps voice messages away from the TMessage cast.
        return !m.isVMessage() && ((TMessage) m).isImmediateDelivery(uTo, getPriority());
    }

    public boolean isAutoAnswer(User uOther)
    {
        // Only non-urgent voice messages wait for the recipient to accept.
        return (m.isUrgent() || !m.isVMessage());
    }
    
    public Prompt getAutoAnswerPrompt(User uOther)
    {
    	return new CatPrompt( new SilencePrompt(1.0), m.getFromPrompt( uOther.getServer() ) );
    }

    public Message getMessage()
    {
        return m;
    }

    public void place()
    {
        log.info(LoggingUtils.makeLogLine(uTo, "Placing MessageCall"));
        // The same flags go to isAvailable and getAvailability, so the reported reason matches the
        // failed check.
        if (uTo.isAvailable(pFrom, iPriority, true, false))
        {
            if (m.isUrgent())
                uTo.getState().handleUrgent(this);
            else
                uTo.getState().handleIncoming(this);
        }
        else
            unavailable(uTo, uTo.getAvailability(pFrom, iPriority, true, false));
    }

    public void accept(Party pOther)
    {
        log.info(LoggingUtils.makeLogLine(uTo, "Accept in MessageCall"));
    }

    public void unavailable(Party pOther, int iReason)
    {
        mm.handleDelivery(m, iReason);
    }

    public void disconnect(Party pOther)
    {
        // Disconnect reports the fixed code 5 to the manager instead of a caller-supplied reason.
        mm.handleDelivery(m, 5);
    }

    public Prompt getPreBargeInAskToAcceptPrompt(User uOther)
    {
        log.info(LoggingUtils.makeLogLine(uTo, "Getting preBargeInAskToAcceptPrompt in MessageCall"));
        CatPrompt p = new CatPrompt();
        p.add(uOther.getRingTone(pFrom));
        if (uOther.isVerbalCallAnnouncement())
        {
            // The wording depends on whether the sender is a user and, for users, on urgency.
            if (pFrom.isUser())
                p.add(m.isUrgent() ? "P.can_you_take_an_urgent_message_from" : "P.can_you_take_a_message_from");
            else
                p.add("P.can_you_take_a_message");
        }
        return (p);
    }

    public Prompt getPostBargeInAskToAcceptPrompt(User uOther)
    {
        log.info(LoggingUtils.makeLogLine(uTo, "Getting postBargeInAskToAcceptPrompt in MessageCall"));
        CatPrompt p = new CatPrompt();
        // The sender's name is spoken only when verbal announcement is on and the sender is a
        // user; every other case gets a 0.05 second silence.
        if (uOther.isVerbalCallAnnouncement())
        {
            if (pFrom.isUser())
                p.add(pFrom.getNamePrompt(uOther));
            else
                p.add(new SilencePrompt(0.05));
        }
        else
            p.add(new SilencePrompt(0.05));
        return (p);
    }

    public Prompt getPressButtonToAcceptPrompt(User uOther)
    {
        log.info(LoggingUtils.makeLogLine(uTo, "getPressButtonToAcceptPrompt in MessageCall. uOther=", uOther));
        CatPrompt p = new CatPrompt();
        p.add(uOther.getRingTone(pFrom));
        if (uOther.isVerbalCallAnnouncement())
        {
            if (pFrom.isUser())
            {
                // The sender's name prompt fills the FatPrompt slot.
                if (m.isUrgent())
                    p.add(new FatPrompt("P.press_call_to_take_an_urgent_message_from,1", pFrom.getNamePrompt(uOther)));
                else
                    p.add(new FatPrompt("P.press_call_to_take_a_message_from,1", pFrom.getNamePrompt(uOther)));
            }
            else
                p.add("P.press_call_to_take_a_message");
        }
        return (p);
    }

    public CMState getInProgressState(CallMan cm)
    {        
        // Auto-answer is computed for the recipient and passed to the chosen playback state.
        return m.isVMessage() ? new PlayVMessagesCMState(cm, m, isAutoAnswer(uTo), this) :
                                new PlayTMessagesCMState(cm, m, isAutoAnswer(uTo), this);
    }
}
