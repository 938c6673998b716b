/*
 * Plays text messages through the shared message-playing state, using the TMessageMan from u for
 * lookup, deletion, archiving and delivery, and adds a reply dialog. After a message,
 * checkForResponses moves to AskToCallback when the message has only a phone number, or to
 * AskForResponse when it has preset responses. AskForResponse speaks the choices, builds a speech
 * grammar from the same response set, confirms what was heard and turns it into DeliverResponse,
 * AnnounceCallingBack or PlayNext. Touch buttons and a timeout event map configured reply texts
 * onto the same states. DeliverResponse hands the reply to the manager and waits for
 * handleMessageResponse, which speaks a confirmation and plays the next message.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.call.manager.state.ConfirmDialogCMState;
import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.call.manager.state.RSIPResponseResultCMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.SilencePrompt;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayTMessagesCMState extends PlayMessagesCMState
{
    private static final Logger log = LoggerFactory.getLogger(PlayTMessagesCMState.class);
    private TMessageMan mm;

    public PlayTMessagesCMState(CallMan cm, Message m,
        boolean bAnnounceFrom, MessageCall c)
    {
        super("PlayTMessage", cm, m, bAnnounceFrom, c);
        mm = u.getTMessageMan();
    }

    public PlayTMessagesCMState(CallMan cm, StringSet ssNames,
        boolean bOld, MessageCall c)
    {
        super("PlayTMessages", cm, ssNames, bOld, true, c);
        mm = u.getTMessageMan();
    }

    protected boolean isText()
    {
        return true;
    }

    protected MessageSet getMessagesFromParty(Party p, boolean bOld)
    {
        return mm.getMessagesFromParty(p, bOld);
    }

    protected boolean isVerify()
    {
        return false;
    }

    protected void handleDelete(Message m)
    {
        // Deletion and archiving are both recorded through handleAddStatus, with status 4 for
        // delete and 8 for archive.
        mm.handleAddStatus((TMessage)m, 4);
    }

    protected void handleArchive(Message m)
    {
        mm.handleAddStatus((TMessage)m, 8);
    }

    protected void handleDelivery(Message m)
    {
        mm.handleDelivery(m, 0);
    }

    protected boolean checkExists(Message m)
    {
        // A message counts as existing unless the manager reports it deleted.
        return !mm.isDeleted((TMessage)m);
    }

    protected boolean isAtMaxArchived()
    {
        return mm.isAtMaxArchived();
    }

    protected boolean checkForResponses(Message m)
    {
        TMessage tm = (TMessage)m;
        // There are three cases. With no phone number and no responses, it returns false and the
        // base state continues. With a phone number but no responses, it asks whether to call
        // back. With any responses, whether or not there is a phone number, it opens the response
        // dialog. A true result tells the caller that the state has already been changed.
        if (tm.getPhoneNo().equals("") && tm.getResponses().equals(""))
            return false;
        if (tm.getResponses().equals(""))
            setState(new AskToCallback(cm, tm));
        else
            setState(new AskForResponse(cm, tm));
        return true;
    }

    protected boolean checkForTouchCallResponse(Message m)
    {
        // Each touch button has its own configured reply text, and all three share
        // checkForTouchResponse.
        return checkForTouchResponse(m, getConfig().getVMITouchCallResponse());
    }

    public boolean checkForTouchDNDResponse(Message m)
    {
        return checkForTouchResponse(m, getConfig().getVMITouchDNDResponse());
    }

    public boolean checkForTouchCallHoldResponse(Message m)
    {
        return checkForTouchResponse(m, getConfig().getVMITouchCallHoldResponse());
    }

    private boolean checkForTouchResponse(Message m, String sResponse)
    {
        // An empty configured text, or a null c, means the button press is not treated as a reply.
        if (sResponse.equals("") || c == null)
            return false;
        TMessage tm = (TMessage)m;
        // The configured text is first matched against the message's own responses, ignoring case.
        // For example, a configured "yes" matches a stored "Yes", and the stored spelling is
        // delivered. Only when nothing matches does a text equal to the localized call-back word
        // start a call-back, and only if the message has a phone number.
        String sMatch = findMatchingResponse(tm, sResponse);
        if (sMatch != null)
        {
            setState(new DeliverResponse(cm, tm, sMatch));
            return true;
        }
        else
            if (sResponse.equalsIgnoreCase(Text.get("T.call back")) &&
                !tm.getPhoneNo().equals(""))
            {
                setState(new AnnounceCallingBack(cm, tm));
                return true;
            }
        return false;
    }

    private boolean isValidResponse(TMessage tm, String sResponse)
    {
        return tm.getResponseSet().contains(sResponse) ||
               sResponse.equalsIgnoreCase(Text.get("T.call back")) &&
               !tm.getPhoneNo().equals("");
    }


    protected boolean isSpeakMessageDate()
    {
        return u.isSpeakTMessageDate();
    }

    /**
     * A yes/no question used when the message has a phone number but no preset responses. Yes
     * announces and places the call-back; no plays the next message.
     */
    private class AskToCallback extends YesOrNoCMState
    {
        private TMessage tm;
        public AskToCallback(CallMan cm, TMessage tm)
        {
            super("AskToCallback", cm, "P.do_you_want_to_call_back");
            this.tm = tm;
        }

        public void handleYes()
        {
            setState(new AnnounceCallingBack(cm, tm));
        }

        public void handleNo()
        {
            playNext();
        }

        public void handleCancel()
       {
            PlayTMessagesCMState.this.handleCancel();
        }

        public void handleUrgent(Call c)
        {
            PlayTMessagesCMState.this.handleUrgent(c);
        }
    }

    private class AskForResponse extends ConfirmDialogCMState
    {
        private TMessage tm;
        private StringSet ssResponses;

        public AskForResponse(CallMan cm, TMessage tm)
        {
            super("AskForResponse", cm);
            this.tm = tm;
            // The response set is captured once. Its indexes are what the grammar tags and what
            // createResult looks up, so the spoken order, the grammar and the result lookup all
            // refer to the same entries.
            ssResponses = tm.getResponseSet();
            setRecognizer(new ResponseRecognizer(this));
        }

        public void start()
        {
            //set an event to go to the next message
            //if there is no response
            if (c != null)
            {
                // A timeout is posted only when there is a call c and the configured value is
                // nonzero. The value is multiplied by 1000 before posting, so 20 becomes 20000.
                long iTimeout = getConfig().getVMIResponseTimeout(0);
                if (iTimeout != 0)
                    getServer().post(iTimeout * 1000,
                        new ResponseTimeoutEvent());
            }
            super.start();
        }

        public Prompt getPrompt()
        {
            // The prompt plays a beep, a silence of 1.5 and the lead-in. It adds call back only
            // when there is a phone number, then each response followed by a short silence, then
            // skip unless skip is disabled. These are the same conditions the grammar uses, so the
            // spoken choices match what can be recognized.
            CatPrompt p = new CatPrompt();
            p.add("P.button_beep");
            p.add(new SilencePrompt(1.5));
            p.add("P.say_one_of");
            if (!tm.getPhoneNo().equals(""))
                p.add("P.call_back");
            for (int i = 0; i < ssResponses.size(); i++)
            {
                p.add(tm.getResponsePrompt(i));
                p.add(new SilencePrompt(.15));
            }
            if (!getConfig().isDisableSkipMessageResponse())
                p.add("P.or_just_say_skip");
            return p;
        }

        public void handleCancel()
        {
            PlayTMessagesCMState.this.handleCancel();
        }

        public void handleUrgent(Call c)
        {
            PlayTMessagesCMState.this.handleUrgent(c);
        }

        public void handleTouchCall()
        {
            // A touch-call press that matches no configured reply opens MessageAction for this
            // message. DND and call-hold presses instead fall back to the base handlers.
            if (!checkForTouchCallResponse(tm))
                setState(new MessageAction(cm, tm));
        }

        public void handleTouchDND()
        {
            if (!checkForTouchDNDResponse(tm))
                super.handleTouchDND();
        }

        public void handleTouchCallHold()
        {
            if (!checkForTouchCallHoldResponse(tm))
                super.handleTouchCallHold();
        }

        public boolean isTouchCallHoldUsed()
        {
            return true;
        }

        public void handleMessageResponse(TMessage tmResponse, String sResponse, boolean bRSIP)
        {
            // A response for any other message is ignored; only the message this dialog asked
            // about is handled.
            if (tm == tmResponse)
                checkHandleMessageResponse(tmResponse, sResponse, bRSIP);
        }
        
        public boolean isCallbackResponseEnabled(TMessage tmResponse)
        {
            return tm == tmResponse;
        }       

        /**
         * Restarting with a fresh AskForResponse also posts a new timeout when one is configured.
         */
        public void handleConfirmFailed()
        {
            //on confirmation failure, rerun the startState
            setState(new AskForResponse(cm, tm));
        }

        private class ResponseRecognizer extends Recognizer
        {

            public ResponseRecognizer(RecognizeCMState cs)
            {
                super(cs);
            }

            public String createGrammar()
            {
                // The grammar is built for the current party, and the name returned by
                // writeJITFile is what the recognizer uses.
                ResponseGrammar g = new ResponseGrammar();
                g.init(getParty());
                return g.writeJITFile();
            }

            public String getGrammarName()
            {
                return "messageresponse";
            }

            public double getConfirmThreshold()
            {
                // The confirm threshold is looked up by the grammar name, with .75 passed as the
                // fallback value.
                return getServer().getSpeechPortMan().getSpeechParmsMan().
                    getConfirmThreshold(getGrammarName(), .75);
            }

            /**
             * Return a DialogResult object that is derived
             * from a recognition grammar result.
             */
            public DialogResult processResult(int iInterp)
            {
                // The slot snResponse holds "Callback", "Skip" or a decimal index, as tagged in
                // Responses.write.
                return createResult(iInterp, getValue(iInterp, "snResponse"));
            }

            public DialogResult createResult(int iInterp, String sResponse)
            {
                if (sResponse.equals("Callback"))
                    return new CallbackResult(this, iInterp);
                else
                    if (sResponse.equals("Skip"))
                        return new SkipResult(this, iInterp);
                // A numeric slot value selects an entry by position. For example, "2" picks the
                // third element of ssResponses.
                int i = 0;
                try
                {
                    i = Integer.parseInt(sResponse);
                }
                catch (Exception e)
                {
                    Debug.fail(e);
                }
                return new ResponseResult(this, iInterp,
                    ssResponses.elementAt(i));
            }

            //these classes associate a particular "response"
            //(skip, callback, or other) with a state graph.
            private class ResponseResult extends ConfirmResult
            {
                /**
                 * The exact stored response text chosen by the caller. Once the choice is
                 * confirmed, it is delivered unchanged.
                 */
                private String sResponse;

                public ResponseResult(ResponseRecognizer d, int iInterp,
                    String sResponse)
                {
                    super(d, iInterp);
                    this.sResponse = sResponse;
                }

                public CMState getActionState(CallMan cm)
                {
                    return new DeliverResponse(cm, tm, sResponse);
                }

                public Prompt getConfirmPrompt(CallMan cm)
                {
                    // The confirmation speaks the response's own prompt inside the P.itys
                    // template.
                    return new FatPrompt("P.itys,1",
                        tm.getResponsePrompt(sResponse));
                }

                public String toString()
                {
                    return "Text Message Response: " + sResponse;
                }
            }

            private class CallbackResult extends ConfirmResult
            {
                public CallbackResult(ResponseRecognizer d, int iInterp)
                {
                    super(d, iInterp);
                }

                public CMState getActionState(CallMan cm)
                {
                    // Once call-back is confirmed, the state announces it and then dials back.
                    return new AnnounceCallingBack(cm, tm);
                }

                public Prompt getConfirmPrompt(CallMan cm)
                {
                    return new AtomPrompt("P.itys_to_call_back");
                }

                public String toString()
                {
                    return "Text Message Response: Call back";
                }
            }

            private class SkipResult extends ConfirmResult
            {
                public SkipResult(ResponseRecognizer d, int iInterp)
                {
                    super(d, iInterp);
                }

                public CMState getActionState(CallMan cm)
                {
                    // Once skip is confirmed, playback moves straight on without delivering
                    // anything.
                    return new PlayNext(cm);
                }

                public Prompt getConfirmPrompt(CallMan cm)
                {
                    return new AtomPrompt("P.itya_not_to_respond");
                }

                public String toString()
                {
                    return "Text Message Response: Skip";
                }
            }

            //the grammar fills slot snResponse, which
            //processResult reads back.
            private class ResponseGrammar extends JITGrammar
            {
                public String getRoot()
                {
                    return "Main";
                }

                public ResponseGrammar()
                {
                    super("response");
                    makeRuleSet();
                }

                private void makeRuleSet()
                {
                    // The single rule, Main, is the root named by getRoot and expands to the
                    // Responses phrase.
                    rs.add(new Rule("Main", new Responses(), true));
                }

                private class Responses extends Phrase
                {
                    public void write(SRGSWriter w)
                    {
                        PreparedNameWriter pw = new PreparedNameWriter(w);
                        // The alternatives form one choice. Skip and call back are added only
                        // under the same conditions that getPrompt uses to speak them.
                        w.startOneOf(false);
                        if (!getConfig().isDisableSkipMessageResponse())
                            w.writeItem(
                                Text.get("T.skip"), "out.snResponse = \"Skip\";");
                        if (!tm.getPhoneNo().equals(""))
                            w.writeItem(
                                Text.get("T.call back"), "out.snResponse = \"Callback\";");
                        for (int i = 0; i < ssResponses.size(); i++)
                        {
                            w.startItem(false);
                            // Each response is trimmed and lowercased before its spoken form is
                            // prepared, and it is tagged with its index. For example, " Yes " at
                            // index 1 is recognized as "yes" and sets snResponse to "1".
                            pw.write(prepareSpokenName(
                                ssResponses.elementAt(i).trim().toLowerCase()));
                            w.writeTag("out.snResponse = \"" + i + "\";");
                            w.endItem();
                        }
                        w.endOneOf();
                    }
                }
            }
        }

        private class ResponseTimeoutEvent extends Q.Event
        {
            public void dispatch()
            {
                //do this if the AskForResponse state is still in play
                //if the state is in play, go the next message
                if (!isDead())
                {
                    // The configured timeout reply is matched the same way as a touch reply. A
                    // match is delivered as the response, and anything else moves on to the next
                    // message.
                    String s = getConfig().getVMITimeoutResponse();
                    String sResponse = findMatchingResponse(tm, s);
                    if (sResponse != null)
                        setState(new DeliverResponse(cm, tm, sResponse));
                    else
                        setState(new PlayNext(cm));
                }
            }
        }
    }

    // find response that matches one of the predefined
    // responses in tm. ignore case while matching.
    // return null if a response cannot be found.
    //
    private String findMatchingResponse(TMessage tm, String sResponse)
    {
        // The value returned is the stored entry, not the argument, so the stored spelling is what
        // gets delivered.
        StringSet ssR = tm.getResponseSet();
        int i = ssR.findIgnoreCase(sResponse);
        return i == -1 ? null : ssR.elementAt(i);
    }

    /**
     * Both branches speak the same delivering prompt. With bRSIP, an RSIPResponseResultCMState
     * runs before PlayNext; otherwise PlayNext follows directly.
     */
    protected void checkHandleMessageResponse(TMessage tmResponse, String sResponse, boolean bRSIP)
    {
        //kick up the dialog with the caller
        if (bRSIP)
            prompt(new FatPrompt("P.delivering_response,1",
                tmResponse.getResponsePrompt(sResponse)),
            new RSIPResponseResultCMState(cm, tmResponse, new PlayNext(cm)));
        else
            //delivery response and play next message
            prompt(new FatPrompt("P.delivering_response,1",
                tmResponse.getResponsePrompt(sResponse)), new PlayNext(cm));
    }    

    /**
     * start only passes the reply to the manager. The state stays current until
     * handleMessageResponse arrives and then speaks the confirmation and continues, without
     * checking which message the reply belongs to.
     */
    private class DeliverResponse extends CMState
    {
        private TMessage tm;
        private String sResponse;

        public DeliverResponse(CallMan cm, TMessage tm, String sResponse)
        {
            super("DeliverResponse", cm);
            this.sResponse = sResponse;
            this.tm = tm;
        }
        
        public void start()
        {
            mm.handleMessageResponse(tm, sResponse);
        }
        
        public void handleMessageResponse(TMessage m, String sResponse, boolean bRSIP)
        {
            checkHandleMessageResponse(m, sResponse, bRSIP);
        }
    }

    private class AnnounceCallingBack extends PromptCMState
    {
          private TMessage tm;

          public AnnounceCallingBack(CallMan cm, TMessage tm)
        {
              super("AnnounceCallingBack", cm);
              this.tm = tm;
            // handleDeliveries runs when the state is constructed, before its prompt plays.
            handleDeliveries();
        }

          public Prompt getPrompt()
        {
            return new AtomPrompt("P.okay_calling_back");
        }

        public CMState getNextState()
        {
              // After the announcement, the state calls back through CallBackCMState, which
              // continues with the next message.
              return new CallBackCMState(cm, tm,
                new PlayNext(cm));
        }

        public void handleCancel()
        {
            PlayTMessagesCMState.this.handleCancel();
        }
    }
}
