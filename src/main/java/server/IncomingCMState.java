/*
 * Offers an incoming call or message to a user and ends by accepting or rejecting it. start picks
 * auto-answer, a timed wait for a button press, or a spoken yes/no question. The inner states that
 * wait on the user forward urgent, link-failure and call events back to the outer methods.
 * Accepting leads through ToInProgress to the call's own in-progress state, and rejecting reports
 * a reason code to the call and says goodbye. Prompts play through the speaker when the party
 * announces through it.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.Prompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncomingCMState extends CMState
{
    private static final Logger log = LoggerFactory.getLogger(IncomingCMState.class);
   private Call c;

   public static final long cDefaultButtonsOnlyAcceptTimeoutMillis = 4000;

    public IncomingCMState(CallMan cm, Call c)
   {
      super("Incoming", cm);
      this.c = c;
   }

   /**
    * The caller name is sent unless the call is a message that is an enunciated text message and
    * not a voice message.
    */
   public void start()
   {
      if (!c.isMessage() || c.isVMessage() || !c.isEnunciatedTMessage())
         cm.sendCallerName(c.getCaller().getDisplayName(), c.getCaller().getName(), c);

      if (c.isAutoAnswer(u))
         setState(new AutoAnswer(cm));
      else if (u.isPressButtonToAccept())
         prompt(c.getPressButtonToAcceptPrompt(u), new WaitForButtonPress(cm));
      else
         prompt(c.getPreBargeInAskToAcceptPrompt(u),
                       new AskToAccept(cm, c.getPostBargeInAskToAcceptPrompt(u)));
   }

   public void handleCancel()
   {
      reject();
   }

   /**
    * The current call is reported unavailable with code 3, and the urgent call is offered in a
    * fresh IncomingCMState.
    */
   public void handleUrgent(Call cUrgent)
   {
      c.unavailable(u, 3);
      setState(new IncomingCMState(cm, cUrgent));
   }

   public void handleLinkFailed()
   {
      c.unavailable(u, 2);
      super.handleLinkFailed();
   }

   public void handleTouchCall()
   {
      accept();
   }

   public void handleTouchDND()
   {
      reject();
   }

   /**
    * The call is accepted before any accept prompt plays. ToInProgress follows that prompt, or
    * comes at once if the prompt is empty.
    */
   private void accept()
   {
      c.accept(u);
      if (!c.getAcceptPrompt().isEmpty())
         prompt(c.getAcceptPrompt(), new ToInProgress(cm));
      else
         setState(new ToInProgress(cm));
   }

   private void reject()
   {
      reject(5);
   }

   /**
    * The reason code reaches the call before the goodbye. The local Bye forces the speaker when
    * the party announces through it, matching how the offer was played.
    */
   private void reject(int iReason)
   {
      c.unavailable(u, iReason);

      class Bye extends GoodbyeCMState
      {
         public Bye(CallMan cm)
         {
            super(cm, "P.bye", true);
         }

         public boolean isForceSpeaker()
         {
            return getParty().isAnnounceThroughSpeaker();
         }
      }
      setState(new Bye(cm));
   }

   /**
    * The party-left prompt plays only when a speech port exists; otherwise the state goes straight
    * to inactive.
    */
   public void handleCancelInvite()
   {
      if (getSpeechPort() != null)
         prompt("P.party_left", new GoodbyeCMState(cm));
      else
         setState(new InactiveCMState(cm));
   }

   /**
    * Swaps in the merged call so a later accept or reject acts on cNew.
    */
   public void handleMerge(UnicastCall cOld, UnicastCall cNew)
   {
      c = cNew;
   }

   /**
    * Both overloads are overridden so prompts issued through them, such as the accept prompts,
    * play through the speaker when the party announces through it.
    */
   public void prompt(Prompt p, CMState csNext)
   {
      if (getParty().isAnnounceThroughSpeaker())
         promptForceSpeaker(p, csNext);
      else
         super.prompt(p, csNext);
   }

   public void prompt(String sPrompt, CMState csNext)
   {
      if (getParty().isAnnounceThroughSpeaker())
         promptForceSpeaker(sPrompt, csNext);
      else
         super.prompt(sPrompt, csNext);
   }

   private class AutoAnswer extends CMState
   {
      public AutoAnswer(CallMan cm)
      {
         super("AutoAnswer", cm);
      }

      /**
       * No auto-answer prompt means immediate accept. A voice message is accepted and goes to its
       * in-progress state. Any other call is announced first and accepted afterwards.
       */
      public void start()
      {
         Prompt p = c.getAutoAnswerPrompt(u);
         if (p == null)
            IncomingCMState.this.accept();
         else
         {
            if (c.isVMessage())
            {
               IncomingCMState.this.accept();
               setState(c.getInProgressState(cm));
            }
            else
            {
               setState(new AnnounceAutoAnswer(cm, p));
            }
         }
      }

      // Play through the speaker if the party announces through the speaker.
      public boolean isForceSpeaker()
      {
         return getParty().isAnnounceThroughSpeaker();
      }
   }

   private class AnnounceAutoAnswer extends PromptCMState
   {
      public AnnounceAutoAnswer(CallMan cm, Prompt p)
      {
         super("AnnounceAutoAnswer", cm, p);
      }

      // Play through the speaker if the party announces through the speaker.
      public boolean isForceSpeaker()
      {
         return getParty().isAnnounceThroughSpeaker();
      }

      /**
       * Acceptance waits until the announcement has played, and a new-party tone follows on the
       * badge for calls that are not messages.
       */
      public void promptPlayed()
      {
         c.accept(u);
         if (!c.isMessage())
            playPromptOnBadge("P.new_party", isForceSpeaker());
      }

      /**
       * Messages go straight to their in-progress state, while other calls pass through
       * ToInProgress.
       */
      public CMState getNextState()
      {
         if (c.isMessage())
            return c.getInProgressState(cm);
         else
            return new ToInProgress(cm);
      }

      public void handleTouch(int iTouchCode)
      {
         IncomingCMState.this.handleTouch(iTouchCode);
      }

      protected void playBusy()
      {
      }

      public void handleCancel()
      {
         IncomingCMState.this.handleCancel();
      }

      public void handleUrgent(Call cUrgent)
      {
         IncomingCMState.this.handleUrgent(cUrgent);
      }

      public void handleLinkFailed()
      {
         IncomingCMState.this.handleLinkFailed();
      }

      public void handleCallEvent(Call.CallEvent e)
      {
         IncomingCMState.this.handleCallEvent(e);
      }
   }

   private class AskToAccept extends YesOrNoCMState
   {
      private AskToAccept(CallMan cm, Prompt pr)
      {
         super("AskToAccept", cm, pr);
      }

      protected void playBusy()
      {
      }

      /**
       * Silence counts as no, but handleNoSpeech rejects with code 8 instead of the code 5 that
       * handleNo uses.
       */
      public boolean isImplicitNo()
      {
         return true;
      }

      public void handleNoSpeech()
      {
         IncomingCMState.this.reject(8);
      }


      // Play through the speaker if the party announces through the speaker.
      public boolean isForceSpeaker()
      {
         return getParty().isAnnounceThroughSpeaker();
      }

      public void handleLinkFailed()
      {
         IncomingCMState.this.handleLinkFailed();
      }

      public void handleCallEvent(Call.CallEvent e)
      {
         IncomingCMState.this.handleCallEvent(e);
      }

      public void handleTouch(int iTouchCode)
      {
         IncomingCMState.this.handleTouch(iTouchCode);
      }

      public void handleYes()
      {
         IncomingCMState.this.accept();
      }

      public void handleNo()
      {
         IncomingCMState.this.reject();
      }

      public void handleCancel()
      {
         IncomingCMState.this.handleCancel();
      }

      public void handleUrgent(Call cUrgent)
      {
         IncomingCMState.this.handleUrgent(cUrgent);
      }
   }

   /**
    * Waits for Call or DND. start arms a timer whose length comes from configuration, and if this
    * state is still alive when it fires, the call is rejected.
    */
   private class WaitForButtonPress extends CMState
   {
      public WaitForButtonPress(CallMan cm)
      {
         super("WaitForButtonPress", cm);
      }

      public void start()
      {
         getServer().post(getConfig().getButtonsOnlyAcceptTimeout(), new ButtonTimeoutEvent());
      }

      public void handleTouchCall()
      {
         IncomingCMState.this.handleTouchCall();
      }

      public void handleTouchDND()
      {
         IncomingCMState.this.handleTouchDND();
      }

      public void handleUrgent(Call cUrgent)
      {
         IncomingCMState.this.handleUrgent(cUrgent);
      }

      public void handleLinkFailed()
      {
         IncomingCMState.this.handleLinkFailed();
      }

      public void handleCallEvent(Call.CallEvent e)
      {
         IncomingCMState.this.handleCallEvent(e);
      }

      class ButtonTimeoutEvent extends Q.Event
      {
         public void log()
         {
         }

         public void dispatch()
         {
            // The isDead check keeps a timer that fires after a button press has moved the state
            // on from rejecting the call.
            if (!WaitForButtonPress.this.isDead())
            {
                IncomingCMState.log.info(LoggingUtils.makeLogLine(WaitForButtonPress.this.getParty(), "Button press to accept call timed out"));
               IncomingCMState.this.reject();
            }
         }
      }
   }

   private class ToInProgress extends NoSpeechCMState
   {
      public ToInProgress(CallMan cm)
      {
         super("ToInProgress", cm);
      }

      /**
       * The base start runs before the hand-off to the in-progress state that the call itself
       * chooses.
       */
      public void start()
      {
         super.start();
         setState(c.getInProgressState(cm));
      }
   }
}
