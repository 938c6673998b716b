package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 TextMessage is responsible for representing a generic text 
 message.
 */
public class TextMessage
{
    // Constants    
    public static final int mtGeneric           = 0;
    public static final int mtConsole           = 1;
    public static final int mtEMail             = 2;
    public static final int mtVMI               = 3;
    public static final int mtAlert             = 4;
    public static final int mtHighPriVMI        = 5;

    /**
     * Status values are bit flags; msNew is the absence of every flag.
     */
    public static final int msNew               = 0x00;
    public static final int msDelivered         = 0x01;
    public static final int msRead              = 0x02;
    public static final int msDeleted           = 0x04;
    public static final int msArchived          = 0x08;
    public static final int msAlerted           = 0x10;
    public static final int msUrgent            = 0x20;

    /** The individual states can be combined by OR'ing them */
    private static final String[] saStatus = {
        "D", "R", "X", "S", "A", "U"
    };

    // Instance variables.
    //
    public int              iType, iSeqNo;
    public long             iTimeStamp;
    public String           sHeader;
    public String           sText;
    /**
     * All status flags fit in the low six bits, so one byte carries the combined state on the
     * stream.
     */
    public byte             byStatus;
    public String           sFrom;
    public String           sFromUserName;

    /**
     Construct a new message with individual values
    */
    public TextMessage(int iType,int iSeqNo,String sHeader,String sText,byte byStatus,long iTimeStamp,String sFrom,String sFromUserName)
    {
        this.iType           = iType;
        this.iSeqNo          = iSeqNo;
        this.sHeader         = sHeader;
        this.sText           = sText;
        this.byStatus        = byStatus;
        this.iTimeStamp      = iTimeStamp;
        this.sFrom           = sFrom;
        this.sFromUserName   = sFromUserName;
    }

    /** Construct a new message */
    public TextMessage()
    {
        // A default message starts out flagged as deleted, not as new.
        this(mtGeneric,0,"","",(byte)msDeleted,0,"","");
    }

    /** Construct a copy of tm */
    public TextMessage(TextMessage tm)
    {
        // Every field is a primitive or an immutable String, so copying the fields gives an
        // independent message.
        this(tm.iType,tm.iSeqNo,tm.sHeader,tm.sText,(byte)tm.byStatus,
             tm.iTimeStamp,tm.sFrom,tm.sFromUserName);
    }

    /**
     Deep copy of this text message
     @return copy of this text message
     */
    public TextMessage copy()
    {
        return new TextMessage(this);
    }

    /**
     Read a text message from a datastream
     @param dis the datastream to read from
     @return the text message read
     */
    public static TextMessage read(DataInputStream dis) throws IOException
    {
        // Fields are read in exactly the order write emits them; changing one side without the
        // other corrupts the stream.
        int    iType       = dis.readInt();
        int    iSeqNo      = dis.readInt();
        // readUTF expects the length-prefixed modified UTF-8 that writeUTF produces.
        String sHeader     = dis.readUTF();
        String sText       = dis.readUTF();
        byte   byStatus    = dis.readByte();
        long   iTimeStamp  = dis.readLong();
        String sFrom       = dis.readUTF();
        String sFromUserName = dis.readUTF();

        return new TextMessage(iType,iSeqNo,sHeader,sText,byStatus,iTimeStamp,
                               sFrom,sFromUserName);
    }

    /**
     Write this text message to a datastream
     @param dos the datastream to write to
    */
    public void write(DataOutputStream dos) throws IOException
    {
        dos.writeInt(iType);
        dos.writeInt(iSeqNo);
        // writeUTF throws UTFDataFormatException when an encoded string exceeds 65535 bytes, and a
        // null string field cannot be written.
        dos.writeUTF(sHeader);
        dos.writeUTF(sText);
        dos.writeByte(byStatus);
        dos.writeLong(iTimeStamp);
        dos.writeUTF(sFrom);
        dos.writeUTF(sFromUserName);
    }

    /**
     Get the status string of a status flag. Combined states
     give the concatenated letters of each set state.
     @param byStatus the status
     @return the status string for byStatus
     */
    public static String getStatusString(byte byStatus)
    {
        // msNew has no bits set, so it gets its own letter; otherwise bit i maps to saStatus[i].
        // For example, 0x03 gives "DR" and 0x24 gives "XU".
        if (byStatus == msNew) return "N";
        String sStatus="";
        for (int i=0;i<saStatus.length;i++) {
            if (((byStatus>>i)&1) == 1) sStatus += saStatus[i];
        }
        return sStatus;
    }
    
    public String toString()
    {
        return "SeqNo="+iSeqNo+
            " Status="+getStatusString(byStatus)+
            " From="+sFrom+" FromUserName="+sFromUserName+
            " Timestamp="+iTimeStamp+
            " Header="+sHeader+
            " Text="+getTextPrefix();
    }    

    private String getTextPrefix()
    {
        // Keeps the log line short: text longer than 50 chars is cut to its first 50 plus "...".
        if (sText.length()<=50) return sText;
        return sText.substring(0,50)+"...";
    }
}
