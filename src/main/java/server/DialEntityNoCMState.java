/*
 * Handles a dialed string whose first character selects an operation and whose remainder
 * identifies an entity by phone number. start calls checkEntityNo, which looks up the entity and
 * then builds the permission mask, the denial prompt and the follow-up state for that operation,
 * handing all three to CheckUserPermissionsCMState. If the string is not an entity number, start
 * ends the call with a did not go through prompt. Subclasses can call checkEntityNo themselves and
 * try other parsings when it returns false. The three builders switch on the same first character
 * and cast the entity to Group for broadcasts.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements all phone dialing methods */

public class DialEntityNoCMState extends CMState {

    private static final Logger log = LoggerFactory.getLogger(DialEntityNoCMState.class);

    /**
     * Protected so that subclasses can parse the same string; its first character is the operation
     * code.
     */
    protected String sPhoneNo;

    /**
     * These hold the character codes of the digits 0 to 3, so they compare directly with charAt
     * and form one contiguous range for the check in checkEntityNo.
     */
    private static final int opCall = '0';
    private static final int opUrgentCall = '1';
    private static final int opBroadcast = '2';
    private static final int opUrgentBroadcast = '3';

    /**
     * Log labels in operation order, indexed by the digit value computed in getNextState.
     */
    private static final String[] saOps = { "Call", "Urgent call", "Broadcast", "Urgent broadcast" };

    public DialEntityNoCMState(CallMan cm, String sPhoneNo) {
        this("DialEntityNo", cm, sPhoneNo);
    }

    /**
     * Lets a subclass supply its own state name while reusing the parsing.
     */
    public DialEntityNoCMState(String sName, CallMan cm, String sPhoneNo) {
        super(sName, cm);

        this.sPhoneNo = sPhoneNo;
    }

    /**
     * A true result needs no action here, since checkEntityNo has already set a state or ended the
     * call.
     */
    public void start() {
        if (!checkEntityNo()) {
            promptBye("P.call_did_not_go_through");
            return;
        }
    }

    /**
     * Returns true when the number was handled, either by setting the next state or by ending with
     * a prompt. Returns false when it is not an entity number. At least two characters are needed:
     * the operation (0 to 3) and one digit.
     */
    protected boolean checkEntityNo() {
        // Is this a phone number for an entity?
        if (sPhoneNo.length() < 2 || sPhoneNo.charAt(0) < opCall || sPhoneNo.charAt(0) > opUrgentBroadcast)
            return false;
        // For "3123" the operation is an urgent broadcast and the lookup uses "123".
        String sDial = sPhoneNo.substring(1);
        EntityPhoneNumberMan epm = getServer().getEntityPhoneNumberMan();

        Entity e = epm.getEntityWithPhoneNo(sDial);
        // A string shaped like an entity number that matches no entity ends the call, and true
        // stops the caller from trying other parsings; otherwise false lets it try them.
        if (e == null) {
            // Entity phone null. Is the dialed number a phone number (in case for user's with dynamically assigned phones).
            if (EntityPhoneNumberMan.isEntityPhoneNo(sDial)) {
                promptBye("P.no_such_entity");
                return true;
            }
            return false;
        }

        // Check permissions
        setState(new CheckUserPermissionsCMState(cm, getPermissions(e), getPermissionsPrompt(e), getNextState(e)));
        // True means the string was consumed, even though the permission check may still end the
        // call.
        return true;
    }

    /**
     * Worked example: an urgent call to an entity on another site needs pUrgentCall | pIntersite,
     * while on the user's own site it needs only pUrgentCall; a plain call on the same site needs
     * nothing (0).
     */
    private long getPermissions(Entity e) {
        char chOp = sPhoneNo.charAt(0);
        switch (chOp) {
            case opCall: return e.getSite() == u.getLocalSite() ? 0 : GroupInfo.PermissionsInfo.pIntersite;
            case opUrgentCall: return GroupInfo.PermissionsInfo.pUrgentCall | (e.getSite() == u.getLocalSite() ? 0 : GroupInfo.PermissionsInfo.pIntersite);
            // Broadcasts ignore the site; the everyone group needs its own permission in place of
            // the plain broadcast one.
            case opBroadcast: return ((Group)e).isEveryone() ? GroupInfo.PermissionsInfo.pBroadcastToEveryone : GroupInfo.PermissionsInfo.pBroadcast;
            case opUrgentBroadcast: return GroupInfo.PermissionsInfo.pUrgentBroadcast | (((Group)e).isEveryone() ? GroupInfo.PermissionsInfo.pBroadcastToEveryone : 0);
            default: Debug.fail("Invalid phone client dialing operation: " + chOp); return 0;
        }
    }

    /**
     * Chooses the prompt for the required permission the user lacks; for an urgent call, a user
     * who already holds pUrgentCall can only be missing pIntersite.
     */
    private String getPermissionsPrompt(Entity e) {
        char chOp = sPhoneNo.charAt(0);
        switch (chOp) {
            case opCall:
                return "P.no_permission_connect_to_other_site";
            case opUrgentCall:
                return u.hasPermissions(GroupInfo.PermissionsInfo.pUrgentCall) ? "P.no_permission_connect_to_other_site" : "P.no_permission_urgent_call";
            case opBroadcast:
                return ((Group)e).isEveryone() ? "P.no_permission_broadcast_to_everyone" : "P.no_permission_broadcast";
            case opUrgentBroadcast:
                // The everyone prompt is used only when that permission is the missing one;
                // otherwise the missing one is the urgent broadcast permission.
                return ((Group)e).isEveryone() && !u.hasPermissions(GroupInfo.PermissionsInfo.pBroadcastToEveryone) ?
                        "P.no_permission_broadcast_to_everyone" : "P.no_permission_urgent_broadcast";
            default: Debug.fail("Invalid phone client dialing operation: " + chOp); return null;
        }
    }

    private CMState getNextState(Entity e) {
        char chOp = sPhoneNo.charAt(0);
        // chOp - '0' gives the index into saOps, so '1' gives 1, "Urgent call"; this log line is
        // written while the state is built, before permissions are checked.
        log(chOp - '0', e);
        switch (chOp) {
            case opCall: return new PlaceCMState(cm, e, false);
            case opUrgentCall: return new PlaceCMState(cm,e,true);
            case opBroadcast:return new GroupBroadcastCMState(cm, e.getName(), false);
            case opUrgentBroadcast: return new GroupBroadcastCMState(cm, e.getName(), true);
            default: Debug.fail("Invalid phone client dialing operation: " + chOp); return null;
        }
    }

    private void log(int iOp, Entity e) {
        log.info(saOps[iOp] + " from Syvario Smartphone user " + u.getName() + " to contact " + e.getName());
    }

    @Override
    public void handleCancel() {
        promptBye("P.cancelled_call");
    }
}
