/*
 * Closes a call session with the right ending. A call on hold is either reported as gone or
 * rejoined. Otherwise a goodbye prompt is played or skipped before Disconnect. Disconnect either
 * returns a phone-access caller on a live line to the menu or ends the call, first offering new
 * voice messages unless bNoMessageCheck is set. CheckChatRoom runs between some prompts and
 * Disconnect. When ph is null and checkActiveChatRoom returns true, it sets no further state.
 * Subclasses can replace the final inactive state through getInactiveState.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.SilencePrompt;

public class GoodbyeCMState extends CMState {

   private String sPrompt;
   /**
    * When true, Disconnect skips the new-message check on both paths.
    */
   private boolean bNoMessageCheck;
   /**
    * Passed to checkNewVMessages only on the path that ends the call.
    */
   private boolean bIgnoreTouchInWhoCalled;

   public GoodbyeCMState(CallMan cm) {
      this(cm, "P.bye");
   }

   public GoodbyeCMState(CallMan cm, String sPrompt) {
      this(cm, sPrompt, false);
   }

   public GoodbyeCMState(CallMan cm, String sPrompt, boolean bNoMessageCheck) {
      this(cm, sPrompt, bNoMessageCheck, false);
   }

   public GoodbyeCMState(CallMan cm, String sPrompt, boolean bNoMessageCheck, boolean bIgnoreTouch) {
      super("Goodbye", cm); 
      this.sPrompt = sPrompt;
      this.bNoMessageCheck = bNoMessageCheck;
      bIgnoreTouchInWhoCalled = bIgnoreTouch;
   }

   public void start() {
      // A goodbye prompt is only played on a live line without phone access.
      if (cm.isCallOnHold()) {
         // A held call that has already finished is dropped and reported; otherwise the caller is
         // returned to it.
         if (cm.getCallOnHold().isFinished()) {
            cm.setCallOnHold(null);
            prompt(new CatPrompt("P.your_party_disconnected", "P.bye"),
                   new CheckChatRoom(cm));
         }
         else
            prompt("P.rejoining_call_on_hold", new RejoinCallOnHold(cm));
      } else if (ph == null)
         prompt(sPrompt, new CheckChatRoom(cm));
      else if (ph.getLine() == null || isPhoneAccess())
         setState(new Disconnect(cm));
      else if (sPrompt.equals("P.party_left"))
         setState(new Disconnect(cm));
      else if (sPrompt.equals("P.bye"))
         prompt(new CatPrompt("P.goodbye", new SilencePrompt(2.0)), new Disconnect(cm));
      else
         prompt(new CatPrompt(sPrompt, new SilencePrompt(2.0)), new Disconnect(cm));
   }

   private class RejoinCallOnHold extends CMState {

      public RejoinCallOnHold(CallMan cm) {
         super("RejoinCallOnHold", cm);
      }

      public void start() {
         LiveCall c = getCallOnHold();
         // The hold is cleared before unholding; if the call has ended by then, the caller hears
         // that the party disconnected.
         setCallOnHold(null);
         c.unhold(getParty());
         if (c.isFinished())
            prompt(new CatPrompt("P.your_party_disconnected", "P.bye"),
                   new CheckChatRoom(cm));
         else
            prompt("P.new_party", c.getInProgressState(cm));
      }
   }

   private class CheckChatRoom extends CMState {

      public CheckChatRoom(CallMan cm) {
         super("CheckChatRoom", cm);
      }

      public void start() {
         if (ph != null || !u.checkActiveChatRoom())
            setState(new Disconnect(cm));
      }
   }

   private class Disconnect extends CMState {

      public Disconnect(CallMan cm) {
         super("Disconnect", cm);
      }

      public void start() {
         if (isPhoneAccess() && ph.getLine() != null) {
            CMState csNext = new MenuCMState(cm);
            // A true result means checkNewVMessages has taken over with csNext as the next state;
            // otherwise the menu is entered directly.
            if (bNoMessageCheck || !u.checkNewVMessages(cm, false, csNext))
               setState(csNext);
         }
         else {
            // This follow-up goodbye has bNoMessageCheck set, so messages are not offered a second
            // time.
            CMState csNext = new GoodbyeCMState(cm, "P.bye", true);
            // The call ends now when a phone handle exists, when the check is disabled, or when
            // checkNewVMessages returns false.
            if ((ph != null
                 || bNoMessageCheck
                 || !u.checkNewVMessages(cm, false, csNext, bIgnoreTouchInWhoCalled))) {
               cm.endCall(false);
               setState(getInactiveState());
            }
         }
      }
   }

   // Can be overridden by subclass to provide a specialized InactiveCMState. 
   protected CMState getInactiveState() {
      return new InactiveCMState(cm);
   }
}
