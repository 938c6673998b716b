/*
 * Holds one group's settings (profile, direct members, call forwarding, permission bit masks and
 * role templates) and moves them through two kinds of streams. The binary protocol streams write
 * fields in a fixed order and include the trailing template and profile fields only when the peer
 * is compatible with the V4 or V5 protocol level. The keyed VSData streams tag each value with a
 * name and fall back, field by field, to a supplied default. Copy constructors copy each part
 * through its own copy(). hasMember resolves nested groups through the server's group manager, and
 * merge hands a new, old and base version to a three-way merger that handles member sets and
 * template categories itself.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;
import com.syvario.common.template.Template;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Objects;
import java.util.Vector;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import util.Util;

/**
 * Aggregate of the five parts of a group. Every field is public and mutable, so code that holds a
 * GroupInfo can replace or edit any part in place.
 */
public class GroupInfo {

  private static final Logger log = LoggerFactory.getLogger(GroupInfo.class);

  public Profile p;
  public MemberSet msMembers;
  public ForwardingInfo fi;
  public PermissionsInfo pi;
  public TemplateCategory tc;
  /**
   * Shared instance built by the no-arg constructor. Its profile name is empty, so isNull() is
   * true for it. The fields are public, so a change made through this reference is seen by every
   * holder of it.
   */
  public static GroupInfo giNull = new GroupInfo();

  /**
   * Builds empty parts. The default Profile has an empty external name, so the result reports
   * isNull() until a name is set.
   */
  public GroupInfo() {
    this(new Profile(), new MemberSet(), new ForwardingInfo(),
      new PermissionsInfo(), new TemplateCategory());
  }

  public GroupInfo(Profile p) {
    this(p, new MemberSet());
  }

  public GroupInfo(Profile p, MemberSet msMembers) {
    this(p, msMembers, new ForwardingInfo(), new PermissionsInfo(),
      new TemplateCategory());
  }

  public GroupInfo(Profile p, MemberSet msMembers, ForwardingInfo fi,
    PermissionsInfo pi) {
    this(p, msMembers, fi, pi, new TemplateCategory());
  }

  public GroupInfo(Profile p, MemberSet msMembers, ForwardingInfo fi,
    PermissionsInfo pi, TemplateCategory tc) {
    this.p = p;
    this.msMembers = msMembers;
    this.fi = fi;
    this.pi = pi;
    this.tc = tc;
  }

  /**
   * Copies each part with its own copy(). MemberSet.copy copies every Member, so changing a
   * member's timestamp on the copy leaves gi's members unchanged.
   */
  public GroupInfo(GroupInfo gi) {
    this(gi.p.copy(), gi.msMembers.copy(), gi.fi.copy(), gi.pi.copy(),
      gi.tc.copy());
  }

  public GroupInfo copy() {
    return new GroupInfo(this);
  }


  /**
   * A group counts as null exactly when its profile's external name is the empty string.
   */
  public boolean isNull() {
    return p.isNull();
  }

  /**
   * Updates only the first member whose name matches exactly. An unknown name is ignored without
   * error.
   */
  public void setTimeStamp(String sName, long iTimeStamp) {
    Member m = msMembers.find(sName);
    if (m != null) {
      m.iTimeStamp = iTimeStamp;
    }
  }

  public boolean hasImmediateMember(String sName) {
    return (msMembers.find(sName) != null);
  }

  /**
   * Checks by name before calling addMulti, because addMulti appends duplicates without checking.
   * New members start with timestamp 0.
   */
  public void addMember(String sName) {
    if (msMembers.find(sName) == null) {
      msMembers.addMulti(new Member(sName, 0));
    }
  }

  /**
   * Resolves membership recursively. Each direct member is first compared by name. A member whose
   * name is a group name is then looked up through the server's group manager and searched in
   * turn. Example: group A holds group B, and B holds user u. hasMember(s, "u") on A finds that
   * "B" does not match, sees that it is a group name, recurses into B, and returns true there.
   */
  public boolean hasMember(Server s, String sName) {
    for (int i = 0; i < msMembers.size(); i++) {
      String sMemberName = msMembers.elementAt(i).sName;
      if (sName.equals(sMemberName)) {
        return true;
      } else if (Entity.isGroupName(sMemberName) &&
        s.getGroupMan().getGroup(sMemberName).getGroupInfo().
        hasMember(s, sName)) {
        return true;
      }
    }
    return false;
  }

  public void removeMember(String sName) {
    Member m = msMembers.find(sName);
    if (m != null) {
      msMembers.remove(m);
    }
  }

  /**
   * Wire order is profile, members, forwarding, permissions, then the template category only for
   * peers compatible with V4. read(ProtocolDataInputStream) consumes the same order, so the two
   * must change together.
   */
  public void write(ProtocolDataOutputStream s) throws IOException {
    p.write(s);
    msMembers.write(s);
    fi.write(s);
    pi.write(s);
    if (s.peerCompatibility(ControlStream.V4)) {
      tc.write(s);
    }
  }

  /**
   * Same layout as write minus the member set. It must be paired with readWithoutMembers, because
   * a full read would take the forwarding fields as the member count.
   */
  public void writeWithoutMembers(ProtocolDataOutputStream s)
    throws IOException {
    p.write(s);
    fi.write(s);
    pi.write(s);
    if (s.peerCompatibility(ControlStream.V4)) {
      tc.write(s);
    }
  }

  /**
   * Mirrors write. When the peer predates V4, tc stays the empty category created by the no-arg
   * constructor.
   */
  public static GroupInfo read(ProtocolDataInputStream s) throws IOException {
    GroupInfo gi = new GroupInfo();
    gi.p = Profile.read(s);
    gi.msMembers = MemberSet.read(s);
    gi.fi = ForwardingInfo.read(s);
    gi.pi = PermissionsInfo.read(s);
    if (s.peerCompatibility(ControlStream.V4)) {
      gi.tc = TemplateCategory.read(s);
    }
    return gi;
  }

  /**
   * Counterpart of writeWithoutMembers. The group comes back with an empty member set rather than
   * any previous membership.
   */
  public static GroupInfo readWithoutMembers(ProtocolDataInputStream s)
    throws IOException {
    GroupInfo gi = new GroupInfo();
    gi.p = Profile.read(s);
    gi.msMembers = new MemberSet();
    gi.fi = ForwardingInfo.read(s);
    gi.pi = PermissionsInfo.read(s);
    if (s.peerCompatibility(ControlStream.V4)) {
      gi.tc = TemplateCategory.read(s);
    }
    return gi;
  }

  /**
   * The keyed layout writes profile, forwarding and permissions first, then the member set under
   * "Members" and the categories under "TemplateCatagories". Every reader passes that exact key
   * spelling, so the key must not be changed on one side only.
   */
  public void write(VSDataOutputStream s) {
    p.write(s);
    fi.write(s);
    pi.write(s);
    msMembers.write(s, "Members");
    tc.write(s, "TemplateCatagories");
  }

  /**
   * Omits the member set entirely, so readWithoutMembers on the keyed stream leaves members empty.
   */
  public void writeWithoutMembers(VSDataOutputStream s) {
    p.write(s);
    fi.write(s);
    pi.write(s);
    tc.write(s, "TemplateCatagories");
  }

  /**
   * Writes the member set filtered to members whose names are group names, so user members are
   * left out of this output.
   */
  public void writeWithoutUserMembers(VSDataOutputStream s) {
    p.write(s);
    fi.write(s);
    pi.write(s);
    msMembers.writeWithoutUserMembers(s, "Members");
    tc.write(s, "TemplateCatagories");
  }

  /**
   * If no set named sKey is present, returns a copy of giDefault, so the caller can change the
   * result without touching the default. Otherwise it reads inside that set and closes it with
   * endReadSet.
   */
  public static GroupInfo read(VSDataInputStream s, String sKey, GroupInfo giDefault)
    throws DLException {
    if (!s.readSet(sKey)) {
      return giDefault.copy();
    }
    GroupInfo gi = GroupInfo.read(s, giDefault);
    s.endReadSet();
    return gi;
  }

  /**
   * Each part is read against the matching part of giDefault, so a key missing from the stream
   * keeps the default's value for that field only.
   */
  public static GroupInfo read(VSDataInputStream s, GroupInfo giDefault)
    throws DLException {
    GroupInfo gi = new GroupInfo();
    gi.p = Profile.read(s, giDefault.p);
    gi.fi = ForwardingInfo.read(s, giDefault.fi);
    gi.pi = PermissionsInfo.read(s, giDefault.pi);
    gi.msMembers = MemberSet.read(s, "Members", giDefault.msMembers);
    gi.tc = TemplateCategory.read(s,"TemplateCatagories", giDefault.tc);
    return gi;
  }

