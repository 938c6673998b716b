/*
 * Represents a VMI client as a Party named from its client ID, bound to a site, the global one by
 * default, and paired with a VMICallMan. It has no network endpoint: port and IP accessors call
 * Debug.fail, its MAC address is the null address and it has no user. It is always VIP, grants
 * every permission, never records utterances, and speaks its name as synthesized client-ID text.
 */
package server;

import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

import java.net.InetAddress;

/**
  * Party representing a VMI client.
**/
public class VMI extends Party {
  private String sClientID;
  private String sSite;
  private CallMan cm;

  public VMI(Server s, String sClientID) {
    this(s, sClientID, SiteMan.getGlobal());
  }

  public VMI(Server s, String sClientID, String sSite) {
    super(7, s, makeName(sClientID));
    this.sClientID = sClientID;
    this.sSite = sSite;
    cm = new VMICallMan(this);
  }

  /**
   * Example: client ID "Front Desk" gives "v-front_desk"; only spaces are replaced, and every
   * other character is just lowercased.
   */
  private static String makeName(String sClientID) {
    return "v-" + sClientID.replace(' ', '_').toLowerCase();
  }

  // The following methods return member variables.
  public String getSiteName() { return sSite; }
  public CallMan getCallMan() { return cm; }
  public User getUser() { return cm.getUser(); }

  // In nearly all cases, one shouldn't call these methods on an VMI object.
  public int getPortNo() { Debug.fail(); return 0; }
  public InetAddress getIPAddr() { Debug.fail(); return null; }
  public String getDottedIPAddr() { Debug.fail(); return null; }
  public MACAddr getMACAddr() { return MACAddr.maNull; }


  public String[] getPromptPath() {
    return s.getSystemInfo().getDefaultPromptPath(s.getLocaleMan());
  }

  public String getExtName() { return sClientID; }
  public String getDisplayName() { return sClientID; }
  public boolean isVIP() { return true; }

  public int getAvailability(Party pCaller, int iPriority, boolean bMessage, boolean bForwarding) { return 0; }


  public Prompt getNamePrompt() {
    return new TTSPrompt(sClientID);
  }

  public boolean hasPermissions(long iMask) {
    return true;
  }

  public boolean isRecordUtterances() {
    return false;
  }

  public String getDeviceTypeString() {
    return Text.get("T.VMI");
  }

  public String getCallerInfo() {
    return toString();
  }

  public String toString() {
    return "[" + sClientID + "]";
  }
}
