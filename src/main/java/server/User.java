/*
 * Represents one directory user on the server: an ordinary user, an address entry or a personal
 * entry that belongs to an owning user, chosen by type flags in the UserInfo record. The
 * constructor builds per-user managers for signalling, calls, the badge, voice messages, text
 * messages and voice reminders; load() fills the three message and reminder managers, and the
 * constructor does not call it. Most getters read the UserInfo record or ask server-wide managers
 * for groups, sites, locale, locations and phone lines. Personal entries take their site, PIN and
 * some permissions from the owner named in ui.p.sOwner. Availability, forwarding and paging
 * combine the forwarding settings with permission bits taken from the user's groups. Each check*
 * method tests one condition and, when it holds, moves the call manager to a new CMState and
 * returns true.
 */
package server;

import com.syvario.voice.server.call.manager.state.CMState;
import com.syvario.voice.server.prompt.AndPrompt;
import com.syvario.voice.server.prompt.CatPrompt;
import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FilePrompt;
import com.syvario.voice.server.prompt.Prompt;
import com.syvario.voice.server.prompt.TTSPrompt;
import com.syvario.voice.speech.api.ISpeechPort;

import java.io.File;
import java.net.InetAddress;
import java.net.UnknownHostException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * A Party whose data lives in ui and whose runtime behaviour is spread over the managers below;
 * set() can replace three of them after construction.
 */
public class User extends Party{
    
    /**
     * Replaced wholesale by setUserInfo(); every getter reads it on each call, so a swap takes
     * effect at once.
     */
    private UserInfo ui;
    
    private SignalMan sm;
    private CallMan cm;
    private BadgeMan bm;
    private VMessageMan vmm;
    private TMessageMan tmm;
    private VReminderMan vrm;
    /**
     * Wall-clock milliseconds of the last time the throttled "P.ee_genie" prompt was chosen. It
     * starts at 0, so the first check always passes the 360000 ms window.
     */
    private long iLastEE;
    /**
     * When true, getVerbalGeniePrompt() always returns "P.ee_genie" without reading or updating
     * iLastEE.
     */
    private boolean bFunnyGenie; // For the 'Funny Genie' feature
    /**
     * Stored and returned for callers only; nothing else in this class reads cci or vci.
     */
    private ContactCallInfo cci;
    private VMCallInfo vci;

    private final static Logger log = LoggerFactory.getLogger(User.class);

    public User(Server s, String sUserName, UserInfo ui) {
        super(3, s, sUserName);
        this.ui=ui;
        
        // ui must already be assigned on the line above, because createSignalMan() reads the MAC
        // address through getMACAddr(), which reads ui.ma.
        sm = createSignalMan();
        cm = createCallMan();
        vmm = new VMessageMan(this);
        tmm = new TMessageMan(this);
        vrm = new VReminderMan(this);
        bm = new BadgeMan(this);
    }
    
    public User(Server s, String sUserName, MACAddr ma) {
        // Builds a fresh UserInfo from the system's default user info plus the given MAC address,
        // then runs the main constructor.
        this(s, sUserName, new UserInfo(s.getSystemInfo().getDefaultUserInfo(), ma));
    }
    
    public void load() {
        vmm.load();
        tmm.load();
        vrm.load();
    }

    /**
     * The signal manager is picked once, from the MAC address at construction: a null MAC gives
     * the base SignalMan, a badge MAC gives BadgeSignalMan, and any other MAC gives
     * PhoneClientSignalMan. setUserInfo() does not redo this choice.
     */
    private SignalMan createSignalMan() {
        MACAddr ma = getMACAddr();
        if (ma.isNull()) {
            return new SignalMan(this);
        }
        if (DeviceInfo.isBadge(ma)) {
            return new BadgeSignalMan(this);
        }
        return new PhoneClientSignalMan(this);
    }
    
    private CallMan createCallMan() {
        return new UserCallMan(this);
    }
    
    public String getUserName() {
        return sName;
    }

    public void setUserName(String sUserName) {
        super.setName(sUserName);
    }
    
    public String getLoginName() {
        return ui.p.sLogin;
    }

    public int getSerialNo() {
        return ui.p.iSerialNo;
    }
    
    @Override
    public String getSiteName() {
        return ui.p.sSite;
    }
    
    @Override
    public String getLocalSiteName() {
        return ui.p.sLocalSite;
    }

    @Override
    public Site getLocalSite() {
        // Ordinary users look up their local site by name and fall back to the global site when
        // the name is unknown. Personal entries use the owner's local site, and address entries
        // use their own site.
        if (isOrdinary()) {
            Site sit = s.getSiteMan().getSite(ui.p.sLocalSite);
            return (sit == null ? s.getSiteMan().getGlobalSite() : sit);
        }
        else if (isPersonal()) {
            return getOwner().getLocalSite();
        }
        else return getSite();
    }
    
    @Override
    public Site getSite() {
        // A personal entry always reports its owner's site, so site-based lookups such as line
        // counts and phone number creation use the owner's site.
        if (isPersonal()) return getOwner().getSite();
        else return super.getSite();
    }
    
    public boolean isOrdinary() {
        return ui.p.isOrdinary();
    }
    
    public boolean isAddress() {
        return ui.p.isAddress();
    }
    
    public boolean isPersonal() {
        return ui.p.isPersonal();
    }
        
    @Override
    public String getFullName() {
        // For example, first "Ann" and last "Lee" give "Ann Lee", while an empty first name gives
        // just "Lee" with no leading space.
        if (ui.p.sFirst.equals("")) return (ui.p.sLast);
        else return (ui.p.sFirst + " " + ui.p.sLast);
    }
    
    @Override
    public String getExtName() {
        // Ordinary users are named by login. A personal entry gets the owner's name appended, so
        // "Ann Lee" owned by "bob" becomes "Ann Lee-bob". Address entries use the full name.
        if (isOrdinary()) return (getLogin());
        else if (isPersonal())
            return (getFullName() + "-" + ui.p.sOwner);
        else return (getFullName());
    }
    
    @Override
    public String getQualExtName(String sDefaultSite) {
        if (isOrdinary()) return (getExtName());
        else return (super.getQualExtName(sDefaultSite));
    }
    
    @Override
    public String getQualExtName() {
        if (isOrdinary()) return (getExtName());
        else return (super.getQualExtName());
    }

    @Override
    public String getQualName() {
        // The prefix marks the type, so an ordinary "Ann Lee" with login "alee" gives "U-Ann
        // Lee:alee" and an address entry gives "A-Ann Lee". The last branch is reached only if
        // none of the three type flags is set.
        if (isOrdinary()) return ("U-" + getFullName() + ":" + ui.p.sLogin);
        else if (isAddress()) return ("A-" + getFullName());
        else if (isPersonal()) return ("B-" + getFullName());
        else {
            Debug.fail(); // Shouldn't get here.
            return null;
        }
    }

    @Override
    public String getDisplayName() {
        return getFullName();
    }
    
    @Override
    public String getQualDisplayName() {
        if (isOrdinary()) {
            // The site name is left out for users on the global site.
            if (getSite().isGlobal())
                return Text.format("T.User %1 (%2)", getFullName(), getLoginName());
            else return Text.format("T.User %1 (%2) in %3", getFullName(), getLoginName(), getSite().getExtName());
        }
        else if (isPersonal())
            return Text.format("T.Buddy %1 of %2", getFullName(), getOwner().getQualDisplayName());
        else return Text.format("T.Address Entry %1 in %2", getFullName(), getSite().getExtName());
    }
    
