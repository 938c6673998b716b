/*
 * Deletes the caller's voice messages through the voice message manager.
 */
package server;

class DeleteVMessagesCMState extends DeleteMessagesCMState {

    private VMessageMan mm = u.getVMessageMan();

    public DeleteVMessagesCMState(CallMan cm, StringSet ssNames) {
        super("DeleteVMessages", cm, ssNames);
    }

    protected boolean isText() {
        return false;
    }

    protected boolean isReminder() {
        return false;
    }

    protected MessageSet getMessagesFromParty(Party p) {
        // The two numeric arguments are passed through to the manager unchanged.
        return mm.getMessages(p,
                              3,
                              7);
    }

    protected void handleDelete(Message m) {
        // Each confirmed message is passed straight to the manager's delete.
        mm.handleDelete((VMessage) m);
    }
}
