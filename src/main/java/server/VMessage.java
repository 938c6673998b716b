/*
 * Voice or call message record built on Message; it adds a type, a priority and a reminder count
 * to the time stamp, status, sender and recipient kept by the base class. Type and status are bit
 * masks tested with hasType and hasStatus, and the name tables saType and saStatus are indexed by
 * bit position. The sound file is named from the sender and time stamp, and getFromPrompt builds
 * the spoken header from that sender. There are two serial forms: a binary protocol form that
 * carries the reminder only when peerCompatibility(ControlStream.V6) holds, and a named key-value
 * form.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FilePrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.io.File;
import java.io.IOException;

//
// VMessage - Voice Message.
//

public class VMessage extends Message
{
    // Message types.

    public static final int mtVoice               = 1;
    /**
     * Type bits: mtVoice is bit 0 and mtCall is bit 1, matching saType, so mtAll is 3.
     */
    public static final int mtCall                = 2;
    public static final int mtAll                 = mtVoice | mtCall;

    // Message priorities.

    public static final int mpNormal              = 0;
    public static final int mpUrgent              = 1;

    // Message statuses.

    public static final int msNew                 = 1;
    /**
     * Status flags take one bit each, in the order of saStatus; a message may hold several at
     * once, e.g. New and Alerted together give 9.
     */
    public static final int msNotified            = 2;
    public static final int msDelivered           = 4;
    public static final int msAlerted             = 8;
    public static final int msDeleted             = 16;
    public static final int msArchived            = 32;

    /**
     * Equals 3: a message counts as undelivered while either New or Notified is set. msAll (7)
     * also covers Delivered, and VMessageMan clears it before setting a new delivery state.
     */
    public static final int msUndelivered         = msNew | msNotified;
    public static final int msAll                 = msUndelivered | msDelivered;

    // Message reminders.

    public static final int mtReminder            = 1;

    // Message instance data.

    private int iType;
    /**
     * Holds mpNormal or mpUrgent; isUrgent compares against mpUrgent only.
     */
    private int iPriority;
    /**
     * A value greater than 0 marks a voice reminder; constructors without this argument use 0.
     */
    private int iReminder;

    // Static data.

    public static final String[] saType           = { "Voice", "Call"    };
    /**
     * Index i names status bit i; getStatusString and the key-value form depend on this order.
     */
    public static final String[] saStatus         = { "New", "Notified", "Delivered", "Alerted", "Deleted", "Archived" };
    public static final String[] saPriority       = { "Normal", "Urgent" };

    
    /**
     * These three constructors create the message as msNew; bUrgent picks mpUrgent or mpNormal.
     */
    public VMessage(long iTimeStamp, int iType, String sFrom, String sTo, boolean bUrgent)
    {
        this(iTimeStamp, msNew, iType, sFrom, sTo, bUrgent ? mpUrgent : mpNormal);
    }

    public VMessage(long iTimeStamp, int iType, String sFrom, String sTo, boolean bUrgent, int iReminder)
    {
        this(iTimeStamp, msNew, iType, sFrom, sTo, bUrgent ? mpUrgent : mpNormal, iReminder );
    }

    public VMessage(long iTimeStamp, int iType, String sFrom, String sTo, int iPriority, int iReminder)
    {
        this(iTimeStamp, msNew, iType, sFrom, sTo, iPriority, iReminder);
    }

    public VMessage(VMessage m)
    {
        super(m);
        this.iType = m.iType;
        this.iPriority = m.iPriority;
        this.iReminder = m.iReminder;
    }
    public VMessage(long iTimeStamp, int iStatus, int iType, String sFrom, String sTo, int iPriority )
    {
       this( iTimeStamp, iStatus, iType, sFrom, sTo, iPriority, 0);
    }
    /**
     * Every other public constructor except the copy constructor ends up here.
     */
    public VMessage(long iTimeStamp, int iStatus, int iType, String sFrom, String sTo, int iPriority, int iReminder )
    {
        super(iTimeStamp, iStatus, sFrom, sTo);
        this.iType = iType;
        this.iPriority = iPriority;
        this.iReminder = iReminder;
    }

    /**
     * Used by read, which fills the fields from the stream.
     */
    private VMessage()
    {
    }

    public VMessage copy()
    {
        return new VMessage(this);
    }

    public boolean isVMessage()
    {
        return true;
    }

    public int getType()
    {
        return iType;
    }

    public boolean isNew()
    {
        return hasStatus(msNew);
    }

    /**
     * Compares every field, status included, so the same message before and after a status change
     * is unequal. As an overload taking VMessage, it is not reached through an Object reference.
     */
    public boolean equals(VMessage m)
    {
        return iTimeStamp == m.iTimeStamp && iStatus == m.iStatus && iType == m.iType &&
            sFrom.equals(m.sFrom) && sTo.equals(m.sTo) && iPriority == m.iPriority &&
            iReminder == m.iReminder;
    }

    public void setPriority(int iPriority)
    {
        this.iPriority = iPriority;
    }

    public int getPriority()
    {
        return iPriority;
    }

    /**
     * Builds the same path as getFileName, but from an entity's name and a given time stamp; e.g.
     * sender u1 at 1000 gives <dir>/u1-1000.wav.
     */
    public static String getFullFileName(Entity e, long iTimeStamp)
    {
        return e.getServer().getSystemInfo().getVMessageDir() + "/" + getPromptName(e.getName(), iTimeStamp) + ".wav";
    }

    /**
     * Chooses one of four prompt specifications by isVoiceReminder and isUrgent; each is paired
     * with pFrom, the sender party's name prompt for the recipient user.
     */
    public Prompt getFromPrompt(Server s)
    {
        Prompt pFrom = getFromParty(s).getNamePrompt(getToUser(s));
        if ( isVoiceReminder() )
        {
          if (isUrgent())
          {
            return new FatPrompt("P.urgent,P.reminder_urgent,1", pFrom);
          }
          else
          {
              return new FatPrompt("P.reminder_from,1", pFrom);
          }
        }
        else
        {
            if (isUrgent())
            {
              return new FatPrompt("P.urgent,P.urgent_message_from,1", pFrom);
            }
            else
            {
              return  new FatPrompt("P.message_from,1", pFrom);
            }
        }
    }

    /**
     * Looks the sender name up as an entity; VMessageMan treats null as a sender that no longer
     * exists.
     */
    public Party getFromParty(Server s)
    {
        return (Party)Entity.getEntity(s, sFrom);
    }

    public Prompt getPrompt()
    {
        return new FilePrompt(getPromptName());
    }

    public String getPromptName()
    {
        return getPromptName(sFrom, iTimeStamp);
    }

    public File getFile(Server s)
    {
        return new File(getFileName(s));
    }
    
    public String getFileName(Server s)
    {
        return s.getSystemInfo().getVMessageDir() + "/" + getPromptName() + ".wav";
    }

    /**
     * Joins sender and time stamp with a dash; this is the file's base name, without directory or
     * .wav.
     */
    private static String getPromptName(String sFrom, long iTimeStamp)
    {
        return sFrom + "-" + iTimeStamp;
    }

    public boolean isUrgent()
    {
        return iPriority == mpUrgent;
    }

    /**
     * Lists the names of the set bits in order; e.g. 5 (New, Delivered) gives New and Delivered,
     * and bits above the sixth are ignored.
     */
    public static StringSet getStatusString(byte byStatus)
    {
        StringSet ssStatus = new StringSet();
        for (int i = 0; i < saStatus.length; i++)
        {
            if (((byStatus >> i) & 1) == 1)
            {
                ssStatus.addMulti(saStatus[i]);
            }
        }

        return ssStatus;
    }

    /**
     * Uses the same bit-to-name mapping for types, so 3 gives Voice and Call.
     */
    public static StringSet getTypeString(byte byType)
    {
        StringSet ssType = new StringSet();
        for (int i = 0; i < saType.length; i++)
        {
            if (((byType >> i) & 1) == 1)
            {
                ssType.addMulti(saType[i]);
            }
        }
        return ssType;
    }

    /**
     * True if any bit of the mask is set, so mtAll matches either type.
     */
    public boolean hasType(int iTypeMask)
    {
    	return (iType & iTypeMask) != 0;
    }

    /**
     * Also an any-bit test: hasStatus(msUndelivered) holds for New or Notified.
     */
    public  boolean hasStatus(int iStatusMask)
    {
    	return (iStatus & iStatusMask) != 0;
    }
    public boolean isDeleted()
    {
        return hasStatus(msDeleted);
    }
    
    public boolean hasTypeAndStatus(int iTypeMask, int iStatusMask)
    {
        return hasType(iTypeMask) && hasStatus(iStatusMask);
    }

    public int getReminder()
    {
        return iReminder;
    }

    public void setReminder(int val)
    {
        iReminder = val;
    }

    /**
     * A reminder count of 0 or below means an ordinary message.
     */
    public boolean isVoiceReminder()
    {
        return ( iReminder>0 );
    }

    /**
     * Field order must match read: base fields, then type, then priority, then the reminder only
     * when peerCompatibility(ControlStream.V6) holds.
     */
    public void write(ProtocolDataOutputStream s) throws IOException
    {
        writeBase(s);
        s.writeInt(iType);
        s.writeInt(iPriority);
        
        if ( s.peerCompatibility(ControlStream.V6) )
        {
          s.writeInt( this.iReminder );
        }
    }

    /**
     * Mirrors write; a peer without V6 compatibility sends no reminder, so it stays 0.
     */
    public static VMessage read(ProtocolDataInputStream s) throws IOException
    {
        VMessage m = new VMessage();
        m.readBase(s);
        m.iType = s.readInt();
        m.iPriority = s.readInt();
        m.iReminder = 0;
        
        if (s.peerCompatibility(ControlStream.V6))
        {
          m.iReminder = s.readInt();
        }
        
        return m;
    }

    /**
     * Writes named fields; the recipient is not written, because read takes it from the user name.
     */
    public void write(VSDataOutputStream s)
    {
        s.write("Time Stamp", iTimeStamp);
        s.write("From", sFrom);
        s.write(VMessage.saType, iType);
        s.write(VMessage.saStatus, iStatus);
        s.write("Priority", VMessage.saPriority, iPriority);
        s.write("Reminder", iReminder);
    }

    /**
     * Missing fields fall back to time stamp 0, an empty sender, mtVoice, msNew, mpNormal and
     * reminder 0.
     */
    public static VMessage read(VSDataInputStream s, String sUserName) throws DLException
    {
        long iTimeStamp = s.read("Time Stamp", 0L);
        String sFrom = s.read("From", "");
        int iType = s.read(VMessage.saType, mtVoice);
        int iStatus = s.read(VMessage.saStatus, msNew);
        int iPriority = s.read("Priority", VMessage.saPriority, mpNormal);
        int iReminder = s.read("Reminder", 0);

        return new VMessage(iTimeStamp, iStatus, iType, sFrom, sUserName, iPriority, iReminder);
    }

    public static VMessage fromKVSet(String sUserName, KVSet kvs) throws DLException
    {
        return read(new VSDataInputStream(kvs), sUserName);
    }

    public String toString()
    {
      return "VMessage: Type: " + iType + " Priority" + iPriority + " Reminder: " + iReminder + " " + super.toString();
    }
}
