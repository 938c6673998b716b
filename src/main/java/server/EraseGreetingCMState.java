/*
 * Runs a call-manager state sequence that erases the recorded greeting of the entity named in the
 * constructor. start goes straight to CheckGreeting when u is that same entity object, and
 * otherwise passes through CheckPermissions first. CheckGreeting ends the call with a prompt if no
 * greeting exists, and otherwise moves to a yes-or-no confirmation. A yes deletes the greeting
 * prompt file between two cluster notifications that carry the entity's name.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.EscalatingPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.Prompt;

import util.Util;

public class EraseGreetingCMState extends CMState {
	private Entity eGreeting;
	
	public EraseGreetingCMState(CallMan cm, String sName) {
		super("EraseGreeting", cm);
		eGreeting = getEntity(sName);
	}
	
	public void start() {
		if (u != eGreeting)
			setState(new CheckPermissions(cm)); // someone else's greeting
		else
			setState(new CheckGreeting(cm));			
	}
	
	private class CheckPermissions extends CMState {
		public CheckPermissions(CallMan cm) {
			super("CheckPermissions", cm);			
		}
		
		public void start() { 
			if (hasPermissions())
				setState(new CheckGreeting(cm));
			else
				promptBye("P.no_permission_record_greeting");	
		}
		
		/**
		 * Admins always pass. For a group, u must belong to its non-null manager group. For any
		 * other entity, the check is u's own pRecordNamesPrompts permission.
		 */
		private boolean hasPermissions() {
			if (u.isAdmin()) 
				return true; // admins can change anyone's greeting
			else if (eGreeting.isGroup()) {
				Group gManager = ((Group) eGreeting).getManagerGroup();
				return gManager != null && gManager.hasMember(u);
			}
			else // user
				return u.hasPermissions(GroupInfo.PermissionsInfo.pRecordNamesPrompts);
		}
	}
	
	private class CheckGreeting extends CMState {
		public CheckGreeting(CallMan cm) {
			super("CheckGreeting", cm);			
		}
		public void start() { 
			if (eGreeting.isGreeting())
				setState(new ConfirmErase(cm));
			else
				if (u == eGreeting)	
					promptBye("P.you_have_no_greeting");
				else
					promptBye(new FatPrompt("P.no_greeting_recorded_for,1", eGreeting.getNamePrompt(u)));
		}
	}
		
	private class ConfirmErase extends YesOrNoCMState {
		public ConfirmErase(CallMan cm) {
			super("ConfirmErase", cm, new EscalatingPrompt("P.confirm_erase_greeting"));
		}
		
		public Prompt getPrompt() {
			if (u == eGreeting)
				return new EscalatingPrompt("P.confirm_erase_greeting");
			else
				return new FatPrompt("P.confirm_erase_greeting_for,1", eGreeting.getNamePrompt(u));
		}
		
		/**
		 * The pre-update notice goes out before the file is deleted and notifyUpdateFiles goes out
		 * after it, so the two bracket the change.
		 */
		public void handleYes() {
			notifyPreUpdate();
			Util.fileDelete(eGreeting.getGreetingPromptFile());	
			notifyPostUpdate();
			
			if (u == eGreeting)	
				promptBye("P.erased_greeting");
			else
				promptBye(new FatPrompt("P.erased_greeting_for,1", eGreeting.getNamePrompt(u)));
		}		
		
		/**
		 * No and cancel end the same way, with the cancellation prompt.
		 */
		public void handleNo() {
			handleCancel();
		}
		
		public void handleCancel() {
			promptBye("P.cancelled_erase_greeting");
		}
	}
	
	private void notifyPreUpdate() 
	{	    
		getClusterMan().notifyPreUpdate(eGreeting.getName());
	}
	
	private void notifyPostUpdate() 
	{	    
		getClusterMan().notifyUpdateFiles(eGreeting.getName());
	}
}
