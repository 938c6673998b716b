/*
 * Deletes the caller's text messages, using the text message manager for fetching and status
 * changes.
 */
package server;

class DeleteTMessagesCMState extends DeleteMessagesCMState {

    /**
     * Assigned after the superclass constructor returns; start, which uses it, runs later.
     */
    private TMessageMan mm = u.getTMessageMan();

    public DeleteTMessagesCMState(CallMan cm, StringSet ssNames) {
        super("DeleteTMessages", cm, ssNames);
    }

    protected boolean isText() {
        return true;
    }

    protected boolean isReminder() {
        return false;
    }

    protected MessageSet getMessagesFromParty(Party p) {
        return mm.getMessagesFromParty(p);
    }

    protected void handleDelete(Message m) {
        // Messages that are already deleted are skipped; the others get status 4.
        if (! mm.isDeleted((TMessage) m))
            mm.handleAddStatus((TMessage) m, 4);
    }
}
