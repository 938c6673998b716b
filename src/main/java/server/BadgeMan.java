/*
 * Tracks one user's badge connection from the pings and other messages the badge sends, and reacts
 * when what the badge reports differs from server state. handlePing saves the new PingInfo, keeps
 * the previous one in piLast and stamps the time. It then runs a fixed sequence of checks, each
 * comparing a ping field with server state and sending a signal or notifying another manager on a
 * mismatch. Connection is judged only from the last ping time plus a per-device timeout, so
 * getters based on ping data fall back to defaults once that window passes. Touch and log handlers
 * pass through the same IP-change check before acting.
 */
package server;

import com.syvario.logging.LoggingUtils;

import java.net.InetAddress;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import updater.Updater;

import util.Util;

public class BadgeMan
{
    private static final Logger log = LoggerFactory.getLogger(BadgeMan.class);

    /**
     * Badge state codes carried in PingInfo.iBadgeState; they index saBadgeStateNames, so the two
     * must stay in the same order.
     */
    public static final int usOff = 0;
    public static final int usOffNetwork = 1;
    public static final int usFirstPing = 2;
    public static final int usStandby = 3;
    public static final int usActive = 4;
    public static final int usPoweringDown = 5;

    private static final String[] saBadgeStateNames = {"Off", "OffNetwork", "FirstPing", "Standby", "Active", "PoweringDown"};

    /**
     * Log type codes received by handleLog; they index saLogTypeNames.
     */
    private static final int ltGeneral = 0;
    private static final int ltFail = 1;
    private static final int ltInventory = 2;
    private static final int ltJitterBuffer = 3;
    private static final int ltUnexpectedCMEvent = 4;
    private static final int ltUnexpectedLEAPEvent = 5;
    private static final int ltUDP = 6;
    private static final int ltEPEX = 7;

    private static final String[] saLogTypeNames = {"General", "Fail", "Inventory", "JitterBuffer", "UnexpectedCMEvent", "UnexpectedLEAPEvent", "UDP", "EPEX"};

    private User u;
    private PingInfo pi;
    /**
     * Ping before the current one, null until the second ping; checkNewVMessagesOrChat uses it to
     * spot DND being turned off.
     */
    private PingInfo piLast;
    private String sIPAddr;
    private String sPhoneClientIPAddr;
    private InetAddress ina;
    private MACAddr maAP;            // AP's BSSID
    /**
     * Zero until the first ping or setLastPingTime, which makes isConnected false for any ordinary
     * timeout.
     */
    private long iLastPingTime;
    /**
     * Set by handleLinkFailed and cleared at the end of each ping, so handleStandby sees whether a
     * link failure happened since the previous ping.
     */
    private boolean bLinkFailed;
    private int iVersion;
    private long iLastCheckAutoLoginMillis;
    /**
     * Last DND value passed on by logDND; it starts false, so a first true value is reported.
     */
    private boolean bLastDND;

    public BadgeMan(User u)
    {
        this.u = u;
        // A fresh PingInfo lets the getters work before any ping; ina stays null until
        // checkChangedIPAddr first runs.
        pi = new PingInfo();
        sIPAddr = "";
        sPhoneClientIPAddr = "";
        maAP = MACAddr.maNull;
    }

    public void setUser(User u)
    {
        this.u = u;
    }

    public boolean isConnected()
    {
        // Connected while now is within the device timeout of the last ping; a ping at 10000 with
        // a 30000 timeout stays connected up to and including 40000.
        return System.currentTimeMillis() <= iLastPingTime + getPingTimeoutMillis();
    }

    private long getPingTimeoutMillis()
    {
        return DeviceInfo.getPingTimeoutMillis(u.getMACAddr());
    }

    public boolean isInCharger()
    {
        return isConnected() && pi.bInCharger;
    }

    public long getLastPingTime()
    {
        return iLastPingTime;
    }
    public void setLastPingTime(long iLastPingTime){this.iLastPingTime= iLastPingTime;}

