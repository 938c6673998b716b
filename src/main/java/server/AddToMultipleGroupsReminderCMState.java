/*
 * Asks the caller whether to add one named person to further groups: yes hands over to the
 * multi-group add state for that name, while no or cancel continue to the state supplied to the
 * constructor.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class AddToMultipleGroupsReminderCMState extends CMState
{
   private StringSet ssName;
   private CMState csNext;  // state to transition to when not adding this person to another group

   public AddToMultipleGroupsReminderCMState(CallMan cm, String sName, CMState csNext) {
      super ( "AddToMultipleGroupsReminder", cm);
      // The name is wrapped in a set because the multi-group add state takes a StringSet.
      ssName = new StringSet(sName);
      this.csNext = csNext;
   }


   public void start() {
      setState(new AddToMultipleGroupsReminder(cm));
   }


   public void handleCancel() {
      prompt("P.cancelled_add_to_multiple_groups", csNext);
   }



   public void handleUrgent(Call c) {
      setState(new IncomingCMState(cm, c));
   }


   public void handleLinkFailed() {
      super.handleLinkFailed();
   }

   private class AddToMultipleGroupsReminder extends YesOrNoCMState
   {
      public AddToMultipleGroupsReminder(CallMan cm) {
         super("AddToMultipleGroupsReminder", cm);
      }

      public Prompt getPrompt() {
         return new AtomPrompt("P.ask_to_add_to_multiple_groups_reminder");
      }


      public void handleYes() {
         // The same name set and csNext are passed on, so the next state also receives the
         // follow-up state.
         prompt("P.ok_great", new AddToMultipleGroupsCMState (cm, ssName, csNext));
      }

      public void handleNo() {
         // No goes straight to csNext without a prompt, unlike cancel, which plays a message
         // first.
         cm.setState(csNext);
      }

      public void handleCancel() {
         // Cancel in the yes/no step uses the outer state's handling, so both paths play the same
         // cancel prompt.
         AddToMultipleGroupsReminderCMState.this.handleCancel();
      }
   }
}
