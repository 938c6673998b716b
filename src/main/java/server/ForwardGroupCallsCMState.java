/*
 * Runs a voice dialog that forwards a user's group calls to another user. An empty name stops
 * group forwarding instead. The states run in this order: CheckPermissions, AnnounceForwarding,
 * AskForGroup (one group, or all), CheckMembership, SetForwarding. The last one stores the choice
 * after its prompt plays. Only the two group-call fields change; the user's other forwarding
 * settings are copied over unchanged.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

///////////////////////////////////////////////////////////////////////////////

public class ForwardGroupCallsCMState extends CMState
{
   private String sForwardingName;  // The user name, if forwarding to then.
   
   public ForwardGroupCallsCMState(CallMan cm, String sForwardingName)
   {
      super("ForwardGroupCalls", cm);
        
      this.sForwardingName = sForwardingName;
   }
   
   public void start()
   {
      setState(new CheckPermissions(cm));
   }
   
   public void handleCancel()
   {
      promptBye("P.cancelled_forward");
   }
           
   private class CheckPermissions extends CMState
   {
      public CheckPermissions(CallMan cm)
      {
         super("CheckPermissions", cm);
      }
      
      public void start()
      {
         // Needs permission to forward to other users (kind 6), and the target may not be the
         // caller.
         if (!u.hasForwardingPermissions(6))
            promptBye("P.no_permission_forward_calls_to_other_users");
         else if (u.getName().equals(ForwardGroupCallsCMState.this.sForwardingName))
         	promptBye(new AtomPrompt("P.cannot_forward_to_self"));
         else
            setState(new AnnounceForwarding(cm));
      }
   }
   
   private class AnnounceForwarding extends PlayPromptCMState
   {
      public AnnounceForwarding(CallMan cm)
      {
         super("AnnounceForwarding", cm);
      }
      
      public Prompt getPrompt()
      {
         return new CatPrompt(getForwardingPrompt(), getConfirmSilence());
      }
      
      private Prompt getForwardingPrompt()
      {
	     // An empty name means group forwarding is being turned off.
	     if (ForwardGroupCallsCMState.this.sForwardingName.equals(""))
	     	return new AtomPrompt("P.stopping_group_forwarding");
	     
	     return new FatPrompt("P.forwarding_your_group_calls_to,1",
               getEntity(ForwardGroupCallsCMState.this.sForwardingName).getNamePrompt(u));
      }
      
      public CMState getNextState()
      {
      	if (ForwardGroupCallsCMState.this.sForwardingName.equals(""))
      	{
      		// Turning off stores empty user and group names and skips the group question.
      		ForwardGroupCallsCMState.this.setForwarding("");
      		return new GoodbyeCMState(cm);
      	}
      	
      	return new AskForGroup(cm);
      }
      
      public void handleCancel()
      {
         ForwardGroupCallsCMState.this.handleCancel();
      }
   }
      
   private class AskForGroup extends AskForGroupNameOrAllCMState
   {
      public AskForGroup(CallMan cm)
      {
         this(cm, new AtomPrompt("P.say_the_name_of_the_group_or_all"));
      }
      
      public AskForGroup(CallMan cm, Prompt pr)
      {
         super("AskForGroup", cm, pr);
      }
            
      public CMState getNextState(String sGroupName)
      {
         return new CheckMembership(cm, sGroupName);
      }
   
      public void handleConfirmFailed()
      {
         // After a failed confirmation, the question is repeated with "try again" in front.
         setState(new AskForGroup(cm, new CatPrompt(
            "P.try_again",
            "P.say_the_name_of_the_group_or_all")));
      }
      
      public void handleCancel()
      {
         ForwardGroupCallsCMState.this.handleCancel();
      }
   }
   
   private class CheckMembership extends CMState
   {
      private Group g;
         
      public CheckMembership(CallMan cm, String sGroupName)
      {
         super("CheckMembership", cm);
         
         // An empty group name means all groups and becomes null here.
         g = sGroupName.equals("") ? null : getServer().getGroupMan().getGroup(sGroupName);      
      }
         
      public void start()
      {
         // For a specific group, the caller must be a direct member. A null group (all groups)
         // skips this check.
         if (g != null && !g.hasImmediateMember(u))
            promptBye(new FatPrompt(
               "P.not_a_member,1",
               g.getNamePrompt(getParty())));
         else
            setState(new SetForwarding(cm, g));
      }
   }

   private class SetForwarding extends PromptCMState
   {

   	private Group g;

      public SetForwarding(CallMan cm, Group g)
      {
         super("SetGroupCallForwarding", cm);
         
         this.g = g;
      }

      public Prompt getPrompt()
      {
         // The prompt names the group and the target user, or announces all group calls when the
         // group is null.
         return g != null ?
            new FatPrompt(
               "P.forwarding_group_calls_for_group,1,P.to_user,2",
               g.getNamePrompt(getParty()),
               getEntity(ForwardGroupCallsCMState.this.sForwardingName).getNamePrompt(getParty())) :
            new FatPrompt("P.forwarding_all_group_calls");
      }

      public void handleCancel()
      {
         ForwardGroupCallsCMState.this.handleCancel();
      }

      public void promptPlayed()
      {
         // All groups are stored as an empty group name.
         ForwardGroupCallsCMState.this.setForwarding(g == null ? "" : g.getName());
      }
   }
  	
  	private void setForwarding(String sGroupName)
   {
   	// Works on the result of copy(), so only the two group-call fields differ from the user's
   	// current forwarding settings.
   	UserInfo.ForwardingInfo fi = this.u.getUserInfo().fi.copy();
   	
   	fi.sUserNameGC = ForwardGroupCallsCMState.this.sForwardingName;
   	fi.sGroupNameGC = sGroupName;
   	
   	getUserMan().setForwarding(u.getName(), fi);
   }
}

///////////////////////////////////////////////////////////////////////////////
