/*
 * A dialog result that can be confirmed. It supplies the prompt read back to the caller and, by
 * default, gives the same action state after confirmation as before.
 */
package com.syvario.voice.server.call.manager.state;

import com.syvario.voice.server.prompt.Prompt;

import server.CallMan;
import server.DialogResult;
import server.Recognizer;

public abstract class ConfirmResult extends DialogResult
{
    public ConfirmResult(Recognizer r, int iInterp)
    {
        super(r, iInterp);
    }

    public CMState getActionStateAfterConfirm(CallMan cm)
    {
        return getActionState(cm);
    }

    public abstract Prompt getConfirmPrompt(CallMan cm);

}
