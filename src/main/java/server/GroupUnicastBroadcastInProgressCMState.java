/*
 * Runs one party's side of a group broadcast that is delivered by unicast while it is in progress.
 * startAudio either gives a holding party an empty audio set and arms a repeating hold timeout, or
 * starts an RTP gateway and streams to the gateway's external address. A push-to-talk press lets a
 * listener take over as sender, and the release returns to the call's in-progress state. The DND
 * button swaps between this broadcast and a held call, and the shared te field makes sure only the
 * newest HoldTimeoutEvent acts.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.Prompt;

public class GroupUnicastBroadcastInProgressCMState extends BroadcastInProgressCMState
{
   /**
    * Kept typed as GroupBroadcastCall so sender, hold and gateway methods can be called without
    * casts.
    */
   private GroupBroadcastCall c;
   /**
    * Newest hold timeout event. The HoldTimeoutEvent constructor sets it and DND clears it, so an
    * older or cancelled event sees te != this and does nothing when it fires.
    */
   private HoldTimeoutEvent te;

   /**
    * 60000 ms, one minute between checks of whether the held broadcast has finished.
    */
   private final static long cHoldTimeoutMillis = 60000;

   public GroupUnicastBroadcastInProgressCMState(CallMan cm, GroupBroadcastCall c)
   {
      super("GroupUnicastBroadcastInProgressCMState", cm, c);
      this.c = c;
   }

   public GroupUnicastBroadcastInProgressCMState(String sState, CallMan cm, GroupBroadcastCall c)
   {
      super(sState, cm, c);
      this.c = c;
   }
   
   /**
    * A holding party gets audio to an empty party set and a hold timeout. Otherwise the gateway is
    * started at the user's address and port, and the broadcast is streamed to its external address
    * only if that start succeeds. The caller name is sent in every case.
    */
   protected void startAudio()
   {
      log("startAudio");
      if (c.isHolder(p))
      {
         cm.startAudioToParties(new PartySet());
         
         // Constructing the event also stores it in te, which makes it the one timeout that
         // dispatch will act on.
         getServer().post(cHoldTimeoutMillis, new HoldTimeoutEvent());
      }
      else if (c.RTPGatewayStart(u.getDottedIPAddr(), u.getPortNo()))
         cm.startUnicastBroadcastToParties(c.getRTPGateway().getExternalLocalAddr(),
                                           c.getRTPGateway().getExternalLocalPort());
      
      displayName();
   }

   public String getCallStatus()
   {
      return Text.get("T.Broadcast");
   }

   /**
    * A waiting call's caller takes priority over the broadcast's caller, so the badge shows the
    * call the user can pick up.
    */
   protected void displayName()
   {
      String sName = null;
      String sDisplayName = null;

      if (isCallWaiting())
      {
         sDisplayName = getCallWaiting().getCaller().getDisplayName();
         sName = getCallWaiting().getCaller().getName();
      }
      else
      {
         sDisplayName = c.getCaller().getDisplayName();
         sName = c.getCaller().getName();
      }

      log("displayName. sDisplayName=", sDisplayName);
      cm.sendCallerName(sDisplayName, sName, c);
   }

   public void handleTouchDND()
   {
      log("handleTouchDND");
      if (getCallOnHold() != null)
         handleTouchDNDHolding();
      else
         handleTouchDNDNotHolding();
   }

   /**
    * Clearing te first disarms any pending hold timeout, since dispatch requires te == this. If
    * this broadcast is the held call, it is resumed, or ended with a prompt if it has finished. If
    * another call is held, the two are swapped unless that call has finished.
    */
   private void handleTouchDNDHolding()
   {
      log("handleTouchDNDHolding");
      te = null;
      LiveCall cOnHold = getCallOnHold();
      if (cOnHold == c)
      {
         setCallOnHold(null);
         if (c.isFinished())
            promptBye("P.party_on_hold_disconnected");
         else
         {
            c.unhold(p);
            if (c.isEveryoneElseHolding())
               prompt("P.please_hold");
            else
               prompt("P.rejoining_call_on_hold");
         }
      }
      else
      {
         if (cOnHold.isFinished())
         {
            setCallOnHold(null);
            prompt("P.party_on_hold_disconnected");
         }
         else
         {
            setCallOnHold(c);
            c.hold(p);
            cOnHold.unhold(p);
            // The please-hold prompt is added when everyone else on the resumed call is also
            // holding, and the state then moves to that call's in-progress state.
            if (cOnHold.isEveryoneElseHolding())
               prompt(new CatPrompt("P.switching_to_other_call", "P.please_hold"),
                      cOnHold.getInProgressState(cm));
            else
               prompt("P.switching_to_other_call", cOnHold.getInProgressState(cm));
         }
      }
   }

   /**
    * A waiting call is turned away first, and the broadcast is put on hold only when nothing is
    * waiting.
    */
   private void handleTouchDNDNotHolding()
   {
      log("handleTouchDNDNotHolding");
      LiveCall cCallWaiting = getCallWaiting();
      if (cCallWaiting != null)
         rejectCallWaiting();
      else
      {
         c.hold(p);
         setCallOnHold(c);
         prompt("P.holding");
      }
   }

   /**
    * A listener can take the floor only while the caller is the sender. The badge then beeps and
    * startAudio reruns for the new sender.
    */
   public void handleTouchCallHold()
   {
      log("handleTouchCallHold");
      // Do nothing if broadcast talker response is disabled.
      if (!getConfig().isBroadcastResponse())
         return;

      if (c.getSender() != p)
      {
         if (c.getSender() == c.getCaller())
         {
            // Start the response to the broadcast.
            c.setSender(p);

            playPromptOnBadge("P.button_beep");
            startAudio();
         }
         else // Someone else is already responding to the broadcast.
            prompt("P.back_in_range");
      }
   }

   /**
    * Only a responder, not the original caller, gives up the floor on release. The prompt is
    * broadcast, then Released runs.
    */
   public void handleTouchCallHoldReleased()
   {
      log("handleTouchCallHoldReleased");
      // Do nothing if broadcast talker response is disabled.
      if (!getConfig().isBroadcastResponse())
         return;

      if ((c.getSender() == p) &&
          (c.getSender() != c.getCaller()))
         // If we were responding, not originating the broadcast.
         broadcastPrompt("P.release_ptt", new Released(cm));
   }

   /**
    * Transient state that nulls the sender and then re-enters the call's in-progress state.
    */
   private class Released extends CMState
   {
      public Released(CallMan cm)
      {
         super("Released", cm);
      }

      public void start()
      {
         c.setSender(null);
         setState(c.getInProgressState(cm));
      }
   }

   /**
    * Prompt state played before picking up a waiting call. A call event of type 15 during it ends
    * in a goodbye instead of the incoming call.
    */
   private class ToIncoming extends PlayPromptCMState
   {
      public ToIncoming(CallMan cm, Prompt p, CMState csNext)
      {
         super("ToIncoming", cm, csNext, p);
      }

      public void handleCallEvent(Call.CallEvent e)
      {
         if (e.getType() == 15)
            prompt("P.no_others_listening", new GoodbyeCMState(cm, "P.party_left"));
         else
            super.handleCallEvent(e);
      }
   }

   /**
    * A waiting call is taken off call-waiting and picked up after a prompt, and the sender hears
    * that no others are listening first. With nothing waiting, the sender hears the same before
    * goodbye, while a listener goes straight to goodbye.
    */
   public void handleAllOthersDisconnected(boolean bUrgent)
   {
      // Let's look for a call-waiting incoming call. If there is one,
      // we play the "other party left" message and then switch to that incoming call.
      if (isCallWaiting())
      {
         log("Picking up waiting call");
         Call cCallWaiting = getCallWaiting();
         setCallWaiting(null);

         if (c.getSender() == p)
            // The originator is still there.
            setState(new ToIncoming(cm, new CatPrompt("P.no_others_listening", "P.party_left"),
                                         new IncomingCMState(cm, cCallWaiting)));
         else
            prompt("P.party_left", new IncomingCMState(cm, cCallWaiting));
      }
      else
      {
         // If the sender is the one still left, we say "no others are listening".
         if (c.getSender() == p)
            prompt("P.no_others_listening", new GoodbyeCMState(cm, "P.party_left"));
         else
            setState(new GoodbyeCMState(cm, "P.party_left"));
      }
   }

   public void handleStartAudio()
   {
      startAudio();
   }

   /**
    * Self-rearming check that reposts itself every minute while this state lives, the event is
    * still te and the broadcast is still on hold. Once the call has finished it says goodbye
    * instead, and if any check fails it stops without reposting.
    */
   private class HoldTimeoutEvent extends Q.Event
   {
      public HoldTimeoutEvent()
      {
         te = this;
      }

      public void log()
      {
      }

      public void dispatch()
      {
         LiveCall cOnHold = getCallOnHold();

         if (!isDead() &&
             te == this &&
             cOnHold == c)
         {
            if (c.isFinished())
            {
               setCallOnHold(null);
               GroupUnicastBroadcastInProgressCMState.this.log("Broadcast on hold timed out");
               promptBye("P.party_on_hold_disconnected");
            }
            else
               getServer().post(cHoldTimeoutMillis, this);
         }
      }
   }
}
