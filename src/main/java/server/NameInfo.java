/*
 * Holds a compact summary of a directory entity (name, numeric type code, site and sort key), with
 * one subclass per entity kind adding its own fields. Objects travel in two ways. write emits the
 * shared header and then the subclass fields onto a ProtocolDataOutputStream. The static read
 * consumes the header, switches on the type code and hands the rest of the stream to the matching
 * subclass reader. Several subclass fields are written and read only when the peer reports a given
 * ControlStream compatibility level, so each read must test the same levels in the same order as
 * its write. getDocument builds a search-index document that embeds the bytes from getSerialized,
 * and the SearchCriteria classes query the same IndexFields names.
 */
package server;

import com.syvario.common.stream.ProtocolDataInputStream;
import com.syvario.common.stream.ProtocolDataOutputStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

/**
 * Read-only, serializable summary of an entity's directory information,
 * with a subclass for each kind of entity.
 */
public class NameInfo implements Indexer.Indexable {
  /**
   * Entity name; the constructor derives the type code from it, and equals compares it together
   * with sSite.
   */
  protected String sName;
  /**
   * Type code from Entity.getType; read dispatches on it, and isUser, isGroup, isDevice and isSite
   * compare it against 3, 2, 5 and 1.
   */
  protected int iType;
  protected String sSite;
  /**
   * Used by compareTo, matches and toString; each subclass passes a value built from its own
   * fields, such as "Last, First" for users.
   */
  private String sSortKey;

  /*
   * Field names used when indexing and searching the different kinds of NameInfo.
   */
  protected enum IndexFields
  {
    /**
     * Constant names double as index field names through name(), both when documents are built and
     * when criteria are built, so renaming a constant changes the field name handed to Indexer on
     * both sides.
     */
    NameInfo, Name, ExtName, Type, Site, Email, FirstName, LastName, UserID, isTemp, UserType, isNoCall, isDept, isUnit,
    isDynamic, isEveryone, GroupExtension, VAANumber, MACAddr, Label, Owner, SerialNo, isShared, Status, SortKey
  }

  /**
   * The type code is computed from the name rather than passed in, so a subclass cannot give an
   * object a type that disagrees with its name.
   */
  protected NameInfo(String sName, String sSite, String sSortKey) {
    this.sName = sName;
    this.iType = Entity.getType(sName);
    this.sSite = sSite;
    this.sSortKey = sSortKey;
  }

  public String getName() {
    return sName;
  }

  public int getType() {
    return iType;
  }

  public String getSite() {
    return sSite;
  }

  public String getOwner() {
    return "";
  }

  public boolean isUser() {
    return iType == 3;
  }

  public boolean isDevice() {
    return iType == 5;
  }

  public boolean isSite() {
    return iType == 1;
  }

  /**
   * Linear case-insensitive scan over every constant; for example "sitE" yields Site, and a name
   * matching no constant yields null.
   */
  private IndexFields getIndexField(String sFieldName)
  {
    EnumSet<IndexFields> es = EnumSet.allOf(IndexFields.class);
    for (IndexFields ifIndex : es)
    {
      if (ifIndex.name().equalsIgnoreCase(sFieldName))
        return ifIndex;
    }
    return null;
  }
  
  /**
   * A field name matching no constant gives an empty string rather than an error, the same result
   * as a known field that this kind does not supply.
   */
  public String getIndexFieldValue(String sFieldName)
  {
    IndexFields ifField = getIndexField(sFieldName);
    if (ifField == null)
      return "";
    else
      return getIndexFieldValue(ifField); 
  }
  
  /**
   * Subclasses override this to answer their own fields and fall back here for the rest. Type is
   * rendered as decimal text, so type code 3 gives "3".
   */
  protected String getIndexFieldValue(IndexFields ifField)
  {
    switch (ifField)
    {
      case Name:
        return getName();
      case ExtName:
        return getExtName();
      case Type:
        return ""+getType();
      case Site:
        return getSite();
      default:
        return "";
    }
  }
  
  /**
   * Looked up from UserMan on each call rather than stored; UserNameInfo.getDocument passes its
   * own name here to fill the UserType field.
   */
  public int getUserType(String sUserName)
  {
    return UserMan.getUserType(sUserName);
  }
  
  /**
   * The && means UserMan is consulted only for names that Entity already accepts as user names;
   * the two methods below follow the same pattern.
   */
  public static boolean isUserName(String sName) {
    return Entity.isUserName(sName) && UserMan.isOrdinaryName(sName);
  }

  public static boolean isPersonalName(String sName) {
    return Entity.isUserName(sName) && UserMan.isPersonalName(sName);
  }

