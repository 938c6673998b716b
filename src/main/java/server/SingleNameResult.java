/*
 * Result holding one recognised name, read from the "snName1" slot when the result is built and
 * read again whenever the names are reevaluated. Until then the name is the empty string.
 */
package server;

import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * This class can handle a single name result from the grammar.
 *
 */
abstract class SingleNameResult extends NameResult {
    protected String sName = "";

    public SingleNameResult(Recognizer r, int iInterp) {
        super(r, iInterp);
        sName = getName("snName1");
    }

    protected String getName() {
        return sName;
    }

    public Prompt getSingleNamePrompt() {
        // Looks up the entity by the stored name and asks it for its name prompt as heard by this
        // result's party.
        return Entity.getEntity(getParty().getServer(), sName).getNamePrompt(getParty());
    }

    /**
     * @see server.NameResult#getConfirmPrompt(CallMan)
     */
    public Prompt getConfirmPrompt(CallMan cm) {
        return new FatPrompt("P.itys,1", getNamesPrompt(0));
    }

    protected void reevaluateNames() {
        super.reevaluateNames();
        // The name is reread after the base class reevaluates, so it follows the updated
        // interpretation.
        sName = getName("snName1");
    }

}
