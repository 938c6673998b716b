/*
 * Holds everything stored per user: the profile, the call screening lists, the option bits with
 * ring tone and persona, the MAC address, forwarding, recent calls and badge settings. Each part
 * writes and reads itself in two forms. One is a positional binary protocol stream, where the
 * write order must match the read order. The other is a keyed VSData stream, where every field is
 * read against the matching part of a fallback UserInfo. Options keeps a timestamp and pulls newer
 * system-wide overrides from SystemInfo before any value is read or changed. merge runs a
 * three-way merge in which Options merges itself.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserInfo {
  private static final Logger log = LoggerFactory.getLogger(UserInfo.class);

  /**
   * Public and mutable. The constructors at 27 and 47 store these references without copying, so
   * two UserInfo objects can end up sharing a part.
   */
  public Profile p;
  public Screening sc;
  public Options o;
  public MACAddr ma;
  public ForwardingInfo fi;
  public RecentCallInfo rci;
  public BadgeInfo bi;

  /**
   * Shared static instance built by the no-argument constructor, so its profile names are empty
   * and isNull reports true. Its fields are public and can still be reassigned.
   */
  public static UserInfo uiNull = new UserInfo();

  /**
   * Stores each part as given; nothing is copied or checked for null.
   */
  public UserInfo(Profile p, Screening sc, Options o, MACAddr ma, ForwardingInfo fi, RecentCallInfo rci, BadgeInfo bi) {
    this.p = p;
    this.sc = sc;
    this.o = o;
    this.ma = ma;
    this.fi = fi;
    this.rci = rci;
    this.bi = bi;
  }

  /**
   * Fills forwarding, recent calls and badge settings with fresh empty parts.
   */
  public UserInfo(Profile p, Screening sc, Options o, MACAddr ma) {
    this(p, sc, o, ma, new ForwardingInfo(), new RecentCallInfo(), new BadgeInfo());
  }

  /**
   * Starts a new user from server configuration. The profile gets fingerprints of the default
   * passwords and the default desk phone. Options come from the configured defaults plus the
   * locale's default persona. Screening, MAC, recent calls and badge settings start empty.
   */
  public UserInfo(ServerConfig scon, LocaleMan lm) {
    this(new Profile(scon), new Screening(), new Options(scon, lm), new MACAddr(), new ForwardingInfo(scon),
        new RecentCallInfo(), new BadgeInfo());
    
  }

  /**
   * Shares every part with ui except the MAC address, so a later change to, say, ui.o is seen
   * through both objects.
   */
  public UserInfo(UserInfo ui, MACAddr ma) {
    this(ui.p, ui.sc, ui.o, ma, ui.fi, ui.rci, ui.bi);
  }

  /**
   * Deep copy: every part is copied through its own copy(), except the MAC address, whose
   * reference is shared.
   */
  public UserInfo(UserInfo ui) {
    p = ui.p.copy();
    sc = ui.sc.copy();
    o = ui.o.copy();
    ma = ui.ma;
    fi = ui.fi.copy();
    rci = ui.rci.copy();
    bi= ui.bi.copy();
  }

  /**
   * For creating a null UserInfo
   */
  public UserInfo() {
    // Every profile string starts empty, which makes isNull true for this object.
    this(new Profile(), new Screening(), new Options(), new MACAddr(), new ForwardingInfo(), new RecentCallInfo(),
        new BadgeInfo());
  }

  /**
   * @return a copy of this object.
   */
  public UserInfo copy() {
    // Goes through the constructor at 51, so it is a deep copy apart from the MAC address.
    return new UserInfo(this);
  }

  public MACAddr getMACAddr() {
    return ma;
  }
  
  public ForwardingInfo getForwardingInfo() {
    return fi;
  }

  public RecentCallInfo getRecentCallInfo() {
    return rci;
  }
  
  public BadgeInfo getBadgeInfo() {
    return bi;
  }

  /**
   * Decided only by the profile: a user whose first and last name are both empty counts as null,
   * whatever the other parts hold.
   */
  public boolean isNull() {
    return p.isNull();
  }

  /**
   * The part order here is the wire format and must stay identical to read at 106. Only the
   * profile part changes its layout with the peer's protocol version.
   */
  public void write(ProtocolDataOutputStream s) throws IOException {
    p.write(s);
    sc.write(s);
    o.write(s);
    ma.write(s);
    fi.write(s);
    rci.write(s);
    bi.write(s);
  }

  public static UserInfo read(ProtocolDataInputStream s) throws IOException {
    // Starts from the empty object only to have a target. Every part is then replaced by what is
    // read, in the same order that write used.
    UserInfo ui = new UserInfo();
    ui.p = Profile.read(s);
    ui.sc = Screening.read(s);
    ui.o = Options.read(s);
    ui.ma = MACAddr.read(s);
    ui.fi = ForwardingInfo.read(s);
    ui.rci = RecentCallInfo.read(s);
    ui.bi = BadgeInfo.read(s);
    return ui;
  }

  /**
   * Wraps the fields in a named set. The read at 134 looks for the same key.
   */
  public void write(VSDataOutputStream s, String sKey) {
    s.writeSet(sKey);
    write(s);
    s.endWriteSet();
  }

  public void write(VSDataOutputStream s) {
    p.write(s);
    sc.write(s);
    o.write(s);
    // The MAC address is written as one keyed value, not through a writer of its own like the
    // other parts.
    s.write("MAC Address", ma);
    fi.write(s);
    rci.write(s);
    bi.write(s);
  }

  /**
   * When the set is absent, a copy of the default is returned. The caller can then change the
   * result without altering uiDefault.
   */
  public static UserInfo read(VSDataInputStream s, String sKey, UserInfo uiDefault) throws DLException {
    if (!s.readSet(sKey))
      return uiDefault.copy();
    UserInfo ui = read(s, uiDefault);
    s.endReadSet();
    return ui;
  }

  /**
   * Each part is read with the matching part of uiDefault passed as its fallback, so uiDefault
   * must have every part non-null.
   */
  public static UserInfo read(VSDataInputStream s, UserInfo uiDefault) throws DLException {
    UserInfo ui = new UserInfo();
    ui.p = Profile.read(s, uiDefault.p);
    ui.sc = Screening.read(s, uiDefault.sc);
    ui.o = Options.read(s, uiDefault.o);
    ui.ma = s.read("MAC Address", uiDefault.ma);
    ui.fi = ForwardingInfo.read(s, uiDefault.fi);
    ui.rci = RecentCallInfo.read(s, uiDefault.rci);
    ui.bi = BadgeInfo.read(s, uiDefault.bi);
    return ui;
  }

  // reads only the default passwords and options
  public static UserInfo readDefault(VSDataInputStream s, String sKey, UserInfo uiDefault) throws DLException {
    if (!s.readSet(sKey))
      return uiDefault;
    UserInfo ui = new UserInfo(Profile.readDefault(s, uiDefault.p), new Screening(), Options.read(s, uiDefault.o),
        MACAddr.maNull, new ForwardingInfo(), new RecentCallInfo(), new BadgeInfo());
    s.endReadSet();
    return ui;
  }

  /**
   * The result of the merger is not used, so any merged values must reach this object through
   * in-place changes, as Options.merge does. si is handed to the merger so that option values from
   * all three sides are first brought up to date with system overrides.
   */
  public void merge(SystemInfo si, UserInfo uiOld, UserInfo uiBase) {
    new Merger(si).merge(this, uiOld, uiBase);
  }

  // ============================================================
  // Class Profile
  // ============================================================

  public static class Profile {

    /**
     * User type codes double as indexes into saUserTypes: 0 is ordinary, 1 personal contact, 2
     * address book entry. getUserTypeName throws ArrayIndexOutOfBoundsException for any other
     * value.
     */
    public static final int utOrdinary = 0;
    public static final int utPersonal = 1;
    public static final int utAddress = 2;
    public static final String[] saUserTypes = { "Ordinary User", "Personal Contact", "Address Book Entry" };

    // identification 
    public int iSerialNo;
    public int iUserType; // ordinary user, personal contact or address book entry
    public String sLogin;
    // authentication
    public String sPassword; // Fingerprint
    public String sPhonePassword; // Fingerprint 
    // vocab
    public String sLast;
    public String sFirst;
    public StringSet ssAltSpoken; // alt spoken names
    public String sIdentPhrase; // identification phrase

    // identity
    public String sEMail;
    public String sDeskPhone;
    public String sCellPhone;
    public String sHomePhone;
    public String sPagerPhone;
    public String sDepartment;

    // organization 
    public String sChatGroup;
    public String sEmployeeID;
    public String sCostCenter;
    public String sPIN;

    public String sOwner;

    // site 
    public String sSite;
    public String sLocalSite;

    /**
     * Times are longs and default to 0. Zero expire and dynamic phone times are passed through
     * unchanged to the date reads and writes.
     */
    public long iExpireTime;

    public String sDynamicPhone;
    public long iDynamicPhoneTime;
    public String sSyvarioPhone;

    public long iRecordReminderCount;
    public boolean bNewFeaturesAnnounced;
    public String sDialect;
    
    /**
     * Every string starts as empty rather than null, so the equals("") checks in isNull and
     * getFullName are safe on a fresh profile. Both sites start as the global site from SiteMan,
     * and bNewFeaturesAnnounced starts true.
     */
    public Profile() {
      this.iSerialNo = 0;
      this.iUserType = utOrdinary;
      this.sLogin = "";
      this.sPassword = "";
      this.sPhonePassword = "";
      this.sLast = "";
      this.sFirst = "";
      ssAltSpoken = new StringSet();
      this.sIdentPhrase = "";
      this.sEMail = "";
      this.sDeskPhone = "";
      this.sCellPhone = "";
      this.sHomePhone = "";
      this.sPagerPhone = "";
      this.sDepartment = "";
      this.sChatGroup = "";
      this.sEmployeeID = "";
      this.sCostCenter = "";
      this.sPIN = "";
      this.sOwner = "";
      this.sSite = SiteMan.getGlobal();
      this.sLocalSite = SiteMan.getGlobal();
      this.iExpireTime = 0;
      this.sDynamicPhone = "";
      this.iDynamicPhoneTime = 0;
      this.sSyvarioPhone = "";
      this.iRecordReminderCount = 0;
      this.bNewFeaturesAnnounced = true;
      this.sDialect = "";
    }
    
    /**
     * Strings are immutable and shared. The alternate spoken-name set is copied, so changing it on
     * the copy leaves the source alone.
     */
    public Profile(Profile p) {
      this.iSerialNo = p.iSerialNo;
      this.iUserType = p.iUserType;
      this.sLogin = p.sLogin;
      sPassword = p.sPassword;
      sPhonePassword = p.sPhonePassword;
      sLast = p.sLast;
      sFirst = p.sFirst;
      ssAltSpoken = p.ssAltSpoken.copy();
      sIdentPhrase = p.sIdentPhrase;
      sEMail = p.sEMail;
      sDeskPhone = p.sDeskPhone;
      sCellPhone = p.sCellPhone;
      sHomePhone = p.sHomePhone;
      sPagerPhone = p.sPagerPhone;
      sDepartment = p.sDepartment;
      sChatGroup = p.sChatGroup;
      sEmployeeID = p.sEmployeeID;
      sCostCenter = p.sCostCenter;
      sPIN = p.sPIN;
      sOwner = p.sOwner;
      sSite = p.sSite;
      sLocalSite = p.sLocalSite;
      iExpireTime = p.iExpireTime;
      sDynamicPhone = p.sDynamicPhone;
      iDynamicPhoneTime = p.iDynamicPhoneTime;
      this.sSyvarioPhone = p.sSyvarioPhone;
      iRecordReminderCount = p.iRecordReminderCount;
      bNewFeaturesAnnounced = p.bNewFeaturesAnnounced;
      this.sDialect = p.sDialect;
    }

    /**
     * The configured default passwords are stored only as fingerprints, the same form the password
     * fields hold everywhere else.
     */
    public Profile(ServerConfig scon) {
      this();
      sPassword = PKCrypto.makeFingerPrint(scon.getDefaultUserPassword());
      sPhonePassword = PhoneNumber.makeFingerPrint(scon.getDefaultPhonePassword());
      sDeskPhone = scon.getDefaultDeskPhoneNo();
    }

    /**
     * @param scon
     * @param sAltSpoken
     */
    public Profile(ServerConfig scon, String sAltSpoken) {
      // An empty alternate name is skipped, so an empty string never enters ssAltSpoken.
      this();
      if (!sAltSpoken.equals(""))
        ssAltSpoken.add(sAltSpoken);
    }
    
    /**
     * @param scon
     * @param sAltSpoken
     * @param sFirst
     * @param sLast
     */
    public Profile(ServerConfig scon, String sAltSpoken, String sFirst, String sLast) {
      this(scon, sAltSpoken, sFirst, sLast, "");
    }

    /**
     * Builds the login and email from the names. For example, first "Ann" and last "Lee" give
     * login "alee", and the email is that login followed by a fixed domain suffix.
     */
    public Profile(ServerConfig scon, String sAltSpoken, String sFirst, String sLast, String sIdentPhrase) {
      this();
      this.sFirst = sFirst;
      this.sLast = sLast;
      this.sIdentPhrase = sIdentPhrase;
      sLogin = makeLogin(sFirst, sLast);
      sEMail = sLogin + "@mail.example";
      if (!sAltSpoken.equals(""))
        ssAltSpoken.add(sAltSpoken);
    }

    public boolean isNull() {
      return sFirst.equals("") && sLast.equals("");
    }

    private String makeLogin(String sFirst, String sLast) {
      // Guarded so that charAt(0) is never called on an empty first name. First "" and last "Lee"
      // give plain "lee"; both empty give "".
      String sFirstLetter = sFirst.equals("") ? "" : "" + sFirst.charAt(0);
      return (sFirstLetter + sLast).toLowerCase();
    }

    public Profile(ServerConfig scon, String sEmail, String sAltSpoken) {
      this();
      sEMail = sEmail;
      // addNonEmpty ignores an empty alternate name, with the same effect as the explicit check in
      // the other constructors.
      ssAltSpoken.addNonEmpty(sAltSpoken);
    }
        
    public Profile copy() {
      return new Profile(this);
    }

    public String getUserTypeName() {
      return saUserTypes[iUserType];
    }

    /**
     * Collects the full name, every alternate spoken name and the trimmed ident phrase. An empty
     * full name or an ident phrase that is empty after trimming is not added.
     */
    public StringSet getSpokenNames() {
      StringSet ss = new StringSet();
      ss.addNonEmpty(getSpokenName());
      ss.add(ssAltSpoken);
      ss.addNonEmpty(sIdentPhrase.trim());
      return ss;
    }

    /**
     * Adds the bare first and last names on top of the spoken names. Ann Lee thus gives "Ann Lee",
     * "Ann" and "Lee" plus any alternates and the phrase.
     */
    public StringSet getFirstAndOrLastNames() {
      StringSet ss = getSpokenNames();
      ss.addNonEmpty(sFirst);
      ss.addNonEmpty(sLast);
      return ss;
    }

    /**
     * Avoids stray spaces. ("Ann","") gives "Ann", ("","Lee") gives "Lee", both empty give "".
     */
    public String getFullName() {
      if (sFirst.equals(""))
        return sLast;
      if (sLast.equals(""))
        return sFirst;
      return sFirst + " " + sLast;
    }

    public String getSpokenName() {
      return getFullName();
    }
    
    /**
     * Unlike getSpokenNames, this joins the names without a space and leaves out the ident phrase.
     * Ann and Lee give "Ann", "Lee" and "AnnLee", then the alternate names.
     */
    public StringSet getSpelledNames() {
      StringSet ssNames = new StringSet();
      if ( sFirst.length() > 0 )
        ssNames.add(sFirst);
      if ( sLast.length() > 0 )
        ssNames.add(sLast);
      if ( sFirst.length() > 0 && sLast.length() > 0 )
        ssNames.add(sFirst + sLast);
      ssNames.add(ssAltSpoken);
      return ssNames;
    }

    public boolean isOrdinary() {
      return iUserType == utOrdinary;
    }

    public boolean isAddress() {
      return iUserType == utAddress;
    }

    public boolean isPersonal() {
      return iUserType == utPersonal;
    }

    public String getDialect() {
      return sDialect;
    }


    /**
     * Positional layout shared with read at 448. The protocol version of the peer decides three
     * optional tails. Peers older than V7 get two placeholder strings, V1 and later get the
     * reminder count and flag, and V8 and later get the dialect. Any change here must be mirrored
     * there.
     */
    public void write(ProtocolDataOutputStream s) throws IOException {
      s.writeInt(iSerialNo);
      s.writeInt(iUserType);
      s.writeUTF(sLogin);
      s.writeUTF(sPassword);
      s.writeUTF(sPhonePassword);
      s.writeUTF(sLast);
      s.writeUTF(sFirst);
      ssAltSpoken.write(s);
      s.writeUTF(sIdentPhrase);
      s.writeUTF(sEMail);
      s.writeUTF(sDeskPhone);
      s.writeUTF(sCellPhone);
      s.writeUTF(sHomePhone);
      s.writeUTF(sPagerPhone);  
      s.writeUTF(sDepartment);
      s.writeUTF(sChatGroup);
      s.writeUTF(sEmployeeID);
      s.writeUTF(sCostCenter);
      s.writeUTF(sPIN);
      s.writeUTF(sOwner);
      s.writeUTF(sSite);
      s.writeUTF(sLocalSite);
      s.writeLong(iExpireTime);
      s.writeUTF(sDynamicPhone);
      s.writeLong(iDynamicPhoneTime);
      s.writeUTF(sSyvarioPhone);
      if (!s.peerCompatibility(ControlStream.V7)) {
        // placeholders for peers before V7
        s.writeUTF("");
        s.writeUTF("");
      }

      if (s.peerCompatibility(ControlStream.V1)) {

        s.writeLong(iRecordReminderCount);
        s.writeBoolean(bNewFeaturesAnnounced);
      }
      
      if (s.peerCompatibility(ControlStream.V8)) {
        s.writeUTF(sDialect);
      }

    }

    /**
     * Mirrors write exactly, including the version checks, so the stream stays aligned. A field
     * the peer's version does not carry gets its constructor default.
     */
    public static Profile read(ProtocolDataInputStream s) throws IOException {
      Profile p = new Profile();
      p.iSerialNo = s.readInt();
      p.iUserType = s.readInt();
      p.sLogin = s.readUTF();
      p.sPassword = s.readUTF();
      p.sPhonePassword = s.readUTF();
      p.sLast = s.readUTF();
      p.sFirst = s.readUTF();
      p.ssAltSpoken = StringSet.read(s);
      p.sIdentPhrase = s.readUTF();
      p.sEMail = s.readUTF();
      p.sDeskPhone = s.readUTF();
      p.sCellPhone = s.readUTF();
      p.sHomePhone = s.readUTF();
      p.sPagerPhone = s.readUTF(); 
      p.sDepartment = s.readUTF();
      p.sChatGroup = s.readUTF();
      p.sEmployeeID = s.readUTF();
      p.sCostCenter = s.readUTF();
      p.sPIN = s.readUTF();
      p.sOwner = s.readUTF();
      p.sSite = s.readUTF();
      p.sLocalSite = s.readUTF();
      p.iExpireTime = s.readLong();
      p.sDynamicPhone = s.readUTF();
      p.iDynamicPhoneTime = s.readLong();
      p.sSyvarioPhone = s.readUTF();
      // The two placeholder strings sent by pre-V7 peers are read and discarded only to stay in
      // step with the stream.
      if (!s.peerCompatibility(ControlStream.V7)) {
        // placeholders from peers before V7
        s.readUTF();
        s.readUTF();
      }

      // These defaults apply when the peer is too old to send the values. The constructor already
      // sets the same values; they are set again here next to the version check.
      p.iRecordReminderCount = 0;
      p.bNewFeaturesAnnounced = true;
      if (s.peerCompatibility(ControlStream.V1)) {
        p.iRecordReminderCount = s.readLong();
        p.bNewFeaturesAnnounced = s.readBoolean();
      }
      
      p.sDialect = "";
      if (s.peerCompatibility(ControlStream.V8)) {
        p.sDialect = s.readUTF();
      }
      return p;
    }

    /**
     * Passwords are written through writeFingerPrint and the group, owner and sites as entity
     * names. The other fields are plain keyed values, written in a fixed order.
     */
    public void write(VSDataOutputStream s) {
      s.write("Serial No", iSerialNo);
      s.write("User Type", saUserTypes, iUserType);
      s.write("User ID", sLogin);
      s.writeFingerPrint("Password", sPassword);
      s.writeFingerPrint("Phone Password", sPhonePassword);
      s.write("Last Name", sLast);
      s.write("First Name", sFirst);
      s.write("Alt Spoken Names", ssAltSpoken);
      s.write("Ident Phrase", sIdentPhrase);
      s.write("Email Address", sEMail);
      s.write("Desk Phone", sDeskPhone);
      s.write("Cell Phone", sCellPhone);
      s.write("Home Phone", sHomePhone);
      s.write("Pager Phone", sPagerPhone);
      s.writeEntityName("Conference Group", sChatGroup);
      s.write("Employee ID", sEmployeeID);
      s.write("Cost Center", sCostCenter);
      s.write("PIN", sPIN);
      s.writeEntityName("Owner", sOwner);
      s.writeEntityName("Site", sSite);
      s.writeEntityName("Local Site", sLocalSite);
      s.writeDate("Expire Time", iExpireTime);
      s.write("Dynamic Phone", sDynamicPhone);
      s.writeDate("Dynamic Phone Timestamp", iDynamicPhoneTime);
      s.write("Syvario Phone", sSyvarioPhone);
      s.write("Record Reminder Count", iRecordReminderCount);
      s.write("New Features Announced", bNewFeaturesAnnounced);
      s.write("Dialect", sDialect);
    }

    public static Profile read(VSDataInputStream s, Profile pDefault) throws DLException {
      Profile p = new Profile();
      // User type is read before the rest because later reads use it. Login and first name are
      // passed whether the user is ordinary, and owner whether the user is a personal contact.
      p.iUserType = s.read("User Type", saUserTypes, pDefault.iUserType);
      p.iSerialNo = s.read("Serial No", pDefault.iSerialNo);
      // Two key names are passed; the keyed writer at 499 stores the login under "User ID".
      p.sLogin = s.readLoginName("Login Name", "User ID", pDefault.sLogin, p.isOrdinary());
      p.sPassword = s.readFingerPrint("Encrypted Password", "Password", pDefault.sPassword);
      p.sPhonePassword = s.readFingerPrint("Phone Password", pDefault.sPhonePassword);
      // The last name is passed true unconditionally, while the first name at 535 passes the
      // ordinary-user flag.
      p.sLast = s.readName("Last Name", pDefault.sLast, true);
      p.sFirst = s.readName("First Name", pDefault.sFirst, p.isOrdinary());
      p.ssAltSpoken = s.readNames("Alt Spoken Names", pDefault.ssAltSpoken);
      p.sIdentPhrase = s.readIdentPhrase("Ident Phrase", pDefault.sIdentPhrase);
      p.sEMail = s.readEMailAddr("Email Address", pDefault.sEMail);
      p.sDeskPhone = s.readPhoneNo("Desk Phone", pDefault.sDeskPhone);
      p.sCellPhone = s.readPhoneNo("Cell Phone", pDefault.sCellPhone);
      p.sHomePhone = s.readPhoneNo("Home Phone", pDefault.sHomePhone);
      p.sPagerPhone = s.readPhoneNo("Pager Phone", pDefault.sPagerPhone);
      p.sChatGroup = s.readGroupName("Conference Group", pDefault.sChatGroup, false);
      p.sEmployeeID = s.read("Employee ID", pDefault.sEmployeeID);
      p.sCostCenter = s.read("Cost Center", pDefault.sCostCenter);
      p.sPIN = s.read("PIN", pDefault.sPIN);
      // The flag is true only for personal contacts.
      p.sOwner = s.readOrdinaryUserName("Owner", pDefault.sOwner, p.iUserType == Profile.utPersonal);
      p.sSite = s.readSiteName("Site", pDefault.sSite, true);
      p.sLocalSite = s.readSiteName("Local Site", pDefault.sSite, true);
      p.iExpireTime = s.readDate("Expire Time", pDefault.iExpireTime);
      p.sDynamicPhone = s.read("Dynamic Phone", pDefault.sDynamicPhone);
      p.iDynamicPhoneTime = s.readDate("Dynamic Phone Timestamp", pDefault.iDynamicPhoneTime);
      p.sSyvarioPhone = s.read("Syvario Phone", pDefault.sSyvarioPhone);
      p.iRecordReminderCount = s.read("Record Reminder Count", pDefault.iRecordReminderCount);
      p.bNewFeaturesAnnounced = s.read("New Features Announced", pDefault.bNewFeaturesAnnounced);
      p.sDialect = s.read("Dialect", pDefault.sDialect);
      return p;
    }

    // reads only the default passwords
    public static Profile readDefault(VSDataInputStream s, Profile pDefault) throws DLException {
      Profile p = new Profile();
      p.sPassword = s.readFingerPrint("Encrypted Password", "Password", pDefault.sPassword);
      p.sPhonePassword = s.readFingerPrint("Phone Password", pDefault.sPhonePassword);
      return p;
    }
  } // Profile

  // ============================================================
  // Class Screening
  // ============================================================

  public static class Screening {
    /**
     * Screening modes, as isBlocked applies them. In cscAccept callers are let through unless the
     * block list catches them. In cscBlock callers are blocked unless the accept list lets them
     * through. saScreening holds their labels in the same order.
     */
    public static final int cscAccept = 0;
    public static final int cscBlock = 1;
    
    public int iCallScreening;
    public StringSet ssBlock;
    public StringSet ssAccept;
    public BuddySet bsBuddies;
    
    public static String[] saScreening = { "Accept", "Block" };

    /**
     * Stores the sets as given; the copy constructor at 591 is the one that copies them.
     */
    public Screening(int iCallScreening, StringSet ssBlock, StringSet ssAccept, BuddySet bsBuddies) {
      this.iCallScreening = iCallScreening;
      this.ssBlock = ssBlock;
      this.ssAccept = ssAccept;
      this.bsBuddies = bsBuddies;
    }

    public Screening(Screening sc) {
      iCallScreening = sc.iCallScreening;
      ssBlock = sc.ssBlock.copy();
      ssAccept = sc.ssAccept.copy();
      bsBuddies = sc.bsBuddies.copy();
    }

    public Screening() {
      this(cscAccept, new StringSet(), new StringSet(), new BuddySet());
    }

    public Screening copy() {
      return new Screening(this);
    }

    /**
     * Looks the buddy names up as entities on the server and expands them before matching. A user
     * reached only through an expanded buddy entry therefore still counts.
     */
    public boolean isBuddy(Server s, String sUserName) {
      return Entity.getEntities(s, bsBuddies.getNames()).expand().getNames().contains(sUserName);
    }

    /**
     * Matches only names stored directly in the buddy set, with no expansion.
     */
    public boolean isImmediateBuddy(String sName) {
      return bsBuddies.findName(sName) != -1;
    }

    /**
     * Both lists together, the names that depart from the current mode's default.
     */
    public StringSet getExceptions() {
      return ssBlock.union(ssAccept);
    }

    public boolean isException(String sException) {
      return ssBlock.contains(sException) || ssAccept.contains(sException);
    }

    public boolean isVIPBuddy(Server s, String sUserName) {
      return bsBuddies.isVIPBuddy(s, sUserName);
    }

    /**
     * Direct entries win over expanded ones. In accept mode an empty block list never blocks.
     * Otherwise a caller is blocked if named directly in the block list, or if reached through the
     * expanded block list and not through the expanded accept list. In block mode an empty accept
     * list blocks everyone. A caller named directly in the accept list passes. Otherwise the
     * caller passes only if reached through the expanded accept list and not through the expanded
     * block list. Example: block mode, accept {teamX} expanding to bob, block {bob} gives bob
     * blocked.
     */
    public boolean isBlocked(Server s, String sUserName) {
      switch (iCallScreening) {
      case cscAccept:
        return !ssBlock.isEmpty() && (isInBlockImmediate(s, sUserName) || isInBlock(s, sUserName) && !isInAccept(s, sUserName));
      case cscBlock:
        return ssAccept.isEmpty() || !isInAcceptImmediate(s, sUserName) && (!isInAccept(s, sUserName) || isInBlock(s, sUserName));
      default:
        // An unknown mode value reports failure through Debug and then lets the call through.
        Debug.fail();
        return false;
      }
    }

    /**
     * @param s
     * @param sUserName
     * @return true when specified user name is in the accept list
     */
    private boolean isInAcceptImmediate(Server s, String sUserName) {
      return Entity.getEntities(s, ssAccept).getNames().contains(sUserName);
    }

    /**
     * @param s
     * @param sUserName
     * @return true when specified user name is in the block list
     */
    private boolean isInBlockImmediate(Server s, String sUserName) {
      return Entity.getEntities(s, ssBlock).getNames().contains(sUserName);
    }

    private boolean isInAccept(Server s, String sUserName) {
      return Entity.getEntities(s, ssAccept).expand().getNames().contains(sUserName);
    }

    private boolean isInBlock(Server s, String sUserName) {
      return Entity.getEntities(s, ssBlock).expand().getNames().contains(sUserName);
    }

    /**
     * Buddies are compared by their names alone, so other state held in BuddySet does not affect
     * equality.
     */
    public boolean isEqual(Screening sc) {
      if (iCallScreening != sc.iCallScreening)
        return false;
      if (!ssBlock.isEqual(sc.ssBlock) || !ssAccept.isEqual(sc.ssAccept))
        return false;
      if (!bsBuddies.getNames().isEqual(sc.bsBuddies.getNames()))
        return false;
      return true;
    }
    
    /**
     * bBlock picks the direction. bOnly and bExcept pick "only these" or "all except these", and
     * bBuddies adds the buddy names to ssNames.
     */
    public void update(boolean bBlock, boolean bOnly, boolean bExcept, boolean bBuddies, StringSet ssNames) {
      if (bBlock) {
        block(bOnly, bExcept, bBuddies, ssNames);
      } else {
        accept(bOnly, bExcept, bBuddies, ssNames);
      }
    }


    /**
     * "Block only X" switches to accept mode and lists X in the block list. "Block all except X"
     * switches to block mode and lists X in the accept list. With no names and no buddies,
     * everyone is blocked. A plain "block X" adds X to the block list and keeps the current mode.
     * setScreening empties both lists first, so the only and except cases replace earlier lists.
     */
    private void block(boolean bOnly, boolean bExcept, boolean bBuddies, StringSet ssNames) {
      if (bOnly) {
        setScreening(cscAccept);
        if (bBuddies)
          addBlock(bsBuddies.getNames());
        addBlock(ssNames);
      } else if (bExcept) {
        setScreening(cscBlock);
        if (bBuddies)
          addAccept(bsBuddies.getNames());
        addAccept(ssNames);
      } else if (!bBuddies && ssNames.size() == 0) {
        setScreening(cscBlock);
      } else {
        if (bBuddies)
          addBlock(bsBuddies.getNames());
        addBlock(ssNames);
      }
    }

    /**
     * Mirrors block. "Accept only X" becomes "block all except X", and "accept all except X"
     * becomes "block only X". With nothing named, everyone is accepted; otherwise X is added to
     * the accept list in the current mode.
     */
    private void accept(boolean bOnly, boolean bExcept, boolean bBuddies, StringSet ssNames) {
      if (bOnly) {
        block(false, true, bBuddies, ssNames);
      } else if (bExcept) {
        block(true, false, bBuddies, ssNames);
      } else if (!bBuddies && ssNames.size() == 0) {
        setScreening(cscAccept);
      } else {
        if (bBuddies)
          addAccept(bsBuddies.getNames());
        addAccept(ssNames);
      }
    }

    /**
     * Both lists are cleared whenever the mode changes, since entries made under the old mode
     * would mean the opposite under the new one.
     */
    private void setScreening(int iCallScreening) {
      this.iCallScreening = iCallScreening;
      ssBlock.empty();
      ssAccept.empty();
    }

    /**
     * Removing the names from the other list keeps them from sitting in both lists at once.
     * addAccept does the same in the other direction.
     */
    private void addBlock(StringSet ssNames) {
      ssBlock.add(ssNames);
      ssAccept.remove(ssNames);
    }

    private void addAccept(StringSet ssNames) {
      ssAccept.add(ssNames);
      ssBlock.remove(ssNames);
    }

    /**
     * Field order must match read at 740.
     */
    public void write(DataOutputStream s) throws IOException {
      s.writeInt(iCallScreening);
      ssBlock.write(s);
      ssAccept.write(s);
      bsBuddies.write(s);
    }

    public static Screening read(DataInputStream s) throws IOException {
      int iCallScreening = s.readInt();
      StringSet ssBlock = StringSet.read(s);
      StringSet ssAccept = StringSet.read(s);
      BuddySet bsBuddies = BuddySet.read(s);
      return new Screening(iCallScreening, ssBlock, ssAccept, bsBuddies);
    }

    public void write(VSDataOutputStream s) {
      s.write("Call Blocking", saScreening, iCallScreening);
      s.writeEntityNames("Block List", ssBlock);
      s.writeEntityNames("Accept List", ssAccept);
      bsBuddies.write(s, "Buddies");
    }

    /**
     * Each field is read with the matching default.
     */
    public static Screening read(VSDataInputStream s, Screening scDefault) throws DLException {
      int iCallScreening = s.read("Call Blocking", saScreening, scDefault.iCallScreening);
      StringSet ssBlock = s.readScreeningNames("Block List", scDefault.ssBlock);
      StringSet ssAccept = s.readScreeningNames("Accept List", scDefault.ssAccept);
      BuddySet bsBuddies = BuddySet.read(s, "Buddies", scDefault.bsBuddies);
      return new Screening(iCallScreening, ssBlock, ssAccept, bsBuddies);
    }
    
  } // Screening

  // ============================================================
  // class Options
  // ============================================================

  public static class Options {

    /**
     * Each constant is one bit of iOptions. Bit i corresponds to entry i of saOptions and of
     * saOverrides. saOptions names bits 0 to 26, and saOverrides covers 0 to 29.
     */
    public static final int boNone = 0;
    public static final int boVerbalCallAnnouncement = bit(0);
    public static final int boVerbalGenieGreeting = bit(1);
    public static final int boTonalGenieGreeting = bit(2);
    public static final int boAutoAnswer = bit(3);
    public static final int boAutoWhoCalled = bit(4);
    public static final int boOutOfRangeAlert = bit(5);
    public static final int boLowBatteryAlert = bit(6);
    public static final int boAutoLogOut = bit(7);
    public static final int boTour = bit(8);
    public static final int boLostBadgeFinder = bit(9);
    public static final int boVMessageAlert = bit(10);
    public static final int boTMessageAlert = bit(11);
    public static final int boDisableAlertsInDND = bit(12);
    public static final int boSimpleMenu = bit(13);
    public static final int boPlayOlderFirst = bit(14);
    public static final int boTimeStampPlayedMessages = bit(15);
    public static final int boFastCall = bit(16);
    public static final int boVMessageReminder = bit(17);
    public static final int boTMessageReminder = bit(18);
    public static final int boDNDMessageReminder = bit(19);
    public static final int boEnablePages = bit(20);
    public static final int boAnnounceThroughSpeaker = bit(21);
    public static final int boPressButtonToAccept = bit(22);
    public static final int boAnnounceGroupCalls = bit(23);
    public static final int boBlockVoiceMessages = bit(24);
    public static final int boPhoneAccess = bit(25);
    public static final int boTimeStampPlayedTMessages = bit(26);
    public static final int boReserved3 = bit(27);
    public static final int boRingTone = bit(28);
    public static final int boGeniePersona = bit(29);

    /**
     * Indexes of the two override slots that carry strings rather than flags. update checks for
     * them by these numbers.
     */
    public static final int iRingToneBit = 28;
    public static final int iGeniePersonaBit = 29;

    /**
     * The announcement defaults are bits 0 to 4 plus bit 24. boDefault ORs them with the alert
     * defaults.
     */
    public static final int boAnnouncementDefaults = boVerbalCallAnnouncement | boVerbalGenieGreeting |
        boTonalGenieGreeting | boAutoAnswer | boAutoWhoCalled | boBlockVoiceMessages ;
    public static final int boAlertDefaults = boOutOfRangeAlert | boLowBatteryAlert | boAutoLogOut | 
        boVMessageAlert | boTMessageAlert | boVMessageReminder | 
        boTMessageReminder | boTMessageReminder; 
    public static final int boDefault = boAnnouncementDefaults | boAlertDefaults;

    /**
     * Not referenced in this file.
     */
    public static final String sDefaultRingTone = "Ring-Tone-01";

    /**
     * Not referenced in this file.
     */
    public static final int cMaxOptions = 32;

    public static final String[] saOptions = { "Verbal Call Announcement", "Verbal Genie Greeting", "Tonal Genie Greeting", "Auto Answer",
        "Auto Who Called", "Out Of Range Alert", "Low Battery Alert", "Auto Logout", "AP Tour", "Lost Badge Finder", "VMessage Alert",
        "TMessage Alert", "Disable Alerts In DND", "Simple Menus", "Play Older Messages First", "Timestamp Played Messages",
        "Fast Call Setup", "VMessage Reminder", "TMessage Reminder", "DND Reminder", "Enable Pages", "Announce Through Speaker",
        "Press Button To Accept Call", "Announce Group Calls", "Block Voice Messages", "Enable Genie Access From Phone", "Timestamp Played Text Messages"};
    
    public static final String[] saOverrides = { "Override Opt Verbal Call Announcement",
        "Override Opt Verbal Genie Greeting", "Override Opt Tonal Genie Greeting", "Override Opt Auto Answer",
        "Override Opt Auto Who Called", "Override Opt Out Of Range Alert", "Override Opt Low Battery Alert",
        "Override Opt Auto Logout", "Override Opt AP Tour", "Override Opt Lost Badge Finder",
        "Override Opt VMessage Alert", "Override Opt TMessage Alert", "Override Opt Disable Alerts In DND",
        "Override Opt Simple Menus", "Override Opt Play Older Messages First",
        "Override Opt TimeStamp Played Messages", "Override Opt Fast Call Setup",
        "Override Opt VMessage Reminder", "Override Opt TMessage Reminder", "Override Opt DND Reminder",
        "Override Opt Enable Pages", "Override Opt Announce Through Speaker",
        "Override Opt Press Button To Accept Call", "Override Opt Announce Group Calls",
        "Override Opt Block Voice Messages", "Override Opt Enable Genie Access From Phone",
        "Override Opt Timestamp Played Text Messages", "Override Opt Reserved 3", "Override Opt Ring Tone",
        "Override Opt Genie Persona" };

    /**
     * iTime is the millisecond time of the last sync with system overrides. update compares it
     * with SystemInfo's times.
     */
    public int iOptions;
    public String sRingTone;
    public String sGeniePersona;
    public long iTime;

    public Options(int iOptions, String sRingTone, String sGeniePersona, long iTime) {
      this.iOptions = iOptions;
      this.sRingTone = sRingTone;
      this.sGeniePersona = sGeniePersona;
      this.iTime = iTime;
    }

    /**
     * iTime 0 means the first update applies every override whose time is above 0.
     */
    public Options() {
      this(boNone, "", "" ,0);
    }

    public Options(Options o) {
      iOptions = o.iOptions;
      sRingTone = o.sRingTone;
      sGeniePersona = o.sGeniePersona;
      iTime = o.iTime;
    }

    /**
     * Initial values come from server configuration and the locale's default persona. iTime starts
     * at 0, so the first update pulls in all set system overrides.
     */
    public Options(ServerConfig scon, LocaleMan lm) {
      iOptions = scon.getDefaultOptions();
      sRingTone = scon.getDefaultRingTone();
      sGeniePersona = lm.getDefaultPersona();
      iTime = 0;
    }

    public Options copy() {
      return new Options(this);
    }

    /**
     * Goes through hasOptions with si, so any pending system override is applied before the bit is
     * tested.
     */
    public boolean isPhoneAccess(SystemInfo si) {
      return hasOptions(boPhoneAccess, si);
    }

    public boolean hasOptions(int iMask, SystemInfo si) {
      update(si);
      return hasOptions(iMask);
    }

    public int getOptions(SystemInfo si) {
      update(si);
      return iOptions;
    }

    /**
     * Looks only at the system override record; this user's bits and time play no part.
     */
    public boolean areOptionsOverridden(int iMask, SystemInfo si) {
      return si.oi.areOverridden(iMask);
    }

    /**
     * hasOptions already runs update, and the second update returns at once because iTime was just
     * stamped. The bits change only when the current answer differs. With a multi-bit mask and
     * bSet false, a mask that is only partly set already reports false, so its set bits are not
     * cleared.
     */
    public void setOptions(int iMask, boolean bSet, SystemInfo si) {
      if (hasOptions(iMask, si) != bSet) {
        update(si);
        setOptions(iMask, bSet);
      }
    }

    public String getRingTone(SystemInfo si) {
      update(si);
      return sRingTone;
    }

    /**
     * This method gets the Genie persona after applying system overrides.
     * 
     * @param si = system info
     * @return the persona name
     */
    public String getGeniePersona(SystemInfo si) {
      update(si);
      return sGeniePersona;
    }
    
    /**
     * update runs before the new value is stored so that the stamped iTime is later than any
     * existing override. A later update then does not replace the user's new tone with an older
     * system value.
     */
    public void setRingTone(String sRingTone, SystemInfo si) {
      if (!sRingTone.equals(this.sRingTone)) {
        update(si);
        this.sRingTone = sRingTone;
      }
    }
    
    /**
     * This method sets the Genie personality type.
     * 
     * @param sGeniePersona
     * @param si
     */
    public void setGeniePersona(String sGeniePersona, SystemInfo si) {
      
      // Same order as setRingTone, so an older persona override does not overwrite the new value
      // on the next read.
      if(!sGeniePersona.equals(this.sGeniePersona)) {
        update(si);
        this.sGeniePersona = sGeniePersona;
      }
      
    }

    /**
     * Returns early when this object synced after the system info last changed. Otherwise every
     * override slot whose time is newer than iTime is copied in. Slot 28 gives the ring tone, slot
     * 29 the persona, and every other slot sets or clears its bit. iTime is then stamped with the
     * current time. Example: iTime 100, si.iTime 500, slot 3 time 300 and slot 5 time 50: only
     * auto answer is updated.
     */
    public void update(SystemInfo si) {
      if (iTime > si.iTime)
        return;
      for (int i = 0; i < saOverrides.length; i++) {
        if (si.oi.iTimes[i] > iTime) {
          switch (i) {
          case iRingToneBit:
            sRingTone = si.oi.sRingTone;
            break;
          case iGeniePersonaBit:
            sGeniePersona = si.oi.sGeniePersona;
            break;
          default:
            setOptions(1 << i, si.oi.hasOption(i));
          }
        }
      }
      iTime = System.currentTimeMillis();
    }

    public boolean hasOption(int iOption) {
      return hasOptions(1 << iOption);
    }

    public void setOption(int iOption, boolean bSet) {
      setOptions(1 << iOption, bSet);
    }

    /**
     * True only when every bit in the mask is set. A mask of 0 is always true.
     */
    public boolean hasOptions(int iMask) {
      return (iOptions & iMask) == iMask;
    }

    public void setOptions(int iMask, boolean bSet) {
      if (bSet)
        iOptions |= iMask;
      else
        iOptions &= ~iMask;
    }

    /**
     * Binary order mirrors read at 980.
     */
    public void write(DataOutputStream s) throws IOException {
      s.writeInt(iOptions);
      s.writeUTF(sRingTone);
      s.writeUTF(sGeniePersona);
      s.writeLong(iTime);
    }

    public static Options read(DataInputStream s) throws IOException {
      int iOptions = s.readInt();
      String sRingTone = s.readUTF();
      String sGeniePersona = s.readUTF();
      long iTime = s.readLong();
      return new Options(iOptions, sRingTone, sGeniePersona, iTime);
    }

    /**
     * The option bits are written against saOptions and the strings and sync time under fixed
     * keys, in the order read at 995 uses.
     */
    public void write(VSDataOutputStream s) {
      s.write(saOptions, iOptions);
      s.write("Ring Tone", sRingTone);
      s.write("Genie Persona", sGeniePersona);
      s.write("Time Last Update", iTime);
    }

    public static Options read(VSDataInputStream s, Options oDefault) throws DLException {
      int iOptions = s.read(saOptions, oDefault.iOptions);
      String sRingTone = s.read("Ring Tone", oDefault.sRingTone);
      String sGeniePersona = s.read("Genie Persona", oDefault.sGeniePersona);
      long iTime = s.read("Time Last Update", oDefault.iTime);
      return new Options(iOptions, sRingTone, sGeniePersona, iTime);
    }
    
    private static int bit(int i) {
      return 1 << i;
    }
    
    public void merge(Merger m, SystemInfo si, Options oOld, Options oBase) {
      // The getters run update on all three Options objects, so oOld and oBase are also changed,
      // and each value compared already includes system overrides. iTime is stamped last so that
      // earlier overrides are not applied again over the merged values.
      sRingTone = (String) m.merge(getRingTone(si), oOld.getRingTone(si), oBase.getRingTone(si));
      sGeniePersona = (String) m.merge(getGeniePersona(si), oOld.getGeniePersona(si), oBase.getGeniePersona(si));
      iOptions = m.mergeBitVector(getOptions(si), oOld.getOptions(si), oBase.getOptions(si));
      iTime = System.currentTimeMillis();
    }
    
  } // class Options


  // ============================================================
  // class ForwardingInfo
  // ============================================================
  
  public static class ForwardingInfo {

    /**
     * foBadge, value 6, shows as "Other User" because labels are looked up by index in
     * saForwarding.
     */
    public static final int foNone = 0;
    public static final int foDeskPhone = 1;
    public static final int foCellPhone = 2;
    public static final int foHomePhone = 3;
    public static final int foVoiceMail = 4;
    public static final int foOtherPhone = 5;
    public static final int foBadge = 6;
    private static final String[] saForwarding = { "None", "Desk Phone", "Cell Phone", "Home Phone", "Voice Mail", "Other Phone", "Other User" };

    /**
     * The forwarding-when codes index saForwardingWhen; index 0, "Never", has no named constant.
     */
    public static final int fwAll = 1;
    public static final int fwUnanswered = 2;
    public static final int fwOffline = 3;
    public static final int fwDefault = fwUnanswered;
    protected static final String[] saForwardingWhen = { "Never", "All", "Unanswered", "Offline" };

    public int iForwarding;
    public String sForwardingNo;
    public String sForwardingName;
    public int iForwardWhen;
    public String sUserNameGC;
    public String sGroupNameGC;

    public ForwardingInfo() {
      this(foNone, "", "", fwDefault, "", "");
    }
    
    public ForwardingInfo(int iForwarding, String sForwardingNo, String sForwardingName, int iForwardWhen, String sUserNameGC, String sGroupNameGC) {
      this.iForwarding = iForwarding;
      this.sForwardingNo = sForwardingNo;
      this.sForwardingName = sForwardingName;
      this.iForwardWhen = iForwardWhen;
      this.sUserNameGC = sUserNameGC;
      this.sGroupNameGC = sGroupNameGC;
    }    

    public ForwardingInfo(ForwardingInfo fi) {
      this.iForwarding = fi.iForwarding;
      this.sForwardingNo = fi.sForwardingNo;
      this.sForwardingName = fi.sForwardingName;
      this.iForwardWhen = fi.iForwardWhen;
      this.sUserNameGC = fi.sUserNameGC;
      this.sGroupNameGC = fi.sGroupNameGC;
    }

    /**
     * The configuration is not read, so the result equals the no-argument constructor's.
     */
    public ForwardingInfo(ServerConfig serverConfig) {
      this();
     }
    
    public ForwardingInfo copy() {
      return new ForwardingInfo(this);
    }

    @Override
    public boolean equals(Object o) {
      return o instanceof ForwardingInfo && isEqual((ForwardingInfo)o);
    }
    
    /**
     * Compares all six fields, and equals above delegates here.
     */
    public boolean isEqual(ForwardingInfo fi) {
      if (iForwarding != fi.iForwarding || iForwardWhen != fi.iForwardWhen)
        return false;
      if (!sForwardingNo.equals(fi.sForwardingNo) || !sForwardingName.equals(fi.sForwardingName))
        return false;
      if (!sUserNameGC.equals(fi.sUserNameGC) || !sGroupNameGC.equals(fi.sGroupNameGC))
        return false;
      return true;
    }
    
    public void write(DataOutputStream s) throws IOException {
      s.writeInt(iForwarding);
      s.writeUTF(sForwardingNo);
      s.writeUTF(sForwardingName);
      s.writeInt(iForwardWhen);
      s.writeUTF(sUserNameGC);
      s.writeUTF(sGroupNameGC);
    }

    public static ForwardingInfo read(DataInputStream s) throws IOException {
      int iForwarding = s.readInt();
      String sForwardingNo = s.readUTF();
      String sForwardingName = s.readUTF();
      int iForwardWhen = s.readInt();
      String sUserNameGC = s.readUTF();
      String sGroupNameGC = s.readUTF();
      return new ForwardingInfo(iForwarding, sForwardingNo, sForwardingName, iForwardWhen, sUserNameGC, sGroupNameGC);
    }

    public void write(VSDataOutputStream s) {
      s.write("Forwarding", saForwarding, iForwarding);
      s.write("Forwarding Number", sForwardingNo);
      // The forwarding name is written only when forwarding to another user; otherwise an empty
      // name is stored.
      s.writeEntityName("Forwarding Name", iForwarding == foBadge ? sForwardingName : "");
      s.write("Forwarding When", saForwardingWhen, iForwardWhen);
      s.writeEntityName("Group Call Forwarding User", sUserNameGC);
      s.writeEntityName("Group Call Forwarding Group", sGroupNameGC);
    }

    /**
     * The forwarding type is read first because it decides the flags passed for the number (true
     * only for other phone) and for the name (true only for other user).
     */
    public static ForwardingInfo read(VSDataInputStream s, ForwardingInfo fiDefault) throws DLException {
      int iForwarding = s.read("Forwarding", saForwarding, fiDefault.iForwarding);
      String sForwardingNo = s.readPhoneNo("Forwarding Number", fiDefault.sForwardingNo, iForwarding == foOtherPhone);
      String sForwardingName = s.readForwardingName("Forwarding Name", fiDefault.sForwardingName, iForwarding == foBadge);
      int iForwardWhen = s.read("Forwarding When", saForwardingWhen, fiDefault.iForwardWhen);
      String sUserNameGC = s.readUserName("Group Call Forwarding User", fiDefault.sUserNameGC, false);
      String sGroupNameGC = s.readGroupName("Group Call Forwarding Group", fiDefault.sGroupNameGC, false);
      return new ForwardingInfo(iForwarding, sForwardingNo, sForwardingName, iForwardWhen, sUserNameGC, sGroupNameGC);
    }
    
  }

  /*
   * A small class to package up important RecentCall state.
   */
  public static class RecentCallInfo {
    /**
     * The set is stored by reference here. The copy constructor below copies it through
     * RecentCallSet.copy.
     */
    public RecentCallSet rcs;

    public RecentCallInfo(RecentCallSet rcs) {
      this.rcs = rcs;
    }

    public RecentCallInfo() {
      this(new RecentCallSet());
    }

    public RecentCallInfo(RecentCallInfo rci) {
      this.rcs = rci.rcs.copy();
    }

    public RecentCallInfo copy() {
      return new RecentCallInfo(this);
    }
    
    public void write(ProtocolDataOutputStream s) throws IOException {
      rcs.write(s);
    }

    public static RecentCallInfo read(ProtocolDataInputStream s) throws IOException {
      RecentCallSet rcs = RecentCallSet.read(s);
      return new RecentCallInfo(rcs);
    }

    public void write(VSDataOutputStream s) {
      rcs.write(s, "Recent Calls");
    }

    public static RecentCallInfo read(VSDataInputStream s, RecentCallInfo rciDefault) throws DLException {
      RecentCallSet rcs = RecentCallSet.read(s, "Recent Calls", rciDefault.rcs);
      return new RecentCallInfo(rcs);
    }
  }

  /*
   * A small class to package up voice message state.
   */
  public static class VMessageInfo {
    /**
     * Same shape as RecentCallInfo. UserInfo holds no field of this type, so it takes no part in
     * UserInfo's reads, writes or copies.
     */
    public VMessageSet vms;

    public VMessageInfo(VMessageSet vms) {
      this.vms = vms;
    }

    public VMessageInfo() {
      this(new VMessageSet());
    }

    public VMessageInfo(VMessageInfo vmi) {
      this.vms = vmi.vms.copy();
    }

    public VMessageInfo copy() {
      return new VMessageInfo(this);
    }

    public void write(ProtocolDataOutputStream s) throws IOException {
      vms.write(s);
    }

    public static VMessageInfo read(ProtocolDataInputStream s) throws IOException {
      VMessageSet vms = VMessageSet.read(s);
      return new VMessageInfo(vms);
    }

    public void write(VSDataOutputStream s) {
      vms.write(s, "Recent VoiceMails");
    }

    public static VMessageInfo read(VSDataInputStream s, VMessageInfo vmsDefault) throws DLException {
      VMessageSet vms = VMessageSet.read(s, "Recent VoiceMails", vmsDefault.toString(), vmsDefault.vms);
      return new VMessageInfo(vms);
    }
  }
  
  /*
   * A small class to package up badge settings.
   */
  public static class BadgeInfo {
    /**
     * Stored by reference; copy() duplicates the set through BadgeSettingSet.copy.
     */
    public BadgeSettingSet bss;

    public BadgeInfo(BadgeSettingSet bss) {
      this.bss = bss;
    }

    public BadgeInfo() {
      this(new BadgeSettingSet());
    }

    public BadgeInfo(BadgeInfo bi) {
      this.bss = bi.bss.copy();
    }

    public BadgeInfo copy() {
      return new BadgeInfo(this);
    }
    
    public void write(DataOutputStream s) throws IOException {
      bss.write(s);
    }

    public static BadgeInfo read(DataInputStream s) throws IOException {
      BadgeSettingSet bss = BadgeSettingSet.read(s);
      return new BadgeInfo(bss);
    }

    public void write(VSDataOutputStream s) {
      bss.write(s, "Badge Settings");
    }

    public static BadgeInfo read(VSDataInputStream s, BadgeInfo biDefault) throws DLException {
      BadgeSettingSet bss = BadgeSettingSet.read(s, "Badge Settings", biDefault.bss);
      return new BadgeInfo(bss);
    }
  
  }
    
  /**
   * UserInfo merger
   */
  private static class Merger extends ThreeWayMerger {

    private SystemInfo si;
    /**
     * Field names handed to the base merger as bit vectors. Options.merge merges iOptions through
     * mergeBitVector.
     */
    static String[] sBitVectors = new String[] { "iOptions", "iPermissions" };

    public Merger(SystemInfo si) {
      super(sBitVectors);
      this.si = si;
    }

    @Override
    protected boolean isAtomic(Class c) {
      // Adds these classes to those the base class treats as atomic. Forwarding, buddy sets,
      // recent calls and badge settings are therefore each merged as one value rather than field
      // by field.
      return super.isAtomic(c) || c == ForwardingInfo.class || c == BuddySet.class || c == RecentCallInfo.class || c == BadgeInfo.class;
    }
    
    @Override
    protected Object mergeClass(Class c, Object oNew, Object oOld, Object oBase) {
      // Options is merged by its own method so that system overrides are applied on every side
      // first. oNew is changed in place and returned as the result.
      if (c == Options.class) {
        ((Options)oNew).merge(this, si, (Options)oOld, (Options)oBase);
        return oNew;
      }
      return super.mergeClass(c, oNew, oOld, oBase);
    }
  } // Merger
  
} // UserInfo