    @Override
    public String getLogName() {
        // A user with an empty name has no login yet, so the log shows the device MAC address
        // instead.
        if (sName.equals(""))
            return ("" + getMACAddr());
        else return super.getLogName();
    }

    @Override
    public String getCallerInfo() {
        // The DID part is "" when getDIDPhone() finds no number, which gives for example "Ann
        // Lee;".
        return (getDisplayName() + ";" + getDIDPhone());
    }

    @Override
    public String getSpokenName() {
        return (ui.p.getSpokenName());
    }

    @Override
    public StringSet getSpokenNames() {
        // Only ordinary users get the built-up list with homonyms and department phrases; other
        // types use the stored list from ui.p.
        if (isOrdinary())
            return getOrdinarySpokenNames();
        else return (ui.p.getSpokenNames());
    }
    
    /**
     * Gathers the names an ordinary user can be called by. Example: first "Bob" with homonym
     * "Rob", last "Ng", and one department phrase D. The base list holds "Bob Ng", "Rob Ng", the
     * alternate names and the ident phrase. System option 1 adds "Bob D" and "Rob D", and option 2
     * adds "Bob Ng D" and "Rob Ng D".
     */
    public StringSet getOrdinarySpokenNames() {
        StringSet ssFirst = new StringSet();
        StringSet ssFull = new StringSet();
        // ssFirst and ssFull are filled by this call as a side effect and reused below for the
        // department combinations.
        StringSet ss = getOrdinarySpokenNames(ssFirst, ssFull);
        
        boolean bFirstNameDept = isFirstNameDeptOption();
        boolean bFullNameDept = isFullNameDeptOption();
        if (bFirstNameDept || bFullNameDept) {
            // Department phrases are only looked up when at least one of the two options is on.
            StringSet ssInDeptPhrases = getInDeptPhrases();
            if (bFirstNameDept)
                getFirstInDeptSpokenNames(ssFirst, ssInDeptPhrases, ss);
            if (bFullNameDept)
                getFullInDeptSpokenNames(ssFull, ssInDeptPhrases, ss);
        }

        return ss;
    }

    public StringSet getOrdinarySpokenNames(StringSet ssFirst, StringSet ssFull) {
        getFirstAndFullSpokenNames(ssFirst, ssFull);

        StringSet ss = new StringSet();
        ss.addMulti(ssFull);
        ss.addMulti(getAltSpokenNames());
        ss.addNonEmpty(getIdentPhrase());
        return (ss);
    }
    
    /**
     * ssFirst holds the first name plus any homonyms from UserMan, and a null homonym set is
     * skipped. ssFull then gets each first-name variant joined to the last name with one space.
     */
    private void getFirstAndFullSpokenNames(StringSet ssFirst, StringSet ssFull) {
        ssFirst.addMulti(ui.p.sFirst);
        StringSet ssHoms = getUserMan().getHomonyms(ui.p.sFirst);
        if (ssHoms != null)
            ssFirst.addMulti(ssHoms);
        
        for (int i=0; i<ssFirst.size(); i++)
            ssFull.addMulti(ssFirst.elementAt(i) + " " + ui.p.sLast);
    }
    
    /**
     * Adds every first-name variant joined to every department phrase, so 2 variants and 3 phrases
     * give 6 calls to addMulti.
     */
    public void getFirstInDeptSpokenNames(StringSet ssFirst, StringSet ssInDeptPhrases, StringSet ss) {
        for (int i=0; i<ssFirst.size(); i++) {
            String sFirst = ssFirst.elementAt(i);
            for (int j=0; j<ssInDeptPhrases.size(); j++)
                ss.addMulti(sFirst + " " + ssInDeptPhrases.elementAt(j));
        }
    }
    
    /**
     * Adds every full-name variant joined to every department phrase, in the same way as the
     * first-name version above.
     */
    public void getFullInDeptSpokenNames(StringSet ssFull, StringSet ssInDeptPhrases, StringSet ss) {
        for (int i=0; i<ssFull.size(); i++) {
            String sFull = ssFull.elementAt(i);
            for (int j=0; j<ssInDeptPhrases.size(); j++)
                ss.addMulti(sFull + " " + ssInDeptPhrases.elementAt(j));
        }
    }

    /**
     * Unlike getOrdinarySpokenNames(), this also accepts the bare first names and the bare last
     * name, and it ignores the department options.
     */
    public StringSet getFirstAndOrLastSpokenNames() {
        StringSet ss = new StringSet();
        StringSet ssFirst = new StringSet(ui.p.sFirst);
        StringSet ssHoms = getUserMan().getHomonyms(ui.p.sFirst);
        if (ssHoms != null && !ssHoms.isEmpty()) {
            log.info("Adding homs {}", ssHoms);
            ssFirst.addMulti(ssHoms);
        }
        ss.addMulti(ssFirst);
        ss.addMulti(ui.p.sLast);
        for (int i=0; i<ssFirst.size(); i++)
            ss.addMulti(ssFirst.elementAt(i) + " " + ui.p.sLast);
        ss.addMulti(getAltSpokenNames());
        ss.addNonEmpty(getIdentPhrase());

        return (ss);
    }
    
    /**
     * For each department, each department-qualified spoken name is formatted through the "T.in
     * %1" text key, and the results are collected across all departments.
     */
    public StringSet getInDeptPhrases() {
        StringSet ss = new StringSet();
        GroupSet gs = getDepartments();
        for (int i=0; i<gs.size(); i++) {
            StringSet ssDept = gs.elementAt(i).getSpokenNamesForDepartmentQual();
            for (int j=0; j<ssDept.size(); j++)
                ss.addMulti (Text.format("T.in %1", ssDept.elementAt(j)));
        }
        return (ss);
    }

    private boolean isFirstNameDeptOption() {
        // Both flags read bits of the system info's di options: mask 1 turns on first-name
        // department variants and mask 2 turns on full-name variants.
        return (s.getSystemInfo().di.hasOptions(1L));
    }
    
    private boolean isFullNameDeptOption() {
        return (s.getSystemInfo().di.hasOptions(2L));
    }
    
    public StringSet getAltSpokenNames() {
        return ui.p.ssAltSpoken;
    }

    public String getIdentPhrase() {
        // Trimming makes an ident phrase of only spaces count as empty, both for isIdentPhrase()
        // and for addNonEmpty() in the spoken-name lists.
        return (ui.p.sIdentPhrase.trim());
    }

    public StringSet getSpelledNames() {
        return ui.p.getSpelledNames();
    }

    public StringSet getFirstAndOrLastNames() {
        return ui.p.getFirstAndOrLastNames();
    }

    public int getPartition() {
        return getUserMan().getPartition(ui);
    }

    public UserInfo getUserInfo() {
        return ui;
    }
    
    public void setUserInfo(UserInfo ui) {
        this.ui = ui;
    }
    
    @Override
    public Server getServer() {
        return (s);
    }
    
    @Override
    public UserSet expand() {
        return new UserSet(this);
    }

    @Override
    public CallMan getCallMan() {
        return cm;
    }
    
    @Override
    public CMState getState() {
        return cm.getState();
    }
    
    public SignalMan getSignalMan() {
        return sm;
    }
    
    /**
     * Replaces the badge, signal and call managers and points each one back at this user. The
     * voice message, text message and reminder managers are left unchanged.
     */
    public void set(BadgeMan bm, SignalMan sm, CallMan cm) {
        this.bm = bm;
        this.sm = sm;
        this.cm = cm;
        
        bm.setUser(this);
        sm.setUser(this);
        cm.setUser(this);
    }

    public SystemInfo getSystemInfo() {
        return s.getSystemInfo();
    }
    
