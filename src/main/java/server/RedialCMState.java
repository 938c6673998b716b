/*
 * Runs a call-manager state that redials the last number: if none is remembered it plays a prompt
 * and says goodbye, otherwise it hands that number to a permission check before placing the call.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

/**
 * Redial the last number
 */
public class RedialCMState extends CMState {

    public RedialCMState(CallMan cm) {
        super("Redial", cm);
    }

    @Override
    public void start(){
        PhoneNumber pn = cm.getLastNumberDialed();
        if (pn == null)
            promptBye("P.do_not_remember_last_dialed_number");
        else
            setState(new CheckPermissions(cm, pn));
    }

    private class CheckPermissions extends CheckPhonePermissionsCMState {

        public CheckPermissions(CallMan cm, PhoneNumber pn){
            super(cm, pn);
        }

        @Override
        public CMState getNextState(){
            return new PlacePhoneCMState(cm, pn);
        }
    }
}
