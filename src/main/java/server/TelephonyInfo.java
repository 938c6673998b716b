/*
 * Keeps one site's telephony settings and moves them between configuration defaults, a positional
 * binary stream and a keyed stream. Instances start from the empty constructor or from
 * ServerConfig and are deep-copied by the copy constructor; each write has a matching read that
 * must consume fields in the same order or under the same keys. The tables extend EntrySet and
 * Entry, which give counted serialization, first-match lookup, and copy and equality through each
 * entry's binary form, with NumberRange supplying the matching rule they share. The two DID page
 * set-ups are static, set once by init and read through every PagingInfo.
 */
package server;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Vector;

/**
 * The telephony half of a site's settings: the telephony server's lines (TelGateway.Configuration
 * copies them), the dialling rules (access codes, area code, toll-free numbers), paging set-ups,
 * DID ranges, dynamic extensions and the other sites that share this site's telephony server.
 * The keys of the keyed form are those that vai.Site lists under "Telephony Info".
 */
public class TelephonyInfo
{
    // Page set-ups for users with a DID number; system-wide, from the configuration (init).
    private static String sOutsidePageSetUpDID = "%N;%I";
    /**
     * Both DID set-ups keep their initial value until init runs; neither write form stores them,
     * so they never come from a stream.
     */
    private static String sInsidePageSetUpDID = "%N;%I";

    public boolean bEnabled;            // telephony enabled at this site
    public int iInterface;              // 0 analog, 1 digital, 2 IP (SIP)
    /**
     * Counted once per telephony server; the getCount methods report it under exactly one
     * interface type.
     */
    public int cLines;                  // lines of each telephony server
    public int iProtocol;
    public int iISDNProtocol;
    public int iFraming;
    public int iLineCode;
    public String sCallingPartyNo;
    public String sCallSignalingAddr;   // used by the IP interface
    public String sAreaCode;
    public String sLocalAccess;         // prefix dialled for local calls
    public String sLongDistanceAccess;  // prefix dialled for long-distance calls
    public String sSystemPhoneNo;
    public String sGeniePhoneNo;        // number that reaches the voice menu directly
    public String sVoiceMailAccess;
    public boolean bSevenDigit;         // local numbers dialled without the area code
    public String sPINSetUp;
    public String sDefaultPIN;
    public int cExtensionLength;        // 0 = any length
    public AccessCodeInfoSet acs;
    public TollInfoSet tis;
    public PagingInfo pi;
    public DIDInfoSet dis;
    public DynamicPhoneInfo dpi;
    public SharedServerInfoSet sis;

    // =====================================================================
    // Construction

    public static void init(ServerConfig sc)
    {
        // Since the fields are static, this changes the DID set-ups seen by every PagingInfo at
        // once, including those built before the call.
        sOutsidePageSetUpDID = sc.getTelephonyOutsidePageSetUpDID();
        sInsidePageSetUpDID = sc.getTelephonyInsidePageSetUpDID();
    }

    /**
     * Telephony off, every string empty and every table empty.
     */
    public TelephonyInfo()
    {
        // Strings start as "" rather than null because write(DataOutputStream) passes each to
        // writeUTF, which throws NullPointerException on null; the primitives stay false or 0, so
        // iInterface 0 means analog.
        sCallingPartyNo = "";
        sCallSignalingAddr = "";
        sAreaCode = "";
        sLocalAccess = "";
        sLongDistanceAccess = "";
        sSystemPhoneNo = "";
        sGeniePhoneNo = "";
        sVoiceMailAccess = "";
        sPINSetUp = "";
        sDefaultPIN = "";
        acs = new AccessCodeInfoSet();
        tis = new TollInfoSet();
        pi = new PagingInfo();
        dis = new DIDInfoSet();
        dpi = new DynamicPhoneInfo();
        sis = new SharedServerInfoSet();
    }

    /**
     * Defaults from the configuration (Tel* settings); the tables start empty.
     */
    public TelephonyInfo(ServerConfig sc)
    {
        // this() runs first so the tables and sCallSignalingAddr, which the configuration does not
        // supply, are already set; dpi from it is then adjusted in place rather than replaced.
        this();
        bEnabled = sc.isTelephonyEnabled();
        iInterface = sc.getTelephonyInterface();
        cLines = sc.getTelephonyLines();
        iProtocol = sc.getTelephonyProtocol();
        iISDNProtocol = sc.getTelephonyISDNProtocol();
        iFraming = sc.getTelephonyFraming();
        iLineCode = sc.getTelephonyLineCode();
        sCallingPartyNo = sc.getTelephonyCallingPartyNo();
        sAreaCode = sc.getTelephonyAreaCode();
        sLocalAccess = sc.getTelephonyLocalAccess();
        sLongDistanceAccess = sc.getTelephonyLongDistanceAccess();
        sSystemPhoneNo = sc.getTelephonySystemPhoneNo();
        sGeniePhoneNo = sc.getTelephonyGeniePhoneNo();
        sVoiceMailAccess = sc.getTelephonyVoiceMailAccess();
        bSevenDigit = sc.isTelephonySevenDigit();
        sPINSetUp = sc.getTelephonyPINSetUp();
        sDefaultPIN = sc.getTelephonyDefaultPIN();
        cExtensionLength = sc.getTelephonyExtensionLength();
        // pi is replaced with one built from the Tel* paging settings, dropping the empty one
        // this() made.
        pi = new PagingInfo(sc);
        // Only the lifetime comes from the configuration; the range stays disabled with empty
        // bounds and bHours false, so the lifetime counts days.
        dpi.cLifetime = sc.getTelephonyDynamicPhoneLifetime();
    }

