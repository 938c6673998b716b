/*
 * Reminds a user where their calls are being forwarded, then hands control to csNext. The spoken
 * text starts with a phrase chosen by when forwarding applies, followed by the target user's name
 * or the forwarding number. Cancelling plays a short notice before going on to csNext. An urgent
 * incoming call interrupts the reminder and moves to IncomingCMState.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TextPrompt;

///////////////////////////////////////////////////////////////////////////////

public class ForwardReminderCMState extends CMState
{
   private User uNotify;
   private CMState csNext;
   
   public ForwardReminderCMState(CallMan cm, String sName, CMState csNext)
   {
      // The entity is looked up through the current state and cast to User. A name that resolves
      // to a non-User entity throws ClassCastException.
      this(cm, sName, (User) cm.getState().getEntity(sName), csNext);
   }
   
   public ForwardReminderCMState(CallMan cm, String sName, User uNotify, CMState csNext)
   {
      super("ForwardReminder", cm);
   
      this.uNotify = uNotify;
      this.csNext = csNext;
   }
   
   public void start()
   {
      setState(new ForwardReminderPrompt(cm));
   }
   
   public void handleCancel()
   {
      prompt("P.cancelled_forward_notification", csNext);
   }
   
   public void handleUrgent(Call c)
   {
      setState(new IncomingCMState(cm, c));
   }
   
   public void handleLinkFailed()
   {
      super.handleLinkFailed();
   }
      
   private class ForwardReminderPrompt extends PromptCMState
   {
      public ForwardReminderPrompt(CallMan cm)
      {
         super("ForwardReminderPrompt", cm);
      }
   
      public Prompt getPrompt()
      {
         CatPrompt forwardedEntity = new CatPrompt();
         
         // Values 1, 2 and 3 pick a recorded phrase. Any other value falls back to plain text and
         // triggers Debug.fail.
         switch (uNotify.getUserInfo().getForwardingInfo().iForwardWhen)
         {
            case 1:
            forwardedEntity.add(new AtomPrompt("P.you_are_forwarding_all_calls_to"));
            break;
         
            case 3:   
            forwardedEntity.add(new AtomPrompt("P.you_are_forwarding_all_offline_calls_to"));
            break; 
               
            case 2:
            forwardedEntity.add(new AtomPrompt("P.you_are_forwarding_all_unanswered_calls_to"));
            break;
            
            default:
            forwardedEntity.add(new TextPrompt("You are forwarding calls to"));
            Debug.fail();
         } 
         
         forwardedEntity.add(new TextPrompt(" "));

         // A forwarding name wins over a number. When neither is set, only the lead phrase is
         // spoken.
         if (uNotify.getForwardingName() == null)
         {
            if (uNotify.getForwardingNo(p) != null) 
               forwardedEntity.add(new TextPrompt(uNotify.getForwardingNo(p).sPhoneNo));
         }
         else
            forwardedEntity.add(User.getEntity(cm.getServer(), uNotify.getForwardingName()).
               getNamePrompt()); 
            
         return forwardedEntity;          
      }
      
      public CMState getNextState()
      {
         // After the reminder plays, the dialog continues with the state supplied by the caller.
         return csNext;
      }
      
      public void handleTouchCall()
      {
         // Touch calls are ignored here.
      }
      
      public void handleCancel()
      {
         ForwardReminderCMState.this.handleCancel();
      }
      
      public void handleLinkFailed()
      {
         // Link failures and urgent calls are passed to the outer state so it handles them the
         // same way in either state.
         ForwardReminderCMState.this.handleLinkFailed();
      }
      
      public void handleUrgent(Call c)
      {
         ForwardReminderCMState.this.handleUrgent(c);
      }
   }
}

///////////////////////////////////////////////////////////////////////////////
