/*
 * CallBackCMState places a phone call to the number carried by a TMessage, using a CallbackCall
 * built by getCall. When the message is a VMI message, the start and end of that call send
 * acknowledgements 2 and 3 through the server's VMI manager. getNextState returns the state that
 * was supplied at construction.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;

public class CallBackCMState extends PlacePhoneCMState {
	
	private TMessage tm;
	private CMState csNext;
	
	public CallBackCMState(CallMan cm, TMessage tm, CMState csNext) {
		super(cm, tm.getPhoneNo());
		this.tm = tm;
		this.csNext = csNext;
	}
	
	public CMState getNextState(CallMan cm) { return csNext; }
	
	@Override
	protected UnicastCall getCall() { return new CallbackCall(u, phPhone); }

	
	private class CallbackCall extends UnicastCall {
		public CallbackCall(User u, Phone phPhone) { super(u, new EntitySet(phPhone), 0); }
		
		@Override
		protected void callStarted() {
			checkSendVMIAck(2);
		}
		
		@Override
		protected void callEnded() {
			checkSendVMIAck(3);
		}
		
		/**
		 * The acknowledgement is sent only for VMI messages, and it carries the message's client
		 * ID, message ID and user.
		 */
		private void checkSendVMIAck(int iAckCode) {
			if (CallBackCMState.this.tm.isVMI())
				CallBackCMState.this.getServer().getVMIMan().sendAck(CallBackCMState.this.tm.getClientID(),
						CallBackCMState.this.tm.getMessageID(), CallBackCMState.this.u, iAckCode);
		}
	}
}