  /**
   * msMembers is never read here, so it stays the empty set from the constructor and does not take
   * giDefault's members.
   */
  public static GroupInfo readWithoutMembers(VSDataInputStream s, GroupInfo giDefault)
    throws DLException {
    GroupInfo gi = new GroupInfo();
    gi.p = Profile.read(s, giDefault.p);
    gi.fi = ForwardingInfo.read(s, giDefault.fi);
    gi.pi = PermissionsInfo.read(s, giDefault.pi);
    gi.tc = TemplateCategory.read(s,"TemplateCatagories",giDefault.tc);
    return gi;
  }


  /**
   * Passes this as the new version, giOld as the old version and giBase as their common base.
   * Merger overrides how MemberSet, TemplateCategory and ForwardingInfo are treated.
   */
  public void merge(GroupInfo giOld, GroupInfo giBase) {
    new Merger().merge(this, giOld, giBase);
  }

  /**
   * Descriptive attributes of a group. iGroupType and iSchedulingType are indexes into
   * saGroupTypes and saSchedulingTypes, and the keyed stream stores them by those names.
   */
  public static class Profile {

    /**
     * Each gt value is the index of its label in saGroupTypes, e.g. gtDepartment = 1 maps to
     * "Department". The two must stay aligned.
     */
    public static final int gtOrdinary = 0;
    public static final int gtDepartment = 1;
    public static final int gtSubdepartment = 2;
    public static final String[] saGroupTypes = {
      "Ordinary", "Department", "Subdepartment"
    };

    /**
     * Each st value is the index of its label in saSchedulingTypes. getSchedulingTypeName relies
     * on that alignment.
     */
    public static final int stSequential = 0;
    public static final int stRoundRobin = 1;
    public static final String[] saSchedulingTypes = {
      "Sequential", "Round Robin"
    };

    public int iSerialNo;
    public int iGroupType;
    public String sExtName;
    public String sAltSpoken;
    public String sMemberSpoken;
    public String sMembersSpoken;
    public String sPIN;
    public String sCostCenter;
    public String sOwner;
    public String sPhone;
    public String sPager;
    public int iSchedulingType;
    public boolean bAutoRemove;
    public String sSite;
    public boolean bOffSiteCalls;
    public boolean bOffSiteBroadcasts;
    public boolean bNoCall;
    /**
     * whether the group is a unit or not.
     */
    public boolean bUnit;
    /**
     * the panic group of this group
     */
    public String sPanicGroup;

    /**
     * Defaults allow off-site calls and broadcasts, use site "s-global" and sequential scheduling,
     * and leave the name empty, which makes isNull() true.
     */
    public Profile() {
      iSerialNo = 0;
      iGroupType = gtOrdinary;
      sExtName = "";
      sAltSpoken = "";
      sMemberSpoken = "";
      sMembersSpoken = "";
      sPIN = "";
      sCostCenter = "";
      sOwner = "";
      sPhone = "";
      sPager = "";
      iSchedulingType = stSequential;
      bAutoRemove = false;
      bOffSiteCalls = true;
      bOffSiteBroadcasts = true;
      bNoCall = false;
      sSite = "s-global";
      bUnit = false;
      sPanicGroup = "";
    }

    public Profile(int iSerialNo, int iGroupType, String sExtName,
      String sAltSpoken, String sMemberSpoken, String sMembersSpoken,
      String sPIN, String sCostCenter, String sOwner, String sPhone,
      String sPager, int iSchedulingType, boolean bAutoRemove,
      boolean bOffSiteCalls, boolean bOffSiteBroadcasts, boolean bNoCall,
      String sSite, boolean bUnit, String sPanicGroup) {
      this.iSerialNo = iSerialNo;
      this.iGroupType = iGroupType;
      this.sExtName = sExtName;
      this.sAltSpoken = sAltSpoken;
      this.sMemberSpoken = sMemberSpoken;
      this.sMembersSpoken = sMembersSpoken;
      this.sCostCenter = sCostCenter;
      this.sPIN = sPIN;
      this.sOwner = sOwner;
      this.sPhone = sPhone;
      this.sPager = sPager;
      this.iSchedulingType = iSchedulingType;
      this.bAutoRemove = bAutoRemove;
      this.bOffSiteCalls = bOffSiteCalls;
      this.bOffSiteBroadcasts = bOffSiteBroadcasts;
      this.bNoCall = bNoCall;
      this.sSite = sSite;
      this.bUnit = bUnit;
      this.sPanicGroup = sPanicGroup;
    }

    /**
     * Fills every field not passed in with the same value the no-arg constructor uses, except
     * sSite, which is supplied.
     */
    public Profile(int iSerialNo, int iGroupType, String sExtName,
      String sMemberSpoken, String sSite, boolean bUnit, String sPanicGroup) {
      this(iSerialNo, iGroupType, sExtName, "", sMemberSpoken, "", "", "", "", "",
        "", stSequential, false, true, true, false, sSite, bUnit, sPanicGroup);
    }

    public Profile(Profile p) {
      this(p.iSerialNo, p.iGroupType, p.sExtName, p.sAltSpoken,
        p.sMemberSpoken, p.sMembersSpoken, p.sPIN, p.sCostCenter, p.sOwner,
        p.sPhone, p.sPager, p.iSchedulingType, p.bAutoRemove, p.bOffSiteCalls,
        p.bOffSiteBroadcasts, p.bNoCall, p.sSite, p.bUnit, p.sPanicGroup);
    }

    public Profile copy() {
      return new Profile(this);
    }


    /**
     * Emptiness of sExtName is the only test, so a profile with other fields set but no name still
     * counts as null.
     */
    public boolean isNull() {
      return sExtName.equals("");
    }

    public boolean isOrdinary() {
      return iGroupType == gtOrdinary;
    }

    public boolean isDepartment() {
      return iGroupType == gtDepartment;
    }

    public boolean isSubdepartment() {
      return iGroupType == gtSubdepartment;
    }

    public boolean isAutoRemove() {
      return bAutoRemove;
    }

    public boolean isOffSiteCalls() {
      return bOffSiteCalls;
    }

    public boolean isOffSiteBroadcasts() {
      return bOffSiteBroadcasts;
    }

    public boolean isNoCall() {
      return bNoCall;
    }

    public boolean isUnit() {return bUnit; }

    /**
     * Indexes saGroupTypes directly. A type outside 0 to 2 throws ArrayIndexOutOfBoundsException.
     */
    public String getTypeName() {
      return saGroupTypes[iGroupType];
    }

    public String getSchedulingTypeName() {
      return saSchedulingTypes[iSchedulingType];
    }

    /**
     * Collects every name the group may be spoken as. sExtName is passed untrimmed while the three
     * spoken variants are trimmed, and each goes through addNonEmpty.
     */
    public StringSet getSpokenNames() {
      StringSet ss = new StringSet();
      ss.addNonEmpty(sExtName);
      ss.addNonEmpty(sAltSpoken.trim());
      ss.addNonEmpty(sMemberSpoken.trim());
      ss.addNonEmpty(sMembersSpoken.trim());
      return ss;
    }

    /**
     * Uses only the external and alternate spoken names, leaving out the member and members forms
     * that getSpokenNames includes.
     */
    public StringSet getSpokenNamesForDepartmentQual() {
      StringSet ss = new StringSet();
      ss.addNonEmpty(sExtName);
      ss.addNonEmpty(sAltSpoken.trim());
      return ss;
    }

    /**
     * Collects the same two names as getSpokenNamesForDepartmentQual, with the alternate spoken
     * name trimmed.
     */
    public StringSet getSpelledNames() {
      StringSet ss = new StringSet();
      ss.addNonEmpty(sExtName);
      ss.addNonEmpty(sAltSpoken.trim());
      return ss;
    }

    /**
     * Field order is the wire format that read(ProtocolDataInputStream) expects. bUnit is sent
     * only to peers compatible with V4 and sPanicGroup only to peers compatible with V5. Example:
     * a peer that passes the V4 check but not V5 receives bUnit but no panic group.
     */
    public void write(ProtocolDataOutputStream s) throws IOException {
      s.writeInt(iSerialNo);
      s.writeInt(iGroupType);
      s.writeUTF(sExtName);
      s.writeUTF(sAltSpoken);
      s.writeUTF(sMemberSpoken);
      s.writeUTF(sMembersSpoken);
      s.writeUTF(sPIN);
      s.writeUTF(sCostCenter);
      s.writeUTF(sOwner);
      s.writeUTF(sPhone);
      s.writeUTF(sPager);
      s.writeInt(iSchedulingType);
      s.writeBoolean(bAutoRemove);
      s.writeBoolean(bOffSiteCalls);
      s.writeBoolean(bOffSiteBroadcasts);
      s.writeBoolean(bNoCall);
      s.writeUTF(sSite);
      if (s.peerCompatibility(ControlStream.V4)) {
        s.writeBoolean(bUnit);
      }
      if (s.peerCompatibility(ControlStream.V5)) {
        s.writeUTF(sPanicGroup);
      }
    }