    public static String getBadgeStateName(int iBadgeState)
    {
        // The caller must pass one of the us* codes; any other value fails the assertion.
        Debug.assertx(0 <= iBadgeState  &&  iBadgeState < saBadgeStateNames.length);

        return saBadgeStateNames[iBadgeState];
    }

    public static String getLogTypeName(int iType)
    {
        // Unlike getBadgeStateName, an out-of-range type gives a readable string, so 9 gives
        // "Unknown Log Type: 9 ".
        if (0 <= iType  &&  iType < saLogTypeNames.length)
        {
            return saLogTypeNames[iType];
        }
        else
        {
            return "Unknown Log Type: " + iType + " ";
        }
    }

    public InetAddress getIPAddr()
    {
        return getInetAddr();
    }

    public String getDottedIPAddr()
    {
        return sIPAddr;
    }

    public String getDottedDeviceIPAddr()
    {
    // Phone clients report their own address separately in the ping, so that one is preferred for
    // them.
    return u.isPhoneClient() ? sPhoneClientIPAddr : sIPAddr;
    }

    public InetAddress getInetAddr()
    {
        return ina;
    }

    public String getDottedPhoneClientIPAddr()
    {
        return sPhoneClientIPAddr;
    }

    public MACAddr getAPMACAddr()
    {
        // Gives maNull once the badge is disconnected rather than a stale BSSID.
        return isConnected() ? maAP : MACAddr.maNull;
    }

  public String getLocationName()
  {
    return u.getLocationName();
  }

    public boolean isDND()
    {
        return isConnected() && pi.bDND;
    }

    public boolean isGen1()
    {
        return isConnected() && Updater.isGen1(iVersion);
    }

    public boolean uploadBadgeLogs()
    {
        // Only a connected badge is signalled; false tells the caller nothing was sent.
        if (!isConnected())
        {
            return false;
        }
        else
        {
            sendSignal(new BadgeSignal.UploadLogs(u));
            return true;
        }
    }

    public void handleLinkFailed()
    {
        bLinkFailed = true;
    }

    public void handlePing(InetAddress ina, PingInfo pi, int iVersion, String sPhoneClientIPAddr)
    {
        // pi and iVersion must be replaced before the checks below, which read them, and piLast
        // keeps the old ping for DND transition checks.
        piLast = this.pi;
        this.pi = pi;
        this.iVersion = iVersion;
        iLastPingTime = System.currentTimeMillis();

        // IP changes are applied first so the later checks run against the current address.
        checkChangedIPAddr(ina);
        checkChangedPhoneClientIPAddr(sPhoneClientIPAddr);
        checkBadgeState();
        checkDND();
        checkChangedOptions();
        checkChangedCluster();
        checkChangedLabel();

    // When the badge reports a different user, checkChangedAssignment has already resent the name
    // and updated message status, so both are skipped here.
    if (!checkChangedAssignment())
    {
      checkSendNameSignal(pi);
      if (!u.isPhoneClient())
      {
              u.getTMessageMan().updateStatus(pi.byMessageStatus);
      }
    }

        // New messages are only checked if neither auto-logout nor an AP change handled the ping.
        //
        if (!checkAutoLogOut()  &&  !checkChangedAP())
        {
            // By short-circuit evaluation, checkChangedAP is not called at all on a ping that
            // auto-logs out, so maAP is only updated on a later ping.
            checkNewVMessagesOrChat();
        }

        // Cleared only after all checks, so handleStandby in this ping still saw any failure
        // reported since the last one.
        bLinkFailed = false;
    }

  private void checkSendNameSignal(PingInfo pi)
  {
    // The name is resent whenever the full name the badge shows differs from what the server would
    // show.
    String sFullName = u.getFullNameOnBadge(u);
    if (!sFullName.equals(pi.sFullName))
    {
      u.sendName();
    }
  }


    public void handleTouch(InetAddress ina, int iTouchCode)
    {
        checkChangedIPAddr(ina);

        u.getState().handleTouch(iTouchCode);
    }

    private void checkBadgeState()
    {
        // Off and OffNetwork, and any unknown code, need no action.
        switch (pi.iBadgeState)
        {
        case usFirstPing:
            handleFirstPing();
            break;
        case usStandby:
            handleStandby();
            break;
        case usActive:
            handleActive();
            break;
        case usPoweringDown:
            handlePoweringDown();
            break;
        }
    }