    public VMessageMan getVMessageMan() {
        return vmm;
    }
    
    public TMessageMan getTMessageMan() {
        return tmm;
    }
    
    public VReminderMan getVReminderMan() {
        return vrm;
    }
    
    public BadgeMan getBadgeMan() {
        return bm;
    }
    
    public UserMan getUserMan() {
        return (s.getUserMan());
    }
    
    @Override
    public MACAddr getMACAddr() {
        return (ui.ma);
    }
    
    public boolean isBadgeAssigned() {
        // A null MAC address means no device is assigned; many availability and device checks
        // branch on this.
        return !(getMACAddr().isNull());
    }
    
    public InetAddress getInetAddr() {
        return bm.getInetAddr();
    }
    
    @Override
    public InetAddress getIPAddr() {
        return cm.getIPAddr();
    }
    
    @Override
    public String getDottedIPAddr() {
        return cm.getDottedIPAddr();
    }
    
    /**
     * Resolves the badge manager's dotted device address; if resolution throws
     * UnknownHostException, the error is logged and the call manager's IP address is returned
     * instead.
     */
    public InetAddress getDeviceIPAddr() {
        try {
            return InetAddress.getByName(bm.getDottedDeviceIPAddr());
        }
        // Fall back to the call's IP address.
        catch (UnknownHostException e) {
            log.error("UnknownHostException while getting the Device IP address: {}", e.getMessage());
            return getIPAddr();
        }
    }
    
    public String getDottedDeviceIPAddr() {
        return bm.getDottedDeviceIPAddr();
    }
    
    @Override
    public int getPortNo() {
        return cm.getPortNo();
    }
    
    @Override
    public boolean checkAllocAudioPort(CMState cs, boolean bAutoAnswer) {
        // Returns false after asking the signal manager to allocate an audio port, which happens
        // when no port is set and the state is not SRT. Returns true when a port is already set or
        // the state is SRT. The cast expects the signal manager to be a PhoneClientSignalMan on
        // that path.
        if (getPortNo()==0 && !cs.isSRT()) {
            ((PhoneClientSignalMan)sm).allocAudioPort(cs, bAutoAnswer);
            return (false);
        }
        else return (true);
    }
    
    public MACAddr getAPMACAddr() { 
        return bm.getAPMACAddr();
    }

    public BuddySet getBuddySet() {
        return ui.sc.bsBuddies;
    }

    /**
     * Keeps only buddy entries whose names are not group names, so group buddies used for ring
     * tones are left out.
     */
    public BuddySet getUserBuddySet() {
        BuddySet bs = getBuddySet();
        BuddySet bsUsers = new BuddySet();
        for (int i=0; i<bs.size(); i++) {
            Buddy b = bs.elementAt(i);
            if (!Entity.isGroupName(b.sName))
                bsUsers.addMulti(b);
        }
        return (bsUsers);
    }

    @Override
    public String[] getPromptPath() {
        return getSystemInfo().getPromptPath(getGeniePersona());
    }
    
    /**
     * The persona comes from the user's options, with system defaults supplied, and is passed
     * through LocaleMan.checkPersona. getPromptPath(), getLocale() and getVoice() all start from
     * it.
     */
    public String getGeniePersona() {
        return s.getLocaleMan().checkPersona(
                        ui.o.getGeniePersona(getSystemInfo()));
    }
    
    @Override
    public String getLocale() {
        return s.getLocaleMan().getPersonaLocale(getGeniePersona());
    }

    @Override
    public int getAvailability(Party pCaller, int iPriority, boolean bMessage, boolean bForwarding) {
        // A caller that maps to a user is judged as that user, so buddy, block and VIP checks use
        // the user's name and permissions.
        Party p = (pCaller.getUser() != null ? pCaller.getUser() : pCaller);

        // The checks run in order and the first match decides. Priority 3 goes to chat
        // availability. Without a badge, ordinary users give 1 and others 10. Priority 2 gives 0
        // once the user is connected, which skips the busy and block checks. Example: priority 1,
        // user in DND, caller is a VIP, so there is no 4 and the always-forwarding check runs
        // next.
        if (iPriority == 3) {
            return (getChatAvailability(p));
        }
        else if (bForwarding && isForwarding()) return (0);
        else if (!isBadgeAssigned()) return (isOrdinary() ? 1 : 10);
        else if (!isConnected()) return (2);
        else if (iPriority == 2) return (0);
        else if (isBusy(p, bMessage)) return (3);
        else if ((isBlockingCallsFrom(p) && (iPriority != 1 ||
                                             (!p.isVIP() && !isVIPBuddy(p)))))
            return (4);
        else if (!bForwarding && isForwardingAlways() && !bMessage)
            return (10);
        else return (0);
    }
    
    /**
     * Chat availability never looks at forwarding or the block list; only DND blocks here.
     */
    private int getChatAvailability(Party pCaller) {
        if (!isBadgeAssigned()) return (1);
        if (!isConnected()) return (2);
        if (isActive()) return (3);
        if (isDND()) return (4);
        else return (0);
    }
    
    private boolean isBusy(Party p, boolean bMessage) {
        // Calling oneself counts as busy unless a message is being left, and leaving a message
        // counts as busy while the user is in an active call state.
        return (((this==p && !bMessage) || cm.isBusy()) ||
                (bMessage && isActive()));
    }

    public Device getDevice() {
        MACAddr ma = getMACAddr();
        if (ma==null) return null;
        return s.getDeviceMan().getDeviceWithMACAddr(ma);
    }
    
    @Override
    public String getDeviceTypeString() {
        return DeviceInfo.getDeviceTypeString(getMACAddr());
    }
    
    public String getDeviceLabel() {
        Device d = getDevice();
        return (d==null ? "" : d.getLabel());
    }
    
    public int getDeviceLabelHash() {
        Device d = getDevice();
        return (d==null ? 0 : d.getLabelHash());
    }

    /**
     * Both permission masks come from the user's current group set, which is looked up again on
     * every call.
     */
    public long getPermissions() {
        return getGroups().getPermissions();
    }

    public long getAntiPermissions() {
        return getGroups().getAntiPermissions();
    }

    @Override
    public boolean hasPermissions(long iMask) {
        // Every bit of the mask must be granted. Example: permissions 0b100 with mask 0b110 gives
        // 0b100, which is not equal to the mask, so the result is false.
        return ((getPermissions() & iMask) == iMask);
    }
    
    public boolean isAdmin() {
        // Unlike hasPermissions(), a single matching bit is enough here.
        return ((getPermissions() & GroupInfo.PermissionsInfo.pAdministration) != 0);
    }
    
    public boolean isTieredAdmin() {
        // True for administrators, for tiered administrators, and for anyone who manages at least
        // one group or device group, whatever their permission bits.
        return (((getPermissions() & (GroupInfo.PermissionsInfo.pAdministration | 
                GroupInfo.PermissionsInfo.pTieredAdmin)) != 0) ||
                getManagedGroups().size() > 0 || getDeviceManagedGroups().size() > 0);
    }
    
    @Override
    public boolean isVIP() {
        return (hasPermissions(GroupInfo.PermissionsInfo.pVIP));
    }
    
    public boolean isVerifyOnLogin() {
        // Both verification checks also need system option bit 4, so the permission alone is not
        // enough.
        return (hasPermissions(GroupInfo.PermissionsInfo.pVerifyOnLogin) &&
                getSystemInfo().hasOptions(4L));
    }
    
    public boolean isVerifyOnMessagePlay() {
        return (hasPermissions(GroupInfo.PermissionsInfo.pVerifyOnMessagePlay) &&
                getSystemInfo().hasOptions(4L));
    }
    
