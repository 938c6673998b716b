/*
 * Represents a mail sender as a Party that takes part without placing calls. Its name is "e-" plus
 * the sender, lower-cased, with spaces turned into underscores. It pairs with an EMailCallMan, is
 * treated as VIP with every permission, and reports availability 0. Network getters call
 * Debug.fail.
 */
package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;

import java.net.InetAddress;

/**
 * A pseudo device representing an e-mail sender from which the Server receives messages.
 *
 * An EMail does not make a call.
 */
public class EMail extends Party {
	private CallMan cm;
	private String sFrom;									// from as parsed from msg

	public EMail(Server s, TMessage m) { this(s, m.getFrom()); }

	public EMail(Server s, String sFrom) {
        super(8, s, makeName(sFrom));
		this.sFrom = sFrom;
		cm = new EMailCallMan(this);
	}

	/** Returns party name for specified sender. */
	private static String makeName(String sFrom) { return "e-" + sFrom.replace(' ', '_').toLowerCase(); }

	public String getSiteName() { return SiteMan.getGlobal(); }

	public CallMan getCallMan() { return cm; }
	/**
	 * No port, IP or MAC exists for a mail sender, so these getters fail or return the null MAC.
	 */
	public int getPortNo() { Debug.fail(); return 0; }
	public InetAddress getIPAddr() { Debug.fail(); return null; }
	public String getDottedIPAddr() { Debug.fail(); return null; }
	public MACAddr getMACAddr() { return MACAddr.maNull; }
	public String[] getPromptPath() { return s.getSystemInfo().getDefaultPromptPath(s.getLocaleMan()); }
	public String getExtName() { return sFrom; }
	public String getDisplayName() { return sFrom; }
	public boolean isVIP() { return true; }
	public int getAvailability(Party pCaller, int iPriority, boolean bMessage, boolean bForwarding) { return 0; }
	/**
	 * With an empty sender, the localized text "Email" is spoken; otherwise the sender string is
	 * used as both arguments of the atom prompt.
	 */
	public Prompt getNamePrompt() { return sFrom.equals("") ? new TTSPrompt(Text.get("Email")) : new AtomPrompt(sFrom, sFrom); }
	/**
	 * Every permission mask passes, whatever iMask holds.
	 */
	public boolean hasPermissions(long iMask) { return true; }
	public boolean isRecordUtterances() { return false; }
	public String getDeviceTypeString() { return Text.get("T.EMail"); }

	public String getCallerInfo() { return toString(); }
	public String toString() { return "[" + sFrom + "]"; }
}