    private void checkDND()
    {
        // DND counts only for a named user who is not active, otherwise it is reported as false; a
        // badge in DND whose user becomes active therefore logs a change to false.
        logDND(!u.isActive()  &&  !u.getName().equals("") ? pi.bDND : false);
    }

    private void logDND(boolean bDND)
    {
      // Notifies and logs only on a change, so repeated pings with the same value are silent.
      if (bDND != bLastDND)
        {
        u.s.getApplicationEventMan().notifyDNDUpdate(u, bDND);
        ReportLog.log("DND", 0, u,
          bDND ? "true" : "false");

        bLastDND = bDND;
      }
    }

    private void handlePoweringDown()
    {
        log.info(LoggingUtils.makeLogLineFirstElementFormat(u, "Badge powered down"));

        // An active user whose badge powers down has the call path treated as a failed link.
        if (u.isActive())
        {
            u.getSignalMan().linkFailed();
        }
    }

    private void handleFirstPing()
    {
        // The user name may not be known yet on the first ping.
        //
        if (!u.getName().equals(""))
        {
            u.getServer().getApplicationEventMan().notifyConnectedAndLoggedIn(
                this.getDottedDeviceIPAddr(), u);
        }

      // If we're active, update other state we couldn't update while we weren't listening
      // to the badge.
      //
      if (u.isActive())
      {
        u.getState().handleFirstPing();
      }
      // Update the IP addr
      u.getServer().getUserMan().setIPAddr(u);
    }

    private void handleActive()
    {
        // The badge reports Active while the server user is not active, so the call manager's call
        // is ended.
        if (!u.isActive())
        {
            u.getCallMan().endCall(false);
        }
    }

    private void handleStandby()
    {
        // Standby after a link failure since the last ping ends the call.
        if (bLinkFailed)
        {
            u.getCallMan().endCall(false);
        }
    }

    public void handleLog(InetAddress ina, int iType, String sLog, MACAddr ma)
    {
        this.checkChangedIPAddr(ina);
        String sLogType = getLogTypeName(iType);

        // ltInventory has no break, so inventory logs are parsed and also reach the info log;
        // other known types such as JitterBuffer go only to ReportLog.
        switch(iType)
        {
        case ltInventory:
            handleInventory(sLog);
        case ltGeneral:
        case ltFail:
            log.info(LoggingUtils.makeLogLineFirstElementFormat(u, "Log: " + "Type=" + sLogType + " " + 
                "MACAddr=" + ma + " " +
                "Text=" + sLog));
            break;
        }

        // Every log type, unknown ones included, is written to ReportLog.
        ReportLog.log("BadgeLog", 0, u,
                      sLogType + "," + ma + "," + sLog);
    }

    private void handleInventory(String sLog)
    {
        // The text is colon separated and the fourth field is the serial number, so "a:b:c:SN1"
        // gives SN1; fewer fields throw, and that leaves handleLog before its info log and
        // ReportLog entry.
        StringSet ss = StringSet.fromDelimited(sLog, ":");

        if (ss.size() < 4)
        {
            throw new ArrayIndexOutOfBoundsException("Malformed Inventory Log: Text=" + sLog);
        }

        String sSerialNo = ss.elementAt(3);

        // The device record is keyed by the user's MAC address and tagged with the current AP
        // BSSID.
        u.getServer().getDeviceMan().createOrUpdateDevice(u.getMACAddr(), sSerialNo, maAP);
    }

    public void handleBinaryLog(InetAddress ina, int iType, byte[] byLog, MACAddr ma)
    {
        this.checkChangedIPAddr(ina);
        // Binary payloads are logged as hex text whatever their type.
        String sLog = Util.byteArrayToHex(byLog);

        log.info(LoggingUtils.makeLogLineFirstElementFormat(u, "Binary Log: " + "Type=" + iType + " " +
              "MACAddr=" + ma + " " +
              "Message=" + sLog));



        ReportLog.log("BadgeLog", 0, u,
                      "Binary," + ma + "," + sLog);
    }

