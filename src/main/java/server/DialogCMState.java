package server;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** A superclass for all states whose functionality is centered around recognition results */
public abstract class DialogCMState extends RecognizeCMState {

    private static final Logger log = LoggerFactory.getLogger(DialogCMState.class);

    public DialogCMState(String sState, CallMan cm) {
        super(sState, cm);
    }

    /**
     * rs must be non-empty. Only the top result is applied, after every result has been told to
     * prefer isomorphic instances.
     */
    public void apply(DialogResultSet rs) {
        Debug.assertx(rs.size() > 0);
        if (checkNonIsomorphic(rs))
            apply(rs.getFirst());
    }

    // Applies the universal result if present and then checks for permissions
    protected void apply(DialogResult dr) {
        // Universal results act on their own and skip permission checks. The recognition result is
        // reported only when the action state is actually entered.
        if (checkUniversal(dr) && checkPermissions(dr)) {
            dr.reportRecResult();
            setState(dr.getActionState(cm));
        }
    }

    // Determine if the top two results are similar entities so as to be interpreted as the same result.
    public boolean checkSimilarNames(DialogResultSet rs) {
        // There needs to be at least two recognition results for comparison
        if (rs.size() < 2)
           return false;

        logDetail("Checking for similar results in the first and second recognition result.");
        // Get the first and second dialog results
        DialogResult drFirst = rs.getFirst();
        DialogResult drSecond = rs.getSecond();

        // Get the interpretation numbers
        int iInterpFirst = drFirst.getInterpNo();
        int iInterpSecond = drSecond.getInterpNo();

        // Get the first unrejected instances for these interpretations
        int iInstanceFirst = r.getFirstUnrejected(iInterpFirst);
        int iInstanceSecond = r.getFirstUnrejected(iInterpSecond);

        // If either instances are -1 then there are no valid instances for analysis.
        if(iInstanceFirst == -1 || iInstanceSecond == -1) {
           log.debug("First unrejected instance for interp {} is {} and for interp {} is {}",
                   iInterpFirst, iInstanceFirst, iInterpSecond, iInstanceSecond);
           return false;
        }

        // Get the slots for these instances
        List<String> ssSlotsFirst = r.getAssignedSlots(iInterpFirst, iInstanceFirst);
        List<String> ssSlotsSecond = r.getAssignedSlots(iInterpSecond, iInstanceSecond);

        // List.equals compares order as well as content, so the same slots in a different order
        // count as different.
        if (!ssSlotsFirst.equals(ssSlotsSecond)) {
            log.debug("checkSimilarNames: Slots are different. First SlotSet={}, Second SlotSet={}",
                      ssSlotsFirst.toString(), ssSlotsSecond.toString());
            return false;
        }

        // Get the number of characters for the comparison
        int nChars = getServer().getConfig().getDisambiguateSimilarNBestNumChars(6);

        // Compare every name slot. If any of these slots meet the criteria
        //    then we declare the two results as similar.
        for (int iSlot=0; iSlot<ssSlotsFirst.size(); iSlot++) {
            String sSlot = ssSlotsFirst.get(iSlot);
            if (drFirst.isNameSlot(sSlot)) {
                // Now get the first and the second entities for the different slots.
                String sValFirst = r.getValue(iInterpFirst, sSlot);
                String sValSecond = r.getValue(iInterpSecond, sSlot);

                if (isSimilarEntity(sValFirst, sValSecond, nChars)) {
                    // Copy the instance to the first interpretation
                    r.copyInstance(iInterpSecond, iInstanceSecond, iInterpFirst);
                    return true;
                }
            }
        }
        log.debug("checkSimilarNames() No similar slots found. Returning false.");
        return false;
    }

    /**
     * Names are compared in lower case. They match if either contains the other, or if they share
     * the first nChars characters of s2's name. With nChars 6, "jonathan" and "jonathon" share
     * "jonath" and match.
     */
    protected boolean isSimilarEntity(final String s1, final String s2, final int nChars) {
       // Get the entities for s1 and s2.
       Entity e1 = Entity.getEntity(getServer(), s1);
       Entity e2 = Entity.getEntity(getServer(), s2);

       if (e1 == null || e2 == null) {
          log.debug("isSimilarEntity() returns false. Entity corresponding to {} and/or {} is null.", s1, s2);
          return false;
       }

       // Get the spoken names for the entities
       String sName1 = e1.getSpokenName() == null ? null : e1.getSpokenName().toLowerCase();
       String sName2 = e2.getSpokenName() == null ? null : e2.getSpokenName().toLowerCase();

       // If the names are null or empty then they cannot be matched.
       if (sName1 == null || sName1.isEmpty() || sName2 == null || sName2.isEmpty()) {
           log.debug("isSimilarEntity() returns false. Invalid string. Name1={}, Name2={}", sName1, sName2);
           return false;
       }

       // Attempt the various matches
       if (sName1.contains(sName2) || sName2.contains(sName1) || (sName2.length() > nChars && sName1.startsWith(sName2.substring(0, nChars)))) {
          // We have a match. So, return true.
          logDetail("isSimilarEntity() returns true for Entity1=" + sName1 + " and Entity2=" + sName2);
          return true;
       }

       // Neither of the strings contains the other and they don't
       // share the first nChars characters. So, return false.
       log.debug("isSimilarEntity{} returns false. Names are not similar. Name1={}, Name2={}", sName1, sName2);
       return false;
    }

    /**
     * Always returns true here. apply stops processing when an override returns false.
     */
    protected boolean checkNonIsomorphic(DialogResultSet rs) {
        for (int i = 0; i < rs.size(); i++)
            rs.elementAt(i).preferIsomorphicInstances();
        return true;
    }

    /**
     * Returns false once a universal result has been reported and applied, so apply does nothing
     * more.
     */
    protected boolean checkUniversal(DialogResult dr) {
        if (!dr.isUniversal())
            return true;

        dr.reportRecResult();
        ((UniversalResult)dr).apply(this);
        return false;
    }

    protected boolean checkPermissions(DialogResult dr) {
        // Is the phone sensitive to permissions?
        if (ph != null) {
            // Check if we're in a phone only locale and if so whether the phone is enabled for this result
            if (!isEnabledForPhone(dr)) {
                promptBye(dr.getBadgeOnlyPrompt());
                return false;
            }
        }

        // The user has some access permissions that don't correspond to the ones required for the result.
        if (!dr.hasPermissions()) {
            promptBye(dr.getPermissionsPrompt());
            return false;
        }

        return true;
    }

    private boolean isEnabledForPhone(DialogResult dr) {
        return dr.isEnabledForPhone();
    }

    public abstract void handleCancel();
}
