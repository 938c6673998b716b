/*
 * Turns the user's announce-through-speaker option on or off and finishes with a goodbye prompt
 * that reports the outcome.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class AnnounceThroughSpeakerCMState extends CMState
{
   private boolean bOn;  // true - turning on, false - turning off

   public AnnounceThroughSpeakerCMState(CallMan cm, boolean bOn) {
      super ("AnnounceThroughSpeaker", cm);
      this.bOn = bOn;
   }


   public void start() {
      boolean bAnnounceThroughSpeaker = u.isAnnounceThroughSpeaker();
      // The already-set checks come first, so a request for the current value gets the "already"
      // message even when the option is overridden.
      if (bAnnounceThroughSpeaker && bOn)
         promptBye("P.announce_through_speaker_is_already_on");
      else if (!bAnnounceThroughSpeaker && !bOn)
         promptBye("P.announce_through_speaker_is_already_off");
      else if (u.areOptionsOverridden(UserInfo.Options.boAnnounceThroughSpeaker))
          promptBye("P.no_permission_set_announce_through_speaker");
          else {
         getUserMan().setOptions(u, UserInfo.Options.boAnnounceThroughSpeaker, bOn);
         promptBye(bOn ? "P.announce_through_speaker_on" : "P.announce_through_speaker_off");
      }

   }
}
