/*
 * Keeps the most recent cMaxLines strings in a ring array, with running totals of every line and
 * character ever added. It can render the held lines as text, or save and restore its whole state
 * through data streams. iOldest indexes the oldest slot and cLines counts the live ones; add,
 * getLine and toString map a logical position to a slot as (iOldest + position) % cMaxLines. write
 * and read use the same field order, so a stream written by one rebuilds the buffer with the
 * other.
 */
package util;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class LineBuffer 
   {
    private int cMaxLines; 
    private String[] saLines;
    private int iOldest;
    private int cLines;
    private StringBuffer sb;
    /**
     * cTotal and cTotalChars keep growing after old lines are overwritten; only clear resets them.
     */
    private int cTotal;
    private int cTotalChars;
    
    public LineBuffer( int cMaxLines )
       {
        this.cMaxLines = cMaxLines;
        saLines = new String[ cMaxLines ];
        sb = new StringBuffer();
       }

    /***************************************************************************
     * Clear the buffer.
     ***************************************************************************/

    public synchronized void clear()
       {
        // Slots are not emptied; with cLines at zero no reader looks at them, and add overwrites
        // them from slot 0.
        iOldest = 0;
        cLines = 0;
        cTotalChars = 0;
        cTotal = 0;
       }
    
    /***************************************************************************
     * Add a string to the line buffer.
     ***************************************************************************/

    public synchronized void add( String sLine )
       {
        // Position cLines is one past the newest, so when the buffer is full the write wraps onto
        // the oldest slot. With cMaxLines 3 holding a, b, c in slots 0 to 2, adding d writes slot
        // 0 and moves iOldest to 1, leaving b, c, d.
        saLines[ ( iOldest + cLines ) % cMaxLines ] = sLine;
           
        if ( cLines < cMaxLines )
           cLines++;
        else
           iOldest = ( iOldest + 1 ) % cMaxLines;
        
        cTotal++;
        cTotalChars += sLine.length();
       }

    /***************************************************************************
     * Add a string to the line buffer.
     ***************************************************************************/

    public synchronized void add( String sLine, boolean bAppend )
       {
        // Set the last entry on the line buffer
        
        if ( cLines == 0 || !bAppend ) 
           add( sLine );
        else
           {
            // The text is joined onto the newest line, so cTotal stays the same while cTotalChars
            // grows.
            int iLine = ( iOldest + ( cLines - 1 ) ) % cMaxLines;
            saLines[ iLine ] += sLine;
            
            cTotalChars += sLine.length();
           }
       }
    
    /***************************************************************************
     * Return the number of lines available. 
     ***************************************************************************/

    public int getCountLines()
       {
        return cLines;
       }
    
    /***************************************************************************
     * Return the total number of lines.
     ***************************************************************************/

    public int getCountTotal()
       {
        return cTotal;
       }
    
    /***************************************************************************
     * Return the total number of characters.
     ***************************************************************************/

    public int getCountTotalChars()
       {
        return cTotalChars;
       }
    
    /***************************************************************************
     * Return a line from the line buffer. 
     ***************************************************************************/

    public synchronized String getLine( int i )
       {
        // Position 0 is the oldest line; callers pass 0 to getCountLines() - 1, and each returned
        // line carries a trailing newline.
        return saLines[ ( iOldest + i ) % cMaxLines ] + '\n';
       }

    /***************************************************************************
     * Return all of the data in the line buffer.
     ***************************************************************************/

    @Override
    public synchronized String toString()
       {
        sb.setLength( 0 );
        
        int i = iOldest;
        int c = cLines;
        
        // Walks exactly cLines slots from the oldest, wrapping at the array end, so unused or
        // stale slots never appear.
        while( c-- > 0 )
           {
            sb.append( saLines[ i ] );
            sb.append( '\n' );
            
            i = ( i + 1 ) % cMaxLines;
           }
        
        return sb.toString();
       }
    
    /***************************************************************************
     * Write the line buffer.
     ***************************************************************************/

    public synchronized void write( DataOutputStream dos ) throws IOException
       {
        dos.writeInt( cMaxLines );
        dos.writeInt( iOldest );
        dos.writeInt( cLines );
        dos.writeInt( cTotal );
        dos.writeInt( cTotalChars );
        
        // All cMaxLines slots are written, not just the live ones, with null written as an empty
        // string, so read can refill the array slot for slot.
        for ( int i = 0 ; i < cMaxLines ; i++ )
           {
            if ( saLines[ i ] == null )
               dos.writeUTF( "" );
            else
               dos.writeUTF( saLines[ i ] );
           }
       }

    /***************************************************************************
     * Read the snapshot and recreate the buffer.
     ***************************************************************************/

    public static LineBuffer read( DataInputStream dis ) throws IOException
       {
        // The capacity comes first in the stream and sizes the new array before the counters and
        // slots are read back.
        LineBuffer lb = new LineBuffer( dis.readInt() );
        
        lb.iOldest = dis.readInt();
        lb.cLines = dis.readInt();
        lb.cTotal = dis.readInt();
        lb.cTotalChars = dis.readInt();

        for ( int i = 0 ; i < lb.cMaxLines ; i++ )
           {
            String s = dis.readUTF(); 
        
            lb.saLines[ i ] = s;
           }
        
        return lb;
       }

    /***************************************************************************
     * Copy from another line buffer.
     ***************************************************************************/

    public synchronized void copy( LineBuffer lb )
       {
        iOldest = lb.iOldest;
        cLines = lb.cLines;
        cTotal = lb.cTotal;
        cTotalChars = lb.cTotalChars;
        
        // Copies lb's slots by index and keeps this buffer's own capacity, so lb must not be
        // larger than this buffer; only this object's lock is held while lb is read.
        for ( int i = 0 ; i < lb.cMaxLines ; i++ )
           {
            saLines[ i ] = lb.saLines[ i ];
           }      
       }
   }