    /**
     * Reads in write's order. Fields the peer's level does not carry fall back to false and "",
     * which match the no-arg defaults.
     */
    public static Profile read(ProtocolDataInputStream s)
      throws IOException {

      int iSerialNo = s.readInt();
      int iGroupType = s.readInt();
      String sExtName = s.readUTF();
      String sAltSpoken = s.readUTF();
      String sMemberSpoken = s.readUTF();
      String sMembersSpoken = s.readUTF();
      String sPIN = s.readUTF();
      String sCostCenter = s.readUTF();
      String sOwner = s.readUTF();
      String sPhone = s.readUTF();
      String sPager = s.readUTF();
      int iSchedulingType = s.readInt();
      boolean bAutoRemove = s.readBoolean();
      boolean bOffSiteCalls = s.readBoolean();
      boolean bOffSiteBroadcasts = s.readBoolean();
      boolean bNoCall = s.readBoolean();
      String sSite = s.readUTF();
      boolean bUnit = false;
      if (s.peerCompatibility(ControlStream.V4)) {
        bUnit = s.readBoolean();
      }
      String sPanicGroup = "";
      if (s.peerCompatibility(ControlStream.V5)) {
        sPanicGroup = s.readUTF();
      }
      return new Profile(iSerialNo, iGroupType, sExtName, sAltSpoken,
        sMemberSpoken, sMembersSpoken, sPIN, sCostCenter, sOwner, sPhone,
        sPager, iSchedulingType, bAutoRemove, bOffSiteCalls, bOffSiteBroadcasts,
        bNoCall, sSite, bUnit, sPanicGroup);
    }

    /**
     * The order differs from the binary form (phone and pager come before PIN). Each value carries
     * the same key string that read(VSDataInputStream, Profile) passes.
     */
    public void write(VSDataOutputStream s) {
      s.write("Serial No", iSerialNo);
      s.write("Group Type", saGroupTypes, iGroupType);
      s.write("Name", sExtName);
      s.write("Spoken Name", sAltSpoken);
      s.write("Spoken Member Name", sMemberSpoken);
      s.write("Spoken Members Name", sMembersSpoken);
      s.write("Phone", sPhone);
      s.write("Pager", sPager);
      s.write("Scheduling Type", saSchedulingTypes, iSchedulingType);
      s.write("PIN", sPIN);
      s.write("Cost Center", sCostCenter);
      s.writeEntityName("Owner", sOwner);
      s.write("Auto Remove", bAutoRemove);
      s.write("Off Site Calls", bOffSiteCalls);
      s.write("Off Site Broadcasts", bOffSiteBroadcasts);
      s.write("No Call", bNoCall);
      s.writeEntityName("Site", sSite);
      s.writeEntityName("Panic Group", sPanicGroup);
      s.write("Unit", bUnit);
    }

    /**
     * Each field falls back to pDefault's value, and each uses a reader matched to its kind: name,
     * phone number, ordinary user, site or group name. The group and scheduling types are read
     * through their label arrays.
     */
    public static Profile read(VSDataInputStream s, Profile pDefault)
      throws DLException {
      Profile p = new Profile();
      p.iSerialNo = s.read("Serial No", pDefault.iSerialNo);
      p.iGroupType = s.read("Group Type", saGroupTypes, pDefault.iGroupType);
      p.sExtName = s.readName("Name", pDefault.sExtName, true);
      p.sAltSpoken = s.readName("Spoken Name", pDefault.sAltSpoken, false);
      p.sMemberSpoken = s.readName("Spoken Member Name", pDefault.sMemberSpoken,
        false);
      p.sMembersSpoken = s.readName("Spoken Members Name",
        pDefault.sMembersSpoken, false);
      p.sPhone = s.readPhoneNo("Phone", pDefault.sPhone);
      p.sPager = s.readPhoneNo("Pager", pDefault.sPager);
      p.iSchedulingType = s.read("Scheduling Type", saSchedulingTypes,
        pDefault.iSchedulingType);
      p.sPIN = s.read("PIN", pDefault.sPIN);
      p.sCostCenter = s.read("Cost Center", pDefault.sCostCenter);
      p.sOwner = s.readOrdinaryUserName("Owner", pDefault.sOwner);
      p.bAutoRemove = s.read("Auto Remove", pDefault.bAutoRemove);
      p.bOffSiteCalls = s.read("Off Site Calls", pDefault.bOffSiteCalls);
      p.bOffSiteBroadcasts = s.read("Off Site Broadcasts",
        pDefault.bOffSiteBroadcasts);
      p.bNoCall = s.read("No Call", pDefault.bNoCall);
      p.sSite = s.readSiteName("Site", pDefault.sSite, true);
      p.bUnit = s.read("Unit",pDefault.bUnit);
      p.sPanicGroup = s.readGroupName("Panic Group", pDefault.sPanicGroup,
        false);
      return p;
    }
  }

  /**
   * A member name with a timestamp. The no-arg constructor leaves sName null; Member.read uses it
   * before filling both fields.
   */
  public static class Member {

    public String sName;
    public long iTimeStamp;

    public Member(String sName, long iTimeStamp) {
      this.sName = sName;
      this.iTimeStamp = iTimeStamp;
    }

    public Member() {
    }

    public Member(Member m) {
      this(m.sName, m.iTimeStamp);
    }

    public Member copy() {
      return new Member(this);
    }

    /**
     * Equal only when both name and timestamp match, so a member re-added with a new timestamp is
     * not equal to its old entry.
     */
    public boolean isEqual(Member m) {
      return (m.sName.equals(sName) && (m.iTimeStamp == iTimeStamp));
    }


    /**
     * Binary form is the modified-UTF name followed by the timestamp as an 8-byte long. read
     * consumes the same pair.
     */
    public void write(DataOutputStream s) throws IOException {
      s.writeUTF(sName);
      s.writeLong(iTimeStamp);
    }

    public static Member read(DataInputStream s) throws IOException {
      Member m = new Member();
      m.sName = s.readUTF();
      m.iTimeStamp = s.readLong();
      return m;
    }

    public void write(VSDataOutputStream s) {
      s.writeEntityName("Name", sName);
      s.write("Time Stamp", iTimeStamp);
    }

    /**
     * The name goes through readMemberName with mDefault's name as fallback, and the timestamp
     * falls back to mDefault's.
     */
    public static Member read(VSDataInputStream s, Member mDefault)
      throws DLException {
      Member m = new Member();
      m.sName = s.readMemberName("Name", mDefault.sName, true);
      m.iTimeStamp = s.read("Time Stamp", mDefault.iTimeStamp);
      return m;
    }
  }

  /**
   * Ordered list of members held in a raw Vector. add refuses a name already present, but addMulti
   * and the binary and keyed readers append without checking, so names are unique only when
   * callers keep them so.
   */
  public static class MemberSet {

    private Vector vMembers;

    public MemberSet() {
      vMembers = new Vector();
    }

    /**
     * Starts with one member, added without a duplicate check.
     */
    public MemberSet(Member m) {
      this();
      addMulti(m);
    }

    /**
     * Copies each Member, so timestamps changed on either set do not affect the other.
     */
    public MemberSet(MemberSet ms) {
      this();
      for (int i = 0; i < ms.size(); i++) {
        vMembers.addElement(ms.elementAt(i).copy());
      }
    }

    public MemberSet copy() {
      return new MemberSet(this);
    }


    /**
     * Returns false and keeps the existing entry when a member with the same name is already
     * present, even if the timestamps differ.
     */
    public boolean add(Member m) {
      if (find(m.sName) == null) {
        vMembers.addElement(m);
        return true;
      } else {
        return false;
      }
    }

    public void addMulti(Member m) {
      vMembers.addElement(m);
    }

    /**
     * Uses the name-checked add, so members of ms whose names are already present are skipped. The
     * Member objects themselves are shared, not copied.
     */
    public void add(MemberSet ms) {
      for (int i = 0; i < ms.size(); i++) {
        add(ms.elementAt(i));
      }
    }

    /**
     * Vector.removeElement uses equals, which Member does not override, so only this exact object
     * is removed, not another with the same name.
     */
    public void remove(Member m) {
      vMembers.removeElement(m);
    }

    public void remove(int i) {
      vMembers.removeElementAt(i);
    }

    public int indexOf(Member m) {
      return vMembers.indexOf(m);
    }

