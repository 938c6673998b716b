/*
 * Models an outside telephone party on a call. It holds the gateway line, dialed number, caller
 * ID, DID, an optional matched user and the PBX site, and answers Party queries from whichever of
 * these is present, preferring the user when one is set. The line's address fields are copied in
 * the constructor or in setLine, and VIP status follows the user unless setVIP overrides it.
 * Hang-up and DTMF events go to the state of its PhoneCallMan, and report writes comma-separated
 * telephony lines to ReportLog.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.net.InetAddress;

/**
 This Party represents someone calling in from an outside line, i.e.,
 not part of the Syvario system.
 */

public class Phone extends Party
{
  // dialing results
  public static final int drError = 0;
  public static final int drHuman = 1;
  public static final int drAnsweringMachine = 2;
  public static final int drFaxModem = 3;
  public static final int drNoAnswer = 4;
  public static final int drBusy = 5;
  public static final int drNoLineAvailable = 6;

  public static final String sEntityName = "p-phone";

  // Security telephone number
  public static final String sDefaultSecurityPhoneNo = "0";
  
  private PhoneCallMan cm = new PhoneCallMan(this);
  private PhoneGateway.Line l;
  private PhoneNumber pn;
  private String sCallerID;
  private User u;
  private String sDID;
  private boolean bVIP;
  private Site sitPBX;
  private InetAddress ipAddr;
  private String sIPAddr;
  private int iPort;
  private int iLine;
  private boolean bPhoneAccess;

  public Phone(Server s, PhoneNumber pn)
  {
    // Used when dialing out: there is no line yet, caller ID and DID are empty, there is no user,
    // and the PBX site comes from the number.
    this(s, null, pn, "", "", pn.getPBXSite(), null);
  }

  public Phone(Server s, PhoneGateway.Line l, String sCallerID, String sDID, User u)
  {
    // Used for calls on an existing line: the number is a NullExtension of the line's site, and
    // that same site also serves as the PBX site.
    this(s, l, new NullExtension(l.getSite()), sCallerID, sDID, l.getSite(), u);
  }

  public Phone(Server s, PhoneGateway.Line l, PhoneNumber pn, String sCallerID, String sDID, Site sitPBX, User u)
  {
    super(6, s, sEntityName);
    this.l = l;
    this.pn = pn;
    this.sCallerID = sCallerID;
    this.sDID = sDID;
    this.sitPBX = sitPBX;
    this.u = u;
    // Without a line the dotted address is empty, while ipAddr, iPort and iLine keep their
    // defaults of null and 0.
    if (l == null)
      sIPAddr = "";
    else
    {
      this.ipAddr = l.getIPAddr();
      this.sIPAddr = l.getDottedIPAddr();
      this.iPort = l.getPortNo();
      this.iLine = l.getLineNo();
    }
    if (this.u == null)
      bVIP = false;
    else
      bVIP = u.isVIP();
  }

  public String getSiteName()
  {
    return sitPBX.getName();
  }

  /**
   * @return PBX site given line is a part of.
   */
  public Site getPBXSite()
  {
    return sitPBX;
  }

  /**
   * @return caller ID given for the phone call, could be "" if not known
   */
  public String getCallerID()
  {
    return sCallerID;
  }

  public SiteSet getLocalSites()
  {
    if (u != null)
      return new SiteSet(u.getSite());
    // With no user, the result is the set of sites the PBX site serves for this line number. A
    // matched user narrows this to the user's own site.
    return sitPBX.getServedSites(iLine);
  }
  
  public Site getLocalSite()
  {
    if( u != null )
      return u.getSite();
    return getSite();
  }

  public String getPIN()
  {
    return sitPBX.getPIN();
  }

  /**
   @return the DID string for this phone call, or "" if not known
   */
  public String getDID()
  {
    return sDID;
  }

  public CallMan getCallMan()
  {
    return cm;
  }

  public User getUser()
  {
    return u;
  }

  public void setUser(User u)
  {
    this.u = u;
    if (u == null)
      bVIP = false;
    else
      bVIP = u.isVIP();
  }

  public PhoneCallMan getPhoneCallMan()
  {
    return cm;
  }

  public PhoneGateway.Line getLine()
  {
    return l;
  }

  public String getTelephonySessionString()
  {
    return l == null ? "" : "" + l.getSessionNo();
  }

  public void setLine(PhoneGateway.Line l)
  {
    this.l = l;
    // Passing null keeps the address, port and line number of the previous line, so
    // getDottedIPAddr and toString still show them.
    if(l != null)
    {
      ipAddr = l.getIPAddr();
      sIPAddr = l.getDottedIPAddr();
      iPort = l.getPortNo();
      iLine = l.getLineNo();
    }
  }

  public PhoneNumber getPhoneNumber()
  {
    return pn;
  }

  /**
   * @return phone String to dial. In case of security access, this will be a
   * predefined String.
   */
  public String getDialString()
  {
    // An invalid number falls back to the configured telephony security number instead of the
    // number's own dial string.
    if(pn.isValid())
      return pn.getDialString();
    return s.getConfig().getTelephonySecurityPhoneNo();
  }

  public String getCallerInfo()
  {
    return (u == null ? "" : u.getDisplayName()) + ";" + sCallerID;
  }

  public void sendDTMF(String sDTMF, long iSpacing)
  {
    getPhoneCallMan().sendDTMF(sDTMF, iSpacing);
  }

