/*
 * Represents one site, wrapping a replaceable SiteInfo whose p part holds descriptive settings and
 * whose ti part holds telephony settings. It also holds a set of phone gateways, three
 * serial-number pools for users, addresses and groups, and cached derived values. Most accessors
 * read straight through si, so setSiteInfo changes their results at once; it also pushes the new
 * telephony settings to the gateways and rebuilds the abbreviated name. Line counts scale
 * per-gateway figures by the gateway count, phone numbers are resolved through the site's PBX
 * site, and the time-zone offset is cached until the configured zone string changes.
 */
package server;

import com.syvario.voice.server.prompt.FatPrompt;
import com.syvario.voice.server.prompt.FilePrompt;
import com.syvario.voice.server.prompt.Prompt;

import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.TimeZone;

/**
 * A site is a phone switch with a dialing plan.
 *
 */
public class Site extends Entity {
    /**
     * Source of most of this site's properties, replaced as a whole by setSiteInfo.
     */
    private SiteInfo si;


    // gateways connected to the switch
    private PhoneGatewaySet gs;

    private String sAbbrevName;     // an abbreviation of the name

    // creates the serial numbers for new users, addresses and groups
    private SerialNoMan snm;
    private SerialNoMan snmAddress;
    private SerialNoMan snmGroup;

    // for time zone management
    private String sTimeZone;
    /**
     * Offset in milliseconds cached for the zone string held in sTimeZone.
     */
    private long iTimeZoneOffset;

    public Site(Server s, String sName, SiteInfo si) {
        super(1, s, sName);
        this.si = si;
        gs = new PhoneGatewaySet(this);

        ServerConfig sc = s.getConfig();
        int cPerPartition = sc.getCountUsersPerPartition();
        // Each pool's capacity is the partition count times the users per partition. For example,
        // 4 partitions of 1000 give 4000 serial numbers; addresses and groups use their own
        // partition counts with the same per-partition size.
        this.snm = new SerialNoMan(sc.getMaxPartitions() * cPerPartition);
        this.snmAddress = new SerialNoMan(sc.getMaxAddressPartitions() * cPerPartition);
        this.snmGroup = new SerialNoMan(sc.getMaxGroupPartitions() * cPerPartition);

        // Null forces getTimeZoneOffset to compute the offset on its first call.
        sTimeZone = null;

        // Relies on si being set above, since the abbreviation is built from the external name.
        makeAbbrevName();
    }

    /* (non-Javadoc)
     * @see server.Entity#getSiteName()
     */
    public String getSiteName() {
        // Every site reports the global site's name as its site name, including sites that are not
        // global.
        return SiteMan.getGlobal();
    }

    /**
     * Returns the site's name as it appears in the external interface, such as the
     * Administration Tool.
     * 
     * @return String
     */
    /* (non-Javadoc)
     * @see server.Entity#getExtName()
     */
    public String getExtName() {
        return si.p.sExtName;
    }

    /* (non-Javadoc)
     * @see server.Entity#getQualDisplayName()
     */
    public String getQualDisplayName() {
        return Text.format("T.Site %1", getDisplayName());
    }

    public String getDescription() {
        return si.p.sDescription;
    }


    public String getSpokenName() {
        return getExtName();
    }

    public StringSet getSpokenNames() {
        return si.p.getSpokenNames();
    }

    //------------------------------------------------------------------------------
    // serial number retrieval
    //------------------------------------------------------------------------------
    public SerialNoMan getSerialNoMan() {
        return this.snm;
    }

    public SerialNoMan getAddressSerialNoMan() {
        return this.snmAddress;
    }

    public SerialNoMan getGroupSerialNoMan() {
        return this.snmGroup;
    }


    //------------------------------------------------------------------------------
    // accessors
    //------------------------------------------------------------------------------
    public SiteInfo getSiteInfo() {
        return si;
    }

    public void setSiteInfo(SiteInfo si) {
        this.si = si;
        gs.updateTelephonyInfo(si.ti);

        makeAbbrevName();
    }

    public StringSet getSpelledNames() {
        return si.p.getSpelledNames();
    }

