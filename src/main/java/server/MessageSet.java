package server;

import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.IOException;
import java.util.Vector;

/**
 * A set of messages, continuous or recorded.
 */
public class MessageSet
{
    // A set of messages, continuous or recorded.
    protected Vector vMessages;

    //------------------------------------------------------------------------
    // Constructor

    /**
     * Constructor for an empty message set.
     */
    public MessageSet()
    {
        vMessages = new Vector();
    }

    /**
     * Creates a new message set with the specified initial message.
     * @param m an initial message
     */
    public MessageSet(Message m) {
        this();
        add(m);
    }

    //------------------------------------------------------------------------
    // Members

    /**
     * Returns the indexed message.
     * @param i the message index (0-based)
     * @return the message
     */
    protected Message get(int i)
    {
        return (Message)vMessages.elementAt(i);
    }

    /**
     * Adds a message to the set.
     * @param m the message to add
     * @return true if the message was added, false if an equal
     * message already existed in the set
     */
    public boolean add(Message m)
    {
        // Duplicates are detected with Message.equals. Use addMulti to bypass this check.
        if (vMessages.contains(m))
        {
            return(false);
        }
        else
        {
            vMessages.addElement(m);
            return(true);
        }
    }

    /**
     * Adds a message to the set allowing multiples.
     * @param m the message to add
     */
    public void addMulti(Message m)
    {
        vMessages.addElement(m);
    }

    /**
     * Add a message set to this one.
     * @param ms a message set
     */
    public void add(MessageSet ms)
    {
        int c = ms.size();
        for (int i = 0; i < c; i++)
        {
            // Goes through the de-duplicating add, so messages already present are skipped rather
            // than repeated.
            add(ms.get(i));
        }
    }

    /**
     * Removes a message to via its timestamp and recipient.
     * @param m the message to remove
     */
    public void remove(Message m)
    {
        remove(
            m.getTimeStamp(), m.getTo());
    }

    private void remove(long iTimeStamp, String sTo) {
        // Matches on timestamp and recipient rather than equals, so every entry sharing both
        // fields is a candidate for removal.
        for (int i = 0; i < size(); i++) {
            Message m = get(i);
            if (m.getTimeStamp() == iTimeStamp && m.getTo().equals(sTo)) {
                vMessages.removeElement(m);
                i--;
            }//if
        }//for
    }//remove()

    /**
     * Searches for the first occurence of the given argument, equality testing
     * is done using the equals method.
     * @param m the message
     * @return the index position in this MessageSet of the first occurence of the argument, or
     * -1 if not found.
     */
    public int indexOf(Message m)
    {
        return(vMessages.indexOf(m));
    }

    /**
     * Tests if a specified message is in this set.
     * @param m the message
     * @return true if the message is in this set, false if not
     */
    public boolean contains(Message m)
    {
        return(vMessages.contains(m));
    }

    /**
     * Assigns the given indexed message to be a new message.
     * @param m the new message
     * @param i the message index
     */
    public void setElementAt(Message m, int i)
    {
        Debug.assertx(0 <= i && i <= size());
        vMessages.setElementAt(m, i);
    }

    /**
     * Returns the number of messages in the set.
     * @return the size of the set
     */
    public int size()
    {
        return(vMessages.size());
    }

    /**
     * Returns whether the set contains any messages.
     * @return whether the set contains any messages
     */
    public boolean isEmpty()
    {
        return(size() == 0);
    }

    /**
     * Returns true if the set contains any urgent message
     * @return true if the set contains any urgent message
     */
    public boolean hasUrgent()
    {
        for (int i = 0; i < size(); i++)
        {
            if (get(i).isUrgent())
            {
                return(true);
            }
        }

        return(false);
    }

    /**
     * Sorts the messages by swapping out-of-order pairs.  If bOlderFirst,
     * then the oldest message is first, followed by successively newer
     * messages; if !bOlderFirst, then the newest message is first,
     * followed by successively older messages.
     */
    public void sort(boolean bOlderFirst)
    {
        // This is an exchange sort: each position is compared against every later one, giving
        // n(n-1)/2 precedes() calls, e.g. 45 for 10 messages.
        int c = size();

        for (int i = 0; i < c; i++)
        {
            for (int j = i + 1; j < c; j++)
            {
                if (get(j).precedes(bOlderFirst, get(i)))
                {
                    Message mJ = get(j);
                    setElementAt(get(i), j);
                    setElementAt(mJ, i);
                }
            }
        }
    }

    /**
     * Writes a message set to the given output stream.
     * @param s the output stream
     */
    public void write(ProtocolDataOutputStream s)
        throws IOException
    {
        // The count is written first so the reader knows how many messages follow.
        s.writeInt(size());
        for (int i = 0; i < size(); i++)
        {
            get(i).write(s);
        }
    }

    /**
     * Writes a message set followed by an element end to the given output 
     * stream.  The sKey parameter is the name of the set from the WRITE_...
     * family of operations.
     * @param s the output stream
     * @param sKey the name of the field
     */
    public void write(VSDataOutputStream s, String sKey)
    {
        // Each message is wrapped in its own set element. The final endWriteSet closes the set
        // opened by writeSetX.
        s.writeSetX(sKey);
        for (int i = 0; i < size(); i++)
        {
            s.writeSet();
            get(i).write(s);
            s.endWriteSet();
        }
        s.endWriteSet();
    }
}
