/*
 * Idle state of a party with no call in progress. It reports not busy and not active, and turns
 * button presses, incoming calls, broadcasts and message responses into the next state. Entering
 * it removes a user from the reaper's active set and clears the connected site, and kill adds the
 * user back.
 */
package server;

import com.syvario.logging.LoggingUtils;
import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.call.manager.state.RSIPResponseResultCMState;
import com.syvario.voice.server.prompt.FatPrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InactiveCMState extends NoSpeechCMState
{


    private static final Logger log = LoggerFactory.getLogger(InactiveCMState.class);
    public InactiveCMState(CallMan cm)
   {
      this("Inactive", cm);
   }

   protected InactiveCMState(String sName, CallMan cm)
   {
      super(sName, cm);
   }

   /**
    * Paired with kill, which re-adds the user to the reaper's active set when this state ends.
    */
   public void start()
   {
      if (p.isUser())
         getServer().getReaper().removeActive(u);
      p.setConnectedSiteName(null);
      super.start();
   }

   public void kill()
   {
      if (p.isUser())
         getServer().getReaper().addActive(u);
      super.kill();
   }

   public String getCallStatus()
   {
      return Text.get("T.Inactive");
   }

   public boolean isTouchCallHoldUsed()
   {
      return u.getChatGroup() != null;
   }

   public void handleTouchCallHold()
   {
      setState(new StartChatCMState(cm, true));
   }

   /**
    * A user with an empty name is sent to badge assignment. Otherwise new voice messages are
    * checked first, and the menu is set only when checkNewVMessages returns false.
    */
   public void handleTouchCall()
   {
      if (u.getName().equals(""))
         setState(new AssignBadgeCMState(cm, false));
      else
      {
         CMState csNext = new MenuCMState(cm);
         // On true, the state is left to checkNewVMessages, with the menu passed in as the state
         // to follow.
         if (u.checkNewVMessages(false, csNext))
            return;
         cm.setState(csNext);
      }
   }

   public boolean isBusy()
   {
      return false;
   }

   public boolean isActive()
   {
      return false;
   }

   public void handleChangedAP()
   {
      if (u.isTour())
         setState(new TourCMState(cm));
   }

   public void handleVMIUnicastBroadcast(Boolean bUrgent, String sText, String sWAVFiles)
   {
      VMIMan.VMIUnicastStream vmi = new VMIMan.VMIUnicastStream(cm, bUrgent, sText, sWAVFiles);
      setState(vmi);
      vmi.start();
   }

   public void handleIncoming(Call c)
   {
      setState(getIncomingState(c));
   }

   /**
    * Non-user parties get the outgoing phone state, users on a phone client get the phone variant,
    * and other users get the standard incoming state.
    */
   private CMState getIncomingState(Call c)
   {
      if (!p.isUser())
         return new OutgoingPhoneCMState(cm, c);
      else
      {
         if (p.isPhoneClient())
            return new IncomingToPhoneCMState(cm, c);
         else
            return new IncomingCMState(cm, c);
      }
   }

   public void handleUrgent(Call c)
   {
      handleIncoming(c);
   }

   public void handleIncomingPhone()
   {
      setState(new IncomingPhoneCMState(cm));
   }

   public void handleDTMF(char chDTMF)
   {
   }

   public boolean isCallbackResponseEnabled(TMessage tmResponse)
   {
      return true;
   }

   /**
    * Only responses with bRSIP set are acted on: the response prompt plays, then
    * RSIPResponseResultCMState runs before goodbye. Other responses are only logged.
    */
   public void handleMessageResponse(TMessage m, String sResponse, boolean bRSIP)
   {
       log.info(LoggingUtils.makeLogLineFirstElementFormat(getParty(), "handleMessageResponse - Response: "+sResponse+", bRSIP: "+bRSIP));
      if (bRSIP)
      {
         prompt(new FatPrompt("P.delivering_response,1", m.getResponsePrompt(sResponse)),
                new RSIPResponseResultCMState(cm, m, new GoodbyeCMState(cm)));
      }
   }
}
