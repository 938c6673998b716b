/*
 * Abstract base for messages delivered to users, holding a timestamp, a status bit mask and sender
 * and recipient names. Subclasses supply urgency, newness, prompts and both write forms, and they
 * use writeBase and readBase to serialize the four shared fields in one fixed order. toKVSet runs
 * the subclass's VSDataOutputStream write against a VSDataBackupStream and returns the key-value
 * set it collected.
 */
package server;

import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.prompt.Prompt;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.util.Date;

/**
 * Base class for messages delivered to users.
 */

abstract public class Message
{
    protected static long iLastTimeStamp = 0;

    protected long iTimeStamp;

    /**
     * Bit flags that hasStatus, addStatus and removeStatus test, set and clear with masks.
     */
    protected int iStatus;

    protected String sFrom, sTo;

    public Message(long iTimeStamp, int iStatus, String sFrom, String sTo)
    {
        this.iTimeStamp = iTimeStamp;
        this.iStatus = iStatus;
        this.sFrom = sFrom;
        this.sTo = sTo;
    }

    public Message(Message m)
    {
        this(m.iTimeStamp, m.iStatus, m.sFrom, m.sTo);
    }

    /**
     * Leaves the fields at their defaults so readBase can fill them.
     */
    protected Message()
    {
    }

    abstract public boolean isNew();

    public boolean isVMessage()
    {
        return (false);
    }

    public boolean isVoiceReminder()
    {
        return (false); 
    }
    
    abstract public boolean isUrgent();

    public long getTimeStamp()
    {
        return (iTimeStamp);
    }

    public void setTimeStamp(long iTimeStamp)
    {
        this.iTimeStamp = iTimeStamp;
    }

    public int getStatus()
    {
        return (iStatus);
    }

    public void setStatus(int iStatus)
    {
        this.iStatus = iStatus;
    }

    public String getFrom()
    {
        return (sFrom);
    }

    public String getTo()
    {
        return (sTo);
    }

    public String getResponses()
    {
        return ("");
    }

    public User getToUser(Server s)
    {
        return (s.getUserMan().getUser(sTo));
    }

    public User getFromUser(Server s)
    {
        return (s.getUserMan().getUser(sFrom));
    }

    abstract public Party getFromParty(Server s);

    public boolean hasStatus(int iStatusMask)
    {
        // True if any bit of the mask is set: status 6 with mask 2 gives true, and with mask 9
        // gives false.
        return ((iStatus & iStatusMask) != 0);
    }

    public void addStatus(int iStatusMask)
    {
        iStatus |= iStatusMask;
    }

    public void removeStatus(int iStatusMask)
    {
        iStatus &= ~iStatusMask;
    }

    public boolean precedes(boolean bOlderFirst, Message m)
    {
        // An urgent message always precedes a non-urgent one; otherwise the XOR decides by time.
        // With bOlderFirst true and timestamps 100 versus 200, 100 > 200 is false, so true ^ false
        // is true and the older message precedes; equal timestamps give bOlderFirst itself.
        return ((isUrgent() != m.isUrgent()) ? isUrgent() : (bOlderFirst ^ (iTimeStamp > m.iTimeStamp)));
    }

    public abstract Prompt getFromPrompt(Server s);

    public abstract Prompt getPrompt();

    abstract public void write(ProtocolDataOutputStream s) throws IOException;

    abstract public void write(VSDataOutputStream s);

    /**
     * The order must match readBase: timestamp, status, from, to.
     */
    protected void writeBase(DataOutputStream s) throws IOException
    {
        s.writeLong(iTimeStamp);
        s.writeInt(iStatus);
        s.writeUTF(sFrom);
        s.writeUTF(sTo);
    }

    protected void readBase(DataInputStream s) throws IOException
    {
        iTimeStamp = s.readLong();
        iStatus = s.readInt();
        sFrom = s.readUTF();
        sTo = s.readUTF();
    }

    public String getDateString()
    {
        return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(new Date(iTimeStamp));
    }

    public KVSet toKVSet()
    {
        VSDataOutputStream s = new VSDataBackupStream();
        write(s);
        return (s.getKVSet());
    }

    @Override
    public String toString()
    {
        return ("Message: TimeStamp: " + iTimeStamp + " Status: " + iStatus + " From: " + sFrom + " To: " + sTo);
    }
}
