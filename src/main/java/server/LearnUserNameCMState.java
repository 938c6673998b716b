/*
 * Call-manager state that has the caller spell a user name, with its recognition grammar built
 * from the party, u and the site names.
 */
package server;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

class LearnUserNameCMState extends LearnNameCMState
    {
    public LearnUserNameCMState (CallMan cm)
    {
        // The second prompt pairs a try-again prompt with the same spelling prompt.
        this(cm, new EscalatingPrompt ("P.spell_the_user_name_to_learn", 
                                      new CatPrompt("P.try_again", "P.spell_the_user_name_to_learn")));
    }
    
    private LearnUserNameCMState(CallMan cm, Prompt prSpell)
    {
        super("SpellUserName", cm, prSpell);
    }
 
    @Override
    public void handleConfirmFailed()
    {
        // A failed confirmation starts a fresh state of this class, reusing the existing prompt
        // object rather than building a new one.
        setState(new LearnUserNameCMState(cm, prSpell));
    }
    

    @Override
    protected String createGrammar()
    {
        return SpelledUserNameGrammar.writeJITFile(getParty(), u, getSiteNames());
    }
    }
