package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 This class is a set of TextMessages for MessageMan.
 @see MessageMan
 @see TextMessage
 */
public class TextMessageSet
{
    // Instance creation
    private Vector vTextMessage = new Vector();

    /**
     Add a message into the message set.
     @param tm the message to add
     */
    public void        addMulti(TextMessage tm)
    { vTextMessage.addElement(tm); }

    /**
     Get the <i>i</i>th message in the set.
     @param i the index of the message to get
     @return the <i>i</i>th message in the set
     */
    public TextMessage elementAt(int i)
    { return (TextMessage)vTextMessage.elementAt(i); }

    /**
     Set the <i>i</i>th message in the set.
     @param i the index of the message set
     @param tm the TextMessage to set 
     */
    public void        setElementAt(TextMessage tm,int i)
    { vTextMessage.setElementAt(tm,i); }

    /**
     Get the size of this message set.
     @return the size of this set
     */
    public int         size()
    { return vTextMessage.size(); }
    
    /** 
     Sort the text messages in this set in-place by 
     iTimeStamp
     */
    public void        sort()
    {
        // Exchange sort into ascending timestamp order, oldest first. It is quadratic, and
        // messages with equal timestamps may change relative order.
        for (int i=0;i<size();i++) {
            for (int j=i+1;j<size();j++) {
                if (elementAt(j).iTimeStamp < elementAt(i).iTimeStamp) {
                    TextMessage tmI = elementAt(i);
                    setElementAt(elementAt(j),i);
                    setElementAt(tmI,j);
                }
            }
        }
    }

    /** 
     Read a text message set from a data stream.
     @param dis the data stream
     @return the read message set
    */
    public static TextMessageSet read(DataInputStream dis)
        throws IOException
    {
        TextMessageSet tms = new TextMessageSet();
        // A zero or negative count reads no messages.
        int c=dis.readInt();
        while (c-- > 0) tms.addMulti(TextMessage.read(dis));
        return tms;
    }

    /**
     Write this text message set to a data stream.
     @param dos the data stream
    */
    public void write(DataOutputStream dos)
        throws IOException
    {
        int c=size();
        // The count goes first, matching what read expects.
        dos.writeInt(c);
        for (int i=0;i<c;i++) {
            elementAt(i).write(dos);
        }
    }
}
