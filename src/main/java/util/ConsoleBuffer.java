/*
 * Moves console printing off the callers' threads. println queues lines into a fixed ring of slots
 * under the object's lock, and run takes them off in order and prints them, waiting while the
 * queue is empty. Interrupting the thread ends run.
 */
package util;

public class ConsoleBuffer extends Thread
   {
    private static final int cMaxLines = 1000;
    private String[] sLines = new String[ cMaxLines ];
    private int cLines;
    private int iNewest;
    private int iOldest;
    
    public ConsoleBuffer()
       {
        super( "ConsoleBuffer" );
       }
    
    public synchronized void println( String sLine )
       {
        // Once cMaxLines-1 lines are waiting, one marker line fills the last slot, and later lines
        // are dropped until the printer drains some.
        if ( cLines == cMaxLines-1 )
           enqueue( "Maxed out console buffer!" );
        else if ( cLines < cMaxLines - 1 )
           enqueue( sLine );

       }
    
    @Override
    public void run()
       {
        for(;;)
           {
            try
               {
                String sLine = dequeue();
                
                System.out.println( sLine );
               }
            catch( InterruptedException e )
               {
                return;
               }
           }
       }
    
    /**
     * Called only from println, which holds the lock that notify requires.
     */
    private void enqueue( String sLine )
       {
        if ( ++iNewest == cMaxLines  )
           iNewest = 0;
        
        sLines[ iNewest ] = sLine;
        
        if ( cLines++ == 0 )
           {
            iOldest = iNewest;
            notify();
           }    
       }
    
    private synchronized String dequeue() throws InterruptedException
       {
        if ( cLines == 0 )
           wait();
        
        String sLine = sLines[ iOldest ];
        
        if ( ++iOldest == cMaxLines )
           iOldest = 0;
        
        cLines--;
        
        return sLine;
       }
 
   }