    @Override
    public boolean isGreeting() {
        return (Util.fileExists(getGreetingPromptFile()));
    }
    
    @Override
    public boolean isBlockingCallsFrom(Party p) {
        // DND blocks every caller. Otherwise the screening list is searched by the caller's name.
        return ((isDND()) || ui.sc.isBlocked(s, p.getName()));
    }
    
    public boolean isConnected() {
        return cm.isConnected();
    }

    public boolean isActive() {
        return (getState().isActive());
    }
    
    @Override
    public boolean isGen1() {
        return (DeviceInfo.isBadge(getMACAddr()) && bm.isGen1());
    }
    
    @Override
    public boolean isPhoneClient() {
        return (sm.isPhoneClient());
    }
    
    public boolean isSmartphone() {
        // True for phone clients whose MAC address matches none of the three device families
        // tested below.
        return (isPhoneClient() &&
                !isBlackBerry() &&
                !isApple() &&
                !isDroid());
    }

    public boolean isUnifiedClient() {
        return (isPhoneClient() && DeviceInfo.isUnifiedClient(getMACAddr()));
    }

    public boolean isApple() {
        return DeviceInfo.isApple(getMACAddr());
    }

    public boolean isBlackBerry() {
        return DeviceInfo.isBlackBerry(getMACAddr());
    }

    public boolean isDroid() {
        return DeviceInfo.isDroid(getMACAddr());
    }

    @Override
    public boolean isTCPGenie() {
        return (isBadgeAssigned() && DeviceInfo.isTCPGenie(getMACAddr()));
    }

   public long getLastPingTime() {
        return bm.getLastPingTime();
    }
    
    public boolean isDND() {
        // The badge's DND flag is ignored when configuration disables DND for everyone, or
        // disables smartphone DND and the device type of this MAC is 4.
        return ((bm.isDND()) && !isDNDDisabled());
    }
    
    private boolean isDNDDisabled() {
        return (s.getConfig().isDisableDND() ||
         (s.getConfig().isDisableSmartPhoneDND() &&
          DeviceInfo.Profile.getDeviceType(getMACAddr()) == 4));
    }
    
    public boolean isCallOnHold() {
        return (getCallMan().isCallOnHold());
    }

    public String getCallStatus() {
        return (getState().getCallStatus());
    }

    /**
     * Returns null when the call manager reports no connection, so callers must check for null.
     */
    public BadgeStatus getBadgeStatus() {
        if (isConnected()) return new BadgeStatus(this);
        else return null;
    }

    public boolean isBuddy(Party p) {
        return (isBuddy(p.getName()));
    }

    public boolean isBuddy(String sUserName) {
        return (ui.sc.isBuddy(s, sUserName));
    }
    
    public boolean isVIPBuddy(Party p) {
        return (ui.sc.isVIPBuddy(s, p.getName()));
    }
    
    public boolean isAutoAnswer() {
        return (hasOptions(UserInfo.Options.boAutoAnswer));
    }
    
    public boolean isPhoneAccess() {
        return (hasOptions(UserInfo.Options.boPhoneAccess));
    }
    
    public boolean isAutoWhoCalled() {
        return (hasOptions(UserInfo.Options.boAutoWhoCalled));
    }
    
    public boolean isVerbalCallAnnouncement() {
        return (hasOptions(UserInfo.Options.boVerbalCallAnnouncement));
    }
    
    public boolean isFastCall() {
        return (hasOptions(UserInfo.Options.boFastCall));
    }
    
    public boolean isPressButtonToAccept() {
        return (hasOptions(UserInfo.Options.boPressButtonToAccept));
    }
    
    @Override
    public boolean isAnnounceThroughSpeaker() {
        // Phone clients always announce through the speaker, whatever the option says.
        return ((hasOptions(UserInfo.Options.boAnnounceThroughSpeaker)) ||
                (isPhoneClient()));
    }
    
    public boolean isAnnounceGroupCalls() {
        return (hasOptions(UserInfo.Options.boAnnounceGroupCalls));
    }
    
    public boolean isBlockVoiceMessages() {
        // A server-wide configuration flag can block voice messages for all users, whatever their
        // own option says.
        return ((hasOptions(UserInfo.Options.boBlockVoiceMessages)) ||
                (s.getConfig().isBlockVoiceMessages()));
    }
    
    public boolean isSimpleMenu() {
        return (false);
    }
    
    public boolean isPlayOlderFirst() {
        return (hasOptions(UserInfo.Options.boPlayOlderFirst));
    }

    public boolean isSpeakVMessageDate() {
        return (hasOptions(UserInfo.Options.boTimeStampPlayedMessages));
    }
    
    public boolean isSpeakTMessageDate() {
        return (hasOptions(UserInfo.Options.boTimeStampPlayedTMessages));
    }

    public boolean isVoiceprint(ISpeechPort sp) {
        return (false);
    }
    
    public Prompt getRingTone(Party p) {
        String sRingTone;
        // A user caller gets the ring tone from this user's buddy entries when one applies; any
        // other caller, or a user with no match, gets this user's own ring tone. Either name is
        // checked against the known ring tones.
        if (!p.isUser() || (sRingTone = getBuddyRingTone((User)p)) == null)
            sRingTone = getRingTone();
        return (new FilePrompt(sRingTone));
    }
    
    public String getRingTone() {
        return (checkRingTone(ui.o.getRingTone(getSystemInfo())));
    }
    
    private String getBuddyRingTone(User u) {
        BuddySet bs = getBuddySet();
        Buddy b;
        
        // An entry for the caller by name wins. Otherwise the first group buddy, in set order,
        // whose group has the caller as an immediate member supplies the tone. Null means no buddy
        // match.
        if ((b = bs.getBuddyWithName(u.getName())) != null)
            return (checkRingTone(b.getRingTone()));
        
        for (int i=0; i<bs.size(); i++) {
            b = bs.elementAt(i);
            if (Entity.isGroupName(b.getName())) {
                if (s.getGroupMan().getGroup(b.getName()).hasImmediateMember(u))
                    return (checkRingTone(b.getRingTone()));
            }
        }
        
        return (null);
    }
    
    private String checkRingTone(String sRingTone) {
        // A name not in UserMan's ring-tone list, including one missing from an old record, is
        // replaced by the system default tone.
        if (getUserMan().getRingTones().contains(sRingTone))
            return (sRingTone);
        else return (getSystemInfo().getDefaultRingTone());
    }
    
    public String getDeskPhone() {
        return (ui.p.sDeskPhone);
    }

    public String getHomePhone() {
        return (ui.p.sHomePhone);
    }

    public String getCellPhone() {
        return (ui.p.sCellPhone);
    }
    
    @Override
    public String getPagerPhone() {
        return (ui.p.sPagerPhone);
    }
    
    public String getSyvarioPhone() {
        return (ui.p.sSyvarioPhone);
    }
    
    public String getDynamicPhone() {
        return (ui.p.sDynamicPhone);
    }
    
    public long getDynamicPhoneTime() {
        return (ui.p.iDynamicPhoneTime);
    }

    /**
     * Takes the first non-empty of getSyvarioPhone(), then the desk phone. When both are empty it
     * allocates a dynamic phone, whereas the variant below only reads the stored dynamic phone,
     * which may be "".
     */
    public String getOrAllocSyvarioDeskOrDynamicPhone() {
        return (getSyvarioPhone().equals("") ?
                ((getDeskPhone().equals("")) ? allocateDynamicPhone() : getDeskPhone()) :
                getSyvarioPhone());
    }