    /**
     * Keeps the members of this set that have no member in ms with the same name and timestamp.
     * Example: this {a@0, b@5} and ms {b@7} give {a@0, b@5}, because b's timestamps differ.
     */
    public MemberSet difference(MemberSet ms) {
      MemberSet msD = new MemberSet();
      for (int i = 0; i < size(); i++) {
        if (!ms.containsEqual(elementAt(i))) {
          msD.addMulti(elementAt(i));
        }
      }
      return msD;
    }

    /**
     * Compares position by position, so order matters: {a, b} and {b, a} are not equal even with
     * matching timestamps.
     */
    public boolean isEqual(MemberSet ms) {
      if (size() != ms.size()) {
        return false;
      }

      for (int i = 0; i < ms.size(); i++) {
        if (!ms.elementAt(i).isEqual(elementAt(i))) {
          return false;
        }
      }
      return true;
    }

    /**
     * Keeps members of this set that ms also holds with the same name and timestamp, preserving
     * this set's order and sharing its Member objects.
     */
    public MemberSet intersection(MemberSet ms) {
      MemberSet msI = new MemberSet();
      for (int i = 0; i < size(); i++) {
        if (ms.containsEqual(elementAt(i))) {
          msI.addMulti(elementAt(i));
        }
      }
      return msI;
    }

    /**
     * Tests object identity through Vector.contains, unlike containsEqual, which compares name and
     * timestamp.
     */
    public boolean contains(Member m) {

      return vMembers.contains(m);
    }

    /**
     * True when every member of ms has an equal (same name and timestamp) in this set. An empty ms
     * yields true.
     */
    public boolean containsEqual(MemberSet ms) {
      for (int i = 0; i < ms.size(); i++) {
        if (!containsEqual(ms.elementAt(i))) {
          return false;
        }
      }
      return true;
    }

    /**
     * Linear scan using Member.isEqual.
     */
    public boolean containsEqual(Member m) {
      for (int i = 0; i < size(); i++) {
        if (elementAt(i).isEqual(m)) {
          return true;
        }
      }
      return false;

    }

    public Member elementAt(int i) {

      return (Member) vMembers.elementAt(i);
    }

    public void setElementAt(int i, Member m) {

      vMembers.setElementAt(m, i);
    }


    public int size() {
      return vMembers.size();
    }

    /**
     * Returns the first member with exactly this name, or null. It is a linear scan, so each call
     * costs the size of the set.
     */
    public Member find(String sName) {
      for (int i = 0; i < size(); i++) {
        if (elementAt(i).sName.equals(sName)) {
          return elementAt(i);
        }
      }
      return null;
    }

    /**
     * Names in list order. addMulti keeps any duplicate names.
     */
    public StringSet getMemberNames() {
      StringSet ss = new StringSet();
      for (int i = 0; i < size(); i++) {
        ss.addMulti(elementAt(i).sName);
      }
      return ss;
    }

    /**
     * Filters names with Entity.isUserName, leaving out group and other entity names.
     */
    public StringSet getUserMemberNames() {
      StringSet ss = new StringSet();
      for (int i = 0; i < size(); i++) {
        String sName = elementAt(i).sName;
        if(Entity.isUserName(sName)) {
          ss.addMulti(sName);
        }
      }
      return ss;
    }

    public void empty() {
      vMembers.removeAllElements();
    }

    /**
     * Space-separated, with no separator before the first element. Each element is rendered by
     * string concatenation of the Member.
     */
    public String toString() {
      String s = "";
      for (int i = 0; i < size(); i++) {
        if (i != 0) {
          s += " ";
        }
        s += elementAt(i);
      }
      return s;
    }

    /**
     * Writes an int count followed by that many name and timestamp pairs. read(DataInputStream)
     * relies on the count.
     */
    public void write(DataOutputStream s) throws IOException {
      s.writeInt(size());
      for (int i = 0; i < size(); i++) {
        elementAt(i).write(s);
      }
    }

    public static MemberSet read(DataInputStream s) throws IOException {
      MemberSet ms = new MemberSet();
      int c = s.readInt();
      for (int i = 0; i < c; i++) {
        ms.addMulti(Member.read(s));
      }
      return ms;
    }

    /**
     * Opens an outer set under sKey and wraps each member in its own nested set. Each writeSet is
     * closed before the next member, and the outer set is closed last.
     */
    public void write(VSDataOutputStream s, String sKey) {
      s.writeSetX(sKey);
      int c = size();
      for (int i = 0; i < c; i++) {
        s.writeSet();
        elementAt(i).write(s);
        s.endWriteSet();
      }
      s.endWriteSet();
    }

    /**
     * Builds a filtered copy holding only group-named members, then writes it under the same key.
     */
    public void writeWithoutUserMembers(VSDataOutputStream s, String sKey) {
      this.getGroupMembers().write(s,sKey);
    }

    /**
     * Keeps only the members that are groups.
     *
     * @return set of group members
     */
    private MemberSet getGroupMembers() {
      // Shares the Member objects with this set. Only the list is new.
      MemberSet ms = new MemberSet();
      for(int i=0;i<size();i++){
        Member m = elementAt(i);
        if(Entity.isGroupName(m.sName)){
          ms.addMulti(m);
        }
      }
      return ms;
    }

    /**
     * If the set under sKey is absent, returns a copy of msDefault. Otherwise msDefault is ignored
     * entirely, and each element is read against a blank member (empty name, timestamp 0).
     */
    public static MemberSet read(VSDataInputStream s, String sKey,
      MemberSet msDefault) throws DLException {
      if (!s.readSetX(sKey)) {
        return msDefault.copy();
      }
      MemberSet ms = new MemberSet();
      int c = s.size();
      for (int i = 0; i < c; i++) {
        s.readSet(i);
        ms.addMulti(Member.read(s, new Member("", 0)));
        s.endReadSet();
      }
      s.endReadSet();
      return ms;
    }
  }

  /**
   * One role template: a name, a type index into saTemplateTypes, and an expression parsed by
   * Template. Both stream forms store the type as its label, not its index.
   */
  public static class TemplateInfo extends GenericMember<TemplateInfo> {

    private String sName;
    private String sExpression;
    private int iType;
    
    /**
     * ttBedAssignment, ttStaffAssignment and ttStaffGroups are indexes into saTemplateTypes. The
     * labels, not the numbers, are what get stored, so reordering the array changes how stored
     * types are read back.
     */
    public static final String[] saTemplateTypes = { "Bed Role", "Unit Role", "Staff Group" };
    public static final String[] saNames = {"Room","Bed","Pod","Unit Group","Staff"};
    public static final int ttBedAssignment = 0;
    public static final int ttStaffAssignment = 1;
    public static final int ttStaffGroups = 2;

    /**
     * Converts the type label to its index with getType.
     */
    public TemplateInfo(String sName, String sType, String sExpression) {
      this(sName, getType(sType), sExpression);
    }

    public TemplateInfo(String sName, int iType, String sExpression) {
      this.sName = sName;
      this.iType = iType;
      this.sExpression = sExpression;
    }

    @Override
    public String getName() {
      return sName;
    }
    
    public String getExpression() {
      return sExpression;
    }

    /**
     * Builds a new parser from sExpression on every call. Nothing is cached, so validation and
     * parsing each pay the parse cost.
     */
    private Template createTemplateParser() throws Exception {
      Template tp = Template.createTemplateParser(sExpression); 
      return tp;
    }

    /**
     * Valid means the expression can be turned into a parser without throwing. A failure is
     * printed to standard output and returns false.
     */
    public boolean isValid() {
      try {
        createTemplateParser();
      } catch (Exception e) {
        System.out.println("Error Processing Expression " + sExpression + "-> " + e.getMessage());
        return false;
      }
      return true;
    }
    
    /**
     * Matches the group's external name against the template and returns the captured variables.
     * It returns null both when the name does not match and when the parser throws; the latter is
     * also logged.
     */
    HashMap<String, String> parse(String sGroupExtName) {
      try {
        Template tp = createTemplateParser();
        HashMap<String, String> hmVariables = new HashMap();
        if (!tp.parse(sGroupExtName, hmVariables)) {
          return null;
        }
        return hmVariables;
      } catch (Exception e) {
        log.error("Parsing Template Failed: [Expression=" + sExpression + "][GroupExt=" + sGroupExtName + "] " + e.getMessage());
        return null;
      }
    }
    
    /**
     * Label to index lookup in saTemplateTypes through Util.findStringInArray.
     */
    public static int getType(String sType) {
      return Util.findStringInArray(sType,saTemplateTypes);
    }

    /**
     * Strings are shared, since they are immutable, and the type index is copied.
     */
    public TemplateInfo(TemplateInfo ti) {
      this(ti.sName, ti.iType, ti.sExpression);
    }
      
    /**
     * Indexes saTemplateTypes with this template's type.
     */
    public String getTypeAsString() {
      return saTemplateTypes[iType];
    }
    
