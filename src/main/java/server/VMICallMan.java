/*
 * Call manager for a VMI party that starts in an inactive state and has no user. Signalling and
 * call-control hooks do nothing, and address and port accessors fail through Debug.fail.
 */
package server;

import java.net.InetAddress;

class VMICallMan extends CallMan {
  public VMICallMan(VMI vmi) {
    super(vmi);
    cs = new InactiveCMState(this);
  }

  public User getUser() { return null; }
  public InetAddress getIPAddr() { Debug.fail(); return null; }
  public String getDottedIPAddr() { Debug.fail(); return null; }
  public int getPortNo() { Debug.fail(); return 0; }
  public int getBroadcastPort() { return (sp.getNuancePortNo()); }
  public void sendAudioSettings(AudioSettings as) {}
  protected void sendSignal(Signal s) {}
  public void sendCallerName(String sDisplayName, String sName, Call c) {}
  public void sendHoldStatus() {}
  public void endCall(boolean bLinkFailed) {}
  public void changeIPAddr(User uOther, InetAddress ipAddrOld) {}
}
