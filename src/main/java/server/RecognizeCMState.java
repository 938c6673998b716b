/*
 * Serves as the base for call states that prompt a caller and act on a speech recognizer's
 * outcome. invoke builds the prompts, counts a grammar in use and starts recognition, either from
 * an audio file in SRT mode or by playing the initial prompt. The handlers then react to
 * recognizer events. Valid results go to the subclass's apply. Rejections, silence and early
 * speech replay a retry prompt, or in SRT mode move to the next SRT state. Static counters
 * gathered across all instances feed the accuracy report. Per-instance counters track consecutive
 * no-speech timeouts for strike-out and rejections in this session.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.speech.dto.RecResult;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class RecognizeCMState extends SpeechCMState
{
    private static final Logger log = LoggerFactory.getLogger(RecognizeCMState.class);

	protected Recognizer r;
    private Prompt prInit;
    private Prompt prNoMatch;
    private Prompt prNoSpeech;
    private String sGrammar;
    private boolean bGrammarInUse;
    private boolean bBargeIn;

    /**
     * Comma-separated grammar names whose results are kept out of the report log; read from config
     * when the state is constructed.
     */
    private StringSet ssReportLogFilter = StringSet.fromDelimited(getServer().getConfig().getRecResultsLogFilter(), ",");

    /**
     * These static counters are shared by every instance and only ever grow; they feed
     * getAccuracyReport.
     */
    private static int cRecognitions = 0;
    private static int cRejections = 0;
    private static int cNoSpeechTimeout = 0;
    private static int cSpeechTooEarly = 0;
    private static int cGrammarsInUse = 0;

    private int cNoSpeechStrikeOut;		// strikeout if get this many consecutive no-speech timeouts
    /**
     * Advanced and reset by handleNoSpeechStrikeOut, and compared with cNoSpeechStrikeOut.
     */
    private int cConsecutiveNoSpeechTimeout;
    private int cRejectionSession;

    public RecognizeCMState(String sName, CallMan cm)
    {
        super(sName, cm);
    }

    protected void setRecognizer(Recognizer r)
    {
        this.r = r;
    }

    /**
     * Needs setRecognizer first, since r is used throughout. The grammar-in-use count raised here
     * is lowered again on a valid result or on kill while still in progress. Each invoke resets
     * the strike-out and rejection counters.
     */
    protected void invoke()
    {
        prInit = getPrompt();
        prNoMatch = new CatPrompt(new EscalatingPrompt("P.do_not_understand"), prInit);
        prNoSpeech = new AtomPrompt("P.did_not_hear_you");
        bBargeIn = getBargeInEnabled();
        setInProgress(true);
        cGrammarsInUse++;
        r.initGrammar();
        if (isSRT())
            r.recognizeAudioFile(getSRTParms().sFileName);
        else
            playAndRecognize(prInit);
        cNoSpeechStrikeOut = getServer().getConfig().getNoSpeechStrikeOut();  // get strike out config info
        cConsecutiveNoSpeechTimeout = 0;
        cRejectionSession = 0;
    }

    private boolean getBargeInEnabled()
    {
        return getServer().getSpeechPortMan().getSpeechParmsMan().getBargeInEnabled(r.getGrammarName());
    }

    private boolean isBargeInEnabled()
    {
        return bBargeIn;
    }

    /**
     * With barge-in, the prompt and recognition run together. Otherwise only the prompt plays, and
     * recognition starts in handleSpeakComplete.
     */
    private void playAndRecognize(Prompt pr)
    {
        if (isBargeInEnabled())
            r.playAndRecognize(pr);
        else
            r.playPrompt(pr);
    }

    public void kill()
    {
        // A valid result has already lowered the count and cleared in-progress, so the count is
        // only lowered here if recognition is still open.
        if (isInProgress())
            cGrammarsInUse--;
        super.kill();
    }

    public static int getCountGrammarsInUse()
    {
        return RecognizeCMState.cGrammarsInUse;
    }

    public void handleInProgressResponse(String sResponse)
    {
        logDetail(sResponse);
    }

    public void handleSpeakComplete()
    {
        // Without barge-in, recognition starts only now that the prompt has ended. With barge-in
        // it is already running, so only the input timers start.
        if (!isBargeInEnabled())
        {
            r.recognize();
        }
        else
        {
            r.startInputTimers();
        }
    }

    public void handleSpeakError()
    {
        handleCancel();
    }

    public void handleRecResult(RecResult rr)
    {
        r.setRecResult(rr);
        if (rr.isValid())
        {
            cRecognitions++;
            // In SRT mode only the first dialog result is wrapped as a RECOGNITION result.
            if (isSRT())
                handleDialogResults(new DialogResultSet(new SRTRecResult(r, 0, "RECOGNITION", r.getDialogResultSet().elementAt(0))));
            else
                handleDialogResults(r.getDialogResultSet());
            cGrammarsInUse--;
            setInProgress(false);
        }
        else
        {
            // An invalid result is logged as Error and then handled as a no-match, so it also
            // counts as a rejection.
            reportRecError("Error");
            handleNoMatch();
        }
    }

    public void handleNoMatch()
    {
        cRejections++;
        cRejectionSession += 1;
        reportRecError("Rejected");
        r.stop();
        if (isSRT())
            handleSRTRecError("Rejected");
        else
        {
            // The retry prompt is rebuilt from getPrompt on each rejection.
            Prompt prRetry = new CatPrompt(new EscalatingPrompt("P.do_not_understand"), getPrompt());
            playAndRecognize(prRetry);
        }
    }

    public void handleNoSpeech()
    {
        // Checks are in priority order. Recognizer-supplied no-speech results are applied first.
        // Next, a strike-out ends the call through GoodbyeCMState without counting a timeout.
        // Otherwise the timeout is counted and the caller is reprompted.
        if (r.isNoSpeechResult())
        {
            handleDialogResults(r.getNoSpeechResults());
        }
        else if (isNoSpeechStrikeOut()) // check for too many number of no speeches
        {
            r.stop();
            setState(new GoodbyeCMState(cm));
        }
        else
        {
            cNoSpeechTimeout++;
            reportRecError("NoSpeech");
            r.stop();
            if (isSRT())
                handleSRTRecError("NO_SPEECH_TIMEOUT");
            else
                playAndRecognize(prNoSpeech);
        }
    }

    public void handleSpeechTooEarly()
    {
        cSpeechTooEarly++;
        reportRecError("SpeechTooEarly");
        r.stop();
        if (isSRT())
            handleSRTRecError("SPEECH_TOO_EARLY");
        else
            playAndRecognize(prNoMatch);
    }

    public void handleRecognizerError()
    {
        logDetail("Recognizer error");
        // A recognizer error is counted and reported as a rejection.
        handleNoMatch();
    }

    abstract protected void apply(DialogResultSet rs);

    /**
     * Logs and reports the results before the subclass acts on them, then sends the hint.
     */
    private void handleDialogResults(DialogResultSet rs)
    {
        logDetail("RecResults=" + rs + " Grammar=" + r.getGrammarName());
        reportRecResults(rs);
        apply(rs);
        sendHint("RecognizerCMState: RecResults=" + rs + " Grammar=" + r.getGrammarName());
    }

    private void handleSRTRecError(String sType)
    {
        // Builds an SRT result with no dialog result and lets getSRTNextState choose the following
        // state from it.
        SRTRecResult rr = new SRTRecResult(r, 0, sType, null);
        DialogResultSet rs = new DialogResultSet(rr);
        logDetail("RecResults=" + rs + " Grammar=" + r.getGrammarName());
        reportRecResults(rs);
        sendHint("RecognizerCMState: RecResults=" + rs + " Grammar=" + r.getGrammarName());
        setState(getSRTNextState(rr));
    }

    private void reportRecError(String sResult)
    {
        reportRecResult(sResult, 0.0, "");
    }

    // adds recognition result to report log
    public void reportRecResult(String sResult, double dConfidence, String sInterpretation)
    {
        Party p = getParty();
        // Only a user party has an access point MAC; other parties report the null address.
        MACAddr maAP = p.isUser() ? ((User)p).getAPMACAddr() : MACAddr.maNull;
        // Check if this report should be logged
        if (ssReportLogFilter.contains(r.getGrammarName()) == false)
        {
            // The detail is comma-separated: party MAC, access point MAC, result, confidence,
            // interpretation, host name and grammar name.
            ReportLog.log(
                    "RecResult",
                    getSpeechPort().getSessionNo(),
                    p,
                    p.getMACAddr().toString() + "," + maAP + "," + sResult + "," + dConfidence + "," + sInterpretation + ","
                            + NetworkMan.getHostName() + "," + r.getGrammarName());
        }
        else
        {
            logDetail("RecResult report log filtered for session: " + getSpeechPort().getSessionNo()
                    + " grammar: " + r.getGrammarName());
        }
    }

    // adds nbest result to report log
    public void reportRecResults(DialogResultSet rs)
    {
        Party p = getParty();
        MACAddr maAP = p.isUser() ? ((User)p).getAPMACAddr() : MACAddr.maNull;
        // Check if this report should be logged
        if (ssReportLogFilter.contains(r.getGrammarName()) == false)
        {
            ReportLog.log(
                    "NBestResults",
                    getSpeechPort().getSessionNo(),
                    p,
                    p.getMACAddr().toString() + "," + maAP + "," + r.getGrammarName() + "," + rs);
        }
        else
        {
            logDetail("NBestResults report log filtered for session " + getSpeechPort().getSessionNo()
                    + " grammar " + r.getGrammarName());
        }
    }

    public static String getAccuracyReport()
    {
        // The format is percent followed by recognitions/rejections/too-early/no-speech, for
        // example 70% 7/2/1/0.
        return ("" + getRecAccuracyPercent() + "% " + cRecognitions + "/" + cRejections + "/"
                + cSpeechTooEarly + "/" + cNoSpeechTimeout);
    }

    public static int getRecAccuracyPercent()
    {
        // Gives the integer share of recognitions among all counted outcomes, or 100 when there
        // are none. For example, 7 recognitions, 2 rejections and 1 too-early give 7*100/10 = 70.
        int cTotal = cRecognitions + cRejections + cSpeechTooEarly + cNoSpeechTimeout;
        return cTotal == 0 ? 100 : (cRecognitions * 100) / cTotal;
    }

    public int getRecRejectionsInSession()
    {
        return cRejectionSession;
    }

    @Override
    public void handleNoSpeechStrikeOut(int iError)
    {
        // Only code 2 extends the run of consecutive timeouts; any other code starts it again from
        // zero.
        if (iError == 2)
            cConsecutiveNoSpeechTimeout++;
        else
            cConsecutiveNoSpeechTimeout = 0;                 // speech was heard so reset counter
    }

    public boolean isNoSpeechStrikeOut()
    {
        // A configured value of zero or less disables strike-out. With a value of 3, strike-out
        // holds once the third consecutive timeout has been counted.
        if (cNoSpeechStrikeOut <= 0)
            return false;
        else
            return (cConsecutiveNoSpeechTimeout == cNoSpeechStrikeOut);
    }

    protected void log(Object o) {
        // log and logDetail both write at info level, prefixed with the call's party.
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), o));
    }

    // 2 objects
    protected void log(Object o1, Object o2) {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), o1, o2));

    }

    protected void logDetail(Object o) {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), o));
    }

    // 2 objects
    protected void logDetail(Object o1, Object o2) {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), o1, o2));

    }

    // 5 objects
    protected void logDetail(Object o1, Object o2, Object o3, Object o4, Object o5) {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), o1, o2, o3, o4, o5));
    }

    /**
     * Called in invoke and again for every no-match retry.
     */
    abstract protected Prompt getPrompt();
}
