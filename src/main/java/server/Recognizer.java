/*
 * Wraps one recognize state's speech port and recognition result so subclasses only need to supply
 * a grammar and interpret its slots. initGrammar must run before playAndRecognize, recognize or
 * recognizeAudioFile, because those calls pass the stored grammar text. setRecResult must run
 * before any result query, because every query reads the stored result. Each interpretation holds
 * a set of instances that can be marked rejected, and most single-value queries read the first
 * unrejected instance. getDialogResultSet hands each interpretation either to UniversalResult or
 * to the subclass's processResult.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.speech.api.ISpeechPort;
import com.syvario.voice.speech.dto.RecResult;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * An abstract base class for constructing grammar-based recognizers.
 */

public abstract class Recognizer
{
    private static final Logger log = LoggerFactory.getLogger(Recognizer.class);
    /**
     * Source of the party, user, speech port and prompt text used throughout.
     */
    private final RecognizeCMState cs;
    private ISpeechPort sp;
    private Prompt prInit;
    /**
     * Null until initGrammar stores the subclass's createGrammar output.
     */
    private String sGrammar;
    /**
     * Null until setRecResult is called; every interpretation and instance query dereferences it.
     */
    private RecResult rr;

    public Recognizer(RecognizeCMState cs)
    {
        this.cs = cs;
    }
    
    public Party getParty()
    {
        return cs.getParty();
    }
    
    public User getUser()
    {
        return cs.getUser();
    }
    
    public Server getServer()
    {
        return getParty().getServer();
    }
    
    public RecognizeCMState getCMState()
    {
        return cs;
    }
    
    public ISpeechPort getSpeechPort()
    {
        return cs.getSpeechPort();
    }
    
    public void setRecResult(RecResult rr)
    {
        this.rr = rr;
    }
    
    public void initGrammar()
    {
        sGrammar = createGrammar();
    }
    
    public void playAndRecognize(Prompt pr)
    {
        // Prompt text is resolved through the state, and the grammar name goes with the grammar so
        // the port can identify it.
        getSpeechPort().playAndRecognize(cs.getPromptText(pr), sGrammar, getGrammarName());
    }
    
    public void playPrompt(Prompt pr)
    {
        getSpeechPort().playPrompt(cs.getPromptText(pr));
    }
    
    public void recognize()
    {
        getSpeechPort().recognize(sGrammar, getGrammarName());        
    }
    
    public void startInputTimers()
    {
        getSpeechPort().startInputTimers();
    }
    
    public void recognizeAudioFile(String sFileName)
    {
        // Reads the named audio file as base64 blocks and submits them with the grammar in place
        // of live audio.
        AudioFileReader afr = new AudioFileReader(sFileName);
        getSpeechPort().recognizeSpeechData(afr.readBase64Blocks(), sGrammar, getGrammarName());
    }

    public void stop()
    {
        getSpeechPort().stop();
    }
    
    public boolean isNoSpeechResult()
    {
        // Subclasses can override this; the base class never reports a no-speech result.
        return false;
    }

    public DialogResultSet getNoSpeechResults()
    {
        return new DialogResultSet(new UniversalResult.NoSpeechResult(this));
    }
    
    /**
     * Builds one result group per interpretation in index order. For example, with three
     * interpretations where only index 1 has snUniversal assigned, index 1 goes to
     * UniversalResult.create and indexes 0 and 2 go to processResult.
     */
    public DialogResultSet getDialogResultSet()
    {
        DialogResultSet rs = new DialogResultSet();
        
        for (int j=0; j<rr.getCountInterps(); j++)
        {
            // isAssigned reads the first unrejected instance, so an interpretation whose instances
            // are all rejected is never treated as universal.
            if (isAssigned(j, "snUniversal"))
            {
                rs.addMulti(UniversalResult.create(this, j));
            }
            else
            {
                rs.addMulti(processResult(j));
            }
        }
        
        return rs;
    }

    /**
     * Appends one instance from the source interpretation to the destination's instance set; both
     * interpretations share that same Instance object afterward.
     */
    public void copyInstance(int srcInterp, int srcInstance, int destInterp)
    {
        logDetail("Enter copyInstance with srcInterp " + srcInterp + ", srcInstance " + srcInstance + ", destInterp "+ destInterp);
        // If we have bad interp numbers, then punt, else we crash.
        if( srcInterp < rr.getCountInterps() &&  destInterp < rr.getCountInterps() ){
            RecResult.InstanceSet is = getInstanceSet(srcInterp);
            if (srcInstance < is.size())
            {
                RecResult.Instance instance = getInstanceSet(srcInterp).elementAt(srcInstance);
                getInstanceSet(destInterp).addMulti(instance);
                logDetail("Copy similar instance done.");
            }
        }
    }

    public abstract DialogResult processResult(int iInterp);
    
    public double getConfirmThreshold()
    {
        // Looks up a confirm threshold keyed by this grammar's name, falling back to
        // dDefaultConfirmThreshold.
        return cs.getServer().getSpeechPortMan().getSpeechParmsMan().getConfirmThreshold(getGrammarName(), dDefaultConfirmThreshold);
    }
    
    public String getValue(int iInterp, String sSlot)
    {
        int iInstance = getFirstUnrejected(iInterp);
        
        // Returns an empty string when the interpretation has no unrejected instance.
        return iInstance == -1 ? "" : getValue(iInterp, iInstance, sSlot);
    }
    
