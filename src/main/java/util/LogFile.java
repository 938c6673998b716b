/*
 * Writes lines to a series of log files in one directory and decides when to start the next file.
 * writeLine goes through openLogFile, which rotates at local midnight, after more than cMaxLines
 * lines, or after startNewLogFile; the line may also be echoed to a ConsoleBuffer thread. Before
 * each new file, deleteOldest removes the files with the oldest embedded date until fewer than
 * cMaxLogFiles remain. It recognises log files by root, extension and a date pattern chosen by the
 * format flag. A SaveTimer thread flushes the writer every cSaveMillis; close stops both threads
 * and closes the writer under the lock that writeLine and save use.
 */
package util;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileFilter;
import java.io.FileWriter;
import java.io.IOException;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import server.DebugX;

public class LogFile 
   {
    private String sDir;
    private String sRoot;
    private String sExt;
    private boolean bConsole;
    private long cSaveMillis;
    private FileWriter fw;
    private BufferedWriter bw;
    /**
     * Next local midnight in epoch milliseconds; zero means no file has been opened yet.
     */
    private long iMidnight;
    private ConsoleBuffer cb;
    private SimpleDateFormat df;
    private String sLogFileName;
    private int cLines;
    private int cMaxLines;
    private int cMaxLogFiles;
    private boolean bStartNew;
    private SaveTimer st;
    private java.util.regex.Pattern pLogFileName;
    /**
     * Full length of a log file name (root, date part and extension), used by match as a quick
     * filter.
     */
    private int pMatchLength;
    private int cPatternLength;
     
    private static final long cMillisPerDay = ( 1000 * 60 * 60 * 24 );
    /**
     * Time used for the latest file name, so later names never reuse an earlier time even if the
     * clock moves back.
     */
    private long iLast = 0;
    AtomicBoolean bDeleteInProgress;
    
    public LogFile( String sDir, String sRoot, String sExt, boolean bConsole, long cSaveMillis, 
                    int cMaxLines, int cMaxLogFiles )
       {
        this( sDir, sRoot, sExt, bConsole, cSaveMillis, cMaxLines, cMaxLogFiles, false );
       }

    public LogFile( String sDir, String sRoot, String sExt, boolean bConsole, long cSaveMillis, 
            int cMaxLines, int cMaxLogFiles, boolean bNewFormat )
       {
        this.sDir = sDir;
        this.sRoot = sRoot;
        this.sExt = sExt;
        this.bConsole = bConsole;
        this.cSaveMillis = cSaveMillis;
        this.cMaxLines = cMaxLines;
        this.cMaxLogFiles = cMaxLogFiles;
        this.iMidnight = 0;
        
        // Length of the date part with its leading dash: 1 plus the 14 characters of
        // MMM-dd-yy-HHmm here, or 1 plus 17 for the yyyy-MM-dd-HHmmss form.
        cPatternLength = 15;
        df = new SimpleDateFormat( "MMM-dd-yy-HHmm", Locale.US );
        // Names are lowercased when built, so the month abbreviation is matched as three lowercase
        // letters.
        pLogFileName = java.util.regex.Pattern.compile(
                String.format(  "-[a-z]{3}-[0-3][0-9]-[0-9]{2}-[0-2][0-9][0-5][0-9]") );
        
        if( bNewFormat )
           {
            cPatternLength = 18;
            df = new SimpleDateFormat( "yyyy-MM-dd-HHmmss" );
            pLogFileName = java.util.regex.Pattern.compile(
                    String.format(  "-20[0-9]{2}-[0-1][0-9]-[0-3][0-9]-[0-2][0-9][0-5][0-9][0-5][0-9]") );
           }
        
        
        pMatchLength = cPatternLength + sRoot.length() + sExt.length();
        
        bDeleteInProgress = new AtomicBoolean( false );
        
        if ( bConsole )
           {
            cb = new ConsoleBuffer();
            cb.start();
           }
        
        makeLogDir();
        
        // Start the save timer 
        
        st = new SaveTimer();
        st.start();
       }
    
    public void close()
       {
        // Interrupting ends the printer and timer threads; the writer is then closed under the
        // lock, so no writeLine is mid-write.
        if ( bConsole )
           cb.interrupt();
        
        st.interrupt();
        
        synchronized ( this )
           {
            try
               {
                if ( bw != null )
                   bw.close();
               }
            catch( IOException e )
               {
                System.out.println( e );
               }
           }
       }
    
    public void println( String s )
       {
        try
           {
            writeLine( s, bConsole );
           }
        catch( java.io.IOException e )
           {
            System.out.println( e );
           }
       }
    
    public void println( String s, boolean bAlsoConsole )
       {
        try
           {
            writeLine( s, bAlsoConsole );
           }
        catch( java.io.IOException e )
           {
            System.out.println( e );
           }
       }
    
    public void writeLine( String s ) throws IOException
       {
        writeLine( s, bConsole );
       }
    
    public synchronized void writeLine( String s, boolean bAlsoConsole ) throws IOException
       {
        // Must come first: it opens the first file and performs any rotation that is due before
        // the line is written.
        openLogFile();
        
        bw.write( s );
        bw.newLine();
        
        cLines++;
        
        if ( bAlsoConsole && cb != null )
           cb.println( s );
       }

    public void startNewLogFile()
       {
        bStartNew = true;
       }
    
    private void makeLogDir()
       {
        File fDir = new File( sDir );
        
        if ( !fDir.isDirectory() && !fDir.mkdir() )
           DebugX.fail( "Could not create log directory " + sDir );
       }
        
    private void openLogFile() throws IOException
       {
        boolean bFirst = iMidnight == 0;
        
        // If we've not hit midnight or exceeded the max lines then just return
        
        if ( iMidnight != 0 )
           {   
            long iNow = System.currentTimeMillis();
            
            // Stays on the current file until midnight passes, more than cMaxLines lines have gone
            // into it, or a new file was requested. With cMaxLines 2 the check sees 0, 1 and 2 and
            // keeps the file, so the fourth line starts a new one.
            if ( iNow < iMidnight && cLines <= cMaxLines && !bStartNew )
               return;
           }
        
        // Close the old log file
        
        long iNow = System.currentTimeMillis();
        setMidnight();
        
        if ( bw != null )
           bw.close();
        
        // Deleting before creating means that, with cMaxLogFiles 5 and five files present, one is
        // removed and the new file brings the count back to 5.
        deleteOldest();
            
        String sFullName = makeUniqueFileName();
        
        File f = new File( sFullName );
        
        f.createNewFile();
        
        fw = new FileWriter( sFullName, true );
        bw = new BufferedWriter( fw );
        
        cLines = 0;
        bStartNew = false;
        
        newLog( bFirst );
       }
    
    /**
     * Overridable hook run after each new file is opened; bFirst is true only for the first file
     * of this instance.
     */
    public void newLog(boolean bFirst)  {}
    
    private boolean match( String sFileName )
       {
        // Cheap checks on length, root and extension come first; only then is the date part
        // between them tested against the pattern.
        if ( sFileName.length() != pMatchLength || !sFileName.startsWith( sRoot )
              || !sFileName.endsWith( sExt ) )
           return false;
        
        String s = sFileName.substring( sRoot.length(), sRoot.length() + cPatternLength );
        
        return pLogFileName.matcher( s ).matches();
       }
    
    public File getLastLog()
       {
        // Get the list of files
        
        File fDir = new File( sDir );
        
        class Filter implements FileFilter
            {
            @Override
            public boolean accept( File f )
                {
                 return match( f.getName() ) && !f.getName().equals( sLogFileName );
                }
            }
        
            File[] fList = fDir.listFiles( new Filter() );
        
        File fNewest = null;
        File fSecondNewest = null;
        
        for ( int i = 0 ; i < fList.length ; i++ )
           {
            // Tracks the two most recently modified files in one pass; a new newest pushes the
            // previous newest into second place. With fewer than two matches the result is null.
            if ( fNewest == null  || fNewest.lastModified() < fList[ i ].lastModified() )
               {
                fSecondNewest = fNewest;
                fNewest = fList[ i ];
               }
            else if ( fSecondNewest == null || fSecondNewest.lastModified() < fList[ i ].lastModified() )
               {
                fSecondNewest = fList[ i ];
               }
           }
        
        return fSecondNewest;
       }
    
    protected void deleteOldest() throws IOException
       {
        syncDeleteOldest();
       }
    
    protected void syncDeleteOldest() throws IOException
       {
        // Delete the oldest file if the max number of log files has been reached
        
        File fDir = new File( sDir );
        
        while( true )
           {
            // Get the list of files
        
            class Filter implements FileFilter
               {
                @Override
                public boolean accept( File f )
                   {
                    return match( f.getName() );
                   }
               }
           
            File[] fList = fDir.listFiles( new Filter() );
           
            // Delete the oldest if more than we need
           
            if ( fList == null || fList.length < cMaxLogFiles )
               break;
            
            File fOldest = null;
            Date dOldest = null;
            Date dList = null;
           
            for ( int i = 0 ; i < fList.length ; i++ )
               {
                if ( fOldest != null )
                   {
                    // Parsing starts after the root and its dash, and with a ParsePosition
                    // df.parse returns null rather than throwing when the text does not fit.
                    dOldest = df.parse( fOldest.getName(), new ParsePosition( sRoot.length() + 1 ) );
                   }

                dList = df.parse( fList[ i ].getName(), new ParsePosition( sRoot.length() + 1 ) );

               
                // If we could not parse the date on the log file, that's because
                // the date doesn't start where we expected it to. It's probably
                // the case that this is not a log file at all or it's not a log
                // file in the expected standard format. Just ignore it here and 
                // leave it on the file system.
                
                if ( dList != null && ( fOldest == null || dOldest.compareTo( dList ) > 0 ) )
                  fOldest = fList[ i ];
               }
            
            // Leaving the loop when nothing parsed or a delete fails keeps it from retrying the
            // same file forever.
            if ( fOldest == null )
               break;
            
            if ( !fOldest.delete() )
               break;
           }
        
       }
    
    protected void asyncDeleteOldest( ExecutorService executor )
       {
        // The flag admits one deletion task at a time; calls made while one is queued or running
        // do nothing, and the task clears the flag when done.
        if ( bDeleteInProgress.compareAndSet( false, true ) )
           {
            class DeletOldestDispatcher implements Runnable
               {
                @Override
                public void run()
                   {
                    try
                       {
                        syncDeleteOldest();
                       }
                    catch( IOException ioe )
                       {
                        System.out.println( ioe );
                       }

                    bDeleteInProgress.set( false );
                   }
           }
        
        executor.execute( new DeletOldestDispatcher() );
           } 
       }
    
    private String makeUniqueFileName()
       {
        // Create a new name for the log file.
        
        long iNow = Math.max( System.currentTimeMillis(), iLast);
        
        while( true )
           {
            String sFullName = sDir + '/' + sRoot + '-' + df.format( new Date( iNow ) ).toLowerCase() + sExt;
        
            iLast = iNow;
            
            if ( !Util.fileExists( sFullName ) )
               return sFullName;
        
            // Otherwise add one minute
        
            iNow += ( 1000 * 60 );
           }
       }
    
    private void setMidnight()
       {
        long iTZOffset = getTimeZoneOffset();
        long iNow = System.currentTimeMillis() + iTZOffset;
        
        // Works in local time: it adds the offset, rounds up to the next whole day, then subtracts
        // the offset. With offset +1 hour and local time 10:00, 14 hours are added; at exactly
        // local midnight a full day is added.
        iMidnight = ( iNow + ( cMillisPerDay - ( iNow % cMillisPerDay ) ) ) - iTZOffset;

       }
    
    private long getTimeZoneOffset()
       {
        Calendar c = Calendar.getInstance();
        
        return c.get( Calendar.ZONE_OFFSET ) + c.get( Calendar.DST_OFFSET );
       }
    
    
    public synchronized void save()
       {
        try
           {
            if ( bw != null )
               {
                bw.flush();
               }
           }
        catch( Exception e )
           {
            System.out.println( e.getMessage() );
           }
       }
    
    private class SaveTimer extends Thread
       {
        public SaveTimer()
           {
            super( "LogFileSaveTimer" );
           }
        
        @Override
        public void run()
           {
            for(;;)
               {
                try
                   {
                    // An interrupt, as sent by close, ends the thread; otherwise the writer is
                    // flushed after each sleep.
                    Thread.sleep( cSaveMillis );
                   }
                catch (InterruptedException ie)
                   {
                    return;
                   }   
                catch ( Exception e )
                   {       
                   }

                save();
               }  
           }
       }
   }
