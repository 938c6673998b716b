package server;

import com.syvario.voice.server.call.manager.state.ConfirmDialogCMState;
import com.syvario.voice.server.call.manager.state.ConfirmResult;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

/**
 * Name dialog state base class.
 */
abstract class NameDialogCMState extends ConfirmDialogCMState
{
    /**
     * Constructor.
     * @param sState the name of the state
     * @param cm the containing call manager
     */
    public NameDialogCMState(String sState, CallMan cm)
    {
        super(sState, cm);
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void apply(DialogResultSet rs)
    {
        // Check for similar names
        if (getServer().getConfig().isDisambiguateSimilarNBest() &&
            checkSimilarNames(rs))
        {   // Disambiguation state needed
            // When checkSimilarNames returns true, the remaining checks use r.getDialogResultSet()
            // instead of the argument.
            rs = r.getDialogResultSet();
        }

        // Check coherency of results
        if (checkNonIsomorphic(rs) && checkUndeletedNames(rs) &&
            checkConfirm(rs))
        {   // Apply the first remaining result
            apply(rs.getFirst(), false);
        }
    }

    /**
     * {@inheritDoc}
     *
     */
    @Override
    public void apply(DialogResult dr, boolean bAfterConfirm)
    {
        // Ambiguity is checked last, so ResolveAmbiguity is entered only for results that already
        // passed the universal and permission checks.
        if (checkUniversal(dr) && checkPermissions(dr) && checkAmbiguity(dr))
        {   // Perform action
            dr.reportRecResult();

            if (bAfterConfirm)
            {
                setState(((ConfirmResult)dr).getActionStateAfterConfirm(cm));
            }
            else
            {
                setState(dr.getActionState(cm));
            }
        }
    }

    /**
     * Prunes the dialog result set of results whose names are deleted.
     * @param rs the results
     * @return true if any results remain
     */
    private boolean checkUndeletedNames(DialogResultSet rs)
    {
        // Iterates backwards so that removing an entry does not shift entries not yet visited.
        int i = rs.size();
        while (i-- > 0)
        {
            DialogResult dr = rs.elementAt(i);

            // The preference is applied before the check, so a result with an undeleted
            // alternative is kept.
            dr.preferUndeletedNameInstances();

            if (!dr.checkUndeletedNames())
            {
                rs.remove(dr);
            }
        }

        // When every result has been pruned, the caller gets a bye prompt and nothing is applied.
        if (rs.size() == 0)
        {
            promptBye("P.name_was_deleted");
            return(false);
        }
        else
        {
            return(true);
        }
    }

    /**
     * Checks for ambiguous names.
     * @param dr the dialog results
     * @return true if no ambiguous names found
     */
    private boolean checkAmbiguity(DialogResult dr)
    {
        String sSlot = dr.getAmbiguousSlot();

        if (sSlot == null)
        {   // Not ambiguous
            return(true);
        }

        // Lauch resolve state
        setState(new ResolveAmbiguity(cm, (NameResult)dr));

        // Returning false stops apply(). ResolveAmbiguity performs the action itself once the last
        // slot is resolved.
        return(false);
    }

    /**
     * Class for resolving ambiguous or duplicate names.
     */
    private class ResolveAmbiguity extends YesOrNoCMState
    {
        // Result being worked on
        private NameResult dr;

        // The slot name being disambiguated
        private String sSlot;

        // The name in the slot
        private String sName;

        // Whether this is a multisite ambiguity
        private boolean bMultiSite;

        /**
         * Constructor.
         * @param cm the call manager this state is in
         * @param dr result being disambiguated
         */
        public ResolveAmbiguity(CallMan cm, NameResult dr)
        {
            this(cm, dr, dr.getAmbiguousSlot());
        }

        /**
         * Construct a ResolveAmbiguity state.
         */
        private ResolveAmbiguity(CallMan cm, NameResult dr, String sSlot)
        {
            this(cm, dr, sSlot, dr.isMultiSiteAmbiguousSlot(sSlot));
        }

        /**
         * Construct a ResolveAmbiguity state.
         */
        private ResolveAmbiguity(CallMan cm, NameResult dr, String sSlot,
            boolean bMultiSite)
        {
            super("ResolveAmbiguity", cm);

            this.dr = dr;
            this.sSlot = sSlot;

            sName = dr.getName(sSlot);
            this.bMultiSite = bMultiSite;
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public Prompt getPrompt()
        {
            Entity e = Entity.getEntity(getServer(), sName);
            
            // For a multisite ambiguity, null is passed in place of getParty() to getIdentPrompt.
            return(new FatPrompt(
                "P.do_you_mean,1", e.getIdentPrompt(bMultiSite ? null : getParty())));
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void handleYes()
        {
            dr.resolveAmbiguousName(sName, true);

            // When no ambiguous slot remains, this follows the same path as a confirmed result.
            // Otherwise a new state is entered for the next ambiguous slot.
            if (dr.getAmbiguousSlot() == null)
            {   // Last one is resolved;  do as if we really got here
                dr.reportRecResult();
                setState(dr.getActionStateAfterConfirm(cm));
            }
            else
            {   // There are more to resolve
                setState(new ResolveAmbiguity(cm, dr));
            }
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void handleNo()
        {
            // After a "no", the same slot is asked again with its next candidate while it stays
            // ambiguous. Once no candidates remain, the call ends with a bye prompt.
            if (dr.isAmbiguousSlot(sSlot))
            {   // Resolve with common name of the same level
                dr.resolveAmbiguousName(sName, false);
                // Keeps the original bMultiSite flag rather than recomputing it for the slot.
                setState(new ResolveAmbiguity(cm, dr, sSlot, bMultiSite));
            }
            else
            {   // No more to resolve
                promptBye("P.no_more_choices_with_name");
            }
        }

        /**
         * {@inheritDoc}
         *
         */
        @Override
        public void handleCancel()
        {
            NameDialogCMState.this.handleCancel();
        }
    }
}
