/*
 * Moves the call on hold to a user, a group or a phone number through a chain of call manager
 * states. start checks the target first. A phone target then goes through CheckEnabled, optionally
 * ConfirmExtension and AskForExtension, and CheckPermissions before AnnounceTransfer. Any other
 * target goes straight to AnnounceTransfer. The inner states share the outer fields c, eTransfer
 * and bAfterConfirm, and AskForExtension replaces eTransfer with each newly spoken number. The
 * transfer is issued only after the announcement prompt has played.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FixedAtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transfers the call on hold to a user, group or phone number.
 */
class TransferCMState extends PromptCMState
{
  private static final Logger log = 
          LoggerFactory.getLogger(TransferCMState.class);

  private LiveCall			c;
  private Entity				eTransfer;
  private boolean			bAfterConfirm;
  
  public TransferCMState(CallMan cm, String sName, boolean bAfterConfirm)
  { this(cm, Entity.getEntity(cm.getServer(), sName), bAfterConfirm); }
  
  /**
   * Wrapping the number as a Phone makes start take the phone-line and permission path.
   */
  public TransferCMState(CallMan cm, PhoneNumber pn, boolean bAfterConfirm)
  { this(cm, new Phone(cm.getServer(), pn), bAfterConfirm); }

  private TransferCMState(CallMan cm, Entity eTransfer, boolean bAfterConfirm)
  {
    super("Transfer", cm);
    this.eTransfer = eTransfer;
    this.bAfterConfirm = bAfterConfirm;
    // The held call is read once here; AnnounceTransfer uses this value rather than asking again.
    c = getCallOnHold();
  }
  
  public void handleCancel()
  { promptBye("P.cancelled_transfer"); }
  
  public void start()
  {
    // A false result means promptBye has already been called, so no further state is set.
    if (checkEmptyGroupsAndBuddyPermissions())
    {
      if (eTransfer.isPhone())
      { setState(new CheckEnabled(cm)); }
      else
      { setState(new AnnounceTransfer(cm)); }
    }
  }
  
  private boolean checkEmptyGroupsAndBuddyPermissions()
  {
    // An empty group blocks the transfer only when the group is not forwarding.
    if (eTransfer.isGroup() && ((Group)eTransfer).isEmpty() &&
        !((Group)eTransfer).isForwarding())
    {
      promptBye(new FatPrompt("P.no_members_in_group,1",
                                 eTransfer.getNamePrompt(getParty())));
      return false;
    }
    else
    if (eTransfer.isUser())
    {
      User uOther = (User)eTransfer;
      
      // A user who is not ordinary is refused when the desk phone is the empty string; a personal
      // user is refused without forwarding permission.
      if (!uOther.isOrdinary() && uOther.getDeskPhone().equals(""))
      {
	promptBye(new FatPrompt("P.no_phone_for_user,1",
				   uOther.getNamePrompt(getParty())));
	return false;
      }
      else
      if (uOther.isPersonal() &&
	  !uOther.hasForwardingPermissions())
      {
	promptBye(new FatPrompt("P.no_permission_call_number_for,1",
				   uOther.getNamePrompt(getParty())));
	return false;
      }
    }
    return true;
  }

  /**
   * Checks whether phone lines are enabled.
   */
  private class CheckEnabled extends CMState
  {
    public CheckEnabled(CallMan cm)
    { super("CheckTelephonyEnabled", cm); }

    public void start()
    {
      // With no free line the dialogue ends at once. When bAfterConfirm is true the number counts
      // as already confirmed, so ConfirmExtension is skipped.
      if (getServer().getPhoneMan().getCountLinesAvailable(getLocalSite()) == 0)
      {
    	log.info("No phone lines available for transfer");
    	promptBye(getNoLinesAvailablePrompt(getLocalSite()));
      } 
      else if (bAfterConfirm)
      { setState(new CheckPermissions(cm)); }
      else
      { setState(new ConfirmExtension(cm)); }
    }
  }

  /**
   * Confirms an actual extension number.
   */
  private class ConfirmExtension extends YesOrNoCMState
  {
    public ConfirmExtension(CallMan cm)
    { super("ConfirmExtension", cm); }

