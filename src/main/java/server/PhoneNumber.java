package server;

import com.syvario.voice.server.prompt.AtomPrompt;
import com.syvario.voice.server.prompt.DigitsPrompt;
import com.syvario.voice.server.prompt.Prompt;

import util.Util;

// Description
//
//   PhoneNumber is the base class for the different phone number types.
//   A phone number keeps the dialable number, the post-dial characters
//   (everything after the first semicolon), its digits and an optional PIN.
//
//   PhoneNumber and its subclasses offer these general methods:
//
// - create() to create the different types of phone numbers, either
//   from typed components or by parsing a dial string.
//
// - getDialString() converts the typed phone number into the string
//   used to make an external call.
//
// - isValid() indicates whether a phone number looks valid on its
//   own, regardless of a connection.

public abstract class PhoneNumber
{
  // Phone number types; order matches saTypes.
  public static final int pntNullExtension         = 0;   // NullExtension
  public static final int pntExtension             = 1;   // Extension
  public static final int pntNullAreaSubscriber    = 2;   // NullAreaSubscriber
  public static final int pntAreaSubscriber        = 3;   // AreaSubscriber
  public static final int pntAreaCode              = 4;   // AreaCode only
  public static final int pntSubscriber            = 5;   // Subscriber
  public static final int pntOther                 = 6;   // Other

  public static final String sDialChars = "0123456789*#,&;";

  /**
   * Ordered string of valid password characters such that the index of a
   * password character matches the index of the corresponding digit in
   * {@link #sPasswordDigits}. For example, the password string
   * 'abc' maps to the phone digits '222', 'aaa' maps to '222', 'b2b4' maps to
   * '2224', and so on.
   */
  private static final String sPasswordChars         = "0123456789abcdefghijklmnopqrstuvwxyz";
  /**
   * Phone number digits that correspond to the {@link #sPasswordChars}
   * characters. For example, 'h' maps to '4', 'x' maps to '9', 'a' maps to '2',
   * and so on.
   */
  private static final String sPasswordDigits        = "012345678922233344455566677778889999";

  // Phone number macros
  public static final int mDeskPhone       = 0;    // %D/%d Desk phone for authenticated user.
  public static final int mHomePhone       = 1;    // %H/%h Home phone for authenticated user.
  public static final int mCellPhone       = 2;    // %C/%c Cell phone for authenticated user.
  public static final int mSystemPhone     = 3;    // %V/%v System's phone.
  public static final int mSerialNo        = 4;    // %S/%s Use SerialNo as a number.
  public static final int mPagerNo         = 5;    // %P/%p Pager number for authenticated user.
  public static final int mDIDPhone        = 6;    // %I/%i DID phone number for authenticated user.

  // Order needs to match the macro definitions above.
  public static final String saMacros[] =
    {"%D", "%H", "%C", "%V", "%S", "%P", "%I"};

  public static final int pmPhoneNo        = 0;
  public static final int pmAccessCode     = 1;

  public static final String saTypes[] =
    {"NullExtension", "Extension", "NullAreaSubscriber",
     "AreaSubscriber", "AreaCode", "Subscriber", "Other"};

  protected int iType;
  protected Site  sit; // site of this number
  protected Site  sitPBX; // PBX site controlling this node
  protected TelephonyInfo ti; // shortcut to the PBX site's telephony info

  /**
   * Phone number without post-dial characters. For example, for the dial string
   * <tt>555-1234;1</tt> this member would contain only <tt>555-1234</tt>, whereas
   * {@link #sDigits} would be <tt>5551234</tt>.
   */
  protected String sPhoneNo;
  /**
   * Post-dial characters, i.e. everything after the first semicolon of the dial string.
   * For example, the dial string <tt>5551234;28011</tt> would have <tt>28011</tt> for this member.
   */
  protected String sPost;
  /**
   * Phone number digits without any special characters. For example, the phone number <tt>555-1234</tt>
   * would have a value of <tt>5551234</tt> for this member.
   */
  protected String sDigits;
  protected String sPIN;