    public static String getTypeAsString(int iType) {
      return saTemplateTypes[iType];
    }

    @Override
    public TemplateInfo copy() {
      return new TemplateInfo(this);
    }

    /**
     * Matches on name, type and expression. Objects.equals lets a null expression compare without
     * throwing.
     */
    @Override
    public boolean isEqual(TemplateInfo ts) {
      return (ts.sName.equals(sName)
        && ts.iType == iType
        && Objects.equals(ts.sExpression, sExpression));
    }

    /**
     * Reads name, type label and expression as three UTF strings, the order
     * write(DataOutputStream) uses, and turns the label back into an index.
     */
    public static TemplateInfo read(DataInputStream s) throws IOException {
      String sName = s.readUTF();
      String sType = s.readUTF();
      String sExp = s.readUTF();
      TemplateInfo ti = new TemplateInfo(sName, sType, sExp);
      return ti;
    }
  
    /**
     * Missing keys default to an empty name, the first type label and an empty expression. The
     * unchecked cast returns the TemplateInfo as the caller's chosen subtype.
     */
    public static <L extends TemplateInfo> L read(VSDataInputStream s) throws DLException {
      String sName = s.read("Name","",true);
      String sType  = s.read("Type", saTemplateTypes[0], true);
      String sExp = s.read("Expression", "", true);
      TemplateInfo ti = new TemplateInfo(sName, sType, sExp);
      return (L)ti;
    }
  
    public void write(DataOutputStream s) throws IOException {
      s.writeUTF(sName);
      s.writeUTF(getTypeAsString(iType));
      s.writeUTF(sExpression);
    }
  
    public void write(VSDataOutputStream s) {
      s.write("Name",sName);
      s.write("Type",getTypeAsString(iType));
      s.write("Expression",sExpression);
    }
  }
  
  /**
   * Maps a template type label to the TemplateSet for that type. Keys are label strings, so
   * int-based calls convert through TemplateInfo.getTypeAsString. HashMap iteration means written
   * and listed type order is not fixed.
   */
  public static class TemplateCategory {
    HashMap<String,TemplateSet> hmTypes = new HashMap();
    
    public TemplateCategory() {
      super();
    }
    
    /**
     * Copies each set before merging it into a fresh set through add, so the new category holds no
     * TemplateSet objects of tc.
     */
    public TemplateCategory(TemplateCategory tc) {
      this();
      for (String sType : tc.hmTypes.keySet()) {
        TemplateSet ts = tc.getTemplateSet(sType).copy();
        add(sType, ts.copy());
      }
    }

    public TemplateCategory copy() {
      return new TemplateCategory(this);
    }
    
    /**
     * Lists the labels that currently have a set, in HashMap iteration order.
     */
    public StringSet getTemplateTypes() {
      StringSet ssTypes = new StringSet();
      for (String sType : hmTypes.keySet()) {
        ssTypes.addMulti(sType);
      }
      return ssTypes;
    }
    
    /**
     * Converts the index to its label first. An index outside saTemplateTypes throws before the
     * map is consulted.
     */
    public TemplateSet getTemplateSet(int iTemplateType) {
      String sTemplateType = TemplateInfo.getTypeAsString(iTemplateType);
      return hmTypes.get(sTemplateType);
    }

    public TemplateSet getTemplateSet(String sTemplateType) {
      return hmTypes.get(sTemplateType);
    }
    
    /**
     * Creates the set for the template's type on first use, then adds the template to it.
     */
    public void addTemplate(TemplateInfo ti) {
      TemplateSet ts = getTemplateSet(ti.getTypeAsString());
      if (ts == null) {
        ts = new TemplateSet();
        hmTypes.put(ti.getTypeAsString(),ts);
      }
      ts.add(ti);
    }
    
    /**
     * Int-typed entry point that converts the index to its label.
     */
    public TemplateSet add(int iType, TemplateSet tsInput) {
      return add(TemplateInfo.getTypeAsString(iType), tsInput);
    }
    
    /**
     * Merges tsInput into the existing set for sType, creating one if needed. TemplateSet.add also
     * replaces that set's member list with tsInput's own MemberSet object, so the two sets share
     * members afterwards.
     */
    private TemplateSet add(String sType, TemplateSet tsInput) {
      TemplateSet ts = getTemplateSet(sType);
      if (ts == null) {
        ts = new TemplateSet();
        hmTypes.put(sType, ts);
      }
      ts.add(tsInput);
      return ts;
    }
    
    /**
     * Creates the type's set on demand. TemplateSet.addMember skips a name already present.
     */
    public void addMember(int iType, String sName) {
      TemplateSet ts = getTemplateSet(iType);
      if (ts == null) {
        ts = add(iType, new TemplateSet());
      }
      ts.addMember(sName);
    }
    
    /**
     * Same on-demand creation. A member whose name is present is not replaced, so its old
     * timestamp stays.
     */
    public void addMember(int iType, Member m) {
      TemplateSet ts = getTemplateSet(iType);
      if (ts == null) {
        ts = add(iType, new TemplateSet());
      }
      ts.addMember(m);
    }
    
    /**
     * With bOverwrite the type's members are cleared before msInput is added; otherwise msInput's
     * members are added alongside by name-checked add.
     */
    public void addMember(int iType, MemberSet msInput, boolean bOverwrite) {
      TemplateSet ts = getTemplateSet(iType);
      if (ts == null) {
        ts = add(iType, new TemplateSet());
      }
      ts.addMember(msInput, bOverwrite);
    }
    
    /**
     * Names for one type, or an empty set when the type has no set.
     */
    public StringSet getMemberNames(int iType) {
      MemberSet ms = getMembers(iType);
      return ms.getMemberNames();
    }
    
    public StringSet getAllMemberNames() {
      MemberSet ms = getAllMembers();
      return ms.getMemberNames();
    }
    
    /**
     * Unions every type's members with name-checked add, so a name found under several types
     * appears once, taking the Member from whichever type HashMap iteration visits first.
     */
    public MemberSet getAllMembers() {
      MemberSet ms = new MemberSet();
      for (String sType: hmTypes.keySet()) {
          ms.add(getMembers(sType));
      }
      return ms;
    }
    
    public MemberSet getMembers(int iType) {
      String sType = TemplateInfo.getTypeAsString(iType);
      return getMembers(sType);
    }
    
    /**
     * Returns the live MemberSet of the type's set, so changes to it affect the category. A
     * missing type yields a new empty set.
     */
    private MemberSet getMembers(String sType) {
      TemplateSet ts = getTemplateSet(sType);
      if (ts == null) {
          return new MemberSet(); 
      }
      return ts.getMembers();
    }

    /**
     * Reads an int count, then that many pairs of type label and TemplateSet, as
     * write(DataOutputStream) produces them.
     */
    public static TemplateCategory read(DataInputStream s) throws IOException {
      TemplateCategory tc = new TemplateCategory();
      int c = s.readInt();
      for (int i = 0; i < c; i++) {
        String sType = s.readUTF();
        TemplateSet ts = TemplateSet.read(s);
        tc.add(sType, ts);
      }
      return tc;
    }

    /**
     * If the set under sKey is absent, returns a copy of tsDefault. Otherwise each entry is a
     * nested set holding a "Type" label and a "TemplateSet", and a missing TemplateSet reads as
     * empty.
     */
    public static TemplateCategory read(VSDataInputStream s, String sKey, TemplateCategory tsDefault)
      throws DLException {
      if (!s.readSetX(sKey)) {
        return tsDefault.copy();
      }
      TemplateCategory tc = new TemplateCategory();
      int c = s.size();
      for (int i = 0; i < c; i++) {
        s.readSet(i);
        String sType = s.read("Type","");
        TemplateSet ts = TemplateSet.read(s, "TemplateSet",new TemplateSet());
        tc.add(sType, ts);
        s.endReadSet();
      }
      s.endReadSet();
      return tc;
    }

    /**
     * Writes the number of types, then each label followed by its set.
     */
    public void write(DataOutputStream s) throws IOException {
      s.writeInt(hmTypes.size());
      for (String sType : hmTypes.keySet()) {
        TemplateSet ts = hmTypes.get(sType);
        s.writeUTF(sType);
        ts.write(s);
      }
    }

    /**
     * Each type goes into its own nested set with its label under "Type" and its templates under
     * "TemplateSet", matching read(VSDataInputStream, String, TemplateCategory).
     */
    public void write(VSDataOutputStream s, String sKey) {
      s.writeSetX(sKey);
      for (String sType : hmTypes.keySet()) {
        s.writeSet();
        TemplateSet ts = hmTypes.get(sType);
        s.write("Type",sType);
        ts.write(s, "TemplateSet");
        s.endWriteSet();
      }
      s.endWriteSet();
    }
  }
  
