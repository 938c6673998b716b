/*
 * Acts on a VMI response result fetched from the RSIP gateway that matches the message's client
 * ID, and either moves on to the given next state or arranges a call back. For a call back it asks
 * the gateway to start an incoming call and waits a fixed time for that call. It accepts the call
 * only if it comes from a phone on an RSIP gateway line, then hands over to the call's own
 * in-progress state. The TMessage and next state passed in are used by every step.
 */
package com.syvario.voice.server.call.manager.state;

import com.syvario.voice.server.prompt.AtomPrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import server.Call;
import server.CallMan;
import server.NoSpeechCMState;
import server.Party;
import server.Phone;
import server.Q;
import server.RSIPGateway;
import server.RSIPMan;
import server.TMessage;
import server.Text;

public class RSIPResponseResultCMState extends CMState  {
    private static final Logger log = LoggerFactory.getLogger(RSIPResponseResultCMState.class);

    private TMessage tm;

   private CMState csNext;
   /**
    * 30000 ms, so the caller waits 30 seconds for the call back before hearing the unavailable
    * prompt.
    */
   private static final long cIncomingTimeoutMillis = 30000;

   public RSIPResponseResultCMState(CallMan cm, TMessage tm, CMState csNext) {
      super("RSIPResponseResult", cm);
      this.tm = tm;
      this.csNext = csNext;
   }

   public void start() {
      log.info("RSIPResponseResult - start for '{}'.", u.getLoginName());

      RSIPMan r = getServer().getRSIPMan();
      RSIPGateway gw = r.getGatewaySet().findVMIClientID(tm.getClientID());

      if (gw != null) {
         int result =gw.getVMIResponseResult(tm.getMessageID(), u.getLoginName());
         log.info("VMIResponseResult - Result: {}", result);

         // Result 1 calls back only when the user's call status is not the localized "T.Call"
         // text; if it is, the caller hears the unavailable prompt as for result 3. Any other
         // result, or no matching gateway, goes straight to csNext with no prompt.
         switch(result) {
            case 1:
               if (!u.getCallStatus().equalsIgnoreCase(Text.get("T.Call"))) {
                  prompt(new AtomPrompt("P.okay_calling_back"), new CheckForRSIPCall(cm, tm));
               } else {
                  prompt(new AtomPrompt("P.all_others_unavailable1"), csNext);
               }
               break;

            case 3:
               prompt(new AtomPrompt("P.all_others_unavailable1"), csNext);
               break;

            default:
               setState(csNext);
               break;
         }
      } else {
         setState(csNext);
      }

      super.start();
   }

   private class CheckForRSIPCall extends CMState {
      private TMessage tm;

      public CheckForRSIPCall(CallMan cm, TMessage tm) {
          super("CheckForRSIPCall", cm);
          this.tm = tm;
      }

      public void start() {
         log.info("CheckForRSIPCall - start for '{}'.", u.getLoginName());

         RSIPMan r = getServer().getRSIPMan();
         // The gateway is looked up again here, after the prompt. If none is found, the caller is
         // told others are unavailable and no timer is posted.
         RSIPGateway gw = r.getGatewaySet().findVMIClientID(tm.getClientID());

         if (gw != null) {
            gw.sendInitiateIncoming(tm.getMessageID(), u.getLoginName());
            getServer().post(cIncomingTimeoutMillis, new IncomingTimeoutEvent());
         } else {
            prompt(new AtomPrompt("P.all_others_unavailable1"), csNext);
         }
      }

      public boolean isBusy() {
         return false;
      }

      public void handleIncoming(Call c) {
         Party pcaller = c.getCaller();
         // Only a call from a phone whose line belongs to an RSIP gateway counts as the call back;
         // any other incoming call is refused with unavailable(u, 3).
         if (pcaller.isPhone() && (((Phone) pcaller).getLine().getGateway() instanceof RSIPGateway)) {
         	c.accept(u);

            if (!c.getAcceptPrompt().isEmpty()) {
               prompt(c.getAcceptPrompt(), new ToInProgress(cm, c));
            } else {
               setState(new ToInProgress(cm, c));
            }
         } else
            c.unavailable(u, 3);

      }

      private class IncomingTimeoutEvent extends Q.Event {
         public void dispatch() {
            // The timer is posted unconditionally and is not cancelled when a call arrives, so it
            // prompts only while isDead() reports this state as live.
            if (!CheckForRSIPCall.this.isDead()) {
               prompt(new AtomPrompt("P.all_others_unavailable1"), csNext);
            }
         }
      }
   }

   private class ToInProgress extends NoSpeechCMState {
      Call c;

      public ToInProgress(CallMan cm, Call c) {
          super("ToInProgress", cm);
          this.c = c;
      }

      public void start() {
         super.start();
         setState(c.getInProgressState(cm));
      }
   }
}