  public static boolean isAddressName(String sName) {
    return Entity.isUserName(sName) && UserMan.isAddressName(sName);
  }
  
  public static boolean isGroupName(String sName) {
    return Entity.isGroupName(sName);
  }

  public static boolean isDeviceName(String sName) {
    return Entity.isDeviceName(sName);
  }

  public static boolean isSiteName(String sName) {
    return Entity.isSiteName(sName);
  }

  public boolean isGroup() {
    return iType == 2;
  }

  /**
   * Compares the sort key, not the name, ignoring case, so users order by "Last, First" and
   * devices by MAC address.
   */
  public int compareTo(String sName) {
    return Text.compareCI(sSortKey, sName);
  }

  public String getSortKey() {
    return sSortKey;
  }

  /**
   * Tests the sort key rather than the name, so for a user the match runs against "Last, First"
   * and for a device against its MAC address.
   */
  public boolean matches(String sMatch) {
    return Text.startsWithCI(getSortKey(), sMatch);
  }

  /**
   * Takes a NameInfo, so it is an overload that callers of equals(Object), such as hash
   * collections, never reach. Only name and site are compared here, and each subclass adds its own
   * fields after this check passes.
   */
  public boolean equals(NameInfo ni) {
    return sName.equals(ni.sName) && sSite.equals(ni.sSite);
  }

  /**
   * Every concrete kind overrides this. getDocument calls it and lower-cases the result, so it
   * must return a non-null name for any object that gets indexed.
   */
  public String getExtName() {
    Debug.fail();
    return null;
  }

  public static String getEveryone() {
    return GroupMan.getEveryone();
  }

  public static String getEveryone(String sSite) {
    return GroupMan.getEveryone(sSite);
  }

  public String toString() {
    return sName + " " + sSortKey;
  }

  /**
   * Reads the header in exactly the order write emits it, then dispatches on the type code, and
   * each subclass reader continues from the same stream position. For type 1 the site string is
   * consumed but not passed on, because SiteNameInfo takes its site from SiteMan.getGlobal(). An
   * unknown code calls Debug.fail and returns null, leaving the rest of the record unread.
   */
  public static NameInfo read(ProtocolDataInputStream s) throws IOException {
    String sName = s.readUTF();
    int iType = s.readInt();
    String sSite = s.readUTF();
    switch (iType) {
    case 3:
      return UserNameInfo.read(s, sName, sSite);
    case 2:
      return GroupNameInfo.read(s, sName, sSite);
    case 4:
      return LocationNameInfo.read(s, sName, sSite);
    case 5:
      return DeviceNameInfo.read(s, sName, sSite);
    case 1:
      return SiteNameInfo.read(s, sName);
    default:
      Debug.fail();
      return null;
    }
  }

  /**
   * Writes only the shared header. Each subclass calls this first and then appends its own fields,
   * which is the layout read expects.
   */
  public void write(ProtocolDataOutputStream s) throws IOException {
    s.writeUTF(sName);
    s.writeInt(iType);
    s.writeUTF(sSite);
  }
  
  /**
   * Adds the fields shared by all kinds, with Name as the primary key, and embeds this object's
   * serialized bytes so a search hit can be rebuilt with getDeSerialized. Subclasses call this
   * first and then add their own fields.
   */
  public Indexer.EntityDocument getDocument(Indexer.SearchType st)
  {
    Indexer.EntityDocument ed = new Indexer.EntityDocument();
    ed.add(Indexer.createPrimaryKeyField(IndexFields.Name.name(), getName()));
    ed.add(Indexer.createEntityField(IndexFields.ExtName.name(), getExtName()));
    // lower-cased external name used for sorting results
    ed.add(Indexer.createSortField(IndexFields.SortKey.name(), getExtName().toLowerCase()));
    ed.add(Indexer.createEntityField(IndexFields.Site.name(), getSite()));
    ed.add(Indexer.createEntityField(IndexFields.Type.name(), getType()));
    // If serialization fails, getSerialized returns null and the binary field is left out, so that
    // document cannot be rebuilt from the index.
    byte[] by = getSerialized();
    if (by != null)
       ed.add(new Indexer.BinaryEntityField(IndexFields.NameInfo.name(), by));
    return ed;
  }
  
