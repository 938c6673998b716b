/*
 * After recognition, a dialog state either acts on the top result or first asks the caller a
 * yes/no question when the result's confidence is below its threshold. apply(rs) runs
 * checkNonIsomorphic and checkConfirm. When confirmation is needed, checkConfirm switches to the
 * inner Confirm state and returns false. A yes answer re-applies the same result with
 * bAfterConfirm set, and a no answer goes to the subclass's handleConfirmFailed. Confirm casts the
 * result to ConfirmResult.
 */
package com.syvario.voice.server.call.manager.state;

import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.Prompt;

import server.CallMan;
import server.DialogCMState;
import server.DialogResult;
import server.DialogResultSet;
import server.Party;
import server.YesOrNoCMState;

public abstract class ConfirmDialogCMState extends DialogCMState
{
    public ConfirmDialogCMState(String sState, CallMan cm)
    {
        super(sState, cm);
    }

    // Applies the recognition result set, asking for confirmation if confidence is low
    public void apply(DialogResultSet rs)
    {
        if (checkNonIsomorphic(rs) && checkConfirm(rs))
            apply(rs.getFirst(), false);
    }

    protected void apply(DialogResult dr, boolean bAfterConfirm)
    {
        if (checkUniversal(dr) && checkPermissions(dr))
        {
            dr.reportRecResult();
            // After confirmation, the action comes from getActionStateAfterConfirm, which needs dr
            // to be a ConfirmResult.
            setState(bAfterConfirm ? ((ConfirmResult) dr).getActionStateAfterConfirm(cm) : dr.getActionState(cm));
        }
    }

    protected boolean checkConfirm(DialogResultSet rs)
    {
        // Ambiguous results skip confirmation even when confidence is low. For example, confidence
        // 40 with threshold 60 on an unambiguous result goes to Confirm.
        if (isConfidenceLow(rs) && !rs.getFirst().isAmbiguous())
        {
            setState(new Confirm(cm, rs.getFirst()));
            return false;
        }
        return true;
    }

    protected boolean isConfidenceLow(DialogResultSet rs)
    {
        // Strictly below: a confidence equal to the threshold is not low.
        return rs.getFirst().getConfidence() < rs.getFirst().getConfirmThreshold();
    }

    protected abstract void handleConfirmFailed();

    /**
     * Cancel and disconnect events during the yes/no question are forwarded to the enclosing
     * dialog state, so they are handled as the dialog would handle them.
     */
    protected class Confirm extends YesOrNoCMState
    {
        protected ConfirmResult dr;

        public Confirm(CallMan cm, DialogResult dr)
        {
            super("ConfirmResult", cm);
            // Throws ClassCastException if the result is not a ConfirmResult.
            this.dr = (ConfirmResult) dr;
        }

        public Prompt getPrompt()
        {
            // The result's own confirm prompt is followed by the escalating "is this correct"
            // prompt.
            return new CatPrompt(dr.getConfirmPrompt(cm), new EscalatingPrompt("P.is_this_correct"));
        }

        public void handleYes()
        {
            ConfirmDialogCMState.this.apply(dr, true);
        }

        public void handleNo()
        {
            ConfirmDialogCMState.this.handleConfirmFailed();
        }

        public void handleCancel()
        {
            ConfirmDialogCMState.this.handleCancel();
        }

        public void handleAllOthersDisconnected(boolean bUrgent)
        {
            ConfirmDialogCMState.this.handleAllOthersDisconnected(bUrgent);
        }

        public void handleOtherDisconnected(Party p)
        {
            ConfirmDialogCMState.this.handleOtherDisconnected(p);
        }

    }

}
