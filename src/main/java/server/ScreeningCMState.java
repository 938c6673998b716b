/*
 * Screening flow: it reads back the caller's chosen call-screening setup, then stores it. start
 * hands off to AnnounceScreening, which builds its prompt from the four flags and the name set and
 * then moves to Screen. Screen passes the same values to the user manager's setScreening and
 * continues to GoodbyeCMState. The outer fields are set once in the constructor and read by both
 * inner states, so the setting that is announced is the setting that is saved.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class ScreeningCMState extends PromptCMState {
  /**
   * Chooses blocking or accepting wording in the announcement and the cancel message, and is
   * passed to setScreening.
   */
  private boolean bBlock;
  private boolean bOnly;
  /**
   * Checked before bOnly in both prompt builders, so when both are true the "except" wording is
   * used.
   */
  private boolean bExcept;
  private boolean bBuddies;
  /**
   * When this is empty and bBuddies is false, the "all calls" prompt is chosen and bExcept and
   * bOnly have no effect on the wording.
   */
  private StringSet ssNames;

  public ScreeningCMState(CallMan cm,boolean bBlock,boolean bOnly,boolean bExcept,
      boolean bBuddies,StringSet ssNames) {
    super("Screen",cm);

    this.bBlock = bBlock;
    this.bOnly = bOnly;
    this.bExcept = bExcept;
    this.bBuddies = bBuddies;
    this.ssNames = ssNames;
    }

  public void start() {
    // setScreening runs only in Screen, which is reached as the announcement's next state, so a
    // cancel during the announcement goes through handleCancel instead of storing anything.
    setState(new AnnounceScreening(cm));
    }
    
  public void handleCancel() {
    promptBye(bBlock ? "P.cancelled_block" : "P.cancelled_accept");
    }
    
  private class AnnounceScreening extends PromptCMState {
    public AnnounceScreening(CallMan cm) {
      super("AnnounceScreening",cm);
      }
    
    public CMState getNextState() {
      return new Screen(cm);
      }
      
    public Prompt getPrompt() {
      return bBlock ? getBlockPrompt() : getAcceptPrompt();
      }
      
    private CatPrompt getBlockPrompt() {
      CatPrompt p = new CatPrompt();
      // Example: no names and bBuddies false gives just "P.blocking_all_calls" followed by the
      // confirm silence.
      if(ssNames.size() == 0 && !bBuddies)
        p.add("P.blocking_all_calls");
      else {
        // Each spec string containing 1 is given pNames as its argument; the buddies-only specs
        // below take no argument, so pNames goes unused there.
        Prompt pNames = new NamesPrompt(getServer(),ssNames,2,getParty());
        if(bBuddies) {
          if(ssNames.size() > 0) { // People and Buddies
            // Example: bBuddies true, one name, bExcept true picks
            // "P.blocking_calls_except_from,1,P.and,P.buddies".
            if(bExcept)
              p.add(new FatPrompt("P.blocking_calls_except_from,1,P.and,P.buddies",pNames));
            else if(bOnly)
              p.add(new FatPrompt("P.blocking_calls_only_from,1,P.and,P.buddies",pNames));
            else
              p.add(new FatPrompt("P.blocking_calls_from,1,P.and,P.buddies",pNames));
            }
          else { // Buddies but no People
            if(bExcept)
              p.add(new FatPrompt("P.blocking_calls_except_from,P.buddies"));
            else if(bOnly)
              p.add(new FatPrompt("P.blocking_calls_only_from,P.buddies"));
            else
              p.add(new FatPrompt("P.blocking_calls_from,P.buddies"));
            }
          }
        else {
          if(bExcept)
            p.add(new FatPrompt("P.blocking_calls_except_from,1",pNames));
          else if(bOnly)
            p.add(new FatPrompt("P.blocking_calls_only_from,1",pNames));
          else
            p.add(new FatPrompt("P.blocking_calls_from,1",pNames));
          }
        }
      // Appended on every branch, including the "all calls" case.
      p.add(getConfirmSilence());
      return p;
      }
    
    private CatPrompt getAcceptPrompt() {
      CatPrompt p = new CatPrompt();
      // Same branch structure as getBlockPrompt, with accepting wording.
      if(ssNames.size() == 0 && !bBuddies)
        p.add("P.accepting_all_calls");
      else {
        Prompt pNames = new NamesPrompt(getServer(),ssNames,2,getParty());
        if(bBuddies) {
          if(ssNames.size() > 0) { // People and Buddies
            if(bExcept)
              p.add(new FatPrompt("P.accepting_calls_except_from,1,P.and,P.buddies",pNames));
            else if(bOnly)
              p.add(new FatPrompt("P.accepting_calls_only_from,1,P.and,P.buddies",pNames));
            else
              p.add(new FatPrompt("P.accepting_calls_from,1,P.and,P.buddies",pNames));
            }
          else { // Buddies but no People
            if(bExcept)
              p.add(new FatPrompt("P.accepting_calls_except_from,P.buddies"));
            else if(bOnly)
              p.add(new FatPrompt("P.accepting_calls_only_from,P.buddies"));
            else
              p.add(new FatPrompt("P.accepting_calls_from,P.buddies"));
            }
          }
        else {
          if(bExcept)
            p.add(new FatPrompt("P.accepting_calls_except_from,1",pNames));
          else if(bOnly)
            p.add(new FatPrompt("P.accepting_calls_only_from,1",pNames));
          else
            p.add(new FatPrompt("P.accepting_calls_from,1",pNames));
          }
        }
      p.add(getConfirmSilence());
      return p;
      }
      
    public void handleCancel() {
      // Delegates so that the cancel message still depends on bBlock.
      ScreeningCMState.this.handleCancel();
      }
    }
    
  private class Screen extends CMState {
    public Screen(CallMan cm) {
      super("Screen",cm);
      }
    
    public void start() {
      // Stores exactly the values that were just announced; u is the inherited current user.
      getUserMan().setScreening(u,bBlock,bOnly,bExcept,bBuddies,ssNames);
      setState(new GoodbyeCMState(cm));
      }
    }  
  }
