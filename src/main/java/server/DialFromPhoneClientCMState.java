package server;

import com.syvario.voice.server.call.manager.state.CMState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/** Implements all phone dialing methods when dialing from a phone client application. */

public class DialFromPhoneClientCMState extends DialEntityNoCMState {

    private static final Logger log = LoggerFactory.getLogger(DialFromPhoneClientCMState.class);

    private PhoneNumber pn;

    private static final int opCall = '0';
    private static final int opUrgentCall = '1';
    private static final int opBroadcast = '2';
    private static final int opUrgentBroadcast = '3';

    public DialFromPhoneClientCMState(CallMan cm, String sPhoneNo) {
        super("DialFromPhoneClient", cm, sPhoneNo);
    }

    /**
     * An empty number returns without setting a state or prompting.
     */
    public void start() {
        // Nothing to dial
        if (this.sPhoneNo.equals(""))
            return;

        // Check if user has logged in already
        if (u.getName().equals("")) {
            promptBye("P.please_log_in_to_dial");
            return;
        }

        // Send caller name
        cm.sendCallerName("SYVARIO");

        // Parse the dialed number
        if (checkEntityNo()) return;
        if (checkExtension()) return;
        if (checkBroadcast()) return;
        checkDial();
    }

    /**
     * The extension is matched first against a user's desk or dynamic phone, then against a group
     * phone number, both on this site's PBX. It always places a non-urgent call.
     */
    private boolean checkExtension() {
        // Dialing an extension | desk phone from phone client?
        Entity e = getUserMan().getUserWithSyvarioDeskOrDynamicPhone(sPhoneNo, getSite().getPBXSite());
        if (e == null) {
            e = getGroupMan().getGroupWithPhoneNo(sPhoneNo, getSite().getPBXSite());
            if (e == null)
                return false;
        }

        log.info("Call from Syvario Smartphone user " + u.getName() + " to extension of " + e.getName());
        setState(new PlaceCMState(cm, e, false));
        return true;
    }

    /**
     * Broadcasts dialed this way are always urgent. The group is looked up at the user's local
     * site, and the number must be longer than the code.
     */
    private boolean checkBroadcast() {
        // Check if this is a broadcast, formatted as the broadcast code followed by the group number
        String sCode = getServer().getConfig().getPhoneBroadcastCode();

        if (sPhoneNo.startsWith(sCode) && sPhoneNo.length() > sCode.length()) {
            Group g = getGroupMan().getGroupWithPhoneNo(sPhoneNo.substring(sCode.length()), u.getLocalSite());
            if (g != null) {
                long lPermissions = GroupInfo.PermissionsInfo.pUrgentBroadcast |
                        (g.isEveryone() ? GroupInfo.PermissionsInfo.pBroadcastToEveryone : 0);
                String sPermissionsPrompt = g.isEveryone() && !u.hasPermissions(GroupInfo.PermissionsInfo.pBroadcastToEveryone) ?
                        "P.no_permission_broadcast_to_everyone" : "P.no_permission_urgent_broadcast";
                setState(new CheckUserPermissionsCMState(cm, lPermissions, sPermissionsPrompt,
                        new GroupBroadcastCMState(cm, g.getName(), true)));
                return true;
            }
        }
        return false;
    }

    /**
     * The last number dialed is recorded only when lines are available and the permission state
     * has been set.
     */
    private boolean checkDial() {
        // Dialing a full dialable number
        pn = PhoneNumber.create(u.getLocalSite(), u, sPhoneNo, u.getPIN());

        // Check if dialing is enabled
        if (!checkEnabled())
            return false;

        // All checks done. So, place the phone call.
        setState(new CheckPermissions(cm, pn));
        cm.setLastNumberDialed(pn);
        return true;
    }

    private boolean checkEnabled() {
        // Check for phone lines
        if (getServer().getPhoneMan().getCountLinesAvailable(pn.getPBXSite()) == 0) {
            log.info("No phone lines available");
            promptBye(getNoLinesAvailablePrompt(pn.getPBXSite()));
            return false;
        }
        return true;
    }

    private class CheckPermissions extends CheckPhonePermissionsCMState {

        public CheckPermissions(CallMan cm, PhoneNumber pn) {
            super(cm,pn);
        }

        /**
         * Unlike DialCMState, no pager setup is applied here.
         */
        public CMState getNextState() {
            return new PlacePhoneCMState(cm, pn);
        }
    }
}