  /**
   * The site must have a PBX site with telephony info, since both are fetched here. sPost and sPIN
   * must not be null because getDialString calls equals on them. sDigits is derived from sPhoneNo
   * only here.
   */
  public PhoneNumber(int iType, Site sit, String sPhoneNo, String sPost, String sPIN)
  {
    this.iType = iType;
    this.sit = sit;
    this.sitPBX = sit.getPBXSite();
    this.ti = this.sitPBX.getTelephonyInfo();
    this.sPhoneNo = sPhoneNo;
    this.sPost = sPost;
    this.sDigits = getDigits(sPhoneNo);
    this.sPIN = sPIN;
  }

  public int getType()
  {
    return iType;
  }

  public Site getPBXSite()
  {
    return sitPBX;
  }

  /**
   * Return a string used by Syvario to place an outbound call to the phone number.
   */
  public String getDialString()
  {
    String sDial;
    // The PIN set-up is used only when a PIN is given and the number is not toll-free. Otherwise
    // the dial string is just the access code followed by the number.
    if (sPIN.equals("") || isTollFree())
      // no PIN or toll-free, no PIN set-up
      sDial = getAccessCode() + getPhoneNo();
    else
      // PIN, use fancy PIN string.
      sDial = makePINDialString();
    // The semicolon removed when the post characters were split off is put back here: "5551234"
    // with post "1" gives "5551234;1".
    if (sPost.equals(""))
      return sDial; // no post digits
    else
      return sDial + ";" + sPost;
  }

  /**
   * Build the dial string from the PIN set-up of the telephony info. The macros
   * <tt>%N</tt> (access code and number), <tt>%A</tt> (access code), <tt>%M</tt> (number)
   * and <tt>%P</tt> (PIN) are replaced. The resulting string is then
   * filtered to remove any invalid characters, e.g., spaces.
   * @return the dialing string with substituted macros and filtered of invalid characters
   * @see #filterPhoneNo(String)
   */
  private String makePINDialString()
  {
    String sDial = this.ti.getPINSetUp();
    // Here %P stands for the PIN, not the pager macro of saMacros, because replaceMacros is never
    // applied to the PIN set-up.
    sDial = Util.replaceStringCI(this.ti.getPINSetUp(),
                                 "%N", getAccessCode() + getPhoneNo());
    sDial = Util.replaceStringCI(sDial, "%A", getAccessCode());
    sDial = Util.replaceStringCI(sDial, "%M", getPhoneNo());
    sDial = Util.replaceStringCI(sDial, "%P", filterPhoneNo(sPIN));
    // The final filter drops spaces and other non-dial characters from the set-up text. It keeps
    // ';', so a post-dial part written in the set-up survives.
    sDial = filterPhoneNo(sDial);
    return sDial;
  }

  /**
   * Return the digits to precede this phone number in order to place an external call.
   * The base implementation returns an empty string.
   */
  public String getAccessCode()
  {
    return "";
  }

  public String getPhoneNo()
  {
    return sPhoneNo;
  }

  public String getDigits()
  {
    return sDigits;
  }

  public void setPost(String sPost)
  {
    this.sPost = sPost;
  }

  public String getPost()
  {
    return sPost;
  }

  /**
   * Substitute macros and set up the phone number as expected by the
   * paging hardware.
   * <p>
   * <em>note:</em> Access code is not included in the dial-string.
   */
  public void applyPageSetUp(Entity eMacros)
  {
    applyPageSetUp(eMacros, "");
  }

  /**
   * Substitute macros and set up the phone number as expected by the
   * paging hardware, passing the callback number through the <tt>%X</tt> macro.
   */
  public void applyPageSetUp(Entity eMacros, String sCallback)
  {
    // %X is replaced first and the user macros second. %N goes last, so the number and its post
    // characters are inserted after macro expansion and are never scanned for macros themselves.
    String sPageSetUp = Util.replaceStringCI(getPageSetUp(eMacros, sCallback), "%X", sCallback);
    sPageSetUp = replaceMacros(this.sitPBX, eMacros, sPageSetUp);
    sPageSetUp = Util.replaceStringCI(sPageSetUp, "%N",
                                      (sPost.equals("") ? sPhoneNo :
                                       sPhoneNo + ";" + sPost));
    // Remove any invalid characters.
    sPageSetUp = filterPhoneNo(sPageSetUp);
    // Filtering keeps ';', so the result splits again at its first semicolon. sPhoneNo and sPost
    // are overwritten in place.
    sPhoneNo = getPhoneNoChars(sPageSetUp);
    sPost = getPostChars(sPageSetUp);
  }

