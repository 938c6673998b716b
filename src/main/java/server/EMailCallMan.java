/*
 * Call manager for an EMail party. It starts in an inactive state, and every signalling and call
 * method is an empty no-op. Address and port getters call Debug.fail, and getUser returns null.
 */
package server;

import java.net.InetAddress;

/**
 * A CallMan for e-mail parties; it places no calls.
 */
class EMailCallMan extends CallMan {
	/**
	 * The inactive state is set in the constructor so the manager never begins call handling.
	 */
	public EMailCallMan(EMail EMail) { super(EMail); cs = new InactiveCMState(this); }

	public User getUser() { return null; }
	public InetAddress getIPAddr() { Debug.fail(); return null; }
	public String getDottedIPAddr() { Debug.fail(); return null; }
	public int getPortNo() { Debug.fail(); return 0; }
	public int getBroadcastPort() { return sp.getIPPortNo(); }
	public void sendAudioSettings(AudioSettings as) {}
	protected void sendSignal(Signal s) {}
	public void sendCallerName(String sDisplayName, String sName, Call c) {}
	public void sendHoldStatus() {}
	public void endCall(boolean bLinkFailed) {}
	public void changeIPAddr(User uOther, InetAddress ipAddrOld) {}
}