    public void handleCall(String sName, boolean bUrgent)
    {
        // We can get a call (probably due to a loopback) when we're active.
        // Ignore such calls.
        //
        if (!u.isActive())
        {
            // Resolves the dialed name on this server; null means no such entity.
            Entity e = Entity.getEntity(u.getServer(), sName);

            if (e == null)
            {
                // UNUSUAL EVENT:  the badge chose a name that is not valid within the scope
                // of its dial menu.  Do nothing.
                //
                return;
            }

            CallMan cm = u.getCallMan();

            cm.sendCallerName("SYVARIO");
            cm.setState(new PlaceCMState(cm, e, bUrgent));
        }
    }

    public void handleGetBadgeSettings(int iDeviceType)
    {
        sendSignal(new BadgeSignal.BadgeSettings(u, iDeviceType));
    }

    public void handleBadgeSettings(BadgeSettingSet bss)
    {
        // Settings from a badge with no user name are dropped.
        if (!u.getName().equals(""))
        {
            u.getServer().getUserMan().setBadgeSettings(u, bss);
        }
    }

    public void handleRemoveBadgeSettings(int iDeviceType)
    {
        if (!u.getName().equals(""))
        {
            u.getServer().getUserMan().removeBadgeSettings(u, iDeviceType);
        }
    }

    private void checkChangedIPAddr(InetAddress ina)
    {
        // The argument must be non-null; this.ina is null at first, so the first call always
        // counts as a change.
        if (!ina.equals(this.ina))
        {
            InetAddress inaOld = this.ina;

            this.ina = ina;
            sIPAddr = ina.getHostAddress();

            // Might be null if we have just been created or deserialized.
            //
            if (inaOld != null)
            {
                // The signal manager is moved only when there was an old address to move from.
                u.getSignalMan().changeIPAddr(inaOld, ina);
            }

            // The state is told even on the first address, with null as the old one.
            u.getState().handleChangedIPAddr(inaOld);

            // For phone clients the stored address is handled by checkChangedPhoneClientIPAddr.
            if (!u.isPhoneClient())
            {
              u.getServer().getUserMan().setIPAddr(u);
            }

            u.getServer().getPresenceMan().notifyIPChange(u, inaOld, ina);
        }
    }

    private void checkChangedPhoneClientIPAddr(String sPhoneClientIPAddr)
    {
        if (!this.sPhoneClientIPAddr.equals(sPhoneClientIPAddr))
        {
            this.sPhoneClientIPAddr = sPhoneClientIPAddr;

            u.getServer().getUserMan().setIPAddr(u);
        }
    }

    private boolean checkChangedAssignment()
    {
        if (pi.sUserName.equals(u.getUserName()))
        {
            return false;
        }
        
        // The badge reports a different user; update that user's message status.
        User uOld = u.getUserMan().getUser(pi.sUserName);
        if (uOld != null) {
          // The user the badge reports gets its message status updated, and the current user's
          // messages are downloaded below.
          uOld.getTMessageMan().updateStatus(pi.byMessageStatus);
        }

        u.getTMessageMan().downloadAll();

        u.sendName();
        return true;
    }

    private void checkChangedOptions()
    {
        // A mismatch resends options on every ping until the badge reports matching ones.
        if (pi.iOptions != u.getOptions())
        {
            sendSignal(new BadgeSignal.Options(u));
        }
    }

    private void checkChangedCluster()
    {
        // If the Cluster has changed, tell badge.

        ClusterMan cm = u.getServer().getClusterMan();

        // The server names are resent on each ping until the badge's hash matches the cluster
        // hash.
        if (pi.iServerNamesHash != cm.getClusterHash())
        {
            u.getSignalMan().sendServerNamesSignal();
        }
    }

    private void checkChangedLabel()
    {
        if (!u.getServer().getConfig().isDownloadLabel())
        {
            return;
        }

        // Labels are only sent when both the config and this device allow it.
        if (!DeviceInfo.isDownloadLabel(u.getMACAddr()))
        {
            return;
        }

        if (u.getDeviceLabelHash() != pi.iLabelHash)
        {
            sendSignal(new BadgeSignal.Label(u, u.getDeviceLabel()));
        }
    }

