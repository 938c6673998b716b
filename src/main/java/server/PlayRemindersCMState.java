/*
 * Adapts the message-playing state to voice reminders. Messages come from the VReminderMan of u
 * regardless of party or age, deletion goes to that manager, and a message exists only while the
 * reminder is still active. Archiving and delivery do nothing, and verification and every response
 * check return false, so playback just moves on to the next reminder.
 */
package server;

public class PlayRemindersCMState extends PlayMessagesCMState
{
  private VReminderMan vrm;

  public PlayRemindersCMState(CallMan cm, Message m, boolean bAnnounceFrom, MessageCall c) {
    // The MessageCall argument is not used; null is passed up instead.
    super("PlayVReminder", cm, m, bAnnounceFrom, null);
    vrm = u.getVReminderMan();
  }
  
  public PlayRemindersCMState(CallMan cm)
  {
    // Starts from an empty name set, because getMessagesFromParty ignores its party and bOld
    // arguments.
    super("PlayVReminder", cm, new StringSet(), false, true, null);
    vrm = u.getVReminderMan();
  }

  protected boolean isText() {
    return false;
  }
  
  protected boolean isReminder() {
    return true;
  }

  protected MessageSet getMessagesFromParty(Party p, boolean bOld) {
    return vrm.getReminders();
  }

  protected boolean isVerify() {
    //skip the verify prompt for reminders
    return false;
  }

  protected void handleDelete(Message m) {
    vrm.handleDelete((VReminder) m);
  }

  protected void handleArchive(Message m) {
  }

  protected void handleDelivery(Message m) {
  }

  protected boolean checkExists(Message m) {
    return vrm.isReminderActive((VReminder) m);
  }

  protected boolean isAtMaxArchived() {
    return false;
  }

  protected boolean checkForResponses(Message m) {
    return false;
  }

  protected boolean checkForTouchCallResponse(Message m) {
    return false;
  }

  protected boolean checkForTouchDNDResponse(Message m) {
    return false;
  }

  protected boolean checkForTouchCallHoldResponse(Message m) {
    return false;
  }

  protected boolean isSpeakMessageDate() {
    return u.isSpeakVMessageDate();
  }
}
