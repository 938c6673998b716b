/*
 * Writes a named dynamic grammar to an SRGS .grxml file and hands it to the shared
 * EntityNamesFileMan, optionally asking a speech port to define it first. init must run before
 * other use, since it sets the static file manager and speech port service shared by all
 * instances. getGrammarFile reuses the current registered file or calls writeToFile, which writes
 * through a temp file and a rename, then registers the file. When doDefine returns true, a
 * replacement is registered only after the allocated port reports the define done. Static counters
 * track define requests waiting for an answer and those sent to a port.
 */
package server;

import com.syvario.voice.speech.api.IAllocEvent;
import com.syvario.voice.speech.api.IDefineCallBack;
import com.syvario.voice.speech.api.ISpeechPort;
import com.syvario.voice.speech.api.ISpeechPortService;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class EntityNamesGrammar extends DynamicGrammar
{
    /**
     * Incremented when a port is requested for a define, decremented when that define's response
     * arrives.
     */
    static int iPendingDefineCount = 0;
    /**
     * Incremented once a port is allocated and the define is sent, decremented on its response.
     */
    static int iInProgressDefineCount = 0;

    static final Logger log = LoggerFactory.getLogger(EntityNamesGrammar.class);
    /**
     * Static and shared by every instance; null until init runs.
     */
    static EntityNamesFileMan efm;
    static ISpeechPortService sps;

    public EntityNamesGrammar( String sName )
    {
        super( sName );
    }

    public static void init( Server s )
    {
        efm = new EntityNamesFileMan( s );


        if(s.getConfig().isMultipleSpeechPacks()) {
            log.info("Multiple Speech Packs are enabled. Additional Speech Packs: " + s.getConfig().getAdditionalSpeechPacks().toString());
        }else {
            log.info("Multiple speech packs are not enabled.");
        }

        // May still be null here; allocSpeechPortForDefine fetches it again in that case.
        sps = s.getSpeechPortMan();
    }

    @Override
    public File getGrammarFile()
    {
        // A new file is written only when no file is registered under this name.
        File f = efm.getFile( sName );
        if ( f == null )
            f = writeToFile();
        // Pruning also runs when the file is reused, so older entries go as soon as age or usage
        // allow.
        efm.deleteObsolete( sName );
        return f;
    }

    public File writeToFile()
    {
        log.info( "Entering writeToFile for " + sName );
        try
        {
            // The entry is not registered yet, so getFile cannot return this file while it is
            // still being written.
            EntityNamesFileMan.FileNameEntry fne = efm.createFileNameEntry( sName );
            File f = fne.f;

            //  Write to a temporary file, then rename to the final name.
            File fTemp = new File(s.getSystemInfo().getTempDir(), f.getName() );
            fTemp.createNewFile();
            try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(fTemp), StandardCharsets.UTF_8);) {
                try (BufferedWriter  bw = new BufferedWriter( osw );) {
                    SRGSWriter  w   = new SRGSWriter( bw );
                    write( w );
                }
            }
            // renameTo returns false on failure, for example when the temp and names directories
            // are on different file systems.
            if ( !fTemp.renameTo(f) )
            {
                log.error( "Rename of temp file " + fTemp.getName() + " to: " + f.getAbsolutePath() + " failed!" );
                fTemp.delete();
                return null;
            }

            log.info( "Leaving writeToFile for " + sName + ". (" + f.getName() + ")" );

            // With doDefine false the file is registered at once. With it true, it is registered
            // now only if nothing is registered for this name, and otherwise the older file is
            // served until onDefine registers the new one; the first file's second registration
            // sees an equal stamp and changes nothing.
            if ( !doDefine() || efm.getFile(fne.sGrammarName) == null )
                efm.addToHash( fne );
            defineGrammar(fne);
            return f;
        }
        catch ( Exception e )
        {
            log.error( "Failure in writeToFile() when writing " + sName + ". Exception is " + e.getMessage() );

            // After reporting, null is returned, which getGrammarFile passes on to its caller.
            Debug.fail(e);
            return null;
        }
    }

    protected boolean doDefine()
    {
        // Returning false means writeToFile registers every file at once and defineGrammar does
        // nothing.
        return false;
    }

    private void defineGrammar(EntityNamesFileMan.FileNameEntry fne)
    {
        if ( doDefine() )
        {
            log.info( "Requesting defineGrammar for {}. Pending count: {}, In Progress count: {}", fne.getFileURI(), iPendingDefineCount, iInProgressDefineCount );
            allocSpeechPortForDefine( fne );
        }
    }

    @Override
    public String getSpeechLanguageID()
    {
        LocaleMan lm = s.getLocaleMan();
        return lm.getSpeechLanguageID(lm.getPrimaryLocale());
    }

    public void deleteGrammarFiles()
    {
        efm.deleteFiles( getGrammarName() );
    }

    /**
     * Requests a speech port, then on allocation sets a callback and asks the port to define the
     * file's URI; a successful define registers the file through efm.addToHash.
     */
    public void allocSpeechPortForDefine(final EntityNamesFileMan.FileNameEntry fne)
    {
        class AllocDefineSpeechPort implements IAllocEvent
        {
            private int iSession;
            private EntityNamesFileMan.FileNameEntry fne;
            public AllocDefineSpeechPort( EntityNamesFileMan.FileNameEntry fne )
            {
                this.fne = fne;
            }

            @Override
            public boolean onAllocated(ISpeechPort spAlloc) {
                // Kept final so the callback can free this port when the response arrives.
                final ISpeechPort spDefine = spAlloc;

                final long iStartTime = System.currentTimeMillis();
                IDefineCallBack cbDefine = new IDefineCallBack()
                {
                    public void onDefine()
                    {
                        // The port and counters are released first; registration then makes the
                        // file current if it is newest and prunes older ones.
                        freeSpeechPort();
                        efm.addToHash( fne );
                    }

                    public void handleException(Exception ex)
                    {
                        // On failure the callback registers nothing, so the file stays current
                        // only if writeToFile already registered it.
                        freeSpeechPort();
                        log.info("Exception in Define Grammar: " + ex.toString());
                    }

                    public String toString()
                    {
                        return "Define Done for " + fne.getFileURI();
                    }

                    private void freeSpeechPort()
                    {
                        // Both counters drop on every response, success or failure.
                        iPendingDefineCount--;
                        iInProgressDefineCount--;
                        if (spDefine != null) {
                            sps.freeImmediate(spDefine);
                            log.info("Received response for Define of {} in {} ms. Used port {}.", fne.getFileURI(), System.currentTimeMillis() - iStartTime, spDefine.getSpeechPortNo());
                        } else {
                            log.info("Received response for Define of {} in {} ms. Port is null!", fne.getFileURI(), System.currentTimeMillis() - iStartTime);
                        }
                    }
                };
                // The handler is set before defineGrammar so that the response reaches this
                // callback.
                spAlloc.setDefineCallBackHandler(cbDefine);
                iInProgressDefineCount++;
                log.info( "DefineGrammar for {} with port {}. Defines In Progress: {}", fne.getFileURI(), spAlloc.getSpeechPortNo(), iInProgressDefineCount );
                log.info("Allocated SpeechPort with SIP SessionID " + spAlloc.getSIPCallID());
                spAlloc.defineGrammar(fne.getFileURI());
                return true;
            }

            public String toString()
            {
                return "Speech port allocated for " + fne.getFileURI();
            }

            /**
             * Stores the session number given through IAllocEvent; nothing else in this class
             * reads it.
             */
            public void setSession(int iSession)
            {
                this.iSession = iSession;
            }

            public int getSession()
            {
                return iSession;
            }
        }
        AllocDefineSpeechPort a = new AllocDefineSpeechPort(fne);
        iPendingDefineCount++;
        // Covers the case where init ran before the speech port service was available.
        if(sps == null) {
            sps = s.getSpeechPortMan();
        }
        sps.alloc(a);
    }
}
