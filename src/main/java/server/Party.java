/*
 * Base for anything that can send or receive a call. It routes state, speech-port and session
 * queries through the CallMan that a subclass supplies, and resolves locale, voice and resources
 * through the server's LocaleMan. Subclasses fill in availability, network address, permissions
 * and device details, while the defaults here answer false, null or empty for optional features.
 * The connected site name is the only state kept here, and it falls back to the local site until
 * one is stored. prettyPrint builds the log prefix from the session, port, MAC address and current
 * CMState.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.speech.api.ISpeechPort;

import java.net.InetAddress;

/**
A Party is an object entity that can be either 
the sender or recipient of a communication.
Each party has a corresponding CallMan which handles
all communications to/from the party.
*/ 

public abstract class Party extends Entity implements com.syvario.logging.LogItem {
  
  /** The badge displays no more than this number of characters
      for full names. */
  public static final int cMaxFullNameOnBadge = 40;
  
  /** The name of the site we were last connected to, or null
      to use the local site. */
  private String sConnectedSiteName;

  //----------------
  
  public Party(int iEntityType,Server s,String sName) {
    super(iEntityType,s,sName);
  }
  //----------------

  /** Return the state of the associated call manager */
  public CMState getState() {
    // Delegates to the CallMan, so getCallMan must not return null when this is called.
    return getCallMan().getState();
  }

  /** Determine whether the party is available right now. */
  @Override
  public boolean isAvailable(Party pCaller,int iPriority,boolean bMessage,boolean bForwarding) {
    // getAvailability returns a code in which 0 means available; any other value counts as
    // unavailable.
    return getAvailability(pCaller,iPriority,bMessage,bForwarding) == 0;
  }

  /** Convert names to the corresponding parties. */
  public static PartySet getParties(Server s,StringSet ssNames) {
    PartySet ps = new PartySet();
    for(int i = 0; i < ssNames.size(); i++)
      ps.add((Party)Entity.getEntity(s,ssNames.elementAt(i)));
    return ps;
  }

  /** Return the full name for display purposes. */
  public String getFullName() {
    return getExtName();
  }

  /** Return the full name for display on the specified badge. */
  public String getFullNameOnBadge(User u) {
    String sFullName = getFullName();
    // The limit counts chars, so a 45-character name keeps its first 40.
    if (sFullName.length() > cMaxFullNameOnBadge) {
      // Abbreviate if too long to display.
      sFullName = sFullName.substring(0,cMaxFullNameOnBadge);
    }
    // The accent mapping follows the viewing user's badge, u, not this party's own isGen1.
    return u.isGen1() ? Text.mapAccentedChars(sFullName) : sFullName;
  }

  // Is this party a Gen1 badge?
  public boolean isGen1() {
    return false;
  }
  
  // Is this party a phone client?
  public boolean isPhoneClient() {
    return false;
  }

  // is this party associated with a TCP Genie
  public boolean isTCPGenie() {
    return false;
  }
  
  // Check whether we can allocate the specified audio port on behalf
  // of this party.
  public boolean checkAllocAudioPort(CMState cs,boolean bAutoAnswer) {
    // default position is to always succeed
    return true;
  }
  
  
  /** Convert party to a printable string. */
  @Override
  public String toString() {
    return getFullName();
  }

  /** Return the session number or 0. */
  public int getSessionNo() {
    ISpeechPort sp = getCallMan().getSpeechPort();
    // 0 stands for no speech port, and prettyPrint then leaves out the session and port part.
    return sp == null ? 0 : sp.getSessionNo();
  }
    
  /** Return the speech port number we're using, or -1. */
  public int getSpeechPortNo() {
    ISpeechPort sp = getSpeechPort();
    return sp == null ? -1 : sp.getSpeechPortNo();
  }

  /** Return the speech port we're using, or null. */
  public ISpeechPort getSpeechPort() {
    return getCallMan().getSpeechPort();
  }

  /** Determine whether parties are the same. */
  public boolean equals(Party p) {
    // This overloads rather than overrides equals(Object), so it is chosen only where the argument
    // is typed Party, as in PartySet.contains. Parties of different types never match, phones
    // compare through Phone.equals, and all other parties compare by identity.
    if (getType() != p.getType())
      return false;
    if (isPhone())
      return ((Phone)this).equals((Phone)p);
    else
      return this == p;
  }

  /** Returns the telephony info of this party's PBX site. */
  public TelephonyInfo getTelephonyInfo() {
    return getSite().getPBXSite().getTelephonyInfo();
  }
    
  /** Returns the telephony info of the local PBX site. */
  public TelephonyInfo getLocalTelephonyInfo() {
    return getLocalSite().getPBXSite().getTelephonyInfo();
  }
    