    public Prompt getPrompt()
    {
      CatPrompt p = new CatPrompt();
      p.add(eTransfer.getNamePrompt(getParty()));
      p.add(new FixedAtomPrompt("P.is_this_correct"));
      return p;
    }

    public void handleYes()
    { setState(new CheckPermissions(cm)); }

    /**
     * A "no" asks again with a "try again" lead-in; the new number replaces eTransfer in
     * getNextState.
     */
    public void handleNo()
    { setState(new AskForExtension(cm, new CatPrompt("P.try_again",
                                                        new EscalatingPrompt("P.say_the_extension")))); }

    public void handleCancel()
    { TransferCMState.this.handleCancel(); }
  }

  /**
   * Asks for an extension and then asks for a confirmation
   */
  private class AskForExtension extends AskForPhoneNumberCMState
  {
    public AskForExtension(CallMan cm)
    { this(cm, new EscalatingPrompt("P.say_the_extension")); }

    public AskForExtension(CallMan cm, Prompt pr)
    { super("AskForExtension", cm, "Extension_K", pr); }

    /**
     * Overwriting the shared eTransfer means the confirmation prompt and the final transfer both
     * use the number just heard.
     */
    public CMState getNextState(PhoneNumber pn)
    {
      eTransfer = new Phone(getServer(), pn);
      return new ConfirmExtension(cm);
    }
    
    /**
     * On this path the number was confirmed during collection, so the flow goes straight to the
     * permission check.
     */
    public CMState getNextStateAfterConfirm(PhoneNumber pn)
    {
      eTransfer = new Phone(getServer(), pn);
      return new CheckPermissions(cm);
    }
    
    public void handleConfirmFailed()
    { setState(new AskForExtension(cm, new CatPrompt("P.try_again",
                                                      "P.say_the_extension"))); }

    public void handleCancel()
    { TransferCMState.this.handleCancel(); }
  }

  /**
   * Check that the user has inside call permission.
   */
  private class CheckPermissions extends CheckUserPermissionsCMState
  {
    public CheckPermissions(CallMan cm)
    { super(cm, 0L, null); }

    public CMState		getNextState()
    { return new AnnounceTransfer(cm); }

    /**
     * The mask checked is the internal-calls permission; when it is missing, getPrompt supplies
     * the refusal.
     */
    public long		getMask()
    { return GroupInfo.PermissionsInfo.pInternalCalls; }

    public Prompt	getPrompt()
    { return new AtomPrompt("P.no_permission_inside_calls"); }
  }

  /**
   * Wait for the user to acknowledge that they want to transfer, and then
   * transfers.
   */
  private class AnnounceTransfer extends PromptCMState
  {
    public AnnounceTransfer(CallMan cm)
    { super("AnnounceTransfer", cm); }

    public void handleCancel()
    { TransferCMState.this.handleCancel(); }

    public Prompt getPrompt()
    {
      // The refusal cases are tried in order: no held call, a broadcast, then a unicast where
      // everyone is holding. The cast relies on any non-broadcast call being a UnicastCall.
      if (c == null)
      { return new AtomPrompt("P.no_call_in_progress"); }
      else
      if (c.isBroadcast())
      { return new AtomPrompt("P.cannot_transfer_broadcast"); }
      else
      if (((UnicastCall)c).isEveryoneHolding())
      { return new AtomPrompt("P.cannot_transfer"); }
      else
      {
        CatPrompt p = new CatPrompt();
        p.add(new FatPrompt("P.transferring_to,1",
                               eTransfer.getNamePrompt(getParty(), 1)));
        p.add(getConfirmSilence());
        return p;
      }
    }

    public void promptPlayed()
    {
      // The same three conditions are checked again, so a refusal prompt never leads to a
      // transfer.
      if (c != null && !c.isBroadcast() &&
          !((UnicastCall)c).isEveryoneHolding())
      {
        // The hold slot is cleared before the transfer is issued.
        setCallOnHold(null);
	((UnicastCall)c).transfer(getParty(), eTransfer);
      }
    }
  }
}