    public String getSyvarioDeskOrDynamicPhone() {
        return (getSyvarioPhone().equals("") ?
                ((getDeskPhone().equals("")) ? getDynamicPhone() : getDeskPhone()) :
                getSyvarioPhone());
    }

    public String allocateDynamicPhone() {
        return (s.getDynamicPhoneMan().allocateDynamicPhone(this));
    }

    /**
     * Returns "" when no phone is set or when the telephony DID table gives no full number for the
     * phone.
     */
    public String getDIDPhone() {
        String sPhone = getSyvarioDeskOrDynamicPhone();
        if (!sPhone.equals("")) {
            String sDID = (getTelephonyInfo().dis.getDIDFullNumber(sPhone));
            if (sDID != null)
                return (sDID);
        }
        return ("");
    }

    public GroupSet getDepartments() {
        return s.getGroupMan().getDepartmentsWithMember(getName());
    }

    /**
     * Keeps the departments whose site name equals sSiteName exactly; an unknown site gives an
     * empty set.
     */
    public GroupSet getDepartments(String sSiteName) {
        GroupSet gs = getDepartments();
        GroupSet gsSite = new GroupSet();
        for (int i=0; i<gs.size(); i++) {
            if (gs.elementAt(i).getSiteName().equals(sSiteName))
				gsSite.addMulti(gs.elementAt(i));
		}

        return (gsSite);
    }

    public StringSet getCostCenters() {
        // This local variable hides the Server field s for the rest of the method, so any direct
        // server access added here must use this.s.
        String s;

        // Cost center billing info, most specific first:
        //   1) use cost center billing info directly assigned to this user (if any exists)
        //   2) else use cost center billing info from the user's departments (if any exist)
        //   3) else use cost center from user's site (if it exists)
        //   4) else there is no cost center billing info for this user
        if (!(s = ui.p.sCostCenter).equals(""))
            return (new StringSet(s));

        StringSet ss;
        if ((ss = getDepartments().getCostCenters()).size() > 0)
            return (ss);

        if (!(s = getSite().getCostCenter()).equals(""))
            return (new StringSet(s));

        return (new StringSet());
    }

    @Override
    public String getPIN() {
        // A PIN of the user's own wins. An ordinary user without one gets a randomly chosen
        // department PIN, so repeated calls can differ. A personal entry uses the owner's PIN, and
        // an address entry uses the PIN of its local site's PBX site. PhoneNumber.create() calls
        // this again each time.
        if (!ui.p.sPIN.equals(""))
            return (ui.p.sPIN);

        StringSet ssPINs;
        if (isOrdinary() && (ssPINs = getDepartments().getPINs()).size() > 0)
            return (ssPINs.chooseRandom());
        else if (isPersonal())
            return (getOwner().getPIN());
        else return (getLocalSite().getPBXSite().getPIN());
    }

    public boolean isVerbalGenieGreeting() {
        return (hasOptions(UserInfo.Options.boVerbalGenieGreeting));
    }

    public boolean isTonalGenieGreeting() {
        return (hasOptions(UserInfo.Options.boTonalGenieGreeting));
    }

    public boolean isAutoLogOut() {
        return (hasOptions(UserInfo.Options.boAutoLogOut));
    }

    public boolean isTour() {
        return (hasOptions(UserInfo.Options.boTour));
    }

    public boolean hasOptions(int iMask) {
        // Option reads and writes go through ui.o with the system info supplied, so the result
        // depends on both the user's settings and the system's.
        return (ui.o.hasOptions(iMask, getSystemInfo()));
    }
    
    public boolean areOptionsOverridden(int iMask) {
        return (ui.o.areOptionsOverridden(iMask, getSystemInfo()));
    }
    
    public int getOptions() {
        return (ui.o.getOptions(getSystemInfo()));
    }
    
    public void setOptions(int iMask, boolean bSet) {
        ui.o.setOptions(iMask, bSet, getSystemInfo());
    }
    
    public String getFirstName() {
        return (ui.p.sFirst);
    }
    
    public String getLastName() {
        return (ui.p.sLast);
    }
    
    public String getEMail() {
        return (ui.p.sEMail);
    }
    
    public String getLogin() {
        return (ui.p.sLogin);
    }
    
    @Override
    public boolean isIdentPhrase() {
        return (!getIdentPhrase().equals(""));
    }
    
    public Location getLocation() {
        return (s.getLocationMan().getLocation(getAPMACAddr()));
    }
    
    public String getLocationName() {
        return (s.getLocationMan().getExtName(getAPMACAddr()));
    }
    
    /**
     * Uses the location's qualified name when the access point maps to a known Location, and
     * otherwise the location manager's plain name.
     */
    public String getQualLocationName(String sDefaultSite) {
        Location l = getLocation();
        if (l == null) return (getLocationName());
        else return (l.getQualExtName(sDefaultSite));
    }

    @Override
    public Prompt getNamePrompt() {
        return (new FilePrompt(sName, getNamePromptText()));
    }
    
    public String getNamePromptText() {
        String sNickName;
        // A personal entry with a nickname in its owner's buddy list is announced by the nickname;
        // every other case uses the spoken name.
        if (isPersonal() && !(sNickName = getNickName()).equals(""))
            return (sNickName);
        else return (getSpokenName());
    }
    
    public String getNamePromptFile() {
        return (getPromptFile(sName));
    }
    
    public Prompt getFirstNamePrompt() {
        return (new FilePrompt(sName+"-First-Name", getFirstName()));
    }
    
    public String getFirstNamePromptFile() {
        return (getPromptFile(sName+"-First-Name"));
    }
    
    @Override
    public String getGreetingPromptFile() {
        return (getPromptFile(sName+"-Greeting"));
    }

    @Override
    public Prompt getGreetingPrompt() {
        return (new FilePrompt(sName+"-Greeting"));
    }

    @Override
    public Prompt getIdentPrompt() {
        // Tried in order: the recorded ident phrase, a personal entry's nickname read by text to
        // speech, then the name with its departments, and finally the bare name when there are no
        // departments.
        if (isIdentPhrase())
            return (new FilePrompt(sName+"-Ident", getIdentPhrase()));
        else if (isPersonal() && !getNickName().equals(""))
            return (new TTSPrompt(getNickName()));
        else {
            Prompt prDept = getDepartmentsPrompt();
            return (prDept == null ? getNamePrompt() : prDept);
        }
    }
    
    private Prompt getDepartmentsPrompt() {
        GroupSet gsDepts = getDepartments();
        if (gsDepts.size() == 0) return null;
        CatPrompt p = new CatPrompt();
        for (int i=0; i<gsDepts.size(); i++) {
            Group g = gsDepts.elementAt(i);
            p.add(g.getNamePrompt());
        }
        // The template places argument 1, the name prompt, before "P.in", then argument 2, all
        // department name prompts joined by AndPrompt.
        return (new FatPrompt("1,P.in,2", getNamePrompt(), new AndPrompt(p)));
    }
    
    @Override
    public String getIdentPromptText() {
        if (isIdentPhrase())
            return (getIdentPhrase());
        else if (isPersonal() && !getNickName().equals(""))
            return (getNickName());
        else {
            String sDept = getDepartmentsPromptText();
            return (sDept == null ? getNamePromptText() : sDept);
        }
    }
    
    private String getDepartmentsPromptText() {
        GroupSet gsDepts = getDepartments();
        if (gsDepts.size() == 0) return null;
        StringSet ss = new StringSet();
        for (int i=0; i<gsDepts.size(); i++) {
            Group g = gsDepts.elementAt(i);
            ss.add(g.getNamePromptText());
        }
        // Mirrors getDepartmentsPrompt() as text: for "Ann Lee" in departments Sales and Support,
        // the "T.%1 in %2" key gets "Ann Lee" and "Sales,Support".
        return (Text.format("T.%1 in %2", getNamePromptText(), ss.toDelimited(",")));
    }
    
