/*
 * Wraps one interpretation of a Recognizer's result, picked by the index iInterp, and answers
 * slot, value, confidence, party and user questions by passing that index to the recognizer.
 * Subclasses override the hook methods for ambiguity, name slots, permissions and prompts, whose
 * defaults here report no ambiguity, no names and no required permissions. Each subclass must also
 * supply getActionState to turn the result into the next call-manager state. One interpretation
 * can hold several instances; preferIsomorphicInstances and isIsomorphic compare them slot by slot
 * and reject the ones that differ.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DialogResult {
 private static final Logger log = LoggerFactory.getLogger(DialogResult.class);
  protected Recognizer r;
  /**
   * Index of the interpretation inside the recognizer's result; every slot and confidence query
   * passes it along.
   */
  protected int        iInterp;

  protected DialogResult(Recognizer r,int iInterp) {this.r = r;this.iInterp = iInterp;}
  public int       getInterpNo()                 {return iInterp;}
  public Party getParty()            {return r.getParty();}
  public User      getUser()                     {return r.getUser();}
  public Recognizer   getRecognizer()            {return r;}
  public double    getConfidence()               {return r.getConfidence(iInterp);}
  public double    getConfirmThreshold()         {return r.getConfirmThreshold();}
  public boolean   isAssigned(String sSlot)      {return r.isAssigned(iInterp,sSlot);}
  public String    getValue(String sSlot)        {return r.getValue(iInterp,sSlot);}

  /**
   * A result is ambiguous exactly when getAmbiguousSlot names a slot; the base version returns
   * null, so only subclasses that override it can be ambiguous.
   */
  public boolean  isAmbiguous()                  {return getAmbiguousSlot() != null;}
  public String   getAmbiguousSlot()             {return null;}
  public void     resolveSiteAmbiguities()       {}
  public void     preferUndeletedNameInstances() {}
  public boolean  checkUndeletedNames()          {return true;}
  public StringSet getNames()                    {return new StringSet();}
  protected boolean isNameSlot(String sSlot)     {return false;}

  /**
   * Takes the first unrejected instance as the reference and rejects each later instance that does
   * not match it; with at most one instance nothing happens. For example, with four instances and
   * instance 0 unrejected, instances 1, 2 and 3 are each compared to 0.
   */
  public void preferIsomorphicInstances()        {if (r.getCountInstances(iInterp) > 1) {
                                                        int iPrefer = r.getFirstUnrejected(iInterp);
                                                        for (int iNext = iPrefer+1;
                                                                 iNext < r.getCountInstances(iInterp);iNext++)
                                                            if (!isIsomorphic(this,iPrefer,iNext))
                                                                r.rejectInstance(iInterp,iNext);}}
  /**
   * Compares the first unrejected instance of this interpretation with the first unrejected
   * instance of dr's interpretation.
   */
  public boolean isIsomorphic(DialogResult dr)
                                                 {return isIsomorphic(dr,
                                                                      r.getFirstUnrejected(iInterp),
                                                                      r.getFirstUnrejected(dr.getInterpNo()));}

  /**
   * Two instances match when their assigned slot lists are equal in content and order and every
   * non-name slot holds an equal value. Name slots are skipped, but in the base class isNameSlot
   * is always false, so every value must match.
   */
  public boolean isIsomorphic(DialogResult dr,int i,int j)
                                               {List<String> ssSlots = r.getAssignedSlots(iInterp,i);
                                                if (!ssSlots.equals(r.getAssignedSlots(dr.getInterpNo(),j)))
                                                    return(false);
                                                for (int iSlot = 0;iSlot < ssSlots.size();iSlot++) {
                                                    String sSlot = ssSlots.get(iSlot);
                                                    if (!this.isNameSlot(sSlot) &&
                                                        !r.getValue(iInterp,i,sSlot).equals(
                                                            r.getValue(dr.getInterpNo(),j,sSlot)))
                                                        return(false);}
                                                return(true);}

  /**
   * A permission value of 0 allows the result even with no user; any other value needs a user who
   * holds those permissions.
   */
  public boolean  hasPermissions()               {long   iPermissions = getPermissions();
                                                  return iPermissions == 0 || getUser() != null &&
                                                                              getUser().hasPermissions(iPermissions);}
  public long     getPermissions()               {return 0;}
  /**
   * Subclasses that require permissions override this; the base version calls Debug.fail and
   * returns null.
   */
  public Prompt   getPermissionsPrompt()         {Debug.fail();return null;}
  public Prompt   getBadgeOnlyPrompt()           {return new AtomPrompt("P.command_available_only_from_badge");}
  public boolean  isUniversal()                  {return false;}
  public boolean  isNoSpeechResult()             {return false;}
  public boolean  isEnabledForPhone()            {return true;}
  public abstract CMState getActionState(CallMan cm);

//  SV methods

  public boolean isVerificationEnabled()         {Debug.fail();return false;}
  public String  getSVKey()                      {Debug.fail();return null;}
  public boolean isValid()                       {return true;}
  public void    setAccepted(boolean bAccepted)  {Debug.fail();}

//  Utilities

    public void reportRecResult() {
        // No-speech results are not reported; others send their confidence and text form to the
        // recognizer's call-manager state.
        if (!isNoSpeechResult()) {
           r.getCMState().reportRecResult("Recognized", getConfidence(), toString());
        }
    }
}