  /**
   * write is dispatched on the runtime class, so the bytes include the subclass fields; an
   * IOException yields null instead of propagating.
   */
  public byte[] getSerialized()
  {
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ProtocolDataOutputStream dos = new ProtocolDataOutputStream(baos);
      write(dos);
      return baos.toByteArray();
    }
    catch (IOException e)
    {
      return null;
    }
  }
  
  /**
   * The inverse of getSerialized through read. An IOException gives null, and an unknown type code
   * also gives null after Debug.fail.
   */
  public static NameInfo getDeSerialized(byte[] by)
  {
    try
    {
      ByteArrayInputStream bais = new ByteArrayInputStream(by);
      ProtocolDataInputStream dis = new ProtocolDataInputStream(bais);
      return NameInfo.read(dis);
    }
    catch (IOException e)
    {
      return null;
    }
  }
  
  /**
   * Query builder over the base index fields. Callers set the public fields directly, then call
   * getCriteriaSet, which collects the criterion built for each field through addNonEmpty.
   */
  public static class SearchCriteria extends Indexer.SearchCriteria
  {
    public String sName;
    public String sExtName;
    public String sSite;
    public String sType;

    public SearchCriteria(Indexer.SearchCriteria.Operator o)
    {
      super(o);
      // Sorting on SortKey orders results by the lower-cased external name that getDocument
      // stores.
      setSort(IndexFields.SortKey.name());
    }

    /**
     * With no operator given, criteria are combined with AND.
     */
    public SearchCriteria()
    {
      this(Operator.AND);
    }

    /**
     * Subclass overrides start from this set and add their own criteria to it.
     */
    public StringSet getCriteriaSet()
    {
      StringSet ssCriteria = new StringSet();
      ssCriteria.addNonEmpty(buildCriteria(IndexFields.Name.name(), sName));
      ssCriteria.addNonEmpty(buildCriteria(IndexFields.ExtName.name(), sExtName));
      ssCriteria.addNonEmpty(buildCriteria(IndexFields.Site.name(), sSite));
      ssCriteria.addNonEmpty(buildCriteria(IndexFields.Type.name(), sType));
      return ssCriteria;
    }
  }

  /**
   * User entry. It sorts as "Last, First", while its ExtName is "Last First".
   */
  public static class UserNameInfo extends NameInfo {
    private String sLast;
    private String sFirst;
    private String sLogin;
    private String sOwner;
    private boolean bTempUser;
    private String sEMail;
    private String sPagerPhone;
    private int iForwarding;
    private int iForwardWhen;
    private String sDeskPhone;

    /**
     * Copies from the user's ui.p and ui.fi; a non-zero iExpireTime is what marks the user as
     * temporary.
     */
    public UserNameInfo(String sName, UserInfo ui) {
      this(sName, ui.p.sSite, ui.p.sLast, ui.p.sFirst, ui.p.sLogin, ui.p.sOwner,
             ui.p.iExpireTime != 0, ui.p.sEMail, ui.p.sPagerPhone, ui.p.sDeskPhone, 
             ui.fi.iForwarding, ui.fi.iForwardWhen);
    }

    public UserNameInfo(String sName, String sSite, String sLast, String sFirst,
                        String sLogin, String sOwner, boolean bTempUser, String sEMail, 
                        String sPagerPhone, String sDeskPhone, int iForwarding, int iForwardWhen) {
      super(sName, sSite, getSortKey(sLast, sFirst));
      this.sLast = sLast;
      this.sFirst = sFirst;
      this.sLogin = sLogin;
      this.sOwner = sOwner;
      this.bTempUser = bTempUser;
      this.sEMail = sEMail;
      this.sPagerPhone = sPagerPhone;
      this.sDeskPhone = sDeskPhone;
      this.iForwarding = iForwarding;
      this.iForwardWhen = iForwardWhen;
    }

    /**
     * An empty first name gives the last name alone. For example, ("Smith", "Ann") gives "Smith,
     * Ann" and ("Smith", "") gives "Smith". sFirst must not be null, since equals is called on it.
     */
    private static String getSortKey(String sLast, String sFirst) {
      if (sFirst.equals(""))
        return sLast;
      return sLast + ", " + sFirst;
    }

    public String getLastName() {
      return sLast;
    }

    public String getFirstName() {
      return sFirst;
    }

    public String getLoginName() {
      return sLogin;
    }

    public String getOwner() {
      return sOwner;
    }

    public boolean isTempUser() {
      return bTempUser;
    }

    /**
     * Joined with a single space and no comma, so an empty first name leaves a trailing space, for
     * example "Smith ".
     */
    public String getExtName() {
      return sLast + " " + sFirst;
    }

    public String getEMail() {
      return sEMail;
    }

    public String getPagerPhone() {
      return sPagerPhone;
    }

    public String getDeskPhone() {
      return sDeskPhone;
    }

    public int getForwardingOption() {
      return iForwarding;
    }

    public int getForwardWhen() {
      return iForwardWhen;
    }

    /**
     * Each String field of this object must be non-null, since each is compared with String.equals
     * after the base name and site check.
     */
    public boolean equals(NameInfo ni) {
      if (!super.equals(ni))
        return false;
      UserNameInfo uni = (UserNameInfo)ni;
      return sLast.equals(uni.sLast) && sFirst.equals(uni.sFirst) &&
             sLogin.equals(uni.sLogin) && sOwner.equals(uni.sOwner) && 
             bTempUser == uni.bTempUser && sEMail.equals(uni.sEMail) &&
             sPagerPhone.equals(uni.sPagerPhone) && sDeskPhone.equals(uni.sDeskPhone) && 
             iForwarding == uni.iForwarding && iForwardWhen == uni.iForwardWhen;
    }

    /**
     * Field order mirrors write. The desk phone and the two forwarding ints are present only when
     * the peer meets ControlStream.V2; otherwise they default to "" and 0.
     */
    public static UserNameInfo read(ProtocolDataInputStream s, String sName, String sSite)
                                  throws IOException {
      String sLast = s.readUTF();
      String sFirst = s.readUTF();
      String sLogin = s.readUTF();
      String sOwner = s.readUTF();
      boolean bTempUser = s.readBoolean();
      String sEMail = s.readUTF();
      String sPagerPhone = s.readUTF();
      String sDeskPhone = "";
      int iForwarding = 0;
      int iForwardWhen = 0;
      if (s.peerCompatibility(ControlStream.V2)) {
        sDeskPhone = s.readUTF();
        iForwarding = s.readInt();
        iForwardWhen = s.readInt();
      }
      return new UserNameInfo(sName, sSite, sLast, sFirst, sLogin, sOwner, bTempUser, sEMail, 
                              sPagerPhone, sDeskPhone, iForwarding, iForwardWhen);
    }

    /**
     * Must stay in step with read, because the V2 test on both sides decides whether the three
     * trailing fields exist in the record.
     */
    public void write(ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sLast);
      s.writeUTF(sFirst);
      s.writeUTF(sLogin);
      s.writeUTF(sOwner);
      s.writeBoolean(bTempUser);
      s.writeUTF(sEMail);
      s.writeUTF(sPagerPhone);
      if (s.peerCompatibility(ControlStream.V2)) {
        s.writeUTF(sDeskPhone);
        s.writeInt(iForwarding);
        s.writeInt(iForwardWhen);
      }
    }
    
    /**
     * Answers UserID only. Email, FirstName, isTemp and UserType are indexed by getDocument, but
     * this method returns "" for them.
     */
    protected String getIndexFieldValue(IndexFields ifField)
    {
      switch (ifField)
      {
        case UserID:
          return getLoginName();
        default:
          return super.getIndexFieldValue(ifField);
      }
    }
    
    /**
     * FirstName holds "First Last". UserType is fetched from UserMan at indexing time and is not
     * part of the serialized object.
     */
    public Indexer.EntityDocument getDocument(Indexer.SearchType st)
    {
      Indexer.EntityDocument ed = super.getDocument(st);
      ed.add(Indexer.createEntityField(IndexFields.FirstName.name(), getFirstName()+" "+getLastName()));
      ed.add(Indexer.createEntityField(IndexFields.UserID.name(), getLoginName()));
      ed.add(Indexer.createEntityField(IndexFields.Email.name(), getEMail()));
      ed.add(Indexer.createEntityField(IndexFields.isTemp.name(), isTempUser()));
      ed.add(Indexer.createEntityField(IndexFields.UserType.name(), getUserType(sName)));
      return ed;
    }
    
    /**
     * sFirst and sLast are both matched against the FirstName field, which getDocument fills with
     * "First Last".
     */
    public static class UserSearchCriteria extends SearchCriteria
    {
      public String sFirst;
      public String sLast;
      public String sEmail;
      public String sUserID;
      public Boolean bTemp;
      public Integer iUserType;
      
      public UserSearchCriteria(SearchCriteria.Operator o)
      {
        super(o);
      }
      
      /**
       * Runs the parent's no-argument constructor implicitly, so criteria are combined with AND.
       */
      public UserSearchCriteria()
      {
      }
      
      public StringSet getCriteriaSet()
      {
        StringSet ssCriteria = super.getCriteriaSet();
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.FirstName.name(), sFirst));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.FirstName.name(), sLast));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.UserID.name(), sUserID));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.Email.name(), sEmail));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.isTemp.name(), bTemp));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.UserType.name(), iUserType));
        
        return ssCriteria;
      }
    }
  }

  /**
   * Group entry. It sorts by and reports its external name and keeps role flags in esRole.
   */
  public static class GroupNameInfo extends NameInfo {
    public static enum Role
    {
      rtNoCall,
      rtUnit,
      rtDynamic;
    };
    
    private String sExtName;
    private int iGroupType;
    private boolean bNoCall;
    private String sPagerPhone;
    private int iForwarding;
    private int iForwardWhen;
    private String sPhone;
    /**
     * Derived from the bUnit, bNoCall and bDynamic constructor flags, so rtNoCall mirrors bNoCall.
     */
    private SerializableEnumSet<Role> esRole;

    /**
     * gi.p.bAutoRemove is what feeds the dynamic role.
     */
    public GroupNameInfo(String sName, GroupInfo gi) {
      this(sName, gi.p.sSite, gi.p.sExtName, gi.p.iGroupType, gi.p.bNoCall, 
           gi.p.sPager, gi.fi.iForwarding, gi.fi.iForwardWhen, gi.p.sPhone, 
           gi.p.bUnit, gi.p.bAutoRemove);
    }

    public GroupNameInfo(String sName, String sSite, String sExtName, int iGroupType, 
                         boolean bNoCall, String sPagerPhone, int iForwarding, 
                         int iForwardWhen, String sPhone, boolean bUnit, boolean bDynamic) {
      super(sName, sSite, sExtName);
      this.sExtName = sExtName;
      this.iGroupType = iGroupType;
      this.bNoCall = bNoCall;
      this.sPagerPhone = sPagerPhone;
      this.iForwarding = iForwarding;
      this.iForwardWhen = iForwardWhen;
      this.sPhone = sPhone;
      // EnumSet.copyOf on a Collection throws IllegalArgumentException for an empty collection,
      // which is why the empty case uses noneOf.
      List<Role> alRole = new ArrayList<Role>();
      if (bUnit)
        alRole.add(Role.rtUnit);
      if (bNoCall)
        alRole.add(Role.rtNoCall);
      if (bDynamic)
        alRole.add(Role.rtDynamic);
      if (alRole.size() > 0)
        esRole = new SerializableEnumSet<Role>(EnumSet.copyOf(alRole));
      else
        esRole = new SerializableEnumSet<Role>(EnumSet.noneOf(Role.class));
      try
      {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        esRole.write(new DataOutputStream(bos));
      }
      catch (Exception e)
      {
        e.printStackTrace();
      }
    }

    public String getExtName() {
      return sExtName;
    }

    /**
     * Tests group type 1; isSubdepartment tests type 2, and only type 1 is indexed as isDept.
     */
    public boolean isDepartment() {
      return iGroupType == 1;
    }

    public boolean isSubdepartment() {
      return iGroupType == 2;
    }

    public boolean isNoCall() {
      return bNoCall;
    }

    public boolean isUnit() {
      return esRole.contains(Role.rtUnit);
    }

    /**
     * Decided by GroupMan from the name each time, so it is neither stored nor serialized.
     */
    public boolean isEveryone() {
      return GroupMan.isEveryoneGroupName(sName);
    }

    public boolean isDynamic() {
      return esRole.contains(Role.rtDynamic);
    }

    public String getPagerPhone() {
      return sPagerPhone;
    }

    public int getForwardingOption() {
      return iForwarding;
    }

    public int getForwardWhen() {
      return iForwardWhen;
    }

    public String getPhone() {
      return sPhone;
    }
    
        
    /**
     * esRole is compared as well, although it follows entirely from the constructor flags.
     */
    public boolean equals(NameInfo ni) {
      if (!super.equals(ni))
        return false;
      GroupNameInfo gni = (GroupNameInfo)ni;
      return sExtName.equals(gni.sExtName) && iGroupType == gni.iGroupType &&
             bNoCall == gni.bNoCall && sPagerPhone.equals(gni.sPagerPhone) && 
             iForwarding == gni.iForwarding && iForwardWhen == gni.iForwardWhen && 
             sPhone.equals(gni.sPhone) && esRole.equals(gni.esRole);
    }

    /**
     * Defaults are forwarding 0 before V2, an empty phone before V3, and no roles before V4.
     * bNoCall always comes from its own field, while unit and dynamic come only from the role set,
     * so groups from a peer below V4 are neither units nor dynamic.
     */
    public static GroupNameInfo read(ProtocolDataInputStream s, String sName, String sSite) 
                                 throws IOException {
      String sExtName = s.readUTF();
      int iGroupType = s.readInt();
      boolean bNoCall = s.readBoolean();
      String sPagerPhone = s.readUTF();
      int iForwarding = 0;
      int iForwardWhen = 0;
      String sPhone = "";
      if (s.peerCompatibility(ControlStream.V2)) {
        iForwarding = s.readInt();
        iForwardWhen = s.readInt();
      }
      if (s.peerCompatibility(ControlStream.V3)) {
        sPhone = s.readUTF();
      }
      // Starts empty so the contains checks below work even when the peer lacks V4 and no role set
      // is read.
      SerializableEnumSet<Role> esRole = new SerializableEnumSet<Role>(EnumSet.noneOf(Role.class));
      if (s.peerCompatibility(ControlStream.V4))
      {
         EnumSet<Role> es = esRole.read(s, Role.class);
         esRole = new SerializableEnumSet<Role>(es);
      }
      return new GroupNameInfo(sName, sSite, sExtName, iGroupType, 
                               bNoCall, sPagerPhone, iForwarding, 
                               iForwardWhen, sPhone, esRole.contains(Role.rtUnit), esRole.contains(Role.rtDynamic));
    }

    /**
     * The version blocks must match read in the same order: V2 forwarding, then V3 phone, then V4
     * roles.
     */
    public void write(ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sExtName);
      s.writeInt(iGroupType);
      s.writeBoolean(bNoCall);
      s.writeUTF(sPagerPhone);
      if (s.peerCompatibility(ControlStream.V2)) {
        s.writeInt(iForwarding);
        s.writeInt(iForwardWhen);
      }
      if (s.peerCompatibility(ControlStream.V3)) {
        s.writeUTF(sPhone);
      }
      if (s.peerCompatibility(ControlStream.V4)) {
        esRole.write(s);
      }
    }

    /**
     * GroupExtension is answered with the group's phone.
     */
    protected String getIndexFieldValue(IndexFields ifField)
    {
      switch (ifField)
      {
        case GroupExtension:
          return getPhone();
        default:
          return super.getIndexFieldValue(ifField);
      }
    }

    /**
     * Only type 1 feeds isDept; isSubdepartment is not indexed.
     */
    public Indexer.EntityDocument getDocument(Indexer.SearchType st)
    {
      Indexer.EntityDocument ed = super.getDocument(st);
      ed.add(Indexer.createEntityField(IndexFields.isNoCall.name(), isNoCall()));
      ed.add(Indexer.createEntityField(IndexFields.isUnit.name(), isUnit()));
      ed.add(Indexer.createEntityField(IndexFields.isDynamic.name(), isDynamic()));
      ed.add(Indexer.createEntityField(IndexFields.GroupExtension.name(), getPhone()));
      ed.add(Indexer.createEntityField(IndexFields.isDept.name(), isDepartment()));
      ed.add(Indexer.createEntityField(IndexFields.isEveryone.name(), isEveryone()));
      return ed;
    }
    
    /**
     * Each field maps to the index field that GroupNameInfo.getDocument adds, with sPhone matched
     * against GroupExtension.
     */
    public static class GroupSearchCriteria extends SearchCriteria
    {
      public Boolean bNoCall;
      public Boolean bUnit;
      public Boolean bDynamic;
      public String sPhone;
      public Boolean bDept;
      public Boolean bEveryone;
      
      public GroupSearchCriteria(SearchCriteria.Operator o)
      {
        super(o);
      }
      
      public GroupSearchCriteria()
      {
      }
      
      public StringSet getCriteriaSet()
      {
        StringSet ssCriteria = super.getCriteriaSet();

        ssCriteria.addNonEmpty(buildCriteria(IndexFields.isNoCall.name(), bNoCall));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.isUnit.name(), bUnit));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.isDynamic.name(), bDynamic));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.GroupExtension.name(), sPhone));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.isDept.name(), bDept));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.isEveryone.name(), bEveryone));
        return ssCriteria;
      }
    }
  }
  
  /**
   * Location entry, type code 4 in read. It sorts by its external name and has no index or search
   * overrides, so only the base fields are indexed for it.
   */
  public static class LocationNameInfo extends NameInfo {
    private String sExtName;
    private String sDescription;

    public LocationNameInfo(String sName, LocationInfo li) {
      this(sName, li.p.sSite, li.p.sExtName, li.p.sDescription);
    }

    public LocationNameInfo(String sName, String sSite, String sExtName, 
                            String sDescription) {
      super(sName, sSite, sExtName);
      this.sExtName = sExtName;
      this.sDescription = sDescription;
    }

    public String getExtName() {
      return sExtName;
    }

    public String getDescription() {
      return sDescription;
    }

    public boolean equals(NameInfo ni) {
      if (!super.equals(ni))
        return false;
      LocationNameInfo lni = (LocationNameInfo)ni;
      return sExtName.equals(lni.sExtName) && sDescription.equals(lni.sDescription);
    }

    /**
     * No version checks, because both strings are present for every peer.
     */
    public static LocationNameInfo read(ProtocolDataInputStream s, String sName, String sSite) 
                                    throws IOException {
      String sExtName = s.readUTF();
      String sDescription = s.readUTF();
      return new LocationNameInfo(sName, sSite, sExtName, sDescription);
    }

    public void write(ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sExtName);
      s.writeUTF(sDescription);
    }
  }

  /**
   * Device entry. The MAC address string serves as both its sort key and its ExtName, and getOwner
   * reports its group.
   */
  public static class DeviceNameInfo extends NameInfo {
    private int iDeviceType;
    private String sMACAddr;
    private String sSerialNo;
    private String sLabel;
    private String sStatus;
    private long iTrackingTime;
    private String sGroup;
    private boolean bShared;

    /**
     * The MAC address comes from di.getMACAddrString, not from di.p.
     */
    public DeviceNameInfo(String sName, DeviceInfo di) {
      this(sName, di.p.sSite, di.p.getDeviceType(), di.getMACAddrString(), di.p.sSerialNo, 
           di.p.sLabel, di.p.sGroup, di.p.sStatus, di.p.iTrackingTime, di.p.bShared);
    }

    public DeviceNameInfo(String sName, String sSite, int iDeviceType, String sMACAddr, 
                          String sSerialNo, String sLabel, String sGroup, 
                          String sStatus, long iTrackingTime, boolean bShared) {
      // Passing the MAC address as the sort key makes compareTo and matches work on it.
      super(sName, sSite, sMACAddr);
      this.iDeviceType = iDeviceType;
      this.sMACAddr = sMACAddr;
      this.sSerialNo = sSerialNo;
      this.sLabel = sLabel;
      this.sGroup = sGroup;
      this.sStatus = sStatus;
      this.iTrackingTime = iTrackingTime;
      this.bShared = bShared;
    }

    public int getDeviceType() {
      return iDeviceType;
    }

    public String getExtName() {
      return sMACAddr;
    }

    public String getMACAddr() {
      return sMACAddr;
    }

    public String getSerialNo() {
      return sSerialNo;
    }

    public String getLabel() {
      return sLabel;
    }

    public String getOwner() {
      return sGroup;
    }

    public String getStatus() {
      return sStatus;
    }

    public long getTrackingTime() {
      return iTrackingTime;
    }

    public boolean isShared() {
      return bShared;
    }

    public boolean equals(NameInfo ni) {
      if (!super.equals(ni))
        return false;
      DeviceNameInfo dni = (DeviceNameInfo)ni;
      return iDeviceType == dni.iDeviceType && sMACAddr.equals(dni.sMACAddr) &&
             sSerialNo.equals(dni.sSerialNo) && sLabel.equals(dni.sLabel) &&
             sGroup.equals(dni.sGroup) && sStatus.equals(dni.sStatus) && 
             bShared == dni.bShared && iTrackingTime == dni.iTrackingTime;
    }

    /**
     * Fixed layout with no version checks: an int, five strings, a long and a boolean, in the same
     * order as write.
     */
    public static DeviceNameInfo read(ProtocolDataInputStream s, String sName, String sSite) 
                                  throws IOException {
      int iDeviceType = s.readInt();
      String sMACAddr = s.readUTF();
      String sSerialNo = s.readUTF();
      String sLabel = s.readUTF();
      String sGroup = s.readUTF();
      String sStatus = s.readUTF();
      long iTrackingTime = s.readLong();
      boolean bShared = s.readBoolean();
      return new DeviceNameInfo(sName, sSite, iDeviceType, sMACAddr, sSerialNo,
                            sLabel, sGroup, sStatus, iTrackingTime, bShared);
    }

    public void write(ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeInt(iDeviceType);
      s.writeUTF(sMACAddr);
      s.writeUTF(sSerialNo);
      s.writeUTF(sLabel);
      s.writeUTF(sGroup);
      s.writeUTF(sStatus);
      s.writeLong(iTrackingTime);
      s.writeBoolean(bShared);
    }
    
    /**
     * Owner is answered with the group name through getOwner.
     */
    protected String getIndexFieldValue(IndexFields ifField)
    {
      switch (ifField)
      {
        case MACAddr:
          return getMACAddr();
        case Label:
          return getLabel();
        case Owner:
          return getOwner();
        case SerialNo:
          return getSerialNo();
        case Status:
          return getStatus();
        default:
          return super.getIndexFieldValue(ifField);
      }
    }
    
    /**
     * Suggest documents stop after the base fields; every other search type also gets the keyword
     * fields and isShared.
     */
    public Indexer.EntityDocument getDocument(Indexer.SearchType st)
    {
      Indexer.EntityDocument ed = super.getDocument(st);
      if (st == Indexer.SearchType.stSuggest)
        return ed;

      ed.add(Indexer.createKeywordField(IndexFields.MACAddr.name(), getMACAddr()));
      ed.add(Indexer.createKeywordField(IndexFields.Label.name(), getLabel()));
      ed.add(Indexer.createKeywordField(IndexFields.Owner.name(), getOwner()));
      ed.add(Indexer.createKeywordField(IndexFields.SerialNo.name(), getSerialNo()));
      ed.add(Indexer.createKeywordField(IndexFields.Status.name(), getStatus()));
      ed.add(Indexer.createEntityField(IndexFields.isShared.name(), isShared()));
      return ed;
    }
    
    /**
     * sOwner is matched against the Owner field, which holds the device's group.
     */
    public static class DeviceSearchCriteria extends SearchCriteria
    {
      public String sMACAddr;
      public String sLabel;
      public String sOwner;
      public String sSerialNo;
      public String sStatus;
      public Boolean bShared;
      
      public DeviceSearchCriteria(SearchCriteria.Operator o)
      {
        super(o);
      }
      
      public DeviceSearchCriteria()
      {
      }
      
      public StringSet getCriteriaSet()
      {
        StringSet ssCriteria = super.getCriteriaSet();
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.MACAddr.name(), sMACAddr));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.Label.name(), sLabel));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.Owner.name(), sOwner));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.SerialNo.name(), sSerialNo));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.Status.name(), sStatus));
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.isShared.name(), bShared));
        return ssCriteria;
      }
    }
  }

  /**
   * Site entry. Its site is always SiteMan.getGlobal(), whatever site string the stream carried.
   */
  public static class SiteNameInfo extends NameInfo {
    private String sExtName;
    private String sDescription;
    private String sVAANumber;

    /**
     * sVAANumber is passed separately because it is not taken from si.
     */
    public SiteNameInfo(String sName, SiteInfo si, String sVAANumber) {
      this(sName, si.p.sExtName, si.p.sDescription, sVAANumber);
    }

    public SiteNameInfo(String sName, String sExtName, String sDescription, 
                        String sVAANumber) {
      // Both constructors end here, so the header's site is fixed to the global site, which is
      // also what write sends.
      super(sName, SiteMan.getGlobal(), sExtName);
      this.sExtName = sExtName;
      this.sDescription = sDescription;
      this.sVAANumber = sVAANumber;
    }

    public String getExtName() {
      return sExtName;
    }

    public String getDescription() {
      return sDescription;
    }

    public String getVAANumber() {
      return sVAANumber;
    }

    public boolean equals(NameInfo ni) {
      if (!super.equals(ni))
        return false;
      SiteNameInfo sni = (SiteNameInfo)ni;
      return sExtName.equals(sni.sExtName) && sDescription.equals(sni.sDescription) &&
             sVAANumber.equals(sni.sVAANumber);
    }

    /**
     * sVAANumber is present only for V2 peers; otherwise it is "".
     */
    public static SiteNameInfo read(ProtocolDataInputStream s, String sName) throws IOException {
      String sExtName = s.readUTF();
      String sDescription = s.readUTF();
      String sVAANumber = "";
      if (s.peerCompatibility(ControlStream.V2))
        sVAANumber = s.readUTF();
      return new SiteNameInfo(sName, sExtName, sDescription, sVAANumber);
    }

    /**
     * The V2 test must match read, because it decides whether sVAANumber is the last field of the
     * record.
     */
    public void write(ProtocolDataOutputStream s) throws IOException {
      super.write(s);
      s.writeUTF(sExtName);
      s.writeUTF(sDescription);
      if (s.peerCompatibility(ControlStream.V2))
        s.writeUTF(sVAANumber);
    }
    
    protected String getIndexFieldValue(IndexFields ifField)
    {
      switch (ifField)
      {
        case VAANumber:
          return getVAANumber();
        default:
          return super.getIndexFieldValue(ifField);
      }
    }
    
    /**
     * VAANumber is the only site-specific field indexed, and it is stored as a keyword field.
     */
    public Indexer.EntityDocument getDocument(Indexer.SearchType st)
    {
      Indexer.EntityDocument ed = super.getDocument(st);
      ed.add(Indexer.createKeywordField(IndexFields.VAANumber.name(), getVAANumber()));
      return ed;
    }
    
    /**
     * Adds a single criterion, on VAANumber, to the base set.
     */
    public static class SiteSearchCriteria extends SearchCriteria
    {
      public String sVAANumber;
      
      public SiteSearchCriteria(SearchCriteria.Operator o)
      {
        super(o);
      }
      
      public SiteSearchCriteria()
      {
      }
      
      public StringSet getCriteriaSet()
      {
        StringSet ssCriteria = super.getCriteriaSet();
        ssCriteria.addNonEmpty(buildCriteria(IndexFields.VAANumber.name(), sVAANumber));
        return ssCriteria;
      }
    }
  }
}