    public String getIdentPromptFile() {
        return (getPromptFile(sName+"-Ident"));
    }
    
    /**
     * For non-personal users getOwner() returns this, so the lookup searches the user's own buddy
     * list for its own name.
     */
    public String getNickName() {
        User uOwner = getOwner();
        BuddySet bs = uOwner.ui.sc.bsBuddies;
        Buddy b = bs.getBuddyWithName(getName());
        if (b!=null)
            return (b.getNickName());
        else return ("");
    }
    
    @Override
    public void getFileNames(StringSet ssFileNames) {
        // Every user contributes the name and first-name prompt files. Only ordinary users add
        // greeting, ident, enrollment and lexicon files and the voice message and reminder files;
        // text messages add none.
        ssFileNames.addMulti(getNamePromptFile());
        ssFileNames.addMulti(getFirstNamePromptFile());
        if (isOrdinary()) {
            ssFileNames.addMulti(getGreetingPromptFile());
            ssFileNames.addMulti(getIdentPromptFile());
            ssFileNames.addMulti(s.getEnrollmentMan().getEnrollmentFileNames(getName()));
            ssFileNames.addMulti(s.getEnrollmentMan().getLexiconFileNames(getName()));
            vmm.getFileNames(ssFileNames);
            vrm.getFileNames(ssFileNames);
        }
    }
    
    public Group getChatGroup() {
        return ((ui.p.sChatGroup.equals("")) ? null :
                s.getGroupMan().getGroup(ui.p.sChatGroup));
    }

    /**
     * Only personal entries have a separate owner, looked up by ui.p.sOwner through UserMan; every
     * other type is its own owner.
     */
    public User getOwner() {
        if (isPersonal())
            return getUserMan().getUser(ui.p.sOwner);
        else return this;
    }
    
    public boolean isLocateable() {
        return DeviceInfo.isLocateable(getMACAddr());
    }
    
    public Prompt getLocationPrompt() {
        return (getLocationPrompt(this));
    }
    
    public Prompt getLocationPrompt(Party p) {
        return (s.getLocationMan().getLocationPrompt(getAPMACAddr(), p));
    }
    
    private String getPromptFile(String sRoot) {
        // For example, a prompts directory "/p" and root "alee-Greeting" give
        // "/p/alee-Greeting.wav".
        return (getSystemInfo().getPromptsDir() + "/" + sRoot + ".wav");
    }
    
    public String getPassword() {
        return ui.p.sPassword;
    }

    public String getPhonePassword() {
        return ui.p.sPhonePassword;
    }

    public int getCountNewTMessages() {
        return (tmm.getCountNew());
    }
    
    public int getCountUndeliveredVMessages() {
        return (vmm.getCountUndelivered());
    }
    
    public VMessageSet getVMessages() {
        return vmm.getMessages();
    }
    
    public VReminderSet getVReminders() {
        return vrm.getReminders();
    }
    
    @Override
    public boolean isForwarding() {
        // Personal and address entries with a desk phone forward whenever a line is free, skipping
        // the settings below. Otherwise mode 0 never forwards, every mode except 6 needs a free
        // line, mode 4 also needs voice mail access, and permissions must allow the mode. Then
        // when-mode 1 or 2 forwards always and 3 forwards only while not connected.
        if ((isPersonal() || isAddress()) &&
            !ui.p.sDeskPhone.equals(""))
            return (checkLinesAvailable());

        if (ui.fi.iForwarding == 0) return (false);
        
        if (ui.fi.iForwarding != 6 &&
            !checkLinesAvailable()) return (false);
        
        if (ui.fi.iForwarding == 4 &&
            getTelephonyInfo().sVoiceMailAccess.equals(""))
            return (false);
        
        if (!hasForwardingPermissions()) return (false);
        
        switch (ui.fi.iForwardWhen) {
            case 1                     : return (true);
            case 2                     : return (true);
            case 3                     : return (!isConnected());
            default                    : Debug.fail(); // Shouldn't happen
                                         return (false);
        }
    }
    
    public boolean isForwardingGroupCalls(String sGroupName) {
        // Requires a target user. An empty group name forwards calls from every group; otherwise
        // only the named group is forwarded.
        return (!getForwardingUserGC().equals("") &&
                (getForwardingGroupGC().equals("") || getForwardingGroupGC().equals(sGroupName)));
    }
    
    public String getForwardingUserGC() {
        return ui.fi.sUserNameGC;
    }
    
    public String getForwardingGroupGC() {
        return ui.fi.sGroupNameGC;
    }
    
    @Override
    public boolean isRecordUtterances() {
        // A user with no name, that is during login, follows the configuration flag instead of
        // group permissions.
        if (getName().equals(""))
            return (s.getConfig().isRecordLoginUtterances());
        else return (hasPermissions(GroupInfo.PermissionsInfo.pRecordUtterances));
    }
    
    public boolean isAllowIntersite() {
        return (hasPermissions(GroupInfo.PermissionsInfo.pIntersite));
    }

    private boolean checkLinesAvailable() {
        // Counts free lines at the user's site, which for personal entries is the owner's site.
        return (s.getPhoneMan().getCountLinesAvailable(getSite()) > 0);
    }

    private boolean isForwardingAlways() {
        // Unlike isForwarding(), this ignores line availability, voice mail access and the
        // connection state; it needs only a non-zero mode, when-mode 1 and permission.
        return ((ui.fi.iForwarding != 0) &&
            (ui.fi.iForwardWhen == 1 && hasForwardingPermissions()));
    }
    
    @Override
    public String getForwardingName() {
        if (ui.fi.iForwarding == 6)
            return ui.fi.sForwardingName;
        else return (null);
    }

    @Override
    public PhoneNumber getForwardingNo(Party pCaller) {
        // Personal entries with a desk phone dial it on their own behalf, while address entries
        // dial it with the caller as the party. Modes 1 to 3 pick a stored phone field, 4 voice
        // mail, and 5 the free-form number; mode 6 and any other value give null.
        if (isPersonal() &&
            !ui.p.sDeskPhone.equals(""))
            return (PhoneNumber.create(getSite(), this, ui.p.sDeskPhone, getPIN()));
        else if (isAddress() &&
            !ui.p.sDeskPhone.equals(""))
            return (PhoneNumber.create(getSite(), pCaller, ui.p.sDeskPhone, getPIN()));

        switch (ui.fi.iForwarding) {
            case 1                     : return (PhoneNumber.create(getSite(), this, ui.p.sDeskPhone, getPIN()));
            case 2                     : return (PhoneNumber.create(getSite(), this, ui.p.sCellPhone, getPIN()));
            case 3                     : return (PhoneNumber.create(getSite(), this, ui.p.sHomePhone, getPIN()));
            case 4                     : return (PhoneNumber.createVoiceMail(this));
            case 5                     : return (PhoneNumber.create(getSite(), this, ui.fi.sForwardingNo, getPIN()));
            default                    : return (null);
        }
    }

    @Override
    public boolean hasForwardingPermissions() {
        // User type 0 checks the forwarding mode, type 1 needs a desk phone the owner may call,
        // and type 2 is always allowed.
        switch (ui.p.iUserType) {
            case 0                     : return (hasForwardingPermissions(ui.fi.iForwarding));
            case 1                     : return (!ui.p.sDeskPhone.equals("") &&
                                                 getOwner().hasCallingPermissions(ui.p.sDeskPhone));
            case 2                     : return (true);
            default                    : Debug.fail(); // Shouldn't happen
                                         return (false);
        }
    }
    