    private boolean checkAutoLogOut()
    {
        // Auto-logout only applies to an idle badge in the charger with auto-logout on, and not
        // while it is powering down.
        if (!pi.bInCharger  ||  !u.isAutoLogOut()  ||  u.isActive()  ||  pi.iBadgeState == usPoweringDown)
        {
            return false;
        }

        // A named user with system option 2L is logged out; otherwise the badge is told to power
        // down.
        if (!u.getUserName().equals("")    &&  u.getSystemInfo().hasOptions(2L))
        {
            User uLoggedOut = u;      // The logout might whack us.

            log.info(LoggingUtils.makeLogLineFirstElementFormat(u, "Autologout"));

            u.logout();
        }
        else
        {
            sendPowerDown();
        }

        // True in both branches, so handlePing skips the AP and message checks.
        return true;
    }

    private boolean checkChangedAP()
    {
        // Every first ping counts as an AP change even with the same BSSID, so a waking badge
        // always gets the AP name.
        if (maAP.equals(pi.maAP) && pi.iBadgeState != usFirstPing)
        {
            return false;
        }

        maAP = pi.maAP;

        u.getSignalMan().sendSignal(new BadgeSignal.APName(u, getLocationName()));

        u.getState().handleChangedAP();

        // The result decides whether message checks are skipped; the argument is true only for an
        // idle user on a non-first ping.
        return u.checkChangeLocalSite(!u.isActive() && pi.iBadgeState != usFirstPing);
    }

    private boolean checkNewVMessagesOrChat()
    {
        // Don't notify during calls.
        if (u.isActive())
        {
            return false;
        }

        // Only check on a first ping without DND, or when DND has just been turned off.
        if ((pi.iBadgeState == usFirstPing  &&  !pi.bDND)  ||  (piLast != null  &&  piLast.bDND  &&  !pi.bDND))
        {
            // The first argument is always true here: a first ping without DND makes it true, and
            // otherwise piLast is non-null with DND on and now off. The three checks stop at the
            // first one that returns true.
            return u.checkNewVMessages((pi.iBadgeState == usFirstPing  ||  piLast.bDND)  &&   !pi.bDND,
                    new GoodbyeCMState(u.getCallMan()))
                    ||  u.checkActiveChatRoom() || checkAutoLogin();
        }
        else
        {
            return false;
        }
    }

    private boolean checkAutoLogin()
    {
        // Don't auto-login a badge that is in the charger.
        //
        if (pi.bInCharger)
        {
            return false;
        }

        // If autologin is turned on, check non-Gen1 badges for it when they wake up.
        //
        if (u.getServer().getConfig().isCheckAutoLogin()  &&  !u.isGen1()  &&  pi.cFirstPings == 0)
            return u.checkAutoLogin();

        // Otherwise check autologin at most once every configured period.
        //
        long cPeriod = 1000L * u.getServer().getConfig().getCheckAutoLoginPeriodSecs();

        // A period of zero disables this check, and 60 seconds gives 60000 ms; the time is only
        // stamped when checkAutoLogin succeeds, so failed tries repeat on later qualifying pings.
        if (cPeriod != 0  &&  (System.currentTimeMillis() - iLastCheckAutoLoginMillis) >= cPeriod)
        {
            if (u.checkAutoLogin())
            {
                iLastCheckAutoLoginMillis = System.currentTimeMillis();

                return true;
            }
        }

        return false;
    }

    public int getBadgeState()
    {
        // Reads the latest ping, or the PingInfo default before any ping.
        return pi.iBadgeState;
    }

    public void sendLogOutSignal()
    {
        sendSignal(new BadgeSignal.LogOut(u));
    }

    private void sendPowerDown()
    {
        sendSignal(new BadgeSignal.PowerDown(u));
    }

    private void sendSignal(BadgeSignal si)
    {
        u.getSignalMan().sendSignal(si);
    }
}