    //------------------------------------------------------------------------------
    // prompts
    //------------------------------------------------------------------------------
    public Prompt getNamePrompt() {
        // Uses the internal name as the prompt key and the spoken name, which is the external
        // name, as its text.
        return new FilePrompt(sName, getNamePromptText());
    }

    public String getNamePromptText() {
        return getSpokenName();
    }

    public Prompt getNamePrompt(Party p, int iPlurality) {
        return getNamePrompt();
    }

    public Prompt getNamePrompt(Party p) {
        return getNamePrompt();
    }

    public String getPromptFile() {
        // The prompt file sits in the system prompts directory and is named after the internal
        // name with a .wav suffix.
        return s.getSystemInfo().getPromptsDir() + "/" + sName + ".wav";
    }
    
    public void getFileNames(StringSet ssFileNames) {
        ssFileNames.addMulti(getPromptFile());
    }

    public Prompt getIdentPrompt() {
        return new FatPrompt("P.site,1", getNamePrompt());
    }

    public String getIdentPromptText() {
        return Text.format("T.site %1", getNamePromptText());
    }

    public String getPIN() {
        return si.ti.getDefaultPIN();
    }

    public String getCostCenter() {
        return si.p.sCostCenter;
    }

    public Group getPanicGroup() {
        // An empty panic group name defers to the global site's panic group. The global site
        // itself returns null in that case, which ends the lookup.
        if (si.p.sPanicGroup.equals(""))
            return isGlobal() ? null : s.getSiteMan().getGlobalSite().getPanicGroup();
        else
            return s.getGroupMan().getGroup(si.p.sPanicGroup);
    }

    public boolean isInhibitPanicChime() {
        return si.p.bInhibitPanicChime;
    }

    public int getCountUsers() {
        // Counts serial numbers allocated from the user pool only.
        return snm.getCountAllocated();
    }

    public Site getPBXSite() {
        return s.getSiteMan().getPBXSite(getName());
    }

    //---------------------------------------------------------------------------
    // connectivity
    //---------------------------------------------------------------------------
    public int getCountAnalog() {
        // Per-gateway counts are multiplied by the number of gateways; for example, 8 analog lines
        // per gateway with 3 gateways gives 24.
        return si.ti.getCountAnalog() * gs.size();
    }

    public int getCountDigital() {
        return si.ti.getCountDigital() * gs.size();
    }

    public int getCountIP() {
        return si.ti.getCountIP() * gs.size();
    }

    //---------------------------------------------------------------------------
    // VOIP
    //---------------------------------------------------------------------------
    public StringSet getServedSiteNames(int iLine) {
        // sites that can be accessed on a line
        StringSet ssReserved = si.ti.sis.getServedSites(iLine);
        // Sites reserved for this line take precedence. Only when there are none does the result
        // become this site plus the set returned for line -1.
        if (ssReserved.size() > 0)
            return ssReserved;

        else {
            StringSet ssUnreserved = new StringSet(getName());
            ssUnreserved.add(si.ti.sis.getServedSites(-1));
            return ssUnreserved;
        }
    }

    public SiteSet getServedSites(int iLine) {
        return new SiteSet(Entity.getEntities(s, getServedSiteNames(iLine)));
    }

    public boolean isTieLineEnabled(String sSite) {
        return si.ti.sis.isTieLineEnabled(sSite);
    }

    public String getExtensionPrefix(String sSite) {
        return si.ti.sis.getExtensionPrefix(sSite);
    }

    //------------------------------------------------------------------------------
    // telephony
    //------------------------------------------------------------------------------
    public String getSystemPhoneNo() {
        // This function returns the system phone no for the site, taking into
        // consideration tie-lines.
        Site sitPBX = getPBXSite();
        // The PBX site's telephony settings decide the number. Disabled telephony gives an empty
        // string, the PBX site uses its own number, and any other site is looked up by name in the
        // PBX site's settings.
        TelephonyInfo ti = sitPBX.getTelephonyInfo();
        if (ti.bEnabled) {
            if (this == sitPBX)
                return ti.sSystemPhoneNo;
            else
                return ti.getSystemPhoneNo(this.getName());
        }
        else
            return "";
    }