  public CMState getState()
  {
    return cm.getState();
  }

  public InetAddress getIPAddr()
  {
    return ipAddr;
  }
  
  public String getDottedIPAddr()
  {
    return sIPAddr;
  }

  public int getPortNo()
  {
    return iPort;
  }
  
  public MACAddr getMACAddr()
  {
    return MACAddr.maNull;
  }

  public String[] getPromptPath()
  {
    if (u != null)
      return u.getPromptPath();
    return s.getSystemInfo().getDefaultPromptPath(s.getLocaleMan());
  }

  public String getExtName()
  {
    return getDisplayName();
  }

  public String getLogName()
  {
    String sSession = getTelephonySessionString();
    if(sSession.equals(""))
      return getDisplayName();
    return getDisplayName() + " " + iLine + ":" + sSession;
  }

  public String getDisplayName()
  {
    if (u != null)
      return u.getDisplayName();
    if (!sCallerID.equals(""))
    {
      // A caller ID of the form [type]name, such as "[Cell]Bob", splits on the brackets into "",
      // "Cell" and "Bob", and index 2 gives the name. getDeviceTypeString takes index 1 from the
      // same split.
      if (sCallerID.matches("\\[.*\\].*"))
      {
        String[] saSplit = sCallerID.split("\\[|\\]", -1);
        return saSplit[2];
      }
      else
        return sCallerID;
    }
    if (pn != null && !pn.toString().equals(""))
      return pn.toString();
    return Text.get("T.PHONE");
  }

  public String getName()
  {
    if(u != null)
      return u.getName();
    return super.getName();
  }

  public void setVIP(boolean bVIP)
  {
    this.bVIP = bVIP;
  }

  public boolean isVIP()
  {
    return bVIP;
  }

  public boolean isPhoneAccess()
  {
    return bPhoneAccess;
  }
  
  public void setPhoneAccess(boolean bPhoneAccess)
  {
    this.bPhoneAccess = bPhoneAccess;
  }

  public int getAvailability(Party pCaller, int iPriority, boolean bMessage, boolean bForwarding)
  {
    return 0;
  }

  public Prompt getNamePrompt()
  {
    if (u != null)
      return u.getNamePrompt();
    if (pn == null)
      return new AtomPrompt("P.a_telephone_caller");
    return pn.getPrompt();
  }

  public boolean isGreeting()
  {
    return false;
  }

  public UserSet expand()
  {
    return new UserSet();
  }

  public String getSpokenName()
  {
    return "";
  }

  public Prompt getIdentPrompt()
  {
    return getNamePrompt();
  }

  /**
   * Two phones match when they share the same line object and either both numbers have equal text
   * or both are null. This overloads rather than overrides Object.equals, so collections that call
   * equals(Object) do not use it.
   */
  public boolean equals(Phone ph)
  {
    if (l != ph.l)
      return false;
    if(pn != null && ph.pn != null)
      return pn.toString().equals(ph.pn.toString());
    return pn == null && ph.pn == null;
  }

  public boolean hasPermissions(long iMask)
  {
    // Only a zero mask counts as permitted, so any requested permission bit is refused.
    return (iMask == 0);
  }

  public boolean isRecordUtterances()
  {
    return s.getConfig().isRecordPhoneUtterances();
  }
  
  public String getDeviceTypeString()
  {
    if (sCallerID.equals("") || !sCallerID.matches("\\[.*\\].*"))
      return Text.get("T.Phone");
    String[] saSplit = sCallerID.split("\\[|\\]", -1);
    return saSplit[1];
  }

  public void handleHangUp()
  {
    getState().handleHangUp();
  }
  
  public void handleDTMF(char chDTMF)
  {
    CMState cs = getState();
    // DTMF is forwarded only while the call state is live and active; digits that arrive in any
    // other state are dropped.
    if(!cs.isDead() && cs.isActive())
    {
      // send DTMF to caller handler
      cs.handleDTMF(chDTMF);
    }
  }

  public String toString()
  {
    String sLine = "" + iLine;
    String sPhoneNo = pn == null ? "" : pn.toString();
    return "Phone [" + sLine + ":" + getTelephonySessionString() + "] " + sPhoneNo;
  }
  
//------------------------------------------------------------
// Reporting
//------------------------------------------------------------
  
  /**
   * Log user calls
   * @param c
   */
  public void report(Call c)
  {
    report(c.getCaller(), "Outgoing", c.getSessionNo());
  }

  public void report(Party pCaller, String sType)
  {
    report(pCaller, sType, 0);
  }
  
  private void report(Party pCaller, String sType, int iCallSession)
  {
    String sPBXSite = sitPBX.getReportName();
    int iTotalLines = sitPBX.getCountLicenses();
    // A GatewayFailed report records zero available lines instead of asking the phone manager.
    int iAvailableLines = (sType.equals("GatewayFailed") ? 0 : s.getPhoneMan().getCountLinesAvailable(sitPBX));
    String sSite = (pCaller == null ? "" : getSite().getReportName());
    // The detail field is CSV: PBX site, licensed lines, available lines, this phone's site (empty
    // when there is no caller), type, and call session, which is 0 for the two-argument report.
    ReportLog.log("Telephony", l.getSessionNo(), pCaller,
      sPBXSite + "," + iTotalLines + "," + iAvailableLines + "," + sSite + "," + sType + "," + iCallSession);
  }
}