    /**
     * Strings are shared since they are immutable, while every table, pi and dpi is copied, so
     * editing the copy leaves ti untouched; the casts hold because each set's create() returns its
     * own class.
     */
    public TelephonyInfo(TelephonyInfo ti)
    {
        bEnabled = ti.bEnabled;
        iInterface = ti.iInterface;
        cLines = ti.cLines;
        iProtocol = ti.iProtocol;
        iISDNProtocol = ti.iISDNProtocol;
        iFraming = ti.iFraming;
        iLineCode = ti.iLineCode;
        sCallingPartyNo = ti.sCallingPartyNo;
        sCallSignalingAddr = ti.sCallSignalingAddr;
        sAreaCode = ti.sAreaCode;
        sLocalAccess = ti.sLocalAccess;
        sLongDistanceAccess = ti.sLongDistanceAccess;
        sSystemPhoneNo = ti.sSystemPhoneNo;
        sGeniePhoneNo = ti.sGeniePhoneNo;
        sVoiceMailAccess = ti.sVoiceMailAccess;
        bSevenDigit = ti.bSevenDigit;
        sPINSetUp = ti.sPINSetUp;
        sDefaultPIN = ti.sDefaultPIN;
        cExtensionLength = ti.cExtensionLength;
        acs = (AccessCodeInfoSet) ti.acs.copy();
        tis = (TollInfoSet) ti.tis.copy();
        pi = ti.pi.copy();
        dis = (DIDInfoSet) ti.dis.copy();
        dpi = ti.dpi.copy();
        sis = (SharedServerInfoSet) ti.sis.copy();
    }

    public TelephonyInfo copy()
    {
        // Delegates to the copy constructor, so the tables, pi and dpi are copied too.
        return new TelephonyInfo(this);
    }

    // =====================================================================
    // Queries

    public boolean isAnalog()
    {
        return iInterface == 0;
    }

    public boolean isDigital()
    {
        return iInterface == 1;
    }

    // Lines of one telephony server, counted under its interface type.
    public int getCountAnalog()
    {
        // Example: iInterface 1 with cLines 30 gives getCountDigital 30 and 0 from the other two
        // counts, so the three always sum to cLines.
        return isAnalog() ? cLines : 0;
    }

    public int getCountDigital()
    {
        return isDigital() ? cLines : 0;
    }

    public int getCountIP()
    {
        // Any iInterface other than 0 or 1, not just 2, counts as IP here and in getCountLicenses.
        return (isAnalog() || isDigital()) ? 0 : cLines;
    }

    /**
     * Lines the licence grants for this site's interface type.
     */
    public int getCountLicenses(Server s)
    {
        LicenseMan lm = s.getLicenseMan();
        // The same three-way test as the counts picks the licence total, so getCountLicenses and
        // the getCount methods agree on which interface type applies.
        return isAnalog() ? lm.getCountAnalog() : isDigital() ? lm.getCountDigital() : lm.getCountIP();
    }

    public String getDefaultPIN()
    {
        return sDefaultPIN;
    }

    public String getPINSetUp()
    {
        return sPINSetUp;
    }

    public int getExtensionLength()
    {
        return cExtensionLength;
    }

    /**
     * The system phone number of a site that shares this telephony server; "" if it has none.
     */
    public String getSystemPhoneNo(String sSite)
    {
        // find compares site names with equals, so the lookup is exact and case-sensitive; an
        // unknown or null name gives "".
        SharedServerInfo ssi = sis.find(sSite);
        return ssi == null ? "" : ssi.sSystemPhoneNo;
    }

    public String getGeniePhoneNo(String sSite)
    {
        SharedServerInfo ssi = sis.find(sSite);
        // Same exact lookup as getSystemPhoneNo, for the direct-access number.
        return ssi == null ? "" : ssi.sGeniePhoneNo;
    }

    /**
     * This site's system phone number and those of the sites sharing the server, empty ones left
     * out.
     */
    public StringSet getSystemPhoneNos()
    {
        StringSet ss = new StringSet();
        // This site's own number comes first, then the sharing sites' numbers in table order.
        ss.addNonEmpty(sSystemPhoneNo);
        for (int i = 0; i < sis.size(); i++)
            ss.addNonEmpty(sis.elementAt(i).sSystemPhoneNo);
        return ss;
    }

    /////////////////////////////////////////////////////////////////////////////

    public void write(DataOutputStream s) throws IOException
    {
        // The order must match read(DataInputStream).
        s.writeBoolean(bEnabled);
        s.writeInt(iInterface);
        s.writeInt(cLines);
        s.writeInt(iProtocol);
        s.writeInt(iISDNProtocol);
        s.writeInt(iFraming);
        s.writeInt(iLineCode);
        s.writeUTF(sCallingPartyNo);
        s.writeUTF(sCallSignalingAddr);
        s.writeUTF(sAreaCode);
        s.writeUTF(sLocalAccess);
        s.writeUTF(sLongDistanceAccess);
        s.writeUTF(sSystemPhoneNo);
        s.writeUTF(sGeniePhoneNo);
        s.writeUTF(sVoiceMailAccess);
        s.writeBoolean(bSevenDigit);
        s.writeUTF(sPINSetUp);
        s.writeUTF(sDefaultPIN);
        s.writeInt(cExtensionLength);
        // The tables are written last, each as an int count followed by its entries, with pi and
        // dpi as fixed fields between them, so read must handle them in this exact sequence.
        acs.write(s);
        tis.write(s);
        pi.write(s);
        dis.write(s);
        dpi.write(s);
        sis.write(s);
    }