  /**
   * Build a fingerprint of a password after mapping its characters to
   * phone digits.
   *
   * @see #mapPasswordToDigits(String)
   */
  public static String makeFingerPrint(String sPassword)
  {
    // Lower-casing first lets upper-case letters map as well: "Ab2" becomes "ab2" and then "222".
    return PKCrypto.makeFingerPrint(mapPasswordToDigits(Text.toLowerCase(sPassword)));
  }

  /**
   * Map a password string to its corresponding digits. A password character corresponds to a
   * digit that can be used within a phone number. For example, the password string
   * 'abc' maps to the phone digits '222', 'aaa' maps to '222', 'b2b4' maps to
   * '2224', and so on.
   * @param sPassword a <b>lower-case</b> password
   * @return the digits of the corresponding phone number
   */
  private static String mapPasswordToDigits(String sPassword)
  {
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < sPassword.length(); i++)
      sb.append(mapPasswordCharToDigit(sPassword.charAt(i)));
    return sb.toString();
  }

  /**
   * Gets the digit in {@link #sPasswordDigits} that corresponds to the given character at
   * index i in {@link #sPasswordChars}.
   * @param c a character between [0-9] or [a-z]
   * @return a digit character, i.e., [0-9], matching the given character, or '0' if not found
   */
  private static char mapPasswordCharToDigit(char c)
  {
    // 'h' sits at index 17 of sPasswordChars, and index 17 of sPasswordDigits is '4'. Characters
    // outside [0-9a-z], such as punctuation, map to '0'.
    int i = sPasswordChars.indexOf(c);
    if (i != -1)
      return sPasswordDigits.charAt(i);
    return '0';
  }

  /**
   * Gets the page-setup string from the {@link TelephonyInfo telephony info} object.
   * <p>
   * If a callback number is given, returns the DI outside page set-up. Otherwise, if the
   * entity is a user with a DID phone number, returns the DID outside page set-up, else
   * the regular outside page set-up.
   * </p>
   * @param eMacros the entity whose values are used for macros
   * @param sCallback the callback number, or empty
   * @return the page set up to use
   * @see TelephonyInfo.PagingInfo#getOutsidePageSetUpDI()
   * @see TelephonyInfo.PagingInfo#getOutsidePageSetUpDID()
   * @see TelephonyInfo.PagingInfo#getOutsidePageSetUp()
   */
  protected String getPageSetUp(Entity eMacros, String sCallback)
  {
    // getPageSetUpTypeString tests the same conditions in the same order, so the two methods must
    // be changed together.
    if (!sCallback.equals(""))
      return ti.pi.getOutsidePageSetUpDI();
    if (eMacros.isUser() && !((User)eMacros).getDIDPhone().equals(""))
      return ti.pi.getOutsidePageSetUpDID();
    return ti.pi.getOutsidePageSetUp();
  }

  /**
   * Gets the name of the page-setup type chosen by {@link #getPageSetUp(Entity, String)}.
   *
   * @param eMacros the entity whose values are used for macros
   * @param sCallback the callback number, or empty
   * @return the name of the page set up type to use
   * @see #getPageSetUp(Entity, String)
   */
  protected String getPageSetUpTypeString(Entity eMacros, String sCallback)
  {
    // Indices 2, 4 and 0 pair with the DI, DID and regular set-ups that getPageSetUp returns for
    // the same conditions.
    if (!sCallback.equals(""))
      return TelephonyInfo.PagingInfo.piSetUpString[2];
    if (eMacros.isUser() && !((User)eMacros).getDIDPhone().equals(""))
      return TelephonyInfo.PagingInfo.piSetUpString[4];
    return TelephonyInfo.PagingInfo.piSetUpString[0];
  }

  /**
   * Create a phone number from string components.
   *
   * @param sType phone number type. It can be one of "NullExtension",
   * "Extension", "NullAreaSubscriber", "AreaSubscriber", "AreaCode",
   * "Subscriber", "Other".
   */
  public static PhoneNumber create(Site sit, String sType,
                                   String sExtension, String sAreaCode,
                                   String sSubscriber, String sPIN)
  {
    // The index into saTypes is compared with the pnt constants, so the array order must match
    // them. A type string that matches no case, including "Other", reaches Debug.fail and returns
    // null.
    int iType = Util.findStringInArray(sType, saTypes);
    switch (iType) {
      case pntNullExtension:
        return new NullExtension(sit);
      case pntExtension:
        return new Extension(sit, sExtension, "");
      case pntNullAreaSubscriber:
        return new NullAreaSubscriber(sit);
      case pntAreaSubscriber:
        // The area code and subscriber are joined with no separator into one number.
        return new AreaSubscriber(sit, sAreaCode + sSubscriber, "",
                                  sPIN);
      case pntAreaCode:
        return new AreaCode(sit, sAreaCode);
      case pntSubscriber:
        return new Subscriber(sit, sSubscriber, "", sPIN);
    }
    Debug.fail();
    return null;
  }

  /**
   * Parse a phone number into the appropriate phone number type.
   * The string is to contain no access code.
   *
   * @return instance of PhoneNumber or one of its subclasses.
   * @see #filterPhoneNo(String)
   * @see #getPhoneNoChars(String)
   * @see #getPostChars(String)
   * @see #getDigits(String)
   * @see #replaceMacros(Site, Entity, String)
   * @see Extension
   * @see Subscriber
   * @see AreaSubscriber
   * @see OtherNumber
   */
  public static PhoneNumber create(Site sit, Entity eMacros, String sNo, String sPIN)
  {
    String sPhoneNo;
    String sPost;
    int cDigits;

    // Macros are expanded before filtering, because filterPhoneNo would strip the '%' and the
    // letter of each macro.
    String sLocal = replaceMacros(sit, eMacros, sNo);

    // split off the post-dial characters
    sLocal = filterPhoneNo(sLocal);
    sPhoneNo = getPhoneNoChars(sLocal);
    sPost = getPostChars(sLocal);
    String sDigits = getDigits(sPhoneNo);
    cDigits = sDigits.length();

    LocaleMan lm = sit.getServer().getLocaleMan();

    // The prefix is tested on the raw sNo. Its letter is not a dial character, so it is already
    // gone from sPhoneNo. For example, "X1234" becomes an Extension "1234" whatever the configured
    // extension length.
    if (sNo.startsWith("X") || sNo.startsWith("x"))     // X marks the extension
      return new Extension(sit, sPhoneNo, sPost);
    else if (sNo.startsWith("Q") || sNo.startsWith("q"))
      return new OtherNumber(sit, sPhoneNo, sPost, sPIN);
    else {
      // Configured extension length; 0 accepts up to six digits as an extension.
      int cExtension = sit.getServer().getConfig().getTelephonyExtensionLength();
      // With an extension length of 4, "1234" and a number with no digits are extensions, but
      // "5551234" (7 digits) is not. With length 0, any number of up to six digits is an
      // extension.
      if ((cExtension == 0 && cDigits <= 6) ||
          (cExtension != 0 && (cDigits == cExtension || cDigits == 0)))
        return new Extension(sit, sPhoneNo, sPost);
      else {
        // These tests run in order. A number too long for area plus subscriber gives OtherNumber,
        // exactly the subscriber length gives Subscriber, and anything else, including a shorter
        // number, gives AreaSubscriber.
        if (cDigits > lm.getMaxAreaSubscriberLength())
          return new OtherNumber(sit, sPhoneNo, sPost, sPIN);
        else if (cDigits == lm.getSubscriberLength())
          return new Subscriber(sit, sPhoneNo, sPost, sPIN);
        else
          return new AreaSubscriber(sit, sPhoneNo, sPost, sPIN);
      }
    }
  }

  /**
   * Return the permission needed to call this number: toll-free calls
   * or toll calls.
   *
   * @see GroupInfo.PermissionsInfo#pTollFreeCalls
   * @see GroupInfo.PermissionsInfo#pTollCalls
   */
  public long getPermissionsMask()
  {
    if (isTollFree())
      return GroupInfo.PermissionsInfo.pTollFreeCalls;
    else
      return GroupInfo.PermissionsInfo.pTollCalls;
  }

  public Prompt getPermissionsPrompt()
  {
    if (isTollFree())
      return new AtomPrompt("P.no_permission_toll_free_calls");
    else
      return new AtomPrompt("P.no_permission_toll_calls");
  }

  // private PhoneNumber conversion methods : ----------------------------------

  /**
   * Get characters up to first post char.
   */
  private static String getPhoneNoChars(String s)
  {
    int iSemi;

    // Only the first semicolon splits: "5551234;1;2" gives "5551234" here and "1;2" from
    // getPostChars.
    iSemi = s.indexOf(';');
    if (iSemi == -1)
      return s;
    else
      return s.substring(0, iSemi);
  }

  private static String getPostChars(String s)
  {
    int iSemi;

    iSemi = s.indexOf(';');
    if (iSemi == -1)
      return "";
    else
      return s.substring(iSemi + 1);
  }

  public boolean isValid()
  {
    // A number is rejected when it has no digits or when it consists only of the local or
    // long-distance access code.
    return (!sDigits.equals(""))
            && (!sPhoneNo.equals(getDigits(ti.sLocalAccess)))
            && (!sDigits.equals(getDigits(ti.sLongDistanceAccess)));
  }

  public static boolean check(String s, StringBuffer sbError)
  {
    return true;
  }

  public Prompt getPrompt()
  {
    return new DigitsPrompt(sDigits);
  }

  /**
   * Strips out any invalid characters from the given phone number and return the resulting digits. Invalid
   * characters are anything that fails the {@link Character#isDigit(char)} test.
   * @param sPhoneNo a phone number possibly containing characters other than valid dial digits.
   * @return the digits of the phone number
   */
  public static String getDigits(String sPhoneNo)
  {
    // Character.isDigit also accepts non-ASCII Unicode digits, while '*', '#' and ',' are dropped:
    // "555-1234" gives "5551234".
    StringBuffer sb = new StringBuffer();
    for (int i = 0; i < sPhoneNo.length(); i++) {
      char c = sPhoneNo.charAt(i);
      // Need to make sure only keep digits
      if ((Character.isDigit(c)))
        sb.append(c);
    }
    return sb.toString();
  }

  /**
   * Get the local area code based on site info, not phone prefix.
   */
  public String getLocalAreaCode()
  {
    return ti.sAreaCode;
  }

  /**
   * Create the phone number needed to dial out to Syvario voicemail.
   * @param u a user
   * @return the voicemail access number as an extension on the user's PBX site
   */
  public static PhoneNumber createVoiceMail(User u)
  {
    Site sitPBX = u.getSite().getPBXSite();
    // The voicemail access string is expanded for the user and filtered, then placed as an
    // Extension on the user's PBX site rather than the user's own site.
    return new Extension(sitPBX,
                         filterPhoneNo(replaceMacros
                                       (sitPBX, u, sitPBX.getTelephonyInfo().sVoiceMailAccess)),
                         "");
  }

  /**
   * Replace macro strings with their respective values:
   * <ul>
   * <li>Desk/Home/Cell/SerialNo/Pager/DID phone - taken from the user of the entity, or
   * from the user of the phone if the entity is a phone.</li>
   * <li>SystemPhone - the system phone number of the entity's site.</li>
   * </ul>
   */
  private static String replaceMacros(Site sit, Entity eMacros, String sPhoneNo)
  {
    String sReplace = sPhoneNo;

    // Look for next macro.
    for (int j = 0; j < saMacros.length; j++) {
      int iMacro;
      for (iMacro = 0; iMacro < saMacros.length; iMacro++) {
        int i;
        // Matching runs on an upper-cased copy, so "%d" and "%D" both match. The index found there
        // is applied to the original string.
        if ((i = indexOf(sReplace.toUpperCase(), saMacros[iMacro])) != -1) {
          sReplace = sReplace.substring(0, i) +
                  expandMacro(iMacro, sit, eMacros) + sReplace.substring(i + saMacros[iMacro].length());
          break;
        }
      }
      // Exit out if there are no more macro's.
      if (iMacro == saMacros.length)
        break;
    }
    return sReplace;
  }

  /**
   * Obtain a user object from the entity.
   * @param e an entity
   * @return User the user associated with an entity
   */
  private static User getUserOrPhoneUser(Entity e)
  {
    User u = null;

    // A null entity, an entity that is neither user nor phone, and a phone without a user all give
    // null.
    if (e != null && e.isUser())
      u = (User)e;
    else if (e != null && e.isPhone() && ((Phone)e).getUser() != null) {
      u = ((Phone)e).getUser();
    }
    return u;
  }

  /**
   * Get the phone number for the requested macro type.
   */
  private static String expandMacro(int iMacro, Site sit, Entity eMacros)
  {
    // The System number does not require a user object.
    if (iMacro == mSystemPhone)
      return eMacros.getSite().getSystemPhoneNo();

    // %V, handled above, uses the entity's own site rather than the sit argument, and it needs
    // eMacros to be non-null. Without a user, every other macro expands to an empty string.
    User u = getUserOrPhoneUser(eMacros);

    if (u == null)
      return "";
    switch (iMacro) {
      case mDeskPhone :
        return u.getSyvarioDeskOrDynamicPhone();
      case mHomePhone :
        return u.getHomePhone();
      case mCellPhone :
        return u.getCellPhone();
      case mSerialNo :
        // Concatenating with "" turns the serial number into its string form.
        return u.getSerialNo() + "";
      case mPagerNo :
        return u.getPagerPhone();
      case mDIDPhone :
        return u.getDIDPhone();
    }
    Debug.fail();
    return null;
  }

  /**
   * Index of substring in string.
   * @param s the string to search
   * @param sSubstring the substring to find
   */
  private static int indexOf(String s, String sSubstring)
  {
    // c counts the possible start positions: for a 5-character s and "%D" that is positions 0 to
    // 3. A substring longer than s makes c zero or negative, so -1 is returned.
    int c = s.length() - sSubstring.length() + 1;

    for (int i = 0; i < c; i++)
      if (s.startsWith(sSubstring, i))
        return i;
    return -1;
  }

  /**
   * Take a phone number and keep only valid dial characters.
   * @param sPhoneNo a phone number possibly containing invalid characters
   */
  public static String filterPhoneNo(String sPhoneNo)
  {
    StringBuffer sb = new StringBuffer();
    char ch;

    for (int i = 0; i < sPhoneNo.length(); i++) {
      ch = sPhoneNo.charAt(i);
      // ';' is kept so the post-dial split still works after filtering. ',' and '&' are kept too.
      if (sDialChars.indexOf(ch) != -1)
        sb.append(ch);
    }
    return sb.toString();
  }

  public static StringSet filterPhoneNos(StringSet ssPhoneNos)
  {
    StringSet ssFiltered = new StringSet();
    for (int i = 0; i < ssPhoneNos.size(); i++)
      ssFiltered.addMulti(filterPhoneNo(ssPhoneNos.elementAt(i)));
    return ssFiltered;
  }

  /**
   * Explode string into space separated characters.
   * @param s the string to explode
   */
  protected static String explode(String s)
  {
    StringBuffer sb = new StringBuffer();

    // "123" becomes "1 2 3"; an empty string stays empty.
    for (int i = 0; i < s.length(); i++) {
      if (i != 0)
        sb.append(' ');
      sb.append(s.charAt(i));
    }
    return sb.toString();
  }

  public boolean isInternal()
  {
    Debug.fail();
    return false;
  }

  /**
   * The base versions call Debug.fail and answer false. getDialString, getPermissionsMask and
   * getPermissionsPrompt all call isTollFree, so each concrete type needs its own answer.
   */
  public boolean isTollFree()
  {
    Debug.fail();
    return false;
  }

  @Override
  public String toString()
  {
    return sPhoneNo;
  }
}
