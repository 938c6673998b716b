/*
 * Gives a console client a blocking request/reply API on top of the inherited control stream. The
 * request methods build a request object and pass it with an ErrorInfo to send. On success they
 * return a private field that one of the handle... callbacks near the end stored from the reply,
 * and on failure they return null, false or -1. Those reply fields are shared across calls, so a
 * result only reflects the send that just ran. Entity names live in a local NameInfoCache that
 * refreshNameInfo keeps current under oSyncMutex, either by applying reported deltas or by a full
 * paged reload through getAllNameInfo. Pushed notifications go to listener objects installed
 * through setters and add methods, page requests are queued on qCallback, and files download in
 * fixed-size chunks.
 */
package server;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.concurrent.ConcurrentHashMap;

public class ConsoleStream extends CControlStream {
  //////////////////////////////////////////////////////////////////
  //
  // guards the refresh of the name info cache
  private final Object oSyncMutex = new Object();
    /**
     * Assigned only by getAllNameInfo once every subtype has loaded, and patched in place when
     * refreshNameInfo applies deltas. It stays null until the first full reload succeeds, so
     * getNameInfoForEntity and the lookups that use it need a successful refreshNameInfo first.
     */
    private NameInfoCache nic;
    /**
     * Delta position the cache is believed to match. It starts at -1 and is reset to -1 by
     * handleServerStateChange for state 2. It is sent with each GetNameInfo request and
     * overwritten by handleUpdateNameInfo with the position the reply reports.
     */
    private int cDeltas;

  //
  //////////////////////////////////////////////////////////////////

  //////////////////////////////////////////////////////////////////
  //
  // Listener and callback dispatcher
  //
  public interface Listener {
    /**
     * Reached through handleServerStateChange, which has already reset cDeltas when the state is
     * 2, so a listener that reloads names sees the reset position.
     */
    void handleServerStateChange(int iState);
    /**
     * Receives report progress exactly as handleReportStatus gets it; with no Listener given, the
     * update is dropped.
     */
    void handleReportStatus(String sTitle, int iStatus, String sStatus, int iPercentDone, String sError);
  }
  //
  //////////////////////////////////////////////////////////////////
  private Listener l;

  /**
   * Private, so only getPortNo exposes it; nothing in this class uses it to connect.
   */
  private static final int iListeningPort = 5251;
  public int getPortNo() { return iListeningPort; }

  /**
   * Shortest form: empty host list, client name "Console" and indexer off, all passed through the
   * four-argument constructor.
   */
  public ConsoleStream(Listener l) {
    this("", "Console", l);
  }

  /**
   * Same defaults as above except that the caller supplies the host list.
   */
  public ConsoleStream(String sHostList, Listener l) {
    this(sHostList, "Console", l);
  }

  /**
   * The indexer stays off; pass true to the four-argument form to build name caches with the
   * indexer enabled.
   */
  public ConsoleStream(String sHostList, String sClient, Listener l) {
	this(sHostList, sClient, l, false);
  }

  /**
   * Every other constructor ends here. bIndexer is only stored; it takes effect when
   * getAllNameInfo creates a new NameInfoCache.
   */
  public ConsoleStream(String sHostList, String sClient, Listener l, boolean bIndexer) {
    super("ConsoleStream", sHostList, sClient);

    this.l = l;

    // -1 marks that no delta position is known yet, so the first refreshNameInfo asks from that
    // baseline.
    cDeltas = -1;
    // The sync manager gets this stream and receives each delta batch refreshNameInfo obtains,
    // together with a flag that differs between the applied and the reload branch.
    nism = new NameInfoSyncMan(this);
    // Concurrent maps, so the add/remove calls and the handleNotify lookups can run without an
    // external lock.
    hmEventListeners = new ConcurrentHashMap<String, ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener>>();
    hmMessageListenerForSite = new ConcurrentHashMap<String, MessageListener>();
    bEnableIndexer = bIndexer;
  }

  /**
   * Exposes the inherited callback queue that handleSendPage and handleCheckPageable post their
   * events to.
   */
  public Q getCallbackQ() {
    return qCallback;
  }

  /**
   * Casts each incoming signal to ControlStream.ControlSignal and lets it dispatch against this
   * stream; a signal of any other type fails with ClassCastException.
   */
  public void receiveSignal(Signal si) {
    ((ControlStream.ControlSignal)si).dispatch(this);
  }

  //////////////////////////////////////////////////////////////
  // Start time
  private long iStartTime;
  /**
   * Holds whatever handleSetStartTime last stored. It is 0 before any GetStartTime reply, by
   * Java's default for long fields.
   */
  public long getStartTime() { return iStartTime; }

 //////////////////////////////////////////////////////////////
  //
  // LoginUser
  //
  // Returns null if operation fails
  //
  public UserInfo loginUser(String sLoginName, String sPassword, StringBuffer sbUserName, ErrorInfo ei) {
    // Sends an empty IP address; the caller's StringBuffer receives the user's name on success.
    return loginUser(sLoginName, sPassword, "", sbUserName,  ei);
  }

  /**
   * Appends rather than replaces, so a reused buffer ends up holding its old text followed by the
   * new name. On failure the buffer is left untouched.
   */
  public UserInfo loginUser(String sLoginName, String sPassword, String sIPAddr, StringBuffer sbUserName, ErrorInfo ei) {
    UserData ud;

    if ((ud = loginUser(sLoginName, sPassword, sIPAddr, ei)) != null) {
      sbUserName.append(ud.sName);
      return ud.ui;
    } else
      return null;
  }

  public UserData loginUser(String sLoginName, String sPassword, ErrorInfo ei) {
    return loginUser(sLoginName, sPassword, "", ei);
  }

  public UserData loginUser(String sLoginName, String sPassword, String sIPAddr, ErrorInfo ei) {
    // The password leaves only as encryptPassword's fingerprint salted with iTimestamp. The
    // UserData returned is whatever handleSetEntityData stored in ed during the send, the same
    // field every later entity call replaces.
    if (send(new LoginUser(iSession, sClient, sLoginName, encryptPassword(sPassword), sIPAddr, 0), ei)) {
      return (UserData)this.ed;
    } else {
      return null;
    }
  }

  /**
   * Differs from loginUser in the request type, the extra AD configuration name and the password
   * form: encryptADPassword encrypts the password with the timestamp instead of fingerprinting it.
   */
  public UserData loginADUser(String sLoginName, String sPassword, String sIPAddr, String sADConfigName, ErrorInfo ei) {
    if (send(new ADLoginUser(iSession, sClient, sLoginName, encryptADPassword(sPassword), sIPAddr, 0, sADConfigName), ei)) {
      return (UserData)this.ed;
    } else {
      return null;
    }
  }

  /**
   * Unpacks the UserData from the five-argument AD login into a UserInfo and a name appended to
   * sbUserName, like the plain loginUser wrapper.
   */
  public UserInfo loginADUser(String sLoginName, String sPassword, String sIPAddr,  StringBuffer sbUserName, String sADConfigName, ErrorInfo ei) {
    System.out.println("loginADUser(String sLoginName, String sPassword, String sIPAddr)");

    UserData ud;

    if ((ud = loginADUser(sLoginName, sPassword, sIPAddr, sADConfigName, ei)) != null) {
      sbUserName.append(ud.sName);
      return ud.ui;
    } else
      return null;
  }

  /**
   * Empty-IP shortcut to the form above.
   */
  public UserInfo loginADUser(String sLoginName, String sPassword, StringBuffer sbUserName, String sADConfigName, ErrorInfo ei) {
    return loginADUser(sLoginName, sPassword, "", sbUserName,  sADConfigName, ei);
  }

  // checkUserCredentials
  //
  // Returns false if operation fails, else returns true
  //
  public boolean checkUserCredentials(String sLoginName, String sPassword, ErrorInfo ei) {
    // The timestamp goes into the request twice: inside the salted fingerprint and as its own
    // field.
    return send(new CheckUserCredentials(iSession, sClient, sLoginName, encryptPassword(sPassword), iTimestamp), ei);
  }

  //////////////////////////////////////////////////////////////
  //
  // LoginAdmin
  //
  // Returns false if operation fails
  //
  public boolean loginAdmin(String sLoginName, String sPassword, ErrorInfo ei) {
    // Passes an empty IP address and ends in the six-argument form through the overload below.
    return loginAdmin(sLoginName, sPassword, "", ei);
  }

  public boolean loginAdmin(String sLoginName, String sPassword, String sIPAddr, ErrorInfo ei) {
    // Fills in an empty application name and an empty certificate.
    return loginAdmin(sLoginName, sPassword, sIPAddr, "", "", ei);
  }

  /**
   * On success it returns the login taken from the reply's UserData at ui.p.sLogin, not sLoginName
   * as passed in. A reply whose ed is not UserData would throw ClassCastException.
   */
  public String loginADAdmin(String sLoginName, String sPassword, String sIPAddr, String sADIConfigName, ErrorInfo ei) {
    if (send(new ADLoginAdmin(iSession, sClient, sLoginName, encryptADPassword(sPassword), sIPAddr, 0, sADIConfigName), ei))
      return ((UserData)this.ed).ui.p.sLogin;
    else
      return null;
  }

  /**
   * Salts with the stream's current iTimestamp.
   */
  private String encryptADPassword(String sPassword) {
    return encryptADPassword(sPassword, iTimestamp);
  }

  /**
   * Encrypts the password, "#" and the timestamp as one string: for password "abc" and timestamp
   * 42, the plaintext handed to PKCrypto.encryptString is "abc#42".
   */
  private String encryptADPassword(String sPassword, long iTimestamp) {
    return PKCrypto.encryptString(sPassword + "#" + iTimestamp);
  }

  /**
   * The full admin login; only the two-level fingerprint from encryptPassword is sent, never
   * sPassword itself.
   */
  public boolean loginAdmin(String sLoginName, String sPassword, String sIPAddr, String sAppName, String sCertificate, ErrorInfo ei) {
    return send(new LoginAdmin(iSession, sClient, sLoginName, encryptPassword(sPassword), sIPAddr, 0, sAppName, sCertificate), ei);
  }

  /**
   * Always sends an empty IP, application name and certificate, and returns send's result as it
   * is.
   */
  public boolean loginAdmin(String sLoginName, String sPassword, long iBaseTimestamp, ErrorInfo ei) {
    if (send(new LoginAdmin(iSession, sClient, sLoginName, encryptPassword(sPassword), "", 0, "", ""), ei)) {
      return true;
    } else {
      return false;
    }
  }

  // checkAdminCredentials
  //
  // Returns false if operation fails, else true
  //
  public boolean checkAdminCredentials(String sLoginName, String sPassword, String sAppName, String sFileName, ErrorInfo ei) {
    // Like checkUserCredentials, with the salted fingerprint and iTimestamp, but it also passes
    // sAppName and sFileName in the request.
    return send(new CheckAdminCredentials(iSession, sClient, sLoginName, encryptPassword(sPassword), iTimestamp, sAppName, sFileName), ei);
  }

  // setLoginName
  //
  // Returns false if operation fails, else true
  //
  public boolean setLoginName(String sLogin, ErrorInfo ei) {
    return send(new SetLoginName(iSession, sLogin), ei);
  }

  // writeAppCertificateFile
  //
  // Returns false if operation fails, else true
  //
  public boolean writeAppCertificateFile(String sAppName, String sFileName, Certificate c, ErrorInfo ei) {
    return send(new WriteAppCertificateFile(iSession, sClient, sAppName, sFileName, c), ei);
  }

  // sendEMail
  //
  public boolean sendEMail(String sFrom, StringSet ssTo, String sSubject, String sText, boolean bHTML, ErrorInfo ei) {
    return send(new SendEMail(iSession, sClient, sFrom, ssTo, sSubject, sText, bHTML), ei);
  }
  
  // password fingerprint salted with the session timestamp
  private String encryptPassword(String sPassword) {
    return encryptPassword(sPassword, iTimestamp);
  }
  /**
   * Fingerprints the password first, then fingerprints that result joined with "#" and the
   * timestamp. For timestamp 42 the outer input is makeFingerPrint(sPassword) + "#42", so the
   * value sent changes with the timestamp.
   */
  private String encryptPassword(String sPassword, long iTimestamp) {
    return PKCrypto.makeFingerPrint(PKCrypto.makeFingerPrint(sPassword)+"#"+iTimestamp);
  }