    public boolean hasForwardingPermissions(int iForwarding) {
        // Modes 0 and 4 need no permission. Modes 1, 2, 3 and 5 check the target number. Mode 6
        // needs the forward-to-badges permission.
        switch (iForwarding) {
            case 0                     :
            case 4                     : return (true);
            case 1                     : return (hasForwardingPermissions(ui.p.sDeskPhone));
            case 2                     : return (hasForwardingPermissions(ui.p.sCellPhone));
            case 3                     : return (hasForwardingPermissions(ui.p.sHomePhone));
            case 5                     : return (hasForwardingPermissions(ui.fi.sForwardingNo));
            case 6                     : return (hasPermissions(GroupInfo.PermissionsInfo.pForwardToBadges));
            default                    : Debug.fail(); // Shouldn't happen
                                         return (false);
        }
    }

    private boolean hasCallingPermissions(String sPhoneNo) {
        return hasCallingPermissions(PhoneNumber.create(getSite(), this, sPhoneNo, getPIN()));
    }
        
    public boolean hasCallingPermissions(PhoneNumber pn) {
        // Internal numbers need the internal-call bit, toll-free numbers the toll-free bit, and
        // everything else the toll bit.
        if (pn.isInternal())
            return (hasPermissions(GroupInfo.PermissionsInfo.pInternalCalls));
        else if (pn.isTollFree())
            return (hasPermissions(GroupInfo.PermissionsInfo.pTollFreeCalls));
        else return (hasPermissions(GroupInfo.PermissionsInfo.pTollCalls));
    }

    public boolean hasForwardingPermissions(String sPhoneNo) {
        PhoneNumber pn = PhoneNumber.create(getSite(), this, sPhoneNo, getPIN());
        if (pn.isInternal())
            return (hasPermissions(GroupInfo.PermissionsInfo.pForwardToInternal));
        else if (pn.isTollFree())
            return (hasPermissions(GroupInfo.PermissionsInfo.pForwardToTollFree));
        else return (hasPermissions(GroupInfo.PermissionsInfo.pForwardToToll));
    }
    
    @Override
    public boolean isPageable() {
        // Ordinary users also need the paging option and paging permission. After that, a pager
        // phone is enough; failing that, a non-personal entry with an e-mail address qualifies
        // when system option 128 is on.
        if (isOrdinary() &&
            (!hasOptions(UserInfo.Options.boEnablePages) || !hasPagingPermissions()))
            return (false);
        return (!ui.p.sPagerPhone.equals("") ||
                ((!isPersonal() && !ui.p.sEMail.equals("")) && 
                 s.getSystemInfo().hasOptions(128L)));
    }
    
    public boolean isInCharger() {
        return bm.isInCharger();
    }
    
    public BadgeSettingSet getBadgeSettings(int iDeviceType) {
        // Settings are kept per device type and looked up with find() in ui.bi.bss.
        return ui.bi.bss.find(iDeviceType);
    }
    
    public boolean hasPagingPermissions() {
        // Type 1 entries check this entry's pager number against the owner's permissions; type 2
        // entries are always allowed.
        switch (ui.p.iUserType) {
            case 0                     : return (hasOrdinaryPagingPermissions());
            case 1                     : return (getOwner().hasOrdinaryPagingPermissions(ui.p.sPagerPhone));
            case 2                     : return (true);
            default                    : Debug.fail(); // Shouldn't happen
                                         return (false);
        }
    }

    private boolean hasOrdinaryPagingPermissions() {
        return hasOrdinaryPagingPermissions(ui.p.sPagerPhone);
    }

    private boolean hasOrdinaryPagingPermissions(String sPagerPhone) {
        PhoneNumber pn = PhoneNumber.create(getSite(), this, sPagerPhone, getPIN());
        // Any number that is not toll-free, internal ones included, needs the toll pager bit.
        if (!pn.isTollFree())
            return (hasPermissions(GroupInfo.PermissionsInfo.pTollPager));
        else return (hasPermissions(GroupInfo.PermissionsInfo.pTollFreePager));
    }

    public GroupSet getGroups() {
        return s.getGroupMan().getGroupsWithMember(getName());
    }
    
    public GroupSet getPanicGroups() {
        return s.getGroupMan().getPanicGroupsWithMember(getName());
    }
    
    public GroupSet getNonEveryoneGroups() {
        return s.getGroupMan().getNonEveryoneGroupsWithMember(getName());
    }
    
    public GroupSet getImmediateGroups() {
        return s.getGroupMan().getGroupsWithImmediateMember(getName());
    }
    
    public GroupSet getManagedGroups() {
        return s.getGroupMan().getManagedGroups(getName());
    }
    
    public GroupSet getDeviceManagedGroups() {
        return s.getGroupMan().getDeviceManagedGroups(getName());
    }
    
    public Prompt getGeniePrompt() {
        // The earcon comes before the verbal prompt, and with both options off the result is an
        // empty CatPrompt.
        CatPrompt p = new CatPrompt();
        if (isTonalGenieGreeting())
            p.add("P.genie_earcon");
        if (isVerbalGenieGreeting())
            p.add(getVerbalGeniePrompt());
        return (p);
    }
    
    // Say 'Ee, genie.' at most once per 6 minutes per user.
    private String getVerbalGeniePrompt() {
        // Example of the throttle: with iLastEE at 1,000,000, a call at 1,200,000 is below
        // 1,360,000 and gives "P.genie", while a call at 1,400,000 gives "P.ee_genie" and moves
        // iLastEE to 1,400,000.
        if (bFunnyGenie)
            return ("P.ee_genie");
        if (!isEE())
            return ("P.genie");
        long iTime = System.currentTimeMillis();
        if (iTime < iLastEE + 360000)
            return ("P.genie");
        iLastEE = iTime;
        return ("P.ee_genie");
    }
    
    public boolean isFunnyGenie() {
        return (bFunnyGenie);
    }
    
    public void setFunnyGenie(boolean bFunnyGenie) {
        this.bFunnyGenie = bFunnyGenie;
    }
    
    public boolean isNewFeaturesAnnounced() {
        return ui.p.bNewFeaturesAnnounced;
    }
    
    private boolean isEE() {
        // The static group may be null, and then no user qualifies.
        return (GroupMan.getEE() != null &&
                GroupMan.getEE().hasMember(this));
    }
    
    public void setGroups(GroupSet gs) {
        s.getGroupMan().setGroups(this, gs);
    }
    
    public void logout() {
        getUserMan().logoutUser(getName());
    }
    
    /**
     * Recording starts only when no voiceprint exists, system option bits 12 are set and the user
     * holds the permission; only then does the state change.
     */
    public boolean checkRecordVoiceprint(boolean bVoiceprintExists) {
        if (bVoiceprintExists) return (false);
        if (!getSystemInfo().hasOptions(12L)) return (false);
        if (!hasPermissions(GroupInfo.PermissionsInfo.pRecordVoiceprint)) return (false);
        cm.setState(new RecordVoiceprintCMState(cm, true));
        return (true);
    }

    public boolean checkNewVMessages(boolean bForceSpeaker, CMState csNext) {
        return (checkNewVMessages(cm, bForceSpeaker, csNext));
    }

    public boolean checkNewVMessages(CallMan cm, boolean bForceSpeaker, CMState csNext) {
        return (checkNewVMessages(cm, bForceSpeaker, csNext, false));
    }