    private String getSystemPhoneNo(String sSiteName) {
        return si.ti.getSystemPhoneNo(sSiteName);
    }


    public String getGeniePhoneNo() {
        // This function returns the genie phone no for the site, taking into
        // consideration tie-lines.
        Site sitPBX = getPBXSite();
        // Follows the same PBX resolution as getSystemPhoneNo, but for the genie number.
        TelephonyInfo ti = sitPBX.getTelephonyInfo();
        if (ti.bEnabled) {
            if (this == sitPBX)
                return ti.sGeniePhoneNo;
            else
                return ti.getGeniePhoneNo(this.getName());
        }
        else
            return "";
    }

    public TelephonyInfo getTelephonyInfo() {
        return si.ti;
    }

    public PhoneGatewaySet getGatewaySet() {
        return gs;
    }

    public int getCountLicenses() {
        return gs.getCountLicenses();
    }

    public TelStatusSet getTelStatusSet() {
        return gs.getTelStatusSet();
    }

    public void updateClusterInfo() {
        gs.updateClusterInfo();
    }

    //------------------------------------------------------------------------------
    // time
    //------------------------------------------------------------------------------
    public long getLocalTime() {
        // Adds the zone offset, daylight saving included, to the current UTC milliseconds.
        return System.currentTimeMillis() + getTimeZoneOffset();
    }

    public long getTimeZoneOffset() {
        // update time zone offset
        if (this.sTimeZone == null || !si.p.sTimeZone.equals(sTimeZone)) {
            this.sTimeZone = si.p.sTimeZone;
            // An empty zone string means the JVM default zone, and TimeZone.getTimeZone returns
            // GMT for an unrecognised ID.
            TimeZone tz = sTimeZone.equals("") ? TimeZone.getDefault() : TimeZone.getTimeZone(si.p.sTimeZone);
            Calendar c = Calendar.getInstance(tz);
            // ZONE_OFFSET plus DST_OFFSET gives the total offset from UTC; for example, a UTC+1
            // zone during daylight saving yields 3600000 + 3600000 = 7200000 ms.
            iTimeZoneOffset = c.get(Calendar.ZONE_OFFSET) + c.get(Calendar.DST_OFFSET);
        }

        return iTimeZoneOffset;
    }

    /**
     * Unlike getTimeZoneOffset, this reads the configuration on every call and caches nothing.
     */
    public TimeZone getTimeZone() {
        String sTimeZone = si.p.sTimeZone;
        return sTimeZone.equals("") ? TimeZone.getDefault() : TimeZone.getTimeZone(sTimeZone);
    }

    //------------------------------------------------------------------------------
    // general
    //------------------------------------------------------------------------------
    public boolean isGlobal() {
        return sName.equals(SiteMan.getGlobal());
    }

    public void addGateway(PhoneGateway g) {
        gs.add(g);
    }

    public void removeGateway(PhoneGateway g) {
        gs.remove(g);
    }

    public void startDChannelTrace() {
        gs.startDChannelTrace();
    }

    public String getAbbrevName() {
        return sAbbrevName;
    }

    private void makeAbbrevName() {
        // Splits the external name on whitespace and joins the first three letters of each
        // capitalised word. For example, "north main campus" becomes "NorMaiCam", and words
        // shorter than three letters are kept whole.
        StringTokenizer st = new StringTokenizer(getExtName());
        sAbbrevName = "";
        try {
            while (st.hasMoreTokens()) {
                String sToken = capitalize(st.nextToken());
                sAbbrevName = sAbbrevName + sToken.substring(0, Math.min(3, sToken.length()));
            }
        }
        catch (Exception e) {
            Debug.fail(e);
        }
    }

    public EntityData getEntityData() {
        return getSiteData();
    }

    public SiteData getSiteData() {
        // Builds a new SiteData around the current SiteInfo on each call.
        return new SiteData(sName, si);
    }

    private String capitalize(String s) {
        // An empty string is returned unchanged, because substring(0, 1) would fail on it.
        if (s.equals(""))
            return s;
        else
            return s.substring(0, 1).toUpperCase() + s.substring(1,s.length()).toLowerCase();
    }

    public String toString() {
        return getExtName();
    }
}
