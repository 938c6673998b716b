package server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {

  private static final Logger log = LoggerFactory.getLogger(DeviceInfo.class);

  // Mac address ranges for various types of device
  // (the B3000, B3000N and Gen5 ranges can be extended from ServerConfig)
  private static final long iB3000MACAddrLow    = 42665574400L;
  private static final long iB3000MACAddrHigh   = 42666557439L;
  private static final long iB3000NMACAddrLow   = 42667606016L;
  private static final long iB3000NMACAddrHigh  = 42668654591L;
  private static final long iGen5MACAddrLow     = 42669703168L;
  private static final long iGen5MACAddrHigh    = 42670751743L;
  private static final long iBBMACAddrLow       = 206411833278464L;
  private static final long iBBMACAddrHigh      = 206416128245759L;
  private static final long iCiscoMACAddrLow    = 225176545394688L;
  private static final long iCiscoMACAddrHigh   = 225180840361983L;
  private static final long[] iaDefaultAppleMACAddrLow = new long[] {
    187647121162240L, 187604171489280L
  };
  private static final long[] iaDefaultAppleMACAddrHigh = new long[] {
    187651416129535L, 187608466456575L
  };
  private static final long[] iaDefaultDroidMACAddrLow = new long[] {
    243941257510912L, 243885422936064L
  };
  private static final long[] iaDefaultDroidMACAddrHigh = new long[] {
    243945552478207L, 243889717903359L
  };
  private static final long[] iaDefaultM1000MACAddrLow = new long[] {
    262705969627136L, 141733920768L, 153008209920L
  };
  private static final long[] iaDefaultM1000MACAddrHigh = new long[] {
    262710264594431L, 146314100735L, 153276645375L
  };

  private static final long iDefaultPingInterval       = 30000L;
  private static final long iDefaultApplePingInterval  = 120000L;
  private static final long iDefaultAndroidPingInterval= 120000L;

  private static long[] iaM1000MACAddrLow;
  private static long[] iaM1000MACAddrHigh;

  private static long[] iaAppleMACAddrLow;
  private static long[] iaAppleMACAddrHigh;

  private static long[] iaDroidMACAddrLow;
  private static long[] iaDroidMACAddrHigh;

  private static long   iTestB3000MACAddrLow;
  private static long   iTestB3000MACAddrHigh;
  private static long   iTestB3000NMACAddrLow;
  private static long   iTestB3000NMACAddrHigh;
  private static long   iTestGen5MACAddrLow;
  private static long   iTestGen5MACAddrHigh;

  private static long   iPingInterval;
  private static long   iApplePingInterval;
  private static long   iAndroidPingInterval;

  // Initializes the MAC address ranges from a default ServerConfig
  public static void init() {
    ServerConfig sc = new ServerConfig();
    initRanges(sc);
  }

  // Initialize MAC address ranges and ping intervals
  public static void init(ServerConfig sc) {
    initRanges(sc);
    // This reads the static arrays set by initRanges, so it must run after initRanges.
    logM1000Ranges(sc);
    initPingIntervals(sc);
  }

  private static void initRanges(ServerConfig sc) {
    // Each config getter takes the built-in value as its fallback. When nothing is configured, the
    // second "test" range equals the primary one, so the or-checks in isB3000, isB3000N and isGen5
    // match nothing extra.
    iTestB3000MACAddrLow     = sc.getB3000MACAddrLow   (iB3000MACAddrLow);
    iTestB3000MACAddrHigh    = sc.getB3000MACAddrHigh  (iB3000MACAddrHigh);
    iTestB3000NMACAddrLow    = sc.getB3000NMACAddrLow  (iB3000NMACAddrLow);
    iTestB3000NMACAddrHigh   = sc.getB3000NMACAddrHigh (iB3000NMACAddrHigh);
    iTestGen5MACAddrLow      = sc.getGen5MACAddrLow    (iGen5MACAddrLow);
    iTestGen5MACAddrHigh     = sc.getGen5MACAddrHigh   (iGen5MACAddrHigh);
    // The low and high arrays are paired by index. isInRanges asserts that they have equal
    // lengths, so the configured low and high lists must have the same number of entries.
    iaM1000MACAddrLow        = sc.getM1000MACAddrRangesLow (iaDefaultM1000MACAddrLow);
    iaM1000MACAddrHigh       = sc.getM1000MACAddrRangesHigh(iaDefaultM1000MACAddrHigh);

    // Apple and Android ranges always use the defaults
    iaAppleMACAddrLow        = iaDefaultAppleMACAddrLow;
    iaAppleMACAddrHigh       = iaDefaultAppleMACAddrHigh;
    iaDroidMACAddrLow        = iaDefaultDroidMACAddrLow;
    iaDroidMACAddrHigh       = iaDefaultDroidMACAddrHigh;
  }

  public static void logM1000Ranges(ServerConfig sc) {
    // Passing a null default shows whether the ranges come from config, so the built-in ranges are
    // never logged. Each range is printed as low-high in base 16.
    if( sc.getM1000MACAddrRangesLow(null) == null ) return; // do only if configured
      StringBuffer sb = new StringBuffer();
      sb.append("M1000 MAC Address Ranges: ");
      for( int i = 0; i < iaM1000MACAddrLow.length; ++i ) {
      if( i > 0 ) sb.append(", ");
      sb.append( Long.toString( iaM1000MACAddrLow[i], 16 ));
      sb.append("-");
      sb.append( Long.toString( iaM1000MACAddrHigh[i], 16 ));
    }
    log.info( sb.toString() );
  }

  private static void initPingIntervals(ServerConfig sc) {
    iPingInterval        = sc.getPingInterval       (iDefaultPingInterval);
    iApplePingInterval   = sc.getApplePingInterval  (iDefaultApplePingInterval);
    iAndroidPingInterval = sc.getAndroidPingInterval(iDefaultAndroidPingInterval);
  }

  public DeviceInfo() {
    this( new Profile() );
  }

  public DeviceInfo( Profile p ) {
    this.p = p;
  }

  public DeviceInfo( MACAddr ma, String sSerialNo, String sLabel, String sStatus, long iTrackingTime,
    String sGroup, String sNotes, String sSite, boolean bShared ) {
    this( new Profile( ma, sSerialNo, sLabel, sStatus, iTrackingTime, sGroup, sNotes, sSite, bShared ));
  }

  public DeviceInfo( DeviceInfo di ) {
    // This is a shallow copy: the strings and the MACAddr reference are shared with di, while the
    // Profile object is new.
    this( di.p.copy() );
  }

  public DeviceInfo copy() {
    return new DeviceInfo( this );
  }

  public boolean isNull() {
    return p.isNull();
  }

  public MACAddr getMACAddr() {
    return p.ma;
  }

  public String getMACAddrString() {
    return p.ma.toHexString();
  }

  public String getSerialNo() {
    return p.sSerialNo;
  }

  public int getDeviceType() {
    return p.getDeviceType();
  }

  public String getDeviceTypeString() {
    return p.getDeviceTypeString();
  }

  public static boolean isValidSerialNo( String sSerialNo ) {
    return isValidSerialNo( sSerialNo, new StringBuffer() );
  }

  public static boolean isValidMACAddrString( String sMACAddr ) {
    return Profile.isValidMACAddrString( sMACAddr, new StringBuffer() );
  }

  public static boolean isValidMACAddrString( String sMACAddr, StringBuffer sb ) {
    return Profile.isValidMACAddrString( sMACAddr, sb );
  }

  public static boolean isValidMACAddr( MACAddr ma, StringBuffer sb ) {
    return Profile.isValidMACAddr( ma, sb );
  }

  public static boolean isValidSerialNo( String sSerialNo, StringBuffer sb ) {
    return Profile.isValidSerialNo( sSerialNo, sb );
  }

  public static int getDeviceType( String sSerialNo ) {
    return Profile.getDeviceType( sSerialNo );
  }

  public static String getDeviceTypeString( String sSerialNo ) {
    return Profile.getDeviceTypeString( sSerialNo );
  }

  public static int getDeviceType( MACAddr ma ) {
    return Profile.getDeviceType( ma );
  }

  public static String getDeviceTypeString( MACAddr ma ) {
    return Profile.getDeviceTypeString( getDeviceType( ma ));
  }

  public static boolean isBadge( MACAddr ma ) {
    return Profile.isBadge( ma );
  }

  public static boolean isTCPGenie( MACAddr ma ) {
    return Profile.isTCPGenie( ma );
  }

  public static boolean isApple( MACAddr ma ) {
    return Profile.isApple( ma );
  }

  public static boolean isUnifiedClient( MACAddr ma ) {
    return Profile.isUnifiedClient( ma );
  }

  public static boolean isBlackBerry( MACAddr ma ) {
    return Profile.isBlackBerry( ma );
  }

  public static boolean isDroid( MACAddr ma ) {
    return Profile.isDroid( ma );
  }

  public static boolean isGen5( MACAddr ma ) {
    return Profile.isGen5( ma );
  }

  public static boolean isLocateable( MACAddr ma ) {
    return Profile.isLocateable( ma );
  }

  public static boolean isUploadBadgeLogs( MACAddr ma ) {
    return Profile.isUploadBadgeLogs( ma );
  }

  public static boolean isDownloadLabel( MACAddr ma ) {
    return Profile.isDownloadLabel( ma );
  }

  public static boolean isCustomMessageTones( MACAddr ma ) {
    return Profile.isCustomMessageTones( ma );
  }

  public static int getColor( String sSerialNo ) {
    return Profile.getColor( sSerialNo );
  }

  public static String getColorString( String sSerialNo ) {
    return Profile.getColorString( sSerialNo );
  }

  public static MACAddr getMACAddr( String sSerialNo ) {
    return Profile.getMACAddr( sSerialNo );
  }

  public static String getMACAddrString( String sSerialNo ) {
    return Profile.getMACAddrString( sSerialNo );
  }

  public static long getPingTimeoutMillis( MACAddr ma ) {
    return Profile.getPingTimeoutMillis( ma );
  }

  public String getExtName() {
    return p.getExtName();
  }

  public String getDisplayName() {
    return p.getDisplayName();
  }

  //
  // requires: s is not null

  public void write( DataOutputStream s ) throws IOException {
    p.write( s );
  }

  public static DeviceInfo read( DataInputStream s ) throws IOException {
    Profile p = Profile.read( s );
    return new DeviceInfo( p );
  }

  public void write( VSDataOutputStream s, String sKey ) {
    // The fields are bracketed by writeSet/endWriteSet under sKey, matching
    // read(VSDataInputStream, String, DeviceInfo).
    s.writeSet( sKey );
    write( s );
    s.endWriteSet();
  }

  public void write( VSDataOutputStream s ) {
    p.write( s );
  }

  public static DeviceInfo read( VSDataInputStream s, String sKey, DeviceInfo diDefault )
    throws DLException {
    // When the set is missing, this returns a copy, so changes made by the caller never reach
    // diDefault. endReadSet is only called when readSet succeeded, which keeps the calls paired.
    if( !s.readSet( sKey ))
      return diDefault.copy();
    DeviceInfo diRead = read( s, diDefault );
    s.endReadSet();
    return diRead;
  }

  //
  // requires: s is not null
  // requires: diDefault is not null
  // returns: not null

  public static DeviceInfo read( VSDataInputStream s, DeviceInfo diDefault ) throws DLException {
    DeviceInfo diRead = new DeviceInfo();
    // The Profile made by the no-argument constructor is replaced here. Every field falls back to
    // diDefault's value when the stream lacks it.
    diRead.p = Profile.read( s, diDefault.p );
    return diRead;
  }

  //
  // DeviceInfo Object
  //

  //
  // invariant: p holds all fields of the device

  public Profile p;

  //
  // Profile Class
  //

  public static class Profile {

    //
    // Device type names

    public static final int dtUnknown =                   0;
    public static final int dtB1000 =                     1;
    public static final int dtB1000A =                    2;
    public static final int dtB2000 =                     3;
    public static final int dtM1000 =                     4;    // the smartphone type
    public static final int dtMC70 =                      5;
    public static final int dtB3000 =                     6;
    public static final int dtBlackBerry =                7;
    public static final int dtCisco =                     8;
    public static final int dtApple =                     9;
    public static final int dtDroid =                     10;
    public static final int dtB3000N =                    11;
    public static final int dtGen5 =                      12;

    private static final String saTypes[] = new String[] {
      "T.Unknown",
      "T.B1000",
      "T.B1000A",
      "T.B2000",
      "T.Smartphone",
      "T.MC70",
      "T.B3000",
      "T.BlackBerry",
      "T.Cisco",
      "T.Apple",
      "T.Android",
      "T.B3000N",
      "T.Gen5"
    };

    public static final int coUnknown = 0;
    public static final int coBlack =   1;
    public static final int coWhite =   2;

    private static final String saColors[] = new String[] {
      "T.Unknown",
      "T.Black",
      "T.White"
    };

    /**
     * The device's MAC address
     */
    public MACAddr  ma;

    /**
     *
     * The device's serial number
     */
    public String   sSerialNo;

    /**
     *
     * The device's user label
     */
    public String   sLabel;

    /**
     * The device's current status
     */
    public String   sStatus;

    /**
     * The time the device's status was last changed
     */
    public long     iTrackingTime;

    /**
     * The device's owning group's name
     */
    public String   sGroup;

    /**
     * The device's notes
     */
    public String   sNotes;

    /**
     * The device's site
     */
    public String   sSite;

    /**
     * Whether the device is shared with nonowning groups
     */
    public boolean  bShared;

    public Profile() {
      // A default Profile has the null MAC, so isNull() is true. Its site is "s-global" and it is
      // shared.
      this.ma = MACAddr.maNull;
      this.sSerialNo = "";
      this.sLabel = "";
      this.sStatus = "";
      this.iTrackingTime = 0;
      this.sGroup = "";
      this.sNotes = "";
      this.sSite = "s-global";
      this.bShared = true;
    }

    //
    // requires: ma is not null
    // requires: sSerialNo is not null
    // requires: sLabel is not null
    // requires: sStatus is not null
    // requires: sGroup is not null
    // requires: sNotes is not null
    // requires: sSite is not null

    public Profile( MACAddr ma, String sSerialNo, String sLabel, String sStatus, long iTrackingTime,
      String sGroup, String sNotes, String sSite, boolean bShared ) {
      this.ma             = ma;
      this.sSerialNo      = sSerialNo;
      this.sLabel         = sLabel;
      this.sStatus        = sStatus;
      this.iTrackingTime  = iTrackingTime;
      this.sGroup         = sGroup;
      this.sNotes         = sNotes;
      this.sSite          = sSite;
      this.bShared        = bShared;
    }

    //
    // requires: p is not null

    public Profile( Profile p ) {
      // Fields are copied by reference, so the new Profile shares its MACAddr instance with p.
      this.ma             = p.ma;
      this.sSerialNo      = p.sSerialNo;
      this.sLabel         = p.sLabel;
      this.sStatus        = p.sStatus;
      this.iTrackingTime  = p.iTrackingTime;
      this.sGroup         = p.sGroup;
      this.sNotes         = p.sNotes;
      this.sSite          = p.sSite;
      this.bShared        = p.bShared;
    }


    //
    // returns: not null

    public Profile copy() {
      return new Profile( this );
    }

    public boolean isNull() {
      return ma.isNull();
    }

    //
    // requires: sSerialNo is not null
    // requires: sb is not null

    public static boolean isValidSerialNo( String sSerialNo, StringBuffer sb ) {

      int iLen = sSerialNo.length();

      //
      // A 12 character serial must match one of the known serial formats;
      // serials of any other length are accepted.

      if( iLen == 12 && !isB2000SerialNo(sSerialNo) && !isB3000SerialNo(sSerialNo)
        && !isB3000NSerialNo(sSerialNo) && !isGen5SerialNo(sSerialNo)) {
          sb.append(Text.format("T.Serial number %1 is not a valid Syvario serial number", sSerialNo));
          return false;
      }
      return true;
    }

    public static StringSet getDeviceTypeStrings() {
      StringSet ssTypes = new StringSet();
      // The names are added in saTypes order, localized through Text.get.
      for( int i=0; i<saTypes.length; ++i )
        ssTypes.addMulti( Text.get( saTypes[i] ));
      return ssTypes;
    }


    //
    // requires: sSerialNo is not null

    private static boolean isB2000SerialNo( String sSerialNo ) {
      if( sSerialNo.length() != 12) return false;
      char chManu = sSerialNo.charAt(0);
      // Manufacturer code should be a letter
      if( !Character.isLetter(chManu))  return false;
      // Second character identifies the model
      char chModel = sSerialNo.charAt(1);
      // Only '2' or '3' is accepted as the model character. The MAC built from the serial must
      // also classify as B2000, so the prefix and the suffix both count.
      if( (chModel != '2') && (chModel != '3') ) return false;
      String sMACAddr = extractMACAddrString( sSerialNo );
      if( !isValidMACAddrString( sMACAddr, new StringBuffer() )) return false;
      if( getDeviceType( sMACAddr ) != dtB2000 )
        return false;
      return true;
    }

    public static long getPingTimeoutMillis( MACAddr ma ) {
      int iDeviceType = getDeviceType( ma );
      // The timeout is twice the ping interval plus ten seconds. With the defaults, most devices
      // get 2*30000+10000 = 70000 ms, and Apple or Android devices get 2*120000+10000 = 250000 ms.
      // If only init() without a ServerConfig has run, the intervals are still 0 and every timeout
      // is 10000 ms.
      return (2 * getPingInterval( iDeviceType )) + 10000L;
    }

    public static long getPingInterval( int iDeviceType ) {
      switch(iDeviceType) {
        case dtApple:
          return iApplePingInterval;
        case dtDroid:
          return iAndroidPingInterval;
        default:
          return iPingInterval;
      }
    }

    //
    // requires: sSerialNo is not null

    private static boolean isB3000SerialNo( String sSerialNo ) {
      if( sSerialNo.length() != 12) return false;
      char chManu = sSerialNo.charAt(0);
      // Manufacturer code should be a letter
      if( !Character.isLetter(chManu))  return false;
      sSerialNo.charAt( 1 );
      String sMACAddr = extractMACAddrString( sSerialNo );
      if( !isValidMACAddrString( sMACAddr, new StringBuffer() )) return false;
      if( getDeviceType( sMACAddr ) != dtB3000 )
        return false;
      return true;
    }

    private static boolean isB3000NSerialNo( String sSerialNo ) {
      if( sSerialNo.length() != 12) return false;
      char chManu = sSerialNo.charAt(0);
      // Manufacturer code should be a letter
      if( !Character.isLetter(chManu))  return false;
      String sMACAddr = extractMACAddrString( sSerialNo );
      if( !isValidMACAddrString( sMACAddr, new StringBuffer() )) return false;
      if( getDeviceType( sMACAddr ) != dtB3000N )
        return false;
      return true;
    }

    private static boolean isGen5SerialNo( String sSerialNo ) {
      if( sSerialNo.length() != 12) return false;
      char chManu = sSerialNo.charAt(0);
      // Manufacturer code should be a letter
      if( !Character.isLetter(chManu))  return false;
      String sMACAddr = extractMACAddrString( sSerialNo );
      if( !isValidMACAddrString( sMACAddr, new StringBuffer() )) return false;
      if( getDeviceType( sMACAddr ) != dtGen5 )
        return false;
      return true;
    }

    @SuppressWarnings("unused")
    private static boolean checkExtractedMACAddr( String sSerialNo ) {
      String sMACAddr = extractMACAddrString( sSerialNo );
      if( !isValidMACAddrString( sMACAddr, new StringBuffer() )) return false;
      switch( getDeviceType( sMACAddr )) {
        case dtUnknown:
        case dtB1000:
        case dtB1000A:
          return false;
        default:
          return true;
      }
    }

    //
    // requires: sMACAddr is not null
    // requires: sb is not null

    public static boolean isValidMACAddrString( String sMACAddr, StringBuffer sb ) {
      // Because of short-circuit evaluation, fromHexString only runs on a string that isValidHex
      // has accepted.
      return isValidHex( sMACAddr, sb )
        && isValidMACAddr( MACAddr.fromHexString( sMACAddr ), sb );
    }

    //
    // requires: sMACAddr is not null
    // requires: sb is not null

    public static boolean isValidHex( String sMACAddr, StringBuffer sb ) {
      if( !MACAddr.isValidHex( sMACAddr )) {
        // The message depends on the length: a wrong length reports the 12-character rule, and a
        // correct length with a bad character reports invalid hex.
        if( sMACAddr.length() != 12 )
          sb.append( Text.format( "T.MAC address %1 is invalid. MAC addresses must have 12 characters",
                                   sMACAddr ));
        else
          sb.append( Text.format( "T.MAC address %1 contains invalid hex characters",
                                   sMACAddr ));
        return false;
      }
      return true;
    }

    //
    // requires: ma is not null
    // requires: sb is not null

    public static boolean isValidMACAddr( MACAddr ma, StringBuffer sb ) {
      if( getDeviceType( ma ) == dtUnknown ) {
        sb.append( Text.format( "T.MAC address %1 is not a valid Syvario device MAC address.",
                                 ma.toHexString() ));
        return false;
      }
      return true;
    }

    //
    // requires: sSerialNo is not null

    public static int getDeviceType( String sSerialNo ) {
      // An empty string or any length other than 12 is unknown. Only the derived MAC decides the
      // type; the first six characters play no part.
      if( sSerialNo.equals("") ) return dtUnknown;
      else if( sSerialNo.length() != 12 ) return dtUnknown;
      else return getDeviceType( MACAddr.fromHexString( extractMACAddrString( sSerialNo )));
    }

    //
    // black box

    public static int getDeviceType( MACAddr ma ) {
      long ima = ma.toLong();

      if( isB2000( ima ))
        return dtB2000;

      if( isB3000( ima) )
        return dtB3000;

      if( isB3000N( ima) )
        return dtB3000N;

      // The checks run in this order and the first match wins, so a MAC inside two ranges gets the
      // earlier type. Config-supplied B3000, B3000N and Gen5 ranges are tested at their own
      // position, not ahead of the rest, so widening them past an earlier type's range has no
      // effect there.
      if( isB1000A( ima ) || isB1000( ima ))
        return dtB1000A;

      if( isB1000( ima ))
        return dtB1000;

      if( isMC70( ima ))
        return dtMC70;

      if( isM1000( ima ))
        return dtM1000;

      if( isApple( ima ))
        return dtApple;

      if( isBlackBerry( ima ))
        return dtBlackBerry;

      if( isCisco( ima ))
        return dtCisco;

      if( isDroid( ima ))
        return dtDroid;

      if( isGen5( ima ))
        return dtGen5;

      return dtUnknown;
    }

    //
    // black box
    // returns: from-to ranges are exclusive in the high end, inclusive in the low end

    public static boolean isB1000( long ima ) {
      return ima >= 42664460288L && ima < 42664552289L;
    }

    //
    // black box
    // returns: from-to ranges are exclusive in the high end, inclusive in the low end

    public static boolean isB1000A( long ima ) {
      return ima >= 42664552289L && ima <  42664787967L;
    }

    //
    // black box
    // returns: from-to ranges are exclusive in the high end, inclusive in the low end

    public static boolean isB2000( long ima ) {
      return (ima >= 42664787968L && ima < 42665574399L) || isUSIB2000(ima);
    }

    //
    // black box
    // returns: from-to ranges are inclusive at both ends

    public static boolean isB3000( long ima ) {
      return (ima >= iB3000MACAddrLow && ima <= iB3000MACAddrHigh) ||
        (ima >= iTestB3000MACAddrLow && ima <= iTestB3000MACAddrHigh);
    }

    //
    // black box
    // returns: from-to ranges are inclusive at both ends

    public static boolean isB3000N( long ima ) {
      return (ima >= iB3000NMACAddrLow && ima <= iB3000NMACAddrHigh) ||
        (ima >= iTestB3000NMACAddrLow && ima <= iTestB3000NMACAddrHigh);
    }

    //
    // black box

    public static boolean isApple( long ima ) {
      return isInRanges( ima, iaAppleMACAddrLow, iaAppleMACAddrHigh );
    }

    //
    // black box

    public static boolean isBlackBerry( long ima ) {
      return ima >= iBBMACAddrLow && ima <= iBBMACAddrHigh;
    }

    //
    // black box

    public static boolean isCisco( long ima ) {
      return ima >= iCiscoMACAddrLow && ima <= iCiscoMACAddrHigh;
    }

    //
    // black box

    public static boolean isDroid( long ima ) {
      return isInRanges( ima, iaDroidMACAddrLow, iaDroidMACAddrHigh );
    }

    //
    // black box

    public static boolean isGen5( long ima ) {
      return (ima >= iGen5MACAddrLow && ima <= iGen5MACAddrHigh) ||
        (ima >= iTestGen5MACAddrLow && ima <= iTestGen5MACAddrHigh);
    }

    public static boolean isUSIB2000( long ima ) {
      return ima >= 95579799552L && ima <= 95596576767L;
    }

    //
    // black box

    public static boolean isM1000( long ima ) {
      return isInRanges( ima, iaM1000MACAddrLow, iaM1000MACAddrHigh );
    }

    //
    // black box

    private static boolean isInRanges( long ima, long[] iaRangesLow, long[] iaRangesHigh ) {
      // The two arrays are paired by index, and both ends of each range are inclusive.
      Debug.assertx( iaRangesLow.length == iaRangesHigh.length );
      for( int i=0; i<iaRangesLow.length; ++i )
        if( ima >= iaRangesLow[i] && ima <= iaRangesHigh[i] )
          return true;
      return false;
    }

    //
    // black box
    // returns: from-to ranges are inclusive at both ends

    public static boolean isMC70( long ima ) {
      // Five separate ranges, each inclusive at both ends.
      return
        (ima >= 691355516928L && ima <= 691372294143L) ||
        (ima >= 209178329088L && ima <= 209195106303L) ||
        (ima >= 152068685824L && ima <= 152085463039L) ||
        (ima >= 92073361408L && ima <= 92090138623L) ||
        (ima >= 49056579584L && ima <= 49073356799L);
    }

    //
    // returns: true if the device is a badge

    public static boolean isBadge( MACAddr ma ) {
      // The badge types are listed here. B1000 and M1000 are not among them, and neither are the
      // phone and other client types.
      switch( getDeviceType( ma )) {
        case dtB3000:
        case dtB3000N:
        case dtGen5:
        case dtB2000:
        case dtMC70:
        case dtB1000A:
          return true;

        default:
          return false;
      }
    }

    public static boolean isLocateable( MACAddr ma ) {
      // Every known type is locateable; only Cisco and unknown MACs are not.
      switch( getDeviceType( ma )) {
        case dtUnknown:
        case dtCisco:
          return false;

        default:
          return true;
      }
    }

    // returns: true if generation of badge logs for the device is allowed

    public static boolean isUploadBadgeLogs( MACAddr ma ) {
      switch( getDeviceType( ma )) {
        case dtB3000:
        case dtB3000N:
        case dtGen5:
        case dtB2000:
          return true;

        default:
          return false;
      }
    }

    // returns: true if the server can download a label to the device

    public static boolean isDownloadLabel( MACAddr ma ) {
      switch( getDeviceType( ma )) {
        case dtB3000:
        case dtB3000N:
        case dtGen5:
        case dtB2000:
          return true;

        default:
          return false;
      }
    }

    // returns: true if the device can be assigned custom message tones

    public static boolean isCustomMessageTones( MACAddr ma ) {
      switch( getDeviceType( ma )) {
        case dtB3000:
        case dtB3000N:
        case dtGen5:
        case dtB2000:
          return true;

        default:
          return false;
      }
    }

    // returns: true if the device is a TCP genie

    public static boolean isTCPGenie( MACAddr ma ) {
      // Unlike the badge-log, label and tone checks, this list leaves out Gen5.
      switch( getDeviceType( ma )) {
        case dtB3000:
        case dtB3000N:
        case dtB2000:
          return true;

        default:
          return false;
      }
    }

    // black box

    public static boolean isUnifiedClient( MACAddr ma ) {
      if( isApple( ma ) || isDroid( ma )) {
        // Tests the fourth hex digit of the MAC string. Other devices are excluded before this
        // test, and all of them return false.
        return ma.toHexString().charAt( 3 ) == '0';
      } else {
        return false;
      }
    }

    // black box

    public static boolean isApple( MACAddr ma ) {
      return getDeviceType( ma ) == dtApple;
    }

    // black box

    public static boolean isBlackBerry( MACAddr ma ) {
      return getDeviceType( ma ) == dtBlackBerry;
    }

    // black box

    public static boolean isDroid( MACAddr ma ) {
      return getDeviceType( ma ) == dtDroid;
    }

    // black box

    public static boolean isGen5( MACAddr ma ) {
      return getDeviceType( ma ) == dtGen5;
    }

    //
    // black box

    public int getDeviceType() {
      return getDeviceType( ma );
    }

    //
    // black box

    public String getDeviceTypeString() {
      return getDeviceTypeString( getDeviceType() );
    }

    /**
     * Returns the full description of the device type
     *
     * @param iDeviceType
     *          the type of device (see dt<Type> constants in Profile class)
     * @return the localized device type name
     */
    public static String getDeviceTypeString( int iDeviceType ) {
      // The dt constants are used directly as indexes, so saTypes must keep exactly one entry per
      // constant in the same order. An out-of-range type throws ArrayIndexOutOfBoundsException.
      return Text.get( saTypes[iDeviceType] );
    }

    // black box

    public static String getDeviceTypeString( String sSerialNo ) {
      return Text.get( saTypes[getDeviceType( sSerialNo )] );
    }

    //
    // requires: sSerialNo is not null
    // ensures: color == 1 for black use Profile.coBlack
    // ensures: color == 2 for white use Profile.coWhite

    public static int getColor( String sSerialNo ) {
      // A B2000 serial gives white unless its model character is '3'. Such a serial, like any
      // serial that matches no format, whatever its length, ends in the final branch as black.
      if( isB2000SerialNo( sSerialNo)  && (sSerialNo.charAt(1) != '3'))
        return coWhite;
      else if( isB3000SerialNo(sSerialNo) || isB3000NSerialNo(sSerialNo)) {
        // For B3000 and B3000N the second serial character picks the color: '4' or '6' gives
        // white, '5' or '7' gives black, and anything else gives unknown.
        switch( sSerialNo.charAt(1)) {
          case '4': case '6': return coWhite;
          case '5': case '7': return coBlack;
          default:           return coUnknown;
        }
      } else if( isGen5SerialNo(sSerialNo))
        return coUnknown;
      else
        return coBlack;
    }

    public static String getColorString( String sSerialNo ) {
      // getColor only returns 0, 1 or 2, which matches the three entries of saColors.
      return Text.get( saColors[getColor( sSerialNo )] );
    }

    //
    // requires: sSerialNo is not null

    public static MACAddr getMACAddr( String sSerialNo ) {
      return MACAddr.fromHexString( getMACAddrString( sSerialNo ) );
    }

    //
    // requires: sSerialNo is not null
    // returns: the extracted MAC address for a 12 character serial, otherwise ""

    public static String getMACAddrString( String sSerialNo ) {
      // Short serials return "" instead of reaching extractMACAddrString, which needs at least 7
      // characters for getMACPrefix.
      if( sSerialNo.length() != 12 )
        return "";
      return extractMACAddrString( sSerialNo );
    }

    //
    // requires: sSerialNo is not null
    // requires: sSerialNo is 12 digits long

    private static String extractMACAddrString( String sSerialNo ) {
      // Builds the MAC from a six-digit prefix plus the serial's last six characters. For example,
      // serial A5ABCD0A1B2C has '0' as its 7th character, so the result is 0009EF0A1B2C. The 7th
      // character is also the first of the six that are copied.
      return getMACPrefix( sSerialNo ) + sSerialNo.substring( sSerialNo.length() - 6 );
    }

    //
    // requires: sSerialNo is not null
    // requires: sSerialNo has at least 7 characters
    // returns: not null
    // ensures: Result is the 6 digit hex prefix for MAC addresses, chosen by the 7th serial character
    // black box
    private static String getMACPrefix( String sSerialNo ) {
      // Only the 7th character picks the prefix, and 'F' in either case selects the other prefix.
      switch( sSerialNo.charAt( 6 )) {
        case 'F': case 'f': return "001641";
        default:            return "0009EF";
      }
    }

    //
    // black box
    // returns: not null

    public String getExtName() {
      return ma.toHexString();
    }

    //
    // black box
    // returns: not null

    public String getDisplayName() {
      // Falls back from label to serial to MAC, and returns "" only when all three are empty or
      // null.
      if( !sLabel.equals( "" )) return sLabel;
      else if( !sSerialNo.equals( "" )) return sSerialNo;
      else if( !ma.isNull() ) return ma.toString();
      else return "";
    }

    //
    // requires: s is not null

    public void write( DataOutputStream s ) throws IOException {
      // The field order and types here must match Profile.read(DataInputStream) exactly, because
      // the stream has no field tags. writeUTF throws UTFDataFormatException when a string encodes
      // to more than 65535 bytes.
      ma.write( s );
      s.writeUTF( sSerialNo );
      s.writeUTF( sLabel );
      s.writeUTF( sStatus );
      s.writeLong( iTrackingTime );
      s.writeUTF( sGroup );
      s.writeUTF( sNotes );
      s.writeUTF( sSite );
      s.writeBoolean( bShared );
    }

    //
    // requires: s is not null
    // returns: not null

    public static Profile read( DataInputStream s ) throws IOException {
      // The fields are read in the same order as write(DataOutputStream). A shorter stream ends in
      // an IOException, not in defaults.
      MACAddr ma = MACAddr.read( s );
      String sSerialNo = s.readUTF();
      String sLabel = s.readUTF();
      String sStatus = s.readUTF();
      long iTrackingTime = s.readLong();
      String sGroup = s.readUTF();
      String sNotes = s.readUTF();
      String sSite = s.readUTF();
      boolean bShared = s.readBoolean();

      return new Profile( ma, sSerialNo, sLabel, sStatus, iTrackingTime, sGroup, sNotes, sSite, bShared );
    }

    //
    // requires: s is not null

    public void write( VSDataOutputStream s ) {
      s.write( "MAC Address", ma );
      s.write( "Serial No", sSerialNo );
      s.write( "Label", sLabel );
      s.writeDeviceStatus( "Status", sStatus );
      s.writeDate( "Tracking Time", iTrackingTime );
      s.writeEntityName( "Owning Group", sGroup );
      s.write( "Notes", sNotes );
      s.writeEntityName( "Site", sSite );
      s.write( "Shared", bShared );
    }

    //
    // requires: s is not null
    // requires: pDefault is not null
    // returns: not null

    public static Profile read( VSDataInputStream s, Profile pDefault ) throws DLException {
      // Each field falls back to pDefault's value when it is absent from the stream.
      MACAddr ma = s.read( "MAC Address", pDefault.ma, false );
      String sSerialNo = s.read( "Serial No", pDefault.sSerialNo );
      String sLabel = s.read( "Label", pDefault.sLabel );
      String sStatus = s.readDeviceStatus( "Status", pDefault.sStatus );
      long iTrackingTime = s.readDate( "Tracking Time", pDefault.iTrackingTime );
      String sGroup = s.readGroupName( "Owning Group", pDefault.sGroup, false );
      String sNotes = s.read( "Notes", pDefault.sNotes );
      String sSite = s.readSiteName( "Site", pDefault.sSite, true );
      boolean bShared = s.read( "Shared", pDefault.bShared );

      return new Profile( ma, sSerialNo, sLabel, sStatus, iTrackingTime, sGroup, sNotes, sSite, bShared );
    }
  } // end of Profile

  // null device
  public static DeviceInfo diNull = new DeviceInfo ();

} // end of DeviceInfo