  /** Return the name of the site we're physically connected to. */
  public String getConnectedSiteName() {
    // null means nothing has been set, or null was stored again, and in that case the local site
    // name is used.
    if (sConnectedSiteName == null)
      // Default to the local site.
      return getLocalSiteName();
    else
      return sConnectedSiteName;
  }

  /** Return the site to which we're currently connected. */
  public Site getConnectedSite() {
    // Looks up the site by name on every call, so the result follows the latest
    // setConnectedSiteName.
    return s.getSiteMan().getSite(getConnectedSiteName());
  }

  public void setConnectedSiteName(String sConnectedSiteName) {
    this.sConnectedSiteName = sConnectedSiteName;
  }

  /** Does this party's site influence utterance recording? */
  public boolean isRecordUtterances() {
    return false;
  }

  /** Does this party want to announce its own messages? */
  public boolean isAnnounceThroughSpeaker() {
    return false;
  }

  public String getLocale() {
    // Every party uses the server's primary locale unless a subclass overrides this; getVoice,
    // getSpeechLanguageID and getResource all follow it.
    return s.getLocaleMan().getPrimaryLocale();
  }

  public String getVoice() {
    return s.getLocaleMan().getVoice(getLocale());
  }

  public String getSpeechLanguageID() {
    return s.getLocaleMan().getSpeechLanguageID(getLocale());
  }

  /** Look up the resource using the party's locale. */
  public String getResource(String sBundle,String sKey) {
    return s.getLocaleMan().getString(sBundle,getLocale(),sKey);
  }

  /** Return the associated User entity if any. */
  public User getUser() {
    return null;
  }

  /** Return the URI of the lexicon file associated with the party, if any. */
  public String getLexiconURI() {
    return "";
  }
    
  /** Get a printable identification of the caller.*/
  public String getCallerInfo() {
    Debug.fail();
    return null;
  }
    
  /** Return the time zone string associated with the party. */
  public String getTimeZone() {
    // Reads the local site's time zone, not the connected site's.
    return getLocalSite().getSiteInfo().p.sTimeZone;
  }

  // ----------------
  // Abstract Methods
  // ----------------

  /** Determine whether the party is available right now. */
  abstract public int getAvailability(Party pCaller,
                                      int iPriority,
                                      boolean bMessage,
                                      boolean bForwarding);

  /** Return the associated CallMan. */
  abstract public CallMan getCallMan();

  /** Get a printable identification of the party. */
  @Override
  abstract public String getDisplayName();

  /** Return the device's current IP address. */
  abstract public InetAddress getIPAddr();

  /** Return the device's current IP address as a dotted string. */
  abstract public String getDottedIPAddr();

  /** Return the device's current port. */
  abstract public int getPortNo();

  /** Return the device's MAC address if any, else a null MAC. */
  abstract public MACAddr getMACAddr();
  
  /** Return the path to the appropriate location in the prompts for the device. */
  abstract public String[] getPromptPath();
  
  /** Is this party a VIP? */
  abstract public boolean isVIP();

  /** Does the party have the specified set of permissions? */
  abstract public boolean hasPermissions(long lPermissions);

  /** Get the device type description. */
  abstract public String getDeviceTypeString();

  
  // ----------------
  // Logging helpers
  // ----------------

  @Override
  public String prettyPrint() {
    // Example: log name "ab", session 3 and port 7 give "[ab 3 7]", which is 8 characters and gets
    // 16 spaces of padding to reach 24, followed by the state name and ": ".
    StringBuffer sb = new StringBuffer();
    // partyName[SessionNo PortNo]
    String sSession = getSessionNo() == 0 ?
      "" : " "+getSessionNo()+" "+getSpeechPortNo();
    String sLogName = getLogName();
    if (sLogName == null)
      sLogName = "";
    String sMACAddr = "";
    MACAddr ma = getMACAddr();
    // The MAC address is prepended only when it is present, not the null MAC, and differs from the
    // log name ignoring case, so it is not printed twice.
    if (ma != null && !ma.isNull()) {
      sMACAddr = getMACAddr().toHexString();
      if (!sMACAddr.equalsIgnoreCase(sLogName) && sMACAddr.length() > 0)
        sb.append(sMACAddr+" ");
    }
    pad(sb,"["+sLogName+sSession+"]",24);
    sb.append(getState().getStateName());
    sb.append(": ");
    return sb.toString();
  }
  
  private static void pad(StringBuffer sb,String s,int cWidth) {
    sb.append(s);
    // Math.max keeps at least one space, so a bracket of 24 or more characters is still separated
    // from the state name.
    spaces(sb,Math.max(1,cWidth-s.length()));
  }
  
  private static void spaces(StringBuffer sb,int cSpaces) {
    while(cSpaces-- > 0)
      sb.append(' ');
  }
  
}