    public static TelephonyInfo read(DataInputStream s) throws IOException
    {
        // A fresh empty instance is needed because readEntries appends to the sets; starting from
        // non-empty tables would merge old and stored entries.
        TelephonyInfo ti = new TelephonyInfo();
        // Every read must match the write above type for type; one mismatch shifts every later
        // field.
        ti.bEnabled = s.readBoolean();
        ti.iInterface = s.readInt();
        ti.cLines = s.readInt();
        ti.iProtocol = s.readInt();
        ti.iISDNProtocol = s.readInt();
        ti.iFraming = s.readInt();
        ti.iLineCode = s.readInt();
        ti.sCallingPartyNo = s.readUTF();
        ti.sCallSignalingAddr = s.readUTF();
        ti.sAreaCode = s.readUTF();
        ti.sLocalAccess = s.readUTF();
        ti.sLongDistanceAccess = s.readUTF();
        ti.sSystemPhoneNo = s.readUTF();
        ti.sGeniePhoneNo = s.readUTF();
        ti.sVoiceMailAccess = s.readUTF();
        ti.bSevenDigit = s.readBoolean();
        ti.sPINSetUp = s.readUTF();
        ti.sDefaultPIN = s.readUTF();
        ti.cExtensionLength = s.readInt();
        ti.acs.readEntries(s);
        ti.tis.readEntries(s);
        // pi and dpi are replaced by new objects rather than filled in, unlike the tables.
        ti.pi = PagingInfo.read(s);
        ti.dis.readEntries(s);
        ti.dpi = DynamicPhoneInfo.read(s);
        ti.sis.readEntries(s);
        return ti;
    }

    /////////////////////////////////////////////////////////////////////////////

    public void write(VSDataOutputStream s, String sKey)
    {
        // Every field goes under a named key inside one set named sKey, with each table and the
        // two records nested as their own sets; the key strings must match those read looks for.
        s.writeSet(sKey);
        s.write("Telephony Enabled", bEnabled);
        s.write("Telephony Interface Type", iInterface);
        s.write("Telephony # of Lines", cLines);
        s.write("Telephony Protocol", iProtocol);
        s.write("Telephony ISDN Protocol", iISDNProtocol);
        s.write("Telephony Framing", iFraming);
        s.write("Telephony Line Code", iLineCode);
        s.write("Calling Party Number", sCallingPartyNo);
        s.write("Call Signaling Addr", sCallSignalingAddr);
        s.write("Area Code", sAreaCode);
        s.write("Local Access", sLocalAccess);
        s.write("Long Distance Access", sLongDistanceAccess);
        s.write("System Phone Number", sSystemPhoneNo);
        s.write("Direct Access Phone Number", sGeniePhoneNo);
        s.write("Voice Mail Access", sVoiceMailAccess);
        s.write("Seven Digit Dialing", bSevenDigit);
        s.write("PIN Setup", sPINSetUp);
        s.write("Default PIN", sDefaultPIN);
        s.write("Telephony Extension Length", cExtensionLength);
        acs.write(s, "Access Code Info");
        tis.write(s, "Toll Info");
        pi.write(s, "Paging Info");
        dis.write(s, "DID Info");
        dpi.write(s, "Dynamic Phone Info");
        sis.write(s, "Shared Server Info");
        s.endWriteSet();
    }