    public String getValue(int iInterp, int iInstance, String sSlot)
    {
        return getInstanceSet(iInterp).elementAt(iInstance).getValue(sSlot);
    }
    
    /**
     * Collects the slot's value from every instance through addNonEmpty, including rejected
     * instances, because the loop never checks isRejected.
     */
    public StringSet getValues(int iInterp, String sSlot)
    {
        RecResult.InstanceSet is = getInstanceSet(iInterp);
        StringSet ssValues = new StringSet();
        
        for (int i=0; i<is.size(); i++)
        {
            ssValues.addNonEmpty(is.elementAt(i).getValue(sSlot));
        }
        
        return ssValues;
    }
    
    public boolean isAssigned(int iInterp, String sSlot)
    {
        String sValue = getValue(iInterp, sSlot);
        
        // Both the empty string and the "*__JS_VOID__*" marker count as unassigned.
        return !sValue.equals("") && !sValue.equals("*__JS_VOID__*");
    }
    
    public List<String> getAssignedSlots(int iInterp)
    {
        int iInstance = getFirstUnrejected(iInterp);
        
        // An interpretation with every instance rejected yields an empty, modifiable list.
        return iInstance == -1 ? new ArrayList<String>() : getAssignedSlots(iInterp, iInstance);        
    }
    
    public List<String> getAssignedSlots(int iInterp, int iInstance)
    {
        return getInstanceSet(iInterp).elementAt(iInstance).getSlotSet().getNames();
    }
    
    /**
     * True when more than one entry reaches the set. Rejected instances still contribute, so
     * rejecting a value does not by itself clear the ambiguity.
     */
    public boolean isAmbiguous(int iInterp, String sSlot)
    {
        RecResult.InstanceSet is = getInstanceSet(iInterp);
        StringSet ssValues = new StringSet();
        
        for (int i=0; i<is.size(); i++)
        {
            ssValues.addNonEmpty(is.elementAt(i).getValue(sSlot));
        }
        
        return ssValues.size() > 1;
    }
    
    /**
     * Uses XOR to keep or drop instances. With bConfirm true, each instance whose value differs
     * from sValue is rejected; with false, each matching one is. For example, values A, B, A with
     * sValue A reject instance 1 when confirming and instances 0 and 2 when denying.
     */
    public void resolveAmbiguity(int iInterp, String sSlot, String sValue, boolean bConfirm)
    {
        logDetail("Entering Recognizer.resolveambiguity(). iInterp=" + iInterp + " sSlot=", sSlot, " sValue=",  sValue, " bConfirm=" + bConfirm);
        RecResult.InstanceSet is = getInstanceSet(iInterp);
        
        for (int i=0; i<is.size(); i++)
        {
            RecResult.Instance in = is.elementAt(i);
            
            if (bConfirm ^ in.getValue(sSlot).equals(sValue))
            {
                in.setRejected();
            }
        }
    }
    
    public double getConfidence(int iInterp, int iInstance, String sSlot)
    {
        return getInstance(iInterp, iInstance).getConfidence(sSlot);
    }
    
    public double getConfidence(int iInterp)
    {
        return rr.getInterp(iInterp).getConfidence();
    }

    public double getConfidence(int iInterp, String sSlot)
    {
        int i = getFirstUnrejected(iInterp);
        
        // Confidence is 0 when no unrejected instance exists.
        return i == -1 ? 0 : getConfidence(iInterp, i, sSlot);
    }
    
    public int getCountInstances(int iInterp)
    {
        return getInstanceSet(iInterp).size();
    }
    
    /**
     * Linear scan in set order; -1 means the set is empty or every instance is rejected.
     */
    public int getFirstUnrejected(int iInterp)
    {
        RecResult.InstanceSet is = getInstanceSet(iInterp);
        
        for (int i=0; i<is.size(); i++)
        {
            if (!is.elementAt(i).isRejected())
            {
                return i;
            }
        }
        
        return -1;
    }
    
    public boolean isRejectedInstance(int iInterp, int iInstance)
    {
        return getInstance(iInterp, iInstance).isRejected();
    }
    
    public void rejectInstance(int iInterp, int iInstance)
    {
        getInstance(iInterp, iInstance).setRejected();
    }
    
    private RecResult.InstanceSet getInstanceSet(int iInterp)
    {
        return rr.getInterp(iInterp).getInstanceSet();
    }
    
    private RecResult.Instance getInstance(int iInterp, int iInstance)
    {
        return getInstanceSet(iInterp).elementAt(iInstance);
    }
    
    public void logDetail(Object o)
    {
        // Every log line is prefixed with the party so lines from concurrent calls can be told
        // apart.
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), o));
    }
    
    protected void logDetail(Object o1, Object o2)
    {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), o1, o2));
    }
    
    protected void logDetail(Object o1, Object o2, Object o3, Object o4, Object o5)
    {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), o1, o2, o3, o4, o5));
    }
    
    /**
     * Identifies the grammar on every recognize call and in the confirm-threshold lookup.
     */
    public abstract String getGrammarName();
    /**
     * Called by initGrammar; its result is sent with each recognize request.
     */
    public abstract String createGrammar();    

    /**
     * Threshold used when no per-grammar value is configured.
     */
    private static final double dDefaultConfirmThreshold = 0.4;
}
