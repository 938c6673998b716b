/*
 * Deletes a caller's messages after a yes/no confirmation. The constructor resolves the sender
 * names to entities and expands them to users. start gathers the matching messages and moves to
 * ConfirmDelete, or to NoMessagesToDelete when none match. Subclasses decide the message kind and
 * how messages are fetched and deleted. Prompts choose reminder wording first, then "from" wording
 * when senders were named, then text or voice wording.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.NamesPrompt;
import com.syvario.voice.server.prompt.Prompt;

abstract public class DeleteMessagesCMState extends CMState {

    /**
     * The named senders; when empty, prompts leave out the "from" part.
     */
    private EntitySet es;
    private UserSet us;
    /**
     * Filled by start, and read by ConfirmDelete when deleting, so start must run first.
     */
    private MessageSet ms;

    public DeleteMessagesCMState(String sState, CallMan cm, StringSet ssNames) {
        this(sState, cm, Entity.getEntities(cm.getServer(), ssNames));
    }
    
    public DeleteMessagesCMState(String sState, CallMan cm, EntitySet es) {
        super(sState, cm);
        this.es = es;
        us = es.expand();
    }

    public void start() {
        ms = getMessagesToDelete();
        if (ms.size() > 0)
            setState(new ConfirmDelete(cm));
        else
            setState(new NoMessagesToDelete(cm));
    }

    private MessageSet getMessagesToDelete() {
        MessageSet ms = new MessageSet();
        // With no users, getMessagesFromParty gets null once and the subclass decides what that
        // means. With two users it is called twice and both results are added.
        if (us.size() > 0)
            for (int i = 0; i < us.size(); i++)
                ms.add(getMessagesFromParty(us.elementAt(i)));
        else
            ms.add(getMessagesFromParty(null));
        return ms;
    }

    /**
     * Ends the call with the cancelled prompt, using reminder wording or message wording.
     */
    public void handleCancel() {
        promptBye(isReminder() ?
                  "P.cancelled_delete_reminders" :
                  "P.cancelled_delete_messages");
    }

    abstract protected boolean isText();

    abstract protected MessageSet getMessagesFromParty(Party p);

    abstract protected void handleDelete(Message m);

    abstract protected boolean isReminder();

    private class ConfirmDelete extends YesOrNoCMState {
        public ConfirmDelete(CallMan cm) {
            super("ConfirmDelete", cm);
        }

        public Prompt getPrompt() {
            if (isReminder())
                return new AtomPrompt("P.confirm_delete_voice_reminders");
            else if (es.size() > 0)
                if (isText())
                    return new FatPrompt("P.confirm_delete_text_messages_from,1",
                                     new NamesPrompt(es, 3, getParty()));
                else
                    return new FatPrompt("P.confirm_delete_voice_messages_from,1",
                                     new NamesPrompt(es, 3, getParty()));
            else
                return new AtomPrompt(isText() ? "P.confirm_delete_text_messages" :
                                   "P.confirm_delete_voice_messages");
        }
        /**
         * Deletes first, then says goodbye. For example, a text deletion with named senders plays
         * "P.deleted_text_messages,P.from,1" with the names.
         */
        public void handleYes() {
            deleteMessages();
            if (isReminder())
                promptBye(new AtomPrompt("P.deleted_voice_reminders"));
            else if (isText())
                if (es.size() > 0)
                    promptBye(new FatPrompt("P.deleted_text_messages,P.from,1",
                                        new NamesPrompt(es, 3, getParty())));
                else
                    promptBye(new AtomPrompt("P.deleted_text_messages"));
            else
                if (es.size() > 0)
                    promptBye(new FatPrompt("P.deleted_voice_messages,P.from,1",
                                        new NamesPrompt(es, 3, getParty())));
                else
                    promptBye(new AtomPrompt("P.deleted_voice_messages"));
        }

        private void deleteMessages() {
            for (int i = 0; i < ms.size(); i++)
                handleDelete(ms.get(i));
        }

        /**
         * A no is handled exactly like a cancel.
         */
        public void handleNo() {
            handleCancel();
        }

        public void handleCancel() {
            DeleteMessagesCMState.this.handleCancel();
        }
    }

    private class NoMessagesToDelete extends PromptCMState {
        public NoMessagesToDelete(CallMan cm) {
            // After its prompt plays, this state hands over to GoodbyeCMState.
            super("NoMessagesToDelete", cm, new GoodbyeCMState(cm));
        }

        public Prompt getPrompt() {
            if (isReminder())
                return new AtomPrompt("P.you_have_no_scheduled_reminders");
            else if (isText())
                if (es.size() > 0)
                    return new FatPrompt("P.you_have_no_text_messages_from,1",
                                     new NamesPrompt(es, 3, getParty()));
                else
                    return new AtomPrompt("P.you_have_no_text_messages");
            else
                if (es.size() > 0)
                    return new FatPrompt("P.you_have_no_voice_messages_from,1",
                                     new NamesPrompt(es, 3, getParty()));
                else
                    return new AtomPrompt("P.you_have_no_voice_messages");
        }

        public void handleCancel() {
            DeleteMessagesCMState.this.handleCancel();
        }
    }
}
