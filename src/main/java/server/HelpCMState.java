/*
 * Plays the top-level help prompt and then moves to the main menu.
 */
package server;

public class HelpCMState extends PromptCMState
{
   public HelpCMState(CallMan cm)
   {
      super("Help", cm, new MenuCMState(cm), "P.help_top_level");
   }

   public void handleCancel()
   {
      promptBye("P.cancelled_help");
   }
}