  /**
   * A set of TemplateInfo entries plus the members assigned under those templates, kept in the
   * public field ms.
   */
  public static class TemplateSet extends GenericSet<TemplateInfo> {
    public MemberSet ms = new MemberSet();
    
    public TemplateSet() {
      super();
    }

    /**
     * After super(ts) copies the templates, the members are copied and added through name-checked
     * add into this set's own MemberSet.
     */
    public TemplateSet(TemplateSet ts) {
      super(ts);
      addMember(ts.ms.copy(), false);
    }
    
    /**
     * Wraps the name in a Member with timestamp 0.
     */
    public void addMember(String sName) {
      addMember(new Member(sName, 0L));
    }

    /**
     * Ignores a member whose name is already present, keeping the existing entry and its
     * timestamp.
     */
    public void addMember(Member m) {
      if (ms.find(m.sName) == null) {
        ms.addMulti(m);
      }
    }

    /**
     * bOverwrite empties the list first, giving replace semantics. The Member objects from msInput
     * are stored without copying.
     */
    public void addMember(MemberSet msInput, boolean bOverwrite) {
      if (bOverwrite) {
        ms.empty();
      }
      ms.add(msInput);
    }

    /**
     * Returns the live set, not a copy.
     */
    public MemberSet getMembers() {
      return ms;
    }

    public TemplateSet copy() {
      return new TemplateSet(this);
    }

    /**
     * After the superclass adds ts's templates, this set's member list is replaced by ts's
     * MemberSet object. Existing members are dropped, and later member changes on either set show
     * up on both.
     */
    public void add(TemplateSet ts) {
      super.add(ts);
      this.ms = ts.getMembers();
    }

    /**
     * Requires the superclass template comparison and an order-sensitive member comparison to both
     * succeed.
     */
    public boolean isEqual(TemplateSet ts) {
      if (! super.isEqual(ts)) {
        return false;
      }
      if (! ms.isEqual(ts.ms)) {
        return false;
      }
      return true;
    }
    
    public StringSet getTemplateNames() {
      return getNames();
    }

    /**
     * read(DataInputStream) consumes an int count, that many TemplateInfo records and then a
     * member set, so this layout must stay in step with it.
     */
    public void write(DataOutputStream s) throws IOException {
      super.write(s);
      ms.write(s);
    }

    /**
     * Uses addMulti for the templates and overwrite mode for members, so the result holds exactly
     * what the stream carried.
     */
    public static TemplateSet read(DataInputStream s) throws IOException {
      TemplateSet ts = new TemplateSet();
      int c = s.readInt();
      for (int i = 0; i < c; i++) {
        ts.addMulti(TemplateInfo.read(s));
      }
      MemberSet ms = MemberSet.read(s);
      ts.addMember(ms, true);
      return ts;
    }

    /**
     * Templates go in nested sets under sKey. The member set is written under "Members" after that
     * set is closed, at the same level, and read(VSDataInputStream, String, TemplateSet) expects
     * it there.
     */
    public void write(VSDataOutputStream s, String sKey) {
      s.writeSetX(sKey);
      int c = size();
      for (int i = 0; i < c; i++) {
        s.writeSet();
        elementAt(i).write(s);
        s.endWriteSet();
      }
      s.endWriteSet();
      ms.write(s,"Members");
    }

    /**
     * When the sKey set is absent, the default's copy is returned and no "Members" key is read.
     * Otherwise the members are read after the template set is closed, with an empty default.
     */
    public static TemplateSet read(VSDataInputStream s, String sKey, TemplateSet tsDefault)
      throws DLException {
      if (!s.readSetX(sKey)) {
        return tsDefault.copy();
      }
      TemplateSet ts = new TemplateSet();
      int c = s.size();
      for (int i = 0; i < c; i++) {
        s.readSet(i);
        ts.addMulti(TemplateInfo.read(s));
        s.endReadSet();
      }
      s.endReadSet();
      MemberSet ms = MemberSet.read(s,"Members", new MemberSet());
      ts.addMember(ms, true);
      return ts;
    }

    /**
     * Gives the superclass a TemplateSet when it needs a new empty instance of this type.
     */
    @Override
    public GenericSet createNew() {
      return new TemplateSet();
    }
  }

  /**
   * Where calls to the group are forwarded and when. iForwarding indexes saForwarding and
   * iForwardWhen indexes saForwardWhen.
   */
  public static class ForwardingInfo {

    /**
     * fo values are indexes into saForwarding. foBadge's label there is "User", so the keyed
     * stream stores "User" for it.
     */
    public static final int foNone = 0;
    public static final int foPhone = 1;
    public static final int foBadge = 2;
    public static final int foPager = 3;
    public static final int foOffNetworkGM = 4;
    public static final String[] saForwarding = { "None", "Phone", "User",
                                                 "Pager", "OffNetworkGM"
    };
    /**
     * fwDefault is fwUnanswered, so a new ForwardingInfo forwards unanswered calls once a mode is
     * set.
     */
    public static final int fwUnanswered = 0;
    public static final int fwAll = 1;
    public static final int fwDefault = fwUnanswered;
    public static final String[] saForwardWhen = { "Unanswered", "All" };
    public int iForwarding;
    public String sForwardingNo;
    public String sForwardingName;
    public int iForwardWhen;

    public ForwardingInfo() {
      this(foNone, "", "", fwDefault);
    }

    public ForwardingInfo(int iForwarding, String sForwardingNo,
      String sForwardingName, int iForwardWhen) {
      this.iForwarding = iForwarding;
      this.sForwardingNo = sForwardingNo;
      this.sForwardingName = sForwardingName;
      this.iForwardWhen = iForwardWhen;
    }

    public ForwardingInfo(ForwardingInfo fi) {
      this(fi.iForwarding, fi.sForwardingNo, fi.sForwardingName,
        fi.iForwardWhen);
    }

    public ForwardingInfo copy() {
      return new ForwardingInfo(this);
    }


    /**
     * Indexes saForwardWhen directly. A value outside 0 or 1 throws.
     */
    public String getForwardWhenString() {
      return saForwardWhen[iForwardWhen];
    }

    /**
     * Binary order is mode, number, name, then when. read(DataInputStream) uses the same order.
     */
    public void write(DataOutputStream s) throws IOException {
      s.writeInt(iForwarding);
      s.writeUTF(sForwardingNo);
      s.writeUTF(sForwardingName);
      s.writeInt(iForwardWhen);
    }

    public static ForwardingInfo read(DataInputStream s) throws IOException {
      int iForwarding = s.readInt();
      String sForwardingNo = s.readUTF();
      String sForwardingName = s.readUTF();
      int iForwardWhen = s.readInt();
      return new ForwardingInfo(iForwarding, sForwardingNo, sForwardingName, iForwardWhen);
    }

    public void write(VSDataOutputStream s) {
      s.write("Forwarding", saForwarding, iForwarding);
      s.write("Forwarding Number", sForwardingNo);
      s.writeEntityName("Forwarding Name", sForwardingName);
      s.write("Forwarding When", saForwardWhen, iForwardWhen);
    }

    /**
     * The mode is read first because the flags passed with the number and the name depend on it:
     * true for the number only when the mode is foPhone, and for the name only when it is foBadge.
     */
    public static ForwardingInfo read(VSDataInputStream s, ForwardingInfo fiDefault)
      throws DLException {
      ForwardingInfo fi = new ForwardingInfo();
      fi.iForwarding = s.read("Forwarding", saForwarding, fiDefault.iForwarding);
      fi.sForwardingNo = s.readPhoneNo("Forwarding Number",
        fiDefault.sForwardingNo, fi.iForwarding == foPhone);
      fi.sForwardingName = s.readForwardingName("Forwarding Name",
        fiDefault.sForwardingName, fi.iForwarding == foBadge);
      fi.iForwardWhen = s.read("Forwarding When", saForwardWhen,
        fiDefault.iForwardWhen);
      return fi;
    }
  }

  /**
   * Two 64-bit masks, permissions and anti-permissions, in which bit i stands for
   * saPermissions[i], saPermissionsText[i] and iCategories[i]. There are 35 entries, so bits 0 to
   * 34 are used. The group name fields travel alongside the masks.
   */
  public static class PermissionsInfo {

