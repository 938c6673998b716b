/*
 * Runs a phone caller's log-in as a chain of call-manager states. start picks the path. A caller
 * unknown from the line is asked for a name. A caller with caller-ID Genie permission is sent to a
 * pending contact call, a pending voice message or straight to the welcome. Everyone else goes
 * through the password check. Each successful path ends in GenieAccess, which turns on phone
 * access and opens the menu, listing new messages first when there are any. The inner states share
 * uCaller and ssSites. Refusals routed through promptEndCall play a prompt and finish in EndCall.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.GoodDayPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

public class GenieFromPhoneCMState extends CMState {

   /**
    * Null when the line gives no user, until AskForName sets it; every later state reads it.
    */
   private User uCaller;
   /**
    * Sites searched for the caller's name; after a connect it is replaced by the party's single
    * connected site.
    */
   private StringSet ssSites;

   public GenieFromPhoneCMState(CallMan cm, StringSet ssSites) {
      super("GenieFromPhone", cm);
      uCaller = getUser();
      this.ssSites = ssSites;
   }

   public void start() {
      // With no known user, the name must be asked before anything else.
      if (uCaller == null)
         setState(new AskForName(cm));
      else if (uCaller.hasPermissions(GroupInfo.PermissionsInfo.pGenieAccessWithCallerID)) {
         ContactCallInfo cci = uCaller.getContactCallInfo();
         VMCallInfo vci = uCaller.getVMCallInfo();
         // A contact call is checked before a voice message, and entries whose isExpired is true
         // are passed over.
         if (cci != null && !cci.isExpired())
            setState(new CallEntityCMState(cm, cci));
         else if (vci != null && !vci.isExpired()) {
            // The message is looked up by timestamp; if none is found, the caller only hears the
            // goodbye.
            VMessage vm = uCaller.getVMessageMan().findMessage(vci.iVMTimeStamp);
            if (vm != null)
               prompt(vm.getPrompt(), new EndCall(cm));
            else
               setState(new GoodbyeCMState(cm));
         }
         else
            prompt(getWelcomePrompt(), new GenieAccess(cm));
      }
      else
         prompt(getWelcomePrompt(), new CheckPassword(cm));
   }

   public void handleHangUp() {
      setState(new InactiveCMState(cm));
   }

   private class AskForName extends AskForUserNameOrConnectCMState {

      public AskForName(CallMan cm) {
         this(cm, new EscalatingPrompt("P.say_or_spell_your_first_and_last_name"));
      }

      public AskForName(CallMan cm, Prompt p) {
         super("AskForName", cm, p);
      }

      protected StringSet getSiteNames() {
         return ssSites;
      }

      public CMState getNextState(String sName) {
         // Stores the recognized entity both here and on ph, so the password check and later
         // states act for this caller.
         uCaller = (User)getEntity(sName);
         ph.setUser(uCaller);
         return new CheckPassword(cm);
      }

      public CMState getNextStateAfterConnect(CallMan cm) {
         // After a connect, the search is narrowed to the connected site and the name is asked
         // again.
         ssSites = new StringSet(getParty().getConnectedSiteName());
         return new AskForName(cm);
      }

      public void handleConfirmFailed() {
         // A failed confirmation restarts the name question with a try-again prefix.
         setState(new AskForName(cm,
                        new CatPrompt("P.try_again", "P.say_or_spell_your_first_and_last_name")));
      }

      public void handleCancel() {
         promptEndCall("P.cancelled_log_in");
      }

      public void handleHangUp() {
         GenieFromPhoneCMState.this.handleHangUp();
      }
   }
      

   private class CheckPassword extends CMState {

      public CheckPassword(CallMan cm) {
         super("CheckPassword", cm);
      }

      public void start() {
         // The checks run in order: system-wide Genie access, the caller's phone access, then a
         // non-empty phone password. Each failure ends the call with its own prompt.
         if (!getConfig().isGenieAccessEnabled())
            promptEndCall("P.genie_access_disabled");
         else if (uCaller.isPhoneAccess()) {
            if (!uCaller.getPhonePassword().equals(""))
               setState(new AskForPassword(cm));
            else
               promptEndCall("P.no_password_to_access_genie");
         }
         else
            promptEndCall("P.no_permission_access_genie");
      }
   }

   private class AskForPassword extends AskForPasswordCMState {

      public AskForPassword(CallMan cm) {
         super("AskForPassword", cm);
      }

      public String getPassword() {
         return u.getPhonePassword();
      }

      public void handleAccepted() {
         prompt(getWelcomePrompt(), new GenieAccess(cm));
      }

      public void handleRejected() {
         // A rejected password ends the call at once, with no goodbye prompt.
         cm.endCall(false);
         setState(new InactiveCMState(cm));
      }

      public void handleHangUp() {
         GenieFromPhoneCMState.this.handleHangUp();
      }
   }

   private class GenieAccess extends CMState {

      public GenieAccess(CallMan cm) {
         super("GenieAccess", cm);
      }

      public void start() {
         // Phone access is set before the menu states run.
         ph.setPhoneAccess(true);
         CMState csNext = new MenuCMState(cm);
         // csNext is handed to the message listing so the menu follows once the listing is done.
         if (uCaller.areNewMessages())
            setState(new WhoCalledCMState(cm, false, csNext));
         else
            setState(csNext);
      }
   }

   private static final double dDefaultWelcomePromptDelaySecs = 0.3;

   private Prompt getWelcomePrompt() {
      // The delay comes from the config, falling back to 0.3 seconds.
      double dWelcomePromptDelaySecs = getConfig().getPhoneGoodDayPromptDelaySecs(dDefaultWelcomePromptDelaySecs);
      // The welcome is silence, then a good-day greeting, then the caller's first name, so uCaller
      // must be set before this is called.
      CatPrompt p = new CatPrompt(new SilencePrompt(dWelcomePromptDelaySecs),
                                  new GoodDayPrompt());
      p.add(uCaller.getFirstNamePrompt());
      return(p);
   }

   private void promptEndCall(String sPrompt) {
      promptEndCall(new AtomPrompt(sPrompt));
   }

   private void promptEndCall(Prompt pr) {
      // Appends a goodbye and half a second of silence to the given prompt before the call ends.
      CatPrompt p = new CatPrompt();
      p.add(pr);
      p.add("P.goodbye");
      p.add(new SilencePrompt(0.5));
      prompt(p, new EndCall(cm));
   }

   private class EndCall extends CMState {

      public EndCall(CallMan cm) {
         super("EndCall", cm);
      }

      public void start() {
         // Ends the call and goes inactive; every refusal routed through promptEndCall finishes
         // here.
         cm.endCall(false);
         setState(new InactiveCMState(cm));
      }
   }
}