    /**
     * Uses the passed call manager, not the field, so a caller can drive another call. Without new
     * messages, or on unified clients, it sends the message signal instead and returns false.
     */
    public boolean checkNewVMessages(CallMan cm, boolean bForceSpeaker, CMState csNext, boolean bIgnoreTouch) {
        if (areNewMessages() && !isUnifiedClient()) {
            cm.setState(new WhoCalledCMState(cm, bForceSpeaker, csNext, bIgnoreTouch));
            return (true);
        }
        else
        {
            getVMessageMan().sendVMessagesSignal();
            return (false);
        }
    }

    public boolean areNewMessages() {
        // New messages count only when the auto who-called option is on.
        return (isAutoWhoCalled() && vmm.areNewMessages());
    }

    /**
     * Enters the chat start state only when a chat group is set and ChatCall.find() has a call for
     * it.
     */
    public boolean checkActiveChatRoom() {
        ChatCall c;
        if ((!ui.p.sChatGroup.equals("")) &&
            ((c = ChatCall.find(getChatGroup())) != null)) {
            cm.setState(new StartChatCMState(cm, false));
            return (true);
        }
        return (false);
    }
    
    public boolean checkAutoLogin() {
        // An empty name means no user is assigned to this device yet, so the badge assignment
        // state starts.
        if (getName().equals("")) {
            cm.setState(new AssignBadgeCMState(cm, true));
            return (true);
        }
        return (false);
    }
    
    /**
     * When the access point's location lies in another site, the local site is updated: in memory
     * only for unnamed users, and through UserMan for named ones. It returns true only when a
     * welcome prompt state is entered.
     */
    public boolean checkChangeLocalSite(boolean bPlayWelcome) {
        Location l = getLocation();
        if (l != null) {
            String sLocalSite = l.getSite().getName();
            if (!sLocalSite.equals(ui.p.sLocalSite)) {
                if (getName().equals(""))
                    ui.p.sLocalSite = sLocalSite;
                else {
                    getUserMan().setLocalSite(getName(), l.getSite().getName());
                    // Don't play welcome on unified clients.
                    if (bPlayWelcome && !isUnifiedClient()) {
                        cm.setState(new PlayPromptCMState("ChangeLocalSite", cm,
                                new FatPrompt("P.welcome_to,1", getLocation().getSite().getNamePrompt())));
                        return (true);
                    }
                }
            }
        }
        return (false);
    }
    
    @Override
    public String getSortKey() {
        // Orders by last then first name, for example "Lee,Ann", and just "Lee" when the first
        // name is empty.
        if (ui.p.sFirst.equals("")) return (ui.p.sLast);
        else return (ui.p.sLast + "," + ui.p.sFirst);
    }

    @Override
    public EntityData getEntityData() {
        return (getUserData());
    }
    
    public UserData getUserData() {
        // The full snapshot gathers every per-user store; the methods below each carry just one of
        // them.
        return (new UserData(sName, ui, vmm.getMessages(), tmm.getMessages(),
                vrm.getReminders(), s.getEnrollmentMan().getEnrollmentsForUser(sName),
                getDepartments().getNames()));
    }

    public UserData getVMessageData() {
        return (new UserData(sName, vmm.getMessages()));
    }

    public UserData getTMessageData() {
        return (new UserData(sName, tmm.getMessages()));
    }

    public UserData getVReminderData() {
        return (new UserData(sName, vrm.getReminders()));
    }

    public UserData getEnrollmentData() {
        return (new UserData(sName, s.getEnrollmentMan().getEnrollmentsForUser(sName)));
    }

    public FreqDeptInfoSet getFreqDeptInfoSet(StringSet ssSites) {
        return (DeptCallMan.getFreqDeptInfoSet(getDepartments(), ssSites));
    }

    /**
     * Expired users are only collected by name and not swept. Others sweep voice messages and
     * reminders, which report files into ssFiles, and text messages, which report none.
     */
    public void sweep(long iNewestMessage, StringSet ssExpired, StringSet ssFiles) {
        if (isExpired())
            ssExpired.addMulti(getName());
        else {
            vmm.sweep(iNewestMessage, ssFiles);
            vrm.sweep(iNewestMessage, ssFiles);
            tmm.sweep(iNewestMessage);
        }
    }

    public boolean isExpired() {
        // An expire time of zero or less means the user never expires.
        return (ui.p.iExpireTime > 0 &&
                System.currentTimeMillis() > ui.p.iExpireTime);
    }

    @Override
    public User getUser() {
        return (this);
    }

    public void setContactCallInfo(ContactCallInfo cci) {
        this.cci = cci;
    }

    public ContactCallInfo getContactCallInfo() {
        return (cci);
    }

    public void setVMCallInfo(VMCallInfo vci) {
        this.vci = vci;
    }

    public VMCallInfo getVMCallInfo() {
        return (vci);
    }
    
    public long getRecordReminderCount() {
        return (ui.p.iRecordReminderCount);
    }
    
    /**
     * The announced flag is written through UserMan when the state is entered, before the
     * announcement has played.
     */
    public boolean checkNewFeaturesAnnounce(CMState csNext) {
        if (!isNewFeaturesAnnounced()) {
            cm.setState(new NewFeaturesCMState(cm, sName, csNext));
            getUserMan().setNewFeaturesAnnounced(getName(), true);
            return (true);
        }
        else return (false);
    }
    
    public boolean checkRecordReminderPlay(CMState csNext) {
        // The count is raised through UserMan before getRecordReminderCount() is read for the new
        // state.
        if (isRecordReminderPlay()) {
            getUserMan().addRecordReminderCount(getName());
            cm.setState(new RecordReminderCMState(cm, sName, getRecordReminderCount(), csNext));
            return (true);
        }
        else return (false);
    }

    public boolean checkAddToMultipleGroupsReminderPlay(CMState csNext) {
        if (isAddToMultipleGroupsReminderPlay()) {
            cm.setState(new AddToMultipleGroupsReminderCMState(cm, sName, csNext));
            return (true);
        }
        else return (false);
    }

    public boolean checkForwardReminderPlay(CMState csNext) {
        if (isForwarding()) {
            cm.setState(new ForwardReminderCMState(cm, sName, csNext));
            return (true);
        }
        else return (false);
    }

    public boolean isRecordReminderPlay() {
        // The reminder plays while configuration enables it and the first-name prompt file is
        // still missing.
        if (s.getConfig().isRecordReminderPrompt() &&
            (!Util.fileExists(getFirstNamePromptFile())))
            return(true);
        return(false);
    }
    
    public boolean isAddToMultipleGroupsReminderPlay() {
        return (s.getConfig().isAddToMultipleGroupsReminderPromptEnabled());
    }
    
    public boolean recognizeUtterance(int iSession, SRTParms srp) {
        // Recognition starts only when the utterance file exists and the user is not in an active
        // call state.
        if ((new File(srp.sFileName)).exists() && !isActive()) {
            cm.setState(new SRTMenuCMState(iSession, cm, srp));
            return (true);
        }
        else return (false);
    }
    
    public void addDeptCallInfo(StringSet ssNames) {
        GroupSet gs = getDepartments();
        // Each department appends its own call info to the same ssNames set.
        for (int i=0; i<gs.size(); i++)
            gs.elementAt(i).addDeptCallInfo(ssNames);
    }


    public void sendName() {
        cm.sendName();
    }

    @Override
    public String toString() {
        return getFullName();
    }
    
    @Override
    public String getVoice() {
        // Combines the persona's locale with the persona to pick the text-to-speech voice.
        return s.getLocaleMan().getTTSVoiceForPersona(getLocale(), getGeniePersona());
    }
}