  //////////////////////////////////////////////////////////////
  // 
  // StopServer
  //
  // Returns false if operation fails
  //
  public boolean stopServer(ErrorInfo ei) {
    // The third argument is 0 here; restartServer sends the same request with 3 in that slot, and
    // both pass 4 as the last argument.
    return send(new StopServer(iSession, "", 0, 
                               4), 
                ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // StartServer
  //
  // Returns false if operation fails
  //
  public boolean startServer(ErrorInfo ei) {
    return send(new StartServer(iSession, ""), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // RestartServer
  //
  // Returns false if operation fails
  //
  public boolean restartServer(ErrorInfo ei) {
    // The restart travels as a StopServer request; only the third argument differs from
    // stopServer.
    return send(new StopServer(iSession, "", 3, 
                               4), 
                ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // Empty
  //
  // Returns false if operation fails
  //
  public boolean empty(ErrorInfo ei) {
    return send(new Empty(iSession, ""), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // Backup
  //
  // Returns false if operation fails
  //
  public boolean backup(ErrorInfo ei) {
    return send(new Backup(iSession, ""), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetBackupFileNames
  //
  // Returns null if operation fails
  //
  private FileInfoSet fisBackup;

  /**
   * Reduces getBackupFileInfo's result to file names; when that request fails, null is passed on.
   */
  public StringSet getBackupFileNames(ErrorInfo ei) {
    FileInfoSet fis;
    
    if ((fis = getBackupFileInfo(ei)) == null)
      return null;
    else
      return fis.getFileNames();
  }
  
  /**
   * fisBackup is filled by handleSetBackupFileInfo during the send.
   */
  public FileInfoSet getBackupFileInfo(ErrorInfo ei) {
    if (send(new GetBackupFileInfo(iSession, ""), ei))
      return fisBackup;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // Restore
  //
  // Returns false if operation fails
  //
  public boolean restore(String sFileName, ErrorInfo ei) {
    return send(new Restore(iSession, "", sFileName), ei);
  }

  //////////////////////////////////////////////////////////////
  // System info
  private SystemInfo si;

  //////////////////////////////////////////////////////////////
  // 
  // GetSystemInfo
  //
  // Returns null if operation fails
  //
  public SystemInfo getSystemInfo(ErrorInfo ei) {
    // Returns the SystemInfo that handleSetSystemInfo stored during the send.
    if (send(new GetSystemInfo(iSession, ""), ei))
      return si;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateSystemInfo
  //
  // Returns false if operation fails
  //
  public boolean updateSystemInfo(SystemInfo siNew, SystemInfo siBase, ErrorInfo ei) {
    // Wraps the new and base values in SystemData and treats any non-null entity reply from
    // updateEntity as success.
    return updateEntity(new SystemData(siNew), new SystemData(siBase), ei) != null;
  }

  //////////////////////////////////////////////////////////////
  // License info
  private LicenseInfo lin;

  //////////////////////////////////////////////////////////////
  // 
  // GetLicenseInfo
  //
  // Returns null if operation fails
  //
  public LicenseInfo getLicenseInfo(ErrorInfo ei) {
    // lin comes from handleSetLicenseInfo.
    if (send(new GetLicenseInfo(iSession, ""), ei))
      return lin;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // RefreshLicenseInfo
  //
  // Returns false if operation fails
  //
  public boolean refreshLicenseInfo(ErrorInfo ei) {
    return send(new RefreshLicenseInfo(iSession, sClient), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetAppLicense
  //
  // Returns false if operation fails
  //
  public boolean getAppLicense(String sUserName, String sAppID, ErrorInfo ei) {
    // Only success or failure is reported; no reply field is read.
    return send(new GetAppLicense(iSession, "", sUserName, sAppID), ei);
  }

  //////////////////////////////////////////////////////////////
  // Locale info
  private LocaleInfoSet lis;

  //////////////////////////////////////////////////////////////
  // 
  // GetLocaleInfo
  //
  // Returns null if operation fails
  //
  public LocaleInfoSet getLocaleInfo(ErrorInfo ei) {
    // lis is filled by handleSetLocaleInfo.
    if (send(new GetLocaleInfo(iSession, ""), ei))
      return lis;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Personalities and accents info
  private PersonaInfoSet pis;
  //////////////////////////////////////////////////////////////
  // 
  // getGeniePersonas
  //
  // Returns null if operation fails
  //
  public StringSet getGeniePersonas(ErrorInfo ei) {
    // Sends the same GetPersonaInfo request as getPersonaInfo and reduces the stored set to its
    // names.
    if (send(new GetPersonaInfo(iSession, ""), ei))
      return pis.getNames();
    else
      return null;    
  }

  //////////////////////////////////////////////////////////////
  // 
  // getPersonaInfo
  //
  // Returns null if operation fails
  //
  public PersonaInfoSet getPersonaInfo(ErrorInfo ei) {
    if (send(new GetPersonaInfo(iSession, ""), ei))
      return pis;
    else
      return null;    
  }

  //////////////////////////////////////////////////////////////
  // RingTones
  private StringSet ssRingTones;
  
  //////////////////////////////////////////////////////////////
  // 
  // getRingTones
  // Returns null if operation fails
  //
  public StringSet getRingTones(ErrorInfo ei) {
    // ssRingTones comes from handleSetRingTones.
    if (send(new GetRingTones(iSession, ""), ei))
      return ssRingTones;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Versions info
  private VersionInfo vi;

  //////////////////////////////////////////////////////////////
  // 
  // GetVersionInfo
  //
  // Returns null if operation fails
  //
  public VersionInfo getVersionInfo(ErrorInfo ei) {
    // vi comes from handleSetVersionInfo.
    if (send(new GetVersionInfo(iSession, ""), ei))
      return vi;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // StartDChannelTrace
  //
  // Returns false if operation fails
  //
  public boolean startDChannelTrace(String sSiteName, ErrorInfo ei) {
    return send(new StartDChannelTrace(iSession, "", sSiteName), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // DownloadReportLogs
  //
  // Returns false if operation fails
  //
  public boolean downloadReportLogs(String sDir, ErrorInfo ei) {
    return downloadReportLogs(sDir, 0, ei);
  }

  /**
   * Two steps: fetch the report log file list, passing iLastMod through, then download each listed
   * file into sDir. If the list request fails, false is returned before any file is written.
   */
  public boolean downloadReportLogs(String sDir, long iLastMod, ErrorInfo ei) {
    FileInfoSet fis;

    if ((fis = getReportLogFileInfo(iLastMod, ei)) == null)
      return false;

    return downloadFiles(fis, sDir, ei);
  }

  private FileInfoSet fisReportLogs;

  /**
   * fisReportLogs is filled by handleSetReportLogFileInfo.
   */
  private FileInfoSet getReportLogFileInfo(long iLastMod, ErrorInfo ei) {
    if (!send(new GetReportLogFileInfo(iSession, "", iLastMod), ei))
      return null;
    else
      return fisReportLogs;
  }

  private String sPBXSiteName;

  /**
   * sPBXSiteName comes from handleSetPBXSite.
   */
  public String getPBXSite(String sSiteName, ErrorInfo ei) {
    if (send(new GetPBXSite(iSession, "", sSiteName), ei))
      return sPBXSiteName;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // CheckNames
  //
  // Returns null if operation fails
  //
  private WarningSet ws;

  public WarningSet checkNames(ErrorInfo ei) {
    // A data check restricted to mask 1.
    return dataCheck(1, ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // DataCheck
  //
  // Returns null if operation fails
  //
  public WarningSet dataCheck(int iCheckMask, ErrorInfo ei) {
    // iCheckMask is passed through; ws is filled by handleSetWarnings.
    if (send(new DataCheck(iSession, "", iCheckMask), ei))
      return ws;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetCountNames
  //
  // Returns -1 if operation fails
  //
  private int cNames;

  public int getCountNames(String sSite, ErrorInfo ei) {
    // -1 marks failure so that a successful count of 0 stays distinguishable; cNames comes from
    // handleSetCountNames.
    if (send(new GetCountNames(iSession, "", sSite), ei))
      return cNames;
    else
      return -1;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetClusterStatusAll
  //
  // Returns null if operation fails
  //
  private ClusterStatusSet css;

  public ClusterStatusSet getClusterStatusAll(ErrorInfo ei) {
    // css comes from handleSetClusterStatusAll.
    if (send(new GetClusterStatusAll(iSession, ""), ei))
      return css;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // Get the root name of a prompt file
  public String getPromptName(String sFileName) {
   // Purely local: no request is sent.
   return WaveReader.getRootName(sFileName);
  }
    

  //////////////////////////////////////////////////////////////
  // Get all user names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getUserNameInfo(ErrorInfo ei) {
    // Both overloads end in getOrdinaryUserNameInfo, so "user names" here means the cache's
    // ordinary user set.
    return getUserNameInfo("", ei);
  }

  public NameInfoSet getUserNameInfo(String sSiteName, ErrorInfo ei) {
    return getOrdinaryUserNameInfo(sSiteName, ei);
  }

  //////////////////////////////////////////////////////////////
  // Get all ordinary user names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getOrdinaryUserNameInfo(ErrorInfo ei) {
    return getOrdinaryUserNameInfo("", ei);
  }

  public NameInfoSet getOrdinaryUserNameInfo(String sSiteName, ErrorInfo ei) {
    // Refreshes the cache first, then reads it. The other get...NameInfo methods follow the same
    // refresh-then-read order, and a failed refresh yields null without reading the cache.
    if (refreshNameInfo(ei))
      return nic.getOrdinaryNameInfo(sSiteName);
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Get all address names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getAddressNameInfo(ErrorInfo ei) {
    return getAddressNameInfo("", ei);
  }

  public NameInfoSet getAddressNameInfo(String sSiteName, ErrorInfo ei) {
    if (refreshNameInfo(ei))
      return nic.getAddressNameInfo(sSiteName);
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Get all personal names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getPersonalNameInfo(ErrorInfo ei) {
    return getPersonalNameInfo("", ei);
  }

  public NameInfoSet getPersonalNameInfo(String sSiteName, ErrorInfo ei) {
    if (refreshNameInfo(ei))
      return nic.getPersonalNameInfo(sSiteName);
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Get all user and group names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getUserAndGroupNameInfo(ErrorInfo ei) {
    return getUserAndGroupNameInfo("", ei);
  }

  public NameInfoSet getUserAndGroupNameInfo(String sSiteName, ErrorInfo ei) {
    if (refreshNameInfo(ei))
      return nic.getUserAndGroupNameInfo(sSiteName);
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Get all user, group and address names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getUserGroupAndAddressNameInfo(ErrorInfo ei) {
    return getUserGroupAndAddressNameInfo("", ei);
  }

  public NameInfoSet getUserGroupAndAddressNameInfo(String sSiteName, ErrorInfo ei) {
    if (refreshNameInfo(ei))
      return nic.getUserGroupAndAddressNameInfo(sSiteName);
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Get all user badge status
  //
  private BadgeStatusSet bss;

  public BadgeStatusSet getBadgeStatusSet(ErrorInfo ei) {
    // Passes an empty StringSet of user names.
    return getBadgeStatusSet(new StringSet(), ei);
  }

  public BadgeStatusSet getBadgeStatusSet(StringSet ssUserNames, ErrorInfo ei) {
    // bss comes from handleSetBadgeStatusSet, the same field getPresence returns.
    if (send(new GetBadgeStatusSet(iSession, "", ssUserNames), ei))
      return bss;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Get all user presence status
  //
  public BadgeStatusSet getPresence(String sClientID, String sSite, ErrorInfo ei) {
    // Shares bss with getBadgeStatusSet, so both results pass through one field and the latest
    // send decides what it holds.
    if (send(new GetPresence(iSession, "", sClientID, sSite), ei))
      return bss;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Get recent call info for users

  private RecentCallInfoForUsers rcis;

  public RecentCallInfoForUsers getRecentCallInfoForUsers(String sClientID, String sSite, long iTimeStamp, ErrorInfo ei) {
    // rcis comes from handleRecentCallInfoForUsers; iTimeStamp is passed through unchanged.
    if (send(new GetRecentCallInfoForUsers(iSession, "", sClientID, sSite, iTimeStamp), ei))
      return rcis;
    else
      return null;
  }
  
  //////////////////////////////////////////////////////////////
  // Get Voice-mail info
  private VMessageSetForUsers vmis;

  // get recent voice message info for users
  public VMessageSetForUsers getVMessageInfoForUsers(String sClientID, String sSite, long iTimeStamp, ErrorInfo ei) {
    // vmis comes from handleRecentVMInfoForUsers.
    if (send(new GetRecentVMInfoForUsers(iSession, "", sClientID, sSite, iTimeStamp), ei))
      return vmis;
    else
      return null;
  }  

  //////////////////////////////////////////////////////////////
  // 
  // Get user badge status for given MAC address
  //
  // Returns null if operation fails
  //
  private BadgeStatus bs;

  public BadgeStatus getBadgeStatusForMACAddr(MACAddr ma, ErrorInfo ei) {
    // bs comes from handleSetBadgeStatus.
    if (send(new GetBadgeStatusForMACAddr(iSession, "", ma), ei))
      return bs;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Get all tel extension statuses
  //
  private TelStatusSet tss;

  public TelStatusSet getTelStatusSet(ErrorInfo ei) {
    // tss comes from handleSetTelStatusSet.
    if (send(new GetTelStatusSet(iSession, ""), ei))
      return tss;
    else
      return null;
  }

  /////////////////////////////////////////////////////////////////////////////////
  //
  // User/MACAddress bindings

  // GetUserInfoForUserName
  //
  // Returns null if operation fails
  //
  public UserInfo getUserInfoForUserName(String sUserName, ErrorInfo ei) {
    // GetEntityData is generic; the cast assumes sUserName names a user. A reply holding another
    // entity type would throw ClassCastException.
    if (send(new GetEntityData(iSession, "", sUserName), ei))
      return ((UserData)this.ed).ui;
    else
      return null;
  } 

  // GetUserDataForLoginName
  //
  // Returns null if operation fails
  //
  public UserData getUserDataForLoginName(String sLoginName, ErrorInfo ei) {
    if (send(new GetUserDataForLoginName(iSession, "", sLoginName), ei))
      return (UserData)this.ed;
    else
      return null;
  } 

  public UserInfo getUserInfoWithGenericIdentifier(String sIdentifier, ErrorInfo ei) {
    // Same cast to UserData as above, applied to the reply to the generic-identifier request.
    if (send(new GetUserWithGenericIdentifier(iSession, "", sIdentifier), ei))
      return ((UserData)this.ed).ui;
    else
      return null;
  }

  public String getUserNameWithGenericIdentifier(String sIdentifier, ErrorInfo ei) {
    NameInfo ni;
    UserData ud;

    // Tries the local cache first without refreshing it, so it depends on an earlier refresh. Only
    // when the cache has no entry does it ask the server by login name.
    if ((ni = getNameInfoForEntity(sIdentifier)) != null)
      return ni.getName();     
    else if ((ud = getUserDataForLoginName(sIdentifier, ei)) != null)
      return ud.getName();   
    else
      return null;
  }

  // GetUserInfoForMACAddr
  //
  // Returns null if operation fails
  //
  public UserInfo getUserInfo(MACAddr ma, ErrorInfo ei) {
    return getUserInfoForMACAddr(ma, ei);
  }

  public UserInfo getUserInfoForMACAddr(MACAddr ma, ErrorInfo ei) {
    // Turns a failed lookup into null instead of dereferencing it.
    UserData ud = getUserDataForMACAddr(ma, ei);
    return ud == null ? null : ud.ui;
  }

  // GetUserDataForMACAddr
  //
  // Returns null if operation fails
  //
  public UserData getUserDataForMACAddr(MACAddr ma, ErrorInfo ei) {
    if (send(new GetUserDataForMACAddr(iSession, "", ma), ei))
      return (UserData)this.ed;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // Departments
  private StringSet ssDepartments;
  // Cost Centers
  private StringSet ssCostCenters;

  //////////////////////////////////////////////////////////////
  // 
  // GetDepartmentsForUser
  //
  // Returns null if operation fails
  //
  public StringSet getDepartmentsForUser(String sUserName, ErrorInfo ei) {
    // ssDepartments is shared with getDepartments; handleSetDepartments fills it for both.
    if (send(new GetDepartmentsForUser(iSession, "", sUserName), ei))
      return ssDepartments;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetCostCentersForUser
  //
  // Returns null if operation fails
  //
  public StringSet getCostCentersForUser(String sUserName, ErrorInfo ei) {
    // ssCostCenters comes from handleSetCostCenters.
    if (send(new GetCostCentersForUser(iSession, "", sUserName), ei))
      return ssCostCenters;
    else
      return null;
  }
  
  //////////////////////////////////////////////////////////////
  // 
  //////////////////////////////////////////////////////////////
  // 
  // Department Frequent Info 
  private FreqDeptInfoSet fdis;
  
  public FreqDeptInfoSet getFreqDeptInfoSet(String sDeptName, ErrorInfo ei) {
    // fdis comes from handleSetFreqDeptInfoSet.
    if (send(new GetFreqDeptInfoSet(iSession, "", sDeptName), ei))
      return fdis;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // Clear DeptCallInfo
  //
  // Returns false if operation fails
  //
  public boolean clearDeptCallInfo(String sDeptName, ErrorInfo ei) {
    return send(new ClearDeptCallInfo(iSession, "", sDeptName), ei);
  }

 //////////////////////////////////////////////////////////////
  // 
  // Clear DeptCallInfo for Site
  //
  // Returns false if operation fails
  //
  public boolean clearDeptCallInfoForSite(String sSiteName, ErrorInfo ei) {
    return send(new ClearDeptCallInfoForSite(iSession, "", sSiteName), ei);
  }

  //////////////////////////////////////////////////////////////
  //
  // User permissions
  private long iUserPermissions;

  // Returns -1 if fails, else value
  public long getUserPermissions(String sUserName, ErrorInfo ei) {
    // Both public forms reach the private method; the flag selects anti-permissions.
    return getUserPermissions(sUserName, false, ei);
  }

  public long getUserAntiPermissions(String sUserName, ErrorInfo ei) {
    return getUserPermissions(sUserName, true, ei);
  }

  /**
   * Returns the bits handleSetUserPermissions stored, or -1 on failure. As a long, -1 has every
   * bit set, so tell failure apart by comparing to -1 or checking ei before using the value as a
   * mask.
   */
  private long getUserPermissions(String sUserName, boolean bAntiPermissions, ErrorInfo ei) {
    if (send(new GetUserPermissions(iSession, "", sUserName, bAntiPermissions), ei))
      return iUserPermissions;
    else
      return -1;
  }

  // ExpandUsers
  private StringSet ssExpandedUsers;

  public StringSet expandUsers(StringSet ssNames, ErrorInfo ei) {
    // ssExpandedUsers comes from handleSetExpandedUsers.
    if (send(new ExpandUsers(iSession, "", ssNames), ei))
      return ssExpandedUsers;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // CreateUserInfo
  //
  // Returns null if operation fails
  //
  public String createUser(UserInfo ui, ErrorInfo ei) {
    EntityData ed;

    // Returns the name carried by the reply's entity data rather than anything read from ui.
    if ((ed = createEntity(new UserData(ui), ei)) != null)
      return ed.getName();
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateUserInfoForUserName
  //
  // Returns false if operation fails
  //
  public boolean updateUserInfoForUserName(String sUserName, UserInfo uiNew, UserInfo uiBase, ErrorInfo ei) {
    // Alias of updateUser.
    return updateUser(sUserName, uiNew, uiBase, ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateUser
  //
  // Returns false if operation fails
  //
  public boolean updateUser(String sUserName, UserInfo uiNew, UserInfo uiBase, ErrorInfo ei) {
    // Both values are wrapped with the same user name, so the request carries the caller's
    // starting values next to the new ones.
    return updateEntity(new UserData(sUserName, uiNew), new UserData(sUserName, uiBase), ei) != null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // RemoveUser
  //
  // Returns false if operation fails
  //
  public boolean removeUser(String sUserName, ErrorInfo ei) {
    // Removal goes through the generic removeEntity, by name only.
    return removeEntity(sUserName, ei);
  }

  //////////////////////////////////////////////////////////////
  // LoginDeviceUser
  //
  // Returns false if operation fails
  //
  public boolean loginDeviceUser(String sUserName, MACAddr ma, ErrorInfo ei) {
    return send(new LoginDeviceUser(iSession, "", sUserName, ma), ei);
  }

  //////////////////////////////////////////////////////////////
  // LogoutDeviceUser
  //
  // Returns false if operation fails
  //
  public boolean logoutDeviceUser(String sUserName, ErrorInfo ei) {
    return send(new LogoutDeviceUser(iSession, "", sUserName), ei);
  }

  //////////////////////////////////////////////////////////////
  // Get all group names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getGroupNameInfo(ErrorInfo ei) {
    return getGroupNameInfo("", ei);
  }

  public NameInfoSet getGroupNameInfo(String sSiteName, ErrorInfo ei) {
    if (refreshNameInfo(ei))
      return nic.getGroupNameInfo(sSiteName);
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // get group status overview
  //
  // Returns null if operation fails
  //
  private int iaStatus[];

  public int[] getGroupStatusOverview(StringSet ssGroupNames, ErrorInfo ei) {
    // bOwned defaults to false.
    return getGroupStatusOverview(ssGroupNames, false, ei);
  }

  public int[] getGroupStatusOverview(StringSet ssGroupNames, boolean bOwned, ErrorInfo ei) {
    // iaStatus comes from handleSetGroupStatusOverview.
    if (send(new GetGroupStatusOverview(iSession, "", ssGroupNames, bOwned), ei))
      return iaStatus;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // get group status
  //
  // Returns null if operation fails
  //
  private BadgeStatusSet bssGroup;

  public BadgeStatusSet getGroupStatus(String sGroupName, ErrorInfo ei) {
    // bOwned defaults to false.
    return getGroupStatus(sGroupName, false, ei);
  }

  public BadgeStatusSet getGroupStatus(String sGroupName, boolean bOwned, ErrorInfo ei) {
    // bssGroup comes from handleSetGroupStatus and is separate from the bss field used by the
    // badge status calls.
    if (send(new GetGroupStatus(iSession, "", sGroupName, bOwned), ei))
      return bssGroup;
    else
      return null;
  }

  /////////////////////////////////////////////////////////////
  //
  // Get badge status for group or department
  public BadgeStatusSet getBadgeStatusSetForGroup(String sGroupName, ErrorInfo ei) {
    // Group badge status with bOwned set to true.
    return getGroupStatus(sGroupName, true, ei);
  }

  public BadgeStatusSet getBadgeStatusSetForGroups(StringSet ssGroupNames, ErrorInfo ei) {
    return new BadgeStatusSet();
  }

  //////////////////////////////////////////////////////////////
  // 
  // Groups with given manager
  //
  // Returns null if operation fails
  //
  private StringSet ssGroupsWithManager;

  public StringSet getGroupsWithManager(String sManager, ErrorInfo ei) {
    // ssGroupsWithManager comes from handleSetGroupsWithManager.
    if (send(new GetGroupsWithManager(iSession, "", sManager), ei))
      return ssGroupsWithManager;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // Device Groups with given manager
  //
  // Returns null if operation fails
  private StringSet ssGroupsWithDeviceManager;

  public StringSet getGroupsWithDeviceManager(String sManager, ErrorInfo ei) {
    // ssGroupsWithDeviceManager comes from handleSetGroupsWithDeviceManager.
    if (send(new GetGroupsWithDeviceManager(iSession, "", sManager), ei))
      return ssGroupsWithDeviceManager;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // Groups with given member
  //
  // Returns null if operation fails
  //
  private StringSet ssGroupsWithMember;

  public StringSet getGroupsWithMember(String sUserName, String sSiteName, boolean bImmediate, ErrorInfo ei) {
    // Both getGroupsWithMember overloads return ssGroupsWithMember, filled by
    // handleSetGroupsWithMember, but they send different requests; this one sends a user name and
    // a site.
    if (send(new GetGroupsWithUser(iSession, "", sUserName, sSiteName, bImmediate), ei))
      return ssGroupsWithMember;
    else
      return null;
  }

  public StringSet getGroupsWithMember(String sMemberName, boolean bImmediate, ErrorInfo ei) {
    // This overload sends GetGroupsWithMember with any member name and no site.
    if (send(new GetGroupsWithMember(iSession, "", sMemberName, bImmediate), ei))
      return ssGroupsWithMember;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // Subgroups
  //
  // Returns null if operation fails
  //
  private StringSet ssSubgroups;

  public StringSet getSubgroups(String sGroupName, boolean bImmediate, ErrorInfo ei) {
    // ssSubgroups comes from handleSetSubgroups.
    if (send(new GetSubgroups(iSession, "", sGroupName, bImmediate), ei))
      return ssSubgroups;
    else
      return null;
  }
  
  public NameInfoSet getSubgroupsNameInfo(String sGroupName, boolean bImmediate, ErrorInfo ei) {
     // This local shadows the field of the same name and holds getSubgroups' result.
     StringSet ssSubgroups;
     NameInfoSet nis;
     int i;
     // A failed subgroup request returns null before the cache is touched.
     if ((ssSubgroups = getSubgroups(sGroupName, bImmediate, ei)) == null) return null;

    // Refreshes so the lookups below see current names.
    if (refreshNameInfo(ei)) {
       nis=new NameInfoSet();
       for (i=0; i<ssSubgroups.size(); i++) {
         // Each subgroup name is looked up in the cache. A name the cache lacks yields null, which
         // is handed to addMultiNonNull.
         nis.addMultiNonNull(getNameInfoForEntity(ssSubgroups.elementAt(i)));
       }
      return nis;
    } else
        return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetDepartments
  //
  // Returns null if operation fails
  //
  public StringSet getDepartments(ErrorInfo ei) {
    // Shares ssDepartments with getDepartmentsForUser.
    if (send(new GetDepartments(iSession, ""), ei))
      return ssDepartments;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetGroupInfo
  //
  // Returns null if operation fails
  //
  public GroupInfo getGroupInfo(String sGroupName, ErrorInfo ei) {
    // The cast to GroupData assumes sGroupName names a group; another entity type would throw
    // ClassCastException.
    if (send(new GetEntityData(iSession, "", sGroupName), ei))
      return ((GroupData)this.ed).gi;
    else
      return null;
  }

  public GroupInfo getGroupInfoWithGenericIdentifier(String sIdentifier, ErrorInfo ei) {
    // Delegates to the private lookup and unwraps gi, keeping null on failure.
    GroupData gd = getGroupWithGenericIdentifier(sIdentifier, ei);
    
    return gd != null ? gd.gi : null;
  }

  ////////////////////////////////////////////////////////////
  //
  // GetEntityNamesWithGenericIdentifier
  //
  // Returns the entity names for the given identifiers, restricted
  // to the given entity subtypes
  //
  private LinkedHashMap<String, String> lhmNamesIdentifierMap;
  
  public LinkedHashMap<String, String> getEntityNamesWithGenericIdentifier(StringSet ssIdentifiers, int [] iSubTypes, ErrorInfo ei) {
    // The reply is a LinkedHashMap, so iteration follows the order in which entries were inserted
    // by the handler.
    if (send(new GetEntityNamesWithGenericIdentifier(iSession, "", ssIdentifiers, iSubTypes), ei))
        return lhmNamesIdentifierMap;
     else
        return null;
  }
  
  public String getGroupNameWithGenericIdentifier(String sIdentifier, ErrorInfo ei) {
    NameInfo ni;
    GroupData gd;

    // Cache first without a refresh, then the server; same order as
    // getUserNameWithGenericIdentifier, but it falls back to the group request.
    if ((ni = getNameInfoForEntity(sIdentifier)) != null)
      return ni.getName();     
    else if ((gd = getGroupWithGenericIdentifier(sIdentifier, ei)) != null)
      return gd.getName();   
    else
      return null;
  }

  private GroupData getGroupWithGenericIdentifier(String sIdentifier, ErrorInfo ei) {
    // Reads ed, which handleSetEntityData fills, and casts it to GroupData.
    if (send(new GetGroupWithGenericIdentifier(iSession, "", sIdentifier), ei))
      return (GroupData)this.ed;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetMembers
  //
  // Returns null if operation fails
  //
  private StringSet ssMembers;

  public StringSet getMembers(String sGroupName, boolean bImmediate, ErrorInfo ei) {
    // ssMembers comes from handleSetMembers; bImmediate is passed through.
    if (send(new GetMembers(iSession, "", sGroupName, bImmediate), ei))
      return ssMembers;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // ChatRoomUsers
  //
  // Returns null if operation fails
  //
  private StringSet ssChatRoomUsers;

  public StringSet getChatRoomUsers(String sChatGroup, ErrorInfo ei) {
    // ssChatRoomUsers comes from handleSetChatRoomUsers.
    if (send(new GetChatRoomUsers(iSession, "", sChatGroup), ei))
      return ssChatRoomUsers;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  //
  // Permissions
  private long iPermissions;

  // Returns -1 if fails, else value
  public long getPermissions(StringSet ssGroups, ErrorInfo ei) {
    // bAntiPermissions is false here and true in getAntiPermissions.
    return getPermissions(ssGroups, false, ei);
  }

  public long getAntiPermissions(StringSet ssGroups, ErrorInfo ei) {
    return getPermissions(ssGroups, true, ei);
  }

  // getPermissions
  //
  // Returns -1 if operation fails
  //
  private long getPermissions(StringSet ssGroups, boolean bAntiPermissions, ErrorInfo ei) {
    // iPermissions comes from handleSetPermissions. As with getUserPermissions, a -1 failure looks
    // like a mask with all bits set unless ei or the sentinel is checked.
    if (send(new GetPermissions(iSession, "", ssGroups, bAntiPermissions), ei))
      return iPermissions;
    else
      return -1;
  }

  //////////////////////////////////////////////////////////////
  // 
  // CreateGroup
  //
  // Returns null if operation fails
  //
  public String createGroup(GroupInfo gi, ErrorInfo ei) {
    EntityData ed;

    if ((ed = createEntity(new GroupData(gi), ei)) != null)
      return ed.getName();
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateGroupInfo
  //
  // Returns false if operation fails
  //
  public boolean updateGroupInfo(String sGroupName, GroupInfo giNew, GroupInfo giBase, ErrorInfo ei) {
    return updateGroup(sGroupName, giNew, giBase, ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateGroup
  //
  // Returns false if operation fails
  //
  public boolean updateGroup(String sGroupName, GroupInfo giNew, GroupInfo giBase, ErrorInfo ei) {
    return updateEntity(new GroupData(sGroupName, giNew), new GroupData(sGroupName, giBase), ei) != null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // RemoveGroup
  //
  // Returns false if operation fails
  //
  public boolean removeGroup(String sGroupName, ErrorInfo ei) {
    return removeEntity(sGroupName, ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // SetGroups
  //
  // Returns false if operation fails
  //
  public boolean setGroups(String sUserName, StringSet ssGroupsNew, StringSet ssGroupsBase, ErrorInfo ei) {
    // Sends both the new and the base group set for the user.
    return send(new SetGroups(iSession, "", sUserName, ssGroupsNew, ssGroupsBase), ei);
  }
  public boolean setGroups(String sUserName, StringSet ssGroups, ErrorInfo ei) {
    // Passes the same set as new and base.
    return setGroups(sUserName, ssGroups, ssGroups, ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // AddMember
  //
  // Returns false if operation fails
  //
  public boolean addMember(String sGroupName, String sMemberName, ErrorInfo ei) {
    return send(new AddMember(iSession, "", sGroupName, sMemberName), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // RemoveMember
  //
  // Returns false if operation fails
  //
  public boolean removeMember(String sGroupName, String sMemberName, ErrorInfo ei) {
    return send(new RemoveMember(iSession, "", sGroupName, sMemberName), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateMembers
  //
  // Returns false if operation fails
  //
  public boolean updateMembers(String sGroupName, StringSet ssMemberNames, ErrorInfo ei) {
    return send(new UpdateMembers(iSession, "", sGroupName, ssMemberNames), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateDepartments
  //
  // Returns false if operation fails
  //
  public boolean updateDepartments(StringSet ssGroupNames, ErrorInfo ei) {
    return send(new UpdateDepartments(iSession, "", ssGroupNames), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateChatRoomUsers
  //
  // Returns false if operation fails
  //
  public boolean updateChatRoomUsers(String sChatGroup, StringSet ssUsers, ErrorInfo ei) {
    return send(new UpdateChatRoomUsers(iSession, "", sChatGroup, ssUsers), ei);
  }

  //////////////////////////////////////////////////////////////
  // Get all location names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getLocationNameInfo(ErrorInfo ei) {
    return getLocationNameInfo("", ei);
  }

  public NameInfoSet getLocationNameInfo(String sSiteName, ErrorInfo ei) {
    if (refreshNameInfo(ei))
      return nic.getLocationNameInfo(sSiteName);
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetLocationInfo
  //
  // Returns null if operation fails
  //
  public LocationInfo getLocationInfo(String sLocationName, ErrorInfo ei) {
    // Cast to LocationData, with the same entity-type assumption as the user and group getters.
    if (send(new GetEntityData(iSession, "", sLocationName), ei))
      return ((LocationData)this.ed).li;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // CreateLocation
  //
  // Returns null if operation fails
  //
  public String createLocation(LocationInfo li, ErrorInfo ei) {
    EntityData ed;

    if ((ed = createEntity(new LocationData(li), ei)) != null)
      return ed.getName();
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateLocationInfo
  //
  // Returns false if operation fails
  //
  public boolean updateLocationInfo(String sLocationName, LocationInfo liNew, ErrorInfo ei) {
    return updateLocation(sLocationName, liNew, ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateLocation
  //
  // Returns false if operation fails
  //
  public boolean updateLocation(String sLocationName, LocationInfo liNew, ErrorInfo ei) {
    // One LocationData serves as both new and base, so unlike updateUser there is no separate base
    // value.
    LocationData ld = new LocationData(sLocationName, liNew);

    return updateEntity(ld, ld, ei) != null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // RemoveLocation
  //
  // Returns false if operation fails
  //
  public boolean removeLocation(String sLocationName, ErrorInfo ei) {
    return removeEntity(sLocationName, ei);
  }

  //////////////////////////////////////////////////////////////
  // Get all device names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getDeviceNameInfo(ErrorInfo ei) {
    return getDeviceNameInfo("", ei);
  }

  public NameInfoSet getDeviceNameInfo(String sSiteName, ErrorInfo ei) {
    if (refreshNameInfo(ei))
      return nic.getDeviceNameInfo(sSiteName);
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetDeviceInfo
  //
  // Returns null if operation fails
  //
  public DeviceInfo getDeviceInfo(String sDeviceName, ErrorInfo ei) {
    // Cast to DeviceData, with the same entity-type assumption as above.
    if (send(new GetEntityData(iSession, "", sDeviceName), ei))
      return ((DeviceData)this.ed).di;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetDevicesWithSerialNo
  //
  // Returns null if operation fails
  //
  private StringSet ssDevices;

  public StringSet getDevicesWithSerialNo(String sSerialNo, ErrorInfo ei) {
    // ssDevices is shared with getDevicesWithLabel and filled by handleSetDeviceNames.
    if (send(new GetDevicesWithSerialNo(iSession, "", sSerialNo), ei))
      return ssDevices;
    else
      return null;
  }

  public StringSet getDevicesWithLabel(String sLabel, ErrorInfo ei) {
    // Uses the same reply field as getDevicesWithSerialNo.
    if (send(new GetDevicesWithLabel(iSession, "", sLabel), ei))
      return ssDevices;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetDevicesWithOwner
  //
  // Returns null if operation fails
  //
  public StringSet getDevicesWithOwner(String sOwnerGroup, String sSiteName, ErrorInfo ei) {
    // This local shadows the ssDevices field, so the serial-number and label results stay
    // untouched.
    StringSet ssDevices;
    NameInfoSet nis;

    // Filtering happens here on cached data; no device request is sent beyond the refresh.
    if (!refreshNameInfo(ei))
      return null;
    
    ssDevices = new StringSet();
    nis = nic.getDeviceNameInfo(sSiteName);
    for (int i = 0; i < nis.size(); i++) {
      // Exact, case-sensitive match of each device's owner against sOwnerGroup. When nothing
      // matches, the result is an empty set, not null.
      if (nis.elementAt(i).getOwner().equals(sOwnerGroup))
        ssDevices.addMulti(nis.elementAt(i).getName());
    }
    return ssDevices;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetDeviceNameInfoWithOwner
  //
  // Returns null if operation fails
  //
  public NameInfoSet getDeviceNameInfoWithOwner(String sOwnerGroup, String sSiteName, ErrorInfo ei) {
    NameInfoSet nis;
    NameInfoSet nisOwner;

    // Same filter as getDevicesWithOwner, but it keeps the NameInfo objects instead of the names.
    if (!refreshNameInfo(ei))
      return null;
    
    nis = nic.getDeviceNameInfo(sSiteName);
    nisOwner = new NameInfoSet();
    for (int i = 0; i < nis.size(); i++) {
      if (nis.elementAt(i).getOwner().equals(sOwnerGroup))
        nisOwner.addMulti(nis.elementAt(i));
    }
    return nisOwner;
  }

  //////////////////////////////////////////////////////////////
  // 
  // CreateDevice
  //
  // Returns null if operation fails
  //
  public String createDevice(DeviceInfo di, ErrorInfo ei) {
    EntityData ed;

    if ((ed = createEntity(new DeviceData(di), ei)) != null)
      return ed.getName();
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateDevice
  //
  // Returns false if operation fails
  //
  public boolean updateDevice(String sDeviceName, DeviceInfo diNew, ErrorInfo ei) {
    // One DeviceData is passed as both new and base, as in updateLocation.
    DeviceData dd = new DeviceData(sDeviceName, diNew);

    return updateEntity(dd, dd, ei)!= null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // RemoveDevice
  //
  // Returns false if operation fails
  //
  public boolean removeDevice(String sDeviceName, ErrorInfo ei) {
    return removeEntity(sDeviceName, ei);
  }

  public boolean addDeviceStatusChoice(String sStatus, String sDescription, ErrorInfo ei) {
    return send(new AddDeviceStatusChoice(iSession, "", sStatus, sDescription), ei);
  }

  public boolean removeDeviceStatusChoice(String sStatus, String sReplace, ErrorInfo ei) {
    return send(new RemoveDeviceStatusChoice(iSession, "", sStatus, sReplace), ei);
  }

  public boolean renameDeviceStatusChoice(String sStatusOld, String sStatusNew, ErrorInfo ei) {
    return send(new RenameDeviceStatusChoice(iSession, "", sStatusOld, sStatusNew, "ALEX-PLEASE-TALK-TO-SAM"), ei);
  }
  public boolean renameDeviceStatusChoice(String sStatusOld, String sStatusNew, String sDescriptionNew, ErrorInfo ei) {
    return send(new RenameDeviceStatusChoice(iSession, "", sStatusOld, sStatusNew, sDescriptionNew), ei);
  }

  //////////////////////////////////////////////////////////////
  // Get all site names
  //
  // Returns null if operation fails
  //
  public NameInfoSet getSiteNameInfo(ErrorInfo ei) {
    // Site names take no site filter, unlike the other cache getters.
    if (refreshNameInfo(ei))
      return nic.getSiteNameInfo();
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetSiteInfo
  //
  // Returns null if operation fails
  //
  public SiteInfo getSiteInfo(String sSiteName, ErrorInfo ei) {
    // Cast to SiteData; its si field is the site's SiteInfo, not this class's SystemInfo field of
    // the same name.
    if (send(new GetEntityData(iSession, "", sSiteName), ei))
      return ((SiteData)this.ed).si;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // CreateSite
  //
  // Returns null if operation fails
  //
  public String createSite(SiteInfo si, ErrorInfo ei) {
    EntityData ed;

    if ((ed = createEntity(new SiteData(si), ei)) != null)
      return ed.getName();
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateSiteInfo
  //
  // Returns false if operation fails
  //
  public boolean updateSiteInfo(String sSiteName, SiteInfo siNew, SiteInfo siBase, ErrorInfo ei) {
    return updateSite(sSiteName, siNew, siBase, ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UpdateSite
  //
  // Returns false if operation fails
  //
  public boolean updateSite(String sSiteName, SiteInfo siNew, SiteInfo siBase, ErrorInfo ei) {
    return updateEntity(new SiteData(sSiteName, siNew), new SiteData(sSiteName, siBase), ei) != null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // RemoveSite
  //
  // Returns false if operation fails
  //
  public boolean removeSite(String sSiteName, ErrorInfo ei) {
    return removeEntity(sSiteName, ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // ChangeSite
  //
  // Returns false if operation fails
  //
  public boolean changeSite(String sSiteOld, String sSiteNew, ErrorInfo ei) {
    return send(new ChangeSite(iSession, "", sSiteOld, sSiteNew), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // ChangeSiteSelected
  //
  // Returns false if operation fails
  //
  public boolean changeSiteSelected(StringSet ssNames, String sSite, ErrorInfo ei) {
    return send(new ChangeSiteSelected(iSession, "", ssNames, sSite), ei);
  }


  //////////////////////////////////////////////////////////////
  // 
  // LoadData
  //
  // Returns false if operation fails
  //
  public boolean loadData(int iLoadType, int iLoadOp, String sFileName, boolean bValidate, ErrorInfo ei) {
    return send(new LoadData(iSession, "", iLoadType, iLoadOp, sFileName, bValidate), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UnloadData
  //
  // Returns false if operation fails
  //
  public boolean unloadData(int iLoadType, String sFileName, String sSite, ErrorInfo ei) {
    return send(new UnloadData(iSession, "", iLoadType, sFileName, sSite), ei);
  }

  //////////////////////////////////////////////////////////////
  // Any entity that can be instantiated
  private EntityData ed;

  // GetEntityData
  //
  // Returns null if operation fails
  //
  public EntityData getEntityData(String sName, ErrorInfo ei) {
    // ed is the one field every entity reply lands in, through handleSetEntityData. Login, lookup,
    // create and update calls all read it, so each result is only valid until the next such call.
    if (send(new GetEntityData(iSession, "", sName), ei))
      return this.ed;
    else
      return null;
  } 

  // CreateEntity
  //
  // Returns null if operation fails
  //
  public EntityData createEntity(EntityData ed, ErrorInfo ei) {
    // The parameter ed shadows the field, so this returns this.ed as stored from the reply, not
    // the object passed in.
    if (send(new CreateEntity(iSession, "", ed), ei))
      return this.ed;
    else
      return null;
  } 

  // UpdateEntity
  //
  // Returns null if operation fails
  //
  public EntityData updateEntity(EntityData edNew, EntityData edBase, ErrorInfo ei) {
    // Returns the entity the reply stored; the update wrappers above treat any non-null result as
    // success.
    if (send(new UpdateEntity(iSession, "", edNew, edBase), ei))
      return this.ed;
    else
      return null;
  }  

  // RemoveEntity
  //
  // Returns false if operation fails
  //
  public boolean removeEntity(String sName, ErrorInfo ei) {
    return send(new RemoveEntity(iSession, "", sName), ei);
  }  

  // CreateEntity
  //
  // Returns null if operation fails
  //
  public EntityData createEntity(int iEntityType, KVSet kvs, ErrorInfo ei) {
    // Creates from key-value pairs and an entity type number, returning the stored reply entity
    // like the other create form.
    if (send(new CreateEntityFromKVSet(iSession, "", iEntityType, kvs), ei))
      return this.ed;
    else
      return null;
  }
  
  // UpdateEntity
  //
  // Returns null if operation fails
  //
  public EntityData updateEntity(String sName, KVSet kvs, ErrorInfo ei) {
    if (send(new UpdateEntityFromKVSet(iSession, "", sName, kvs), ei))
      return this.ed;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetNameInfoForEntity
  //
  // Returns null if operation fails
  //
  public NameInfo getNameInfoForEntity(String sName) {
    // Reads the cache without refreshing it; nic is null until getAllNameInfo first succeeds.
    return nic.find(sName);
  }

  //////////////////////////////////////////////////////////////
  // 
  // ReadApplicationData
  //
  // Returns null if operation fails
  //
  private VSet vs;

  public VSet readApplicationData(String sAppName, String sFileName, String sPropertyPath, ErrorInfo ei) {
    // vs comes from handleSetVSet.
    if (send(new ReadApplicationData(iSession, "", sAppName, sFileName, sPropertyPath), ei))
      return vs;
    else
      return null;
  }
  
  //////////////////////////////////////////////////////////////
  // 
  // WriteApplicationData
  //
  // Returns false if operation fails
  //
  public boolean writeApplicationData(String sAppName, String sFileName, String sPropertyPath, VSet vs, ErrorInfo ei) {
    return send(new WriteApplicationData(iSession, "", sAppName, sFileName, sPropertyPath, vs), ei);
  }
  
  //////////////////////////////////////////////////////////////
  // 
  // SetupVMInfo
  //
  // Returns false if operation fails
  //
  public boolean setupVMInfo(VMCallInfo vci, ErrorInfo ei) {
    return send(new SetupVMInfo(iSession, "", vci), ei);
  }

  //////////////////////////////////////////////////////////////
  // ContactCallInfo
  //
  // Returns false if operation fails
  //
  public boolean setupContactCall(ContactCallInfo cci, ErrorInfo ei) {
    return send(new SetupContactCall(iSession, "", cci), ei);
  }

  //////////////////////////////////////////////////////////////
  // ThirdPartyCallInfo
  //
  // Returns false if operation fails
  //
  public boolean setupThirdPartyCall(ThirdPartyCallInfo ci, ErrorInfo ei) {
    return send(new SetupThirdPartyCall(iSession, "", ci), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // ConnectADConfig
  //
  // Returns false if operation fails
  //
  public boolean connectADConfig(ADInfo.Config adConfig, ErrorInfo ei) {
    return send(new ConnectADConfig(iSession, "", adConfig), ei);
  }
  
  //////////////////////////////////////////////////////////////
  // 
  // DisconnectADConfig
  //
  // Returns false if operation fails
  //
  public boolean disconnectADConfig(ADInfo.Config adConfig, ErrorInfo ei) {
    return send(new DisconnectADConfig(iSession, "", adConfig), ei);
  }
  
  //////////////////////////////////////////////////////////////
  // 
  // checkADUserCredentials
  //
  // Returns null if operation fails
  //
  public String checkADUserCredentials(String sUsername, String sPassword, String sADConfigName, ErrorInfo ei) {
    // Both public forms share the private method; only bCheckAdmin differs.
    return checkADUserCredentials(sUsername, sPassword, sADConfigName, false, ei);
  }
  public String checkADAdminCredentials(String sUsername, String sPassword, String sADConfigName, ErrorInfo ei) {
    return checkADUserCredentials(sUsername, sPassword, sADConfigName, true, ei);
  }
  private String checkADUserCredentials(String sUsername, String sPassword, String sADConfigName, boolean bCheckAdmin, ErrorInfo ei) {
    // The password goes out through encryptADPassword, with iTimestamp also sent on its own.
    // sADAuthenticatedUserID is filled by handleSetADAuthenticatedUserID.
    if (send(new CheckADUserCredentials(iSession, "", sUsername, encryptADPassword(sPassword), sADConfigName, iTimestamp, bCheckAdmin), ei)) {
      return sADAuthenticatedUserID;
    } else {
      return null;
    }
  }

  //////////////////////////////////////////////////////////////
  //
  // NameInfoCache methods
  //
  // The ConsoleStream maintains a cache of NameInfos for all
  // users ot administration; as an optimization we do this
  // lazily, refreshing NameInfos only when actually needed.
  // In particular if the incoming NameInfoDeltas are up to date
  // we apply them to the existing NameInfoCache, if not, we
  // get a brand new cache
  //
  //////////////////////////////////////////////////////////////
  private NameInfoDeltaSet nids;

  /**
   * Returns true when the cache is current after the call. The send updates cDeltas and nids
   * through handleUpdateNameInfo; the method then either patches the cache or rebuilds it.
   */
  public boolean refreshNameInfo(ErrorInfo ei) {
        int cOldDeltas;

    synchronized(oSyncMutex) {      
      // Kept so the reply's position can be compared with where the cache stood.
      cOldDeltas = cDeltas;

      // A failed request returns false without touching the cache or nism.
      if (!send(new GetNameInfo(iSession, "", cDeltas), ei))
        return false;
      // if we are already at the latest delta notifying listeners
      // apply the deltas and return
      if (cDeltas - cOldDeltas == nids.size()) {
        // The deltas cover the gap only when the position advanced by exactly their count. From 10
        // to 13 with 3 deltas, they are applied in place; from 10 to 13 with 1 delta, or any other
        // mismatch, the cache is reloaded.
        nids.apply(nic);
        // false is passed for a batch that was applied to the cache.
        nism.addDeltas(nids, cDeltas, false);
        return true;
      } else {
        // The sync manager still receives the batch, flagged true, before the reload starts.
        nism.addDeltas(nids, cDeltas, true);
        // The reload runs while oSyncMutex is still held, so concurrent refreshers wait for it;
        // its result becomes this method's result.
        return getAllNameInfo(ei);
      }
    }
  }

  /**
   * Bytes requested per GetFileChunk call in downloadFile.
   */
  private static final int nBytesPerChunk = 4000;

  /**
   * Names requested per GetNameInfoSubset page; a shorter page ends the loop in getEntityNameInfo.
   */
  private static final int cNameInfoChunk = 2000;

  private boolean getAllNameInfo(ErrorInfo ei) {
    // Built aside and installed only after every subtype loads, so a failure partway through
    // leaves the previous cache in place.
    NameInfoCache nic = new NameInfoCache(bEnableIndexer);

    // Seven subtypes, numbered 0 to 6, are fetched in order; the first failure aborts the reload.
    for (int iSubtype = 0; iSubtype < 7; iSubtype++) {
      if (!getEntityNameInfo(iSubtype, nic, ei))
        return false;
    }
    
    // The field is assigned only here; the local nic above shadows it until this line.
    this.nic = nic;


    return true;
  }

  private boolean getEntityNameInfo(int iEntitySubtype, NameInfoCache nic, ErrorInfo ei) {
    // An empty sort key requests the first page.
    String sSortKey = "";
    // fetch the names in chunks, continuing after the last sort key received
    while (send(new GetNameInfoSubset(iSession, "", iEntitySubtype, sSortKey, cNameInfoChunk), 
                                      ei)) {
        // nisEntity is the page handleSetNameInfo stored during the send; the whole page is added
        // before its size is checked.
        nic.add(nisEntity);

        // A short page is the last one; otherwise the last element's sort key starts the next
        // request. With 4500 names the pages hold 2000, 2000 and 500, for three requests; with
        // exactly 4000, a third request returns an empty page, which also ends the loop.
        if (nisEntity.size() < cNameInfoChunk)
          return true;
        else
          sSortKey = nisEntity.elementAt(nisEntity.size() - 1).getSortKey();
    }
    
    // Reached only when a send fails, which makes the whole reload fail.
    return false;
  }

  //////////////////////////////////////////////////////////////
  // 
  // File download
  //
  // Returns false if operation fails
  //
  private boolean downloadFiles(FileInfoSet fis, String sDir, ErrorInfo ei) {
    // Files are fetched in order and the first failure stops the loop; files already written stay
    // in sDir.
    for (int i = 0; i < fis.size(); i++) {
      FileInfo fi = fis.elementAt(i);
      // Only the last path component of the remote name is kept, so the file lands directly in
      // sDir. Two remote files with the same root name would map to the same target.
      String sRootName = new File(fi.getFileName()).getName();
      String sTargetName = new File(sDir, sRootName).getPath();

      if (!downloadFile(fi, sTargetName, ei))
        return false;
    }
    return true;
  }

  private boolean downloadFile(FileInfo fi, String sTargetFileName, ErrorInfo ei) {
    // Declared outside the try so the IOException handler can close it.
    FileOutputStream fos = null;

    try {
      File f = new File(sTargetFileName);
      // Opening the stream creates the target file or truncates an existing one.
      fos = new FileOutputStream(f);
      // Byte offset of the next chunk, advanced by each chunk's length.
      long iPos = 0;

      while (true) {
        // nFileChunk and byFileChunk are filled by handleSetFileChunk during the send.
        if (!send(new GetFileChunk(iSession, "", fi.getFileName(), iPos, nBytesPerChunk), ei)) {
          // A failed chunk request closes and deletes the partial file.
          fos.close();
          f.delete();
          // Returns true only when ei holds result code 32, the same code the IOException branch
          // stores; any other failure code returns false.
          return ei.getResultCode() == 32;
        }
        // a chunk length of -1 marks the end of the file
        if (nFileChunk == -1) {
          // The stream is closed first; then the local file takes the remote file's last-modified
          // time.
          fos.close();
          f.setLastModified(fi.getLastMod());
          return true;
        }
        // Writes exactly nFileChunk bytes from the start of the buffer. Chunks of 4000, 4000 and
        // 1000 bytes followed by -1 move iPos through 0, 4000, 8000 and 9000 and take four
        // requests.
        fos.write(byFileChunk, 0, nFileChunk);
        iPos += nFileChunk;
      }
    } catch (IOException e) {
      try {
        if (fos != null)
          fos.close();
      } catch (IOException e1) {
      }
      // Unlike the send-failure path, this one does not delete the partial file; ei gets code 32
      // with the exception message.
      ei.init(32, e.getMessage());
      return false;
    }
  }

  /**
   * The defaults do nothing, so a subclass overrides only the notifications it needs; the
   * handleNotify forwards reach it once setListener has installed it.
   */
  public static class IPListener {
    // User at the given IP address has logged in
    public void notifyConnectedAndLoggedIn(int iListener, String sIPaddr, String sUserName) {
    }

    // User at the given IP address has logged out
    public void notifyConnectedAndLoggedOut(int iListener, String sIPAddr, String sUserName) {
    }

    // Client at the given IP address has disconnected
    public void notifyDisconnected(int iListener, String sIPAddr) {
    }
  }

  private IPListener ipl;

  private String sUserWithIPAddr;

  public String getUserWithIPAddr(String sIPAddr, ErrorInfo ei) {
    // sUserWithIPAddr comes from handleSetUserWithIPAddr.
    if (send(new GetUserWithIPAddr(iSession, "", sIPAddr), ei))
      return sUserWithIPAddr;
    else
      return null;
  }

  /**
   * Replaces any previous IP listener; null makes the connected and disconnected forwards do
   * nothing.
   */
  public void setListener(IPListener ipl) {
    this.ipl = ipl;
  }

  private int iListener;

  /**
   * iListener is the number handleSetListener stored; registerMessageListener,
   * registerMessageListenerForSite and the notification registrations read the same field.
   */
  public int registerIPListener(String sIPAddr, ErrorInfo ei) {
    if (send(new RegisterIPListener(iSession, "", sIPAddr), ei))
      return iListener;
    else
      return -1;
  }

  /**
   * iListener here is the parameter, the number an earlier register call returned.
   */
  public boolean unregisterIPListener(int iListener, String sIPAddr, ErrorInfo ei) {
    return send(new UnregisterIPListener(iSession, "", iListener, sIPAddr), ei);
  }

  private TextMessageSet tms;

  //////////////////////////////////////////////////////////////
  // 
  // GetTextMessages
  //
  // Returns null if operation fails
  //
  public TextMessageSet getTextMessages(String sUserName, ErrorInfo ei) {
    // tms comes from handleSetTextMessages.
    if (send(new GetTextMessages(iSession, "", sUserName), ei))
      return tms;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // SendTextMessage
  //
  // Returns false if operation fails
  //
  public boolean sendTextMessage(String sUserName, StringSet ssTo, String sHeader, String sText, boolean bUrgent, ErrorInfo ei) {
    return send(new SendTextMessage(iSession, "", sUserName, ssTo, sHeader, sText, bUrgent), ei);
  }

 /**
  * Maps a page result to ei. A sent, or sent-and-delivered, result clears the code and returns
  * true. Result 3 sets code 44 with the timed-out message, and every other value sets code 44 with
  * the failure message.
  */
 private boolean getVMPPageResponse(int iResult, ErrorInfo ei) {
    if (VMPPageMan.isPageSent(iResult) || VMPPageMan.isPageSentAndDelivered(iResult)) {
      ei.iResultCode = 0;
      return true;
    } else if (iResult == 3) {
      ei.iResultCode = 44;
      ei.sMessage = "T.Operation Timed out";
      return false;
    } else {
      ei.iResultCode = 44;
      ei.sMessage = "T.Operation Failed";
      return false;
    }
  }

  //////////////////////////////////////////////////////////////
  // isVMPGatewayEnabled
  //
  // Returns false if operation fails
  //
  public boolean isVMPGatewayEnabled(ErrorInfo ei) {
    // The answer is the send result itself; no reply field is read.
    return send(new VMPGatewayEnabled(iSession, ""), ei);

  }

  // //////////////////////////////////////////////////////////////
  // 
  // DeleteTextMessage
  //
  // Returns false if operation fails
  //
  public boolean deleteTextMessage(String sUserName, int iSeqNo, ErrorInfo ei) {
    // The status methods each send ChangeTextMessageStatus with a status number and a flag; delete
    // uses 4 with true.
    return send(new ChangeTextMessageStatus(iSession, "", sUserName, iSeqNo, 4, true), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // DeliverTextMessage
  //
  // Returns false if operation fails
  //
  public boolean deliverTextMessage(String sUserName, int iSeqNo, ErrorInfo ei) {
    return send(new ChangeTextMessageStatus(iSession, "", sUserName, iSeqNo, 17, true), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // ReadTextMessage
  //
  // Returns false if operation fails
  //
  public boolean readTextMessage(String sUserName, int iSeqNo, ErrorInfo ei) {
    return send(new ChangeTextMessageStatus(iSession, "", sUserName, iSeqNo, 2, true), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // ArchiveTextMessage
  //
  // Returns false if operation fails
  //
  public boolean archiveTextMessage(String sUserName, int iSeqNo, ErrorInfo ei) {
    // Archive and unarchive share status 8 and differ only in the flag: true here, false in
    // unarchiveTextMessage.
    return send(new ChangeTextMessageStatus(iSession, "", sUserName, iSeqNo, 8, true), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // UnarchiveTextMessage
  //
  // Returns false if operation fails
  //
  public boolean unarchiveTextMessage(String sUserName, int iSeqNo, ErrorInfo ei) {
    return send(new ChangeTextMessageStatus(iSession, "", sUserName, iSeqNo, 8, false), ei);
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetTextMessageResponses
  //
  // Returns null if operation fails
  //
  private StringSet ssResponses;

  public StringSet getTextMessageResponses(String sUserName, int iSeqNo, ErrorInfo ei) {
    // ssResponses comes from handleSetTextMessageResponses.
    if (send(new GetTextMessageResponses(iSession, "", sUserName, iSeqNo), ei))
      return ssResponses;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // GetSpeechPacksForDialect
  //
  // Returns null if operation fails
  //
  private StringSet ssPacks;

  public StringSet getSpeechPacksForDialect(String sDialect, ErrorInfo ei) {
    // ssPacks comes from handleSetSpeechPacks.
    if (send(new GetSpeechPacks(iSession, "", sDialect), ei))
      return ssPacks;
    else
      return null;
  }

  //////////////////////////////////////////////////////////////
  // 
  // SendTextMessageResponse
  //
  // Returns false if operation fails
  //
  public boolean sendTextMessageResponse(String sUserName, int iSeqNo, String sResponse, ErrorInfo ei) {
    return send(new SendTextMessageResponse(iSession, "", sUserName, iSeqNo, sResponse), ei);
  }

  /**
   * Receives message notifications whose client ID is empty; notifications with a client ID go to
   * hmMessageListenerForSite instead.
   */
  private MessageListener ml;

  /**
   * The defaults do nothing; override only the notifications needed.
   */
  public static class MessageListener {
    // sUserName logged in if bLogin is true, else logged out
    public void notifyLogin(int iListener, String sUserName, boolean bLogin) {
    }

    // Incoming text message m for sUserName
    public void notifyIncomingTextMessage(int iListener, String sUserName, TextMessage m) {
    }

    // Message iSeqNo of sUserName was deleted
    public void notifyDeleteTextMessage(int iListener, String sUserName, int iSeqNo) {
    }

    // Status of message iSeqNo of sUserName changed
    public void notifyChangeTextMessageStatus(int iListener, String sUserName, int iSeqNo, 
                                              int iStatus) {
    }

    // New count of new text and voice messages
    public void notifyChangeCountNewMessages(int iListener, String sUserName, int cNewTMessages, 
                                             int cNewVMessages) {
    }
  }

  /**
   * Replaces the listener used for notifications that carry an empty client ID.
   */
  public void setMessageListener(MessageListener ml) {
    this.ml = ml;
  }

  /**
   * Per-client message listeners. A client ID maps to at most one listener, and a second add for
   * the same ID replaces the first.
   */
  private ConcurrentHashMap<String, MessageListener> hmMessageListenerForSite;

  public void addMessageListenerForSite(String sClientID, MessageListener ml) {
 
    hmMessageListenerForSite.put(sClientID, ml);
  }

  public void removeMessageListenerForSite(String sClientID) {
    hmMessageListenerForSite.remove(sClientID);
  }
  /**
   * Unlike the other listener classes, the default notifyEvent throws IllegalAccessError, so a
   * listener that does not override it fails on its first event.
   */
  public static class NotificationEventListener {
    // Notify event
    public void notifyEvent(int iListener, NotificationEvent ue) {
      throw new IllegalAccessError("Please override notifyEvent()");
    }
  }

  // UserEventListener
  public void addUserEventListener(String sClientID, NotificationEventListener uel) {

    // Looks up this client's per-type map or starts a new one, then stores it back. The user
    // listener replaces any earlier user listener for the client and keeps its other types.
    ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener> chm = hmEventListeners.get(sClientID);
    if (chm == null) {
      chm = new ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener>();
    }
    chm.put(NotificationEvent.EventType.etUserEventType, uel);
    hmEventListeners.put(sClientID, chm);
  }

  public void removeUserEventListener(String sClientID) {
    // Removes the client's entire entry, so its system and membership listeners go too; the remove
    // methods for the other two types behave the same way.
    hmEventListeners.remove(sClientID);
  }

  // SystemEventListener
  public void addSystemEventListener(String sClientID, NotificationEventListener uel) {
    // Same get-or-create pattern as addUserEventListener, for system events.
    ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener> chm = hmEventListeners.get(sClientID);
    if (chm == null) {
      chm = new ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener>();
    }
    chm.put(NotificationEvent.EventType.etSystemEventType, uel);
    hmEventListeners.put(sClientID, chm);
  }

  public void removeSystemEventListener(String sClientID) {
    hmEventListeners.remove(sClientID);
  }

  // MembershipEventListener
  public void addMembershipEventListener(String sClientID, NotificationEventListener uel) { 
    // Same get-or-create pattern, for membership events.
    ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener> chm = hmEventListeners.get(sClientID);
    if (chm == null) {
      chm = new ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener>();
    }
    chm.put(NotificationEvent.EventType.etMembershipEventType, uel);
    hmEventListeners.put(sClientID, chm);
  }

  public void removeMembershipEventListener(String sClientID) {
    hmEventListeners.remove(sClientID);
  }
  
  /**
   * Maps client ID to event type to listener; handleNotifyEvents walks both levels.
   */
  private ConcurrentHashMap<String, ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener>> hmEventListeners;

  /**
   * Registers a listener for user events at the given sites
   * @param sClientID - clientid/userID
   * @param sSites - The sites of interest to this client
   * @param bStartImmediately - Start immediately 
   * @param ei - status
   * @return int - representing registered listener
   */
  public int registerUserEventListener(String sClientID, StringSet sSites, boolean bStartImmediately, ErrorInfo ei) {

    // handleNotifyEvents delivers only to a listener added locally under the event's client ID, so
    // registering here does not by itself install a local listener.
    return registerNotificationEventListener(sClientID, sSites, bStartImmediately, ei, NotificationEvent.EventType.etUserEventType);
  }

  public int registerSystemEventListener(String sClientID, StringSet sSites, boolean bStartImmediately, ErrorInfo ei) {

    return registerNotificationEventListener(sClientID, sSites, bStartImmediately, ei, NotificationEvent.EventType.etSystemEventType);
  }

  public int registerMembershipEventListener(String sClientID, StringSet sSites, boolean bStartImmediately, boolean bIndirectEvents, ErrorInfo ei) {


    // Only membership registration passes bIndirectEvents, through the six-argument private
    // overload.
    return registerNotificationEventListener(sClientID, sSites, bStartImmediately, ei, NotificationEvent.EventType.etMembershipEventType, bIndirectEvents);
  }

  public boolean unregisterNotificationEventListener(int iListener, String sSite, ErrorInfo ei) {
    // Takes the listener number returned at registration, together with one site.
    return send(new UnregisterNotificationEventListener(iSession, "", iListener, sSite), ei);
  }

  public boolean enableNotificationEventListener(int iListener, boolean bEnable, ErrorInfo ei) {
    return send(new EnableNotificationEventListener(iSession, "", iListener, bEnable), ei);
  }

  public int registerMessageListener(String sUserName, ErrorInfo ei) {
    // Returns the shared iListener field on success.
    if (send(new RegisterMessageListener(iSession, "", sUserName), ei))
      return iListener;
    else
      return -1;
  }

  public boolean unregisterMessageListener(int iListener, String sUserName, ErrorInfo ei) {
    return send(new UnregisterMessageListener(iSession, "", iListener, sUserName), ei);
  }

  
  /**
   * Registers a message listener for the given client at the given sites
   * @param sClientID - clientid/userID
   * @param sSites - The sites of interest to this client
   * @param ei - status
   * @return int - representing registered MessageListener
   */
  public int registerMessageListenerForSite(String sClientID, StringSet sSites, ErrorInfo ei) {
    // An empty or null client ID returns -1 without sending; an empty ID is the one the
    // handleNotify methods route to ml rather than to the per-site map.
    if (sClientID == null || sClientID.equals("")) {
      return -1;
    }
    if (send(new RegisterMessageListenerForSite(iSession, "", sClientID, sSites), ei)) {
      return iListener;
    } else {
      return -1;
    }  
  }

  public boolean unregisterMessageListenerForSite(int iListener, String sClientID, ErrorInfo ei) {
    return send(new UnregisterMessageListenerForSite(iSession, "", iListener, sClientID), ei);
  }

  /**
   * Set once in the constructor and passed to each NameInfoCache that getAllNameInfo builds.
   */
  private boolean bEnableIndexer;

  // Alert clients
  public boolean registerAlertClient(String sClientID, ErrorInfo ei) {
    // Register and unregister send the same request; the final flag is true to register and false
    // to unregister.
    return send(new RegisterAlertClient(iSession, "", sClientID, true), ei);
  }

  public boolean unregisterAlertClient(String sClientID, ErrorInfo ei) {
    return send(new RegisterAlertClient(iSession, "", sClientID, false), ei);
  }

  /**
   * Holds the seven name sets together with the delta position and start time; those two match the
   * arguments registerNameInfoSync takes.
   */
  public static class AllNameInfo {
    public NameInfoSet nisOrdinary;
    public NameInfoSet nisAddresses;
    public NameInfoSet nisPersonal;
    public NameInfoSet nisGroups;
    public NameInfoSet nisLocations;
    public NameInfoSet nisDevices;
    public NameInfoSet nisSites;
    public int iDelta;
    public long iStartTime;

    /**
     * Calls copy() on each set the cache returns; all take an empty site name except the site set,
     * which takes none.
     */
    public AllNameInfo(NameInfoCache nic, int iDelta, long iStartTime) {
      this.nisOrdinary = nic.getOrdinaryNameInfo("").copy();
      this.nisAddresses = nic.getAddressNameInfo("").copy();
      this.nisPersonal = nic.getPersonalNameInfo("").copy();
      this.nisGroups = nic.getGroupNameInfo("").copy();
      this.nisLocations = nic.getLocationNameInfo("").copy();
      this.nisDevices = nic.getDeviceNameInfo("").copy();
      this.nisSites = nic.getSiteNameInfo().copy();
      this.iDelta = iDelta;
      this.iStartTime = iStartTime;
    }
  }

  /**
   * Refreshes first; the snapshot pairs the cache with cDeltas and iStartTime as they stand after
   * that refresh.
   */
  public AllNameInfo getAllEntityNameInfo(ErrorInfo ei) {
    if (refreshNameInfo(ei))
      return new AllNameInfo(nic, cDeltas, iStartTime);
    else
      return null;
  }

  private NameInfoSyncMan nism;

  /**
   * Fetches the start time before starting the sync. The fresh ErrorInfo discards any failure, and
   * although handleSetStartTime updates the field, startSync gets the iStartTime argument, not the
   * updated field.
   */
  public void registerNameInfoSync(int iDelta, long iStartTime) {
    send(new GetStartTime(iSession, ""), new ErrorInfo());
    nism.startSync(iDelta, iStartTime);
  }

  public void registerNameInfoSync(int iDelta) {
    // The field is read here, before the inner GetStartTime can update it, so the sync starts with
    // the start time known at call time.
    registerNameInfoSync(iDelta, iStartTime);
  }

  public void unregisterNameInfoSync() {
    nism.stopSync();
  }

  /**
   * The default does nothing; this class only stores the instance and hands it out through
   * getNameInfoSyncListener.
   */
  public static class NameInfoSyncListener {
    public void notifyChanges(NameInfoDeltaSet nids, int iDelta) {
    }
  }

  private NameInfoSyncListener nisl;

  public void setNameInfoSyncListener(NameInfoSyncListener nisl) {
    this.nisl = nisl;
  }

  public NameInfoSyncListener getNameInfoSyncListener() {
    return nisl;
  }

  private AlertResult.Set ars;

  /**
   * ars comes from handleSetAlertResultSet; every alert argument is passed through unchanged.
   */
  public AlertResult.Set sendAlert(String sClientID, int iMessageID, String sFrom, StringSet ssTo, int iPriority, String sHeader, String sText, String sPhoneNo, String sResponses, String sWAVFiles, ErrorInfo ei) {
    if (send(new SendAlert(iSession, "", sClientID, iMessageID, sFrom, ssTo, iPriority, sHeader, sText, sPhoneNo, sResponses, sWAVFiles), ei))
      return ars;
    else
      return null;
  }

  public boolean deleteAlert(String sClientID, int iMessageID, String sTo, ErrorInfo ei) {
    return send(new DeleteAlert(iSession, "", sClientID, iMessageID, sTo), ei);
  }

  private AlertListener al;

  /**
   * Receives acknowledgements and responses through handleNotifyAlertAck and
   * handleNotifyAlertResponse; the defaults ignore them.
   */
  public static class AlertListener {
    public void notifyAlertAck(String sClientID, int iMessageID, String sUserName, int iAck) {
    }

    public void notifyAlertResponse(String sClientID, int iMessageID, String sUserName, String sResponse) {
    }
  }

  public void setAlertListener(AlertListener al) {
    this.al = al;
  }

  // PageListener
  public boolean registerPageGateway(ErrorInfo ei, String sClientIP) {
    // ei comes before sClientIP in this signature.
    return send(new RegisterPageGateway(iSession, "", sClientIP), ei);
  }

  public boolean unregisterPageGateway(ErrorInfo ei) {
    return send(new UnRegisterPageGateway(iSession, ""), ei);
  }

  private PageListener pl;

  /**
   * The defaults return 0 from sendPage and false from isPageable; handleSendPage uses 4 only when
   * no PageListener is set at all.
   */
  public static class PageListener {
    // send page to all in ssTo, optionally offering a callback number
    public int sendPage(String sFrom, StringSet ssTo, String sHeader, String sText, boolean bHasCallbackNo) {
      return 0;
    }
    // Is sName pageable?
    public boolean isPageable(String sName) {
      return false;
    }
  }

  public void setPageListener(PageListener pl) {
    this.pl = pl;
  }

  // queue callback to send page
  public void handleSendPage(final int iTrackingID, final String sFrom, final StringSet ssTo, final String sHeader, 
                             final String sText, final boolean bHasCallbackNo) {
    // A local event class that captures the final parameters; its dispatch runs later from
    // qCallback, not inside this handler.
    class SendPageEvent extends Q.Event {
      public void dispatch() {
        int iResult;

        // Without a listener, the result sent back is 4.
        if (pl == null)
            iResult = 4;
        else
            iResult = pl.sendPage(sFrom, ssTo, sHeader, sText, bHasCallbackNo);
        // The result goes back with the same tracking ID and sFrom; the fresh ErrorInfo means a
        // failed reply is reported nowhere.
        send(new SendPageResult(iSession, iTrackingID, "", sFrom, iResult), new ErrorInfo());
      }
    }

    // Only queues the event; the listener call and the SendPageResult request both happen when
    // qCallback dispatches it.
    qCallback.post(new SendPageEvent());
  }

  // queue callback to check pageable
  public void handleCheckPageable(final int iTrackingID, final String sName) {
    // Same queued pattern as handleSendPage, for pageability checks.
    class CheckPageableEvent extends Q.Event {
      public void dispatch() {
        boolean bSuccess;

        // With no listener, the name is reported as not pageable.
        if (pl == null)
            bSuccess = false;
        else
            bSuccess = pl.isPageable(sName);
        // The reply carries the tracking ID and the name; its own ErrorInfo is discarded.
        send(new CheckPageableResult(iSession, iTrackingID, "", sName, bSuccess), new ErrorInfo());
      }
    }

    qCallback.post(new CheckPageableEvent());
  }

  // Badge logs
  public boolean uploadBadgeLogs(MACAddr ma, ErrorInfo ei) {
    return send(new UploadBadgeLogs(iSession, "", ma), ei);
  }

  public boolean recognizeUtterance(SRTParms srp, ErrorInfo ei) {
    return send(new RecognizeUtterance(iSession, "", srp), ei);
  }

  // SRT
  public static class SRTResultListener {
    /**
     * The default does nothing; handleNotifySRTResult forwards each result here once a listener is
     * set.
     */
    public void notifySRTResult(SRTResult r) {
    }
  }

  private SRTResultListener srl;

  public void setSRTResultListener(SRTResultListener srl) {
    this.srl = srl;
  }

  // Call Counts
  public boolean loadCallCounts(CallCountSet ccs, ErrorInfo ei) {
    return send(new LoadCallCounts(iSession, "", ccs), ei);
  }

  private CallCountSet ccs;

  public CallCountSet getCallCounts(String sSiteName, ErrorInfo ei) {
    // ccs comes from handleSetCallCounts.
    if (send(new GetCallCounts(iSession, "", sSiteName), ei))
      return ccs;
    else
      return null;
  }

  private String sClientConfigKey;

  public String getClientConfigKey(String sUserName, ErrorInfo ei) {
    // sClientConfigKey comes from handleSetClientConfigKey.
    if (send(new GetClientConfigKey(iSession, "", sUserName), ei))
      return sClientConfigKey;
    else
      return null;
  }

  private String sClientConfigUser;

  public String checkClientConfigKey(String sKey, String sPhoneNo, ErrorInfo ei) {
    // Returns the user that handleSetClientConfigUser stored for this key and phone number.
    if (send(new CheckClientConfigKey(iSession, "", sKey, sPhoneNo), ei))
      return sClientConfigUser;
    else
      return null;
  }

  // Get Set of IP Addresses of all VCGs 
  private StringSet ssVCGIPAddrs;

  public StringSet getVCGIPAddrs(ErrorInfo ei) {
    // Sent under sClient; ssVCGIPAddrs comes from handleSetVCGIPAddrs.
    if (send(new GetVCGIPAddrs(iSession, sClient), ei))
      return ssVCGIPAddrs;
    else
      return null;
  }

  // Get Gateway IP address
  private String sGatewayIP;

  public String getGatewayIP(ErrorInfo ei) {
    if (send(new GetGatewayIP(iSession, sClient), ei))
      return sGatewayIP;
    else
      return null;
  }
 
  
  // Get Set of IP Addresses of all VCGs for this site
  private StringSet ssVCGIPAddrsBySite;

  public StringSet getVCGIPAddrsByAPMAC(MACAddr apMac, ErrorInfo ei) {
    // Takes an access point MAC; the reply lands in ssVCGIPAddrsBySite through
    // handleSetVCGIPAddrsBySite.
    if (send(new GetVCGIPAddrsBySite(iSession, sClient, apMac), ei))
      return ssVCGIPAddrsBySite;
    else
      return null;
  }

  /////////////////////////////////////////////////////////////////////
  // voice messages for user
  private VMessageSet vms;
  
  public VMessageSet getVMessageSet(String sUserName, ErrorInfo ei) {
    if (send(new GetVMessageSet(iSession, sClient, sUserName), ei))
      return vms;
    else
      return null;
  }
  // /////////////////////////////////////////////////////////////////////
  // AD connection status
  private ADConnectionStatusList adConnectionStatusList;
  
  public ADConnectionStatusList getADConnectionStatusList(ErrorInfo ei) {
    if (send(new GetADConnectionStatusList(iSession, sClient), ei))
      return adConnectionStatusList;
    else
      return null;
  }
  
  /////////////////////////////////////////////////////////////////////
  // AD User ID
  private String sADAuthenticatedUserID;
  
  /**
   * The single landing point for entity-shaped replies: logins, lookups, creates and updates all
   * read the ed it sets.
   */
  protected void handleSetEntityData(EntityData ed) {
    this.ed = ed;
  }
  protected void handleSetSystemInfo(SystemInfo si) {
    this.si = si;
  }

  /**
   * Stores the reported position and deltas for refreshNameInfo to compare; the cache itself is
   * not touched here.
   */
  protected void handleUpdateNameInfo(NameInfoDeltaSet nids, int cDeltas) {
        this.cDeltas = cDeltas;
        this.nids = nids;
    }

  protected void handleSetBadgeStatusSet(BadgeStatusSet bss) {
    this.bss = bss;
  }

  protected void handleRecentCallInfoForUsers(RecentCallInfoForUsers rcis) {
    this.rcis = rcis;
  }

  protected void handleRecentVMInfoForUsers(VMessageSetForUsers vmis) {
    this.vmis = vmis;
  }

  protected void handleSetBadgeStatus(BadgeStatus bs) {
    this.bs = bs;
  }

  protected void handleSetTelStatusSet(TelStatusSet tss) {
    this.tss =tss;
  }


  protected void handleSetSiteInfoAll(SiteInfoSet sis) {
    this.sis = sis;
  }

  private SiteInfoSet sis;

  protected void handleSetLicenseInfo(LicenseInfo lin) {
    this.lin = lin;
  }


  // various server states
  protected void handleServerStateChange(int iState) {
    // State 2 drops the known delta position back to -1 before the Listener hears about it.
    if (iState == 2)
        cDeltas = -1;
    if (l != null) {
      l.handleServerStateChange(iState);
    }
  }

  protected void handleSetBackupFileInfo(FileInfoSet fisBackup) {
    this.fisBackup = fisBackup;
  }

  protected void handleReportStatus(String sTitle, int iStatus, String sStatus,
                                 int iPercentDone, String sError) {
    if (l != null) {
      l.handleReportStatus(sTitle, iStatus, sStatus, iPercentDone, sError);
    }
  }

  protected void handleSetGroupsWithManager(StringSet ssGroupsWithManager) {
    this.ssGroupsWithManager = ssGroupsWithManager;
  }

  protected void handleSetGroupsWithDeviceManager(StringSet ssGroupsWithDeviceManager) {
    this.ssGroupsWithDeviceManager = ssGroupsWithDeviceManager;
  }

  protected void handleSetGroupsWithMember(StringSet ssGroupsWithMember) {
    this.ssGroupsWithMember = ssGroupsWithMember;
  }

  protected void handleSetEntityNamesWithGenericIdentifierr(LinkedHashMap<String, String> lhmNamesIdentifierMap) {
    this.lhmNamesIdentifierMap = lhmNamesIdentifierMap;
  }
  
  protected void handleSetSubgroups(StringSet ssSubgroups) {
    this.ssSubgroups = ssSubgroups;
  }

  protected void handleSetPermissions(long iPermissions) {
    this.iPermissions = iPermissions;
  }

  protected void handleSetUserPermissions(long iUserPermissions) {
    this.iUserPermissions = iUserPermissions;
  }

  protected void handleSetChatRoomUsers(StringSet ssChatRoomUsers) {
    this.ssChatRoomUsers = ssChatRoomUsers;
  }

  protected void handleSetExpandedUsers(StringSet ssExpandedUsers) {
    this.ssExpandedUsers = ssExpandedUsers;
  }

  protected void handleSetDepartments(StringSet ssDepartments) {
    this.ssDepartments = ssDepartments;
  }

  protected void handleSetCostCenters(StringSet ssCostCenters) {
    this.ssCostCenters = ssCostCenters;
  }

  protected void handleSetLocaleInfo(LocaleInfoSet lis) {
    this.lis = lis;
  }

  protected void handleSetPersonaInfo(PersonaInfoSet pis) {
    this.pis = pis;
  }

  protected void handleSetRingTones(StringSet ssRingTones) {
    this.ssRingTones = ssRingTones;
  } 

  protected void handleSetVersionInfo(VersionInfo vi) {
    this.vi = vi;
  }

  protected void handleSetGroupStatus(BadgeStatusSet bssGroup) {
    this.bssGroup = bssGroup;
  }

  protected void handleSetGroupStatusOverview(int iaStatus[]) {
    this.iaStatus = iaStatus;
  }

  protected void handleSetClusterStatusAll(ClusterStatusSet css) {
    this.css = css;
  }

  protected void handleSetMembers(StringSet ssMembers) {
    this.ssMembers = ssMembers;
  }

  protected void handleSetWarnings(WarningSet ws) {
    this.ws = ws;
  }

  protected void handleSetCountNames(int cNames) {
    this.cNames = cNames;
  }

  protected void handleSetPBXSite(String sPBXSiteName) {
    this.sPBXSiteName = sPBXSiteName;
  }

  protected void handleSetReportLogFileInfo(FileInfoSet fisReportLogs) {
    this.fisReportLogs = fisReportLogs;
  }
  
  private byte byFileChunk[];
  private int nFileChunk;

  /**
   * Stores the length and buffer for downloadFile; a length of -1 is the end-of-file marker it
   * checks.
   */
  public void handleSetFileChunk(int nFileChunk, byte byFileChunk[]) {
    this.nFileChunk = nFileChunk;
    this.byFileChunk = byFileChunk;
  }

  public void handleSetDeviceNames(StringSet ssDevices) {
    this.ssDevices = ssDevices;
  }

  public void handleSetVSet(VSet vs) {
    this.vs = vs;
  }

  private NameInfoSet nisEntity;

  /**
   * Each GetNameInfoSubset page arrives here and is read by getEntityNameInfo.
   */
  public void handleSetNameInfo(NameInfoSet nisEntity) {
    this.nisEntity = nisEntity;
  }

  public void handleSetFreqDeptInfoSet(FreqDeptInfoSet fdis) {
    this.fdis = fdis;
  }


  public void handleSetUserWithIPAddr(String sUserWithIPAddr) {
    this.sUserWithIPAddr = sUserWithIPAddr;
  }

  /**
   * Shared by every register call that returns a listener number.
   */
  public void handleSetListener(int iListener) {
    this.iListener = iListener;
  }

  public void handleSetTextMessages(TextMessageSet tms) {
    this.tms = tms;
  }

  public void handleSetTextMessageResponses(StringSet ssResponses) {
    this.ssResponses = ssResponses;
  }

  public void handleNotifyConnectedAndLoggedIn(int iListener, String sIPAddr, String sUserName) {
    if (ipl != null)
      ipl.notifyConnectedAndLoggedIn(iListener, sIPAddr, sUserName);
  }

  public void handleNotifyConnectedAndLoggedOut(int iListener, String sIPAddr, String sUserName) {
    if (ipl != null)
      ipl.notifyConnectedAndLoggedOut(iListener, sIPAddr, sUserName);
  }

  public void handleNotifyDisconnected(int iListener, String sIPAddr) {
    if (ipl != null)
      ipl.notifyDisconnected(iListener, sIPAddr);
  }

  public void handleNotifyLogin(String sClientID, int iListener, String sUserName, boolean bLogin) {

    // An empty client ID goes to ml; any other ID goes to the per-site map, and an ID with no
    // registered listener is dropped. The four handlers below route the same way.
    if (!sClientID.equals("")) {
      MessageListener mlForSite = hmMessageListenerForSite.get(sClientID);
      if (mlForSite != null) {
        mlForSite.notifyLogin(iListener, sUserName, bLogin);
      }
    } else {
      if (ml != null) {
        ml.notifyLogin(iListener, sUserName, bLogin);
      }
    }

  }

  public void handleNotifyIncomingTextMessage(String sClientID, int iListener, String sUserName, TextMessage tm) {
    if (!sClientID.equals("")) {
      MessageListener mlForSite = hmMessageListenerForSite.get(sClientID);
      if (mlForSite != null) {
        mlForSite.notifyIncomingTextMessage(iListener, sUserName, tm);
      }
    } else {
      if (ml != null) {
        ml.notifyIncomingTextMessage(iListener, sUserName, tm);
      }
    }
  }

  public void handleNotifyDeleteTextMessage(String sClientID, int iListener, String sUserName, int iSeqNo) {

    if (!sClientID.equals("")) {
      MessageListener mlForSite = hmMessageListenerForSite.get(sClientID);
      if (mlForSite != null) {
        mlForSite.notifyDeleteTextMessage(iListener, sUserName, iSeqNo);
      }
    } else {
      if (ml != null) {
        ml.notifyDeleteTextMessage(iListener, sUserName, iSeqNo);
      }
    }
  }

  public void handleNotifyChangeTextMessageStatus(String sClientID, int iListener, String sUserName, int iSeqNo, int iStatus) {
    if (!sClientID.equals("")) {
      MessageListener mlForSite = hmMessageListenerForSite.get(sClientID);
      if (mlForSite != null) {
        mlForSite.notifyChangeTextMessageStatus(iListener, sUserName, iSeqNo, iStatus);
      }
    } else {
      if (ml != null) {
        ml.notifyChangeTextMessageStatus(iListener, sUserName, iSeqNo, iStatus);
      }
    }
  }

  public void handleNotifyChangeCountNewMessages(String sClientID, int iListener, String sUserName, int cTMessages, int cVMessages) {
    if (!sClientID.equals("")) {
      MessageListener mlForSite = hmMessageListenerForSite.get(sClientID);
      if (mlForSite != null) {
        mlForSite.notifyChangeCountNewMessages(iListener, sUserName, cTMessages, cVMessages);
      }
    } else {
      if (ml != null) {
        ml.notifyChangeCountNewMessages(iListener, sUserName, cTMessages, cVMessages);
      }
    }
  }
  public void handleNotifySRTResult(SRTResult r) {
    if (srl != null)
      srl.notifySRTResult(r);
  }

  public void handleNotifyEvents(String sClientID, int iListener, NotificationEvent ne) {
   
    ConcurrentHashMap<NotificationEvent.EventType, NotificationEventListener> chm = hmEventListeners.get(sClientID);
    if (chm != null) {
      // The event's type string is turned back into the enum with valueOf, matching the et.name()
      // sent at registration; an unknown type name makes valueOf throw IllegalArgumentException.
      NotificationEventListener nel = chm.get(NotificationEvent.EventType.valueOf(ne.getEventType()));
      if (nel != null) {
        nel.notifyEvent(iListener, ne);
      }
    }

  }

  public void handleSetCallCounts(CallCountSet ccs) {
    this.ccs = ccs;
  }

  public void handleSetAlertResultSet(AlertResult.Set ars) {
    this.ars = ars;
  }

  public void handleNotifyAlertAck(String sClientID, int iMessageID, String sUserName, int iAckCode) {
    if (al != null)
      al.notifyAlertAck(sClientID, iMessageID, sUserName, iAckCode);
  }

  public void handleNotifyAlertResponse(String sClientID, int iMessageID, String sUserName, String sResponse) {
    if (al != null) {
      al.notifyAlertResponse(sClientID, iMessageID, sUserName, sResponse);
    }
  }

  public void handleSetStartTime(long iStartTime) {
    this.iStartTime = iStartTime;
  }

  public void handleSetClientConfigKey(String sClientConfigKey) {
    this.sClientConfigKey = sClientConfigKey;
  }

  public void handleSetClientConfigUser(String sClientConfigUser) {
    this.sClientConfigUser = sClientConfigUser;
  }

  public void handleSetVCGIPAddrs(StringSet ssVCGIPAddrs) {
    this.ssVCGIPAddrs = ssVCGIPAddrs;
  }

  public void handleSetGatewayIP(String sGatewayIP) {
    this.sGatewayIP = sGatewayIP;
  }
  
  public void handleSetVCGIPAddrsBySite(StringSet ssVCGIPAddrsBySite) {
    this.ssVCGIPAddrsBySite = ssVCGIPAddrsBySite;
  }

  public void handleSetVMessageSet(VMessageSet vms) {
    this.vms = vms;
  }
  
  public void handleSetADConnectionStatusList(ADConnectionStatusList adConnectionStatusList) {
    this.adConnectionStatusList = adConnectionStatusList;
  }

  public void handleSetADAuthenticatedUserID(String sADAuthenticatedUserID) {
    this.sADAuthenticatedUserID = sADAuthenticatedUserID;
  }

  public void handleSetSpeechPacks(StringSet ssPacks) {
    this.ssPacks = ssPacks;
  }

  /**
   * This class answers true to the base class's redirect query.
   */
  protected boolean isRedirectToMaster() {
    return true;
  }
  //////////////////////////////////////////////////////////////
  // 
  // RegisterNotificationEventListener
  //
  // Returns -1 if operation fails, else the registered listener
  //
  private int registerNotificationEventListener(String sClientID, StringSet sSites, boolean bStartImmediately, ErrorInfo ei, NotificationEvent.EventType et, boolean bIndirectEvents) {
          
    // et.name() sends the enum constant's name, which handleNotifyEvents turns back into the enum
    // with valueOf; on success the shared iListener is returned.
    if (send(new RegisterNotificationEventListener(iSession, "", sClientID, sSites, bStartImmediately, et.name(), bIndirectEvents), ei))
      return iListener;
    else
      return -1;
  }

  private int registerNotificationEventListener(String sClientID, StringSet sSites, boolean bStartImmediately, ErrorInfo ei, NotificationEvent.EventType et) {

    // Same request without bIndirectEvents, used by user and system registration.
    if (send(new RegisterNotificationEventListener(iSession, "", sClientID, sSites, bStartImmediately, et.name()), ei))
      return iListener;
    else
      return -1;
  } 
}