    public static final long pAdministration = bit(0);
    public static final long pRecordNamesPrompts = bit(1);
    public static final long pLogInAsAnotherUser = bit(2);
    /**
     * Composite masks group individual bits by area, e.g. pAdministrationAdmin is bits 0, 1 and 2.
     */
    public static final long pAdministrationAdmin = pAdministration |
                                                    pRecordNamesPrompts | pLogInAsAnotherUser;
    public static final long pAddRemoveUser = bit(3);
    public static final long pModifyUser = bit(4);
    public static final long pAddRemoveTempUser = bit(5);
    public static final long pAddressBookEntry = bit(6);
    public static final long pMonitor = bit(7);
    public static final long pDevices = bit(8);
    public static final long pTieredAdmin = pAddRemoveUser | pModifyUser |
                                            pAddRemoveTempUser | pAddressBookEntry | pMonitor | pDevices;
    public static final long pInternalCalls = bit(9);
    public static final long pTollFreeCalls = bit(10);
    public static final long pTollCalls = bit(11);
    public static final long pForwardToBadges = bit(12);
    public static final long pForwardToInternal = bit(13);
    public static final long pForwardToTollFree = bit(14);
    public static final long pForwardToToll = bit(15);
    public static final long pBroadcast = bit(16);
    public static final long pBroadcastToEveryone = bit(17);
    public static final long pUrgentBroadcast = bit(18);
    public static final long pUrgentCall = bit(19);
    public static final long pIntersite = bit(20);
    public static final long pChat = bit(21);
    public static final long pSendMessageToEveryone = bit(22);
    public static final long pCallingAdmin = pInternalCalls | pTollFreeCalls |
                                             pTollCalls | pForwardToBadges | pForwardToInternal | pForwardToTollFree |
                                             pForwardToToll | pBroadcast | pBroadcastToEveryone |
                                             pUrgentBroadcast | pUrgentCall | pIntersite | pChat |
                                             pSendMessageToEveryone;
    public static final long pTollFreePager = bit(23);
    public static final long pTollPager = bit(24);
    public static final long pPagingAdmin = pTollFreePager | pTollPager;
    public static final long pVerifyOnLogin = bit(25);
    public static final long pVerifyOnMessagePlay = bit(26);
    public static final long pRecordVoiceprint = bit(27);
    public static final long pEraseVoiceprint = bit(28);
    public static final long pEraseOthersVoiceprint = bit(29);
    public static final long pAllAuthentication = pVerifyOnLogin |
                                                  pVerifyOnMessagePlay | pRecordVoiceprint | pEraseVoiceprint |
                                                  pEraseOthersVoiceprint;
    public static final long pAuthenticationAdmin = pRecordVoiceprint |
                                                    pEraseVoiceprint | pEraseOthersVoiceprint;
    public static final long pLocateCommands = bit(30);
    public static final long pVIP = bit(31);
    public static final long pBlockAndAccept = bit(32);
    public static final long pRecordUtterances = bit(33);
    public static final long pGenieAccessWithCallerID = bit(34);
    public static final long pGeneralAdmin = pLocateCommands |
                                             pVIP | pBlockAndAccept | pGenieAccessWithCallerID;
    public static final long pDefaultAdmin = 0;
    public static final long pDefaultCalling = pInternalCalls | pTollFreeCalls |
                                               pForwardToBadges | pForwardToInternal | pForwardToTollFree | pChat;
    public static final long pDefaultPaging = pTollFreePager;
    public static final long pDefaultAuthentication = 0;
    public static final long pDefaultGeneral = pLocateCommands | pIntersite;
    public static final long pDefaultTiered = 0;
    /**
     * Union of the default masks. Worked out, pDefault sets bits 9, 10, 12, 13, 14 and 21
     * (calling), 23 (paging), and 20 and 30 (general); the admin, authentication and tiered
     * defaults are 0.
     */
    public static final long pDefault = pDefaultAdmin | pDefaultCalling |
                                        pDefaultPaging | pDefaultAuthentication | pDefaultGeneral | pDefaultTiered;
    /**
     * Everything getImpliedPermissions adds for a holder of pAdministration. It leaves out bits 25
     * and 26 (the authentication requirements) and bit 33 (record utterances), because those masks
     * do not include them.
     */
    public static final long pImpliedAdmin = pAdministrationAdmin |
                                             pCallingAdmin | pPagingAdmin | pAuthenticationAdmin | pGeneralAdmin |
                                             pTieredAdmin;
    public static final String[] saPermissions = { "Perform System Administration",
                                                   "Record Name Prompts for Another User",
                                                   "Log In as Another User", "Add/Edit/Delete Users", "Edit Users",
                                                   "Add/Edit/Delete Temporary Users", "Add/Edit/Delete Address Book Entries",
                                                   "View Users and Groups", "Perform System Device Management",
                                                   "Call Internal Numbers", "Call Toll-Free Numbers", "Call Toll Numbers",
                                                   "Forward Calls to Badges", "Forward Calls to Internal Numbers",
                                                   "Forward Calls to Toll-Free Numbers", "Forward Calls to Toll Numbers",
                                                   "Initiate Broadcasts", "Initiate Broadcasts to Everyone",
                                                   "Initiate Urgent Broadcasts", "Place Urgent Calls",
                                                   "Call Users at Other Sites", "Join Conference",
                                                   "Send Messages To Everyone", "Have Toll-Free Pager Number",
                                                   "Have Toll Pager Number", "Require Authentication to Log In",
                                                   "Require Authentication to Play Messages", "Record your Voiceprint",
                                                   "Erase your Voiceprint", "Erase Voiceprint of Another User",
                                                   "Locate Users or Group Members", "Have VIP Status",
                                                   "Block and Accept Calls", "Record Utterances",
                                                   "Access Genie from Phone Using Caller ID"
    };

    /**
     * Keys passed to Text.get by getPermissionStrings, and aligned index for index with
     * saPermissions.
     */
    public static final String[] saPermissionsText = { "T.Perform System Administration",
                                                       "T.Record Name Prompts for Another User",
                                                       "T.Log In as Another User", "T.Add/Edit/Delete Users", "T.Edit Users",
                                                       "T.Add/Edit/Delete Temporary Users", "T.Add/Edit/Delete Address Book Entries",
                                                       "T.View Users and Groups", "T.Perform System Device Management",
                                                       "T.Call Internal Numbers", "T.Call Toll-Free Numbers", "T.Call Toll Numbers",
                                                       "T.Forward Calls to Badges", "T.Forward Calls to Internal Numbers",
                                                       "T.Forward Calls to Toll-Free Numbers", "T.Forward Calls to Toll Numbers",
                                                       "T.Initiate Broadcasts", "T.Initiate Broadcasts to Everyone",
                                                       "T.Initiate Urgent Broadcasts", "T.Place Urgent Calls",
                                                       "T.Call Users at Other Sites", "T.Join Conference",
                                                       "T.Send Messages To Everyone", "T.Have Toll-Free Pager Number",
                                                       "T.Have Toll Pager Number", "T.Require Authentication to Log In",
                                                       "T.Require Authentication to Play Messages", "T.Record your Voiceprint",
                                                       "T.Erase your Voiceprint", "T.Erase Voiceprint of Another User",
                                                       "T.Locate Users or Group Members", "T.Have VIP Status",
                                                       "T.Block and Accept Calls", "T.Record Utterances",
                                                       "T.Access Syvario Anywhere Using Caller ID"
    };

    public static final int pcAdmin = 0;
    public static final int pcCalling = 1;
    public static final int pcAuthentication = 2;
    public static final int pcGeneral = 3;
    public static final int pcTiered = 4;
    /**
     * Category of each permission bit, aligned with saPermissions: bits 0 to 2 admin, 3 to 8
     * tiered, 9 to 24 calling (including both pager bits), 25 to 29 authentication, 30 to 34
     * general.
     */
    public static final int[] iCategories = { pcAdmin, pcAdmin, pcAdmin,
                                              pcTiered, pcTiered, pcTiered, pcTiered, pcTiered, pcTiered,
                                              pcCalling, pcCalling, pcCalling, pcCalling, pcCalling, pcCalling, pcCalling,
                                              pcCalling, pcCalling, pcCalling, pcCalling, pcCalling, pcCalling, pcCalling,
                                              pcCalling, pcCalling, pcAuthentication, pcAuthentication, pcAuthentication,
                                              pcAuthentication, pcAuthentication, pcGeneral, pcGeneral, pcGeneral, pcGeneral,
                                              pcGeneral
    };

    /**
     * Kept and serialized next to iPermissions with the same bit layout and name table.
     */
    public long iPermissions;
    public long iAntiPermissions;
    public String sManagerGroup;
    public String sMemberDomainGroup;
    public String sDeviceManagerGroup;

    public PermissionsInfo() {
      this(0, 0, "", "", "");
    }

    public PermissionsInfo(long iPermissions, long iAntiPermissions,
      String sManagerGroup, String sMemberDomainGroup,
      String sDeviceManagerGroup) {
      this.iPermissions = iPermissions;
      this.iAntiPermissions = iAntiPermissions;
      this.sManagerGroup = sManagerGroup;
      this.sMemberDomainGroup = sMemberDomainGroup;
      this.sDeviceManagerGroup = sDeviceManagerGroup;
    }

