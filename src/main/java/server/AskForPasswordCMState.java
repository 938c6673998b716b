/*
 * Collects a password as keypad tones, ends entry on '#' or after six seconds with no key, and
 * checks it against the stored value. start plays the entry prompt and moves to CollectDTMF, which
 * hands the digits to CheckPassword. A wrong entry re-prompts into a fresh CollectDTMF, and
 * subclasses receive handleAccepted or handleRejected.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.CatPrompt;

/** Asks user for 0-9#* encoded password */
public abstract class AskForPasswordCMState extends CMState
{
    /**
     * Kept on the outer state, so the count carries across each new CheckPassword.
     */
    private int cTries;

    private static final int cMaxDTMF = 50;
    private static final int cMaxTries = 3;

    //////////////////////////////////////////////

    /** cTries = number of failed attempts */
    public AskForPasswordCMState(String sState,CallMan cm)
    {
        super(sState,cm);
    }

    //////////////////////////////////////////////

    public void start()
    {
        prompt("P.enter_password",new CollectDTMF(cm));
    }

    //////////////////////////////////////////////

    private class CollectDTMF extends CMState
    {
        /**
         * Starts empty in every new CollectDTMF, so a re-prompt discards digits from the earlier
         * attempt.
         */
        private String sDTMF = "";
        private DTMFTimer evTimer;

        private static final long cTimeoutMillis = 6000;

        //////////////////////////////////////////////

        public CollectDTMF(CallMan cm)
        {
            super("CollectDTMF",cm);
        }

        //////////////////////////////////////////////

        public void start()
        {
            startTimer();
        }

        public void handleDTMF(char chDTMF)
        {
            // '#' submits what was typed so far and is not itself stored; any other key restarts
            // the timeout and is appended.
            if (chDTMF == '#')
                setState(new CheckPassword(cm,sDTMF));
            else
            {
                startTimer();
                sDTMF += chDTMF;
            }
        }
        
        public void handleHangUp()
        {
            setState(new InactiveCMState(cm));
        }

        //////////////////////////////////////////////

        private void startTimer()
        {
            evTimer = new DTMFTimer();

            // Each key posts a new timer and replaces evTimer; the earlier timers still fire but
            // dispatch ignores them.
            getServer().post(cTimeoutMillis,evTimer);
        }

        //////////////////////////////////////////////

        private class DTMFTimer extends Q.Event
        {
            public void log() {}

            public void dispatch()
            {
                // The identity check lets only the latest timer submit the digits, which happens
                // once 6000 ms pass after the last key.
                if (!isDead() && this == evTimer)
                    setState(new CheckPassword(cm,sDTMF));
            }

            public String toString()
            {
                return "DTMFTimer";
            }
        }
    }

    //////////////////////////////////////////////

    private class CheckPassword extends CMState
    {
        private String sDTMF;

        //////////////////////////////////////////////

        public CheckPassword(CallMan cm,String sDTMF)
        {
            super("CheckPassword",cm);

            this.sDTMF = sDTMF;
        }

        //////////////////////////////////////////////

        public void start()
        {
            if (matches(sDTMF,getPassword()))
                handleAccepted();
            else
            {
                // The post-increment compares the old count. With cMaxTries 3, the counts 0, 1 and
                // 2 re-prompt, so the fourth wrong entry (count 3) is rejected.
                if (cTries++ == cMaxTries)
                    handleRejected();
                else
                    prompt(new CatPrompt("P.did_not_recognize_password","P.enter_password"),new CollectDTMF(cm));
            }
        }

        //////////////////////////////////////////////

        private boolean matches(String sDTMF,String sPassword)
        {
            // sPassword is encoded
                return sPassword.equals(PKCrypto.makeFingerPrint(sDTMF));
        }
    }

    //////////////////////////////////////////////

    abstract void handleAccepted();

    /**
     * Called on that fourth failed match; handleAccepted is called as soon as the fingerprint of
     * the digits equals getPassword().
     */
    abstract void handleRejected();

    //////////////////////////////////////////////

    protected String getPassword() { return u.getPassword(); }
}
