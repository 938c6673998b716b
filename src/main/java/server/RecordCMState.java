/*
 * Base for states that record caller audio to a file through the speech port. invoke marks the
 * state in progress and starts recording. On completion the state moves to getNextState; on no
 * input or error it moves to getErrorState, and both paths clear the in-progress flag first.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * An abstract base class that encapsulates the states that deal with
 * invoking the speech engine recording service.
 */

public abstract class RecordCMState extends SpeechCMState
{
    private static final Logger log = LoggerFactory.getLogger(RecordCMState.class);    
    /**
     * Local path whose file name becomes the recording target.
     */
    protected String sFileName;
    
    public RecordCMState(String sState, CallMan cm, String sFileName)
    {
        super(sState, cm);
        this.sFileName = sFileName;
    }
    
    public void invoke()
    {
        setInProgress(true);
        getSpeechPort().startRecording(getURI(sFileName));
    }
    
    private String getURI(String sFileName)
    {
        String sR = Util.replaceString(sFileName, "\\", "/");
        File f = new File(sR);
        return "<file://temp/" + f.getName() + ">";
    }
    
    public void handleRecordComplete(boolean bTimeout)
    {
        setInProgress(false);
        // Whether or not the recording timed out, control moves to getNextState.
        setState(getNextState());
    }
    
    public void handleInProgressResponse(String sResponse)
    {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), sResponse));
    }
    
    public void handleRecordCompleteNoInput()
    {
        // No input is handled as an error with cause -1.
        handleRecordError(-1);
    }
    
    public void handleRecordError(int iCause)
    {
        setInProgress(false);
        // Every error cause leads to the same getErrorState.
        setState(getErrorState());
    }
    
    protected abstract CMState getNextState();
    protected abstract CMState getErrorState();
}