    public PermissionsInfo(PermissionsInfo pi) {
      this(pi.iPermissions, pi.iAntiPermissions, pi.sManagerGroup,
        pi.sMemberDomainGroup, pi.sDeviceManagerGroup);
    }

    public PermissionsInfo copy() {
      return new PermissionsInfo(this);
    }
   

    /**
     * Tests the low bit and shifts right once per entry, so the loop stops after 35 bits and any
     * higher bits are ignored. Example: mask 0b101 yields the texts for entries 0 and 2.
     */
    public static StringSet getPermissionStrings(long iPermissions) {
      StringSet ssPermissions = new StringSet();
      for (int i = 0; i < saPermissionsText.length; i++) {
        if ((iPermissions & 1) != 0) {
          ssPermissions.addMulti(Text.get(saPermissionsText[i]));
        }
        iPermissions >>= 1;
      }

      return ssPermissions;
    }

    /**
     * Binary order is the two masks as 8-byte longs, then the three group names.
     * read(DataInputStream) matches it.
     */
    public void write(DataOutputStream s) throws IOException {
      s.writeLong(iPermissions);
      s.writeLong(iAntiPermissions);
      s.writeUTF(sManagerGroup);
      s.writeUTF(sMemberDomainGroup);
      s.writeUTF(sDeviceManagerGroup);
    }

    public static PermissionsInfo read(DataInputStream s) throws IOException {
      long iPermissions = s.readLong();
      long iAntiPermissions = s.readLong();
      String sManagerGroup = s.readUTF();
      String sMemberDomainGroup = s.readUTF();
      String sDeviceManagerGroup = s.readUTF();
      return new PermissionsInfo(iPermissions, iAntiPermissions, sManagerGroup,
        sMemberDomainGroup, sDeviceManagerGroup);
    }

    /**
     * Masks are written through the saPermissions name table, the same one readBitVector uses on
     * the way back.
     */
    public void write(VSDataOutputStream s) {
      s.writeEntityName("Manager Group", sManagerGroup);
      s.writeEntityName("Member Domain Group", sMemberDomainGroup);
      s.writeEntityName("Device Manager Group", sDeviceManagerGroup);
      s.write("Permissions", saPermissions, iPermissions);
      s.write("AntiPermissions", saPermissions, iAntiPermissions);
    }

    /**
     * Each group name and each mask falls back to piDefault's value.
     */
    public static PermissionsInfo read(VSDataInputStream s, PermissionsInfo piDefault)
      throws DLException {
      PermissionsInfo pi = new PermissionsInfo();
      pi.sManagerGroup = s.readGroupName("Manager Group",
        piDefault.sManagerGroup, false);
      pi.sMemberDomainGroup = s.readGroupName("Member Domain Group",
        piDefault.sMemberDomainGroup, false);
      pi.sDeviceManagerGroup = s.readGroupName("Device Manager Group",
        piDefault.sDeviceManagerGroup, false);
      pi.iPermissions = s.readBitVector("Permissions", saPermissions,
        piDefault.iPermissions);
      pi.iAntiPermissions = s.readBitVector("AntiPermissions", saPermissions,
        piDefault.iAntiPermissions);
      return pi;
    }

    /**
     * Debug.assertx checks the index before the array lookup.
     */
    public String getName(int i) {
      Debug.assertx(i >= 0 && i < saPermissions.length);
      return saPermissions[i];
    }

    public int getCategory(int i) {
      Debug.assertx(i >= 0 && i < iCategories.length);
      return iCategories[i];
    }

    /**
     * Holding pAdministration (bit 0) grants all of pImpliedAdmin on top of the stored bits.
     * Otherwise the stored mask is returned unchanged. iAntiPermissions plays no part here.
     */
    public long getImpliedPermissions() {
      return ((iPermissions & pAdministration) != 0) ?
      iPermissions | pImpliedAdmin : iPermissions;
    }

    /**
     * Same bit as bit(i), written inline.
     */
    public boolean isPermissionSet(int i) {
      return (iPermissions & (1L << i)) != 0;
    }

    /**
     * Sets or clears a single bit and leaves the others as they were.
     */
    public void setPermission(int i, boolean bSet) {
      if (bSet) {
        iPermissions |= PermissionsInfo.bit(i);
      } else {
        iPermissions &= ~(PermissionsInfo.bit(i));
      }
    }

    public boolean isAntiPermissionSet(int i) {
      return (iAntiPermissions & PermissionsInfo.bit(i)) != 0;
    }

    public void setAntiPermission(int i, boolean bSet) {
      if (bSet) {
        iAntiPermissions |= PermissionsInfo.bit(i);
      } else {
        iAntiPermissions &= ~(PermissionsInfo.bit(i));
      }
    }


    private static long bit(int i) {
      return 1L << i;
    }
  }

  /**
   * Three-way merger for GroupInfo. ForwardingInfo is added to the classes super.isAtomic accepts,
   * while member sets and template categories get their own merge rules below.
   */
  private static class Merger extends ThreeWayMerger {

    public Merger() {
      // Passes an empty string array to the superclass.
      super(new String[0]);
    }


    protected boolean isAtomic(Class c) {
      return super.isAtomic(c) ||
             c == ForwardingInfo.class;
    }


    /**
     * Sends MemberSet and TemplateCategory to the overloads below, which this class defines. All
     * other classes go to the superclass.
     */
    protected Object mergeClass(Class c, Object oNew, Object oOld,
      Object oBase) {
      if (c == MemberSet.class) {
        return merge((MemberSet) oNew, (MemberSet) oOld, (MemberSet) oBase);
      } else if (c == TemplateCategory.class) {
          return merge((TemplateCategory) oNew, (TemplateCategory) oOld, (TemplateCategory) oBase);
      } else {
        return super.mergeClass(c, oNew, oOld, oBase);
      }
    }

    /**
     * Returns the new category when its number of types differs from the base, or when any of its
     * sets differs from the base's set of the same label. Otherwise new is unchanged from the
     * base, so the old category, with whatever it changed, is returned.
     */
    protected Object merge(TemplateCategory tcNew, TemplateCategory tcOld, TemplateCategory tcBase) {
      StringSet ssTemplateTypes = tcNew.getTemplateTypes();
      if (tcNew.hmTypes.size() !=   tcBase.hmTypes.size()) {
          return tcNew;
      }
      for (int i = 0; i < ssTemplateTypes.size(); i++) {
        String sTemplateType = ssTemplateTypes.elementAt(i);
        TemplateSet tsNew = tcNew.getTemplateSet(sTemplateType);
        TemplateSet tsBase = tcBase.getTemplateSet(sTemplateType);
        if (!tsNew.isEqual(tsBase)) {
          return tcNew;
        }  
      }
      return tcOld; // changes only in old .. nothing changed in new
    }
    
    /**
     * Merges by member name. A new member also present in old takes old's Member object and
     * timestamp. A new member absent from base was added in new and is kept. A name in base and
     * new but not old was deleted in old and is dropped. Old members found in neither new nor base
     * were added in old and are appended. Example: base {a, b}, new {a, c}, old {a, b, d} give {a
     * (old's), c, d}.
     */
    private MemberSet merge(MemberSet msNew, MemberSet msOld, MemberSet msBase) {
      log.info("Beginning member set merge");
      Hashtable htNew = new Hashtable();
      Hashtable htOld = new Hashtable();
      Hashtable htBase = new Hashtable();
      loadHash(htNew, msNew);
      loadHash(htOld, msOld);
      loadHash(htBase, msBase);

      MemberSet msMerge = new MemberSet();

      for (int i = 0; i < msNew.size(); i++) {
        Member m = msNew.elementAt(i);
        if (contains(htOld, m)) {
          msMerge.addMulti((Member) htOld.get(m.sName));
        } else if (!contains(htBase, m)) {
          msMerge.addMulti(m);
        }
      }

      for (int i = 0; i < msOld.size(); i++) {
        Member m = msOld.elementAt(i);
        if (!contains(htNew, m) && !contains(htBase, m)) {
          msMerge.addMulti(m);
        }
      }
      log.info("Ending member set merge");
      return msMerge;
    }

    /**
     * Indexes members by name. If a set holds a name twice, the later entry replaces the earlier
     * one.
     */
    private void loadHash(Hashtable h, MemberSet ms) {
      for (int i = 0; i < ms.size(); i++) {
        Member m = ms.elementAt(i);
        h.put(m.sName, m);
      }
    }

    /**
     * True when the table holds an entry under m's name. Timestamps are not compared.
     */
    private boolean contains(Hashtable h, Member m) {
      Member mH = (Member) h.get(m.sName);
      return (mH != null) && mH.sName.equals(m.sName);
    }
  }
}
