package server;

import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This is a base class for other manager classes that send message to users.  It contains the
 * business logic for handling the sending of messages.
 */
public abstract class MessageMan
{
    private static final Logger log = LoggerFactory.getLogger(MessageMan.class);

    // A queue for messages waiting to be called back.  Currently there is
    // only a single message queue for all users.
    protected static MessageQueue q; 
    
    // The timestamp that was most recently assigned by this class.
    protected static long iLastTimeStamp;
    private static ServerConfig sc;
    private static StringSet ssMsgEnunciateModeSmartphone;
    private static StringSet ssMsgEnunciateMode;

    protected User u;
    protected Server s;
    protected DB db;
    protected ApplicationEventMan aem;
    private static final String emDefaultString = "0";

    /**
     * Initializes the message manager.
     * @param s the system server
     */
    public static void init(Server s)
    {
        sc = s.getConfig();
        q = new MessageQueue(s);
    }

    /**
     * Starts the message manager.  Enunciate mode values that fail validation
     * are logged and ignored.
     */
    public static void start() {
        // Must run after init(), which sets sc. Until start() runs, both enunciate mode getters
        // return null. A missing property falls back to the single value "0".
        ssMsgEnunciateModeSmartphone = validate("MsgEnunciateModeSmartphone", StringSet.fromDelimited(sc.getMessageEnunciateModeSmartphone(emDefaultString), ","));
        ssMsgEnunciateMode = validate("MsgEnunciateMode", StringSet.fromDelimited(sc.getMessageEnunciateMode(emDefaultString), ","));
    }

    /**
     * An accepted value ends in exactly one digit, optionally preceded by text that ends in a
     * colon. For example "3" and "a:b:7" pass, but "12" and "a7" do not.
     */
    private static Pattern pMsgEnunciateMode = Pattern.compile("((|.*:)|.*:)[0-9]");
    private static StringSet validate(String sProperty, StringSet ssMode) {
        StringSet sValidated = new StringSet();

        for(int i = 0; i < ssMode.size(); ++i) {
            // Values are trimmed before matching, so spaces around the commas are allowed, and the
            // trimmed form is what gets stored.
            String sMode = ssMode.elementAt(i).trim();
            if (!pMsgEnunciateMode.matcher(sMode).matches()) {
                log.warn("WARNING: Failed to validate pattern for enunciate mode property '" + sProperty + "' value '" + sMode + "'.  This value will be ignored.");
            } else {
                sValidated.add(sMode);
            }

        }
        return sValidated;
    }

    public static StringSet getMessageEnunciateModeSmartphone() { return ssMsgEnunciateModeSmartphone; }
    public static StringSet getMessageEnunciateMode() { return ssMsgEnunciateMode; }

    /**
     * Constructor.
     * @param u the recipient user
     */
    public MessageMan(User u)
    {
        this.u = u;
        this.s = u.getServer();
        this.db = s.getDB();
        this.aem = s.getApplicationEventMan();
    }

    /**
     * Returns the recipient user.
     * @return the recipient user
     */
    public User getUser()
    {
        return u;
    }

    /**
     * Returns the system server.
     * @return the system server
     */
    public Server getServer()
    {
        return s;
    }

    /**
     * Returns a unique timestamp, always greater than the previously
     * assigned one.
     */
    public static long getUniqueTimeStamp()
    {
        // Taking the max keeps stamps strictly increasing even when the clock has not advanced or
        // has gone back. Two calls within the same millisecond 1000 yield 1000 and then 1001.
        iLastTimeStamp = Math.max(System.currentTimeMillis(),
            iLastTimeStamp + 1);
        return(iLastTimeStamp);
    }

    /**
     * Lets the UI know that it should expect an update about
     * this user soon.
     */
    protected void notifyPreUpdate()
    {
        s.getClusterMan().notifyPreUpdate(u.getName());
    }

    /**
     * Writes a log message.
     */
    protected static void logMessage(Message m, boolean bNow)
    {
        // Voice messages are logged with their timestamp as the ID. Any other message must be a
        // TMessage, or the cast throws.
        long iMessageID = m.isVMessage() ?
            m.getTimeStamp() : ((TMessage)m).getMessageID();

        log.info("{}{} Message with MessageID={} to {} {}.",
                m.isUrgent() ? "Urgent " : "",
                m.isVMessage() ? "Voice" : "Text",
                iMessageID,
                m.getTo(),
                bNow ? "delivered now." : "queued for later."
        );
    }

    /**
     * Handles the delivery results of the specified message.
     * @param m the message
     * @param iResult the result
     */
    public abstract void handleDelivery(Message m, int iResult);

    /**
     * Queue for staging messages on the way to being delivered.
     */
    protected static class MessageQueue extends Queue
    {
        // System server
        private Server s;

        // Message dispatch event
        private DispatchEvent ev;

        // 5 second delay for making the next call attempt.
        private static final long cDispatchMillis = 5000;

        /**
         * Constructor.
         */
        public MessageQueue(Server s)
        {
            super(10);
            this.s = s;
        }

        /**
         * Posts a message for delivery, dispatching it immediately if
         * possible and queueing it otherwise.
         */
        public void post(Message m)
        {
            // Immediate dispatch happens only when nothing is queued, so a new message can never
            // overtake ones already waiting.
            if (size() == 0 && s.getSpeechPortMan().isPortAvailableForMessages())
            {
                dispatch(m);
            }
            else
            {
                enqueueObject(m);
                checkCreateDispatchEvent();
                logMessage(m, false);
            }
        }

        /**
         * Initiate dispatching if not already active.
         */
        private void checkCreateDispatchEvent()
        {
            // At most one dispatch event is pending at a time. It is cleared once the queue
            // drains.
            if (ev == null)
            {
                ev = new DispatchEvent();
                s.post(cDispatchMillis, ev);
            }
        }

        /**
         * Places a call for the message if it is new.
         */
        private void dispatch(Message m)
        {
            // A message that is no longer new is dropped here, with no call and no log line.
            if (m.isNew())
            {
                logMessage(m, true);
                MessageCall c = new MessageCall(s, m);
                c.place();
            }
        }

        /**
         * Event class.
         */
        private class DispatchEvent extends Q.Event
        {
            /**
             * {@inheritDoc}
             *
             */
            @Override
            public void log()
            {
            }


            /**
             * {@inheritDoc}
             *
             */
            @Override
            public void dispatch()
            {
                // Drains as many messages as there are free ports. Any left over are retried every
                // 5 seconds by re-posting this same event.
                while (size() > 0 &&
                    s.getSpeechPortMan().isPortAvailableForMessages())
                {
                    MessageQueue.this.dispatch((Message)dequeueObject());
                }

                if (size() > 0)
                {
                    s.post(cDispatchMillis, this);
                }
                else
                {
                    // Clearing ev lets the next post() schedule a fresh dispatch event.
                    ev = null;
                }
            }
        }
    }
}