    /**
     * A missing set yields a copy of tiDefault; a missing key or table keeps tiDefault's value.
     */
    public static TelephonyInfo read(VSDataInputStream s, String sKey, TelephonyInfo tiDefault)
            throws DLException
    {
        // readSet opens the set; the early return skips endReadSet because nothing was opened.
        if (!s.readSet(sKey))
            return tiDefault.copy();
        TelephonyInfo ti = new TelephonyInfo();
        ti.bEnabled = s.read("Telephony Enabled", tiDefault.bEnabled);
        ti.iInterface = s.read("Telephony Interface Type", tiDefault.iInterface);
        ti.cLines = s.read("Telephony # of Lines", tiDefault.cLines);
        ti.iProtocol = s.read("Telephony Protocol", tiDefault.iProtocol);
        ti.iISDNProtocol = s.read("Telephony ISDN Protocol", tiDefault.iISDNProtocol);
        ti.iFraming = s.read("Telephony Framing", tiDefault.iFraming);
        ti.iLineCode = s.read("Telephony Line Code", tiDefault.iLineCode);
        ti.sCallingPartyNo = s.read("Calling Party Number", tiDefault.sCallingPartyNo);
        ti.sCallSignalingAddr = s.read("Call Signaling Addr", tiDefault.sCallSignalingAddr);
        ti.sAreaCode = s.read("Area Code", tiDefault.sAreaCode);
        ti.sLocalAccess = s.read("Local Access", tiDefault.sLocalAccess);
        ti.sLongDistanceAccess = s.read("Long Distance Access", tiDefault.sLongDistanceAccess);
        ti.sSystemPhoneNo = s.readPhoneNo("System Phone Number", tiDefault.sSystemPhoneNo);
        ti.sGeniePhoneNo = s.readPhoneNo("Direct Access Phone Number", tiDefault.sGeniePhoneNo);
        ti.sVoiceMailAccess = s.read("Voice Mail Access", tiDefault.sVoiceMailAccess);
        ti.bSevenDigit = s.read("Seven Digit Dialing", tiDefault.bSevenDigit);
        ti.sPINSetUp = s.read("PIN Setup", tiDefault.sPINSetUp);
        ti.sDefaultPIN = s.read("Default PIN", tiDefault.sDefaultPIN);
        ti.cExtensionLength = s.read("Telephony Extension Length", tiDefault.cExtensionLength);
        // Each table is read through tiDefault's instance so that a missing table becomes a copy
        // of the default's, never the default object itself; ti therefore shares no table with
        // tiDefault.
        ti.acs = (AccessCodeInfoSet) tiDefault.acs.read(s, "Access Code Info");
        ti.tis = (TollInfoSet) tiDefault.tis.read(s, "Toll Info");
        ti.pi = PagingInfo.read(s, "Paging Info", tiDefault.pi);
        ti.dis = (DIDInfoSet) tiDefault.dis.read(s, "DID Info");
        ti.dpi = DynamicPhoneInfo.read(s, "Dynamic Phone Info", tiDefault.dpi);
        ti.sis = (SharedServerInfoSet) tiDefault.sis.read(s, "Shared Server Info");
        // Closes the set opened by readSet only after every nested table and record has been read
        // from inside it.
        s.endReadSet();
        return ti;
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * The page set-ups, dial strings with macros. piSetUpString names them, in the order outside,
     * inside, outside for dial-in, inside for dial-in, outside for DID, inside for DID; the first
     * four are also their keys. The DID ones are system-wide (TelephonyInfo.init).
     */
    public static class PagingInfo
    {
        public static final String[] piSetUpString = {
            "Outside Page Setup",
            "Inside Page Setup",
            "Outside Page Setup for DialIn",
            "Inside Page Setup for DialIn",
            "Outside Page Setup for DID",
            "Inside Page Setup for DID"
            };

        public int cPagerNumberLength;
        public String sOutsidePageSetUp;
        public String sInsidePageSetUp;
        public String sOutsidePageSetUpDI;
        public String sInsidePageSetUpDI;

        public PagingInfo()
        {
            // Zero length and empty set-ups, the state the outer empty constructor starts from.
            this(0, "", "", "", "");
        }

        public PagingInfo(ServerConfig sc)
        {
            this(sc.getTelephonyPagerNumberLength(), sc.getTelephonyOutsidePageSetUp(),
                 sc.getTelephonyInsidePageSetUp(), sc.getTelephonyOutsidePageSetUpDI(),
                 sc.getTelephonyInsidePageSetUpDI());
        }

        public PagingInfo(int cPagerNumberLength, String sOutsidePageSetUp, String sInsidePageSetUp,
                          String sOutsidePageSetUpDI, String sInsidePageSetUpDI)
        {
            this.cPagerNumberLength = cPagerNumberLength;
            this.sOutsidePageSetUp = sOutsidePageSetUp;
            this.sInsidePageSetUp = sInsidePageSetUp;
            this.sOutsidePageSetUpDI = sOutsidePageSetUpDI;
            this.sInsidePageSetUpDI = sInsidePageSetUpDI;
        }

        public PagingInfo copy()
        {
            // The int is copied and the strings shared, which covers every field; the static DID
            // set-ups are not part of it.
            return new PagingInfo(cPagerNumberLength, sOutsidePageSetUp, sInsidePageSetUp,
                                  sOutsidePageSetUpDI, sInsidePageSetUpDI);
        }

        public int getPagerNumberLength()       { return cPagerNumberLength; }
        public String getOutsidePageSetUp()     { return sOutsidePageSetUp; }
        public String getInsidePageSetUp()      { return sInsidePageSetUp; }
        public String getOutsidePageSetUpDI()   { return sOutsidePageSetUpDI; }
        public String getInsidePageSetUpDI()    { return sInsidePageSetUpDI; }
        /**
         * The DID getters return the outer static values, not fields, so every PagingInfo gives
         * the same answer and copy, write and read leave them out.
         */
        public String getOutsidePageSetUpDID()  { return sOutsidePageSetUpDID; }
        public String getInsidePageSetUpDID()   { return sInsidePageSetUpDID; }

        public void write(DataOutputStream s) throws IOException
        {
            s.writeInt(cPagerNumberLength);
            s.writeUTF(sOutsidePageSetUp);
            s.writeUTF(sInsidePageSetUp);
            s.writeUTF(sOutsidePageSetUpDI);
            s.writeUTF(sInsidePageSetUpDI);
        }

        /**
         * Reads in the order write uses: the length, then outside, inside and the two dial-in
         * set-ups.
         */
        public static PagingInfo read(DataInputStream s) throws IOException
        {
            int cPagerNumberLength = s.readInt();
            String sOutsidePageSetUp = s.readUTF();
            String sInsidePageSetUp = s.readUTF();
            String sOutsidePageSetUpDI = s.readUTF();
            String sInsidePageSetUpDI = s.readUTF();
            return new PagingInfo(cPagerNumberLength, sOutsidePageSetUp, sInsidePageSetUp,
                                  sOutsidePageSetUpDI, sInsidePageSetUpDI);
        }

        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Pager Number Length", cPagerNumberLength);
            // Keys come from piSetUpString by index, so reordering or renaming the first four
            // entries changes where each set-up is stored and read; data under an old key would
            // then fall back to the default.
            s.write(piSetUpString[0], sOutsidePageSetUp);
            s.write(piSetUpString[1], sInsidePageSetUp);
            s.write(piSetUpString[2], sOutsidePageSetUpDI);
            s.write(piSetUpString[3], sInsidePageSetUpDI);
            s.endWriteSet();
        }

        public static PagingInfo read(VSDataInputStream s, String sKey, PagingInfo piDefault)
                throws DLException
        {
            // A missing set gives a copy so the caller never holds piDefault itself; inside the
            // set each missing key takes piDefault's value.
            if (!s.readSet(sKey))
                return piDefault.copy();
            PagingInfo pi = new PagingInfo(
                s.read("Pager Number Length", piDefault.cPagerNumberLength),
                s.read(piSetUpString[0], piDefault.sOutsidePageSetUp),
                s.read(piSetUpString[1], piDefault.sInsidePageSetUp),
                s.read(piSetUpString[2], piDefault.sOutsidePageSetUpDI),
                s.read(piSetUpString[3], piDefault.sInsidePageSetUpDI));
            s.endReadSet();
            return pi;
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * Range of extensions from sFirst to sLast that are lent to users for a while (DynamicPhoneMan).
     * The lifetime counts days, or hours when bHours is set; 0 means a lent extension is never
     * taken back.
     */
    public static class DynamicPhoneInfo
    {
        public boolean bEnabled;
        public String sFirst;
        public String sLast;
        public String sLastAllocated;
        public int cLifetime;
        public boolean bHours;

        public DynamicPhoneInfo()
        {
            this(false, "", "", "", 0, false);
        }

        public DynamicPhoneInfo(boolean bEnabled, String sFirst, String sLast, String sLastAllocated,
                                int cLifetime, boolean bHours)
        {
            this.bEnabled = bEnabled;
            this.sFirst = sFirst;
            this.sLast = sLast;
            this.sLastAllocated = sLastAllocated;
            this.cLifetime = cLifetime;
            this.bHours = bHours;
        }

        public DynamicPhoneInfo copy()
        {
            // All six fields are primitives or strings, so this copy shares nothing that can
            // change.
            return new DynamicPhoneInfo(bEnabled, sFirst, sLast, sLastAllocated, cLifetime, bHours);
        }

        /**
         * The lifetime in hours; a positive TelForcedDynamicPhoneLifetime (hours) replaces it.
         */
        public int getLifetimeHours(Server s)
        {
            // Example: with no forced value (0 or less), cLifetime 3 and bHours false give 72
            // hours and bHours true gives 3; a forced 12 gives 12 either way, so it also overrides
            // a cLifetime of 0.
            int cForced = s.getConfig().getTelephonyForcedDynamicPhoneLifetime();
            if (cForced > 0)
                return cForced;
            return bHours ? cLifetime : cLifetime * 24;
        }

        public void write(DataOutputStream s) throws IOException
        {
            s.writeBoolean(bEnabled);
            s.writeUTF(sFirst);
            s.writeUTF(sLast);
            s.writeUTF(sLastAllocated);
            s.writeInt(cLifetime);
            s.writeBoolean(bHours);
        }

        /**
         * Same order as write: enabled flag, first, last, last allocated, lifetime, then the unit
         * flag.
         */
        public static DynamicPhoneInfo read(DataInputStream s) throws IOException
        {
            boolean bEnabled = s.readBoolean();
            String sFirst = s.readUTF();
            String sLast = s.readUTF();
            String sLastAllocated = s.readUTF();
            int cLifetime = s.readInt();
            boolean bHours = s.readBoolean();
            return new DynamicPhoneInfo(bEnabled, sFirst, sLast, sLastAllocated, cLifetime, bHours);
        }

        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Enabled", bEnabled);
            s.write("First", sFirst);
            s.write("Last", sLast);
            s.write("Last Allocated", sLastAllocated);
            s.write("Lifetime", cLifetime);
            s.write("Hours", bHours);
            s.endWriteSet();
        }

        public static DynamicPhoneInfo read(VSDataInputStream s, String sKey, DynamicPhoneInfo dpiDefault)
                throws DLException
        {
            // Same fallback as PagingInfo.read: a copy for a missing set, per-key defaults inside
            // it.
            if (!s.readSet(sKey))
                return dpiDefault.copy();
            DynamicPhoneInfo dpi = new DynamicPhoneInfo(
                s.read("Enabled", dpiDefault.bEnabled),
                s.read("First", dpiDefault.sFirst),
                s.read("Last", dpiDefault.sLast),
                s.read("Last Allocated", dpiDefault.sLastAllocated),
                s.read("Lifetime", dpiDefault.cLifetime),
                s.read("Hours", dpiDefault.bHours));
            s.endReadSet();
            return dpi;
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * The numbers a table entry applies to: those that begin with sAreaCode and whose rest either
     * starts with sStartsWith (match type 0) or lies from sFrom to sTo (match type 1; a shorter
     * number is the smaller).
     */
    public static class NumberRange
    {
        public static final String[] saMatchTypes = { "Starts With", "Range" };

        /**
         * An empty sAreaCode or sStartsWith matches every number, because every string starts with
         * "".
         */
        public String sAreaCode = "";
        public int iMatchType;
        public String sStartsWith = "";
        public String sFrom = "";
        public String sTo = "";

        public boolean matches(String sDigits)
        {
            // Example: sAreaCode "415" with range "5000" to "5999": "4155123" leaves "5123", which
            // lies in the range; "41512345" leaves "12345", longer than sTo and so above it.
            if (!sDigits.startsWith(sAreaCode))
                return false;
            String sRest = sDigits.substring(sAreaCode.length());
            // Only 0 selects starts-with; any other match type is treated as a range.
            if (iMatchType == 0)
                return sRest.startsWith(sStartsWith);
            // Both bounds are inclusive.
            return compare(sRest, sFrom) >= 0 && compare(sRest, sTo) <= 0;
        }

        private static int compare(String sA, String sB)
        {
            // Length decides first, then lexicographic order, so digit strings without leading
            // zeros compare as numbers: "999" is below "1000" here although compareTo alone puts
            // it above.
            return sA.length() != sB.length() ? sA.length() - sB.length() : sA.compareTo(sB);
        }

        public void write(DataOutputStream s) throws IOException
        {
            s.writeUTF(sAreaCode);
            s.writeInt(iMatchType);
            s.writeUTF(sStartsWith);
            s.writeUTF(sFrom);
            s.writeUTF(sTo);
        }

        /**
         * Fills this range in place from the fields write emits, in the same order, which
         * Entry.copy and equality depend on.
         */
        public void read(DataInputStream s) throws IOException
        {
            sAreaCode = s.readUTF();
            iMatchType = s.readInt();
            sStartsWith = s.readUTF();
            sFrom = s.readUTF();
            sTo = s.readUTF();
        }

        public void write(VSDataOutputStream s, String sKey)
        {
            s.writeSet(sKey);
            s.write("Area Code", sAreaCode);
            // saMatchTypes is passed along with the index, so the keyed form depends on that
            // array's order.
            s.write("Match Type", saMatchTypes, iMatchType);
            s.write("Starts With", sStartsWith);
            s.write("From", sFrom);
            s.write("To", sTo);
            s.endWriteSet();
        }

        public void read(VSDataInputStream s, String sKey) throws DLException
        {
            // A missing set leaves every field as it was, but inside a present set any missing key
            // resets its field to "" or 0, not to the earlier value.
            if (!s.readSet(sKey))
                return;
            sAreaCode = s.read("Area Code", "");
            iMatchType = s.read("Match Type", saMatchTypes, 0);
            sStartsWith = s.read("Starts With", "");
            sFrom = s.read("From", "");
            sTo = s.read("To", "");
            s.endReadSet();
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * Base of the table entries. Copies and comparisons go through the binary form, so they
     * always cover every field that write(DataOutputStream) covers.
     */
    public static abstract class Entry
    {
        /**
         * create must return a new instance of the concrete class, since copy reads into it and
         * equals compares classes.
         */
        protected abstract Entry create();
        public abstract void write(DataOutputStream s) throws IOException;
        public abstract void read(DataInputStream s) throws IOException;
        public abstract void write(VSDataOutputStream s);
        public abstract void read(VSDataInputStream s) throws DLException;

        private byte[] toBytes()
        {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The byte stream itself does not fail; the catch is reached only if write throws, for
            // example writeUTF on a string whose encoded form exceeds 65535 bytes.
            try { write(new DataOutputStream(bos)); }
            catch (IOException e) { Debug.fail(e); }
            return bos.toByteArray();
        }

        public Entry copy()
        {
            // The copy is a round trip through the binary form, so nested objects such as nr are
            // rebuilt, and any field that write skips keeps create()'s default.
            Entry e = create();
            try { e.read(new DataInputStream(new ByteArrayInputStream(toBytes()))); }
            catch (IOException ex) { Debug.fail(ex); }
            return e;
        }

        public boolean equals(Object o)
        {
            // Two entries are equal when they are the same class and write the same bytes, e.g.
            // two AccessCodeInfo with equal range fields and code but separate NumberRange
            // objects; hashCode hashes the same bytes, so the two stay consistent.
            return o != null && o.getClass() == getClass() && Arrays.equals(toBytes(), ((Entry) o).toBytes());
        }

        public int hashCode()
        {
            return Arrays.hashCode(toBytes());
        }
    }

    /**
     * Base of the tables: a wrapped Vector of entries, first match wins.
     */
    public static abstract class EntrySet<T extends Entry>
    {
        /**
         * Insertion order is lookup order, and duplicates are not rejected.
         */
        protected Vector<T> v = new Vector<T>();

        protected abstract EntrySet<T> create();
        protected abstract T createEntry();

        public int size()
        {
            return v.size();
        }

        public T elementAt(int i)
        {
            // Vector.elementAt throws ArrayIndexOutOfBoundsException for an index outside 0 to
            // size() - 1.
            return v.elementAt(i);
        }

        public void addMulti(T e)
        {
            v.addElement(e);
        }

        public void remove(T e)
        {
            // removeElement uses equals, so this drops the first entry with the same content,
            // which need not be the very object passed.
            v.removeElement(e);
        }

        @SuppressWarnings("unchecked")
        public EntrySet<T> copy()
        {
            EntrySet<T> es = create();
            for (int i = 0; i < size(); i++)
                es.addMulti((T) elementAt(i).copy());
            return es;
        }

        public boolean equals(Object o)
        {
            // Vector.equals compares entry by entry in order, so the same entries in another order
            // are unequal.
            return o != null && o.getClass() == getClass() && v.equals(((EntrySet<?>) o).v);
        }

        public int hashCode()
        {
            return v.hashCode();
        }

        public void write(DataOutputStream s) throws IOException
        {
            // The count goes first; readEntries reads exactly that many entries back.
            s.writeInt(size());
            for (int i = 0; i < size(); i++)
                elementAt(i).write(s);
        }

        /**
         * Adds the entries read from s.
         */
        public void readEntries(DataInputStream s) throws IOException
        {
            // A zero or negative count reads nothing; entries are appended after any already
            // present.
            for (int c = s.readInt(); c > 0; c--)
            {
                T e = createEntry();
                // Entries read themselves field by field, so a count larger than the entries
                // present fails with an IOException from the stream.
                e.read(s);
                addMulti(e);
            }
        }

        public void write(VSDataOutputStream s, String sKey)
        {
            // Each entry goes in an unnamed child set that the entry fills with its own keys; read
            // opens the same children by index.
            s.writeSetX(sKey);
            for (int i = 0; i < size(); i++)
            {
                s.writeSet();
                elementAt(i).write(s);
                s.endWriteSet();
            }
            s.endWriteSet();
        }

        /**
         * The table under sKey, or a copy of this one (the default) when s has none.
         */
        public EntrySet<T> read(VSDataInputStream s, String sKey) throws DLException
        {
            if (!s.readSetX(sKey))
                return copy();
            EntrySet<T> es = create();
            // s.size() is taken after readSetX opens the table, so it counts that table's entries.
            int c = s.size();
            for (int i = 0; i < c; i++)
            {
                s.readSet(i);
                T e = createEntry();
                e.read(s);
                es.addMulti(e);
                s.endReadSet();
            }
            // Closes the table set opened by readSetX; each entry's own set was closed inside the
            // loop.
            s.endReadSet();
            return es;
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    public static class AccessCodeInfo extends Entry
    {
        public NumberRange nr = new NumberRange();
        public String sAccessCode = "";

        protected Entry create() { return new AccessCodeInfo(); }

        public void write(DataOutputStream s) throws IOException
        {
            nr.write(s);
            s.writeUTF(sAccessCode);
        }

        public void read(DataInputStream s) throws IOException
        {
            nr.read(s);
            sAccessCode = s.readUTF();
        }

        public void write(VSDataOutputStream s)
        {
            // The range is nested under its own key inside the entry's set, while the access code
            // sits beside it.
            nr.write(s, "Number Range");
            s.write("Access Code", sAccessCode);
        }

        public void read(VSDataInputStream s) throws DLException
        {
            nr.read(s, "Number Range");
            sAccessCode = s.read("Access Code", "");
        }
    }

    /**
     * Access codes that replace the local and long-distance access for the numbers they match.
     */
    public static class AccessCodeInfoSet extends EntrySet<AccessCodeInfo>
    {
        protected EntrySet<AccessCodeInfo> create() { return new AccessCodeInfoSet(); }
        protected AccessCodeInfo createEntry() { return new AccessCodeInfo(); }

        /**
         * The access code of the first entry matching sDigits, or null if none does.
         */
        public String getAccessCode(String sDigits)
        {
            // null and "" differ: null means no entry matched, while "" means the first match has
            // an empty access code.
            for (int i = 0; i < size(); i++)
                if (elementAt(i).nr.matches(sDigits))
                    return elementAt(i).sAccessCode;
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    public static class TollInfo extends Entry
    {
        public NumberRange nr = new NumberRange();
        public boolean bTollFree;

        protected Entry create() { return new TollInfo(); }

        public void write(DataOutputStream s) throws IOException
        {
            nr.write(s);
            s.writeBoolean(bTollFree);
        }

        public void read(DataInputStream s) throws IOException
        {
            nr.read(s);
            bTollFree = s.readBoolean();
        }

        public void write(VSDataOutputStream s)
        {
            nr.write(s, "Number Range");
            s.write("Toll Free", bTollFree);
        }

        public void read(VSDataInputStream s) throws DLException
        {
            nr.read(s, "Number Range");
            bTollFree = s.read("Toll Free", false);
        }
    }

    /**
     * Numbers known to be toll-free or not.
     */
    public static class TollInfoSet extends EntrySet<TollInfo>
    {
        protected EntrySet<TollInfo> create() { return new TollInfoSet(); }
        protected TollInfo createEntry() { return new TollInfo(); }

        /**
         * Whether the first entry matching sDigits is toll-free, or null if none matches.
         */
        public Boolean isTollFree(String sDigits)
        {
            // Returns a Boolean so that null can mean no entry matched, apart from false for a
            // matched entry that is not toll-free.
            for (int i = 0; i < size(); i++)
                if (elementAt(i).nr.matches(sDigits))
                    return Boolean.valueOf(elementAt(i).bTollFree);
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * DID numbers sPrefix + extension, for the extensions in nr.
     */
    public static class DIDInfo extends Entry
    {
        public NumberRange nr = new NumberRange();
        public String sPrefix = "";

        protected Entry create() { return new DIDInfo(); }

        public void write(DataOutputStream s) throws IOException
        {
            nr.write(s);
            s.writeUTF(sPrefix);
        }

        public void read(DataInputStream s) throws IOException
        {
            nr.read(s);
            sPrefix = s.readUTF();
        }

        public void write(VSDataOutputStream s)
        {
            nr.write(s, "Number Range");
            s.write("Prefix", sPrefix);
        }

        public void read(VSDataInputStream s) throws DLException
        {
            nr.read(s, "Number Range");
            sPrefix = s.read("Prefix", "");
        }
    }

    public static class DIDInfoSet extends EntrySet<DIDInfo>
    {
        protected EntrySet<DIDInfo> create() { return new DIDInfoSet(); }
        protected DIDInfo createEntry() { return new DIDInfo(); }

        /**
         * The extension that a dialled DID number reaches, or null if it is in no DID range.
         */
        public String getDIDExtension(String sDID)
        {
            // Example: an entry with sPrefix "555", empty area code and range "1000" to "1999"; if
            // getDigits gives "5551234", it starts with "555" and the rest "1234" is in the range,
            // so "1234" comes back. The range is tested on the extension, not the full number.
            String sDigits = PhoneNumber.getDigits(sDID);
            for (int i = 0; i < size(); i++)
            {
                DIDInfo di = elementAt(i);
                // startsWith is tested first and && short-circuits, so substring never runs past
                // the end of a shorter number.
                if (sDigits.startsWith(di.sPrefix) && di.nr.matches(sDigits.substring(di.sPrefix.length())))
                    return sDigits.substring(di.sPrefix.length());
            }
            return null;
        }

        /**
         * The DID number of an extension, or null if it is in no DID range.
         */
        public String getDIDFullNumber(String sExt)
        {
            // The reverse of getDIDExtension: "1234" matches the same entry and gives "555" +
            // "1234" = "5551234"; the first entry whose range holds the extension wins.
            String sDigits = PhoneNumber.getDigits(sExt);
            for (int i = 0; i < size(); i++)
                if (elementAt(i).nr.matches(sDigits))
                    return elementAt(i).sPrefix + sDigits;
            return null;
        }
    }

    /////////////////////////////////////////////////////////////////////////////

    /**
     * A site that uses this site's telephony server: its own phone numbers, the lines reserved
     * for its calls (none: it is served on any line) and the prefix that reaches its extensions
     * over a tie line.
     */
    public static class SharedServerInfo extends Entry
    {
        public String sSite = "";
        public String sSystemPhoneNo = "";
        public String sGeniePhoneNo = "";
        public int iFirstReservedLine;
        public int cReservedLines;
        public String sExtensionPrefix = "";

        protected Entry create() { return new SharedServerInfo(); }

        public void write(DataOutputStream s) throws IOException
        {
            s.writeUTF(sSite);
            s.writeUTF(sSystemPhoneNo);
            s.writeUTF(sGeniePhoneNo);
            s.writeInt(iFirstReservedLine);
            s.writeInt(cReservedLines);
            s.writeUTF(sExtensionPrefix);
        }

        public void read(DataInputStream s) throws IOException
        {
            sSite = s.readUTF();
            sSystemPhoneNo = s.readUTF();
            sGeniePhoneNo = s.readUTF();
            iFirstReservedLine = s.readInt();
            cReservedLines = s.readInt();
            sExtensionPrefix = s.readUTF();
        }

        public void write(VSDataOutputStream s)
        {
            // The site goes through writeEntityName and comes back through readSiteName, unlike
            // the other fields.
            s.writeEntityName("Site", sSite);
            s.write("System Phone Number", sSystemPhoneNo);
            s.write("Direct Access Phone Number", sGeniePhoneNo);
            s.write("First Reserved Line No", iFirstReservedLine);
            s.write("Reserved Line Count", cReservedLines);
            s.write("Extension Prefix", sExtensionPrefix);
        }

        public void read(VSDataInputStream s) throws DLException
        {
            sSite = s.readSiteName("Site", "", true);
            sSystemPhoneNo = s.readPhoneNo("System Phone Number", "");
            sGeniePhoneNo = s.readPhoneNo("Direct Access Phone Number", "");
            iFirstReservedLine = s.read("First Reserved Line No", 0);
            cReservedLines = s.read("Reserved Line Count", 0);
            sExtensionPrefix = s.read("Extension Prefix", "");
        }
    }

    public static class SharedServerInfoSet extends EntrySet<SharedServerInfo>
    {
        protected EntrySet<SharedServerInfo> create() { return new SharedServerInfoSet(); }
        protected SharedServerInfo createEntry() { return new SharedServerInfo(); }

        /**
         * Adds a site with no phone numbers, reserved lines or prefix.
         */
        public void addMulti(String sSite)
        {
            // No check for an existing entry with that name; a duplicate would be hidden from
            // find, which returns the first.
            SharedServerInfo ssi = new SharedServerInfo();
            ssi.sSite = sSite;
            addMulti(ssi);
        }

        public SharedServerInfo find(String sSite)
        {
            // Exact, case-sensitive name match; the first entry with the name is returned.
            for (int i = 0; i < size(); i++)
                if (elementAt(i).sSite.equals(sSite))
                    return elementAt(i);
            return null;
        }

        public void remove(String sSite)
        {
            // Only the first entry with that name is removed.
            SharedServerInfo ssi = find(sSite);
            if (ssi != null)
                remove(ssi);
        }

        public StringSet getSiteNames()
        {
            StringSet ss = new StringSet();
            for (int i = 0; i < size(); i++)
                ss.addMulti(elementAt(i).sSite);
            return ss;
        }

        /**
         * The sites whose reserved lines include iLine; for -1, the sites with no reserved lines.
         */
        public StringSet getServedSites(int iLine)
        {
            StringSet ss = new StringSet();
            for (int i = 0; i < size(); i++)
            {
                SharedServerInfo ssi = elementAt(i);
                int iFirst = ssi.iFirstReservedLine;
                if (iLine == -1 ? ssi.cReservedLines == 0 : iLine >= iFirst && iLine < iFirst + ssi.cReservedLines)
                    ss.addMulti(ssi.sSite);
            }
            return ss;
        }

        public boolean isTieLineEnabled(String sSite)
        {
            // True only when the site is in the table and its extension prefix is non-empty, since
            // an unknown site yields "" from getExtensionPrefix.
            return !getExtensionPrefix(sSite).equals("");
        }

        public String getExtensionPrefix(String sSite)
        {
            SharedServerInfo ssi = find(sSite);
            // An unknown site has no prefix, the same as one listed with an empty prefix.
            return ssi == null ? "" : ssi.sExtensionPrefix;
        }
    }
}
