/*
 * Deletes all scheduled voice reminders. An empty name set means the prompts use the reminder
 * wording alone.
 */
package server;

class DeleteVReminderMessagesCMState extends DeleteMessagesCMState {

    private VReminderMan vrm = u.getVReminderMan();

    public DeleteVReminderMessagesCMState(CallMan cm, boolean bAll) {
        super("DeleteVReminderMessagesCMState", cm, new StringSet());
    }

    protected boolean isText() {
        return false;
    }

    protected boolean isReminder() {
        return true;
    }

    /**
     * Ignores the party and returns the full reminder list on every call.
     */
    protected VReminderSet getMessagesFromParty(Party p) {
        return vrm.getReminders();
    }

    protected void handleDelete(Message m) {
        vrm.handleDelete((VReminder) m);
    }
}
